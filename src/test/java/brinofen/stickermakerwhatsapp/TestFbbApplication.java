package brinofen.stickermakerwhatsapp;

import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.FileProvider;

import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

import brinofen.backend.BackendStandIn;
import brinofen.stickermakerwhatsapp.Sub.server_data.PreferencesUtils;
import brinofen.stickermakerwhatsapp.activities.MainActivity;
import brinofen.stickermakerwhatsapp.boilerplate.base.FbbAppCompatActivity;
import brinofen.stickermakerwhatsapp.boilerplate.base.FbbApplication;
import brinofen.stickermakerwhatsapp.boilerplate.network.NetworkImageLoader;
import brinofen.stickermakerwhatsapp.boilerplate.utils.AsyncTaskV2;
import brinofen.stickermakerwhatsapp.boilerplate.utils.DeviceStorageType;
import brinofen.stickermakerwhatsapp.boilerplate.utils.UserRegistrationManager;
import brinofen.stickermakerwhatsapp.controllers.StickerPacksManager;
import brinofen.stickermakerwhatsapp.image_editor.controllers.BackgroundFramesManager;
import brinofen.stickermakerwhatsapp.image_editor.controllers.ClipArtsManager;
import brinofen.stickermakerwhatsapp.image_editor.controllers.ErpUpdatesManager;
import brinofen.stickermakerwhatsapp.image_editor.controllers.ExportedEditorImagesManager;
import brinofen.stickermakerwhatsapp.image_editor.controllers.HashtagManager;
import brinofen.stickermakerwhatsapp.image_editor.controllers.PatternsManager;
import brinofen.stickermakerwhatsapp.image_editor.controllers.QuotesManager;
import brinofen.stickermakerwhatsapp.image_editor.controllers.TaggedImagesManager;
import brinofen.stickermakerwhatsapp.image_editor.controllers.TemplatesManager;
import brinofen.stickermakerwhatsapp.image_editor.controllers.TrendingWorksManager;
import brinofen.stickermakerwhatsapp.image_editor.controllers.WatermarksManager;
import brinofen.stickermakerwhatsapp.image_editor.editor.Editor;
import brinofen.stickermakerwhatsapp.image_editor.editor.TextLayer;
import brinofen.stickermakerwhatsapp.image_editor.models.ExportedEditorImage;
import brinofen.stickermakerwhatsapp.image_editor.utils.CustomFontsManager;
import brinofen.stickermakerwhatsapp.image_editor.utils.LocaleTransliterator;
import brinofen.stickermakerwhatsapp.image_editor.utils.UnicodeToAsciiConverter;
import brinofen.stickermakerwhatsapp.overseas.StickerContentProvider;
import brinofen.stickermakerwhatsapp.presenters.SimpleShareMenuFactory;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app as the tests and the launcher start it (robolectric.properties): the backend stand-in
 * runs on loopback, and the app's server settings point at it before FbbApplication's own
 * start-up calls.
 */
public class TestFbbApplication extends FbbApplication {

    private static BackendStandIn backend;

    public static synchronized BackendStandIn backend() {
        if (backend == null) {
            try {
                backend = new BackendStandIn(new File("stubs/backend-data")).start();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return backend;
    }

    @Override
    public void onCreate() {
        endTheLastRun();
        BackendStandIn.pointAppAt(backend().baseUrl(), this);
        // A device has an ANDROID_ID, which the app's registration sends; Robolectric's has none.
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "test-device");
        // Each test has its own storage and preferences, and the stand-in's log shows what this
        // test's app sent; the app's singletons and static caches, which would keep the earlier
        // test's context, paths and data, start as in a new process.
        synchronized (backend()) {
            ((Map<?, ?>) ReflectionHelpers.getField(backend(), "received")).clear();
        }
        for (DeviceStorageType storage : DeviceStorageType.values()) {
            ReflectionHelpers.setField(storage, "fullPath", null);
        }
        for (Class<?> singleton : new Class<?>[]{UserRegistrationManager.class, PreferencesUtils.class, Editor.class,
                FbbAppCompatActivity.class, LocaleTransliterator.class, UnicodeToAsciiConverter.class}) {
            ReflectionHelpers.setStaticField(singleton, "sharedInstance", null);
        }
        ReflectionHelpers.setStaticField(SimpleShareMenuFactory.class, "shareMenuEntryList", null);
        ReflectionHelpers.setStaticField(MainActivity.class, "stickerPackListResultFromWhitelistQuery", null);
        ReflectionHelpers.setStaticField(CustomFontsManager.class, "customFontManagersCache", null);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        StickerPacksManager.sharedInstance = null;
        ExportedEditorImagesManager.sharedInstance = null;
        TrendingWorksManager.sharedInstance = null;
        ErpUpdatesManager.sharedInstance = null;
        HashtagManager.sharedInstance = null;
        TaggedImagesManager.sharedInstance = null;
        QuotesManager.sharedInstance = null;
        PatternsManager.sharedInstance = null;
        WatermarksManager.sharedInstance = null;
        ClipArtsManager.sharedInstance = null;
        BackgroundFramesManager.sharedInstance = null;
        TemplatesManager.sharedInstance = null;
        ClipArtsManager.isDataLoadedFromServerOnce = BackgroundFramesManager.isDataLoadedFromServerOnce
                = TemplatesManager.isDataLoadedFromServerOnce = WatermarksManager.isWatermarkDownloadInThisSession = false;
        StickerContentProvider.areMatcherUrisAdded = false;
        CustomFontsManager.availableCustomFonts = null;
        TextLayer.LATEST_CUSTOM_FONT_ENGLISH = TextLayer.LATEST_CUSTOM_FONT_LOCALE = null;
        ExportedEditorImage.minSdkIntForLibWebPEncoding = -1;
        NetworkImageLoader.imagesCache.clear();
        setNewUpdateAvailableForAppDetails(null);
        setAsLatestProfileDataCacheExpired();
        super.onCreate();
    }

    /**
     * Lets the requests an earlier test's app left running end, and drops the replies they posted
     * (which would go on in this test's storage), as the end of that app's process would.
     */
    private static void endTheLastRun() {
        long until = System.currentTimeMillis() + 10000;
        for (Executor executor : new Executor[]{AsyncTask.THREAD_POOL_EXECUTOR, AsyncTaskV2.EXECUTORS.PARALLEL, AsyncTaskV2.EXECUTORS.SIMULTANEOUS}) {
            ThreadPoolExecutor pool = (ThreadPoolExecutor) executor;
            while ((pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) && System.currentTimeMillis() < until) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        shadowOf(Looper.getMainLooper().getQueue()).reset();
    }

    /**
     * Lets the main thread run and the app's background work go on until the condition holds,
     * for up to about 40 s; fails the test if it never does.
     */
    public static void waitFor(Callable<Boolean> condition) {
        try {
            for (int i = 0; i < 300 && !condition.call(); i++) {
                org.robolectric.shadows.ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                Thread.sleep(30);
            }
            org.junit.Assert.assertTrue("timed out", condition.call());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
