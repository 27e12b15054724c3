// Stand-in for Firebase Cloud Messaging (needs FirebaseApp, Play services and the push server, none of which run here): FirebaseMessaging.getInstance().getToken().
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseMessaging {

    private static FirebaseMessaging instance;

    private FirebaseMessaging() {
    }

    /**
     * No FirebaseApp check here; the SDK throws IllegalStateException if Firebase is
     * uninitialized.
     */
    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    /** There is no push service to register with, so the token task fails. */
    public Task<String> getToken() {
        return Tasks.forException(new Exception("no push messaging service"));
    }
}
