package oracle.rat.tfa.entity;

import com.sleepycat.persist.model.Persistent;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;

import oracle.rat.tfa.util.Output;

/**
 * The machine this process runs on. It has no table of its own; it is persisted only as a field
 * of the entities that record where they were made (FileEntity), so a stored Host keeps the host
 * name it was made with. It travels with a FileEntity a collector streams to its receiver.
 */
@Persistent
public class Host implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Looked up once per process; the name of the machine does not change while it runs.
	 */
	private static volatile String localHostname = null;

	private String hostname;

	public Host() {
		hostname = lookupLocalHostname();
	}

	/**
	 * The host name as InetAddress reports it for this machine.
	 */
	public String getHostname() {
		return hostname;
	}

	/**
	 * When the own name does not resolve, InetAddress cannot report it, and the loopback name is
	 * used instead.
	 */
	private static String lookupLocalHostname() {
		String name = localHostname;
		if (name != null) {
			return name;
		}
		String failure = null;
		synchronized (Host.class) {
			if (localHostname == null) {
				try {
					localHostname = InetAddress.getLocalHost().getHostName();
				} catch (UnknownHostException e) {
					localHostname = InetAddress.getLoopbackAddress().getHostName();
					failure = e.getMessage();
				}
			}
			name = localHostname;
		}
		// Printed only once the name is set, since printing may itself ask for the host name.
		if (failure != null) {
			Output.print("Host : cannot resolve the local host name, using " + name + " : " + failure);
		}
		return name;
	}
}
