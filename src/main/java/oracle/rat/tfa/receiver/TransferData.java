/*
 * Receives serialized TFAMessage objects from an SSL socket or a given stream and handles each one
 * in turn. A message without args carries file data and is forwarded through SendToKafka.send
 * together with the offsets, chunk details, file type and FileEntity times. A message with args is
 * a command that processCommand parses to move, empty or archive a file under
 * repository/receiver/<source>. Every command path is checked with isInsideDir before use, and
 * archiveFile moves an existing file into a dated backup folder beside it.
 */
package oracle.rat.tfa.receiver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.util.Output;

import org.apache.commons.io.FileUtils;

/**
 * This class reads TFAMessage objects from a stream and either sends
 * them to kafka or processes the command they carry.
 * 
 *
 */
public class TransferData {
    BufferedReader in;

    private SSLSocket socket = null;
    private InputStream is;

    /**
     * Used when reading from a socket; start then reads from the socket's input stream.
     */
    public TransferData(SSLSocket socket){
        this.socket = socket;
    }
    
    /**
     * Used when the stream is already open; start prefers this stream over the socket whenever it
     * is set.
     */
    public TransferData(InputStream is) {
        this.is = is;
    }
    
    public void start() {
    	
        ObjectInputStream din = null;
        try{
            din =  new ObjectInputStream(is != null ? is : socket.getInputStream());
            // Only the classes a TFAMessage is made of are read; any other class is refused.
            din.setObjectInputFilter(ObjectInputFilter.Config.createFilter(
                    "oracle.rat.tfa.receiver.TFAMessage;oracle.rat.tfa.entity.FileEntity;oracle.rat.tfa.entity.Host;java.lang.*;java.util.*;!*"));
            Output.printTrace("running consumer", 3);
            boolean running = true;
            // running is never set to false, so the loop ends only when a call outside the
            // per-message catch throws, for example readObject at end of stream when the sender
            // closes.
            while(running){
            	Output.printTrace("SendToKafka: waiting for message",3);
                // readObject blocks until the next object arrives.
                TFAMessage tm = (TFAMessage)din.readObject();
            	Output.printTrace("Source of data received: " + tm.source, 3);
            	Output.printTrace("File name for which data received: " + tm.name, 3);
            	if (tm.value !=null) Output.printTrace("Length of Mesage=" + tm.value.length(),3);
                // Usage is logged per source by the character length of the value; messages with
                // no value are not counted.
                if (tm.value != null) RRepositoryManager.logClientUsage(tm.source, tm.value.length(), tm.name);
            	Output.printTrace("Action = " + tm.args, 3);
            	if (running) {
                try {
                    // A per-message try keeps one failed send or command from stopping the loop:
                    // the error and file name are logged and reading continues.
                    if(tm.args==null){
                    	if(tm.fe != null) {
                    		FileEntity fe = tm.fe;
                    		java.util.Date firsttime = fe.getFirstTime();
                    		java.util.Date lasttime = fe.getLastTime();
                    		java.util.Date lastmodified = fe.getLastModified();
                    		Long filesize = fe.getFileSize();
                    		// A missing FileEntity time or size is passed as the text "Null", and
                    		// all four are passed that way when the message has no FileEntity.
                    		String strfirsttime = (firsttime == null)?"Null":firsttime.toString();
                    		String strlasttime = (lasttime == null)?"Null":lasttime.toString();
                    		String strlastmodified = (lastmodified == null)?"Null":lastmodified.toString();
                    		String strfilesize = (filesize == null)?"Null":filesize.toString();
                    		SendToKafka.send(tm.source,tm.name,tm.value,tm.currentOffset, tm.prevOffset, tm.chunkid, tm.chunkSize, tm.args,tm.filetype,strfirsttime,strlasttime,strlastmodified, strfilesize);

                    	}
                    	else
                    	{
                    		SendToKafka.send(tm.source,tm.name,tm.value,tm.currentOffset, tm.prevOffset, tm.chunkid, tm.chunkSize, tm.args,tm.filetype,"Null","Null","Null","Null");

                    	}
                    	
                    	Output.printTrace("SendToKafka done",3);
                    } else {
                        processCommand(tm.source,tm.name,tm.args);
                    }
                }catch(Exception ec){
                    System.out.println("TransferData: Failed to send Data to Kafka.");
                    ec.printStackTrace();
                    System.out.println("Failed File Name: " +tm.name);
                }
                
                continue;
            	}
            	String path = RGlobal.kvStr.get("r.repository") + File.separator  + new String(tm.name);
            	if (!isInsideDir(RGlobal.kvStr.get("r.repository"), path)) {
            		Output.printTrace("Path outside repository: " + path, 1);
            		continue;
            	}
            	File file = new File(path);
            	if (!file.getParentFile().exists()) file.getParentFile().mkdirs();
            	FileOutputStream fout = new FileOutputStream(file);
            	PrintWriter pw = new PrintWriter(fout,true);
            	
            	pw.println(new String(tm.value));
            }
        }
        catch(Exception ec) {
            Output.printTrace("Error in transfer data",1);
            System.out.println("Error in transfer data");
            ec.printStackTrace();
        }
    }
               
