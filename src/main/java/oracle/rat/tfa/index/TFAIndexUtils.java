/*
 * Builds Lucene facet time ranges and converts between JSON text and string maps for the index
 * code. Timestamps are passed around as longs whose digits follow the shared sdf pattern
 * yyyyMMddHHmmssSSS, so they compare in time order. The two-argument getTimeRanges picks a bucket
 * unit from the span's length, and create_range then walks from the start using get_range_end and
 * get_label. The JSON parsers flatten string and number values into HashMaps, and parseHashToJSON
 * writes a map back out as a flat JSON object of string values.
 */
package oracle.rat.tfa.index;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Stack;

import javax.json.Json;
import javax.json.stream.JsonParser;

import oracle.rat.tfa.util.JSONUtil;
import oracle.rat.tfa.util.Output;

import org.apache.lucene.facet.range.LongRange;

/**
 * Utility for Indexing with Lucene in TFA. 
 */

public class TFAIndexUtils {
    // DateFormat for Lucene StringField Date-Time
    public static SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
    /**
     * Despite their names, these constants are milliseconds, since they are added to Date.getTime
     * values: 1000, 60000, 3600000, 86400000 and so on. A month is taken as 30 days and a year as
     * 365 days.
     */
    public static long seconds = (long) 1000;
    public static long sec_per_min = (long) 60*seconds;
    public static long sec_per_hour = (long) 60*sec_per_min;
    public static long sec_per_day = (long) 24*sec_per_hour;
    public static long sec_per_week = (long) 7*sec_per_day;
    public static long sec_per_month = (long) 30*sec_per_day;
    public static long sec_per_year = (long) 365*sec_per_day;

    public void TFAIndexUtils() {
    }

    /**
     * Get default time ranges for Facet Counts. 
     * 
     * @return Default DateTime Ranges for Faceting
     */
    public static LongRange[] getTimeRanges() {

        LongRange[] range = null;
        List<LongRange> ranges = new ArrayList<LongRange>();

        Date dd = null; 

        // For 1h
        String label = "Last 1h";
        Date now = new Date(); 
        long ref = now.getTime();

        dd = new Date();
        // Each start is now minus a fixed span, so every range ends at the same instant, now.
        long hour_start = ref-sec_per_hour;
        dd.setTime(hour_start);
        // Both ends are inclusive, and the bounds are the sdf digit strings parsed as longs, so
        // they compare the same way the stored date fields do.
        ranges.add(new LongRange(label, Long.parseLong(sdf.format(dd)), true, Long.parseLong(sdf.format(now)), true));

        // For 1d
        label = "Last 1d";
        dd = new Date();
        long day_start = ref-sec_per_day;
        dd.setTime(day_start);
        ranges.add(new LongRange(label, Long.parseLong(sdf.format(dd)), true, Long.parseLong(sdf.format(now)), true));

        // For 1w
        label = "Last 1w";
        dd = new Date();
        long week_start = ref-sec_per_week;
        dd.setTime(week_start);
        ranges.add(new LongRange(label, Long.parseLong(sdf.format(dd)), true, Long.parseLong(sdf.format(now)), true));

        // For 1m
        label = "Last 1m";
        dd = new Date();
        long month_start = ref-sec_per_month;
        dd.setTime(month_start);
        ranges.add(new LongRange(label, Long.parseLong(sdf.format(dd)), true, Long.parseLong(sdf.format(now)), true));

        // For 1y
        label = "Last 1y";
        dd = new Date();
        long year_start = ref-sec_per_year;
        dd.setTime(year_start);
        ranges.add(new LongRange(label, Long.parseLong(sdf.format(dd)), true, Long.parseLong(sdf.format(now)), true));

        range = new LongRange[ranges.size()];
        ranges.toArray(range);

        return range;
    }

