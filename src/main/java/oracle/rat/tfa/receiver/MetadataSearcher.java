package oracle.rat.tfa.receiver;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonNumber;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;
import javax.json.JsonString;
import javax.json.JsonValue;
import javax.json.JsonWriter;

import oracle.rat.tfa.util.Output;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.FSDirectory;

/**
 * Reads the metadata index that MetadataIndexer writes (file patterns from rpatterns.json and
 * other metadata records). The reader is reopened before each search when the index has changed,
 * so records committed by the indexer are found.
 */
public class MetadataSearcher {

	private String indexloc;
	private DirectoryReader reader = null;

	public MetadataSearcher(String indexloc) {
		this.indexloc = indexloc;
		openReader();
	}

	/**
	 * The index may not exist yet when this is built; the next search tries again.
	 */
	private void openReader() {
		try {
			if (reader == null) {
				reader = DirectoryReader.open(FSDirectory.open(Paths.get(indexloc)));
			} else {
				DirectoryReader newer = DirectoryReader.openIfChanged(reader);
				if (newer != null) {
					reader.close();
					reader = newer;
				}
			}
		} catch (IOException e) {
			Output.printTrace("MetadataSearcher: cannot open metadata index " + indexloc + ": " + e.getMessage(), 1);
		}
	}

	private synchronized ArrayList<Document> search(Query query) {
		ArrayList<Document> docs = new ArrayList<Document>();
		openReader();
		if (reader == null) {
			return docs;
		}
		try {
			IndexSearcher searcher = new IndexSearcher(reader);
			TopDocs hits = searcher.search(query, Math.max(1, reader.maxDoc()));
			for (ScoreDoc sd : hits.scoreDocs) {
				docs.add(searcher.doc(sd.doc));
			}
		} catch (IOException e) {
			Output.printTrace("MetadataSearcher: search failed: " + e.getMessage(), 1);
		}
		return docs;
	}

	/**
	 * All metadata documents whose field equals value, for example the patterns of one file type.
	 */
	public ArrayList<Document> get_query_docs(String field, String value) {
		return search(new TermQuery(new Term(field, value)));
	}

	/**
	 * Answers a JSON request such as {"type":"rweb_users","_req_to":"metasearcher","user":"u"}:
	 * every key except the "_req" ones must match. Returns {"Hits":n,"Results":[{field:value,...}]},
	 * or null when the request is not a JSON object.
	 */
	public String get_result(String request) {
		JsonObject req;
		try (JsonReader jr = Json.createReader(new StringReader(request))) {
			req = jr.readObject();
		} catch (Exception e) {
			Output.printTrace("MetadataSearcher: invalid request " + request, 1);
			return null;
		}
		BooleanQuery.Builder bq = new BooleanQuery.Builder();
		for (Map.Entry<String, JsonValue> entry : req.entrySet()) {
			String key = entry.getKey();
			if (key.contains("_req")) {
				continue;
			}
			JsonValue v = entry.getValue();
			if (v.getValueType() == JsonValue.ValueType.STRING) {
				bq.add(new TermQuery(new Term(key, ((JsonString) v).getString())), BooleanClause.Occur.MUST);
			} else if (v.getValueType() == JsonValue.ValueType.NUMBER) {
				bq.add(LongPoint.newExactQuery(key, ((JsonNumber) v).longValue()), BooleanClause.Occur.MUST);
			}
		}
		ArrayList<Document> docs = search(bq.build());

		JsonArrayBuilder results = Json.createArrayBuilder();
		for (Document doc : docs) {
			JsonObjectBuilder fields = Json.createObjectBuilder();
			for (IndexableField f : doc.getFields()) {
				if (f.stringValue() != null) {
					fields.add(f.name(), f.stringValue());
				} else if (f.numericValue() != null) {
					fields.add(f.name(), f.numericValue().longValue());
				}
			}
			results.add(fields);
		}
		JsonObject out = Json.createObjectBuilder().add("Hits", docs.size()).add("Results", results).build();
		StringWriter sw = new StringWriter();
		JsonWriter jw = Json.createWriter(sw);
		jw.writeObject(out);
		jw.close();
		return sw.toString();
	}
}
