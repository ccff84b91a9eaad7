/*
 * Two static helpers: reading the app's version name, and signing a parameter set with
 * HMAC-SHA256. Because makeSignature takes a TreeMap, the entries are joined in sorted key order,
 * so the same pairs always give the same signature, whatever order they were put in.
 */
package jp.co.dratenix.r_skyknight.common;

import android.content.Context;

import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Util {

	// Shared with the reservation site, which checks the signature with the same key.
	private static final String SIGNATURE_SECRET = "r_skyknight-reserve-secret";

	/**
	 * The versionName of the app's manifest, or "" when it cannot be read.
	 */
	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Lower-case hex HMAC-SHA256 of the entries as k=v joined by &amp; in key order,
	 * e.g. clinic_id=1&amp;user_id=12.
	 */
	public static String makeSignature(TreeMap<String,String> params) {
		StringBuilder data = new StringBuilder();
		for (Map.Entry<String,String> entry : params.entrySet()) {
			if (data.length() > 0) {
				data.append('&');
			}
			// Keys and values are joined as they are, without URL encoding, so an & or = inside a
			// value is signed literally.
			data.append(entry.getKey()).append('=').append(entry.getValue());
		}
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(SIGNATURE_SECRET.getBytes("UTF-8"), "HmacSHA256"));
			StringBuilder hex = new StringBuilder();
			for (byte b : mac.doFinal(data.toString().getBytes("UTF-8"))) {
				// %02x prints each byte as two hex digits, negative bytes included ((byte)-1 gives
				// "ff"), so the 32-byte MAC always yields 64 characters.
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			// A missing algorithm or charset is rethrown unchecked, so callers do not have to
			// catch it.
			throw new IllegalStateException(e);
		}
	}
}
