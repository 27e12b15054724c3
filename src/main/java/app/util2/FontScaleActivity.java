/*
 * Activity base class that caps the font scale used by its resources at 1.2 once onCreate runs.
 */
package app.util2;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public abstract class FontScaleActivity extends androidx.appcompat.app.AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Configuration cfg = getResources().getConfiguration();
        limitFontScale(cfg);
    }

    private void limitFontScale(Configuration cfg) {
        final float maxScale = 1.2f;   // 1.00f means “system 100 %”
        // Example: a system scale of 1.3 becomes 1.2, and with density 2.0 scaledDensity becomes
        // 2.4; scales at or below 1.2 leave resources unchanged.
        if (cfg.fontScale > 1.2) {
            cfg.fontScale = maxScale;
            DisplayMetrics dm = getResources().getDisplayMetrics();
            WindowManager wm  = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            // Without a WindowManager the method returns before updateConfiguration, so the
            // resources keep their old scale.
            if (wm == null) return;
            wm.getDefaultDisplay().getMetrics(dm);
            dm.scaledDensity = cfg.fontScale * dm.density;
            getBaseContext().getResources().updateConfiguration(cfg, dm);
        }
    }
}