    /**
     * Get time ranges for Facet Counts between fromTime and toTime. 
     * 
     * @return Dynamic Time Ranges for Faceting from fromTime to toTime
     */
    public static LongRange[] getTimeRanges(long fromTime, long toTime) {

        LongRange[] range = null;
        List<LongRange> ranges = new ArrayList<LongRange>();

        try {
            long dt_diff = 0;
            // The inputs must be sdf-format longs; if either fails to parse, the exception is
            // printed and null is returned.
            Date from = sdf.parse(Long.toString(fromTime));
            Date to = sdf.parse(Long.toString(toTime));

            dt_diff = to.getTime()-from.getTime();
            // Integer division gives whole days, so a 23-hour span gives 0 and a 40-day span gives
            // 40.
            dt_diff = dt_diff/sec_per_day;
            
            // Example: 40 days selects month, 3 days selects day, and exactly 1 day selects hour.
            // Because dt_diff is a whole number, the 0.1 test acts as at least one day, so any
            // span under a day, or a negative one, falls to minute.
            if (dt_diff > 365) {
                create_range (ranges, fromTime, toTime, "year") ;
            } else if (dt_diff <= 365 && dt_diff > 30) {
                create_range (ranges, fromTime, toTime, "month") ;
            } else if (dt_diff <= 30 && dt_diff > 7) {
                create_range (ranges, fromTime, toTime, "week") ;
            } else if (dt_diff <= 7 && dt_diff > 1) {
                create_range (ranges, fromTime, toTime, "day") ;
            } else if (dt_diff <= 1 && dt_diff > 0.1) {
                create_range (ranges, fromTime, toTime, "hour") ;
            } else {
               create_range (ranges, fromTime, toTime, "minute") ;
            }

            range = new LongRange[ranges.size()];
            ranges.toArray(range);
        } catch (Exception e) {
            e.printStackTrace() ;
        }

        return range;
    }

    /**
     * Create Facet Ranges for the given unit between fromTime and toTime
     * and add them to the given list.
     */
    public static void create_range(List<LongRange> ranges, long fromTime, 
    	long toTime, String label_unit) 
    throws Exception
    {
        long fromTimeV = 0, toTimeV = 0;

    	Calendar c = Calendar.getInstance();

        Date d_start = sdf.parse(Long.toString(fromTime));
        Date d_end  = sdf.parse(Long.toString(toTime));
        boolean done = false;

        fromTimeV = d_start.getTime();
        toTimeV = d_end.getTime();

        Date s = d_start;
        // The first range runs from the exact start to the next unit boundary, so later ranges
        // start on whole boundaries.
        Date e = get_range_end (fromTimeV, label_unit);

        String label = get_label (s, e, label_unit);
        // The start is inclusive and the end exclusive, so adjacent ranges share a boundary
        // without counting a document twice.
        ranges.add(new LongRange(label, Long.parseLong(sdf.format(s)), true, Long.parseLong(sdf.format(e)), false));

		for (int i=1; ; i++)
		{
            // The format and parse round trip makes a separate Date holding the previous end,
            // because e is changed in place just below.
            Date s_prev = sdf.parse(sdf.format((e)));
            c.setTimeInMillis(s_prev.getTime());
            
            if (label_unit.equals ("year")) {
                c.add(Calendar.YEAR, 1);
            } else if (label_unit.equals ("month")) {
                c.add(Calendar.MONTH, 1);
            } else if (label_unit.equals ("week")) {
                // After the first range the steps are 14 days for week, 2 hours for hour and 2
                // minutes for minute, while year, month and day step by one unit.
                c.add(Calendar.DATE, 14);
            } else if (label_unit.equals ("day")) {
                c.add(Calendar.DATE, 1);
            } else if (label_unit.equals ("hour")) {
                c.add(Calendar.HOUR_OF_DAY, 2);
            } else if (label_unit.equals ("minute")) {
                c.add(Calendar.MINUTE, 2);
            } else { 
                c.add(Calendar.SECOND, 2);
            }

            e.setTime(c.getTimeInMillis());

            // The last range is clipped to the requested end and the loop stops. For hour buckets
            // from 10:30 to 15:00, the ranges are 10:30–11:00, 11:00–13:00 and 13:00–15:00.
            if (e.getTime() >= toTimeV) {
            	e = d_end;
                done = true;
            }

            label = get_label (s_prev, e, label_unit);
            ranges.add(new LongRange(label, Long.parseLong(sdf.format(s_prev)), true, Long.parseLong(sdf.format(e)), false));

            if (done)
                break;
        }
    }


