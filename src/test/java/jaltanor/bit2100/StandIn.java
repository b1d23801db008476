package jaltanor.bit2100;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs the instrument stand-in, stubs/Bit2100StandIn.java, as a process of its own for one test,
 * and talks to it on a connection beside the program's.
 */
public class StandIn implements AutoCloseable
{
    private final Process m_Process;

    public StandIn(String... args) throws IOException
    {
        List<String> command = new ArrayList<String>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java", "stubs/Bit2100StandIn.java"));
        command.addAll(Arrays.asList(args));
        m_Process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(m_Process.getInputStream())).readLine();
        if (line == null || !line.contains("listening"))
        {
            m_Process.destroy();
            throw new IOException("The stand-in did not start: " + line);
        }
    }

    /**
     * Sends one line behind the program's back and gives the reply of a query. A command is
     * followed by *IDN?, whose reply shows that the command has been run.
     */
    public String send(String line) throws IOException
    {
        try (Socket socket = new Socket("localhost", 5025))
        {
            PrintWriter writer = new PrintWriter(socket.getOutputStream(), true);
            writer.println(line);
            boolean query = line.split(" ")[0].endsWith("?");
            if (!query)
            {
                writer.println("*IDN?");
            }
            String reply = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
            return query ? reply : null;
        }
    }

    @Override
    public void close() throws InterruptedException
    {
        m_Process.destroy();
        m_Process.waitFor();
    }
}
