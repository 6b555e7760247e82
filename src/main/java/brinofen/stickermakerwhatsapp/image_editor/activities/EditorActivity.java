/*
 * Runs the layered sticker editor screen. After the first layout pass of the zoomable host, it
 * builds an Editor whose shape and content come from intent extras, a chosen template, or a
 * restored JSON configuration. It then routes drawer menu choices, layer gestures and export
 * buttons between that Editor, picker dialog fragments and two embedded add-or-edit fragments.
 * onCreate fills editorSavedInstanceConfiguration from a decrypted draft or exported-image file,
 * or from the saved bundle, before the layout callback that uses it can run. New layers go through
 * doSelectNewlyAddedLayer, and finished exports go through setResultAndFinish, which hands the
 * exported image id back to the caller. Static getIntentToStart factories write the extras read
 * here, and a shared interstitial ad and two first-run tutorials are managed alongside.
 */
package brinofen.stickermakerwhatsapp.image_editor.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;
import com.yalantis.ucrop.model.AspectRatio;

import brinofen.stickermakerwhatsapp.R;
import brinofen.stickermakerwhatsapp.boilerplate.base.FbbAppCompatActivity;
import brinofen.stickermakerwhatsapp.boilerplate.base.FbbApplication;
import brinofen.stickermakerwhatsapp.boilerplate.media.FileIconLoader;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbApi;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbFileSystem;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbUtils;
import brinofen.stickermakerwhatsapp.boilerplate.utils.Size;
import brinofen.stickermakerwhatsapp.boilerplate.utils.UserRegistrationManager;
import brinofen.stickermakerwhatsapp.boilerplate.widgets.zoomablelayout.ZoomLayout;
import brinofen.stickermakerwhatsapp.image_editor.controllers.ClipArtsManager;
import brinofen.stickermakerwhatsapp.image_editor.controllers.ExportedEditorImagesManager;
import brinofen.stickermakerwhatsapp.image_editor.controllers.QuotesManager;
import brinofen.stickermakerwhatsapp.image_editor.controllers.TemplatesManager;
import brinofen.stickermakerwhatsapp.image_editor.editor.BackgroundFrameLayer;
import brinofen.stickermakerwhatsapp.image_editor.editor.CharacterLayer;
import brinofen.stickermakerwhatsapp.image_editor.editor.ClipArtLayer;
import brinofen.stickermakerwhatsapp.image_editor.editor.DefaultWatermarkLayer;
import brinofen.stickermakerwhatsapp.image_editor.editor.Editor;
import brinofen.stickermakerwhatsapp.image_editor.editor.EditorLayoutPreset;
import brinofen.stickermakerwhatsapp.image_editor.editor.ImageLayer;
import brinofen.stickermakerwhatsapp.image_editor.editor.Layer;
import brinofen.stickermakerwhatsapp.image_editor.editor.PencilSketchLayer;
import brinofen.stickermakerwhatsapp.image_editor.editor.TaggedImageLayer;
import brinofen.stickermakerwhatsapp.image_editor.editor.TextLayer;
import brinofen.stickermakerwhatsapp.image_editor.editor.WatermarkLayer;
import brinofen.stickermakerwhatsapp.image_editor.fragments.AddOrEditPencilSketchFragment;
import brinofen.stickermakerwhatsapp.image_editor.fragments.AddOrEditTextFragment;
import brinofen.stickermakerwhatsapp.image_editor.fragments.ExportAsTemplateFragment;
import brinofen.stickermakerwhatsapp.image_editor.fragments.RemoveDefaultWatermarkFragment;
import brinofen.stickermakerwhatsapp.image_editor.fragments.SelectCharacterFragment;
import brinofen.stickermakerwhatsapp.image_editor.fragments.SelectQuoteFragment;
import brinofen.stickermakerwhatsapp.image_editor.fragments.SelectWatermarkFragment;
import brinofen.stickermakerwhatsapp.image_editor.fragments.ShowAvailableGifAnimationsFragment;
import brinofen.stickermakerwhatsapp.image_editor.layer_animations.CustomEditorAnimationPreset;
import brinofen.stickermakerwhatsapp.image_editor.layer_animations.LayerAnimation;
import brinofen.stickermakerwhatsapp.image_editor.models.BackgroundFrame;
import brinofen.stickermakerwhatsapp.image_editor.models.BackgroundFrameCategory;
import brinofen.stickermakerwhatsapp.image_editor.models.ClipArt;
import brinofen.stickermakerwhatsapp.image_editor.models.ClipArtCategory;
import brinofen.stickermakerwhatsapp.image_editor.models.ExportedEditorImage;
import brinofen.stickermakerwhatsapp.image_editor.models.QuoteCategory;
import brinofen.stickermakerwhatsapp.image_editor.models.QuoteItem;
import brinofen.stickermakerwhatsapp.image_editor.models.TaggedImage;
import brinofen.stickermakerwhatsapp.image_editor.models.Template;
import brinofen.stickermakerwhatsapp.image_editor.models.TemplateCategory;
import brinofen.stickermakerwhatsapp.image_editor.receivers.ConnectivityChangedBroadcastReceiver;
import brinofen.stickermakerwhatsapp.image_editor.ucrops.UCropFragmentCallbackV2;
import brinofen.stickermakerwhatsapp.image_editor.ucrops.UCropFragmentV2;
import brinofen.stickermakerwhatsapp.image_editor.utils.AESHelper;
import brinofen.stickermakerwhatsapp.image_editor.utils.CustomFont;
import brinofen.stickermakerwhatsapp.image_editor.utils.CustomFontLanguage;
import brinofen.stickermakerwhatsapp.image_editor.utils.CustomFontsManager;
import brinofen.stickermakerwhatsapp.image_editor.utils.LocaleTransliterator;
import brinofen.stickermakerwhatsapp.overseas.Sticker;
import brinofen.stickermakerwhatsapp.overseas.StickerPack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gestures on layers (tap, double tap, delete, duplicate and animation-settings buttons) come back
 * through Layer.SimpleLayerCallbacks, because every layer built here receives this activity as its
 * callback argument.
 */
public class EditorActivity extends FbbAppCompatActivity implements Layer.SimpleLayerCallbacks {

    /**
     * Shared-preferences key that records that the Don't keep activities dialog has been offered.
     * Once it is true, showTurnOffDontKeepActivitiesDialogIfRequired does nothing.
     */
    String IS_TURN_OFF_DEVELOPER_OPTIONS_DIALOG_SHOWN_ALREADY = "IS_TURN_OFF_DEVELOPER_OPTIONS_DIALOG_SHOWN_ALREADY_3";

    /**
     * Static, so one interstitial is shared by all instances and showAdmobInterstitial can reach
     * it without an activity. Each onCreate replaces it with a newly created ad, and loadAdmobAd
     * always loads through this field.
     */
    private static InterstitialAd mInterstitialAdMob;

    /**
     * The ad this instance created. onDestroy compares it with the static field to know whether
     * the shared ad is still this instance's.
     */
    private InterstitialAd interstitialAdOfThisActivity;

    /**
     * Shared-preferences key set when the first tutorial has fully hidden. While it is false the
     * tutorial is offered and the layer drawer is not opened automatically on a fresh start.
     */
    String IS_USE_ADD_LAYER_BUTTON_TUTORIAL_SHOWN_ALREADY = "IS_USE_ADD_LAYER_BUTTON_TUTORIAL_SHOWN_ALREADY_1";

    /**
     * Zoomable container the Editor is attached to. Its width and height at first layout become
     * the size passed to the Editor.
     */
    ZoomLayout zlEditor;

    /**
     * Null until zlEditor's first global layout has run. Code that may run earlier must either
     * check it or defer work through addOnEditorReadyCallback.
     */
    Editor editor;

    FrameLayout flEditorWrapper, flEditorButtonPanel;

    FrameLayout llEditorLayerFloatingOverlayButtonPanel;

    DrawerLayout dlMain;

    /**
     * Holds the crop dialog currently shown, so that its own callbacks can dismiss it. Each new
     * crop request replaces the reference.
     */
    UCropFragmentV2 uCropFragmentV2;

    RemoveDefaultWatermarkFragment removeDefaultWatermarkFragment;

    // BEGIN Drawers
    // =============
    FrameLayout flEditorMainMenuToolbarDrawer;
    // =============
    // END Drawers


    FrameLayout flAddOrEditTextFragmentContainer;
    /**
     * Created once in initializeFragments and reused for every add or edit. Opening and closing it
     * only changes its container's visibility.
     */
    AddOrEditTextFragment addOrEditTextFragment;
    /**
     * Passed to the fragment on each setMode call, so results for inserts, updates and deletions
     * return to this activity.
     */
    AddOrEditTextFragment.AddOrEditTextFragmentListener addOrEditTextFragmentListener;

    FrameLayout flAddOrEditPencilSketchFragmentContainer;
    AddOrEditPencilSketchFragment addOrEditPencilSketchFragment;
    AddOrEditPencilSketchFragment.AddOrEditPencilSketchFragmentListener addOrEditPencilSketchFragmentListener;

    /**
     * Work waiting for the editor to exist. It is run by executeOnEditorReadyCallbacks as the last
     * step of the layout callback that builds the editor.
     */
    ArrayList<Runnable> onEditorReadyCallbacks;

    /**
     * When this extra is present, the delayed add-layer tutorial in onCreate is not shown.
     */
    public static final String DO_FACEBOOK_LOGIN_ON_CREATE = "DO_FACEBOOK_LOGIN_ON_CREATE";
    /**
     * Long id naming a folder under the draft works directory. onCreate decrypts that folder's
     * config.dat into the starting configuration.
     */
    public static final String DRAFT_TEMPLATE_ID_TO_USE = "DRAFT_TEMPLATE_ID_TO_USE";
    /**
     * Long id naming a folder under the exported images directory. Its config.dat reopens that
     * exported work for editing.
     */
    public static final String EXPORTED_EDITOR_IMAGE_TEMPLATE_ID_TO_USE = "EXPORTED_EDITOR_IMAGE_TEMPLATE_ID_TO_USE";
    /**
     * Text from another app. After the editor is built, it opens in the add-text fragment.
     */
    public static final String TEXT_CONTENT_TO_FILL_FROM_PROCESS_TEXT = "TEXT_CONTENT_TO_FILL_FROM_PROCESS_TEXT";
    /**
     * Boolean extra. When true, the incoming text gets a trailing space and a transliteration
     * request follows after a delay; when false, the text is trimmed.
     */
    public static final String TEXT_CONTENT_TO_FILL_FROM_PROCESS_TEXT_SHALL_TRANSLITERATE = "TEXT_CONTENT_TO_FILL_FROM_PROCESS_TEXT_SHALL_TRANSLITERATE";

    /**
     * Non-null only from creation until the showcase has fully hidden. The null checks use this to
     * avoid building a second copy while one is on screen.
     */
    private ShowcaseView showcaseViewForUseAddLayerButtonTutorial;
    private ShowcaseView showcaseViewForUseEditorButtonsTutorial;

    private final int REQUEST_CODE_FOR_PURCHASE_FLOW = 50505;

    /**
     * Configuration handed to the Editor constructor. Null means the editor starts blank, shaped
     * by intent extras or by a template.
     */
    JSONObject editorSavedInstanceConfiguration = null;


