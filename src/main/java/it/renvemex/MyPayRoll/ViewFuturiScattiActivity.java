/*
 * Shows future increments fetched through CachedDataRequest as request 320 and lets the user
 * narrow them by a start and end date. onCreate builds the two date filter rows and an empty
 * adapter. onResume fetches when the list is empty and the session is valid, and incrementHandler
 * passes the response to parseItems, which replaces the rows. The Filter menu opens
 * ViewFilterActivity under 7001; its returned "Values" become filterValues, which are joined with
 * "|" into the next request.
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

/**
 * Lists future increments fetched as request type 320. ParamMap 0 carries the column labels; tapping a
 * later row opens its details as a key/value table.
 */
public class ViewFuturiScattiActivity extends ListActivity {

	Resources resources;
	private ScattiAdapter scattiAdapter;
	/**
	 * Last parsed rows; while empty, onResume triggers a fetch.
	 */
	private RowList scattiItems = new RowList();
	/**
	 * Per-row value strings returned by the filter screen, in filter row order: start date first,
	 * then end date. They are cleared on every return, so a discarded filter leaves this empty.
	 */
	private RowList filterValues = new RowList();
	/**
	 * Rows sent to the filter screen. They are built only in onCreate, so the filter screen always
	 * reopens with the defaults rather than the last applied values.
	 */
	private RowList filterItems = new RowList();

	private Context context;
	private CachedDataRequest requestManager;
	

	// Filter items
	private void buildDateRangeOptions() {
		filterItems.clear();
		ParamMap values = new ParamMap();
		values.putPairsReversed(resources.getString(R.string.label_start_date), "Title", "Date", "Type", "EMPTY", "Value", "DateRange1", "Footer", "DatePicker", "Keyboard");
		filterItems.add(values);
		values = new ParamMap();
		values.putPairsReversed(resources.getString(R.string.label_end_date), "Title", "Date", "Type", "TODAY", "Value", "DateRange2", "Footer", "DatePicker", "Keyboard");
		filterItems.add(values);
	}


	/**
	 * Position 0 is the label row and is ignored. For a data row, ten key/value pairs are built
	 * for n from 1 to 10; for example, n=3 pairs label row Value3 as Key with the selected row's
	 * Value3 as Value. Request 9001 gets no handling in onActivityResult.
	 */
	public void openDetails(int position) {
		if (position > 0) {
			ParamMap selected = scattiAdapter.getItem(position);
			ParamMap labels = scattiAdapter.getItem(0);
			RowList rl = new RowList();
			
			for (int n=1; n<=10; n++) {
				ParamMap values = new ParamMap();
				values.putPairsReversed(labels.getString("Value" + Integer.toString(n)), "Key", selected.getString("Value" + Integer.toString(n)), "Value");
				rl.add(values);
			}
			ArrayList<String> rlarray = rl.toMapList();
			
			final Intent intent = new Intent(getApplicationContext(), ViewKvpTableActivity.class);
			intent.putExtra("setTitle", resources.getString(R.string.label_details).toString());
			intent.putStringArrayListExtra("DataSourceOriginal", rlarray);
			startActivityForResult(intent, 9001); 
		}
	}


	/**
	 * Parses the XML response and hides the loading indicator whether or not rows arrive.
	 */
	private void parseItems(String xmlDoc, int parseType) {
		XmlResponseParser xmlParser = new XmlResponseParser(context, xmlDoc, parseType, false);
		LoadingIndicator.hide();
		// The list is replaced only when itemsArrayDict is present. Otherwise the current rows
		// are kept.
		if (xmlParser.isDataLoaded()) {
			ParamMap values = xmlParser.getValues();
			if (values.hasValue("itemsArrayDict")) {
				LoadingIndicator.hide();
				// The adapter receives the same RowList that scattiItems now refers to.
				RowList rl = (RowList) values.get("itemsArrayDict");
				scattiItems = rl;
				scattiAdapter.replaceItems(scattiItems);
			}
		}
	}


