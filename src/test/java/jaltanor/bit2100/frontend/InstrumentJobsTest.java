package jaltanor.bit2100.frontend;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jaltanor.bit2100.StandIn;
import jaltanor.bit2100.UserInterface;
import jaltanor.bit2100.backend.Bit2100;

import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The jobs of the main window connected to the instrument stand-in, whose own layout has modules
 * in slots 0 to 3 and 6.
 */
class InstrumentJobsTest
{
    private StandIn m_StandIn;
    private MainWindow m_MainWindow;

    @AfterEach
    void close() throws Exception
    {
        Ui.close(m_MainWindow);
        if (m_StandIn != null)
        {
            m_StandIn.close();
        }
    }

    /**
     * Starts the stand-in and the main window, and chooses the stand-in in the connect dialog.
     */
    private void startConnecting(String... standInArgs) throws Exception
    {
        // Stored preferences are cleared so no address list or setting left by another test
        // carries over.
        Preferences.userNodeForPackage(UserInterface.class).clear();
        m_StandIn = new StandIn(standInArgs);
        m_MainWindow = Ui.open();
        // startConnecting stops once OK is pressed, so a test can answer a dialog the connection
        // raises before waiting for the window to go idle.
        Ui.connect(m_MainWindow, "localhost");
    }

    private void connect(String... standInArgs) throws Exception
    {
        startConnecting(standInArgs);
        Ui.idle(m_MainWindow);
    }

    private String path(int slotIndex, int relayIndex) throws Exception
    {
        // The slot and relay go into the "slot!.relay" form, e.g. path(1, 0) asks for "1!.0"; the
        // reply is the instrument's path as text, such as "5".
        return m_StandIn.send(":REL:SWIT:PATH? \"" + slotIndex + "!." + relayIndex + "\"");
    }

    private static Bit2100.ModuleType type(Module module)
    {
        // Reads the module's private m_Type; null means the slot shows no module, as for slot 4 in
        // this layout.
        return Ui.get(module, "m_Type");
    }

    @Test
    void connectReadsTheLayoutIntoTwoFramesAndDisconnectGoesBackOffline() throws Exception
    {
        connect();
        assertEquals("BIT-2100", Ui.frame(m_MainWindow).getTitle());
        assertEquals("localhost", Ui.label(m_MainWindow, "m_AddressStatusLabel"));
        JTabbedPane tabs = Ui.get(m_MainWindow, "m_FrameTabs");
        assertEquals(2, tabs.getTabCount());
        assertEquals("Primary", tabs.getTitleAt(0));
        assertEquals("Secondary", tabs.getTitleAt(1));

        Module[] modules = Ui.modules(m_MainWindow);
        assertEquals(10, modules.length);
        assertEquals(Bit2100.RelayTerminationE.Terminated, type(modules[0]).RelayTermination);
        assertEquals(6, type(modules[0]).NumberOfPositionsPerRelay);
        assertFalse(type(modules[0]).RelaysSupportAllOff);
        assertEquals(Bit2100.RelayTerminationE.Unterminated, type(modules[1]).RelayTermination);
        assertTrue(type(modules[1]).RelaysSupportAllOff);
        assertTrue(type(modules[2]).IsLegacyModule);
        assertEquals(6, type(modules[2]).NumberOfRelays);
        assertFalse(type(modules[3]).IsLegacyModule);
        assertEquals("BIT-2144B", type(modules[3]).ProductNumber);
        assertNull(type(modules[4]));
        assertEquals(Bit2100.RelayTerminationE.Unknown, type(modules[6]).RelayTermination);

        // Disconnect runs off the test thread, so the offline title is waited for before the
        // window is checked.
        Ui.choose(Ui.frame(m_MainWindow), "Disconnect");
        Ui.waitFor("offline mode", () -> Ui.frame(m_MainWindow).getTitle().equals("BIT-2100 (OFFLINE)"));
        Ui.idle(m_MainWindow);
        assertNull(Ui.get(m_MainWindow, "m_FrameTabs"));
        assertEquals(5, Ui.modules(m_MainWindow).length);
        assertEquals("offline", Ui.label(m_MainWindow, "m_AddressStatusLabel"));
        // After disconnecting, Instrument Information reports offline instead of the former
        // address.
        Ui.choose(Ui.frame(m_MainWindow), "Instrument Information...");
        String message = Ui.answer("Instrument Information");
        assertTrue(message.endsWith("Address: offline"), message);
    }

