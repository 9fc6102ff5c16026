package m2;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * An LRU cache whose capacity is in bytes, not in entry count.
 */
public final class BitmapMemoryCache extends LruCache {

  /**
   * maxBytes is the total byte budget, compared against the sum of sizeOf values.
   */
  public BitmapMemoryCache(int maxBytes) { super(maxBytes); }

  @Override
  public final int sizeOf(Object key, Object value) {
    // Entries are weighed by the bitmap's byte count
    return (((Bitmap)value).getByteCount());
  }
}
