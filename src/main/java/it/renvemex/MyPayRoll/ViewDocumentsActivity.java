/*
 * Shows a list screen of documents or pay slips that it loads through CachedDataRequest, with
 * filtering and file opening. onCreate picks the view type, cache files and request codes from the
 * "ViewType" extra. onResume then calls loadDocuments, whose response reaches messageHandler and
 * replaces the adapter rows. The options menu opens ViewFilterActivity with request code 7001. The
 * values it returns are kept in filterValues and trigger a filtered reload. Tapping a row goes
 * through openItem, which opens a download browser directly or requests the file so that
 * messageFileHandler can launch a PDF or web viewer.
 */
package it.renvemex.MyPayRoll;

import app.data.request.AlertUtils;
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

public class ViewDocumentsActivity extends ListActivity {
	
	/**
	 * Set to this activity in onCreate and used as the context for parsers, alerts and the viewer
	 * intents started from the handlers.
	 */
	Context context;
	Resources res;
	
	DocumentAdapter adapter;
	
	CachedDataRequest cachedDataRequest;
	
	/**
	 * These three codes are set together per view type in onCreate and passed to setXmlRequest.
	 * mainRequestCode is sent with every list request, loadRequestCode with the unfiltered load
	 * and updateRequestCode with the filtered load.
	 */
	private int mainRequestCode;
	private int loadRequestCode;
	private int updateRequestCode;
	
	private String title;
	
	/**
	 * Holds the rows currently shown. It starts empty, so the first onResume triggers a load, and
	 * it is replaced whole by handleDocumentsResponse.
	 */
	private RowList documents = new RowList();
	/**
	 * Holds the values returned by the filter screen. An empty list makes loadDocuments send the
	 * unfiltered request 260 instead of the filtered request 270.
	 */
	private RowList filterValues = new RowList();
	/**
	 * Holds the field descriptors sent to ViewFilterActivity as "DataSourceOriginal". setupFilters
	 * fills it for documents, and openFilterScreen overwrites it with a single picker for pay
	 * slips.
	 */
	private RowList filterList = new RowList();
	/**
	 * Caches the options fetched by request 131, so later menu taps open the filter screen without
	 * asking the server again.
	 */
	private RowList voiceList = new RowList();
	
	private String viewType;
	/**
	 * Name of the cache file for the unfiltered load. tempFileName is the one used when filter
	 * values are applied.
	 */
	private String fileName;
	private String tempFileName;
	
	private String folder;
	
	/**
	 * True only for the "busteDyn" view type. It adds "DYNAMIC" to the unfiltered request, forces
	 * the blank icon on rows, and lets rows with a Url open the download browser.
	 */
	private boolean dynamicMode = false;
	
	/**
	 * Receives the list and filter-option responses started by loadDocuments and
	 * onOptionsItemSelected.
	 */
	private Handler messageHandler = new Handler() {
		@Override public void handleMessage(Message msg) {
			
        	Bundle bundle = msg.getData();
        	
        	// Goes on only when the error code is empty or "0" and a parse type is set. Any other
        	// response just removes the loading indicator.
        	if ( ("".equals(bundle.getString("ResponseErrCode")) || "0".equals(bundle.getString("ResponseErrCode"))) &&
        		 ( bundle.getInt("ResponseParseType") != 0 )
        	   )
        	{
		    			    			    
				String xmlData = bundle.getString("ResponseData");
				int ResponseParseType = bundle.getInt("ResponseParseType");
				
		    	// An empty payload has nothing to parse, so the indicator is hidden here instead
		    	// of in a response handler.
		    	if ("".equals(xmlData)) {
		    		LoadingIndicator.hide();
		    	}
		    	else {
		    		// Both the unfiltered request (260) and the filtered request (270) return the
		    		// same row format, so they share one parser.
		    		if ( (bundle.getInt("RequestType") == 260) ||
		    			 (bundle.getInt("RequestType") == 270) ) {
		    			handleDocumentsResponse(xmlData, ResponseParseType);
		    		}
		    		if (bundle.getInt("RequestType") == 131) {
		    			handleVoicesResponse(xmlData, ResponseParseType);
		    		}
		    	}
		    	
        	}
        	else
        	{
        		LoadingIndicator.hide();
        	}
		}			
	};
	
