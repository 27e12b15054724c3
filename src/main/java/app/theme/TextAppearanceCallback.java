package app.theme;

import android.graphics.Typeface;

/** Told by TextAppearance when its font is ready, or why it could not be loaded. */
public abstract class TextAppearanceCallback {

    /** The font is ready; {@code fontResolvedSynchronously} is true when no wait was needed. */
    public abstract void onFontRetrieved(Typeface typeface, boolean fontResolvedSynchronously);

    /** The font could not be loaded; {@code reason} is a FontsContract / FontRequest code. */
    public abstract void onFontRetrievalFailed(int reason);
}
