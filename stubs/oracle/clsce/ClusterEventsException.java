/*
 * Stand-in for the clusterware event subscription library (oracle.clsce), which no package
 * registry serves: the error raised when the event source cannot be reached.
 */
package oracle.clsce;

public class ClusterEventsException extends Exception
{
  public ClusterEventsException(String message)
  {
    super(message);
  }
}
