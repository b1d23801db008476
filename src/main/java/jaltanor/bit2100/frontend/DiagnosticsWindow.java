/*
 * Builds a diagnostics window with a timestamped text log, where the user can type SCPI lines and
 * send them to a Bit2100 instrument. The constructor wires up the menu, combo box and button
 * listeners. Pressing Enter in the combo editor and clicking Send/Query both run
 * sendReadUserCommand. That method holds Bit2100.LockObject, picks query or plain command by a
 * regex, logs the outcome and adds the line to a capped history. Instrument command events come in
 * through a registered listener and are logged only while 'Log SCPI Communication' is checked;
 * that checkbox state is kept in user Preferences.
 */
package jaltanor.bit2100.frontend;

import jaltanor.bit2100.UserInterface;
import jaltanor.bit2100.backend.Bit2100;
import jaltanor.bit2100.backend.ScpiSocketInstrument;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;
import javax.swing.text.JTextComponent;

public class DiagnosticsWindow implements ILog
{
	/**
	 * Preferences key shared by the constructor, which reads it with default false, and
	 * onMenuLogScpiClick, which writes it.
	 */
	private final String UserPrefsLogScpiKey = "LogScpiCommands";
	
	/**
	 * Upper bound on combo-box history entries; addToHistory drops the last item once the count
	 * exceeds it.
	 */
	final int MaxScpiHistoryLength = 25;
	
	private JFrame m_Window;	
	private JPanel m_MainPanel;
	private JPanel m_CommandPanel;
	private JPanel m_LogPanel;
	private JPanel m_SendButtonPanel;
	private JScrollPane m_LogScrollPane;
	private JTextArea m_LogTextBox;	
	private JLabel m_CommandLabel;
	private JComboBox<String> m_CommandComboBox;
	private JMenuBar m_MainMenu;
	private JMenu m_LogMenu;
	private JMenuItem m_ClearLogItem;
	private JCheckBoxMenuItem m_LogCommandsItem;
	private JButton m_SendButton;
	private Bit2100 m_Bit2100;
	
	public DiagnosticsWindow(Bit2100 bit2100)
	{
		// Read user prefs
		Preferences prefs = Preferences.userNodeForPackage(UserInterface.class);
		boolean logScpi = prefs.getBoolean(UserPrefsLogScpiKey, false);
		
				
		m_Window = new JFrame("BIT-2100 Diagnostics");
		
		m_Window.setLayout(new BorderLayout());
		
		// Closing only hides the frame, so this instance and its log text survive and show() can
		// bring them back.
		m_Window.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);		

		m_Window.setSize(600, 300);
		m_Window.setMinimumSize(new Dimension(300, 200));
		
		// Set icon
		try
		{
			ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
			// Any failure here is swallowed and the window keeps its default icon, including a
			// missing resource that makes getResource return null and ImageIO.read throw.
			BufferedImage icon = ImageIO.read(classLoader.getResource("jaltanor/bit2100/JaltaNor.png"));
			m_Window.setIconImage(icon);
		}
		catch (Throwable e)
		{
			// Just ignore
		}
		
		// Panel that fills up the whole window
		m_MainPanel = new JPanel();
		m_MainPanel.setMinimumSize(new Dimension(100, 100));
		m_MainPanel.setLayout(new BorderLayout());
		m_Window.add(m_MainPanel, BorderLayout.CENTER);
		
		m_MainMenu = new JMenuBar();
		m_MainPanel.add(m_MainMenu, BorderLayout.NORTH);
		
		// Log menu
		m_LogMenu = new JMenu("Log");
		m_MainMenu.add(m_LogMenu);
		
