/*
 * Turns JSON records into Lucene documents and writes them to either an in-memory RAMDirectory or
 * a filesystem index paired with a taxonomy index that holds facet categories. Each record is
 * walked with a streaming JsonParser, and nested keys become dotted field names. Per-field flags,
 * read from the shared schema in IndexGlobals.indexSchema and cached per data type, decide whether
 * a value becomes a text, keyword, stored-only, indexed-only or faceted field. indexElement reads
 * command-line options, creates the shared instance through setInstance, indexes a file, one
 * record or a changed record, and then calls commit. A constructor must open the writers before
 * any indexing method runs.
 */
package oracle.rat.tfa.index;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

import javax.json.Json;
import javax.json.stream.JsonParser;

import oracle.rat.tfa.receiver.CaseInsensitiveWhitespaceAnalyzer;
import oracle.rat.tfa.type.SchemaFields;
import oracle.rat.tfa.util.JSONUtil;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.xml.IndexSchemaXMLReader;

import org.apache.lucene.analysis.core.WhitespaceAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.document.NumericDocValuesField;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.facet.FacetField;
import org.apache.lucene.facet.FacetsConfig;
import org.apache.lucene.facet.taxonomy.directory.DirectoryTaxonomyWriter;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.RAMDirectory;

public class TFAIndexer {
    /**
     * Set only by the single-argument constructor, and set back to null if its writer cannot be
     * opened.
     */
    private RAMDirectory IMIndex = null;
    /**
     * Filesystem index path; the two-argument constructor derives the taxonomy path from it by
     * appending "_t", so "/data/idx" pairs with "/data/idx_t".
     */
    private String indexLoc = null;
    private String tfa_home = null;
    private String taxonomyIndexLoc = null;
    /**
     * Shared by both setups: the RAM setup stores its writer here too, and every indexing method
     * writes through it.
     */
    private IndexWriter writer = null;
    private FacetsConfig facetConfig = null;
    private DirectoryTaxonomyWriter taxonomyWriter = null;
    /**
     * When true, indexRecord passes each document through facetConfig and taxonomyWriter, which
     * only the taxonomy setup creates; setIMIndexWriter turns it off.
     */
    public boolean createFacets = true;

    //In-memory cache of field flags per data type
    private HashMap<String,HashMap<String,String>> flagHash = new HashMap<String,HashMap<String,String>>();

    //RAMDirectory Constructor
    public TFAIndexer(String tfa_Home) {
        // In-memory variant: the schema is read from resources/indexSchema.xml under tfa_Home only
        // when no earlier instance has loaded it, and the RAM writer setup turns facets off.
        tfa_home = tfa_Home;
        IMIndex = new RAMDirectory();
        setIMIndexWriter();
        if ( null == IndexGlobals.indexSchema) {
            IndexGlobals.indexSchema = new HashMap<>();
            IndexSchemaXMLReader.processXML(tfa_Home+File.separator+"resources"+File.separator+"indexSchema.xml", IndexGlobals.indexSchema);
        }
    }


    /**
     * Filesystem variant: the schema is loaded before the writers open, and createFacets keeps its
     * default of true, so indexRecord relies on the taxonomy writer opened last.
     */
    public TFAIndexer(String tfa_Home,String indexLocation) {
        indexLoc = indexLocation;
        tfa_home = tfa_Home;
        taxonomyIndexLoc = indexLocation + "_t";
        if ( null == IndexGlobals.indexSchema) {
            IndexGlobals.indexSchema = new HashMap<>();
            IndexSchemaXMLReader.processXML(tfa_Home+File.separator+"resources"+File.separator+"indexSchema.xml", IndexGlobals.indexSchema);
        }
        setIndexWriter();
        setTaxonomyIndexWriter();
    }

    /**
     * Synchronized, so concurrent callers create at most one shared indexer; a later call with
     * other paths keeps the first instance and ignores its arguments.
     */
    public static synchronized void setInstance(String tfaHome, String indexLoc) {
        if (IndexGlobals.dataIndexer == null) {
            IndexGlobals.dataIndexer = new TFAIndexer(tfaHome, indexLoc);
        }
    }

    public void setIndexLoc(String indexLocation) {
        this.indexLoc = indexLocation;
    }

    public String getIndexLoc() {
        return this.indexLoc;
    }

