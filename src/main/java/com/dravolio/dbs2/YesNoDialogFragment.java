/*
 * Asks a yes-or-no question. The caller sets the title with setDialogTitle before showing the
 * fragment, and each button casts the host activity to YesNoDialogListener and passes true for Yes
 * or false for No.
 */
package com.dravolio.dbs2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Confirmation dialog with Yes and No buttons. The answer goes to the host activity, which
 * implements YesNoDialogListener.
 */
public class YesNoDialogFragment extends DialogFragment {
	private String dialogTitle = "";

	public interface YesNoDialogListener {
		void onFinishYesNoDialog(boolean userSelectedYes);
	}

	/**
	 * Must run before the dialog is created, since onCreateDialog reads the field only once.
	 */
	public void setDialogTitle(String title) {
		dialogTitle = title;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setTitle(dialogTitle)
				.setPositiveButton(R.string.btnYes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						((YesNoDialogListener) getActivity()).onFinishYesNoDialog(true);
					}
				})
				.setNegativeButton(R.string.btnNo, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						((YesNoDialogListener) getActivity()).onFinishYesNoDialog(false);
					}
				})
				.create();
	}
}
