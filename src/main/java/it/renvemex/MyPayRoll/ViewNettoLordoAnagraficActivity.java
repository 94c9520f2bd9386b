/*
 * Lets the user edit nine payroll parameters passed in by the calling screen and hands the edited
 * set back to it. The incoming string is split into a flat key/value map, and one list row is
 * built per parameter from it. Tapping a row opens either a picker screen fed from lookup tables
 * downloaded from the server or, for the part-time row, a number dialog. One shared handler routes
 * each download reply by request type: the "netGrossTables" request replaces the whole table map,
 * while a change to certain rows fetches a dependent list and preselects its first entry in the
 * following row. On back, unsaved changes prompt a save that returns the map rejoined with the
 * same delimiter.
 */
package it.renvemex.MyPayRoll;

import app.data.request.AlertUtils;
import app.data.request.AppSettings;
import app.data.request.AppUtils;
import app.data.request.CachedDataRequest;
import app.data.request.LoadingIndicator;
import app.data.request.LoginPrefs;
import app.data.request.ParamMap;
import app.data.request.RowList;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DecimalFormatSymbols;
import java.util.ArrayList;

public class ViewNettoLordoAnagraficActivity extends ListActivity {
    /**
     * Set to this activity in onCreate; used for dialogs, parsers and the session check.
     */
    private Context context;
    /**
     * Rows shown in the list, one ParamMap with Key, Value, Description and Table per parameter,
     * rebuilt from dataSource.
     */
    private RowList rows=new RowList();
    private ItemAdapter adapter;
    /**
     * Filled from the "Values" extra when request 12007 returns; nothing else in this activity
     * reads it.
     */
    private RowList selectedValues=new RowList();
    private RowList tempList=new RowList();
    /**
     * The four lists keys, keyDescriptions, descriptions and tableNames are parallel: index j of
     * each describes row j, so all four must keep the same nine entries in the same order.
     */
    private RowList keys=new RowList();
    private RowList keyDescriptions=new RowList();
    private RowList descriptions=new RowList();
    /**
     * Rows 7 and 8 have no table, so they have no downloaded picker list.
     */
    private RowList tableNames=new RowList();
    /**
     * Picker list for the row last opened, set in openRow and read in applySelection to find the
     * description of the chosen key.
     */
    private RowList filteredItems=new RowList();
    /**
     * Downloaded lookup lists keyed by a table name plus "ItemsArrayDict"; replaced wholesale by
     * the net/gross reply and extended by dependent-list replies.
     */
    ParamMap arrayDicts=new ParamMap();
    /**
     * Flat parameter map holding both code and description for each row; it is what gets returned
     * on save.
     */
    ParamMap dataSource=new ParamMap();
    private CachedDataRequest downloader;
    /**
     * Row whose number dialog is open, read back by the dialog's OK listener.
     */
    private int selectedIndex=-1;
    Resources resources;
    /**
     * Set by any accepted edit; decides whether leaving asks to save.
     */
    private boolean dataChanged=false;

