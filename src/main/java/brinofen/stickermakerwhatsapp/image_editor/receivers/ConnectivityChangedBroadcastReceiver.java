/*
 * When BasicNetworkType reports an internet connection and no FbbAppCompatActivity is running, the
 * receiver starts a background task that asks three image managers to drop previous days' images
 * from their disk caches. It also holds two static helpers that other receivers call.
 * onNewErpUpdateReceived checks an incoming ErpUpdate against a version range, the stored update
 * id and an expiry time. It then either records the update and shows its notification at once, or,
 * when the category it refers to is not found locally, first runs syncDataFromErpIfRequired and
 * notifies from that sync's completion callback. syncDataFromErpIfRequired chains four manager
 * fetches, each started from the previous one's success callback, and reports the first error or
 * the final completion to a SyncDataFromErpListener.
 */
package brinofen.stickermakerwhatsapp.image_editor.receivers;

import android.content.Context;
import android.content.Intent;

import brinofen.stickermakerwhatsapp.boilerplate.base.FbbAppCompatActivity;
import brinofen.stickermakerwhatsapp.boilerplate.base.FbbBroadcastReceiver;
import brinofen.stickermakerwhatsapp.boilerplate.utils.AsyncTaskV2;
import brinofen.stickermakerwhatsapp.boilerplate.utils.BasicNetworkType;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbUtils;
import brinofen.stickermakerwhatsapp.image_editor.controllers.BackgroundFramesManager;
import brinofen.stickermakerwhatsapp.image_editor.controllers.ClipArtsManager;
import brinofen.stickermakerwhatsapp.image_editor.controllers.ErpUpdatesManager;
import brinofen.stickermakerwhatsapp.image_editor.controllers.ExportedEditorImagesManager;
import brinofen.stickermakerwhatsapp.image_editor.controllers.PatternsManager;
import brinofen.stickermakerwhatsapp.image_editor.controllers.QuotesManager;
import brinofen.stickermakerwhatsapp.image_editor.controllers.TaggedImagesManager;
import brinofen.stickermakerwhatsapp.image_editor.controllers.TemplatesManager;
import brinofen.stickermakerwhatsapp.image_editor.models.BackgroundFrameCategory;
import brinofen.stickermakerwhatsapp.image_editor.models.ClipArtCategory;
import brinofen.stickermakerwhatsapp.image_editor.models.PatternCategory;
import brinofen.stickermakerwhatsapp.image_editor.models.TemplateCategory;
import brinofen.stickermakerwhatsapp.models.ErpUpdate;

import java.util.ArrayList;
import java.util.concurrent.Executor;

import org.json.JSONObject;

public class ConnectivityChangedBroadcastReceiver extends FbbBroadcastReceiver {

    /**
     * Acts only when a connection is reported. Cleanup is skipped whenever
     * FbbAppCompatActivity.isRunning() returns true, so this broadcast does nothing while such an
     * activity is up.
     */
    @Override
    public void onReceive(final Context context, Intent intent) {
        if(BasicNetworkType.isConnectedToInternet(context)) {
            log("onReceive with internet connection : " + intent.getAction());
            if(!FbbAppCompatActivity.isRunning()) {
                doCleanUpTasksIfNecessary(context);
            }
        }
    }


    /**
     * Public and static, so it can be called without a broadcast. It does not check connectivity
     * or isRunning itself; its log message assumes the caller already did. Each call starts a new
     * task, and repeated calls are not merged.
     */
    public static void doCleanUpTasksIfNecessary(Context context) {
        FbbUtils.log("Main activity not running, removing old trending images and erp update images , tagged images manager");
        new DoCleanUpTasks(context).executeOnPreferredExecutor();
    }

    /**
     * The String type parameters carry nothing here: doInBackground ignores its arguments and
     * always returns null. The task keeps the Context it was built with until it runs.
     */
    private static class DoCleanUpTasks extends AsyncTaskV2<String, String, String> {

        Context context;

        public DoCleanUpTasks(Context context) {
            this.context = context;
        }

        @Override
        protected Executor getPreferredExecutor() {
            // The task runs on the PARALLEL executor that AsyncTaskV2 supplies.
            return EXECUTORS.PARALLEL;
        }

