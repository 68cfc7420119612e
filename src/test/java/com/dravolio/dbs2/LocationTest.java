/*
 * Robolectric tests that drive the location screens through the app's own views.
 * openSampleDatabase starts ListDbs, adds a field named "place" to database 1 and captures the
 * grid intent from the Show button. Each test then builds ShowDbGrid from that intent and
 * long-presses or clicks cells to reach MyLocation or MyLocations. The tests read and write shared
 * static state in DbDescrColumns: the location column name, the last selected value and the field
 * filter. That column name is read only after openSampleDatabase has run. Each test keeps the
 * DBAdapter handed back through a one-element array and closes it itself.
 */
package com.dravolio.dbs2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    /** The host's geocoder for the test: it knows one address. */
    @Implements(Geocoder.class)
    public static class PlacesGeocoder {
        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) {
            List<Address> found = new ArrayList<Address>();
            if (name.equalsIgnoreCase("Champ de Mars, Paris")) {
                // These coordinates come back in the latitude field with six decimals, so 48.8556
                // is shown as "48.855600".
                Address address = new Address(Locale.FRANCE);
                address.setLatitude(48.8556);
                address.setLongitude(2.2986);
                found.add(address);
            }
            return found;
        }
    }
    /**
     * Stored location strings are built with the same helper the app uses, so the tests compare
     * against its output and never spell out the stored format.
     */
    private static final String PLACE_1 = SomeUsefulFunctions.createValueLocation("55.75", "37.62");
    private static final String PLACE_2 = SomeUsefulFunctions.createValueLocation("40.7", "-74.0");
    private static final String PLACE_3 = SomeUsefulFunctions.createValueLocation("51.5", "-0.12");

    /**
     * Starts ListDbs (seeds the sample database "Jobs" with record 1), adds a location field
     * "place" to it as the Structure screen does, and presses Show. Returns the grid's intent;
     * the location column is then in NameColumnForLocation.
     */
    private Intent openSampleDatabase(DBAdapter[] dbOut) {
        // setup() runs the activity through create, start and resume, so the sample database
        // exists before the adapter below opens it.
        ListDbs listDbs = Robolectric.buildActivity(ListDbs.class).setup().get();
        DBAdapter db = new DBAdapter(listDbs);
        db.open();
        // The field is added before Show is pressed, so the grid intent and the column list
        // include it.
        db.addStructureColumn(1, "place", 12, 0);
        // The adapter is returned still open through the array; the calling test closes it.
        dbOut[0] = db;
        listDbs.findViewById(R.id.btnShow).performClick();
        // The shadow only records the started intent and does not launch it, so each test builds
        // ShowDbGrid itself from this intent.
        Intent intent = shadowOf(listDbs).getNextStartedActivity();
        assertEquals(ShowDbGrid.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Both location screens host the map in a SupportMapFragment with id map; the tests read
     * markers and camera state from the GoogleMap it returns.
     */
    private static GoogleMap mapOf(Activity activity) {
        return ((SupportMapFragment) ((android.support.v4.app.FragmentActivity) activity)
                .getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    /**
     * Scans every row and every child, and casts each child to mdbButton. It returns the first
     * cell that matches both the record id and the column name, or null when none matches, in
     * which case the caller's click throws.
     */
    private static mdbButton findCell(ViewGroup table, long dataId, String columnName) {
        for (int i = 0; i < table.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) table.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) {
                mdbButton b = (mdbButton) row.getChildAt(j);
                if (b.DataId == dataId && b.column_name.equals(columnName)) {
                    return b;
                }
            }
        }
        return null;
    }

    @Test
    public void myLocationShowsSavesAndRefusesCoordinates() {
        // One-element array used as an out parameter, so the helper can return the intent and the
        // adapter together.
        DBAdapter[] dbs = new DBAdapter[1];
        Intent gridIntent = openSampleDatabase(dbs);
        DBAdapter db = dbs[0];
        String column = DbDescrColumns.NameColumnForLocation;
        // The location is written before the grid is built, so the grid's cell and MyLocation
        // start from PLACE_1.
        db.updateValueText(1, column, PLACE_1);
        ShowDbGrid grid = Robolectric.buildActivity(ShowDbGrid.class, gridIntent).setup().get();

        // A long press on the record's location cell opens MyLocation.
        findCell((ViewGroup) grid.findViewById(R.id.table), 1, column).performLongClick();
        // The long press does not open the screen; it only queues the intent, which is built into
        // an activity on the next lines.
        Intent intent = shadowOf(grid).getNextStartedActivity();
        assertEquals(MyLocation.class.getName(), intent.getComponent().getClassName());
        MyLocation myLocation = Robolectric.buildActivity(MyLocation.class, intent).setup().get();
        // The screen's title is the field name given in openSampleDatabase.
        assertEquals("place", myLocation.getTitle().toString());
        EditText txtLatitude = (EditText) myLocation.findViewById(R.id.txtLatitude);
        EditText txtLongitude = (EditText) myLocation.findViewById(R.id.txtLongitude);
        assertEquals("55.75", txtLatitude.getText().toString());
        assertEquals("37.62", txtLongitude.getText().toString());
        GoogleMap map = mapOf(myLocation);
        assertEquals(1, map.getMarkers().size());
        // The marker and the camera both come from the stored 55.75 / 37.62, with zoom 17.
        assertEquals(55.75, map.getMarkers().get(0).getPosition().latitude, 1e-9);
        assertEquals(37.62, map.getCameraPosition().target.longitude, 1e-9);
        assertEquals(17f, map.getCameraPosition().zoom, 0f);

        // A long press elsewhere moves the marker and fills the fields; Save stores them.
        map.performLongClick(new LatLng(48.8584, 2.2945));
        assertEquals(1, map.getMarkers().size());
        assertEquals(48.8584, map.getMarkers().get(0).getPosition().latitude, 1e-9);
        assertEquals("48.858400", txtLatitude.getText().toString());
        assertEquals("2.294500", txtLongitude.getText().toString());
        myLocation.findViewById(R.id.btnSave).performClick();
        String saved = db.getValue(1, column);
        // The saved value has 40 characters, the same as the helper's output for "48.858400" and
        // "2.294500".
        assertEquals(40, saved.length());
        assertEquals(SomeUsefulFunctions.createValueLocation("48.858400", "2.294500"), saved);
        // A successful Save closes the screen.
        assertTrue(myLocation.isFinishing());

        // A latitude that is not a number is refused: a toast, nothing written, screen stays.
        DbDescrColumns.lastSelectedValue = saved;
        MyLocation again = Robolectric.buildActivity(MyLocation.class, intent).setup().get();
        ((EditText) again.findViewById(R.id.txtLatitude)).setText("abc");
        again.findViewById(R.id.btnSave).performClick();
        assertEquals(again.getString(R.string.wrongCoordinates), ShadowToast.getTextOfLatestToast());
        assertEquals(saved, db.getValue(1, column));
        assertFalse(again.isFinishing());
        db.close();
    }

    /**
     * The shadow replaces the platform geocoder for this test only.
     */
    @Test
    @Config(shadows = PlacesGeocoder.class)
    public void myLocationFindsAnAddressAndTakesAGpsFix() throws Exception {
        DBAdapter[] dbs = new DBAdapter[1];
        Intent gridIntent = openSampleDatabase(dbs);
        DBAdapter db = dbs[0];
        String column = DbDescrColumns.NameColumnForLocation;
        // Record 1 has no location here, so the latitude field starts empty and the map has no
        // marker. The failed search below leaves both that way.
        ShowDbGrid grid = Robolectric.buildActivity(ShowDbGrid.class, gridIntent).setup().get();
        findCell((ViewGroup) grid.findViewById(R.id.table), 1, column).performLongClick();
        MyLocation myLocation = Robolectric.buildActivity(MyLocation.class,
                shadowOf(grid).getNextStartedActivity()).setup().get();
        EditText txtLatitude = (EditText) myLocation.findViewById(R.id.txtLatitude);
        EditText txtAddress = (EditText) myLocation.findViewById(R.id.txtAddress);
        GoogleMap map = mapOf(myLocation);

        txtAddress.setText("Nowhere Street 0");
        myLocation.findViewById(R.id.btnFindAddress).performClick();
        String notFound = myLocation.getString(R.string.addressNotFound);
        // The search result is awaited by polling the latest toast rather than asserted right
        // after the click.
        AppDriver.waitUntil(() -> notFound.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", txtLatitude.getText().toString());
        assertEquals(0, map.getMarkers().size());

        txtAddress.setText("Champ de Mars, Paris");
        myLocation.findViewById(R.id.btnFindAddress).performClick();
        // A found address fills the fields, sets the marker and centres the camera on the shadow's
        // coordinates.
        AppDriver.waitUntil(() -> "48.855600".equals(txtLatitude.getText().toString()));
        assertEquals(48.8556, map.getMarkers().get(0).getPosition().latitude, 1e-9);
        assertEquals(2.2986, map.getCameraPosition().target.longitude, 1e-9);

        // The device's providers, the host's part: GPS is on and gives one fix.
        LocationManager locationManager = (LocationManager) myLocation.getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is switched on in the shadow before the GPS button is pressed.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        myLocation.findViewById(R.id.btnGPS).performClick();
        // A progress dialog stays up until a fix arrives.
        assertTrue(ShadowProgressDialog.getLatestDialog().isShowing());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-33.8568);
        fix.setLongitude(151.2153);
        // simulateLocation hands the fix to registered listeners. idle() then runs the posted work
        // that closes the dialog and fills the fields, so -33.8568 becomes "-33.856800".
        shadowOf(locationManager).simulateLocation(fix);
        AppDriver.idle();
        assertFalse(ShadowProgressDialog.getLatestDialog().isShowing());
        assertEquals("-33.856800", txtLatitude.getText().toString());
        assertEquals(1, map.getMarkers().size());
        assertEquals(151.2153, map.getCameraPosition().target.longitude, 1e-9);
        // A GPS fix alone writes nothing; only Save stores it, with the longitude 151.2153 saved
        // as "151.215300".
        assertEquals("", db.getValue(1, column));
        myLocation.findViewById(R.id.btnSave).performClick();
        assertEquals(SomeUsefulFunctions.createValueLocation("-33.856800", "151.215300"), db.getValue(1, column));
        db.close();
    }

    @Test
    public void myLocationsShowsAMarkerPerFilteredRecordWithALocation() {
        DBAdapter[] dbs = new DBAdapter[1];
        Intent gridIntent = openSampleDatabase(dbs);
        DBAdapter db = dbs[0];
        String column = DbDescrColumns.NameColumnForLocation;
        // Record 1 is "Boston Pizza"; three more: two pass the filter "pizza", one of them has no
        // location, and "Sushi Bar" with a location is filtered out.
        db.updateValueText(1, column, PLACE_1);
        // insertData(1) adds a record to database 1 and returns its id, which is used for the
        // writes that follow.
        long pizzaHut = db.insertData(1);
        db.updateValueText(pizzaHut, "value01", "Pizza Hut");
        db.updateValueText(pizzaHut, column, PLACE_2);
        long pizzaPlace = db.insertData(1);
        db.updateValueText(pizzaPlace, "value01", "Pizza Place");
        long sushiBar = db.insertData(1);
        db.updateValueText(sushiBar, "value01", "Sushi Bar");
        db.updateValueText(sushiBar, column, PLACE_3);
        // The adapter is closed before the grid is built; the grid opens the database on its own.
        db.close();
        // The filter the grid shows, as SetFilter1 stores it for the first field.
        DbDescrColumns.DbStructure.get(0).column_where_value = "PIZZA";
        ShowDbGrid grid = Robolectric.buildActivity(ShowDbGrid.class, gridIntent).setup().get();
        assertEquals(3, ((ViewGroup) grid.findViewById(R.id.table)).getChildCount());

        // Select Pizza Hut's cell, then press Map.
        findCell((ViewGroup) grid.findViewById(R.id.table), pizzaHut, "value01").performClick();
        grid.findViewById(R.id.btnMap).performClick();
        Intent intent = shadowOf(grid).getNextStartedActivity();
        assertEquals(MyLocations.class.getName(), intent.getComponent().getClassName());
        MyLocations myLocations = Robolectric.buildActivity(MyLocations.class, intent).setup().get();

        GoogleMap map = mapOf(myLocations);
        List<String> titles = new ArrayList<String>();
        for (Marker marker : map.getMarkers()) {
            titles.add(marker.getTitle());
        }
        // Only two markers appear: Pizza Place passes the filter but has no location, and Sushi
        // Bar has a location but is filtered out.
        assertEquals(2, titles.size());
        assertTrue(titles.contains("Boston Pizza"));
        assertTrue(titles.contains("Pizza Hut"));
        assertEquals(40.7, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(17f, map.getCameraPosition().zoom, 0f);
    }
}
