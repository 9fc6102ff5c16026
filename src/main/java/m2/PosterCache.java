/*
 * Loads poster images by URL into ImageViews through two cache levels: a byte-budgeted in-memory
 * LruCache of bitmaps and a disk directory of files named by the SHA-256 of the URL. displayImage
 * serves a memory hit at once; otherwise it shows a placeholder and hands the work to a LoadTask
 * on a four-thread pool. The static helpers download into cache files via a temp file and trim the
 * directory oldest-first past 256 MiB.
 */
package m2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import app.catalog.LoadTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class PosterCache {
    public static final PosterCache INSTANCE = new PosterCache();

    /**
     * Bounds in bytes (32 and 64 MiB) between which the constructor clamps the memory cache
     * budget.
     */
    private static final long MIN_CACHE_BYTES = 32 * 1024 * 1024;
    private static final long MAX_CACHE_BYTES = 64 * 1024 * 1024;
    private static final long DISK_LIMIT_BYTES = 256 * 1024 * 1024;
    private static final String DIR = "poster_cache_v1";

    public final BitmapMemoryCache memoryCache;
    public final ExecutorService executor;
    public final Handler mainHandler;

    /**
     * Maps a URL to a stable path by hashing its UTF-8 bytes with SHA-256 and writing 64 lowercase
     * hex characters plus ".img", so the same URL always gives the same file; the directory is
     * created on first use.
     */
    public static File getCacheFile(Context context, String url) throws NoSuchAlgorithmException {
        File cacheDir = context.getCacheDir();
        File dir = new File(cacheDir, DIR);
        if (!dir.exists()) { dir.mkdirs(); }
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(url.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder(digest.length * 2);

        int index = 0; for(int length = digest.length; index < length; ++index) {
            // Masking with 255 turns a signed byte into 0..255, so -1 prints as "ff" instead of a
            // negative number.
            int value = digest[index] & 255; String pair = String.format("%02x", value);
            hex.append(pair);
        }
        String fileName = hex.toString() + ".img";
        File cacheFile = new File(dir, fileName);

        return cacheFile;
    }

    /**
     * Sums the sizes of the .img files in dir and, only when they exceed the disk limit, deletes
     * the oldest first; a null, non-directory or empty dir is left alone.
     */
    public static void trimCache(File dir) {
        if (dir != null) {
             if (dir.isDirectory()) {
                 File[] files = dir.listFiles(new ImgFileFilter());
                if (files != null) {
                    int count = files.length;
                    if (count != 0) {
                        long totalBytes = 0L; int index = 0;
                        int length = files.length;
                        for(; index < length; ++index) {
                            File file = files[index];
                            totalBytes += Math.max(0L, file.length());
                        }

                        if (totalBytes > DISK_LIMIT_BYTES) {
                            // Delete the oldest files until the total drops to about 85% of the limit
                            Arrays.<File>sort(files, Comparator.<File>comparingLong(new FileModifiedKey()));
                            index = 0;
                            length = files.length;
                            for(; index < length; ++index) {
                                File file = files[index];
                                // 228170137 is 85% of the 268435456-byte limit, rounded down; the
                                // check runs before each deletion, so deleting stops once the
                                // total is within it.
                                if (totalBytes <= 228170137L) break;
                                long fileSize = Math.max(0L, file.length());
                                // A file that fails to delete keeps its size in the total, so the
                                // loop moves on to the next oldest.
                                if (file.delete()) { totalBytes -= fileSize; }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Fetches url with a 7 s connect and 12 s read timeout, following redirects; returns true only
     * when a non-empty body was written and renamed onto target, false on a non-2xx status or any
     * exception.
     */
    public static boolean downloadToFile(File target, String url) {
        File tmpFile = new File(target.getParentFile(), target.getName() + ".tmp");
        HttpURLConnection connection = null;

        try {
            connection = (HttpURLConnection)(new URL(url)).openConnection();
            connection.setConnectTimeout(7000); connection.setReadTimeout(12000);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestProperty("User-Agent", "PXTVPlayerAndroid/1.0");
            connection.connect();
            int responseCode = connection.getResponseCode();
            if (responseCode < 200 || responseCode >= 300) return false;

            try (InputStream input = connection.getInputStream();
                 BufferedInputStream in = new BufferedInputStream(input, 32768);
                 BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(tmpFile), 32768)) {
                byte[] buffer = new byte[32768];

                int read;
                while((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }

                out.flush();
            }

            if (tmpFile.length() <= 0L) return false;
            if (target.exists()) { target.delete(); }
            if (!tmpFile.renameTo(target)) return false;
            // Stamping the current time makes a fresh download the newest file in trimCache's
            // oldest-first order.
            target.setLastModified(System.currentTimeMillis());
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (connection != null) { connection.disconnect(); }
            if (tmpFile.exists() && !target.exists()) {tmpFile.delete(); }
        }
    }

    /**
     * The budget is an eighth of the max heap clamped to 32..64 MiB: a 256 MiB heap gives 32, a
     * 1024 MiB heap gives 128 capped to 64, a 128 MiB heap gives 16 raised to 32.
     */
    public PosterCache() {
        long memoryShare = Runtime.getRuntime().maxMemory() / 8;
        long capped = Math.min(MAX_CACHE_BYTES, memoryShare);
        int cacheSize = (int)Math.max(MIN_CACHE_BYTES, capped);
        this.memoryCache = new BitmapMemoryCache(cacheSize);
        this.executor = Executors.newFixedThreadPool(4);
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Decodes the file no larger than about 1080x1620, returning null for unreadable files or any
     * exception.
     */
    public final Bitmap decodeBitmap(File file) {
        int sampleSize = 1;
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
            if (bounds.outWidth > 0 && bounds.outHeight > 0) {
                // The sample size doubles until both sides fit: for 4000x6000, 2 gives 2000x3000,
                // still too tall, and 4 gives 1000x1500, so 4 is used.
                while(bounds.outWidth / sampleSize > 1080 || bounds.outHeight / sampleSize > 1620) {
                    sampleSize *= 2;
                }

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = Math.max(1, sampleSize);
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            } else {
                return null;
            }
        } catch (OutOfMemoryError oom) {
            // Running out of memory drops every cached bitmap to free room before the retry.
            this.memoryCache.evictAll();

            // Retry with a smaller, lower-quality bitmap
            try {
                BitmapFactory.Options fallback = new BitmapFactory.Options();
                // The retry samples at least 4x and uses RGB_565, two bytes per pixel instead of
                // four.
                fallback.inSampleSize = Math.max(4, sampleSize);
                fallback.inPreferredConfig = Bitmap.Config.RGB_565;
                return BitmapFactory.decodeFile(file.getAbsolutePath(), fallback);
            } catch (Throwable retryError) {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Shows the bitmap for url in view, or placeholderRes until it loads; a null or blank url
     * clears the view's tag and shows only the placeholder.
     */
    public final void displayImage(ImageView view, String url, int placeholderRes) {
        if (url == null || url.trim().isEmpty()) {
            view.setTag(null); view.setImageResource(placeholderRes); return;
        }
        String trimmedUrl = url.trim();
        view.setTag(trimmedUrl);

        // Memory entries are keyed by the trimmed URL, and a recycled bitmap counts as a miss.
        Bitmap cached = (Bitmap)this.memoryCache.get(trimmedUrl);
        if (cached != null && !cached.isRecycled()) {
            view.setImageBitmap(cached);
        } else {
            view.setImageResource(placeholderRes);
            Context appContext = view.getContext().getApplicationContext();
            LoadTask task = new LoadTask(this, appContext, trimmedUrl, view, 3);

            this.executor.execute(task);
        }
    }
}
