/*
 * Lists public documents and opens the one a user taps. When launched with the "Key" extra
 * "publicDocuments", onCreate fills the list from the "XML" extra and sets request types, cache
 * names and the title. The adapter draws each row as a menu row, a row of up to nine icon columns,
 * or a group header. Tapping a menu row calls openDocument, which points the shared
 * CachedDataRequest at fileOpenHandler, and that handler opens the PDF viewer or the web browser
 * screen. Replies to responseHandler either replace the rows or, for type 131, build a picker for
 * the filter screen.
 */
package it.renvemex.MyPayRoll;

import app.data.request.AlertUtils;
import app.data.request.AppSettings;
import app.data.request.CachedDataRequest;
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

public class ViewPublicDocumentsActivity extends ListActivity {
	
	private Context context;
    Resources resources;
	
	/**
	 * Shared by list and file requests; onCreate points it at responseHandler, openDocument
	 * switches it to fileOpenHandler, and no code in this class switches it back.
	 */
	private CachedDataRequest requestManager;
	private PublicDocumentsAdapter adapter;
	private RowList items = new RowList();
	private RowList filterValues = new RowList();
	private RowList filterSource = new RowList();
	/**
	 * Holds the latest filter choices; loadFilterValues refills it and showFilterPicker sends it
	 * to the filter screen.
	 */
	private RowList pickerItems = new RowList();

	private String title;
	/**
	 * These and the three request types are assigned only in the publicDocuments branch of
	 * onCreate and keep their defaults, null or 0, otherwise.
	 */
	private String category;
	private String type;
	private String cacheFileName;
	private String tempCacheFileName;
	
	private int mainRequestType;
	private int secondaryRequestType;
	private int tertiaryRequestType;
	
	/**
	 * Indexed by column count minus one, with entries for 1 to 9 columns. The digits after the bar
	 * name which of the nine cell slots show a column, in order; the part before the bar is split
	 * off but not read. For example, four columns use "2|1235": slots 1, 2, 3 and 5 show the four
	 * texts and icons, and the other five slots are hidden.
	 */
	String[] columnLayouts = {"1|2", "1|13", "1|123", "2|1235", "2|12346", "2|123456", "3|1234568", "3|12345679", "3|123456789"};

    // Section Request Handlers
    // Section Request Handlers
	
