/*
 * Watches a set of files through the Apache Commons IO observer callbacks, and sends either new
 * file content or move, empty and archive commands to a receiver. For each absolute path, fileList
 * holds a content checksum and chunk counters. The second constructor fills it by scanning a
 * directory filtered against the file entity index, or by parsing "key=value~" records of the form
 * that get_file_record writes. During a poll, onStart replaces the event queue, and onFileCreate,
 * onFileChange and onFileDelete classify each event by comparing checksums against fileList and
 * queue it by modification time. onStop then replays the queue in key order through
 * sendDataToReceiver or sendCommandToReceiver and empties it.
 */
package oracle.rat.tfa.tfar15;

import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.db.DataAccessor.FileEntityDA;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.receiver.TFAMessage;
import oracle.rat.tfa.util.FileHelper;
import oracle.rat.tfa.util.MD5Checksum;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;

import org.apache.commons.io.monitor.FileAlterationListener;
import org.apache.commons.io.monitor.FileAlterationObserver;

public class FileAlterationListenerImpl15 implements FileAlterationListener
{


    /**
     * Trimmed local host name, set by both constructors and passed as the sender of every
     * TFAMessage built here.
     */
    public String hostName;
    /**
     * Passed with port and hostkey to SocketManager.getAuthenticatedSocketConnectionR, which opens
     * a fresh socket for each data transfer.
     */
    public String topic;
    public OutputStream os;
    /**
     * Stream from the caller that sendCommandToReceiver writes commands to; data transfers use
     * their own per-call socket instead.
     */
    public ObjectOutputStream oos;
    public SSLSocket sock;
    /**
     * Set only by the second constructor; the first constructor leaves it at 0.
     */
    public int port;
    /**
     * Set only by the second constructor; the first constructor leaves it null.
     */
    public String hostkey;
    /**
     * Caller-supplied number that appears only in trace messages.
     */
    int cnt;
    
    /**
     * Substrings looked for inside a FileEntity type string; a file qualifies when its type
     * contains any of them. Only the second constructor creates this set.
     */
    HashSet<String> ftypes; 

    /**
     * This holds the per-file transfer state. A checksumlength of -1 means the checksum covers the
     * first 256 bytes (MD5Checksum.getMD5Checksum). A positive value means it covers only that many
     * leading bytes.
     */
    public class FileDetails 
    {
        /**
         * Length in bytes recorded at the last send. sendDataToReceiver uses it as the start
         * offset of the next change, so only data beyond it is sent.
         */
        public Long          size;
        public String        checksum;
        /**
         * Sequence number of the last chunk. It starts at 1 and goes up by one for each chunk of a
         * "change" transfer.
         */
        public Long          chunkid;
        /**
         * Before each chunk of a "change" transfer this advances by the previous chunkSize. The
         * previous value moves into prevOffset, and the message carries both values.
         */
        public Long          currentOffset;
        public Long          prevOffset;
        /**
         * Byte count of the last chunk sent. It is the amount added to currentOffset when the next
         * chunk goes out.
         */
        public Long          chunkSize;
        public int           checksumlength;

        public Date          firsttime;
        public Date          lasttime;
        public Date          lastModified;
    }

    // filelist hashmap, key = file name , value = object of FileDetails
    public HashMap<String, FileDetails> fileList;

    // filelist for time based ordering
    public TreeMap<Long,String> filesTMOrder;


    /**
     * Sets only topic, the command stream, cnt, hostName and an empty fileList. ftypes, sock, port
     * and hostkey keep their defaults, and filesTMOrder is first created by onStart, so events can
     * only be queued after a poll has started.
     */
    public FileAlterationListenerImpl15( String topic, ObjectOutputStream connOOS,  int cnt )
    {
        Output.printTrace("FileAlterationListenerImpl15: In Constructor. Dir/File No = "+cnt, 3 );

        this.topic = topic;
        this.oos = connOOS;
        this.cnt = cnt;

        fileList = new HashMap<String, FileDetails>();
        this.hostName = new Host().getHostname().trim();
    }

