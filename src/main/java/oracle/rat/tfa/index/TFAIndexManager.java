package oracle.rat.tfa.index;

import java.io.File;
import java.util.HashMap;

import oracle.rat.tfa.type.Schema;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.xml.IndexSchemaXMLReader;

import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.search.Query;

public class TFAIndexManager {
    public static String indexLoc = null; 
    public static String tfa_home = null; 
	public static boolean debug = false; 

    public void TFAIndexManager() {
	}

    /**
	 * Get the list of data types configured for indexing
	 * 
	 * @param tfa_home
	 * @return list of datatypes
	 */
    public static String getDataTypes(String tfa_home)
	{
    	String dataTypes = "";
    	// The schema is loaded once and shared. Later calls reuse the map even if a different
    	// tfa_home is passed.
    	if (null == IndexGlobals.indexSchema) {
    		IndexGlobals.indexSchema = new HashMap<String, Schema>();
    		IndexSchemaXMLReader.processXML(tfa_home+File.separator+"resources"+File.separator+"indexSchema.xml", IndexGlobals.indexSchema);
    	}

    	// Each type name is followed by a newline, so an empty schema yields an empty string.
    	for (String key : IndexGlobals.indexSchema.keySet()) {
    		dataTypes += key + "\n";
    	}

		return dataTypes;
	}

	/**
	 * Delete the documents in the index that match the query built from the
	 * given JSON string.
	 * 
 	 * @param json string
	 */    
    public static void delete(String jsonStr) {
 
		IndexWriter               writer = null;
		TFAIndexSearcher         searcher = null;
        Query query = null; 

		if (null == jsonStr) {
			return;
		}

		/* Create/open data index */
		setTFAIndexer();

		// setTFAIndexer leaves dataIndexer null when indexLoc is unset; in that case nothing is
		// deleted.
		if (null == IndexGlobals.dataIndexer) {
			return;
		}

		writer = IndexGlobals.dataIndexer.getIndexWriter();
		
		try {
			// A searcher is built per call only to turn the JSON string into a Lucene query.
			searcher = new TFAIndexSearcher(tfa_home, indexLoc) ;
			query = searcher.get_query (jsonStr);
			if (debug)
				System.out.println("Query = " + query);

			// Deletions are made durable by the commit below. Any exception is printed and not
			// rethrown, so callers cannot tell success from failure.
			writer.deleteDocuments (query) ;
			IndexGlobals.dataIndexer.commit();
			Output.printTrace ("Successfully delelted documents", 4);
		} catch (Exception e) {
			System.out.println("Failed to delete documents");
			e.printStackTrace();
			return ;
		}
	}

	/**
 	 * Update given documents in the index. 
	 * Only the documents matching the query are deleted here.
	 * 
 	 * @param json string
	 */    
    public static void update(String jsonStr) {

		IndexWriter               writer = null;
		TFAIndexSearcher         searcher = null;
        Query query = null; 

		if (null == jsonStr) {
			return;
		}

		/* Create/open data index */
		setTFAIndexer();

		if (null == IndexGlobals.dataIndexer) {
			return;
		}

		writer = IndexGlobals.dataIndexer.getIndexWriter();
		
		try {
			searcher = new TFAIndexSearcher(tfa_home, indexLoc) ;
			query = searcher.get_query (jsonStr);
			if (debug)
				System.out.println("Query = " + query);

			// Only matching documents are deleted here, the same as in delete; the commit makes it
			// durable.
			writer.deleteDocuments (query) ;
			IndexGlobals.dataIndexer.commit();
			System.out.println ("Successfully updated document");
		} catch (Exception e) {
			System.out.println("Failed to update documents");
			e.printStackTrace();
			return ;
		}
	}

    /**
     * Opens the index using indexLoc
     */
	public static void setTFAIndexer() {
		// Only the first call that finds indexLoc set opens the index. Later changes to indexLoc
		// or tfa_home do not reopen it.
		if (null != IndexGlobals.dataIndexer) {
			Output.printTrace("TFAIndexer object exists", 4);
			return ;
		}

		/*
		 * Index Location is passed as input. So no need to create from TFA_HOME 
		 */
		if (null != indexLoc) 
			TFAIndexer.setInstance (tfa_home, indexLoc);
		else
			System.out.println("Index is not available");
	}

    /**
     * Deletes the documents matching -json from the index given by -indexloc.
     */
	public static void main(String[] args) {
	    int debugFlag = 0;
		String jsonStr = null;

	    for (int i=0; i<args.length;) 
	    {
	        // Each value option consumes the argument that follows it. Anything unrecognised
	        // prints a message and exits with status 0.
	        if (args[i].matches("-indexloc") && i+1 < args.length) {
	            indexLoc = args[i+1];
	            i+=2;
	        } else if (args[i].matches("-json") && i+1 < args.length) {
	            jsonStr = args[i+1];
	            i+=2;
	        } else if (args[i].matches("-tfahome") && i+1 < args.length) {
	            tfa_home = args[i+1];
	            i+=2;
	        } else if (args[i].matches("-debug")) {
	            debugFlag = 1;
	            debug = true;
	            i+=1;
	        } else {
	            System.out.println("Invalid arguments");
	            System.exit(0);
	        }
	    }

		// Without -indexloc the program exits with status 0 before touching any index.
		if (null == indexLoc)
			System.exit(0);

		// A missing -json leaves jsonStr null, which delete returns on without opening the index.
		delete (jsonStr);

		return ;
	}
}
