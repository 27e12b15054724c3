/*
 * Lists the device's installed apps with a switch that selects or clears them all. onCreate sets
 * up the status bar, then setupViews reads the launch extras, binds the views, restores the switch
 * from preferences and starts a background task. That task walks the installed applications, fills
 * three parallel lists of labels, package names and icons, and reports progress. When it ends, the
 * lists go into a LockedAppsAdapter on the UI thread. The switch and back button stay disabled
 * until the adapter exists, and where back leads depends on which extras were set.
 */
package com.brarifen.AppActivities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.LockedAppsAdapter;

import com.brarifen.MainActivity;
import com.brarifen.R;

import java.util.ArrayList;
import java.util.List;

public class AppListActivity extends androidx.appcompat.app.AppCompatActivity {

    /**
     * Parallel lists: index i in each one describes the same app. The background task creates and
     * fills them anew, and they are passed as they are to the adapter.
     */
    ArrayList appNames;
    ArrayList appPackages;
    ArrayList appIcons;
    RelativeLayout loadingLayout;
    private ProgressBar progressBar;
    TextView progressText;
    LockedAppsAdapter appAdapter;
    SwitchCompat appSwitch;
    SharedPreferences prefs;

    /**
     * Flags taken from the intent extras. They stay 0 when no extras were passed; fromMainActivity
     * and fromAudio decide where back navigation goes.
     */
    int fromMainActivity;
    int fromImage;
    int fromVideo;
    int fromStatus;
    int fromAudio;
    int fromVoice;
    int fromDocument;

    private void setupViews() {

        // Bundle.getInt returns 0 for a missing key, so an absent extra reads the same as one
        // passed as 0.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            fromMainActivity = bundle.getInt("From_Main_Activity");
            fromImage = bundle.getInt("From_Image");
            fromVideo = bundle.getInt("From_Video");
            fromStatus = bundle.getInt("From_Status");
            fromVoice = bundle.getInt("From_Voice");
            fromAudio = bundle.getInt("From_Audio");
            fromDocument = bundle.getInt("From_Document");
        }

        progressText = findViewById(R.id.progressText);
        loadingLayout = findViewById(R.id.loadingLayout);

