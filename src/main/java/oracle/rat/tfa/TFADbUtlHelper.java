/*
 * Keeps per-host score records and resource status records in a Lucene index under the output
 * directory's "index" folder, with a taxonomy directory beside it named "index_t". Every write
 * goes through the indexer shared in IndexGlobals, which is created on first use, and commits at
 * once; every read opens new readers, so it sees the writes committed before it. manageResource
 * flips each resource's status by deleting the old record and inserting a new one, then walks the
 * score hierarchy in Global.dbUtlScoreHash, calling updateCurrScore once for each level.
 * updateCurrScore in turn uses the lookup, read, delete and insert helpers below. Lookups and
 * deletes match every non-empty field value, and "from"/"to" become a timestamp range. All methods
 * are static synchronized, so they run one at a time on the class lock.
 */
package oracle.rat.tfa;

import java.io.File;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.index.IndexGlobals;
import oracle.rat.tfa.index.TFAIndexer;
import oracle.rat.tfa.receiver.CaseInsensitiveWhitespaceAnalyzer;
import oracle.rat.tfa.util.JSONUtil;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.document.SortedNumericDocValuesField;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.facet.taxonomy.TaxonomyReader;
import org.apache.lucene.facet.taxonomy.directory.DirectoryTaxonomyReader;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.SortedNumericSortField;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.FSDirectory;

public class TFADbUtlHelper {
	//This procedure updates both the totalscore and maxscore of the specified currscore entry in the index
	//The "data" of totalscore and maxscore change based on the action being performed, and what type of resource is being adjusted.

	public synchronized static void updateCurrScore(String hostname, String action, int score, String data_type, String timestamp) throws Exception{
		// The query map holds what selects the existing record, and the field map holds what is
		// written. They start equal but diverge in the snapshot case.
		HashMap<String, String> qfd = new HashMap<String, String>();  //query doc fields
		HashMap<String, String> fd = new HashMap<String, String>();  //index doc fields
		int tscore = 0, mscore = 0;
		
		Output.printTrace("TFADbUtlHelper updateCurrScore entry." ,3);
		
		qfd.put("data_type", data_type);
		qfd.put("hostname", hostname);
		fd.put("data_type", data_type);
		fd.put("hostname", hostname);

		//If the action involves disabling/removing the resource, we retract the score
		if(action.equalsIgnoreCase("ddudisable") || action.equalsIgnoreCase("unavailable")) {
			// Disabling or losing a resource subtracts its weight. For example, a score of 10
			// becomes -10.
			score = score * -1;
		}
		
		//Check if the resource currscore has been populated before.. If so, adjust it by the score delta. If not create a brand new entry in the index

		if(TFADbUtlHelper.existsIndexEntry(qfd)) {
			Output.printTrace("TFADbUtlHelper updating index entry for " + data_type, 3);
			
			//update
			//we will first retrieve the full score entry, increment by the new value, and store it back
			
			qfd.put("totalscore", "");
			qfd.put("maxscore", "");
			
			// The existence check just succeeded, so at least one match is expected. Only the
			// first, in relevance order, is read.
			HashMap<String,String> scr = TFADbUtlHelper.getIndexEntry(qfd, false, 1).get(0);
			tscore = Integer.parseInt(scr.get("totalscore"));
			mscore = Integer.parseInt(scr.get("maxscore"));

			Output.printTrace("TFADbUtlHelper totalscore : " + scr.get("totalscore") + " maxscore : " + scr.get("maxscore"), 3);

			// The ordinary path replaces the record: delete, then insert the adjusted one. In the
			// scorethread path the current record stays, and a separate "_snap" record is written
			// for the given timestamp.
			if(!action.equalsIgnoreCase("scorethread")) {
				//we will eagerly delete the current score, or write a snapshot of the current score if this is scorethread
				TFADbUtlHelper.deleteDocument(scr);
				Output.printTrace("TFADbUtlHelper deleted previous " + data_type, 3);
			}
			else {
				qfd.remove("totalscore");
				qfd.remove("maxscore");
				// from and to equal to the timestamp turn into a one-point range on "timestamp".
				// It only applies if the timestamp parses to a non-zero long.
				qfd.put("data_type", data_type + "_snap");
				qfd.put("from", timestamp);
				qfd.put("to", timestamp);
				
				fd.put("timestamp", timestamp);
			}

			//in the scorethread case, we need to confirm whether this snapshot has already been taken, so confirm doesn't exist

			if(!action.equalsIgnoreCase("scorethread") || (action.equalsIgnoreCase("scorethread") && !TFADbUtlHelper.existsIndexEntry(qfd))) {
				if(action.equalsIgnoreCase("scorethread")) {
					fd.put("data_type", data_type + "_snap");
				}
				// Worked example for ddudisable with total 120, max 150 and score 10: the delta is
				// -10, giving total 110 and max 140.
				fd.put("totalscore", Integer.toString(tscore + score));
				//don't increment the maxscore if we are making unavail
				if(action.equalsIgnoreCase("unavailable") || action.equalsIgnoreCase("insert_re")) {
					fd.put("maxscore", Integer.toString(mscore)); 
				}
				else {
					fd.put("maxscore", Integer.toString(mscore + score)); 
				}
				TFADbUtlHelper.indexFields(fd);
				Output.printTrace("TFADbUtlHelper updated previous " + data_type, 3);
			}
		}
		else {
			// With no prior record, a scorethread call writes nothing. Any other action starts
			// both scores at the (possibly negated) delta.
			if(!action.equalsIgnoreCase("scorethread")) {
				fd.put("totalscore", Integer.toString(score));
				fd.put("maxscore", Integer.toString(score));
				TFADbUtlHelper.indexFields(fd);
			}
		}	
				
		Output.printTrace("TFADbUtlHelper updateCurrScore completed. [" + data_type + "," + hostname + "," + score + "," + tscore + "," + mscore, 3);
		
	}
	
