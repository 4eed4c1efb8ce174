package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.singletons.DirectoryMappings;
import oracle.rat.tfa.type.CollectAllDirectoryByFile;
import oracle.rat.tfa.type.DirectoryMappingType;
import oracle.rat.tfa.util.DiagcollectLog;
import oracle.rat.tfa.util.FileList;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;

public class DiagCollection implements Runnable {
	private boolean extraFilesCollected = false;
	private String tracefac = "COLLECT";
	private List<String> pattern = null;

	private ZipOutputStream out = null;
	// Counts the additional zip files created when the output is split.
	private int additionalZipCounter = 0;
	DiagcollectLog diaglogs = null;

	/**
	 * 
	 * @param directory
	 *            , directory to transverse and add files
	 * @param user
	 *            , User running the collection
	 * @param bucketDir
	 * @param newFileName
	 * @param maskdir
	 */
	private void addAllFilesInDirectoryToZip(File directory, String user, File bucketDir, String newFileName,
			String maskdir) {
		if (!directory.exists()) {
			return;
		}
		FileInputStream fi = null;
		List<FileEntity> entities = new ArrayList<FileEntity>();

		// Root reads the tree directly. Any other user's files go through checkReadAccess, which
		// drops paths the read-access script reports for that user.
		if (user.equalsIgnoreCase("root")) {
			entities = listAllFiles(directory, null);
		} else {
			entities = checkReadAccess(directory, bucketDir, user, null);
		}
		String entryName = null;

		for (FileEntity entity : entities) { 

			entryName = getFileName(entity.getFileName(), newFileName);
			if (entryName != "DONOTCOLLECT") {
				try {
					boolean checkFileFilter = false;
					// With a non-empty pattern list, only files matching a pattern are zipped; a
					// null or empty list lets every listed file through.
					if ((pattern != null) && pattern.size() > 0) {
						checkFileFilter = isFileMatchingPattern(entity);
					}	
					if ((pattern != null) && (pattern.size() > 0) && (!checkFileFilter)){
                        continue;
					}
				    // Called before each new entry so the entry lands in whichever archive is
				    // current, which may have just rolled over to an additional zip.
				    splitZip();
					// With masking on, the entry content comes from the masked copy written under
					// maskdir, while the entry name and time still come from the original file.
					if (Global.maskingOn) {
						String maskOutputFile = maskStringsInFile(entity.getFileName(), maskdir);
						fi = new FileInputStream(maskOutputFile);
					} else {
						fi = new FileInputStream(entity.getFileName());
					}
					ZipEntry ze = new ZipEntry(entryName);
					ze.setTime(entity.getLastModified().getTime());
					out.putNextEntry(ze);
					IOUtils.copy(fi, out);
					out.closeEntry();
				} catch (FileNotFoundException e) {
					Output.printTrace(
							"FileNotFoundException: " + e.getMessage() + " Failed to zip file: " + entity.getFileName(),
							tracefac, Integer.valueOf(3));
				} catch (ZipException z) {
					Output.printTrace("ZipException: " + z.getMessage() + " Failed to zip file: " + entity.getFileName(),
							tracefac, Integer.valueOf(3));
				} catch (IOException io) {
					Output.printTrace("IOException: " + io.getMessage() + " Failed to zip file: " + entity.getFileName(),
							tracefac, Integer.valueOf(3));
				} finally {
					if (fi != null) {
						try {
							fi.close();
						} catch (IOException ignore) {
						}
					}
				}
			}
		}
	}