        progressBar = findViewById(R.id.progressBar);
        RecyclerView recyclerView = findViewById(R.id.rv_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));


        final ImageView backButton = findViewById(R.id.button2);


        appSwitch = findViewById(R.id.switchButton);
        // The saved state is applied before the listener is attached, so restoring it does not
        // fire onCheckedChanged or call selectAll.
        prefs = getSharedPreferences("active_All_Apps", Context.MODE_PRIVATE);
        boolean checked = prefs.getBoolean("checked_1", false);
        appSwitch.setChecked(checked);
        appSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean checked) {

                // The switch is disabled until loading finishes. This check also means a toggle
                // made before the adapter exists changes neither the saved flag nor the selection.
                if (appAdapter != null) {
                    if (appSwitch.isChecked()) {

                        prefs = getSharedPreferences("active_All_Apps", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("checked_1", true);
                        editor.apply();
                        appAdapter.selectAll(true);

                    } else {


                        prefs = getSharedPreferences("active_All_Apps", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("checked_1", false);
                        editor.apply();

                        appAdapter.selectAll(false);

                    }
                }

            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When opened from the main screen, start MainActivity anew and close this one.
                // Otherwise defer to onBackPressed, which also checks fromAudio.
                if (fromMainActivity != 0) {
                    Intent intent = new Intent(AppListActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    onBackPressed();
                }

            }
        });
        // The AsyncTask callbacks split the work. onPreExecute runs on the UI thread, shows the
        // loading layout and disables the controls. doInBackground delegates to loadApps and
        // onProgressUpdate to updateProgress. onPostExecute hands off to onLoadFinished back on
        // the UI thread.
        new AsyncTask<Void, Integer, Void>() {
            // Set in the background before the first publishProgress, then read on the UI thread
            // as the progress bar's maximum.
            int totalCount;

            protected Void loadApps(Void... params) {

                appNames = new ArrayList<>();
                appPackages = new ArrayList<>();
                appIcons = new ArrayList<>();
                PackageManager packageManager = getPackageManager();
                List<ApplicationInfo> appInfoList = packageManager.getInstalledApplications(0);
                totalCount = appInfoList.size();
                for (int i = 0; i < totalCount; i++) {
                    ApplicationInfo appInfo = appInfoList.get(i);

                    // Progress is reported for every installed app, whether kept or filtered out,
                    // using a zero-based index; updateProgress adds one. With 120 apps the last
                    // call passes 119 and shows 120/120.
                    publishProgress(i);

                    // Filter order matters: an updated system app also carries FLAG_SYSTEM, so it
                    // is tested first and always kept. Other system apps are kept only when their
                    // label matches the list below. Everything else is kept except this app's own
                    // package.
                    if ((appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {

                        appNames.add((String) packageManager.getApplicationLabel(appInfo));
                        appPackages.add(appInfo.packageName);
                        appIcons.add(packageManager.getApplicationIcon(appInfo));
                        Log.e("Package Name: ", appInfo.packageName);

                    } else if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                        // Matching uses exact, case-sensitive String.equals on the label
                        // PackageManager returns, so an app is kept only if its label is spelled
                        // exactly like one of these names.
                        if (((String) packageManager.getApplicationLabel(appInfo)).equals("Settings") ||
                                ((String) packageManager.getApplicationLabel(appInfo)).equals("Contacts") ||
                                ((String) packageManager.getApplicationLabel(appInfo)).equals("Messaging") ||
                                ((String) packageManager.getApplicationLabel(appInfo)).equals("Messages") ||
                                ((String) packageManager.getApplicationLabel(appInfo)).equals("Camera") ||
                                ((String) packageManager.getApplicationLabel(appInfo)).equals("Gallery") ||
                                ((String) packageManager.getApplicationLabel(appInfo)).equals("YouTube") ||
                                ((String) packageManager.getApplicationLabel(appInfo)).equals("Google") ||
                                ((String) packageManager.getApplicationLabel(appInfo)).equals("Chrome") ||
                                ((String) packageManager.getApplicationLabel(appInfo)).equals("Gmail") ||
                                ((String) packageManager.getApplicationLabel(appInfo)).equals("Maps") ||
                                ((String) packageManager.getApplicationLabel(appInfo)).equals("Drive") ||
                                ((String) packageManager.getApplicationLabel(appInfo)).equals("Play Music") ||
                                ((String) packageManager.getApplicationLabel(appInfo)).equals("Play Movies & TV") ||
                                ((String) packageManager.getApplicationLabel(appInfo)).equals("Hangouts") ||
                                ((String) packageManager.getApplicationLabel(appInfo)).equals("Photos") ||
                                ((String) packageManager.getApplicationLabel(appInfo)).equals("Docs") ||
                                ((String) packageManager.getApplicationLabel(appInfo)).equals("Sheets") ||
                                ((String) packageManager.getApplicationLabel(appInfo)).equals("Slides") ||
                                ((String) packageManager.getApplicationLabel(appInfo)).equals("Voice Search") ||
                                ((String) packageManager.getApplicationLabel(appInfo)).equals("Android Pay") ||
                                ((String) packageManager.getApplicationLabel(appInfo)).equals("File Manager")) {

                            appNames.add((String) packageManager.getApplicationLabel(appInfo));
                            appPackages.add(appInfo.packageName);
                            appIcons.add(packageManager.getApplicationIcon(appInfo));
                        }

                    } else {
                        // Keeps this app out of its own list.
                        if (!appInfo.packageName.equals(getPackageName())) {
                            appNames.add((String) packageManager.getApplicationLabel(appInfo));
                            appPackages.add(appInfo.packageName);
                            appIcons.add(packageManager.getApplicationIcon(appInfo));
                            Log.e("Package Name: ", appInfo.packageName);
                        }
                    }
                }
                return null;
            }


            // Runs on the UI thread via onPostExecute. It restores full opacity (255 on the 0-255
            // alpha scale, against 100 while loading) and re-enables the switch. It then builds
            // the adapter from the three lists and hides the loading layout.
            protected void onLoadFinished(Void aVoid)
            {
                backButton.setEnabled(true);
                backButton.setAlpha(255);
                appSwitch.setEnabled(true);

                appAdapter = new LockedAppsAdapter(getApplicationContext(), appNames, appPackages, appIcons);
                recyclerView.setAdapter(appAdapter);
                loadingLayout.setVisibility(View.GONE);
                super.onPostExecute(aVoid);

            }


            // Turns the zero-based index into a 1-based count and resets the maximum from
            // totalCount on each update. With index 4 of 120 the bar reads 5 and the text reads
            // 5/120.
            protected void updateProgress(Integer... progress) {
                Log.e("ProgressLogs", "" + progress[0]);
                int progressValue = progress[0] + 1;
                progressBar.setMax(totalCount);
                progressBar.setProgress(progressValue);
                progressText.setText(progressValue + "/" + totalCount);

            }


            @Override
            protected Void doInBackground(Void... voids) {
                return loadApps(voids);
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                onLoadFinished(aVoid);
            }

            @Override
            protected void onPreExecute()
            {
                loadingLayout.setVisibility(View.VISIBLE);
                backButton.setEnabled(false);
                backButton.setAlpha(100);
                appSwitch.setEnabled(false);
                super.onPreExecute();
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                updateProgress(values);
            }
        }.execute();
    }

    /**
     * FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set for setStatusBarColor to take effect, and
     * FLAG_FULLSCREEN is cleared so the status bar is shown.
     */
    public void setupStatusBar() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // finally change the color
        getWindow().setStatusBarColor(getResources().getColor(R.color.statusbar));

        // dark status bar icons when the device is not in night mode
        int nightModeFlags = this.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        // Only an explicit day mode gets light-status-bar styling; night or undefined modes keep
        // the default icons.
        if (nightModeFlags == Configuration.UI_MODE_NIGHT_NO) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        }

    }

    /**
     * When arriving from the main screen or with the audio flag set, back closes this activity and
     * opens MainActivity with a slide animation instead of returning to the previous screen.
     * Otherwise the default back behaviour applies.
     */
    @Override
    public void onBackPressed() {

        if (fromMainActivity != 0) {
            Intent intent = new Intent(AppListActivity.this, MainActivity.class);

            AppListActivity.this.finish();
            startActivity(intent);
            AppListActivity.this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);

        } else if (fromAudio != 0) {
            Intent intent = new Intent(AppListActivity.this, MainActivity.class);

            AppListActivity.this.finish();
            startActivity(intent);
            AppListActivity.this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
        } else {
            super.onBackPressed();
        }

    }

    /**
     * The layout must be set before setupViews, which looks up views and starts the load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_applist);
        setupStatusBar();
        setupViews();

    }
}
