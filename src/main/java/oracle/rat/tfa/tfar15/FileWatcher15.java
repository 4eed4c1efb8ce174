/*
 * Watches a single file on a timer and streams any bytes appended to it as TFAMessage objects over
 * a shared ObjectOutputStream. Each run compares the file's modification time with the value from
 * the last check, and on a change sendDataToKafka sends the part of the file between the last
 * recorded length and the current one. Recorded lengths live in fileList, keyed by host name plus
 * path; readFileList loads them from filelist.properties in the working directory and dumpFileList
 * writes them back, which lets a restart resume where the previous run stopped.
 */
package oracle.rat.tfa.tfar15;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.Map;
import java.util.Properties;
import java.util.TimerTask;
import java.util.TreeMap;

import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.receiver.TFAMessage;
import oracle.rat.tfa.util.Output;

/**
 * This class implements FileWatcher for files only  
 *
 */
public class FileWatcher15 extends TimerTask {    
	private long timeStamp;
	private File file;
	public String hostName;
	public String topic;
	public TreeMap<String,Long> fileList;
	public ObjectOutputStream oos;	
	public FileWatcher15( File file,String topic,ObjectOutputStream oos ) {
		this.file = file;		
		this.topic=topic;     
		this.oos=oos;
		// Starting from the current modification time means existing content is sent only after
		// the file changes again.
		this.timeStamp = file.lastModified();	
		readFileList();
		Host h=new Host(); 			
		hostName=h.getHostname().trim();     

	} 
	/**
	 * Loads the lengths already sent, saved by dumpFileList, so a restart sends only what was
	 * added since; without the file, fileList starts empty and the first send covers the file
	 * from offset 0.
	 */
	public void readFileList(){   
		TreeMap<String,Long> fl = new TreeMap<String,Long> ();
		Properties prop = new Properties();    
		InputStream input = null;
		try {
			input = new FileInputStream("filelist.properties");
			prop.load( input );
			for (String key : prop.stringPropertyNames()) fl.put(key, Long.valueOf(prop.getProperty(key)));
		} catch ( Exception e ) {
			System.out.println("Read Error");
		} finally {
			if ( input != null ) try { input.close(); } catch ( Exception e ) {}
		}		
		fileList = new TreeMap<String,Long>(fl);
	}
	public void dumpFileList(){
		Map<String,Long> SortedMap = new TreeMap<String, Long>(fileList);		
		Properties prop = new Properties();
		for (Map.Entry<String, Long> entry : SortedMap.entrySet()) {
			prop.put( entry.getKey(), entry.getValue().toString() );
		}
		OutputStream output = null;         
		try {
			output = new FileOutputStream("filelist.properties");
			prop.store(output, null);   
		}catch ( Exception e ) {
			System.out.println("Dump Error " + e.getMessage() );
		} finally {
			if ( output != null ) try { output.close(); } catch ( Exception e ) {}
		}
	}
	public void sendDataToKafka(String TID ,String source ,long fLen) {     
		// Example key: host "node1" and /var/log/a.log give "node1-/var/log/a.log".
		String eKey = hostName+ "-" + source;        
		String fileContent=null;
		byte[] buffer=null;
		RandomAccessFile aFile=null;   
		long prevLen=0;  
		if( fileList.containsKey(eKey) ) {   
			prevLen=fileList.get(eKey);     
		}  
		// The new length is recorded before any data is sent. When the file has shrunk, dataLen is
		// negative, so nothing is sent but the smaller length is still stored.
		fileList.put(eKey,fLen); 
		TFAMessage m; 
		Output.printTrace("Source: " + this.hostName,3 ); 
		try {   
			aFile = new RandomAccessFile( source , "r");   
			int bufferSize = 512 * 1024 ; 
			long dataLen = 0; 
			CharsetDecoder decoder = Charset.defaultCharset().newDecoder()
				.onMalformedInput(CodingErrorAction.REPLACE)
				.onUnmappableCharacter(CodingErrorAction.REPLACE);
			ByteBuffer pending = ByteBuffer.allocate(0);
			// Reads in slices of up to 512 KiB. For fLen 1,200,000 and prevLen 0 that gives
			// 524,288, then 524,288, then a final 151,424.
			dataLen = fLen - prevLen; 
			while ( dataLen > 0 ) {         
				aFile.seek(prevLen);        
				if ( dataLen < bufferSize ) bufferSize = (int)dataLen;       
				buffer = new byte[bufferSize];     
				aFile.readFully(buffer);
				// Bytes the decoder couldn't finish in the previous slice, such as a split
				// multi-byte character, are placed in front of the new slice.
				ByteBuffer in = ByteBuffer.allocate(pending.remaining() + bufferSize);
				in.put(pending).put(buffer).flip();
				CharBuffer out = CharBuffer.allocate((int)(in.remaining() * decoder.maxCharsPerByte()) + 1);
				// Only the final slice tells the decoder that input ends, so leftover bytes are
				// replaced there instead of being carried forward.
				boolean last = ( bufferSize == dataLen );
				decoder.decode(in, out, last);
				if ( last ) decoder.flush(out);
				out.flip();
				fileContent = out.toString(); 
				pending = in;
				Output.printTrace("\nContent Length:" + fileContent.length(),3 ); 
				Output.printTrace("\nFile Content:" + fileContent,3 ); 
				m= new TFAMessage(this.hostName,source,fileContent);
				oos.writeObject(m);
				// reset clears the stream's record of objects already written, so each message is
				// sent in full and earlier messages are not held by the stream.
				oos.reset();  
				prevLen+= bufferSize; 
				dataLen = fLen - prevLen; 
			}			
		}
		catch (Exception e) {
			System.out.println("Send Error " + e.getMessage() );
		}
		finally {
			if ( aFile != null ) try { aFile.close(); } catch (Exception e) {}
		}
	}    
	public void onChange( File file ) {
		sendDataToKafka(new String("change"),file.getAbsolutePath(),file.length() );    
	}   
	public final void run() {
		long timeStamp = file.lastModified(); 
		// Only a change in modification time triggers a send; the length passed on is read at that
		// moment.
		if( this.timeStamp != timeStamp ) {
			this.timeStamp = timeStamp;
			onChange(file); 
		}
	}    
}
