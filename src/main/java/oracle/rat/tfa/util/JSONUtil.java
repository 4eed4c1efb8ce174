/*
 * Reads JSON text with the streaming javax.json parser and flattens it into string maps and lists.
 * getJSONFields walks parser events and pairs each key with the next string or number value.
 * populateFieldsFromJSONFields uses that flat map to overwrite only keys the caller already
 * listed. jsonFileToList uses isJSONValid on the first non-empty line to decide whether a file
 * holds one JSON document per line or one document spread over several lines. escapeJson is a
 * separate helper for building JSON string literals by hand.
 */
package oracle.rat.tfa.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.json.Json;
import javax.json.stream.JsonParser;
import javax.json.stream.JsonParsingException;

public class JSONUtil
{
    public static HashMap<String,String> populateFieldsFromJSONFields(String jsonString, HashMap<String,String> fieldVsValue)
    {
        HashMap<String, String> jsonFieldVsValue = new HashMap<String, String>();
        jsonFieldVsValue = getJSONFields(jsonString);
        Iterator<String> iter = jsonFieldVsValue.keySet().iterator();
        while (iter.hasNext())
        {
            String key = iter.next();
            // Only keys already present in fieldVsValue are updated. Extra JSON keys are ignored,
            // and caller keys absent from the JSON keep their old value. The caller's map is
            // changed in place and the same object is returned.
            if (fieldVsValue.containsKey(key))
                fieldVsValue.put(key, jsonFieldVsValue.get(key));
        }
        return fieldVsValue;
    }
    
    /**
     * All nesting levels share one map, so a key repeated in different objects keeps its last
     * value. For {"a":{"b":"1"},"b":"2"} the result is only b=2, because a never receives a string
     * or number.
     */
    public static HashMap<String,String> getJSONFields(String jsonString)
    {
        HashMap<String, String> retHash = new HashMap<String, String>();
        JsonParser parser = Json.createParser(new StringReader(jsonString));
        String jsonKeyName = null;
        String jsonKeyValue = null;
        
        try
        {
            while (parser.hasNext())
            {
                JsonParser.Event event = parser.next();
                switch (event)
                {
                    // A new key discards any pending value, so a key whose value is an object,
                    // array, boolean or null is simply replaced by the next key name.
                    case KEY_NAME:
                        jsonKeyName = parser.getString(); 
                        jsonKeyValue = null;
                        Output.printTrace("JSONUtil keyname " + event.toString() + " " + parser.getString(),3);
                    break;
                    case VALUE_STRING:
                    case VALUE_NUMBER:
                        jsonKeyValue = parser.getString();
                        Output.printTrace("JSONUtil value string/number" + event.toString() + " " + parser.getString(),3);
                    break;
                    case START_ARRAY:
                    case END_ARRAY:
                    case START_OBJECT:
                    case END_OBJECT:
                    case VALUE_FALSE:
                    case VALUE_NULL:
                    case VALUE_TRUE:
                        Output.printTrace("JSONUtil value " + event.toString(),3);
                    break;
                }
            
                // Add key/value pair to hashmap
                if ((jsonKeyName != null) && (jsonKeyValue != null))
                {    
                   // The pair is stored as soon as both halves are known, then cleared. For
                   // "k":["x","y"] only k=x is recorded, because "y" arrives after the name has
                   // been reset and is dropped at the next KEY_NAME.
                   retHash.put(jsonKeyName, jsonKeyValue);
                   Output.printTrace("JSONUtil adding to retHash " + jsonKeyName + " " + jsonKeyValue,3);
                   jsonKeyName = null;
                   jsonKeyValue = null;
                }
            }
         }catch(Exception ex)
         {
            // A parse error ends the walk but keeps the pairs already collected, so malformed
            // input yields a partial map rather than an exception.
            Output.printTrace("JSONUtil exception : " + ex.getMessage(),3);
         }

         return retHash;
    }
    
    /*
    * 
    * Check whether input content being sent by collection request is a proper JSON
    * 
    */
    public static boolean isJSONValid(String json) 
    {
        boolean ret = true;
        try 
        {
        	JsonParser parser = Json.createParser(new StringReader(json));
        	// Every event is pulled because a syntax error may only show up late in the text. Only
        	// JsonParsingException makes the result false; any other exception propagates to the
        	// caller.
        	parser.next();
        	while (parser.hasNext()) {
        		JsonParser.Event e = parser.next();
        	}
        } catch (JsonParsingException ex) {
            ret = false;
        }
        return ret;
    }
    
    // Convert the JSON file into List of JSON Object Strings
    public static List<String> jsonFileToList(final String path) 
    {
        List<String> json = new ArrayList<String>();
        try (BufferedReader br = new BufferedReader(new FileReader(path)))
        {
            String line = "";
            String plainLine = null;
            // The type is fixed by the first non-empty line and never revisited, so later lines
            // are not checked.
            int contentType = 0;  // 0 - Unset, 1 - JSON, 2 - Plain Text
            while ((plainLine = br.readLine())!= null)
            {
                // Trim the empty and null lines
                if (plainLine.length() == 0)
                    continue;
                
                // Decide the content type
                if (contentType == 0)
                {
                    // The first non-empty line decides the content type
                    if (isJSONValid(plainLine))
                        contentType = 1;
                    else
                        contentType = 2;
                    Output.printTrace("File Content type - " + contentType, 3);
                }
                
                // In JSON mode each non-empty line becomes its own entry. In plain mode lines are
                // joined with no separator, so {"a": and 1} are rebuilt as {"a":1} and added once
                // after the loop. Lines holding only spaces are not skipped.
                if (contentType == 1)
                    json.add(plainLine);
                else if (contentType == 2)
                    line += plainLine;
            }
            
            // If content type is plain text then pull only one json object
            if (!line.equals(""))
                json.add(line);
            
            // Not reached when reading throws; the reader is then closed by the enclosing try.
            br.close();
        } catch (IOException ex) {
            Output.printTrace("JSONUtil, IOException in jsonFileToList while parsing jsonFile " + path + ".",3);
        } catch (Exception ex) {
            Output.printTrace("JSONUtil, exception in jsonFileToList while parsing jsonFile " + path + ". Exception: "+ ex.getMessage(),3);
        }
        // An empty file gives an empty list; after a read error, the entries gathered so far are
        // returned.
        return json;
    }

    /**
     * Escapes a string for use inside a JSON string literal; null gives "null".
     */
    public static String escapeJson(String s)
    {
        // String.valueOf turns a null argument into the text "null".
        String in = String.valueOf(s);
        StringBuilder sb = new StringBuilder();
        for (char ch : in.toCharArray())
        {
            switch (ch)
            {
            case '"': sb.append("\\\""); break;
            case '\\': sb.append("\\\\"); break;
            case '\n': sb.append("\\n"); break;
            case '\r': sb.append("\\r"); break;
            case '\t': sb.append("\\t"); break;
            default:
                if (ch < 0x20)
                    sb.append(String.format("\\u%04x", (int) ch));
                else
                    sb.append(ch);
            }
        }
        return sb.toString();
    }
}
