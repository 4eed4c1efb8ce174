/*
 * Prints a host's score tree to a writer, one line per open level from Global.dbUtlScoreLevels,
 * indented by level. Each line shows the percentage totalscore/maxscore read from that level's
 * current-score document. The mode selects extra detail: default stops after a fully available
 * availability score, all also lists the enabled resources per level, and unavailable resources
 * are listed at level 2 whenever the score is below its maximum. The method is static and
 * synchronized, so concurrent calls print one after another.
 */
package oracle.rat.tfa;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.Output;

public class TFADbUtlScoreViewer {
 
   /**
    * Print the scores and the related resources for the given host.
    */
   public static synchronized void scoreViewer(String mode, PrintWriter pw, String host) throws Exception 
   {
       // One lookup map is reused for every level; its data_type and hostname are overwritten each
       // row.
       HashMap<Object, Object> indexDocMap = new HashMap<Object, Object>();
       double scoreWeightPercent=0;
       double totalScoreWeight = 0;
       double maxScoreWeight = 0;
       int hasScore = 0;
       
       // A mode containing score turns on the raw weights and is then reduced to the base mode,
       // for example allscore becomes all.
       if (mode.contains("score"))
       {  
           hasScore = 1;
           mode = mode.replaceAll("score", "");
       }

       // Each row gives a level, a mode and a current-score document name; rows are printed in
       // array order.
       for (int z = 0; z < Global.dbUtlScoreLevels.length; z++)
       {
           int level = Integer.valueOf(Global.dbUtlScoreLevels[z][Global.dbUtlScoreLevelsLevel]);
           String stmode = Global.dbUtlScoreLevels[z][Global.dbUtlScoreLevelsMode];
           String currentScore = Global.dbUtlScoreLevels[z][Global.dbUtlScoreLevelsCurrScore];

           // Rows whose mode is close are skipped entirely.
           if (!stmode.equalsIgnoreCase("close")) {

               // Three spaces per level, so a level 2 row is indented by six spaces and its
               // resource lines by twelve.
               StringBuilder space = new StringBuilder(level * 3);
               for (int j = 0; j < level * 3; j++) {
                  space.append(" ");
               }

               indexDocMap.put("data_type", currentScore);
               indexDocMap.put("hostname", host);

               // A level with no score document for this host prints nothing, not even its name.
               if ((TFADbUtlHelper.existsIndexEntry((HashMap) indexDocMap))) {
                   Output.printTrace(currentScore + " found, now getting info ...", 3);
                   indexDocMap.put("totalscore", "");
                   indexDocMap.put("maxscore","");

                   List<Object> docList = TFADbUtlHelper.getIndexEntry((HashMap) indexDocMap, false, 1);
                   HashMap<Object, Object> docMap = (HashMap) docList.get(0);
        
                   // Both weights are stored as strings and parsed here, so a missing or
                   // non-numeric value throws out of the method.
                   totalScoreWeight = Double.parseDouble((String)docMap.get("totalscore"));
                   maxScoreWeight = Double.parseDouble((String)docMap.get("maxscore"));

                   if (currentScore.equalsIgnoreCase("availability_currscore")) {
                       scoreWeightPercent = maxScoreWeight;
                       // The ratio is rounded to two decimals of a percent: total 150 and max 200
                       // gives 0.75 * 10000 = 7500, then 75.0.
                       scoreWeightPercent =  Math.round((totalScoreWeight/maxScoreWeight) * 100 * 100)/(double) 100;
                   }
                   else {
                       scoreWeightPercent =  Math.round((totalScoreWeight/maxScoreWeight) * 100 * 100)/(double) 100;
                   }

                   // The name drops the _currscore suffix, for example availability_currscore
                   // prints as availability.
                   if (hasScore == 1)
                       pw.println(space + currentScore.replace("_currscore","") + " " + String.valueOf(scoreWeightPercent) + "  (totalScoreWeight=" + totalScoreWeight + ",maxScoreWeight=" + maxScoreWeight + ")");
                   else
                       pw.println(space + currentScore.replace("_currscore","") + " " + String.valueOf(scoreWeightPercent));
 
                   // If asked for score only, return at machine level. 
                   if ((mode.equalsIgnoreCase("default")) && (currentScore.equalsIgnoreCase("availability_currscore") && ( totalScoreWeight == maxScoreWeight ))) {
                       // In default mode a fully available availability score ends the report
                       // after that one line; a lower score goes on to print the levels below it.
                       return;
                   }

                   String typecurrScore = "";
                   typecurrScore = currentScore.replace("_currscore", "");
                   // Resource records are matched by the score name without its suffix, the same
                   // value the checker thread uses as resource_data_type.
                   HashMap<Object, Object> resourceMap = new HashMap<Object, Object>();
                   resourceMap.put("data_type","server_resource" );
                   resourceMap.put("resource_data_type",typecurrScore);
                   resourceMap.put("hostname",host);

                   // Only all mode lists the enabled resources, each as keyname:keyvalue, up to
                   // 1000 per level.
                   if (mode.equalsIgnoreCase("all")) {
                       // Get working resources at the host level
                       resourceMap.put("status", "enabled");
                       if ((TFADbUtlHelper.existsIndexEntry((HashMap) resourceMap))) {
                           resourceMap.put("keyvalue", "");
                           resourceMap.put("keyname", "");
                           docList = TFADbUtlHelper.getIndexEntry((HashMap) resourceMap, false, 1000);

                           if (docList != null) {
                               pw.println(space+ "   Resources contributing to the the score," );
                               pw.println(space+ "   ----------------------------------------" );
                               for (int idx1 = 0; idx1 < docList.size(); idx1++) {
                                   docMap = (HashMap) docList.get(idx1);
                                   String keyname = (String) docMap.get("keyname");
                                   String keyvalue = (String) docMap.get("keyvalue");
                                
                                   pw.println(space + "      " + keyname + ":" + keyvalue);
                               }
                           }
                       }
                   }

                   // Unavailable resources are listed only for level 2 rows and only when the
                   // score is below its maximum; setting status to unavailable replaces the
                   // enabled filter set in all mode.
                   if (level == 2) 
                   {
                       if (totalScoreWeight < maxScoreWeight)
                       {
                           // Get unavailable resources per host and resource
                           resourceMap.put("status","unavailable");

                           if ((TFADbUtlHelper.existsIndexEntry((HashMap) resourceMap))) {
                               resourceMap.put("keyvalue", "");
                               resourceMap.put("keyname", "");
                               docList = TFADbUtlHelper.getIndexEntry((HashMap) resourceMap, false, 1000);

                               if (docList != null) {
                                   pw.println(space+ "   Unavailable resources reducing the score," );
                                   pw.println(space+ "   -----------------------------" );
                                   for (int idx1 = 0; idx1 < docList.size(); idx1++) {
                                       docMap = (HashMap) docList.get(idx1);
                                       String keyname = (String) docMap.get("keyname");
                                       String keyvalue = (String) docMap.get("keyvalue");
                                
                                       pw.println(space + "      " + keyname + ":" + keyvalue);
                                   }
                               }
                           }
                       }  
                   }
               }
           }
       }
   }

}
