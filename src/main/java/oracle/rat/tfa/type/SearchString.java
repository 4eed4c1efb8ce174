/*
 * Describes one scan event: a regular expression matched against whole lines, the files it applies
 * to, an event id, trim buffers, extra files, action strings and flags such as cluster-wide and
 * notify. ismatchString tests a line the same way InternalSearchString does, tracing matches on
 * the "SCAN" facility. Actions are kept in an array that grows by one slot on each add.
 */
package oracle.rat.tfa.type;

import java.util.ArrayList;
import java.util.List;

import oracle.rat.tfa.util.Output;

public class SearchString {
    private String searchString;
    /**
     * Starts as an empty list, but setSearchFiles replaces it with the caller's list reference
     * rather than filling it.
     */
    private List<String> searchFiles = new ArrayList<String>();
    private String eventId;
    private String linesToProcess;
    private String searchEndString;
    private long eventStartTrimBuffer;
    private long eventEndTrimBuffer;
    /**
     * Starts with one null slot that is never filled, so added actions begin at index 1.
     */
    private String[] actionString = new String[1];
    private boolean generateTrim;
    /**
     * Stays null until setExtraFilesToCollect is called, so callers must handle null.
     */
    private List<String> extraFilesToCollect = null;
    private String tracefac = "SCAN";
    private boolean disableInADE = false;
    private boolean clusterwide = false;
    private boolean notify = false;
    private int score = 0;

    /**
     * These three fields have no accessors and are read and written directly.
     */
    public String eventName;
    public String tags;
    public String entities;

    /**
     * Copies all current entries into a new array of length index, so index must be at least the
     * current length or arraycopy throws.
     */
    private void expandActions(final int index) {

        final String[] temp = new String[index];
        System.arraycopy(actionString, 0, temp, 0, actionString.length);
        actionString = temp;

    }

    public synchronized boolean ismatchString(String inString) {

        if (searchString == null) {
            Output.printTrace("SearchString was Null in ismatchString", tracefac, 2);
        }

        Output.printTrace("Entered ismatchString for : " + inString, tracefac, 4);
        Output.printTrace("Search String : " + searchString, tracefac, 4);

        try {

            // Whole-line match; a null searchString or null line throws NullPointerException,
            // which the handler below turns into false.
            if (!inString.matches(searchString)) {
                return false;
            }

            // Compares the pattern text itself, not the line, and only adds a trace message.
            if (searchString.equalsIgnoreCase("Incident details in")) {
                Output.printTrace("Found ADR incident", tracefac, 3);
            }

            Output.printTrace("Found event : " + searchString + " in line: " + inString, tracefac, 3);

        } catch (NullPointerException e) {
            Output.printTrace("CAUGHT :: SearchString was Null in isMatchString ", 2);
            return false;
        }

        return true;
    }

    /**
     * Returns false in every case, whatever the state.
     */
    public synchronized boolean isLineAfterEvent() {
        return false;
    }

    public synchronized void setSearchString(String inString) {
        this.searchString = inString;
    }

    public synchronized void setSearchFiles(List<String> files) {
        this.searchFiles = files;
    }

    public String getSearchString() {
        return this.searchString;
    }

    public List<String> getSearchFiles() {
        return this.searchFiles;
    }

    public void setEventId(String inString) {
        this.eventId = inString;
    }

    public void setLinesToProcess(String inString) {
        this.linesToProcess = inString;
    }

    /**
     * Traces at level 3; because slot 0 of the action array is null, the first printed action is
     * "null".
     */
    public void listClasses() {
        Output.printTrace("Event Id         : " + this.eventId, tracefac, 3);
        Output.printTrace("Lines TO process : " + this.linesToProcess, tracefac, 3);
        Output.printTrace("Search End       : " + this.searchEndString, tracefac, 3);
        for (int i = 0; i < this.getActionStrings().length; i++) {
            Output.printTrace("Action String: " + this.getActionStrings()[i], tracefac, 3);
        }
    }

    public String getEventId() {
        return this.eventId;
    }

    public String getLinesToProcess() {
        return this.linesToProcess;
    }

    public Object getObject() {
        return new Object();
    }

    public void setSearchEndString(String inString) {
        this.searchEndString = inString;
    }

    public String getSearchEndString() {
        return this.searchEndString;
    }

    public void addActionString(String inString) {

        // Example: with the initial length 1, index is 2, the array grows to {null, null} and the
        // new action goes to slot 1, giving {null, "a"}.
        final int index = actionString.length + 1;
        this.expandActions(index);
        actionString[index - 1] = inString;

    }

    public String[] getActionStrings() {
        return this.actionString;
    }

    /**
     * @param eventStartTrimBuffer
     *            the eventStartTrimBuffer to set
     */
    public void setEventStartTrimBuffer(long eventStartTrimBuffer) {
        this.eventStartTrimBuffer = eventStartTrimBuffer;
    }

    /**
     * @return the eventStartTrimBuffer
     */
    public long getEventStartTrimBuffer() {
        return eventStartTrimBuffer;
    }

    /**
     * @param generateTrim
     *            the generateTrim to set
     */
    public void setGenerateTrim(boolean generateTrim) {
        this.generateTrim = generateTrim;
    }

    /**
     * @return the generateTrim
     */
    public boolean getGenerateTrim() {
        return generateTrim;
    }

    /**
     * @param eventEndTrimBuffer
     *            the eventEndTrimBuffer to set
     */
    public void setEventEndTrimBuffer(long eventEndTrimBuffer) {
        this.eventEndTrimBuffer = eventEndTrimBuffer;
    }

    /**
     * @return the eventEndTrimBuffer
     */
    public long getEventEndTrimBuffer() {
        return eventEndTrimBuffer;
    }

    /**
     * @param extraFilesToCollect
     *            the extraFilesToCollect to set
     */
    public void setExtraFilesToCollect(List<String> extraFilesToCollect) {
        this.extraFilesToCollect = extraFilesToCollect;
    }

    /**
     * @return the extraFilesToCollect
     */
    public List<String> getExtraFilesToCollect() {
        return extraFilesToCollect;
    }

    /**
     * @param disableInADE
     *            the disableInADE to set
     */
    public void setDisableInADE(boolean disableInADE) {
        this.disableInADE = disableInADE;
    }

    /**
     * @return the disableInADE
     */
    public boolean isDisableInADE() {
        return disableInADE;
    }

    /**
     * @param clusterwide
     *            the clusterwide to set
     */
    public void setClusterwide(boolean clusterwide) {
        this.clusterwide = clusterwide;
    }

    /**
     * @return the clusterwide
     */
    public boolean isClusterwide() {
        return clusterwide;
    }

    /**
     * @param notify
     *            the notify to set
     */
    public void setNotify(boolean notify) {
        this.notify = notify;
    }

    /**
     * @return the notify
     */
    public boolean isNotify() {
        return notify;
    }

    /**
     * @param score
     *            the score to set
     */
    public void setScore(int score) {
        this.score = score;
    }

    /**
     * @return the score
     */
    public int getScore() {
        return score;
    }
}
