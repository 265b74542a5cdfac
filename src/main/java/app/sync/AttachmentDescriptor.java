package app.sync;

import java.io.File;
import java.util.HashMap;

/**
 * A downloaded attachment being prepared: its key, the private directories it is prepared in, the
 * copied file, and the image sizes rendered from it (size name to file).
 */
public final class AttachmentDescriptor {
    public final String key;
    public final File downloadDir;
    public final File variantDir;
    public final File file;
    public final HashMap variants = new HashMap();

    public AttachmentDescriptor(String key, File downloadDir, File variantDir, File file) {
        this.key = key;
        this.downloadDir = downloadDir;
        this.variantDir = variantDir;
        this.file = file;
    }
}
