/*
 * Runs the main screen: one tab per sticker pack, each tab a ManageSingleStickerPackFragment built
 * by a pager adapter from StickerPacksManager. From these tabs the user can rename packs, copy
 * stickers between packs, open the editor and send a pack to an external sticker app. Startup goes
 * from onCreate to a storage permission request, then FbbFileSystem initialization, and only then
 * initialize(), which builds the tabs once the content provider's matcher URIs are ready, or later
 * when a local broadcast announces them. Once the tabs exist, a background whitelist check stores
 * its results in a static list that each fragment reads when it loads or becomes selected. A
 * static interstitial ad is shared through showAdmobInterstitial, and notification extras on the
 * launch intent can open an update dialog.
 */
package brinofen.stickermakerwhatsapp.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cocosw.bottomsheet.BottomSheet;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import brinofen.stickermakerwhatsapp.R;
import brinofen.stickermakerwhatsapp.boilerplate.base.FbbAppCompatActivity;
import brinofen.stickermakerwhatsapp.boilerplate.base.FbbApplication;
import brinofen.stickermakerwhatsapp.boilerplate.base.FbbFragment;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbFileSystem;
import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbUtils;
import brinofen.stickermakerwhatsapp.boilerplate.utils.UserRegistrationManager;
import brinofen.stickermakerwhatsapp.boilerplate.widgets.drawerlayout.DrawerLayoutForPhotoView;
import brinofen.stickermakerwhatsapp.boilerplate.widgets.viewpager.FbbViewPager;
import brinofen.stickermakerwhatsapp.boilerplate.widgets.viewpager.adapters.FbbFragmentPagerAdapter;
import brinofen.stickermakerwhatsapp.image_editor.controllers.ErpUpdatesManager;
import brinofen.stickermakerwhatsapp.controllers.StickerPacksManager;
import brinofen.stickermakerwhatsapp.fragments.ErpUpdateFragment;
import brinofen.stickermakerwhatsapp.fragments.ManageSingleStickerPackFragment;
import brinofen.stickermakerwhatsapp.image_editor.activities.EditorActivity;
import brinofen.stickermakerwhatsapp.image_editor.controllers.ExportedEditorImagesManager;
import brinofen.stickermakerwhatsapp.image_editor.controllers.TrendingWorksManager;
import brinofen.stickermakerwhatsapp.image_editor.editor.EditorLayoutPreset;
import brinofen.stickermakerwhatsapp.image_editor.receivers.EveningAlarmReceiver;
import brinofen.stickermakerwhatsapp.models.ErpUpdate;
import brinofen.stickermakerwhatsapp.overseas.Sticker;
import brinofen.stickermakerwhatsapp.overseas.StickerContentProvider;
import brinofen.stickermakerwhatsapp.overseas.StickerPack;
import brinofen.stickermakerwhatsapp.overseas.WhitelistCheck;
import brinofen.stickermakerwhatsapp.presenters.SimpleShareMenuFactory;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Implements the fragment listener, so each tab's fragment calls back here for dialogs, editor
 * launches and the shared StickerPacksManager.
 */
public class MainActivity extends FbbAppCompatActivity implements ManageSingleStickerPackFragment.ManageSingleStickerPackFragmentListener {

	@Override
	protected void initialize() {
		// initializeVariables must run before initializeToolbar because the toolbar step uses
		// nvMain, which is found here.
		initializeVariables();
		initializeToolbar();
		// When the provider's URIs are not ready yet, matcherUriChangedBroadcastReceiver builds
		// the pager later; initializeViewPagers ignores repeat calls once mViewPager is set.
		if (StickerContentProvider.areMatcherUrisAdded) {
			initializeViewPagers();
		}
	}

	@Override
	public void onCreateNewStickerClicked(StickerPack stickerPack) {
		log("onCreateNewStickerClicked : " + stickerPack);
		try {
			showAgreeToUseLegalPurposesOnlyDialogAndOpenEditor(stickerPack);
		} catch (Exception e) {
			e.printStackTrace();
			openEditorActivity(EditorLayoutPreset.BASIC_IMAGE_SQUARE, stickerPack);
		}
	}

