/*
 * Runs as a background indexer over a metadata directory of record files. Each semicolon-separated
 * record line names a node, a collected file, its classification and a byte chunk; the chunk is
 * read, split into lines, and each line becomes a JSON document that JsonIndexer writes into a
 * Lucene index and a facet taxonomy index. Line timestamps come from per-filetype pattern
 * documents fetched through MetadataSearcher, or from a built-in list of date formats.
 * Per-record-file progress lives in record_file_hash.txt, and the last timestamp per node:file
 * lives in receiverhash.txt. The constructor opens both writers, run() loops until terminate()
 * sets finished, and terminate() closes the writers and saves the timestamps.
 */
package oracle.rat.tfa.receiver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonWriter;
import javax.json.stream.JsonParser;

import oracle.rat.tfa.util.Output;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.facet.FacetsConfig;
import org.apache.lucene.facet.taxonomy.directory.DirectoryTaxonomyWriter;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

public class IndexerReceiverApache implements Runnable {
	/**
	 * Renders dates as 17-digit yyyyMMddHHmmssSSS strings. Parsed as long, these become Time_f and
	 * ITime_f, and their numeric order follows time order.
	 */
	private SimpleDateFormat rdft;
	private SimpleDateFormat ft;
	/**
	 * Built-in date regexes, paired index by index with the SimpleDateFormat patterns in dList.
	 * createUnmatchedJson tries them in list order.
	 */
	private List<Pattern> pList;
	private List<String> dList;
	private	int count = 0;
	/**
	 * Set by terminate() from another thread and volatile so run() sees the change. run() reads it
	 * only before each pass over the record files.
	 */
	private volatile boolean finished = false;
	private Calendar cal;
	private SimpleDateFormat format;
	/**
	 * curr and prev hold the last parsed line time. getJson and createUnmatchedJson share them and
	 * set both on a successful parse.
	 */
	private Date curr;
	private Date prev;
    private java.util.regex.Pattern tp;
    private Matcher match;
	private Document doc;
	private IndexWriter writer;
	private File indexPath;
	private Map <String,Field> facetFields_msg;
	private Map <String,Field> facetFields_doc;
	private Map <String, Field> fields_msg;
	private Map <String, Field> fields_doc;
	private FacetsConfig config;
	private MetadataSearcher msearcher;
	private MetadataIndexer mindexer;
	private Map<String,ArrayList<Document>> docsmap = null;
	private JsonIndexer jsonindexer;
    private DirectoryTaxonomyWriter taxoWriter;
    /**
     * Maps a pattern document's "critical" level to the Eventtype_f label that getJson writes. It
     * is filled in the constructor.
     */
    private HashMap<String,String> event_types;
    /**
     * Every component seen in a FILETYPE value during run(). Entries are only ever added.
     */
    private Set<String> components;
    /**
     * Hosts that already have a Host metadata document from this instance. The set is held in
     * memory only, so a new instance indexes each host again.
     */
    private Map<String,Integer> hosts;
    /**
     * Maps the key "node:filename" to that file's last known line time as an rdft string. It is
     * loaded from receiverhash.txt in the constructor, saved there by terminate(), and updated by
     * getJson, createUnmatchedJson and run().
     */
    private Map<String,String> files;
    private SearchJsonReceiver datasearcher;
    private String dindex;
    ArrayList<Document> patlist;
    /**
     * Per-filetype cache of pattern documents from MetadataSearcher, filled on first use by
     * getJson. Nothing here ever refreshes an entry, so pattern changes reach it only in a new
     * instance.
     */
    HashMap <String, ArrayList<Document>> patmap;
    /**
     * Properties file mapping each record file name to the number of its lines that run() has
     * already consumed.
     */
    private String tfar_record_map_file = null;

    public final String FDC="DATACENTER";
    public boolean started = false;
	private String tfar_record_dir = null;
	private String tfa_home = null;

    /**
     * Only sets up state and opens the index; no record is read until run() is called. The
     * repository root comes from RGlobal.kvStr under "r.repository".
     */
    public IndexerReceiverApache(String tf, MetadataSearcher mds, String indexdir) {
    	Output.printTrace("creating IndexerReceiverApache object", 1);
        String tfa_receiver_dir =  tf + File.separator +"receiver";
        String repository = RGlobal.kvStr.get("r.repository");
		this.tfa_home = tf;
        String tfa_receiver_tfar_dir = repository + File.separator + "receiver" + File.separator + "metadata";
        // Record files are read from repository/receiver/metadata when that directory can be
        // created or already exists. Otherwise they are read straight from repository/receiver.
        if(new File(tfa_receiver_tfar_dir).mkdir()) {
        	tfar_record_dir = tfa_receiver_tfar_dir;
        }else if(new File(tfa_receiver_tfar_dir).exists()) {
            tfar_record_dir = tfa_receiver_tfar_dir;
        }else{
        	tfar_record_dir = repository + File.separator + "receiver"; 
        }
        tfar_record_map_file = tf + File.separator + "receiver" + File.separator + "internal" + File.separator +"record_file_hash.txt";
    	pList = new ArrayList<Pattern>();
    	dList = new ArrayList<String>();
    	cal = Calendar.getInstance();
    	format = new SimpleDateFormat(); 
    	ft  = new SimpleDateFormat();
    	match = null;
    	prev = new Date();
    	curr = new Date();
    	hosts = new HashMap<String,Integer>();
        // Timestamps saved by an earlier terminate(). Without this file the files map starts
        // empty, and line times fall back to the current time until lines yield one.
        String initial_file = tfa_receiver_dir +  File.separator +"internal"+ File.separator +"receiverhash.txt";
        if(new File(initial_file).exists()) {
        	Output.printTrace("file read_hash_from_file", 3);
        	files=read_hash_from_file(initial_file);
        	Output.printTrace("hash:"+files, 3);
        }else {
        	files = new HashMap<String,String>();
        }
        components = new HashSet<String>();
        patlist = new ArrayList<>();
        patmap = new HashMap<String, ArrayList<Document>>();
        // indexPath must be set before setStart(), which derives the taxonomy directory from it.
        indexPath = new File(indexdir);
        rdft = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        // Each facet dimension is stored under its own index field, and every dimension except
        // _mfname is hierarchical. JsonIndexer receives this config in setStart, so the config
        // must be complete before that call.
        config = new FacetsConfig();
        config.setIndexFieldName("_mpath","facet_path");
        config.setIndexFieldName("_mdash","facet_dpath");
        config.setIndexFieldName("_mcpath","facet_cpath");
        config.setIndexFieldName("_mepath","facet_epath");
        config.setIndexFieldName("_mhhost","facet_host");
        config.setIndexFieldName("_mhftype","facet_ftype");
        config.setIndexFieldName("_mfname","Filename_p");
        config.setIndexFieldName("_mcluster","facet_cluster");
        config.setHierarchical("_mpath", true);
        config.setHierarchical("_mdash", true);
        config.setHierarchical("_mcpath", true);
        config.setHierarchical("_mepath", true);
        config.setHierarchical("_mhhost", true);
        config.setHierarchical("_mhftype", true);
        config.setHierarchical("_mcluster", true);
        setStart(indexdir);
        this.dindex = indexdir;
        doc = new Document();
        msearcher = mds;
        mindexer = null;
        docsmap = new HashMap<>();
        datasearcher = datasearcher;
        event_types =new HashMap<String,String>();
        event_types.put("1","Error");
        event_types.put("2","Warn");
        event_types.put("3","Info");
        event_types.put("100","Change");
        event_types.put("101","Error");
        // Fills pList and dList in matching order so the same index selects a regex and its
        // format.
        initialize_patterns(pList,dList);
    }

