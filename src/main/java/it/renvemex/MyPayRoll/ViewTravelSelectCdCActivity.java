/*
 * Lets the user spread 100 percent across cost-center categories loaded from the local database,
 * then returns the split to the caller. onCreate reads the intent extras and loadData fills
 * allItems. Every change then runs recalcTotals, sortItems and appendTotalRow before the
 * CategoryAdapter receives visibleItems, which holds the full or filtered list plus an optional
 * total row. Tapping an unselected row shares the free percent among it and the other unlocked
 * rows through redistributePercents. Tapping a selected row opens an editor whose result fixes
 * that row's value and reshares the rest. Confirm succeeds only at exactly 100 percent and returns
 * a code=value string.
 */
package it.renvemex.MyPayRoll;

import app.data.request.AppSettings;
import app.data.request.DbAdapter;
import app.data.request.LoginPrefs;
import app.data.request.ParamMap;
import app.data.request.RowList;
import app.data.request.SelectableListAdapter;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;
import java.util.Comparator;
import java.util.TreeSet;

public class ViewTravelSelectCdCActivity extends ListActivity {

	private int cellName = 0;	
	private String returnField = "";
	private boolean noLogin = false;
	private boolean isRequired = true; 
	private String defaultCdc = ""; 
	/**
	 * Sum of every positive percent and the number of rows above zero. recalcTotals recomputes
	 * both from allItems, and they drive the confirm check, the total row and canAddMore.
	 */
	private int totalPercent = 0;
	private int nonZeroCount = 0;
	private boolean canEdit = true;
	private String groupField = "";
	Resources resources;
	
	private int maxNumber = 0;
	
	/**
	 * Caps how many rows may hold a percent: with maxNumber 3 and nonZeroCount 3, a fourth row is
	 * refused. With maxNumber at its default 0, this is always false, so no unselected row can be
	 * added.
	 */
	private boolean canAddMore()
	{
		return nonZeroCount < maxNumber;
	}
	/**
	 * filterItems handles only 100; any other value makes every filter return no rows.
	 */
	private int matchType = 100;

	private String key;
	
	/**
	 * Word-start match: a row is kept if any listed field, lowercased and trimmed, starts with the
	 * trimmed filter or contains it right after a space, hyphen or dot. For filter "ro",
	 * "Milano-Roma" matches via "-ro" but "Ferro" does not. The break stops at the first matching
	 * field, so a row is added once. Fields the row lacks are skipped.
	 */
	private RowList filterItems(RowList source, String filter, RowList fields, int type)
	{
		RowList result = new RowList();
		for (ParamMap row : (Iterable<ParamMap>) source)
			for(String field : (Iterable<String>) fields)
				if(row.containsKey(field))
					if(type == 100)
					{
						String value = row.getString(field).toLowerCase().trim();
						if(value.startsWith(filter.trim().toLowerCase()) || value.contains(" " + filter.trim().toLowerCase()) || value.contains("-" + filter.trim().toLowerCase() )|| value.contains("." + filter.trim().toLowerCase() ) )
						{
							result.add(row);
							break;
						}
					}
		return result;
	}
	
	private CategoryAdapter adapter;
	
	private Context context;

	/**
	 * allItems is the master list where percents are stored. visibleItems is what the adapter
	 * shows: a full or filtered copy of it, plus the total row.
	 */
	private final RowList allItems = new RowList();
	private final RowList visibleItems = new RowList();
	private final RowList pendingItems = new RowList();
	private final RowList filterSource = new RowList();
	private final RowList searchFields = new RowList();
	
	/**
	 * Codes are shortened before the defaults are applied, so DefaultCdc must use the shortened
	 * codes. When the query returns no rows, allItems keeps whatever onCreate copied from
	 * DataSourceOriginal. Always returns true.
	 */
	private boolean loadData()
		{
			boolean levelsExist = true;
			DbAdapter myDbAdapter = new DbAdapter(context);
			RowList tmp = myDbAdapter.getCategories("CdcAll", 2000);
			RowList tmp2 = stripCategorySuffix(tmp);
			if (tmp.count() > 0) {
				fillItems(tmp2); 
				recalcTotals();
				sortItems();
			}

			visibleItems.clear();
			visibleItems.addAll(allItems);
			appendTotalRow();
			return levelsExist;
		}
	
