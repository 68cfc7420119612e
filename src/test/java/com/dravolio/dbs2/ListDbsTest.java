package com.dravolio.dbs2;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ListDbsTest {

    /** Also the README's start command: prints what the start screen lists. */
    @Test
    public void startScreenListsTheSeededDatabase() {
        ListDbs listDbs = AppDriver.startListDbs();
        ListView lv = (ListView) listDbs.findViewById(R.id.lvMain);
        System.out.println(listDbs.getActionBar().getTitle() + ":");
        for (int i = 0; i < lv.getCount(); i++) {
            System.out.println("  " + lv.getItemAtPosition(i));
        }
        assertEquals(1, lv.getCount());
        assertEquals("Jobs", lv.getItemAtPosition(0).toString());
    }
}
