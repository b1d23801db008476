/*
 * Builds the Swing main window for a BIT-2100 switch instrument and keeps its relay module panels
 * in step with a Bit2100 backend. The constructor restores the sync and lock preferences and
 * builds the menus, the frame panel and the status bar. It then calls updateFrameLayout, which
 * must run before any method that loops over m_SwitchModules, and starts a background timer that
 * polls one relay every 200 ms and fades the status message. Connect, disconnect, reset and
 * self-test rebuild or refresh the module panels while holding Bit2100.LockObject. The m_Busy flag
 * makes every menu handler ignore clicks until the current operation ends.
 */
package jaltanor.bit2100.frontend;

import jaltanor.bit2100.UserInterface;
import jaltanor.bit2100.Version;
import jaltanor.bit2100.backend.Bit2100;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.prefs.Preferences;

import javax.imageio.ImageIO;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

public class MainWindow
{
    /**
     * Period of the background timer in milliseconds. Besides scheduling the timer, it sets how
     * many ticks a status message stays visible and how often one relay is polled.
     */
    private final int BackgroundTimerIntervalMs = 200;
    /**
     * How long a last-action message stays visible. displayNewAction turns it into a tick count:
     * 1000 * 10 / 200 = 50 ticks.
     */
    private final int LastActionFadeoutTimeSeconds = 10;
    /**
     * Preference key under which the recent addresses are stored as one newline-separated string,
     * newest first.
     */
    private final String UserPrefsAddressKey = "InstrumentAddress";
    private final String UserPrefsSyncGuiKey = "KeepGuiInSync";
    private final String UserPrefsLockGuiKey = "LockGui";
    
    private JFrame m_Window;
    private JPanel m_MainPanel;
    
    private JPanel m_FramePanel;
    private JPanel m_StatusBar;
    
    private JMenuBar m_MainMenu;
    private JMenu m_InstrumentMenu;
    private JMenu m_DisplayMenu;
    private JMenu m_HelpMenu;
    private JMenuItem m_IdnItem;
    private JMenuItem m_SelftestItem;
    private JMenuItem m_ResetItem;
    private JMenuItem m_DiagnosticsItem;
    private JMenuItem m_ConnectItem;
    private JMenuItem m_DisconnectItem;
    private JMenuItem m_AboutItem;
    private JCheckBoxMenuItem m_SyncGuiItem;
    private JCheckBoxMenuItem m_LockGuiItem;
    
    private JLabel m_AddressStatusLabel;
    private JLabel m_SyncLockStatusLabel;
    private JLabel m_LastActionStatusLabel;
    
    private JTabbedPane m_FrameTabs;
    /**
     * One panel per frame. A single-frame layout still uses a one-element array.
     */
    private JPanel[] m_SwitchPanels;
    /**
     * Indexed by slot number and always sized to whole frames, so it may hold panels for slots
     * that have no module. Methods that loop over it must not run before updateFrameLayout has
     * created it.
     */
    private Module[] m_SwitchModules;
    private Bit2100 m_Bit2100;
    private DiagnosticsWindow m_DiagnosticsWindow;
    /**
     * Round-robin cursor of updateModulePaths, made of a slot index and a relay index.
     * updateFrameLayout resets both to 0 because the module array is replaced.
     */
    private int m_NextUpdatedSlotIndex;
    private int m_NextUpdatedRelayIndex;
    private Timer m_BackgroundTimer;
    private TimerTask m_BackgroundTimerTask;
    /**
     * Set while a reset or self-test worker dialog runs, so that the background timer does not
     * poll relays during that time.
     */
    private boolean m_InhibitSyncTemporarily;
    /**
     * Remaining background ticks before the status message is cleared. A value of 0 means nothing
     * is pending.
     */
    private int m_LastActionLifetime;
    /**
     * Checked first by every menu and label handler, which return at once while it is true. This
     * stops operations from nesting while a dialog is open.
     */
    private boolean m_Busy;
    
