/*
 * Fetches the duty pharmacy page for a given day over HTTP, cuts the marker JSON out of an
 * embedded `$create(...)` script call with a regex, and turns each marker into an
 * EczaneOverlayItem. setContext must be called before getList, because both the HTTP read and the
 * error toasts use the activity. Callers run getList off the UI thread, so showError posts its
 * toast back through runOnUiThread. A failed match or failed parse returns an empty list and shows
 * a toast instead of throwing.
 */
package org.hs.android.eczane.ankara;

import android.app.Activity;
import android.text.format.DateFormat;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnkaraEczaciOdasiDataSource implements NobetciEczanelerDataSource {
	/**
	 * Activity used for the HTTP helper and for posting toasts; null until setContext is called.
	 */
	private Activity context;
	
	@Override
	public void setContext(Activity context) {
		this.context = context;
		
	}

	@Override
	public List<EczaneOverlayItem> getList(Date date) {
		// The date is sent as a two-digit day and month and a four-digit year, joined by dots.
		String result = HttpUtil.readHttpContent(context, "http://www.aeo.org.tr/Sayfalar/Nobetci.aspx?tarih="
				+ DateFormat.format("dd.MM.yyyy", date));
		List<EczaneOverlayItem> overlays = new ArrayList<EczaneOverlayItem>();
		
		// The lazy capture runs from the start of the object literal to the first closing brace
		// after the "name" entry ending in GoogleMarkers; DOTALL lets it span line breaks inside
		// the script.
		Pattern jsonObjectPattern = Pattern.compile(
				"\\$create\\(Artem\\.Google\\.MarkersBehavior,\\s*(.*?,\\s*\"name\"\\s*\\:\\s*\"ctl00\\$Middle\\$GoogleMap1_GoogleMarkers\"\\})", 
				Pattern.DOTALL);
				
		Matcher matcher = jsonObjectPattern.matcher(result);
		if (!matcher.find()) {
			showError(R.string.ankaraeczaodasidatasource_err_code_infoMatcher_Short);
		} else {
			// Group 1 holds the whole object text, including the name entry, so it parses as one
			// JSON object.
			String jsonObjectString = matcher.group(1);
			try {
				JSONObject jsonObj = new JSONObject(jsonObjectString);
				JSONArray items = jsonObj.getJSONArray("markerOptions");
				for (int i=0; i<items.length(); i++) {
					JSONObject item = items.getJSONObject(i);
					JSONObject position = item.getJSONObject("position"); 
					float lat = (float)position.getDouble("lat");
					float lon = (float)position.getDouble("lng");
					String title = HttpUtil.htmlDecode(item.getString("title"));
					// Info is split on br tags; index 1 is taken as phone and 3 as address, and
					// fewer than four parts drops the whole list like a missing key.
					String[] infoParts = item.getString("info").split("<br\\s?/>");
					String phone = infoParts[1];
					String address = infoParts[3];
					
					overlays.add(new EczaneOverlayItem(lat, lon, title, address, phone));
				}
			} catch (JSONException | ArrayIndexOutOfBoundsException e) {
				showError(R.string.ankaraeczaodasidatasource_err_code_infoMatcher_Short);
				overlays.clear();
			}
			

		}
		
		// The list is empty when the pattern was not found or parsing failed, and it is never
		// null.
		return overlays;
	}

	private void showError(final int errorNoResId) {
		context.runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(context, String.format(context.getString(R.string.err_data_access), context.getString(errorNoResId)), Toast.LENGTH_LONG).show();
			}
		});
	}
}
