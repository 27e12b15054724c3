package com.brarifen.AdsHelper;

import androidx.lifecycle.c_2;
import androidx.lifecycle.d_2;
import androidx.lifecycle.h_2;
import androidx.lifecycle.l_2;

/** Forwards ON_START lifecycle events to AppOpenManager.onStart(). */
public class AppOpenManager_LifecycleAdapter implements c_2 {
   final AppOpenManager owner;

   AppOpenManager_LifecycleAdapter(AppOpenManager owner) {
      this.owner = owner;
   }

   @Override
   public void a(h_2 source, d_2.b_2 event, boolean onAny, l_2 logger) {
      boolean hasLogger;
      if (logger != null) {
         hasLogger = true;
      } else {
         hasLogger = false;
      }

      // Calls with onAny set are ignored; only ON_START is forwarded to the owner.
      if (!onAny) {
         boolean shouldCall;
         if (event == d_2.b_2.ON_START) {
            shouldCall = true;
         } else {
            shouldCall = false;
         }

         if (shouldCall) {
            if (hasLogger) {
               // When a logger is given, onStart() runs only if logger.a returns true.
               shouldCall = logger.a("onStart", 1);
            } else {
               shouldCall = true;
            }

            if (shouldCall) {
               this.owner.onStart();
            }
         }
      }

   }
}