        @Override
        protected String doInBackground(String... strings) {
            // A null context makes the task do nothing and return null.
            if(context != null) {
                FbbUtils.log("Doing clean up tasks in background if necessary");
                // All three removals share one try block. If an earlier manager throws, the later
                // ones are skipped. The "done" log is still written after the catch.
                try {
                    ErpUpdatesManager.getInstance(context).removePreviousDaysImagesFromDiskCacheIfRequired();
                    TaggedImagesManager.getInstance(context).removePreviousDaysImagesFromDiskCacheIfRequired();
                    ExportedEditorImagesManager.getInstance(context).removePreviousDaysImagesFromDiskCacheIfRequired();
                } catch(Exception e) {
                    e.printStackTrace();
                }
                FbbUtils.log("Disk clean up tasks done");
            }
            return null;
        }

        @Override
        public void cancelAsyncTask(boolean b) {

        }
    }

    /**
     * Returns true only when the update passes three gates and is then handled or handed to a
     * sync. First, the constant 1009 must lie within the update's minimum and maximum app version
     * codes, inclusive. Second, the stored current version must be lower than the update's id.
     * Third, the device time must not be past the update's max date. Example: min 1000 and max
     * 1009 passes the first gate, while min 1010 logs the mismatch and returns false.
     */
    public static boolean onNewErpUpdateReceived(final Context context, final ErpUpdate erpUpdate, final JSONObject erpUpdateJsonObject){
        final ErpUpdatesManager erpUpdatesManager = ErpUpdatesManager.getInstance(context);
        if (1009 >= erpUpdate.getMinimumAppVersionCode() && 1009 <= erpUpdate.getMaximumAppVersionCode()) {
            FbbUtils.log("versionCode is in between min and max : 1009");
            // this latest version is newer than the previously received one, so it will be set
            if (erpUpdatesManager.getCurrentErpUpdateVersion() < erpUpdate.getId()) {
                long currentDeviceTime = System.currentTimeMillis();
                long maxDateInUtcMilliseconds = erpUpdate.getMaxDateInUtcMilliseconds();
                FbbUtils.log(" time diff : currentDeviceTime - " + currentDeviceTime + " , maxDeviceTime - " + maxDateInUtcMilliseconds);
                // Both values are epoch milliseconds in UTC, so they compare directly. A device
                // time equal to the max date still passes; only a strictly later time rejects the
                // update.
                if (currentDeviceTime > maxDateInUtcMilliseconds) {
                    FbbUtils.log("Ignoring erp update since it's old");
                    return false;
                }

                // When no matching template category exists, the notification waits for the sync.
                // When one exists, the update is recorded and notified at once. Unlike the
                // clip-art branch, this branch does not check whether the template category is
                // already downloaded.
                if (erpUpdate.getType() == ErpUpdate.Type.NEW_TEMPLATE_AVAILABLE) {
                    TemplateCategory templateCategory = TemplatesManager.getInstance(context).getTemplateCategory(erpUpdate.getTemplateCategoryToDownloadId());
                    if (templateCategory == null) {
                        FbbUtils.log("Template Category is null : " + erpUpdate.getId() + "," + erpUpdate.getTemplateCategoryToDownloadId());

                        // The sync is asynchronous, so this callback can fire after the method has
                        // already returned true. The failure callback is empty, so a failed sync
                        // neither records nor shows the update.
                        syncDataFromErpIfRequired(context, false, new SyncDataFromErpListener() {
                            @Override
                            public void onSyncDataFromErpComplete() {
                                FbbUtils.log("posting notification after onSyncDataFromErpComplete : ");
                                if (erpUpdatesManager.setCurrentErpUpdate(erpUpdate, erpUpdateJsonObject)) {
                                    erpUpdate.getPictureAndShowNotification(context);
                                }
                            }

                            @Override
                            public void onSyncDataFromErpFailed(String from) {

                            }
                        });
                        // This runs right after the sync starts, not after it finishes. If
                        // getCurrentErpUpdateVersion reads this value back, an update with the
                        // same id still passes the strict check above. For example, id 42 stores
                        // 41, and 41 < 42.
                        ErpUpdatesManager.getInstance(context).setCurrentErpUpdateVersion(erpUpdate.getId() - 1);
                    } else {
                        if (erpUpdatesManager.setCurrentErpUpdate(erpUpdate, erpUpdateJsonObject)) {
                            erpUpdate.getPictureAndShowNotification(context);
                        }
                    }
                } else if (erpUpdate.getType() == ErpUpdate.Type.NEW_CLIP_ART_AVAILABLE) {
                    ClipArtCategory clipArtCategory = ClipArtsManager.getInstance(context).getClipArtCategory(erpUpdate.getClipArtCategoryToDownloadId());
                    if (clipArtCategory == null) {
                        FbbUtils.log("clipArtCategory is null : " + erpUpdate.getId() + "," + erpUpdate.getClipArtCategoryToDownloadId());
                        syncDataFromErpIfRequired(context, false, new SyncDataFromErpListener() {
                            @Override
                            public void onSyncDataFromErpComplete() {
                                FbbUtils.log("posting notification after onSyncDataFromErpComplete : clipArtCategory ");
                                if (erpUpdatesManager.setCurrentErpUpdate(erpUpdate, erpUpdateJsonObject)) {
                                    erpUpdate.getPictureAndShowNotification(context);
                                }
                            }

                            @Override
                            public void onSyncDataFromErpFailed(String from) {

                            }
                        });
                        ErpUpdatesManager.getInstance(context).setCurrentErpUpdateVersion(erpUpdate.getId() - 1);
                    } else {
                        // A clip-art category that is already downloaded returns false without
                        // recording the update or showing a notification.
                        if (clipArtCategory.isDownloaded()) {
                            FbbUtils.log("clipArtCategory  is already downloaded : " + clipArtCategory);
                            return false;
                        } else {
                            if (erpUpdatesManager.setCurrentErpUpdate(erpUpdate, erpUpdateJsonObject)) {
                                erpUpdate.getPictureAndShowNotification(context);
                            }
                        }
                    }
                } else if (erpUpdate.getType() == ErpUpdate.Type.NEW_QUOTE_AVAILABLE) {
                    // Quote categories are looked up only through getQuoteCategoryFromCache. A
                    // cache miss takes the deferred path through the full sync.
                    if (QuotesManager.getInstance(context).getQuoteCategoryFromCache(erpUpdate.getQuoteCategoryToShowId()) == null) {
                        FbbUtils.log("Quote Category is null : " + erpUpdate.getId() + "," + erpUpdate.getQuoteCategoryToShowId());

                        syncDataFromErpIfRequired(context, false, new SyncDataFromErpListener() {
                            @Override
                            public void onSyncDataFromErpComplete() {
                                FbbUtils.log("posting notification after onSyncDataFromErpComplete : ");
                                if (erpUpdatesManager.setCurrentErpUpdate(erpUpdate, erpUpdateJsonObject)) {
                                    erpUpdate.getPictureAndShowNotification(context);
                                }
                            }

                            @Override
                            public void onSyncDataFromErpFailed(String from) {

                            }
                        });
                        ErpUpdatesManager.getInstance(context).setCurrentErpUpdateVersion(erpUpdate.getId() - 1);
                    } else {
                        if (erpUpdatesManager.setCurrentErpUpdate(erpUpdate, erpUpdateJsonObject)) {
                            erpUpdate.getPictureAndShowNotification(context);
                        }
                    }
                } else {
                    // Any other update type has no category to check, so it is recorded and
                    // notified directly.
                    if (erpUpdatesManager.setCurrentErpUpdate(erpUpdate, erpUpdateJsonObject)) {
                        erpUpdate.getPictureAndShowNotification(context);
                    }
                }

                FbbUtils.log("onGetLatestErpUpdateSuccessful showing notification : " + erpUpdate + " ... ");
                // Returns true once the update is handled or handed to the sync. This holds
                // whether or not setCurrentErpUpdate accepted it and whether or not the deferred
                // sync later succeeds.
                return true;

            } else {
                FbbUtils.log("Ignoring Erp Update due to version getCurrentErpUpdateVersion : " + erpUpdatesManager.getCurrentErpUpdateVersion() + " | latestVersion : " + erpUpdate.getId());
            }

        } else {
            FbbUtils.log("versionCode is not supported for this erp update notification between min and max : 1009");
        }
        return false;
    }

