/*
 * Robolectric tests for ShowDbGrid, the grid of one database's records. setUp starts ListDbs,
 * which seeds the sample database "Jobs", and opens a DBAdapter that each test uses to add fields
 * and records before opening the grid. tearDown closes that adapter. The tests then act through
 * header clicks, cell long presses, menus and tagged dialogs, and read results both from the shown
 * cells and from the database through AppDriver. Sort order and the selected record live in static
 * DbDescrColumns fields that the assertions read directly.
 */
package com.dravolio.dbs2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShowDbGridTest {

    private ListDbs listDbs;
    private DBAdapter db;

    @Before
    public void setUp() {
        listDbs = AppDriver.startListDbs();
        db = new DBAdapter(listDbs);
        db.open();
    }

    @After
    public void tearDown() {
        db.close();
    }

    @Test
    public void showsUsedFieldsInOrderAndCellsByType() {
        // The three new fields follow the ten sample fields in the header. The values check each
        // type's display: "20240315" shows as "15.03.2024", "1" as "Yes" and 3.14159 as "3.14".
        String date = addField("start", 3);
        String yesNo = addField("active", 16);
        String real = addField("price", 2);
        db.updateValueText(1, date, "20240315");
        db.updateValueText(1, yesNo, "1");
        db.updateValueReal(1, real, 3.14159);
        ShowDbGrid grid = AppDriver.openGrid(listDbs);

        String[] names = { "employer", "contact", "website", "rating", "street", "city", "state",
                "phone", "title", "description", "start", "active", "price" };
        TableRow header = (TableRow) ((TableLayout) grid.findViewById(R.id.tlHeader)).getChildAt(0);
        assertEquals(names.length, header.getChildCount());
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], ((TextView) header.getChildAt(i)).getText().toString());
        }
        // With one record in "Jobs" the action bar reads "Jobs (1)".
        assertEquals("Jobs (1)", grid.getActionBar().getTitle().toString());
        assertEquals("Boston Pizza", text(grid, 0, "value01"));
        assertEquals("15.03.2024", text(grid, 0, date));
        assertEquals("Yes", text(grid, 0, yesNo));
        assertEquals("3.14", text(grid, 0, real));
    }

    @Test
    public void headerSortsAscendingThenDescending() {
        // "amy" sorting before "Zed" in ascending order shows the sort ignores case, since by
        // plain code points 'Z' comes before 'a'.
        long id2 = db.insertData(1);
        db.updateValueText(1, "value02", "Zed");
        db.updateValueText(id2, "value02", "amy");
        ShowDbGrid grid = AppDriver.openGrid(listDbs);
        TableRow header = (TableRow) ((TableLayout) grid.findViewById(R.id.tlHeader)).getChildAt(0);

        // Header child 1 is the second field. The first click sorts it ascending, the second
        // descending, and each click is recorded in the static sort fields.
        header.getChildAt(1).performClick();
        assertEquals("value02", DbDescrColumns.column_sort_name);
        assertEquals("ASC", DbDescrColumns.column_sort_asc);
        assertEquals("amy", text(grid, 0, "value02"));
        header.getChildAt(1).performClick();
        assertEquals("DESC", DbDescrColumns.column_sort_asc);
        assertEquals("Zed", text(grid, 0, "value02"));
    }

    /** Record 1 sorts after an empty record, so its cells sit in row 1 and are redrawn in place. */
    @Test
    public void textIntegerRealAndEmailCellsAreEditedWithTheirChecks() throws Exception {
        String real = addField("price", 2);
        String email = addField("mail", 15);
        db.insertData(1);
        ShowDbGrid grid = AppDriver.openGrid(listDbs);

        AppDriver.cell(grid, 1, "value01").performLongClick();
        save(grid, "Corner Deli");
        waitForText(grid, "value01", "Corner Deli");
        assertEquals("Corner Deli", AppDriver.value(grid, 1, "value01"));
        // Saving text also fills value01u with an upper-case copy.
        assertEquals("CORNER DELI", AppDriver.value(grid, 1, "value01u"));

        AppDriver.cell(grid, 1, "value04").performLongClick();
        // A value that is not a number is refused with a toast and the dialog stays open, so the
        // next save reuses the same dialog.
        save(grid, "4x");
        assertEquals(grid.getString(R.string.wrongNumberFormat), ShadowToast.getTextOfLatestToast());
        save(grid, "42");
        // The integer is stored padded to eight characters, and the matching "r" column holds 42
        // as a number.
        waitForText(grid, "value04", "      42");
        assertEquals("      42", AppDriver.value(grid, 1, "value04"));
        assertEquals(42, Double.parseDouble(AppDriver.value(grid, 1, "value04r")), 0);
        AppDriver.cell(grid, 1, "value04").performLongClick();
        // Reopening the dialog shows the value without its padding.
        assertEquals("42", dialogText(grid));
        save(grid, "-7");
        waitForText(grid, "value04", "      -7");

        AppDriver.cell(grid, 1, real).performLongClick();
        save(grid, "2.5");
        // A real field shows two decimals, so 2.5 is shown as "2.50", while its "r" column holds
        // 2.5.
        waitForText(grid, real, "2.50");
        assertEquals(2.5, Double.parseDouble(AppDriver.value(grid, 1, real + "r")), 0);

        // The e-mail editor is reached through the cell's context menu, not a long press.
        grid.openContextMenu(AppDriver.cell(grid, 1, email));
        grid.onContextItemSelected(new RoboMenuItem(grid.MENU_CORR_EMAIADDRESS));
        save(grid, "ann at home");
        assertEquals(grid.getString(R.string.wrongEmailAddress), ShadowToast.getTextOfLatestToast());
        save(grid, "ann@home.org");
        waitForText(grid, email, "ann@home.org");
        assertEquals("ann@home.org", AppDriver.value(grid, 1, email));
    }

    @Test
    public void dateCellTakesTodayAndYesNoCellToggles() throws Exception {
        String date = addField("start", 3);
        String yesNo = addField("active", 16);
        db.insertData(1);
        ShowDbGrid grid = AppDriver.openGrid(listDbs);

        AppDriver.cell(grid, 1, date).performLongClick();
        CorrValueDateDialog dateDialog = AppDriver.dialog(grid, "input date dialog");
        dateDialog.getView().findViewById(R.id.btnToDay).performClick();
        dateDialog.getView().findViewById(R.id.btnSave1).performClick();
        Date today = new Date();
        // The date is shown as dd.MM.yyyy and stored as yyyyMMdd, both taken from the device's
        // date when the assertions run.
        waitForText(grid, date, new SimpleDateFormat("dd.MM.yyyy").format(today));
        assertEquals(new SimpleDateFormat("yyyyMMdd").format(today), AppDriver.value(grid, 1, date));
        AppDriver.cell(grid, 1, date).performLongClick();
        dateDialog = AppDriver.dialog(grid, "input date dialog");
        // Pressing the calendar button and then saving leaves the date empty, as the two
        // assertions below show.
        dateDialog.getView().findViewById(R.id.btnCalendar).performClick();
        dateDialog.getView().findViewById(R.id.btnSave1).performClick();
        waitForText(grid, date, "");
        assertEquals("", AppDriver.value(grid, 1, date));

        // A yes/no cell opens no dialog: each long press toggles the stored value between "1" and
        // "".
        AppDriver.cell(grid, 1, yesNo).performLongClick();
        waitForText(grid, yesNo, "Yes");
        assertEquals("1", AppDriver.value(grid, 1, yesNo));
        AppDriver.cell(grid, 1, yesNo).performLongClick();
        waitForText(grid, yesNo, "No");
        assertEquals("", AppDriver.value(grid, 1, yesNo));
    }

    @Test
    public void newAndCopiedRecordsOpenTheRecordScreen() throws Exception {
        ShowDbGrid grid = AppDriver.openGrid(listDbs);

        // With only record 1 present, the new record gets id 2 and the grid opens the record
        // screen for it.
        grid.onOptionsItemSelected(new RoboMenuItem(R.id.mnuNewRecord));
        AppDriver.waitUntil(() -> AppDriver.rows(grid) == 2);
        assertRecordScreenFor(grid, 2);
        assertEquals("", AppDriver.value(grid, 2, "value01"));

        // The copy takes the selected row's record, so record 3 repeats "Boston Pizza".
        AppDriver.cell(grid, 1, "value01").performClick();
        grid.findViewById(R.id.btnNew).performClick();
        grid.onContextItemSelected(new RoboMenuItem(grid.MENU_COPY_RECORD));
        AppDriver.waitUntil(() -> AppDriver.rows(grid) == 3);
        assertRecordScreenFor(grid, 3);
        assertEquals("Boston Pizza", AppDriver.value(grid, 3, "value01"));
    }

    @Test
    public void deletesOneRecordThenAllShownAfterConfirmation() throws Exception {
        db.updateValueText(db.insertData(1), "value01", "Alpha");
        db.insertData(1);
        ShowDbGrid grid = AppDriver.openGrid(listDbs);

        AppDriver.cell(grid, 2, "value01").performClick();
        grid.findViewById(R.id.btnDel).performClick();
        // Answering no keeps all three records.
        answer(grid, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(3, records());
        grid.findViewById(R.id.btnDel).performClick();
        answer(grid, DialogInterface.BUTTON_POSITIVE);
        AppDriver.waitUntil(() -> AppDriver.rows(grid) == 2);
        assertEquals(2, records());
        assertEquals("Alpha", text(grid, 1, "value01"));

        // Deleting all shown records empties the table and the database once confirmed.
        grid.onOptionsItemSelected(new RoboMenuItem(R.id.mnuDeleteAllRecords));
        answer(grid, DialogInterface.BUTTON_POSITIVE);
        AppDriver.waitUntil(() -> AppDriver.rows(grid) == 0);
        assertEquals(0, records());

        grid.onOptionsItemSelected(new RoboMenuItem(R.id.mnuDeleteAllRecords));
        assertEquals(grid.getString(R.string.noRows), ShadowToast.getTextOfLatestToast());
        grid.findViewById(R.id.btnDel).performClick();
        assertEquals(grid.getString(R.string.noSelectedRow), ShadowToast.getTextOfLatestToast());
        // The toast is reset so the next check cannot pass on the noSelectedRow toast left by the
        // delete button.
        ShadowToast.reset();
        grid.onOptionsItemSelected(new RoboMenuItem(R.id.mnuCopyRecord));
        assertEquals(grid.getString(R.string.noSelectedRow), ShadowToast.getTextOfLatestToast());
    }

    /** Adds a field to the sample database as CorrStructure does; returns its column name. */
    private String addField(String name, int type) {
        // addStructureColumn returns the new field's number, which becomes the column name; a
        // returned 11 would give "value11".
        return String.format("value%02d", db.addStructureColumn(1, name, type, 2));
    }

    private static String text(ShowDbGrid grid, int row, String column) {
        return AppDriver.cell(grid, row, column).getText().toString();
    }

    private static String dialogText(ShowDbGrid grid) {
        CorrValueTextDialog dialog = AppDriver.dialog(grid, "input dialog");
        return ((TextView) dialog.getView().findViewById(R.id.txtValue)).getText().toString();
    }

    private static void save(ShowDbGrid grid, String value) {
        CorrValueTextDialog dialog = AppDriver.dialog(grid, "input dialog");
        ((TextView) dialog.getView().findViewById(R.id.txtValue)).setText(value);
        dialog.getView().findViewById(R.id.btnSave1).performClick();
    }

    private static void waitForText(ShowDbGrid grid, String column, String text) throws Exception {
        // Always reads row 1, where the javadoc above places record 1.
        AppDriver.waitUntil(() -> text.equals(text(grid, 1, column)));
    }

    private static void answer(ShowDbGrid grid, int button) {
        YesNoDialogFragment dialog = AppDriver.dialog(grid, "yes/no dialog");
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        // idle() runs the work the dialog button posts before the caller checks the result.
        AppDriver.idle();
    }

    private static void assertRecordScreenFor(ShowDbGrid grid, long id) {
        Intent started = shadowOf(grid).getNextStartedActivity();
        assertEquals(ShowDbRecord.class.getName(), started.getComponent().getClassName());
        assertEquals(id, DbDescrColumns.lastSelectedId);
    }

    private int records() {
        // Counts the rows the adapter's query returns for database 1, then closes the cursor.
        Cursor c = db.getData1(1, "", "");
        int n = c.getCount();
        c.close();
        return n;
    }
}
