/*
 * Edits one value as text in a dialog, taking its inputs from static fields of DbDescrColumns and
 * writing its results back to other static fields there. onCreateView seeds the text box from
 * lastSelectedValue. For text and phone edits it fills an autocomplete list with the distinct
 * values of the same column. It then picks the keyboard from StartCorrValueTextFor. Save checks
 * integer, real, email or web input, sets CorrValueTextToSave to true and calls CancelDialog,
 * while Cancel sets it to false and also calls CancelDialog. CancelDialog copies the text and
 * parsed numbers into DbDescrColumns and then notifies the host activity, which reads them there.
 */
package com.dravolio.dbs2;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.Toast;

import java.util.ArrayList;

public class CorrValueTextDialog extends DialogFragment {
	public boolean callFromDialog = false;
    AutoCompleteTextView txtValue;
    String column_name;
    /**
     * Static, so every instance shares one title; set it through setDialogTitle before showing,
     * and onCreateView applies it to the dialog.
     */
    static String dialogTitle;
    String valueString = "";
    /**
     * Parsed results handed back by CancelDialog; they stay 0 unless Save parses non-empty integer
     * or real text, so an empty numeric field comes back as 0.
     */
    long valueLong = 0;
    double valueDouble = 0;
    
    ArrayList<String> distinctValues;
    
	// boolean if value was Changed
    boolean valueChanged = false;

	public void setDialogTitle(String title){
		dialogTitle = title;
	}
	
    /**
     * The host activity must implement this, because CancelDialog casts getActivity() to it and
     * calls onFinishInputDialog to signal that the results are ready.
     */
    public interface InputNameDialogListener {
        void onFinishInputDialog();
    }

    public CorrValueTextDialog(){
      // Empty constructor required for DialogFragment.
    }