    @Test
    void anotherProductIsRefused() throws Exception
    {
        startConnecting("product=BIT-2200A");
        assertEquals("Connection failed: The connected instrument is not supported", Ui.answer("Connection failed"));
        Ui.idle(m_MainWindow);
        assertEquals("BIT-2100 (OFFLINE)", Ui.frame(m_MainWindow).getTitle());
    }

    @Test
    void instrumentInformationShowsTheInstrumentsIdentityAndAddress() throws Exception
    {
        connect();
        Ui.clickLabel(Ui.<javax.swing.JLabel>get(m_MainWindow, "m_AddressStatusLabel"));
        String message = Ui.answer("Instrument Information");
        String lines = "Product number: BIT-2100B" + System.lineSeparator() + "Serial number: SN000001" + System.lineSeparator()
                + "Firmware version: 1.0" + System.lineSeparator() + "Address: localhost";
        assertEquals(lines, message);
    }

    @Test
    void terminalClicksSetPathsOnTheInstrumentAndShowItsErrors() throws Exception
    {
        connect();
        Module[] modules = Ui.modules(m_MainWindow);

        // Slot 1 supports all-off, so clicking point 0, the common terminal, after 5 sets path 0.
        Ui.click(modules[1], 0, 5);
        assertEquals("5", path(1, 0));
        Ui.click(modules[1], 0, 0);
        assertEquals("0", path(1, 0));
        // Waiting for path 1 makes the click start from the instrument's path; the common-terminal
        // click on relay 3 of slot 2 then moves it from 1 to 2.
        Ui.waitFor("the synchronized path", () -> Ui.path(modules[2], 3) == 1);
        Ui.click(modules[2], 3, 0);
        assertEquals("2", path(2, 3));

        // An error queued by another client reaches the next command.
        m_StandIn.send("BOGUS");
        // The click on slot 0 is itself valid; the error surfaced is the queued BOGUS one, shown
        // in an Instrument Error dialog and also written to the diagnostics log.
        Ui.click(modules[0], 0, 2);
        assertEquals("Error from device: \"-113,\"Undefined header\"\"", Ui.answer("Instrument Error"));
        JTextArea log = Ui.get(Ui.get(m_MainWindow, "m_DiagnosticsWindow"), "m_LogTextBox");
        assertTrue(log.getText().contains("Error from device: \"-113"), log.getText());
    }

    @Test
    void moduleInformationShowsSerialsAndCycleCounters() throws Exception
    {
        connect();
        Module[] modules = Ui.modules(m_MainWindow);
        // One click gives relay 0!.0 a cycle counter of 1, which the Module Information below
        // reports.
        Ui.click(modules[0], 0, 3);

        Ui.clickLabel(modules[0]);
        String message = Ui.answer("Module Information");
        assertTrue(message.contains("Module serial: SN-M0"), message);
        assertTrue(message.contains("Serial number: SN-R0.0"), message);
        assertTrue(message.endsWith("Switch cycle counter: 1"), message);

        // Slot 3 lists a serial and counter per relay, and slot 2, a legacy module, has no module
        // serial and no counters.
        Ui.clickLabel(modules[3]);
        message = Ui.answer("Module Information");
        assertTrue(message.contains("inactive terminals (except common terminal) are terminated"), message);
        assertTrue(message.contains("Serial: SN-R3.3; Cycle counter: 0"), message);

        Ui.clickLabel(modules[2]);
        message = Ui.answer("Module Information");
        assertTrue(message.contains("Module serial: unknown"), message);
        assertTrue(message.contains("Cycle counter:  not supported"), message);

        // Slot 6 is on the Secondary tab, which is selected before its label is clicked; its
        // termination is unknown, as the connect test also shows.
        Ui.edt(() -> Ui.<JTabbedPane>get(m_MainWindow, "m_FrameTabs").setSelectedIndex(1));
        Ui.clickLabel(modules[6]);
        message = Ui.answer("Module Information");
        assertTrue(message.contains("Slot index: 6 (in secondary frame)"), message);
        assertTrue(message.contains("Termination: unknown"), message);
    }

