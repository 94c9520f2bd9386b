/*
 * Flat mensa menu screen in which tapping a row toggles one selected position and decorateRow
 * shows a row's second description only while that row is selected. Rows keyed "cancelAll" go to
 * the base handler instead of toggling. bindButton gives a button either a method and params pair,
 * which sends a web-service request when clicked, or, for an editable "guests" row with no method,
 * index -1 and the row itself, which selects row 0 when clicked. passThrough and onCreate reset
 * the selection so newly loaded data starts with nothing selected.
 */
package it.renvemex.MyPayRoll;

import app.data.request.ParamMap;
import app.data.request.RowList;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import it.renvemex.MyPayRoll.Button.AdvButton;

public class ViewUniversalTableMensaMenuSelectFlatActivity extends ViewUniversalTableActivity {
	public int pendingIndex = 0;
	/**
	 * -1 means no row is selected, so no collapsible description is shown.
	 */
	public int selectedPosition = -1;
	private class MenuItemClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			AdvButton b = (AdvButton)v;
			if ((v.getId() == R.id.cellUniversalTable_button) ||
				(v.getId() == R.id.cellUniversalTable_button_1)||
				(v.getId() == R.id.cellUniversalTable_button_2)){
				// An empty data or method means the button acts locally rather than calling the
				// web service.
				if (b.data.equals("") || b.method.equals("")) {
					// -1 marks the "guests" button set up in bindButton.
					if (b.index == -1) {
						ParamMap r = b.row;
						// With the literal on the left, a missing DataType compares false instead
						// of throwing.
						if ("TypeInteger".equals(r.getString("DataType"))){	
							ViewUniversalTableMensaMenuSelectFlatActivity.this.onRowSelected(0);
						}
					}	
				}
				else {
					
					// The handler is set before execute so that the response reaches
					// responseHandler.
					webService.setHandler(responseHandler);
					webService.showProgress("Downloading...");
					webService.setXmlRequest(490, b.method, b.data, false, "universaltable.xml", "Temp", true, 2000, 2010, false);		
					webService.onFinish();
					webService.execute();
				}

			}
		}
	
	}
	

	
	@Override
	public void onRowSelected(int position) {
		ParamMap r = listAdapter.getItem(position);

		currentRow = r;
		String rowKey = r.getString("Key");
		// Only the "cancelAll" row keeps the base selection behaviour; every other row just
		// toggles.
		if (rowKey.equals("cancelAll")){
			super.onRowSelected(position);
		}
		else{
			// Tapping the selected row again clears the selection. For example, tapping row 4
			// twice gives 4 and then -1.
			if (selectedPosition == position)
				selectedPosition = -1;
			else
				selectedPosition = position;
			
			// Refreshing makes decorateRow run again, so the new selection shows on screen.
			listAdapter.refresh();
		}
	}

	@Override
	public View decorateRow(int position, View convertView, ViewGroup parent, ParamMap r) {
			
		// The row view's tag is expected to hold a RowViewHolder.
		RowViewHolder holder = (RowViewHolder)convertView.getTag();
		// Only rows with a second description and no third one collapse with the selection.
		if (holder.descriptionView2 != null)
			if (holder.descriptionView3 == null){
				if (selectedPosition == position)
					holder.descriptionView2.setVisibility(View.VISIBLE);
				else
					holder.descriptionView2.setVisibility(View.GONE);				
				holder.selectable = true;
			}
		
		// Note cells always show their second description, whatever the selection.
		if (
				r.getString("CellType").equalsIgnoreCase("cell_mensa_menu_selection_item_with_note")){
			if (holder.descriptionView2 != null)
			holder.descriptionView2.setVisibility(View.VISIBLE);
		}
		r.getString("Key").equals("cancelAll");
		
		
		return convertView;
	}
	
	@Override
	public AdvButton bindButton(int index, AdvButton b, ParamMap r, RowViewHolder h, int position) {	
		// If Method or ParamsKeys is empty, only the editable "guests" button on the main button
		// id gets a listener.
		if ((r.getString("Method").equals("") || (r.getString("ParamsKeys").equals("")))) {
			if ((b.getId() == R.id.cellUniversalTable_button) && (
					(r.getNumberString("Key").equals("guests")) && 
					(r.getNumberString("Editable").toLowerCase().equals("true")))){
				b.index = -1;
				b.data = r.getNumberString("Value");
				b.method = "";
				b.row = r;
				b.setOnClickListener(new MenuItemClickListener() );
			}
		}
		else{
			// Both values are non-empty here, so a click sends Method with ParamsKeys as its data.
			b.index = index;
			b.data = r.getString("ParamsKeys");
			b.method = r.getString("Method");
			b.setOnClickListener(new MenuItemClickListener() );
		}

		return b;
	}

	@Override
	public int getLayoutResId() {
		return R.layout.universal_table_template_mensa_menu_select;
	}
	
	@Override
	public RowList passThrough(RowList r) {
		// Positions in the new list may not match the old ones, so the selection is cleared.
		selectedPosition = -1;
		return r;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		selectedPosition = -1;
		super.onCreate(savedInstanceState);
	}
}