    public void setTaxonomyIndexLoc(String taxIndexLocation) {
        this.taxonomyIndexLoc = taxIndexLocation;
    }

    public String getTaxonomyIndexLoc() {
        return this.taxonomyIndexLoc;
    }

    public void setWriter(IndexWriter irWriter) {
        this.writer = irWriter;
    }

    public IndexWriter getWriter() {
        return this.writer;
    }

    /**
     * CREATE mode starts the RAM index empty; if opening fails, IMIndex becomes null, so
     * getIMIndex returns null and createFacets is left unchanged.
     */
    public void setIMIndexWriter(){
        //Setup RAM Directory Writer and Directory
        WhitespaceAnalyzer analyzer = new WhitespaceAnalyzer();
        IndexWriterConfig iwConfig = new IndexWriterConfig(analyzer);
        try {
            iwConfig.setOpenMode(IndexWriterConfig.OpenMode.CREATE);
            writer = new IndexWriter(IMIndex, iwConfig);
            // No taxonomy writer exists for the RAM index, so indexRecord must add documents
            // without building facets.
            createFacets = false;
        } catch (Exception e) {
            IMIndex = null;
            Output.print("Exception while openning IM Index writer");
            e.printStackTrace();
        }
    }

    public RAMDirectory getIMIndex() {
        return this.IMIndex;
    }

    /**
     * Requires indexLoc to be set first. CREATE_OR_APPEND keeps documents already in the
     * directory. If opening fails, writer stays null, and later addDocument calls fail inside the
     * indexing methods' own catch blocks.
     */
    public void setIndexWriter() {
        //Setup Standard File system Writer and Directory
        FSDirectory dir = null;
        try {
            dir = FSDirectory.open(Paths.get(indexLoc));
            //Case-insensitive analyzer for non facet fields
            CaseInsensitiveWhitespaceAnalyzer analyzer = new CaseInsensitiveWhitespaceAnalyzer();
            IndexWriterConfig iwConfig = new IndexWriterConfig(analyzer);
            iwConfig.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
            // Buffered documents are flushed to a new segment once they reach 16 MB, and each
            // segment's files are packed into one compound file.
            iwConfig.setRAMBufferSizeMB(16);
            iwConfig.setUseCompoundFile(true);
            // A write.lock left behind would make the IndexWriter constructor fail, so it is
            // removed first, unless a live writer still holds it. A missing lock is the normal
            // case and is only traced.
            try {
                Output.printTrace("Deleting lock on index directory if exists", 3);
                // Acquiring and then at once releasing the lock shows that no live writer holds
                // it; if the lock is held, the generic catch below reports that and the file is
                // not deleted.
                dir.obtainLock(IndexWriter.WRITE_LOCK_NAME).close();
                dir.deleteFile("write.lock");
            }
            catch (NoSuchFileException ne) {
                Output.printTrace("Index lock file does not exist", 1);
            }
            catch (Exception e) {
                Output.print("Failed to delete lock file on index directory");
                e.printStackTrace();
            }
            writer = new IndexWriter(dir, iwConfig);
        } catch (Exception ex) {
            Output.print("Exception while opening Index writer");
            ex.printStackTrace();
        }


    }

    /**
     * Opens the taxonomy directory at taxonomyIndexLoc, which must be set first; the default
     * FacetsConfig treats every facet dimension as flat and single-valued.
     */
    public void setTaxonomyIndexWriter() {
        //Setup Taxonomy File Writer and Directory
        FSDirectory taxonomyDir = null;
        try {
            taxonomyDir = FSDirectory.open(Paths.get(taxonomyIndexLoc));
            taxonomyWriter = new DirectoryTaxonomyWriter(taxonomyDir);
            facetConfig = new FacetsConfig();
        } catch (Exception e) {
            Output.print("Exception while opening Taxonomy Index writer");
            e.printStackTrace();
        }
    }

    /**
     * An empty changed-fields list makes the comparison below build its lookup from the whole
     * record.
     */
    public void indexChangedRecord(String jsonDoc) {
        indexChangedRecord(jsonDoc, "");
    }

