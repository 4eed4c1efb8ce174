package oracle.rat.tfa.tfar15;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.TFADirectoryManager;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.receiver.RGlobal;
import oracle.rat.tfa.receiver.SetOps;
import oracle.rat.tfa.type.DirectoryMappingType;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;

import org.apache.commons.io.monitor.FileAlterationMonitor;
import org.apache.commons.io.monitor.FileAlterationObserver;

/**
 * Watches the directories from TFADirectoryManager and the single files given to it, and streams
 * changes over one authenticated socket. The monitor, socket and streams are static and shared by
 * every instance, so constructing a new instance replaces the connection used by all.
 */
public class FileMonitor15 implements Runnable {

	boolean dir_monitor=false;
	boolean file_monitor=false;
	private String topic;
	private String hostkey;
	private int port;
	private List<String> files;
	public static boolean keeprunning;
	public boolean is_restart; 
	/**
	 * A single monitor for the JVM. run() stops it, adds observers and starts it again.
	 */
	public static final FileAlterationMonitor monitor= new FileAlterationMonitor();  
	public static SSLSocket socket=null;
	public static OutputStream os;
	public static ObjectOutputStream oos;  

	public FileMonitor15(){	
	}
	/**
	 * Constructor for FileMonitor15	  
	 * @param topic on which communication is going to happen
	 * @param files list of files/directories to monitor
	 * @param port consumer port to connect to
	 * @param hostkey host key used for the authenticated connection
	 * @param is_restart boolean value is this a FileMonitor setup for the start or restart of TFA Agent
	 */
	public FileMonitor15(String topic,List<String> files,int port,String hostkey,boolean is_restart){		
		this.topic=topic;
		this.files = new ArrayList<String>(files);
		this.is_restart=is_restart;
		keeprunning =true;
		this.port=port;	
		this.hostkey=hostkey;
		try{
			Properties prop = null;
			prop = Properties.getInstance();
			String trustStore = prop.trustStore;
			String trustStorePass = prop.trustStorePassword;
			socket=SocketManager.getAuthenticatedSocketConnectionR(topic,port,hostkey);
			if(null == socket){
				System.out.println("Unable to connect to node"+ topic);
				Output.printTrace("Unable to connect to node"+ topic,1);
			}
			else{
				Host h=new Host(); 			
				String nodename=h.getHostname().trim();
				nodename=nodename.trim();
				os=socket.getOutputStream();
				PrintWriter pw =new PrintWriter(os,true);
				// The peer expects this text handshake line before the serialized objects. The
				// ObjectOutputStream must be created after it, because its constructor writes a
				// stream header.
				pw.println(nodename+":"+"transferdata");
				os.flush();
				oos= new ObjectOutputStream(os);
				oos.reset(); 
			}
		}catch (Exception e){					
			System.out.println("Error in connection..");
		}
	}
	/**
	 * Constructor for FileMonitor15
	 * @param topic on which communication is going to happen
	 * @param port consumer port to connect to
	 * @param hostkey host key used for the authenticated connection
	 * @param is_restart boolean value is this a FileMonitor setup for the start or restart of TFA Agent
	 */
	public FileMonitor15(String topic,int port,String hostkey,boolean is_restart){		
		this.topic=topic;
		this.files = new ArrayList<String>();
		this.is_restart=is_restart;
		this.port=port;
		this.hostkey=hostkey;
		keeprunning =true;
		try{
			Properties prop = null;
			prop = Properties.getInstance();
			String trustStore = prop.trustStore;
			String trustStorePass = prop.trustStorePassword; 
			socket=SocketManager.getAuthenticatedSocketConnectionR(topic,port,hostkey);
			if(null == socket){
				System.out.println("Unable to connect to node"+ topic);
				Output.printTrace("Unable to connect to node"+ topic,1);

			}
			else{
				Host h=new Host(); 			
				String nodename=h.getHostname().trim();
				nodename=nodename.trim();
				os=socket.getOutputStream();
				PrintWriter pw =new PrintWriter(os,true);
				pw.println(nodename+":"+"transferdata");
				os.flush();
				oos= new ObjectOutputStream(os);
				oos.reset(); 
			}
		}catch (Exception e){					
			System.out.println("Error in connection..");
		}
		// On reconnect, existing observers are kept. Their directories are listed in files, and
		// each listener is repointed to the new oos so events go to the new socket.
		for(FileAlterationObserver observer:monitor.getObservers()){			
			String dirname=observer.getDirectory().getPath();			
			files.add(dirname);
			Output.printTrace("resetAndStartMonitor:adding dir "+dirname,1);
			for(FileAlterationListenerImpl15 l:(Iterable<FileAlterationListenerImpl15>)(Iterable)observer.getListeners()){			
				Output.printTrace("listener resetAndStartMonitor:"+"for "+dirname,3);			
				l.oos=oos;				
			}
		}

	}
	/**
	 * run method to setup FileMonitor/DirMonitor, will be called by thread
	 */
	public void run(){
		int total=0;
		Thread.currentThread().setName("FileMonitor15");
		Output.printTrace("No of Dirs/files to monitor="+files.size(),3);

		RGlobal.activeFAMThreads.put(topic+"_"+"monitor",monitor);
		dir_monitor=true;
		boolean start=true;
		Map<String,Map<File,String>> dirs=null;
		// Each pass monitors only directories not already observed. When nothing is new, the loop
		// sleeps 30 s, so mapping changes are picked up within about that interval.
		while(keeprunning){ 
			// calculate whether anything has changed in the directories mapping compared to current mapping
			files = get_additional_directories();

			// Only on the first pass of a restart is the new-directory list replaced by the
			// directories saved in producer_files.prop. Their saved file entries are passed to the
			// listeners.
			if (is_restart && start){
				// Since this is a restart call, reload the previously monitored directories
				String dirs_file=Properties.tfaHome+File.separator+"internal"+File.separator+"producer_files.prop";			 
				dirs = get_dir_details(new File(dirs_file));
				files = new ArrayList<String>();
				// Monitor all directories that were monitored previously
				files.addAll(dirs.keySet());		
			}	
			if (files.size()>0){
				/*			
			 * If your code changes the contents of your directory to monitor, 
			 * you may need to stop the monitor, change the files and restart monitor. 
			 * Don't just add or remove files and directories to/from the directories 
			 * you are watching. If you don't stop the monitor first before changing files
			 * and directories, you may get inconsistent/random results.
			*/ 
				try {
					// The monitor must be stopped before observers are added; the first pass has
					// nothing running yet.
					if(!start)monitor.stop();
				} catch (Exception e) {
					System.out.println("File Monitor thread exception in "+"start");			
					e.printStackTrace(System.out);
				}			
				for (int i=0;i<files.size();i++) {
					try {
						Output.printTrace("Watching "+files.get(i),3);				
						if(new File(files.get(i)).isFile()){
							// Plain files are polled once a second by a Timer rather than by an
							// observer. Each timer is registered under topic_index.
							FileWatcher15 fw= new FileWatcher15(new File(files.get(i)),topic,oos);	
							java.util.Timer timer = new java.util.Timer();
							RGlobal.activeThreads.put(topic+"_"+i,timer);
							timer.schedule(fw,new Date(),1000);
							file_monitor=true;
							total++;		
						}	else{
							File f=new File(files.get(i));
							File[] listed=f.listFiles();
							total=total+(listed==null?0:listed.length);
							FileAlterationObserver observer = new FileAlterationObserver(f);
							FileAlterationListenerImpl15 listener=null;
							if(is_restart && start)
								listener = new FileAlterationListenerImpl15(topic,oos,f,i,dirs.get(files.get(i)),socket,port,hostkey);							
							else 
								listener = new FileAlterationListenerImpl15(topic,oos,f,i,null,socket,port,hostkey);								
									
							Output.printTrace("FileAlterationListenerImpl15: created on dir"+f,3);
							// onStop is called before the observer is attached, presumably to set
							// the listener's initial state.
							listener.onStop(observer);
							observer.addListener(listener);
							monitor.addObserver(observer);
							dir_monitor=true;	
						}
					} catch (Exception e) {
						System.out.println("Failed to monitor "+files.get(i));			
						e.printStackTrace(System.out);
					}					
				}
				try {
					monitor.start();
					start=false;
				} catch (Exception e) {
					System.out.println("File Monitor thread exception in "+"start");			
					e.printStackTrace(System.out);
				}
			}else{
				try {
					Thread.sleep(30000);
				} catch (InterruptedException e) {
					System.out.println("File Monitor thread iterrupted");			
					e.printStackTrace(System.out);
				}

			}			

		}

		// Reached only after keeprunning turns false.
		System.out.println("Starting monitor. CTRL+C to stop.");
		Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
			public void run() {
				try {
					System.out.println("Stopping monitor.");
					monitor.stop();
				} catch (Exception e) {
					e.printStackTrace(System.out);
				}
			}
		}));

	}
	/**
	 * 
	 * @return The SetDifference between the global directories list and the directories already monitored.
	 */
	public List<String> get_additional_directories(){
		Iterator<FileAlterationObserver> file_list=FileMonitor15.monitor.getObservers().iterator();
		Set<String> previous_dirs = new HashSet<String>();
		while(file_list.hasNext()){
			FileAlterationObserver f=file_list.next();
			previous_dirs.add(f.getDirectory().getPath());
		}
		Output.printTrace("Previous startproducer:"+ previous_dirs,3);
		Vector<DirectoryMappingType> dms = new Vector<DirectoryMappingType>();		
		dms = TFADirectoryManager.getDirectoryMappings();
		List<String> curr_dirs= new ArrayList<String>();
		Set<String> curr_dir_set = new HashSet<String>();	
		for(DirectoryMappingType dm:dms){
			String dir_name=dm.directoryPath;
			Output.printTrace("Adding dir startproducer:"+ dir_name,3);
			curr_dirs.add(dir_name);	
			curr_dir_set.add(dir_name);	
		}
		// Difference between {all dirs} and {prev_dirs}	since prev_dirs subset {all dirs}		
		Set<String> curr_difference=SetOps.difference(curr_dir_set, previous_dirs);

		Output.printTrace("directories to add:"+ curr_difference,3);
		return new ArrayList<String>(curr_difference);	
	}
	/**
	 * 
	 * @param f The files\directories File object to return details for.
	 * @return A HashMap for which directory-->map and the map is filename->entry. This is used to restart FIles/DirectoryMonitor. 
	 */
	@SuppressWarnings("unused")
	private Map<String,Map<File,String>> get_dir_details(File f) {
		Output.printTrace(" get_dir_details called",3 );
		BufferedReader br = null;
		boolean start=true;
		String current_dir="directory";
		String dir=null;
		Map<File,String> files_entry=null;
		Map<String,Map<File,String>> dir_files_detail = new HashMap<String,Map<File,String>>();
		try {			
			br = new BufferedReader(new FileReader(f));
			String line;
			while ((line = br.readLine()) != null) {
				Output.printTrace("Processing line: "+line,3);
				if(line.startsWith(current_dir)){
					Output.printTrace("in check:",3 );
					if (!start){						
						dir_files_detail.put(dir,files_entry);
					}
					else start=false;
					dir=line.split("=")[1].trim();
					files_entry=new HashMap<File,String>();					
				}else{
					String[] l=line.split("~")[0].split("=");
					Output.printTrace("putting:"+l[1].trim() +" "+line,3);

					files_entry.put(new File(l[1].trim()),line);
				}
			}dir_files_detail.put(dir,files_entry);

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (br != null)br.close();
			} catch (IOException e) { e.printStackTrace(); }
		}
		return dir_files_detail;
	}
	

}
