package app.theme;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.Log;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.provider.FontsContractCompat;

import com.brarifen.R;

/**
 * Text appearance values read once from a style, plus a lazily built Typeface. After fontLoaded
 * becomes true, loadFont and fetchFont reuse typeface. This happens whether the font loaded,
 * failed, or was not needed.
 */
public class TextAppearance {

    private Typeface typeface;
    private boolean fontLoaded = false;
    public final float textSize;
    public final ColorStateList textColor;
    public final ColorStateList textColorLink;
    public final ColorStateList textColorHint;
    public final int textStyle;
    public final int typefaceIndex;
    private final int fontId;
    public final String fontFamily;
    public final boolean allCaps;
    public final ColorStateList shadowColor;
    public final float shadowDx;
    public final float shadowDy;
    public final float shadowRadius;

    /** Loads the text appearance from the given text appearance resource. */
    public TextAppearance(Context context, int id) {
        // Every value is read before the array is recycled at the end of the constructor.
        TypedArray a = context.obtainStyledAttributes(id, R.styleable.TextAppearance);
        this.textSize = a.getDimension(R.styleable.TextAppearance_android_textSize, 0f);
        textColor = ThemeAttributes.getColorStateList(context, a, R.styleable.TextAppearance_android_textColor);
        textColorLink = ThemeAttributes.getColorStateList(context, a, R.styleable.TextAppearance_android_textColorLink);
        textColorHint = ThemeAttributes.getColorStateList(context, a, R.styleable.TextAppearance_android_textColorHint);
        textStyle = a.getInt(R.styleable.TextAppearance_android_textStyle, 0);
        // Defaults are size 0, style 0 and typeface index 1, which updateTypeface maps to sans
        // serif.
        typefaceIndex = a.getInt(R.styleable.TextAppearance_android_typeface, 1);
        // Uses fontFamily when it has a value, else android:fontFamily. The same index feeds both
        // the font resource id and the family name.
        int fontFamilyIndex =
                ThemeAttributes.selectAttributeIndex(
                        a, R.styleable.TextAppearance_fontFamily, R.styleable.TextAppearance_android_fontFamily);
        fontId = a.getResourceId(fontFamilyIndex, 0);
        fontFamily = a.getString(fontFamilyIndex);
        allCaps = a.getBoolean(R.styleable.TextAppearance_textAllCaps, false);
        shadowColor = ThemeAttributes.getColorStateList(context, a, R.styleable.TextAppearance_android_shadowColor);
        shadowDx = a.getFloat(R.styleable.TextAppearance_android_shadowDx, 0f);
        shadowDy = a.getFloat(R.styleable.TextAppearance_android_shadowDy, 0f);
        shadowRadius = a.getFloat(R.styleable.TextAppearance_android_shadowRadius, 0f);
        a.recycle();
    }

    private void updateTypeface() {
        // A family name takes precedence. The index-based choice is used only while typeface is
        // still null.
        if (typeface == null && fontFamily != null) {
            this.typeface = Typeface.create(fontFamily, textStyle);
        }
        if (typeface == null) {
            switch (typefaceIndex) {
                case 1: // sans
                    typeface = Typeface.SANS_SERIF;
                    break;
                case 2: // serif
                    typeface = Typeface.SERIF;
                    break;
                case 3: // monospace
                    typeface = Typeface.MONOSPACE;
                    break;
                default:
                    typeface = Typeface.DEFAULT;
            }

            // Re-created with textStyle so the requested bold or italic is asked of the chosen
            // family.
            typeface = Typeface.create(typeface, textStyle);
        }
    }

    /** Returns a cached Typeface or creates it if not already created. */
    public Typeface getTypeface() {
        updateTypeface();
        return typeface;
    }

    /**
     * Loads the font synchronously and returns the Typeface. Note: this may result in disk
     * operations. The result is cached after the first call.
     */
    public Typeface loadFont(Context context) {
        // Once loading has finished, repeated calls return the cached result without touching disk
        // again.
        if (fontLoaded) {
            return typeface;
        }
        // Restricted contexts skip resource loading and go straight to the name or index fallback.
        if (!context.isRestricted()) {
            try {
                typeface = ResourcesCompat.getFont(context, fontId);
                if (typeface != null) {
                    typeface = Typeface.create(typeface, textStyle);
                }
            } catch (UnsupportedOperationException | Resources.NotFoundException e) {
                // no font resource available; fall back to the family or typeface index below
            } catch (Exception e) {
                Log.d("TextAppearance", "Error loading font " + fontFamily, e);
            }
        }
        // Runs after a failed or skipped load too. fontLoaded is set even then, so loading is
        // never retried.
        updateTypeface();
        fontLoaded = true;
        return typeface;
    }

