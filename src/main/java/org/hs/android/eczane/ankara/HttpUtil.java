package org.hs.android.eczane.ankara;

import android.app.Activity;
import android.text.Html;
import android.util.Log;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads web pages as text and decodes the HTML entities in them.
 */
public class HttpUtil {

	/**
	 * Returns the body in the response's charset (UTF-8 when it names none), or an empty string
	 * when the page can't be read.
	 */
	public static String readHttpContent(Activity context, String url) {
		// Looks up the parameter case-blind but cuts the original text; "text/html; charset=utf-8"
		// gives "utf-8".
		StringBuilder content = new StringBuilder();
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try {
				String contentType = connection.getContentType();
				int charsetAt = contentType == null ? -1 : contentType.toLowerCase().indexOf("charset=");
				String charset = charsetAt < 0 ? "UTF-8" : contentType.substring(charsetAt + 8).trim();
				// An unknown charset name throws UnsupportedEncodingException, an IOException, so
				// the method returns an empty string.
				Reader reader = new InputStreamReader(connection.getInputStream(), charset);
				char[] buffer = new char[4096];
				for (int read; (read = reader.read(buffer)) != -1;) {
					content.append(buffer, 0, read);
				}
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			// Anything read before a failure is dropped.
			Log.e(HttpUtil.class.getSimpleName(), "Cannot read " + url, e);
			return "";
		}
		return content.toString();
	}

	public static String htmlDecode(String html) {
		return Html.fromHtml(html).toString();
	}
}
