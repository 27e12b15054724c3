/*
 * Forwards to UserMessagingPlatform.showPrivacyOptionsForm and reports the dismissal through a
 * one-method listener. The listener always gets a PrivacyFormError wrapper, even when the SDK
 * passes null.
 */
package privacy;

import android.app.Activity;

import com.google.android.ump.UserMessagingPlatform;

/**
 * Shows the UMP privacy options form, where the user can change the consent given at start.
 */
public class PrivacyOptionsForm {

    public interface OnDismissedListener {
        void onDismissed(PrivacyFormError error);
    }

    public static void show(Activity activity, OnDismissedListener listener) {
        UserMessagingPlatform.showPrivacyOptionsForm(activity,
                formError -> listener.onDismissed(new PrivacyFormError(formError)));
    }
}
