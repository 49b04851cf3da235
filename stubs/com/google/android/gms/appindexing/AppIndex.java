/*
 * Stand-in for Google's app-indexing service (Play services, not buildable here): the API token
 * and start/end of a user action, which index nothing here.
 */
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.GoogleApiClient;

public class AppIndex {

	public static final Object API = new Object();

	public static final AppIndex AppIndexApi = new AppIndex();

	public void start(GoogleApiClient client, Action action) {
	}

	public void end(GoogleApiClient client, Action action) {
	}
}
