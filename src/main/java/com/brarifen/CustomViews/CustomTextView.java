/*
 * Text view that, when inflated, caps its maximum width at the saved display width less the width
 * of a 22sp time label.
 */
package com.brarifen.CustomViews;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import app.util2.AppUtils;

public class CustomTextView extends AppCompatTextView {

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMaxWidth(context);
    }

    // Leaves room for a time label beside the text.
    private void setMaxWidth(Context context) {
        Paint textPaint = new TextPaint();
        textPaint.setTextSize(AppUtils.spToPx(22.0F, context));
        String text = "00:00 aa";
        int width = Math.round(textPaint.measureText(text));
        // No extra margin is subtracted here, unlike the image view; e.g. 1080 px minus a 200 px
        // label gives 880 px.
        setMaxWidth(AppUtils.getSavedDisplayWidth(context) - width);
    }
}
