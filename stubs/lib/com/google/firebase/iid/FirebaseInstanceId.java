/*
 * Stand-in for Firebase's instance id, not part of the SDK: one push token made for this install
 * the first time it is asked for.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private String token;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized String getToken() {
        if (token == null) {
            // Made at once; Firebase's can first return null.
            token = "fcm-" + UUID.randomUUID();
        }
        return token;
    }
}