    /**
     * Calls getResources, so it must run after super.onCreate and before any rebuildRows call.
     */
    private void initRowDefinitions(){
        keys.add("Contract");
        keys.add("Level");
        keys.add("Qualification");
        keys.add("INPSQualification");
        keys.add("FamilyDeduction");
        keys.add("Province");
        keys.add("Municipality");
        keys.add("PartTimePercentual");
        keys.add("PensionFund");

        keyDescriptions.add("ContractDesc");
        keyDescriptions.add("LevelDesc");
        keyDescriptions.add("QualificationDesc");
        keyDescriptions.add("INPSQualificationDesc");
        keyDescriptions.add("FamilyDeductionDesc");
        keyDescriptions.add("ProvinceDesc");
        keyDescriptions.add("MunicipalityDesc");
        // ParamMap 7 uses the same name for its key and its description, so writing the description in
        // applyPercentage also overwrites the value.
        keyDescriptions.add("PartTimePercentual");
        keyDescriptions.add("PensionFund");

        descriptions.add(getResources().getString(R.string.netgross_labcontract).toString());
        descriptions.add(getResources().getString(R.string.netgross_lablevel).toString());
        descriptions.add(getResources().getString(R.string.netgross_labqual).toString());
        descriptions.add(getResources().getString(R.string.netgross_laborgqual).toString());
        descriptions.add(getResources().getString(R.string.netgross_labfamdeduction).toString());
        descriptions.add(getResources().getString(R.string.netgross_labprovince).toString());
        descriptions.add(getResources().getString(R.string.netgross_labmunicipality).toString());
        descriptions.add(getResources().getString(R.string.netgross_labparttime).toString());
        descriptions.add(getResources().getString(R.string.netgross_labcassa).toString());

        tableNames.add("ContractsTable");
        tableNames.add("ContractLevels");
        tableNames.add("Qualifications");
        tableNames.add("INPSQualifications");
        tableNames.add("FamilyDeductions");
        tableNames.add("Provinces");
        tableNames.add("Municipalities");
        tableNames.add("");
        tableNames.add("");
    }

    /**
     * Builds rows by index from the four parallel lists, taking code and description for row j
     * from dataSource under keys[j] and keyDescriptions[j].
     */
    private void rebuildRows(){
        rows.clear();
        for (int j = 0; j < keys.count(); j++) {
            ParamMap entry = new ParamMap();
            // Arguments come in value-then-name pairs, e.g. dataSource's "Level" value is stored
            // under "Key" and its "LevelDesc" value under "Value".
            entry.putPairsReversed(dataSource.getNumberString(keys.get(j)), "Key",
                    dataSource.getNumberString(keyDescriptions.get(j)),"Value",
                    descriptions.get(j), "Description",
                    tableNames.get(j),"Table");
            rows.add(entry);
            // Runs on every pass of the loop, so the adapter ends up holding the complete list
            // once the loop finishes.
            adapter.replaceItems(rows);
        }
    }

    /**
     * Any previous values are dropped first, so the map holds only what this string contains.
     */
    private void loadDataSource(String data){
        dataSource.clear();
        // Fields are separated by the same multi-character delimiter that onBackPressed uses to
        // rejoin them.
        dataSource.putSplitOn(data, "\u00a7$|&\u00a7");
        rebuildRows();
    }

    /**
     * Requests the list that depends on row tableIndex, sending the newly chosen key as the filter
     * string; only 0, 2 and 5 start a request, and any other index does nothing.
     */
    private void downloadTable(String itemsToSkip,int tableIndex){
        if(tableIndex==5){
            downloader.setHandler(responseHandler);
            downloader.showProgress("Downloading...");
            // The first argument becomes the RequestType of the reply, which responseHandler uses
            // to route it to handleArrayResponse with the same index.
            downloader.setXmlRequest(tableIndex,"municipalities", itemsToSkip, false,
                    "municipalities.xml", "NettoLordo", true,
                    1640, 1645,false);
            downloader.onFinish();
            downloader.execute();
        }

        if(tableIndex==2){
            downloader.setHandler(responseHandler);
            downloader.showProgress("Downloading...");
            downloader.setXmlRequest(tableIndex,"INPSQualifications", itemsToSkip, false,
                    "inpsqualifications.xml", "NettoLordo", true,
                    1660, 1665,false);
            downloader.onFinish();
            downloader.execute();
        }

        if(tableIndex==0){
            downloader.setHandler(responseHandler);
            downloader.showProgress("Downloading...");
            downloader.setXmlRequest(tableIndex,"contractLevels", itemsToSkip, false,
                    "contractlevels.xml", "NettoLordo", true,
                    1650, 1655,false);
            downloader.onFinish();
            downloader.execute();
        }
    }
    /**
     * Handles the reply to the 430 request; only parse types 1630 and 1620 are used, and only a
     * parse that loaded data replaces arrayDicts.
     */
    private void handleNetGrossResponse(String responseData, int parseType){
        if(parseType== 1630 ||
                parseType==1620) {
            XmlResponseParser subTablesParser = new XmlResponseParser(context, responseData,
                    parseType, false);
            if (subTablesParser.isDataLoaded()) {
                arrayDicts.clear();
                arrayDicts = subTablesParser.getValues();
            }
        }
    }

