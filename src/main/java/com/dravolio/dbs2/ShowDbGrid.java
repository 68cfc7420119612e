/*
 * Shows the records of the current database (DbDescrColumns.DataBaseId) as a scrollable grid and
 * lets the user edit, add, copy, delete, sort, filter, export and import them. Each record is a
 * TableRow whose id is the record's _id, with one button per visible column, plus an optional
 * totals row; a separate one-row table holds the column titles. Static DbDescrColumns fields act
 * as shared state: clicks store the selected cell there, dialogs and other activities read it, and
 * their callbacks feed the typed value to a worker thread that writes through DBAdapter. Each
 * worker sends START_PROGRESSDIALOG and then STOP_PROGRESSDIALOG to mHandler, whose STOP branch
 * reads DbDescrColumns.wait_for to decide how to patch one cell or rebuild the grid, then resets
 * wait_for and codeReturn. Because of this, wait_for and the value fields must be set before a
 * dialog is opened or a worker is started.
 */
package com.dravolio.dbs2;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.Toast;

import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.CSVWriter;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Receives the results of six dialog fragments through the listener interfaces below, so every
 * edit dialog, list picker, yes/no prompt, date picker, column picker and filter reports back to
 * this activity.
 */
public class ShowDbGrid extends FragmentActivity 
                        implements CorrValueTextDialog.InputNameDialogListener,
                        		   SelectValueFromList.SelectValueFromListListener,
			            		   YesNoDialogFragment.YesNoDialogListener,
			            		   CorrValueDateDialog.CorrValueDateDialogListener,
			            		   SetColumns2.SetColumnsDialogListener,
			            		   SetFilter1.SetFilterDialogListener {
	/**
	 * Data table: one TableRow per record, in query order, with the row id set to the record _id;
	 * when any visible numeric column is summed, a last row with id -1 holds the totals.
	 */
	private TableLayout tlData;
	/**
	 * Header table: a single row (id 0) of title buttons, one per visible column in structure
	 * order, rebuilt by RefreshHeader.
	 */
	private TableLayout tlHeader;
	ScrollView scrollView;
	HorizontalScrollView horizontalScrollView;
	/**
	 * Last warning built by showWarning; kept so that onPause and the OK button can dismiss it.
	 */
	private AlertDialog mAlertDialog;
	
	/**
	 * Created on the first START_PROGRESSDIALOG message and reused by every later save.
	 */
	ProgressDialog mProgressDialog;
	/**
	 * Message codes that worker threads send to mHandler; START shows the progress dialog, STOP
	 * hides it and applies the result.
	 */
	final int START_PROGRESSDIALOG = 0;
	final int STOP_PROGRESSDIALOG = 1;
	
	/**
	 * Built in onCreate on the UI thread, so worker threads reach the views only through messages
	 * to it.
	 */
	Handler mHandler;
	
	/**
	 * Set by setcolorsToGrid to the highlighted cell so the posted runnable can give it focus once
	 * layout is done.
	 */
	Button selectedButton = null;
	
	/**
	 * Row index in tlData and button index in that row of the selected cell; clicks set them, and
	 * RefreshData recomputes them from lastSelectedId and lastSelectedColumn after each rebuild.
	 */
	private int nRow=0;
	private int nCol=0;
	/**
	 * Index of the last row in tlData, not a count: with one record it is 0, the same as with
	 * none, which is why isData is kept separately; after a totals row is added it points at that
	 * row. nMaxCol is the number of visible columns.
	 */
	private int nMaxRow=0;
	private int nMaxCol=0;
	/**
	 * True when the last RefreshData query returned at least one record.
	 */
	private boolean isData = false;
	/**
	 * True when the structure contains a TYPE_COLUMN_CALC column; then a saved edit rebuilds the
	 * whole grid instead of patching one cell, so computed values are reloaded from the database.
	 */
	private boolean isCalculatedColumns = false;
	
	/**
	 * Item ids passed to menu.add in onCreateContextMenu and matched in onContextItemSelected.
	 */
	final int MENU_NOTHING_TO_DO = 0;
	final int MENU_SELECT_FROM_CONTACTS = 1;
	final int MENU_ADD_TO_CONTACTS = 2;
	final int MENU_CALL = 3;
	final int MENU_CORR_VALUE = 4;
	final int MENU_SEND_SMS = 5;
	final int MENU_CORR_WWW = 6;
	final int MENU_SHOW_WWW = 7;
	final int MENU_CORR_EMAIADDRESS = 8;
	final int MENU_SEND_EMAIL = 9;
	final int MENU_CREATE_EMPTY_RECORD = 10;
	final int MENU_COPY_RECORD = 11;
	final int MENU_EDIT_VALUE = 12;
	final int MENU_SCAN_BARCODE = 13;
	final int MENU_CHANGE_FILE = 21;
	final int MENU_DELETE_FILE = 22;
	final int MENU_SHOW_FILE = 23;
	
	/**
	 * Called when CorrValueTextDialog closes. CorrValueTextToSave is false when the user did not
	 * confirm, and then nothing happens; otherwise StartCorrValueTextFor, set before the dialog
	 * opened, decides whether the text is a CSV file name or a cell value.
	 */
	@SuppressLint("SimpleDateFormat")
	@Override
    public void onFinishInputDialog() {
		if (!DbDescrColumns.CorrValueTextToSave){
			return;
		}
		// For CSV the typed text is a file name inside the app's external files directory, read by
		// exportCSV or importCSV from CorrValueTextNewStringValue.
		if(DbDescrColumns.StartCorrValueTextFor == DbDescrColumns.START_CORR_NAME_FILE_CSV_FOR_EXPORT){
			exportCSV();
		}
		else if(DbDescrColumns.StartCorrValueTextFor == DbDescrColumns.START_CORR_NAME_FILE_CSV_FOR_IMPORT){
			importCSV();
		}	
		else{
			// Any other use saves the value into the selected cell, converted according to the
			// wait_for value chosen when the dialog was opened.
			updateValue();
		}
	}
	
	/**
	 * Called when CorrValueDateDialog closes; the same dialog serves both cell editing and the
	 * filter, and corrValueDateRunFromFilter tells the two apart.
	 */
	@SuppressLint("SimpleDateFormat")
	@Override
    public void onFinishCorrValueDateDialog() {
		if (!DbDescrColumns.CorrValueTextToSave){
			return;
		}
		if (!DbDescrColumns.corrValueDateRunFromFilter){
			updateValue();
		}
		else{
			// The filter fragment is found by the tag "setFilter1" used when it was shown; if it
			// is no longer attached, the date is dropped.
			SetFilter1 setFilter1 = (SetFilter1) this.getSupportFragmentManager().findFragmentByTag("setFilter1");
	        if (setFilter1 != null){
	        	setFilter1.onEndInputDate();
	        }
		}
	}
	
	/**
	 * A value picked from a list is saved as a phone number into the selected cell.
	 */
	@Override
    public void onFinishSelValueFromList(String stringValue, long longValue) {
		if (!DbDescrColumns.CorrValueTextToSave){
			return;
		}
		DbDescrColumns.CorrValueTextNewStringValue = stringValue;
		DbDescrColumns.wait_for = DbDescrColumns.WAIT_FOR_DATA_UPDATE_VALUE_PHONE_NUMBER;
		updateValue();
	}
	
	/**
	 * Saves CorrValueTextNewStringValue (or the double or long value) into the record
	 * lastSelectedId, column lastSelectedColumn, on a new thread; wait_for picks the conversion
	 * and the DBAdapter call. Errors are reported through codeReturn and textException, and
	 * mHandler's STOP branch shows the result in the cell.
	 */
	void updateValue(){
   	    Thread t = new Thread(new Runnable(){
		public void run(){
	    DBAdapter db = null;
	    try{
		   // Starts from OK so that an error left over from an earlier save is not shown for this
		   // one.
		   DbDescrColumns.codeReturn = DbDescrColumns.OK;
	       mHandler.sendEmptyMessage(START_PROGRESSDIALOG);
	       
	       String newValue=DbDescrColumns.CorrValueTextNewStringValue;
	       // Integers are left-padded with spaces to eight characters: "42" becomes six spaces
	       // followed by "42"; a value of eight or more characters is left as is. Padded
	       // non-negative values of up to eight digits compare as text in numeric order.
	       if (DbDescrColumns.wait_for == DbDescrColumns.WAIT_FOR_DATA_UPDATE_VALUE_INTEGER){
	    	   int len = newValue.length();
	    	   for (int i=1; i<=8-len; i++){
	    	       newValue = " " + newValue;
	    	   }
	    	   // The padded text is written back so that the cell and dataString_1 updated by the
	    	   // handler hold the same text as the database.
	    	   DbDescrColumns.CorrValueTextNewStringValue = newValue;
	       }
	       else if (DbDescrColumns.wait_for == DbDescrColumns.WAIT_FOR_DATA_UPDATE_VALUE_DATE){
	    	   // Takes characters 6–9, 3–4 and 0–1 of a DD.MM.YYYY text, storing YYYYMMDD;
	    	   // RefreshData turns an eight-character value back into DD.MM.YYYY. An empty input
	    	   // stores an empty value, while the display form stays in
	    	   // CorrValueTextNewStringValue for the cell.
	    	   if (DbDescrColumns.CorrValueTextNewStringValue.length() > 0){
	    	       newValue = DbDescrColumns.CorrValueTextNewStringValue.substring(6, 10) + 
			            DbDescrColumns.CorrValueTextNewStringValue.substring(3, 5) + 
			            DbDescrColumns.CorrValueTextNewStringValue.substring(0, 2); 
	    	   }
	    	   else{
	    		   newValue = "";
	    	   }
	       }
	       else if (DbDescrColumns.wait_for == DbDescrColumns.WAIT_FOR_DATA_UPDATE_VALUE_BOOLEAN){
	    	   // Toggles the flag: a blank current value becomes "1" and any non-blank value
	    	   // becomes empty, so each call flips it. lastSelectedValue must hold the stored
	    	   // value, which onCellLongClick sets from dataString_1.
	    	   if (DbDescrColumns.lastSelectedValue.trim().length() == 0){
	    		   newValue = "1";
	    		   DbDescrColumns.CorrValueTextNewStringValue = "1";
	    	   }
	    	   else{
	    		   newValue = "";
	    		   DbDescrColumns.CorrValueTextNewStringValue = "";
	    	   }
	       }
	       
	       // The adapter is opened on the worker thread and closed both after the update and in
	       // finally.
	       db = new DBAdapter(ShowDbGrid.this);
   	       db.open();
   	       String err_str = "";
   	       // Real columns pass the parsed double, integer columns pass both the padded text and
   	       // the parsed long, and every other type passes the converted text; a non-empty returned
   	       // string means the update failed.
   	       if (DbDescrColumns.wait_for == DbDescrColumns.WAIT_FOR_DATA_UPDATE_VALUE_REAL){
   	           err_str = db.updateValueReal(DbDescrColumns.lastSelectedId, 
  	                                        DbDescrColumns.lastSelectedColumn, 
  	                                        DbDescrColumns.CorrValueTextNewDoubleValue);
   	       }
   	       else{
	           if (DbDescrColumns.wait_for == DbDescrColumns.WAIT_FOR_DATA_UPDATE_VALUE_INTEGER){
	    	       err_str = db.updateValueInteger(DbDescrColumns.lastSelectedId, 
		                                        DbDescrColumns.lastSelectedColumn, 
		                                        newValue, 
		                                        DbDescrColumns.CorrValueTextNewLongValue);
	           }
	           else{
  	               err_str = db.updateValueText(DbDescrColumns.lastSelectedId, 
   	                                        DbDescrColumns.lastSelectedColumn, 
   	                                        newValue);
	           }
   	       }
  	       db.close();
  	       if (err_str.length() > 0){
   	    	   DbDescrColumns.codeReturn = DbDescrColumns.SOMETHING_IS_WRONG;
   	    	   DbDescrColumns.textException = err_str;
   	       }
		}
	    catch(Exception ex){
	    	DbDescrColumns.codeReturn = DbDescrColumns.SOMETHING_IS_WRONG;
	    	DbDescrColumns.textException = ex.getMessage();
	    }
	    finally{
	       if (db != null){
		      db.close();
	       }	
	       // Sent from finally so the progress dialog is hidden and the handler runs even when the
	       // save failed.
	       mHandler.sendEmptyMessage(STOP_PROGRESSDIALOG);
	    }
		}
	    });

    	t.start();
	}
	
	/**
	 * Used by the filter fragment; setting corrValueDateRunFromFilter makes
	 * onFinishCorrValueDateDialog hand the chosen date back to SetFilter1 instead of saving it.
	 * The dialog cannot be dismissed by tapping outside.
	 */
	public void startInputDateDialogForSetFilter(){
    	FragmentManager fragmentManager = this.getSupportFragmentManager();
        CorrValueDateDialog corrValueDateDialog = new CorrValueDateDialog();
        corrValueDateDialog.setCancelable(false);
	    DbDescrColumns.corrValueDateRunFromFilter = true;
	    corrValueDateDialog.show(fragmentManager, "input date dialog for filter");
	}
	
	/**
	 * itemForHelp selects the help topic shown by ShowHelp.
	 */
	public void startShowHelpForSetFilter(){
       	DbDescrColumns.itemForHelp = "SetFilter";
    	FragmentManager fragmentManager = this.getSupportFragmentManager();
        ShowHelp showHelp = new ShowHelp();
        showHelp.show(fragmentManager, "show help");
	}
	
	/**
	 * Adds a contact with the record's "value01" text as display name and the selected cell's text
	 * as a mobile number, on the UI thread.
	 */
	void addPhoneToContacts(){
		String contactsDisplayName = "";
		DBAdapter db = new DBAdapter(this);
		db.open();
        contactsDisplayName = db.getValue(DbDescrColumns.lastSelectedId, "value01");
		db.close();

        // The raw contact must be the first operation: the name and phone rows use back reference
        // 0 to take the raw contact id it produces, so reordering the list would break the links.
        ArrayList<ContentProviderOperation> op = new ArrayList<ContentProviderOperation>();
        op.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_TYPE, null)
                .withValue(RawContacts.ACCOUNT_NAME, null)
                .build());

        op.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, contactsDisplayName)
                .build());

        op.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0) 
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, DbDescrColumns.lastSelectedValue) 
                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                .build());

        // All three inserts go to the contacts provider as one batch; on failure the exception
        // message is shown as a toast.
        try{
            getContentResolver().applyBatch(ContactsContract.AUTHORITY, op);
            Toast.makeText(ShowDbGrid.this, getResources().getString(R.string.contactAdded), Toast.LENGTH_SHORT).show();
        }
        catch (Exception ex){
        	Toast.makeText(ShowDbGrid.this, ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
	}
	
	/**
	 * wait_for is set before the thread starts so the handler knows a record was added. On success
	 * the new id becomes lastSelectedId; -1 marks failure.
	 */
	void insertNewRecord(){
		DbDescrColumns.wait_for = DbDescrColumns.WAIT_FOR_DATA_INSERT_NEW_RECORD;
   	    Thread t = new Thread(new Runnable(){
		public void run(){
	    DBAdapter db = null;
	    try{
	       mHandler.sendEmptyMessage(START_PROGRESSDIALOG);
	       db = new DBAdapter(ShowDbGrid.this);
  	       db.open();
	       // The new id is used by the handler to refresh the grid with the new row selected and
	       // then open ShowDbRecord on it.
	       long newId = db.insertData(DbDescrColumns.DataBaseId);
  	       db.close();
	       DbDescrColumns.lastSelectedId = newId;
		}
	    catch(Exception ex){
	    	DbDescrColumns.lastSelectedId = -1;
	    	DbDescrColumns.textException = ex.getMessage();
	    }
	    finally{
	       if (db != null){
		      db.close();
	       }	
	       mHandler.sendEmptyMessage(STOP_PROGRESSDIALOG);
	    }
		}
	    });
    	t.start();
	}

	/**
	 * Duplicates the record lastSelectedId in the current database on a worker thread; it shares
	 * wait_for with insertNewRecord, so the copy is also selected and opened in ShowDbRecord.
	 */
	void copyRecord(){
		DbDescrColumns.wait_for = DbDescrColumns.WAIT_FOR_DATA_INSERT_NEW_RECORD;
   	    Thread t = new Thread(new Runnable(){
		public void run(){
	    DBAdapter db = null;
	    try{
	       mHandler.sendEmptyMessage(START_PROGRESSDIALOG);
	       db = new DBAdapter(ShowDbGrid.this);
  	       db.open();
	       long newId = db.copyData(DbDescrColumns.lastSelectedId, DbDescrColumns.DataBaseId);
  	       db.close();
	       DbDescrColumns.lastSelectedId = newId;
		}
	    catch(Exception ex){
	    	DbDescrColumns.lastSelectedId = -1;
	    	DbDescrColumns.textException = ex.getMessage();
	    }
	    finally{
	       if (db != null){
		      db.close();
	       }	
	       mHandler.sendEmptyMessage(STOP_PROGRESSDIALOG);
	    }
		}
	    });
    	t.start();
	}

	/**
	 * Deletes the record lastSelectedId after the user confirmed; the handler reports an error, if
	 * any, and always rebuilds the grid.
	 */
	void deleteRecord(){
		DbDescrColumns.wait_for = DbDescrColumns.WAIT_FOR_DATA_DELETE_RECORD;
   	    Thread t = new Thread(new Runnable(){
		public void run(){
	    DBAdapter db = null;
	    try{
		   DbDescrColumns.codeReturn = DbDescrColumns.OK;
	       mHandler.sendEmptyMessage(START_PROGRESSDIALOG);
	       db = new DBAdapter(ShowDbGrid.this);
  	       db.open();
	       db.deleteData(DbDescrColumns.lastSelectedId, DbDescrColumns.DataBaseId);
  	       db.close();
		}
	    catch(Exception ex){
	    	DbDescrColumns.codeReturn = DbDescrColumns.SOMETHING_IS_WRONG;
	    	DbDescrColumns.textException = ex.getMessage();
	    }
	    finally{
        	// Reset in finally so the flag from this confirmation cannot trigger another delete.
        	DbDescrColumns.whatDelete = DbDescrColumns.DELETE_NOTHING;
	    	if (db != null){
		      db.close();
	       }
	       mHandler.sendEmptyMessage(STOP_PROGRESSDIALOG);
		}
	    }
	    });
    	t.start();
	}

	/**
	 * Deletes the records shown in the grid, that is those matching the current filter, reading
	 * each record id from the TableRow id set in RefreshData.
	 */
	void deleteAllSelectedRecords(){
		DbDescrColumns.wait_for = DbDescrColumns.WAIT_FOR_DATA_DELETE_RECORD;
   	    Thread t = new Thread(new Runnable(){
		public void run(){
	    DBAdapter db = null;
	    try{
		   DbDescrColumns.codeReturn = DbDescrColumns.OK;
	       mHandler.sendEmptyMessage(START_PROGRESSDIALOG);
	       db = new DBAdapter(ShowDbGrid.this);
	       long DataId;
  	       db.open();
  	       for (int i=0; i<=nMaxRow; i++){
  	           TableRow tr = (TableRow)tlData.getChildAt(i);
  	           DataId = tr.getId();
 	           db.deleteData(DataId, DbDescrColumns.DataBaseId);
  	       }
  	       db.close();
		}
	    catch(Exception ex){
	    	DbDescrColumns.codeReturn = DbDescrColumns.SOMETHING_IS_WRONG;
	    	DbDescrColumns.textException = ex.getMessage();
		}
	    finally{
        	DbDescrColumns.whatDelete = DbDescrColumns.DELETE_NOTHING;
	    	if (db != null){
		      db.close();
	       }
	       mHandler.sendEmptyMessage(STOP_PROGRESSDIALOG);
		}
	    }
	    });
    	t.start();
	}
	
	/**
	 * Loads the layout, hides the map button when no location column is configured, lets btnNew
	 * open a context menu, and creates mHandler; the grid itself is filled later in onStart.
	 */
	@SuppressLint({ "ShowToast", "InflateParams" })
	@Override
	protected void onCreate(Bundle savedInstanceState){
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.show_db_grid);
	    
	    tlData = (TableLayout)findViewById(R.id.table);
	    tlHeader = (TableLayout)findViewById(R.id.tlHeader);
	    scrollView = (ScrollView)findViewById(R.id.scrollview1);
	    horizontalScrollView = (HorizontalScrollView)findViewById(R.id.horizontalView);
	 
	    ActionBar actBar = getActionBar();
	    actBar.setTitle(DbDescrColumns.DataBaseRusName);
	    Button btnMap = (Button)findViewById(R.id.btnMap);
	    if (DbDescrColumns.NameColumnForLocation.length() == 0){
	    	btnMap.setVisibility(View.GONE);
	    }
	    Button btnNew = (Button) findViewById(R.id.btnNew);
	    // Registration lets onClick open the create/copy menu on btnNew with openContextMenu.
	    registerForContextMenu(btnNew);
	    
        // A Handler made here is bound to the UI thread's looper, so handleMessage may touch views
        // even though the messages come from worker threads.
        mHandler = new Handler(){
        	@Override
        	public void handleMessage(Message msg){
        		switch (msg.what){
        		case START_PROGRESSDIALOG:
        			// The progress dialog is built once and then reused for every save.
        			if (mProgressDialog == null){
        				mProgressDialog = new ProgressDialog(ShowDbGrid.this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        				mProgressDialog.setTitle(getResources().getString(R.string.wait));
        				mProgressDialog.setMessage(getResources().getString(R.string.savingInDatabase));
        			}
        			mProgressDialog.show();
        			break;
        		// Hides the progress dialog and applies the finished operation; wait_for names the
        		// operation and codeReturn its outcome.
        		case STOP_PROGRESSDIALOG:
        			if (mProgressDialog != null){
        				mProgressDialog.dismiss();
        			}
        			// Text-like saves: text, phone, integer, real, date and file values.
        			if (DbDescrColumns.wait_for == DbDescrColumns.WAIT_FOR_DATA_UPDATE_VALUE_TEXT || DbDescrColumns.wait_for == DbDescrColumns.WAIT_FOR_DATA_UPDATE_VALUE_PHONE_NUMBER ||
        				DbDescrColumns.wait_for == DbDescrColumns.WAIT_FOR_DATA_UPDATE_VALUE_INTEGER || DbDescrColumns.wait_for == DbDescrColumns.WAIT_FOR_DATA_UPDATE_VALUE_REAL ||
        				DbDescrColumns.wait_for == DbDescrColumns.WAIT_FOR_DATA_UPDATE_VALUE_DATE || DbDescrColumns.wait_for == DbDescrColumns.WAIT_FOR_DATA_UPDATE_VALUE_FILE){
        				// The edited cell is looked up again by record id and column name; if its
        				// row is no longer in the grid, nothing is shown.
        				mdbButton correctedCell = getCorrectedCell();
        				if (correctedCell != null){
        					if (DbDescrColumns.codeReturn == DbDescrColumns.SOMETHING_IS_WRONG){
        						showWarning(getResources().getString(R.string.error), DbDescrColumns.textException);
        					}
        					else if (correctedCell.nRow > 0 && !isCalculatedColumns){
        						correctedCell.dataString_1 = DbDescrColumns.CorrValueTextNewStringValue;
        						if (DbDescrColumns.wait_for == DbDescrColumns.WAIT_FOR_DATA_UPDATE_VALUE_FILE){
        							if (DbDescrColumns.CorrValueTextNewStringValue.length() > 0){
        								// File cells show only the part after the last '/': a
        								// stored path "/a/b/c.jpg" shows "c.jpg"; a path without
        								// '/' gives index 0 and is shown whole.
        								int pos1 = DbDescrColumns.CorrValueTextNewStringValue.lastIndexOf('/') + 1;
        								correctedCell.setText(DbDescrColumns.CorrValueTextNewStringValue.substring(pos1));
        							}
        							else{
        								correctedCell.setText("");
        							}
        						}
        						else if (DbDescrColumns.CorrValueTextNewStringValue.length() > 30){
        							// Texts longer than 30 characters are cut to 25 plus "...", so
        							// a 40-character value shows 28 characters; line breaks become
        							// spaces. The full value stays in dataString_1.
        							correctedCell.setText(DbDescrColumns.CorrValueTextNewStringValue.substring(0, 25).replace("\n", " ") + "...");
        						}
        						else{
        							correctedCell.setText(DbDescrColumns.CorrValueTextNewStringValue.replace("\n", " "));
        						}
        						// Focus is returned to the edited cell so the scroll position
        						// stays on it.
        						correctedCell.setFocusable(true);
        						correctedCell.setFocusableInTouchMode(true);
        						correctedCell.requestFocus();
        						setcolorsToGrid();
        					}
        					else{
        						RefreshData();
        					}
        				}
        			}
        			else if (DbDescrColumns.wait_for == DbDescrColumns.WAIT_FOR_DATA_UPDATE_VALUE_BOOLEAN){
        				// Boolean toggle: the cell shows the Yes or No text depending on whether
        				// the new stored value is empty.
        				mdbButton correctedCell = getCorrectedCell();
        				if (correctedCell != null){
        					if (DbDescrColumns.codeReturn == DbDescrColumns.SOMETHING_IS_WRONG){
        						Toast.makeText(ShowDbGrid.this, DbDescrColumns.textException, Toast.LENGTH_LONG).show();
        					}
        					else if (correctedCell.nRow > 0){
        						correctedCell.dataString_1 = DbDescrColumns.CorrValueTextNewStringValue;
        						if (DbDescrColumns.CorrValueTextNewStringValue.length() > 0){
        							correctedCell.setText(getResources().getString(R.string.btnYes));
        						}
        						else{
        							correctedCell.setText(getResources().getString(R.string.btnNo));
        						}
        						correctedCell.setFocusable(true);
        						correctedCell.setFocusableInTouchMode(true);
        						correctedCell.requestFocus();
        					}
        					else{
        						RefreshData();
        					}
        				}
        			}
        			else if (DbDescrColumns.wait_for == DbDescrColumns.WAIT_FOR_DATA_INSERT_NEW_RECORD){
        				// lastSelectedId -1 is the failure mark set by insertNewRecord and
        				// copyRecord; the message is shown and no record is opened.
        				if (DbDescrColumns.lastSelectedId == -1){
        					Toast.makeText(ShowDbGrid.this, DbDescrColumns.textException, Toast.LENGTH_LONG).show();
        				}
        				else{
        					RefreshData();
        					if (DbDescrColumns.wait_for == DbDescrColumns.WAIT_FOR_DATA_INSERT_NEW_RECORD){
        						Intent intent = new Intent(ShowDbGrid.this, ShowDbRecord.class);
        						startActivity(intent);
        					}
        				}
        			}
        			else if (DbDescrColumns.wait_for == DbDescrColumns.WAIT_FOR_DATA_DELETE_RECORD){
        				// The grid is rebuilt even after an error, since some records may already
        				// have been deleted.
        				if (DbDescrColumns.codeReturn == DbDescrColumns.SOMETHING_IS_WRONG){
        					Toast.makeText(ShowDbGrid.this, DbDescrColumns.textException, Toast.LENGTH_LONG).show();
        				}
        				RefreshData();
        			}
        			else if (DbDescrColumns.wait_for == DbDescrColumns.WAIT_FOR_DATA_EXPORT_CSV){
        				// The rows prepared by exportCSV are no longer needed once the file has
        				// been written or the write failed.
        				dataFileCSV.clear();
        				String text;
        				if (DbDescrColumns.codeReturn == DbDescrColumns.SOMETHING_IS_WRONG){
        					text = DbDescrColumns.textException;
        				}
        				else{
        					text = getResources().getString(R.string.savedInFile) + " " + nameFileCSV;
        				}
        				Toast.makeText(ShowDbGrid.this, text, Toast.LENGTH_LONG).show();
        			}
        			else if (DbDescrColumns.wait_for == DbDescrColumns.WAIT_FOR_DATA_IMPORT_CSV){
        				// FILE_NOT_FOUND comes from importCSV's check before reading; the grid is
        				// rebuilt in every case to show any imported rows.
        				if (DbDescrColumns.codeReturn == DbDescrColumns.FILE_NOT_FOUND){
        					Toast.makeText(ShowDbGrid.this, getResources().getString(R.string.noFile), Toast.LENGTH_LONG).show();
        				}
        				else if (DbDescrColumns.codeReturn == DbDescrColumns.SOMETHING_IS_WRONG){
        					Toast.makeText(ShowDbGrid.this, DbDescrColumns.textException, Toast.LENGTH_LONG).show();
        				}
        				RefreshData();
        			}
        			// Reset after every STOP so a later message is not handled as this operation
        			// again.
        			DbDescrColumns.wait_for = DbDescrColumns.WAIT_FOR_NOTHING;
        			DbDescrColumns.codeReturn = DbDescrColumns.OK;
        			break;
        		default:
        			break;
        		}
        	}
	    };
	}
	
    /**
     * First copies the selection from nRow and nCol into lastSelectedColumn and lastSelectedId;
     * isSelectedCell stays false when the grid has no row or button at that position.
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isSelectedCell = false;
		TableRow tr = (TableRow)tlData.getChildAt(nRow);
        if (tr != null){
   	        mdbButton button = (mdbButton) tr.getChildAt(nCol);
   	        if (button != null){
   	            DbDescrColumns.lastSelectedColumn = button.column_name;
                DbDescrColumns.lastSelectedId = button.DataId;
   	            isSelectedCell = true;
   	        }
        }

		// Record editing needs a selected cell, since ShowDbRecord works on lastSelectedId.
		if (item.getItemId() == R.id.mnuEditRecord) {
			if (isSelectedCell){
				Intent intent = new Intent(ShowDbGrid.this, ShowDbRecord.class);
			    startActivity(intent);
			}
		} else if (item.getItemId() == R.id.mnuNewRecord) {
	        insertNewRecord();
		} else if (item.getItemId() == R.id.mnuCopyRecord) {
			if (!isSelectedCell){
	        	Toast.makeText(ShowDbGrid.this, getResources().getString(R.string.noSelectedRow), Toast.LENGTH_SHORT).show();
			}
			else{
		        copyRecord();
			}
		} else if (item.getItemId() == R.id.mnuColumns) {
        	// The column picker's result comes back through onFinishSetColumnsDialog, which
        	// rebuilds header and data.
        	FragmentManager fragmentManager = getSupportFragmentManager();
	        SetColumns2 selectColumns = new SetColumns2();
	        selectColumns.setDialogTitle(getResources().getString(R.string.selectColumns));
	        selectColumns.show(fragmentManager, "setColumns1");
		} else if (item.getItemId() == R.id.mnuFilter) {
	    	// The tag "setFilter1" is how onFinishCorrValueDateDialog and onActivityResult find
	    	// this fragment again.
	    	FragmentManager fragmentManager = getSupportFragmentManager();
            SetFilter1 setFilter = new SetFilter1();
            setFilter.setCancelable(false);
            setFilter.setDialogTitle(getResources().getString(R.string.filter));
            setFilter.show(fragmentManager, "setFilter1");
		} else if (item.getItemId() == R.id.mnuDeleteRecord) {
			// The delete itself runs from onFinishYesNoDialog, which reads whatDelete to choose
			// between one record and all shown records.
			if (!isSelectedCell){
	        	Toast.makeText(ShowDbGrid.this, getResources().getString(R.string.noSelectedRow), Toast.LENGTH_SHORT).show();
			}
			else{
			    DbDescrColumns.whatDelete = DbDescrColumns.DELETE_ONE_RECORD;
			    showYesNoDialog();
			}
		} else if (item.getItemId() == R.id.mnuDeleteAllRecords) {
			// isData is false when the last query returned no records.
			if (!isData){
	        	Toast.makeText(ShowDbGrid.this, getResources().getString(R.string.noRows), Toast.LENGTH_SHORT).show();
			}
			else{
			    DbDescrColumns.whatDelete = DbDescrColumns.DELETE_ALL_SELECTED_RECORDS;
			    showYesNoDialog();
			}
		} else if (item.getItemId() == R.id.mnuMap) {
			if (DbDescrColumns.GooglePlayServicesAvailable){
            	Intent intent = new Intent(ShowDbGrid.this, MyLocations.class);
		        startActivity(intent);
			}
			else{
			    Toast.makeText(ShowDbGrid.this, getResources().getString(R.string.noGooglePlayServices), Toast.LENGTH_SHORT).show();
			}
        } else if (item.getItemId() == R.id.mnuExportCSV || item.getItemId() == R.id.mnuImportCSV) {
        	// The file name is asked for with the text dialog; StartCorrValueTextFor tells
        	// onFinishInputDialog to call exportCSV or importCSV instead of saving a cell.
        	DbDescrColumns.CorrValueTextToSave = false;
	        DbDescrColumns.wait_for = DbDescrColumns.WAIT_FOR_NOTHING;
        	if (item.getItemId() == R.id.mnuExportCSV){
        	   DbDescrColumns.StartCorrValueTextFor = DbDescrColumns.START_CORR_NAME_FILE_CSV_FOR_EXPORT;
        	}
        	else{
            	DbDescrColumns.StartCorrValueTextFor = DbDescrColumns.START_CORR_NAME_FILE_CSV_FOR_IMPORT;
        	}
	        FragmentManager fragmentManager = getSupportFragmentManager();
	        CorrValueTextDialog corrValueTextDialog = new CorrValueTextDialog();
	        corrValueTextDialog.setCancelable(false);
	        corrValueTextDialog.setDialogTitle(getResources().getString(R.string.inputNameFileCSV));
	        corrValueTextDialog.show(fragmentManager, "input dialog");
        }
        return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Imports a CSV file from the app's external files directory into the current database on a
	 * worker thread. The first line is the header, matched by column display name; each later line
	 * becomes one insert of the matched columns plus dbs_id.
	 */
	private void importCSV(){
		DbDescrColumns.wait_for = DbDescrColumns.WAIT_FOR_DATA_IMPORT_CSV; // для pocessDialog
	    nameFileCSV = getExternalFilesDir(null).getAbsolutePath() + "//" + DbDescrColumns.CorrValueTextNewStringValue;
	    // Read on the UI thread before the worker starts; a boolean cell equal to this text,
	    // ignoring case, imports as "1", anything else as empty.
	    final String txtForBooleanYes = getResources().getString(R.string.btnYes);
	    
   	    Thread t = new Thread(new Runnable(){
		public void run(){
        DBAdapter db = null;
        CSVReader reader = null;
	    DbDescrColumn dbDescrColumn = null;
		// numbersImpFieldsInDbStruct maps each file column to its index in DbStructure, or -1 when
		// the header name matched no column; at most MAX_FIELDS_IN_FILE file columns are used.
		int countFieldsInDB = DbDescrColumns.DbStructure.size();
		StringBuilder sql0=new StringBuilder();
		StringBuilder sql=new StringBuilder();
		List<Object> numbers=new ArrayList<>();
		sql0.append("insert into data1 (");
		String fieldValue="";
		int MAX_FIELDS_IN_FILE = 100;
		int countImpFields=0;
	    String[] nextLine = null;
		int[] numbersImpFieldsInDbStruct=new int[MAX_FIELDS_IN_FILE];
		for (int i=0; i<MAX_FIELDS_IN_FILE; i++){
			numbersImpFieldsInDbStruct[i] = -1;
		}
		
	    DbDescrColumns.codeReturn = DbDescrColumns.OK;
	    mHandler.sendEmptyMessage(START_PROGRESSDIALOG);
	    try{
 	       // When the file is missing, return still runs finally, so STOP is sent and the handler
 	       // shows the no-file message.
 	       File f = new File(nameFileCSV);
		   if (!f.exists()){
			   DbDescrColumns.codeReturn = DbDescrColumns.FILE_NOT_FOUND;
		   }
		   if (DbDescrColumns.codeReturn != DbDescrColumns.OK){
			    return;
	       }
		   
		   reader = new CSVReader(new FileReader(nameFileCSV));
		   db = new DBAdapter(ShowDbGrid.this);
		   db.open();
		   boolean isFirstRow = true;
		   boolean isData = false;
		   // The loop ends when readNext returns null at end of file.
		   while ((nextLine = reader.readNext()) != null) {
			   if (isFirstRow){
				   isFirstRow = false;
				   // File columns beyond 100 are ignored in the header and in every data line.
				   countImpFields = nextLine.length;
				   if (countImpFields > MAX_FIELDS_IN_FILE){
					   countImpFields = MAX_FIELDS_IN_FILE;
				   }
				   for (int i=0; i<MAX_FIELDS_IN_FILE; i++){
					   numbersImpFieldsInDbStruct[i] = -1;
				   }
				   // For a header matching columns a and b, the prefix becomes "insert into data1
				   // (a,au,b,bu,dbs_id) values (". Each matched column is written twice: once as
				   // read and once upper-cased into its "u" companion. Integer and real columns
				   // also fill their "r" companion: reals are shown from it, numbers sort by it.
				   for(int i=0; i<countImpFields; i++){
					   String field_name = nextLine[i];
					   // The first structure column whose display name matches, ignoring case,
					   // wins; a file column that matches nothing stays -1 and its values are
					   // skipped.
					   for(int j=0; j<countFieldsInDB; j++){
						   dbDescrColumn = DbDescrColumns.DbStructure.get(j);
						   if (field_name.compareToIgnoreCase(dbDescrColumn.column_rus_name) == 0){
							   numbersImpFieldsInDbStruct[i] = j;
							   // Here isData only means that a column has already been written, so
							   // a comma is needed before the next one.
							   if (isData){
								   sql0.append(",");
							   }
							   sql0.append(dbDescrColumn.column_name);
							   sql0.append(",");
							   sql0.append(dbDescrColumn.column_name);
							   sql0.append("u");
							   if (dbDescrColumn.column_type == DbDescrColumns.TYPE_COLUMN_INTEGER || dbDescrColumn.column_type == DbDescrColumns.TYPE_COLUMN_REAL){
								   sql0.append(",").append(dbDescrColumn.column_name).append("r");
							   }
							   isData=true;
							   break;
						   }
					   }
				   }
				   // dbs_id is appended last in both the column list and each value list.
				   sql0.append(",dbs_id) values (");
			   }
			   else{
				   // Each data line starts again from the header-built prefix, with a fresh list
				   // of bound numeric parameters.
				   sql.delete(0, sql.length());
				   sql.append(sql0.toString());
				   numbers.clear();
				   isData=false;
				   for(int i=0; i<countImpFields; i++){
					   // Values are taken in file-column order, the same order used to build the
					   // column list, so values and columns stay aligned.
					   if (numbersImpFieldsInDbStruct[i] >= 0){
						   fieldValue="";
						   dbDescrColumn = DbDescrColumns.DbStructure.get(numbersImpFieldsInDbStruct[i]);
						   // A valid date text in DD.MM.YYYY form is stored as YYYYMMDD, the same
						   // form updateValue writes.
						   if (dbDescrColumn.column_type == DbDescrColumns.TYPE_COLUMN_DATE &&
							   SomeUsefulFunctions.strIsValidDate(nextLine[i])){
							       fieldValue = nextLine[i].substring(6, 10) + 
							                 nextLine[i].substring(3, 5) + 
							                 nextLine[i].substring(0, 2);
						   }
						   else if (dbDescrColumn.column_type == DbDescrColumns.TYPE_COLUMN_INTEGER){
							   // Integers are parsed after trimming, so " 007 " becomes "7" and is
							   // then padded to eight characters; text that does not parse, such
							   // as "12.5", is stored as an empty value.
							   try {
								   fieldValue = String.valueOf(Integer.parseInt(nextLine[i].trim()));
								   int len = fieldValue.length();
								   for (int i1=1; i1<=8-len; i1++){
								       fieldValue = " " + fieldValue;
								   }
							   } catch (Exception ex){
							   }
						   }
						   else if (dbDescrColumn.column_type == DbDescrColumns.TYPE_COLUMN_BOOLEAN){ // boolean
							   // A value other than the Yes text, including an empty one, leaves
							   // fieldValue empty, which means false.
							   if (nextLine[i].trim().compareToIgnoreCase(txtForBooleanYes) == 0){
								   fieldValue="1";  
							   }							   
						   }
						   else{
							   fieldValue = nextLine[i];
						   }
						   if (isData){
							   sql.append(",");   
						   }
						   // quotes are doubled so the value stays an SQL string literal
						   sql.append("'");
						   sql.append(fieldValue.replace("'", "''"));
						   sql.append("'");
						   sql.append(",");
						   sql.append("'");
						   sql.append(fieldValue.toUpperCase().replace("'", "''"));
						   sql.append("'");
						   if (dbDescrColumn.column_type == DbDescrColumns.TYPE_COLUMN_INTEGER || dbDescrColumn.column_type == DbDescrColumns.TYPE_COLUMN_REAL){
							   sql.append(",cast(? as real)");
							   numbers.add(fieldValue.trim());
						   }
						   isData=true;
					   }
				   }
				   sql.append(",");
				   sql.append(String.valueOf(DbDescrColumns.DataBaseId));
				   sql.append(")");
				   // When the header matched no column, isData stays false and no line is
				   // inserted.
				   if (isData){
					   // The numeric "r" companions are passed as bound parameters in the same
					   // order as their placeholders.
					   db.db.execSQL(sql.toString(), numbers.toArray());
				   }
			   }
			   
		   }
		}
	    catch(Exception ex){
        	// The first failing line ends the import; its message is shown by the handler.
        	DbDescrColumns.codeReturn = DbDescrColumns.SOMETHING_IS_WRONG;
		    DbDescrColumns.textException = ex.getMessage();
	    }
	    finally{
		    // A failure while closing the reader is ignored so the adapter is still closed and
		    // STOP is still sent.
		    try{
			    if (reader != null) reader.close();
		    }
		    catch(Exception ex){
		    }
		    if (db != null) db.close();
		    mHandler.sendEmptyMessage(STOP_PROGRESSDIALOG);
	    }
		}
	    });
    	t.start();
}
	/**
	 * Rows to write, built on the UI thread by exportCSV, written by its worker thread and cleared
	 * by the handler when STOP arrives.
	 */
	private List<String[]> dataFileCSV = new ArrayList<>();
	/**
	 * Full path of the CSV file, also used by the handler in the success message.
	 */
	private String nameFileCSV="";
	
	/**
	 * Exports what the grid currently shows, in its filter and sort order, to a CSV file: the rows
	 * are collected from the views on the UI thread, then written on a worker thread.
	 */
	private void exportCSV(){
		DbDescrColumns.wait_for = DbDescrColumns.WAIT_FOR_DATA_EXPORT_CSV; // для pocessDialog

		dataFileCSV.clear();
	    nameFileCSV = getExternalFilesDir(null).getAbsolutePath() + "//" + DbDescrColumns.CorrValueTextNewStringValue;
		int k = 0;
		int n = 0;
		// k counts the visible columns, which is the width of every exported row.
		for (int i=0; i<DbDescrColumns.DbStructure.size(); i++){
			DbDescrColumn dbDescrColumn = DbDescrColumns.DbStructure.get(i);
			if (dbDescrColumn.column_visible){
				k++;
			}
		}
		String[] record = new String[k];
		for (int i=0; i<DbDescrColumns.DbStructure.size(); i++){
			DbDescrColumn dbDescrColumn = DbDescrColumns.DbStructure.get(i);
			if (dbDescrColumn.column_visible){
				record[n] = dbDescrColumn.column_rus_name;
				n++;
			}
		}
		dataFileCSV.add(record);
		// Rows are read from the built grid, so hidden columns and records outside the filter are
		// not exported.
		for (int i=0; i<=nMaxRow; i++){
			record = new String[k];
			TableRow tr = (TableRow)tlData.getChildAt(i);
			if (tr == null || tr.getId() == -1){ // the sum row (id -1) is not a record
				continue;
			}
			for (int j=0; j<nMaxCol; j++){
				mdbButton button = (mdbButton) tr.getChildAt(j);
				if (button == null){
					continue;
				}
				// boolean and date columns are exported as shown in the grid
				if (button.column_type == DbDescrColumns.TYPE_COLUMN_BOOLEAN || button.column_type == DbDescrColumns.TYPE_COLUMN_DATE){
				    record[j] = (String)button.getText(); 
				}
			    else{
				    // Other columns export dataString_1, the full stored value, rather than the
				    // shortened button text: a 40-character text is written whole, not cut to 25
				    // characters plus "...".
				    record[j] = button.dataString_1;
			    }
			}
			dataFileCSV.add(record);
		}

   	    Thread t = new Thread(new Runnable(){
		public void run(){
	    DbDescrColumns.codeReturn = DbDescrColumns.OK;
	    try{
	       mHandler.sendEmptyMessage(START_PROGRESSDIALOG);
		   File f = new File(nameFileCSV);
		   // An existing file is deleted and the media scanner told, then the file is written
		   // anew.
		   if (f.exists()){
      	       f.delete();
	           MediaScannerConnection.scanFile(ShowDbGrid.this, new String[] { nameFileCSV }, null, null);
		   }
	       CSVWriter writer = new CSVWriter(new FileWriter(nameFileCSV));
	       writer.writeAll(dataFileCSV);			 
	       writer.close();
 		   // Asks the media scanner to index the new file so other apps can see it.
 		   MediaScannerConnection.scanFile(ShowDbGrid.this, new String[] { nameFileCSV }, null, null);
		}
	    catch(Exception ex){
        	DbDescrColumns.codeReturn = DbDescrColumns.SOMETHING_IS_WRONG;
		    DbDescrColumns.textException = ex.getMessage();
	    }
	    finally{
		   mHandler.sendEmptyMessage(STOP_PROGRESSDIALOG);
	    }
		}
	    });
    	t.start();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.show_db_grid, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Hides the map item when no location column is configured, matching the map button hidden in
	 * onCreate.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	    super.onPrepareOptionsMenu(menu);
		if (DbDescrColumns.NameColumnForLocation.length() == 0){
		    MenuItem item = menu.findItem(R.id.mnuMap);
	        item.setVisible(false);
		}
	    return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * For btnNew offers the create and copy items. For a grid cell it first stores that cell as
	 * both the corrected cell and the selection, then adds items that depend on the column type.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		  if (v.getId()==R.id.btnNew) {
				menu.add(0, MENU_CREATE_EMPTY_RECORD, 0, getResources().getString(R.string.mnuCreateEmptyRecord));
				menu.add(0, MENU_COPY_RECORD, 0, getResources().getString(R.string.mnuCopyRecord));
		  } else{
		      // Only cells registered in RefreshData reach here: phone, web site, e-mail, file,
		      // and text columns with barcode scanning.
		      mdbButton button = (mdbButton) v;
	          DbDescrColumns.correctedCell_DataId = ((mdbButton)v).DataId;
	          DbDescrColumns.correctedCell_column_name = ((mdbButton)v).column_name;
	          nRow = ((mdbButton)v).nRow;
	          nCol = ((mdbButton)v).nCol;
	          DbDescrColumns.lastSelectedId = button.DataId;
	          DbDescrColumns.lastSelectedColumn = button.column_name;
	          DbDescrColumns.lastSelectedColumnRusName = button.column_rus_name;
	          DbDescrColumns.lastSelectedValue = (String)button.getText();
	    
	          // Column types not listed below get no items, so no menu opens for them.
	          if (button.column_type == DbDescrColumns.TYPE_COLUMN_PHONE_NUMBER){ // phone
	    	      menu.add(0, MENU_CALL, 0, getResources().getString(R.string.mnuCallPhone));
	    	      menu.add(0, MENU_SEND_SMS, 0, getResources().getString(R.string.mnuSendSMS));
		          menu.add(0, MENU_SELECT_FROM_CONTACTS, 0, getResources().getString(R.string.mnuSelFromContacts));
		          menu.add(0, MENU_ADD_TO_CONTACTS, 0, getResources().getString(R.string.mnuAddContact));
	    	      menu.add(0, MENU_CORR_VALUE, 0, getResources().getString(R.string.mnuCorrContact));
	          }
	          else if (button.column_type == DbDescrColumns.TYPE_COLUMN_WEB_SITE){ // hyperlink
	        	  menu.add(0, MENU_CORR_WWW, 0, getResources().getString(R.string.mnuCorrWebSite));
	        	  menu.add(0, MENU_SCAN_BARCODE, 0, getResources().getString(R.string.mnuScanBarcode));
	        	  menu.add(0, MENU_SHOW_WWW, 0, getResources().getString(R.string.mnuSeeWebSite));
	          }
	          else if (button.column_type == DbDescrColumns.TYPE_COLUMN_EMAIL){ // e-mail
	        	  menu.add(0, MENU_CORR_EMAIADDRESS, 0, getResources().getString(R.string.mnuCorrEmail));
	        	  menu.add(0, MENU_SEND_EMAIL, 0, getResources().getString(R.string.mnuSendEmail));
	          }
	          else if (button.column_type == DbDescrColumns.TYPE_COLUMN_TEXT){ // text
	        	  menu.add(0, MENU_EDIT_VALUE, 0, getResources().getString(R.string.mnuEditValue));
	        	  menu.add(0, MENU_SCAN_BARCODE, 0, getResources().getString(R.string.mnuScanBarcode));
	          }
	          else if (button.column_type == DbDescrColumns.TYPE_COLUMN_FILE){ // file name or path
	        	  menu.add(0, MENU_CHANGE_FILE, 0, getResources().getString(R.string.mnuChangeFileRef));
	        	  menu.add(0, MENU_DELETE_FILE, 0, getResources().getString(R.string.mnuDeleteFileRef));
	        	  menu.add(0, MENU_SHOW_FILE, 0, getResources().getString(R.string.mnuShowFile));
	          }

	    	  // Recolors so the long-pressed cell is shown as selected before the menu appears.
	    	  setcolorsToGrid();
		  }
    }
	
	@SuppressWarnings("deprecation")
	@Override
	public boolean onContextItemSelected(MenuItem item) {
	  if (item.getItemId() == MENU_CREATE_EMPTY_RECORD) {
		  insertNewRecord();
		  return super.onContextItemSelected(item);
	  }
		  
	  // Copy uses the grid selection nRow and nCol, not the cell of the menu, and shows a message
	  // when nothing is selected.
	  if (item.getItemId() == MENU_COPY_RECORD) {
	        boolean isSelectedCell = false;
	 		TableRow tr = (TableRow)tlData.getChildAt(nRow);
	        if (tr != null){
	   	        mdbButton button = (mdbButton) tr.getChildAt(nCol);
	   	        if (button != null){
	   	            DbDescrColumns.lastSelectedColumn = button.column_name;
	                DbDescrColumns.lastSelectedId = button.DataId;
	   	            isSelectedCell = true;
	   	        }
	        }
			if (!isSelectedCell){
	        	Toast.makeText(ShowDbGrid.this, getResources().getString(R.string.noSelectedRow), Toast.LENGTH_SHORT).show();
			}
			else{
		        copyRecord();
		        return super.onContextItemSelected(item);
			}
			 
		  return false;
	  }
	  
      // Null when the cell's row is no longer in the grid, for example after a rebuild; the item
      // is then ignored.
      mdbButton cell = this.getCorrectedCell();
      if (cell == null){
	      return false;
      }
	  
      // The selection is refreshed from the cell, with lastSelectedValue taking the full stored
      // value instead of the shortened button text.
      DbDescrColumns.lastSelectedId = cell.DataId;
      DbDescrColumns.lastSelectedColumn = cell.column_name;
      DbDescrColumns.lastSelectedColumnRusName = cell.column_rus_name;
      DbDescrColumns.lastSelectedValue = cell.dataString_1;
      DbDescrColumns.lastSelectedColumnType = cell.column_type;
      DbDescrColumns.CorrValueTextForStructure = false;
      
      // The edit items each set StartCorrValueTextFor, clear CorrValueTextToSave and set wait_for
      // before opening a non-cancelable text dialog; its result returns through
      // onFinishInputDialog to updateValue.
      FragmentManager fragmentManager = getSupportFragmentManager();
      String cellValue = cell.dataString_1;
      switch (item.getItemId()) {
  	    case MENU_CORR_EMAIADDRESS:
	    	DbDescrColumns.StartCorrValueTextFor = DbDescrColumns.START_CORR_VALUE_TEXT_FOR_EMAIL;
	    	DbDescrColumns.CorrValueTextToSave = false;
	    	DbDescrColumns.wait_for = DbDescrColumns.WAIT_FOR_DATA_UPDATE_VALUE_TEXT;
		    CorrValueTextDialog corrValueTextDialog5 = new CorrValueTextDialog();
		    corrValueTextDialog5.setCancelable(false);
		    corrValueTextDialog5.setDialogTitle(DbDescrColumns.lastSelectedColumnRusName);
	        corrValueTextDialog5.show(fragmentManager, "input dialog");
	    	break;
  	  case MENU_SEND_EMAIL:
	        if (cellValue.length() != 0){
	        	   // Opens an e-mail app through a chooser, addressed to the cell value, with a
	        	   // fixed subject.
	        	   Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", cellValue, null));
	               intent.putExtra(Intent.EXTRA_SUBJECT, "Subject");
	               startActivity(Intent.createChooser(intent, "Send email..."));
	        }
	    	break;
  	  case MENU_CORR_WWW:
  		  DbDescrColumns.StartCorrValueTextFor = DbDescrColumns.START_CORR_VALUE_TEXT_FOR_WEB_SITE;
  		  DbDescrColumns.CorrValueTextToSave = false;
  		  DbDescrColumns.wait_for = 3;
  		  CorrValueTextDialog corrValueTextDialog3 = new CorrValueTextDialog();
  		  corrValueTextDialog3.setCancelable(false);
  		  corrValueTextDialog3.setDialogTitle(DbDescrColumns.lastSelectedColumnRusName);
  		  corrValueTextDialog3.show(fragmentManager, "input dialog");
  		  break;
  	  case MENU_SHOW_WWW:
        if (cellValue.length() != 0){
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"+cellValue));
	        startActivity(intent);
        }
  		  break;
  	  case MENU_EDIT_VALUE:
      	  DbDescrColumns.StartCorrValueTextFor = DbDescrColumns.START_CORR_VALUE_TEXT_FOR_TEXT;
      	  DbDescrColumns.CorrValueTextToSave = false;
      	  DbDescrColumns.wait_for = DbDescrColumns.WAIT_FOR_DATA_UPDATE_VALUE_TEXT;
    	  CorrValueTextDialog corrValueTextDialogValue = new CorrValueTextDialog();
    	  corrValueTextDialogValue.setCancelable(false);
    	  corrValueTextDialogValue.setDialogTitle(DbDescrColumns.lastSelectedColumnRusName);
          corrValueTextDialogValue.show(fragmentManager, "input dialog");
  		  break;
  	  case MENU_CORR_VALUE:
    	  DbDescrColumns.StartCorrValueTextFor = DbDescrColumns.START_CORR_VALUE_TEXT_FOR_PHONE_NUMBER;
    	  DbDescrColumns.CorrValueTextToSave = false;
    	  DbDescrColumns.wait_for = DbDescrColumns.WAIT_FOR_DATA_UPDATE_VALUE_PHONE_NUMBER;
    	  CorrValueTextDialog corrValueTextDialog2 = new CorrValueTextDialog();
    	  corrValueTextDialog2.setCancelable(false);
    	  corrValueTextDialog2.setDialogTitle(DbDescrColumns.lastSelectedColumnRusName);
          corrValueTextDialog2.show(fragmentManager, "input dialog");
  		  break;
  	  case MENU_CALL:
	        if (cellValue.length() != 0){
		        // ACTION_DIAL opens the dialer with the number filled in; the call is not placed.
		        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+cellValue));
		        startActivity(intent);
	        }
  		  break;
  	  // onActivityResult returns at once for this request code, so the result intent itself is not
  	  // used here.
  	  case MENU_SELECT_FROM_CONTACTS:
        DbDescrColumns.CorrValueTextToSave = false;
        Intent intentSelValue = new Intent(this, ContactsListActivity.class);
        startActivityForResult(intentSelValue, DbDescrColumns.REQUEST_CODE_CONTACTS_LIST);
	    break;
  	  // The phone number and record are taken from the cell again so addPhoneToContacts uses the
  	  // full stored value.
  	  case MENU_ADD_TO_CONTACTS:
	      DbDescrColumns.lastSelectedId = cell.DataId;
   	      DbDescrColumns.lastSelectedValue = cell.dataString_1;
   	      addPhoneToContacts();
  		  break;
  	  // Opens a messaging app for the number with a greeting from the string resources as body.
  	  case MENU_SEND_SMS:
	            if (cellValue.length() != 0){
	                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:"+cellValue));
   	                intent.putExtra("sms_body", getResources().getString(R.string.hello));
   	                startActivity(intent);
	            }
	    	break;
      case MENU_SCAN_BARCODE:
        StartScanning();
        break; 
      // Opens the file browser at the folder of the current file: "/a/b/c.jpg" gives start folder
      // "/a/b/"; the picked path comes back through onActivityResult with REQUEST_CODE_PICK_FILE.
      case MENU_CHANGE_FILE:
		Intent intent = new Intent(DbDescrColumns.INTENT_ACTION_SELECT_FILE, null, this, FileBrowserActivity.class);
		String pathFile = cell.dataString_1;
		if (!pathFile.isEmpty()){
			int i = pathFile.lastIndexOf("/");
            String pathDir = pathFile.substring(0, i+1);
			intent.putExtra("startDirectory", pathDir);
			intent.putExtra("startDirectoryFile", pathFile);
		}
		startActivityForResult(intent, DbDescrColumns.REQUEST_CODE_PICK_FILE);
	    break;
      // Stores an empty path through updateValue; the handler then shows an empty cell.
      case MENU_DELETE_FILE:
	        DbDescrColumns.CorrValueTextNewStringValue = "";
	        DbDescrColumns.wait_for = DbDescrColumns.WAIT_FOR_DATA_UPDATE_VALUE_FILE;
	        updateValue();
    	    break;
	      // Opens the file with an app chosen by its MIME type; any exception is shown as a toast.
	      case MENU_SHOW_FILE:
	    	  Intent openFileIntent = new Intent(Intent.ACTION_VIEW);
	    	  try{
	    	      File myFile = new File(cell.dataString_1); 
		    	  Uri uri = Uri.fromFile(myFile);
		    	  // The extension comes from the file URI; extensions starting with "image" or
		    	  // "video" are looked up as jpg and mp4, other extensions as they are.
		    	  final String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString()).toLowerCase();
		    	  String extension2 = "";
		    	  if (extension.startsWith("image")){
		    		  extension2 = ".jpg";
		    	  } else if (extension.startsWith("video")){
		    		  extension2 = ".mp4";
		    	  } else {
		    		  extension2 = extension;
		    	  }
	    	      String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension2); 
	              openFileIntent.setDataAndType(Uri.parse("file://" + cell.dataString_1), mimeType);
	              startActivity(Intent.createChooser(openFileIntent, "Open file..."));
	    	  }
	    	  catch (Exception ex){
	    		  Toast.makeText(ShowDbGrid.this, ex.getMessage(), Toast.LENGTH_LONG).show();
	    	  }
	          break;
	    }
	  return super.onContextItemSelected(item);
	}
	
	/**
	 * scanStartFrom records that the scan was started from the grid, so onActivityResult writes
	 * the scanned text into the selected cell rather than into the filter.
	 */
	private void StartScanning(){  
		DbDescrColumns.scanStartFrom = DbDescrColumns.SCAN_START_FROM_SHOW_DB_GRID;
		IntentIntegrator integrator = new IntentIntegrator(this);
	    integrator.initiateScan();
	}
	
    /**
     * Handles results of the file browser and the barcode scanner; the contacts list result is not
     * used.
     */
    @SuppressLint("DefaultLocale")
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == DbDescrColumns.REQUEST_CODE_CONTACTS_LIST) {	
            return;
	    }
		else if (requestCode == DbDescrColumns.REQUEST_CODE_PICK_FILE && resultCode == RESULT_OK) {
			// The picked path is saved into the selected file cell; a cancelled pick is not
			// handled here.
			DbDescrColumns.CorrValueTextNewStringValue = intent.getStringExtra("filePath");
	        DbDescrColumns.wait_for = DbDescrColumns.WAIT_FOR_DATA_UPDATE_VALUE_FILE;
	        updateValue();
	        return;
	    }
		else if (requestCode == IntentIntegrator.REQUEST_CODE){ // barcode scanner request code
			// The filter and the grid share the scanner's request code, so scanStartFrom decides
			// who gets the result; the filter fragment receives the raw result.
			if (DbDescrColumns.scanStartFrom == DbDescrColumns.SCAN_START_FROM_SET_FILTER){
		    	SetFilter1 setFilter1 = (SetFilter1) this.getSupportFragmentManager().findFragmentByTag("setFilter1");
		        if (setFilter1 != null){
		        	setFilter1.onEndScanning(requestCode, resultCode, intent);
		        }
			}
		    boolean isYesScan = false;
		    // The grid writes a scan only when it started the scan, the scan succeeded and the
		    // result parsed; the text is then saved as a text value.
		    if (resultCode == RESULT_OK && DbDescrColumns.scanStartFrom == DbDescrColumns.SCAN_START_FROM_SHOW_DB_GRID) {
		        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
		        if (scanResult != null){
		        	isYesScan = true;
		            DbDescrColumns.CorrValueTextNewStringValue = scanResult.getContents();
		            
		        }
		    }
		    if (isYesScan){
			    DbDescrColumns.wait_for = DbDescrColumns.WAIT_FOR_DATA_UPDATE_VALUE_TEXT;
		        updateValue();
		    }
		    return;
	    }
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Dismisses a pending warning so it does not stay attached when the activity leaves the
	 * foreground.
	 */
	@Override
	protected void onPause() {
	    super.onPause();
	    if (mAlertDialog != null){
            mAlertDialog.dismiss();
	    	}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	/**
	 * Header and data are rebuilt each time the activity becomes visible, so changes made in
	 * ShowDbRecord and other screens show on return. The header comes first because
	 * setcolorsToGrid matches header widths to the first data row.
	 */
	@Override
	protected void onStart() {
		super.onStart();
	    RefreshHeader();
	    RefreshData();
	}

	/**
	 * Recoloring also reposts the header width sync, since column widths can change with the new
	 * configuration.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    setcolorsToGrid();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Builds the title row: one button per visible column in structure order, with nCol being the
	 * position among visible columns, which is also the cell index used in every data row.
	 */
	private void RefreshHeader(){
	    tlHeader.removeAllViews();
	    nMaxCol = 0;

    	mdbButton btn;
    	DbDescrColumn dbDescrColumn = null;
        TableRow tr_head = new TableRow(this);
        tr_head.setId(0);
        tr_head.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        nMaxCol = 0;
        int k = DbDescrColumns.DbStructure.size() - 1;
        int j = 0;
        for (int i=0; i<=k; i++){
        	dbDescrColumn = DbDescrColumns.DbStructure.get(i);
        	if (dbDescrColumn.column_visible){
        	    btn = new mdbButton(this);
                btn.nCol = j;
                nMaxCol++;
                btn.column_name = dbDescrColumn.column_name;
                btn.column_type = dbDescrColumn.column_type;
       		    btn.setText(dbDescrColumn.column_rus_name);
       		    btn.setBackgroundColor(Color.LTGRAY);
       		    btn.setWidth(DbDescrColumns.COLUMN_WIDTH);
       		    btn.setTextSize(16);
       		    btn.setGravity(Gravity.CENTER);
       		    btn.setOnClickListener(onColHeadClick);
                btn.setHorizontalFadingEdgeEnabled(true);
                
       		    // The current sort column gets an up arrow for ASC and a down arrow otherwise.
       		    if (btn.column_name.compareTo(DbDescrColumns.column_sort_name) == 0){
                   if (DbDescrColumns.column_sort_asc.compareTo("ASC") == 0){
                   	   btn.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.arrow_up_float, 0, 0, 0);
                      }
                   else{
                	   btn.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.arrow_down_float, 0, 0, 0);
                  }
       		   }
       		    
       		    tr_head.addView(btn);
       		    // Layout params are changed after addView because the button receives its TableRow
       		    // params when added; TableRow.LayoutParams extends LinearLayout.LayoutParams, so
       		    // the cast holds.
       		    LinearLayout.LayoutParams lParams1 = (LinearLayout.LayoutParams)btn.getLayoutParams();
       		    lParams1.height = LayoutParams.MATCH_PARENT;
       		    lParams1.setMargins(1, 1, 1, 1);
            	j++;
        	}
        }
        tlHeader.addView(tr_head, new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

	/**
	 * Rebuilds the data table from a query of the current database with the current filter and
	 * sort, keeping the selection by record id and column name, then adds a totals row if needed
	 * and recolors the grid.
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint({ "SimpleDateFormat", "DefaultLocale", "NewApi" })
	private void RefreshData(){
		int countFields = DbDescrColumns.DbStructure.size();
	    isCalculatedColumns=false;		
	    boolean isSumColumns=false; // специально для расчета сумм отметим, что имеются суммируемые колонки
		double valueColumnReal=0;
		long DataId;
		mdbButton btn;
		int i,j;
		Cursor cursor;
		String value = "";
	    DBAdapter db;
	    String orderBy = "";
	    String schr = "";
	    
	    // The WHERE text for the current filter comes from createSqlWhere.
	    schr = SomeUsefulFunctions.createSqlWhere();
	    // Numeric columns sort by their "r" companion and all others by the upper-cased "u"
	    // companion, so a text sort ignores case: integer column c1 ascending gives " order by c1r
	    // ASC".
	    if (DbDescrColumns.column_sort_type == DbDescrColumns.TYPE_COLUMN_INTEGER){
		   orderBy = " order by " + DbDescrColumns.column_sort_name + "r " + DbDescrColumns.column_sort_asc;
	    }
	    else if (DbDescrColumns.column_sort_type == DbDescrColumns.TYPE_COLUMN_REAL){
		   orderBy = " order by " + DbDescrColumns.column_sort_name + "r " + DbDescrColumns.column_sort_asc;
	    }
	    else{
	       orderBy = " order by " + DbDescrColumns.column_sort_name + "u " + DbDescrColumns.column_sort_asc;
	    }
	    
	    db = new DBAdapter(this);
	    db.open();
	    StringBuilder nameColumnReal = new StringBuilder();
	    // Selection falls back to the first row and is moved below when the selected record is
	    // found.
	    nMaxRow=0;
	    nRow = 0;
        isData = false;
	    tlData.removeAllViews();
 		StringBuilder sb = new StringBuilder();
		DbDescrColumn dbDescrColumn;
		TableRow tr;
		sb.append("select _id");
		// Every structure column and its "r" companion are selected, hidden ones too; only visible
		// columns become buttons below.
		for (j=1; j<=countFields; j++) {
			dbDescrColumn = DbDescrColumns.DbStructure.get(j-1);
			sb.append(",");
			sb.append(dbDescrColumn.column_name);
			sb.append(",");
			sb.append(dbDescrColumn.column_name);
			sb.append("r");
			if (dbDescrColumn.column_type == DbDescrColumns.TYPE_COLUMN_CALC){ // computed column
				isCalculatedColumns = true;
			}
		}
		cursor = db.getData2(DbDescrColumns.DataBaseId, 
		                     sb.toString(), 
		                     orderBy, 
		                     schr);
        // nRow becomes the index of the row whose _id equals lastSelectedId, so the selection
        // survives refresh, sort and filter.
        for(i=0; i<cursor.getCount(); i++){
        	isData = true;
        	cursor.moveToPosition(i);
            DataId = cursor.getLong(cursor.getColumnIndex("_id"));
            if (DataId == DbDescrColumns.lastSelectedId){
            	nRow = i;
            }
    	    tr = new TableRow(this);
    	    // The record id doubles as the TableRow id; getCorrectedCell, setcolorsToGrid and the
    	    // delete and export code read it back from there.
    	    tr.setId((int)DataId);
   		    tr.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    		// After the loop nMaxRow is the last row index, or 0 when there are no rows.
    		nMaxRow = i;
            j=0;
            
    		for(int i1=1; i1<=countFields; i1++){
    			dbDescrColumn = DbDescrColumns.DbStructure.get(i1-1);
    			if (dbDescrColumn.column_visible){
    				valueColumnReal = 0;
				    // nCol is the visible position of lastSelectedColumn.
				    if (dbDescrColumn.column_name.compareTo(DbDescrColumns.lastSelectedColumn) == 0){
					    nCol = j;
				    }
            	    // Set only inside the row loop, so an empty result never gets a totals row.
            	    if ((dbDescrColumn.column_type == DbDescrColumns.TYPE_COLUMN_REAL ||
            		     dbDescrColumn.column_type == DbDescrColumns.TYPE_COLUMN_INTEGER ||  		
            		     dbDescrColumn.column_type == DbDescrColumns.TYPE_COLUMN_CALC) &&
            		    dbDescrColumn.column_sum){
				         isSumColumns = true;
				    }
           		    if (dbDescrColumn.column_type == DbDescrColumns.TYPE_COLUMN_DATE){ // date
           		    	String s = cursor.getString(cursor.getColumnIndex(dbDescrColumn.column_name));
      			        // A stored YYYYMMDD value is shown as DD.MM.YYYY; a value of any other
      			        // length shows as empty.
      			        if (s.length() == 8){
              	        	value = s.substring(6, 8) + "." + 
   	                                s.substring(4, 6) + "." + 
   	                                s.substring(0, 4); 
          	        	} else{
          	        		value = "";
      			        }
          	 		}
           		    else if (dbDescrColumn.column_type == DbDescrColumns.TYPE_COLUMN_REAL ||
           		    		 dbDescrColumn.column_type == DbDescrColumns.TYPE_COLUMN_CALC){
	    		        // Real and calculated columns are read from the "r" companion as a double,
	    		        // kept in dataDouble for totals and shown with the column's precision.
	    		        nameColumnReal.delete(0, nameColumnReal.length());
      		            nameColumnReal.append(dbDescrColumn.column_name);
      		            nameColumnReal.append("r");
           		    	valueColumnReal = cursor.getDouble(cursor.getColumnIndex(nameColumnReal.toString()));
           		    	value = SomeUsefulFunctions.doubleToStringWithPrecision(valueColumnReal, 
           		    			                                                dbDescrColumn.column_precision);
           		    }
           		    else{
           		    	// Other types show the stored text, which for integers is the space-padded
           		    	// form.
           		    	value = cursor.getString(cursor.getColumnIndex(dbDescrColumn.column_name));
           		    }
           		    
	        	    btn = new mdbButton(this);
                    btn.nRow = i; 
                    btn.nCol = j;
                    btn.DataId = DataId;
                    btn.column_name = dbDescrColumn.column_name;
                    btn.column_rus_name = dbDescrColumn.column_rus_name;
                    btn.column_type = dbDescrColumn.column_type;
                    btn.column_precision = dbDescrColumn.column_precision;
                    // dataString_1 keeps the full value; the text set on the button below may be
                    // shortened.
                    btn.dataString_1 = value;
                    btn.dataDouble = valueColumnReal;
        		    // Integer values are parsed once here for calcSumColumnInt; an empty or
        		    // unparsable value counts as 0.
        		    if (dbDescrColumn.column_type == DbDescrColumns.TYPE_COLUMN_INTEGER){
       	    				try {
           	    				btn.dataInt_1 = Long.parseLong(value.trim());
   						    } catch (Exception ex){
   							   btn.dataInt_1 = 0;
   						    }
                    		
        		    }
        		    btn.setTextSize(16);
                    // Phone numbers are shortened like text, over 30 characters to 25 plus "...",
                    // and get a call icon.
                    if (dbDescrColumn.column_type == DbDescrColumns.TYPE_COLUMN_PHONE_NUMBER){ // phone
                    	if (value.length() > 30){
                            btn.setText(value.substring(0, 25).replace("\n", " ") + "...");
                         }  
                         else{
                        	 btn.setText(value.replace("\n", " "));
                         }
       	                btn.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_menu_call, 0, 0, 0);
                    }
                    else if(dbDescrColumn.column_type == DbDescrColumns.TYPE_COLUMN_PHOTO){ // photo
        	            // Photo and location cells show icons only and get no text.
        	            btn.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_menu_gallery, 0, 0, 0);
                    }
                    else if(dbDescrColumn.column_type == DbDescrColumns.TYPE_COLUMN_LOCATION){ // location
            	        // A location value of 40 or more characters gets an extra add icon after
            	        // the location icon.
            	        if (value.length() >= 40){
                	        btn.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_menu_mylocation, 0, android.R.drawable.ic_input_add, 0);           		    
                        }
                        else{
                	        btn.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_menu_mylocation, 0, 0, 0);           		    
                        }
                    }
                    else if(dbDescrColumn.column_type == DbDescrColumns.TYPE_COLUMN_BOOLEAN){ // boolean
                    	// An empty stored value shows No and any other value shows Yes.
                    	if (value.length() > 0){
                            btn.setText(this.getResources().getString(R.string.btnYes));
                         }  
                         else{
                        	 btn.setText(this.getResources().getString(R.string.btnNo));
                         }
                    }
                    else if(dbDescrColumn.column_type == DbDescrColumns.TYPE_COLUMN_FILE){ // file name or path
                    	// File cells show only the part after the last '/'.
                    	if (value.length() > 0){
                   		    int pos1 = value.lastIndexOf('/') + 1;
                   		    btn.setText(value.substring(pos1));
                         }  
                         else{
                        	 btn.setText("");
                         }
                    }
                    else if (value.length() > 30){
                         btn.setText(value.substring(0, 25).replace("\n", " ") + "...");
                    }  
                    else{
                         btn.setText(value.replace("\n", " "));
                    }
                    
        		    if (dbDescrColumn.column_type == DbDescrColumns.TYPE_COLUMN_BOOLEAN){
        		    	btn.setGravity(Gravity.CENTER_HORIZONTAL);
        		    }
        		    else if (dbDescrColumn.column_type == DbDescrColumns.TYPE_COLUMN_INTEGER ||
        				     dbDescrColumn.column_type == DbDescrColumns.TYPE_COLUMN_REAL ||
        				     dbDescrColumn.column_type == DbDescrColumns.TYPE_COLUMN_CALC){
        		    	btn.setGravity(Gravity.RIGHT);
        		    }
        		    else{
        		       btn.setGravity(Gravity.LEFT);
        		    }
        		    
                    btn.setOnClickListener(onCellClick);
                    
                    // Types with several actions open a context menu on long press; text columns
                    // do so only when barcode scanning is enabled for them.
                    if (btn.column_type == DbDescrColumns.TYPE_COLUMN_PHONE_NUMBER ||
                    		btn.column_type == DbDescrColumns.TYPE_COLUMN_WEB_SITE ||
                    		btn.column_type == DbDescrColumns.TYPE_COLUMN_EMAIL ||
                    		btn.column_type == DbDescrColumns.TYPE_COLUMN_FILE){
                		registerForContextMenu(btn);
                	}
                	else if (btn.column_type == DbDescrColumns.TYPE_COLUMN_TEXT && (dbDescrColumn.column_barcode > 0)){
                		registerForContextMenu(btn);
                	}
                	else{
                		// All other types except calculated ones use onCellLongClick to edit
                		// directly; calculated cells cannot be edited.
                		if (dbDescrColumn.column_type != DbDescrColumns.TYPE_COLUMN_CALC){
                           btn.setOnLongClickListener(onCellLongClick);
                		}
                	}
                    
              		tr.addView(btn);
           		    LinearLayout.LayoutParams lParams1 = (LinearLayout.LayoutParams) btn.getLayoutParams();
           		    lParams1.height = LayoutParams.WRAP_CONTENT;
           		    lParams1.width = LayoutParams.WRAP_CONTENT;
           		    lParams1.setMargins(1, 1, 1, 1);
              		
           		    j++;
    			}
    		}
    	    tlData.addView(tr,new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    	    
        } // for(i)
 
        cursor.close();
        db.close();
        
		// The title count is taken before the totals row is added, so it equals the number of
		// records shown.
		ActionBar actBar = getActionBar();
		actBar.setTitle(DbDescrColumns.DataBaseRusName + " (" + String.valueOf(tlData.getChildCount()) + ")");
    
        // The totals row has id -1 and one button per visible column; only summed numeric columns
        // get a value, and its buttons have no listeners or column data.
        if (isSumColumns){
               tr = new TableRow(this);
               tr.setId(-1);
      		   tr.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	           j=0;
	    	   for(i=1; i<=countFields; i++) {
           		  dbDescrColumn = DbDescrColumns.DbStructure.get(i-1);
           		  if (dbDescrColumn.column_visible){
           		      value = "";
           		      if ((dbDescrColumn.column_type == DbDescrColumns.TYPE_COLUMN_REAL ||
           		    	   dbDescrColumn.column_type == DbDescrColumns.TYPE_COLUMN_CALC) &&
        	              dbDescrColumn.column_sum){
           		    	  // The sums are taken before nMaxRow is increased, so they cover only
           		    	  // record rows; j is the visible column index, the same index the data
           		    	  // rows use.
           		    	  valueColumnReal = calcSumColumnReal(j);
           		    	  value = SomeUsefulFunctions.doubleToStringWithPrecision(valueColumnReal, 
           		    			                                                  dbDescrColumn.column_precision);
           		      }
           		      else if (dbDescrColumn.column_type == DbDescrColumns.TYPE_COLUMN_INTEGER &&
           		    	      dbDescrColumn.column_sum){
           		    	  long valueColumnLong = calcSumColumnInt(j);
           		    	  value = String.valueOf(valueColumnLong);
           		      }
           		      
	        	      btn = new mdbButton(this);
	        	      btn.setTextSize(16);
	        		  btn.setText(value);
	        		  btn.setGravity(Gravity.RIGHT);
	               	  tr.addView(btn);
	           		  LinearLayout.LayoutParams lParams = (LinearLayout.LayoutParams)btn.getLayoutParams();
	           		  lParams.height = LayoutParams.WRAP_CONTENT;
	           		  lParams.width = LayoutParams.WRAP_CONTENT;
	           		  lParams.setMargins(1, 1, 1, 1);
	           		 j++;
      		      }
	    	   }
    	       tlData.addView(tr,new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
   	           // From now on nMaxRow points at the totals row, so later loops up to nMaxRow
   	           // include it.
   	           nMaxRow++;
        }
     
     // Recoloring also marks the restored selection and aligns header widths with the new first
     // row.
     setcolorsToGrid();
	}
	
	/**
	 * Adds dataDouble of the button at index numberColumn over rows 0..nMaxRow: rows holding 1.5
	 * and 2.25 give 3.75; a row without a button at that index adds nothing.
	 */
	private double calcSumColumnReal(int numberColumn){
	    double cellValue=0;
  	    TableRow tr;
	    double sum=0;
	    mdbButton buttonLoc;
	    for (int i1=0; i1<=nMaxRow; i1++){
	    	tr = (TableRow)tlData.getChildAt(i1);
	    	buttonLoc = (mdbButton) tr.getChildAt(numberColumn);
	        if ((buttonLoc != null)){
	        	cellValue = buttonLoc.dataDouble;
	        	sum += cellValue;
	        }
	      }
	      return sum;
     }

	/**
	 * Same as calcSumColumnReal but adds dataInt_1, the parsed integers: rows holding 3 and 4 give
	 * 7.
	 */
	private long calcSumColumnInt(int numberColumn){
	    long cellValue=0;
  	    TableRow tr;
	    long sum=0;
	    mdbButton buttonLoc;
	    for (int i1=0; i1<=nMaxRow; i1++){
	    	tr = (TableRow)tlData.getChildAt(i1);
	    	buttonLoc = (mdbButton) tr.getChildAt(numberColumn);
	        if ((buttonLoc != null)){
	        	cellValue = buttonLoc.dataInt_1;
	        	sum += cellValue;
	        }
	      }
	      return sum;
   }

	/**
	 * Finds the cell last clicked or long-pressed by record id and column name rather than by
	 * position, so it still finds it after the grid was rebuilt; returns null when the record or
	 * column is no longer shown.
	 */
	private mdbButton getCorrectedCell(){
        mdbButton correctedCell=null;
	    mdbButton button;
	    int n, k;
	    k = tlData.getChildCount();
	    for (int i=0; i<k; i++){
	    	TableRow tr = (TableRow)tlData.getChildAt(i);
	    	if (tr == null){
	    		continue;
	    	}
	    	// Only the row whose id equals the stored record id is searched.
	    	if(tr.getId() != DbDescrColumns.correctedCell_DataId){
	    		continue;
	    	}
	    	n = tr.getChildCount();
	    	for(int j=0; j<n; j++){
	    		button = (mdbButton)tr.getChildAt(j);
	    		if (button == null){
	    			continue;
	    		}
	    		if(button.column_name.compareTo(DbDescrColumns.correctedCell_column_name) == 0){
	    			correctedCell = button;
	    			break;
	    		}
	    	}
	    }
	    return correctedCell;
	}
	
	/**
	 * Colors the grid: the selected cell green with red text, the rest of its row cyan with red
	 * text, and all other cells white with black text; then posts the header width sync.
	 */
	@SuppressLint("NewApi")
	private void setcolorsToGrid(){
   	    selectedButton = null;
   	    TableRow tr;
   	    mdbButton button;
        boolean isSelectedRow = false;
        for (int i=0; i<=nMaxRow; i++){
    	    tr = (TableRow)tlData.getChildAt(i);
    	    // Rows are contiguous, so the first missing row ends the coloring; on an empty grid
    	    // this also skips the header sync.
    	    if (tr == null){
    	    	return;
    	    }
            isSelectedRow = false;
    	    if(tr.getId() == DbDescrColumns.lastSelectedId){
    	    	isSelectedRow = true;
    	    }
    	    for(int j=0; j<nMaxCol; j++){
            	button = (mdbButton)tr.getChildAt(j);
            	if (button == null){
            		continue;
            	}
     		    if (isSelectedRow){
    		       if (button.column_name.compareTo(DbDescrColumns.lastSelectedColumn) == 0){
                           button.setBackgroundColor(Color.GREEN);
            	           button.setTextColor(Color.RED);
            	           selectedButton = button;
            		   } 
    		       else{
            	       button.setBackgroundColor(Color.CYAN);
            	       button.setTextColor(Color.RED);
            	   }
       		    }
     		    else{
       		       button.setBackgroundColor(Color.WHITE);
        	       button.setTextColor(Color.BLACK);
       		    } 
            } 
        } // for (int i=0; i<=nMaxRow; i++)
        
        // The header sync below needs a first data row with nMaxCol buttons, so it is skipped when
        // there are no rows or no columns.
        if (!isData || nMaxCol <= 0){
        	return;
        }
        
        // Отложенно выравниваем ширину кнопок заголовка по ширине ячеек первой строки
        // и возвращаем фокус выделенной кнопке.
        horizontalScrollView.post(new Runnable() {
            @Override
        	public void run() {
       	           // Each header button takes the width of the button in the same position in data
       	           // row 0, so titles line up with the cells.
       	           TableRow trHeader = (TableRow)tlHeader.getChildAt(0);
      	           TableRow trData = (TableRow)tlData.getChildAt(0);
               	   Button BtnHeader;
              	   Button BtnData;
    	           for (int j=1; j<=nMaxCol; j++){
              		 BtnHeader = (Button)trHeader.getChildAt(j-1);
              	     BtnData = (Button)trData.getChildAt(j-1);
              	     BtnHeader.setWidth(BtnData.getWidth());
              	   }
    	           
    	           if (selectedButton != null){
    	              selectedButton.setFocusable(true);
    	              selectedButton.setFocusableInTouchMode(true);
    	              selectedButton.requestFocus();
    	           }
              }
          });
	}
	
	/**
	 * Dispatches the screen's buttons by view id. Like the options menu, it first copies the
	 * selection from nRow and nCol into lastSelectedColumn and lastSelectedId.
	 */
	public void onClick(View v) {
		boolean isSelectedCell = false;
		TableRow tr = (TableRow)tlData.getChildAt(nRow);
        if (tr != null){
   	        mdbButton button = (mdbButton) tr.getChildAt(nCol);
   	        if (button != null){
   	            DbDescrColumns.lastSelectedColumn = button.column_name;
                DbDescrColumns.lastSelectedId = button.DataId;
   	            isSelectedCell = true;
   	        }
        }

		if (v.getId()==R.id.btnShow) {
			if (isSelectedCell){
				Intent intent = new Intent(ShowDbGrid.this, ShowDbRecord.class);
			    startActivity(intent);
			}
		} else if (v.getId()==R.id.btnNew) {
        	// Opens the create/copy menu registered on btnNew in onCreate.
        	Button btn = (Button) findViewById(R.id.btnNew);
        	openContextMenu(btn);
	    }
		else if (v.getId()==R.id.btnColumns) {
        	FragmentManager fragmentManager = getSupportFragmentManager();
	        SetColumns2 selectColumns = new SetColumns2();
	        selectColumns.setDialogTitle(getResources().getString(R.string.selectColumns));
	        selectColumns.show(fragmentManager, "setColumns1");
	    }
		else if (v.getId()==R.id.btnFilter) {
	    	// Unlike the menu entry, this filter dialog stays cancelable and first sets
	    	// savedIdForSetFilter to -1.
	    	FragmentManager fragmentManager = getSupportFragmentManager();
            SetFilter1 setFilter = new SetFilter1();
            DbDescrColumns.savedIdForSetFilter = -1;
            setFilter.setDialogTitle(getResources().getString(R.string.filter));
            setFilter.show(fragmentManager, "setFilter1");
		} 
		else if (v.getId()==R.id.btnDel) {
			// Deletion needs a selected cell; the yes/no dialog then decides.
			if (!isSelectedCell){
	        	Toast.makeText(ShowDbGrid.this, getResources().getString(R.string.noSelectedRow), Toast.LENGTH_SHORT).show();
			}
			else{
			    DbDescrColumns.whatDelete = DbDescrColumns.DELETE_ONE_RECORD;
			    showYesNoDialog();
			}
		} else if (v.getId() == R.id.btnMap) {
			if (DbDescrColumns.GooglePlayServicesAvailable){
               	Intent intent = new Intent(ShowDbGrid.this, MyLocations.class);
            	startActivity(intent);
			}
			else{
			    Toast.makeText(ShowDbGrid.this, getResources().getString(R.string.noGooglePlayServices), Toast.LENGTH_SHORT).show();
			}
		} else if (v.getId() == R.id.btnHelp) {
	       	DbDescrColumns.itemForHelp = "ShowDbGrid";
	    	FragmentManager fragmentManager = getSupportFragmentManager();
            ShowHelp showHelp = new ShowHelp();
            showHelp.show(fragmentManager, "show help");
        } 

	}

	/**
	 * Asks for confirmation with a title for one record or for all shown records, chosen by
	 * whatDelete; the answer arrives in onFinishYesNoDialog.
	 */
	private void showYesNoDialog(){
    	FragmentManager fragmentManager = getSupportFragmentManager();
		YesNoDialogFragment yesnoDialog = new YesNoDialogFragment();
        yesnoDialog.setCancelable(false);
        if (DbDescrColumns.whatDelete == DbDescrColumns.DELETE_ONE_RECORD){
           yesnoDialog.setDialogTitle(getResources().getString(R.string.delRecord));
        }
        else{
           yesnoDialog.setDialogTitle(getResources().getString(R.string.delRecords));
        }
        yesnoDialog.show(fragmentManager, "yes/no dialog");
	}
	/**
	 * Only a yes answer acts; the delete that runs follows whatDelete as set before the dialog
	 * opened.
	 */
	@Override
	public void onFinishYesNoDialog(boolean state) {
        if (state){ // YES
     			if (DbDescrColumns.whatDelete == DbDescrColumns.DELETE_ONE_RECORD){
     			    deleteRecord();
     		    }
        	    else if (DbDescrColumns.whatDelete == DbDescrColumns.DELETE_ALL_SELECTED_RECORDS){
        			deleteAllSelectedRecords();
        	    }
        } 
         
	}
	
	/**
	 * Sorts by the given column: clicking the current ascending column switches it to DESC, while
	 * any other click, including a new column or the current descending one, sorts ASC.
	 */
	public void SortGrid1(String nameColumn){
		int resId=android.R.drawable.arrow_up_float;
// сохраняем позицию курсора для восстановления после сортировки		
		TableRow tr = (TableRow)tlData.getChildAt(nRow);
        if (tr != null){
   	        mdbButton button = (mdbButton) tr.getChildAt(nCol);
   	        if (button != null){
 	            DbDescrColumns.lastSelectedColumn = button.column_name;
	            DbDescrColumns.lastSelectedId = button.DataId;
   	        }
        }
        
        if (DbDescrColumns.column_sort_name.compareTo(nameColumn) == 0
        	&& DbDescrColumns.column_sort_asc.compareTo("ASC") == 0){
        	DbDescrColumns.column_sort_asc = "DESC";
       		resId=android.R.drawable.arrow_down_float;
           }
        else{
        	DbDescrColumns.column_sort_asc = "ASC";
        }
        
      	mdbButton button;
	    // Only the header arrows are updated here; the header row itself is not rebuilt.
	    TableRow tr1 = (TableRow)tlHeader.getChildAt(0);
        for(int j=0; j<nMaxCol; j++){
        	button = (mdbButton)tr1.getChildAt(j);
        	if (button.column_name.compareTo(nameColumn) == 0){
        	    button.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
        	}
        	else{
        		button.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        	}
        }

      	// The new sort column must be stored before RefreshData builds its ORDER BY clause.
      	DbDescrColumns.column_sort_name = nameColumn;
        RefreshData();
	}

	/**
	 * Long press selects the cell, then opens the editor for its type; the value comes back
	 * through a dialog callback or another activity.
	 */
	private final View.OnLongClickListener onCellLongClick = new View.OnLongClickListener(){
		@Override
	    public boolean onLongClick(View v) {
	        // Storing the cell as corrected cell lets the handler find it again after the save
	        // finishes.
	        mdbButton button = (mdbButton) v;
            nRow = button.nRow;
            nCol = button.nCol;
            DbDescrColumns.correctedCell_DataId = button.DataId;
            DbDescrColumns.correctedCell_column_name = button.column_name;
            DbDescrColumns.lastSelectedId = button.DataId;
            DbDescrColumns.lastSelectedColumn = button.column_name;
            DbDescrColumns.lastSelectedColumnRusName = button.column_rus_name;
            DbDescrColumns.lastSelectedValue = button.dataString_1;
            DbDescrColumns.lastSelectedColumnType = button.column_type;
            DbDescrColumns.lastSelectedColumnPrecision = button.column_precision;
            
            setcolorsToGrid();
            
            // The picture screen works on the selection stored above; CorrValuePictureFirstStart
            // is set before it starts.
            if (button.column_type == DbDescrColumns.TYPE_COLUMN_PHOTO){ // photo
               Intent intent = new Intent(ShowDbGrid.this, CorrValuePicture.class);
               DbDescrColumns.CorrValuePictureFirstStart = true;
               startActivity(intent);
            }
            else if (button.column_type == DbDescrColumns.TYPE_COLUMN_TEXT || 
                     button.column_type == DbDescrColumns.TYPE_COLUMN_INTEGER  ||
                     button.column_type == DbDescrColumns.TYPE_COLUMN_REAL  || 
                     button.column_type == DbDescrColumns.TYPE_COLUMN_EMAIL){
            	// Each type maps to a dialog mode and a matching wait_for; e-mail addresses are
            	// saved as text.
            	if (button.column_type == DbDescrColumns.TYPE_COLUMN_TEXT){
            	   DbDescrColumns.StartCorrValueTextFor = DbDescrColumns.START_CORR_VALUE_TEXT_FOR_TEXT;
            	   DbDescrColumns.wait_for = DbDescrColumns.WAIT_FOR_DATA_UPDATE_VALUE_TEXT;
             	}
            	else if (button.column_type == DbDescrColumns.TYPE_COLUMN_INTEGER){
            	   DbDescrColumns.StartCorrValueTextFor = DbDescrColumns.START_CORR_VALUE_TEXT_FOR_INTEGER;
            	   DbDescrColumns.wait_for = DbDescrColumns.WAIT_FOR_DATA_UPDATE_VALUE_INTEGER;
             	}
            	else if (button.column_type == DbDescrColumns.TYPE_COLUMN_REAL){
            	   DbDescrColumns.StartCorrValueTextFor = DbDescrColumns.START_CORR_VALUE_TEXT_FOR_REAL;
            	   DbDescrColumns.wait_for = DbDescrColumns.WAIT_FOR_DATA_UPDATE_VALUE_REAL;
             	}
            	else if (button.column_type == DbDescrColumns.TYPE_COLUMN_EMAIL){
             	   DbDescrColumns.StartCorrValueTextFor = DbDescrColumns.START_CORR_VALUE_TEXT_FOR_EMAIL;
             	   DbDescrColumns.wait_for = DbDescrColumns.WAIT_FOR_DATA_UPDATE_VALUE_TEXT;
            	}
           	    // Cleared so that only a confirmed dialog makes onFinishInputDialog save anything.
           	    DbDescrColumns.CorrValueTextToSave = false;
           	    DbDescrColumns.CorrValueTextForStructure = false;
           	    FragmentManager fragmentManager = getSupportFragmentManager();
          	    CorrValueTextDialog corrValueTextDialog = new CorrValueTextDialog();
                corrValueTextDialog.setDialogTitle(DbDescrColumns.lastSelectedColumnRusName);
                corrValueTextDialog.show(fragmentManager, "input dialog");
            }
            else if (button.column_type == DbDescrColumns.TYPE_COLUMN_DATE){ // date
        	    // corrValueDateRunFromFilter is false so the chosen date is saved into the cell,
        	    // not handed to the filter.
        	    DbDescrColumns.CorrValueTextToSave = false;
      	        DbDescrColumns.wait_for = DbDescrColumns.WAIT_FOR_DATA_UPDATE_VALUE_DATE;
        	    FragmentManager fragmentManager = getSupportFragmentManager();
        	    CorrValueDateDialog corrValueDateDialog = new CorrValueDateDialog();
        	    DbDescrColumns.corrValueDateRunFromFilter = false;
                corrValueDateDialog.show(fragmentManager, "input date dialog");
            }
            else if (button.column_type == DbDescrColumns.TYPE_COLUMN_LOCATION){ // location
                // The location screen is only opened when Google Play services were found
                // available.
                if (DbDescrColumns.GooglePlayServicesAvailable){
	               Intent intent = new Intent(ShowDbGrid.this, MyLocation.class);
      	           startActivity(intent);
                }
                else{
   				   Toast.makeText(ShowDbGrid.this, getResources().getString(R.string.noGooglePlayServices), Toast.LENGTH_SHORT).show();
                }
            }
            else if (button.column_type == DbDescrColumns.TYPE_COLUMN_BOOLEAN){ // boolean
      	          // Booleans toggle at once without a dialog; updateValue flips the value using
      	          // lastSelectedValue set above.
      	          DbDescrColumns.wait_for = DbDescrColumns.WAIT_FOR_DATA_UPDATE_VALUE_BOOLEAN;
      	          updateValue();
           }
	        // Returns false, reporting the long click as not consumed.
	        return false;
	    }
	};

	/**
	 * A tap only selects the cell and recolors the grid; lastSelectedValue takes the shown text,
	 * which may be shortened.
	 */
	private final View.OnClickListener onCellClick =  new View.OnClickListener(){
       @Override
       public void onClick(View v){
          mdbButton button = (mdbButton) v;
          nRow = button.nRow;
          nCol = button.nCol;
          DbDescrColumns.correctedCell_DataId = button.DataId;
          DbDescrColumns.correctedCell_column_name = button.column_name;
          DbDescrColumns.lastSelectedId = button.DataId;
          DbDescrColumns.lastSelectedColumn = button.column_name;
          DbDescrColumns.lastSelectedColumnRusName = button.column_rus_name;
          DbDescrColumns.lastSelectedValue = (String)button.getText();
      	  setcolorsToGrid();
       }
    };
    
	/**
	 * Sorts by the tapped title's column when its type is sortable; taps on other types, such as
	 * e-mail, photo, location or calculated columns, are ignored.
	 */
	private final View.OnClickListener onColHeadClick =  new View.OnClickListener(){
	    @Override
	    public void onClick(View v){
	          mdbButton btn = (mdbButton) v;
	          nCol = btn.nCol;
	          // only these column types can be sorted
	          if (btn.column_type != DbDescrColumns.TYPE_COLUMN_TEXT &&
	        		  btn.column_type != DbDescrColumns.TYPE_COLUMN_INTEGER &&
	        		  btn.column_type != DbDescrColumns.TYPE_COLUMN_REAL &&
	        		  btn.column_type != DbDescrColumns.TYPE_COLUMN_DATE &&
	        		  btn.column_type != DbDescrColumns.TYPE_COLUMN_PHONE_NUMBER &&
	        		  btn.column_type != DbDescrColumns.TYPE_COLUMN_WEB_SITE &&
	        		  btn.column_type != DbDescrColumns.TYPE_COLUMN_BOOLEAN &&
	        		  btn.column_type != DbDescrColumns.TYPE_COLUMN_FILE){
	       		    	return;
	       		}
	       		// The sort type is stored before SortGrid1 so that RefreshData picks the "r" or
	       		// "u" companion for ORDER BY.
	       		DbDescrColumns.column_sort_type = btn.column_type;
	            SortGrid1(btn.column_name);
	          }
	       };
	       
	    /**
	     * Visible columns may have changed, so both the header and the data rows are rebuilt.
	     */
	    @Override
	    public void onFinishSetColumnsDialog() {
    		RefreshHeader();
    		RefreshData();
	    }
	    
	    /**
	     * A new filter only changes which records are shown, so the header stays.
	     */
	    @Override
	    public void onFinishSetFilterDialog() {
    		RefreshData();
	    }
	       
	    /**
	     * Shows a modal warning that only the OK button closes; it is kept in mAlertDialog so
	     * onPause can dismiss it.
	     */
	    public void showWarning(String title, String text){
	        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
	            // set title
	        alertDialogBuilder.setTitle(title).setMessage(text);
	        alertDialogBuilder.setCancelable(false)
	    				.setPositiveButton("OK",new DialogInterface.OnClickListener() {
						    public void onClick(DialogInterface dialog,int id) {
							    if (mAlertDialog != null){
					            	mAlertDialog.dismiss();
					            }
						    }
					    });

					  // create alert dialog
					mAlertDialog = alertDialogBuilder.create();
					
					// show it
					mAlertDialog.show();
	    }
}