    /**
     * Constructor
     */
    public MainWindow() 
    {
        // Preferences are read before the menus are built, so the check boxes start with the saved
        // state. Sync defaults to on and lock to off.
        Preferences prefs = Preferences.userNodeForPackage(UserInterface.class);
        boolean syncGui = prefs.getBoolean(UserPrefsSyncGuiKey, true);
        boolean lockGui = prefs.getBoolean(UserPrefsLockGuiKey, false);
        
        m_Window = new JFrame("BIT-2100");       
        m_Window.setLayout(new BorderLayout());
        m_Window.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        m_Window.setSize(800, 300);
        m_Window.setMinimumSize(new Dimension(400, 250));
        m_Window.setLocationRelativeTo(null);
        
        // Set icon from embedded resource, loaded via the context class loader
        try 
        {
            // If the icon resource is missing or cannot be read, the catch below swallows the
            // error and the window keeps its default icon.
            ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
            BufferedImage icon = ImageIO.read(classLoader.getResource("jaltanor/bit2100/JaltaNor.png"));
            m_Window.setIconImage(icon);
        }
        catch (Throwable e) 
        {            
        }
        
        m_MainPanel = new JPanel(new BorderLayout(5, 5));
        m_MainPanel.setBounds(0, 0, m_Window.getWidth(), m_Window.getHeight());
        m_MainPanel.setMinimumSize(new Dimension(300, 150));
        m_Window.add(m_MainPanel, BorderLayout.CENTER);

        /*
         * Menu
         */
        m_MainMenu = new JMenuBar();
        m_MainPanel.add(m_MainMenu, BorderLayout.NORTH);
        
        // Instrument
        m_InstrumentMenu = new JMenu("Instrument");
        m_MainMenu.add(m_InstrumentMenu);
        
        m_ConnectItem = new JMenuItem("Connect...");
        m_ConnectItem.addActionListener(new ActionListener() 
        {
          @Override
          public void actionPerformed(ActionEvent event) 
          {
              onMenuConnectClick();
          }
        });
        m_InstrumentMenu.add(m_ConnectItem);
        
        m_DisconnectItem = new JMenuItem("Disconnect");
        m_DisconnectItem.addActionListener(new ActionListener() 
        {
          @Override
          public void actionPerformed(ActionEvent event) 
          {
              onMenuDisconnectClick();
          }
        });
        m_InstrumentMenu.add(m_DisconnectItem);
        
        m_InstrumentMenu.addSeparator();
        
        m_IdnItem = new JMenuItem("Instrument Information...");
        m_IdnItem.addActionListener(new ActionListener() 
        {
          @Override
          public void actionPerformed(ActionEvent event) 
          {
              onMenuInstrumentInfoClick();
          }
        });
        m_InstrumentMenu.add(m_IdnItem);
        
        m_SelftestItem = new JMenuItem("Run Self-Test...");
        m_SelftestItem.addActionListener(new ActionListener() 
        {
          @Override
          public void actionPerformed(ActionEvent event) 
          {
              onMenuSelftestClick();
          }
        });
        m_InstrumentMenu.add(m_SelftestItem);
        
        m_ResetItem = new JMenuItem("Reset Instrument...");
        m_ResetItem.addActionListener(new ActionListener() 
        {
          @Override
          public void actionPerformed(ActionEvent event) 
          {
            onMenuResetClick();
          }
        });
        m_InstrumentMenu.add(m_ResetItem);
        
        m_InstrumentMenu.addSeparator();
        
        m_DiagnosticsItem = new JMenuItem("Show Diagnostics Window");
        m_DiagnosticsItem.addActionListener(new ActionListener() 
        {
          @Override
          public void actionPerformed(ActionEvent event) 
          {
            onMenuDiagnosticsClick();
          }
        });
        m_InstrumentMenu.add(m_DiagnosticsItem);
        
        // Display
        m_DisplayMenu = new JMenu("Display");
        m_MainMenu.add(m_DisplayMenu);
        
        m_SyncGuiItem = new JCheckBoxMenuItem("Synchronize With Instrument");
        m_SyncGuiItem.addActionListener(new ActionListener() 
        {
          @Override
          public void actionPerformed(ActionEvent event) 
          {
            onMenuSyncGuiClick();
          }
        });
        // Only sets the initial checked state. The action listener fires on user clicks, so the
        // preference is not written back here.
        m_SyncGuiItem.setSelected(syncGui);
        m_DisplayMenu.add(m_SyncGuiItem);
        
        m_LockGuiItem = new JCheckBoxMenuItem("Lock Relay Paths");
        m_LockGuiItem.addActionListener(new ActionListener() 
        {
          @Override
          public void actionPerformed(ActionEvent event) 
          {
            onMenuLockGuiClick();
          }
        });
        m_LockGuiItem.setSelected(lockGui);
        m_DisplayMenu.add(m_LockGuiItem);
        
        // Help
        m_HelpMenu = new JMenu("Help");
        m_MainMenu.add(m_HelpMenu);
        
        m_AboutItem = new JMenuItem("About...");
        m_AboutItem.addActionListener(new ActionListener() 
        {
          @Override
          public void actionPerformed(ActionEvent event) 
          {
              onMenuAboutClick();
          }
        });
        m_HelpMenu.add(m_AboutItem);
        
        /*
         * Main Content
         */
        m_FramePanel = new JPanel();
        m_FramePanel.setLayout(new BorderLayout());
        m_FramePanel.setPreferredSize(new Dimension(750, 200));
        m_MainPanel.add(m_FramePanel, BorderLayout.CENTER);
        
        /*
         * Status Bar
         */
        m_StatusBar = new JPanel();
        m_StatusBar.setLayout(new FlowLayout(FlowLayout.LEFT, 12, 0));
        m_MainPanel.add(m_StatusBar, BorderLayout.SOUTH);
        
        m_AddressStatusLabel = new JLabel("offline");
        m_AddressStatusLabel.addMouseListener(new MouseAdapter() 
        {
            @Override
            public void mouseClicked(MouseEvent event) 
            {
                onAddressLabelClick(event);
            }
        });
        m_AddressStatusLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        m_AddressStatusLabel.setToolTipText("Instrument Info");
        m_StatusBar.add(m_AddressStatusLabel);
        
        m_SyncLockStatusLabel = new JLabel("");
        m_StatusBar.add(m_SyncLockStatusLabel);
        
        m_LastActionStatusLabel = new JLabel("");
        m_StatusBar.add(m_LastActionStatusLabel);

        /*
         * Setup BIT-2100 frontend
         */
        m_Bit2100 = new Bit2100();
        // The diagnostics window needs the backend, and it also serves as the log sink for log().
        // It must exist before updateFrameLayout, which passes it to each Module.
        m_DiagnosticsWindow = new DiagnosticsWindow(m_Bit2100);
        m_InhibitSyncTemporarily = false;
        m_LastActionLifetime = 0;
        
        /*
         * Initial GUI update
         */
        updateFrameLayout();
        // Must run after updateFrameLayout, because updateLockedState loops over m_SwitchModules.
        // m_Busy is still false by default, so the handler applies the saved lock state to the new
        // modules and writes the same value back to the preferences.
        onMenuLockGuiClick();     // Apply lock preference
        // Also loops over m_SwitchModules, so it depends on the layout built above. It sets the
        // default cursor and enables the menu.
        setBusy(false);
        updateConnectionStatus();
        updateLockSyncLabel();
        // The timer starts last, after the module array and the labels it touches exist.
        startBackgroundTimer();
    }
    
