package com.google.android.material.internal;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;

import java.lang.ref.WeakReference;

import app.theme.TextAppearance;
import app.theme.TextAppearanceCallback;

/**
 * Holds a TextPaint styled by a text appearance and caches the measured text width until it is
 * marked dirty.
 */
public class n_2 {
   // Weak reference to the delegate.
   private WeakReference e;
   // Font callback.
   private final TextAppearanceCallback b;
   // Text paint.
   private final TextPaint a;
   // Cached text width.
   private float c;
   // Whether the cached text width must be measured again.
   private boolean d;
   // Text appearance.
   private TextAppearance f;

   public n_2(final n_2.b_2 delegate) {
      // Flag 1 is Paint.ANTI_ALIAS_FLAG.
      this.a = new TextPaint(1);
      this.b = new TextAppearanceCallback() {
         @Override
         public void onFontRetrievalFailed(int reason) {
            n_2.this.d = true;
            n_2.b_2 current = (n_2.b_2)n_2.this.e.get();
            if (current != null) {
               current.a();
            }
         }

         @Override
         public void onFontRetrieved(Typeface typeface, boolean synchronous) {
            // Synchronous font results are ignored; only a font that arrives later marks the width
            // dirty and notifies the delegate.
            if (!synchronous) {
               n_2.this.d = true;
               n_2.b_2 current = (n_2.b_2)n_2.this.e.get();
               if (current != null) {
                  current.a();
               }
            }
         }
      };
      this.d = true;
      // The delegate is held weakly, so every use checks for null after get().
      this.e = new WeakReference(null);
      this.g(delegate);
   }

   private float c(CharSequence text) {
      float width;
      if (text == null) {
         width = 0.0F;
      } else {
         width = this.a.measureText(text, 0, text.length());
      }

      return width;
   }

   public TextAppearance d() {
      return this.f;
   }

   public TextPaint e() {
      return this.a;
   }

   public float f(String text) {
      // While not dirty, the cached width is returned whatever text is passed; callers must call
      // i(true) when the text changes.
      if (!this.d) {
         return this.c;
      } else {
         this.c = this.c(text);
         this.d = false;
         return this.c;
      }
   }

   public void g(n_2.b_2 delegate) {
      this.e = new WeakReference(delegate);
   }

   public void h(TextAppearance appearance, Context context) {
      if (this.f != appearance) {
         this.f = appearance;
         // A null appearance leaves the paint as it is, but the delegate is still notified.
         if (appearance != null) {
            appearance.updateMeasureState(context, this.a, this.b);
            n_2.b_2 delegate = (n_2.b_2)this.e.get();
            if (delegate != null) {
               this.a.drawableState = delegate.getState();
            }

            appearance.updateDrawState(context, this.a, this.b);
            this.d = true;
         }

         n_2.b_2 delegate = (n_2.b_2)this.e.get();
         if (delegate != null) {
            delegate.a();
            delegate.onStateChange(delegate.getState());
         }
      }
   }

   public void i(boolean dirty) {
      this.d = dirty;
   }

   public void j(Context context) {
      // Throws NullPointerException if no appearance has been set through h().
      this.f.updateDrawState(context, this.a, this.b);
   }

   public interface b_2 {
      void a();

      int[] getState();

      boolean onStateChange(int[] state);
   }
}
