package jaltanor.bit2100.backend;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import jaltanor.bit2100.StandIn;

import java.io.IOException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Bit2100's handling of the instrument's error queue, against the instrument stand-in.
 */
class Bit2100Test
{
    private StandIn m_StandIn;
    private Bit2100 m_Bit2100;

    @BeforeEach
    void connect() throws Exception
    {
        m_StandIn = new StandIn();
        m_Bit2100 = new Bit2100();
        m_Bit2100.connect("localhost");
    }

    @AfterEach
    void disconnect() throws Exception
    {
        m_Bit2100.disconnect();
        m_StandIn.close();
    }

    @Test
    void refusedPathsAreInstrumentErrorsAndThePathStays() throws Exception
    {
        // A valid path is set first, so the final check that the path is still 3 shows the refused
        // settings changed nothing.
        m_Bit2100.setPath(0, 0, 3);

        IOException noAllOff = assertThrows(IOException.class, () -> m_Bit2100.setPath(0, 0, 0));
        assertEquals("Error from device: \"-222,\"Data out of range\"\"", noAllOff.getMessage());
        IOException tooHigh = assertThrows(IOException.class, () -> m_Bit2100.setPath(0, 0, 7));
        assertEquals(noAllOff.getMessage(), tooHigh.getMessage());
        // Path 0 and path 7 give the same -222 message, while relay index 1 of slot 0 gives -224,
        // so the two kinds of refusal are told apart.
        IOException noRelay = assertThrows(IOException.class, () -> m_Bit2100.setPath(0, 1, 1));
        assertEquals("Error from device: \"-224,\"Illegal parameter value\"\"", noRelay.getMessage());

        assertEquals(3, m_Bit2100.getPath(0, 0));
    }

    @Test
    void queuedErrorsAreDrainedAndTheLastIsReported() throws Exception
    {
        // FIRST and the slot 9 path queue two errors from the other connection; the program's own
        // command below is valid, yet it fails with the newer queued error, -224, not with
        // FIRST's.
        m_StandIn.send("FIRST");
        m_StandIn.send(":REL:SWIT:PATH \"9!.0\",1");
        IOException last = assertThrows(IOException.class, () -> m_Bit2100.sendCommand(":REL:SWIT:PATH \"0!.0\",2"));
        assertEquals("Error from device: \"-224,\"Illegal parameter value\"\"", last.getMessage());
        // This command succeeds and takes effect, so the earlier failure left no queued error
        // behind.
        m_Bit2100.sendCommand(":REL:SWIT:PATH \"0!.0\",4");
        assertEquals(4, m_Bit2100.getPath(0, 0));

        // A hundred unknown headers make even a plain query fail, with a message naming the last
        // error, -113.
        for (int i = 0; i < 100; i++)
        {
            m_StandIn.send("BOGUS");
        }
        IOException tooMany = assertThrows(IOException.class, () -> m_Bit2100.query("*IDN?"));
        assertEquals("Too many errors from device: \"-113,\"Undefined header\"\"", tooMany.getMessage());
    }
}
