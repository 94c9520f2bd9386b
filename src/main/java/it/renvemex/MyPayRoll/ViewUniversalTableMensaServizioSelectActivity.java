/*
 * Mensa service-selection screen in which the values in a row's "Tag"+index columns become
 * buttons. Each button's data packs a method, a title and params separated by "§". When clicked,
 * the listener splits that string and, by method name, opens one of three child screens with
 * request code 9998, or sends a web-service request in place. Returning from any child sets
 * reloadForValidation and refreshes the data. bindTagButtons returns the row unchanged, so buttons
 * are wired only through bindButton.
 */
package it.renvemex.MyPayRoll;

import app.data.request.ParamMap;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import it.renvemex.MyPayRoll.Button.AdvButton;

public class ViewUniversalTableMensaServizioSelectActivity extends ViewUniversalTableActivity {
	
	
	private class ServizioItemClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			Intent intentM = null;
			AdvButton b = (AdvButton)v;
			if ((v.getId() == R.id.cellUniversalTable_button) ||
			(v.getId() == R.id.cellUniversalTable_button_1)){
				// The listener acts only on exactly three parts: method, title and params.
				String [] parsed = b.data.split("§");
				// Buttons whose tag is empty get index 0 in bindButton, so they are ignored here,
				// as is any tag value of zero or less.
				if ((b.index > 0) && 
						(parsed.length == 3)){
					String method = parsed[0];
					if (method.equals("wsUnivTableMyMensaMenu")){
						intentM = new Intent(getApplicationContext(), ViewUniversalTableMensaMenuSelectActivity.class);
						intentM.putExtra("configType", "TableViewTemplateMensaMenuSelect");						
						intentM.putExtra("setTitle", parsed[1]);
						intentM.putExtra("method", "wsUnivTableMyMensaMenu");
						intentM.putExtra("params", parsed[2]);
						startActivityForResult(intentM, 9998);
					}
					else if (method.equals("wsUnivTableMyMensaMenu2")){
						intentM = new Intent(getApplicationContext(), ViewUniversalTableMensaMenuSelectFlatActivity.class);
						intentM.putExtra("configType", "TableViewTemplateMensaMenuSelect");						
						intentM.putExtra("setTitle", parsed[1]);
						intentM.putExtra("method", "wsUnivTableMyMensaMenu2");
						intentM.putExtra("params", parsed[2]);
						startActivityForResult(intentM, 9998);
					}
					else if (method.equals("wsUnivTableMyMensaDay")){
						// This opens another instance of this same activity, one level down, for
						// the day table.
						intentM = new Intent(getApplicationContext(), ViewUniversalTableMensaServizioSelectActivity.class);
						intentM.putExtra("configType", "TableViewTemplate01");						
						intentM.putExtra("setTitle", parsed[1]);
						intentM.putExtra("method", "wsUnivTableMyMensaDay");
						intentM.putExtra("params", parsed[2]);
						startActivityForResult(intentM, 9998);
					}
					else if (method.equals("wsUnivTableMyMensaServizi")) {
						webService.setHandler(responseHandler);
						webService.showProgress("Downloading...");
						// This reloads the service list in this screen, using the third part as
						// params.
						webService.setXmlRequest(490, method, parsed[2], false, "universaltable.xml", "Temp", true, 2000, 2010, false);		
						webService.onFinish();
						webService.execute();
					}
				}
			}
		}
	
	}
	
	
	@Override
	public View bindTagButtons(int index, View row, ViewGroup parent, ParamMap r) {
		return row;
	}

	@Override
	public AdvButton bindButton(int index, AdvButton b, ParamMap r, RowViewHolder h, int position) {
		String keyName = "Tag"+index;
		// A row with no value for this tag gets an inert button: index 0 and no listener.
		if (r.getString(keyName).equals("")) {
			b.index = 0;
			b.data = "";
			b.setOnClickListener(null);
		}
		else {
			String [] params = r.getString("Attrib").split("§");
			// If Attrib already holds method and title, the update params are appended. For
			// example, Attrib "m§T" with tag 5 and key K gives "m§T§ButtonsView_update|5|K". That
			// splits into three parts only when Attrib holds exactly one "§".
			if (params.length > 1){
				b.data = r.getString("Attrib") + "§ButtonsView_update|"+r.getNumberString(keyName) + "|" + r.getString("Key");
			}
			else
				b.data = r.getString("Method") + "§" + r.getString("UniversalTableTitle") + "§"+r.getNumberString(keyName)+"|"+r.getString("Key");
			// Integer.parseInt throws if the tag value is not an integer.
			b.index = Integer.parseInt(r.getNumberString(keyName));
			b.setOnClickListener(new ServizioItemClickListener() );
		}
		return b;

	}

	


	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// After any child returns, the table reloads so that changes made there appear.
		reloadForValidation = true;
		refreshData();
	}

	@Override
	public int getLayoutResId() {
		return R.layout.universal_table_template_mensa_menu_select_service;
	}


}
