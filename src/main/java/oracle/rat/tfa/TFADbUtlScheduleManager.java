/*
 * Stores, finds, prints and deletes schedule records in a Berkeley DB Java Edition entity store
 * reached through DbManager, where a record is matched by its type, category id and command id.
 * The four add methods share one upsert path: getSchedule scans every record for a match, a new
 * entity is built when none is found, the time and purge categories (and, in two variants, a
 * last-run or last-purge date) are set, and the entity is put through the data accessor's primary
 * index. Each read or delete begins its own transaction and walks a cursor over the primary index.
 * It closes the cursor and commits on success, and its finally block closes or aborts whatever is
 * still open. Every public method except the two deletes is synchronized on the class, so those
 * calls run one at a time.
 */
package oracle.rat.tfa;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.EntityStore;
import com.sleepycat.persist.PrimaryIndex;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import oracle.rat.tfa.db.DataAccessor.TFADbUtlScheduleDA;
import oracle.rat.tfa.entity.TFADbUtlSchedule;
import oracle.rat.tfa.entity.entitykey.TFADbUtlScheduleKey;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Output;

import org.w3c.dom.Element;

public class TFADbUtlScheduleManager {

    /**
     * Reads the five values from the element's attributes. A missing attribute is not detected
     * here, so a record is still written with whatever getAttribute returns.
     */
    public synchronized static void addTFADbUtlSchedule(Element node) {
        String type = node.getAttribute("type");
        String categoryid = node.getAttribute("categoryid");
        String commandid = node.getAttribute("commandid");
        String timecategory = node.getAttribute("timecategory");
        String purgetimecategory = node.getAttribute("purgetimecategory");

        // Reusing an existing match means a repeated add updates the stored record's categories
        // instead of building a second entity for the same type, category and command.
        TFADbUtlSchedule sh = getSchedule(type, categoryid, commandid);
        if (sh == null) {
            sh = new TFADbUtlSchedule(type, categoryid, commandid, timecategory, purgetimecategory);
        }

        // For an existing record these overwrite the stored categories. For a new record they
        // repeat the values the constructor already received.
        sh.setTimeCategory(timecategory);
        sh.setPurgeTimeCategory(purgetimecategory);
        (new TFADbUtlScheduleDA()).pIdx.put(sh);
    }

    /**
     * Same upsert as the element variant, with the five values passed in directly.
     */
    public synchronized static void addTFADbUtlSchedule(String type, String categoryid, String commandid,
            String timecategory, String purgetimecategory) {
        TFADbUtlSchedule sh = getSchedule(type, categoryid, commandid);
        if (sh == null) {
            sh = new TFADbUtlSchedule(type, categoryid, commandid, timecategory, purgetimecategory);
        }
        sh.setTimeCategory(timecategory);
        sh.setPurgeTimeCategory(purgetimecategory);
        (new TFADbUtlScheduleDA()).pIdx.put(sh);
    }

    /**
     * Same upsert, and also stores lastrun. The last-purge value is left as the stored record has
     * it, or as the constructor sets it for a new record.
     */
    public synchronized static void addTFADbUtlScheduleTimeCategory(String type, String categoryid, String commandid,
            String timecategory, String purgetimecategory, Date lastrun) {
        TFADbUtlSchedule sh = getSchedule(type, categoryid, commandid);
        if (sh == null) {
            sh = new TFADbUtlSchedule(type, categoryid, commandid, timecategory, purgetimecategory);
        }
        sh.setTimeCategory(timecategory);
        sh.setPurgeTimeCategory(purgetimecategory);
        sh.setLastRun(lastrun);
        (new TFADbUtlScheduleDA()).pIdx.put(sh);
    }

