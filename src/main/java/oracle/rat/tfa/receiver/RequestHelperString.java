/*
 * Routes one request string to a metadata indexer, a metadata searcher or a search-index receiver,
 * all fixed at construction. The route is chosen by substrings in the string itself, and the same
 * string is passed on whole to the chosen backend.
 */
package oracle.rat.tfa.receiver;

import oracle.rat.tfa.util.Output;

public class RequestHelperString {
	private SearchJsonReceiver sjr;
	private MetadataIndexer mi;
	private MetadataSearcher ms;
	public RequestHelperString(SearchJsonReceiver sjr_,MetadataIndexer indexer_,MetadataSearcher searcher_)
	{
		sjr = sjr_;
		ms = searcher_;
		mi = indexer_;
		Output.printTrace("RequestHelperString::creation", 3);
	}
	/**
	 * Dispatches on substrings: "metaindexer" takes priority over "metasearcher", and anything
	 * else goes to the search index. Returns "Hello" for indexer requests, and null if an
	 * exception is thrown.
	 */
	public String get_result(String search)
	{
		String res = null;
		try
		{
			Output.printTrace("RequestHelperString:: stirng to search "+search, 3);
			res = "Hello";
			if(search.contains("metaindexer"))
			{
				// Any occurrence of "delete" in an indexer request, not just a keyword, selects
				// deletion.
				if(search.contains("delete"))
				{
					Output.printTrace("RequestHelperString:: MetadataIndexer : delete", 3);
					mi.deleteIndex(search);
				}
				else
				{
					Output.printTrace("RequestHelperString:: MetadataIndexer : Index", 3);
					mi.addToMetadataIndex(search);
				}
			}
			else if(search.contains("metasearcher"))
			{
				Output.printTrace("RequestHelperString::metasearcher", 3);
				res = ms.get_result(search);
				
			}
			else
			{
				Output.printTrace("RequestHelperString: getting the results from search index", 3);
				res = sjr.get_result(search);
				// The receiver's reader is closed after every plain search, including one whose
				// result is then returned.
				sjr.reader.close();
			}
			Output.printTrace("RequestHelperString::res "+res, 3);
		}
		catch(Exception ex)
		{
			Output.printTrace("RequestHelperString: Failed", 3);
			ex.printStackTrace();
			res = null;
		}
		return res;
	}
}