		m_LogCommandsItem = new JCheckBoxMenuItem("Log SCPI Communication");
		m_LogCommandsItem.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent event)
			{
				onMenuLogScpiClick();
			}
		});
		
		// Restores the checkbox from the stored preference; setSelected fires no ActionEvent, so
		// onMenuLogScpiClick does not rewrite the preference here.
		m_LogCommandsItem.setSelected(logScpi);
		m_LogMenu.add(m_LogCommandsItem);
		
		m_LogMenu.addSeparator();
		
		m_ClearLogItem = new JMenuItem("Clear Log");
		m_ClearLogItem.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onMenuClearLogClick();
			}
		});
		
		m_LogMenu.add(m_ClearLogItem);
		
		m_CommandPanel = new JPanel(new BorderLayout(5, 5));		
		m_CommandPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		
		m_CommandLabel = new JLabel("SCPI:");
		m_CommandPanel.add(m_CommandLabel, BorderLayout.WEST);
		
		m_CommandComboBox = new JComboBox<String>();		
		m_CommandComboBox.setEditable(true);
		m_CommandComboBox.setMinimumSize(new Dimension(100, 15));
		// The listener sits on the editor, not the combo box, so pressing Enter in the typed text
		// triggers a send.
		m_CommandComboBox.getEditor().addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent event)
			{
				onCommandEnterPress();
			}
		});
		
		m_CommandPanel.add(m_CommandComboBox, BorderLayout.CENTER);
		
		// Container for buttons, right aligned
		m_SendButtonPanel = new JPanel();
		m_SendButtonPanel.setLayout(new BoxLayout(m_SendButtonPanel, BoxLayout.X_AXIS));
		
		m_SendButton = new JButton("Send/Query");
		m_SendButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent evt)
			{				
				onSendReadButtonClick();
			}
		});
		
		m_SendButtonPanel.add(m_SendButton);
		
		m_SendButtonPanel.add(Box.createHorizontalGlue());
	
		m_CommandPanel.add(m_SendButtonPanel, BorderLayout.EAST);
		
		m_LogPanel = new JPanel(new BorderLayout(5, 5));
		m_LogPanel.setMinimumSize(new Dimension(100, 30));

		m_LogTextBox = new JTextArea();
		m_LogTextBox.setEditable(false);
		m_LogTextBox.setLineWrap(true);
		m_LogTextBox.setWrapStyleWord(true);
		
		m_LogScrollPane = new JScrollPane(m_LogTextBox);
		m_LogScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		m_LogScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		m_LogScrollPane.setPreferredSize(new Dimension(300, 60));
		
		m_LogPanel.add(m_LogScrollPane, BorderLayout.CENTER);
		
		m_Bit2100 = bit2100;
		
		// Registration takes the same shared instrument lock that sendReadUserCommand holds while
		// talking to the instrument.
		synchronized (Bit2100.LockObject)
		{
			m_Bit2100.addCommandEventListener(new ScpiSocketInstrument.CommandEventListener()
			{
				@Override
				public void commandEventOccurred(ScpiSocketInstrument.CommandEvent evt)
				{
					// onScpiLogReceived treats a null evt.Result as a plain command and a non-null
					// one as a query reply.
					onScpiLogReceived(evt.Command, evt.Result);
				}				
			});
		}
		
		m_MainPanel.add(m_LogPanel, BorderLayout.CENTER);
		m_MainPanel.add(m_CommandPanel, BorderLayout.SOUTH);
	}

	
	/**
	 * Stores the checkbox state on every toggle, so the next DiagnosticsWindow starts with the
	 * same setting.
	 */
	private void onMenuLogScpiClick()
	{
		boolean logScpi = m_LogCommandsItem.isSelected();		
		Preferences prefs = Preferences.userNodeForPackage(UserInterface.class);
		prefs.putBoolean(UserPrefsLogScpiKey, logScpi);
	}
	
	private void onMenuClearLogClick()
	{
		Object[] options = { "Clear Log", "Cancel" };
		
		int response = JOptionPane.showOptionDialog(m_Window, "The log will be cleared now", "Clear Log", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
		
		// showOptionDialog returns the chosen option's index. 'Clear Log' is index 0, which equals
		// YES_OPTION. Cancel (1) or closing the dialog (-1) leaves the log intact.
		if (response != JOptionPane.YES_OPTION) return;
		
		m_LogTextBox.setText("");
	}
	
	private void onSendReadButtonClick()
	{			
		sendReadUserCommand();		
	}

	private void onCommandEnterPress()
	{		
		sendReadUserCommand();
	}

	/**
	 * The checkbox is read on every event, so toggling the menu item takes effect for the next
	 * command without re-registering the listener.
	 */
	private void onScpiLogReceived(String command, String result)
	{
		// Only log if enabled in the settings
		if (!m_LogCommandsItem.isSelected()) return;
					
		if (result != null)
		{		
			log("SCPI Query: " + command + " -> " + result);			
		}
		else
		{			
			log("SCPI Command: " + command);								
		}
	}
	
	@Override
	public void log(Throwable t)
	{
		// Falls back to the exception's simple class name when getMessage is null or the literal
		// text 'null'. For example, an IllegalStateException thrown without a message is logged as
		// 'IllegalStateException'.
		String message = t.getMessage();
		
		// Without a usable message, use the exception class name instead.
		if (message == null || message.equals("null"))
		{
			Class<?> type = t.getClass();
			
			if (type != null)
			{
				message = type.getSimpleName();
			}
			else
			{
				message = "Unknown Exception";
			}
		}
		
		log(message);
	}
	
	public boolean isVisible()
	{
		return m_Window.isVisible();
	}
	
	public void show()
	{
		m_Window.setVisible(true);
	}
	
	/**
	 * Appends one timestamped entry, prefixing a newline only when the area already has text, so
	 * the first entry does not start with a blank line.
	 */
	@Override
	public void log(String message)
	{
		// Escape carriage returns
		message = message.replace("\r", "\\r\n");
		
		Date currentDate = new Date();
		
		// hh is the 12-hour clock with no AM/PM marker, so 09:15:00 and 21:15:00 print the same.
		SimpleDateFormat dF = new SimpleDateFormat("hh:mm:ss");
		
		message = dF.format(currentDate) + ": " + message;
		
		int len = m_LogTextBox.getText().length();
		
		if (len > 0)
		{
			message = "\n" + message;
		}
		
		m_LogTextBox.append(message);
		// Setting the selection start past the new text moves the caret to the end, which lets the
		// scroll pane follow the newest entry.
		m_LogTextBox.setSelectionStart(len + message.length());
	}
	
	/**
	 * Reads the raw editor text rather than the selected item, so whatever is typed, even if not
	 * yet committed to the list, is what gets sent.
	 */
	private void sendReadUserCommand()
	{
		// Set wait cursor
		m_MainPanel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		
		String command = ((JTextComponent)m_CommandComboBox.getEditor().getEditorComponent()).getText();
					
		try
		{			
			// Instrument I/O, logging and the history update all run while holding
			// Bit2100.LockObject, and the wait cursor stays until this block ends.
			synchronized (Bit2100.LockObject)
			{
				// Is this a query command?
				//
				// Very simple pattern matching is used, for instance
				// Valid Commands: FREQ:RF?, :TRIG?, *IDN?
				Pattern r = Pattern.compile("^([a-zA-Z0-9:]+|\\*[a-zA-Z0-9]+)\\?");
				Matcher m = r.matcher(command);
			
				if (m.find())
				{
					String response = m_Bit2100.query(command);
					
					// Output
					if (response != null)
					{
						log("User query: " + command + " -> " + response);
					}
					else
					{
						log("User query: " + command + ", no response");
					}
				}
				else
				{
					m_Bit2100.sendCommand(command);
					log("User command: " + command);					
				}
				
				// Reached only after a send or query returns without throwing; on an exception the
				// history is left unchanged and the catch logs the error.
				addToHistory(command);		
			}
		}
		catch (Throwable e)
		{
			// Catching Throwable puts any instrument failure into the log instead of letting it
			// escape the Swing event handler.
			log(e);
		}
		finally
		{
			// Restore cursor
			m_MainPanel.setCursor(Cursor.getDefaultCursor());
		}
		
		// Selecting the editor text lets the user overwrite the previous line by typing straight
		// away.
		m_CommandComboBox.getEditor().selectAll();
	}
	
	/**
	 * Moves cmd to index 0, removing at most one earlier equal entry, then trims the list to
	 * MaxScpiHistoryLength. With 25 distinct items, a new command makes 26 and the last is
	 * removed, back to 25. Repeating an existing command keeps the count unchanged.
	 */
	private void addToHistory(String cmd)
	{
		// Search for existing item
		for (int i = 0; i < m_CommandComboBox.getItemCount(); i++)
		{
			String item = m_CommandComboBox.getItemAt(i);

			// Is this a repeat?
			if (item.equals(cmd))
			{
				// Remove it
				m_CommandComboBox.removeItemAt(i);
				break;
			}
		}
		
		// Add new command to the top of the combo list
		m_CommandComboBox.insertItemAt(cmd, 0);

		// Limit history
		if (m_CommandComboBox.getItemCount() > MaxScpiHistoryLength)
		{
			// Remove last item
			m_CommandComboBox.removeItemAt(m_CommandComboBox.getItemCount() - 1);
		}
		
		// Select the new command
		m_CommandComboBox.setSelectedIndex(0);
	}
}
