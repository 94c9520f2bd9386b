/*
 * Extra-data form that fills rows from values passed in the launching intent. onCreate parses the
 * "ExtraData" extra into a key/value map, reads FORCE_READ_ONLY and an optional list of attribute
 * filters. passThrough keeps only rows whose Attrib contains one of the filters. Where extraData
 * has a non-empty value for a row's Key that doesn't start with "#", it overwrites the row's
 * Value, plus ValueFK with its looked-up description, and marks the row not editable when
 * read-only. In read-only mode decorateRow also hides the confirm button once.
 */
package it.renvemex.MyPayRoll;

import app.data.request.ParamMap;
import app.data.request.RowList;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.ArrayList;

public class ViewUniversalTableTravelExtraData extends ViewUniversalTableActivity {
	private ParamMap extraData;
	private boolean hideButtonPending;
	private boolean forceReadOnly = false;
	private ArrayList<String> filterAttribs = new ArrayList<String>();
	
	/**
	 * The confirm button is found from the activity layout, not from the given view.
	 */
	private void hideConfirmButton(View header){
		Button conferma = (Button)findViewById(R.id.ui_ButtonConferma);
		conferma.setVisibility(View.INVISIBLE);
		
	}
	@Override
	public View decorateRow(int position, View row, ViewGroup parent, ParamMap r) {
		if (forceReadOnly)
			if (hideButtonPending){
				// The flag is cleared before hiding, so this runs for the first decorated row
				// only.
				hideButtonPending = false;
				hideConfirmButton(row);
			}
		
		return super.decorateRow(position, row, parent, r);
	}
	@Override
	public View bindTagButtons(int index, View row, ViewGroup parent, ParamMap r) {
		return row;
	}

	@Override
	public RowList passThrough(RowList r) {
		RowList editedR = null;
		// keep only the rows whose attributes match one of the requested filters
		int countAttribs = filterAttribs.size();
		// With no filters, every incoming row passes through unchanged.
		if (countAttribs > 0) {
			editedR = new RowList();
			String attibs;
			for(int i=0;i<r.size();i++) {
				ParamMap dr = (ParamMap)r.get(i);
				for(String attrib: filterAttribs) {
					attibs = dr.getString("Attrib");
					if (attibs.contains(attrib))
						editedR.add(dr);
				}
			}
			
		}
		else
			editedR = r;
		// The rows are copied into a new list, and that list is the one updated and returned.
		RowList newRecords = new RowList();
		newRecords.addObjects(editedR.toArray());
		for (int i = 0; i < newRecords.count(); i++){
			ParamMap dr = (ParamMap)newRecords.get(i);
			String key = dr.getString("Key");
			if (!extraData.getString(key).isEmpty()){
				// Values starting with "#" are skipped, so the server's own value stays in place.
				if (!extraData.getString(key).startsWith("#")){
					String value = extraData.getString(key);
					// For lookup fields, ValueFK gets the raw key and Value gets its description,
					// taken from "DataTableListOfValues" parsed with "|" between pairs and "="
					// between key and description.
					if (dr.containsKey("ValueFK") && dr.containsKey("DataTableListOfValues")){
						RowList lookupData = new RowList();
						lookupData.parsePairs(dr.getString("DataTableListOfValues"), "Key", "Description", "|", "=");
						newRecords.updateValueIfPresent(i, "ValueFK", value);
						newRecords.updateValueIfPresent(i,  "Value", lookupData.lookupValue(
								"Key", value, "Description"));
					}
					else
						newRecords.updateValueIfPresent(i, "Value", value);
					// In read-only mode, only rows that received a value are locked.
					if (forceReadOnly)
						newRecords.updateValueIfPresent(i, "Editable", "False");
					newRecords.set(i, dr);
				}
			}
		}
		return newRecords;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		forceReadOnly = false;
		// This arms the one-time hiding of the confirm button for the first decorateRow call.
		hideButtonPending = true;
		extraData = new ParamMap();
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
		    if (extras.containsKey("ExtraData")){
		    	String edata = extras.getString("ExtraData");
		    	extraData.putDelimited(edata, "|", "\u00a6");
		    }
		    if (extras.containsKey("FORCE_READ_ONLY")){
		    	forceReadOnly = extras.getBoolean("FORCE_READ_ONLY");
		    }
		    if (extras.containsKey("FilterAttribsForExtraFields")) {
		    	filterAttribs.clear();
		    	filterAttribs = extras.getStringArrayList("FilterAttribsForExtraFields");
		    }
		}
	}

}
