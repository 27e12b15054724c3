/*
 * Owns one anti-aliased TextPaint and keeps it in step with the current text appearance.
 * setTextAppearance applies the measure state, the delegate's drawable state and the draw state,
 * then tells the delegate that its size and state changed. Fonts that arrive later through the
 * shared callback mark the width cache dirty and notify the delegate again. getTextWidth measures
 * only when the cache is dirty, so the cached width is only correct if callers and the callback
 * flip the dirty flag.
 */
package com.google.android.material.internal;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;

import java.lang.ref.WeakReference;

import app.theme.TextAppearance;
import app.theme.TextAppearanceCallback;

/**
 * Holds a TextPaint styled by a text appearance and caches the measured text width until it is
 * marked dirty.
 */
public class TextPaintHelper {
   private WeakReference<Delegate> delegate;
   /**
    * One callback instance is passed to every appearance, so a font that arrives late for an
    * earlier appearance still marks the width dirty.
    */
   private final TextAppearanceCallback fontCallback;
   private final TextPaint textPaint;
   // Cached text width.
   private float textWidth;
   // Whether the cached text width must be measured again.
   private boolean textWidthDirty;
   private TextAppearance textAppearance;

   public TextPaintHelper(final Delegate delegate) {
      this.textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
      this.fontCallback = new TextAppearanceCallback() {
         @Override
         public void onFontRetrievalFailed(int reason) {
            // A failure is handled like a late font: the width is measured again on the next read,
            // and the delegate is told.
            TextPaintHelper.this.textWidthDirty = true;
            Delegate current = TextPaintHelper.this.delegate.get();
            if (current != null) {
               current.onTextSizeChange();
            }
         }

         @Override
         public void onFontRetrieved(Typeface typeface, boolean synchronous) {
            // Synchronous font results are ignored; only a font that arrives later marks the width
            // dirty and notifies the delegate.
            if (!synchronous) {
               TextPaintHelper.this.textWidthDirty = true;
               Delegate current = TextPaintHelper.this.delegate.get();
               if (current != null) {
                  current.onTextSizeChange();
               }
            }
         }
      };
      // Starts dirty, so the first getTextWidth call always measures.
      this.textWidthDirty = true;
      // The delegate is held weakly, so every use checks for null after get().
      this.delegate = new WeakReference<>(null);
      // Replaces the empty reference made just before with the given delegate.
      this.setDelegate(delegate);
   }

   private float calculateTextWidth(CharSequence text) {
      float width;
      if (text == null) {
         // Null text measures as zero width and is cached like any other result.
         width = 0.0F;
      } else {
         width = this.textPaint.measureText(text, 0, text.length());
      }

      return width;
   }

   public TextAppearance getTextAppearance() {
      return this.textAppearance;
   }

   public TextPaint getTextPaint() {
      return this.textPaint;
   }

   public float getTextWidth(String text) {
      // While not dirty, the cached width is returned whatever text is passed; callers must call
      // setTextWidthDirty(true) when the text changes.
      if (!this.textWidthDirty) {
         return this.textWidth;
      } else {
         this.textWidth = this.calculateTextWidth(text);
         this.textWidthDirty = false;
         return this.textWidth;
      }
   }

   public void setDelegate(Delegate delegate) {
      this.delegate = new WeakReference<>(delegate);
   }

   public void setTextAppearance(TextAppearance appearance, Context context) {
      // Compared by reference: passing the same instance again changes nothing, even if it was
      // modified since.
      if (this.textAppearance != appearance) {
         this.textAppearance = appearance;
         // A null appearance leaves the paint as it is, but the delegate is still notified.
         if (appearance != null) {
            appearance.updateMeasureState(context, this.textPaint, this.fontCallback);
            Delegate delegate = this.delegate.get();
            if (delegate != null) {
               // Set between the measure and draw updates, so that updateDrawState works with the
               // delegate's current state.
               this.textPaint.drawableState = delegate.getState();
            }

            appearance.updateDrawState(context, this.textPaint, this.fontCallback);
            // The width is marked dirty only when a new appearance was applied.
            this.textWidthDirty = true;
         }

         Delegate delegate = this.delegate.get();
         if (delegate != null) {
            delegate.onTextSizeChange();
            // The delegate is notified even for a null appearance, and is handed back its own
            // state.
            delegate.onStateChange(delegate.getState());
         }
      }
   }

   public void setTextWidthDirty(boolean dirty) {
      this.textWidthDirty = dirty;
   }

   public void updateTextPaintDrawState(Context context) {
      // Throws NullPointerException if no appearance has been set through setTextAppearance().
      this.textAppearance.updateDrawState(context, this.textPaint, this.fontCallback);
   }

   public interface Delegate {
      void onTextSizeChange();

      int[] getState();

      boolean onStateChange(int[] state);
   }
}
