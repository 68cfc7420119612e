/*
 * Robolectric tests that drive the structure-editing screen through its buttons, menu items, table
 * cells and dialogs, then check both the on-screen field table and the rows in the dbs and
 * structure tables. Each test starts the app with AppDriver.startListDbs, opens the structure
 * screen through open(), and picks a field cell by row and column with cell(). Dialogs are found
 * by their fragment tag and filled in directly. done() waits until the static
 * DbDescrColumns.wait_for is back to zero before anything is asserted. sql() reads the first value
 * of a query through a fresh DBAdapter, so the checks see what the screen actually stored.
 */
package com.dravolio.dbs2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.support.v4.app.DialogFragment;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CorrStructureTest {

    @Test
    public void renameDatabase() throws Exception {
        // The seeded database 1 is the highlighted one at start, so this opens its structure, and
        // the dbs row with _id 1 is the one renamed.
        CorrStructure s = open(AppDriver.startListDbs());
        // Tapping the name button opens the "input dialog"; enter() types the new name and presses
        // its save button.
        s.findViewById(R.id.btnNameDataBase).performClick();
        enter(s, "Work");
        done();
        assertEquals("Work", ((Button) s.findViewById(R.id.btnNameDataBase)).getText().toString());
        // The display name lives in dbs.name_rus, separate from the button text checked above.
        assertEquals("Work", sql(s, "select name_rus from dbs where _id=1"));
    }

    @Test
    public void addRealFieldWithPrecision() throws Exception {
        CorrStructure s = open(AppDriver.startListDbs());
        // On this screen the New Record menu item adds a field: it asks for the name first, and
        // then for the type.
        s.onOptionsItemSelected(new RoboMenuItem(R.id.mnuNewRecord));
        enter(s, "price");
        // Saving the name opens the type dialog straight away, so no done() is needed between the
        // two steps.
        Dialog d = dialog(s, "select type of column dialog");
        ((ListView) d.findViewById(R.id.lvMain)).performItemClick(null, 3, 3); // Real
        ((TextView) d.findViewById(R.id.etPrecision)).setText("2");
        click(d, R.id.btnSave);
        // The seeded database has ten field rows (0 to 9), so the new field becomes row 10 and the
        // table has 11 rows.
        assertEquals(11, AppDriver.rows(s));
        assertEquals("price", cell(s, 10, 0).getText().toString());
        assertEquals("Real", cell(s, 10, 1).getText().toString());
        // The concatenation checks both stored values at once: Real is stored as column_type 2,
        // and the precision as 2.
        assertEquals("2 2", sql(s, "select column_type||' '||column_precision from structure where column_rus_name='price'"));
    }

    @Test
    public void deleteFieldConfirmedAndRefusals() throws Exception {
        // A calculated field (type 21) named "double" is added before the screen opens, with a
        // formula over value04r, so the screen loads rating as a field that a formula uses.
        ListDbs l = AppDriver.startListDbs();
        DBAdapter db = new DBAdapter(l);
        db.open();
        long calc = db.addStructureColumn(1, "double", 21, 0);
        db.updateStructureColumnFormula(calc, "value11", 1, "value04r*2", "rating*2");
        db.close();
        CorrStructure s = open(l);

        cell(s, 3, 0).performClick(); // rating, used in "double"
        s.findViewById(R.id.btnDel).performClick();
        // Deleting a field that a formula refers to shows a plain alert whose last line names the
        // calculated field, and no yes/no confirmation appears.
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(warning).getMessage().toString().endsWith("\ndouble"));
        assertNull(AppDriver.dialog(s, "yes/no dialog"));

        // contact is not used by any formula, so deleting it goes through the yes/no dialog.
        cell(s, 1, 0).performClick(); // contact
        s.findViewById(R.id.btnDel).performClick();
        DialogFragment yesNo = AppDriver.dialog(s, "yes/no dialog");
        ((AlertDialog) yesNo.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        done();
        // Before the deletion there were 11 rows (ten seeded plus "double"); removing contact
        // leaves 10.
        assertEquals(10, AppDriver.rows(s));
        // Deletion only clears column_used on the structure row; the row with _id 2 still exists.
        assertEquals("0", sql(s, "select column_used from structure where _id=2"));

        // The same adapter is reopened and fields 1 to 10 are deleted directly, building their
        // names from the ids (4 gives "value04"), which relies on seeded ids matching
        // value01..value10.
        db.open();
        for (long id = 1; id <= 10; id++) {
            db.delStructureColumn(id, String.format("value%02d", id), 1);
        }
        db.close();
        // A new screen instance has to be built so that it loads the reduced structure.
        s = open(l); // only "double" is left
        s.findViewById(R.id.btnDel).performClick();
        // With a single field left, the Delete button refuses with a toast and the table keeps its
        // one row.
        assertEquals(s.getString(R.string.noToDeletingFirstField), ShadowToast.getTextOfLatestToast());
        assertEquals(1, AppDriver.rows(s));
    }

    @Test
    public void renameField() throws Exception {
        CorrStructure s = open(AppDriver.startListDbs());
        // A long press on the name cell opens the input dialog to rename the field.
        cell(s, 1, 0).performLongClick();
        enter(s, "person");
        done();
        assertEquals("person", cell(s, 1, 0).getText().toString());
        assertEquals("person", sql(s, "select column_rus_name from structure where _id=2"));
    }

    @Test
    public void changeTextFieldToIntegerConvertsData() throws Exception {
        ListDbs l = AppDriver.startListDbs();
        DBAdapter db = new DBAdapter(l);
        db.open();
        // Record 1's contact (value02) gets the numeric text "42" before the screen opens, so the
        // later type change has data to convert.
        db.updateValueText(1, "value02", "42");
        db.close();
        CorrStructure s = open(l);
        // A long press on the type cell (column 1) opens the type dialog; list position 2 is
        // Integer, just as position 3 is Real above.
        cell(s, 1, 1).performLongClick(); // contact's type
        Dialog d = dialog(s, "select type of column dialog");
        ((ListView) d.findViewById(R.id.lvMain)).performItemClick(null, 2, 2); // Integer
        click(d, R.id.btnSave);
        assertEquals("Integer", cell(s, 1, 1).getText().toString());
        // Integer is stored as column_type 1.
        assertEquals("1", sql(s, "select column_type from structure where _id=2"));
        // The conversion keeps the text "42" and fills the numeric twin column value02r with 42.0.
        assertEquals("42", AppDriver.value(s, 1, "value02"));
        assertEquals(42.0, Double.parseDouble(AppDriver.value(s, 1, "value02r")), 0);
    }

    @Test
    public void toggleBarcodeOnTextFieldOnly() throws Exception {
        CorrStructure s = open(AppDriver.startListDbs());
        // A long press on the barcode cell (column 2) toggles the flag directly, with no dialog,
        // so only done() is needed.
        cell(s, 0, 2).performLongClick(); // employer, text
        done();
        assertEquals("1", sql(s, "select barcode from structure where _id=1"));
        // The cell mirrors the stored flag in dataBoolean_1.
        assertTrue(cell(s, 0, 2).dataBoolean_1);
        cell(s, 0, 2).performLongClick();
        done();
        assertEquals("0", sql(s, "select barcode from structure where _id=1"));
        // On an integer field the same long press leaves barcode at 0, so only text fields take
        // the flag.
        cell(s, 3, 2).performLongClick(); // rating, integer: no flag
        done();
        assertEquals("0", sql(s, "select barcode from structure where _id=4"));
    }

    @Test
    public void editFormulaComputesValuesAndReportsWrongOne() throws Exception {
        ListDbs l = AppDriver.startListDbs();
        // Starts this test with an empty static DbStructure list.
        DbDescrColumns.DbStructure.clear();
        DBAdapter db = new DBAdapter(l);
        db.open();
        db.addStructureColumn(1, "double", 21, 0);
        // Record 1's rating becomes 5, so the formula built below must yield 5*2 = 10.
        db.updateValueInteger(1, "value04", "5", 5);
        db.close();
        CorrStructure s = open(l);

        // Row 10 is the added "double" field, and column 3 is its formula cell.
        cell(s, 10, 3).performLongClick();
        Dialog d = dialog(s, "corr formula dialog");
        TableLayout fields = (TableLayout) d.findViewById(R.id.tlNumFields);
        // The number-fields table offers one row whose first button is rating, the seeded numeric
        // field.
        assertEquals(1, fields.getChildCount());
        Button rating = (Button) ((TableRow) fields.getChildAt(0)).getChildAt(0);
        assertEquals("rating", rating.getText().toString());
        // Pressing rating, then *, then 2 builds the display formula "rating*2" key by key.
        rating.performClick();
        d.findViewById(R.id.btnOperMultiplication).performClick();
        d.findViewById(R.id.btnDigit2).performClick();
        assertEquals("rating*2", ((TextView) d.findViewById(R.id.tvFormula)).getText().toString());
        click(d, R.id.btnSave);
        assertEquals(10.0, Double.parseDouble(AppDriver.value(s, 1, "value11r")), 0);
        // The stored formula swaps the display name for the numeric column, giving value04r*2,
        // while column_formula_rus keeps rating*2.
        assertEquals("value04r*2 rating*2", sql(s, "select column_formula||' '||column_formula_rus from structure where _id=11"));

        cell(s, 10, 3).performLongClick();
        d = dialog(s, "corr formula dialog");
        // Delete followed by plus leaves a formula that cannot be evaluated, so saving has to
        // fail.
        d.findViewById(R.id.btnDel).performClick();
        d.findViewById(R.id.btnOperPlus).performClick();
        click(d, R.id.btnSave);
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(warning.isShowing());
        // The alert starts with the wrongFormula text, and the stored formula stays value04r*2.
        assertTrue(shadowOf(warning).getMessage().toString().startsWith(s.getString(R.string.wrongFormula)));
        assertEquals("value04r*2", sql(s, "select column_formula from structure where _id=11"));
    }

    @Test
    public void moveFieldUpAndDown() throws Exception {
        CorrStructure s = open(AppDriver.startListDbs());
        cell(s, 1, 0).performClick(); // contact
        // contact is row 1 and selected, so Up swaps it with employer at row 0.
        s.findViewById(R.id.btnUp).performClick();
        done();
        assertEquals("contact", cell(s, 0, 0).getText().toString());
        // The self-join reads both sort numbers in one string: after the move, contact (_id 2)
        // sorts 1 and employer (_id 1) sorts 2.
        assertEquals("1 2", sql(s, "select a.column_number_sort||' '||b.column_number_sort from structure a, structure b where a._id=2 and b._id=1"));
        // contact stays selected, so Down swaps the pair back to "2 1".
        s.findViewById(R.id.btnDown).performClick();
        done();
        assertEquals("contact", cell(s, 1, 0).getText().toString());
        assertEquals("2 1", sql(s, "select a.column_number_sort||' '||b.column_number_sort from structure a, structure b where a._id=2 and b._id=1"));
    }

    /** Opens the highlighted database's structure with the Structure button. */
    private static CorrStructure open(ListDbs l) {
        // The Structure button only records a started intent; the test builds CorrStructure from
        // that intent itself.
        l.findViewById(R.id.btnStructure).performClick();
        return Robolectric.buildActivity(CorrStructure.class, shadowOf(l).getNextStartedActivity()).setup().get();
    }

    /** Cell {@code col} (0 name, 1 type, 2 barcode, 3 formula) of field row {@code row}. */
    private static mdbButton cell(CorrStructure s, int row, int col) {
        // The table holds one TableRow per field, with one mdbButton per column.
        return (mdbButton) ((TableRow) ((TableLayout) s.findViewById(R.id.table)).getChildAt(row)).getChildAt(col);
    }

    private static Dialog dialog(CorrStructure s, String tag) {
        DialogFragment f = AppDriver.dialog(s, tag);
        return f.getDialog();
    }

    private static void click(Dialog d, int id) throws Exception {
        d.findViewById(id).performClick();
        done();
    }

    /** Types {@code text} into the open text dialog and saves it. */
    private static void enter(CorrStructure s, String text) throws Exception {
        Dialog d = dialog(s, "input dialog");
        ((TextView) d.findViewById(R.id.txtValue)).setText(text);
        // Saving does not wait; callers call done() when the saved value must be applied before
        // the next step.
        d.findViewById(R.id.btnSave1).performClick();
    }

    /** Waits until the screen's handler has applied the pending structure edit. */
    private static void done() throws Exception {
        AppDriver.waitUntil(() -> DbDescrColumns.wait_for == 0);
    }

    private static String sql(CorrStructure s, String query) {
        DBAdapter db = new DBAdapter(s);
        db.open();
        // Column 0 is read without moveToFirst, so this relies on getCustomCursor returning a
        // cursor already on its first row.
        Cursor c = db.getCustomCursor(query);
        String v = c.getString(0);
        c.close();
        db.close();
        return v;
    }
}
