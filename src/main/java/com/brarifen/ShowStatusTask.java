package com.brarifen;

class ShowStatusTask implements Runnable {
    final MainActivity activity;

    ShowStatusTask(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public void run() {
        activity.fingerprintIcon.setBackgroundResource(R.drawable.ic_check_circle);
        // 0 is View.VISIBLE, so after a failed match the overlay stays up.
        activity.fingerprintLayout.setVisibility(0);
    }
}
