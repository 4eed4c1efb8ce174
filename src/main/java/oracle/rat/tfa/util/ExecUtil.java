/*
 * Runs an external command and returns its standard output, stopping it after a timeout. When the
 * daemon runs as root and another user is asked for, the command goes through su -c as that user;
 * otherwise it runs as the current process and the user argument is not used. One pool task
 * collects stdout, another drains stderr into the trace so the child cannot block on a full pipe,
 * and a third waits out the timeout and kills the process. Failures are only traced, and the
 * caller gets whatever output was gathered or an empty string.
 */
package oracle.rat.tfa.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class ExecUtil
{
	/**
	 * Runs as the daemon owner, so the su branch is never taken.
	 */
	public static String execCommand(String command, long timeout, TimeUnit unit)
	{
		return execCommand(Properties.daemonOwner, command, timeout, unit);
	}

	public static String execCommand(String execUser, String command, long timeout, TimeUnit unit)
	{
		ExecutorService executorService = Executors.newCachedThreadPool();
		String retval = "";

		try
		{
			final Process process;
			if (Properties.daemonOwner.equals("root") && !execUser.equals("root"))
			{
				process = new ProcessBuilder("su", execUser, "-c", command).start();
			}
			else
			{
				// Runtime.exec(String) splits the command on whitespace and starts it without a
				// shell, so quotes and pipes are not interpreted.
				process = Runtime.getRuntime().exec(command);
			}
			Future<String> future = executorService.submit(new Callable<String>()
			{
				public String call() throws Exception
				{
					String retval = "";
					try
					{
						String outstr = null;
						String errstr = null;
						BufferedReader outbr = 
							new BufferedReader(new InputStreamReader(process.getInputStream()));
						BufferedReader errbr = 
							new BufferedReader(new InputStreamReader(process.getErrorStream()));
						executorService.submit(() -> {
							try
							{
								String errline;
								while ((errline = errbr.readLine()) != null)
								{
									Output.printTrace("ExecUtil, stderr line : " + errline, 3);
								}
							}
							catch (IOException ignore)
							{
							}
						});
						while ((outstr = outbr.readLine()) != null)
						{
							Output.printTrace("ExecUtil, line : " + outstr, 3);
							// Each line keeps a trailing newline, so two lines "a" and "b" give
							// "a\nb\n".
							retval += outstr + "\n";
						}
						Output.printTrace("ExecUtil, stdout content : " + retval, 3);
					}
					catch (IOException e)
					{
						Output.printTrace("Caught Exception in IOException when executing Command " + command, 3);
					}
					return retval; 
				}
			});

			Future<?> destroyFuture = executorService.submit(() -> {
	            try
				{
                    Output.printTrace("ExecUtil Waiting for process to exit ...", 3);
                    // Escalates in steps: destroy after the timeout, then destroyForcibly if the
                    // process is still alive 3 seconds later, so the watchdog ends about timeout
                    // plus 6 seconds after starting at the latest.
                    if (process.waitFor(timeout, unit))
					{
						Output.printTrace("ExecUtil Process exited with: " + process.exitValue(), 3);
					}
					else
					{
						Output.printTrace("ExecUtil Process has not exited ... destroying", 3);
						process.destroy();
						if (process.waitFor(3, TimeUnit.SECONDS))
						{
							Output.printTrace(
								"ExecUtil Destruction exit code: " + process.exitValue()
								, 3);
						}
						else
						{
							Output.printTrace(
								"ExecUtil Attempting forcible destruction ..."
								, 3);
							process.destroyForcibly();
							if (process.waitFor(3, TimeUnit.SECONDS))
								Output.printTrace(
									"ExecUtil Process forcibly destroyed ... "
									+ "exit code: " + process.exitValue()
									, 3);
						}
					}
				}
				catch (InterruptedException ignore)
				{
				}
			});
			// The watchdog is awaited first; once the process is gone its stdout reaches end of
			// stream, letting the reader task finish.
			destroyFuture.get();
			retval = future.get();
			executorService.shutdown();
		}
		catch (IOException e)
		{
			Output.printTrace("Caught Exception in IOException when executing Command " + command, 3);
		}
		catch (Exception e)
		{
			Output.printTrace(
				"Caught Exception in" + Thread.currentThread().getName() 
					+ " when executing Command " + command, 3);
		}
		Output.printTrace("ExecUtil retval : " + retval, 3);
		return retval;
	}

}