    /**
     * Updates the measure state for a TextPaint. This method calls {@link
     * #fetchFont(Context, TextAppearanceCallback)} to retrieve the font, applying it again to the
     * paint once it is retrieved. This should be called before measuring text and before draw
     * state is updated.
     */
    public void updateMeasureState(
            Context context, final TextPaint paint,
            final TextAppearanceCallback callback) {
        // The current typeface is applied first, so measuring has a usable face while the real
        // font may still be arriving.
        applyTypeface(paint, getTypeface());
        fetchFont(
                context,
                new TextAppearanceCallback() {
                    @Override
                    public void onFontRetrieved(Typeface typeface, boolean fontResolvedSynchronously) {
                        // The paint gets the retrieved font before the caller is notified.
                        applyTypeface(paint, typeface);
                        callback.onFontRetrieved(typeface, fontResolvedSynchronously);
                    }

                    @Override
                    public void onFontRetrievalFailed(int reason) {
                        callback.onFontRetrievalFailed(reason);
                    }
                });
    }

    /**
     * Retrieves the font and runs the TextAppearanceCallback when the font is ready for use. If the
     * font is already loaded or there is no font resource, the callback is run immediately;
     * otherwise the font is requested asynchronously.
     */
    public void fetchFont(Context context, final TextAppearanceCallback callback) {
        // On the synchronous path loadFont sets fontLoaded, so the callback below fires
        // immediately.
        if (FontApiSupport.shouldLoadFontSynchronously()) {
            loadFont(context);
        } else {
            updateTypeface();
        }
        // With no font resource (id 0) there is nothing to fetch, so the current typeface is
        // reported synchronously.
        if (fontId == 0) {
            fontLoaded = true;
        }
        if (fontLoaded) {
            callback.onFontRetrieved(typeface, true);
            return;
        }
        try {
            // Both asynchronous outcomes set fontLoaded before calling back, so later calls answer
            // synchronously instead of requesting again.
            ResourcesCompat.getFont(context, fontId,
                    new ResourcesCompat.FontCallback() {
                        @Override
                        public void onFontRetrievalFailed(int reason) {
                            fontLoaded = true;
                            callback.onFontRetrievalFailed(reason);
                        }

                        @Override
                        public void onFontRetrieved(Typeface font) {
                            typeface = Typeface.create(font, textStyle);
                            fontLoaded = true;
                            callback.onFontRetrieved(typeface, false);
                        }
                    }, null);
        } catch (Resources.NotFoundException e) {
            // A missing resource and any other exception both end loading, so later calls report
            // the fallback typeface as loaded.
            fontLoaded = true;
            callback.onFontRetrievalFailed(FontsContractCompat.FontRequestCallback.FAIL_REASON_FONT_NOT_FOUND);
        } catch (Exception e) {
            Log.d("TextAppearance", "Error loading font " + fontFamily, e);
            fontLoaded = true;
            callback.onFontRetrievalFailed(FontsContractCompat.FontRequestCallback.FAIL_REASON_FONT_LOAD_ERROR);
        }
    }

    /** Updates the drawing state and loads the font for a TextPaint. */
    public void updateDrawState(
            Context context, TextPaint paint, TextAppearanceCallback callback) {
        applyFontState(context, paint, callback);
        // Without a color list, text is black. With one, the color for the paint's drawable state
        // is used, falling back to its default.
        paint.setColor(
                textColor != null
                        ? textColor.getColorForState(paint.drawableState, textColor.getDefaultColor())
                        : Color.BLACK);
        // Shadow color 0 makes the shadow transparent when no shadowColor is set.
        paint.setShadowLayer(
                shadowRadius,
                shadowDx,
                shadowDy,
                shadowColor != null
                        ? shadowColor.getColorForState(paint.drawableState, shadowColor.getDefaultColor())
                        :
                        Color.TRANSPARENT);
    }

    /**
     * Loads the font and applies the typeface to the paint. The same as {@link
     * #updateDrawState(Context, TextPaint, TextAppearanceCallback)}, but will not update colors. If
     * the font is not loaded synchronously, {@link #updateMeasureState(Context, TextPaint,
     * TextAppearanceCallback)} will be called.
     */
    public void applyFontState(
            Context context, TextPaint paint, TextAppearanceCallback callback) {
        if (FontApiSupport.shouldLoadFontSynchronously()) {
            applyTypeface(paint, loadFont(context));
        } else {
            updateMeasureState(context, paint, callback);
        }
    }

    /**
     * Applies the specified {@link Typeface} to {@code paint}, faking bold and italic where the
     * requested text style is not provided by the typeface. The typeface must not be null.
     */
    public void applyTypeface(TextPaint paint, Typeface typeface) {
        paint.setTypeface(typeface);
        // Style bits that are requested but not provided by the face are faked. Example: textStyle
        // BOLD_ITALIC (3) on a BOLD face (1) leaves 2, so only italic is faked with a -0.25 skew.
        int fake = textStyle & ~typeface.getStyle();
        paint.setFakeBoldText((fake & Typeface.BOLD) != 0);
        paint.setTextSkewX((fake & Typeface.ITALIC) != 0 ? -0.25f : 0);
        // Size is set here too, so every path that applies a typeface also applies textSize.
        paint.setTextSize(textSize);
    }

}