    /**
     * For a given range start time (fromTime) and label_unit, calculate the range end time. 
     * 
     * @return End Time for Facet Range for a given fromTime and label_unit
     */
    public static Date get_range_end (long fromTime, String label_unit) 
    {
    	Date d;
    	Calendar c;

    	c = Calendar.getInstance();
    	c.setTimeInMillis(fromTime);

        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int min = c.get(Calendar.MINUTE);
        int sec = c.get(Calendar.SECOND);

        // Year, month, day, hour and minute zero the smaller fields, so the end falls on the next
        // whole boundary; week instead keeps the start's clock time and adds 7 days.
        if (label_unit.equals ("year")) {
            year = year+1;
            month = 0;
            day = 1;
            hour = 0;
            min = 0;
            sec = 0;
        } else if (label_unit.equals ("month")) {
            month = month+1;
            day = 1;
            hour = 0;
            min = 0;
            sec = 0;
        } else if (label_unit.equals ("week")) {
            day = day+7;
        } else if (label_unit.equals ("day")) {
            day = day+1;
            hour = 0;
            min = 0;
            sec = 0;
        } else if (label_unit.equals ("hour")) {
            hour = hour+1;
            min = 0;
            sec = 0;
        } else if (label_unit.equals ("minute")) {
            min = min+1;
            sec = 0;
        } 

        // Calendar.getInstance is lenient by default, so a field pushed past its range rolls over;
        // for example, month 11 plus 1 becomes January of the next year, and day 31 plus 7 moves
        // into the next month.
        Calendar ce = Calendar.getInstance();
		ce.set(Calendar.YEAR, year);
		ce.set(Calendar.MONTH, month);
		ce.set(Calendar.DAY_OF_MONTH, day);
		ce.set(Calendar.HOUR_OF_DAY, hour);
		ce.set(Calendar.MINUTE, min);
		ce.set(Calendar.SECOND, sec);
		// Clearing milliseconds matters because ce starts from the current time; without it, the
		// end would carry the present moment's millisecond.
		ce.set(Calendar.MILLISECOND, 0); 

		d = ce.getTime();
		return d;
    } 


    /**
     * Create the label of a range from its start date and unit
     */
    public static String get_label (Date from, Date to, String label_unit) 
    {
		SimpleDateFormat df = null;
		String label = "";

        if (label_unit.equals ("year")) {
            df = new SimpleDateFormat("yyyy");
        } else if (label_unit.equals ("month")) {
            df = new SimpleDateFormat("MMM yyyy");
        } else if (label_unit.equals ("week")) {
            df = new SimpleDateFormat("dd MMM yyyy");
        } else if (label_unit.equals ("day")) {
            df = new SimpleDateFormat("dd MMM yyyy");
        } else { 
            df = new SimpleDateFormat("yyyy MMM dd HH:mm:ss");
        }

        // Only the start date is formatted, so the to argument has no effect on the label.
        label = df.format(from);
        return label;
    }

