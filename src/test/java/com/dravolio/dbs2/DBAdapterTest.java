/*
 * Robolectric tests that call DBAdapter directly on the seeded database and read the results back
 * with raw SQL. They cover field type conversion, the limit of twenty fields, moving fields,
 * copying and deleting databases, and calculated fields. open() sets the help language to "en",
 * empties the static DbStructure list and opens an adapter on the application context; each test
 * closes it at the end. fieldNames() lists used fields in the order the screens show them, and
 * count() counts rows for a "table where ..." clause.
 */
package com.dravolio.dbs2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules of the structure and data jobs, on the seeded database 1 "Jobs" (fields value01..value10). */
@RunWith(RobolectricTestRunner.class)
public class DBAdapterTest {

    @Test
    public void changingAFieldTypeConvertsItsData() {
        DBAdapter db = open();
        db.updateValueText(1, "value02", "42.9");
        db.updateValueText(1, "value05", "3.50");
        db.updateValueText(1, "value06", "2.6");
        db.updateValueText(1, "value07", "May");
        db.updateValueText(1, "value09", "yes");
        // The arguments are field id, new type, column, database, old type and precision. An empty
        // result means success: "42.9" turned into integer becomes "42", with 42.0 in value02r.
        assertEquals("", db.updateStructureColumnType(2, 1, "value02", 1, 0, 0)); // text -> integer
        assertEquals("42", db.getValue(1, "value02"));
        assertEquals(42.0, Double.parseDouble(db.getValue(1, "value02r")), 0);
        // Text "3.50" becomes real 3.5 in value05r; converting back to text gives "3.5", without
        // the trailing zero.
        db.updateStructureColumnType(5, 2, "value05", 1, 0, 2); // text -> real -> text
        assertEquals(3.5, Double.parseDouble(db.getValue(1, "value05r")), 0);
        db.updateStructureColumnType(5, 0, "value05", 1, 2, 0);
        assertEquals("3.5", db.getValue(1, "value05"));
        // Going through real rounds the value, so 2.6 becomes "3", whereas the direct
        // text-to-integer step above turned 42.9 into 42.
        db.updateStructureColumnType(6, 2, "value06", 1, 0, 1); // text -> real -> integer (rounded)
        db.updateStructureColumnType(6, 1, "value06", 1, 2, 0);
        assertEquals("3", db.getValue(1, "value06"));
        // Free text cannot become a date (type 3) or a yes/no (type 16), so both values are
        // emptied; the concatenated check is empty only if both are.
        db.updateStructureColumnType(7, 3, "value07", 1, 0, 0); // text -> date: cleared
        db.updateStructureColumnType(9, 16, "value09", 1, 0, 0); // text -> yes/no: cleared
        assertEquals("", db.getValue(1, "value07") + db.getValue(1, "value09"));
        db.close();
    }

    @Test
    public void noFieldIsAddedWhenAllTwentyAreUsed() {
        DBAdapter db = open();
        long id = db.addStructureColumn(1, "extra", 1, 0);
        Cursor c = db.getCustomCursor("select column_used,column_number_sort,column_type from structure where _id=" + id);
        // The new field is stored as used, with type 1 and sort number 46.
        assertEquals(Arrays.asList(1L, 46L, 1L), Arrays.asList(c.getLong(0), c.getLong(1), c.getLong(2)));
        c.close();
        // Ten seeded fields plus "extra" use eleven slots, and f12..f20 fill the rest up to
        // twenty; each of these calls returns a non-zero id.
        for (int i = 12; i <= 20; i++) {
            assertNotEquals(0, db.addStructureColumn(1, "f" + i, 0, 0));
        }
        assertEquals(0, db.addStructureColumn(1, "one too many", 0, 0));
        db.close();
    }

    @Test
    public void movingAFieldSwapsItWithItsNeighbour() {
        DBAdapter db = open();
        // The second argument gives the direction: 0 moves up, 1 moves down.
        db.moveStructureColumn(2, (byte) 0, 1); // contact up
        assertEquals(Arrays.asList("contact", "employer", "website"), fieldNames(db, 1).subList(0, 3));
        // contact is now first, so moving it up again changes nothing.
        db.moveStructureColumn(2, (byte) 0, 1); // the first field stays first
        db.moveStructureColumn(1, (byte) 1, 1); // employer down
        db.moveStructureColumn(10, (byte) 1, 1); // the last field stays last
        List<String> names = fieldNames(db, 1);
        assertEquals(Arrays.asList("contact", "website", "employer"), names.subList(0, 3));
        assertEquals("description", names.get(9));
        db.close();
    }

