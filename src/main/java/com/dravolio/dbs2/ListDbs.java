/*
 * Lists the stored databases, keeps one highlighted row whose id mirrors the shared
 * DbDescrColumns.DataBaseId, and opens the grid or structure screen for it. Create, copy, delete,
 * backup and restore run on worker threads that post START and STOP messages to mHandler, which
 * shows or hides a progress dialog, turns returnCode into toasts, resets the shared state and
 * reloads the list. Delete, backup and restore first set DbDescrColumns.wait_for, then show a
 * yes/no dialog, and onFinishYesNoDialog uses wait_for to pick the job. Because create and copy
 * store the new id in DataBaseId before STOP arrives, the reload highlights the new row.
 */
package com.dravolio.dbs2;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

public class ListDbs extends FragmentActivity implements YesNoDialogFragment.YesNoDialogListener {

	/**
	 * Ids for menu items added in code rather than inflated; they start at Menu.FIRST. Backup and
	 * restore go in the options menu, the others in the context menus, and the copy id is used by
	 * both context menus.
	 */
	private static final int MENU_NEW_DATABASE = Menu.FIRST;
	private static final int MENU_COPY_DATABASE = Menu.FIRST+1;
	private static final int MENU_BACKUP_DATABASES = Menu.FIRST+2;
	private static final int MENU_RESTORE_DATABASES = Menu.FIRST+3;
	private static final int MENU_EDIT_DATABASE = Menu.FIRST+10;
	private static final int MENU_CORR_STRUCTURE = Menu.FIRST+11;
	private static final int MENU_DEL_DATABASE = Menu.FIRST+13;

    ProgressDialog mProgressDialog;
    final int DIALOG_DELETE = 1;
    Button btnNewDb;
    Button btnStructure;
    
    private ListView lvMain;
    /**
     * The adapter owns the highlighted position; every action on "the current row" reads it
     * through getSelectedPosition.
     */
    private SelectedAdapter selectedAdapter;
    /**
     * Rows backing the adapter, rebuilt by RefreshListDbs. The parameters named menu in the two
     * menu callbacks shadow this field inside those methods.
     */
    private ArrayList<ItemForSelectedAdapter> menu;

    /**
     * Message codes the workers send to mHandler; START shows the progress dialog and STOP ends
     * the operation.
     */
    final int START_PROGRESSDIALOG = 0;
    final int STOP_PROGRESSDIALOG = 1;
    /**
     * Set by the backup/restore worker or by stopWithError, read by the STOP branch of mHandler
     * and reset there to RETURN_CODE_OK before the next operation.
     */
    private int returnCode = RETURN_CODE_OK;
    private static final int RETURN_CODE_OK = 0;
    private static final int RETURN_CODE_SD_CARD_NOT_AVAILABLE = 1;
    private static final int RETURN_CODE_NO_DIR_DBS2 = 2;
    private static final int RETURN_CODE_NO_FILE_DBS2DB = 3;
    private static final int RETURN_CODE_ERROR = 4;

