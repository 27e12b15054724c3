/*
 * Static helpers for theming and input. Most read a single attribute from the context's theme
 * through obtainStyledAttributes with a one-element array at index 0, and recycle the TypedArray
 * in a finally block so it is released on every return path. Color helpers derive translucent or
 * state-dependent colors from the theme's text color. A pair of methods shows or hides the soft
 * keyboard for an InputDialog through the host's InputMethodManager.
 */
package app.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.IBinder;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import app.ui.InputDialog;
import app.ui.TextAlignment;

public abstract class ThemeUtils
{
    /**
     * Scales only the alpha channel and rounds it; for an opaque color and factor 0.4, 255 × 0.4 =
     * 102, while red, green and blue stay unchanged.
     */
    public static int withAlpha(int color, float factor) {
        return Color.argb(Math.round(Color.alpha(color) * factor), Color.red(color), Color.green(color), Color.blue(color));
    }
    
    public static ColorStateList createColorStateList(Context context, int color){
        // A color of 0 counts as no color given, so the theme's textColorPrimary is used instead
        // and fully transparent black cannot be passed in.
        int stateColor = ThemeUtils.getColorAttr(context, android.R.attr.textColorPrimary);
        
        if (color != 0) {
            stateColor = color;
        }

        // The disabled spec must come first because a ColorStateList uses the first spec that
        // matches and the empty spec matches every state; disabled views get 40% of the base
        // alpha.
        return new ColorStateList(new int[][] { { -android.R.attr.state_enabled }, {} }, new int[] { withAlpha(stateColor, 0.4f), stateColor });
    }
    
    public static int getColor(Context context, int colorRes) {
        return androidx.core.content.ContextCompat.getColor(context, colorRes);
    }
    
    /**
     * A dark primary text color gives translucent black, otherwise translucent white; with factor
     * 0.3 the alpha is Math.round(76.5) = 77.
     */
    public static int getHintColor(Context context) {
        if (ThemeUtils.isColorDark(ThemeUtils.getColorAttr(context, android.R.attr.textColorPrimary))) {
            return ThemeUtils.withAlpha(Color.BLACK, 0.3f);
        }

        return ThemeUtils.withAlpha(Color.WHITE, 0.3f);
    }
    
    /**
     * Encodes START, CENTER and END as 0, 1 and 2, the codes getAlignmentAttr decodes; a null
     * alignment throws NullPointerException at the switch.
     */
    private static int alignmentToInt(TextAlignment alignment) {
        int result = 0;
        switch (alignment)
        {
            case START:
                break;
            case CENTER:
                result = 1;
                break;
            case END:
                result = 2;
                break;
        }
        return result;
    }
   

    public static void hideKeyboard(final DialogInterface dialog, final InputDialog.DialogHost host)
    {
        // The cast throws ClassCastException for any dialog that is not an InputDialog; with no
        // input field the method returns without touching the keyboard.
        InputDialog inputDialog = (InputDialog)dialog;

		if (inputDialog.getInputField() == null){
            return;
        }

        else
        {
            InputMethodManager imm = (InputMethodManager)host.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

            if (imm != null)
            {
                IBinder windowToken;
                // The window token comes from the focused view, else from the content view; if
                // neither exists no hide request is sent.
                View currentFocus = inputDialog.getCurrentFocus();

                if (currentFocus != null)
                {
                    windowToken = currentFocus.getWindowToken();

                }
                else
                {
                    if (inputDialog.getContentView() != null)  
						
					{
						windowToken = inputDialog.getContentView().getWindowToken();

					}
                    else
                    {
                        windowToken = null;
                    }
                }

                if (windowToken != null)
                {
                    imm.hideSoftInputFromWindow(windowToken, 0);
                }
            }
            
        }
    }
	


    public static boolean isColorDark(int color) {
        // Dark means the weighted brightness 0.299 R + 0.587 G + 0.114 B is at most 127.5. Gray
        // 127 gives 1 − 0.498 ≈ 0.502 and counts as dark, gray 128 does not, and pure red at 76.2
        // is dark.
        return 1.0 - (Color.red(color) * 0.299 + Color.green(color) * 0.587 + Color.blue(color) * 0.114) / 255.0 >= 0.5;
    }

    /**
     * Returns false for a null or empty array; otherwise calls equals on each element in order and
     * stops at the first match.
     */
    public static boolean arrayContains(Object item, Object[] array) {
        int index = 0;
        boolean found = true;
        if ((array == null) || (array.length == 0)) {
            found = false;
        }
        else
        {
            int length = array.length;
            while (index < length)
            {
                if (array[index].equals(item))
                {
					return true;
                }
                index++;
            }

            found = false;
        }

        return found;
    }