    /**
     * Show the main window modal and open the connect dialog
     * @param cmdLineAddress Passed on to connect()
     */
    public void showModal(String cmdLineAddress) 
    {
        // The window is shown first so that the connect dialog has a visible parent. A null
        // address only offers the stored addresses.
        m_Window.setVisible(true);
        connect(cmdLineAddress);
    }
    
    /**
     * Compute ceil(numerator/denominator) with integer numbers
     * @param numerator
     * @param denominator
     * @return
     */
    private static int ceilingIntDivide(int numerator, int denominator) 
    {
        // Adding denominator - 1 before integer division rounds up for positive values. For
        // example, (7, 5) gives (7 + 4) / 5 = 2, and (10, 5) gives 14 / 5 = 2.
        return (numerator + denominator - 1) / denominator;
    }
    
    /**
     * Re-layouts the window, depending on number of slots connected to the instrument
     */
    private void updateFrameLayout() 
    {
        // Lock this thread for complete update of window layout
        synchronized (Bit2100.LockObject)
        {
            final int MaxSupportedFrames = 2;
            
            // The highest slot index is zero-based, so adding 1 gives a slot count that is rounded
            // up to whole frames. If that count is 0, nFrames is 0, and the else branch below
            // still builds one frame.
            int nFrames = ceilingIntDivide(m_Bit2100.getHighestSlotIndex() + 1, Bit2100.SlotsPerFrame);
            
            if (nFrames > MaxSupportedFrames)
            {
                // Currently only two frames (2x5 = 10 slots) are supported
                nFrames = MaxSupportedFrames;
            }
                        
            // Old panels are dropped and new Module objects are created. Their lock and busy
            // states are not carried over, so callers apply them again afterwards.
            m_FramePanel.removeAll();
            
            if (nFrames > 1)
            {
                // Add tabs and generate pages
                m_FrameTabs = new JTabbedPane();
                m_FrameTabs.setTabPlacement(JTabbedPane.RIGHT);
                
                m_SwitchPanels = new JPanel[nFrames];
                // A Module is created for every slot of every shown frame, populated or not. Slot
                // indices therefore map directly to array positions.
                m_SwitchModules = new Module[nFrames * Bit2100.SlotsPerFrame];
                
                for (int frameIndex = 0; frameIndex < nFrames; frameIndex++)
                {
                    m_SwitchPanels[frameIndex] = new JPanel();
                    m_SwitchPanels[frameIndex].setLayout(new GridLayout(1, Bit2100.SlotsPerFrame));
                    
                    // Frame f covers the slots from f * SlotsPerFrame up to, but not including, (f
                    // + 1) * SlotsPerFrame.
                    for (int slotIndex = frameIndex * Bit2100.SlotsPerFrame; slotIndex < (frameIndex + 1) * Bit2100.SlotsPerFrame; slotIndex++)
                    {
                        m_SwitchModules[slotIndex] = new Module(m_DiagnosticsWindow);
                        m_SwitchModules[slotIndex].initialize(m_Bit2100, slotIndex);
                        m_SwitchPanels[frameIndex].add(m_SwitchModules[slotIndex]);
                    }
                    
                    String title;
                    
                    if (frameIndex == 0)
                    {
                        title = "Primary";
                    }
                    else
                    {
                        if (nFrames == 2)
                        {
                            title = "Secondary";
                        }
                        else
                        {
                            title = "Secondary " + frameIndex;
                        }
                    }
                    
                    m_FrameTabs.add(title, m_SwitchPanels[frameIndex]);
                }
                
                m_FramePanel.add(m_FrameTabs);
            }
            else
            {
                // Single panel
                m_FrameTabs = null;
                
                m_SwitchPanels = new JPanel[1];
                m_SwitchPanels[0] = new JPanel();
                m_SwitchPanels[0].setLayout(new GridLayout(1, Bit2100.SlotsPerFrame));
                
                // The single-panel case covers nFrames of 0 or 1, and it always shows one full
                // frame of slots.
                m_SwitchModules = new Module[Bit2100.SlotsPerFrame];
                
                for (int slotIndex = 0; slotIndex < m_SwitchModules.length; slotIndex++)
                {
                    m_SwitchModules[slotIndex] = new Module(m_DiagnosticsWindow);
                    m_SwitchModules[slotIndex].initialize(m_Bit2100, slotIndex);
                    m_SwitchPanels[0].add(m_SwitchModules[slotIndex]);
                }
                
                m_FramePanel.add(m_SwitchPanels[0]);
            }
            
            // The poll cursor is reset so that updateModulePaths never indexes past the new,
            // possibly smaller, module array.
            m_NextUpdatedSlotIndex = 0;
            m_NextUpdatedRelayIndex = 0;
            // Added and removed components only show up after the container is validated again.
            m_FramePanel.revalidate();
        }
    }
    
