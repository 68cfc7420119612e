/*
 * Robolectric tests for the text input dialog's clipboard and send buttons, for building a record
 * field by field on ShowDbRecord, and for the picture screen CorrValuePicture. AppDriver starts
 * ListDbs with the sample database, opens the grid and finds cells and dialogs by tag. Activities
 * are started by clicks, caught with shadowOf(...).getNextStartedActivity() and then built by the
 * test. For the picture tests, a field is first added to database 1 and the nested MediaProvider
 * is registered under MediaStore.AUTHORITY to play the device's media provider. The app's gallery,
 * scan and insert calls reach that provider.
 */
package com.dravolio.dbs2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RecordAndPictureTest {

    @Test
    public void textDialogCopyPasteClearSend() {
        // Row 0 is record 1 of the sample database, whose first field reads "Boston Pizza".
        ShowDbGrid grid = AppDriver.openGrid(AppDriver.startListDbs());
        AppDriver.cell(grid, 0, "value01").performLongClick();
        View v = AppDriver.dialog(grid, "input dialog").getView();
        TextView txt = (TextView) v.findViewById(R.id.txtValue);
        ClipboardManager clipboard = (ClipboardManager) grid.getSystemService(Context.CLIPBOARD_SERVICE);

        // The clipboard starts empty, so Paste shows a toast and leaves the text as it is.
        v.findViewById(R.id.btnPaste).performClick();
        assertEquals(grid.getString(R.string.nothingToPaste), ShadowToast.getTextOfLatestToast());
        assertEquals("Boston Pizza", txt.getText().toString());
        v.findViewById(R.id.btnCopy).performClick();
        assertEquals(grid.getString(R.string.textCopiedClipboard), ShadowToast.getTextOfLatestToast());
        assertEquals("Boston Pizza", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // After Del empties the field, Copy has nothing to copy. Paste then restores "Boston
        // Pizza", which is still on the clipboard from the earlier Copy.
        v.findViewById(R.id.btnDel).performClick();
        assertEquals("", txt.getText().toString());
        v.findViewById(R.id.btnCopy).performClick();
        assertEquals(grid.getString(R.string.nothingToCopy), ShadowToast.getTextOfLatestToast());
        v.findViewById(R.id.btnPaste).performClick();
        assertEquals("Boston Pizza", txt.getText().toString());
        // A link on the clipboard has no plain text: its address is pasted.
        clipboard.setPrimaryClip(ClipData.newRawUri("link", Uri.parse("http://www.bostonpizza.com/menu")));
        v.findViewById(R.id.btnPaste).performClick();
        assertEquals("http://www.bostonpizza.com/menu", txt.getText().toString());
        txt.setText("Boston Pizza");

        // The send intent carries the cell text and, as subject, the field's name "employer",
        // which is the first header name in ShowDbGridTest.
        v.findViewById(R.id.btnSend).performClick();
        Intent sent = shadowOf(grid).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Boston Pizza", sent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("employer", sent.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void newRecordEditedFieldByFieldShowsInGrid() throws Exception {
        ListDbs listDbs = AppDriver.startListDbs();
        listDbs.findViewById(R.id.btnShow).performClick();
        // The controller is kept so the grid's lifecycle can later be paused, stopped and
        // restarted around the record screen.
        ActivityController<ShowDbGrid> gridCtl = Robolectric.buildActivity(ShowDbGrid.class,
                shadowOf(listDbs).getNextStartedActivity()).setup();
        ShowDbGrid grid = gridCtl.get();
        grid.findViewById(R.id.btnNew).performClick();
        // btnNew opens a context menu; its create-empty item is chosen directly, and the new row
        // is awaited before the record intent is read.
        grid.onContextItemSelected(new RoboMenuItem(grid.MENU_CREATE_EMPTY_RECORD));
        AppDriver.waitUntil(() -> AppDriver.rows(grid) == 2);
        Intent started = shadowOf(grid).getNextStartedActivity();
        assertEquals(ShowDbRecord.class.getName(), started.getComponent().getClassName());
        // The grid is stopped as a real stack would when the record screen covers it.
        gridCtl.pause().stop();
        // The new record's id is read from the shared static the grid sets when it creates the
        // record.
        final long id = DbDescrColumns.lastSelectedId;

        ActivityController<ShowDbRecord> recCtl = Robolectric.buildActivity(ShowDbRecord.class, started).setup();
        ShowDbRecord rec = recCtl.get();
        editInRecord(rec, "value01", "Acme");
        AppDriver.waitUntil(() -> "Acme".equals(recordCell(rec, "value01").getText().toString()));
        assertEquals("Acme", AppDriver.value(rec, id, "value01"));
        editInRecord(rec, "value04", "42");
        // Integers are stored and shown right-aligned to eight characters, so 42 becomes six
        // spaces followed by "42".
        AppDriver.waitUntil(() -> "      42".equals(recordCell(rec, "value04").getText().toString()));
        assertEquals("      42", AppDriver.value(rec, id, "value04"));

        recCtl.pause().stop().destroy();
        // Restarting the grid makes it show the record edited on the other screen. The new record
        // is checked in row 0 and Boston Pizza in row 1.
        gridCtl.restart().resume();
        assertEquals("Acme", AppDriver.cell(grid, 0, "value01").getText().toString());
        // Trimmed because the cell shows the padded stored value.
        assertEquals("42", AppDriver.cell(grid, 0, "value04").getText().toString().trim());
        assertEquals("Boston Pizza", AppDriver.cell(grid, 1, "value01").getText().toString());
    }

    @Test
    public void pictureFromGallerySavedShownSentAndDeleted() throws Exception {
        ShowDbGrid grid = AppDriver.openGrid(startWithPhotoField());
        // Found by column_type 14, the type passed for "photo" in startWithPhotoField.
        mdbButton photoCell = photoCell(grid);
        CorrValuePicture pic = openPicture(grid);
        // Expected photo file in the app's files directory, named by the same helper the app uses.
        File photo = new File(pic.getFilesDir(),
                SomeUsefulFunctions.createNamePhotoFile(1, 1, photoCell.column_name));
        // Registers the provider under the media authority and keeps the instance, so the test can
        // read which Uri was inserted.
        MediaProvider gallery = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);

        // With no picture shown, saving writes no photo file.
        pic.onContextItemSelected(new RoboMenuItem(Menu.FIRST + 10));
        assertFalse(photo.exists());

        // The gallery (host's part) returns a 4x3 picture.
        pic.findViewById(R.id.btnGetFromGallery).performClick();
        IntentForResult pick = shadowOf(pic).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        File picked = writePicture(new File(pic.getCacheDir(), "picked.png"));
        // The picked file is a 4x3 PNG, so a shown width of 4 proves it was loaded from the
        // returned Uri.
        shadowOf(pic).receiveResult(pick.intent, android.app.Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picked)));
        assertEquals(4, shownBitmap(pic).getWidth());

        // Save button's menu: into the database's photo file, and into the gallery.
        pic.findViewById(R.id.btnSave).performClick();
        // Menu.FIRST + 10 writes the photo file and Menu.FIRST + 11 inserts into the gallery
        // through the provider's insert.
        pic.onContextItemSelected(new RoboMenuItem(Menu.FIRST + 10));
        assertTrue(photo.exists());
        pic.onContextItemSelected(new RoboMenuItem(Menu.FIRST + 11));
        assertEquals(pic.getString(R.string.savedInGallery), ShadowToast.getTextOfLatestToast());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gallery.inserted);

        // Reopened, the screen shows the saved photo.
        pic = openPicture(grid);
        assertEquals(4, shownBitmap(pic).getWidth());
        // A gallery pick that can't be opened leaves the shown photo as it was.
        pic.findViewById(R.id.btnGetFromGallery).performClick();
        pick = shadowOf(pic).getNextStartedActivityForResult();
        // The returned file does not exist. The screen shows a toast naming it and keeps the old
        // bitmap without recycling it.
        shadowOf(pic).receiveResult(pick.intent, android.app.Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(pic.getCacheDir(), "gone.png"))));
        assertFalse(shownBitmap(pic).isRecycled());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("gone.png"));

        // Send offers the photo in a chooser; the receiver reads it through the app's provider.
        pic.findViewById(R.id.btnSend).performClick();
        // The photo is wrapped in a chooser. The inner send grants read access and carries a
        // content Uri whose bytes must equal the saved photo file.
        Intent chooser = shadowOf(pic).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri sent = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", sent.getScheme());
        InputStream in = pic.getContentResolver().openInputStream(sent);
        assertArrayEquals(Files.readAllBytes(photo.toPath()), in.readAllBytes());
        in.close();

        // Delete needs confirmation in the yes/no dialog; idle() runs the work posted by the
        // positive button.
        pic.findViewById(R.id.btnDel).performClick();
        DialogFragment yesNo = AppDriver.dialog(pic, "yes/no dialog");
        ((AlertDialog) yesNo.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        assertFalse(photo.exists());
        // shownBitmap still asserts that a drawable is present, so the image keeps a
        // BitmapDrawable that now holds no bitmap.
        assertNull(shownBitmap(pic));
    }

    @Test
    public void cameraPhotoShownOnlyWithStorageAndCamera() throws Exception {
        ShowDbGrid grid = AppDriver.openGrid(startWithPhotoField());
        // Without mounted external storage and a camera feature, the photo button is hidden.
        assertEquals(View.GONE, openPicture(grid).findViewById(R.id.btnPhoto).getVisibility());

        // Mounting storage and reporting a camera make the button visible on the next screen
        // built.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(grid.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        CorrValuePicture pic = openPicture(grid);
        pic.findViewById(R.id.btnPhoto).performClick();
        IntentForResult shot = shadowOf(pic).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        // The camera (host's part) writes the photo where it was asked to.
        Uri target = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writePicture(new File(target.getPath()));
        // The result carries no data, because the photo is read from the requested output
        // location.
        shadowOf(pic).receiveResult(shot.intent, android.app.Activity.RESULT_OK, null);
        assertEquals(4, shownBitmap(pic).getWidth());
    }

    /**
     * The device's media provider (host's part): its file scan gives the scanned file's Uri, and
     * it takes one picture into the gallery.
     */
    public static class MediaProvider extends ContentProvider {
        /**
         * The Uri most recently passed to insert, null until the app inserts into the gallery.
         */
        Uri inserted;
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            // Any method name gets the same answer: a file Uri for the path passed as arg.
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }
        @Override public ParcelFileDescriptor openFile(Uri u, String mode) throws FileNotFoundException {
            // Every Uri opens the same cache file, in the mode the caller asked for.
            File file = new File(getContext().getCacheDir(), "gallery.jpg");
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) {
            inserted = u;
            // The returned Uri is the inserted one with "1" appended.
            return Uri.withAppendedPath(u, "1");
        }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 1; }
    }

    /**
     * ListDbs is started first so the sample database exists, then field type 14 named "photo" is
     * added to database 1. The adapter is closed before the grid is opened.
     */
    private static ListDbs startWithPhotoField() {
        ListDbs listDbs = AppDriver.startListDbs();
        DBAdapter db = new DBAdapter(listDbs);
        db.open();
        db.addStructureColumn(1, "photo", 14, 0);
        db.close();
        return listDbs;
    }

    private static mdbButton photoCell(ShowDbGrid grid) {
        // Only the first row is searched, and the first cell of type 14 is returned, or null if
        // there is none.
        TableRow tr = (TableRow) ((TableLayout) grid.findViewById(R.id.table)).getChildAt(0);
        for (int i = 0; i < tr.getChildCount(); i++) {
            if (((mdbButton) tr.getChildAt(i)).column_type == 14) {
                return (mdbButton) tr.getChildAt(i);
            }
        }
        return null;
    }

    /** Long-presses the photo cell, as a user opens the photo screen. */
    private static CorrValuePicture openPicture(ShowDbGrid grid) {
        photoCell(grid).performLongClick();
        Intent open = shadowOf(grid).getNextStartedActivity();
        assertEquals(CorrValuePicture.class.getName(), open.getComponent().getClassName());
        return Robolectric.buildActivity(CorrValuePicture.class, open).setup().get();
    }

    private static File writePicture(File file) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        // Writes a blank 4x3 ARGB PNG at full quality; the tests recognise it by its width of 4.
        Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    private static Bitmap shownBitmap(CorrValuePicture pic) {
        // Fails when the image has no drawable, but can still return null when the drawable holds
        // no bitmap.
        BitmapDrawable d = (BitmapDrawable) ((ImageView) pic.findViewById(R.id.image)).getDrawable();
        assertNotNull(d);
        return d.getBitmap();
    }

    private static mdbButton recordCell(ShowDbRecord rec, String column) {
        TableLayout table = (TableLayout) rec.findViewById(R.id.table);
        for (int i = 0; i < table.getChildCount(); i++) {
            // On the record screen each row holds the field's button at child index 1; rows are
            // matched by that button's column name.
            mdbButton b = (mdbButton) ((TableRow) table.getChildAt(i)).getChildAt(1);
            if (column.equals(b.column_name)) {
                return b;
            }
        }
        return null;
    }

    private static void editInRecord(ShowDbRecord rec, String column, String text) {
        // On the record screen a plain click opens the input dialog; btnSave1 stores the typed
        // text.
        recordCell(rec, column).performClick();
        View v = AppDriver.dialog(rec, "input dialog").getView();
        ((TextView) v.findViewById(R.id.txtValue)).setText(text);
        v.findViewById(R.id.btnSave1).performClick();
    }
}