    /**
     * Same upsert, and also stores lastpurge while leaving the last-run value untouched.
     */
    public synchronized static void addTFADbUtlSchedulePurgeTimeCategory(String type, String categoryid,
            String commandid, String timecategory,
            String purgetimecategory, Date lastpurge) {
        TFADbUtlSchedule sh = getSchedule(type, categoryid, commandid);
        if (sh == null) {
            sh = new TFADbUtlSchedule(type, categoryid, commandid, timecategory, purgetimecategory);
        }
        sh.setTimeCategory(timecategory);
        sh.setPurgeTimeCategory(purgetimecategory);
        sh.setLastPurge(lastpurge);
        (new TFADbUtlScheduleDA()).pIdx.put(sh);
    }

    /**
     * Opens a cursor over every stored schedule; txn is aborted when it can't be opened.
     */
    private static EntityCursor<TFADbUtlSchedule> openCursor(Transaction txn) throws DatabaseException {
        // The cursor stays null if getting the store, the index or the cursor throws. The finally
        // block then aborts the caller's transaction and the exception propagates, so the caller
        // must not reuse txn after a failure.
        EntityCursor<TFADbUtlSchedule> cursor = null;
        try {
            EntityStore store = DbManager.getInstance().getEntityStore();
            PrimaryIndex<TFADbUtlScheduleKey, TFADbUtlSchedule> pIdx = store
                    .getPrimaryIndex(TFADbUtlScheduleKey.class, TFADbUtlSchedule.class);

            cursor = pIdx.entities();
        } finally {
            if (cursor == null) {
                txn.abort();
            }
        }
        return cursor;
    }

    /**
     * Finds a record by a linear scan of the whole store and returns the first one whose three
     * fields all match, or null. Errors thrown after the cursor opens are printed and swallowed,
     * so null can mean either no match or a failed read. Errors starting the transaction or
     * opening the cursor propagate as DatabaseException.
     */
    public synchronized static TFADbUtlSchedule getSchedule(String type, String categoryid, String commandid)
            throws DatabaseException {

        TFADbUtlSchedule schObj = null;
        Transaction txn = null;
        txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);

        CursorConfig cc = new CursorConfig();
        cc.setReadUncommitted(true);

