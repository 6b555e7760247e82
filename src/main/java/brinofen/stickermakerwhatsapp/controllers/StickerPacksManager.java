/*
 * Holds the app's sticker pack list in one shared instance and rewrites a pack's content JSON. The
 * list is loaded lazily through StickerPackLoader with the application context, and it is loaded
 * again whenever it is empty. Each update method reads the pack's JSON through
 * StickerContentProvider, changes one part of it, and writes it back. After a successful write, it
 * clears the list and loads it again so later lookups see the new data. The static pair at the end
 * keeps the "Add to WhatsApp" button label in shared preferences.
 */
package brinofen.stickermakerwhatsapp.controllers;

import android.app.Activity;
import android.content.Context;

import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbUtils;
import brinofen.stickermakerwhatsapp.overseas.StickerContentProvider;
import brinofen.stickermakerwhatsapp.overseas.StickerPack;
import brinofen.stickermakerwhatsapp.overseas.StickerPackLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//===============================================================================================
// Singleton Object Creation , Initialisation
//===============================================================================================
public class StickerPacksManager
{
    /**
     * Shared preferences key for the button label.
     */
    public static final String ADD_TO_WHATSAPP_STICKER_MESSAGE = "ADD_TO_WHATSAPP_STICKER_MESSAGE";
    public Context applicationContext;
    /**
     * Created by the first getInstance call and reused after that.
     */
    public static StickerPacksManager sharedInstance = null;
    /**
     * Null until the first getStickerPackList call. It is emptied after each successful write so
     * that the next read loads it again.
     */
    ArrayList<StickerPack> stickerPacks;

    public Context getApplicationContext()
    {
        return applicationContext;
    }

    //===============================================================================================
    // Private Constructor
    private StickerPacksManager(Context context)
    {
        // An Activity is reduced to its application context, so the long-lived instance does not
        // keep the Activity.
        if (context instanceof Activity)
        {
            applicationContext = ((Activity) context).getApplicationContext();
        }
        else
        {
            applicationContext = context;
        }
    }

    public static StickerPacksManager getInstance(Context context)
    {
        // Once the instance exists, the context passed here is ignored and the first caller's
        // context stays.
        if (sharedInstance != null)
        {
            return sharedInstance;
        }
        sharedInstance = new StickerPacksManager(context);
        return sharedInstance;
    }

    public void log(String s)
    {
        FbbUtils.log(this.getClass().getSimpleName(), s);
    }

    public int getNumberOfStickerPacks()
    {
        // Calling this can start a load of the pack list.
        return getStickerPackList().size();
    }

    /**
     * Does a linear search by id and returns null when no pack matches.
     */
    public StickerPack getStickerPack( int stickerPackIdentifier )
    {
        ArrayList<StickerPack> stickerPacks = getStickerPackList();
        for (StickerPack stickerPack : stickerPacks)
        {
            if (stickerPack.getId() == stickerPackIdentifier)
            {
                return stickerPack;
            }
        }
        return null;
    }

    public ArrayList<StickerPack> getStickerPackList()
    {
        // An empty list counts as not loaded, so a loader that returns no packs runs again on
        // every call.
        if (this.stickerPacks == null || this.stickerPacks.size() == 0)
        {
            this.stickerPacks = StickerPackLoader.fetchStickerPacks( applicationContext );
        }
        return this.stickerPacks;
    }

    //===============================================================================================
    // Making new StickerPack Valid Finish
    //===============================================================================================

