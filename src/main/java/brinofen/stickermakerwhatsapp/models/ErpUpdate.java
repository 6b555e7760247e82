/*
 * ErpUpdate holds one update item that the server pushes. `from` builds it from JSON. Based on its
 * Type, `from` reads one action-specific key and sets every other action field to -1 or null. The
 * constructor turns the thumbnail JSON into an absolute URL. `getThumbnailSync` downloads that
 * image once and caches it as a PNG named after the id. `getThumbnailAsync` runs that work on a
 * pool thread. `getPictureAndShowNotification` then uses it as the big picture of a system
 * notification. Two updates are equal when their ids match. An update can also be compared
 * directly against a Long id.
 */
package brinofen.stickermakerwhatsapp.models;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.TextUtils;

import brinofen.stickermakerwhatsapp.R;
import brinofen.stickermakerwhatsapp.activities.MainActivity;
import brinofen.stickermakerwhatsapp.boilerplate.base.FbbApplication;
import brinofen.stickermakerwhatsapp.boilerplate.media.FileIconLoader;
import brinofen.stickermakerwhatsapp.boilerplate.network.NetworkImageLoader;
import brinofen.stickermakerwhatsapp.boilerplate.utils.AsyncTaskV2;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbApi;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbFileSystem;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbUtils;
import brinofen.stickermakerwhatsapp.boilerplate.utils.Orientation;
import brinofen.stickermakerwhatsapp.boilerplate.utils.Size;
import brinofen.stickermakerwhatsapp.presenters.SimpleShareMenuFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

public class ErpUpdate {

    /**
     * Kept exactly as passed to the constructor. It is assigned before the "url" key is read, so
     * it is kept even when that key is missing.
     */
    protected JSONObject thumbnailImageJsonObject;

    public JSONObject getThumbnailImageJsonObject() {
        return thumbnailImageJsonObject;
    }

    public long getId() {
        return id;
    }

    public Type getType() {
        return type;
    }