    /**
     * The reply fills the row after the one that changed: 0 fills 1 (levels), 2 fills 3 (INPS
     * qualification), 5 fills 6 (municipality). The list is stored under the next row's table plus
     * "ItemsArrayDict", e.g. "ContractLevelsItemsArrayDict", where openRow looks for it.
     */
    private void handleArrayResponse(String responseData, int parseType, int tableIndex){
        XmlResponseParser subTablesParser = new XmlResponseParser(context, responseData, parseType,false);
        if(subTablesParser.isDataLoaded()){
            ParamMap tables= new ParamMap();
            tables=subTablesParser.getValues();
            if(tables.containsKey("itemsArrayDict")) {
                int nextTableIndex = tableIndex + 1;
                RowList itemsRecord = (RowList) tables.get("itemsArrayDict");
                // An empty list leaves both arrayDicts and the next row unchanged.
                if (itemsRecord.count() > 0) {
                    arrayDicts.put(tableNames.get(nextTableIndex).toString()+"ItemsArrayDict", itemsRecord);
                    //Se sto scaricando una lista di Dizionari, metto come item corrente il primo
                    ParamMap cd=(ParamMap) itemsRecord.get(0);
                    String key=cd.getString("Key");
                    String desc=cd.getString("Description");
                        // The first entry becomes the next row's selection only when it has a
                        // non-empty description; otherwise the list is stored but the row keeps
                        // its old value.
                        if(!"".equals(desc)){
                            dataSource.put(keys.get(nextTableIndex).toString(),key.toString());
                            dataSource.put(keyDescriptions.get(nextTableIndex).toString(),desc.toString());
                            rebuildRows(); adapter.refresh();
                    }
                }
            }
        }
    }

    /**
     * Replies count as successful only when the error code is empty or "0" and a parse type is
     * set; failures only hide the loading indicator.
     */
    private Handler responseHandler =new Handler() {
        public void handleMessage(Message msg) {
            Bundle b = msg.getData();
            if (("".equals(b.getString("ResponseErrCode")) || "0".equals(b.getString("ResponseErrCode"))) && (b.getInt("ResponseParseType")!= 0)) {
                // An empty payload needs no parsing, so the indicator is hidden and nothing else
                // changes.
                if ("".equals(b.getString("ResponseData"))) {
                    LoadingIndicator.hide();
                    return;
                } else {
                    // A RequestType of 430 marks the full table download, while 0, 2 and 5 are the
                    // row indexes passed to downloadTable.
                    if (b.getInt("RequestType") == 430) {
                        handleNetGrossResponse(b.getString("ResponseData"), b.getInt("ResponseParseType"));
                    }
                    //Download Items... FROM NETGROSS INFO Fields (Downlod Arrays)
                    if (b.getInt("RequestType") == 0 || b.getInt("RequestType") == 2 || b.getInt("RequestType") == 5) {
                        handleArrayResponse(b.getString("ResponseData"), b.getInt("ResponseParseType"), b.getInt("RequestType"));
                    }
                }
            }else {
                LoadingIndicator.hide();
            }
        }
    };

    /**
     * Without a restorable session it opens the login screen instead of downloading; onResume
     * tries again when the activity comes back.
     */
    private void requestNetGrossTables() {
    if (!LoginPrefs.restoreSession(context)) {
        //richiedo login
        Intent intLogin = new Intent(this, ViewLoginActivity.class);
        startActivityForResult(intLogin, 1000);
    } else {
        downloader.setHandler(responseHandler);
        downloader.showProgress("Downloading...");
        downloader.setXmlRequest(430, "netGrossTables", "", true,
                "nettolordoana.xml", "NettoLordo", true,
                1630, 1620,false);
        downloader.onFinish();
        downloader.execute();
    }
    }

