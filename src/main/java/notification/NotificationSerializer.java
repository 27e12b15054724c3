/*
 * Finds a reply action on a notification and wraps it in a ReplyAction. serialize scans the
 * notification's own actions first and falls back to its wearable-extender actions, using the same
 * fromActions check for both. The packageName argument plays no part in the search.
 */
package notification;

import android.app.Notification;
import android.app.RemoteInput;

import reply.ReplyAction;

/**
 * Keeps what is needed to answer a posted notification later: its reply action.
 */
public class NotificationSerializer {

    /**
     * Returns the first action that carries a RemoteInput, looked for among the notification's
     * actions and then among its wearable actions, or null when it has none.
     */
    public static ReplyAction serialize(Notification notification, String packageName) {
        ReplyAction replyAction = fromActions(notification.actions);
        if (replyAction == null) {
            // Reached only when no plain action qualifies; the wearable extender reads its actions
            // from the notification's extras.
            Notification.WearableExtender wearableExtender = new Notification.WearableExtender(notification);
            replyAction = fromActions(wearableExtender.getActions().toArray(new Notification.Action[0]));
        }
        return replyAction;
    }

    private static ReplyAction fromActions(Notification.Action[] actions) {
        if (actions == null) return null;
        for (Notification.Action action : actions) {
            RemoteInput[] remoteInputs = action.getRemoteInputs();
            // An action counts only when it has at least one RemoteInput and a PendingIntent to
            // fire; the first one in array order wins.
            if (remoteInputs != null && remoteInputs.length > 0 && action.actionIntent != null) {
                return new ReplyAction(action.actionIntent, remoteInputs);
            }
        }
        return null;
    }
}