    /**
     * The setup order matters: views, fragments and the layout listener are prepared first, and
     * the configuration is loaded afterwards. The global layout listener fires only after this
     * method returns, so any configuration assigned below is still seen when the Editor is built.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_editor);

        // The new ad must be stored in the static field before loadAdmobAd runs, because that
        // method loads whatever the field holds.
        mInterstitialAdMob = showAdmobFullAd();
        interstitialAdOfThisActivity = mInterstitialAdMob;
        loadAdmobAd();

        initialize();

        // Only on a fresh start. After recreation, the bundle's configuration below is used
        // instead.
        if (savedInstanceState == null && getIntent() != null && getIntent().hasExtra(DRAFT_TEMPLATE_ID_TO_USE)) {

            // The folder is named by the id. For example, id 42 gives the folder 42 inside the
            // draft works directory, and config.dat is read from it.
            String filePath = new File(FbbFileSystem.getDraftWorksDirectory(), "" + getIntent().getLongExtra(DRAFT_TEMPLATE_ID_TO_USE, 0)).getAbsolutePath();

            String content = FbbUtils.getJsonFromFile(new File(filePath, "config.dat"));

            try {
                log("DRAFT_TEMPLATE_ID_TO_USE : " + getIntent().getLongExtra(DRAFT_TEMPLATE_ID_TO_USE, 0));
                // The file content is passed through AESHelper.doDecryption and must then parse as
                // JSON. On a JSONException the stack trace is printed and the configuration keeps
                // its previous value, null on a fresh start.
                editorSavedInstanceConfiguration = new JSONObject(AESHelper.doDecryption(content));
                // Adds a flag inside the configuration that tells the Editor the data came from a
                // draft rather than from a saved instance.
                editorSavedInstanceConfiguration.put("isFromDraftTemplate", true);
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Checked after the draft branch. If both extras were present, this branch's configuration
        // would replace the draft's.
        if (savedInstanceState == null && getIntent() != null && getIntent().hasExtra(EXPORTED_EDITOR_IMAGE_TEMPLATE_ID_TO_USE)) {

            String filePath = new File(FbbFileSystem.getExportedImagesDirectory(), "" + getIntent().getLongExtra(EXPORTED_EDITOR_IMAGE_TEMPLATE_ID_TO_USE, 0)).getAbsolutePath();

            String content = FbbUtils.getJsonFromFile(new File(filePath, "config.dat"));

            try {
                log("EXPORTED_EDITOR_IMAGE_TEMPLATE_ID_TO_USE : " + getIntent().getLongExtra(EXPORTED_EDITOR_IMAGE_TEMPLATE_ID_TO_USE, 0));
                editorSavedInstanceConfiguration = new JSONObject(AESHelper.doDecryption(content));
                editorSavedInstanceConfiguration.put("isFromExportedEditorImageTemplate", true);
                // The same id is also stored as stickerItemId, so it travels inside the
                // configuration handed to the Editor.
                editorSavedInstanceConfiguration.put("stickerItemId", getIntent().getLongExtra(EXPORTED_EDITOR_IMAGE_TEMPLATE_ID_TO_USE, 0));

            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Runs only on recreation, so it never overlaps with the two branches above, which both
        // require a null bundle.
        if (savedInstanceState != null && savedInstanceState.containsKey("editorConfiguration")) {
            try {
                editorSavedInstanceConfiguration = new JSONObject(savedInstanceState.getString("editorConfiguration"));
            }
            catch (JSONException e) {
                log("Error in get json object of editorSavedInstance ");
                e.printStackTrace();
            }
        }

        // First-start interface only. After a restore, neither the drawer nor the tutorial is
        // triggered from here.
        if (savedInstanceState == null) {
            // Returning users, whose tutorial flag is already set, get the add-layer drawer opened
            // at once, unless text from another app is waiting to be inserted.
            if (FbbUtils.getBooleanFromSharedPreferences(this, IS_USE_ADD_LAYER_BUTTON_TUTORIAL_SHOWN_ALREADY, false) && getIntent() != null && !getIntent().hasExtra(TEXT_CONTENT_TO_FILL_FROM_PROCESS_TEXT)) {
                dlMain.openDrawer(flEditorMainMenuToolbarDrawer);
            }

            // Delayed 700 ms and then rechecked with isFinishing, since the activity may be
            // closing by then. The tutorial method's own preference check decides whether anything
            // appears.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing() && (getIntent() == null || !getIntent().hasExtra(DO_FACEBOOK_LOGIN_ON_CREATE))) {
                        showUseAddLayerButtonTutorialIfRequired();
                    }
                }
            }, 700);
        }

        // Runs on every creation, including restores. Its preference flag limits the dialog to a
        // single showing.
        showTurnOffDontKeepActivitiesDialogIfRequired();
    }

    /**
     * The bundle receives only what editor.onSaveInstanceState writes. If the editor has not been
     * built yet, nothing is added.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (editor != null) {
            editor.onSaveInstanceState(outState);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The shared ad is released only when it still belongs to this activity.
        if (mInterstitialAdMob == interstitialAdOfThisActivity) {
            mInterstitialAdMob = null;
        }
        interstitialAdOfThisActivity = null;
    }

    /**
     * initializeVariables comes first because it binds flEditorWrapper and creates
     * onEditorReadyCallbacks, which listeners set up in the later steps rely on. initializeEditor
     * only registers a layout listener, so the editor itself appears after onCreate finishes.
     */
    @Override
    protected void initialize() {
        initializeVariables();
        initializeViews();

        initializeAreas();
        initializeFragments();
        initializeEditor();

        loadRequiredDataFromErpInBackground();
    }

    private void loadRequiredDataFromErpInBackground() {
        ConnectivityChangedBroadcastReceiver.syncDataFromErpIfRequired(getApplicationContext(), false,null);
    }

    protected void initializeViews() {
        // 100 dp converted to pixels. The editor wrapper slides by at most half of it; for
        // example, 300 px at 3x density gives a 150 px shift when the drawer is fully open.
        final int navigationDrawerElementWidth = FbbUtils.convertDpToPixels(this, 100);

        dlMain = findViewById(R.id.dlMain);

        dlMain.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // slideOffset goes from 0 to 1 as the drawer opens, so the shift grows in step
                // with the drawer.
                flEditorWrapper.setTranslationX(navigationDrawerElementWidth * slideOffset * 0.5F);
            }

