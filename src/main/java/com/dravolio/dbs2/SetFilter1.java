/*
 * Builds a full-screen dialog that lets the user set a filter on every column of the shared
 * DbDescrColumns.DbStructure list. FillTable builds a header row, then one row per column, plus
 * day, month and year rows for each date column; each row holds a title, a sign button (tag 2), an
 * optional scan button (tag 7) and a value widget (tag 3). Click listeners and TextValueWatcher
 * change only the views, and saveFilter copies the views back into the column_where_* fields.
 * Scanning and date input leave the dialog and come back through onEndScanning and onEndInputDate,
 * which read DbDescrColumns.savedIdForSetFilter and rebuild the table. The Set button saves, tells
 * the host activity through SetFilterDialogListener, and dismisses.
 */
package com.dravolio.dbs2;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

public class SetFilter1 extends DialogFragment {


    //region declaration
    TableLayout table;
    HorizontalScrollView horizontalScrollView;
    Button btnSet;
    Button btnClearFilter;
    /**
     * Column widths in pixels for the title, sign, scan and value cells. FillTable recomputes them
     * from the screen width on every rebuild, so header and data rows share the same widths.
     */
    int lTitle;
    int lSign;
    int lScan;
    int lValue;
    /**
     * Number of data rows in the table, counted by addRowToTable. saveFilter walks children
     * 1..nFilterColumns because child 0 is the header row.
     */
    int nFilterColumns = 0;

    /**
     * Static, so every instance shares it. It is set through setDialogTitle and applied in
     * onCreateView.
     */
    static String dialogTitle;
    /**
     * Size of DbStructure, taken in onCreateView. FillTable and the clear button loop over every
     * column up to it.
     */
    int countFields = 0;

    /**
     * The scan and date buttons of the row whose id equals savedIdForSetFilter. addRowToTable
     * records them so FillTable's posted runnable can focus one after a rebuild. FillTable resets
     * both to null first.
     */
    mdbButton btnScan1 = null;
    mdbButton btnDate1 = null;
    //endregion

    //region set and save
    public void setDialogTitle(String title) {
        dialogTitle = title;
    }

    /**
     * Saves the typed values before leaving the dialog. onEndScanning rebuilds the table from the
     * structure without saving, so anything unsaved would be lost.
     */
    private void StartScanning() {
        saveFilter();

        // Records that this scan was started from the filter dialog.
        DbDescrColumns.scanStartFrom = DbDescrColumns.SCAN_START_FROM_SET_FILTER; // from SetFilter dialog

        IntentIntegrator scanIntegrator = new IntentIntegrator(getActivity());
        scanIntegrator.initiateScan();
    }


    /**
     * -1 is Activity.RESULT_OK, so a cancelled scan changes nothing. The scanned text becomes the
     * value of the column stored in savedIdForSetFilter, and its sign is left as it was. The
     * rebuild then shows the new value and moves focus back to that row.
     */
    public void onEndScanning(int requestCode, int resultCode, Intent intent) {
        if (resultCode == -1) {
            IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
            if (scanningResult != null) {
                DbDescrColumns.DbStructure.get(DbDescrColumns.savedIdForSetFilter).column_where_value = scanningResult.getContents();

                table.removeAllViews();
                FillTable();

            }

        }
    }

    /**
     * Called when the date input started by onBtnDateListener returns. The view state is saved
     * first, so the rebuild at the end keeps it.
     */
    public void onEndInputDate() {

        saveFilter();
        DbDescrColumn columnDescr = DbDescrColumns.DbStructure.get( DbDescrColumns.savedIdForSetFilter );
        // The new value is read from DbDescrColumns.CorrValueTextNewStringValue. Only the
        // whole-date value and sign change; the day, month and year fields stay as they are.
        columnDescr.column_where_value = DbDescrColumns.CorrValueTextNewStringValue;
        // Keeps the sign consistent with the value. An empty value drops any sign other than "=",
        // so a ">" becomes "" while "=" stays. A non-empty value with a blank sign gets "=".
        if (columnDescr.column_where_value.length() == 0) {
            if (columnDescr.column_where_sign.length() > 0 && columnDescr.column_where_sign
                    .compareToIgnoreCase("=") != 0) {
                columnDescr.column_where_sign = "";
            }
        } else {
            if (columnDescr.column_where_sign.trim().length() == 0) {
                columnDescr.column_where_sign = "=";
            }
        }

        table.removeAllViews();
        FillTable();

    }


    //endregion

    // region set filter fragment

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated into container. table and horizontalScrollView must be assigned before
        // FillTable runs, because FillTable adds rows to the first and posts to the second.
        View view = inflater.inflate(R.layout.set_filter1, container);

        table = (TableLayout) view.findViewById(R.id.table);
        horizontalScrollView = (HorizontalScrollView) view.findViewById(R.id.horizontalView);
        countFields = DbDescrColumns.DbStructure.size();   // all columns of our table (not only for display on the screen)