    public void updateContentsJsonFileBasedOnCurrentData(StickerPack tempStickerPack) throws JSONException
    {
        JSONObject stickerPackContentJsonObject = StickerContentProvider.getSharedInstance().getStickerPackJsonObjectFromContentFile(getApplicationContext(),tempStickerPack.getId());

        // The pack folder's current files are the source of the new "stickers" list.
        File[] allFiles = tempStickerPack.getStickerPackFolder().listFiles();

        // When the folder cannot be listed or is empty, nothing is written and the cached list
        // stays as it is.
        if (allFiles != null && allFiles.length != 0)
        {
            // Files sort by pathname, and the loop below runs backwards. For example, a.webp,
            // b.webp and c.png give the entries [b.webp, a.webp].
            Arrays.sort( allFiles );
            JSONArray allStickersJsonArray = new JSONArray();

            for ( int position = allFiles.length - 1 ; position >= 0 ; position-- )
            {
                File file = allFiles[position];
                // Only files with the extension webp, in any case, become entries; other files are
                // skipped.
                if (FbbUtils.getFileExtension(file).equalsIgnoreCase( "webp" ))
                {
                    JSONObject singleStickerJsonObject = new JSONObject();
                    singleStickerJsonObject.put( "image_file", file.getName() );
                    allStickersJsonArray.put( singleStickerJsonObject );
                }
            }

            // The whole "stickers" array is replaced, so entries for files no longer in the folder
            // disappear.
            stickerPackContentJsonObject.remove( "stickers" );
            stickerPackContentJsonObject.put( "stickers", allStickersJsonArray );

            final boolean isUpdateSuccessful = StickerContentProvider.getSharedInstance().updateStickerPackJsonObjectToContentFile(getApplicationContext(), tempStickerPack.getId(), stickerPackContentJsonObject, false);

            log("updateContentsJsonFileBasedOnCurrentData : " + isUpdateSuccessful);

            if (isUpdateSuccessful)
            {
                // Clearing the list makes getStickerPackList treat it as empty and fetch it again
                // from the content.
                stickerPacks.clear();
                getStickerPackList();
            }

        }
    }

    /**
     * Only the "name" field is changed. The cached pack list is reloaded after the write.
     */
    public void updateContentsJsonFileWithNewDisplayNameOfStickerPack(StickerPack tempStickerPack) throws JSONException
    {
        JSONObject stickerPackContentJsonObject = StickerContentProvider.getSharedInstance().getStickerPackJsonObjectFromContentFile(getApplicationContext(),tempStickerPack.getId());

        // Only the "name" key is overwritten, and every other field of the stored JSON is written
        // back unchanged.
        stickerPackContentJsonObject.put( "name", tempStickerPack.getName() );

        final boolean isUpdateSuccessful = StickerContentProvider.getSharedInstance().updateStickerPackJsonObjectToContentFile(getApplicationContext(), tempStickerPack.getId(), stickerPackContentJsonObject, true);

        log("updateContentsJsonFileBasedOnCurrentData : " + isUpdateSuccessful);

        if (isUpdateSuccessful)
        {
            stickerPacks.clear();
            getStickerPackList();
        }
    }

    /**
     * Only the "publisher" field is changed. The cached pack list is reloaded after the write.
     */
    public void updateContentsJsonFileWithNewPublisherNameOfStickerPack(StickerPack tempStickerPack) throws JSONException
    {
        JSONObject stickerPackContentJsonObject = StickerContentProvider.getSharedInstance().getStickerPackJsonObjectFromContentFile(getApplicationContext(),tempStickerPack.getId());

        // Only the "publisher" key is overwritten, and every other field of the stored JSON is
        // written back unchanged.
        stickerPackContentJsonObject.put( "publisher", tempStickerPack.getPublisher() );

        final boolean isUpdateSuccessful = StickerContentProvider.getSharedInstance().updateStickerPackJsonObjectToContentFile(getApplicationContext(), tempStickerPack.getId(), stickerPackContentJsonObject, true);

        log("updateContentsJsonFileBasedOnCurrentData : " + isUpdateSuccessful);

        if (isUpdateSuccessful)
        {
            stickerPacks.clear();
            getStickerPackList();
        }
    }

    //===============================================================================================
    // Add to WhatsApp button text
    //===============================================================================================

    public static String getAddToWhatsAppButtonText(Context context)
    {
        // Returns "Add To WhatsApp" when no label has been saved.
        return FbbUtils.getStringFromSharedPreferences(context, ADD_TO_WHATSAPP_STICKER_MESSAGE, "Add To WhatsApp");
    }

    public static void setAddToWhatsAppButtonText(Context context, String addToWhatsAppButtonText)
    {
        FbbUtils.saveToSharedPreferences(context, ADD_TO_WHATSAPP_STICKER_MESSAGE, addToWhatsAppButtonText);
    }
}
