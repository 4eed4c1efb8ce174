/*
 * Answers queries against a Lucene data index and its sibling taxonomy index, returning matches as
 * JSON text. get_query turns a JSON query string into a BooleanQuery whose clauses are all MUST,
 * and documentSearch, fetchLatestRecord, search_PrevRecord and getSingleIndexEntry run that query
 * against the shared searcher. When includeFacets is set, facetSearch adds taxonomy and
 * timestamp-range counts. The path constructor loads the schema into IndexGlobals.indexSchema when
 * it is still null, and that schema later drives default output fields and facet filtering.
 * documentSearch records the data types it sees in queried_data_types, which facetSearch reads, so
 * document search has to run first; indexSearch wires command-line flags to one search.
 */
package oracle.rat.tfa.index;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonWriter;
import javax.json.stream.JsonParser;

import oracle.rat.tfa.receiver.CaseInsensitiveWhitespaceAnalyzer;
import oracle.rat.tfa.type.SchemaFields;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.xml.IndexSchemaXMLReader;

import org.apache.lucene.analysis.core.WhitespaceAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.facet.FacetResult;
import org.apache.lucene.facet.Facets;
import org.apache.lucene.facet.FacetsCollector;
import org.apache.lucene.facet.FacetsConfig;
import org.apache.lucene.facet.LabelAndValue;
import org.apache.lucene.facet.range.LongRange;
import org.apache.lucene.facet.range.LongRangeFacetCounts;
import org.apache.lucene.facet.taxonomy.FastTaxonomyFacetCounts;
import org.apache.lucene.facet.taxonomy.TaxonomyReader;
import org.apache.lucene.facet.taxonomy.directory.DirectoryTaxonomyReader;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.analyzing.AnalyzingQueryParser;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.MatchNoDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.RAMDirectory;

public class TFAIndexSearcher {
	/**
	 * In-memory index used by the one-argument constructor; only reader and searcher are opened
	 * over it, so taxonomyReader and fconfig stay null and facet searches cannot run.
	 */
	private RAMDirectory IMIndex = null;
	/**
	 * Data index path without a trailing slash; the taxonomy path is built by appending "_t" to
	 * it.
	 */
	private String indexLoc = null;
	private String taxonomyIndexLoc = null;
	/**
	 * Both constructors print and swallow open failures, so reader and searcher can stay null;
	 * every search method then fails inside its own try block.
	 */
	private IndexReader reader = null;
	private IndexSearcher searcher = null;
	
	/**
	 * Opened only by the path constructor; facetSearchResult needs it together with fconfig.
	 */
	private TaxonomyReader taxonomyReader = null;
	
	public boolean debug = false;
	public FacetsConfig fconfig = null;
	public boolean includeFacets = false;
	/**
	 * Cap on hits fetched per search in IMSearch, search_PrevRecord, documentSearch and
	 * fetchLatestRecord.
	 */
	public int maxRows = 100000;
	
	//Holds the data type previously queried.
	private String queryDataType = null;
	/**
	 * Matched by substring, not by exact name: any value containing "all" shows every field, and
	 * "hostname" also lets through a field named "host".
	 */
	public String showFields = null;
	/**
	 * tfaHome and indexloc (distinct from indexLoc) are passed to TFAIndexer.setInstance in
	 * get_query before each field-flag lookup, so they must be set before generic string fields
	 * are queried.
	 */
	public String tfaHome =  null;
	public String indexloc = null;
	/**
	 * When false, documentSearch drops the itimestamp field from its output; indexSearch ties it
	 * to -debug.
	 */
	public boolean show_index_time = false;

	/**
	 * Keys are the data types seen in documentSearch results; the "1" values are only markers. The
	 * shown code never clears this map, so on a reused instance it grows across searches.
	 */
	public Map<String, String> queried_data_types = new HashMap<String, String>();

	/**
	 * Leaves every field null, so a reader and searcher must be supplied through the setters
	 * before any search.
	 */
	public TFAIndexSearcher() {
	}

