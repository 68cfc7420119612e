/*
 * Tests helpers of SomeUsefulFunctions: createSqlWhere is checked by running the grid's query on a
 * real DBAdapter, and pure helpers are checked for photo file names, location text, number
 * formatting and date checks. createSqlWhere reads filter settings from DbDescrColumn objects in
 * the static DbDescrColumns.DbStructure list. sampleRecords empties that shared list before each
 * filter test, and column() then adds only the columns a test filters on.
 */
package com.dravolio.dbs2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SomeUsefulFunctionsTest {

    @Test
    public void textNumberAndYesNoFiltersCombine() {
        DBAdapter db = sampleRecords();
        DbDescrColumn text = column("value01", 0), rating = column("value04", 1);
        DbDescrColumn yes = column("value12", 16), real = column("value13", 2);
        text.column_where_value = "OST"; // SetFilter1 stores the value upper-cased
        // "OST" is in Boston Pizza (1), Acme Boston (2) and Boston Deli (4), but not in Cafe (3).
        assertEquals(Arrays.asList(1L, 2L, 4L), shown(db));
        rating.column_where_value = "8";
        assertEquals(Arrays.asList(1L, 2L, 4L), shown(db)); // a number without a sign is no filter
        rating.column_where_sign = "<";
        // Ratings 7 (record 2) and 6 (record 4) are below 8.
        assertEquals(Arrays.asList(2L, 4L), shown(db)); // a blank rating never matches
        yes.column_where_value = "1";
        // Only record 2 is "1" among those left.
        assertEquals(Arrays.asList(2L), shown(db));
        yes.column_where_value = "0";
        // "0" matches record 4, which is stored with an empty value.
        assertEquals(Arrays.asList(4L), shown(db));
        yes.column_where_value = "";
        real.column_where_value = "3";
        real.column_where_sign = ">";
        // Record 4's 4 is above 3; record 2's 2.5 is not.
        assertEquals(Arrays.asList(4L), shown(db));
        db.close();
    }

    @Test
    public void dateFilterByPartsAndByWholeDate() {
        DBAdapter db = sampleRecords();
        DbDescrColumn date = column("value11", 3);
        date.column_where_date_year_sign = ">";
        date.column_where_date_year_value = 2023;
        // Records 2 and 4 are dated 2024; record 3 is from 2023 and record 1 has no date.
        assertEquals(Arrays.asList(2L, 4L), shown(db));
        date.column_where_date_day_sign = "<";
        date.column_where_date_day_value = 20;
        // Day 15 passes "< 20" but day 20 does not.
        assertEquals(Arrays.asList(2L), shown(db));
        date.column_where_date_year_sign = date.column_where_date_day_sign = "";
        date.column_where_date_month_sign = "=";
        date.column_where_date_month_value = 11;
        // Only record 3 is in month 11.
        assertEquals(Arrays.asList(3L), shown(db));
        date.column_where_date_month_sign = "";
        date.column_where_sign = ">";
        date.column_where_value = "20240316";
        // Only 20240320 is after 20240316.
        assertEquals(Arrays.asList(4L), shown(db));
        date.column_where_value = ""; // no date: ">" means any date, "=" means none
        assertEquals(Arrays.asList(2L, 3L, 4L), shown(db));
        date.column_where_sign = "=";
        assertEquals(Arrays.asList(1L), shown(db));
        db.close();
    }

    @Test
    public void photoFileNameJoinsPaddedDbIdRecordIdAndFieldNumber() {
        // The database id is padded to three digits, the record id is unpadded, and the last two
        // characters of the column name come last: 7, 42 and "value09" give "007" + "42" + "09".
        assertEquals("photo0074209.jpg", SomeUsefulFunctions.createNamePhotoFile(7, 42, "value09"));
        assertEquals("photo1234512.jpg", SomeUsefulFunctions.createNamePhotoFile(1234, 5, "value12"));
    }

    @Test
    public void locationIsTwoPaddedCoordinatesOrEmpty() {
        String pad = "               ";
        // Each coordinate fills 20 characters: "55.75" plus 15 spaces, "-37.62" plus 14.
        assertEquals("55.75" + pad + "-37.62" + pad.substring(1),
                SomeUsefulFunctions.createValueLocation("55.75", "-37.62"));
        // A longer value is cut to 20 characters, and "1.5" gets 17 spaces.
        assertEquals("12.34567890123456789" + "1.5" + pad + "  ",
                SomeUsefulFunctions.createValueLocation("12.3456789012345678901", "1.5"));
        // An out-of-range coordinate or non-numeric text gives an empty result.
        assertEquals("", SomeUsefulFunctions.createValueLocation("181", "0"));
        assertEquals("", SomeUsefulFunctions.createValueLocation("0", "-180.5"));
        assertEquals("", SomeUsefulFunctions.createValueLocation("north", "0"));
    }

    @Test
    public void doubleIsShownWithItsPrecisionAndADot() {
        Locale saved = Locale.getDefault();
        try {
            // The German locale uses a comma in decimals, yet the result must use a dot.
            Locale.setDefault(Locale.GERMANY);
            assertEquals("3.14", SomeUsefulFunctions.doubleToStringWithPrecision(3.14159, 2));
            // A negative precision gives an empty string.
            assertEquals("", SomeUsefulFunctions.doubleToStringWithPrecision(3.14159, -1));
        } finally {
            Locale.setDefault(saved);
        }
    }

    @Test
    public void dateStringMustBeTenCharsOfDdMmYyyy() {
        assertTrue(SomeUsefulFunctions.strIsValidDate("29.02.2020"));
        // a day or month out of range does not roll over
        assertFalse(SomeUsefulFunctions.strIsValidDate("29.02.2021"));
        assertFalse(SomeUsefulFunctions.strIsValidDate("01.13.2020"));
        // A one-digit day fails because the length must be 10.
        assertFalse(SomeUsefulFunctions.strIsValidDate("1.02.2020"));
        assertFalse(SomeUsefulFunctions.strIsValidDate("xx.02.2020"));
        assertFalse(SomeUsefulFunctions.strIsValidDate("01.mm.2020"));
    }

    /** Seeded record 1 "Boston Pizza" plus three records, stored as the grid's editors store them. */
    private static DBAdapter sampleRecords() {
        // Resets static state shared by all tests.
        DbDescrColumns.langForHelp = "en";
        DbDescrColumns.DbStructure.clear();
        DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication());
        db.open();
        record(db, "Acme Boston", 7, "1", 2.5, "20240315");
        record(db, "Cafe", 3, "1", 10, "20231105");
        record(db, "Boston Deli", 6, "", 4, "20240320");
        return db;
    }

    private static void record(DBAdapter db, String name, long rating, String yes, double real, String date) {
        long id = db.insertData(1);
        db.updateValueText(id, "value01", name);
        // The rating is stored both as padded text and as a number.
        db.updateValueInteger(id, "value04", "       " + rating, rating);
        db.updateValueText(id, "value11", date);
        db.updateValueText(id, "value12", yes);
        db.updateValueReal(id, "value13", real);
    }

    private static DbDescrColumn column(String name, long type) {
        // A bare column of the given name and type; the other settings are zero or empty.
        DbDescrColumn c = new DbDescrColumn(0, name, type, 0, name, 0, 0, "");
        DbDescrColumns.DbStructure.add(c);
        return c;
    }

    /** Ids of database 1's records that the grid's query selects with the current filter. */
    private static List<Long> shown(DBAdapter db) {
        List<Long> ids = new ArrayList<Long>();
        // createSqlWhere builds the filter from the columns added to DbStructure.
        Cursor c = db.getData1(1, "order by _id", SomeUsefulFunctions.createSqlWhere());
        for (boolean more = c.moveToFirst(); more; more = c.moveToNext()) {
            ids.add(c.getLong(0));
        }
        c.close();
        return ids;
    }
}
