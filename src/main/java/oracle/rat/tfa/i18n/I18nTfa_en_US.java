package oracle.rat.tfa.i18n;

import java.util.ListResourceBundle;

/**
 * English (US) messages, loaded by nls.ONLS as the bundle "oracle.rat.tfa.i18n.I18nTfa_en_US".
 * ONLS formats a text with MessageFormat, the text itself at {0} and the caller's arguments from
 * {1} on. Omsg.write ends each message with a line end; Oprint.print does not, so the texts it
 * prints end their own line.
 */
public class I18nTfa_en_US extends ListResourceBundle
{
    private static final String DATE = "date,EEE MMM dd HH:mm:ss zzz yyyy";

    private static final Object[][] contents = {
        // collection details (CollectionManager.printCollections)
        { "TFA10259", "CollectionId: {1}" },
        { "TFA11694", "TFAVersion: {1}" },
        { "TFA11662", "TFABuildId: {1}" },
        { "TFA11080", "Manual Collection: {1}" },
        { "TFA11397", "RequestUser: {1}" },
        { "TFA11082", "MasterHost: {1}" },
        { "TFA11157", "NodeList: {1}" },
        { "TFA10251", "Collection Name: {1}" },
        // printed for both the zip file name and the zip file size
        { "TFA11893", "ZipFile: {1}" },
        { "TFA10492", "DiagcollectLog: {1}" },
        { "TFA10307", "ComponentList: {1}" },
        { "TFA11565", "StartTime: {1," + DATE + "}" },
        { "TFA10678", "EndTime: {1," + DATE + "}" },
        { "TFA10788", "FilesInRange: {1,number,#}" },
        { "TFA11512", "SizeOfFilesInRange: {1,number,#}" },
        { "TFA11508", "SizeOfExtraFiles: {1,number,#}" },
        { "TFA11510", "SizeOfFilesBeforeZip: {1,number,#}" },
        { "TFA11190", "NumTrimmedFiles: {1,number,#}" },
        { "TFA11782", "TrimSavings: {1,number,#}" },
        { "TFA10264", "CollectionTime: {1,number,#}" },
        { "TFA10257", "Collection Score: {1,number,#}" },

        // stopping a collection (CollectionManager.stopCollection)
        { "TFA10362", "No running collection found on this node for CollectionId: {1}" },
        { "TFA10740", "Sending request to stop collection {2} to host {1}" },
        { "TFA10742", "Unable to send request to stop collection {2} to host {1}" },
        { "TFA10352", "Could not delete the collection directory for CollectionId: {1}" },

        // directories (TFADirectoryManager)
        { "TFA10509", "Directory is already present in TFA : {1}\n" },
        { "TFA11697", "Removed the following sub directories from TFA :\n" },
        { "10746", "Failed to remove the following sub directories from TFA :\n" },

        // commands sent to the other nodes (TFALogManager.performActionsInRemoteNodes)
        { "TFA11681", "Unable to connect to TFA on host {1}\n" },
    };

    @Override
    protected Object[][] getContents()
    {
        return contents;
    }
}