	public synchronized static void purgeCurrScore(String hostname) throws Exception {
		//Removes the currscore entries of the configured score data types for the given host
		
		HashMap<String, String> qfd;  //query doc fields

		// Each configured score data type is checked on its own. The delete is only issued when a
		// record of that type exists for the host.
		for(String data_type: Global.tfaDbUtlScoreDataTypesList) {
			qfd = new HashMap<String, String>();  //query doc fields
			qfd.put("data_type", data_type);
			qfd.put("hostname", hostname);

			Output.printTrace("TFADbUtlHelper purgeCurrScore queryFields : " + qfd.entrySet(), 3);

			if(TFADbUtlHelper.existsIndexEntry(qfd)) {
				Output.printTrace("TFADbUtlHelper purgeCurrScore existsIndexEntry() succeeded [" + data_type + "]", 3);
				TFADbUtlHelper.deleteDocument(qfd);
				Output.printTrace("TFADbUtlHelper purgeCurrScore deleteDocument() succeeded [" + data_type + "]", 3);
			}
		}	
	}
	
	public synchronized static boolean manageResource(String json_file, String action) throws Exception {
		//Disable or reenable the resources listed in the JSON file
		// This procedure updates the status of each resource entry and calls the updateCurrScore function to adjust the currscore entries
		// It passes in the appropriate delta, depending on the action

		List<String> jsonSrcList;
		HashMap<String, String> keys,fields;
		File jsonFile = new File(json_file);
		String json;
		
		// A null action is treated as a disable.
		if(action == null) {
			action = "ddudisable";
		}

		Output.printTrace("TFADbUtlHelper manageResource entry." ,3);
		
		// A missing path or a directory returns false before anything is read. Otherwise the
		// method returns true even if no entry matched.
		if(!jsonFile.exists() || jsonFile.isDirectory()) { 
			return false; 
		}

		//process each resource entry of the JSON file
		jsonSrcList = JSONUtil.jsonFileToList(json_file);					
		for(Iterator<String> it = jsonSrcList.iterator(); it.hasNext(); ){				
			json = it.next();
			// Entries that are not valid JSON are skipped without error.
			if(JSONUtil.isJSONValid(json)) {		
				
				keys = new HashMap<String,String>();
				// These five keys go to JSONUtil with empty values. The returned map is then used
				// as both query and record.
				keys.put("data_type", "");
				keys.put("resource_data_type", "");
				keys.put("hostname", "");
				keys.put("keyname", "");
				keys.put("keyvalue", "");
				
				fields = JSONUtil.populateFieldsFromJSONFields(json, keys);
				
				// A resource already in the requested status is left as it is.
				fields.put("status", action.equals("ddudisable") ? "disabled" : "enabled");
				if(TFADbUtlHelper.existsIndexEntry(fields)) {
					continue;
				}
				
				// The record with the opposite status is the one replaced.
				if(action.equals("ddudisable")) {
					fields.put("status", "enabled");
				}
				else {
					fields.put("status", "disabled");
				}
					
				//let's delete any existing entry
				TFADbUtlHelper.deleteDocument(fields);
				
				Output.printTrace("TFADbUtlHelper " + action + " document deleted" ,3);
				
				// The same field values are written back with the new status, so only the status
				// changes.
				if(action.equals("ddudisable")) {
					fields.put("status", "disabled");
				}
				else {
					fields.put("status", "enabled");
				}
				
				//now insert the new entry containing the status marker
				TFADbUtlHelper.indexFields(fields);
				
				Output.printTrace("TFADbUtlHelper " + action + " document marked as disabled" ,3);
				
				String RESOURCE_TYPE = "";
				String RESOURCE_KEY = "";
				int score=0;
				
				//determine the resource type, so that we can appropriately adjust the currscore records
				
				if(fields.containsValue("server_disk")) {
					RESOURCE_TYPE = "server_disk";
					score = 10;
				}
				else if(fields.containsValue("server_network")) {
					RESOURCE_TYPE = "server_network";
					score = 20;
				}
				else if(fields.containsValue("db_instance")) {
					RESOURCE_TYPE = "db_instance";
					score = 50;
				}
				else if(fields.containsValue("asm_instance")) {
					RESOURCE_TYPE = "asm_instance";
					score = 70;
				}
				else if(fields.containsValue("mgmtdb_instance")) {
					RESOURCE_TYPE = "mgmtdb_instance";
					score = 50;
				}
				String hostname = fields.get("hostname");
				String actiontype = RESOURCE_TYPE + "_currscore";

				// Each level up the chain gets the same delta. For example, a disabled disk
				// subtracts 10 from its own currscore record and from every parent record reached,
				// until the map yields "done".
				while(!actiontype.equalsIgnoreCase("done")) {

					//Let's adjust all currscore entries up the resource tree 
					TFADbUtlHelper.updateCurrScore(hostname, action, score, actiontype, "");

					//do the same for parent resources
					actiontype = Global.dbUtlScoreHash.get(actiontype);
				}
			}
		}
		Output.printTrace("TFADbUtlHelper manageResource jsonFile : " + json_file, 3);
		Output.printTrace("TFADbUtlHelper manageResource completed." ,3);
		
		return true;
	}
	
