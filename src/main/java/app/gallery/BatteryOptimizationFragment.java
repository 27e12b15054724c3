/*
 * Startup page that asks the system to exempt the app from battery optimization and then moves the
 * shared startup pager to page 1. A button tap sends the request, or moves on at once when the app
 * is already exempt or the API level is below 23. The flag set after the system dialog opens makes
 * onResume run the check again on return; because the flag is still set, that second run takes the
 * advance branch whatever the user chose, and the flag is cleared afterwards.
 */
package app.gallery;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.brarifen.AppActivities.StartupScreenActivity;
import com.brarifen.R;

public class BatteryOptimizationFragment extends Fragment {

    /**
     * Set only after the system dialog is launched; it blocks a second launch and tells onResume
     * that the user is returning from that dialog.
     */
    private boolean batteryOptimizationRequested = false;

    private void bindClickListener(View view) {
        view.findViewById(R.id.storage_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    requestBatteryOptimizationExemption();
                } catch (Exception e) {
                    // Any failure, such as no activity handling the settings intent, still
                    // advances to page 1 so the startup flow does not stall.
                    StartupScreenActivity.viewPager.setCurrentItem(1);
                    e.printStackTrace();
                }
            }
        });
    }

    private void requestBatteryOptimizationExemption() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent();
            String packageName = getActivity().getPackageName();
            PowerManager powerManager = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
            // A null PowerManager leaves the page unchanged.
            if (powerManager != null) {
                if (!powerManager.isIgnoringBatteryOptimizations(packageName) && !this.batteryOptimizationRequested) {
                    intent.setAction("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
                    intent.setData(Uri.parse("package:" + packageName));
                    startActivity(intent);
                    batteryOptimizationRequested = true;
                } else {
                    StartupScreenActivity.viewPager.setCurrentItem(1);
                }
            }
        } else {
            StartupScreenActivity.viewPager.setCurrentItem(1);
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_battery_optimization, container, false);
        bindClickListener(view);
        return view;
    }

    public void onPause() {
        super.onPause();
    }

    public void onResume() {
        super.onResume();
        if (batteryOptimizationRequested) {
            try {
                requestBatteryOptimizationExemption();
            } catch (Exception e) {
                e.printStackTrace();
            }
            batteryOptimizationRequested = false;
        }
    }
}