	@Override
	public void onEditStickerPackDisplayNameClicked(final StickerPack stickerPack) {
		log("onEditStickerPackDisplayNameClicked : " + stickerPack);
		try {
			getInputFromUserAndUpdateDisplayNameOfStickerPack(stickerPack);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onEditStickerPackPublishedNameClicked(final StickerPack stickerPack) {
		log("onEditStickerPackPublishedNameClicked : " + stickerPack);
		try {
			getInputFromUserAndUpdatePublisherNameOfStickerPack(stickerPack);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onAddToWhatsAppClicked(StickerPack stickerPack) {
		// The intent carries the pack identifier, the content provider authority and the pack
		// name; the other app's answer returns to onActivityResult under ADD_PACK.
		Intent intent = new Intent();
		intent.setAction("com.whatsapp.intent.action.ENABLE_STICKER_PACK");
		intent.putExtra(EXTRA_STICKER_PACK_ID, stickerPack.getIdentifier());
		intent.putExtra(EXTRA_STICKER_PACK_AUTHORITY, "brinofen.stickermakerwhatsapp.overseas.stickercontentprovider");
		intent.putExtra(EXTRA_STICKER_PACK_NAME, stickerPack.getName());
		try {
			startActivityForResult(intent, ADD_PACK);
		} catch (Exception e) {
			Toast.makeText(this, R.string.error_adding_sticker_pack, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public StickerPacksManager getStickerPacksManager() {
		return stickerPacksManager;
	}

	@Override
	public void onEditStickerClicked(StickerPack stickerPack, Sticker sticker) {
		// Uses the same request code as creating a new sticker, so onActivityResult handles both
		// results the same way.
		openEditorActivity(EditorLayoutPreset.BASIC_IMAGE_SQUARE, stickerPack, sticker);
	}

	@Override
	public void onCopyStickerClicked(StickerPack stickerPack, Sticker sticker) {
		verifyWithUserAndPasteStickerToNewStickerPack(sticker);
	}

	/**
	 * Set in onCreate before any pager work; the adapter constructor reads it to size and fill the
	 * tabs.
	 */
	StickerPacksManager stickerPacksManager;
	WhiteListCheckAsyncTask whiteListCheckAsyncTask;

	/**
	 * Request code matched in onActivityResult to handle the answer from the external sticker app.
	 */
	public static final int ADD_PACK = 200;
	public static final String EXTRA_STICKER_PACK_ID = "sticker_pack_id";
	public static final String EXTRA_STICKER_PACK_AUTHORITY = "sticker_pack_authority";
	public static final String EXTRA_STICKER_PACK_NAME = "sticker_pack_name";

	public static final String EXPORTED_EDITOR_IMAGE_ID = "EXPORTED_EDITOR_IMAGE_ID";
	/**
	 * Shared preferences key that remembers whether the user accepted the legal-use notice.
	 */
	private static String HAS_USER_AGREE_TO_USE_FOR_LEGAL_PURPOSES_ONLY = "HAS_USER_AGREE_TO_USE_FOR_LEGAL_PURPOSES_ONLY";

	/**
	 * Matched in onActivityResult, where its case does nothing.
	 */
	private final int REQUEST_CODE_FOR_PURCHASE_FLOW = 50505;

	/**
	 * Full-screen overlay that blocks touches while the file system initializes; looked up lazily
	 * in showViewForBlockingAllTouches.
	 */
	View flCustomLoadingScreenBasic;

	Toolbar tMain;
	ImageView imgUserProfilePicture, imgUserCoverPicture;
	TextView removeAdsButton;
	View admobAdViewPanelForActivity;
	TextView tvAdViewErrorMessage;
	LinearLayout admobAdViewPanelAdContainer;
	TabLayout tlMain;
	FbbViewPager mViewPager;
	/**
	 * Index i holds the fragment for the pack at index i of the manager's list, which is also
	 * pager position i.
	 */
	ArrayList<ManageSingleStickerPackFragment> manageSingleStickerPackFragments;
	MainActivityViewPagerAdapter mainActivityViewPagerAdapter;
	DrawerLayoutForPhotoView dlMain;
	NavigationView nvMain;
	ActionBarDrawerToggle abdtMain;
	ErpUpdateFragment erpUpdateFragment;

	/**
	 * Request code for both editor launches; the editor returns the new image id under
	 * EXPORTED_EDITOR_IMAGE_ID.
	 */
	private static final int START_NEW_EDITOR_INSTANCE = 2001;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

		// The new ad goes into the static field and is also remembered per instance, so onDestroy
		// can tell whether the shared ad is still this activity's; loadAdmobAd must come after,
		// since it loads from the static field.
		mInterstitialAdMob = showAdmobFullAd();
		interstitialAdOfThisActivity = mInterstitialAdMob;
		loadAdmobAd();

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		// stop keyboard from showing

		stickerPacksManager = StickerPacksManager.getInstance(getApplicationContext());
		// Rescheduling on every create is harmless because the alarm replaces the earlier one.
		scheduleEveningAlarm();
		// When a permission request is sent, onAllPermissionGranted runs later from
		// onRequestPermissionsResult with a null bundle instead of here.
		if (!showRequestPermissionIfRequired()) {
			onAllPermissionGranted(savedInstanceState);
		}
	}

	/**
	 * Sets the daily evening alarm that EveningAlarmReceiver handles. The same request code
	 * replaces the earlier alarm, so calling it on every start keeps a single schedule.
	 */
	private void scheduleEveningAlarm() {
		Calendar eveningTime = Calendar.getInstance();
		eveningTime.set(Calendar.HOUR_OF_DAY, 19);
		eveningTime.set(Calendar.MINUTE, 0);
		eveningTime.set(Calendar.SECOND, 0);
		// Example: at 20:30 today's 19:00 has passed, so the first trigger moves to 19:00
		// tomorrow; at 18:00 it stays today.
		if (eveningTime.getTimeInMillis() < System.currentTimeMillis()) {
			eveningTime.add(Calendar.DAY_OF_YEAR, 1);
		}
		PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), EveningAlarmReceiver.getRequestCode(),
				new Intent(getApplicationContext(), EveningAlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// Inexact repeating lets the system shift delivery to batch alarms, so the evening trigger
		// may arrive somewhat after 19:00.
		alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, eveningTime.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Covers the case where the activity is already running and a notification relaunches it
		// with new extras.
		showErpUpdateDialogIfComingFromNotification(intent);
	}

	// to avoid saving state or allowing state to be re-created
	@SuppressLint("MissingSuperCall")
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}

	/**
	 * Static, so the results survive across activity instances; stays null until the first
	 * whitelist check finishes, and both update methods skip their work while it is null.
	 */
	private static List<StickerPack> stickerPackListResultFromWhitelistQuery;

	protected void onAllPermissionGranted(final Bundle savedInstanceState) {

		FbbFileSystem.initialize(this, new FbbFileSystem.InitializeFileSystemListener() {

			@Override
			public void onStartAsyncTasks() {
				log("onStartAsyncTasks : ");
				// The overlay stays up while the file system's async tasks run, so the user cannot
				// touch half-initialized UI.
				showViewForBlockingAllTouches();
			}

			@Override
			public void onInitializeComplete(boolean isSuccessful, boolean isFirstTimeInitialize) {
				log("onInitializeComplete : " + isSuccessful + " | " + isFirstTimeInitialize);
				if (isSuccessful) {
					// On failure the overlay stays visible, but tapping it hides it through the
					// click listener set in showViewForBlockingAllTouches.
					hideViewForBlockingAllTouches(true);
				}
				// Runs whether or not initialization succeeded.
				initialize();
				FbbApplication.setAsLatestProfileDataCacheExpired();
				// Only when the bundle is null, which includes the call from
				// onRequestPermissionsResult, is the launch intent checked for a notification
				// update.
				if (savedInstanceState == null) {
					showErpUpdateDialogIfComingFromNotification(getIntent());
				}
			}
		});
	}

	/**
	 * Returns true when a request was sent, meaning the caller must wait for
	 * onRequestPermissionsResult, and false when both storage permissions are already granted.
	 */
	protected boolean showRequestPermissionIfRequired() {
		if (FbbApplication.arePermissionsAlreadyGranted(this)) {
			log("no need to show request permission dialog");
			return false;
		}
		String[] permissionsConsideredForAsking = {
				Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE,
		};
		log("asking for permissions : " + permissionsConsideredForAsking);
		ActivityCompat.requestPermissions(MainActivity.this, permissionsConsideredForAsking, PERMISSION_REQUEST_CODE);
		return true;
	}

	public static final int PERMISSION_REQUEST_CODE = 84;

	@Override
	public void onRequestPermissionsResult(int requestCode, final String[] permissions, final int[] grantResults) {
		log("onRequestPermissionsResult : " + requestCode + " || " + permissions + " || " + grantResults + " || " + grantResults.length);
		// A null array counts as denied. An empty array, delivered when the request is interrupted
		// or cancelled, also counts as denied.
		boolean isAllPermissionGranted = false;
		if (grantResults != null && grantResults.length > 0) {
			isAllPermissionGranted = true;
			// Any single denial fails the whole check. Example: results {GRANTED, DENIED} set the
			// flag back to false on the second entry and stop.
			for (int permissionGranted : grantResults) {
				if (permissionGranted != PackageManager.PERMISSION_GRANTED) {
					isAllPermissionGranted = false;
					break;
				}
			}
		}
		if (isAllPermissionGranted) {
			log(" per granted ");
			onAllPermissionGranted(null);
		} else {
			log(" per denied ");
			try {
				FbbUtils.createSimpleAlertDialog(
						this,
						"Permission Not Granted",
						"App can't work without the requested permissions.",
						false,
						"Retry",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Retry sends the request again and the answer comes back to this
								// same method; Exit finishes the activity.
								showRequestPermissionIfRequired();
							}
						},
						"Exit",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						}
				).show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void initializeVariables() {

		nvMain = (NavigationView) findViewById(R.id.nvMain);

		// Selecting any drawer item only closes the drawer; returning true marks the item as
		// selected.
		nvMain.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
			@Override
			public boolean onNavigationItemSelected(MenuItem menuItem) {
				dlMain.closeDrawers();
				return true;
			}
		});
	}

	@Override
	protected void initializeToolbar() {
		tMain = (Toolbar) findViewById(R.id.tMain);
		tlMain = (TabLayout) findViewById(R.id.tlMain);

		// Must precede getSupportActionBar below, which returns the toolbar only after it is set
		// as the action bar.
		setSupportActionBar(tMain);

		dlMain = (DrawerLayoutForPhotoView) findViewById(R.id.dlMain);

		abdtMain = new ActionBarDrawerToggle(
				this,
				dlMain,
				tMain,
				R.string.navigation_drawer_open,
				R.string.navigation_drawer_close);

		dlMain.setDrawerListener(abdtMain);
		// Makes the hamburger icon match the drawer's current open or closed state.
		abdtMain.syncState();

		getSupportActionBar().setTitle(getResources().getString(R.string.app_name));

		// Added beside the toggle, which keeps tracking the drawer for the hamburger icon.
		dlMain.addDrawerListener(new DrawerLayout.DrawerListener() {
			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {

			}

			@Override
			public void onDrawerOpened(View drawerView) {
				// Checked on every opening, so removing interstitials while the app runs hides the
				// premium item at the next opening; nothing here makes it visible again.
				if (UserRegistrationManager.getInstance(getApplicationContext()).isInterstitialRemoved()) {
					nvMain.getMenu().findItem(R.id.menuBuyPremiumAndRemoveAds).setVisible(false);
				}
		    }

			@Override
			public void onDrawerClosed(View drawerView) {
			}

			@Override
			public void onDrawerStateChanged(int newState) {

		    }
		});

		/*Cover Image*/
		imgUserCoverPicture = (ImageView) findViewById(R.id.imgUserCoverPicture);

	}



	@Override
	protected void onDestroy() {
		super.onDestroy();
		dismissProgressDialog();
		// The shared ad is released only when it still belongs to this activity.
		if (mInterstitialAdMob == interstitialAdOfThisActivity) {
			mInterstitialAdMob = null;
		}
	}

	boolean exitAppOnBackPress = false;

	@Override
	public void onBackPressed() {
		// An open drawer takes the back press first, so closing it never counts toward exiting.
		if (dlMain.isDrawerOpen(nvMain)) {
			dlMain.closeDrawer(nvMain);
		} else {
			// Two presses within 2000 ms exit with RESULT_CANCELED. Example: press at 0 ms sets
			// the flag and shows the toast, a press at 1500 ms finishes, but a press at 2500 ms
			// only shows the toast again.
			if (exitAppOnBackPress) {
				setResult(RESULT_CANCELED);
				finish();
			} else {
				FbbUtils.showShortToast(getApplicationContext(), "Press back again to exit");
				exitAppOnBackPress = true;
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						exitAppOnBackPress = false;
						isFinishing();
					}
				}, 2000);
			}
		}
	}

