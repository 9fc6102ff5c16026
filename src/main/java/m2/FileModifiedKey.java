/*
 * Gives a File's last-modified time as a long sort key for oldest-first ordering.
 */
package m2;

import java.io.File;
import java.util.function.ToLongFunction;

public final class FileModifiedKey implements ToLongFunction {

    @Override
    public final long applyAsLong(Object value) {
        return (((File) value).lastModified());
    }
}
