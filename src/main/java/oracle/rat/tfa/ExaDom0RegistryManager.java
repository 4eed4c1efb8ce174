package oracle.rat.tfa;

import java.io.File;

import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;

/**
 * On an Exadata guest, the dom0 host this node is registered with. The registration is the last
 * line of internal/exadom0host.txt (written when the guest is registered with its dom0).
 */
public class ExaDom0RegistryManager {

    private static final String REGISTRY_FILE = "exadom0host.txt";

    /**
     * The registered dom0 host name, or null when none is registered.
     */
    public static String getRegisteredExaDom0Host() {
        String registry = Properties.internalDir + File.separator + REGISTRY_FILE;
        if (!new File(registry).exists()) {
            return null;
        }
        String host = Properties.getFileContents(registry);
        Output.printTrace("ExaDom0RegistryManager : registered ExaDom0 host : " + host, 3);
        if (host == null || host.isEmpty()) {
            return null;
        }
        return host;
    }
}
