/*
 * Shows a family-allowance record as a grouped list and lets the user edit it: two type rows are
 * picked from cached dictionaries, four dependent counts feed a computed total, and there are two
 * income amounts. onCreate turns the record passed in the launching intent into nine rows in
 * displayItems, after loading both type dictionaries from encrypted cached XML. Taps on editable
 * rows open a key/value picker or a numeric dialog, and the results are written back into
 * displayItems. On back with changes, the user may submit the rows as one pipe-delimited request,
 * and responseHandler finishes the activity when the reply arrives.
 */
package it.renvemex.MyPayRoll;

import app.data.request.AlertUtils;
import app.data.request.AppSettings;
import app.data.request.AppUtils;
import app.data.request.CachedDataRequest;
import app.data.request.CryptoUtils;
import app.data.request.LoadingIndicator;
import app.data.request.LoginPrefs;
import app.data.request.ParamMap;
import app.data.request.RowList;
import app.data.request.SecureFileStore;
import app.data.request.SelectableListAdapter;
import app.data.request.XmlResponseParser;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.method.NumberKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

/**
 * Holds the record in displayItems by item index, while list clicks and editItem work with adapter
 * positions. Positions also count the group header rows, so item 2 (Spouses) sits at position 4
 * and item 7 (Income) at position 10.
 */
public class ViewAssegniFamiliariEditorActivity extends ListActivity {

	Resources resources;

	private Context context;
	/**
	 * Sends the submit request. Replies reach responseHandler, which is set here in onCreate and
	 * again before each submit.
	 */
	private CachedDataRequest requestManager;

	/**
	 * Nine rows in a fixed order: 0 first type, 1 second type, 2 Spouses, 3 MinorSons, 4
	 * AdultSonsHandicap, 5 Others, 6 total, 7 Income, 8 EmploymentIncome. submitFamilyCheck and
	 * the edit code rely on these indices.
	 */
	private RowList displayItems = new RowList();
	/**
	 * Dictionary for the first type row (parse type 940). It is looked up by Key for a Description
	 * and feeds the first picker.
	 */
	private RowList types1 = new RowList();
	/**
	 * Dictionary for the second type row (parse type 950). Each row has a FamilyType linking it to
	 * a first-type key, and the chosen row is copied into familyValues.
	 */
	private RowList types2 = new RowList();
	/**
	 * The types2 rows whose FamilyType matches the current first-type key. resolveFamilyKey
	 * rebuilds it, and the second picker is offered only these rows.
	 */
	private RowList filteredTypes = new RowList();
	/**
	 * Copy of the types2 row last chosen. Group2 rows whose Editable names a field here, such as
	 * MinorSonsEditable, read their flag from it while binding.
	 */
	private ParamMap familyValues = new ParamMap();
	/**
	 * The record's Id, sent as the first field of the submit string.
	 */
	private String familyId = "";
	
	/**
	 * Set by any tap that reaches editItem. It decides whether back asks to submit or just
	 * finishes.
	 */
	private boolean modified = false;
	
	private ItemAdapter itemAdapter;

	/**
	 * Adapter position of the row whose numeric dialog is open. The dialog's Ok handler subtracts
	 * the header offset from it.
	 */
	private int pendingIndex = 0;