    /**
     * The record is wrapped as {"Result":[...]} so parseJSONToHash can be reused; element 0 of its
     * list is the incoming record. jsonChangedFields must not be null, because equals is called on
     * it.
     */
    public void indexChangedRecord(String json, String jsonChangedFields) {
        String tfa_JSON = "{\"Result\":["+json+"]}";
        List<HashMap<String, String>> tfa_JSONHash = TFAIndexUtils.parseJSONToHash(tfa_JSON);
        boolean fullRecord = false;

        if ( jsonChangedFields.equals("")) {
            jsonChangedFields = "value";
            fullRecord = true;
        }

        // Only the "value" entry is compared later; other fields play no part in the skip
        // decision.
        String searchKey = (tfa_JSONHash.get(0)).get("value");

        tfa_JSON = TFAIndexUtils.parseHashToJSON(tfa_JSONHash.get(0), jsonChangedFields, fullRecord);

        //Fetch latest available Entity from index
        TFAIndexSearcher tfaIndexSearcher = new TFAIndexSearcher(tfa_home, indexLoc);
        // A new searcher is built over indexLoc on each call to find the latest indexed record
        // that matches the lookup JSON.
        String tfa_JSONFORMATTED = tfaIndexSearcher.fetchLatestRecord(tfa_JSON);
        tfa_JSONHash = TFAIndexUtils.parseJSONToHash(tfa_JSONFORMATTED);
        Output.printTrace("indexChangedRecord: Comparing Values: "+(tfa_JSONHash.get(0)).get("value") + " => "+ searchKey, 3);
        // Skips indexing only when a stored record exists and its "value" equals the incoming one
        // ignoring case; for example, an incoming "Up" against a stored "UP" is skipped, while a
        // missing or empty result leads to indexing.
        if (!tfa_JSONHash.get(0).isEmpty() && (tfa_JSONHash.get(0)).get("value") != null && ((tfa_JSONHash.get(0)).get("value")).equalsIgnoreCase(searchKey)) {
            Output.printTrace("indexChangedRecord: Skipping JSON for indexing: Values are same", 3);
        } else {
            Output.printTrace("indexChangedRecord: Indexing JSON: Different values or No value found", 3);
            indexRecord(json);
        }

    }

