/*
 * Source of one day's pharmacy markers; setContext must come before getList, and callers run
 * getList off the UI thread.
 */
package org.hs.android.eczane.ankara;

import android.app.Activity;

import java.util.Date;
import java.util.List;

public interface NobetciEczanelerDataSource {
	void setContext(Activity context);
	List<EczaneOverlayItem> getList(Date date);
}
