/*
 * Pairs a regular expression with a file name and a script string, and tests single lines against
 * the expression. String.matches demands that the pattern cover the entire line, so "ORA-600"
 * rejects "ORA-600 error" while ".*ORA-600.*" accepts it. Trace output goes to the "SCAN"
 * facility.
 */
package oracle.rat.tfa.type;

import oracle.rat.tfa.util.Output;

public class InternalSearchString {
    private String searchString;
    private String searchFile;
    private String script;
    private String tracefac;
    {
        tracefac = "SCAN";
    }

    public synchronized boolean ismatch(String inString) {
        // This check only logs; the null case actually ends in the NullPointerException handler
        // below, which returns false.
        if (searchString == null) {
            Output.printTrace("SearchString was Null in isMatch", tracefac, 2);
        }
        Output.printTrace("Entered ismatch for : " + inString, tracefac, 3);
        Output.printTrace("Search String : " + searchString, tracefac, 3);

        try {
            Output.printTrace("String : " + inString + " :: Search : " + searchString, tracefac, 3);
            if (!inString.matches(searchString)) {
                return false;
            }

            Output.printTrace("It Matched", tracefac, 3);

        } catch (NullPointerException e) {
            Output.printTrace("CAUGHT :: SearchString was Null in isMatch ", 2);
            return false;
        }

        return true;

    }

    public synchronized void setSearchString(String inString) {
        this.searchString = inString;
    }

    public synchronized void setSearchFile(String inString) {
        this.searchFile = inString;
    }

    public String getSearchString() {
        return this.searchString;
    }

    public String getSearchFile() {
        return this.searchFile;
    }

    public void setScript(String inString) {
        this.script = inString;
    }

    public String getScript() {
        return this.script;
    }

    @Override
    public String toString() {
        return searchString + " " + searchFile + " " + script;
    }
}
