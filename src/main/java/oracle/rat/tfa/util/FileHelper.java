/*
 * Inspects file contents and performs OS file operations. The byte-array methods examine a buffer
 * of file bytes decoded with the default charset, and isAsciiText classifies a file by name
 * patterns first and by its first 200 bytes otherwise. The directory size, chmod, copy and owner
 * helpers each run Properties.getPerlPath() on bin/tfaosutils.pl under Properties.tfaHome with a
 * subcommand, read only the first stdout line, and trace rather than throw on failure;
 * getGroupName calls the platform id command directly.
 */
package oracle.rat.tfa.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

public class FileHelper 
{
    public static void parseLinesFromLast(byte[] arLastBytes, Vector vLinesFromLast) 
    {
        String str = new String(arLastBytes);
        // Reversing the whole text lets StringTokenizer split on newlines from the end; each token
        // is reversed back, so lines are appended last first. For "a\nbc\n": reversed "\ncb\na",
        // tokens "cb" and "a", added as "bc" then "a". Empty lines vanish because adjacent
        // delimiters give no token, and a partial first line is kept as is.
        str = new StringBuffer(str).reverse().toString();
        StringTokenizer st = new StringTokenizer(str, "\n");
        while (st.hasMoreTokens()) 
        {
            vLinesFromLast.add(new StringBuffer(st.nextToken()).reverse().toString());
        }
    }

    public static boolean isAsciiText(String fileName) throws IOException 
    {
        boolean asciiText = true;
        List patterns = new ArrayList();
        InputStream fis = null;
        try 
        {
            String ptrn = null;
            patterns.add(".*_CELLSRVSTAT_.*\\.DAT\\.(BZ2|GZ)");
            patterns.add(".*_INFINIBAND_.*\\.DAT\\.(BZ2|GZ)");
            patterns.add(".*_EXADATAOSW_.*\\.DAT\\.(BZ2|GZ)");
            patterns.add(".*_IPMITOOL_.*\\.DAT\\.(BZ2|GZ)");
            patterns.add(".*_LSOF_.*\\.DAT\\.(BZ2|GZ)");
            patterns.add(".*_EXADATARDS_.*\\.DAT\\.(BZ2|GZ)");
            patterns.add(".*_DISKIO_.*\\.DAT\\.(BZ2|GZ)");
            patterns.add(".*_IOSTAT_.*\\.DAT\\.(BZ2|GZ)");
            patterns.add(".*_MEMINFO_.*\\.DAT\\.(BZ2|GZ)");
            patterns.add(".*_MPSTAT_.*\\.DAT\\.(BZ2|GZ)");
            patterns.add(".*_NETSTAT_.*\\.DAT\\.(BZ2|GZ)");
            patterns.add(".*_NETSTATUDP_.*\\.DAT\\.(BZ2|GZ)");
            patterns.add(".*_PRVTNET_.*\\.DAT\\.(BZ2|GZ)");
            patterns.add(".*_PS_.*\\.DAT\\.(BZ2|GZ)");
            patterns.add(".*_PSEO_.*\\.DAT\\.(BZ2|GZ)");
            patterns.add(".*_SLABINFO_.*\\.DAT\\.(BZ2|GZ)");
            patterns.add(".*_TOP_.*\\.DAT\\.(BZ2|GZ)");
            patterns.add(".*_VMSTAT_.*\\.DAT\\.(BZ2|GZ)");
            patterns.add(".*ExaWatcher_.*\\.DAT\\.(BZ2|GZ)");
            patterns.add(".*afd\\.file\\.order");
            patterns.add(".*acfs\\.file\\.order");
            patterns.add(".*binlog\\.config");
            patterns.add(".*advm\\.bin\\.0");
            patterns.add(".*advm\\.bin\\.dbg");
            patterns.add(".*advm\\.bin\\.file\\.order");
            patterns.add(".*asm_volumes\\.out");

            Iterator iter_ptrns = patterns.iterator();
            while (iter_ptrns.hasNext()) 
            {
                // Both pattern and name are upper-cased so matching ignores case, and matches()
                // requires the whole name to fit; a match returns true without opening the file.
                ptrn = ((String) iter_ptrns.next()).toUpperCase().trim();
                if (fileName.toUpperCase().trim().matches(ptrn)) 
                {
                    Output.printTrace("Passed ASCII test : " + fileName, 3);
                    return true;
                }
            }
            fis = new FileInputStream(fileName);
            byte[] b = new byte[200];
            int nRead = fis.read(b, 0, b.length);
            short sCount = 0;
            // only the bytes actually read are inspected
            for (int i = 0; i < nRead; ++i) 
            {
                char c =(char)b[i];
                // A byte above 0x7F sign-extends to a char at 0xFF80 or higher, which is not an
                // ISO control, so only low control bytes such as NUL or 0x7F count; tab, newline,
                // carriage return and the other whitespace controls are exempt.
                if (!Character.isWhitespace(c) && Character.isISOControl(c)) 
                {
                    ++sCount;
                }
                // Five such bytes mark the file as not text; an empty file reads -1 bytes, skips
                // the loop and stays text.
                if (sCount >= 5) 
                {
                    asciiText = false;
                    break;
                }
            }
        }
        catch (Exception e) 
        {
            Output.print("FileHelper : Exception in isAsciiText: " + e.getMessage());
            // Any failure, such as a missing file, classifies the file as not text.
            asciiText = false;
        }
        finally 
        {
            if (null != fis) 
            {
                fis.close();
            }
        }
        Output.printTrace("ASCII test result " + asciiText + " : "+fileName, 3);
        return asciiText;
    }