	public synchronized static List<String> dduResList(String host, String resource_type, String key, String status) {
		//This procedure lists the server resources of the given type and status on the local host
		List<String> retList = new ArrayList<String>();
		List<HashMap<String, String>> wResultSet;
		HashMap<String, String> wS = new HashMap<String, String>();
		// Records are always looked up for the local host name. The host argument only appears in
		// the returned strings.
		String hostname = new Host().getHostname().trim();
				
		Output.printTrace("TFADbUtlHelper dduResList entry." ,3);
		
		// Any status other than "enabled" or "disabled", including null, falls back to "enabled".
		if(status == null || (status != null && !(status.equals("enabled") || status.equals("disabled"))))
			status = "enabled";
		
		wS.put("data_type", "server_resource");
		wS.put("resource_data_type", resource_type);
		wS.put("hostname", hostname);
		// The empty values add no query clause, but they make the result maps carry keyname and
		// keyvalue.
		wS.put("keyname", "");
		wS.put("keyvalue", "");
		wS.put("status", status);

		Output.printTrace("TFADbUtlHelper dduResList hostName " + hostname, 3);
	
		try {
			// Now search
			wResultSet = TFADbUtlHelper.getIndexEntry(wS, false,1000);
			
			for (Iterator<HashMap<String, String>> j = wResultSet.iterator(); j.hasNext();){
				HashMap<String, String> wSR = j.next();
				
				// Each line has the form host,type,keyname,keyvalue.
				retList.add(host + "," + resource_type + "," + wSR.get("keyname") + "," + wSR.get("keyvalue"));
			}
		}
		catch(Exception e) {
			// A failed search is only traced. The list built so far, possibly empty, is still
			// returned.
			Output.printTrace("TFADbUtlHelper exception in dduResList " + e.getMessage(), 3);
		}
		Output.printTrace("TFADbUtlHelper dduResList completed." ,3);

		return retList;
	}
	
