package oracle.rat.tfa;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.util.TfaTestHome;

import org.junit.Test;

/**
 * The DB-utility schedules from TFAMain's real start on a new home with the shipped catalogs: the
 * schedule thread runs bin/tfactl.pl for this server's disks and network interfaces and indexes
 * what it reports, the score thread keeps its ping document, and the purge thread removes records
 * older than tfaDbUtlPurgeAge (3600 s as shipped).
 */
public class TFAMainDbUtlTest {

	@Test
	public void thisServersFiguresAreIndexedAndOlderRecordsPurged() throws Exception {
		File home = TfaTestHome.layOut("tfamain-dbutl");
		TFAMain.main(new String[] { home.getPath() });
		String host = new Host().getHostname().trim();

		// a disk record of two hours ago, as an earlier run would have left it
		String old = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date(System.currentTimeMillis() - 7200000L));
		TfaTestHome.owner(home, "indexElement:-json_TFAARGSEP_{\"data_type\":\"server_disk\",\"hostname\":\""
				+ host + "\",\"timestamp\":" + old + ",\"filesystem\":\"/dev/gone\",\"mount\":\"/gone\",\"size_kb\":1}");
		String search = "indexSearch:-local_TFAARGSEP_-json_TFAARGSEP_";
		assertTrue(TfaTestHome.owner(home, search + "{\"data_type\":\"server_disk\"}").contains("/dev/gone"));

		// the catalogs are read, the first schedule run comes 90 s after the start, the first purge 60-90 s
		String root = "\"mount\":\"/\",";
		String disks = "";
		for (int i = 0; i < 36 && !(disks.contains(root) && !disks.contains("/dev/gone")); i++) {
			Thread.sleep(5000);
			disks = TfaTestHome.owner(home, search + "{\"data_type\":\"server_disk\"}");
		}
		assertTrue(disks, disks.contains(root) && disks.contains("\"hostname\":\"" + host + "\""));
		assertTrue(disks, !disks.contains("/dev/gone"));
		String network = TfaTestHome.owner(home, search + "{\"data_type\":\"server_network\"}");
		assertTrue(network, network.contains("\"interface\":\"lo\""));
		String ping = TfaTestHome.owner(home, search + "{\"data_type\":\"scorethread_ping\"}");
		assertTrue(ping, ping.contains("\"hostname\":\"" + host + "\""));
	}
}