    /**
     * originalResponse is the Key chosen in the picker; nothing changes unless dataSource already
     * holds that row's key, the choice differs from it, and filteredItems has a non-empty Value
     * for it.
     */
    private void applySelection(String originalResponse, final int rowIndex){
        String indKVP=originalResponse;
        if(dataSource.containsKey(keys.get(rowIndex).toString())){
            if(!indKVP.equals(dataSource.getString(keys.get(rowIndex).toString()))){
                // For example, choosing key "7" finds the filteredItems row whose Key is "7" and
                // takes its Value as the description stored in keyDescriptions[rowIndex].
                String descKVP=filteredItems.lookupValue("Key",indKVP,"Value");
                if(!"".equals(descKVP)){
                    dataChanged=true;
                    dataSource.put(keys.get(rowIndex).toString(),indKVP.toString());
                    dataSource.put(keyDescriptions.get(rowIndex).toString(),descKVP.toString());
                    rebuildRows(); adapter.refresh();
                    //gestisco i collegamenti fra tabelle
                    if (rowIndex == 5 || rowIndex == 2 || rowIndex == 0) {
                        // The dependent download is sent only after the new key is saved and
                        // shown, and it uses that key as its filter.
                        downloadTable(indKVP,rowIndex);
                    }
                }
            }
        }
    }

    /**
     * Takes the text typed in the dialog, changes the locale decimal separator to '.', and accepts
     * values above 0 up to 100: with a comma separator, "37,5" becomes 37.5 and is stored
     * formatted to two decimals.
     */
    private void applyPercentage (final int rowIndex,String data){
        try {
            data=data.replace(DecimalFormatSymbols.getInstance().getDecimalSeparator(), '.');
            String percentValue=AppUtils.formatNumber(data,2);
            // If the text cannot be parsed, the exception lands in the empty catch below and
            // nothing changes, with no message shown.
            double perc=Double.parseDouble(data.toString());
            if((0< perc) && (perc<= 100))
            {
                dataChanged=true;
                // Both the shown row and dataSource are updated directly, without a rebuild from
                // dataSource.
                rows.updateValueIfPresent(rowIndex,"Value",percentValue);
                dataSource.put(keyDescriptions.get(rowIndex).toString(),percentValue.toString());
                adapter.refresh();
            }else{
                AlertUtils.showAlert(context, getResources().getString(R.string.msg_Error).toString(),getResources().getString(R.string.msg_numeric_perc_invalid));
            }
        } catch (Exception e) {
        }
    }

    /**
     * Shows two view types, parameter rows and group headers; each view's ViewHolder also carries
     * whether a tap should open the row.
     */
    private class ItemAdapter extends SelectableListAdapter {

        private LayoutInflater inflater;

