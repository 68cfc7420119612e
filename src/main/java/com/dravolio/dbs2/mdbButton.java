/*
 * An Android Button that also stores public fields for a grid position, a record id, column
 * metadata and typed values, so each button keeps its own data.
 */
package com.dravolio.dbs2;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class mdbButton extends Button {

    public int     nRow;
    public int     nCol;
    public long    DataId;
    public String  column_name;
    public String  column_rus_name;
    public long    column_type;
    public long    column_precision;
    /**
     * These defaults mean an unassigned button reads false, empty strings or zero rather than
     * null.
     */
    public boolean dataBoolean_1=false;
    public String  dataString_1="";
    public String  dataString_2="";
    public long    dataInt_1=0;
    public double  dataDouble=0;

    public mdbButton(Context context) {
        super(context);
    }

    /**
     * The constructors only pass through to Button, so the view can be built in code or inflated
     * from XML.
     */
    public mdbButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public mdbButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

}
