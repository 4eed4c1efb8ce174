package oracle.rat.tfa.util;

/**
 * Looks up thread groups of this JVM by name (a collection runs its threads in a group named
 * after its collection id).
 */
public class ThreadUtilities
{
    /**
     * Returns the first live thread group with the given name, or null when there is none.
     */
    public static ThreadGroup getThreadGroup(String name)
    {
        if (name == null)
        {
            return null;
        }
        ThreadGroup root = Thread.currentThread().getThreadGroup();
        while (root.getParent() != null)
        {
            root = root.getParent();
        }
        if (name.equals(root.getName()))
        {
            return root;
        }
        // activeGroupCount is an estimate; retry with a larger array until every group fits.
        ThreadGroup[] groups;
        int count;
        int size = root.activeGroupCount() + 8;
        while (true)
        {
            groups = new ThreadGroup[size];
            count = root.enumerate(groups, true);
            if (count < size)
            {
                break;
            }
            size *= 2;
        }
        for (int i = 0; i < count; i++)
        {
            if (name.equals(groups[i].getName()))
            {
                return groups[i];
            }
        }
        return null;
    }
}
