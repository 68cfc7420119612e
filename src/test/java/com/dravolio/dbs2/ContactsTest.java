/*
 * Robolectric tests of picking a phone number from the device contacts for a grid cell of the
 * sample database. setUp registers FakeContactsProvider under the contacts authority and opens the
 * grid through ListDbs. The tests reach ContactsListActivity through the phone cell's context
 * menu. They check that a chosen number reaches both the cell and the database, and that removing
 * the shown contact clears its details. They also check that only the newer of two overlapping
 * searches fills the SelectValueFromList phone dialog. Loaders and saves finish on worker threads,
 * so each check first polls through waitUntil while idling the main looper.
 */
package com.dravolio.dbs2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    /**
     * The device's contacts provider, the host's part: contacts are rows {_id, display_name,
     * numbers...} and it answers the list query, the one-contact query and its "/data" query.
     */
    public static class FakeContactsProvider extends ContentProvider {
        /**
         * Each row holds the id, the name and then any numbers. Boris Kay has two numbers, which
         * the first test needs, and removedContactClearsItsNumbers removes him by index 1.
         */
        final List<String[]> contacts = new ArrayList<String[]>(Arrays.asList(
                new String[] { "1", "Anna Berg", "555-0101" },
                new String[] { "2", "Boris Kay", "555-0201", "555-0202" }));

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                String sortOrder) {
            // The number of path segments sets the query: one is the whole list, two is one
            // contact by id, and three is that contact's "/data" rows.
            List<String> path = uri.getPathSegments();
            MatrixCursor c = new MatrixCursor(projection);
            for (String[] contact : contacts) {
                if (path.size() == 1 || (path.size() == 2 && contact[0].equals(path.get(1)))) {
                    // Rows carry two values, so each query answered here must ask for exactly two
                    // columns, as MatrixCursor.addRow rejects any other count.
                    c.addRow(new Object[] { contact[0], contact[1] });
                } else if (path.size() == 3 && contact[0].equals(path.get(1))) {
                    for (int i = 2; i < contact.length; i++) {
                        // Data row ids are the contact id followed by the number's index, e.g.
                        // "22" and "23" for the two numbers of contact 2.
                        c.addRow(new Object[] { contact[0] + i, contact[i] });
                    }
                }
            }
            // The cursor watches Contacts.CONTENT_URI, so the notifyChange in
            // removedContactClearsItsNumbers makes the open loaders query again.
            c.setNotificationUri(getContext().getContentResolver(), Contacts.CONTENT_URI);
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /**
     * The same contacts as the phone list's query reads them, the host's part. While a latch is
     * set, each contacts query waits until as many queries are running at once.
     */
    public static class PhoneListProvider extends ContentProvider {
        /**
         * Static, because the test sets it while Robolectric builds the provider instance. With a
         * count of 2, each of two list queries waits until the other has also started, so both run
         * at the same time.
         */
        static CountDownLatch inFlight;
        final String[][] phones = { { "1", "Anna Berg", "555-0101" }, { "2", "Boris Kay", "555-0201" },
                { "2", "Boris Kay", "555-0202" } };

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                String sortOrder) {
            // One path segment is the contact list; any other query is a phone lookup, and its
            // first selection argument is the contact id.
            if (uri.getPathSegments().size() == 1) {
                if (inFlight != null) {
                    inFlight.countDown();
                    try {
                        // The five-second limit ends the wait of a lone query if a second one
                        // never starts.
                        inFlight.await(5, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        throw new IllegalStateException(e);
                    }
                }
                MatrixCursor c = new MatrixCursor(new String[] { Contacts._ID, Contacts.DISPLAY_NAME, Contacts.HAS_PHONE_NUMBER });
                c.addRow(new Object[] { "1", "Anna Berg", "1" });
                c.addRow(new Object[] { "2", "Boris Kay", "1" });
                return c;
            }
            MatrixCursor c = new MatrixCursor(new String[] { Phone.NUMBER });
            for (String[] phone : phones) {
                // Only numbers whose contact id equals selectionArgs[0] are returned, so contact 2
                // yields two rows.
                if (phone[0].equals(selectionArgs[0])) {
                    c.addRow(new Object[] { phone[2] });
                }
            }
            return c;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    }

    private FakeContactsProvider provider;
    private ActivityController<ShowDbGrid> gridController;
    private ShowDbGrid grid;

    @Before
    public void setUp() {
        // Registered under "com.android.contacts", the authority of Contacts.CONTENT_URI, so the
        // app's contact queries reach this fake.
        provider = Robolectric.buildContentProvider(FakeContactsProvider.class)
                .create("com.android.contacts").get();
        ListDbs listDbs = Robolectric.buildActivity(ListDbs.class).setup().get();
        listDbs.findViewById(R.id.btnShow).performClick();
        gridController = Robolectric.buildActivity(ShowDbGrid.class,
                shadowOf(listDbs).getNextStartedActivity()).setup();
        grid = gridController.get();
    }

    @Test
    public void secondNumberOfContactGoesIntoPhoneCell() throws Exception {
        IntentForResult started = selectFromContacts();
        ContactsListActivity contacts = Robolectric.buildActivity(ContactsListActivity.class,
                started.intent).setup().get();
        clickContact(contacts, "Boris Kay");
        LinearLayout numbers = (LinearLayout) contacts.findViewById(R.id.contact_details_layout);
        assertEquals("Boris Kay", ((TextView) contacts.findViewById(R.id.contact_name)).getText().toString());
        // One child for each of Boris Kay's two numbers.
        assertEquals(2, numbers.getChildCount());

        // Tapping the second number hands it back. The activity finishes only after work on a
        // worker thread, hence the wait.
        numbers.getChildAt(1).findViewById(R.id.contact_detail_item).performClick();
        waitUntil(() -> contacts.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(contacts).getResultCode());

        // Back on the grid: it restarts, gets the result and shows the number.
        gridController.restart();
        // The result is matched to the pending request by this intent, so it must be the same one
        // selectFromContacts returned.
        shadowOf(grid).receiveResult(started.intent, Activity.RESULT_OK, null);
        gridController.resume();
        assertEquals("555-0202", phoneCell().getText().toString());
        DBAdapter db = new DBAdapter(grid);
        db.open();
        // Reading the stored value checks the database write, not only the button text.
        assertEquals("555-0202", db.getValue(phoneCell().DataId, phoneCell().column_name));
        db.close();
    }

    @Test
    public void removedContactClearsItsNumbers() throws Exception {
        ContactsListActivity contacts = Robolectric.buildActivity(ContactsListActivity.class,
                selectFromContacts().intent).setup().get();
        clickContact(contacts, "Boris Kay");
        LinearLayout numbers = (LinearLayout) contacts.findViewById(R.id.contact_details_layout);
        assertEquals(2, numbers.getChildCount());

        // Index 1 is Boris Kay, the contact being shown; notifyChange makes the list loader reload
        // without him.
        provider.contacts.remove(1);
        contacts.getContentResolver().notifyChange(Contacts.CONTENT_URI, null);
        final ListView list = (ListView) contacts.findViewById(android.R.id.list);
        // Once the reload lands with one row, ContactsListFragment.onLoadFinished no longer finds
        // the chosen id, so it calls onSelectionCleared.
        waitUntil(() -> list.getAdapter().getCount() == 1);
        assertEquals(0, numbers.getChildCount());
        assertEquals("", ((TextView) contacts.findViewById(R.id.contact_name)).getText().toString());
        assertEquals(View.VISIBLE, contacts.findViewById(android.R.id.empty).getVisibility());
    }

    @Test
    public void phoneListShowsOnlyTheNewestSearch() throws Exception {
        // Registered after setUp's fake and under the same authority, so that this test's phone
        // list queries reach it.
        Robolectric.buildContentProvider(PhoneListProvider.class).create("com.android.contacts");
        DbDescrColumns.wait_for = 3;
        new SelectValueFromList().show(grid.getSupportFragmentManager(), "phone list");
        SelectValueFromList phones = AppDriver.dialog(grid, "phone list");
        ListView list = (ListView) phones.getDialog().findViewById(R.id.lvMain);
        // Three rows, one per number: one for Anna Berg and two for Boris Kay.
        waitUntil(() -> list.getAdapter().getCount() == 3);

        // Two letters typed quickly: both searches run at once, and only the second one counts.
        PhoneListProvider.inFlight = new CountDownLatch(2);
        try {
            EditText search = (EditText) phones.getDialog().findViewById(R.id.etName);
            search.setText("b");
            search.setText("bo");
            // The pause lets both searches reach the provider and get past the latch before the
            // list is checked.
            Thread.sleep(500);
            waitUntil(() -> list.getAdapter().getCount() == 2);
        } finally {
            // Cleared in finally, so a failed check does not leave later list queries waiting on
            // the latch.
            PhoneListProvider.inFlight = null;
        }
        // Each item reads as the name, " : " and the number.
        assertEquals("Boris Kay : 555-0201", list.getAdapter().getItem(0).toString());
        assertEquals("Boris Kay : 555-0202", list.getAdapter().getItem(1).toString());
    }

    // Long-presses the phone cell and picks "Select from contacts" in its menu.
    private IntentForResult selectFromContacts() {
        // The context menu appears as the latest alert dialog, and its item is found by title
        // rather than by position.
        grid.openContextMenu(phoneCell());
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = menu.getListView().getAdapter();
        String title = grid.getString(R.string.mnuSelFromContacts);
        for (int i = 0; i < items.getCount(); i++) {
            if (title.equals(items.getItem(i).toString())) {
                menu.getListView().performItemClick(null, i, items.getItemId(i));
            }
        }
        IntentForResult started = shadowOf(grid).getNextStartedActivityForResult();
        // The grid asks for the pick with request code 1, and the result comes back under that
        // code.
        assertEquals(1, started.requestCode);
        assertEquals(ContactsListActivity.class.getName(), started.intent.getComponent().getClassName());
        // Pausing and stopping the grid matches it going to the background under the contacts
        // screen, which the later restart needs.
        gridController.pause().stop();
        return started;
    }

    private void clickContact(ContactsListActivity contacts, String name) throws Exception {
        final ListView list = (ListView) contacts.findViewById(android.R.id.list);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Column 1 of the list cursor is the display name, as FakeContactsProvider fills it.
            if (name.equals(((Cursor) list.getAdapter().getItem(i)).getString(1))) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
            }
        }
        LinearLayout numbers = (LinearLayout) contacts.findViewById(R.id.contact_details_layout);
        // Waits until the detail loader has shown at least one number.
        waitUntil(() -> numbers.getChildCount() > 0);
    }

    private mdbButton phoneCell() {
        TableRow tr = (TableRow) ((TableLayout) grid.findViewById(R.id.table)).getChildAt(0);
        for (int i = 0; i < tr.getChildCount(); i++) {
            mdbButton b = (mdbButton) tr.getChildAt(i);
            // Uses the first cell in the first row whose column_type is 11, or returns null when
            // there is none.
            if (b.column_type == 11) {
                return b;
            }
        }
        return null;
    }

    // Loaders and the save run in worker threads that post to the main looper.
    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Up to 100 rounds of 50 ms, about five seconds, each idling the main looper so posted
        // results are handled; the assert fails if done is still false.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
