/*
 * Runs a one-shot background check for unconfigured storage cells: it waits five minutes, checks
 * again, and then runs the tfactl cell configure command silently through a shell, tracing each
 * line it prints. The configuration flag is read both before and after the sleep, so a
 * configuration finished during the wait skips the command. IO and interrupt failures are printed
 * and not rethrown, and the finally block closes the reader if an exception left it open.
 */
package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;

public class CellDiscoveryThread extends Thread
{

  public CellDiscoveryThread()
  {
  }

  @Override
  public void run()
  {
    Thread.currentThread().setName("CellDiscoveryThread");
    if (!Properties.isExadataConfigured())
    {
      Output.print("Cell Discovery Thread Started...");
      BufferedReader input = null;
      try
      {
        Output.printTrace("Sleeping for 5 minutes...", 3);
        // 300000 ms is five minutes; an interrupt during this wait goes to the
        // InterruptedException handler and skips the command entirely.
        Thread.sleep(300000);

        if (!Properties.isExadataConfigured())
        {
          String tfactlLocation = Properties.tfaHome + File.separator + "bin" +
            File.separator + "tfactl";
          String cmd = tfactlLocation + " cell configure -l -silent";

          Output.printTrace("Cell Discovery Thread Command : " + cmd, 3);

          Runtime rt = Runtime.getRuntime();
          // Passing the whole command to /bin/sh -c lets the shell split the tfactl path and its
          // arguments.
          Process proc = rt.exec(new String[]{"/bin/sh", "-c", cmd});

          input =
              new BufferedReader(new InputStreamReader(proc.getInputStream()));
          String line = null;
          // readLine blocks until the process writes a line or closes its standard output, so the
          // loop ends only when the command's output ends; standard error is not read.
          while ((line = input.readLine()) != null)
          {
            Output.printTrace("Output : " + line, 3);
            Output.print("LINE : "+line);
          }

          if (proc != null)
          {
            Output.printTrace("Destroying " + proc, 3);
            proc.destroy();
          }

          input.close();
          // Setting the reader to null after closing it tells the finally block there is nothing
          // left to close.
          input = null;
        }
        else {
          LogFile.writeLog("TFA is configured with Storage Cells after sleeping for 5 min");
          Output.print("TFA is configured with Storage Cells after sleeping for 5 min");
        }

      }
      catch (IOException e)
      {
        Output.print("IOException in CellDiscoveryThread");
        e.printStackTrace();
      }
      catch (InterruptedException e)
      {
        Output.print("InterruptedException in CellDiscoveryThread");
      }
      finally
      {
      //   try to close an open file/stream if it is open. if an exception is thrown record it and log.
        try
        {
          if (null != input)
            input.close();
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
      }
      Output.print("Cell Discovery Thread Completed...");
    }
    else{
      LogFile.writeLog("TFA is already configured with Storage Cells");
      Output.print("TFA is already configured with Storage Cells");
    }
  }
 
}
