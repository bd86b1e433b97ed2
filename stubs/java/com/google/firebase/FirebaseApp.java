// Stand-in for Firebase: Google's push service can't be had here, and its client works only
// against it. Nothing needs setting up for the FirebaseMessaging stand-in.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static final FirebaseApp instance = new FirebaseApp();

    public static FirebaseApp initializeApp(Context context) {
        return instance;
    }
}
