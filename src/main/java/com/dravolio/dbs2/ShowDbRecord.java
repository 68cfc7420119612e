/*
 * Shows one database record as a two-column table of column captions and values, and lets the user
 * edit each value in a way that fits its column type. RefreshData builds the rows from a query on
 * the record whose id is in DbDescrColumns.lastSelectedId. Cell clicks and context-menu items copy
 * the chosen cell into static DbDescrColumns fields (lastSelected*, correctedCell_column_name,
 * wait_for, StartCorrValueTextFor) and then open a dialog, an activity or the barcode scanner.
 * Their callbacks call updateValue, which writes to the database on a worker thread and posts
 * START and STOP messages to mHandler. On the main thread, the STOP branch patches the edited
 * cell, or reloads the whole table when calculated columns exist, and then resets wait_for and
 * codeReturn. Those static fields must be set before updateValue runs, because the worker and the
 * handler read nothing else.
 */
package com.dravolio.dbs2;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements the text, list, yes/no and date dialog listener interfaces, so each dialog shown here
 * reports back through a method of this activity.
 */
public class ShowDbRecord extends FragmentActivity implements CorrValueTextDialog.InputNameDialogListener,
	SelectValueFromList.SelectValueFromListListener, YesNoDialogFragment.YesNoDialogListener, CorrValueDateDialog.CorrValueDateDialogListener
{
	/**
	 * Holds one TableRow per column, in DbStructure order; setcolorsToGrid and getCorrectedCell
	 * walk its children by position.
	 */
	private TableLayout tlData;
	/**
	 * The most recent warning built by showWarning; onPause dismisses it.
	 */
	private AlertDialog mAlertDialog;
	/**
	 * Created on the first START_PROGRESSDIALOG message and reused for every later save.
	 */
	private ProgressDialog mProgressDialog;
	/**
	 * Created in onCreate on the main thread, so messages sent from updateValue's worker thread
	 * are handled on the UI thread, where dialogs and views may be touched.
	 */
	private Handler mHandler;
	
	/**
	 * Message codes sent by updateValue and switched on by mHandler.
	 */
	final int START_PROGRESSDIALOG = 0;
	final int STOP_PROGRESSDIALOG = 1;
    
	/**
	 * Item ids given to menu.add in onCreateContextMenu and matched again in
	 * onContextItemSelected.
	 */
	final int MENU_NOTHING_TO_DO = 0,
    		MENU_SELECT_FROM_CONTACTS = 1,
    		MENU_ADD_TO_CONTACTS = 2,
    		MENU_CALL = 3,
    		MENU_CORR_VALUE = 4,
    		MENU_SEND_SMS = 5,
    		MENU_CORR_WWW = 6,
    		MENU_SHOW_WWW = 7,
    		MENU_CORR_EMAIADDRESS = 8,
    		MENU_SEND_EMAIL = 9,
    		MENU_CHANGE_FILE = 21,
	    	MENU_DELETE_FILE = 22,
	    	MENU_SHOW_FILE = 23;
 	
	/**
	 * Set by RefreshData when any column has type TYPE_COLUMN_CALC; the STOP handler then re-reads
	 * the whole record instead of patching one cell, so calculated values come from the database
	 * again.
	 */
	private boolean isCalculatedColumns = false;

	//здесь будем хранить все Rows
	ArrayList<View> lstRowsInTableData;	
	
	/**
	 * Sets up only the layout, the title and the handler; the record itself is first loaded by
	 * onStart.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_db_record);
        
        tlData = (TableLayout) findViewById(R.id.table);
        
		ActionBar bar = getActionBar();
		// The title is the editing caption followed by the quoted database name from
		// DbDescrColumns.DataBaseRusName.
		bar.setTitle( getResources().getString(R.string.editingRecord) + " \"" + DbDescrColumns.DataBaseRusName + "\"");
		
        mHandler = new Handler() {
		    @Override
		    public void handleMessage(Message msg)
		    {
		        switch (msg.what)
		        {
			        // Shows the progress dialog, creating it once with the dark theme and the
			        // saving message.
			        case START_PROGRESSDIALOG:
			        	if (mProgressDialog == null)
			        	{
			        		mProgressDialog = new ProgressDialog(ShowDbRecord.this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
			        		mProgressDialog.setTitle( getResources().getString(R.string.wait));
			        		mProgressDialog.setMessage( getResources().getString(R.string.savingInDatabase));
			            }
			            mProgressDialog.show();
			            break;
			            
			        // Runs after every save, whether it failed or not, because updateValue sends
			        // this from its finally block.
			        case STOP_PROGRESSDIALOG:
			            if (mProgressDialog != null)
			            {
			                mProgressDialog.dismiss();
			            }
			            
			            // Kinds that the text, date and file editors handle; the boolean kind is
			            // handled separately below because its cell shows Yes/No instead of the
			            // stored value.
			            if (DbDescrColumns.wait_for == DbDescrColumns.WAIT_FOR_DATA_UPDATE_VALUE_TEXT ||
			            	DbDescrColumns.wait_for == DbDescrColumns.WAIT_FOR_DATA_UPDATE_VALUE_PHONE_NUMBER ||
			            	DbDescrColumns.wait_for == DbDescrColumns.WAIT_FOR_DATA_UPDATE_VALUE_INTEGER ||
			            	DbDescrColumns.wait_for == DbDescrColumns.WAIT_FOR_DATA_UPDATE_VALUE_REAL ||
			            	DbDescrColumns.wait_for == DbDescrColumns.WAIT_FOR_DATA_UPDATE_VALUE_DATE ||
			            	DbDescrColumns.wait_for == DbDescrColumns.WAIT_FOR_DATA_UPDATE_VALUE_FILE)
			            {
			            	// Finds the value cell whose column_name equals
			            	// DbDescrColumns.correctedCell_column_name, which the click or menu
			            	// handler set before the save started.
			            	mdbButton correctedCell = getCorrectedCell();
			            	if (correctedCell != null)
			            	{
			            		// Save errors from this branch appear in a modal warning built by
			            		// showWarning.
			            		if (DbDescrColumns.codeReturn == DbDescrColumns.SOMETHING_IS_WRONG)
			            			showWarning( getResources().getString(R.string.error), DbDescrColumns.textException );
			            		else
			            		{
			            			if (!isCalculatedColumns)
			            			{
				            			// dataString_1 keeps the raw value, while the visible text
				            			// may be shortened. For an integer it is the value
				            			// left-padded to 8 characters by updateValue; for a date
				            			// it is still in the dd.mm.yyyy form that the dialog
				            			// produced.
				            			correctedCell.dataString_1 = DbDescrColumns.CorrValueTextNewStringValue;
				            			
				            			// For file columns only the part after the last '/' is
				            			// shown: "/sdcard/docs/a.pdf" becomes "a.pdf". Without a
				            			// '/', lastIndexOf gives -1, so the substring starts at 0
				            			// and the whole path is shown.
				            			if (DbDescrColumns.wait_for != DbDescrColumns.WAIT_FOR_DATA_UPDATE_VALUE_FILE)
				            				correctedCell.setText(DbDescrColumns.CorrValueTextNewStringValue);
				            			else
				    					{
				            				if (DbDescrColumns.CorrValueTextNewStringValue.length() > 0)
				            					correctedCell.setText(
				            						DbDescrColumns.CorrValueTextNewStringValue.substring( DbDescrColumns.CorrValueTextNewStringValue.lastIndexOf('/') + 1 ));
				            				else
				            					correctedCell.setText("");
				    					}
				
				            			// The cell is made focusable before requestFocus, since a
				            			// button that is not focusable in touch mode would not
				            			// take focus.
				            			correctedCell.setFocusable(true);
				            			correctedCell.setFocusableInTouchMode(true);
				            			correctedCell.requestFocus();
			            			}
			            			else
			            			{
			            				// With calculated columns present, the whole table is
			            				// rebuilt from the database so that values derived from
			            				// the edited one are current.
			            				RefreshData();
			            			}
			            		}
			            	}
			            }
			            else if (DbDescrColumns.wait_for == DbDescrColumns.WAIT_FOR_DATA_UPDATE_VALUE_BOOLEAN)
			            {
			            	mdbButton correctedCell = getCorrectedCell();
			            	if (correctedCell != null)
			            	{
			            		if (DbDescrColumns.codeReturn == DbDescrColumns.SOMETHING_IS_WRONG)
			            			Toast.makeText(ShowDbRecord.this, DbDescrColumns.textException, Toast.LENGTH_LONG).show();
			            		else
			            		{
			            			// A non-empty stored value means yes; updateValue writes "1"
			            			// or "" for this kind, so "1" shows Yes and "" shows No.
			            			correctedCell.dataString_1 = DbDescrColumns.CorrValueTextNewStringValue;
			            			if (DbDescrColumns.CorrValueTextNewStringValue.length() > 0)
			            				correctedCell.setText( getResources().getString(R.string.btnYes));
			            			else
			            				correctedCell.setText( getResources().getString(R.string.btnNo));
			            			correctedCell.setFocusable(true);
			            			correctedCell.setFocusableInTouchMode(true);
			            			correctedCell.requestFocus();
			            		}
			            	}
			            }
			            
			            // Resetting these shared fields means a later STOP message finds no
			            // pending edit and changes no cell.
			            DbDescrColumns.wait_for = DbDescrColumns.WAIT_FOR_NOTHING;
			            DbDescrColumns.codeReturn = DbDescrColumns.OK;
			            
			            break;
		        }
		    }
	    };
    }
    
    /**
     * Reloads the record every time the activity becomes visible, including when control returns
     * from any activity started here.
     */
    @Override
    protected void onStart()
    {
    	super.onStart();
    	RefreshData();	
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
    	//При изменении ориентации всё равно перечитываем данные с БД
        super.onConfigurationChanged(newConfig);
        // The column widths in RefreshData come from the current screen width, so rebuilding the
        // table after a configuration change also resizes both columns.
        RefreshData();
    }
    
    /**
     * Menus are registered only for phone, web, e-mail and file value cells in RefreshData, so v
     * is always a value cell here.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
    	mdbButton correctedCell = (mdbButton) v;
    	// This name is how onContextItemSelected later finds the same cell through
    	// getCorrectedCell.
    	DbDescrColumns.correctedCell_column_name = correctedCell.column_name;
    	
    	DbDescrColumns.lastSelectedId = correctedCell.DataId;
        DbDescrColumns.lastSelectedColumn = correctedCell.column_name;
    	DbDescrColumns.lastSelectedColumnRusName = correctedCell.column_rus_name;
    	// The visible text is taken here, so for a file column lastSelectedValue holds only the
    	// file name and not the stored path.
    	DbDescrColumns.lastSelectedValue = (String) correctedCell.getText();
    	
    	// Each of the four registered types gets its own set of items; any other type would get an
    	// empty menu.
    	if (correctedCell.column_type == DbDescrColumns.TYPE_COLUMN_PHONE_NUMBER)
    	{
	    	menu.add(0, MENU_CALL, 0, getResources().getString(R.string.mnuCallPhone));
	    	menu.add(0, MENU_SEND_SMS, 0, getResources().getString(R.string.mnuSendSMS));
	    	menu.add(0, MENU_SELECT_FROM_CONTACTS, 0, getResources().getString(R.string.mnuSelFromContacts));
	    	menu.add(0, MENU_ADD_TO_CONTACTS, 0, getResources().getString(R.string.mnuAddContact));
	    	menu.add(0, MENU_CORR_VALUE, 0, getResources().getString(R.string.mnuCorrContact));
    	}
    	else if (correctedCell.column_type == DbDescrColumns.TYPE_COLUMN_WEB_SITE)
    	{
	    	menu.add(0, MENU_CORR_WWW, 0, getResources().getString(R.string.mnuCorrWebSite));
	    	menu.add(0, MENU_SHOW_WWW, 0, getResources().getString(R.string.mnuSeeWebSite));
    	}
    	else if (correctedCell.column_type == DbDescrColumns.TYPE_COLUMN_EMAIL)
    	{
	    	menu.add(0, MENU_CORR_EMAIADDRESS, 0, getResources().getString(R.string.mnuCorrEmail));
	    	menu.add(0, MENU_SEND_EMAIL, 0, getResources().getString(R.string.mnuSendEmail));
    	}
    	else if (correctedCell.column_type == DbDescrColumns.TYPE_COLUMN_FILE)
    	{
	    	menu.add(0, MENU_CHANGE_FILE, 0, getResources().getString(R.string.mnuChangeFileRef));
	    	menu.add(0, MENU_DELETE_FILE, 0, getResources().getString(R.string.mnuDeleteFileRef));
	    	menu.add(0, MENU_SHOW_FILE, 0, getResources().getString(R.string.mnuShowFile));
    	}
    	
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
    	// Looks the cell up again through correctedCell_column_name; if no row matches, the
    	// selection is left unhandled.
    	mdbButton correctedCell = getCorrectedCell();
        if (correctedCell == null)
            return false;

        FragmentManager fm = getSupportFragmentManager();
        String cellText = correctedCell.getText().toString();

    	DbDescrColumns.CorrValueTextForStructure = false;
    	Intent intent;
        switch (item.getItemId())
        {
        	// ACTION_DIAL only opens the dialer with the number filled in; nothing is dialled, and
        	// an empty cell is skipped.
        	case MENU_CALL:
        		if (cellText.length() != 0)
        		{
	                intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + cellText));
	                startActivity(intent);
        		}

        		break;
        		
			// Nothing is saved here. The chosen value comes back through onFinishSelValueFromList,
			// which saves only when CorrValueTextToSave has become true by then.
			case MENU_SELECT_FROM_CONTACTS:
				DbDescrColumns.CorrValueTextToSave = false;
				intent = new Intent(this, ContactsListActivity.class);
				startActivityForResult(intent, DbDescrColumns.REQUEST_CODE_CONTACTS_LIST);
				break;
            
			case MENU_ADD_TO_CONTACTS:
				// Refreshes the id and the number from the cell itself, because addPhoneToContacts
				// reads both from DbDescrColumns.
				DbDescrColumns.lastSelectedId = correctedCell.DataId;
				DbDescrColumns.lastSelectedValue = correctedCell.getText().toString();
				addPhoneToContacts();
				break;
            
            // CorrValueTextToSave starts false, and onFinishInputDialog saves only if the dialog
            // sets it true, so cancelling leaves the record unchanged.
            case MENU_CORR_VALUE:
            	DbDescrColumns.StartCorrValueTextFor = DbDescrColumns.START_CORR_VALUE_TEXT_FOR_PHONE_NUMBER;
            	DbDescrColumns.CorrValueTextToSave = false;
            	DbDescrColumns.wait_for = DbDescrColumns.WAIT_FOR_DATA_UPDATE_VALUE_PHONE_NUMBER;
            	
            	//Create an instance of the dialog fragment and show it
            	CorrValueTextDialog dialog = new CorrValueTextDialog();
            	// This dialog and the other context-menu dialogs are not cancelable, so they close
            	// only through their own buttons.
            	dialog.setCancelable(false);
            	dialog.setDialogTitle(DbDescrColumns.lastSelectedColumnRusName);
            	dialog.show(fm, "input dialog");
                break;
                
            case MENU_SEND_SMS:
        		if (cellText.length() != 0)
        		{
        			// The "sms:" URI carries the number, and the sms_body extra fills the message
        			// text.
        			intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:" + cellText ));
        			intent.putExtra("sms_body", getResources().getString(R.string.hello));
        			startActivity(intent);
        		}
                break;
                
            case MENU_CORR_WWW:
            	// Opens the same text dialog as the phone item, in web-site mode, with its title
            	// set to the column caption.
            	DbDescrColumns.StartCorrValueTextFor = DbDescrColumns.START_CORR_VALUE_TEXT_FOR_WEB_SITE;
            	DbDescrColumns.CorrValueTextToSave = false;
            	DbDescrColumns.wait_for = 3;
            	
            	//Create an instance of the dialog fragment and show it
            	dialog = new CorrValueTextDialog();
            	dialog.setCancelable(false);
            	dialog.setDialogTitle(DbDescrColumns.lastSelectedColumnRusName);
            	dialog.show(fm, "input dialog");
                break;
                
            case MENU_SHOW_WWW:
                if (cellText.length() != 0)
                {
	                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + cellText));
	                startActivity(intent);
                }
                break;

            case MENU_CORR_EMAIADDRESS:
            	// E-mail addresses are edited in the text dialog in e-mail mode and saved through
            	// the text path of updateValue.
            	DbDescrColumns.StartCorrValueTextFor = DbDescrColumns.START_CORR_VALUE_TEXT_FOR_EMAIL;
            	DbDescrColumns.CorrValueTextToSave = false;
            	DbDescrColumns.wait_for = DbDescrColumns.WAIT_FOR_DATA_UPDATE_VALUE_TEXT;
            	
            	//Create an instance of the dialog fragment and show it
            	dialog = new CorrValueTextDialog();
            	dialog.setCancelable(false);
            	dialog.setDialogTitle(DbDescrColumns.lastSelectedColumnRusName);
            	dialog.show(fm, "input dialog");
                break;
                
            case MENU_SEND_EMAIL:
        		if (cellText.length() != 0)
        		{
	        		try
	        		{
	        			// Uri.fromParts encodes the address as the scheme-specific part of a
	        			// mailto URI; any failure while starting the chooser is shown as a toast.
	        			intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
	        					"mailto", cellText, null));
	        			startActivity(Intent.createChooser(intent, "Send email..."));
	        		}
	        		catch (Exception ex)
	        		{
	        			Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
	        		}
        		}
                break;
                
            case MENU_CHANGE_FILE:
            	// The file browser returns its choice to onActivityResult under
            	// REQUEST_CODE_PICK_FILE, in the "filePath" extra.
            	Intent fileExploreIntent = new Intent( DbDescrColumns.INTENT_ACTION_SELECT_FILE, null, this, FileBrowserActivity.class);
            	String pathFile = correctedCell.dataString_1;
            	if (!pathFile.isEmpty()) {
            		// The browser starts in the folder of the current file: for
            		// "/sdcard/docs/a.pdf", lastIndexOf gives 12, pos is 13, and pathDir is
            		// "/sdcard/docs/". With no path stored, no start extras are passed.
            		int pos = pathFile.lastIndexOf("/") + 1;
            		String pathDir = pathFile.substring(0, pos);
            		fileExploreIntent.putExtra( "startDirectory", pathDir);
            		fileExploreIntent.putExtra( "startDirectoryFile", pathFile);
            	}

            	startActivityForResult(fileExploreIntent, DbDescrColumns.REQUEST_CODE_PICK_FILE);
	            break;
	            
            case MENU_DELETE_FILE:
            	// Only the reference is removed: an empty string is written to the column through
            	// the text path of updateValue, and the file on disk is not touched.
            	DbDescrColumns.CorrValueTextNewStringValue = "";
            	DbDescrColumns.wait_for = DbDescrColumns.WAIT_FOR_DATA_UPDATE_VALUE_FILE;
            	updateValue();
            	break;
            	
            case MENU_SHOW_FILE:
            	String fileExtension;
                Intent openIntent = new Intent(Intent.ACTION_VIEW);
                try
                {
                	File myFile = new File(correctedCell.dataString_1);
                	Uri uri = Uri.fromFile(myFile);
                	
                	// The extension is read from the file URI and lower-cased before the MIME
                	// lookup, so "a.PDF" is looked up as "pdf".
                	fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
                	fileExtension = fileExtension.toLowerCase();
                	
                	if (fileExtension.startsWith("image")) fileExtension = ".jpg";
                	else
                		if (fileExtension.startsWith("video")) fileExtension = ".mp4";
                	
                	// For an extension it does not know, the lookup gives null, and the intent
                	// then carries no MIME type.
                	String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
                	openIntent.setDataAndType(
                			Uri.parse("file://"+correctedCell.dataString_1), mimeType);
                	startActivity(Intent.createChooser(openIntent, "Open file..."));
                }
                catch (Exception ex)
                {
                	// Errors from building or starting the viewer intent are shown as a toast
                	// instead of ending the activity.
                	Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
                }
            	break;
            	
            default:
                break;
        }
        // The super call's result is returned for every item, handled or not.
        return super.onContextItemSelected(item);
    }
    
    @Override
	protected void onResume()
    {
        super.onResume();
	}
    
	@Override
	protected void onPause()
	{
	    super.onPause();
	    // The warning dialog is dismissed on pause so it does not stay attached to the activity's
	    // window.
	    if (mAlertDialog != null)
	    	mAlertDialog.dismiss();
	}

	@Override
	protected void onDestroy()
	{
	    super.onDestroy();
	}
    
    private void RefreshData()
    {
    	//ширина левой колонки 40% ширины экрана, правая занимает остаток
    	DisplayMetrics dm = new DisplayMetrics();
    	// The left column gets two fifths of the screen width and the right column the rest minus
    	// 10 pixels: on a 1080 px screen, lTitle is 432 and lValue is 638.
    	getWindowManager().getDefaultDisplay().getMetrics(dm);
    	
    	int widthOfScreenPx = dm.widthPixels;	//ширина экрана в точках
        int lTitle = (widthOfScreenPx * 2) / 5;	//ширина левого столбца в точках
        int lValue = widthOfScreenPx - lTitle - 10;	//ширина правого столбца в точках

        int countFields = DbDescrColumns.DbStructure.size();
        String nameObjectColumn, value;
        StringBuilder nameColumnReal = new StringBuilder();
        
        // Recomputed on every refresh, so this flag always reflects the current structure.
        isCalculatedColumns = false;
        
        // Replaced on every refresh; it holds the same TableRow objects that are added to tlData.
        lstRowsInTableData = new ArrayList<View>();

        StringBuilder where = new StringBuilder();

        DBAdapter db = new DBAdapter(this);
        db.open();

        where.append(" and _id=");
        where.append(String.valueOf(DbDescrColumns.lastSelectedId));

        StringBuilder select = new StringBuilder();
        select.append("select _id");
        // Each column is selected twice, by its name and by its name plus "r": columns value01 and
        // value02 give "select _id,value01,value01r,value02,value02r". Real and calculated values
        // are later read as doubles from the "r" column.
        for (int j = 1; j <= countFields; j++)
        {
        	DbDescrColumn dbDescrColumn = DbDescrColumns.DbStructure.get(j-1);
        	select.append(",");
        	select.append(dbDescrColumn.column_name);
        	select.append(",");
        	select.append(dbDescrColumn.column_name);
        	select.append("r");
        	
        	if (dbDescrColumn.column_type == DbDescrColumns.TYPE_COLUMN_CALC)
            {
            	isCalculatedColumns = true;
            }
        }

        // Only the first row is read, because the where clause names a single _id.
        Cursor cursor = db.getData2( DbDescrColumns.DataBaseId, select.toString(), "", where.toString() );
        cursor.moveToFirst();

        TableRow tr;
        mdbButton btn;
        mdbButton btn1;

        // Rows are rebuilt in DbStructure order, so row i always belongs to column i, which
        // setcolorsToGrid and getCorrectedCell rely on.
        tlData.removeAllViews();
        for(int j=1;j<=countFields;j++)
        {
        	tr = new TableRow(this);
        	tr.setLayoutParams(new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            
            DbDescrColumn dbDescrColumn = DbDescrColumns.DbStructure.get(j-1);
        	nameObjectColumn = dbDescrColumn.column_rus_name;
        	
            // The caption cell carries tag 1, and the value cell carries tag 2, which is how the
            // click handlers and getCorrectedCell tell them apart in a row.
            btn = new mdbButton(this);
            btn.setTag(1);
            btn.setText(nameObjectColumn);
            btn.setBackgroundColor(Color.LTGRAY);
            btn.setWidth(lTitle);
            btn.setTextSize(16);
            btn.setGravity(Gravity.LEFT);
            btn.setOnClickListener(onCellNameFieldClick);
            btn.dataBoolean_1 = false;

            // Columns with a positive column_barcode get a barcode icon, and dataBoolean_1 set to
            // true, which makes a tap on the caption start a scan.
            if (dbDescrColumn.column_barcode > 0)
            {
            	btn.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.barcode_ico, 0);
            	btn.dataBoolean_1 = true;
            }
            
            // The cast below works only after addView, because the row then gives the child
            // TableRow.LayoutParams, a subclass of LinearLayout.LayoutParams.
            tr.addView(btn);
       		
            // получим параметры layout
            LinearLayout.LayoutParams lParams1 = (android.widget.LinearLayout.LayoutParams) btn.getLayoutParams();
            // изменим высоту
            lParams1.height = LinearLayout.LayoutParams.MATCH_PARENT;
            // установим margin
            lParams1.setMargins(1, 1, 1, 1);
            // With weight 0, the caption keeps the width set by setWidth instead of sharing spare
            // row space.
            lParams1.weight = 0;
            
    		// Dates are stored as eight digits in year, month, day order and shown as dd.mm.yyyy:
    		// characters 6-7 give the day, 4-5 the month and 0-3 the year. Any other stored length
    		// is shown as empty.
    		if (dbDescrColumn.column_type == DbDescrColumns.TYPE_COLUMN_DATE)
    		{
    			String storedDate = cursor.getString(cursor.getColumnIndex(dbDescrColumn.column_name));
    			if (storedDate.length() == 8)
    				value = storedDate.substring(6, 8) + "." + storedDate.substring(4, 6) + "." + storedDate.substring(0, 4);
                else
                	value = "";
    		}
    		else if (dbDescrColumn.column_type == DbDescrColumns.TYPE_COLUMN_REAL ||
    				 dbDescrColumn.column_type == DbDescrColumns.TYPE_COLUMN_CALC)
    		{
    			// The reused builder is cleared, then filled with the column name plus "r", to
    			// read the numeric copy of the value.
    			nameColumnReal.delete(0, nameColumnReal.length());
    			nameColumnReal.append(dbDescrColumn.column_name);
    			nameColumnReal.append("r");
    			double dv = cursor.getDouble(cursor.getColumnIndex(nameColumnReal.toString()));
    			// The double is turned into text with the column's column_precision.
    			value = SomeUsefulFunctions.doubleToStringWithPrecision(dv, dbDescrColumn.column_precision);
    		}
    		else
    			value = cursor.getString(cursor.getColumnIndex(dbDescrColumn.column_name));
    	
            // The value cell keeps the record id and the column metadata, so later handlers can
            // act on it without looking up DbStructure.
            btn1 = new mdbButton(this);
            btn1.setTag(2); //номер кнопки=2
            btn1.DataId = DbDescrColumns.lastSelectedId;
            btn1.column_name = dbDescrColumn.column_name;
            btn1.column_rus_name = dbDescrColumn.column_rus_name;
            btn1.column_type = dbDescrColumn.column_type;
            btn1.column_precision = dbDescrColumn.column_precision;
            // dataString_1 keeps the value in its read form, while the visible text set below
            // differs for some types: Yes/No for booleans, the file name for files, and no text
            // for photos.
            btn1.dataString_1 = value;
            btn1.setWidth(lValue);
            btn1.setTextSize(16);
            btn1.setGravity(Gravity.LEFT);
            
            if (dbDescrColumn.column_type == DbDescrColumns.TYPE_COLUMN_PHONE_NUMBER)
            {
            	btn1.setText(value);
                btn1.setCompoundDrawablesWithIntrinsicBounds( android.R.drawable.ic_menu_call, 0, 0, 0);
            }
            else if (dbDescrColumn.column_type == DbDescrColumns.TYPE_COLUMN_PHOTO)
            {
            	btn1.setCompoundDrawablesWithIntrinsicBounds( android.R.drawable.ic_menu_gallery, 0, 0, 0);
            }
            else if (dbDescrColumn.column_type == DbDescrColumns.TYPE_COLUMN_LOCATION)
            {
            	int drawableAddIco = 0;
            	// A location value of at least 40 characters also gets an add icon on the right
            	// side.
            	if (value.length() >= 40)
            		drawableAddIco = android.R.drawable.ic_input_add;
            	btn1.setCompoundDrawablesWithIntrinsicBounds( android.R.drawable.ic_menu_mylocation, 0, drawableAddIco, 0);
            }
            else if (dbDescrColumn.column_type == DbDescrColumns.TYPE_COLUMN_BOOLEAN)
            {
            	btn1.setGravity(Gravity.CENTER_HORIZONTAL);
            	// Any non-empty stored value counts as yes.
            	if (value.length() > 0)
            		btn1.setText(getResources().getString(R.string.btnYes));
            	else
            		btn1.setText(getResources().getString(R.string.btnNo));
            }
            else if (dbDescrColumn.column_type == DbDescrColumns.TYPE_COLUMN_FILE)
            {
            	if (value.length() > 0)
            		btn1.setText( value.substring( value.lastIndexOf('/') + 1 ));
            	else
            		btn1.setText("");
            }
            else
            	btn1.setText(value);

            // Only these types get a context menu; a tap on a phone, web or e-mail cell also opens
            // it through onCellValueFieldClick.
            if (btn1.column_type == DbDescrColumns.TYPE_COLUMN_PHONE_NUMBER ||
            	btn1.column_type == DbDescrColumns.TYPE_COLUMN_WEB_SITE ||
            	btn1.column_type == DbDescrColumns.TYPE_COLUMN_EMAIL ||
            	btn1.column_type == DbDescrColumns.TYPE_COLUMN_FILE)
            	registerForContextMenu(btn1);
            
           	btn1.setOnClickListener(onCellValueFieldClick);
            
            tr.addView(btn1);
            // получим параметры layout
            lParams1 = (android.widget.LinearLayout.LayoutParams) btn1.getLayoutParams();
            // изменим высоту
            lParams1.height = LinearLayout.LayoutParams.MATCH_PARENT;
            // установим margin
            lParams1.setMargins(1, 1, 1, 1);
            
            // Rows are added with full width and wrapped height, then also recorded in
            // lstRowsInTableData.
            tlData.addView(tr, new TableLayout.LayoutParams( TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
            
            lstRowsInTableData.add(tr);
        }
        // Cursor and adapter are closed before the grid is recoloured, because setcolorsToGrid
        // needs only the views.
        cursor.close();
        db.close();
        
        //подсветить строку редактируемой колонки в гриде
        setcolorsToGrid();
    }
    
	/**
	 * Tapping a caption selects its column without editing it: the row's value cell is found by
	 * tag 2, and the shared selection is copied from it.
	 */
	private final View.OnClickListener onCellNameFieldClick = new View.OnClickListener()
	{
		@Override
		//данными по клику заполним некоторые данные у DbDescrColumns
		//запустим сканирование для колонок со штрихкодом
	    public void onClick(View v)
	    {
			mdbButton btnName = (mdbButton)v,	btnValue;
			TableRow mLinearLayout;
			
			mLinearLayout = (TableRow)btnName.getParent();
			btnValue = (mdbButton)mLinearLayout.findViewWithTag(2);
			
			DbDescrColumns.lastSelectedColumn = btnValue.column_name;
	        DbDescrColumns.lastSelectedColumnRusName = btnValue.column_rus_name;
	        // Here lastSelectedValue is the visible text of the value cell, not its raw
	        // dataString_1.
	        DbDescrColumns.lastSelectedValue = (String) btnValue.getText();
	        DbDescrColumns.correctedCell_column_name = btnValue.column_name;
	        setcolorsToGrid();
	        
	        // For barcode columns the scan result comes back in onActivityResult and is saved into
	        // the column just selected.
	        if (btnName.dataBoolean_1 == true)
                StartScanning();
	    }
	};
    
	/**
	 * Tapping a value cell records the full selection in DbDescrColumns, then picks an editor from
	 * the column type.
	 */
	private final View.OnClickListener onCellValueFieldClick = new View.OnClickListener()
	{
		@Override
	    public void onClick(View v)
	    {
	    	mdbButton correctedCell = (mdbButton)v;
	        DbDescrColumns.lastSelectedId = correctedCell.DataId;
	        DbDescrColumns.lastSelectedColumn = correctedCell.column_name;
	        DbDescrColumns.lastSelectedColumnRusName = correctedCell.column_rus_name;
            DbDescrColumns.lastSelectedValue = correctedCell.dataString_1;
            DbDescrColumns.lastSelectedColumnType = correctedCell.column_type;
            DbDescrColumns.lastSelectedColumnPrecision = correctedCell.column_precision;
            DbDescrColumns.CorrValueTextForStructure = false;
            DbDescrColumns.correctedCell_column_name = correctedCell.column_name;
            setcolorsToGrid();

	        // Photos are edited in CorrValuePicture; CorrValuePictureFirstStart is set to true
	        // just before it starts.
	        if (correctedCell.column_type == DbDescrColumns.TYPE_COLUMN_PHOTO)
	        {
	        	Intent i = new Intent(ShowDbRecord.this, CorrValuePicture.class);
	        	DbDescrColumns.CorrValuePictureFirstStart = true;
				startActivity(i);
	        }
	        
	        else if (correctedCell.column_type == DbDescrColumns.TYPE_COLUMN_PHONE_NUMBER ||
				correctedCell.column_type == DbDescrColumns.TYPE_COLUMN_WEB_SITE ||
				correctedCell.column_type == DbDescrColumns.TYPE_COLUMN_EMAIL)
			{
				// For phone, web and e-mail cells a tap opens the same context menu that a long
				// press opens.
				openContextMenu(correctedCell);
			}
	        
	        else if (correctedCell.column_type == DbDescrColumns.TYPE_COLUMN_TEXT ||
	        	correctedCell.column_type == DbDescrColumns.TYPE_COLUMN_INTEGER ||
	        	correctedCell.column_type == DbDescrColumns.TYPE_COLUMN_REAL ||
	        	correctedCell.column_type == DbDescrColumns.TYPE_COLUMN_EMAIL)
	        {
	        	// Picks the dialog mode and the wait_for kind, which later decides how updateValue
	        	// converts and writes the value.
	        	if (correctedCell.column_type == DbDescrColumns.TYPE_COLUMN_TEXT)
	        	{
	        		DbDescrColumns.StartCorrValueTextFor = DbDescrColumns.START_CORR_VALUE_TEXT_FOR_TEXT;
	        		DbDescrColumns.wait_for = DbDescrColumns.WAIT_FOR_DATA_UPDATE_VALUE_TEXT;
	        	}
	        	else if (correctedCell.column_type == DbDescrColumns.TYPE_COLUMN_INTEGER)
	        	{
	        		DbDescrColumns.StartCorrValueTextFor = DbDescrColumns.START_CORR_VALUE_TEXT_FOR_INTEGER;
	        		DbDescrColumns.wait_for = DbDescrColumns.WAIT_FOR_DATA_UPDATE_VALUE_INTEGER;
	        	}
	        	else if (correctedCell.column_type == DbDescrColumns.TYPE_COLUMN_REAL)
	        	{
	        		DbDescrColumns.StartCorrValueTextFor = DbDescrColumns.START_CORR_VALUE_TEXT_FOR_REAL;
	        		DbDescrColumns.wait_for = DbDescrColumns.WAIT_FOR_DATA_UPDATE_VALUE_REAL;
	        	}
	        	else if (correctedCell.column_type == DbDescrColumns.TYPE_COLUMN_EMAIL)
	        	{
	        		DbDescrColumns.StartCorrValueTextFor = DbDescrColumns.START_CORR_VALUE_TEXT_FOR_EMAIL;
	        		DbDescrColumns.wait_for = DbDescrColumns.WAIT_FOR_DATA_UPDATE_VALUE_TEXT;
	        	}
	        	
	        	// Stays false until the dialog confirms; onFinishInputDialog saves only if the
	        	// dialog has set it true.
	        	DbDescrColumns.CorrValueTextToSave = false;
	        	
	        	FragmentManager fm = getSupportFragmentManager();
            	CorrValueTextDialog dialog = new CorrValueTextDialog();
            	dialog.setDialogTitle(DbDescrColumns.lastSelectedColumnRusName);
            	dialog.show(fm, "input dialog");
	        }
	        
	        else if (correctedCell.column_type == DbDescrColumns.TYPE_COLUMN_DATE)
	        {
            	DbDescrColumns.CorrValueTextToSave = false;
        		// The date dialog is expected to leave CorrValueTextNewStringValue as dd.mm.yyyy,
        		// which updateValue converts to the stored eight-digit form.
        		DbDescrColumns.wait_for = DbDescrColumns.WAIT_FOR_DATA_UPDATE_VALUE_DATE;
        		
        		FragmentManager fm = getSupportFragmentManager();
        		CorrValueDateDialog dialog = new CorrValueDateDialog();
        		// corrValueDateRunFromFilter is set to false before the date dialog is shown.
        		DbDescrColumns.corrValueDateRunFromFilter = false;
        		dialog.show(fm, "input date dialog");
	        }
            else if (correctedCell.column_type == DbDescrColumns.TYPE_COLUMN_LOCATION)
            {
            	// The location screen opens only when the shared GooglePlayServicesAvailable flag
            	// is set; otherwise the user gets a short toast.
            	if (DbDescrColumns.GooglePlayServicesAvailable)
	            {
	    			Intent i = new Intent(ShowDbRecord.this, MyLocation.class);
	    			startActivity(i);	        	
	            }
	            else
	            {
	           		Toast.makeText(ShowDbRecord.this, getResources().getString(R.string.noGooglePlayServices), Toast.LENGTH_SHORT).show();
	            }
            }
            else if (correctedCell.column_type == DbDescrColumns.TYPE_COLUMN_BOOLEAN)
            {
	        	// Booleans toggle at once, without a dialog: updateValue flips the value based on
	        	// lastSelectedValue, which is the raw dataString_1 set above.
	        	DbDescrColumns.wait_for = DbDescrColumns.WAIT_FOR_DATA_UPDATE_VALUE_BOOLEAN;
	        	updateValue();
            }
	    }
	};
	
    public void onClick(View v)
    {
    	// Reacts only to the help button; itemForHelp is set to "ShowDbRecord" before the ShowHelp
    	// dialog is shown.
    	if (v.getId() == R.id.btnHelp)
	    {
	    	DbDescrColumns.itemForHelp = "ShowDbRecord"; 
	    	FragmentManager fm = getSupportFragmentManager();
	    	ShowHelp showHelp = new ShowHelp();
	        showHelp.show(fm, "show help");
	    }
    }
    
    /**
     * Starts the ZXing scan through IntentIntegrator; its result returns to onActivityResult under
     * IntentIntegrator.REQUEST_CODE.
     */
    private void StartScanning()
    {
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.initiateScan();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
    	boolean needUpdate;
    	
        // Cancelled or failed results are ignored, so the record is left unchanged.
        if( resultCode == Activity.RESULT_OK )
        {
	        switch( requestCode )
	        {
	        case DbDescrColumns.REQUEST_CODE_CONTACTS_LIST:
	        	//see onFinishSelValueFromList()
	        	break;
	        case DbDescrColumns.REQUEST_CODE_PICK_FILE:
	        	// The picked path becomes the new value and is saved through the text path with
	        	// the file kind, so the STOP handler shows only the file name.
	        	DbDescrColumns.CorrValueTextNewStringValue = intent.getStringExtra("filePath");
    			DbDescrColumns.wait_for = DbDescrColumns.WAIT_FOR_DATA_UPDATE_VALUE_FILE;
    			updateValue();
            	break;
	        // initiateScan starts the scanner with this request code. A non-null result
	        // stores the scanned contents as plain text.
	        case IntentIntegrator.REQUEST_CODE:
	        	needUpdate = false;
	            //retrieve scan result
	            IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
	            if (scanningResult != null)
	            {
		    		needUpdate = true;
		    		DbDescrColumns.CorrValueTextNewStringValue = scanningResult.getContents();
	            }
	            	
	    		if (needUpdate == true)
	    		{
	    			// The scanned text is always saved as text into lastSelectedColumn, which the
	    			// caption tap set before the scan started.
	    			DbDescrColumns.wait_for = DbDescrColumns.WAIT_FOR_DATA_UPDATE_VALUE_TEXT;
	    			updateValue();
	    		}
	        }
        }
    }

	/**
	 * Called when the date dialog closes; the save happens only if the dialog set
	 * CorrValueTextToSave.
	 */
	@Override
	public void onFinishCorrValueDateDialog()
	{
		if (DbDescrColumns.CorrValueTextToSave)
			updateValue();
	}

	/**
	 * No yes/no dialog is opened from this activity, so its callback does nothing.
	 */
	@Override
	public void onFinishYesNoDialog(boolean state)
	{
	}
	
	/**
	 * Saves the chosen string when the list reports a confirmed choice; longValue is not used.
	 */
	@Override
	public void onFinishSelValueFromList(String stringValue, long longValue)
	{
		if (DbDescrColumns.CorrValueTextToSave)
		{
			DbDescrColumns.CorrValueTextNewStringValue = stringValue;
	
			DbDescrColumns.wait_for = 3;
			updateValue();
		}
	}

	/**
	 * The database write runs on a new thread. The order is: reset codeReturn, fix the screen
	 * orientation, show progress, convert the value for its kind, write it, record any error, and
	 * in finally post STOP and return the orientation to the sensor.
	 */
	void updateValue()
	{
		//Сохранение данных в БД будет в отдельном потоке
		Thread t = new Thread(new Runnable()
		{
			@Override
		    public void run()
			{
		        try
		        {
		        	DbDescrColumns.codeReturn = DbDescrColumns.OK;
					
		        	// The orientation is fixed to the current one while the save runs, so a
		        	// rotation cannot trigger the configuration-change refresh in the middle;
		        	// NOSENSOR covers orientations that are neither landscape nor portrait.
		        	int prevOrientation = ShowDbRecord.this.getResources().getConfiguration().orientation;
		        	if (prevOrientation == Configuration.ORIENTATION_LANDSCAPE)
		            	ShowDbRecord.this.setRequestedOrientation(
		            	       ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		            else if (prevOrientation == Configuration.ORIENTATION_PORTRAIT)
		            	ShowDbRecord.this.setRequestedOrientation(
		            	       ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		            else
		            	ShowDbRecord.this.setRequestedOrientation(
		            	       ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		        	// Progress is shown through the handler because this code runs off the main
		        	// thread.
		        	mHandler.sendEmptyMessage(START_PROGRESSDIALOG);
		        	String newValue = DbDescrColumns.CorrValueTextNewStringValue;
		        	if (DbDescrColumns.wait_for == DbDescrColumns.WAIT_FOR_DATA_UPDATE_VALUE_INTEGER)
		        	{
		        		//Добавим пробелы в начало.
		        		int valueLength = newValue.length();
		        		// Integers are left-padded with spaces to 8 characters: "42" has length 2,
		        		// so the loop adds 6 spaces. Values of 8 or more characters are left as
		        		// they are.
		        		for (int i = 1; i <= 8 - valueLength; i++)
		        			newValue = " " + newValue;
		        		// The padded text is stored back, so the STOP handler shows it in the
		        		// cell.
		        		DbDescrColumns.CorrValueTextNewStringValue = newValue;
		        	}
		        	else if (DbDescrColumns.wait_for == DbDescrColumns.WAIT_FOR_DATA_UPDATE_VALUE_DATE)
		        	{
		        		// dd.mm.yyyy becomes the stored eight-digit form: characters 6-9 give the
		        		// year, 3-4 the month and 0-1 the day. An empty date stays empty, and
		        		// CorrValueTextNewStringValue keeps the dotted form for display.
		        		if (DbDescrColumns.CorrValueTextNewStringValue.length() > 0)
		        			newValue = DbDescrColumns.CorrValueTextNewStringValue.substring(6, 10) +
		        				DbDescrColumns.CorrValueTextNewStringValue.substring(3, 5) +
		        				DbDescrColumns.CorrValueTextNewStringValue.substring(0, 2);
		        		else
		        			newValue = "";
		        	}
		        	else if (DbDescrColumns.wait_for == DbDescrColumns.WAIT_FOR_DATA_UPDATE_VALUE_BOOLEAN)
		        	{
		        		// Toggles against the previous value: a blank value becomes "1" and
		        		// anything else becomes "". Both newValue and the shared field are set, so
		        		// the cell shows the new state.
		        		if (DbDescrColumns.lastSelectedValue.trim().length() == 0)
		        			newValue = DbDescrColumns.CorrValueTextNewStringValue = "1";
		        		else
		        			newValue = DbDescrColumns.CorrValueTextNewStringValue = "";
		        	}
		        	
		        	String errorText;
		        	DBAdapter db = new DBAdapter(ShowDbRecord.this);
		            db.open();
		            if (DbDescrColumns.wait_for == DbDescrColumns.WAIT_FOR_DATA_UPDATE_VALUE_REAL)
		            {
		            	// Real values are written from CorrValueTextNewDoubleValue rather than
		            	// from the string, and integers get both the padded text and
		            	// CorrValueTextNewLongValue.
		            	errorText = db.updateValueReal(DbDescrColumns.lastSelectedId, DbDescrColumns.lastSelectedColumn, DbDescrColumns.CorrValueTextNewDoubleValue);
		            }
		            else if (DbDescrColumns.wait_for == DbDescrColumns.WAIT_FOR_DATA_UPDATE_VALUE_INTEGER)
		            {
		            	errorText = db.updateValueInteger(DbDescrColumns.lastSelectedId, DbDescrColumns.lastSelectedColumn, newValue, DbDescrColumns.CorrValueTextNewLongValue);
		            }
		            else
		            	errorText = db.updateValueText(DbDescrColumns.lastSelectedId, DbDescrColumns.lastSelectedColumn, newValue);
		            db.close();
		            // The adapter reports failure as non-empty text, which becomes
		            // SOMETHING_IS_WRONG with that text.
		            if (errorText.length() > 0)
		            {
		            	DbDescrColumns.codeReturn = DbDescrColumns.SOMETHING_IS_WRONG;
		            	DbDescrColumns.textException = errorText;
		            }
		        }
		        catch (Exception ex)
		        {
		        	// Any exception in the conversion or the write, such as substring on a date
		        	// string shorter than 10 characters, is also reported through codeReturn and
		        	// textException.
		        	DbDescrColumns.codeReturn = DbDescrColumns.SOMETHING_IS_WRONG;
		        	DbDescrColumns.textException = ex.getMessage();
		        }
		        finally
		        {
					// Sending STOP in finally means the progress dialog is dismissed and wait_for
					// is reset even after an error.
					mHandler.sendEmptyMessage(STOP_PROGRESSDIALOG);
					ShowDbRecord.this.setRequestedOrientation(
		            	       ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		        }
	        }
	    }); 
		
	    // The method returns at once; all results reach the UI only through the STOP message.
	    t.start();
	}
	
	void addPhoneToContacts()
	{
		DBAdapter db = new DBAdapter(this);
    	db.open();
		// The contact's display name is read from the record's "value01" column, whatever the
		// column under the menu is.
		String contactsDisplayName = db.getValue(DbDescrColumns.lastSelectedId, "value01");
		db.close();
		
		ArrayList<ContentProviderOperation> op = new ArrayList<ContentProviderOperation>();
		// The batch first inserts a raw contact with null account type and name; the two data rows
		// below point to it with a back reference to result 0.
		op.add(ContentProviderOperation
			.newInsert(RawContacts.CONTENT_URI)
		    .withValue(RawContacts.ACCOUNT_TYPE, null)
		    .withValue(RawContacts.ACCOUNT_NAME, null)
		    .build());
		
		op.add(ContentProviderOperation
		    .newInsert(Data.CONTENT_URI)
		    .withValueBackReference(Data.RAW_CONTACT_ID, 0)
		    .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
		    .withValue(StructuredName.DISPLAY_NAME, contactsDisplayName)
		    .build());
		
		// The number is lastSelectedValue, which the menu handler just set from the cell text, and
		// it is stored as a mobile number.
		op.add(ContentProviderOperation
		    .newInsert(Data.CONTENT_URI)
		    .withValueBackReference(Phone.RAW_CONTACT_ID, 0)
		    .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
		    .withValue(Phone.NUMBER, DbDescrColumns.lastSelectedValue)
		    .withValue(Phone.TYPE, Phone.TYPE_MOBILE)
		    .build());
		
		try
		{
		    // The three inserts go as one batch; any exception, including a failed batch, is shown
		    // as a toast instead of ending the activity.
		    getContentResolver().applyBatch(ContactsContract.AUTHORITY, op);
		    Toast.makeText(this, getResources().getString(R.string.contactAdded), Toast.LENGTH_SHORT).show();
		}
		catch (Exception e)
		{
		    Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}
	
	//подсветить строку редактируемой колонки в гриде
	private void setcolorsToGrid()
    {
		// Walks the rows in position order, colours the value cell of lastSelectedColumn green
		// with red text and all others white with black text, and returns at the first missing row
		// or cell, in which case no focus is requested.
		TableRow tr;
		mdbButton button, selectedButton = null;
		boolean isSelectedButton = false;
		
		int countFields = DbDescrColumns.DbStructure.size();
		for (int i = 0; i < countFields; i++)
		{
			tr = (TableRow)tlData.getChildAt(i);
			if (tr != null)
			{
				//в строке две кнопки, нужна вторая
				button = (mdbButton)tr.getChildAt(1);	
				if (button != null)
				{
			        // compareTo returning 0 means the two names are equal.
			        if (DbDescrColumns.lastSelectedColumn.compareTo(button.column_name) == 0)
			        {
			        	isSelectedButton = true;
			        	selectedButton = button;
		        		button.setBackgroundColor(Color.GREEN);
		        		button.setTextColor(Color.RED);
			        }
			        else
			        {
		        		button.setBackgroundColor(Color.WHITE);
		        		button.setTextColor(Color.BLACK);
			        }
				}
				else return;
			}
			else return;
		}
		// Focus is moved to the highlighted cell only after the whole grid has been coloured.
		if (isSelectedButton)
		{
			selectedButton.setFocusable(true);
			selectedButton.setFocusableInTouchMode(true);
			selectedButton.requestFocus();
		}
    }
	
	private mdbButton getCorrectedCell()
    {
		// Returns the first value cell, found by tag 2, whose column_name equals
		// correctedCell_column_name, or null. Unlike setcolorsToGrid, it skips missing rows
		// instead of stopping.
		mdbButton correctedCell = null;
		
		TableRow tr;
		mdbButton button;
		
		int countFields = DbDescrColumns.DbStructure.size();
		for (int i = 0; i < countFields; i++)
		{
			tr = (TableRow) tlData.getChildAt(i);
			if (tr != null)
			{
				button = (mdbButton) tr.findViewWithTag(2);
				if (button != null)
				{
			        if (button.column_name.compareTo(DbDescrColumns.correctedCell_column_name) == 0)
			        {
			        	correctedCell = button;
			        	return correctedCell;
			        }
				}
			}
		}
		
		return correctedCell;
    }
	
	@Override
	public void onFinishInputDialog()
	{
		// Called when the text dialog closes; the save happens only if the dialog set
		// CorrValueTextToSave to true.
		if (DbDescrColumns.CorrValueTextToSave)
			updateValue();
	}
	
	public void showWarning(String title, String message)
	{
		// Builds a non-cancelable warning with one OK button and keeps it in mAlertDialog, so both
		// the button and onPause can dismiss it. Each call replaces the reference kept by the
		// previous one.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ShowDbRecord.this);
 
		// set title and message
		alertDialogBuilder.setTitle(title).setMessage(message);
 
		// set dialog button
		alertDialogBuilder
			.setCancelable(false)
			.setPositiveButton("OK",new DialogInterface.OnClickListener() 
							{
								public void onClick(DialogInterface dialog, int id)
								{
									if (mAlertDialog != null)
										mAlertDialog.dismiss();
								}
							  });
  
		// create alert dialog
		mAlertDialog = alertDialogBuilder.create();
 
		// show it
		mAlertDialog.show();
	}
}
