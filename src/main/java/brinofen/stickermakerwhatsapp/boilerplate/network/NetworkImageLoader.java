/*
 * Downloads images by URL, decodes them as RGB_565 bitmaps, and keeps them in a static,
 * process-wide map keyed by URL. getBitmapSync blocks the caller. getBitmapAsync runs an
 * AsyncTaskV2 on the PARALLEL pool and reports to a listener when the task finishes. Both paths
 * check the cache before opening a stream, and a lookup evicts a bitmap it finds already recycled.
 * All cache access in this class goes through the NetworkImageLoader class lock, either via the
 * static synchronized methods or via explicit synchronized blocks.
 */
package brinofen.stickermakerwhatsapp.boilerplate.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import brinofen.stickermakerwhatsapp.boilerplate.utils.AsyncTaskV2;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.Executor;

public class NetworkImageLoader {

    public interface NetworkImageLoaderListener
    {
        void onNetworkImageLoadingFailed();
        void onNetworkImageLoadingCompleted(Bitmap bmp);
    }

    /**
     * Unbounded. Entries leave only when a lookup finds them recycled or when clearCache() runs. A
     * null decode result can be stored, but it reads as a miss.
     */
    public static HashMap<String, Bitmap> imagesCache = new HashMap<>();

    public static boolean hasImageUrlInCache(String url) {

        Bitmap bitmap = getBitmapFromImageUrlInCache(url);
        return bitmap != null;
    }

    public static synchronized Bitmap getBitmapFromImageUrlInCache(String url) {

        Bitmap bitmap = imagesCache.get(url);
        // A recycled bitmap can no longer be drawn, so it is dropped and the caller is told there
        // is nothing cached.
        if (bitmap != null && bitmap.isRecycled()) {
            imagesCache.remove(url);
            return null;
        }

        return bitmap;
    }

    public static Bitmap getBitmapSync(String url) throws IOException {
        Bitmap bitmap;

        try {
            if (hasImageUrlInCache(url)) {
                return getBitmapFromImageUrlInCache(url);
            }

            InputStream in = new URL(url).openStream();
            try {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                // RGB_565 takes 2 bytes per pixel and has no alpha channel, half the memory of
                // ARGB_8888.
                opts.inPreferredConfig = Bitmap.Config.RGB_565;
                bitmap = BitmapFactory.decodeStream(in, null, opts);
            } finally {
                try { in.close(); } catch (IOException ignored) { }
            }
            synchronized (NetworkImageLoader.class) { imagesCache.put(url, bitmap); }

        } catch (Exception e) {
            bitmap = null;

        } catch (Error error) {
            bitmap = null;
        }

        return bitmap;
    }

    public static AsyncTaskV2 getBitmapAsync(String url, NetworkImageLoaderListener listener) {
        AsyncTaskV2<String, Integer, Bitmap> task;

        task = new AsyncTaskV2<String, Integer, Bitmap>() {

            // Kept as a field so that cancelAsyncTask, running on another thread, can close the
            // same stream doInBackground is reading.
            InputStream inputStream;

            @Override
            protected Executor getPreferredExecutor() {
                return EXECUTORS.PARALLEL;
            }

            @Override
            public void cancelAsyncTask(boolean mayInterruptIfRunning) {

                // The close runs on a fresh thread, so the calling thread does not wait on it.
                if (getStatus() != Status.FINISHED) {
                    // closing the stream unblocks a pending read in doInBackground
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (inputStream != null)
                                    inputStream.close();
                            } catch (Exception ex) {

                            }
                        }
                    }).start();

                    cancel(mayInterruptIfRunning);
                }
            }

            @Override
            protected Bitmap doInBackground(String... params) {
                // A task cancelled before it starts skips the network entirely.
                if (isCancelled())
                    return null;

                Bitmap bitmap;
                try {
                    // Uses the captured url argument, not params. The task is started with no
                    // params.
                    if (hasImageUrlInCache(url)) {
                        return getBitmapFromImageUrlInCache(url);
                    }

                    inputStream = new URL(url).openStream();
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inPreferredConfig = Bitmap.Config.RGB_565;
                    bitmap = BitmapFactory.decodeStream(inputStream, null, opts);
                    synchronized (NetworkImageLoader.class) { imagesCache.put(url, bitmap); }

                } catch (Exception e) {
                    bitmap = null;

                } catch (Error error) {
                    bitmap = null;
                } finally {
                    try { if (inputStream != null) inputStream.close(); } catch (IOException ignored) { }
                }

                return bitmap;
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                // On cancellation the listener gets neither callback.
                if (!isCancelled()) {

                    if (result == null) {
                        listener.onNetworkImageLoadingFailed();
                        return;
                    }
                    // Re-storing the result also puts back an entry that clearCache() removed
                    // while the download was running.
                    synchronized (NetworkImageLoader.class) { imagesCache.put(url, result); }
                    listener.onNetworkImageLoadingCompleted(result);

                }
            }
        };

        // The task is returned so that callers can later call cancelAsyncTask on it.
        task.executeOnPreferredExecutor();
        return task;
    }

    /**
     * Only drops references. The bitmaps are not recycled.
     */
    public static synchronized void clearCache() {
        if (imagesCache != null) {
            imagesCache.clear();
        }
    }
}