    /**
     * Builds the rows, wires the request manager and the adapter, and routes row taps to editItem.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_assegnifamiliarieditor);
        setTitle("MyPayRoll - " + getResources().getString(R.string.ttl_AssegniFamiliari));
        context = this;
        // Must be set before buildItems runs, because buildItems reads group names and titles
        // through resources.
        resources = this.getResources();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
			if (extras.containsKey("DataSourceString")) {
				buildItems(extras.getString("DataSourceString"));
			}
			if (extras.containsKey("setTitle")) {
				setTitle("MyPayRoll - "+extras.getString("setTitle"));
			}
        }
		// Created after buildItems, which touches only displayItems, the dictionaries and
		// familyValues, so the adapter receives the full nine rows.
		requestManager = new CachedDataRequest();
		requestManager.setContext(this);
		requestManager.setResources(getResources());
		requestManager.setHandler(responseHandler);
		requestManager.onProgress(500);
		itemAdapter = new ItemAdapter();
		// Rows are grouped by their Group value. getItemViewType recognises the inserted header
		// rows by RowList.groupHeaderKey.
		itemAdapter.replaceFilteredItems(displayItems, "Group");
    	setListAdapter(itemAdapter);

        ListView listView = getListView();
        listView.setTextFilterEnabled(true); 

        AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
        	
        	@Override
           	public void onItemClick(AdapterView parent, View v, int position, long id) {
 				ItemViewHolder viewHolder = new ItemViewHolder();
 				viewHolder = (ItemViewHolder) v.getTag();
 				// Header rows and rows bound as not editable are left with editable false, so taps
 				// on them do nothing.
 				if (viewHolder.editable) {
    					editItem(position);
        		}
            }
          
        }; 
        listView.setOnItemClickListener(listener);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

	/**
	 * Checks session expiry, then sends the user to login (request 1000) if the saved session
	 * cannot be restored.
	 */
	@Override
	public void onResume() {
		
		AppSettings.checkSessionExpired();
		
		super.onResume();
		
		if (!LoginPrefs.restoreSession(this)) {
	    	Intent i = new Intent(this, ViewLoginActivity.class);
	    	startActivityForResult(i, 1000);
		}
		
	}

    /**
     * Cached per row view through setTag. editable is read by the click listener, and item and
     * viewType record what the view currently shows.
     */
    public static class ItemViewHolder {
    	public boolean editable;
    	public int viewType;
    	public ParamMap item;
   		public ImageView icon;
   		public TextView  primaryText;
   		public TextView  secondaryText;
    }

    /**
     * Maps Group1, Group2 and Group3 to layouts of one line, two lines and two lines, plus two
     * header layouts, and decides per row whether it can be tapped.
     */
    private class ItemAdapter extends SelectableListAdapter {  

    	private LayoutInflater inflater;
 
