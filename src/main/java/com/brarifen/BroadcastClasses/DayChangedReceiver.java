/*
 * On each broadcast it receives, backs up the database through AppUtils, but only when the current
 * time string reads exactly 02:00.
 */
package com.brarifen.BroadcastClasses;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.util2.AppUtils;

public class DayChangedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String currentTime = AppUtils.getCurrentTime();

        if (currentTime.equals("02:00"))
            AppUtils.backupDatabase(context,false);

    }
}