        public ItemAdapter() {
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getViewTypeCount() {
            return 2;
        }

        /**
         * A group header is used only while the list is filtered and the item carries the
         * group-header key; otherwise it is a normal row.
         */
        public int getItemViewType(int position) {
            int type;
            if (isFiltered() && getItem(position).containsKey(RowList.groupHeaderKey)) {
                type = 1;
            } else {
                type = 0;
            }
            return type;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            ParamMap rowData = getItem(position);
            View result = convertView;
            ViewHolder vh;

            // New views get their child views looked up once and cached in the tag; recycled views
            // reuse the cached holder.
            if (convertView == null) {
                vh = new ViewHolder();
                switch (type) {
                    case 0: {
                        result = inflater.inflate(R.layout.row_user_info, null);
                        vh.labelView =(TextView) result.findViewById(R.id.tvItemLabel);
                        vh.valueView =(TextView) result.findViewById(R.id.tvItemDesc);
                        vh.iconView =(ImageView) result.findViewById(R.id.imgItem);
                        break;
                    }

                    case 1: {
                        result = inflater.inflate(R.layout.row_group_header, null);
                        // Adds top space to every header except one at the first position.
                        if (position != 0) result.setPadding(0, 50, 0, 0);
                        vh.labelView =(TextView) result.findViewById(R.id.header_label);
                        break;
                    }
                }

                result.setTag(vh);
            } else {
                vh = (ViewHolder) result.getTag();
            }

            vh.rowData = rowData;
            vh.viewType = type;

            switch (type) {
                case 0: {
                    vh.labelView.setText(rowData.getString("Description"));
                    vh.valueView.setText(rowData.getString("Value"));
                    //Disabilito la cella per unchanged
                    String img="icon_accessory_disclosure_"+
                            (position != 0 && position != 2 && position != 3 && position != 8?"on":"off");
                        // Builds a drawable name ending in "on" or "off" and looks it up by name
                        // in the app's package.
                        int imgres = getResources().getIdentifier(img, "drawable", "it.renvemex.MyPayRoll");
                        vh.iconView.setImageResource(imgres);
                        // Rows 0, 2, 3 and 8 get the "off" icon and ignore taps; only rows 1, 4,
                        // 5, 6 and 7 can be opened.
                        vh.isEnabled = position != 0 && position != 2 && position != 3 && position != 8;
                    break;
                }

                case 1: {
                    vh.labelView.setText("  " +rowData.getString("GroupName"));
                    vh.isEnabled = false;
                    break;
                }
            }

            return result;
        }
    }

