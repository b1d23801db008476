/*
 * Tests the main window after the connect dialog is cancelled or a connection fails, when the
 * program's Bit2100 emulates an instrument with five modules. Each test starts from cleared
 * preferences, since the stored address list and the sync, lock and SCPI-logging settings live in
 * the Preferences node the tests also read and write. Windows are opened through Ui and closed
 * with Ui.close after each test. assertPath checks a relay both in the emulated Bit2100 and in the
 * module component, so a click counts only when both agree.
 */
package jaltanor.bit2100.frontend;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jaltanor.bit2100.UserInterface;
import jaltanor.bit2100.Version;
import jaltanor.bit2100.backend.Bit2100;

import java.awt.Frame;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The jobs of the main window with no instrument: the program emulates one.
 */
class OfflineJobsTest
{
    /**
     * The node UserInterface uses, so the tests can seed and inspect the program's stored
     * settings.
     */
    private static final Preferences Prefs = Preferences.userNodeForPackage(UserInterface.class);

    private MainWindow m_MainWindow;

    @BeforeEach
    void clearPreferences() throws Exception
    {
        Prefs.clear();
    }

    @AfterEach
    void closeWindows() throws Exception
    {
        Ui.close(m_MainWindow);
    }

    private void assertPath(int expected, int slotIndex, int relayIndex) throws Exception
    {
        // The backend's path and the module's m_CurrentPaths are both compared; a mismatch shows a
        // click that changed only one of them.
        assertEquals(expected, Ui.bit2100(m_MainWindow).getPath(slotIndex, relayIndex));
        assertEquals(expected, Ui.path(Ui.modules(m_MainWindow)[slotIndex], relayIndex));
    }

    @Test
    void startShowsFiveModulesAndOffersTheCommandLineAddressFirst() throws Exception
    {
        // Addresses are stored newest first, one per line; lab-a is both stored and given on the
        // command line.
        Prefs.put("InstrumentAddress", "lab-b\nlab-a");
        // main runs on its own thread so the test's thread stays free to answer the connect dialog
        // it opens.
        new Thread(() -> UserInterface.main(new String[] { "lab-a" })).start();

        JDialog dialog = Ui.dialog("BIT-2100 Connection");
        JComboBox<?> comboBox = Ui.find(dialog, JComboBox.class).get(0);
        assertEquals("lab-a", Ui.editorText(comboBox));
        List<Object> items = new ArrayList<Object>();
        for (int i = 0; i < comboBox.getItemCount(); i++)
        {
            items.add(comboBox.getItemAt(i));
        }
        // The command-line address comes first and its stored copy is not repeated: lab-a, then
        // lab-b.
        assertEquals(java.util.Arrays.asList("lab-a", "lab-b"), items);
        Ui.press(dialog, "Cancel");

        JFrame frame = null;
        // The frame is found among all frames by its offline title, since the test holds no
        // MainWindow from main.
        for (Frame candidate : Frame.getFrames())
        {
            if (candidate.isShowing() && candidate.getTitle().equals("BIT-2100 (OFFLINE)"))
            {
                frame = (JFrame) candidate;
            }
        }
        assertNotNull(frame);
        // Five modules, each with a type: the emulation fills every shown slot.
        List<Module> modules = Ui.find(frame, Module.class);
        assertEquals(5, modules.size());
        for (Module module : modules)
        {
            assertNotNull(Ui.get(module, "m_Type"));
        }
    }

    @Test
    void connectDialogWithoutAddressOffersTheNewestStoredOne() throws Exception
    {
        Prefs.put("InstrumentAddress", "lab-b\nlab-a");
        MainWindow mainWindow = new MainWindow();
        m_MainWindow = mainWindow;
        // With no address given, the dialog proposes the first stored line, lab-b.
        new Thread(() -> mainWindow.showModal(null)).start();
        JDialog dialog = Ui.dialog("BIT-2100 Connection");
        assertEquals("lab-b", Ui.editorText(Ui.find(dialog, JComboBox.class).get(0)));
        Ui.press(dialog, "Cancel");
    }