    	public ItemAdapter() {
           inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        
        /**
         * Allows types 0 to 5. getItemViewType returns only 1 to 5, all below this count.
         */
        @Override
        public int getViewTypeCount() {
           return 6;
        }
        
        /**
         * Header rows get type 4 or 5. Data rows get type 1, 2 or 3 from their Group value, and
         * anything else falls back to type 1.
         */
        @Override
        public int getItemViewType(int position) {
        	
        	if (isFiltered()) {
	    		ParamMap item = getItem(position);  
	    		if (item.containsKey(RowList.groupHeaderKey)) {
	    			// The header at position 0 uses type 4. Later headers use type 5, whose view
	    			// gets 50 px of top padding to space the groups apart.
	    			if(position==0) {
		    			return 4;
	    			} else {
		    			return 5;
	    			}
	    		} else if ("Group1".equals(item.getString("Group"))){
    				return 1;
    			} else if ("Group2".equals(item.getString("Group"))){
    				return 2;
    			} else if ("Group3".equals(item.getString("Group"))){
    				return 3;
    			}
    			
        	}
    		return 1;
        }
        
        @Override
        public View getView(int position, View convertView, final ViewGroup parent) {

        	View vw;
 			ItemViewHolder viewHolder = null;  

        	int viewType = getItemViewType(position);
        	ParamMap item = getItem(position);    

        	// A new view is inflated for its type, and the holder's text and icon fields come from
        	// that layout. Only types 2 and 3 fill secondaryText.
        	if (convertView == null) {

        		viewHolder = new ItemViewHolder();
     			
        		vw = null;
        		switch (viewType) {
        			case 1:
            			vw = inflater.inflate(R.layout.grouplist1, null);
                		viewHolder.primaryText = (TextView) vw.findViewById(R.id.grouplist1primarytext);  
                		viewHolder.icon = (ImageView) vw.findViewById(R.id.grouplist1icon);
        				break;
        			case 2:
            			vw = inflater.inflate(R.layout.grouplist2, null);
                		viewHolder.primaryText = (TextView) vw.findViewById(R.id.grouplist2primarytext);  
                		viewHolder.secondaryText = (TextView) vw.findViewById(R.id.grouplist2secondarytext);  
                		viewHolder.icon = (ImageView) vw.findViewById(R.id.grouplist2icon);
        				break;
        			case 3:
            			vw = inflater.inflate(R.layout.grouplist3, null);
                		viewHolder.primaryText = (TextView) vw.findViewById(R.id.grouplist3primarytext);  
                		viewHolder.secondaryText = (TextView) vw.findViewById(R.id.grouplist3secondarytext);  
                		viewHolder.icon = (ImageView) vw.findViewById(R.id.grouplist3icon);
        				break;
        			case 4:
        		        vw = inflater.inflate(R.layout.simplelist, null);
                		viewHolder.primaryText = (TextView) vw.findViewById(R.id.simplelistprimarytext);  
        				break;
        			case 5:
        		        vw = inflater.inflate(R.layout.simplelist, null);
        		        vw.setPadding(0, 50, 0, 0);
                		viewHolder.primaryText = (TextView) vw.findViewById(R.id.simplelistprimarytext);  
        				break;
        		}

        		vw.setTag(viewHolder);
        		
        	} else {
     			
        		// The list reuses only a view of the same type, so its holder already points at
        		// matching widgets and only the binding below runs.
        		viewHolder = (ItemViewHolder) convertView.getTag();  
        		vw = convertView;
        		
        	}

        	String iconName = "icon_accessory_disclosure_on";
        	// Every branch below sets editable, so a reused holder never keeps the flag of the row
        	// it showed before.
        	viewHolder.item = item;
			viewHolder.viewType = viewType;
       		switch (viewType) {
       			case 1:
       				viewHolder.primaryText.setText(item.getString("Description"));
       				// The drawable is looked up by name in the app package. Type 1 rows always
       				// show the "on" icon and are always tappable.
       				viewHolder.icon.setImageResource(getResources().getIdentifier(iconName, "drawable", "it.renvemex.MyPayRoll"));
                	viewHolder.editable = true;
       				break;
       			case 2:
           			viewHolder.primaryText.setText(item.getString("Title"));
           			viewHolder.secondaryText.setText(item.getString("Description"));
                	// Editable has three forms: "True", then "False" or empty (greyed, icon off),
                	// otherwise the name of a field in familyValues.
                	if ("True".equals(item.getString("Editable"))) {
        				viewHolder.editable = true;
        			} else if("False".equals(item.getString("Editable")) || "".equals(item.getString("Editable"))) {
        				viewHolder.editable = false;
       					iconName = "icon_accessory_disclosure_off";
        			}else {
        				// "Editable" names the flag in the selected family type
                		if ("true".equals(familyValues.getString(item.getString("Editable")).toLowerCase())) {
            				viewHolder.editable = true;
            			} else {
            				viewHolder.editable = false;
           					iconName = "icon_accessory_disclosure_off";
            			}
        			}
       				viewHolder.icon.setImageResource(getResources().getIdentifier(iconName, "drawable", "it.renvemex.MyPayRoll"));
       				break;
       			case 3:
           			viewHolder.primaryText.setText(item.getString("Title"));
           			viewHolder.secondaryText.setText(item.getString("Description"));
        			// Type 3 rows pick the on or off icon from their own Editable value but stay
        			// tappable either way.
        			iconName = "icon_accessory_disclosure_" + ("True".equals(item.getString("Editable")) ? "on" : "off");
           			viewHolder.icon.setImageResource(getResources().getIdentifier(iconName, "drawable", "it.renvemex.MyPayRoll"));
           			"true".equals(item.getString("Editable").toLowerCase());
           			viewHolder.editable = true;
       				break;
       			case 4:
       				// Header text is the row's GroupName with a two-space indent. Header rows
       				// never open an editor.
       				viewHolder.primaryText.setText("  "+item.getString("GroupName"));
            		viewHolder.editable = false;
       				break;
       			case 5:
       				viewHolder.primaryText.setText("  "+item.getString("GroupName"));
            		viewHolder.editable = false;
           			break;
        	}
        	
        	return vw;  

        }  
    }  
    
    /**
     * Sums the Description of adapter positions 4 to 7 (the four dependent rows), counting any
     * that fail to parse as 0. For example, 1, 2, 0 and an empty value give "3".
     */
    private String getTotalDependents() {
        int totalDependents = 0;
        for (int i=4;i<=7;i++) {
        	ParamMap item = itemAdapter.getItem(i);
        	try {
            	totalDependents += Integer.parseInt(item.getNumberString("Description"));
        	} catch (Exception ex) { }
        }

        return Integer.toString(totalDependents);
    }
    
