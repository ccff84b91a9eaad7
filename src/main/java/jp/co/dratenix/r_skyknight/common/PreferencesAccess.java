/*
 * Static access to the app's settings. Every call reopens the same named private file through the
 * given context, so any Context reaches the same values. Writes use commit(), which saves
 * synchronously before it returns.
 */
package jp.co.dratenix.r_skyknight.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, all kept in one SharedPreferences file whatever Context the caller passes.
 * An unset int reads as 0 and an unset string as "".
 */
public class PreferencesAccess {

	/**
	 * Every stored key lives in this file; renaming it would make all saved values read as their
	 * defaults.
	 */
	private static final String PREF_NAME = "r_skyknight";

	private static SharedPreferences getPref(Context context) {
		return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	public static int readInt(Context context, String key) {
		return getPref(context).getInt(key, 0);
	}

	public static String readStr(Context context, String key) {
		return getPref(context).getString(key, "");
	}

	public static void writeInt(Context context, String key, int value) {
		// commit blocks the calling thread until the write is done; the activities call it on the
		// main thread.
		getPref(context).edit().putInt(key, value).commit();
	}

	public static void writeStr(Context context, String key, String value) {
		getPref(context).edit().putString(key, value).commit();
	}
}
