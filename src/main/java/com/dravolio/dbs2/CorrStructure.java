/*
 * Shows the field list of one database as an editable grid and writes every change back through
 * DBAdapter. Each data row holds four cells: field name, type, barcode flag and formula. A long
 * press picks an editor by column, the editor reports back through one of the listener methods,
 * and that method chooses the write from the shared static DbDescrColumns.wait_for. The write runs
 * on a worker thread, which sends START and STOP messages to mHandler; on the UI thread the STOP
 * branch updates the cell or reloads the grid, then resets wait_for. Because the callback, the
 * worker and the handler all read wait_for, it must be set before a dialog is shown and stays set
 * until STOP is handled.
 */
package com.dravolio.dbs2;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.Toast;

/**
 * Implements the four dialog listener interfaces so the text, list, yes/no and formula dialogs can
 * report back here; their results travel mostly through static DbDescrColumns fields rather than
 * through the callback arguments.
 */
public class CorrStructure extends FragmentActivity implements CorrValueTextDialog.InputNameDialogListener, SelectValueFromList.SelectValueFromListListener, YesNoDialogFragment.YesNoDialogListener, CorrFormula.CorrFormulaListener {

	HorizontalScrollView horizontalScrollView;
	/**
	 * Cell the user last selected. Clicks set it, RefreshData clears it, and setcolorsToGrid
	 * restores it from nRow/nCol. Worker threads read its DataId and column_name, so it must still
	 * name the edited field when a write starts.
	 */
	private mdbButton correctedCell;
	/**
	 * Holds the most recent warning so both its OK button and onPause can dismiss it.
	 */
	private AlertDialog mAlertDialog;

	private TableLayout tlData, tlHeader;
	private Button btnNameDataBase;

	/**
	 * Built lazily by the first START message and reused for every later save.
	 */
	ProgressDialog mProgressDialog;
	Handler mHandler;

	/**
	 * Message codes the worker threads send to mHandler; STOP also triggers the result handling.
	 */
	final int START_PROGRESSDIALOG = 0;// запустить диалог
	final int STOP_PROGRESSDIALOG = 1;// остановить диалог

	/**
	 * nRow/nCol locate the highlighted cell in the grid, with rows counted from 0 in cursor order.
	 */
	private int nRow = 0;
	private int nCol = 0;
	/**
	 * nMaxRow is the index of the last data row and nMaxCol the last cell index, so
	 * setcolorsToGrid visits cells 0..3 of each row.
	 */
	private int nMaxRow = 0;
	private int nMaxCol = 3;
	
	/**
	 * Kept by RefreshData and checked by insColumn (no more than 20 fields) and delColumn (at
	 * least one must remain).
	 */
	private int countFields = 0;// number of fields in structure
	
	/**
	 * These starting widths are overwritten by RefreshHeader from the screen width before any row
	 * is built.
	 */
	int lRusName = 400, lType = 200, lBarcode = 10, lFormula = 10;// field width

	public CorrStructure() {
		super();

	}

	/**
	 * A plain click only selects. It stores the row's DataId in lastSelectedId so that a later
	 * RefreshData puts the highlight back on the same field.
	 */
	private final OnClickListener onCellClick = new OnClickListener() {
		public void onClick(View v) {
			mdbButton b = (mdbButton) v;
			nRow = b.nRow;
			nCol = b.nCol;
			 
			// Repaints before correctedCell is reassigned; the assignment that follows makes b the
			// selection whatever setcolorsToGrid picked.
			setcolorsToGrid();
			correctedCell = b;
			if (correctedCell != null) {
				DbDescrColumns.lastSelectedId = correctedCell.DataId;
			}

		}
	};

