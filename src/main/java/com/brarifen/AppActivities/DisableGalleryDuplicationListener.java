/*
 * Negative-button handler for the gallery duplication dialog. Unchecking the switch fires the
 * activity's check-change listener, which stores false and greys the label.
 */
package com.brarifen.AppActivities;

import android.content.DialogInterface;

class DisableGalleryDuplicationListener implements DialogInterface.OnClickListener {
    final SettingActivity settingActivity;

    DisableGalleryDuplicationListener(SettingActivity settingActivity) {
        this.settingActivity = settingActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        settingActivity.galleryDuplicationSwitch.setChecked(false);
    }
}
