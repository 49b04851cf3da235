/*
 * Stand-in for Google app indexing's Thing (Play services, not buildable here): the page an
 * action is about; nothing is indexed, so it keeps nothing.
 */
package com.google.android.gms.appindexing;

import android.net.Uri;

public class Thing {

	public static class Builder {

		public Builder setName(String name) {
			return this;
		}

		public Builder setUrl(Uri url) {
			return this;
		}

		public Thing build() {
			return new Thing();
		}
	}
}
