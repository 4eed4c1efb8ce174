/*
 * Answers JSON search requests against a Lucene index and the taxonomy directory beside it,
 * returning JSON built from facet counts and stored documents. get_result and get_result_injobj
 * parse the request and hand it to get_query_result. That method reads every parameter as a string
 * with a default, then does one of two things. It either hands off to one of the "specialquery"
 * builders, or it assembles a boolean query from text, time range, numeric ranges and exclusions,
 * wraps it in a DrillDownQuery with fq drill-downs, and returns facet counts or a sorted page of
 * documents. The special builders write inner requests as JSON text and feed them back through
 * get_result_injobj, collecting the labels of the first facet entry. All searches share the
 * searcher and taxonomy reader opened by the constructor.
 */
package oracle.rat.tfa.receiver;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;
import javax.json.JsonValue;
import javax.json.JsonWriter;
import javax.json.stream.JsonParser;

import oracle.rat.tfa.util.Output;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.facet.DrillDownQuery;
import org.apache.lucene.facet.DrillSideways;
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
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.TopFieldDocs;
import org.apache.lucene.store.FSDirectory;

/**
 * One instance serves many requests against one index. Every search method reads the isearcher and
 * treader set up by the constructor, so it must have been built before any call.
 */
public class SearchJsonReceiver {


    /**
     * Built once over reader. Each query, facet collection and stored-document fetch below goes
     * through it.
     */
    private IndexSearcher isearcher;
    /**
     * Holds the same object as the public taxoReader. It backs every taxonomy facet count
     * (FastTaxonomyFacetCounts, DrillSideways).
     */
    private TaxonomyReader treader;
    /**
     * Pattern of the 17-digit numeric timestamps that requests carry in from/to. fsearch parses
     * both ends with it to measure the span in milliseconds.
     */
    private SimpleDateFormat ft = new SimpleDateFormat ("yyyyMMddHHmmssSSS");
    private String facet_name;
    /**
     * Public so callers can reach the opened index directly. The constructor assigns it and
     * isearcher wraps it.
     */
    public IndexReader reader = null;
    public TaxonomyReader taxoReader = null;    
    
