/*
 * Defines a subclass of ErpUpdate that adds no fields or behaviour; its one constructor hands all
 * eighteen arguments to the superclass unchanged.
 */
package brinofen.stickermakerwhatsapp.image_editor.models;

import brinofen.stickermakerwhatsapp.models.ErpUpdate;

import org.json.JSONObject;

public class DailyErpUpdate extends ErpUpdate {

    public DailyErpUpdate(long id,
                          Type updateType,
                          String campaignName,
                          String updateName,
                          String updateSummary,
                          long updateFileSizeInBytes,
                          String updateDownloadUrl,
                          String updateDownloadUrlMd5,
                          long createDate,
                          long createDateInSec,
                          long expireDate,
                          int expireDelayInDaysFromCreation,
                          int levelOfPriority,
                          long updateFileVersion,
                          boolean isAlreadyDownloaded,
                          JSONObject realContent,
                          TimingMethod timingMethod,
                          boolean isShuffled) {
        // The order must match ErpUpdate's constructor exactly. Adjacent parameters share types,
        // such as the three date longs and the URL and MD5 strings, so a swapped pair would still
        // compile.
        super(id, updateType, campaignName, updateName, updateSummary, updateFileSizeInBytes, updateDownloadUrl,
                updateDownloadUrlMd5, createDate, createDateInSec, expireDate, expireDelayInDaysFromCreation, levelOfPriority,
                updateFileVersion, isAlreadyDownloaded, realContent, timingMethod, isShuffled);
    }

}
