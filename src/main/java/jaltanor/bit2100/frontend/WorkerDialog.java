/*
 * Shows a small modal dialog while a backend instrument operation, either a self-test or a reset,
 * runs on a SwingWorker thread. Each run method starts its worker and then makes the modal dialog
 * visible, which blocks the caller until the worker's done() disposes the window. Each worker
 * holds Bit2100.LockObject for the whole operation, so other code synchronizing on that object
 * cannot use the backend at the same time. Workers change the status label only through
 * setInfoText.
 */
package jaltanor.bit2100.frontend;

import jaltanor.bit2100.backend.Bit2100;

import java.awt.BorderLayout;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;

public class WorkerDialog
{
	private JDialog m_Window;
	private ILog m_Log;
	
	private JPanel m_MainPanel;
	private JLabel m_InfoLabel;
	
	private Bit2100 m_Bit2100;
	
	/**
	 * Outcome handed back to the caller. Exception is true when a failure replaced the backend's
	 * own result, and Messages then holds just that exception's message.
	 */
	public class SelftestResult
	{
		boolean Pass;
		boolean Exception;
		String[] Messages;
	}
	
	public WorkerDialog(JFrame owner, Bit2100 bit2100, ILog log)
	{
		m_Log = log;
		
		m_Window = new JDialog(owner, "BIT-2100");
		m_Window.setLayout(new BorderLayout());
		// Closing is disabled so the user cannot dismiss the modal dialog, and unblock the caller,
		// before done() disposes it.
		m_Window.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		m_Window.setSize(400, 100);
		m_Window.setResizable(false);
		m_Window.setModal(true);
		m_Window.setLocationRelativeTo(owner);
		
		// Add the program icon
		try
		{
			ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		    BufferedImage icon = ImageIO.read(classLoader.getResource("jaltanor/bit2100/JaltaNor.png"));
		    m_Window.setIconImage(icon); 
		}
		catch(Throwable e)
		{
			// Ignore
		}
		
		// Main panel
		m_MainPanel = new JPanel(new BorderLayout(5, 5));
		m_MainPanel.setBorder(new EmptyBorder(10, 5, 5, 10));
		m_Window.add(m_MainPanel, BorderLayout.CENTER);
		
		m_InfoLabel = new JLabel("");
		m_MainPanel.add(m_InfoLabel);
		
		// Backend
		m_Bit2100 = bit2100;
	}

	// The workers run off the Swing event thread, so they change the label through it
	private void setInfoText(final String text)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				m_InfoLabel.setText(text);
			}
		});
	}

	// This function will not return until the self test has finished
	public SelftestResult runSelftest()
	{
		SwingWorker<SelftestResult, Void> worker = new SwingWorker<SelftestResult, Void>()
		{
			@Override
			protected SelftestResult doInBackground() throws InterruptedException
			{
				synchronized(Bit2100.LockObject)
				{
					SelftestResult result = new SelftestResult();
					
					try
					{
						setInfoText("Starting self-test...");
						m_Bit2100.startSelftest();
					
						// The dot count runs 3, 4, … 10, then wraps to 0 because it advances
						// modulo CounterMax. An interrupted sleep is swallowed, so polling goes on
						// until the backend reports it is no longer busy.
						int counter = 3;
						int CounterMax = 11;
						while(m_Bit2100.isSelftestBusy())
						{
							try
							{
								Thread.sleep(500);
								String message = "Self-test in progress";
								for(int i = 0; i < counter; i++) message += ".";
								setInfoText(message);
							}
							catch(InterruptedException e)
							{}
							counter = (counter + 1) % CounterMax;
						}
						
						// Results are read only after isSelftestBusy has returned false.
						result.Pass = m_Bit2100.didSelftestPass();
						result.Exception = false;
						result.Messages = m_Bit2100.getSelftestMessages();
					}
					catch(IOException ex)
					{
						m_Log.log(ex);
						
						result.Pass = false;
						result.Exception = true;
						result.Messages = new String[]{ex.getMessage()};
					}
					
					return result;
				}
			}

			@Override
		    protected void done()
			{
				m_Window.dispose();
		    }
		};
		
		worker.execute();
		// The dialog is modal, so this call blocks until done() disposes it, and by then get()
		// below has a finished result.
		m_Window.setVisible(true);
		
		// Return result
		try
		{
			return worker.get();
		}
		catch (Exception ex)
		{
			// Reached when the worker failed or this thread was interrupted; the result has the
			// same shape as the IOException path.
			SelftestResult result = new SelftestResult();
			result.Pass = false;
			result.Exception = true;
			result.Messages = new String[]{ex.getMessage()};

			return result;
		}
	}
	
	public void runReset()
	{
		SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>()
		{
			@Override
			protected Void doInBackground() throws InterruptedException
			{
				synchronized(Bit2100.LockObject)
				{
					try
					{
						setInfoText("Resetting instrument...");
						m_Bit2100.reset();
					}
					catch(IOException ex)
					{
						// The failure is only logged; runReset gives its caller no sign that the
						// reset failed.
						m_Log.log(ex);
					}
			
					return null;
				}
			}

			@Override
		    protected void done()
			{
				m_Window.dispose();
		    }
		};
		
		worker.execute();
		// Blocks until the reset finishes and done() disposes the window.
		m_Window.setVisible(true);
	}
}
