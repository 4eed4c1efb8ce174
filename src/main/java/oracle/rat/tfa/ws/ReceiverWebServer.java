package oracle.rat.tfa.ws;

import java.net.InetSocketAddress;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Runs the web application in args[0] (its WEB-INF/web.xml maps ReceiverWebService) in Jetty on
 * 127.0.0.1, port args[1]. The servlet reads ${catalina.base}/r.properties, so the JVM is started
 * with -Dcatalina.base=<tfaHome>/tomcat.
 */
public class ReceiverWebServer
{
  public static void main(String[] args) throws Exception
  {
    Server server = new Server(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])));
    server.setHandler(new WebAppContext(args[0], "/"));
    server.start();
    server.join();
  }
}