    /**
     * Opens the main index at path and the taxonomy index at the sibling directory indexPath +
     * "_t", then builds JsonIndexer over both writers so every document goes through the same
     * pair. The writer appends to an existing index, buffers up to 16 MB before flushing and
     * writes compound segment files.
     */
    private void setStart(String path) {
        try {
        	Output.printTrace("Opening the index - " + path, 3);
        	Directory dir = FSDirectory.open(Paths.get(path));
            CaseInsensitiveWhitespaceAnalyzer analyzer = null;
            String indexPath1 = indexPath.toString() + "_t";
            File indexFile = new File(indexPath1);
            Directory taxoDir = FSDirectory.open(Paths.get(indexPath1));
            
            analyzer = new CaseInsensitiveWhitespaceAnalyzer();
            IndexWriterConfig iwc = null;
            iwc = new IndexWriterConfig(analyzer);
            
            iwc.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
            iwc.setRAMBufferSizeMB(16.0);
            iwc.setUseCompoundFile(true);
            // Any write.lock left by an earlier process is deleted first so that IndexWriter can
            // open, unless a live writer still holds it. When there is no lock file the
            // IOException is only traced.
            try{
            	dir.obtainLock(IndexWriter.WRITE_LOCK_NAME).close();
            	dir.deleteFile("write.lock");
            } catch (IOException e){
            	Output.printTrace("Deleting writer lock", 3);
            } 

            writer = new IndexWriter(dir, iwc);
            taxoWriter = new DirectoryTaxonomyWriter(taxoDir);
            // The empty commits leave both indexes on disk as valid, empty indexes before the
            // first document arrives.
            writer.commit();
            taxoWriter.commit();
            datasearcher = new SearchJsonReceiver(path);

            jsonindexer = new JsonIndexer(writer,taxoWriter,config);
        } catch (IOException e) {
            // The failure is only printed, so writer, taxoWriter and jsonindexer stay null.
            System.out.println(Thread.currentThread().getId() + "Indexer::Failed to created Indexer");
            e.printStackTrace();
        }
    }

