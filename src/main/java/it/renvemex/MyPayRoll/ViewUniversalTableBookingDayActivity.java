/*
 * Specialises the universal table screen for day booking: it lays out up to seven day buttons in
 * the header from a HeaderViewContent string, fills and colours booking cells, and wires click
 * listeners onto them. A header click puts the day's key into the inherited params and downloads
 * the table again through webService. A cell click either sends a direct booking request or opens
 * a nested universal table for that single date. The inherited params, methodCopy, webService,
 * responseHandler, listAdapter and mode flags are shared with the base activity, and any result
 * from the nested screen triggers refreshData.
 */
package it.renvemex.MyPayRoll;

import app.data.request.AppUtils;
import app.data.request.ParamMap;
import app.data.request.RowList;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import it.renvemex.MyPayRoll.Button.AdvButton;

import java.util.ArrayList;

public class ViewUniversalTableBookingDayActivity extends ViewUniversalTableActivity {
    
    @Override
    public int getLayoutResId() {
        // Swaps in the booking-day layout, so the day1 to day7 header ids looked up by name below
        // have to exist in it; a missing name makes getIdentifier return 0 and findViewById return
        // null.
        return R.layout.universal_table_template_booking_day;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String sTag = "";
        int resId = -1;

        // Header listeners are attached once, here; the day key each click uses is written later
        // into tagValue by decorateHeader.
        for (int i =1; i <=7; i++) {    

            sTag = "layout_universal_table_header_view_day" + i  + "_btn"; 
            resId = this.getResources().getIdentifier(sTag, "id", "it.renvemex.MyPayRoll");
            AdvButton header_btn = (AdvButton) findViewById(resId);

            if (header_btn!=null) {
                header_btn.setOnClickListener(new ViewUniversalTableBookingDayActivity.DownloadDayClickListener());
            }   
        }            
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Refreshes after every returning activity, whatever the result code, which covers the
        // nested table started with request code 3000.
        refreshData();
    }

