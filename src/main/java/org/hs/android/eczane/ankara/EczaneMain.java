/*
 * Shows the duty pharmacies for a selected day on a map, with an ad banner and buttons to step the
 * date, jump to today, center on the user and open a sorted list. onCreate creates the data source
 * first and then the map; addMapView creates mylocationOverlay, which onResume, onPause and menu
 * preparation rely on. selectedDate is the shared state: the date buttons change it and call
 * refresh, which fetches on a background thread and passes the result to eczanelerOverlay on the
 * UI thread. Both the map markers and the list dialog route "show on map" and "dial" through
 * gotoLocation and dial.
 */
package org.hs.android.eczane.ankara;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class EczaneMain extends MapActivity {
	private static final String AD_UNIT_ID = "YOUR_AD_UNIT_ID";
	
	private AdView adView;
	private MyLocationOverlay mylocationOverlay;
	private EczanelerOverlay eczanelerOverlay;
	private NobetciEczanelerDataSource eczaneDataSource;
	/**
	 * The day whose pharmacies are shown; it starts as now, the day buttons change it in place,
	 * and gotoToday replaces it.
	 */
	private Calendar selectedDate = Calendar.getInstance();
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because window features cannot be requested after
        // content is set; it enables the title-bar spinner that refresh toggles.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        
        setContentView(R.layout.main);
        
        eczaneDataSource = new AnkaraEczaciOdasiDataSource();
        // The data source needs this activity for its HTTP reads and toasts before addMapView
        // triggers the first refresh.
        eczaneDataSource.setContext(this);

        adView = new AdView(this, AdSize.BANNER, AD_UNIT_ID);
        addAdView();
        // Runs after setContentView because it looks up views, and it also starts the first fetch.
        addMapView();
        
        setupButtonClickListeners();
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	// Stops location updates while the screen is hidden; onResume turns them back on.
    	mylocationOverlay.disableMyLocation();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	mylocationOverlay.enableMyLocation();
    }

	private void setupButtonClickListeners() {
		Button btnPrevDate = (Button) findViewById(R.id.btn_prev_date);
		btnPrevDate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoPrevDate();
			}
		});

		Button btnNextDate = (Button) findViewById(R.id.btn_next_date);
		btnNextDate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoNextDate();
			}
		});

		Button btnCurrentDate = (Button) findViewById(R.id.btn_current_date);
		btnCurrentDate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoToday();
			}
		});

		ImageButton btnMyLocation = (ImageButton) findViewById(R.id.btn_mylocation);
		btnMyLocation.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoMyLocation();
			}
		});

		ImageButton btnShowList = (ImageButton) findViewById(R.id.btn_show_list);
		btnShowList.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showList();
			}
		});
	}

	private void addMapView() {
		MapView mapView = (MapView) findViewById(R.id.mapview);
        mapView.setBuiltInZoomControls(true);
        List<Overlay> mapOverlays = mapView.getOverlays();
        Drawable drawable = this.getResources().getDrawable(R.drawable.eczane_logo);
        
        eczanelerOverlay = new EczanelerOverlay(drawable, this, new EczaneOverlayItemListener() {
			@Override
			public void onShowOnMap(EczaneOverlayItem object) {
				// Center to map
				gotoLocation(object.getPoint());
			}
			
			@Override
			public void onDial(EczaneOverlayItem object) {
				dial(object.getPhone());
			}
		});
        
        mylocationOverlay = new MyLocationOverlay(this, mapView);
        
        // Overlays are drawn in list order, so the location dot is drawn after, and on top of, the
        // pharmacy markers.
        mapOverlays.add(eczanelerOverlay);
        mapOverlays.add(mylocationOverlay);
        
        // The fetch starts before zoom and location setup, and the markers appear once the
        // background thread finishes.
        refresh();
        
        mapView.getController().setZoom(14);
        mylocationOverlay.enableMyLocation();
        // Centering waits for the first location fix, so the map stays at its default center until
        // then.
        gotoMyLocation();
	}

	private void addAdView() {
        LinearLayout adViewLayout = (LinearLayout) findViewById(R.id.adviewLayout);
        adViewLayout.addView(adView);
        AdRequest adRequest = new AdRequest();
        adView.loadAd(adRequest);
	}

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handled items return true; unknown ids fall through to the superclass.
		boolean ret = true;
		switch (item.getItemId()) {
		case R.id.goto_my_location:
			gotoMyLocation();
			break;
		case R.id.refresh:
			refresh();
			break;
		case R.id.show_list:
			showList();
			break;
		case R.id.about:
			showAboutDialog();
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		MenuItem myLocationMenu = menu.findItem(R.id.goto_my_location);
		// The check mark mirrors whether location updates are currently on.
		myLocationMenu.setChecked(mylocationOverlay.isMyLocationEnabled());
		return true;
	}

	private void refresh() {
		setProgressBarIndeterminateVisibility(true);
		((Button) findViewById(R.id.btn_current_date)).setText(DateFormat.format("dd.MM.yyyy", selectedDate));
		// The label and the date are read from selectedDate here on the UI thread, so later date
		// changes do not alter a fetch already in progress.
		final Date date = selectedDate.getTime();
		final MapView mapView = (MapView) findViewById(R.id.mapview);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// This blocking network read runs on the worker thread; only the overlay update
				// and redraw below go back to the UI thread.
				final List<EczaneOverlayItem> items = eczaneDataSource.getList(date);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						eczanelerOverlay.setOverlayList(items);
						setProgressBarIndeterminateVisibility(false);
						mapView.invalidate();
					}
				});
			}
		}).start();
	}

	private void showAboutDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(getString(R.string.aboutdialog_title));
		dialog.setMessage(String.format(getString(R.string.aboutdialog_message), getVersion()));
		dialog.show();
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	private void gotoMyLocation() {
		// runOnFirstFix may run its task off the UI thread, so the map move is posted back with
		// runOnUiThread.
		mylocationOverlay.runOnFirstFix(new Runnable() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						GeoPoint myLocation = mylocationOverlay.getMyLocation();
						if (myLocation != null) {
							gotoLocation(myLocation);
						}
					}
				});
			}
		});
	}

	private void showList() {
		// This is null before the first fix; the list then keeps the overlay's order and shows no
		// distances.
		GeoPoint myLocationGeoPoint = mylocationOverlay.getMyLocation();
		List<EczaneOverlayItem> list = eczanelerOverlay.getList();
		if (list.size() == 0) {
			return;
		}

		// Sorting a copied array leaves the overlay's own list in its order.
		EczaneOverlayItem[] distanceSortedArray = new EczaneOverlayItem[list.size()];
		list.toArray(distanceSortedArray);
		if (myLocationGeoPoint != null) {
			// Sort
			EczaneOverlayItem.setMyLocation(myLocationGeoPoint);
			Arrays.sort(distanceSortedArray, new Comparator<EczaneOverlayItem>() {
				public int compare(EczaneOverlayItem object1,
						EczaneOverlayItem object2) {
					// Nearest first: items 300 m and 1200 m away sort in that order.
					return Float.compare(object1.getDistanceToMyLocationMeter(), object2.getDistanceToMyLocationMeter());
				}
			});
		}
		
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.eczanelist);
		dialog.setTitle(getString(R.string.list_title));
		
		ListView listView = (ListView) dialog.findViewById(android.R.id.list);
		listView.setAdapter(new EczanelerArrayAdapter(this, R.layout.eczanelistitem, 
					distanceSortedArray, new EczaneOverlayItemListener() {
						
						@Override
						public void onShowOnMap(EczaneOverlayItem object) {
							// The list closes before the map animates to the chosen pharmacy.
							dialog.dismiss();
							gotoLocation(object.getPoint());
						}
						
						@Override
						public void onDial(EczaneOverlayItem object) {
							dialog.dismiss();
							dial(object.getPhone());
						}
					}));
		Button okButton = (Button) dialog.findViewById(R.id.ok);
		okButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			} 
		});
		dialog.show();
	}
	
	private void gotoPrevDate() {
		// Calendar.add rolls over months and years, so stepping back from the first of a month
		// lands on the previous month's last day.
		selectedDate.add(Calendar.DAY_OF_MONTH, -1);
		refresh();
	}
	
	
	private void gotoNextDate() {
		selectedDate.add(Calendar.DAY_OF_MONTH, 1);
		refresh();
	}

	private void gotoToday() {
		selectedDate = Calendar.getInstance();
		refresh();
	}
	
	private void gotoLocation(GeoPoint point) {
		MapView mapView = (MapView) findViewById(R.id.mapview);
		mapView.getController().animateTo(point);
	}

	private void dial(String phone) {
		// ACTION_DIAL opens the dialer with the number filled in and does not place the call
		// itself.
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
		startActivity(intent);
	}
	
	private String getVersion() {
		// If the package lookup fails, an empty string is returned and the about text simply has
		// no version.
		String ret = "";
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
			// A versionName of "1.2" becomes "v1.2".
			ret = "v" + pInfo.versionName;
		} catch (NameNotFoundException e) {
			Log.e(this.getClass().getSimpleName(), "Name not found", e);
		}
		return ret;
	}

}
