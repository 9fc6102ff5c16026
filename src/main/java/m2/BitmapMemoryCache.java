package m2;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * An LRU cache whose capacity is in bytes, not in entry count.
 */
public final class BitmapMemoryCache extends LruCache {

  /**
   * i is the total byte budget, compared against the sum of sizeOf values.
   */
  public BitmapMemoryCache(int i) { super(i); }

  @Override
  public final int sizeOf(Object key, Object value) {
    String keyString = (String)key;
    // Entries are weighed by the bitmap's byte count
    return (((Bitmap)value).getByteCount());
  }
}
