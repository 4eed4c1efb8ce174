/*
 * Builds, once when the class loads, a read-only map from each config.properties key to its
 * default value as text.
 */
package oracle.rat.tfa;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Default values of the keys of internal/config.properties. Properties.getTFAProperty uses the
 * default in place of a value that contains shell characters (; < > & |). Where Global has an
 * initial value for a setting, the default is that value.
 */
public class DefaultValues {

    /**
     * Unmodifiable, so put or remove on it throws UnsupportedOperationException. Keys are exact,
     * case-sensitive strings, so a lookup must use the same spelling, such as "AlertLogLevel" or
     * "inventorytraceLevel".
     */
    public static final Map<String, String> configPropertiesDefaults;

    static {
        // Filled in a local HashMap and only then wrapped, so no code holds a writable reference
        // to the entries.
        Map<String, String> d = new HashMap<String, String>();
        // sizes, counts and thread pools
        d.put("maxLogSize", "50");
        d.put("maxLogCount", "10");
        d.put("fileCountInventorySwitch", "5000");
        d.put("inventoryThreadPoolSize", "1");
        d.put("inventoryThreadPoolSizeOffline", "1");
        d.put("trimsize", "0");
        d.put("minTimeForAutoDiagCollection", "300");
        d.put("maxCoreFileSize", "50");
        d.put("maxCoreCollectionSize", "500");
        d.put("skipScanThreshold", "100");
        d.put("tfaIpsPoolSize", "5");
        // trace levels
        d.put("inventorytraceLevel", "1");
        d.put("collectiontraceLevel", "1");
        d.put("scantraceLevel", "1");
        d.put("othertraceLevel", "1");
        d.put("traceLevel", "1");
        // switches
        d.put("rtscan", "false");
        d.put("odscan", "false");
        d.put("diskUsageMon", "false");
        d.put("manageLogsAutoPurge", "false");
        d.put("trimfiles", "false");
        d.put("firediagcollectRT", "false");
        d.put("firediagcollectOD", "false");
        d.put("firediagcollect", "false");
        d.put("collectAllDirsByFile", "true");
        d.put("internalSearchString", "false");
        d.put("autoPurge", "true");
        d.put("debugips", "false");
        d.put("collectTrm", "false");
        d.put("ignoreEventsInADE", "false");
        d.put("publicIp", "false");
        d.put("tfaClusterMode", "false");
        d.put("chaNotification", "false");
        d.put("chaAutoCollect", "false");
        // purge and monitoring
        d.put("purgeFrequency", "4");
        d.put("minFileAgeToPurge", "12");
        d.put("maxFileAgeToPurge", "1440");
        d.put("minPossibleSpaceForPurge", "1024");
        d.put("minSpaceForRTScan", "500");
        // The disk usage monitor sleeps this many minutes between snapshots, never less than one,
        // so 60 gives one snapshot an hour.
        d.put("diskUsageMonInterval", "60");
        // Minutes between purges of the logs, with the same floor of one minute as the disk usage
        // interval.
        d.put("manageLogsAutoPurgeInterval", "60");
        // An age written as a number followed by a unit letter, like the blackout timeout below,
        // and passed to the purge as its age.
        d.put("manageLogsAutoPurgePolicyAge", "30d");
        d.put("tfaDbUtlPurgeMode", "simple");
        d.put("tfaDbUtlPurgeAge", "3600");
        // language and logging
        d.put("language", "en");
        d.put("encoding", "UTF-8");
        d.put("country", "US");
        d.put("AlertLogLevel", "ALL");
        d.put("UserLogLevel", "ALL");
        d.put("BaseLogPath", "ERROR");
        // others
        d.put("blackout.timeout", "24h");
        d.put("redact", "none");
        d.put("logstash.host", "");
        d.put("logstash.port", "");
        d.put("tfaweb.type", "");
        d.put("tfaweb.url", "");
        d.put("oss.type", "");
        d.put("oss.url", "");
        d.put("oss.user", "");
        d.put("wallet.location", "");
        configPropertiesDefaults = Collections.unmodifiableMap(d);
    }
}