    /**
     * Display exception, when occurred
     * @param e
     */
    private void onInstrumentException(Throwable e) 
    {
        // Every error is logged, whether or not a dialog is shown.
        log(e);
        
        // Do not display errors in modal message window when diagnostics window is visible
        if (!m_DiagnosticsWindow.isVisible())
        {
            // The error dialog is only shown when the diagnostics window is hidden. When it is
            // visible, the log entry there is the only report.
            JOptionPane.showMessageDialog(m_Window, e.getMessage(), "Instrument Error", JOptionPane.ERROR_MESSAGE);
        }
    }
    
    /**
     * Disconnect menu click event
     */
    private void onMenuDisconnectClick() 
    {        
        if (m_Busy) { return; }     
        disconnect();
    }
    
    /**
     * Connect menu click event
     */
    private void onMenuConnectClick() 
    {        
        if (m_Busy) { return; }     
        connect(null);
    }
    
    /**
     * Selftest menu button click event
     */
    private void onMenuSelftestClick() 
    {        
        if (m_Busy) { return; }
        
        // A locked GUI blocks a self-test, just as it blocks reset, because a self-test switches
        // every relay.
        boolean lockGui = m_LockGuiItem.isSelected();
        
        if (lockGui)
        {
            JOptionPane.showMessageDialog(
                    m_Window, 
                    "Starting an instrument self-test is not allowed while the GUI controls are locked", 
                    "Self-Test",
                    JOptionPane.ERROR_MESSAGE);
            
            return;
        }
        
        final String reset = "Start Self-Test";
        final String cancel = "Cancel";        
        Object[] options = { reset, cancel };
        int response = JOptionPane.showOptionDialog(
                m_Window, 
                "A self-test will actuate all relays multiple times, and probably interfere with other remote connections. Continue?",
                "Self-Test",
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.WARNING_MESSAGE, 
                null, 
                options, 
                options[0]);
        
        // showOptionDialog returns the index of the chosen button. OK_OPTION equals 0, so only the
        // first button, "Start Self-Test", passes. Cancel returns 1 and closing the dialog returns
        // -1, and both leave.
        if (response != JOptionPane.OK_OPTION)
        {
            return;
        }

        WorkerDialog.SelftestResult result = runSelftestInWorkerDialog();
        
        // The result has three outcomes checked in order: the query itself failed, the test
        // passed, or the test failed with messages.
        if (result.Exception)
        {
            JOptionPane.showMessageDialog(
                m_Window, 
                "Could not query selftes result", 
                "Selftest",
                JOptionPane.ERROR_MESSAGE);
        }
        else if (result.Pass)
        {
            JOptionPane.showMessageDialog(
                m_Window, 
                "Selftest passed", 
                "Selftest",
                JOptionPane.INFORMATION_MESSAGE);
        }
        else
        {
            // Each failure message goes on its own line under the heading, with a line separator
            // before each message.
            String messages = "";
            
            for (String message : result.Messages)
            {
                messages += System.lineSeparator() + message;
            }
            
            JOptionPane.showMessageDialog(
                m_Window, 
                "Selftest failed:" + messages, 
                "Self-Test",
                JOptionPane.WARNING_MESSAGE);
        }
        
    }
    
