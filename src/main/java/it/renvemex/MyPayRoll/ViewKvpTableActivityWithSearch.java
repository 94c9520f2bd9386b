/*
 * Shows a flat or grouped list of key/value rows with an optional search box and returns the
 * picked row to the calling activity. onCreate loads the DataSourceOriginal rows into data, the
 * full list, and into filteredData, the rows shown. It reads the pipe-separated SearchOnFields
 * into searchFields and hides the search box when that list is empty. Each text change runs
 * applyFilter, which recomputes filteredData, and the adapter is refilled from filteredData and
 * redrawn. Clicking an item row calls selectItem, which puts Selected, Key and Value into the
 * result and finishes; the clear button returns empty strings.
 */
package it.renvemex.MyPayRoll;

import app.data.request.LoginPrefs;
import app.data.request.RowList;
import app.data.request.ParamMap;
import app.data.request.AppSettings;
import app.data.request.SelectableListAdapter;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

public class ViewKvpTableActivityWithSearch extends ListActivity {
	private SearchAdapter adapter;

	/**
	 * Full row list, left unchanged after onCreate; applyFilter shows it whole when the search
	 * text is blank.
	 */
	private RowList data = new RowList();
	/**
	 * Rows currently shown; the adapter is always refilled from this list.
	 */
	private RowList filteredData = new RowList();
	private RowList filterResults = new RowList();
	private RowList filterSource = new RowList();
	/**
	 * Names of row fields the search text is matched against.
	 */
	private RowList searchFields = new RowList();
	private Context context;

	private int cellType = 0;
	/**
	 * filterRows matches only when this is 100; any other SearchType makes a non-blank search
	 * return no rows.
	 */
	private int searchType = 100;
	private String returnField = "";
	private String selectedKey;
	private boolean noLogin = false;
	private boolean required = true;
	private String groupName = "";
	private Button clearButton;
	private EditText searchField;

	Resources resources;

	// Keeps rows where a search field starts with the text or contains it after a space, dot or dash
	private RowList filterRows(RowList list, String searchString, RowList searchFields, int searchType) {
		// Matching ignores case and trims both sides. Searching "ro" keeps "Rome", "Via Roma"
		// (after a space), "a.rossi" and "x-rom" but not "Hero". The break adds a row once even
		// when several fields match, and rows keep their order.
		RowList outputList = new RowList();
		for (ParamMap row : (Iterable<ParamMap>) list) {
			for (String f : (Iterable<String>) searchFields) {
				// Rows lacking a listed field skip that field.
				if (row.containsKey(f) && searchType == 100) {
					String encodedOriginal = row.getString(f).toLowerCase().trim();
					if (encodedOriginal.startsWith(searchString.trim().toLowerCase()) || encodedOriginal.contains(" " + searchString.trim().toLowerCase())
							|| encodedOriginal.contains("." + searchString.trim().toLowerCase()) || encodedOriginal.contains("-" + searchString.trim().toLowerCase())) {
						outputList.add(row);
						break;
					}
				}
			}
		}
		return outputList;
	}

	protected void applyFilter(String oldS, String newS) {
		// Blank or whitespace-only text shows all of data; any other text keeps only the rows
		// filterRows returns.
		RowList filteredList = newS.trim().equals("") ? data : ((oldS.trim().toLowerCase().startsWith(newS.trim().toLowerCase()) && (oldS.trim().length() < newS.trim().length())) ? filterRows(filteredData, newS,
				searchFields, searchType) : filterRows(data, newS, searchFields, searchType));
		// Clearing and then copying keeps filteredData a separate list, even when filteredList is
		// data itself, so a later clear never empties data.
		filteredData.clear();
		filteredData.addRecordList(filteredList);
	}