	/**
	 * 
	 * @param collectAllDirectory
	 * @param user
	 * @param bucketDir
	 * @param newFileName
	 * @param maskdir
	 * @param xmlDoc
	 */
	private void addNoExclusionsDirectoryToZip(CollectAllDirectoryByFile collectAllDirectory, String user,
			File bucketDir, String newFileName, String maskdir, Document xmlDoc) {
		File directory = new File(collectAllDirectory.getDirectory());

		if (!directory.exists()) {
			return;
		}
		FileInputStream fi = null;
		List<FileEntity> entities = new ArrayList<FileEntity>();

		if (user.equalsIgnoreCase("root")) {
			entities = listAllFiles(directory, collectAllDirectory.getExceptions());
		} else {
			entities = checkReadAccess(directory, bucketDir, user, collectAllDirectory.getExceptions());
		}
		String entryName = null;

		// Each file must pass the XML document filter before the zip is split or an entry is
		// opened, so filtered files never trigger a rollover.
		for (FileEntity entity : entities) {
			try {
				if (FileList.checkInDocumentFilter(xmlDoc, entity)) {
					splitZip();
				    entryName = null;
					entryName = getFileName(entity.getFileName(), newFileName);
					if (entryName != "DONOTCOLLECT") {
						if (Global.maskingOn) {
							String maskOutputFile = maskStringsInFile(entity.getFileName(), maskdir);
							fi = new FileInputStream(maskOutputFile);
						} else {
							fi = new FileInputStream(entity.getFileName());
						}
						ZipEntry ze = new ZipEntry(entryName);
						// The entry time is the original file's last-modified time, not the time
						// of the masked copy.
						ze.setTime(entity.getLastModified().getTime());
						out.putNextEntry(ze);
						IOUtils.copy(fi, out);
						out.closeEntry();
					}

				}
			} catch (FileNotFoundException e) {
				Output.printTrace(
						"FileNotFoundException: " + e.getMessage() + " Failed to zip file: " + entity.getFileName(),
						tracefac, Integer.valueOf(3));
			} catch (ZipException z) {
				Output.printTrace("ZipException: " + z.getMessage() + " Failed to zip file: " + entity.getFileName(),
						tracefac, Integer.valueOf(3));
			} catch (IOException io) {
				Output.printTrace("IOException: " + io.getMessage() + " Failed to zip file: " + entity.getFileName(),
						tracefac, Integer.valueOf(3));
			} finally {
				if (fi != null) {
					try {
						fi.close();
					} catch (IOException ignore) {
					}
				}
			}
		}

	}

	/**
	 * List all files recursively
	 * 
	 * @param directory
	 *            , Name of the directory
	 * @return list of file entities for all files under this directory
	 */
	private List<FileEntity> listAllFiles(File directory, Vector<String> exceptions) {
		// Recursive walk. Empty regular files are skipped, and unreadable files and directories
		// are silently left out. A directory is excluded only when its absolute path exactly
		// equals an entry in exceptions. A null exceptions list excludes nothing.
		List<FileEntity> fileEntities = new ArrayList<FileEntity>();
		try {
			if (!directory.exists()) {
				return fileEntities;
			} else if (directory.isDirectory()) {
				File[] files = directory.listFiles();
				if (files != null && files.length > 0) {
					for (File file : files) {
						if (file != null) {
							try {
								// Directories are descended even when they report a zero length;
								// only zero-length regular files are dropped.
								if (file.length() != 0 || file.isDirectory()) {
									// Check for read permission.
									if (file.canRead()) {
										if (file.isDirectory()) {
											// Exclude directories which are
											// under excluded directory list
											if ((exceptions == null) || (!exceptions.contains(file.getAbsolutePath()))) {
												fileEntities.addAll(listAllFiles(file, exceptions));
											}
										} else {
											fileEntities.add(new FileEntity(file));

										}
									}
								}
							} catch (NullPointerException ne) {
								// Do not throw the exception up.
								Output.printTrace("NullPointerException in listAllFiles for file/directory " + file,
										Integer.valueOf(1));
							} catch (SecurityException se) {
								Output.printTrace(
										"SecurityException in listAllFiles for file/directory " + file, Integer.valueOf(1));
							}
						}
					}
				}
			} else {
				// A plain file passed in as the directory yields a list holding just that file.
				fileEntities.add(new FileEntity(directory));
			}
		} catch (SecurityException e) {
			Output.printTrace(
					"Caught Exception in listAllFiles for directory " + directory + " " + e.getMessage(), Integer.valueOf(1));
		}

		return fileEntities;
	}

