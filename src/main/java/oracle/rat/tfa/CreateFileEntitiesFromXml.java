/*
 * Reads an inventory file line by line and turns each file block into a FileEntity.
 * getFileEntities keeps the block being filled in one local variable: a start line opens a new
 * entity, and each field line inside it goes through setField, which maps the tag to a setter and
 * converts numbers and dates (toDate). The end line keeps the entity if it has a file name. Lines
 * outside a block are skipped, and a value that does not parse leaves its field unset without
 * stopping the read.
 */
package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.util.Output;

/**
 * Rebuilds FileEntity objects from an inventory file written by FileEntity.dumpXML: one
 * "< file>" ... "< /file>" block per file with one "<tag>value</tag>" line per field. That file
 * is not well-formed XML (a blank in the file tags, values not escaped), so it is read line by
 * line. The word "null" stands for a field that had no value.
 */
public class CreateFileEntitiesFromXml {

    /**
     * Group 1 is the tag and group 2 the text. The back-reference makes the closing tag match the
     * opening one, so "<size>1024</size>" gives ("size", "1024") while "<size>1024</lines>" is not
     * a field line and is skipped.
     */
    private static final Pattern FIELD = Pattern.compile("^\\s*<(\\w+)>(.*)</\\1>\\s*$");
    private static final Pattern FILE_START = Pattern.compile("^\\s*<\\s*file\\s*>\\s*$");
    private static final Pattern FILE_END = Pattern.compile("^\\s*<\\s*/\\s*file\\s*>\\s*$");

    /**
     * Opened only when getFileEntities runs; each call reads the file again from the start.
     */
    private String xmlFile;

    public CreateFileEntitiesFromXml(String xmlFile) {
        this.xmlFile = xmlFile;
    }

    /**
     * A file that cannot be read gives the entities read so far.
     */
    public Vector<FileEntity> getFileEntities() {
        Vector<FileEntity> entities = new Vector<FileEntity>();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(xmlFile));
            String line;
            // The entity of the block being read. It is null between blocks, so stray field lines
            // are ignored, and a second start line before an end line drops the unfinished entity.
            FileEntity fe = null;
            while ((line = reader.readLine()) != null) {
                if (FILE_START.matcher(line).matches()) {
                    fe = new FileEntity();
                } else if (FILE_END.matcher(line).matches()) {
                    // A block without a file_name line is dropped. A missing short name is taken
                    // from the last path element, so "/u01/app/alert.log" gives "alert.log".
                    if (fe != null && fe.getFileName() != null) {
                        if (fe.getShortName() == null) {
                            fe.setShortName(new File(fe.getFileName()).getName());
                        }
                        entities.add(fe);
                    }
                    fe = null;
                } else if (fe != null) {
                    Matcher m = FIELD.matcher(line);
                    if (m.matches()) {
                        setField(fe, m.group(1), m.group(2));
                    }
                }
            }
        } catch (IOException e) {
            // An error part-way keeps the entities completed before it; the block being read at
            // that moment is lost.
            Output.print("CreateFileEntitiesFromXml : IOException reading " + xmlFile + ": " + e.getMessage());
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                Output.print("CreateFileEntitiesFromXml : Exception while closing " + xmlFile + ": " + e.getMessage());
            }
        }
        Output.printTrace("CreateFileEntitiesFromXml : " + entities.size() + " file entities read from " + xmlFile, 3);
        return entities;
    }

    private void setField(FileEntity fe, String tag, String text) {
        // The literal text "null" becomes a Java null, so the string setters receive null rather
        // than the word.
        String value = text.equals("null") ? null : text;
        try {
            // Tags are compared case-sensitively; an unknown tag matches no branch and is ignored.
            if (tag.equals("file_name")) {
                fe.setFileName(value);
            } else if (tag.equals("file_type")) {
                fe.setFileType(value);
            } else if (tag.equals("size")) {
                // "null" gives a null size here, while a non-numeric text throws and is caught
                // below.
                fe.setFileSize(value == null ? null : Long.valueOf(value));
            } else if (tag.equals("database")) {
                fe.setDatabase(value);
            } else if (tag.equals("cluster")) {
                fe.setCluster(value);
            } else if (tag.equals("instance")) {
                fe.setInstance(value);
            } else if (tag.equals("component")) {
                fe.setComponent(value);
            } else if (tag.equals("base_directory")) {
                fe.setBaseDirectory(value);
            } else if (tag.equals("last_modified")) {
                fe.setLastModified(toDate(value));
            } else if (tag.equals("hostname")) {
                // Without a host name the entity answers with the local host, as one made from a
                // local file does.
                fe.setHostName(value != null ? value : new Host().getHostname().trim());
            } else if (tag.equals("lines")) {
                // The int and long fields pass "null" on as null, and the parse methods throw
                // NumberFormatException for it, so the catch below leaves these fields at their
                // defaults.
                fe.setNumberOfLines(Integer.parseInt(value));
            } else if (tag.equals("first_timestamp")) {
                fe.setFirstTimestamp(toDate(value));
            } else if (tag.equals("last_timestamp")) {
                fe.setLastTimestamp(toDate(value));
            } else if (tag.equals("sampling_rows_first")) {
                fe.setSamplingRowNumberFirst(Integer.parseInt(value));
            } else if (tag.equals("sampling_rows_last")) {
                fe.setSamplingRowNumberLast(Integer.parseInt(value));
            } else if (tag.equals("date_pattern")) {
                fe.setDatePattern(value);
            } else if (tag.equals("sample_size")) {
                fe.setSamplingSize(Integer.parseInt(value));
            } else if (tag.equals("use_df_only")) {
                // Boolean.parseBoolean gives false for anything but "true" in any case, null
                // included, so this field never throws.
                fe.setUseDfOnly(Boolean.parseBoolean(value));
            } else if (tag.equals("keep_header_lines")) {
                fe.setKeepHeaderLines(Long.parseLong(value));
            }
        } catch (NumberFormatException e) {
            // Only the bad field is skipped; the other fields of the block still apply.
            Output.printTrace("CreateFileEntitiesFromXml : bad value for " + tag + " : " + text, 1);
        }
    }

    /**
     * Dates are written with Date.toString, for example "Tue Mar 05 14:02:11 UTC 2024".
     */
    private static Date toDate(String value) {
        if (value == null) {
            return null;
        }
        try {
            // A new formatter is made on each call because SimpleDateFormat keeps parse state
            // between calls. Locale.US makes the English day and month names parse under any
            // default locale.
            return new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(value);
        } catch (ParseException e) {
            Output.printTrace("CreateFileEntitiesFromXml : bad date " + value, 1);
            // An unparsable date leaves the field null rather than dropping the entity.
            return null;
        }
    }
}
