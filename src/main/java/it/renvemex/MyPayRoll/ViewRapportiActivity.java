/*
 * Shows a list of employment records read from an encrypted local cache and lets the user pick one
 * to make active. onResume checks the session and, while the list is empty, loadCachedRapporti
 * decrypts the cached XML and loadItems parses it into the adapter. Tapping a row with a code
 * calls requestSetAzienda, which starts WsClientServiceClass with a "setAzienda" request. The
 * reply comes back as a "setAzienda.RESPONSE" broadcast to RapportiReceiver, which calls
 * onServiceResponse. On success the chosen code is returned to the caller as "Rapporto" with
 * RESULT_OK and the activity closes.
 */
package it.renvemex.MyPayRoll;

import app.data.request.AlertUtils;
import app.data.request.AppSettings;
import app.data.request.CryptoUtils;
import app.data.request.LoadingIndicator;
import app.data.request.LoginPrefs;
import app.data.request.ParamMap;
import app.data.request.RowList;
import app.data.request.SecureFileStore;
import app.data.request.SelectableListAdapter;
import app.data.request.XmlResponseParser;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

public class ViewRapportiActivity extends ListActivity {
	/**
	 * Stored as the row view's tag. item, selectable and viewType are rewritten on every getView
	 * call, so the click listener always reads the state of the row currently shown in that view.
	 */
	public static class RapportiRowHolder {
		public ParamMap item;
		public boolean selectable;
		public int viewType;

		//Gestiti in modo specifico per cella
		public TextView primaryText;
		public TextView secondaryText;
	}

	private class RapportiAdapter extends SelectableListAdapter {
		private LayoutInflater inflater;

		public RapportiAdapter() {
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * A row is a section header (type 1) only when the adapter is filtered and the row carries
		 * RowList.groupHeaderKey. In an unfiltered list every row is type 0, even if it has the
		 * header key.
		 */
		public int getItemViewType(int position) {
			if (isFiltered() && getItem(position).containsKey(RowList.groupHeaderKey)) return 1;
			return 0;
		}

		/**
		 * Must stay equal to the number of distinct values returned by getItemViewType. ListView
		 * recycles views per type, so a header view is never passed back as convertView for a data
		 * row.
		 */
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View newView = convertView;
			int viewType = getItemViewType(position);
			RapportiRowHolder rowHolder;
			ParamMap item = getItem(position);

			// Views are inflated only when there is nothing to recycle, and the layout follows
			// viewType. A recycled view already has its holder in the tag.
			if (convertView == null) {
				rowHolder = new RapportiRowHolder();

				switch (viewType) {
				case 0: // Non Gruppo
					newView = inflater.inflate(R.layout.list_item_two_field, null);

					rowHolder.primaryText = (TextView) newView.findViewById(R.id.primary_text);
					rowHolder.secondaryText = (TextView) newView.findViewById(R.id.secondary_text);
					break;

				case 1: // Gruppo
					newView = inflater.inflate(R.layout.list_section_header, null);
					// Headers other than the first get 50 pixels of top padding, which separates
					// them from the section above.
					if (position != 0) newView.setPadding(0, 50, 0, 0);

					rowHolder.primaryText = (TextView) newView.findViewById(R.id.list_title);
					break;
				}

				newView.setTag(rowHolder);
			} else {
				rowHolder = (RapportiRowHolder) convertView.getTag();
			}

			rowHolder.item = item;
			rowHolder.viewType = viewType;

			// Text is set on every call, because a recycled view may still show another row's
			// values.
			switch (viewType) {
			case 0: // Non Gruppo
				//Main
				rowHolder.primaryText.setText(item.getString("DesAzienda") + "\n" + item.getString("DesTipoRisorsa"));

				//Periodi
				if (item.getString("DataCessazione").equals("")) {
					// With no end date only the start date is shown; otherwise the start and end
					// dates go on two lines.
					rowHolder.secondaryText.setText(item.getString("DataAssunzione"));
				} else {
					rowHolder.secondaryText.setText(item.getString("DataAssunzione") + "\n" + item.getString("DataCessazione"));
				}

				// Data rows are tappable and headers are not; the item click listener checks this
				// flag before calling onRowClicked.
				rowHolder.selectable = true;
				break;

			case 1: // Gruppo
				//Main
				rowHolder.primaryText.setText("  " + item.getString("GroupName"));
				rowHolder.selectable = false;
				break;
			}

			return newView;
		}
	}