    /**
     * Seeds fileList in one of two ways: from a directory scan when listeners is null, or from
     * saved records when it is not. Each file is also queued as a CHANGE event keyed by its
     * lastModified time. ftypes is filled before the scan because getFiles filters on it.
     */
    public FileAlterationListenerImpl15(String topic,  ObjectOutputStream connOOS, File file, int cnt, Map<File, String> listeners, SSLSocket sock, int port, String hostkey )
    {
        Output.printTrace("FileAlterationListenerImpl15: In Constructor. Dir/File No = "+cnt, 3 );

        this.topic = topic;
        this.oos = connOOS;
        this.cnt = cnt;
        this.sock = sock;
        this.port = port;
        this.hostkey = hostkey;

        this.hostName = (new Host().getHostname()).trim();
        this.fileList = new HashMap<String, FileDetails>();
        this.ftypes = new HashSet<String>();
        
        //add only for types Alert Log , System Messages Log, _METRICS, OSW 
        ftypes.add("Alert Log");
        ftypes.add("System Messages Log");
        ftypes.add("_METRICS");
        ftypes.add("OSW");

        // These live outside the loop below. checksumlength is reset per file; checksum is not, so
        // a failed hash leaves the value from the previous file.
        String checksum=null;
        int checksumlength=-1;
        List<File> files=null;
        
        //IF listeners Map is null, collect all the file names 
        if(listeners == null )
            files = getFiles(file,ftypes);
        else {
            // With saved state, each map key is a file to track, and its value is that file's
            // serialized record, parsed below.
            files = new ArrayList<File>();
            files.addAll(listeners.keySet());
        }

        // arrange the file list ordered by time stamp
        this.filesTMOrder = new TreeMap<Long,String>();

        // if listeners map is null then build the file details from scratch
        if( listeners == null && files.size() > 0) {
            //iterate the files list and construct all required information
            for( File f : files ) {
                // This is reset for each file, so that only files under 256 bytes record a
                // partial checksum length.
                checksumlength=-1;
                // The absolute path is the key used everywhere in fileList and in queued events,
                // so callers must use getAbsolutePath for lookups to match.
                String fileName = f.getAbsolutePath();
                long len = f.length();
                try {
                    // Files of 256 bytes or more get an MD5 of their first 256 bytes. Shorter
                    // non-empty files are hashed over their exact length, so a later hash over the
                    // same prefix can show whether data was only appended. An empty file is hashed
                    // over zero bytes.
                    if( len >=  256) {
                        checksum = MD5Checksum.getMD5Checksum(fileName);
                        Output.printTrace("checksumorig: File: "+ fileName + " length:" +len, 3 );
                    }
                    else if(len > 0 && len < 256) {
                        checksum = MD5Checksum.getMD5Checksum_len(fileName, (int)len);
                        checksumlength=(int)len;
                        Output.printTrace("checksum: File: "+ fileName + " length:" +len, 3 );
                    }
                    else {
                        checksum = MD5Checksum.getMD5Checksum_len(fileName, 0);
                        checksumlength=0;
                        Output.printTrace("checksum0: File: "+ fileName + " length:" +len, 3 );
                    }
                }
                catch ( Exception e1 ) 
                {
                    Output.printTrace( "Error while caliculating checksum of "+fileName, 1 );
                    e1.printStackTrace();
                }
                Output.printTrace(fileName +"=="+checksum, 3 );

                // A fresh entry starts with size 0. The first SENDDATA for this path therefore
                // sends the file from offset 0, with chunkid 1 and zeroed offsets.
                FileDetails fd  = new FileDetails();
                fd.size = (long)0;
                fd.currentOffset = (long)0;
                fd.prevOffset = (long)0;
                fd.chunkid = (long)1;
                fd.chunkSize = (long)0;
                fd.checksum = checksum ;
                fd.checksumlength = checksumlength ;

                this.fileList.put( fileName, fd );
                Output.printTrace("File added:"+fileName+" len:" +checksumlength , 1 );
                // Every discovered file is queued as a change, so that onStop would send it. Files
                // with the same lastModified value take consecutive keys.
                queueEvent( f.lastModified(), fileName+"~CHANGE~SENDDATA" );
            }
        } else {
            for( File f : files ) {
                String listener = listeners.get(f);
                Output.printTrace("processing listener:"+listener , 3 );
                // The record is split on "~" and each piece on "="; for example "size=4096" gives
                // tokMap "size" to "4096". A piece without "=" throws
                // ArrayIndexOutOfBoundsException, and a value containing "=" keeps only the text
                // before its second "=".
                String[] tokens= listener.split("~");
                Map<String,String> tokMap = new HashMap<String, String>();
                for(int i=0;i<tokens.length;i++ ) {
                    tokMap.put(tokens[i].split("=")[0].trim(),tokens[i].split("=")[1].trim());
                }
                FileDetails fd  = new FileDetails();
                // Long.parseLong throws NumberFormatException when a field is missing, because
                // tokMap then returns null. That exception escapes the constructor.
                fd.size = Long.parseLong(tokMap.get("size"));
                fd.currentOffset = Long.parseLong(tokMap.get("currentOffset")) ;
                fd.prevOffset = Long.parseLong(tokMap.get("prevOffset")) ;
                fd.chunkid = Long.parseLong(tokMap.get("chunkid")) ;
                fd.chunkSize = Long.parseLong(tokMap.get("chunkSize")) ;
                fd.checksum = tokMap.get("checksum") ;
                fd.checksumlength = Integer.parseInt(tokMap.get("checksumlength")) ;
                String lm = tokMap.get("lastModified") ;
 
                // The entry is stored under the map key's absolute path. The queued event names
                // the record's own "key" value, so both should be the same path.
                this.fileList.put( f.getAbsolutePath(), fd );
                queueEvent( f.lastModified(), tokMap.get("key") +"~CHANGE~SENDDATA" );
            }
        }

        Output.printTrace("fileList Length="+fileList.size(), 3 );
    }