    /**
     * Rows below 7 open the picker only if their row has all four fields and arrayDicts already
     * holds the list for its table; row 7 opens the percentage dialog instead.
     */
    public void openRow(final int rowIndex) {
        ParamMap tappedRow = adapter.getItem(rowIndex);
        if (tappedRow.hasValue("Key") && tappedRow.hasValue("Value") && tappedRow.hasValue("Description") && tappedRow.hasValue("Table") && rowIndex < 7) {
            if (arrayDicts.containsKey(tappedRow.getString("Table") + "ItemsArrayDict")) {

                filteredItems = new RowList();
                if (arrayDicts.containsKey(tappedRow.getString("Table") + "ItemsArrayDict")) {
                    // The list is projected to Key and Value fields, the names applySelection
                    // later reads through lookupValue.
                    RowList tmp = ((RowList) arrayDicts.get(tappedRow.getString("Table") + "ItemsArrayDict")).projectTwoFields("Key", "Description","Key","Value");
                    filteredItems = tmp;
                }

                Intent moreDetails = new Intent(getApplicationContext(), ViewKvpTableActivity.class);
                moreDetails.putStringArrayListExtra("DataSourceOriginal", filteredItems.toMapList());
                moreDetails.putExtra("Key", tappedRow.getString("Key"));
                moreDetails.putExtra("OnSelectReturnField", "Key"); //Value o Key
                moreDetails.putExtra("CellName", 10);
                // The request code carries the row: row 6 gives 20006, and onActivityResult
                // subtracts 20000 to get 6 back.
                startActivityForResult(moreDetails, 20000 + rowIndex);
            }
        }
        if(rowIndex==7){
            selectedIndex = rowIndex;
            final EditText input = new EditText(this.context);
            // The stored value is shown in the local number format with two decimals, matching the
            // separator applyPercentage converts back.
            input.setText(AppUtils.formatLocalNumber(tappedRow.getNumberString("Value"),2));
            input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

            AlertDialog dialog=new AlertDialog.Builder(this.context)
                    .setTitle("MyPayRoll")
                    .setMessage(tappedRow.getNumberString("Description"))
                    .setView(input)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            applyPercentage(selectedIndex, input.getText().toString());
                        } }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Do nothing.
                        }}).show();
        }
    }

    /**
     * Only request codes 12007 and those above 20000 are handled here; other results, such as the
     * login screen's 1000, fall through.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Whatever the result code, the table download is started again after the returned values
        // are stored.
        if (requestCode == 12007) {
            selectedValues.clear();
            if (resultCode == RESULT_OK) {
                ArrayList<String> returnValues = data.getExtras().getStringArrayList("Values");
                selectedValues.addObjects(returnValues.toArray());
            }
            requestNetGrossTables();
        }
        //handling Details 20000 - 20.xxx : infatti in questo modo il request code sarà 20.000 + riga selezionata
        if (requestCode > 20000) {
            // A cancelled picker leaves the row unchanged.
            if (resultCode == RESULT_OK) {
                //Gestisco il parametro selected (la risposta delle activity MyKVP)
                applySelection(data.getExtras().getString("Selected"),requestCode - 20000);
            }
        }
    }

    /**
     * With no changes it just finishes; otherwise it asks whether to save before leaving.
     */
    @Override
    public void onBackPressed() {
        if(dataChanged){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.netgross_action_save))
                    .setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.yes_o_bt), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            //saveData
                            Intent backData = new Intent();
                            // Only the Yes path sets a result, so the caller sees RESULT_OK and
                            // the rejoined map only then.
                            backData.putExtra("DataSourceString", dataSource.toDelimitedString("\u00a7$|&\u00a7"));
                            setResult(RESULT_OK, backData);
                            finish();
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            finish();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
        else finish();
    }

    /**
     * The adapter is set before the row definitions and the incoming data are loaded, because
     * rebuildRows hands its rows to the adapter.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.kvp_table_view);

        resources = getResources();
        setTitle("MyPayRoll" + " - " + resources.getString(R.string.menu_netgross));
        context = this;
        downloader = new CachedDataRequest();
        downloader.setContext(this);
        downloader.setResources(getResources());
        downloader.setHandler(responseHandler);
        downloader.onProgress(500);

        adapter = new ItemAdapter();
        adapter.replaceItems(rows);
        setListAdapter(adapter);

        //Abilita/Disabilita TextFiltering
        ListView listView = getListView();
        listView.setTextFilterEnabled(true);

        // Must run before loadDataSource, whose rebuildRows loops over these lists; without a
        // "DataSourceString" extra the list stays empty.
        initRowDefinitions();

        // Recupero dati dal bundle
        Bundle b = getIntent().getExtras();
        if (b != null) {
            if (b.containsKey("DataSourceString")) {
                loadDataSource(b.getString("DataSourceString"));
            }
            if (b.containsKey("setTitle")) {
                setTitle("MyPayRoll" + " - " + b.getString("setTitle"));
            }
        }

        // The tap is gated by the isEnabled flag stored in the view's ViewHolder by getView.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ViewHolder vh = new ViewHolder();
                vh=(ViewHolder)view.getTag();
                if(vh.isEnabled) {
                    openRow(position);
                }
            }
        });
    }
    @Override
    protected void onDestroy() {
        // Stops the downloader before the activity goes away so its replies do not reach this
        // screen afterwards.
        downloader.stop();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        AppSettings.checkSessionExpired();
        super.onResume();
        // Each resume checks the session again; once logged in, tables are requested only while
        // arrayDicts is still empty, so they are fetched once per activity instance unless a reply
        // leaves it empty.
        if (!LoginPrefs.restoreSession(this)) {
            //richiedo login
            Intent intLogin = new Intent(this, ViewLoginActivity.class);
            startActivityForResult(intLogin, 1000);
        } else {
            //carico il nettolordo
            if (arrayDicts.isEmpty()) requestNetGrossTables();
        }
    }

    /**
     * Cached child views plus the row data, type and tap flag, stored as each row view's tag.
     */
    public static class ViewHolder {
        public ParamMap rowData;
        public boolean isEnabled;
        public int viewType;
        public TextView labelView;
        public TextView valueView;
        public ImageView iconView;
    }

}
