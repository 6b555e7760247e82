/*
 * Shows a full-screen dialog with a tab pager of fonts that can be downloaded, with one tab when
 * the app is English-only and two otherwise. On open it fetches the server's font list, stores the
 * whole object, and pushes its "hindi" and "english" arrays into whichever child tab fragments
 * already exist. When a child tab reports a tap, a CustomFont is built from that JSON item, a
 * progress dialog is shown and a file download starts. On success the font is saved through the
 * font manager for its language, and the matching tab re-filters its cached array so the
 * downloaded entry drops out. A back press, from either the system key or the on-screen button,
 * tells the parent listener and then dismisses the dialog.
 */
package brinofen.stickermakerwhatsapp.image_editor.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import brinofen.stickermakerwhatsapp.R;
import brinofen.stickermakerwhatsapp.boilerplate.base.FbbApplication;
import brinofen.stickermakerwhatsapp.boilerplate.base.FbbDialogFragment;
import brinofen.stickermakerwhatsapp.boilerplate.base.FbbFragment;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbApi;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbUtils;
import brinofen.stickermakerwhatsapp.boilerplate.widgets.viewpager.adapters.FbbFragmentPagerAdapter;
import brinofen.stickermakerwhatsapp.image_editor.utils.CustomFont;
import brinofen.stickermakerwhatsapp.image_editor.utils.CustomFontLanguage;
import brinofen.stickermakerwhatsapp.image_editor.utils.CustomFontsManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for both child tabs, so each tab's tap ends up in downloadNewCustomFont
 * with a fixed language.
 */
public class BrowseNewFontsFragment extends FbbDialogFragment implements BrowseNewLanguageFontsFragment.BrowseNewLocaleLanguageFontsListener, BrowseNewEnglishFontsFragment.BrowseNewEnglishFontsListener {

    /**
     * Set only by newInstance, not through the arguments bundle, and called on every back press.
     */
    BrowseNewFontsFragmentListener parentListener;

    TabLayout tlMain;
    ViewPager mViewPager;
    SelectCustomFontPagerAdapter selectCustomFontPagerAdapter;


    /**
     * Both child references start null and are filled lazily by the pager adapter's getItem. The
     * server-load and download callbacks update a tab only when its reference is non-null.
     */
    BrowseNewEnglishFontsFragment browseNewEnglishFontsFragment = null;
    BrowseNewLanguageFontsFragment browseNewLanguageFontsFragment = null;
    // Kept for a tab whose view is made after the list arrived.
    JSONObject allAvailableCustomFontsToDownloadData = null;

    /**
     * Only the latest download and its dialog are held, and a new download overwrites both.
     * onDestroy uses them to dismiss the dialog and cancel the task.
     */
    FbbApi.DownloadFileAsyncTask downloadFileAsyncTask = null;
    ProgressDialog downloadFileProgressDialog = null;

