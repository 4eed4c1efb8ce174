package oracle.rat.tfa.browser;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;

import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.util.Output;

/**
 * Symbolic links to log files, so that the files of interest for a point in time can be browsed in
 * one directory tree without copying them.
 */
public class Symlink {

    /**
     * Creates destination/linkName pointing to target, creating destination if needed. An
     * existing entry of that name is left as it is.
     */
    public static void createSymlink(FileEntity fe, String target, String linkName, String destination) {
        Path link = Paths.get(destination, linkName);
        try {
            if (Files.exists(link, LinkOption.NOFOLLOW_LINKS)) {
                Output.printTrace("Symlink : " + link + " already exists, not linking " + target, 3);
                return;
            }
            new File(destination).mkdirs();
            Files.createSymbolicLink(link, Paths.get(target));
            Output.printTrace("Symlink : " + link + " -> " + target + " (" + fe.getComponent() + ")", 3);
        } catch (IOException | UnsupportedOperationException | SecurityException e) {
            Output.printTrace("Symlink : failed to link " + target + " as " + link + ": " + e.getMessage(), 1);
        }
    }
}