    /**
     * The taxonomy must sit in a sibling directory whose name is the index path plus "_t", e.g.
     * index "idx" pairs with "idx_t". If opening either one throws IOException, the trace is
     * printed and construction goes on with whatever was opened before the failure.
     */
    public SearchJsonReceiver( String index_loc){

        String index_field = index_loc;
        String taxo_loc = index_loc + "_t";

        reader = null;
        taxoReader = null;
        try {
            reader = DirectoryReader.open(FSDirectory.open(Paths.get(index_field)));
            taxoReader = new DirectoryTaxonomyReader(FSDirectory.open(Paths.get(taxo_loc)));
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        
        // The searcher wraps whatever reader the try block left in place.
        isearcher = new IndexSearcher(reader);
        treader = taxoReader;
    }
    
    public void setFacetName(String facetName)
    {
    	this.facet_name = facetName;
    }
    
    /**
     * Parses the request, runs it, and returns the result as JSON text. If the query throws, the
     * trace is logged and an empty result is written.
     */
    public String get_result(String jsonstring)
    {
        // The request must be a single JSON object. readObject runs before the try, so malformed
        // text or a non-object fails in the caller rather than yielding the empty result.
        JsonReader jreader = Json.createReader(new StringReader(jsonstring));
        JsonObject jsonobj = jreader.readObject();
        JsonObject output = null;
        try {
            output = get_query_result(jsonobj);
        } catch (Exception e1) {
            Output.printTrace("Exception in SearchJsonReceiver", 3);
            e1.printStackTrace();
            // An empty result has the shape {"Facets":[],"Hits":0,"Results":[]}, so a failed query
            // still returns the keys callers read.
            output = get_json_output(Json.createArrayBuilder(), Json.createArrayBuilder(), 0);
        }
        // get_query_result returns one of several shapes: Facets/Hits/Results, Facets/Results=0,
        // Result, or Header/Clusters. The text is written out as-is whatever the shape.
        StringWriter strWtr = new StringWriter();
        JsonWriter jsonWtr = Json.createWriter(strWtr);
        jsonWtr.writeObject(output);
        jsonWtr.close();
        return strWtr.toString();
    }
    
    /**
     * Same parse-and-run path as get_result, but it returns the JsonObject unserialized and prints
     * only the stack trace on failure. The aggregate builders below call it for each inner
     * request.
     */
    public JsonObject get_result_injobj(String jsonstring)
    {
        JsonReader jreader = Json.createReader(new StringReader(jsonstring));
        JsonObject jsonobj = jreader.readObject();
        JsonObject output = null;
        try {
            output = get_query_result(jsonobj);
        } catch (Exception e1) {
            e1.printStackTrace();
            output = get_json_output(Json.createArrayBuilder(), Json.createArrayBuilder(), 0);
        }
        return output;
    }
    
    /**
     * Parses a loose object literal such as "{k:a-b,t:5}". The outer brace characters are dropped,
     * the text is split on commas and each piece is cut at its last colon, giving
     * {"k":"a,b","t":"5"}. Every value becomes a JSON string with each '-' turned into ','.
     */
    public JsonObject get_val_json(String query)
    {
        // The first and last characters are removed whatever they are. The input must be at least
        // two characters long.
        String chunk = query.substring(1,query.length()-1);
        String[] tk = chunk.split(",");
        JsonObjectBuilder bldr = Json.createObjectBuilder();
        for(int i = 0; i < tk.length;i++)
        {
            // Splitting at the last colon keeps colons inside keys. A piece with no colon gives -1
            // here, and the substring below then throws StringIndexOutOfBoundsException.
            int sep = tk[i].lastIndexOf(':');
            String k = tk[i].substring(0,sep);
            String v = tk[i].substring(sep+1);
            // A repeated key replaces the earlier value in the builder, so the last pair wins.
            bldr.add(k,v.replace('-', ','));
        }
        JsonObject obj = bldr.build();
        return obj;
    }
    
    /**
     * Returns "" when k is absent, because JsonObject.getString throws NullPointerException for a
     * missing name. A member that is present but not a string, such as "pagenum":2, throws
     * ClassCastException, which is not caught. Requests must therefore send every parameter as a
     * JSON string.
     */
    private String getValue(JsonObject jobj, String k)
    {
        String v =  "";
        try
        {
            // This getString call is the one step that can throw, so v keeps its default on a
            // missing key.
            v = jobj.getString(k);
        }catch(NullPointerException e)
        {
            
        }
        return v;
    }
    
    /**
     * Same missing-key rule as getValue, but the default is the fixed 17-digit timestamp, so
     * Long.parseLong in get_query_result always gets a number even for absent time keys.
     */
    private String getLongTimeValue(JsonObject jobj, String k)
    {
        String v =  "20150101000000000";
        try
        {
            v = jobj.getString(k);
        }catch(NullPointerException e)
        {
            
        }
        return v;
    }
    
    /**
     * Default "0" serves the offset, chunk and line range bounds, which get_query_result uses only
     * when the matching start key is present.
     */
    private String getLongValue(JsonObject jobj, String k)
    {
        String v =  "0";
        try
        {
            v = jobj.getString(k);
        }catch(NullPointerException e)
        {
            
        }
        return v;
    }
    
    /**
     * Default "1" serves pagenum, paging and nchildren. A request without paging therefore gets
     * pages of one document.
     */
    private String getIntValue(JsonObject jobj, String k)
    {
        String v =  "1";
        try
        {
            v = jobj.getString(k);
        }catch(NullPointerException e)
        {
            
        }
        return v;
    }
    
    /**
     * Turns each string member of a flat JSON object into a drill-down on a dimension named by its
     * key, then returns the stored documents of up to 10000 hits in score order. Keys starting
     * with "_req_" are skipped. Numbers are read but add no constraint.
     */
    public ArrayList<Document> get_jsonq_res(String json_record)
    {
        // The streaming parser sees every event, so string values inside nested objects or arrays
        // are also added, under the most recent key name.
        JsonParser parser = Json.createParser(new StringReader(json_record));
        String key = null;
        // A default FacetsConfig means each dimension is matched in the default facet field. A key
        // repeated with a second value is ORed with the first by DrillDownQuery, while different
        // keys are ANDed.
        FacetsConfig fconfig = new FacetsConfig();
        DrillDownQuery ddq = new DrillDownQuery(fconfig);
        while (parser.hasNext()) 
        {
            JsonParser.Event event = parser.next();
            switch (event) 
            {
                // Keys are trimmed, so " Host " and "Host" name the same dimension.
                case KEY_NAME:
                    key = parser.getString().trim();
                    break;
                case VALUE_STRING:
                    String val = parser.getString().trim();
                    // A string value arriving before any key name leaves key null here, and
                    // startsWith then throws NullPointerException.
                    if(!key.startsWith("_req_"))
                    {
                        ddq.add(key, new String[]{val});
                    }
                    break;
                // Numeric members are consumed so the parser can advance, but they do not narrow
                // the query.
                case VALUE_NUMBER:
                    Long val1 = Long.valueOf(parser.getLong());
                    break;
            }
        }
        parser.close();
        Query query = ddq;
        TopDocs docs = null;
        try {
            // The search asks for at most 10000 hits, and the slice below starts at 0, so the list
            // holds the top-scoring 10000 documents at most.
            docs = isearcher.search(query,10000);
        } catch (IOException e) {
            e.printStackTrace();
        }
        ScoreDoc[] hits1 =  docs.scoreDocs;
        int totalHits =  docs.totalHits;
        int sum = 0;
        int start = sum;
        // end is bounded by what the search returned, so fewer hits give a shorter list rather
        // than an index error.
        int end = Math.min(hits1.length, 10000);
        ArrayList<Document> res = new ArrayList<Document>();
        for (int i = start; i < end; i++) {
            Document doc = null;
            try {
                doc = isearcher.doc(hits1[i].doc);
            } catch (IOException e) {
                e.printStackTrace();
            }
            res.add(doc);
        }
        return res;
    }

    /**
     * Turns one request object into a response. Every parameter is read up front with its default,
     * so later branches test presence with containsKey instead of comparing values. The order of
     * steps decides the result: special queries return first, then fetchpath, fetchclusters and
     * getfacets, then named facet counts, and finally the paged document search.
     */
    private JsonObject get_query_result(JsonObject jobj) throws Exception{

        // The same analyzer instance is handed to the query builders and to doPagingSearch.
        CaseInsensitiveWhitespaceAnalyzer analyzer = new CaseInsensitiveWhitespaceAnalyzer();
        // Absent time keys fall back to the fixed default timestamp. The range itself is applied
        // only where a containsKey check below finds the key, so the defaults just keep parseLong
        // from failing.
        long from = Long.parseLong(getLongTimeValue(jobj,"from"));
        long to = Long.parseLong(getLongTimeValue(jobj,"to"));
        long ifrom = Long.parseLong(getLongTimeValue(jobj,"ifrom"));
        long ito = Long.parseLong(getLongTimeValue(jobj,"ito"));
        // Pages are 1-based. doPagingSearch computes the first hit as (pagenum - 1) * paging.
        int pagenum = Integer.parseInt(getIntValue(jobj,"pagenum"));

        String from_s = Long.toString(from);
        String ifrom_s = Long.toString(ifrom);
        String to_s = Long.toString(to);
        String ito_s = Long.toString(ito);
        String pagenum_s = Integer.toString(pagenum);
        // nchildren defaults to "1" and 1 is mapped to 100. Omitting it, or sending "1", both ask
        // for the top 100 children of a facet, while "5" asks for 5.
        int nchildren = Integer.parseInt(getIntValue(jobj, "nchildren"));
        if( nchildren == 1)
        {
            nchildren = 100;
        }
        // Page size. Left out it is 1, so only one document per page is returned.
        int paging = Integer.parseInt(getIntValue(jobj,"paging"));
        String paging_s = Integer.toString(paging);
        // All text parameters default to "". The branches below therefore test isEmpty() or
        // containsKey, never null.
        String sort_op = getValue(jobj, "s_op");
        String fq = getValue(jobj, "fq");
        String nfq = getValue(jobj, "nfq");
        String nfacets = getValue(jobj,"nfacet");
        String q = getValue(jobj, "q");
        String facet_name = getValue(jobj, "facet_name");
        String facet_names = getValue(jobj,"facet_names");
        String aq = getValue(jobj, "aq");
        String f_path = getValue(jobj, "fetchpath");
        String p_key = getValue(jobj, "prefix_key");
        String p_val = getValue(jobj, "prefix_val");
        String fp_fname = getValue(jobj, "fp_fname");
        String fc_ps = getValue(jobj, "fetchclusters");
        String getfacets = getValue(jobj, "getfacets");
        String specialquery = getValue(jobj,"specialquery");
        String nofacets = getValue(jobj,"nofacets");
        String nofacettime  = getValue(jobj,"notimefacet");

        // Each start/end pair becomes a LongPoint range only when its start key is present. A
        // start sent without its end gives the range [start, 0], which is empty for any start
        // above 0.
        long currentoffsetstart = Long.parseLong(getLongValue(jobj,"currentOffsetstart"));
        long currentoffsetend = Long.parseLong(getLongValue(jobj,"currentOffsetend"));
        
        long chunkidstart = Long.parseLong(getLongValue(jobj,"chunkidstart"));
        long chunkidend = Long.parseLong(getLongValue(jobj,"chunkidend"));
        
        long prevoffsetstart = Long.parseLong(getLongValue(jobj,"prevOffsetstart"));
        long prevoffsetend = Long.parseLong(getLongValue(jobj,"prevOffsetend"));
        
        long LineNumberstart = Long.parseLong(getLongValue(jobj,"lineNumberstart"));
        long LineNumberend = Long.parseLong(getLongValue(jobj,"lineNumberend"));
        
        
        Query query = null;
        
        // The checks run in order and the first match returns, so a value containing "allhosts"
        // anywhere wins over later names. A present but unmatched specialquery falls through to
        // the ordinary search. These builders return "Result" or "Header"/"Clusters" objects
        // instead of the Facets/Hits/Results shape.
        if( jobj.containsKey("specialquery"))
        {
        	// The first five names are tested with contains() and the last four with equals(), so
        	// "x_allclusters" still selects fillAllClusters.
        	if(specialquery.contains("allhosts"))
        	{
        		    return fillAllHosts(from_s, to_s,pagenum_s,paging_s);
        	}else if(specialquery.contains("allclusters"))
        	{
        		    return fillAllClusters(from_s, to_s,pagenum_s,paging_s);
        	}
        	else if(specialquery.contains("alldcs"))
        	{
        		    return fillAllDCs(from_s, to_s,pagenum_s,paging_s);
        	}
        	
        	else if(specialquery.contains("perdc"))
        	{
        		    // The name after '=' is taken, e.g. "perdc=east" selects DC "east". Without
        		    // '=' the index [1] throws, and get_result then answers with the empty result.
        		    return fillClustersinDC(specialquery.split("=")[1].trim(), from_s, to_s,pagenum_s,paging_s);
        	}else if(specialquery.contains("percluster"))
        	{
        		    return fillNodesinCluster(specialquery.split("=")[1].trim(), from_s, to_s,pagenum_s,paging_s);
        	}
        	else if(specialquery.equals("treemapsclusters"))
        	{
        			// The treemap, list and cpu/memory builders run several inner searches per
        			// cluster and per host, so their cost grows with the number of labels found.
        			return fillAllClustersTreemap(from_s, to_s,pagenum_s,paging_s);
        	}
        	  else		if(specialquery.equals("treemapsclusters2"))
        	    	{
        	    		    return fillAllClustersTreemap2(from_s, to_s,pagenum_s,paging_s);
        	    	}
        	  else	if(specialquery.equals("listclustersbymetrics"))
        	    	{
        	    		    return fillAllClustersList(from_s, to_s,pagenum_s,paging_s);
        	    	}
        	  else	if(specialquery.equals("cpumemorymetrics"))
      	    	{
      	    		    return fillAllClusterscpumem(from_s, to_s,pagenum_s,paging_s);
      	    	}
        	
        
        }    
        
        // set when the request uses the ITime range instead of Time
        boolean is_q = false;
        // Starts empty and is replaced by one of the two builders below, which each put the text
        // clause first.
        BooleanQuery.Builder bq = new BooleanQuery.Builder();
        // An "ifrom" key switches the whole request to the ITime field. From here on, from/to hold
        // ifrom/ito for the numeric range, the time facet and the sort choice.
        if( jobj.containsKey("ifrom") )
        {
            is_q = true;
            bq = create_iquery(q, ifrom,ito,analyzer,aq);

            from = ifrom;
            to = ito;
        }
        else
        {
            // create_query adds the Time range only when "from" is present, so a request with
            // neither from nor ifrom has no time limit.
            bq = create_query(q, from,to,analyzer, aq,jobj);
        }
        
        // Collected in a list because they are added twice when the q-less rebuild below replaces
        // the boolean.
        List<Query> ranges = new ArrayList<Query>();
        if( jobj.containsKey("currentOffsetstart") )
        {
            ranges.add( LongPoint.newRangeQuery("currentOffset",currentoffsetstart,currentoffsetend));

        }
        
        if( jobj.containsKey("chunkidstart") )
        {
            ranges.add( LongPoint.newRangeQuery("chunkid",chunkidstart,chunkidend));

        }
        
        if( jobj.containsKey("prevOffsetstart") )
        {
            ranges.add( LongPoint.newRangeQuery("prevOffset",prevoffsetstart,prevoffsetend));

        }
        
        if( jobj.containsKey("lineNumberstart") )
        {
            ranges.add( LongPoint.newRangeQuery("LineNumber",LineNumberstart,LineNumberend));

        }
        // Every range is MUST, so a document has to fall inside all requested ranges at once.
        for( Query range : ranges )
            bq.add( range, BooleanClause.Occur.MUST );
        
        // nfq entries become MUST_NOT term clauses. The base already holds MUST clauses here, so
        // the exclusions have something positive to subtract from.
        if(!nfq.isEmpty())
        {
            bq = create_nfacet_query(nfq, bq);
        }
        // A default config maps each dimension to the default facet field, so the fq drill-downs
        // added later must name dimensions indexed that way.
        FacetsConfig fconfig = new FacetsConfig();
        query = bq.build();
        DrillDownQuery ddq = new DrillDownQuery(fconfig, query);
        
        
        // With no free-text query, the boolean built above is replaced by a fresh one. It holds
        // the time range, the offset, chunk and line ranges, and the fq/nfq term clauses.
        boolean fq_done = false;
        // The rebuild happens only when q is absent and "from" or "proc_nfq" is present. Otherwise
        // the boolean from create_query stays, whose text clause is the pattern "**" built from an
        // empty q.
        if( !jobj.containsKey("q") && (jobj.containsKey("from") || jobj.containsKey("proc_nfq") ))
        {
            BooleanQuery.Builder bd = new BooleanQuery.Builder();
            for( Query range : ranges )
                bd.add( range, BooleanClause.Occur.MUST );
            // The time clause keys on "from", not "ifrom". An ifrom-only request without q gets no
            // ITime clause here, while a request with both gets the ITime range because is_q is
            // set.
            if( jobj.containsKey("from") )
            {
                Query rq;
                if(is_q)
                    rq = LongPoint.newRangeQuery("ITime",from, to);
                else
                    rq = LongPoint.newRangeQuery("Time", from, to);
                bd.add(rq, BooleanClause.Occur.MUST);
            }
            // A BooleanQuery with only MUST_NOT clauses matches nothing. nfq therefore needs
            // "from" or fq to give it positive clauses.
            if(!nfq.isEmpty())
            {
                if( !fq.isEmpty() )
                {
                    bd = create_facet_bool_query(fq, bd);
                    fq_done = true;
                }
                bd = create_nfacet_query(nfq, bd);
            }
            // ddq is rebuilt around the new boolean. Drill-downs for fq are still added afterwards
            // unless fq_done was set.
            query = bd.build();
            ddq = new DrillDownQuery(fconfig, query);
        }
        Query finalq = null;
        // finalq is always a DrillDownQuery at this point. getfacets and fsearch1 cast it back to
        // that type.
        finalq = ddq;
        // fq becomes a drill-down unless it was already folded in as term clauses above.
        if( !fq.isEmpty() && !fq_done)
        {
            finalq = create_facet_query(fq, ddq);
        }
        
        // Facet entries from any of the branches below go into this one array. When the document
        // search runs, it comes back as the "Facets" member next to the hits.
        JsonArrayBuilder fbldr = Json.createArrayBuilder();
        List<FacetResult> results = new ArrayList<FacetResult>();
        // With no fp_fname the fetch-path counts use the hierarchical "_mpath" dimension.
        if(fp_fname.isEmpty())
            fp_fname = "_mpath";
        
        // Path drill-in: the counts are the children under the fetchpath levels. Without q only
        // the facets are returned; with q the search goes on, and the named-facet step further
        // down is skipped because fetchpath is present.
        if( jobj.containsKey("fetchpath") )
        {
            get_fetchpath(results,from,to,fbldr,nchildren,f_path,fq,fp_fname,p_key,p_val,nfq);
            
            // Only q decides between a facets-only reply and a reply that also carries documents.
            if( !jobj.containsKey("q") )
            {   
                return buildJson(fbldr,"Facets");
            }
        }
        
        // Cluster facet under the fc_ps path, returned alone unless q is present.
        if( jobj.containsKey("fetchclusters") )
        {
            get_fetchclusters(results,from,to,fbldr,nchildren,fc_ps,fq);
            
            JsonObject output = buildJson(fbldr,"Facets");
            if( !jobj.containsKey("q") )
            {
                return output;
            }
        }
        
        // Returns only the dimension names present in the matches, with no counts, and always ends
        // the request.
        if( jobj.containsKey("getfacets") )
        {
            getfacets(results,from,to,fbldr,finalq);
            return buildJson(fbldr,"Facets");
        }
        
        // The string "true" turns off facet counting. Any other value, or none, leaves it on.
        if (!nofacets.equals("true"))
        {
            // Both branches below make the same call. q only changes which return is taken after
            // it.
            if(!jobj.containsKey("fetchclusters") 
                && !jobj.containsKey("fetchpath") 
                )
            {
                if( !jobj.containsKey("q") ) 
                {
                    get_facetresults(results,finalq,from,to,fbldr,facet_name,nchildren,is_q,facet_names,jobj);
                }else
                {
                    get_facetresults(results,finalq,from,to,fbldr,facet_name,nchildren,is_q,facet_names,jobj);
                }
                // A named facet or a list of names gives a facets-only reply. With q present and
                // no names, execution falls through so the full facet set comes back together with
                // the documents.
                if(!facet_name.isEmpty())
                {
                    return buildJson(fbldr,"Facets");
                }else if(!facet_names.isEmpty())
                {
                    return buildJson(fbldr,"Facets");
                }else if(!jobj.containsKey("q"))
                {
                    return buildJson(fbldr,"Facets");
                }
            }
        }
        
        Sort sortf = new Sort(new SortField("Time",SortField.Type.LONG,true));
        Sort sortt = new Sort();
        // sort_ta and sort_td order by time, then Filepath, then LineNumber, with ITime replacing
        // Time when is_q is set. sort_ita and sort_itd always use ITime. Each SortField type must
        // match the doc values indexed for that field, or Lucene rejects the search.
        if( sort_op.equals("sort_ta") )
        {
            if(is_q)
                sortt = new Sort(new SortField[]{new SortField("ITime",SortField.Type.LONG), new SortField("Filepath",SortField.Type.STRING ), new SortField("LineNumber",SortField.Type.LONG )});
            else
                sortt = new Sort(new SortField[]{new SortField("Time",SortField.Type.LONG), new SortField("Filepath",SortField.Type.STRING ), new SortField("LineNumber",SortField.Type.LONG )});
        }else if( sort_op.equals("sort_td") )
        {
            if(is_q)
                sortt = new Sort(new SortField[]{new SortField("ITime",SortField.Type.LONG,true), new SortField("Filepath",SortField.Type.LONG ), new SortField("LineNumber",SortField.Type.LONG )});
            else
                sortt = new Sort(new SortField[]{new SortField("Time",SortField.Type.LONG,true), new SortField("Filepath",SortField.Type.LONG ), new SortField("LineNumber",SortField.Type.LONG )});
        }
        else if( sort_op.equals("sort_ita") )
        {
            sortt = new Sort(new SortField[]{new SortField("ITime",SortField.Type.LONG), new SortField("Filepath",SortField.Type.LONG ), new SortField("LineNumber",SortField.Type.LONG )});
        }
        else if( sort_op.equals("sort_itd") )
        {
            sortt = new Sort(new SortField[]{new SortField("ITime",SortField.Type.LONG,true), new SortField("Filepath",SortField.Type.LONG ), new SortField("LineNumber",SortField.Type.LONG )});
        }
        else if( sort_op.equals("sort_rv") )
        {
            // Score order, useful when the text clause drives the match.
            sortt = Sort.RELEVANCE;
        }else
        {
            // Any other or absent s_op orders by Filepath, then Time, then LineNumber, all
            // ascending.
            sortt = new Sort(new SortField[]{new SortField("Filepath",SortField.Type.LONG ),new SortField("Time",SortField.Type.LONG), new SortField("LineNumber",SortField.Type.LONG )});
        }
        // Logged at trace level 3 so the final combined query can be inspected.
        Output.printTrace("Query to search - " + finalq.toString(), 3);
        // paging is the page size and pagenum the page. p_key/p_val add a prefix filter, and the
        // facets gathered above ride along in fbldr.
        return doPagingSearch(finalq, paging, pagenum ,analyzer, fbldr,sortt,p_key,p_val);
        
        
    }
    /**
     * DrillSideways runs the drill-down and computes facets. getAllDims(100) gives up to 100
     * dimensions, and each one is written as {"Facet":dim,"name":dim} with no counts.
     */
    private void getfacets( List<FacetResult> results, long from, long to, JsonArrayBuilder fbldr, Query finalq) throws Exception
    {      
        FacetsConfig fconfig = new FacetsConfig();
        // Counting uses the shared taxonomy reader and a default FacetsConfig.
        DrillSideways ds = new DrillSideways(isearcher, fconfig, treader);
        DrillSideways.DrillSidewaysResult sres = ds.search((DrillDownQuery)finalq, 5000);
        // Reassigning the parameter changes only this method's local reference, so the caller's
        // list stays as it was.
        results = sres.facets.getAllDims(100);
        for(int i=0;i<results.size();i++)
        {
            JsonObjectBuilder lbldr = Json.createObjectBuilder();
            FacetResult res = results.get(i);
            // A null entry still adds an empty object, so the array keeps one element per result.
            if (res != null) 
            {
                lbldr.add("Facet", res.dim );
                lbldr.add("name", res.dim );
            }
            fbldr.add(lbldr);            
        }
    }
    
    /**
     * Counts the children of one hierarchical facet below the f_path levels, among documents
     * matching fq (and, if given, the p_key prefix). It writes them as
     * {"Facet":dim,"values":[{label:"count"},...]}. fq must hold at least one dim=value pair,
     * because create_facet_query reads the part after '='.
     */
    private Query get_fetchpath(List<FacetResult> results,long from, long to, JsonArrayBuilder fbldr,int nchildren,String f_path,String fq,String fp_fname,String p_key, String p_val,String nfq) throws Exception
    {   
        FacetsCollector fc = new FacetsCollector();
        FacetsConfig fconfig = new FacetsConfig();

        // Each short dimension name maps to its own index field and the path dimensions are
        // hierarchical. FastTaxonomyFacetCounts checks that the dimension's configured field
        // equals the field it counts, so fp_fname must be one of the six names with a branch
        // below.
        fconfig.setIndexFieldName("_mfname", "Filename_p");
        fconfig.setIndexFieldName("_mpath", "facet_path");
        fconfig.setIndexFieldName("_mdash", "facet_dpath");
        fconfig.setIndexFieldName("_mcpath", "facet_cpath");
        fconfig.setIndexFieldName("_mepath", "facet_epath");
        fconfig.setIndexFieldName("_mhhost", "facet_host");
        fconfig.setIndexFieldName("_mhftype", "facet_ftype");
        fconfig.setHierarchical("_mpath", true);
        fconfig.setHierarchical("_mdash", true);
        fconfig.setHierarchical("_mcpath", true);
        fconfig.setHierarchical("_mepath", true);
        fconfig.setHierarchical("_mhhost", true);
        fconfig.setHierarchical("_mhftype", true);
            
        BooleanQuery.Builder bd = new BooleanQuery.Builder();
        DrillDownQuery ddq;
        // With nfq present the drill-down gets a base query holding the MUST_NOT exclusions.
        // Otherwise it has no base and matches whatever the drill-downs select.
        if(!nfq.isEmpty())
        {
            BooleanQuery bq = create_nfacet_query(nfq,bd).build();
            ddq = new DrillDownQuery(fconfig,bq);
        }else
        {
            ddq = new DrillDownQuery(fconfig);
        }
        
        
        // Adds the fq drill-downs to ddq in place and returns that same object.
        Query query = create_facet_query(fq,ddq);
        if( p_key.isEmpty() )
        {
            // The collector gathers facet data for every match. The 100 limits only the top hits
            // that the static search returns alongside.
            FacetsCollector.search(isearcher, query, 100, fc);
        }else
        {
            BooleanQuery.Builder boolbldr = new BooleanQuery.Builder();
            boolbldr.add(query, BooleanClause.Occur.MUST);
            // FILTER restricts matches to documents whose p_key starts with p_val without
            // affecting scores. The MUST clause requires the facet query to match.
            boolbldr.add(new PrefixQuery(new Term(p_key,p_val)),BooleanClause.Occur.FILTER);
            FacetsCollector.search(isearcher, boolbldr.build(), 100, fc);
        }
        List<String> pathlist = new ArrayList<String>();
        // Empty segments are dropped, so "/a/b/" and "a/b" both give the path [a, b], and "" gives
        // the top level of the dimension.
        String fields[] = f_path.split("/");
        for( int i=0; i< fields.length;i++)
        {
            if(!fields[i].isEmpty())
            {
                pathlist.add(fields[i]);
            }
        }
        // An empty array asks getTopChildren for the children of the dimension root.
        String path[] = pathlist.toArray(new String[pathlist.size()]);
        
        Facets facets = null;
        // The chosen index field must match what fconfig maps fp_fname to. "_mpath" and any name
        // without its own branch fall to facet_path.
        if(fp_fname.equals("_mhhost"))
        {
            facets = new FastTaxonomyFacetCounts("facet_host", treader, fconfig, fc);
        }
        else if(fp_fname.equals("_mhftype"))
        {
            facets = new FastTaxonomyFacetCounts("facet_ftype", treader, fconfig, fc);
        }
        else if(fp_fname.equals("_mcpath"))
        {
            facets = new FastTaxonomyFacetCounts("facet_cpath", treader, fconfig, fc);
        }
        else if(fp_fname.equals("_mepath"))
        {
            facets = new FastTaxonomyFacetCounts("facet_epath", treader, fconfig, fc);
        }
        else if(fp_fname.equals("_mdash"))
        {
            facets = new FastTaxonomyFacetCounts("facet_dpath", treader, fconfig, fc);
        }
        else
        {
            facets = new FastTaxonomyFacetCounts("facet_path", treader, fconfig, fc);
        }
        // getTopChildren returns null when no counts exist under the path. The loop below writes
        // an empty object for it.
        results.add(facets.getTopChildren(nchildren,fp_fname,path));
        // Every entry in results is written, including any the caller put there before this call.
        int size =  results.size();     
        for(int i=0;i<size;i++)
        {
            JsonObjectBuilder lbldr = Json.createObjectBuilder();
            FacetResult res = results.get(i);
            if (res != null) 
            {
                lbldr.add("Facet", res.dim );
                LabelAndValue[] lv = res.labelValues;
                JsonArrayBuilder abld = Json.createArrayBuilder();
                for(int j = 0 ; j < lv.length;j++)
                {
                    JsonObjectBuilder obld  = Json.createObjectBuilder();
                    abld.add(obld.add(lv[j].label, lv[j].value.toString()) );  
                }
                lbldr = lbldr.add("values", abld.build());
            }
            fbldr.add(lbldr);            
        }
        return query;
    }
    
    
    /**
     * Same flow as get_fetchpath for the single hierarchical "_mcluster" dimension in
     * facet_cluster, with no exclusions or prefix filter. fq is required in the same dim=value
     * form.
     */
    private void get_fetchclusters(List<FacetResult> results,long from, long to, JsonArrayBuilder fbldr,int nchildren,String f_path,String fq) throws Exception
    {    


        FacetsCollector fc = new FacetsCollector();
        FacetsConfig fconfig = new FacetsConfig();

        // This local config is the only one that maps "_mcluster", so the counting below must use
        // it and not a default config.
        fconfig.setIndexFieldName("_mcluster", "facet_cluster");
        fconfig.setHierarchical("_mcluster", true);
      
        Query query = new DrillDownQuery(fconfig);
        query = create_facet_query(fq,(DrillDownQuery) query);
        // The collector sees all matching documents even though just 10 top hits are kept.
        FacetsCollector.search(isearcher, query, 10, fc);
        List<String> pathlist = new ArrayList<String>();
        String fields[] = f_path.split("/");
        for( int i=0; i< fields.length;i++)
        {
            if(!fields[i].isEmpty())
            {
                pathlist.add(fields[i]);
            }
        }
        String path[] = pathlist.toArray(new String[pathlist.size()]);
        
        // f_path is split the same way as in get_fetchpath, e.g. "/a" counts the children of a.
        Facets facets = new FastTaxonomyFacetCounts("facet_cluster", treader, fconfig, fc);
        results.add(facets.getTopChildren(nchildren,"_mcluster",path));

        // Writes all entries of results, each as {"Facet":dim,"values":[{label:"count"}]}.
        int size =  results.size();     
        for(int i=0;i<size;i++)
        {
            JsonObjectBuilder lbldr = Json.createObjectBuilder();
            FacetResult res = results.get(i);
            if (res != null) 
            {
                lbldr.add("Facet", res.dim );
                LabelAndValue[] lv = res.labelValues;
                JsonArrayBuilder abld = Json.createArrayBuilder();
                for(int j = 0 ; j < lv.length;j++)
                {
                    JsonObjectBuilder obld  = Json.createObjectBuilder();
                    abld.add(obld.add(lv[j].label, lv[j].value.toString()) );  
                }
                lbldr = lbldr.add("values", abld.build());
            }
            fbldr.add(lbldr);            
        }
        
    }

    /**
     * Gathers the facet entries for an ordinary request into results and writes each to fbldr. A
     * time histogram goes first when it applies, then the dimension counts from fsearch1.
     */
    private void get_facetresults(List<FacetResult> results,Query query, long from, long to, JsonArrayBuilder fbldr, String facet_name,int nchildren,boolean is_iplot,String facet_names,JsonObject jobj)throws Exception
    {    
        FacetResult my_res = null;
        // The histogram is computed only when "from" is present and "notimefacet" is absent.
        if( jobj.containsKey("from") && 
        		!jobj.containsKey("notimefacet")
            )
        {
        		my_res = fsearch(query, from,to,is_iplot);
        }
        // It is listed only when no facet names were asked for. If notimefacet is present too,
        // my_res is null, and the loop writes an empty {} as the first entry.
        if( facet_name.isEmpty() && facet_names.isEmpty() && jobj.containsKey("from") )
        {
            results.add(my_res);
        }        	
        
        // DrillSideways counts come after the histogram, so the histogram, when present, is always
        // first in the array.
        int size = fsearch1(results,query,facet_name,nchildren,facet_names);
        for(int i=0; i<results.size();i++)
        {
            JsonObjectBuilder lbldr = Json.createObjectBuilder();
            FacetResult res = results.get(i);
            if (res != null) 
            {
                lbldr.add("Facet", res.dim );
                LabelAndValue[] lv = res.labelValues;
                JsonArrayBuilder abld = Json.createArrayBuilder();
                for(int j = 0 ; j < lv.length;j++)
                {
                    JsonObjectBuilder obld  = Json.createObjectBuilder();
                    abld.add(obld.add(lv[j].label, lv[j].value.toString()) );  
                }
                lbldr = lbldr.add("values", abld.build());
            }
            fbldr.add(lbldr);            
        }
    }
    
    /**
     * Runs finalq through DrillSideways (top 1000 hits) and appends facet results. With no names
     * it adds every dimension seen (up to 100), with facet_names one per comma-separated name,
     * otherwise just facet_name. Each is the top nchildren of the dimension root.
     */
    private int fsearch1(List<FacetResult> results, Query query, String facet_name, int nchildren,String facet_names) throws Exception
    {
        DrillDownQuery ddq = (DrillDownQuery)query;
        
        FacetsConfig fconfig = new FacetsConfig();
        // With DrillSideways, a drilled dimension is counted as if its own constraint were lifted,
        // so fq "Host=a" still reports counts for the other hosts.
        DrillSideways ds = new DrillSideways(isearcher, fconfig, treader);
        DrillSideways.DrillSidewaysResult sres = ds.search(ddq, 1000);
        // No hits means nothing is appended, and the caller writes only what results already held.
        if( sres.hits.totalHits == 0){
            return results.size();
        }
        // The return value is the number of dimensions found in this branch but the size of the
        // whole list in the other two.
        if( facet_name.isEmpty() && facet_names.isEmpty() )
        {
            List<FacetResult> fresults = sres.facets.getAllDims(100);
            for(int i=0;i<fresults.size();i++)
            {
                String facet_dim = fresults.get(i).dim;
                FacetResult res = sres.facets.getTopChildren(nchildren, facet_dim, new String[0]);
                results.add(res);
            }
            return fresults.size();
        }else if(!facet_names.isEmpty())
        {
            // The names are not trimmed, so "A, B" asks for a dimension named " B".
            String fnames[] =  facet_names.split(",");
            for(int i=0;i<fnames.length;i++)
            {
                String facet_dim = fnames[i];
                FacetResult res = sres.facets.getTopChildren(nchildren, facet_dim, new String[0]);
                results.add(res);
            }
            return results.size();
        }else
        {
            // getTopChildren can return null for a name with no counts. The caller's loop writes
            // an empty object for it.
            FacetResult res = sres.facets.getTopChildren(nchildren, facet_name, new String[0]);
            results.add(res);
            return results.size();
        }
    }
    
/**
 * Returns the first bucket boundary after time1, in the default time zone. year gives 1 January of
 * the next year, month the 1st of the next month, day the next midnight, hour the next whole hour
 * and minute the next whole minute. week gives the same clock time seven days on, and any other
 * btype gives time1 with its milliseconds cut off.
 */
public static Date get_start_interval( long time1, String btype)
{
    java.util.Calendar cal = java.util.Calendar.getInstance();
    java.util.Calendar nxt = java.util.Calendar.getInstance();
    cal.setTimeInMillis(time1);
    // Calendar months are 0-based. Out-of-range sums such as month 12 or day 35 are rolled over by
    // the lenient calendar when nxt is read.
    int y = cal.get(Calendar.YEAR);
    int m = cal.get(Calendar.MONTH);
    int d = cal.get(Calendar.DATE);
    int h = cal.get(Calendar.HOUR_OF_DAY);
    int mn = cal.get(Calendar.MINUTE);
    int s = cal.get(Calendar.SECOND);
    
    // Example: hour with a time of 10:45:30 raises h to 11 and zeroes minutes and seconds, giving
    // 11:00:00.000.
    if( btype.equals("year"))
    {
        y = y + 1;
        m = 0;
        d = 1;
        h = 0;
        mn = 0;
        s = 0; 
    }else if(btype.equals("month"))
    {
        m = m + 1;
        d = 1;
        h = 0;
        mn = 0;
        s = 0; 
    }else if(btype.equals("week"))
    {
        // Only the day moves, so week boundaries keep the hour and minute of time1.
        d = d + 7;
    }else if(btype.equals("day"))
    {
        d = d + 1;
        h = 0;
        mn = 0;
        s = 0; 
    }
    else if(btype.equals("hour"))
    {
        h = h + 1;
        mn = 0;
        s = 0; 
    }else if( btype.equals("minute"))
    {
        mn = mn + 1;
        s = 0;
    }
    
    
    // Each field is set explicitly and milliseconds are zeroed, so the current time held by
    // getInstance leaves no trace in the result.
    nxt.set(Calendar.YEAR,y);
    nxt.set(Calendar.MONTH,m);
    nxt.set(Calendar.DAY_OF_MONTH,d);
    nxt.set(Calendar.HOUR_OF_DAY,h);
    nxt.set(Calendar.MINUTE,mn);
    nxt.set(Calendar.SECOND,s);
    nxt.set(Calendar.MILLISECOND,0);
    return nxt.getTime();
    
}

/**
 * Formats date1 for a bucket label. The pattern is chosen by btype, and date2 does not affect the
 * result.
 */
public static String get_label(Date date1,Date date2, String btype)
{
    // Also the week pattern, because the week branch keeps this default.
    SimpleDateFormat ft = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
    String label = "";
    if( btype.equals("year"))
    {
        ft = new SimpleDateFormat ("yyyy");
    }
    else if(btype.equals("month"))
    {
        ft = new SimpleDateFormat ("MMM yyyy");
    }
    else if(btype.equals("week"))
    {
        // weeks keep the default format
    }
    else if(btype.equals("day"))
    {
        ft = new SimpleDateFormat ("dd MMM yyyy");
    }
    else
    {
        ft = new SimpleDateFormat ("yyyy MMM dd HH:mm:ss");
    }
    // hour, minute and any other btype use the "yyyy MMM dd HH:mm:ss" pattern set in the else
    // branch.
    return ft.format(date1);
}

/**
 * Appends LongRange buckets covering from..to. Both ends and every bound are 17-digit
 * yyyyMMddHHmmssSSS numbers, not milliseconds. The first bucket runs from `from` to the first
 * calendar boundary, and each later one is one step long. Steps are 1 year, 1 month, 14 days, 1
 * day, 2 hours, 2 minutes or 2 seconds by btype. The last bucket ends at `to`, and every upper
 * bound is exclusive.
 */
public static void create_range( List<LongRange> ranges, long from, long to, long range_t,String btype) throws Exception
{
	    SimpleDateFormat ft = new SimpleDateFormat ("yyyyMMddHHmmssSSS");
	    String label = "";
	    // The numeric input is turned back into text and parsed, so both from and to must be exact
	    // 17-digit values for this pattern.
	    Date da1 = ft.parse(Long.toString(from));
	    Date da2 = ft.parse(Long.toString(to));
	    Date sd1b = ft.parse(Long.toString(from));
	    long time1 = da1.getTime();
	    long time2 = da2.getTime();
	    // The first boundary comes from get_start_interval, so the opening bucket can be shorter
	    // than a step.
	    Date sd1 = get_start_interval(time1,btype);
	    java.util.Calendar nxt = java.util.Calendar.getInstance();
	    label = get_label(da1,sd1,btype);
	    // A bound is made by formatting the Date and parsing the text as a long, e.g. a boundary
	    // at 11:00:00.000 ends in the digits 110000000.
	    ranges.add(new LongRange(label,Long.parseLong(ft.format(sd1b)) , true, Long.parseLong(ft.format(sd1)), false));
	    boolean is_end = false;
	    int key =1;
	    // Runs until a step reaches or passes time2, then emits the clamped final bucket and
	    // stops.
	    while(true)
	    {
	        // The format-parse round trip drops the milliseconds, so each bucket starts at the
	        // previous bucket's upper bound.
	        Date sd2 = ft.parse(ft.format(sd1));
	        nxt.setTimeInMillis(sd2.getTime());
	        // Each branch sets the step size for one bucket. Any btype not listed gets 2-second
	        // steps.
	        if( btype.equals("year"))
	        {

	            nxt.add(Calendar.YEAR, 1);       
	        }
	        else if(btype.equals("month"))
	        {
	            nxt.add(Calendar.MONTH, 1);
	        }
	        else if(btype.equals("week"))
	        {
	            // Weeks step by 14 days, so in a 60-day span there are about four buckets after
	            // the first.
	            nxt.add(Calendar.DATE, 14);
	        }
	        else if(btype.equals("day"))
	        {
	            nxt.add(Calendar.DATE, 1);
	        }
	        else if(btype.equals("hour"))
	        {
	            // Example: hour with from 10:30 and to 15:00 on one day gives [10:30,11:00), then
	            // [11:00,13:00), then [13:00,15:00), the last one clamped because 15:00 >= time2.
	            nxt.add(Calendar.HOUR_OF_DAY, 2);
	        }
	        else if(btype.equals("minute"))
	        {
	            nxt.add(Calendar.MINUTE, 2);
	        }else
	        {
	            nxt.add(Calendar.SECOND, 2);
	        }

	        // sd1 is moved in place, and it is the Date that the next pass reads as the bucket
	        // start.
	        sd1.setTime(nxt.getTimeInMillis()); 
	        label = get_label(sd2,da2,btype);
	        // Once the next boundary reaches time2, the bucket is clamped to `to`, which ends the
	        // loop after this add.
	        if( sd1.getTime() >= time2)
	        {
	            label = get_label(sd2,da2,btype);
	            sd1 = da2;
	            is_end = true;
	        }
	        // The upper bound is exclusive, so a document stamped exactly at `to` is in no bucket.
	        ranges.add(new LongRange(label,Long.parseLong(ft.format(sd2)) , true, Long.parseLong(ft.format(sd1)), false));
	        if( is_end)
	        {
	            break;
	        }
	        key++;
	    }           

	 
}


    /**
     * Builds a time histogram over the matches of query. Bucket size comes from the span between
     * from and to in whole days: over 2000 gives years, 366 to 2000 months, 31 to 365 weeks, 5 to
     * 30 days, 1 to 4 hours, and under one day minutes.
     */
    private FacetResult fsearch(Query query,long from,long to, boolean is_iplot) throws Exception
    {
        final long msInMinute = 1000L * 60;
        final long msInHour = msInMinute * 60;
        final long msInDay = msInHour * 24;
        final long msInWeek = msInDay * 7;
        final long msInMonth = msInDay * 30;
        final long msInYear = 365L * msInDay;
        DrillDownQuery ddq = null;
        long from1 = from;
        long to1 = to;
        // Parsing with the shared ft field turns the 17-digit values into instants so the span can
        // be measured in milliseconds.
        Date date1 = ft.parse(Long.toString(from1));
        Date date2 = ft.parse(Long.toString(to1));
        long time1 = date1.getTime();
        long time2 = date2.getTime();
        // Integer division truncates, e.g. a 36-hour span gives diff_day 1 and so hour buckets.
        long diff = time2 - time1;
        long diff_day = diff/msInDay;       
        List<LongRange> ranges = new ArrayList<LongRange>();
        // diff_day is a long, so the "> 0.1" test further down holds exactly when diff_day is at
        // least 1.
        if( diff_day > 2000 )
        {
            create_range( ranges, from1,to1,msInYear, "year" );
        }
        else if( diff_day <= 2000 && diff_day > 365)
        {
            create_range( ranges, from1,to1,msInMonth, "month" );
        }
        else if( diff_day <= 365 && diff_day > 30)
        {
            create_range( ranges, from1,to1,msInWeek, "week" );
        }
        else if( diff_day <= 30 && diff_day > 4)
        {
            create_range( ranges, from1,to1,msInDay, "day" );
        }
        else if( diff_day <= 4 && diff_day > 0.1)
        {
            // The range_t argument is not read by create_range, so only the btype string shapes
            // the buckets.
            create_range( ranges, from1,to1,msInHour, "hour" );
        }
        else
        {
            create_range( ranges, from1,to1,msInMinute, "minute" );
        }

        // With no query the histogram counts over all documents.
        if( query == null )
        {
            query = new MatchAllDocsQuery();
        }
        
        FacetsCollector fc = new FacetsCollector();
        // The collector holds every match. The 100 limits only the top hits returned alongside.
        FacetsCollector.search(isearcher, query, 100, fc);
        Facets facets = null;
    
        LongRange ranges_a[] = new LongRange[ranges.size()];
        ranges.toArray(ranges_a);
        // Counting reads Time, or ITime when the request used ifrom, and the bucket bounds are
        // compared with that field's long values.
        if( !is_iplot)
            facets = new LongRangeFacetCounts("Time", fc, ranges_a);
        else
            facets = new LongRangeFacetCounts("ITime", fc, ranges_a);
        FacetResult result = null;
        if( !is_iplot)
            result = facets.getTopChildren(20, "Time", new String[0]);
        else
            result = facets.getTopChildren(20, "ITime", new String[0]);
        
        return result;
    
    }
    
    /**
     * Counts the matches of query whose field value lies in [min, max], both ends inclusive, as
     * one range labelled "Range".
     */
    private FacetResult fsearch_f(Query query, String field, long min, long max) throws Exception
    {
        FacetsCollector fc = new FacetsCollector();
        FacetsCollector.search(isearcher, query, 100, fc);
        Facets facets = null; 
        // Both flags are true, so documents exactly at min or max are counted.
        LongRange range = new LongRange("Range",min,true,max,true);

        facets = new LongRangeFacetCounts(field, fc, range);
        FacetResult result = null;
        result = facets.getTopChildren(20, field, new String[0]);
        return result;
    }

    /**
     * Parses fq of the form "dim=v1,v2;dim2=v3" into drill-downs on query. Values under one dim
     * are ORed and separate dims are ANDed, so the example matches (v1 or v2) and v3.
     */
    private DrillDownQuery create_facet_query(String fq, DrillDownQuery query) {
        
        
        // Every ';' part must contain '='. An empty fq gives one empty part, and kv1[1] then
        // throws ArrayIndexOutOfBoundsException. String.split drops trailing empty strings, so a
        // trailing ';' is harmless.
        String[] kv = fq.split(";");
        for(int i = 0; i < kv.length; i++)
        {
            // Text after a second '=' in one part is lost, because only kv1[0] and kv1[1] are
            // read.
            String[] kv1 = kv[i].split("=");
            String[] vals = kv1[1].split(",");
            for(int j = 0; j < vals.length;j++)
            {
                // Each value is a one-level path. A value holding '/' is still a single label
                // here.
                query.add(kv1[0], new String[]{vals[j]});

            }
        }
        
        return query;
    }
    
    /**
     * Same fq syntax as create_facet_query, but each value becomes a required TermQuery on a field
     * named by the dim. "Host=a,b" therefore needs both terms, not either one.
     */
    private BooleanQuery.Builder create_facet_bool_query(String fq, BooleanQuery.Builder bd) {
        
        String[] kv = fq.split(";");
        for(int i = 0; i < kv.length; i++)
        {
            String[] kv1 = kv[i].split("=");
            String[] vals = kv1[1].split(",");
            for(int j = 0; j < vals.length;j++)
            {
                // The term is exact and not analyzed, so its case and spelling must match the
                // indexed term.
                bd.add( new TermQuery(new Term(kv1[0],vals[j])) , BooleanClause.Occur.MUST);
            }
        }
        return bd;
    }
    
    
    /**
     * Same syntax again, read from the nfq text. Every listed value becomes a MUST_NOT term, so a
     * document carrying any one of them is dropped.
     */
    private BooleanQuery.Builder create_nfacet_query(String fq, BooleanQuery.Builder bd) {
        
        
        String[] kv = fq.split(";");
        for(int i = 0; i < kv.length; i++)
        {
            String[] kv1 = kv[i].split("=");
            String[] vals = kv1[1].split(",");
            for(int j = 0; j < vals.length;j++)
            {
                // Exclusions alone match nothing in a BooleanQuery. They rely on the MUST clauses
                // the caller has already put in bd.
                bd.add( new TermQuery(new Term(kv1[0],vals[j])) , BooleanClause.Occur.MUST_NOT);
            }
        }
        return bd;
    }
    
    /**
     * Builds the text clause on Contents plus, when "from" is present, a Time range. Both are
     * MUST, so a hit needs the text and the time window. An extra aq clause is ANDed in when
     * given.
     */
    private BooleanQuery.Builder create_query(String query1, long from,long to, Analyzer analyzer, String aq, JsonObject jobj) throws Exception
    {
        Query query = null; 
        QueryParser parser = new QueryParser("Contents", analyzer);
        BooleanQuery.Builder  bq =  new BooleanQuery.Builder(); 
        // The text is lowercased before parsing, so the search is case-insensitive only as far as
        // the index also holds lowercase terms.
        query1 = query1.toLowerCase();   
        parser.setAllowLeadingWildcard(true);
        // A query ending in a double quote is passed as written, so Lucene syntax such as phrases
        // or field:term still works.
        if (query1.endsWith("\"")) {
            Output.printTrace("Query ends with quote", 3);
        } else {
            // Other text is escaped and wrapped in wildcards, e.g. "Disk:full" becomes
            // "*disk\:full*", a single substring-style pattern. An empty q becomes "**".
            query1 =  QueryParser.escape(query1);
            query1 = "*"+query1+"*";
        }
        
        query = parser.parse(query1);
        // The range is added only when the request carries "from", while from/to were read with
        // defaults whether it did or not.
        if( jobj.containsKey("from"))
        {
            Query rq=LongPoint.newRangeQuery("Time",from, to);
            bq.add(query, BooleanClause.Occur.MUST);
            bq.add(rq, BooleanClause.Occur.MUST);
        }else {
            bq.add(query, BooleanClause.Occur.MUST);
        }
        
        // aq is wrapped in wildcards but neither lowercased nor escaped, so query syntax inside it
        // is interpreted by the parser.
        if(!aq.isEmpty())
        {
            // aq is parsed with the same parser and analyzer as q, against the Contents field.
            Query query2 = parser.parse("*"+aq.trim()+"*");
            bq.add(query2, BooleanClause.Occur.MUST);
        }
        return bq;
    }
    
    /**
     * Same text handling as create_query, except the range is on ITime and is always added,
     * because the caller uses this builder only when "ifrom" is present.
     */
    private BooleanQuery.Builder create_iquery(String query1, long from1,long to1, Analyzer analyzer, String aq) throws Exception
    {
        Query query = null; 
        QueryParser parser = new QueryParser("Contents", analyzer);
        BooleanQuery.Builder  bq =  new BooleanQuery.Builder(); 
        query1 = query1.toLowerCase();   
        parser.setAllowLeadingWildcard(true);
        if (!query1.endsWith("\"")) {
            query1 =  QueryParser.escape(query1);
            query1 = "*"+query1+"*";
        }
        query = parser.parse(query1);
        // from1/to1 come from ifrom/ito, or from the default timestamp when ito is absent.
        Query rq =LongPoint.newRangeQuery("ITime",from1, to1);
        bq.add(query, BooleanClause.Occur.MUST);
        bq.add(rq, BooleanClause.Occur.MUST);

        if(!aq.isEmpty())
        {
            Query query2 = parser.parse("*"+aq.trim()+"*");
            bq.add(query2, BooleanClause.Occur.MUST);
        }
        return bq;
    }
    
    /**
     * Returns page `page` (1-based) of PAGE_SIZE sorted hits as stored-field objects. It asks
     * Lucene for just enough hits to cover that page, plus one. "Hits" is the number of documents
     * on the page, not the total match count.
     */
    public JsonObject doPagingSearch(Query query, int PAGE_SIZE, int page,Analyzer analyzer, JsonArrayBuilder fbldr, Sort sort_type, String p_key, String p_val) throws IOException {

        // Example: PAGE_SIZE 20 and page 3 fetch the top 61 hits and return positions 40 to 59.
        int hitsPerPage = PAGE_SIZE * page;
        TopFieldDocs docs;
        if( p_key.isEmpty() )
        {
            // Sorting must be given here because the sort decides which documents land on the
            // page.
            docs = isearcher.search(query,1+hitsPerPage,sort_type);
            
        }else
        {
            BooleanQuery.Builder boolbldr = new BooleanQuery.Builder();
            boolbldr.add(query,BooleanClause.Occur.MUST);
            boolbldr.add(new PrefixQuery(new Term(p_key,p_val)),BooleanClause.Occur.FILTER);
            Query q = boolbldr.build();
            docs = isearcher.search(q,1+hitsPerPage,sort_type);
        }

        ScoreDoc[] hits =  docs.scoreDocs;
        int totalHits =  docs.totalHits;
        
        // page must be at least 1. Page 0 gives a negative start index, and reading hits at it
        // throws.
        int start = (page - 1) * PAGE_SIZE;
        int end = Math.min(totalHits, page * PAGE_SIZE);
        int doc_count = end - start;
        
        ArrayList<Document> contexts = null;    
        JsonArrayBuilder ctxbldr = Json.createArrayBuilder();
        // start is recomputed the same way. end is now capped by the hits actually returned, so
        // the last page can be short.
        start =  (page - 1) * PAGE_SIZE; 
        // When the page lies beyond the matches, start >= end and the page is empty with Hits 0.
        end = Math.min(hits.length, start + PAGE_SIZE);
        int last_ftime = -1;
        String last_fname = "";
        String last_dp_s = "";
        for (int i = start; i < end; i++) {
            Document doc = null;
            try {
                doc = isearcher.doc(hits[i].doc);
            } catch (IOException e) {
                Output.printTrace("Failed while fetching doc", 3);
                e.printStackTrace();
            }
                addContextDocs2(ctxbldr,doc);
        }
        // end - start is the page length reported as "Hits".
        return get_json_output(fbldr,ctxbldr,end-start);
    }

    
    /**
     * Writes one JSON object per document, mapping each stored field name to its string value.
     */
    public static void addContextDocs2(JsonArrayBuilder ctxbldr, Document doc) {
        

        List<IndexableField> fields = doc.getFields();
        JsonObjectBuilder fbldr = Json.createObjectBuilder();
        for(int i = 0; i < fields.size(); i++)
        {
            // The stored fields of a fetched document are Field instances, so the cast holds for
            // documents read through IndexSearcher.doc.
            Field f =(Field) fields.get(i);

            // A field stored more than once keeps only its last value, because the builder
            // replaces an existing name.
            fbldr.add(f.name(),f.stringValue());
        }
        ctxbldr.add(fbldr);

    }

    /**
     * The full response shape: Facets array, page length under Hits and documents under Results.
     * get_result uses it with empty arrays on failure.
     */
    private JsonObject get_json_output(JsonArrayBuilder fbldr, JsonArrayBuilder results, int num_c) {
        JsonObjectBuilder joutbldr = Json.createObjectBuilder();
        JsonArray facets = fbldr.build();
        JsonArray results_j = results.build();
        joutbldr.add("Facets", facets);
        // num_c counts only this page.
        joutbldr.add("Hits", num_c);
        joutbldr.add("Results", results_j);
        JsonObject jobj = joutbldr.build();
        return jobj;
    }
    /**
     * Facets-only reply. Results is the number 0 here, not an array, and there is no Hits key, so
     * clients must handle both shapes.
     */
    private JsonObject buildJson(JsonArrayBuilder fbldr, String key ) {
        JsonObjectBuilder joutbldr = Json.createObjectBuilder();
        joutbldr.add(key, fbldr.build());
        // Clients can tell this shape apart by the numeric Results.
        joutbldr.add("Results", 0);
        JsonObject jobj = joutbldr.build();
        return jobj;
    }

    /**
     * Returns the sorted labels of facet_name among documents in dimension _dtype with value meta.
     * It sends an inner request with no q and no time keys, so from and to do not narrow it and
     * the facet holds the top 100 children, the default nchildren.
     */
    public Set<String> getAll_f(String facet_name,String from,String to,String pagenum,String paging_s)
    {
    	
        JsonObjectBuilder jbldr = Json.createObjectBuilder();
        jbldr.add("pagenum",pagenum);
        jbldr.add("paging",paging_s);
        // With no q and no from, get_query_result keeps create_query's "**" text clause and adds
        // this drill-down.
        jbldr.add("fq","_dtype=meta");
        jbldr.add("facet_name",facet_name);
        JsonObject jobj = jbldr.build();
        StringWriter strWtr01 = new StringWriter();
        JsonWriter jsonWtr01 = Json.createWriter(strWtr01);
        jsonWtr01.writeObject(jobj);
        jsonWtr01.close();
        // A failed inner request still returns Facets as an empty array, so the checks below see
        // empty and return an empty set.
        JsonObject output_j = get_result_injobj(strWtr01.toString());
        // TreeSet sorts and removes duplicate labels, so callers loop over them in alphabetical
        // order.
        Set<String> set_clusters = new TreeSet<String>();

		// output_j has no facets if the inner query threw. Only the first facet entry is read,
		// and each value object is {label: count}, so its key is the label.
		JsonArray facets =  output_j.getJsonArray("Facets");        
        if( !facets.isEmpty())
        {
            JsonObject obj1 = facets.getJsonObject(0);
            if( !obj1.isEmpty())
            {
                JsonArray val_array = obj1.getJsonArray("values");
                for(int i = 0; i < val_array.size();i++)
                {
                    set_clusters.addAll(val_array.getJsonObject(i).keySet());
                    
                }
            }
        }

        
        return set_clusters;
    }

    /**
     * Like getAll_f, but narrowed by facet_k=facet_v. A value containing ',' is split into ORed
     * values, and ';' or '=' in it break the fq parsing.
     */
    public Set<String> getAll_kvf(String facet_k,String facet_v, String facet_name,String from,String to,String pagenum,String paging_s)
    {
        JsonObjectBuilder jbldr = Json.createObjectBuilder();
        jbldr.add("pagenum",pagenum);
        jbldr.add("paging",paging_s);
        // The value is not trimmed here, unlike in getCritical_f.
        jbldr.add("fq",facet_k+"="+facet_v);
        jbldr.add("facet_name",facet_name);
        JsonObject jobj = jbldr.build();
        StringWriter strWtr01 = new StringWriter();
        JsonWriter jsonWtr01 = Json.createWriter(strWtr01);
        jsonWtr01.writeObject(jobj);
        jsonWtr01.close();  
        JsonObject output_j = get_result_injobj(strWtr01.toString());
        JsonArray facets =  output_j.getJsonArray("Facets");
        Set<String> set_clusters = new TreeSet<String>();
        if( !facets.isEmpty())
        {
            JsonObject obj1 = facets.getJsonObject(0);
            if( !obj1.isEmpty())
            {
                JsonArray val_array = obj1.getJsonArray("values");
                for(int i = 0; i < val_array.size();i++)
                {
                    set_clusters.addAll(val_array.getJsonObject(i).keySet());
                    
                }
            }
        }
        
        return set_clusters;
    }

    /**
     * Labels of facet_name among documents with Critical=type and facet_k=facet_v, inside the
     * from..to window.
     */
    public Set<String> getCritical_f(String facet_k,String facet_v, String type, String facet_name,String from,String to,String pagenum,String paging_s)
    {
        JsonObjectBuilder jbldr = Json.createObjectBuilder();
        jbldr.add("from",from);
        jbldr.add("to",to);
        jbldr.add("pagenum",pagenum);
        jbldr.add("paging",paging_s);
        // The trim strips surrounding spaces from the value so it matches the indexed label.
        jbldr.add("fq","Critical="+type+";"+facet_k+"="+facet_v.trim());
        jbldr.add("facet_name",facet_name);
        JsonObject jobj = jbldr.build();
        StringWriter strWtr01 = new StringWriter();
        JsonWriter jsonWtr01 = Json.createWriter(strWtr01);
        jsonWtr01.writeObject(jobj);
        jsonWtr01.close();  
        // Because "from" is sent, the inner request also computes a time histogram, but facet_name
        // is set, so only the named facet is returned.
        JsonObject output_j = get_result_injobj(strWtr01.toString());
        
        JsonArray facets =  output_j.getJsonArray("Facets");
        Set<String> set_clusters = new TreeSet<String>();
        if( !facets.isEmpty())
        {
            JsonObject obj1 = facets.getJsonObject(0);
            if( !obj1.isEmpty())
            {
                JsonArray val_array = obj1.getJsonArray("values");
                for(int i = 0; i < val_array.size();i++)
                {
                    set_clusters.addAll(val_array.getJsonObject(i).keySet());
                    
                }
            }
        }
        return set_clusters;
    }
    

    /**
     * Makes one row {"Hostname":h,"Components":{component:status}}. A status is "1" for components
     * with Critical=1, "2" for Critical=2 and not 1, "3" for components seen on the host without
     * either, and "-1" for components known overall but absent from the host. Example: all
     * {A,B,C,D}, host {A,B,C}, Critical=1 {A}, Critical=2 {A,B} gives A 1, B 2, C 3, D -1.
     */
    public JsonObjectBuilder getRowPerHost_byfq(String hostname,String fq, String from,String to,String pagenum,String paging)
    {
        Set<String>  My_All_Comp =  getAll_f("Component",from,to,pagenum,paging);
        Set<String> Mychecklist = getAll_kvf("Hostname",hostname,"Component",from,to,pagenum,paging);
        Set<String> Mychecklistf1 = getCritical_f("Hostname",hostname,"1","Component",from,to,pagenum,paging);
        int len11 = Mychecklistf1.size();
        Set<String> Mychecklistf2 = getCritical_f("Hostname",hostname,"2","Component",from,to,pagenum,paging);
        int len12 = Mychecklistf2.size();
        JsonObjectBuilder infnj_host = Json.createObjectBuilder();
        JsonObjectBuilder jbbj = Json.createObjectBuilder();
        // When neither critical set has members, every component the host reports is "3".
        if( len11 == 0 && len12 == 0 )
        {
            for(String s : Mychecklist)
            {
                    infnj_host.add(s,"3");
            }
            // Components the host never reported get -1, so the row lists every known component.
            Set <String> xor3 = SetOps.difference(My_All_Comp,Mychecklist);
            for(String s : xor3)
            {
                    infnj_host.add(s,"-1");
            }
        }
        else if(len11 != 0 && len12 != 0 )
        {
            // With both sets present, xor2 is Critical=2 minus Critical=1, so a component in both
            // reads "1".
            Set <String> xor1 = Mychecklistf1;
            Set <String> xor2 = SetOps.difference(Mychecklistf2,Mychecklistf1);
            Set <String> xor3 = SetOps.difference(Mychecklist,xor2);
            Set <String> xor4 = SetOps.difference(xor3,xor1);
            Set <String> xor5 = SetOps.difference( My_All_Comp,Mychecklist);
            for(String s : xor1)
            {
                    infnj_host.add(s,"1");
            }
            for(String s : xor2)
            {
                    infnj_host.add(s,"2");
            }
            for(String s : xor4)
            {
                    infnj_host.add(s,"3");
            }
            for(String s : xor5)
            {
                    infnj_host.add(s,"-1");
            }
        }
        else if(len11 != 0)
         {
            // Only Critical=1 members here. The rest of the host's components are "3".
            Set <String> xor1 = Mychecklistf1;
            Set <String> xor2 = SetOps.difference(Mychecklist,xor1);
            Set <String> xor5 = SetOps.difference( My_All_Comp,Mychecklist);
            for(String s : xor1)
            {
                    infnj_host.add(s,"1");
            }
            for(String s : xor2)
            {
                    infnj_host.add(s,"3");
            }
            for(String s : xor5)
            {
                    infnj_host.add(s,"-1");
            }
        }
         
        else if(len12 != 0)
         {
            // Only Critical=2 members here, mirrored from the branch above.
            Set <String> xor1 = Mychecklistf2;
            Set <String> xor2 = SetOps.difference(Mychecklist,xor1);
            Set <String> xor5 = SetOps.difference( My_All_Comp,Mychecklist);
            for(String s : xor1)
            {
                    infnj_host.add(s,"2");
            }
            for(String s : xor2)
            {
                    infnj_host.add(s,"3");
            }
            for(String s : xor5)
            {
                    infnj_host.add(s,"-1");
            }
         }

        // The builder replaces on a repeated name, so a label added twice keeps the status from
        // its later loop.
        jbbj.add("Hostname", hostname);
        jbbj.add("Components",infnj_host);

        return jbbj;
    }
    
    
    /**
     * Same four inner queries, status rules and row shape as getRowPerHost_byfq, for one hostname.
     */
    public JsonObjectBuilder getRowPerHost(String hostname,String from,String to,String pagenum,String paging)
    {
        Set<String>  My_All_Comp =  getAll_f("Component",from,to,pagenum,paging);
        Set<String> Mychecklist = getAll_kvf("Hostname",hostname,"Component",from,to,pagenum,paging);
        Set<String> Mychecklistf1 = getCritical_f("Hostname",hostname,"1","Component",from,to,pagenum,paging);
        int len11 = Mychecklistf1.size();
        Set<String> Mychecklistf2 = getCritical_f("Hostname",hostname,"2","Component",from,to,pagenum,paging);
        int len12 = Mychecklistf2.size();
        JsonObjectBuilder infnj_host = Json.createObjectBuilder();
        JsonObjectBuilder jbbj = Json.createObjectBuilder();
        if( len11 == 0 && len12 == 0 )
        {
            for(String s : Mychecklist)
            {
                    infnj_host.add(s,"3");
            }
            Set <String> xor3 = SetOps.difference(My_All_Comp,Mychecklist);
            for(String s : xor3)
            {
                    infnj_host.add(s,"-1");
            }
        }
        else if(len11 != 0 && len12 != 0 )
        {
            Set <String> xor1 = Mychecklistf1;
            Set <String> xor2 = SetOps.difference(Mychecklistf2,Mychecklistf1);
            Set <String> xor3 = SetOps.difference(Mychecklist,xor2);
            Set <String> xor4 = SetOps.difference(xor3,xor1);
            Set <String> xor5 = SetOps.difference( My_All_Comp,Mychecklist);
            for(String s : xor1)
            {
                    infnj_host.add(s,"1");
            }
            for(String s : xor2)
            {
                    infnj_host.add(s,"2");
            }
            for(String s : xor4)
            {
                    infnj_host.add(s,"3");
            }
            for(String s : xor5)
            {
                    infnj_host.add(s,"-1");
            }
        }
        else if(len11 != 0)
         {
            Set <String> xor1 = Mychecklistf1;
            Set <String> xor2 = SetOps.difference(Mychecklist,xor1);
            Set <String> xor5 = SetOps.difference( My_All_Comp,Mychecklist);
            for(String s : xor1)
            {
                    infnj_host.add(s,"1");
            }
            for(String s : xor2)
            {
                    infnj_host.add(s,"3");
            }
            for(String s : xor5)
            {
                    infnj_host.add(s,"-1");
            }
        }
         
        else if(len12 != 0)
         {
            Set <String> xor1 = Mychecklistf2;
            Set <String> xor2 = SetOps.difference(Mychecklist,xor1);
            Set <String> xor5 = SetOps.difference( My_All_Comp,Mychecklist);
            for(String s : xor1)
            {
                    infnj_host.add(s,"2");
            }
            for(String s : xor2)
            {
                    infnj_host.add(s,"3");
            }
            for(String s : xor5)
            {
                    infnj_host.add(s,"-1");
            }
         }

        jbbj.add("Hostname", hostname);
        jbbj.add("Components",infnj_host);

        return jbbj;
    }
    
    /**
     * Cluster version of the status row, computed with the general set formula in every case. When
     * either critical set is empty, the differences still reduce to the same labels as the
     * per-host branches.
     */
    public JsonObjectBuilder getRowPerCluster(String cluster,String from,String to,String pagenum,String paging)
    {
        Set<String>  My_All_Comp =  getAll_f("Component",from,to,pagenum,paging);
        Set<String> Mychecklist = getAll_kvf("Cluster",cluster,"Component",from,to,pagenum,paging);
        Set<String> Mychecklistf1 = getCritical_f("Cluster",cluster,"1","Component",from,to,pagenum,paging);
        Set<String> Mychecklistf2 = getCritical_f("Cluster",cluster,"2","Component",from,to,pagenum,paging);
        
        // Each getRowPer call above issues four inner searches, so n rows cost 4n searches on top
        // of the listing.
        Set <String> xor1 = Mychecklistf1;
        Set <String> xor2 = SetOps.difference(Mychecklistf2,Mychecklistf1);
        Set <String> xor3 = SetOps.difference(Mychecklist,xor2);
        Set <String> xor4 = SetOps.difference(xor3,xor1);
        Set <String> xor5 = SetOps.difference( My_All_Comp,Mychecklist);
        
        JsonObjectBuilder infnj_host = Json.createObjectBuilder();
        // "Header" is written first inside Components. A component labelled "Header" would replace
        // it.
        infnj_host.add("Header", cluster);
        JsonObjectBuilder jbbj = Json.createObjectBuilder();
        
        for(String s : xor1)
        {
                infnj_host.add(s,"1");
        }
        for(String s : xor2)
        {
                infnj_host.add(s,"2");
        }
        for(String s : xor4)
        {
                infnj_host.add(s,"3");
        }
        for(String s : xor5)
        {
                infnj_host.add(s,"-1");
        }

        jbbj.add("Cluster", cluster);
        jbbj.add("Components",infnj_host);

        return jbbj;
    }
    
    
    /**
     * Same as getRowPerCluster, keyed by DC, with the row under "DC".
     */
    public JsonObjectBuilder getRowPerDC(String dc,String from,String to,String pagenum,String paging)
    {
        Set<String>  My_All_Comp =  getAll_f("Component",from,to,pagenum,paging);
        Set<String> Mychecklist = getAll_kvf("DC",dc,"Component",from,to,pagenum,paging);
        Set<String> Mychecklistf1 = getCritical_f("DC",dc,"1","Component",from,to,pagenum,paging);
        Set<String> Mychecklistf2 = getCritical_f("DC",dc,"2","Component",from,to,pagenum,paging);
        
        Set <String> xor1 = Mychecklistf1;
        Set <String> xor2 = SetOps.difference(Mychecklistf2,Mychecklistf1);
        Set <String> xor3 = SetOps.difference(Mychecklist,xor2);
        Set <String> xor4 = SetOps.difference(xor3,xor1);
        Set <String> xor5 = SetOps.difference( My_All_Comp,Mychecklist);
        
        JsonObjectBuilder infnj_host = Json.createObjectBuilder();
        infnj_host.add("Header", dc);
        JsonObjectBuilder jbbj = Json.createObjectBuilder();
        
        for(String s : xor1)
        {
                infnj_host.add(s,"1");
        }
        for(String s : xor2)
        {
                infnj_host.add(s,"2");
        }
        for(String s : xor4)
        {
                infnj_host.add(s,"3");
        }
        for(String s : xor5)
        {
                infnj_host.add(s,"-1");
        }

        jbbj.add("DC", dc);
        jbbj.add("Components",infnj_host);

        return jbbj;
    }
    
    /**
     * Lists the clusters seen with DC=dc, regardless of time, and returns {"Result":[row per
     * cluster]}. A DC with 5 clusters costs 1 + 5*4 = 21 inner searches.
     */
    public JsonObject fillClustersinDC(String dc,String from_s, String to_s,String pagenum_s,String paging_s)
    {

    	  // The cluster labels come back sorted, so the rows appear in alphabetical order.
    	  Set<String> clusters = getAll_kvf("DC",dc, "Cluster",from_s,to_s,pagenum_s,paging_s);
    	JsonArrayBuilder cbldr = Json.createArrayBuilder();



 	   JsonObjectBuilder jbbb = Json.createObjectBuilder();
 	   for(String cluster : clusters)
 	   {
 		   // Each row reruns the whole-index component listing, since getRowPerCluster calls
 		   // getAll_f itself.
 		   cbldr.add(getRowPerCluster(cluster, from_s, to_s,pagenum_s,paging_s));
 	   }
 	   jbbb.add("Result",cbldr);
 	   return jbbb.build();

        
  }
    
    /**
     * Lists the hosts in one cluster and returns {"Result":[host row per host]}.
     */
    public JsonObject fillNodesinCluster(String cluster,String from_s, String to_s,String pagenum_s,String paging_s)
    {

        Set<String> hosts = getAll_kvf("Cluster",cluster, "Hostname",from_s,to_s,pagenum_s,paging_s);
	JsonArrayBuilder cbldr = Json.createArrayBuilder();


	   JsonObjectBuilder jbbb = Json.createObjectBuilder();
	   for(String host : hosts)
	   {
		   // Each host row is built by getRowPerHost_byfq with the same four inner searches as
		   // getRowPerHost.
		   cbldr.add(getRowPerHost_byfq(host,"Cluster="+cluster+";Hostname="+host,from_s, to_s,pagenum_s,paging_s));
	   }
	   jbbb.add("Result",cbldr);
	   return jbbb.build();

       
 }
    
    
    /**
     * One row per DC label found, from all documents in _dtype meta.
     */
    public JsonObject fillAllDCs(String from_s, String to_s,String pagenum_s,String paging_s)
    {

    	  Set<String> hosts = getAll_f("DC",from_s,to_s,pagenum_s,paging_s);
    		JsonArrayBuilder cbldr = Json.createArrayBuilder();



    	   JsonObjectBuilder jbbb = Json.createObjectBuilder();
    	   for(String host : hosts)
    	   {
    		   cbldr.add(getRowPerDC(host, from_s, to_s,pagenum_s,paging_s));
    	   }
    	   jbbb.add("Result",cbldr);
    	   return jbbb.build();

          
    }
    
    /**
     * Every known Hostname label gets a row, so the reply grows with the number of hosts in the
     * index.
     */
    public JsonObject fillAllHosts(String from_s, String to_s,String pagenum_s,String paging_s)
    {

    	  Set<String> hosts = getAll_f("Hostname",from_s,to_s,pagenum_s,paging_s);
		JsonArrayBuilder cbldr = Json.createArrayBuilder();



	   JsonObjectBuilder jbbb = Json.createObjectBuilder();
	   for(String host : hosts)
	   {
		   cbldr.add(getRowPerHost(host, from_s, to_s,pagenum_s,paging_s));
	   }
	   jbbb.add("Result",cbldr);
	   return jbbb.build();

          
    }
    
    /**
     * One status row for every Cluster label.
     */
    public JsonObject fillAllClusters(String from_s, String to_s,String pagenum_s,String paging_s)
    {

  	  Set<String> clusters = getAll_f("Cluster", from_s, to_s,pagenum_s,paging_s);
  		JsonArrayBuilder cbldr = Json.createArrayBuilder();



  	   JsonObjectBuilder jbbb = Json.createObjectBuilder();
  	   for(String cluster : clusters)
  	   {
  		   cbldr.add(getRowPerCluster(cluster, from_s, to_s,pagenum_s,paging_s));
  	   }
  	   jbbb.add("Result",cbldr);
  	   return jbbb.build();

        
    }
    
    /**
     * Returns {"Header":"perdc","Clusters":[{"Cluster":c,"Hosts":[host rows]}]}, so each host row
     * sits inside its cluster.
     */
    public JsonObject fillAllClustersTreemap(String from_s, String to_s,String pagenum_s,String paging_s)
    {

    	  Set<String> clusters = getAll_f("Cluster", from_s, to_s,pagenum_s,paging_s);

    	   JsonObjectBuilder jbbb = Json.createObjectBuilder();

    	   JsonArrayBuilder hbldrX = Json.createArrayBuilder();
    	   for(String cluster : clusters)
    	   {

    		   JsonArrayBuilder hbldr = Json.createArrayBuilder();
    		   JsonObjectBuilder jgbbb = Json.createObjectBuilder();
    		   // Hosts are found per cluster through the Cluster dimension without a time window.
    		   Set<String> hosts = getAll_kvf("Cluster",cluster, "Hostname",from_s,to_s,pagenum_s,paging_s);
    	   for(String host : hosts)
    	   {
    		   // Each host row costs four inner searches, so a cluster with 3 hosts costs 1 + 12.
    		   hbldr.add(getRowPerHost(host, from_s,to_s,pagenum_s,paging_s ));
    	   }

    		   jgbbb.add("Cluster", cluster);
    		   jgbbb.add("Hosts",hbldr);
    		   hbldrX.add(jgbbb);
    	   }
    	   // The header is the constant "perdc" for all treemap and list builders.
    	   jbbb.add("Header","perdc");
    	   jbbb.add("Clusters",hbldrX);
    	   return jbbb.build();


          
    }
    /**
     * Like getAll_f, but the caller supplies the full fq, e.g. "_mCluster=c;_mHostname=h".
     */
    public Set<String> getAll_f_byfq(String fq,String facet_name,String from,String to,String pagenum,String paging_s)
    {
    	
    	  JsonObjectBuilder jbldr = Json.createObjectBuilder();
          jbldr.add("pagenum",pagenum);
          jbldr.add("paging",paging_s);
          jbldr.add("fq",fq);
          jbldr.add("facet_name",facet_name);
          JsonObject jobj = jbldr.build();
          StringWriter strWtr01 = new StringWriter();
          JsonWriter jsonWtr01 = Json.createWriter(strWtr01);
          jsonWtr01.writeObject(jobj);
          jsonWtr01.close();
          JsonObject output_j = get_result_injobj(strWtr01.toString());
          JsonArray facets =  output_j.getJsonArray("Facets");
          Set<String> set_clusters = new TreeSet<String>();
          if( !facets.isEmpty())
          {
              JsonObject obj1 = facets.getJsonObject(0);
              if( !obj1.isEmpty())
              {
                  JsonArray val_array = obj1.getJsonArray("values");
                  for(int i = 0; i < val_array.size();i++)
                  {
                      set_clusters.addAll(val_array.getJsonObject(i).keySet());
                      
                  }
              }
          }
          
          return set_clusters;
    }
    
    /**
     * Returns the facet_name counts for fq within from..to as "events". Each entry keeps label to
     * count, with the count copied as its JSON value.
     */
    public JsonObjectBuilder getRowPerComponent(String component, String fq, String facet_name, String from, String to,String pagenum, String paging) {


        // Sending "from" applies the Time range. A histogram is computed as a side effect but not
        // returned, because facet_name is set.
        JsonObjectBuilder jbldr = Json.createObjectBuilder();
        jbldr.add("from",from);
        jbldr.add("to",to );
        jbldr.add("pagenum",pagenum);
        jbldr.add("paging",paging);
        jbldr.add("fq",fq);
        jbldr.add("facet_name",facet_name);

        JsonObject jobj = jbldr.build();
        StringWriter strWtr01 = new StringWriter();
        JsonWriter jsonWtr01 = Json.createWriter(strWtr01);
        jsonWtr01.writeObject(jobj);
        jsonWtr01.close();  
        // Only the first facet entry is read. It is facet_name's counts, as the inner request asks
        // for one facet.
        JsonObject output_j = get_result_injobj(strWtr01.toString());
        
        JsonArray facets =  output_j.getJsonArray("Facets");
        JsonArrayBuilder events  = Json.createArrayBuilder();
        if( !facets.isEmpty())
        {
            JsonObject obj1 = facets.getJsonObject(0);
            if( !obj1.isEmpty())
            {
                JsonArray val_array = obj1.getJsonArray("values");
                for(int i = 0; i < val_array.size();i++)
                {

                	JsonObjectBuilder jbb = Json.createObjectBuilder();
                	Set<Map.Entry<String, JsonValue> > jentry = val_array.getJsonObject(i).entrySet();
                	for(Map.Entry<String, JsonValue> entry : jentry)
                	{
                		// The value is copied as-is, so a count "5" stays "5".
                		jbb.add(entry.getKey(), entry.getValue());
                		
                	}
               
                	events.add(jbb);
                }
            }
        }


     	   JsonObjectBuilder jbbb = Json.createObjectBuilder();
     	   jbbb.add("type", component);
     	   jbbb.add("name", component);
     	   // status is always the constant "up"; nothing here derives it from the counts.
     	   jbbb.add("status","up");
     	   jbbb.add("events", events);

     	   return jbbb;
        
    }
    
    /**
     * Same request and copy as getRowPerComponent, but the row is labelled by facet_name and the
     * counts sit under "values". Each element is {label:"count"} for one value of that facet.
     */
    public JsonObjectBuilder getRowPerMetric(String fq, String facet_name, String from, String to,String pagenum, String paging) {


        JsonObjectBuilder jbldr = Json.createObjectBuilder();
        jbldr.add("from",from);
        jbldr.add("to",to );
        jbldr.add("pagenum",pagenum);
        jbldr.add("paging",paging);
        jbldr.add("fq",fq);
        jbldr.add("facet_name",facet_name);

        JsonObject jobj = jbldr.build();
        StringWriter strWtr01 = new StringWriter();
        JsonWriter jsonWtr01 = Json.createWriter(strWtr01);
        jsonWtr01.writeObject(jobj);
        jsonWtr01.close();  
        JsonObject output_j = get_result_injobj(strWtr01.toString());
        
        JsonArray facets =  output_j.getJsonArray("Facets");
        JsonArrayBuilder events  = Json.createArrayBuilder();
        if( !facets.isEmpty())
        {
            JsonObject obj1 = facets.getJsonObject(0);
            if( !obj1.isEmpty())
            {
                JsonArray val_array = obj1.getJsonArray("values");
                for(int i = 0; i < val_array.size();i++)
                {

                	JsonObjectBuilder jbb = Json.createObjectBuilder();
                	Set<Map.Entry<String, JsonValue> > jentry = val_array.getJsonObject(i).entrySet();
                	for(Map.Entry<String, JsonValue> entry : jentry)
                	{
                		jbb.add(entry.getKey(), entry.getValue());
                		
                	}
               
                	events.add(jbb);
                }
            }
        }


     	   JsonObjectBuilder jbbb = Json.createObjectBuilder();
     	   jbbb.add("type", facet_name);
     	   jbbb.add("name", facet_name);
     	   jbbb.add("status","up");
     	   // Counts are strings, because the facet writers store value.toString().
     	   jbbb.add("values", events);

     	   return jbbb;
        
    }
    
    /**
     * Per cluster (from the _mCluster dimension), per host, lists components from _mComponent and
     * adds each component's Eventtype counts. The output has the Header/Clusters/Hosts nesting.
     */
    public JsonObject fillAllClustersTreemap2(String from_s, String to_s,String pagenum_s,String paging_s)
    {

    	  // Cluster labels come from "_mCluster", while the event queries further down filter on
    	  // the plain Cluster, Hostname and Component dimensions.
    	  Set<String> clusters = getAll_f("_mCluster", from_s, to_s,pagenum_s,paging_s);

    	   JsonObjectBuilder jbbb = Json.createObjectBuilder();

    	   JsonArrayBuilder hbldrX = Json.createArrayBuilder();
    	   for(String cluster : clusters)
    	   {

    		   JsonArrayBuilder hbldr = Json.createArrayBuilder();
    		   JsonObjectBuilder jgbbb = Json.createObjectBuilder();
    		   Set<String> hosts = getAll_kvf("_mCluster",cluster, "Hostname",from_s,to_s,pagenum_s,paging_s);
    	   for(String host : hosts)
    	   {

    		   JsonObjectBuilder jbl = Json.createObjectBuilder();
    		   // The fq joins cluster and host with ';', so both must match.
    		   Set<String> components = getAll_f_byfq("_mCluster="+cluster+";_mHostname="+host,"_mComponent",from_s,to_s,pagenum_s,paging_s);
    		   JsonArrayBuilder eventsJBB = Json.createArrayBuilder();
    		   for( String component : components)
    		   {
    			   // One inner search per component, on top of the two listing searches per host.
    			   JsonObjectBuilder jbbl = getRowPerComponent(component, "Cluster="+cluster+";Hostname="+host+";Component="+component,"Eventtype",from_s,to_s,pagenum_s,paging_s);
    			   eventsJBB.add(jbbl);
    		   }
    		   jbl.add("name", host);
    		   jbl.add("Components",eventsJBB);
    		   hbldr.add(jbl);
    	   }

    		   jgbbb.add("name", cluster);
    		   jgbbb.add("Cluster", cluster);
    		   jgbbb.add("Hosts",hbldr);
    		   hbldrX.add(jgbbb);
    	   }
    	   jbbb.add("Header","perdc");
    	   jbbb.add("Clusters",hbldrX);
    	   return jbbb.build();


          
    }
    
    /**
     * Fetches the stored documents matching fq within from..to, newest first, as one page, and
     * returns copies of their field objects.
     */
    public JsonArrayBuilder getCpuMemPerHost(String fq,String from,String to,String pagenum,String paging)
    {
        JsonObjectBuilder jbldr = Json.createObjectBuilder();
        
        // An empty q sends the request down the document path. Without a facet name and with q
        // present, get_query_result falls through to doPagingSearch, and the facets it also
        // computes are discarded here.
        jbldr.add("q","");
        jbldr.add("from",from);
        jbldr.add("to",to );
        jbldr.add("pagenum",pagenum);
        jbldr.add("paging",paging);
        jbldr.add("fq",fq);
        // sort_td puts the most recent Time first, so page 1 holds the latest samples.
        jbldr.add("s_op","sort_td");
        
        JsonObject jobj = jbldr.build();
        StringWriter strWtr01 = new StringWriter();
        JsonWriter jsonWtr01 = Json.createWriter(strWtr01);
        jsonWtr01.writeObject(jobj);
        jsonWtr01.close();  
  
        JsonObject output_j = get_result_injobj(strWtr01.toString());
        
        // Results holds one object per stored document on the page. The page size is the paging
        // value passed in.
        JsonArray metrics =  output_j.getJsonArray("Results");
        JsonArrayBuilder metricsA  = Json.createArrayBuilder();
        if( !metrics.isEmpty())
        {
           
                for(int i = 0; i < metrics.size();i++)
                {

                	JsonObjectBuilder jbb = Json.createObjectBuilder();
                	Set<Map.Entry<String, JsonValue> > jentry = metrics.getJsonObject(i).entrySet();
                	for(Map.Entry<String, JsonValue> entry : jentry)
                	{
                		jbb.add(entry.getKey(), entry.getValue());
                		
                	}
               
                	metricsA.add(jbb);
                
            }
        }
        return metricsA;
    }
    
    /**
     * For every _mCluster label and every host in it, attaches the latest vmstat documents from
     * getCpuMemPerHost under "values".
     */
    public JsonObject fillAllClusterscpumem(String from_s, String to_s,String pagenum_s,String paging_s)
    {

    	  Set<String> clusters = getAll_f("_mCluster", from_s, to_s,pagenum_s,paging_s);

    	   JsonObjectBuilder jbbb = Json.createObjectBuilder();

    	   JsonArrayBuilder hbldrX = Json.createArrayBuilder();
    	   for(String cluster : clusters)
    	   {

    		   JsonArrayBuilder hbldr = Json.createArrayBuilder();
    		   JsonObjectBuilder jgbbb = Json.createObjectBuilder();
    		   Set<String> hosts = getAll_kvf("_mCluster",cluster, "Hostname",from_s,to_s,pagenum_s,paging_s);
    	   for(String host : hosts)
    	   {

    		   JsonObjectBuilder jbl = Json.createObjectBuilder();
    		   // The trailing ';' in fq is harmless, because String.split drops the empty last
    		   // part.
    		   JsonArrayBuilder cpu_mem = getCpuMemPerHost("Cluster="+cluster+";Hostname="+host+";metrics=vmstat;",from_s,to_s,pagenum_s,paging_s);
    		   
    		   jbl.add("name", host);
    		   jbl.add("values",cpu_mem);
    		   hbldr.add(jbl);
    	   }

    		   jgbbb.add("name", cluster);
    		   jgbbb.add("Cluster", cluster);
    		   jgbbb.add("Hosts",hbldr);
    		   hbldrX.add(jgbbb);
    	   }
    	   jbbb.add("Header","perdc");
    	   jbbb.add("Clusters",hbldrX);
    	   return jbbb.build();

          
          
    }
    
    

    /**
     * Per Cluster and Hostname, attaches the counts of three metric facets (cpu_sy, cpu_us,
     * memory_usage) restricted to Filetype _METRICS.
     */
    public JsonObject fillAllDCsList(String from_s, String to_s, String pagenum_s, String paging_s) {
		Set<String> dcs = getAll_f("DC", from_s, to_s,pagenum_s,paging_s);
    	Set<String> clusters = getAll_f("Cluster", from_s, to_s,pagenum_s,paging_s);

  	   JsonObjectBuilder jbbb = Json.createObjectBuilder();

  	   JsonArrayBuilder hbldrX = Json.createArrayBuilder();
  	   for(String cluster : clusters)
  	   {

  		   JsonArrayBuilder hbldr = Json.createArrayBuilder();
  		   JsonObjectBuilder jgbbb = Json.createObjectBuilder();
  		   Set<String> hosts = getAll_kvf("Cluster",cluster, "Hostname",from_s,to_s,pagenum_s,paging_s);
  	   for(String host : hosts)
  	   {

  		   JsonObjectBuilder jbl = Json.createObjectBuilder();
  		     String fq  = "Cluster="+cluster+";Hostname="+host;
    		  // A TreeSet fixes the metric order alphabetically, so each host's entries come out
    		  // as cpu_sy, cpu_us, memory_usage.
    		  Set<String> metrics = new TreeSet();
        	  metrics.add("cpu_sy");
        	  metrics.add("cpu_us");
        	  metrics.add("memory_usage");
    		   JsonArrayBuilder eventsJBB = Json.createArrayBuilder();
    		   for( String metric : metrics)
    		   {
    			   // One inner search per metric, so each host costs three.
    			   JsonObjectBuilder jbbl = getRowPerMetric("Cluster="+cluster+";Hostname="+host+";Filetype=_METRICS", metric,from_s,to_s,pagenum_s,paging_s);
    			   eventsJBB.add(jbbl);
    		   }
    		   jbl.add("name", host);
    		   jbl.add("Components",eventsJBB);
    		   hbldr.add(jbl);
  	   }

  		   jgbbb.add("name", cluster);
  		   jgbbb.add("Cluster", cluster);
  		   jgbbb.add("Hosts",hbldr);
  		   hbldrX.add(jgbbb);
  	   }
  	   jbbb.add("Header","perdc");
  	   jbbb.add("Clusters",hbldrX);
  	   return jbbb.build();
	}
    
    /**
     * Like fillAllDCsList, but clusters and hosts come from the _mCluster and _mHostname
     * dimensions, and ROOT_UsePercent is a fourth metric.
     */
    public JsonObject fillAllClustersList(String from_s, String to_s,String pagenum_s,String paging_s) {

    	 Set<String> clusters = getAll_f("_mCluster", from_s, to_s,pagenum_s,paging_s);

    	   JsonObjectBuilder jbbb = Json.createObjectBuilder();

    	   JsonArrayBuilder hbldrX = Json.createArrayBuilder();
    	   for(String cluster : clusters)
    	   {

    		   JsonArrayBuilder hbldr = Json.createArrayBuilder();
    		   JsonObjectBuilder jgbbb = Json.createObjectBuilder();
    		   // Hosts come from the _mHostname dimension here, unlike the plain Hostname used by
    		   // fillAllClustersTreemap2.
    		   Set<String> hosts = getAll_kvf("_mCluster",cluster, "_mHostname",from_s,to_s,pagenum_s,paging_s);
    	   for(String host : hosts)
    	   {

    		   JsonObjectBuilder jbl = Json.createObjectBuilder();
    		     String fq  = "Cluster="+cluster+";Hostname="+host;
        		  // Natural String order puts uppercase first, so the entries come out as
        		  // ROOT_UsePercent, cpu_sy, cpu_us, memory_usage.
        		  Set<String> metrics = new TreeSet();
            	  metrics.add("cpu_sy");
            	  metrics.add("cpu_us");
            	  metrics.add("memory_usage");
            	  metrics.add("ROOT_UsePercent");
        		   JsonArrayBuilder eventsJBB = Json.createArrayBuilder();
        		   for( String metric : metrics)
        		   {
        			   // The fq filters on Cluster and Hostname even though the labels were listed
        			   // from the _m dimensions.
        			   JsonObjectBuilder jbbl = getRowPerMetric("Cluster="+cluster+";Hostname="+host+";Filetype=_METRICS",metric,from_s,to_s,pagenum_s,paging_s);
        			   eventsJBB.add(jbbl);
        		   }
        		   jbl.add("name", host);
        		   jbl.add("Components",eventsJBB);
        		   hbldr.add(jbl);
    	   }

    		   jgbbb.add("name", cluster);
    		   jgbbb.add("Cluster", cluster);
    		   jgbbb.add("Hosts",hbldr);
    		   hbldrX.add(jgbbb);
    	   }
    	   jbbb.add("Header","perdc");
    	   jbbb.add("Clusters",hbldrX);
    	   return jbbb.build();


          
    }


    /**
     * Command-line entry: "-indexloc idx -json '{"q":"error","paging":"20","pagenum":"1"}'" runs
     * one request and prints the reply. Numeric values must be sent as strings, and -json is
     * needed too, because get_result reads json_cmd.
     */
    public static void main(String[] args) throws IOException {
        String index_loc = null;
        String taxo_loc = null;
        String json_cmd = null;
        String json_loc = null;
        
        // Each flag consumes the next argument. A flag given last with no value makes args[i + 1]
        // throw.
        for (int i = 0; i < args.length; i++) {
            if ("-indexloc".equals(args[i])) {
                        index_loc = args[i + 1];
                        i++;
            }else if ("-json".equals(args[i])) {
                json_cmd = args[i + 1];
                i++;
            }else {
                // Any unknown argument ends the program with status 0.
                System.out.println("Incorrect usage ");
                System.exit(0);
            }
        }
        
        
        // The taxonomy location is not a flag. The constructor derives it from index_loc.
        if (index_loc == null ) {
              System.out.println("specify index location with -indexloc");
             System.exit(0);
        }
    // Opens the index and taxonomy once for this single request.
    SearchJsonReceiver json_receive =               new SearchJsonReceiver(index_loc);

        String res = json_receive.get_result(json_cmd);
        System.out.println(res);
        
    }
    
}
