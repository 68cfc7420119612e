/*
 * Shows a dialog for picking one value from a list, in one of two modes chosen by the shared
 * DbDescrColumns.wait_for: a phone number from the device contacts, filtered by a search box, or a
 * database column type with an optional precision. onCreateView wires the views, fills the list
 * through RefreshListValues and preselects the row held in nRow. Column types are added at once,
 * while contact rows are gathered on a background thread and handed back through mHandler. Save
 * reads the highlighted row through SelValueFromSelectedItem and checks formula use. Both Save and
 * Cancel end in CancelDialog, which reports the value pair to the host activity and dismisses. The
 * DbDescrColumns fields are read in onCreateView, so they must be set before the dialog is shown.
 */
package com.dravolio.dbs2;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.ArrayList;

public class SelectValueFromList extends DialogFragment {

	public void InputNameDialogFragment() {

	}

	/**
	 * Values reported to the host activity: the string is the bare phone number or the type label,
	 * and the long is the item's code, which is 0 for contact rows.
	 */
	String selectedStringValue = "";
	long selectedLongValue = 0l;

	/**
	 * Created the first time a START message arrives and reused afterwards; a STOP message
	 * dismisses it only when it exists.
	 */
	private ProgressDialog mProgressDialog;
	static String dialogTitle;

	public void setDialogTitle(String title) {
		dialogTitle = title;
	}

	// для обновления ListView
	final int START_PROGRESSDIALOG = 0;
	/**
	 * Message code sent by the contact-loading thread when it ends: arg1 carries the load number,
	 * arg2 the row to preselect and obj the list of found rows.
	 */
	final int STOP_PROGRESSDIALOG = 1;

	/**
	 * Built in onCreateView on the UI thread, so its messages run there and may touch the
	 * adapter's list.
	 */
	private Handler mHandler;

	ListView lvMain;

	private SelectedAdapter selectedAdapter;
	/**
	 * Backing list of the adapter in both modes; it is assigned only in onCreateView and
	 * afterwards only cleared and refilled, so the adapter keeps seeing the same list.
	 */
	private ArrayList<ItemForSelectedAdapter> contacts;

