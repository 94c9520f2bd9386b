/*
 * Shows the contracts list fetched from an online service and opens a selected contract as a PDF.
 * onCreate sets up one shared CachedDataRequest and a ContractsAdapter. onResume either sends the
 * user to login or, when no rows are loaded yet, calls requestContracts, whose XML reply reaches
 * contractsHandler and is parsed by populateContracts into items and the adapter. Tapping a
 * selectable row calls openContract, which points the same request manager at pdfHandler and
 * starts a file download; a received file is passed to ViewPdfPlugActivity. The Filter menu item
 * opens ViewFilterActivity with filterSections, and its result replaces filterValues before the
 * list is requested again.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class ViewContractsActivity extends ListActivity 
{
	private Context activityContext;
	private CachedDataRequest requestManager;
	private ContractsAdapter contractsAdapter;		
	Resources resources;
	
	/**
	 * Rows from the last parsed reply; onResume only requests data while this is empty, so a
	 * loaded list is kept when the activity comes back to the front.
	 */
	private RowList items = new RowList();
	/**
	 * Strings returned by the filter screen; requestContracts joins them with "|" and also passes
	 * whether the list is empty.
	 */
	private RowList filterValues = new RowList();
	private RowList filterSections = new RowList();
	
    /**
     * Handles replies to the list request. A reply counts only when its error code is "" or "0"
     * and its parse type is non-zero; a missing error code gives null from Bundle.getString, so it
     * fails both tests and just dismisses the indicator.
     */
    private Handler contractsHandler = new Handler() 
    {
    	@Override
    	public void handleMessage(Message msg) 
    	{
        	// ON MAIN THREAD
    		Bundle bundle = msg.getData();
    		int responseIntParse = bundle.getInt("ResponseParseType");

    		if( ("".equals(bundle.getString("ResponseErrCode")) || "0".equals(bundle.getString("ResponseErrCode")))
    			&& responseIntParse != 0 )
    		{
        		// no resp err cod

	    		if( "".equals(bundle.getString("ResponseData")) )
	    		{
    				// no data
	    	
	        		LoadingIndicator.dismiss();
	    		}
        		else if( bundle.getInt("RequestType") == 410 )
        		{
        			// handle response data
        			populateContracts(bundle.getString("ResponseData"), responseIntParse);
        		}
        	}
        	else
        	{
        		LoadingIndicator.dismiss();
        	}
    	}
    };

    
    /**
     * Handles replies once openContract has switched the request manager here, using the same
     * acceptance test as contractsHandler; type 120 refills the list and type 250 is the file
     * download.
     */
    private Handler pdfHandler = new Handler() 
    {
    	@Override
    	public void handleMessage(Message msg) 
    	{
        	// ON MAIN THREAD
    		Bundle bundle = msg.getData();
    		int responseIntParse = bundle.getInt("ResponseParseType");

       		if( ("".equals(bundle.getString("ResponseErrCode")) || "0".equals(bundle.getString("ResponseErrCode")))
    			&& responseIntParse != 0 )
    		{
        		// no resp err cod

	    		if( "".equals(bundle.getString("ResponseData")) )
	    		{
    				// no data
	    	
	        		LoadingIndicator.dismiss();
	    		}
        		else if( bundle.getInt("RequestType") == 120 )
        		{
        			// handle response data
        			populateContracts(bundle.getString("ResponseData"), responseIntParse);
        		}
        		else if( bundle.getInt("RequestType") == 250 )
        		{
	    	    	// The indicator is dismissed before the file check, so it is hidden even when
	    	    	// nothing is opened.
	    	    	LoadingIndicator.dismiss();
	    	    	// if file was downloaded, display it
	    	    	if( bundle.getBoolean("FileExists", false) || bundle.containsKey("DataByteArray") )
	    	    	{
	        	    	Intent intent = new Intent(activityContext, ViewPdfPlugActivity.class);
	        	    	// HasByteArray is forwarded only as a flag, and FileToOpen is set only for
	        	    	// a present, non-empty file name.
	        	    	if(bundle.containsKey("HasByteArray"))
	        	    		intent.putExtra("HasByteArray", true);
	        	    	if(bundle.containsKey("FileName")  && ! "".equals(bundle.getString("FileName")))
	        	    		intent.putExtra("FileToOpen", bundle.getString("FileName"));
	    				startActivity(intent);		        	    		
	    	    	}
        		}
        	}
        	else
        	{
        		LoadingIndicator.dismiss();
        	}
    	}
    };
    
        
    
    /**
     * Creates filter structure data
     */
    private void buildFilterSections()
    {
    	// EMPTY DATE SECTION
	    ParamMap emptyRow = new ParamMap();
	    emptyRow.putPairsReversed(
	    	resources.getString(R.string.action_filter_empty),
	    	"Title", "Date",
	    	"Type", "EMPTY",
	    	"Value", "DateRange1",
	    	"Footer", "DatePicker",
	    	"Keyboard");
	    
    	// TODAY DATE SECTION
	    ParamMap todayRow = new ParamMap();
	    todayRow.putPairsReversed(
	    	resources.getString(R.string.action_filter_date_today),
	    	"Title", "Date",
	    	"Type", "TODAY",
	    	"Value", "DateRange2",
	    	"Footer", "DatePicker",
	    	"Keyboard");
    	
	    // Clearing first means repeated calls leave exactly the two date sections.
	    filterSections.clear();
	    filterSections.add(emptyRow);
	    filterSections.add(todayRow);
    }
    

    
    /**
     * Parses the XML reply; only when parsing succeeds and the values hold itemsArrayDict are
     * items replaced and the indicator dismissed, otherwise nothing changes and the indicator
     * stays up.
     */
    private void populateContracts(String dataValue, int parseType)
    {
	    XmlResponseParser parser = new XmlResponseParser(activityContext, dataValue, parseType, false);
	
	    if( parser.isDataLoaded() )
	    {
	    	ParamMap valuesOnly = parser.getValues();
	    		    	
	        if(valuesOnly.hasValue("itemsArrayDict"))
	        {
	        	LoadingIndicator.dismiss();
	        	
	        	items = (RowList)valuesOnly.get("itemsArrayDict");
	        		        	
	        	// Rows go to the adapter in filtered form keyed on "Group"; header rows are drawn
	        	// only while the adapter reports itself filtered.
	        	contractsAdapter.replaceFilteredItems(items, "Group");
	        }
	    }
    }
    
    
    /**
     * Without a restored session this opens the login screen instead of sending the request.
     */
    private void requestContracts()
    {
        if( ! LoginPrefs.restoreSession(activityContext) )
        {
        	// login to online service
    		Intent i = new Intent(this, ViewLoginActivity.class);
    		startActivityForResult(i, 1000);
        }
        else
        {
    		AppSettings.getSessionId();

    		LoadingIndicator.dismiss();
    			
    		// The handler is reset here because openContract may have left pdfHandler in place;
    		// that handler does not parse type 410, so the list reply would go unused.
    		requestManager.setHandler(contractsHandler);
    		requestManager.showProgress(resources.getString(R.string.alert_activity_initializing));
    			
    		// Type 410 must match the check in contractsHandler; the filter string and its
    		// emptiness flag come from filterValues.
    		requestManager.setXmlRequest( 
    				410, 
    				"contracts", 
    				filterValues.joinWith("|"),
    				filterValues.isEmpty(),
    				"contracts.xml",
    				"Anagrafiche",
    				true,
    				1410,
    				1400,
    				false);
    			
    		requestManager.onFinish();    			
    		requestManager.execute();
        }
    }
    
    /**
     * Only rows whose Action is "getContract" start a download; any other row is ignored. The
     * index is the list position, which the click listener only passes for selectable rows.
     */
    public void openContract(int index)
    {
    	ParamMap item = contractsAdapter.getItem(index);
    	
    	if( "getContract".equals( item.getString("Action") ) )
    	{
	    	requestManager.setHandler(pdfHandler);
	    	requestManager.showProgress(resources.getString(R.string.alert_activity_initializing));
	    	
	    	// Type 250 is the branch pdfHandler uses to open the file; name, extension, title and
	    	// parameters all come from the tapped row.
	    	requestManager.setFileRequest( 
	    			250, 
	    			item.getString("Action"), 
	    			item.getString("Params"), 
	    			true,
	    			"",
	    			"",
	    			false,
	        		890,
	        		890, 
	        		false,
	        		item.getString("FileName"),
	        		item.getString("FileExtension"),
	        		item.getString("Title") );
	
	    	requestManager.onFinish();    			
	    	
	    	requestManager.execute();
    	}
    }
    
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the filter screen's result (request 7001) is handled here.
        if( requestCode == 7001 )
        {
        	// The filter is cleared even when the screen is cancelled, so a cancel reloads the
        	// unfiltered list.
        	filterValues.clear();
        	if (resultCode == RESULT_OK) 
        	{
            	// Relies on a RESULT_OK intent carrying extras with a "Values" list.
            	ArrayList<String> returnValues = data.getExtras().getStringArrayList("Values");
            	
                filterValues.addObjects(returnValues.toArray());
        	}

        	requestContracts();    
        }
    }
    
        
    /**
     * Called when the activity is first created.
     * Sets up the views, the request manager and the list adapter.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.view_contracts);
        
        activityContext = this;
        resources = getResources();
                        
        setTitle("MyPayRoll - " + resources.getString(R.string.main_menu_contracts));
        
        // Must run after resources is set, since the sections read string resources.
        buildFilterSections();
        
        // Manage requests
        requestManager = new CachedDataRequest();
        requestManager.setContext(activityContext);
        requestManager.setResources(getResources());
        requestManager.setHandler(contractsHandler);
        requestManager.onProgress(500);
        
        // populate adapter
        contractsAdapter = new ContractsAdapter();
        // The adapter starts with the empty items list; rows arrive after onResume triggers the
        // first request.
        contractsAdapter.replaceItems(items);
        this.setListAdapter(contractsAdapter);
        
        
        ListView lv = getListView();
        lv.setTextFilterEnabled(true);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
        	// on click
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
            {
            	ViewHolder viewHolder = new ViewHolder();
            	viewHolder = (ViewHolder) view.getTag();
            	// selectable is set in getView: true for contract rows, false for group headers,
            	// so tapping a header does nothing.
            	if( viewHolder.selectable )
            	{
                    openContract( position );
            	}
           }
        });
        
        
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        super.onCreateOptionsMenu(menu);
        //Create the menu items
        MenuItem m1 = menu.add(0, 0, 1, "Filter");
        m1.setIcon(R.drawable.icon_filter);
        MenuItem m2 = menu.add(0, 1, 2, "Menu");
        m2.setIcon(R.drawable.icon_menu);
        MenuItem m3 = menu.add(0,2,3,"Impostazioni");
        m3.setIcon(R.drawable.icon_settings);
        
        return true;
    }

    @Override
    protected void onDestroy()
    {
    	// Stops the shared request manager before the activity is torn down.
    	requestManager.stop();
    	
    	super.onDestroy();
    }
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        if( item.getItemId() == 0)
        {
        	Intent i = new Intent( getApplicationContext(), ViewFilterActivity.class);
        	
        	// The filter sections are sent as a string list via toMapList, and the result returns
        	// as request 7001.
        	i.putStringArrayListExtra("DataSourceOriginal",  filterSections.toMapList());
            
        	startActivityForResult(i, 7001);
        }
        
        // Returns false in every case, including after the filter screen is started.
        return false;
    }    
    
    
    @Override
    public void onResume()
    {
    	// Session expiry is checked before the session is restored below.
    	AppSettings.checkSessionExpired();
         
    	super.onResume();
        
        if( ! LoginPrefs.restoreSession(this) )
        {
        	// login to online service
    		Intent i = new Intent(this, ViewLoginActivity.class);
    		startActivityForResult(i, 1000);
        }
        else
        { 
			if( items.isEmpty() )
			{
				requestContracts();
			}
        }
    }

    
	/**
	 * Stores values in row parameters
	 */
	public static class ViewHolder 
	{
		public ParamMap item;
		/**
		 * Set per row in getView and read by the click listener to decide whether the row opens a
		 * contract.
		 */
		public boolean selectable;
		public int viewType;

	    public TextView dateView;
	    public TextView titleView;
	    public ImageView iconView;	    
	}
		    		    
	
	
	/**
	 * Adapter that displays the contract rows, with group headers when filtered.
	 */
	private class ContractsAdapter extends SelectableListAdapter 
	{
		private LayoutInflater inflater;
		
		public ContractsAdapter()
		{
			inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
			
				
        /**
         * View types must stay below this count; getItemViewType only returns 1 and 2.
         */
        @Override
        public int getViewTypeCount() 
        {
            // declare total number of row types
            return 3;
        }

        /**
         * Type 1 is a contract row; type 2 is a group header, possible only while the list is
         * filtered.
         */
        @Override
        public int getItemViewType(int position) 
        {
        	int type = 1;
        	               
        	// group header rows only appear in filtered lists
        	if( isFiltered() && getItem(position).containsKey(RowList.groupHeaderKey) )
        		type = 2;
        	
            return type;
        }
        
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
            int viewType = getItemViewType(position);
            ParamMap item = getItem(position);
	        
	        ViewHolder holder;

	        // A new view is inflated only when none is recycled; ListView recycles per view type,
	        // so a reused view already carries a holder built for the same type.
	        if (convertView == null) 
	        {

	        	holder = new ViewHolder();
		    	
	            switch (viewType) 
	            {
		            case 1:
		                // contract row
		            	convertView = inflater.inflate(R.layout.view_filter_list_item, null);
			            holder.dateView = (TextView) convertView.findViewById(R.id.label1);
			            holder.titleView = (TextView) convertView.findViewById(R.id.text1);
			            holder.iconView = (ImageView) convertView.findViewById(R.id.image1);
			            
		                break;
		                
		            case 2:
		                // group header row
		            	convertView = inflater.inflate(R.layout.view_user_list_item_phantom, null);
		            	
		            	// Every header except the one at the very top gets 50 pixels of space
		            	// above it.
		            	if(position != 0)
		            		convertView.setPadding( 0, 50, 0, 0);
		            	
			            holder.dateView = (TextView) convertView.findViewById(R.id.description);
		                break;
		                
		            default:
		                break;
	            }
	            
	            convertView.setTag(holder);
	        } 
	        else 
	        {
	            holder = (ViewHolder) convertView.getTag();
	        }

            holder.item = item;
            holder.viewType = viewType;


            switch (viewType) 
            {
	            case 1:
	            {
		            holder.dateView.setText(item.getString("Date"));
		            holder.titleView.setText(item.getString("Title"));
			        
		            // The icon name is built from the lower-cased "Image" value, e.g. "PDF" gives
		            // "cell_menu_icon_pdf"; getIdentifier returns 0 when no such drawable exists.
		            String imgName = "cell_menu_icon_" + item.getString("Image").toLowerCase();

		            
		            holder.iconView.setImageResource(getResources().getIdentifier(imgName, "drawable", "it.renvemex.MyPayRoll"));	            
		            
	            	holder.selectable = true;
	
		                break;
	            }
	            
	            case 2:
	            {
	            	// Group names are indented with two leading spaces.
	            	holder.dateView.setText("  " + item.getString("GroupName"));
	            	
	            	holder.selectable = false;
	            	
	                break;
	            }
             }
	        

            return convertView;
        }

    }
	
	
}
