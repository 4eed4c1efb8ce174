package oracle.rat.tfa.entity;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.LockConflictException;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.PrimaryIndex;
import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;
import com.sleepycat.persist.model.Relationship;
import com.sleepycat.persist.model.SecondaryKey;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.FileEntityDA;
import oracle.rat.tfa.db.OracleJdbc;
import oracle.rat.tfa.index.TFAIndexSearcher;
import oracle.rat.tfa.index.TFAIndexUtils;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.singletons.DirectoryMappings;
import oracle.rat.tfa.singletons.MatchDates;
import oracle.rat.tfa.singletons.MatchFileTypes;
import oracle.rat.tfa.type.DateFormatType;
import oracle.rat.tfa.type.DirectoryMappingType;
import oracle.rat.tfa.type.FileType;
import oracle.rat.tfa.util.DateSearchResult;
import oracle.rat.tfa.util.FileHelper;
import oracle.rat.tfa.util.FileList;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.RandomFileReader;
import oracle.rat.tfa.util.TimeZoneUtil;

/**
 * FileEntity is one of the most important classes in TFA. 
 * A FileEntity stores information about files that are currently present on the system
 * Information such as first timestamp, last timestamp, file size, shortname, category etc. is stored here
 * @see FileEntityDA
 * @see FileHelper
 */
@Entity(version=7)
public class FileEntity implements Serializable {

    private static final long serialVersionUID=57L;
    
    //Primary key is full name of the file
    @PrimaryKey
    private String fileName;

    /**
     * Indexed for lookups by component. The default is the literal string "NULL", so untyped
     * entities share one key instead of having none.
     */
    @SecondaryKey(relate = Relationship.MANY_TO_ONE)
    private String component = "NULL";
    
    private Long fileSize;
    private String shortName ;
    
    private Date lastModified;
    
    private int numberOfLines;

    //The first timestamp of the file
    private Date firstTimestamp;
    //The last timestamp of the file
    private Date lastTimestamp;
    /**
     * -1 means not yet sampled.
     */
    private int samplingRowNumberFirst = -1;
    private int samplingRowNumberLast = -1;
    private int samplingSize = -1;
  
    //Whatever host information is necessary
    private Host hostInfo;
    
    //Keeping the database and instance too
    private String database;
    private String instance;
    private String cluster;
    
    //This is needed to re-create the full name
    //Combined with the short name you'll get the full name
    private String baseDirectory;
    
    // Indicates if the trimming/data collection was done. 
    private Boolean analysisStarted = false;
    
    // stores the time when trimming/data collection was done.
    private Date analysisTimestamp;
    
    //Date pattern regular expression that is found in this file
    public String datePattern;
    
    public String srNumber;
    
    //Is this a trim file?
    public boolean isTrimFile=false;
    
    /**
     * Set only through its setter.
     */
    private List<Integer> timestampOffset=null;
    private String category;
    
    // This could be File type or logical name
    private String type;
    
    // Indicates if this file needs to be collected if certain other file was also collected
    private String alsoCollectFor;
    
    // Indicates if this a core file
    private boolean isCore;
    
    //setting cursor position
    long curPos = -1;
    
    // This is the host from where the data was actually collected.
    private String hostName;
    // If true, $DF{} pattern will be used. Needed for FA PF reports
    private boolean useDfOnly = false;
    
    // Keep this many lines from the header when trying to trim
    private long keepHeaderLines=0;
    
    public FileEntity() {}

    /**
     * The full path is the primary key. Directory fields are filled only when a mapping covers the
     * path; otherwise they stay null.
     */
    public FileEntity(File f) {
        // Using full path as the unique name
        fileName = f.getAbsolutePath();
        
        // Storing the short name for convenience
        shortName = f.getName();	    
        fileSize = f.length();
        lastModified = new Date(f.lastModified());
        
        hostInfo = new Host();
        // hostName is stored trimmed, so getHostname returns it rather than the live lookup.
        hostName = hostInfo.getHostname().trim();
        		
        DirectoryMappingType dmt = DirectoryMappings.getInstance().lookForDirectory(fileName);
        
        if(dmt!=null){
	        baseDirectory=dmt.directoryPath;
	        database=dmt.database;
	        instance=dmt.instance;
	        srNumber=dmt.srNumber;
	    } 
    } 
    
    /**
     * Sets isCore only; a non-matching name never clears an earlier true.
     */
    public void setIsCore() {
    	// If fileName follows the regex .*/cdump/.*core.* the core flag is set, else it stays false.
    	if( fileName.matches(".*"+ File.separator + "cdump" + File.separator + ".*core.*") ) {
    		isCore = true;
    		Output.printTrace("isCoreFile: " + fileName + ", Status: " + isCore, 3);
    	}
    }
    
    public boolean getIsCore() {
    	return isCore;
    }

   /**
    * This method will tell whether file is symbolic link or not.
    * @return true if symbolic liink false otherwise
    */
    public boolean isSymbolicLink() {
        boolean result = false;
        
        try {
            File file = new File(fileName);
            if (!file.getAbsoluteFile().equals(file.getCanonicalFile()))
              result = true;
            else
              result = false;
        } catch (Exception e) {
            Output.printTrace("Exception in isSymbolicLink() : "+e.getMessage(), 1);
            e.printStackTrace();
            result = true;
        }
        
        return result;
    }
    
    //Setters/updaters.
    public void setFileName(String name) {
        fileName = name;
    }
    
    public void setFileSize(Long size) {
        fileSize = size;
    }
    
    public void updateFromFile(File f) {
        fileSize=f.length();
        lastModified = new Date(f.lastModified());
    }

    //Getters
    public String getFileName() {
        return fileName;
    }
    
    public Long getFileSize() {
        return fileSize;
    }
    
    public Date getLastModified() {
        return lastModified;
    }
    
    public void setNumberOfLines(int aNumber) {
        numberOfLines = aNumber;
    }
    
    public int getNumberOfLines() {
        return numberOfLines;
    }
    
    /**
     * Get the last modified file's year for given FileEntity
     * @return last modified year
     */
    public int getFileYear() {
        // The year comes from the default time zone. lastModified must be set.
        Calendar lastModified = Calendar.getInstance();
        lastModified.setTime(this.lastModified);
        return lastModified.get(Calendar.YEAR);
    }
    
    /**
     * Give the trim/data collection start timestamp
     * @return analysisTimestamp
     */
    synchronized public Date getAnalysisTimestamp() {
        return analysisTimestamp;
    }
    
    /**
     * Set the trim/data collection start timestamp
     * @param analysisTimestamp
     */
    synchronized public void setAnalysisTimestamp(Date analysisTimestamp) {
        this.analysisTimestamp = analysisTimestamp;
    }
    
    /**
     * give the info whether trim/data collection was triggered or not
     * @return Boolean Whther coolection started or not
     */
    synchronized public Boolean getAnalysisStarted() {
        return analysisStarted;
    }
    
    /**
     * Set/Mark that the trim/data collection started
     */
    synchronized public void setAnalysisStarted() {
        this.analysisStarted = true;
    }
    