	/**
	 * A long press selects the cell like a click and then opens the editor for its column: 0 edits
	 * the name, 1 the type, 2 toggles the barcode flag, 3 edits the formula. The flags set for
	 * each dialog are read again by the matching onFinish callback.
	 */
	private final OnLongClickListener onCellLongClick = new OnLongClickListener() {
		public boolean onLongClick(View v) {
			mdbButton b = (mdbButton) v;
			nRow = b.nRow;
			nCol = b.nCol;
			 
			setcolorsToGrid();
			correctedCell = b;

			// The row is needed so the type cell of the same field can be found by tag.
			TableRow tr = (TableRow) correctedCell.getParent();

			FragmentManager fm = getSupportFragmentManager();

			if (correctedCell.nCol == 0) {
				// Prepares the shared text-dialog state. CorrValueTextToSave starts false, so
				// onFinishInputDialog only writes if the dialog reports a save.
				DbDescrColumns.StartCorrValueTextFor = DbDescrColumns.START_CORR_VALUE_TEXT_FOR_TEXT;
				DbDescrColumns.CorrValueTextToSave = false;
				DbDescrColumns.wait_for = DbDescrColumns.WAIT_FOR_STRUCTURE_UPDATE_COLUMN_RUS_NAME;
				DbDescrColumns.lastSelectedValue = (String) correctedCell.getText();
				DbDescrColumns.CorrValueTextForStructure = true;
				CorrValueTextDialog editNameDialog = new CorrValueTextDialog();
				editNameDialog.setCancelable(false);
				editNameDialog.setDialogTitle(getResources().getString(R.string.nameField));
				editNameDialog.show(fm, "input dialog");
			} else if (correctedCell.nCol == 1) {
				boolean isOk = true;

				// Cleared first so a value from an earlier field is never left over when this
				// field is not numeric or the lookup fails.
				DbDescrColumns.calcColumnUsingField = "";
				// Integer and real columns (1 and 2) can appear in formulas. calcColumnUsingField receives the
				// formulas that use this field and is empty if there are none.
				if (correctedCell.column_type == DbDescrColumns.TYPE_COLUMN_INTEGER || correctedCell.column_type == DbDescrColumns.TYPE_COLUMN_REAL) {
					DBAdapter db = null;
					try {
						db = new DBAdapter(CorrStructure.this);
						db.open();

						DbDescrColumns.calcColumnUsingField = db.checkIsFieldInAnyFormula(correctedCell.column_name, DbDescrColumns.DataBaseId);

						db.close();
					} catch (Exception e) {
						// On a lookup failure the type dialog is not opened at all.
						Toast.makeText(CorrStructure.this, e.getMessage(), Toast.LENGTH_LONG).show();
						isOk = false;
					} finally {
						if (db != null) {
							db.close();
						}
					}

				}

				if (isOk) {
					DbDescrColumns.CorrValueTextToSave = false;
					DbDescrColumns.wait_for = DbDescrColumns.WAIT_FOR_STRUCTURE_UPDATE_COLUMN_TYPE;
					// The current type and precision go into shared fields; updateValue later
					// passes them to updateStructureColumnType together with the newly chosen
					// type.
					DbDescrColumns.lastSelectedColumnType = correctedCell.column_type;
					DbDescrColumns.lastSelectedColumnPrecision = correctedCell.column_precision;
					SelectValueFromList article = new SelectValueFromList();
					article.show(fm, "select type of column dialog");
				}
			} else if (correctedCell.nCol == 2) {
				// Tags are set as Integer objects in RefreshData, and findViewWithTag matches them
				// with equals, so the autoboxed 1 finds the type cell.
				mdbButton btnTip = (mdbButton) tr.findViewWithTag(1); // type cell of the same row
				// Only text fields can carry the barcode flag; long presses on this cell for any
				// other type do nothing.
				if (btnTip.column_type == DbDescrColumns.TYPE_COLUMN_TEXT) {
					// The new value is the opposite of the cell's current flag; the handler copies
					// it into the cell only after the write succeeds.
					DbDescrColumns.NewBooleanValueForStructure = !correctedCell.dataBoolean_1;
					updateColumnbarcode();
				}
			}
			
			// Formula editing opens only for calculated-type fields. The stored formula
			// (dataString_1) and its display form (dataString_2) are handed to the dialog through
			// shared fields.
			if (correctedCell.nCol == 3) {
				mdbButton btnTip = (mdbButton) tr.findViewWithTag(1);
				if (btnTip.column_type == DbDescrColumns.TYPE_COLUMN_CALC) {
					
					DbDescrColumns.CorrValueTextToSave = false;
					DbDescrColumns.wait_for = DbDescrColumns.WAIT_FOR_STRUCTURE_UPDATE_COLUMN_FORMULA;
					
					DbDescrColumns.lastSelectedColumnFormula = correctedCell.dataString_1;
					DbDescrColumns.lastSelectedColumnFormulaRus = correctedCell.dataString_2;
					 
					CorrFormula articleResult = new CorrFormula();
					articleResult.show(fm, "corr formula dialog");
					
				}
			}
			// Reports the long press as not consumed.
			return false;
		}
	};

