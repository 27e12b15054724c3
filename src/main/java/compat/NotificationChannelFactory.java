/*
 * A single static helper that builds a NotificationChannel from an id, a name and an importance.
 */
package compat;

import android.app.NotificationChannel;
import android.os.Build;

import androidx.annotation.RequiresApi;

/** Makes notification channels; channels exist from API 26. */
public class NotificationChannelFactory {

    /**
     * Callers must check SDK_INT against O first, because the channel class does not exist on
     * older devices.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    public static NotificationChannel create(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
