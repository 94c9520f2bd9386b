/*
 * Shows a five-column history list that CachedDataRequest fetches with request type 310 and
 * service "historicalIncr". requestHistory configures and runs the request, responseHandler
 * receives the result bundle, and loadItems parses it into StoricoAdapter. The first row uses a
 * header layout, and section headers appear only in a filtered list. The "Filter" menu opens
 * ViewFilterActivity with two date options from buildFilterOptions. Its result (code 7001)
 * replaces selectedFilters and triggers a new request with those filters.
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

public class ViewStoricoScattiActivity extends ListActivity {
	/**
	 * Kept as the row view's tag. Headers use only cell1; the other two layouts fill all five
	 * cells.
	 */
	public static class StoricoRowHolder {
		public ParamMap item;
		public boolean selectable;
		public int viewType;

		//xml layout
		public TextView cell1;
		public TextView cell2;
		public TextView cell3;
		public TextView cell4;
		public TextView cell5;
	}

	private class StoricoAdapter extends SelectableListAdapter {
		private LayoutInflater inflater;

		public StoricoAdapter() {
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getItemViewType(int position) {
			if (isFiltered() && getItem(position).containsKey(RowList.groupHeaderKey)) return 2;
			if (position == 0) return 0;
			return 1;
		}

		@Override
		public int getViewTypeCount() {
			return 3;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View newView = convertView;
			int viewType = getItemViewType(position);
			StoricoRowHolder rowHolder;
			ParamMap item = getItem(position);

			if (convertView == null) {
				rowHolder = new StoricoRowHolder();

				switch (viewType) {
				// The first item is drawn in the list_item_hist layout, but it is filled from
				// Value1 to Value5 like any other row.
				case 0:
					newView = inflater.inflate(R.layout.list_item_hist, null);
					rowHolder.cell1 = (TextView) newView.findViewById(R.id.itmhist_header1);
					rowHolder.cell2 = (TextView) newView.findViewById(R.id.itmhist_header2);
					rowHolder.cell3 = (TextView) newView.findViewById(R.id.itmhist_header3);
					rowHolder.cell4 = (TextView) newView.findViewById(R.id.itmhist_header4);
					rowHolder.cell5 = (TextView) newView.findViewById(R.id.itmhist_header5);
					break;

				case 1: // Normal
					newView = inflater.inflate(R.layout.list_item_hist_row, null);
					rowHolder.cell1 = (TextView) newView.findViewById(R.id.itmhistrow_txt1);
					rowHolder.cell2 = (TextView) newView.findViewById(R.id.itmhistrow_txt2);
					rowHolder.cell3 = (TextView) newView.findViewById(R.id.itmhistrow_txt3);
					rowHolder.cell4 = (TextView) newView.findViewById(R.id.itmhistrow_txt4);
					rowHolder.cell5 = (TextView) newView.findViewById(R.id.itmhistrow_txt5);
					break;

				case 2: // Header
					newView = inflater.inflate(R.layout.list_section_header, null);
					if (position != 0) newView.setPadding(0, 50, 0, 0);
					rowHolder.cell1 = (TextView) newView.findViewById(R.id.list_title);
					break;
				}

				newView.setTag(rowHolder);
			} else {
				rowHolder = (StoricoRowHolder) convertView.getTag();
			}

			rowHolder.item = item;
			rowHolder.viewType = viewType;

			// Types 0 and 1 share the same filling code and differ only in their layout.
			switch (viewType) {
			case 0:
			case 1:
				rowHolder.cell1.setText(item.getString("Value1"));
				rowHolder.cell2.setText(item.getString("Value2"));
				rowHolder.cell3.setText(item.getString("Value3"));
				rowHolder.cell4.setText(item.getString("Value4"));
				rowHolder.cell5.setText(item.getString("Value5"));
				// No row in this adapter is selectable, so the click listener never reaches
				// onRowClicked.
				rowHolder.selectable = false;
				break;

			case 2: // Header
				rowHolder.cell1.setText("  " + item.getString("GroupName"));
				rowHolder.selectable = false;
				break;
			}

			return newView;
		}
	}

	private StoricoAdapter adapter;
	private CachedDataRequest requestManager;
	private Context activityContext;

	private RowList items = new RowList();
	/**
	 * selectedFilters holds the strings returned by the filter screen and is sent joined with "|".
	 * filterOptions holds the choices offered to that screen.
	 */
	private RowList selectedFilters = new RowList();
	private RowList filterOptions = new RowList();

	Resources resources;

	//==============================================================================================
	// Parametri di base dell'activity
	//==============================================================================================

	private Handler responseHandler = new Handler() {
		public void handleMessage(Message msg) {
			Bundle response = msg.getData();

			if ((!"".equals(response.getString("ResponseErrCode")) && !"0".equals(response.getString("ResponseErrCode"))) || response.getInt("ResponseParseType") == 0) {
				LoadingIndicator.hide();
			} else {
				if (!"".equals(response.getString("ResponseData"))) {
					if (response.getInt("RequestType") == 310) loadItems(response.getString("ResponseData"), response.getInt("ResponseParseType"));
				} else {
					LoadingIndicator.hide();
				}
			}
		}
	};

	public void onRowClicked(int position) {

	}

	private void buildFilterOptions() {
		ParamMap firstItem = new ParamMap();
		firstItem.putPairsReversed(resources.getString(R.string.cssvw_filter_any_date), "Title", "Date", "Type", "EMPTY", "Value", "DateRange1", "Footer", "DatePicker", "Keyboard");

		ParamMap secondItem = new ParamMap();
		secondItem.putPairsReversed(resources.getString(R.string.cssvw_filter_next7_dates), "Title", "Date", "Type", "TODAY", "Value", "DateRange2", "Footer", "DatePicker", "Keyboard");

		// The list is cleared before the two options are added, so calling this again does not
		// duplicate them.
		filterOptions.clear();
		filterOptions.add(firstItem);
		filterOptions.add(secondItem);
	}

	private void loadItems(String xml, int parseType) {
		XmlResponseParser parser = new XmlResponseParser(activityContext, xml.toString(), parseType, false);
		// The indicator is hidden before parsing, so it goes away even when the data cannot be
		// parsed.
		LoadingIndicator.hide();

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
	 * Without a restorable session it opens login (code 1000). Otherwise it reuses the manager
	 * created in onCreate and sets the handler again before each run.
	 */
	private void requestHistory() {
		if (!LoginPrefs.restoreSession(activityContext)) {
			//Lancio Login
			Intent intent = new Intent(this, ViewLoginActivity.class);

			startActivityForResult(intent, 1000);
		} else {
			//Carico Caricamenti
			LoadingIndicator.hide();

			//Richiedo al proxy
			requestManager.setHandler(responseHandler);
			requestManager.showProgress(resources.getString(R.string.msg_rtr_data));
			// 310 must match the RequestType check in responseHandler, or the reply is ignored.
			// The filter string and whether any filter is set are passed together with the cache
			// file "storicoScatti.xml" in "aumenti" and parse types 1010 and 1015.
			requestManager.setXmlRequest(310, "historicalIncr", selectedFilters.joinWith("|"), selectedFilters.isEmpty(), "storicoScatti.xml", "aumenti", true, 1010, 1015, false);
			requestManager.onFinish();
			requestManager.execute();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_list_hist);
		activityContext = this;
		resources = getResources();

		setTitle("MyPayRoll - " + resources.getString(R.string.titl_store_incr));

		buildFilterOptions();
		
		// Created once here; requestHistory reuses it, and onDestroy stops it.
		requestManager = new CachedDataRequest();
		requestManager.setContext(this);
		requestManager.setResources(getResources());
		requestManager.setHandler(responseHandler);
		requestManager.onProgress(500);

		adapter = new StoricoAdapter();
		adapter.replaceItems(items);
		setListAdapter(adapter);

		ListView listView = getListView();
		listView.setTextFilterEnabled(true);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				StoricoRowHolder rowHolder = new StoricoRowHolder();
				rowHolder = (StoricoRowHolder) view.getTag();

				if (rowHolder.selectable) {
					onRowClicked(position);
				}
			}
		});
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 7001) {
			// Filters are cleared before the result is read. Cancelling the filter screen
			// therefore drops all filters and reloads the unfiltered list.
			selectedFilters.clear();
						
			if (resultCode == RESULT_OK) {
								
				//Converto in lista di ParamMap
				Bundle bundle = data.getExtras();
				// The "Values" string list from the filter screen becomes the new filter set.
				selectedFilters.addObjects(bundle.getStringArrayList("Values").toArray());
			} 
			
			requestHistory();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Items have ids 0, 1 and 2, but onOptionsItemSelected acts only on id 0.
		menu.add(0, 0, 1, "Filter").setIcon(R.drawable.ic_menu_invite);
		menu.add(0, 1, 2, "Menu").setIcon(R.drawable.ic_menu);
		menu.add(0, 2, 3, "Impostazioni").setIcon(R.drawable.ic_menu_description);

		return true;
	}

	@Override
	protected void onDestroy() {
		requestManager.stop();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 0:
			// open the filter selection
			Intent intent = new Intent(getApplicationContext(), ViewFilterActivity.class);
			// The offered options are passed as a map list under "DataSourceOriginal", and the
			// chosen values come back in onActivityResult.
			intent.putStringArrayListExtra("DataSourceOriginal", filterOptions.toMapList());
			startActivityForResult(intent, 7001);
			
			break;
		}
		// Returns false for every item, including the handled filter item.
		return false;
	}

	@Override
	public void onResume() {
		AppSettings.checkSessionExpired();

		super.onResume();

		if (!LoginPrefs.restoreSession(this)) {
			//Lancio Login
			Intent intent = new Intent(this, ViewLoginActivity.class);
			startActivityForResult(intent, 1000);
		} else {
			//Carico Caricamenti
			if (items.isEmpty()) requestHistory();
		}
	}
}
