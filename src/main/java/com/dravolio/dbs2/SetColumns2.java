/*
 * Lets the user choose, for each entry of DbDescrColumns.DbStructure, whether it is shown and
 * whether it is summed, and saves the choices back into the list. onCreateView wires the buttons,
 * RefreshHeader derives cell widths from the screen width and builds the header row, and
 * RefreshData builds one row per entry with those widths, so the header must come first. Every
 * handler relies on row j matching entry j, and on each row holding the name cell at child 0, the
 * show toggle at child 1 and the sum toggle at child 2. The toggles keep a sum from being switched
 * on for a hidden column and clear it when the column is hidden.
 */
package com.dravolio.dbs2;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;

public class SetColumns2 extends DialogFragment {
    
    // интерфейс к активности
    public interface SetColumnsDialogListener
    {
        /**
         * Called after the Set button has copied every row's toggles into
         * DbDescrColumns.DbStructure and just before dismiss(), so the activity already sees the
         * updated flags.
         */
        void onFinishSetColumnsDialog();
    }

    Button btnSet;
    Button btnCheckAll;
    Button btnUnCheckAll;

    LinearLayout llBottom;
    HorizontalScrollView horizontalScrollView;

    /**
     * One TableRow per DbStructure entry, in list order; the row index is the only link from a row
     * back to its entry.
     */
    private TableLayout tlData;
    /**
     * Holds the single header row built by RefreshHeader, which RefreshData's posted task reads
     * back as child 0.
     */
    private TableLayout tlHeader;

    /**
     * Static, so one title is shared by every instance; setDialogTitle has to be called before
     * onCreateView, which copies it into the dialog title.
     */
    static String dialogTitle;
    
    // ширина колонок
    int lRusName = 400;
    /**
     * The starting values of lRusName, lSum and lShowCol are overwritten by RefreshHeader before
     * RefreshData reads them.
     */
    int lSum = 10;
    int lShowCol = 10;
    
    ScrollView scrollView;
    
    boolean checkAll = false;

    public void setDialogTitle(String dialogTitle_1)
    {
        dialogTitle = dialogTitle_1;
    }

