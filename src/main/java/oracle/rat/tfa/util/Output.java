/*
 * Routes progress messages and leveled trace messages to the console or to the service log through
 * LogFile. print writes to standard output with a timestamp, except in the global offline mode,
 * where it writes to the log file instead. The printTrace variants write only to the log file and
 * filter by global trace levels.
 */
package oracle.rat.tfa.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import oracle.rat.tfa.analysis.Globals.Global;

public class Output 
{
    private static Boolean tracingOn = true;
    
    public Output()
    {
    }
    
    public static void print(String s) 
    {
        if(tracingOn == true)
        {
            // In offline mode nothing reaches the console; LogFile.writeTraceLog adds its own
            // timestamp.
            if (Global.offlineMode)
            {
                final String message = "[" + Thread.currentThread().getName() + "] " + s;
                LogFile.writeTraceLog("[OFFLINE] " + message); //no output
            }
            else
            {
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                // Console times use Properties.timezone when it is set, otherwise the JVM default
                // zone.
                final String timezone = Properties.timezone;
                if (timezone != null)
                    dateFormat.setTimeZone(TimeZone.getTimeZone(timezone));
                Date date = new Date();                       
                System.out.println(dateFormat.format(date) + " [" + Thread.currentThread().getName() + "-" + Thread.currentThread().getId()+"] " + s);        
            }
        }
    }
        
        public static void printTrace(String s, Integer level)
        {
                // A message passes when its level is at or below Global.traceLevel. With
                // traceLevel 2, level 2 is written as [WARNING] and level 3 is dropped. Levels 0
                // and below pass the check but match no tag, so nothing is written.
                if((Global.tracingOn) && (Global.traceLevel >= level.intValue()))
                {
                    // The opening bracket comes from the tag prefix, giving lines such as [ERROR]
                    // [main] text.
                    final String message = Thread.currentThread().getName() + "] " + s;
                    if (level == 1)
                        LogFile.writeTraceLog("[ERROR] [" + message);

                    if (level == 2)
                        LogFile.writeTraceLog("[WARNING] [" + message);

                    if (level >= 3)
                        LogFile.writeTraceLog("[MESSAGE] [" + message);
                }
        }
        
        public static void printTrace(String s,String traceLevel,Integer level)
        {
                if(Global.tracingOn)
                {
                    // Errors are logged whenever tracing is on, whatever the category.
                    if (level == 1)
                    {
                        final String message = Thread.currentThread().getName() + "] " + s;
                        LogFile.writeTraceLog("[ERROR] [" + message);
                    }
                    else if(traceLevel.equalsIgnoreCase("INVENTORY") && (Global.getInventorytraceLevel() >= level.intValue()) || 
                                    traceLevel.equalsIgnoreCase("COLLECT")  && (Global.getCollectiontraceLevel() >= level.intValue()) || 
                                    traceLevel.equalsIgnoreCase("SCAN") && (Global.getScantraceLevel() >= level.intValue())       || 
                                                traceLevel.equalsIgnoreCase("OTHER")    && (Global.getOthertraceLevel() >= level.intValue()))
                    {
                        final String message = Thread.currentThread().getName() + "] " + s;
                        // Because && binds tighter than ||, each category name is paired with its
                        // own level getter, and an unknown category writes nothing. Any passing
                        // level other than 2 is tagged [MESSAGE].
                        if (level == 2)
                            LogFile.writeTraceLog("[WARNING] [" + message);
                        else
                            LogFile.writeTraceLog("[MESSAGE] [" + message);
                    }
                }
        }  
}