    @Test
    void failedConnectionsFallBackOfflineAndKeepTenAddressesNewestFirst() throws Exception
    {
        // Ten stored addresses with localhost last.
        Prefs.put("InstrumentAddress", "a1\na2\na3\na4\na5\na6\na7\na8\na9\nlocalhost");
        m_MainWindow = Ui.open();

        // Nothing listens on this machine's port 5025.
        Ui.connect(m_MainWindow, "localhost");
        assertTrue(Ui.answer("Connection failed").startsWith("Connection failed: "));
        Ui.idle(m_MainWindow);
        assertEquals("BIT-2100 (OFFLINE)", Ui.frame(m_MainWindow).getTitle());
        assertEquals("offline", Ui.label(m_MainWindow, "m_AddressStatusLabel"));
        // After the failed attempt localhost moves to the front and the list still holds ten, a1
        // to a9 following.
        assertEquals("localhost\na1\na2\na3\na4\na5\na6\na7\na8\na9", Prefs.get("InstrumentAddress", null));
        Ui.choose(Ui.frame(m_MainWindow), "Instrument Information...");
        assertTrue(Ui.answer("Instrument Information").endsWith("Address: offline"));

        Ui.connect(m_MainWindow, "127.0.0.1");
        Ui.answer("Connection failed");
        Ui.idle(m_MainWindow);
        assertEquals("127.0.0.1\nlocalhost\na1\na2\na3\na4\na5\na6\na7\na8", Prefs.get("InstrumentAddress", null));
        // After the failures the window still runs the five-module emulation.
        assertEquals(5, Ui.bit2100(m_MainWindow).getNumberOfModules());
    }

    @Test
    void terminalClicksFollowTheAllOffToggleAndNoOpRules() throws Exception
    {
        m_MainWindow = Ui.open();
        Module[] modules = Ui.modules(m_MainWindow);

        // Slot 0: one 8-position relay without all-off.
        Ui.click(modules[0], 0, 3);
        assertPath(3, 0, 0);
        // Clicking the active terminal again leaves 3, and the common terminal is ignored because
        // this relay has no all-off.
        Ui.click(modules[0], 0, 3);
        assertPath(3, 0, 0);
        Ui.click(modules[0], 0, 0);
        assertPath(3, 0, 0);

        // Slot 2: all-off supported.
        Ui.click(modules[2], 0, 5);
        assertPath(5, 2, 0);
        // With all-off, clicking the active terminal 5 again turns the relay off, to 0.
        Ui.click(modules[2], 0, 5);
        assertPath(0, 2, 0);
        // From 4, a click on the common terminal also gives 0.
        Ui.click(modules[2], 0, 4);
        Ui.click(modules[2], 0, 0);
        assertPath(0, 2, 0);

        // Slot 4: 2-position relays toggle on the common terminal, once the module shows the
        // instrument's path.
        Ui.waitFor("the synchronized path", () -> Ui.path(modules[4], 1) == 1);
        // The common-terminal click flips relay 1 from 1 to 2 and back; relay 0 of the slot stays
        // at 1, so only the clicked relay toggles.
        Ui.click(modules[4], 1, 0);
        assertPath(2, 4, 1);
        Ui.click(modules[4], 1, 0);
        assertPath(1, 4, 1);
        assertPath(1, 4, 0);
    }

    @Test
    void moduleInformationShowsTypeAndCountersButNoneForLegacyModules() throws Exception
    {
        m_MainWindow = Ui.open();
        Module[] modules = Ui.modules(m_MainWindow);

        Ui.clickLabel(modules[0]);
        String message = Ui.answer("Module Information");
        assertTrue(message.contains("Module type: BIT-21T18B" + System.lineSeparator()), message);
        assertTrue(message.contains("Topology: 8:1"), message);
        assertTrue(message.contains("Termination: inactive terminals are terminated"), message);
        // The emulated counter for slot 0 reads 1000.
        assertTrue(message.contains("Switch cycle counter: 1000"), message);

        // Slot 4 is a legacy module, so its counters are shown as not supported.
        Ui.clickLabel(modules[4]);
        message = Ui.answer("Module Information");
        assertTrue(message.contains("BIT-2162A (legacy module)"), message);
        assertTrue(message.contains("Cycle counter:  not supported"), message);
    }

    @Test
    void instrumentInformationShowsTheEmulatedIdentityWithoutAddress() throws Exception
    {
        m_MainWindow = Ui.open();

        Ui.choose(Ui.frame(m_MainWindow), "Instrument Information...");
        String message = Ui.answer("Instrument Information");
        assertTrue(message.startsWith("Product number: BIT-2100B"), message);
        assertTrue(message.endsWith("Address: offline"), message);

        // The status bar's address label opens the same text as the menu item.
        Ui.clickLabel(Ui.<javax.swing.JLabel>get(m_MainWindow, "m_AddressStatusLabel"));
        assertEquals(message, Ui.answer("Instrument Information"));
    }

