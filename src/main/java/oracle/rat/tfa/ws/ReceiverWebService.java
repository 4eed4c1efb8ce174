/*
 * Serves POST requests chosen by the "opt" parameter: login, check and logout manage an
 * HttpSession marked with an "authdone" attribute, and search, file and mdata are served only when
 * that attribute is 1. Each handler reloads r.properties from the catalina.base directory on every
 * call. Search relays a query over an SSL socket from SocketManager and copies the reply lines
 * back. File reads collected logs by byte offset or through grep, first merging several files into
 * one hashed output file with a background perl script; mdata runs a perl script. Replies are
 * plain text lines or JSON built by hand, and each branch closes the response writer.
 */
package oracle.rat.tfa.ws;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.util.Properties;

import javax.net.ssl.SSLSocket;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import oracle.rat.tfa.util.EncryptionUtil;
import oracle.rat.tfa.util.SocketManager;

public class ReceiverWebService extends HttpServlet
{
  /**
   * Max age of the "user" cookie in seconds: 12 * 3600 = 43200.
   */
  private final static int cookieTimeout = 12 * 60 * 60;     // 12 hrs
  /**
   * Idle limit of an authenticated session in seconds, 3600, so the session can end well before
   * the cookie does.
   */
  private final static int sessionTimeout = 60 * 60;         // 1 hr
  /**
   * Gate for printDebug; while false, no debug text reaches standard output.
   */
  private static boolean debugWs = false;

