package com.brarifen.AdsHelper;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

/** Forwards ON_START lifecycle events to AppOpenManager.onStart(). */
public class AppOpenManager_LifecycleAdapter implements GeneratedAdapter {
   final AppOpenManager observer;

   AppOpenManager_LifecycleAdapter(AppOpenManager observer) {
      this.observer = observer;
   }

   @Override
   public void callMethods(LifecycleOwner source, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
      boolean hasLogger = logger != null;

      // Calls with onAny set are ignored; only ON_START is forwarded to the observer.
      if (!onAny) {
         boolean shouldCall = event == Lifecycle.Event.ON_START;

         if (shouldCall) {
            // When a logger is given, onStart() runs only if logger.approveCall returns true.
            shouldCall = !hasLogger || logger.approveCall("onStart", 1);

            if (shouldCall) {
               this.observer.onStart();
            }
         }
      }

   }
}
