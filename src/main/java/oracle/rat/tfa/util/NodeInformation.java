/*
 * Reports this node's hostname, processor count and JVM memory figures. It either writes them as
 * one line to a local file or sends them as a one-line message over an authenticated SSL socket.
 * Both paths take the hostname from Host and read memory from Runtime at call time, so the figures
 * describe the current JVM rather than the whole machine.
 */
package oracle.rat.tfa.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.entity.Host;

public class NodeInformation 
{
    public static void printInformationToFile(String fileName)
    {
        BufferedWriter writer = null;
        try {

            // FileWriter is opened without append, so the file holds only the latest report. The
            // report is one line with no trailing newline, such as Node:<host> cores:8 Free
            // Memory:...bytes ...
            File f = new File(fileName);
            if (! f.exists())
                f.createNewFile();

            // use buffering
            writer = new BufferedWriter(new FileWriter(f.getAbsoluteFile()));
            
            // Get the hostname
            Host h=new Host();
            String node=(h.getHostname()).trim();         
            writer.write("Node:"+node); 
            
            //number of cores
            Output.printTrace("Available processors (cores): " + 
                        Runtime.getRuntime().availableProcessors(),3);
             writer.write(" cores:"+Runtime.getRuntime().availableProcessors());
             
            //Free memory
            writer.write(" Free Memory:"+Runtime.getRuntime().freeMemory()+"bytes");
             
            // Runtime reports Long.MAX_VALUE when the JVM has no heap limit, and that case is
            // written as "no limit".
            long maxMemory = Runtime.getRuntime().maxMemory();
            //Maximum memory
            writer.write(" Maximum Memory:"+((maxMemory == Long.MAX_VALUE) ? "no limit" : ""+maxMemory+"bytes"));
            
            // Total memory available to JVM
            writer.write(" JVM Memory:"+Runtime.getRuntime().totalMemory()+"bytes");
            
        }catch(IOException ex){
              Output.print("NodeInformation : Exception in printInformationToFile: " + ex.getMessage());
              ex.printStackTrace();
        }
        finally
        {
            try
            {
                if (null != writer)
                    writer.close();
            }
            catch(IOException e)
            {
                Output.print("NodeInformation : Exception in printInformationToFile while closing resources: " + e.getMessage());
            }
        }
    }
    
    public static void sendSysInfo(String host,int port, String auth)
    {
        try
        {
            //Create authenticated socket connection to send SysInfo.
            SSLSocket echoSocket = SocketManager.getAuthenticatedSocketConnectionR(host,port,auth);
            // A null socket means the connection could not be set up; the method then returns
            // without sending anything.
            if (null == echoSocket)
            {
                Output.printTrace("Unable to connect to node"+host,3);
                return;
            }
            
            //Get node name into String
            Host h=new Host();
            String node=(h.getHostname()).trim();  
            OutputStream oStream = echoSocket.getOutputStream();
            // Autoflush makes println send the message at once. Closing this writer later also
            // closes the socket output stream, and with it the socket.
            PrintWriter oStreamWrite = new PrintWriter(oStream, true);
            
            // The message is the node name, the sendsysinfo command, the node again and then
            // ~key=value pairs, as in
            // n1:sendsysinfo:n1~cluster_name=c~node=n1~cores=8~fm=...bytes~mm=...bytes. Unlike the
            // file report, maximum memory is sent as the raw number.
            String cls_name = Properties.getCName();
            //Now make sysinfo info string
            String sysinfo="~cluster_name="+cls_name+"~node="+node;
            sysinfo+="~cores="+Runtime.getRuntime().availableProcessors();
            sysinfo+="~fm="+Runtime.getRuntime().freeMemory()+"bytes";
            sysinfo+="~mm="+Runtime.getRuntime().maxMemory()+"bytes";
            
            //Now send the sysinfo on TCP connection 
            oStreamWrite.println(node+":sendsysinfo:"+node+sysinfo);
            
            //Close the writer.
            oStreamWrite.close();
            
        }catch(Exception ex)
        {
            Output.print("NodeInformation : Exception in sendSysInfo: " + ex.getMessage());
        }
    }
    
}