 	@Override
 	public View onCreateView(LayoutInflater inflater, ViewGroup container,
 	    Bundle savedInstanceState) {

 		valueChanged = false;
 		
 		column_name = DbDescrColumns.lastSelectedColumn; 
    	valueString = DbDescrColumns.lastSelectedValue;

    	// strip leading whitespace when editing an integer value
    	if(DbDescrColumns.wait_for==DbDescrColumns.WAIT_FOR_DATA_UPDATE_VALUE_INTEGER) try{
    		// Removes only leading whitespace, so "  42" becomes "42"; trailing spaces are left
    		// here and trimmed later by Save.
    		valueString = valueString.replaceAll("^\\s+", "");
    	} catch(Exception e1){
   			Toast.makeText(getActivity(), e1.getMessage(), Toast.LENGTH_LONG).show();
    	};
    	
	    View view = inflater.inflate(R.layout.corr_value_text_dialog, container);
	    txtValue = (AutoCompleteTextView) view.findViewById(R.id.txtValue);
	    txtValue.setText(valueString);

    	ArrayAdapter<String> adapter1;

        // Rebuilt on each view creation and left empty for modes other than text and phone, which
        // get no adapter.
        distinctValues = new ArrayList<String>();

	    // If need, Fill array for AutoCompleteTextView
	    if(DbDescrColumns.wait_for==DbDescrColumns.WAIT_FOR_DATA_UPDATE_VALUE_TEXT ||
	    	DbDescrColumns.wait_for==DbDescrColumns.WAIT_FOR_DATA_UPDATE_VALUE_PHONE_NUMBER
	    	
	    	){
	    	

	    	// The column name serves as both the selected column and the sort key, so suggestions
	    	// come back ordered by their own values.
	    	String db_column_name = column_name;
	    	// Restricts suggestions to rows of the database currently open, identified by
	    	// DataBaseId.
	    	String db_id = String.valueOf(DbDescrColumns.DataBaseId);
	    	String db_column_order = column_name;

	    	DBAdapter myDb = new DBAdapter(getActivity());
	        myDb.open();
	        // Returns one row per distinct value of the column, and each row's first field is
	        // copied into distinctValues below.
	        Cursor cursor = myDb.getCustomCursor(
	        		"SELECT DISTINCT "+db_column_name+" FROM data1 "+
	            			" where dbs_id="+db_id+
	            			" ORDER BY "+db_column_order);
	        
	        // A null cursor leaves the suggestion list empty instead of failing.
	        if(cursor!=null) for(int i=0;i<cursor.getCount();i++){
	        	cursor.moveToPosition(i);
	        	distinctValues.add(cursor.getString(0));
	        }
	        if(cursor!=null)cursor.close();
	        myDb.close();

	        // create new adapter and attach it to the AutoCompleteTextView
	        adapter1 = new ArrayAdapter<String>(getActivity(),
	                android.R.layout.simple_dropdown_item_1line, distinctValues);
	        //Set the number of characters the user must type before the drop down list is shown
	    	txtValue.setThreshold(2);
	        txtValue.setAdapter(adapter1);
	    }

	    Button btnSave = (Button) view.findViewById(R.id.btnSave1);
	    btnSave.setOnClickListener(new View.OnClickListener() {
	    	@Override
	    	public void onClick(View view) {

	    		//Save button or OK in Numpad
	    		
	    	    // if correct value is Integer
	    		if(DbDescrColumns.StartCorrValueTextFor==DbDescrColumns.START_CORR_VALUE_TEXT_FOR_INTEGER){
	    	    	// Trimmed before parsing, so " 42 " parses as 42; empty text skips parsing and
	    	    	// still saves with valueLong unchanged.
	    	    	String typedText = txtValue.getText().toString().trim();
	    	    	if(typedText.length()>0) try{
	    	    		// Decimal or out-of-range text such as "3.5" or "9223372036854775808"
	    	    		// throws, shows the wrong-format toast, and returns with the dialog still
	    	    		// open.
	    	    		long newLongValue = Long.parseLong(typedText);
		    	    	valueLong = newLongValue;
			    	} catch(NumberFormatException nfe) {
			    		Toast.makeText(getActivity(), getResources().getString(R.string.wrongNumberFormat), Toast.LENGTH_LONG).show();
			    		return;
			    	};
	    	    // if correct value type is real
	    		}else if (DbDescrColumns.StartCorrValueTextFor==DbDescrColumns.START_CORR_VALUE_TEXT_FOR_REAL){
	    	    	String typedText = txtValue.getText().toString().trim();
	    	    	if(typedText.length()>0){
	    	    		double  newDoubleValue;
	    	    		try{
	    	    			// Accepts the usual Java double forms, for example "2.5" or "1e3"; bad
	    	    			// text shows a toast and returns without saving.
	    	    			newDoubleValue = Double.parseDouble(typedText);
	    	    			valueDouble = newDoubleValue;
				    	} catch(NumberFormatException nfe) {
				    		Toast.makeText(getActivity(), getResources().getString(R.string.wrongNumberFormat), Toast.LENGTH_LONG).show();
				    		return;
				    	};
	    	    		// Replaces the typed text with the parsed number rendered at the column's
	    	    		// precision, so CancelDialog hands back that rendering rather than the raw
	    	    		// input.
	    	    		txtValue.setText(SomeUsefulFunctions.doubleToStringWithPrecision(newDoubleValue,DbDescrColumns.lastSelectedColumnPrecision));
	    	    	}
			    }else if (DbDescrColumns.StartCorrValueTextFor==DbDescrColumns.START_CORR_VALUE_TEXT_FOR_EMAIL &&
		    			txtValue.getText().toString().length()>0){
			    		// The untrimmed text is matched, so a leading or trailing space fails the
			    		// email check; empty email text skips the check and is saved.
			    		if(!Patterns.EMAIL_ADDRESS.matcher(txtValue.getText().toString()).matches() ) {
				    		Toast.makeText(getActivity(), getResources().getString(R.string.wrongEmailAddress), Toast.LENGTH_LONG).show();
				    		return;
			    		}
				    }else if (DbDescrColumns.StartCorrValueTextFor==DbDescrColumns.START_CORR_VALUE_TEXT_FOR_WEB_SITE &&
			    			txtValue.getText().toString().length()>0 &&
			    			!Patterns.WEB_URL.matcher(txtValue.getText().toString()).matches()
			    			){
			    		// Only non-empty text that fails the web address pattern is rejected;
			    		// empty text is saved.
			    		Toast.makeText(getActivity(), getResources().getString(R.string.wrongWebAddress), Toast.LENGTH_LONG).show();
			    		return;
				    }
	    		
					// Return text to calling activity
					DbDescrColumns.CorrValueTextToSave = true;
					
	    	    	// Reached only after the checks above pass or do not apply to the current
	    	    	// mode.
	    	    	CancelDialog();
		    }
	    });

	    Button btnCancel = (Button) view.findViewById(R.id.btnCancel1);
	    btnCancel.setOnClickListener(new View.OnClickListener() {
	    	@Override
	    	public void onClick(View view) {
				// Cancel also goes through CancelDialog, so the host still gets its callback and
				// the current text, and must use this flag to decide whether to ignore it.
				DbDescrColumns.CorrValueTextToSave = false;
				
	    	    CancelDialog();
		    }
	    });

	    Button btnSend = (Button) view.findViewById(R.id.btnSend);

	    // no sending for structure edits and CSV file names
	    if(DbDescrColumns.CorrValueTextForStructure ||
		    	DbDescrColumns.StartCorrValueTextFor==DbDescrColumns.START_CORR_NAME_FILE_CSV_FOR_EXPORT ||
		    	DbDescrColumns.StartCorrValueTextFor==DbDescrColumns.START_CORR_NAME_FILE_CSV_FOR_IMPORT	    	
	    		){
	    	// Structure edits and CSV file names get no send button.
	    	btnSend.setVisibility(View.GONE);	    	
	    }else{

		    btnSend.setOnClickListener(new View.OnClickListener() {
		    	@Override
		    	public void onClick(View view) {
					// Shares the current text as plain text, with the column's display name as the
					// subject.
					Intent i = new Intent(android.content.Intent.ACTION_SEND);
					i.setType("text/plain");
					i.putExtra(android.content.Intent.EXTRA_TEXT, txtValue.getText().toString());
					i.putExtra(android.content.Intent.EXTRA_SUBJECT, DbDescrColumns.lastSelectedColumnRusName);
					startActivity(i);
			    }
		    });
	    	    
	    }

	    Button btnDel = (Button) view.findViewById(R.id.btnDel);
	    btnDel.setOnClickListener(new View.OnClickListener() {
	    	@Override
	    	public void onClick(View view) {
	    		// Only clears the field; nothing is returned until Save or Cancel is pressed.
	    		txtValue.setText("");
		    }
	    });

	    Button btnCopy = (Button) view.findViewById(R.id.btnCopy);
	    btnCopy.setOnClickListener(new View.OnClickListener() {
	    	String CopyText; 
			@Override
	    	public void onClick(View view) {
				CopyText = txtValue.getText().toString();
				if(CopyText.length()!=0){
					        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);  
					        ClipData clip = ClipData.newPlainText("Clip",CopyText);
					        
					        // Shown only when there is text, and before the clip is placed, so
					        // empty text never overwrites the clipboard.
					        Toast.makeText(getActivity(), getResources().getString(R.string.textCopiedClipboard), Toast.LENGTH_SHORT).show();
					        clipboard.setPrimaryClip(clip);
				}else{
					Toast.makeText(getActivity(), getString(R.string.nothingToCopy), Toast.LENGTH_SHORT).show();					
				};
	    	};
	    });