    // создание содержимого диалога
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.set_columns2, container);
        
        tlData = (TableLayout) view.findViewById(R.id.tlData);
        tlHeader = (TableLayout) view.findViewById(R.id.tlHeader);
        scrollView = (ScrollView) view.findViewById(R.id.scrollview1);
        llBottom = (LinearLayout) view.findViewById(R.id.llBottom);
        horizontalScrollView = (HorizontalScrollView) view.findViewById(R.id.horizontalView);
        // работа с кнопкой Готово
        btnSet = (Button) view.findViewById(R.id.btnSet);
        btnSet.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                mdbButton btnShowCol;
                mdbButton btnSum;

                // Row j was built from DbStructure.get(j), so each row's dataBoolean_1 flags are
                // copied back by index; the name cell at child 0 is not read.
                int countRows = tlData.getChildCount();
                TableRow tr;
                for (int j=0;j<countRows;j++)
                {
                    tr = (TableRow)tlData.getChildAt(j);

                    btnShowCol = (mdbButton)tr.getChildAt(1);
                    btnSum = (mdbButton)tr.getChildAt(2);
                    
                    DbDescrColumns.DbStructure.get(j).column_visible = btnShowCol.dataBoolean_1;
                    DbDescrColumns.DbStructure.get(j).column_sum =  btnSum.dataBoolean_1;

                }
                // The activity is notified only after every row has been saved, so its callback
                // reads the new flags.
                CancelDialog();
            }
        });
        // работа с кнопкой Все
        btnCheckAll = (Button) view.findViewById(R.id.btnCheckAll);
        btnCheckAll.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                CheckAll(true);
            }
        });
        // работа с кнопкой Не все
        btnUnCheckAll = (Button) view.findViewById(R.id.btnUnCheckAll);
        btnUnCheckAll.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                CheckAll(false);
                
            }
        });
        
        // RefreshHeader sets lRusName, lSum and lShowCol from the screen width, and RefreshData
        // uses them for every data row, so this order must stay.
        RefreshHeader();
        RefreshData();
        
        getDialog().setTitle(dialogTitle);
        
        return view;
        
    }

    /**
     * Закрытие диалога
     */
    private void CancelDialog()
    {
        // The host activity must implement SetColumnsDialogListener; otherwise this cast throws
        // ClassCastException and dismiss() is never reached.
        SetColumnsDialogListener activity = (SetColumnsDialogListener) getActivity();
        activity.onFinishSetColumnsDialog();
        dismiss();        
    }
    
    
    /**
     * 
     * Выбор всех полей (столбцов)
     * @param check_ -  true -выбираем все поля, false - снимаем выбор
     * 
     * */
    private void CheckAll(boolean check_)
    {
        int countRows = tlData.getChildCount();
        TableRow tr;
        mdbButton btnSum;
        mdbButton btnShowCol;
        // Visits rows 0 to countRows-1 through j-1. Checking all sets only the show flags and
        // icons and leaves each sum as it was; unchecking all clears every show flag and any sum
        // flag that is set.
        for (int j=1;j<=countRows;j++)
           {
               tr = (TableRow)tlData.getChildAt(j-1);
               btnShowCol = (mdbButton)tr.getChildAt(1);
               btnShowCol.dataBoolean_1 = check_;
               if (check_)
               {
                   btnShowCol.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_check_buttonless_on, 0, 0, 0);
               }
               else
               {
                   btnSum = (mdbButton)tr.getChildAt(2);
                   // Unlike onBtnSumListener, this clears the sum on every row, including rows
                   // whose sum toggle has no listener because the column type is not numeric.
                   if (btnSum.dataBoolean_1)
                   {
                       btnSum.dataBoolean_1 = false;
                       
                           btnSum.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                       
                   }
                   btnShowCol.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
               }
           }

    }
    
    
    /*
     * Названия колонок и кнопки с типом Show и Sum
     * 
     * */
    private void RefreshHeader()
    {
        //получаем размеры текущего экрана
        DisplayMetrics dm = new DisplayMetrics();
        // widthPixels is the whole display width, not the dialog width; RefreshData's posted task
        // later resizes the name cells to the laid-out width.
        this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int widthOfScreenPx = dm.widthPixels;
        
        lSum = widthOfScreenPx/8;
        lShowCol = widthOfScreenPx/8;

        // Show and sum each take an eighth of the width and the name column the rest less one more
        // eighth: on a 1080-pixel screen lSum = lShowCol = 135 and lRusName = 1080 - 135 - 135 -
        // 135 = 675.
        lRusName = widthOfScreenPx - lSum - lShowCol - 1*widthOfScreenPx/8;
        // заголовки для строк данных
        LinearLayout.LayoutParams lParams1;
        // строка
        TableRow tr_head = new TableRow(getActivity());
        tr_head.setLayoutParams(new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // поле - русское название поля (столбца таблицы)

        mdbButton btn = new mdbButton(getActivity());
        btn.setTextSize(15);
        btn.setText(getResources().getString(R.string.field));
        btn.setBackgroundColor(Color.LTGRAY);
        // All three header cells get the same height, a fifth of DbDescrColumns.COLUMN_WIDTH.
        btn.setHeight(DbDescrColumns.COLUMN_WIDTH/5);
        btn.setWidth(lRusName);
        btn.setGravity(Gravity.CENTER);
        btn.setHorizontalFadingEdgeEnabled(true);
        
        tr_head.addView(btn);
        // The cell has layout params only after addView, which gives it TableRow params (a
        // subclass of LinearLayout.LayoutParams), so this cast and edit must follow addView;
        // MATCH_PARENT height makes the cells in the row equally tall.
        lParams1 = (LinearLayout.LayoutParams) btn.getLayoutParams();
        lParams1.height = LayoutParams.MATCH_PARENT;
        lParams1.setMargins(1, 1, 1, 1);
        

        // тип = 2 - показать в/из
        mdbButton btn1 = new mdbButton(getActivity());
        btn1.setTextSize(15);
        btn1.setText(getResources().getString(R.string.show));
        btn1.setBackgroundColor(Color.LTGRAY);
        btn1.setHeight(DbDescrColumns.COLUMN_WIDTH/5);
        btn1.setWidth(lShowCol);
        btn1.setGravity(Gravity.CENTER);
        btn1.setHorizontalFadingEdgeEnabled(true);
        
        tr_head.addView(btn1);
        lParams1 = (LinearLayout.LayoutParams) btn1.getLayoutParams();
        lParams1.height = LayoutParams.MATCH_PARENT;
        lParams1.setMargins(1, 1, 1, 1);

        // тип = sum - суммировать
        mdbButton btn2 = new mdbButton(getActivity());
        btn2.setTextSize(16);
        btn2.setTypeface(null, Typeface.BOLD_ITALIC);
        btn2.setText(getResources().getString(R.string.sum));
        btn2.setBackgroundColor(Color.LTGRAY);
        btn2.setHeight(DbDescrColumns.COLUMN_WIDTH/5);
        btn2.setWidth(lSum);
        btn2.setGravity(Gravity.CENTER);
        btn2.setHorizontalFadingEdgeEnabled(true);
        
        tr_head.addView(btn2);
        lParams1 = (LinearLayout.LayoutParams) btn2.getLayoutParams();
        lParams1.height = LayoutParams.MATCH_PARENT;
        lParams1.setMargins(1, 1, 1, 1);

        tlHeader.addView(tr_head,new TableLayout.LayoutParams(
                         TableLayout.LayoutParams.MATCH_PARENT,
                         TableLayout.LayoutParams.WRAP_CONTENT));
    }

    
    /**
     * Flips dataBoolean_1 on the clicked show toggle and shows the check icon only while it is
     * true. The row's sum toggle is reached through the parent TableRow, so the button must stay a
     * direct child of its row.
     */
    private final View.OnClickListener onBtnShowColListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            mdbButton btnShowCol = (mdbButton)v;
            // was pressed for show column
            boolean newShowCol = !btnShowCol.dataBoolean_1;
            btnShowCol.dataBoolean_1 = newShowCol;
            if (newShowCol)
                {
                    btnShowCol.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_check_buttonless_on, 0, 0, 0);
                }
            else
                {
                    /* hiding the column also turns off
                     * its sum
                     */
                    mdbButton btnSum = (mdbButton)((TableRow)v.getParent()).getChildAt(2);
                    if (btnSum.dataBoolean_1)
                    {
                        btnSum.dataBoolean_1 = false;
                        btnSum.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    }
                    btnShowCol.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
             
        }
    };

    
    /**
     * Switching a sum on works only when the show toggle at child 1 of the same row is on;
     * otherwise the click changes nothing. Switching it off always works. Only numeric rows get
     * this listener, as set up in RefreshData.
     */
    @SuppressWarnings("deprecation")
    private final View.OnClickListener onBtnSumListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            mdbButton btnSum = (mdbButton)v;
            // was pressed for sum column
            boolean newSum = !btnSum.dataBoolean_1;
            if (newSum)
            {
                TableRow trn = (TableRow)v.getParent();
                mdbButton btnShowCol = (mdbButton) trn.getChildAt(1); 
                if (btnShowCol.dataBoolean_1){
                    btnSum.dataBoolean_1 = true;
                    btnSum.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_check_buttonless_on, 0, 0, 0);
                }
            }
            else
            {
                btnSum.dataBoolean_1 = false;
                btnSum.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
             
        }
    };

    
    /**
     * Данные (русс. название поля , знач. показать, суммировать)
     * 
     * */
    @SuppressWarnings("deprecation")
    private void RefreshData()
    {
        // Clearing first keeps row j matched to entry j if this runs again; the Set handler and
        // CheckAll depend on that match.
        tlData.removeAllViews();
        // данные
        LinearLayout.LayoutParams lParams1;
        
        DbDescrColumn dbDescrColumn;
        
        for (int i = 0; i<DbDescrColumns.DbStructure.size(); i++)
        {
            dbDescrColumn = DbDescrColumns.DbStructure.get(i); 

            // строка с данными
            TableRow tr = new TableRow(getActivity());
            tr.setLayoutParams(new LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

            // поле - русское название поля (столбца таблицы)
            mdbButton btn = new mdbButton(getActivity());
            // white background
            btn.setBackgroundColor(Color.WHITE);
            btn.setGravity(Gravity.LEFT);
            // black text
            btn.setTextColor(Color.BLACK);
            btn.setTextSize(18);   
            
            btn.setWidth(lRusName);

            btn.setText(dbDescrColumn.column_rus_name);  
            tr.addView(btn);
            lParams1 = (LinearLayout.LayoutParams) btn.getLayoutParams();
            lParams1.height = LayoutParams.MATCH_PARENT;
            // Weight 0 keeps the cell at the width given by setWidth instead of sharing out spare
            // row space.
            lParams1.weight = 0;
            lParams1.setMargins(1, 1, 1, 1);


            // тип = 2 - показать в/из
            mdbButton btn1 = new mdbButton(getActivity());
            btn1.setBackgroundColor(Color.WHITE);
            btn1.setWidth(lShowCol);
            // The toggle starts from the stored column_visible flag, and the check icon is drawn
            // only when that flag is true.
            btn1.dataBoolean_1 = dbDescrColumn.column_visible;
            if (dbDescrColumn.column_visible)
                btn1.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_check_buttonless_on, 0, 0, 0);
            btn1.setOnClickListener(onBtnShowColListener);
            
            // в контейнер строки
            tr.addView(btn1);
            // параметры показа
            lParams1 = (LinearLayout.LayoutParams) btn1.getLayoutParams();
            lParams1.height = LayoutParams.MATCH_PARENT;
            lParams1.weight = 0;
            lParams1.setMargins(1, 1, 1, 1);

            // тип = sum - суммировать
            mdbButton btn2 = new mdbButton(getActivity());
            btn2.setBackgroundColor(Color.WHITE);
            btn2.setWidth(lSum);
            // The flag is copied for every type, but only INTEGER, REAL and CALC columns get a
            // click listener and the icon. For other types clicks change nothing, so Set writes
            // back the stored column_sum unless CheckAll(false) has cleared it.
            btn2.dataBoolean_1 = dbDescrColumn.column_sum;
            
            if (dbDescrColumn.column_type == DbDescrColumns.TYPE_COLUMN_INTEGER || dbDescrColumn.column_type == DbDescrColumns.TYPE_COLUMN_REAL || dbDescrColumn.column_type == DbDescrColumns.TYPE_COLUMN_CALC)
            {
                btn2.setOnClickListener(onBtnSumListener);
                if (dbDescrColumn.column_sum)
                    btn2.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_check_buttonless_on, 0, 0, 0);
            }

            tr.addView(btn2);
            lParams1 = (LinearLayout.LayoutParams) btn2.getLayoutParams();
            lParams1.height = LayoutParams.MATCH_PARENT;
            lParams1.weight = 0;
            lParams1.setMargins(1, 1, 1, 1);

            tlData.addView(tr,new TableLayout.LayoutParams(
                    TableLayout.LayoutParams.MATCH_PARENT,
                    TableLayout.LayoutParams.WRAP_CONTENT));
            
        }
        
        // Posting defers this until the views have been laid out, when getWidth() returns real
        // sizes; run directly here, every width would still be 0.
        horizontalScrollView.post(new Runnable() {
            
            @Override
            public void run() {
                // llBottom's laid-out width is taken as the dialog's usable width.
                int fragmentWidth = llBottom.getWidth();

                
                
                Button btnRus;
                Button btnShowCol;
                Button btnSum;

                TableRow tr;
                
                int countRows = tlData.getChildCount();
                for (int j=1;j<=countRows;j++)
                {
                    
                     tr = (TableRow)tlData.getChildAt(j-1);
                     btnRus = (Button)tr.getChildAt(0);
                     btnShowCol = (Button)tr.getChildAt(1);
                     btnSum = (Button)tr.getChildAt(2);
                     // The name cell takes whatever the two toggles leave: with llBottom 1000
                     // pixels wide and toggles 135 each, every name cell becomes 730.
                     btnRus.setWidth(fragmentWidth - btnShowCol.getWidth() - btnSum.getWidth());

                }
                
                // programmatically set width of columns in header

                tr = (TableRow) tlHeader.getChildAt(0);
                
                // The header's name cell is sized the same way as the data rows, so the header
                // columns line up with the data columns.
                btnRus = (Button) tr.getChildAt(0);
                btnShowCol = (Button) tr.getChildAt(1);
                btnSum =  (Button)tr.getChildAt(2);
                btnRus.setWidth(fragmentWidth - btnShowCol.getWidth() - btnSum.getWidth());

            }
        });
        

    }
    

}
