/*
 * Shows help text in a dialog with no title bar, read from the database for the item and language
 * held in DbDescrColumns.itemForHelp and langForHelp. The database is opened, queried, and closed
 * again, along with the cursor, before the text is shown. The close button clears
 * DbDescrColumns.CorrValueTextToSave before dismissing.
 */
package com.dravolio.dbs2;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class ShowHelp extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.help, container);
        TextView txtHelp = (TextView) view.findViewById(R.id.txtHelp);

        DBAdapter db = new DBAdapter(this.getActivity());

        StringBuilder sb = new StringBuilder();
        db.open();

        Cursor c = db.getHelp(DbDescrColumns.itemForHelp,
                DbDescrColumns.langForHelp);
        // The first column of each returned row is joined with a blank line between entries: rows
        // "A" and "B" give "A\n\nB", and no rows give empty text.
        if (c.getCount() > 0) {
            c.moveToFirst();
            sb.append(c.getString(0));
            while (c.moveToNext()) {
                sb.append("\n\n");
                sb.append(c.getString(0));
            }
        }
        c.close();
        db.close();
        
        txtHelp.setText(sb.toString());

        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        Button btnCancel = (Button) view.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DbDescrColumns.CorrValueTextToSave = false;
                dismiss();
            }
        });

        return view;
    }

}
