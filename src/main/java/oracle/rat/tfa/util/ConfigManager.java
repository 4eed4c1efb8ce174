/*
 * Reads and writes configuration values held both in RGlobal's typed maps and in the properties
 * file named by Properties.rconfigPropertiesFile. set updates memory first, then rewrites the
 * file. get searches the string, int and boolean maps in that order and returns a marker text
 * instead of null when the key is absent. printConfig writes one "!"-separated line for the local
 * host, holding either a single key or a fixed set of settings.
 */
package oracle.rat.tfa.util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

import oracle.rat.tfa.RepositoryManager;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.receiver.RGlobal;

/**
 * Manages TFA configurations by updating RConfig's Map
 * as well as the RConfig Java Properties File
 */
public class ConfigManager {
    /**
     * Set a particular RConfig to specified value.
     * Updates the in-memory data structure as well as
     * the TFA RConfig Properties File.
     */
    public static void set(String key, String value, String type) {
        RGlobal.setProperty(key, value, type);
        // Failures here are only traced, so the in-memory value can change while the file keeps
        // the old one.
        updateRConfigPropertiesFile(key, value);
    }

    /**
     * Get the value of RConfig specified from in-memory data structure
     */
    public static String get(String key) {
        Output.printTrace("Conifg print requested for " + key, 3);

        // If a key sits in more than one map, the string map wins because it is checked first.
        if (RGlobal.kvStr.containsKey(key)) {
            return RGlobal.kvStr.get(key);
        } else if (RGlobal.kvInt.containsKey(key)) {
            return String.valueOf(RGlobal.kvInt.get(key));
        } else if (RGlobal.kvBool.containsKey(key)) {
            return Boolean.toString(RGlobal.kvBool.get(key));
        }

        // Example: get("foo") returns "foo=Config Parameter Not Found"; printConfig detects
        // absence by looking for this substring.
        return key + "=Config Parameter Not Found";
    }

    /**
     * Update TFA Rconfig Properties File with provided value
     */
    private static void updateRConfigPropertiesFile(String key, String value) {
        // Loads the whole file, changes one key and stores the whole file back; Properties.store
        // writes a timestamp comment and drops the file's original comments and ordering. A
        // missing file raises FileNotFoundException before anything is written, so no file is
        // created.
        FileInputStream propFile = null;
        FileOutputStream out = null;
        try {
            propFile = new FileInputStream(Properties.rconfigPropertiesFile);
            java.util.Properties props = new java.util.Properties();
            props.load(propFile);
            // The input is closed before the same path is reopened for writing; the second close
            // in finally then has no effect.
            propFile.close();

            props.setProperty(key, value);

            out = new FileOutputStream(Properties.rconfigPropertiesFile);
            props.store(out, null);
            out.close();
        } catch (IOException e) {
            Output.printTrace("IOException while updating rconfig file: " + e.getMessage(), 3);
        } catch (Exception e) {
            Output.printTrace("Exception while updating rconfig file " + e.getMessage(), 3);
        } finally {
            try {
                if (null != propFile) {
                    propFile.close();
                }
            } catch (IOException e) {
                Output.print("ConfigManager : Exception in updateRConfigPropertiesFile while closing resources: " + e.getMessage());
            }
            try {
                if (null != out) {
                    out.close();
                }
            } catch (IOException e) {
                Output.print("ConfigManager : Exception in updateRConfigPropertiesFile while closing resources: " + e.getMessage());
            }
        }
    }

    /**
     * Get value from TFA RConfig Properties File for specified key
     */
    public static String getFromRConfigPropertiesFile(String key) {
        // Returns null both when the key is absent and when the file cannot be read, so callers
        // cannot tell the two cases apart.
        FileInputStream propFile = null;
        String ret = null;
        try {
            propFile = new FileInputStream(Properties.rconfigPropertiesFile);
            java.util.Properties props = new java.util.Properties();
            props.load(propFile);
            ret = props.getProperty(key);
        } catch (IOException e) {
            Output.printTrace("IOException while updating rconfig file: " + e.getMessage(), 3);
        } catch (Exception e) {
            Output.printTrace("Exception while updating rconfig file " + e.getMessage(), 3);
        } finally {
            try {
                if (null != propFile) {
                    propFile.close();
                }
            } catch (IOException e) {
                Output.print("ConfigManager : Exception in getFromRConfigPropertiesFile while closing resources: " + e.getMessage());
            }
        }
        return ret;
    }

