/*
 * Robolectric tests of the start screen: listing, creating, copying and deleting databases, backup
 * and restore from the options menu, the help dialog, and moving the highlight by tap or D-pad.
 * The static DbDescrColumns.DataBaseId holds the highlighted database; tests set it before
 * starting and read it after actions. Work done off the main thread is awaited with
 * AppDriver.waitUntil on the list's count or on wait_for. answer() presses a button of the yes/no
 * dialog, and structure() turns a database's fields into text so that two databases can be
 * compared.
 */
package com.dravolio.dbs2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ListDbsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Also the README's start command: prints what the start screen lists. */
    @Test
    public void startScreenListsTheSeededDatabase() {
        ListDbs listDbs = AppDriver.startListDbs();
        ListView lv = (ListView) listDbs.findViewById(R.id.lvMain);
        // Prints the action bar title followed by each listed item.
        System.out.println(listDbs.getActionBar().getTitle() + ":");
        for (int i = 0; i < lv.getCount(); i++) {
            System.out.println("  " + lv.getItemAtPosition(i));
        }
        assertEquals(1, lv.getCount());
        assertEquals("Jobs", lv.getItemAtPosition(0).toString());
    }

    @Test
    public void addButtonAndOptionsMenuCreateAHighlightedDatabase() throws Exception {
        // Puts the highlight on "Jobs" before the screen starts.
        DbDescrColumns.DataBaseId = 1;
        ListDbs listDbs = AppDriver.startListDbs();
        ListView lv = list(listDbs);
        // The Add button opens a menu; its item Menu.FIRST creates a new database.
        listDbs.findViewById(R.id.btnNew).performClick();
        listDbs.onContextItemSelected(new RoboMenuItem(Menu.FIRST));
        AppDriver.waitUntil(() -> lv.getCount() == 2);
        assertEquals("New Database", lv.getItemAtPosition(1).toString());
        // The new database is highlighted at row 1.
        assertEquals(1, selected(lv));
        // The new database has twenty structure lines.
        assertEquals(20, structure(listDbs, DbDescrColumns.DataBaseId).split("\n").length);

        listDbs.onOptionsItemSelected(new RoboMenuItem(R.id.mnuNewDB));
        AppDriver.waitUntil(() -> lv.getCount() == 3);
        // After the New DB menu item, the highlighted row's item carries the id now in DataBaseId.
        assertEquals(DbDescrColumns.DataBaseId, ((ItemForSelectedAdapter) lv.getItemAtPosition(selected(lv))).itemLongValue);
    }

    @Test
    public void copyKeepsTheStructureOfTheHighlightedDatabase() throws Exception {
        DbDescrColumns.DataBaseId = 1;
        ListDbs listDbs = AppDriver.startListDbs();
        ListView lv = list(listDbs);
        String jobs = structure(listDbs, 1);
        // Expected text for website; comparing whole strings below shows that the copies keep
        // every line of it.
        assertTrue(jobs.contains("value03|13|0|website|1|10|1"));

        // The Copy menu item copies the highlighted database and moves the highlight to the copy.
        listDbs.onOptionsItemSelected(new RoboMenuItem(R.id.mnuCopyDB));
        AppDriver.waitUntil(() -> lv.getCount() == 2);
        long copy = DbDescrColumns.DataBaseId;
        assertTrue(copy != 1);
        assertEquals(jobs, structure(listDbs, copy));
        assertEquals(1, selected(lv));

        // The Add button's menu copies the highlighted database, now the copy.
        listDbs.findViewById(R.id.btnNew).performClick();
        // Menu.FIRST + 1 is the Add menu's copy item, which now copies the copy.
        listDbs.onContextItemSelected(new RoboMenuItem(Menu.FIRST + 1));
        AppDriver.waitUntil(() -> lv.getCount() == 3);
        assertTrue(DbDescrColumns.DataBaseId != copy);
        assertEquals(jobs, structure(listDbs, DbDescrColumns.DataBaseId));
    }

    @Test
    public void deleteAsksFirstAndDeletesThePressedRow() throws Exception {
        long other = secondDatabase();
        ListDbs listDbs = AppDriver.startListDbs();
        ListView lv = list(listDbs);
        assertEquals(2, lv.getCount());

        // Delete first asks; answering No keeps both rows and leaves wait_for at 0.
        listDbs.findViewById(R.id.btnDel).performClick();
        answer(listDbs, DialogInterface.BUTTON_NEGATIVE);
        AppDriver.idle();
        assertEquals(2, lv.getCount());
        assertEquals(0, DbDescrColumns.wait_for);

        // A long press on row 1 moves the highlight there, so its menu deletes that row.
        lv.getChildAt(1).performLongClick();
        assertEquals(1, selected(lv));
        // Menu.FIRST + 13 is the delete item of the long-press menu.
        listDbs.onContextItemSelected(new RoboMenuItem(Menu.FIRST + 13));
        answer(listDbs, DialogInterface.BUTTON_POSITIVE);
        AppDriver.waitUntil(() -> lv.getCount() == 1);
        assertEquals("Jobs", lv.getItemAtPosition(0).toString());
        // An empty string means the deleted database has no structure rows left.
        assertEquals("", structure(listDbs, other));

        // With no database left, the Add button's copy item has nothing to copy.
        listDbs.findViewById(R.id.btnDel).performClick();
        answer(listDbs, DialogInterface.BUTTON_POSITIVE);
        AppDriver.waitUntil(() -> lv.getCount() == 0);
        listDbs.findViewById(R.id.btnNew).performClick();
        listDbs.onContextItemSelected(new RoboMenuItem(Menu.FIRST + 1));
        AppDriver.idle();
        // With nothing to copy, the list stays empty.
        assertEquals(0, lv.getCount());
    }

    @Test
    public void backupThenRestoreBringsTheOldValuesBack() throws Exception {
        ListDbs listDbs = AppDriver.startListDbs();
        // tmp/data/com.dravolio.dbs2 imitates the app's data directory once DIR_ANDROID_DATA
        // points at tmp; the finally block puts the old value back so that later tests see the
        // real directory.
        File appDir = tmp.newFolder("data", "com.dravolio.dbs2");
        File dataDir = Environment.getDataDirectory();
        ReflectionHelpers.setStaticField(Environment.class, "DIR_ANDROID_DATA", tmp.getRoot());
        try {
            Menu menu = new RoboMenu(listDbs);
            listDbs.onCreateOptionsMenu(menu);
            // Without mounted external storage, the menu has no item 3.
            assertNull(menu.findItem(3));
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            menu = new RoboMenu(listDbs);
            listDbs.onCreateOptionsMenu(menu);
            // The backup goes to DBs2.db in the external files directory.
            File backup = new File(listDbs.getExternalFilesDir(null), "DBs2.db");

            // Restore (item 4) before any backup finds no file and toasts noFileDBs2db.
            confirmMenu(listDbs, menu, 4);
            assertEquals(listDbs.getString(R.string.noFileDBs2db), ShadowToast.getTextOfLatestToast());
            // With no live database where ListDbs looks for it, the backup reports the failure.
            confirmMenu(listDbs, menu, 3);
            assertTrue(ShadowToast.getTextOfLatestToast().contains("MyDBs"));

            // Host's part: the live database where ListDbs looks for it, under the data directory.
            Files.createSymbolicLink(new File(appDir, "databases").toPath(),
                    listDbs.getDatabasePath("MyDBs").getParentFile().toPath());
            confirmMenu(listDbs, menu, 3);
            assertEquals(listDbs.getString(R.string.backupSeccessful), ShadowToast.getTextOfLatestToast());
            assertTrue(backup.length() > 0);

            DBAdapter db = new DBAdapter(listDbs);
            db.open();
            db.updateValueText(1, "value01", "Changed");
            db.close();
            confirmMenu(listDbs, menu, 4);
            // Restore replaces the "Changed" value with the seeded "Boston Pizza".
            assertEquals("Boston Pizza", AppDriver.value(listDbs, 1, "value01"));
        } finally {
            ReflectionHelpers.setStaticField(Environment.class, "DIR_ANDROID_DATA", dataDir);
        }
    }

    @Test
    public void helpButtonShowsTheStartScreenHelp() {
        ListDbs listDbs = AppDriver.startListDbs();
        listDbs.findViewById(R.id.btnHelp).performClick();
        ShowHelp help = AppDriver.dialog(listDbs, "show help");
        String text = ((TextView) help.getDialog().findViewById(R.id.txtHelp)).getText().toString();
        assertFalse(text.isEmpty());
        DBAdapter db = new DBAdapter(listDbs);
        db.open();
        StringBuilder rows = new StringBuilder();
        // The rows are read from the first without moveToFirst, joined by blank lines, and must
        // equal the dialog text exactly.
        Cursor c = db.getHelp("ListDbs", "en");
        for (; !c.isAfterLast(); c.moveToNext()) {
            rows.append(rows.length() > 0 ? "\n\n" : "").append(c.getString(0));
        }
        c.close();
        db.close();
        assertEquals(rows.toString(), text);

        // The help names each button and menu item by the label the screen shows.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Menu menu = new RoboMenu(listDbs);
        listDbs.onCreateOptionsMenu(menu);
        List<CharSequence> labels = new ArrayList<CharSequence>();
        for (int id : new int[] {R.id.btnNew, R.id.btnShow, R.id.btnStructure, R.id.btnDel}) {
            labels.add(((TextView) listDbs.findViewById(id)).getText());
        }
        for (int i = 0; i < menu.size(); i++) {
            labels.add(menu.getItem(i).getTitle());
        }
        // Four buttons plus seven menu items give eleven labels.
        assertEquals(11, labels.size());
        for (CharSequence label : labels) {
            // Each label must appear in the help wrapped in double quotes.
            assertTrue(label.toString(), text.contains("\"" + label + "\""));
        }
    }

    @Test
    public void tapAndDpadMoveTheHighlightAndCentreOpensTheGrid() {
        long other = secondDatabase();
        ListDbs listDbs = AppDriver.startListDbs();
        ListView lv = list(listDbs);
        assertTrue(lv.requestFocus());
        // A tap moves the highlight to row 1 and sets DataBaseId to that row's id.
        lv.performItemClick(lv.getChildAt(1), 1, other);
        assertEquals(1, selected(lv));
        assertEquals(other, DbDescrColumns.DataBaseId);

        // Two Ups from row 1 stop at row 0, and two Downs stop at row 1, the last row.
        key(lv, KeyEvent.KEYCODE_DPAD_UP);
        key(lv, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(0, selected(lv));
        key(lv, KeyEvent.KEYCODE_DPAD_DOWN);
        key(lv, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(1, selected(lv));
        // Centre opens ShowDbGrid for the highlighted database.
        key(lv, KeyEvent.KEYCODE_DPAD_CENTER);
        Intent started = shadowOf(listDbs).getNextStartedActivity();
        assertEquals(ShowDbGrid.class.getName(), started.getComponent().getClassName());
        assertEquals(other, DbDescrColumns.DataBaseId);
    }

    // Seeds "Jobs", adds a second database and leaves the highlight on "Jobs" for the next start.
    private static long secondDatabase() {
        // Starting the screen seeds "Jobs", and createDb adds the second database.
        DBAdapter db = new DBAdapter(AppDriver.startListDbs());
        db.open();
        long other = db.createDb();
        db.close();
        DbDescrColumns.DataBaseId = 1;
        return other;
    }

    private static ListView list(ListDbs listDbs) {
        AppDriver.idle();
        return (ListView) listDbs.findViewById(R.id.lvMain);
    }

    private static int selected(ListView lv) {
        return ((SelectedAdapter) lv.getAdapter()).getSelectedPosition();
    }

    private static void key(ListView lv, int keyCode) {
        // Only a key-down event is sent; the tests act on it without a matching key-up.
        lv.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    private static void answer(ListDbs listDbs, int button) {
        YesNoDialogFragment yesNo = AppDriver.dialog(listDbs, "yes/no dialog");
        ((AlertDialog) yesNo.getDialog()).getButton(button).performClick();
    }

    // Picks a backup/restore item, says Yes and waits until the worker's STOP message was handled.
    private static void confirmMenu(ListDbs listDbs, Menu menu, int id) throws Exception {
        listDbs.onOptionsItemSelected(menu.findItem(id));
        answer(listDbs, DialogInterface.BUTTON_POSITIVE);
        AppDriver.waitUntil(() -> DbDescrColumns.wait_for == 0);
    }

    /** The database's fields as getStructure gives them, one line each, in column_name order. */
    private static String structure(ListDbs listDbs, long dbsId) {
        DBAdapter db = new DBAdapter(listDbs);
        db.open();
        Cursor c = db.getStructure(dbsId, " order by column_name", false);
        StringBuilder sb = new StringBuilder();
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            // Column 0 is skipped, and columns 1 to 8 are joined by '|' with one field per line.
            sb.append(c.getString(1)).append('|').append(c.getLong(2)).append('|').append(c.getLong(3))
                    .append('|').append(c.getString(4)).append('|').append(c.getLong(5)).append('|')
                    .append(c.getLong(6)).append('|').append(c.getLong(7)).append('|').append(c.getString(8))
                    .append('\n');
        }
        c.close();
        db.close();
        return sb.toString();
    }
}
