/*
 * Walks a fixed list of settings activities and opens the first one this device can resolve and
 * start, so the user can allow the app to start in the background. Entries are tried in array
 * order. A screen that resolves but throws when started is passed over and the next one is tried.
 * When none resolves, the call returns without showing anything.
 */
package helper;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Opens the device maker's auto-start settings screen, so the user can let the app start in the
 * background. Devices without such a screen get nothing.
 */
public class AutoStartHelper {

    // Package and activity of each maker's auto-start (or background start) screen.
    private static final String[][] COMPONENTS = {
            {"com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"},
            {"com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"},
            {"com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"},
            {"com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"},
            {"com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"},
            {"com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity"},
            {"com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"},
            {"com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"},
            {"com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"},
            {"com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"},
            {"com.asus.mobilemanager", "com.asus.mobilemanager.autostart.AutoStartActivity"},
            {"com.oneplus.security", "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity"},
            {"com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity"},
            {"com.htc.pitroad", "com.htc.pitroad.landingpage.activity.LandingPageActivity"},
    };

    /**
     * Starting from an Activity, rather than a bare Context, lets the intent go out without
     * FLAG_ACTIVITY_NEW_TASK.
     */
    public static void requestAutoStart(Activity activity) {
        PackageManager pm = activity.getPackageManager();
        // Order matters: where two entries share a package, the one listed first is opened
        // whenever both exist.
        for (String[] component : COMPONENTS) {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(component[0], component[1]));
            // A null result means no installed activity matches this component, so the entry is
            // skipped without trying to start it.
            if (pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                try {
                    activity.startActivity(intent);
                    // Stops at the first screen that opens, so each call shows at most one
                    // settings screen.
                    return;
                } catch (Exception e) {
                    // Some of these screens are not exported on every firmware; try the next one.
                }
            }
        }
    }
}
