/*
 * Accepts only names ending in ".img", the suffix getCacheFile gives poster files.
 */
package m2;

import java.io.File;
import java.io.FilenameFilter;

public final class ImgFileFilter implements FilenameFilter {

    @Override
    public final boolean accept(File dir, String name) {
        return name.endsWith(".img");
    }
}
