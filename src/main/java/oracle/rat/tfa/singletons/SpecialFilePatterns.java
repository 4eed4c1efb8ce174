/*
 * Supplies a fixed list of regular expressions for names of .DAT files, optionally compressed as
 * .BZ2 or .GZ. All but the last require an uppercase tag between underscores, such as _VMSTAT_,
 * before the extension; the last requires ExaWatcher_ instead. A single lazily created instance
 * builds the list once.
 */
package oracle.rat.tfa.singletons;

import java.util.ArrayList;
import java.util.List;

public class SpecialFilePatterns
{

    private static SpecialFilePatterns instance;
    private List<String> namePatterns;

    private SpecialFilePatterns()
    {
        this.setup();
    }

    public static SpecialFilePatterns getInstance()
    {
        if (instance == null)
        {
            instance = new SpecialFilePatterns();
        }
        return instance;
    }

    private void setup()
    {
        namePatterns = new ArrayList<String>();
        // The trailing group allows exactly one of .BZ2 or .GZ after .DAT, or none; for example,
        // HOST_VMSTAT_1.DAT.GZ fits the VMSTAT entry.
        namePatterns.add(".*_CELLSRVSTAT_.*\\.DAT(\\.BZ2|\\.GZ)?");
        namePatterns.add(".*_INFINIBAND_.*\\.DAT(\\.BZ2|\\.GZ)?");
        namePatterns.add(".*_EXADATAOSW_.*\\.DAT(\\.BZ2|\\.GZ)?");
        namePatterns.add(".*_IPMITOOL_.*\\.DAT(\\.BZ2|\\.GZ)?");
        namePatterns.add(".*_LSOF_.*\\.DAT(\\.BZ2|\\.GZ)?");
        namePatterns.add(".*_EXADATARDS_.*\\.DAT(\\.BZ2|\\.GZ)?");
        namePatterns.add(".*_DISKIO_.*\\.DAT(\\.BZ2|\\.GZ)?");
        namePatterns.add(".*_IOSTAT_.*\\.DAT(\\.BZ2|\\.GZ)?");
        namePatterns.add(".*_MEMINFO_.*\\.DAT(\\.BZ2|\\.GZ)?");
        namePatterns.add(".*_MPSTAT_.*\\.DAT(\\.BZ2|\\.GZ)?");
        namePatterns.add(".*_NETSTAT_.*\\.DAT(\\.BZ2|\\.GZ)?");
        namePatterns.add(".*_NETSTATUDP_.*\\.DAT(\\.BZ2|\\.GZ)?");
        namePatterns.add(".*_PRVTNET_.*\\.DAT(\\.BZ2|\\.GZ)?");
        namePatterns.add(".*_PS_.*\\.DAT(\\.BZ2|\\.GZ)?");
        namePatterns.add(".*_PSEO_.*\\.DAT(\\.BZ2|\\.GZ)?");
        namePatterns.add(".*_SLABINFO_.*\\.DAT(\\.BZ2|\\.GZ)?");
        namePatterns.add(".*_TOP_.*\\.DAT(\\.BZ2|\\.GZ)?");
        namePatterns.add(".*_VMSTAT_.*\\.DAT(\\.BZ2|\\.GZ)?");
        namePatterns.add(".*ExaWatcher_.*\\.DAT(\\.BZ2|\\.GZ)?");
    }     
    /**
     * Returns the internal list itself, so a caller's changes are seen by every later caller.
     */
    public List<String> getNamePatterns() {
        return namePatterns;
    }


}