        // Fills the rows from the current structure, so a filter set earlier shows again when the
        // dialog reopens.
        FillTable();

        btnSet = (Button) view.findViewById(R.id.btnSet);
        btnSet.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The rows must be saved before notifying the host; otherwise the activity would
                // read the filter without the latest edits.
                saveFilter();

                // The host activity must implement SetFilterDialogListener, or this cast throws.
                SetFilterDialogListener activity = (SetFilterDialogListener) getActivity();
                activity.onFinishSetFilterDialog();

                CancelDialog();
            }
        });

        btnClearFilter = (Button) view.findViewById(R.id.btnClearFilter);
        btnClearFilter.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // recover structure to state of no filter
                for (int i = 0; i < countFields; i++) {
                    DbDescrColumns.DbStructure.get(i).column_where_sign = "";
                    DbDescrColumns.DbStructure.get(i).column_where_value = "";

                    DbDescrColumns.DbStructure.get(i).column_where_date_day_sign = "";
                    DbDescrColumns.DbStructure.get(i).column_where_date_day_value = 0;
                    DbDescrColumns.DbStructure.get(i).column_where_date_month_sign = "";
                    DbDescrColumns.DbStructure.get(i).column_where_date_month_value = 0;
                    DbDescrColumns.DbStructure.get(i).column_where_date_year_sign = "";
                    DbDescrColumns.DbStructure.get(i).column_where_date_year_value = 0;

                }

                // recover gui to state of no filter, saveFilter is not needed
                table.removeAllViews();
                // The table is rebuilt without saveFilter, because saving would copy the old view
                // contents back over the cleared structure. Setting -1 stops FillTable's posted
                // runnable from focusing any row.
                DbDescrColumns.savedIdForSetFilter = -1; // for focus
                FillTable();

            }
        });

        Button btnHelp = (Button) view.findViewById(R.id.btnHelp);
        btnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // This assumes the host activity is a ShowDbGrid.
                ShowDbGrid activity = (ShowDbGrid) getActivity();
                activity.startShowHelpForSetFilter();

            }
        });

        // The title comes from the static dialogTitle, which must be set through setDialogTitle
        // before the view is created.
        getDialog().setTitle(dialogTitle);

        return view;
    }

    /**
     * Attached only to scan buttons of text columns with column_barcode > 0. The row's column
     * index goes into savedIdForSetFilter so that onEndScanning knows which column gets the
     * scanned value.
     */
    private final View.OnClickListener onBtnScanListener = new View.OnClickListener() {
        public void onClick(View v) {

            mdbButton btn = ((mdbButton) v);
            DbDescrColumns.savedIdForSetFilter = (int) btn.DataId;

            StartScanning();

        }
    };

    /**
     * Stores which column is being edited and its displayed date text, in dd.MM.yyyy form or
     * empty, then asks the host to open its date dialog. The result comes back through
     * onEndInputDate.
     */
    private final View.OnClickListener onBtnDateListener = new View.OnClickListener() {
        public void onClick(View v) {

            mdbButton btnDate = ((mdbButton) v);
            DbDescrColumns.savedIdForSetFilter = (int) btnDate.DataId;

            DbDescrColumns.lastSelectedValue = btnDate.getText().toString();
            ((ShowDbGrid) getActivity()).startInputDateDialogForSetFilter();
        }
    };

    /**
     * Cycles a yes/no value: "" -> "0" (No) -> "1" (Yes) -> "". The sign follows, as "=" for both
     * values and "" for none. Any other stored value, such as "Y", matches no branch, so all three
     * strings stay empty and the cell resets. Only the views change; saveFilter later writes
     * dataString_1 and the sign into the structure.
     */
    private final View.OnClickListener onBtnBooleanListener = new View.OnClickListener() {
        public void onClick(View v) {

            TableRow tr = (TableRow) v.getParent();
            mdbButton btn = ((mdbButton) v);
            // The sign button is found by tag 2 within the same row as the clicked value button.
            mdbButton btnsign = (mdbButton) tr.findViewWithTag(2);

            String newValueString = "";
            String newTextValue = "";
            String newTextSign = "";

            String backupValue = btn.dataString_1;
            String backupText = (String) btn.getText();
            String backupTextSign = (String) btnsign.getText();

            // cycle the value: empty -> "0" (No) -> "1" (Yes) -> empty
            // and set the displayed text and the sign accordingly
            if (backupValue.trim().length() == 0) { // is null
                newValueString = "0";
                newTextValue = getResources().getString(R.string.btnNo);
                newTextSign = "=";
            } else if (backupValue.trim().compareTo("0") == 0) {
                newValueString = "1";
                newTextValue = getResources().getString(R.string.btnYes);
                newTextSign = "=";
            } else if (backupValue.trim().compareTo("1") == 0) { // going back to null
                newValueString = "";
                newTextValue = "";
                newTextSign = "";
            }

            btn.setText(newTextValue); // the text that we shall display in box
            btn.dataString_1 = newValueString;
            btnsign.setText(newTextSign); // our sign

            DbDescrColumns.savedIdForSetFilter = (int) btn.DataId;

        }
    };

    /**
     * Cycles the comparison sign of the row: "" -> "=" -> ">" -> "<" and then back. Number
     * columns, real columns and date day/month/year rows default an empty editor to "0". The
     * whole-date row (dataInt_1 == 0) uses the date button as its value widget. Boolean rows
     * ignore the click, and text-like columns only show a toast, so their sign can't be changed
     * here.
     */
    private final View.OnClickListener onBtnSignListener = new View.OnClickListener() {
        public void onClick(View v) {
            EditText txtValue = null;

            mdbButton btnSign = (mdbButton) v;
            TableRow tr = (TableRow) btnSign.getParent(); // row includes sign and value
            DbDescrColumn columnDescr = DbDescrColumns.DbStructure.get((int) btnSign.DataId);  // to description row
            mdbButton btnDate = null;

            if (columnDescr.column_type != DbDescrColumns.TYPE_COLUMN_BOOLEAN) { // not on Yes/no
                // A whole-date row keeps its value in a button; date part rows and number rows
                // keep it in an EditText. Both carry tag 3.
                if (columnDescr.column_type == DbDescrColumns.TYPE_COLUMN_DATE && btnSign.dataInt_1 == 0) { // for day, month, year can use ONLY txt field
                    btnDate = (mdbButton) tr.findViewWithTag(3); // value is stored with tag 3
                } else {
                    txtValue = (EditText) tr.findViewWithTag(3); // value is stored with tag 3
                }

                String currentValue = ""; // for number value 0 or ""
                String currentTextValue = "";

                if (columnDescr.column_type == DbDescrColumns.TYPE_COLUMN_INTEGER || columnDescr.column_type == DbDescrColumns.TYPE_COLUMN_REAL || columnDescr.column_type == DbDescrColumns.TYPE_COLUMN_DATE) {
                    //
                } else {
                    // other types have no = < >
                    Toast.makeText(getActivity(), getResources().getString(R.string.onlyContains),
                            Toast.LENGTH_SHORT).show();
                    return;
                }

                // case for numbers
                String currentTextSign = (String) btnSign.getText();

                if (columnDescr.column_type == DbDescrColumns.TYPE_COLUMN_INTEGER || columnDescr.column_type == DbDescrColumns.TYPE_COLUMN_REAL) {

                    currentValue = "0";
                    currentTextValue = txtValue.getText().toString().trim();

                } else if (columnDescr.column_type == DbDescrColumns.TYPE_COLUMN_DATE && btnSign.dataInt_1 == 0) {

                    // The whole-date row has no numeric default, so an empty date stays empty when
                    // a sign is chosen.
                    currentValue = ""; // for root part i.e. date
                    currentTextValue = btnDate.getText().toString().trim();

                } else if (columnDescr.column_type == DbDescrColumns.TYPE_COLUMN_DATE && btnSign.dataInt_1 > 0) {

                    currentValue = "0";
                    currentTextValue = txtValue.getText().toString().trim();
                }


                // начинается цикл
                if (currentTextSign.length() == 0) { // undefined

                    // Filling "0" after setting "=" lets TextValueWatcher see a value with a sign
                    // already present, so it leaves the sign alone.
                    btnSign.setText("=");

                    if (currentTextValue.length() == 0) {
                        // берем значение по умолчанию
                        if (columnDescr.column_type == DbDescrColumns.TYPE_COLUMN_INTEGER || columnDescr.column_type == DbDescrColumns.TYPE_COLUMN_REAL) {
                            txtValue.setText(currentValue);
                        } else if (columnDescr.column_type == DbDescrColumns.TYPE_COLUMN_DATE && btnSign.dataInt_1 == 0) {
                            btnDate.setText(currentValue);
                        } else if (columnDescr.column_type == DbDescrColumns.TYPE_COLUMN_DATE && btnSign.dataInt_1 > 0) {
                            txtValue.setText(currentValue);
                        }
                    }

                } else if (currentTextSign.compareTo("=") == 0) {

                    btnSign.setText(">");

                    if (currentTextValue.length() == 0) {
                        // берем значение по умолчанию

                        if (columnDescr.column_type == DbDescrColumns.TYPE_COLUMN_INTEGER || columnDescr.column_type == DbDescrColumns.TYPE_COLUMN_REAL || columnDescr.column_type == DbDescrColumns.TYPE_COLUMN_DATE && btnSign.dataInt_1 > 0) {
                            txtValue.setText(currentValue);
                        }
                    }

                } else if (currentTextSign.compareTo(">") == 0) {

                    // An empty whole-date row skips "<" and returns to undefined. A date that has
                    // been chosen goes on to "<".
                    if (columnDescr.column_type == DbDescrColumns.TYPE_COLUMN_DATE && btnSign.dataInt_1 == 0 && currentTextValue.length() == 0) { // it's for date, we have  >< = and undefined
                        btnSign.setText("");  // back to undefined

                    } else {

                        btnSign.setText("<");

                        if (currentTextValue.length() == 0) {
                            // берем значение по умолчанию

                            if (columnDescr.column_type == DbDescrColumns.TYPE_COLUMN_INTEGER || columnDescr.column_type == DbDescrColumns.TYPE_COLUMN_REAL || columnDescr.column_type == DbDescrColumns.TYPE_COLUMN_DATE && btnSign.dataInt_1 > 0) {
                                txtValue.setText(currentValue);
                            }

                        }
                    }

                } else if (currentTextSign.compareTo("<") == 0) {

                    // The whole-date row always leaves "<" by clearing both the sign and the
                    // chosen date, including the stored yyyyMMdd in dataString_1.
                    if (!(columnDescr.column_type == DbDescrColumns.TYPE_COLUMN_INTEGER || columnDescr.column_type == DbDescrColumns.TYPE_COLUMN_REAL || (columnDescr.column_type == DbDescrColumns.TYPE_COLUMN_DATE && btnSign.dataInt_1 > 0))) {
                        if (columnDescr.column_type == DbDescrColumns.TYPE_COLUMN_DATE && btnSign.dataInt_1 == 0) {
                            // it's for date only, we have  >< = and undefined
                            btnSign.setText("");  // back to undefined
                            btnDate.setText(""); // back to undefined
                            btnDate.dataString_1 = ""; // back to undefined
                        } else {
                            btnSign.setText("");  // back to undefined
                        }

                    } else {

                        // For numbers, "<" ends the cycle only when the value is empty or still
                        // the default. For example, an integer row goes "" -> "=" with "0", then
                        // ">", then "<", then back to "" with an empty editor. If the user typed
                        // 5, "<" goes back to "=" instead, so the number is kept.
                        if (currentTextValue.length() == 0 || currentTextValue.compareTo(currentValue) == 0) { // value is empty or equal to the default value
                            btnSign.setText(""); // back to undefined
                            txtValue.setText("");
                        } else {
                            btnSign.setText("="); // переход назад
                        }
                    }

                }

            }
        }
    };

    /**
     * Copies every data row back into DbStructure. This relies on the table layout FillTable
     * builds: child 0 is the header, and children 1..nFilterColumns are data rows holding a tag 2
     * sign button whose DataId is the column index and whose dataInt_1 is the date part.
     */
    public void saveFilter() {
        for (int i = 1; i <= nFilterColumns; i++) {
            // tags: 3 - for the value field, 2 - for the button with sign: < > =
            TableRow tr = (TableRow) table.getChildAt(i);   // foreach row in table

            mdbButton mbtnSign = (mdbButton) tr.findViewWithTag(2); // obtain datapart
            int columnNumber = (int) mbtnSign.DataId;               //  its index in grid
            String signForDb = mbtnSign.getText().toString();       // get text in this

            String cellValue = "";  // поле где показываем значение
            // The whole-date and boolean rows store their real value in dataString_1, such as
            // yyyyMMdd or "0"/"1". Their displayed text (dd.MM.yyyy, Yes/No) is not read.
            if (DbDescrColumns.DbStructure.get(columnNumber).column_type == DbDescrColumns.TYPE_COLUMN_DATE && mbtnSign.dataInt_1 == 0) {
                mdbButton mbtnValue = (mdbButton) tr.findViewWithTag(3);
                cellValue = mbtnValue.dataString_1;  // (!) not text ,but value
            } else if (DbDescrColumns.DbStructure.get(columnNumber).column_type == DbDescrColumns.TYPE_COLUMN_BOOLEAN) { // YES NO, take value from the button
                mdbButton mbtnValue = (mdbButton) tr.findViewWithTag(3);
                cellValue = mbtnValue.dataString_1;  // (!) not text ,but value
            } else { // number and text, and date parts, take text from editor
                EditText dtValue = (EditText) tr.findViewWithTag(3);
                cellValue = dtValue.getText().toString().trim();
            }

            // Date part rows go into the day, month or year fields as ints. Empty or non-numeric
            // text fails to parse and leaves 0, and addRowToTable shows 0 as an empty editor. For
            // example, "07" in the day row stores 7 with its sign.
            if (DbDescrColumns.DbStructure.get(columnNumber).column_type == DbDescrColumns.TYPE_COLUMN_DATE && mbtnSign.dataInt_1 > 0) { // it is a part of date
                int numeric = 0;
                try {
                    numeric = Integer.parseInt(cellValue);
                } catch (NumberFormatException e) {
                }

                // we store numeric value of cellValue directly in the structure
                if (mbtnSign.dataInt_1 == 1) {
                    DbDescrColumns.DbStructure.get(columnNumber).column_where_date_day_value = numeric;
                    DbDescrColumns.DbStructure.get(columnNumber).column_where_date_day_sign = signForDb;
                } else if (mbtnSign.dataInt_1 == 2) {
                    DbDescrColumns.DbStructure.get(columnNumber).column_where_date_month_value = numeric;
                    DbDescrColumns.DbStructure.get(columnNumber).column_where_date_month_sign = signForDb;
                } else if (mbtnSign.dataInt_1 == 3) {
                    DbDescrColumns.DbStructure.get(columnNumber).column_where_date_year_value = numeric;
                    DbDescrColumns.DbStructure.get(columnNumber).column_where_date_year_sign = signForDb;
                }
            } else {
                // Other rows store the value in upper case, so "abc" is saved and later shown as
                // "ABC".
                DbDescrColumns.DbStructure.get(columnNumber).column_where_value = cellValue.toUpperCase();
                DbDescrColumns.DbStructure.get(columnNumber).column_where_sign = signForDb;
            }
        }
    }

    /**
     * Implemented by the host activity. The Set button calls it after saveFilter has written the
     * filter into DbStructure.
     */
    public interface SetFilterDialogListener {
        void onFinishSetFilterDialog();
    }

    @Override
    public void onStart() {
        super.onStart();

        // getDialog() is null when the fragment is not shown as a dialog. Otherwise the window is
        // stretched to the full width and height of the screen.
        if (getDialog() != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;

            getDialog().getWindow().setLayout(width, height);
        }
    }

    /**
     * datapart 0 builds the row for the whole value; 1, 2 and 3 build the day, month and year rows
     * of a date column. id is the index in DbStructure. The listeners and saveFilter find the
     * row's views by tag (1 title, 2 sign, 7 scan, 3 value) and read the column index and part
     * back from the sign button.
     */
    private void addRowToTable(int datapart, int id) // fields from the structure - id - index in structure
    {
        DbDescrColumn colDescrip = DbDescrColumns.DbStructure.get(id);

        // create a new row
        TableRow tr = new TableRow(getActivity());
        tr.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // field
        EditText eTxt = new EditText(getActivity());
        eTxt.setTag(1);
        // The title is the column name, with the part in parentheses for date part rows, for
        // example "name (day)".
        StringBuilder fillColn = new StringBuilder();
        fillColn.append(colDescrip.column_rus_name);
        if (datapart > 0) {
            fillColn.append(" (");
            if (datapart == 1) {
                fillColn.append(getResources().getString(R.string.day));
            } else if (datapart == 2) {
                fillColn.append(getResources().getString(R.string.month));
            } else if (datapart == 3) {
                fillColn.append(getResources().getString(R.string.year));
            }
            fillColn.append(")");
        }

        eTxt.setText(fillColn.toString());
        eTxt.setBackgroundColor(Color.rgb(145, 249, 155));
        eTxt.setWidth(lTitle);
        eTxt.setTextSize(15.0f);
        eTxt.setGravity(Gravity.LEFT);
        // Not focusable, so the title cell shows the name but can't be edited.
        eTxt.setFocusable(false);
        tr.addView(eTxt);
        // The cast works because TableRow gives its children TableRow.LayoutParams, which extends
        // LinearLayout.LayoutParams. The params exist only after addView.
        LinearLayout.LayoutParams lParams1 = (LinearLayout.LayoutParams) eTxt.getLayoutParams();
        lParams1.height = ViewGroup.LayoutParams.MATCH_PARENT;
        lParams1.setMargins(1, 1, 1, 1);
        lParams1.weight = 0; // not change

        mdbButton btnSign = new mdbButton(getActivity());
        // The listeners and saveFilter read DataId and dataInt_1 to find the column and the date
        // part this sign belongs to.
        btnSign.DataId = id;
        btnSign.dataInt_1 = datapart;
        btnSign.setTag(2);
        btnSign.setBackgroundColor(Color.CYAN);

        if (datapart == 0) {
            btnSign.setText(colDescrip.column_where_sign); // for root element only
        } else if (datapart == 1) {
            btnSign.setText(colDescrip.column_where_date_day_sign);
        } else if (datapart == 2) {
            btnSign.setText(colDescrip.column_where_date_month_sign);
        } else if (datapart == 3) {
            btnSign.setText(colDescrip.column_where_date_year_sign);
        }
        btnSign.dataInt_1 = datapart;

        btnSign.setOnClickListener(onBtnSignListener);
        btnSign.setWidth(lSign);
        btnSign.setTextSize(22.0f);
        btnSign.setGravity(Gravity.CENTER);
        tr.addView(btnSign);
        LinearLayout.LayoutParams lParams11 = (LinearLayout.LayoutParams) btnSign.getLayoutParams();
        lParams11.height = ViewGroup.LayoutParams.MATCH_PARENT;
        lParams11.setMargins(1, 1, 1, 1);
        lParams11.weight = 0; // not change


        // When the flag is on, every row gets a scan cell so that the columns line up with the
        // header. Only text columns with column_barcode > 0 get the icon and the click listener;
        // other rows get an empty cell.
        if (DbDescrColumns.isBarcodeForTextFields)  // Scanner  makes sense to Text fields
        {
            mdbButton mbtnScan = new mdbButton(getActivity());
            mbtnScan.DataId = id;
            mbtnScan.setTag(7); // unique
            mbtnScan.setBackgroundColor(Color.CYAN);

            mbtnScan.setWidth(lScan);

            mbtnScan.setGravity(Gravity.CENTER);

            if (colDescrip.column_type == DbDescrColumns.TYPE_COLUMN_TEXT && colDescrip.column_barcode > 0)
            {
                mbtnScan.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.barcode_ico, 0);
                mbtnScan.setOnClickListener(onBtnScanListener);

            } // else nothing

            tr.addView(mbtnScan);
            LinearLayout.LayoutParams lParams12 = (LinearLayout.LayoutParams) mbtnScan.getLayoutParams();
            lParams12.height = ViewGroup.LayoutParams.MATCH_PARENT;
            lParams12.setMargins(1, 1, 1, 1);
            lParams12.weight = 0; // not change

            // For a date column this matches all four rows, so the last one, the year row, is
            // kept.
            if (DbDescrColumns.savedIdForSetFilter == id) {  // if row id == mbtnScan.DataId (reset focus after rotating)
                btnScan1 = mbtnScan;
            }

        }

        // create an element for input
        if (colDescrip.column_type == DbDescrColumns.TYPE_COLUMN_DATE && datapart == 0) { // date is represented with a date button
            mdbButton btnDate = new mdbButton(getActivity());
            btnDate.DataId = id;
            btnDate.setTag(3);
            btnDate.setBackgroundColor(Color.WHITE);
            btnDate.setGravity(Gravity.CENTER);
            btnDate.setOnClickListener(onBtnDateListener);

            if (colDescrip.column_where_sign.trim().length() > 0) {
                // The date is shown only when a sign is set and the value has exactly 8 characters
                // in the form yyyyMMdd. Characters 6-8 become the day, 4-6 the month and 0-4 the
                // year, giving dd.MM.yyyy.
                if (colDescrip.column_where_value.length() == 8) { // yyyyMMdd shown as dd.MM.yyyy
                    btnDate.setText(colDescrip.column_where_value.substring(6, 8) + "." + colDescrip.column_where_value.substring(4, 6) + "." + colDescrip.column_where_value.substring(0, 4));
                    btnDate.dataString_1 = colDescrip.column_where_value;
                }
            }

            tr.addView(btnDate);
            LinearLayout.LayoutParams lParams12 = (LinearLayout.LayoutParams) btnDate.getLayoutParams();
            lParams12.height = ViewGroup.LayoutParams.MATCH_PARENT;
            lParams12.setMargins(1, 1, 1, 1);
            lParams12.weight = 0; // not change

            if (DbDescrColumns.savedIdForSetFilter == id) {  // if row id == btnDate.DataId (reset focus after rotating)
                btnDate1 = btnDate;
            }
        } else if (colDescrip.column_type == DbDescrColumns.TYPE_COLUMN_BOOLEAN) { // yes no in input filter situation

            mdbButton btnBoolean = new mdbButton(getActivity());

            btnBoolean.DataId = id;
            btnBoolean.setTag(3);
            btnBoolean.setBackgroundColor(Color.WHITE);
            btnBoolean.setGravity(Gravity.CENTER);
            btnBoolean.setOnClickListener(onBtnBooleanListener);

            btnBoolean.dataString_1 = colDescrip.column_where_value; // get value

            // Any value other than "" and "0" shows as Yes, matching the boolean listener, which
            // treats "1" as Yes.
            if (colDescrip.column_where_value.trim().length() == 0) { // is null
                btnBoolean.setText(""); // came null as ""
            } else if (colDescrip.column_where_value.trim().compareTo("0") == 0) {
                btnBoolean.setText(getResources().getString(R.string.btnNo));
            } else {

                btnBoolean.setText(getResources().getString(R.string.btnYes));

            }

            tr.addView(btnBoolean);

            LinearLayout.LayoutParams lParams12 = (LinearLayout.LayoutParams) btnBoolean.getLayoutParams();
            lParams12.height = ViewGroup.LayoutParams.MATCH_PARENT;
            lParams12.setMargins(1, 1, 1, 1);
            lParams12.weight = 0; // not change
        } else // not date text field
        {
            EditText txtValue = new EditText(getActivity());
            txtValue.setTag(3);
            txtValue.setBackgroundColor(Color.WHITE);

            if (colDescrip.column_type == DbDescrColumns.TYPE_COLUMN_DATE && datapart != 0) { // restoring date numbers day month year
                // Date part values of 0 mean no filter, so the editor stays empty instead of
                // showing "0".
                if (datapart == 1 && colDescrip.column_where_date_day_value > 0) {
                    txtValue.setText(String.valueOf(colDescrip.column_where_date_day_value));
                } else if (datapart == 2 && colDescrip.column_where_date_month_value > 0) {
                    txtValue.setText(String.valueOf(colDescrip.column_where_date_month_value));
                } else if (datapart == 3 && colDescrip.column_where_date_year_value > 0) {
                    txtValue.setText(String.valueOf(colDescrip.column_where_date_year_value));
                }
            } else { // usual case
                txtValue.setText(colDescrip.column_where_value);
            }

            txtValue.setWidth(lValue);
            txtValue.setTextSize(15.0f);
            txtValue.setGravity(Gravity.CENTER_VERTICAL);
            txtValue.setFocusable(true); // it has editor
            // set up keyboard for input
            if (colDescrip.column_type == DbDescrColumns.TYPE_COLUMN_INTEGER) {
                txtValue.setInputType(InputType.TYPE_CLASS_NUMBER + InputType.TYPE_NUMBER_FLAG_SIGNED);
                txtValue.addTextChangedListener(new TextValueWatcher(txtValue, btnSign));

            } else if (colDescrip.column_type == DbDescrColumns.TYPE_COLUMN_REAL) {
                txtValue.setInputType(InputType.TYPE_CLASS_NUMBER + InputType.TYPE_NUMBER_FLAG_DECIMAL + InputType.TYPE_NUMBER_FLAG_SIGNED);
                txtValue.addTextChangedListener(new TextValueWatcher(txtValue, btnSign));

            } else if (colDescrip.column_type == DbDescrColumns.TYPE_COLUMN_DATE && datapart > 0) { // date parts
                txtValue.setInputType(InputType.TYPE_CLASS_NUMBER);
                txtValue.addTextChangedListener(new TextValueWatcher(txtValue, btnSign));

            } else if (colDescrip.column_type == DbDescrColumns.TYPE_COLUMN_PHONE_NUMBER) {
                txtValue.setInputType(InputType.TYPE_CLASS_PHONE);

            } else if (colDescrip.column_type == DbDescrColumns.TYPE_COLUMN_EMAIL) {
                txtValue.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

            } else if (colDescrip.column_type == DbDescrColumns.TYPE_COLUMN_WEB_SITE) {
                txtValue.setInputType(InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT);

            } else {
                txtValue.setInputType(InputType.TYPE_CLASS_TEXT);

            }

            tr.addView(txtValue);

            LinearLayout.LayoutParams lParams12 = (LinearLayout.LayoutParams) txtValue.getLayoutParams();
            lParams12.height = ViewGroup.LayoutParams.MATCH_PARENT;
            lParams12.setMargins(1, 1, 1, 1);
            lParams12.weight = 0; // not change
        }

        // all ok enter to table
        table.addView(tr, new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // saveFilter depends on this count matching the number of data rows added after the
        // header.
        nFilterColumns++;
    }

    /**
     * Builds the header as child 0 of the table, with the same widths as the data rows. The scan
     * header cell is added under the same flag as the scan cells, so the header and the rows keep
     * the same number of columns.
     */
    private void addHeadToTable() {
        // Create row
        TableRow trhead = new TableRow(getActivity());
        trhead.setId(0); // unique
        trhead.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // namefield
        mdbButton mbtnhead = new mdbButton(getActivity());
        mbtnhead.setText(getResources().getString(R.string.field));
        mbtnhead.setBackgroundColor(Color.LTGRAY);
        mbtnhead.setWidth(lTitle);
        mbtnhead.setTextSize(16.0f);
        mbtnhead.setGravity(Gravity.CENTER);
        mbtnhead.setHorizontalFadingEdgeEnabled(true);
        trhead.addView(mbtnhead);
        LinearLayout.LayoutParams lParams1 = (LinearLayout.LayoutParams) mbtnhead.getLayoutParams();
        lParams1.height = ViewGroup.LayoutParams.MATCH_PARENT;
        lParams1.setMargins(1, 1, 1, 1);

        // holder for =  <>
        mbtnhead = new mdbButton(getActivity());
        mbtnhead.setText(getResources().getString(R.string.sign));
        mbtnhead.setBackgroundColor(Color.LTGRAY);
        mbtnhead.setWidth(lSign);
        mbtnhead.setTextSize(16.0f);
        mbtnhead.setGravity(Gravity.CENTER);
        mbtnhead.setHorizontalFadingEdgeEnabled(true);
        trhead.addView(mbtnhead);
        LinearLayout.LayoutParams lParams11 = (LinearLayout.LayoutParams) mbtnhead.getLayoutParams();
        lParams11.height = ViewGroup.LayoutParams.MATCH_PARENT;
        lParams11.setMargins(1, 1, 1, 1);


        // heading for scan-code
        if (DbDescrColumns.isBarcodeForTextFields)  // Scanner  makes sense to Text fields
        {

            mdbButton mbtnScan = new mdbButton(getActivity());
            mbtnScan.setBackgroundColor(Color.LTGRAY);

            mbtnScan.setWidth(lScan);
            mbtnScan.setTextSize(16.0f);
            mbtnScan.setGravity(Gravity.CENTER);

            mbtnScan.setHorizontalFadingEdgeEnabled(true);
            trhead.addView(mbtnScan);
            LinearLayout.LayoutParams lParams12 = (LinearLayout.LayoutParams) mbtnScan.getLayoutParams();
            lParams12.height = ViewGroup.LayoutParams.MATCH_PARENT;
            lParams12.setMargins(1, 1, 1, 1);

        }


        // field title
        mbtnhead = new mdbButton(getActivity());
        mbtnhead.setText(getResources().getString(R.string.value));
        mbtnhead.setBackgroundColor(Color.LTGRAY);
        mbtnhead.setWidth(lValue);
        mbtnhead.setTextSize(16.0f);
        mbtnhead.setGravity(Gravity.CENTER);
        mbtnhead.setHorizontalFadingEdgeEnabled(true);
        trhead.addView(mbtnhead);
        LinearLayout.LayoutParams lParams12 = (LinearLayout.LayoutParams) mbtnhead.getLayoutParams();
        lParams12.height = ViewGroup.LayoutParams.MATCH_PARENT;
        lParams12.setMargins(1, 1, 1, 1);

        // all ok enter to table
        table.addView(trhead, new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Widths depend on the screen width, so the table is rebuilt after a rotation. The rows are
     * saved first, so the rebuild shows the values typed so far.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (table != null) {
            saveFilter();
            table.removeAllViews();
        }
        FillTable();
    }

    /**
     * Rebuilds the table from DbStructure. Callers that rebuild an existing table clear it first
     * and save beforehand when the views hold unsaved edits.
     */
    private void FillTable() {
        btnScan1 = null;
        btnDate1 = null;

        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int widthOfScreenPx = dm.widthPixels;

        // The title cell gets a quarter of the width, and the sign and scan cells an eighth each.
        // The value cell gets the rest minus another eighth, and minus the scan cell when shown.
        // For example, at 800 px: 200, 100, 100, and 400 for the value, or 300 with scanning on.
        lTitle = widthOfScreenPx / 4;
        lSign = widthOfScreenPx / 8;
        lScan = widthOfScreenPx / 8;
        lValue = widthOfScreenPx - lTitle - lSign - widthOfScreenPx / 8;
        if (DbDescrColumns.isBarcodeForTextFields) {
            lValue = lValue - lScan;
        }

        nFilterColumns = 0;

        addHeadToTable();
        // Each date column adds four rows. For example, three columns of which one is a date give
        // 6 data rows, so nFilterColumns is 6 and the table has 7 children.
        for (int i = 0; i < countFields; i++) {

            addRowToTable(0, i); // one for simple

            if (DbDescrColumns.DbStructure.get(i).column_type == DbDescrColumns.TYPE_COLUMN_DATE) { // 4 for datetime
                addRowToTable(1, i);
                addRowToTable(2, i);
                addRowToTable(3, i);
            }

        }

        // Runs after the layout pass, so scrolling and focus apply to the new views. The scan
        // button wins over the date button when both were recorded. With scanning on, a date
        // column's row therefore gets focus on its year row's scan cell.
        horizontalScrollView.post(new Runnable() {  // executed after the layout pass
            public void run() {
                horizontalScrollView.scrollTo(0, 0);

                if (DbDescrColumns.savedIdForSetFilter >= 0 && btnScan1 != null) {
                    btnScan1.setFocusable(true);
                    btnScan1.setFocusableInTouchMode(true);
                    btnScan1.requestFocus();

                } else if (DbDescrColumns.savedIdForSetFilter >= 0 && btnDate1 != null) {
                    btnDate1.setFocusable(true);
                    btnDate1.setFocusableInTouchMode(true);
                    btnDate1.requestFocus();
                }
            }
        });
    }

    /**
     * Keeps the sign of a number or date part row consistent with its editor. Emptying the editor
     * clears the sign, and typing into it while the sign is blank sets "=". ">" and "<" are left
     * alone. The watcher also fires when onBtnSignListener sets the text.
     */
    private class TextValueWatcher implements TextWatcher {

        private EditText txtValue;
        private mdbButton btnSign;
        private TextValueWatcher(EditText txtvalue, mdbButton btnsign) {
            this.txtValue = txtvalue;
            this.btnSign = btnsign;
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void afterTextChanged(Editable s) {

            String sValueNumeric = s.toString().trim();
            String sSign = ((String) btnSign.getText()).trim();

            if (sValueNumeric.length() == 0) { // edit is empty
                btnSign.setText("");
            } else if (sValueNumeric.length() > 0 && sSign.length() == 0) {
                btnSign.setText("=");
            }
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    private void CancelDialog() {
        dismiss();  // close dialog
    }

}    // endregion