    public static boolean isValidASCII(byte[] arLastBytes)
    {
        String str = new String(arLastBytes);
        for (int i = 0; i < str.length();++i )
        {
            char c = str.charAt(i);
            // Fails on NUL or any char at 0xFF or above, including U+FFFD, which new String
            // substitutes for bytes malformed in a UTF-8 default charset; an empty array passes.
            if (c <= 0x0 || c >= 0xff)
                return false;
        }
        return true;
    }
    public static long getCurrentPosition(byte[] arLastBytes)
    {
        long pos = 0;
        String str = new String(arLastBytes);
        for (int i = 0; i < str.length();++i )
        {            
            char c = str.charAt(i);
            // Stops at the first char that isValidASCII would reject, so "ab", NUL, "cd" gives 2.
            // The count is in chars, which equals a byte offset only when each byte decoded to one
            // char.
            if (c <= 0x0 || c >= 0xff)
                break;
            ++pos;
        }
        return pos;
    }

    public static long sizeOfDirectory(String dir) 
    {
        long curr_dir_size = 0;
		BufferedReader br=null;
        try 
        {
            // Passing the arguments as an array keeps a directory with spaces as one argument; the
            // joined string is only for the trace.
            String[] cmdArgs = { Properties.getPerlPath(),
                Properties.tfaHome + File.separator + "bin"
                + File.separator + "tfaosutils.pl", "du", dir };
            String command = String.join(" ", cmdArgs);
            Output.printTrace("FileHelper : Command : " + command, 3);
            Process process = Runtime.getRuntime().exec(cmdArgs);
            br = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = null;
            if ((line = br.readLine()) != null) 
            {
                Output.printTrace("FileHelper : LINE : " + line, 3);
            }
            if (line != null) 
            {
                // The first stdout line must be a plain number; no output, or text that
                // Long.parseLong rejects, leaves the size at 0 after the exception is traced.
                curr_dir_size = Long.parseLong(line.trim());
            }
        }
        catch (Exception e) 
        {
            Output.printTrace("FileHelper : Exception in sizeOfDirectory " + e.getMessage(), 1);
        }
		finally
		{
			try
			{
				if (null != br)
					br.close();
			}
			catch(IOException e)
			{
				Output.print("FileHelper : Exception in sizeOfDirectory while closing resources: "+e.getMessage());
			}			
		}
        Output.printTrace("FileHelper : Size : " + curr_dir_size, 3);
        return curr_dir_size;
    }

    public static void changePermission(String permission, String path)
    {
        String d = "~~";
		BufferedReader br = null;
        try 
        {
            // The script gets a single argument joining both options with "~~": permission "755"
            // and path "/tmp/x" give "-perm=755~~-path=/tmp/x".
            String[] cmdArgs = { Properties.getPerlPath(),
                Properties.tfaHome + File.separator + "bin"
                + File.separator + "tfaosutils.pl", "chmod", "-perm=" +permission + d + "-path=" +path };
            String command = String.join(" ", cmdArgs);
            Output.printTrace("FileHelper : Command : " + command, 3);
            Process process = Runtime.getRuntime().exec(cmdArgs);
            br = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = null;
            // Only the first output line is read and traced; nothing is returned, so a failure is
            // visible only in the trace.
            if ((line = br.readLine()) != null) 
            {
                Output.printTrace("FileHelper : LINE : " + line, 3);
           }
            
        }
        catch (Exception e) 
        {
            Output.printTrace("FileHelper : Exception in changePermission " + e.getMessage(), 1);
        }
		finally
		{
			try
			{
				if (null != br)
					br.close();
			}
			catch(IOException e)
			{
				Output.print("FileHelper : Exception in changePermission while closing resources: "+e.getMessage());
			}			
		}
        
    }

