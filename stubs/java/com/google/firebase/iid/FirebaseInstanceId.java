/*
 * Stand-in for Firebase's FirebaseInstanceId (no registry here serves Firebase): only the calls
 * the app makes. The push token is a random id made once per run; nothing is sent anywhere.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

	private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
	private final String mToken = UUID.randomUUID().toString();

	public static FirebaseInstanceId getInstance() {
		return INSTANCE;
	}

	/**
	 * Never null here; Firebase returns null until a token exists.
	 */
	public String getToken() {
		return mToken;
	}
}
