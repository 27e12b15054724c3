package com.brarifen.AdsHelper;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

/** Forwards ON_START lifecycle events to AppOpenManager.onStart(). */
public class AppOpenManager_LifecycleAdapter implements GeneratedAdapter {
   final AppOpenManager owner;

   AppOpenManager_LifecycleAdapter(AppOpenManager owner) {
      this.owner = owner;
   }

   @Override
   public void callMethods(LifecycleOwner source, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
      boolean hasLogger;
      if (logger != null) {
         hasLogger = true;
      } else {
         hasLogger = false;
      }

      // Calls with onAny set are ignored; only ON_START is forwarded to the owner.
      if (!onAny) {
         boolean shouldCall;
         if (event == Lifecycle.Event.ON_START) {
            shouldCall = true;
         } else {
            shouldCall = false;
         }

         if (shouldCall) {
            if (hasLogger) {
               // When a logger is given, onStart() runs only if logger.approveCall returns true.
               shouldCall = logger.approveCall("onStart", 1);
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
