/*
 * Receives batches of text lines that mix tagged header lines with content, and stores the content
 * under a per-node directory in the receiver repository. Header lines such as NODENAME, FILENAME
 * and the offset or chunk tags fill one shared TFARRecordInfo. FILENAME opens the output file,
 * COMMAND can rename it, and each line matching no tag is appended and triggers a record write.
 * Every path built from a node or file name is checked to stay inside its base directory. One
 * instance exists per process, and it starts the indexer thread as soon as it is created.
 */
package oracle.rat.tfa.receiver;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.rat.tfa.util.Output;

import org.apache.commons.io.FileUtils;

public class MessageConsumer{
	
    /// Header line patterns
	Pattern pattern_h 			= Pattern.compile("^NODENAME:(.*)");
	Pattern pattern_f 			= Pattern.compile("^FILENAME:(.*)");
	Pattern pattern_dft 		= Pattern.compile("^FIRSTTIME:(.*)");
	Pattern pattern_dlt 		= Pattern.compile("^LASTTIME:(.*)");
	Pattern pattern_dlm 		= Pattern.compile("^LASTMODIFIED:(.*)");
	Pattern pattern_fs 		    = Pattern.compile("^FILESIZE:(.*)");
	Pattern pattern_a 			= Pattern.compile("^COMMAND:(.*)");
	Pattern pattern_co 			= Pattern.compile("^CURRENTOFFSET:(.*)");
	Pattern pattern_po 			= Pattern.compile("^PREVOFFSET:(.*)");
	Pattern pattern_cid 		= Pattern.compile("^CHUNKID:(.*)");
	Pattern pattern_csize 		= Pattern.compile("^CHUNKSIZE:(.*)");
	Pattern pattern_ftype 		= Pattern.compile("^FILETYPE:(.*)");
    
	/**
	 * Singleton holder; stays null until getInstance first runs, so get_Instance returns null
	 * before that.
	 */
	public static MessageConsumer instance = null;
	
	// Control Params
	String tfarReposLocation = null;
    Deque<String> sharedQueue;
    private IndexerReceiverApache receiverRunnable;
    
    /**
     * One record per instance, so header values persist across lines and across process calls
     * until a later header overwrites them.
     */
    TFARRecordInfo   tfar = null; 
    Thread tfar_indexer = null;
    public String tfa_home                = null ;

	/**
	 * Builds the record and the receiver runnable, then starts the indexer thread at once, so
	 * construction has that side effect.
	 */
	private MessageConsumer(String tfarReposLocation, MetadataSearcher msearcher, String receiverDir, String tfa_home)
	{
	    this.tfarReposLocation = tfarReposLocation;
	    this.tfa_home          = tfa_home;
	    tfar                   = new TFARRecordInfo(tfa_home);
	    
	    receiverRunnable = new IndexerReceiverApache(tfa_home, msearcher, receiverDir);
        tfar_indexer     = new Thread(receiverRunnable);
        
        Output.printTrace("MessageConsumer created", 3);
        Output.printTrace("MessageConsumer - Starting indexer", 3);
        tfar_indexer.start();  
	}
	
	/**
	 * Only the first call creates the instance; arguments given to later calls are ignored.
	 */
	public static MessageConsumer getInstance(String tfarReposLocation, MetadataSearcher msearcher, String receiverDir, String tfahome)
	{
	    if(instance == null )
	    {
	        instance =  new MessageConsumer(tfarReposLocation, msearcher, receiverDir, tfahome);
	    }
	    
	    return instance;
	}
	
	public static MessageConsumer get_Instance()
    {
        return instance;
    }
	   