	/**
	 * Receives the file requests made by openItem, with type 251 for PDF and 252 for HTML files.
	 * It also accepts 260 list responses, because the shared request object keeps whichever
	 * handler was set last.
	 */
	private Handler messageFileHandler = new Handler() {
		@Override public void handleMessage(Message msg) {
			
        	Bundle bundle = msg.getData();
        	
        	if ( ("".equals(bundle.getString("ResponseErrCode")) || "0".equals(bundle.getString("ResponseErrCode"))) &&
        		 ( bundle.getInt("ResponseParseType") != 0 )
        	   )
        	{
		    			    			    
				String xmlData = bundle.getString("ResponseData");
				int ResponseParseType = bundle.getInt("ResponseParseType");

		    	if ("".equals(xmlData)) {
		    		LoadingIndicator.hide();
		    	}
		    	else {
		    		if (bundle.getInt("RequestType") == 260) {
		    			handleDocumentsResponse(xmlData, ResponseParseType);
		    		}
		    		else if (bundle.getInt("RequestType") == 251) {
		    			LoadingIndicator.hide();
		    			
		    			// A viewer is opened only when the file exists or its bytes came back in
		    			// the bundle. Otherwise the indicator is simply hidden.
		    			if ((bundle.getBoolean("FileExists", false)) || (bundle.containsKey("DataByteArray")))
		    			{
		    				// For type 251 the PDF viewer starts only when the reported extension
		    				// is "pdf" in any letter case. Any other extension opens nothing.
		    				if ((bundle.containsKey("FileExtension")) && ("pdf".equals(bundle.getString("FileExtension").toLowerCase())))
		    				{	    				
				    			Intent ViewWebBrowser = new Intent(context, ViewPdfPlugActivity.class);
				    			
				    			// Passes the byte-array flag and the non-empty file name on, so
				    			// the viewer can tell where to read the content from.
				    			if (bundle.containsKey("HasByteArray")) {
				    				ViewWebBrowser.putExtra("HasByteArray", true);
				    			}
				    			
				    			if ((bundle.containsKey("FileName")) && (!"".equals(bundle.getString("FileName")))) {
				    				ViewWebBrowser.putExtra("FileToOpen", bundle.getString("FileName"));
				    			}
				  
				    			startActivity(ViewWebBrowser);
				    			
		    				}
		    			}
			    		
		    		}
		    		else if (bundle.getInt("RequestType") == 252) {
		    			LoadingIndicator.hide();
		    			
		    			if ((bundle.getBoolean("FileExists", false)) || (bundle.containsKey("DataByteArray")))
		    			{
				    			// Type 252 comes only from htm or html rows, so the web browser
				    			// activity is used without checking the extension again.
				    			Intent ViewWebBrowser = new Intent(context, ViewWebBrowserActivity.class);
				    			if (bundle.containsKey("HasByteArray")) {
				    				ViewWebBrowser.putExtra("HasByteArray", true);
				    			}
				    			if ((bundle.containsKey("FileName")) && (!"".equals(bundle.getString("FileName")))) {
				    				ViewWebBrowser.putExtra("FileToOpen", bundle.getString("FileName"));
				    			}
				    			
				    			startActivity(ViewWebBrowser);
		    			}
			    		
		    		}
		    	}
		    	
        	}
        	else
        	{
        		LoadingIndicator.hide();
        	}
		}			
	};
	