	/**
	 * Does nothing without OnSelectReturnField; item positions index the adapter's current
	 * filtered rows.
	 */
	public void selectItem(int position) {
		if (!"".equals(returnField)) {
			ParamMap row = adapter.getItem(position);
			Intent resultData = new Intent();
			resultData.putExtra("Selected", row.getString(returnField));
			resultData.putExtra("Key", row.getString("Key"));
			// The second putExtra under the same name replaces this one, so Value ends up as
			// Description when present, otherwise as the Value field.
			resultData.putExtra("Value", row.getString("Value"));
			if (row.containsKey("Description")) {
				resultData.putExtra("Value", row.getString("Description"));
			} else
				resultData.putExtra("Value", row.getString("Value"));
			setResult(Activity.RESULT_OK, resultData);
			this.finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent bundle) {
		super.onActivityResult(requestCode, resultCode, bundle);
		switch (requestCode) {
		// Request code used by onOptionsItemSelected; filterResults is emptied first, so a
		// cancelled filter leaves it empty.
		case 7001: {
			filterResults.clear();
			if (resultCode == Activity.RESULT_OK) {
				Bundle extra = bundle.getExtras();
				ArrayList<String> selected = extra.getStringArrayList("Values");
				filterResults.addObjects(selected.toArray());
			}
			break;
		}
		}
	}

	/**
	 * Binds filtered rows to item views or plain group headers, reusing inflated views through
	 * SearchRowHolder tags.
	 */
	private class SearchAdapter extends SelectableListAdapter {

		private LayoutInflater inflater;

		public SearchAdapter() {
			super();
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getViewTypeCount() {
			// Types 1 and 2 must stay below this count.
			return 3;
		}

		// 1 = item, 2 = group header
		@Override
		public int getItemViewType(int position) {
			// Header rows exist only when the adapter was filled by group, so flat lists are all
			// items.
			if (isFiltered()) {
				ParamMap row = getItem(position);
				if (row.containsKey(RowList.groupHeaderKey)) {
					return 2;
				} else {
					return 1;
				}
			} else
				return 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int viewType = getItemViewType(position);
			SearchRowHolder holder;
			ParamMap row = getItem(position);

			if (convertView == null) {
				holder = new SearchRowHolder();
				switch (viewType) {
				case 1:
					// For the 10, 20 and 30 layouts titleView is not part of the inflated view, so
					// the Key text is not displayed.
					if (cellType == 10) {
						convertView = inflater.inflate(R.layout.kvp_view_constant_simple, null);
						holder.titleView = new TextView(context);
						holder.valueView = (TextView) convertView.findViewById(R.id.value_simple);
						holder.iconView = (ImageView) convertView.findViewById(R.id.icon_simple);
					} else if (cellType == 20) {
						convertView = inflater.inflate(R.layout.kvp_view_constant_icon, null);
						holder.titleView = new TextView(context);
						holder.valueView = (TextView) convertView.findViewById(R.id.value_with_icon);
						holder.iconView = (ImageView) convertView.findViewById(R.id.icon_with_icon);
						holder.secondIconView = (ImageView) convertView.findViewById(R.id.icon2);
					} else if (cellType == 30) {
						convertView = inflater.inflate(R.layout.kvp_view_constant_symbol, null);
						holder.titleView = new TextView(context);
						holder.valueView = (TextView) convertView.findViewById(R.id.value_symbol);
						holder.symbolView = (TextView) convertView.findViewById(R.id.symbol);
						holder.iconView = (ImageView) convertView.findViewById(R.id.icon_symbol);
					} else {
						convertView = inflater.inflate(R.layout.kvp_view_constant, null);
						holder.titleView = (TextView) convertView.findViewById(R.id.text);
						holder.valueView = (TextView) convertView.findViewById(R.id.sub);
						holder.iconView = (ImageView) convertView.findViewById(R.id.icon);
					}
					break;
				case 2:
					convertView = inflater.inflate(R.layout.section, null);
					// Top padding is set only when a header is first inflated, not when it is
					// reused.
					if (position != 0)
						convertView.setPadding(0, 50, 0, 0);
					holder.titleView = (TextView) convertView.findViewById(R.id.category_title);
					break;
				}
				convertView.setTag(holder);
			} else
				holder = (SearchRowHolder) convertView.getTag();

			holder.row = row;
			holder.viewType = viewType;
			String image = "";
			switch (viewType) {
			case 1:
				holder.titleView.setText(row.getString("Key"));
				holder.valueView.setText(row.getString("Value"));
				if (row.containsKey("Description")) {
					holder.valueView.setText(row.getString("Description"));
				}
				// The checkmark is on when Key equals selectedKey ignoring case.
				image = selectedKey.toLowerCase().equals(row.getString("Key").toLowerCase()) ? "icon_accessory_checkmark_on" : "icon_accessory_checkmark_off";
				holder.iconView.setImageResource(getResources().getIdentifier(image, "drawable", "it.renvemex.MyPayRoll"));
				if (cellType == 20) {
					// Here the second icon always uses the Icon field.
					String ico1 = row.getString("Icon");
					holder.secondIconView.setImageResource(getResources().getIdentifier(ico1, "drawable", "it.renvemex.MyPayRoll"));
				}
				if (cellType == 30) {
					holder.symbolView.setText(row.getString("Symbol"));
				}
				holder.clickable = true;
				break;
			case 2:
				holder.titleView.setText("  " + row.getString("GroupName"));
				// Headers are marked unclickable, so the click listener never passes their
				// positions to selectItem.
				holder.clickable = false;
				break;
			}

			return (convertView);
		}
	}

	public static class SearchRowHolder {
		public TextView titleView;
		public TextView valueView;
		public TextView symbolView;
		public ImageView iconView;
		public ImageView secondIconView;
		public ParamMap row;
		public boolean clickable;
		public int viewType;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.constant_view_search);
		setTitle("MyPayRoll - Title");
		context = this;
		this.resources = this.getResources();
		this.selectedKey = "";

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.containsKey("DataSourceOriginal")) {
				ArrayList<String> strItems = extras.getStringArrayList("DataSourceOriginal");
				Object[] objItems = strItems.toArray();
				// Both lists get the same rows, so the full list shows before anything is typed.
				filteredData.addRecords(objItems);
				data.addRecords(objItems);
			}
			if (extras.containsKey("Key")) {
				selectedKey = extras.getString("Key");
			}
			if (extras.containsKey("CellName")) {
				cellType = extras.getInt("CellName", 0);
			}
			if (extras.containsKey("OnSelectReturnField")) {
				returnField = extras.getString("OnSelectReturnField");
			}
			if (extras.containsKey("GroupName")) {
				groupName = extras.getString("GroupName");
			}
			if (extras.containsKey("NoLogin")) {
				noLogin = "true".equals(extras.getString("NoLogin"));
			}
			if (extras.containsKey("isRequired")) {
				required = "true".equals(extras.getString("isRequired").toString().toLowerCase());
			}
			if (extras.containsKey("setTitle")) {
				setTitle("MyPayRoll - " + extras.getString("setTitle"));
			}
			if (extras.containsKey("SearchOnFields")) {
				Collections.addAll(searchFields, extras.getString("SearchOnFields").replace('|', '\u00a7').split("\u00a7"));
				if (extras.containsKey("SearchType")) {
					searchType = extras.getInt("SearchType", 100);
				}
			}
		}

