/*
 * A home screen built on the universal table activity: refreshData asks for the "dashboard"
 * method, and transformResponse sets the messages button's visibility and icon from the "HRDirect"
 * field of the reply. After each reply, applyResponse calls loadDashboard. With an active push
 * session, that call parses the session tag as a list of config rows and picks the row that fits
 * the app version, which can open a universal table, and then resets the session; without one it
 * syncs the push tags. onResume reloads the dashboard only when more than five minutes have passed
 * since the last sync, or when the last sync time is -1.
 */
package it.renvemex.MyPayRoll;

import app.data.request.PushSession;
import app.data.request.AppSettings;
import app.data.request.LoginPrefs;
import app.data.request.ParamMap;
import app.data.request.RowList;
import app.data.request.XmlResponseParser;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import java.util.Iterator;

public class ViewDashboardActivity  extends ViewUniversalTableActivity {
	ImageButton messagesButton;
	private String hrDirectState = "";

	// Returns the last row whose minVersion lies between -1 and the current value
	private ParamMap selectApplicableVersion(RowList items) {
		ParamMap controRow;
		ParamMap switchRow;

		switchRow = new ParamMap();
		// An empty map means there is nothing to open, and loadRemoteConfig checks for this.
		if (items.isEmpty()) return switchRow;

		double v, v1;

		// Versions are compared as doubles, and later rows overwrite earlier matches: with app
		// version 2.1 and rows 1.0, 3.0, 1.5 in that order, the 1.5 row is returned. A version
		// that is not numeric throws NumberFormatException.
		v = Double.parseDouble(AppSettings.getAppVersion());

		for (Iterator <ParamMap> it = items.iterator(); it.hasNext(); )
		{
			controRow = it.next();

			v1 = Double.parseDouble(controRow.getString("minVersion"));
			if (-1 <= v1 && v1 <= v) switchRow = controRow;
		}

		return switchRow;
	}

	private void openUniversalTable(ParamMap row) {
		// Only the two UniversalTable data types open anything; the MultiKey type also passes
		// "ValueFK" as the multi-select keys.
		if ("UniversalTable".equals(row.getString("DataType")) || "UniversalTableMultiKey".equals(row.getString("DataType"))) {
			Intent intent = new Intent(getApplicationContext(), ViewUniversalTableActivity.class);
			intent.putExtra("configType", row.getString("UniversalTableType"));
			intent.putExtra("setTitle", row.getString("UniversalTableTitle"));
			intent.putExtra("method", row.getString("Method"));
			intent.putExtra("params", substituteMacros(row.getString("ParamsKeys")));
			if ("UniversalTableMultiKey".equals(row.getString("DataType"))) intent.putExtra("multiSelectKeys", row.getString("ValueFK"));
			startActivityForResult(intent, 3000);
		}
	}

	private void loadRemoteConfig(String fullTag) {
		// The push tag itself is the XML parsed here, with parse type 2010.
		XmlResponseParser parser = new XmlResponseParser(context, fullTag, 2010, false);
		if (parser.isDataLoaded()) {
			ParamMap res = parser.getValues();
			if (res.hasValue("itemsArrayDict")) {
				ParamMap openTable = selectApplicableVersion((RowList) res.get("itemsArrayDict"));
				if (!openTable.isEmpty()) openUniversalTable(openTable);
			}
		}
		// Runs whether or not a table was opened.
		PushSession.resetSession(); // Dimentico quello di prima.
	}

	private void openMessages() {
		ParamMap msgTask = new ParamMap();
		msgTask.put("DataType", "UniversalTable");
		msgTask.put("UniversalTableType", "TableViewTemplate01");
		msgTask.put("UniversalTableTitle", "HRDirect");
		msgTask.put("Method", "wsUnivTableMessagesList");
		msgTask.put("ParamsKeys", "");
		msgTask.put("Editable", "True");

		// The messages screen opens as a UniversalTable row does, with no dashboard row needed.
		openUniversalTable(msgTask);
	}

	@Override
	protected void applyResponse(final String response, final int requestType, boolean responseSuccess) {
		// Every reply, successful or not, goes on to loadDashboard after the base handling.
		super.applyResponse(response, requestType, responseSuccess);
		loadDashboard();
	}

	@Override
	public void refreshData() {
		method = "dashboard";
		super.refreshData();
	}

	@Override
	protected ParamMap transformResponse(ParamMap data) {
		// "Hidden" hides the button, "True" shows the available icon, and any other value shows
		// the unavailable icon.
		hrDirectState = data.getString("HRDirect");
		// The button may be absent from the layout, so each use is null-checked.
		if (null != messagesButton) {
			messagesButton.setVisibility((hrDirectState.equalsIgnoreCase("Hidden") ? ImageButton.GONE : ImageButton.VISIBLE));
			messagesButton.setImageResource(hrDirectState.equalsIgnoreCase("True") ? R.drawable.notification_available : R.drawable.notification_unavailableico);
		}
		return data;
	}

	public void loadDashboard() {
		if (PushSession.isSessionActive()) loadRemoteConfig(PushSession.getSessionTag());
		else {
			PushSession.syncTags(context);
		}
	}

	private class DashboardButtonListener implements View.OnClickListener {
		public void onClick(View v) {
			if (v.getId() == R.id.link_messages)
			{
				openMessages();
			}
			else if (v.getId() == R.id.link_menu) {
				Intent intent = new Intent(getApplicationContext(), ViewMenuActivity.class);
				startActivity(intent, null);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle("MyPayRoll" + " - " + getResources().getString(R.string.lblHome));
		DashboardButtonListener buttonsListener = new DashboardButtonListener();
		View b = (Button) findViewById(R.id.link_menu);
		if (null != b) b.setOnClickListener(buttonsListener);

		messagesButton = (ImageButton) findViewById(R.id.link_messages);
		if (null != messagesButton) {
			messagesButton.setVisibility(View.VISIBLE);
			messagesButton.setOnClickListener(buttonsListener);
		}
	}

	@Override
	public void onResume() {
		AppSettings.checkSessionExpired();
		super.onResume();
		listAdapter.notifyDataSetChanged();

		// Check if an appropriate amount of time passed anyway from last request
		long lastSyncTime = AppSettings.getLastSyncTime();
		long timeFromLastSync = System.currentTimeMillis() - lastSyncTime;
		// For example, a last sync 6 minutes ago is 360000 ms, which exceeds 300000 and allows a
		// sync; -1 means no sync has been recorded yet.
		boolean allowSync = (timeFromLastSync > 5 * 60 * 1000) || (lastSyncTime == -1);
		// Without a session the base has already opened the login screen.
		if (allowSync && LoginPrefs.restoreSession(context)) {
			// The time is stored before refreshing, so another resume within five minutes does not
			// refresh again.
			AppSettings.setLastSyncTime(System.currentTimeMillis());
			// The rows are cleared so the refresh starts from an empty list, and the list shows
			// none of them meanwhile.
			dataRows.clear();
			listAdapter.replaceItems(dataRows);
			refreshData();
		}
	}

	@Override
	public int getLayoutResId() {
		return R.layout.dashboard;
	}
}
