/*
 * Shows a list of log entries loaded through a CachedDataRequest, optionally narrowed by values
 * returned from a filter screen. onResume opens the login screen when no session can be restored;
 * otherwise it loads only while the list is still empty. The loader reports through
 * responseHandler, which passes successful responses of request types 440 and 445 to
 * parseResponse, and that swaps the parsed rows into the adapter. Menu item 0 opens the filter
 * screen with the groups from buildFilterGroups, and its result refills filterValues and triggers
 * a reload. Tapping a selectable row opens a ViewMenuActivity when the row carries menu XML.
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

public class ViewLogActivity extends ListActivity {

    /**
     * Rows from the last parsed response. onResume loads only while this is empty, so it stays
     * empty until a response containing itemsArrayDict arrives.
     */
    private RowList items = new RowList();
    Resources resources;
    private LogAdapter logAdapter;
    private CachedDataRequest logLoader;
    private Context context;
    /**
     * Strings returned by the filter screen. Empty selects the unfiltered request 440; otherwise
     * the values are joined and sent with request 445.
     */
    private RowList filterValues = new RowList();
    private RowList filterGroups = new RowList();

    /**
     * Stored as each row view's tag, so a recycled view carries its widgets and the click listener
     * can read selectable without touching the adapter.
     */
    public static class LogRowHolder {
        public ParamMap rowItem;
        public int viewType;
        public boolean selectable;
        public TextView title;
        public TextView subtitle;
    }

    /**
     * The two groups differ only in their title string, the EMPTY/TODAY entry and
     * DateRange1/DateRange2. Clearing first keeps the list at exactly two groups if this runs
     * again; resources must already be set because it reads strings.
     */
    private void buildFilterGroups() {
        ParamMap group1 = new ParamMap();
        group1.putPairsReversed(resources.getString(R.string.filterDefaults), "Title","Date", "Type","EMPTY", "Value","DateRange1", "Footer","DatePicker", "Keyboard");

        ParamMap group2 = new ParamMap();
        group2.putPairsReversed(resources.getString(R.string.filterDateToday), "Title","Date", "Type","TODAY", "Value","DateRange2", "Footer","DatePicker", "Keyboard");

        filterGroups.clear();
        filterGroups.add(group1);
        filterGroups.add(group2);
    }

    /**
     * Success means an error code of "" or "0" together with a nonzero parse type. Empty data and
     * failures only hide the indicator. With data present, only request types 440 and 445, the two
     * that requestLogs sends, are parsed; for example code "0", parse type 5, type 445 reaches
     * parseResponse.
     */
    private Handler responseHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            Bundle data = message.getData();
            if (("".equals(data.getString("ResponseErrCode")) || "0".equals(data.getString("ResponseErrCode"))) && 0 != data.getInt("ResponseParseType")) {
                if ("".equals(data.getString("ResponseData"))) {
                    LoadingIndicator.hide();
                } else if (data.getInt("RequestType") == 440 || data.getInt("RequestType") == 445) {
                    parseResponse(data.getString("ResponseData"), data.getInt("ResponseParseType"));
                }
            } else {
                LoadingIndicator.hide();
            }
        }
    };

    /**
     * The indicator is hidden once parsing has run, whatever the outcome. Rows are replaced only
     * when the parsed values contain itemsArrayDict, so a response without it leaves the previous
     * list on screen.
     */
    private void parseResponse(String xml, int parseType) {
        XmlResponseParser xmlResponseParser = new XmlResponseParser(context, xml, parseType, false);
        LoadingIndicator.hide();
        if (xmlResponseParser.isDataLoaded()) {
            ParamMap values = xmlResponseParser.getValues();
            if (values.hasValue("itemsArrayDict")) {
                LoadingIndicator.hide();
                items = (RowList) values.get("itemsArrayDict");
                logAdapter.replaceItems(items);
            }
        }
    }

    /**
     * Without a restorable session it opens login (request code 1000) and sends nothing. The two
     * branches differ in request type, parameter string, cache file name, one numeric argument and
     * the final flag.
     */
    private void requestLogs() {
        if (!LoginPrefs.restoreSession(context)) {
            startActivityForResult(new Intent(this, ViewLoginActivity.class), 1000);
            return;
        }

        if (filterValues.isEmpty()) {
            LoadingIndicator.hide();
            // The handler is set again before each execute, so every response is routed back to
            // this activity.
            logLoader.setHandler(responseHandler);
            logLoader.showProgress(resources.getString(R.string.waitDataLoadingFirstTime));
            logLoader.setXmlRequest(440, "logs", "", true, "logs.xml", "Logs", true, 1730, 1710, true);
            logLoader.onFinish();
            logLoader.execute();
            return;
        }
        LoadingIndicator.hide();
        // For values ["a","b"] the parameter sent is "a|b".
        String joinedStrings = filterValues.joinWith("|");
        logLoader.setHandler(responseHandler);
        logLoader.showProgress(resources.getString(R.string.waitDataLoadingFirstTime));
        logLoader.setXmlRequest(445, "logs", joinedStrings, true, "logstemp.xml", "Logs", true, 1730, 1720, false);
        logLoader.onFinish();
        logLoader.execute();
    }

    /**
     * Rows without a Menu key or without a ParserXmlDictionary value are ignored. Otherwise the
     * nested dictionary's Menu string is opened as a menu with parse type 200, titled with the
     * row's Title.
     */
    public void openItem(int position) {
        ParamMap item = logAdapter.getItem(position);
        if (item.containsKey("Menu") && item.hasValue("ParserXmlDictionary")) {
            ParamMap menuHashtable = (ParamMap) item.get("ParserXmlDictionary");
            if (menuHashtable.hasValue("Menu")) {
                Intent intent = new Intent(getApplicationContext(), ViewMenuActivity.class);
                intent.putExtra("ResponseParseType", 200);
                intent.putExtra("sourceXml", menuHashtable.getString("Menu"));
                intent.putExtra("setTitle", item.getString("Title"));
                startActivity(intent);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 7001 is the filter screen started from the options menu. Values are cleared first, so a
        // cancelled filter (result not RESULT_OK) reloads the unfiltered list.
        if (requestCode == 7001) {
            filterValues.clear();
            if (resultCode == RESULT_OK) {
                // A RESULT_OK result must carry a "Values" string list in its extras.
                ArrayList<String> values = data.getExtras().getStringArrayList("Values");
                filterValues.addObjects(values.toArray());
            }
            requestLogs();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.log_activity);
        context = this;
        resources = getResources();
        setTitle("MyPayRoll - " + resources.getString(R.string.log));

        // Filter groups are built only after resources is assigned, and the adapter starts out
        // holding the empty items list.
        buildFilterGroups();
        logLoader = new CachedDataRequest();
        logLoader.setContext(this);
        logLoader.setResources(getResources());
        logLoader.setHandler(responseHandler);
        logLoader.onProgress(500);
        logAdapter = new LogAdapter();
        logAdapter.replaceItems(items);
        setListAdapter(logAdapter);

        ListView listView = getListView();
        listView.setTextFilterEnabled(true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Group header rows have selectable false, so taps on them do nothing.
                if (((LogRowHolder) view.getTag()).selectable) {
                    openItem(position);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Item ids are 0, 1 and 2; onOptionsItemSelected acts only on id 0.
        MenuItem filterItem = menu.add(0, 0, 1, "Filter");
        filterItem.setIcon(R.drawable.ic_action_import_export);
        MenuItem menuItem = menu.add(0, 1, 2, "Menu");
        menuItem.setIcon(R.drawable.ic_action_view_as_list);
        MenuItem settingsItem = menu.add(0, 2, 3, "Impostazioni");
        settingsItem.setIcon(R.drawable.ic_action_settings);
        return true;
    }

    @Override
    protected void onDestroy() {
        logLoader.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Returns false for every item, including after starting the filter screen.
        if (menuItem.getItemId() != 0) {
            return false;
        }
        Intent intent = new Intent(getApplicationContext(), ViewFilterActivity.class);
        intent.putStringArrayListExtra("DataSourceOriginal", filterGroups.toMapList());
        startActivityForResult(intent, 7001);
        return false;
    }

    @Override
    public void onResume() {
        AppSettings.checkSessionExpired();
        super.onResume();
        // The login screen's result is not handled here; the next onResume repeats this check and
        // loads once a session exists.
        if (!LoginPrefs.restoreSession(this)) {
            startActivityForResult(new Intent(this, ViewLoginActivity.class), 1000);
        } else if (items.isEmpty()) {
            requestLogs();
        }
    }

    /**
     * Two row kinds: type 1 for log entries and type 2 for group headers. Headers appear only
     * while the adapter is filtered and the row has the group header key. A view type count of 3
     * keeps both returned types inside 0..count-1, as ListView requires.
     */
    private class LogAdapter extends SelectableListAdapter {
        private LayoutInflater inflater = (LayoutInflater) ViewLogActivity.this.getSystemService(LAYOUT_INFLATER_SERVICE);

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            if (isFiltered() && getItem(position).containsKey(RowList.groupHeaderKey)) return 2;
            return 1;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            LogRowHolder logRowHolder;

            // ListView passes back only a recycled view of the same type, so the tag's holder
            // already has the widgets this type needs.
            int viewType = getItemViewType(position);
            ParamMap item = getItem(position);

            if (view == null) {
                logRowHolder = new LogRowHolder();

                switch (viewType) {
                    case 1:
                        view = this.inflater.inflate(R.layout.row_tabella_treelevel0, null);
                        logRowHolder.title = (TextView) view.findViewById(R.id.txt_title);
                        logRowHolder.subtitle = (TextView) view.findViewById(R.id.txt_subtitle);
                        break;
                    case 2:
                        view = this.inflater.inflate(R.layout.row_tabella_group, null);
                        // Headers other than the first get 50 pixels of top padding to separate
                        // them from the rows above.
                        if (position != 0) view.setPadding(0, 50, 0, 0);
                        logRowHolder.title = (TextView) view.findViewById(R.id.txt_group);
                        break;
                }
                view.setTag(logRowHolder);

            } else {
                logRowHolder = (LogRowHolder) view.getTag();
            }

            logRowHolder.rowItem = item;
            logRowHolder.viewType = viewType;

            switch (viewType) {
                case 1:
                    logRowHolder.title.setText(item.getString("Date"));
                    logRowHolder.subtitle.setText(item.getString("Description"));
                    logRowHolder.selectable = true;
                    break;
                case 2:
                    // Two spaces are prepended to indent the group name.
                    logRowHolder.title.setText("  " + item.getString("GroupName"));
                    logRowHolder.selectable = false;
                    break;
            }

            return view;
        }
    }
}
