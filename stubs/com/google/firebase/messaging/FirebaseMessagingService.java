/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (firebase-messaging cannot share
 * the build with the support library): a Service that, for each message intent FCM starts it with
 * (action com.google.firebase.MESSAGING_EVENT), builds the RemoteMessage from the intent's extras
 * and hands it to onMessageReceived.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && intent.getExtras() != null) {
			onMessageReceived(new RemoteMessage(intent.getExtras()));
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	public void onMessageReceived(RemoteMessage remoteMessage) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