       public void processCommand(String source, String file, String cmd) {
           // The command must read COMMAND:ACTION=value; for "COMMAND:MOVETO=b.log" the action is
           // MOVETO and the value is b.log. Any other first part is ignored silently. A command
           // with no second part or no "=" throws here, before the try, and the exception reaches
           // the per-message catch in start.
           String lines[] = cmd.split(":");
           if(!lines[0].equals("COMMAND"))
               return;
           String move[]=lines[1].split("=");
           String action = move[0];
           
           String value = move[1];
           try{
                String receiverDir = RGlobal.kvStr.get("r.repository") + File.separator + "receiver";
                // MOVETO renames this message's file to value within the same source folder. An
                // existing file at the target name is archived first, because FileUtils.moveFile
                // fails when the destination exists.
                if(action.equals("MOVETO")){
                    String fileName = RGlobal.kvStr.get("r.repository") + File.separator + "receiver"+File.separator + source + File.separator + value;
                    String file_actual = RGlobal.kvStr.get("r.repository") + File.separator + "receiver"+File.separator + source + File.separator + file;
                    if(!isInsideDir(receiverDir, fileName) || !isInsideDir(receiverDir, file_actual)){
                        Output.printTrace("Path outside receiver directory in command " + cmd,1);
                        return;
                    }
                    Output.printTrace("Move file " + file_actual + " to " + fileName,3);
                    archiveFile(source, fileName);
                    FileUtils.moveFile(new File(file_actual), new File(fileName));
                }else if(action.equals("EMPTYFILE")){
                	String fileName = RGlobal.kvStr.get("r.repository") + File.separator  + "receiver" + File.separator + source + File.separator + file;
                	if(!isInsideDir(receiverDir, fileName)){
                		Output.printTrace("Path outside receiver directory in command " + cmd,1);
                		return;
                	}
                	// Opening a PrintWriter truncates the file to zero length, creating it if
                	// absent, and closing it at once leaves it empty.
                	new PrintWriter(fileName).close();
                }else if(action.equals("ARCHIVE")){
                    String fileName = RGlobal.kvStr.get("r.repository") + File.separator + "receiver" + File.separator + source + File.separator + file;
                    if(!isInsideDir(receiverDir, fileName)){
                        Output.printTrace("Path outside receiver directory in command " + cmd,1);
                        return;
                    }
                    archiveFile(source, fileName);
                }else{
                    Output.printTrace("Unknown Command " + cmd,1);
                }
           }catch(Exception ec){
                Output.printTrace("Failed to process command " + cmd,1);
                ec.printStackTrace();
                
           }
           
        }
               
        /**
         * Compares canonical paths, so ".." segments and symbolic links are resolved first. A
         * separator is appended to the base, so /repo/receiver2 is not counted as inside
         * /repo/receiver, and the base directory itself does not count as inside either. Throws
         * IOException if a path cannot be made canonical, which the caller's catch handles.
         */
        private static boolean isInsideDir(String baseDir, String path) throws IOException {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        }

        /**
         * Moves an existing file into tfar_bkp_<yyyyMMdd> next to it, named by today's local date,
         * and creates that folder when needed; a missing file is only logged. For
         * receiver/h1/a.log the result is receiver/h1/tfar_bkp_<yyyyMMdd>/a.log. A move error,
         * such as a file of that name already archived today, is logged and not rethrown.
         */
        public void archiveFile(String source, String fileName){
            Output.printTrace("File to archive " + fileName,3);
            try{
                if(new File(fileName).exists()){
                    
                    SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
                    Date today = new Date();
                    String sToday = df.format(today);
                    String bkpfolder = new File(fileName).getAbsoluteFile().getParent()+File.separator+"tfar_bkp_"+sToday;
                    File fbkp = new File(bkpfolder);
                    if(!fbkp.exists()){
                        fbkp.mkdirs();
                    }
                    FileUtils.moveFileToDirectory(new File(fileName), fbkp, true);
                    Output.printTrace("Archived the file " + fileName,3);

                }else{
                    Output.printTrace("Not archived the file " + fileName,3);
                }
            }catch(Exception ec){
                Output.printTrace("Failed to archive file " + fileName,1);
                ec.printStackTrace();
            }
        }
	}