	public static synchronized void deleteDocument(HashMap<String, String> fields) throws Exception{
		
		BooleanQuery.Builder bqd = new BooleanQuery.Builder();
		QueryParser fieldParser = null;
		Query fieldQuery = null;
		
		Document doc = new Document();
		Field field = null;	
		Field.Store store = Field.Store.YES;
		CaseInsensitiveWhitespaceAnalyzer cisa = new CaseInsensitiveWhitespaceAnalyzer();


		Output.printTrace("TFADbUtlHelper deleteDocument entry." ,3);

		// The shared indexer is created on first use, rooted at the output directory's "index"
		// folder. This is the same path the readers open.
		if(IndexGlobals.dataIndexer == null) {
			String outdir = Properties.outputDir;
			outdir = outdir + File.separator + "index";
			IndexGlobals.dataIndexer = new TFAIndexer(Properties.tfaHome,outdir); 
		}

		IndexGlobals.dataIndexer.getTaxonomyIndexLoc();

		IndexWriter writer = IndexGlobals.dataIndexer.getIndexWriter();

		// Make sure index writer is always open

		if(writer != null && !writer.isOpen()) {
			IndexGlobals.dataIndexer.setIndexWriter();
			writer = IndexGlobals.dataIndexer.getIndexWriter();			
		}	

		String entryTrace = "";
		long to = 0, from = 0;

		// Build the match query from the non-empty fields
		Set<String> fSet = fields.keySet();
		Iterator<String> fli = fSet.iterator();


		while(fli.hasNext()) {
			String key = fli.next();
			String value = fields.get(key);
			if(value != null && value.length() > 0) {
				entryTrace += "(" +  key + "," + value + ")"; 

				// The range clause is added while "to" is handled, using the "from" value parsed
				// before it. Both bounds must be non-zero, and a bound that does not parse counts
				// as 0.
				if(key.equalsIgnoreCase("from")) {
					try {
						from = Long.parseLong(value);
					}
					catch(NumberFormatException nfe) {
						from = 0;
					}
				}
				else if(key.equalsIgnoreCase("to")) {
					try {
						to = Long.parseLong(value);
					}
					catch(NumberFormatException nfe) {
						to = 0;
					}					
					if(from != 0 && to != 0) {
						Query q2 = LongPoint.newRangeQuery("timestamp",from,to);
						bqd.add(q2, BooleanClause.Occur.MUST);
					}
				}
				else {
					// The value is escaped, so query syntax characters in it are matched
					// literally. Each non-empty field is a required clause.
					fieldParser = new QueryParser(key, cisa);
					fieldQuery= fieldParser.parse(QueryParser.escape(value));
					bqd.add(fieldQuery,BooleanClause.Occur.MUST);
				}
			}
		}
	
		Output.printTrace("TFADbUtlHelper delete criteria [" + entryTrace + "]" ,3);
		
		// If every value was empty, the query has no clauses. In Lucene an empty boolean query
		// matches nothing, so nothing is deleted.
		BooleanQuery booleanQuery = bqd.build(); 
		writer.deleteDocuments(booleanQuery);
		// The commit makes the delete visible to readers opened later by existsIndexEntry and
		// getIndexEntry.
		IndexGlobals.dataIndexer.commit();
		Output.printTrace("TFADbUtlHelper deleteDocument document deleted using criteria successfully", 3);

	}
	