	@Override
	protected void initializeViewPagers() {
		// The null check makes this a no-op after the first build, since both initialize and the
		// broadcast receiver may call it.
		if(mViewPager == null) {
			mViewPager = (FbbViewPager) findViewById(R.id.mainActivityViewPager);
			mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
				@Override
				public void onPageSelected(int position) {
					onViewPagerPageChanged(position);
				}
			});
			// The adapter constructor creates every tab's fragment and replaces
			// manageSingleStickerPackFragments, so stickerPacksManager must already be set.
			mainActivityViewPagerAdapter = new MainActivityViewPagerAdapter(getSupportFragmentManager());
			mViewPager.setAdapter(mainActivityViewPagerAdapter);
			// Keeps up to ten pages on each side of the current one attached, so neighbouring tabs
			// keep their views while swiping.
			mViewPager.setOffscreenPageLimit(10);
			tlMain.setupWithViewPager(mViewPager);
			mViewPager.setCurrentItem(0);
			// The 500 ms delay lets the pager attach its first page before the selected fragment
			// is used; the whitelist check and trending fetch start only after that.
			mViewPager.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Asks the first tab to convert any pending exported editor image; the
					// returned flag is only logged.
					log("requireConversion : " + getSelectedManageSingleStickerPackFragment().convertPendingExportedEditorImageToWebpIfNecessary());
					doWhitelistCheck();
					doTriggerGetTrendingWorks();
				}
			}, 500);
		}
	}

	private void onViewPagerPageChanged(final int newPosition) {
		// Re-applies the cached whitelist result to whichever fragment just became selected.
		updateManageSingleStickerPackFragmentUiIfRequired();
	}

	/**
	 * Builds all fragments in the constructor and hands out those same instances, so the
	 * activity's list and the pager always refer to the same objects.
	 */
	public class MainActivityViewPagerAdapter extends FbbFragmentPagerAdapter {

		public MainActivityViewPagerAdapter(FragmentManager manager) {
			super(manager);
			manageSingleStickerPackFragments = new ArrayList<>();
			// getCount comes from the manager's pack count, and index i also reads the pack list,
			// so that count must not exceed the list size.
			for (int i = 0; i < getCount(); i++) {
				manageSingleStickerPackFragments.add(ManageSingleStickerPackFragment.newInstance(stickerPacksManager.getStickerPackList().get(i), MainActivity.this));
			}
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Tab titles come from each fragment's pack display name.
			return manageSingleStickerPackFragments.get(position).getStickerPackDisplayName();
		}

		@Override
		public FbbFragment getItem(int position) {
			if (manageSingleStickerPackFragments.size() <= position) {
				log("Position is bigger than expected");
			}
			FbbFragment fragment = manageSingleStickerPackFragments.get(position);
			putFragmentToCache(position, fragment);
			return fragment;
		}

		@Override
		public int getCount() {
			return stickerPacksManager.getNumberOfStickerPacks();
		}

	}

	public void verifyWithUserAndPasteStickerToNewStickerPack (final Sticker originalSticker) {
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
		builder.setTitle("Paste To :-");
		final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_singlechoice);
		// Names are added in list order, so the clicked row index `which` matches the pack at the
		// same index; the current pack is listed too.
		for (StickerPack stickerPack : stickerPacksManager.getStickerPackList()) {
			arrayAdapter.add(stickerPack.getName());
		}
		builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Re-reads the manager's list at click time, relying on it not having changed
				// while the dialog was open.
				final StickerPack stickerPackToAddStickerTo = (StickerPack) stickerPacksManager.getStickerPackList().get(which);
				dialog.dismiss();
				doCopyStickerToNewStickerPack(originalSticker, stickerPackToAddStickerTo);
			}
		});
		builder.show();
	}

	public void doCopyStickerToNewStickerPack (final Sticker originalSticker, final StickerPack targetStickerPack) {
		// The copy runs asynchronously; on success the target tab's fragment, found by pack id, is
		// told about the copied sticker, while errors are only logged.
		ExportedEditorImagesManager.getInstance(getApplicationContext()).copySingleExportedEditorImageAsync(originalSticker, targetStickerPack, new ExportedEditorImagesManager.CopySingleExportedEditorImageListener() {
			@Override
			public void onExportedEditorImageCopySuccessful() {
				log("onExportedEditorImageCopySuccessful : " + originalSticker);
				// getManageSingleStickerPackFragment returns null when no tab has this pack id.
				getManageSingleStickerPackFragment(targetStickerPack.getId()).handleNewStickerCopiedToStickerPack(originalSticker);
			}

			@Override
			public void onExportedEditorImageCopyError() {
				log("onExportedEditorImageCopyError : " + originalSticker);
			}
		});
	}

	public void getInputFromUserAndUpdatePublisherNameOfStickerPack (final StickerPack stickerPack) {

		android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(this);

		alertDialogBuilder.setMessage("Change Name");
		alertDialogBuilder.setTitle("Enter new publisher name : ");

		View layoutView = getLayoutInflater().inflate(R.layout.alert_change_sticker_pack_display_name, null);
		alertDialogBuilder.setView(layoutView);

		final EditText edittext = (EditText) layoutView.findViewById(R.id.etStickerPackDisplayName);
		// Pre-fills the field with the current publisher so the user edits rather than retypes.
		edittext.setText(stickerPack.getPublisher());

		alertDialogBuilder.setPositiveButton("Update",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {
						String newPublishedName = edittext.getText().toString();
						// Accepts lengths 4 to 20 inclusive, and the change goes to the fragment
						// on the current tab. Example: "Bob" (3) is rejected, a toast shows, and
						// after 300 ms the dialog reopens with the stored publisher rather than
						// the typed text.
						if (newPublishedName.length() >= 4 && newPublishedName.length() <= 20) {
							getSelectedManageSingleStickerPackFragment().updateStickerPackPublisherName(newPublishedName);
						} else {
							FbbUtils.showShortToast(getApplicationContext(), "Publisher Name should be between 4 - 20 Characters");
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									getInputFromUserAndUpdatePublisherNameOfStickerPack(stickerPack);
								}
							}, 300);
						}
					}
				});

		alertDialogBuilder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}

				});

		android.app.AlertDialog alertDialog = alertDialogBuilder.create();

		// Opens the keyboard with the dialog, since the activity window was set to keep it hidden.
		alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		alertDialog.show();
	}

	public void getInputFromUserAndUpdateDisplayNameOfStickerPack (final StickerPack stickerPack) {

		android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(this);

		alertDialogBuilder.setMessage("Change Name");
		alertDialogBuilder.setTitle("Enter new display name : ");

		View layoutView = getLayoutInflater().inflate(R.layout.alert_change_sticker_pack_display_name, null);
		alertDialogBuilder.setView(layoutView);

		final EditText edittext = (EditText) layoutView.findViewById(R.id.etStickerPackDisplayName);
		// Reuses the same layout as the publisher dialog, pre-filled with the pack's name.
		edittext.setText(stickerPack.getName());

		alertDialogBuilder.setPositiveButton("Update",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {
						String newDisplayName = edittext.getText().toString();
						if (newDisplayName.length() >= 4 && newDisplayName.length() <= 20) {
							// The tab label changes only when the fragment reports the update
							// succeeded; the current pager item is the tab of that same selected
							// fragment.
							if (getSelectedManageSingleStickerPackFragment().updateStickerPackDisplayName(newDisplayName)) {
								tlMain.getTabAt(mViewPager.getCurrentItem()).setText(newDisplayName);
							}
						} else {
							FbbUtils.showShortToast(getApplicationContext(), "Display Name should be between 4 - 20 Characters");
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									getInputFromUserAndUpdateDisplayNameOfStickerPack(stickerPack);
								}
							}, 300);
						}
					}
				});

		alertDialogBuilder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}

				});

		android.app.AlertDialog alertDialog = alertDialogBuilder.create();

		alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		alertDialog.show();
	}

	private void showAgreeToUseLegalPurposesOnlyDialogAndOpenEditor(final StickerPack stickerPack) {
		// Once accepted, the flag is stored, so later calls go straight to the editor without the
		// notice.
		boolean hasUserAgreedAlready = FbbUtils.getBooleanFromSharedPreferences(this, HAS_USER_AGREE_TO_USE_FOR_LEGAL_PURPOSES_ONLY, false);
		if (hasUserAgreedAlready) {
			openEditorActivity(EditorLayoutPreset.BASIC_IMAGE_SQUARE, stickerPack);
		} else {
			String infoText = "When creating/editing sticker, please make sure that you own the rights of the image/content that you are using. " +
					"You are not allowed to use this app to create illegal/violent stickers. You can read more about our terms/policy at " +
					getString(R.string.usageTermsWebsite) +
					"\nThank you for playing fair.";
			// The notice text is set through a custom TextView below so Linkify can turn the terms
			// URL into a clickable link.
			AlertDialog.Builder builderDialog = FbbUtils.createSimpleAlertDialog(
					this,
					"Please Note",
					" ",
					false,
					"Accept",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							FbbUtils.saveToSharedPreferences(MainActivity.this,
									HAS_USER_AGREE_TO_USE_FOR_LEGAL_PURPOSES_ONLY,
									true);
							openEditorActivity(EditorLayoutPreset.BASIC_IMAGE_SQUARE, stickerPack);
						}
					},
					"Decline",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Decline saves nothing and opens nothing, so the notice appears again
							// on the next attempt.
							log("Cancel clicked : delete image here or do some other logic");
						}
					});

			TextView infoTextView = new TextView(this);
			infoTextView.setTextSize(14);
			// Left and right padding are 30 dp, top is 10 dp and bottom is 10 raw pixels.
			infoTextView.setPadding(FbbUtils.convertDpToPixels(this, 30),
									FbbUtils.convertDpToPixels(this, 10),
									FbbUtils.convertDpToPixels(this, 30),
									10);
			infoTextView.setTextColor(getResources().getColor(R.color.primary_text));
			final SpannableString s = new SpannableString(infoText);
			Linkify.addLinks(s, Linkify.WEB_URLS);
			infoTextView.setText(s);
			// Without LinkMovementMethod the linkified URL would be styled but taps on it would
			// not open it.
			infoTextView.setMovementMethod(LinkMovementMethod.getInstance());
			infoTextView.setLinksClickable(true);
			builderDialog.setView(infoTextView);
			builderDialog.show();
		}
	}

	@Override
	public void onManageSingleStickerPackLoadComplete(ManageSingleStickerPackFragment manageSingleStickerPackFragment) {
		// Called by a fragment once loaded; applies the cached whitelist flag for its pack id, and
		// does nothing if the check has not finished yet.
		if (manageSingleStickerPackFragment != null && stickerPackListResultFromWhitelistQuery != null) {
			for (StickerPack stickerPack : stickerPackListResultFromWhitelistQuery) {
				if (stickerPack.getId() == manageSingleStickerPackFragment.getStickerPackId()) {
					manageSingleStickerPackFragment.setStickerPackAsWhitelisted(stickerPack.getIsWhitelisted());
					break;
				}
			}
		}
	}

	public void updateManageSingleStickerPackFragmentUiIfRequired() {
		ManageSingleStickerPackFragment manageSingleStickerPackFragment = getSelectedManageSingleStickerPackFragment();
		// Same matching as onManageSingleStickerPackLoadComplete, but for the selected tab only;
		// other tabs pick up the result when they load or become selected.
		if (manageSingleStickerPackFragment != null && stickerPackListResultFromWhitelistQuery != null) {
			for (StickerPack stickerPack : stickerPackListResultFromWhitelistQuery) {
				if (stickerPack.getId() == manageSingleStickerPackFragment.getStickerPackId()) {
					manageSingleStickerPackFragment.setStickerPackAsWhitelisted(stickerPack.getIsWhitelisted());
					break;
				}
			}
		}
	}

	public void updateAllMangeSingleStickerPackFragments(List<StickerPack> stickerPackListResultFromWhitelistQuery) {
		// The log reads element 0, so an empty list throws here; onPostExecute catches that.
		log("updateAllMangeSingleStickerPackFragments : " + stickerPackListResultFromWhitelistQuery.get(0).toFriendlyString());
		// Stores the result statically and refreshes only the selected tab right away.
		MainActivity.stickerPackListResultFromWhitelistQuery = stickerPackListResultFromWhitelistQuery;
		updateManageSingleStickerPackFragmentUiIfRequired();
	}

	public ManageSingleStickerPackFragment getManageSingleStickerPackFragment(int stickerPackId) {
		// Linear search by pack id over the tab fragments; returns null when no tab matches.
		int iterationIndex = -1;
		for (ManageSingleStickerPackFragment manageSingleStickerPackFragment : manageSingleStickerPackFragments) {
			iterationIndex++;
			if (manageSingleStickerPackFragment.getStickerPackId() == stickerPackId) {
				return manageSingleStickerPackFragments.get(iterationIndex);
			}
		}
		return null;
	}

	public ManageSingleStickerPackFragment getSelectedManageSingleStickerPackFragment() {
		// Requires the pager and fragment list to be built; the pager position indexes the list
		// directly because the adapter built it in position order.
		return manageSingleStickerPackFragments.get(mViewPager.getCurrentItem());
	}

	/**
	 * Extras keys read by showErpUpdateDialogIfComingFromNotification from a notification's
	 * intent.
	 */
	public static final String INCOMING_ERP_UPDATE_ID = "INCOMING_ERP_UPDATE_ID";
	public static final String INCOMING_ERP_UPDATE_TIMING_METHOD = "INCOMING_ERP_UPDATE_TIMING_METHOD";
	public static final String NEW_ERP_UPDATE_SHOWING_NOTIFICATION = "NEW_ERP_UPDATE_SHOWING_NOTIFICATION";
	/**
	 * Only the presence of INCOMING_ERP_UPDATE_ID (or, for daily updates,
	 * INCOMING_ERP_UPDATE_TIMING_METHOD) matters. The dialog shows the manager's current
	 * update, and the id itself is only logged. Returns true when a dialog was triggered.
	 */
	private boolean showErpUpdateDialogIfComingFromNotification(Intent intent) {
		log("showErpUpdateDialogIfComingFromNotification");
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			log("showErpUpdateDialogIfComingFromNotification bundle : " + bundle);
			if (bundle != null && (bundle.containsKey(INCOMING_ERP_UPDATE_ID) || bundle.containsKey(INCOMING_ERP_UPDATE_TIMING_METHOD))) {
				// Shows whichever update the manager holds now, not one looked up by the intent's
				// id.
				ErpUpdate receivedErpUpdate = ErpUpdatesManager.getInstance(MainActivity.this).getCurrentErpUpdate();
				MainActivity.this.showErpUpdateDialog(receivedErpUpdate);
				log("Received : for " + bundle.getLong(INCOMING_ERP_UPDATE_ID));
				return true;
			}
		}
		return false;
	}

	public void showErpUpdateDialog(final ErpUpdate erpUpdate) {
		log("showErpUpdateDialog : " + erpUpdate);
		// A null update does nothing; an update flagged for direct action runs it without any
		// dialog.
		if (erpUpdate != null) {
			if (erpUpdate.doActionDirectly()) {
				doErpUpdateAction(erpUpdate);
			} else {
				// The fragment is kept after it is first created, so later calls on this activity
				// instance create no new dialog.
				if (erpUpdateFragment == null) {
					erpUpdateFragment =  ErpUpdateFragment.newInstance(erpUpdate, new ErpUpdateFragment.ErpUpdateFragmentListener() {
						@Override
						public void onErpUpdatePrimaryActionClicked(ErpUpdate erpUpdate) {
							log("onErpUpdatePrimaryActionClicked : " + erpUpdate);
							doErpUpdateAction(erpUpdate);
						}

						@Override
						public void onErpUpdateShareClicked(ErpUpdate erpUpdate) {
							log("onErpUpdateShareClicked : " + erpUpdate);
							doErpUpdateShare(erpUpdate);
						}

						@Override
						public void onErpUpdateActionCancelled() {
							log("onErpUpdateActionCancelled ");
						}
					});
					erpUpdateFragment.show(getSupportFragmentManager(), "fragment_erp_update");
				}
			}
		}
	}

	private void doErpUpdateShare(final ErpUpdate erpUpdate) {
		// The sheet's menu starts empty and is filled with share targets just before showing;
		// clicks map the item id back to a share entry.
		BottomSheet dialogFragment = new BottomSheet.Builder(this).sheet(R.menu.empty_menu).listener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				if (erpUpdate != null) {
					log("onMenuItemClick : " + item.getItemId() + "," + "," + item.getTitle() + " --- " + String.valueOf(erpUpdate));
					SimpleShareMenuFactory.ShareMenuEntry shareMenuEntry = SimpleShareMenuFactory.getShareMenuEntry(item.getItemId());
					if (shareMenuEntry != null) {
						// Entries handled inside the app go through handleShareClickForImage; the
						// rest use shareImage, both with the update's image path and message.
						if (shareMenuEntry.isHandledWithinWhatsTools) {
							shareMenuEntry.handleShareClickForImage(getApplicationContext(), erpUpdate.getOriginalImageFile().getAbsolutePath(), erpUpdate.getSharingMessage(), true);
						} else {
							shareMenuEntry.shareImage(getApplicationContext(), erpUpdate.getOriginalImageFile().getAbsolutePath(), erpUpdate.getSharingMessage(), true);
						}
					}
				}
				// Returns true even for unknown ids, so the click counts as consumed.
				return true;
			}
		}).title("Share").build();
		SimpleShareMenuFactory.populateMenuObject(getApplicationContext(), dialogFragment.getMenu());
		dialogFragment.show();
	}

	private void doErpUpdateAction(ErpUpdate erpUpdate) {
		// Only the browser and Play Store types lead to an action; every other type is only
		// logged.
		switch (erpUpdate.getType()) {
			case OPEN_CUSTOM_WEBSITE_IN_BROWSER:
				FbbUtils.openWebsiteInBrowser(getApplicationContext(), erpUpdate.getWebsiteLinkToOpen());
				break;
			case OPEN_CUSTOM_APP_IN_PLAY_STORE:
				FbbUtils.openGooglePlayListingOfApplication(getApplicationContext(), erpUpdate.getAppPackageNameToOpen());
				break;
			default:
				log("doErpUpdateAction : default ");
				break;
		}
	}

	private void openEditorActivity(EditorLayoutPreset editorLayoutPreset, StickerPack stickerPack) {
		startActivityForResult(EditorActivity.getIntentToStart(this, editorLayoutPreset, stickerPack), START_NEW_EDITOR_INSTANCE);
	}

	private void openEditorActivity(EditorLayoutPreset editorLayoutPreset, StickerPack stickerPackToAddStickerTo, Sticker originalStickerForEditing) {
		// Unlike the create variant, editing an existing sticker also shows the interstitial, but
		// only if one is already loaded.
		startActivityForResult(EditorActivity.getIntentToStart(this, editorLayoutPreset, stickerPackToAddStickerTo, originalStickerForEditing), START_NEW_EDITOR_INSTANCE);
		showAdmobInterstitial();
	}

	protected void showViewForBlockingAllTouches() {
		if (flCustomLoadingScreenBasic == null) {
			flCustomLoadingScreenBasic = findViewById(R.id.flCustomLoadingScreenBasic);
			// Tapping the overlay hides it, so the user is not stuck if initialization never
			// reports success.
			flCustomLoadingScreenBasic.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					hideViewForBlockingAllTouches();
				}
			});
		}

		try {
			flCustomLoadingScreenBasic.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void hideViewForBlockingAllTouches(boolean showAnimation) {
		if (flCustomLoadingScreenBasic != null) {
			/*Posting to the view so that hiding happens on the UI thread. */
			flCustomLoadingScreenBasic.post(new Runnable() {
				@Override
				public void run() {
					hideViewForBlockingAllTouches();
				}
			});
		}
	}

	protected void hideViewForBlockingAllTouches() {
		if (flCustomLoadingScreenBasic != null) {
			try {
				// Visibility is checked again inside the posted run because another call may have
				// hidden the overlay between posting and running.
				if (flCustomLoadingScreenBasic.getVisibility() != View.GONE) {
					flCustomLoadingScreenBasic.post(new Runnable() {
						@Override
						public void run() {
							try {
								if (flCustomLoadingScreenBasic.getVisibility() != View.GONE) {
									flCustomLoadingScreenBasic.setVisibility(View.GONE);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case START_NEW_EDITOR_INSTANCE: {
				// Yields -1 when the editor returned no data or no id, for example when it was
				// cancelled, and then nothing is forwarded.
				long newExportedEditorImageId = data == null ? -1 : data.getLongExtra(EXPORTED_EDITOR_IMAGE_ID, -1);
				if (newExportedEditorImageId > -1) {
					// The new image goes to the selected tab, since the editor was opened from
					// that tab.
					getSelectedManageSingleStickerPackFragment().onNewExportedEditorImageCreated(
							ExportedEditorImagesManager.getInstance(getApplicationContext()).getExportedEditorImageFromId(newExportedEditorImageId));
				}
				break;
			}
			case ADD_PACK: {
				// A cancelled result with data carries an optional validation_error that is only
				// logged; a cancelled result without data does nothing.
				if (resultCode == RESULT_CANCELED && data != null) {
					final String validationError = data.getStringExtra("validation_error");
					if (validationError != null) {
						log("Validation failed:" + validationError);
					}
				} else {
					// Any result other than cancelled marks the current tab's pack as whitelisted,
					// unless the activity is finishing.
					if (resultCode != RESULT_CANCELED) {
						if (!isFinishing()) {
							getSelectedManageSingleStickerPackFragment().setStickerPackAsWhitelisted(true);
						}
					}
				}
				break;
			}
			case REQUEST_CODE_FOR_PURCHASE_FLOW: {
				break;
			}
		}

	}

	/**
	 * Builds the pager once the provider announces its matcher URIs, for the case where they were
	 * not ready when initialize ran.
	 */
	private BroadcastReceiver matcherUriChangedBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			log("matcherUriChangedBroadcastReceiver onReceive : " + intent.getExtras());
			if (StickerContentProvider.areMatcherUrisAdded) {
				initializeViewPagers();
			}
		}
	};

	@Override
	protected void onStart() {
		super.onStart();
		// Registered only between onStart and onStop, so broadcasts sent while the activity is
		// stopped are not received.
		LocalBroadcastManager.getInstance(this).registerReceiver(
				matcherUriChangedBroadcastReceiver,
				new IntentFilter("MATCHER_URIS_ADDED_BROADCAST_TAG"));
	}

	@Override
	protected void onStop() {
		super.onStop();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				matcherUriChangedBroadcastReceiver);
	}

	private static final long SPLASH_SCREEN_DURATION = 1500;

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onPostResume() {
		super.onPostResume();
	}

	private void doTriggerGetTrendingWorks() {
		// Starts a fetch of trending works with no filters, all-time range and favourites first;
		// here the result is only logged.
		TrendingWorksManager.getInstance(getApplicationContext()).getAllTrendingWorksFromServer(
				new ArrayList<>(),
				TrendingWorksManager.FilterDateRange.ALL_TIME,
				TrendingWorksManager.OrderByType.FAVORITES_FIRST,
				true,
				new TrendingWorksManager.GetAllTrendingWorksListener() {
					@Override
					public void onGetAllTrendingWorksSuccessful() {
						log("onGetAllTrendingWorksSuccessful ");
					}

					@Override
					public void onGetAllTrendingWorksError(String errorMessage) {
						log("onGetAllTrendingWorksError : " + errorMessage);
					}
				}
		);
	}

	private void doWhitelistCheck() {
		// Runs only with storage permissions granted, starting a new task on each call.
		if (FbbApplication.arePermissionsAlreadyGranted(getApplicationContext())) {
			whiteListCheckAsyncTask = new WhiteListCheckAsyncTask(this);
			whiteListCheckAsyncTask.execute();
		}
	}

	/**
	 * Static so showAdmobInterstitial can be called without an instance; every new MainActivity
	 * replaces it in onCreate.
	 */
	private static InterstitialAd mInterstitialAdMob;
	private InterstitialAd interstitialAdOfThisActivity;
	public static boolean isAdmobInterstitialAdOpenedOnce = false;

	/**
	 * Creates and configures an interstitial without loading or showing it; reloading in
	 * onAdClosed keeps a fresh ad ready after each showing.
	 */
	public InterstitialAd showAdmobFullAd() {
		final InterstitialAd interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId(getString(R.string.AdMob_InterstitialAd));

		interstitialAd.setAdListener(new AdListener() {
			public void onAdLoaded() {
			}

			public void onAdOpened() {
			}

			public void onAdClosed() {
				loadAdmobAd();
			}
		});
		return interstitialAd;
	}

	public void loadAdmobAd() {
		// Loads into the static field, so that field must be set before this runs.
		mInterstitialAdMob.loadAd(new AdRequest.Builder().build());
	}

	public static void showAdmobInterstitial() {
		// Does nothing when no ad exists or none has finished loading, so callers never wait for
		// an ad.
		if (mInterstitialAdMob != null) {
			if (mInterstitialAdMob.isLoaded()) {
				mInterstitialAdMob.show();
			}
		}
	}

	/**
	 * Checks in the background whether each pack is whitelisted and hands the result to the
	 * activity on the UI thread.
	 */
	static class WhiteListCheckAsyncTask extends AsyncTask<List<StickerPack>, Void, List<StickerPack>> {
		MainActivity mainActivity;

		WhiteListCheckAsyncTask(MainActivity mainActivity) {
			this.mainActivity = mainActivity;
		}

		@SafeVarargs
		@Override
		protected final List<StickerPack> doInBackground(List<StickerPack>... lists) {
			try {
				// Writes each flag into the manager's own StickerPack objects and returns that
				// same list; any exception yields null, which onPostExecute ignores.
				List<StickerPack> stickerPackList = mainActivity.stickerPacksManager.getStickerPackList();
				for (StickerPack stickerPack : stickerPackList) {
					stickerPack.setIsWhitelisted(WhitelistCheck.isWhitelisted(mainActivity, stickerPack.getIdentifier()));
				}
				return stickerPackList;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(List<StickerPack> stickerPackList) {
			// Skips the update when the activity is finishing or the check failed.
			if (mainActivity != null && !mainActivity.isFinishing() && stickerPackList != null) {
				try {
					mainActivity.updateAllMangeSingleStickerPackFragments(stickerPackList);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