    public String getPrimaryActionText() {
        return primaryActionText;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    protected long id;
    protected Type type;
    protected String title;
    protected String description;
    protected String primaryActionText;
    /**
     * Holds -1 unless the type is NEW_TEMPLATE_AVAILABLE. The same -1/null convention applies to
     * the other action fields below, each tied to its own type.
     */
    protected long templateCategoryToDownloadId;
    protected long clipArtCategoryToDownloadId;
    protected long quoteCategoryToShowId;
    protected long facebookPageToShowId;
    protected String appPackageNameToOpen;
    protected String websiteLinkToOpen;
    /**
     * The minimum and maximum version codes are copied from JSON and stored. Nothing in this class
     * checks them.
     */
    protected int minimumAppVersionCode;
    protected int maximumAppVersionCode;
    protected long maxDateInUtcMilliseconds;
    protected Date maxDate;

    /**
     * Set only by `parseOriginalImageJson`. The constructor does not call that method, so an
     * instance built by `from` leaves this field and `imageSize` null.
     */
    protected Orientation imageOrientation;
    protected Size imageSize;
    protected String thumbnailImageUrl;
    /**
     * `from` always starts this as false. It changes only through `setNotificationShown`.
     */
    protected boolean isNotificationShown;
    /**
     * When the JSON lacks "doActionDirectly", it defaults to false.
     */
    protected boolean doActionDirectly;

    public long getTemplateCategoryToDownloadId() {
        return templateCategoryToDownloadId;
    }

    public long getClipArtCategoryToDownloadId() {
        return clipArtCategoryToDownloadId;
    }

    public long getQuoteCategoryToShowId() {
        return quoteCategoryToShowId;
    }

    public long getFacebookPageToShowId() {
        return facebookPageToShowId;
    }

    public String getAppPackageNameToOpen() {
        return appPackageNameToOpen;
    }

    public String getWebsiteLinkToOpen() {
        return websiteLinkToOpen;
    }

    public int getMinimumAppVersionCode() {
        return minimumAppVersionCode;
    }

    public int getMaximumAppVersionCode() {
        return maximumAppVersionCode;
    }

    public long getMaxDateInUtcMilliseconds() {
        return maxDateInUtcMilliseconds;
    }

    public Date getMaxDate() {
        return maxDate;
    }

    public boolean isNotificationShown() {
        return isNotificationShown;
    }

    public void setNotificationShown(boolean notificationShown) {
        isNotificationShown = notificationShown;
    }

    public String getThumbnailUrl() {
        return this.thumbnailImageUrl;
    }

    public Size getImageSize() {
        return imageSize;
    }

    public Orientation getImageOrientation() {
        return imageOrientation;
    }

    /**
     * Matching is case-insensitive. Any unknown value falls back to DEFAULT, and a null value
     * throws on `toUpperCase`.
     */
    public enum TimingMethod {
        MORNING,
        EVENING,
        DEFAULT,
        ;

        public static TimingMethod from(String value) {
            switch (value.toUpperCase()) {
                case "MORNING" :
                    return MORNING;
                case "EVENING" :
                    return EVENING;
                case "DEFAULT" :
                    return DEFAULT;
            }
            return DEFAULT;
        }

        /**
         * Returns the constant's own name. The trailing null cannot be reached, because every
         * constant has a case.
         */
        public String toString() {
            switch (this) {
                case MORNING: return "MORNING";
                case EVENING: return "EVENING";
                case DEFAULT: return "DEFAULT";
            }
            return null;
        }

    }

    /**
     * `from` expects space-separated labels, matched case-insensitively, and maps any other label
     * to OTHER. `toString` produces title-case labels that `from` accepts back. For example, "New
     * Clip Art Available" upper-cases to "NEW CLIP ART AVAILABLE" and becomes
     * NEW_CLIP_ART_AVAILABLE.
     */
    public enum Type {
        OPEN_CUSTOM_APP_IN_PLAY_STORE,
        NEW_TEMPLATE_AVAILABLE,
        OPEN_CUSTOM_WEBSITE_IN_BROWSER,
        OTHER,
        NEW_CLIP_ART_AVAILABLE,
        NEW_QUOTE_AVAILABLE,
        NEW_PAGE_POST_AVAILABLE,
        ;

        public static Type from(String value) {
            switch (value.toUpperCase()) {
                case "OPEN CUSTOM APP IN PLAY STORE" :
                    return OPEN_CUSTOM_APP_IN_PLAY_STORE;
                case "OPEN CUSTOM WEBSITE IN BROWSER" :
                    return OPEN_CUSTOM_WEBSITE_IN_BROWSER;
                case "NEW TEMPLATE AVAILABLE" :
                    return NEW_TEMPLATE_AVAILABLE;
                case "NEW CLIP ART AVAILABLE" :
                    return NEW_CLIP_ART_AVAILABLE;
                case "NEW QUOTE AVAILABLE" :
                    return NEW_QUOTE_AVAILABLE;
                case "NEW PAGE POST AVAILABLE" :
                    return NEW_PAGE_POST_AVAILABLE;
                default:
                    return OTHER;
            }
        }

        public String toString() {
            switch (this) {
                case OPEN_CUSTOM_APP_IN_PLAY_STORE : return "Open Custom App In Play Store";
                case OPEN_CUSTOM_WEBSITE_IN_BROWSER : return "Open Custom Website In Browser";
                case NEW_TEMPLATE_AVAILABLE : return "New Template Available";
                case NEW_CLIP_ART_AVAILABLE: return "New Clip Art Available";
                case NEW_QUOTE_AVAILABLE: return "New Quote Available";
                case NEW_PAGE_POST_AVAILABLE: return "New Page Post Available";
                case OTHER : return "Other";
            }
            return null;
        }
    }

    /**
     * Decides which extra the notification intent carries in `postBigPictureStyleNotification`.
     */
    protected TimingMethod timingMethod;

    public TimingMethod getTimingMethod() {
        return timingMethod;
    }

    /**
     * Copies every argument as given. A malformed thumbnail object is only printed and leaves
     * `thumbnailImageUrl` null. Only JSONException is caught, so a null thumbnail object surfaces
     * as a NullPointerException from this constructor.
     */
    public ErpUpdate(long id, Type type, String title, String description, String primaryActionText, long templateCategoryToDownloadId, String appPackageNameToOpen, String websiteLinkToOpen, long clipArtCategoryToDownloadId, long quoteCategoryToShowId, long facebookPageToShowId, int minimumAppVersionCode, int maximumAppVersionCode, long maxDateInUtcMilliseconds, boolean isNotificationShown, JSONObject thumbnailImageJsonObject, TimingMethod timingMethod, boolean doActionDirectly) {
        this.id = id;
        this.type = type;
        this.title = title;
        this.description = description;
        this.primaryActionText = primaryActionText;
        this.templateCategoryToDownloadId = templateCategoryToDownloadId;
        this.appPackageNameToOpen = appPackageNameToOpen;
        this.websiteLinkToOpen = websiteLinkToOpen;
        this.clipArtCategoryToDownloadId = clipArtCategoryToDownloadId;
        this.quoteCategoryToShowId = quoteCategoryToShowId;
        this.facebookPageToShowId = facebookPageToShowId;
        this.minimumAppVersionCode = minimumAppVersionCode;
        this.maximumAppVersionCode = maximumAppVersionCode;
        this.maxDateInUtcMilliseconds = maxDateInUtcMilliseconds;
        this.isNotificationShown = isNotificationShown;
        this.doActionDirectly = doActionDirectly;
        this.timingMethod = timingMethod;
        try {
            parseThumbnailImageJson(thumbnailImageJsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Requires a string "orientation" key. `Size.from` reads from the same object.
     */
    protected void parseOriginalImageJson(JSONObject jsonObject) throws JSONException {
        imageOrientation = Orientation.from(jsonObject.getString("orientation"));
        imageSize = Size.from(jsonObject);
    }

    protected void parseThumbnailImageJson(JSONObject jsonObject) throws JSONException {
        thumbnailImageJsonObject = jsonObject;
        String tempImageUrl = jsonObject.getString("url");
        if(tempImageUrl.startsWith("/")) {
            thumbnailImageUrl = FbbApi.ERP_TRIMMED_ROOT + tempImageUrl;
        } else {
            thumbnailImageUrl = tempImageUrl;
        }
    }

    /**
     * Compares ids with another ErpUpdate or with a boxed Long. Any other argument, including
     * null, is logged and then throws a RuntimeException instead of returning false.
     */
    @Override
    public boolean equals(Object o) {
        if(o instanceof ErpUpdate) {
            return ((ErpUpdate) o).getId() == this.getId();
        }
        if (!(o instanceof Long)) {
            log("ErpUpdate equals, this should not happen");
            throw new RuntimeException("ErpUpdate equals, this should not happen : " + this + ",, " + o);
        } else {
            return this.getId() == (long)o;
        }
    }

    /**
     * Uses the same 64-to-32-bit fold as `Long.hashCode`, so equal ids give equal hashes, as the
     * id-only `equals` requires. For example, id 5 hashes to 5.
     */
    @Override
    public int hashCode() {
        return (int) (id ^ (id >>> 32));
    }

    @Override
    public String toString() {
        return id + " --- " + description + " --  -- " + title + " ,, " + imageSize + " ,, " + type + " ,, "  + maxDateInUtcMilliseconds;
    }

    public static void log(String msg) {
        FbbUtils.log("ErpUpdate", msg);
    }

    /**
     * Creates the updates directory if needed, then writes the bitmap as PNG. The quality value of
     * 100 has no effect for the lossless PNG format. Failures are only printed. The stream is
     * closed in `finally`, even when compression throws.
     */
    public void createFilesAndFolders(Bitmap originalImage) {
        FileOutputStream fos = null;
        try {
            getWorkingFolder().mkdirs();
            fos = new FileOutputStream(getOriginalImageFile().getAbsolutePath());
            try {
                originalImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public File getWorkingFolder() {
        return FbbFileSystem.getErpUpdatesDirectory();
    }

    public File getOriginalImageFile() {
        return new File(FbbFileSystem.getErpUpdatesDirectory().getAbsolutePath(), getFileName());
    }

    /**
     * For example, id 42 gives "thumb_42.png".
     */
    public String getFileName() {
        return "thumb_" + id + ".png";
    }

    /**
     * Sends this update's id and type to the action-status tracking endpoint. Every callback only
     * logs, so the caller never learns whether the request succeeded.
     */
    public void doSendActionStatusToServer(Context context) {
        log("doSendActionStatusToServer : ");
        FbbApi.executeApiRequest(new FbbApi.SimpleApiRequestExpectingObjectListener() {
            @Override
            public JSONObject getApiRequestPayloadConfig() throws JSONException {
                JSONObject payload = new JSONObject();
                payload.put("erpUpdateId", getId());
                payload.put("erpUpdateType", getType());
                return payload;
            }

            @Override
            public FbbApi.ApiEndpoints getApiRequestEndPoint() {
                return FbbApi.ApiEndpoints.TRACK_ERP_UPDATE_ACTION_STATUS;
            }

            @Override
            public void onApiRequestError(String errorMessage) {
                log("onApiRequestError : " + errorMessage);
            }

            @Override
            public void onApiRequestAlways(String errorMessage) {
                log("onApiRequestAlways : doSendActionStatusToServer");
            }

            @Override
            public void onApiRequestDone(JSONObject data) {
                log("onApiRequestDone : doSendActionStatusToServer");
            }

        });
    }

    /**
     * Blocks the caller. It downloads only when no cached file exists, and a null download writes
     * nothing. An IOException during download returns null. A null size is replaced by
     * `FileIconLoader.THUMBNAIL_SIZE.GOOD` before the cached file is decoded.
     */
    public Bitmap getThumbnailSync(Context context, Size idealResolutionPreferred) {
        if (!getOriginalImageFile().exists()) {
            try {
                Bitmap originalImage = NetworkImageLoader.getBitmapSync(getThumbnailUrl());
                if (originalImage != null) {
                    createFilesAndFolders(originalImage);
                }
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
        if (idealResolutionPreferred == null) {
            idealResolutionPreferred = FileIconLoader.THUMBNAIL_SIZE.GOOD;
        }
        log("Getting getThumbnailSync for " + getOriginalImageFile().getAbsolutePath());
        return FileIconLoader.getBitmapIcon(context, getOriginalImageFile(), true, idealResolutionPreferred);
    }

    /**
     * Runs `getThumbnailSync` on `AsyncTask.THREAD_POOL_EXECUTOR`. The listener fires from
     * `onPostExecute` only if the task was not cancelled. A null bitmap goes to the error
     * callback.
     */
    public void getThumbnailAsync(Context context, Size idealResolutionPreferred, final FileIconLoader.OnFileIconLoaderListener listener) {
        new AsyncTaskV2<String, String, Bitmap>() {
            @Override
            protected Bitmap doInBackground(String... strings) {
                return getThumbnailSync(context, idealResolutionPreferred);
            }

            @Override
            protected Executor getPreferredExecutor() {
                return AsyncTask.THREAD_POOL_EXECUTOR;
            }

            @Override
            public void cancelAsyncTask(boolean mayInterruptIfRunning) {
                // Cancels with interruption regardless of the flag passed in.
                this.cancel(true);
            }

            @Override
            protected void onPostExecute(Bitmap resultBitmap) {
                if (!isCancelled()) {
                    if (resultBitmap != null) {
                        listener.onFileIconLoadingComplete(resultBitmap);
                    } else {
                        listener.onFileIconLoadingError();
                    }
                }
            }
        }.executeOnPreferredExecutor();
    }

    /**
     * Builds and posts the notification. On Android O and later, the notification channel must
     * exist before posting, so it is created here every time.
     */
    protected void postBigPictureStyleNotification(Context context, Bitmap bitmap) {
        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        String channelId = "channel-01";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = "Erp Updates";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(
                    channelId, channelName, importance);
            mNotifyMgr.createNotificationChannel(mChannel);
        }

        // Create explicit intent for an activity in your app
        Intent intent = new Intent(context, MainActivity.class);
        // DEFAULT updates carry their own id. Any other timing carries only the timing name.
        if(getTimingMethod() == ErpUpdate.TimingMethod.DEFAULT) {
            intent.putExtra("INCOMING_ERP_UPDATE_ID", getId());
        } else {
            intent.putExtra("INCOMING_ERP_UPDATE_TIMING_METHOD", getTimingMethod().toString());
        }

        NotificationCompat.BigPictureStyle s = new NotificationCompat.BigPictureStyle();

        s.setBigContentTitle(getTitle());
        s.setSummaryText(Html.fromHtml(getDescription()).toString());
        // A null bitmap, which is what the error path passes, falls back to the bundled default
        // image.
        s.bigPicture(bitmap == null ? FbbUtils.loadBitmapFromResources(context, R.drawable.default_notification_big_image) : bitmap);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, channelId)
                .setContentTitle(getTitle())
                .setContentText(getDescription())
                .setStyle(s)
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(BitmapFactory
                        .decodeResource(context.getResources(), R.mipmap.ic_launcher))
                .setAutoCancel(true)
                .setOngoing(false);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // Adds the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntent(intent);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent slot. A later
        // notification therefore replaces the extras of an earlier one.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);

        // The fixed notification id 1 means each new update notification replaces the previous
        // one.
        mNotifyMgr.notify(1, mBuilder.build());
    }

    /**
     * The thumbnail is loaded asynchronously and the notification is posted afterwards from the
     * callback. The local broadcast below is sent right away, so it usually arrives before the
     * notification appears.
     */
    public void getPictureAndShowNotification(final Context context) {

        getThumbnailAsync(context, null, new FileIconLoader.OnFileIconLoaderListener() {
            @Override
            public void onFileIconLoadingError() {
                ErpUpdate.log("onFileIconLoadingError, showing notification without id");
                postBigPictureStyleNotification(context, null);
            }

            @Override
            public void onFileIconLoadingComplete(Bitmap bitmap) {
                postBigPictureStyleNotification(context, bitmap);
            }
        });

        Intent intent = new Intent("NEW_ERP_UPDATE_SHOWING_NOTIFICATION");
        intent.putExtra("erpUpdateId", id);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Throws JSONException when a required key is missing, when its type is wrong, or when the key
     * for the chosen type is absent. For example, type "new quote available" with
     * "quoteCategoryToShow": 7 gives `quoteCategoryToShowId` 7. The other three ids become -1, and
     * the package name and link become null.
     */
    public static ErpUpdate from(JSONObject object) throws JSONException {
        // Entries without a timingMethod fall back to DEFAULT
        Type type = Type.from(object.getString("type"));
        TimingMethod timingMethod = TimingMethod.from(object.optString("timingMethod", "DEFAULT"));

        String appPackageNameToOpen;
        String websiteLinkToOpen;
        long templateCategoryToDownloadId;
        long clipArtCategoryToDownloadId;
        long quoteCategoryToShowId;
        long facebookPageToShowId;

        // Every branch assigns all six locals. Java's definite-assignment rule needs this before
        // they are passed to the constructor.
        switch(type) {
            case OPEN_CUSTOM_APP_IN_PLAY_STORE:
                appPackageNameToOpen = object.getString("appPackageNameToOpen");
                templateCategoryToDownloadId = -1;
                websiteLinkToOpen = null;
                clipArtCategoryToDownloadId = -1;
                quoteCategoryToShowId = -1;
                facebookPageToShowId = -1;
                break;
            case OPEN_CUSTOM_WEBSITE_IN_BROWSER:
                websiteLinkToOpen = object.getString("websiteLinkToOpen");
                templateCategoryToDownloadId = -1;
                appPackageNameToOpen = null;
                clipArtCategoryToDownloadId = -1;
                quoteCategoryToShowId = -1;
                facebookPageToShowId = -1;
                break;
            case NEW_TEMPLATE_AVAILABLE:
                templateCategoryToDownloadId = object.getLong("templateCategoryToDownload");
                websiteLinkToOpen = null;
                appPackageNameToOpen = null;
                clipArtCategoryToDownloadId = -1;
                quoteCategoryToShowId = -1;
                facebookPageToShowId = -1;
                break;
            case NEW_CLIP_ART_AVAILABLE:
                clipArtCategoryToDownloadId = object.getLong("clipArtCategoryToDownload");
                templateCategoryToDownloadId = -1;
                websiteLinkToOpen = null;
                appPackageNameToOpen = null;
                quoteCategoryToShowId = -1;
                facebookPageToShowId = -1;
                break;
            case NEW_QUOTE_AVAILABLE:
                quoteCategoryToShowId = object.getLong("quoteCategoryToShow");
                templateCategoryToDownloadId = -1;
                websiteLinkToOpen = null;
                appPackageNameToOpen = null;
                clipArtCategoryToDownloadId = -1;
                facebookPageToShowId = -1;
                break;
            case NEW_PAGE_POST_AVAILABLE:
                facebookPageToShowId = object.getLong("facebookPageToShow");
                templateCategoryToDownloadId = -1;
                websiteLinkToOpen = null;
                appPackageNameToOpen = null;
                clipArtCategoryToDownloadId = -1;
                quoteCategoryToShowId = -1;
                break;
            // Reached only for OTHER, which needs no action-specific key.
            default:
                templateCategoryToDownloadId = -1;
                appPackageNameToOpen = null;
                websiteLinkToOpen = null;
                clipArtCategoryToDownloadId = -1;
                quoteCategoryToShowId = -1;
                facebookPageToShowId = -1;
        }

        // A freshly parsed update is always marked as not yet shown.
        return new ErpUpdate(object.getLong("id"), type, object.getString("title"),
                object.getString("description"), object.getString("primaryActionText"),
                templateCategoryToDownloadId, appPackageNameToOpen, websiteLinkToOpen, clipArtCategoryToDownloadId,
                quoteCategoryToShowId, facebookPageToShowId, object.getInt("minimumAppVersionCode"),
                object.getInt("maximumAppVersionCode"), object.getLong("maxDateInUtcMilliseconds"),
                false, object.getJSONObject("thumbnailImage"), timingMethod, object.optBoolean("doActionDirectly", false));
    }

    public boolean doActionDirectly() {
        return doActionDirectly;
    }

    public String getSharingMessage() {
        String messageToShare="";
        if(!TextUtils.isEmpty(title)) {
            messageToShare = title + "\n";
        }
        if(!TextUtils.isEmpty(description)) {
            messageToShare += description + "\n";
        }

        String suffix = SimpleShareMenuFactory.getShareMessageToAppend(FbbApplication.getSharedApplicationContext());

        messageToShare += suffix;

        messageToShare = messageToShare.replace("@uniqueId@", id+"");
        return messageToShare;
    }
}
