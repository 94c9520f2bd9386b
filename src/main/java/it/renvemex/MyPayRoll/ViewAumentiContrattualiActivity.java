/*
 * Shows contractual pay increments as a list that is fetched from the server and drawn with four
 * row layouts. onCreate builds the two filter sections, sets up the shared CachedDataRequest with
 * the handler and attaches the adapter. onResume then either opens the login screen or, while no
 * rows are held, calls loadData. The handler's reply reaches parseItems, which swaps the adapter's
 * rows. The Filter menu item opens ViewFilterActivity with the sections, and its result (request
 * code 7001) replaces filterValues and triggers a reload, so the chosen values feed the next
 * request.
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class ViewAumentiContrattualiActivity extends ListActivity {
	
	/**
	 * Holds the activity itself; loadData's session check and the response parser use it.
	 */
	private Context context;
	
	/**
	 * Assigned in onCreate before buildSections runs, because buildSections reads its label
	 * strings from here.
	 */
	Resources resources; 
	    
    /**
     * One instance serves every load of this screen and is stopped in onDestroy.
     */
    private CachedDataRequest requestManager;	
	
	private AumentiAdapter adapter;
	
    /**
     * Rows from the last successful parse. It starts empty, and onResume loads only while it is
     * empty, so coming back to the screen after data has arrived does not fetch again.
     */
    private RowList items = new RowList();
	/**
	 * Strings returned by the filter screen. loadData joins them into the request body.
	 */
	private RowList filterValues = new RowList();
	/**
	 * The two filter options handed to the filter screen: the "all" entry first, then the
	 * current-quarter entry.
	 */
	private RowList sections = new RowList();
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_increment); 
        
        context = this;
        
        resources = getResources();
        
		this.setTitle("MyPayRoll - " + resources.getString(R.string.menu_contractualincr));
	
    	// Must run after resources is set; otherwise the label lookups inside buildSections would
    	// hit a null field.
    	buildSections();
		
	    requestManager = new CachedDataRequest();
        requestManager.setContext(this);
        requestManager.setResources(getResources());
	    // The handler is set here and set again on every loadData call.
	    requestManager.setHandler(handler);
        requestManager.onProgress(500);
        
        adapter = new AumentiAdapter();
	    // The adapter starts on the empty items list, so the screen stays blank until the first
	    // reply is parsed.
	    adapter.replaceItems(items);
	    setListAdapter(adapter);
	    
	    final ListView listView = getListView();
	    listView.setTextFilterEnabled(true);
	    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    	@Override
	    	public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
	    		ViewHolder item = new ViewHolder();
	    		// The tag is the ViewHolder stored by getView. Every branch there sets selectable
	    		// to false, so onItemOpened is not reached from this list.
	    		item = (ViewHolder) view.getTag();
	    		if (item.selectable) {
	    			onItemOpened(position);
	    		}
	    	}
	    }); 
        
	}

	/**
	 * Builds two ParamMaps with putPairsReversed. They differ only in the label and in the
	 * "EMPTY"/"TODAY" and "DateRange1"/"DateRange2" strings.
	 */
	private void buildSections() {
		
		ParamMap sectionAll;
		ParamMap sectionQuarter;
		
		sectionAll = new ParamMap();
		sectionAll.putPairsReversed(resources.getString(R.string.label_all), "Title", "Date", "Type", "EMPTY", "Value", "DateRange1", "Footer", "DatePicker", "Keyboard");
		
		sectionQuarter = new ParamMap();
		sectionQuarter.putPairsReversed(resources.getString(R.string.label_current_quarter), "Title", "Date", "Type", "TODAY", "Value", "DateRange2", "Footer", "DatePicker", "Keyboard");
		
		// Clearing first keeps the list at exactly two entries, even if this method runs more than
		// once.
		sections.clear();
		
		sections.add(sectionAll);
		sections.add(sectionQuarter);
		
	}
	
	@Override
	protected void onDestroy() {
		requestManager.stop();
		super.onDestroy();
	}
	
	/**
	 * With no restored session, this opens the login screen (request code 1000) instead of
	 * fetching. Otherwise it posts request 300 with the filter values joined by "|", and caches an
	 * unfiltered answer as aumentiContrattuali.xml. The answer arrives in handler.
	 */
	private void loadData() {

		String bodyVars = ""; 
		
        // The session is checked here too because loadData is also called from onActivityResult,
        // not only from onResume.
        if (!LoginPrefs.restoreSession(this.context)) {
        	startActivityForResult(new Intent(this, ViewLoginActivity.class), 1000);
        } else {
        
        	// For example, filter values "a" and "b" give the body "a|b".
        	bodyVars = filterValues.joinWith("|");
        	
			boolean cacheExists = !"".equals(AppSettings.getSessionId()); 
			
        	LoadingIndicator.hide();
        	
        	requestManager.setHandler(handler);
		    requestManager.showProgress(resources.getString(R.string.message_please_wait));
		    // The request type 300 must match the value the handler tests before it parses the
		    // reply.
		    requestManager.setXmlRequest(300, "contractualIncr", bodyVars, filterValues.isEmpty(), "aumentiContrattuali.xml", "aumenti", true, 1000, 1005, false);
	        requestManager.onFinish();
		    requestManager.execute();	    	
        	
	    }
	    
	}

	/**
	 * A reply counts as good when ResponseErrCode is empty or "0" and ResponseParseType is
	 * non-zero. For example, code "0", parse type 1, non-empty data and RequestType 300 go to
	 * parseItems. An error code, an empty payload or any other request type only hides the
	 * indicator or is ignored, and the rows already shown stay as they are.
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
	            	if (requestType == 300) {
    					parseItems(b.getString("ResponseData"), b.getInt("ResponseParseType"));
	                }
	            }
        	} else {
        		// error
        		LoadingIndicator.hide();
        	}
        }
    }; 
    
    /**
     * Rows are replaced only when the parsed values contain itemsArrayDict. Otherwise the old list
     * stays as it is. The loading indicator is hidden in both cases.
     */
    private void parseItems(String response, int parseType) {

		XmlResponseParser parser;
		ParamMap values;
		RowList items;
	
		// The parser is given the same parse type that the handler read from the message bundle.
		parser = new XmlResponseParser(context, response, parseType, false);
		LoadingIndicator.hide();
		if (parser.isDataLoaded()) {
			values = new ParamMap();
			values = parser.getValues();
			if (values.hasValue("itemsArrayDict")) {
        		LoadingIndicator.hide();
				// Assigns both the local variable and the field, so a later onResume sees the
				// stored rows and does not reload.
				items = this.items = (RowList)values.get("itemsArrayDict");
    			adapter.replaceItems(items);
			}
		}
		
	}

    /**
     * Picks a layout by row position. Positions 0 and 1 use the current-salary header (type 0),
     * position 2 uses the increment header (type 1), and later rows use type 2. When the list is
     * filtered, rows carrying RowList.groupHeaderKey become type 3 group headers. getViewTypeCount
     * returns 4 so that every value 0 to 3 can be recycled.
     */
    private class AumentiAdapter extends SelectableListAdapter {

		private LayoutInflater inflater;

		public AumentiAdapter() {
			super();
			inflater = (LayoutInflater)ViewAumentiContrattualiActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getViewTypeCount() {
			return 4;
		}
	    
	    public int getItemViewType(int pos) {
	    	if (isFiltered()) {
	    		ParamMap item = getItem(pos);
	    		if (item.containsKey(RowList.groupHeaderKey)) {
	    			return 3;
	    		}
	    	}
			// Worked examples: pos 0 gives 0, pos 2 gives 1, pos 5 gives 2. Non-header rows in a
			// filtered list are still typed by their raw index.
			return pos < 2 ? 0 : pos == 2 ? 1 : 2;
	    }
	    
		public View getView(int position, View convertView, ViewGroup parent) {
	    	ViewHolder viewHolder;
	    	int viewType = getItemViewType(position);
	    	ParamMap item = getItem(position);
			// The list only hands back a convertView of the same view type, so a reused view
			// already carries the matching ViewHolder. Layouts are inflated and fields looked up
			// only for new views.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				switch(viewType) {
				case 0:
					convertView = inflater.inflate(R.layout.list_item_salary_header_current, null);
					viewHolder.titleView = (TextView)convertView.findViewById(R.id.label_item_salary_title);
					viewHolder.value1View = (TextView)convertView.findViewById(R.id.label_item_salary_currentmonth_1);
					break;
				case 1:
					convertView = inflater.inflate(R.layout.list_item_increment_header, null);
					viewHolder.titleView = (TextView)convertView.findViewById(R.id.label_item_increment_start_title);
					viewHolder.value1View = (TextView)convertView.findViewById(R.id.label_item_increment_start_value1);
					viewHolder.diff1View = (TextView)convertView.findViewById(R.id.label_item_increment_start_diff1);
					break;
				case 2:
					convertView = inflater.inflate(R.layout.list_item_increment, null);
					viewHolder.titleView = (TextView)convertView.findViewById(R.id.label_item_increment_title);
					viewHolder.value1View = (TextView)convertView.findViewById(R.id.label_item_increment_value1);
					viewHolder.totalView = (TextView)convertView.findViewById(R.id.label_item_increment_total);
					viewHolder.diff1View = (TextView)convertView.findViewById(R.id.label_item_increment_diff1);
					viewHolder.diffTotalView = (TextView)convertView.findViewById(R.id.label_item_increment_difftotal);
					viewHolder.value1ViewSecond = (TextView)convertView.findViewById(R.id.label_item_increment_value1_2);
					viewHolder.totalValueView = (TextView)convertView.findViewById(R.id.label_item_increment_total_2);
					break;
				case 3:
					convertView = inflater.inflate(R.layout.list_header_simple, null);
					if (position != 0) {
						// Adds a 50-pixel gap above every group header except one at the top of
						// the list.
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
			case 0:
				// Type 0 rows show "Key" as the title and "Description" as the value.
				viewHolder.titleView.setText(item.getString("Key"));
				viewHolder.value1View.setText(item.getString("Description"));
				viewHolder.selectable = false;
				break;
			case 1:
				viewHolder.titleView.setText(item.getString("Data"));
				viewHolder.value1View.setText(item.getString("Value1"));
				// In the increment header, the "Total" field is shown in the diff1 slot.
				viewHolder.diff1View.setText(item.getString("Total"));
				viewHolder.selectable = false;
				break;
			case 2:
				viewHolder.titleView.setText(item.getString("Data"));
				// An empty Diff1 moves Value1 into the second value view and blanks the first
				// value and diff views. Otherwise the reverse happens. Both branches write every
				// view because a recycled row may still hold the previous row's text.
				if ("".equals(item.getString("Diff1"))) {
					viewHolder.value1View.setText("");
					viewHolder.diff1View.setText("");
					viewHolder.value1ViewSecond.setText(item.getString("Value1"));
				} else {
					viewHolder.value1View.setText(item.getString("Value1"));
					viewHolder.diff1View.setText(item.getString("Diff1"));
					viewHolder.value1ViewSecond.setText("");
					// The sign prefix picks the colour: "+12,50" is dark green, "-3,00" is red,
					// and anything else is black. The colour is set on every bind because recycled
					// views keep their last colour.
					if (item.getString("Diff1").startsWith("+")) {
						viewHolder.diff1View.setTextColor(Color.rgb(0, 102, 0));
					} else if (item.getString("Diff1").startsWith("-")) {
						viewHolder.diff1View.setTextColor(Color.RED);
					} else {
						viewHolder.diff1View.setTextColor(Color.BLACK);
					}
				}
				// Applies the same empty/non-empty switch and sign colouring to Total and
				// DiffTotal.
				if ("".equals(item.getString("DiffTotal"))) {
					viewHolder.totalView.setText("");
					viewHolder.diffTotalView.setText("");
					viewHolder.totalValueView.setText(item.getString("Total"));
				} else {
					viewHolder.totalView.setText(item.getString("Total"));
					viewHolder.diffTotalView.setText(item.getString("DiffTotal"));
					viewHolder.totalValueView.setText("");
					if (item.getString("DiffTotal").startsWith("+")) {
						viewHolder.diffTotalView.setTextColor(Color.rgb(0, 102, 0));
					} else if (item.getString("DiffTotal").startsWith("-")) {
						viewHolder.diffTotalView.setTextColor(Color.RED);
					} else {
						viewHolder.diffTotalView.setTextColor(Color.BLACK);
					}
				}
				viewHolder.selectable = false;
				break;
			case 3:
				// The two leading spaces indent the group name in the header.
				viewHolder.titleView.setText("  " + item.getString("GroupName"));
				viewHolder.selectable = false;
				break;
			}
	    	
			return convertView;
		}

	}    
    
	/**
	 * Has an empty body; the click listener only calls it for selectable rows.
	 */
	public void onItemOpened(int position) {
		
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // Only the filter result (7001) is handled here; the login screen's code 1000 leads to no
	    // action.
	    switch (requestCode) {
	    case 7001:
	    	// Cleared before the result code is checked, so a cancelled filter screen reloads with
	    	// no filter at all.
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
		// Runs before super.onResume and before the session is restored below.
		AppSettings.checkSessionExpired();
		super.onResume();
        if (!LoginPrefs.restoreSession(this)) {
        	startActivityForResult(new Intent(this, ViewLoginActivity.class), 1000);
        } else {
        	if (items.isEmpty()) {
            	loadData();
        	}
        }
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Item ids 0, 1 and 2; onOptionsItemSelected acts only on id 0.
        menu.add(0, 0, 1, "Filter").setIcon(R.drawable.ic_menu_filter);
        menu.add(0, 1, 2, "Menu").setIcon(R.drawable.ic_menu_mainmenu);
        menu.add(0, 2, 3, "Impostazioni").setIcon(R.drawable.ic_menu_preferences);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	if (item.getItemId() == 0) {
    		Intent intent = null;
    		intent = new Intent(getApplicationContext(), ViewFilterActivity.class);
    		// The filter screen receives the sections and reports back under request code 7001.
    		intent.putStringArrayListExtra("DataSourceOriginal", sections.toMapList());
			startActivityForResult(intent, 7001);
    	}
    	// Returns false for every item, including the handled Filter item.
    	return false;
    }
    
    /**
     * Per-row state kept as the row view's tag. item and viewType are rewritten on every bind, and
     * selectable decides whether a click is passed on.
     */
    static public class ViewHolder {
    	public ParamMap item;
    	public TextView titleView;
		public TextView value1View;
		public TextView diff1View;
		public TextView totalView;
		public TextView diffTotalView;
		public TextView value1ViewSecond;
		public TextView totalValueView;
		public int viewType;
		public boolean selectable;
	}
    
}
