package com.brarifen;

import android.view.View;

import app.util2.AppUtils;

class HideStatusTask implements Runnable {
    final MainActivity activity;

    HideStatusTask(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public void run() {
        // Clearing the lock skips the overlay on later resumes.
        activity.fingerprintLayout.setVisibility(View.GONE);
        AppUtils.setLocked(activity, false);
    }
}
