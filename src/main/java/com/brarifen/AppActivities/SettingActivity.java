/*
 * Runs the settings screen. It holds switches for each media type, a gallery duplication switch
 * with a confirmation dialog, a fingerprint lock through BiometricPrompt, a theme picker, chat
 * erasing, and database backup and restore through AppUtils. Each switch's state is one boolean in
 * its own private SharedPreferences file. setupViews reads these into the switches before
 * attaching listeners, so loading never writes back or opens a dialog. The dialog listener classes
 * in this package use this activity's fields directly, so setupViews must set those fields first.
 * Backup goes from a confirmation dialog either straight to AppUtils or through a folder picker
 * handled in onActivityResult.
 */
package com.brarifen.AppActivities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SwitchCompat;
import androidx.biometric.BiometricPrompt;

import com.brarifen.AdsHelper.AdsManager;
import com.brarifen.R;

import java.io.File;
import java.util.concurrent.Executor;

import app.data.DatabaseHelper;

import privacy.PrivacyFormError;
import privacy.PrivacyOptionsForm;

import app.util2.AppUtils;

public class SettingActivity extends androidx.appcompat.app.AppCompatActivity {
    /**
     * Holds the stored theme when the theme dialog opens, then the last choice tapped (0 to 2, in
     * the order of the choices array). It is read when OK is pressed.
     */
    int selectedTheme = 0;
    /**
     * Each handler fetches its preference file again before editing, so most of these need not
     * keep a value between calls. The exception is fingerprintPrefs: onFingerprintClicked reads it
     * as setupBiometric left it.
     */
    SharedPreferences imagePrefs, videoPrefs, audioPrefs, documentPrefs, voicePrefs, statusPrefs, checkboxPrefs, fingerprintPrefs;
    TextView galleryText, imageText, videoText, voiceText, statusText, audioText, documentText;
    Button eraseChatButton;
    public SwitchCompat imageSwitch, videoSwitch, audioSwitch, documentSwitch, voiceSwitch, statusSwitch, galleryDuplicationSwitch, fingerprintSwitch;
    public RelativeLayout themeLayout, fingerprintLayout, storageLayout;
    /**
     * Created in setupViews and used by ClearChatListener to empty the stored chats.
     */
    DatabaseHelper chatHelper;
    /**
     * Filled from the stored lock flag in setupBiometric, and only used there to set the switch.
     */
    Boolean fingerprintEnabled = false;
    private BiometricPrompt biometricPrompt;
    private BiometricPrompt.PromptInfo promptInfo;

