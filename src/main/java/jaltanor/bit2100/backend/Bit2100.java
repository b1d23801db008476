/*
 * Models a switch-matrix instrument reached over a SCPI socket. It keeps a map from slot index to
 * module description and, per slot, an array of the last path set on each relay. The constructor,
 * connect, disconnect and reset all rebuild that state through updateConfig. When connected,
 * updateConfig parses the instrument's configuration reply and asks each slot for its product
 * number; otherwise, or on an I/O failure, it fills in five fixed modules. The query methods call
 * the base class even while disconnected, where replies come back empty or zero, and then
 * substitute made-up offline answers so the interface keeps working without hardware.
 */
package jaltanor.bit2100.backend;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Bit2100 extends ScpiSocketInstrument {
    public static final int SlotsPerFrame = 5;
    /**
     * Caps how many modules updateOnlineConfig records; the check runs after every reply segment,
     * so parsing stops as soon as 20 slots are stored.
     */
    private final int MaxNumberOfModules = 20;

    public enum RelayTerminationE { Terminated, Unterminated, Unknown }
    
    public static Object LockObject = new Object();
    
    public class ModuleType
    {
        public String ProductNumber;
        public boolean IsLegacyModule;
        public int NumberOfRelays;
        public int NumberOfPositionsPerRelay;
        public RelayTerminationE RelayTermination;
        public boolean RelaysSupportAllOff;

        public ModuleType(String pn, boolean legacy, int nRelays, int nPos, RelayTerminationE term, boolean allOff)
        {
            this.ProductNumber = pn;
            this.IsLegacyModule = legacy;
            this.NumberOfRelays = nRelays;
            this.NumberOfPositionsPerRelay = nPos;
            this.RelayTermination = term;
            this.RelaysSupportAllOff = allOff;
        }
    }
    
    /**
     * Holds the serial data returned by getDetails; both arrays are indexed by relay and have one
     * entry per relay of the module.
     */
    public class ModuleDetails
    {
        public String ModuleSerial;
        public String[] RelaySerials;
        public int[] RelayCycleCounters;

        ModuleDetails(String ser, String[] relaySerials, int[] relayCounters)
        {
            this.ModuleSerial = ser;
            this.RelaySerials = relaySerials;
            this.RelayCycleCounters = relayCounters;
        }
    }
    
    public class Idn
    {
        public String ProductNumber;
        public String SerialNumber;
        public String FirmwareVersion;
    }
    
    /**
     * Keyed by slot index; the keys need not be contiguous, since the online configuration reply
     * supplies the indices.
     */
    private Map<Integer, ModuleType> m_Modules;
    /**
     * Per slot, the last path set on each relay, which getPath returns while disconnected; its
     * keys match m_Modules because resetOfflinePaths rebuilds it after every config update.
     */
    private Map<Integer, int[]> m_OfflinePaths;
    
    public Bit2100() {
        //Constructor can run before connection to instrument has been established.
        m_Modules = new HashMap<Integer, ModuleType>();
        m_OfflinePaths = new HashMap<Integer, int[]>();

        // The maps must exist before this call fills them; since the base class starts with its
        // connected flag false, a new instance always begins with the fixed offline module set.
        updateConfig();
    }
    
    @Override
    public void connect(String address)
    {
        super.connect(address);
        // The base connect only stores the address and sets the flag, so the socket is first
        // opened by the queries inside updateConfig; an unreachable address therefore ends up as
        // the offline module set rather than an exception here.
        updateConfig();
    }

    @Override
    public void disconnect()
    {
        super.disconnect();
        // Restores the offline module set and discards any paths that were set while connected.
        updateConfig();
    }

    @Override
    public Boolean isConnected()
    {
        return super.isConnected();
    }

    public void reset() throws IOException
    {
        super.sendCommand("*RST");
        // updateConfig always ends in resetOfflinePaths, so the stored paths are rebuilt from
        // scratch after *RST.
        updateConfig();
    }

    /**
     * Gives every relay of every module a starting path: 0 when the module's RelaysSupportAllOff
     * flag is set, otherwise 1. With the offline set, slots 0, 1 and 4 start at path 1 and slots 2
     * and 3 start at 0.
     */
    private void resetOfflinePaths()
    {
        m_OfflinePaths.clear();

        for (Integer slotIndex : m_Modules.keySet())
        {
            int nRelays = m_Modules.get(slotIndex).NumberOfRelays;
            int initialRelayPath = 0;
            if (!m_Modules.get(slotIndex).RelaysSupportAllOff)
            {
                initialRelayPath = 1;
            }

            int[] paths = new int[nRelays];
            for (int relayIndex = 0; relayIndex < nRelays; relayIndex++)
            {
                paths[relayIndex] = initialRelayPath;
            }
            m_OfflinePaths.put(slotIndex, paths);
        }
    }
    
    private void updateConfig()
    {
        if (isConnected())
        {
            // An I/O failure while reading the configuration falls back to the fixed module set,
            // but the connected flag stays set, so later commands still try the socket.
            try
            {
                updateOnlineConfig();
            }
            catch (IOException ignored)
            {
                // Just pretend we're offline
                updateOfflineConfig();
            }
        }
        else
        {
            updateOfflineConfig();
        }
        
        resetOfflinePaths();
    }
    
    /**
     * Reads the semicolon-separated configuration reply and, for each segment matching the
     * pattern, queries that slot's product number; segments that don't match are skipped.
     */
    private void updateOnlineConfig() throws IOException
    {
        m_Modules.clear();
        String[] modules = super.queryString(":SYST:CONF?").split(";");
        
        for (int i = 0; i < modules.length; i++)
        {
            // For a segment such as "3 = 1x8:1*-UT" the groups give slot 3, 1 relay, 8 positions,
            // a trailing * marking all-off support, and -UT for unterminated; -T means terminated,
            // and anything else, including nothing, becomes Unknown.
            Pattern pattern = Pattern.compile("(\\d+) = (\\d+)x(\\d+):1(\\*?)([-UT]*)");
            Matcher m = pattern.matcher(modules[i]);
            if (m.find())
            {
                int slotIndex = Integer.parseInt(m.group(1));
                int nRelays = Integer.parseInt(m.group(2));
                int nPos = Integer.parseInt(m.group(3));
                boolean canAllOpen = (m.group(4).equals("*"));
                boolean terminated = (m.group(5).equals("-T"));
                boolean unterminated = (m.group(5).equals("-UT"));
                
                RelayTerminationE termination;
                if ( terminated)
                {
                    termination = RelayTerminationE.Terminated;
                } else
                if (unterminated)
                {
                    termination = RelayTerminationE.Unterminated;
                } else
                {
                    termination = RelayTerminationE.Unknown;
                }
                
                String pn = super.queryString(":REL:TYPE? \"" + slotIndex + "!\"");
                // A product number of the form BIT-, digits, then A (for example BIT-2162A) marks
                // a legacy module, for which getDetails sends no queries.
                boolean isLegacy = pn.matches("BIT-[0-9]+A");
                
                m_Modules.put(slotIndex, new ModuleType(pn, isLegacy, nRelays, nPos, termination, canAllOpen));
            }

            if (m_Modules.size() >= MaxNumberOfModules)
            {
                break;
            }
        }
    }
    
    /**
     * Fixed five-slot layout used whenever no instrument is reachable, so the interface always has
     * modules to show.
     */
    private void updateOfflineConfig()
    {
        m_Modules.clear();
        m_Modules.put(0, new ModuleType("BIT-21T18B", false, 1, 8, RelayTerminationE.Terminated, false));
        m_Modules.put(1, new ModuleType("BIT-21T18B", false, 1, 8, RelayTerminationE.Terminated, false));
        m_Modules.put(2, new ModuleType("BIT-21U18B", false, 1, 8, RelayTerminationE.Unterminated, true));
        m_Modules.put(3, new ModuleType("BIT-21U18B", false, 1, 8, RelayTerminationE.Unterminated, true));
        m_Modules.put(4, new ModuleType("BIT-2162A", true, 6, 2, RelayTerminationE.Unterminated, false));
    }
    
    /**
     * Compares only the product field of the IDN reply; while disconnected getIdn supplies
     * BIT-2100B, so this check passes offline.
     */
    public void checkFirmwareVersion() throws IOException
    {
        //Only the BIT-2100B product is supported
        final String pn = getIdn().ProductNumber;
        if (!pn.equals("BIT-2100B"))
        {
            throw new IOException("The connected instrument is not supported");
        }
    }

    public int getNumberOfModules()
    {
        return m_Modules.size();
    }

    public int getHighestSlotIndex()
    {
        // Starts from 0, so an empty module map also yields 0.
        int highestSlotIndex = 0;

        for (Integer slotIndex : m_Modules.keySet())
        {
            if (slotIndex > highestSlotIndex)
            {
                highestSlotIndex = slotIndex;
            }
        }
        
        return highestSlotIndex;
    }

    public ModuleType getModuleType(int slotIndex)
    {
        if (m_Modules.containsKey(slotIndex))
        {
            ModuleType mt = m_Modules.get(slotIndex);

            // Returns a fresh copy, so callers changing its public fields leave the stored
            // description unchanged; null below means no module is configured in that slot.
            return new ModuleType(mt.ProductNumber, mt.IsLegacyModule, mt.NumberOfRelays, mt.NumberOfPositionsPerRelay, mt.RelayTermination, mt.RelaysSupportAllOff);
        }

        return null;
    }

    public void setPath(int slotIndex, int relayIndex, int path) throws IOException
    {
        // The command addresses slot!.relay; for example, slot 2, relay 0, path 5 gives
        // :REL:SWIT:PATH "2!.0",5. The slot must be configured, because its stored array is then
        // indexed directly, and the path is recorded only if sendCommand did not throw.
        super.sendCommand(":REL:SWIT:PATH \""+Integer.toString(slotIndex)+"!."+Integer.toString(relayIndex) +"\","+Integer.toString(path));
        m_OfflinePaths.get(slotIndex)[relayIndex] = path;
    }

    public int getPath(int slotIndex, int relayIndex) throws IOException
    {
        // When disconnected, queryInt returns 0, and that 0 is then replaced by the stored path.
        int path = super.queryInt(":REL:SWIT:PATH? \""+Integer.toString(slotIndex)+"!."+Integer.toString(relayIndex) +"\"");

        if (!isConnected())
        {
            path = m_OfflinePaths.get(slotIndex)[relayIndex];
        }
        
        return path;
    }

    public Idn getIdn() throws IOException
    {
        // The reply is split on commas and fields 1 to 3 become product, serial and firmware, with
        // field 0 ignored; fewer than four fields is treated as an error.
        String idn = super.queryString("*IDN?");

        String[] parts;
        
        if (isConnected())
        {
            parts = idn.split(",");
        }
        else
        {
            //pretend we're offline by making up a response
            parts = new String[4];
            parts[0] = "";
            parts[1] = "BIT-2100B";
            parts[2] = "DE000000";
            parts[3] = "1.0";
        }
        
        if (parts.length < 4)
        {
            throw new IOException("Instrument returned malformed IDN string");
        }
        
        Idn result = new Idn();
        result.ProductNumber = parts[1];
        result.SerialNumber = parts[2];
        result.FirmwareVersion = parts[3];
        
        return result;
    }

    /**
     * The slot must be configured. A non-legacy module costs one query for the module serial plus
     * two per relay, for example 13 queries for six relays. When disconnected, every value is
     * overwritten afterwards with "offline" and a count of 1000, legacy modules included.
     */
    public ModuleDetails getDetails(int slotIndex) throws IOException
    {
        String moduleSerial = "";
        int relayCount = m_Modules.get(slotIndex).NumberOfRelays;
        String[] relaySerials = new String[relayCount];
        int[] relayCycleCounters = new int[relayCount];
        
        if (m_Modules.get(slotIndex).IsLegacyModule)
        {
            //Legacy modules don't support serial numbers or relay operation counters, so return dummy values
            moduleSerial = "unknown";
            for (int i = 0; i < relayCount; i++)
            {
                relaySerials[i] = "unknown";
                relayCycleCounters[i] = 0;
            }
        }
        else
        {
            moduleSerial = super.queryString(":REL:SER? \"" + slotIndex + "!\"");
            for (int i = 0; i < relayCount; i++)
            {
                relaySerials[i] = super.queryString(":REL:SWIT:SER? \"" + slotIndex + "!." + i + "\"");
                relayCycleCounters[i] = super.queryInt(":REL:SWIT:NCYC? \"" + slotIndex + "!." + i + "\"");
            }
        }

        if (!isConnected())
        {
            moduleSerial = "offline";
            for (int i = 0; i < relayCount; i++)
            {
                relaySerials[i] = "offline";
                relayCycleCounters[i] = 1000;
            }
        }
        
        return new ModuleDetails(moduleSerial, relaySerials, relayCycleCounters);
    }

    
    public void startSelftest() throws IOException
    {
        // *CLS clears the event status register before *OPC arms it, so isSelftestBusy sees the
        // operation-complete bit only after the self-test and earlier commands finish.
        super.sendCommand(":SYST:SELF:STAR");
        super.sendCommand("*CLS");
        super.sendCommand("*OPC");
    }
    
    public boolean isSelftestBusy() throws IOException
    {
        // *ESR? reads and clears the event status register; any set bit, not only operation
        // complete, ends the busy state, and a later poll can read 0 again.
        int esr = super.queryInt("*ESR?");
        
        if (!isConnected())
        {
            //pretend we're offline
            return false;
        }
        
        return esr == 0;
    }

    public boolean didSelftestPass() throws IOException
    {
        boolean pass = super.queryBool(":SYST:SELF:RES:PASS?");
        if (!isConnected())
        {
            pass = true;
        }
        return pass;
    }

    public String[] getSelftestMessages() throws IOException
    {
        String str = super.queryString(":SYST:SELF:RES?");
        if (!isConnected())
        {
            return new String[0];
        }
        // A reply "fail: relay 1; relay 2" loses its six-character prefix and becomes ["relay 1",
        // "relay 2"]; a reply without "; " gives a one-element array.
        if (str.startsWith("fail: "))
        {
            str = str.substring(6);
        }
        return str.split("; ");
    }
    
    //----------------------------------------------
    
    //Expose some more low-level commands.
    
    @Override
    public void sendCommand(String command) throws IOException
    {
        // Widens the base method to public; the command is still reported to listeners and checked
        // for device errors.
        super.sendCommand(command);
    }
    
    @Override
    public String query(String query) throws IOException
    {
        // The base class already answers an empty string offline; this replaces it with "offline"
        // so raw queries show a visible result.
        String result = super.query(query);
        if (!isConnected())
        {
            //When offline, return a placeholder response.
            result = "offline";
        }
        return result;
    }
}