	private List<FileEntity> listAllFiles(File directory, File fileListFile, BufferedWriter fileListWriter,
			Vector<String> exceptions) {
		// Same walk as the other listAllFiles, but each candidate path is also written, one per
		// line, to the access-check list. Here the zero-length and readability test applies to
		// directories too, so a directory whose length reads as 0 is not descended.
		List<FileEntity> fileEntities = new ArrayList<FileEntity>();
		try {
			if (!directory.exists()) {
				return fileEntities;
			} else if (directory.isDirectory()) {
				File[] files = directory.listFiles();
				if (files != null && files.length > 0) {
					for (File file : files) {
						if (file != null) {
							try {
								if (file.length() != 0 && file.canRead()) {
									if (file.isDirectory()) {
										// Exclude folders which in the
										// excluded directory list
										if ((exceptions == null) || (!exceptions.contains(file.getAbsolutePath()))) {
											fileEntities
													.addAll(listAllFiles(file, fileListFile, fileListWriter, exceptions));
										}
									} else {
										// If the file is under the directory
										// mapping list with private permission,
										// or not under the mapping list at all,
										// write it to the temp list for the
										// read access check. Every file is
										// added to the FileEntity list.
										DirectoryMappingType mappinginfo = DirectoryMappings.getInstance()
												.lookForDirectory(file.getAbsolutePath());
										// Only files whose mapping is "private", or that have no
										// mapping at all, are written for the access check. Files
										// under any other mapping are still collected, but are
										// never checked.
										if (mappinginfo != null) {
											if (mappinginfo.permission.equals("private")) {
												if ((fileListFile != null) && fileListFile.exists()
														&& (fileListWriter != null)) {
													fileListWriter.write(file.getAbsolutePath() + "\n");
												}
											}
										} else {
											if ((fileListFile != null) && fileListFile.exists()
													&& (fileListWriter != null)) {
												fileListWriter.write(file.getAbsolutePath() + "\n");
											}
										}
										fileEntities.add(new FileEntity(file));
									}
								}

							} catch (FileNotFoundException fe) {
								Output.printTrace(
										"FileNotFoundException in listAllFiles for file/directory " + file, Integer.valueOf(1));
							}

							catch (IOException ie) {
								Output.printTrace("IOException in listAllFiles for file/directory " + file, Integer.valueOf(1));
							} catch (NullPointerException ne) {
								// Do not throw the exception up.
								Output.printTrace("NullPointerException in listAllFiles for file/directory " + file,
										Integer.valueOf(1));
							} catch (SecurityException se) {
								Output.printTrace(
										"SecurityException in listAllFiles for file/directory " + file, Integer.valueOf(1));
							}
						}
					}
				}
			} else {
				try {
					if ((fileListFile != null) && fileListFile.exists() && (fileListWriter != null)) {
						fileListWriter.write(directory.getAbsolutePath() + "\n");
					}
					fileEntities.add(new FileEntity(directory));
				} catch (FileNotFoundException fe) {
					Output.printTrace("FileNotFoundException in listAllFiles for file " + directory, Integer.valueOf(1));
				} catch (IOException ie) {
					Output.printTrace("IOException in listAllFiles for file " + directory, Integer.valueOf(1));
				}
			}
		} catch (SecurityException e) {
			Output.printTrace(
					"Caught Exception in listAllFiles for directory " + directory + " " + e.getMessage(), Integer.valueOf(1));
		}
		return fileEntities;
	}

