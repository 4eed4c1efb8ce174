/*
 * Lucene analyzer that splits text only on whitespace and lowercases each token, so matching
 * ignores case while punctuation stays attached to words.
 */
package oracle.rat.tfa.receiver;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.LowerCaseFilter;
import org.apache.lucene.analysis.core.WhitespaceTokenizer;

public class CaseInsensitiveWhitespaceAnalyzer extends Analyzer {

    @Override
    protected TokenStreamComponents createComponents(String fieldName){
        WhitespaceTokenizer tokenizer = new WhitespaceTokenizer();
        LowerCaseFilter lowerCaseFilter = new LowerCaseFilter(tokenizer);
        
        return new TokenStreamComponents(tokenizer, lowerCaseFilter);
    }

}
