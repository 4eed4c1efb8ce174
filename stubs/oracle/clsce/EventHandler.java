/*
 * Stand-in for the clusterware event subscription library (oracle.clsce), which no package
 * registry serves: the subscriber's callback (ClusterEventViewer implements it).
 */
package oracle.clsce;

public interface EventHandler
{
  void handleEvent(Event event, int flags);
}
