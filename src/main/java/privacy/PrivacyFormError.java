/*
 * Wraps the nullable UMP FormError handed to the dismiss callback, so callers can read a code and
 * a message without a null check.
 */
package privacy;

import com.google.android.ump.FormError;

/**
 * The result of the privacy options form: the UMP FormError, or null when the form closed without
 * an error.
 */
public class PrivacyFormError {
    private final FormError formError;

    public PrivacyFormError(FormError formError) {
        this.formError = formError;
    }

    public FormError getFormError() {
        return formError;
    }

    public int getErrorCode() {
        // A null error reads as code 0 and, below, as a null message.
        return formError != null ? formError.getErrorCode() : 0;
    }

    public String getMessage() {
        return formError != null ? formError.getMessage() : null;
    }
}
