/*
 * Shows one year's budget month by month: a total row first, then one row per month. The year
 * arrives as the "Key" intent extra and defaults to "0000". It is sent as the request body and
 * also forms the name "budget" + year + ".xml" passed to the request. Each onResume that finds a
 * valid session fetches again through loadData. The handler passes request 220 replies to
 * parseMonths, which swaps the adapter's rows. Tapping a month row opens ViewBudgetMonthDetail
 * with that month's title, key and the year.
 */
package it.renvemex.MyPayRoll;

import app.data.request.CachedDataRequest;
import app.data.request.LoadingIndicator;
import app.data.request.AppSettings;
import app.data.request.LoginPrefs;
import app.data.request.RowList;
import app.data.request.ParamMap;
import app.data.request.SelectableListAdapter;
import app.data.request.XmlResponseParser;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class ViewBudgetAllMonthsActivity extends ListActivity {
	
	private Context context;
	
	Resources resources; 
	    
    private CachedDataRequest requestManager;	
	
	private BudgetMonthsAdapter adapter;
	
    /**
     * Rows from the last successful parse; the adapter starts on this empty list.
     */
    private RowList items = new RowList();
	private RowList filterValues = new RowList();
	private RowList sections = new RowList();
	
	/**
	 * Used in the title, the request body, the file name given to the request and the extras sent
	 * to the month detail screen.
	 */
	private String year = "0000";
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_budget_months); 
        
        this.setTitle("MyPayRoll");
		
        context = this;
        resources = getResources();
	    
	    requestManager = new CachedDataRequest();
        requestManager.setContext(this);
        requestManager.setResources(getResources());
	    requestManager.setHandler(handler);
        requestManager.onProgress(500);
        
        adapter = new BudgetMonthsAdapter();
	    adapter.replaceItems(items);
	    setListAdapter(adapter);
	    
	    final ListView listView = getListView();
	    listView.setTextFilterEnabled(true);
	    
		Bundle extras = getIntent().getExtras();
	    // The title gains the budget label and year only when the "Key" extra is present; without
	    // it the year stays "0000".
	    if (extras != null && extras.containsKey("Key")) {
	    	year = extras.getString("Key");
	        this.setTitle("MyPayRoll - " + resources.getString(R.string.menu_budget) + ": " + year);
	    }
	    
	    // Only month rows (type 1) mark themselves selectable. The total row and group headers
	    // never open a detail screen.
	    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    	@Override
	    	public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
	    		ViewHolder item = new ViewHolder();
	    		item = (ViewHolder) view.getTag();
	    		if (item.selectable) {
	    			openMonthDetail(position);
	    		}
	    	}
	    }); 
        
	}

	@Override
	protected void onDestroy() {
		requestManager.stop();
		super.onDestroy();
	}
	
	/**
	 * When no session can be restored this opens the login screen (request code 1000) instead of
	 * fetching.
	 */
	private void loadData() {

		String bodyVars = ""; 
		
        if (!LoginPrefs.restoreSession(this.context)) {
        	startActivityForResult(new Intent(this, ViewLoginActivity.class), 1000);
        } else {
        
        	// The body is just the year string. For example, a year of "0000" gives the file name
        	// "budget0000.xml".
        	bodyVars = year;
        	
			boolean cacheExists = !"".equals(AppSettings.getSessionId()); 
			
        	requestManager.setHandler(handler);
		    requestManager.showProgress(resources.getString(R.string.message_please_wait));
	        // Request type 220 must match the value the handler tests before it parses the reply.
	        requestManager.setXmlRequest(220, "familyBudgetYearSummary", bodyVars, true, "budget" + bodyVars + ".xml", "Budget", true, 840, 830, true);
	        requestManager.onFinish();
		    requestManager.execute();	    	
	    }
	    
	}

	/**
	 * A reply counts as good when ResponseErrCode is empty or "0" and ResponseParseType is
	 * non-zero. An empty payload or an error only hides the loading indicator and leaves the rows
	 * unchanged, and request types other than 220 are ignored.
	 */
	private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {        
   			int requestType;
        	Bundle b = msg.getData();
			if (("".equals(b.getString("ResponseErrCode")) || "0".equals(b.getString("ResponseErrCode"))) && b.getInt("ResponseParseType") != 0) {
				if ("".equals(b.getString("ResponseData"))) {
					// empty response
					LoadingIndicator.hide();
				} else {
					requestType = b.getInt("RequestType");
	            	if (requestType == 220) {
    					parseMonths(b.getString("ResponseData"), b.getInt("ResponseParseType"));
	                }
	            }
        	} else {
        		// error
        		LoadingIndicator.hide();
        	}
        }
    }; 
    
    /**
     * Rows are replaced only when the parsed values contain itemsArrayDict; otherwise the old list
     * stays. The loading indicator is hidden in both cases.
     */
    private void parseMonths(String response, int parseType) {

		XmlResponseParser parser;
		ParamMap values;
		RowList items;
	
		parser = new XmlResponseParser(context, response, parseType, false);
		LoadingIndicator.hide();
		if (parser.isDataLoaded()) {
			values = new ParamMap();
			values = parser.getValues();
			if (values.hasValue("itemsArrayDict")) {
        		LoadingIndicator.hide();
				// Assigns both the local variable and the field, then hands the same list to the
				// adapter.
				items = this.items = (RowList)values.get("itemsArrayDict");
    			adapter.replaceItems(items);
			}
		}
		
	}

    /**
     * Position 0 is the yearly total (type 0) and every other position is a month (type 1). When
     * the list is filtered, rows carrying RowList.groupHeaderKey are group headers (type 2).
     * getViewTypeCount returns 3 to cover types 0 to 2.
     */
    private class BudgetMonthsAdapter extends SelectableListAdapter {

		private LayoutInflater inflater;

		public BudgetMonthsAdapter() {
			super();
			inflater = (LayoutInflater)ViewBudgetAllMonthsActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getViewTypeCount() {
			return 3;
		}
	    
	    public int getItemViewType(int pos) {
	    	if (isFiltered()) {
	    		ParamMap item = getItem(pos);
	    		if (item.containsKey(RowList.groupHeaderKey)) {
	    			return 2;
	    		}
	    	}
			return pos == 0 ? 0 : 1;
	    }
	    
		public View getView(int position, View convertView, ViewGroup parent) {
	    	ViewHolder viewHolder;
	    	int viewType = getItemViewType(position);
	    	ParamMap item = getItem(position);
			// Views are recycled only within the same view type, so a reused view already holds a
			// ViewHolder with the fields for that layout.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				switch(viewType) {
				case 0:
					convertView = inflater.inflate(R.layout.list_item_budget_month_total, null);
					viewHolder.titleView = (TextView)convertView.findViewById(R.id.label_item_budget_month_total_title);
					viewHolder.inputsView = (TextView)convertView.findViewById(R.id.label_item_budget_month_total_inputs);
					viewHolder.outputsView = (TextView)convertView.findViewById(R.id.label_item_budget_month_total_outputs);
					viewHolder.savingView = (TextView)convertView.findViewById(R.id.label_item_budget_month_total_saving);
					break;
				case 1:
					convertView = inflater.inflate(R.layout.list_item_budget_month, null);
					viewHolder.titleView = (TextView)convertView.findViewById(R.id.label_item_budget_month_title);
					viewHolder.inputsView = (TextView)convertView.findViewById(R.id.label_item_budget_month_inputs);
					viewHolder.outputsView = (TextView)convertView.findViewById(R.id.label_item_budget_month_outputs);
					viewHolder.savingView = (TextView)convertView.findViewById(R.id.label_item_budget_month_saving);
					break;
				case 2:
					convertView = inflater.inflate(R.layout.list_header_simple, null);
					if (position != 0) {
						// Adds a 50-pixel gap above each group header except one at position 0.
						convertView.setPadding(0, (int)(50), 0, 0);
					}
					viewHolder.titleView = (TextView)convertView.findViewById(R.id.label_header_title);
					break;
				}
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder)convertView.getTag();
			}

			viewHolder.item = item;
			viewHolder.viewType = viewType;
			
			switch(viewType) {
			// The total row never sets selectable. Its holder starts as false and type-0 views are
			// reused only for type-0 rows, so it stays false.
			case 0:
				viewHolder.titleView.setText(item.getString("Title"));
				viewHolder.inputsView.setText(item.getString("Inputs"));
				viewHolder.outputsView.setText(item.getString("Outputs"));
				viewHolder.savingView.setText(item.getString("Saving"));
				break;
			case 1:
				viewHolder.titleView.setText(item.getString("Title"));
				viewHolder.inputsView.setText(item.getString("Inputs"));
				viewHolder.outputsView.setText(item.getString("Outputs"));
				viewHolder.savingView.setText(item.getString("Saving"));
				// A "+" prefix on Saving shows dark green and "-" shows red. Anything else is
				// black, which resets a colour left on a recycled view.
				if (item.getString("Saving").startsWith("+")) {
					viewHolder.savingView.setTextColor(Color.rgb(0, 102, 0));
				} else if (item.getString("Saving").startsWith("-")) {
					viewHolder.savingView.setTextColor(Color.RED);
				} else {
					viewHolder.savingView.setTextColor(Color.BLACK);
				}
				viewHolder.selectable = true;
				break;
			case 2:
				viewHolder.titleView.setText("  " + item.getString("GroupName"));
				viewHolder.selectable = false;
				break;
			}
	    	
			return convertView;
		}

	}    
    
	/**
	 * Rows without a "Key" value are ignored. For the detail screen, the title is the month's
	 * Title plus a space and the year, and MonthName, Key and Year are sent separately.
	 */
	public void openMonthDetail(int position) {
		ParamMap item;
		Intent intent;
		item = adapter.getItem(position);
		if (item.hasValue("Key")) {
    		intent = new Intent(getApplicationContext(), ViewBudgetMonthDetail.class);
    		intent.putExtra("Title", item.getNumberString("Title") + " " + year);
    		intent.putExtra("MonthName", item.getNumberString("Title"));
    		intent.putExtra("Key", item.getNumberString("Key"));
    		intent.putExtra("Year", year);
    		startActivity(intent);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    switch (requestCode) {
	    // Clears filterValues before checking the result, then reloads in either case.
	    case 7001:
	    	filterValues.clear();
			if (resultCode == RESULT_OK) {
	    		Bundle extras = data.getExtras();
	    		ArrayList<String> stringValues = extras.getStringArrayList("Values");
				filterValues.addObjects(stringValues.toArray());
		    }
			loadData();
	    	break;
	    }
	}
	
	@Override
	public void onResume() {
		AppSettings.checkSessionExpired();
		super.onResume();
        // Unlike the other list screens, this one reloads on every resume with a valid session, so
        // coming back from a month's detail fetches the year again.
        if (!LoginPrefs.restoreSession(this)) {
        	startActivityForResult(new Intent(this, ViewLoginActivity.class), 1000);
        } else {
        	loadData();
        }
	}
	
    /**
     * Row state stored as the view tag. selectable decides whether a click reaches
     * openMonthDetail.
     */
    static public class ViewHolder {
    	public ParamMap item;
    	public TextView titleView;
		public TextView inputsView;
		public TextView outputsView;
		public TextView savingView;
		public int viewType;
		public boolean selectable;
	}
    
}
