package app.theme;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.TintTypedArray;

/**
 * Static helpers that resolve styled attributes, preferring a referenced resource over the typed
 * array's own value.
 */
public abstract class ThemeAttributes {

    /**
     * Returns {@code updatedAttributeIndex} if the typed array has a value for it, otherwise
     * {@code fallbackAttributeIndex}.
     */
    static int selectAttributeIndex(
            TypedArray sourceAttributes, int updatedAttributeIndex, int fallbackAttributeIndex) {
        if (sourceAttributes.hasValue(updatedAttributeIndex)) {
            return updatedAttributeIndex;
        }
        return fallbackAttributeIndex;
    }

    /**
     * Creates a {@link TextAppearance} from the resource referenced by the given attribute, or
     * returns null if there is none.
     */
    public static TextAppearance getTextAppearance(Context context, TypedArray attributes, int index) {
        if (attributes.hasValue(index)) {
            int textAppearanceId = attributes.getResourceId(index, 0);
            // A resource id of 0 means the attribute holds no reference. A literal value therefore
            // yields null, not a TextAppearance.
            if (textAppearanceId != 0) {
                return new TextAppearance(context, textAppearanceId);
            }
        }
        return null;
    }

    /** Gets a {@link ColorStateList} value from configuration attributes. */
    public static ColorStateList getColorStateList(Context context, TypedArray attributes, int index) {
        if (attributes.hasValue(index)) {
            int resourceId = attributes.getResourceId(index, 0);
            if (resourceId != 0) {
                // A resource reference is resolved through AppCompatResources first. The typed array's own
                // lookup is used only when there is no reference or that call gives null, and it
                // can return null.
                ColorStateList value = AppCompatResources.getColorStateList(context, resourceId);
                if (value != null) {
                    return value;
                }
            }
        }

        return attributes.getColorStateList(index);
    }

    /** Gets a {@link ColorStateList} value from wrapped configuration attributes. */
    public static ColorStateList getColorStateListCompat(Context context, TintTypedArray attributes, int index) {
        // Mirrors getColorStateList step for step, using the wrapper's methods in the same order.
        if (attributes.hasValue(index)) {
            int resourceId = attributes.getResourceId(index, 0);
            if (resourceId != 0) {
                ColorStateList value = AppCompatResources.getColorStateList(context, resourceId);
                if (value != null) {
                    return value;
                }
            }
        }

        return attributes.getColorStateList(index);
    }

    /** Gets a {@link Drawable} value from configuration attributes. */
    public static Drawable getDrawable(Context context, TypedArray attributes, int index) {
        if (attributes.hasValue(index)) {
            int resourceId = attributes.getResourceId(index, 0);
            if (resourceId != 0) {
                // Same order as for color lists: the referenced drawable comes first, then the
                // typed array's own value.
                Drawable value = AppCompatResources.getDrawable(context, resourceId);
                if (value != null) {
                    return value;
                }
            }
        }

        return attributes.getDrawable(index);
    }

    /**
     * Gets a dimension pixel size from configuration attributes. If the value is a reference to a
     * theme attribute, it is resolved against the context's theme, using {@code fallbackValue} when
     * it cannot be resolved.
     */
    public static int getDimensionPixelSize(
            Context context,
            TypedArray attributes,
            int index,
            int fallbackValue) {
        TypedValue value = new TypedValue();
        // A value of type TYPE_ATTRIBUTE points at a theme attribute that the typed array cannot
        // convert to pixels, so it is looked up in the context's theme instead.
        if (attributes.getValue(index, value) && value.type == TypedValue.TYPE_ATTRIBUTE) {
            TypedArray styledAttributes =
                    context.getTheme().obtainStyledAttributes(new int[] {value.data});
            int dimension = styledAttributes.getDimensionPixelSize(0, fallbackValue);
            // Recycle before returning so the one-element array is released after its single read.
            styledAttributes.recycle();
            return dimension;
        } else {
            // Plain dimensions, and indexes with no value (getValue returns false), use the normal
            // conversion, which returns fallbackValue when absent.
            return attributes.getDimensionPixelSize(index, fallbackValue);
        }
    }
}
