/*
 * Shows a net and gross salary simulation as a list and lets the user change one amount or the
 * personal data to run it again. requestData and requestSimulation both send request 430 through
 * one shared CachedDataRequest. responseHandler passes successful replies to applyResponse, which
 * lays the returned rows out twice, adds a trailing button row, and keeps the other response
 * fields in savedData. ItemAdapter picks a layout from fixed positions and caches the four
 * editable amounts while binding them; editItem either opens a number dialog that feeds
 * requestSimulation, or opens ViewNettoLordoAnagraficActivity, whose result starts a new
 * simulation in onActivityResult.
 */
package it.renvemex.MyPayRoll;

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

public class ViewNettoLordoActivity extends ListActivity {

    private CachedDataRequest requestManager;
    /**
     * Set true in onActivityResult just before a simulation is sent and cleared by the handler
     * after every reply; while it is true, requestData sends nothing.
     */
    private boolean loading = false;
    private ItemAdapter adapter;
    /**
     * Holds one copy of the rows from the last successful reply; it stays empty until then, and
     * onResume fetches data only while it is empty.
     */
    private RowList items = new RowList();
    /**
     * Response fields other than the item arrays; serialized with the "§$|&§" delimiter to hand to
     * the personal-data screen and to rebuild the simulation tag in requestSimulation.
     */
    private ParamMap savedData = new ParamMap();
    private RowList pendingItems = new RowList();
    private RowList tempItems = new RowList();

    Resources resources;
    private Context context;
    /**
     * Position of the row being edited; the dialog's Ok listener reads it to choose the field code
     * it sends.
     */
    private int selectedRow = -1;

    /**
     * Amounts parsed from rows 4, 5, 10 and 11 as those rows are bound; editItem uses them to
     * prefill its dialog.
     */
    double netYearly;
    double grossYearly;
    double netMonthly;
    double grossMonthly;
    String netYearlyTag;
    String grossYearlyTag;
    String netMonthlyTag;
    String grossMonthlyTag;

    private Handler responseHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle args = msg.getData();

            // A reply is applied only when the error code is empty or "0", the parse type is
            // nonzero, the data is non-empty and the request type is 430. Every other reply just
            // hides the loading indicator; in the 430 case applyResponse hides it.
            if (("".equals(args.getString("ResponseErrCode")) || "0".equals(args.getString("ResponseErrCode")))
                    && (args.getInt("ResponseParseType") != 0)) {
                if (!"".equals(args.getString("ResponseData"))) {
                    switch (args.getInt("RequestType")) {
                        case 430: {
                            applyResponse(args.getString("ResponseData"), args.getInt("ResponseParseType"));
                            adapter.refresh();
                            break;
                        }
                    }
                } else {
                    LoadingIndicator.hide();
                }
            } else {
                LoadingIndicator.hide();
            }

