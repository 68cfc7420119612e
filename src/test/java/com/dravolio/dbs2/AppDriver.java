package com.dravolio.dbs2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.TableLayout;
import android.widget.TableRow;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;

/** Drives the app's screens in tests as a user would, through the activities' own wiring. */
public class AppDriver {

    /** Starts the launcher screen; the first start seeds the sample database "Jobs" (id 1). */
    public static ListDbs startListDbs() {
        return Robolectric.buildActivity(ListDbs.class).setup().get();
    }

    /** Opens the grid of the highlighted database with the Show button. */
    public static ShowDbGrid openGrid(ListDbs listDbs) {
        listDbs.findViewById(R.id.btnShow).performClick();
        Intent intent = shadowOf(listDbs).getNextStartedActivity();
        return Robolectric.buildActivity(ShowDbGrid.class, intent).setup().get();
    }

    /** The grid's cell in data row {@code row} of the column {@code columnName}, or null. */
    public static mdbButton cell(FragmentActivity screen, int row, String columnName) {
        TableLayout table = (TableLayout) screen.findViewById(R.id.table);
        if (row >= table.getChildCount()) {
            return null;
        }
        TableRow tr = (TableRow) table.getChildAt(row);
        for (int i = 0; i < tr.getChildCount(); i++) {
            if (tr.getChildAt(i) instanceof mdbButton
                    && columnName.equals(((mdbButton) tr.getChildAt(i)).column_name)) {
                return (mdbButton) tr.getChildAt(i);
            }
        }
        return null;
    }

    /** Number of data rows the screen's table shows. */
    public static int rows(FragmentActivity screen) {
        return ((TableLayout) screen.findViewById(R.id.table)).getChildCount();
    }

    /** Lets worker threads finish and their messages reach the main looper, until done is true. */
    public static void waitUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200; i++) {
            idle();
            if (done.call()) {
                return;
            }
            Thread.sleep(25);
        }
        idle();
        assertTrue("timed out waiting", done.call());
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The dialog fragment shown under {@code tag}, after pending transactions ran. */
    @SuppressWarnings("unchecked")
    public static <T extends DialogFragment> T dialog(FragmentActivity screen, String tag) {
        idle();
        screen.getSupportFragmentManager().executePendingTransactions();
        Fragment f = screen.getSupportFragmentManager().findFragmentByTag(tag);
        return (T) f;
    }

    /** A stored value of record {@code id}, read through the app's own adapter. */
    public static String value(Context context, long id, String columnName) {
        DBAdapter db = new DBAdapter(context);
        db.open();
        String value = db.getValue(id, columnName);
        db.close();
        return value;
    }
}