    /**
     * Tells given FileEntity is Realtime tail or not 
     * @return Boolean True/False
     */
    synchronized public Boolean isRealTimeTail() {
        // Unlike isAlertLog, this also excludes types containing lowercase "xml".
        if( (type == null) || (!getType().contains("Alert")) || ((getType().contains("XML")) || (getType().contains("xml")))) { 
            return false;
        } else {
            return true;
        }
    }
    
    /**
     * Tells given FileEntity is AlertLog or not
     * @return Boolean True/False
     */
    synchronized public Boolean isAlertLog() {
    	if( (getType() == null) || (!getType().contains("Alert")) || (getType().contains("XML") ) ) { 
            return false;
        } else {
            return true;
        }
    } 

    //Finds timestamps
    public void lookForFirstTimestamp(boolean sroption) {
        boolean isArchive = false;
        
        //Skipping archives
        if(fileName.endsWith(".tar") || fileName.endsWith(".zip")) {
            isArchive=true;
        }
        if(!isArchive) {
            MatchDates mdInstance = MatchDates.getInstance();
            DateSearchResult searchRes=null;
            DateFormatType dft=null;
            
            //We'll check only up to MAXLINES to find a timestamp
            final int MAXLINES = 1000; 
            int lineCount=0;
            BufferedReader in = null;
            boolean timeStampFound=false;
            
            try{
                in = new BufferedReader(new FileReader(fileName));
                String str;
                while((str = in.readLine()) != null && !timeStampFound) {
                    str=str.trim();
                    // Blank and whitespace-only lines do not count toward MAXLINES or toward the
                    // sampling row number.
                    if(str.length()<1)
                        continue;
                    lineCount++;
                    if(lineCount >MAXLINES){
                        break;
                    } else {
                        // Lines containing "Version:" are never searched for a date.
                        if(!str.contains("Version:"))
                        {
                            // Once a format is known, only that format is tried on later lines.
                            if (dft != null) {
                                searchRes=mdInstance.searchReuseFormat(str, dft);
                            } else {
                                if (sroption==true) {
                                    searchRes=mdInstance.searchForDate(str, this, sroption);

                                }else{
                                    searchRes=mdInstance.searchForDate(str, this);
                                }
                                if (searchRes!=null)
                                    dft=searchRes.getDft();
                            }

                            if(searchRes!=null) {
                                setFirstTimestamp(searchRes.getDateFound());
                                Output.printTrace("String for which first timestamp was found : "+str+" and first timestamp : "+firstTimestamp, 3);
                                try
                                { 
                                    samplingRowNumberFirst = lineCount;                                    
                                    timeStampFound=true;
                                }
                                catch(Exception e) {
                                }
                            }
                        }
                    }
                }
            }catch(IOException e) {
                Output.print("FileEntity : IOException in lookForFirstTimestamp: "+e.getMessage());
            }
            finally{
                try{
                    if(null != in)
                        in.close();
                }
                catch (IOException e) {
                    Output.print("FileEntity : Exception in lookForFirstTimestamp while closing resources: "+e.getMessage());
                }
            }
        }
    }
    
