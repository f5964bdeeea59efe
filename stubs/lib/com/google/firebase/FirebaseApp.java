package com.google.firebase;

import android.content.Context;

/**
 * Stand-in for the Firebase client, whose Cloud Messaging server, a Google service, can't be
 * reached here. It only keeps the app's context for the messaging stand-in.
 */
public class FirebaseApp {

    private static FirebaseApp _instance;

    private final Context _context;

    private FirebaseApp(Context context) {
        _context = context.getApplicationContext();
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (_instance == null) {
            _instance = new FirebaseApp(context);
        }
        return _instance;
    }

    /** The app's context; throws when initializeApp was not called. */
    public static synchronized Context context() {
        if (_instance == null) {
            throw new IllegalStateException("FirebaseApp is not initialized");
        }
        return _instance._context;
    }
}