	EditText txtPrecision;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.sel_phone_from_contacts,
				container);

		rlSearch = (RelativeLayout) view.findViewById(R.id.rlSearch);

		txtSearch = (EditText) view.findViewById(R.id.etName);
		btnClearSearch = (Button) view.findViewById(R.id.btnClearSearch);

		// Every edit of the search text rebuilds the list through TextSearchWatcher.
		txtSearch.addTextChangedListener(new TextSearchWatcher());
		btnClearSearch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				txtSearch.setText("");
			}
		});

		llPrecision = (LinearLayout) view.findViewById(R.id.llPrecision);
		txtPrecision = (EditText) view.findViewById(R.id.etPrecision);

		btnSave = (Button) view.findViewById(R.id.btnSave);
		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Saving goes on only when the precision text parses; on a bad number the toast is
				// shown and the dialog stays open.
				if (SelValueFromSelectedItem()) {
					// In column-type mode, a column whose previous type code was 1 or 2 cannot
					// switch to another code while DbDescrColumns.calcColumnUsingField is non-empty. The warning
					// lists calcColumnUsingField and the dialog stays open.
					if ((((DbDescrColumns.wait_for == DbDescrColumns.WAIT_FOR_STRUCTURE_UPDATE_COLUMN_TYPE) || (DbDescrColumns.wait_for == DbDescrColumns.WAIT_FOR_STRUCTURE_ADD_FIELD))
							&& ((DbDescrColumns.lastSelectedColumnType == DbDescrColumns.TYPE_COLUMN_INTEGER) || (DbDescrColumns.lastSelectedColumnType == DbDescrColumns.TYPE_COLUMN_REAL))
							&& (selectedLongValue != DbDescrColumns.TYPE_COLUMN_INTEGER) && (selectedLongValue != DbDescrColumns.TYPE_COLUMN_REAL))
							&& (DbDescrColumns.calcColumnUsingField.length() > 0)) {
						String message = getResources().getString(
								R.string.field_used_in_formula);
						String info = DbDescrColumns.calcColumnUsingField;
						((CorrStructure) getActivity()).showWarning(
								getResources().getString(R.string.error),
								message + "\n" + info);
					} else {
						// Cancel below sets the same flag to false, because both paths report
						// through CancelDialog and this flag is what tells them apart.
						DbDescrColumns.CorrValueTextToSave = true;
						CancelDialog();
					}
				}
			}
		});

		btnCancel = (Button) view.findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DbDescrColumns.CorrValueTextToSave = false;
				CancelDialog();
			}
		});

		lvMain = (ListView) view.findViewById(R.id.lvMain);
		contacts = new ArrayList<ItemForSelectedAdapter>();

		selectedAdapter = new SelectedAdapter(getActivity(), 0, contacts);

		RefreshListValues();

		lvMain.setAdapter(selectedAdapter);
		lvMain.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				// The highlight follows the tap. The precision row is shown only in the two
				// column-type modes and only for REAL or CALC, so tapping the INTEGER row hides it
				// again.
				selectedAdapter.setSelectedPosition(position);

				if ((DbDescrColumns.wait_for == DbDescrColumns.WAIT_FOR_STRUCTURE_UPDATE_COLUMN_TYPE)
						|| (DbDescrColumns.wait_for == DbDescrColumns.WAIT_FOR_STRUCTURE_ADD_FIELD)) {
					ItemForSelectedAdapter item = (ItemForSelectedAdapter) selectedAdapter
							.getItem(position);

					if ((item.itemLongValue == DbDescrColumns.TYPE_COLUMN_REAL) || (item.itemLongValue == DbDescrColumns.TYPE_COLUMN_CALC)) {
						llPrecision.setVisibility(View.VISIBLE);
					} else {
						llPrecision.setVisibility(View.GONE);
					}
				} else {
					llPrecision.setVisibility(View.GONE);
				}

			}
		});

		// nRow is -1 when no row matched the previous value, so the first row is taken instead. In
		// phone mode the list is still empty here, because its rows arrive later through the
		// handler.
		if (contacts.size() > 0) {
			if ((nRow < 0) || (nRow >= contacts.size()))
				nRow = 0;
			selectedAdapter.setSelectedPosition(nRow);
			lvMain.setSelection(nRow);
		}

		if (DbDescrColumns.wait_for == DbDescrColumns.WAIT_FOR_DATA_UPDATE_VALUE_PHONE_NUMBER) { // телефон
			getDialog().setTitle(getResources().getString(R.string.selectPhoneNumber));
		} else if ((DbDescrColumns.wait_for == DbDescrColumns.WAIT_FOR_STRUCTURE_UPDATE_COLUMN_TYPE)
				|| (DbDescrColumns.wait_for == DbDescrColumns.WAIT_FOR_STRUCTURE_ADD_FIELD)) { // тип столбца
			getDialog().setTitle(getResources().getString(R.string.selectTypeOfDatabaseField));
		}

		// The search box filters contacts only, so it is hidden in every other mode.
		if (DbDescrColumns.wait_for != DbDescrColumns.WAIT_FOR_DATA_UPDATE_VALUE_PHONE_NUMBER) {
			rlSearch.setVisibility(View.GONE);
		}

		// The precision field is prefilled only when the previous type was REAL or CALC; otherwise
		// the row starts hidden until a tap on such a type shows it with an empty field, which
		// saves as precision 0.
		if (((DbDescrColumns.wait_for == DbDescrColumns.WAIT_FOR_STRUCTURE_UPDATE_COLUMN_TYPE) || (DbDescrColumns.wait_for == DbDescrColumns.WAIT_FOR_STRUCTURE_ADD_FIELD))
				&& ((DbDescrColumns.lastSelectedColumnType == DbDescrColumns.TYPE_COLUMN_REAL) || (DbDescrColumns.lastSelectedColumnType == DbDescrColumns.TYPE_COLUMN_CALC))) {

			txtPrecision.setText(String.valueOf(DbDescrColumns.lastSelectedColumnPrecision));

		} else {
			llPrecision.setVisibility(View.GONE);
		}

		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case START_PROGRESSDIALOG:
					if (mProgressDialog == null) {
						mProgressDialog = new ProgressDialog(getActivity(),
								ProgressDialog.THEME_DEVICE_DEFAULT_DARK);
						mProgressDialog.setTitle(getResources().getString(R.string.wait));
						mProgressDialog
								.setMessage(getResources().getString(R.string.wait));
					}
					mProgressDialog.show();
					break;

				case STOP_PROGRESSDIALOG:
					if (mProgressDialog != null) {
						mProgressDialog.dismiss();
					}
					// Only the newest search fills the list; an older one that ends later is
					// dropped.
					if (msg.arg1 == contactsLoads) {
						// The list contents are replaced rather than the list itself. nRow becomes
						// the thread's foundRow, which is -1 when the previous number was not
						// among the rows.
						contacts.clear();
						contacts.addAll((ArrayList<ItemForSelectedAdapter>) msg.obj);
						nRow = msg.arg2;
					}
					// An error stored by the thread is shown as a toast. codeReturn is then reset
					// to OK so the next load starts without the old error.
					if (DbDescrColumns.codeReturn == DbDescrColumns.SOMETHING_IS_WRONG) {
						Toast.makeText(getActivity(),
								DbDescrColumns.textException, Toast.LENGTH_LONG)
								.show();
					} else {
						selectedAdapter.notifyDataSetChanged();
					}
					DbDescrColumns.codeReturn = DbDescrColumns.OK;
					break;

				}
			}
		};

		return view;

	}

	EditText txtSearch;
	Button btnCancel;
	Button btnSave;
	Button btnClearSearch;
	RelativeLayout rlSearch;
	LinearLayout llPrecision;

	private class TextSearchWatcher implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// The clear button shows only for non-blank text; typing just spaces trims to an empty
			// string and keeps it hidden.
			String newString = s.toString().trim();
			if (newString.length() == 0) {
				btnClearSearch.setVisibility(View.INVISIBLE);
			} else {
				btnClearSearch.setVisibility(View.VISIBLE);
			}

			// Each keystroke starts a new contact search. The list empties now and is refilled
			// when the message for that search arrives.
			RefreshListValues();

			if (contacts.size() > 0) {
				if ((nRow >= 0) && (nRow < contacts.size()))
					selectedAdapter.setSelectedPosition(nRow);
				else {
					nRow = 0;
					selectedAdapter.setSelectedPosition(nRow);
				}
				lvMain.setSelection(nRow);
			}

		}
	}

	private void RefreshContacts() {
		final ContentResolver cr = getActivity().getContentResolver();
		// The rows are collected apart and handed to the main thread, which alone changes the
		// adapter's list.
		final int load = ++contactsLoads;
		// The search text is trimmed and upper-cased once, and names and numbers are upper-cased
		// before indexOf, so matching ignores case: "ann" finds "Joanna".
		final String search = txtSearch.getText().toString().trim().toUpperCase();
		final ArrayList<ItemForSelectedAdapter> found = new ArrayList<ItemForSelectedAdapter>();
		Thread t = new Thread(new Runnable() {
			public void run() {
				// Stays -1 unless a number equals DbDescrColumns.lastSelectedValue, ignoring case.
				int foundRow = -1;
				try {
					int i = 0;
					Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null,
							null, ContactsContract.Contacts.DISPLAY_NAME);
					if (cur.getCount() > 0) {
						while (cur.moveToNext()) {
							String id = cur.getString(cur
									.getColumnIndex(ContactsContract.Contacts._ID));
							String name = cur.getString(cur
									.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
							// Only contacts whose HAS_PHONE_NUMBER is "1" and whose name is not
							// null get a phone query, and each of their numbers becomes its own
							// row.
							if (cur.getString(
									cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER
											.trim())).equalsIgnoreCase("1")) {
								if (name != null) {
									Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
											null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
											new String[] { id }, null);
									while (pCur.moveToNext()) {
										String PhoneNumber = pCur
												.getString(pCur
														.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
										if ((search.length() == 0)
												|| (name.toUpperCase()
														.indexOf(search) >= 0)
												|| (PhoneNumber.toUpperCase()
														.indexOf(search) >= 0)) {
											// The row title is "name : number", and the bare
											// number goes in the string value. i counts only the
											// rows that were added, so foundRow is an index into
											// found; if several numbers match, the last one wins.
											found.add(new ItemForSelectedAdapter(
													name + " : " + PhoneNumber,
													0l, PhoneNumber));
											if (PhoneNumber
													.equalsIgnoreCase(DbDescrColumns.lastSelectedValue)) {
												foundRow = i;
											}
											i++;
										}
									}
									pCur.close();
								}
							}
						}
					}
					cur.close();
				} catch (Exception e) {
					// Errors go into shared DbDescrColumns fields, which the handler reads after
					// the STOP message.
					DbDescrColumns.codeReturn = DbDescrColumns.SOMETHING_IS_WRONG;
					DbDescrColumns.textException = e.getMessage();
				} finally {
					// Sent from finally, so the progress dialog is always dismissed, even after a
					// failure, and the message carries whatever rows were found before the error.
					mHandler.obtainMessage(STOP_PROGRESSDIALOG, load, foundRow, found).sendToTarget();
				}
			}
		});
		t.start();
	}

	private void RefreshColumnTypes() {
		// Adds twelve types in a fixed order, synchronously, and sets nRow to the index of the
		// previous type; for example, TYPE_COLUMN_REAL gives 3. If no type matches, nRow keeps the
		// -1 set by RefreshListValues.
		contacts.add(new ItemForSelectedAdapter(getResources().getString(R.string.typeText), DbDescrColumns.TYPE_COLUMN_TEXT));
		if (DbDescrColumns.lastSelectedColumnType == DbDescrColumns.TYPE_COLUMN_TEXT)
			nRow = 0;
		contacts.add(new ItemForSelectedAdapter(getResources().getString(R.string.typeDate), DbDescrColumns.TYPE_COLUMN_DATE));
		if (DbDescrColumns.lastSelectedColumnType == DbDescrColumns.TYPE_COLUMN_DATE)
			nRow = 1;
		contacts.add(new ItemForSelectedAdapter(getResources().getString(R.string.typeInteger), DbDescrColumns.TYPE_COLUMN_INTEGER));
		if (DbDescrColumns.lastSelectedColumnType == DbDescrColumns.TYPE_COLUMN_INTEGER)
			nRow = 2;
		contacts.add(new ItemForSelectedAdapter(getResources().getString(R.string.typeReal), DbDescrColumns.TYPE_COLUMN_REAL));
		if (DbDescrColumns.lastSelectedColumnType == DbDescrColumns.TYPE_COLUMN_REAL)
			nRow = 3;
		contacts.add(new ItemForSelectedAdapter(getResources().getString(R.string.typePhoneNumber), DbDescrColumns.TYPE_COLUMN_PHONE_NUMBER));
		if (DbDescrColumns.lastSelectedColumnType == DbDescrColumns.TYPE_COLUMN_PHONE_NUMBER)
			nRow = 4;
		contacts.add(new ItemForSelectedAdapter(getResources().getString(R.string.typePhoto), DbDescrColumns.TYPE_COLUMN_PHOTO));
		if (DbDescrColumns.lastSelectedColumnType == DbDescrColumns.TYPE_COLUMN_PHOTO)
			nRow = 5;
		contacts.add(new ItemForSelectedAdapter(getResources().getString(R.string.typeLocation), DbDescrColumns.TYPE_COLUMN_LOCATION));
		if (DbDescrColumns.lastSelectedColumnType == DbDescrColumns.TYPE_COLUMN_LOCATION)
			nRow = 6;
		contacts.add(new ItemForSelectedAdapter(getResources().getString(R.string.typeWebsite), DbDescrColumns.TYPE_COLUMN_WEB_SITE));
		if (DbDescrColumns.lastSelectedColumnType == DbDescrColumns.TYPE_COLUMN_WEB_SITE)
			nRow = 7;
		contacts.add(new ItemForSelectedAdapter(getResources().getString(R.string.typeEmail), DbDescrColumns.TYPE_COLUMN_EMAIL));
		if (DbDescrColumns.lastSelectedColumnType == DbDescrColumns.TYPE_COLUMN_EMAIL)
			nRow = 8;
		contacts.add(new ItemForSelectedAdapter(getResources().getString(R.string.typeBoolean), DbDescrColumns.TYPE_COLUMN_BOOLEAN));
		if (DbDescrColumns.lastSelectedColumnType == DbDescrColumns.TYPE_COLUMN_BOOLEAN)
			nRow = 9;
		contacts.add(new ItemForSelectedAdapter(getResources().getString(R.string.typeCalc), DbDescrColumns.TYPE_COLUMN_CALC));
		if (DbDescrColumns.lastSelectedColumnType == DbDescrColumns.TYPE_COLUMN_CALC)
			nRow = 10;
		contacts.add(new ItemForSelectedAdapter(getResources().getString(R.string.typeFile), DbDescrColumns.TYPE_COLUMN_FILE));
		if (DbDescrColumns.lastSelectedColumnType == DbDescrColumns.TYPE_COLUMN_FILE)
			nRow = 11;

		selectedAdapter.notifyDataSetChanged();
	}

	private void RefreshListValues() {
		// The list is cleared and nRow reset to -1 before either mode fills it; any other wait_for
		// value leaves the list empty.
		contacts.clear();

		nRow = -1;
		if (DbDescrColumns.wait_for == DbDescrColumns.WAIT_FOR_DATA_UPDATE_VALUE_PHONE_NUMBER) { // телефон
			RefreshContacts();
		} else if ((DbDescrColumns.wait_for == DbDescrColumns.WAIT_FOR_STRUCTURE_UPDATE_COLUMN_TYPE)
				|| (DbDescrColumns.wait_for == DbDescrColumns.WAIT_FOR_STRUCTURE_ADD_FIELD)) { // тип столбца
			RefreshColumnTypes();
		}

	}

	/**
	 * The host activity must implement this interface, because CancelDialog casts getActivity() to
	 * it.
	 */
	public interface SelectValueFromListListener {
		void onFinishSelValueFromList(String inputText, long inputLongValue);
	}

	/**
	 * Index of the row to preselect; -1 means none matched.
	 */
	int nRow = 0;
	/**
	 * Count of contact searches started; the handler compares it with arg1 to drop results from
	 * superseded searches.
	 */
	private int contactsLoads = 0;

	private boolean SelValueFromSelectedItem() {

		// On an empty list the method returns true with an empty string, and selectedLongValue
		// keeps its earlier value.
		selectedStringValue = "";
		boolean codeReturn = true;
		if (contacts.size() > 0) {
			int selectedPosition = selectedAdapter.getSelectedPosition();
			ItemForSelectedAdapter item = (ItemForSelectedAdapter) selectedAdapter
					.getItem(selectedPosition);

			// Phone mode reports the bare number from itemStringValue, while the type modes report
			// the visible label itemTitle.
			if (DbDescrColumns.wait_for == DbDescrColumns.WAIT_FOR_DATA_UPDATE_VALUE_PHONE_NUMBER) {
				selectedStringValue = item.itemStringValue;
			} else {
				selectedStringValue = item.itemTitle;
			}
			selectedLongValue = item.itemLongValue;

			if ((DbDescrColumns.wait_for == DbDescrColumns.WAIT_FOR_STRUCTURE_UPDATE_COLUMN_TYPE)
					|| (DbDescrColumns.wait_for == DbDescrColumns.WAIT_FOR_STRUCTURE_ADD_FIELD)) {
				// проверка на корректность длинны точности

				long precision = 0l;
				// An empty field gives precision 0. A non-integer such as "2.5" makes parseLong
				// throw, which shows the toast and returns false, but 0 is still stored in
				// lastSelectedColumnPrecision.
				String precisionText = txtPrecision.getText().toString().trim();
				if (precisionText.length() > 0) {
					try {
						precision = Long.parseLong(precisionText);
					} catch (NumberFormatException e) {
						Toast.makeText(
								getActivity(),
								getResources().getString(R.string.wrongNumberFormat),
								Toast.LENGTH_LONG).show();
						codeReturn = false;
					}
				}
				DbDescrColumns.lastSelectedColumnPrecision = precision;
			}

		}
		return codeReturn;
	}

	private void CancelDialog() {
		// The listener is called on both Save and Cancel with the current field values, before the
		// dialog is dismissed.
		SelectValueFromListListener activitySelValueFromList = (SelectValueFromListListener) getActivity();
		activitySelValueFromList.onFinishSelValueFromList(selectedStringValue,
				selectedLongValue);
		this.dismiss();
	}
}
