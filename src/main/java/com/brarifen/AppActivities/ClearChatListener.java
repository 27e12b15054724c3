/*
 * Positive-button handler for the erase-chat dialog. It empties the chat data through five clear
 * calls on the activity's database helper, broadcasts the change, then shows a confirmation toast.
 */
package com.brarifen.AppActivities;

import android.content.DialogInterface;
import android.widget.Toast;

class ClearChatListener implements DialogInterface.OnClickListener {

    final SettingActivity settingActivity;

    ClearChatListener(SettingActivity settingActivity) {
        this.settingActivity = settingActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // An exception from any clear call or from the broadcast is swallowed. The remaining steps
        // are skipped, but the toast below still appears.
        try {
            // chatHelper is created in SettingActivity.setupViews, which runs in onCreate before
            // this dialog can be shown.
            settingActivity.chatHelper.clearChatTitles();
            settingActivity.chatHelper.clearAllChats();
            settingActivity.chatHelper.clearDeletedMessages();
            settingActivity.chatHelper.clearOtherAppsTitles();
            settingActivity.chatHelper.clearOtherAppsMessages();

            settingActivity.sendUserActionBroadcast();
        } catch (Exception ignored) {
        }
        Toast.makeText(settingActivity, "All Chat Cleared", Toast.LENGTH_SHORT).show();
    }
}
