/*
 * Appends timestamped lines to the service log named by Properties.logFile or to the client log
 * named by CommandLine.logFile, and streams the service log back to a PrintWriter through an
 * external tail process. Every write opens the file in append mode and closes it again, so no
 * handle is kept between calls. Write failures are reported through Output.print rather than
 * thrown.
 */
package oracle.rat.tfa.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import oracle.rat.tfa.CommandLine;

public class LogFile
{
    /**
     * Each entry has the form <time> [INFO] [<thread name>-<thread id>] <message>; the bytes use
     * the platform default charset.
     */
    public static void writeLog(String s)
    {
        try
        {
            // open the file for writing
            try (FileOutputStream fs = new FileOutputStream(Properties.logFile, true)) {
                fs.write((Properties.getLogTime() + " [INFO] [" 
                    + Thread.currentThread().getName() + "-" + Thread.currentThread().getId()+"] " + s + System.lineSeparator()).getBytes());
            }

        } catch (Exception e) 
        {
            Output.print("LogFile : Exception in writeLog : " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Adds only the time. Output.printTrace supplies the level tag and thread name inside the
     * message.
     */
    public static void writeTraceLog(String s)
    {
        try
        {

            // open the file for writing
            try (FileOutputStream fs = new FileOutputStream(Properties.logFile, true)) {
                fs.write((Properties.getLogTime() + " " + s + System.lineSeparator()).getBytes());
            }

            }catch (Exception e) 
            {
                Output.print("LogFile : Exception in writeTraceLog : " + e.getMessage());
                e.printStackTrace();
            }
    }

    public static void printClientLog(String s)
    {
        // The console is used when no client log path is set or the file cannot be written.
        // canWrite is false for a file that does not exist, so this method never creates the
        // client log.
        if (CommandLine.logFile == null)
        {
            System.out.println("TFA-Log : " + s);
            return;
        }
        else
        {
            File f = new File(CommandLine.logFile);
            if (! f.canWrite())
            {
                System.out.println("TFA-Log : " + s);   
                return;
            }
        }
        
        try 
        {
            // open the file for writing
            try (FileOutputStream fs = new FileOutputStream(CommandLine.logFile, true)) {
                // A formatter is created per call, so no SimpleDateFormat instance is shared
                // between threads. Lines carry the host, the escaped user name and the thread
                // name, but not the thread id.
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                fs.write((dateFormat.format(new Date()) + " ["+CommandLine.hostname+"] ["+CommandLine.escapedUserName+"] [" + Thread.currentThread().getName() + "] " + s + System.lineSeparator()).getBytes());
            }

        } catch (Exception e) 
        {
            Output.print("LogFile : Exception in printClientLog : " + e.getMessage());
            e.printStackTrace();
        }   		
    }

    public static void printClientTrace(String s)
    {
        // Client trace lines are written only when CommandLine.debug is set.
        if (CommandLine.debug)
            printClientLog(s);
    }

    public static void printLog(PrintWriter out)
    {
        // Copies the last ten lines of the service log to out, using a tail program on the PATH. A
        // null out or a missing log file writes nothing.
        if (out != null)
        {
            BufferedReader br = null;	    	
            try 
            {
                File f = new File(Properties.logFile);
                if (f.exists() && f.isFile())
                {	    		
                    // The path is passed as its own argument, so a log path containing spaces
                    // stays intact.
                    Process p = Runtime.getRuntime().exec(new String[] {"tail", "-10", f.getAbsolutePath()});
                    br = new BufferedReader(new InputStreamReader(p.getInputStream()));
                    String line = null;	    			
                    while ((line = br.readLine()) != null) 
                    {
                        out.println(line);
                    }	    			
                    br.close();	    			
                }	    		
            } catch (Exception e) 
            {
                Output.print("LogFile : Exception in printLog: " + e.getMessage());
            }	    	
            finally
            {
                try
                {
                    if (null != br)
                    {
                            br.close();
                    }
                }
                catch(IOException e)
                {
                    Output.print("LogFile : Exception in printLog while closing resources: " + e.getMessage());
                }
            }
        }        
        
    }

    /**
     * tail -f does not end by itself, so this call blocks, relaying each new log line to out and
     * echoing it through Output.print, until the tail process exits or out reports an error.
     */
    public static void tailLog(PrintWriter out)
    {
        BufferedReader br = null;   
        Process p = null;
        final String logFile =  Properties.logFile;
        final String cmd = "tail -f " + logFile;
        Output.print("Executing : " + cmd);
        
        if (out != null)
        {
            out.println("Executing command : " + cmd);
            try 
            {
                File f = new File(logFile);
                if (f.exists() && f.isFile())
                {                                               
                    p = Runtime.getRuntime().exec(new String[] {"tail", "-f", f.getAbsolutePath()});
                    br = new BufferedReader(new InputStreamReader(p.getInputStream()));
                    String line = null;                                           
                    while ((line = br.readLine()) != null) 
                    {
                        Output.print("line ----> "+line);
                        out.println(line);
                        // checkError flushes the writer and becomes true once writing has failed.
                        // This is the only way the loop ends while tail keeps running.
                        if (out.checkError())
                        {
                            break;
                        }
                    }                          
                    br.close();                                                       
                }                       
            } catch (Exception e) 
            {
                Output.print("LogFile : Exception in tailLog: " + e.getMessage());
            }           
            finally
            {
                try
                {
                    if (null != br)
                    {
                        br.close();
                    }
                }
                catch(IOException e)
                {
                    Output.print("LogFile : Exception in tailLog while closing resources: " + e.getMessage());
                }
                if (null != p)
                {
                    // Destroying the process stops the tail after the loop breaks, so it does not
                    // outlive the call.
                    p.destroy();
                }
            }
        }        
    }   
}
