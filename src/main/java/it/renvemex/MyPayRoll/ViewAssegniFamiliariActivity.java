/*
 * Lists the user's allowance requests and lets the user open each one in the editor. onResume
 * starts a download only while the list is empty. The CachedDataRequest answer comes back on
 * responseHandler, and loadItems parses it into the adapter's rows. Row titles come from the type
 * descriptions that loadTypes reads from the encrypted Temp/assegniFamiliariTypes.xml cache. A tap
 * passes the row's fields to the editor as one delimited string, and a successful return shows the
 * server message and downloads the list again.
 */
package it.renvemex.MyPayRoll;

import app.data.request.AlertUtils;
import app.data.request.AppSettings;
import app.data.request.CachedDataRequest;
import app.data.request.CryptoUtils;
import app.data.request.LoadingIndicator;
import app.data.request.LoginPrefs;
import app.data.request.ParamMap;
import app.data.request.RowList;
import app.data.request.SecureFileStore;
import app.data.request.SelectableListAdapter;
import app.data.request.XmlResponseParser;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

/**
 * The user's family-allowance (ANF) requests, started from the menu (key assegniFam). The
 * getFamilyChecks answer holds FamilyChecks, FamilyTypes and FamilyTypes2; parse type 930 saves
 * them as Temp/assegniFamiliari.xml and the two type caches that ViewAssegniFamiliariEditorActivity
 * reads. A tap opens the editor for that request; the setFamilyCheck answer it returns (MsgBox) is
 * shown and the list is downloaded again.
 */
