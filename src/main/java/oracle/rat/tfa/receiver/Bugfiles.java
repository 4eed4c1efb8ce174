package oracle.rat.tfa.receiver;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import oracle.rat.tfa.util.FileHelper;
import oracle.rat.tfa.util.Output;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;

/**
 * Sends the files of a bug (a directory of files on the receiver, or one file) to the receiver's
 * consumer, which stores and indexes them under the bug's name like data from a collector node.
 * Several files are sent at once by the given number of threads.
 */
public class Bugfiles {

	private static final int CHUNK_SIZE = 512 * 1024;

	private String fileName;
	private int numThreads;

	public Bugfiles(String fileName, int numThreads) {
		this.fileName = fileName;
		this.numThreads = numThreads;
	}

	/**
	 * Returns when every file has been sent.
	 */
	public void sendToReceiver() {
		final File base = new File(fileName);
		if (!base.exists()) {
			Output.printTrace("Bugfiles: " + fileName + " does not exist", 1);
			return;
		}
		final String bug = base.getName();
		List<File> files = new ArrayList<File>();
		if (base.isDirectory()) {
			Collection<File> found = FileUtils.listFiles(base, TrueFileFilter.INSTANCE, TrueFileFilter.INSTANCE);
			files.addAll(found);
		} else {
			files.add(base);
		}
		Output.printTrace("Bugfiles: sending " + files.size() + " files of " + bug + " with " + numThreads + " threads", 3);

		ExecutorService pool = Executors.newFixedThreadPool(Math.max(1, numThreads));
		for (final File f : files) {
			pool.execute(new Runnable() {
				public void run() {
					String name = base.isDirectory() ? base.toPath().relativize(f.toPath()).toString() : f.getName();
					sendFile(bug, name, f);
				}
			});
		}
		pool.shutdown();
		try {
			while (!pool.awaitTermination(60, TimeUnit.SECONDS)) {
				Output.printTrace("Bugfiles: still sending files of " + bug, 3);
			}
		} catch (InterruptedException e) {
			Output.printTrace("Bugfiles: interrupted while sending files of " + bug, 1);
			pool.shutdownNow();
			Thread.currentThread().interrupt();
		}
		Output.printTrace("Bugfiles: done sending files of " + bug, 3);
	}

	/**
	 * The file goes in pieces of at most 512 KiB; each piece carries its own start offset and the
	 * start offset of the piece before it, as the collector sends them.
	 */
	private void sendFile(String bug, String name, File f) {
		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(f, "r");
			long length = raf.length();
			String lastModified = Long.toString(f.lastModified());
			String size = Long.toString(length);
			long offset = 0;
			long prevOffset = 0;
			long chunkid = 1;
			do {
				int len = (int) Math.min(CHUNK_SIZE, length - offset);
				byte[] buffer = new byte[len];
				raf.seek(offset);
				raf.readFully(buffer);
				// A piece that would end inside a character ends before it, and the next piece starts there.
				if (offset + len < length) len = FileHelper.wholeCharacterLength(buffer);
				SendToKafka.send(bug, name, new String(buffer, 0, len), offset, prevOffset, chunkid, len, null, null,
						"NA", "NA", lastModified, size);
				prevOffset = offset;
				offset += len;
				chunkid++;
			} while (offset < length);
		} catch (IOException e) {
			Output.printTrace("Bugfiles: failed to send " + f + ": " + e.getMessage(), 1);
		} finally {
			try {
				if (raf != null) {
					raf.close();
				}
			} catch (IOException e) {
				Output.printTrace("Bugfiles: close of " + f + " failed", 1);
			}
		}
	}
}
