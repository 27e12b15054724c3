/*
 * Holds a reply PendingIntent and its RemoteInputs, as found by NotificationSerializer, and fires
 * them later with text, so the posting app receives the text as a typed reply.
 */
package reply;

import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * The reply action of a posted notification: the PendingIntent to fire and the RemoteInputs that
 * take the typed text.
 */
public class ReplyAction {

    private final PendingIntent pendingIntent;
    private final RemoteInput[] remoteInputs;

    public ReplyAction(PendingIntent pendingIntent, RemoteInput[] remoteInputs) {
        this.pendingIntent = pendingIntent;
        this.remoteInputs = remoteInputs;
    }

    /** Answers with text, as the notification's own reply field would. */
    public void send(Context context, String text) throws PendingIntent.CanceledException {
        Intent intent = new Intent();
        Bundle results = new Bundle();
        // Every RemoteInput gets the same text under its own result key, so an action with several
        // inputs gets the reply in each of them.
        for (RemoteInput remoteInput : remoteInputs) {
            results.putCharSequence(remoteInput.getResultKey(), text);
        }
        // Places the results bundle on the empty fill-in intent, where the receiving app reads
        // remote input results.
        RemoteInput.addResultsToIntent(remoteInputs, intent, results);
        // Uses request code 0, and the intent is merged into the PendingIntent as fill-in. A
        // cancelled PendingIntent throws CanceledException, which reaches the caller.
        pendingIntent.send(context, 0, intent);
    }
}