    /**
     * Reset menu button click event
     */
    private void onMenuResetClick() 
    {        
        if (m_Busy) { return; }
                
        boolean lockGui = m_LockGuiItem.isSelected();
        
        if (lockGui)
        {
            JOptionPane.showMessageDialog(
                    m_Window, 
                    "Resetting the instrument is not allowed while the GUI controls are locked", 
                    "Reset Instrument",
                    JOptionPane.ERROR_MESSAGE);
            
            return;
        }
        
        final String reset = "Reset Instrument";
        final String cancel = "Cancel";        
        Object[] options = { reset, cancel };
        int response = JOptionPane.showOptionDialog(
                m_Window, 
                "A reset will put all relays into default position, and probably interfere with other remote connections. Continue?",
                "Reset Instrument",
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.WARNING_MESSAGE, 
                null, 
                options, 
                options[0]);
        
        if (response != JOptionPane.OK_OPTION)
        {
            return;
        }
        
        runResetInWorkerDialog();
    }
    
    /**
     * Diagnostics window menu button click event
     */
    private void onMenuDiagnosticsClick() 
    {        
        if (m_Busy) { return; }
        m_DiagnosticsWindow.show();
    }
    
    /**
     * Instrument info button click event
     */
    private void onMenuInstrumentInfoClick() 
    {        
        if (m_Busy) { return; }
        showInstrumentInfo();
    }
    
    /**
     * Instrument info action on status bar address label
     * @param e
     */
    private void onAddressLabelClick(MouseEvent e) 
    {        
        if (m_Busy) { return; }
        
        // Only the primary mouse button opens the info dialog. Other buttons are ignored.
        if (e.getButton() != MouseEvent.BUTTON1) { return; }
        
        showInstrumentInfo();
    }
    
    /**
     * GUI consitency button click event
     */
    private void onMenuSyncGuiClick() 
    {        
        if (m_Busy) { return; }
        
        boolean syncGui = m_SyncGuiItem.isSelected();
        updateLockSyncLabel();
        
        // Save in preferences
        Preferences prefs = Preferences.userNodeForPackage(UserInterface.class);
        // The check box has already toggled when this listener runs, so the stored value is the
        // new state.
        prefs.putBoolean(UserPrefsSyncGuiKey, syncGui);
    }
    
    /**
     * GUI lock button click event
     */
    private void onMenuLockGuiClick() 
    {        
        if (m_Busy) { return; }
        
        boolean lockGui = m_LockGuiItem.isSelected();
        // Pushes the lock state to every current module panel and refreshes the status label.
        updateLockedState();
        
        // Save in preferences
        Preferences prefs = Preferences.userNodeForPackage(UserInterface.class);
        prefs.putBoolean(UserPrefsLockGuiKey, lockGui);
    }
    
    /**
     * About button click event
     */
    private void onMenuAboutClick() 
    {        
        if (m_Busy) { return; }
        
        JOptionPane.showMessageDialog(
                m_Window,
                "BIT-2100 User Interface" + System.lineSeparator() + "Version " + Version.ApplicationVersion,
                "About",
                JOptionPane.INFORMATION_MESSAGE);
    }
    
    /** 
     * Reads and displays instrument information
     */
    private void showInstrumentInfo()
    {
        try
        {
            // The outer try/finally clears the busy state even when the inner handler reports an
            // error.
            setBusy(true);
            
            try
            {
                // The dialog is shown while the lock is still held. The background poll, which
                // needs the same lock, waits until the user closes it.
                synchronized (Bit2100.LockObject)
                {
                    Bit2100.Idn idnData = m_Bit2100.getIdn();
                    String address = m_Bit2100.getAddress();
                    // No address means the backend is not connected, so the dialog reads
                    // "offline".
                    if (address == null) { address = "offline"; }
                    
                    String msg = "Product number: " + idnData.ProductNumber + System.lineSeparator()
                            + "Serial number: " + idnData.SerialNumber + System.lineSeparator()
                            + "Firmware version: " + idnData.FirmwareVersion + System.lineSeparator()
                            + "Address: " + address;
                    
                    JOptionPane.showMessageDialog(
                            m_Window,
                            msg,
                            "Instrument Information",
                            JOptionPane.INFORMATION_MESSAGE);
                }
            }
            catch (Throwable ex)
            {
                // Errors from getIdn are reported through the common instrument-error path, as a
                // log entry and possibly a dialog.
                onInstrumentException(ex);
            }
        }
        finally
        {
            setBusy(false);
        }
    }
       
    /**
     * Returns the last used instrument addresses from preferences (stored separated by newlines)
     * @return String[] (can be zero length)
     */
    private String[] getAddressesFromPrefs()
    {
        Preferences prefs = Preferences.userNodeForPackage(UserInterface.class);
        // With no stored value, an empty array is returned, so callers can loop over the result
        // without checking for null.
        String addresses = prefs.get(UserPrefsAddressKey, null);
        
        if (addresses == null)
        {
            return new String[0];
        }
        
        // String.split drops trailing empty strings, so a trailing newline adds no entry.
        return addresses.split("\n");
    }
  
