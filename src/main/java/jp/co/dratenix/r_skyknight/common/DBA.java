/*
 * Client for the clinic server: each public method names one API path and its form fields, turning
 * int ids into decimal strings, and hands them to post. post URL-encodes the pairs, sends them
 * with 15-second timeouts, reads the whole reply and parses it as one JSON object. Every call
 * blocks on the network, so callers run it on a worker thread, as the activities do. Any exception
 * becomes a null result, which callers treat as a connection error.
 */
package jp.co.dratenix.r_skyknight.common;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * The clinic server's API. Each call POSTs a UTF-8 form and returns the JSON answer, or null on any
 * failure. The server root is the system property dba.url, the production server when unset.
 */
public class DBA {

	private static final String DEFAULT_URL = "https://service.example/clinic";
	/**
	 * Milliseconds, applied separately to connecting and to each read.
	 */
	private static final int TIMEOUT = 15000;

	/**
	 * Read when each DBA is constructed, so changing the property affects only DBA objects created
	 * afterwards.
	 */
	private final String mRootUrl = System.getProperty("dba.url", DEFAULT_URL);

	public JSONObject getAnnounce(String version) {
		return post("/api/announce", "version", version);
	}

	public JSONObject getAllClinic() {
		return post("/api/all_clinic");
	}

	public JSONObject login(String mail, String pwd, String regid) {
		return post("/api/login", "mail", mail, "pwd", pwd, "regid", regid);
	}

	public JSONObject getNextReserve(int clinicId, int userId) {
		return post("/api/next_reserve", "clinic_id", String.valueOf(clinicId), "user_id", String.valueOf(userId));
	}

	public JSONObject getBadge(int clinicId, int userId) {
		return post("/api/badge", "clinic_id", String.valueOf(clinicId), "user_id", String.valueOf(userId));
	}

	public JSONObject getEtcMenu(int clinicId) {
		return post("/api/etc_menu", "clinic_id", String.valueOf(clinicId));
	}

	public JSONObject getPoint(int clinicId, int userId) {
		return post("/api/point", "clinic_id", String.valueOf(clinicId), "user_id", String.valueOf(userId));
	}

	public JSONObject getClinic(int clinicId) {
		return post("/api/clinic", "clinic_id", String.valueOf(clinicId));
	}

	public JSONObject getFutureReserve(int clinicId, int userId) {
		return post("/api/future_reserve", "clinic_id", String.valueOf(clinicId), "user_id", String.valueOf(userId));
	}

	public JSONObject getNews(int clinicId, int userId) {
		return post("/api/news", "clinic_id", String.valueOf(clinicId), "user_id", String.valueOf(userId));
	}

	public JSONObject editUser(int userId, String mail, String pwd) {
		return post("/api/user_edit", "user_id", String.valueOf(userId), "mail", mail, "pwd", pwd);
	}

	/**
	 * POSTs the name/value pairs as a form to the path under the server root.
	 */
	private JSONObject post(String path, String... params) {
		HttpURLConnection con = null;
		try {
			StringBuilder body = new StringBuilder();
			// params alternate name, value: post("/api/clinic", "clinic_id", "7") sends the body
			// clinic_id=7. Both name and value are encoded, so "a@b" is sent as a%40b.
			for (int i = 0; i < params.length; i += 2) {
				if (0 < i) {
					body.append('&');
				}
				body.append(URLEncoder.encode(params[i], "UTF-8")).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
			}
			con = (HttpURLConnection)new URL(mRootUrl + path).openConnection();
			con.setConnectTimeout(TIMEOUT);
			con.setReadTimeout(TIMEOUT);
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = con.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();

			// An HTTP error status makes getInputStream throw, so the caller gets null just as it
			// does when the server cannot be reached.
			InputStream in = con.getInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) != -1) {
				answer.write(buf, 0, len);
			}
			in.close();
			// The reply must be a JSON object; an array or an HTML page throws here and becomes
			// null.
			return new JSONObject(answer.toString("UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			// In finally, so the connection is released on success and on failure alike.
			if (con != null) {
				con.disconnect();
			}
		}
	}
}
