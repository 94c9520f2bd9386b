/*
 * Lists foreclosure entries fetched from the server and opens a detail screen for a tapped entry.
 * onResume checks the session and, while the list is still empty, requestForeclosures sends
 * request 330 through CachedDataRequest. The reply arrives on responseHandler, which passes it to
 * loadItems to parse and hand the rows to ItemAdapter. The adapter draws member rows with agency,
 * due date and amount, draws group header rows while filtered, and records in each row's
 * ViewHolder whether the row may be clicked.
 */
package it.renvemex.MyPayRoll;

import app.data.request.AppSettings;
import app.data.request.CachedDataRequest;
import app.data.request.LoadingIndicator;
import app.data.request.LoginPrefs;
import app.data.request.ParamMap;
import app.data.request.RowList;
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
import android.widget.ListView;
import android.widget.TextView;

public class ViewPignoramentiActivity extends ListActivity {
	private RowList items;
	private ItemAdapter listAdapter;
	private CachedDataRequest requestManager;
	private Context context;
	Resources resources;
	/**
	 * Items are loaded only when the error code is empty or "0", the parse type is non-zero, the
	 * data is non-empty and the request type is 330. Empty data or an error just hides the loading
	 * indicator, and other request types are ignored.
	 */
	private Handler responseHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle responseBundle = msg.getData();
			if (("".equals(responseBundle.getString("ResponseErrCode")) || "0".equals(responseBundle.getString("ResponseErrCode"))) && responseBundle.getInt("ResponseParseType") != 0) {
				if ("".equals(responseBundle.getString("ResponseData"))) {
					LoadingIndicator.hide();
				} else if (responseBundle.getInt("RequestType") == 330) {
					ViewPignoramentiActivity.this.loadItems(responseBundle.getString("ResponseData"), responseBundle.getInt("ResponseParseType"));
				}
			} else {
				LoadingIndicator.hide();
			}
		}
	};

	private class ItemAdapter extends SelectableListAdapter {
		private LayoutInflater inflater;

		public ItemAdapter() {
			this.inflater = (LayoutInflater) ViewPignoramentiActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getItemViewType(int position) {
			ParamMap item;
			// Header rows are recognized only while isFiltered() is true; otherwise every item,
			// even one with groupHeaderKey, is drawn as a member row.
			if (isFiltered() && (item = getItem(position)).containsKey(RowList.groupHeaderKey)) {
				return 2;
			}
			return 1;
		}

		/**
		 * The types returned are 1 and 2, and a ListView expects each type to be below this count,
		 * so the count is 3 rather than 2.
		 */
		@Override
		public int getViewTypeCount() {
			return 3;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView;
			ViewHolder holder;
			View groupHeaderRow;
			View memberRow;
			ViewHolder holder2;
			int viewType = getItemViewType(position);
			ParamMap item = getItem(position);
			if (convertView == null) {
				holder2 = new ViewHolder();
				if (viewType != 1) {
					if (viewType != 2) {
						rowView = convertView;
					} else {
						groupHeaderRow = this.inflater.inflate(R.layout.listviewgroupheader, (ViewGroup) null);
						// Every header except the first gets 50 px of top padding to separate the
						// groups.
						if (position != 0) {
							groupHeaderRow.setPadding(0, 50, 0, 0);
						}
						holder2.titleView = (TextView) groupHeaderRow.findViewById(R.id.grouplabelView);
						rowView = groupHeaderRow;
						holder = holder2;
					}
				} else {
					memberRow = this.inflater.inflate(R.layout.pignoramentiviewitemdetail, (ViewGroup) null);
					holder2.titleView = (TextView) memberRow.findViewById(R.id.pignoramenti_itemlabel);
					holder2.dueDateView = (TextView) memberRow.findViewById(R.id.pignoramenti_itemdetailview1);
					holder2.amountView = (TextView) memberRow.findViewById(R.id.pignoramenti_itemdetailview2);
					rowView = memberRow;
					holder = holder2;
				}
				rowView.setTag(holder2);
			} else {
				// Recycled rows come from the ListView's pool for the same view type, so the
				// stored holder already has the TextViews this type needs.
				rowView = convertView;
				holder2 = (ViewHolder) convertView.getTag();
			}
			ViewHolder holder3 = holder2;
			holder3.item = item;
			holder3.viewType = viewType;
			if (viewType != 1) {
				if (viewType == 2) {
					holder3.titleView.setText("  " + item.getString("GroupName"));
					// onItemClick checks clickable, so group headers never open a detail screen.
					holder3.clickable = false;
				}
			} else {
				holder3.titleView.setText(item.getString("Agency"));
				holder3.dueDateView.setText(ViewPignoramentiActivity.this.getResources().getString(R.string.termsLabel) + ": " + item.getString("DueDate"));
				holder3.amountView.setText(ViewPignoramentiActivity.this.getResources().getString(R.string.toBePaidLabel) + ": " + item.getString("LoanAmount"));
				holder3.clickable = true;
			}
			return rowView;
		}
	}

	public static class ViewHolder {
		public int viewType;
		public TextView titleView;
		public TextView dueDateView;
		public TextView amountView;
		public boolean clickable;
		public ParamMap item;
	}

	private void loadItems(String xmlResponse, int itemType) {
		// If parsing fails or itemsArrayDict is missing, items keep their previous value; while
		// items is empty, each onResume sends the request again.
		XmlResponseParser responseParser = new XmlResponseParser(this.context, xmlResponse, itemType, false);
		LoadingIndicator.hide();
		if (responseParser.isDataLoaded()) {
			ParamMap values = new ParamMap();
			ParamMap values2 = responseParser.getValues();
			if (values2.hasValue("itemsArrayDict")) {
				LoadingIndicator.hide();
				this.items = (RowList) values2.get("itemsArrayDict");
				this.listAdapter.replaceItems(this.items);
			}
		}
	}

	private void requestForeclosures() {
		// Without a restored session, the login screen starts instead and no request is sent.
		if (!LoginPrefs.restoreSession(this.context)) {
			startActivityForResult(new Intent(this, ViewLoginActivity.class), 1000);
			return;
		}
		String appVersion = AppSettings.getSessionId();
		LoadingIndicator.hide();
		// The handler and the progress title are set before execute, so the reply reaches
		// responseHandler.
		this.requestManager.setHandler(this.responseHandler);
		this.requestManager.showProgress(this.resources.getString(R.string.handleRequestTitle));
		this.requestManager.setXmlRequest(330, "foreclosures", "", true, "pignoramenti.xml", "pignoramenti", true, 1050, 1040, true);
		this.requestManager.onFinish();
		this.requestManager.execute();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pignoramentiview);
		setTitle("MyPayRoll - " + getResources().getString(R.string.foreclosuresTitle));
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
		lv.setTextFilterEnabled(true);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View arg1, int position, long arg3) {
				ViewHolder holder = new ViewHolder();
				ViewHolder holder2 = (ViewHolder) arg1.getTag();
				// Rows open only when their holder is marked clickable, which is false for group
				// headers.
				if (holder2.clickable) {
					ViewPignoramentiActivity.this.openDetail(position);
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		this.requestManager.stop();
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!LoginPrefs.restoreSession(this)) {
			startActivityForResult(new Intent(this, ViewLoginActivity.class), 1000);
		} else if (this.items.isEmpty()) {
			requestForeclosures();
		}
	}

	public void openDetail(int position) {
		ParamMap item = this.listAdapter.getItem(position);
		// Agency, Action and Params must all have values, otherwise the tap does nothing; Agency
		// becomes the title of the detail screen.
		if (item.hasValue("Agency") && item.hasValue("Action") && item.hasValue("Params")) {
			Intent intent = new Intent(getApplicationContext(), ViewPignoramentiDetailActivity.class);
			intent.putExtra("Params", item.getString("Params"));
			intent.putExtra("Action", item.getString("Action"));
			intent.putExtra("setTitle", item.getString("Agency"));
			startActivity(intent);
		}
	}

	/**
	 * Results, including the one for login request 1000, get no handling here. onResume runs again
	 * afterwards and rechecks the session.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
}
