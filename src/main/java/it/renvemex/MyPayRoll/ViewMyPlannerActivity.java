/*
 * Shows planner entries fetched from the server as XML, optionally narrowed by date filters picked
 * on a filter screen. onCreate builds the filter definitions, the CachedDataRequest and the
 * adapter, and onResume starts fetchData once a session exists and no rows are loaded. fetchData
 * sends request 360 without filters or 365 with them. responseHandler passes either reply to
 * loadItems, which clears the list and refills it from the parsed rows. Filter results come back
 * as 7001 and trigger a new fetch.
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

import java.util.ArrayList;

public class ViewMyPlannerActivity extends ListActivity {
	
	/**
	 * Per-row state stored as the row view's tag. The click listener reads selectable from it
	 * before calling openItem.
	 */
	public static class PlannerViewHolder {
		public ParamMap item;
		public int viewType;
		public boolean selectable;
		public TextView titleView;
		public TextView textView;
	}
	
	Resources resources;
	
	private PlannerItemAdapter adapter;
	/**
	 * Rows currently shown; onResume fetches only while this is empty.
	 */
	private RowList items = new RowList();
	/**
	 * Filter values from the filter screen. Whether they are empty chooses between request 360 and
	 * 365 in fetchData.
	 */
	private RowList filters = new RowList();
	private RowList filterItems = new RowList();
    private CachedDataRequest requestManager;
    
    private Context context;
	
    /**
     * Builds two date filter definitions from resource strings, so resources must be set first.
     * Clearing first keeps the list at exactly two entries.
     */
    private void initFilters()
    {
		ParamMap myFilter;
		// Filtro per data
		myFilter = new ParamMap();
		myFilter.putPairsReversed(resources.getString(R.string.filter_type_date), "Title", "Date", "Type", "EMPTY", "Value", "DateRange1", "Footer", "DatePicker", "Keyboard");
		filterItems.clear();
		filterItems.add(myFilter);
		// Filtro per data odierna
		myFilter = new ParamMap();
		myFilter.putPairsReversed(resources.getString(R.string.filter_no_date), "Title", "Date", "Type", "TODAY", "Value", "DateRange2", "Footer", "DatePicker", "Keyboard");
		filterItems.add(myFilter);
    }
	
	
    /** Handles responses for request from the 'requestManager' object */
    private Handler responseHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Error test: ResponseErrCode neither "" nor "0", or ResponseParseType 0 (&& binds
            // before ||). A null code also takes the error branch.
            Bundle mybundle = msg.getData();
        	// Check response for data
        	if (!("".equals(mybundle.getString("ResponseErrCode")))
                	&& (!"0".equals(mybundle.getString("ResponseErrCode")))
                 			|| mybundle.getInt("ResponseParseType") == 0) {
        		LoadingIndicator.hide();
            } else if (!"".equals(mybundle.getString("ResponseData"))) {
                // Receiving data: dispatch to preferred view
                int requestType = mybundle.getInt("RequestType");
                // Both the unfiltered (360) and filtered (365) replies reload the list. Other
                // types leave the indicator as it is.
                switch (requestType) {
                	case 360:
                	case 365:
                		loadItems(mybundle.getString("ResponseData"), mybundle.getInt("ResponseParseType"));
                		break;
                	default:
                		break;
                }
            } else {
            	LoadingIndicator.hide();
            }
        }
    };
    
	/** Handles file download request from the 'requestManager' object */
    private Handler fileHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Uses the same error test as responseHandler. Request 250 hides the indicator first
            // and then opens the viewer when a file exists or bytes arrived.
            Bundle mybundle = msg.getData();
            if (!("".equals(mybundle.getString("ResponseErrCode")))
                	&& (!"0".equals(mybundle.getString("ResponseErrCode")))
                 			|| mybundle.getInt("ResponseParseType") == 0) {
              	LoadingIndicator.hide();
            } else if (!"".equals(mybundle.getString("ResponseData"))) {
                // Receiving data and calling view
                int requestType = mybundle.getInt("RequestType");
                Intent myIntent = null;
                switch (requestType) {
                	case 120:
                		loadItems(mybundle.getString("ResponseData"), mybundle.getInt("ResponseParseType"));
                		break;
                	case 250:
                		LoadingIndicator.hide();
                		if (mybundle.getBoolean("FileExists", false) || mybundle.containsKey("DataByteArray")) {
                			myIntent = new Intent(context, ViewPdfPlugActivity.class);
                			// Unlike a flag, the downloaded bytes themselves are passed on.
                			// FileToOpen is added whenever the FileName key exists, even when its
                			// value is empty.
                			if (mybundle.containsKey("DataByteArray"))  myIntent.putExtra("DataByteArray", mybundle.getByteArray("DataByteArray"));
                			if (mybundle.containsKey("FileName"))  myIntent.putExtra("FileToOpen", mybundle.getString("FileName"));
                			ViewMyPlannerActivity.this.startActivity(myIntent);
                		}
                		break;
                    default:
                        break;
                }
            } else {
            	LoadingIndicator.hide();
            }
        }
	};
    
	/** Fetches the list content for the current instance */
    private void fetchData() {
    	// Make sure session details are available
    	if (!LoginPrefs.restoreSession(context)) {
    		// Without a session, login opens with code 1000 and nothing is fetched; onResume
    		// retries when this screen is shown again.
    		startActivityForResult(new Intent(this, ViewLoginActivity.class), 1000);
    		return;
    	}
    	// No filters means the full list is requested (360, empty parameters, myplanner.xml).
    	// Otherwise the joined filter values are sent as request 365 with myplannertemp.xml.
    	if (filters.isEmpty()) {
    		// Hide any previous progress indicator
	        LoadingIndicator.hide();
	        // Send the actual request
	        requestManager.setHandler(responseHandler);
	        requestManager.showProgress(resources.getString(R.string.progress_text));
	        requestManager.setXmlRequest(360, "myPlanner", "", true, "myplanner.xml", "MyPlanner", 
	         		true, 1130, 1110, true);
	        requestManager.onFinish();
	        requestManager.execute();
    	} else {
    		// Hide any previous progress indicator
	        LoadingIndicator.hide();
    		// Filter values joined with "|", so ["a","b"] becomes "a|b".
    		String tempFileToLoad = filters.joinWith("|");
	        // Send the actual request
	        requestManager.setHandler(responseHandler);
	        requestManager.showProgress(resources.getString(R.string.progress_text));
	        requestManager.setXmlRequest(365, "myPlanner", tempFileToLoad, true, "myplannertemp.xml", "MyPlanner", 
	         		true, 1130, 1120, false);
	        requestManager.onFinish();
	        requestManager.execute();
    	}
        }
    
	/** Opens the list item at the given position, called on item click */
    public void openItem(int indexItem) {
    	// Opens ViewMenuActivity only when the row has a Menu value and its nested
    	// ParserXmlDictionary has one too. Parse type 200 marks sourceXml as raw Menu content.
    	ParamMap myItem = adapter.getItem(indexItem);
    	ParamMap parseItem = null;
	    if (myItem.hasValue("Menu")) {
	    	if (myItem.hasValue("ParserXmlDictionary")) {
	    		parseItem = (ParamMap)myItem.get("ParserXmlDictionary");
		    	if (parseItem.hasValue("Menu")) {
			        Intent myIntent = new Intent(getApplicationContext(), ViewMenuActivity.class);
			        myIntent.putExtra("ResponseParseType", 200);
				    myIntent.putExtra("sourceXml", parseItem.getString("Menu"));
			        myIntent.putExtra("setTitle", myItem.getString("Title"));
			        startActivity(myIntent);
		    	}
	    	}
	    }
	}
    
    /** Item 0 opens the filter screen on the date filters of initFilters; its answer comes back as 7001 */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Only one item is added, with id 0, which is the one onOptionsItemSelected handles.
        menu.add(0, 0, 1, resources.getString(R.string.label_filter)).setIcon(R.drawable.ic_menu_filter);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The filter screen gets the definitions as a map list, and its answer returns as 7001.
        if (item.getItemId() == 0) {
            Intent intent = new Intent(getApplicationContext(), ViewFilterActivity.class);
            intent.putStringArrayListExtra("DataSourceOriginal", filterItems.toMapList());
            startActivityForResult(intent, 7001);
        }
        // Returns false even when the filter screen was opened.
        return false;
    }

    /** Loads the current items list from the given response data and type */
    private void loadItems(String myresponseData, int responseDataType) {
    	// Parsing runs before the list is touched, so a reply that fails to parse keeps the
    	// current rows.
    	XmlResponseParser xmlResponseParser = new XmlResponseParser(context, myresponseData, responseDataType, false);
    	// The reply has been handled, so progress is no longer shown
    	LoadingIndicator.hide();
    	if (xmlResponseParser.isDataLoaded()) {
    		ParamMap myRow = new ParamMap();
    		// A reply without items leaves the list empty
    		items = new RowList();
    		adapter.replaceItems(items);
    		// Check if valid data is available
    		myRow = xmlResponseParser.getValues();
    		if (myRow.hasValue("itemsArrayDict")) {
    			// Hide progress because we have recognized items
	            LoadingIndicator.hide();
    			// items and the adapter share the parsed RowList.
    			items = (RowList)myRow.get("itemsArrayDict");
            	adapter.replaceItems(items);
    		} 
        }
    }
    
    /** Assumed to be the first function being called during Activity creation */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initialise view components
        setContentView(R.layout.list_myplanner);
    	// The title is the app name followed by the planner label from resources.
    	setTitle("MyPayRoll - " + this.getResources().getString(R.string.application_name_app_drawer));
        // Set context for reuse
        context = this;
        // Initialise Resources
        resources = getResources();
        
        // Filter definitions must exist before the filter menu item can pass them on.
        initFilters();
        
        // Init CachedDataRequest
        requestManager = new CachedDataRequest();
        requestManager.setContext(this);
        requestManager.setResources(getResources());
        requestManager.setHandler(responseHandler);
        requestManager.onProgress(500);
        
        // Initialise list according to items
        adapter = new PlannerItemAdapter();
        // Starts on the empty list; rows arrive through onResume, fetchData and loadItems.
        adapter.replaceItems(items);
        // assign adapter to list via base class
        setListAdapter(adapter);
        // initialise other layout objects
        ListView lv = getListView();
        lv.setTextFilterEnabled(true);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	@Override
            public void onItemClick(AdapterView<?> parent, View view, int indexItem, long id) {
        		// Only selectable rows open their item
        		PlannerViewHolder myContent = new PlannerViewHolder();
        		// The tag is the holder attached by getView, so the freshly built holder is
        		// discarded.
        		myContent = (PlannerViewHolder)view.getTag();
        		if (myContent.selectable) {
        			openItem(indexItem);
        		}
            }
        });
    }
    
    /**
     * Produces only two row kinds: type 1 for entries and type 2 for group titles.
     */
    private class PlannerItemAdapter extends SelectableListAdapter {
        private LayoutInflater inflater;

        public PlannerItemAdapter() {
            // Cache the LayoutInflate to avoid asking for a new one each time
            inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getViewTypeCount() {
           return 3;
        }

        @Override
        public int getItemViewType(int position) {
        	int myItemViewType;
			// Group titles appear only while the adapter is filtered and the row carries the group
			// header key. Every other row is an entry cell.
			if (this.isFiltered() && getItem(position).containsKey(RowList.groupHeaderKey)) {
				myItemViewType = 2;
			} else {
				myItemViewType = 1;
			}
            return myItemViewType; 
            }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	PlannerViewHolder holder;
            int type = getItemViewType(position);
			ParamMap myItem = getItem(position);
 			
            // Inflates and builds a holder only when no view is recycled. A recycled view already
            // carries a holder for its own type.
            if (convertView == null) {
            	holder = new PlannerViewHolder();
            	switch(type) {
                	case 1 :
                        convertView = inflater.inflate(R.layout.list_myplanner_cell, null);
                        holder.titleView = (TextView)convertView.findViewById(R.id.myplannerTitle);
                        holder.textView = (TextView)convertView.findViewById(R.id.myplannerText);
                        break;
                	case 2 : // Type cell with group title
                        convertView = inflater.inflate(R.layout.list_cell_type, null);
                        if (position != 0) {
                            // Group titles other than the topmost get 50 px of top padding.
                            convertView.setPadding(0, 50, 0, 0);
                        }
                        holder.titleView = (TextView)convertView.findViewById(R.id.cellTypeText);
                        break;
                	default: 
                		break;
                 }
          		convertView.setTag(holder);
            } else {
            	holder = (PlannerViewHolder)convertView.getTag();
            }
           	holder.item = myItem;
          	holder.viewType = type;
            switch(type) {
             	case 1 :
             		// The title line is the Date and Description values separated by a space, and
             		// the body is Text.
             		holder.titleView.setText(myItem.getString("Date") + " " +myItem.getString("Description"));
             		holder.textView.setText(myItem.getString("Text"));
             		// Entry rows are not selectable, so taps on them are ignored by the click
             		// listener.
             		holder.selectable = false;
            	    break;
            	case 2 :
                    // Two leading spaces indent the group name inside its title cell.
                    holder.titleView.setText("  " + myItem.getString("GroupName"));
                    holder.selectable = false;
                	break;
                default: 
                	break;
        	}
            // Return the view
            return convertView;
        }
    }
 	@Override
 	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
 		super.onActivityResult(requestCode, resultCode, data);
 		
 		switch(requestCode) {
 		// filters is cleared even on cancel and a fetch follows. A cancelled filter screen
 		// therefore reloads the unfiltered list through request 360.
 		case 7001 : // Filter
 			filters.clear();
 			if (resultCode == RESULT_OK) {
 			    // User has submitted and selected filter criteria
 			    Bundle filtersBundle = data.getExtras();
 			    ArrayList<String> filtersArray = filtersBundle.getStringArrayList("Values");
 			    // On RESULT_OK the reply's Values string list becomes the new filter values.
 			    filters.addObjects(filtersArray.toArray());
 			}
 	  		fetchData();
 			break;
 		default:
 			break;
 		}
 	}
 	
 	@Override
     protected void onDestroy() {
 		// Stops the request manager before the activity is torn down.
 		requestManager.stop();
         super.onDestroy();
     }
 	
 	@Override
     public void onResume() {   
 		// Session expiry is checked before the session is restored below.
 		AppSettings.checkSessionExpired();
         super.onResume();
     	// Make sure session details are available
         if (!LoginPrefs.restoreSession(this)) {
         	startActivityForResult(new Intent(this, ViewLoginActivity.class), 1000);
         } else if (items.isEmpty()) {
         	fetchData();
         }
     }
}
