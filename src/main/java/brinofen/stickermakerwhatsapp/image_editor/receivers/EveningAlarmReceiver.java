/*
 * On each broadcast, the receiver fetches the evening daily ErpUpdate from ErpUpdatesManager and
 * passes it to a static handler. The handler deletes any existing original image file of the
 * update, then records the update and shows its notification. It defers both steps to
 * ConnectivityChangedBroadcastReceiver.syncDataFromErpIfRequired when the template, clip-art or
 * quote category the update refers to is not found locally. Unlike the handler in
 * ConnectivityChangedBroadcastReceiver, this one applies no app-version, stored-id or expiry
 * checks and returns nothing.
 */
package brinofen.stickermakerwhatsapp.image_editor.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbUtils;
import brinofen.stickermakerwhatsapp.image_editor.controllers.ClipArtsManager;
import brinofen.stickermakerwhatsapp.image_editor.controllers.ErpUpdatesManager;
import brinofen.stickermakerwhatsapp.image_editor.controllers.QuotesManager;
import brinofen.stickermakerwhatsapp.image_editor.controllers.TemplatesManager;
import brinofen.stickermakerwhatsapp.image_editor.models.ClipArtCategory;
import brinofen.stickermakerwhatsapp.image_editor.models.TemplateCategory;
import brinofen.stickermakerwhatsapp.models.ErpUpdate;

import org.json.JSONObject;