		clearButton = (Button) findViewById(R.id.cmdClear);
		clearButton.setOnClickListener(new ClearSelectionListener());
		// Only the button is hidden here when a choice is required.
		clearButton.setVisibility(required ? View.GONE : View.VISIBLE);

		adapter = new SearchAdapter();
		if (groupName.equals("")) {
			adapter.replaceItems(filteredData);
		} else {
			adapter.replaceFilteredItems(filteredData, groupName);
		}
		setListAdapter(adapter);
		ListView lv = getListView();
		lv.setTextFilterEnabled(true);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View v, int position, long id) {
				SearchRowHolder rowHolder = new SearchRowHolder();
				rowHolder = (SearchRowHolder) v.getTag();
				if (rowHolder.clickable) {
					selectItem(position);
				}
			}
		});

		searchField = (EditText) findViewById(R.id.searchbox);
		// Without search fields the box stays hidden and no watcher is added, so the list never
		// changes.
		if (searchFields.count() == 0)
			searchField.setVisibility(View.GONE);
		else {
			searchField.setVisibility(View.VISIBLE);
			searchField.addTextChangedListener(new TextWatcher() {
				// Filled in beforeTextChanged, before the edit is applied, so applyFilter receives
				// both the old and the new text.
				private String previousText = "";

				@Override
				public void afterTextChanged(Editable s) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					previousText = searchField.getText().toString();
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Read from the field, so this holds the text after the edit.
					String newText = searchField.getText().toString();
					applyFilter(previousText, newText);
					if (groupName.equals("")) {
						adapter.replaceItems(filteredData);
					} else {
						adapter.replaceFilteredItems(filteredData, groupName);
					}
					// The list redraws only after this call, since the adapter's rows were
					// replaced.
					adapter.notifyDataSetChanged();
				}
			});
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 0: {
			// Item 0 opens the filter screen, and its answer comes back under request 7001.
			Intent filterActivity = new Intent(getApplicationContext(), ViewFilterActivity.class);
			filterActivity.putStringArrayListExtra("DataSourceOriginal", filterSource.toMapList());
			startActivityForResult(filterActivity, 7001);
			break;
		}
		}
		return false;
	}

	@Override
	public void onResume() {
		// The session check runs before super.onResume; a failed restore opens the login screen
		// with request 1000.
		if (!noLogin)
			AppSettings.checkSessionExpired();
		super.onResume();
		if (!noLogin && !LoginPrefs.restoreSession(this)) {
			startActivityForResult(new Intent(this, ViewLoginActivity.class), 1000);
		}
	}

	/**
	 * Sends RESULT_OK with empty Selected, Key and Value, which tells a cleared choice apart from
	 * backing out with RESULT_CANCELED.
	 */
	private class ClearSelectionListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.cmdClear) {
				if (!"".equals(returnField)) {
					Intent resultData = new Intent();
					resultData.putExtra("Selected", "");
					resultData.putExtra("Key", "");
					resultData.putExtra("Value", "");
					setResult(Activity.RESULT_OK, resultData);
					finish();
				}
			}
		}
	}
}
