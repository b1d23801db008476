/*
 * Stand-in for the BIT-2100B relay switch instrument, a device that is not here. It is not the
 * instrument: it serves TCP port 5025 of this machine and answers only the SCPI lines that the
 * program's backend sends, keeping its modules, relay paths, cycle counters, error queue, event
 * status register and self-test result for as long as it runs.
 *
 * Run: java stubs/Bit2100StandIn.java [product=NAME] [faulty=S!.R] [SLOT,PRODUCT,TOPOLOGY ...]
 *   SLOT,PRODUCT,TOPOLOGY  one module, e.g. 3,BIT-2162A,6x2:1-UT (topology as :SYST:CONF? gives it,
 *                          "*" = all-off supported); without modules a layout of its own is used
 *   product=NAME           product number that *IDN? gives (BIT-2100B by default)
 *   faulty=S!.R            relay that fails the self-test
 */

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves SCPI lines on TCP port 5025 of the loopback address only, so unlike the instrument it
 * cannot be reached from another machine; each connection gets its own thread, and all of them
 * share one instance whose state is touched under its lock. Each line is one command, and a reply
 * line is sent only for queries. A path change counts one cycle only when it differs from the
 * current path. :SYST:SELF:STAR starts the self-test on another thread, and an *OPC sent while it
 * runs sets bit 0 of the event status only when that thread ends.
 */
public class Bit2100StandIn
{
    private static final int SelftestDurationMs = 2000;
    private static final String RangeError = "-222,\"Data out of range\"";
    private static final String ParameterError = "-224,\"Illegal parameter value\"";
    private static final Pattern TopologyPattern = Pattern.compile("(\\d+)x(\\d+):1(\\*?)(-T|-UT)?");
    private static final Pattern AddressPattern = Pattern.compile("\"(\\d+)!(?:\\.(\\d+))?\"(?:,(.*))?");

    private static class Module
    {
        String ProductNumber;
        String Topology;
        int NumberOfPositions;
        boolean SupportsAllOff;
        int[] Paths;
        int[] CycleCounters;
    }

    private final Map<Integer, Module> m_Modules = new TreeMap<Integer, Module>();
    private final Deque<String> m_Errors = new ArrayDeque<String>();
    private String m_ProductNumber = "BIT-2100B";
    private String m_FaultyRelay = null;
    private int m_EventStatus = 0;
    private boolean m_SelftestRunning = false;
    private boolean m_OpcPending = false;
    private List<String> m_SelftestFailures = new ArrayList<String>();

    public static void main(String[] args) throws IOException
    {
        Bit2100StandIn instrument = new Bit2100StandIn();
        List<String> modules = new ArrayList<String>();

        for (String arg : args)
        {
            if (arg.startsWith("product="))
            {
                instrument.m_ProductNumber = arg.substring(8);
            }
            else if (arg.startsWith("faulty="))
            {
                instrument.m_FaultyRelay = arg.substring(7);
            }
            else
            {
                modules.add(arg);
            }
        }
        if (modules.isEmpty())
        {
            modules = Arrays.asList("0,BIT-21T16B,1x6:1-T", "1,BIT-21U18B,1x8:1*-UT", "2,BIT-2162A,6x2:1-UT",
                    "3,BIT-2144B,4x2:1*-T", "6,BIT-21X14B,1x4:1");
        }
        for (String module : modules)
        {
            instrument.addModule(module);
        }

        try (ServerSocket server = new ServerSocket(5025, 50, InetAddress.getLoopbackAddress()))
        {
            System.out.println("BIT-2100 stand-in listening on port 5025");
            while (true)
            {
                Socket client = server.accept();
                new Thread(() -> instrument.serve(client)).start();
            }
        }
    }

    private void addModule(String definition)
    {
        String[] fields = definition.split(",");
        Matcher m = TopologyPattern.matcher(fields.length == 3 ? fields[2] : "");
        if (!m.matches())
        {
            throw new IllegalArgumentException("Module must be SLOT,PRODUCT,TOPOLOGY: " + definition);
        }
        Module module = new Module();
        module.ProductNumber = fields[1];
        module.Topology = fields[2];
        module.NumberOfPositions = Integer.parseInt(m.group(2));
        module.SupportsAllOff = m.group(3).equals("*");
        module.Paths = new int[Integer.parseInt(m.group(1))];
        module.CycleCounters = new int[module.Paths.length];
        Arrays.fill(module.Paths, defaultPath(module));
        m_Modules.put(Integer.parseInt(fields[0]), module);
    }

