/*
 * Reads install details from a properties marker file under a given home directory. The
 * constructor derives the paths of the configured and patched marker files and loads TFA_HOME,
 * BUILD_VERSION and BUILD_DATE right away, so the getters only return stored values.
 */
package oracle.rat.tfa.util;

import java.io.File;
import java.io.FileInputStream;

public class ManageTfa 
{
	
	private String oraclehome;
	private String tfaconf;
	private String tfapatch;
	private String tfahome;
	private String buildversion;
	private String builddate;
	
	public ManageTfa(String oraclehome)
	{
		this.oraclehome=oraclehome;
		tfaconf=oraclehome+"/install/.tfa.configured";
		tfapatch=oraclehome+"/install/.tfa.patched";
		LoadProps();
	}
	
	public boolean isTFAConfigured()
	{	
		// The marker checks only test existence; the file content is read in LoadProps.
		if(new File(tfaconf).exists())
			return true;
		 
	    return false;
	}
	
	public boolean isTFAPatched()
	{
		if(new File(tfapatch).exists())
			return true;

	    return false;
	}
	
	public String getTFAHome()
	{
		return tfahome;
	}
	
	public String getBuildVersion()
	{
		return buildversion;
	}
	
	public String getBuildDate()
	{
		return builddate;
	}
	
	public void LoadProps()
	{
		try
		{
			java.util.Properties myProperties = new java.util.Properties();
		    FileInputStream fis = null;
			// The configured marker wins when both exist. With neither, the fields stay null and
			// the getters return null.
			if(isTFAConfigured())
			{
				fis = new FileInputStream(tfaconf);
			}
			else if(isTFAPatched())
			{
				fis = new FileInputStream(tfapatch);
			}
			else
			{
				return;
			}
			
		    myProperties.load(fis);			    
		    tfahome=myProperties.getProperty("TFA_HOME");
		    buildversion=myProperties.getProperty("BUILD_VERSION");
		    builddate=myProperties.getProperty("BUILD_DATE");
		    fis.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public String getTFADeinstallCommand()
	{
	    return tfahome+"/bin/tfactl uninstall";
	}
	
	public static void main(String[] args) 
	{
		// Expects the home directory as the first argument.
		ManageTfa mt = new ManageTfa(args[0].trim());
		
		if(mt.isTFAConfigured())
		{
			System.out.println("TFA is configured");
		}
		
		if(mt.isTFAPatched())
		{
			System.out.println("TFA is Patched");
		}
		
		System.out.println("TFA Home is "+mt.getTFAHome());
		
		System.out.println("Build Version is "+mt.getBuildVersion());
		
		System.out.println("Build Date is "+mt.getBuildDate());
		
		System.out.println("deinstall command is "+mt.getTFADeinstallCommand());
	}
	
}