	private List<FileEntity> checkReadAccess(File directory, File bucketDir, String user, Vector<String> exceptions) {
		List<FileEntity> files = new ArrayList<FileEntity>();
		List<FileEntity> checkedfiles = null;

		BufferedWriter fileListWriter = null;
		BufferedReader failedFileListReader = null;
		Calendar now = Calendar.getInstance();
		String timestamp = Long.toString(now.getTimeInMillis());
		// The name is made unique per call by the millisecond timestamp, for example
		// bucket/checkFileListAccessCollectdir1700000000000 with ".lst" and ".out" suffixes.
		String fileListName = bucketDir.getAbsolutePath() + File.separator + "checkFileListAccess" + "Collect" + "dir"
				+ timestamp;
		try {
			File fileListFile = new File(fileListName + ".lst");
			if (!fileListFile.exists()) {
				fileListFile.createNewFile();
			}
			// The writer opens the list in append mode, and the file is created first so the
			// exists() checks in listAllFiles let the writes through.
			fileListWriter = new BufferedWriter(new FileWriter(fileListFile, true));
			// add exceptions
			files = listAllFiles(directory, fileListFile, fileListWriter, exceptions);
			// The writer must be closed, which flushes it, before the script runs, or the script
			// could read a partial list.
			if ((fileListWriter != null)) {
				fileListWriter.close();
			}
			// The script is expected to leave the paths that the user cannot read in the ".out"
			// file beside the list.
			FileList.executeReadAccessScript(fileListFile, user);
			File failedFileListFile = new File(fileListName + ".out");

			if ((failedFileListFile != null) && failedFileListFile.exists()) {
				failedFileListReader = new BufferedReader(new FileReader(failedFileListFile));
				String fileName;
				while ((fileName = failedFileListReader.readLine()) != null) {
					Output.printTrace("Entry to be removed: " + fileName, tracefac, Integer.valueOf(4));
					// Lines are trimmed before building the entity. Removal depends on FileEntity
					// equality matching the entity built during the walk, and the trace records
					// whether a match was found.
					FileEntity removeFile = new FileEntity(new File(fileName.trim()));
					if (removeFile != null) {
						Boolean removed = files.remove(removeFile);
						Output.printTrace("FileEntity removed: " + removeFile.getFileName() + " " + removed, tracefac,
								Integer.valueOf(4));
					}
				}
				failedFileListReader.close();
			}
			// Both temporary lists are removed once the filtering is done.
			fileListFile.delete();
			failedFileListFile.delete();
		} catch (FileNotFoundException fe) {
			Output.printTrace("FileNotFoundException in chechReadAccess: " + fe.getMessage(), tracefac, Integer.valueOf(3));
		} catch (IOException ie) {
			Output.printTrace("IOException in checkReadAccess: " + ie.getMessage(), tracefac, Integer.valueOf(1));
		} finally {
			try {
				if (null != failedFileListReader)
					failedFileListReader.close();
				if (fileListWriter != null)
					fileListWriter.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		checkedfiles = files;

		return checkedfiles;
	}

	/**
	 * Adds the given file to the zip being created.
	 */
	private void addTFADummyFileToZip(String dummyFilePath) {

		FileInputStream fin = null;
		try {
			File dummyFile = new File(dummyFilePath);
			fin = new FileInputStream(dummyFile);
			java.util.zip.ZipEntry ze = new java.util.zip.ZipEntry(dummyFile.getName());
			this.out.putNextEntry(ze);
			IOUtils.copy(fin, this.out);
			this.out.closeEntry();
		} catch (FileNotFoundException e) {
			Output.print("ZipForDates : " + "FileNotFoundException in adding TFA file to zip");
		} catch (IOException e) {
			Output.print("ZipForDates : " + "IOException in adding TFA file to zip");
		} finally {
			try {
				if (null != fin)
					fin.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Adds extra files collected in zip file
	 */
	private void addExtraFilesToZip(String tempDirectory, String newFileName) {
		// The "extras" subdirectory receives the masked copies, so masked output is not written
		// beside the originals being iterated.
		String dir = tempDirectory + File.separator + "extras";
		File extrasDir = new File(dir);
		extrasDir.mkdir();

		FileInputStream fin = null;
		// Only regular files directly inside tempDirectory are added; subdirectories, including
		// extras, are not walked.
		for (File file : new File(tempDirectory).listFiles()) {
			try {
				fin = null;
				if (file.exists() && !file.isDirectory()) {
					Output.printTrace("Adding " + file + " to zip file", tracefac, Integer.valueOf(4));
					splitZip();
					String zipEntryName = null;
					// The entry name is derived from the bare file name, not the full path.
					zipEntryName = getFileName(file.getName(), newFileName);
					if (zipEntryName != "DONOTCOLLECT") {
						java.util.zip.ZipEntry ze = new java.util.zip.ZipEntry(zipEntryName);
						ze.setTime(file.lastModified());
						this.out.putNextEntry(ze);
						if (Global.maskingOn) {
							String maskOutputFile = maskStringsInFile(file.getAbsolutePath(), dir);
							fin = new FileInputStream(maskOutputFile);
						} else {
							fin = new FileInputStream(file.getAbsolutePath());
						}
						if (fin != null) {
							IOUtils.copy(fin, this.out);
							fin.close();
						}
						this.out.closeEntry();
					}
				}
			} catch (FileNotFoundException e) {
				Output.printTrace("FileNotFoundException in adding extra files to zip " + file.getName(), tracefac,
						Integer.valueOf(3));
			} catch (IOException e) {
				Output.printTrace("IOException in adding extra files to zip " + file.getName(), tracefac, Integer.valueOf(3));
			} finally {
				try {
					if (null != fin)
						fin.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Deletes the bucket directory together with all its contents.
	 */
	private void deleteAllFilesFromBucketDirectory(File bucketDir) {
		try {
			FileUtils.deleteDirectory(bucketDir);
		} catch (IOException ie) {
			Output.printTrace("Exception in deleteAllFilesFromBucketDirectory", tracefac, Integer.valueOf(1));
		}
	}

	private class CollectFilesThread extends Thread {

		private String hostName;
		private String tempDir;
		private Date startDate;
		private Date endDate;
		private Map<String, List<String>> actions;
		private Date chmosStartDate;
		private Date chmosEndDate;
		private String xmlFilterFile;
		private String requestUser;

		private CollectFilesThread(String hostName, String tempDir, Date startDate, Date endDate, String requestUser,
				Map<String, List<String>> actions, Date chmosStartDate, Date chmosEndDate, String xmlFilterFile) {
			this.hostName = hostName;
			this.tempDir = tempDir;
			this.startDate = startDate;
			this.endDate = endDate;
			this.actions = actions;
			this.chmosStartDate = chmosStartDate;
			this.chmosEndDate = chmosEndDate;
			this.xmlFilterFile = xmlFilterFile;
			this.requestUser = requestUser;
		}

		@Override
		public void run() {
			Output.printTrace("Started new thread for collecting extra files...", tracefac, Integer.valueOf(3));

			// When no session time zone is set, both formatters use the JVM default zone.
			String sessionTimeZone = Properties.timezone;

			Output.printTrace("Session TZ : " + sessionTimeZone, tracefac, Integer.valueOf(3));

			DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			DateFormat cellFormat = null;

			// The cell-metrics format carries a numeric offset, for example
			// 2024-01-02T03:04:05+0000, and is only used when the storagemetrics action is
			// requested.
			cellFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

			if (sessionTimeZone != null) {
				TimeZone sessionTZ = TimeZone.getTimeZone(sessionTimeZone);
				df.setTimeZone(sessionTZ);
				cellFormat.setTimeZone(sessionTZ);

			}

			String startTime = df.format(startDate);
			String endTime = df.format(endDate);

			String startTimeForCellMetrics = null;
			String endTimeForCellMetrics = null;

			// cellFormat used for Cell Metrics
			if (actions.containsKey("storagemetrics")) {

				startTimeForCellMetrics = cellFormat.format(startDate);
				endTimeForCellMetrics = cellFormat.format(endDate);
			}

			Output.printTrace("startTimeForCellMetrics : " + startTimeForCellMetrics + " endTimeForCellMetrics : "
					+ endTimeForCellMetrics, tracefac, Integer.valueOf(3));
			String chmosStartTime = null, chmosEndTime = null;
			// If a CHMOS date range is given, use it for chmosStartTime & chmosEndTime
			if (chmosStartDate != null && chmosEndDate != null) {
				chmosStartTime = df.format(chmosStartDate);
				chmosEndTime = df.format(chmosEndDate);

				Output.printTrace("For collecting CHMOS data, startTime : " + chmosStartTime + " endTime : "
						+ chmosEndTime, tracefac, Integer.valueOf(3));
			} else {
				// else, the default date-range of the collection applies
				Output.printTrace("For collecting CHMOS data, startTime : " + startTime + " endTime : " + endTime,
						tracefac, Integer.valueOf(3));
			}

			try {
				collectExtraFiles(hostName, tempDir, startTime, endTime, requestUser, actions, chmosStartTime,
						chmosEndTime, startTimeForCellMetrics, endTimeForCellMetrics, xmlFilterFile);
			} catch (IOException e) {
				// The flag marks that this thread has finished, not that it succeeded; it is set
				// on the failure path as well as at the end.
				extraFilesCollected = true;
				Output.printTrace("IOException in collect extra files", tracefac, Integer.valueOf(1));
			}
			Output.printTrace("Completed collection of Additional Diagnostic Information...", tracefac, Integer.valueOf(3));
			diaglogs.writeLog("Completed collection of additional diagnostic information...", true);
			extraFilesCollected = true;
		}
	}

	/**
	 * This method is being used as helper method to delete a file. This method
	 * takes two arguments o File object of temp directory which needs to be
	 * deleted completely o File object of zip file to be deleted
	 * 
	 */
	public void deleteIncompleteZip(File tempDir, String tempZipfileName) {

		deleteTempFiles(tempDir);
		Output.printTrace("Deleting " + tempZipfileName, tracefac, Integer.valueOf(3));

		File zipFile = new File(tempZipfileName);
		if (zipFile.delete())
			Output.printTrace(tempZipfileName + " deleted successfully.", tracefac, Integer.valueOf(3));

		// Additional archives are named after the base zip with a numeric suffix. With a base of
		// /t/a.zip and a counter of 2, the files /t/a_1.zip and /t/a_2.zip are deleted.
		if (additionalZipCounter > 0) {

			String zipTrimmedName;
			File f;
			// replace removes every ".zip" in the path, not only the trailing extension.
			zipTrimmedName = tempZipfileName.replace(".zip", "");
			for (int i = 0; i < additionalZipCounter; i++) {
				f = new File(zipTrimmedName + "_" + (i + 1) + ".zip");
				if (f.delete())
					Output.printTrace(tempZipfileName + " deleted successfully.", tracefac, Integer.valueOf(3));
			}
		}

		Output.printTrace("Deleting " + tempZipfileName + ".txt", tracefac, Integer.valueOf(3));

		// The companion text file is the zip name with ".txt" appended, for example a.zip.txt.
		File inputFile = new File(tempZipfileName + ".txt");
		if (inputFile.delete())
			Output.printTrace(tempZipfileName + ".txt deleted successfully", tracefac, Integer.valueOf(3));

	}

	/**
	 * This method consolidates all ACFS logs
	 * 
	 */
	public void appendAcfsLog(String destFile, String sourceFile) {

		BufferedReader source = null;
		BufferedWriter destination = null;

		try {
			source = new BufferedReader(new FileReader(sourceFile));
			// The destination is opened in append mode, so repeated calls concatenate several logs
			// into one file.
			destination = new BufferedWriter(new FileWriter(destFile, true));

			String line;
			while ((line = source.readLine()) != null) {
				// Header lines beginning with "Trace file" or "Oracle Database" are dropped from
				// each source. Every kept line is written with a "\n" ending, whatever the source
				// used.
				if ((!line.startsWith("Trace file")) && (!line.startsWith("Oracle Database"))) {
					destination.write(line);
					destination.write("\n");
				}
			}
		} catch (FileNotFoundException e) {
			Output.print("FileNotFoundException encountered in ACFS log file consolidation");
		} catch (IOException e) {
			Output.print("IOException encountered in  ACFS log file consolidation");
		} finally {
			try {
				if (null != source)
					source.close();
				if (null != destination)
					destination.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	}
}
