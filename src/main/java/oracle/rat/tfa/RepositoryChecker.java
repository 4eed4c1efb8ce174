/*
 * Watches the repository state on its own thread, checking every five seconds whether it is open
 * and recording the time of each check. Trace output is written on every check. The plain message
 * is printed only when the state changes, and the full repository status is printed on each change
 * to closed. The loop ends when stopRepositoryThread sets the flag or the thread is interrupted
 * during its sleep.
 */
package oracle.rat.tfa;

import java.util.Date;

import oracle.rat.tfa.util.Output;

public class RepositoryChecker extends Thread{

	private volatile boolean stopThread = false ;
	private Date lastRepositoryThreadRun = null;
	public void run() 
	{

	   Thread.currentThread().setName("RepositoryChecker");
	   // Both flags start true, so the first check prints whichever state it finds. Each printed
	   // state re-arms the other flag.
	   boolean repositoryIsOpenOnce = true ; 
	   boolean repositoryIsClosedOnce = true ; 

	   while(!stopThread)
	   {
		   try
		   {
			   Thread.sleep(5000); //Check Repository every 5 seconds
			   Output.printTrace("RepositoryChecker Started...",new Integer(3));
			   lastRepositoryThreadRun = new Date();
			   if ( RepositoryManager.getInstance().checkRepositoryIsOpen()  )
			   {
				   Output.printTrace("Repository is Open",new Integer(3));
				   if ( repositoryIsOpenOnce )
				   {
					   Output.print("Repository is Open");
					   repositoryIsOpenOnce = false 	 ; 
					   repositoryIsClosedOnce =  true 	 ;
				   }
			   }
			   else {
				   Output.printTrace("Repository is Full and Closed",new Integer(3));
				   if ( repositoryIsClosedOnce )
				   {
					   Output.print("Repository is Full and Closed");
					   RepositoryManager.getInstance().printRepositoryStatus();
					   repositoryIsClosedOnce 	 =  false 	 ; 
					   repositoryIsOpenOnce 	 =  true 	 ; 
				   }
			   }
		   }
		   catch(InterruptedException e)
		   {
			   Output.printTrace("Caught Interrupt Signal in RepositoryChecker",new Integer(3));
			   stopThread = true; 
		   }
		   catch(Exception e)
		   {
			   Output.print("Exception in RepositoryChecker : "+e.getMessage() );
			   e.printStackTrace();
		   }
	   }
	}
	
	
	public void stopRepositoryThread ()
	{
		// The flag is volatile, so the running loop sees this change after its current sleep;
		// interrupting the thread ends it reliably.
		stopThread = true ; 
	}
	
	public Date getLastRepositoryThreadRun()
	{
		return lastRepositoryThreadRun;
	}
	
	public static void main(String[] args)
	{
		new RepositoryChecker(); 
	}
}