    /**
     * Inserts a new address into prefs (truncated to the most recent 10 addresses)
     * @param newAddress
     */
    private void storeNewAddressesInPrefs(String newAddress)
    {
        final int MaxAddresses = 10;
        String[] currentAddresses = getAddressesFromPrefs();
        StringBuilder prefsString = new StringBuilder();
        // The new address always comes first, so the list stays ordered from newest to oldest.
        prefsString.append(newAddress);
        int n = 1;
        
        // Append previously stored prefs
        for (String currentAddress : currentAddresses)
        {
            // Removing the earlier copy of the new address moves it to the front instead of
            // storing it twice. For example, storing "c" into "a\nc\nb" gives "c\na\nb".
            if (!currentAddress.equals(newAddress))
            {
                prefsString.append("\n" + currentAddress);
                n++;
                
                // n counts the entries written, including the new one, so the loop stops once 10
                // entries are stored.
                if (n >= MaxAddresses)
                {
                    // Limit number of stored addresses
                    break;
                }    
            }
        }
        
        Preferences prefs = Preferences.userNodeForPackage(UserInterface.class);
        prefs.put(UserPrefsAddressKey, prefsString.toString());
    }
    
    /**
     * Disconnects from the current instrument.
     */
    public void disconnect()
    {
        synchronized (Bit2100.LockObject)
        {
            // Only the backend call holds the lock. The GUI updates below take it again where they
            // need it.
            m_Bit2100.disconnect();
        }
            
        // The message shows for 10 seconds and also goes to the diagnostics log.
        displayNewAction("running offline");
        
        updateConnectionStatus();
        updateFrameLayout();
        // updateModulePaths refreshes only a single relay per call. The remaining relays follow on
        // later background ticks.
        updateModulePaths();
        updateLockedState();
    }
    
    /**
     * Connects to a new instrument, selected in the connect dialog
     * @param suggestedAddress Offered first when not null, ahead of the addresses stored in the preferences.
     */
    public void connect(String suggestedAddress)
    {
        try
        {
            setBusy(true);
            
            synchronized (Bit2100.LockObject)
            {
                try
                {
                    // The stored history serves as the list of choices in the dialog, newest
                    // first.
                    String[] suggestedAddresses = getAddressesFromPrefs();
                    if (suggestedAddress != null)
                    {
                        // Arrays.asList returns a fixed-size list, so it is copied into an
                        // ArrayList, which allows remove and add.
                        List<String> addresses = new ArrayList<String>(Arrays.asList(suggestedAddresses));
                        // Removes the first matching entry, if there is one, so the suggested
                        // address shows once, at the top. For example, stored ["a", "b"] with
                        // suggestion "b" gives ["b", "a"].
                        addresses.remove(suggestedAddress);
                        addresses.add(0, suggestedAddress);
                        suggestedAddresses = addresses.toArray(new String[0]);
                    }
                    InputDialog.DialogResult result = InputDialog.showDialog(m_Window, "BIT-2100 Connection", "IP or hostname of the BIT-2100 unit: ", suggestedAddresses);
                    
                    if (result.Ok)
                    {
                        // The address is saved before the connection attempt, so it stays in the
                        // history even if the connection fails.
                        storeNewAddressesInPrefs(result.Selection);   
                        m_Bit2100.connect(result.Selection);
                        // A failed firmware check throws into the same handler as a failed
                        // connection, and both end in disconnect.
                        m_Bit2100.checkFirmwareVersion();
                    }
                }
                catch (Throwable e)
                {
                    log(e);
                    // Unlike onInstrumentException, the failure dialog here is shown even when the
                    // diagnostics window is open.
                    JOptionPane.showMessageDialog(m_Window, "Connection failed: " + e.getMessage(), "Connection failed", JOptionPane.ERROR_MESSAGE); 
                    displayNewAction("connection failed");
                                           
                    log("Disconnecting");  
                    // Leaves the backend disconnected, which the log line below calls offline mode
                    // with an emulated instrument.
                    m_Bit2100.disconnect();
                }
                
                if (!m_Bit2100.isConnected())
                {
                    log("Running in offline mode (instrument is emulated)");
                }
                
                // This branch runs even when the user cancels the dialog, so the message reflects
                // whatever connection is present afterwards.
                if (isConnected())
                {
                    displayNewAction("connection successful");
                }
                else
                {
                    displayNewAction("running offline");                
                }
             
                // Order matters here. The layout must match the slot count of the new connection,
                // and the poll, lock and busy updates then work on the newly created modules.
                updateConnectionStatus();           
                updateFrameLayout();
                updateModulePaths();
                // The new Module objects start without the lock state, so the lock is applied
                // again here.
                updateLockedState();
            }
        }
        finally
        {
            // Runs after the new modules exist, so their busy flags are cleared as well.
            setBusy(false);
        }        

    }
    
    /**
     * Updates window title and connection status 
     */
    private void updateConnectionStatus()
    {
        // isConnected takes Bit2100.LockObject itself, so this method can be called while holding
        // it or not.
        if (isConnected())
        {
            m_Window.setTitle("BIT-2100");
            m_AddressStatusLabel.setText(m_Bit2100.getAddress());
        }
        else
        {
            m_Window.setTitle("BIT-2100 (OFFLINE)");
            m_AddressStatusLabel.setText("offline");
        }
        
        // Disconnect is enabled only while a connection exists. Connect stays enabled at all
        // times.
        m_DisconnectItem.setEnabled(isConnected());
    }
    