    @Override
	public void decorateHeader (View view, ParamMap xmlRowFromConfig) {
        String sTag = "";

        // The single header label shows overflow entries past the seventh; it is blanked and
        // hidden first, so it only reappears when such an entry has a non-empty key.
        TextView txt_only = (TextView) findViewById(this.getResources().getIdentifier("layout_universal_table_header_label_on_header", "id", "it.renvemex.MyPayRoll"));

        if (txt_only!=null) {
            txt_only.setText("");
            txt_only.setVisibility(View.INVISIBLE);
        }       
        
        String sXMLCellCustomData = xmlRowFromConfig.getString("HeaderViewContent");
        
        // Create a table to convert the curData in Rows
        RowList rowList = new RowList();
        // The config string is parsed with "|" and "=" as separators into rows that hold Key and
        // Value fields, one row per header entry.
        rowList.parsePairs(sXMLCellCustomData, "Key", "Value", "|", "=");
        
        // The counter is 1-based because it builds the day1..day7 view names; the matching row
        // sits at i - 1.
        for (int i=1; i<=rowList.count(); i++){
            
            final ParamMap rowItemData = (ParamMap) rowList.get(i - 1);

            if (i <= 7){    // 7 DAYS of the week  

                sTag = "layout_universal_table_header_view_day" + i;
                
                AdvButton header_btn= (AdvButton)findViewById(getResources().getIdentifier(sTag+"_btn", "id", "it.renvemex.MyPayRoll"));
                
                if (header_btn!=null) {

                    TextView header_txt_top = (TextView)findViewById(getResources().getIdentifier(sTag+"_txt_top", "id", "it.renvemex.MyPayRoll"));
                    TextView header_txt_center = (TextView)findViewById(getResources().getIdentifier(sTag+"_txt_center", "id", "it.renvemex.MyPayRoll"));
                    TextView header_txt_bottom = (TextView)findViewById(getResources().getIdentifier(sTag+"_txt_bottom", "id", "it.renvemex.MyPayRoll"));

                    header_btn.setVisibility(View.VISIBLE);

                    // A non-empty key becomes the button's tagValue, which
                    // DownloadDayClickListener substitutes for #newSelectedDate#.
                    if (!rowItemData.getString("Key").isEmpty()) { // it means that the date field is not empty  and so the button must be filled with data
                       
                        // The Value splits on ";" into fields by position: 0 centre text, 1 top
                        // text, 2 bottom text, 3 background colour, 4 text colour.
                        RowList rowListTmp = RowList.splitToList(rowItemData.getString("Value"), ";");

                        header_btn.tagValue  = rowItemData.getString("Key");
                        // Both colours need more than four fields, index 3 included; for example
                        // "Mon;12;Jan;colorred" has four fields, so it gets the colorblue
                        // background and colorgray text.
                        header_btn.setBackgroundColor (AppUtils.colorFromName(rowListTmp.count() > 4 ? (String)rowListTmp.get(3) : "colorblue")); // add default colors

                        if (header_txt_top!=null) {
                            header_txt_top.setText(rowListTmp.count() > 1 ? (CharSequence)rowListTmp.get(1) : "");
                            header_txt_top.setTextColor(AppUtils.colorFromName(rowListTmp.count() > 4 ? (String)rowListTmp.get(4) : "colorgray")); // add default colors
                        }

                        if (header_txt_center!=null) {
                            header_txt_center.setText(rowListTmp.count() > 0 ? (CharSequence)rowListTmp.get(0) : "");
                            header_txt_center.setTextColor(AppUtils.colorFromName(rowListTmp.count() > 4 ? (String)rowListTmp.get(4) : "colorgray")); // add default colors
                        }

                        if (header_txt_bottom!=null) {                            
                            header_txt_bottom.setText(rowListTmp.count() > 2 ? (CharSequence)rowListTmp.get(2) : "");
                            header_txt_bottom.setTextColor(AppUtils.colorFromName(rowListTmp.count() > 4 ? (String)rowListTmp.get(4) : "colorgray")); // add default colors
                        }

                    } else {
                            // An empty key hides the button and its three labels, undoing the
                            // VISIBLE set just above.
                            header_btn.setVisibility(View.INVISIBLE);

                            if (header_txt_top!=null) 
                                header_txt_top.setVisibility(View.INVISIBLE);                        

                            if (header_txt_center!=null) 
                                header_txt_center.setVisibility(View.INVISIBLE);                        

                            if (header_txt_bottom!=null) 
                                header_txt_bottom.setVisibility(View.INVISIBLE);     
                    }   

                }   

            } else {
                // Entries past the seventh write only their first ";" field into the label, so
                // with several such entries the last non-empty one is what stays shown.
                if (txt_only!=null && !rowItemData.getString("Key").isEmpty()) {
                    txt_only.setText((CharSequence) RowList.splitToList(rowItemData.getString("Value"), ";").get(0));
                    txt_only.setVisibility(View.VISIBLE);
                }    
            }       
            
        } 
    }