	/**
	 * Saves the toggled barcode flag on a worker thread. The screen is locked to its current
	 * orientation while the write runs, and the finally block releases it back to the sensor.
	 */
	void updateColumnbarcode() {
		 
		DbDescrColumns.wait_for = DbDescrColumns.WAIT_FOR_STRUCTURE_UPDATE_COLUMN_BARCODE;

		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					int currentOrientation = getResources().getConfiguration().orientation;
					if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					} else if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					} else {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
					}

					// The progress dialog is shown before the database is opened, so the user sees
					// the wait for the whole write.
					mHandler.sendEmptyMessage(START_PROGRESSDIALOG);

					DBAdapter db = new DBAdapter(CorrStructure.this);
					db.open();
					// Stored as 1 when the new flag is true and 0 otherwise.
					db.updateStructureColumnBarcode(correctedCell.DataId, !DbDescrColumns.NewBooleanValueForStructure ? 0 : 1);
					db.close();

					mHandler.sendEmptyMessage(STOP_PROGRESSDIALOG);

				} catch (Exception e) {

					 
					// On failure wait_for is cleared before STOP, so the handler skips the barcode
					// branch and the icon keeps its old state.
					DbDescrColumns.wait_for = DbDescrColumns.WAIT_FOR_NOTHING;

					mHandler.sendEmptyMessage(STOP_PROGRESSDIALOG);

				} finally {

					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

				}
			}
		});
		t.start();

	}

	/**
	 * The answer comes back through onFinishYesNoDialog, which acts only while wait_for is
	 * WAIT_FOR_STRUCTURE_DEL_FIELD.
	 */
	private void showYesNoDialog() {
		FragmentManager fm = getSupportFragmentManager();
		YesNoDialogFragment yesnoDialog = new YesNoDialogFragment();
		yesnoDialog.setCancelable(false);
		yesnoDialog.setDialogTitle(getResources().getString(R.string.confirmation));
		yesnoDialog.show(fm, "yes/no dialog");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.corr_structure);

		tlData = (TableLayout) findViewById(R.id.table);
		tlHeader = (TableLayout) findViewById(R.id.tlHeader);

		btnNameDataBase = (Button) findViewById(R.id.btnNameDataBase);

		horizontalScrollView = (HorizontalScrollView) findViewById(R.id.horizontalView);

		ActionBar actionBar = getActionBar();
		// The title and the name button both show DataBaseRusName, which the rename branch of the
		// handler keeps current.
		actionBar.setTitle(getResources().getString(R.string.databaseStructure) + " \"" + DbDescrColumns.DataBaseRusName + "\"");

		btnNameDataBase.setText(DbDescrColumns.DataBaseRusName);

		// The header is built first because it sets the column widths that RefreshData uses for
		// every data row.
		RefreshHeader();

		RefreshData();

		// ----------------------------------------
		// -----------message for progressdialog---
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Runs on the UI thread, so it may touch views that the worker threads must not.
				switch (msg.what) {
				case START_PROGRESSDIALOG:
					if (mProgressDialog == null) {
						mProgressDialog = new ProgressDialog(CorrStructure.this, ProgressDialog.THEME_DEVICE_DEFAULT_DARK);

						mProgressDialog.setTitle(getResources().getString(R.string.wait));
						mProgressDialog.setMessage(getResources().getString(R.string.savingInDatabase));

					}
					mProgressDialog.show();
					break;
				case STOP_PROGRESSDIALOG:
					// Выключаем ProgressDialog
					if (mProgressDialog != null) {
						mProgressDialog.dismiss();

						StringBuilder sb = new StringBuilder();

						// Name and database-rename failures are caught first, so the old text
						// stays on screen and only the error is shown.
						if (DbDescrColumns.codeReturn == DbDescrColumns.SOMETHING_IS_WRONG && (DbDescrColumns.wait_for == DbDescrColumns.WAIT_FOR_STRUCTURE_UPDATE_COLUMN_RUS_NAME || DbDescrColumns.wait_for == DbDescrColumns.WAIT_FOR_STRUCTURE_UPDATE_NAME_DB)) {
							// a failed rename keeps the old name
							showWarning(getResources().getString(R.string.error), DbDescrColumns.textException);
						} else if (DbDescrColumns.wait_for == DbDescrColumns.WAIT_FOR_STRUCTURE_UPDATE_COLUMN_RUS_NAME) {
							// edit column name
							if (correctedCell != null) {
								correctedCell.setText(DbDescrColumns.CorrValueTextNewStringValue);
							}
						} else if (DbDescrColumns.wait_for == DbDescrColumns.WAIT_FOR_STRUCTURE_UPDATE_COLUMN_TYPE) {
							// edit column type
							if (DbDescrColumns.codeReturn == DbDescrColumns.SOMETHING_IS_WRONG) {
								showWarning(getResources().getString(R.string.error), DbDescrColumns.textException);
							} else {
								// A type change reloads the whole grid because the type also
								// decides the formula cell's icon and which editors a long press
								// opens.
								RefreshData();
							}
						} else if (DbDescrColumns.wait_for == DbDescrColumns.WAIT_FOR_STRUCTURE_UPDATE_COLUMN_FORMULA) {
							// update formula
							if (DbDescrColumns.codeReturn == DbDescrColumns.SOMETHING_IS_WRONG) {
								sb.append(getResources().getString(R.string.wrongFormula));
								sb.append(":\n");
								sb.append(DbDescrColumns.textException);
								showWarning(getResources().getString(R.string.error), sb.toString());
							} else {
								if (correctedCell != null) {
									// Keeping the saved formula on the cell means reopening the
									// editor starts from the new text without a reload.
									correctedCell.dataString_1 = DbDescrColumns.lastSelectedColumnFormula;
									correctedCell.dataString_2 = DbDescrColumns.lastSelectedColumnFormulaRus;
								}
							}
						} else if (DbDescrColumns.wait_for == DbDescrColumns.WAIT_FOR_STRUCTURE_UPDATE_NAME_DB) {
							// edit name database
							btnNameDataBase.setText(DbDescrColumns.CorrValueTextNewStringValue);
							// The static name is updated too, so the next rename dialog started by
							// onClickName opens with the new name.
							DbDescrColumns.DataBaseRusName = DbDescrColumns.CorrValueTextNewStringValue;
						} else if (DbDescrColumns.wait_for == DbDescrColumns.WAIT_FOR_STRUCTURE_ADD_FIELD || DbDescrColumns.wait_for == DbDescrColumns.WAIT_FOR_STRUCTURE_DEL_FIELD || DbDescrColumns.wait_for == DbDescrColumns.WAIT_FOR_STRUCTURE_UPDATE_NUMBER_SORT) {
							// table structure was updated, so we must refresh the
							// data
							if (DbDescrColumns.codeReturn == DbDescrColumns.SOMETHING_IS_WRONG) {
								showWarning(getResources().getString(R.string.error), DbDescrColumns.textException);
							}
							// Reloads even after a failure so the grid matches the database;
							// lastSelectedId, set by insertColumn or moveColumn, decides which row
							// is highlighted.
							RefreshData();
						} else if (DbDescrColumns.wait_for == DbDescrColumns.WAIT_FOR_STRUCTURE_UPDATE_COLUMN_BARCODE) {
							// змінено ознаку штриху
							if (correctedCell != null) {
								correctedCell.dataBoolean_1 = DbDescrColumns.NewBooleanValueForStructure;
								if (DbDescrColumns.NewBooleanValueForStructure) {
									correctedCell.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_input_add, 0, 0, 0);
								} else {
									correctedCell.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
								}
							}
						}
					}
					// Every STOP ends the pending operation here, whatever branch ran.
					DbDescrColumns.wait_for = DbDescrColumns.WAIT_FOR_NOTHING;
					break;
				}
			}
		};

	}

	/**
	 * Builds a non-cancelable warning with one OK button; each call replaces the reference in
	 * mAlertDialog.
	 */
	public void showWarning(String title, String message) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		alertDialogBuilder.setTitle(title).setMessage(message);

		alertDialogBuilder.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if (mAlertDialog != null) {
					mAlertDialog.dismiss();
				}
			}
		});

		mAlertDialog = alertDialogBuilder.create();
		mAlertDialog.show();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Dismissing the open warning on pause keeps it from outliving the visible activity.
		if (mAlertDialog != null) {
			mAlertDialog.dismiss();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (tlHeader != null) {
			tlHeader.removeAllViews();
		}
		RefreshHeader();
		RefreshData();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.corr_structure, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Both menu items go through the same checks as the on-screen New and Delete buttons.
		if (item.getItemId() == R.id.mnuNewRecord)// add column
		{
			insColumn();

		} else if (item.getItemId() == R.id.mnuDeleteRecord)// delete column
		{
			delColumn();
		}
		return super.onOptionsItemSelected(item);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	/**
	 * Opens the text dialog for the database name; the result goes through onFinishInputDialog to
	 * updateValue with wait_for set to UPDATE_NAME_DB.
	 */
	public void onClickName(View v) {

		DbDescrColumns.StartCorrValueTextFor = DbDescrColumns.START_CORR_VALUE_TEXT_FOR_TEXT;
		DbDescrColumns.CorrValueTextToSave = false;
		DbDescrColumns.wait_for = DbDescrColumns.WAIT_FOR_STRUCTURE_UPDATE_NAME_DB;
		DbDescrColumns.lastSelectedValue = DbDescrColumns.DataBaseRusName;
		DbDescrColumns.CorrValueTextForStructure = true;
		FragmentManager fm = getSupportFragmentManager();
		CorrValueTextDialog editNameDialog = new CorrValueTextDialog();
		editNameDialog.setCancelable(false);
		editNameDialog.setDialogTitle(getResources().getString(R.string.nameDataBase));
		editNameDialog.show(fm, "input dialog");

	}

	/**
	 * Builds the single header row and fixes the four column widths for all data rows. Header
	 * cells get no click listeners, so they cannot be selected or edited.
	 */
	private void RefreshHeader() {
		int widthOfScreenPx;
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		widthOfScreenPx = dm.widthPixels;
		
		// Integer division runs first, so any remainder goes to the name column. For a 1080 px
		// screen: 1080/100 = 10, so type = 250, barcode = 180, formula = 180 and name = 1080 - 610
		// = 470.
		lType = widthOfScreenPx / 100 * 25;
		lBarcode = widthOfScreenPx / 100 * 18;
		lFormula = widthOfScreenPx / 100 * 18;
		lRusName = widthOfScreenPx - lType - lBarcode - lFormula;

		TableRow tr = new TableRow(this);

		tr.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		mdbButton btnRusName = new mdbButton(this);

		btnRusName.nCol = 0;
		btnRusName.column_name = "column_rus_name";

		btnRusName.setText(getResources().getString(R.string.field));

		btnRusName.setBackgroundColor(Color.LTGRAY);

		btnRusName.setHeight(DbDescrColumns.COLUMN_WIDTH / 5);

		btnRusName.setGravity(Gravity.CENTER);

		btnRusName.setHorizontalFadingEdgeEnabled(true);

		tr.addView(btnRusName);

		// After addView the button carries TableRow layout params, a subclass of
		// LinearLayout.LayoutParams, so the cast holds and the in-place width change takes effect
		// at the next layout.
		LinearLayout.LayoutParams llRusName = (LinearLayout.LayoutParams) btnRusName.getLayoutParams();
		llRusName.width = lRusName;
		llRusName.height = LinearLayout.LayoutParams.MATCH_PARENT;
		llRusName.setMargins(1, 1, 1, 1);

		mdbButton btnType = new mdbButton(this);

		btnType.nCol = 1;
		btnType.column_name = "column_type";
		btnType.setText(getResources().getString(R.string.type));

		btnType.setBackgroundColor(Color.LTGRAY);

		btnType.setHeight(DbDescrColumns.COLUMN_WIDTH / 5);

		btnType.setGravity(Gravity.CENTER);

		btnType.setHorizontalFadingEdgeEnabled(true);

		tr.addView(btnType);

		LinearLayout.LayoutParams llType = (LinearLayout.LayoutParams) btnType.getLayoutParams();
		llType.width = lType;
		llType.height = LinearLayout.LayoutParams.MATCH_PARENT;
		llType.setMargins(1, 1, 1, 1);

		mdbButton btnCol3 = new mdbButton(this );

		btnCol3.nCol = 2;
		btnCol3.column_name = "column_barcode";

		btnCol3.setBackgroundColor(Color.LTGRAY);

		btnCol3.setHeight(DbDescrColumns.COLUMN_WIDTH / 5);

		btnCol3.setGravity(Gravity.CENTER);

		btnCol3.setHorizontalFadingEdgeEnabled(true);

		// The barcode header shows only an icon, no text.
		btnCol3.setCompoundDrawablesWithIntrinsicBounds(R.drawable.barcode_ico, 0, 0, 0);

		tr.addView(btnCol3);

		LinearLayout.LayoutParams llCol3 = (LinearLayout.LayoutParams) btnCol3.getLayoutParams();
		llCol3.width = lBarcode;
		llCol3.height = LinearLayout.LayoutParams.MATCH_PARENT;
		llCol3.setMargins(1, 1, 1, 1);

		mdbButton btnCol4 = new mdbButton(this );

		btnCol4.nCol = 3;
		btnCol4.column_name = "column_formula";
		btnCol4.setText(getResources().getString(R.string.btnFormula));
		btnCol4.setTypeface(null, Typeface.BOLD_ITALIC) ;
		
		
		btnCol4.setBackgroundColor(Color.LTGRAY);

		btnCol4.setHeight(DbDescrColumns.COLUMN_WIDTH / 5);

		btnCol4.setGravity(Gravity.CENTER);

		btnCol4.setHorizontalFadingEdgeEnabled(true);

		tr.addView(btnCol4);

		LinearLayout.LayoutParams llCol4 = (LinearLayout.LayoutParams) btnCol4.getLayoutParams();
		llCol4.width = lFormula;
		llCol4.height = LinearLayout.LayoutParams.MATCH_PARENT;
		llCol4.setMargins(1, 1, 1, 1);

		tlHeader.addView(tr, new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
	}

	/**
	 * Rebuilds all data rows from the structure query, ordered by column_number_sort and then by
	 * name. The row whose _id matches lastSelectedId becomes nRow (0 if none matches) while nCol
	 * keeps its value; setcolorsToGrid at the end then sets correctedCell to that cell. An empty
	 * cursor leaves the table empty, nMaxRow 0 and correctedCell null.
	 */
	private void RefreshData() {

		// Cleared because the old buttons are about to be removed; setcolorsToGrid picks the new
		// selection.
		this.correctedCell = null;

		DBAdapter db = new DBAdapter(this);
		db.open();

		Cursor c = db.getStructure(DbDescrColumns.DataBaseId, " order by column_number_sort,column_rus_name", true);

		 

		nMaxRow = 0;

		nRow = 0;

		tlData.removeAllViews();
		countFields = 0;

		for (int i = 0; i < c.getCount(); i++) {
			c.moveToPosition(i);

			long id = c.getLong(c.getColumnIndex("_id"));

			if (id == DbDescrColumns.lastSelectedId) {
				nRow = i;

			}

			long column_type = c.getLong(c.getColumnIndex("column_type"));
			long column_precision = c.getLong(c.getColumnIndex("column_precision"));

			long barcode = c.getLong(c.getColumnIndex("barcode"));
			// Any non-zero stored value counts as a set barcode flag.
			boolean bcolumn_barcode= barcode ==0? false:true;

			TableRow tr = new TableRow(this);
			// The row's view id is the field's database id, cast to int.
			tr.setId((int) id);
			tr.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

			String s = "";

			nMaxRow = i;

			mdbButton btnRusName = new mdbButton(this);
			btnRusName.nRow = i;
			btnRusName.nCol = 0;
			// Tags 0 to 3 mirror nCol so findViewWithTag can reach a given cell of a row.
			btnRusName.setTag(Integer.valueOf(0));
			btnRusName.DataId = id;// Id in table
			btnRusName.column_name = c.getString(c.getColumnIndex("column_name"));
			btnRusName.column_type = column_type;

			s = c.getString(c.getColumnIndex("column_rus_name"));
			btnRusName.setText(s);
			s = "";

			btnRusName.setTextSize(15);
			btnRusName.setGravity(Gravity.LEFT);

			btnRusName.setOnClickListener(onCellClick);
			btnRusName.setOnLongClickListener(onCellLongClick);

			tr.addView(btnRusName);

			LinearLayout.LayoutParams llRusName = (LinearLayout.LayoutParams) btnRusName.getLayoutParams();
			llRusName.height = LinearLayout.LayoutParams.MATCH_PARENT;
			llRusName.width = lRusName;
			llRusName.setMargins(1, 1, 1, 1);

			mdbButton btnTip = new mdbButton(this);
			btnTip.nRow = i;
			btnTip.nCol = 1;
			btnTip.setTag(Integer.valueOf(1));
			btnTip.DataId = id;// Id in table
			btnTip.column_type = column_type;
			btnTip.column_precision = column_precision;
			btnTip.column_name = c.getString(c.getColumnIndex("column_name"));

			// A type code outside the listed ones shows a blank label.
			switch ((int) column_type) {
			case DbDescrColumns.TYPE_COLUMN_TEXT:
				s = getResources().getString(R.string.typeText);
				break;
			case DbDescrColumns.TYPE_COLUMN_INTEGER:
				s = getResources().getString(R.string.typeInteger);
				break;
			case DbDescrColumns.TYPE_COLUMN_REAL:
				s = getResources().getString(R.string.typeReal);
				break;
			case DbDescrColumns.TYPE_COLUMN_DATE:
				s = getResources().getString(R.string.typeDate);
				break;
			case DbDescrColumns.TYPE_COLUMN_PHOTO:
				s = getResources().getString(R.string.typePhoto);
				break;
			case DbDescrColumns.TYPE_COLUMN_CALC:
				s = getResources().getString(R.string.typeCalc);
				break;
			case DbDescrColumns.TYPE_COLUMN_FILE:
				s = getResources().getString(R.string.typeFile);
				break;
			case DbDescrColumns.TYPE_COLUMN_EMAIL:
				s = getResources().getString(R.string.typeEmail);
				break;
			case DbDescrColumns.TYPE_COLUMN_PHONE_NUMBER:
				s = getResources().getString(R.string.typePhoneNumber);
				break;
			case DbDescrColumns.TYPE_COLUMN_LOCATION:
				s = getResources().getString(R.string.typeLocation);
				break;
			case DbDescrColumns.TYPE_COLUMN_WEB_SITE:
				s = getResources().getString(R.string.typeWebsite);
				break;
			case DbDescrColumns.TYPE_COLUMN_BOOLEAN:
				s = getResources().getString(R.string.typeBoolean);
				break;
			default:
				s = "";
			}

			btnTip.setText(s);
			btnTip.setTextSize(15);
			btnTip.setGravity(Gravity.CENTER);

			btnTip.setOnClickListener(onCellClick);
			btnTip.setOnLongClickListener(onCellLongClick);

			tr.addView(btnTip);

			LinearLayout.LayoutParams llType = (LinearLayout.LayoutParams) btnTip.getLayoutParams();
			llType.height = LinearLayout.LayoutParams.MATCH_PARENT;
			llType.width = lType;
			llType.setMargins(1, 1, 1, 1);

			mdbButton btnBarcode = new mdbButton(this);
			btnBarcode.nRow = i;
			btnBarcode.nCol = 2;
			btnBarcode.setTag(Integer.valueOf(2));
			// Id in table
			btnBarcode.DataId = id;
			btnBarcode.column_name = c.getString(c.getColumnIndex("column_name"));
			btnBarcode.column_type = column_type;
		 
			btnBarcode.dataBoolean_1 = bcolumn_barcode;
			if (bcolumn_barcode) {btnBarcode.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_input_add, 0, 0, 0);}else{btnBarcode.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);}

			btnBarcode.setOnClickListener(onCellClick);
			btnBarcode.setOnLongClickListener(onCellLongClick);

			tr.addView(btnBarcode);

			LinearLayout.LayoutParams llBarcode = (LinearLayout.LayoutParams) btnBarcode.getLayoutParams();
			llBarcode.height = LinearLayout.LayoutParams.MATCH_PARENT;
			llBarcode.width = lBarcode;
			llBarcode.setMargins(1, 1, 1, 1);

			
			
			mdbButton btnFormula = new mdbButton(this);
			btnFormula.nRow = i;
			btnFormula.nCol = 3;
			btnFormula.setTag(Integer.valueOf(3));
			// Id in table
			btnFormula.DataId = id;
			btnFormula.column_name = c.getString(c.getColumnIndex("column_name"));
			btnFormula.column_type = column_type;
			// The formula and its display form are loaded for every row, but the editor only opens
			// for calculated fields.
			btnFormula.dataString_1 = c.getString(c.getColumnIndex("column_formula"));
			btnFormula.dataString_2 = c.getString(c.getColumnIndex("column_formula_rus"));

			 
			// Calculated fields get an edit icon on the formula cell so editable formulas stand
			// out.
			if (column_type == DbDescrColumns.TYPE_COLUMN_CALC) {btnFormula.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_menu_edit, 0, 0, 0);} else{btnFormula.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);}

			btnFormula.setOnClickListener(onCellClick);
			btnFormula.setOnLongClickListener(onCellLongClick);

			tr.addView(btnFormula);

			LinearLayout.LayoutParams llFormula = (LinearLayout.LayoutParams) btnFormula.getLayoutParams();
			llFormula.height = LinearLayout.LayoutParams.MATCH_PARENT;
			llFormula.width = lFormula;
			llFormula.setMargins(1, 1, 1, 1);

			tlData.addView(tr, new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

			// Counts only rows actually built, so it equals the number of fields in the cursor.
			countFields++;

		}

		

		c.close();
		db.close();

		// focus the selected cell
		horizontalScrollView.post(new Runnable() {
			@Override
	        public void run() {
				if (correctedCell != null) {
					correctedCell.setFocusable(true);
					correctedCell.setFocusableInTouchMode(true);
					correctedCell.requestFocus();

				}
	        }
		});

		// This call also chooses correctedCell again, from nRow and nCol.
		setcolorsToGrid();
	}

	/**
	 * First step of adding a field. The chain runs: name dialog, onFinishInputDialog, type list,
	 * onFinishSelValueFromList, insertColumn. At 20 fields only a toast is shown and wait_for is
	 * left unchanged.
	 */
	void insColumn() {
		// добавление самой колонки в тблицу будет в onFinishSelValueFromList

		if (countFields >= 20) {
			Toast.makeText(this, getResources().getString(R.string.noToAddField), Toast.LENGTH_LONG).show();

		} else {

			DbDescrColumns.wait_for = DbDescrColumns.WAIT_FOR_STRUCTURE_ADD_FIELD;
			DbDescrColumns.StartCorrValueTextFor = DbDescrColumns.START_CORR_VALUE_TEXT_FOR_TEXT; // Добавляем колонку
			DbDescrColumns.CorrValueTextToSave = false;
			DbDescrColumns.lastSelectedValue = "";
			DbDescrColumns.CorrValueTextForStructure = true;
			FragmentManager fm = getSupportFragmentManager();
			CorrValueTextDialog editNameDialog = new CorrValueTextDialog();
			editNameDialog.setCancelable(false);
			editNameDialog.setDialogTitle(getResources().getString(R.string.inputNameField));
			editNameDialog.show(fm, "input dialog");

			return;
		}

	}

	/**
	 * Adds the field on a worker thread using the entered name, the chosen type code and the
	 * shared precision. codeReturn is reset to OK before the write so the handler never sees an
	 * earlier failure.
	 */
	void insertColumn() {

		Thread t = new Thread(new Runnable() {
			public void run() {
				DBAdapter db = new DBAdapter(CorrStructure.this);
				try {

					int currentOrientation = getResources().getConfiguration().orientation;
					if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					} else if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					} else {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
					}

					DbDescrColumns.codeReturn = DbDescrColumns.OK;
					mHandler.sendEmptyMessage(START_PROGRESSDIALOG);

					db.open();

					long id = db.addStructureColumn(DbDescrColumns.DataBaseId, DbDescrColumns.CorrValueTextNewStringValue,
							DbDescrColumns.CorrValueTextNewLongValue, DbDescrColumns.lastSelectedColumnPrecision);

					db.close();

					// The new id is made the selection, so the reload after STOP highlights the
					// added field.
					DbDescrColumns.lastSelectedId = id;

					mHandler.sendEmptyMessage(STOP_PROGRESSDIALOG);

				} catch (Exception e) {
					// On failure the message is kept in textException, and the handler shows it
					// before reloading the grid.
					db.close();
					DbDescrColumns.codeReturn = DbDescrColumns.SOMETHING_IS_WRONG;
					DbDescrColumns.textException = e.getMessage();
					mHandler.sendEmptyMessage(STOP_PROGRESSDIALOG);
				} finally {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

				}
			}
		});
		t.start();

	}

	/**
	 * Checks whether the selected field may be deleted, then asks for confirmation. With one field
	 * or fewer only a toast is shown. Numeric fields used by any formula are refused, with a
	 * warning that lists the formulas.
	 */
	void delColumn() {
		if (countFields <= 1) {
			Toast.makeText(this, getResources().getString(R.string.noToDeletingFirstField), Toast.LENGTH_LONG).show();
		} else {
			// Удаление самой колонки в тблицу будет в onFinishYesNoDialog
			boolean isOk = true;
			DbDescrColumns.calcColumnUsingField = "";
			if (correctedCell.column_type == DbDescrColumns.TYPE_COLUMN_INTEGER || correctedCell.column_type == DbDescrColumns.TYPE_COLUMN_REAL) {
				DBAdapter db = null;
				try {
					db = new DBAdapter(CorrStructure.this);
					db.open();

					DbDescrColumns.calcColumnUsingField = db.checkIsFieldInAnyFormula(correctedCell.column_name, DbDescrColumns.DataBaseId);
				} catch (Exception e) {
					Toast.makeText(CorrStructure.this, e.getMessage(), Toast.LENGTH_LONG).show();
					isOk = false;
				} finally {
					if (db != null) {
						db.close();
					}
				}

				// A numeric field named in any formula cannot be deleted. calcColumnUsingField lists those
				// formulas.
				if (DbDescrColumns.calcColumnUsingField.length() > 0) {
					String s = getResources().getString(R.string.field_used_in_formula);
					showWarning(getResources().getString(R.string.error), s + "\n" + DbDescrColumns.calcColumnUsingField);
					isOk = false;
				}

			}

			if (isOk) {
				// wait_for is set only on the path that opens the confirmation, so a later answer
				// cannot be applied to a refused delete.
				DbDescrColumns.wait_for = DbDescrColumns.WAIT_FOR_STRUCTURE_DEL_FIELD;
				showYesNoDialog();
			}
		}
	}

	/**
	 * Deletes the selected field on a worker thread using its row id, its column_name and the
	 * current database id; nothing runs when no cell is selected.
	 */
	void deleteColumn() {

		if (correctedCell != null) {

			Thread t = new Thread(new Runnable() {
				public void run() {
					try {

						int currentOrientation = getResources().getConfiguration().orientation;
						if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
						} else if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						} else {
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
						}

						DbDescrColumns.codeReturn = DbDescrColumns.OK;
						mHandler.sendEmptyMessage(START_PROGRESSDIALOG);

						// ----------------------------

						DBAdapter db = new DBAdapter(CorrStructure.this);
						db.open();

						db.delStructureColumn(correctedCell.DataId, correctedCell.column_name,  DbDescrColumns.DataBaseId);

						db.close();

						// ----------------------------
						mHandler.sendEmptyMessage(STOP_PROGRESSDIALOG);

					} catch (Exception e) {
						DbDescrColumns.codeReturn = DbDescrColumns.SOMETHING_IS_WRONG;
						DbDescrColumns.textException = e.getMessage();
						mHandler.sendEmptyMessage(STOP_PROGRESSDIALOG);
					} finally {

						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

					}
				}
			});
			t.start();

		}
	}

	/**
	 * Moves the selected field one step in the sort order; corrStructureMoveUpDown is 0 for up and
	 * 1 for down, set by onClick. lastSelectedId keeps the moved field highlighted after the
	 * reload.
	 */
	void moveColumn() {

		if (correctedCell != null) {

			DbDescrColumns.lastSelectedId = correctedCell.DataId;
			DbDescrColumns.wait_for = DbDescrColumns.WAIT_FOR_STRUCTURE_UPDATE_NUMBER_SORT;

			Thread t = new Thread(new Runnable() {
				public void run() {
					try {

						int currentOrientation = getResources().getConfiguration().orientation;
						if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
						} else if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						} else {
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
						}

						DbDescrColumns.codeReturn = DbDescrColumns.OK;
						mHandler.sendEmptyMessage(START_PROGRESSDIALOG);

						// ----------------------------

						DBAdapter db = new DBAdapter(CorrStructure.this);
						db.open();

						db.moveStructureColumn(correctedCell.DataId, DbDescrColumns.corrStructureMoveUpDown, DbDescrColumns.DataBaseId);

						db.close();

						// ----------------------------
						mHandler.sendEmptyMessage(STOP_PROGRESSDIALOG);

					} catch (Exception e) {
						DbDescrColumns.codeReturn = DbDescrColumns.SOMETHING_IS_WRONG;
						DbDescrColumns.textException = e.getMessage();
						mHandler.sendEmptyMessage(STOP_PROGRESSDIALOG);
					} finally {

						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

					}
				}
			});
			t.start();

		}
	}

	/**
	 * Repaints rows 0..nMaxRow and cells 0..nMaxCol. The selected cell gets a green background and
	 * red text, the rest of its row cyan with red text, and every other row white with black text.
	 * It stops at the first missing row, which covers an empty table. For nRow = 2, nCol = 1: row
	 * 2 cell 1 is green, row 2 cells 0, 2 and 3 are cyan, all other rows are white.
	 */
	private void setcolorsToGrid() {
		for (int i = 0; i <= nMaxRow; i++) {
			TableRow currentRow = (TableRow) tlData.getChildAt(i);

			if (currentRow == null) {
				break;
			} else {
				for (int j = 0; j <= nMaxCol; j++) {

					mdbButton b = (mdbButton) currentRow.getChildAt(j);

					if (b != null) {
						 
						if (i == nRow) {
							if (j == nCol) {
								b.setBackgroundColor(Color.GREEN);// устанавливаем текущую(в обработке) в зеленый
								b.setTextColor(Color.RED);// шрифт тоже красным
								// Only fills an empty selection, which is how RefreshData gets
								// correctedCell back after clearing it.
								if (correctedCell == null) {
									correctedCell = b;
								}
							} else {
								b.setBackgroundColor(Color.CYAN);// остальные ячейки строки в циан
								b.setTextColor(Color.RED);

							}
						} else {
							b.setBackgroundColor(Color.WHITE);
							b.setTextColor(Color.BLACK);
						}

					}

				}
			}
		}

	}

	/**
	 * A yes starts the delete, and a no cancels it, but only while a delete is pending; answers
	 * for any other wait_for value are ignored.
	 */
	@Override
	public void onFinishYesNoDialog(boolean state) {
		if (state) {
			if (DbDescrColumns.wait_for == DbDescrColumns.WAIT_FOR_STRUCTURE_DEL_FIELD) {
				deleteColumn();
			}
		} else {
			if (DbDescrColumns.wait_for == DbDescrColumns.WAIT_FOR_STRUCTURE_DEL_FIELD) {
				DbDescrColumns.wait_for = DbDescrColumns.WAIT_FOR_NOTHING;
			}
		}

	}

	/**
	 * Called when the type list closes. If the list reports a save, the chosen code becomes
	 * CorrValueTextNewLongValue and either changes the selected field's type or finishes adding a
	 * new field. Otherwise the pending operation is cancelled.
	 */
	@Override
	public void onFinishSelValueFromList(String stringValue, long longValue) {

		if (DbDescrColumns.CorrValueTextToSave) {
			DbDescrColumns.CorrValueTextNewLongValue = longValue;
			if (DbDescrColumns.wait_for == DbDescrColumns.WAIT_FOR_STRUCTURE_UPDATE_COLUMN_TYPE) {
				updateValue();

			} else if (DbDescrColumns.wait_for == DbDescrColumns.WAIT_FOR_STRUCTURE_ADD_FIELD) {
				insertColumn();
			}
		} else {
			DbDescrColumns.wait_for = DbDescrColumns.WAIT_FOR_NOTHING;
		}

	}

	/**
	 * Called when the text dialog closes. Renames are written at once. When adding a field, the
	 * name is kept and the type list is opened next.
	 */
	@Override
	public void onFinishInputDialog() {

		if (DbDescrColumns.CorrValueTextToSave) {
			// Edit column name- CorrValueTextNewStringValue

			if (DbDescrColumns.wait_for == DbDescrColumns.WAIT_FOR_STRUCTURE_UPDATE_COLUMN_RUS_NAME || DbDescrColumns.wait_for == DbDescrColumns.WAIT_FOR_STRUCTURE_UPDATE_NAME_DB) {
				updateValue();
			} else if (DbDescrColumns.wait_for == DbDescrColumns.WAIT_FOR_STRUCTURE_ADD_FIELD) {// Add column "CorrValueTextNewStringValue", after choose type and execute insertColumn()
				// Cleared so the following type list starts from no save; the zeroed type and
				// precision give the new field no previous values.
				DbDescrColumns.CorrValueTextToSave = false;
				DbDescrColumns.lastSelectedColumnType = 0L;
				DbDescrColumns.lastSelectedColumnPrecision = 0L;

				FragmentManager fm = getSupportFragmentManager();
				SelectValueFromList article = new SelectValueFromList();
				article.setCancelable(false);
				article.show(fm, "select type of column dialog");
			}
		} else {
			// Cancelling the text dialog ends the pending operation here, because no worker will
			// send STOP.
			DbDescrColumns.wait_for = DbDescrColumns.WAIT_FOR_NOTHING;
		}

	}

	/**
	 * Single writer for type, database name, field name and formula changes, chosen by wait_for.
	 * It does nothing when no cell is selected, database renames included. The type and formula
	 * writes return an error text, and a non-empty result is reported as a failure.
	 */
	void updateValue() {

		if (correctedCell != null) {

			Thread t = new Thread(new Runnable() {
				public void run() {
					DBAdapter db = new DBAdapter(CorrStructure.this);
					try {

						int currentOrientation = getResources().getConfiguration().orientation;
						if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
						} else if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						} else {
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
						}

						mHandler.sendEmptyMessage(START_PROGRESSDIALOG);

						// ----------------------------

						db.open();

						// Status is reset inside the worker so the handler only reports errors
						// from this write.
						DbDescrColumns.codeReturn = DbDescrColumns.OK;
						DbDescrColumns.textException = "";

						String exceptionText = "";

						// перевіримо чи правильно задана формула 

						if (DbDescrColumns.wait_for == DbDescrColumns.WAIT_FOR_STRUCTURE_UPDATE_COLUMN_TYPE) {
							exceptionText = db.updateStructureColumnType(correctedCell.DataId, DbDescrColumns.CorrValueTextNewLongValue,
									correctedCell.column_name,  DbDescrColumns.DataBaseId,DbDescrColumns.lastSelectedColumnType,DbDescrColumns.lastSelectedColumnPrecision);
						} else if (DbDescrColumns.wait_for == DbDescrColumns.WAIT_FOR_STRUCTURE_UPDATE_NAME_DB) {
							db.updateDb(DbDescrColumns.DataBaseId, DbDescrColumns.CorrValueTextNewStringValue);
						} else if (DbDescrColumns.wait_for == DbDescrColumns.WAIT_FOR_STRUCTURE_UPDATE_COLUMN_RUS_NAME) {
							db.updateStructureColumnRusName(correctedCell.DataId, DbDescrColumns.CorrValueTextNewStringValue);
						} else if (DbDescrColumns.wait_for == DbDescrColumns.WAIT_FOR_STRUCTURE_UPDATE_COLUMN_FORMULA) {
							exceptionText = db.updateStructureColumnFormula(correctedCell.DataId,correctedCell.column_name,  DbDescrColumns.DataBaseId, DbDescrColumns.lastSelectedColumnFormula, DbDescrColumns.lastSelectedColumnFormulaRus);
						} 

						db.close();

						// An empty string means the write succeeded; any text becomes the message
						// shown by the handler.
						if (exceptionText.length() > 0) {
							DbDescrColumns.codeReturn = DbDescrColumns.SOMETHING_IS_WRONG;// was error
							DbDescrColumns.textException = exceptionText;
							 
						}

						// ----------------------------

					} catch (Exception e) {

						db.close();
						DbDescrColumns.codeReturn = DbDescrColumns.SOMETHING_IS_WRONG;// was error
						DbDescrColumns.textException = e.getMessage();
						// The return still runs the finally block, so STOP is sent and the
						// orientation is released after a failure as well.
						return;

					} finally {

						mHandler.sendEmptyMessage(STOP_PROGRESSDIALOG);
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

					}
				}
			});
			t.start();

		}
	}

	/**
	 * Handles the on-screen buttons by view id; Up and Down set the shared direction before
	 * moveColumn reads it.
	 */
	public void onClick(View v) {
		if (v.getId() == R.id.btnHelp) {
			// Display the help page 
			DbDescrColumns.itemForHelp = "StructureDb";
			FragmentManager fm = getSupportFragmentManager();
			ShowHelp showHelp = new ShowHelp();

			showHelp.show(fm, "show help");
			
		} else if (v.getId() == R.id.btnDel) {
			delColumn();
		} else if (v.getId() == R.id.btnNew) {
			insColumn();
		} else if (v.getId() == R.id.btnUp) {
			DbDescrColumns.corrStructureMoveUpDown = 0;
			moveColumn();
		} else if (v.getId() == R.id.btnDown) {
			DbDescrColumns.corrStructureMoveUpDown = 1;
			moveColumn();
		}

	}

	/**
	 * Called when the formula editor closes. updateValue reads the formula from
	 * lastSelectedColumnFormula and lastSelectedColumnFormulaRus, not from these arguments, and on
	 * cancel the pending operation is cleared.
	 */
	@Override
	public void onFinishCorrFormula(String formula, String formula_rus) {
		 
		if (DbDescrColumns.CorrValueTextToSave) {
			// update formula.....
			updateValue();
		} else {
			DbDescrColumns.wait_for = DbDescrColumns.WAIT_FOR_NOTHING;
		}
		
	}

}