    //Index MD Record - no facets
    public void indexMDRecord(String jsonDoc) {
        // Walks the JSON in the same way as indexRecord but adds values without lowercasing,
        // facets or doc values, stamps no itimestamp, and writes to writer whether or not
        // createFacets is set.
        String fieldName = null;
        String keyName = "";
        Field.Store fieldStore = Field.Store.YES;
        Field field = null;
        String flags = "Z";
        String dataType = null;
        JsonParser parser = Json.createParser(new StringReader(jsonDoc));

        try {
            Document doc;
            Output.printTrace("JSON MD Record for index - " + jsonDoc, 3);
            if (null == jsonDoc) return;
            doc = new Document();
            StoredField intField = null;
            // Holds the key that opened each object or array; the outermost object pushes null
            // because no key exists yet, which is why the prefix loop starts at index 1.
            Stack stack = new Stack();
            int level = 0;
            String prefix = "";
            // Objects inside an array are not pushed, so their keys take the array's name as
            // prefix: {"list":[{"k":"v"}]} leaves the stack as [null,"list"] and yields key
            // "list.k".
            boolean inArray = false;

            while (parser.hasNext()) {
                JsonParser.Event event = parser.next();
                switch (event) {
                    case START_OBJECT:
                        if (!inArray) {
                            stack.push(fieldName);
                            level++;
                        }
                        break;
                    case END_OBJECT:
                        if (!inArray) {
                            stack.pop();
                            level--;
                        }
                        break;
                    case START_ARRAY:
                        stack.push(fieldName);
                        inArray = true;
                        break;
                    case END_ARRAY:
                        stack.pop();
                        inArray = false;
                        break;
                    case KEY_NAME:
                        fieldStore = Field.Store.YES;
                        fieldName = parser.getString();
                        Output.printTrace("Field Name - " + fieldName, 3);
                        // Inside the outermost object level is 1 and the stack is [null], so
                        // top-level keys get an empty prefix; {"a":{"b":"x"}} yields "a.b".
                        if (level > 0) {
                            prefix = "";
                            for (int i = 1; i < stack.toArray().length; i++) {
                                prefix = prefix + stack.toArray()[i] + ".";
                            }
                            keyName = prefix.replaceFirst("^\\.", "") + fieldName;
                            Output.printTrace("Key Name - " + prefix + fieldName, 3);
                        } else keyName = fieldName;

                        // Flags are only looked up after a data_type value has been seen. Keys
                        // read earlier keep the previous flags, which start as "Z" (a stored
                        // StringField). Each data type and key pair calls getFlags at most once
                        // per instance.
                        if (null != dataType) {
                            if (flagHash.containsKey(dataType)) {
                                if (flagHash.get(dataType).containsKey(keyName))
                                    flags = flagHash.get(dataType).get(keyName);
                                else {
                                    flags = getFlags(dataType, keyName);
                                    flagHash.get(dataType).put(keyName, flags);
                                }
                            } else {
                                flags = getFlags(dataType, keyName);
                                flagHash.put(dataType, new HashMap<String, String>());
                                flagHash.get(dataType).put(keyName, flags);
                            }
                            Output.printTrace("Flags for field " + keyName + " - " + flags,3);
                        }


                        break;
                    case VALUE_STRING:
                        String string = parser.getString();
                        // Any key whose dotted name contains "data_type", nested ones included,
                        // switches the data type used for the keys that follow.
                        if (keyName.contains("data_type")) {
                            dataType = string;
                        }
                        // fieldStore is reset to YES at every key, so an indexed-only flag affects
                        // only this one value. An empty string is indexed as the literal "NULL".
                        if (flags.contains("I")) fieldStore = Field.Store.NO;
                        if (string.isEmpty()) string = "NULL";
                        Output.printTrace("STRING:Value of Field " + keyName + " - " + string, 3);
                        // S gives a stored, unsearchable field; T gives a tokenized TextField; any
                        // other flag gives a StringField indexed as one exact term.
                        if (flags.contains("S")) field = new StoredField(keyName, string);
                        else {
                            if (flags.contains("T")) field = new TextField(keyName, string, fieldStore);
                            else field = new StringField(keyName, string, fieldStore);
                        }

                        doc.add(field);
                        break;
                    case VALUE_NUMBER:
                        // getLong truncates a decimal, so 3.7 is indexed as 3; the LongPoint
                        // serves range queries and the StoredField returns the value in results.
                        Long longVal = parser.getLong();
                        Output.printTrace("NUMBER:Value of Field " + keyName + " - " + longVal, 3);
                        LongPoint lp = new LongPoint(keyName, longVal);
                        intField = new StoredField(keyName, longVal);
                        doc.add(lp);
                        doc.add(intField);
                        break;
                    // Boolean and null values are traced only and add no field to the document.
                    case  VALUE_FALSE:
                        Output.printTrace("BOOLEANT:Value of Field " + keyName + " - " + "FALSE", 3);
                        break;
                    case  VALUE_TRUE:
                        Output.printTrace("BOOLEANF:Value of Field " + keyName + " - " + "TRUE", 3);
                        break;
                    case VALUE_NULL:
                        Output.printTrace("NULL:Value of Field " + keyName + " - " + "NULL", 3);
                        break;
                    default:
                        Output.printTrace("Field value is not standard - " + keyName, 3);

                }
            }
            Output.printTrace("Document - "+doc.toString(),3);
            // Added without FacetsConfig.build, so documents from this method never reach the
            // taxonomy.
            writer.addDocument(doc);
        } catch (Exception e) {
            Output.printTrace("Failed to add document to the index", 1);
            e.printStackTrace();
        }

    }