    /**
     * Parses the incoming record and appends the nine display rows in index order. The
     * dictionaries are loaded first so that the type descriptions can be looked up.
     */
    private void buildItems(String dataSourceString) {
		loadCachedTypes();
		ParamMap familyItem = new ParamMap();
    	// The record arrives as one string split on this separator into named fields such as Id,
    	// FamilyType1, Spouses and Income.
    	familyItem.putSplitOn(dataSourceString, "\u00a7$|&\u00a7");
    	this.familyId = familyItem.getString("Id");
    	ParamMap family1Row = new ParamMap();
    	String type1Description = types1.lookupValue("Key", familyItem.getString("FamilyType1"), "Description");
    	// Arguments come as value-then-key pairs, so this row gets Group "Group1", Key set to the
    	// FamilyType1 value, and so on.
    	family1Row.putPairsReversed(
    			"Group1", "Group",
    			resources.getString(R.string.ttl_asfamiliariType1), "GroupName",
    			familyItem.getString("FamilyType1"), "Key",
    			type1Description, "Description");
    	ParamMap family2Row = new ParamMap();
    	String type2Description = types2.lookupValue("Key", familyItem.getString("FamilyType2"), "Description");
    	family2Row.putPairsReversed(
    			"Group1", "Group",
    			resources.getString(R.string.ttl_asfamiliariType1), "GroupName",
    			familyItem.getString("FamilyType2"), "Key",
    			type2Description, "Description");
    	
    	// The second type row's key and description are replaced with the matching, or first,
    	// types2 row for the first type. This also fills familyValues and filteredTypes.
    	String type2Key = resolveFamilyKey(familyItem.getString("FamilyType1"),familyItem.getString("FamilyType2"));
    	family2Row.put("Key", type2Key);
    	family2Row.put("Description", types2.lookupValue("Key", type2Key, "Description"));
    	displayItems.add(family1Row);
    	displayItems.add(family2Row);
    	ParamMap familySpouseRow = new ParamMap();
    	familySpouseRow.putPairsReversed(
    			"Group2", "Group",
    			resources.getString(R.string.ttl_asfamiliariFamily), "GroupName",
    			resources.getString(R.string.ttl_asfamiliariSpouse), "Title",
    			familyItem.getString("Spouses"), "Description",
    			"True", "Editable");
    	ParamMap familyMSonRow = new ParamMap();
    	familyMSonRow.putPairsReversed(
    			"Group2", "Group",
    			resources.getString(R.string.ttl_asfamiliariFamily), "GroupName",
    			resources.getString(R.string.ttl_asfamiliariMSon), "Title",
    			familyItem.getString("MinorSons"), "Description",
    			"MinorSonsEditable", "Editable");
    	ParamMap familyASonRow = new ParamMap();
    	familyASonRow.putPairsReversed(
    			"Group2", "Group",
    			resources.getString(R.string.ttl_asfamiliariFamily), "GroupName",
    			resources.getString(R.string.ttl_asfamiliariASon), "Title",
    			familyItem.getString("AdultSonsHandicap"), "Description",
    			"AdultSonsHandicapEditable", "Editable");
    	ParamMap familyOthersRow = new ParamMap();
    	familyOthersRow.putPairsReversed(
    			"Group2", "Group",
    			resources.getString(R.string.ttl_asfamiliariFamily), "GroupName",
    			resources.getString(R.string.ttl_asfamiliariOthers), "Title",
    			familyItem.getString("Others"), "Description",
    			"OthersEditable", "Editable");
    	// The initial total of dependents is the sum of the four count fields, stored as item 6
    	// with Editable "False".
    	int totalFamily = Integer.parseInt(familyItem.getNumberString("Spouses"));
    	totalFamily += Integer.parseInt(familyItem.getNumberString("MinorSons"));
    	totalFamily += Integer.parseInt(familyItem.getNumberString("AdultSonsHandicap"));
    	totalFamily += Integer.parseInt(familyItem.getNumberString("Others"));
    	ParamMap familyTotalRow = new ParamMap();
    	familyTotalRow.putPairsReversed(
    			"Group2", "Group",
    			resources.getString(R.string.ttl_asfamiliariFamily), "GroupName",
    			resources.getString(R.string.ttl_asfamiliariTotalCarico), "Title",
    			Integer.toString(totalFamily), "Description",
    			"False", "Editable");
    	displayItems.add(familySpouseRow);
    	displayItems.add(familyMSonRow);
    	displayItems.add(familyASonRow);
    	displayItems.add(familyOthersRow);
    	displayItems.add(familyTotalRow);
    	ParamMap incomeRow = new ParamMap();
    	incomeRow.putPairsReversed(
    			"Group3", "Group",
    			resources.getString(R.string.ttl_asfamiliariIncome), "GroupName",
    			resources.getString(R.string.ttl_asfamiliariFamilyIncome), "Title",
    			familyItem.getString("Income"), "Description",
    			"True", "Editable");
    	ParamMap employmentIncomeRow = new ParamMap();
    	employmentIncomeRow.putPairsReversed(
    			"Group3", "Group",
    			resources.getString(R.string.ttl_asfamiliariIncome), "GroupName",
    			resources.getString(R.string.ttl_asfamiliariEmploymentIncome), "Title",
    			familyItem.getString("EmploymentIncome"), "Description",
    			"True", "Editable");
    	displayItems.add(incomeRow);
    	displayItems.add(employmentIncomeRow);
    		
    }