	    Button btnPaste = (Button) view.findViewById(R.id.btnPaste);
	    btnPaste.setOnClickListener(new View.OnClickListener() {
	    	String pasteText;

			@Override
	    	public void onClick(View view) {
					        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE); 
					        if(clipboard.hasPrimaryClip()){
							    ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);
							    // Only the first clip item is used, and it replaces the whole text
							    // rather than being inserted at the cursor. A link, intent or image
							    // item is pasted as its text form.
							    pasteText = item.coerceToText(getActivity()).toString();
							    txtValue.setText(pasteText);
					        }else{
					        	// With no clip, the current text is left as it was.
					        	Toast.makeText(getActivity(), getString(R.string.nothingToPaste), Toast.LENGTH_SHORT).show();
					        };
			}
	    });


	    // Show soft keyboard automatically
	    getDialog().getWindow().setSoftInputMode(
	    		LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	    
	    // if Edit value for integer - numbers (and "-" unless editing structure)
	    if(DbDescrColumns.StartCorrValueTextFor==DbDescrColumns.START_CORR_VALUE_TEXT_FOR_INTEGER){
	    	txtValue.setSingleLine(true);
	    	// Structure edits get an unsigned number keyboard, while data edits also allow a minus
	    	// sign.
	    	if(DbDescrColumns.CorrValueTextForStructure){
	    		txtValue.setInputType(InputType.TYPE_CLASS_NUMBER);
    		}else{
	    		txtValue.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
    		};
    	// if Edit value for real - signed decimal numbers
	    }else if (DbDescrColumns.StartCorrValueTextFor==DbDescrColumns.START_CORR_VALUE_TEXT_FOR_REAL){
	    	txtValue.setSingleLine(true);
	    	// Signed and decimal flags together allow input such as "-2.5".
	    	txtValue.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
	    // if Edit value for date - date and time keyboard
	    }else if (DbDescrColumns.StartCorrValueTextFor==DbDescrColumns.START_CORR_VALUE_TEXT_FOR_DATE){
	    	txtValue.setSingleLine(true);
	    	txtValue.setInputType(InputType.TYPE_CLASS_DATETIME);
	    // if Edit value for phone number - only phone number
	    }else if(DbDescrColumns.StartCorrValueTextFor==DbDescrColumns.START_CORR_VALUE_TEXT_FOR_PHONE_NUMBER){
	    	txtValue.setSingleLine(true);
	    	txtValue.setInputType(InputType.TYPE_CLASS_PHONE);
  	    // if Edit value for WEB site - special site
	    }else if(DbDescrColumns.StartCorrValueTextFor==DbDescrColumns.START_CORR_VALUE_TEXT_FOR_WEB_SITE){
	    	txtValue.setSingleLine(true);
	    	txtValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT);
	    // if Edit value for email - special email
	    }else if(DbDescrColumns.StartCorrValueTextFor==DbDescrColumns.START_CORR_VALUE_TEXT_FOR_EMAIL){
	    	txtValue.setSingleLine(true);
	    	txtValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
     	// if edit Name file for Export		    	
	    }else if(DbDescrColumns.StartCorrValueTextFor==DbDescrColumns.START_CORR_NAME_FILE_CSV_FOR_EXPORT){
	    	txtValue.setSingleLine(true);
	    	txtValue.setInputType(InputType.TYPE_CLASS_TEXT );
	    	// Overwrites the value seeded earlier with a default export file name.
	    	txtValue.setText("export.csv");	    	
     	// if edit Name file for Import		    	
	    }else if(DbDescrColumns.StartCorrValueTextFor==DbDescrColumns.START_CORR_NAME_FILE_CSV_FOR_IMPORT){
	    	txtValue.setSingleLine(true);
	    	txtValue.setInputType(InputType.TYPE_CLASS_TEXT );
	    	// Overwrites the value seeded earlier with a default import file name.
	    	txtValue.setText("import.csv");	    	
	    }else{	    	
	    	// Every other mode, plain text included, allows multiple lines.
	    	txtValue.setSingleLine(false);
	    };
	    
	    // Set the dialog title
		this.getDialog().setTitle(dialogTitle);

	    // Return view

	    return view;
	}
 	
 	/**
 	 * Shared exit for Save and Cancel: publishes the text and both numbers first, so the host's
 	 * onFinishInputDialog can read them, then dismisses the dialog.
 	 */
 	private void CancelDialog(){
		// Return values to calling activity
		DbDescrColumns.CorrValueTextNewStringValue = txtValue.getText().toString();
		DbDescrColumns.CorrValueTextNewLongValue = valueLong;
		DbDescrColumns.CorrValueTextNewDoubleValue = valueDouble;

		InputNameDialogListener activity = (InputNameDialogListener) getActivity();
        activity.onFinishInputDialog();
        this.dismiss();
 	}


}
