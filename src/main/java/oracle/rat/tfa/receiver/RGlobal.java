/*
 * Holds process-wide static state for the receiver: registries of running threads, timers and file
 * monitors, typed property maps filled by setProperty, per-host collector keys, and single values
 * such as the collector port, topic and home directory. ProcessCollection reads topic, tfaHome,
 * the port and collectorKeys, and RClientsDiskQuotaMonitor reads kvStr and the quota fields.
 */
package oracle.rat.tfa.receiver;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

import org.apache.commons.io.monitor.FileAlterationMonitor;

public class RGlobal {
  public static Map<String, Object> activeRThreads = new HashMap<String, Object>();
  public static Map<String, Timer> activeThreads = new HashMap<String, Timer>();
  public static Map<String, FileAlterationMonitor> activeFAMThreads = new HashMap<String, FileAlterationMonitor>();
  /**
   * Holds string properties such as "r.repository", which RClientsDiskQuotaMonitor uses to locate
   * its metadata directory.
   */
  public static Map<String, String> kvStr = new HashMap<String, String>();
  public static Map<String, Integer> kvInt = new HashMap<String, Integer>();
  public static Map<String, Boolean> kvBool = new HashMap<String, Boolean>();
  /**
   * Keyed by host name; send_to_mainR looks up this host's own entry.
   */
  public static Map<String, String> collectorKeys = new HashMap<String, String>();
  public static Map<String, String> client_tzs = new HashMap<String, String>();

  /**
   * Stays 0 until something assigns the collector port.
   */
  public static int receiverPortForCollectors = 0;
  public static String c_name = null;
  /**
   * Compared with the local host name to choose between direct sending and send_to_mainR.
   */
  public static String topic = null;
  /**
   * When null, ProcessCollection has no script fallback for unzip.
   */
  public static String tfaHome = null;
  public static String mainReceiver = null;
  public static Thread rconn = null;
  
  public static int m_seq_no = 0 ;
  public static int i_sqe_no = 0 ;

  // quota allocated for each R client
  public static Map<String, Long> clientsDiskQuota = new HashMap<String, Long>();
  // total R repository disk quota
  public static long rRepoQuota = -1;



  /**
   * Set properties into respective HashMaps
   *
   * @param key - property name key
   * @param value - property value
   * @param type - property value type
   */
  public static void setProperty(String key, String value, String type) {
    // Type names match exactly and case-sensitively: "INTEGER" throws NumberFormatException on
    // non-numeric text, "BOOLEAN" stores false for anything but "true" in any case, and every
    // other type string is stored as text.
    if (type.equals("INTEGER"))
      RGlobal.kvInt.put(key, new Integer(value));
    else if (type.equals("BOOLEAN"))
      RGlobal.kvBool.put(key, Boolean.parseBoolean(value));
    else
      RGlobal.kvStr.put(key, value);
  }

}
