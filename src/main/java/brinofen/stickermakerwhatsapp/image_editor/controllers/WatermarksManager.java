/*
 * Keeps an in-memory list of watermark items that mirrors a JSON array stored in shared
 * preferences. It refreshes that array from a server endpoint at most once per day unless forced,
 * and supplies a default watermark bitmap read from a local file, downloading the file when it is
 * absent. The single shared instance loads the cache as soon as getInstance first creates it. A
 * successful server fetch writes the preferences first and then reloads the cache from them, so
 * the stored JSON stays the source the list is built from. Results reach callers through
 * GetAllWatermarkItemsListener.
 */
package brinofen.stickermakerwhatsapp.image_editor.controllers;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import brinofen.stickermakerwhatsapp.boilerplate.media.FileIconLoader;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbApi;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbFileSystem;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbLogger;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbUtils;
import brinofen.stickermakerwhatsapp.boilerplate.utils.UserRegistrationManager;
import brinofen.stickermakerwhatsapp.image_editor.models.WatermarkItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WatermarksManager implements FbbLogger {

	/**
	 * Created lazily by getInstance and kept for the life of the process; the check-then-assign
	 * there has no locking.
	 */
	public static WatermarksManager sharedInstance;
	public Context applicationContext;
	/**
	 * Never replaced once built; reloads clear and refill this same list, so references handed out
	 * by getWatermarkItems(false) see later reloads.
	 */
	ArrayList<WatermarkItem> allWatermarksCache = new ArrayList<>();

	// DEFAULT WATERMARK
	private Bitmap defaultWatermark = null;
	/**
	 * Static, so it spans every instance in the process; set only by a successful download, so a
	 * failed download can be retried on a later call.
	 */
	public static boolean isWatermarkDownloadInThisSession = false;

	private WatermarksManager(Context context) {
		// An Activity is swapped for its application context so the long-lived singleton does not
		// keep an Activity reachable.
		applicationContext = context instanceof Activity ? context.getApplicationContext() : context;
		initWatermarkItemsFromSharedPrefs();
	}

	/**
	 * Only the first caller's context is used; later contexts are ignored because the existing
	 * instance is returned.
	 */
	public static WatermarksManager getInstance(final Context context) {
		if (sharedInstance != null) return sharedInstance;
		sharedInstance = new WatermarksManager(context);
		return sharedInstance;
	}

	public void initWatermarkItemsFromSharedPrefs() {
		if(allWatermarksCache == null){
			allWatermarksCache = new ArrayList<>();
		}
		// Clearing first means that a missing, empty or unparsable stored value leaves the cache
		// empty rather than keeping older items.
		allWatermarksCache.clear();

		String jsonStr = FbbUtils.getStringFromSharedPreferences(applicationContext, Constants.WATERMARK_DATA_JSON_SHARED_PREFS, null);
		if (!TextUtils.isEmpty(jsonStr)) {
			try {
				JSONArray jsonArray = new JSONArray(jsonStr);
				allWatermarksCache.addAll(convertJsonArrayOfWatermarkItemsToArrayList(jsonArray)); // incoming jsonArray is the array of WatermarkItems
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Parses each array element on its own, so an element that throws JSONException is skipped and
	 * the rest are still returned.
	 */
	private ArrayList<WatermarkItem> convertJsonArrayOfWatermarkItemsToArrayList(JSONArray temporaryJsonArray) {
		ArrayList<WatermarkItem> temporaryListOfWatermarkItems = new ArrayList<>();
		for (int i = 0; i < temporaryJsonArray.length(); i++) {
			try {
				WatermarkItem watermarkItem = WatermarkItem.from(temporaryJsonArray.getJSONObject(i));
				temporaryListOfWatermarkItems.add(watermarkItem);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return temporaryListOfWatermarkItems;
	}

	/**
	 * With isDefault false this returns the cache list itself, not a copy; with true it returns a
	 * new list holding only items flagged for the default list.
	 */
	public ArrayList<WatermarkItem> getWatermarkItems(boolean isDefault) {
		if (!isDefault) {
			return allWatermarksCache;
		} else {
			ArrayList<WatermarkItem> defaultWatermarkItemsList = new ArrayList<>();
			for (WatermarkItem watermarkItem : allWatermarksCache) {
				if (watermarkItem.isShownInDefaultWatermarkList()) {
					defaultWatermarkItemsList.add(watermarkItem);
				}
			}
			return defaultWatermarkItemsList;
		}

	}

	/**
	 * Linear scan of the cache by id; returns null when no item matches.
	 */
	public WatermarkItem getWatermarkFromCache(long id) {

		for (WatermarkItem watermarkItem : allWatermarksCache) {

			if (watermarkItem.getId() == id) {
				return watermarkItem;
			}
		}
		return null;
	}

	/**
	 * Without forceSync, a check made within the last day answers immediately from the cache with
	 * no network call.
	 */
	public void getLatestWatermarkItemsFromServerIfRequired(boolean forceSync, GetAllWatermarkItemsListener getAllWatermarkItemsListener) {
		if (!forceSync && isLatestAppVersionDetailsCheckedAlready()) {
			log("getLatestTemplateDataFromServer: Checked already true");
			getAllWatermarkItemsListener.onGetAllWatermarkItemsSuccessful(allWatermarksCache);
		} else {
			getAllWatermarkItemsFromServer(getAllWatermarkItemsListener);
		}
	}

	/**
	 * Removing the timestamp makes the next check read 0 and report not checked, forcing a server
	 * fetch.
	 */
	public void resetSyncDataTimeout() {
		FbbUtils.removeFromSharedPreferences(applicationContext, Constants.LATEST_WATERMARKS_VERSION_LAST_CHECKED_AT);
	}

	/**
	 * For example, a check 10 hours ago gives 36,000,000 ms, within the 86,400,000 ms window, so
	 * true; 25 hours ago gives 90,000,000 ms, so false.
	 */
	public boolean isLatestAppVersionDetailsCheckedAlready() {
		long lastCheckedAt = FbbUtils.getLongFromSharedPreferences(applicationContext, Constants.LATEST_WATERMARKS_VERSION_LAST_CHECKED_AT, 0);
		if (lastCheckedAt == 0) {
			return false;
		}
		long timeDiff = new Date().getTime() - lastCheckedAt;
		return timeDiff <= Constants.VERSION_CHECK_DURATION;
	}

	public FbbApi.ExecuteApiRequestAsyncTask getAllWatermarkItemsFromServer(final GetAllWatermarkItemsListener getAllWatermarkItemsListener) {

		return FbbApi.executeApiRequest(new FbbApi.SimpleApiRequestExpectingObjectListener() {
			@Override
			public void onApiRequestDone(JSONObject result) {
				try {
					// A response without a watermarks array throws here, so the error callback
					// runs and neither the timestamp nor the version is saved.
					JSONArray watermarks = result.getJSONArray("watermarks");
					// An empty array keeps the previously stored items instead of wiping them.
					if (watermarks.length() > 0) {
						FbbUtils.saveToSharedPreferences(applicationContext, Constants.WATERMARK_DATA_JSON_SHARED_PREFS, watermarks.toString());
						initWatermarkItemsFromSharedPrefs();  // Re-initializing from sharedPrefs
					}
					FbbUtils.saveToSharedPreferences(applicationContext, Constants.LATEST_WATERMARKS_VERSION_LAST_CHECKED_AT, new Date().getTime());
					// The version defaults to 1 when absent and is sent back as currentVersion on
					// the next request.
					FbbUtils.saveToSharedPreferences(applicationContext, Constants.CURRENT_VERSION_CODE_SHARED_PREFS, result.optLong("version", 1));
					getAllWatermarkItemsListener.onGetAllWatermarkItemsSuccessful(allWatermarksCache);
				} catch (JSONException e) {
					e.printStackTrace();
					getAllWatermarkItemsListener.onGetAllWatermarkItemsError(e.toString());
				}

			}

			@Override
			public void onApiRequestError(String message) {
				getAllWatermarkItemsListener.onGetAllWatermarkItemsError(message);
			}

			@Override
			public void onApiRequestAlways(String message) {
				log("onApiRequestAlways :" + message);
			}

			@Override
			public JSONObject getApiRequestPayloadConfig() throws JSONException {
				JSONObject result = new JSONObject();
				result.put("deviceUniqueId", UserRegistrationManager.getInstance(applicationContext).getDeviceUniqueId());
				// Reports the version saved by the last successful fetch, or 1 before any fetch.
				result.put("currentVersion", FbbUtils.getLongFromSharedPreferences(applicationContext, Constants.CURRENT_VERSION_CODE_SHARED_PREFS, 1));
				return result;
			}

			@Override
			public FbbApi.ApiEndpoints getApiRequestEndPoint() {
				return FbbApi.ApiEndpoints.GET_WATERMARKS;
			}
		});

	}

    /* **********************************************************************************
                            DEFAULT WATERMARK METHODS - STARTS
     **********************************************************************************/

	public Bitmap getDefaultWatermark() {
		// Returns the cached bitmap unless it has been recycled; otherwise reads the file at the
		// 400 px thumbnail size. When the file is missing it starts a download and returns null on
		// this call; a later call reads the file once it exists. Exceptions are swallowed and the
		// current field value is returned.
		try {
			if (defaultWatermark != null) {
				if (!defaultWatermark.isRecycled()) return defaultWatermark;
				defaultWatermark = null;
			}
			File defaultWatermarkDirectory = FbbFileSystem.getWatermarksDirectory();
			if (!defaultWatermarkDirectory.exists()) defaultWatermarkDirectory.mkdirs();
			// Must match the file name used by getFilePathToSave in downloadDefaultWatermark.
			File defaultWatermarkFile = new File(defaultWatermarkDirectory, "mtm.mtmi");
			if (defaultWatermarkFile.exists()) {
				defaultWatermark = FileIconLoader.getBitmapIcon(applicationContext, defaultWatermarkFile, true, FileIconLoader.THUMBNAIL_SIZE.PX_400);
			} else {
				downloadDefaultWatermark();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return defaultWatermark;
	}

	public void downloadDefaultWatermark() {
		if (isWatermarkDownloadInThisSession) return;
		// Skipped entirely when the device has watermarks hidden.
		if (UserRegistrationManager.getInstance(applicationContext).isWatermarkHiddenForDevice()) return;
		FbbApi.downloadFileFromNetwork(new FbbApi.DownloadFileListener() {
			@Override
			public String getDownloadUrl() {
				return FbbApi.ERP_TRIMMED_ROOT + "/mtm_default_watermark_4800_plus.png";
			}

			@Override
			public String getFilePathToSave() {
				File defaultWatermarkDirectory = FbbFileSystem.getWatermarksDirectory();
				if (!defaultWatermarkDirectory.exists()) defaultWatermarkDirectory.mkdirs();
				File defaultWatermarkFile = new File(defaultWatermarkDirectory, "mtm.mtmi");
				return defaultWatermarkFile.getAbsolutePath();
			}

			@Override
			public int getFileLengthInBytes() {
				return 0;
			}

			@Override
			public void onBeforeStart() {

			}

			@Override
			public void onDownloadProgress(final int progressValueIn0To100) {

			}

			@Override
			public void onDownloadSuccessful() {
				isWatermarkDownloadInThisSession = true;
			}

			@Override
			public void onDownloadFailed(String errorMessage) {

			}

			@Override
			public void onDownloadAlways(String errorMessage) {

			}
		});
	}

    /* **********************************************************************************
                            DEFAULT WATERMARK METHODS - ENDS
     **********************************************************************************/

    /* **********************************************************************************
                            FbbLogger methods - STARTS
     **********************************************************************************/

	@Override
	public void log(String message) {
		// Tags every message with the runtime class's simple name.
		FbbUtils.log(getClass().getSimpleName(), message);
	}

	@Override
	public void logError(String errorMessage) {
		FbbUtils.logError(getClass().getSimpleName(), errorMessage);
	}

	@Override
	public void logWarning(String warningMessage) {
		FbbUtils.logWarning(getClass().getSimpleName(), warningMessage);
	}

    /* **********************************************************************************
                            FbbLogger methods - ENDS
     **********************************************************************************/

	private static class Constants {
		public static final String LATEST_WATERMARKS_VERSION_LAST_CHECKED_AT = "LATEST_WATERMARKS_VERSION_LAST_CHECKED_AT";
		public static final String CURRENT_VERSION_CODE_SHARED_PREFS = "WATERMARK_CURRENT_VERSION_CODE_SHARED_PREFS";
		/**
		 * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
		 */
		public static final long VERSION_CHECK_DURATION = 24 * 60 * 60 * 1000;
		public static final String WATERMARK_DATA_JSON_SHARED_PREFS = "WATERMARK_DATA_JSON_SHARED_PREFS";
	}

	public interface GetAllWatermarkItemsListener {
		/**
		 * Receives the manager's live cache list, not a copy.
		 */
		public void onGetAllWatermarkItemsSuccessful(ArrayList<WatermarkItem> stickerPackItemsList);

		public void onGetAllWatermarkItemsError(String errorMessage);
	}

}