  /**
   * Handles the session options in a first if-chain, then runs a second if-chain for the data
   * options; an opt string that matches nothing gets no reply from the first chain.
   */
  protected void doPost(HttpServletRequest request, HttpServletResponse response)
                  throws ServletException, IOException
  {
    String opt = request.getParameter("opt");
    String query = "";

    if ( opt == null )
    {
      PrintWriter out = response.getWriter();
      out.println("CONNECTION_FLOOD");
      out.close();
    }
    else if ( opt.equals("login"))
    {
      // Login is refused with NOTSETUP when r.properties cannot be read or has no non-empty r.key.
      if ( checkIfRwebSetup() == 0 )
      {
        PrintWriter out = response.getWriter();
        out.println("NOTSETUP");
        out.close();
      }
      else if ( checkIfMultiConn(request) )
      {
        PrintWriter out = response.getWriter();
        out.println("CONNECTION_FLOOD");
        out.close();
      }
      else
      {
        String user = request.getParameter("user");
        String password = request.getParameter("pass");
        // checkValidUser as shown returns only 0 or 1, so isAdmin equals validUser; the mapping of
        // 2 to ISADMIN=0 covers a valid user who is not an admin.
        int validUser = checkValidUser(user, password);
        int isAdmin = validUser;

        if ( validUser == 2 )
          isAdmin = 0;

        if ( validUser != 0 )
        {
          // Dropping the old session before getSession() creates a new one gives the login a fresh
          // session id and clears any failed-login count.
          HttpSession session = request.getSession(false);
          if ( session != null )
            session.invalidate();

          PrintWriter out = response.getWriter();

          session = request.getSession();

          session.setAttribute("user", user);
          session.setAttribute("isadmin", new Integer(isAdmin));
          // authdone = 1 is the flag that hasValidSession and checkIfMultiConn test.
          session.setAttribute("authdone", new Integer(1));

          out.println("USER="+user);
          out.println("ISADMIN="+isAdmin);

          session.setMaxInactiveInterval(sessionTimeout);
          Cookie c = new Cookie("user", user);
          // The cookie only carries the user name; access checks in this servlet go through the
          // session, not the cookie.
          c.setMaxAge(cookieTimeout);
          // HttpOnly keeps the cookie away from page scripts, and Secure lets the browser send it
          // only over HTTPS.
          c.setHttpOnly(true);
          c.setSecure(true);
          response.addCookie(c);
          out.println("LOGINSUCCESS");
          out.close();
        }
        else
        {
          // Failed logins are counted per session: an existing session has its count raised by
          // one, and a new one starts at 1 with authdone 0. After the sixth failure the count is
          // 6, which is above 5, so the next login gets CONNECTION_FLOOD.
          HttpSession session = request.getSession(false);
          if ( session != null )
          {
            Integer failed = (Integer)session.getAttribute("failedlogins");
            int failLogins = (failed == null) ? 0 : failed.intValue();
            failLogins++;
            session.setAttribute("failedlogins", new Integer(failLogins));
          }
          else
          {
            session = request.getSession();
            session.setAttribute("authdone", new Integer(0));
            session.setAttribute("failedlogins", new Integer(1));
          }

          PrintWriter out = response.getWriter();
          out.println("LOGINFAILED");
          out.close();
        }
      }
    }
    else if ( opt.equals("check") )
    {
      // Without setup the reply is NOTSETUP, whatever the session holds.
      if ( checkIfRwebSetup() == 0 )
      {
        PrintWriter out = response.getWriter();
        HttpSession session = request.getSession(false);
        out.println("NOTSETUP");
        out.close();
      }
      else if ( hasValidSession(request) )
      {
        PrintWriter out = response.getWriter();
        HttpSession session = request.getSession(false);
        printDebug("User=" + session.getAttribute("user"));
        out.println("LOGINSUCCESS");
        out.println("USER="+session.getAttribute("user"));
        out.println("ISADMIN="+session.getAttribute("isadmin"));
        out.close();
      }
      else 
      {
        PrintWriter out = response.getWriter();
        out.println("LOGINFAILED");
        out.close();
      }
    }
    else if ( opt.equals("logout"))
    {
      // The "user" cookie is found by name and sent back with max age 0, which tells the browser
      // to delete it.
      Cookie c = null;
      Cookie []cookies = request.getCookies();
      if ( cookies != null )
      {
        for ( Cookie cr : cookies)
        {
          if ( cr.getName().equals("user") )
          {
            c = cr;
            break;
          }    
        }
      }
      if ( c != null )
      {
        c.setMaxAge(0);
        response.addCookie(c);
      }

      HttpSession session = request.getSession(false);
      if ( session != null )
        session.invalidate();

      PrintWriter out = response.getWriter();
      out.println("SUCCESS");
      out.close();

    }

    // This chain runs after the first one for every opt, including login, check and logout;
    // search, file and mdata reach their handlers only when the session's authdone is 1.
    if ( !hasValidSession(request) )
    {
      PrintWriter out = response.getWriter();
      out.println("LOGINFAILED");
      out.close();
    }
    else if ( opt.equals("search") )
    {
      process_request(response, request.getParameter("req"));
    }
    else if ( opt.equals("file") )
    {
      // read_files writes its own error text for failures inside its try block, but a bad bfrom or
      // lfrom number throws before that block and is swallowed here, so the reply has no body.
      try
      {
        read_files(request, response);
      }
      catch (Exception e)
      {
      }
    }
    else if ( opt.equals("mdata") )
    {
      read_mdata(request, response);
    }
  }

  /**
   * getSession(false) never creates a session; the result is true only when a session exists and
   * its authdone Integer is exactly 1.
   */
  private boolean hasValidSession(HttpServletRequest request)
  {
    HttpSession session = request.getSession(false);

    if ( session != null )
    {
      if ( (session.getAttribute("authdone") == null ) ||
           (((Integer)session.getAttribute("authdone")).intValue() != 1) )
      {
        return false;
      }
      return true;
    }
    else
    {
      return false;
    }
  }
  
