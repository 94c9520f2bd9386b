/*
 * Shows a list of rows fetched from the server as XML, requested with the action and params passed
 * in the launching Intent. onResume checks the stored session and, while the list is empty, calls
 * requestData, which sends request type 330 through the CachedDataRequest. The reply comes back to
 * responseHandler, which passes successful data to loadItems, and loadItems replaces the adapter's
 * rows. The adapter picks a row layout per item and keeps the looked-up views in a
 * PignoramentiViewHolder stored as the row's tag. The options menu opens a filter screen, and its
 * result, under request code 7001, triggers a fresh request.
 */
package it.renvemex.MyPayRoll;

import app.data.request.AppSettings;
import app.data.request.CachedDataRequest;
import app.data.request.LoginPrefs;
import app.data.request.LoadingIndicator;
import app.data.request.ParamMap;
import app.data.request.RowList;
import app.data.request.SelectableListAdapter;
import app.data.request.XmlResponseParser;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

public class ViewPignoramentiDetailActivity extends ListActivity {

	
	/**
	 * Set to the activity in onCreate; loadItems passes it to the parser, so it must be set before
	 * any reply is handled.
	 */
	private Context context;
    Resources resources;
    
	private CachedDataRequest requestManager;
	private PignoramentiAdapter adapter;
	/**
	 * Starts empty, which is what makes onResume request data; loadItems replaces it with the
	 * parsed list.
	 */
	private RowList items = new RowList();
	/**
	 * Filled from the filter screen's "Values" result in onActivityResult and cleared first on
	 * every 7001 result.
	 */
	private RowList filterValues = new RowList();
	private RowList filterSource = new RowList();
	
	/**
	 * Both default to empty strings and take the "Action" and "Params" extras in onCreate, which
	 * runs before the first onResume, so requestData sees the values from the Intent.
	 */
	private String action = "";
	private String params = "";

    // Section Request Handlers
    // Section Request Handlers
	
	private Handler responseHandler = new Handler() {
		 
		// The handler is created as a field while the activity is built, so it is bound to the
		// main thread and may touch the list views directly.
		@Override
	    public void handleMessage(Message msg) {
 
			Bundle b = msg.getData();
			
			// A reply counts as successful only when ResponseErrCode is empty or "0"; a missing
			// key gives null from Bundle.getString, which matches neither, so it is handled like
			// an error and only hides the loading indicator.
			if("".equals(b.getString("ResponseErrCode")) || "0".equals(b.getString("ResponseErrCode"))) {
			    // A parse type of 0 or empty ResponseData also ends with the indicator hidden and
			    // the current rows left unchanged.
			    if(b.getInt("ResponseParseType") != 0) {
    				if(!"".equals(b.getString("ResponseData"))) {				
    				
    					// Show data
    					if(b.getInt("RequestType") == 330) {
    						// Only request type 330, the value requestData passes to
    						// setXmlRequest, reaches loadItems.
    						loadItems(b.getString("ResponseData"), b.getInt("ResponseParseType"));
    					}
				
    				}
    				else {
    					LoadingIndicator.hide();
    				}    			
    			}
			    else {
			    	LoadingIndicator.hide();
			    }
			}
			else {
			    LoadingIndicator.hide();
			}

		}
	};
	
	// Section Data Loading
	// Section Data Loading
	
	private void loadItems(String xmlString, int responseParseType) {
		// The indicator is hidden right after parsing, before the result is checked, so a reply
		// that fails to parse still clears it.
		XmlResponseParser xmlResponseParser = new XmlResponseParser(context, xmlString, responseParseType, false);
		LoadingIndicator.hide();
		
		// Proceed only if data was parsed
		if(xmlResponseParser.isDataLoaded()) {
			ParamMap returnedItems =  new ParamMap();
			
			returnedItems = xmlResponseParser.getValues();
			
			// Load items
			if(returnedItems.hasValue("itemsArrayDict")) {
				LoadingIndicator.hide();
				
				// Rows are swapped only when the reply carries itemsArrayDict; otherwise the rows
				// already shown stay on screen.
				items = ((RowList)returnedItems.get("itemsArrayDict"));
				
				adapter.replaceItems(items);
			}
		}		
	}
	
	private void requestData() {
			
		// If the session cannot be restored, the login screen starts instead of a request;
		// onActivityResult has no case for code 1000, and the retry comes from onResume running
		// again when this screen returns to the front.
		if(!LoginPrefs.restoreSession(context)) {
			startActivityForResult(new Intent(this, ViewLoginActivity.class), 1000);
		}
		else {
			if("".equals(AppSettings.getSessionId())) {
			}
			
			requestManager.setHandler(responseHandler);
			requestManager.showProgress(resources.getString(R.string.message_requesting_data_from_server));
			// The first argument must match the RequestType value that responseHandler checks, or
			// the reply is never loaded.
			requestManager.setXmlRequest(330, action, params, false, "pignoramenti.xml", "pignoramenti", true, 1070, 1060, false);

			requestManager.onFinish();
			requestManager.execute();		
		}
	
	}
	
