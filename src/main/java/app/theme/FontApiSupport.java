/*
 * Holds one static switch that always returns false; it keeps no state and there is nothing to
 * configure.
 */
package app.theme;

/** Whether TextAppearance loads fonts on the calling thread instead of asking for them later. */
public abstract class FontApiSupport {

    /** Fonts are fetched asynchronously, through ResourcesCompat's font callback. */
    public static boolean shouldLoadFontSynchronously() {
        return false;
    }
}
