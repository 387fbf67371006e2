/*
 * Map layer of pharmacy markers drawn from a list that can be replaced. Tapping a marker opens a
 * dialog with the address, the phone number and a dial button that hands off to the listener.
 * setOverlayList swaps the list and then calls populate, which makes ItemizedOverlay read the
 * items back through size and createItem; replacing mOverlays without calling populate would leave
 * the markers out of step with the list.
 */
package org.hs.android.eczane.ankara;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.maps.ItemizedOverlay;

import java.util.Collections;
import java.util.List;

public class EczanelerOverlay extends ItemizedOverlay<EczaneOverlayItem> {

	private List<EczaneOverlayItem> mOverlays;
	private final EczaneOverlayItemListener listener;
	private Context context;

	public EczanelerOverlay(Drawable defaultMarker, Context context, EczaneOverlayItemListener listener) {
		// boundCenterBottom anchors the bottom center of the marker image on the point.
		super(boundCenterBottom(defaultMarker));
		this.listener = listener;
		// Starts empty so that populate, size and getList work before the first fetch arrives.
		mOverlays = Collections.emptyList();
		populate();
		this.context = context;
	}

	public void setOverlayList(List<EczaneOverlayItem> items) {
		mOverlays = items;
		populate();
	}

	@Override
	protected EczaneOverlayItem createItem(int i) {
		return mOverlays.get(i);
	}

	@Override
	public int size() {
		return mOverlays.size();
	}

	@Override
	protected boolean onTap(int index) {
		// index is the marker's position in mOverlays as of the last populate.
		final EczaneOverlayItem item = mOverlays.get(index);

		final Dialog dialog = new Dialog(context);
		dialog.setContentView(R.layout.eczaneinfoview);
		dialog.setTitle(item.toString());
		
		TextView txtAddress = (TextView) dialog.findViewById(R.id.txt_info_view_address);
		TextView txtPhone = (TextView)dialog.findViewById(R.id.txt_info_view_phone);
		ImageButton btnDial = (ImageButton) dialog.findViewById(R.id.btn_list_item_dial);
		Button btnOK = (Button) dialog.findViewById(R.id.ok);
		txtAddress.setText(item.getAddress());
		// Shows the normalized number from getPhone, not the raw text in the snippet.
		txtPhone.setText(String.format(this.context.getString(R.string.phone), item.getPhone()));
		btnOK.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			} 
		});

		btnDial.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				listener.onDial(item);
			}
		});

		dialog.show();
		// Returning true marks the tap as handled.
		return true;
	}

	public List<EczaneOverlayItem> getList() {
		// Returns the live list, not a copy; EczaneMain copies it into an array before sorting.
		return mOverlays;
	}


}