	private void storeFamilyData(ParamMap aRow) {
		
    	try {
    		familyValues.clear();
			// clone gives familyValues its own ParamMap, so the two puts below change it rather than
			// the row held in types2.
			familyValues = (ParamMap) aRow.clone();
			familyValues.put("Spouses", aRow.getNumberString("Spouses"));
			familyValues.put("INPSCode", aRow.getNumberString("INPSCode"));
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}

	}

	// rethrows any throwable unchanged without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
    
	private String resolveFamilyKey(String type1Key, String type2Key) {

		filteredTypes.clear();
		filteredTypes = types2.filterByValue("FamilyType", type1Key);
		if (filteredTypes.toArray().length>0) {
			RowList filterList2 = filteredTypes.filterByValue("Key", type2Key);
			if (filterList2.toArray().length>0) {
				storeFamilyData((ParamMap) filterList2.get(0));
			} else {
				type2Key = filteredTypes.getValue(0, "Key");
				storeFamilyData((ParamMap) filteredTypes.get(0));
			}
		}

		return type2Key;
	}

    /**
     * Loads types1 from the first cached file and, only if that works, types2 from the second.
     * Returns true only when both load.
     */
    private boolean loadCachedTypes() {

    	boolean rc = false;

    	String filename = "assegniFamiliariTypes.xml";
    	String xmlString = readCachedFile("Temp", filename);
    	if (!"".equals(xmlString) && loadTypeDictionary(xmlString, 940)) {
    		filename = "assegniFamiliariTypes2.xml";
	    	xmlString = readCachedFile("Temp", filename);
	    	if (!"".equals(xmlString) && loadTypeDictionary(xmlString, 950)) {
	    		rc = true;
	    	}
    	}

    	return rc;
    }
    
	/**
	 * Looks for the file in either store layout, preferring the nested one, and decrypts it with
	 * the app cipher. A missing file or any failure gives "", which callers treat as no data.
	 */
	private String readCachedFile(String folderName, String filename) {
		String fileName = folderName+File.separator+filename;

		if (SecureFileStore.fileExistsNested(fileName) || SecureFileStore.fileExistsSubfolder(fileName)) {
			try {
				String xmlString = SecureFileStore.fileExistsNested(fileName)
						? SecureFileStore.readStringNested(folderName, filename)
						: SecureFileStore.readStringSubfolder(folderName, filename);
				return CryptoUtils.decryptString(xmlString, AppSettings.getCipher());
			} catch (Exception ex) { }
		}

		return "";
	}

	/**
	 * Parses the reply. If it carries a Message, that text goes back as the MsgBox extra with
	 * RESULT_OK. The activity then finishes in either case.
	 */
	private void finishWithResponse(String responseDataString, int responseParseType) {
		
		Intent result = new Intent();
		XmlResponseParser dataParser = new XmlResponseParser(this.context, responseDataString, responseParseType, false);
		if (dataParser.isDataLoaded()) {
			ParamMap resultRow = dataParser.getValues();
	    	if (resultRow.hasValue("Message")) {
				result.putExtra("MsgBox", resultRow.getString("Message"));
	    		setResult(RESULT_OK,result);
	    	}
		}
        
		finish();

	}

