/*
 * Sets up and starts message consumption on a receiver host. The constructor derives the metadata
 * index directory from the configured repository and this host's name and opens a MetadataSearcher
 * on it. It also seeds four counters in the receiver configuration to 0 when they are absent. run
 * then computes the data index directory and hands it, with the base directory, searcher and home
 * path, to MessageConsumer.getInstance. The constructor that takes arguments must be used before
 * run, because run depends on msearcher.
 */
package oracle.rat.tfa.receiver;

import java.io.File;

import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.util.ConfigManager;

public class Consumer implements Runnable {
    public String baseDir;
    public MetadataSearcher msearcher;
    public MetadataIndexer mindexer;
    public String tfa_home;

    public Consumer() {
    }

    public Consumer(String bdir, String tfa_home) {
        this.baseDir = bdir;
        this.tfa_home = tfa_home;
        String repository = RGlobal.kvStr.get("r.repository");
        String hostname = new Host().getHostname().trim();
        // Example on Unix: repository "/r" and host "h1" give
        // "/r/receiver/h1/index/metadataindex".
        String MetaIndex =
            repository.trim() + File.separator + "receiver" + File.separator +
            hostname + File.separator + "index" +
            File.separator + "metadataindex";
        String DataIndex =
            repository.trim() + File.separator + "receiver" + File.separator +
            hostname + File.separator + "index" +
            File.separator + "dataindex";
        msearcher = new MetadataSearcher(MetaIndex);
        mindexer = null;
        // Setting up start message sequence numbers - metadata topic & index topic
        if (ConfigManager.getFromRConfigPropertiesFile("r.m_seq_no") ==
            null) {
            ConfigManager.set("r.m_seq_no", "0", "INTEGER");
        }
        if (ConfigManager.getFromRConfigPropertiesFile("r.m_line_num") ==
            null) {
            ConfigManager.set("r.m_line_num", "0", "INTEGER");
        }
        if (ConfigManager.getFromRConfigPropertiesFile("r.i_seq_no") ==
            null) {
            ConfigManager.set("r.i_seq_no", "0", "INTEGER");
        }
        if (ConfigManager.getFromRConfigPropertiesFile("r.i_line_num") ==
            null) {
            ConfigManager.set("r.i_line_num", "0", "INTEGER");
        }
    }

    @Override
    public void run() {
        String repository =
            RGlobal.kvStr.get("r.repository").trim();
        String dataIndexDir =
            repository + File.separator + "receiver" + File.separator +
            new Host().getHostname().trim() + File.separator + "index" +
            File.separator + "dataindex";
        System.out.println("Starting consumer thread");
        // The consumer's work happens inside MessageConsumer.getInstance, on whatever thread calls
        // run.
        MessageConsumer.getInstance(baseDir, msearcher, dataIndexDir, tfa_home);
    }

    public void closeMeta() {
        // Requires mindexer to be assigned first; the constructor sets it to null.
        this.mindexer.close();
    }

    public static void main(String args[]) {
    }
}