    @Test
    void resetPutsTheInstrumentsRelaysBackToDefaults() throws Exception
    {
        connect();
        m_StandIn.send(":REL:SWIT:PATH \"0!.0\",4");
        m_StandIn.send(":REL:SWIT:PATH \"1!.0\",7");

        Ui.choose(Ui.frame(m_MainWindow), "Reset Instrument...");
        Ui.press(Ui.dialog("Reset Instrument"), "Reset Instrument");
        Ui.idle(m_MainWindow);
        assertEquals("instrument reset complete", Ui.label(m_MainWindow, "m_LastActionStatusLabel"));
        // Defaults after the reset: relay 0!.0 goes back to 1 because slot 0 has no all-off, and
        // 1!.0 to 0 because slot 1 supports it.
        assertEquals("1", path(0, 0));
        assertEquals("0", path(1, 0));
    }

    @Test
    void selfTestPasses() throws Exception
    {
        connect();
        Ui.choose(Ui.frame(m_MainWindow), "Run Self-Test...");
        Ui.press(Ui.dialog("Self-Test"), "Start Self-Test");
        Ui.dialog("BIT-2100");
        assertEquals("Selftest passed", Ui.answer("Selftest"));
        assertEquals("1", m_StandIn.send(":SYST:SELF:RES:PASS?"));
    }

    @Test
    void selfTestFailureShowsTheInstrumentsMessages() throws Exception
    {
        connect("faulty=3!.2");
        Ui.choose(Ui.frame(m_MainWindow), "Run Self-Test...");
        Ui.press(Ui.dialog("Self-Test"), "Start Self-Test");
        assertEquals("Selftest failed:" + System.lineSeparator() + "relay 3!.2 did not reach all positions", Ui.answer("Self-Test"));
        Ui.idle(m_MainWindow);
        assertEquals("instrument self-test failed", Ui.label(m_MainWindow, "m_LastActionStatusLabel"));
    }

    @Test
    void diagnosticsSendsTypedCommandsAndQueriesAndLogsDeviceErrors() throws Exception
    {
        connect();
        Ui.choose(Ui.frame(m_MainWindow), "Show Diagnostics Window");
        DiagnosticsWindow diagnostics = Ui.get(m_MainWindow, "m_DiagnosticsWindow");
        JComboBox<?> history = Ui.get(diagnostics, "m_CommandComboBox");
        JTextArea log = Ui.get(diagnostics, "m_LogTextBox");
        JButton send = Ui.get(diagnostics, "m_SendButton");

        // Each send sets the editor text and clicks Send on the event thread, as typing and
        // clicking would.
        Ui.edt(() -> Ui.setEditorText(history, ":REL:SWIT:PATH \"1!.0\",4"));
        Ui.edt(send::doClick);
        assertEquals("4", path(1, 0));
        Ui.edt(() -> Ui.setEditorText(history, ":REL:SWIT:NCYC? \"1!.0\""));
        Ui.edt(send::doClick);
        // A query's reply is logged after the arrow; NCYC is 1 after the one PATH command above.
        assertTrue(log.getText().contains("User query: :REL:SWIT:NCYC? \"1!.0\" -> 1"), log.getText());

        // Path 9 is refused: the device error is the last log line and the relay keeps 4.
        Ui.edt(() -> Ui.setEditorText(history, ":REL:SWIT:PATH \"1!.0\",9"));
        Ui.edt(send::doClick);
        assertTrue(log.getText().endsWith("Error from device: \"-222,\"Data out of range\"\""), log.getText());
        assertEquals("4", path(1, 0));
        assertEquals(2, history.getItemCount());
    }

    @Test
    void synchronizationPicksUpPathsChangedBehindTheProgram() throws Exception
    {
        connect();
        Module module = Ui.modules(m_MainWindow)[1];
        m_StandIn.send(":REL:SWIT:PATH \"1!.0\",6");
        Ui.waitFor("the synchronized path", () -> Ui.path(module, 0) == 6);
    }

    @Test
    void synchronizationGoesOnPastAModuleAboveTheShownSlots() throws Exception
    {
        // The layout puts modules in slot 0 and slot 10, the latter above the shown slots 0 to 9.
        connect("0,BIT-21T16B,1x6:1-T", "10,BIT-21U18B,1x8:1*-UT");
        Module module = Ui.modules(m_MainWindow)[0];
        // Once the poll has reached slot 9, the next step passes slot 10; the later change to slot
        // 0 is seen only if synchronization continues after that module.
        Ui.waitFor("the poll of slot 9", () -> Ui.<Integer>get(m_MainWindow, "m_NextUpdatedSlotIndex") == 9);
        m_StandIn.send(":REL:SWIT:PATH \"0!.0\",4");
        Ui.waitFor("the synchronized path", () -> Ui.path(module, 0) == 4);
    }
}