	/**
	 * Walks the lines in order, so a FILENAME header must come before the content it names and
	 * NODENAME before FILENAME, since the file path is built from the current node name.
	 */
	public void process(ArrayList lines)  
	{
	    String     line    = null;
	    String     nodeName = null;
	    String     overallFilename = null;
	    String     realFilename = null;
	    String     attrche = "0";
	    String     attrcpr = "0";
	    String     attrv = "0";
	    String     attrbs= "0";
	    String     attrth = "0";
        BufferedWriter  bffw = null;
        FileWriter ffw;
        PrintWriter wtr = null;
	    
	    // Each line is handled in its own try, so a failing line is logged and the loop goes on
	    // with the next one.
	    Iterator iter = lines.iterator();
	    while(iter.hasNext())
	    {
	        line = null;	      
	    	Matcher m;
	    	try
	    	{	
	    	    line = (String)iter.next();
		    	if((m = pattern_h.matcher(line)).find())    // NODE NAME
		    	{
		    		nodeName    = m.group(1);   	
		    		// Only the part before the first comma is kept: "NODENAME:node1,x" gives
		    		// "node1".
		    		String[] parts = nodeName.trim().split(",");
		    		nodeName = parts[0];   	
		    		
		    		tfar.nodename = nodeName;
		    		
		    		String receiverBase = RGlobal.kvStr.get("r.repository") + File.separator + "receiver";
		    		// Throws if the node name resolves outside the receiver base; the catch below
		    		// logs it and the directory is not created.
		    		File f = checkInside(receiverBase, new File(receiverBase + File.separator + nodeName));
		            if(!f.exists())
		            {
		                f.mkdirs();
		                Output.printTrace("Directory Created: "+f, 3);
		            }
		            
		    	}
		    	else if((m = pattern_f.matcher(line)).find())    // FILE NAME
		    	{
		    		overallFilename = m.group(1);  
		    		realFilename = overallFilename;
		    		tfar.filename = realFilename;
		    		Output.printTrace("+-+-+-+-+-+-+-+ File Name: "+realFilename, 3);
	
		    		File f = receiverFile(nodeName, overallFilename);
	
		    		tfar.tfarfile = f.getAbsolutePath();
		    		
		    		if(!f.getParentFile().exists())
		            {
		                f.getParentFile().mkdirs();	                
		            }
		    		// Closes the writer of the previous file before switching; FileWriter opens in
		    		// append mode, so content adds to an existing file.
		    		if(wtr != null)
		    		    wtr.close();
		    		ffw = new FileWriter(f, true);
		            bffw = new BufferedWriter(ffw);  
		            wtr = new PrintWriter(bffw);
	
		    	}
		        else if((m = pattern_a.matcher(line)).find())    // COMMAND
		        {
		            String command = m.group(1);
		            
		            tfar.command = command;
		            
		            if (command != null)
		            {
		                // Expects "MOVETO=newname"; without an "=" the index 1 access throws and
		                // the catch below logs the line.
		                String[] commandandfile = command.split("=");
		                String cmd        = commandandfile[0].trim();
		                String newfilename = commandandfile[1].trim();
		                
		                if(cmd.equals("MOVETO"))
		                {
		                    String newFileFullPath = receiverFile(nodeName, newfilename).getPath();
		                    String oldFileFullPath = receiverFile(nodeName, overallFilename).getPath();
		                    
		                    // An existing target is first moved into a dated "tfar_bkp_yyyyMMdd"
		                    // folder beside it, since FileUtils.moveFile fails when the
		                    // destination exists.
		                    if(new File(newFileFullPath).exists())
		                    {
		                        
		                        // The stamp is year, month, day.
		                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
		                        java.util.Date date = new java.util.Date();
		                        String datetoWrite = dateFormat.format(date);
	
		                        String parentPath = new File(newFileFullPath).getAbsoluteFile().getParent();
		                        
		                        // The backup directory "tfar_bkp_..." is a child of the parent.
		                        File bkpDir = new File(parentPath+File.separator+"tfar_bkp_"+datetoWrite);
                                
                                if(!(bkpDir.exists()))
                                    bkpDir.mkdirs();
                                
                                // false means do not create the directory; it was made just above.
                                FileUtils.moveFileToDirectory(new File(newFileFullPath), bkpDir, false);	                            
		                    } 
		                    
		                    FileUtils.moveFile(new File(oldFileFullPath), new File(newFileFullPath));
		                }
		            }
		        }
		        else if((m = pattern_co.matcher(line)).find())  // current offset
		        {
		            String attr11 = m.group(1);
		            
		            tfar.currentoffset = attr11;
		        }
		        else if((m = pattern_po.matcher(line)).find())  // previous offset
		        {
		            String attr11 = m.group(1);
		            
		            tfar.prevoffset = attr11;
		        }
		        else if((m = pattern_cid.matcher(line)).find())  // chunk id
		        {
		            String attr11 = m.group(1);
		           
		            tfar.chunkid = attr11;
		        }
		        else if((m = pattern_csize.matcher(line)).find())  // chunk size
		        {
		            String attr11 = m.group(1);
		            
		            tfar.chunksize = attr11;
		        }
		        else if((m = pattern_ftype.matcher(line)).find())  // filetype
		        {
		            String attr11 = m.group(1);
		            
		            tfar.filetype = attr11;
		        }
		        else if((m = pattern_dft.matcher(line)).find())
		        {
		            tfar.firsttime = m.group(1);
		        }
		        else if((m = pattern_dlt.matcher(line)).find())
                {
                    tfar.lasttime = m.group(1);
                }
		        else if((m = pattern_dlm.matcher(line)).find())
                {
                    tfar.lastmodified = m.group(1);
                }
		        else if((m = pattern_fs.matcher(line)).find())
                {
                    tfar.filesize= m.group(1);
                }
		        else
		    	{
		        	// Content line: append to the current file and record its info
		        	wtr.print(line);
	
		            wtr.close();
		            
		            
		            tfar.write_to_file();
		             
		        	// Starts the indexer thread only when the runnable's started flag is false,
		        	// then sets the flag.
		        	if(!receiverRunnable.started)
		            {
		                receiverRunnable.started = true;
		                Output.printTrace("MessageConsumer - Starting indexer", 3);
		                tfar_indexer.start();
		            } 
		    	}
	    	}
	    	catch (Exception e)
	    	{
	    		Output.printTrace("MessageConsumer:Error processing Content="+line, 4);
	    		e.printStackTrace();
	    	}
	    } 
	    // Closes whichever writer is still open after the last line.
	    if(wtr != null)
	        wtr.close();
	        	
	}

	/**
	 * Resolves repository/receiver/node/file from the "r.repository" setting, checking the node
	 * directory against the receiver base and the file against the node directory.
	 */
	private File receiverFile(String nodeName, String fileName) throws IOException
	{
	    String receiverBase = RGlobal.kvStr.get("r.repository") + File.separator + "receiver";
	    String nodeBase = receiverBase + File.separator + nodeName;
	    checkInside(receiverBase, new File(nodeBase));
	    return checkInside(nodeBase, new File(nodeBase + File.separator + fileName));
	}

	/**
	 * Canonical paths resolve "..", "." and symbolic links before the prefix test, so
	 * "node1/../../x" fails; returns f unchanged when it lies inside basePath.
	 */
	private static File checkInside(String basePath, File f) throws IOException
	{
	    Path base = new File(basePath).getCanonicalFile().toPath();
	    if(!f.getCanonicalFile().toPath().startsWith(base))
	    {
	        throw new IOException("Path outside " + basePath + ": " + f);
	    }
	    return f;
	}

	/**
	 * Terminates the receiver runnable, then stops the record.
	 */
	public void stopReceiver()
    {
        receiverRunnable.terminate();
        tfar.stop();
        System.out.println("MC stopping");
    }
}