public class ViewAssegniFamiliariActivity extends ListActivity {
	/**
	 * The rows shown; while this list is empty, onResume downloads it again.
	 */
	private RowList items;
	/**
	 * Starts empty, so titles show the raw FamilyType1 code until loadTypes finds the cached
	 * types.
	 */
	private RowList types1 = new RowList();
	private ItemAdapter listAdapter;
	private CachedDataRequest requestManager;
	private Context context;
	Resources resources;
	/**
	 * An answer counts as a success only when ResponseErrCode is "" or "0" and a parse type was
	 * set. Success with empty data only hides the indicator, and of the successful answers only
	 * request 270 is parsed. Every failure hides the indicator.
	 */
	private Handler responseHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle responseBundle = msg.getData();
			if (("".equals(responseBundle.getString("ResponseErrCode")) || "0".equals(responseBundle.getString("ResponseErrCode"))) && responseBundle.getInt("ResponseParseType") != 0) {
				if ("".equals(responseBundle.getString("ResponseData"))) {
					LoadingIndicator.hide();
				} else if (responseBundle.getInt("RequestType") == 270) {
					ViewAssegniFamiliariActivity.this.loadItems(responseBundle.getString("ResponseData"));
				}
			} else {
				LoadingIndicator.hide();
			}
		}
	};

	/**
	 * Draws each row as the type description, a total-dependents line and a disclosure icon.
	 */
	private class ItemAdapter extends SelectableListAdapter {
		private LayoutInflater inflater;

		public ItemAdapter() {
			this.inflater = (LayoutInflater) ViewAssegniFamiliariActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			ViewHolder holder;
			ParamMap item = getItem(position);
			// A row view is inflated only when none is recycled; the holder kept in the view's tag
			// spares the findViewById calls on reuse.
			if (rowView == null) {
				rowView = this.inflater.inflate(R.layout.grouplist2, (ViewGroup) null);
				holder = new ViewHolder();
				holder.titleView = (TextView) rowView.findViewById(R.id.grouplist2primarytext);
				holder.detailView = (TextView) rowView.findViewById(R.id.grouplist2secondarytext);
				holder.iconView = (ImageView) rowView.findViewById(R.id.grouplist2icon);
				rowView.setTag(holder);
			} else {
				holder = (ViewHolder) rowView.getTag();
			}
			holder.titleView.setText(getTypeDescription(item));
			holder.detailView.setText(resources.getString(R.string.ttl_asfamiliariTotalCarico) + ": " + getTotalDependents(item));
			holder.iconView.setImageResource(R.drawable.icon_accessory_disclosure_on);
			return rowView;
		}
	}

	public static class ViewHolder {
		public TextView titleView;
		public TextView detailView;
		public ImageView iconView;
	}

	private void loadItems(String xmlResponse) {
		// Parse type 935 reads only the FamilyChecks element, both in a fresh answer and in the
		// cached Temp/assegniFamiliari.xml. The 930 branch would also collect the FamilyTypes items
		// under the same itemsArrayDict key.
		XmlResponseParser responseParser = new XmlResponseParser(this.context, xmlResponse, 935, false);
		if (responseParser.isDataLoaded()) {
			LoadingIndicator.hide();
			ParamMap values = responseParser.getValues();
			loadTypes();
			// An answer without itemsArrayDict gives an empty list rather than keeping the old
			// rows.
			this.items = values.hasValue("itemsArrayDict") ? (RowList) values.get("itemsArrayDict") : new RowList();
			this.listAdapter.replaceItems(this.items);
		}
	}

	// FamilyTypes, saved by the 930 parse before the answer reaches the handler; it gives the
	// description of each request's FamilyType1.
	private void loadTypes() {
		String fileName = "Temp" + File.separator + "assegniFamiliariTypes.xml";
		// The cache may sit in either the nested or the subfolder store; the nested copy is
		// preferred when both exist.
		if (SecureFileStore.fileExistsNested(fileName) || SecureFileStore.fileExistsSubfolder(fileName)) {
			try {
				String xmlString = SecureFileStore.fileExistsNested(fileName)
						? SecureFileStore.readStringNested("Temp", "assegniFamiliariTypes.xml")
						: SecureFileStore.readStringSubfolder("Temp", "assegniFamiliariTypes.xml");
				// The cached file is stored encrypted, so it is decrypted with the app cipher
				// before parse type 940 reads it.
				XmlResponseParser typesParser = new XmlResponseParser(this.context, CryptoUtils.decryptString(xmlString, AppSettings.getCipher()), 940, false);
				// Any failure, including a decryption or parse exception, leaves types1 as it was,
				// so titles fall back to the codes.
				if (typesParser.isDataLoaded() && typesParser.getValues().hasValue("itemsArrayDict")) {
					this.types1 = (RowList) typesParser.getValues().get("itemsArrayDict");
				}
			} catch (Exception e) {
			}
		}
	}

	private String getTypeDescription(ParamMap item) {
		// Finds the types1 row whose Key equals the request's FamilyType1 and takes its
		// Description; with no match, for example a code "07" missing from the cache, the title is
		// "07" itself.
		String description = this.types1.lookupValue("Key", item.getString("FamilyType1"), "Description");
		return "".equals(description) ? item.getString("FamilyType1") : description;
	}

	/**
	 * Sums the four dependent counts; a field that fails to parse adds nothing, so 1 spouse, 2
	 * minor sons, an unreadable AdultSonsHandicap and 0 others give "3".
	 */
	private String getTotalDependents(ParamMap item) {
		int total = 0;
		String[] fields = {"Spouses", "MinorSons", "AdultSonsHandicap", "Others"};
		for (String field : fields) {
			try {
				total += Integer.parseInt(item.getNumberString(field));
			} catch (Exception e) {
			}
		}
		return Integer.toString(total);
	}

	/**
	 * Without a restored session the login screen opens under request 1000 and no download starts.
	 */
	private void requestFamilyChecks(boolean onceForSession) {
		if (!LoginPrefs.restoreSession(this.context)) {
			startActivityForResult(new Intent(this, ViewLoginActivity.class), 1000);
			return;
		}
		this.requestManager.setHandler(this.responseHandler);
		this.requestManager.showProgress(this.resources.getString(R.string.msg_rtr_data));
		// The answer is cached as Temp/assegniFamiliari.xml. onResume passes true for the flag and
		// the return from the editor passes false, so a submit is followed by a fresh download.
		this.requestManager.setXmlRequest(270, "getFamilyChecks", "", true, "assegniFamiliari.xml", "Temp", true, 935, 930, onceForSession);
		this.requestManager.onFinish();
		this.requestManager.execute();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_assegnifamiliari);
		setTitle("MyPayRoll - " + getResources().getString(R.string.ttl_AssegniFamiliari));
		this.items = new RowList();
		this.context = this;
		this.resources = getResources();
		this.requestManager = new CachedDataRequest();
		this.requestManager.setContext(this);
		this.requestManager.setResources(getResources());
		this.requestManager.setHandler(this.responseHandler);
		this.requestManager.onProgress(500);
		this.listAdapter = new ItemAdapter();
		this.listAdapter.replaceItems(this.items);
		setListAdapter(this.listAdapter);
		ListView lv = getListView();
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ViewAssegniFamiliariActivity.this.openEditor(position);
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Stops the request manager before the activity goes away.
		this.requestManager.stop();
		super.onDestroy();
	}

	@Override
	public void onResume() {
		// The session expiry check runs before the session is restored below.
		AppSettings.checkSessionExpired();
		super.onResume();
		if (!LoginPrefs.restoreSession(this)) {
			startActivityForResult(new Intent(this, ViewLoginActivity.class), 1000);
		} else if (this.items.isEmpty()) {
			requestFamilyChecks(true);
		}
	}

	public void openEditor(int position) {
		// The clone keeps the adapter's row intact while the parser's nested copy is removed from
		// what is sent.
		ParamMap item = this.listAdapter.getItem(position);
		// The editor reads the request's fields from DataSourceString; the parser's nested copy
		// of the row is not one of them.
		ParamMap fields = (ParamMap) item.clone();
		fields.remove("ParserXmlDictionary");
		Intent intent = new Intent(getApplicationContext(), ViewAssegniFamiliariEditorActivity.class);
		// The editor splits this string on the same delimiter to rebuild the fields.
		intent.putExtra("DataSourceString", fields.toDelimitedString("\u00a7$|&\u00a7"));
		intent.putExtra("setTitle", getTypeDescription(item));
		// 9001 is the code onActivityResult checks before it shows the message and refreshes the
		// list.
		startActivityForResult(intent, 9001);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The editor returns RESULT_OK with the server's setFamilyCheck message after a submit.
		if (requestCode == 9001 && resultCode == RESULT_OK && data != null) {
			AlertUtils.showAlert(this.context, this.resources.getString(R.string.ttl_AssegniFamiliari), data.getStringExtra("MsgBox"));
			// Passes false so the list is downloaded again after a submit.
			requestFamilyChecks(false);
		}
	}
}
