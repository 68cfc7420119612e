/*
 * Lets the user pick a date, or no date at all, for a value, and hands the result back through
 * static fields of DbDescrColumns. onCreateView reads DbDescrColumns.lastSelectedValue: a value
 * exactly ten characters long is parsed as dd.MM.yyyy, and anything else starts the picker at
 * today in a disabled, empty state. The picker listener, the Today button and the calendar/clear
 * toggle keep the sday, smonth and syear strings, the dateIsEmpty flag, the dialog title and
 * lastSelectedValue in step. Save and Cancel set CorrValueTextToSave, and then CancelDialog
 * notifies the host activity and dismisses the dialog.
 */
package com.dravolio.dbs2;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CorrValueDateDialog extends DialogFragment {
	/**
	 * True means no date is chosen: the picker is disabled, the title shows only the column name
	 * and Save writes an empty string.
	 */
	private boolean dateIsEmpty = true;
	DatePicker dp;
	Button btnToDay, btnCalendar;

	/**
	 * DatePicker months are zero-based, so one is added; for example month 8 and day 7 give smonth
	 * "09" and sday "07". lastSelectedValue follows the picker only while a date is set.
	 */
	DatePicker.OnDateChangedListener onDateChangedListener = new DatePicker.OnDateChangedListener(){
		@Override
		public void onDateChanged(DatePicker view, int nyear, int nmonthOfYear, int ndayOfMonth) {
	 			syear = String.valueOf(nyear);
				smonth = String.valueOf(nmonthOfYear+1);
				if((nmonthOfYear+1)<10) smonth = "0"+smonth;
				sday = String.valueOf(ndayOfMonth);
				if((ndayOfMonth)<10) sday = "0"+sday;
				getDialog().setTitle(CreateTitle());
				if (!dateIsEmpty) {
  					DbDescrColumns.lastSelectedValue = sday+"."+smonth+"."+syear;
  				}
	  		}
		};

    public CorrValueDateDialog() {		
    }
    
    /**
     * CancelDialog casts getActivity() to this interface, so any host of this dialog must
     * implement it or the cast throws ClassCastException.
     */
    public interface CorrValueDateDialogListener {
		void onFinishCorrValueDateDialog();
    }
	
	  @Override
	  public View onCreateView(LayoutInflater inflater, ViewGroup container,	Bundle savedInstanceState) {
		  
	    // Only a stored value of exactly ten characters counts as a date; a ten-character value
	    // that does not parse still falls back to today further down.
	    dateIsEmpty = false;
	    if(DbDescrColumns.lastSelectedValue.length()!=10)
	    	dateIsEmpty = true;
		    
	    View view = inflater.inflate(R.layout.corr_value_date, container);
	    dp = (DatePicker) view.findViewById(R.id.datePicker1);
	    // Keeps the picker's inner fields from taking focus, so the date changes only through the
	    // picker's own controls.
	    dp.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
	    Button btnSave = (Button) view.findViewById(R.id.btnSave1);
	    Button btnCancel = (Button) view.findViewById(R.id.btnCancel1); 
	    btnToDay = (Button) view.findViewById(R.id.btnToDay);
	    btnCalendar = (Button) view.findViewById(R.id.btnCalendar);
	    btnSave.setOnClickListener(new View.OnClickListener() {
	  		@Override
	  		public void onClick(View v) {
		  		DbDescrColumns.CorrValueTextToSave = true;
		  		// From the filter the value is stored as year, month, day with no separators;
		  		// otherwise it is stored as dd.MM.yyyy. An empty state overrides both with "".
		  		if (DbDescrColumns.corrValueDateRunFromFilter)
		  			DbDescrColumns.CorrValueTextNewStringValue = syear+smonth+sday;
		  		else DbDescrColumns.CorrValueTextNewStringValue = sday+"."+smonth+"."+syear; 
		  		if (dateIsEmpty)
		  				DbDescrColumns.CorrValueTextNewStringValue = "";
		  		CancelDialog();
		  	}
		  });

	  	 btnCancel.setOnClickListener(new View.OnClickListener() {		  
		  	  @Override
		  	  public void onClick(View v) {
		  		DbDescrColumns.CorrValueTextToSave = false;
		  		CancelDialog();
		  	  }
	  	 });
	  	
		btnCalendar.setOnClickListener(new View.OnClickListener() {
		  		@Override
		  		public void onClick(View v) {
		  			// Each click flips between set and empty. Setting copies the picker's current
		  			// strings into lastSelectedValue, and clearing empties it, so the next opening
		  			// of the dialog starts empty.
		  			dateIsEmpty = !dateIsEmpty;
		  			dp.setEnabled(!dateIsEmpty);
		  			btnCalendar.setText(dateIsEmpty?getResources().getString(R.string.btnCalendar):getResources().getString(R.string.btnClear));
		  	        btnCalendar.setCompoundDrawablesWithIntrinsicBounds(0, dateIsEmpty?android.R.drawable.ic_menu_my_calendar:android.R.drawable.ic_delete, 0, 0);
		  	        getDialog().setTitle(CreateTitle());
		  			if (!dateIsEmpty) {
		  	  				DbDescrColumns.lastSelectedValue = sday+"."+smonth+"."+syear;
		  	  			} else {DbDescrColumns.lastSelectedValue = "";}
		  		}
		});
		
		btnToDay.setOnClickListener(new View.OnClickListener() {
		  		@Override
		  		public void onClick(View v) {
		  			// Formats the current date as dd.MM.yyyy and cuts the fields at fixed
		  			// positions 0-2, 3-5 and 6-10. The month is lowered by one for the zero-based
		  			// picker.
		  			SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
		  			String sdate = sdf.format(new Date());
		  			sday = sdate.substring(0,2);
		  			smonth = sdate.substring(3,5);
			  		syear = sdate.substring(6,10);
		  			int day = Integer.parseInt(sday);
		  			int month = Integer.parseInt(smonth);
		  			int year = Integer.parseInt(syear);
			  		dp.updateDate(year, month-1, day);
			  		getDialog().setTitle(CreateTitle());
			  		dateIsEmpty = false;
			  		dp.setEnabled(true);
		  			btnCalendar.setText(getResources().getString(R.string.btnClear));
		  	        btnCalendar.setCompoundDrawablesWithIntrinsicBounds(0, android.R.drawable.ic_delete, 0, 0);
		  			DbDescrColumns.lastSelectedValue = sday+"."+smonth+"."+syear;
		  		}
	});
		
		// The substrings below assume the dd.MM.yyyy layout, both for today's date and for the
		// stored value.
		String sDate;
		if (dateIsEmpty) 
			{SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
			sDate = sdf.format(new Date());}
		else sDate = DbDescrColumns.lastSelectedValue;
		sday = sDate.substring(0,2); smonth = sDate.substring(3,5); syear = sDate.substring(6,10);
		int day=0, month=0, year=0;
    	// If the stored text holds non-numeric fields, parseInt throws and the catch reloads
    	// today's date. The finally block then initialises the picker and attaches the listener,
    	// which must already be in place before the user can change the date.
    	try {
    		day = Integer.parseInt(sday); month = Integer.parseInt(smonth); year = Integer.parseInt(syear);
		} catch (Exception e) {
			SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
				sDate = sdf.format(new Date());
				sday = sDate.substring(0,2); smonth = sDate.substring(3,5); syear = sDate.substring(6,10);
				day = Integer.parseInt(sday); month = Integer.parseInt(smonth); year = Integer.parseInt(syear);
			} 
			finally {
				dp.init(year, month-1, day, onDateChangedListener);
				}
    	
    	getDialog().setTitle(CreateTitle());
    	
    	// Only the empty state changes the picker and the calendar button here; the set state
    	// keeps them as the layout defines them.
    	if (dateIsEmpty) 
    		{dp.setEnabled(false); btnCalendar.setText(getResources().getString(R.string.btnCalendar));
    		btnCalendar.setCompoundDrawablesWithIntrinsicBounds(0, android.R.drawable.ic_menu_my_calendar, 0, 0);}
    	
	    return view;
	  }
	  
	  @Override
	  public void onResume() {
	    super.onResume();
	  }
	  
	/**
	 * Builds "column name: dd.MM.yyyy", or just "column name: " when no date is set.
	 */
	private String CreateTitle(){
		  StringBuilder title = new StringBuilder();
		  title.append(DbDescrColumns.lastSelectedColumnRusName);
		  title.append(": ");
		  if (!dateIsEmpty) {
			  title.append(sday);
			  title.append(".");
			  title.append(smonth);
			  title.append(".");
			  title.append(syear);
		  }
		  return (title.toString());
	  }
	
	/**
	 * Notifies the host before dismissing, so the host sees CorrValueTextToSave and the new value
	 * while the dialog is still attached.
	 */
	private void CancelDialog(){
		CorrValueDateDialogListener activity = (CorrValueDateDialogListener) getActivity();
        activity.onFinishCorrValueDateDialog();
        this.dismiss();
	}

	/**
	 * Day and month are held as two-digit text and the year as four-digit text. They are first
	 * filled in onCreateView, before any listener can read them.
	 */
	String sday, smonth, syear;

}