    /**
     * Parse JSON String and return HashMap record of Field Name and Value Pairs
     * 
     * @return  HashMap with Field Name and Field Value Pair
     */
    public static HashMap<String, String> parseJSONRecord(String str_json) {
        // A null input still gets a parser over empty text, but the method returns the empty map
        // before reading from it.
        JsonParser p = Json.createParser(new StringReader(str_json == null ? "" : str_json));
        String fieldname = null;
        String fieldvalue = null;
        HashMap<String, String> toHash = new HashMap<String, String>();

        JsonParser.Event e;
        try {
            Output.printTrace ("JSON Record for Parsing - "+str_json, 3);
            if (null == str_json)
                return (toHash);
            
            while (p.hasNext()) {
                e = p.next();

                switch (e) {
                case START_OBJECT:
                    break;
                case END_OBJECT:
                    break;
                // Keys are not prefixed, so keys in nested objects land under their bare name, and
                // a repeated name keeps the last string value.
                case KEY_NAME:
                    fieldname = p.getString();
                    Output.printTrace("Field Name - "+fieldname, 3);
                    break;
                case VALUE_STRING:
                    fieldvalue = p.getString();
                    // Empty strings are stored as the text NULL; numbers, booleans and nulls are
                    // not stored at all.
                    if (fieldvalue.isEmpty())
                        fieldvalue = "NULL";
                    Output.printTrace("String value - "+fieldvalue, 3);
                    toHash.put(fieldname, fieldvalue);
                    break;
                default:
                    Output.printTrace("Not a standard event - "+ e, 3);
                    break;
                }
            }
        } catch (Exception j) {
            // On a parse error, the map is returned holding whatever pairs were read before the
            // failure.
            Output.printTrace ("parseJSONToHash: Failed to create hashmap from json string", 1);
            j.printStackTrace();
        }

        return (toHash);
    }
    
    /**
     * Parse JSON String and return List of HashMap records of Field Name and Value Pairs
     * 
     * @return  List<Hashmap> List of HashMap Record with Field Name and Field Value Pair
     */
    public static List<HashMap<String, String>> parseJSONToHash(String str_json) {
    	JsonParser p = Json.createParser(new StringReader(str_json == null ? "" : str_json));
    	String fieldname = null;
    	Number fieldvalue_num = null;
    	String fieldvalue = null;
    	String fullfieldname = "";
    	// The stack holds the names of the enclosing objects and arrays, which are used to prefix
    	// keys; level counts the open objects that are not array elements.
    	Stack<String> stack = new Stack<>();
    	int level = 0, key_pair_block = 0;
    	boolean isArray = false;
    	HashMap<String, String> toHash = null;
    	List<HashMap<String, String>> resultHash = new ArrayList<HashMap<String, String>>();

    	JsonParser.Event e;
    	try {
    	    Output.printTrace ("JSON string for parsing - " + str_json, 3);
    		if (null == str_json)
    			return (resultHash);

    		while (p.hasNext()) {
    			e = p.next();

    			switch (e) {
    			case START_OBJECT:
    	    		// Only an object that opens while an array is open starts a new record map;
    	    		// other objects just push their key name onto the stack.
    	    		if (!isArray)
    	    		{
    	                stack.push(fieldname);
    	            	level++;
    	    		}
    	    		else
    	    		{
    	    			toHash = new HashMap<String, String>();
    	    		}
    				break;
    			case END_OBJECT:
    	    		if (!isArray)
    	    		{
    	                stack.pop();
    	            	level--;
    	    		}
    	    		else
    	    		{
    	    			// Each array-element object becomes one list entry, so
    	    			// {"r":[{"a":"1"},{"a":"2"}]} yields two maps, each holding a=1 and a=2
    	    			// respectively.
    	    			resultHash.add(toHash);
    	    		}
    				break;
    			case KEY_NAME:
    				fieldname = p.getString();
    				Output.printTrace("Field Name - "+fieldname, 3);
    	            if (level > 0) {
    	                // nested keys are prefixed with the enclosing object names, skipping the outer two levels
    	                String prefix = "";
    	                // The stack's first two entries are skipped. For {"x":{"y":[{"k":"v"}]}},
    	                // the stack holds null, x and y, so the key stored is y.k.
    	                for (int i=2;i<stack.toArray().length; i++) {
    	                    prefix +=  stack.toArray()[  i] + ".";
    	                }
    	                fullfieldname = prefix.replaceFirst("^\\.", "") + fieldname;
    	                Output.printTrace("Key Name - "+prefix+fieldname, 3);
    	           } else {
    	               fullfieldname = fieldname;
    	           }
    				break;
    			case VALUE_STRING:
    				fieldvalue = p.getString();
    				if (fieldvalue.isEmpty())
    					fieldvalue = "NULL";
    				Output.printTrace("STRING:Value of Field " + fullfieldname + " - " + fieldvalue, 
    				        3);
                    toHash.put(fullfieldname, fieldvalue);
    				break;

    			case START_ARRAY:
    	    		stack.push(fieldname);
    	    		isArray = true;
    				break;
    			case END_ARRAY:
    	    		stack.pop();
    	    		isArray = false;
    				break;
    			case VALUE_NUMBER:
    				// getLong keeps only the integer part, so 2.7 is stored as "2".
    				fieldvalue_num = p.getLong();
    				Output.printTrace("NUMBER:Value of Field " + fullfieldname + " - " + fieldvalue_num,
    						3);
    				toHash.put(fullfieldname, (Long.toString(fieldvalue_num.longValue())));
    				break;

    			case VALUE_FALSE:
    				// Boolean and null values are logged but not stored in the map.
    				Output.printTrace("BOOLEANT:Value of Field " + fullfieldname + " - FALSE", 3);
    				break;
    			case VALUE_TRUE:
    				Output.printTrace("BOOLEANF:Value of Field " + fullfieldname + " - TRUE", 3);
    				break;
    			case VALUE_NULL:
    				Output.printTrace("NULL:Value of Field " + fullfieldname + " - NULL", 3);
    				break;
    			default:
    				Output.printTrace("Field value is not standard - " + fullfieldname, 3);
    				break;
    			}
    		}
    	} catch (Exception j) {
            Output.printTrace ("parseJSONToHash: Failed to create hashmap from json string", 1);
            j.printStackTrace();
        }

        return (resultHash);
    }