	/**
	 * Fills filterList for the documents view with four fields: a Text entry, a Switch and two
	 * Date entries that bound a range, one starting "EMPTY" and one "TODAY". Pay slips start with
	 * no fields, because their only field is built from server data in openFilterScreen. A null
	 * viewType leaves the list untouched.
	 */
	private void setupFilters() {
		
		if ("documents".equals(viewType))
		{
			
			ParamMap filter1 = new ParamMap();
			filter1.putPairsReversed(
					  res.getString(R.string.filter_document_criteria1),
					  "Title", "Text",
					  "Type", "",
					  "Value", "Default",
					  "Keyboard");
			ParamMap filter2 = new ParamMap();
			filter2.putPairsReversed(
					  res.getString(R.string.filter_document_criteria2),
					  "Title", "Switch",
					  "Type", "false",
					  "Value", "None",
					  "Keyboard");
			ParamMap filter3 = new ParamMap();
			filter3.putPairsReversed(
					  res.getString(R.string.filter_from),
					  "Title", "Date",
					  "Type", "EMPTY",
					  "Value", "DateRange1",
					  "Footer", "DatePicker",
					  "Keyboard");
			ParamMap filter4 = new ParamMap();
			filter4.putPairsReversed(
					  res.getString(R.string.filter_to),
					  "Title", "Date",
					  "Type", "TODAY",
					  "Value", "DateRange2",
					  "Footer", "DatePicker",
					  "Keyboard");
	
			filterList.clear();
			filterList.add(filter1);
			filterList.add(filter2);
			filterList.add(filter3);
			filterList.add(filter4);
			
		}
		else if ("payRollSlips".equals(viewType))
		{
			
		    filterList.clear();
			
		}
		
	}
	
	/**
	 * Replaces the shown rows only when the parsed values contain "itemsArrayDict". Storing them
	 * in documents also stops onResume from reloading once the list has arrived.
	 */
	private void handleDocumentsResponse(String xmlData, int ResponseParseType) {
    	// Response parse
  		XmlResponseParser xmlParser = new XmlResponseParser(context, xmlData, ResponseParseType, false);
        // Check response values
  		if (xmlParser.isDataLoaded())
  		{
  			
			ParamMap documentParams = xmlParser.getValues();
	        
			if (documentParams.hasValue("itemsArrayDict"))
			{
					
				LoadingIndicator.hide();			
					
				documents = (RowList) documentParams.get("itemsArrayDict");
					
				adapter.replaceItems(documents);
				
			}
			
  		}
	}
	
	/**
	 * Clears the cached options first and opens the filter screen only when the response holds an
	 * "itemsArrayDict" list.
	 */
	private void handleVoicesResponse(String xmlData, int ResponseParseType) {
    	// Response parse
  		XmlResponseParser xmlParser = new XmlResponseParser(context, xmlData, ResponseParseType, false);
        // Check response values
  		if (xmlParser.isDataLoaded())
  		{
  			
			ParamMap logoutParams = xmlParser.getValues();
	        
			voiceList.clear();
			
			if (logoutParams.hasValue("itemsArrayDict"))
			{
					
				voiceList = (RowList) logoutParams.get("itemsArrayDict");
				
				openFilterScreen();
					
			}
			
  		}
	}
	
	/**
	 * Builds one picker field from voiceList and starts ViewFilterActivity with it. The first
	 * entry supplies the default shown description and key. For example, entries (K1, "Base") and
	 * (K2, "Extra") give a default of "Base" with key K1, and both entries travel to the filter
	 * screen.
	 */
	private void openFilterScreen()
	{
		String DefaultValue = "";
		String DefaultKey = "";
		String KVParray = "";
		
		for (int index = 0; index < voiceList.count(); index++)
		{
			ParamMap paramMap = (ParamMap) voiceList.get(index);
			if (index == 0) { // default value
				DefaultValue = paramMap.getString("Description");
				DefaultKey = paramMap.getString("Key");
			}
			else {
				KVParray = KVParray + "\u00A7"; // separator
			}
			KVParray = KVParray + paramMap.getString("Key") + "$" + paramMap.getString("Description");
		}
		
		ParamMap filter5 = new ParamMap();
		filter5.putPairsReversed(
				  DefaultValue,
				  "Title", "PickerKVP",
				  "Type", DefaultKey,
				  "Value", "None",
				  "Keyboard");
		filter5.put("KVParray", "KVParray1");
        
        // The pay-slip filter screen gets only this one picker, so any previous descriptors are
        // discarded.
        filterList.clear();
        filterList.add(filter5);
        
        Intent filter = new Intent(getApplicationContext(), ViewFilterActivity.class);
        filter.putExtra("setTitle", title.toString());
        filter.putStringArrayListExtra("DataSourceOriginal", filterList.toMapList());
        filter.putStringArrayListExtra("KVParray1", voiceList.toMapList());
        // Request code 7001 sends the chosen values back through onActivityResult.
        startActivityForResult(filter, 7001);
		
	}
	
