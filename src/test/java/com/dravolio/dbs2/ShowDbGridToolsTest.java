/*
 * Drives the grid activity ShowDbGrid through its option menu, dialogs and cell context menus, and
 * checks what it shows and what it stores in database 1. Each test first changes structure or data
 * through short-lived DBAdapter instances and only then opens the grid, so the grid reads that
 * state when it starts. The helpers at the bottom wrap repeated steps: filter opens and clears the
 * filter dialog, apply presses Set and compares the shown employers, saveText fills and saves a
 * text dialog, and scanReply answers the pending scanner request. Started activities and toasts
 * are read back through Robolectric shadows.
 */
package com.dravolio.dbs2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.view.View;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShowDbGridToolsTest {

    /** The device's contacts provider, the host's part: it keeps what is inserted. */
    public static class ContactsProvider extends ContentProvider {
        /**
         * Each insert is appended in call order, so a test can read the second and third inserts
         * at indexes 1 and 2.
         */
        final List<ContentValues> inserted = new ArrayList<ContentValues>();
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) {
            inserted.add(values);
            // The id is 40 plus the count after adding, so the first insert gets 41 and the second
            // gets 42.
            return ContentUris.withAppendedId(uri, 40 + inserted.size());
        }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void columnsDialogHidesAColumnAndSumsNumbers() throws Exception {
        ListDbs listDbs = AppDriver.startListDbs();
        DBAdapter db = open(listDbs);
        db.addStructureColumn(1, "price", 2, 2); // value11
        db.updateValueReal(1, "value11", 1.25);
        // Rating is stored as text padded to eight characters; with record 1 set to 3 below, the
        // rating sum is 3 + 5 = 8, and the price sum is 1.25 + 2.5 = 3.75.
        db.updateValueReal(record(listDbs, "Cafe Roma", "value04", "       5"), "value11", 2.5);
        db.close();
        put(listDbs, 1, "value04", "       3");
        ShowDbGrid grid = AppDriver.openGrid(listDbs);

        grid.onOptionsItemSelected(new RoboMenuItem(R.id.mnuColumns));
        SetColumns2 columns = AppDriver.dialog(grid, "setColumns1");
        // Going by the asserts, row 1 of this table holds contact (value02), row 3 rating
        // (value04) and row 10 price (value11); child 1 of a row toggles showing and child 2
        // toggles summing.
        TableLayout rows = (TableLayout) columns.getDialog().findViewById(R.id.tlData);
        ((TableRow) rows.getChildAt(1)).getChildAt(1).performClick(); // hide "contact"
        ((TableRow) rows.getChildAt(3)).getChildAt(2).performClick(); // sum "rating"
        ((TableRow) rows.getChildAt(10)).getChildAt(2).performClick(); // sum "price"
        columns.getDialog().findViewById(R.id.btnSet).performClick();

        // The hidden contact column has no cell in the grid.
        assertNull(AppDriver.cell(grid, 0, "value02"));
        assertEquals(2, AppDriver.cell(grid, 0, "value04").nCol);
        // Child 2 of the table is expected to be the sum row, which carries id -1 rather than a
        // record id.
        TableRow sums = (TableRow) ((TableLayout) grid.findViewById(R.id.table)).getChildAt(2);
        assertEquals(-1, sums.getId());
        // The price sum is shown with the column's precision of 2, so 3.75 keeps both decimals.
        assertEquals("8", ((TextView) sums.getChildAt(2)).getText().toString());
        assertEquals("3.75", ((TextView) sums.getChildAt(9)).getText().toString());
    }

    @Test
    public void filterByTextNumberDateYesNoAndClear() throws Exception {
        ListDbs listDbs = AppDriver.startListDbs();
        DBAdapter db = open(listDbs);
        db.addStructureColumn(1, "hired", 3, 0);   // value11
        db.addStructureColumn(1, "active", 16, 0); // value12
        db.close();
        // Dates are stored as yyyyMMdd text and yes/no as "1".
        put(listDbs, 1, "value04", "       5", "value11", "20240315", "value12", "1");
        record(listDbs, "Cafe Roma", "value04", "       2", "value11", "20231201");
        record(listDbs, "Pizza Nova", "value04", "       8", "value11", "20240701");
        ShowDbGrid grid = AppDriver.openGrid(listDbs);

        SetFilter1 filter = filter(grid);
        value(filter, "employer").setText("pizza");
        // A rotation rebuilds the rows and keeps what was typed.
        grid.onConfigurationChanged(new Configuration(grid.getResources().getConfiguration()));
        // The filter field holds the text upper-cased, which is what the contains match compares
        // against.
        assertEquals("PIZZA", value(filter, "employer").getText().toString());
        // "PIZZA" is contained in Boston Pizza and Pizza Nova but not in Cafe Roma.
        apply(filter, "Boston Pizza", "Pizza Nova");

        filter = filter(grid);
        sign(filter, "employer").performClick();
        // The sign of a text row does not cycle; clicking it only shows a toast.
        assertEquals(grid.getString(R.string.onlyContains), ShadowToast.getTextOfLatestToast());
        value(filter, "rating").setText("6"); // sign "="
        sign(filter, "rating").performClick(); // ">"
        sign(filter, "rating").performClick(); // "<"
        // With "<" and 6, ratings 5 (Boston Pizza) and 2 (Cafe Roma) pass and 8 (Pizza Nova) does
        // not.
        apply(filter, "Boston Pizza", "Cafe Roma");

        filter = filter(grid);
        value(filter, "hired (Month)").setText("12");
        // Month 12 matches only Cafe Roma's 20231201.
        apply(filter, "Cafe Roma");

        filter = filter(grid);
        // The view tagged 3 in a date row opens a date dialog instead of taking typed text.
        row(filter, "hired").findViewWithTag(3).performClick();
        CorrValueDateDialog date = AppDriver.dialog(grid, "input date dialog for filter");
        date.getDialog().findViewById(R.id.btnCalendar).performClick(); // a date instead of none
        // The month argument counts from 0, so 11 sets 1 December 2023.
        date.dp.updateDate(2023, 11, 1);
        date.getDialog().findViewById(R.id.btnSave1).performClick();
        sign(filter, "hired").performClick(); // "=" becomes ">"
        // "> 20231201" keeps 20240315 and 20240701 and drops Cafe Roma's equal date.
        apply(filter, "Boston Pizza", "Pizza Nova");

        filter = filter(grid);
        row(filter, "active").findViewWithTag(3).performClick(); // No
        row(filter, "active").findViewWithTag(3).performClick(); // Yes
        // Only Boston Pizza was stored with active "1".
        apply(filter, "Boston Pizza");

        // filter() has already pressed Clear, so applying now shows every record.
        apply(filter(grid), "Boston Pizza", "Cafe Roma", "Pizza Nova");
    }

    @Test
    public void scannerReplyGoesToTheFilterOrToTheWebsiteCell() throws Exception {
        ListDbs listDbs = AppDriver.startListDbs();
        long roma = record(listDbs, "Cafe Roma");
        DBAdapter db = open(listDbs);
        // Marks column 1 of database 1 as filled by the barcode scanner.
        db.updateStructureColumnBarcode(1, 1); // employer is scanned
        db.close();
        ShowDbGrid grid = AppDriver.openGrid(listDbs);
        // The device's barcode scanner app, the host's part.
        ResolveInfo scanner = new ResolveInfo();
        scanner.activityInfo = new ActivityInfo();
        scanner.activityInfo.packageName = "com.google.zxing.client.android";
        // Registering an activity for the SCAN intent lets the grid find a scanner to start.
        shadowOf(grid.getPackageManager()).addResolveInfoForIntent(
                new Intent(SCAN).addCategory(Intent.CATEGORY_DEFAULT), scanner);

        SetFilter1 filter = filter(grid);
        // The view tagged 7 in the employer row starts a scan for the filter.
        row(filter, "employer").findViewWithTag(7).performClick();
        scanReply(grid, "roma");
        // The scanned text goes into the filter field as is, without upper-casing.
        assertEquals("roma", value(filter, "employer").getText().toString());
        assertEquals("Boston Pizza", AppDriver.value(grid, 1, "value01")); // no cell took it
        apply(filter, "Cafe Roma");

        // After the filter, Cafe Roma is row 0; this scan is for its website cell.
        contextItem(grid, AppDriver.cell(grid, 0, "value03"), grid.MENU_SCAN_BARCODE);
        scanReply(grid, "example.com");
        // The cell is polled because the new value shows up only after the save has run.
        AppDriver.waitUntil(() -> "example.com".equals(AppDriver.cell(grid, 0, "value03").getText().toString()));
        assertEquals("example.com", AppDriver.value(grid, roma, "value03"));
    }

    @Test
    public void exportWritesTheShownRowsToCsv() throws Exception {
        ListDbs listDbs = AppDriver.startListDbs();
        DBAdapter db = open(listDbs);
        db.addStructureColumn(1, "active", 16, 0); // value11
        db.close();
        // Only record 1 is active; Cafe Roma has no active value.
        put(listDbs, 1, "value11", "1");
        record(listDbs, "Cafe Roma");
        ShowDbGrid grid = AppDriver.openGrid(listDbs);
        SetFilter1 filter = filter(grid);
        value(filter, "employer").setText("roma");
        apply(filter, "Cafe Roma");
        // A summed column adds the sum row, which is no record and stays out of the file.
        grid.onOptionsItemSelected(new RoboMenuItem(R.id.mnuColumns));
        SetColumns2 columns = AppDriver.dialog(grid, "setColumns1");
        ((TableRow) ((TableLayout) columns.getDialog().findViewById(R.id.tlData)).getChildAt(3)).getChildAt(2).performClick();
        columns.getDialog().findViewById(R.id.btnSet).performClick();
        // One record row plus the sum row.
        assertEquals(2, AppDriver.rows(grid));

        grid.onOptionsItemSelected(new RoboMenuItem(R.id.mnuExportCSV));
        // The export asks for a file name in the text dialog.
        saveText(grid, "out.csv");
        String saved = grid.getString(R.string.savedInFile);
        AppDriver.waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(saved));
        // The file is written to the app's external files directory under the typed name.
        List<String> lines = Files.readAllLines(new File(grid.getExternalFilesDir(null), "out.csv").toPath());
        // A header line and Cafe Roma's line; Boston Pizza is filtered out and the sum row is not
        // written.
        assertEquals(2, lines.size());
        // Every field is quoted and the header uses column titles.
        assertTrue(lines.get(0), lines.get(0).matches("\"employer\",\"contact\",\"website\",.*,\"active\""));
        // An empty yes/no value is exported as "No".
        assertTrue(lines.get(1), lines.get(1).matches("\"Cafe Roma\",.*,\"No\""));
    }

    @Test
    public void importMapsValuesDatesAndYesNoAndReportsAMissingFile() throws Exception {
        ListDbs listDbs = AppDriver.startListDbs();
        DBAdapter db = open(listDbs);
        db.addStructureColumn(1, "hired", 3, 0);   // value11
        db.addStructureColumn(1, "active", 16, 0); // value12
        db.addStructureColumn(1, "price", 2, 2);   // value13
        db.close();
        ShowDbGrid grid = AppDriver.openGrid(listDbs);
        FileWriter out = new FileWriter(new File(grid.getExternalFilesDir(null), "in.csv"));
        // The header is matched to titles regardless of case ("EMPLOYER"); the unknown column is
        // skipped, " 7 " is trimmed, dd.MM.yyyy becomes 20231201, "yes" becomes "1", and an empty
        // rating stays empty.
        out.write("EMPLOYER,unknown,rating,hired,active,price\n"
                + "Cafe Roma,x, 7 ,01.12.2023,yes,2.5\n"
                + "Pizza Nova,y,,2023-12-01,No,1\n");
        out.close();

        grid.onOptionsItemSelected(new RoboMenuItem(R.id.mnuImportCSV));
        saveText(grid, "in.csv");
        // The two imported lines are added next to record 1.
        AppDriver.waitUntil(() -> AppDriver.rows(grid) == 3);
        assertEquals(Arrays.asList("Boston Pizza", "Cafe Roma", "Pizza Nova"), shown(grid));
        long roma = AppDriver.cell(grid, 1, "value01").DataId;
        long nova = AppDriver.cell(grid, 2, "value01").DataId;
        assertEquals("CAFE ROMA", AppDriver.value(grid, roma, "value01u"));
        assertEquals("       7", AppDriver.value(grid, roma, "value04"));
        // The rating is kept both as padded text and as a number in value04r.
        assertEquals(7, Double.parseDouble(AppDriver.value(grid, roma, "value04r")), 0); // sorted by "r"
        assertEquals("20231201", AppDriver.value(grid, roma, "value11"));
        assertEquals("1", AppDriver.value(grid, roma, "value12"));
        assertEquals("2.50", AppDriver.cell(grid, 1, "value13").getText().toString());
        assertEquals("", AppDriver.value(grid, nova, "value04"));
        // A date not in dd.MM.yyyy form is stored unchanged.
        assertEquals("2023-12-01", AppDriver.value(grid, nova, "value11"));
        // "No" is stored as an empty value, not as "0".
        assertEquals("", AppDriver.value(grid, nova, "value12"));

        grid.onOptionsItemSelected(new RoboMenuItem(R.id.mnuImportCSV));
        saveText(grid, "missing.csv");
        String noFile = grid.getString(R.string.noFile);
        AppDriver.waitUntil(() -> noFile.equals(ShadowToast.getTextOfLatestToast()));
        // A missing file only raises the toast and adds no rows.
        assertEquals(3, AppDriver.rows(grid));
    }

    @Test
    public void cellMenusCallTextBrowseMailAndAddContact() throws Exception {
        // Registering under the contacts authority makes the grid's inserts land in this provider.
        ContactsProvider contacts = Robolectric.buildContentProvider(ContactsProvider.class)
                .create(ContactsContract.AUTHORITY).get();
        ListDbs listDbs = AppDriver.startListDbs();
        DBAdapter db = open(listDbs);
        db.addStructureColumn(1, "email", 15, 0); // value11
        db.close();
        // Values over 30 characters are shown cut; the actions take them whole.
        String phoneNumber = "+1 416 555 1234 ext. 5678 front desk";
        String site = "www.bostonpizza.com/locations/downtown";
        String email = "reservations.downtown@bostonpizza.com";
        put(listDbs, 1, "value08", phoneNumber, "value03", site, "value11", email);
        ShowDbGrid grid = AppDriver.openGrid(listDbs);
        assertTrue(AppDriver.cell(grid, 0, "value03").getText().toString().endsWith("..."));

        Intent dial = started(grid, "value08", grid.MENU_CALL);
        // The dial intent carries the full number, not the cut text shown in the cell.
        assertEquals(Intent.ACTION_DIAL + " tel:" + phoneNumber, dial.getAction() + " " + dial.getData());
        Intent sms = started(grid, "value08", grid.MENU_SEND_SMS);
        assertEquals(Intent.ACTION_SENDTO + " sms:" + phoneNumber, sms.getAction() + " " + sms.getData());
        Intent web = started(grid, "value03", grid.MENU_SHOW_WWW);
        assertEquals(Intent.ACTION_VIEW + " http://" + site, web.getAction() + " " + web.getData());
        // The mail intent is wrapped in a chooser and travels in EXTRA_INTENT.
        Intent chooser = started(grid, "value11", grid.MENU_SEND_EMAIL);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto " + email, mail.getScheme() + " " + mail.getData().getSchemeSpecificPart());

        contextItem(grid, AppDriver.cell(grid, 0, "value08"), grid.MENU_ADD_TO_CONTACTS);
        assertEquals(grid.getString(R.string.contactAdded), ShadowToast.getTextOfLatestToast());
        // Three inserts: the raw contact first, then the name row and the phone row.
        assertEquals(3, contacts.inserted.size());
        ContentValues name = contacts.inserted.get(1);
        ContentValues phone = contacts.inserted.get(2);
        assertEquals("Boston Pizza", name.getAsString(StructuredName.DISPLAY_NAME));
        assertEquals(phoneNumber, phone.getAsString(Phone.NUMBER));
        // Both data rows point to 41, the id returned for the first insert.
        assertEquals(Long.valueOf(41), name.getAsLong(StructuredName.RAW_CONTACT_ID)); // the new raw contact
        assertEquals(Long.valueOf(41), phone.getAsLong(Phone.RAW_CONTACT_ID));
    }

    @Test
    public void phoneAndWebsiteCellsAreEditedWithTheirChecks() throws Exception {
        ListDbs listDbs = AppDriver.startListDbs();
        long roma = record(listDbs, "Cafe Roma");
        ShowDbGrid grid = AppDriver.openGrid(listDbs);

        // Cafe Roma is row 1 here because no filter is set.
        contextItem(grid, AppDriver.cell(grid, 1, "value08"), grid.MENU_CORR_VALUE);
        saveText(grid, "555-9876");
        AppDriver.waitUntil(() -> "555-9876".equals(AppDriver.cell(grid, 1, "value08").getText().toString()));
        assertEquals("555-9876", AppDriver.value(grid, roma, "value08"));

        contextItem(grid, AppDriver.cell(grid, 1, "value03"), grid.MENU_CORR_WWW);
        CorrValueTextDialog edit = saveText(grid, "not a web address");
        assertEquals(grid.getString(R.string.wrongWebAddress), ShadowToast.getTextOfLatestToast());
        // A rejected address leaves the dialog open and stores nothing.
        assertTrue(edit.getDialog().isShowing());
        assertEquals("", AppDriver.value(grid, roma, "value03"));
        // The dialog is still showing, so saveText finds it again and saves the corrected text.
        saveText(grid, "www.example.org");
        AppDriver.waitUntil(() -> "www.example.org".equals(AppDriver.value(grid, roma, "value03")));
    }

    /**
     * The same action is registered for the scanner and checked in scanReply.
     */
    private static final String SCAN = "com.google.zxing.client.android.SCAN";

    /**
     * The caller must close the returned adapter.
     */
    private static DBAdapter open(Activity activity) {
        DBAdapter db = new DBAdapter(activity);
        db.open();
        return db;
    }

    /** Stores text values as pairs of column and value into record {@code id}. */
    private static void put(Activity activity, long id, String... columnValues) {
        DBAdapter db = open(activity);
        // Arguments go in column-then-value pairs; an odd count throws on its last column.
        for (int i = 0; i < columnValues.length; i += 2) {
            // Values are stored exactly as given, so ratings are passed already padded to eight
            // characters.
            db.updateValueText(id, columnValues[i], columnValues[i + 1]);
        }
        db.close();
    }

    private static long record(Activity activity, String employer, String... columnValues) {
        DBAdapter db = open(activity);
        // Creates an empty record in database 1 and returns its id.
        long id = db.insertData(1);
        db.close();
        put(activity, id, "value01", employer);
        put(activity, id, columnValues);
        return id;
    }

    /** The employers of the shown records, in grid order. */
    private static List<String> shown(ShowDbGrid grid) {
        List<String> names = new ArrayList<String>();
        // Counting stops at the first row index without an employer cell, so the rows must be
        // numbered without gaps.
        for (int i = 0; AppDriver.cell(grid, i, "value01") != null; i++) {
            names.add(AppDriver.cell(grid, i, "value01").getText().toString());
        }
        return names;
    }

    private static void contextItem(ShowDbGrid grid, View cell, int id) {
        // Opening the menu on the cell first ties the following item to that cell.
        grid.openContextMenu(cell);
        grid.onContextItemSelected(new RoboMenuItem(id));
    }

    private static Intent started(ShowDbGrid grid, String column, int menuId) {
        contextItem(grid, AppDriver.cell(grid, 0, column), menuId);
        // The next activity started by the grid, or null if none was started.
        return shadowOf(grid).getNextStartedActivity();
    }

    /** Types into the open text dialog and presses Save. */
    private static CorrValueTextDialog saveText(ShowDbGrid grid, String text) {
        CorrValueTextDialog dialog = AppDriver.dialog(grid, "input dialog");
        ((TextView) dialog.getDialog().findViewById(R.id.txtValue)).setText(text);
        dialog.getDialog().findViewById(R.id.btnSave1).performClick();
        // Runs queued main-looper work so that the save's effects can be read.
        AppDriver.idle();
        return dialog;
    }

    /** Opens the filter dialog with its button and clears the filter there. */
    private static SetFilter1 filter(ShowDbGrid grid) {
        grid.findViewById(R.id.btnFilter).performClick();
        SetFilter1 filter = AppDriver.dialog(grid, "setFilter1");
        // Clear resets every filter field, so each step starts from no filter.
        filter.getDialog().findViewById(R.id.btnClearFilter).performClick();
        return filter;
    }

    private static void apply(SetFilter1 filter, String... employers) {
        // The dialog's activity is the grid being tested.
        ShowDbGrid grid = (ShowDbGrid) filter.getActivity();
        filter.getDialog().findViewById(R.id.btnSet).performClick();
        AppDriver.idle();
        assertEquals(Arrays.asList(employers), shown(grid));
    }

    private static TableRow row(SetFilter1 filter, String title) {
        // Child 0 is skipped; a row is found by its title view tagged 1, the sign view is tagged 2
        // and the value field is tagged 3.
        for (int i = 1; i < filter.table.getChildCount(); i++) {
            TableRow tr = (TableRow) filter.table.getChildAt(i);
            if (title.equals(((TextView) tr.findViewWithTag(1)).getText().toString())) {
                return tr;
            }
        }
        throw new AssertionError("no filter row " + title);
    }

    private static EditText value(SetFilter1 filter, String title) {
        return (EditText) row(filter, title).findViewWithTag(3);
    }

    private static View sign(SetFilter1 filter, String title) {
        return row(filter, title).findViewWithTag(2);
    }

    /** The scanner was started for a result and replies with {@code contents}. */
    private static void scanReply(ShowDbGrid grid, String contents) {
        IntentForResult started = shadowOf(grid).getNextStartedActivityForResult();
        // The reply below is delivered for this same started intent, so the grid receives it under
        // the request code checked here.
        assertEquals(49374, started.requestCode);
        assertEquals(SCAN, started.intent.getAction());
        // The scanned text travels in the SCAN_RESULT extra.
        shadowOf(grid).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", contents));
        AppDriver.idle();
    }
}