	/**
	 * Registered in onCreate for the "setAzienda.RESPONSE" action and unregistered in onDestroy.
	 * It only forwards the intent to the enclosing activity.
	 */
	public class RapportiReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			ViewRapportiActivity.this.onServiceResponse(intent);
		}
	}

	private RapportiAdapter adapter;
	private Context activityContext;
	private ProgressDialog progressDialog;
	private RapportiReceiver receiver;
	Resources resources;
	/**
	 * Set when the request is sent and read back in onServiceResponse, which returns it to the
	 * caller once the service confirms.
	 */
	private String selectedCode = "";
	private RowList items = new RowList();

	/**
	 * Used both as the ServiceName extra and as the prefix of the broadcast action the receiver
	 * listens for, so changing it changes both.
	 */
	public String serviceFunction = "setAzienda";

	//==============================================================================================
	// Parametri di base dell'activity
	//==============================================================================================

	public void onRowClicked(int position) {
		ParamMap item = (ParamMap) adapter.getItem(position);

		// A row with no CodRapporto shows a blocking alert, and its button closes the activity. No
		// result is set, so the caller receives the default cancelled result.
		if (item.getString("CodRapporto").equals("")) {
			//Alert
			AlertDialog.Builder builder1 = new AlertDialog.Builder(activityContext);
			builder1.setMessage(getResources().getString(R.string.cssvw_alert_no_rapporti)).setCancelable(false).setNegativeButton("O", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					finish();
				}
			});
			AlertDialog alert11 = builder1.create();
			alert11.show();

		} else {
			String key = item.getString("CodRapporto").toString().trim();
			requestSetAzienda(key);
		}

	}

	/**
	 * Shows a cancellable spinner and then hands the call to the service. Cancelling the dialog
	 * does not stop the service, and a late response is still handled by onServiceResponse.
	 */
	private void requestSetAzienda(String key) {
		selectedCode = key;

		//Progress Dialog
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(getResources().getString(R.string.msg_rtr_data));
		progressDialog.setCancelable(true);
		progressDialog.show();

		Intent intent = new Intent(this, WsClientServiceClass.class);
		intent.putExtra("ServiceName", serviceFunction);

		intent.putExtra("RequestUser", AppSettings.getUserCode());
		intent.putExtra("RequestGuid", AppSettings.getSessionId());

		intent.putExtra("RequestFunction", "setAzienda");
		intent.putExtra("RequestParam", key);

		intent.putExtra("RequestPassword", "");

		startService(intent);
	}

	/**
	 * Checks run in a fixed order: exception message, server error, then data. Only the first
	 * non-empty one acts. If all three are empty, the dialog is dismissed and the activity stays
	 * open.
	 */
	public void onServiceResponse(Intent intent) {
		String requestFunction = intent.getStringExtra("RequestFunction");

		if ("setAzienda".equals(requestFunction)) {
			if (progressDialog != null) progressDialog.dismiss();
			if (!"".equals(intent.getStringExtra("ExceptionErrMessage"))) {
				AlertUtils.showAlert(activityContext, resources.getString(R.string.app_name), intent.getStringExtra("ExceptionErrMessage"));
			} else if (!"".equals(intent.getStringExtra("ResponseErrMessage"))) {
				//Errore
				AlertUtils.showAlert(activityContext, resources.getString(R.string.app_name), intent.getStringExtra("ResponseErrMessage"));
			} else if (!"".equals(intent.getStringExtra("ResponseData"))) {
				//OK
				resources = getResources();

				// The selected code goes back under "Rapporto", and finishing delivers it to the
				// activity that started this one for a result.
				Intent i = new Intent();
				i.putExtra("Rapporto", selectedCode);
				setResult(RESULT_OK, i);

				this.finish();
			}
		} else {
			// Any broadcast for another request function only shows the unknown-response alert.
			AlertUtils.showAlert(activityContext, "MyPayRoll", getResources().getString(R.string.msg_setauto_unknown));
		}
	}

	/**
	 * The list is replaced only when parsing succeeds and yields "itemsArrayDict". Otherwise the
	 * current items and the loading indicator are left as they are.
	 */
	private void loadItems(String xml, int parseType) {
		XmlResponseParser parser = new XmlResponseParser(activityContext, xml.toString(), parseType, false);

		if (parser.isDataLoaded()) {
			ParamMap values = parser.getValues();
			if (values.hasValue("itemsArrayDict")) {
				LoadingIndicator.hide();
				items = ((RowList) values.get("itemsArrayDict"));
				adapter.replaceItems(items);
			}
		}
	}

	/**
	 * Reads only the local cache and makes no network request. Without a restorable session it
	 * opens login with request code 1000 instead.
	 */
	private void loadCachedRapporti() {
		if (!LoginPrefs.restoreSession(activityContext)) {
			//Lancio Login
			Intent intent = new Intent(this, ViewLoginActivity.class);
			startActivityForResult(intent, 1000);
		} else {
			//Leggo la chiamata precedente
			String xmlContent = "";
			String requestFile = "rapporti.xml";

			// The cached list is read from Anagrafiche/rapporti.xml and decrypted with
			// AppSettings.getCipher().
			if (SecureFileStore.fileExistsSubfolder("Anagrafiche" + File.separator + requestFile)) {
				try {
					//Decrypt
					xmlContent = CryptoUtils.decryptString(SecureFileStore.readStringSubfolder("Anagrafiche", requestFile), AppSettings.getCipher());

				} catch (Exception e) {
					// A read or decryption failure is treated as no cache, so the list simply
					// stays empty.
					xmlContent = "";
				}
			}

			if (!xmlContent.equals("")) {
				loadItems(xmlContent, 500);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_list);
		activityContext = this;
		resources = getResources();

		setTitle("MyPayRoll - " + resources.getString(R.string.cssvw_header_imposta_rapporto));

		adapter = new RapportiAdapter();
		// The adapter starts on the empty list and is filled later from onResume.
		adapter.replaceItems(items);
		setListAdapter(adapter);

		ListView listView = getListView();
		listView.setTextFilterEnabled(true);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				RapportiRowHolder rowHolder = new RapportiRowHolder();
				rowHolder = (RapportiRowHolder) view.getTag();

				// Header rows have selectable false, so tapping them does nothing.
				if (rowHolder.selectable) {
					onRowClicked(position);
				}
			}
		});

		//Register
		receiver = new RapportiReceiver();
		IntentFilter intentFilter = new IntentFilter(serviceFunction + ".RESPONSE");
		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		// From API 33 a context-registered receiver takes an export flag. RECEIVER_NOT_EXPORTED
		// keeps other apps from delivering this action to it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, intentFilter);
		}
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		// progressDialog is null if no request was ever sent; the empty catch covers that case and
		// an already dismissed dialog.
		try {
			progressDialog.dismiss();
		} catch (Exception e) {}
		super.onDestroy();
	}

	@Override
	public void onResume() {
		// The session expiry check runs before the platform resume and before the session is
		// restored below.
		AppSettings.checkSessionExpired();
		super.onResume();

		if (!LoginPrefs.restoreSession(this)) {
			//Lancio Login
			Intent intent = new Intent(this, ViewLoginActivity.class);
			startActivityForResult(intent, 1000);
		} else {
			//Cached
			if (items.isEmpty()) {
				loadCachedRapporti();
			}
		}
	}
}
