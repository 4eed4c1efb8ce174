/*
 * Runs IndexSchemaXMLReader.main on tfa_home/resources/indexSchema.xml with System.out captured.
 * It then checks that the output prints one Schema: line for each <schema element of the file,
 * along with each field's type and its indexed and stored flags.
 */
package oracle.rat.tfa.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class IndexSchemaXMLReaderMainTest
{
	/**
	 * Counts non-overlapping matches, and MULTILINE lets ^ match after every newline.
	 */
	private static int count(String regex, String text)
	{
		Matcher m = Pattern.compile(regex, Pattern.MULTILINE).matcher(text);
		int n = 0;
		while (m.find()) {
			n++;
		}
		return n;
	}

	@Test
	public void printsEverySchemaOfTheShippedFileWithItsFields() throws Exception
	{
		String schemaXml = "tfa_home/resources/indexSchema.xml";
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		PrintStream old = System.out;
		System.setOut(new PrintStream(buf, true));
		try {
			IndexSchemaXMLReader.main(new String[] { schemaXml });
		} finally {
			System.setOut(old);
		}
		// Carriage returns are dropped so the expected newline-separated texts match whatever line
		// separator println uses.
		String out = buf.toString().replace("\r", "");

		assertEquals(count("<schema ", new String(Files.readAllBytes(Paths.get(schemaXml)))), count("^Schema: ", out));
		assertTrue(out, out.contains("Schema: event\nOutput Fields: timestamp,hostname,name,content,source,database,instance\n"));
		assertTrue(out, out.contains("FieldName: content\nFieldType: TextField\nIs Indexed: true\nIs Stored: true\n"));
		// search strings are indexed for matching but their pattern text is not kept
		assertTrue(out, out.contains("FieldName: pattern\nFieldType: TextField\nIs Indexed: true\nIs Stored: false\n"));
	}
}