    public static void copy(String inPath,String outPath,String permFlg)
    {
       
		BufferedReader br = null;
        try 
        {
            String perm = "0";
            // Any flag other than "1" becomes "0"; a null flag throws inside the try and is only
            // traced.
            if (permFlg.equals("1"))
                perm = "1";
            String[] cmdArgs = { Properties.getPerlPath(),
                Properties.tfaHome + File.separator + "bin"
                + File.separator + "tfaosutils.pl", "cp", inPath, outPath, perm };
            String command = String.join(" ", cmdArgs);
            Output.printTrace("FileHelper : Command : " + command, 3);
            Process process = Runtime.getRuntime().exec(cmdArgs);
            br = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = null;
            if ((line = br.readLine()) != null) 
            {
                Output.printTrace("FileHelper : LINE : " + line, 3);
            } 
        }
        catch (Exception e) 
        {
            Output.printTrace("FileHelper : Exception in copy " + e.getMessage(), 1);
        }
		finally
		{
			try
			{
				if (null != br)
					br.close();
			}
			catch(IOException e)
			{
				Output.print("FileHelper : Exception in copy while closing resources: "+e.getMessage());
			}			
		}
        
    }
    
    public static String getFileOwner(String path)
    {
        String file_owner = null;
		BufferedReader br = null;
        try {
            String[] cmdArgs = { Properties.getPerlPath(),
                Properties.tfaHome + File.separator + "bin"
                + File.separator + "tfaosutils.pl", "getfileowner", path };
            String command = String.join(" ", cmdArgs);

            Output.printTrace("FileHelper getFileOwner : Command : " + command, 3);
            Process process = Runtime.getRuntime().exec(cmdArgs);
            br = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = null;
            if ((line = br.readLine()) != null) 
            {
                Output.printTrace("FileHelper getFileOwner : LINE : " + line, 3);
            } 
            if (line != null)
            {
                // Returns the trimmed first output line, or null when there is no output or the
                // command fails.
                file_owner = line.trim();
            }
        }
        catch (Exception e) 
        {
            Output.printTrace("FileHelper : Exception in getFileOwner " + e.getMessage(), 1);
        }
		finally
		{
			try
			{
				if (null != br)
					br.close();
			}
			catch(IOException e)
			{
				Output.print("FileHelper : Exception in getFileOwner while closing resources: "+e.getMessage());
			}			
		}
        Output.printTrace("FileHelper : getFileOwner : " + file_owner, 3);
        return file_owner;
        
    }
    public static String getGroupName(String user)
    {
        String group_name = "";
        String idPath = "/usr/bin/id";
        
        // The AIX check runs second, so it wins if both platform tests are true; other systems use
        // /usr/bin/id.
        if (Properties.isSolaris()) {
            idPath = "/usr/xpg4/bin/id";
        }
        if (Properties.isAIX()) {
            idPath = "/bin/id";
        }
        // id -g -n prints the name of the user's primary group.
        String[] cmdArgs = { idPath, "-g", "-n", user };
        String cmd = String.join(" ", cmdArgs);

        Output.printTrace("FileHelper getGroupName : Command : " + cmd, 3);

        try {
            Process process = Runtime.getRuntime().exec(cmdArgs);
            BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // The line is returned untrimmed; with no output readLine gives null, which replaces
            // the empty default.
            group_name = br.readLine();

            br.close();
            // Waits for the child to end; its exit status is not checked.
            process.waitFor();
        }
        catch (Exception e) 
        {
            Output.printTrace("FileHelper : Exception in getGroupName " + e.getMessage(), 1);
        }
        Output.printTrace("FileHelper : getGroupName : " + group_name, 3);
        
        return group_name;
    }

    /**
     * The number of leading bytes of buffer that hold whole characters of the default charset: a
     * character cut at the end is left out, unless it is all the buffer holds.
     */
    public static int wholeCharacterLength(byte[] buffer)
    {
        CharsetDecoder dec = Charset.defaultCharset().newDecoder().onMalformedInput(CodingErrorAction.REPLACE)
                .onUnmappableCharacter(CodingErrorAction.REPLACE);
        ByteBuffer in = ByteBuffer.wrap(buffer);
        // endOfInput false makes the decoder stop before an incomplete final sequence and leave
        // those bytes unread in 'in' instead of replacing them.
        dec.decode(in, CharBuffer.allocate((int) Math.ceil(buffer.length * dec.maxCharsPerByte())), false);
        // In UTF-8, "ab" followed by two bytes of a three-byte character leaves 2 unread, so 2 is
        // returned; if every byte stays unread, as with those two bytes alone or an empty array,
        // the full length is returned.
        return in.remaining() < buffer.length ? buffer.length - in.remaining() : buffer.length;
    }
}