	/**
	 * Replaces types1 for parse type 940 and types2 for any other type, but only when the parsed
	 * result has an itemsArrayDict.
	 */
	private boolean loadTypeDictionary(String responseDataString, int responseParseType) {

    	boolean rc = false;
    	
		XmlResponseParser dataParser = new XmlResponseParser(this.context, responseDataString, responseParseType, false);
		if (dataParser.isDataLoaded()) {
			ParamMap resultRow = dataParser.getValues();
	    	if (resultRow.hasValue("itemsArrayDict")) {
	    		if (responseParseType==940) {
					types1 = (RowList) resultRow.get("itemsArrayDict");
	    		} else {
					types2 = (RowList) resultRow.get("itemsArrayDict");
	    		}
    			rc = true;
	    	}
		}

    	return rc;
    }
   
	/**
	 * Sends the edited rows. Without a restorable session it opens login instead and nothing is
	 * sent.
	 */
	private void submitFamilyCheck() {

		if (!LoginPrefs.restoreSession(this.context)) {
	    	Intent i = new Intent(this, ViewLoginActivity.class);
	    	startActivityForResult(i, 1000);
		} else {
	    	String gVersion = AppSettings.getSessionId();
			if ("".equals(gVersion)) {
			}
	    	// Field order: familyId, first key, second key, Spouses, MinorSons, AdultSonsHandicap,
	    	// Others, Income, EmploymentIncome. The total (item 6) is not sent.
	    	String familyData = familyId+'|';
	    	ParamMap aItem = new ParamMap();
	    	aItem = (ParamMap) displayItems.get(0);
	    	familyData += aItem.getString("Key")+'|';
	    	aItem = (ParamMap) displayItems.get(1);
	    	familyData += aItem.getString("Key")+'|';
	    	aItem = (ParamMap) displayItems.get(2);
	    	familyData += aItem.getString("Description")+'|';
	    	aItem = (ParamMap) displayItems.get(3);
	    	familyData += aItem.getString("Description")+'|';
	    	aItem = (ParamMap) displayItems.get(4);
	    	familyData += aItem.getString("Description")+'|';
	    	aItem = (ParamMap) displayItems.get(5);
	    	familyData += aItem.getString("Description")+'|';
	    	// amounts: drop thousands separators, use '.' as decimal point
	    	aItem = (ParamMap) displayItems.get(7);
	    	// For example, "1.234,56" becomes "1c234,56", then "1234,56", then "1234.56".
	    	familyData += aItem.getString("Description").replace('.', 'c').replaceAll("c", "").replace(',', '.')+'|';
	    	aItem = (ParamMap) displayItems.get(8);
	    	familyData += aItem.getString("Description").replace('.', 'c').replaceAll("c", "").replace(',', '.');
            
	    	requestManager.setHandler(responseHandler);
	    	requestManager.showProgress(resources.getString(R.string.mess_d_SubmittingRequest));
	    	// Request type 280 is the value responseHandler switches on to finish with the reply.
	    	requestManager.setXmlRequest(
	    			280,
	    			"setFamilyCheck",
	    			familyData,
	    			false,
	    			"setfamillycheck.xml",
	    			"Temp",
	    			false,
	    			960,
	    			960,
	    			false);
	    	requestManager.onFinish();
	    	requestManager.execute();

		}
	}
	
