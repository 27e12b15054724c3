/*
 * A one-method callback that reports a success flag and a readable status message.
 */
package callbacks;

/** Told when a step that may show an ad, or a delete, has finished. */
public interface AdCompletionListener {
    void onComplete(boolean success, String message);
}
