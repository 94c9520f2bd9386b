/*
 * Shows a list of key/value rows passed in through the intent and lets the user tap one to copy
 * its value into an editable field. On confirm, the field's trimmed text is returned to the
 * caller. onCreate reads the intent extras into fields, builds ItemAdapter from the data source
 * and wires up the list and the confirm button. The rows are grouped under header rows when a
 * group name is given. The adapter's getView picks a cell layout from cellIndex and checkmarks the
 * row whose key matches the passed key.
 */
package it.renvemex.MyPayRoll;

import app.data.request.AppSettings;
import app.data.request.LoginPrefs;
import app.data.request.ParamMap;
import app.data.request.RowList;
import app.data.request.SelectableListAdapter;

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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class ViewTravelKmTextAndTableActivity extends ListActivity {

	private Context context;
	private ItemAdapter adapter;
	private RowList dataSource = new RowList();
	private RowList selectedValues = new RowList();
	private RowList filterSource = new RowList();
	/**
	 * Cell layout selector read from the CellName extra: 10, 20 and 30 pick specific layouts, and
	 * any other value picks the default text/text cell.
	 */
	private int cellIndex = 0;
	/**
	 * The confirm button finishes with a result only when this is non-empty.
	 */
	private String returnField = "";
	/**
	 * Set only when the NoLogin extra is the string "true"; onResume then skips both the expiry
	 * check and the login redirect.
	 */
	private boolean noLogin = false;
	private String groupName = "";
	private Button confirmButton;
	private EditText valueEdit;
	private String value = "";
	/**
	 * Key of the preselected row, compared case-insensitively with each row's Key to decide which
	 * checkmark icon is shown.
	 */
	private String key = "";
	Resources resources;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    super.onCreateOptionsMenu(menu);
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int optId = item.getItemId();
		// Any item whose id is Menu.NONE opens the filter screen with filterSource. The method
		// returns false whether or not an item matched.
		if (optId == Menu.NONE) {
			Intent intent = new Intent(getApplicationContext(), ViewFilterActivity.class);
			intent.putStringArrayListExtra("DataSourceOriginal", filterSource.toMapList());
			startActivityForResult(intent, ACTIVITY_FILTER_LIST_CODE);
		}
	    return false;
	}

	private static final int ACTIVITY_FILTER_LIST_CODE = 7001;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if(requestCode == ACTIVITY_FILTER_LIST_CODE)
        {
        	// Cleared on every filter result, so a cancelled filter leaves an empty selection
        	// rather than the previous one.
        	selectedValues.clear();
        	if (resultCode == RESULT_OK)
        	{
        		// On RESULT_OK this requires a non-null intent carrying a Values string list.
        		ArrayList<String> list = intent.getExtras().getStringArrayList("Values");
        		selectedValues.addObjects(list.toArray());
        	}
	    }
    }
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	
    	setContentView(R.layout.view_travel_km_text_and_table_layout);
    	setTitle("MyPayRoll - Title");
    	
    	context = this;
		resources = getResources();
		key = "";
    	
	    Bundle extras = getIntent().getExtras();
	    if (extras != null) {
	    	if (extras.containsKey("DataSourceOriginal")) {
		    	ArrayList<String> list = extras.getStringArrayList("DataSourceOriginal");
		    	dataSource.addRecords(list.toArray());
		    }
	    	if (extras.containsKey("Key")) {
	    		key = extras.getString("Key");
		    }
	    	if (extras.containsKey("Value")) {
	    		value = extras.getString("Value");
		    }
	    	if (extras.containsKey("CellName")) {
	    		// CellName is read as an int. If it is stored as another type, getInt yields 0,
	    		// which selects the default cell layout.
	    		cellIndex = extras.getInt("CellName", 0);
		    }
	    	if (extras.containsKey("OnSelectReturnField"))
	    	{
	    		returnField = extras.getString("OnSelectReturnField");
	    	}
	    	if (extras.containsKey("GroupName"))
	    	{
	    		groupName = extras.getString("GroupName");
	    	}
	    	if (extras.containsKey("NoLogin")) {
	    		noLogin = "true".equals(extras.getString("NoLogin"));
	    	}
	    	if (extras.containsKey("setTitle")) {
	    		setTitle("MyPayRoll - " + extras.getString("setTitle"));
		    }
	    }
	    
	    // With no group name the rows are shown flat. Otherwise replaceFilteredItems groups them
	    // under header rows for groupName.
	    adapter = new ItemAdapter();
	    
	    if (groupName.equals("")) {
	    	adapter.replaceItems(dataSource);
	    }
	    else {
	    	adapter.replaceFilteredItems(dataSource, groupName);
	    }

	    confirmButton = (Button) findViewById(R.id.closeButton);
	    confirmButton.setOnClickListener(new ConfirmClickListener()); 
	    
	    valueEdit = (EditText) findViewById(R.id.value_edit);
	    valueEdit.setText(value);
	    
	    TextView infoText = (TextView) findViewById(R.id.infoText);
	    // The info text is hidden only when no rows were passed in.
	    if (dataSource.count() == 0)
	    {
	    	infoText.setVisibility(View.GONE);
	    }
	    
	    setListAdapter(adapter);
	    
	    ListView list = getListView();
	    list.setTextFilterEnabled(true);
	    
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	public void onItemClick(AdapterView view, View viewToAnimate, int position, long id) {
        		// The holder comes from the tapped view's tag set in getView. Header rows are
        		// marked unselectable, so tapping them does nothing.
        		ViewHolder holder = new ViewHolder();
				holder = (ViewHolder) viewToAnimate.getTag();
				
				if (holder.selectable)
        		{
					fillValueFrom(position);
        		}
			}
        });
	}
    
    /**
     * Copies the row's Value, not its Description, into the edit field. The key field is left
     * unchanged, so the checkmarks still follow the original key.
     */
    public void fillValueFrom(int position) {
    	ParamMap map = adapter.getItem(position);
    	
    	valueEdit.setText(map.getString("Value"));
    }
    
    protected void onDestroy() {
        super.onDestroy();
    }
    
    public void onResume() {
    	// When noLogin is true, both the expiry check and the login redirect below are skipped.
    	if (!noLogin)
    	{
    		AppSettings.checkSessionExpired();
    	}
    	
    	super.onResume();

    	if (!noLogin) {
	    	if (!LoginPrefs.restoreSession(this)) 
	    	{
	    		Intent intent = new Intent(this, ViewLoginActivity.class);
	    		startActivityForResult(intent, 1000);
	    	}
    	}
    }
    
	private class ConfirmClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			// With an empty returnField the button does nothing and the activity stays open.
			if (!"".equals(returnField))
			{
				Intent returnIntent = new Intent();
				String returnValue = valueEdit.getText().toString().trim();
	        	returnIntent.putExtra("Value", returnValue);
	        	setResult(RESULT_OK,returnIntent);
	        	finish();
			}
		}
	}
	
    /**
     * Stored as each row view's tag so that recycled views reuse the looked-up child views. The
     * item, viewType and selectable fields are rewritten on every bind.
     */
    public static class ViewHolder
    {
    	public TextView titleText;
		public TextView valueText;
		public TextView symbolText;
		public ImageView iconView;
		public ImageView accessoryIconView;
		public ParamMap item;
		public int viewType;
		public boolean selectable;
    }
    
	private class ItemAdapter extends SelectableListAdapter {
		
		private LayoutInflater inflater;

		public ItemAdapter() {
			inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

    	// 1 = selectable item row, 2 = group header row
    	@Override
        public int getItemViewType(int position) {
    
            // Header rows occur only when isFiltered() reports true. A row is a header when its
            // map holds RowList.groupHeaderKey.
            if (isFiltered())
            {
            	ParamMap map = getItem(position);
            	if (map.containsKey(RowList.groupHeaderKey))
            	{
            		return 2;
            	}
            }

            return 1;
        }

    	@Override
        public int getViewTypeCount() {
            // ListView requires every type returned by getItemViewType to be below this count, so
            // the value 3 covers types 1 and 2.
            return 3;
        }
    	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			int type = this.getItemViewType(position);
			ParamMap map = getItem(position);
			ViewHolder holder;
			
			if (convertView == null) {
				
				holder = new ViewHolder();
				
				switch (type) {
				case 1:
				{
					// For layouts 10, 20 and 30 the title view is a detached TextView, so the Key
					// text set on it later is not displayed.
					if (cellIndex == 10)
					{
						convertView = inflater.inflate(R.layout.view_template_text_and_text_line_cell_image, null);
						holder.titleText = new TextView(context);
						holder.valueText = (TextView) convertView.findViewById(R.id.imageCellValueText); 
						holder.iconView = (ImageView) convertView.findViewById(R.id.imageCellIcon); 
					}
					else if (cellIndex == 20)
					{
						convertView = inflater.inflate(R.layout.view_template_text_and_text_line_cell_accessory, null);
						holder.titleText = new TextView(context);
						holder.valueText = (TextView) convertView.findViewById(R.id.accessoryCellValueText); 
						holder.iconView = (ImageView) convertView.findViewById(R.id.accessoryCellIcon);
						holder.accessoryIconView = (ImageView) convertView.findViewById(R.id.accessoryCellAccessoryIcon);  
					}
					else if (cellIndex == 30)
					{
						convertView = inflater.inflate(R.layout.view_template_text_label_and_text_line_cell_image, null);
						holder.titleText = new TextView(context);
						holder.valueText = (TextView) convertView.findViewById(R.id.labelCellValueText); 
						holder.symbolText = (TextView) convertView.findViewById(R.id.labelCellSymbolText); 
						holder.iconView = (ImageView) convertView.findViewById(R.id.labelCellIcon); 
					}
					else
					{
						convertView = inflater.inflate(R.layout.view_template_text_text_cell_image, null);
						holder.titleText = (TextView) convertView.findViewById(R.id.textCellTitleText); 
						holder.valueText = (TextView) convertView.findViewById(R.id.textCellValueText); 
						holder.iconView = (ImageView) convertView.findViewById(R.id.textCellIcon); 
					}
					break;
				}
				case 2:
				{
					convertView = inflater.inflate(R.layout.view_template_header_section_cell, null);
					
					if (position != 0)
					{
						// Every header except the one at position 0 gets 50 pixels of top padding
						// to separate it from the previous group.
						convertView.setPadding(0, 50, 0, 0);
					}
					
					holder.titleText = (TextView) convertView.findViewById(R.id.headerTitleText);
					break;
				}
				}

				convertView.setTag(holder);
			} 
			else {
				// ListView hands back a recycled view only for the same view type, so the holder's
				// fields match the layout built for that type.
				holder = (ViewHolder) convertView.getTag();
			}
			
			holder.item = map;
			holder.viewType = type;
			
			switch (type)
			{
			case 1:
			{
				holder.titleText.setText(map.getString("Key"));
				holder.valueText.setText(map.getString("Value"));
				
				if (map.containsKey("Description"))
				{
					// A Description, when present, replaces the Value shown in the row.
					holder.valueText.setText(map.getString("Description"));
				}
				
				String iconName = "";
				
				// Example: with key "Car", the row whose Key is "car" gets
				// icon_accessory_checkmark_on and every other row gets the off icon.
				if (ViewTravelKmTextAndTableActivity.this.key.toLowerCase().equals(map.getString("Key").toLowerCase()))
				{
					iconName = "icon_accessory_checkmark_on";
				}
				else
				{
					iconName = "icon_accessory_checkmark_off";
				}

				// Drawables are resolved by name in the it.renvemex.MyPayRoll package at run time.
				// getIdentifier returns 0 for a name it cannot find.
				holder.iconView.setImageResource(ViewTravelKmTextAndTableActivity.this.getResources().getIdentifier(iconName, "drawable", "it.renvemex.MyPayRoll"));
				
				if (cellIndex == 20) {
					// Layout 20 also shows the row's own Icon drawable in the accessory view.
					iconName = map.getString("Icon");
					holder.accessoryIconView.setImageResource(ViewTravelKmTextAndTableActivity.this.getResources().getIdentifier(iconName, "drawable", "it.renvemex.MyPayRoll"));
				}
				if (cellIndex == 30) {
					holder.symbolText.setText(map.getString("Symbol"));
				}
				
				holder.selectable = true;
				break;
			}
			case 2:
			{
				// The two leading spaces indent the group name within the header.
				holder.titleText.setText("  " + map.getString("GroupName"));
				holder.selectable = false;
				break;
			}
			}
			
			return convertView;
		}
	}
}
