/*
 * Stand-in for the clusterware event subscription library (oracle.clsce), which no package
 * registry serves: one event, its type and its name=value data.
 */
package oracle.clsce;

import java.util.Map;

public class Event
{
  private final String type;
  private final Map<String, String> dataMap;

  public Event(String type, Map<String, String> dataMap)
  {
    this.type = type;
    this.dataMap = dataMap;
  }

  public String getType()
  {
    return type;
  }

  public Map<String, String> getDataMap()
  {
    return dataMap;
  }
}
