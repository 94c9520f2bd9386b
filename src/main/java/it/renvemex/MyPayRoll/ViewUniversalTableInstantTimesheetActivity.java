/*
 * Shows a running-activity header above a universal table for instant time tracking, and keeps a
 * most-recent list of project tags in preferences. passThrough splits each row set: rows grouped
 * as "Projs" go back to the base table, and the rest are kept in rows. When the first kept row is
 * an editable "Running" row, bindRow fills the header and sets startTimestamp. A one-second Timer
 * started in onCreate redraws the elapsed time from startTimestamp, and onDestroy cancels it. The
 * start button and the per-row tag buttons send the same web request with macros filled in, while
 * the add button opens a picker for the last kept row, whose result onActivityResult appends to
 * dataRows.
 */
package it.renvemex.MyPayRoll;

import app.data.request.AppSettings;
import app.data.request.AppUtils;
import app.data.request.ParamMap;
import app.data.request.RowList;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.renvemex.MyPayRoll.Button.AdvButton;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class ViewUniversalTableInstantTimesheetActivity extends ViewUniversalTableActivity {

    private ImageButton startButton;
    private ImageButton sendButton; 
    private TextView hoursMinutesView;
    private TextView secondsView;
    private TextView description1View;
    private TextView description2View;
    private LinearLayout colorBar;
    /**
     * Header container, visible only when passThrough found and bound a running row.
     */
    private LinearLayout runningRow;    
    public int currentPosition=0;    
    /**
     * Non-"Projs" rows from the latest passThrough, rebuilt on each call; the start button reads
     * its first entry, and openSelector and onActivityResult read its last.
     */
    private RowList rows = new RowList();
    /**
     * Start time of the running activity in the "yyyy-MM-dd HH.mm.ss" form that updateElapsedTime
     * parses; empty means nothing is running and the clock stays blank.
     */
    private String startTimestamp = "";
    /**
     * Tag9 of the running row, put in place of #setEventToActivity# when the start button is
     * pressed.
     */
    private String eventTarget = ""; 
    private Timer timer;
    
    @Override
    public int getLayoutResId() {
        return R.layout.activity_view_universal_table_instant_timesheet;
    }
    
    /**
     * Bound on the remembered project list, checked in saveProjectTags.
     */
    static int  MAX_PROJECTS = 5;
    
    /**
     * Opens a picker for the last kept row, choosing the activity from its DataType; a row that is
     * not editable (case-insensitive "true"), or has another type, opens nothing. The add button
     * that calls this is shown only when a "projectAdded" row was kept, so rows is not empty then.
     */
    private void openSelector(){
        currentRow = (ParamMap) rows.get(rows.count()-1);
        // The request code is 20000 plus the current size of dataRows; onActivityResult appends
        // the row on success, so this number is the index the row then takes in dataRows.
        selectedRow = dataRows.count();
        
        if (currentRow.getString("Editable").toLowerCase().equals("true")){

            // Sets the base-class submitForValidation flag when the row asks to reload on back.
            if ("true".equalsIgnoreCase(currentRow.getString("ReloadForBackButton"))) {
                submitForValidation = true;
            }

            if ("TypeKeyValuePair".equals(currentRow.getString("DataType")) || "TypeKeyValuePairGrouped".equals(currentRow.getString("DataType")) ) {

                kvpRows.clear();
                String listOfValues = currentRow.getString("DataTableListOfValues");
                // DataTableListOfValues holds records split by "|", with key and description split
                // by "=", e.g. "A=Alpha|B=Beta" gives two Key/Description rows.
                kvpRows.parseRecords(listOfValues, "Key", "Description", "|", "=");

                Intent intent;
                // Searchable lists open the search variant, matching on Description.
                if ("true".equalsIgnoreCase(currentRow.getString("DataTableCanSearch"))) {
                    intent = new Intent(getApplicationContext(), ViewKvpTableActivityWithSearch.class);
                    intent.putExtra("SearchOnFields", "Description");
                    intent.putExtra("SearchType", 100);
                } else {
                    intent = new Intent(getApplicationContext(), ViewKvpTableActivity.class);
                }

                if ("TypeKeyValuePairGrouped".equals(currentRow.getString("DataType"))){

                    if (currentRow.getString("DataTableGruppedIsCollapsed").toLowerCase().equals("true")){
                        intent.putExtra("GroupsMustCollapse", true);
                    }

                    RowList groupRows = new RowList();
                    intent.putExtra("GroupName", "GroupName");
                    // Grouped lists are parsed again into triples with "#" as the extra separator,
                    // carrying GroupName, and that list replaces the flat one as the data source.
                    groupRows.parseTriples(listOfValues, "Key", "Description", "GroupName", "|", "=", "#");
                    intent.putStringArrayListExtra("DataSourceOriginal", groupRows.toMapList());
                } else {
                    intent.putStringArrayListExtra("DataSourceOriginal", kvpRows.toMapList());
                }

                if (currentRow.getString("DataTableSubmitOnSelection").toLowerCase().equals("true")){
                    intent.putExtra("SubmitOnSelection", true);
                }

                intent.putExtra("Key", currentRow.getString("ValueFK"));
                intent.putExtra("setTitle", currentRow.getString("DataTableTitle"));
                intent.putExtra("OnSelectReturnField", "Key");
                intent.putExtra("isRequired", currentRow.getString("DataIsRequired"));

                String CellType = currentRow.getString("DataTableCellType");
                // Cell style code passed to the picker: 10 by default, 20 only for the
                // description-with-icon cell type.
                int CellName = 10;

                switch (CellType) {
                    case "cell_universal_table_description_with_icon_01":
                        CellName = 20;
                        break;
                }

                intent.putExtra("CellName", CellName);
                startActivityForResult(intent, 20000 + selectedRow);
            } else if ("UniversalTable".equals(currentRow.getString("DataType")) || "UniversalTableMultiKey".equals(currentRow.getString("DataType"))) {
                Intent vutIntent = new Intent(getApplicationContext(), ViewUniversalTableActivity.class);
                vutIntent.putExtra("configType", currentRow.getString("UniversalTableType"));
                vutIntent.putExtra("setTitle", currentRow.getString("UniversalTableTitle"));
                vutIntent.putExtra("method", currentRow.getString("Method"));
                // ParamsKeys go through the base-class substituteMacros before being handed to the
                // nested table.
                vutIntent.putExtra("params", substituteMacros(currentRow.getString("ParamsKeys")));
                
                if ("UniversalTableMultiKey".equals(currentRow.getString("DataType"))) {
                    vutIntent.putExtra("multiSelectKeys", currentRow.getString("ValueFK"));
                }
                                                    
            	// Code 3000 is matched in onActivityResult to append this row to dataRows.
            	startActivityForResult(vutIntent, 3000);
            }
        }
    }
    
    /**
     * Rebuilds the remembered project list with this row's Tag1 first, followed by the previously
     * saved tags in their stored order with duplicates dropped, then writes it back under the
     * per-report key. For example, saved [B, A, C] with Tag1 A gives [A, B, C].
     */
    private void saveProjectTags(ParamMap row){

        String label = AppSettings.getRapporto() + "_InstantTimesheet_projs";
        // projs holds strings for the duplicate check, while toSave keeps the loaded objects
        // themselves.
        RowList projs = new RowList();
        RowList toSave = new RowList();
        RowList existing;
        projs.add(row.getString("Tag1"));
        toSave.add(row.getString("Tag1"));

        if (AppUtils.hasPref(context, label)) {
            existing = AppUtils.loadList(context, label);

            for (Object tag : existing) {
                String t = tag.toString();
                // Checked before each add, so the list stops growing once it holds MAX_PROJECTS +
                // 1 entries: with 5, the loop breaks after the sixth tag.
                if (projs.count() > MAX_PROJECTS)
                    break;
                if (!projs.contains(t)) {
                    projs.add(t);
                    toSave.add(tag);
                }
            }
        }

        AppUtils.savePreferenceList(context, toSave, label);
    }

    /**
     * Runs on the UI thread once a second from the timer. It blanks both labels first, so they
     * stay empty when nothing is running, when startTimestamp is not after now, or when parsing
     * fails.
     */
    private void updateElapsedTime(){
        
        hoursMinutesView.setText("");
        secondsView.setText("");
        
        if (!startTimestamp.equals("")) {
            long now = 0;
            long start = 0;
            int seconds;
            int minutes;
            int hours;
            Date currentTime = Calendar.getInstance().getTime();
            
            // The pattern uses dots in the time part and must match how startTimestamp is stored;
            // the current time is formatted and parsed with it too, so both are cut to whole
            // seconds in the same time zone.
            DateFormat formatLocal = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss");
            String currentTimeString = formatLocal.format(currentTime);
            try {
                now = formatLocal.parse(currentTimeString).getTime() / 1000;
                start = formatLocal.parse(startTimestamp).getTime() / 1000;
                
                if (now > start) {
                    
                    double diff =  now - start;
                    // The cast happens before the modulo. For 3725 seconds: seconds 5, minutes 62
                    // % 60 = 2, hours 1.
                    seconds = (int)diff % 60;
                    diff /= 60.0;
                    minutes = (int)diff % 60;
                    diff /= 60.0;
                    hours = (int)diff;
                                        
                    
                    // With hours, the first label shows "h:mm" and the seconds go to the second
                    // label, e.g. "1:02" and "05". Under an hour, the first label shows "mm:ss",
                    // e.g. 125 seconds gives "02:05", and the second label is empty.
                    if (hours > 0) {
                        hoursMinutesView.setText("" +   hours +":" + (minutes > 9 ? "" : "0") + minutes);
                        secondsView.setText("" + (seconds > 9 ? "" : "0") + seconds);
                        
                    } else {
                        hoursMinutesView.setText("" + (minutes > 9 ? "" : "0") + minutes +":" + (seconds > 9 ? "" : "0") + seconds);
                        secondsView.setText("");
                        
                    }
                    
                }
            } catch (Exception e) {
                Log.i("Err", e.getMessage());
            }
        }
    }

    /**
     * Fills the header from the running row and sets startTimestamp and eventTarget, which the
     * timer and the start button then read.
     */
    private void bindRow(ParamMap row) {
        
        description1View.setText(row.getString("Description1"));
        description2View.setText(row.getString("Description2"));
        startTimestamp = row.getString("Value");
        eventTarget = row.getString("Tag9"); 
        if (!row.getString("ColorIcon1").equals("")) {
            // ColorIcon1 must be a string Color.parseColor accepts, such as "#RRGGBB".
            colorBar.setBackgroundColor(Color.parseColor(row.getString("ColorIcon1")));
        } else {
            // As an ARGB int, 255 has zero alpha, so the bar is drawn transparent.
            colorBar.setBackgroundColor(255);
        }
        
        // Only a started row with a project tag updates the remembered project list.
        if (!startTimestamp.equals("") && !row.getString("Tag1").equals("")) {
            saveProjectTags(row);
        }        
    }
    
    /**
     * Shared by the start and add buttons, dispatching on the view id.
     */
    private class TimesheetButtonListener implements OnClickListener {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.button_timesheet_add:
                    openSelector();
                break;                          
                case R.id.button_timesheet_start:
                    if (rows.count() > 0) {
                        ParamMap row = (ParamMap) rows.get(0);
                        // The request goes out only when the first kept row is the running row and
                        // the first "|"-separated part of its DataType is TypeSelectableBoolean.
                        if (row.getString("Key").equals("Running")) {
                            String[] columns = row.getString("DataType").split("\\|");

                            if (columns.length > 0 && columns[0].equals("TypeSelectableBoolean")) {
                                Date currentTime = Calendar.getInstance().getTime();
                                DateFormat formatterOut = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                                String timeStamp = formatterOut.format(currentTime);

                                // Fills three macros in the row's ParamsKeys: the event from Tag9,
                                // the remembered projects joined by "§", and the current local
                                // time as yyyy-MM-dd'T'HH:mm:ss.
                                String params = row.getString("ParamsKeys").replace("#setEventToActivity#", eventTarget);
                                params = params.replace("#currentShownProjects#", getShownProjects());
                                params = params.replace("#timeStamp#", timeStamp);

                                // Sends through the shared webService with the base-class
                                // responseHandler, the same call RowClickListener makes.
                                webService.setHandler(responseHandler);
                                webService.showProgress("Downloading...");
                                webService.setXmlRequest(490, row.getString("Method"), params, false, "universaltable.xml", "Temp", true, 2000, 2010, false);
                                webService.execute();
                            }
                        }
                    }
                break;
            }
        }
    }

    /**
     * Returns the remembered project tags joined by "§", or an empty string when none were saved;
     * e.g. [A, B] gives "A§B".
     */
    private String getShownProjects(){
        String label = AppSettings.getRapporto() + "_InstantTimesheet_projs";

        if (!AppUtils.hasPref(context, label))
            return "";

        RowList shown = AppUtils.loadList(context, label);

        return shown.joinWith("§");

    }

    private class RowClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            AdvButton button = (AdvButton) v;
            // A button bound to a non-empty tag sends the row's ParamsKeys with that tag as the
            // event; otherwise an unbound TypeInteger row opens the base row selection for index
            // 0.
            if (!button.paramsKeys.equals("") && !button.actionKey.equals("")) {
                ParamMap row = button.row;
                String params = "";

                Date currentTime = Calendar.getInstance().getTime();
                DateFormat formatterOut = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                String timeStamp = formatterOut.format(currentTime);

                // Reads ParamsKeys from the row itself and fills the same macros as the start
                // button, but takes the event from the button's tag.
                params = row.getString("ParamsKeys").replace("#setEventToActivity#", button.actionKey);
                params = params.replace("#currentShownProjects#", getShownProjects());
                params = params.replace("#timeStamp#", timeStamp);

                webService.setHandler(responseHandler);
                webService.showProgress("Downloading...");
                webService.setXmlRequest(490, row.getString("Method"), params, false, "universaltable.xml", "Temp", true, 2000, 2010, false);
                webService.execute();
            } else if (button.tagIndex == -1 && "TypeInteger".equals(button.row.getString("DataType"))) {
                onRowSelected(0);
            }
        }
    }

    @Override
    public View bindTagButtons(int i, View v,final ViewGroup parent, ParamMap row) {
        return v;
    }

    @Override
    public AdvButton bindButton(int index, AdvButton v, ParamMap dr, RowViewHolder holder,int position) {
     
        if (!dr.getString("Tag" + index).equals("")) {
            v.tagIndex = index;
            v.paramsKeys = dr.getString("ParamsKeys");
            v.actionKey = dr.getString("Tag" + index);
            v.row = dr;
        } else {
            v.tagIndex = -1;
        	v.paramsKeys = "";
        	v.actionKey = "";
            v.setVisibility(View.GONE);
        }
        v.setOnClickListener(new RowClickListener());
        return v;
    }

    @Override
    public RowList passThrough(RowList rows) {
        ParamMap row;
        RowList projs = new RowList();
        boolean isRunningAvailable = false;
        boolean isProjectAvailable = false;

        // Cleared first so rows reflects only the latest row set, since openSelector and
        // onActivityResult rely on its last entry.
        this.rows.clear();

        for (int i=0;i<rows.count();i++) {
            row = (ParamMap) rows.get(i);
            if (row.getString("GroupKey").equals("Projs")) {
                projs.add(row);
            } else {
                this.rows.add(row);
                if (row.getString("Key").equals("projectAdded"))
                    isProjectAvailable = true;
            }
        }

        // Resets the header so a row set without a running row leaves the clock and the
        // descriptions blank.
        startTimestamp = "";

        description1View.setText("");
        description2View.setText("");

        hoursMinutesView.setText("");
        secondsView.setText("");

        if (this.rows.count() > 0) {
            row = (ParamMap) this.rows.get(0);
            // Exact-case "True" is required here, unlike the case-insensitive check in
            // openSelector.
            if (row.getString("Editable").equals("True") && row.getString("Key").equals("Running")) {
                isRunningAvailable = true;
                bindRow(row);
            }
        }

        // The add button appears only when a "projectAdded" row was kept, which means rows is
        // non-empty for openSelector.
        sendButton.setVisibility((isProjectAvailable ? View.VISIBLE : View.GONE));
        runningRow.setVisibility((isRunningAvailable ? View.VISIBLE : View.GONE));

        return projs;
    }

    @Override
    public void onDestroy() {
        // Stops the timer so no further tasks post updates to the views of a destroyed activity.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both picker kinds append the last kept row to dataRows on success, before the base class
        // handles the result.
        if (requestCode >= 20000 && requestCode < 30000 && resultCode == RESULT_OK) {
            dataRows.add(rows.get(rows.count()-1));
        }
        if (requestCode == 3000 && resultCode == RESULT_OK) {
            dataRows.add(rows.get(rows.count()-1));
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        runningRow = (LinearLayout) findViewById(R.id.layout_running_row);
        description1View = (TextView) findViewById(R.id.running_description_1);
        description2View = (TextView) findViewById(R.id.running_description_2);
        hoursMinutesView = (TextView) findViewById(R.id.running_hours_minutes);
        secondsView = (TextView) findViewById(R.id.running_seconds);
        colorBar = (LinearLayout) findViewById(R.id.running_colors);
        
        startButton = (ImageButton) findViewById(R.id.button_timesheet_start);
        startButton.setOnClickListener(new TimesheetButtonListener());

        sendButton = (ImageButton) findViewById(R.id.button_timesheet_add);
        sendButton.setOnClickListener(new TimesheetButtonListener());

        // With no incoming params, the request starts from the remembered project tags joined by
        // "§", copied into paramsCopy as well.
        if (params.isEmpty()) {
            String label = AppSettings.getRapporto() + "_InstantTimesheet_projs";
            String projs = "";

            if (AppUtils.hasPref(context, label)) {
                projs = AppUtils.loadList(context, label).joinWith("§");
            }

            params = projs;
            paramsCopy = projs;
        }
        
        description1View.setText("");
        description2View.setText("");

        hoursMinutesView.setText("");
        secondsView.setText("");
        
        // The header and the add button stay hidden until passThrough decides from the first row
        // set.
        sendButton.setVisibility(View.GONE);
        runningRow.setVisibility(View.GONE);

        // The first tick comes one second after creation; onDestroy cancels the timer.
        timer = new Timer();

        // refresh the elapsed time every second
        timer.schedule(new TimerTask() {
            @Override
            public void run() {

                // Timer tasks run on a background thread, so the view update is posted to the UI
                // thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        updateElapsedTime();
                    }
                });
            }
        }, 1000, 1000);
        
    }
}
