/*
 * Stand-in for com.google.firebase.FirebaseApp (com.google.firebase:firebase-common), the client
 * of an outside service. Nothing is set up or sent anywhere: the call is written to the log.
 */
package com.google.firebase;

import android.content.Context;
import android.util.Log;

public class FirebaseApp {

    private static final String TAG = "FirebaseApp";

    public static void initializeApp(Context context) {
        Log.i(TAG, "initializeApp: " + context.getPackageName());
    }
}
