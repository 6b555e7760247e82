/*
 * Hosts the start screen: a button that opens MainActivity and then shows an AdMob interstitial if
 * one is loaded, and a grid of other apps whose list comes from a server and is cached in
 * preferences. setAppInList decides from the stored fetch time whether to use the cached JSON or
 * fetch again. A successful fetch saves the JSON and the time, then reruns setAppInList, which now
 * reads the fresh cache and fills the grid. The three static lists are shared by index between the
 * adapter and the click handler. Pressing back shows a rating dialog until a rating is submitted,
 * then opens Back_Activity.
 */
package brinofen.stickermakerwhatsapp.Sub;

import android.Manifest;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import brinofen.stickermakerwhatsapp.R;
import brinofen.stickermakerwhatsapp.Sub.ratting.AppPrefs;
import brinofen.stickermakerwhatsapp.Sub.ratting.RatingDialog;
import brinofen.stickermakerwhatsapp.Sub.server_data.AppList_Adapter_splash1;
import brinofen.stickermakerwhatsapp.Sub.server_data.CallAPI;
import brinofen.stickermakerwhatsapp.Sub.server_data.Glob;
import brinofen.stickermakerwhatsapp.Sub.server_data.PreferencesUtils;
import brinofen.stickermakerwhatsapp.activities.MainActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Starter_Activity extends AppCompatActivity {
    /**
     * Set to this instance in onCreate; a later creation overwrites it.
     */
    public static AppCompatActivity activity;
    Button start;
    GridView splash_app;
    /**
     * Whole hours since the last successful app-list fetch, truncated toward zero; reset to 0 when
     * either timestamp fails to parse.
     */
    private int totalHours;
    private long diffMills = 0;
    /**
     * Set once a fetch succeeds, so showMoreApps does not fetch again when the saved response is
     * empty or an empty array.
     */
    private boolean isAlreadyCall = false;
    private PreferencesUtils pref;
    /**
     * Parallel lists: entry i of each describes the same app; filled in showMoreApps and read by
     * grid position in the click handler.
     */
    public static ArrayList<String> listIcon = new ArrayList<>();
    public static ArrayList<String> listName = new ArrayList<>();
    public static ArrayList<String> listUrl = new ArrayList<>();
    private InterstitialAd mInterstitialAdMob;
    AppPrefs objPref;
    /**
     * Last rating reported by onRatingChanged; starts at 5 so a submit with no reported change
     * counts as a high rating.
     */
    float finalratings = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_starter_);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The ad object must exist before loadAdmobAd, which loads into this field.
        mInterstitialAdMob = showAdmobFullAd();
        loadAdmobAd();
        activity = Starter_Activity.this;
        objPref = new AppPrefs(Starter_Activity.this);
        pref = PreferencesUtils.getInstance(this);
        bindview();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On API 23 and up, asks for all three permissions with request code 10 if any one is
            // not yet granted; the app list load below runs whatever the answer.
            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 10);
            }
        }

        setAppInList();
    }

    private void bindview() {
        start = (Button) findViewById(R.id.start);
        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The interstitial is tried after MainActivity is started; if none is loaded the
                // click only opens MainActivity.
                startActivity(new Intent(Starter_Activity.this, MainActivity.class));
                showAdmobInterstitial();
            }
        });
        splash_app = (GridView) findViewById(R.id.splash_app);
    }

    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // Counts a network that is still connecting as online, so a fetch may be tried before the
        // link is fully up.
        return (netInfo != null && netInfo.isConnectedOrConnecting());
    }

    public InterstitialAd showAdmobFullAd() {
        InterstitialAd interstitialAdMob = new InterstitialAd(Starter_Activity.this);
        interstitialAdMob.setAdUnitId(getString(R.string.AdMob_InterstitialAd));
        interstitialAdMob.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Code to be executed when an ad finishes loading.
            }

            @Override
            public void onAdOpened() {
                // Code to be executed when the ad is opened.
            }

            // Starts loading the next ad after each close, so a later start click can show one
            // again.
            @Override
            public void onAdClosed() {
                // Code to be executed when the interstitial ad is closed.
                loadAdmobAd();
            }
        });
        return interstitialAdMob;
    }

    public void loadAdmobAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAdMob.loadAd(adRequest);
    }

    private void showAdmobInterstitial() {
        if (mInterstitialAdMob != null && mInterstitialAdMob.isLoaded()) {
            mInterstitialAdMob.show();
        }
    }

    private void setAppInList() {
        Calendar calendar = Calendar.getInstance();
        // Same pattern as setTimeForApp, so the stored time string can be parsed back here.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        String date = dateFormat.format(calendar.getTime());
        String date2 = pref.getPrefString("time_of_get_app_splash");
        try {
            // Despite the names, oldDate is now and currentDate is the saved fetch time, so
            // diffMills is the age of the cache. Example: saved 10:00:00, now 13:30:00 gives
            // 12,600,000 ms, which divides to 3 hours.
            Date oldDate = dateFormat.parse(date);
            Date currentDate = dateFormat.parse(date2);
            diffMills = oldDate.getTime() - currentDate.getTime();
            totalHours = (int) ((diffMills) / (60 * 60 * 1000));
        } catch (Exception exp) {
            exp.printStackTrace();
            totalHours = 0;
        }

        // A cache younger than six hours is used as is; an older one, or a negative age from a
        // clock set back, triggers a fetch when online, and offline the stale cache is still
        // shown.
        if (totalHours >= 0 && totalHours < 6) {
            showMoreApps();
        } else {
            if (isOnline()) {
                callApiForApplist();
            } else {
                showMoreApps();
            }
        }
    }

    private void showMoreApps() {
        // Expects a JSON array of objects, each with app_name, url and app_img fields; a missing
        // field throws JSONException, and the adapter is then not set.
        String jsonApps = pref.getPrefString("splash1_json");
        if (!TextUtils.isEmpty(jsonApps)) {
            try {
                JSONArray jsonArrayApp = new JSONArray(jsonApps);
                if (jsonArrayApp.length() != 0) {
                    // Cleared only when the new array has entries, so an empty array leaves the
                    // previous lists in place.
                    listIcon.clear();
                    listName.clear();
                    listUrl.clear();

                    for (int i = 0; i < jsonArrayApp.length(); i++) {
                        JSONObject jsonObject = jsonArrayApp.getJSONObject(i);
                        final String app_name = jsonObject.getString("app_name");
                        final String app_url = jsonObject.getString("url");
                        final String app_img = jsonObject.getString("app_img");
                        System.out.println("app_name -" + app_name);
                        System.out.println("url -" + app_url);
                        System.out.println("app_img -" + app_img);

                        Log.e(" data ", "app_name -" + app_name);
                        Log.e(" data ", "url -" + app_url);
                        Log.e(" data ", "app_img -" + app_img);

                        listIcon.add(app_img);
                        listName.add(app_name);
                        listUrl.add(app_url);
                    }

                    final AppList_Adapter_splash1 adapterApp = new AppList_Adapter_splash1(Starter_Activity.this, listUrl, listIcon, listName);
                    // Posted to the UI thread because this method also runs from the fetch
                    // callback, which is reached from a background thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            splash_app.setAdapter(adapterApp);
                        }
                    });
                } else {
                    // Fetches when the cache holds an empty array, unless a fetch already
                    // succeeded in this instance, which stops a loop through onSuccess and
                    // setAppInList.
                    if (!isAlreadyCall)
                        callApiForApplist();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            if (!isAlreadyCall)
                callApiForApplist();
        }

        // The listener reads listUrl at tap time and opens the url with ACTION_VIEW; when no app
        // can handle it, a toast is shown instead of the exception propagating.
        splash_app.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Uri uri = Uri.parse(listUrl.get(position));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(Starter_Activity.this, "You don't have Google Play installed", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void callApiForApplist() {
        // The request runs on a new thread; failure and cancellation do nothing, so the grid keeps
        // whatever the cache showed.
        Thread threadCallApiList = new Thread(new Runnable() {
            @Override
            public void run() {
                CallAPI.callGet("", "app_id=" + Glob.appID + "&category=splash", false, new CallAPI.ResultCallBack() {
                    @Override
                    public void onSuccess(int code, String response) {
                        // Set before setAppInList reruns, so a saved empty result cannot start
                        // another fetch.
                        isAlreadyCall = true;
                        System.out.println("Response-" + response);
                        System.out.println("Code-" + code);
                        pref.setPrefString("splash1_json", response);
                        // Saving the time first makes the rerun of setAppInList compute an age
                        // near zero and take the cached path, which now holds this response.
                        setTimeForApp();
                        setAppInList();
                    }

                    @Override
                    public void onFailure(int code, String response) {
                    }

                    @Override
                    public void onCancelled() {
                    }
                });
            }
        });
        threadCallApiList.start();
    }

    /**
     * Format must match the one parsed in setAppInList; the result is stored under
     * time_of_get_app_splash.
     */
    void setTimeForApp() {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        String date = dateFormat.format(calendar.getTime());
        pref.setPrefString("time_of_get_app_splash", date);

    }

    @Override
    public void onBackPressed() {
        // The dialog is shown while the flag is unset, "true", empty or a single space; a submit
        // in RatingListener sets it to "false", after which back opens Back_Activity and finishes
        // this activity.
        if (objPref.getisRatingDialog() == null || objPref.getisRatingDialog().equalsIgnoreCase("true") || objPref.getisRatingDialog().equalsIgnoreCase("") || objPref.getisRatingDialog().equalsIgnoreCase(" ")) {
            showRatingDialog();
        } else {
            Intent close = new Intent(this, Back_Activity.class);
            close.putExtra("Exit Dialog", "Exit");
            startActivity(close);
            finish();
        }
    }

    public void showRatingDialog() {
        RatingDialog ratingDialog = new RatingDialog(this);
        ratingDialog.setRatingDialogListener(new Starter_Activity.RatingListener());
        // Preselects five stars, matching the initial finalratings.
        ratingDialog.setDefaultRating(5);
        ratingDialog.showDialog();
    }

    public void opencommentdialog() {
        final Dialog dialog = new Dialog(Starter_Activity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.comment_diaog);
        // Not cancelable, so back and outside touches do not close it; only its two buttons
        // dismiss it.
        dialog.setCancelable(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        final Button btn_okey = (Button) dialog.findViewById(R.id.btn_no);
        btn_okey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Both buttons dismiss the dialog; this one also shows a toast first.
        final Button buttonSubmit = (Button) dialog.findViewById(R.id.btn_yes);
        buttonSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(Starter_Activity.this, "Thnank For Submit Feedback", Toast.LENGTH_LONG).show();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Receives rating dialog events; onRatingChanged records each change and onSubmit branches on
     * that recorded value.
     */
    class RatingListener implements RatingDialog.RatingDialogInterFace {

        @Override
        public void onDismiss() {
            Log.v("RATELISTERNER", "onDismiss ");
        }

        @Override
        public void onSubmit(float rating) {
            Log.v("RATELISTERNER", "onSubmit " + rating);
            // Marks the rating as done so onBackPressed stops showing the dialog.
            objPref.setisRatingDialog("false");
            // Branches on finalratings rather than the rating argument: 4 or more opens
            // Glob.ratingDialog, below that the comment dialog. Example: the user moves to 3 stars
            // and submits, so the comment dialog opens.
            if (finalratings >= 4) {
                Glob.ratingDialog(Starter_Activity.this);
            } else {
                opencommentdialog();
            }
        }

        @Override
        public void onRatingChanged(float rating) {
            Log.v("RATELISTERNER", "onRatingChanged " + rating);
            finalratings = rating;
        }
    }

}