    @Test
    public void copyingADatabaseCopiesItsStructureButNoRecords() {
        DBAdapter db = open();
        // Field 5 (value05, street) gets the barcode flag so the copy can be checked for it.
        db.updateStructureColumnBarcode(5, 1); // street reads barcodes
        long copy = db.copyDb(1);
        assertEquals(fieldNames(db, 1), fieldNames(db, copy));
        Cursor c = db.getCustomCursor("select column_type,barcode from structure where dbs_id=" + copy
                + " and column_name in ('value03','value05') order by column_name");
        // The moveToNext call inside the list runs after value03's two reads and before value05's,
        // because Java evaluates arguments left to right. It checks website type 13 with barcode
        // 1, and street type 0 with barcode 1.
        assertEquals(Arrays.asList(13L, 1L, 0L, 1L),
                Arrays.asList(c.getLong(0), c.getLong(1), c.moveToNext() ? c.getLong(0) : -1, c.getLong(1)));
        c.close();
        assertEquals(0, count(db, "data1 where dbs_id=" + copy));
        db.close();
    }

    @Test
    public void deletingADatabaseRemovesItsRecordsAndPhotos() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DBAdapter db = open();
        // The copy gets one record and a photo file named by createNamePhotoFile, and a same-named
        // file for database 1 is made so that its survival can be checked.
        long other = db.copyDb(1);
        long record = db.insertData(other);
        File photo = new File(context.getFilesDir(), SomeUsefulFunctions.createNamePhotoFile(other, record, "value05"));
        File kept = new File(context.getFilesDir(), SomeUsefulFunctions.createNamePhotoFile(1, 1, "value05"));
        assertTrue(photo.createNewFile() && kept.createNewFile());
        db.deleteDb(other);
        // The three counts are summed, so zero means the dbs, structure and data1 rows of the copy
        // are all gone.
        assertEquals(0, count(db, "dbs where _id=" + other) + count(db, "structure where dbs_id=" + other)
                + count(db, "data1 where dbs_id=" + other));
        assertFalse(photo.exists());
        assertTrue(kept.exists());
        // Database 1 keeps its single seeded record.
        assertEquals(1, count(db, "data1 where dbs_id=1"));
        db.close();
    }

    @Test
    public void calculatedFieldsFollowTheirFormula() {
        DBAdapter db = open();
        // A calculated field has type 21, and the next free column after the ten seeded ones is
        // value11.
        long calc = db.addStructureColumn(1, "double rating", 21, 0); // takes value11
        // The text is passed padded with spaces, together with the number 7 itself.
        db.updateValueInteger(1, "value04", "       7", 7);
        assertEquals("", db.updateStructureColumnFormula(calc, "value11", 1, "value04r*2", "rating*2"));
        // 7*2 gives 14.0 in value11r.
        assertEquals(14.0, Double.parseDouble(db.getValue(1, "value11r")), 0);
        long second = db.insertData(1);
        db.updateValueInteger(second, "value04", "       5", 5);
        // The second record (rating 5) is filled in only by the database-wide recompute, which
        // gives 10.0.
        db.updateAllCalcFieldsForDb(1);
        assertEquals(10.0, Double.parseDouble(db.getValue(second, "value11r")), 0);
        // editing the rating on the grid recomputes the record's calculated fields
        DbDescrColumns.DbStructure.add(new DbDescrColumn(calc, "value11", 21, 0, "double rating", 46, 0, "value04r*2"));
        db.updateValueInteger(second, "value04", "       6", 6);
        // 6*2 = 12.0, recomputed by the value update alone.
        assertEquals(12.0, Double.parseDouble(db.getValue(second, "value11r")), 0);
        // An incomplete formula returns a non-empty message.
        assertTrue(db.updateStructureColumnFormula(calc, "value11", 1, "value04r*", "rating*").length() > 0);
        // a field used in a formula that stops being a number zeroes the calculated field
        db.updateStructureColumnType(4, 0, "value04", 1, 1, 0);
        assertEquals(0.0, Double.parseDouble(db.getValue(second, "value11r")), 0);
        db.close();
    }

    private static DBAdapter open() {
        DbDescrColumns.langForHelp = "en";
        DbDescrColumns.DbStructure.clear();
        DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication());
        db.open();
        return db;
    }

    /** Display names of a database's used fields in the order the screens show them. */
    private static List<String> fieldNames(DBAdapter db, long dbsId) {
        List<String> names = new ArrayList<String>();
        // Sorting by column_number_sort, then by name, gives the order the screens use.
        Cursor c = db.getStructure(dbsId, " order by column_number_sort,column_rus_name", true);
        for (boolean more = c.moveToFirst(); more; more = c.moveToNext()) {
            names.add(c.getString(c.getColumnIndex("column_rus_name")));
        }
        c.close();
        return names;
    }

    private static int count(DBAdapter db, String fromWhere) {
        Cursor c = db.getCustomCursor("select count(*) from " + fromWhere);
        int n = c.getInt(0);
        c.close();
        return n;
    }
}