    /**
     * Acts only on the positive button. If AppUtils.ensureBackupFile returns false or the stored
     * backup URI is empty, the folder picker opens and the backup runs later from
     * onActivityResult. Otherwise the backup runs at once.
     */
    private void onBackupConfirmed(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            if (!AppUtils.ensureBackupFile() || AppUtils.getBackupUri(SettingActivity.this).isEmpty()) {
                openBackupFolderPicker(this);
            } else {
                AppUtils.backupDatabase(SettingActivity.this, true);
            }
        }
    }

    /**
     * Request code shared by openBackupFolderPicker and onActivityResult; the result handler
     * ignores every other code.
     */
    final int folderRequestCode = 1011;

    /**
     * Only asks for confirmation; the backup itself waits for onBackupConfirmed.
     */
    private void onBackupClicked(View view) {
        AppUtils.showDialog(this, "Backup All Messages!", "Are you sure you want to backup all messages? Your messages database will be copied to Download/WDeleteProChatBackUp.", "Backup", "No", true, true, this::onBackupConfirmed);
    }

    /**
     * Only the positive button restores; any other button does nothing.
     */
    private void onRestoreConfirmed(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            AppUtils.restoreDatabase(SettingActivity.this);
        }
    }

    /**
     * Shows the restore confirmation, and onRestoreConfirmed hands the work to
     * AppUtils.restoreDatabase.
     */
    private void onRestoreClicked(View view) {
        AppUtils.showDialog(this, "Restore Messages Backup!", "Are you sure you want to restore backup? Your messages database will be restored and old messages will be deleted.", "Backup", "No", true, true, this::onRestoreConfirmed);
    }

    /**
     * Stores the index before applying it, so loadTheme preselects it next time. Choice 0 follows
     * the system, 1 is light and 2 is dark. Any other index does nothing.
     */
    private void onThemeConfirmed(DialogInterface dialog, int which) {
        if (selectedTheme == 0) {
            saveTheme(0);
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        } else if (selectedTheme == 1) {
            saveTheme(1);
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        } else if (selectedTheme == 2) {
            saveTheme(2);
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        }
    }

    private static void ignoreDialogClick(DialogInterface dialog, int which) {
    }

    /**
     * Sends two implicit broadcasts in turn, each with its own action name. ClearChatListener
     * calls this after clearing the chats.
     */
    final void sendUserActionBroadcast() {
        Log.e("BC_", "SENT");
        Intent intent = new Intent("the.hexcoders.whatsdelete.USER_ACTION");
        sendBroadcast(intent);
        intent = new Intent("the.hexcoders.whatsdelete.USER_ACTION_OTHER");
        sendBroadcast(intent);
    }

    /**
     * Writes the index under key type in btnthemedata, the same place loadTheme reads from.
     */
    private void saveTheme(int type) {
        SharedPreferences.Editor editor = getSharedPreferences("btnthemedata", MODE_PRIVATE).edit();
        editor.putInt("type", type);
        editor.apply();
    }

    /**
     * Opens with the stored choice preselected. Example: stored 2 checks Dark and sets
     * selectedTheme to 2. Tapping Light sets it to 1, and OK then saves 1 and switches to
     * MODE_NIGHT_NO. CANCEL keeps the stored value.
     */
    private void showThemeDialog() {
        int checkedItem = loadTheme();
        // Resetting here drops a choice tapped in an earlier, cancelled dialog, so pressing OK
        // without tapping keeps the stored theme.
        selectedTheme = checkedItem;
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        builder.setTitle("Choose theme");
        final String[] choices = {"System default", "Light", "Dark"};
        // Tapping a row only records the index; nothing is applied until OK is pressed.
        builder.setSingleChoiceItems(choices, checkedItem, (dialog, which) -> {
            switch (which) {
                case 0:
                    selectedTheme = 0;
                    break;
                case 1:
                    selectedTheme = 1;
                    break;
                case 2:
                    selectedTheme = 2;
                    break;
            }
        });
        builder.setPositiveButton("OK", this::onThemeConfirmed);
        builder.setNegativeButton("CANCEL", SettingActivity::ignoreDialogClick);
        Dialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.dialog_bg_color)));
        dialog.show();
    }

    /**
     * Returns 0, the system default, when no theme has been saved yet.
     */
    private int loadTheme() {
        SharedPreferences prefs = getSharedPreferences("btnthemedata", MODE_PRIVATE);
        return prefs.getInt("type", 0);
    }

    /**
     * FingerprintManager exists only from API 23, so older devices report no hardware and
     * setupViews hides the fingerprint row.
     */
    private boolean isFingerprintHardwareAvailable() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            FingerprintManager fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
            return fingerprintManager != null && fingerprintManager.isHardwareDetected();
        } else {
            return false;
        }
    }

    /**
     * Loads the stored lock flag into the switch and builds the prompt once. onFingerprintClicked
     * reuses both, so this must run before that click listener is attached.
     */
    private void setupBiometric() {
        fingerprintPrefs = getSharedPreferences("btnfingerdata", MODE_PRIVATE);
        fingerprintEnabled = fingerprintPrefs.getBoolean("checked9", false);
        fingerprintSwitch.setChecked(fingerprintEnabled);
        // The callbacks run on the main thread, so they can change the switch and show toasts
        // directly.
        Executor executor = androidx.core.content.ContextCompat.getMainExecutor(this);
        biometricPrompt = new BiometricPrompt(SettingActivity.this, executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                // An error, including the user pressing Cancel in the prompt, leaves the switch
                // unchecked.
                fingerprintSwitch.setChecked(false);
                Toast.makeText(getApplicationContext(), "Authentication error: " + errString, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                // Called for each unrecognised finger while the prompt stays open, so the switch
                // is unchecked after every failed try.
                fingerprintSwitch.setChecked(false);
                Toast.makeText(getApplicationContext(), "Authentication failed", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                // Only a successful scan stores the lock as on.
                fingerprintPrefs = getSharedPreferences("btnfingerdata", MODE_PRIVATE);
                SharedPreferences.Editor editor = fingerprintPrefs.edit();
                editor.putBoolean("checked9", true);
                editor.apply();
                fingerprintSwitch.setChecked(true);
                Toast.makeText(getApplicationContext(), "Authentication succeeded!", Toast.LENGTH_SHORT).show();
                AppUtils.setLocked(SettingActivity.this, false);
            }
        });
        // Device credentials are not allowed here, so the builder needs a negative button text,
        // which Cancel supplies.
        promptInfo = new BiometricPrompt.PromptInfo.Builder().setTitle("Confirm Fingerprint").setNegativeButtonText("Cancel").build();
    }

    //configure switches
    private void onAudioChecked(CompoundButton buttonView, boolean isChecked) {
        // Reads the switch itself rather than isChecked; both hold the new state. On writes true
        // to checked3 in btnaudio and uses the on colour; off writes false and greys the label.
        // The other media handlers follow this pattern, each with its own file and key.
        if (audioSwitch.isChecked()) {
            audioPrefs = getSharedPreferences("btnaudio", MODE_PRIVATE);
            SharedPreferences.Editor editor = audioPrefs.edit();
            editor.putBoolean("checked3", true);
            editor.apply();
            audioText.setTextColor(getResources().getColor(R.color.switch_on_text));
        } else {
            audioPrefs = getSharedPreferences("btnaudio", MODE_PRIVATE);
            SharedPreferences.Editor editor = audioPrefs.edit();
            editor.putBoolean("checked3", false);
            editor.apply();
            audioText.setTextColor(getResources().getColor(R.color.switch_off_text));
        }
    }

    private void onDocumentChecked(CompoundButton buttonView, boolean isChecked) {
        // Same pattern as onAudioChecked, with btndocument and checked4.
        if (documentSwitch.isChecked()) {
            documentPrefs = getSharedPreferences("btndocument", MODE_PRIVATE);
            SharedPreferences.Editor editor = documentPrefs.edit();
            editor.putBoolean("checked4", true);
            editor.apply();
            documentText.setTextColor(getResources().getColor(R.color.switch_on_text));
        } else {
            documentPrefs = getSharedPreferences("btndocument", MODE_PRIVATE);
            SharedPreferences.Editor editor = documentPrefs.edit();
            editor.putBoolean("checked4", false);
            editor.apply();
            documentText.setTextColor(getResources().getColor(R.color.switch_off_text));
        }
    }

    private void onVoiceChecked(CompoundButton buttonView, boolean isChecked) {
        // Same pattern, with btnvoice and checked5.
        if (voiceSwitch.isChecked()) {
            voicePrefs = getSharedPreferences("btnvoice", MODE_PRIVATE);
            SharedPreferences.Editor editor = voicePrefs.edit();
            editor.putBoolean("checked5", true);
            editor.apply();
            voiceText.setTextColor(getResources().getColor(R.color.switch_on_text));
        } else {
            voicePrefs = getSharedPreferences("btnvoice", MODE_PRIVATE);
            SharedPreferences.Editor editor = voicePrefs.edit();
            editor.putBoolean("checked5", false);
            editor.apply();
            voiceText.setTextColor(getResources().getColor(R.color.switch_off_text));
        }
    }

    private void onStatusChecked(CompoundButton buttonView, boolean isChecked) {
        // Same pattern, with btnstatus and checked6.
        if (statusSwitch.isChecked()) {
            statusPrefs = getSharedPreferences("btnstatus", MODE_PRIVATE);
            SharedPreferences.Editor editor = statusPrefs.edit();
            editor.putBoolean("checked6", true);
            editor.apply();
            statusText.setTextColor(getResources().getColor(R.color.switch_on_text));
        } else {
            statusPrefs = getSharedPreferences("btnstatus", MODE_PRIVATE);
            SharedPreferences.Editor editor = statusPrefs.edit();
            editor.putBoolean("checked6", false);
            editor.apply();
            statusText.setTextColor(getResources().getColor(R.color.switch_off_text));
        }
    }

    /**
     * Turning the switch on only asks first; the stored flag and label colour change in
     * EnableGalleryDuplicationListener on Ok. Choosing No unchecks the switch, which re-enters
     * this method in the else branch and stores false.
     */
    private void onGalleryDuplicationChecked(CompoundButton buttonView, boolean isChecked) {
        if (galleryDuplicationSwitch.isChecked()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this, R.style.MyDialogTheme);
            builder.setTitle("Turn ON Gallery Duplication")
                    .setMessage("Turning ON Gallery duplication avoids you from storage wastage and save your downloaded media files in just 'WDelete Pro' App.")
                    .setPositiveButton("Ok", new EnableGalleryDuplicationListener(SettingActivity.this))
                    .setNegativeButton(android.R.string.no, new DisableGalleryDuplicationListener(SettingActivity.this));
            Dialog dialog = builder.create();
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.dialog_bg_color)));
            dialog.show();
            // Even though these are set after show, back presses and outside taps are ignored, so
            // one of the two buttons must settle the switch state.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
        } else {
            // Also reached when DisableGalleryDuplicationListener unchecks the switch after No.
            checkboxPrefs = getSharedPreferences("btncheckbox", MODE_PRIVATE);
            SharedPreferences.Editor editor = checkboxPrefs.edit();
            editor.putBoolean("checked7", false);
            editor.apply();
            galleryText.setTextColor(getResources().getColor(R.color.switch_off_text));
        }
    }

    //configure buttons
    private void onFingerprintClicked(View view) {
        // The click has already toggled the switch. If the stored flag is off, the prompt opens
        // and its callbacks set the switch to the outcome. If it is on, the flag is cleared and
        // the switch set off with no authentication.
        if (!fingerprintPrefs.getBoolean("checked9", false))
            biometricPrompt.authenticate(promptInfo);
        else {
            fingerprintPrefs = getSharedPreferences("btnfingerdata", MODE_PRIVATE);
            SharedPreferences.Editor editor = fingerprintPrefs.edit();
            editor.putBoolean("checked9", false);
            editor.apply();
            fingerprintSwitch.setChecked(false);
        }
    }

    private void onThemeClicked(View view) {
        showThemeDialog();
    }

    /**
     * Discards the form's result, so an error while showing the privacy form is not reported.
     */
    private static void ignoreResult(PrivacyFormError e) {
    }

    private void onStorageClicked(View view) {
        // The row that triggers this is visible only when AppUtils.isPrivacyRequired returned true
        // in setupViews.
        PrivacyOptionsForm.show(this, SettingActivity::ignoreResult);
    }

    /**
     * Yes clears everything through ClearChatListener; No does nothing and the dialog closes.
     */
    private void onEraseChatClicked(View view) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SettingActivity.this, R.style.MyDialogTheme);
        alertDialogBuilder.setTitle("")
                .setMessage("Are you sure you to erase all chat history?")
                .setPositiveButton("Yes", new ClearChatListener(SettingActivity.this))
                .setNegativeButton(android.R.string.no, new CancelClearChatListener(SettingActivity.this));
        Dialog dialog = alertDialogBuilder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.dialog_bg_color)));
        dialog.show();
        // Not cancellable, so back presses and outside taps leave the dialog open until a button
        // is pressed.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
    }


    /**
     * Same pattern as onAudioChecked, with btnimage and checked1.
     */
    private void onImageChecked(CompoundButton buttonView, boolean isChecked) {
        if (imageSwitch.isChecked()) {
            imagePrefs = getSharedPreferences("btnimage", MODE_PRIVATE);
            SharedPreferences.Editor editor = imagePrefs.edit();
            editor.putBoolean("checked1", true);
            editor.apply();
            imageText.setTextColor(getResources().getColor(R.color.switch_on_text));
        } else {
            imagePrefs = getSharedPreferences("btnimage", MODE_PRIVATE);
            SharedPreferences.Editor editor = imagePrefs.edit();
            editor.putBoolean("checked1", false);
            editor.apply();
            imageText.setTextColor(getResources().getColor(R.color.switch_off_text));
        }
    }

    /**
     * Same pattern, with btnvideo and checked2.
     */
    private void onVideoChecked(CompoundButton buttonView, boolean isChecked) {
        if (videoSwitch.isChecked()) {
            videoPrefs = getSharedPreferences("btnvideo", MODE_PRIVATE);
            SharedPreferences.Editor editor = videoPrefs.edit();
            editor.putBoolean("checked2", true);
            editor.apply();
            videoText.setTextColor(getResources().getColor(R.color.switch_on_text));
        } else {
            videoPrefs = getSharedPreferences("btnvideo", MODE_PRIVATE);
            SharedPreferences.Editor editor = videoPrefs.edit();
            editor.putBoolean("checked2", false);
            editor.apply();
            videoText.setTextColor(getResources().getColor(R.color.switch_off_text));
        }
    }

    /**
     * Opened from the How it Works menu item. It shows the custom_alert_dialog layout with a Close
     * button that only dismisses.
     */
    public void showHowItWorks() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SettingActivity.this, R.style.MyDialogTheme);
        alertDialogBuilder.setOnDismissListener(dialog -> {
        });
        View helpView = getLayoutInflater().inflate(R.layout.custom_alert_dialog, null);
        alertDialogBuilder.setView(helpView);
        alertDialogBuilder.setTitle("How it Works?")
                .setPositiveButton("Close", (dialog, which) -> {
                });

        Dialog dialog = alertDialogBuilder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.dialog_bg_color)));
        dialog.show();
    }


    /**
     * Clears fullscreen and colours the status bar. Dark status bar icons are requested only when
     * the configuration is in day mode, so night mode keeps light icons.
     */
    public void configureStatusBar() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getResources().getColor(R.color.status_bar_bg));
        if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) ==
                Configuration.UI_MODE_NIGHT_NO)
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    /**
     * Returns the backup folder as a relative path with its slash encoded as %2F, the form
     * openBackupFolderPicker appends to a document ID.
     */
    public String getBackupPath() {

        String uri = Environment.getExternalStorageDirectory() + File.separator + "Download/WDeleteProChatBackUp" + File.separator + "Media";


        if (new File(uri).exists())
            return "Download%2FWDeleteProChatBackUp";
        else
            return "Download%2FWDeleteProChatBackUp";
    }

    /**
     * Starts the system folder picker with folderRequestCode, asking it to open at the backup
     * folder; onActivityResult receives the chosen folder.
     */
    public void openBackupFolderPicker(
            Activity activity
    ) {
        final StorageManager storageManager =
                (StorageManager) activity.getSystemService(Context.STORAGE_SERVICE);
        String backupPath = getBackupPath();


        // From API 29 the primary volume supplies the picker's initial URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From API 29 the primary volume builds the tree intent, and its initial URI points at
            // that volume's root.
            final Intent intent = storageManager.getPrimaryStorageVolume().createOpenDocumentTreeIntent();
            Uri uri = intent.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI);
            // Turns the root URI into a document URI and appends an encoded colon and the path.
            // Example: a URI ending in /root/X becomes /document/X%3ADownload%2F followed by the
            // folder name.
            String documentId = uri.toString().replace("/root/", "/document/");
            documentId = documentId + "%3A" + backupPath;

            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(documentId));
            // Requests read, write, persistable and prefix grants for the chosen tree.
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
            activity.startActivityForResult(intent, folderRequestCode);
        } else {
            // Below API 29 a plain tree intent is used, with the relative path parsed as the
            // initial URI.
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI,
                    Uri.parse(backupPath));
            activity.startActivityForResult(intent, folderRequestCode);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        // Handles only the folder picker's result with RESULT_OK. A cancelled picker saves nothing
        // and makes no backup.
        if (requestCode == folderRequestCode && resultCode == RESULT_OK) {
            // The result data contains a URI for the document or directory that
            // the user selected.
            Uri uri = null;
            // Without data or a URI nothing is saved and no backup runs.
            if (resultData != null) {
                uri = resultData.getData();

                if (uri == null) {
                    return;
                }

                // Keep read and write access to the selected folder.
                this.getContentResolver().takePersistableUriPermission(uri, resultData.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
                // Stores the chosen folder through AppUtils, then runs the backup that
                // onBackupConfirmed deferred.
                AppUtils.saveBackupUri(this, uri.toString());
                AppUtils.backupDatabase(this, true);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        configureStatusBar();
        // Must follow setContentView, since setupViews looks up the views it sets.
        setupViews();
        findViewById(R.id.s_backup).setOnClickListener(this::onBackupClicked);
        findViewById(R.id.s_restore).setOnClickListener(this::onRestoreClicked);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_setting, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Home calls onBackPressed and then still falls through to the superclass; only How it
        // Works returns true directly.
        if (id == android.R.id.home) {
            onBackPressed();
        } else if (id == R.id.how_it_works) {
            showHowItWorks();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Order matters here. Stored switch states are applied before their listeners are attached,
     * and setupBiometric runs before the fingerprint click listener that reads fingerprintPrefs.
     */
    public void setupViews() {
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.arrow);

        // Needed by ClearChatListener when Yes is pressed in the erase dialog.
        chatHelper = new DatabaseHelper(this);
        eraseChatButton = findViewById(R.id.eraseChatHistory);
        imageSwitch = findViewById(R.id.switch1);
        videoSwitch = findViewById(R.id.switch2);
        audioSwitch = findViewById(R.id.switch3);
        documentSwitch = findViewById(R.id.switch4);
        voiceSwitch = findViewById(R.id.switch5);
        statusSwitch = findViewById(R.id.switch6);
        galleryDuplicationSwitch = findViewById(R.id.switch7);
        fingerprintSwitch = findViewById(R.id.switch9);
        galleryText = findViewById(R.id.textView_24);
        imageText = findViewById(R.id.image_text);
        videoText = findViewById(R.id.video_text);
        voiceText = findViewById(R.id.voice_text);
        statusText = findViewById(R.id.status_text);
        audioText = findViewById(R.id.audio_text);
        documentText = findViewById(R.id.document_text);
        themeLayout = findViewById(R.id.themeId);
        themeLayout.setOnClickListener(this::onThemeClicked);
        fingerprintLayout = findViewById(R.id.layout_fingerprint);
        storageLayout = findViewById(R.id.storageLayout);
        storageLayout.setOnClickListener(this::onStorageClicked);

        // The storage row opens the privacy options form, so it is shown only when AppUtils
        // reports that a privacy choice is required.
        if (AppUtils.isPrivacyRequired(this))
            storageLayout.setVisibility(View.VISIBLE);
        else
            storageLayout.setVisibility(View.GONE);

        // Hidden on devices without fingerprint hardware or below API 23.
        if (isFingerprintHardwareAvailable())
            fingerprintLayout.setVisibility(View.VISIBLE);
        else
            fingerprintLayout.setVisibility(View.GONE);
        AdsManager.getInstance().loadAdMobBanner(this);

        eraseChatButton.setOnClickListener(this::onEraseChatClicked);

        //shared prefs for image switch button
        imagePrefs = getSharedPreferences("btnimage", MODE_PRIVATE);
        // The media switches default to on when nothing is stored; gallery duplication below
        // defaults to off.
        if (imagePrefs.getBoolean("checked1", true)) {
            imageSwitch.setChecked(true);
            imageText.setTextColor(getResources().getColor(R.color.switch_on_text));
        } else {
            imageSwitch.setChecked(false);
            imageText.setTextColor(getResources().getColor(R.color.switch_off_text));
        }

        //shared prefs for video switch button
        videoPrefs = getSharedPreferences("btnvideo", MODE_PRIVATE);
        if (videoPrefs.getBoolean("checked2", true)) {
            videoSwitch.setChecked(true);
            videoText.setTextColor(getResources().getColor(R.color.switch_on_text));
        } else {
            videoSwitch.setChecked(false);
            videoText.setTextColor(getResources().getColor(R.color.switch_off_text));
        }

        //shared prefs for audio switch button
        audioPrefs = getSharedPreferences("btnaudio", MODE_PRIVATE);
        if (audioPrefs.getBoolean("checked3", true)) {
            audioSwitch.setChecked(true);
            audioText.setTextColor(getResources().getColor(R.color.switch_on_text));
        } else {
            audioSwitch.setChecked(false);
            audioText.setTextColor(getResources().getColor(R.color.switch_off_text));
        }

        //shared prefs for document switch button
        documentPrefs = getSharedPreferences("btndocument", MODE_PRIVATE);
        if (documentPrefs.getBoolean("checked4", true)) {
            documentSwitch.setChecked(true);
            documentText.setTextColor(getResources().getColor(R.color.switch_on_text));
        } else {
            documentSwitch.setChecked(false);
            documentText.setTextColor(getResources().getColor(R.color.switch_off_text));
        }

        //shared prefs for voice switch button
        voicePrefs = getSharedPreferences("btnvoice", MODE_PRIVATE);
        if (voicePrefs.getBoolean("checked5", true)) {
            voiceSwitch.setChecked(true);
            voiceText.setTextColor(getResources().getColor(R.color.switch_on_text));
        } else {
            voiceSwitch.setChecked(false);
            voiceText.setTextColor(getResources().getColor(R.color.switch_off_text));
        }

        //shared prefs for status switch button
        statusPrefs = getSharedPreferences("btnstatus", MODE_PRIVATE);
        if (statusPrefs.getBoolean("checked6", true)) {
            statusSwitch.setChecked(true);
            statusText.setTextColor(getResources().getColor(R.color.switch_on_text));
        } else {
            statusSwitch.setChecked(false);
            statusText.setTextColor(getResources().getColor(R.color.switch_off_text));
        }

        //shared prefs for gallery duplication switch button
        checkboxPrefs = getSharedPreferences("btncheckbox", MODE_PRIVATE);
        // Applied before its listener exists, so a stored true does not reopen the confirmation
        // dialog.
        if (checkboxPrefs.getBoolean("checked7", false)) {
            galleryDuplicationSwitch.setChecked(true);
            galleryText.setTextColor(getResources().getColor(R.color.switch_on_text));
        } else {
            galleryDuplicationSwitch.setChecked(false);
            galleryText.setTextColor(getResources().getColor(R.color.switch_off_text));
        }


        //Switch Listener
        imageSwitch.setOnCheckedChangeListener(this::onImageChecked);

        videoSwitch.setOnCheckedChangeListener(this::onVideoChecked);

        audioSwitch.setOnCheckedChangeListener(this::onAudioChecked);

        documentSwitch.setOnCheckedChangeListener(this::onDocumentChecked);

        voiceSwitch.setOnCheckedChangeListener(this::onVoiceChecked);

        //Switch Listener
        statusSwitch.setOnCheckedChangeListener(this::onStatusChecked);

        galleryDuplicationSwitch.setOnCheckedChangeListener(this::onGalleryDuplicationChecked);

        setupBiometric();

        // A click listener instead of a check-change listener, so the setChecked calls in the
        // biometric callbacks do not start the prompt again.
        fingerprintSwitch.setOnClickListener(this::onFingerprintClicked);
    }

}