	public static synchronized void indexFields(HashMap<String, String> fields) throws Exception{
		
		
		
		Document doc = new Document();
		Field field = null;	
		Field.Store store = Field.Store.YES;
		
		Output.printTrace("TFADbUtlHelper indexFields entry." ,3);
		
		// The writer is set up here the same way as in deleteDocument, so either method may be the
		// first to run.
		if(IndexGlobals.dataIndexer == null) {
			String outdir = Properties.outputDir;
			outdir = outdir + File.separator + "index";
			IndexGlobals.dataIndexer = new TFAIndexer(Properties.tfaHome,outdir); 
		}
		
		IndexGlobals.dataIndexer.getTaxonomyIndexLoc();

		IndexWriter writer = IndexGlobals.dataIndexer.getIndexWriter();

		// Make sure index writer is always open

		if(writer != null && !writer.isOpen()) {
			IndexGlobals.dataIndexer.setIndexWriter();
			writer = IndexGlobals.dataIndexer.getIndexWriter();			
		}	
		
		Output.printTrace("TFADbUtlHelper indexFields entrySet : " + fields.entrySet() ,3);
		
	// Create fields and index the document
		String values = "";
		Set fSet = fields.keySet();
		Iterator fli = fSet.iterator();
		
		while(fli.hasNext()) {
			String key = (String) fli.next();
			String value = fields.get(key);
			// A timestamp is stored three ways. The point supports the from/to range queries, the
			// stored field lets it be read back, and the "timestamp_sort" doc values back
			// getIndexEntry's newest-first sort.
			if(key.equalsIgnoreCase("timestamp")) {
				// an empty timestamp defaults to the current time
				if(value == null || (value != null && value.length() == 0)) {
					// The yyyyMMddHHmmssSSS pattern gives a 17-digit number. Its numeric order
					// follows time order, and it fits in a long.
					value = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(Calendar.getInstance().getTime());
				}
				// A timestamp that is not numeric throws NumberFormatException here, and no
				// document is added.
				Long tStamp = new Long(value);
				LongPoint lngpt = new LongPoint(key,tStamp);
				StoredField field2 = new StoredField(key,tStamp.longValue());
				SortedNumericDocValuesField field3 = new SortedNumericDocValuesField(key + "_sort", tStamp);
				doc.add(field3);
				doc.add(lngpt);
				doc.add(field2);
			}
			else {
				// Every other field is stored and analyzed as text. This is how the query parser
				// in the lookups can match it.
				Field field1 = new TextField(key, value, store);
				doc.add(field1);
			}
			
			values = values + "(" +  key + "," + value + ")"; 	
		}
	
		Output.printTrace("TFADbUtlHelper indexFields added fields [" + values + "]" ,3);

		writer.addDocument(doc);
		// The commit makes the new record visible to the next lookup.
		IndexGlobals.dataIndexer.commit();
		Output.printTrace("TFADbUtlHelper indexFields document added" ,3);
		
	}
	
