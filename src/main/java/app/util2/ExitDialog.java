/*
 * Exit prompt dialog with rate, exit and cancel buttons, drawn over a transparent window; for
 * users whose stored purchase status is not "Purchased" it fills an ad container after a short
 * delay. Rate and cancel close the dialog after a brief delay, while exit closes it at once and
 * finishes the host activity.
 */
package app.util2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

import com.brarifen.AdsHelper.AdsManager;
import com.brarifen.R;

public class ExitDialog extends Dialog {
    private final Activity activity;

    public ExitDialog(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before setContentView, since window features cannot be requested once content has
        // been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        setContentView(R.layout.dialog_exit);
        setupViews();
    }

    private void setupViews() {
        RelativeLayout adContainer = findViewById(R.id.ad_container);

        findViewById(R.id.btnRate).setOnClickListener(this::onRateClick);
        findViewById(R.id.btnExit).setOnClickListener(this::onExitClick);
        findViewById(R.id.btnCancel).setOnClickListener(this::onCancelClick);

        if (!MediaFileUtils.getPurchaseStatus(activity).equals("Purchased")) {
            // The 1500 ms delay is posted on the looper of the thread running onCreate, and the
            // post is not cancelled if the dialog is dismissed in the meantime.
            new Handler().postDelayed(() -> loadAd(adContainer), 1500);
        }
    }

    private void onRateClick(View v) {
        openStore();
        scheduleDismiss();
    }

    private void onExitClick(View v) {
        // Closes the dialog, then finishes the host activity.
        dismiss();
        activity.finish();
    }

    private void onCancelClick(View v) {
        scheduleDismiss();
    }

    private void scheduleDismiss() {
        new Handler().postDelayed(() -> {
            // The check skips a second dismiss when the dialog was already closed during the 250
            // ms wait.
            if (isShowing()) dismiss();
        }, 250);
    }

    private void loadAd(RelativeLayout container) {
        AdsManager.getInstance().loadNativeAd(activity, container, false);
    }

    private void openStore() {
        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://play.google.com/store/apps/details?id=" + activity.getPackageName())));
    }


}
