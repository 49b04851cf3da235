/*
 * Stand-in for Google app indexing's Action (Play services, not buildable here): what the user did
 * with a Thing; nothing is indexed, so it keeps nothing.
 */
package com.google.android.gms.appindexing;

public class Action {

	public static final String TYPE_VIEW = "http://schema.org/ViewAction";
	public static final String STATUS_TYPE_COMPLETED = "http://schema.org/CompletedActionStatus";

	public static class Builder {

		public Builder(String type) {
		}

		public Builder setObject(Thing object) {
			return this;
		}

		public Builder setActionStatus(String status) {
			return this;
		}

		public Action build() {
			return new Action();
		}
	}
}
