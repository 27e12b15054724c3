package com.google.android.material.internal;

import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristic;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.TextUtils;

import androidx.core.util.Preconditions;

import java.lang.reflect.Constructor;

/**
 * Builds a StaticLayout from collected settings: a() uses StaticLayout.Builder on API 23 and up,
 * and the hidden constructor looked up in b() below that.
 */
final class m_2 {
   // Hidden StaticLayout constructor used below API 23.
   private static Constructor l;
   // Whether the constructor above has been looked up.
   private static boolean k;
   // Text direction heuristic passed to the hidden constructor.
   private static Object m;
   // Alignment.
   private Layout.Alignment f;
   // Width.
   private final int c;
   // Ellipsize mode.
   private TextUtils.TruncateAt j;
   // End index of the text.
   private int e;
   // Include font padding.
   private boolean h;
   // Right-to-left layout.
   private boolean i;
   // Maximum number of lines.
   private int g;
   // Paint.
   private final TextPaint b;
   // Start index of the text.
   private int d;
   // Text.
   private CharSequence a;

   /**
    * Defaults are the whole text, normal alignment, no line limit, font padding included and no
    * ellipsizing.
    */
   private m_2(CharSequence text, TextPaint paint, int width) {
      this.a = text;
      this.b = paint;
      this.c = width;
      this.d = 0;
      this.e = text.length();
      this.f = Layout.Alignment.ALIGN_NORMAL;
      this.g = Integer.MAX_VALUE;
      this.h = true;
      this.j = null;
   }

   // Looks up the hidden StaticLayout constructor once via reflection.
   private void b() throws m_2.a_2 {
      // The constructor and direction live in static fields, so only the first successful lookup
      // sets them for every later instance.
      if (!k) {
         try {
            boolean rtl;
            // b() is only called below API 23, so rtl is always false here and m is always LTR.
            if (Build.VERSION.SDK_INT >= 23 && this.i) {
               rtl = true;
            } else {
               rtl = false;
            }

            if (rtl) {
               m = TextDirectionHeuristics.RTL;
            } else {
               m = TextDirectionHeuristics.LTR;
            }

            // The parameter order must match the hidden constructor: text, start, end, paint,
            // width, alignment, direction, spacing multiplier, spacing add, include pad,
            // ellipsize, ellipsized width, max lines.
            Constructor constructor = StaticLayout.class.getDeclaredConstructor(
               CharSequence.class,
               Integer.TYPE,
               Integer.TYPE,
               TextPaint.class,
               Integer.TYPE,
               Layout.Alignment.class,
               TextDirectionHeuristic.class,
               Float.TYPE,
               Float.TYPE,
               Boolean.TYPE,
               TextUtils.TruncateAt.class,
               Integer.TYPE,
               Integer.TYPE
            );
            l = constructor;
            constructor.setAccessible(true);
            k = true;
         } catch (Exception ex) {
            // k stays false on failure, so the next build retries the lookup.
            throw new m_2.a_2(ex);
         }
      }
   }

   public static m_2 c(CharSequence text, TextPaint paint, int width) {
      return new m_2(text, paint, width);
   }

   public StaticLayout a() throws m_2.a_2 {
      CharSequence text = this.a;
      // Null text is replaced by "" and stored back, so later builds see the same value.
      if (text == null) {
         text = "";
         this.a = "";
      }

      // Negative widths are clamped to 0.
      int width = Math.max(0, this.c);
      CharSequence layoutText = text;
      // A single-line layout is ellipsized up front to fit the width, and the result can be
      // shorter than e; for example, 40 chars cut to 12 makes e 12 on the next line.
      if (this.g == 1) {
         layoutText = TextUtils.ellipsize(text, this.b, (float)width, this.j);
      }

      this.e = Math.min(layoutText.length(), this.e);
      if (Build.VERSION.SDK_INT >= 23) {
         if (this.i) {
            // This overwrites the stored alignment, so a later build keeps ALIGN_OPPOSITE even if
            // rtl is turned off.
            this.f = Layout.Alignment.ALIGN_OPPOSITE;
         }

         StaticLayout.Builder builder = StaticLayout.Builder.obtain(layoutText, this.d, this.e, this.b, width);
         builder.setAlignment(this.f);
         builder.setIncludePad(this.h);
         TextDirectionHeuristic direction;
         if (this.i) {
            direction = TextDirectionHeuristics.RTL;
         } else {
            direction = TextDirectionHeuristics.LTR;
         }

         builder.setTextDirection(direction);
         TextUtils.TruncateAt ellipsize = this.j;
         if (ellipsize != null) {
            builder.setEllipsize(ellipsize);
         }

         builder.setMaxLines(this.g);
         return builder.build();
      } else {
         this.b();

         try {
            // Line spacing is fixed at multiplier 1 and add 0, and no ellipsize mode is passed.
            // The ellipsized width equals the layout width.
            StaticLayout layout = (StaticLayout)((Constructor)Preconditions.checkNotNull(l))
               .newInstance(
                  layoutText,
                  this.d,
                  this.e,
                  this.b,
                  width,
                  this.f,
                  Preconditions.checkNotNull(m),
                  Float.valueOf(1.0F),
                  Float.valueOf(0.0F),
                  this.h,
                  null,
                  width,
                  this.g
               );
            return layout;
         } catch (Exception ex) {
            throw new m_2.a_2(ex);
         }
      }
   }

   public m_2 d(Layout.Alignment alignment) {
      this.f = alignment;
      return this;
   }

   public m_2 e(TextUtils.TruncateAt ellipsize) {
      this.j = ellipsize;
      return this;
   }

   public m_2 f(boolean includePad) {
      this.h = includePad;
      return this;
   }

   public m_2 h(int maxLines) {
      this.g = maxLines;
      return this;
   }

   public m_2 g(boolean rtl) {
      this.i = rtl;
      return this;
   }

   /**
    * Wraps any lookup or construction failure, with the cause's message appended.
    */
   static class a_2 extends Exception {
      a_2(Throwable cause) {
         super("Error thrown initializing StaticLayout " + cause.getMessage(), cause);
      }
   }
}
