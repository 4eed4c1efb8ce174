/*
 * Writes timestamped lines to the log files of one diagcollect run. An instance built from a uuid,
 * tr and host derives two paths inside the uuid folder of the repository directory. writeLog
 * appends one line to the diag log and optionally to the console log, opening and closing each
 * file per line. The static startLog truncates a given file, or Properties.diagcollectFile, and
 * writes its first line. Timestamps use "yyyy/MM/dd HH:mm:ss z" in Properties.timezone when it is
 * set, otherwise in the JVM default zone.
 */
package oracle.rat.tfa.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import oracle.rat.tfa.RepositoryManager;

/**
 * Handle logging for the diagcollect run
 */
public class DiagcollectLog {
    /**
     * Evaluated whenever any instance is created, including with the no-argument constructor.
     */
    String repo = RepositoryManager.getInstance().getDirectory() + File.separator;
    String replacedHostname = "";
    String logid = "";
    String consoleLog = "";
    String diagLog = "";

    /**
     * Leaves both paths empty, so writeLog fails to open "" and only prints the exception.
     */
    public DiagcollectLog() {
    }

    public DiagcollectLog(String uuid, String tr, String host) {
        replacedHostname = StringUtil.getReplacementFor(host);
        logid = tr;
        // Example: uuid "u1", tr "t1" and replaced host "h" give
        // <repo>/u1/diagcollect_console_t1_h.log, and the diag log is
        // <repo>/u1/diagcollect_t1_h.log.
        consoleLog = repo + uuid + File.separator + "diagcollect_console_" + logid + "_" + replacedHostname + ".log";
        diagLog = repo + uuid + File.separator + "diagcollect_" + tr + "_" + replacedHostname + ".log";
    }

    public String getConsoleLog() {
        return consoleLog;
    }

    public String getDiagLog() {
        return diagLog;
    }

    public static void startLog(String content, String logFile) {
        String file = "";
        FileOutputStream fos = null;
        try {
            if (logFile != null) {
                file = logFile;
            } else {
                // Called only for its effect before the static field is read; the returned
                // instance is discarded.
                Properties.getInstance();
                file = Properties.diagcollectFile;
            }
            String newLine = System.getProperty("line.separator");
            DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss z");
            if (Properties.timezone != null) {
                df.setTimeZone(TimeZone.getTimeZone(Properties.timezone));
            }
            Date d = new Date();
            // Append is false, so any earlier content is replaced; the parent directory must
            // already exist.
            fos = new FileOutputStream(file, false);
            // getBytes uses the platform default charset.
            fos.write((df.format(d) + " : " + content + newLine).getBytes());
        } catch (Exception e) {
            Output.print("Exception in starting log for new diagcollection run " + e.getMessage());
        } finally {
            try {
                if (null != fos) {
                    fos.close();
                }
            } catch (IOException e) {
                Output.print("DiagcollectLog : Exception in startLog while closing resources: " + e.getMessage());
            }
        }
    }

    /*
     * write to the diag log and the console log; logType is not used
     */
    public void writeLog(String content, String logType) {
        writeLog(content, true);
    }

    /*
     * write to the diag log and, when print is set, to the console log
     */
    public void writeLog(String content, Boolean print) {
        FileOutputStream fos = null;
        try {
            String[] logs = new String[2];

            logs[0] = diagLog;
            // A null Boolean throws here when unboxed, which the catch below reduces to a printed
            // message.
            if (print == true) {
                logs[1] = consoleLog;
            }

            for (String log : logs) {
                // Skips the console slot when print is false.
                if (log != null) {
                    String newLine = System.getProperty("line.separator");
                    DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss z");
                    if (Properties.timezone != null) {
                        df.setTimeZone(TimeZone.getTimeZone(Properties.timezone));
                    }

                    Date d = new Date();
                    fos = new FileOutputStream(log, true);
                    fos.write((df.format(d) + " : " + content + newLine).getBytes());
                    fos.close();
                    // Cleared so the finally block does not close the stream again; if the first
                    // file fails, the second is not attempted.
                    fos = null;
                }
            }
        } catch (Exception e) {
            Output.print("DiagcollectLog : Exception in writeLog: " + e.getMessage());
        } finally {
            try {
                if (null != fos) {
                    fos.close();
                }
            } catch (IOException e) {
                Output.print("DiagcollectLog : Exception in writeLog while closing resources: " + e.getMessage());
            }
        }
    }
}