            @Override
            public void onDrawerOpened(View drawerView) {

                log("onDrawerOpened : ");

                // A pending app-update notice is shown whenever the drawer opens. If the details
                // object lacks the required keys, showNewAppVersionAvailableDialog throws; that is
                // caught here so the drawer keeps working.
                if (FbbApplication.getNewUpdateAvailableForAppDetails() != null) {
                    try {
                        showNewAppVersionAvailableDialog(FbbApplication.getNewUpdateAvailableForAppDetails());
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                // Restores the wrapper's position once the drawer is fully closed, in case the
                // last slide event left a small offset.
                flEditorWrapper.setTranslationX(0);
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });

        // The add-layer button, which the first tutorial points at, opens the layer menu drawer.
        findViewById(R.id.llAddNewLayer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editorAddItemButtonClicked();
            }
        });
    }

    @Override
    protected void initializeVariables() {
        flEditorWrapper = findViewById(R.id.flEditorWrapper);

        // Created here, before initializeEditor registers anything, so addOnEditorReadyCallback
        // never finds a null list.
        onEditorReadyCallbacks = new ArrayList<Runnable>();
    }

    protected void initializeAreas() {
        initializeMainMenuToolbarDrawer();
    }

    /**
     * Connects every add-layer entry in the drawer to one shared click listener. It also sets up
     * the tutorial button and the premium-information block.
     */
    protected void initializeMainMenuToolbarDrawer() {

        View.OnClickListener menuClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The drawer closes before the chosen picker or editing interface opens, so the
                // new interface is not covered by it.
                dlMain.closeDrawer(flEditorMainMenuToolbarDrawer);

                switch (v.getId()) {
                    case R.id.llAddBackgroundFrame: {
                        llAddBackgroundFrameClicked();
                    }
                    break;

                    case R.id.llAddCharacter: {
                        llAddCharacterClicked();
                    }
                    break;

                    case R.id.llAddClipArt: {
                        llAddClipArtClicked();
                    }
                    break;

                    case R.id.llAddImage: {
                        llAddImageClicked();
                    }
                    break;

                    case R.id.llAddPencilSketch: {
                        llAddPencilSketchClicked();
                    }
                    break;

                    case R.id.llAddTaggedImage: {
                        llAddTaggedImageClicked();
                    }
                    break;

                    case R.id.llAddText: {
                        llAddTextClicked();
                    }
                    break;

                    case R.id.llAddTextQuote: {
                        llAddTextQuoteClicked();
                    }
                    break;

                    case R.id.llAddWatermark: {
                        llAddWatermarkClicked();
                    }
                    break;
                }
            }
        };

        flEditorMainMenuToolbarDrawer = findViewById(R.id.flEditorMainMenuToolbarDrawer);

        flEditorMainMenuToolbarDrawer.findViewById(R.id.llAddText).setOnClickListener(menuClickListener);
        flEditorMainMenuToolbarDrawer.findViewById(R.id.llAddTextQuote).setOnClickListener(menuClickListener);
        flEditorMainMenuToolbarDrawer.findViewById(R.id.llAddImage).setOnClickListener(menuClickListener);
        flEditorMainMenuToolbarDrawer.findViewById(R.id.llAddTaggedImage).setOnClickListener(menuClickListener);
        flEditorMainMenuToolbarDrawer.findViewById(R.id.llAddCharacter).setOnClickListener(menuClickListener);
        flEditorMainMenuToolbarDrawer.findViewById(R.id.llAddClipArt).setOnClickListener(menuClickListener);
        flEditorMainMenuToolbarDrawer.findViewById(R.id.llAddBackgroundFrame).setOnClickListener(menuClickListener);
        flEditorMainMenuToolbarDrawer.findViewById(R.id.llAddPencilSketch).setOnClickListener(menuClickListener);
        flEditorMainMenuToolbarDrawer.findViewById(R.id.llAddWatermark).setOnClickListener(menuClickListener);

        // With meme images disabled, the tagged-image entry is hidden. Its listener stays attached
        // but cannot be tapped.
        if (Editor.isMemeImagesDisabled(getApplicationContext())) {
            flEditorMainMenuToolbarDrawer.findViewById(R.id.llAddTaggedImage).setVisibility(View.GONE);
        }

        // Tutorial Button
        flEditorMainMenuToolbarDrawer.findViewById(R.id.btnViewTutorial).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks for confirmation before leaving the app for the browser, which opens the
                // tutorial URL from string resources.
                FbbUtils.createSimpleAlertDialog(EditorActivity.this, "Open Tutorial Videos", "confirm open tutorial videos?", true, "Open", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FbbUtils.openWebsiteInBrowser(getApplicationContext(), getString(R.string.appTutorialUrl));
                    }
                }, "Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
            }
        });

        LinearLayout llPremiumVersionInfo = flEditorMainMenuToolbarDrawer.findViewById(R.id.llPremiumVersionInfo);

        // The premium block is shown only when the device's watermark is hidden and a restore
        // timestamp above 0 exists. Every other case uses INVISIBLE, which keeps the block's space
        // in the layout.
        if (UserRegistrationManager.getInstance(this).isWatermarkHiddenForDevice()) {

            long watermarkRestoreAtTimestampInUtc = UserRegistrationManager.getInstance(this).getWatermarkRestoreAtTimestampInUtc();

            if (watermarkRestoreAtTimestampInUtc > 0) {

                TextView tvWatermarkRestoreAtTimestampInUtc = llPremiumVersionInfo.findViewById(R.id.tvWatermarkRestoreAtTimestampInUtc);

                // The timestamp is in milliseconds and is displayed with the DD_MMM_YYYY pattern.
                tvWatermarkRestoreAtTimestampInUtc.setText(FbbUtils.formatDate(FbbUtils.DATE_FORMATS.DD_MMM_YYYY, FbbUtils.getDateFromTimestampInMillis(watermarkRestoreAtTimestampInUtc)));

                llPremiumVersionInfo.setVisibility(View.VISIBLE);
            }
            else {
                llPremiumVersionInfo.setVisibility(View.INVISIBLE);
            }
        }
        else {
            llPremiumVersionInfo.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Back presses go down a chain: open drawer, then the pencil-sketch fragment, then the text
     * fragment, then the editor. The first handler that takes the press ends the chain, and the
     * exit confirmation appears only when none of them did.
     */
    @Override
    public void onBackPressed() {
        if (dlMain.isDrawerOpen(flEditorMainMenuToolbarDrawer)) {
            dlMain.closeDrawers();
        }
        else if (addOrEditPencilSketchFragment != null && addOrEditPencilSketchFragment.handleBackPressed()) {
            //will done in handled back pressed
        }
        else if (addOrEditTextFragment != null && addOrEditTextFragment.handleBackPressed()) {
            //will done in handled back pressed
        }
        else if (editor != null && editor.handleBackPressed()) {
            //will done in handled back pressed
        }
        else {
            // exit activity
            showConfirmExitEditorDialog();
        }
    }

    /**
     * Confirming exit clears the editor's work-in-progress flag with no exported image, then
     * finishes with RESULT_CANCELED through setResultAndFinish.
     */
    protected void showConfirmExitEditorDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        alertDialog.setTitle("Exit without saving...");
        alertDialog.setMessage("Are you sure ?");

        alertDialog.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                editor.setWorkInProgress(false, null);

                setResultAndFinish(null);
            }
        });

        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        alertDialog.show();

    }

    /**
     * Offers two actions that use the same primary support number: Call, and Copy Phone No, which
     * puts the number on the clipboard and shows a toast.
     */
    public void showContactUsToResolveIssuesDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        alertDialog.setTitle("Remove Our Logo?");
        // The placeholder @primarySupportNumber@ in the string resource is replaced by the support
        // number before display.
        alertDialog.setMessage(getResources().getString(R.string.callUsDialogDescription).replace("@primarySupportNumber@", FbbUtils.getPrimarySupportPhoneNumber(getApplicationContext())));

        alertDialog.setPositiveButton("Call", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                FbbUtils.callToPhoneNo(getApplicationContext(), FbbUtils.getPrimarySupportPhoneNumber(getApplicationContext()));
            }
        });

        alertDialog.setNeutralButton("Copy Phone No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                FbbUtils.setClipboardData(getApplicationContext(), FbbUtils.getPrimarySupportPhoneNumber(getApplicationContext()));

                FbbUtils.showShortToast(getApplicationContext(), "Phone Number copied to clipboard");
            }
        });

        alertDialog.show();
    }

    /**
     * Shown only while the device has Don't keep activities turned on and the preference flag is
     * still false.
     */
    protected void showTurnOffDontKeepActivitiesDialogIfRequired() {

        if (FbbUtils.isDontKeepActivitiesTurnedOn(this) && !FbbUtils.getBooleanFromSharedPreferences(this, IS_TURN_OFF_DEVELOPER_OPTIONS_DIALOG_SHOWN_ALREADY, false)) {
            // The flag is saved before the dialog is shown, so even dismissing it without choosing
            // keeps it from coming back.
            FbbUtils.saveToSharedPreferences(getApplicationContext(), IS_TURN_OFF_DEVELOPER_OPTIONS_DIALOG_SHOWN_ALREADY, true);

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

            alertDialog.setTitle("Turn Off Don't Keep Activities ...");
            alertDialog.setMessage("It is recommended to turn off Don't keep activities checkbox in developer options for the smooth functioning of this app.Would you like to turn off this setting? \n\n ps :- You may need to scroll down to the bottom to see the checkbox.");

            alertDialog.setPositiveButton("Go To Settings", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    FbbUtils.openDeveloperOptionsInSettings(getApplicationContext());
                }
            });

            alertDialog.setNegativeButton("Ignore", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });

            alertDialog.show();
        }
    }

    @Override
    protected void initializeFragments() {

        initializeAddOrEditTextFragment();
        initializeAddOrEditPencilSketchFragment();
    }

    /**
     * Creates the text fragment, keeps a reference to it, and builds the listener that turns its
     * results into editor changes.
     */
    private void initializeAddOrEditTextFragment() {
        flAddOrEditTextFragmentContainer = findViewById(R.id.flAddOrEditTextFragmentContainer);

        AddOrEditTextFragment fragment = AddOrEditTextFragment.newInstance();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // replace leaves this fragment as the only one in the container. The commit is queued, so
        // the transaction runs asynchronously after this call.
        fragmentTransaction.replace(R.id.flAddOrEditTextFragmentContainer, fragment);
        fragmentTransaction.commit();

        this.addOrEditTextFragment = fragment;

        this.addOrEditTextFragmentListener = new AddOrEditTextFragment.AddOrEditTextFragmentListener() {
            @Override
            public void onAddOrEditTextFragmentCancelled() {
                log("onAddOrEditTextFragmentCancelled");
            }

            @Override
            public void onAddOrEditTextFragmentInserted(String textContent, CustomFontLanguage customFontLanguage) {
                // In insert mode the fragment hands back only the raw text and its language.
                // addTextLayer chooses the font and builds the layer.
                addTextLayer(textContent, customFontLanguage);
            }

            @Override
            public void onAddOrEditTextFragmentUpdated(final TextLayer textLayer) {
                log("onAddOrEditTextFragmentUpdated");

                try {

                    // Sent through runOnUiThread so that the view refresh happens on the UI
                    // thread, whichever thread the fragment calls back from. Exceptions are
                    // printed rather than passed back to the fragment.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            textLayer.updateElementViewUi();
                        }
                    });
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onAddOrEditTextFragmentDeleted(TextLayer textLayer) {

                log("onAddOrEditTextFragmentDeleted");

                // The layer is removed from the editor before destroy is called, so the editor
                // stops holding it before it is torn down.
                editor.removeLayer(textLayer);
                textLayer.destroy();
            }

            // Called after every outcome. Focus is cleared before the container is hidden, both on
            // the UI thread.
            @Override
            public void onAddOrEditTextFragmentAlways() {

                log("onAddOrEditTextFragmentAlways");
                try {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            addOrEditTextFragment.clearFocusIfRequired();
                            hideAddOrEditTextViewUi();
                        }
                    });
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    private void initializeAddOrEditPencilSketchFragment() {
        flAddOrEditPencilSketchFragmentContainer = findViewById(R.id.flAddOrEditPencilSketchFragmentContainer);

        AddOrEditPencilSketchFragment fragment = AddOrEditPencilSketchFragment.newInstance();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.flAddOrEditPencilSketchFragmentContainer, fragment);
        fragmentTransaction.commit();

        this.addOrEditPencilSketchFragment = fragment;

        this.addOrEditPencilSketchFragmentListener = new AddOrEditPencilSketchFragment.AddOrEditPencilSketchFragmentListener() {
            @Override
            public void onAddOrEditPencilSketchFragmentCancelled() {
                log("onAddOrEditTextFragmentCancelled");
            }

            @Override
            public void onAddOrEditPencilSketchFragmentInserted(Bitmap bitmap) {
                log("onAddOrEditPencilSketchFragmentInserted");
                addPencilSketchLayer(bitmap);
            }

            @Override
            public void onAddOrEditPencilSketchFragmentUpdated(PencilSketchLayer pencilSketchLayer, Bitmap bitmap) {
                log("onAddOrEditTextFragmentUpdated");
                // The new bitmap is set before the view refresh, so the refresh draws the updated
                // sketch.
                pencilSketchLayer.setBitmap(bitmap);
                pencilSketchLayer.updateElementViewUi();
            }

            @Override
            public void onAddOrEditPencilSketchFragmentAlways() {
                log("onAddOrEditTextFragmentAlways");
                // Hides the container after every pencil-sketch outcome. The fragment stays
                // attached for the next use.
                hideAddOrEditPencilSketchUi();
            }
        };
    }

    /**
     * The sketch bitmap becomes a new layer on top of the stack and is then selected with its
     * entry animation.
     */
    private void addPencilSketchLayer(Bitmap bitmapToAdd) {
        log("addPencilSketchLayer : " + bitmapToAdd);
        PencilSketchLayer pencilSketchLayer = new PencilSketchLayer(editor, bitmapToAdd, this);
        editor.addLayer(pencilSketchLayer);
        doSelectNewlyAddedLayer(pencilSketchLayer);
    }

    /**
     * Picks a font from the language, then builds the layer on the UI thread. 500 ms later it
     * enlarges the layer's box based on the measured text size.
     */
    private void addTextLayer(String textContent, final CustomFontLanguage customFontLanguage) {
        log("addTextLayer : " + textContent + ", " + customFontLanguage);

        final CustomFont selectedCustomFont;

        // English and Hindi reuse the font kept in static fields on TextLayer, filling each with
        // that language's default font only while it is null. Every other language gets its
        // default font each time.
        if (customFontLanguage == CustomFontLanguage.ENGLISH) {

            if (TextLayer.LATEST_CUSTOM_FONT_ENGLISH == null) {
                TextLayer.LATEST_CUSTOM_FONT_ENGLISH = CustomFontsManager.getSharedInstance(this, CustomFontLanguage.ENGLISH).getDefaultCustomFont();
            }

            selectedCustomFont = TextLayer.LATEST_CUSTOM_FONT_ENGLISH;
        }
        else if (customFontLanguage == CustomFontLanguage.HINDI) {

            if (TextLayer.LATEST_CUSTOM_FONT_LOCALE == null) {
                TextLayer.LATEST_CUSTOM_FONT_LOCALE = CustomFontsManager.getSharedInstance(this, CustomFontLanguage.HINDI).getDefaultCustomFont();
            }

            selectedCustomFont = TextLayer.LATEST_CUSTOM_FONT_LOCALE;
        }
        else {
            selectedCustomFont = CustomFontsManager.getSharedInstance(this, customFontLanguage).getDefaultCustomFont();
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Both text arguments receive the same string here. Quotes, by contrast, pass
                // separate Unicode and ASCII forms.
                final TextLayer textLayer = new TextLayer(editor, textContent, textContent, TextLayer.LATEST_TEXT_COLOR, selectedCustomFont.getDefaultFontSizeForTextLayer(), selectedCustomFont, EditorActivity.this);
                editor.addLayer(textLayer);
                doSelectNewlyAddedLayer(textLayer);

                // A view reports a width and height of 0 until it has been laid out, so the
                // measurement waits 500 ms after the layer is added.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            int textLayerWidth;
                            int textLayerHeight;
                            Size textSize = new Size(textLayer.getElementView().getWidth(), textLayer.getElementView().getHeight());
                            // Width rule: under 140 dp the width is raised to 140 dp. Otherwise 60
                            // px is added if the result is still smaller than the editor's width,
                            // and if not the measured width is kept. At 2x density: 80 px becomes
                            // 280 px, 300 px in a 1000 px editor becomes 360 px, and 980 px stays
                            // 980 px.
                            if (textSize.width < FbbUtils.convertDpToPixels(getApplicationContext(), 140)) {
                                textLayerWidth = FbbUtils.convertDpToPixels(getApplicationContext(), 140);
                            }
                            else if (textSize.width + 60 < editor.getSize().width) {
                                textLayerWidth = textSize.width + 60;
                            }
                            else {
                                textLayerWidth = textSize.width;
                            }

                            // Height follows the same rule with a 100 dp minimum. At 2x density,
                            // 150 px becomes 200 px, while 400 px in a 1000 px editor becomes 460
                            // px.
                            if (textSize.height < FbbUtils.convertDpToPixels(getApplicationContext(), 100)) {
                                textLayerHeight = FbbUtils.convertDpToPixels(getApplicationContext(), 100);
                            }
                            else if (textSize.height + 60 < editor.getSize().height) {
                                textLayerHeight = textSize.height + 60;
                            }
                            else {
                                textLayerHeight = textSize.height;
                            }
                            log("Updating to new size : " + textLayerWidth + " , " + textLayerHeight);

                            textLayer.updateElementViewSize(new Size(textLayerWidth, textLayerHeight));
                            // Called after the resize so the floating button panel follows the
                            // layer's new bounds.
                            editor.updateFloatingOverlayButtonPanelBasedOnSelectedLayerPosition();
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 500);
            }
        });
    }

    // === BEGIN Main Menu Actions
    // ===========================

    // === BEGIN Add Clip Art
    // ===================
    private void llAddClipArtClicked() {
        // A null category opens the clip art picker with no category preselected. A category from
        // the intent is passed later, in the layout callback.
        showSelectClipArtDialog(null);
    }

    /**
     * The picker cannot be cancelled by tapping outside, uses the full-screen app style, and turns
     * a selected clip art into a new layer.
     */
    protected void showSelectClipArtDialog(ClipArtCategory clipArtCategoryToShow) {
        DialogFragment dialogFragment = SelectClipArtFragment.newInstance(clipArtCategoryToShow, new SelectClipArtFragment.SelectClipArtFragmentListener() {
            @Override
            public void onClipArtSelected(ClipArtCategory clipArtCategory, ClipArt clipArt) {
                addClipArtLayer(clipArt);
            }

            @Override
            public void onClipArtCancelled() {
                log("onClipArtCancelled");
            }
        });
        dialogFragment.setCancelable(false);
        dialogFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.FbbApp);

        dialogFragment.show(getSupportFragmentManager(), "fragment_select_clip_art");
    }

    private void addClipArtLayer(ClipArt clipArt) {
        log("addClipArtLayer : " + clipArt);
        ClipArtLayer clipArtLayer = new ClipArtLayer(editor, clipArt, this);
        editor.addLayer(clipArtLayer);
        doSelectNewlyAddedLayer(clipArtLayer);
    }
    // ==================
    // === END Add Clip Art

    // === BEGIN Add BackgroundFrame
    // ======================
    private void llAddBackgroundFrameClicked() {
        showSelectBackgroundFrameDialog();
    }

    protected void showSelectBackgroundFrameDialog() {
        DialogFragment dialogFragment = SelectBackgroundFrameFragment.newInstance(new SelectBackgroundFrameFragment.SelectBackgroundFrameFragmentListener() {
            @Override
            public void onBackgroundFrameSelected(BackgroundFrameCategory backgroundFrameCategory, BackgroundFrame backgroundFrame) {
                addBackgroundFrameLayer(backgroundFrame);
            }

            @Override
            public void onBackgroundFrameCancelled() {
                log("onBackgroundFrameCancelled");
            }
        });
        dialogFragment.setCancelable(false);
        dialogFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.FbbApp);

        dialogFragment.show(getSupportFragmentManager(), "fragment_select_background_frame");
    }

    /**
     * Background frames go at the bottom of the layer stack, just above up to two frames already
     * there, so other layers stay drawn over them.
     */
    private void addBackgroundFrameLayer(BackgroundFrame backgroundFrame) {
        log("addBackgroundFrameLayer : " + backgroundFrame);

        BackgroundFrameLayer backgroundFrameLayer = new BackgroundFrameLayer(editor, backgroundFrame, this);

        int indexToInsertNewLayer;

        // Examples: [frame, text] gives index 1; [frame, frame, text] gives 2; [text] or an empty
        // list gives 0. A third existing frame is not examined, so [frame, frame, frame] still
        // inserts at 2.
        if (editor.getLayers().size() > 0 && editor.getLayers().get(0) instanceof BackgroundFrameLayer) {

            indexToInsertNewLayer = 1;

            if (editor.getLayers().size() > 1 && editor.getLayers().get(1) instanceof BackgroundFrameLayer) {
                indexToInsertNewLayer = 2;
            }
        }
        else {
            indexToInsertNewLayer = 0;
        }

        editor.addLayer(backgroundFrameLayer, indexToInsertNewLayer);
        // doSelectNewlyAddedLayer skips the entry animation for this layer type but still selects
        // it.
        doSelectNewlyAddedLayer(backgroundFrameLayer);
    }
    // =====================
    // === END Add BackgroundFrame

    // === BEGIN Add Image
    // ===================
    private void llAddImageClicked() {
        showSelectImageDialog(null);
    }

    /**
     * One picker serves two purposes. With a null layer, the chosen file is added as a new
     * uncropped layer. With a layer, the chosen file is cropped and then written into that
     * existing layer.
     */
    protected void showSelectImageDialog(final ImageLayer imageLayerToUpdate) {
        DialogFragment dialogFragment = SelectImageFragment.newInstance(new SelectImageFragment.SelectImageFragmentListener() {
            @Override
            public void onImageSelected(String imageFilePath) {
                if (imageLayerToUpdate == null) {
                    addImageLayer(imageFilePath);
                }
                else {
                    updateImageLayerAfterCroppingByUser(imageLayerToUpdate, imageFilePath);
                }
            }

            @Override
            public void onImageCancelled() {
                log("onImageCancelled");
            }
        });
        dialogFragment.setCancelable(false);
        dialogFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.FbbApp);

        dialogFragment.show(getSupportFragmentManager(), "fragment_select_image");
    }

    /**
     * Builds the layer directly from the file path, without cropping, and adds it on top.
     */
    private void addImageLayer(String imageFilePath) {
        log("addImageLayer : " + imageFilePath);
        ImageLayer imageLayer = new ImageLayer(editor, imageFilePath, this);
        editor.addLayer(imageLayer);
        doSelectNewlyAddedLayer(imageLayer);
    }

    /**
     * Crops the chosen image into a temporary file, decodes that file, and adds a new image layer
     * that keeps the original path but shows the cropped bitmap. A null or empty path does
     * nothing.
     */
    private void addImageLayerAfterCroppingByUser(final String imageFilePath) {
        if (!TextUtils.isEmpty(imageFilePath)) {

            final File croppedFileToGetThumbnail = ImageLayer.getTempFileTargetForCroppedImage(getApplicationContext());

            Uri sourceUri = Uri.fromFile(new File(imageFilePath));
            Uri destinationUri = Uri.fromFile(croppedFileToGetThumbnail);
            // PNG output keeps transparency. Gestures allow scaling on the scale and aspect-ratio
            // tabs and nothing on the rotate tab.
            UCrop.Options options = new UCrop.Options();
            options.setCompressionFormat(Bitmap.CompressFormat.PNG);
            options.setAllowedGestures(UCropActivity.SCALE, UCropActivity.NONE, UCropActivity.SCALE);
            UCrop uCrop = UCrop.of(sourceUri, destinationUri).withOptions(options);

            // The dialog fragment is built from the extras UCrop would give its own crop activity.
            uCropFragmentV2 = UCropFragmentV2.newInstance(uCrop.getIntent(this).getExtras(), null, new UCropFragmentCallbackV2() {
                @Override
                public void loadingProgress(boolean showLoader) {
                    log("onCropFinish loadingProgress : " + showLoader);
                }

                @Override
                public void onCropFinish(UCropFragmentV2.UCropResult result) {
                    // Any result code other than UCrop.RESULT_ERROR counts as success. Both paths
                    // dismiss the crop dialog first.
                    if (result.mResultCode == UCrop.RESULT_ERROR) {
                        log("onCropFinish Error : " + result);
                        uCropFragmentV2.dismiss();
                    }
                    else {
                        log("onCropFinish Success : " + result);
                        uCropFragmentV2.dismiss();

                        log("addImageLayer with bitmap : " + imageFilePath);

                        // Decodes the cropped temporary file at VERY_HIGH thumbnail size through
                        // FileIconLoader and delivers the bitmap to the listener below. A decoding
                        // error is only logged, and no layer is added.
                        new FileIconLoader(getApplicationContext(), croppedFileToGetThumbnail, new FileIconLoader.OnFileIconLoaderListener() {
                            @Override
                            public void onFileIconLoadingComplete(Bitmap bitmap) {
                                log("updateThumbnailBasedOnCroppedImageFile : new bitmap : " + Size.from(bitmap));

                                final ImageLayer imageLayer = new ImageLayer(editor, imageFilePath, bitmap, EditorActivity.this);
                                editor.addLayer(imageLayer);

                                // Matching the layer's size to its bitmap is done in the selection
                                // callback, once the layer has been added and the 50 ms selection
                                // delay has passed.
                                doSelectNewlyAddedLayer(imageLayer, new Runnable() {
                                    @Override
                                    public void run() {
                                        imageLayer.updateElementViewSizeInAccordanceWithNewBitmap();
                                    }
                                });
                            }

                            @Override
                            public void onFileIconLoadingError() {
                                log("onFileIconLoadingError in updateThumbnailBasedOnCroppedImageFile : " + String.valueOf(croppedFileToGetThumbnail));
                            }
                        }, true, FileIconLoader.THUMBNAIL_SIZE.VERY_HIGH)
                                .executeOnPreferredExecutor();
                    }
                }

                @Override
                public void onCroppingCancelled() {
                    log("onCroppingCancelled : ");
                    uCropFragmentV2.dismiss();
                }
            });
            uCropFragmentV2.show(getSupportFragmentManager(), "fragment_u_crop");
        }
    }

    /**
     * Same crop flow as adding, but the aspect-ratio choices are preset to match the existing
     * layer's shape. The existing layer is updated instead of a new one being created.
     */
    private void updateImageLayerAfterCroppingByUser(final ImageLayer imageLayerToUpdate, final String imageFilePath) {
        if (!TextUtils.isEmpty(imageFilePath)) {

            final File croppedFileToGetThumbnail = ImageLayer.getTempFileTargetForCroppedImage(getApplicationContext());

            Uri sourceUri = Uri.fromFile(new File(imageFilePath));
            Uri destinationUri = Uri.fromFile(croppedFileToGetThumbnail);
            UCrop.Options options = new UCrop.Options();
            options.setCompressionFormat(Bitmap.CompressFormat.PNG);
            options.setAllowedGestures(UCropActivity.SCALE, UCropActivity.NONE, UCropActivity.SCALE);

            Size sizeOfImageForLayer = imageLayerToUpdate.getSize();
            // The current layer's width divided by its height decides which ratio option the
            // cropper preselects.
            float imageAspectRatio = (float) sizeOfImageForLayer.width / sizeOfImageForLayer.height;

            int defaultAspectRatioIndex;

            // From 0.85 to 1.15 gives 1:1 (index 0). Wider layers: 400x300 is 1.33, which is at
            // most 1.5, giving 4:3 (index 3); 1920x1080 is 1.78, giving 16:9 (index 4). Taller
            // layers: 300x500 is 0.6, which is at most 0.66, giving 2:3 (index 1); 300x400 is
            // 0.75, giving 3:4 (index 2).
            if (imageAspectRatio >= 0.85 && imageAspectRatio <= 1.15) {
                defaultAspectRatioIndex = 0;
            }
            else if (sizeOfImageForLayer.width > sizeOfImageForLayer.height) {

                if (imageAspectRatio <= 1.5) {
                    defaultAspectRatioIndex = 3;
                }
                else {
                    defaultAspectRatioIndex = 4;
                }
            }
            else {
                if (imageAspectRatio <= 0.66) {
                    defaultAspectRatioIndex = 1;
                }
                else {
                    defaultAspectRatioIndex = 2;
                }
            }

            log("defaultAspectRatioIndex : " + defaultAspectRatioIndex + " || for : " + imageAspectRatio);

            // The index chosen above refers to positions in this list of five ratios, so the list
            // order and the thresholds must change together.
            options.setAspectRatioOptions(defaultAspectRatioIndex, new AspectRatio("1:1", 1, 1), new AspectRatio("2:3", 2, 3), new AspectRatio("3:4", 3, 4), new AspectRatio("4:3", 4, 3), new AspectRatio("16:9", 16, 9));
            UCrop uCrop = UCrop.of(sourceUri, destinationUri).withOptions(options);

            uCropFragmentV2 = UCropFragmentV2.newInstance(uCrop.getIntent(this).getExtras(), null, new UCropFragmentCallbackV2() {
                @Override
                public void loadingProgress(boolean showLoader) {
                    log("onCropFinish loadingProgress : " + showLoader);
                }

                @Override
                public void onCropFinish(UCropFragmentV2.UCropResult result) {
                    if (result.mResultCode == UCrop.RESULT_ERROR) {
                        log("onCropFinish Error : " + result);
                        uCropFragmentV2.dismiss();
                    }
                    else {
                        log("onCropFinish Success : " + result);
                        uCropFragmentV2.dismiss();

                        log("updateImageLayer with bitmap : " + imageFilePath);

                        new FileIconLoader(getApplicationContext(), croppedFileToGetThumbnail, new FileIconLoader.OnFileIconLoaderListener() {
                            @Override
                            public void onFileIconLoadingComplete(Bitmap bitmap) {
                                log("updateThumbnailBasedOnCroppedImageFile for update mode : new bitmap : " + Size.from(bitmap));

                                // The layer keeps the original chosen path, then rebuilds its
                                // thumbnail from the cropped temporary file through
                                // updateThumbnailBasedOnCroppedImageFile.
                                imageLayerToUpdate.setFilePath(imageFilePath);
                                imageLayerToUpdate.updateThumbnailBasedOnCroppedImageFile(false);
                            }

                            @Override
                            public void onFileIconLoadingError() {
                                log("onFileIconLoadingError in updateThumbnailBasedOnCroppedImageFile : " + String.valueOf(croppedFileToGetThumbnail));
                            }
                        }, true, FileIconLoader.THUMBNAIL_SIZE.VERY_HIGH)
                                .executeOnPreferredExecutor();
                    }
                }

                @Override
                public void onCroppingCancelled() {
                    log("onCroppingCancelled : ");
                    uCropFragmentV2.dismiss();
                }
            });
            uCropFragmentV2.show(getSupportFragmentManager(), "fragment_u_crop");
        }
    }
    // ===============
    // === END Add Image

    // === BEGIN Add Tagged Image
    // ===========================
    private void llAddTaggedImageClicked() {
        showSelectTaggedImageDialog();
    }

    /**
     * Cannot be cancelled by tapping outside and uses the full-screen style, like the other
     * pickers. A chosen tagged image becomes a new layer.
     */
    protected void showSelectTaggedImageDialog() {
        DialogFragment dialogFragment = SelectTaggedImageFragment.newInstance(new SelectTaggedImageFragment.SelectTaggedImageFragmentListener() {
            @Override
            public void onTaggedImageSelected(TaggedImage taggedImage) {
                addTaggedImageLayer(taggedImage);
            }

            @Override
            public void onTaggedImageCancelled() {
                log("onTaggedImageCancelled");
            }

            // Returning null means the picker opens with no search keyword filled in.
            @Override
            public String getDefaultSearchKeyword() {
                return null;
            }
        });
        dialogFragment.setCancelable(false);
        dialogFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.FbbApp);

        dialogFragment.show(getSupportFragmentManager(), "fragment_select_tagged_image");
    }

    private void addTaggedImageLayer(TaggedImage taggedImage) {
        log("addTaggedImageLayer : " + taggedImage);
        TaggedImageLayer taggedImageLayer = new TaggedImageLayer(editor, taggedImage, this);
        editor.addLayer(taggedImageLayer);
        doSelectNewlyAddedLayer(taggedImageLayer);
    }

    /**
     * Adds immediately if the editor exists. Otherwise the add is queued and replayed when the
     * layout callback finishes building the editor.
     */
    private void addTaggedImageLayerWhenEditorIsAvailable(final TaggedImage taggedImage) {
        if (editor != null) {
            addTaggedImageLayer(taggedImage);
        }
        else {
            addOnEditorReadyCallback(new Runnable() {
                @Override
                public void run() {
                    addTaggedImageLayer(taggedImage);
                }
            });
        }
    }
    // =================
    // === END Add Tagged Image

    // === BEGIN Add Character
    // ===========================
    private void llAddCharacterClicked() {
        showSelectCharacterToAddFragment();
    }

    private void showSelectCharacterToAddFragment() {
        DialogFragment dialogFragment = SelectCharacterFragment.newInstance(CharacterLayer.CharacterLayerType.MEME, null, new SelectCharacterFragment.SelectCharacterFragmentListener() {
            @Override
            public void onCharacterSelected(CharacterLayer.CharacterLayerType characterLayerType, Character character) {
                addCharacterLayer(characterLayerType, character);
            }

            @Override
            public void onCharacterCancelled() {

            }
        });
        dialogFragment.show(getSupportFragmentManager(), "fragment_select_character");
    }

    /**
     * The character is turned into a one-character string, drawn in black at size 120, with the
     * layer type the picker reported.
     */
    private void addCharacterLayer(CharacterLayer.CharacterLayerType characterLayerType, Character character) {
        log("addCharacterLayer Temp : " + character);
        // "" + character converts the Character to a String before it is passed to the layer.
        CharacterLayer characterLayer = new CharacterLayer(editor, "" + character, Color.BLACK, 120, characterLayerType, this);
        editor.addLayer(characterLayer);
        doSelectNewlyAddedLayer(characterLayer);
    }
    // =================
    // === END Add Character

    // === BEGIN Add Watermark
    // ===========================
    private void llAddWatermarkClicked() {
        showSelectWatermarkImageToAddFragment();
    }

    private void showSelectWatermarkImageToAddFragment() {
        DialogFragment dialogFragment = SelectWatermarkFragment.newInstance(new SelectWatermarkFragment.SelectWatermarkFragmentListener() {
            @Override
            public void onWatermarkImageSelected(String imageFilePath) {
                addWatermarkLayer(imageFilePath);
            }

            @Override
            public void onWatermarkImageCancelled() {
                log("onWatermarkImageCancelled");
            }
        });
        dialogFragment.show(getSupportFragmentManager(), "fragment_select_watermark_image");
    }

    /**
     * The chosen watermark file path becomes a new layer on top of the stack and is then selected.
     */
    private void addWatermarkLayer(String watermarkFilePath) {
        log("addWatermarkLayer Temp : " + watermarkFilePath);
        WatermarkLayer watermarkLayer = new WatermarkLayer(editor, watermarkFilePath, this);
        editor.addLayer(watermarkLayer);
        doSelectNewlyAddedLayer(watermarkLayer);
    }
    // =================
    // === END Add Watermark

    // === BEGIN Add Pencil Sketch
    // ===========================
    private void llAddPencilSketchClicked() {
        showAddPencilSketchUi();
    }
    // =================
    // === END Add Pencil Sketch

    // === BEGIN Add Quote
    // ===================
    private void llAddTextQuoteClicked() {
        showSelectQuoteToAddFragment(null);
    }

    /**
     * Needs the QuotesManager shared instance. If it is missing, a progress dialog covers the
     * asynchronous load, and on completion this method calls itself again with the same category,
     * now taking the first branch.
     */
    private void showSelectQuoteToAddFragment(final QuoteCategory quoteCategoryToShow) {
        if (QuotesManager.hasSharedInstance()) {
            log("showSelectQuoteToAddFragment already has quotes instance");
            DialogFragment dialogFragment = SelectQuoteFragment.newInstance(quoteCategoryToShow, new SelectQuoteFragment.SelectQuoteFragmentListener() {
                @Override
                public void onQuoteSelected(QuoteItem quoteItem) {
                    addTextLayerForQuote(quoteItem);
                }

                @Override
                public void onQuoteCancelled() {

                }
            });
            dialogFragment.show(getSupportFragmentManager(), "fragment_select_quote");
        }
        else {
            log("Loading Quotes Manager instance");
            showProgressDialog("Loading Quotes", "Just a moment");

            // Uses the application context for the load, so the work in progress does not keep
            // this activity referenced.
            QuotesManager.initSharedInstanceAsync(getApplicationContext(), new QuotesManager.InitSingletonAsyncListener() {
                @Override
                public void onInitialized() {
                    log("onInitialized");
                    dismissProgressDialog();

                    showSelectQuoteToAddFragment(quoteCategoryToShow);
                }
            });
        }
    }

    /**
     * Quote layers always use the default Hindi font at its default size, and keep the quote's
     * Unicode and ASCII forms as separate text arguments.
     */
    private void addTextLayerForQuote(QuoteItem quoteItem) {
        log("addTextLayerForQuote : " + quoteItem);

        CustomFont selectedCustomFont = CustomFontsManager.getSharedInstance(this, CustomFontLanguage.HINDI).getDefaultCustomFont();

        TextLayer textLayer = new TextLayer(editor, quoteItem.getTextContentInUnicode(), quoteItem.getTextContentInAscii(), TextLayer.LATEST_TEXT_COLOR, selectedCustomFont.getDefaultFontSize(), selectedCustomFont, this);
        editor.addLayer(textLayer);
        log(" === textLayer for quote added successfully == ");
        doSelectNewlyAddedLayer(textLayer);
    }
    // ==================
    // === END Add Quote

    // === BEGIN Add Text
    // ===================
    private void llAddTextClicked() {
        showAddTextViewUi(null, false);
    }

    /**
     * Opens the text fragment in insert mode. When text came from another app, it fills the field
     * with that text and puts the cursor at its end.
     */
    private void showAddTextViewUi(String textContentFromProcessText, boolean shallTransliterate) {
        flAddOrEditTextFragmentContainer.setVisibility(View.VISIBLE);
        addOrEditTextFragment.setMode(AddOrEditTextFragment.Mode.INSERT, null, addOrEditTextFragmentListener);
        addOrEditTextFragment.requestFocusIfRequired();

        if (!TextUtils.isEmpty(textContentFromProcessText)) {

            // With transliteration a space is appended; without it, surrounding whitespace is
            // trimmed. For example, " hi " becomes " hi  " in the first case and "hi" in the
            // second.
            if (shallTransliterate) {
                textContentFromProcessText = textContentFromProcessText + " ";
            }
            else {
                textContentFromProcessText = textContentFromProcessText.trim();
            }

            log("shallTransliterate : " + shallTransliterate);

            log("textContentFromProcessText : " + textContentFromProcessText);
            addOrEditTextFragment.etTextContent.setText(textContentFromProcessText);

            try {
                // setSelection throws when the position is outside the field's current text, so
                // the call is guarded and a failure is only printed.
                addOrEditTextFragment.etTextContent.setSelection(textContentFromProcessText.length());
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            if (shallTransliterate) {
                final String finalTextContentFromProcessText = textContentFromProcessText;

                // After 500 ms the cursor is moved to the end again, then a transliteration
                // request is made for the locale language.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            addOrEditTextFragment.etTextContent.setSelection(finalTextContentFromProcessText.length());
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }

                        LocaleTransliterator.getSharedInstance(EditorActivity.this).doTransliterateRequestIfRequired(CustomFontLanguage.getLocaleLanguage());
                    }
                }, 500);
            }
        }
    }

    /**
     * Reopens the same text fragment in update mode, bound to the tapped layer. Its changes come
     * back through onAddOrEditTextFragmentUpdated or onAddOrEditTextFragmentDeleted.
     */
    private void showEditTextViewUi(TextLayer textLayer) {
        flAddOrEditTextFragmentContainer.setVisibility(View.VISIBLE);
        addOrEditTextFragment.setMode(AddOrEditTextFragment.Mode.UPDATE, textLayer, addOrEditTextFragmentListener);
        addOrEditTextFragment.requestFocusIfRequired();
    }

    /**
     * Insert mode with no layer. A finished drawing comes back as a bitmap to
     * onAddOrEditPencilSketchFragmentInserted.
     */
    private void showAddPencilSketchUi() {
        flAddOrEditPencilSketchFragmentContainer.setVisibility(View.VISIBLE);
        addOrEditPencilSketchFragment.setMode(AddOrEditPencilSketchFragment.Mode.INSERT, null, addOrEditPencilSketchFragmentListener);
    }

    private void showEditPencilSketchUi(PencilSketchLayer pencilSketchLayer) {
        flAddOrEditPencilSketchFragmentContainer.setVisibility(View.VISIBLE);
        addOrEditPencilSketchFragment.setMode(AddOrEditPencilSketchFragment.Mode.UPDATE, pencilSketchLayer, addOrEditPencilSketchFragmentListener);
    }

    /**
     * GONE takes the container out of the layout. The fragment stays attached so it can be shown
     * again without being re-created.
     */
    private void hideAddOrEditTextViewUi() {
        flAddOrEditTextFragmentContainer.setVisibility(View.GONE);
    }

    private void hideAddOrEditPencilSketchUi() {
        flAddOrEditPencilSketchFragmentContainer.setVisibility(View.GONE);
    }
    // ==============
    // === END Add Text

    // ===========================
    // === END Main Menu Actions

    private void executeOnEditorReadyCallbacks() {
        if (!isFinishing()) {
            for (Runnable onEditorReadyCallback : onEditorReadyCallbacks) {
                runOnUiThread(onEditorReadyCallback);
            }
        }
    }

    /**
     * Only adds to the queue. Work added after executeOnEditorReadyCallbacks has already run is
     * not executed by it.
     */
    private void addOnEditorReadyCallback(Runnable runnableToAddAsOnReadyCallback) {
        onEditorReadyCallbacks.add(runnableToAddAsOnReadyCallback);
    }

    // === BEGIN Editor
    // =================

    private void initializeEditor() {

        // Builds the Editor only after zlEditor's first global layout, when its width and height
        // are known, and wires taps on empty space to clear the selection.
        zlEditor = findViewById(R.id.zlEditor);
        flEditorButtonPanel = findViewById(R.id.flEditorButtonPanel);
        llEditorLayerFloatingOverlayButtonPanel = findViewById(R.id.llEditorLayerFloatingOverlayButtonPanel);

        zlEditor.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first, so the editor is built once and later layout
                // passes do not rebuild it.
                zlEditor.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                if (!isFinishing()) {

                    Size sizeOfWrapper = new Size(zlEditor.getWidth(), zlEditor.getHeight());
                    Editor.EditorSizeType editorSizeType = Editor.EditorSizeType.PORTRAIT;
                    Editor.EditorLayoutType editorLayoutType = Editor.EditorLayoutType.P;
                    EditorLayoutPreset editorLayoutPreset = null;
                    Template template = null;

                    // Sources for the canvas shape, in priority order: template extras, then a
                    // loaded configuration (fixed to PORTRAIT and P), then the size, layout and
                    // preset extras. Any missing value keeps the defaults PORTRAIT, P and no
                    // preset.
                    if (getIntent().hasExtra("TEMPLATE_CATEGORY_ID") && getIntent().hasExtra("TEMPLATE_FILENAME")) {

                        // TEMPLATE_IS_INSTANT decides whether the category id and file name are
                        // looked up among instant templates or regular ones.
                        if (getIntent().getBooleanExtra("TEMPLATE_IS_INSTANT", false)) {
                            template = TemplatesManager.getInstance(getApplicationContext()).getInstantTemplateCategory(getIntent().getLongExtra("TEMPLATE_CATEGORY_ID", 0)).getTemplate(getIntent().getStringExtra("TEMPLATE_FILENAME"));
                        }
                        else {
                            template = TemplatesManager.getInstance(getApplicationContext()).getTemplateCategory(getIntent().getLongExtra("TEMPLATE_CATEGORY_ID", 0)).getTemplate(getIntent().getStringExtra("TEMPLATE_FILENAME"));
                        }

                        editorSizeType = template.getEditorSizeType();
                        editorLayoutType = Editor.EditorLayoutType.P;
                        editorLayoutPreset = null;
                    }
                    else if (editorSavedInstanceConfiguration != null) {
                        editorSizeType = Editor.EditorSizeType.PORTRAIT;
                        editorLayoutType = Editor.EditorLayoutType.P;
                        editorLayoutPreset = null;
                        template = null;
                    }
                    else {
                        if (getIntent().hasExtra(Editor.EditorSizeType.class.getName())) {
                            editorSizeType = Editor.EditorSizeType.from(getIntent().getStringExtra(Editor.EditorSizeType.class.getName()));
                        }

                        if (getIntent().hasExtra(Editor.EditorLayoutType.class.getName())) {
                            editorLayoutType = Editor.EditorLayoutType.from(getIntent().getStringExtra(Editor.EditorLayoutType.class.getName()));
                        }

                        if (getIntent().hasExtra(EditorLayoutPreset.class.getName())) {
                            editorLayoutPreset = EditorLayoutPreset.from(getIntent().getStringExtra(EditorLayoutPreset.class.getName()));
                        }

                        template = null;
                    }

                    // Defaults when the extras are missing: pack id 1000 and sticker id 0. Both
                    // are passed to the Editor constructor.
                    int sticker_packId = 1000;
                    if (getIntent().hasExtra(StickerPack.class.getName())) {
                        sticker_packId = getIntent().getIntExtra(StickerPack.class.getName(), 1000);
                    }

                    long sticker_id = 0;

                    if (getIntent().hasExtra(Sticker.class.getName())) {
                        sticker_id = getIntent().getLongExtra(Sticker.class.getName(), 0);
                    }



                    // CUSTOM sizing needs a base image. The path extra is decoded at VERY_HIGH
                    // size, and if decoding returns null the editor falls back to PORTRAIT.
                    if (editorSizeType == Editor.EditorSizeType.CUSTOM) {

                        editorSizeType.baseImageFilePath = getIntent().getStringExtra("BASE_IMAGE_FILE_PATH");

                        editorSizeType.baseBitmap = FileIconLoader.getBitmapIcon(getApplicationContext(), new File(editorSizeType.baseImageFilePath), true, FileIconLoader.THUMBNAIL_SIZE.VERY_HIGH);

                        if (editorSizeType.baseBitmap == null) {
                            editorSizeType = Editor.EditorSizeType.PORTRAIT;
                        }
                    }

                    log("Making Editor : template - " + template);

                    // The add-layer callbacks reuse the handlers the drawer menu calls. The export
                    // callbacks lead to the export handlers further down, and their completion
                    // callbacks are moved to the UI thread.
                    editor = new Editor(EditorActivity.this, zlEditor, template, editorSavedInstanceConfiguration, editorSizeType, editorLayoutType, editorLayoutPreset,sticker_packId,sticker_id, flEditorButtonPanel, llEditorLayerFloatingOverlayButtonPanel, sizeOfWrapper, new Editor.EditorCallbacks() {
                        public void onAddItemButtonClicked() {
                            editorAddItemButtonClicked();
                        }

                        @Override
                        public void onAddLayerButtonClicked_Text() {
                            llAddTextClicked();
                        }

                        @Override
                        public void onAddLayerButtonClicked_Image() {
                            llAddImageClicked();
                        }

                        public void onAddLayerButtonClicked_TaggedImage() {
                            llAddTaggedImageClicked();
                        }

                        @Override
                        public void onAddLayerButtonClicked_Character() {
                            llAddCharacterClicked();
                        }

                        @Override
                        public void onAddLayerButtonClicked_ClipArt() {
                            llAddClipArtClicked();
                        }

                        @Override
                        public void onExportToDiskButtonClicked() {
                            editorExportToDiskButtonClicked(false);
                        }

                        @Override
                        public void onExportAsGifImageButtonClicked() {
                            editorExportAsGifButtonClicked();
                        }

                        @Override
                        public void onExportAsMp4VideoButtonClicked() {
                            editorExportAsMp4ButtonClicked();
                        }

                        @Override
                        public void onExportAsDraftButtonClicked() {
                            editorExportAsDraftButtonClicked();
                        }

                        @Override
                        public void onExportToDiskHDButtonClicked() {
                            editorExportToDiskButtonClicked(true);
                        }

                        @Override
                        public void onExportAsTemplateButtonClicked() {
                            editorExportAsTemplateButtonClicked();
                        }

                        @Override
                        public void onExportAsGifImageDone(final File gifImageFile, final Bitmap lastGifFrameBitmap, final Size sizeOfImage) {
                            // Completion may be reported off the UI thread, so handling is posted
                            // here, because it dismisses dialogs, shows toasts and may finish the
                            // activity.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    handleExportAsGifImageDone(gifImageFile, lastGifFrameBitmap, sizeOfImage);
                                }
                            });
                        }

                        @Override
                        public void onExportAsMp4VideoDone(final File mp4VideoFile, final Size sizeOfImage) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    handleExportAsMp4VideoDone(mp4VideoFile, sizeOfImage);
                                }
                            });
                        }

                        @Override
                        public void onExportAsGifImageFailed(final String errorMessage) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    handleExportAsGifImageFailed(errorMessage);
                                }
                            });
                        }

                        @Override
                        public void onRemoveDefaultWatermarkClicked() {
                            editorRemoveDefaultWatermarkClicked();
                        }
                    });

                    // Intent follow-ups that need the editor: a quote category is checked before a
                    // clip art category, and only one of them is acted on. Text from another app
                    // then opens the text interface.
                    if (getIntent() != null) {

                        if (getIntent().hasExtra(QuoteCategory.class.getName())) {
                            long categoryId = getIntent().getLongExtra(QuoteCategory.class.getName(), -1);

                            // An id of 0 or below, including the -1 default for a missing value,
                            // opens no picker.
                            if (categoryId > 0) {
                                showSelectQuoteToAddFragment(QuotesManager.getInstance(getApplicationContext()).getQuoteCategoryFromCache(categoryId));
                            }
                        }
                        else if (getIntent().hasExtra(ClipArtCategory.class.getName())) {
                            long categoryId = getIntent().getLongExtra(ClipArtCategory.class.getName(), -1);

                            if (categoryId > 0) {
                                showSelectClipArtDialog(ClipArtsManager.getInstance(getApplicationContext()).getClipArtCategory(categoryId));
                            }
                        }

                        if (getIntent().hasExtra(TEXT_CONTENT_TO_FILL_FROM_PROCESS_TEXT)) {
                            String textFromProcessText = getIntent().getStringExtra(TEXT_CONTENT_TO_FILL_FROM_PROCESS_TEXT);
                            boolean shallTransliterate = getIntent().getBooleanExtra(TEXT_CONTENT_TO_FILL_FROM_PROCESS_TEXT_SHALL_TRANSLITERATE, false);

                            showAddTextViewUi(textFromProcessText, shallTransliterate);
                        }
                    }

                    // Runs last, so any queued work sees a non-null editor and any pickers already
                    // opened above.
                    executeOnEditorReadyCallbacks();
                }
            }
        });

        // Tapping empty space around the editor, or on the button panel, clears the current
        // selection.
        flEditorWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editor.getSelectedLayer() != null) {
                    editor.clearSelectedLayer();
                }
            }
        });

        flEditorButtonPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editor.getSelectedLayer() != null) {
                    editor.clearSelectedLayer();
                }
            }
        });

    }

    private void editorRemoveDefaultWatermarkClicked() {

    }

    /**
     * Opens the drawer that lists all the layer types that can be added. The add-layer button and
     * the editor's onAddItemButtonClicked both lead here.
     */
    private void editorAddItemButtonClicked() {
        dlMain.openDrawer(flEditorMainMenuToolbarDrawer);
    }

    /**
     * The details must contain "title" and "message" strings, otherwise getString throws
     * JSONException to the caller. "primaryButtonText" is optional and defaults to "Update".
     */
    private void showNewAppVersionAvailableDialog(final JSONObject newVersionAvailableDetails) throws JSONException {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        alertDialog.setTitle(newVersionAvailableDetails.getString("title"));

        // A custom TextView makes web URLs in the message tappable: Linkify marks them, and
        // LinkMovementMethod handles the taps.
        TextView textView = new TextView(this);
        textView.setTextSize(14f);
        // Padding is 30 dp on the sides and 10 dp on top; the bottom value of 10 is passed as raw
        // pixels.
        textView.setPadding(FbbUtils.convertDpToPixels(this, 30), FbbUtils.convertDpToPixels(this, 10), FbbUtils.convertDpToPixels(this, 30), 10);
        textView.setTextColor(getResources().getColor(R.color.primary_text));

        SpannableString spannableString = new SpannableString(newVersionAvailableDetails.getString("message"));
        Linkify.addLinks(spannableString, Linkify.WEB_URLS);

        textView.setText(spannableString);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setLinksClickable(true);

        alertDialog.setView(textView);

        alertDialog.setCancelable(true);

        alertDialog.setPositiveButton(newVersionAvailableDetails.has("primaryButtonText") ? newVersionAvailableDetails.getString("primaryButtonText") : "Update", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Opens "linkToOpen" if the key is present. If reading or opening it throws, or if
                // the key is absent, the app's store listing opens instead.
                if (newVersionAvailableDetails.has("linkToOpen")) {
                    try {
                        FbbUtils.openWebsiteInBrowser(EditorActivity.this, newVersionAvailableDetails.getString("linkToOpen"));
                    }
                    catch (Exception e) {
                        FbbUtils.openGooglePlayListingOfApplication(EditorActivity.this, "brinofen.stickermakerwhatsapp");
                        e.printStackTrace();
                    }
                }
                else {
                    FbbUtils.openGooglePlayListingOfApplication(EditorActivity.this, "brinofen.stickermakerwhatsapp");
                }
            }
        });

        alertDialog.setNegativeButton("Later", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });


        alertDialog.create().show();
    }

    /**
     * Registers the rendered video synchronously. Only a result of type ExportedEditorImage counts
     * as saved work and closes the editor with it; any other result appears in a toast.
     */
    private void handleExportAsMp4VideoDone(File mp4VideoFile, Size sizeOfGifImage) {
        log("handleExportAsMp4VideoDone : " + mp4VideoFile.getAbsolutePath() + "| Size : " + sizeOfGifImage);

        dismissProgressDialog();


        // The video file is passed with no frame bitmap and true. The GIF path passes its last
        // frame and false.
        Object exportResult = ExportedEditorImagesManager.getInstance(getApplicationContext()).exportEditorInstanceSync(mp4VideoFile, null, true, sizeOfGifImage);

        if (!isFinishing()) {
            if (exportResult instanceof ExportedEditorImage) {
                //only if mp4 is created of image it will be considered as work is saved

                ExportedEditorImage exportedEditorImage = (ExportedEditorImage) exportResult;

                editor.setWorkInProgress(false, exportedEditorImage);

                setResultAndFinish(exportedEditorImage);
            }
            else {
                FbbUtils.showShortToast(getApplicationContext(), "Failed to save mp4 file : " + exportResult);
            }
        }
    }

    /**
     * Same steps as the MP4 handler, but the GIF's last frame bitmap is passed along with the
     * file.
     */
    private void handleExportAsGifImageDone(File gifImageFile, Bitmap lastGifFrameBitmap, Size sizeOfGifImage) {
        log("handleExportAsGifImageDone (" + lastGifFrameBitmap + ") : " + gifImageFile.getAbsolutePath() + "| Size : " + sizeOfGifImage);

        dismissProgressDialog();


        Object exportResult = ExportedEditorImagesManager.getInstance(getApplicationContext()).exportEditorInstanceSync(gifImageFile, lastGifFrameBitmap, false, sizeOfGifImage);

        if (!isFinishing()) {
            // The isFinishing check comes after the synchronous export, so an activity that
            // started closing during the export neither finishes twice nor shows a toast.
            if (exportResult instanceof ExportedEditorImage) {
                //only if gif is created of image it will be considered as work is saved

                ExportedEditorImage exportedEditorImage = (ExportedEditorImage) exportResult;

                editor.setWorkInProgress(false, exportedEditorImage);

                setResultAndFinish(exportedEditorImage);
            }
            else {
                FbbUtils.showShortToast(getApplicationContext(), "Failed to save gif file : " + exportResult);
            }
        }
    }

    /**
     * Dismisses the progress dialog and shows the error in a toast. The editor stays open, so the
     * user can try again.
     */
    private void handleExportAsGifImageFailed(String errorMessage) {
        log("handleExportAsGifImageFailed : " + errorMessage);

        dismissProgressDialog();

        FbbUtils.showShortToast(getApplicationContext(), "Failed to export to gif : " + errorMessage);
    }

    private void editorExportAsGifButtonClicked() {

        // true requests a GIF and the MP4 button passes false. The outcome arrives later through
        // the Editor's export-done or export-failed callbacks.
        editor.doRenderAnimation(true);
    }

    private void editorExportAsMp4ButtonClicked() {

        editor.doRenderAnimation(false);
    }

    /**
     * Does nothing while editor.isSavingDraftInProgress is true, which prevents overlapping draft
     * saves.
     */
    private void editorExportAsDraftButtonClicked() {
        if (!editor.isSavingDraftInProgress) {
            showProgressDialog("Saving Draft", "Please wait...");

            // The Handler belongs to the main thread, so saveAsDraft runs there. The 100 ms delay
            // gives the progress dialog time to be drawn before the save occupies that thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        final boolean isEditorSavingSuccessful = editor.saveAsDraft();

                        log("editor saving status : " + isEditorSavingSuccessful);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissProgressDialog();
                            }
                        });

                        if (isEditorSavingSuccessful) {
                            FbbUtils.showShortToast(getApplicationContext(), "Saved current editor configuration as template successfully");
                        }
                        else {
                            FbbUtils.showShortToast(getApplicationContext(), "Failed to save as template");
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                FbbUtils.showShortToast(getApplicationContext(), "Failed to save as template");

                                dismissProgressDialog();
                            }
                        });
                    }
                }
            }, 100);
        }
    }

    /**
     * Captures the configuration JSON and a bitmap of the current canvas first. A JSONException
     * means no dialog is shown.
     */
    private void editorExportAsTemplateButtonClicked() {
        try {
            showExportAsTemplateDialog(editor.toTemplate(), editor.exportAsBitmap());
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    protected void showExportAsTemplateDialog(final JSONObject templateConfiguration, final Bitmap exportedBitmapOfMyWork) {
        DialogFragment dialogFragment = ExportAsTemplateFragment.newInstance(exportedBitmapOfMyWork, new ExportAsTemplateFragment.ExportAsTemplateFragmentListener() {
            @Override
            public void onExportAsTemplateUploadClicked(TemplateCategory templateCategory, String templateDisplayName, Bitmap templateThumbnailBitmap) {
                log("onExportAsTemplateUploadClicked " + templateCategory + " ,, " + templateDisplayName + " ,, " + templateThumbnailBitmap);

                // Display names must be longer than 3 characters: "abcd" is uploaded, while "abc"
                // or an empty name only produces a toast.
                if (!TextUtils.isEmpty(templateDisplayName) && templateDisplayName.length() > 3) {
                    doUploadTemplate(templateCategory, templateConfiguration, templateDisplayName, templateThumbnailBitmap);
                }
                else {
                    FbbUtils.showShortToast(getApplicationContext(), "display name must be more than 3 letters");
                }
            }

            @Override
            public void onExportAsTemplateCancelled() {
                log("onExportAsTemplateCancelled ");
            }
        });
        dialogFragment.show(getSupportFragmentManager(), "fragment_export_as_template");
    }

    /**
     * Sends the template as a multipart form. On success the activity finishes with
     * RESULT_CANCELED, because no exported image is involved; on error the message is shown and
     * the editor stays open.
     */
    private void doUploadTemplate(final TemplateCategory selectedTemplateCategory, final JSONObject templateJsonConfiguration, final String templateDisplayName, final Bitmap templateThumbnailBitmap) {
        showProgressDialog("Contacting Server", "Uploading Template");

        FbbApi.executeMultipartApiRequest(new FbbApi.SimpleMultipartApiRequestExpectingObjectListener() {
            @Override
            public void onApiRequestProgress(int progress) {
                log("onApiRequestProgress : " + progress);
            }

            @Override
            public void onApiRequestDone(JSONObject response) {
                log("onApiRequestDone : " + response);
                dismissProgressDialog();
                FbbUtils.showShortToast(getApplicationContext(), "Template uploaded successfully");
                setResultAndFinish(null);
            }

            @Override
            public void onApiRequestError(String errorMessage) {
                log("onApiRequestError : " + errorMessage);
                dismissProgressDialog();
                FbbUtils.showShortToast(getApplicationContext(), errorMessage);
            }

            @Override
            public void onApiRequestAlways(String apiEndPointName) {
                log("onApiRequestAlways : " + apiEndPointName);
            }

            @Override
            public RequestBody getApiRequestPayloadBody() {
                // The thumbnail is resized to PX_384 and compressed as JPEG at quality 80. If
                // compression throws, the file part carries whatever bytes were written, possibly
                // none.
                Bitmap bitmapToUpload = FileIconLoader.resizeBitmapToPreferredSize(templateThumbnailBitmap, FileIconLoader.THUMBNAIL_SIZE.PX_384);

                ByteArrayOutputStream bos = new ByteArrayOutputStream();

                try {
                    bitmapToUpload.compress(Bitmap.CompressFormat.JPEG, 80, bos);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                // Only a bitmap that is strictly wider than it is tall counts as landscape, so a
                // square thumbnail is sent as portrait.
                String orientation = bitmapToUpload.getWidth() > bitmapToUpload.getHeight() ? "landscape" : "portrait";

                RequestBody requestBody = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("templateCategoryId", String.valueOf(selectedTemplateCategory.getId()))
                        .addFormDataPart("templateConfiguration", templateJsonConfiguration.toString())
                        .addFormDataPart("templateDisplayName", templateDisplayName)
                        .addFormDataPart("thumbnailImageWidth", String.valueOf(bitmapToUpload.getWidth()))
                        .addFormDataPart("thumbnailImageHeight", String.valueOf(bitmapToUpload.getHeight()))
                        .addFormDataPart("thumbnailImageOrientation", orientation)
                        .addFormDataPart("deviceUniqueId", UserRegistrationManager.getInstance(getApplicationContext()).getDeviceUniqueId())
                        .addFormDataPart("deviceSecret", UserRegistrationManager.getInstance(getApplicationContext()).getDeviceSecret())
                        .addFormDataPart("deviceRegistrationCode", String.valueOf(UserRegistrationManager.getInstance(getApplicationContext()).getUserId()))
                        .addFormDataPart("file", "image.jpg", RequestBody.create(MediaType.parse("image/jpeg"), bos.toByteArray()))
                        .build();

                log(" == templateConfiguration === " + templateJsonConfiguration.toString());

                return requestBody;
            }

            @Override
            public FbbApi.ApiEndpoints getApiRequestEndPoint() {
                log("getApiRequestEndPoint : " + FbbApi.ApiEndpoints.UPLOAD_TEMPLATE.toString());
                return FbbApi.ApiEndpoints.UPLOAD_TEMPLATE;
            }
        });
    }

    /**
     * Exports asynchronously. On success it marks the work saved, writes an editable copy (a
     * failure there is only printed) and finishes with the image id. If the activity is already
     * finishing, only the dialog is dismissed.
     */
    private void editorExportToDiskButtonClicked(final boolean isHighDefinition) {
        showProgressDialog("Creating Image", "Please wait...");

        ExportedEditorImagesManager.getInstance(EditorActivity.this).exportEditorInstanceAsync(editor, new ExportedEditorImagesManager.ExportEditorInstanceListener() {
            @Override
            public void onEditorInstanceExportSuccessful(ExportedEditorImage exportedEditorImage) {
                log("onEditorInstanceExportSuccessful : " + exportedEditorImage);

                // If the activity is already finishing, the export result is not applied, but the
                // progress dialog is still closed.
                if (isFinishing()) {
                    dismissProgressDialog();
                }
                else {
                    editor.setWorkInProgress(false, exportedEditorImage);
                    try {
                        editor.saveAsEditableExportedEditorImage(exportedEditorImage);
                        log("saved as editable template of my work @ " + editor.getDraftDirectory());
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }

                    dismissProgressDialog();

                    setResultAndFinish(exportedEditorImage);
                }
            }

            @Override
            public void onEditorInstanceExportFailed(String errorMessage) {
                dismissProgressDialog();

                if (!isFinishing()) {
                    FbbUtils.showShortToast(getApplicationContext(), errorMessage);
                }
            }
        });
    }
    // =============
    // === END Editor

    private void setResultAndFinish(ExportedEditorImage exportedEditorImage) {

        // A non-null image gives RESULT_OK with its id under EXPORTED_EDITOR_IMAGE_ID. A null
        // image, as on exit or after a template upload, gives RESULT_CANCELED.
        if (exportedEditorImage != null) {
            Intent data = new Intent();
            data.putExtra("EXPORTED_EDITOR_IMAGE_ID", exportedEditorImage.getId());
            setResult(Activity.RESULT_OK, data);
        }
        else {
            setResult(Activity.RESULT_CANCELED);
        }

        finish();

        // Called after finish, with 0 and 0 to turn off the closing transition. This matches the
        // no-animation flag the factories set on start.
        overridePendingTransition(0, 0);
    }

    /**
     * Every getIntentToStart factory sets FLAG_ACTIVITY_NO_ANIMATION. This one adds no extras, so
     * the editor opens blank as PORTRAIT with layout P.
     */
    protected static Intent getIntentToStart(Context context) {
        Intent intent = new Intent(context, EditorActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        return intent;
    }

    /**
     * Also tells the layout callback to open the quote picker on this category.
     * quoteCategoryToShow must not be null, since its id is read here.
     */
    protected static Intent getIntentToStart(Context context, Editor.EditorSizeType editorSizeType, Editor.EditorLayoutType editorLayoutType, QuoteCategory quoteCategoryToShow) {
        Intent intent = new Intent(context, EditorActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra(Editor.EditorSizeType.class.getName(), editorSizeType.toString());
        intent.putExtra(Editor.EditorLayoutType.class.getName(), editorLayoutType.toString());

        intent.putExtra(QuoteCategory.class.getName(), quoteCategoryToShow.getId());

        return intent;
    }

    /**
     * Also tells the layout callback to open the clip art picker on this category.
     * clipArtCategoryToShow must not be null, since its id is read here.
     */
    protected static Intent getIntentToStart(Context context, Editor.EditorSizeType editorSizeType, Editor.EditorLayoutType editorLayoutType, ClipArtCategory clipArtCategoryToShow) {
        Intent intent = new Intent(context, EditorActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra(Editor.EditorSizeType.class.getName(), editorSizeType.toString());
        intent.putExtra(Editor.EditorLayoutType.class.getName(), editorLayoutType.toString());

        intent.putExtra(ClipArtCategory.class.getName(), clipArtCategoryToShow.getId());

        return intent;
    }

    /**
     * Stores the preset by its enum name, which EditorLayoutPreset.from reads back, along with the
     * pack id that becomes the Editor's pack argument.
     */
    public static Intent getIntentToStart(Context context, EditorLayoutPreset editorLayoutPreset, StickerPack stickerPack) {
        Intent intent = new Intent(context, EditorActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra(EditorLayoutPreset.class.getName(), editorLayoutPreset.name());

        intent.putExtra(StickerPack.class.getName(), stickerPack.getId());

        return intent;
    }

    /**
     * Stores the sticker's item id twice: as the sticker id passed to the Editor, and as
     * EXPORTED_EDITOR_IMAGE_TEMPLATE_ID_TO_USE, so onCreate loads that exported work's
     * configuration.
     */
    public static Intent getIntentToStart(Context context, EditorLayoutPreset editorLayoutPreset, StickerPack stickerPack,Sticker sticker) {
        Intent intent = new Intent(context, EditorActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        intent.putExtra(StickerPack.class.getName(), stickerPack.getId());
        intent.putExtra(Sticker.class.getName(), sticker.getItemId());
        intent.putExtra(EXPORTED_EDITOR_IMAGE_TEMPLATE_ID_TO_USE, sticker.getItemId());

        return intent;
    }
    /**
     * Sets only the canvas size and layout. No picker or text interface opens after the editor is
     * built.
     */
    protected static Intent getIntentToStart(Context context, Editor.EditorSizeType editorSizeType, Editor.EditorLayoutType editorLayoutType) {
        Intent intent = new Intent(context, EditorActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra(Editor.EditorSizeType.class.getName(), editorSizeType.toString());
        intent.putExtra(Editor.EditorLayoutType.class.getName(), editorLayoutType.toString());

        return intent;
    }

    /**
     * Adds text from another app and the transliteration flag, which showAddTextViewUi receives
     * after the editor is built.
     */
    protected static Intent getIntentToStart(Context context, Editor.EditorSizeType editorSizeType, Editor.EditorLayoutType editorLayoutType, String textContentFromProcessText, boolean shallTransliterate) {
        Intent intent = new Intent(context, EditorActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra(Editor.EditorSizeType.class.getName(), editorSizeType.toString());
        intent.putExtra(Editor.EditorLayoutType.class.getName(), editorLayoutType.toString());
        intent.putExtra(TEXT_CONTENT_TO_FILL_FROM_PROCESS_TEXT, textContentFromProcessText);
        intent.putExtra(TEXT_CONTENT_TO_FILL_FROM_PROCESS_TEXT_SHALL_TRANSLITERATE, shallTransliterate);

        return intent;
    }

    /**
     * CUSTOM size with a base image path. If the image cannot be decoded, the editor falls back to
     * PORTRAIT.
     */
    protected static Intent getIntentToStart(Context context, String baseImageFilePath) {
        Intent intent = new Intent(context, EditorActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra(Editor.EditorSizeType.class.getName(), Editor.EditorSizeType.CUSTOM.toString());
        intent.putExtra("BASE_IMAGE_FILE_PATH", baseImageFilePath);

        return intent;
    }

    /**
     * Reopens an exported image for editing: onCreate reads config.dat from the folder named by
     * its id.
     */
    protected static Intent getIntentToStart(Context context, ExportedEditorImage valueToPark) {
        Intent intent = new Intent(context, EditorActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra(EXPORTED_EDITOR_IMAGE_TEMPLATE_ID_TO_USE, valueToPark.getId());

        return intent;
    }

    /**
     * Reopens a draft: onCreate reads config.dat from the draft folder named by this id.
     */
    protected static Intent getIntentToStart(Context context, long draftTemplateIdToUse) {
        Intent intent = new Intent(context, EditorActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra(DRAFT_TEMPLATE_ID_TO_USE, draftTemplateIdToUse);

        return intent;
    }

    /**
     * Passes the template by category id, file name and instant flag, which the layout callback
     * uses to look the template up again.
     */
    protected static Intent getIntentToStart(Context context, Template template) {
        Intent intent = new Intent(context, EditorActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("TEMPLATE_CATEGORY_ID", template.getTemplateCategory().getId());
        intent.putExtra("TEMPLATE_FILENAME", template.getFilename());
        intent.putExtra("TEMPLATE_IS_INSTANT", template.getTemplateCategory().isInstantTemplate());

        return intent;
    }

    /**
     * A pair of callbacks for a setup step: one for success, one carrying an error message.
     */
    public interface SetupIabHelperListener {
        void onIabSetupSuccessful();

        void onIabSetupError(String errorMessage);
    }

    /**
     * Sets the login-on-create flag, which suppresses the first-run tutorial, and opens a PORTRAIT
     * canvas with layout P.
     */
    protected static Intent getIntentToStartForFacebookLogin(Context context) {
        Intent intent = new Intent(context, EditorActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        intent.putExtra(DO_FACEBOOK_LOGIN_ON_CREATE, true);
        intent.putExtra(Editor.EditorSizeType.class.getName(), Editor.EditorSizeType.PORTRAIT.toString());
        intent.putExtra(Editor.EditorLayoutType.class.getName(), Editor.EditorLayoutType.P.toString());

        return intent;
    }

    /**
     * Toggles selection: tapping the selected layer deselects it, and tapping any other layer
     * selects that one instead.
     */
    @Override
    public void onClick(Layer layer) {
        if (editor.getSelectedLayer() != null && editor.getSelectedLayer().equals(layer)) {
            editor.clearSelectedLayer();
        }
        else {
            editor.setSelectedLayer(layer);
        }
    }

    /**
     * Branches are tested in order and the first match wins, so a layer that is an instance of
     * several listed types gets the earliest branch. Only pencil sketch, text, and layers that
     * reach the final ImageLayer branch open an editing interface.
     */
    @Override
    public void onDoubleTap(Layer layer) {
        log("onDoubleTap : " + layer);

        if (layer instanceof PencilSketchLayer) {
            showEditPencilSketchUi((PencilSketchLayer) layer);
        }
        else if (layer instanceof CharacterLayer) {

        }
        else if (layer instanceof TextLayer) {
            showEditTextViewUi((TextLayer) layer);
        }
        else if (layer instanceof DefaultWatermarkLayer || layer instanceof WatermarkLayer) {

        }
        else if (layer instanceof TaggedImageLayer) {

        }
        else if (layer instanceof ClipArtLayer) {

        }
        else if (layer instanceof BackgroundFrameLayer) {

        }
        else if (layer instanceof ImageLayer) {
            showSelectImageDialog((ImageLayer) layer);
        }
    }

    /**
     * The default watermark layer cannot be deleted and only produces a toast. Every other layer
     * goes through a confirmation dialog.
     */
    @Override
    public void onDeleteButtonClicked(final Layer layer) {
        log("onDeleteButtonClicked : " + layer);

        if (layer instanceof DefaultWatermarkLayer) {
            FbbUtils.showShortToast(this, "Can't delete this watermark. Thanks");
        }
        else {
            showConfirmDeleteLayerDialog(layer);
        }
    }

    @Override
    public void onAnimationSettingsButtonClicked(Layer layer) {
        log("onAnimationSettingsButtonClicked : " + layer);

        showAnimationSettingsOfLayerDialog(layer);
    }

    /**
     * The copy is added on top and then selected. A null result from duplicateLayer adds nothing,
     * and any exception becomes a toast.
     */
    @Override
    public void onDuplicateButtonClicked(Layer layer) {
        log("onDuplicateButtonClicked : " + layer);

        try {
            Layer cloned = editor.duplicateLayer(layer);

            if (cloned != null) {
                editor.addLayer(cloned);

                doSelectNewlyAddedLayer(cloned);
            }
        }
        catch (Exception e) {
            FbbUtils.showShortToast(getApplicationContext(), "Failed to duplicate layer");
            e.printStackTrace();
        }
    }

    private void doSelectNewlyAddedLayer(final Layer layer) {
        doSelectNewlyAddedLayer(layer, null);
    }

    /**
     * Plays the entry animation (skipped for background frames), then 50 ms later selects the
     * layer through onClick and runs the optional callback. Because onClick toggles, this selects
     * the layer only if it is not selected already.
     */
    private void doSelectNewlyAddedLayer(final Layer layer, final Runnable callbackToSelection) {
        try {
            if (!(layer instanceof BackgroundFrameLayer)) {
                layer.showOnAddedAnimation();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    onClick(layer);

                    if (callbackToSelection != null) {
                        runOnUiThread(callbackToSelection);
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 50);
    }

    /**
     * On confirmation the layer is deselected if it is currently selected, then removed from the
     * editor, then destroyed, in that order.
     */
    protected void showConfirmDeleteLayerDialog(final Layer layer) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        alertDialog.setTitle("Delete " + layer.getFriendlyName() + "?");
        alertDialog.setMessage("Do you want to delete selected layer?");

        alertDialog.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (editor.getSelectedLayer() != null && editor.getSelectedLayer().equals(layer)) {
                    editor.clearSelectedLayer();
                }

                editor.removeLayer(layer);

                layer.destroy();
            }
        });

        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        alertDialog.show();
    }

    /**
     * The picker returns an animation to use as a model. A new instance of the same class is built
     * for this layer, and the model's interpolator, speed and text-pattern settings are copied
     * onto it.
     */
    protected void showAnimationSettingsOfLayerDialog(final Layer layer) {
        log("showAnimationSettingsOfLayerDialog : " + layer);

        DialogFragment dialogFragment = ShowAvailableGifAnimationsFragment.newInstance(layer, new ShowAvailableGifAnimationsFragment.ShowAvailableGifAnimationsFragmentListener() {
            @Override
            public void onShowAvailableGifAnimationsFragmentDone(LayerAnimation newlySelectedLayerAnimation) {
                log("onShowAvailableGifAnimationsFragmentDone : " + String.valueOf(layer));

                if (newlySelectedLayerAnimation != null) {

                    try {
                        log("Will need to add easing function & speed here in the constructor : " + newlySelectedLayerAnimation);
                        // Requires each LayerAnimation subclass to have a public constructor
                        // taking a Layer. If the lookup or construction throws, the catch leaves
                        // the layer's animation and the editor's preset unchanged.
                        LayerAnimation layerAnimation = newlySelectedLayerAnimation.getClass().getConstructor(Layer.class).newInstance(layer);
                        layerAnimation.setInterpolator(newlySelectedLayerAnimation.getInterpolator());
                        layerAnimation.setSpeed(newlySelectedLayerAnimation.getSpeed());
                        layerAnimation.setTextPattenAnimationSettings(newlySelectedLayerAnimation.getTextPattenAnimationSettings());

                        // Any change to one layer's animation switches the editor's preset to
                        // custom, unless it is already a CustomEditorAnimationPreset.
                        if (editor.getSelectedEditorAnimationPreset() == null) {
                            editor.setSelectedEditorAnimationPresetToCustom();
                        }
                        else if (editor.getSelectedEditorAnimationPreset() instanceof CustomEditorAnimationPreset) {
                            // already custom
                        }
                        else {
                            editor.setSelectedEditorAnimationPresetToCustom();
                        }

                        // For text layers, pattern animation is turned on with the copied settings
                        // when they exist, and turned off when they are null.
                        if (layer instanceof TextLayer) {
                            log("layerAnimation.getTextPattenAnimationSettings() : " + newlySelectedLayerAnimation.getTextPattenAnimationSettings());
                            if (newlySelectedLayerAnimation.getTextPattenAnimationSettings() != null) { // that means pattern animation is applied
                                ((TextLayer) layer).setTextPatternAnimationEnabled(true);

                                ((TextLayer) layer).setTextPatternAnimationSettings(newlySelectedLayerAnimation.getTextPattenAnimationSettings());
                            }
                            else {
                                ((TextLayer) layer).setTextPatternAnimationEnabled(false);
                            }
                        }

                        layer.setSelectedAnimation(layerAnimation);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        dialogFragment.show(getSupportFragmentManager(), "fragment_show_available_gif_animations");
    }

    /**
     * Shown only while its preference flag is false and no instance exists. It highlights the
     * add-layer button and blocks other touches until dismissed.
     */
    private void showUseAddLayerButtonTutorialIfRequired() {
        if (!FbbUtils.getBooleanFromSharedPreferences(this, IS_USE_ADD_LAYER_BUTTON_TUTORIAL_SHOWN_ALREADY, false) && showcaseViewForUseAddLayerButtonTutorial == null) {
            View viewToTarget = findViewById(R.id.llAddNewLayer);

            if (viewToTarget != null) {

                showcaseViewForUseAddLayerButtonTutorial = new ShowcaseView.Builder(this)
                        .setTarget(new ViewTarget(viewToTarget))
                        .blockAllTouches()
                        .setContentTitle(getResources().getString(R.string.useAddLayerButtonTutorialTitle))
                        .setContentText(getResources().getString(R.string.useAddLayerButtonTutorialDescription))
                        .setStyle(R.style.CustomShowcaseTheme).setShowcaseEventListener(new OnShowcaseEventListener() {
                            @Override
                            public void onShowcaseViewHide(ShowcaseView showcaseView) {
                                log("onShowcaseViewHide");
                            }

                            @Override
                            public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
                                // The flag is saved only once the showcase has fully hidden, and
                                // the second tutorial starts right after, so the two always appear
                                // in that order.
                                FbbUtils.saveToSharedPreferences(getApplicationContext(), IS_USE_ADD_LAYER_BUTTON_TUTORIAL_SHOWN_ALREADY, true);
                                log("onShowcaseViewDidHide");
                                showcaseViewForUseAddLayerButtonTutorial = null;

                                showUseEditorButtonsTutorial();
                            }

                            @Override
                            public void onShowcaseViewShow(ShowcaseView showcaseView) {
                                log("onShowcaseViewShow");
                            }

                            @Override
                            public void onShowcaseViewTouchBlocked(MotionEvent motionEvent) {

                            }
                        })
                        .build();


                // The dismiss button is 120x40 dp, aligned right and centred, with 20 dp margins.
                // The explanation text is forced above the highlighted view.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(FbbUtils.convertDpToPixels(this, 120), FbbUtils.convertDpToPixels(this, 40));
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                int margin = FbbUtils.convertDpToPixels(this, 20);
                layoutParams.setMargins(margin, margin, margin, margin);

                showcaseViewForUseAddLayerButtonTutorial.setButtonPosition(layoutParams);
                showcaseViewForUseAddLayerButtonTutorial.forceTextPosition(ShowcaseView.ABOVE_SHOWCASE);
            }
        }
    }


    /**
     * Highlights the export button. It has no preference flag of its own and is started only from
     * the first tutorial's hide callback.
     */
    private void showUseEditorButtonsTutorial() {

        if (showcaseViewForUseEditorButtonsTutorial == null) {
            showcaseViewForUseEditorButtonsTutorial = new ShowcaseView.Builder(this)
                    .setTarget(new ViewTarget(R.id.llExportToDisk, this))
                    .blockAllTouches()
                    .setContentTitle(getResources().getString(R.string.useEditorButtonsTutorialTitle))
                    .setContentText(getResources().getString(R.string.useEditorButtonsTutorialDescription))
                    .setStyle(R.style.CustomShowcaseTheme).setShowcaseEventListener(new OnShowcaseEventListener() {
                        @Override
                        public void onShowcaseViewHide(ShowcaseView showcaseView) {
                            log("onShowcaseViewHide");
                        }

                        @Override
                        public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
                            log("onShowcaseViewDidHide");
                            showcaseViewForUseEditorButtonsTutorial = null;
                        }

                        @Override
                        public void onShowcaseViewShow(ShowcaseView showcaseView) {
                            log("onShowcaseViewShow");
                        }

                        @Override
                        public void onShowcaseViewTouchBlocked(MotionEvent motionEvent) {

                        }
                    })
                    .build();

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(FbbUtils.convertDpToPixels(this, 120), FbbUtils.convertDpToPixels(this, 40));
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            int margin = FbbUtils.convertDpToPixels(this, 20);
            layoutParams.setMargins(margin, margin, margin, margin);

            showcaseViewForUseEditorButtonsTutorial.setButtonPosition(layoutParams);
            showcaseViewForUseEditorButtonsTutorial.forceTextPosition(ShowcaseView.ABOVE_SHOWCASE);
        }
    }

    /**
     * Creates and configures an interstitial for the ad unit resource, without showing it. Closing
     * a shown ad calls loadAdmobAd, so a fresh ad starts loading for the next showing.
     */
    public InterstitialAd showAdmobFullAd() {
        InterstitialAd mInterstitialAdMob = new InterstitialAd(this);

        mInterstitialAdMob.setAdUnitId(getString(R.string.AdMob_InterstitialAd));

        mInterstitialAdMob.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {

            }

            @Override
            public void onAdOpened() {

            }

            @Override
            public void onAdClosed() {
                loadAdmobAd();
            }
        });

        return mInterstitialAdMob;
    }

    /**
     * Loads a new ad into the static field, which must already hold an ad object.
     */
    public void loadAdmobAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAdMob.loadAd(adRequest);
    }

    /**
     * Shows the shared interstitial only when one exists and has finished loading. Otherwise it
     * does nothing.
     */
    public static void showAdmobInterstitial() {
        if (mInterstitialAdMob != null && mInterstitialAdMob.isLoaded()) {
            mInterstitialAdMob.show();
        }
    }
}
