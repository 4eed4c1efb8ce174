package oracle.rat.tfa.receiver;

import java.util.ArrayList;

import oracle.rat.tfa.util.Output;

/**
 * Hands a record of file data to the receiver's own consumer in this process (no message broker
 * is involved). The record becomes the header lines MessageConsumer parses (NODENAME:, FILETYPE:,
 * ... FILENAME:) followed by the content, which MessageConsumer appends to the node's copy of the
 * file and notes for the indexer.
 */
public class SendToKafka {

	private static final Object lock = new Object();

	/**
	 * The consumer keeps the current record in shared fields, so records are passed one at a time.
	 * Nothing is stored when the receiver's consumer has not been started.
	 */
	public static void send(String source, String name, String value, long currentOffset, long prevOffset,
			long chunkid, long chunkSize, String args, String filetype, String firsttime, String lasttime,
			String lastmodified, String filesize) {
		ArrayList<String> lines = new ArrayList<String>();
		lines.add("NODENAME:" + source);
		lines.add("FILETYPE:" + filetype);
		lines.add("FIRSTTIME:" + firsttime);
		lines.add("LASTTIME:" + lasttime);
		lines.add("LASTMODIFIED:" + lastmodified);
		lines.add("FILESIZE:" + filesize);
		lines.add("CURRENTOFFSET:" + currentOffset);
		lines.add("PREVOFFSET:" + prevOffset);
		lines.add("CHUNKID:" + chunkid);
		lines.add("CHUNKSIZE:" + chunkSize);
		lines.add("FILENAME:" + name);
		if (args != null) {
			lines.add(args);
		}
		if (value != null) {
			lines.add(value);
		}

		synchronized (lock) {
			MessageConsumer consumer = MessageConsumer.get_Instance();
			if (consumer == null) {
				Output.printTrace("SendToKafka: receiver consumer is not running, data of " + source + ":" + name + " not stored", 1);
				return;
			}
			Output.printTrace("SendToKafka: " + source + ":" + name + " offset " + currentOffset + " chunk " + chunkid, 3);
			consumer.process(lines);
		}
	}
}
