/*
 * Array adapter that remembers one highlighted row, with -1 meaning none, and draws it in red on
 * cyan while the other rows are black on white. setSelectedPosition stores the index and redraws
 * the list, and getSelectedPosition lets the dialog read which item was chosen.
 */
package com.dravolio.dbs2;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class SelectedAdapter extends ArrayAdapter {
	int resource; //В этой переменной будет храниться ссылка на файл описания форм
	private int selectedPos = -1;	

	public SelectedAdapter(Context context,
			 int resource,
			 List<ItemForSelectedAdapter> items)
		{
			super(context, resource, items);
			this.resource=resource;
		}
	
	public void setSelectedPosition(int pos){
        selectedPos = pos;
        notifyDataSetChanged();
	}
	public int getSelectedPosition(){
	       return selectedPos;
	}
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ItemForSelectedAdapter item = (ItemForSelectedAdapter) getItem(position);
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.selected_row, null);
        }
        TextView label =(TextView) v.findViewById(R.id.txtItem); 
        // Both branches set the colors because a recycled row view keeps those of the row it last
        // showed. getView always inflates selected_row; the constructor's resource is only stored.
        if (selectedPos == position) {
            label.setBackgroundColor(Color.CYAN);
            label.setTextColor(Color.RED);
        }
        else {
            label.setBackgroundColor(Color.WHITE);
            label.setTextColor(Color.BLACK);
        }

        label.setText(item.toString()); 
        return v;
    }
}
