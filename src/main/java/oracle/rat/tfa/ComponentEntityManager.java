package oracle.rat.tfa;

import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.PrimaryIndex;

import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import oracle.rat.tfa.entity.ComponentEntity;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Output;

/**
 * Reads the components stored for the directories of this host (ComponentEntity records).
 */
public class ComponentEntityManager {

    /**
     * Lists the values known for the sub-components of a component, for example
     * "rdbms" gives "database=orcl,prod" and "instance=orcl1,prod1". args is the component name,
     * optionally followed by a sub-component name to list only that one ("rdbms database").
     * The component name is matched without regard to case. One line per sub-component,
     * "name=value,value", each ending with a line break; nothing when none is known.
     */
    public static String getSubCompValues(String args) {
        String[] parts = args.trim().split("\\s+");
        String component = parts[0];
        String subComponent = parts.length > 1 ? parts[1] : null;

        Map<String, TreeSet<String>> values = new TreeMap<String, TreeSet<String>>();
        EntityCursor<ComponentEntity> cursor = null;
        try {
            PrimaryIndex<String, ComponentEntity> pIdx = DbManager.getInstance().getAllEntities(ComponentEntity.class);
            cursor = pIdx.entities();
            for (ComponentEntity ce : cursor) {
                if (ce.getComponent() == null || !ce.getComponent().equalsIgnoreCase(component)
                        || ce.getSubComponents() == null) {
                    continue;
                }
                for (Map.Entry<String, String> entry : ce.getSubComponents().entrySet()) {
                    if (subComponent != null && !entry.getKey().equalsIgnoreCase(subComponent)) {
                        continue;
                    }
                    TreeSet<String> set = values.get(entry.getKey());
                    if (set == null) {
                        set = new TreeSet<String>();
                        values.put(entry.getKey(), set);
                    }
                    set.add(entry.getValue());
                }
            }
        } catch (Exception e) {
            Output.print("ComponentEntityManager : Exception in getSubCompValues: " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, TreeSet<String>> entry : values.entrySet()) {
            sb.append(entry.getKey()).append('=').append(String.join(",", entry.getValue())).append('\n');
        }
        return sb.toString();
    }
}
