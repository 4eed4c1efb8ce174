/*
 * Static helpers shared by the rest of the package: they stamp the current time, turn offsets such
 * as 15H into a future Date, run external tools (the tfaosutils.pl Perl helper, tfactl, crsctl and
 * id) and parse their standard output, read and rewrite the config properties file, route password
 * keys to a wallet, and escape shell metacharacters in file names. Every method reads global
 * settings from the static fields and methods of Properties, such as tfaHome,
 * configPropertiesFile, crsHome and isWindows, so those must be set before any call. Most failures
 * are logged through Output and turned into a default return value instead of being thrown.
 */
package oracle.rat.tfa.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utilities
{
    /**
     * Builds a new SimpleDateFormat on every call, so no formatter object is shared between
     * callers; the text has the form year/month/day followed by a 24-hour hour:minute:second.
     */
    public static synchronized String getDateTime()
    {
        DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        String timeZone=Properties.timezone;
        // When Properties.timezone is null the formatter keeps the JVM default zone; an unknown
        // zone ID makes TimeZone.getTimeZone fall back to GMT.
        if(timeZone!=null){
        dateFormat.setTimeZone(TimeZone.getTimeZone(timeZone));
        }
        Date dt = new Date();
        return dateFormat.format(dt);
    }

    /**
     * Adds the given offset to the current date and time.
     * Supported time suffix is Minutes, Hours and Days
     * 
     * @param inputString
     *            Example: 60M, 15H, 1D
     * 
     * @return Date object, or null if the input does not match
     */
    public static Date addToCurrentTime(String inputString)
    {
        Date returnValue = null;
        Calendar cal = Calendar.getInstance();
        
        // Upper-casing first lets lower-case suffixes match, so 15h is read as 15H; a null input
        // throws NullPointerException here, which is not caught.
        inputString = inputString.toUpperCase();
        // The pattern is anchored only at the end and applied with find, so any text ending in
        // digits plus a unit qualifies: for X60M, group 1 is 60 and group 2 is M. Input without
        // such an ending leaves returnValue null.
        Pattern pattern = Pattern.compile("(\\d+)([M|H|D])$");
        Matcher matcher = pattern.matcher(inputString);

        if (matcher.find())
        {
            cal.setTime(new Date());

            // A digit run too large for an int makes parseInt throw NumberFormatException, which
            // propagates to the caller.
            int value = Integer.parseInt(matcher.group(1));

            // Worked example: 1D adds one calendar day to now through Calendar.DATE, and 90M adds
            // ninety minutes, which Calendar carries into the hour field.
            if (matcher.group(2).equals("M"))
            {
                cal.add(Calendar.MINUTE, value);
            }
            else if (matcher.group(2).equals("H"))
            {
                cal.add(Calendar.HOUR, value);
            }
            else if (matcher.group(2).equals("D"))
            {
                cal.add(Calendar.DATE, value);
            }

            returnValue = cal.getTime();
        }

        return returnValue;
    }

  /**
   * 
   * @param instances
   *          true to list OracleService/OracleASMService names, false to list PMON instances
   * @return list of instance names
   */
    public static List<String> getOracleInstanceList(boolean instances)
    {
        BufferedReader reader = null;
        List<String> list = new ArrayList<String>();
        try
        {
            // The command goes to the single-string exec, which splits it on whitespace, so the
            // Perl path and tfaHome must not contain spaces for the script to be found.
            String s = Properties.getPerlPath() + " " + Properties.tfaHome + File.separator + "bin" + File.separator + "tfaosutils.pl getOracleInstanceList ";
            Output.printTrace("Utilities : Command : " + s, Integer.valueOf(3));
            Process process = Runtime.getRuntime().exec(s);
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            // Reading until end of stream means the call returns only after the helper closes its
            // output.
            while ((line = reader.readLine()) != null)
            {
                // With instances true each line keeps the text after the OracleService or
                // OracleASMService marker, lower-cased, so OracleServiceORCL yields orcl and
                // OracleASMService+ASM yields +asm; with instances false the text after _pmon_ is
                // kept as is, so ora_pmon_ORCL1 yields ORCL1.
                if (instances)
                {
                    if (line.contains("OracleService"))
                    {
                        list.add(line.substring(line.indexOf("OracleService") + "OracleService".length()).toLowerCase());
                    }
                    if (line.contains("OracleASMService"))
                    {
                        list.add(line.substring(line.indexOf("OracleASMService") + "OracleASMService".length()).toLowerCase());
                    }
                }
                else if (line.contains("_pmon_"))
                {
                    list.add(line.substring(line.indexOf("_pmon_") + "_pmon_".length()));
                }
            }
            Output.printTrace("Utilities : LINE : " + line, Integer.valueOf(3));
        }
        catch (Exception exception)
        {
            // Any failure, including a missing helper, is only traced; the caller gets the entries
            // collected before it, possibly an empty list.
            Output.printTrace("Utilities : Exception in getOracleInstanceList " + exception.getMessage(), Integer.valueOf(1));
        }
        finally
        {
            try
            {
                if ( null != reader )
                    reader.close();
             }
             catch ( IOException e )
            {
                 Output.print("FileHelper : Exception in getOracleInstanceList while closing resources: " + e.getMessage());
           }
            
        }

        return list;
    }


    public static void updateConfigPropertiesFile(String sKey, String sValue)
    {
        // Any key containing .password, for example wallet.password, goes to the wallet instead
        // and is never written to the plain properties file.
        if(sKey.indexOf(".password")>=0){
            updateConfigPropertiesFile_secret(sKey,sValue);
            Output.printTrace("Added password to wallet",Integer.valueOf(3));
            return;
        }
        Output.printTrace(sKey + "===" + sValue, Integer.valueOf(3));
        // The lock file sits beside the config file, with .lck appended to its path.
        String sFileLock = Properties.configPropertiesFile + ".lck";
        File fLock = new File(sFileLock);
        FileInputStream fsetup = null;
        FileOutputStream outStream = null;
        try
        {
            // The file is opened before the lock is taken; if it is missing, FileNotFoundException
            // lands in the IOException branch and nothing is written.
            fsetup = new FileInputStream(Properties.configPropertiesFile);
            java.util.Properties properties = new java.util.Properties();
            // The lock file is used only on Windows; on other platforms the load and rewrite run
            // without any lock.
            if (Properties.isWindows())
            {
                int iWait = 0;
                /*
                 * We are in windows
                 * Check for lockfile, wait for 1 sec if it exists
                 */
                while (!fLock.createNewFile())
                {
                    // createNewFile is atomic, so only one writer can create the lock. The loop
                    // polls once a second; once iWait passes 10, at the eleventh failed try, the
                    // lock is treated as stale and deleted, so the next attempt normally succeeds
                    // after about eleven seconds.
                    Thread.sleep(1000);
                    iWait = iWait + 1;
                    if (iWait > 10)
                    {
                        Output.printTrace("Utilities : updateConfigPropertiesFile: Error while updating key " + sKey + " with value " + sValue, Integer.valueOf(1));
                        fLock.delete();
                    }
                }
                if (fLock.isFile())
                {
                    Output.printTrace("Utilities : updateConfigPropertiesFile: Created File " + sFileLock, Integer.valueOf(3));
                }
            }
            // The whole file is loaded, one key changed and everything stored again; store writes
            // keys in hash order under a fresh timestamp comment, so the file's original order and
            // comments are not kept.
            properties.load(fsetup);
            fsetup.close();

            properties.setProperty(sKey, sValue);

            outStream = new FileOutputStream(Properties.configPropertiesFile);
            properties.store(outStream, null);
            outStream.close();
            // The lock is removed on success and in both catch branches, so a failed update does
            // not block later writers.
            if (fLock.exists() && fLock.isFile())
            {
                fLock.delete();
            }
        }
        catch (IOException exception)
        {
            Output.print("Utilities : IOException while updating config file: " + exception.getMessage());
            exception.printStackTrace();
            if (fLock.exists() && fLock.isFile())
            {
                fLock.delete();
            }
        }
        catch (Exception exception)
        {
            Output.print("Utilities : Exception while updating config file " + exception.getMessage());
            exception.printStackTrace();
            if (fLock.exists() && fLock.isFile())
            {
                fLock.delete();
            }
        }
        finally
        {
            try
            {
                if (null != fsetup)
                    fsetup.close();
                if (null != outStream)
                    outStream.close();
            }
            catch (IOException e)
            {
                Output.print("Utilities : Exception in updateConfigPropertiesFile while closing resources: " + e.getMessage());
            }
        }
    }

    private static void updateConfigPropertiesFile_secret(String sKey, String sValue) {
        try{
            // The static TFAWallet.cmdLine flag is set before the wallet is built and is not reset
            // here, so it also applies to later TFAWallet use in this JVM.
            TFAWallet.cmdLine=true;
            TFAWallet wallet= new TFAWallet(Properties.tfaHome);
            // When the wallet is absent the value is dropped with a FAIL message; the caller is
            // not told, since this method returns nothing.
            if(wallet.isWalletExists()){               
                Output.printTrace("Utilities : add/update property: "+sKey,Integer.valueOf(3));
                wallet.addProperty(sKey, sValue);           
            }else{
                Output.print("FAIL - WALLET - Wallet does not exist");
            }
        } catch (Exception exception){
            Output.print("Utilities : Exception while updating secret in config file: " + exception.getMessage());
            exception.printStackTrace();
        }
    }
    
    public static boolean setADWProperties() {
        
        boolean sucess = false;
        try {
            // Credentials come from the hidden .oss.env file under internalDir; a missing file
            // ends the call with false.
            String inputPropFile = Properties.internalDir + File.separator + ".oss.env";
            File fileobj = new File(inputPropFile);
            if (!fileobj.exists()) {
                Output.printTrace("File " + fileobj.getName() + " is not exists", Integer.valueOf(1));
                return sucess;
            }

            String ossPassword = getpropertyValue("oss.password", inputPropFile);
            String walletPassword = getpropertyValue("wallet.password", inputPropFile);
            
            // The file is deleted right after both values are read and before they are checked, so
            // it is consumed even when the update later fails or returns false.
            fileobj.delete();
            
            if (ossPassword != null )
            {
                String walletLocation = getpropertyValue("wallet.location",Properties.configPropertiesFile);
                // The literal string null is treated the same as an absent wallet.location.
                if ((walletLocation != null) && !(walletLocation.equals("null"))) {
                    // Without a wallet password, this proceeds only when the wallet file
                    // already exists at that location.
                    if (walletPassword != null || new File(walletLocation + File.separator + TFAWallet.WALLET_FILE).exists()) {
                        try {
                            TFAWallet wallet = new TFAWallet(walletLocation, walletPassword);
                            if (wallet != null) {
                                // The result is whatever addProperty reports for oss.password; an
                                // exception while building the wallet leaves the result false.
                                sucess = wallet.addProperty("oss.password", ossPassword);
                            }
                        } catch (Exception e) {
                            Output.printTrace("Exception while creating wallet : " + e.getMessage(), Integer.valueOf(1));
                            e.printStackTrace();
                        }
                    }else{
                        Output.printTrace("Environment Variables TFA_WALLET_PASSWORD not set", Integer.valueOf(1));
                        return sucess;
                    }
                }else{
                    Output.printTrace("OSS Wallet Location not set", Integer.valueOf(1));
                    return sucess;
                }
            }else {
                    Output.printTrace("Environment Variable TFA_OSS_PASSWORD not set", Integer.valueOf(1));
                    return sucess;
            }
            
        } catch (Exception exception) {
            Output.printTrace("Exception in setADWProperties : " + exception.getMessage(), Integer.valueOf(1));
            exception.printStackTrace();
        }
        return sucess;
    }
    
    /**
     * Loads the whole file on every call and returns the value found through
     * Properties.getTFAProperty. Inside this method the parameter named File hides the
     * java.io.File class name. A missing or unreadable file, or any other exception, yields null
     * after a stack trace.
     */
    public static String getpropertyValue(String propName, String File) {
        String value = null;
        FileInputStream fis = null;
        try {
            java.util.Properties props = new java.util.Properties();
            fis = new FileInputStream(File);
            props.load(fis);
            fis.close();
            value= Properties.getTFAProperty(props,propName);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (null != fis)
                    fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return value;
    }
    


    /**
     * Reads a secret from the wallet at the wallet.location given in the config file, falling back
     * to tfaHome when that key is missing or holds the string null; any failure returns null.
     */
    public static String getpropertyValue_secret(String sKey) {
        String sValue=null;
        try{
            String walletLocation = getpropertyValue("wallet.location",Properties.configPropertiesFile);
            if((walletLocation == null) || walletLocation.equals("null")) walletLocation = Properties.tfaHome;
            Output.printTrace("Wallet Location : "+walletLocation,Integer.valueOf(3));
            sValue= new TFAWallet(walletLocation).getProperty(sKey);
        } catch (Exception e) {
            Output.print("Utilities : Failed to get the value for key "+sKey);
            e.printStackTrace();
        }
        return sValue;
    } 
        
    
    /**
     * Appends a new key=value entry, preceded by the timestamp comment that store always writes,
     * without reading the file or taking the lock. Older entries with the same key stay in the
     * file, and when java.util.Properties later loads it the last occurrence wins, so the appended
     * value takes effect. A null key or value throws from setProperty and is only logged.
     */
    public static void writeToConfigPropertiesFile(String key, String value)
    {
        try
        {
            java.util.Properties tmpProperties = new java.util.Properties();
            tmpProperties.setProperty(key, value);

            FileOutputStream outStream = new FileOutputStream(Properties.configPropertiesFile, true);
            tmpProperties.store(outStream, null);
            outStream.close();
        }
        catch (IOException exception)
        {
            Output.print("Utilities : IOException while updating config file: " + exception.getMessage());
        }
        catch (Exception exception)
        {
            Output.print("Utilities : Exception while updating config file " + exception.getMessage());
        }
    }
/**
 * 
 * @return 
 * true if all CRS services online else false
 */
    public static boolean isCRSRunning()
    {
        boolean value = false;
        // A null crsHome means no clusterware home is known, so the answer is false without
        // running anything.
        if (Properties.crsHome == null)
        {
            Output.printTrace("isCRSRunning " + "CRS_HOME not found", Integer.valueOf(3));

            return value;
        }
        String optionValue = null;
        if (Properties.isWindows())
        {
            optionValue = Properties.crsHome + File.separator + "bin" + File.separator + "crsctl.exe";
        }
        else
        {
            optionValue = Properties.crsHome + File.separator + "bin" + File.separator + "crsctl";
        }
        // Check if the executable exist
        File file = new File(optionValue);
        int count = 0;
        BufferedReader reader =null;
        // If crsctl is missing at that path the result stays false and only a trace is written.
        if (file.exists())
        {
            try
            {
                optionValue = optionValue + " check crs";
                Output.printTrace("isCRSRunning " + "Command : " + optionValue, Integer.valueOf(3));
                Runtime rt = Runtime.getRuntime();
                Process p;
                if (Properties.isWindows())
                {
                    // The command string is handed whole to cmd.exe /c or /bin/sh -c, which parse
                    // it as a shell would.
                    p = Runtime.getRuntime().exec(new String[] { "cmd.exe", "/c", optionValue });
                }
                else
                {
                    p = rt.exec(new String[] { "/bin/sh", "-c", optionValue });
                }
                reader = new BufferedReader(new InputStreamReader(p.getInputStream()));

                String line = null;
                while ((line = reader.readLine()) != null)
                {
                    Output.printTrace("Output Line : " + line, Integer.valueOf(3));
               
                    // The match is case-sensitive and counts output lines, not distinct services.
                    if (line.contains("online"))
                    {
                     
                        count = count + 1;
                    }
                }
                reader.close();
            }
            catch (IOException ioexception)
            {
                Output.print("IOException in isCRSRunning");
                ioexception.printStackTrace();
            }
            catch (Exception e)
            {
                Output.print("Exception in isCRSRunning");
                e.printStackTrace();
            }
            // Exactly four online lines make the result true; three lines, or five, both give
            // false. An exception midway keeps the count reached so far.
            if(count == 4){
                value=true;
            }
            Output.printTrace("isCRSRunning " + "Count : " +count +", Status : " +value, Integer.valueOf(3));
        }
        else
        {
            Output.printTrace("isCRSRunning " + optionValue + " not found", Integer.valueOf(1));

        }

        return value;
    }

    public static void triggerDiskSnapshot()
    {
        try
        {
            String command = "";
            if (Properties.isWindows())
            {
                command = Properties.tfaHome + File.separator + "bin" + File.separator + "tfactl.bat";
            }
            else
            {
                command = Properties.tfaHome + File.separator + "bin" + File.separator + "tfactl";
            }

            command = command + " managelogs -show usage -saveusage -node local";

            Output.printTrace("Utilities : Command : " + command, Integer.valueOf(3));
            
            Process p = Runtime.getRuntime().exec(command);
            
            BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line;
            // Only the first output line is read and traced; the method does not wait for the
            // process to exit and reports nothing to the caller.
            if ((line = reader.readLine()) != null)
            {
                Output.printTrace("Utilities : LINE : " + line, Integer.valueOf(3));
            }

            reader.close();
            
        }
        catch (Exception e)
        {
            Output.printTrace("Utilities : Exception in triggerDiskSnapshot " + e.getMessage(), Integer.valueOf(1));
        }
    }
       
    public static boolean isUserExists(String username)
    {
        boolean exists=false;
        String line = "";
        String listOfuserNames="";
        BufferedReader reader = null;
         try
        {
            String command = ""; 
            if(Properties.isWindows()){
                command = Properties.getPerlPath()+" "+Properties.tfaHome + File.separator + "bin" + File.separator + "tfaosutils.pl listusers " + Properties.tfaHome;
                Output.printTrace("Utilities : Command : " + command, Integer.valueOf(3));

                Process p = Runtime.getRuntime().exec(new String[] { "cmd.exe", "/c", command });

                reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
                String line2;
                // Only the first output line is taken. It is prefixed with a colon and split on
                // colons, so usernames[1] is that line up to its first colon; with no output the
                // split yields a single element, usernames[1] throws, and the catch leaves the
                // result false.
                if ((line2 = reader.readLine()) != null)
                {
                    line = line2;
                    Output.printTrace("Utilities : LINE : " + line, Integer.valueOf(3));
                    listOfuserNames=listOfuserNames+":" +line2;
                }
                String[] usernames = listOfuserNames.split(":");
                Output.printTrace("MESSAGE : LISTOFUSERS : " +usernames[1], Integer.valueOf(3));
                // The line is split on single whitespace characters and each piece compared
                // case-insensitively: for a first line user1 user2 and input USER2, exists becomes
                // true.
                String[] userLists = usernames[1].split("\\s");
                for(int i=0; i< userLists.length; i++){
                     if(userLists[i].compareToIgnoreCase(username)==0){
                         exists = true;
                     }
                }
            }else{
                 // This string is used only for the trace message; it is not the command that
                 // runs.
                 command = "id " +username +" > /dev/null 2>&1; echo $?";
                 Output.printTrace("Utilities : Command : " + command, Integer.valueOf(3));
                 // The user name is handed to the shell as a positional argument, never as script text
                 Process p = Runtime.getRuntime().exec(new String[] {"/bin/sh", "-c", "id \"$1\" > /dev/null 2>&1; echo $?", "sh", username });
                 reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
                 String line2;
                 // The shell echoes the exit status of id, so the first line is 0 when the account
                 // exists and a non-zero code otherwise. If the process prints nothing, line2 is
                 // null, equals throws NullPointerException, and the catch leaves exists false.
                 if ((line2 = reader.readLine()) != null)
                 {
                         line = line2;
                         Output.printTrace("Utilities : LINE : " + line, Integer.valueOf(3));
                 }
                 if(line2.equals("0")){
                      exists = true;
                 }else{
                     exists = false;
                 }
            }
        }
        catch (Exception e)
        {
            Output.printTrace("Utilities : Exception in isUserExists " + e.getMessage(), Integer.valueOf(1));
        }
        finally
        {
            try
            {
                if ( null != reader )
                    reader.close();
             }
             catch ( IOException e )
            {
                 Output.print("Utilities : Exception in isUserExists while closing resources: " + e.getMessage());
           }
        }
        return exists;        
    }
    
    public static void triggerAutoPurge(String sDays)
    {
        try
        {
            String command = "";
            if (Properties.isWindows())
            {
                command = Properties.tfaHome + File.separator + "bin" + File.separator + "tfactl.bat";
            }
            else
            {
                command = Properties.tfaHome + File.separator + "bin" + File.separator + "tfactl";
            }

            // sDays is appended as given after -older, with no checks here; a value containing
            // spaces would become extra arguments, because the single-string exec splits on
            // whitespace.
            command = command + " managelogs -purge -older " + sDays + " -node local";
            
            Output.printTrace("Utilities : Command : " + command, Integer.valueOf(3));
            
            Process p = Runtime.getRuntime().exec(command);
            
            BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line;
            // Unlike triggerDiskSnapshot, this drains every output line, so the call blocks until
            // tfactl closes its output.
            while ((line = reader.readLine()) != null)
            {
                Output.printTrace("Utilities : LINE : " + line, Integer.valueOf(3));
            }

          
            reader.close();
            
        }
        catch (Exception e)
        {
            Output.printTrace("Utilities : Exception in triggerAutoPurge " + e.getMessage(), Integer.valueOf(1));
        }
    }
    
    /**
     * Gets the uncompressed size of the zip file
     * 
     * @param filePath path of the zip file
     * @return uncompressed size, or 0 if it could not be determined
     */
    public static long getUnCompressedSize(String filePath)
    {
        long fileSize = 0;
        Process pr = null;
        BufferedReader reader = null;
        String inputLine = null;
        try
        {
            File file = new File(filePath);
            // A file that is missing or unreadable returns 0 without running the helper, since
            // canRead is false in both cases.
            if (!file.canRead())
            {
                Output.printTrace("No read permissions for file - " + filePath, Integer.valueOf(1));
                return fileSize;
            }

            // This string is built only for the trace; the process starts from an argument array,
            // so a filePath containing spaces reaches the script as one argument.
            String command = Properties.getPerlPath() + " " + Properties.tfaHome + File.separator + "bin" + File.separator + "tfaosutils.pl getUncompressedSize " + filePath;


            Output.printTrace("Utilities: Command - " + command, Integer.valueOf(3));
            pr = Runtime.getRuntime().exec(new String[] { Properties.getPerlPath(), Properties.tfaHome + File.separator + "bin" + File.separator + "tfaosutils.pl", "getUncompressedSize", filePath });
            reader = new BufferedReader(new InputStreamReader(pr.getInputStream()));
            if ((inputLine = reader.readLine()) != null)
            {
                Output.printTrace("Utilities: getUncompressedSize output - " + inputLine, Integer.valueOf(3));
                // The first output line must be a bare decimal number; text such as a unit suffix
                // makes parseLong throw and the catch returns 0, and a script that prints nothing
                // also leaves 0.
                fileSize = Long.parseLong(inputLine);
            }

        }
        catch (Exception exception)
        {
            Output.printTrace("Failed to get uncompressed size - " + filePath, Integer.valueOf(3));
        }
        finally
        {
            try
            {
                if (null != reader)
                    reader.close();
            }
            catch (IOException e)
            {
                Output.printTrace("Utilities : Exception in getUnCompressedSize while closing resources: " + e.getMessage(), Integer.valueOf(1));
            }
        }
        return fileSize;
    }
    
    public static String maskSplChars(String sFileName){
        if (null==sFileName) return sFileName;
        // Names that Security.hasInValidChars does not flag come back untouched; flagged names get
        // each of the seven characters below replaced by a dotted word, so a;b becomes
        // a.SEMICOLON.b.
        if (!Security.hasInValidChars(sFileName)) return sFileName;
	sFileName = sFileName.replace("$",".DOLLAR.");
        sFileName = sFileName.replace("`",".BACKQUOTE.");
        sFileName = sFileName.replace(";",".SEMICOLON.");
        sFileName = sFileName.replace("<",".LESSTHAN.");
        sFileName = sFileName.replace(">",".GREATERTHAN.");
        sFileName = sFileName.replace("&",".AND.");
        sFileName = sFileName.replace("|",".PIPE.");
        return sFileName;
    }
    
    public static String unMaskSplChars(String sFileName)
    {
        // Replaces the dotted words without checking where they came from, so a name that already
        // contained one is changed too, for example x.AND.y becomes x&y, whether or not
        // maskSplChars altered it.
        if (null==sFileName) return sFileName;
        sFileName = sFileName.replace(".DOLLAR.", "$");
        sFileName = sFileName.replace(".BACKQUOTE.","`");
        sFileName = sFileName.replace(".SEMICOLON.",";");
        sFileName = sFileName.replace(".LESSTHAN.","<");
        sFileName = sFileName.replace(".GREATERTHAN.",">");
        sFileName = sFileName.replace(".AND.","&");
        sFileName = sFileName.replace(".PIPE.","|");
        return sFileName;        
    }
}
