// Stand-in for Firebase Cloud Messaging (needs Google's servers, not served here): the push token
// is made on the device, a random id kept in the app's files, so it stays the same until the app
// data is cleared.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public class FirebaseMessaging {
    private static final String TOKEN_FILE = "push_token";
    private static FirebaseMessaging sInstance;

    public static synchronized FirebaseMessaging getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseMessaging();
        }
        return sInstance;
    }

    // Fails before FirebaseApp.initializeApp, or when the token file cannot be read or written.
    public Task<String> getToken() {
        try {
            File file = new File(FirebaseApp.getInstance().getApplicationContext().getFilesDir(), TOKEN_FILE);
            synchronized (this) {
                if (!file.exists()) {
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        out.write(UUID.randomUUID().toString().getBytes("UTF-8"));
                    }
                }
                byte[] token = new byte[(int) file.length()];
                try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                    in.readFully(token);
                }
                return new Task<String>(new String(token, "UTF-8"), null);
            }
        } catch (IOException | IllegalStateException e) {
            return new Task<String>(null, e);
        }
    }
}