    /**
     * The order is fixed: background frames, then clip arts, then templates, then patterns. Each
     * fetch starts only from the previous success callback, so an error at any step ends the
     * chain. That error is reported with a prefix naming the failed step. forceLoad is passed
     * unchanged to all four managers, and listener may be null.
     */
    public static void syncDataFromErpIfRequired(final Context context, final boolean forceLoad, final SyncDataFromErpListener listener) {
        try{
            // Loads background frames, clip arts, templates and patterns one after another
            FbbUtils.log("syncDataFromErpIfRequired starting ");
            BackgroundFramesManager.getInstance(context).getLatestBackgroundFrameDataFromServerIfRequired(forceLoad, new BackgroundFramesManager.GetAllBackgroundFramesDataListener() {
                @Override
                public void onGetAllBackgroundFramesDataSuccessful(ArrayList<BackgroundFrameCategory> backgroundFrameCategories) {
                    FbbUtils.log("syncDataFromErp onGetAllBackgroundFramesDataSuccessful");
                    ClipArtsManager.getInstance(context).getLatestClipArtDataFromServerIfRequired(forceLoad, new ClipArtsManager.GetAllClipArtsDataListener() {
                        @Override
                        public void onGetAllClipArtsDataSuccessful(ArrayList<ClipArtCategory> categories) {
                            FbbUtils.log("syncDataFromErp onGetAllClipArtsDataSuccessful");
                            TemplatesManager.getInstance(context).getLatestTemplateDataFromServerIfRequired(forceLoad, new TemplatesManager.GetAllTemplatesDataListener() {
                                @Override
                                public void onGetAllTemplatesDataSuccessful(ArrayList<TemplateCategory> categories) {
                                    FbbUtils.log("syncDataFromErp onGetAllTemplatesDataSuccessful");
                                    PatternsManager.getInstance(context).getLatestPatternCategoriesFromServerIfRequired(forceLoad, new PatternsManager.GetAllPatternCategoriesListener() {
                                        @Override
                                        public void onGetAllPatternCategoriesSuccessful(ArrayList<PatternCategory> categories) {
                                            FbbUtils.log("syncDataFromErp onGetAllPatternCategoriesSuccessful");
                                            FbbUtils.log("syncDataFromErp onSyncDataFromErpComplete Successful");
                                            // Completion is reported only after all four fetches
                                            // succeed. The category lists handed to the callbacks
                                            // are not used here.
                                            if (listener != null) {
                                                listener.onSyncDataFromErpComplete();
                                            }
                                        }

                                        @Override
                                        public void onGetAllPatternCategoriesError(String error) {
                                            if (listener != null) {
                                                listener.onSyncDataFromErpFailed("onGetAllPatternCategoriesError : " + error);
                                            }
                                        }
                                    });
                                }

                                @Override
                                public void onGetAllTemplatesDataError(String error) {
                                    if (listener != null) {
                                        listener.onSyncDataFromErpFailed("onGetAllTemplatesDataError : " + error);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onGetAllClipArtsDataError(String error) {
                            if (listener != null) {
                                listener.onSyncDataFromErpFailed("onGetAllClipArtsDataError : " + error);
                            }
                        }
                    });
                }

                @Override
                public void onGetAllBackgroundFramesDataError(String error) {
                    if (listener != null) {
                        listener.onSyncDataFromErpFailed("onGetAllBackgroundFramesDataError : " + error);
                    }
                }
            });
        }catch (Exception e){
            // The catch covers only exceptions thrown on this call stack, meaning while starting
            // the first fetch or inside any callbacks that run synchronously within it. Errors
            // inside callbacks that run later do not reach it.
            e.printStackTrace();
            if(listener != null) {
                listener.onSyncDataFromErpFailed("Error : " + e.toString());
            }
        }
    }

    /**
     * On failure, the from argument carries either the failed step's prefix plus its error text,
     * or "Error : " plus the text of a caught exception.
     */
    public interface SyncDataFromErpListener {
        public void onSyncDataFromErpComplete();
        public void onSyncDataFromErpFailed(String from);
    }
}
