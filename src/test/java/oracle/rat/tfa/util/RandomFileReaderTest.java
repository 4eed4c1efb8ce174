/*
 * Builds a CRS alert log of five events, one a day at 10:00, each followed by an indented line,
 * and checks createTrimmedFile against time ranges. Expected output is whole events joined, so
 * continuation lines stay with their stamped line.
 */
package oracle.rat.tfa.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;

import oracle.rat.tfa.entity.FileEntity;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The trimming of a collected log to the requested time range, which finds its start and end
 * offsets with RandomFileReader's binary search by timestamp.
 */
public class RandomFileReaderTest
{
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void home() throws Exception
	{
		TfaTestHome.create(tmp.getRoot());
	}

	/**
	 * day must be a single digit for the date to read 2024-03-0N; only days 1 to 5 are used.
	 */
	private static String event(int day)
	{
		return "2024-03-0" + day + " 10:00:00.000 [CRSD(77)]CRS-2765: event of day " + day + "\n"
				+ "  detail of day " + day + "\n";
	}

	private static String trim(FileEntity fe, String from, String to) throws Exception
	{
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		// A new folder for each trim, so the three trimmed files never overwrite one another.
		File out = tmp.newFolder();
		FileEntity trimmed = fe.createTrimmedFile(f.parse(from), f.parse(to), out, true);
		return new String(Files.readAllBytes(new File(trimmed.getFileName()).toPath()), StandardCharsets.US_ASCII);
	}

	@Test
	public void trimmedLogHoldsTheEventsOfTheRangeWithTheirContinuationLines() throws Exception
	{
		File dir = tmp.newFolder("grid", "diag", "crs", "node1", "crs", "trace");
		File log = new File(dir, "alert.log");
		StringBuilder all = new StringBuilder();
		for (int day = 1; day <= 5; day++) {
			all.append(event(day));
		}
		Files.write(log.toPath(), all.toString().getBytes(StandardCharsets.US_ASCII));
		FileEntity fe = new FileEntity(log);
		fe.setFileType();

		// The start equals day 2's time and day 2 is kept, so the start is inclusive; day 3 at
		// 10:00 is before 12:00.
		assertEquals(event(2) + event(3), trim(fe, "2024-03-02 10:00", "2024-03-03 12:00"));
		// A range from before the file up to exactly day 1's 10:00 keeps day 1, so the end is
		// inclusive too.
		assertEquals(event(1), trim(fe, "2024-02-01 00:00", "2024-03-01 10:00"));
		// Starting a minute after day 3 drops it; an end past the file keeps days 4 and 5.
		assertEquals(event(4) + event(5), trim(fe, "2024-03-03 10:01", "2024-04-01 00:00"));
	}
}