    Handler mHandler;
    private AdView adView; 
    private RelativeLayout rlelativelayout1;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_dbs);
		
		ActionBar actionBar = getActionBar();
		actionBar.setTitle(getResources().getString(R.string.ListOfBases));
        
        btnNewDb = (Button)findViewById(R.id.btnNew);
        btnStructure = (Button)findViewById(R.id.btnStructure);
        lvMain = (ListView)findViewById(R.id.lvMain);
        rlelativelayout1 = (RelativeLayout)findViewById(R.id.Relativelayout1);
        
    	// The list starts empty; RefreshListDbs fills it on every onResume.
    	menu= new ArrayList<ItemForSelectedAdapter>();
    	selectedAdapter= new SelectedAdapter(this,0,menu);
        lvMain.setAdapter(selectedAdapter);
        
        lvMain.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View itemClicked, int position, long id) {
            	// A tap only highlights the row and makes its id current; opening needs a button,
            	// menu item or D-pad center.
            	selectedAdapter.setSelectedPosition(position);
            	ItemForSelectedAdapter itemOfList = (ItemForSelectedAdapter) selectedAdapter.getItem(position);
    			DbDescrColumns.DataBaseId = itemOfList.itemLongValue;
            }
        });

    	// The D-pad moves the highlight by hand: only ACTION_DOWN is handled so a press acts once,
    	// and returning true stops the ListView from also moving focus. Up and down change only
    	// the highlight, not DataBaseId; center opens the grid, which sets the id itself.
    	lvMain.setOnKeyListener(new View.OnKeyListener(){
    		@Override
    		public boolean onKey(View v, int keyCode, KeyEvent event) {

    			if (event.getAction() == KeyEvent.ACTION_DOWN){
    				if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN){
    					moveDown();
    					return true;
    				}else{
    					if (keyCode == KeyEvent.KEYCODE_DPAD_UP){
    						moveUp();
    						return true;
    					}else{
        					if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER){
        				        int position = selectedAdapter.getSelectedPosition();	
        				        StartShowDbGridActivity(position);
        						return true;
        					}
    					}
    				}
    			}
            return false;	
    		}});
    		
        // A long press on a row calls onCreateContextMenu with the row's AdapterContextMenuInfo.
        registerForContextMenu(lvMain);
        
        // Created on the main thread, so messages the worker threads send run this UI code on the
        // main thread.
        mHandler = new Handler() {
	        @Override
	        public void handleMessage(Message msg) {
	          switch (msg.what) {
	        		case START_PROGRESSDIALOG:
	        	          // The dialog is created on first use and reused, so repeated operations
	        	          // show the same instance.
	        	          if (mProgressDialog == null) {
	        	          	mProgressDialog =  new ProgressDialog(ListDbs.this,ProgressDialog.THEME_DEVICE_DEFAULT_DARK);
	        	            // Установить 
	        	              // заголовок
	        	              mProgressDialog.setTitle(ListDbs.this.getResources().getString(R.string.wait));
	        	          }
	        	          mProgressDialog.show();
	    	              break;
	        		case STOP_PROGRESSDIALOG:
	                      if (mProgressDialog != null){
	                          mProgressDialog.dismiss();
	                      }
	                      
	                      // Tracks whether a failure toast was shown, so the backup success toast
	                      // is skipped after any failure.
	                      boolean isOk = true;
	                      // A worker that failed reports its exception's text, whatever the
	                      // operation.
	                      if (returnCode == RETURN_CODE_ERROR){
	                          Toast.makeText(ListDbs.this, DbDescrColumns.textException, Toast.LENGTH_LONG).show();
	                          isOk = false;
	                      }
	                      // Only backup and restore report their other results. Create, copy and
	                      // delete use the same STOP message with no toast when they succeed. The
	                      // success toast appears for backup only.
	                      if (DbDescrColumns.wait_for == DbDescrColumns.WAIT_FOR_RESTORE || DbDescrColumns.wait_for == DbDescrColumns.WAIT_FOR_BACKUP){
	                          if (returnCode == RETURN_CODE_SD_CARD_NOT_AVAILABLE){
	                         	 Toast.makeText(ListDbs.this,"SD card is not available",
	                         			 Toast.LENGTH_LONG).show();
	                         	 isOk = false;
	                          }else{
	                        	 if (returnCode == RETURN_CODE_NO_DIR_DBS2){
	                            	 Toast.makeText(ListDbs.this,ListDbs.this.getResources().getString(R.string.noDirDBs2),
	                            			 Toast.LENGTH_LONG).show();
	                            	 isOk = false;
	                        	 }else{
		                        	 if (returnCode == RETURN_CODE_NO_FILE_DBS2DB){
		                            	 Toast.makeText(ListDbs.this,ListDbs.this.getResources().getString(R.string.noFileDBs2db),
		                            			 Toast.LENGTH_LONG).show();
		                            	 isOk = false;
		                        	}
	                          	
	                          	}
	                          }
	                          if (isOk && DbDescrColumns.wait_for == DbDescrColumns.WAIT_FOR_BACKUP){
	                        	  Toast.makeText(ListDbs.this,ListDbs.this.getResources().getString(R.string.backupSeccessful),
	                            			 Toast.LENGTH_LONG).show();
	                          }
	                      }
	                      // Clearing wait_for and returnCode here ends the operation; the reload
	                      // then selects the row whose id is in DataBaseId, such as the row that
	                      // was just created or copied.
	                      DbDescrColumns.wait_for = DbDescrColumns.WAIT_FOR_NOTHING;
	                      returnCode = RETURN_CODE_OK;
                          RefreshListDbs();
	              	break;
	                default:
	              	break;
	          }
	        }
	      };

    	// The help language comes from the first letter of the structure button's label, which is
    	// localised: "S..." gives "en", any other label gives "ru".
    	if (btnStructure.getText().toString().startsWith("S")){
    		DbDescrColumns.langForHelp = "en";
    	}else{
    		DbDescrColumns.langForHelp = "ru";
    	}
        // Registered so that openContextMenu(btnNewDb) in onClick pops up the new/copy choices.
        registerForContextMenu(btnNewDb);

        adView = (AdView)this.findViewById(R.id.adView1);

        // Requests from the emulator and from the listed devices are marked as test devices, which
        // receive test ads.
        AdRequest adRequest = new AdRequest.Builder()
        		.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
        		.addTestDevice("DB2095E0B51115F846F1697103EB5306")
        		.addTestDevice("7B4B0123DF997DF08EC131716F454710")
        		.addTestDevice("AA6444C88C977FB166E095D7AD90B1EA")
        		.build();
   		adView.loadAd(adRequest);

	}

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {

      // The menu depends on which registered view was pressed: the button offers new or copy, a
      // row offers open, structure, copy and delete.
      if (v.getId() == R.id.btnNew){
          menu.add(0, MENU_NEW_DATABASE, 0, getResources().getString(R.string.mnuNewDatabase));
          menu.add(0, MENU_COPY_DATABASE, 0, getResources().getString(R.string.mnuCopyDatabase));
      }
      if (v.getId() == R.id.lvMain){
          ListView lv = (ListView)v;
          AdapterView.AdapterContextMenuInfo acmi =
    		  (AdapterView.AdapterContextMenuInfo) menuInfo;
          // The long-pressed row becomes the highlighted and current database before the menu
          // shows, so the chosen item acts on that row.
          selectedAdapter.setSelectedPosition(acmi.position);
          ItemForSelectedAdapter itemOfList = (ItemForSelectedAdapter) selectedAdapter.getItem(acmi.position);

          DbDescrColumns.DataBaseId = itemOfList.itemLongValue;
          menu.add(0, MENU_EDIT_DATABASE, 0, getResources().getString(R.string.mnuWorkWithDatabase));
          menu.add(0, MENU_CORR_STRUCTURE, 0, getResources().getString(R.string.mnuStructureDatabase));
          menu.add(0, MENU_COPY_DATABASE, 0, getResources().getString(R.string.mnuCopyDatabase));
          menu.add(0, MENU_DEL_DATABASE, 0, getResources().getString(R.string.mnuDeleteDatabase));
      }
    }

    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
 	   // After a configuration change the highlighted row is redrawn and scrolled back into view.
 	   // Posting defers this until the main thread has finished its current work; a negative
 	   // position means nothing is highlighted.
 	   if (selectedAdapter.getSelectedPosition() >= 0) {
 	   	  rlelativelayout1.post(
 	   			  new Runnable() {
 	   			  @Override
 	   			  public void run() {
 	  	   		   selectedAdapter.notifyDataSetChanged();
 	   			   lvMain.smoothScrollToPosition(selectedAdapter.getSelectedPosition());
 	   			  }
 	   	});
 	   }
 	}
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	// Position and row are read only for items that act on a row and only when the list has
    	// rows; otherwise they stay 0 and null, and each case below re-checks isEmpty before using
    	// them.
    	int position = 0;
    	ItemForSelectedAdapter itemOfList = null;
    	// Only "new database" works without a selected row. Every other item acts on the
    	// highlighted row, which exists only when the list is not empty.
    	if (item.getItemId() != MENU_NEW_DATABASE && !selectedAdapter.isEmpty()){
    		position = selectedAdapter.getSelectedPosition();
			itemOfList = (ItemForSelectedAdapter) selectedAdapter.getItem(position);
    	}
    	// Each case that needs a row hands an empty list to the superclass without acting. Delete
    	// only sets wait_for and asks for confirmation, while copy starts at once.
    	switch (item.getItemId()) {
      	case MENU_NEW_DATABASE:
      		createDataBase();
      		break;
      	case MENU_EDIT_DATABASE:
          	if (selectedAdapter.isEmpty()){
              return super.onContextItemSelected(item);
          	}else{
      			StartShowDbGridActivity(position);
          	}
  			break;
      	case MENU_CORR_STRUCTURE:
          	if (selectedAdapter.isEmpty()){
              return super.onContextItemSelected(item);
          	}else{
      			StartStructureDbActivity(position);
      		}
  			break;
      	case MENU_DEL_DATABASE:
      		if (selectedAdapter.isEmpty()){
                return super.onContextItemSelected(item);
            }else{
    			DbDescrColumns.DataBaseId = itemOfList.itemLongValue;
    			DbDescrColumns.wait_for = DbDescrColumns.WAIT_FOR_DELETE_DB;
    			showYesNoDialog();
            }
      		break;
        case MENU_COPY_DATABASE:
      		if (selectedAdapter.isEmpty()){
      			return super.onContextItemSelected(item);
      		}else{
      			DbDescrColumns.DataBaseId = itemOfList.itemLongValue;
      			copyDataBase();
      		}
  			break;
	   }
    return super.onContextItemSelected(item);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	int position = 0;
    	ItemForSelectedAdapter itemOfList = null;
    	// Inflated items are matched by their resource ids and the added ones by the MENU_
    	// constants. Items that act on a row do nothing when the list is empty; backup and restore
    	// need no row, only confirmation.
    	if (item.getItemId() == R.id.mnuEditDB){
        	if (!selectedAdapter.isEmpty()){
        		position = selectedAdapter.getSelectedPosition();
      			StartShowDbGridActivity(position);
        	}
       	}else{
       		if (item.getItemId() == R.id.mnuStructureDB){
       			if (!selectedAdapter.isEmpty()){
       				position = selectedAdapter.getSelectedPosition();
       				StartStructureDbActivity(position);
       			}
           	}else{
       			if (item.getItemId() == R.id.mnuNewDB){
       	      		createDataBase();
       			}else{
     	       		if (item.getItemId() == R.id.mnuDeleteDB){
      	       			if (!selectedAdapter.isEmpty()){
      	       				position = selectedAdapter.getSelectedPosition();
         	       			itemOfList = (ItemForSelectedAdapter) selectedAdapter.getItem(position);
         	       			DbDescrColumns.DataBaseId = itemOfList.itemLongValue;
         	    			DbDescrColumns.wait_for = DbDescrColumns.WAIT_FOR_DELETE_DB;
         	    			showYesNoDialog();
         	       		}
      	       		}else{
       	       			if (item.getItemId() == R.id.mnuCopyDB){
       	       				if (!selectedAdapter.isEmpty()){
           	       				position = selectedAdapter.getSelectedPosition();
           	       				itemOfList = (ItemForSelectedAdapter) selectedAdapter.getItem(position);
           	       				DbDescrColumns.DataBaseId = itemOfList.itemLongValue;
       	       					copyDataBase();
      	       				}
       	       			}else{
       	       				if (item.getItemId() == MENU_BACKUP_DATABASES){
       	       					DbDescrColumns.wait_for = DbDescrColumns.WAIT_FOR_BACKUP;
       	       					showYesNoDialog();
       	       				}else{
       	       					if (item.getItemId() == MENU_RESTORE_DATABASES){
       	       						DbDescrColumns.wait_for = DbDescrColumns.WAIT_FOR_RESTORE;
       	       						showYesNoDialog();
       	       					}
       	       				}
       	       			}
       	       
           	       	}
          		} 
       		}
       	}
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.list_dbs, menu);
        // Backup and restore are offered only when external storage reports MEDIA_MOUNTED at the
        // time the menu is built; compareTo == 0 is plain string equality.
        if (Environment.getExternalStorageState().compareTo(Environment.MEDIA_MOUNTED) == 0){
            // Order values 50 and 60 place the two added items after lower-ordered items from the
            // inflated menu.
            menu.add(0, MENU_BACKUP_DATABASES, 50, getResources().getString(R.string.mnuBackupDatabases));
            menu.add(0, MENU_RESTORE_DATABASES, 60, getResources().getString(R.string.mnuRestoreDatabases));
        }
        return super.onCreateOptionsMenu(menu);
    }

       @Override
    protected void onResume() {
        super.onResume();
    	adView.resume();

    	int isGooglePlayServicesAvailable;
   		// Проверка на доступность Google Play Services
    	isGooglePlayServicesAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
    	// Stores a boolean in the shared DbDescrColumns: true only for ConnectionResult.SUCCESS,
    	// false for every other status.
    	DbDescrColumns.GooglePlayServicesAvailable = isGooglePlayServicesAvailable == ConnectionResult.SUCCESS;
    	
   		// Reloading on each resume makes the list show changes made while another screen was in
   		// front.
   		RefreshListDbs();
    }
    
    /**
     * Rebuilds the rows from the cursor (column 0 is the id, column 1 the title) and highlights
     * the row whose id equals DataBaseId, or row 0 if none matches. With ids 4, 7, 9 and
     * DataBaseId 7 the highlight is row 1; after deleting 7, no id matches and row 0 is
     * highlighted.
     */
    private void RefreshListDbs(){
    	menu.clear();
    	long recId;
        int selectedPos = 0;
    	DBAdapter db = new DBAdapter(this);
   		db.open();
    	
    	Cursor dbs = db.getDbs();

        int rowNum = 0;
    	while (rowNum < dbs.getCount()){
    		dbs.moveToPosition(rowNum);
    		recId = dbs.getLong(0);
    		menu.add(new ItemForSelectedAdapter(dbs.getString(1),recId));
    		if (DbDescrColumns.DataBaseId == recId){
    			selectedPos = rowNum;
    		}
    		rowNum++;
    	}
    	dbs.close();
   		db.close();
   		
   		// With an empty list the adapter keeps its earlier position, because there is no row to
   		// point at.
   		if (menu.size() > 0){
      		selectedAdapter.setSelectedPosition(selectedPos);
   		}
   		selectedAdapter.notifyDataSetChanged();

		if (selectedPos >= 0) {
    		  // Scrolling is posted so that it runs after the current main-thread work, once the
    		  // ListView has taken up the changed data.
    		  rlelativelayout1.post(
    				  new Runnable() {
    					  @Override
    					  public void run() {
    					   lvMain.smoothScrollToPosition(selectedAdapter.getSelectedPosition());
    					  }
    			});
		}
    }
    
    /**
     * Loads the columns of the chosen database into DbDescrColumns.DbStructure, then opens the
     * grid only if at least one column is defined; otherwise it shows a short toast and stays
     * here. The id and title are left in DbDescrColumns as the current database.
     */
    private void StartShowDbGridActivity(int position){
   		if (!selectedAdapter.isEmpty()){
   			ItemForSelectedAdapter item = (ItemForSelectedAdapter) selectedAdapter.getItem(position);
   			Intent i = new Intent(this, ShowDbGrid.class);
   			DbDescrColumns.DataBaseId = item.itemLongValue;
  			DbDescrColumns.DataBaseRusName = item.itemTitle;

   	   		FillDbStructure(item.itemLongValue);
	   	  	if (DbDescrColumns.DbStructure.size() > 0){
   	  			startActivity(i);
	   	  	}else{
	 	 	     Toast.makeText(ListDbs.this,getResources().getString(R.string.dbStructureNotDefined),
	 	 	 	 Toast.LENGTH_SHORT).show();
	   	  	}
   		}
    }    
    
    /**
     * Clears every per-database browsing setting in DbDescrColumns (last selection, pending text
     * edit, map column, zoom levels of 17, wait_for), then loads the column list sorted by
     * column_number_sort and then column_rus_name.
     */
    private void FillDbStructure(long dbs_id){
    	DbDescrColumns.DbStructure.clear();
    	DbDescrColumns.isBarcode = false;
    	DbDescrColumns.isBarcodeForTextFields = false;
    	DbDescrColumns.lastSelectedColumn = "";
    	DbDescrColumns.lastSelectedId = 0;
    	DbDescrColumns.lastSelectedColumnRusName = "";
    	DbDescrColumns.lastSelectedValue = "";
    	DbDescrColumns.CorrValuePictureFirstStart = false;
    	DbDescrColumns.StartCorrValueTextFor = DbDescrColumns.START_CORR_VALUE_TEXT_FOR_TEXT;
   	    DbDescrColumns.CorrValueTextToSave = false;
   	    DbDescrColumns.CorrValueTextNewStringValue = "";
   	    DbDescrColumns.CorrValueTextNewLongValue = 0;
   	    DbDescrColumns.wait_for = DbDescrColumns.WAIT_FOR_NOTHING;
   	    DbDescrColumns.NameColumnForLocation = "";
   	    DbDescrColumns.lastZoomForLocation = 17;
   	    DbDescrColumns.lastZoomForLocations = 17;
      	DBAdapter db = new DBAdapter(this);
     	db.open();
    	Cursor c = db.getStructure(dbs_id," order by column_number_sort,column_rus_name",true);
    	int countFields = c.getCount();
    	DbDescrColumn dbDescrColumn;
	  	// Builds one DbDescrColumn for each cursor row, reading each field by its column name, so
	  	// the order of the fields in the query does not matter.
	  	for (int i=0; i<countFields; i++){
	    	c.moveToPosition(i);
	
	    	dbDescrColumn = new DbDescrColumn(	
	    									c.getLong(c.getColumnIndex("_id")),	
		    								c.getString(c.getColumnIndex("column_name")),
                                            c.getLong(c.getColumnIndex("column_type")),
                                            c.getLong(c.getColumnIndex("column_precision")),
                                            c.getString(c.getColumnIndex("column_rus_name")),
                                            c.getLong(c.getColumnIndex("column_number_sort")),
                                            c.getLong(c.getColumnIndex("barcode")),
	    									c.getString(c.getColumnIndex("column_formula"))
	    									) ;
	      	DbDescrColumns.DbStructure.add(dbDescrColumn);
	      	// the first location column is used for the map
	    	if (DbDescrColumns.NameColumnForLocation.length() == 0 
	    			&& dbDescrColumn.column_type == DbDescrColumns.TYPE_COLUMN_LOCATION){
	    		DbDescrColumns.NameColumnForLocation = dbDescrColumn.column_name;
	    	}
	    	if (c.getLong(c.getColumnIndex("barcode")) > 0){
		    	DbDescrColumns.isBarcode= true;   //читаем штрихкоды
		    	if (dbDescrColumn.column_type == DbDescrColumns.TYPE_COLUMN_TEXT){
		    		DbDescrColumns.isBarcodeForTextFields = true;
		    	}
	    	}
    	}
      	c.close();
    	db.close();
   	  	// The grid starts sorted ascending on the first column in sort order; with no columns, the
   	  	// old sort name and type are left as they were.
   	  	DbDescrColumns.column_sort_asc = "ASC";
    	if (DbDescrColumns.DbStructure.size() > 0){
    		DbDescrColumns.column_sort_name = DbDescrColumns.DbStructure.get(0).column_name;
   	 	  	DbDescrColumns.column_sort_type = DbDescrColumns.DbStructure.get(0).column_type;
    	}
  }
    
    /**
     * Unlike the grid, the structure editor opens even when the database has no columns yet, since
     * that is where columns are defined.
     */
    private void StartStructureDbActivity(int position){
      	if (!selectedAdapter.isEmpty()){
   			ItemForSelectedAdapter item = (ItemForSelectedAdapter) selectedAdapter.getItem(position);
   			Intent i = new Intent(this, CorrStructure.class);
   			DbDescrColumns.DataBaseId = item.itemLongValue;
  			DbDescrColumns.DataBaseRusName = item.itemTitle;
  			startActivity(i);
   		}
    }

    private void moveUp (){
      int selectedPos = selectedAdapter.getSelectedPosition();

      // Stops at the first row; pressing up on row 0 leaves the highlight there.
      if (selectedPos > 0){
    	  selectedAdapter.setSelectedPosition(selectedPos-1); 
      }
    }
    
  private void moveDown(){
    int selectedPos = selectedAdapter.getSelectedPosition();
    // Stops at the last row: with three rows and the highlight on row 2, pressing down does
    // nothing.
    if (selectedPos < (menu.size() - 1)){
        selectedAdapter.setSelectedPosition(selectedPos+1);
    }
  }

  @Override
  protected void onPause(){
      // The ad view is paused before the activity pauses and destroyed before the activity is
      // destroyed.
      adView.pause();
      super.onPause();
  }

  @Override
  protected void onDestroy(){
	  adView.destroy();
	  super.onDestroy();
  }

  /**
   * Dispatches button clicks by view id. The new button opens its context menu instead of creating
   * at once, so the user can choose between new and copy.
   */
  public void onClick(View v){

	  int position;
	  if (v.getId() == R.id.btnShow){
		  	if (!selectedAdapter.isEmpty()){
	   		position = selectedAdapter.getSelectedPosition();
				StartShowDbGridActivity(position);
	   		}
	  }else{
		  if (v.getId() == R.id.btnStructure){
			  	if (!selectedAdapter.isEmpty()){
					position = selectedAdapter.getSelectedPosition();
					StartStructureDbActivity(position);
			  	}
		  }else{
			  if (v.getId() == R.id.btnNew){
				  openContextMenu(btnNewDb);
			  }else{
				  if (v.getId() == R.id.btnDel){
					  if (!selectedAdapter.isEmpty()){
	   					position = selectedAdapter.getSelectedPosition();
	   					ItemForSelectedAdapter item = (ItemForSelectedAdapter) selectedAdapter.getItem(position);
 	   					DbDescrColumns.DataBaseId = item.itemLongValue;
	   	    			DbDescrColumns.wait_for = DbDescrColumns.WAIT_FOR_DELETE_DB;
	   	    			showYesNoDialog();
				  	}
				  }else{
					  if (v.getId() == R.id.btnHelp){
						  // The help dialog reads itemForHelp to pick its text, so it is set
						  // before the dialog is shown.
						  DbDescrColumns.itemForHelp = "ListDbs";
						  FragmentManager fragmentManager = getSupportFragmentManager();
						  ShowHelp helpDialog = new ShowHelp();
						  helpDialog.show(fragmentManager, "show help");
				  	  }
				  }
			  }
		  }
	  }
  }
  
  /**
   * The title is picked from wait_for, so every caller sets wait_for before calling; for any other
   * value the dialog has no title set here. The dialog cannot be cancelled, so the user's answer
   * reaches onFinishYesNoDialog.
   */
  private void showYesNoDialog(){
	    FragmentManager fragmentManager = getSupportFragmentManager();
	    YesNoDialogFragment yesnoDialog = new YesNoDialogFragment();
// !! Делаем недоступным "back"
	    yesnoDialog.setCancelable(false);
    	if (DbDescrColumns.wait_for == DbDescrColumns.WAIT_FOR_DELETE_DB){
    		yesnoDialog.setDialogTitle(getResources().getString(R.string.delDatabase));
    	}else{
    		if (DbDescrColumns.wait_for == DbDescrColumns.WAIT_FOR_BACKUP){
  	    		yesnoDialog.setDialogTitle(getResources().getString(R.string.backupDatabases));		
    		}else{
        		if (DbDescrColumns.wait_for == DbDescrColumns.WAIT_FOR_RESTORE){
      	    		yesnoDialog.setDialogTitle(getResources().getString(R.string.restoreDatabases));		
        		}
    		}
    	}
	    yesnoDialog.show(fragmentManager, "yes/no dialog");
	  
  }

  /**
   * Deletes the database whose id is in DataBaseId on a worker thread. The id is left pointing at
   * the deleted row, so the reload after STOP highlights row 0.
   */
  void deleteDataBase(){
	  if (!selectedAdapter.isEmpty()){
		  Thread t = new Thread(new Runnable() {
		      public void run() {
		        try {
	   	       		mHandler.sendEmptyMessage(START_PROGRESSDIALOG);

	   	       		DBAdapter db = new DBAdapter(ListDbs.this);
	   	       		db.open();
	   	       		db.deleteDb(DbDescrColumns.DataBaseId);
	   	       	    db.close();
		        	
			          mHandler.sendEmptyMessage(STOP_PROGRESSDIALOG);
			          
		        } catch (Exception e) {
		        	stopWithError(e);
		        }
		      }
		  });
		  t.start();		
	  }

  }
 
  /**
   * Copies in the direction given by wait_for: backup copies the database file into the app's
   * external files dir, restore copies it back over the live file. Then, on the destination side,
   * every file whose name starts with "photo" is deleted and every "photo" file from the source is
   * copied in, so the destination's photos match the source's.
   */
  void backupRestore(){
	  Thread t = new Thread(new Runnable() {
		      public void run() {
		        try {
		        	returnCode = RETURN_CODE_OK;
		        	boolean isOk = true;
		        	File currentFile = null;
		        	File backupFile = null;
		    	    // The database file is found under Environment.getDataDirectory(), and the
		    	    // backup file lives in the external files dir.
		    	    String currentDBPath = "//data//com.dravolio.dbs2//databases//MyDBs";
		    	    String backupDBPath = "DBs2.db";
		    	    
		   	       	mHandler.sendEmptyMessage(START_PROGRESSDIALOG);

					// getExternalFilesDir(null) can return null when external storage is
					// unavailable, which the check below turns into the SD-card code.
					File sd = getExternalFilesDir(null);
		    	    File data = Environment.getDataDirectory();
		            // If the external files directory is missing or not writable, nothing is copied
		            // and the handler shows the "SD card" toast.
		            if (sd == null || !sd.canWrite()){
		            	isOk = false;
		            	returnCode = RETURN_CODE_SD_CARD_NOT_AVAILABLE;
		            }
		            if (isOk){
		            	currentFile = new File(data, currentDBPath);
		            	backupFile = new File(sd, backupDBPath);
	            		// Restore needs an existing backup file; backup goes ahead even when no
	            		// earlier backup exists.
	            		if (DbDescrColumns.wait_for == DbDescrColumns.WAIT_FOR_RESTORE &&
		            		!backupFile.exists()){
		            		isOk = false;
	            			returnCode = RETURN_CODE_NO_FILE_DBS2DB;
		            	}
		            }
		            
		    	    if (isOk) {
		    	    	if (DbDescrColumns.wait_for == DbDescrColumns.WAIT_FOR_BACKUP){
		    	    		// An old backup is deleted and the media scanner is told of the
		    	    		// removal before the new copy is written.
		    	    		File file = new File(backupFile.toString()); // file to verify
		    	    		if (file.exists()){
		    	    			file.delete();
		    	    			MediaScannerConnection.scanFile(ListDbs.this,new String[]{backupFile.toString()},null,null);
		    	    		}
		    	    	}
		    	    	// Try-with-resources closes both channels even if the copy throws;
		    	    	// transferFrom writes src.size() bytes starting at position 0, and the
		    	    	// FileOutputStream replaces any old contents.
		    	    	try (FileChannel src = new FileInputStream((DbDescrColumns.wait_for == DbDescrColumns.WAIT_FOR_BACKUP?currentFile:backupFile)).getChannel();
		    	             FileChannel dst = new FileOutputStream((DbDescrColumns.wait_for == DbDescrColumns.WAIT_FOR_BACKUP?backupFile:currentFile)).getChannel()){
		    	            dst.transferFrom(src, 0, src.size());
		    	        }
		    	        if (DbDescrColumns.wait_for == DbDescrColumns.WAIT_FOR_BACKUP){
		    	        	MediaScannerConnection.scanFile(ListDbs.this,new String[]{backupFile.toString()},null,null);
		    	        }

		    	        /* сначала удаляем фотки, которые оригиналы */
		    	        String currentPathFilesDir =  getFilesDir().getAbsolutePath();
	   	   	      	    File currentFilesDir = new File(currentPathFilesDir);
	   	   	      	    String[] children;
	   	   	      	    // The delete pass lists the destination: the external dir for backup,
	   	   	      	    // internal files for restore.
	   	   	      	    if (DbDescrColumns.wait_for == DbDescrColumns.WAIT_FOR_BACKUP)	    	    
	   	   	      		  children = sd.list();
	   	   	      	    else
		   	   	      	  children = currentFilesDir.list();
	   	   	      	    
		    	        // Example for backup: with photo1 and photo2 in the external dir and
		    	        // photo2 and photo3 internally, this loop deletes photo1 and photo2, and
		    	        // the next loop copies photo2 and photo3.
		    	        for (int i=0; i<children.length; i++){
	           	    		if (children[i].startsWith("photo")) {
	           	    			File currentFile1;
	           	    			if (DbDescrColumns.wait_for == DbDescrColumns.WAIT_FOR_BACKUP)
	           	    				currentFile1 = new File(sd, children[i]);
	           	    			else
	           	    				currentFile1 = new File(currentPathFilesDir, children[i]);
           	    				if (currentFile1.exists())
           	    					currentFile1.delete();
           	    				if (DbDescrColumns.wait_for == DbDescrColumns.WAIT_FOR_BACKUP)
           	    					MediaScannerConnection.scanFile(ListDbs.this, new String[] {currentFile1.toString()},null, null);
	           	    		} 
						}
		    	        
		    	        /* и копируем фотки, которые копии */
		    	        if (DbDescrColumns.wait_for == DbDescrColumns.WAIT_FOR_BACKUP)
		    	        	children = currentFilesDir.list();
		    	        else
		    	        	children = sd.list();
		    	        
		    	        for (int i=0; i<children.length; i++){
	           	    		if (children[i].startsWith("photo")) {
	           	    			File currentFile1 = new File(currentPathFilesDir, children[i]);
	           	    			File backupFile1 = new File(sd, children[i]);
	           	    			try (FileChannel src1 = new FileInputStream((DbDescrColumns.wait_for == DbDescrColumns.WAIT_FOR_BACKUP?currentFile1:backupFile1)).getChannel();
	           	    	    	     FileChannel dst1 = new FileOutputStream((DbDescrColumns.wait_for == DbDescrColumns.WAIT_FOR_BACKUP?backupFile1:currentFile1)).getChannel()){
	           	    	    		dst1.transferFrom(src1, 0, src1.size());
	           	    	    	}
		    	    			// Only files written to external storage are passed to the media
		    	    			// scanner; internal files are not scanned.
		    	    			if (DbDescrColumns.wait_for == DbDescrColumns.WAIT_FOR_BACKUP)
		    	    				MediaScannerConnection.scanFile(ListDbs.this, new String[] {backupFile1.toString()},null, null);
	           	    		}
		    			}
		    	    }
		    	    
			          // STOP is sent even when a check failed; the handler turns returnCode into
			          // the matching toast.
			          mHandler.sendEmptyMessage(STOP_PROGRESSDIALOG);
			          
		        } catch (Exception e) {
		        	stopWithError(e);
		        }
		      }
		  });
		  t.start();		
  }
  
  // A worker that failed hands its exception's text to the handler, which shows it and closes
  // the progress dialog.
  private void stopWithError(Exception e){
	  // Runs on the worker thread: the message and code are stored before STOP is sent, so the
	  // handler reads them when it shows the toast.
	  DbDescrColumns.textException = e.getMessage();
	  returnCode = RETURN_CODE_ERROR;
	  mHandler.sendEmptyMessage(STOP_PROGRESSDIALOG);
  }

  /**
   * Needs no selected row. The id returned by createDb becomes the current database, so the reload
   * after STOP highlights the new row.
   */
  void createDataBase(){
	  Thread t = new Thread(new Runnable() {
	      public void run() {
	        DBAdapter db = new DBAdapter(ListDbs.this);
	        try {
	        	
	   	       		mHandler.sendEmptyMessage(START_PROGRESSDIALOG);

	   	       		db.open();
	   	       		DbDescrColumns.DataBaseId =  db.createDb();
	   	       		db.close();
	   	       		
		          mHandler.sendEmptyMessage(STOP_PROGRESSDIALOG);
		          
	        } catch (Exception e) {
	        	// Closes the adapter when open or createDb throws, before the error is reported.
	        	db.close();
	        	stopWithError(e);
	        }
	      }
	  });
	  t.start();		
  }

  /**
   * Copies the current database, taken from DataBaseId, on a worker thread, then makes the copy
   * current so it is highlighted after the reload.
   */
  void copyDataBase(){
	  if (!selectedAdapter.isEmpty()){
		  Thread t = new Thread(new Runnable() {
		      public void run() {
		        DBAdapter db = new DBAdapter(ListDbs.this);
		        try {
		        	
		   	       		mHandler.sendEmptyMessage(START_PROGRESSDIALOG);

		   	       		db.open();
			    		long from_dbs_id = DbDescrColumns.DataBaseId;
		   	       		DbDescrColumns.DataBaseId =  db.copyDb(from_dbs_id);
		   	       		db.close();
		   	       		
			          mHandler.sendEmptyMessage(STOP_PROGRESSDIALOG);
			          
		        } catch (Exception e) {
		        	db.close();
		        	stopWithError(e);
		        }
		      }
		  });
		  t.start();		
	  }

  }

	@Override
	public void onFinishYesNoDialog(boolean userSelectedYes) {
		// Yes starts the job named by wait_for, which the STOP handler clears afterwards; No
		// clears wait_for at once so the next dialog starts from nothing.
		if (userSelectedYes){
			if (DbDescrColumns.wait_for == DbDescrColumns.WAIT_FOR_DELETE_DB){
    			deleteDataBase();
    		}else{
    			if (DbDescrColumns.wait_for == DbDescrColumns.WAIT_FOR_BACKUP ||
    				DbDescrColumns.wait_for == DbDescrColumns.WAIT_FOR_RESTORE){
    				backupRestore();
    			}
    		}
		}else{
			DbDescrColumns.wait_for = DbDescrColumns.WAIT_FOR_NOTHING;
		}
	}

}
