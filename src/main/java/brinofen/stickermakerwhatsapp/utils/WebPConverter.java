/*
 * Writes a Bitmap to a file as WebP no larger than 100 KiB, lowering the quality step by step
 * until the file fits. doConvert first calls doLoadLib, which loads the webpjni native library and
 * records success in a static flag; the compression itself goes through Bitmap.compress. doConvert
 * returns null on success and otherwise a message saying why it failed.
 */
package brinofen.stickermakerwhatsapp.utils;

import android.graphics.Bitmap;

import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class WebPConverter {

    /**
     * Set only after a successful load, so a failed load is tried again on the next call.
     */
    static boolean isConvertedLibraryLoaded;

    public static void doLoadLib() {
        if (!isConvertedLibraryLoaded) {
            try {
                WebPConverter.log("Loading library start");
                System.loadLibrary("webpjni");
                WebPConverter.log("Loading library done");
                isConvertedLibraryLoaded = true;
            } catch (Exception e) {
                e.printStackTrace();
                FbbUtils.logToTextFile("Loading library failed Exception : ", e.toString());
            } catch (Error e) {
                e.printStackTrace();
                FbbUtils.logToTextFile("Loading library failed Error : ", e.toString());
            }
        }
    }

    public static String doConvert(Bitmap bitmap, File destinationFile) throws FileNotFoundException {
        if (bitmap == null) {
            return "Failed to init bitmap";
        } else {

            doLoadLib();

            if (!isConvertedLibraryLoaded) {
                return "Failed to load native library";

            } else {
                FileOutputStream fos = new FileOutputStream(destinationFile);
                int quality = 95;

                log("Compressing : " + quality);

                bitmap.compress(Bitmap.CompressFormat.WEBP, quality, fos);

                try {
                    fos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                long finalFileSizeToReach = 1024 * 100;
                long extraFileSize = destinationFile.length() - finalFileSizeToReach;

                WebPConverter.log("extraFileSize  : " + extraFileSize);

                // The first pass at 95 sets the starting point: for example a 140 KiB result is
                // 40960 bytes over, which lies between 25 and 50 KiB, so the loop starts at 70.
                if (extraFileSize > 0) {
                    if (extraFileSize > 1024 * 50) {
                        quality = 65;
                    } else if (extraFileSize > 1024 * 25) {
                        quality = 70;
                    } else {
                        quality = 75;
                    }
                }

                // Recompress with decreasing quality until the file fits the size limit
                while (extraFileSize > 0 && quality >= 0) {
                    fos = new FileOutputStream(destinationFile);

                    WebPConverter.log("Compressing loop : (extraFileSize : " + extraFileSize + ") " + quality);

                    bitmap.compress(Bitmap.CompressFormat.WEBP, quality, fos);

                    extraFileSize = destinationFile.length() - finalFileSizeToReach;
                    // Quality shrinks by a fifth and is truncated: 70, 56, 44, 35 and so on down
                    // to 1, then 0; after 0 has been tried it becomes -1, which ends the loop.
                    quality = quality == 0 ? -1 : (int) (quality * 0.8);

                    try {
                        fos.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (extraFileSize > 0) {
                    return "Converted file size is too large " + FbbUtils.getFormattedFileSizeStringFromFileSizeInBytes(destinationFile.length());
                }

                // Output under 1 KiB is also rejected, even though it meets the size limit.
                if (destinationFile.length() < 1024) {
                    return "Converted file size is too small " + FbbUtils.getFormattedFileSizeStringFromFileSizeInBytes(destinationFile.length());
                } else {
                    return null;
                }
            }
        }
    }

    public static native byte[] encode(Bitmap bitmap, int quality);

    private static void log(String msg) {
        FbbUtils.log(WebPConverter.class.getSimpleName(), msg);
    }
}
