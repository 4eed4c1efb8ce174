package oracle.rat.tfa;

/**
 * Schedule of one database-utility resource: its profile type, category and command, the run
 * interval and the purge interval (in seconds) of its time categories.
 *
 * @param <A> type of the identifiers (String)
 * @param <B> type of the intervals (Integer)
 */
public class TFADbUtlResourceList<A, B> {

    private A pType;
    private A categoryId;
    private A commandId;
    private B seconds;
    private B purgeSeconds;

    public TFADbUtlResourceList(A pType, A categoryId, A commandId, B seconds, B purgeSeconds) {
        this.pType = pType;
        this.categoryId = categoryId;
        this.commandId = commandId;
        this.seconds = seconds;
        this.purgeSeconds = purgeSeconds;
    }

    public A getPType() {
        return pType;
    }

    public A getCategoryId() {
        return categoryId;
    }

    public A getCommandId() {
        return commandId;
    }

    public B getSeconds() {
        return seconds;
    }

    public B getPurgeSeconds() {
        return purgeSeconds;
    }
}
