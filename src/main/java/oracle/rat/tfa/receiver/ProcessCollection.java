/*
 * Unpacks a received collection zip into a destination directory and publishes a record for each
 * piece of its contents. run reads the calling Action's colon-separated key=value arguments and
 * runs unzip, falling back to a shell script under RGlobal.tfaHome if unzip cannot be started. It
 * then logs the uncompressed size and sends one record per inventory XML entry, one per extra file
 * in the source's directory, and one per ".zip.txt" metadata file. Each record goes either
 * straight to SendToKafka.send or, when RGlobal.topic names another host, as a semicolon-separated
 * message through send_to_mainR. The outcome is stored back on the calling Action.
 */
package oracle.rat.tfa.receiver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLSocket;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.Utilities;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Must be built with the Action constructor: the no-argument constructor leaves callingAction
 * null, and run dereferences it on its first line.
 */
public class ProcessCollection implements Runnable {

	private String destBaseDir;
	private String sourceNode;
	private String cluster_name;
	/**
	 * Supplies the request arguments read by run and receives the complete or failed state that
	 * run stores at the end.
	 */
	private Action callingAction = null;

	public ProcessCollection() {
	}

	public ProcessCollection(Action callingAction) {
		this.callingAction = callingAction;
	}

	@Override
	public void run() {
		String argsString = callingAction.getActionRequestArgs();
		String prefix = null;
		Output.printTrace("Args in ProcessCollection: " + argsString, 3);
		// An argument string looks like
		// "collection=/tmp/a.zip:destbase=/r/x:source=node1:prefix=p/:cluster_name=c", so no value
		// may contain ':'; a piece without '=' fails at keyValue[1] and the outer catch marks the
		// action failed.
		String[] pairSplit = argsString.split(":");
		Map<String, String> actionParams = new HashMap<>();
		long maxsize = 0;

		// args are key=value pairs separated by ':'
		try {
			for (String pair : pairSplit) {
				String[] keyValue = pair.split("=");
				// split("=") keeps only the text between the first and second '=', so "a=b=c"
				// stores "b"; a repeated key overwrites the earlier value.
				actionParams.put(keyValue[0].trim(), keyValue[1].trim());
				Output.printTrace("ProcessCollection: " + "Key=" + keyValue[0] + ", Value=" + keyValue[1], 3);
			}
			// values are passed as separate arguments so they are not split or reinterpreted
			String[] cmd = { "unzip", "-o", "-q", String.valueOf(actionParams.get("collection")), "-d",
					String.valueOf(actionParams.get("destbase")) };
			// String.valueOf turns a missing key into the text "null" rather than throwing; "-o"
			// overwrites existing files and "-q" suppresses listing.
			Output.printTrace("ProcessCollection: unzip command " + String.join(" ", cmd), 3);

			try {
				// Only a failure to start the process reaches the catch below; a non-zero exit
				// code from unzip does not.
				Process p = Runtime.getRuntime().exec(cmd);
				p.waitFor();
			} catch (Exception e) {

				// Fall back to the bundled unzip script if unzip could not be run
				String tfaHome = RGlobal.tfaHome;
				// With tfaHome null no fallback is attempted and processing continues.
				if (tfaHome == null) {
				} else {
					Output.printTrace("Trying jar command as failed to find unzip", 1);
					String unzipexe = tfaHome + "/bin/scripts/unzip.sh";
					// values are passed as positional parameters so the shell does not interpret them
					String[] fincmd = { "/bin/sh", "-c", "cd \"$1\" ; \"$2\" xf \"$3\"", "sh",
							String.valueOf(actionParams.get("destbase")), unzipexe,
							String.valueOf(actionParams.get("collection")) };
					// "sh" fills $0, so $1 is destbase, $2 the script and $3 the collection; the
					// script runs with "xf" from inside destbase.
					Process p = Runtime.getRuntime().exec(fincmd);
					p.waitFor();
				}

			}

			Process proc = Runtime.getRuntime().exec(cmd);
			proc.waitFor();
			int exitVal = proc.exitValue();

			// A non-zero exit from this unzip run stores a failed action and returns before any
			// record is sent; if exec throws here, the outer catch handles it.
			if (exitVal != 0) {
				callingAction.setActionFailed("Unzip failed");
				callingAction.storeActionFromReceiver();
				return;
			}

			// Update collection size with client
			long uncompressedSize = Utilities.getUnCompressedSize(actionParams.get("collection"));
			RRepositoryManager.logClientUsage(actionParams.get("source"), uncompressedSize,
					actionParams.get("collection"));

			// Now we have to read inventory to cycle each file
			String inv_file = actionParams.get("destbase") + File.separator + actionParams.get("source")
					+ ".zip_inventory.xml";
			// For destbase "/r/x" and source "node1" the inventory path is
			// "/r/x/node1.zip_inventory.xml".
			Output.printTrace("ProcessCollection: Collection inv file " + inv_file, 3);

			// processFile returns quietly when the inventory file is absent, so run still goes on
			// to the extra and metadata files.
			processFile(inv_file, actionParams.get("prefix"), actionParams.get("cluster_name"));

			// Now we need to find and cycle the diag directory

			String ddir_path = actionParams.get("destbase") + File.separator + actionParams.get("source");
			File ddir = new File(ddir_path);
			String fprefix = actionParams.get("source") + "_";

			// listFiles returns null when the directory does not exist; the loop then throws and
			// the outer catch marks the action failed.
			File[] listOfFiles = ddir.listFiles();
			for (int n = 0; n < listOfFiles.length; n++) {
				File f = listOfFiles[n];
				// Only regular files named with the source plus "_", such as "node1_metrics.txt",
				// are sent as extra files.
				if (f.isFile() && f.getName().startsWith(fprefix)) {
					processExtraFile(f, actionParams.get("source"), actionParams.get("prefix"),
							actionParams.get("cluster_name"));
				}
			}

			// Now need to read the meta data and send cinfo
			String mPath = actionParams.get("destbase");
			Output.printTrace("ProcessCollection: " + mPath, 1);
			// Only the top level of destbase is scanned, not its subdirectories.
			listOfFiles = new File(mPath).listFiles();
			for (int n = 0; n < listOfFiles.length; n++) {
				File f = listOfFiles[n];
				if (f.isFile() && f.getName().endsWith(".zip.txt")) {
					Output.printTrace("ProcessCollection: " + f, 1);
					processMetaFile(f, actionParams.get("source"), actionParams.get("prefix"),
							actionParams.get("cluster_name"));
				}
			}

			// Reached only when every step above finished without an exception.
			callingAction.setActionComplete();
			callingAction.storeActionFromReceiver();

		} catch (Exception e) {
			// Any exception, including a malformed argument pair, ends here with the same generic
			// failure reason.
			Output.printTrace("ProcessCollection: Failed to process collection", 1);
			e.printStackTrace();
			callingAction.setActionFailed("Process collection failed");
			callingAction.storeActionFromReceiver();
		}

	}