	private Handler responseHandler = new Handler() {
		 
		@Override
	    public void handleMessage(Message msg) {
 
			Bundle b = msg.getData();
			
			// A reply counts only when ResponseErrCode is empty or "0", the parse type is non-zero
			// and the data is non-empty; every other outcome just hides the loading indicator.
			if("".equals(b.getString("ResponseErrCode")) || "0".equals(b.getString("ResponseErrCode"))) {
			    if(b.getInt("ResponseParseType") != 0) {
    				if(!"".equals(b.getString("ResponseData"))) {				
    				
    					// Load items
    					if(b.getInt("RequestType") == 260 
    							|| b.getInt("RequestType") == 270 
    							) {
    						// Types 260 and 270 replace the list rows, while type 131 carries
    						// filter choices and opens the picker.
    						loadItems(b.getString("ResponseData"), b.getInt("ResponseParseType"));
    					}
    					
    					if(b.getInt("RequestType") == 131) {
    						loadFilterValues(b.getString("ResponseData"), b.getInt("ResponseParseType"));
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

	/**
	 * Receives replies while openDocument's requests run; besides list data under 260 it handles
	 * the file results 251 for PDF and 252 for HTML.
	 */
	private Handler fileOpenHandler = new Handler() {
		 
		@Override
	    public void handleMessage(Message msg) {
 
			Bundle b = msg.getData();
			
			if("".equals(b.getString("ResponseErrCode")) || "0".equals(b.getString("ResponseErrCode"))) {
			    if(b.getInt("ResponseParseType") != 0) {
    				if(!"".equals(b.getString("ResponseData"))) {
    					// Show data
    					if(b.getInt("RequestType") == 260) {
    						loadItems(b.getString("ResponseData"), b.getInt("ResponseParseType"));
    					}
    					else if(b.getInt("RequestType") == 251) {

    						LoadingIndicator.hide();

    						// A file is shown only when the reply says it exists or carries its
    						// bytes; for 251 the extension must also be pdf, ignoring case, or
    						// nothing opens.
    						if(b.getBoolean("FileExists", false) || b.containsKey("DataByteArray")) {
    							if(b.containsKey("FileExtension") && "pdf".equals(b.getString("FileExtension").toLowerCase())) {
    								Intent intent = new Intent(context, ViewPdfPlugActivity.class);
    								// The viewer gets the HasByteArray flag only when the reply
    								// had that key, and the file name only when it is non-empty.
    								if(b.containsKey("HasByteArray")) {
    									intent.putExtra("HasByteArray", true);
    								}
    								if(b.containsKey("FileName") && ! "".equals(b.getString("FileName"))) {
    									intent.putExtra("FileToOpen", b.getString("FileName"));
    								}
    								startActivity(intent);
    							}
    						}
    					}
    					else if(b.getInt("RequestType") == 252) {

    						LoadingIndicator.hide();
    						
    						if(b.getBoolean("FileExists", false) || b.containsKey("DataByteArray")) {
    								// This branch opens the browser screen without checking the
    								// file extension.
    								Intent intent = new Intent(context, ViewWebBrowserActivity.class);
    								if(b.containsKey("HasByteArray")) {
    									intent.putExtra("HasByteArray", true);
    								}
    								if(b.containsKey("FileName") && ! "".equals(b.getString("FileName"))) {
    									intent.putExtra("FileToOpen", b.getString("FileName"));
    								}
    								startActivity(intent);
    						}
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
		XmlResponseParser xmlResponseParser = new XmlResponseParser(context, xmlString, responseParseType, false);
		// The indicator is hidden before the parse result is checked, so a reply that fails to
		// parse still clears it.
		LoadingIndicator.hide();
		
		// Proceed only if data was parsed
		if(xmlResponseParser.isDataLoaded()) {
			ParamMap returnedItems =  new ParamMap();
			
			returnedItems = xmlResponseParser.getValues();
			
			// Load items
			if(returnedItems.hasValue("itemsArrayDict")) {
				LoadingIndicator.hide();
				
				// The field is replaced and, once the adapter exists, handed to it as well.
				items = ((RowList)returnedItems.get("itemsArrayDict"));
				if(adapter != null) {
					adapter.replaceItems(items);
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	private void loadFilterValues(String xmlString, int responseParseType) {
		XmlResponseParser xmlResponseParser = new XmlResponseParser(context, xmlString, responseParseType, false);
		
		// Proceed only if data was parsed
		if(xmlResponseParser.isDataLoaded()) {
			ParamMap returnedItems =  new ParamMap();
			returnedItems = xmlResponseParser.getValues();
			
			// Old choices are dropped once a reply parses; the picker opens only if the reply
			// holds itemsArrayDict, and then with the new list.
			pickerItems.clear();
			
			// Load Filter Values
			if(returnedItems.hasValue("itemsArrayDict")) {
				
				pickerItems = ((RowList)returnedItems.get("itemsArrayDict"));

				showFilterPicker();
				
			}
		}		
	}
	
	private void showFilterPicker() {
		
		int i;
		
		String defaultTitle = "";
		String defaultValue = "";
		String kvpString = "";
		ParamMap item;
		
		// The first choice supplies the picker's default title and value; with no choices both
		// stay empty.
		for(i=0; i < pickerItems.count(); i++) {
			item = (ParamMap)pickerItems.get(i);
			if(i == 0) {
				defaultTitle = item.getString("Description");
				defaultValue = item.getString("Key");
			}
			else {
				kvpString += "\u00a7";
			}
			kvpString += item.getString("Key");
			kvpString += "$";
			kvpString += item.getString("Description");
		}		
		
		ParamMap filter = new ParamMap();
		filter.putPairsReversed(defaultTitle, "Title", "PickerKVP", "Type", defaultValue, "Value", "None", "Keyboard");

		// The descriptor names "KVParray1" under KVParray, and the picker rows travel in the same
		// Intent under that key, so the two must match.
		String arrayKey = "KVParray1";
		filter.put("KVParray", arrayKey);
		
		filterSource.clear();
		filterSource.add(filter);
		
		Intent intent = new Intent(this.getApplicationContext(), ViewFilterActivity.class);
		intent.putExtra("setTitle", title.toString());
		intent.putStringArrayListExtra("DataSourceOriginal", filterSource.toMapList());
		intent.putStringArrayListExtra(arrayKey, pickerItems.toMapList());
		
		// The filter screen's answer returns to onActivityResult under request code 7001.
		startActivityForResult(intent, 7001);
		
	}
	
	private void reload() {
	}
	
	// Section   Adapters
	// Section   Adapters
	
	private class PublicDocumentsAdapter extends SelectableListAdapter {
		private LayoutInflater inflater;
		
		public PublicDocumentsAdapter() {
				
			inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		}

		@Override
    	public int getViewTypeCount(){
    		// Matches the three values getItemViewType returns, so recycled rows always come from
    		// the pool of the same layout and their holder has the fields that layout fills.
    		return 3; 
    	}

		@Override
		public int getItemViewType(int position) {
			
			ParamMap item = getItem(position);
			
			// Header rows appear only while the adapter is filtered and the row carries the group
			// header key; otherwise rows with CellType "cellIcons9VariableHeight" get the
			// icon-column layout and all others the menu layout.
			if(isFiltered() && item.containsKey(RowList.groupHeaderKey)) {
				return 2;
			}
			else if(item.getString("CellType").equals("cellIcons9VariableHeight")) {
				return 1;
			}
			else {
				return 0 ;
			}
			
		}
	 		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
				
			int viewType = getItemViewType(position);
			ParamMap item = getItem(position);
			PublicDocumentsViewHolder viewHolder;
			
			View itemView = convertView;
			
			if(itemView == null) {
					
				viewHolder = new PublicDocumentsViewHolder();
				 
				switch(viewType) {
				
				case 0:

					itemView = inflater.inflate(R.layout.cell_row_main_menu_mod, null);
					viewHolder.labelText = (TextView)itemView.findViewById(R.id.cell_menu_label_text);
					viewHolder.subtitleText = (TextView)itemView.findViewById(R.id.cell_menu_sub_text);
					viewHolder.menuIconView = (ImageView)itemView.findViewById(R.id.cell_menu_icon);
					
				    break;

				case 1:

					itemView = inflater.inflate(R.layout.cell_row_list_icons_9_no_top, null);
					viewHolder.titleText = (TextView)itemView.findViewById(R.id.row_text_title);
					// These fill the nine-slot arrays that the bind step indexes by slot number
					// minus one.
					setCellSubTextViews(itemView, viewHolder);
					setCellImageViews(itemView, viewHolder);
					
					break;

				case 2:
					
					itemView = inflater.inflate(R.layout.cell_row_header, null);
					
					// Header rows after the first get 50 pixels of top padding to separate groups.
					if(position != 0) {	
						itemView.setPadding(0, 50, 0, 0);
					}
					
					viewHolder.labelText = (TextView)itemView.findViewById(R.id.cell_header_text);
					
					break;

				}
				
				itemView.setTag(viewHolder);
			}
			else {
    			viewHolder = (PublicDocumentsViewHolder)itemView.getTag();
			}			

    		viewHolder.item = item;
    		viewHolder.viewType = viewType;
    		
    		int i, imgIndex, txtIndex;
    		String imgName;
    		
    		switch(viewType) {
    		
    		case 0: 
    			viewHolder.labelText.setText(item.getString("Title"));
    			viewHolder.subtitleText.setText(item.getString("SubTitle"));
    			
    			// The icon is found by name among this app's drawables; an Image of "Pdf" looks up
    			// cell_menu_icon_pdf.
    			imgName =  "cell_menu_icon_" + item.getString("Image").toLowerCase();				
    			viewHolder.menuIconView.setImageResource(getResources().getIdentifier(imgName, "drawable", "it.renvemex.MyPayRoll"));
    		
    			// Menu rows are the only rows set clickable, so only they reach openDocument.
    			viewHolder.clickable = true;	    		
    			break;

    		case 1:
    			
    			viewHolder.titleText.setText(item.getString("Title"));

    			// SubTitle and Image hold one value per column separated by "|"; the column layout
    			// is applied only when both give the same count.
    			String[] columnTexts = item.getString("SubTitle").split("\\|");
    			String[] columnImages = item.getString("Image").split("\\|");

    			if(columnTexts.length == columnImages.length && columnTexts.length > 0) {
    				String[] layout = columnLayouts[columnTexts.length - 1].split("\\|");
    				
    				if(layout.length == 2) {
    					imgIndex = 0;
    					txtIndex = 0;
    					
    					// All nine slots are shown or hidden on every bind, so a recycled row
    					// keeps no columns from an earlier item. Both counters advance only on
    					// shown slots, so with "1235" the fourth text and icon land in slot 5.
    					for(i=1; i < 10; i++) {
    						TextView cellText = viewHolder.cellTextViews[i-1];
    						ImageView cellImage = viewHolder.cellImageViews[i-1];

    						if(layout[1].indexOf("" + i) > -1) {
    							
    							cellText.setText(columnTexts[txtIndex++]);
    							cellText.setVisibility(View.VISIBLE);					
    							
    							// Column icons are drawables named cell_safety_ followed by the
    							// lowercased image value.
    							imgName =  "cell_safety_" + columnImages[imgIndex++].toLowerCase();
    							cellImage.setImageResource(getResources().getIdentifier(imgName, "drawable", "it.renvemex.MyPayRoll"));
    							cellImage.setVisibility(View.VISIBLE);
    						}
    						else {
    							cellText.setVisibility(View.GONE);
    							cellImage.setVisibility(View.GONE);
    						}
    					}
    				}
    			}

    			viewHolder.clickable = false;
        		
    			break;

    		case 2:
    			viewHolder.labelText.setText("  " + item.getString("GroupName"));    			
    			viewHolder.clickable = false;
    			break;
    		
    		}
    		
    		return itemView;
		}		
	}

	private void setCellSubTextViews(View v, PublicDocumentsViewHolder h) {
		// Index i holds the view for slot i+1, the order the bind loop relies on.
		h.cellTextViews = new TextView[9];
		h.cellTextViews[0] = (TextView)v.findViewById(R.id.row_text_column_1);
		h.cellTextViews[1] = (TextView)v.findViewById(R.id.row_text_column_2);
		h.cellTextViews[2] = (TextView)v.findViewById(R.id.row_text_column_3);
		h.cellTextViews[3] = (TextView)v.findViewById(R.id.row_text_column_4);
		h.cellTextViews[4] = (TextView)v.findViewById(R.id.row_text_column_5);
		h.cellTextViews[5] = (TextView)v.findViewById(R.id.row_text_column_6);
		h.cellTextViews[6] = (TextView)v.findViewById(R.id.row_text_column_7);
		h.cellTextViews[7] = (TextView)v.findViewById(R.id.row_text_column_8);
		h.cellTextViews[8] = (TextView)v.findViewById(R.id.row_text_column_9);
	}

	private void setCellImageViews(View v, PublicDocumentsViewHolder h) {
		h.cellImageViews = new ImageView[9];
		h.cellImageViews[0] = (ImageView)v.findViewById(R.id.row_image_1);
		h.cellImageViews[1] = (ImageView)v.findViewById(R.id.row_image_2);
		h.cellImageViews[2] = (ImageView)v.findViewById(R.id.row_image_3);
		h.cellImageViews[3] = (ImageView)v.findViewById(R.id.row_image_4);
		h.cellImageViews[4] = (ImageView)v.findViewById(R.id.row_image_5);
		h.cellImageViews[5] = (ImageView)v.findViewById(R.id.row_image_6);
		h.cellImageViews[6] = (ImageView)v.findViewById(R.id.row_image_7);
		h.cellImageViews[7] = (ImageView)v.findViewById(R.id.row_image_8);
		h.cellImageViews[8] = (ImageView)v.findViewById(R.id.row_image_9);
	}
	
	/**
	 * Only the fields of the row's own layout are set: menu rows use labelText, subtitleText and
	 * menuIconView, icon rows titleText and the two slot arrays, header rows labelText.
	 */
	public static class PublicDocumentsViewHolder {
        public ParamMap item;
		public TextView labelText;
        public TextView titleText;
		public TextView subtitleText;
        public TextView[] cellTextViews;
        public ImageView menuIconView;
		public ImageView[] cellImageViews;
		public int viewType;
		public boolean clickable;
	}    
	
	// Section Events
	// Section Events

	public void openDocument(int pos) {

		ParamMap item = adapter.getItem(pos);

		// Only pdf, htm and html, ignoring case, are requested; any other extension shows an
		// alert. "HTML" lowercases to html, which starts with htm and gets 252; "PDF" gets 251.
		if("pdf".equals(item.getString("FileExtension").toLowerCase()) || "htm".equals(item.getString("FileExtension").toLowerCase()) || "html".equals(item.getString("FileExtension").toLowerCase())) {
			
	        // HTML documents open in the browser view, PDF documents in the PDF view
	        int requestType = item.getString("FileExtension").toLowerCase().startsWith("htm") ? 252 : 251;
	        
	        // Switching the handler sends this reply to fileOpenHandler, the handler that checks
	        // for 251 and 252.
	        requestManager.setHandler(fileOpenHandler);
			requestManager.showProgress(resources.getString(R.string.message_requesting_data_from_server));
			requestManager.setFileRequest(requestType, item.getString("Action"), item.getString("Params"), false, "", "", false, 890, 890, false, item.getString("FileName"), item.getString("FileExtension"), item.getString("Title"));
			requestManager.setSkipLogin(true);
			requestManager.onFinish();
			requestManager.execute();		
		}
		else {
			AlertUtils.showAlert(context, getResources().getString(R.string.message_attention).toString(), getResources().getString(R.string.message_document_can_not_be_opened).toString());
		}
	}	
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        
        return true;
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {		
		super.onActivityResult(requestCode, resultCode, data);		
 	   
		switch(requestCode) {
		
		case 7001:		

			// The old filter is cleared on every result, so a cancelled filter screen leaves no
			// filter; only RESULT_OK adds the returned "Values" list.
			filterValues.clear();
			
			if(resultCode == Activity.RESULT_OK){				
				
				filterValues.addObjects(data.getExtras().getStringArrayList("Values").toArray());
			}

			reload();
			
			break;
		
		}
	}	

	// Section On Create and Destroy
	// Section On Create and Destroy

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_public_documents);
        title = "MyPayRoll";
        setTitle(title);
       
      	context = this;
        resources = getResources();
        
        Bundle extras = getIntent().getExtras();
        
        // Only this launch key configures the screen; with any other key or no extras the list
        // starts empty and the title stays the app name.
        if(extras != null && extras.containsKey("Key") && "publicDocuments".equals(extras.getString("Key"))) {
        	
        	if(extras.containsKey("XML")) {
        		// This runs before the adapter exists, so loadItems only replaces the items field,
        		// and replaceItems below hands that list to the adapter, so moving this call after
        		// the adapter setup would leave the list empty. The context field must already be
        		// set because the parser takes it.
        		loadItems(extras.getString("XML"), 910);
        	}
        	
        	category = "mySecPublicCat";
        	type = "Public";
        	cacheFileName = "public_documents.xml";
        	tempCacheFileName = "public_documentstemp.xml";
        	
            mainRequestType = 910;
        	secondaryRequestType = 900;
        	tertiaryRequestType = 901;
        	
        	title = "MyPayRoll - " + getResources().getText(R.string.document_label_public_documents);
        	setTitle(title);
        }        
        
		requestManager = new CachedDataRequest();
		requestManager.setContext(this);
		requestManager.setResources(getResources());
		requestManager.setHandler(responseHandler);
		requestManager.onProgress(500);
		
		adapter = new PublicDocumentsAdapter();
        adapter.replaceItems(items);
        setListAdapter(adapter);

        ListView lv = getListView();
        lv.setTextFilterEnabled(true);

	    lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	      public void onItemClick(AdapterView parent, View v, int position, long id) {
	        	PublicDocumentsViewHolder h = new PublicDocumentsViewHolder();
	          
	        	h = (PublicDocumentsViewHolder)v.getTag();
	          
	          	// The tag is the holder set in getView, and only menu rows have clickable set to
	          	// true.
	          	if(h.clickable) {
	          		openDocument(position);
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
    	return false;
    }	

    @Override
	public void onResume() {
        
    	// The session check runs before the superclass resume and before the empty-list test.
    	AppSettings.checkSessionExpired();
        
        super.onResume();
		
		if(items.isEmpty()) {
	        reload();
        }
		
	}
    
    
}
