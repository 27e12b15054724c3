/*
 * Posted from MainActivity.onFingerprintResult after a failed match; it sets the icon's background
 * drawable and shows that activity's lock overlay.
 */
package com.brarifen;

import android.view.View;

class ShowStatusTask implements Runnable {
    final MainActivity activity;

    ShowStatusTask(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public void run() {
        activity.fingerprintIcon.setBackgroundResource(R.drawable.ic_check_circle);
        // After a failed match the overlay stays up.
        activity.fingerprintLayout.setVisibility(View.VISIBLE);
    }
}
