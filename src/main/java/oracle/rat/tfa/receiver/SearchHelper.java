/*
 * Opens a Lucene index reader, a taxonomy reader and a searcher over one SR's index directories
 * under a fixed files root. It also keeps a last-access time that callers can read and change. If
 * the SR path leaves the root or any open fails, everything opened so far is closed, both readers
 * are null, and the searcher and time stay unset. Callers should check getReader before use.
 */
package oracle.rat.tfa.receiver;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;

import org.apache.lucene.facet.taxonomy.TaxonomyReader;
import org.apache.lucene.facet.taxonomy.directory.DirectoryTaxonomyReader;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.IOUtils;

public class SearchHelper {
	
	private IndexReader reader;
	private TaxonomyReader taxoReader;
	private IndexSearcher searcher;
	private long lastAccessedTime;
	private String sr=null;
	public SearchHelper(String srNum,long ts)
	{
		sr = srNum;
		String FILES_DIRECTORY = "/racassurance/TFAV2/prod/files/";
		String INDEX_DIRECTORY = FILES_DIRECTORY+sr+"/tfa_home/plugin_output/INDEXER/lucene_search_index";
		String INDEX_DIRECTORY0 = FILES_DIRECTORY+sr+"/tfa_home/plugin_output/INDEXER/lucene_search_indext";
		FSDirectory indexDir = null;
		FSDirectory taxoDir = null;
		
		try
		{
			// An SR number containing ".." that resolves outside the root is rejected before
			// anything is opened. The thrown IOException goes to the cleanup below.
			if (!isInsideDir(FILES_DIRECTORY, INDEX_DIRECTORY) || !isInsideDir(FILES_DIRECTORY, INDEX_DIRECTORY0)) {
				throw new IOException("Invalid SR number: " + srNum);
			}
			indexDir = FSDirectory.open(Paths.get(INDEX_DIRECTORY));
			reader = DirectoryReader.open(indexDir);
			// The second directory, the one ending in "indext", holds the taxonomy.
			taxoDir = FSDirectory.open(Paths.get(INDEX_DIRECTORY0));
			taxoReader = new DirectoryTaxonomyReader(taxoDir);
			searcher = new IndexSearcher(reader);
			lastAccessedTime = ts;
		}catch(IOException ex)
		{
			// Lucene's helper skips null arguments and suppresses close errors, so a partial open
			// is cleaned up without masking the original exception.
			IOUtils.closeWhileHandlingException(reader, taxoReader, indexDir, taxoDir);
			reader = null;
			taxoReader = null;
			System.out.println("SearchHelper:Unable to set readers for sr:" + srNum);
			ex.printStackTrace();
		}
	}

    public IndexReader getReader() {
        return reader;
    }

    public TaxonomyReader getTaxoReader() {
        return taxoReader;
    }

    public IndexSearcher getSearcher() {
        return searcher;
    }

    public long getLastAccessedTime() {
    	return lastAccessedTime;
	}

    public void setLastAccessedTime(long time) {
    	this.lastAccessedTime = time;
	}

    private static boolean isInsideDir(String base, String path) throws IOException {
    	// The trailing separator keeps a sibling directory whose name starts with "files" from
    	// passing as inside.
    	String basePath = new File(base).getCanonicalPath() + File.separator;
    	return new File(path).getCanonicalPath().startsWith(basePath);
    }

}