	/**
	 * Checks the session again, because onActivityResult can call this without passing through
	 * onResume.
	 */
	private void loadDocuments() {
		
		boolean logged = LoginPrefs.restoreSession(context);
		if (!logged) {
        	Intent login = new Intent(this, ViewLoginActivity.class);
            startActivityForResult(login, 1000);
            return;
        }
		
		String appVersion = AppSettings.getSessionId();
		String updateFilter = "";
		"".equals(appVersion);
		
		String loadValues;
		// Without filter values, the full list is requested as type 260 into fileName, and in
		// dynamic mode "DYNAMIC" is added. With filter values, type 270 is sent with the values
		// joined by "|" into tempFileName. For example, ["abc", "true"] becomes "abc|true", and
		// for documents "abc|true|".
		if (filterValues.isEmpty()) {
			
			if (dynamicMode)
				updateFilter = "DYNAMIC";
				
			cachedDataRequest.setHandler(messageHandler);
			cachedDataRequest.showProgress(res.getString(R.string.dialogHeaderLoading));
			cachedDataRequest.setXmlRequest(260, viewType, updateFilter, true, fileName, folder, true, mainRequestCode, loadRequestCode, true);
			cachedDataRequest.onFinish();
			cachedDataRequest.execute();				
		}
		else {
			LoadingIndicator.hide();
			
			loadValues = filterValues.joinWith("|");
			// I also add the separator for null parameter
			if ("documents".equals(viewType))
				loadValues = loadValues + "|";
			
			cachedDataRequest.setHandler(messageHandler);
			cachedDataRequest.showProgress(res.getString(R.string.dialogHeaderLoading));
			cachedDataRequest.setXmlRequest(270, viewType, loadValues, true, tempFileName, folder, true, mainRequestCode, updateRequestCode, false);
			cachedDataRequest.onFinish();
			cachedDataRequest.execute();
		}
		
	}
	
	/**
	 * Copies the row's Url, Title, Action, Params, FileName and FileExtension into the download
	 * browser intent, along with the localized back-button caption.
	 */
	private void openDownloadBrowser(ParamMap paramMap) {
	
		Intent ViewWebBrowserIntent = new Intent(getApplicationContext(), ViewWebBrowserWithFileDownloaderActivity.class);
		ViewWebBrowserIntent.putExtra("Url", paramMap.getString("Url"));
		ViewWebBrowserIntent.putExtra("setTextTitle", paramMap.getString("Title"));
		ViewWebBrowserIntent.putExtra("Action", paramMap.getString("Action"));
		ViewWebBrowserIntent.putExtra("Params", paramMap.getString("Params"));
		ViewWebBrowserIntent.putExtra("FileName", paramMap.getString("FileName"));
		ViewWebBrowserIntent.putExtra("FileExtension", paramMap.getString("FileExtension"));
		String backButtonCaption = getResources().getString(R.string.footer_back);
		ViewWebBrowserIntent.putExtra("backButtonCaption", backButtonCaption);
		startActivity(ViewWebBrowserIntent);
		
	}
	