    @Override
	public AdvButton bindButton (int id, AdvButton btn, final ParamMap  inCurrentRow, RowViewHolder holder, int row) {
        String sCellType = inCurrentRow.getString("CellType");

        ArrayList <String> listStrings = new ArrayList<String>();

        listStrings.add("cell_booking_week_with_buttons_01");
        listStrings.add("cell_booking_week_with_buttons_1lbl_01");
        listStrings.add("cell_booking_week_with_buttons_1lbl_02");   

        // Only these three week-with-buttons cell types are handled; any other cell type gets the
        // button back unchanged.
        if (listStrings.contains(sCellType)) {

            if (id <= 7) {  // only the first 7 columns          

                // The three pieces of a description go to views id, id + 20 and id + 10 in that
                // order, so the second piece lands in the +20 view.
                TextView tv1 = holder.getDescriptionView(id);
                TextView tv2 = holder.getDescriptionView(id + 20);
                TextView tv3 = holder.getDescriptionView(id + 10);

                // Mapping "-" onto the marker makes both "-" and "§§§" act as separators;
                // "09:00-Room A-free" gives three pieces, and an empty description gives one empty
                // piece, so tv1 still shows, blank.
                String sTxt = inCurrentRow.getString("Description" + id).replace("-", "§§§");
                String[] sDataDesc = sTxt.split("§§§");

                if (tv1 != null) {
                    if (sDataDesc.length > 0) {
                        tv1.setText(sDataDesc[0]);
                        tv1.setVisibility(View.VISIBLE);                
                    } else {
                        tv1.setVisibility(View.INVISIBLE);         
                    }                                
                }  

                if (tv2 != null) {
                    if (sDataDesc.length > 1) {
                        tv2.setText(sDataDesc[1]);
                        // The second and third texts copy tv1's current colour so all three lines
                        // of the cell match.
                        tv2.setTextColor(tv1.getCurrentTextColor());    // same color as the first text
                        tv2.setVisibility(View.VISIBLE);     
                    } else {
                        tv2.setVisibility(View.INVISIBLE);         
                    }                                
                }  

                if (tv3 != null) {
                    if (sDataDesc.length > 2) {
                        tv3.setText(sDataDesc[2]);                    
                        tv3.setTextColor(tv1.getCurrentTextColor());    // same color as the first text
                        tv3.setVisibility(View.VISIBLE);     
                    } else {
                        tv3.setVisibility(View.INVISIBLE);         
                    }                                
                }  

                // Manage the Color 
                String sColorField = inCurrentRow.getString("ColorIcon" + id);

                // An empty ColorIcon field leaves the button's current background as it is.
                if (!sColorField.isEmpty()) {
                    btn.setBackgroundColor(AppUtils.colorFromName(sColorField));      // colora il bottone
                }

                //  to be used onClick!          
                String key = "Tag" + id; 

                // An empty Tag field makes the button inert by clearing both its tagValue and its
                // listener.
                if (inCurrentRow.getString(key).equals("")) { // it means that the field is empty
                    btn.tagValue = "";
                    btn.setOnClickListener(null);
                } else {
                    // The row position is stored so BookingClickListener can find the adapter item
                    // for this button.
                    btn.rowIndex = row;
                    btn.setOnClickListener(new ViewUniversalTableBookingDayActivity.BookingClickListener());
                    // Six fields are packed with "§§§" in a fixed order (Method, Key, Tag,
                    // UniversalTableType, UniversalTableTitle, ParamsKeys); BookingClickListener
                    // reads them back by index 0 to 5, so both sides must keep this order.
                    btn.tagValue = inCurrentRow.getString("Method") + "§§§" + 
                                inCurrentRow.getString("Key") + "§§§" + 
                                inCurrentRow.getString(key) + "§§§" +
                                inCurrentRow.getString("UniversalTableType") + "§§§" + 
                                inCurrentRow.getString("UniversalTableTitle") + "§§§" + 
                                inCurrentRow.getString("ParamsKeys");
                }
            }
        }           
        return btn;
    }

    @Override
	public View bindTagButtons (int nCellIndex, View cellView, ViewGroup parent, ParamMap inCurrentRow) {
        // This screen has no tag buttons, so the cell view passes through untouched.
        return cellView;
    }

    @Override
	public View decorateRow (int row, View cellView, ViewGroup parent, ParamMap inCurrentRow) {   
        ImageView [] cellIcons;

        // The holder comes from the view tag; no holder marks a placeholder cell, which is left as
        // it is.
        RowViewHolder holder = (RowViewHolder) cellView.getTag();
        
        if (holder == null) {
            return cellView;   //it means it is a spaceholder        
        } else {            

            String sCellType = inCurrentRow.getString("CellType");

            ArrayList <String> listStrings = new ArrayList<String>();

            listStrings.add("cell_booking_day_4slots_01");
            listStrings.add("cell_booking_hour_time_4slots_01");
            
            // Icon colouring applies only to these two slot cell types.
            if (!listStrings.contains(sCellType))  {
                return cellView;       
            }

            // Deccorate the icons ===================
            cellIcons = holder.getIcons();   

            // Icons are read at indexes 1 to 9, so the holder's array needs at least ten entries;
            // index 0 is never touched and null slots are skipped.
            for (int i=1; i<=9; i++) {
                if (cellIcons[i]!=null) 
                {  // not all cell with icons have got 9 icons
                    String sColorIcon = inCurrentRow.getString("ColorIcon" + i);   

                    if (sColorIcon.isEmpty()) {
                        // An empty colour clears the icon image, and a non-empty one sets the
                        // icon's background colour.
                        cellIcons[i].setImageURI(null);
                    } else {
                        cellIcons[i].setBackgroundColor(AppUtils.colorFromName(sColorIcon));  
                    }
                }
            }           
        }
        
        return cellView;
    }