    /**
     * The listener is stored directly on the new instance before it is returned.
     */
    public static BrowseNewFontsFragment newInstance(BrowseNewFontsFragmentListener parentListener) {
        BrowseNewFontsFragment fragment = new BrowseNewFontsFragment();
        fragment.parentListener = parentListener;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // This anonymous Dialog sends the system back key through handleBackPressed, so the parent
        // is told exactly as it is by the on-screen back button.
        Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                handleBackPressed();
            }
        };
        // A window feature must be requested before content is set, and the DialogFragment sets
        // the content later.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // A transparent window background lets the layout's own background show through instead of
        // the default dialog frame.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // -1 is ViewGroup.LayoutParams.MATCH_PARENT for both width and height, so the dialog
            // fills the screen. It is applied after super.onStart, which is where the dialog gets
            // shown.
            dialog.getWindow().setLayout(-1, -1);
        }


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the progress dialog so it does not outlive the fragment. It then cancels the task
        // with interruption allowed.
        if (downloadFileProgressDialog != null && downloadFileProgressDialog.isShowing()) {
            downloadFileProgressDialog.dismiss();
        }
        if (downloadFileAsyncTask != null) {
            downloadFileAsyncTask.cancel(true);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflateRootView(inflater, container);
        this.initialize();
        return this.rootView;
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        this.rootView = inflater.inflate(R.layout.fragment_browse_new_fonts, container, false);
        return this.rootView;
    }

    @Override
    protected void initialize() {
        // The pager is set up before the server load. A tab whose view is made after the result
        // arrived takes the list from allAvailableCustomFontsToDownloadData.
        this.initializeVariables();
        this.initializeViewPagers();
        this.initializeButtons();
        // The load comes last because its callbacks read pbLoading from rootView and the child
        // references that the pager set up.
        this.loadLatestFromServerIfRequiredAndShow();
    }

    @Override
    protected void initializeButtons() {
        // The on-screen back button and the dialog's back key share handleBackPressed.
        rootView.findViewById(R.id.imgBackButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBackPressed();
            }
        });

    }

    /***
     * When start download for new hindi/foreign language / non english language font in list item
     * @param newHindiCustomFontInfo
     */
    @Override
    public void onNewLocaleLanguageFontStartDownloadClicked(final JSONObject newHindiCustomFontInfo) {
        log("onNewLocaleLanguageFontStartDownloadClicked : " + newHindiCustomFontInfo);

        // Items from the locale-language tab are always downloaded as HINDI fonts.
        this.downloadNewCustomFont(CustomFontLanguage.HINDI,newHindiCustomFontInfo);
    }

    /***
     * When start download for new english font in list item
     * @param newHindiCustomFontInfo
     */
    @Override
    public void onNewEnglishFontStartDownloadClicked(final JSONObject newHindiCustomFontInfo) {
        log("onNewEnglishFontStartDownloadClicked : " + newHindiCustomFontInfo);
        // Items from the English tab are downloaded as ENGLISH fonts.
        this.downloadNewCustomFont(CustomFontLanguage.ENGLISH,newHindiCustomFontInfo);
    }

    /**
     * The progress dialog cannot be cancelled by the user and is closed only in onDownloadAlways
     * or onDestroy. onDownloadProgress only logs, so the bar stays at 1 of 100 for the whole
     * transfer.
     */
    protected void downloadNewCustomFont(final CustomFontLanguage customFontLanguage,final JSONObject finalNewCustomFontInfo) {


        this.downloadFileProgressDialog = new ProgressDialog(getActivity());

        this.downloadFileProgressDialog.setTitle("Downloading...");
        this.downloadFileProgressDialog.setMessage("Downloading Font ");
        this.downloadFileProgressDialog.setIndeterminate(false);
        this.downloadFileProgressDialog.setCancelable(false);
        this.downloadFileProgressDialog.setProgress(1);
        this.downloadFileProgressDialog.setMax(100);
        this.downloadFileProgressDialog.setIcon(R.drawable.ic_arrow_down_simple_black);
        this.downloadFileProgressDialog.show();

        CustomFont customFont;
        try {
            // The item is parsed with its language and two flags. If parsing throws, customFont is
            // left null.
            customFont = CustomFont.from(finalNewCustomFontInfo, customFontLanguage, true,false);
        } catch (JSONException e) {
            e.printStackTrace();
            customFont = null;
        }
        // A final copy is needed so the anonymous listener below can capture it.
        final CustomFont newCustomFont = customFont;


        this.downloadFileAsyncTask = FbbApi.downloadFileFromNetwork(new FbbApi.DownloadFileListener() {
            @Override
            public void onBeforeStart() {
                log("onBeforeStart");

            }

            @Override
            public String getDownloadUrl() {
                String requiredUrl = null;

                log("onBeforeStart");
                try {
                    // The relative "fileToDownloadUrl" from the item is appended to
                    // ERP_TRIMMED_ROOT. If the key is missing, the exception is logged and null is
                    // returned as the URL.
                    requiredUrl = FbbApi.ERP_TRIMMED_ROOT + finalNewCustomFontInfo.getString("fileToDownloadUrl");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return requiredUrl;
            }

            @Override
            public String getFilePathToSave() {
                // The file goes to the path the CustomFont itself reports, which is the same
                // object later handed to the manager on success.
                return newCustomFont.getDownloadFontFile().getAbsolutePath();
            }

            @Override
            public int getFileLengthInBytes() {
                // Returns -1 when "sizeInBytes" is absent or cannot be read as an int.
                if (finalNewCustomFontInfo.has("sizeInBytes")) {
                    try {
                        return finalNewCustomFontInfo.getInt("sizeInBytes");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return -1;
                    }
                } else {
                    return -1;
                }


            }

            @Override
            public void onDownloadProgress(int percentCompleted) {
                log("onDownloadProgress : " + percentCompleted);

            }

            @Override
            public void onDownloadSuccessful() {
                log("onDownloadSuccessful : ");
                try {
                    // The font is saved and registered even if the activity has finished; only the
                    // toast and list refresh are skipped then. Each tab is refreshed from its own
                    // customFontsCache, which makes it drop any item whose id its font manager now
                    // finds.
                    CustomFontsManager.getSharedInstance(FbbApplication.getSharedApplicationContext(), customFontLanguage).saveAndAddNewDownloadedCustomFont(finalNewCustomFontInfo, newCustomFont);
                    if (!isActivityFinished()) {
                        FbbUtils.showShortToast(getActivity(), "Font Downloaded Successfully");
                        if (customFontLanguage == CustomFontLanguage.ENGLISH) {
                            if (browseNewEnglishFontsFragment != null) {
                                browseNewEnglishFontsFragment.updateListView(browseNewEnglishFontsFragment.customFontsCache);
                            }
                        } else if (customFontLanguage == CustomFontLanguage.HINDI) {
                            if (browseNewLanguageFontsFragment != null) {
                                browseNewLanguageFontsFragment.updateListView(browseNewLanguageFontsFragment.customFontsCache);
                            }
                        }

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onDownloadFailed(String reasonMessage) {
                log("onDownloadFailed : " + reasonMessage);
                // On failure the reason from the download helper is shown in a toast.
                if (!isActivityFinished()) {
                    FbbUtils.showShortToast(getActivity(), "Download Failed : " + reasonMessage);

                }

            }

            @Override
            public void onDownloadAlways(String reasonMessage) {
                log("onDownloadAlways : " + reasonMessage);
                // The dialog is dismissed here without the isActivityFinished check used by the
                // other callbacks.
                downloadFileProgressDialog.dismiss();
                if (!isActivityFinished()) {

                }

            }
        });

    }

    /**
     * The parent is notified before dismissal, so it runs while this fragment is still attached.
     */
    private void handleBackPressed() {
        this.parentListener.onBrowseNewFontsFragmentDone();
        this.dismiss();
    }

    @Override
    protected void initializeViewPagers() {
        tlMain = (TabLayout) rootView.findViewById(R.id.tlMain);
        mViewPager = (ViewPager) rootView.findViewById(R.id.viewPager);
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                log(" vp page changed :  " + position);
            }
        });

        this.selectCustomFontPagerAdapter = new SelectCustomFontPagerAdapter(this.getChildFragmentManager());
        mViewPager.setAdapter(selectCustomFontPagerAdapter);
        // A limit of 5 exceeds the at most two pages, so every tab fragment is created and kept
        // alive once the pager lays out. That keeps both child references available to the server
        // and download callbacks.
        mViewPager.setOffscreenPageLimit(5);
        // Tab labels come from the adapter's getPageTitle.
        tlMain.setupWithViewPager(mViewPager);
    }

    @Override
    protected void initializeVariables() {

    }


    protected void loadLatestFromServerIfRequiredAndShow() {

        final View pbLoading = rootView.findViewById(R.id.pbLoading);
        pbLoading.setVisibility(View.VISIBLE);
        // Every UI step in both callbacks is skipped once isActivityFinished reports true.
        CustomFontsManager.getAllAvailableCustomFontsToDownloadDataFromServer(getActivity(), new CustomFontsManager.GetAllAvailableCustomFontsToDownloadDataListener() {
            @Override
            public void onGetAllAvailableCustomFontsToDownloadDataListenerSuccessful(JSONObject allAvailbleCustomFontsToDownloadData) {
                if (!isActivityFinished()) {
                    pbLoading.setVisibility(View.GONE);
                    // The data is stored before the tabs are updated, so a tab whose view is made
                    // later reads it during its own setup.
                    BrowseNewFontsFragment.this.allAvailableCustomFontsToDownloadData = allAvailbleCustomFontsToDownloadData;
                    try {
                        if (browseNewLanguageFontsFragment != null) {
                            // getJSONArray throws if a key is missing. A missing "hindi" array
                            // therefore also skips the English update, because both calls share
                            // one try block.
                            browseNewLanguageFontsFragment.updateListView(allAvailbleCustomFontsToDownloadData.getJSONArray("hindi"));

                        }
                        if (browseNewEnglishFontsFragment != null) {
                            browseNewEnglishFontsFragment.updateListView(allAvailbleCustomFontsToDownloadData.getJSONArray("english"));
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }

            @Override
            public void onGetAllAvailableCustomFontsToDownloadDataListenerError(String errorMessage) {
                if (!isActivityFinished()) {
                    pbLoading.setVisibility(View.GONE);
                    FbbUtils.showShortToast(getActivity(), errorMessage);
                }
            }
        });

    }


    public interface BrowseNewFontsFragmentListener {
        public void onBrowseNewFontsFragmentDone();
    }

    /**
     * getCount returns 1 when the app is English-only and 2 otherwise. Titles then read "English"
     * for every position in English-only mode, or "OTHER" at position 0 and "English" at position
     * 1.
     */
    public class SelectCustomFontPagerAdapter extends FbbFragmentPagerAdapter {

        public SelectCustomFontPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String pageTitle = null;
            if (FbbApplication.isEnglishBasedVersionOnly()) {
                pageTitle = "English";
            } else {
                switch (position) {
                    case 0:
                        pageTitle = "OTHER";
                        break;
                    case 1:
                        pageTitle = "English";
                        break;
                    default:
                        pageTitle = "To Be Implemented";
                        break;
                }
            }

            return pageTitle;
        }

        @Override
        public FbbFragment getItem(int position) {
            // Each branch reuses the stored child fragment if one exists, so the references the
            // callbacks use are the same instances shown in the pager. Case 2 is never reached
            // while getCount returns at most 2.
            FbbFragment fragment = null;
            if (FbbApplication.isEnglishBasedVersionOnly()) {
                if (browseNewEnglishFontsFragment == null) {
                    browseNewEnglishFontsFragment = BrowseNewEnglishFontsFragment.newInstance(CustomFontLanguage.ENGLISH,BrowseNewFontsFragment.this);
                }
                fragment = browseNewEnglishFontsFragment;
            } else {
                switch (position) {

                    case 0:
                        if (browseNewLanguageFontsFragment == null) {
                            browseNewLanguageFontsFragment = BrowseNewLanguageFontsFragment.newInstance(CustomFontLanguage.HINDI,BrowseNewFontsFragment.this);
                        }
                        fragment = browseNewLanguageFontsFragment;

                        break;
                    case 1:
                        if (browseNewEnglishFontsFragment == null) {
                            browseNewEnglishFontsFragment = BrowseNewEnglishFontsFragment.newInstance(CustomFontLanguage.ENGLISH,BrowseNewFontsFragment.this);
                        }
                        fragment = browseNewEnglishFontsFragment;

                        break;
                    case 2:
                        fragment = null;

                        break;
                }
            }
            return fragment;
        }

        @Override
        public int getCount() {
            int count = 2;
            if (FbbApplication.isEnglishBasedVersionOnly()) {
                count = 1;
            }
            return count;
        }
    }


}
