/*
 * Negative-button handler for the erase-chat confirmation. Its onClick does nothing, and the
 * AlertDialog closes on its own when the button is pressed.
 */
package com.brarifen.AppActivities;

import android.content.DialogInterface;

class CancelClearChatListener implements DialogInterface.OnClickListener {
    final SettingActivity settingActivity;

    CancelClearChatListener(SettingActivity settingActivity) {
        this.settingActivity = settingActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