	// Section   Adapters
	// Section   Adapters
	
	private class PignoramentiAdapter extends SelectableListAdapter {

		private LayoutInflater inflater;
		
		public PignoramentiAdapter() {
				
			inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		}

		@Override
    	public int getViewTypeCount(){
    		// ListView keeps a separate pool of recycled rows for each type, so this count must
    		// exceed every value getItemViewType returns; a convertView passed to getView then
    		// always comes from the same layout.
    		return 4; 
    	}
		
		@Override
		public int getItemViewType(int position) {
			
			ParamMap item = getItem(position);
			
			// Top rows take the group layout (2) first. Because && binds tighter than ||, the next
			// test gives the header layout (0) to Bottom rows whose Year is "Year" and to any
			// other row whose Year is "Anno"; all remaining rows use the body layout (1).
			if("Top".equals(item.getString("Group"))) {
				return 2;
			}
			else if("Bottom".equals(item.getString("Group")) && "Year".equals(item.getString("Year")) || "Anno".equals(item.getString("Year"))) {
				return 0;
			}
			
			return 1 ;
		}
	 		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
				
			int viewType = getItemViewType(position);
			ParamMap item = getItem(position);
			PignoramentiViewHolder viewHolder;
			
			View itemView = convertView;
			
			// A row is inflated only when there is nothing to recycle; the holder keeps its
			// TextViews so later binds skip findViewById.
			if(itemView == null) {
					
				viewHolder = new PignoramentiViewHolder();
				 
				switch(viewType) {
				
				case 0:

					itemView = inflater.inflate(R.layout.cell_row_pignoramenti_head, null);
					viewHolder.primaryText = (TextView)itemView.findViewById(R.id.pig_cell_head_text_1);
					viewHolder.secondaryText = (TextView)itemView.findViewById(R.id.pig_cell_head_text_2);
					viewHolder.tertiaryText = (TextView)itemView.findViewById(R.id.pig_cell_head_text_3);
					viewHolder.quaternaryText = (TextView)itemView.findViewById(R.id.pig_cell_head_text_4);
					viewHolder.quinaryText = (TextView)itemView.findViewById(R.id.pig_cell_head_text_5);

					break;
				
				case 1:

	              itemView = inflater.inflate(R.layout.cell_row_pignoramenti_body, null);
	              viewHolder.primaryText = (TextView)itemView.findViewById(R.id.pig_cell_body_text_1);
	              viewHolder.secondaryText = (TextView)itemView.findViewById(R.id.pig_cell_body_text_2);
	              viewHolder.tertiaryText = (TextView)itemView.findViewById(R.id.pig_cell_body_text_3);
	              viewHolder.quaternaryText = (TextView)itemView.findViewById(R.id.pig_cell_body_text_4);
	              viewHolder.quinaryText = (TextView)itemView.findViewById(R.id.pig_cell_body_text_5);
	
					break;

				case 2:
					
					itemView = inflater.inflate(R.layout.cell_row_pignoramenti_group, null);
					viewHolder.primaryText = (TextView)itemView.findViewById(R.id.pig_cell_title_group_text_1);	
	                viewHolder.secondaryText = (TextView)itemView.findViewById(R.id.pig_cell_title_group_text_2);
					
					break;

				case 3:
					
					itemView = inflater.inflate(R.layout.cell_row_header, null);
					
					// Header rows after the first get 50 pixels of top padding to set them apart
					// from the rows above.
					if(position != 0) {	
						itemView.setPadding(0, 50, 0, 0);
					}
					
					viewHolder.primaryText = (TextView)itemView.findViewById(R.id.cell_header_text);
					
					break;

				}
				
				itemView.setTag(viewHolder);
			}
			else {    			
    			// A recycled row comes from the pool of the same view type, so its holder already
    			// has the fields this type fills.
    			viewHolder = (PignoramentiViewHolder)itemView.getTag();
			}
    		

    		// The holder records the current item and type on every bind because the same view is
    		// reused for other positions.
    		viewHolder.item = item;
    		viewHolder.viewType = viewType;
    			