	/**
	 * Appends " key:value" tokens found in a metadata text file to msgtmp and returns the result;
	 * on an exception the trace is printed and whatever was appended before it is returned.
	 */
	public String get_content(File file, String msgtmp) {

		BufferedReader br = null;

		// Parse format 1
		Pattern evtpat1 = Pattern
				.compile("^((\\w\\w\\w)\\s+(\\w\\w\\w)\\s(\\d+)\\s+(\\d\\d):(\\d\\d):(\\d\\d)\\s+(\\w+)\\s+(\\d\\d\\d\\d))((\\s+)|($))(.*)");
		// group(1) of this pattern holds weekday, month, day, time, zone and year in the order
		// pdate1 expects.
		String pdate1 = "EEE MMM dd HH:mm:ss ZZZ yyyy";

		// parse format 2
		Pattern evtpat2 = Pattern
				.compile("^((\\w\\w\\w)\\s+(\\w\\w\\w)\\s(\\d+)\\s+(\\d\\d\\d\\d)\\s+(\\d\\d):(\\d\\d):(\\d\\d)\\s+(\\w+))((\\s+)|($))(.*)");
		String pdate2 = "EEE MMM dd yyyy HH:mm:ss ZZZ";

		try {
			br = new BufferedReader(new FileReader(file));
			String sCurrentLine;

			// Output is a 17-digit timestamp; parsed inputs carry no milliseconds, so its last
			// three digits are "000".
			SimpleDateFormat searchFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
			// One parser is shared by both formats, so applyPattern must run before every parse.
			SimpleDateFormat parseFormat = new SimpleDateFormat();
			Calendar cal = Calendar.getInstance();

			// matchers for the two date formats
			Matcher time1 = null;
			Matcher time2 = null;

			// event flag
			int eflag = 0;

			while ((sCurrentLine = br.readLine()) != null) {

				// "User initiated" lines are only printed and add no token.
				if(sCurrentLine.startsWith("User initiated")){
					System.out.println(sCurrentLine);
				}
				else if (sCurrentLine.contains("Start date :")) {
					// Splitting on a colon followed by whitespace leaves "HH:mm:ss" intact, since
					// those colons have no space after them; "Start date : X" gives "X" at index
					// 1.
					String [] tmpsd = sCurrentLine.split(":\\s+"); //split string with space, ":" may exists inside

					// find allows text after the timestamp; only group(1) is parsed.
					time2 = evtpat2.matcher(tmpsd[1]);
					if (time2.find()){
						parseFormat.applyPattern(pdate2);
						Date date = parseFormat.parse(time2.group(1));

						cal.setTime(date);

						String result = searchFormat.format(date);
						System.out.println("macthed st: " + result);

						msgtmp += " Start_time:" + result;
					}

				}
				else if (sCurrentLine.contains("End date :")) {
					System.out.println(sCurrentLine);
					String [] tmped = sCurrentLine.split(":\\s+"); //split string with space, ":" may exists inside

					time2 = evtpat2.matcher(tmped[1]);
					if (time2.find()){
						System.out.println(time2.group(1));
						parseFormat.applyPattern(pdate2);
						Date date = parseFormat.parse(time2.group(1));

						cal.setTime(date);

						String result = searchFormat.format(date);
						System.out.println("macthed eet: " + result);
						msgtmp += " end_time:" + result;
					}
				}
				else if (sCurrentLine.startsWith("Events triggering")) {
					// The flag is never cleared, so every later line is checked against the event
					// prefixes below.
					eflag = 1;
				}

				if(eflag == 1){
					// "Event time:" does not start with "Event:", so it falls through to the next
					// branch.
					if (sCurrentLine.startsWith("Event:")){
						String [] event = sCurrentLine.split(":\\s+"); //split string with space, ":" may exists inside and output;
						System.out.println("Event:" + event[1]);
						msgtmp += " Event_pat:" + event[1];

					}
					else if (sCurrentLine.startsWith("Event time:")) {
						String [] tmp = sCurrentLine.split(":\\s+"); //split string with space, ":" may exists inside

						// Event times use format 1, with the year last.
						time1 = evtpat1.matcher(tmp[1]);
						if (time1.find()){
							parseFormat.applyPattern(pdate1);
							Date date = parseFormat.parse(time1.group(1));

							cal.setTime(date);

							String result = searchFormat.format(date);
							System.out.println("macthed et: " + result);

							msgtmp += " Event_time:" + result;
						}

					}
					else if (sCurrentLine.startsWith("File containing event:")) {
						// Only the text up to the next colon followed by whitespace is kept, so
						// "File containing event: /a/b: x" appends "/a/b".
						String [] path = sCurrentLine.split(":\\s+"); //split string with space, ":" may exists inside and output;
						msgtmp += " Event_File:" + path[1];

					}
					else if (sCurrentLine.startsWith("String containing event:")) {
						String [] distance = sCurrentLine.split(":\\s+"); //split string with space, ":" may exists inside and output;
						msgtmp += " Event_String:" + distance[1];

					}
				}
			}
			//after finished reading meta file, check trigger type
			if(eflag == 1){
				//auto mode
				msgtmp += " Trigger_by:auto";
			}
			else{
				//manual mode
				msgtmp += " Trigger_by:user";
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (br != null) {
					br.close();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		// The result always ends with a Trigger_by token unless an exception cut the read short.
		return msgtmp;
	}

	/**
	 * Builds one "cinfo" record from a metadata file, starting from "collectionpath:<pfx>
	 * node:<src> cluster:<cls>" and extending it through get_content.
	 */
	public void processMetaFile(File file, String src, String pfx, String cls) {

		String fileType = null;
		String msgtmp = null;
		msgtmp = "collectionpath:" + pfx + " node:" + src + " cluster:" + cls;

		System.out.println("processMetaFile "+ file.getName());

		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss");
		String currentTime = df.format(new Date());

		String rfilename = null;
		// The node name and the time are joined without a separator before ".cinfo".
		rfilename = src + currentTime + ".cinfo";

		msgtmp = get_content(file, msgtmp);

		Output.printTrace("ProcessCollection: msg::"+ msgtmp , 1);

		String ep_host = new Host().getHostname().trim();
		// Produces "cinfo~TFAR~TFAR~TFAR~<cls>", five '~'-separated fields.
		fileType = "cinfo" + "~" + "TFAR" + "~" + "TFAR"+ "~" + "TFAR" +  "~" + cls + "";
		String FILETYPE = fileType;

		// A null topic or one equal to this host's name routes the record to SendToKafka.send;
		// equals(null) returns false, so the order of the checks cannot throw.
		if (!(ep_host.trim()).equals(RGlobal.topic) && (RGlobal.topic != null)) {

			StringBuilder buff = new StringBuilder();

			buff.append("TFARFILE=" + "NONE" + ";");

			buff.append("NODENAME=" + src + ";");
			buff.append("FILETYPE=" + FILETYPE + ";");

			buff.append("FIRSTTIME=" + "NA" + ";");
			buff.append("LASTTIME=" + "NA" + ";");
			buff.append("LASTMODIFIED=" + "NA" + ";");
			buff.append("FILESIZE=" + "NA" + ";");


			buff.append("FILENAME=" + rfilename + ";");

			// Zero offsets with chunk 1 of size 1 describe the whole record as a single chunk.
			buff.append("CURRENTOFFSET=" + 0 + ";");
			buff.append("PREVOFFSET=" + 0 + ";");

			buff.append("CHUNKID=" + 1 + ";");
			buff.append("CHUNKSIZE=" + 1 + ";");
			buff.append("MSG=" + msgtmp + ";");
			String msg = buff.toString();

			send_to_mainR(RGlobal.topic,msg);

		} else {
			SendToKafka.send(src, rfilename, msgtmp, 0, 0, 1, 1, null, fileType, "NA", "NA","NA","NA");
		}

	}

	/**
	 * Sends one metrics record that describes an extra file by name, modification time and size
	 * rather than by content.
	 */
	public void processExtraFile(File file, String src, String pfx, String cls) {

		String fileType = null;
		// Concatenating null yields the text "null", giving "Metrics~Collection
		// Metrics~null~null~<cls>~<pfx>".
		fileType = "Metrics" + "~" + "Collection Metrics" + "~" + null + "~" + null + "~" + cls + "~" + pfx ;

		String rfilename = null;
		rfilename = pfx + "/" + file.getName();

		String path = rfilename;
		// File.lastModified and File.length both return 0 when the file does not exist or cannot
		// be read.
		Long lastModified = file.lastModified(); // returns epoch time in milliseconds
		String lm = Long.toString(lastModified);
		Long fileSize = file.length();
		String fs = Long.toString(fileSize);

		String ep_host = new Host().getHostname().trim();
		String FILETYPE = fileType;

		if (!(ep_host.trim()).equals(RGlobal.topic) && (RGlobal.topic != null)) {

			StringBuilder buff = new StringBuilder();

			buff.append("TFARFILE=" + "NONE" + ";");

			buff.append("NODENAME=" + src + ";");
			buff.append("FILETYPE=" + FILETYPE + ";");

			buff.append("FIRSTTIME=" + "NA" + ";");
			buff.append("LASTTIME=" + "NA" + ";");
			buff.append("LASTMODIFIED=" + lm + ";");
			buff.append("FILESIZE=" + fs + ";");

			buff.append("FILENAME=" + rfilename + ";");

			buff.append("CURRENTOFFSET=" + 0 + ";");
			buff.append("PREVOFFSET=" + 0 + ";");

			buff.append("CHUNKID=" + 1 + ";");
			buff.append("CHUNKSIZE=" + 1 + ";");
			// MSG carries the prefixed file name, not the file's content.
			buff.append("MSG=" + rfilename + ";");
			String msg = buff.toString();

			send_to_mainR(RGlobal.topic,msg);

		} else {

			// send message to kafka server

			SendToKafka.send(src, path, rfilename, 0, 0, 1, 1, null, fileType, "NA", "NA",lm,fs);

		}

	}

	/**
	 * Prefixes msg with "<host>:remotecollection:" and writes it as a single line over an
	 * authenticated SSL socket without reading a reply.
	 */
	public void send_to_mainR(String dest, String msg) {

		SSLSocket echoSocket = null;
		PrintWriter out = null;
		BufferedReader in = null;
		String serverMsg = null;

		String ep_host = new Host().getHostname().trim();

		msg = ep_host.trim() + ":" + "remotecollection" + ":" + msg;

		try {
			Output.printTrace("BroadcastMessage.broadcastInC: Make socket con to: " + dest + " :: message " + msg, 3);
			String trustStore = Properties.getInstance().trustStore;
			String trustPasswd = Properties.getInstance().trustStorePassword;

			// The socket is requested with this host's name, RGlobal.receiverPortForCollectors and
			// this host's entry in RGlobal.collectorKeys; a null socket ends the call without
			// sending.
			echoSocket = SocketManager.getAuthenticatedSocketConnectionR(ep_host, RGlobal.receiverPortForCollectors,
					RGlobal.collectorKeys.get(ep_host));
			if (null == echoSocket) {
				Output.printTrace("Couldn't get socket for the connection to Host : " + dest, 1);
				return;
			}

			// Auto-flush makes println push the line out before the streams are closed.
			out = new PrintWriter(echoSocket.getOutputStream(), true);
			in = new BufferedReader(new InputStreamReader(echoSocket.getInputStream()));

			out.println(msg);

			in.close();
			if (!echoSocket.isClosed()) {
				echoSocket.close();
			}

		} catch (UnknownHostException e) {
			// Connection failures are only traced; the caller gets no signal that the message was
			// not delivered.
			Output.printTrace("Don't know about host: " + dest, 1);
		} catch (IOException e) {
			Output.printTrace("Couldn't get I/O for the connection to Host : " + dest, 1);
			e.printStackTrace();
		}

	}

	/**
	 * Process inventory file 1st argument is the file name
	 */

	public void processFile(String file, String prefix, String cls) {

		Document doc = null;
		String rfilename = null;
		File f = new File(file);
		if (!f.exists()) {
			Output.printTrace("ProcessCollection: File " + f + " does not exist", 3);

			return;
		}

		// External entity and DTD loading are switched off; if the parser does not support one of
		// these features, the catch below ends the call before anything is sent.
		DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
		domFactory.setValidating(false);

		try {
			// do not resolve external entities or DTDs from the inventory file
			domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			domFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			domFactory.setExpandEntityReferences(false);

			DocumentBuilder builder = domFactory.newDocumentBuilder();
			// The collection's inventory opens and closes each file with "< file>" and "< /file>"
			String inventory = new String(Files.readAllBytes(f.toPath()));
			doc = builder.parse(new InputSource(new StringReader(
					inventory.replace("< file>", "<file>").replace("< /file>", "</file>"))));

			// normalize merges adjacent text nodes, so getTextContent returns each value whole.
			doc.getDocumentElement().normalize();
			NodeList nList = doc.getElementsByTagName("file");

			for (int n = 0; n < nList.getLength(); n++) {

				Node nNode = nList.item(n);

				if (nNode.getNodeType() == Node.ELEMENT_NODE) {

					Element eElement = (Element) nNode;
					// Every child tag read below must exist; a missing one makes item(0) null and
					// throws, and the catch then skips this element and all later ones.
					String node = eElement.getElementsByTagName("hostname").item(0).getTextContent();

					rfilename = eElement.getElementsByTagName("file_name").item(0).getTextContent();
					// No separator is inserted, so prefix "p/" with "alert.log" gives
					// "p/alert.log".
					rfilename = prefix + rfilename;

					String path = eElement.getElementsByTagName("file_name").item(0).getTextContent();
					// The numeric time arguments stay zero; the real timestamps are passed as the
					// string arguments.
					Long firsttime = 0L;
					Long lasttime = 0L;
					Long lastModified = 0L;

					String stime = null;

					String fileType = eElement.getElementsByTagName("file_type").item(0).getTextContent();
					String instance = eElement.getElementsByTagName("instance").item(0).getTextContent();
					String database = eElement.getElementsByTagName("database").item(0).getTextContent();
					String component = eElement.getElementsByTagName("component").item(0).getTextContent();

					// Yields "<file_type>~<component>~<instance>~<database>~<cls>~<prefix>", one
					// field more than the cinfo type.
					fileType = fileType + "~" + component + "~" + instance  + "~" + database + "~" + cls + "~" + prefix;

					String firstTime = eElement.getElementsByTagName("first_timestamp").item(0).getTextContent();
					String lastTime = eElement.getElementsByTagName("last_timestamp").item(0).getTextContent();
					String lastModifiedTime = eElement.getElementsByTagName("last_modified").item(0).getTextContent();
					String fileSize = eElement.getElementsByTagName("size").item(0).getTextContent();

					SendToKafka.send(node, rfilename, path, firsttime, lasttime, 1, 1, null, fileType, firstTime,
							lastTime,lastModifiedTime,fileSize);

				}
			}
		} catch (Exception e) {
			// rfilename names the element being processed when the exception occurred, or null if
			// parsing failed.
			Output.printTrace("ProcessCollection: Exception in process file " + rfilename, 1);
			e.printStackTrace();
		}
	}
}
