package com.dravolio.dbs2;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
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
	private GoogleMap map;
	private Marker marker;
	private EditText txtLatitude;
	private EditText txtLongitude;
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
		map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();

		String value = DbDescrColumns.lastSelectedValue;
		if (value.length() >= 40) {
			String latitude = value.substring(0, 20).trim();
			String longitude = value.substring(20, 40).trim();
			txtLatitude.setText(latitude);
			txtLongitude.setText(longitude);
			try {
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
				if (marker == null)
					marker = map.addMarker(new MarkerOptions().position(point).title(column_rus_name));
				else
					marker.setPosition(point);
				txtLatitude.setText(SomeUsefulFunctions.doubleToStringWithPrecision(point.latitude, 6));
				txtLongitude.setText(SomeUsefulFunctions.doubleToStringWithPrecision(point.longitude, 6));
			}
		});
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
			saveValue("");
		}
		else if (v.getId() == R.id.btnHelp) {
			DbDescrColumns.itemForHelp = "MyLocation";
			FragmentManager fragmentManager = getSupportFragmentManager();
			ShowHelp showHelp = new ShowHelp();
			showHelp.show(fragmentManager, "show help");
		}
	}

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
