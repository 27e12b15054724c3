/*
 * Image view that caps its own maximum width when inflated, leaving room for a time label measured
 * at 14sp.
 */
package com.brarifen.CustomViews;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import app.util2.AppUtils;

public class CustomImageView extends AppCompatImageView {

    public CustomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMaxWidth(context);
    }

    // Leaves room for a time label and a fixed margin beside the image.
    private void setMaxWidth(Context context) {
        Paint textPaint = new TextPaint();
        textPaint.setTextSize(AppUtils.spToPx(14.0F, context));
        String text = "00:00 aa";
        int width = Math.round(textPaint.measureText(text));


       // Example: a 1080 px saved width, a 150 px label and 95dp at density 3 (285 px) give a cap
       // of 645 px.
       setMaxWidth((int) (AppUtils.getSavedDisplayWidth(context) - width - AppUtils.dpToPx(context, 95.0F)));}
}
