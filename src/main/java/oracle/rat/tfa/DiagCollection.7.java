package oracle.rat.tfa;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.FileHelper;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.Utilities;
import org.apache.commons.io.IOUtils;

public class DiagCollection implements Runnable
{
  private String tracefac = "COLLECT";

  private String targetName = null;
  private ZipOutputStream out = null;
  private int additionalZipCounter = 0;
  List<Long> zipSizes = new ArrayList<Long>();
  private String additionalZipShortName = null;
  private String target = null;
  private String replacedHostName = null;
  private String tagForZip = null;
  private int maxZipSize = 4;
  private int convertToGB = 1000000000;
  long totalSizeOfFilesBeforeZip = 0;
  long zipFileSize = 0;

  private void addZipSize()
  {
    ZipFile zipFile = null;
    try
    {
      Output.printTrace("addZipSize target: " + target, tracefac, 3);
      zipSizes.add(additionalZipCounter, new Long((new File(target)).length()));

      zipFile = new ZipFile(target);
      Enumeration e = zipFile.entries();

      while (e.hasMoreElements())
      {
        ZipEntry entry = (ZipEntry)e.nextElement();
        zipFileSize += entry.getCompressedSize();
        totalSizeOfFilesBeforeZip += entry.getSize();
      }

      Output.printTrace("zipFileSize: " + zipFileSize + " totalSizeOfFilesBeforeZip: " + totalSizeOfFilesBeforeZip,
                        tracefac, 3);

    }
    catch (Exception ex)
    {
      Output.printTrace("Exception in calculating zip size for " + target, tracefac, 1);
    }
    finally
    {
      try
      {
        if (null != zipFile)
          zipFile.close();
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
  }

  // Starts a new zip part once the current one grows beyond maxZipSize GB
  private void splitZip()
  {
    try
    {
      File targetFile = new File(target);
      if (targetFile.length()/convertToGB > maxZipSize)
      {
        out.close();
        addZipSize();
        additionalZipCounter += 1;
        String zipName = additionalZipShortName + "_" + additionalZipCounter + ".zip";
        target = getTargetName(replacedHostName, zipName, tagForZip);
        out = new ZipOutputStream(new FileOutputStream(target));
      }
    }
    catch (Exception e)
    {
      Output.printTrace("Exception in splitting zip " + target, tracefac, 1);
    }
  }

  private void writeToZip(String file, String extraTags)
  {
    FileInputStream in = null;
    try
    {
      if (Global.maskingOn)
      {
      String tempFile = maskStringsInFile(file, extraTags);
      in = new FileInputStream(tempFile);
      }else{
      in = new FileInputStream(file);
      }
      String relPath = getFileName(file, this.replacedHostName);
      ZipEntry entry = new ZipEntry(relPath);
      File f = new File(file);
      entry.setTime(f.lastModified());

      out.putNextEntry(entry);
      if (in != null)
      {
        IOUtils.copy(in, out);
      }
      out.closeEntry();
    }
    catch (Exception e)
    {
      Output.printTrace("Failed to collect file " + file, tracefac, 1);
    }
    finally
    {
      try
      {
        if (in != null)
          in.close();
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
  }

  private void upload_to_OSS()
  {
    try
    {
      String password = Utilities.getpropertyValue_secret("oss.password");
      if (password != null && !password.equals(""))
      {
        // The password is handed to the upload script through a temporary file
        String tempPasswordFile = Properties.internalDir + File.separator + ".osspassword";
        BufferedWriter bw = null;
        FileWriter fw = null;
        try
        {
          fw = new FileWriter(tempPasswordFile);
          bw = new BufferedWriter(fw);
          bw.write(password);
          bw.close();
          fw.close();

        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
        
        FileHelper.changePermission("700", tempPasswordFile);

        String command = Properties.tfaHome + File.separator + "bin" + File.separator + "scripts" + File.separator
                         + "tfa_upload_2_oss.pl " + this.targetName + " " + tempPasswordFile;
        try
        {
          Output.printTrace("Started : Upload to OSS " + command, 1);
          Runtime.getRuntime().exec(command).waitFor();
          Output.printTrace("DONE Upload to OSS ", 1);
        }
        catch (Exception e)
        {
          Output.printTrace("FAILED to Upload to OSS ", 1);
          e.printStackTrace();
        }
        finally
        {
          new File(tempPasswordFile).delete();
        }
      }
      else
      {
        Output.printTrace("Not Uploading to OSS as config not found", 1);
      }
    }
    catch (Exception e)
    {
      Output.print("Exception in upload_to_OSS : " + e.getMessage());
      e.printStackTrace();
    }
  }




}
