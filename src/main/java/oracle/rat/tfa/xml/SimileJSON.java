package oracle.rat.tfa.xml;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import com.sleepycat.persist.EntityCursor;

import oracle.rat.tfa.entity.AlertClusterEviction;
import oracle.rat.tfa.entity.AlertClusterReconfiguration;
import oracle.rat.tfa.entity.entitykey.AlertClusterEvictionKey;
import oracle.rat.tfa.entity.entitykey.AlertClusterReconfigurationKey;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;

/**
 * Writes the stored cluster evictions and reconfigurations as a Simile timeline JSON file,
 * simile_events.json in the inventory directory: {"events":[ ... ]}, one event per stored record
 * as its dumpSimileData() gives it.
 */
public class SimileJSON
{
    private String jsonFile = Properties.inventoryDir + File.separator + "simile_events.json";

    public SimileJSON()
    {
        StringBuilder events = new StringBuilder();
        EntityCursor<AlertClusterEviction> evictions = null;
        EntityCursor<AlertClusterReconfiguration> reconfigurations = null;
        try
        {
            evictions = DbManager.getInstance().getAllEntitiesWithKeyClass(AlertClusterEvictionKey.class, AlertClusterEviction.class).entities();
            for (AlertClusterEviction ace : evictions)
            {
                events.append(ace.dumpSimileData());
            }
            evictions.close();
            evictions = null;

            reconfigurations = DbManager.getInstance().getAllEntitiesWithKeyClass(AlertClusterReconfigurationKey.class, AlertClusterReconfiguration.class).entities();
            for (AlertClusterReconfiguration acr : reconfigurations)
            {
                events.append(acr.dumpSimileData());
            }
            reconfigurations.close();
            reconfigurations = null;
        }
        catch (Exception e)
        {
            Output.print("SimileJSON : Exception while reading cluster events : " + e.getMessage());
        }
        finally
        {
            if (evictions != null)
            {
                evictions.close();
            }
            if (reconfigurations != null)
            {
                reconfigurations.close();
            }
        }

        // Each record ends with ", " for the next one; the last separator is dropped.
        String eventList = events.toString().trim();
        if (eventList.endsWith(","))
        {
            eventList = eventList.substring(0, eventList.length() - 1);
        }

        BufferedWriter writer = null;
        try
        {
            writer = new BufferedWriter(new FileWriter(jsonFile));
            writer.write("{");
            writer.write("\"events\":[");
            writer.write(eventList);
            writer.write("]}");
            writer.newLine();
            Output.printTrace("Simile timeline written to " + jsonFile, 3);
        }
        catch (IOException e)
        {
            Output.print("SimileJSON : IOException while writing " + jsonFile + " : " + e.getMessage());
        }
        finally
        {
            if (writer != null)
            {
                try
                {
                    writer.close();
                }
                catch (IOException e)
                {
                }
            }
        }
    }
}
