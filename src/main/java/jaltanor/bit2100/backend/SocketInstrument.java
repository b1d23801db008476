/*
 * Talks to an instrument over TCP one text line at a time, by default on port 5025 with a
 * 30-second read timeout. connect only records the address and marks the object connected. The
 * socket and its reader and writer are opened lazily by ensureConnection on the first write, read
 * or buffer clear, and killConnection tears them down so the next call reopens them. All socket
 * access synchronizes on one static lock, so every instance in the process serializes its I/O
 * through it.
 */
package jaltanor.bit2100.backend;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.Date;

public class SocketInstrument
{
    private String m_Address = null;
    private int m_TcpPort = 5025;
    /**
     * Read wait limit, applied per character in readln rather than per line.
     */
    private int m_TimeoutMs = 30 * 1000;
    /**
     * Reflects only what connect and disconnect set, not the socket's state; it stays true after a
     * socket failure.
     */
    private Boolean m_Connected = false;

    private Socket m_Socket = null;
    private DataOutputStream m_SocketWriter = null;
    private BufferedReader m_SocketReader = null;

    private static Object m_SocketSyncObject = new Object();

    public String getAddress()
    {
        return m_Address;
    }

    public int getTimeoutMs()
    {
        return m_TimeoutMs;
    }

    public void setTimeoutMs(int timeoutMs)
    {
        m_TimeoutMs = timeoutMs;
    }

    protected void connect(String address)
    {
        // Closing first means a new address always drops the old socket; the new one opens on the
        // next I/O call.
        killConnection();

        m_Address = address;

        m_Connected = true;
    }

    protected void disconnect()
    {
        killConnection();

        m_Address = null;
        m_Connected = false;
    }

    protected Boolean isConnected()
    {
        return m_Connected;
    }

    protected void writeln(String command) throws IOException
    {
        ensureConnection();

        try
        {
            synchronized (m_SocketSyncObject)
            {
                m_SocketWriter.writeBytes(command + "\n");
                m_SocketWriter.flush();
            }
        }
        catch (IOException ex)
        {
            // Dropping the socket makes the next call open a fresh one instead of reusing a broken
            // stream.
            killConnection();
            throw new IOException("Sending command failed", ex);
        }
    }

    /**
     * Reads characters up to a newline, which is not included; a carriage return before it would
     * stay in the result. For example, the bytes "1\n" give "1".
     */
    protected String readln() throws IOException
    {
        ensureConnection();

        char readChar;


        synchronized (m_SocketSyncObject)
        {
            StringBuilder sb = new StringBuilder();

            while (true)
            {
                // The start time resets for every character, so a long reply can take more than
                // m_TimeoutMs in total.
                long startTime = new Date().getTime();
                
                // Polls ready() instead of blocking, which lets this loop enforce the timeout
                // itself.
                while (!m_SocketReader.ready())
                {
                    if (new Date().getTime() > startTime + m_TimeoutMs)
                    {
                        throw new IOException("Reading response timed out");
                    }
                }
                
                try
                {
                    readChar = (char) m_SocketReader.read();
                }
                catch (IOException ex)
                {
                    killConnection();

                    throw new IOException("Reading response timed out", ex);
                }
                
                if (readChar == '\n')
                {
                    break;
                }
                
                sb.append(readChar);
            }
            
            return sb.toString();
        }
    }

    /**
     * Discards only whole lines that ready() reports as already buffered. Any failure, including
     * being unable to open the socket, is swallowed, and the following writeln reports it when it
     * calls ensureConnection again.
     */
    protected void clearInputBuffer()
    {
        try
        {
            ensureConnection();

            synchronized (m_SocketSyncObject)
            {
                while (m_SocketReader.ready())
                {
                    // discard line
                    m_SocketReader.readLine();
                }
            }
        }
        catch (Throwable ignore)
        {
            //Ignore trouble we might cause when clearing buffer. Don't let it propagate up the stack.
        }
    }

    /**
     * Closes reader, writer and socket each in its own try, so a failure on one still closes the
     * others, then clears all three so ensureConnection rebuilds them.
     */
    private void killConnection()
    {
        synchronized (m_SocketSyncObject)
        {
            try
            {
                if (m_SocketReader != null)
                {
                    m_SocketReader.close();
                }
            }
            catch (Exception ignore)
            {
            }

            try
            {
                if (m_SocketWriter != null)
                {
                    m_SocketWriter.close();
                }
            }
            catch (Exception ignore)
            {
            }

            try
            {
                if (m_Socket != null)
                {
                    m_Socket.close();
                }
            }
            catch (Exception ignore)
            {
            }

            m_SocketReader = null;
            m_SocketWriter = null;
            m_Socket = null;
        }
    }

    /*
     * This function makes sure that all necessary socket objects are present, and creates
     * them if necessary.
     */
    private void ensureConnection() throws IOException
    {
        synchronized (m_SocketSyncObject)
        {
            try
            {
                if (m_Socket == null)
                {
                    //Close any leftover streams before opening a new socket.
                    try
                    {
                        if (m_SocketReader != null)
                        {
                            m_SocketReader.close();
                        }
                        if (m_SocketWriter != null)
                        {
                            m_SocketWriter.close();
                        }
                    }
                    catch (Exception ignore)
                    {
                    }
                    m_Socket = new Socket(m_Address, m_TcpPort);
                }
                // Replaces a socket object that exists but is not connected.
                if (!m_Socket.isConnected())
                {
                    m_Socket.close();
                    m_Socket = new Socket(m_Address, m_TcpPort);
                }
                if (m_SocketReader == null)
                {
                    m_SocketReader = new BufferedReader(new InputStreamReader(m_Socket.getInputStream()));
                }
                if (m_SocketWriter == null)
                {
                    m_SocketWriter = new DataOutputStream(m_Socket.getOutputStream());
                }
            }
            catch (IOException ex)
            {
                // Callers see "Opening connection failed" with the underlying exception kept as
                // the cause.
                throw new IOException("Opening connection failed", ex);
            }
        }
    }
}
