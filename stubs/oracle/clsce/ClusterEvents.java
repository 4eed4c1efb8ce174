/*
 * Stand-in for the clusterware event subscription library (oracle.clsce), which no package
 * registry serves. Only the members that ClusterEventViewer calls.
 */
package oracle.clsce;

public interface ClusterEvents
{
  void subscribe(String filter, EventHandler handler, int flags) throws ClusterEventsException;

  void waitEvent(int timeoutMs) throws ClusterEventsException;

  boolean isConnected();

  void unsubscribe();
}