    private void serve(Socket client)
    {
        try (Socket socket = client;
             BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream())))
        {
            Writer writer = new OutputStreamWriter(socket.getOutputStream());
            String line;
            while ((line = reader.readLine()) != null)
            {
                String reply = execute(line.trim());
                if (reply != null)
                {
                    writer.write(reply + "\n");
                    writer.flush();
                }
            }
        }
        catch (IOException ex)
        {
            // The program closed or lost its connection.
        }
    }

    /**
     * Runs one line and gives the reply of a query, or null for a command.
     */
    private synchronized String execute(String line)
    {
        if (line.isEmpty())
        {
            return null;
        }
        int space = line.indexOf(' ');
        // Only the exact short headers below are known, after upper-casing. SCPI also accepts long
        // forms and several commands joined by ";" in one line, but here such a line falls to the
        // default case and queues -113.
        String header = (space < 0 ? line : line.substring(0, space)).toUpperCase();
        String argument = (space < 0 ? "" : line.substring(space + 1).trim());

        try
        {
            switch (header)
            {
                case "*IDN?":
                    // Manufacturer, serial number and firmware are fixed here; only the product
                    // number can be changed, with product=.
                    return "Stand-in," + m_ProductNumber + ",SN000001,1.0";
                case ":SYST:CONF?":
                    List<String> entries = new ArrayList<String>();
                    for (Map.Entry<Integer, Module> entry : m_Modules.entrySet())
                    {
                        entries.add(entry.getKey() + " = " + entry.getValue().Topology);
                    }
                    return String.join(";", entries);
                case ":REL:TYPE?":
                    return "\"" + module(argument).ProductNumber + "\"";
                case ":REL:SER?":
                    module(argument);
                    return "\"SN-M" + slot(argument) + "\"";
                case ":REL:SWIT:SER?":
                    relay(argument);
                    return "\"SN-R" + slot(argument) + "." + relay(argument) + "\"";
                case ":REL:SWIT:NCYC?":
                    return Integer.toString(module(argument).CycleCounters[relay(argument)]);
                case ":REL:SWIT:PATH?":
                    return Integer.toString(module(argument).Paths[relay(argument)]);
                case ":REL:SWIT:PATH":
                    setPath(argument);
                    return null;
                case "*RST":
                    for (Module module : m_Modules.values())
                    {
                        for (int relay = 0; relay < module.Paths.length; relay++)
                        {
                            switchRelay(module, relay, defaultPath(module));
                        }
                    }
                    return null;
                case ":SYST:SELF:STAR":
                    m_SelftestRunning = true;
                    new Thread(this::runSelftest).start();
                    return null;
                case "*CLS":
                    m_EventStatus = 0;
                    m_Errors.clear();
                    return null;
                case "*OPC":
                    if (m_SelftestRunning)
                    {
                        m_OpcPending = true;
                    }
                    else
                    {
                        m_EventStatus |= 1;
                    }
                    return null;
                case "*ESR?":
                    int eventStatus = m_EventStatus;
                    m_EventStatus = 0;
                    return Integer.toString(eventStatus);
                case ":SYST:SELF:RES:PASS?":
                    return m_SelftestFailures.isEmpty() ? "1" : "0";
                case ":SYST:SELF:RES?":
                    return m_SelftestFailures.isEmpty() ? "pass" : "fail: " + String.join("; ", m_SelftestFailures);
                case ":SYST:ERR?":
                    return m_Errors.isEmpty() ? "0,\"No error\"" : m_Errors.poll();
                default:
                    m_Errors.add("-113,\"Undefined header\"");
            }
        }
        catch (IllegalArgumentException ex)
        {
            m_Errors.add(ex.getMessage());
        }
        // A refused or unknown query still gets a line, so the program does not wait for one.
        return header.endsWith("?") ? "" : null;
    }

    private Matcher address(String argument)
    {
        Matcher m = AddressPattern.matcher(argument);
        if (!m.matches())
        {
            throw new IllegalArgumentException(ParameterError);
        }
        return m;
    }

    private int slot(String argument)
    {
        return Integer.parseInt(address(argument).group(1));
    }

    private Module module(String argument)
    {
        Module module = m_Modules.get(slot(argument));
        if (module == null)
        {
            throw new IllegalArgumentException(ParameterError);
        }
        return module;
    }

    private int relay(String argument)
    {
        String relay = address(argument).group(2);
        if (relay == null || Integer.parseInt(relay) >= module(argument).Paths.length)
        {
            throw new IllegalArgumentException(ParameterError);
        }
        return Integer.parseInt(relay);
    }

    private void setPath(String argument)
    {
        Module module = module(argument);
        int relay = relay(argument);
        String value = address(argument).group(3);
        if (value == null || !value.trim().matches("\\d+"))
        {
            throw new IllegalArgumentException(ParameterError);
        }
        int path = Integer.parseInt(value.trim());
        if (path > module.NumberOfPositions || (path == 0 && !module.SupportsAllOff))
        {
            throw new IllegalArgumentException(RangeError);
        }
        switchRelay(module, relay, path);
    }

    private static int defaultPath(Module module)
    {
        return module.SupportsAllOff ? 0 : 1;
    }

    private static void switchRelay(Module module, int relay, int path)
    {
        if (module.Paths[relay] != path)
        {
            module.Paths[relay] = path;
            module.CycleCounters[relay]++;
        }
    }

    /**
     * Moves each relay through its positions and back, then keeps the result and sets bit 0 of
     * the event status register if *OPC waits for the end.
     */
    private void runSelftest()
    {
        List<String> failures = new ArrayList<String>();
        int relayCount = 0;
        for (Module module : m_Modules.values())
        {
            relayCount += module.Paths.length;
        }

        for (Map.Entry<Integer, Module> entry : m_Modules.entrySet())
        {
            Module module = entry.getValue();
            for (int relay = 0; relay < module.Paths.length; relay++)
            {
                synchronized (this)
                {
                    int previousPath = module.Paths[relay];
                    for (int path = 1; path <= module.NumberOfPositions; path++)
                    {
                        switchRelay(module, relay, path);
                    }
                    switchRelay(module, relay, previousPath);
                }
                String name = entry.getKey() + "!." + relay;
                if (name.equals(m_FaultyRelay))
                {
                    failures.add("relay " + name + " did not reach all positions");
                }
                try
                {
                    Thread.sleep(SelftestDurationMs / Math.max(relayCount, 1));
                }
                catch (InterruptedException ex)
                {
                    return;
                }
            }
        }

        synchronized (this)
        {
            m_SelftestFailures = failures;
            m_SelftestRunning = false;
            if (m_OpcPending)
            {
                m_OpcPending = false;
                m_EventStatus |= 1;
            }
        }
    }
}
