package com.welteren.gcd10000.core.entity;

import java.io.Serializable;

/**
 * A device picked in a list, handed between screens by its UID.
 */
public class ChannalInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private String UID;

	public ChannalInfo(String uid) {
		UID = uid;
	}

	public String getUID() {
		return UID;
	}
}