     /** Returns a vector of lines from a file.
     * @param fileName is the full path to the file
     * @param chunkSize is the size of the chunk to get
     * @return Vector of lines, null if exception
     */
    private Vector tail(String fileName, int chunkSize) {
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(fileName, "r");
            Vector lines = new Vector();
            
            // curPos of -1 means "start from the end": the first chunk ends one byte before EOF.
            // The value carries over between calls, so repeated calls walk backwards through the
            // file.
            if(curPos == -1)
                curPos = raf.length()-1;

            while(true) {
                // chunkSize represents the size of the buffer to use.
                // initially, the cursor is set to 1 byte less than EOF
                // We calculate the new position upto which the 
                // buffer will look back.
                // If it's past the BOF, then start reading from the beginning
                long newPos = curPos-chunkSize;                
                // The remaining head of the file is shorter than a chunk, so it is read from
                // offset 0 up to curPos. curPos is then reset to -1, which tells setLastTimestamp
                // that the whole file has been covered.
                if(newPos<=0) {
                    raf.seek(0);
                    byte[] bytes = new byte[(int)curPos];
                    raf.readFully(bytes);

                    FileHelper.parseLinesFromLast(bytes, lines);
                    curPos = -1;
                    break;
                }

                raf.seek(newPos);
                byte[] bytes = new byte[chunkSize];
                try {
                    raf.readFully(bytes);
                }
                catch(EOFException e) {
                    Output.printTrace("curPos: "+curPos+" fromPos: "+newPos+" chunkSize: "+chunkSize+" fileName: "+fileName+" fileSize: "+raf.length(), 3);
                    e.printStackTrace();
                }
                // Checking if the buffer read actually has ASCII characters in it.
                if(FileHelper.isValidASCII(bytes)) {
                    FileHelper.parseLinesFromLast(bytes, lines);
                    String lastLine = lines.lastElement().toString();
                    Output.printTrace("FileEntity.tail: lastLine - "+lastLine, 3);
                    // The next chunk ends where the last parsed line ends, so a line cut at the
                    // chunk start is read again whole next time. Example: file length 5000, chunk
                    // 1000, curPos 4999, newPos 3999; if the last element is 20 characters long,
                    // curPos becomes 4019 and the next read covers 3019 to 4018.
                    curPos = newPos+lastLine.length();
                    break;
                } else {
                    // Finding the last valid ASCII character in the buffer read.
                    long index = FileHelper.getCurrentPosition(bytes);
                    // Reading the buffer again from the last valid ASCII character.
                    curPos = curPos-chunkSize+index;
                }
            }
            raf.close();
            raf=null;
           
            return lines;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try{
                if(null != raf)
                    raf.close();
            }
            catch (IOException e) {
                Output.print("FileEntity : Exception in tail while closing resources: "+e.getMessage());
            }
        }
    }
    
    //Finds timestamps
    public void setLastTimestamp(boolean sroption) {
        MatchDates mdInstance = MatchDates.getInstance();
        Date lastTime = null;
        int bufferSize = 1000; // size of the chunk to get
        int maxLines = 1000; // max number of lines to process
        int lineCount = 0;
        
            // fileSize is a Long, so it must be set before this call; an empty file skips the scan
            // and falls through to the fallback below.
            if(fileSize > 0) {
                do {
                    Output.printTrace("Tailing file : "+fileName+" with cursor at : "+curPos, 3);
                    Vector lines = tail(fileName, bufferSize);
                    if(lines == null)
                        break;

                    Iterator iterator = lines.iterator();
                    // Start iterating from the last line in buffer 
                    while(iterator.hasNext()) {
                        DateSearchResult searchRes = null;
                        String line = (String)iterator.next();
                        if (sroption==true){
                            searchRes=mdInstance.searchForDate(line, this, sroption);
                        }else{
                            searchRes=mdInstance.searchForDate(line, this);
                        }
                        if(searchRes != null) {
                            lastTime = searchRes.getDateFound();
                            break;
                        }
                        lineCount ++;
                    }
                } while(lineCount <= maxLines && lastTime == null && curPos != -1);
            }
            Output.printTrace("Out of while loop with cursor at : "+curPos+" lastTime : "+lastTime+" linesProcessed : "+lineCount, 3);
            // Resets the cursor so the next tail on this entity starts again from EOF.
            curPos = -1;
            // With no dated line, the last time is lastModified if that is later than the first
            // timestamp, otherwise the first timestamp itself. firstTimestamp must be non-null on
            // this path, because Date.after throws on null.
            if(lastTime == null)
            {
                if(lastModified.after(firstTimestamp))
                {
                    Output.printTrace("Setting the lastTimestamp to lastModified : "+lastModified, 3);
                    lastTime = lastModified;
                } else {
                    Output.printTrace("Setting the lastTimestamp to firstTimestamp", 3);
                    lastTime = firstTimestamp; 
                }

            }
            lastTimestamp = lastTime;
    }
    
    //Getters
    public Date getFirstTime() {
        return firstTimestamp;
    }
    public Date getLastTime() {
        return lastTimestamp;
    }
    public int getSampleRowsFirst() {
        return samplingRowNumberFirst;
    }
    public int getSampleRowsLast() {
        return samplingRowNumberLast;
    }

    public int getSampleSize() {
      return samplingSize;
    }  
    
    /**
     * Returns the stored host if set, else the Host lookup. hostInfo is set only by the File
     * constructor.
     */
    public String getHostname() {
        // If hostName was set before, then return that
        if(hostName != null) {
            return hostName;
        }
        // If hostName was not found above, return local hostinfo
        return hostInfo.getHostname();
    }
    
    public String getType() {
        return type;
    }
    
    public Host getHostInfo() {
        return hostInfo;
    }
    
    public void setFirstTimestamp(Date aDate) {
        this.firstTimestamp = aDate;
    }
    public void setLastTimestamp(Date aDate) {
        this.lastTimestamp = aDate;
    }
    
    public void setFileType(String myType) {
        type = myType;
    }
    
    //If no type is known, then find it here.
    public void setFileType() {
        if(type != null)
            return;
        
        MatchFileTypes mft=MatchFileTypes.getInstance();
        
        // Collecting the file type patterns
        Vector dirPatterns = mft.getDBWLMFileTypes();
        Vector acfsPatterns = mft.getACFSFileTypes();
        Vector odaPatterns = mft.getODAFileTypes();
        Vector asmPatterns = mft.getASMFileTypes();
        Vector nonASMPatterns = mft.getNonASMFileTypes();
        Vector cellao = mft.getCellExadataFileTypes();
        
        Iterator i=null;
        
        String node = Properties.getInstance().getNodeType();
        
        if( node.equals("ODA") || node.equals("ODAVMGuest") || node.equals("ODADom0")){
        	i=odaPatterns.iterator();
        	 while (i.hasNext()) {
                 FileType myType = (FileType) i.next();        
                 // Checking all ODA patterns
                 if (myType.getNumberNamePatterns() > 0) {
                     if (myType.checkNamePatterns(this.fileName)) {
                         this.type = myType.getName();
                         this.component = myType.getComponent();
                         this.category = myType.getCategory();
                         this.alsoCollectFor = myType.getAlsoCollectFor();
                         this.useDfOnly = myType.isUseDfOnly();
                         this.keepHeaderLines = myType.getKeepHeaderLines();
                         return;
                     }
                 }
               }
        }
        
        if( !(node.equals("TYPICAL") || node.equals("ODA") || node.equals("ODAVMGuest") || node.equals("ODADom0")) ){
        	i=cellao.iterator();
       	 while (i.hasNext()) {
                FileType myType = (FileType) i.next();        
                // Checking all Exadata cell patterns
                if (myType.getNumberNamePatterns() > 0) {
                    if (myType.checkNamePatterns(this.fileName)) {
                        this.type = myType.getName();
                        this.component = myType.getComponent();
                        this.category = myType.getCategory();
                        this.alsoCollectFor = myType.getAlsoCollectFor();
                        this.useDfOnly = myType.isUseDfOnly();
                        this.keepHeaderLines = myType.getKeepHeaderLines();
                        return;
                    }
                }
            }
        }
        
        i=dirPatterns.iterator();
        while (i.hasNext()) {
            FileType myType = (FileType) i.next();        	
            // Checking all DBWLM patterns
            if (myType.getNumberNamePatterns() > 0) {
                if (myType.checkNamePatterns(this.fileName)) {
                    this.type = myType.getName();
                    this.component = myType.getComponent();
                    this.category = myType.getCategory();
                    this.alsoCollectFor = myType.getAlsoCollectFor();
                    this.useDfOnly = myType.isUseDfOnly();
                    this.keepHeaderLines = myType.getKeepHeaderLines();
                    return;
                }
            }
        }
        
        //Check for ACFS file type.
        i=acfsPatterns.iterator();
        while (i.hasNext()) {
            FileType myType = (FileType) i.next();        	
            // Checking all ACFS patterns
            if (myType.getNumberNamePatterns() > 0) {
                // An ACFS match does not copy useDfOnly or keepHeaderLines, so they keep their
                // previous values.
                if (myType.checkNamePatterns(this.fileName)) {
                    this.type = myType.getName();
                    this.component = myType.getComponent();
                    this.category = myType.getCategory();
                    this.alsoCollectFor = myType.getAlsoCollectFor();
                    return;
                }
            }
        }

        
        //Now checking for ASM pattern
        i=asmPatterns.iterator();
        while (i.hasNext()) {
            FileType myType = (FileType) i.next();        	
            // Checking all ASM patterns
            if (myType.getNumberNamePatterns() > 0) {
                if (myType.checkNamePatterns(this.fileName)) {
                    this.type = myType.getName();
                    this.component = myType.getComponent();
                    this.category = myType.getCategory();
                    this.alsoCollectFor = myType.getAlsoCollectFor();
                    this.useDfOnly = myType.isUseDfOnly();
                    this.keepHeaderLines = myType.getKeepHeaderLines();
                    return;
                }
            }
        }
        
        //Now checking for Non-ASM and non-DBWLM pattern
        i=nonASMPatterns.iterator();
        while (i.hasNext()) {
            FileType myType = (FileType) i.next();        	
            // Checking all NON-ASM patterns
            if (myType.getNumberNamePatterns() > 0) {
                if (myType.checkNamePatterns(this.fileName)) {
                    this.type = myType.getName();
                    this.component = myType.getComponent();
                    this.category = myType.getCategory();
                    this.alsoCollectFor = myType.getAlsoCollectFor();
                    this.useDfOnly = myType.isUseDfOnly();
                    this.keepHeaderLines = myType.getKeepHeaderLines();
                    return;
                }
            }
        }
    }
    
    //Dumps all information in an XML friendly form
    public String dumpXML() {
        return "< file>\n"+
               "<file_name>"+fileName+"</file_name>\n"+
               "<file_type>"+type+"</file_type>\n"+
               "<size>"+fileSize+"</size>\n"+
               "<database>"+database+"</database>\n"+
               "<cluster>"+cluster+"</cluster>\n"+
               "<instance>"+instance+"</instance>\n"+
    		   "<component>"+component+"</component>\n"+
               "<base_directory>"+baseDirectory+"</base_directory>\n"+
               "<last_modified>"+lastModified+"</last_modified>\n"+
               "<hostname>"+hostName+"</hostname>\n"+
               "<lines>"+numberOfLines+"</lines>\n"+
               "<first_timestamp>"+firstTimestamp+"</first_timestamp>\n"+
               "<last_timestamp>"+lastTimestamp+"</last_timestamp>\n"+
               "<sampling_rows_first>"+getSampleRowsFirst()+"</sampling_rows_first>\n"+
               "<sampling_rows_last>"+getSampleRowsLast()+"</sampling_rows_last>\n"+
               "<date_pattern>"+getDatePattern()+"</date_pattern>\n"+
               "<sample_size>"+samplingSize+"</sample_size>\n"+
               "<use_df_only>"+isUseDfOnly()+"</use_df_only>\n"+
               "<keep_header_lines>"+getKeepHeaderLines()+"</keep_header_lines>\n"+
               "< /file>\n";
    }
    /**
     * Matches the File first timestamp and last timestamp against supplied date
     * @param startDate Date
     * @param endDate Date
     * @return False/True 
     */
    public Boolean isExcessive(Date startDate, Date endDate)
    {
        // A missing bound means no trimming decision can be made, so the file is reported as not
        // excessive.
        if(startDate == null || endDate == null)
        {
            Output.printTrace("***startDate or endDate is null",3);
            return false;
        }
        long trimsize = Global.getTrimsize();
        // if fileSize is small then there is no excess
        if(fileSize <=trimsize)
        {
        	Output.printTrace("***Small file, no need to trim",3);
            return false;
        }
        else
        {
            long numberOfDays = 0, multiple=1;

            if( (firstTimestamp != null) && (startDate.after(firstTimestamp))) 
            {
                //We'll calculate excess in days, and use that to trim
                long startMillis = startDate.getTime();
                long firstMillis = firstTimestamp.getTime();

                long diff = startMillis-firstMillis;
                long excessDays = diff/(86400000); // 86,400,000 milliseconds in a day.
                numberOfDays = numberOfDays + excessDays;
            } 
            
            if((lastTimestamp != null) && endDate.before(lastTimestamp)) {
                
                long endMillis = endDate.getTime();
                long lastMillis = lastTimestamp.getTime();

                long diff = lastMillis-endMillis;
                long daysToRemove = diff/(86400000); // 86,400,000 milliseconds in a day.
                numberOfDays = numberOfDays + daysToRemove;
            } 
            
            //Excess is greater than one day
            if( numberOfDays >= multiple) {
                Output.printTrace("***Excess in days: "+numberOfDays,3);
                return true;
            }
            else
                return false;
        }
    }
    /**
     * Get the previous startup date from the given date
     * @param startDate Date
     * @return Date of previous startup time
     */
    private Date getPreviousStartupDate(Date startDate) {
        // The index stores timestamps in this compact form. The same formatter is used both for
        // the query bound and to parse the result.
        DateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        String solrIndexPath = Properties.outputDir + File.separator + "index";
        TFAIndexSearcher searcher = new TFAIndexSearcher(Properties.tfaHome, solrIndexPath);
        HashMap<String, String> resultFields = null;
        String timestamp = null;
        try {
            String formatttedStartDate = formatter.format(startDate);
            String query = "{\"data_type\":\"event\",\"content\":\"Starting ORACLE instance\",\"source_path\":\"" + this.fileName + "\"}";
            Output.printTrace("Query to fetch startup dates - " + query, 3);
            searcher.showFields = "timestamp";
            String result = searcher.search_PrevRecord(query, "timestamp", formatttedStartDate);
            resultFields = TFAIndexUtils.parseJSONRecord(result);
            Output.printTrace("Record hash - " + resultFields, 3);
            if(!resultFields.isEmpty()) {
                timestamp = resultFields.get("timestamp");
                startDate = formatter.parse(timestamp);
            }
            Output.printTrace("Previous startup date - " + startDate, 3);
        } catch(Exception e) {
            Output.printTrace("Exception while getting instance startup date", 1);
            e.printStackTrace();
        }
        return startDate;

    }
    /**
     * Removes records before startDate and after endDate
     * @param startDate Initial time stamp
     * @param endDate End time stamp
     * @param dir Directory in which trimmed entity will be placed
     * @param toNextTimestamp is true if TFA should try to complete the last event
     * @return trimmed file entity
     */
    public FileEntity createTrimmedFile(Date startDate, Date endDate, File dir, boolean toNextTimestamp) {
        Output.printTrace("Trimming file : " + this.fileName, 3);
        // Both bounds are shifted by the difference between the default zone and the session zone.
        // Example: a difference of 5 moves 10:00 to 15:00 before searching the file.
        int hoursToAdd = TimeZoneUtil.getDifferenceBetweenDefaultAndSessionTZ();
        Date startTime,endTime;
        Calendar cal = Calendar.getInstance();
        cal.setTime(startDate);
        cal.add(Calendar.HOUR_OF_DAY, hoursToAdd);
        startTime = cal.getTime();
        cal = Calendar.getInstance();
        cal.setTime(endDate);
        cal.add(Calendar.HOUR_OF_DAY,hoursToAdd);
        endTime = cal.getTime();
        RandomFileReader rFileReader = null;
        String trimmedFileName =  dir.getAbsolutePath() + File.separator + shortName+".trimmed";
        try {
            rFileReader = new RandomFileReader(this);
            long t1,t2;
            t1 = System.currentTimeMillis()/1000;
            // type must be non-null here, or an exception skips the trim and the method returns
            // null unless an earlier run left the output file. For DB and ASM alert logs the start
            // is moved back to the previous instance startup, so the trimmed part begins at a
            // startup.
            if((this.type.equalsIgnoreCase("Alert Log - ASM")) || (this.type.equalsIgnoreCase("Alert Log - DB"))){
                Output.printTrace("Got an alert log of type : " + this.type, 3);
                Output.printTrace("Getting previous start up date for : " + startTime, 3);
                startTime = getPreviousStartupDate(startTime);
                Output.printTrace("Previous start up date : " + startTime, 3);
            }
            Output.printTrace("startDate ----> " + startTime + " endDate -----> " + endTime, 3);
            
            String content;
            int i = 0;
      
            Output.printTrace("Inside TRIM: " + getFileName(), 4);
            long keepHeaders = getKeepHeaderLines();
            
            Output.printTrace("keep header lines: " + keepHeaders, 3);
            // Header lines are written first through FileWriter, which truncates any earlier
            // output. The body below is appended after them. With no header lines, the body
            // replaces whatever file already exists.
            if(keepHeaders > 0){
                BufferedReader br = null;
                BufferedWriter bw=null;
                try{                 
                    br = new BufferedReader(new FileReader(this.fileName));
                    bw = new BufferedWriter(new FileWriter(trimmedFileName));
                                                
                    content = br.readLine();
                    
                    // Copies at most keepHeaders lines. A file shorter than that is copied whole.
                    while ((i + 1) <= keepHeaders && (content != null) ) {
                        bw.write(content);
                        bw.write("\n");
                        content = br.readLine();
                        i++;
                    }                    
                }catch (Exception e) {
                    e.printStackTrace();
                    throw e;
                }
                finally{
                    br.close();
                    bw.close();
                }   
            }
            long startPos = rFileReader.binarySearch(startTime);
            Output.printTrace("startPos : " + startPos, 3);
            // -1 from binarySearch means the time was not located; no body is written in that
            // case.
            if(startPos != -1)
            {
                long endPos = rFileReader.binarySearch(endTime);
                Output.printTrace("endPos : " + endPos, 4);
                if(endPos != -1)
                {
                    Output.printTrace("Getting next higher timestamp to : " + endTime, 3);
                    // When toNextTimestamp is true, endPos is extended to the offset of the next
                    // timestamp after endTime, so the last event's continuation lines are kept.
                    if(toNextTimestamp)
                        endPos = rFileReader.getNextHigherTimestampOffset(endTime, endPos);
                    FileOutputStream out=null;
                    RandomAccessFile rFile=null;
                    try{
                        out = new FileOutputStream(trimmedFileName, keepHeaders > 0);

                        rFile = new RandomAccessFile(this.fileName, "r");
                        //Moving read pointer to start position
                        rFile.seek(startPos);
                        Output.printTrace("endPos after nextHigherTimestamp : " + endPos, 4);
                        /*
                        if next timestamp is not found in this file endPos will be returned as 0
                        In this case we'll have to go to the end of file
                        */
                        if(toNextTimestamp && endPos == 0){
                            endPos = rFile.length();
                        }
                        Output.printTrace("endPos : " + endPos, 4);
                        int sizeCopied = 4096;
                        long tempSize = 0;
                        int len = 0;
                        byte[] inChunk;
                        // Copies in 4096-byte chunks. The final partial chunk is sized exactly to
                        // endPos minus the current pointer, then the loop ends.
                        while( (rFile.getFilePointer() <= endPos) && len != -1)
                        {
                            tempSize = endPos - rFile.getFilePointer();
                            if(tempSize < sizeCopied)
                            {
                                inChunk = new byte[(int)tempSize];
                                rFile.read(inChunk);
                                out.write(inChunk);
                                break;
                            }
                            len = rFile.read(inChunk = new byte[sizeCopied]);
                            out.write(inChunk);
                        }
                    }  catch (Exception e) {
                        e.printStackTrace();
                        throw e;
                    }
                    finally{
                        out.close();
                        rFile.close();
                    }
                    t2 = System.currentTimeMillis()/1000;
                    Output.printTrace("Time taken to write trimmed file : " +(t2-t1), 3);
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            rFileReader.closeFile();
        }
        File trimmedFile = new File(trimmedFileName);
        if(trimmedFile.exists())
        {
            FileEntity trimmedFileEntity = new FileEntity (trimmedFile);
            // This marks the source entity as a trim file, not the returned one.
            setTrimFile();
            // The trimmed entity's timestamps are left null for a later scan; only the type is
            // inherited.
            trimmedFileEntity.firstTimestamp = null;
            trimmedFileEntity.lastTimestamp = null;
            trimmedFileEntity.type = this.type; // copying the same type from parent file
            
            return trimmedFileEntity;
        }
        return null;
    }
    
    /*
     * Creates a new file within the bounds of startDate and endDate
     * since excess will be removed from startDate and endDate
     * returns new trimmed file
     */
    public FileEntity createTrimFile(Date startDate, Date endDate) {
        DateSearchResult searchRes = null;
        BufferedReader in_b=null;
        FileOutputStream out = null;
        Date currTime = null, first = null, last = null;
        int flag = 0, loop = 1, tmp = 0;
        String line_r, line_r_s, lineSeparator = System.getProperty("line.separator");
        MatchDates mdInstance = MatchDates.getInstance();
        String newFileName = Properties.getTmpDir() + this.shortName+".trimmed";
        try {
            // The output is opened in truncate mode, so an existing .trimmed file in the temp dir is
            // replaced, not extended.
            out = new FileOutputStream(newFileName, false);
            in_b = new BufferedReader (new FileReader(this.fileName));
            // Trailing lines are never read once loop is 0, so everything after the range is
            // skipped.
            while (((line_r = in_b.readLine()) != null) && (loop == 1)) {
                line_r_s = line_r.trim();
                if ((line_r_s.length() > 0) && !line_r_s.contains("Version:")) {
                    searchRes = mdInstance.searchForDate(line_r_s, this);
                    // Lines without a timestamp keep the last timestamp found
                    if (searchRes!=null) {
                        currTime = searchRes.getDateFound();
                    }
                    if (currTime != null) {
                        int endComp = 1;
                        // After entering the range, the start comparison is frozen at the last
                        // computed value; only the end bound is checked from then on.
                        if (flag == 0) tmp = currTime.compareTo(startDate);
                        if (tmp >= 0) endComp = currTime.compareTo(endDate);
                        if (endComp <= 0) {
                            flag = 1;
                            // first is the first in-range date and last the latest one after it.
                            // If only one dated line falls in range, last stays null.
                            if (first == null) first = (Date) currTime.clone();
                            else last = (Date) currTime.clone();
                        } else if (flag == 1) {
                            flag = 0;
                            loop = 0;
                        }
                    }
                    if (flag == 1) out.write((line_r_s + lineSeparator).getBytes());
                }
            }
            in_b.close();
            in_b = null;
        } catch (FileNotFoundException fne) {
            Output.print("FileEntity : FileNotFoundException in createTrimFile: " + fne.getMessage());
        } catch (Exception e) {
            Output.print("FileEntity : Exception in createTrimFile: " + e.getMessage());
            e.printStackTrace();
        }
        finally{
            try{
                out.close();
                if(null != in_b)
                    in_b.close();
            }
            catch (Exception e) {
                Output.print("FileEntity : Exception in createTrimFile while closing resources: " + e.getMessage());
            }
        }
        File trimFile = new File(newFileName);
        FileEntity fe = new FileEntity(trimFile);
        // As in createTrimmedFile, the flag is set on this entity, not on fe.
        setTrimFile();
        
        try {
            fe.setNumberOfLines(FileList.countLines(newFileName));
        } catch (IOException ioe) {
            Output.print("FileEntity : IOException in createTrimFile: " + ioe.getMessage());
        }
        fe.firstTimestamp = first;
        fe.lastTimestamp = last;
        fe.type = this.type; // copying the same type from parent file
        
        return fe;
    }
    
    /**
     * Sets the database/crs name
     * @param database
     */
    public void setDatabase(String database) {
        this.database=database;   
    }
    
    /**
     * Returns the database/crs name
     * @return database name
     */
    public String getDatabase() {
        return this.database;
    }
    
    /**
     * Sets the instance for which FileEntity is created
     * @param instance Instance name
     */
    public void setInstance(String instance) {
        this.instance=instance;
    }
    
    /**
     * Returns the instance
     * @return instance Instance name
     */
    public String getInstance() {
        return this.instance;
    }
    
    /**
     * Sets the ClusterName 
     * @param clusterName
     */
    public void setCluster(String clusterName) {
        this.cluster=clusterName;
    }
    
    /**
     * Returns the ClusterName
     * @return clusterName
     */
    public String getCluster() {
        return this.cluster;
    }
    
    /**
     * Writes every stored entity whose file still exists to the inventory XML, and untyped files
     * to a second XML. Entities whose files are gone are deleted, along with their alert-log
     * events.
     */
    public static void dumpFilesFromStoreToXML() throws DatabaseException {
        long totalfiles = 0;
        long totalFileSize = 0;
        Transaction txn = null;
        EntityCursor<FileEntity> ec = null;
        FileWriter flXML = null;
        FileWriter flNoTypeXML = null;
        BufferedWriter flXMLbf = null;
        BufferedWriter flNoTypeXMLbf = null;
        try {
            txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
            CursorConfig cc = new CursorConfig();
            // Read-uncommitted lets the scan run without waiting on other writers' locks.
            cc.setReadUncommitted(true);
            PrimaryIndex<String, FileEntity> pidx = DbManager.getInstance().getAllEntities(FileEntity.class);
            ec = pidx.entities(txn, cc);
            String timezone = null;
            try {
                flXML = new FileWriter(Properties.inventoryXMLFile);
                flXMLbf = new BufferedWriter(flXML);
                flXMLbf.write("<files>\n");
                flNoTypeXML = new FileWriter(Properties.filesWithNoFileTypes);
                flNoTypeXMLbf = new BufferedWriter(flNoTypeXML);
                flNoTypeXMLbf.write("<?xml version=\"1.0\" ?>\n");
                flNoTypeXMLbf.write("<files>\n");
                timezone =   TimeZoneUtil.getCRSTimeZone();
                if(timezone != null)
                {
                    flXMLbf.write("<CRS_TZ>" + timezone + "</CRS_TZ>\n");
                }
                timezone = Properties.timezone;
                if(timezone != null)
                {
                    flXMLbf.write("<session_TZ>" + timezone + "</session_TZ>\n");
                }
                timezone = TimeZone.getDefault().getDisplayName();
                flXMLbf.write("<system_TZ>" + timezone + "</system_TZ>\n");
                for (Iterator<FileEntity> it = ec.iterator(); it.hasNext();) {
                    FileEntity fe = it.next();
                    
    
                    boolean exists = (new File(fe.getFileName())).exists();
                    if(!exists)
                    {
                        if(fe.isAlertLog())
                        {
                            Output.printTrace("Deleting Events from BDB"+fe.getFileName(), 3);
                            InstanceStartup.deleteStartupEvent(fe.getFileName());
                            InstanceShutdown.deleteShutdownEvent(fe.getFileName());
                            DatabaseParameter.deleteDatabaseParameterEvent(fe.getFileName());
                            DatabaseGeneralError.deleteDatabaseErrorEvent(fe.getFileName());
                            AlertClusterEviction.deleteClusterEvictionEvent(fe.getFileName());
                            AlertClusterReconfiguration.deleteClusterReconfigurartionEvent(fe.getFileName());
                            Generic.deleteGenericEvent(fe.getFileName());
                            AdrIncident.deleteADRIncident(fe.getFileName());
                        }
                        Output.printTrace("Deleting File from BDB"+fe.getFileName(), 3);
                        // The deletions take effect only at the commit below. Any exception before
                        // it aborts the transaction and keeps the records.
                        pidx.delete(fe.getFileName());
                    }
                    else
                    {
                        flXMLbf.write(fe.dumpXML());
                        if(fe.getType() == null)
                        {
                            flNoTypeXMLbf.write("< file>\n");
                            flNoTypeXMLbf.write("<filename>" + fe.getFileName() + "</filename>\n");
                            flNoTypeXMLbf.write("< /file>\n");
                        }
                        totalfiles++;
                        // getFileSize is unboxed, so an entity with a null size ends up in the
                        // catch.
                        totalFileSize = totalFileSize + fe.getFileSize();
                    }
                }
                flXMLbf.write("</files>");
                flXMLbf.close();
                flNoTypeXMLbf.write("</files>\n");
                flNoTypeXMLbf.close();                
                // The counts include only files that still exist.
                FileList.fileCount = totalfiles;
                FileList.totalFileSize = totalFileSize;   
                LogFile.writeLog("Total files found in database: " + totalfiles);
                ec.close();
                ec = null;
                txn.commit();
                txn = null;              
                flXML.close();
                flXML = null;
                flNoTypeXML.close();
                flNoTypeXML = null;
            } catch (Exception e) {
                Output.print("Exception in dumping files from store to xml: " + e.getMessage());
                e.printStackTrace();
            } finally {
                if (ec != null)
                    ec.close();
                if (txn != null) {
                    txn.abort();
                    txn = null;
                }
                if(flXML != null)
                    flXML.close();
                if(flNoTypeXML != null)
                    flNoTypeXML.close();
                if(flXMLbf != null)	
                    flXMLbf.close();
                if(flNoTypeXMLbf != null)	
                    flNoTypeXMLbf.close();
            }
        } catch (Exception e) {
            Output.print("Exception in dumping files from store to xml: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /*
     * Dumps FileEntity details to Oracle This will be used for debugging
     */
    public static void dumpFilestoOracle() throws DatabaseException {

        long totalfiles = 0;

        EntityCursor<FileEntity> ec = DbManager.getInstance().getAllEntities(FileEntity.class).entities();
        Connection conn=null;
        PreparedStatement stmtFiles = null;
        PreparedStatement stmtFiletype = null;
        final int committrans=1000;
              
        try {

        	conn=OracleJdbc.getConnection();

            //Committing manually every committrans entities
            conn.setAutoCommit(false);    

            //First calling the store procedure for file
            if(conn!=null){
                String sql="begin tfa_v2.saveTraceFile(" +
                        "                     srBugNum => ?, " +
                        "                     fileName => ?, " + 
                        "                     fileSize => ?," + 
                        "                     firstTimestamp => ?, " + 
                        "                     lastTimestamp => ?, " + 
                        "                     lastUpdated => ?," + 
                        "                     hostname => ?, " + 
                        "                     databaseName => ?," + 
                        "                     clusterName => ?, " + 
                        "                     instanceName => ?," + 
                        "                     fileType => ?" + 
                        "                     ); end;";
                //Call this procedure for each file
                stmtFiles=conn.prepareStatement(sql);

                //Now storing the file type
                stmtFiletype=conn.prepareStatement("begin tfa_v2.saveTraceFileType(                     fileName => ?, " + 
                        "                     fileType => ?," + 
                        "                     dateFormat => ?" + 
                        "                     ); end;");
	            for (Iterator<FileEntity> it = ec.iterator(); it.hasNext();) {

	                FileEntity fe = it.next();

	                //Avoids a crash if first timestamp or lasttimestamp is null
	                String date_f="";
	                String date_l="";
	                try{
	                    date_f=fe.getFirstTime().toString();
	                    date_l=fe.getLastTime().toString();
	                } catch(Exception e) { /* IGNORE ME */ }
	                Timestamp firstTimestamp=null;
	                if(fe.getFirstTime()!=null)
	                    firstTimestamp=new Timestamp(fe.getFirstTime().getTime());
	                Timestamp lastTimestamp=null;
	                if(fe.getLastTime()!=null)
	                    lastTimestamp=new Timestamp(fe.getLastTime().getTime());
	                Timestamp lastModified=null;
	                if(fe.getLastModified()!=null)
	                    lastModified=new Timestamp(fe.getLastModified().getTime());
	                stmtFiles.setString(1, Properties.getInstance().getSrOrBugNum());
	                stmtFiles.setString(2, fe.getFileName());
	                stmtFiles.setLong(3, fe.getFileSize());
	                stmtFiles.setTimestamp(4, firstTimestamp);
	                stmtFiles.setTimestamp(5, lastTimestamp);
	                stmtFiles.setTimestamp(6, lastModified);
	                stmtFiles.setString(7, fe.getHostname());
	                stmtFiles.setString(8, fe.getDatabase());
	                stmtFiles.setString(9, fe.getCluster());
	                stmtFiles.setString(10, fe.getInstance());
	                stmtFiles.setString(11, fe.getType());

	                stmtFiles.execute();
	                //Now inserting the filetype
	                stmtFiletype.setString(1, fe.getFileName());
	                stmtFiletype.setString(2, fe.getType());
	                stmtFiletype.setString(3,fe.getDatePattern());
	                stmtFiletype.execute();
	                totalfiles++;

	                // Example: with 2500 entities, commits happen after 1000 and 2000. The last
	                // 500 are not committed by this loop.
	                if(totalfiles%committrans==0){
	                    Output.print("Committed " + totalfiles +" entities to database");
	                    conn.commit();
	                }

	            }//end for loop

	            LogFile.writeLog("Total files found in database: " + totalfiles);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ec.close();
            try{
                if(stmtFiles != null)
                    stmtFiles.close();
                if(stmtFiletype != null)
                    stmtFiletype.close();
                if(conn != null)
                    conn.close();
            } catch(Exception e){}
        }
    }

  /**
   * Set the date format pattern for given FileEntity
   * @param path String
   */
  public void setDatePattern(String path) {
      Output.printTrace(getFileName()+":"+getType()+":"+path, 3);
    this.datePattern=path;
  }

  /**
   * Returns date format pattern
   * @return date format pattern 
   */
  public String getDatePattern() {
    return this.datePattern;
  }

  
  /**
   * Returns true when the file's time span overlaps the range. A null bound is taken from the
   * file's own timestamp, or else from the epoch or the largest possible date.
   */
  public boolean doesFileContainDates(Date startDate, Date endDate) {
	  /*
	   * Function does the following:
	   * - Compares dates of file with session dates collected
	   * - Returns true if there's an overlap, else false
	   */
	  Date fileStartDate;
	  Date fileEndDate;
	  
	  fileStartDate = startDate;
	  fileEndDate = endDate;
	  
	  if (startDate == null) {
		fileStartDate = firstTimestamp;
		//If firstTimestamp & startDate are null, let fileStartDate be oldest possible date
		if (fileStartDate == null) {
			fileStartDate = new Date(0);	
		}
	  }
	  
	  if (endDate == null) {
		fileEndDate = lastTimestamp;
		//If lastTimestamp & endDate are null, let fileEndDate be newest possible date
		if (fileEndDate == null) {
			fileEndDate = new Date(Long.MAX_VALUE);
		}
	  }
	  
	  if (firstTimestamp == null)
	  {
		Output.printTrace("First timestamp is null for " + fileName, 3);	
	  }
	  if (lastTimestamp == null)
	  {
		Output.printTrace("Last timestamp is null for " + fileName, 3);  			  
	  }
	  
	  Integer startCompFirst = null;
	  Integer endCompFirst = null;
	  Integer startCompLast = null;
	  Integer endCompLast = null;
	  
	  if (firstTimestamp != null) {
		  startCompFirst = firstTimestamp.compareTo(fileStartDate);
		  endCompFirst = firstTimestamp.compareTo(fileEndDate);
	  }
	  
	  if (lastTimestamp != null) {
		  startCompLast = lastTimestamp.compareTo(fileStartDate);
		  endCompLast = lastTimestamp.compareTo(fileEndDate);
	  }
	  
	  //Sometimes first or last timestamp will be null. In that case like if the file only has junk
	  //we still want to collect it. So messing with the timestamps a little here
	  if(firstTimestamp == null || lastTimestamp == null) {
		  //last modified > startDate => startCompFirst >= 0
		  //last modified < endDate => endCompFirst <= 0
		  //last modified > startDate => startCompLast >= 0
		  //last modified < endDate => endCompLast <= 0
		  startCompFirst = lastModified.compareTo(fileStartDate);
		  endCompFirst = lastModified.compareTo(fileEndDate);
		  startCompLast = lastModified.compareTo(fileStartDate);
		  endCompLast = lastModified.compareTo(fileEndDate);
	  }
	  
	  //First timestamp during of after given time range
	  //XXXX----StartDate----XXXXXX----EndDate----XXXXX
	  if ((startCompFirst >= 0 && endCompFirst <= 0)) {
		  return true;  
	  }
	  
	  //Last timestamp during of after given time range
	  //XXXX----StartDate----XXXXXX----EndDate----XXXXX
	  if ((startCompLast >= 0 && endCompLast <= 0 )) {
		  return true;
	  }

	  //Last timestamp is after given time range and first before given time range
	  //-----startDate------XXXXXXXXXXXXXXXX-----endDate----
	  if ((startCompFirst < 0 && endCompLast > 0)) {
	  	  return true;
	  }
	  return false;
  }
    
    //Useful for debugging. Dumps basic information on a given file on the screen.
    public void dumpBasicInfo() { 
        System.out.println("############################################");
        System.out.println("File: "+shortName );
        System.out.println("");
        System.out.println("     Full Path: "+fileName );
         try{
             System.out.println("     Type: "+type );
         } catch (Exception e) { 
             }
        try{
            System.out.println("     Size: "+fileSize);
        } catch (Exception e) { 
             }
        try{
            System.out.println("     First Time: "+firstTimestamp.toString() );
        } catch (Exception e) { 
             }
        try{System.out.println("     Last Time: "+lastTimestamp.toString() );
        } catch (Exception e) { 
             }
    }
    
    public boolean fileExists() {
        File file = new File(fileName);
        return file.exists();
    }

    public void setBaseDirectory(String baseDirectory) {
        this.baseDirectory = baseDirectory;
    }
    
    public String getBaseDirectory() {
        return this.baseDirectory;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }
    
    public String getShortName() {
        return this.shortName;
    }
    
    @Override
    public String toString() {
        return shortName;
    }
    
    public void setTrimFile()
    {
        this.isTrimFile=true;
    }
    
    public void printFileDetails()
    {            
        Output.print("##################################################");
        Output.print("File: " + this.fileName);
        Output.print("....Last Modified: " + this.lastModified);
        Output.print("....File Type: " + this.type);
        Output.print("....First Time: " + this.firstTimestamp);
        Output.print("....Last Time: " + this.lastTimestamp);
        Output.print("....Size: " + this.fileSize);
        Output.print("....Database: " + this.database);
        Output.print("....Instance: " + this.instance);
        Output.print("....Component: " + this.component);
        Output.print("....Base Directory: " + this.baseDirectory);
        Output.print("....Number of lines: " + this.numberOfLines);
        Output.print("....Sampling Row Number First: " + this.samplingRowNumberFirst);
        Output.print("....Sampling Row Number Last: " + this.samplingRowNumberLast);
        Output.print("....Date Pattern: " + this.datePattern);
        Output.print("....Sampling Size: " + this.samplingSize);
    }
    
    /**
     * Prints various details of FileEntity in to give file object
     * @param fw File object
     */
    public void printFileDetails(PrintWriter fw, String hostname)
    {
        if(fw!=null){
            String firstTime = "";
            String lastTime = "";
            String lastChange= "";
            SimpleDateFormat appFormat = new SimpleDateFormat("MMM/dd/yy HH:mm");
            
            String localHostname=(new Host()).getHostname().trim();
            if(this.firstTimestamp != null) {
                firstTime = appFormat.format(this.firstTimestamp);
            }
            if(this.lastTimestamp != null) {
                lastTime = appFormat.format(this.lastTimestamp);
            }
            if(this.lastModified != null) {
                lastChange = appFormat.format(this.lastModified);
            }
            if(hostname==null)
                fw.println(this.fileName+"!"+lastChange+"!"+this.type+"!"+firstTime+"!"+lastTime+"!"+fileSize/1000+"!"+localHostname);
            else
                fw.println(this.fileName+"!"+lastChange+"!"+this.type+"!"+firstTime+"!"+lastTime+"!"+fileSize/1000+"!"+hostname);
        }else{
        
            Output.printTrace("##################################################", 3);
            Output.printTrace("File: " + this.fileName, 3);
            Output.printTrace("....Last Modified: " + this.lastModified, 3);
            Output.printTrace("....File Type: " + this.type, 3);
            Output.printTrace("....First Time: " + this.firstTimestamp, 3);
            Output.printTrace("....Last Time: " + this.lastTimestamp, 3);
            Output.printTrace("....Size: " + this.fileSize, 3);
        }
    }
    
    /**
     * Prints various details of FileEntity in to give file object
     * @param fw File object
     */
    public void writeFileDetails(BufferedWriter fw)
    {
        try {
            fw.write("##################################################\n");
            fw.write("File: " + this.fileName+"\n");
            fw.write("....Last Modified: " + this.lastModified+"\n");
            fw.write("....File Type: " + this.type+"\n");
            fw.write("....First Time: " + this.firstTimestamp+"\n");
            fw.write("....Last Time: " + this.lastTimestamp+"\n");
            fw.write("....Size: " + this.fileSize+"\n");
            fw.write("....Instance: " + this.instance+"\n");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Place holder for setting time stamp offset
     * @param timestampOffset
     */
    public void setTimestampOffset(List<Integer> timestampOffset) {
      this.timestampOffset=timestampOffset;
    }
    
    /**
     * Returns offset time stamps
     * @return offset time stamps
     */
    public List<Integer> getTimestampOffset() {
      return this.timestampOffset;
    }
    
    /**
     * Returns the Component of given file 
     * @return Component
     */
    public String getComponent() {
        return this.component;
    }
    
    /**
     * Returns category of given file
     * @return category
     */
    public String getCategory() {
        return this.category;
    }
    
    /**
     * Get the file name that has to be also collected in sync with given file entity
     * @return related filetype
     */
    public String getAlsoCollectFor() {
        return this.alsoCollectFor;
    }
    /**
     * Set the file name that has to be also collected in sync with given file entity
     * @param alsoCollectFor
     */
    public void setAlsoCollectFor(String alsoCollectFor) {
        this.alsoCollectFor = alsoCollectFor;
    }
    
    /**
     * Sets the component attribute to given value
     * @param component
     */
    public void setComponent(String component) {
        this.component = component;
    }
    
    /**
     * Set the last modified date attribute to given value
     * @param lastModified
     */
    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }
    
    public void setSamplingRowNumberFirst(int samplingRowNumberFirst) {
        this.samplingRowNumberFirst = samplingRowNumberFirst;
    }

    public void setSamplingRowNumberLast(int samplingRowNumberLast) {
        this.samplingRowNumberLast = samplingRowNumberLast;
    }
    
    public void setSamplingSize(int samplingSize) {
        this.samplingSize = samplingSize;
    }
    public void setHostName(String hostName){
        this.hostName = hostName;
    }
    
    public void setUseDfOnly(boolean useDfOnly) {
        this.useDfOnly = useDfOnly;
    }
    
    public void setKeepHeaderLines(long lines) {
        this.keepHeaderLines = lines;
    }
    
    public boolean isUseDfOnly() {
        return useDfOnly;
    }
    
    public long getKeepHeaderLines() {
        return keepHeaderLines;
    }
    
    /**
     * Deletes all FileEntity entries from the store
     * @return true if at least one entry was deleted
     */
    public static boolean deleteAllFileEntities(){
        boolean finished=false;
        Transaction txn = null;
        EntityCursor<FileEntity> ec = null;

        try {
            txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
            CursorConfig cc = new CursorConfig();
            cc.setReadUncommitted(true);
            PrimaryIndex<String, FileEntity> pidx = DbManager.getInstance().getEntityStore().getPrimaryIndex(String.class, FileEntity.class);
            ec = pidx.entities(txn, cc);
            try {
                for (Iterator<FileEntity> it = ec.iterator(); it.hasNext();) {
                    FileEntity fe = it.next();
                    pidx.delete(txn, fe.getFileName());
                    finished=true;
                }
                ec.close();
                ec = null;
                txn.commit();
                txn = null;

            } catch (Exception e) {
                Output.print("Exception in deleteAllFileEntities: " + e.getMessage());
                e.printStackTrace();
            } finally {
                
                if (ec != null)
                    ec.close();

                if (txn != null) {
                    txn.abort();
                    txn = null;
                }
            }
        } catch (Exception e) {
            Output.print("Exception in deleteAllFileEntities: " + e.getMessage());
            e.printStackTrace();
        }
        return finished;
    }

    /**
     * Identity is the full file name alone, matching the primary key; hashCode below uses the same
     * field.
     */
    @Override
    public boolean equals(Object obj) {
        boolean status=false;
        if ( (obj!=null) && (obj.getClass()==getClass()) ) {
            FileEntity fe=(FileEntity)obj;
            if(getFileName().equals(fe.getFileName()))
                status=true;
        }else{
            status=false;
        }
        return status;
    }
    
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((getFileName() == null) ? 0 : getFileName().hashCode());
        return result;
    }
    
    //Stores this entity through the given accessor in its own transaction
    public void store(FileEntityDA fileEntityDA) {        
        Transaction txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
        try{
            fileEntityDA.pIdx.put(txn, this);
            txn.commit();
        }
        catch(Exception e){
            if (txn != null) {
                txn.abort();
                txn = null;
            }
            Output.print("FileEntity: Caught Exception in storing FileEntity.");		
        }
    }  
    
    synchronized public void store() {
        Transaction txn = null;
        try {        
            txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
            FileEntityDA fileEntityDA=new FileEntityDA();
            try {
                // The put is made without the transaction argument, so the commit does not cover
                // it. On a lock conflict the abort is only logged.
                fileEntityDA.pIdx.put(this); 
                txn.commit();
            } 
            catch (LockConflictException lce) {
                Output.print("################# " +   lce.getMessage() + " : caught Lock conflict");
                try {
                    if(txn != null) txn.abort();
                } catch (DatabaseException dbe) {
                    Output.print("txn abort failed: " + dbe.toString());
                }
            }
        } 
        catch (DatabaseException dbe) {
            Output.print("Initial Transaction Try failed: " + dbe.toString());
            dbe.printStackTrace();
            try {
                if(txn != null) txn.abort();
            } catch (DatabaseException abe) {
                Output.print("txn abort failed: " + abe.toString());
            }
        }
    }
  
}