  /**
   * Decides whether a login attempt must be refused: never for an authenticated session or for a
   * request with no session, and only when failedlogins is above 5.
   */
  private boolean checkIfMultiConn(HttpServletRequest request)
  {
    HttpSession session = request.getSession(false);

    if ( session != null )
    {
      if ( (session.getAttribute("authdone") != null ) &&
           (((Integer)session.getAttribute("authdone")).intValue() == 1) )
      {
        return false;
      }
      else if ( (session.getAttribute("failedlogins") != null ) &&
                (((Integer)session.getAttribute("failedlogins")).intValue() > 5) )
      {
        // The age is last access minus creation, in milliseconds. For example, 660000 ms (11
        // minutes) is above 600000, so the session is discarded and the attempt goes ahead. The
        // next failure then starts a new count at 1.
        if ( (session.getLastAccessedTime() - session.getCreationTime()) > 10 * 60 * 1000 )
        {
          // Reset failed logins once the session is older than 10 mins
          session.invalidate();
          return false;
        }
        return true;
      }
      return false;
    }
    else
    {
      return false;
    }
  }

  /**
   * Returns 1 when r.key in r.properties is present and non-empty. A missing file or any other
   * exception gives 0, the same as a missing key.
   */
  private int checkIfRwebSetup()
  {
    String catalinaBase = System.getProperty("catalina.base");
    String propFIle = catalinaBase + File.separator + "r.properties";
    Properties properties = new Properties();

    try
    {
      FileInputStream in = new FileInputStream(propFIle);
      if (in != null)
        properties.load(in);
      String key = properties.getProperty("r.key");

      if ( key == null || key.equals("") )
      {
        return 0;
      }
      return 1;
    }
    catch ( Exception e )
    {
      e.printStackTrace();
      return 0;
    }
  }

  /**
   * Returns 1 only for the user "admin" with a password equal to the decrypted r.key; everything
   * else gives 0. A null user, or a null password for admin, throws in equals and also ends as 0.
   */
  private int checkValidUser(String user, String pass)
  {
    String query="{\"type\":\"rweb_users\",\"_req_to\":\"metasearcher\", \"user\":\"" + user + "\"}";
    SSLSocket sslsocket = null;
    BufferedReader socketIn = null;
    PrintWriter socketOut = null;

    String catalinaBase = System.getProperty("catalina.base");
    String propFIle = catalinaBase + File.separator + "r.properties";
    Properties properties = new Properties();

    try
    {
      FileInputStream in = new FileInputStream(propFIle);
      if (in != null)
        properties.load(in);
      String cname = properties.getProperty("r.cname");
      String host = properties.getProperty("r.host");
      String port = properties.getProperty("r.port");

      // EncryptionUtil.decrypt recovers the admin password from the encrypted r.key.
      String key = EncryptionUtil.decrypt(properties.getProperty("r.key"));

      if ( user.equals("admin") && pass.equals(key) )
      {
        return 1;
      }

      return 0;
    }
    catch ( Exception e )
    {
      e.printStackTrace(); 
      return 0;
    }
  }

