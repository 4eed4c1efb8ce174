package oracle.rat.tfa.receiver;

import java.io.Serializable;

import oracle.rat.tfa.entity.FileEntity;

/**
 * One record a collector streams to the receiver after "transferdata": a piece of a file's
 * content with its position, or a command (args) for a file. TransferData reads these objects
 * and hands the content on to SendToKafka, or runs the command.
 */
public class TFAMessage implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Host the data comes from. */
	public String source;
	/** Full path of the file on the source host. */
	public String name;
	/** Content of this piece of the file; null for a command. */
	public String value;
	public Long currentOffset;
	public Long prevOffset;
	public Long chunkid;
	public Long chunkSize;
	/** Command such as "COMMAND:MOVETO=file"; null for data. */
	public String args;
	/** type~component~instance~database~cluster of the file. */
	public String filetype;
	public FileEntity fe;

	/**
	 * Content of a file sent whole, with no position information: it counts as the first and only
	 * chunk, starting at offset 0.
	 */
	public TFAMessage(String source, String name, String value) {
		this(source, name, value, 0L, 0L, 1L, (long) (value == null ? 0 : value.length()), null, null);
	}

	/**
	 * A command for the file name on the receiver.
	 */
	public TFAMessage(String source, String name, String value, String args) {
		this.source = source;
		this.name = name;
		this.value = value;
		this.args = args;
	}

	public TFAMessage(String source, String name, String value, Long currentOffset, Long prevOffset,
			Long chunkid, Long chunkSize, String filetype, FileEntity fe) {
		this.source = source;
		this.name = name;
		this.value = value;
		this.currentOffset = currentOffset;
		this.prevOffset = prevOffset;
		this.chunkid = chunkid;
		this.chunkSize = chunkSize;
		this.filetype = filetype;
		this.fe = fe;
	}
}