    /**
     * Recursively collects files under dirPath after resolving each entry with getCanonicalFile. A
     * regular file qualifies when its path contains "tfar_m". It also qualifies when the entity
     * index has a record for it whose type contains an ftypes entry and the path does not end in
     * ".swp". For example, a type "DB Alert Log" contains "Alert Log" and matches. Any exception
     * stops the scan of that directory, and the files collected so far are returned.
     */
    static List<File> getFiles( File dirPath, HashSet<String> ftypes )
    {
        List<File> list = new ArrayList<File>();

        try {
            dirPath = dirPath.getCanonicalFile();
            for( File f : Arrays.asList( dirPath.listFiles() ) ) {
                f = f.getCanonicalFile();
                // Anything that is not a regular file is recursed into. If listFiles returns null
                // there, Arrays.asList throws, and that nested call returns an empty list through
                // its catch.
                if( !f.isFile() )  {
                    list.addAll( getFiles(f,ftypes) );
                }
                else {
                    // Looks up the entity record by absolute path in the primary index. Files with
                    // no record and no "tfar_m" in the path are skipped.
                    FileEntityDA fd = new FileEntityDA();
                    FileEntity fe = fd.pIdx.get( f.getAbsolutePath() );
                    String filepath = f.getAbsolutePath();
                    if( filepath.contains("tfar_m") || fe!=null ){
                        String ftype = ( fe != null ) ? fe.getType() : null;
                        if( filepath.contains("tfar_m") || ftype != null ){
                            for( String t : ftypes ) {
                                if( filepath.contains("tfar_m") || ( ftype.indexOf(t) >= 0 && !f.getAbsolutePath().endsWith(".swp") )) {
                                    Output.printTrace("Listener added for:"+f,3);
                                    list.add( f );
                                }
                            }

                        }
                        
                    }
                    else {
                        Output.printTrace( "got fe null for "+f.getAbsolutePath(), 3 );
                        continue;
                    }
                    
                }
            }
        } catch( final Exception e ) {
            Output.printTrace( "Failed to get files list for "+dirPath.getAbsolutePath(), 1 );
            e.printStackTrace();
        }	
        return list;
    }

    /**
     * A new map replaces filesTMOrder at the start of every observer pass, so the queue holds only
     * what queueEvent adds after this call.
     */
    @Override public void onStart( final FileAlterationObserver fao )
    {
        Output.printTrace("FileAlterationListenerImpl15: onStart. Dir/File No = "+cnt, 3 );

        this.filesTMOrder = new TreeMap<Long,String>();
    }

