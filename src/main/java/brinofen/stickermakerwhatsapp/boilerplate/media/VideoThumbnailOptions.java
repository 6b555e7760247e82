/*
 * Reads a video file's duration once, when the object is built, and pulls single frames out as
 * bitmaps at a given percentage of that duration, along with helpers that convert between
 * percentages and times. The duration also picks the seek mode: videos shorter than 30 seconds
 * seek to the closest frame, and longer ones seek to the closest sync frame. Each duration read
 * and frame grab opens its own MediaMetadataRetriever and releases it in a finally block, so no
 * retriever is held between calls. Failures are logged and give a zero duration or a null bitmap
 * instead of throwing.
 */
package brinofen.stickermakerwhatsapp.boilerplate.media;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbUtils;

import java.io.File;

public class VideoThumbnailOptions {

    public File file;
    /**
     * The default here is always overwritten by initialize() from the constructor.
     */
    int syncOption = MediaMetadataRetriever.OPTION_CLOSEST_SYNC;
    public long durationInMilliSeconds;

    public VideoThumbnailOptions(File _file) {
        file = _file;
        initialize();
    }

    private void initialize() {
        durationInMilliSeconds = getDuration(file);
        // A failed duration read leaves 0 ms, which also takes this branch. Example: 20000 ms is
        // under 30000, so OPTION_CLOSEST is used. That mode may return a non-key frame, while
        // OPTION_CLOSEST_SYNC returns the nearest sync frame.
        if (durationInMilliSeconds < 30 * 1000) {
            syncOption = MediaMetadataRetriever.OPTION_CLOSEST;
        } else {
            syncOption = MediaMetadataRetriever.OPTION_CLOSEST_SYNC;
        }
    }

    //Thumbnail
    public Bitmap getThumbnailAtPercent(double percentage) {
        Bitmap _video_frame_thumb = getThumbnailOfVideoAtPercent(percentage);
        return _video_frame_thumb;
    }

    public int getPercentOfDurationInMilliSeconds(double timeInMilliSeconds) {
        // Truncates toward zero. Example: 15000 ms of a 60000 ms video gives 25.
        return new Double(((timeInMilliSeconds / durationInMilliSeconds) * 100)).intValue();
    }

    public int getDurationOfPercentInMilliSeconds(double percentage) {
        // The value is in milliseconds and is rounded up. Example: 50% of 10001 ms is 5000.5,
        // which becomes 5001.
        double time_in_seconds = durationInMilliSeconds * percentage * 1.0 / 100.0; //ceil
        time_in_seconds = Math.ceil(new Double(time_in_seconds));
        return new Double(time_in_seconds).intValue();
    }

    public int getDurationOfPercentInSeconds(double percentage) {
        // Divides by 100 for the percentage and by 1000 for seconds, then truncates. Example: 50%
        // of 90000 ms gives 45.
        return new Double(durationInMilliSeconds * percentage / 100000).intValue();
    }

    @SuppressLint("WrongConstant")
    public Bitmap getThumbnailOfVideoAtPercent(double percent) {
        Bitmap bitmap = null;
        MediaMetadataRetriever retriever = null;
        try {
            retriever = new MediaMetadataRetriever();
            log("Video Thumbnail ",
                    "Getting for frame at : " + new Double(((durationInMilliSeconds * percent) / 100.0)).longValue() * 1000 + " / " + (durationInMilliSeconds * 1000) + " [" + percent + "] ");
            retriever.setDataSource(file.getAbsolutePath());
            // getFrameAtTime takes microseconds, so the millisecond offset is truncated to a long
            // and then multiplied by 1000. Example: 10% of 12345 ms is 1234 ms, which becomes
            // 1234000 µs.
            bitmap = retriever.getFrameAtTime(new Double(((durationInMilliSeconds * percent) / (double) 100)).longValue() * 1000, syncOption);
        } catch (Exception ex) {
            log("getThumbnailOfVideoAtSpecificTime", "MediaMetadataRetriever got exception:" + ex);
            ex.printStackTrace();
        } catch (Error outOfMemoryError) {
            FbbUtils.log("======== outOfMemoryError getThumbnailOfVideoAtPercent ===========");
            outOfMemoryError.printStackTrace();
            FbbUtils.log("======== End Of outOfMemoryError ===========");
        } finally {
            releaseRetriever(retriever);
        }
        return bitmap;
    }


    public static long getDuration(File file) {
        return getDurationOfVideoInMilliSeconds(file.getAbsolutePath());
    }

    public static long getDurationOfVideoInMilliSeconds(String filePath) {
        long durationVal = 0;
        MediaMetadataRetriever retriever = null;
        try {
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(filePath);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // If the metadata is missing, parseLong throws, the exception is caught below, and the
            // method returns 0.
            durationVal = Long.parseLong(duration);
        } catch (Exception ex) {
            log("getDurationOfVideoInMilliSeconds", "MediaMetadataRetriever got exception:" + ex);
            ex.printStackTrace();
        } finally {
            releaseRetriever(retriever);
        }
        return durationVal;
    }

    /**
     * Exceptions thrown by release() are printed and swallowed so that cleanup inside finally
     * never replaces the result.
     */
    private static void releaseRetriever(MediaMetadataRetriever retriever) {
        if (retriever == null) {
            return;
        }
        try {
            retriever.release();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // ================================================================================
    // Show Logs
    // ================================================================================

    // Log
    static private void log(String... messages) {
        FbbUtils.log("VideoThumbnailOptions", messages);
    }
}