	/**
	 * For code 7001, the old filter is dropped first, so a discarded filter screen reloads
	 * unfiltered. An applied filter such as an empty start and a set end joins to "|" followed by
	 * the end date. Either result triggers a new request.
	 */
	@Override 
    protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
        super.onActivityResult(requestCode, resultCode, data); 
        if (requestCode == 7001) {
        	filterValues.clear();	
        	if (resultCode == RESULT_OK) {
            	final Bundle bundle = data.getExtras(); 
            	ArrayList<String> rowin =  bundle.getStringArrayList("Values");
       			filterValues.addObjects(rowin.toArray());
        	}
        	requestIncrements();
        }
    }


	/**
	 * resources must be set before buildDateRangeOptions, which reads string resources. The
	 * request manager is wired to incrementHandler before any fetch can start. The adapter begins
	 * with the empty list until the first response arrives.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_view_headset);

	    context = this;
		resources = getResources();
		setTitle("MyPayRoll - " + resources.getString(R.string.label_futuri_incrementi));

	    buildDateRangeOptions();
	    requestManager = new CachedDataRequest();
	    requestManager.setContext(this);
	    requestManager.setResources(getResources());
	    requestManager.setHandler(incrementHandler);
	    requestManager.onProgress(500);
	    
		scattiAdapter = new ScattiAdapter();
		scattiAdapter.replaceItems(scattiItems);
		setListAdapter(scattiAdapter);
		ListView listView = getListView();
		listView.setTextFilterEnabled(true);
		
		// Only selectable rows open details, which excludes the label row and group headers.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ScattiViewHolder vh = new ScattiViewHolder();
				vh = (ScattiViewHolder) view.getTag();
				if (vh.selectable) {
					openDetails(position);
				}
			}
		});
	}
	

	/**
	 * Adds three menu entries with ids 0 to 2; only id 0 (Filter) is handled in
	 * onOptionsItemSelected.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    super.onCreateOptionsMenu(menu);
	    menu.add(Menu.NONE, 0, 1, "Filter").setIcon(R.drawable.ic_menu_filter);    
	    menu.add(Menu.NONE, 1, 2, "Menu").setIcon(R.drawable.ic_menu_reader);    
	    menu.add(Menu.NONE, 2, 3, "Impostazioni").setIcon(R.drawable.ic_menu_settings);    
	    return true; 
	} 
	

	@Override
    protected void onDestroy() {
    	requestManager.stop();
        super.onDestroy();
	}


	/**
	 * Returns false for every item, including the handled Filter entry.
	 */
	@Override 
	public boolean onOptionsItemSelected(MenuItem item) { 
	    switch (item.getItemId()) {
	    	case 0:
				final Intent intent = new Intent(getApplicationContext(), ViewFilterActivity.class);
				intent.putStringArrayListExtra("DataSourceOriginal", filterItems.toMapList());
				startActivityForResult(intent, 7001); 
	        	break;
	    } 
	    return false; 
	} 


	/**
	 * If the session cannot be restored, login opens under code 1000. Otherwise data is fetched
	 * only while the list is empty, so returning from the details screen does not refetch. A
	 * response without rows leaves the list empty, so the next resume retries.
	 */
	public void onResume() {
		AppSettings.checkSessionExpired();
		super.onResume();
		if (!LoginPrefs.restoreSession(this)) {
			Intent intent = new Intent(this, ViewLoginActivity.class);
			startActivityForResult(intent, 1000);

		} else {
		    if (scattiItems.isEmpty()) {
				requestIncrements();		    	
		    }
		}
	}
	
	
	/**
	 * Re-checks the session because onActivityResult can call this directly. It sends request 320
	 * with the joined filter string and a flag telling whether no filter is set, then configures
	 * completion and executes.
	 */
	private void requestIncrements() {
		if (!LoginPrefs.restoreSession(context)) {
			Intent intent = new Intent(this, ViewLoginActivity.class);
			startActivityForResult(intent, 1000);		

		} else {
			AppSettings.getSessionId();
			LoadingIndicator.hide();
		    requestManager.setHandler(incrementHandler);
			requestManager.showProgress(resources.getString(R.string.label_wait));
			requestManager.setXmlRequest(320, "futureIncr", filterValues.joinWith("|"), filterValues.isEmpty(), "futuriScatti.xml", "aumenti", true, 1020, 1025, false);
		    requestManager.onFinish();
		    requestManager.execute();
		}
	}

	
    /**
     * Any ResponseErrCode other than "" or "0", or a parse type of 0, only hides the indicator.
     * Non-empty data for request 320 goes to parseItems. Non-empty data for any other request type
     * is ignored and leaves the indicator untouched, and empty data just hides it.
     */
    private Handler incrementHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	Bundle bundle = msg.getData();
        	if ((!"".equals(bundle.getString("ResponseErrCode")) && !"0".equals(bundle.getString("ResponseErrCode")))
        			|| bundle.getInt("ResponseParseType") == 0) {
        		LoadingIndicator.hide();
        	} else if (!"".equals(bundle.getString("ResponseData"))) {
            	if (bundle.getInt("RequestType") == 320) {
		            parseItems(bundle.getString("ResponseData"), bundle.getInt("ResponseParseType"));	            		
                } 
            } else {
            	LoadingIndicator.hide();
            }
        }
    };

 
    private Handler pdfHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	Bundle bundle = msg.getData();
        	if ((!"".equals(bundle.getString("ResponseErrCode")) && !"0".equals(bundle.getString("ResponseErrCode")))
        			|| bundle.getInt("ResponseParseType") == 0) {
        		LoadingIndicator.hide();
        	} else if (!"".equals(bundle.getString("ResponseData"))) {
            	if (bundle.getInt("RequestType") == 310) {
		            parseItems(bundle.getString("ResponseData"), bundle.getInt("ResponseParseType"));	            		
                } else if (bundle.getInt("RequestType") == 250) {
        		    LoadingIndicator.hide();
        		    if (bundle.getBoolean("FileExists", false) || bundle.containsKey("DataByteArray")) {
            	      Intent i = new Intent(context, ViewPdfPlugActivity.class);
            	      if (bundle.containsKey("DataByteArray")) {
            		      i.putExtra("DataByteArray", bundle.getByteArray("DataByteArray"));
            	      }
            	      if (bundle.containsKey("FileName")) {
            	    	  i.putExtra("FileToOpen", bundle.getString("FileName"));
            	      }
            	      startActivity(i);
            	    }
                } 
            } else {
            	LoadingIndicator.hide();
            }
        }
    };



    /**
     * Three cell types. ParamMap 0 always uses the label layout and is not selectable. Group headers
     * appear only while the list is filtered.
     */
    private class ScattiAdapter extends SelectableListAdapter {
		/**
		 * Must exceed the highest type index, 2, for ListView view recycling.
		 */
		public static final int VIEW_TYPE_COUNT = 3; // Tipi di celle nella lista
		public static final int TYPE_ROW_A = 0;	// cella tipo A
		public static final int TYPE_ROW_B = 1;	// cella tipo B
		public static final int TYPE_GROUP_ROW_A = 2; // cella gruppo A
		private LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	    public int getViewTypeCount() {
	        return VIEW_TYPE_COUNT;
	    }

	    public ScattiAdapter() {
	    }
	    

	    /**
	     * The header check runs first, so in filtered mode a header at position 0 gets the section
	     * layout rather than the label layout. isFiltered and getItem come from
	     * SelectableListAdapter.
	     */
	    public int getItemViewType(int position) {
	    	if (isFiltered() && (getItem(position).containsKey(RowList.groupHeaderKey))) {
	    		return TYPE_GROUP_ROW_A;
	    	} else if (position == 0) {
	    		return TYPE_ROW_A;
	    	} else {
	    		return TYPE_ROW_B;
	    	}
	    }

		/**
		 * The label row and data rows show the same four fields (Value1, Value3, Value4 and
		 * Value7) and differ only in layout and in whether they can be tapped. Section rows show
		 * GroupName indented by two spaces.
		 */
		public View getView(final int position, final View convertView, final ViewGroup parent) {
			View vConverted = null;
			ScattiViewHolder vh;
			int type = getItemViewType(position);
			ParamMap values = getItem(position);
			
			if (convertView == null) {
				vh = new ScattiViewHolder();
				
	            switch (type) {
		            case TYPE_ROW_B:
		                vConverted = inflater.inflate(R.layout.list_row_scatti_b, null);
		                vh.text1View = (TextView) vConverted.findViewById(R.id.item_text1);
		                vh.text2View = (TextView) vConverted.findViewById(R.id.item_text2);
		                vh.text3View = (TextView) vConverted.findViewById(R.id.item_text3);
		                vh.text4View = (TextView) vConverted.findViewById(R.id.item_text4);
		                break;
		            case TYPE_ROW_A:
		                vConverted = inflater.inflate(R.layout.list_row_scatti_a, null);
		                vh.text1View = (TextView) vConverted.findViewById(R.id.label1);
		                vh.text2View = (TextView) vConverted.findViewById(R.id.label2);
		                vh.text3View = (TextView) vConverted.findViewById(R.id.label3);
		                vh.text4View = (TextView) vConverted.findViewById(R.id.label4);
		                break;
		            case TYPE_GROUP_ROW_A:
		                vConverted = inflater.inflate(R.layout.list_row_section, null);
				    	// Extra top space separates every section header except the first.
				    	if (position != 0) {
				    		vConverted.setPadding(0, 50, 0, 0);
				    	}	
		                vh.text1View = (TextView) vConverted.findViewById(R.id.label);
		                break;
	            }
		        vConverted.setTag(vh);
	            
		    } else {
				vh = (ScattiViewHolder) convertView.getTag();
		    	vConverted = convertView;
		    }
			    
			vh.item = values;
			vh.viewType = type;
			boolean b = true;
            switch (type) {
            case TYPE_ROW_A:
				vh.text1View.setText(values.getString("Value1"));
            	vh.text2View.setText(values.getString("Value3"));
            	vh.text3View.setText(values.getString("Value4"));
            	vh.text4View.setText(values.getString("Value7"));
            	// The label row is not selectable.
            	b = false;
                break;
            case TYPE_ROW_B:
            	vh.text1View.setText(values.getString("Value1"));
            	vh.text2View.setText(values.getString("Value3"));
            	vh.text3View.setText(values.getString("Value4"));
            	vh.text4View.setText(values.getString("Value7"));
            	b = true;
                break;
            case TYPE_GROUP_ROW_A:
            	vh.text1View.setText("  " + values.getString("GroupName"));
            	b = false;
                break;
            }
			vh.selectable = b;

			return vConverted;
		}

	}

	
	/**
	 * Caches the four text views of a row; section rows set only text1View.
	 */
	public static class ScattiViewHolder {
		public ParamMap item;
		public boolean selectable;
		public int viewType;
		public TextView text1View;
		public TextView text2View;
		public TextView text3View;
		public TextView text4View;
    }
	

}