	public TFAIndexSearcher(RAMDirectory directory) {
		this.IMIndex = directory;
		try {
			reader = DirectoryReader.open(IMIndex);
			searcher = new IndexSearcher(reader);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens the data index, the "_t" taxonomy index and a facet config, then loads the shared
	 * schema on first use.
	 */
	public TFAIndexSearcher(String tfaHome, String loc) {
		// Trimming keeps the taxonomy next to the index: "/x/idx/" gives "/x/idx" and "/x/idx_t",
		// not "/x/idx/_t" inside the index directory.
		if (loc.endsWith("/")) {			
			loc = loc.substring(0, loc.length() - 1);
		}
		
		indexLoc = loc;
		taxonomyIndexLoc = loc + "_t";
		
		try {
			reader = DirectoryReader.open(FSDirectory.open(Paths.get(indexLoc)));
			searcher = new IndexSearcher(reader);
			taxonomyReader = new DirectoryTaxonomyReader(FSDirectory.open(Paths.get(taxonomyIndexLoc)));
			fconfig = new FacetsConfig();
			// The schema is process-wide and loaded once. The empty map is stored before parsing,
			// so if processXML throws, the map stays non-null and is never reloaded.
			if (null == IndexGlobals.indexSchema) {
				//Process the index schema xml
				String indexSchemaXml = tfaHome + File.separator + "resources" + File.separator + "indexSchema.xml";
				IndexGlobals.indexSchema = new HashMap<>();
				IndexSchemaXMLReader.processXML(indexSchemaXml, IndexGlobals.indexSchema);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setIndexLoc(String indexLoc) {
		this.indexLoc = indexLoc;
	}

	public String getIndexLoc() {
		return indexLoc;
	}
	
	public void setTaxonomyIndexLoc(String taxonomyIndexLoc) {
		this.taxonomyIndexLoc = taxonomyIndexLoc;
	}

	public String getTaxonomyIndexLoc() {
		return taxonomyIndexLoc;
	}	
	
	public void setReader(IndexReader reader) {
		this.reader = reader;
	}

	public IndexReader getReader() {
		return reader;
	}

	public void setSearcher(IndexSearcher searcher) {
		this.searcher = searcher;
	}

	public IndexSearcher getSearcher() {
		return searcher;
	}	
	
	public void setTaxonomyReader(TaxonomyReader taxonomyReader) {
		this.taxonomyReader = taxonomyReader;
	}

	public TaxonomyReader getTaxonomyReader() {
		return taxonomyReader;
	}	
	
	public void setMaxRows(int maxRows) {
		this.maxRows = maxRows;
	}
	
	/*
	 * names - Map of field and field value
	 * return_field - field value that the user is looking for
	 */
	public ArrayList<String> IMSearch(Map<String, String> names, String return_field) {
		ArrayList<String> ids = new ArrayList<String>();
		
		WhitespaceAnalyzer wsAnalyzer = new WhitespaceAnalyzer();
	    BooleanQuery.Builder booleanQuery= new BooleanQuery.Builder(); 
	    Query query = null;
	    TopDocs results = null;
	    
		try {
			for (Map.Entry<String, String> name : names.entrySet()) {
				String field = name.getKey();
				String field_value = name.getValue();
				QueryParser parser = new QueryParser(field, wsAnalyzer);
				query = parser.parse(QueryParser.escape(field_value));
				booleanQuery.add(query, BooleanClause.Occur.MUST); 
			}
			
		    query = booleanQuery.build();
		    Output.printTrace("Query - " + query.toString(), 3);
		    results = searcher.search(query, maxRows);
			int numTotalHits = results.totalHits;
			ScoreDoc[] hits = results.scoreDocs;
			// scoreDocs holds at most maxRows entries while totalHits counts every match, so the
			// clamp keeps hits[i] in range: 150000 matches with maxRows 100000 loop 100000 times.
			if (numTotalHits > maxRows) {
				numTotalHits = maxRows;
			}

			for (int i = 0; i < numTotalHits; i++) {
				// Document.get returns null for a hit without return_field, so the list can hold
				// nulls.
				ids.add(searcher.doc(hits[i].doc).get(return_field));
			}
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (Exception e) {
			Output.printTrace("IM index search failed", 1);
			e.printStackTrace();
		}
		// On an exception, the ids gathered before it are returned, possibly none.
		return ids;
	}

	/*
	 * data_type - inventory, event, command, metric
	 */
	public String getFieldsForDatatype(String data_type) {
		String fields = "";
		fields = getSingleIndexEntry(data_type, false);
		
		if (fields.equals("")) {
			fields = "No fields found.\n";
		}
		
		return fields;
	}
	
	/*
	 * data_type - inventory, event, command, metric
	 * returnFormat - false - plain text, true - json format
	 */
	public String getSingleIndexEntry(String data_type, boolean returnFormat) {
		JsonObject result = null;
		Query query = null;
		JsonObjectBuilder builder = null;
		JsonObjectBuilder finalBuilder = null;
		JsonArrayBuilder listBuilder = null;
		TopDocs results = null;
		ScoreDoc[] hits = null;
		String fields = "";

		try {
			query = get_query("{\"data_type\":\"" + data_type + "\"}");
			// Only one hit is read, so the fields reported are those of a single document;
			// documents of the same type with extra fields are not reflected.
			results = searcher.search(query, 1);
			hits = results.scoreDocs;

			listBuilder = Json.createArrayBuilder();

			for (ScoreDoc hit : hits) {
				Document document = searcher.doc(hit.doc);

				builder = Json.createObjectBuilder();
				
				for (IndexableField field : document.getFields()) {
					String key = field.name();
					
					// A repeated field name is listed twice in the plain text, but
					// JsonObjectBuilder keeps one entry per name, and get returns the first value.
					builder.add(key, document.get(key));
					
					fields += key + "\n";
				}
			}

			// Plain mode returns here, before any JSON is built, giving "" when there was no hit.
			if (returnFormat == false) {
				return fields;
			}
			
			// With no hit, builder is still null here and no entry is added.
			if (null != builder) {
				listBuilder.add(builder);
			}
			
			finalBuilder = Json.createObjectBuilder();
			finalBuilder.add("Result", listBuilder.build());
					
			result = finalBuilder.build();
		} catch (Exception e) {
			Output.printTrace("Exception while searching for - " + data_type, 1);
			e.printStackTrace();
		}
		
		StringWriter stWriter = new StringWriter();
		JsonWriter jsonWriter = Json.createWriter(stWriter);
		jsonWriter.writeObject(result);
		jsonWriter.close();
		String jsonData = stWriter.toString();
		
		return jsonData;
	}
	
	/*
	 * Finds the last matching record whose field value is not greater than the given timestamp value.
	 */
	public String search_PrevRecord(String jsonQuery, String field_name, String field_value) {
		Query query = null;
		JsonObject result = null;
		TopDocs results = null;
		ScoreDoc[] hits = null;
		Document doc_prev = null;
		String key = null;
		int total_hits = 0;
		Long prev_timestamp = null;
		Long time = null;
		
		try {
			Output.printTrace("Searching previous record for - " + field_name + ":" + field_value, 3);
			
			// Any other field name leaves prev_timestamp null; the inner loop then stops at the
			// first match, doc_prev is never set and the result is {}.
			if (field_name.equals("timestamp")) {
				prev_timestamp = Long.parseLong(field_value);
			}
			
			query = get_query(jsonQuery);
			results = searcher.search(query, maxRows);
			
			total_hits = results.totalHits;
			
			Output.printTrace("Total Hits - " + total_hits, 3);
			
			hits = results.scoreDocs;
			for (ScoreDoc hit : hits) {
				Document document = searcher.doc(hit.doc);

				for (IndexableField field : document.getFields()) {
					String key_name = field.name();
					
					if (!key_name.equals(field_name)) { 
						continue;
					}
					
					String value = document.get(key_name);
					
					Output.printTrace("Field value - " + value, 3);
					
					if (null == prev_timestamp) {
						break;
					}
					// A non-numeric value throws NumberFormatException into the catch below,
					// leaving result null.
					time = Long.parseLong(value);
					// This break only ends the scan of the current document's fields; later hits
					// are still checked.
					if (time > prev_timestamp) {
						break;	
					}
					doc_prev = document;
				}
			}
			
			Output.printTrace("Previous document found - " + doc_prev, 3);

			JsonObjectBuilder final_builder = Json.createObjectBuilder();

			if (null != doc_prev) {
				for (IndexableField field : doc_prev.getFields()) {
					key = field.name();
					
					String value = doc_prev.get(key);

					// Uses the same substring rule as documentSearch, but without the fallback to
					// per-type default output fields.
					if (null != showFields) {
						if (showFields.contains("all") || showFields.contains(key)) {
							final_builder.add(key, value);
						}					
					} else {
						final_builder.add(key, value);
					}
				} 
			}
				
			result = final_builder.build();
		} catch (Exception e) {
			Output.printTrace("Exception while searching for previous record", 1);
			e.printStackTrace();
		}
		
		jsonQuery = JsonToString(result);
		
		Output.printTrace("Previous record found - " + jsonQuery, 3);
		
		return jsonQuery;
	}
	
	public String search(String jsonQuery) {
		// Returns the serialized form of search_JSONObj.
		return JsonToString (search_JSONObj(jsonQuery));
	}
	
	/**
	 * Serializes a JSON object to compact text through JsonWriter.
	 */
	public static String JsonToString(JsonObject result) {
		StringWriter stWriter = new StringWriter();
		JsonWriter jsonWriter = Json.createWriter(stWriter);
		jsonWriter.writeObject(result);
		jsonWriter.close();
		String jsonData = stWriter.toString();

		return jsonData;
	}
	
	/**
	 * Builds the query once and reuses it for documents and facets. documentSearch must run before
	 * facetSearch because it fills queried_data_types, which decides which facets survive. With
	 * facets the output is {"Facets":{...},"Result":[...]}; without them it is documentSearch's
	 * own object. After a failure, whatever was assigned last is returned: the document output or
	 * null.
	 */
	public JsonObject search_JSONObj(String jsonQuery) {
		JsonObject finalJsonOutput = null;
		JsonObject documentOutput = null;
		Query query = null;

		try {
			query = get_query(jsonQuery);

			documentOutput = documentSearch(query);
			finalJsonOutput = documentOutput ;

			if (includeFacets == true) {
				JsonObject facetOutput = facetSearch(query);
				JsonObjectBuilder finalBuilder = Json.createObjectBuilder();
				finalBuilder.add("Facets", facetOutput);
				JsonArray resultList = (JsonArray)documentOutput.get("Result");
				finalBuilder.add("Result", resultList);
				finalJsonOutput = finalBuilder.build();
			}
		} catch (Exception e) {
			Output.printTrace("Exception while searching for - " + jsonQuery, 3);
			e.printStackTrace();
		}

		return finalJsonOutput;
	}

	/**
	 * Builds {"Result":[...]} with one object per hit. For each field: itimestamp is hidden unless
	 * show_index_time is set, data_type is always shown, then showFields applies if set, otherwise
	 * the schema's default output fields for the current data type, and otherwise every field.
	 */
	public JsonObject documentSearch(Query query) {
		TopDocs results = null;
		ScoreDoc[] hits = null;
		JsonObject result = null;

		try {
			results = searcher.search(query, maxRows);

			// Rebuilt from the global schema on each call; if IndexGlobals.indexSchema is null,
			// the exception lands in the catch and the method returns null.
			HashMap<String, HashMap<String,String>> outputFields = getDefOutputFields();
			
			if (debug) {
				System.out.println("Total Hits :: " + results.totalHits);
			}

			JsonArrayBuilder listBuilder = Json.createArrayBuilder();

			hits = results.scoreDocs;
			// Declared outside the hit loop, so fields that come before data_type in a document
			// are checked against the previous document's type, or against null for the first hit.
			// containsKey(null) is false, so those fields are shown.
			String data_type = null;
			for (ScoreDoc hit : hits) {
				Document document = searcher.doc(hit.doc);

				JsonObjectBuilder builder = Json.createObjectBuilder();

				for (IndexableField field : document.getFields()) {
					String key = field.name();
					String value = document.get(key);

					if (key.equals("itimestamp") && (show_index_time == false) ) {
						continue;
					}

					Output.printTrace("TFAIndexSearcher: documentSearch: key: " + key + "value: " + value, 3);
					//Always print datatype
					if (key.equals("data_type")) {
						data_type = value;
						builder.add(key, value);
						// Feeds facetSearch, which keeps a facet only if every recorded type marks
						// it as faceted.
						if (!this.queried_data_types.containsKey(data_type)) {
							this.queried_data_types.put(data_type, "1");
						}
					}
					else if (null != showFields) {
						if (showFields.contains("all") || showFields.contains(key)) {
							builder.add(key, value);
						}					
					} else if (outputFields.containsKey(data_type)) {
						if (outputFields.get(data_type).containsKey(key)) {
							builder.add(key, value);
						}						
					} else {
						builder.add(key, value);
					}
				}

				listBuilder.add(builder);
			}

			JsonObjectBuilder finalBuilder = Json.createObjectBuilder();
			finalBuilder.add("Result", listBuilder.build());

			result = finalBuilder.build();
		} catch (Exception e) {
			Output.printTrace("Data index search failed", 1);
			e.printStackTrace();
		}

		return result;
	}
	
	/*
	 * Fetch latest record for given query based on timestamp field
	 */
	public String fetchLatestRecord(String jsonQuery) {
		// Defaults the ordering field to "timestamp".
		return fetchLatestRecord(jsonQuery, "timestamp");
	}
	
	/*
	 * Fetch latest record for given query based on field_name field
	 */
	public String fetchLatestRecord(String jsonQuery, String field_name) {
		Query query = null;
		JsonObject result = null;
		TopDocs results = null;
		ScoreDoc[] hits = null;
		
		try {
			query = get_query(jsonQuery);
			results = searcher.search(query, maxRows);
			
			Output.printTrace("Total Hits - " + results.totalHits, 3);
			
			JsonArrayBuilder listBuilder = Json.createArrayBuilder();

			hits = results.scoreDocs;
			JsonObjectBuilder latest_builder = Json.createObjectBuilder();
			JsonObjectBuilder builder = null;
			String skey = null;
			int to_update = 1;
			for (ScoreDoc hit : hits) {
				Document document = searcher.doc(hit.doc);

				builder = Json.createObjectBuilder();
				List<IndexableField> dfields = document.getFields();
				// Reset for each document, so only a document that carries field_name with a new
				// maximum replaces latest_builder.
				to_update = 0;
				for (IndexableField field : dfields) {
					String key = field.name();
					String value = document.get(key);
					
					if (key.equals(field_name)) {
						Output.printTrace("Fetch latest record - key: " + key + " value: " + value, 3);
						if (skey == null) {
							skey = value;
							to_update = 1;
						} else if (value.compareTo(skey) > 0) {
							skey = value;
							to_update = 1;
						}
					}

					builder.add(key, value);
				}

				if (to_update == 1) {
					latest_builder = builder;	
				}
			}

			listBuilder.add(latest_builder);
			JsonObjectBuilder finalBuilder = Json.createObjectBuilder();
			finalBuilder.add("Result", listBuilder.build());
			result = finalBuilder.build();
		} catch (Exception e) {
			Output.printTrace("Data index search failed", 1);
			Output.print("Exception while searching index");
			e.printStackTrace();
		}
		
		jsonQuery = JsonToString(result);
		
		return jsonQuery;
	}
		
    /*Returns the default output fields for each datatype
     * map > datatype > fieldname
     */
	public HashMap<String, HashMap<String,String>> getDefOutputFields() {
    	HashMap<String, HashMap<String,String>> outputFieldsMap = new HashMap<String, HashMap<String,String>>();
    	String sOutFields = null;
    	HashMap<String,String> outFieldMap = null;
    	
    	for(String key : IndexGlobals.indexSchema.keySet()) {
    		sOutFields = IndexGlobals.indexSchema.get(key).getdefaultOutputFields();
    		Output.printTrace("TFAIndexSearcher: getDefOutputFields: data_type: " + key + " Fields: " + sOutFields, 3);
    		if (null != sOutFields) {
    			outFieldMap = new HashMap<String,String>();
    			for(String field : sOutFields.split(",")) {
    				outFieldMap.put(field, "1");
    			}
        		outputFieldsMap.put(key, outFieldMap);
    		}
    	}
    	return outputFieldsMap;
    }
    
	/*
	 * Builds a Lucene query from the JSON query string
	 */
	public Query get_query(String jsonQuery) {
		Query query = null;

		CaseInsensitiveWhitespaceAnalyzer caseInsenAnalyzer = new CaseInsensitiveWhitespaceAnalyzer();

		BooleanQuery.Builder queryBuilder = new BooleanQuery.Builder();

		JsonParser jsonParser = null;

		Date fdate = new Date();
		Date tdate = new Date();
		Long from = null;
		Long to = null;
		// from/to text in MM/dd/yyyy HH:mm:ss is reformatted as a 17-digit yyyyMMddHHmmssSSS
		// number with 000 milliseconds, so numeric order equals time order for the timestamp
		// range.
		SimpleDateFormat userDateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
		SimpleDateFormat internalDateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		
		int isFromFieldPresent = 0;
		int isToFieldPresent = 0;
		int isQueryContainingEventDatatype_and_SATRA = 0;
		int isAnyFilterFieldPresent = 0;
		String Input_Datatype = null;
		
		jsonQuery = jsonQuery.replace("\\", "/");
		jsonParser = Json.createParser(new StringReader(jsonQuery));
		String key = "";
		JsonParser.Event event = null;
		
		Output.printTrace("JSON Query String - " + jsonQuery, 3);
		
		try {
			while (jsonParser.hasNext()) {
				event = jsonParser.next();

				switch (event) {
				case KEY_NAME:
					key = jsonParser.getString();
					
					Output.printTrace("Field Name - " + key, 3);

					// String.matches is a full-regex match, so these plain names accept only that
					// exact key.
					if (key.matches("content")) {
						isAnyFilterFieldPresent = 1;
						String content_string_value = "";
						
						// Moves to the value; a non-string value makes getString throw, and that
						// ends query building in the catch.
						jsonParser.next();
						content_string_value = jsonParser.getString();
						
						// Splits on single whitespace characters, and the empty tokens left by
						// runs of spaces are skipped. Each token becomes a prefix clause, so "ora
						// err" requires content:ora* and content:err*.
						for(String content_string_value_split : content_string_value.split("\\s")){
							if (content_string_value_split.isEmpty()) {
								continue;
							}
							// Query syntax is escaped; * and ? stay wildcards as before.
							content_string_value_split = QueryParser.escape(content_string_value_split).replace("\\*", "*").replace("\\?", "?");
							query = new AnalyzingQueryParser("content", caseInsenAnalyzer).parse(content_string_value_split + "*");							
							queryBuilder.add(query, BooleanClause.Occur.MUST);
						}
						
						continue;
					}
					if (key.matches("component")) {
						isAnyFilterFieldPresent = 1;
						
						jsonParser.next();
						String category = jsonParser.getString();
						
						// For rdbms, the next key/value pair is consumed whatever its key:
						// {"component":"rdbms","database":"db1"} requires component RDBMS and
						// database db1, while the name "all" drops the database clause.
						if (category.equalsIgnoreCase("rdbms")) {
							jsonParser.next();
							jsonParser.next();
							String db_name = jsonParser.getString();
							
							query = new QueryParser("component", caseInsenAnalyzer).parse(QueryParser.escape("RDBMS"));
							
							queryBuilder.add(query, BooleanClause.Occur.MUST);
							
							if (!db_name.matches("all")) {
								query = new QueryParser("database", caseInsenAnalyzer).parse(QueryParser.escape(db_name));			
								queryBuilder.add(query, BooleanClause.Occur.MUST);
							}
							continue;
						} else if (category.equalsIgnoreCase("crs")) {
							query = new QueryParser("component", caseInsenAnalyzer).parse(QueryParser.escape("CRS"));
							
							queryBuilder.add(query, BooleanClause.Occur.MUST);

							continue;
						} else if (category.equalsIgnoreCase("asm")) {
							query = new QueryParser("component", caseInsenAnalyzer).parse(QueryParser.escape("ASM"));
							
							queryBuilder.add(query, BooleanClause.Occur.MUST);
							
							continue;
						}else if (category.equalsIgnoreCase("apx")) {
							query = new QueryParser("component", caseInsenAnalyzer).parse(QueryParser.escape("APX"));
							
							queryBuilder.add(query, BooleanClause.Occur.MUST);
							
							continue;
						}
						else if (category.equalsIgnoreCase("ios")) {
							query = new QueryParser("component", caseInsenAnalyzer).parse(QueryParser.escape("IOS"));
							
							queryBuilder.add(query, BooleanClause.Occur.MUST);
							
							continue;
						}else if (category.matches("ALL")){
							continue;
						} else {
							// An unknown category is reported and the query matches nothing, so
							// neither a search nor a delete goes wider than asked.
							System.out.println("Invalid Category type: " + category + "\n");
							return new MatchNoDocsQuery();
						}
					}

					if (key.matches("source")) {
						isAnyFilterFieldPresent = 1;
						
						jsonParser.next();
						String component_name = jsonParser.getString();
						query = new QueryParser("source", caseInsenAnalyzer).parse(QueryParser.escape(component_name));			
						
						queryBuilder.add(query, BooleanClause.Occur.MUST);
						
						continue;
					}

					if (key.matches("from")) {
						isAnyFilterFieldPresent = 1;
						
						jsonParser.next();
						String from_timestamp = jsonParser.getString();
						// Quotes are stripped before parsing; text that does not fit the user
						// format throws ParseException into the catch.
						from_timestamp = from_timestamp.replaceAll("\"", "");
						from = Long.parseLong(internalDateFormat.format(userDateFormat.parse(from_timestamp)));
						
						isFromFieldPresent = 1;
						
						continue;
					}

					if (key.matches("to")) {
						isAnyFilterFieldPresent = 1;
						
						jsonParser.next();
						String to_timestamp = jsonParser.getString();
						to_timestamp = to_timestamp.replaceAll("\"", "");
						to = Long.parseLong(internalDateFormat.format(userDateFormat.parse(to_timestamp)));
						
						isToFieldPresent = 1;
						
						continue;
					}

					if (key.matches("data_type")) {
						isAnyFilterFieldPresent = 1;
						
						jsonParser.next();
						String data_type = jsonParser.getString();
						
						if (data_type.matches("event")) {
							isQueryContainingEventDatatype_and_SATRA = 1;
						}
						
						// Input_Datatype drives the flag lookup for later generic keys only, so
						// data_type must come first: in {"host":"h1","data_type":"event"}, host is
						// looked up with no type, gets no flags and becomes an exact term query.
						queryDataType = data_type;
						Input_Datatype = data_type;
						
						query = new QueryParser("data_type", caseInsenAnalyzer).parse(QueryParser.escape(data_type));
						
						queryBuilder.add(query, BooleanClause.Occur.MUST);

						continue;
					}

					if (key.matches("source_type")) {
						isAnyFilterFieldPresent = 1;
						
						jsonParser.next();
						String inv_sub_type = jsonParser.getString();
						
						query = new QueryParser("source_type", caseInsenAnalyzer).parse(QueryParser.escape(inv_sub_type));
						
						queryBuilder.add(query, BooleanClause.Occur.MUST);

						continue;
					}

					if (key.matches("instance")) {
						isAnyFilterFieldPresent = 1;
						
						jsonParser.next();
						String instance = jsonParser.getString();
						
						query = new QueryParser("instance", caseInsenAnalyzer).parse(QueryParser.escape(instance));
						
						// This branch has no continue; the value was already consumed, so the
						// break below has the same effect.
						queryBuilder.add(query, BooleanClause.Occur.MUST);
					}
					break;
				// Values inside an array keep the last key, so {"host":["a","b"]} requires both
				// host:a and host:b.
				case VALUE_STRING:
					String value = jsonParser.getString();
					if(key.contains("data_type"))
						Input_Datatype = value;
					
					// An empty value is searched as the placeholder "NULL", which the term-query
					// path lowercases to "null".
					if (value.isEmpty()) {
						value = "NULL";
					}
					Output.printTrace("STRING: Value of Field " + key + " - " + value, 3);
					// Called before each flags lookup through IndexGlobals.dataIndexer.
					TFAIndexer.setInstance(tfaHome, indexloc);
					String flags = "";
					//Taken care in case of Datatype not provided.
					if(null != Input_Datatype){
						flags = IndexGlobals.dataIndexer.getFlags(Input_Datatype, key);
					}
					Output.printTrace("get_query: Field Flags: " + key + " - " + flags, 3);
					// Fields flagged "T" are parsed and analyzed. Others must equal the whole
					// lowercased value as one term, so "Host A" searches the single term "host a".
					if (flags.contains("T")) {
						query = new QueryParser(key, caseInsenAnalyzer).parse(QueryParser.escape(value));
					} else {
						Term term = new Term(key, value.toLowerCase());
						query = new TermQuery(term);
					}
					
					queryBuilder.add(query, BooleanClause.Occur.MUST);
					break;
				// Numbers, booleans and nulls are only logged; they add no clause, so {"pid":123}
				// does not filter.
				case VALUE_NUMBER:
					Long nvalue = jsonParser.getLong();
					Output.printTrace("NUMBER:Value of Field " + key + " - " + nvalue, 3);
					break;
				case VALUE_FALSE:
					Output.printTrace("BOOLEANT:Value of Field " + key + " - FALSE", 3);
					break;
				case VALUE_TRUE:
					Output.printTrace("BOOLEANF:Value of Field " + key + " - TRUE", 3);
					break;
				case VALUE_NULL:
					Output.printTrace("NULL:Value of Field " + key + " - NULL", 3);
					break;
				default:
					Output.printTrace("Field value is not standard - " + key, 3);
					break;
				}
			}
			
			// The range is inclusive on both ends and is applied only when both from and to were
			// given. With just one of them, the method returns early with a query that matches
			// nothing.
			if (isFromFieldPresent == 1 && isToFieldPresent == 1) {
				query = LongPoint.newRangeQuery("timestamp", from, to);
				queryBuilder.add(query, BooleanClause.Occur.MUST);
			} else if (isFromFieldPresent != isToFieldPresent) {
				System.out.println("Invalid Flag combination.\nPlease provide both -from and -to flags.\n");
				return new MatchNoDocsQuery();
			}

			if (isQueryContainingEventDatatype_and_SATRA == 1 && isAnyFilterFieldPresent == 0) {
				query = new MatchAllDocsQuery();
				queryBuilder.add(query, BooleanClause.Occur.MUST);
			}

			// A query that added no clauses, such as "{}", builds an empty BooleanQuery, which
			// matches no documents.
			query = queryBuilder.build();
			Output.printTrace("Query - " + query.toString(), 3);

		} catch (Exception e) {
			Output.printTrace("Exception while constructing query", 1);
			e.printStackTrace();
		}

		return (query);
	}
	
	/**
	 * Keeps each non-null facet whose dimension is marked faceted in the schema of every queried
	 * data type. Each kept dimension maps to a one-element array holding label-to-count strings.
	 * If queried_data_types is empty, no type is checked and every non-null facet is kept.
	 */
	public JsonObject facetSearch(Query query) throws IOException {
		List<FacetResult> facetResults = null;
		JsonObject result = null;
		
		JsonObjectBuilder jsonObjectBuilder = Json.createObjectBuilder();
		
		facetResults = facetSearchResult(query);
		
		Boolean skip = false;
		for (FacetResult facetResult : facetResults) {
			if (null == facetResult) {
				continue;
			}
			//Skip the facet unless it is a faceted field of every queried data type
			skip = false;
			for (String datatype : this.queried_data_types.keySet()) {
				// A queried type missing from the schema makes get return null, and the resulting
				// NullPointerException propagates to the caller.
				HashMap<String, SchemaFields> fields = IndexGlobals.indexSchema.get(datatype).getFields();
				if (fields.containsKey(facetResult.dim) && fields.get(facetResult.dim).getIsFaceted()) {
					continue;
				}
				else {
					skip = true;
					break;
				}
					
			}
			if (skip) {
				continue;
			}
			
			JsonObjectBuilder builder = Json.createObjectBuilder();
			LabelAndValue[] facets = facetResult.labelValues;
			
			for (int i = 0; i < facets.length; i++) {
				// Counts are written as strings through Number.toString.
				builder.add(facets[i].label, facets[i].value.toString());
			}
			
			JsonArrayBuilder jsonArrayBuilder = Json.createArrayBuilder();
			jsonArrayBuilder.add(builder);
			
			jsonObjectBuilder.add(facetResult.dim, jsonArrayBuilder);
		}
		
		result = jsonObjectBuilder.build();

		return result;
	}

	/**
	 * Collects the matching documents once, then counts two dimensions over them: the top 10
	 * "name" labels from the taxonomy and the timestamp values grouped into the ranges from
	 * TFAIndexUtils.getTimeRanges. A null query counts over all documents.
	 */
	public List<FacetResult> facetSearchResult(Query query) throws IOException {
		FacetsCollector fc = new FacetsCollector();
		List<FacetResult> results = new ArrayList<FacetResult>();

		if (null == query) {
			// The 10 caps only the top documents kept; facet counts cover every matching document.
			FacetsCollector.search(searcher, new MatchAllDocsQuery(), 10, fc);
		} else {
			FacetsCollector.search(searcher, query, 10, fc);
		}
		
		Facets facets = new FastTaxonomyFacetCounts(taxonomyReader, fconfig, fc);
		// getTopChildren gives null when no matching document has the dimension, which is why
		// facetSearch skips null results.
		results.add(facets.getTopChildren(10, "name"));
		
		LongRange[] ranges = TFAIndexUtils.getTimeRanges();
		
		facets = new LongRangeFacetCounts("timestamp", fc, ranges);
		results.add(facets.getTopChildren(10, "timestamp"));

		return results;
	}
	
	/**
	 * Turns the command-line flags into settings on a new searcher and returns the JSON text of a
	 * single search.
	 */
	public static String indexSearch(String args[]) {
		String indexLoc = null;
		boolean includeFacets = false;
		String tfaHome = null;
		boolean debug = false;
		String fields = null;
		String jsonQuery = null;

		// Flags that take a value consume two arguments; one given last without a value is
		// reported as invalid. An unknown argument is reported and skipped.
		for (int i = 0; i < args.length;) {
			// matches requires the whole argument to equal the flag name.
			if (args[i].matches("-indexloc") && i + 1 < args.length) {
				indexLoc = args[i + 1];
				Output.printTrace("Index Location: " + indexLoc + "\n", 3);
				i += 2;
				continue;
			} else if (args[i].matches("-json") && i + 1 < args.length) {
				jsonQuery = args[i + 1];
				Output.printTrace("Json Query String: " + jsonQuery + "\n", 3);
				i += 2;
				continue;
			} else if (args[i].matches("-tfahome") && i + 1 < args.length) {
				tfaHome = args[i + 1];
				Output.printTrace("TFA Home: " + tfaHome + "\n", 3);
				i += 2;
				continue;
			} else if (args[i].matches("-facets")) {
				includeFacets = true;
				i++;
				continue;
			} else if (args[i].matches("-debug")) {
				debug = true;
				i++;
				continue;
			} else if (args[i].matches("-fields") && i + 1 < args.length) {
				fields = args[i + 1];
				i += 2;
				continue;
			} else {
				Output.printTrace("Invalid argument: " + args[i], 1);
			}

			i++;
		}

		// A missing location is only logged; execution still goes on to construct the searcher
		// with a null location.
		if (indexLoc == null) {
			Output.printTrace("TFAIndexSearcher: Index Location is not provided.", 1);
		}
	
		TFAIndexSearcher tfaIndexSearch = new TFAIndexSearcher(tfaHome, indexLoc);
		tfaIndexSearch.debug = debug;
		// -debug also makes the itimestamp field visible in the output.
		tfaIndexSearch.show_index_time = debug;
		tfaIndexSearch.includeFacets = includeFacets;
		tfaIndexSearch.showFields = fields;
		// Both are needed by get_query's field-flag lookup through TFAIndexer.setInstance.
		tfaIndexSearch.tfaHome = tfaHome;
		tfaIndexSearch.indexloc = indexLoc;
		String output = tfaIndexSearch.search(jsonQuery);
		return output;
	}

	/**
	 * Command-line entry point that prints the JSON text returned by indexSearch.
	 */
	public static void main(String[] args) throws IOException {
		String jsonData = indexSearch(args);

		System.out.println(jsonData);
	}
}
