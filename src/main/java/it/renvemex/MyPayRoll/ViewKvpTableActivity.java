/*
 * Shows a list of key/value rows passed in through the intent and returns the row the user picks
 * to the calling activity. The rows can be shown flat, under fixed group headers, or under headers
 * that expand and collapse. onCreate reads the extras into fields, loads the rows into data and
 * fills the inner adapter in one of those three modes. The list click listener reads the RowHolder
 * tag that getView stored and calls selectItem only for clickable rows. selectItem either toggles
 * a group and rebuilds the adapter from data, or puts Selected, Key and Value into the result and
 * finishes; the clear button returns empty strings instead.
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class ViewKvpTableActivity extends ListActivity {
	private KvpAdapter adapter;

	/**
	 * Holds every row from DataSourceOriginal; group toggles rebuild the adapter from it, so it
	 * must keep the full list.
	 */
	private RowList data = new RowList();
	/**
	 * Cleared and refilled with the "Values" list whenever request 7001 returns.
	 */
	private RowList filterResults = new RowList();
	/**
	 * Sent as DataSourceOriginal to ViewFilterActivity when menu item 0 is chosen.
	 */
	private RowList filterSource = new RowList();
	private Context context;

	/**
	 * Set from the CellName extra; 10, 20 and 30 pick the simple, icon and symbol item layouts,
	 * and any other value picks the default layout.
	 */
	private int cellType = 0;
	private String returnField = "";
	private String selectedKey;
	/**
	 * Name of the group whose items are shown when groups collapse; "" means no group is expanded.
	 */
	private String expandedGroup;
	/**
	 * Group of the current selection, passed with expandedGroup to the adapter as a two-element
	 * list.
	 */
	private String selectedGroup;
	private boolean noLogin = false;
	private boolean collapseGroups = false;
	/**
	 * True hides the clear button; it becomes false only when isRequired is present and is not
	 * "true" in any letter case.
	 */
	private boolean required = true;
	private boolean submitOnSelection = false;
	private String groupName = "";
	private Button clearButton;

	private RowList copyData = new RowList();

	Resources resources;

	/**
	 * Does nothing when no OnSelectReturnField was given; position indexes the adapter's current
	 * rows, which include header rows when grouped.
	 */
	public void selectItem(int position) {
		if (!"".equals(returnField)) {
			ParamMap row = adapter.getItem(position);
			if (row.containsKey(RowList.groupHeaderKey)) {
				if (collapseGroups) {
					String v = row.getString(groupName);
					// Tapping the expanded header collapses it, and tapping another header
					// switches to that one: with expandedGroup "A", tapping A gives "" and tapping
					// B gives "B".
					if (v.equals(expandedGroup))
						expandedGroup = "";
					else
						expandedGroup = v;
					selectedGroup = row.getString(groupName);
				}
				// The adapter is rebuilt from the full data rather than patched, so row positions
				// change after every toggle.
				adapter.replaceFilteredItemsWithGroup(data, groupName, RowList.fromArray(new String[] { selectedGroup, expandedGroup }));
				adapter.notifyDataSetChanged();
			} else {
				if (collapseGroups) {
					expandedGroup = "";
					selectedGroup = row.getString(groupName);
				}
				Intent resultData = new Intent();
				resultData.putExtra("Selected", row.getString(returnField));
				resultData.putExtra("Key", row.getString("Key"));
				if (row.containsKey("Description")) {
					// When grouped, Description is cut at the first '#', so "Rome#Lazio" returns
					// "Rome"; ungrouped lists return the whole Description. Rows without a
					// Description return their Value field.
					if (groupName.equals(""))
						resultData.putExtra("Value", row.getString("Description"));
					else
						resultData.putExtra("Value", row.getString("Description").split("#")[0]);
				} else
					resultData.putExtra("Value", row.getString("Value"));
				// The result goes to the activity that started this one with
				// startActivityForResult.
				setResult(Activity.RESULT_OK, resultData);
				this.finish();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent bundle) {
		super.onActivityResult(requestCode, resultCode, bundle);
		switch (requestCode) {
		// Request code used by onOptionsItemSelected for the filter screen; the list is cleared
		// first, so a cancelled filter leaves it empty.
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
	 * Binds rows from the lists passed to replaceItems and the related calls to one of three row
	 * kinds, reusing inflated views through RowHolder tags.
	 */
	private class KvpAdapter extends SelectableListAdapter {

		private LayoutInflater inflater;

		public KvpAdapter() {
			super();
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getViewTypeCount() {
			// Android requires every type returned by getItemViewType to be below this count, and
			// types 1 to 3 are used, so the count is 4.
			return 4;
		}

		// 1 = item, 2 = collapsible group header, 3 = plain group header
		@Override
		public int getItemViewType(int position) {
			// Unfiltered means a flat list, so every row is an item.
			if (isFiltered()) {
				ParamMap row = getItem(position);
				if (row.containsKey(RowList.groupHeaderKey)) {
					if (collapseGroups) {
						return 2;
					} else {
						return 3;
					}
				} else {
					return 1;
				}
			} else
				return 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int viewType = getItemViewType(position);
			RowHolder holder;
			ParamMap row = getItem(position);

			// Inflation happens only when the ListView has no recycled view of this type. The
			// holder stored as the tag lets recycled views skip findViewById.
			if (convertView == null) {
				holder = new RowHolder();
				switch (viewType) {
				case 1:
					// The 10, 20 and 30 layouts have no title field, so titleView is a TextView
					// never added to the layout, and the Key text set on it is not displayed.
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
					convertView = inflater.inflate(R.layout.group, null);
					// Headers after the first get 50 pixels of top padding; this is set only at
					// inflation, so a recycled header keeps the padding it was created with.
					if (position != 0)
						convertView.setPadding(0, 50, 0, 0);
					holder.titleView = (TextView) convertView.findViewById(R.id.group_title);
					holder.iconView = (ImageView) convertView.findViewById(R.id.cat_icon);
					break;
				case 3:
					convertView = inflater.inflate(R.layout.section, null);
					if (position != 0)
						convertView.setPadding(0, 50, 0, 0);
					holder.titleView = (TextView) convertView.findViewById(R.id.category_title);
					break;
				}
				convertView.setTag(holder);
			} else
				holder = (RowHolder) convertView.getTag();

			// Refreshed on every bind because a recycled view still carries the previous row.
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
				// The checkmark is on when Key equals selectedKey ignoring case; drawables are
				// looked up by name in the app's package.
				image = selectedKey.toLowerCase().equals(row.getString("Key").toLowerCase()) ? "icon_accessory_checkmark_on"
						: "icon_accessory_checkmark_off";
				holder.iconView.setImageResource(getResources().getIdentifier(image, "drawable", "it.renvemex.MyPayRoll"));
				if (cellType == 20) {
					String ico1 = row.getString("Icon");
					// The second icon uses Description10 when that is non-empty, otherwise Icon.
					String ico2 = row.getString("Description10").equals("") ? ico1 : row.getString("Description10");
					holder.secondIconView.setImageResource(getResources().getIdentifier(ico2, "drawable", "it.renvemex.MyPayRoll"));
				}
				if (cellType == 30) {
					holder.symbolView.setText(row.getString("Symbol"));
				}
				holder.clickable = true;
				break;
			case 2:
				holder.titleView.setText("  " + row.getString("GroupName"));
				// The arrow shows as expanded when the row's groupExpandedKey field is "true" in
				// any letter case.
				image = "true".toLowerCase().equals(row.getString(RowList.groupExpandedKey).toLowerCase()) ? "icon_expanded_arrow_white"
						: "icon_expandable_arrow_white";
				holder.iconView.setImageResource(getResources().getIdentifier(image, "drawable", "it.renvemex.MyPayRoll"));
				holder.clickable = true;
				break;
			case 3:
				holder.titleView.setText("  " + row.getString("GroupName"));
				holder.clickable = false;
				break;
			}

			return (convertView);
		}
	}

	/**
	 * Attached to each row view as its tag; the click listener reads clickable from it to ignore
	 * plain headers.
	 */
	public static class RowHolder {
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
		setContentView(R.layout.constant_view);
		setTitle("MyPayRoll - Title");
		context = this;
		this.resources = this.getResources();
		this.selectedKey = "";
		this.expandedGroup = "";
		this.selectedGroup = "";

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.containsKey("DataSourceOriginal")) {
				ArrayList<String> strItems = extras.getStringArrayList("DataSourceOriginal");
				Object[] objItems = strItems.toArray();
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
			if (extras.containsKey("GroupsMustCollapse")) {
				collapseGroups = extras.getBoolean("GroupsMustCollapse", false);
			}
			if (extras.containsKey("SubmitOnSelection")) {
				submitOnSelection = extras.getBoolean("SubmitOnSelection", false);
			}
			if (extras.containsKey("NoLogin")) {
				// NoLogin must be exactly "true"; isRequired is lowercased first, so "TRUE" also
				// counts.
				noLogin = "true".equals(extras.getString("NoLogin"));
			}
			if (extras.containsKey("isRequired")) {
				required = "true".equals(extras.getString("isRequired").toString().toLowerCase());
			}
			if (extras.containsKey("setTitle")) {
				setTitle("MyPayRoll - " + extras.getString("setTitle"));
			}
		}

		clearButton = (Button) findViewById(R.id.cmdClear);
		clearButton.setOnClickListener(new ClearSelectionListener());
		// Both the button and its surrounding zone are hidden when a choice is required.
		clearButton.setVisibility(required ? View.GONE : View.VISIBLE);
		((RelativeLayout) findViewById(R.id.cmdClearZone)).setVisibility(required ? View.GONE : View.VISIBLE);

		adapter = new KvpAdapter();
		if (groupName.equals("")) {
			adapter.replaceItems(data);
		} else {
			if (collapseGroups) {
				// The group containing the preselected Key is looked up so it can be marked
				// selected; expandedGroup is still "" here, so the list opens with no group
				// expanded.
				if (!this.selectedKey.equals(""))
					selectedGroup = data.findValue("Key", this.selectedKey, groupName);
				adapter.replaceFilteredItemsWithGroup(data, groupName, RowList.fromArray(new String[] { selectedGroup, expandedGroup }));
			} else
				adapter.replaceFilteredItems(data, groupName);
		}
		setListAdapter(adapter);
		ListView lv = getListView();
		lv.setTextFilterEnabled(true);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View v, int position, long id) {
				// The tag set in getView holds clickable, which is false for plain headers.
				RowHolder rowHolder = new RowHolder();
				rowHolder = (RowHolder) v.getTag();
				if (rowHolder.clickable) {
					selectItem(position);
				}
			}
		});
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
		// Item 0 opens the filter screen; its answer arrives in onActivityResult under 7001.
		switch (item.getItemId()) {
		case 0: {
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
		// The session check runs before super.onResume. If the session cannot be restored, the
		// login screen opens with request 1000, which onActivityResult does not handle.
		if (!noLogin)
			AppSettings.checkSessionExpired();
		super.onResume();
		if (!noLogin && !LoginPrefs.restoreSession(this)) {
			startActivityForResult(new Intent(this, ViewLoginActivity.class), 1000);
		}
	}

	/**
	 * Returns RESULT_OK with empty Selected, Key and Value, unlike the back key, which leaves the
	 * default RESULT_CANCELED.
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
