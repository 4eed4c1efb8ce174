/*
 * Keeps an append-only metadata log of received chunks, with one line of semicolon-separated
 * KEY=value pairs per write_to_file call, in numbered files named tfarrecordmeta_<n>.info. The
 * constructor resumes from the file number and line count saved in the receiver config, and stop()
 * saves them back, so stop() must run before shutdown for the next instance to continue the same
 * file. Callers set the public fields and then call write_to_file. After maxlines lines the log
 * rolls over to the next unused number, which is also published in RGlobal.m_seq_no.
 */
package oracle.rat.tfa.receiver;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Deque;

import oracle.rat.tfa.util.ConfigManager;
import oracle.rat.tfa.util.Output;

public class TFARRecordInfo {
	/**
	 * Every record field starts as the literal text "NULL", so a field the caller never sets is
	 * written as KEY=NULL.
	 */
	public String tfarfile = "NULL";
	public String nodename = "NULL";
	public String filename = "NULL";
	public String firsttime = "NULL";
	public String lasttime = "NULL";
	public String lastmodified = "NULL";
	public String filesize = "NULL";
	public String command = "NULL";
	public String prevoffset = "NULL";
	public String currentoffset = "NULL";
	public String chunkid = "NULL";
	public String chunksize = "NULL";
	public String filetype = "NULL";
	public String filetoWrite;
	public String dirtoWrite ;
	File file = null;
	Deque<String> sharedQueue = null;
	public int num_of_lines = 0;
	BufferedWriter bw = null;
	/**
	 * Static, so the current file number is shared by every instance and is overwritten by each
	 * constructor.
	 */
	static int  seq_no = 0;
	/**
	 * Number of lines after which write_to_file switches to a new file.
	 */
	static int maxlines = 1500;
		
	public String tfa_home =null;

	// Opens (or creates) the metadata file "tfarrecordmeta_" + seq_no + ".info" under the repository's receiver directory
	public TFARRecordInfo(String tfa_home) {
		String strSeq = ConfigManager.getFromRConfigPropertiesFile("r.m_seq_no");
		seq_no = Integer.parseInt(strSeq);
		Output.printTrace("got m_seq_no: " + strSeq, 3);
		
		String repo = RGlobal.kvStr.get("r.repository");
		this.tfa_home = tfa_home;
		dirtoWrite = repo + File.separator + "receiver" + File.separator + "metadata";
		File metadatadir = new File(dirtoWrite);
		// Records go in the metadata subdirectory if it was just created or already exists; only
		// when neither holds do they go straight into the receiver directory.
		if(metadatadir.mkdir()) {
			dirtoWrite = dirtoWrite;
		}
		else if (new File(dirtoWrite).exists()) {
			dirtoWrite = dirtoWrite;
		}
		else {
			dirtoWrite = repo + File.separator + "receiver";
		}
		
		filetoWrite = dirtoWrite + File.separator + "tfarrecordmeta_" + Integer.toString(seq_no)+".info";
		file = new File(filetoWrite);
		// A saved number of 0 means no file is in use yet. Numbering then starts at 1 and climbs
		// until createNewFile succeeds, so an existing file is never reused: if files 1 and 2
		// exist, file 3 is created. A nonzero number reopens that file for appending.
		if(seq_no == 0) {
			seq_no++;
			filetoWrite = dirtoWrite + File.separator + "tfarrecordmeta_" + Integer.toString(seq_no)+".info";
			file = new File(filetoWrite);
			try {
				boolean status = file.createNewFile();
					while(status == false) {
						seq_no++;	
						filetoWrite = dirtoWrite + File.separator + "tfarrecordmeta_" + Integer.toString(seq_no)+".info";
						file = new File(filetoWrite);
						status = file.createNewFile();
					}
			} catch (IOException e) {
				Output.printTrace("IOException while creating new TFARRecordMeta file", 3);
				e.printStackTrace();
			}
		}

		Output.printTrace("creating/updating new TFARRecordInfo file: " + filetoWrite, 3);

		// The saved line count belongs to the file being resumed and decides how far that file is
		// from rollover.
		String strln = ConfigManager.getFromRConfigPropertiesFile("r.m_line_num");
		num_of_lines = Integer.parseInt(strln);
		Output.printTrace("got m_line_num: " + num_of_lines, 3);
		if(!file.exists()) {
			try {
				file.createNewFile();
				Runtime.getRuntime().exec("chown oratfa " + filetoWrite);
				bw = new BufferedWriter(new FileWriter(file,true));
			}
			catch(IOException ioe) {
				System.out.println("File creation failed");
				ioe.printStackTrace();
			}
		}
		else		{	
			try {
				bw = new BufferedWriter(new FileWriter(file,true));
			}
			catch(IOException ioe) {
				System.out.println("File reader creation failed");
				ioe.printStackTrace();
			}	
		}
		RGlobal.m_seq_no = seq_no;
		Output.printTrace("setting RGlobal.m_seq_no to : " + RGlobal.m_seq_no, 3);
	}
	
	/**
	 * Persists the file number and line count so the next constructor reopens the same file at the
	 * same count.
	 */
	public void stop() {
		//update seq_no and line_no in rconfig properties file
		ConfigManager.set("r.m_seq_no", Integer.toString(seq_no), "INTEGER"); 
		ConfigManager.set("r.m_line_num", Integer.toString(num_of_lines), "INTEGER"); 
		Output.printTrace("stopping recordinfo with seq_no: " + seq_no + ", line_no: " + num_of_lines, 3);
	}

	public void write_to_file() {
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("TFARFILE="+tfarfile+";");
			sb.append("NODENAME="+nodename+";");
			sb.append("FILETYPE="+filetype+";");
			sb.append("FIRSTTIME="+firsttime+";");
			sb.append("LASTTIME="+lasttime+";");
			sb.append("LASTMODIFIED="+lastmodified+";");
			sb.append("FILESIZE="+filesize+";");
			sb.append("FILENAME="+filename+";");
			sb.append("CURRENTOFFSET="+currentoffset+";");
			sb.append("PREVOFFSET="+prevoffset+";");
			sb.append("CHUNKID="+chunkid+";");
			sb.append("CHUNKSIZE="+chunksize+";");
			// Reopens the writer if the constructor or an earlier rollover left it null.
			if(bw == null) {
				bw = new BufferedWriter(new FileWriter(file,true));
			}
			String line =sb.toString();		
			bw.write(line);
			bw.newLine();
			bw.flush(); 
			num_of_lines++;
			// Rollover example: with seq_no 3 and 1499 lines, this write makes 1500. seq_no then
			// advances past every existing file, for instance to 4, tfarrecordmeta_4.info is
			// created, and the count restarts at 0.
			if(num_of_lines == maxlines) {	
				while(file.exists()) {
					seq_no++;
					filetoWrite = dirtoWrite + File.separator + "tfarrecordmeta_" + Integer.toString(seq_no)+".info";
					file = new File(filetoWrite);
				}
				Output.printTrace("TFARRecordmeta file full, creating new file " + filetoWrite, 3);
				try {
					bw.close();
					file.createNewFile();				
					bw = new BufferedWriter(new FileWriter(file,true));
				}
				catch(IOException ioe) {
					System.out.println("File creation failed");
					ioe.printStackTrace();
					bw = null;
				}
        		RGlobal.m_seq_no = seq_no;
				num_of_lines = 0;
			}
		}
		catch(IOException ioe) {
			System.out.println("File write failed");
			ioe.printStackTrace();						
		}
	}
}
