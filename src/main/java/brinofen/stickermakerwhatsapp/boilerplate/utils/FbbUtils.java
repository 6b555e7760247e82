/*
 * Gathers stateless static helpers that the rest of the app calls directly: debug and file
 * logging, typed reads and writes of the default SharedPreferences, dp and colour conversion,
 * bitmap creation, intent launching with fallbacks, file reading, writing and moving, and size and
 * date formatting. Every preference helper goes through getSharedPreferences. Every intent helper
 * goes through the private startActivity, which adds FLAG_ACTIVITY_NEW_TASK and turns a missing
 * activity into a false result that the caller answers with a fallback. The file helpers close
 * their streams with closeQuietly and catch IOException instead of passing it on.
 */
package brinofen.stickermakerwhatsapp.boilerplate.utils;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

/**
 * Static helpers shared by the whole app: logging, shared preferences, files, formatting, intents
 * and small UI tasks. Methods taking a Context also work with the application context.
 */
public final class FbbUtils {

    /**
     * Tag of the one-argument log.
     */
    private static final String DEFAULT_LOG_TAG = "FbbApp";

    /**
     * Keys of the support numbers in the default preferences; each key string equals its
     * constant's name.
     */
    private static final String PRIMARY_SUPPORT_PHONE_NUMBER = "PRIMARY_SUPPORT_PHONE_NUMBER";
    private static final String SECONDARY_SUPPORT_PHONE_NUMBER = "SECONDARY_SUPPORT_PHONE_NUMBER";

    /**
     * Used both to encode written text and to decode read text, so files round-trip whatever the
     * platform's default charset is.
     */
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * One shared instance for every getRandomNumber call, rather than a new seed per call.
     */
    private static final Random random = new Random();

    /**
     * Date patterns used by formatDate.
     */
    public enum DATE_FORMATS {
        /**
         * Formats as a two-digit day, the English short month name and, for this pattern, the
         * four-digit year, because formatDate always uses the English locale.
         */
        DD_MMM_YYYY("dd MMM yyyy"),
        DD_MMM("dd MMM");

        private final String pattern;

        DATE_FORMATS(String pattern) {
            this.pattern = pattern;
        }

        public String getPattern() {
            return pattern;
        }
    }

    /**
     * Private, so the class is never instantiated.
     */
    private FbbUtils() {
    }

    // ================================================================================
    // Logging
    // ================================================================================

    public static void log(String message) {
        // String.valueOf writes a null message as the text "null".
        Log.d(DEFAULT_LOG_TAG, String.valueOf(message));
    }

    /**
     * Several messages are joined with a space into one log line.
     */
    public static void log(String tag, String... messages) {
        // No messages give an empty line, and a null array gives "null".
        Log.d(tag, joinMessages(messages));
    }

