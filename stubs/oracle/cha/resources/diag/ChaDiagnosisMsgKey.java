/*
 * Stand-in for the clusterware health diagnosis message keys (oracle.cha.resources.diag), which
 * no package registry serves. A problem key X has the companion keys X_DESC, X_CAUSE and
 * X_ACTION; their texts are in ChaDiagnosisMsg.
 */
package oracle.cha.resources.diag;

public enum ChaDiagnosisMsgKey
{
  HOST_MEMORY_PRESSURE, HOST_MEMORY_PRESSURE_DESC, HOST_MEMORY_PRESSURE_CAUSE, HOST_MEMORY_PRESSURE_ACTION,
  DB_IO_LATENCY, DB_IO_LATENCY_DESC, DB_IO_LATENCY_CAUSE, DB_IO_LATENCY_ACTION;

  public ChaDiagnosisMsgKey getDescription()
  {
    return valueOf(name() + "_DESC");
  }

  public ChaDiagnosisMsgKey getCause()
  {
    return valueOf(name() + "_CAUSE");
  }

  public ChaDiagnosisMsgKey getAction()
  {
    return valueOf(name() + "_ACTION");
  }
}
