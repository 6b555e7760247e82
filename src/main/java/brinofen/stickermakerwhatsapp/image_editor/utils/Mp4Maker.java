package brinofen.stickermakerwhatsapp.image_editor.utils;

import android.graphics.Bitmap;

import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbUtils;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/**
 * Writes the editor's captured animation frames as an H.264 MP4 video through the jcodec
 * encoder. Frames are captured every 40 ms of animation, so the video runs at 25 frames a second.
 * Runs on the caller's (worker) thread.
 */
public class Mp4Maker {

    public interface Mp4MakerListener {
        void onStarted();

        void onFinished();
    }

    private static final String TAG = "Mp4Maker";
    private static final int FRAMES_PER_SECOND = 25;

    private int width;
    private int height;
    private File outputFile;
    private Mp4MakerListener listener;
    private SequenceEncoder sequenceEncoder;
    private Picture picture;
    private boolean isFailed = false;

    /**
     * The video size must be even on both sides (the editor's frames are).
     */
    public void Init(int width, int height, String outputPath, Mp4MakerListener listener) {
        this.width = width;
        this.height = height;
        this.outputFile = new File(outputPath);
        this.listener = listener;
        try {
            sequenceEncoder = SequenceEncoder.createSequenceEncoder(outputFile, FRAMES_PER_SECOND);
            picture = Picture.create(width, height, ColorSpace.RGB);
            listener.onStarted();
        } catch (IOException e) {
            fail("Init", e);
        }
    }

    /**
     * Encodes the frame repeatCount times, i.e. shows it for repeatCount / 25 seconds. Transparent
     * pixels become white, as a video has no transparency.
     */
    public void AddFrame(Bitmap bitmap, int repeatCount, boolean isLast) {
        if (isFailed || bitmap == null) {
            return;
        }
        try {
            fillPicture(bitmap);
            for (int i = 0; i < repeatCount; i++) {
                sequenceEncoder.encodeNativeFrame(picture);
            }
            if (isLast) {
                FbbUtils.log(TAG, "Last frame added");
            }
        } catch (IOException e) {
            try {
                sequenceEncoder.finish();
            } catch (IOException ignored) {
                // The file is removed below in any case.
            }
            fail("AddFrame", e);
        }
    }

    /**
     * Completes the file and then calls onFinished. If encoding failed the file is removed, so the
     * listener finds no video to save.
     */
    public void CreateVideo() {
        if (!isFailed) {
            try {
                sequenceEncoder.finish();
            } catch (IOException e) {
                fail("CreateVideo", e);
            }
        }
        listener.onFinished();
    }

    private void fail(String step, Exception e) {
        FbbUtils.logError(TAG, step + " failed : " + e);
        isFailed = true;
        if (outputFile != null && outputFile.exists()) {
            outputFile.delete();
        }
    }

    /**
     * Copies the bitmap into the RGB picture (jcodec keeps samples as value - 128), over white.
     * A bitmap of another size is drawn from its top left corner, and the rest stays white.
     */
    private void fillPicture(Bitmap bitmap) {
        byte[] data = picture.getPlaneData(0);
        Arrays.fill(data, (byte) 127);
        int copyWidth = Math.min(width, bitmap.getWidth());
        int copyHeight = Math.min(height, bitmap.getHeight());
        int[] row = new int[copyWidth];
        for (int y = 0; y < copyHeight; y++) {
            bitmap.getPixels(row, 0, copyWidth, 0, y, copyWidth, 1);
            int offset = y * width * 3;
            for (int x = 0; x < copyWidth; x++) {
                int pixel = row[x];
                int alpha = pixel >>> 24;
                data[offset++] = (byte) (overWhite((pixel >> 16) & 0xFF, alpha) - 128);
                data[offset++] = (byte) (overWhite((pixel >> 8) & 0xFF, alpha) - 128);
                data[offset++] = (byte) (overWhite(pixel & 0xFF, alpha) - 128);
            }
        }
    }

    private static int overWhite(int channel, int alpha) {
        return (channel * alpha + 255 * (255 - alpha)) / 255;
    }
}