    /**
     * Thread body. It returns only when finished is seen at the top of a pass, or when an
     * exception leaves the loop.
     */
    public void run() {
        started = true;
        String nodename = "NODE";
        String filename = "FILENAME";
        String currentoffset = "0";
        String prevoffset = "0";
        String chunkid = "0";
        String chunksize = "0";
        int datatailLen = 0;
        String filetype = null;
        String firstTime = null;
        String lastTime = null;
        String lastModified = null;
        String fileSize = null;
        String component = null;
        String instance = null;
        String database = null;
        String dc = null;
        String cluster = null;
        String collection = null;
        String rnode = null;
        String tfarFile = null;
        String content = null;
        String err_msg = null;
        long numlines = 0;
        int numbytes = 0;
        String[] data_sample = null;
        Map<String, String> tfar_record_hash = null;
        // Progress per record file name as a line count stored as a string. After a restart,
        // reading resumes after the last saved checkpoint, and lines read after that checkpoint
        // are read again.
        if(!new File(tfar_record_map_file).exists()){
        	tfar_record_hash = new HashMap<String, String>();
        	Output.printTrace("record hash file "  + tfar_record_map_file + "not found", 3);
        }else{
        	tfar_record_hash = read_hash_from_file(tfar_record_map_file) ;

        }
		BufferedReader reader = null;
		int lcount = 0;

        try {
            while (!finished) {
            	// The directory is listed again on every outer pass, so files that arrive later
            	// get picked up. Each file is read from the top and the lines already counted are
            	// skipped.
            	// Only the record files: the directory also holds the clients' .dusage files
            	File[] tfar_records = new File(tfar_record_dir).listFiles((d, name) -> name.startsWith("tfarrecordmeta_"));
            	for(File f : tfar_records){
            		Output.printTrace(f.getName(), 3);
            	}
            	// listFiles gives no defined order, so the files are taken in whatever order the
            	// platform returns. If the directory cannot be listed, listFiles returns null and
            	// this loop throws, which ends the thread through the catch below.
            	for(File tfar_record_f : tfar_records){
            		// A new reader per file on every pass. The finally block also closes reader,
            		// which covers the one still open when an exception ends the thread.
            		reader = new LineNumberReader(new FileReader(tfar_record_f));
                	String fname = tfar_record_f.getName();
	            	if(!tfar_record_hash.containsKey(fname)) tfar_record_hash.put(fname, "0");
            		String i_line_s = tfar_record_hash.get(fname);
            		Output.printTrace("got i_line_s: " + i_line_s + " for file: " + fname, 3);
            		int i_line = Integer.parseInt(i_line_s);
            		// skip the lines already indexed in an earlier pass
            		for(int i=0; i<i_line; i++){
            			reader.readLine();
            		}
            		// Reads one record per iteration. At end of file the line count is stored,
            		// both indexes are committed and the thread sleeps 2 s before moving to the
            		// next file.
            		while(true){

		    			String record;
		    			Output.printTrace("indexer reading line no: " + (i_line + 1), 3);
		    			if((record = reader.readLine()) != null){
		    				lcount++;
		    			}else{
		    				Output.printTrace("indexing of " + tfar_record_f + " complete.", 3);
		    				reader.close();
		    				// the data lines indexed since the last metadata document become searchable
		    				taxoWriter.commit();
		    				writer.commit();
				        	tfar_record_hash.put(fname, Integer.toString(i_line));
		    				Thread.sleep(2000);
		    				break;
		    			}
		    			// i_line now includes this record, so a checkpoint taken below resumes
		    			// after it.
		    			i_line++;
		    			Output.printTrace("Indexer:"+record, 3);
		    			// The entries are handled in the record's own order, and that order
		    			// matters. NODENAME resets the classification, FILETYPE fills it in, and
		    			// FILENAME uses it for the File document, so a record is expected to list
		    			// them in that sequence.
		    			LinkedHashMap<String,String> tfar_record = fix_record_meta(record);
		    			for (Map.Entry<String, String> entry : tfar_record.entrySet()) {
		    	            String key = entry.getKey();
		    	            // FILENAME triggers the File metadata document, built from the node
		    	            // and classification gathered from the entries before it.
		    	            if (key.equals("FILENAME")) {
		    	            	filename = entry.getValue().trim();
		    	            	String fkey =  nodename + ":"+ filename;
		    	            	// Files recognised by name override any FILETYPE: TFA info and TFA
		    	            	// JSON files get component TFA, and metrics files get _METRICS. An
		    	            	// empty FILETYPE, held as "null", becomes Unclassified.
		    	            	if(filename.contains("tfainfo")){
		    	            		filetype = "tfa_info";
		    	            		component = "TFA";
		    	            	}else if(filename.contains("tfajson_lite")){
		    	            		filetype = "tfajson";
		    	            		component = "TFA";
		    	            	}else if(filename.contains("tfajson")){
		    	            		filetype = "tfajson";
		    	            		component = "TFA";
		    	            	}else if(filename.contains("tfar_metrics")){
		    	            		filetype = "_METRICS";
		    	            		component = "_METRICS";
		    	            	} else if(filetype.equals("null")){
		    	                	filetype = "Unclassified";
		    	                	component = "Unclassified";
		    	                }
		    	            	//if time already exists and filetype is unclassified, don't report again.
					            if(files.get(fkey) != null && collection.equals("Unclassified")){
	                        		// The delete query matches on file name and _mtype only. It
	                        		// therefore also removes File documents of the same name
	                        		// indexed for other nodes before the new one is added.
	                        		Query fquery  =  get_query_file(filename);	
	                        		jsonindexer.deleteIndex(fquery);
	                            	String docstr = getMetaJson("File",filename,nodename,filetype,component,database,instance,cluster,dc,firstTime, lastTime,lastModified,fileSize,collection,rnode);
	        		            	jsonindexer.index_json(docstr);
	        		            	taxoWriter.commit();
	        		            	writer.commit();
					            	// continue moves to the next entry of the same record, so the
					            	// data chunk for this record is still read after the entry
					            	// loop.
					            	continue;
					            }else{
					            	Date date=new Date();
									cal.setTime(date);
									String timestamp = rdft.format(date);
									// A classified file without a collection, seen for the first
									// time, gets the current time under its key. getMetaJson and
									// line indexing then have a timestamp even before any line
									// yields one.
									if(files.get(fkey) == null && collection.equals("Unclassified") && !filetype.equals("Unclassified") && !filetype.equals("_METRICS")){
										files.put(fkey, timestamp);
									}
                                	String docstr = getMetaJson("File",filename,nodename,filetype,component,database,instance,cluster,dc,firstTime, lastTime,lastModified,fileSize,collection,rnode);
				            		jsonindexer.index_json(docstr);
				            		taxoWriter.commit();
				            		writer.commit();
						            continue;
					            }
		    	            } else if (key.equals("NODENAME")) {
		    	            	// A new NODENAME closes the previous file. If data lines were
		    	            	// counted for it, a summary document is indexed first, built from
		    	            	// the offsets, chunk fields and line count still held from earlier
		    	            	// records.
		    	            	if(numlines != 0){
		    	            		indexFileMeta(nodename,filename,currentoffset,prevoffset,chunkid,chunksize,numlines,rnode);
		    	            	}
		    	            	numlines = 0;
		    	            	String hostname = entry.getValue().trim();
		    	            	// The value is "node" or "node,rnode". For example "h1,r2" gives
		    	            	// node h1 and rnode r2, while "h1" gives rnode "unknown".
		    	            	String arr[] = hostname.split(",");
		    	            	nodename = arr[0];
		    	            	rnode = "unknown";
		    	            	if(arr.length>=2){
		    	            		rnode = arr[1]; 
		    	            	}
						    	// Each host gets one Host document per instance. Its database,
						    	// instance, cluster and dc still hold the previous file's values,
						    	// because the reset below runs afterwards.
						    	if(hosts.get(nodename) == null) {
							    	hosts.put(nodename,1);
	                            	String docstr = getMetaJson("Host",nodename,nodename,"NA","NA",database,instance,cluster,dc,"NA","NA","NA","NA","NA",rnode);
					            		jsonindexer.index_json(docstr);
					            		taxoWriter.commit();
					            		writer.commit();
						    	}
						    	// Clears the classification for the next file. Setting filetype to
						    	// null lets the following FILETYPE entry be parsed.
						    	filetype = null;
		    	                component = null;
		    	                database="Unclassified";
		    			    	instance="Unclassified";
		    				    cluster="Unclassified";
		    	                dc="DATACENTER";
		    	                collection="Unclassified";
		    	                continue;
		    	            } else if (key.equals("CURRENTOFFSET")) {
		    	                // Offsets, chunk fields, times, size and TFARFILE are plain
		    	                // strings. They persist across records until a later record
		    	                // overwrites them.
		    	                currentoffset = entry.getValue();
		    	                continue;
		    	            } else if (key.equals("PREVOFFSET")) {
		    	                prevoffset = entry.getValue();
		    	                continue;
		    	            } else if (key.equals("CHUNKID")) {
		    	                chunkid = entry.getValue();
		    	                continue;
		    	            } else if (key.equals("CHUNKSIZE")) {
		    	                chunksize = entry.getValue();
		    	                continue;
		    	            } else if (key.equals("FIRSTTIME")) {
		    	                firstTime = entry.getValue();
		    	                continue;
		    	            } else if (key.equals("LASTTIME")) {
		    	                lastTime = entry.getValue();
		    	                continue;
		    	            } else if (key.equals("LASTMODIFIED")) {
		    	                lastModified = entry.getValue();
		    	                continue;
		    	            } else if (key.equals("FILESIZE")) {
		    	                fileSize = entry.getValue();
		    	                continue;
		    	            }else if (key.equals("TFARFILE")) {
				            	tfarFile = entry.getValue();
				            	continue;
		    	            } else if (key.equals("FILETYPE") && (filetype == null || filetype == "NULL")){
		    	                String fileTypeVal = entry.getValue();
		    	                if(!fileTypeVal.equals("") && !fileTypeVal.equals("NULL")){
		    		                // The tilde form is
		    		                // filetype~component~database~instance~cluster~collection, and
		    		                // an empty or "null" part reads as Unclassified. For example
		    		                // "alert~RDBMS~~i1" gives filetype alert, component RDBMS,
		    		                // database Unclassified and instance i1, with cluster and
		    		                // collection Unclassified.
		    		                if(fileTypeVal.indexOf("~") >= 0){
		                				String arrval[] = fileTypeVal.split("~");
		                                int numberOfTildes = arrval.length;
		                                filetype = arrval[0];
		                                if(filetype.isEmpty() || filetype.equalsIgnoreCase("null")){
		                                	filetype = "Unclassified";
		                                }
		                                if (numberOfTildes >= 2){
		                                	component = arrval[1];
		                                	if(component.isEmpty() || component.equalsIgnoreCase("null")){
		                                    	component = "Unclassified";
		                                    }
		                                } else{
		                                	component = "Unclassified";
		                                }
		                                if (numberOfTildes >= 3){
		                                	database = arrval[2];
		                                	if(database.isEmpty() || database.equalsIgnoreCase("null")){
		                                    	database = "Unclassified";
		                                    }
		                                }else{
		                                	database = "Unclassified";
		                                }
		                                if (numberOfTildes >= 4){
		                                	instance = arrval[3];
		                                	if(instance.isEmpty() || instance.equalsIgnoreCase("null")){
		                                    	instance = "Unclassified";
		                                    }
		                                }else{
		                                	instance = "Unclassified";
		                                }
		                                if (numberOfTildes >= 5){
		                                	cluster = arrval[4];
		                                	if(cluster.isEmpty() || cluster.equalsIgnoreCase("null")){
		                                    	cluster = "Unclassified";
		                                    }
		                                }else{
		                                	cluster = "Unclassified";
		                                }
		                                // The collection test counts tildes and array
		                                // elements, because split drops trailing empty strings.
		                                // "a~b~c~d~e~" has 5 tildes but only 5 elements, so
		                                // its collection stays Unclassified.
		                                if (countOccurrences(fileTypeVal,'~') >= 5 && arrval.length > 5){
		                                	collection = arrval[5];
		                                	if(collection.isEmpty() || collection.equalsIgnoreCase("null")){
		                                    	collection = "Unclassified";
		                                    }
		                                }else{
		                                	collection = "Unclassified";
		                                }
		                            } else {
		                                // A value without tildes is the file type alone, and every
		                                // other field falls back to its default.
		                                filetype = fileTypeVal;
		                                component = "Unclassified";
		                                database="Unclassified";
		    					    	instance="Unclassified";
		    						    cluster="Unclassified";
		    			                dc="DATACENTER";
		    			                collection="Unclassified";
		                            }
		    	                }else{
		    	                	filetype = "null";
		    	                	component = "Unclassified";
		    	                	database="Unclassified";
		    				    	instance="Unclassified";
		    					    cluster="Unclassified";
		    		                dc="DATACENTER";
		    		                collection="Unclassified";
		    	                }
		    					// An Unclassified cluster defaults to the node name, so each host
		    					// forms its own cluster value.
		    					if(cluster.equals("Unclassified")) cluster= nodename;
		    					if(dc.equals("Unclassified"))  dc = this.FDC;
		    	            	//create component
		    	                components.add(component);

		    	            } 
		    	        }
		    			// After all entries are handled, the record's data is indexed. cinfo files
		    			// are read whole from TFARFILE and stored as one committed document; other
		    			// types read only the chunk given by CURRENTOFFSET and CHUNKSIZE.
		    			if(filetype.equals("cinfo")){

		                    BufferedReader br = new BufferedReader(new FileReader(tfarFile));
		                    String content_tmp;
		                    try {
		                        StringBuilder sb = new StringBuilder();
		                        String line = br.readLine();
		                        while (line != null) {
		                            sb.append(line);
		                            sb.append(System.lineSeparator());
		                            line = br.readLine();
		                        }
		                        content_tmp = sb.toString();
		                    } finally {
		                        br.close();
		                    }
		                    // content_tmp holds the whole file with platform line separators, and
		                    // numlines is not advanced for it.
		                    String jx = getJson(filename,nodename,content_tmp,filetype,currentoffset,prevoffset,chunkid,chunksize,numlines,component,database,instance,cluster,dc,rnode);
		            		jsonindexer.index_json(jx);
		            		taxoWriter.commit();
		            		writer.commit();
		    			}else {
			    			RandomAccessFile raf = new RandomAccessFile(tfarFile, "r");
			    			// Offset and size may come from this record or an earlier one. A
			    			// non-numeric value throws NumberFormatException and ends the thread.
			    			long fpos = Long.parseLong(currentoffset);
			    			int dataLength = Integer.parseInt(chunksize);
			    			Output.printTrace("dataLength to read=" + dataLength, 3);
			    			Output.printTrace("data to read from file=" + tfarFile, 3);
			    			// A chunk that falls outside the file is skipped. For example, a
			    			// 1000-byte file with offset 900 leaves 100 bytes, so a chunk size of
			    			// 200 fails the test. continue goes straight to the next record, so
			    			// the 100-record checkpoint below is not checked for this one.
			    			if(fpos < 0 || dataLength < 0 || dataLength > raf.length() - fpos){
			    				Output.printTrace("IndexerReceiverApache:Failed to read data from file " + tfarFile, 1);
			    				raf.close();
			    				continue;
			    			}
			    			raf.seek(fpos);
			    			byte[] data = new byte[dataLength];
			    			try{
			    				raf.readFully(data);
			    				// Bytes are decoded with the platform default charset.
			    				content = new String(data);
			    			}catch(Exception e){
			    				Output.printTrace("IndexerReceiverApache:Failed to read data from file " + tfarFile, 1);
			    				raf.close();
			    				continue;
			    			}
			    			try{
			    				raf.close();
			    			}catch(IOException e){
			    				Output.printTrace("Failed to close raf", 3);
			    				e.printStackTrace();
			    			}
							// Splits on LF or CRLF, and split drops trailing empty lines.
							String[] lines = content.split("\\r?\\n");
							for(int i=0; i<lines.length; i++){
								String line = lines[i];
				    			// In metrics JSON files each line is a JSON object whose string
				    			// and numeric members become _f fields. Each such line is
				    			// committed on its own.
				    			if(filetype != null && filetype.equals("_METRICS") && filename.contains(".json")){
				                	String docstr = getJsonIndexed(filename,nodename,line,filetype,component,database,instance,cluster,dc,rnode);
				            		jsonindexer.index_json(docstr);
				            		taxoWriter.commit();
				            		writer.commit();		
				            	}else if(collection.equals("Unclassified") && !filename.contains("tfar_metrics")){
					                // numlines numbers the lines of the current file across all
					                // its chunks. It feeds LineNumber_f and the summary document
					                // written at the next NODENAME.
					                numlines++;
					                String jx = getJson(filename,nodename,line,filetype,currentoffset,prevoffset,chunkid,chunksize,numlines,component,database,instance,cluster,dc,rnode);

				            	    // Data lines are not committed one by one. They become durable
				            	    // at the next commit from a metadata or host document, or when
				            	    // the record file has been read to its end.
				            	    jsonindexer.index_json(jx);
					            }
		    				}
		    			}
		            	// lcount counts records over all files and is never reset per file, so
		            	// every 100th record saves the current file's progress to disk.
		            	if(lcount == 100){
			                tfar_record_hash.put(fname, Integer.toString(i_line));
		            		write_hash_to_file(tfar_record_map_file, tfar_record_hash);
		            		lcount=0;
		            	}
            		}
                }
            }
        } catch (IOException e){
        	// Any exception ends the thread. The finally block still saves progress, so a new run
        	// resumes from the last recorded line counts.
        	System.out.println("IndexerReceiverApache: IOException " + Thread.currentThread().getId() + " Thread died");
        	e.printStackTrace();
        }catch (Exception e) {
            System.out.println("IndexerReceiverApache:" + Thread.currentThread().getId() + " Thread died");
            e.printStackTrace();
        }finally{
	        write_hash_to_file(tfar_record_map_file, tfar_record_hash);
		    Output.printTrace("stopping indexer with seq_no: " + tfar_record_hash, 3);
		    try{
		    	// reader is null when no record file was ever opened, and this catch absorbs that
		    	// case as well.
		    	reader.close();
		    }catch(Exception fe){
		    	Output.printTrace("Error in closing Line Reader", 3);
		    	fe.printStackTrace();
		    }
        	
        }
    }
    