	public static synchronized boolean existsIndexEntry(HashMap<String, String> fields) throws Exception{

		IndexReader reader = null;
		IndexSearcher searcher = null;
		CaseInsensitiveWhitespaceAnalyzer cisa = null;
		TaxonomyReader taxoReader = null;
		BooleanQuery.Builder bqd = null;
		Query fieldQuery = null, booleanQuery = null;
		QueryParser fieldParser = null;
		
		
		Output.printTrace("TFADbUtlHelper existsIndexEntry() entry." ,3);
		
		String outdir = Properties.outputDir;
		outdir = outdir + File.separator + "index";
		String txoutdir = outdir + "_t";

		try {
		try {
			// If the index or taxonomy cannot be opened, for example before anything has been
			// written, the method reports no match instead of failing.
			reader = DirectoryReader.open(FSDirectory.open(Paths.get(outdir)));
			searcher = new IndexSearcher(reader);
			cisa = new CaseInsensitiveWhitespaceAnalyzer();
			taxoReader = new DirectoryTaxonomyReader(FSDirectory.open(Paths.get(txoutdir)));
		}
		catch(Exception e) {
			return false;
		}
		
		bqd = new BooleanQuery.Builder();
		
		String entryTrace = "";
		long to = 0, from = 0;

		// Build the match query from the non-empty fields
		Set<String> fSet = fields.keySet();
		Iterator<String> fli = fSet.iterator();

		while(fli.hasNext()) {
			String key = fli.next();
			String value = fields.get(key);
			// Empty values are ignored. A map whose values are all empty builds an empty query,
			// which matches nothing, so the method returns false.
			if(value != null && value.length() > 0) {
				entryTrace += "(" +  key + "," + value + ")"; 
				if(key.equalsIgnoreCase("from")) {
					try {
						from = Long.parseLong(value);
					}
					catch(NumberFormatException nfe) {
						from = 0;
					}
				}
				else if(key.equalsIgnoreCase("to")) {
					try {
						to = Long.parseLong(value);
					}
					catch(NumberFormatException nfe) {
						to = 0;
					}					
					if(from != 0 && to != 0) {
						Query q2 = LongPoint.newRangeQuery("timestamp",from,to);
						bqd.add(q2, BooleanClause.Occur.MUST);
					}
				}
				else {
					fieldParser = new QueryParser(key, cisa);
					fieldQuery= fieldParser.parse(QueryParser.escape(value));
					bqd.add(fieldQuery,BooleanClause.Occur.MUST);
				}
			}
		}
	
		Output.printTrace("TFADbUtlHelper bqd fields [" + entryTrace + "]" ,3);

		booleanQuery = bqd.build();
		
		// Only the hit count decides the result. The top 100 documents are fetched, but only the
		// first is read, and only to trace its fields.
		TopDocs tdocs = searcher.search(booleanQuery, 100);

		ScoreDoc scoreDocs[] = tdocs.scoreDocs;
		// toIntExact throws if the hit count does not fit in an int.
		int totHits = Math.toIntExact(tdocs.totalHits);
		
		Output.printTrace("TFADbUtlHelper existsIndexEntry total matching documents : " + totHits ,3);
		
		if(totHits >= 1) {
		
			// Log the requested fields of the first match
			Document document = searcher.doc(scoreDocs[0].doc);
			
				Set<String> kli = fields.keySet();

				Iterator<String> i1 = kli.iterator();
				while(i1.hasNext()) {
					String key = i1.next();
					String value = document.get(key);
					Output.printTrace("TFADbUtlHelper existsIndexEntry result field : " + key + " " + value,3);
				}
			reader.close();
			taxoReader.close();
			return true;
			
		}
		
		reader.close();
		taxoReader.close();
		
		return false;
		}
		finally {
			// The readers are also closed here, so they are released when an exception or an early
			// return skips the explicit close calls.
			if(reader != null) reader.close();
			if(taxoReader != null) taxoReader.close();
		}
	}
	
