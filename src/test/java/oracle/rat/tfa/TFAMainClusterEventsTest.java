/*
 * Starts the daemon in this JVM on a home with a clusterware home and CHA notification, auto
 * collection and diagnostic collection turned on. Mail goes to a GreenMail SMTP server on a free
 * local port, and the event file is named by a system property. The test appends one CHA incident
 * for another node and one for this host. It then expects one mail about this host, log lines for
 * both events, and a single auto collection.
 */
package oracle.rat.tfa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import javax.mail.internet.MimeMessage;

import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.util.TfaTestHome;

import org.junit.AfterClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * Cluster events from TFAMain's real start on a home whose CRS_HOME is the clusterware stand-in:
 * ClusterEventViewer reads them through the oracle.clsce stand-in from the file named by
 * clsce.eventFile. With chaNotification, chaAutoCollect and firediagcollect on, a CHA incident of this host is
 * traced, mailed to the chatfa address (GreenMail on 127.0.0.1) and collected; one of another
 * host is only traced.
 */
public class TFAMainClusterEventsTest {

	/**
	 * Static so the cleanup stops the mail server even when the test fails.
	 */
	private static GreenMail smtp;

	@AfterClass
	public static void stopSmtpServer() {
		if (smtp != null) {
			smtp.stop();
		}
	}

	@Test
	public void chaIncidentOfThisHostIsTracedMailedAndCollectedAndOneOfAnotherHostOnlyTraced() throws Exception {
		// Port 0 picks a free port; the socket is closed so GreenMail can bind it.
		ServerSocket s = new ServerSocket(0);
		int smtpPort = s.getLocalPort();
		s.close();
		smtp = new GreenMail(new ServerSetup(smtpPort, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();

		// nanoTime in the path gives the clusterware home a fresh directory on each run.
		File home = TfaTestHome.layOut("tfamain-cha", "CRS_HOME=" + new File("target/it/tfamain-cha-crs-" + System.nanoTime()).getAbsolutePath());
		// Points the daemon's mail at the local SMTP server.
		Files.write(new File(home, "internal/smtp.properties").toPath(),
				("smtp.host=127.0.0.1\nsmtp.port=" + smtpPort + "\n").getBytes());
		TfaTestHome.setConfig(home, "chaNotification", "true");
		TfaTestHome.setConfig(home, "chaAutoCollect", "true");
		TfaTestHome.setConfig(home, "scantraceLevel", "3");
		TfaTestHome.setConfig(home, "firediagcollect", "true");
		TfaTestHome.setConfig(home, "minTimeForAutoDiagCollection", "1");
		// Appended straight to config.properties rather than set through setConfig.
		Files.write(new File(home, "internal/config.properties").toPath(), "chatfaNotificationAddress=grid@example.com\n".getBytes(),
				StandardOpenOption.APPEND);
		// The empty event file exists before the daemon starts, and clsce.eventFile points to it.
		File events = new File(home.getParentFile(), "events.txt");
		events.createNewFile();
		// Set before TFAMain.main, since the daemon runs in this JVM and reads the property there.
		System.setProperty("clsce.eventFile", events.getPath());
		TFAMain.main(new String[] { home.getPath() });
		String host = new Host().getHostname().trim();

		// The template takes the date and the host name; the other node's event is written first.
		String event = "CHA_INCIDENT_STATE_CHANGE PROBLEM_KEY=HOST_MEMORY_PRESSURE TARGET_NAME=cluster1 TARGET_TYPE=clusterware"
				+ " STATE=ABNORMAL TIMESTAMP=%s HOST_NAME=%s\n";
		String now = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
		Files.write(events.toPath(), (String.format(event, now, "othernode") + String.format(event, now, host)).getBytes(),
				StandardOpenOption.APPEND);

		MimeMessage[] mails = smtp.getReceivedMessages();
		// Polls up to 60 × 0.5 s = 30 s for the first mail.
		for (int i = 0; i < 60 && mails.length < 1; i++) {
			Thread.sleep(500);
			mails = smtp.getReceivedMessages();
		}
		// Exactly one mail: the other node's event is not mailed.
		assertEquals(1, mails.length);
		assertEquals("TFA CHA Event Host memory pressure on " + host, mails[0].getSubject());
		assertEquals("grid@example.com", mails[0].getAllRecipients()[0].toString());

		String log = "";
		// Only log files whose names start with tfa. are read.
		for (File f : new File(home, "log").listFiles((d, n) -> n.startsWith("tfa."))) {
			log += new String(Files.readAllBytes(f.toPath()));
		}
		assertTrue(log, log.contains("Problem     : Host memory pressure"));
		assertTrue(log, log.contains("++++ CHA Event from othernode Not " + host + " ++++"));

		// TrimZipHandler waits minTimeForAutoDiagCollection, then 30 s for more events
		String auto = "";
		// Polls up to 40 × 2 s = 80 s for an auto collection.
		for (int i = 0; i < 40 && !auto.contains("!Auto Collection!"); i++) {
			Thread.sleep(2000);
			auto = TfaTestHome.owner(home, "printcollections:");
		}
		assertTrue(auto, auto.contains("!Auto Collection!"));
		// With limit -1, trailing empty strings are kept, so the count is the number of pieces
		// minus one; "a!Auto Collection!b" gives 2 pieces, which is 1 collection.
		assertEquals(auto, 1, auto.split("!Auto Collection!", -1).length - 1);
		// The collection did not cause a second mail.
		assertEquals(1, smtp.getReceivedMessages().length);
	}
}