    public static void logError(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    public static void logWarning(String tag, String message) {
        Log.w(tag, String.valueOf(message));
    }

    /**
     * Appends a timestamped line to FbbFileSystem.LOG_FILE. Before the path variables are set the
     * line only goes to the error log.
     */
    public static void logToTextFile(String tag, String message) {
        // Logged first, so the message reaches logcat even when the file write below is skipped or
        // fails.
        logError(tag, message);

        if (FbbFileSystem.LOG_FILE == null) {
            return;
        }

        FileWriter writer = null;
        try {
            final File logFile = new File(FbbFileSystem.LOG_FILE);
            // A folder that can't be made surfaces as an IOException from FileWriter, which the
            // catch below prints.
            if (logFile.getParentFile() != null) {
                logFile.getParentFile().mkdirs();
            }
            // true opens the file in append mode, so earlier lines are kept.
            writer = new FileWriter(logFile, true);
            // Each line is the day-month-year and 24-hour time, then the tag, " : ", the message
            // and a newline.
            writer.write(new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", getEnglishLocale()).format(new Date())
                    + " " + tag + " : " + message + "\n");
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(writer);
        }
    }

    /**
     * Example: ("a", null, "b") gives "a null b", because StringBuilder appends a null element as
     * "null". The space is skipped while the builder is still empty, so ("", "x") gives "x".
     */
    private static String joinMessages(String... messages) {
        if (messages == null) {
            return "null";
        }
        final StringBuilder builder = new StringBuilder();
        for (String message : messages) {
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(message);
        }
        return builder.toString();
    }

    // ================================================================================
    // Shared preferences
    // ================================================================================

    private static SharedPreferences getSharedPreferences(Context context) {
        // Always the package's default preferences file, taken through the application context, or
        // through the given context when getApplicationContext returns null.
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }

    /**
     * Values are committed synchronously: the crash handler saves and then exits the process.
     */
    public static void saveToSharedPreferences(Context context, String key, String value) {
        getSharedPreferences(context).edit().putString(key, value).commit();
    }

    public static void saveToSharedPreferences(Context context, String key, boolean value) {
        getSharedPreferences(context).edit().putBoolean(key, value).commit();
    }

    public static void saveToSharedPreferences(Context context, String key, int value) {
        getSharedPreferences(context).edit().putInt(key, value).commit();
    }

    public static void saveToSharedPreferences(Context context, String key, long value) {
        getSharedPreferences(context).edit().putLong(key, value).commit();
    }

    public static void saveToSharedPreferences(Context context, String key, float value) {
        getSharedPreferences(context).edit().putFloat(key, value).commit();
    }

    /**
     * Stored as its string form; read back with getStringFromSharedPreferences.
     */
    public static void saveToSharedPreferences(Context context, String key, JSONObject value) {
        // A null JSONObject stores a null string, which SharedPreferences treats as removing the
        // key, so later reads return the caller's default.
        saveToSharedPreferences(context, key, value == null ? null : value.toString());
    }

    public static String getStringFromSharedPreferences(Context context, String key, String defaultValue) {
        // Each key must be read with the type it was saved with; reading it as another type throws
        // ClassCastException.
        return getSharedPreferences(context).getString(key, defaultValue);
    }

    public static boolean getBooleanFromSharedPreferences(Context context, String key, boolean defaultValue) {
        return getSharedPreferences(context).getBoolean(key, defaultValue);
    }

    public static int getIntFromSharedPreferences(Context context, String key, int defaultValue) {
        return getSharedPreferences(context).getInt(key, defaultValue);
    }

    public static long getLongFromSharedPreferences(Context context, String key, long defaultValue) {
        return getSharedPreferences(context).getLong(key, defaultValue);
    }

    public static float getFloatFromSharedPreferences(Context context, String key, float defaultValue) {
        return getSharedPreferences(context).getFloat(key, defaultValue);
    }

    public static void removeFromSharedPreferences(Context context, String key) {
        // commit removes the key before returning, so a read right after sees the default.
        getSharedPreferences(context).edit().remove(key).commit();
    }

    // ================================================================================
    // UI
    // ================================================================================

    public static int convertDpToPixels(Context context, float dp) {
        // Example: 24 dp at density 2.0 is 48 px; 10.5 dp at density 1.5 is 15.75, which rounds to
        // 16.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    public static void showShortToast(Context context, String message) {
        // Like any toast, it must be shown from a thread with a Looper, usually the main thread.
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showLongToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Returns the builder so that callers can add a view before calling show().
     */
    public static AlertDialog.Builder createSimpleAlertDialog(Context context, String title, String message, boolean isCancelable,
                                                              String positiveButtonText, DialogInterface.OnClickListener positiveButtonListener,
                                                              String negativeButtonText, DialogInterface.OnClickListener negativeButtonListener) {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(isCancelable)
                .setPositiveButton(positiveButtonText, positiveButtonListener)
                .setNegativeButton(negativeButtonText, negativeButtonListener);
    }

    public static void hideSoftInputKeyboard(Context context, View view) {
        final InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // With a null view or no input service the call does nothing. The view only supplies the
        // window token, so any view of the same window works.
        if (inputMethodManager != null && view != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void setClipboardData(Context context, String text) {
        final ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboardManager != null) {
            // The text doubles as the clip's label.
            clipboardManager.setPrimaryClip(ClipData.newPlainText(text, text));
        }
    }

    // ================================================================================
    // Colours and bitmaps
    // ================================================================================

    /**
     * Resolves a colour attribute of the context's theme, such as R.attr.primary_dark.
     */
    public static int getColorValueFromOfTheme(Context context, int attrResId) {
        final TypedValue typedValue = new TypedValue();
        // With true, references are resolved. An attribute pointing at a colour resource yields
        // that resource's id, while a literal colour in the theme leaves resourceId at 0 and puts
        // the value in data.
        context.getTheme().resolveAttribute(attrResId, typedValue, true);
        if (typedValue.resourceId != 0) {
            return context.getResources().getColor(typedValue.resourceId);
        }
        return typedValue.data;
    }

    /**
     * An opaque colour from its red, green and blue parts (0 - 255 each).
     */
    public static int getIntFromColor(int red, int green, int blue) {
        // Alpha is fixed at 255, so the result is always opaque.
        return Color.rgb(red, green, blue);
    }

    /**
     * For example "rgba(255, 0, 0, 0.50)".
     */
    public static String getRgbaStringFromColor(ColorDrawable colorDrawable) {
        final int color = colorDrawable.getColor();
        // Alpha becomes a 0 - 1 fraction with two decimals, so alpha 128 gives 128 / 255 = 0.50.
        // The English locale keeps the dot as the decimal separator.
        return String.format(getEnglishLocale(), "rgba(%d, %d, %d, %.2f)",
                Color.red(color), Color.green(color), Color.blue(color), Color.alpha(color) / 255f);
    }

    public static Bitmap loadBitmapFromResources(Context context, int drawableResId) {
        // decodeResource returns null rather than throwing for a resource it can't decode, which
        // selects the drawing path below.
        final Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), drawableResId);
        if (bitmap != null) {
            return bitmap;
        }
        // Vector and shape drawables are not decodable, so they are drawn instead.
        return convertDrawableToBitmap(context.getResources().getDrawable(drawableResId), false);
    }

    /**
     * Draws the drawable at its intrinsic size (1 x 1 when it has none). When
     * reuseBitmapOfBitmapDrawable is true, a BitmapDrawable's own bitmap is returned as it is.
     */
    public static Bitmap convertDrawableToBitmap(Drawable drawable, boolean reuseBitmapOfBitmapDrawable) {
        // Null in gives null out.
        if (drawable == null) {
            return null;
        }
        // When the flag is false, even a BitmapDrawable is drawn into a new bitmap, so the caller
        // can change or recycle the result without touching the drawable's own bitmap.
        if (reuseBitmapOfBitmapDrawable && drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        // Drawables without a size, such as colour drawables, report -1, which the max turns into
        // 1 x 1.
        final int width = Math.max(drawable.getIntrinsicWidth(), 1);
        final int height = Math.max(drawable.getIntrinsicHeight(), 1);
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        // The bounds must match the canvas before draw, or the drawable paints into whatever
        // bounds it had before.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    // ================================================================================
    // Intents
    // ================================================================================

    private static boolean startActivity(Context context, Intent intent) {
        // Needed because callers may pass a non-Activity context, such as the application context,
        // which can start activities only in a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            // The false result lets each public caller pick its own fallback: a toast, the browser
            // or the main settings screen.
            logError(FbbUtils.class.getSimpleName(), "No activity found for " + intent);
            return false;
        }
    }

    public static void openWebsiteInBrowser(Context context, String url) {
        if (!startActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)))) {
            showShortToast(context, "No browser found to open " + url);
        }
    }

    /**
     * Opens the store app on the listing, or the listing's web page when no store app is there.
     */
    public static void openGooglePlayListingOfApplication(Context context, String packageName) {
        if (!startActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)))) {
            openWebsiteInBrowser(context, "https://play.google.com/store/apps/details?id=" + packageName);
        }
    }

    public static void openWhatsAppApplication(Context context) {
        // Null when the package is not installed or has no launcher activity; both cases, and a
        // failed start, end in the same toast.
        final Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage("com.whatsapp");
        if (launchIntent == null || !startActivity(context, launchIntent)) {
            showShortToast(context, "WhatsApp is not installed");
        }
    }

    /**
     * Opens the dialler with the number filled in, so no call permission is needed.
     */
    public static void callToPhoneNo(Context context, String phoneNo) {
        if (!startActivity(context, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNo)))) {
            showShortToast(context, "No phone app found");
        }
    }

    public static void openDeveloperOptionsInSettings(Context context) {
        if (!startActivity(context, new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS))) {
            // The result is not checked, so if even the main settings screen can't open, nothing
            // is shown.
            startActivity(context, new Intent(Settings.ACTION_SETTINGS));
        }
    }

    public static boolean isDontKeepActivitiesTurnedOn(Context context) {
        // Reads the global setting, taking 0 (off) when it is absent.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0) != 0;
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            // Flags 0 ask only for basic info; the lookup matters only for whether it throws.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    // ================================================================================
    // Support phone numbers (sent by the server with the profile data)
    // ================================================================================

    /**
     * Never null: "" until the server has sent a number.
     */
    public static String getPrimarySupportPhoneNumber(Context context) {
        final String phoneNumber = getStringFromSharedPreferences(context, PRIMARY_SUPPORT_PHONE_NUMBER, "");
        return phoneNumber == null ? "" : phoneNumber;
    }

    public static void setPrimarySupportPhoneNumber(Context context, String phoneNumber) {
        // Saving null removes the key, so getPrimarySupportPhoneNumber returns "" again.
        saveToSharedPreferences(context, PRIMARY_SUPPORT_PHONE_NUMBER, phoneNumber);
    }

    public static void setSecondarySupportPhoneNumber(Context context, String phoneNumber) {
        saveToSharedPreferences(context, SECONDARY_SUPPORT_PHONE_NUMBER, phoneNumber);
    }

    // ================================================================================
    // Files
    // ================================================================================

    /**
     * The lower-case text after the last dot of the name, or "" when there is none.
     */
    public static String getFileExtension(String fileName) {
        if (fileName == null) {
            return "";
        }
        final int lastDot = fileName.lastIndexOf('.');
        // Example: "a.b/file" has its last dot before the last separator, so the result is ""
        // rather than "b/file"; "Photo.PNG" gives "png".
        final int lastSeparator = fileName.lastIndexOf(File.separatorChar);
        if (lastDot < 0 || lastDot < lastSeparator) {
            return "";
        }
        // A trailing dot, as in "name.", gives "".
        return fileName.substring(lastDot + 1).toLowerCase(Locale.ENGLISH);
    }

    public static String getFileExtension(File file) {
        return getFileExtension(file.getName());
    }

    /**
     * A folder part is kept: "Hats/1.png" gives "Hats/1", which
     * FbbFileSystem.extractClipArtsFromAssets needs to write renamed zip entries into their
     * category folders.
     */
    public static String getFileNameWithoutExtension(String fileName) {
        final int lastDot = fileName.lastIndexOf('.');
        // Same separator rule as getFileExtension, so "dir.v2/readme" comes back whole. Unlike
        // getFileExtension, the name must not be null.
        return lastDot < 0 || lastDot < fileName.lastIndexOf(File.separatorChar) ? fileName : fileName.substring(0, lastDot);
    }

    public static String getFileNameWithoutExtension(File file) {
        return getFileNameWithoutExtension(file.getName());
    }

    /**
     * True when a folder on the path starts with a dot or holds a .nomedia file.
     */
    public static boolean isFileHiddenFromMediaScanner(File file) {
        File current = file;
        while (current != null) {
            // The file itself is checked too, so a file whose own name starts with a dot counts as
            // hidden. The walk ends after the root, whose parent is null.
            if (current.getName().startsWith(".")) {
                return true;
            }
            // A regular file is not a directory, so only folders are checked for .nomedia.
            if (current.isDirectory() && new File(current, ".nomedia").exists()) {
                return true;
            }
            current = current.getParentFile();
        }
        return false;
    }

    /**
     * Replaces the characters that file systems refuse (and spaces) with '_'.
     */
    public static String replaceIllegalCharsInFileName(String fileName) {
        // Example: "my pic:1?.png" becomes "my_pic_1_.png"; \s also catches tabs and newlines.
        return fileName.replaceAll("[\\\\/:*?\"<>|\\s]", "_");
    }

    /**
     * Writes the text (UTF-8) to the path, creating the parent folders and replacing any file.
     */
    public static boolean createAndSaveFile(String path, String content) {
        OutputStream outputStream = null;
        try {
            final File file = new File(path);
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            // FileOutputStream truncates an existing file, which is how old content is replaced.
            outputStream = new FileOutputStream(file);
            outputStream.write(content.getBytes(UTF_8));
            outputStream.flush();
            return true;
        } catch (IOException e) {
            // The failure is reported to ExceptionManager and turned into false.
            ExceptionManager.processCaughtException(null, e, "createAndSaveFile " + path);
            return false;
        } finally {
            closeQuietly(outputStream);
        }
    }

    /**
     * The whole file as UTF-8 text, or null when it can't be read.
     */
    public static String getJsonFromFile(File file) {
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
            return readStreamAsString(inputStream);
        } catch (IOException e) {
            logError(FbbUtils.class.getSimpleName(), "getJsonFromFile " + file + " : " + e);
            return null;
        } finally {
            closeQuietly(inputStream);
        }
    }

    /**
     * The whole asset as UTF-8 text, or null when it can't be read.
     */
    public static String getJsonFromAssets(Context context, String assetPath) {
        InputStream inputStream = null;
        try {
            // Asset paths are relative to the assets folder, without a leading slash.
            inputStream = context.getAssets().open(assetPath);
            return readStreamAsString(inputStream);
        } catch (IOException e) {
            logError(FbbUtils.class.getSimpleName(), "getJsonFromAssets " + assetPath + " : " + e);
            return null;
        } finally {
            closeQuietly(inputStream);
        }
    }

    /**
     * Renames when possible, else copies and deletes the source.
     */
    public static boolean moveFile(File fromFile, File toFile) {
        // Parent folders are made first, because renameTo fails when the target folder is missing.
        if (toFile.getParentFile() != null) {
            toFile.getParentFile().mkdirs();
        }
        // renameTo can fail, for example across file systems; the copy below covers that case.
        if (fromFile.renameTo(toFile)) {
            return true;
        }

        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            inputStream = new FileInputStream(fromFile);
            // An existing target file is replaced.
            outputStream = new FileOutputStream(toFile);
            final byte[] buffer = new byte[8192];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }
            outputStream.flush();
        } catch (IOException e) {
            ExceptionManager.processCaughtException(null, e, "moveFile " + fromFile + " -> " + toFile);
            return false;
        } finally {
            closeQuietly(inputStream);
            closeQuietly(outputStream);
        }
        // Reached only after a full copy. If deleting the source fails, both files exist and the
        // method returns false.
        return fromFile.delete();
    }

    public static boolean saveBitmapToFile(File file, Bitmap bitmap, Bitmap.CompressFormat compressFormat, int quality) {
        OutputStream outputStream = null;
        try {
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            outputStream = new FileOutputStream(file);
            // quality runs from 0 to 100 and is ignored by lossless formats such as PNG; the
            // returned value is compress's own success flag.
            final boolean isCompressed = bitmap.compress(compressFormat, quality, outputStream);
            outputStream.flush();
            return isCompressed;
        } catch (IOException e) {
            ExceptionManager.processCaughtException(null, e, "saveBitmapToFile " + file);
            return false;
        } finally {
            closeQuietly(outputStream);
        }
    }

    /**
     * For example "512 B", "1.2 KB", "3.4 MB" or "1.05 GB".
     */
    public static String getFormattedFileSizeStringFromFileSizeInBytes(long sizeInBytes) {
        // Below 1024 the size is shown as a whole number of bytes.
        if (sizeInBytes < 1024) {
            return sizeInBytes + " B";
        }
        final String[] units = {"KB", "MB", "GB", "TB"};
        // Example: 1,300,000 bytes is 1269.53 KB. That is at least 1024, so one more division
        // gives 1.2398 MB, shown as "1.24 MB".
        double size = sizeInBytes / 1024d;
        int unitIndex = 0;
        // The unit stops at TB, so larger sizes show as more than 1024 TB rather than running past
        // the array.
        while (size >= 1024 && unitIndex < units.length - 1) {
            size /= 1024;
            unitIndex++;
        }
        // "#.##" drops trailing zeros, so 1.50 prints as "1.5" and 2.00 as "2". The decimal
        // separator follows the device's default locale.
        return new DecimalFormat("#.##").format(size) + " " + units[unitIndex];
    }

    /**
     * The size in GB (1024^3 bytes) with up to two decimals, without the unit.
     */
    public static String convertBytesToGigaBytesWithFormatting(long sizeInBytes) {
        // Example: 1,610,612,736 bytes is exactly 1.5 GB and prints as "1.5".
        return new DecimalFormat("#.##").format(sizeInBytes / (1024d * 1024d * 1024d));
    }

    private static String readStreamAsString(InputStream inputStream) throws IOException {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        int read;
        while ((read = inputStream.read(buffer)) != -1) {
            byteArrayOutputStream.write(buffer, 0, read);
        }
        // Decoding once at the end keeps multi-byte UTF-8 characters intact even when two reads
        // split them.
        return new String(byteArrayOutputStream.toByteArray(), UTF_8);
    }

    public static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                // Close errors are printed and swallowed, so this can run in finally blocks
                // without replacing an exception already thrown.
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    // ================================================================================
    // Time and misc
    // ================================================================================

    public static long getCurrentTimestamp() {
        // Milliseconds since the Unix epoch, independent of time zone.
        return System.currentTimeMillis();
    }

    public static Date getDateFromTimestampInMillis(long timestampInMillis) {
        return new Date(timestampInMillis);
    }

    public static String formatDate(DATE_FORMATS dateFormat, Date date) {
        // A new SimpleDateFormat is made on every call, because instances are not thread-safe;
        // month names come out in English.
        return new SimpleDateFormat(dateFormat.getPattern(), getEnglishLocale()).format(date);
    }

    /**
     * A random number from min to max, both included.
     */
    public static int getRandomNumber(int min, int max) {
        // Example: min 3 and max 5 give nextInt(3), which is 0 to 2, plus 3, so 3, 4 or 5. max
        // must be at least min, or nextInt throws IllegalArgumentException.
        return min + random.nextInt(max - min + 1);
    }

    public static Locale getEnglishLocale() {
        // Used wherever output must not follow the device language: log timestamps, formatted
        // dates and the rgba string.
        return Locale.ENGLISH;
    }

    public static void triggerGarbageCollector() {
        // Only a request; the runtime may not collect at once.
        System.gc();
    }
}