    /**
     * Parses "KEY=VALUE;KEY=VALUE" into an insertion-ordered map with trimmed keys and values. A
     * part without a value, such as "X" or "X=", throws inside the try and is skipped with a
     * trace. Text after a second '=' is dropped, so "A=b=c" gives A→b. A repeated key keeps its
     * first position but takes the last value.
     */
    public LinkedHashMap<String, String> fix_record_meta(String record){
        String[] meta_arr = record.split(";");
        LinkedHashMap<String, String> metamap = new LinkedHashMap<String,String>();
        for(int i=0; i<meta_arr.length; i++){
        	try{
        		String[] key_value = meta_arr[i].split("=");
        		metamap.put(key_value[0].trim(), key_value[1].trim());
      		}catch(Exception e){
      			Output.printTrace("Error while parsing " + record, 3);
      			
      		}
        }
        return metamap;
    }

    /**
     * Exact-term AND query for one host's hostmodel document. The terms are not analyzed, so the
     * host name must equal the indexed token.
     */
    public Query get_query_hostModel(String host){
    	BooleanQuery.Builder builder = new BooleanQuery.Builder();
		TermQuery termQuery = new TermQuery(new Term("_mtype","hostmodel"));
		builder.add(new BooleanClause(termQuery, BooleanClause.Occur.MUST));
    	TermQuery hname = new TermQuery(new Term("_mhostname",host));
    	builder.add(new BooleanClause(hname, BooleanClause.Occur.MUST));
    	BooleanQuery query = builder.build();
    	return query;

	}
    /**
     * Same two-clause shape for topology documents, keyed by the Hostname field.
     */
    public Query get_query_json(String host){
    	BooleanQuery.Builder builder = new BooleanQuery.Builder();
		TermQuery termQuery = new TermQuery(new Term("_mtype","topology"));
		builder.add(new BooleanClause(termQuery, BooleanClause.Occur.MUST));
    	TermQuery hname = new TermQuery(new Term("Hostname",host));
    	builder.add(new BooleanClause(hname, BooleanClause.Occur.MUST));
    	BooleanQuery query = builder.build();
    	return query;

	}
    /**
     * Matches File metadata documents by _mname and type alone. run() uses it to delete the
     * previous document before adding a new one.
     */
    public Query get_query_file(String file){
    	BooleanQuery.Builder builder = new BooleanQuery.Builder();
		TermQuery termQuery = new TermQuery(new Term("_mtype","File"));
		builder.add(new BooleanClause(termQuery, BooleanClause.Occur.MUST));
    	TermQuery fname = new TermQuery(new Term("_mname",file));
    	builder.add(new BooleanClause(fname, BooleanClause.Occur.MUST));
    	BooleanQuery query = builder.build();
    	return query;
	}
    /**
     * Summary of one file's last chunk: offsets, chunk id and size, and the number of lines
     * indexed. Each numeric string must parse as long, or NumberFormatException propagates to the
     * caller.
     */
    public String getFileMetaJson(String nodename, String filename, String currentoffset,String prevoffset,String chunkid,String chunksize,Long numLines, String rnode) {
		JsonObjectBuilder job = Json.createObjectBuilder();
		job.add("_mFnode",nodename.trim());
		job.add("_mFfilename",filename.trim());
		job.add("_mFcurrentOffset",Long.parseLong(currentoffset.trim()));
		job.add("_mFprevOffset",Long.parseLong(prevoffset.trim()));
		job.add("_mFchunkid",Long.parseLong(chunkid.trim()));
		job.add("_mFchunkSize",Long.parseLong(chunksize.trim()));
		job.add("_mFnumLines",numLines);
		job.add("_mrnode",rnode);
		JsonObject obj = job.build();
		StringWriter sr = new StringWriter();
		JsonWriter jsonWriter = Json.createWriter(sr);
		jsonWriter.writeObject(obj);
		jsonWriter.close();
		return sr.toString();
	}
	public void indexFileMeta(String nodename, String filename, String currentoffset,String prevoffset,String chunkid,String chunksize, Long numLines, String rnode) throws IOException {
		String docstr = getFileMetaJson(nodename,filename,currentoffset,prevoffset,chunkid,chunksize,numLines,rnode);
		jsonindexer.index_json(docstr);
		// As everywhere in this class, the taxonomy is committed before the main index, so the
		// committed index never refers to facet ordinals the committed taxonomy lacks.
		taxoWriter.commit();
		writer.commit();
	}
	/**
	 * Flattens a JSON text: every string or number value is copied under its nearest preceding key
	 * with "_f" appended, whatever its nesting; booleans and nulls are only printed. Numbers go
	 * through getLong, so 2.7 becomes 2. A later value under the same key replaces an earlier one,
	 * so {"a":{"b":1},"c":[2,3]} gives {"b_f":1,"c_f":3}. If parsing fails midway, the fields
	 * gathered so far are returned.
	 */
	public String getFacetJson(String json) {
		JsonParser jparser = Json.createParser(new StringReader(json));
		String key=null;;
		JsonObjectBuilder job = Json.createObjectBuilder();
		try {
			while (jparser.hasNext()) {
		      JsonParser.Event event = jparser.next();
		      switch(event) {
		      case KEY_NAME:
		    	  key = jparser.getString();
		    	  break;
		      case VALUE_STRING:
		    	  String value1 = jparser.getString();
		    	  String nkey = key.trim()+"_f";
		    	  job.add(nkey,value1);
		    	  break;
		      case VALUE_NUMBER:
		    	  Long value = jparser.getLong();
		    	  job.add(key.trim()+"_f",value);
		    	  break;
		      case VALUE_FALSE:
		    	  System.out.println("Got false for key:" + key);
		    	  break;
		      case VALUE_TRUE:
		    	  System.out.println("Got true for key:" + key);
		    	  break;
		      case VALUE_NULL:
		    	  System.out.println("Got null for key:" + key);
		    	  break;
		      }
		    }	
		}catch(Exception e) {
			System.out.println("Exception while parsing string " + json);
		}
		jparser.close();
		JsonObject job1 = job.build();
		StringWriter sr = new StringWriter();
		JsonWriter jsonWriter = Json.createWriter(sr);
		jsonWriter.writeObject(job1);
		jsonWriter.close();
		return sr.toString();
	}
	/**
	 * Builds "host;components::c_1:0,c_2:0,c_3:0,c_n:0", which is four zeroed counters after the
	 * component text.
	 */
	public String getaddedcomponent_hostmodel(String hostname,String components) {
		String str_tmp  = hostname +";"+components + "::c_1:0,c_2:0,c_3:0,c_n:0";
		return str_tmp;
	}