    /**
     * Run instrument reset procedure via the worker dialog
     */
    private void runResetInWorkerDialog()
    {
        // Unlike the handlers above, this has no try/finally, so setBusy(false) and the sync flag
        // reset below only run if runReset returns normally.
        setBusy(true);
        // The background timer skips polling while this flag is set, so its queries do not mix
        // with the reset sequence.
        m_InhibitSyncTemporarily = true;

        WorkerDialog resetDialog = new WorkerDialog(m_Window, m_Bit2100, m_DiagnosticsWindow);
        resetDialog.runReset();
        
        // A single relay is read right after the reset. The background timer then reads the others
        // once polling resumes.
        updateModulePaths();
        displayNewAction("instrument reset complete");

        m_InhibitSyncTemporarily = false;
        setBusy(false);
    }
    
    /**
     * Run self-test procedure via the worker dialog
     * @return Self-test result
     */
    private WorkerDialog.SelftestResult runSelftestInWorkerDialog()
    {
        setBusy(true);
        // Polling is paused for the whole self-test, which switches every relay several times.
        m_InhibitSyncTemporarily = true;
                
        WorkerDialog selftestDialog = new WorkerDialog(m_Window, m_Bit2100, m_DiagnosticsWindow);
        WorkerDialog.SelftestResult result = selftestDialog.runSelftest();
               
        updateModulePaths();
        
        // A result that is not a pass includes the case where the query itself failed, so that
        // case is also shown as "failed" in the status bar.
        if (result.Pass)
        {
            displayNewAction("instrument self-test passed");
        }
        else
        {
            displayNewAction("instrument self-test failed");
        }
        
        m_InhibitSyncTemporarily = false;
        setBusy(false);
        
        return result;
    }
    
    /**
     * @return True when this instance has a working connection to the BIT-2100 unit.
     */
    public Boolean isConnected()
    {
        // The backend is read under the shared lock so that it does not interleave with a connect
        // or disconnect on another thread.
        Boolean connected;
        
        synchronized (Bit2100.LockObject)
        {
            connected = m_Bit2100.isConnected();
        }
        
        return connected;
    }
    
    /**
     * Starts the background thread for readback updates and item fadeout
     */
    private void startBackgroundTimer()
    {        
        m_BackgroundTimerTask = new TimerTask() 
        {
            @Override
            public void run() 
            {
                backgroundTimerProc();
            }
        };
        
        // java.util.Timer runs the task on its own thread, not on the Swing event thread.
        m_BackgroundTimer = new Timer();
        // The first run is immediate, then repeats every 200 ms. Each run polls at most one relay
        // and takes one tick off the message lifetime.
        m_BackgroundTimer.schedule(m_BackgroundTimerTask, 0, BackgroundTimerIntervalMs);	
    }
    
