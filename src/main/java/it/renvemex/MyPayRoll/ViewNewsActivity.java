/*
 * Shows a news list fetched by one CachedDataRequest and opens the documents its rows point to.
 * loadItems asks for the full list (request 120), or for a filtered list (121) once a filter
 * chosen in ViewFilterActivity comes back to onActivityResult. listHandler hands the reply to
 * parseItems, which swaps the rows in NewsAdapter. Tapping a row calls openItem, which either
 * opens a nested menu or requests a PDF (251) or HTML file (252); documentHandler turns that reply
 * into a viewer activity. Because both kinds of request use the same client, each one sets its
 * handler first.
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

import android.annotation.SuppressLint;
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

public class ViewNewsActivity extends ListActivity {

    private NewsAdapter adapter;
    private CachedDataRequest networkClient;

    /**
     * Handles file replies. A ResponseErrCode other than an empty string or 0, or a
     * ResponseParseType of 0, counts as failure and only dismisses the progress indicator. For
     * example, codes "" and "0" go on, while "5" or a missing key stops here.
     */
    private final Handler documentHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            if ((!"".equals(bundle.getString("ResponseErrCode")) && !"0".equals(bundle.getString("ResponseErrCode")))
                    || bundle.getInt("ResponseParseType") == 0) {
                LoadingIndicator.dismiss();
            } else if (!"".equals(bundle.getString("ResponseData"))) {
                // A list reply that arrives here is parsed the same way as in listHandler.
                if (bundle.getInt("RequestType") == 120) {
                    ViewNewsActivity.this.parseItems(bundle.getString("ResponseData"), bundle.getInt("ResponseParseType"));
                } else if (bundle.getInt("RequestType") == 251) {
                    LoadingIndicator.dismiss();
                    // The viewer opens only if the file exists or its bytes came in the bundle.
                    // HasByteArray is passed as true whenever that key is present, whatever its
                    // value, and FileToOpen is passed only for a non-empty FileName.
                    if (bundle.getBoolean("FileExists", false) || bundle.containsKey("DataByteArray")) {
                        Intent i = new Intent(ViewNewsActivity.this.context, ViewPdfPlugActivity.class);
                        if (bundle.containsKey("HasByteArray")) {
                            i.putExtra("HasByteArray", true);
                        }
                        if (bundle.containsKey("FileName") && !"".equals(bundle.getString("FileName"))) {
                            i.putExtra("FileToOpen", bundle.getString("FileName"));
                        }
                        ViewNewsActivity.this.startActivity(i);
                    }
                } else if (bundle.getInt("RequestType") == 252) {
                    // Same as the PDF branch, but HTML files go to ViewWebBrowserActivity.
                    LoadingIndicator.dismiss();
                    if (bundle.getBoolean("FileExists", false) || bundle.containsKey("DataByteArray")) {
                        Intent i = new Intent(ViewNewsActivity.this.context, ViewWebBrowserActivity.class);
                        if (bundle.containsKey("HasByteArray")) {
                            i.putExtra("HasByteArray", true);
                        }
                        if (bundle.containsKey("FileName") && !"".equals(bundle.getString("FileName"))) {
                            i.putExtra("FileToOpen", bundle.getString("FileName"));
                        }
                        ViewNewsActivity.this.startActivity(i);
                    }
                }
            } else {
                LoadingIndicator.dismiss();
            }
        }
    };
    /**
     * Handles list replies with the same failure test as documentHandler, and parses both the full
     * (120) and the filtered (121) list.
     */
    private final Handler listHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            if ((!"".equals(bundle.getString("ResponseErrCode")) && !"0".equals(bundle.getString("ResponseErrCode")))
                    || bundle.getInt("ResponseParseType") == 0) {
                LoadingIndicator.dismiss();
            } else if (!"".equals(bundle.getString("ResponseData"))) {
                if (bundle.getInt("RequestType") == 120 || bundle.getInt("RequestType") == 121) {
                    ViewNewsActivity.this.parseItems(bundle.getString("ResponseData"), bundle.getInt("ResponseParseType"));
                }
            } else {
                LoadingIndicator.dismiss();
            }
        }
    };

    private String title;
    /**
     * Rows currently shown; parseItems replaces it as a whole, and onResume checks it to decide
     * whether to load.
     */
    private RowList itemsList = new RowList();

    /**
     * Filter choices offered to ViewFilterActivity, built by initFilters.
     */
    private RowList filterItems = new RowList();
    /**
     * Values returned by ViewFilterActivity; when empty, loadItems makes the unfiltered request.
     */
    private RowList selectedFilterValues = new RowList();

    private Context context;
    Resources resources;

    /**
     * Attached as the tag of each row view. The item click listener reads clickable from it, so
     * group headers, which set it to false, do nothing when tapped.
     */
    public static class ViewHolder {
        public ParamMap item;
        public ImageView iconView;
        public TextView titleView;
        public TextView subtitleView;
        public boolean clickable;
        public int type;
    }

    /**
     * Builds the two filter choices, titled showAll and oggi; they differ in Value (EMPTY or
     * TODAY) and in Footer. The list is cleared first, so calling this again does not duplicate
     * them.
     */
    private void initFilters() {

        ParamMap item = new ParamMap();
        item.putPairsReversed( resources.getString(R.string.showAll), "Title",
                "Date", "Type", "EMPTY", "Value", "DateRange1", "Footer", "DatePicker", "Keyboard");
        ParamMap item2 = new ParamMap();
        item2.putPairsReversed( resources.getString(R.string.oggi), "Title",
                "Date", "Type", "TODAY", "Value", "DateRange2", "Footer", "DatePicker", "Keyboard");
        this.filterItems.clear();
        this.filterItems.add(item);
        this.filterItems.add(item2);
    }

    /**
     * Parses the reply with the parse type the client reported. The progress indicator is
     * dismissed even when parsing fails.
     */
    private void parseItems(String response, int responseParserType) {
        XmlResponseParser xmlParser;
        xmlParser = new XmlResponseParser(this.context, response, responseParserType, false);
        LoadingIndicator.dismiss();
        if(xmlParser.isDataLoaded()) {
            ParamMap xmlMainDict = xmlParser.getValues();
            // Without itemsArrayDict the list stays as it was.
            if(xmlMainDict.containsKey("itemsArrayDict")) {
                LoadingIndicator.dismiss();
                // The parsed RowList becomes the new backing list; the adapter is given it and
                // refreshed.
                this.itemsList = (RowList) xmlMainDict.get("itemsArrayDict");
                adapter.replaceItems(this.itemsList);
                adapter.refresh();
            }
        }
    }

    /**
     * Requests the news list. Without a restorable session, the login screen is started with
     * request code 1000 and nothing is requested.
     */
    private void loadItems() {

        String sep;
        String filterParam;
        if(!LoginPrefs.restoreSession(context)) {
            Intent i = new Intent(this, ViewLoginActivity.class);
            startActivityForResult(i,1000);
            return;
        } else {
            String appVersion = AppSettings.getSessionId();
            if ("".equals(appVersion)) {
            }
        }
        // No selected filter means the full list, request type 120.
        if (selectedFilterValues.isEmpty()) {

            // get the unfiltered list

            LoadingIndicator.dismiss();
            // The handler is set back to listHandler because openItem may have left
            // documentHandler on the shared client.
            this.networkClient.setHandler(listHandler);
            this.networkClient.showProgress(resources.getString(R.string.waitingResponse));
            this.networkClient.setXmlRequest(
                    120,
                    "news", "", true,
                    "news.xml", "Anagrafiche", true,
                    710, 700, true );
            this.networkClient.onFinish();
            this.networkClient.execute();

        } else {

            // The selected filter values, joined with '|', become the request parameter for type
            // 121. The other differences from the unfiltered call are 701 in place of 700 and the
            // last flag set to false.
            sep = selectedFilterValues.joinWith("|");
            LoadingIndicator.dismiss();
            filterParam = sep;

            this.networkClient.setHandler(this.listHandler);
            this.networkClient.showProgress(this.resources.getString(R.string.waitingResponse));
            this.networkClient.setXmlRequest(
                    121,
                    "news", filterParam, true,
                    "news.xml", "Anagrafiche", true,
                    710, 701, false );
            this.networkClient.onFinish();
            this.networkClient.execute();

        }
    }

    /**
     * Acts on a tapped row. A row with a Menu key opens ViewMenuActivity with the Menu entry of
     * its ParserXmlDictionary, if both exist. Otherwise, only the getPayRollSlip, getDocument and
     * getAltro actions are handled; rows with any other action do nothing.
     */
    public void openItem(int itemPosition) {
        ParamMap item = this.adapter.getItem(itemPosition);
        ParamMap parserXmlDictionary;
        if (item.containsKey("Menu")) {
            if (item.containsKey("ParserXmlDictionary")) {
                parserXmlDictionary = (ParamMap) item.get("ParserXmlDictionary");
                if (parserXmlDictionary.containsKey("Menu")) {
                    Intent i = new Intent(getApplicationContext(), ViewMenuActivity.class);
                    i.putExtra("ResponseParseType", 200);
                    i.putExtra("sourceXml", parserXmlDictionary.getString("Menu"));
                    i.putExtra("setTitle", item.getString("Title"));
                    startActivity(i);
                }
            }
        }
        else if ("getPayRollSlip".equals(item.getString("Action")) || "getDocument".equals(item.getString("Action")) || "getAltro".equals(item.getString("Action"))) {
            // The extension is compared ignoring case. PDF or pdf leads to request 251, while htm,
            // html or HTML lead to 252 because they start with htm. Any other extension, such as
            // doc, shows an alert instead.
            if ("pdf".equals(item.getString("FileExtension").toLowerCase()) ||
                    "htm".equals(item.getString("FileExtension").toLowerCase()) || "html".equals(item.getString("FileExtension").toLowerCase())) {
                int requestType;
                if(item.getString("FileExtension").toLowerCase().startsWith("htm")) {
                    requestType = 252;
                } else {
                    requestType = 251;
                }
                // From here, the shared client routes its replies to documentHandler until
                // loadItems sets listHandler again.
                this.networkClient.setHandler(this.documentHandler);
                this.networkClient.showProgress(this.resources.getString(R.string.waitingResponse));
                this.networkClient.setFileRequest(
                        requestType,
                        item.getString("Action"), item.getString("Params"), true,
                        "", "", false,
                        890, 890, false, item.getString("FileName"),item.getString("FileExtension"),item.getString("Title"));
                this.networkClient.onFinish();
                this.networkClient.execute();
            }
            else {
                AlertUtils.showAlert(this.context, getResources().getString(R.string.app_name).toString(), getResources().getString(R.string.FormatoFilePregioSoloPDFHM).toString() );
            }
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Filter result. The selection is cleared first, so a cancelled filter screen (any result
        // other than RESULT_OK) reloads the full list; with RESULT_OK, the returned Values become
        // the new filter.
        if(requestCode == 7001 ) {
            this.selectedFilterValues.clear();
            if(resultCode == RESULT_OK) {
                ArrayList<String> extras = data.getExtras().getStringArrayList("Values");
                this.selectedFilterValues.addObjects(extras.toArray());
            }
            loadItems();
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView( R.layout.messagelistcell_layout);
        this.title="MyPayRoll - News";
        setTitle( "MyPayRoll - News" );
        this.context = this;
        this.resources = getResources();
        this.initFilters();
        // The client is set up once here and reused by every list and file request; its handler
        // starts as listHandler.
        this.networkClient = new CachedDataRequest();
        this.networkClient.setContext(this);
        this.networkClient.setResources(getResources());
        this.networkClient.setHandler(this.listHandler);
        this.networkClient.onProgress(500);
        // The adapter starts on the empty itemsList, so onResume makes the first load.
        this.adapter = new NewsAdapter();
        this.adapter.replaceItems(this.itemsList);
        setListAdapter(this.adapter);
        ListView lv = getListView();
        lv.setTextFilterEnabled(true);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ViewHolder viewHolder = new ViewHolder();
                // The ViewHolder set in getView tells whether the row is a tappable news item.
                viewHolder = (ViewHolder) view.getTag();
                if (viewHolder.clickable) {
                    ViewNewsActivity.this.openItem(position);
                }
            }
        });
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Item id 0 is the one onOptionsItemSelected checks to open the filter screen.
        menu.add(0, 0, 1 , resources.getString(R.string.filterlabel)).setIcon(R.drawable.ic_menu_categories);
        return true;
    }

    protected void onDestroy() {
        this.networkClient.stop();
        super.onDestroy();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 0) {
            // The filter choices go out as DataSourceOriginal, and the result comes back to
            // onActivityResult under request code 7001.
            Intent i = new Intent(getApplicationContext(), ViewFilterActivity.class);
            i.putStringArrayListExtra("DataSourceOriginal", this.filterItems.toMapList());
            i.putExtra("setTitle", this.title.toString());
            startActivityForResult(i, 7001);
        }
        return false;
    }

    public void onResume() {
        // The session expiry check runs before super.onResume. Loading happens only while the list
        // is empty, so returning from a viewer, or any resume once rows are shown, keeps the
        // current rows.
        AppSettings.checkSessionExpired();
        super.onResume();
        if (!LoginPrefs.restoreSession(this)) {
            Intent i = new Intent(this, ViewLoginActivity.class);
            startActivityForResult(i, 1000);
        } else if (this.itemsList.isEmpty()) {
            loadItems();
        }
    }

    private class NewsAdapter extends SelectableListAdapter {
        private LayoutInflater inflater;

        public NewsAdapter() {
            this.inflater = (LayoutInflater) ViewNewsActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Two view types, matching the 0 and 1 that getItemViewType returns, so a recycled view is
         * only handed back for a row of the same kind.
         */
        public int getViewTypeCount() {
            return 2;
        }

        public int getItemViewType(int position) {
            // A row is a group header only while the list is filtered and the item carries
            // groupHeaderKey; in every other case it is a news row.
            if(isFiltered() && getItem(position).containsKey(RowList.groupHeaderKey)) {
                return 1;
            }
            return 0;
        }

        @SuppressLint({"ViewHolder","InflateParams"})
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            int type = getItemViewType(position);
            ParamMap item = getItem(position);
            // New row views are inflated by type and store their ViewHolder as the tag; recycled
            // views bring their ViewHolder back.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                switch (type){
                    case 0:
                        convertView = this.inflater.inflate(R.layout.newslistcell_layout, null);
                        viewHolder.titleView = (TextView) convertView.findViewById(R.id.titleTextView);
                        viewHolder.subtitleView = (TextView) convertView.findViewById(R.id.subTitleTextView);
                        viewHolder.iconView = (ImageView) convertView.findViewById(R.id.menuRowIcon);
                        break;
                    case 1:
                        convertView = this.inflater.inflate(R.layout.my_headergroup, null);
                        // Headers after the first row get 50 pixels of top padding to set the
                        // groups apart.
                        if(position != 0) convertView.setPadding(0,50,0,0);
                        viewHolder.titleView = (TextView) convertView.findViewById(R.id.headerItem);
                        break;
                }
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.item = item;
            viewHolder.type = type;
            if (type == 0) {
                viewHolder.titleView.setText(item.getString("Title"));
                viewHolder.subtitleView.setText(item.getString("SubTitle"));
                // The icon is looked up by name, so an Image of Doc gives the drawable
                // cell_menu_icon_doc in this package.
                viewHolder.iconView.setImageResource(ViewNewsActivity.this.getResources().getIdentifier("cell_menu_icon_" + item.getString("Image").toLowerCase(), "drawable", "it.renvemex.MyPayRoll"));
                viewHolder.clickable = true;
            } else if (type == 1) {
                // Header holders only have a title view, so the subtitle and icon are set only for
                // news rows.
                viewHolder.titleView.setText("  " + item.getString("GroupName"));
                viewHolder.clickable = false;
            }
            return convertView;
        }
    }
}
