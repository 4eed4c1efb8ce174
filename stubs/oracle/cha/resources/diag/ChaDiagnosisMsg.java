/*
 * Stand-in for the clusterware health diagnosis message catalog (oracle.cha.resources.diag),
 * which no package registry serves: the texts of the keys in ChaDiagnosisMsgKey.
 */
package oracle.cha.resources.diag;

import java.util.ListResourceBundle;

public class ChaDiagnosisMsg extends ListResourceBundle
{
  protected Object[][] getContents()
  {
    return new Object[][] {
      { "HOST_MEMORY_PRESSURE", "Host memory pressure" },
      { "HOST_MEMORY_PRESSURE_DESC", "Free memory on the host is low." },
      { "HOST_MEMORY_PRESSURE_CAUSE", "Processes on the host use more memory than it has free." },
      { "HOST_MEMORY_PRESSURE_ACTION", "Reduce the memory load or add memory to the host." },
      { "DB_IO_LATENCY", "Database I/O latency" },
      { "DB_IO_LATENCY_DESC", "Database reads and writes take longer than usual." },
      { "DB_IO_LATENCY_CAUSE", "The storage of the database is overloaded or degraded." },
      { "DB_IO_LATENCY_ACTION", "Check the storage devices and the I/O load on them." } };
  }
}
