/*
 * A dialog that builds a formula one token at a time from operator, digit, bracket and
 * numeric-column buttons. It keeps two strings side by side: formula holds the stored tokens, and
 * formula_rus holds the readable text shown on screen. It starts from
 * DbDescrColumns.lastSelectedColumnFormula and its Rus pair. Each append first pushes both old
 * strings onto matching undo lists, which Undo pops and Delete clears. Save writes both strings
 * back to DbDescrColumns and hands them to the host activity, which must implement
 * CorrFormulaListener.
 */
package com.dravolio.dbs2;

import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;

public class CorrFormula extends DialogFragment {
 
    Button btnSave;
    Button btnDel;
    Button btnUnDo;
     
    ScrollView scrollView;
    TextView tvFormulaRus;
    private  TableLayout tlNumFields;
    /**
     * For fixed buttons the label is both the stored token and the shown token, so "+" adds "+" to
     * both strings.
     */
    private final  View.OnClickListener onBtnElemClick = new View.OnClickListener() {
		public void onClick(View v) {

			Button clickedView = (Button) v;
			AddElToFormula(clickedView.getText().toString(),
					clickedView.getText().toString());
		}
	};
    /**
     * For column buttons the stored token comes from dataString_1 and the shown token from the
     * button label, so the two strings differ here.
     */
    private final  View.OnClickListener onMdbBtnElemClick = new View.OnClickListener() {
		public void onClick(View v) {

			mdbButton clickedView = (mdbButton) v;
			AddElToFormula(clickedView.dataString_1, 
					clickedView.getText().toString());
		}
	};
	
	/**
	 * Matching undo lists: entries are added, removed and cleared together, so both lists always
	 * have the same size and index k-1 in each is the same earlier state.
	 */
	private ArrayList<String> versFormula = new ArrayList<String>();
	private ArrayList<String> versFormulaRus = new ArrayList<String>();
	
	String formula = "";
	String formula_rus = "";
	  static String dialogTitle;
	 
	 //Listener interface. Through this, Activities may interact with fragment.

	 public interface CorrFormulaListener {
	        void onFinishCorrFormula(String formula,String formula_rus);
	     }
	 
	 public void InputNameDialogFragment () {
		 
	 }