    @Test
    void selfTestPassesOfflineAndIsRefusedWhileLocked() throws Exception
    {
        m_MainWindow = Ui.open();
        JFrame frame = Ui.frame(m_MainWindow);

        Ui.choose(frame, "Run Self-Test...");
        Ui.press(Ui.dialog("Self-Test"), "Start Self-Test");
        assertEquals("Selftest passed", Ui.answer("Selftest"));
        // Ui.idle waits for the job to end before the status label is read.
        Ui.idle(m_MainWindow);
        assertEquals("instrument self-test passed", Ui.label(m_MainWindow, "m_LastActionStatusLabel"));

        // choose queues its click on the event thread, so the lock has run before the later
        // Self-Test choice and the Self-Test already sees it.
        Ui.choose(frame, "Lock Relay Paths");
        Ui.choose(frame, "Run Self-Test...");
        assertTrue(Ui.answer("Self-Test").contains("not allowed while the GUI controls are locked"));
    }

    @Test
    void resetPutsRelaysBackToDefaultsAndIsRefusedWhileLocked() throws Exception
    {
        m_MainWindow = Ui.open();
        JFrame frame = Ui.frame(m_MainWindow);
        Module[] modules = Ui.modules(m_MainWindow);
        // Paths away from the defaults on two slots: 6 on slot 0 and 2 on slot 3.
        Ui.click(modules[0], 0, 6);
        Ui.click(modules[3], 0, 2);

        Ui.choose(frame, "Reset Instrument...");
        Ui.press(Ui.dialog("Reset Instrument"), "Reset Instrument");
        Ui.idle(m_MainWindow);
        assertEquals("instrument reset complete", Ui.label(m_MainWindow, "m_LastActionStatusLabel"));
        // The modules may show the reset paths only after synchronization, so this waits before
        // assertPath; the defaults are 1 for slot 0, which has no all-off, and 0 for slot 3.
        Ui.waitFor("the modules' paths", () -> Ui.path(modules[0], 0) == 1 && Ui.path(modules[3], 0) == 0);
        assertPath(1, 0, 0);
        assertPath(0, 3, 0);

        Ui.choose(frame, "Lock Relay Paths");
        Ui.choose(frame, "Reset Instrument...");
        assertTrue(Ui.answer("Reset Instrument").contains("not allowed while the GUI controls are locked"));
    }

    @Test
    void diagnosticsWindowSendsTypedLinesKeepsHistoryAndLogsScpi() throws Exception
    {
        m_MainWindow = Ui.open();
        Ui.choose(Ui.frame(m_MainWindow), "Show Diagnostics Window");
        DiagnosticsWindow diagnostics = Ui.get(m_MainWindow, "m_DiagnosticsWindow");
        // The window is shown through the event queue, so it is waited for before its menu is
        // used.
        Ui.waitFor("the diagnostics window", diagnostics::isVisible);
        JFrame window = Ui.get(diagnostics, "m_Window");
        JComboBox<?> history = Ui.get(diagnostics, "m_CommandComboBox");
        JTextArea log = Ui.get(diagnostics, "m_LogTextBox");
        JButton send = Ui.get(diagnostics, "m_SendButton");

        Ui.choose(window, "Log SCPI Communication");
        // The empty task returns only after the menu click queued by choose has run, so the
        // preference is set before it is read.
        Ui.edt(() -> { });
        assertTrue(Prefs.getBoolean("LogScpiCommands", false));

        Ui.edt(() -> Ui.setEditorText(history, "*IDN?"));
        Ui.edt(send::doClick);
        // Offline, the logged SCPI query has an empty reply while the user query line reads
        // offline.
        assertTrue(log.getText().contains("SCPI Query: *IDN? -> \n"), log.getText());
        assertTrue(log.getText().contains("User query: *IDN? -> offline"), log.getText());

        // Enter in the editor sends as well.
        Ui.edt(() -> Ui.setEditorText(history, ":REL:SWIT:PATH \"0!.0\",2"));
        // postActionEvent on the editor's text field stands for pressing Enter.
        Ui.edt(((JTextField) history.getEditor().getEditorComponent())::postActionEvent);
        assertTrue(log.getText().contains("SCPI Command: :REL:SWIT:PATH \"0!.0\",2"), log.getText());
        assertTrue(log.getText().contains("User command: :REL:SWIT:PATH \"0!.0\",2"), log.getText());

        Ui.edt(() -> Ui.setEditorText(history, "*IDN?"));
        Ui.edt(send::doClick);
        // Sending *IDN? again moves it to the top instead of adding a second entry, so two entries
        // remain.
        assertEquals(2, history.getItemCount());
        assertEquals("*IDN?", history.getItemAt(0));
        for (int i = 0; i < 30; i++)
        {
            String command = "*CLS " + i;
            Ui.edt(() -> Ui.setEditorText(history, command));
            Ui.edt(send::doClick);
        }
        // The history keeps 25 lines, newest first: of the 32 distinct lines sent, *CLS 29 down to
        // *CLS 5 remain and *CLS 0 to 4, PATH and *IDN? are gone.
        assertEquals(25, history.getItemCount());
        assertEquals("*CLS 29", history.getItemAt(0));
        assertEquals("*CLS 5", history.getItemAt(24));

        // Choosing the logging item a second time turns logging off, and the preference follows.
        Ui.choose(window, "Log SCPI Communication");
        Ui.choose(window, "Clear Log");
        Ui.press(Ui.dialog("Clear Log"), "Clear Log");
        Ui.edt(() -> { });
        assertEquals("", log.getText());
        assertFalse(Prefs.getBoolean("LogScpiCommands", true));
    }