    /**
     * Print the RConfig for specified name
     */
    public static void printConfig(PrintWriter writer, String name) {
        String rconfigLine = null;
        Host localHost = new Host();
        String host = localHost.getHostname().trim();

        // Any name other than "all" (case-insensitive) is treated as one key, for example
        // "host=node1!rtscan=true".
        if (!name.equalsIgnoreCase("all")) {
            // get is called twice for the same key, once to test for the marker and once to build
            // the line.
            if (get(name).contains("Config Parameter Not Found")) {
                rconfigLine = "Config Parameter not supported with -name flag";
            } else {
                rconfigLine = "host=" + host + "!" + name + "=" + get(name);
                Output.printTrace("output=" + rconfigLine, 3);
            }
        } else {
            // Keeps up to the first three characters without a trailing dot, for example "1.8" from
            // "1.8.0_251" and "11" from "11.0.2".
            String javaVersion = System.getProperty("java.version");
            javaVersion = javaVersion.substring(0, Math.min(3, javaVersion.length()));
            if (javaVersion.endsWith(".")) {
                javaVersion = javaVersion.substring(0, javaVersion.length() - 1);
            }

            // Each value is printed as its getter returns it; only maxlogSize is divided by
            // 1024*1024, giving megabyte units.
            rconfigLine = "host=" + host + "!tfaversion=" + Properties.tfaVersion + "!javaVersion=" +javaVersion
                        + "!publicIp=" + Properties.publicIp + "!firezipsinrt=" + Global.isFireZipsInRT() + "!rtscan=" + Global.isRtScanOn()
                        + "!diskUsageMon=" + Global.isDiskUsageMonOn() + "!manageLogsAutoPurge=" + Global.isManageLogsAutoPurgeOn()
                        + "!trimmingon=" + Global.isTrimmingOn() + "!inventorytracelevel=" + Global.getInventorytraceLevel()
                        + "!collectiontracelevel=" + Global.getCollectiontraceLevel() + "!scantracelevel=" + Global.getScantraceLevel()
                        + "!othertracelevel=" + Global.getOthertraceLevel()
                        + "!currentsizemegabytes=" + RepositoryManager.getInstance().getCurrentSizeMegabytes()
                        + "!maxsizemegabytes=" + RepositoryManager.getInstance().getMaxSizeMegabytes()
                        + "!maxlogSize=" + Global.getMaxLogSize()/(1024*1024) + "!maxlogcount=" + Global.getMaxLogCount()
                        + "!maxcorefilesize=" + Global.getMaxCoreFileSize() + "!maxcorecollectionsize=" + Global.getMaxCoreCollectionSize()
                        + "!minSpaceForRTScan=" + Global.getMinSpaceForRTScan() + "!diskUsageMonInterval=" + Global.getDiskUsageMonInterval()
                        + "!manageLogsAutoPurgeInterval=" + Global.getManageLogsAutoPurgeInterval()
                        + "!manageLogsAutoPurgePolicyAge=" + Global.getManageLogsAutoPurgePolicyAge()
                        + "!autopurge=" + Global.isAutoPurge() + "!minfileagetopurge=" + Global.getMinFileAgeToPurge()
                        + "!language=" + Global.getLanguage() + "!encoding=" + Global.getEncoding()
                        + "!country=" + Global.getCountry() + "!AlertLogLevel=" + Global.getAlertLogLevel()
                        + "!UserLogLevel=" + Global.getUserLogLevel() + "!BaseLogPath=" + Global.getBaseLogPath()
                        + "!tfaIpsPoolSize=" + Global.getTfaIpsPoolSize() + "!tfaDbUtlPurgeAge=" + Global.getTfaDbUtlPurgeAge()
                        + "!tfaDbUtlPurgeMode=" + Global.getTfaDbUtlPurgeMode();
        }
        // Exactly one line goes to the writer; flushing is left to the caller.
        writer.println(rconfigLine);
    }
}