public class EveningAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        log("onReceive  sdkjfdskjf " + intent);
        // The fetch uses TimingMethod.EVENING. An error is only logged, so this broadcast then
        // ends without any notification.
        ErpUpdatesManager.getInstance(context).getLatestDailyErpUpdateFromServer(ErpUpdate.TimingMethod.EVENING, new ErpUpdatesManager.GetLatestDailyErpUpdateListener() {
            @Override
            public void onGetLatestDailyErpUpdateSuccessful(ErpUpdate erpUpdate, JSONObject erpUpdateJsonObject) {
                EveningAlarmReceiver.log("onGetLatestDailyErpUpdateSuccessful : " + erpUpdate);
                EveningAlarmReceiver.onNewErpUpdateReceived(context, erpUpdate, erpUpdateJsonObject);
            }

            @Override
            public void onGetLatestDailyErpUpdateError(String error) {
                EveningAlarmReceiver.log("onGetLatestDailyErpUpdateError : " + error);
            }
        });
    }

    public static void onNewErpUpdateReceived(final Context context, final ErpUpdate erpUpdate, final JSONObject erpUpdateJsonObject){
        // The file is deleted before any branch is chosen. An update that later stops early
        // because its category is already downloaded has still lost its original image file.
        if(erpUpdate.getOriginalImageFile().exists()) {
            erpUpdate.getOriginalImageFile().delete();
        }
        final ErpUpdatesManager erpUpdatesManager = ErpUpdatesManager.getInstance(context);
        // In this branch and the clip-art branch, an existing category that is already downloaded
        // ends the method without recording the update or showing a notification.
        if(erpUpdate.getType() == ErpUpdate.Type.NEW_TEMPLATE_AVAILABLE){
            TemplateCategory templateCategory = TemplatesManager.getInstance(context).getTemplateCategory(erpUpdate.getTemplateCategoryToDownloadId());
            if(templateCategory == null) {
                log("Template Category is null : " + erpUpdate.getId() + "," + erpUpdate.getTemplateCategoryToDownloadId());

                // The sync runs asynchronously, so the closing log at the end of this method is
                // written before this callback fires.
                ConnectivityChangedBroadcastReceiver.syncDataFromErpIfRequired(context, false, new ConnectivityChangedBroadcastReceiver.SyncDataFromErpListener() {
                    @Override
                    public void onSyncDataFromErpComplete() {
                        FbbUtils.log("posting notification after onSyncDataFromErpComplete : ");
                        // setCurrentErpUpdate gates the notification: when it returns false,
                        // nothing is shown.
                        if (erpUpdatesManager.setCurrentErpUpdate(erpUpdate, erpUpdateJsonObject)) {
                            erpUpdate.getPictureAndShowNotification(context);
                        }
                    }

                    @Override
                    public void onSyncDataFromErpFailed(String from) {
                        // A failed sync is only logged; the update is neither recorded nor shown.
                        FbbUtils.log(" onSyncDataFromErpFailed  ");
                    }
                });
            }else{
                if(templateCategory.isDownloaded()) {
                    log("Template Category is already downloaded : " + templateCategory);
                    return;
                }
                if(erpUpdatesManager.setCurrentErpUpdate(erpUpdate, erpUpdateJsonObject)) {
                    erpUpdate.getPictureAndShowNotification(context);
                }
            }
        } else if(erpUpdate.getType() == ErpUpdate.Type.NEW_CLIP_ART_AVAILABLE){
            ClipArtCategory clipArtCategory = ClipArtsManager.getInstance(context).getClipArtCategory(erpUpdate.getClipArtCategoryToDownloadId());
            if(clipArtCategory == null) {
                FbbUtils.log("clipArtCategory is null : " + erpUpdate.getId() + "," + erpUpdate.getClipArtCategoryToDownloadId());
                ConnectivityChangedBroadcastReceiver.syncDataFromErpIfRequired(context, false, new ConnectivityChangedBroadcastReceiver.SyncDataFromErpListener() {
                    @Override
                    public void onSyncDataFromErpComplete() {
                        FbbUtils.log("posting notification after onSyncDataFromErpComplete : clipArtCategory ");
                        if (erpUpdatesManager.setCurrentErpUpdate(erpUpdate, erpUpdateJsonObject)) {
                            erpUpdate.getPictureAndShowNotification(context);
                        }
                    }

                    @Override
                    public void onSyncDataFromErpFailed(String from) {
                        FbbUtils.log(" onSyncDataFromErpFailed  ");
                    }
                });
            }else{
                if(clipArtCategory.isDownloaded()) {
                    log("clipArtCategory  is already downloaded : " + clipArtCategory);
                    return;
                }else{
                    if(erpUpdatesManager.setCurrentErpUpdate(erpUpdate, erpUpdateJsonObject)) {
                        erpUpdate.getPictureAndShowNotification(context);
                    }
                }
            }
        }

        else if(erpUpdate.getType() == ErpUpdate.Type.NEW_QUOTE_AVAILABLE) {
            // Quote categories are read only from the cache, and there is no downloaded check for
            // them. A found category leads straight to recording and notifying.
            if(QuotesManager.getInstance(context).getQuoteCategoryFromCache(erpUpdate.getQuoteCategoryToShowId()) == null) {
                FbbUtils.log("Quote Category is null : " + erpUpdate.getId() + "," + erpUpdate.getQuoteCategoryToShowId());

                ConnectivityChangedBroadcastReceiver.syncDataFromErpIfRequired(context, false, new ConnectivityChangedBroadcastReceiver.SyncDataFromErpListener() {
                    @Override
                    public void onSyncDataFromErpComplete() {
                        FbbUtils.log("posting notification after onSyncDataFromErpComplete : ");
                        if (erpUpdatesManager.setCurrentErpUpdate(erpUpdate, erpUpdateJsonObject)) {
                            erpUpdate.getPictureAndShowNotification(context);
                        }
                    }

                    @Override
                    public void onSyncDataFromErpFailed(String from) {
                        FbbUtils.log(" onSyncDataFromErpFailed  ");
                    }
                });
            }else{
                if(erpUpdatesManager.setCurrentErpUpdate(erpUpdate, erpUpdateJsonObject)) {
                    erpUpdate.getPictureAndShowNotification(context);
                }
            }
        }

        else{
            // Any other update type skips the category checks and is recorded and notified
            // directly.
            if(erpUpdatesManager.setCurrentErpUpdate(erpUpdate, erpUpdateJsonObject)) {
                erpUpdate.getPictureAndShowNotification(context);
            }
        }

        // This log is reached on every path except the two early returns, including when the
        // notification was deferred or setCurrentErpUpdate returned false.
        log("onGetLatestErpUpdateSuccessful showing notification : " + erpUpdate + " ... ");
    }

    /**
     * Returns the same constant on every call, so every caller gets one shared request code for
     * this receiver.
     */
    public static int getRequestCode(){
        return 34343;
    }

    /**
     * Messages go through the two-argument FbbUtils.log, tagged with the simple class name
     * "EveningAlarmReceiver", including messages logged from inside the anonymous listener.
     */
    public static void log(String message) {
        FbbUtils.log(EveningAlarmReceiver.class.getSimpleName(), message);
    }
}