	/**
	 * The tapped row is passed as the definite row, so it gets a share even though its percent is
	 * still 0.
	 */
	private void selectItem(ParamMap itemSelected)
		{
				redistributePercents(itemSelected);
			
		}
	/**
	 * Cuts the last five characters off every categoryCode, e.g. "AB12X0001" becomes "AB12". A
	 * code shorter than five characters throws. The same ParamMap objects are changed and added, so the
	 * source list sees the new codes too.
	 */
	private RowList stripCategorySuffix(RowList items){
	    RowList processedItems = new RowList();
	    
	    for (int i = 0; i < items.toArray().length; i++)
		{
	    	ParamMap row = (ParamMap) items.get(i);
	    	String categoryCode = row.getString("categoryCode");
	        categoryCode = categoryCode.substring(0, categoryCode.length() - 5);
	        row.put("categoryCode", categoryCode);
	        processedItems.add(row);
	    }

	    return processedItems;
	}
		
	/**
	 * Modal message with a single OK button. setCancelable(false) means the back key cannot
	 * dismiss it.
	 */
	private void showMessage(String message)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(message)
					.setCancelable(false)
					.setNegativeButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id){
							dialog.cancel();
						}
					});
		
			AlertDialog alert = builder.create();
			alert.show();
		}
		
	 /**
	  * Remembers which row the editor was opened for, because onActivityResult receives only the
	  * new value.
	  */
	 private String selectedCode = "";
	/**
	 * The editor gets the current percent and a 0 to 100 range. Request code 2300 routes its
	 * answer to onActivityResult.
	 */
	private void openPercentEditor(ParamMap record){
		selectedCode = record.getString("categoryCode");
		String description = record.getString("categoryName");
		
		Intent i = new Intent(getApplicationContext(), ViewUniversalTableEditActivity.class);
		i.putExtra("Value", record.getString("percent"));
		i.putExtra("Description1", description);
		i.putExtra("KeyboardType", "PhoneNumberPad");
		i.putExtra("MinValue", "0"); 
		i.putExtra("MaxValue", "100");
		i.putExtra("specialCheck", "300");
		startActivityForResult(i, 2300);
	
	 
	}
		private EditText filterEdit;
		private Button confirmButton;

		/**
		 * Orders by GroupTitle ignoring case, and within one group by categoryName descending
		 * because the comparison is negated. recalcTotals sets GroupTitle to "_" on rows above
		 * zero, so selected rows sit together in one group, ahead of any group title that starts
		 * with a letter.
		 */
		void sortItems(){
			Collections.sort(allItems, new Comparator() {
				public int compare(Object obj1, Object obj2) {
					
					ParamMap row1 = (ParamMap) obj1;
					ParamMap row2 = (ParamMap) obj2;
					if(row1.getString("GroupTitle").equals(row2.getString("GroupTitle")))
						return -row1.getString("categoryName").compareToIgnoreCase(
								row2.getString("categoryName"));
					return row1.getString("GroupTitle").compareToIgnoreCase(row2.getString("GroupTitle"));
				}
			});
		}
		
		/**
		 * defaultCdc uses the serializeSelection format, so "A=60;B=40" becomes "A;60;B;40" for
		 * putSplitOn. Listed codes are marked isDirty so redistributePercents keeps their value. A
		 * listed "0" leaves the row's own percent in place.
		 */
		void fillItems(RowList items) {
			
			// Clearing first means repeated calls do not duplicate rows.
			allItems.clear();
			ParamMap current = new ParamMap();
			if(!defaultCdc.isEmpty())
				current.putSplitOn(defaultCdc.replace("=", ";"),";");

			ParamMap previous = new ParamMap();
			ParamMap next = new ParamMap();
			TreeSet set = new TreeSet();
			for(int i = 0; i < items.toArray().length; i++)
			{

				ParamMap item = (ParamMap) items.get(i);
				String key = item.getString("categoryCode");
				if(current.containsKey(key))
				{
					String value = current.getNumberString(key);
					if(!value.equals("0"))
						item.put("percent", value);
					item.put("isDirty", "True");
				}
				
				// GroupTitle is what sortItems and the group headers use. recalcTotals later
				// replaces it with "_" for rows above zero.
				String value = item.getString("categoryCode");
				item.put("Key", value);
				item.put("Value", item.getString("categoryName"));
				item.put("GroupTitle", item.getString("categoryGroup"));
	
				allItems.add(item);
			}
		}
		
		/**
		 * A blank constraint shows every row again. The result replaces visibleItems without a
		 * total row, and the caller then hands visibleItems to the adapter.
		 */
		protected void applyFilter(String lastFilter, String constraint) {
			RowList src;
			if (constraint.trim().equals(""))
				src = allItems;

			else {
				if (lastFilter.trim().toLowerCase()
						.startsWith(constraint.trim().toLowerCase())
						&& lastFilter.trim().length() < constraint.trim()
								.length())

					src = filterItems(visibleItems, constraint, searchFields,
							matchType);
				else
					src = filterItems(allItems, constraint, searchFields,
							matchType);
			}

			visibleItems.clear();
			visibleItems.addRecordList(src);

		}
		
		/**
		 * Lists rows above zero in allItems order as code=value pairs joined by ";", e.g.
		 * "AB12=60;CD34=40". This is the same format fillItems reads from DefaultCdc.
		 */
		String serializeSelection(){
			String result = "";
			for(int i = 0; i < allItems.count(); i++){
				ParamMap current = (ParamMap)allItems.get(i);
				int value = Integer.parseInt(current.getNumberString("percent"));
				if(value > 0){
					String code = current.getString("categoryCode");
					result += (result.isEmpty()? "": ";") + code + "=" + value;
				}
			}
			return result;
		}
		
		/**
		 * Rows at 0 get their categoryGroup back as GroupTitle, and rows above 0 move to the "_"
		 * group. Rows below 0 keep their title and are not counted. Because of this regrouping,
		 * sortItems must run afterwards.
		 */
		void recalcTotals(){
			totalPercent = 0;
			nonZeroCount = 0;
			ParamMap values = new ParamMap();
			for(int i = 0; i < allItems.count(); i++)
			{
			    ParamMap item = (ParamMap)allItems.get(i);
			    Integer value = Integer.parseInt(item.getNumberString("percent"));
			    if(value == 0)
			    {
			    	String group = item.getString("categoryGroup");
				    item.put("GroupTitle", group);
			    }
			    else if(value > 0)
			    {
					item.put("GroupTitle", "_");
				    totalPercent += value; 
					nonZeroCount++;
			    }
			    allItems.set(i, item);
 			}
		}
		
		
		/**
		 * Unselected rows (percent "0") are added only while canAddMore allows it, and never when
		 * the row is the total row. Selected rows open the numeric editor. When canEdit is false,
		 * every tap shows a message instead.
		 */
		public void onItemClicked(int position) {
			if(canEdit)
			{
				ParamMap record = adapter.getItem(position);
				String value = record.getNumberString("percent");
				if (value.equals("0")) {
					if(canAddMore() && !record.getString("isTotal").equalsIgnoreCase("true"))
					{
						selectItem(record);
					}
				}
				else	
				openPercentEditor(record);
			}
		   else
			   showMessage(this.getResources().getString(R.string.CdcCantBeSelected));
		}
		
		// risponde all'edit
		@Override
		protected void onActivityResult(int requestActivity, int resultCode,
				Intent intent) {
			super.onActivityResult(requestActivity, resultCode, intent);
			
			String value;
			// The edited row takes the new value and is fixed (isDirty True), unless it was set to
			// 0, which unfixes it. An empty Data string or a cancelled editor changes nothing.
			if (requestActivity == 2300) {
				pendingItems.clear();
				if (resultCode == RESULT_OK) {
					Bundle ext = intent.getExtras();
					value = ext.getString("Data");

					if (!value.isEmpty()) {
						int intValue = Integer.parseInt(value);
					
						ParamMap current = new ParamMap();
					
						for(int i = 0; i < allItems.count(); i++)
						{
							ParamMap record = (ParamMap) allItems.get(i);

							String key = record.getString("categoryCode");
						    boolean found = key.equals(selectedCode);
						    if(found){
						    	record.put("percent", Integer.toString(intValue));
						    	record.put("isDirty", intValue == 0 ? "False" : "True");
						    	allItems.set(i, record);
						    }
						      
						}
						// Reshares what the fixed rows leave among the unfixed rows above zero.
						// For example, A edited to 50 with unfixed B and C above zero gives B 25
						// and C 25.
						redistributePercents(null);
					}
				}				

			}

		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			
			super.onCreate(savedInstanceState);
			setContentView(R.layout.main_list_tab);
			setTitle("MyPayRoll" + " - " + getResources().getString(R.string.CatFullTitle) );
			context = this;
			resources = getResources();
			key = "";

			Bundle extras =  getIntent().getExtras(); 
			// searchFields, matchType and groupField are set only when the intent has extras.
			// Without extras, the search box is hidden and the adapter gets the plain, ungrouped
			// list.
			if(extras != null){
				if(extras.containsKey("DataSourceOriginal"))
				{
					Object[] original = extras.getStringArrayList("DataSourceOriginal").toArray();	
					visibleItems.addRecords(original);
					allItems.addRecords(original);
				}
				if(extras.containsKey("Key"))
					key = extras.getString("Key");
				if(extras.containsKey("CellName")){
					cellName = extras.getInt("CellName", 0);
				}
				if(extras.containsKey("OnSelectReturnField"))
					returnField = extras.getString("OnSelectReturnField");			
				if(extras.containsKey("NoLogin"))
					noLogin ="true".equals(extras.getString("NoLogin"));				
				if(extras.containsKey("isRequired"))
					isRequired ="true".equals(extras.getString("isRequired").toLowerCase());				
				if(extras.containsKey("DefaultCdc"))
					defaultCdc = extras.getString("DefaultCdc");				
				if(extras.containsKey("CanEdit"))
					canEdit = extras.getBoolean("CanEdit");		
				if(extras.containsKey("MultiCdCmaxNumber")){
					maxNumber = extras.getInt("MultiCdCmaxNumber");	
				}
				if(extras.containsKey("setTitle")){
					setTitle("MyPayRoll"  + " - " + extras.getString("setTitle") );	
					}
				String[] fields = "categoryCode\u00a7categoryName".split("\u00a7");
				Collections.addAll(searchFields, fields);
				matchType = 100;
				groupField = "GroupTitle";
			}
					
			// Must run before the adapter is created, since the adapter is filled from
			// visibleItems right after.
			loadData();
			confirmButton = (Button)findViewById(R.id.cmdList);
			confirmButton.setOnClickListener(new ConfirmClickListener());
			adapter = new CategoryAdapter();
			if(groupField.equals(""))
				adapter.replaceItems(visibleItems);
			else
				adapter.replaceFilteredItems(visibleItems, groupField);
			setListAdapter(adapter);
			ListView lv = getListView();
			lv.setTextFilterEnabled(true);
			// getView marks group header rows as not selectable, so taps on them are ignored here.
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView parent, View view, int position, long id){
						ViewTravelSelectCdCActivity.ViewHolder holder = new ViewTravelSelectCdCActivity.ViewHolder();
						holder = (ViewTravelSelectCdCActivity.ViewHolder) view.getTag();
						if(holder.selectable)
							onItemClicked(position);
					}
				});
	
			filterEdit = (EditText) findViewById(R.id.inputSearch);
			if(searchFields.count()== 0)
	        {
	        	filterEdit.setVisibility(View.GONE);
	        }
	        else
	        {
	        	filterEdit.setVisibility(View.VISIBLE);
	        	filterEdit.addTextChangedListener(new TextWatcher() {

	        		// Text before each edit, captured in beforeTextChanged, which applyFilter
	        		// compares with the new text.
	        		private String lastFilter = "";
	        		
	        			@Override
	        			public void beforeTextChanged(CharSequence s,
	        					int start, int count, int after){
	        				lastFilter = filterEdit.getText().toString();
	        			}

	        			@Override
	        			public void  onTextChanged(CharSequence s, int start,
	        					int before, int count) {
        			
	        				String constraint = filterEdit.getText().toString();
	        				applyFilter(lastFilter, constraint);
	        				if(groupField.equals(""))
	        					adapter.replaceItems(visibleItems);
	        				else
	        					adapter.replaceFilteredItems(visibleItems, groupField);
	  						adapter.notifyDataSetChanged();

	        			}
	        			@Override
	        			public void afterTextChanged(Editable s) {
	        				 	        	}
	        		});
	        	
	        	// With search shown and editing off, the search box and the confirm button are
	        	// both hidden, leaving a read-only list.
	        	if(!canEdit)
	        	{
	        		filterEdit.setVisibility(View.GONE);
	        		confirmButton.setVisibility(View.GONE);
	        	}
	        }

	        
		}
		private class ConfirmClickListener implements View.OnClickListener {
		    
		    public void onClick(View v) {
		        if (v.getId() == R.id.cmdList) {
		        	// Exactly 100 is required: 60 + 30 = 90 shows the invalid-percentage message
		        	// and keeps the screen open.
		        	if(totalPercent != 100)
		        		showMessage(getResources().getString(R.string.PercentagesInvalid));
		        	else
		        	{
						Intent i = new Intent();
						i.putExtra("Selected",serializeSelection());
						setResult(RESULT_OK, i);
						finish();
		        	}
		        }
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
			// Item id 0 opens the filter screen with filterSource under request code 7001. Every
			// id returns false.
			switch(item.getItemId()) {
			case 0:
				Intent inText = new Intent(getApplicationContext(), ViewFilterActivity.class);
				inText.putStringArrayListExtra("DataSourceOriginal", filterSource.toMapList());
				startActivityForResult(inText, 7001);
				break;
			
			}
			return false;
		}
				
		/**
		 * Runs only when at least two rows hold a percent. The total row takes GroupTitle "_" and
		 * is inserted before the first row outside that group, so it closes the block of selected
		 * rows. For example, [_A, _B, Grp1 C] becomes [_A, _B, Total, Grp1 C]. If every row is in
		 * "_", the total goes last.
		 */
		void appendTotalRow() {
			boolean first = true;

			if(visibleItems.count() >0 && nonZeroCount > 1 && totalPercent > 0)
			{
				ParamMap totalRow = new ParamMap();

				totalRow.put("isTotal", "True");
				totalRow.put("GroupTitle", "_");
				totalRow.put("CategoryName", "");
				totalRow.put("totalValue", Integer.toString(totalPercent));		
				RowList newVisible = new RowList();
				
				for(ParamMap row : (Iterable<ParamMap>) visibleItems)
				{
					if(first)
					{
						if(!row.getString("GroupTitle").equals("_"))
							{
							newVisible.add(totalRow);
							first = false;
							}
					}
					
					newVisible.add(row);
				}

				if(first)
					newVisible.add(totalRow);
				visibleItems.clear();
				visibleItems.addAll(newVisible);
			}
		}

		@Override
		public void onResume() {

			// Unless NoLogin was passed, an expired session is checked first. If restoreSession
			// then fails, the login screen opens with request code 1000.
			if(!noLogin)
			{
				AppSettings.checkSessionExpired();
			} 
			
			super.onResume();
			if(!noLogin)
			if(!LoginPrefs.restoreSession(this))
			    startActivityForResult(new Intent(this, ViewLoginActivity.class), 1000);

		}

		/**
		 * Builds two kinds of rows from the ParamMaps it holds: type 1 for categories and the
		 * total row, and type 2 for group headers.
		 */
		private class CategoryAdapter extends  SelectableListAdapter {
			private final LayoutInflater inflater;

			public CategoryAdapter() {
				inflater = (LayoutInflater) ViewTravelSelectCdCActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}

	
			@Override
			public int getViewTypeCount() {
	
				return 3;
			}

			@Override
			public int getItemViewType(int position) {
				// Type 2 applies only when the adapter is in filtered (grouped) mode and the row
				// carries RowList.groupHeaderKey. Everything else, including the total row, is
				// type 1.
				if(isFiltered() && getItem(position).containsKey(RowList.groupHeaderKey))
				return 2;
				else return 1;
			}
			
			
			
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				int rowType = getItemViewType(position); 

				ParamMap item = (ParamMap) getItem(position);
				
				ViewTravelSelectCdCActivity.ViewHolder holder;
			
				
				
				// A view is inflated only when none can be reused. getItemViewType lets the list
				// recycle views only among rows of the same type, so the holder's fields match the
				// layout.
				if (convertView == null) {
					holder = new ViewTravelSelectCdCActivity.ViewHolder();
	
					switch (rowType) {
					
					case 1:
						convertView = inflater
								.inflate(R.layout.categorydata_percent, null);
	
						holder.titleView = (TextView) convertView
								.findViewById(R.id.category_view);
						holder.valueView = (TextView) convertView
								.findViewById(R.id.percent_view);
						break;
					case 2:
						convertView = inflater.inflate(R.layout.group_header, null);
						// Set some padding at the top of the list
						if (position != 0)
							convertView.setPadding(0, 50, 0, 0);
	
						holder.titleView = (TextView) convertView
								.findViewById(R.id.group_header_title);
						break;
					}
					convertView.setTag(holder);
				} else {
					holder = (ViewTravelSelectCdCActivity.ViewHolder) convertView.getTag();
				}
	
				holder.item = item;
				holder.viewType = rowType;
	
				// display data depending on view type
				switch (rowType) {
				case 1:
					
					if(!item.getString("categoryName").isEmpty())
						holder.titleView.setText(item.getString("categoryCode") + "\n" + item.getString("categoryName"));
					else holder.titleView.setText("");
					String percent = item.getNumberString("percent");
					// Rows above 0 show "N %". The total row shows the total label and totalValue,
					// and unselected rows show no percent.
					if(Integer.parseInt(percent) > 0)
						holder.valueView.setText(percent.equalsIgnoreCase("0")? "" : percent + " %");
					else if(item.getString("isTotal").equalsIgnoreCase("true"))
					{
						holder.titleView.setText(resources.getString(R.string.CdaTotal));
						holder.valueView.setText(item.getNumberString("totalValue") +" %");
					}
					else holder.valueView.setText("");
					// Categories and the total row are both selectable; onItemClicked decides what
					// a tap does.
					holder.selectable = true;

					break;
				case 2:
					
					// The "_" group of selected rows shows a blank title because underscores are
					// removed.
					holder.titleView.setText("  " + item.getString("GroupTitle").replace("_", ""));
					holder.selectable = false;
					break;
				}
	
				return convertView;
			}
	
		}

		/**
		 * Attached to each row view through setTag. selectable is what the item click listener
		 * checks.
		 */
		public static class ViewHolder {
	        public ParamMap item ;
	        public TextView titleView;
	        public TextView valueView;
	        public int viewType;
	        public boolean selectable;
	    }
		
		/**
		 * Rows above 0 are either fixed (isDirty true), whose values sum to remainingValue, or
		 * unfixed, which count in validCount together with definite. 100 minus remainingValue is
		 * split evenly among them. Example: unfixed A and B plus newly picked C give validCount 3,
		 * and 100 / 3 is 33 with remainder 1, so the first of them in allItems order gets 34 and
		 * the others 33. A share of 0 or less resets the row to 0 and unfixes it.
		 */
		void redistributePercents(ParamMap definite) {
			int validCount = definite == null ? 0: 1; // il selezionato conta 1;
			int remainingValue = 0;
			for (int i = 0; i < allItems.count(); i++) {
				ParamMap item = (ParamMap) allItems.get(i);

				int value = Integer.parseInt(item.getNumberString("percent"));

				if (value > 0) {

					if (!item.getString("isDirty")
							.equalsIgnoreCase("true"))
						validCount++;
					else
						remainingValue += value;
				}
				allItems.set(i, item);
	
			}
			if (validCount > 0) // se ho qualcosa da dividere
								// ridistribuiamo
			{
				
				// When remainingValue is above 100 the dividend is negative, so shares are 0 or
				// less and the rows below are reset to 0.
				int partial = (int) Math.floor((100 - remainingValue) / validCount);
				int totalAssigned = 0;
				int mod = (100 - remainingValue) % validCount;
				
				for (int i = 0; i < allItems.count(); i++) {
					ParamMap item = (ParamMap) allItems.get(i);
						totalAssigned = partial + mod;
						if (Integer.parseInt(item.getNumberString("percent")) > 0 )
						{
							if ( ! item.getString("isDirty").equalsIgnoreCase("true"))
							{	
								item.remove("percent");
								if(totalAssigned > 0)
									item.put("percent", Integer.toString(totalAssigned));
								else
								{ 
									item.put("isDirty", "False");
									item.put("percent", "0");	
								}
								// the remainder goes only to the first item that gets a share
								mod = 0;
							}
						}	
						else if((definite != null && definite.getString("categoryCode").equals(item.getString("categoryCode"))))
							{
							item.remove("percent");
							item.remove("isDirty");
							if(totalAssigned > 0)
							{
								item.put("isDirty", "False");
								item.put("percent", Integer.toString(totalAssigned));
							}
							else
							{	
									item.put("isDirty", "False");
									item.put("percent", "0");	
							}
							mod = 0;
							
						}
					
					
				}
			
			}
			// Totals, grouping and order are refreshed before the visible list is rebuilt, because
			// appendTotalRow depends on the sorted "_" block coming first.
			recalcTotals();
			sortItems();
			
			visibleItems.clear();
			visibleItems.addAll(allItems);
			appendTotalRow();
			adapter.replaceFilteredItems(visibleItems, groupField);
			adapter.notifyDataSetChanged();
			adapter.refresh();
			
		}
	}
