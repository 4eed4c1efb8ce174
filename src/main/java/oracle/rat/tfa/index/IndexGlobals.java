package oracle.rat.tfa.index;

import java.util.HashMap;

import oracle.rat.tfa.type.Schema;

/**
 * Global holders for the data and search indexers and searchers, and for the
 * index schema of every configured data type.
 */

public class IndexGlobals {
    public static TFAIndexer dataIndexer = null;
    public static TFAIndexer ssIndexer   = null;

    public static TFAIndexSearcher ssSearcher      = null;
    public static TFAIndexSearcher dataSearcher    = null;

    /**
     * Filled lazily on first use from resources/indexSchema.xml under the TFA home. Keys are the
     * configured data type names, shared by every caller.
     */
    public static HashMap<String, Schema> indexSchema = null;
}