    public static ColorStateList resolveColorStateList(Context context, int attr, ColorStateList fallback) {
        TypedArray array = context.getTheme().obtainStyledAttributes(new int[] { attr });

        try
        {
            TypedValue value = array.peekValue(0);
            // An attribute the theme does not define gives no value, so the fallback is returned.
            if (value == null) {
                return fallback;
            }
            else
            {
                int type = value.type;

                // a plain color value rather than a color state list reference
                if ((type >= TypedValue.TYPE_FIRST_COLOR_INT) && (type <= TypedValue.TYPE_LAST_COLOR_INT)) {
                    // A color literal is wrapped by createColorStateList, so it gains the 40%
                    // disabled state, and a literal of 0 is replaced by textColorPrimary.
                    return ThemeUtils.createColorStateList(context, value.data);
                }
                else
                {
                    // Any other type, such as a reference to a color state list resource, is
                    // resolved here; a null result also falls back.
                    ColorStateList stateList = array.getColorStateList(0);
                    if (stateList != null)
                    {
                        return stateList;
                    }
                    else
                    {
                        return fallback;
                    }
                }
            }
        }
        finally
        {
            array.recycle();
        }
    }



    public static boolean getBooleanAttr(Context context, int attr) {
        return ThemeUtils.getBooleanAttrWithDefault(context, attr, false);
    }

    public static boolean getBooleanAttrWithDefault(Context context, int attr, boolean defaultValue) {
        TypedArray array = context.getTheme().obtainStyledAttributes(new int[] { attr });

        try
        {
            return array.getBoolean(0, defaultValue);
        }
        finally{
            array.recycle();
        }
    }


    /**
     * An undefined attribute reads as 0, the same value createColorStateList treats as no color.
     */
    public static int getColorAttr(Context context, int attr) {
        return ThemeUtils.getColorAttrWithDefault(context, attr, 0);
    }

    public static int getColorAttrWithDefault(Context context, int attr, int defaultValue) {
        TypedArray array = context.getTheme().obtainStyledAttributes(new int[] { attr });

        try
        {
            return array.getColor(0, defaultValue);
        }
        finally
        {
            array.recycle();
        }
    }


    /**
     * Returns -1 when the theme does not define the attribute, which differs from a real size of 0
     * px.
     */
    public static int getDimensionPixelSizeAttr(Context context, int attr) {
        return ThemeUtils.getDimensionPixelSizeAttrWithDefault(context, attr, -1);
    }

    private static int getDimensionPixelSizeAttrWithDefault(Context context, int attr, int defaultValue) {
        TypedArray array = context.getTheme().obtainStyledAttributes(new int[] { attr });

        try
        {
            return array.getDimensionPixelSize(0, defaultValue);
        }
        finally{
            array.recycle();
        }
    }

    public static Drawable getDrawableAttr(Context context, int attr) {
        return ThemeUtils.getDrawableAttrWithDefault(context, attr, null);
    }

    private static Drawable getDrawableAttrWithDefault(Context context, int attr, Drawable defaultDrawable) {
        TypedArray array = context.getTheme().obtainStyledAttributes(new int[] { attr });

        try
        {
            Drawable drawable = array.getDrawable(0);

            // The default is returned only when the theme gives no drawable and a default exists;
            // getDrawableAttr passes null, so it returns the theme drawable or null.
            if ((drawable != null) || (defaultDrawable == null))
            {
                return drawable;
            }
            else
            {
                return defaultDrawable;
            }
        }
        finally{
            array.recycle();
        }
    }

    public static TextAlignment getAlignmentAttr(Context context, int attr, TextAlignment defaultAlignment) {
        TypedArray array = context.getTheme().obtainStyledAttributes(new int[] { attr });

        try
        {
            // The default alignment is encoded first so an undefined attribute decodes back to it;
            // any stored code other than 1 or 2 gives START.
            int value = array.getInt(0, ThemeUtils.alignmentToInt(defaultAlignment));

            switch (value)
            {
				case 1:
					return TextAlignment.CENTER;
				case 2:
					return TextAlignment.END;
				default:
					return TextAlignment.START;

            }
            
        }
        finally{
            array.recycle();
        }
    }

    public static String getStringAttr(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed to the final value; if the attribute does
        // not resolve to string data, value.string stays null and null is returned.
        context.getTheme().resolveAttribute(attr, value, true);

        return (String) value.string;
    }

    public static void setBackground(View view, Drawable background)
    {
		view.setBackground(background);
    }

	public static void showKeyboard(final DialogInterface dialog, final InputDialog.DialogHost host)
    {
        InputDialog inputDialog = (InputDialog)dialog;

        if (inputDialog.getInputField() == null){
            return;
        }

        else
        {
            // Posting defers focus and the show request to the input field's message queue, so
            // they run after the code currently on the UI thread finishes.
            inputDialog.getInputField().post(new Runnable(){
                    @Override
                    public void run()
                    {
                        inputDialog.getInputField().requestFocus();

                        InputMethodManager imm = (InputMethodManager) host.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

                        if (imm != null)
                        {
                            // SHOW_IMPLICIT asks for the keyboard without forcing it, so the
                            // system may decline.
                            imm.showSoftInput(inputDialog.getInputField(), InputMethodManager.SHOW_IMPLICIT);
                        }
                    }
                });
        }
    }
}
