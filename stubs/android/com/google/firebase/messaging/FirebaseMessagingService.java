/*
 * Stand-in for Firebase Cloud Messaging's service base class, which no registry here serves. There
 * is no push service on this machine: whoever delivers a push (here the tests) hands the service a
 * RemoteMessage through onMessageReceived, as the push service would.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }
}
