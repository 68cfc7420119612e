/*
 * Lets the user view and change one location cell of a record. onCreate takes the record id, the
 * column and its current value from static fields of DbDescrColumns, fills the two coordinate
 * fields and puts a marker there. A long press, a one-shot device fix and a geocoded address all
 * move the marker and the fields through showPoint, so the map and the fields agree. Save rebuilds
 * the stored value from the fields with SomeUsefulFunctions.createValueLocation, while Clear
 * writes an empty string. Either one closes the screen only when the database update returns no
 * error text.
 */
package com.dravolio.dbs2;

import java.io.IOException;
import java.util.List;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Shows and edits the location cell set in lastSelectedId and lastSelectedColumn. A location
 * value is 40 characters, latitude then longitude, each space-padded to 20; a shorter value
 * means the location is not set.
 */
public class MyLocation extends FragmentActivity {
	/**
	 * Stays null until a place is shown, and showPoint creates it on first use; onPause takes null
	 * to mean no place is on screen.
	 */
	private GoogleMap map;
	private Marker marker;
	private EditText txtLatitude;
	private EditText txtLongitude;
	private EditText txtAddress;
	private LocationManager locationManager;
	private ProgressDialog mProgressDialog;
	/**
	 * Created with the activity on the main thread, so runnables posted here from the geocoder
	 * worker update views on that thread.
	 */
	private final Handler mHandler = new Handler();
	/**
	 * Copied from the shared selection once in onCreate, so a later reassignment of those
	 * DbDescrColumns fields does not change which cell Save writes.
	 */
	long DataId;
	String column_name;
	String column_rus_name;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_location);
		DataId = DbDescrColumns.lastSelectedId;
		column_name = DbDescrColumns.lastSelectedColumn;
		column_rus_name = DbDescrColumns.lastSelectedColumnRusName;
		setTitle(column_rus_name);

		txtLatitude = (EditText) findViewById(R.id.txtLatitude);
		txtLongitude = (EditText) findViewById(R.id.txtLongitude);
		txtAddress = (EditText) findViewById(R.id.txtAddress);
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();

		// Example: a value whose first 20 characters hold "55.75" padded with spaces and whose
		// next 20 hold "37.61" gives latitude 55.75 and longitude 37.61 after trim; a value under
		// 40 characters leaves both fields empty and adds no marker.
		String value = DbDescrColumns.lastSelectedValue;
		if (value.length() >= 40) {
			String latitude = value.substring(0, 20).trim();
			String longitude = value.substring(20, 40).trim();
			txtLatitude.setText(latitude);
			txtLongitude.setText(longitude);
			try {
				// If either half does not parse, the text stays in the fields but no marker is
				// added and the camera does not move, so marker stays null.
				LatLng point = new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));
				marker = map.addMarker(new MarkerOptions().position(point).title(column_rus_name));
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(point, DbDescrColumns.lastZoomForLocation));
			} catch (NumberFormatException e) {}
		}

		// A long press puts the marker on the pressed point and fills both fields; nothing is
		// written until Save.
		map.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
			@Override
			public void onMapLongClick(LatLng point) {
				showPoint(point);
			}
		});
	}

	/** Puts the marker on the point and fills both fields; nothing is written until Save. */
	private void showPoint(LatLng point) {
		// Reusing one marker keeps at most one point on the map; a long press, a fix and a found
		// address all move the same one.
		if (marker == null)
			marker = map.addMarker(new MarkerOptions().position(point).title(column_rus_name));
		else
			marker.setPosition(point);
		// Save reads these fields, not the marker, so this text is what gets stored.
		txtLatitude.setText(SomeUsefulFunctions.doubleToStringWithPrecision(point.latitude, 6));
		txtLongitude.setText(SomeUsefulFunctions.doubleToStringWithPrecision(point.longitude, 6));
	}

	/** A found point: the marker and the fields as a long press sets them, and the camera on it. */
	private void showFoundPoint(LatLng point) {
		showPoint(point);
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(point, DbDescrColumns.lastZoomForLocation));
	}

	// One fix, from GPS or else the network provider, while a progress dialog waits; Back
	// cancels the dialog and the request.
	private final LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			// The dialog is set at this point, because requestLocation builds it before it
			// registers this listener.
			mProgressDialog.dismiss();
			showFoundPoint(new LatLng(location.getLatitude(), location.getLongitude()));
		}
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {}
		@Override
		public void onProviderEnabled(String provider) {}
		@Override
		public void onProviderDisabled(String provider) {}
	};

	private void requestLocation() {
		// GPS is preferred and the network provider is tried only when GPS is off; with both off,
		// a toast is shown and neither the dialog nor a request starts.
		String provider = LocationManager.GPS_PROVIDER;
		if (!locationManager.isProviderEnabled(provider))
			provider = LocationManager.NETWORK_PROVIDER;
		if (!locationManager.isProviderEnabled(provider)) {
			Toast.makeText(this, getResources().getString(R.string.noLocationProvider), Toast.LENGTH_LONG).show();
			return;
		}
		// Built once and reused; its cancel listener drops the pending request, so a fix that
		// arrives after Back does not move the marker.
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this, ProgressDialog.THEME_DEVICE_DEFAULT_DARK);
			mProgressDialog.setTitle(getResources().getString(R.string.wait));
			mProgressDialog.setMessage(getResources().getString(R.string.gettingLocation));
			mProgressDialog.setCancelable(true);
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					locationManager.removeUpdates(locationListener);
				}
			});
		}
		mProgressDialog.show();
		// Passing the main looper delivers the fix on the UI thread, where the listener touches
		// the dialog and views directly.
		locationManager.requestSingleUpdate(provider, locationListener, Looper.getMainLooper());
	}

	// The geocoder may use the network, so it runs on a worker; the first match is shown.
	private void findAddress() {
		// The text is read on the main thread before the worker starts, because the worker must
		// not touch views.
		final String address = txtAddress.getText().toString().trim();
		new Thread(new Runnable() {
			public void run() {
				String error;
				try {
					// At most one result is asked for; a null or empty list falls through to the
					// not-found toast.
					List<Address> found = new Geocoder(MyLocation.this).getFromLocationName(address, 1);
					if (found != null && !found.isEmpty()) {
						final LatLng point = new LatLng(found.get(0).getLatitude(), found.get(0).getLongitude());
						mHandler.post(new Runnable() {
							public void run() {
								showFoundPoint(point);
							}
						});
						// Returning here skips the error post below, so each search posts exactly
						// one of the two runnables.
						return;
					}
					error = getResources().getString(R.string.addressNotFound);
				} catch (IOException e) {
					error = e.getMessage();
				}
				final String message = error;
				mHandler.post(new Runnable() {
					public void run() {
						Toast.makeText(MyLocation.this, message, Toast.LENGTH_LONG).show();
					}
				});
			}
		}).start();
	}

	private void sendLocation() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		// The text uses what the fields hold now, so a point that was picked but not saved is sent
		// as well.
		intent.putExtra(Intent.EXTRA_TEXT, column_rus_name + "\n"
				+ getResources().getString(R.string.latitude) + ": " + txtLatitude.getText().toString().trim() + "\n"
				+ getResources().getString(R.string.longitude) + ": " + txtLongitude.getText().toString().trim());
		startActivity(Intent.createChooser(intent, getResources().getString(R.string.btnSend)));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.my_location, menu);
		return super.onCreateOptionsMenu(menu);
	}

	// The address is copied and pasted as CorrValueTextDialog does for its text.
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		if (item.getItemId() == R.id.mnuCopyAddress) {
			String text = txtAddress.getText().toString();
			if (text.length() != 0) {
				clipboard.setPrimaryClip(ClipData.newPlainText("Clip", text));
				Toast.makeText(this, getResources().getString(R.string.textCopiedClipboard), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, getResources().getString(R.string.nothingToCopy), Toast.LENGTH_SHORT).show();
			}
		} else if (item.getItemId() == R.id.mnuPasteAddress) {
			if (clipboard.hasPrimaryClip()) {
				// Only the first item of the clip is pasted, converted to text whatever its type.
				txtAddress.setText(clipboard.getPrimaryClip().getItemAt(0).coerceToText(this).toString());
			} else {
				Toast.makeText(this, getResources().getString(R.string.nothingToPaste), Toast.LENGTH_SHORT).show();
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The zoom is kept only while a place is shown, so an unset field's world view does not
		// replace it.
		if (marker != null)
			DbDescrColumns.lastZoomForLocation = map.getCameraPosition().zoom;
	}

	public void onClick(View v) {
		// Dispatches by the view's id; an id not listed here does nothing.
		if (v.getId() == R.id.btnSave) {
			String value = SomeUsefulFunctions.createValueLocation(txtLatitude.getText().toString().trim(),
					txtLongitude.getText().toString().trim());
			// createValueLocation gives "" when either coordinate is not a number in -180..180.
			if (value.length() == 0) {
				Toast.makeText(this, getResources().getString(R.string.wrongCoordinates), Toast.LENGTH_SHORT).show();
			}
			else {
				saveValue(value);
			}
		}
		else if (v.getId() == R.id.btnClear) {
			// An empty string is shorter than 40 characters, so it reads back as an unset
			// location, both here and in MyLocations.
			saveValue("");
		}
		else if (v.getId() == R.id.btnGPS) {
			requestLocation();
		}
		else if (v.getId() == R.id.btnLocationSettings) {
			startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
		}
		else if (v.getId() == R.id.btnSend) {
			sendLocation();
		}
		else if (v.getId() == R.id.btnFindAddress) {
			findAddress();
		}
		else if (v.getId() == R.id.btnHelp) {
			DbDescrColumns.itemForHelp = "MyLocation";
			FragmentManager fragmentManager = getSupportFragmentManager();
			ShowHelp showHelp = new ShowHelp();
			showHelp.show(fragmentManager, "show help");
		}
	}

	/**
	 * Opens its own DBAdapter around the single update and closes it again. A non-empty string
	 * from updateValueText is shown as a toast and keeps the screen open for another try, while an
	 * empty one finishes the activity.
	 */
	private void saveValue(String value) {
		DBAdapter db = new DBAdapter(this);
		db.open();
		String err_str = db.updateValueText(DataId, column_name, value);
		db.close();
		if (err_str.length() > 0) {
			Toast.makeText(this, err_str, Toast.LENGTH_LONG).show();
		}
		else {
			finish();
		}
	}
}
