/*
 * Holds one shared constant that the notification listener's log calls use as their tag.
 */
package log;

/** Log tags of the notification listener. */
public class LogTags {
    public static final String TAG = "NotiService_Sticky";
}