	/**
	 * hostdata is "name::counters;name::counters", and the counter at the 1-based component_key of
	 * the entry named hostname is updated. A counter at 0 is replaced by value, otherwise value is
	 * appended after '|'. For example "c_1:0,c_2:5,c_3:0,c_n:0" with key 2 and value 7 becomes
	 * "c_1:0,c_2:5|7,c_3:0,c_n:0". Entries are rebuilt from a TreeMap, so they come back sorted by
	 * name and joined by ';'. hostname must be present and every entry must contain "::", or the
	 * lookups throw.
	 */
	public String getupdated_hostModel(String hostname, int component_key, String hostdata, String value) {
		//replace under component
		String result = null;
		String arr[] = hostdata.split(";");
		Map<String, String> map = new TreeMap<String,String>();
		for(int i=0; i<arr.length; i++) {
			String arr1[] = arr[i].split("::");
			map.put(arr1[0], arr1[1]);
		}
		String component_data = map.get(hostname);
		String[] component_arr = component_data.split(",");
		String updated_comp=null;
		int component_p = component_key-1;
		String comp_p_v[] = component_arr[component_key-1].split(":");
		if(comp_p_v[1].equals("0")) {
			updated_comp = comp_p_v[0] + ":" + value;
		}else {
			updated_comp = comp_p_v[0] + ":" +comp_p_v[1] + "|" + value;
		}
		StringBuilder tmp_sb = new StringBuilder();
		for(int i=0; i<component_arr.length; i++) {
			if(i != component_p) { 
				tmp_sb.append(component_arr[i]);
				if(i != component_arr.length-1) {
					tmp_sb.append(",");
				}
			}else {
				String tmp_c = updated_comp + ",";
				tmp_sb.append(tmp_c);
			}
		}
		String updated_host = hostname + "::" + tmp_sb.toString();
		Iterator it = map.entrySet().iterator();
		StringBuilder tmp1 = new StringBuilder();
		
		while (it.hasNext()) {
			Map.Entry pair = (Map.Entry)it.next();
			String key = (String)pair.getKey();
			String value1 = (String)pair.getValue();
			if(key.equals(hostname)) {
				tmp1.append(updated_host+";");
			}else {
				tmp1.append(key + "::" + value1 + ";");
			}
		}
		result = tmp1.toString();
		return result.substring(0,result.length()-1);
	}

	/**
	 * The search covers the time from the start of 2015 up to now, with a
	 * limit of 100 results.
	 */
	public JsonObject get_hostModel(String hostname) {
		JsonObjectBuilder job = Json.createObjectBuilder();
		job.add("q","");
		job.add("from","20150101000000000");
		job.add("to",rdft.format(new Date()));
		job.add("pagenum","1");
		job.add("paging","100");
		// fq filters on _mtype and _mhostname as "field=value" pairs joined by ';'. Each call runs
		// the query through a new SearchJsonReceiver opened on the index directory.
		String fq = "_mtype=hostmodel;_mhostname=" + hostname.trim();
		job.add("fq",fq);
		JsonObject obj = job.build();
		StringWriter sr = new StringWriter();
		JsonWriter jsonWriter = Json.createWriter(sr);
		jsonWriter.writeObject(obj);
		jsonWriter.close();
		String json = sr.toString();
		return (new SearchJsonReceiver(dindex)).get_result_injobj(json);
	}
	/**
	 * Indexes one hostmodel document whose Contents lists every component with zeroed counters in
	 * the set's iteration order, for example "OS::c_1:0,c_2:0,c_3:0,c_n:0;ASM::c_1:0,...".
	 * components must not be empty, because the trailing-';' trim would then call substring(0,-1)
	 * and throw. Both indexes are committed, and an IOException there is only printed.
	 */
	public void index_hostModel(String hostname, Set<String> components,String cluster) {
        //first create new job
        Iterator<String> it = components.iterator();
        JsonObjectBuilder job = Json.createObjectBuilder();
    	job.add("_mtype_f", "hostmodel");
    	job.add("_mhostname_f", hostname);
    	job.add("_mclustername_f",cluster);
    	String counters="c_1:0,c_2:0,c_3:0,c_n:0"; 
    	JsonObjectBuilder job1 = Json.createObjectBuilder();
    	StringBuilder st = new StringBuilder();
    	while(it.hasNext()) {
    		String key = it.next();
    		String value = counters;
    		st.append(key)
    		  .append("::")
    		  .append(value)
    		  .append(";");
    	}
    	String contents = st.toString();
    	contents = contents.substring(0,contents.length()-1);
    	job.add("Contents",contents);
    	String dpath = contents;
    	job.add("_mdpath_f",dpath);
    	long utime = Long.parseLong(rdft.format(new Date()));
    	job.add("ITime_f",utime);
    	job.add("Time_f",utime);
    	JsonObject obj = job.build();
    	StringWriter sr = new StringWriter();
    	JsonWriter jsonWriter = Json.createWriter(sr);
    	jsonWriter.writeObject(obj);
    	jsonWriter.close();
    	String json_str = sr.toString();
    	jsonindexer.index_json(json_str);
        try {
			taxoWriter.commit();
			writer.commit();
		} catch (IOException e) {
            System.out.println(Thread.currentThread().getId() + "Indexer::Failed to created Indexer");
            e.printStackTrace();
		}
	}

	/**
	 * Indexes a hostmodel document for a given counter string. The trimmed data is both Contents
	 * and the last part of _mdpath_f under /hostModel/dc1/cluster/host.
	 */
	public void index_hostModel_content(String hostname, String cluster, String data) {
        JsonObjectBuilder job = Json.createObjectBuilder();
    	job.add("_mtype_f", "hostmodel");
    	job.add("_mhostname_f", hostname);
    	job.add("_mclustername_f",cluster);
    	String dpath = "/hostModel/dc1/" + cluster + "/" + hostname + "/" + data.trim();
    	job.add("Contents",data.trim());
    	job.add("_mdpath_f",dpath);
    	long utime = Long.parseLong(rdft.format(new Date()));
    	job.add("ITime_f",utime);
    	job.add("Time_f",utime);
    	JsonObject obj = job.build();
    	StringWriter sr = new StringWriter();
    	JsonWriter jsonWriter = Json.createWriter(sr);
    	jsonWriter.writeObject(obj);
    	jsonWriter.close();
    	String json_str = sr.toString();
    	jsonindexer.index_json(json_str);
        try {
			taxoWriter.commit();
			writer.commit();
		} catch (IOException e) {
            System.out.println(Thread.currentThread().getId() + "Indexer::Failed to created Indexer");
            e.printStackTrace();
		}
	}