        EntityCursor<TFADbUtlSchedule> cursor = openCursor(txn);
        try {
            Iterator<TFADbUtlSchedule> eIt = cursor.iterator();
            while (eIt.hasNext()) {
                TFADbUtlSchedule sh = eIt.next();
                // All three fields must be equal under case-sensitive String.equals. A null
                // argument never equals a non-null stored value.
                if (sh.getType().equals(type) && sh.getCategoryId().equals(categoryid)
                        && sh.getCommandId().equals(commandid)) {
                    schObj = sh;
                    break;
                }
            }

            // The cursor is closed before the commit. Nulling the cursor and txn tells the finally
            // block that cleanup is done, so it neither closes twice nor aborts a committed
            // transaction.
            cursor.close();
            cursor = null;
            txn.commit();
            txn = null;
        } catch (Exception e) {
            Output.print("TFADbUtlScheduleManager : Exception in getSchedule : " + e.getMessage());
        } finally {
            // Reached with non-null references only when the scan or commit threw, in which case
            // the cursor is closed and the transaction rolled back.
            if (cursor != null) {
                cursor.close();
            }
            if (txn != null) {
                txn.abort();
                txn = null;
            }
        }
        return schObj;
    }

    /**
     * Returns every stored record in primary-key order. If the scan fails partway, the records
     * gathered so far are still returned, so an empty or short list does not prove the store holds
     * fewer records.
     */
    public synchronized static List<TFADbUtlSchedule> getAllTFADbUtlSchedule() throws DatabaseException {
        List<TFADbUtlSchedule> schlist = new ArrayList<TFADbUtlSchedule>();
        Transaction txn = null;
        try {

            txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);

            CursorConfig cc = new CursorConfig();
            cc.setReadUncommitted(true);

            EntityStore store = DbManager.getInstance().getEntityStore();
            PrimaryIndex<TFADbUtlScheduleKey, TFADbUtlSchedule> pIdx = store
                    .getPrimaryIndex(TFADbUtlScheduleKey.class, TFADbUtlSchedule.class);

            EntityCursor<TFADbUtlSchedule> cursor = pIdx.entities();
            try {
                Iterator<TFADbUtlSchedule> eIt = cursor.iterator();
                while (eIt.hasNext()) {
                    TFADbUtlSchedule sh = eIt.next();
                    schlist.add(sh);
                }

                cursor.close();
                cursor = null;
                txn.commit();
                txn = null;
            } catch (Exception e) {
                Output.print("TFADbUtlScheduleManager : Exception in getAllTFADbUtlSchedule : " + e.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (txn != null) {
                    txn.abort();
                    txn = null;
                }
            }
        } catch (DatabaseException e) {
            // Catches failures from beginning the transaction or opening the store, index or
            // cursor, which happen outside the inner try.
            Output.print(e.toString());
            if (txn != null) txn.abort();
        }
        return schlist;
    }

    /**
     * Writes the first matching record as one line of four fields joined by '!'. For example,
     * category c1, command x, time daily and purge weekly print as c1!x!daily!weekly. The type is
     * matched but not printed.
     */
    public synchronized static void printSchedule(PrintWriter pw, String type, String categoryid, String commandid)
            throws DatabaseException {
        Transaction txn = null;
        boolean found = false;
        txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);

        CursorConfig cc = new CursorConfig();
        cc.setReadUncommitted(true);

        EntityCursor<TFADbUtlSchedule> cursor = openCursor(txn);
        try {
            Iterator<TFADbUtlSchedule> eIt = cursor.iterator();
            while (eIt.hasNext()) {
                TFADbUtlSchedule sh = eIt.next();

                if (sh.getType().equals(type) && sh.getCategoryId().equals(categoryid)
                        && sh.getCommandId().equals(commandid)) {
                    pw.println(sh.getCategoryId() + "!" + sh.getCommandId() + "!" + sh.getTimeCategory() + "!"
                            + sh.getPurgeTimeCategory());
                    found = true;
                    break;
                }

            }

            cursor.close();
            cursor = null;
            txn.commit();
            txn = null;

            // Written only after a successful commit, so a failed scan writes nothing to pw and
            // only logs the error.
            if (!found) {
                pw.println("No Data Found !");
            }

        } catch (Exception e) {
            Output.print("TFADbUtlScheduleManager : Exception in printSchedule : " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (txn != null) {
                txn.abort();
                txn = null;
            }
        }

    }

    /**
     * Prints each record through its own print method, then a total count of records printed.
     */
    public synchronized static void printAll(PrintWriter pw) throws DatabaseException {
        Transaction txn = null;
        long counter = 0;
        try {

            txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);

            CursorConfig cc = new CursorConfig();
            cc.setReadUncommitted(true);

            EntityStore store = DbManager.getInstance().getEntityStore();
            PrimaryIndex<TFADbUtlScheduleKey, TFADbUtlSchedule> pIdx = store
                    .getPrimaryIndex(TFADbUtlScheduleKey.class, TFADbUtlSchedule.class);

            EntityCursor<TFADbUtlSchedule> cursor = pIdx.entities();
            try {
                Iterator<TFADbUtlSchedule> eIt = cursor.iterator();
                while (eIt.hasNext()) {
                    TFADbUtlSchedule sh = eIt.next();
                    sh.print(pw);
                    counter++;
                }
                // The count line is written before the commit, so it appears even if the commit
                // then fails and the transaction is aborted.
                pw.println("Total TFADbUtlScheduleManager found in database: " + counter);

                cursor.close();
                cursor = null;
                txn.commit();
                txn = null;
            } catch (Exception e) {
                Output.print("TFADbUtlScheduleManager : Exception in printAll : " + e.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (txn != null) {
                    txn.abort();
                    txn = null;
                }
            }
        } catch (DatabaseException e) {
            Output.print(e.toString());
            if (txn != null) txn.abort();
        }
    }

    /**
     * Removes every stored schedule. Returns true if at least one record was deleted. It returns
     * false for an empty store, and when a failed delete rolls them all back.
     */
    public static boolean deleteAllTFADbUtlSchedule() {
        Transaction txn = null;
        boolean deleted_something = false;

        try {
            txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);

            CursorConfig cc = new CursorConfig();
            cc.setReadUncommitted(true);

            EntityStore store = DbManager.getInstance().getEntityStore();
            PrimaryIndex<TFADbUtlScheduleKey, TFADbUtlSchedule> pIdx = store.getPrimaryIndex(TFADbUtlScheduleKey.class,
                    TFADbUtlSchedule.class);

            // Unlike the readers, this cursor is opened inside txn with the read-uncommitted
            // config. All deletes therefore go through the same transaction and either commit
            // together or roll back together.
            EntityCursor<TFADbUtlSchedule> cursor = pIdx.entities(txn, cc);
            try {

                Iterator<TFADbUtlSchedule> eIt = cursor.iterator();
                while (eIt.hasNext()) {
                    TFADbUtlSchedule tcobj = eIt.next();
                    // Deletes by the key of the entity the cursor currently holds, within the same
                    // transaction, so nothing is removed for good until the commit.
                    pIdx.delete(txn, tcobj.getKey());
                    deleted_something = true;
                }

                cursor.close();
                cursor = null;
                txn.commit();
                txn = null;

            } catch (Exception e) {
                Output.print("Exception in deleteAllTFADbUtlSchedule: " + e.getMessage());
                e.printStackTrace();
                deleted_something = false;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (txn != null) {
                    txn.abort();
                    txn = null;
                }
            }
        } catch (Exception e) {
            // Covers failures before the cursor opens, such as beginning the transaction. The flag
            // is still false at this point.
            Output.print("Exception in deleteAllTFADbUtlSchedule: " + e.getMessage());
            e.printStackTrace();
            if (txn != null) txn.abort();
        }
        return deleted_something;
    }

    /**
     * Unlike getSchedule, this scans to the end and deletes every record whose three fields match,
     * so any duplicates are all removed. It returns true only when at least one delete happened
     * and the commit succeeded. Any failure aborts the transaction and returns false. The method
     * is not synchronized, so it can run alongside the synchronized methods.
     */
    public static boolean deleteTFADbUtlSchedule(String type, String categoryid, String commandid) {
        Transaction txn = null;
        boolean deleted_something = false;

        try {
            txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);

            CursorConfig cc = new CursorConfig();
            cc.setReadUncommitted(true);

            EntityStore store = DbManager.getInstance().getEntityStore();
            PrimaryIndex<TFADbUtlScheduleKey, TFADbUtlSchedule> pIdx = store.getPrimaryIndex(TFADbUtlScheduleKey.class,
                    TFADbUtlSchedule.class);

            EntityCursor<TFADbUtlSchedule> cursor = pIdx.entities(txn, cc);
            try {

                Iterator<TFADbUtlSchedule> eIt = cursor.iterator();
                while (eIt.hasNext()) {
                    TFADbUtlSchedule tcobj = eIt.next();

                    if (tcobj.getType().equals(type) && tcobj.getCategoryId().equals(categoryid)
                            && tcobj.getCommandId().equals(commandid)) {
                        pIdx.delete(txn, tcobj.getKey());
                        deleted_something = true;
                    }
                }

                cursor.close();
                cursor = null;
                txn.commit();
                txn = null;

            } catch (Exception e) {
                Output.print("Exception in deleteTFADbUtlScheduleManager: " + e.getMessage());
                e.printStackTrace();
                // Reset because the finally block aborts the transaction, so deletes counted
                // before the failure do not persist.
                deleted_something = false;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (txn != null) {
                    txn.abort();
                    txn = null;
                }
            }
        } catch (Exception e) {
            Output.print("Exception in deleteTFADbUtlSchedule: " + e.getMessage());
            e.printStackTrace();
            if (txn != null) txn.abort();
        }
        return deleted_something;
    }

}
