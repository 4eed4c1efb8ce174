/*
 * Works out which time zone string the tool should use and compares zone offsets.
 * getSessionTimeZone tries sources in a fixed order: the Grid Infrastructure install files read by
 * getCRSTimeZone, the TZ environment variable, the TFA properties file, and finally the JRE
 * default. Every file lookup goes through getProperty, which scans a plain KEY=value file line by
 * line. getOlsonTimeZone uses the same reader to translate comma-separated zone strings through a
 * mapping file, and the two difference methods return whole-hour offsets based on the shared
 * Properties.timezone setting.
 */
package oracle.rat.tfa.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.rat.tfa.entity.Host;

public class TimeZoneUtil {

	/**
	 * Returns null unless Properties.crsHome is set and one of the two install files has a TZ
	 * line.
	 */
	public static String getCRSTimeZone() {
		String timeZone = null;
		
		if (Properties.crsHome != null){
			String hostname = new Host().getHostname().trim();
			
		// TZ setting in $CRSHOME/crs/install/s_crsconfig_<hostname>_env.txt, falling back to crsconfig_params
			timeZone = getProperty(Properties.crsHome + File.separator + "crs" + File.separator 
					+ "install" + File.separator + "s_crsconfig_" + hostname + "_env.txt", "TZ");
			if (null == timeZone){
				timeZone = getProperty(Properties.crsHome + File.separator + "crs" + File.separator 
							+ "install" + File.separator + "crsconfig_params", "TZ");
			}
		}
		
		if (null != timeZone){
			timeZone = getOlsonTimeZone(timeZone);
		}
		
		return timeZone;	
	}
	
	/**
	 * Unlike getSessionTimeZone, this skips the install files and the JRE default, so it returns
	 * null when neither source sets TZ.
	 */
	public static String getTZInEnvironment(){
		String timeZone = System.getenv("TZ");
		if (timeZone == null) {
			timeZone = getProperty(Properties.tfaPropertiesFile, "TZ");
		}
		return timeZone;
	}
	
	public static String getSessionTimeZone() {
		String timeZone = null;
		// Get the TZ from the profile/Grid Infrastructure
		timeZone = TimeZoneUtil.getCRSTimeZone();

		// Get from the environment
		if (null == timeZone){
			timeZone = System.getenv("TZ");
		}
		//Get from the TFA Properties
		if (timeZone == null) {
			timeZone = getProperty(Properties.tfaPropertiesFile, "TZ");
		}
		// Get from JRE setting
		if (timeZone == null) {
			timeZone = TimeZone.getDefault().getID();
		}
		// Resolve "localtime" to the JRE default
		if (timeZone != null && timeZone.equals("localtime")) {
			timeZone = TimeZone.getDefault().getID();
		}

		// Never null, because the last fallback yields the JRE default ID.
		return timeZone;
	}

	/**
	 * Returns 0 when no session zone is set. The zone offsets are compared in whole hours, so
	 * half-hour offsets are truncated.
	 */
	public static int getDifferenceBetweenDefaultAndSessionTZ() {
		int defaultHour = 0;
		int offSet = 0;
		TimeZone defaultTZ = TimeZone.getDefault();
		if(Properties.timezone == null){
			return offSet;
		}
		TimeZone sessionTZ = TimeZone.getTimeZone(Properties.timezone);
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTimeZone(defaultTZ);
		defaultHour = gc.get(Calendar.HOUR_OF_DAY);
		gc.setTimeZone(sessionTZ);
		int remoteHour = gc.get(Calendar.HOUR_OF_DAY);
		// Offsets are taken at the current instant, so daylight saving counts, and a positive
		// result means the default zone is ahead. For example, UTC+5:30 against UTC gives 19800000
		// / 3600000 = 5.
		offSet = (defaultTZ.getOffset(gc.getTimeInMillis()) - sessionTZ.getOffset(gc.getTimeInMillis())) / 3600000;
		return offSet;
	}
	
	public static int getDifferenceBetweenLocalAndRemoteTZ(String remoteTimeZone) {
		int defaultHour = 0;
		int offSet = 0;
		if(Properties.timezone == null){
			return offSet;
		}
		// Properties.timezone serves as the local zone here, not the JVM default, and an ID that
		// TimeZone.getTimeZone does not recognise resolves to GMT.
		TimeZone localTZ = TimeZone.getTimeZone(Properties.timezone);
		TimeZone remoteTZ = TimeZone.getTimeZone(remoteTimeZone);

		GregorianCalendar gc = new GregorianCalendar();
		gc.setTimeZone(localTZ);
		defaultHour = gc.get(Calendar.HOUR_OF_DAY);
		gc.setTimeZone(remoteTZ);
		int remoteHour = gc.get(Calendar.HOUR_OF_DAY);
		// Example: local UTC+2 and remote UTC-5 give (7200000 + 18000000) / 3600000 = 7, so local
		// is seven hours ahead.
		offSet = (localTZ.getOffset(gc.getTimeInMillis()) - remoteTZ.getOffset(gc.getTimeInMillis())) / 3600000;
		return offSet;
	}

	
	/**
	 * Returns the untrimmed text after the first line that starts exactly with "property=". The
	 * match is case-sensitive, and keys with leading spaces are missed. Returns null if the file
	 * is missing, the key is absent or reading fails.
	 */
	public static String getProperty(String propFileName, String property) {
		String str = null;
		File file = new File(propFileName);
              Output.printTrace("Reading " +propFileName + " for "+property, Integer.valueOf(3));
		if (!file.exists()) {
			return str;
		}		
		BufferedReader reader = null;
		
		try {
            reader = new BufferedReader(new FileReader(file.getAbsolutePath()));

			String line;
			while ((line = reader.readLine()) != null) {
				if (line.startsWith(property + "=")) {
					str = line.substring(property.length() + 1);
					break;
				}
			}
		} catch (Exception exp) {
			exp.printStackTrace();
		} finally {
	        try {
	            if (null != reader) {
	            	reader.close();
	            }
	        } catch (IOException ex) {
	        	Output.print("TimeZoneUtil : Exception while closing resources: " + ex.getMessage());
	        }
			
		}
              Output.printTrace(property + " value - "+str, Integer.valueOf(3));
		return str;

	}
	
	public static String getOlsonTimeZone(String crsTZ) {
               String olsonTZ = null;
               // Greedy groups make group 1 everything before the second-to-last comma, so "A,B,C"
               // gives "A" and "A,B,C,D" gives "A,B". Fewer than two commas means no match.
               String regExp = "(.*),(.*),(.*)";
               try {
                       Pattern pattern = Pattern.compile(regExp);
                       Matcher matcher = pattern.matcher(crsTZ);
                       File propFile = null;

                       if (matcher.find()) {
                               String regTZ = matcher.group(1);
                               propFile = new File(Properties.internalDir + File.separator + "timezones_mapping");
                               if (propFile.exists()) {
                                       olsonTZ = getProperty(Properties.internalDir + File.separator + "timezones_mapping", regTZ);
                               }
                       }
               } catch (Exception ex) {
                       Output.printTrace("Exception while getting OLSON timezone for " + crsTZ, Integer.valueOf(3));
               }
               // Returns the input unchanged when there is no match, no mapping file, no entry, or
               // an exception.
               if (null == olsonTZ) {
                       olsonTZ = crsTZ;
               }
               return olsonTZ;
       }
	
	}