	/**
	 * Picker results: 12001 comes from the first-type picker and 12002 from the second. Each
	 * applies the chosen Key, then redraws the list.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 12001) {
			if (resultCode == RESULT_OK) {
	    		applyType1Selection(data.getExtras().getString("Selected"));
				itemAdapter.refresh();
			}
		}
		if (requestCode == 12002) {
			if (resultCode == RESULT_OK) {
	    		applyType2Selection(data.getExtras().getString("Selected"));
				itemAdapter.refresh();
			}
		}
	}

	
	/**
	 * With changes pending, Yes submits (the activity finishes when the reply arrives) and No
	 * stays on screen.
	 */
	@Override
	public void onBackPressed() {
		if (modified) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getResources().getString(R.string.mess_Data_Modified))
			       .setCancelable(false)
			       .setPositiveButton(getResources().getString(R.string.btn_Yes), new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   submitFamilyCheck();
			           }
			       })
			       .setNegativeButton("No", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                dialog.cancel();
			        	    // Clearing the flag makes the next back press finish without asking.
			        	    modified = false;
			           }
			       });
			AlertDialog alert = builder.create();
			alert.show();
		} else {
			finish();
		}
	}

	/**
	 * Stores the new first type in item 0, then re-resolves the second type against it. The second
	 * row may switch to the first types2 row that fits the new type.
	 */
	private void applyType1Selection(String key) {
		String description = types1.lookupValue("Key", key, "Description");
		displayItems.updateValueIfPresent(0, "Key", key);
		displayItems.updateValueIfPresent(0, "Description", description);
		// Adapter position 2 is the second type row (item 1). Its current key is kept if it still
		// fits the new first type.
		String newKey2 = resolveFamilyKey(key, itemAdapter.getItem(2).getString("Key"));
		if (!"".equals(newKey2)) {
			description = types2.lookupValue("Key", newKey2, "Description");
			displayItems.updateValueIfPresent(1, "Key", newKey2);
			displayItems.updateValueIfPresent(1, "Description", description);
		}
	}

	/**
	 * Checks the chosen second key against the current first type (adapter position 1) and stores
	 * the resolved key and description in item 1.
	 */
	private void applyType2Selection(String key) {
		String newKey2 = resolveFamilyKey(itemAdapter.getItem(1).getString("Key"), key);
		if (!"".equals(newKey2)) {
			String description = types2.lookupValue("Key", newKey2, "Description");
			displayItems.updateValueIfPresent(1, "Key", newKey2);
			displayItems.updateValueIfPresent(1, "Description", description);
		}
	}

	/**
	 * Formats the input to two decimals and stores it. If formatting throws, the row keeps its old
	 * value.
	 */
	private void setDecimalValue(int itemIndex, String valueStr) {
		
		try {
			String funcAmount = AppUtils.formatNumber(valueStr, 2);
			displayItems.updateValueIfPresent(itemIndex, "Description", funcAmount);
			itemAdapter.refresh();
		} catch(Exception e) {
		}
		
	}

	/**
	 * Stores the parsed integer, so "007" is saved as "7". Empty or non-numeric input throws, and
	 * the row is left unchanged.
	 */
	private void setIntegerValue(int itemIndex, String valueStr) {
		
		try {
			int funcAmount = Integer.parseInt(valueStr);
			displayItems.updateValueIfPresent(itemIndex, "Description", Integer.toString(funcAmount));
			itemAdapter.refresh();
		} catch(Exception e) {
		}
		
	}

    // list positions include the group header rows, item indices do not
    public void editItem(int itemPosixion) {
	
		
		// Set before any editor opens, so even a cancelled picker or dialog counts as a change for
		// onBackPressed.
		modified = true;
    	ParamMap item = itemAdapter.getItem(itemPosixion);
    	if (itemPosixion==1) {
			// The picker gets types1 as Key/Value pairs plus the current key, and returns the
			// selected Key to onActivityResult under request 12001.
			RowList dataList = types1.projectTwoFields("Key", "Description", "Key", "Value");
    		Intent pickerIntent = new Intent(getApplicationContext(), ViewKvpTableActivity.class);
    		pickerIntent.putStringArrayListExtra("DataSourceOriginal", dataList.toMapList());
    		pickerIntent.putExtra("Key", item.getString("Key"));
    		pickerIntent.putExtra("OnSelectReturnField", "Key");
    		pickerIntent.putExtra("CellName", 10);
	    	startActivityForResult(pickerIntent, 12001);
    	}
    	if (itemPosixion==2) {
			// Only second types that fit the current first type are offered, because filteredTypes
			// was filled by the last resolveFamilyKey.
			RowList dataList = filteredTypes.projectTwoFields("Key", "Description", "Key", "Value");
    		Intent pickerIntent = new Intent(getApplicationContext(), ViewKvpTableActivity.class);
    		pickerIntent.putStringArrayListExtra("DataSourceOriginal", dataList.toMapList());
    		pickerIntent.putExtra("Key", item.getString("Key"));
    		pickerIntent.putExtra("OnSelectReturnField", "Key");
    		pickerIntent.putExtra("CellName", 10);
	    	startActivityForResult(pickerIntent, 12002);
    	}
    	// Positions 4 to 7 are the four dependent counts. The dialog accepts digits only, so no
    	// sign or decimal point can be typed.
    	if (4<=itemPosixion && itemPosixion<=7) {
    		pendingIndex = itemPosixion;
    		final EditText editText = new EditText(context);
    		editText.setText(item.getNumberString("Description"));
    		editText.setKeyListener( new NumberKeyListener (){
    			@Override
    			protected char[] getAcceptedChars(){
    				return new char[]{'0','1', '2', '3', '4', '5', '6', '7', '8', '9'};
    			}
    			@Override
    			public int getInputType(){
					return InputType.TYPE_CLASS_NUMBER;
    			}
    		});

    		// Two header rows precede the dependent rows, so position 4 maps to item 2 (Spouses)
    		// and position 7 to item 5 (Others).
    		final int fixedIndex = 2;
    		new AlertDialog.Builder(context)
    		    .setTitle("MyPayRoll")
    		    .setMessage(item.getNumberString("Title"))
    		    .setView(editText)
    		    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
    		        public void onClick(DialogInterface dialog, int whichButton) {
    		        	setIntegerValue(pendingIndex-fixedIndex, editText.getText().toString());
    		        	
    		        	// After the member is stored, the total row (item 6) is set to the new sum
    		        	// of the four counts.
    		        	setIntegerValue(6, getTotalDependents());
    		        }
    		    })
    		    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
    		        public void onClick(DialogInterface dialog, int whichButton) {
    		        	
    		        }
    		    }).show();
    		
    	}
    	// Positions 8 and up are the amounts. Position 8 is the total, whose Editable "False"
    	// keeps it from being tapped.
    	if (8<=itemPosixion) {
    		pendingIndex = itemPosixion;
    		final EditText editText = new EditText(context);
    		editText.setText(AppUtils.formatLocalNumber(item.getNumberString("Description"),2));
    		editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

    		// Three header rows precede the income rows, so position 10 maps to item 7 (Income)
    		// and 11 to item 8 (EmploymentIncome).
    		final int fixedIndex = 3;
    		new AlertDialog.Builder(context)
    		    .setTitle("MyPayRoll")
    		    .setMessage(item.getNumberString("Title"))
    		    .setView(editText)
    		    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
    		        public void onClick(DialogInterface dialog, int whichButton) {
    		        	setDecimalValue(pendingIndex-fixedIndex, editText.getText().toString());
    		        }
    		    })
    		    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
    		        public void onClick(DialogInterface dialog, int whichButton) {
    		        	
    		        }
    		    }).show();
    		
    	}
    	
    }


	/**
	 * Receives request results. An error code other than "" or "0", or a parse type of 0, shows an
	 * error. Empty data only hides the loader, and a reply to request 280 finishes the activity.
	 */
	private Handler responseHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			Bundle bundle = msg.getData();

			if ((!"".equals(bundle.getString("ResponseErrCode")) && !"0".equals(bundle.getString("ResponseErrCode")))
					|| bundle.getInt("ResponseParseType") == 0) {
				if (!"".equals(bundle.get("ResponseErrMessage"))) {
					AlertUtils.showAlert(context,
							getResources().getString(R.string.mess_Errore).toString(),
							bundle.get("ResponseErrMessage").toString());
					// Clearing the flag after an error lets the next back press leave without
					// asking again.
					modified = false;
				} else if (!"".equals(bundle.get("ExceptionErrMessage"))) {
					AlertUtils.showAlert(context,
							getResources().getString(R.string.mess_Errore).toString(),
							bundle.get("ExceptionErrMessage").toString());
					modified = false;
				}
			} else if ("".equals(bundle.getString("ResponseData"))) {
				LoadingIndicator.dismiss();
			} else {

				switch (bundle.getInt("RequestType")) {

				case 280:

					finishWithResponse(bundle.getString("ResponseData"), bundle.getInt("ResponseParseType"));

					break;

				}

			}
		}
	};


}