    /**
     * Differs from indexMDRecord in four ways: it lowercases indexed string terms while storing
     * the original text, adds facet and doc-value fields, stamps an indexing time, and builds
     * facets through the taxonomy when createFacets is true.
     */
    public void indexRecord(String jsonDoc) {
        String fieldName = null;
        String keyName = "";
        Field.Store fieldStore = Field.Store.YES;
        StoredField field = null;
        String flags = "Z";
        String dataType = null;
        boolean timestampExists = false;
        JsonParser parser = Json.createParser(new StringReader(jsonDoc));

        try {
            Document doc;
            Output.printTrace("JSON Record for index - " + jsonDoc, 3);
            if (null == jsonDoc) return;
            doc = new Document();
            StoredField intField = null;
            Stack stack = new Stack();
            int level = 0;
            String prefix = "";
            boolean inArray = false;

            while (parser.hasNext()) {
                JsonParser.Event event = parser.next();
                switch (event) {
                    case START_OBJECT:
                      if (!inArray) { 
                        stack.push(fieldName);
                        level++;
                      } 
                        break;
                    case END_OBJECT:
                       if (!inArray) {     
                        stack.pop();
                        level--;
                       }
                        break;
                    case START_ARRAY:
                         stack.push(fieldName);
                         inArray = true;
                        break;
                    case END_ARRAY:
                         stack.pop();
                         inArray = false;
                         break;
                    case KEY_NAME:
                        fieldStore = Field.Store.YES;
                        fieldName = parser.getString();
                        Output.printTrace("Field Name - " + fieldName, 3);
                        // Checks the bare key name, so a nested key such as "meta.timestamp" also
                        // counts and stops the default timestamp from being added below.
                        if (fieldName.equals("timestamp")) timestampExists = true;
                        if (level > 0) {
                            prefix = "";
                            for (int i = 1; i < stack.toArray().length; i++) {
                                prefix = prefix + stack.toArray()[i] + ".";
                            }
                            keyName = prefix.replaceFirst("^\\.", "") + fieldName;
                            Output.printTrace("Key Name - " + prefix + fieldName, 3);
                        } else keyName = fieldName;

                        if (null != dataType) {
                            if (flagHash.containsKey(dataType)) {
                                if (flagHash.get(dataType).containsKey(keyName))
                                    flags = flagHash.get(dataType).get(keyName);
                                else {
                                    flags = getFlags(dataType, keyName);
                                    flagHash.get(dataType).put(keyName, flags);
                                }
                            } else {
                                flags = getFlags(dataType, keyName);
                                flagHash.put(dataType, new HashMap<String, String>());
                                flagHash.get(dataType).put(keyName, flags);
                            }
                            Output.printTrace("Flags for field " + keyName + " - " + flags,3);
                        }


                        break;
                    case VALUE_STRING:
                        String string = parser.getString();
                        if (keyName.contains("data_type")) {
                            dataType = string;
                        }
                        if (flags.contains("I")) fieldStore = Field.Store.NO;
                        if (string.isEmpty()) string = "NULL";
                        Output.printTrace("STRING:Value of Field " + keyName + " - " + string, 3);
                        //Stored copy of the value, none for indexed-only fields
                        field = null;
                        if (flags.contains("S")) field = new StoredField(keyName, string);
                        else {
                            if (flags.contains("T")) {
                                // The searchable term is lowercased while the stored copy keeps
                                // its case: "Up" is matched by "up" but is returned as "Up".
                                doc.add(new TextField(keyName, string.toLowerCase(), Field.Store.NO));
                                if (fieldStore != Field.Store.NO) field = new StoredField(keyName, string);
                            } else {
                                doc.add(new StringField(keyName, string.toLowerCase(), Field.Store.NO));
                                if (fieldStore != Field.Store.NO) field = new StoredField(keyName, string);
                            }
                        }

                        if (field != null) doc.add(field);
                        // The facet keeps the original-case value and uses the dotted key as its
                        // dimension; with the default FacetsConfig, a second value for the same
                        // faceted key in one document makes build fail, and the record is not
                        // added.
                        if (flags.contains("F")) {
                            doc.add(new FacetField(keyName, string));
                        }

                        break;
                    case VALUE_NUMBER:
                        Long longVal = parser.getLong();
                        Output.printTrace("NUMBER:Value of Field " + keyName + " - " + longVal, 3);
                        LongPoint lp = new LongPoint(keyName, longVal);
                        intField = new StoredField(keyName, longVal);
                        doc.add(lp);
                        doc.add(intField);
                        if (flags.contains("F")) {
                            // Adds a per-document numeric value under the same name, for faceted
                            // numeric fields that need counting or sorting by value.
                            doc.add(new NumericDocValuesField(keyName, longVal));
                        }
                        break;
                    case  VALUE_FALSE:
                        Output.printTrace("BOOLEANT:Value of Field " + keyName + " - " + "FALSE", 3);
                        break;
                    case  VALUE_TRUE:
                        Output.printTrace("BOOLEANF:Value of Field " + keyName + " - " + "TRUE", 3);
                        break;
                    case VALUE_NULL:
                        Output.printTrace("NULL:Value of Field " + keyName + " - " + "NULL", 3);
                        break;
                    default:
                        Output.printTrace("Field value is not standard - " + keyName, 3);

                }
            }
            // Current local time formatted as 17 digits and parsed as a long, so numeric order
            // follows time order; a time of 14:05:09.042 supplies the trailing digits 140509042.
            Long itimestamp = Long.parseLong(new SimpleDateFormat("yyyyMMddHHmmssSSS").format(Calendar.getInstance().getTime()));
            LongPoint itimestampLP = new LongPoint("itimestamp", itimestamp);
            intField = new StoredField("itimestamp", itimestamp);
            doc.add(itimestampLP);
            doc.add(intField);
            // Records without their own timestamp key get the indexing time as timestamp, so a
            // timestamp range query can match every record.
            if (!timestampExists) {
                LongPoint timestampLP = new LongPoint("timestamp", itimestamp);
                intField = new StoredField("timestamp", itimestamp);
                doc.add(timestampLP);
                doc.add(intField);
            }
            Output.printTrace("DOCUMENT CONTENT: " + doc.toString(), 3);
            if (!createFacets) writer.addDocument(doc);
            else {
                // build replaces the FacetFields with taxonomy-backed fields and adds any new
                // categories to taxonomyWriter; those categories persist only when the taxonomy is
                // committed too.
                Document facetsDoc = facetConfig.build(taxonomyWriter, doc);
                writer.addDocument(facetsDoc);
            }
        } catch (Exception e) {
            Output.printTrace("Failed to add document to the index", 1);
            e.printStackTrace();
        }

    }

