/*
 * Shows the user's communications as a list loaded from the server. A CachedDataRequest sends
 * request type 340 and posts the reply as a Message to the handler. The handler checks the error
 * code and parse type, and parseResponse then parses the XML, takes the "itemsArrayDict" rows,
 * appends an "isAdd" row and passes them to CommunicationsAdapter. The adapter draws the appended
 * row as a compose cell and the other rows as message cells. Tapping a cell opens the compose
 * screen, or the detail screen with that row's Image, Message and Date as extras. The list reloads
 * on every onResume once a login session can be restored; otherwise the login screen is started
 * for result.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class ViewCommunicationsActivity extends ListActivity {
	private CommunicationsAdapter adapter;
	
	/**
	 * Built once in onCreate and reused for every load; stopped in onDestroy.
	 */
	private CachedDataRequest requestHelper;
	
	/**
	 * Starts empty so the adapter has a list before the first response arrives; parseResponse
	 * replaces it as a whole.
	 */
	private RowList items = new RowList();
	private RowList selectedValues = new RowList();
	private RowList pendingItems = new RowList();
	
	Resources resources;
	
	private Context context;
	
   
	/**
	 * Receives responses posted by requestHelper. A response succeeds when the error code is empty
	 * or "0" and the parse type is non-zero. Only request type 340 with non-empty data goes on to
	 * parsing, and every other failure just hides the loading indicator.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
	    	Bundle b = msg.getData();
	    	
	    	// the expected result
	    	if (("".equals(b.getString("ResponseErrCode")) || "0".equals(b.getString("ResponseErrCode"))) && b.getInt("ResponseParseType") != 0) {
	 	    	if (!"".equals(b.getString("ResponseData"))) {
	 		    	switch(b.getInt("RequestType")) {	  
				    	case 340:
				    		parseResponse(b.getString("ResponseData"), b.getInt("ResponseParseType"));
				    		break;
	 			}
	    		
	 		} else {
				LoadingIndicator.hide();
	 		}
	    		
	    	} else {
	    		LoadingIndicator.hide();
	    	}
	    }				
	};
	
	
	/**
	 * Hides the indicator before checking the result, so it is hidden even when no data was
	 * loaded. When "itemsArrayDict" is missing, the adapter keeps its previous rows.
	 */
	private void parseResponse(String response, int responseType) {
		XmlResponseParser xmlResponse = new XmlResponseParser(context, response, responseType, false);
		LoadingIndicator.hide();
		
		if (xmlResponse.isDataLoaded()) {
			ParamMap values = xmlResponse.getValues();
			
			if (values.hasValue("itemsArrayDict")) {
				LoadingIndicator.hide();
				
				
				// Replaces the previous rows rather than merging, so each load shows only the
				// latest server rows.
				items = (RowList)values.get("itemsArrayDict");
				
				// This extra row carries an "isAdd" key, which getItemViewType maps to type 0, so
				// the compose cell always sits last; for example, three server rows give four list
				// rows with the compose cell at position 3.
				ParamMap row = new ParamMap();
				
		    	row.putKeyValues("isAdd", "true", "Group", "Group");
				
				items.add(row);
				
				adapter.replaceItems(items);
			}
		}		
	}
	/**
	 * When no session can be restored, the login screen is started with request code 1000 instead
	 * of loading. Request type 340 is the value the handler switches on, so the two must stay the
	 * same.
	 */
	private void loadCommunications() {
		if (! LoginPrefs.restoreSession(context)) {
			startActivityForResult(new Intent(this, ViewLoginActivity.class), 1000);
		} else {
			// set listener and progress view
			requestHelper.setHandler(handler);
			requestHelper.showProgress(resources.getString(R.string.acticitylabel_loading));
			    	
			// perform call and finish
			requestHelper.setXmlRequest(340, "communications", "", true, "communications.xml", "communications", true, 1090, 1080, true);
			// onFinish is called after setXmlRequest and before execute, the same order every
			// activity here uses.
			requestHelper.onFinish();
			
			// execute the request
			requestHelper.execute();
		}
	}

	
	
	/**
	 * An index of -1 opens the compose screen with no extras. Any other index is looked up in the
	 * adapter, and its Image, Message and Date strings are passed under the same keys the detail
	 * screen reads. Neither screen is started for a result.
	 */
	public void openItem(int itemIndex) {
    	// define the default intent
    	Intent detailsIntent =  null;
    	    	
    	// obtain the item
    	if (itemIndex == -1) {
    		detailsIntent = new Intent(getApplicationContext(), ViewCommunicationsAnswerActivity.class);
    		
    	} else {
	    	detailsIntent =  new Intent(getApplicationContext(), ViewCommunicationsDetailActivity.class);
	    	
	    	ParamMap item = (ParamMap)adapter.getItem(itemIndex);
	    	
	    	detailsIntent.putExtra("Image", item.getString("Image"));
	    	detailsIntent.putExtra("Message", item.getString("Message"));
	    	detailsIntent.putExtra("Date", item.getString("Date"));
    	}
		
		// we make no start return result
		startActivity(detailsIntent);
    }
    
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{		
		super.onActivityResult(requestCode, resultCode, data);
					
		// Only request code 7001 is handled. The selection is cleared first, so a cancelled result
		// leaves it empty; on RESULT_OK the returned "Values" list fills it, and then the list
		// reloads.
		if(requestCode == 7001)
		{
			selectedValues.clear();
			
			if(resultCode == RESULT_OK) {
				ArrayList<String> newValues = data.getExtras().getStringArrayList("Values"); 

				
				selectedValues.addObjects(newValues.toArray());
			}
			
			loadCommunications();
		}
	}
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.generic_listview);
        
        setTitle("MyPayRoll - " + getResources().getString(R.string.viewcommunications_title));
        
        context = this;
        
        resources = this.getResources();
        
        // The helper gets its context, resources and handler here; loadCommunications sets the
        // handler again before each request.
        requestHelper = new CachedDataRequest();
        requestHelper.setContext(this);
        requestHelper.setResources(this.getResources());
        requestHelper.setHandler(handler);
        requestHelper.onProgress(500);

        // Bound to the still-empty items list so the list view has an adapter before any data
        // arrives.
        adapter = new CommunicationsAdapter();
    	adapter.replaceItems(items);
    	
        setListAdapter(adapter);

        ListView lv = getListView();
        lv.setTextFilterEnabled(true);
        
    	// Reads the ViewHolder that getView stored as the row's tag. A compose cell (viewType 99)
    	// maps to openItem(-1), and a message cell passes its list position, which matches its
    	// adapter index.
    	lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    		@Override
    		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    			// we perform the click only if we are clickable
    			ViewHolder holder = (ViewHolder) view.getTag();
    			
    			// Rows whose holder is marked not clickable ignore taps.
    			if (holder.clickable) {
	    			// 99 marks the cell for writing a new communication
	    			if (holder.viewType == 99) {
	    				openItem(-1);
	    				
	    			} else {
	    				openItem(position);
	    			}
    			}
    		}
    	});    
    }
    
    @Override
    protected void onDestroy() {
    	requestHelper.stop();
    	
    	super.onDestroy();
    }
    
    @Override
    public void onResume() {
    	// Checks session expiry before the super call; reloading on every resume refreshes the
    	// list after returning from the detail or compose screens.
    	AppSettings.checkSessionExpired();

    	super.onResume();
    	
		if (! LoginPrefs.restoreSession(this)) {
			startActivityForResult(new Intent(this, ViewLoginActivity.class), 1000);
			
		} else {
			loadCommunications();
		} 
    }
    
    /**
     * ParamMap type 0 is the "isAdd" compose cell; every other row is type 1, a message.
     */
    private class CommunicationsAdapter extends SelectableListAdapter {
    	private LayoutInflater inflater;
    	
    	public CommunicationsAdapter() 	{
    		// Cache the LayoutInflate to avoid asking for a new one each time.
	        inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	}
    	
    	@Override
    	public int getItemViewType(int position)
	    {
    		// the appended "isAdd" row gets the new communication cell
    		if (getItem(position).containsKey("isAdd")) {
    			return 0;
    			
    		} else {
    			return 1;
    		}
	    }

    	/**
    	 * Must cover every value getItemViewType can return, because Android sizes its
    	 * recycled-view pools from this count.
    	 */
    	@Override
		public int getViewTypeCount()
		{
			return 3;
		}
    		
        /**
         * Inflates a layout for the row's type only when no recycled view is given, and caches its
         * child views in a ViewHolder stored as the tag. Android only hands back recycled views of
         * the same type, so the cached holder fits the layout. It then binds data by type and sets
         * the viewType and clickable flags that the click listener reads.
         */
        @Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
        	ViewHolder holder;
        	
        	int type = getItemViewType(position); 

        	ParamMap item = getItem(position);

	        // A ViewHolder keeps references to children views to avoid unneccessary calls
	        // to findViewById() on each row.
	        if (convertView == null) {
	            holder = new ViewHolder();
	            
	            switch (type) {
	                case 0:
	                	convertView = inflater.inflate(R.layout.itemcell_communication_new, null);
	                	
	                	break;
	                
	                case 1:
	                	convertView = inflater.inflate(R.layout.itemcell_communication, null);
	                	
	                    // Caches references to the icon and text view of the row's layout
	                	holder.titleView = (TextView) convertView.findViewById(R.id.title);
	                	holder.messageView = (TextView) convertView.findViewById(R.id.lastmessage);
	                	holder.iconView = (ImageView) convertView.findViewById(R.id.cellicon);
	                		                
	                	break;
	                	
	                case 2:
	                	convertView = inflater.inflate(R.layout.itemcell_group, null);
	                	
	                	// Group cells after the first get 50 pixels of top padding to separate
	                	// sections.
	                	if (position != 0) {
	                		convertView.setPadding(0, 50, 0, 0);
	                	}
	                	
	                    // Caches references to the text view of the row's layout
	                	holder.titleView = (TextView) convertView.findViewById(R.id.grouptitle);
	                		                
	                	break;
	            }
	            
	            // Bind the data efficiently with the holder.
	            convertView.setTag(holder);
	        } else {
	            // Get the ViewHolder back to get fast access to the TextView and the ImageView.
	            holder = (ViewHolder) convertView.getTag();
	        }

	        // Set on every call, because a recycled view may have shown a different row before.
	        holder.row = item;
	        holder.viewType = type;
	        
        	switch (type) {
                case 0:
			        // Stores 99 instead of the type value 0 so the click listener can tell the
			        // compose cell apart from message cells.
			        holder.viewType = 99;
			        holder.clickable = true;
			        
			        break;
			        
                case 1:
                	holder.viewType = 1;
                	
                	// The cell title shows the message date, and the body line shows the message
                	// text.
                	holder.titleView.setText(item.getString("Date"));
				    holder.messageView.setText(item.getString("Message"));

				    // pick the icon for received or sent messages
				    if (item.getString("Image").toLowerCase().endsWith("received")) {
				    	// The check is a case-insensitive suffix test, so "Msg_Received" gets the
				    	// received icon, while any other value, including an empty one, gets the
				    	// sent icon; the detail screen uses the same rule. The drawable is found
				    	// by name at runtime.
				    	holder.iconView.setImageResource(getResources().getIdentifier("cell_menu_icon_received", "drawable", "it.renvemex.MyPayRoll"));
				    } else {
				    	holder.iconView.setImageResource(getResources().getIdentifier("cell_menu_icon_sent", "drawable", "it.renvemex.MyPayRoll"));
				    }
				    
				    holder.clickable = true;
                	
                	break;
                	
                case 2:
                	// set the group title; group cells are not clickable
                	holder.titleView.setText("  " + item.getString("GroupName"));
                		                
                	holder.clickable = false;
                	
                	break;
                	
	        }

	        return convertView;
		}
    }
    
    /**
     * Per-row cache held as the row view's tag. The view fields are set only for layouts that
     * contain those views, and viewType and clickable are read by the list's click listener.
     */
    static public class ViewHolder {
    	public TextView titleView;
    	public TextView messageView;
	    public ImageView iconView;
    	public ParamMap row;
    	public int viewType;
    	public boolean clickable;
    }
}