    private class DownloadDayClickListener implements View.OnClickListener {
        public void onClick(View v) { 

            AdvButton toggleButton = (AdvButton)v;           
                        
            // The day key stored by decorateHeader replaces #newSelectedDate# in the inherited
            // params, and the request reuses methodCopy.
            String sParams = ViewUniversalTableBookingDayActivity.this.params.replace("#newSelectedDate#", toggleButton.tagValue);

            // The handler is set before execute so the downloaded table reaches responseHandler.
            webService.setHandler(responseHandler);
            webService.showProgress("Downloading...");           

            webService.setXmlRequest(470, ViewUniversalTableBookingDayActivity.this.methodCopy, sParams, false, "universaltable.xml", "Temp", true, 2000, 2010, false);

            webService.execute();
        }  
    }
    
    private class BookingClickListener implements View.OnClickListener {
        public void onClick(View v) { 
            AdvButton buttonHeader = (AdvButton)v;

            // Buttons with no packed data do nothing.
            if (!buttonHeader.tagValue.isEmpty()) {
                
                RowList rowListTemp = RowList.splitToList(buttonHeader.tagValue, "§§§");
                
                // Before any request or navigation, submitForValidation is set and the update,
                // delete and reload flags are cleared, and the clicked row is recorded.
                ViewUniversalTableBookingDayActivity.this.updateMode = false;
                ViewUniversalTableBookingDayActivity.this.submitForValidation = true;
                ViewUniversalTableBookingDayActivity.this.deleteMode = false;
                ViewUniversalTableBookingDayActivity.this.reloadForValidation = false;
                ViewUniversalTableBookingDayActivity.this.selectedRow = buttonHeader.rowIndex;

                // Defaulting to "" means missing trailing fields read as empty; an empty field 3
                // picks the direct booking branch below.
                String sMethod = rowListTemp.getStringOrDefault(0, "");
                String sIdItem = rowListTemp.getStringOrDefault(1, "");                
                String sDate = rowListTemp.getStringOrDefault(2, "");
                String sUniversalTableType = rowListTemp.getStringOrDefault(3, "");
                String sTitle = rowListTemp.getStringOrDefault(4, "");
                String sParams = rowListTemp.getStringOrDefault(5, "");
                       
                // With no table type, the item id and date fill #directBookItemId# and
                // #directBookDate# in the inherited params and go to the row's own method.
                if (sUniversalTableType.isEmpty()) { 
                        
                    String sParamsReplace = ViewUniversalTableBookingDayActivity.this.params.replace("#directBookItemId#", sIdItem);
                    sParamsReplace = sParamsReplace.replace("#directBookDate#", sDate);

                    webService.setHandler(responseHandler);
                    webService.showProgress("Downloading...");           

                    webService.setXmlRequest(470, sMethod, sParamsReplace, false, "universaltable.xml", "Temp", true, 2000, 2010, false);

                    webService.execute();
                }
                else if (sUniversalTableType.equals("TableViewTemplate01")) {

                    // Save current row and selected row
                    int selectedRow = buttonHeader.rowIndex;                    
                    // This overwrites the selectedRow just set from rowIndex with the adapter's
                    // data position, and keeps the item itself in currentRow.
                    ViewUniversalTableBookingDayActivity.this.currentRow = listAdapter.getItem(selectedRow);
                    ViewUniversalTableBookingDayActivity.this.selectedRow = listAdapter.getDataPosition(selectedRow);

                    // Placeholders here come from the row's own ParamsKeys, not the inherited
                    // params; all four date bounds get the same date, so the nested table covers
                    // that one day.
                    String sParamsReplace  = sParams.replace("#idItem#", sIdItem);
                    sParamsReplace  = sParamsReplace.replace("#minDate#", sDate);  
                    sParamsReplace  = sParamsReplace.replace("#maxDate#", sDate);  
                    sParamsReplace  = sParamsReplace.replace("#fromDate#", sDate);  
                    sParamsReplace  = sParamsReplace.replace("#toDate#", sDate);  

                    // The nested universal table opens for result 3000, and onActivityResult
                    // refreshes this screen when it closes; table types other than empty or
                    // TableViewTemplate01 only leave the flags set above.
                    Intent intent = new Intent(ViewUniversalTableBookingDayActivity.this.getApplicationContext(), ViewUniversalTableActivity.class);
                    intent.putExtra("configType", sUniversalTableType);
                    intent.putExtra("setTitle", sTitle);
                    intent.putExtra("method", sMethod);
                    intent.putExtra("params", sParamsReplace);
                                
                    startActivityForResult(intent, 3000);   
                } 
            }         
        }  
    }               
            
}