	 @Override	  
	 public View onCreateView(LayoutInflater inflater, ViewGroup container, 
	      Bundle savedInstanceState) {

	   //set formula
		 formula = DbDescrColumns.lastSelectedColumnFormula;
		 formula_rus = DbDescrColumns.lastSelectedColumnFormulaRus;
	    View view = inflater.inflate(R.layout.corr_formula, container);
	   
	    tlNumFields = (TableLayout) view.findViewById(R.id.tlNumFields);
	    scrollView = (ScrollView) view.findViewById(R.id.scrollview1);
	    tvFormulaRus = (TextView) view.findViewById(R.id.tvFormula);
	  
   //показываем текущую формулу
   tvFormulaRus.setText(formula_rus);
    
   btnSave = (Button) view.findViewById(R.id.btnSave);
   btnSave.setOnClickListener(new View.OnClickListener() {
    public void onClick(View v) {
     // Sets the save flag and stores both strings globally before CancelDialog passes them to the
     // activity.
     DbDescrColumns.CorrValueTextToSave = true;
     DbDescrColumns.lastSelectedColumnFormula =formula;
     DbDescrColumns.lastSelectedColumnFormulaRus =formula_rus;
     
     CancelDialog();
    }
   });
   
   btnDel = (Button) view.findViewById(R.id.btnDel);
   btnDel.setOnClickListener(new View.OnClickListener() {
    public void onClick(View v) {
     // Clearing the history as well means Undo cannot go back past a Delete.
     formula = "";
     formula_rus = "";
     tvFormulaRus.setText("");

     versFormula.clear();
     versFormulaRus.clear();
    }
   });
   
   btnUnDo = (Button) view.findViewById(R.id.btnUnDo);
   btnUnDo.setOnClickListener(new View.OnClickListener() {
    public void onClick(View v) {
     // Pops the latest snapshot: after adding "(" then "2", the lists hold "" and "(", and Undo
     // brings back "(" and leaves one entry.
     int k = versFormula.size();
     if (k!=0){
      formula = versFormula.get(k-1);
      formula_rus = versFormulaRus.get(k-1);
      tvFormulaRus.setText(formula_rus);
      
      versFormula.remove(k-1);
      versFormulaRus.remove(k-1);
     }
    }
   });
   
   
   
   Button btn = (Button) view.findViewById(R.id.btnOpenBracket);
   btn.setOnClickListener(onBtnElemClick);
   btn = (Button) view.findViewById(R.id.btnCloseBracket);
   btn.setOnClickListener(onBtnElemClick);
   btn = (Button) view.findViewById(R.id.btnOperPlus);
   btn.setOnClickListener(onBtnElemClick);
   btn = (Button) view.findViewById(R.id.btnOperMinus);
   btn.setOnClickListener(onBtnElemClick);
   btn = (Button) view.findViewById(R.id.btnOperMultiplication);
   btn.setOnClickListener(onBtnElemClick);
   btn = (Button) view.findViewById(R.id.btnOperDivision);
   btn.setOnClickListener(onBtnElemClick);
   btn = (Button) view.findViewById(R.id.btnDigit1);
   btn.setOnClickListener(onBtnElemClick);
   btn = (Button) view.findViewById(R.id.btnDigit2);
   btn.setOnClickListener(onBtnElemClick);
   btn = (Button) view.findViewById(R.id.btnDigit3);
   btn.setOnClickListener(onBtnElemClick);
   btn = (Button) view.findViewById(R.id.btnDigit4);
   btn.setOnClickListener(onBtnElemClick);
   btn = (Button) view.findViewById(R.id.btnDigit5);
   btn.setOnClickListener(onBtnElemClick);
   btn = (Button) view.findViewById(R.id.btnDigit6);
   btn.setOnClickListener(onBtnElemClick);
   btn = (Button) view.findViewById(R.id.btnDigit7);
   btn.setOnClickListener(onBtnElemClick);
   btn = (Button) view.findViewById(R.id.btnDigit8);
   btn.setOnClickListener(onBtnElemClick);
   btn = (Button) view.findViewById(R.id.btnDigit9);
   btn.setOnClickListener(onBtnElemClick);
  btn = (Button) view.findViewById(R.id.btnDigit0);
   btn.setOnClickListener(onBtnElemClick);
  btn = (Button) view.findViewById(R.id.btnPoint);
   btn.setOnClickListener(onBtnElemClick);
  
  // Adds one button per numeric column below the fixed keypad.
  FillListNumFields();
  
  
  getDialog().setTitle(getResources().
    getString(R.string.editingFormula));
   
    
	    return view;
	 }
	 
	 
	 /**
	  * Reads the column structure of the current database, sorted by sort number and then display
	  * name, and adds one table row with a button for each integer or real column; columns of
	  * other types get no button.
	  */
	 private void FillListNumFields() {
	  //читаем структуру базы и добавляем кнопки для числовых полей
	  DBAdapter db = new DBAdapter(getActivity());
         db.open();

         Cursor structureCursor = db.getStructure(DbDescrColumns.DataBaseId, " order by column_number_sort,column_rus_name", true);
         for (int i = 0; i < structureCursor.getCount(); i++) {
          structureCursor.moveToPosition(i); 
          long column_type = structureCursor.getLong(structureCursor.getColumnIndex("column_type"));
           // если это числовое поле или дробное, то добавляем
          if (column_type==DbDescrColumns.TYPE_COLUMN_INTEGER || column_type==DbDescrColumns.TYPE_COLUMN_REAL){
    		   //Создаем строку таблицы для кнопки
             TableRow tr = new TableRow(getActivity());
             //Задаем параметры
             tr.setLayoutParams(new ViewGroup.LayoutParams(
                   ViewGroup.LayoutParams.MATCH_PARENT,
                   ViewGroup.LayoutParams.WRAP_CONTENT));

             mdbButton btn = new mdbButton(getActivity());
             btn.setBackgroundColor(0xffd4d4d4); 
             btn.setTextColor(Color.BLACK);
             btn.setTextSize(16);
             btn.setTypeface(null, Typeface.BOLD_ITALIC);
             btn.setText(structureCursor.getString(structureCursor
                   .getColumnIndex("column_rus_name")));
             // The stored token is the column name plus "r"; a column named "price" adds "pricer"
             // to formula while formula_rus shows the column's display name.
             btn.dataString_1  = structureCursor.getString(structureCursor
                   .getColumnIndex("column_name")) + "r";
             btn.setOnClickListener(onMdbBtnElemClick);
             tr.addView(btn);		    	
             // Read only after tr.addView: the row then gives the button TableRow.LayoutParams, a
             // subclass of LinearLayout.LayoutParams, so the cast and the margin changes work on
             // them.
             LinearLayout.LayoutParams lParams1 = (LinearLayout.LayoutParams) btn.getLayoutParams();  
             lParams1.height = ViewGroup.LayoutParams.WRAP_CONTENT;
             lParams1.width = ViewGroup.LayoutParams.MATCH_PARENT;
             lParams1.setMargins(1, 1, 1, 1);
             tlNumFields.addView(tr,new TableLayout.LayoutParams(
            		 ViewGroup.LayoutParams.MATCH_PARENT,
                     ViewGroup.LayoutParams.WRAP_CONTENT));
          }
         }
         structureCursor.close();
         db.close();
       
       // после разметки растягиваем кнопки на ширину строк
       scrollView.post(new Runnable() {
		// Posted so it runs after layout, when each row has a measured width; it takes every child
		// as a TableRow with a Button at index 0, as the rows added above are.
		public void run() {
		   for (int j = 1; j <= tlNumFields.getChildCount(); j++) {
			    TableRow trData = (TableRow) tlNumFields.getChildAt(j-1);
			    Button btnData =(Button)trData.getChildAt(0);
			    btnData.setWidth(trData.getWidth());
			  }
		}
	});
	 }



	private void AddElToFormula(String element,String element_rus) {
	  StringBuilder sb;
	   // The pre-append state is saved first, so "a" followed by "+" becomes "a+" and leaves "a"
	   // for Undo to restore.
	   versFormula.add(formula);
	   versFormulaRus.add(formula_rus);
	   
	   sb = new StringBuilder();
	   sb.append(formula);
	   sb.append(element);
	   formula = sb.toString();
	   // The builder is emptied and reused, so the shown string does not also contain the stored
	   // one.
	   sb.delete(0, sb.length());
	   sb.append(formula_rus);
	   sb.append(element_rus);
	   formula_rus = sb.toString();
	   
	   tvFormulaRus.setText(formula_rus);
	}

	/**
	  * This is launched when user click OK from dialog
	  */
	 private void CancelDialog() {
	   // Return input text to activity
		 CorrFormulaListener activity = (CorrFormulaListener) getActivity();
	     // The cast throws ClassCastException if the host activity does not implement
	     // CorrFormulaListener; the dialog is dismissed only after the callback returns.
	     activity.onFinishCorrFormula(formula,formula_rus);
	     this.dismiss();
	 }
	 
	
	 public void onDestroyView() {
		 super.onDestroyView();
	 }
}
