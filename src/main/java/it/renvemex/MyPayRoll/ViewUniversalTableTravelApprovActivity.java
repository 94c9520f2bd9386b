/*
 * Travel approval list in which rows whose Attrib contains "isExpandable" expand or collapse when
 * tapped instead of being selected, with at most one row expanded, tracked by expandedPosition.
 * For the expandable cell type, buttons 1 and 3 carry the row position. Button 1 opens a generic
 * universal table with the row's Tag1 as params. Button 3 runs the base row selection by setting
 * bypassExpand and then calling onRowSelected. decorateRow shows the inner layout only for the
 * expanded row and never changes row 0.
 */
package it.renvemex.MyPayRoll;

import app.data.request.ParamMap;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import it.renvemex.MyPayRoll.Button.AdvButton;

public class ViewUniversalTableTravelApprovActivity extends ViewUniversalTableActivity {
	
	protected int expandedPosition = -1;
	
	/**
	 * One-shot flag that makes the next onRowSelected skip expanding and use the base selection.
	 */
	private boolean bypassExpand = false;
 
	@Override
	public void onRowSelected(int position) {
		if (bypassExpand){
			// The flag is cleared first, so only this one call is redirected.
			bypassExpand = false;
			super.onRowSelected(position);
		}
		else{
			ParamMap r = listAdapter.getItem(position);
			currentRow = r;
			selectedRow = position;
			String attr = r.getString("Attrib");
			if (attr.contains("isExpandable")){
				// Tapping the expanded row collapses it, and tapping another row moves the
				// expansion there.
				if (position == expandedPosition) 
					expandedPosition = -1; // collassa la riga elencata
				else 
					expandedPosition = position; // espande la riga elencata
				listAdapter.refresh();
			}
			else{
				super.onRowSelected(position);
			}
		}
	}

	@Override
	public AdvButton bindButton(int index, AdvButton b, ParamMap r, RowViewHolder h, int position) {
		
		// Only this cell type gets the custom listeners. Every cell still goes through the base
		// bindButton afterwards.
		if (r.getString("CellType").equals("cell_universal_table_approv_expandable_01")){
			if (index == 1){
				b.index = position;
				// The button number is stored as a string so the listener can tell button 1 from
				// button 3.
				b.method = String.valueOf(index);
				b.setOnClickListener(new TravelApprovClickListener());
				b.data = r.getString("Tag1");
			}
			else if (index == 3){
				b.setOnClickListener(new TravelApprovClickListener());
				b.index = position;
				b.method = String.valueOf(index);
			}
			else{
				b.data = "";
				b.setOnClickListener(null);	
			}
		}

		return super.bindButton(index, b, r, h, position);
	}

	@Override
	public View bindTagButtons(int index, View row, ViewGroup parent, ParamMap r) {
		return row;
	}
	
	@Override
	public View decorateRow(int position, View row, ViewGroup parent, ParamMap r) {
		row.getLayoutParams();
		RowViewHolder holder = (RowViewHolder)row.getTag();

		// Row 0 is excluded, so its layout visibility is never changed here.
		if (position > 0)
			if (holder.rowLayout != null)
				if (position == expandedPosition) {
					holder.rowLayout.setVisibility(View.VISIBLE);
					// The chevron is looked up by name, and getIdentifier returns 0 if no such
					// drawable exists.
					int id = getResources().getIdentifier("icon_chevron_black_down", "drawable",
							"it.renvemex.MyPayRoll");
					holder.iconView2.setImageResource(id);
				}
				else{
					holder.rowLayout.setVisibility(View.GONE);
				}
		holder.selectable = true;
		
		return super.decorateRow(position, row, parent, r);
	}
	private class TravelApprovClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			AdvButton b = (AdvButton)v;
			// b.index holds the row position set in bindButton, not the button number.
			currentRow = listAdapter.getItem(b.index);
			if (b.method.equals("1")){
			
				Intent intentM = new Intent(getApplicationContext(), ViewUniversalTableActivity.class);
				intentM.putExtra("configType", currentRow.getString("UniversalTableType"));						
				intentM.putExtra("setTitle",currentRow.getString("UniversalTableTitle"));
				intentM.putExtra("method", currentRow.getString("Method"));
				intentM.putExtra("params", b.data);
				reloadForValidation = true;
				// The request code carries the row, for example row 3 gives 20003.
				startActivityForResult(intentM, b.index + 20000);
			}
			else if (b.method.equals("3")){
				if ("TypeKeyValuePair".equals(currentRow.getString("DataType"))){
					// Setting this flag stops onRowSelected from treating the row as expandable.
					bypassExpand = true;
					onRowSelected(b.index);
				}
			}
		}
	
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {

		expandedPosition = -1;
		super.onCreate(savedInstanceState);
	}
}
