/*
 * Robolectric test that follows a file field from choosing a file to clearing it. The grid's
 * context menu starts FileBrowserActivity for a result, and the browser lists a prepared
 * directory. Picking an entry finishes the browser with the chosen path, which the test hands back
 * to the grid; the grid stores it for record 1. The grid saves in a worker, so waitForCellText
 * polls the main looper until the cell shows the expected text, and valueOf reads the stored
 * value.
 */
package com.dravolio.dbs2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class FileBrowserTest {

    @Test
    public void chooseAndRemoveFileReference() throws Exception {
        // The sample database gets a file field, added as CorrStructure does.
        ListDbs listDbs = Robolectric.buildActivity(ListDbs.class).setup().get();
        DBAdapter db = new DBAdapter(listDbs);
        db.open();
        // Type 25 is the file field type that fileCell() looks for.
        db.addStructureColumn(1, "file", 25, 0);
        db.close();
        // The Show button only records an intent; the grid is built from it.
        listDbs.findViewById(R.id.btnShow).performClick();
        Intent showIntent = shadowOf(listDbs).getNextStartedActivity();
        ShowDbGrid grid = Robolectric.buildActivity(ShowDbGrid.class, showIntent).setup().get();

        mdbButton cell = fileCell(grid);
        grid.openContextMenu(cell);
        grid.onContextItemSelected(new RoboMenuItem(grid.MENU_CHANGE_FILE));
        IntentForResult started = shadowOf(grid).getNextStartedActivityForResult();
        // The grid asks for the file with request code 2 and the select-file action.
        assertEquals(2, started.requestCode);
        assertEquals(DbDescrColumns.INTENT_ACTION_SELECT_FILE, started.intent.getAction());
        assertEquals(FileBrowserActivity.class.getName(), started.intent.getComponent().getClassName());

        File dir = new File(listDbs.getCacheDir(), "docs");
        new File(dir, "sub").mkdirs();
        File first = new File(dir, "a.txt");
        File second = new File(dir, "b.txt");
        first.createNewFile();
        second.createNewFile();
        // startDirectory, with its trailing slash, points the browser at the prepared docs folder.
        started.intent.putExtra("startDirectory", dir.getAbsolutePath() + "/");

        Activity browser = Robolectric.buildActivity(FileBrowserActivity.class, started.intent).setup().get();
        ListView list = ((FileBrowserActivity) browser).getListView();
        // The list puts ".." first, then folders marked with a trailing slash, then files, so
        // b.txt is at position 3.
        assertEquals("..", list.getItemAtPosition(0));
        assertEquals("sub/", list.getItemAtPosition(1));
        assertEquals("a.txt", list.getItemAtPosition(2));
        list.performItemClick(null, 3, 3);
        assertTrue(browser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
        Intent data = shadowOf(browser).getResultIntent();
        // The result intent carries the absolute path under "filePath".
        assertEquals(second.getAbsolutePath(), data.getStringExtra("filePath"));

        // Delivers the browser's result to the grid, as if it had returned to the grid.
        shadowOf(grid).receiveResult(started.intent, Activity.RESULT_OK, data);
        waitForCellText(grid, "b.txt");
        // The cell shows only the file name, while the record stores the full path.
        assertEquals(second.getAbsolutePath(), valueOf(grid, cell.column_name));

        grid.openContextMenu(fileCell(grid));
        grid.onContextItemSelected(new RoboMenuItem(grid.MENU_DELETE_FILE));
        waitForCellText(grid, "");
        assertEquals("", valueOf(grid, cell.column_name));
    }

    private static mdbButton fileCell(ShowDbGrid grid) {
        // Only the first table row is searched, which holds record 1; null is returned when no
        // cell has type 25.
        TableRow tr = (TableRow) ((TableLayout) grid.findViewById(R.id.table)).getChildAt(0);
        for (int i = 0; i < tr.getChildCount(); i++) {
            mdbButton b = (mdbButton) tr.getChildAt(i);
            if (b.column_type == 25) {
                return b;
            }
        }
        return null;
    }

    // The grid saves in a worker thread that posts to the main looper when done.
    private static void waitForCellText(ShowDbGrid grid, String text) throws InterruptedException {
        // Up to 100 tries 50 ms apart, about five seconds; each try idles the main looper so the
        // worker's posted update runs.
        for (int i = 0; i < 100 && !text.equals(fileCell(grid).getText().toString()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(text, fileCell(grid).getText().toString());
    }

    private static String valueOf(ShowDbGrid grid, String column) {
        DBAdapter db = new DBAdapter(grid);
        db.open();
        String value = db.getValue(1, column);
        db.close();
        return value;
    }
}