            // Cleared on success and on failure alike, so requestData can send again after any
            // reply.
            loading = false;
        }
    };

    private class ItemAdapter extends SelectableListAdapter {
        private LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        @Override
        public int getViewTypeCount() {
            // Must cover every value getItemViewType returns (0 to 3), because ListView keeps a
            // separate pool of recycled views for each type.
            return 4;
        }

        @Override
        public int getItemViewType(int position) {
            // Positions follow the layout built in applyResponse: when the reply has six rows, 0
            // and 6 start the first and second copy and 12 is the appended button row. Group
            // headers in a filtered list take precedence over all of these.
            if (isFiltered() && getItem(position).containsKey(RowList.groupHeaderKey)) {
                return 3;
            } else if (position == 12) {
                return 2; // button "Modify My Data".
            } else if (position == 0 || position == 6) {
                return 0;
            } else {
                return 1;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Check if an existing view is being reused, otherwise inflate the view.
            View v = convertView;
            int type = getItemViewType(position);
            ParamMap row = getItem(position);
            ViewHolder holder;

            // The holder is kept in the view's tag so a recycled view skips findViewById. ListView
            // only passes back views of the same type, so the holder's fields match the layout.
            if (v == null) {
                holder = new ViewHolder();

                switch (type) {

                    case 0:
                        v = inflater.inflate(R.layout.custom_list_item_3, null);
                        holder.valueLeft = (TextView) v.findViewById(R.id.ViewNettoLordoListItem3TextLabel2);
                        holder.valueRight = (TextView) v.findViewById(R.id.ViewNettoLordoListItem3TextLabel3);
                        break;

                    case 1:
                        v = inflater.inflate(R.layout.small_subtitle, null);
                        holder.label = (TextView) v.findViewById(R.id.small_subitle_text_lbl);
                        holder.valueLeft = (TextView) v.findViewById(R.id.small_subitle_label_valueLeft);
                        holder.valueRight = (TextView) v.findViewById(R.id.small_subitle_label_valueRight);
                        holder.icon = (ImageView) v.findViewById(R.id.small_subitle_icon);
                        break;

                    case 2:
                        v = inflater.inflate(R.layout.medium_central_label, null);
                        holder.label = (TextView) v.findViewById(R.id.medium_central_label_text_lbl);
                        break;

                    case 3:
                        v = inflater.inflate(R.layout.group_header_cell, null);
                        if (position != 0) {
                            v.setPadding(0, 50, 0, 0);
                        }
                        holder.label = (TextView) v.findViewById(R.id.group_header_label);
                        break;
                }

                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            // Bind data to view.
            holder.item = row;
            holder.viewType = type;

            switch (type) {

                case 0:
                    // Rows 0 to 5 come from the first copy and show columns C2 and C3. Rows from 6
                    // on are the same rows again and show C4 and C5.
                    if (position < 6) {
                        holder.valueLeft.setText(row.getString("C2"));
                        holder.valueRight.setText(row.getString("C3"));
                    } else {
                        holder.valueLeft.setText(row.getString("C4"));
                        holder.valueRight.setText(row.getString("C5"));
                    }
                    if (position == 0) {
                        v.setPadding(0, 6, 0, 6);
                    } else {
                        // The 50-pixel top padding on position 6 sets the second block apart from
                        // the first.
                        v.setPadding(0, 50, 0, 6);
                    }
                    holder.selectable = false;
                    break;

                case 1:
                    holder.label.setText(row.getString("Description"));
                    if (position < 6) {
                        holder.valueLeft.setText(row.getString("C2"));
                        holder.valueRight.setText(row.getString("C3"));
                    } else {
                        holder.valueLeft.setText(row.getString("C4"));
                        holder.valueRight.setText(row.getString("C5"));
                    }
                    // For example, position 10 gives "icon_accessory_disclosure_on" and position 7
                    // gives "..._off". The drawable is looked up by this name below.
                    String iconName = "icon_accessory_disclosure_" + ((position == 4 || position == 5 || position == 10 || position == 11) ? "on" : "off");

                    // The amounts are cached only when these rows are bound, and editItem relies
                    // on that. parseAmount throws if the cell is not a number in the expected
                    // format.
                    if (position == 4) {
                        netMonthly = parseAmount(row.getString("C2"));
                        grossMonthlyTag = "";
                    }
                    if (position == 5) {
                        grossMonthly = parseAmount(row.getString("C2"));
                        netMonthlyTag = "";
                    }
                    if (position == 10) {
                        grossYearly = parseAmount(row.getString("C4"));
                        grossYearlyTag = "";
                    }
                    if (position == 11) {
                        netYearly = parseAmount(row.getString("C4"));
                        netYearlyTag = "";
                    }
                    holder.icon.setImageResource(getResources().getIdentifier(iconName, "drawable", "it.renvemex.MyPayRoll"));
                    // Only these four rows react to taps in the click listener set in onCreate.
                    holder.selectable = (position == 4 || position == 5 || position == 10 || position == 11) ? true : false;
                    break;

                case 2:
                    // The appended row's own content is ignored; its label always comes from
                    // resources.
                    holder.label.setText(resources.getString(R.string.NettoLordoModifyMyData));
                    holder.selectable = true;
                    break;

                case 3:
                    holder.label.setText("  " + row.getString("GroupName"));
                    holder.selectable = false;
                    break;
            }

            return v;

        }
    }

    public static class ViewHolder {
        public TextView label;
        public TextView valueLeft;
        public TextView valueRight;
        public ImageView icon;
        public ParamMap item;
        public boolean selectable;
        public int viewType;
    }

    private void requestSimulation(String dataSourceString, String field, String value) {

        ParamMap dataSource = new ParamMap();
        // Splits on the same "§$|&§" delimiter that savedData.toDelimitedString uses, so a string
        // built there turns back into the same fields.
        dataSource.putSplitOn(dataSourceString, "§$|&§");

        // Joins eight data-source fields, the field code and the new value with "|".
        // PartTimePercentual gets a dot decimal, e.g. "50,5" becomes "50.5". With an empty field
        // and value, as sent from onActivityResult, only the data source drives the simulation.
        String tag = dataSource.getString("Contract")
                + "|" + dataSource.getString("Level")
                + "|" + dataSource.getString("Qualification")
                + "|" + dataSource.getString("INPSQualification")
                + "|" + dataSource.getString("FamilyDeduction")
                + "|" + dataSource.getString("Province")
                + "|" + dataSource.getString("Municipality")
                + "|" + dataSource.getString("PartTimePercentual").replace(",", ".")
                + "|" + field
                + "|" + value;

        // Context, resources and handler are set again on each call because requestData reuses the
        // same manager.
        requestManager.setContext(this);
        requestManager.setResources(getResources());
        requestManager.setHandler(responseHandler);
        requestManager.showProgress("Downloading...");
        // Uses request type 430 like requestData, so the handler sends both kinds of reply to
        // applyResponse.
        requestManager.setXmlRequest(430, "netGrossSimulation", tag, true, "netGrossSimulation.xml", "NettoLordo", true,
                1610, 1600, false);
        requestManager.onFinish();
        requestManager.execute();

    }

    private void applyResponse(String responseData, int parseTag) {

        XmlResponseParser parser = new XmlResponseParser(context, responseData, parseTag, false);
        LoadingIndicator.hide();
        if (parser.isDataLoaded()) {
            ParamMap data = parser.getValues();

            if (data.hasValue("itemsArrayDict")) {
                LoadingIndicator.hide();
                RowList tempItems = (RowList) data.get("itemsArrayDict");
                // Builds the list as the rows, then the rows again, then a row holding only "Key".
                // With six rows this puts the button at position 12, which ItemAdapter and
                // editItem expect.
                items.clear();
                items.addAll(tempItems);
                items.addAll(tempItems);
                ParamMap row = new ParamMap();
                RowList lst = new RowList();
                row.put("Key", "Attention field");
                lst.add(row);
                items.addAll(lst);
                adapter.replaceItems(items);
                // After the adapter gets the doubled list, items goes back to a single copy and
                // savedData is rebuilt from the remaining reply fields.
                items.clear();
                items.addAll(tempItems);
                savedData.clear();
                savedData.putRowEntries(data);
                savedData.remove("itemsArrayDict");
                savedData.remove("itemsArray");
                savedData.remove("itemsArrayPipe");
                savedData.remove("nettoLordo");
            }

        }
    }

    private void requestData() {

        // If no session can be restored, the login screen opens instead of sending a request.
        if (!LoginPrefs.restoreSession(context)) {
            startActivityForResult(new Intent(this, ViewLoginActivity.class), 1000);
        } else {
            if ("".equals(AppSettings.getSessionId())) {
            }
            if (!loading) {
                requestManager.setHandler(responseHandler);
                requestManager.showProgress("Downloading...");
                requestManager.setXmlRequest(430, "netGrossSimulation", "", true, "netGrossSimulation.xml", "NettoLordo", true,
                        1610, 1600, false);
                requestManager.onFinish();
                requestManager.execute();
            }
        }
    }

    public void editItem(int index) {

        // Position 12 is the row appended by applyResponse.
        if (index == 12) { // Modify personal data button

            String dataSourceString = savedData.toDelimitedString("§$|&§");
            Intent i1 = new Intent(getApplicationContext(), ViewNettoLordoAnagraficActivity.class);
            i1.putExtra("DataSourceString", dataSourceString);
            startActivityForResult(i1, 9001);

        } else {

            selectedRow = index;
            ParamMap item;

            // Rows other than 4, 5, 10 and 11 never reach this branch, because only those rows and
            // row 12 are marked selectable.
            double previousValue = 0; // called only on row 4,5,10,11 (always with a value)
            item = adapter.getItem(index);
            final EditText input = new EditText(context);

            if (index == 4) {
                previousValue = netMonthly;
            }
            if (index == 5) {
                previousValue = grossMonthly;
            }
            if (index == 10) {
                previousValue = grossYearly;
            }
            if (index == 11) {
                previousValue = netYearly;
            }

            input.setText(AppUtils.formatLocal(previousValue, 2));

            input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            new AlertDialog.Builder(context)
                    .setTitle("MyPayRoll")
                    .setMessage(item.getNumberString("Description"))
                    .setView(input)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Field code by row: 4 gives "GM", 5 gives "NM", 10 gives "GY" and 11
                            // gives "NY".
                            String tag = selectedRow == 4 ? "GM" : "";
                            tag = selectedRow == 5 ? "NM" : tag;
                            tag = selectedRow == 10 ? "GY" : tag;
                            tag = selectedRow == 11 ? "NY" : tag;
                            // Turns comma-decimal text into dot-decimal. For example, "1.234,50"
                            // becomes "1C234,50", then "1C234.50", then "1234.50". The temporary
                            // 'C' keeps grouping dots apart from the new decimal point.
                            String value = AppUtils.formatNumber(input.getText().toString(), 2).replace('.', 'C').replace(',', '.').replaceAll("C", "");
                            String dataSourceString = savedData.toDelimitedString("§$|&§");
                            requestSimulation(dataSourceString, tag, value);
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    })
                    .show();
        }

    }

    /**
     * Same conversion as the dialog value, e.g. "1.500,25" becomes 1500.25. Empty or non-numeric
     * text makes Double.parseDouble throw NumberFormatException.
     */
    public double parseAmount(String amount) {
        return Double.parseDouble(amount.replace('.', 'C').replace(',', '.').replaceAll("C", ""));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 9001: {
                // Runs for any result from the personal-data screen, and requestData is called
                // afterwards in every case.
                pendingItems.clear();
                if (resultCode == RESULT_OK) {
                    Bundle b = data.getExtras();
                    if (b.containsKey("DataSourceString")) {
                        // loading is set before the simulation so the requestData call just below
                        // sends nothing and cannot overwrite it. When the screen is cancelled,
                        // loading is left as it was, so requestData fetches the default simulation
                        // unless a request is still pending.
                        loading = true;
                        requestSimulation(b.getString("DataSourceString"), "", "");
                    }
                }
                requestData();
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.view_netto_lordo);
        resources = getResources();
        setTitle("MyPayRoll" + " - " + resources.getString(R.string.TitleBarNettoLordo));
        context = this;

        requestManager = new CachedDataRequest();
        requestManager.setContext(this);
        requestManager.setResources(getResources());
        requestManager.setHandler(responseHandler);
        requestManager.onProgress(500);

        adapter = new ItemAdapter();
        // The adapter starts with the still-empty list; rows arrive with the first successful
        // reply.
        adapter.replaceItems(items);
        this.setListAdapter(adapter);
        ListView lv = getListView();
        lv.setTextFilterEnabled(true);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ViewHolder holder = new ViewHolder();
                holder = (ViewHolder) view.getTag();
                // Only rows bound as selectable (4, 5, 10, 11 and 12) open editItem, and the list
                // position is passed as its index.
                if (holder.selectable) {
                    editItem(position);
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
    public void onResume() {
        // Session expiry is checked before restoreSession decides between the login screen and a
        // fetch.
        AppSettings.checkSessionExpired();
        super.onResume();
        if (!LoginPrefs.restoreSession(this)) {
            startActivityForResult(new Intent(this, ViewLoginActivity.class), 1000);
        } else {
            // Data is fetched only when no rows are held yet, so coming back to this screen keeps
            // the current simulation.
            if (items.isEmpty()) {
                requestData();
            }
        }
    }

}
