package oracle.rat.tfa.type;

/**
 * What is known about one directory known to TFA: its path and the database, instance and SR
 * number its files belong to, and its permission ("public" or "private").
 */
public class DirectoryMappingType {
    public String directoryPath;
    public String database;
    public String instance;
    public String srNumber;
    public String permission;

    public DirectoryMappingType() {
    }
}
