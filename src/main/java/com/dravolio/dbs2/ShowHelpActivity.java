/*
 * Shows the same database help text as ShowHelp, but as a full activity with its action bar
 * hidden. The text for DbDescrColumns.itemForHelp and langForHelp is read, joined and shown before
 * the close button is wired. Closing clears DbDescrColumns.CorrValueTextToSave and finishes the
 * activity.
 */
package com.dravolio.dbs2;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class ShowHelpActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);

        getActionBar().hide();
        
        TextView txtHelp = (TextView)findViewById(R.id.txtHelp);
        
        DBAdapter db = new DBAdapter(this);

        StringBuilder sb = new StringBuilder();
        db.open();
        Cursor c = db.getHelp(DbDescrColumns.itemForHelp,
                DbDescrColumns.langForHelp);
        // Entries are joined with a blank line between them; with no rows the text stays empty.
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

        Button btnCancel = (Button)findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                DbDescrColumns.CorrValueTextToSave = false;
                finish();
            }
        });
    }
}
