package com.brarifen;

import app.util2.AppUtils;

class HideStatusTask implements Runnable {
    final MainActivity activity;

    HideStatusTask(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public void run() {
        // 8 is View.GONE; clearing the lock skips the overlay on later resumes.
        activity.fingerprintLayout.setVisibility(8);
        AppUtils.setLocked(activity, false);
    }
}
