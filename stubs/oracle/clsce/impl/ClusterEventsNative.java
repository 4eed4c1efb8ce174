/*
 * Stand-in for the native clusterware event connection (oracle.clsce.impl), which no package
 * registry serves. The events come from a local file named by the system property
 * "clsce.eventFile": one event per line, "TYPE KEY=value KEY=value ...". Each waitEvent hands
 * the lines appended since the last call to the subscriber. The connection is lost when the
 * file is removed.
 */
package oracle.clsce.impl;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;

import oracle.clsce.ClusterEvents;
import oracle.clsce.ClusterEventsException;
import oracle.clsce.Event;
import oracle.clsce.EventHandler;

public class ClusterEventsNative implements ClusterEvents
{
  private final String eventFile;
  private String filter;
  private EventHandler handler;
  private int flags;
  private long offset = 0;
  private boolean connected;

  public ClusterEventsNative(int mode) throws ClusterEventsException
  {
    eventFile = System.getProperty("clsce.eventFile");
    if (eventFile == null || !new java.io.File(eventFile).isFile())
    {
      throw new ClusterEventsException("No cluster event source: set clsce.eventFile to an existing file");
    }
    connected = true;
  }

  public void subscribe(String filter, EventHandler handler, int flags) throws ClusterEventsException
  {
    this.filter = filter == null ? "" : filter;
    this.handler = handler;
    this.flags = flags;
  }

  public void waitEvent(int timeoutMs) throws ClusterEventsException
  {
    if (!connected || handler == null)
    {
      return;
    }
    try (RandomAccessFile raf = new RandomAccessFile(eventFile, "r"))
    {
      raf.seek(offset);
      String line;
      while ((line = raf.readLine()) != null)
      {
        Event event = parse(line.trim());
        if (event != null && (filter.isEmpty() || event.getType().startsWith(filter)))
        {
          handler.handleEvent(event, flags);
        }
      }
      offset = raf.getFilePointer();
    }
    catch (IOException e)
    {
      connected = false;
    }
  }

  private static Event parse(String line)
  {
    if (line.isEmpty())
    {
      return null;
    }
    String[] words = line.split("\\s+");
    Map<String, String> data = new HashMap<String, String>();
    for (int i = 1; i < words.length; i++)
    {
      int eq = words[i].indexOf('=');
      if (eq > 0)
      {
        data.put(words[i].substring(0, eq), words[i].substring(eq + 1));
      }
    }
    return new Event(words[0], data);
  }

  public boolean isConnected()
  {
    return connected;
  }

  public void unsubscribe()
  {
    handler = null;
    connected = false;
  }
}
