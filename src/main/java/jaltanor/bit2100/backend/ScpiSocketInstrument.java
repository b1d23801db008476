/*
 * Adds SCPI command handling on top of the raw socket. Each command or query clears stale input,
 * writes one line and then polls the instrument's error queue, turning any reported error into an
 * IOException. While disconnected nothing is sent, and queries yield an empty string, which the
 * typed helpers turn into "", false or 0. Every command and query is also reported to registered
 * listeners as a CommandEvent carrying the text and, for queries, the reply.
 */
package jaltanor.bit2100.backend;

import java.io.IOException;
import java.util.EventListener;
import java.util.EventObject;

import javax.swing.event.EventListenerList;

public class ScpiSocketInstrument extends SocketInstrument
{
    public interface CommandEventListener extends EventListener
    {
        void commandEventOccurred(CommandEvent evt);
    }

    public class CommandEvent extends EventObject
    {
        private static final long serialVersionUID = 1L;
        public String Command;
        /**
         * Null for plain commands; for queries, the reply line, or an empty string when
         * disconnected.
         */
        public String Result;

        /**
         * Construct the event.
         *
         * @param source The object on which the Event initially occurred.
         * @exception IllegalArgumentException if source is null.
         */
        public CommandEvent(Object source, String command, String result)
        {
            super(source);
            Command = command;
            Result = result;
        }
    }
    
    protected EventListenerList m_ListenerList = new EventListenerList();

    public void addCommandEventListener(CommandEventListener listener)
    {
        m_ListenerList.add(CommandEventListener.class, listener);
    }
    
    public void removeCommandEventListener(CommandEventListener listener)
    {
        m_ListenerList.remove(CommandEventListener.class, listener);
    }

    /**
     * Listeners run synchronously on the thread issuing the command, before the write for commands
     * and after the read for queries.
     */
    void FireCommandEvent(CommandEvent evt)
    {
        final Object[] listeners = m_ListenerList.getListenerList();
        // Each listener occupies two elements - the first is the listener class
        // and the second is the listener instance
        for (int i = 0; i < listeners.length; i += 2)
        {
            if (listeners[i] == CommandEventListener.class)
            {
                ((CommandEventListener) listeners[i + 1]).commandEventOccurred(evt);
            }
        }
    }

    @Override protected void connect(String address)
    {
        super.connect(address);
    }

    @Override protected void disconnect()
    {
        super.disconnect();
    }

    @Override protected Boolean isConnected()
    {
        return super.isConnected();
    }
    
    protected void sendCommand(String command) throws IOException
    {
        // The event fires before sending and even when disconnected, so listeners also see
        // commands that never reached an instrument.
        FireCommandEvent(new CommandEvent(this, command, null));
        
        if (isConnected())
        {
            // Drops leftover reply lines so that the next read returns the answer to this write.
            super.clearInputBuffer();

            super.writeln(command);

            // A command has no reply, so the error queue is the only way a rejected command shows
            // up.
            checkForErrors();
        }
    }

    protected String query(String query) throws IOException
    {
        String result;
        if (isConnected())
        {
            super.clearInputBuffer();

            super.writeln(query);

            result = super.readln();
            // The event carries the reply before the error check, so listeners see it even when
            // checkForErrors then throws.
            FireCommandEvent(new CommandEvent(this, query, result));
            
            checkForErrors();
        }
        else
        {
            result = "";
            FireCommandEvent(new CommandEvent(this, query, result));
        }
        return result;
    }

    protected String queryString(String query) throws IOException
    {
        // Strip surrounding double-quote characters from the response, if present
        String raw = query(query);
        if (!isConnected())
        {
            return "";
        }
        // A reply "\"BIT-2162A\"" becomes BIT-2162A; a reply quoted on one side only is returned
        // as it is.
        if (raw.startsWith("\"") && raw.endsWith("\""))
        {
            return raw.substring(1, raw.length() - 1);
        }
        return raw;
    }

    protected boolean queryBool(String query) throws IOException
    {
        String raw = query(query);
        if (!isConnected())
        {
            return false;
        }
        // Only the exact reply "1" counts as true; "0" or any other text gives false.
        return raw.equals("1");
    }
    
    protected int queryInt(String query) throws IOException
    {
        String raw = query(query);
        if (!isConnected())
        {
            return 0;
        }
        // A non-numeric reply throws NumberFormatException, which is not an IOException.
        return Integer.parseInt(raw);
    }

    /**
     * Reads :SYST:ERR? until a reply starts with "0," or "+0,", keeping the last error text. For
     * example, the replies "-113,Undefined header" and then "0,No error" throw "Error from device"
     * quoting the first. After 100 error replies it stops reading and throws.
     */
    private void checkForErrors() throws IOException
    {
        final int MaxErrors = 100;
        String lastErrorMessage = "";
        boolean currentError = false;
        boolean anyError = false;
        int errorCount = 0;
        
        do
        {
            super.writeln(":SYST:ERR?");
            String currentErrorMessage = super.readln();
            currentError = !currentErrorMessage.startsWith("0,") && !currentErrorMessage.startsWith("+0,");
            if (currentError)
            {
                anyError = true;
                lastErrorMessage = currentErrorMessage;
                errorCount++;
                if (errorCount >= MaxErrors)
                {
                    throw new IOException("Too many errors from device: \"" + lastErrorMessage + "\"");
                }
            }
        } while (currentError);

        if (anyError)
        {
            throw new IOException("Error from device: \"" + lastErrorMessage + "\"");
        }
    }

}