	/**
	 * Builds a data document for one metrics JSON line: the fixed fields here plus the line's own
	 * members from getFacetJson, joined into one object as text. Time_f and ITime_f are both the
	 * indexing time.
	 */
	public  String getJsonIndexed(String filename, String nodename, String content, String filetype, String component, String instance, String database, String cluster,String dc, String rnode) throws IOException {
		JsonObjectBuilder job = Json.createObjectBuilder();
		job.add("rnode_f", rnode);
		// create contents and doc_type
		job.add("Contents", content);
		job.add("Hostname_f", nodename);
		job.add("Filename_f", filename);
		job.add("Filetype_f", filetype);
		job.add("Component_f", component);
		job.add("Instance_f", instance);
		job.add("Database_f", database);
		job.add("Cluster_f", cluster);
		job.add("DC_f", dc);
		job.add("_dtype_f", "data");
		long utime = Long.parseLong(rdft.format(new Date()));
		job.add("Time_f",utime);
		job.add("ITime_f",utime);
		JsonObject obj = job.build();
		StringWriter sr = new StringWriter();
		JsonWriter jsonWriter = Json.createWriter(sr);
		jsonWriter.writeObject(obj);
		jsonWriter.close();
		String metaJson = sr.toString();
		String json = getFacetJson(content);
		// merge the two objects: drop the closing brace of the first and the opening brace of the second
		String strt = metaJson.substring(0,metaJson.length()-1);
		// For example, {"x_f":1} and {"a_f":2} become {"x_f":1,"a_f":2}.
		String end = json.substring(1,json.length());
		return strt + "," + end;
	}
	/**
	 * Turns one log line into a data document. The file type's pattern documents are tried in
	 * order, and the first regex that finds a match decides the fields; when none matches,
	 * createUnmatchedJson supplies the common fields and a timestamp from the built-in date
	 * formats. Offsets, chunk fields, line number, index time and _dtype_f are added in both
	 * cases.
	 */
	public  String getJson(String filename, String nodename, String content, String filetype, String currentoffset,String prevoffset,String chunkid,String chunksize, long lnumber, String component, String instance, String database, String cluster, String dc, String rnode) throws IOException {
		String fkey = nodename+":"+filename;
		// A cache hit avoids a MetadataSearcher query per line. The list is cached even when
		// empty, so a type without patterns always takes the unmatched path.
		if(patmap.containsKey(filetype)){
			patlist = patmap.get(filetype);
		}else{
			patlist  = msearcher.get_query_docs("Filetype",filetype);
			Output.printTrace("IndexerReceiverApache::"+ patlist.size() +":"+filetype, 3);
			patmap.put(filetype, patlist);
		}
		int patlist_size=patlist.size();
		String temp = content;
		Field dfield = null;
		JsonObjectBuilder job = Json.createObjectBuilder();
		int match_found = 0;
		String timestamp = null;
		String[] fields = {"pattern_text","date_pattern","date_pos","match","Patid","dtype","name"};
		List<String> pattern_fields = new ArrayList<String>(Arrays.asList(fields));
		// Stops at the first match, and each pattern_text is compiled again for every line.
		for(int i=0; i<patlist_size && match_found == 0; i++){
			try{
				Document m_pattern = patlist.get(i);
				String p_text = m_pattern.get("pattern_text");
				Pattern pattern_adv = null;
				Matcher matcher_adv = null;
				pattern_adv = Pattern.compile(p_text);
				matcher_adv = pattern_adv.matcher(temp);
				if (matcher_adv.find()) {
					match_found = 1;
					String tfilter_date_pattern = m_pattern.get("date_pattern");
					// A pattern with a date part parses capture group date_pos with date_pattern
					// and records the result as the file's latest time. With "NA", the line
					// inherits the last time recorded for the same node:file, so continuation
					// lines sort with the line before them.
					if(!tfilter_date_pattern.equals("NA")){
						format.applyPattern(tfilter_date_pattern.trim());
						int timepos = Integer.parseInt(m_pattern.get("date_pos").trim());
						try{
							curr=format.parse(matcher_adv.group(timepos).trim());
							prev = curr;
							cal.setTime(curr);
							timestamp=rdft.format(curr);
							files.put(fkey,timestamp);
						}catch(ParseException pse){
							System.out.println("Parse error");
							pse.printStackTrace();
						}
					}else{
						timestamp = files.get(fkey);
					}
					// If no time is known, or it fails to parse, the current time is used.
					// Long.parseLong(null) also throws NumberFormatException.
					long dvalue=0;
					try{
						dvalue = Long.parseLong(timestamp);
					}catch(NumberFormatException ne){
						System.out.println("Excpetion in parsing " + timestamp);
						ne.printStackTrace();
						dvalue = Long.parseLong(rdft.format(new Date()));
					}
					// "match" gives how many capture groups to keep, and group j is stored under
					// the value of field name<j> plus "_f". For example match=2 with name1=user
					// and name2=code adds user_f and code_f.
					int matchesize = Integer.parseInt(m_pattern.get("match"));
					if(matchesize > 0){
						for(int j=1; j<=matchesize; j++){
							String dname = m_pattern.get("name"+Integer.toString(j));
								job.add(dname+"_f",matcher_adv.group(j));
						}
					}
					// A typed pattern tags the document with its dtype and Patid. Events also
					// carry their name and an _mepath_f path under the component.
					String dtype = m_pattern.get("dtype");
					if(dtype != null && !dtype.equals("NA")){
						job.add("_mtype_f", dtype);
						job.add("_mname_f", m_pattern.get("Patid"));
						String c_level = m_pattern.get("critical");
 						// A missing "critical" field is treated like "NA", and a level with no
 						// known event type gets no Eventtype_f.
 						if(c_level != null && !c_level.equals("NA") && !c_level.equals("")){
 							job.add("Critical_f", c_level);
 							if(event_types.get(c_level) != null) job.add("Eventtype_f", event_types.get(c_level));
 						}else if(dtype.equals("Events")){
 							// An Events pattern without a level is reported as Info.
 							job.add("Eventtype_f", event_types.get("3"));
 						}
						if(dtype.equals("Events")){
							job.add("Eventname_f", m_pattern.get("Patid"));
							job.add("_mepath_f","/"+component+"/"+m_pattern.get("Patid") + "%");
						}
					}
					job.add("Contents", temp);
					job.add("Hostname_f", nodename);
					job.add("Filename_f", filename);
					job.add("Filetype_f", filetype);
					job.add("Component_f", component);
					job.add("Instance_f", instance);
					job.add("Database_f", database);
					job.add("Cluster_f", cluster);
					job.add("DC_f", dc);
					job.add("rnode_f", rnode);
					job.add("Time_f",dvalue);
				}
			}catch(Exception e){
				// A failing pattern, such as a bad regex, a missing field or a bad number, is
				// printed. The next pattern is tried only if match_found was not already set
				// before the failure.
				e.printStackTrace();
			}
		}
        if(match_found == 0 ){
        	//create unstructured data
			job = createUnmatchedJson(filename, nodename, content, job,filetype,component,instance,database,cluster,dc,rnode);
        }
        // SFilename_f is added only when the last '/' is past position 0, so "/a.log" and "a.log"
        // get none.
        int idx = filename.lastIndexOf('/');
        if(idx > 0){
        	job.add("SFilename_f",filename.substring(idx+1));
        }
        // Offsets and chunk fields must be numeric strings, or NumberFormatException leaves
        // getJson.
        job.add("CurrentOffset_f",Long.parseLong(currentoffset));
        job.add("prevOffset_f",Long.parseLong(prevoffset));
        job.add("chunkid_f",Long.parseLong(chunkid));
        job.add("chunkSize_f",Long.parseLong(chunksize));
        job.add("LineNumber_f",lnumber);
        // ITime_f is always the indexing time, while Time_f is the line's own time.
        job.add("ITime_f",Long.parseLong(rdft.format(new Date())));
        job.add("_dtype_f", "data");
    	JsonObject obj = job.build();
    	StringWriter sr = new StringWriter();
    	JsonWriter jsonWriter = Json.createWriter(sr);
    	jsonWriter.writeObject(obj);
    	jsonWriter.close();
    	return sr.toString();
	}
	/**
	 * Builds a metadata document of the given type ("File" or "Host" as run() calls it), mostly
	 * storing each value under both a plain and an _m-prefixed name. File documents add the
	 * directory, short name and hierarchical facet paths. Host documents keep only the common
	 * fields, with the current time as Time_f.
	 */
	public  String getMetaJson(String type, String name, String nodename, String filetype, String component, String instance, String database, String cluster, String dc, String firsttime, String lasttime, String lastmodified, String filesize, String collection, String rnode) throws IOException {
		JsonObjectBuilder job = Json.createObjectBuilder();
        job.add("_mtype_f", type);
        job.add("_mname_f",name);
        job.add("_mContents", name);
        job.add("Contents", name);
    	job.add("_dtype_f", "meta");
		job.add("_mhost_f",nodename);
		job.add("Hostname_f",nodename);
		job.add("_mHostname_f",nodename);
		job.add("Filename_f",name);
		job.add("_mFilename_f",name);
		job.add("Filetype_f",filetype);
		job.add("_mFiletype_f",filetype);
    	String kval = null;
    	long lvalue=0;
    	String temp_path = null;
        if(type.equals("File")){
            	job.add("_mfname_f",name);
            	// _mdirectory_f is the parent directory, and a name without a parent uses the name
            	// itself. For a file with a collection, the parent's first path part is dropped,
            	// so parent "c1/logs/app" gives "/logs/app".
            	String spname = new File(name).getParent();
            	if(spname == null){
            		job.add("_mdirectory_f",name);
            	}else if(!collection.equals("Unclassified") && type.equals("File")){
            		int rindex = spname.indexOf('/');
                	if(rindex >= 0){
                		job.add("_mdirectory_f",spname.substring(rindex));
                	}else{
                		job.add("_mdirectory_f",spname);
                	}
                	spname = collection;
            	}else{
            		job.add("_mdirectory_f",spname);
            	}
            	
            	String sname = name;
            	if(name.lastIndexOf("/") >= 0){
            		sname = name.substring(name.lastIndexOf("/") + 1);
            	}
            	job.add("_msfname_f",sname);
                job.add("_mftype_f", filetype);
                job.add("_mfcomponent_f", component);
            	// name has "%" appended here, so fkey below drops it again to match the keys
            	// written by run() and getJson.
            	name = name + "%";
            	// For example, node h1 and name "/u01/a.log" give name "/u01/a.log%", temp_path
            	// "~u01~a.log%" and _mpath_f "/h1/u01/a.log%h1:~u01~a.log%". With component OS and
            	// type syslog, _mhftype_f is "/OS/syslog/a.log%h1:~u01~a.log%", and _mhhost_f puts
            	// "/h1" in front of that.
            	temp_path = name.replaceAll("/","~");
            	if(name.startsWith("/")){
                	job.add("_mpath_f", "/"+nodename+name+nodename+":"+temp_path);
            	}else{
            		job.add("_mpath_f", "/"+nodename+"/"+name+nodename+":"+temp_path);
            	}
            	String tpath = "/"+component+"/"+filetype+"/"+sname+"%"+nodename+":"+temp_path;
                job.add("_mhftype_f", "/"+component+"/"+filetype+"/"+sname+"%"+nodename+":"+temp_path);
                job.add("_mhhost_f", "/"+nodename+tpath);
            	// Only OS, ASM, CRS and RDBMS files get an _mdash_f path.
            	if(component.equals("OS") || component.equals("ASM") ||component.equals("CRS") ||component.equals("RDBMS") ){
            		job.add("_mdash_f", "/"+component+"%");
            	}
            	job.add("Component_f", component);
            	job.add("_mComponent_f", component);
            	job.add("Instance_f", instance);
            	job.add("_mInstance_f", instance);
            	job.add("Database_f", database);
            	job.add("_mDatabase_f", database);
            	job.add("Cluster_f", cluster);
            	job.add("_mCluster_f", cluster);
            	job.add("DC_f", dc);
            	job.add("_mDC_f", dc);
            	job.add("rnode_f",rnode);
            	String fkey = nodename+":"+name.substring(0, name.length()-1).trim();
            	// Time_f for a File is its recorded node:file timestamp, or the current time when
            	// none is recorded.
            	if(files.get(fkey) != null){
            		kval = files.get(fkey);
            	}else{
            		kval = rdft.format(new Date());
            	}
            }else{
            	kval=rdft.format(new Date());
            }
        job.add("first_timestamp",firsttime);
        job.add("last_timestamp",lasttime);
        job.add("last_modified",lastmodified);
        job.add("file_size",filesize);
        job.add("collection_f",collection);
        // Files with a collection also get _mcpath_f and _mcollection_f.
        if(!collection.equals("Unclassified") && type.equals("File")){
        	job.add("_mcpath_f", "/"+nodename+"/"+name+nodename+":"+temp_path);
        	job.add("_mcollection_f", collection);
        }

        	// A stored timestamp that does not parse as long is replaced by the current time.
        	try{
        		lvalue = Long.parseLong(kval);
        	}catch(NumberFormatException ne){
        		System.out.println("Excpetion in parsing " + kval);
        		ne.printStackTrace();
        		lvalue = Long.parseLong(rdft.format(new Date()));
        	}
        	job.add("Time_f",lvalue);
        	job.add("ITime_f", lvalue);
        	JsonObject obj = job.build();
        	StringWriter sr = new StringWriter();
        	JsonWriter jsonWriter = Json.createWriter(sr);
        	jsonWriter.writeObject(obj);
        	jsonWriter.close();
        	return sr.toString();
	}
	/**
	 * Fills job with the common fields for a line that no pattern document matched. Time_f comes
	 * from the first built-in regex that matches, otherwise from the file's last known time.
	 * Contents is always the full input line.
	 */
	public JsonObjectBuilder createUnmatchedJson(String filename, String nodename, String content, JsonObjectBuilder job, String filetype, String component, String instance, String database, String cluster, String dc, String rnode) throws IOException {
    	//take the timestamp from the first built-in date pattern that matches
    	int match_found=0;
    	String timestamp = null;
    	Field dfield=null;
		long dvalue=0;
		String content_str = content;
		String fkey = nodename+":" + filename;
        int i=0;
        while(i<pList.size())
        {
        	
        	tp = pList.get(i);
            match = tp.matcher(content_str);
            if(match.find()) {

            	match_found = 1;
                // dList.get(i) is the format paired with pList.get(i), and group 1 of every
                // built-in regex is the whole date text.
                ft.applyPattern(dList.get(i));
                // On a parse failure curr keeps its previous value, so the line takes the last
                // parsed time.
                try {
                	curr=ft.parse(match.group(1));
                } catch(ParseException pe) {
                    pe.printStackTrace();
                }
                prev = curr;
                cal.setTime(curr);
                timestamp=rdft.format(curr);
                // Formats without a year parse into 1970; for example, a line starting "month dd
                // HH:mm:ss" matches the first pattern. The year digits are then replaced with the
                // current year.
                if(timestamp.startsWith("1970")){
                	timestamp = timestamp.replaceFirst("1970",Integer.toString(Calendar.getInstance().get(Calendar.YEAR)));
                }
                files.put(fkey,timestamp);

                content = match.group(0);

                break;
            }
            i++;
        } 			
            	

    	// With no match, the node:file's last timestamp is reused. If there is none either, the
    	// current time is used and stored below, so later unmatched lines of that file share it.
    	if(match_found ==0){
    		curr=prev;
    		cal.setTime(curr);
    		content = content_str;
			timestamp = files.get(fkey);
    	}
    	content = content_str;
    	long lvalue=0;
    	try{
    		if(timestamp == null || timestamp.isEmpty()){
    			timestamp = rdft.format(new Date());
    			files.put(fkey, timestamp);
    		}
    		lvalue = Long.parseLong(timestamp);
    	}catch(NumberFormatException ne){
    		System.out.println("Excpetion in parsing " + timestamp);
    		ne.printStackTrace();
    		lvalue = Long.parseLong(rdft.format(new Date()));
    	}
    	job.add("Contents", content);
		job.add("Hostname_f", nodename);
		job.add("Filename_f", filename);
		job.add("Filetype_f", filetype);
		job.add("Time_f",lvalue);
		job.add("Component_f", component);
		job.add("Instance_f", instance);
		job.add("Database_f", database);
		job.add("Cluster_f", cluster);
		job.add("DC_f", dc);
		job.add("rnode_f", rnode);
    	return job;

	}