    /**
     * Convert HashMap into JSON String
     * 
     * @return String JSON String for the given HashMap
     */
    public static String parseHashToJSON (HashMap<String, String> hashMap) {
        String jsonStr = "";
        String excludeFieldStr = "";
        boolean action = true;

        // Delegates in exclude mode with an empty field string.
        jsonStr = parseHashToJSON (hashMap, excludeFieldStr, action);
        return (jsonStr);
    }

    /**
     * Convert HashMap entries into JSON String minus the excludeFields.
     * 
     * @param hashMap HashMap to be converted into JSON String
     * @param excludeFieldStr Fields to be excluded/included from the JSON string
     * @param action if TRUE, exclude fields from hashMap, otherwise preserve only listed fields
     * @return String JSON String for the given HashMap
     */
    public static String parseHashToJSON (HashMap<String, String> hashMap, 
        String excludeFieldStr, boolean action) {

        String json_str = "{";
        HashMap<String, String> hashMapNew = null; 
        String excludeFieldList[] = excludeFieldStr.split (",");

        // In exclude mode the listed keys are removed from the caller's own map, so the caller
        // sees the removal after the call returns.
        if (action) { 
            for (int i=0;i<excludeFieldList.length; i++) {
                hashMap.remove (excludeFieldList[i]);
            }
        } else {
            // In keep mode a new map holds only the listed fields, leaving the caller's map
            // unchanged.
            hashMapNew = new HashMap<String, String> ();
            for (int i=0;i<excludeFieldList.length; i++) {
                hashMapNew.put (excludeFieldList[i], hashMap.get (excludeFieldList[i]));
            }
            hashMap = hashMapNew;
        }

        Iterator<Entry<String, String>> it = hashMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> pair = it.next();
            String key = pair.getKey();
            String value = pair.getValue();
            
            // Every value is written as a quoted, escaped JSON string, and entries follow the
            // HashMap's iteration order, which is not fixed.
            json_str = json_str + "\"" + JSONUtil.escapeJson(key) + "\" : \"" + JSONUtil.escapeJson(value) +  "\",";
            Output.printTrace("Key = "+key+", Value = "+value, 1);
        }

        // Trims the trailing comma from the last entry; an empty map gives {}.
        if (json_str.endsWith(","))
            json_str = json_str.substring(0, json_str.length()-1);
        json_str = json_str + "}";

        Output.printTrace ("parseHashToJSON: RETURN JSON STRING: "+json_str, 1);

        return json_str;
    }
}
