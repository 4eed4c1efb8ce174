/*
 * Starts a GreenMail SMTP server on a free local port and, in this JVM, a daemon whose
 * smtp.properties names that port, then sends testmail through CommandLine as the daemon owner.
 * First two addresses must each get the mail; then the server is stopped and the test waits for
 * the daemon to log the failed send in its syserrorout files.
 */
package oracle.rat.tfa.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import oracle.rat.tfa.TFAMain;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * testmail through the daemon to an SMTP server (GreenMail) on 127.0.0.1, named in
 * internal/smtp.properties; with the server stopped, the failure goes to the daemon's log.
 */
public class NotificationTest {

	private static File home;
	private static GreenMail smtp;

	@BeforeClass
	public static void startSmtpServerAndDaemon() throws Exception {
		// Asks the system for a free port and releases it so GreenMail can bind it.
		ServerSocket s = new ServerSocket(0);
		int smtpPort = s.getLocalPort();
		s.close();
		smtp = new GreenMail(new ServerSetup(smtpPort, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		home = TfaTestHome.layOut("mail");
		// Written before TFAMain.main, because the daemon reads the SMTP host and port from this
		// file.
		Files.write(new File(home, "internal/smtp.properties").toPath(),
				("smtp.host=127.0.0.1\nsmtp.port=" + smtpPort + "\n").getBytes());
		TFAMain.main(new String[] { home.getPath() });
	}

	@AfterClass
	public static void stopSmtpServer() {
		smtp.stop();
	}

	private static String testmail(String to) throws Exception {
		return TfaTestHome.owner(home, "testmail:" + to);
	}

	@Test
	public void testmailArrivesForTwoAddressesAndWithoutServerTheDaemonLogsTheFailure() throws Exception {
		String out = testmail("ann@example.com,bob@example.com");
		assertTrue(out, out.contains("Successfully sent mail to ann@example.com,bob@example.com"));
		MimeMessage[] mails = smtp.getReceivedMessages();
		// Delivery can trail the command's reply, so it polls up to 60 times every 500 ms, about
		// 30 s, for both messages.
		for (int i = 0; i < 60 && mails.length < 2; i++) {
			Thread.sleep(500);
			mails = smtp.getReceivedMessages();
		}
		assertEquals(2, mails.length);
		for (MimeMessage m : mails) {
			assertEquals("Test Mail From TFA", m.getSubject());
			assertEquals("This is test Message from TFA", GreenMailUtil.getBody(m).trim());
			// GreenMail keeps one copy per recipient, so the two messages are one mail, each
			// listing both addresses in To.
			assertArrayEquals(new Object[] { "ann@example.com", "bob@example.com" },
					Arrays.stream(m.getRecipients(Message.RecipientType.TO)).map(Object::toString).toArray());
		}

		smtp.stop();
		testmail("carl@example.com");
		String log = "";
		// The failure is logged after testmail returns, so every file whose name starts with
		// syserrorout is reread and joined on each try, for up to about 30 s.
		for (int i = 0; i < 60 && !log.contains("Notification : Failed to send mail to carl@example.com"); i++) {
			Thread.sleep(500);
			log = "";
			for (File f : new File(home, "log").listFiles((d, n) -> n.startsWith("syserrorout"))) {
				log += new String(Files.readAllBytes(f.toPath()));
			}
		}
		assertTrue(log, log.contains("Notification : Failed to send mail to carl@example.com"));
	}
}