	/**
	 * Acts only on rows whose Action is getPayRollSlip, getDocument or getAltro. Rows with any
	 * other action are ignored without notice.
	 */
	public void openItem(int position) {
		
		ParamMap paramMap = adapter.getItem(position);
		
		if (("getPayRollSlip".equals(paramMap.getString("Action"))) ||
			("getDocument".equals(paramMap.getString("Action"))) ||
			("getAltro".equals(paramMap.getString("Action"))))
		{
			// In dynamic mode a row with a non-empty Url goes straight to the download browser and
			// skips the file request.
			if (dynamicMode && (!"".equals(paramMap.getString("Url"))))
			{
				openDownloadBrowser(paramMap);
			}
			else if (("pdf".equals(paramMap.getString("FileExtension").toLowerCase()))
				|| ("htm".equals(paramMap.getString("FileExtension").toLowerCase()))
				|| ("html".equals(paramMap.getString("FileExtension").toLowerCase())))	
			{
				
				// Anything starting with "htm" covers both htm and html, so those use 252 and the
				// web viewer, while pdf uses 251. For example, "HTML" lowercases to "html" and
				// gives 252.
				int RequestTypeID = paramMap.getString("FileExtension").toLowerCase().startsWith("htm") ?
						252 :
						251;
				// Switches the shared request to messageFileHandler, because the type 251 and 252
				// branches exist only there.
				cachedDataRequest.setHandler(messageFileHandler);
				cachedDataRequest.showProgress(res.getString(R.string.dialogHeaderLoading));
				cachedDataRequest.setFileRequest(RequestTypeID, paramMap.getString("Action"), paramMap.getString("Params"), true, "", "", false, 890, 890, false, paramMap.getString("FileName"), paramMap.getString("FileExtension"), paramMap.getString("Title"));
				cachedDataRequest.onFinish();
				cachedDataRequest.execute();
				
			}
			else {
					
					// Extensions other than pdf, htm and html get an alert and no request.
					AlertUtils.show(context, getResources().getString(R.string.view_comingsoon).toString(), 
												  getResources().getString(R.string.doc_disabled).toString());
			}
		}
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == 7001) {
			
			// Filter values are cleared whatever the result. If the user cancels, the reload below
			// falls back to the unfiltered request 260.
			filterValues.clear();
			
 			if (resultCode == RESULT_OK) {
 				
 				Bundle extras = data.getExtras(); 		
 				ArrayList<String> values;
 						
 				values = extras.getStringArrayList("Values");
 				// The returned "Values" list replaces the filter values in the order the filter
 				// screen sent them, which is the order joined into the 270 request.
 				filterValues.addObjects(values.toArray());
 				
 			}
 			
 			loadDocuments();
	         
		}
		
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_view);
        
        // Serves as the title until a recognized ViewType adds a section suffix. Both
        // openFilterScreen and the filter menu pass it to the filter screen.
        title = "MyPayRoll";
        setTitle(title);
        
        context = this;
        res = getResources();
        
        // Retrieve extras
	    Bundle parameters = getIntent().getExtras();
	    
	    // Without extras or a "ViewType" key, viewType stays null. setupFilters then adds nothing
	    // and the filter menu item does nothing.
	    if (parameters != null)
	        if (parameters.containsKey("ViewType")) {
	        	
	        	if ("documents".equals(parameters.getString("ViewType"))) {
	        		
	        		viewType = "documents";
	        		folder = "Anagrafiche";
	        		fileName = "documents.xml";
	        		tempFileName = "documentstemp.xml";
	        		mainRequestCode = 910;
	        		loadRequestCode = 900;
	        		updateRequestCode = 901;
	        		
	            	title = "MyPayRoll" + " - " + getResources().getText(R.string.title_menu_documents);
	                setTitle(title);
	                
	        	}
	        	else if ("busteDyn".equals(parameters.getString("ViewType"))) {
	        		
	        		// "busteDyn" shares the payRollSlips view type with plain slips but uses its
	        		// own cache files and request codes and turns on dynamic mode.
	        		viewType = "payRollSlips";
	        		folder = "Anagrafiche";
	        		fileName = "bustedyn.xml";
	        		tempFileName = "bustedyntemp.xml";
	        		mainRequestCode = 611;
	        		loadRequestCode = 602;
	        		updateRequestCode = 603;
	        		dynamicMode = true;
	        		
	            	title = "MyPayRoll" + " - " + getResources().getText(R.string.title_menu_slips);
	                setTitle(title);
	        	}
	        	else {
	        		viewType = "payRollSlips";
	        		folder = "Anagrafiche";
	        		fileName = "buste.xml";
	        		tempFileName = "bustetemp.xml";
	        		mainRequestCode = 610;
	        		loadRequestCode = 600;
	        		updateRequestCode = 601;

	            	title = "MyPayRoll" + " - " + getResources().getText(R.string.title_menu_slips);
	                setTitle(title);	        		
	        	}
	        	
	        }
        
	  	setupFilters();
        
		cachedDataRequest = new CachedDataRequest();
		cachedDataRequest.setContext(this);
		cachedDataRequest.setResources(getResources());
		cachedDataRequest.setHandler(messageHandler);
		// The shared request object is set up once here. Each later call only swaps the handler
		// and request details before execute.
		cachedDataRequest.onProgress(500);
		
        adapter = new DocumentAdapter();
        // The adapter starts with the empty documents list, and rows appear once onResume's load
        // is answered.
        adapter.replaceItems(documents);
        setListAdapter(adapter);
        
        ListView listView = getListView();
        listView.setTextFilterEnabled(true);       
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            	ViewHolder holder = new ViewHolder();
            	
            	// The tag holds the ViewHolder set in getView. Group headers are marked not
            	// selectable, so only regular rows reach openItem.
            	holder = (ViewHolder) v.getTag();
        		if (holder.selectable)
        		{
            			openItem(position);
        		}
            }
        });

    }
    
    //********************************************************
    // Event recall methods:
    //********************************************************
	@Override
	protected void onDestroy() {
		// Stops any running request when the activity is destroyed.
		cachedDataRequest.stop();
		super.onDestroy();
	}
    
	//****************************************************************
	// Navigation
	//****************************************************************	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		// Adds the single item, id 0, that onOptionsItemSelected treats as the filter command.
		menu.add(0, 0, 1, res.getString(R.string.footer_filterconfig)).setIcon(R.drawable.ic_menu_manage);
		
		return true;
	}

	@Override
	public void onResume() { // onResume
		
			// The session expiry is checked before restoreSession, so the login decision below
			// uses the current state.
			AppSettings.checkSessionExpired();
			
			super.onResume();
	        
	        boolean logged = LoginPrefs.restoreSession(this);
	        
	        if (!logged) {
	        	Intent login = new Intent(this, ViewLoginActivity.class);
	            startActivityForResult(login, 1000);    
	        }
	        else {
		        
		        // Loads only while no rows are held. Returning from a viewer or the login screen
		        // with rows already loaded does not fetch again.
		        if (documents.isEmpty())
		        	loadDocuments();
	        	
	        }
        
	}
	
    /**
     *  Menu Item click
     */	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    
		if (item.getItemId() == 0)
		{
		

			if ("documents".equals(viewType))
			{
			
			   	Intent filter = new Intent(getApplicationContext(), ViewFilterActivity.class);
		        filter.putExtra("setTitle", title.toString());
		        filter.putStringArrayListExtra("DataSourceOriginal", filterList.toMapList());
		        startActivityForResult(filter, 7001);			
			}
			else if ("payRollSlips".equals(viewType))
			{
				// Pay-slip options come from the server the first time as request 131 "voicesPay".
				// handleVoicesResponse then opens the screen, and later taps reuse voiceList.
				if (voiceList.toArray().length > 0)
				{
					openFilterScreen();
				}
				else {
					
		        	cachedDataRequest.setHandler(messageHandler);
		        	cachedDataRequest.showProgress(res.getString(R.string.dialogHeaderLoading));
		        	cachedDataRequest.setXmlRequest(131, "voicesPay", "", false, "voicesPay.xml", folder, true, 605, 605, false);
		        	cachedDataRequest.onFinish();
		        	cachedDataRequest.execute();
					
				}
			}
		
		}
	    
	    // Returns false whether or not the item was handled.
	    return false;
	}
    
	
    // custom ListAdapter
    private class DocumentAdapter extends SelectableListAdapter {
    	
        private LayoutInflater inflater;

        public DocumentAdapter() {
            super();
            // Cache the LayoutInflate to avoid asking for a new one each time.
            inflater = (LayoutInflater)ViewDocumentsActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        
        @Override
        public int getViewTypeCount() {
        	// Two layouts are used, plain rows (0) and group headers (1). This lets the list
        	// recycle each kind only for rows of the same kind.
        	return 2;
        }
        
        @Override
        public int getItemViewType(int position) {
        	// Headers count as type 1 only while the adapter reports a filtered state and the row
        	// carries RowList.groupHeaderKey. Otherwise even a header row is laid out as a plain
        	// row.
        	if (isFiltered() && (getItem(position).containsKey(RowList.groupHeaderKey)))
        		return 1;
        	else
        		return 0;
        }
        
        // Re-use the old view if passed in.
        // Create new views as needed.
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            
            View v = null;
            ViewHolder holder = null;
            
            int type = getItemViewType(position);
            ParamMap documentMap = getItem(position);

            // check to see if we have created a view for this row before
            if (convertView == null) {
            	
                // Cache the holder to avoid asking for child views each time.
                holder = new ViewHolder();
                
                switch(type)
                {
                  case 0:
                      
	                  v = inflater.inflate(R.layout.list_view_item, null);
	      	          holder.titleView = (TextView)v.findViewById(R.id.documents_item_title);
	      	          holder.subtitleView = (TextView)v.findViewById(R.id.documents_item_subtitle);
	      	          holder.iconView = (ImageView)v.findViewById(R.id.documents_item_icon);
	      	          // Associate holder to returned View (convert) to avoid asking for caches twice or 10 times!!
	      	          v.setTag(holder);
	      	          
                  break;
                  case 1:

                      v = inflater.inflate(R.layout.list_view_grouptitle_item, null);
                      // Every header except the one at position 0 gets 50 pixels of top padding to
                      // separate it from the group above. This happens only when the view is
                      // inflated.
                      if (position != 0)
                    	  v.setPadding(0,50,0,0);
                      
	                  holder.titleView = (TextView)v.findViewById(R.id.group_header_title);
	                  // Associate holder to returned View (convert) to avoid asking for caches twice or 10 times!!
	                  v.setTag(holder);
	      	          
              	  break;
              	  default:
              	  break;
                	  
                }
                
            }
            else {
                // A recycled view already has its holder in the tag from inflation, so only the
                // data fields below need refreshing.
                holder = ((ViewHolder)convertView.getTag());
                v = convertView;
            }
            
            holder.item = documentMap;
            holder.viewType = type;
            
            switch(type)
            {
              case 0:
            	  
	            holder.titleView.setText(documentMap.getString("Title"));
	            holder.subtitleView.setText(documentMap.getString("SubTitle"));
	            // The icon name comes from the row's Image value in lower case. For example, "PDF"
	            // gives "cell_menu_icon_pdf", and dynamic mode always uses "cell_menu_icon_none".
	            // getIdentifier returns 0 when no drawable has that name.
	            String iconName = "cell_menu_icon_" + documentMap.getString("Image").toLowerCase();
	            
	            if (dynamicMode)
	            	iconName = "cell_menu_icon_none";
	            
		        holder.iconView.setImageResource(
		        getResources().getIdentifier(iconName, "drawable", "it.renvemex.MyPayRoll"));
		        
		        holder.selectable = true;
            	  
              break;
              case 1:
            	  
            	// Headers show GroupName with two leading spaces and are marked not selectable, so
            	// taps on them are ignored.
            	holder.titleView.setText("  " + documentMap.getString("GroupName"));
            	holder.selectable = false;
            	  
          	  break;
          	  default:
          	  break;
            	  
            }

            return v;
            
        }
        
    }

    /**
     * Stored as each row view's tag. selectable tells the click listener whether the row may open.
     * item and viewType record the row data and layout type last bound to the view.
     */
    public static class ViewHolder
    {
    	public ParamMap item;
    	public boolean selectable;
        public TextView titleView;
        public TextView subtitleView;
        public ImageView iconView;
        public int viewType;
    }

}
