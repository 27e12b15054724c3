/*
 * Collects layout settings through chained setters on a fresh instance from obtain, and build
 * turns them into a StaticLayout. build first settles its inputs: null text, a negative width and
 * an end past the possibly ellipsized text. It then takes one of two paths by API level. The
 * reflective path keeps the hidden constructor and the text direction in static fields shared by
 * all instances, so the lookup is paid once per process. Failures on that path surface as the
 * checked BuildException.
 */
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
 * Builds a StaticLayout from collected settings: build() uses StaticLayout.Builder on API 23 and
 * up, and the hidden constructor looked up in createConstructorWithReflection() below that.
 */
final class StaticLayoutBuilder {
   // Hidden StaticLayout constructor used below API 23.
   private static Constructor<StaticLayout> staticLayoutConstructor;
   // Whether the constructor above has been looked up.
   private static boolean initialized;
   // Text direction heuristic passed to the hidden constructor.
   private static Object textDirection;
   private Layout.Alignment alignment;
   private final int width;
   private TextUtils.TruncateAt ellipsize;
   // End index of the text.
   private int end;
   private boolean includePad;
   private boolean isRtl;
   /**
    * Integer.MAX_VALUE means no line limit; exactly 1 also turns on up-front ellipsizing in build.
    */
   private int maxLines;
   private final TextPaint paint;
   // Start index of the text.
   private int start;
   // Text.
   private CharSequence source;

   /**
    * Defaults are the whole text, normal alignment, no line limit, font padding included and no
    * ellipsizing.
    */
   private StaticLayoutBuilder(CharSequence text, TextPaint paint, int width) {
      this.source = text;
      this.paint = paint;
      this.width = width;
      this.start = 0;
      // end starts as the full length and is only ever shortened, by the clamp in build.
      this.end = text.length();
      this.alignment = Layout.Alignment.ALIGN_NORMAL;
      this.maxLines = Integer.MAX_VALUE;
      this.includePad = true;
      // Null means no ellipsizing; on API 23 and up, build then leaves the builder's own default
      // in place.
      this.ellipsize = null;
   }

   // Looks up the hidden StaticLayout constructor once via reflection.
   private void createConstructorWithReflection() throws BuildException {
      // The constructor and direction live in static fields, so only the first successful lookup
      // sets them for every later instance.
      if (!initialized) {
         try {
            boolean rtl;
            // Only called below API 23, so rtl is always false here and textDirection is always LTR.
            if (Build.VERSION.SDK_INT >= 23 && this.isRtl) {
               rtl = true;
            } else {
               rtl = false;
            }

            if (rtl) {
               textDirection = TextDirectionHeuristics.RTL;
            } else {
               textDirection = TextDirectionHeuristics.LTR;
            }

            // The parameter order must match the hidden constructor: text, start, end, paint,
            // width, alignment, direction, spacing multiplier, spacing add, include pad,
            // ellipsize, ellipsized width, max lines.
            Constructor<StaticLayout> constructor = StaticLayout.class.getDeclaredConstructor(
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
            staticLayoutConstructor = constructor;
            constructor.setAccessible(true);
            initialized = true;
         } catch (Exception ex) {
            // initialized stays false on failure, so the next build retries the lookup.
            throw new BuildException(ex);
         }
      }
   }

   public static StaticLayoutBuilder obtain(CharSequence text, TextPaint paint, int width) {
      // Each call returns a fresh builder; only the static reflection cache is shared.
      return new StaticLayoutBuilder(text, paint, width);
   }

   public StaticLayout build() throws BuildException {
      CharSequence text = this.source;
      // Null text is replaced by "" and stored back, so later builds see the same value.
      if (text == null) {
         text = "";
         this.source = "";
      }

      // Negative widths are clamped to 0.
      int width = Math.max(0, this.width);
      CharSequence layoutText = text;
      // A single-line layout is ellipsized up front to fit the width, and the result can be
      // shorter than end; for example, 40 chars cut to 12 makes end 12 on the next line.
      if (this.maxLines == 1) {
         // This runs on both API paths, before start and end are applied.
         layoutText = TextUtils.ellipsize(text, this.paint, width, this.ellipsize);
      }

      // start is left as set, so it must not exceed the clamped end.
      this.end = Math.min(layoutText.length(), this.end);
      if (Build.VERSION.SDK_INT >= 23) {
         if (this.isRtl) {
            // This overwrites the stored alignment, so a later build keeps ALIGN_OPPOSITE even if
            // rtl is turned off.
            this.alignment = Layout.Alignment.ALIGN_OPPOSITE;
         }

         // Uses the possibly ellipsized text, not the stored source, together with the clamped
         // width.
         StaticLayout.Builder builder = StaticLayout.Builder.obtain(layoutText, this.start, this.end, this.paint, width);
         builder.setAlignment(this.alignment);
         builder.setIncludePad(this.includePad);
         TextDirectionHeuristic direction;
         if (this.isRtl) {
            direction = TextDirectionHeuristics.RTL;
         } else {
            direction = TextDirectionHeuristics.LTR;
         }

         // On this path the direction follows isRtl on every build, unlike the reflective path,
         // where the first lookup fixes it.
         builder.setTextDirection(direction);
         TextUtils.TruncateAt ellipsize = this.ellipsize;
         if (ellipsize != null) {
            builder.setEllipsize(ellipsize);
         }

         // With the default of MAX_VALUE, no lines are cut.
         builder.setMaxLines(this.maxLines);
         return builder.build();
      } else {
         // Throws BuildException before any construction if the hidden constructor cannot be
         // found.
         this.createConstructorWithReflection();

         try {
            // Line spacing is fixed at multiplier 1 and add 0, and no ellipsize mode is passed.
            // The ellipsized width equals the layout width.
            return Preconditions.checkNotNull(staticLayoutConstructor)
               .newInstance(
                  layoutText,
                  this.start,
                  this.end,
                  this.paint,
                  width,
                  this.alignment,
                  Preconditions.checkNotNull(textDirection),
                  1.0F,
                  0.0F,
                  this.includePad,
                  null,
                  width,
                  this.maxLines
               );
         } catch (Exception ex) {
            // Covers reflective errors, such as denied access or an exception thrown by the
            // constructor itself.
            throw new BuildException(ex);
         }
      }
   }

   /**
    * The setters only store values and return this for chaining; nothing is checked until build.
    */
   public StaticLayoutBuilder setAlignment(Layout.Alignment alignment) {
      this.alignment = alignment;
      return this;
   }

   public StaticLayoutBuilder setEllipsize(TextUtils.TruncateAt ellipsize) {
      this.ellipsize = ellipsize;
      return this;
   }

   public StaticLayoutBuilder setIncludePad(boolean includePad) {
      this.includePad = includePad;
      return this;
   }

   /**
    * A value of 1 makes build ellipsize the whole text up front.
    */
   public StaticLayoutBuilder setMaxLines(int maxLines) {
      this.maxLines = maxLines;
      return this;
   }

   /**
    * On API 23 and up this also sets ALIGN_OPPOSITE and RTL direction at build time; below 23 it
    * has no effect.
    */
   public StaticLayoutBuilder setIsRtl(boolean isRtl) {
      this.isRtl = isRtl;
      return this;
   }

   /**
    * Wraps any lookup or construction failure, with the cause's message appended.
    */
   static class BuildException extends Exception {
      /**
       * The message joins a fixed prefix with the cause's message; a cause without a message adds
       * the word null.
       */
      BuildException(Throwable cause) {
         super("Error thrown initializing StaticLayout " + cause.getMessage(), cause);
      }
   }
}
