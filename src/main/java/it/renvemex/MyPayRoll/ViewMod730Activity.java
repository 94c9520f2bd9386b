/*
 * Shows a list of rows fetched from the server as XML, and lets the user open a row's menu or
 * download its document. onCreate builds the filter definitions, the CachedDataRequest and the
 * adapter. onResume starts fetchData when a session can be restored and no rows are loaded yet;
 * otherwise it opens the login screen. List replies reach responseHandler, which passes them to
 * loadItems to refill the adapter, while document downloads started by openItem reach fileHandler,
 * which opens ViewPdfPlugActivity. The filter menu item opens ViewFilterActivity with code 7001,
 * and onActivityResult stores the chosen values in filters and fetches again.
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

public class ViewMod730Activity extends ListActivity {
	
	/**
	 * Per-row state that getView stores as the row view's tag. The click listener reads selectable
	 * from it to decide whether openItem runs. Group header rows (type 2) set only typeView, so
	 * the other TextViews stay null for them.
	 */
	public static class ViewHolder {
		public ParamMap item;
		public int viewType;
		public boolean selectable;
		public TextView typeView;
		public TextView dateView;
		public TextView holdView;
		public TextView refundView;
		public TextView finalView;
	}
	
	Resources resources;
	
	private ItemAdapter adapter;
	/**
	 * Rows currently shown. onResume fetches only while this is empty, and loadItems swaps in the
	 * parsed RowList, which the adapter then shares.
	 */
	private RowList items = new RowList();
	/**
	 * Values chosen on the filter screen. fetchData joins them with "|". They are cleared on every
	 * 7001 result, so a cancelled filter screen means no filter.
	 */
	private RowList filters = new RowList();
	/**
	 * Filter definitions handed to ViewFilterActivity as a map list. initFilters builds them.
	 */
	private RowList filterItems = new RowList();
    private CachedDataRequest requestManager;
    
    private Context context;
	
    /**
     * Needs resources to be set already, which is why onCreate calls it after getResources.
     * Clearing filterItems before the first add means any call leaves exactly two definitions.
     */
    private void initFilters()
    {
		ParamMap myFilter;
		// Filtro per data
		myFilter = new ParamMap();
		// The two definitions differ only in their resource string and in the EMPTY/TODAY and
		// DateRange1/DateRange2 literals. All other pairs are the same.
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
            // The error branch runs when ResponseErrCode is neither "" nor "0", or when
            // ResponseParseType is 0, because && binds tighter than ||. For example, code "0" with
            // parse type 0 still only hides the indicator. A missing code (null) also counts as an
            // error, since neither equals() matches null.
            Bundle mybundle = msg.getData();
        	// Check response for data
        	if (!("".equals(mybundle.getString("ResponseErrCode")))
                	&& (!"0".equals(mybundle.getString("ResponseErrCode")))
                 			|| mybundle.getInt("ResponseParseType") == 0) {
        		LoadingIndicator.hide();
            } else if (!"".equals(mybundle.getString("ResponseData"))) {
                // Receiving data: dispatch to preferred view
                int requestType = mybundle.getInt("RequestType");
                // Only request 290, the one fetchData sends, reloads the list. Any other type
                // falls through without hiding the progress indicator here.
                switch (requestType) {
                	case 290:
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
            // Uses the same error test as responseHandler. Only the success paths differ: 120
            // reloads the list and 250 opens a downloaded document.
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
                		// The viewer starts only when the bundle reports an existing file or
                		// carries a byte array; otherwise nothing is opened.
                		if (mybundle.getBoolean("FileExists", false) || mybundle.containsKey("DataByteArray")) {
                			myIntent = new Intent(context, ViewPdfPlugActivity.class);
                			// Only a HasByteArray flag is forwarded here, not the bytes
                			// themselves. FileToOpen is added only when FileName is present and
                			// non-empty.
                			if (mybundle.containsKey("HasByteArray"))  myIntent.putExtra("HasByteArray", true);
                			if (mybundle.containsKey("FileName") && !"".equals(mybundle.getString("FileName")))  myIntent.putExtra("FileToOpen", mybundle.getString("FileName"));
                			ViewMod730Activity.this.startActivity(myIntent);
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
    		// Without a session, the login screen opens with code 1000 and no request is sent.
    		// onActivityResult ignores 1000, so loading resumes through onResume when this
    		// activity is shown again.
    		startActivityForResult(new Intent(this, ViewLoginActivity.class), 1000);
    		return;
    	}
		// Hide any previous progress indicator
        LoadingIndicator.hide();
        // Send the actual request
        requestManager.setHandler(responseHandler);
        // The handler is set back to responseHandler because openItem may have left fileHandler in
        // place. Without this, the list reply would go to the file path.
        requestManager.showProgress(resources.getString(R.string.progress_text));
        // Request code 290 is the value responseHandler matches. The parameter string is the
        // filter values joined by "|", so ["a","b"] gives "a|b", and the fourth argument is true
        // only when no filter is set.
        requestManager.setXmlRequest(290, "mod730", filters.joinWith("|"), filters.isEmpty(), "mod730.xml", "mod730", 
         		true, 980, 970, false);
        requestManager.onFinish();
        requestManager.execute();
        }
    
	/** Opens the list item at the given position, called on item click */
    public void openItem(int indexItem) {
    	// Either opens a submenu or starts a download. Rows with a Menu value open
    	// ViewMenuActivity, but only when the nested ParserXmlDictionary also has a Menu. Rows
    	// whose Action is one of the three listed names start a file request, and any other row
    	// does nothing.
    	ParamMap myItem = adapter.getItem(indexItem);
    	ParamMap parseItem = null;
	    if (myItem.hasValue("Menu")) {
	    	if (myItem.hasValue("ParserXmlDictionary")) {
	    		parseItem = (ParamMap)myItem.get("ParserXmlDictionary");
		    	if (parseItem.hasValue("Menu")) {
			        Intent myIntent = new Intent(getApplicationContext(), ViewMenuActivity.class);
			        // Parse type 200 tells ViewMenuActivity that sourceXml holds the raw Menu
			        // content.
			        myIntent.putExtra("ResponseParseType", 200);
				    myIntent.putExtra("sourceXml", parseItem.getString("Menu"));
			        myIntent.putExtra("setTitle", myItem.getString("Title"));
			        startActivity(myIntent);
		    	}
	    	}
	    } else if ("getPayRollSlip".equals(myItem.getString("Action"))
	    				|| "getDocument".equals(myItem.getString("Action"))
	    				|| "getAltro".equals(myItem.getString("Action"))) {
	    	// Send the actual request
	        requestManager.setHandler(fileHandler);
	        // The handler switches to fileHandler so the reply is handled as request 250. It stays
	        // set until fetchData restores responseHandler.
	        requestManager.showProgress(resources.getString(R.string.progress_text));
	        requestManager.setFileRequest(250, myItem.getString("Action"), myItem.getString("Params"), true, "", "", false, 
	        											890, 890, false, 
	        											myItem.getString("FileName"), myItem.getString("FileExtension"), myItem.getString("Title"));
	        requestManager.onFinish();
	        requestManager.execute();
	    	return;
	    	}
	}
    
    /** Loads the current items list from the given response data and type */
    private void loadItems(String myresponseData, int responseDataType) {
    	// The list changes only when the reply parses and holds itemsArrayDict. Otherwise the
    	// current rows stay.
    	XmlResponseParser xmlResponseParser = new XmlResponseParser(context, myresponseData, responseDataType, false);
    	// The indicator is hidden as soon as the reply is parsed, whether or not it yields rows.
    	LoadingIndicator.hide();
    	if (xmlResponseParser.isDataLoaded()) {
    		ParamMap myRow = new ParamMap();
    		// Check if valid data is available
    		myRow = xmlResponseParser.getValues();
    		if (myRow.hasValue("itemsArrayDict")) {
    			// Hide progress because we have recognized items
	            LoadingIndicator.hide();
    			// items and the adapter now point at the same parsed RowList.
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
        setContentView(R.layout.list_mod730);
        setTitle("MyPayRoll - 730");
        // Set context for reuse
        context = this;
        // Initialise Resources
        resources = getResources();

        // Filter definitions have to exist before the filter menu item can pass them on.
        initFilters();
        
        // Init CachedDataRequest
        requestManager = new CachedDataRequest();
        requestManager.setContext(this);
        requestManager.setResources(getResources());
        requestManager.setHandler(responseHandler);
        requestManager.onProgress(500);
        
        // Initialise list according to items
        adapter = new ItemAdapter();
        // The adapter starts on the empty list; rows arrive later, through onResume, fetchData and
        // loadItems.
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
        		ViewHolder myContent = new ViewHolder();
        		// The tag is always the holder that getView attached, so the new ViewHolder above
        		// is just replaced.
        		myContent = (ViewHolder)view.getTag();
        		if (myContent.selectable) {
        			openItem(indexItem);
        		}
            }
        });
    }
    
    /**
     * Serves three row kinds: type 0 for the first row (header layout), type 1 for data cells, and
     * type 2 for group titles. Reporting the types lets ListView recycle each layout only for rows
     * of the same kind.
     */
    private class ItemAdapter extends SelectableListAdapter {
        private LayoutInflater inflater;

        public ItemAdapter() {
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
			// The group check comes first, so a group header at position 0 still gets type 2.
			// Group headers only occur while the adapter is filtered.
			if (this.isFiltered() && getItem(position).containsKey(RowList.groupHeaderKey)) {
				myItemViewType = 2;
			} else if (position == 0) {
				myItemViewType = 0;
			} else {
				myItemViewType = 1;
			}
            return myItemViewType; 
            }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            int type = getItemViewType(position);
			ParamMap myItem = getItem(position);
			
            // Views are inflated and their holder built only when nothing is recycled. A recycled
            // view already carries a holder for the same type.
            if (convertView == null) {
            	holder = new ViewHolder();
            	switch(type) {
                	case 1 :
                        convertView = inflater.inflate(R.layout.list_mod730_cell, null);
                        holder.typeView = (TextView)convertView.findViewById(R.id.mod730cellType);
                        holder.dateView = (TextView)convertView.findViewById(R.id.mod730cellDate);
                        holder.holdView = (TextView)convertView.findViewById(R.id.mod730cellToHold);
                        holder.refundView = (TextView)convertView.findViewById(R.id.mod730cellToRefund);
                        holder.finalView = (TextView)convertView.findViewById(R.id.mod730cellFinal);
                        break;
                	case 2 : // Type cell with group title
                        convertView = inflater.inflate(R.layout.list_cell_type, null);
                        if (position != 0) {
                            // Every group title except one at the top gets 50 px of top padding to
                            // separate groups.
                            convertView.setPadding(0, 50, 0, 0);
                        }
                        holder.typeView = (TextView)convertView.findViewById(R.id.cellTypeText);
                        break;
                	default: 
                        convertView = inflater.inflate(R.layout.list_mod730_header, null);
                        holder.typeView = (TextView)convertView.findViewById(R.id.mod730headerType);
                        holder.dateView = (TextView)convertView.findViewById(R.id.mod730headerDate);
                        holder.holdView = (TextView)convertView.findViewById(R.id.mod730headerToHold);
                        holder.refundView = (TextView)convertView.findViewById(R.id.mod730headerToRefund);
                        holder.finalView = (TextView)convertView.findViewById(R.id.mod730headerFinal);
                        break;
                 }
          		convertView.setTag(holder);
            } else {
            	holder = (ViewHolder)convertView.getTag();
            }
           	holder.item = myItem;
          	holder.viewType = type;
            switch(type) {
             	case 1 :
             		holder.typeView.setText(myItem.getString("Type"));
             		holder.dateView.setText(myItem.getString("DateReceipt"));
             		holder.holdView.setText(myItem.getString("ToHold"));
             		holder.refundView.setText(myItem.getString("ToRefund"));
             		holder.finalView.setText(myItem.getString("Final"));
             		// Marks data rows as clickable; group titles set false below, so the click
             		// listener skips them.
             		holder.selectable = true;
            break;
            	case 2 :
                    holder.typeView.setText("  " + myItem.getString("GroupName"));
                    holder.selectable = false;
                	break;
                default: 
             		holder.typeView.setText(myItem.getString("Type"));
             		holder.dateView.setText(myItem.getString("DateReceipt"));
             		holder.holdView.setText(myItem.getString("ToHold"));
             		holder.refundView.setText(myItem.getString("ToRefund"));
             		holder.finalView.setText(myItem.getString("Final"));
             		holder.selectable = true;
        	}
            // Return the view
            return convertView;
        }
    }
 	@Override
 	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
 		super.onActivityResult(requestCode, resultCode, data);
 		
 		switch(requestCode) {
 		// filters is cleared even when the filter screen was cancelled, and data is fetched again
 		// either way. Cancelling therefore reloads the unfiltered list.
 		case 7001 : // Filter
 			filters.clear();
 			if (resultCode == RESULT_OK) {
 			    // User has submitted and selected filter criteria
 			    Bundle filtersBundle = data.getExtras();
 			    ArrayList<String> filtersArray = filtersBundle.getStringArrayList("Values");
 			    // On RESULT_OK the reply is expected to carry a Values string list; its entries
 			    // become the new filter values.
 			    filters.addObjects(filtersArray.toArray());
 			}
 	  		fetchData();
 			break;
 		default:
 			break;
 		}
 	}
 	
 	@Override
 	public boolean onCreateOptionsMenu(Menu menu) {
 		super.onCreateOptionsMenu(menu);
 		// Adds three items with ids 0, 1 and 2, but onOptionsItemSelected acts only on id 0.
 		menu.add(0, 0, 1, "Filter").setIcon(R.drawable.menu_filter);
 		menu.add(0, 1, 2, "Menu").setIcon(R.drawable.menu_home);
 		menu.add(0, 2, 3, "Impostazioni").setIcon(R.drawable.menu_settings);
 		return true;
 	}
 	
 	@Override
     protected void onDestroy() {
 		// Stops the request manager before the activity goes away, so replies are not handled for
 		// a destroyed screen.
 		requestManager.stop();
         super.onDestroy();
     }
 	
 	@Override
     public boolean onOptionsItemSelected(MenuItem item) {
 		boolean returnValue = false;
 	        Intent myIntent = null; 
 	        switch (item.getItemId()) {
 	            case 0: // Filters
 	            	myIntent = new Intent(getApplicationContext(),ViewFilterActivity.class);
 	            	// Opens the filter screen on the definitions from initFilters; its result
 	            	// returns through onActivityResult as 7001.
 	            	myIntent.putStringArrayListExtra("DataSourceOriginal", filterItems.toMapList());
 	                startActivityForResult(myIntent, 7001);
 	                break;
 	            default:
 	            	break;
 	        }
 	        // Returns false even after opening the filter screen.
 	        return returnValue;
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