    		switch(viewType) {
    		
    		case 0:
    			viewHolder.primaryText.setText(item.getString("Year"));
    			viewHolder.secondaryText.setText(item.getString("Month"));
    			viewHolder.tertiaryText.setText(item.getString("Estimated"));
    			viewHolder.quaternaryText.setText(item.getString("Deduction"));
    			viewHolder.quinaryText.setText(item.getString("Debt"));
    			viewHolder.clickable = false;
    			break;
    			
    		case 1:
    			viewHolder.primaryText.setText(item.getString("Year"));
    			viewHolder.secondaryText.setText(item.getString("Month"));
    			viewHolder.tertiaryText.setText(item.getString("Estimated"));
    			viewHolder.quaternaryText.setText(item.getString("Deduction"));
    			viewHolder.quinaryText.setText(item.getString("Debt"));
    			viewHolder.clickable = false;
    			break;

    		case 2:
    			viewHolder.primaryText.setText(item.getString("Key"));
    			viewHolder.secondaryText.setText(item.getString("Description"));
    			viewHolder.clickable = false;
    			break;

    		case 3:
    			// The two leading spaces indent the group name in the header cell.
    			viewHolder.primaryText.setText("  " + item.getString("GroupName"));    			
    			viewHolder.clickable = false;
    			break;
    		
    		}
    		
    		return itemView;
		}		
	}

	/**
	 * Stored as each row's tag; the click listener reads clickable from it to decide whether a tap
	 * counts.
	 */
	public static class PignoramentiViewHolder {
		
        public ParamMap item;
		public TextView primaryText;
		public TextView secondaryText;
		public TextView tertiaryText;
		public TextView quaternaryText;
		public TextView quinaryText;
		public int viewType;
		public boolean clickable;
	}    
	
	// Section Events
	// Section Events

    public void onRowSelected(int pos) {
 	   return;
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {		
		super.onActivityResult(requestCode, resultCode, data);		
 	   
		switch(requestCode) {
		
		case 7001:		

			// The old filter is cleared on every result, so cancelling the filter screen leaves no
			// filter; only RESULT_OK adds the returned "Values" list, and the data is requested
			// again either way.
			filterValues.clear();
			
			if(resultCode == Activity.RESULT_OK){				
				
				filterValues.addObjects(data.getExtras().getStringArrayList("Values").toArray());
			}

			requestData();
			
			break;
		
		}
	}

	// Section On Create and Destroy
	// Section On Create and Destroy

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_pignoramenti);
        setTitle("MyPayRoll");
      
      	context = this;
        resources = getResources();
        
		// Built once per activity and reused by every requestData call, with responseHandler
		// receiving its replies.
		requestManager = new CachedDataRequest();
		requestManager.setContext(this);
		requestManager.setResources(getResources());
		requestManager.setHandler(responseHandler);
		requestManager.onProgress(500);
		
		adapter = new PignoramentiAdapter();
		// The adapter starts on the empty items list; the real rows arrive later through
		// loadItems.
		adapter.replaceItems(items);
		setListAdapter(adapter);

		ListView lv = getListView();
		lv.setTextFilterEnabled(true);

      	Bundle extras = getIntent().getExtras();
      	if(extras != null) {
      		
      		if(extras.containsKey("Action")) {
      			action = extras.getString("Action");
      		}
      		
      		if(extras.containsKey("Params")) {
      			params = extras.getString("Params");
      		}
      		
      		// A "setTitle" extra is appended to the app name in the title bar.
      		if(extras.containsKey("setTitle")) {
          		setTitle("MyPayRoll - " + extras.getString("setTitle"));
          	}
      	}      		
        
	    lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	      public void onItemClick(AdapterView parent, View v, int position, long id) {
	    	  final PignoramentiViewHolder h = new PignoramentiViewHolder();
	    	  // Every branch of getView sets clickable to false, so as the adapter stands this
	    	  // listener forwards no taps to onRowSelected.
	    	  if(((PignoramentiViewHolder)v.getTag()).clickable) {
	    		  onRowSelected(position);
	    	  }
	      }
	    });
    }
	
    @Override
    protected void onDestroy() {    	
    	requestManager.stop();
    	
        super.onDestroy();
    }    
	 
    @Override  
    public boolean onOptionsItemSelected(MenuItem item) {
    	    	
    	Intent intent;
    	
    	switch (item.getItemId()) {    
    	case 0:
    		
    		// Menu item 0 opens the filter screen with filterSource as its data source; the answer
    		// returns under request code 7001. The method returns false for every item.
    		intent = new Intent(this.getApplicationContext(), ViewFilterActivity.class);
    		intent.putStringArrayListExtra("DataSourceOriginal", filterSource.toMapList());
    		startActivityForResult(intent, 7001);
   
    		break;
    	
    	}
    	
    	return false;  
    }	
    
    @Override
	public void onResume() {
    	
        super.onResume();
        
    	// The session is checked on every resume, but data is requested only while the list is
    	// empty, so coming back from another screen does not refetch rows already shown.
    	if(!LoginPrefs.restoreSession(this)) {
    		startActivityForResult(new Intent(this, ViewLoginActivity.class), 1000);
    	}
        else {
		    if(items.isEmpty()) {
		    	requestData();
		    }
        }    
		
	}

    
}