    public String getFlags(String dataType,String keyName)    {
        String flags="Z";
        if (null != IndexGlobals.indexSchema) {
            if (IndexGlobals.indexSchema.containsKey(dataType)) {
                HashMap<String, SchemaFields> dtFieldHash = IndexGlobals.indexSchema.get(dataType).getFields();
                SchemaFields fieldHash = null;
                //Use the field's schema entry, or the wildcard entry if the field is not listed
                if (dtFieldHash.containsKey(keyName) || dtFieldHash.containsKey("*")) {
                    fieldHash = dtFieldHash.containsKey(keyName) ? dtFieldHash.get(keyName) : dtFieldHash.get("*");
                    if (fieldHash.getFieldType().equals("TextField")) flags += "T";
                    else {
                        if (fieldHash.getFieldType().equals("LongPoint")) flags += "L";
                    }

                    if (fieldHash.getIsIndexed() && !fieldHash.getIsStored()) flags += "I";
                    else {
                        if (!fieldHash.getIsIndexed() && fieldHash.getIsStored()) flags += "S";
                    }

                    if (fieldHash.getIsFaceted()) flags += "F";
                } else {
                    fieldHash = dtFieldHash.get("*");
                }
            }
        }
        return flags;
    }


    public IndexWriter getIndexWriter() {
        return writer;
    }

    public DirectoryTaxonomyWriter getTaxonomyIndexWriter() {
        return taxonomyWriter;
    }


    public void commit() {
        try {
            // The taxonomy is committed before the main index.
            if ( null != taxonomyWriter ) taxonomyWriter.commit();
            // With the taxonomy committed first, a committed main index never refers to facet
            // categories that are missing from the committed taxonomy.
            if ( null != writer) writer.commit();
        } catch (Exception e) {
            Output.printTrace("Failed to commit changes to index", 1);
            e.printStackTrace();
        }

    }


    public void closeIndexWriter() {
        try {
            // If closing the main writer throws, the taxonomy writer is not closed, because both
            // calls share one try block.
            if ( null != writer ) writer.close();
            if ( null != taxonomyWriter) taxonomyWriter.close();
        } catch (Exception e) {
            Output.printTrace("Failed to close index writer", 1);
            e.printStackTrace();
        }

    }

