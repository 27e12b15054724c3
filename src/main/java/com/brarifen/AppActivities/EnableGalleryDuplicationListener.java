/*
 * Positive-button handler for the gallery duplication dialog. It stores the setting as on and
 * colours the label, which the activity's checked branch leaves to this confirmation.
 */
package com.brarifen.AppActivities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.brarifen.R;

class EnableGalleryDuplicationListener implements DialogInterface.OnClickListener {
    final SettingActivity settingActivity;

    EnableGalleryDuplicationListener(SettingActivity settingActivity) {
        this.settingActivity = settingActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Writes the same file and key that SettingActivity.setupViews reads at start, so the
        // choice is still there after a restart.
        settingActivity.checkboxPrefs = settingActivity.getSharedPreferences("btncheckbox", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settingActivity.checkboxPrefs.edit();
        editor.putBoolean("checked7", true);
        editor.apply();
        // The switch is already on when this dialog shows, so this call changes nothing and fires
        // no further check-change event.
        settingActivity.galleryDuplicationSwitch.setChecked(true);
        settingActivity.galleryText.setTextColor(settingActivity.getResources().getColor(R.color.switch_on_text));
    }
}
