/*
 * Stand-in for Firebase's FirebaseApp (no registry here serves Firebase): only the call the app
 * makes. It reports one default app, so the app goes on to ask FirebaseInstanceId for its token.
 */
package com.google.firebase;

import android.content.Context;

import java.util.Collections;
import java.util.List;

public class FirebaseApp {

	private static final FirebaseApp DEFAULT_APP = new FirebaseApp();

	/**
	 * Never empty here; Firebase lists only initialized apps.
	 */
	public static List<FirebaseApp> getApps(Context context) {
		return Collections.singletonList(DEFAULT_APP);
	}
}
