/*
 * File filter with two modes: kind 0 accepts directories whose names start with .download_, and
 * any other kind accepts regular files longer than zero bytes.
 */
package app.sync;

import java.io.File;
import java.io.FileFilter;

public final class CacheFileFilter implements FileFilter {

    public final int kind;

    public CacheFileFilter(int kind) {
        this.kind = kind;
    }

    @Override
    public final boolean accept(File pathname) {
        switch (this.kind) {
            case 0:
                return pathname.isDirectory() && pathname.getName().startsWith(".download_");
            default:
                return pathname.isFile() && pathname.length() > 0L;
        }


    }
}
