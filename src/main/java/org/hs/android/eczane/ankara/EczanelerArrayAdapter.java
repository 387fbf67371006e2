/*
 * List adapter that draws one row per pharmacy from the array it was given. Each row shows the
 * title with its distance and the snippet text, plus two buttons that forward to the listener.
 * getView reads from this array, so the caller's array order sets the row order.
 */
package org.hs.android.eczane.ankara;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

public class EczanelerArrayAdapter extends ArrayAdapter<EczaneOverlayItem> {

	private final EczaneOverlayItem[] objects;
	private final EczaneOverlayItemListener listener;

	public EczanelerArrayAdapter(Context context, int textViewResourceId,
			EczaneOverlayItem[] objects, EczaneOverlayItemListener listener) {
		super(context, textViewResourceId, objects);
		this.objects = objects;
		this.listener = listener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View ret = convertView;
		// Recycled rows are reused; their text and both click listeners are set again below, so a
		// reused row never keeps a previous item's data.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			ret = inflater.inflate(R.layout.eczanelistitem, parent, false);
		}
		
		TextView titleView = (TextView) ret.findViewById(R.id.txt_list_item_title);
		TextView addressPhoneView = (TextView) ret.findViewById(R.id.txt_list_item_address_phone);
		ImageButton showOnMapButton = (ImageButton) ret.findViewById(R.id.btn_list_item_showonmap);
		ImageButton dialButton = (ImageButton) ret.findViewById(R.id.btn_list_item_dial);
		
		// toString appends the distance when a location is known.
		titleView.setText(objects[position].toString());
		addressPhoneView.setText(objects[position].getSnippet());

		// A new listener is attached on each bind and captures this row's position.
		showOnMapButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onShowOnMap(objects[position]);
			}
		});
		
		dialButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Items whose number could not be normalized have a null phone, so the dial tap
				// does nothing.
				if (objects[position].getPhone() != null) {
					listener.onDial(objects[position]);
				}
			}
		});

		return ret;
	}

}