    /**
     * Background timer handler procedure
     */
    private void backgroundTimerProc()
    {
        // The check box state is read on every tick, so toggling sync takes effect on the next
        // tick without restarting the timer.
        if (m_SyncGuiItem.isSelected() && !m_InhibitSyncTemporarily)
        {
            // Update module paths when GUI refresh is active
            updateModulePaths();
        }
        
        // Fade message away on the Swing event thread, where displayNewAction sets a new one
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                // With a lifetime of 50, the label is cleared on the 50th tick, about 10 seconds
                // after displayNewAction.
                if (m_LastActionLifetime > 0)
                {
                    m_LastActionLifetime--;
                    
                    if (m_LastActionLifetime <= 0)
                    {
                        m_LastActionStatusLabel.setText("");
                    }
                }
            }
        });
    }
    
    /**
     * Shows last action notice and forgets it after a while
     * @param text
     */
    private void displayNewAction(String text)
    {
        log(text);
        m_LastActionStatusLabel.setText(text);
        // Converts seconds to ticks: (1000 * 10) / 200 = 50. Setting it again restarts the
        // countdown for the new message.
        m_LastActionLifetime = (1000 * LastActionFadeoutTimeSeconds) / BackgroundTimerIntervalMs;
    }
    
    /** 
     * Checks next relay path and updates module graphics
     */
    private void updateModulePaths()
    {
        synchronized (Bit2100.LockObject)
        {
            try
            {
                // An early return still runs the finally block, so the relay cursor keeps moving.
                // The wrap-around check below handles any cursor value that is out of range.
                if (m_Bit2100.getNumberOfModules() < 1) 
                { 
                    return; 
                }

                // The relay count is read per slot, because slots can hold different module types
                // or none at all.
                Bit2100.ModuleType mt = m_Bit2100.getModuleType(m_NextUpdatedSlotIndex);
                
                // Moves to the next slot when the current one is empty or all its relays have been
                // read. For example, with 4 relays in slot 0, calls read relays 0 to 3, and the
                // fifth call moves on to slot 1, relay 0.
                if (mt == null || m_NextUpdatedRelayIndex >= mt.NumberOfRelays)
                {                    
                    // Slot index 0 shall be queried after the highest query index; slots above
                    // the shown modules are not polled
                    m_NextUpdatedSlotIndex = (m_NextUpdatedSlotIndex + 1) % Math.min(m_Bit2100.getHighestSlotIndex() + 1, m_SwitchModules.length);
                    m_NextUpdatedRelayIndex = 0;
                    // The cursor moves only one slot per call. If the next slot is also empty,
                    // this call reads nothing and the following call moves on again.
                    mt = m_Bit2100.getModuleType(m_NextUpdatedSlotIndex);  // Get this module's number of relays
                }

                // The check is repeated because the new slot may be empty or have no relays.
                if (mt != null && m_NextUpdatedRelayIndex < mt.NumberOfRelays)
                {                
                    int path = m_Bit2100.getPath(m_NextUpdatedSlotIndex, m_NextUpdatedRelayIndex);
                    // The module at this slot index exists because the modulo above keeps the
                    // index below m_SwitchModules.length.
                    m_SwitchModules[m_NextUpdatedSlotIndex].updateCurrentPath(m_NextUpdatedRelayIndex, path);
                }
            }
            catch (IOException e)
            {
                // Do not display message, only log it
                m_DiagnosticsWindow.log("Error while querying slot " + m_NextUpdatedSlotIndex + 
                        ", relay " + m_NextUpdatedRelayIndex + ": " + e.getMessage());
            }
            finally
            {
                // Advancing in finally means a relay that fails to read is skipped next time
                // instead of being retried forever.
                m_NextUpdatedRelayIndex++;
            }
        }
    }
    
    /**
     * @param t
     * @return String representation of a Java throwable
     */
    private String throwableToString(Throwable t)
    {
        String text = t.getMessage();
        
        // A missing message falls back to the simple class name, so the log never shows an empty
        // or "null" text.
        if (text == null || text.equals("null"))
        {
            Class<?> clazz = t.getClass();
            
            if (clazz != null)
            {
                text = clazz.getSimpleName();
            }
            else
            {
                text = "Unknown Exception";
            }
        }
        
        // Causes are added recursively in parentheses. For example, an IOException "timeout"
        // caused by a SocketException with no message gives "timeout (SocketException)".
        if (t.getCause() != null)
        {
            String cause = throwableToString(t.getCause());
            text += " (" + cause + ")";
        }
        
        return text; 
    }
    
    /**
     * Logs an exception
     * @param t
     */
    private void log(Throwable t)
    {
        // All logging goes to the diagnostics window, so errors are recorded there even when no
        // dialog is shown.
        log(throwableToString(t));
    }
    
    /**
     * Logs an message
     * @param message
     */
    private void log(String message)
    {
        m_DiagnosticsWindow.log(message);
    }

    /**
     * Call to set busy state (typically before showing a modal dialog)
     * @param busy
     */
    private void setBusy(boolean busy)
    {
        // Every menu and label handler checks this flag and returns early while it is set.
        m_Busy = busy;
        
        if (busy)
        {
            m_Window.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        }
        else
        {
            m_Window.setCursor(Cursor.getDefaultCursor());
        }
        
        // The menu bar and the main panel are disabled as well, alongside the wait cursor.
        m_MainMenu.setEnabled(!busy);
        m_MainPanel.setEnabled(!busy);
        
        // Lock all module graphic panels
        for (int i = 0; i < m_SwitchModules.length; i++)
        {
            // Depends on m_SwitchModules already existing. After each layout rebuild it must be
            // called again to reach the new modules.
            m_SwitchModules[i].setBusy(busy);
        }
    }
    
    /**
     * Locks / unlocks the GUI permitting changing relay paths
     */
    private void updateLockedState()
    {
        // The lock state is read from the check box, which is the one source of truth for it. The
        // stored preference is only written by the click handler.
        boolean lockGui = m_LockGuiItem.isSelected();
        
        // Lock all module graphic panels
        for (int i = 0; i < m_SwitchModules.length; i++)
        {
            // Only the current module objects receive the state. Modules created later by
            // updateFrameLayout need this method to be called again.
            m_SwitchModules[i].setPathsLockedState(lockGui);
        }
        
        updateLockSyncLabel();
    }
    
    /**
     * Updates status label according to GUI lock and consistency settings
     */
    private void updateLockSyncLabel()
    {
        boolean syncGui = m_SyncGuiItem.isSelected();
        boolean lockGui = m_LockGuiItem.isSelected();
                
        // Each of the four combinations of sync and lock maps to one label text, and the text is
        // empty when both are off.
        if (lockGui && syncGui)
        {
            m_SyncLockStatusLabel.setText("sync+lock");
        }
        else if (lockGui)
        {
            m_SyncLockStatusLabel.setText("lock");
        }
        else if (syncGui)
        {
            m_SyncLockStatusLabel.setText("sync");
        }
        else
        {
            m_SyncLockStatusLabel.setText("");
        }
    }
}