	public static synchronized List<HashMap<String, String>> getIndexEntry(HashMap<String, String> fields, boolean descOrder, int maxDocs) throws Exception{

		List <HashMap<String, String>> retList = new ArrayList<HashMap<String, String>>();
		Set<String> kli;
		Iterator<String> i1;

		IndexReader reader = null;
		IndexSearcher searcher = null;
		CaseInsensitiveWhitespaceAnalyzer cisa = null;
		TaxonomyReader taxoReader = null;
		BooleanQuery.Builder bqd = null;
		Query fieldQuery = null, booleanQuery = null;
		QueryParser fieldParser = null;
		Sort sort = null;
		
		String outdir = Properties.outputDir;
		outdir = outdir + File.separator + "index";
		String txoutdir = outdir + "_t";

		try {
		try {
			reader = DirectoryReader.open(FSDirectory.open(Paths.get(outdir)));
			searcher = new IndexSearcher(reader);
			cisa = new CaseInsensitiveWhitespaceAnalyzer();
			taxoReader = new DirectoryTaxonomyReader(FSDirectory.open(Paths.get(txoutdir)));
		}
		catch(Exception e) {
			// If the index cannot be opened, the result is an empty list, not an exception.
			return retList;
		}
		bqd = new BooleanQuery.Builder();

		Output.printTrace("TFADbUtlHelper getIndexEntry entry" ,3);

		// the timestamp is always returned with the results
		fields.put("timestamp", "");

		String entryTrace = "", ufields="";
		long to = 0, from = 0;

		// Build the match query from the non-empty fields
		Set<String> fSet = fields.keySet();
		Iterator<String> fli = fSet.iterator();

		while(fli.hasNext()) {
			String key = fli.next();
			String value = fields.get(key);
			// entryTrace lists every key, while ufields lists only those that became query
			// clauses.
			entryTrace += "(" +  key + "," + value + ")";
			if(value != null && value.length() > 0) {
				ufields += "(" +  key + "," + value + ")"; 
				if(key.equalsIgnoreCase("from")) {
					try {
						from = Long.parseLong(value);
					}
					catch(NumberFormatException nfe) {
						from = 0;
					}
				}
				else if(key.equalsIgnoreCase("to")) {
					try {
						to = Long.parseLong(value);
					}
					catch(NumberFormatException nfe) {
						to = 0;
					}					
					if(from != 0 && to != 0) {
						Query q2 = LongPoint.newRangeQuery("timestamp",from,to);
						bqd.add(q2, BooleanClause.Occur.MUST);
					}
				}
				else {
					fieldParser = new QueryParser(key, cisa);
					fieldQuery= fieldParser.parse(QueryParser.escape(value));
					bqd.add(fieldQuery,BooleanClause.Occur.MUST);
				}
			}
		}

		Output.printTrace("TFADbUtlHelper evaluated bqd fields [" + entryTrace + "]",3);
		Output.printTrace("TFADbUtlHelper added bqd fields [" + ufields + "]",3);
		booleanQuery = bqd.build();
		// The sort is newest first on the timestamp doc values written by indexFields. It is used
		// only when descOrder is true. Otherwise the hits come in relevance order.
		sort = new Sort(new SortedNumericSortField("timestamp_sort", SortField.Type.LONG, true));
		TopDocs tdocs = null;
		
		// The limit is kept between 1 and 1000. For example, 0 and 5000 both become 1000, while 1
		// stays 1.
		if(maxDocs > 1000 || maxDocs <= 0) {
			maxDocs = 1000;
		}
		
		if(descOrder) {
			tdocs = searcher.search(booleanQuery, maxDocs,sort);
		}
		else {
			tdocs = searcher.search(booleanQuery, maxDocs);
		}
		ScoreDoc scoreDocs[] = tdocs.scoreDocs;
		int totHits = Math.toIntExact(tdocs.totalHits);
		
		Output.printTrace("TFADbUtlHelper getIndexEntry total matching documents : " + totHits ,3);
		
		// Capping the count at maxDocs keeps the loop within the scoreDocs array that the search
		// returned.
		if(totHits > maxDocs)
			totHits = maxDocs;

		for(int i = 0; i < totHits; i++) {

			// Each result map has exactly the query map's keys. A field the document does not
			// store maps to null.
			HashMap<String, String> deTuple = new HashMap<String, String>();
			Document document = searcher.doc(scoreDocs[i].doc);
			kli = fields.keySet();
			i1 = kli.iterator();
			while(i1.hasNext()) {
				String key = i1.next();
				String value = document.get(key);
				deTuple.put(key, value);
			}
			Output.printTrace("TFADbUtlHelper getIndexEntry completed, result ndx " + Integer.toString(i) + " : " + deTuple.entrySet(),3);
			retList.add(deTuple);
		}
		reader.close();
		taxoReader.close();
		return retList;
		}
		finally {
			if(reader != null) reader.close();
			if(taxoReader != null) taxoReader.close();
		}
	}
	

}