    /**
     * The first non-empty line decides the format for the whole file. In per-line mode each line
     * is indexed on its own, and a bad line fails only inside indexRecord. In multi-line mode all
     * lines are joined with no separator and indexed as one record. One commit follows the whole
     * file.
     */
    public void indexJSONFile(String jsonFile) {
        BufferedReader br = null;
        String line = null;
        int fileType = 0;
        String bigjsonStr = "";
        try {
            br = new BufferedReader(new FileReader(jsonFile));
            while ((line = br.readLine()) != null) {
                if (line.length() == 0) continue;
                //Identify JSON format from the first non-empty line
                if (fileType == 0) {
                    if (JSONUtil.isJSONValid(line)) {
                        fileType = 1; //One JSON record per line
                    } else {
                        fileType = 2; //JSON spread over several lines
                    }
                    Output.printTrace("File Content type - "+fileType,3);
                }
                if ( fileType == 1 ) {
                    indexRecord(line);
                }
                else if ( fileType == 2 ) {
                    // Joining without newlines is safe for JSON, since line breaks between tokens
                    // are only whitespace.
                    bigjsonStr += line;
                }
            }
            if ( ! bigjsonStr.equals("")) {
                indexRecord(bigjsonStr);
            }
            commit();
        } catch (Exception e) {
            Output.printTrace("Exception while indexing file - "+jsonFile,1);
            e.printStackTrace();
        } finally {
            if (null != br) {
                try {
                    br.close();
                } catch (IOException ioe) {
                    Output.printTrace("Failed to close file - "+jsonFile,1);
                }
            }
        }
    }


    //Check if arguments received via commandline Options
    public static void indexElement(String[] args) {
        // Each option takes the next argument as its value. The names contain no regex symbols, so
        // matches acts as an exact comparison. For -indexChanges, the literal "null" leaves the
        // field list empty, which gives a full-record comparison.
        String jsonFile = null;
        String jsonDoc = null;
        String indexloc = null;
        String tfaHome = null;
        boolean changesOnly = false;
        String changedFields ="";
        int i = 0;
        Output.printTrace("Args Length: "+args.length, 3);

        // Each option takes the next argument as its value; an option given last has none and is
        // reported as invalid.
        while (i < args.length) {
            if ( args[i].matches("-indexloc") && i+1 < args.length ) {
                indexloc = args[i+1];
                Output.printTrace("Index Location: "+indexloc, 3);
                i += 2;
            }
            else if ( args[i].matches("-tfahome") && i+1 < args.length ) {
                tfaHome = args[i+1];
                Output.printTrace("TFAHome Location: "+tfaHome, 3);
                i += 2;
            }
            else if ( args[i].matches("-jsonFile") && i+1 < args.length ) {
                jsonFile = args[i+1];
                Output.printTrace("Json File Location: "+jsonFile, 3);
                i += 2;
            } else if ( args[i].matches("-indexChanges") && i+1 < args.length ) {
                changesOnly = true;
                if ( ! args[i+1].equals("null")) {
                    changedFields = args[i+1];
                }
                Output.printTrace("Index Only Changes: "+changesOnly+" with fields: "+changedFields, 3);
                i += 2;
            }
            else if (args[i].matches("-json") && i+1 < args.length ) {
                jsonDoc = args[i+1];
                Output.printTrace("Json String: "+jsonDoc, 3);
                i += 2;
            }
            else {
                Output.printTrace("Invalid argument: "+args[i], 1);
                i++;
            }

        }

        // Both -indexloc and -tfahome are required. -jsonFile takes priority over -json, and
        // -indexChanges has effect only together with -json.
        if (null != indexloc && null != tfaHome ) {

            // If this process already holds an indexer, the existing one is reused with its
            // original paths.
            setInstance(tfaHome,indexloc);
            if ( jsonFile != null) {
                IndexGlobals.dataIndexer.indexJSONFile(jsonFile);
            } else if ( jsonDoc != null ) {
                if ( changesOnly ) {
                    IndexGlobals.dataIndexer.indexChangedRecord(jsonDoc, changedFields);
                    // Each single record is committed here, while indexJSONFile commits by itself;
                    // the writers stay open, and the commit is what makes the record durable.
                    IndexGlobals.dataIndexer.commit();
                } else {
                    IndexGlobals.dataIndexer.indexRecord(jsonDoc);
                    IndexGlobals.dataIndexer.commit();
                }
            }
        } else {
            System.out.println("Please enter proper values for indexloc & jsonFile");
        }


    }


    /**
     * Command-line entry point; all option handling happens in indexElement.
     */
    public static void main(String[] args) throws IOException {
        indexElement(args);
    }

}