    /**
     * Appends to the target file, because the FileWriter is opened in append mode. It writes a
     * "directory=<dirName>" line and then one get_file_record line per fileList entry, flushing
     * after each line. IOExceptions are printed and not rethrown.
     */
    public void dumpFileList( File file, String dirName ) 
    {
        try {
            if ( !file.exists() ) 
                file.createNewFile();

            Output.printTrace( "dumpFileList for dir "+dirName, 3 );

            FileWriter fw = new FileWriter(file.getAbsoluteFile(),true);
            BufferedWriter bw = new BufferedWriter(fw);

            Output.printTrace( "dumpFileList for dir "+fileList.entrySet(), 3 );
            bw.write( "directory="+dirName );
            bw.newLine();
            bw.flush();

            if( fileList.entrySet().size() > 0 ) {
                for( Map.Entry<String, FileDetails> entry : fileList.entrySet() ) {
                    bw.write( get_file_record( entry.getKey(), entry.getValue() ) );
                    bw.newLine();
                    bw.flush();
                }
            }

            bw.close();
        } catch( IOException e ) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one "key=value" record joined by "~": key, size, checksum, chunkid, currentOffset,
     * prevOffset, chunkSize, checksumlength, lastModified. This is the layout the second
     * constructor parses. A path that contains "~" or "=" does not read back intact.
     */
    public String get_file_record( String fName, FileDetails fd ) 
    {
        String data=null;
        File f = new File(fName);
        data = "key="+fName+"~";
        data = data + "size="+fd.size.toString() + "~";
        data = data + "checksum="+fd.checksum + "~";
        data = data + "chunkid="+ fd.chunkid.toString() + "~";
        data = data + "currentOffset="+ fd.currentOffset.toString() + "~";
        data = data + "prevOffset="+ fd.prevOffset.toString() + "~";
        data = data + "chunkSize="+ fd.chunkSize.toString() + "~" ;		
        data = data + "checksumlength="+ Integer.toString(fd.checksumlength) + "~" ;		
        // lastModified is read from disk when the record is built, not taken from FileDetails. A
        // file that no longer exists gives 0.
        data = data + "lastModified="+ (new Long (f.lastModified()).toString());

        return data;
    }

    /**
     * Traces each fileList entry's path, size and checksum; it changes no state.
     */
    public void printFileList()
    {
        Output.printTrace( "File details:", 3 );
        for ( Map.Entry<String, FileDetails> entry : fileList.entrySet() )
        {
            String key = entry.getKey();
            FileDetails value = entry.getValue();
            Output.printTrace( "File name = "+key, 3 );
            Output.printTrace( "File size = "+value.size, 3 );
            Output.printTrace( "File checksum = "+value.checksum, 3 );
        }
    }

    /**
     * Sends the bytes of fullname between the last recorded size and its current length as
     * TFAMessage chunks over a new authenticated socket. A "create" transfer starts at offset 0
     * instead. The file must be a metadata params.out, timeline.out or tfar_m file, or have an
     * entity whose type matches ftypes. The fileList entry is created if missing, and its size and
     * chunk counters are updated as chunks go out. The socket is closed on every return path that
     * follows a successful connect.
     */
    public void sendDataToReceiver( String type, String fullname, long currlen )
    {
        // A null socket stops the shared FileMonitor15 monitor and returns, which ends all
        // monitoring, not just this file.
        SSLSocket sock1 = SocketManager.getAuthenticatedSocketConnectionR( topic, port, hostkey );
        OutputStream os1 = null;
        ObjectOutputStream oos1 = null;
        TFAMessage msg = null;

        if(sock1 == null) 
        {
            Output.printTrace( "sendDataToReceiver sock1 is null", 3 );
            Output.printTrace( "sendDataToReceiver: stopping monitor "+fullname, 1 );
            try {
                FileMonitor15.monitor.stop();
            } catch( Exception e ) {
                e.printStackTrace(System.out);
            }

            return;
        }

        // The plain-text header line must be written and flushed before the ObjectOutputStream is
        // created, because that constructor immediately writes its own stream header. If anything
        // here throws, oos1 stays null and the send loop stops on its first chunk.
        try {
            Host h = new Host();
            String tHostname = h.getHostname().trim();

            // get /set output stream of socket
            os1 = sock1.getOutputStream();

            // Add additional informtation to the stream
            PrintWriter out = new PrintWriter( os1, true );
            String header = tHostname+":transferdata";
            out.println( header );
            os1.flush();

            oos1 = new ObjectOutputStream( os1 );
            oos1.reset();
        }
        catch( Exception e ) {
            e.printStackTrace(System.out);
        }

        String checksum=null;
        long prevLength = 0;
        long dataLength=0;
        String key = new String(fullname );
        boolean found=false;

        FileEntityDA fd = new FileEntityDA();
        FileEntity fe = fd.pIdx.get( fullname );
        Output.printTrace("key = "+key,3);
        
        // The type check is skipped only when the path contains "metadata" and also ends in
        // params.out or timeline.out or contains "tfar_m". For example,
        // "/d/metadata/x/timeline.out" skips it, while "/d/tfar_m1.log" must still have a matching
        // entity.
        if(!fullname.contains("metadata") || (
            !(fullname.endsWith("params.out") || fullname.endsWith("timeline.out") || fullname.contains("tfar_m"))
        )){
            //get file entity type and compare 

            if ( fe != null ) {
                Output.printTrace("got file type "+fe.getType(),3);
                if ( fe.getType() != null ) {
                    for( String t : this.ftypes ) 
                    {
                        Output.printTrace("got file type "+t,3);
                        if( fe.getType().indexOf( t ) >= 0 ) 
                        {
                            if(!fullname.endsWith(".swp")) 
                            {
                                found = true;
                                break;
                            }
                        }
                    } 
                }
                else 
                {
                    //return if file type is null
                    SocketManager.closeQuietly( sock1 );
                    return;
                }
            }
            else
            {
                //return if fe is null
                SocketManager.closeQuietly( sock1 );
                return;
            }
        }	
        else
        {
            //metadata file ending with params.out or timeline.out, or a tfar_m file 
            found=true; 
        }
        Output.printTrace("found for key :"+fullname+" is :"+found,3);
        // No matching type, or a ".swp" file, closes the socket and sends nothing.
        if( !found ) SocketManager.closeQuietly( sock1 );

        if( !found ) return; 	

        // fileInfo is "type~component~instance~database~cluster". A metadata file with no entity
        // gets "_METRICS" in all four type slots.
        String fileInfo="";
        String cname = Properties.getCName();
        Output.printTrace("cluster name:"+cname,3);
        if(fe != null)
        {
            Output.printTrace("fe is not null",3);
            fileInfo = fe.getType()+"~"+fe.getComponent()+"~"+fe.getInstance()+"~"+fe.getDatabase()+"~"+cname;
        }
        else if(fullname.contains("metadata"))
        {
            Output.printTrace("found file" +fullname,3);
            String ft = "_METRICS";
            fileInfo = "_METRICS"+"~"+ft+"~"+ft+"~"+ft+"~"+cname;
        }

        Output.printTrace("FileName,length="+fullname+","+currlen , 3 );
        Output.printTrace("FileName,filetype="+fullname+","+fileInfo , 3 );
        
        // For a tracked file, the stored size becomes the start offset, so only appended bytes are
        // sent. An untracked file gets a new entry below, and prevLength stays 0, so the whole
        // file goes out.
        if( fileList.containsKey( key ) )
        {
            FileDetails fdet = fileList.get( key );
            prevLength = fdet.size;
            Output.printTrace("Found file "+key+" in the list and prev len = "+prevLength, 3 );
            fdet.size = currlen;

        }
        else 
        {
            try
            {
                // This uses the checksum tiers of the constructor, but an empty file is hashed over
                // zero bytes.
                if(currlen >= 256)
                    checksum = MD5Checksum.getMD5Checksum(fullname);
                else if(currlen > 0 && currlen < 256)
                    checksum = MD5Checksum.getMD5Checksum_len(fullname, (int)currlen);
                else
                    checksum = MD5Checksum.getMD5Checksum_len(fullname, 0);

            }
            catch ( Exception e1 ) 
            {
                Output.printTrace( "Error while caliculating checksum", 1 );
                e1.printStackTrace();
            }

            // The new entry's chunkSize equals the whole length, and checksumlength follows the
            // same tiers as the checksum: -1 at 256 bytes or more, else the exact length.
            FileDetails fdet1  = new FileDetails();
            fdet1.size = currlen;
            fdet1.currentOffset = (long)0;
            fdet1.prevOffset = (long)0;
            fdet1.chunkid =1L;
            fdet1.chunkSize = currlen;
            fdet1.checksum = checksum ;
            fdet1.checksumlength = currlen >= 256 ? -1 : (int)currlen;

            fileList.put( key,  fdet1);
            Output.printTrace("File added:"+key+" len:" +currlen , 3 );
            Output.printTrace( "Added file to the list", 3 );

        }

        RandomAccessFile raf = null;
        int chunkSize = 1024*512;
        byte[] buffer = null;
        String str = null;	
        File newfile=null;
        Output.printTrace( "param len:"+currlen, 3 );
        // A tfar_m file reported as empty gets 300 ms to receive content. The length is then
        // re-read from disk in every case, replacing the currlen argument and the stored size.
        if(fullname.contains("tfar_m") && currlen==0)
            try{Thread.sleep(300);}catch(Exception e){}
        newfile=new File(fullname);
        currlen = newfile.length();
        fileList.get(key).size = currlen;
        Output.printTrace( "currlen:"+currlen, 3 );

        try {
            Output.printTrace("got type "+type,3);
            // A create sends from offset 0 even when the entry already records a size.
            if( type.equals("create") ) {
                prevLength = 0;
                Output.printTrace("Setting prevLength as 0", 3 );
            }

            //Lets find the data in file from prevLength to currlen
            raf = new RandomAccessFile( fullname, "r" );
            dataLength = currlen - prevLength;
            Output.printTrace("dataLength to send to R="+dataLength,3);
            // A negative difference means the file is now shorter than the last recorded size, so
            // the whole current file is sent from 0. For example, a stored size of 5000 and a
            // length of 1200 give -3800, so 1200 bytes are sent from offset 0.
            if(dataLength <0)
            {
                dataLength=currlen;
                prevLength=0;
            }

            // For example, 1,200,000 bytes to send makes chunks of 524288, 524288 and 151424.
            // A chunk that would end inside a character ends before it, and the next chunk starts there.
            while ( dataLength > 0 ) 
            {
                raf.seek( prevLength );
                //If less data left in the file to read then send it here.
                chunkSize = (int)Math.min( 1024*512, dataLength );

                Output.printTrace("chunkSize="+chunkSize , 3 );
                buffer = new byte[chunkSize];		
                raf.readFully(buffer);
                // Trimming applies only when more data remains, so the last chunk keeps all its
                // bytes. The trimmed length also sets where the next seek starts.
                if( chunkSize < dataLength ) chunkSize = FileHelper.wholeCharacterLength( buffer );
                // Decodes with the platform default charset, which wholeCharacterLength is
                // expected to agree with.
                str = new String(buffer, 0, chunkSize );

                Output.printTrace("\nContent Length:"+str.length(), 3 );
                Output.printTrace("\nFile Content:"+str, 3 );

                if(oos1 != null ) 
                {
                    // Create chunks reuse the entry's counters unchanged. Change chunks advance
                    // them. For example, starting at chunkid 1, offset 0 and chunkSize 0, two
                    // chunks of 524288 and 1000 bytes are sent as (2, prev 0, cur 0, 524288) and
                    // then (3, prev 0, cur 524288, 1000).
                    if(!type.equals("create"))
                    {
                        fileList.get(key).chunkid = fileList.get(key).chunkid + 1;
                        fileList.get(key).prevOffset = fileList.get(key).currentOffset ;
                        fileList.get(key).currentOffset = fileList.get(key).currentOffset+ fileList.get(key).chunkSize;
                        fileList.get(key).chunkSize = (long)chunkSize;
                    }

                    Output.printTrace("msg:"+hostName+","+fullname+","+fileList.get(key).currentOffset, 3 );
                    msg = new TFAMessage( hostName, fullname, str , fileList.get(key).currentOffset , fileList.get(key).prevOffset, fileList.get(key).chunkid , fileList.get(key).chunkSize,fileInfo,fe );
                }
                else {
                    Output.printTrace("object output stream is null", 3 );
                    break;
                }

                if(oos1 == null ) {	Output.printTrace("oos is null", 3 );
                }

                // reset after each write clears the stream's back-reference table, so every
                // message is written in full and the sender does not keep earlier messages
                // reachable.
                oos1.writeObject( msg );
                oos1.reset();

                //increase the offset to the length for generation of next chunk. 
                prevLength = prevLength + chunkSize;
                dataLength = currlen - prevLength;
            }
        }
        catch ( EOFException eofe ) {
            System.out.println("EOFException while sending data to R" );
            System.out.println("File Details: "+type+","+fullname+","+currlen);
            System.out.println("prevLength,dataLength="+prevLength+","+dataLength);
            eofe.printStackTrace(); 
        }
        catch ( Exception e ) 
        {
            Output.printTrace( "Error while sending data to R for the file: \n"+type+","+fullname+","+currlen,  1 );
            System.out.println( "Error while sending data to R for the file: \n"+type+","+fullname+","+currlen );
            e.printStackTrace();
        }
        finally {
            // Closing the socket's output stream also closes the socket, so sock1 needs no
            // separate close here. Close errors are ignored.
            try { 
                if(raf != null ) raf.close();
                if(oos1 != null ) oos1.close();  
                if(os1 != null ) os1.close();  
            } catch (IOException e) { }
        }
    }

    /**
     * Commands go over the shared oos passed to the constructor, not a new socket. The message
     * carries the file name and command with null data. A write failure is logged and the command
     * is dropped.
     */
    public void sendCommandToReceiver( String filename, String command )
    {
        TFAMessage msg = new TFAMessage( hostName, filename, null, command );

        try {
            oos.writeObject(msg);
            oos.reset();
        } catch( Exception e ) {
            Output.printTrace( "Error occured while sending command "+command+ "to R", 1 );
            System.out.println( "Error occured while sending command "+command+ "to R" );
            e.printStackTrace();
        }
    }

    public void sendData( String data )
    {
    }

    @Override public void onDirectoryCreate( final File fName )
    {
        Output.printTrace("Directory Create: " + fName.getAbsolutePath(), 3);
    }
    @Override public void onDirectoryChange( final File fName )
    {
        Output.printTrace("Directory Change: " + fName.getAbsolutePath(), 3);
    }
    @Override public void onDirectoryDelete( final File fName )
    {
        Output.printTrace("Directory Delete: " + fName.getAbsolutePath(), 3);
    }

    /**
     * Classifies a new file. An empty file is queued as CREATE SENDDATA without a fileList entry;
     * sendDataToReceiver adds one later. A non-empty file whose checksum equals a tracked entry is
     * queued as a move from that entry's path and is not added to fileList. Any other file is
     * added and queued as CREATE SENDDATA.
     */
    @Override public void onFileCreate(final File file)
    {
        String fName = file.getAbsolutePath();

        Output.printTrace("File Create: " + fName, 3);

        String currChecksum = null;
        String prevChecksum = null;

        String tMvFile="0";
        int act=0;

        // tfar_m files get 300 ms before their length is read, as in sendDataToReceiver.
        try {
            //add delay for tfar_m files
            if(fName.contains("tfar_m")) try{Thread.sleep(300);}catch(Exception e){}

            // Get Checksum of file to search is this created file is moved from any other validated file 

            if(file.length()>0) 
            {
                currChecksum = MD5Checksum.getMD5Checksum(fName);
                Output.printTrace("Checksum of file "+fName+" is "+currChecksum, 3);

                // The first match wins, and HashMap iteration order is unspecified, so with
                // several equal checksums the chosen source path can vary.
                for ( Map.Entry<String, FileDetails> entry : fileList.entrySet() ) {
                    String key = entry.getKey();
                    FileDetails value = entry.getValue();
                    Output.printTrace("File Name = "+key, 3);
                    Output.printTrace("File Size = "+value.size, 3);
                    Output.printTrace("File Checksum = "+value.checksum, 3);

                    // A short tracked file stores a prefix checksum, but the new file's checksum
                    // is over its first 256 bytes.
                    if(currChecksum.equals(value.checksum)) {
                        prevChecksum = key;
                        act=2;
                        break;
                    }
                }
            }
            else 
                act=1;

            // act stays 0 when no checksum matched; 1 marks an empty file and 2 a match.
            if(act == 1) 
            {
                Output.printTrace("Touch file " + fName, 3);
                queueEvent(file.lastModified(), fName+"~CREATE~SENDDATA" );
            }
            else 
            {
                if(act == 2) 
                {
                    Output.printTrace("Move " + prevChecksum + " to " + fName, 3);
                    queueEvent(file.lastModified(), fName+"~CREATE~MVFILE~"+prevChecksum);
                }
                else 
                {
                    Output.printTrace("New file " + fName + " created", 3);
                    addFileToFilesList(file);
                    queueEvent(file.lastModified(), fName+"~CREATE~SENDDATA" );
                }
            }
        }
        catch( final Exception e ) {
            e.printStackTrace();
        }
    }

    /**
     * Decides whether a change is an append, an emptying or a move. The checksum is recomputed
     * over the same prefix stored for the entry; if it is unchanged, only data was appended and
     * CHANGE SENDDATA is queued. Otherwise a now-empty file queues EMPTYFILE, and a checksum equal
     * to another tracked entry queues a move from that path. Anything else queues nothing. For
     * example, an entry with checksumlength 100 and size 100 that grows to 400 bytes keeps its
     * 100-byte hash, so bytes 100 to 399 are sent.
     */
    @Override public void onFileChange(final File file)
    {	
        String fName = file.getAbsolutePath();
        String currChecksum = null;
        String tmpFname = file.getAbsolutePath();
        String tMvFile=null;

        Output.printTrace("File Change: " + fName, 3);

        try 
        {
            //next get existing checksum if file content is changed
            if(file.length()>0) {
                // An empty file skips this block, gets checksum "0" and keeps any existing entry
                // unchanged.
                if( fileList.keySet().contains(tmpFname) ) {
                    // -1 means the stored checksum is an MD5 of the first 256 bytes. Any other value
                    // makes the new hash cover only that many leading bytes. Either way appended
                    // data leaves it unchanged.
                    if(fileList.get(tmpFname).checksumlength==-1){

                        currChecksum = MD5Checksum.getMD5Checksum(fName);
                        Output.printTrace("full checksum:"+tmpFname,3);
                    }
                    else {
                        currChecksum = MD5Checksum.getMD5Checksum_len(fName, fileList.get(tmpFname).checksumlength);
                        Output.printTrace("len checksum:"+tmpFname+" len:"+fileList.get(tmpFname).checksumlength,3);
                    }
                }
                else {
                    // An untracked non-empty file is registered with size 0. Its stored checksum
                    // then equals currChecksum, so it is queued as SENDDATA and sent in full.
                    Output.printTrace("fileList does not contain file :"+tmpFname,3);
                    int checksumlength=-1;
                    long len = file.length();
                    try {
                        if( len >=  256) {
                            currChecksum = MD5Checksum.getMD5Checksum(tmpFname);
                            Output.printTrace("checksumorig: File: "+ tmpFname + " length:" + len, 3 );
                        }
                        else if(len > 0 && len < 256) {
                            currChecksum = MD5Checksum.getMD5Checksum_len(tmpFname, (int)len);
                            checksumlength=(int)len;
                            Output.printTrace("checksum: File: "+ tmpFname + " length:" +len , 3 );
                        }
                        else {
                            currChecksum = "0";
                            Output.printTrace("checksum0: File: "+ tmpFname + " length:" +len, 3 );
                        }
                    }
                    catch ( Exception e1 ) 
                    {
                        Output.printTrace( "onFileChange:Error while caliculating checksum of "+tmpFname, 1 );
                        e1.printStackTrace();
                    }

                    FileDetails fd  = new FileDetails();
                    fd.size = (long)0;
                    fd.currentOffset = (long)0;
                    fd.prevOffset = (long)0;
                    fd.chunkid = (long)1;
                    fd.chunkSize = (long)0;
                    fd.checksum = currChecksum ;
                    fd.checksumlength = checksumlength ;
                    fileList.put( tmpFname, fd );
                    Output.printTrace("fileList added file file :"+tmpFname , 3);
                }
            }
            else 
                currChecksum = "0";
        }
        catch( final Exception e ) {
            Output.printTrace("Error while caliculating checksum", 1 );
            e.printStackTrace();
        }

        // A null checksum here means hashing threw above.
        if( currChecksum == null ) {
            Output.printTrace("No checksum for the file " + fName , 3);
            return;
        }

        // An empty file that was never tracked reaches this point without an entry and stops here.
        if( !fileList.containsKey(fName) ) {
            Output.printTrace("Did not find the file " + fName , 3);
            return;
        }

        Output.printTrace("checksum of file before change=" + fileList.get( fName ).checksum , 3);
        Output.printTrace("checksum of file after change:" + currChecksum , 3);

        //compare the current checksum with the stored checksum
        if( currChecksum.equals( fileList.get( fName ).checksum ) ) {
            Output.printTrace("Content added to file " + fName, 3);
            queueEvent(file.lastModified(), fName+"~CHANGE~SENDDATA" );
        }
        else 
        {
            // If the file now has zero length then add it to filestimeorder map as EMPTYFILE
            if(file.length()==0 && fileList.get(fName).size >= 0) {
                // The path itself is the command argument, so onStop sends COMMAND:EMPTYFILE for
                // this path.
                queueEvent(file.lastModified(), fName+"~CHANGE~EMPTYFILE~"+fName );
                return;
            }

            // The file's own entry cannot match here, since its checksum was just found to differ,
            // so any match is another tracked path.
            for (Map.Entry<String, FileDetails> entry : fileList.entrySet()) {
                String key = entry.getKey();
                FileDetails value = entry.getValue();
                Output.printTrace("File Name = "+key, 3);
                Output.printTrace("File Size = "+value.size, 3);
                Output.printTrace("File Checksum = "+value.checksum, 3);

                //if file moved from / copied from another file then the checksums match
                if(currChecksum.equals(value.checksum))
                {
                    tMvFile = key;
                    break;
                }
            }
            //check if tMvFile null
            if( tMvFile != null )
            {
                // The stored checksum of fName is not updated, so later changes are still compared
                // against its earlier content.
                Output.printTrace("Move " + tMvFile + " to " + fName, 3);
                queueEvent(file.lastModified(), fName+"~CHANGE~MVFILE~"+tMvFile);
            }
            else 
            {
                Output.printTrace("Check sum of file " + fName + " not matched with any file", 3);
            }
        }
    }


    /**
     * Queues an ARCHIVE command naming the deleted path. The fileList entry is left in place.
     */
    @Override public void onFileDelete( final File file )
    {
        Output.printTrace( "File Delete: " + file.getAbsolutePath(), 3 );

        String fName = file.getAbsolutePath();
        // A file that no longer exists reports lastModified 0. Deletes in the same pass therefore
        // take consecutive keys from 0.
        queueEvent( file.lastModified(), fName+"~DELETE~ARCHIVE~"+fName );
    }

    /**
     * Replays the queued events in ascending key order, which is modification-time order with ties
     * kept in arrival order, and then empties the queue. For example,
     * "/x/b.log~CHANGE~MVFILE~/x/a.log" becomes sendCommandToReceiver("/x/a.log",
     * "COMMAND:MOVETO=/x/b.log"). Each event is split on "~", so a path containing "~" is misread.
     */
    @Override public void onStop( final FileAlterationObserver fao )
    {
        Output.printTrace("FileAlterationListenerImpl15: onStop. Dir/File No = "+cnt, 3 );

        Output.printTrace( "No of files changed = "+this.filesTMOrder.size(), 3 );

        for ( Map.Entry<Long, String> entry : this.filesTMOrder.entrySet() ) {
            Long key = entry.getKey();
            String value = entry.getValue();
            Output.printTrace( key+" => "+value , 3);
            String[] tokens = value.split("~");
            String fileName = tokens[0] ;
            File file = new File( fileName );
            // tokens[1] is the event kind and tokens[2] the action. For MVFILE, EMPTYFILE and
            // ARCHIVE, tokens[3] is the path the receiver should act on.
            if( tokens[1].equals("CREATE") ) 
            {
                if(tokens[2].equals("SENDDATA")) 
                {	
                    sendDataToReceiver( "create", fileName , file.length() );
                }
                else 
                {
                    if( tokens[2].equals("MVFILE") )
                    {
                        // The command goes to the old path, and its argument is the new location.
                        sendCommandToReceiver( tokens[3] , "COMMAND:MOVETO="+fileName );
                    }
                }
            }
            else 
            {
                if( tokens[1].equals("CHANGE") ) {
                    if( tokens[2].equals("SENDDATA") ) {
                        sendDataToReceiver( "change", fileName , file.length() );
                    }
                    else 
                    {
                        if( tokens[2].equals("MVFILE") )
                            this.sendCommandToReceiver( tokens[3] , "COMMAND:MOVETO="+fileName );
                        else if(tokens[2].equals("EMPTYFILE"))
                            this.sendCommandToReceiver( tokens[3] , "COMMAND:EMPTYFILE="+tokens[3] );		
                    }
                }
                else 
                {
                    if( tokens[1].equals("DELETE") ) {
                        // For deletes, the path appears both as the target and inside the command
                        // text.
                        this.sendCommandToReceiver(  tokens[3] , "COMMAND:ARCHIVE="+tokens[3] );
                    }
                }
            }
        }

        //empty the map
        filesTMOrder.clear();	
    }

    /**
     * Registers a file with the current length as both size and chunkSize, so a later change sends
     * only bytes beyond it; a create still resets to 0. Checksum tiers match the constructor's,
     * except that an empty file keeps checksum "0" and checksumlength -1 instead of a zero-byte
     * hash. A hashing failure also leaves "0".
     */
    public void addFileToFilesList( final File file )
    {
        String fName = file.getAbsolutePath();

        FileDetails fd = new FileDetails();

        String checksum = "0";
        int len=-1;

        try
        {
            if(file.length() >= 256)
                checksum = MD5Checksum.getMD5Checksum(fName);
            else if(file.length() > 0 && file.length() < 256) {
                checksum = MD5Checksum.getMD5Checksum_len(fName, (int)file.length());
                len=(int)file.length();
            }
        }
        catch ( Exception e1 ) 
        {
            Output.printTrace( "Error while caliculating checksum of " + file, 1 );
            e1.printStackTrace();
        }
        //populate fd
        fd.size = file.length();
        fd.currentOffset = (long)0;
        fd.prevOffset = (long)0;
        fd.chunkid =(long) 1;
        fd.chunkSize = file.length();
        fd.checksum = checksum ;
        fd.checksumlength = len ;
        //add fd to fileList
        fileList.put( fName, fd );

        Output.printTrace("File added:"+fName+" len:" +len , 3);

    }

    /**
     * Stores an event under the first free key at or after time. For example, three events at 1000
     * take keys 1000, 1001 and 1002. A later event whose real time is 1001 then moves to 1003.
     */
    private void queueEvent( long time, String event )
    {
        // Events with equal timestamps keep their own entries, in arrival order.
        while( this.filesTMOrder.containsKey( time ) ) time++;
        this.filesTMOrder.put( time, event );
    }
}
