/*
 * Keeps two Lucene writers for a metadata index: an IndexWriter at the given location and a
 * taxonomy writer at that location plus "_t". Both are opened at construction after any stale
 * write lock is cleared, and both are committed at once. Adding a record hands the JSON text to a
 * JsonIndexer sharing both writers and the facet config, then commits taxonomy and index. Deletion
 * turns a flat JSON object string into a query that requires every non-"_req" field to match
 * exactly.
 */
package oracle.rat.tfa.receiver;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.Paths;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonWriter;

import org.apache.lucene.analysis.core.WhitespaceAnalyzer;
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

public class MetadataIndexer {

    private String indexloc;
    public IndexWriter metaiw;
    public DirectoryTaxonomyWriter taxow;
    private FacetsConfig config;
    private JsonIndexer jsonindexer;

    public MetadataIndexer(String indexloc) {
        this.indexloc = indexloc;
        // The index writer is opened before the taxonomy writer; either stays null if opening
        // fails, since errors are only printed.
        metaiw = fixIndexWriter(this.indexloc);
        taxow = fixTaxoWriter(this.indexloc);
        config = new FacetsConfig();
        jsonindexer = new JsonIndexer(metaiw, taxow, config);
    }

    private DirectoryTaxonomyWriter fixTaxoWriter(String indexloc) {
        // The taxonomy lives in a sibling directory, "/data/meta" giving "/data/meta_t".
        String tloc = this.indexloc + "_t";
        File tlocf = new File(tloc);
        if(!tlocf.exists()) {
            tlocf.mkdirs();
        }
        DirectoryTaxonomyWriter taxow = null;
        try
        {
            Directory tdir = FSDirectory.open(Paths.get(tloc));
            try {
                // Removes any leftover lock from an unclean shutdown so the writer can open,
                // unless a live writer still holds it. A missing lock file is ignored.
                tdir.obtainLock(IndexWriter.WRITE_LOCK_NAME).close();
                tdir.deleteFile("write.lock");
            } catch(IOException exx) {

            }
            taxow = new DirectoryTaxonomyWriter(tdir);
            taxow.commit();
        }
        catch(IOException e)
        {
            System.out.println("MetadataIndexer:: Error while TIW creation");
            e.printStackTrace();
        }
        return taxow;
    }

    private IndexWriter fixIndexWriter(String indexloc) {
        IndexWriter metaiw = null;
        IndexWriterConfig iwc;
        // WhitespaceAnalyzer splits text only on whitespace, so field values keep their case and
        // punctuation.
        IndexWriterConfig iwc1 = new IndexWriterConfig(new WhitespaceAnalyzer());

        File f = new File(indexloc);
        if(!f.exists())
        {
            f.mkdirs();
        }
        String indexmeta = indexloc;

        iwc = iwc1;
        // CREATE_OR_APPEND keeps an existing index and creates one only when none is present.
        iwc.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
        // Buffered documents are flushed to disk once they use about 56 MB of RAM.
        iwc.setRAMBufferSizeMB(56.0);

        try {
            Directory directory = FSDirectory.open(Paths.get(indexmeta));
            try {
                // If the lock is held, obtainLock throws and deletion is skipped; the IndexWriter
                // constructor below then fails to get the lock, which is caught and leaves metaiw
                // null.
                directory.obtainLock(IndexWriter.WRITE_LOCK_NAME).close();
                directory.deleteFile("write.lock");
            } catch(IOException exx) {
                
            }
            
            metaiw = new IndexWriter(directory, iwc);
            metaiw.commit();

        } catch (IOException e) {
            System.out.println("MetadataIndexer:: Error while IW creation");
            e.printStackTrace();
        }
        return metaiw;
    }

    /**
     * Expects a flat object of quoted string pairs; for {"a":"1","b_req":"2"} the pairs split on
     * commas, each splits at its last colon, one character of quote is cut from each end, b_req is
     * skipped and the result is MUST a:1.
     */
    public Query get_query_json(String metadata) {
        String[] lb_rb;
        String key;
        String value;
        int offset;
        int i;
        BooleanQuery.Builder booleanQuery = new BooleanQuery.Builder();

        // strip the outer braces and split into "key":"value" pairs
        lb_rb = metadata.substring(1, metadata.length() - 1).split(",");

        for (i = 0; i < lb_rb.length; i++) {
            // The last colon is used, so a key may contain colons while a value cannot.
            offset = lb_rb[i].lastIndexOf(':');
            key = lb_rb[i].substring(0, offset);
            value = lb_rb[i].substring(offset + 1);
            key = key.substring(1, key.length() - 1);
            value = value.substring(1, value.length() - 1);
            if (key.contains("_req")) {
                continue;
            }

            TermQuery ttq = new TermQuery(new Term(key, value));
            booleanQuery.add(new BooleanClause(ttq, BooleanClause.Occur.MUST));
        }
        return booleanQuery.build();
    }

    /**
     * Uses the same split as get_query_json but does not strip quotes or skip "_req" keys, so each
     * key and value is added with its quote characters included and written back out as JSON text.
     */
    public String get_val_json(String metadata) {
        String key;
        String value;
        int offset;
        String[] lb_rb;
        int i;
        JsonObjectBuilder builder = Json.createObjectBuilder();
        lb_rb = metadata.substring(1, metadata.length() - 1).split(",");

        for (i = 0; i < lb_rb.length; i++) {
            offset = lb_rb[i].lastIndexOf(':');
            key = lb_rb[i].substring(0, offset);
            value = lb_rb[i].substring(offset + 1);
            builder.add(key, value);
        }
        JsonObject jsonobj = builder.build();
        StringWriter strwr = new StringWriter();
        JsonWriter jsonwr = Json.createWriter(strwr);
        jsonwr.writeObject(jsonobj);
        jsonwr.close();
        return strwr.toString();
    }

    /**
     * Commits straight after deleting so the removal is visible to newly opened readers; the
     * taxonomy is not changed.
     */
    public void deleteMetadataIndex(Query query) {
        try {
            metaiw.deleteDocuments(query);
            metaiw.commit();
        } catch (IOException e) {
            System.out.println("MetadataIndexer::error deleting");
            e.printStackTrace();
        }
    }

    /**
     * Taxonomy commits before the index, so the index never refers to categories that are not yet
     * committed.
     */
    public void addToMetadataIndex(String meta) {
        jsonindexer.index_json(meta);
        try {
            taxow.commit();
            metaiw.commit();
        } catch (IOException e) {
            System.out.println("MetadataIndexer:: error adding");
            e.printStackTrace();
        }
    }

    /**
     * If closing the taxonomy writer throws, the index writer is not closed.
     */
    public void close() {
        try {
            taxow.close();
            metaiw.close();
        } catch (IOException e) {
            System.out.println("MetadataIndexer:: error closing");
            e.printStackTrace();
        }
    }
    
    public void deleteIndex(String metadata)
    {
        deleteMetadataIndex(get_query_json(metadata) );
    }

}
