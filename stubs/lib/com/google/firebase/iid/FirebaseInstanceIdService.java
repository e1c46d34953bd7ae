/*
 * Stand-in for Firebase's instance id service, not part of the SDK: the service the app extends to
 * hear that its push token changed.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    /**
     * Firebase calls this; this stub doesn't.
     */
    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