    /**
     * Only clears finished; it does not start a thread.
     */
    public void startup() {
        System.out.println("Indexer consumer::Starting");
        finished = false;
    }

    /**
     * Sets finished, waits 2 ms, closes the taxonomy and index writers, and saves the files map to
     * receiverhash.txt, the file the constructor reads. run() checks finished only at the start of
     * a pass.
     */
    public void terminate() {
    	try{    	
    		System.out.println("Indexer consumer::Stopping");
	        finished = true;
	        Thread.sleep(2);
	        taxoWriter.close();
	        writer.close();
	
	        write_hash_to_file(tfa_home+ File.separator +"receiver"+ File.separator+ "internal" + File.separator +"receiverhash.txt",files);
		}catch(IOException e){
			Output.printTrace("IOException while terminating Indexer", 3);
			e.printStackTrace();
		}catch(Exception e){
			e.printStackTrace();
		}finally{
	    	Output.printTrace("finished", 3);

		}
    }
    
    /**
     * Merges hash into the Properties file at path. Existing keys are loaded first, entries from
     * hash overwrite them, and the whole set is stored back, so keys are never removed. The file
     * is created if missing, and I/O errors are only traced.
     */
    public void write_hash_to_file(String path, Map<String, String> hash){
        //read hash
        //update hash
        //write hash
    	File initial_file = new File(path);
        if(!initial_file.exists()) {
         try{
        	 initial_file.createNewFile();
         }catch(IOException e){
        	 System.out.println("File creation Failed");
        	 e.printStackTrace();
         }
        }
		FileInputStream in;
		try {
			in = new FileInputStream(path);
		    Properties props = new Properties();
		    try{
		    	props.load(in);
		    }finally{
		    	in.close();
		    }

		    for(Map.Entry<String, String> entry : hash.entrySet()){
		    	Output.printTrace("write_hash_to_file:" + entry.getKey() + "+" + entry.getValue(), 3);
		    	props.setProperty(entry.getKey(), entry.getValue());
		    }
		    FileOutputStream out = new FileOutputStream(path);
		    try{
		    	props.store(out, null);
		    }finally{
		    	out.close();
		    }
        }catch(IOException e){
			Output.printTrace("IOException while updating rconfig file: " + e.getMessage(), 3);
        }catch(Exception e){
			Output.printTrace("Exception while updating rconfig file " + e.getMessage(), 3);
        }
    }
    