    @Test
    void synchronizeAndLockAreKeptInThePreferencesAndShownInTheStatusBar() throws Exception
    {
        m_MainWindow = Ui.open();
        JFrame frame = Ui.frame(m_MainWindow);
        Bit2100 bit2100 = Ui.bit2100(m_MainWindow);
        // The defaults: sync on, lock off.
        assertEquals("sync", Ui.label(m_MainWindow, "m_SyncLockStatusLabel"));

        Ui.choose(frame, "Lock Relay Paths");
        Ui.edt(() -> { });
        assertEquals("sync+lock", Ui.label(m_MainWindow, "m_SyncLockStatusLabel"));
        // While locked, the click leaves the default path 1.
        Ui.click(Ui.modules(m_MainWindow)[0], 0, 4);
        assertPath(1, 0, 0);

        Ui.choose(frame, "Synchronize With Instrument");
        Ui.edt(() -> { });
        assertEquals("lock", Ui.label(m_MainWindow, "m_SyncLockStatusLabel"));
        // With sync off, a path set straight on the backend has not reached the module even after
        // 1.5 seconds.
        bit2100.setPath(0, 0, 6);
        Thread.sleep(1500);
        assertEquals(1, Ui.path(Ui.modules(m_MainWindow)[0], 0));

        // A new start reads both back from the preferences.
        Ui.close(m_MainWindow);
        m_MainWindow = Ui.open();
        frame = Ui.frame(m_MainWindow);
        assertEquals("lock", Ui.label(m_MainWindow, "m_SyncLockStatusLabel"));
        // The lock read back from the preferences still blocks clicks.
        Ui.click(Ui.modules(m_MainWindow)[0], 0, 4);
        assertPath(1, 0, 0);

        // Both toggled back gives sync without lock, so a backend change shows on the module
        // again.
        Ui.choose(frame, "Lock Relay Paths");
        Ui.choose(frame, "Synchronize With Instrument");
        Ui.edt(() -> { });
        assertEquals("sync", Ui.label(m_MainWindow, "m_SyncLockStatusLabel"));
        assertTrue(Prefs.getBoolean("KeepGuiInSync", false));
        assertFalse(Prefs.getBoolean("LockGui", true));
        Ui.bit2100(m_MainWindow).setPath(0, 0, 6);
        Module module = Ui.modules(m_MainWindow)[0];
        Ui.waitFor("the synchronized path", () -> Ui.path(module, 0) == 6);
    }

    @Test
    void aboutShowsTheApplicationVersion() throws Exception
    {
        m_MainWindow = Ui.open();
        Ui.choose(Ui.frame(m_MainWindow), "About...");
        assertTrue(Ui.answer("About").endsWith("Version " + Version.ApplicationVersion));
    }

    @Test
    void lastActionFadesAfterTenSeconds() throws Exception
    {
        m_MainWindow = Ui.open();
        // The label must still read running offline after 8 seconds and be empty before 14,
        // bounding the fade around ten seconds.
        long start = System.currentTimeMillis();
        assertEquals("running offline", Ui.label(m_MainWindow, "m_LastActionStatusLabel"));
        Thread.sleep(8000);
        assertEquals("running offline", Ui.label(m_MainWindow, "m_LastActionStatusLabel"));
        Ui.waitFor("the last action to fade", () -> Ui.label(m_MainWindow, "m_LastActionStatusLabel").isEmpty());
        assertTrue(System.currentTimeMillis() - start < 14000);
    }
}
