/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage (firebase-messaging cannot share the build
 * with the support library): a push message read from the extras FCM delivers. As in FCM, it has
 * a notification only when the extras hold "gcm.n.e" = "1", with "gcm.n.title" and "gcm.n.body".
 */
package com.google.firebase.messaging;

import android.os.Bundle;

public class RemoteMessage {

	private final Bundle mBundle;

	public RemoteMessage(Bundle bundle) {
		mBundle = bundle;
	}

	public Notification getNotification() {
		return "1".equals(mBundle.getString("gcm.n.e")) ? new Notification(mBundle) : null;
	}

	public static class Notification {

		private final String mTitle;
		private final String mBody;

		private Notification(Bundle bundle) {
			mTitle = bundle.getString("gcm.n.title");
			mBody = bundle.getString("gcm.n.body");
		}

		public String getTitle() {
			return mTitle;
		}

		public String getBody() {
			return mBody;
		}
	}
}