	/**
	 * Loads a Properties file into a new HashMap. A missing or unreadable file gives an empty or
	 * partial map rather than an exception.
	 */
	public Map<String, String> read_hash_from_file(String path){
    	Map<String,String> out =  new HashMap<String, String>();
		try {
			FileInputStream in = new FileInputStream(path);
		    Properties props = new Properties();
		    try{
		    	props.load(in);
		    }finally{
		    	in.close();
		    }

		    for(String entry : props.stringPropertyNames()){
		    	String extracted_val = props.getProperty(entry);
		    	Output.printTrace("read_hash_from_file:" + entry + "+" + extracted_val, 3);
		    	out.put(entry, extracted_val);
		    }
        }catch(IOException e){
			Output.printTrace("IOException while updating rconfig file: " + e.getMessage(), 3);
        }catch(Exception e){
			Output.printTrace("Exception while updating rconfig file " + e.getMessage(), 3);
        }
		return out;
    }

    /**
     * Returns the text after the last '/'. A name without '/' comes back whole, because
     * lastIndexOf returns -1.
     */
    public String getFileName(String filename) {
		return filename.substring(filename.lastIndexOf("/")+1);
	}
    /**
     * Appends each regex together with its SimpleDateFormat pattern, so the two lists must grow in
     * step. An earlier entry wins when several match a line, and group 1 of each regex must be
     * exactly the text its format parses.
     */
    private static void initialize_patterns(List<java.util.regex.Pattern> pList,List<String> dList)
    {
    	pList.add(java.util.regex.Pattern.compile("^((\\w\\w\\w)(\\s+)(\\d\\d) (\\d\\d):(\\d\\d):(\\d\\d))((\\s+)|($))(.*)"));
    	dList.add("MMM dd HH:mm:ss");
    	pList.add(java.util.regex.Pattern.compile("^((\\w\\w\\w)\\s+(\\w\\w\\w)\\s+(\\d+)\\s+(\\d\\d):(\\d\\d):(\\d\\d)\\s+(\\d\\d\\d\\d))((\\s+)|($))(.*)"));
    	dList.add("EEE MMM dd HH:mm:ss yyyy");
    	pList.add(java.util.regex.Pattern.compile("((\\w\\w\\w)\\s+(\\w\\w\\w)\\s+(\\d+)\\s+(\\d\\d):(\\d\\d):(\\d\\d)\\s+(\\d\\d\\d\\d))(:)((\\s+)|($))(.*)"));
    	dList.add("EEE MMM dd HH:mm:ss yyyy");
    	pList.add(java.util.regex.Pattern.compile("^((\\w\\w\\w)\\s+(\\w\\w\\w)\\s+(\\d+)\\s+(\\d\\d):(\\d\\d):(\\d\\d)\\s+(\\w+)\\s+(\\d\\d\\d\\d))((\\s+)|($))(.*)"));
    	dList.add("EEE MMM dd HH:mm:ss ZZZ yyyy");
    	pList.add(java.util.regex.Pattern.compile("^zzz ...((\\w\\w\\w)\\s+(\\w\\w\\w)\\s+(\\d+)\\s+(\\d\\d):(\\d\\d):(\\d\\d)\\s+(\\w+)\\s+(\\d\\d\\d\\d))((\\s+)|($))(.*)"));
    	dList.add("EEE MMM dd HH:mm:ss ZZZ yyyy");
    	pList.add(java.util.regex.Pattern.compile("((\\d+)-(\\d+)-(\\d+) (\\d\\d):(\\d\\d):(\\d\\d)\\.(\\d+))((\\s+)|($)|(:)|(\\d+))(.*)"));    	
    	dList.add("yyyy-MM-dd HH:mm:ss.SSS");
    	pList.add(java.util.regex.Pattern.compile("((\\d+)-(\\d+)-(\\d+)(\\w)(\\d\\d):(\\d\\d):(\\d\\d)\\.(\\d\\d\\d))((\\s+)|($)|(\\d))(.*)"));
    	dList.add("yyyy-MM-dd'T'HH:mm:ss.SSS");
    	pList.add(java.util.regex.Pattern.compile("((\\d+)-(\\d+)-(\\d\\d) (\\d\\d):(\\d\\d):(\\d\\d))((\\s+)|($))(.*)"));
    	dList.add("yyyy-MM-dd HH:mm:ss");
    	pList.add(java.util.regex.Pattern.compile("^((\\d+)-(\\d+)-(\\d\\d) (\\d\\d):(\\d\\d):(\\d\\d)(\\,)(\\d+))((\\s+)|($))(.*)"));
    	dList.add("yyyy-MM-dd HH:mm:ss,SSS");
    	pList.add(java.util.regex.Pattern.compile("^((\\d+)-(\\w+)-(\\d\\d) (\\d\\d):(\\d\\d))((\\s+)|($))(.*)"));
    	dList.add("yyyy-MMM-dd HH:mm");
    	pList.add(java.util.regex.Pattern.compile("((\\d\\d)-(\\w\\w\\w)-(\\d\\d) (\\d\\d):(\\d\\d):(\\d\\d))(.*)"));
    	dList.add("dd-MMM-yy HH:mm:ss");
    	pList.add(java.util.regex.Pattern.compile("((\\w+)(\\s+)(\\d\\d)(\\,)(\\s+)(\\d\\d):(\\d\\d):(\\d\\d))(.*)"));
    	dList.add("MMMM dd, HH:mm:ss");
    	pList.add(java.util.regex.Pattern.compile("((\\d+)-(\\d+)-(\\d\\d)_(\\d\\d)-(\\d\\d)-(\\d\\d))(.*)"));	
    	dList.add("yyyy-MM-dd_HH-mm-ss");
    	pList.add(java.util.regex.Pattern.compile("((\\d+)(/)(\\d+)(/)(\\d\\d) (\\d\\d):(\\d\\d):(\\d\\d))"));
    	dList.add("MM/dd/yy HH:mm:ss");
    }
    /**
     * Counts every occurrence of c. run() uses it to learn how many tildes a FILETYPE value really
     * has, which the length of the split array cannot show when trailing parts are empty.
     */
    public static int countOccurrences(String s, char c) {
    	  int count = 0;

    	  for( int i=0; i < s.length(); i++ ) {
    	    if( s.charAt(i) == c ) {
    	    	count++;
    	    }
    	  }

    	  return count;
    	}
}
