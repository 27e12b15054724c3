/*
 * Runs one FingerprintManager authentication at a time. startListening creates a cancellation
 * signal and keeps it for stopListening. It turns the system callbacks into a single success flag
 * plus a readable status string.
 */
package fingerprint;

import android.app.Activity;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

/**
 * Listens for a fingerprint through the system fingerprint service (API 23+) and reports a match
 * or a failure to the callback. stopListening cancels the pending request.
 */
public class FingerprintHelper {

    public interface Callback {
        void onResult(boolean success, String status);
    }

    private final Activity activity;
    private CancellationSignal cancellationSignal;

    public FingerprintHelper(Activity activity) {
        this.activity = activity;
    }

    public void startListening(final Callback callback) {
        // A missing service is reported through the callback at once, and no request is started.
        FingerprintManager fingerprintManager = (FingerprintManager) activity.getSystemService(Context.FINGERPRINT_SERVICE);
        if (fingerprintManager == null) {
            callback.onResult(false, "Fingerprint sensor not available");
            return;
        }
        final CancellationSignal signal = new CancellationSignal();
        cancellationSignal = signal;
        // Passes no crypto object, flags 0 and a null handler, so results arrive on the main
        // thread.
        fingerprintManager.authenticate(null, signal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                callback.onResult(true, "Fingerprint recognized");
            }

            @Override
            public void onAuthenticationFailed() {
                // Reported for a finger that did not match; the sensor keeps listening, so a
                // success can still follow.
                callback.onResult(false, "Fingerprint not recognized");
            }

            // A request cancelled by stopListening also ends here; it is not reported.
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                // Checks this request's own signal, captured above, not the field, which a later
                // call may replace.
                if (!signal.isCanceled())
                    callback.onResult(false, String.valueOf(errString));
            }
        }, null);
    }

    public void stopListening() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            // Nulled so that a second stopListening call does nothing.
            cancellationSignal = null;
        }
    }
}
