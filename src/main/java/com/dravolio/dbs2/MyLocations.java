package com.dravolio.dbs2;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Shows on a map the records the grid shows (same filter) whose NameColumnForLocation value is a
 * location, one marker each, titled with the record's first field. The camera goes to the
 * selected record's marker, or to the first marker when the selected record has none.
 */
public class MyLocations extends FragmentActivity {
	private GoogleMap map;
	private boolean isMarkers = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_locations);
		setTitle(DbDescrColumns.DataBaseRusName);
		map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();

		String nameColumnTitle = DbDescrColumns.DbStructure.get(0).column_name;
		LatLng cameraPoint = null;
		DBAdapter db = new DBAdapter(this);
		db.open();
		Cursor cursor = db.getData2(DbDescrColumns.DataBaseId,
				"select _id," + nameColumnTitle + "," + DbDescrColumns.NameColumnForLocation,
				"",
				SomeUsefulFunctions.createSqlWhere());
		for (int i = 0; i < cursor.getCount(); i++) {
			cursor.moveToPosition(i);
			String value = cursor.getString(2);
			if (value.length() < 40)
				continue;
			LatLng point;
			try {
				point = new LatLng(Double.parseDouble(value.substring(0, 20).trim()),
						Double.parseDouble(value.substring(20, 40).trim()));
			} catch (NumberFormatException e) {
				continue;
			}
			map.addMarker(new MarkerOptions().position(point).title(cursor.getString(1).trim()));
			if (cameraPoint == null || cursor.getLong(0) == DbDescrColumns.lastSelectedId)
				cameraPoint = point;
			isMarkers = true;
		}
		cursor.close();
		db.close();

		if (cameraPoint != null)
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(cameraPoint, DbDescrColumns.lastZoomForLocations));
	}

	@Override
	protected void onPause() {
		super.onPause();
		// As in MyLocation, the zoom is kept only when the map shows some place.
		if (isMarkers)
			DbDescrColumns.lastZoomForLocations = map.getCameraPosition().zoom;
	}
}
