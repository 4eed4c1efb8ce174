/*
 * Turns one JSON object into one Lucene Document and adds it through the shared IndexWriter.
 * FacetsConfig.build first maps facet fields into the taxonomy writer. index_json walks the parser
 * events in order: each key name records the current key and whether it is a hierarchical facet, a
 * flat facet or a plain field, and the next value event adds fields of that kind. deleteIndex
 * commits immediately, while index_json leaves committing to the writer's owner. Errors are logged
 * rather than thrown.
 */
package oracle.rat.tfa.receiver;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.json.Json;
import javax.json.stream.JsonParser;

import oracle.rat.tfa.util.Output;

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
import org.apache.lucene.search.Query;

public class JsonIndexer {

  private FacetsConfig config;
  private IndexWriter writer;
  private DirectoryTaxonomyWriter taxoWriter;

  public JsonIndexer(IndexWriter writer, DirectoryTaxonomyWriter taxoWriter,
                     FacetsConfig config) {
    Output.printTrace("Setting up JSONIndexer", 3);
    this.writer = writer;
    this.config = config;
    this.taxoWriter = taxoWriter;
  }

  public IndexWriter getWriter() {
    return writer;
  }

  public void setWriter(IndexWriter writer) {
    this.writer = writer;
  }

  public void deleteIndex(Query query) {
    try {
      writer.deleteDocuments(query);
      writer.commit();
    } catch (IOException ex) {
      Output.printTrace("JsonIndexer::error deleting", 3);
      ex.printStackTrace();
    }
  }

  /**
   * If parsing fails part-way, the catch logs the error and the partial document is still added.
   */
  public void index_json(String iStr) {
    JsonParser jp = Json.createParser(new StringReader(iStr));
    ArrayList<String> comps = null;
    String key = null;
    boolean isDir = false;
    boolean isFacetField = false;
    JsonParser.Event event;
    Document d = new Document();
    try {
      while (jp.hasNext()) {
        event = jp.next();
        // Start and end events for objects and arrays match no case. Nested keys therefore flatten
        // into the same document, and every array element reuses the last key, which makes the
        // field multi-valued.
        switch (event) {
        case KEY_NAME:
          key = jp.getString();
            // Path-like keys become hierarchical facets, other "_f" keys flat facets
            if (key.contains("_mpath_f") || key.contains("_mcluster_f") || key.contains("_mhftype_f") ||
                    key.contains("_mhhost_f") || key.contains("_mcpath_f") || key.contains("_mepath_f") ||
                    key.contains("_mdash_f")) {
                isDir = true;
                isFacetField = false;
                // Drops the text after the last underscore. Example: "file_mpath_f" becomes
                // "file_mpath", and "size_f" becomes "size". The match uses contains, so these
                // markers count anywhere in the key.
                key = key.substring(0, key.lastIndexOf('_'));
            } else if (key.endsWith("_f")) {
                isFacetField = true;
                isDir = false;
                key = key.substring(0, key.lastIndexOf('_'));
            } else {
                isFacetField = false;
                isDir = false;
            }
          break;
        case VALUE_STRING:
          String value = jp.getString();
          if (value.isEmpty()) {
            // Empty strings are stored as "Null" so that the field still gets a term.
            value = "Null";
          }
          // A value that arrives before any key leaves key null; the resulting
          // NullPointerException ends parsing through the outer catch.
          if (key.equals("Contents")) {
            // "Contents" is tokenized for full-text search; other keys are indexed as single exact
            // terms.
            d.add(new TextField(key, value, Field.Store.YES));
          } else if (key.startsWith("_req_")) {
            //Ignore
          } else {
            d.add(new StringField(key, value, Field.Store.YES));
            if (isDir || isFacetField) {
              List<String> facet_levels = new ArrayList<String>();
              if (isDir) {
                // Example: "/u01/app/log" gives levels [u01, app, log]. Empty segments from
                // leading or repeated slashes are dropped, so "/" yields no levels and no facet.
                for (String s : value.split("/")) {
                  if (!s.isEmpty()) {
                    facet_levels.add(s);
                  }
                }
              } else {
                facet_levels.add(value);
              }
              String[] beg =
                new String[facet_levels.size()];
              beg = facet_levels.toArray(beg);

              // FacetField rejects an empty path, so a value with no levels adds no facet.
              if (beg.length > 0) {
                d.add(new FacetField(key, beg));
              }
            }
          }
          break;
        case VALUE_NUMBER:
          // getLong truncates any fractional part of the JSON number.
          Long lvalue = jp.getLong();
          if (isFacetField) {
            // For a numeric facet key, LongPoint supports range queries, the doc value supports
            // sorting and faceting, and StoredField lets the number be retrieved. Other numbers
            // get only a LongPoint.
            LongPoint longField = new LongPoint(key, lvalue);
            NumericDocValuesField docValuesField =
              new NumericDocValuesField(key, lvalue);
            StoredField storedField = new StoredField(key, lvalue.longValue());
            d.add(docValuesField);
            d.add(longField);
            d.add(storedField);
          } else {
            if (!key.startsWith("_req_"))   // _req_ keys are not indexed
              d.add(new LongPoint(key, lvalue));
          }
          break;
        case VALUE_FALSE:
          // Boolean and null values are traced but never indexed.
          Output.printTrace("Got false for key:" + key, 3);
          break;
        case VALUE_TRUE:
          Output.printTrace("Got true for key:" + key, 3);
          break;
        case VALUE_NULL:
          Output.printTrace("Got null for key:" + key, 3);
          break;
        }
      }
    } catch (Exception ex) {
      Output.printTrace("I caught: " + ex + " for string " + iStr, 3);
      ex.printStackTrace();

    }
    jp.close();
    try {
      Output.printTrace("Adding document to Index - " + d, 5);
      // build turns FacetFields into taxonomy entries. It also throws an unchecked
      // IllegalArgumentException when one dimension appears more than once without being
      // configured as multi-valued, and this catch does not handle that.
      writer.addDocument(config.build(taxoWriter, d));
    } catch (IOException ex) {
      Output.printTrace("Failed to add document to Index", 3);
      ex.printStackTrace();
    }
    comps = null;
    key = null;
  }
}
