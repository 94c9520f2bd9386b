/*
 * Lists the years that have budget data. The request is type 200, sent with an empty body, and the
 * reply is parsed into rows of one title each. onResume fetches through loadData only while no
 * rows are held. The handler's reply reaches parseYears, which swaps the adapter's rows. Tapping a
 * year opens ViewBudgetAllMonthsActivity with that row's "Key", which becomes that screen's year.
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

public class ViewBudgetAllYearsActivity extends ListActivity {
	
	private Context context;
	
	Resources resources; 
	    
    private CachedDataRequest requestManager;	
	
	private BudgetYearsAdapter adapter;
	
    /**
     * Rows from the last successful parse. Because onResume reloads only while this is empty, the
     * year list is fetched once per activity instance after a success.
     */
    private RowList items = new RowList();
	private RowList filterValues = new RowList();
	private RowList sections = new RowList();

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_budget_years); 
        
        this.setTitle("MyPayRoll - " + getResources().getString(R.string.menu_budget));
		
        context = this;
        resources = getResources();
	    
	    requestManager = new CachedDataRequest();
        requestManager.setContext(this);
        requestManager.setResources(getResources());
	    requestManager.setHandler(handler);
        // The handler set here is set again on every loadData call.
        requestManager.onProgress(500);
        
        adapter = new BudgetYearsAdapter();
	    adapter.replaceItems(items);
	    setListAdapter(adapter);
	    
	    final ListView listView = getListView();
	    listView.setTextFilterEnabled(true);
	    // Only year rows are selectable; group headers set selectable to false.
	    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    	@Override
	    	public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
	    		ViewHolder item = new ViewHolder();
	    		item = (ViewHolder) view.getTag();
	    		if (item.selectable) {
	    			openYearMonths(position);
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
        
        	bodyVars = "";
        	
			boolean cacheExists = !"".equals(AppSettings.getSessionId()); 
			
        	requestManager.setHandler(handler);
		    requestManager.showProgress(resources.getString(R.string.message_please_wait));
	        // Request type 200 must match the value the handler checks. The body stays empty
	        // because the year list needs no parameters.
	        requestManager.setXmlRequest(200, "familyBudgetSummary", bodyVars, true, "budget.xml", "Budget", true, 810, 800, false);
	        requestManager.onFinish();
		    requestManager.execute();	    	
	    }
	    
	}

	/**
	 * A reply counts as good when ResponseErrCode is empty or "0" and ResponseParseType is
	 * non-zero. An empty payload or an error only hides the loading indicator and leaves the rows
	 * unchanged, and request types other than 200 are ignored.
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
	            	if (requestType == 200) {
    					parseYears(b.getString("ResponseData"), b.getInt("ResponseParseType"));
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
    private void parseYears(String response, int parseType) {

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
				// Assigns both the local variable and the field, so onResume afterwards finds rows
				// and skips the reload.
				items = this.items = (RowList)values.get("itemsArrayDict");
    			adapter.replaceItems(items);
			}
		}
		
	}

    /**
     * getItemViewType returns only 1 for year rows or 2 for group headers in a filtered list, and
     * getView handles just those two cases. getViewTypeCount returns 3, which covers both values.
     */
    private class BudgetYearsAdapter extends SelectableListAdapter {

		private LayoutInflater inflater;

		public BudgetYearsAdapter() {
			super();
			inflater = (LayoutInflater)ViewBudgetAllYearsActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getViewTypeCount() {
			return 3;
		}
	    
	    /**
	     * A row is a header only when the list is filtered and the row carries
	     * RowList.groupHeaderKey; every other row is type 1.
	     */
	    public int getItemViewType(int pos) {
	    	if (isFiltered()) {
	    		ParamMap item = getItem(pos);
	    		if (item.containsKey(RowList.groupHeaderKey)) {
	    			return 2;
	    		}
	    	}
			return 1;
	    }
	    
		public View getView(int position, View convertView, ViewGroup parent) {
	    	ViewHolder viewHolder;
	    	int viewType = getItemViewType(position);
	    	ParamMap item = getItem(position);
			// A recycled view comes from the same view type, so it already holds a ViewHolder with
			// titleView set.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				switch(viewType) {
				case 1:
					convertView = inflater.inflate(R.layout.list_item_budget_year, null);
					viewHolder.titleView = (TextView)convertView.findViewById(R.id.label_item_budget_title);
					break;
				case 2:
					convertView = inflater.inflate(R.layout.list_header_simple, null);
					if (position != 0) {
						// Adds a 50-pixel gap above each group header except one at the top.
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
			case 1:
				// Year rows show "Title" and accept clicks.
				viewHolder.titleView.setText(item.getString("Title"));
				viewHolder.selectable = true;
				break;
			case 2:
				// The two leading spaces indent the group name.
				viewHolder.titleView.setText("  " + item.getString("GroupName"));
				viewHolder.selectable = false;
				break;
			}
	    	
			return convertView;
		}

	}    
    
	/**
	 * Rows without a "Key" value are ignored. The key becomes the "Key" extra that
	 * ViewBudgetAllMonthsActivity uses as its year.
	 */
	public void openYearMonths(int position) {
		ParamMap item;
		Intent intent;
		item = adapter.getItem(position);
		if (item.hasValue("Key")) {
    		intent = new Intent(getApplicationContext(), ViewBudgetAllMonthsActivity.class);
    		intent.putExtra("Key", item.getNumberString("Key"));
    		startActivity(intent);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // Only the filter result code 7001 is handled. filterValues is cleared whatever the result
	    // code, then the list is reloaded.
	    switch (requestCode) {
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
        // Without a restored session the login screen opens. With one, a fetch happens only if no
        // rows have been parsed yet.
        if (!LoginPrefs.restoreSession(this)) {
        	startActivityForResult(new Intent(this, ViewLoginActivity.class), 1000);
        } else {
        	if (items.isEmpty()) {
            	loadData();
        	}
        }
	}
	
    /**
     * Row state stored as the view tag. selectable decides whether a click reaches openYearMonths.
     */
    static public class ViewHolder {
    	public ParamMap item;
    	public TextView titleView;
		public int viewType;
		public boolean selectable;
	}
    
}
