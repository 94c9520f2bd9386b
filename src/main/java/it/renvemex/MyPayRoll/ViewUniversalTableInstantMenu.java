/*
 * Adds custom routing for the universal-table list when a row is tapped. Editable rows whose
 * DataType is "UniversalTable" and whose table type is one of two names open a dedicated activity
 * with their own request code. Other editable rows go to the parent's handling, and non-editable
 * rows do nothing. Tag buttons are left off each row.
 */
package it.renvemex.MyPayRoll;

import app.data.request.ParamMap;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

public class ViewUniversalTableInstantMenu extends ViewUniversalTableActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

	@Override
	public void onRowSelected(int position) {
		currentRow = listAdapter.getItem(position);
		selectedRow = position;
		Boolean editable = false;

		// Editable is compared case-insensitively; a non-editable row returns without calling the
		// parent handler.
		if (currentRow.getString("Editable").toLowerCase().equals("true")) {
			editable = true;
		} else {
			editable = false;
		}

		if (editable) {

			if ("true".equalsIgnoreCase(currentRow.getString("ReloadForBackButton"))){
				submitForValidation = true;
			}

			if ("UniversalTable".equals(currentRow.getString("DataType"))){
				//these universal table types open their own specialised activities
				if ("InstantTimesheetUnivTableType".equals(currentRow.getString("UniversalTableType"))) {
					final Intent i = new Intent(getApplicationContext(), ViewUniversalTableInstantTimesheetActivity.class);
					i.putExtra("configType", currentRow.getString("UniversalTableType"));
					i.putExtra("setTitle", currentRow.getString("UniversalTableTitle"));
					i.putExtra("method", currentRow.getString("Method"));

					String ParamsKeys = currentRow.getString("ParamsKeys");

					// The timesheet gets ParamsKeys after macro substitution, while the branch
					// below passes Params unchanged.
					i.putExtra("params", substituteMacros(ParamsKeys));

					startActivityForResult(i, 3000);
					return;
				}
				else if ("TableViewTemplateMensaServizio".equals(currentRow.getString("UniversalTableType"))){

					final Intent i = new Intent(getApplicationContext(), ViewUniversalTableMensaServizioSelectActivity.class);
					i.putExtra("configType", currentRow.getString("UniversalTableType"));
					i.putExtra("setTitle", currentRow.getString("UniversalTableTitle"));
					i.putExtra("method", currentRow.getString("Method"));
					i.putExtra("params", currentRow.getString("Params"));

					startActivityForResult(i, 3077);

					return;

				}
			}

			super.onRowSelected(position);

		}
	}

	@Override
	public View bindTagButtons(int position, View row, ViewGroup parent, ParamMap item){
		// Returns the row as given, so no tag buttons are added to it.
		return row;
	}
}