  /**
   * Streams the output of the tfa_mq.pl script for rtype "oerr"; any other rtype gets an error
   * line. The "Started request" line is written before validation, so it opens every reply.
   */
  private void read_mdata (HttpServletRequest request, HttpServletResponse response) throws IOException 
  {
    String rtype=request.getParameter("rtype");
    String otype=request.getParameter("otype");
    String onumber=request.getParameter("onumber");
    String catalinaBase = System.getProperty("catalina.base");
    String propFile = catalinaBase + File.separator + "r.properties";
    Properties properties = new Properties();

    PrintWriter out = response.getWriter();
    out.println("Started request " + rtype + "-");
    try
    {
      if ( !is_string_ok(rtype) || !is_string_ok(otype) || 
           !is_string_ok(onumber) )
      {
        out.println("Input contains invalid characters.");
        out.close();
        // The throw jumps to the catch below, which only prints the stack trace; the writer is
        // already closed.
        throw new Exception();
      }

      FileInputStream in = new FileInputStream(propFile);
      if (in != null)
        properties.load(in);

      String tfa_base = properties.getProperty("r.tfa_base");
      String tfa_home = properties.getProperty("r.tfa_home");
 
      if ( rtype.equals("oerr") )
      {
        // otype and onumber go to the shell in single quotes through shellQuote, and 2>&1 merges
        // stderr into the stream read below. rtype reaches this point only when it equals "oerr".
        String [] cmd = new String[]{"/bin/sh", "-c", 
          "perl " + tfa_home + "/bin/scripts/tfa_mq.pl " + rtype + " -tfahome " + tfa_home + " -t " + shellQuote(otype) + " -n " + shellQuote(onumber) + " 2>&1"};

        // The echoed command shows otype and onumber unquoted, so it differs from the string
        // actually run.
        out.println("Running command " + "perl " + tfa_home + "/bin/scripts/tfa_mq.pl " + rtype + " -tfahome " + tfa_home + " -t " + otype + " -n " + onumber + " 2>&1");
        Process pr = Runtime.getRuntime().exec(cmd);

        BufferedReader br=new BufferedReader(new InputStreamReader(pr.getInputStream()));
        String line=null;
  
        while((line=br.readLine()) != null)
        {
           out.println(line);
        }
        br.close();
      }
      else
      {
        out.println("ERROR: Invalid request");
      }
      out.close();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Null and empty strings pass; any string containing "..", ";", "&", "|", "`", "$", ">", "<" or
   * a line break fails. For example, "a;b" gives false and "trace1" gives true.
   */
  private boolean is_string_ok (String str)
  {
    if ( str == null || str.length()==0 )
      return true;

    if ( str.indexOf("..") >=0 )
      return false;

    if ( str.indexOf(";") >=0 )
      return false;

    if ( str.indexOf("&") >=0 )
      return false;

    if ( str.indexOf("|") >=0 )
      return false;

    if ( str.indexOf("`") >=0 )
      return false;

    if ( str.indexOf("$") >=0 )
      return false;

    if ( str.indexOf(">") >=0 )
      return false;

    if ( str.indexOf("<") >=0 )
      return false;

    // line breaks separate shell commands as well
    if ( str.indexOf("\n") >=0 )
      return false;

    if ( str.indexOf("\r") >=0 )
      return false;
  
    return true;
  }

  /**
   * Wraps the value in single quotes and turns each embedded quote into '\'' (close quote, escaped
   * quote, reopen), so the shell reads one literal word; it's becomes 'it'\''s'. A null value
   * becomes the text 'null' through String.valueOf.
   */
  private static String shellQuote(String s)
  {
    return "'" + String.valueOf(s).replace("'", "'\\''") + "'";
  }

  /**
   * Runs getfileoffset through the shell and keeps only the last line it prints, expected as
   * "line:byteoffset". No output, or a failure, leaves the empty string, which makes the caller's
   * parse throw.
   */
  private String get_offset_for_stime(String tfa_home, String mfile, String stime)
  {
    String line=null;
    String retval=new String();
 
    try
    {
      String cmd = "perl " + tfa_home + "/bin/tfaosutils.pl getfileoffset " + shellQuote(mfile) + " " + shellQuote(stime);     
      String [] cmds = new String[]{"/bin/sh", "-c",  cmd};
      Process pr = Runtime.getRuntime().exec(cmds);

      BufferedReader br=new BufferedReader(new InputStreamReader(pr.getInputStream()));

      while((line=br.readLine()) != null)
      {
        retval = line;
      }

      // Waiting after the output is drained means the process has finished when the method
      // returns.
      pr.waitFor();
      br.close();
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    return retval;
  }

  /**
   * Returns file contents as a JSON page of at most one 5000-line block, or as grep matches.
   * Several files are first merged into one hashed output file.
   */
  private void read_files (HttpServletRequest request, HttpServletResponse response) throws IOException, Exception 
  {
    String files=request.getParameter("files");
    String grepq=request.getParameter("grepq");
    String bytes_from=request.getParameter("bfrom");
    String linen_from=request.getParameter("lfrom");
    String stime=request.getParameter("stime");
    printDebug("Request to read files " + files);

    long fbytes_from = 0;
    long ilinen_from = 0;;
    if ( bytes_from != null )
      fbytes_from = Long.parseLong(bytes_from);
    if ( linen_from != null )
      ilinen_from = Long.parseLong(linen_from);

    String catalinaBase = System.getProperty("catalina.base");
    String propFile = catalinaBase + File.separator + "r.properties";
    Properties properties = new Properties();

    printDebug("Reading config " + propFile);
    PrintWriter out = response.getWriter();
    try
    {
      if ( !is_string_ok(files) || !is_string_ok(grepq) || 
           !is_string_ok(bytes_from) ||
           !is_string_ok(linen_from) || !is_string_ok(stime) )
      {
        out.println("Input contains invalid characters.");
        out.close();
        throw new Exception();
      }
      FileInputStream in = new FileInputStream(propFile);
      if (in != null)
        properties.load(in);
      String tfa_base = properties.getProperty("r.tfa_base");
      String tfa_home = properties.getProperty("r.tfa_home");
      // product_home is tfa_home up to "/tfa/"; "/u01/app/tfa/node1/tfa_home" gives "/u01/app".
      // Without "/tfa/", indexOf returns -1 and substring throws, which the catch reports.
      String product_home = tfa_home.substring(0, tfa_home.indexOf("/tfa/"));
      File perlF=new File(product_home + "/perl/bin/perl");
      String perlbin="perl";

      if ( perlF.exists() )
      {
        perlbin = product_home + "/perl/bin/perl"; 
      }

      printDebug("Using perl " + perlbin);
      printDebug("tfa_base " + tfa_base);

      // files is a comma-separated list of "sysname:path" entries. A null files value or an entry
      // without a colon throws in split or at f[1].
      String [] filess = files.split(",");

      /*
       * The files can be coming from multiple systems and may
       * or may not be a collection.
       * Several requested files are merged into one before reading.
       */
      String filetoread=null;
      String filetoread2=null;
      String filesArg=null;
      int fcnt = 0;

      for ( String f1 : filess )
      {
        String [] f=f1.split(":");
        String sysname=f[0];
        String colname="";
        String tmpfname=f[1];
        File fex ;
 
        // A relative name starts with its collection: "col1/var/log/x.log" splits into colname
        // "col1" and tmpfname "/var/log/x.log". A relative name with no slash makes indexOf return
        // -1 and throws.
        if ( !tmpfname.startsWith("/"))
        {
          // Relative names start with the collection name
          colname=tmpfname.substring(0, tmpfname.indexOf("/"));
          tmpfname=tmpfname.substring(tmpfname.indexOf("/"));
        }

        if ( colname != null && !colname.equals("") )
        {
          filetoread = tfa_base + "/receiver/" + sysname + "/collections/" + colname + "/" + sysname + "/" + tmpfname;  
          fex = new File(filetoread);
          // When the collection path is missing and the name contains "/diag/", the part from
          // "/diag/" on is tried under the receiver tree and then under tfa_base/collections. The
          // last candidate is used without an existence check.
          if ( !fex.exists() )
          {
            if ( tmpfname.indexOf("/diag/") >=0 )
            {
              filetoread = tfa_base + "/receiver/" + sysname + "/collections/" + colname + "/" + sysname + "/" + tmpfname.substring(tmpfname.indexOf("/diag/"));
              fex = new File(filetoread);
              if ( !fex.exists() )
              {
                filetoread = tfa_base + "/collections/" + colname + "/" + sysname + "/" + tmpfname.substring(tmpfname.indexOf("/diag/"));
              }
            }
          }
        }
        else
        {
          // Try relative to RECEIVER first
          filetoread = tfa_base + "/receiver/" + sysname + "/" + tmpfname;  
          fex = new File(filetoread);
          // The fallback path is not checked here; if it does not exist, the single-file branch
          // reports it as missing.
          if ( !fex.exists() )
            filetoread = tfa_base + "/" + sysname + "/" + tmpfname;  
        }

        // filetoread2 joins the raw paths with spaces for hashing and debug output, while filesArg
        // joins the shell-quoted paths for the merge command.
        fcnt++;
        if ( filetoread2 == null )
        {
           filetoread2 = filetoread; 
           filesArg = shellQuote(filetoread);
        }
        else
        {
           filetoread2 = filetoread2 + " " + filetoread;
           filesArg = filesArg + " " + shellQuote(filetoread);
        }
      }

      boolean isTfaWeb = false;
      filetoread = filetoread2;

      printDebug("files2merge " + filetoread);
      printDebug("fcnt " + fcnt);
      // The merged output is named by the SHA-512 of the space-joined path list, so the same files
      // requested in the same order reuse one output file; another order gives another hash.
      if ( fcnt > 1 )
      {
        isTfaWeb = true;
        // merge files
        MessageDigest md = MessageDigest.getInstance("SHA-512");
        md.update(filetoread.getBytes());

        byte[] mdbytes = md.digest();
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < mdbytes.length; i++)
        {
           // Adding 0x100 and dropping the first hex digit keeps a leading zero: byte 0x0a gives
           // "10a" and then "0a". The 64 digest bytes give 128 hex characters.
           sb.append(Integer.toString((mdbytes[i] & 0xff) + 0x100, 16).substring(1));
        }

        String hexstring = sb.toString();

        File fx = new File (tfa_base + "/receiver/tfaweb"); 
        if ( !fx.exists() )
          fx.mkdir();

        String filetoread_out = tfa_base + "/receiver/tfaweb/" + hexstring + ".out";

        fx = new File(filetoread_out); 
        // The trailing & runs the merge in the background, so exec returns at once. A merge starts
        // only when its output file does not exist yet.
        if ( !fx.exists() )
        {
          // merge request
          String [] cmd = new String[]{"/bin/sh", "-c", 
             "perl " + tfa_home + "/bin/scripts/tfa_merge_logs.pl -f " + filesArg + " -tfabase " + tfa_base + " -site -hash " + hexstring +" > " + filetoread_out + " 2>&1 &"};
          printDebug("Running cmd " + cmd.toString());
          Runtime.getRuntime().exec(cmd);
        }
  
        int times2wait = 0;

        fx = new File(filetoread_out);
        // Polls once a second, at most ten times, for the output file to appear; only the file's
        // existence is checked. If it is still missing after 10 seconds, the reply below is the
        // "does not exists" error.
        while ( times2wait != 10 && !fx.exists() )
        {
          Thread.sleep(1000);
          times2wait++;
          printDebug("DONE Waiting " + filetoread_out);
        }
        filetoread = filetoread_out;
        // Setting fcnt to 1 sends the merged output through the same single-file branch, with
        // isTfaWeb turning on line stripping.
        fcnt = 1;
      }

      if ( fcnt == 1 )
      {
        File fc = new File(filetoread);
        printDebug("Reading " + filetoread);

        String fname = fc.getName();
        if ( fc.exists() )
        {
          // Without grepq the file is paged from a byte offset; with grepq, grep returns every
          // match in one reply.
          if ( grepq == null )
          {
            if ( (stime != null) && !stime.equals("") )
            {
              String fileLineNoBytes = get_offset_for_stime(tfa_home, filetoread, stime);
              ilinen_from = Long.parseLong(fileLineNoBytes.split(":")[0]);
              fbytes_from = Long.parseLong(fileLineNoBytes.split(":")[1]);
            }

            RandomAccessFile file = new RandomAccessFile(filetoread, "r");
            String line;
	    file.seek(fbytes_from);
            // The header echoes the starting offsets so the client can match pages; numbers are
            // sent as JSON strings.
            out.println("{\"Facets\":[], \"FileRead\" : \"" + filetoread + "\", \"StartBytes\" : \"" + fbytes_from + "\",\"StartLineNumber\" : \"" +
  	                                                ilinen_from + "\", \"Results\" : [");

            while ( (line = file.readLine()) != null )
            {
              byte [] bytes_read = line.getBytes();
              // Adding 1 counts the newline that readLine removes. A 3-byte line read at offset
              // 100 moves the offset to 104, and EndBytes can be sent back as bfrom for the next
              // page.
              fbytes_from+=(bytes_read.length + 1);
              ilinen_from++;

              // strip info to be displayed
              if ( isTfaWeb )
              {
                // Merged lines carry their source path after the last "["; the text before the
                // space ahead of "[" is kept, and the path runs up to the last two characters,
                // reduced to its file name. Lines without "[" are skipped but still counted in the
                // line and byte positions.
                if ( line.lastIndexOf("[") >= 0 )
                {
                  String tmp = line.substring(0, line.lastIndexOf("[") - 1);
                  fname = line.substring( line.lastIndexOf("[") + 1, line.length() - 2);
                  fname = (new File(fname)).getName();
                  line = tmp;
                }
                else
                {
                  continue;
                }
              }

              // Double quotes are escaped with a backslash and tabs become spaces before the line
              // is placed in the JSON string. Every entry ends with a comma, which the closing
              // empty entry makes valid.
              out.println("{\"FileName\" : \"" + fname + "\",\"LineNumber\" : \"" + ilinen_from + "\", \"Contents\" : \"" + line.replaceAll("\"","\\\\\"").replaceAll("\t"," ") + "\"},");

              // The check uses the absolute line number, so a page stops at 5000, 10000 and so on;
              // starting from lfrom 4990 returns only 10 lines.
              if ( ilinen_from%5000 == 0 )
              {
                // break after reading 5000 lines
                break;
              }
            }
            // The empty entry closes the Results array after the trailing comma, and EndBytes and
            // EndLineNumber give the position for the next request.
            out.println("{\"LineNumber\" : \"\", \"Contents\" : \"\"}], \"EndBytes\" : \"" + fbytes_from + "\",\"EndLineNumber\" : \"" +
            ilinen_from + "\"}");
            file.close();
          }
          else
          {
            // grep -n prefixes each match with its line number, -i ignores case, and -e keeps a
            // pattern that starts with "-" from being read as an option.
            String [] cmd = new String[]{"/bin/sh", "-c", 
              "grep -n -i -e " + shellQuote(grepq) + " " + shellQuote(filetoread) + " 2>&1"};

            Process pr = Runtime.getRuntime().exec(cmd);

            BufferedReader br=new BufferedReader(new InputStreamReader(pr.getInputStream()));
            String line=null;
            out.println("{\"Facets\":[], \"FileRead\" : \"" + filetoread + "\", \"Results\" : [");

            while((line=br.readLine()) != null)
            {
               // Splits at the first colon, so "42:a:b" gives line number "42" and contents "a:b";
               // a line without a colon throws and ends in the catch.
               String lineno= line.substring(0,line.indexOf(":"));
               String contents=line.substring(line.indexOf(":") + 1);
               contents=contents.replaceAll("\"","\\\\\"").replaceAll("\t"," ");
               out.println("{\"LineNumber\" : \"" + lineno + "\", \"Contents\" : \"" + contents + "\"},");
            }
            out.println("{\"LineNumber\" : \"\", \"Contents\" : \"\"}]}");
            br.close();
          }
        }
        else
        {
          out.println("ERROR: File " + filetoread + " does not exists");
        }
      }
      out.close();
    }
    catch (Exception e)
    {
      out.println("Error processing request.");
      out.close();
      e.printStackTrace();
    }
  }

  /**
   * Writes to standard output only when debugWs is true.
   */
  private void printDebug(String msg) 
  {
    if ( debugWs )
      System.out.println(msg);
  }

  /**
   * Loads connection settings and the keystore password, opens a socket through SocketManager, and
   * sends one jsonsearch command. Reply lines are copied to the response until a line equal to
   * DONE; any failure writes "Error in server communication".
   */
  private void process_request(HttpServletResponse response, String query) throws IOException 
  {
    SSLSocket sslsocket = null;
    BufferedReader socketIn = null;
    PrintWriter socketOut = null;
    BufferedReader in1 = null;
    PrintWriter out = response.getWriter();
    String catalinaBase = System.getProperty("catalina.base");
    String propFIle = catalinaBase + File.separator + "r.properties";
    Properties properties = new Properties();
    try
    {
      FileInputStream in = new FileInputStream(propFIle);
      if (in != null)
        properties.load(in);
      else
        out.println("Could not load " + propFIle);
      String cname = properties.getProperty("r.cname");
      String host = properties.getProperty("r.host");
      String port = properties.getProperty("r.port");
      String key = properties.getProperty("r.key");

      // A missing r.port makes trim throw NullPointerException, and a non-numeric one makes
      // parseInt throw; both end in the catch.
      int portno = Integer.parseInt(port.trim());
      String tfaBase = properties.getProperty("r.tfa_home");
      String trustStoreLocation = tfaBase + File.separator + "tomcat" + File.separator + "internal" + File.separator + ".tomcat_keystore";
      String tomcatKeystorePassFile = tfaBase + File.separator + "tomcat" + File.separator + "internal" + File.separator + ".tomcat_keystore_pass";
      in = new FileInputStream(tomcatKeystorePassFile);
      if (in != null)
        properties.load(in);
      else
        out.println("Could not load " + tomcatKeystorePassFile);
      // The second load reuses the same Properties object, so tomcatKeystorePass comes from the
      // pass file while the r.* values already read stay unchanged.
      String tomcatKeystorePass = properties.getProperty("tomcatKeystorePass");

      String decrypted = EncryptionUtil.decrypt(tomcatKeystorePass);

      // These static fields are assigned on every search before the socket call, and they are
      // shared by all requests in the JVM.
      oracle.rat.tfa.util.Properties.trustStore = trustStoreLocation;
      oracle.rat.tfa.util.Properties.trustStorePassword = decrypted;
      oracle.rat.tfa.util.Properties.clientKeyStorePassword = decrypted;
      oracle.rat.tfa.util.Properties.platform = System.getProperty("os.name").toLowerCase();

      sslsocket = SocketManager.getAuthenticatedSocketConnectionR(cname, host, portno, key);
      if(sslsocket == null)
      {
        System.out.println("socket is null!!");
        out.println("Failed to get secure socket connection to : " + "receiver" );
        throw new Exception();
      }
      else
      {
        socketOut = new PrintWriter(sslsocket.getOutputStream(), true);
        socketIn = new BufferedReader(new InputStreamReader(sslsocket.getInputStream()));
        String cmd = "jsonsearch";
        String src = cname;
        // The command is "cname:jsonsearch:cname~query::" plus the trimmed query; for example,
        // cname "node1" and query " x " give "node1:jsonsearch:node1~query::x". A null query
        // throws here.
        String srcCmd = src + ":" + cmd + ":" + src + "~" + "query::" + query.trim() ;
        socketOut.println(srcCmd);
  
        String inputLine;
        while((inputLine = socketIn.readLine()) != null )
        {
          // A line containing DONE anywhere is not relayed, but only a line equal to "DONE" stops
          // the loop; "ALL DONE" is dropped and reading continues.
          if(!inputLine.contains("DONE"))
          {
             out.println(inputLine);
          }
          if(inputLine.equals("DONE"))
             break;
        }
        if(!sslsocket.isClosed())
        {
          sslsocket.close();
        }
        socketOut.close();
        socketIn.close();
        out.close();
        return;
      }
    }
    catch (Exception e)
    {
      // The error path closes both socket streams when they were opened; the socket itself is left
      // to the stream closes.
      e.printStackTrace();
      System.out.println("exception has occured!!");
      out.println("Error in server communication");
      if ( socketOut != null )
        socketOut.close();
      if ( socketIn != null )
        socketIn.close();
      out.close();
    }
  }
}
