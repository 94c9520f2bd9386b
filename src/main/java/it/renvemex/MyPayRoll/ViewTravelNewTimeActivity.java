/*
 * Lets the user create or edit one time record for a project and a category, either as a start/end
 * range on two 24-hour pickers or as a bare duration on a third picker, and writes it through
 * DbAdapter. onCreate reads the launch extras, wires the views and then calls initializeForm,
 * which either fills defaults (category "901", a project, today's or the last saved date and time)
 * or loads the stored record by expenseCode. All three pickers share one listener that keeps
 * startMinutes, endMinutes and totalMinutes consistent, where -1 means unset and 1440 stands for
 * midnight at the end of the day. Project, category and notes are picked in other activities and
 * come back through onActivityResult, keyed by request code. Saving goes through validateAndSave,
 * whose date checks stop, ask for confirmation or fall through to saveRecord, which also stores
 * the date and end time for the next new entry.
 */
package it.renvemex.MyPayRoll;

import app.data.request.AlertUtils;
import app.data.request.AppSettings;
import app.data.request.AppUtils;
import app.data.request.DbAdapter;
import app.data.request.LoginPrefs;
import app.data.request.ParamMap;
import app.data.request.RowList;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.InputType;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class ViewTravelNewTimeActivity extends Activity {
	
	//
	// Member variables ...
	//
	private Context context;
	/**
	 * Used by saveRecord for the insert or update; the loading and lookup methods each open their
	 * own DbAdapter instead.
	 */
	private DbAdapter recordStore;
	/**
	 * The range layout and the duration layout are toggled as a pair by the switch buttons and by
	 * loadExistingEntry; onCreate starts with the duration layout hidden, so range entry is the
	 * default.
	 */
	private LinearLayout rangeLayout;
	private LinearLayout durationLayout;
	/**
	 * Shown only when the loaded record carries a server stamp, which also makes the form
	 * read-only.
	 */
	private LinearLayout serverStampLayout;
	private TextView serverStampLabel;
	private TimePicker startTimePicker, endTimePicker, durationPicker;
	private TextView monthLabel, dayLabel;
	private TextView startTimeLabel, endTimeLabel, totalTimeLabel, notesLabel;
	private Button categoryButton, switchToDurationButton, switchToRangeButton, projectButton, cancelButton, notesButton, saveButton;
	private ImageButton dateButton;
	Resources resources;

	private RowList projectList = new RowList();
	private RowList categoryList = new RowList();
	private RowList customerList = new RowList();
    /**
     * Holds whichever row loadCategory or loadProject read last; each call overwrites it, so it
     * cannot be relied on to describe the category once a project has been loaded.
     */
    private ParamMap currentRecord = new ParamMap();

	/**
	 * Filled from the first row that loadProject or loadCategory finds; the codes are written by
	 * saveRecord and passed as the preselected Key to the selection screens.
	 */
	private String projectCode = "", projectIcon = "", projectName = "";
	private String categoryCode = "", categoryIcon = "", categoryName = "";
	/**
	 * Record key: set from the expenseCode extra when editing, and generated in saveRecord when a
	 * new record is inserted.
	 */
	private String expenseCode = "";
	private String notes = "";
	/**
	 * Project code from the Project extra; initializeForm clears it when that project is marked
	 * deleted, so the default project is loaded instead.
	 */
	private String projectRef = "";
	/**
	 * These three come from the stored record in loadExistingEntry and are reset to empty by
	 * initializeForm; serverId and serverStamp are handed back unchanged on update.
	 */
	private String serverId;
	private String serverStamp;
	private String pictureStamp;

	/**
	 * Minute step for the pickers, from the TimeGranularity extra; with the default of 1 the
	 * rounding in TimeChangedListener is skipped.
	 */
	private int timeGranularity = 1;
	/**
	 * True only while TimeChangedListener sets the rounded minute back on the picker, so the event
	 * that call may fire is not rounded a second time.
	 */
	private boolean minuteAdjusting = false;
	/**
	 * Cleared by onCreate when an expenseCode extra is present; it picks between loading defaults
	 * and loading the stored record, and between insert and update.
	 */
	private boolean isNewEntry = true;
	/**
	 * Set by loadExistingEntry when the record has a server stamp; every edit action and the save
	 * button check it.
	 */
	public boolean readOnly = false;
	/**
	 * Raised while the range branch of TimeChangedListener pushes a computed total into the
	 * duration picker, so that picker's own events do not switch the form to duration-only mode.
	 */
	public boolean suppressTotalUpdate = false;
	/**
	 * True while loadExistingEntry fills the pickers; TimeChangedListener returns at once while it
	 * is set, so stored values are not recomputed from picker events.
	 */
	public boolean loading = false;
	private boolean showCustomerOnBrowse = false;
	private boolean useLastDate = false;
	/**
	 * Selected date; month is zero-based as in Calendar and DatePicker, and validateAndSave adds
	 * one when it builds the YYYYMMDD number.
	 */
	public int year = 2000, month = 1, day = 1;
	public String monthName = "GEN", dayText = "01";
	/**
	 * Months before the current one that the date dialog allows; 0 leaves the picker without a
	 * minimum.
	 */
	private int maxMonthsBack = 0;

	/**
	 * Reads the two-element date list for the current rapporto from LoginPrefs into minAllowedDate
	 * and maxAllowedDate, which validateAndSave uses as hard limits.
	 */
	private void loadAllowedDateRange(){
        RowList  dates;

        // Reset first, so a missing list or a list with another count leaves both limits off.
        minAllowedDate = 0; maxAllowedDate = 0;

        dates = LoginPrefs.findRapportoDates(context, AppSettings.getRapporto());

        // ------------------------
        // Check dates range ...
        // ------------------------
        if ((dates != null) && (dates.count() == 2)){
        	// Only an eight-character value is parsed; any other length leaves that bound at 0,
        	// meaning unchecked, and the other bound is judged on its own.
        	if (((String)dates.get(0)).length() == 8){
        		minAllowedDate = Integer.parseInt((String)dates.get(0));
        	}
        	if (((String)dates.get(1)).length() == 8){
        		maxAllowedDate = Integer.parseInt((String)dates.get(1));
        	}
        }
	}

	//
	// Minimum allowed date (in YYYYMMDD format). 0 if no min range check ...
	//
	// ==================================================================================
	private int minAllowedDate = 0;
	// ==================================================================================
	
	//
	// Maximum allowed date (in YYYYMMDD format). 0 if no max range check ...
	//
	// ==================================================================================
	private int maxAllowedDate = 0;
	// ==================================================================================

    private void loadCategory(String catCode) {
        int iconResID;
        String resIconName;

        // Loads the category with the given code (type 0) and shows its name and icon on the
        // category button; when nothing is found or the row lacks code or name, the previous
        // category stays.
        DbAdapter expenseDb = new DbAdapter(context);
        categoryList = expenseDb.getCategories(catCode, 0);
        if (categoryList.count() > 0) {
            // Only the first returned row is used.
            currentRecord = (ParamMap)categoryList.get(0);
            if ((currentRecord.containsKey("categoryCode")) && (currentRecord.containsKey("categoryName"))) {
                categoryName = currentRecord.getString("categoryName");
                categoryCode = currentRecord.getNumberString("categoryCode");
                categoryButton.setText(categoryName);
                if (currentRecord.containsKey("categoryIcon")) {
                    categoryIcon = currentRecord.getString("categoryIcon");

                    // Turns the stored file name into a drawable resource name, e.g.
                    // "work-time.png" becomes "work_time"; getIdentifier returns 0 when no such
                    // drawable exists, and the button then keeps its current image.
                    resIconName = currentRecord.getString("categoryIcon");
                    resIconName = resIconName.replaceAll(".png", "");
                    resIconName = resIconName.replaceAll("-", "_");
                    resIconName = resIconName.toLowerCase();
                    iconResID = getResources().getIdentifier(resIconName, "drawable", "it.renvemex.MyPayRoll");
                    if (iconResID > 0) {
                        categoryButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(iconResID), null, null, null);
                    }
                }
            }
        }
    }

	/**
	 * Hour and minute used to preset the pickers for a new entry.
	 */
	private int currentHour, currentMinute;

	/**
	 * Presets date and both range pickers for a new entry: today's date and the current full hour,
	 * or, with useLastDate, the last saved date and end time, with the end picker one hour after
	 * the start.
	 */
	private void initDateAndTime(){
		Calendar cal = Calendar.getInstance();
		month = cal.get(Calendar.MONTH); 
		year = cal.get(Calendar.YEAR);       
		day = cal.get(Calendar.DAY_OF_MONTH);
		
		currentHour = cal.get(Calendar.HOUR_OF_DAY);
		// Only the hour comes from the clock; minutes start at zero.
		currentMinute = 0;

		// Set default expense date to the last one, if enabled...
		// 
		// ==========================================================
		if (useLastDate) {
			String lastSetTime;
			
			String newDate = AppUtils.getPrefString(context, "LastSelectedTravelDate");
			// The stored value must be exactly YYYYMMDD; otherwise today's date from the calendar
			// is kept.
			if (newDate.length() == 8) {
				String curYear= newDate.substring(0, 4);
				String curMonth = newDate.substring(4, 6);
				String curDay = newDate.substring(6, 8);
				month = Integer.parseInt(curMonth) - 1;
				year =  Integer.parseInt(curYear);
				day = Integer.parseInt(curDay);

				// ---------------------------------------------------------------------------------------
				// If feature "default date is last selected" is active, also "last selected time" 
				// of a travel record is loaded ...
				// ---------------------------------------------------------------------------------------
				lastSetTime = AppUtils.getPrefString(context, "LastSelectedTravelTimeTo");
				// Only an "HH:MM" value is used; an empty value, saved for a duration-only record,
				// leaves the clock hour. A saved "24:00" parses to 0 and so gives hour 0, minute
				// 0.
				if (lastSetTime.length() == 5) {
					int minutes = parseTimeToMinutes(lastSetTime);
					if (minutes > -1){
						currentHour = minutes / 60;
						currentMinute = (minutes % 60);
					}
				}
				// ---------------------------------------------------------------------------------------
			}
		}
		// ==========================================================
		
		monthName = AppUtils.monthName(month, 3).toUpperCase();
		// Two-digit day for the label, e.g. 7 becomes "07".
		dayText = (day > 9) ? "" + day : "0" + day;

		// Outside loading, a picker change reaches TimeChangedListener, which fills startMinutes
		// and endMinutes from these values.
		startTimePicker.setCurrentHour(currentHour);
		startTimePicker.setCurrentMinute(currentMinute);

		//
		// Per comodità dell'utente, imposto l'ora di termine al valore successivo...
		//
		// ===========================================
		if ((currentHour + currentMinute) == 0){
			endTimePicker.setCurrentHour(currentHour);
			endTimePicker.setCurrentMinute(currentMinute);
		}
		else {
			if (currentHour == 23) {
				endTimePicker.setCurrentHour(0);
				endTimePicker.setCurrentMinute(0);
			}
			else {
				endTimePicker.setCurrentHour(currentHour + 1);
				endTimePicker.setCurrentMinute(currentMinute);
			}
		}
		// ===========================================
	}

	/**
	 * Same as loadCategory but queries type 300 and fills the project fields and the project
	 * button.
	 */
	private void loadProject(String catCode) {
		int iconResID;
        String resIconName;

		DbAdapter expenseDb = new DbAdapter(context);
		projectList = expenseDb.getCategories(catCode, 300);

		if (projectList.count() > 0) {
			currentRecord = (ParamMap)projectList.get(0);
			if ((currentRecord.containsKey("categoryCode")) && (currentRecord.containsKey("categoryName"))) {
				projectName = currentRecord.getString("categoryName");
                projectCode = currentRecord.getNumberString("categoryCode");
                projectButton.setText(projectName);
				if (currentRecord.containsKey("categoryIcon")){
					projectIcon = currentRecord.getString("categoryIcon");

					resIconName = currentRecord.getString("categoryIcon");
					resIconName = resIconName.replaceAll(".png", "");
					resIconName = resIconName.replaceAll("-", "_");
					resIconName = resIconName.toLowerCase();
					iconResID = getResources().getIdentifier(resIconName, "drawable", "it.renvemex.MyPayRoll");
					if (iconResID > 0) {
						projectButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(iconResID), null, null, null);
					}
				}
			}
		}
	}

	/**
	 * Resets server fields, loads the rapporto date limits, then either builds defaults for a new
	 * entry or loads the stored record; onCreate calls it after all views are bound because both
	 * paths write to them.
	 */
	private void initializeForm(){
		// Empty here so a new record is inserted without server fields and is not shown as
		// read-only.
		serverId = "";
		serverStamp = "";
		pictureStamp = "";
		
		//
		// Load allowed "rapporto" date range, if any ...
		// 
		// ===================================================
		this.loadAllowedDateRange();
		// ===================================================
		
		// Load expense (if it's an existing one)...

		if (isNewEntry) {
			serverStampLayout.setVisibility(View.GONE);
			serverStampLabel.setVisibility(View.GONE);

			// Se vado all'inserimento di un nuovo time, la categoria di default
			// è quella con codice 901
			//
			// =======================================================================================
			loadCategory("901");
			// =======================================================================================

			//
			// Carica di default il progetto con codice 101
			// =====================================================
			DbAdapter expenseDb2 = new DbAdapter(context);
			// A Project extra pointing to a deleted project is dropped, so the default project
			// "101" is loaded instead.
			if (expenseDb2.isCategoryDeleted(projectRef, 100)) {
				projectRef = "";
			} 
			if ("".equals(projectRef))
				loadProject("101");
			else
				loadProject(projectRef);
			
			//
			// Load current date and time...
			//
			initDateAndTime();
			// Labels are written after initDateAndTime so they show the date it picked.
			dayLabel.setText(dayText);
			monthLabel.setText(monthName);
			// =====================================================
		}
		else {
			// The stored record decides date, category, project, times and read-only state.
			loadExistingEntry();
		}		
	}
	
	/**
	 * Minutes since midnight; -1 means not set, and endMinutes uses 1440 for an end at midnight so
	 * that it stays greater than any start.
	 */
	public int startMinutes, endMinutes, totalMinutes;
	
	/**
	 * Converts "HH:MM" to minutes, e.g. "08:30" gives 510; "-:--", an empty string or any text
	 * without exactly one colon gives -1.
	 */
	public int parseTimeToMinutes(String s){
		if ("-:--".equals(s)) return -1;
		// "24:00" maps to 0. loadExistingEntry reads a stored end time of 0 back as 1440, the
		// midnight at the end of the day.
		if ("24:00".equals(s)) return 0;
		String tokens[] = s.split(":");
		if (tokens.length == 2){
			// Non-numeric parts make Integer.parseInt throw NumberFormatException, which is not
			// caught here.
			return Integer.parseInt(tokens[0]) * 60 + Integer.parseInt(tokens[1]);
		}
		return -1;
	}
	
	/**
	 * Formats minutes as zero-padded "HH:MM", e.g. 75 gives "01:15" and 1440 gives "24:00"; any
	 * negative value gives the "-:--" placeholder.
	 */
	public String formatMinutes(int totaleMinuti){
		String formatted = "-:--";
		if (totaleMinuti > -1){
			int ore = totaleMinuti / 60;
			int minuti = totaleMinuti % 60;
			formatted = ((ore > 9) ? "" : "0" ) + ore + ":" + (minuti > 9 ? "" : "0") + minuti;
		}
		return formatted;
	}
	
	/**
	 * True when the record has only a total: set on load when both stored times are empty and by
	 * the duration picker, cleared by the range pickers; saveRecord then writes empty start and
	 * end times.
	 */
	private boolean noTimes = false;
	
	/**
	 * Fills the whole form from the stored record with key expenseCode; picker events are muted
	 * through loading, so the minute fields are set directly here.
	 */
	private boolean loadExistingEntry(){
		RowList 	itemList;
        ParamMap 	rec;
		DbAdapter 	dbAdapter = new DbAdapter(context);

        loading = true;

		// Only the first row is used; with no row the form keeps the values it already had and
		// loading is still cleared below.
		itemList = dbAdapter.getExpenses(expenseCode, "byCode");
		if (itemList.count() > 0){
			String curYear, curMonth, curDay;

			rec = (ParamMap)itemList.get(0);
			
			// A date shorter than eight digits falls back to today's date via initDateAndTime.
			if (rec.getNumberString("entryDate").length() > 7) {
				String currentDate = rec.getNumberString("entryDate");
	            curYear = currentDate.substring(0, 4);
	            curMonth = currentDate.substring(4, 6);
	            curDay = currentDate.substring(6, 8);
	            month = Integer.parseInt(curMonth) - 1;
	            year =  Integer.parseInt(curYear);
	            day = Integer.parseInt(curDay);
				monthName = AppUtils.monthName(month, 3).toUpperCase();
				dayText = curDay;
			}
			else {
				initDateAndTime();
			}

			notes = rec.getString("notes");
			if (!notes.trim().equals("")){
				notesLabel.setText(notes);
			}

			this.loadCategory(rec.getNumberString("categoryCodeRef"));
			this.loadProject(rec.getNumberString("projectCodeRef"));
			
			// Update date label...
			dayLabel.setText(dayText);
			monthLabel.setText(monthName);
			
			// Both times empty marks a duration-only record.
			if (rec.getNumberString("startTime").equals("") && rec.getNumberString("endTime").equals("")){
				noTimes = true;
			}
			
			// An empty stored time parses to -1.
			startMinutes = parseTimeToMinutes(rec.getNumberString("startTime"));
			endMinutes = parseTimeToMinutes(rec.getNumberString("endTime"));
			// An end stored as "24:00" (or "00:00") parses to 0 and is moved to 1440 so that a
			// range ending at midnight, e.g. 22:00 to 24:00, gives 1440 - 1320 = 120 minutes.
			if (endMinutes == 0) endMinutes = 1440;
			totalMinutes = parseTimeToMinutes(rec.getNumberString("totalTime"));

			startTimeLabel.setText(formatMinutes(startMinutes));
			endTimeLabel.setText(formatMinutes(endMinutes));
			
			// With a valid range the total is recomputed from it instead of taken from the stored
			// total.
			if ((startMinutes > -1) && (endMinutes > startMinutes)){
				totalMinutes = endMinutes - startMinutes;

				if (totalMinutes == 1440)
					totalTimeLabel.setText("24:00");
				else
					totalTimeLabel.setText(formatMinutes(totalMinutes));
			}
			else if (totalMinutes > -1){
				// A total without a usable range opens the form in duration mode.
				rangeLayout.setVisibility(View.INVISIBLE);
				durationLayout.setVisibility(View.VISIBLE);
			}
			
			if (startMinutes > -1){
				startTimePicker.setCurrentHour(startMinutes / 60);
				startTimePicker.setCurrentMinute(startMinutes % 60);
			}

			if (endMinutes > -1){
				// 1440 is shown on the picker as hour 0, minute 0.
				endTimePicker.setCurrentHour((endMinutes % 1440) / 60);
				endTimePicker.setCurrentMinute(endMinutes % 60);
			}
			
			if (totalMinutes == -1){
				durationPicker.setCurrentHour(0);
				durationPicker.setCurrentMinute(0);
			}
			else {
				durationPicker.setCurrentHour(totalMinutes / 60);
				durationPicker.setCurrentMinute(totalMinutes % 60);
				// Only when a total exists is the duration picker preset to it; otherwise it shows
				// zero.
				totalTimeLabel.setText(formatMinutes(totalMinutes));
			}
			
			// For a duration-only record a total of 0 comes from a stored "24:00", so a full day
			// is shown; the range labels use the "--:--" placeholder and both ends are unset.
			if (noTimes){
				if (totalMinutes == 0) { 
					totalTimeLabel.setText("24:00");
				}
				startMinutes = -1;
				endMinutes = -1;
				startTimeLabel.setText("--:--");
				endTimeLabel.setText("--:--");
			}

			serverId = rec.getString("idServer");
			serverStamp = rec.getString("stampServer");
			pictureStamp = rec.getString("stampPic");

			// ---------------------------------------
			// Readonly if "serverStamp" is present ...
			// ---------------------------------------
			// ===================================================================================
			readOnly = ! rec.getString("stampServer").equals("");
			// ===================================================================================
			serverStampLayout.setVisibility((readOnly) ? View.VISIBLE : View.GONE);
			serverStampLabel.setVisibility((readOnly) ? View.VISIBLE : View.GONE);
			// A stamped record keeps its save button hidden but still laid out.
			saveButton.setVisibility((!readOnly) ? View.VISIBLE : View.INVISIBLE);
		}
		loading = false;

        return true;
	}
	
	/**
	 * Sorts the rows in place by "Value", ignoring case, and returns the same list; both branches
	 * compare the same way, so screenType does not change the order.
	 */
	private RowList sortByValue(RowList currentList, int screenType){
		final int screenResType = screenType;
		
		Collections.sort(currentList, new Comparator(){
	        public int compare(Object a, Object b){
	       	 	int result;

	        	if (screenResType == 800){
		        	String valueA = ((ParamMap)a).getString("Value");
		        	String valueB = ((ParamMap)b).getString("Value");
		            result = valueA.compareToIgnoreCase(valueB);
	        	}
	        	else {
		        	String valueA = ((ParamMap)a).getString("Value");
		        	String valueB = ((ParamMap)b).getString("Value");
		            result = valueA.compareToIgnoreCase(valueB);
	        	}
	            return result;
	        }		
		});
		return currentList;
	}
	
	/**
	 * Non-cancelable message with one OK button that only closes it; used for the hard date-range
	 * errors.
	 */
	private void showErrorDialog(String errMessage){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(errMessage)
			.setCancelable(false)
			.setNegativeButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
		AlertDialog alert = builder.create();
		alert.show();		
	}
	
	//
	// Flags to skip the save confirmations ...
	// 
	// =======================================================
	private boolean skipRealValueCheck = false;
	/**
	 * Each flag is set when the user answers No to that confirmation; the next validateAndSave
	 * then skips that check.
	 */
	private boolean skipFutureTimeCheck = false;
	private boolean skipOutOfRangeCheck = false;

	/**
	 * Plausibility bounds in YYYYMMDD form; a date outside them needs confirmation, not rejection.
	 */
	private final int minValidDate = 20010101;
	private final int maxValidDate = 20990101;
	// =======================================================
	
	private void showConfirmDialog(String errMessage, final String buttonName){
		// Confirmation used by validateAndSave: Yes saves at once, without running the checks that
		// follow, and closes with RESULT_OK; No sets the skip flag named by buttonName and leaves
		// the form open for another save.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(errMessage)
			.setCancelable(false)
			.setPositiveButton(getResources().getString(R.string.messageYesResponse), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					saveRecord();
					Intent returnIntent = new Intent();
					setResult(Activity.RESULT_OK,returnIntent);   

					finish();
				}
			})
			.setNegativeButton("No",new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int id) {
					// If the dialog comes from confirm button click...
					// ------------------------------------------------
					if (buttonName == "m_skipValueRealControl"){
						// The name is compared with ==, so only the exact literal passed by the
						// caller matches.
						skipRealValueCheck = true;					
					}
					else if (buttonName == "m_skipFutureTimeSaveControl"){
						skipFutureTimeCheck = true;					
					}
					else if (buttonName == "m_skipOutOfRangeSaveControl"){
						skipOutOfRangeCheck = true;					
					}
					dialog.cancel();
				}
			});

		AlertDialog alert = builder.create();
		alert.show();		
	}

	/**
	 * Walks the view tree and disables every TextView with input type TYPE_NULL, so picker values
	 * cannot be typed and change only through the picker controls and their events.
	 */
	private void disableTextInputs(ViewGroup layout) {
		int childs = layout.getChildCount();
		for (int i = 0; i < childs; i++) {
			View child = layout.getChildAt(i);
			if (child instanceof TextView) {
				((TextView) child).setInputType(InputType.TYPE_NULL);
				child.setEnabled(false);
			} else if (child instanceof ViewGroup) {
				disableTextInputs((ViewGroup) child);
			}
		}
	}

    /**
     * Shared by all three pickers and dispatched by view id: rounds minutes to timeGranularity,
     * then keeps startMinutes, endMinutes, totalMinutes, the labels and the other mode's picker in
     * step.
     */
    private class TimeChangedListener implements TimePicker.OnTimeChangedListener {
		public void onTimeChanged(TimePicker view, int hour, int minute) {

            int pickerId, timeGranularity;

            // Ignored while loadExistingEntry fills the pickers.
            if (loading) return;

			// A local variable of the same name shadows the field inside this method, so the field
			// is read through the outer instance here.
			if ((!minuteAdjusting) && (ViewTravelNewTimeActivity.this.timeGranularity > 1)){
				//
				// Uniforma i minuti al passo di configurazione ...
				// 
				// ===========================================================================================
				if (minute % ViewTravelNewTimeActivity.this.timeGranularity != 0){

					timeGranularity = ViewTravelNewTimeActivity.this.timeGranularity;

					int coeff = minute / timeGranularity;
					int newMinute = coeff * timeGranularity;
					// Values round down to the step, except one step past a multiple, which is
					// taken as an upward spin: with a step of 15, minute 1 gives 15, minute 14
					// gives 0 and minute 46 gives 60.
					minute = newMinute + ((minute == newMinute + 1) ? timeGranularity: 0);
					// 60 wraps to minute 0; the hour is left as the event reported it.
					if (minute == 60) minute = 0;
					
					// The flag stops the event this setter may fire from rounding again; that
					// nested event still runs the rest of this method with the rounded minute.
					ViewTravelNewTimeActivity.this.minuteAdjusting = true;  
					view.setCurrentMinute(minute);
					ViewTravelNewTimeActivity.this.minuteAdjusting = false;
				}
			}

			// ----------------------------------------------------------------
			//
			//    Handle changes on original layout (range ...)
			// 
			// ----------------------------------------------------------------
			pickerId = view.getId();

			// Picker values are in 24-hour form, so 08:30 gives 510.
			if (pickerId == R.id.startTimePicker) {
				noTimes = false;
				startMinutes= (60 * hour) + minute;
			}
			
			if (pickerId == R.id.endTimePicker) {
				noTimes = false;
				endMinutes= (60 * hour) + minute;
				// An end at 00:00 is read as midnight at the end of the day.
				if (endMinutes == 0) endMinutes = 1440;
			}
			
			// Skipped while the range branch below writes the duration picker; otherwise the user
			// has set a bare duration, so the range is cleared.
			if (pickerId == R.id.durationTimePicker) {
				if (!suppressTotalUpdate) {
					noTimes = true;
					startMinutes =-1;
					endMinutes = -1;

					totalMinutes= (60 * hour) + minute;
					// A duration of 00:00 is taken as a full day of 1440 minutes, shown as
					// "24:00".
					if (totalMinutes == 0) totalMinutes = 1440;
					totalTimeLabel.setText(formatMinutes(totalMinutes));

					startTimeLabel.setText("--:--");
					endTimeLabel.setText("--:--");
				}
			}

			if ((pickerId == R.id.startTimePicker) || (pickerId == R.id.endTimePicker)){
				noTimes = false;
				startTimeLabel.setText(formatMinutes(startMinutes));
				endTimeLabel.setText(formatMinutes(endMinutes));
				// Example: start 08:30 (510) and end 17:00 (1020) give 510 minutes, shown as
				// "08:30"; an end not after the start leaves the total unset.
				if ((startMinutes > -1) && (endMinutes > startMinutes)){
					totalMinutes = endMinutes - startMinutes;

					if (totalMinutes == 1440)
						totalTimeLabel.setText("24:00");
					else
						totalTimeLabel.setText(formatMinutes(totalMinutes));
				}
				else {
					// An unset total makes validateAndSave refuse to save.
					totalMinutes = -1;
					totalTimeLabel.setText("-:--");
				}

				// Evita eccesso di eventi di cambio tempo
				// =========================================
				suppressTotalUpdate = true; 
				// =========================================

				if (totalMinutes == -1){
					durationPicker.setCurrentHour(0);
					durationPicker.setCurrentMinute(0);
				}
				else {
					durationPicker.setCurrentHour(totalMinutes / 60);
					durationPicker.setCurrentMinute(totalMinutes % 60);
				}
				
				// Cleared only after both setters, so the events they fire do not reach the
				// duration branch and wipe the range.
				suppressTotalUpdate = false; 
			}
		}
	}
	
	/**
	 * Handles the selection and mode buttons; each does nothing while the record is read-only.
	 */
	private class ButtonClickListener implements View.OnClickListener {

		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.projectButton:
					if (!readOnly) {
						//
						// Se attivo "ShowCustomerWhenBrowse", invece di mostrare la lista standard
						// dei progetti, si mostra la lista dei clienti raggruppati.
						// ============================================================================
						DbAdapter db = new DbAdapter(context);
						// In customer mode the user picks a customer first (request 12002), and
						// onActivityResult then opens that customer's projects (request 12001).
						if (showCustomerOnBrowse) {
							// Read "grouped" customers ....
							// ==========================================
							customerList = db.getCategories("GroupedCustomers", 100);
							if (customerList.count() > 0) {
								// Maps categoryCode and categoryName to the Key and Value columns
								// the selection screen uses, carrying categoryIcon along as Icon.
								RowList occurs = customerList.projectFields("categoryCode", "categoryName", "Key", "Value", new String[]{"categoryIcon"}, new String[] {"Icon"});
								occurs = sortByValue(occurs, 800);
								for (int i = 0; i < occurs.toArray().length; i++) {
									String icon = occurs.getValue(i, "Icon");
									// Same name conversion as in loadCategory, so the selection
									// screen gets drawable resource names.
									icon = icon.replace(".png", "");
									icon = icon.replace("-", "_");
									icon = icon.toLowerCase();
									occurs.updateValueIfPresent(i, "Icon", icon);
								}
								Intent selectOccursIntent = new Intent(getApplicationContext(), ViewKvpTableActivityWithSearch.class);

								selectOccursIntent.putStringArrayListExtra("DataSourceOriginal", occurs.toMapList());
								selectOccursIntent.putExtra("setTitle", "MyPayRoll - " + getResources().getString(R.string.fieldValueSelectCustomer));
								// The current code is passed as Key, and the screen returns its
								// choice in the "Selected" extra.
								selectOccursIntent.putExtra("Key", projectCode);
								selectOccursIntent.putExtra("OnSelectReturnField", "Key");
								selectOccursIntent.putExtra("CellName", 30);
								selectOccursIntent.putExtra("SearchOnFields", "Key|Value");
								selectOccursIntent.putExtra("SearchType", 100);

								startActivityForResult(selectOccursIntent, 12002);
							}
						}
						else {
							// Read "standard" projects list ...
							// ==========================================
							projectList = db.getCategories("", 100);
							if (projectList.count() > 0) {
								RowList occurs = projectList.projectFields("categoryCode", "categoryName", "Key", "Value", new String[]{"categoryIcon"}, new String[] {"Icon"});
								occurs = sortByValue(occurs, 100);
								for (int i = 0; i < occurs.toArray().length; i++) {
									String icon = occurs.getValue(i, "Icon");
									icon = icon.replace(".png", "");
									icon = icon.replace("-", "_");
									icon = icon.toLowerCase();
									occurs.updateValueIfPresent(i, "Icon", icon);
								}
								Intent selectOccursIntent = new Intent(getApplicationContext(), ViewKvpTableActivityWithSearch.class);

								selectOccursIntent.putStringArrayListExtra("DataSourceOriginal", occurs.toMapList());
								selectOccursIntent.putExtra("setTitle", "MyPayRoll - " + getResources().getString(R.string.fieldValueSelectProject));
								selectOccursIntent.putExtra("Key", projectCode);
								selectOccursIntent.putExtra("OnSelectReturnField", "Key");
								selectOccursIntent.putExtra("CellName", 30);
								selectOccursIntent.putExtra("SearchOnFields", "Key|Value");
								selectOccursIntent.putExtra("SearchType", 100);

								startActivityForResult(selectOccursIntent, 12001);
							}
						}
					}
					break;
									
				case R.id.categoryButton:
					if (!readOnly) {
						DbAdapter db = new DbAdapter(context);
						categoryList = db.getCategories("", 900);
						if (categoryList.count() > 0) {
							RowList occurs = categoryList.projectFields("categoryCode", "categoryName", "Key", "Value", new String[]{"categoryIcon"}, new String[] {"Icon"});
							for (int i = 0; i < occurs.toArray().length; i++) {
								String icon = occurs.getValue(i, "Icon");
								icon = icon.replace(".png", "");
								icon = icon.replace("-", "_");
								icon = icon.toLowerCase();
								occurs.updateValueIfPresent(i, "Icon", icon);
							}
							Intent selectOccursIntent = new Intent(getApplicationContext(), ViewKvpTableActivityWithSearch.class);
							selectOccursIntent.putStringArrayListExtra("DataSourceOriginal", occurs.toMapList());
							selectOccursIntent.putExtra("Key", categoryCode);
							selectOccursIntent.putExtra("OnSelectReturnField", "Key");
							selectOccursIntent.putExtra("CellName", 30);
							selectOccursIntent.putExtra("SearchOnFields", "Key|Value");
							selectOccursIntent.putExtra("SearchType", 100);
							// The button id doubles as the request code, matched by the
							// categoryButton case in onActivityResult.
							startActivityForResult(selectOccursIntent, v.getId());
						}
					}
					break;

				case R.id.switchToDurationView:
					if (!readOnly) {
						// Only visibility changes here; the values switch modes through
						// TimeChangedListener when a picker is moved.
						rangeLayout.setVisibility(View.INVISIBLE);
						durationLayout.setVisibility(View.VISIBLE);
					}
					break;

				case R.id.switchToRangeView:
					if (!readOnly) {
						rangeLayout.setVisibility(View.VISIBLE);
						durationLayout.setVisibility(View.INVISIBLE);
					}
					break;
			}
		}
	}

    //
	//
	// Handle bottom action buttons (save, cancel)
	//
	// =========================================================
	private class ActionButtonListener implements View.OnClickListener {

		/**
		 * Handles save, notes, date and back; apart from back, each does nothing while the record
		 * is read-only.
		 */
		public void onClick(View v) {
			switch (v.getId()) {

				case R.id.saveButton:
					// Save data ...
					if (!readOnly) {
						validateAndSave();
					}
					break;

				case R.id.notesButton:
					if (!readOnly) {
						// Opens the text editor with the current notes, up to 500 characters; the
						// result comes back under request 2400 in the Data extra.
						Intent notesIntent = new Intent(getApplicationContext(), ViewUniversalTableEditActivity.class);
						notesIntent.putExtra("Value", notes);
						notesIntent.putExtra("Description1", "");
						notesIntent.putExtra("DataEditExtraInfo", readOnly ? getResources().getString(R.string.readingRecordLocked) : "");
						notesIntent.putExtra("KeyboardType", "");
						notesIntent.putExtra("DataMinLen", "0");
						notesIntent.putExtra("DataMaxLen", "500");
						notesIntent.putExtra("specialCheck", "400");
						notesIntent.putExtra("CanEdit", !readOnly);
						startActivityForResult(notesIntent, 2400);
					}
					break;

				case R.id.dateButton:
					if (!readOnly) {
						// Opens the managed date dialog built by onCreateDialog and preset by
						// onPrepareDialog.
						showDialog(DATE_DIALOG_ID);
					}
					break;

				case R.id.backButton:
					if (!readOnly) {
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setMessage(getResources().getString(R.string.messageExitWithoutSaving))
								.setCancelable(false)
								.setPositiveButton(getResources().getString(R.string.messageYesResponse), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										finish();
									}
								})
								.setNegativeButton("No", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
									}
								});
						AlertDialog alert = builder.create();
						alert.show();
					}
					else {
						// A read-only record has nothing to lose, so back closes without asking.
						finish();
					}
			}
		}
	}

	//
	// Handle date change ...
	//
	// ===============================================
    private final DatePickerDialog.OnDateSetListener dateSetListener =
        new DatePickerDialog.OnDateSetListener() {

    		// Stores the picked date, with monthOfYear zero-based, and refreshes the day and month
    		// labels; nothing is validated until save.
    		public void onDateSet(DatePicker view, int yearParm, int monthOfYear, int dayOfMonth) {
    			year = yearParm;
    			month = monthOfYear;
    			day = dayOfMonth;
				monthName = AppUtils.monthName(monthOfYear, 3).toUpperCase();
    			dayText = (day > 9) ? "" + day : "0" + day;
    			dayLabel.setText(dayText);
    			monthLabel.setText(monthName);
    		}
    	};
	// ===============================================

	private void validateAndSave(){
		// Checks, in order, that a total exists, the rapporto limits (hard errors), then future
		// date and plausible range (confirmations); only when all pass does it save and close with
		// RESULT_OK.
		int newDate;
		String tmpErrMessage;
	    Calendar c = Calendar.getInstance();
	    @SuppressWarnings("deprecation")
		Date cal_time = c.getTime();
	    SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
	    String formattedDate = df.format(cal_time);
		// Today as a YYYYMMDD integer, so dates compare as plain numbers.
		int today = Integer.parseInt(formattedDate);

		// Zero-based month plus one: day 5 in month index 2 of year Y gives Y*10000 + 305.
		newDate = day + 100*(month+1) + year*10000;

		// Without a total, start and end times are checked (no save in any case) ...
		if (totalMinutes == -1){
			// Both times set but no total means the end is not after the start; the alert appears
			// only then, and saving stops in any case.
			if ((startMinutes != -1) && (endMinutes != -1)){
				if (startMinutes >= endMinutes){
					AlertUtils.showAlert(context, "MyPayRoll", resources.getString(R.string.messageTempoInizioNonCoerente));
				}
				return;
			}
			AlertUtils.showAlert(context, "MyPayRoll", resources.getString(R.string.messageOreNonSpecificate));
			return;
		}
		
		// Check date ...
		// ======================================================================
		if ((minAllowedDate > 0) && (newDate < minAllowedDate)){
			// The "%@" placeholder in the message is filled with the reformatted limit.
			tmpErrMessage = getResources().getString(R.string.messageInvalidStartDateForTimesheet);

			// Replace first parameter ...
			tmpErrMessage = tmpErrMessage.replace("%@", AppUtils.reformatDate("" + minAllowedDate, "yyyyMMdd", "MMM dd, yyyy"));
			
			showErrorDialog(tmpErrMessage);
			return;
		}
		if ((maxAllowedDate > 0) && (maxAllowedDate < newDate)){
			tmpErrMessage = getResources().getString(R.string.messageInvalidEndDateForTimesheet);

			// Replace first parameter ...
			tmpErrMessage = tmpErrMessage.replace("%@", AppUtils.reformatDate("" + maxAllowedDate, "yyyyMMdd", "MMM dd, yyyy"));
							
			showErrorDialog(tmpErrMessage);
			return;
		}
		// ======================================================================
		if ((newDate > today) && (!skipFutureTimeCheck)){
			// A future date asks for confirmation; after No, the next attempt skips this check and
			// goes on to the range check.
			tmpErrMessage = getResources().getString(R.string.messageFutureTimeSheetConfirm);
			showConfirmDialog(tmpErrMessage, "m_skipFutureTimeSaveControl");
			return;
		}
		else if (((newDate < minValidDate) || (newDate > maxValidDate)) && (!skipOutOfRangeCheck)){
			// Reached only when the future check did not fire; the two placeholders take the
			// reformatted bounds.
			tmpErrMessage = getResources().getString(R.string.messageWrongDateForTimesheetConfirm);

			// Replace first and second parameters ...
			tmpErrMessage = tmpErrMessage.replace("%1$@", AppUtils.reformatDate("" + minValidDate, "yyyyMMdd", "MMM dd, yyyy"));
			tmpErrMessage = tmpErrMessage.replace("%2$@", AppUtils.reformatDate("" + maxValidDate, "yyyyMMdd", "MMM dd, yyyy"));

			showConfirmDialog(tmpErrMessage, "m_skipOutOfRangeSaveControl");
			return;
		}
		// ======================================================================
		saveRecord();

		// Same exit as the Yes branch of showConfirmDialog.
		Intent returnIntent = new Intent();
		setResult(Activity.RESULT_OK,returnIntent);   
		finish();
	}
	
	/**
	 * Builds the YYYYMMDD date and "HH:MM" strings from the fields and inserts or updates the
	 * record, then stores the date and end time used by initDateAndTime next time; it runs no
	 * checks of its own.
	 */
	public void saveRecord() {
		String expenseDate;
		String descExpense;
		String sStartTime = "", sEndTime = "", sTotalTime = "";

		Calendar c = Calendar.getInstance();
		// Month is zero-based, matching Calendar.set.
		c.set(year, month, day);
		CharSequence formattedDate = DateFormat.format("yyyyMMdd", c);
		expenseDate = formattedDate.toString();

		// Unset values are stored as empty strings, e.g. an end of 1440 becomes "24:00" and -1
		// becomes "".
		sStartTime = (startMinutes == -1) ? "" : formatMinutes(startMinutes);
		sEndTime = (endMinutes == -1) ? "" : formatMinutes(endMinutes);
		sTotalTime = (totalMinutes == -1) ? "" : formatMinutes(totalMinutes);
		
		// In caso di 00:00 in ora fine/durata, valorizza sempre 24:00 !
		// =============================================================
		if ("00:00".equals(sEndTime)) sEndTime = "24:00";
		// A midnight value can reach formatMinutes as 0 rather than 1440, so "00:00" is rewritten
		// to mean a full day or an end at midnight.
		if ("00:00".equals(sTotalTime)) sTotalTime = "24:00";
		// =============================================================

		// Without start/end times only the total is saved
		// ===========================================================
		if (noTimes) {
			// A duration-only record stores only the total, whatever the range fields still hold.
			sStartTime = "";
			sEndTime = "";
		}
		// ===========================================================

		descExpense = notes;

		if (isNewEntry) {
			// Key built from AppUtils.secondsSince2012, a fixed "000-" and the device code; the
			// field is set before the insert so the call stores this key.
			expenseCode = AppUtils.secondsSince2012() + "000-" + AppSettings.getDeviceCode();

			// The fixed "Time" argument and the empty placeholders fill the columns the record
			// does not use.
			recordStore.insertExpense(
				projectCode, projectIcon, categoryCode, categoryIcon,
				Integer.parseInt(expenseDate), descExpense, "",	0,
				"",	"",	"", "",
				"",	"",	0.0, 0.0, 0.0, 0.0,
				expenseCode, "",	"",	0.0, "",	"",	1,
				sStartTime, sEndTime,
				sTotalTime,
				"Time",	"",	0.0, 0.0, 0.0,
				"", 0.0, "", "", "", "",
				AppUtils.getIsoTimestamp(), 
				"", "", "", "", 
				"", ""
			);
		}
		else {
			// Same columns as the insert, except that the stored serverId and serverStamp are
			// passed back.
			recordStore.updateExpense(
				projectCode, projectIcon, categoryCode, categoryIcon,
				Integer.parseInt(expenseDate), descExpense, "",	0,
				"",	"",	"", "",
				"",	"",	0.0, 0.0, 0.0, 0.0,
				expenseCode, "",	"",	0.0, "",	"",	1,
				sStartTime, sEndTime,
				sTotalTime,
				"Time",	"",	0.0, 0.0, 0.0,
				"", 0.0, "", "",
				serverId, serverStamp,
				AppUtils.getIsoTimestamp(), 
				"", "", "", "", 
				"", ""
			);			
		}

		// Save last date & time ...
		// ==================================================================================================
		AppUtils.savePref(context, expenseDate, "LastSelectedTravelDate");
		// Arguments are value then key; an empty end time, as for a duration-only record, makes
		// initDateAndTime keep the clock hour next time.
		AppUtils.savePref(context, sEndTime, "LastSelectedTravelTimeTo");
		// ==================================================================================================
	}

	/**
	 * Asks before leaving an editable form; a read-only one closes at once.
	 */
	@Override
    public void onBackPressed(){
		if (!readOnly) {
			// Exit without saving ?
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(getResources().getString(R.string.messageExitWithoutSaving))
				.setCancelable(false)
				.setPositiveButton(getResources().getString(R.string.messageYesResponse), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						finish();
					}
				})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
			AlertDialog alert = builder.create();
			alert.show();
		}
		else {
			finish();
		}
	}

	/**
	 * Routes returned selections by request code: category, customer then project, project, and
	 * notes; cancelled results are ignored.
	 */
	@Override
	protected void onActivityResult(int callingActivity, int result, Intent intent) {
        String selectedCode;
        RowList occurs;
        Intent selectOccursIntent;

		super.onActivityResult(callingActivity, result, intent);
		// Only RESULT_OK is handled, and its extras are read without a null check.
		if (result == Activity.RESULT_OK) {

			Bundle ret = intent.getExtras();
			selectedCode = ret.getString("Selected");

			// A missing selection becomes an empty code.
			if (selectedCode == null) selectedCode = "";

			switch (callingActivity) {

				case R.id.categoryButton:
					loadCategory(selectedCode);
					return;

				case 12002:
					// Read projects of the selected customer ....
					// ==========================================
					DbAdapter db = new DbAdapter(context);
					// Projects of the chosen customer (type 199); when the customer has none, no
					// project screen opens and the current project stays.
					projectList = db.getCategories(selectedCode, 199);
					if (projectList.count() > 0) {
						occurs = projectList.projectFields("categoryCode", "categoryName", "Key", "Value", new String[]{"categoryIcon"}, new String[] {"Icon"});
						occurs = sortByValue(occurs, 100);
						for (int i = 0; i < occurs.toArray().length; i++) {
							String icon = occurs.getValue(i, "Icon");
							icon = icon.replace(".png", "");
							icon = icon.replace("-", "_");
							icon = icon.toLowerCase();
							occurs.updateValueIfPresent(i, "Icon", icon);
						}
						selectOccursIntent = new Intent(getApplicationContext(), ViewKvpTableActivityWithSearch.class);

						selectOccursIntent.putStringArrayListExtra("DataSourceOriginal", occurs.toMapList());
						selectOccursIntent.putExtra("setTitle", "MyPayRoll - " + getResources().getString(R.string.fieldValueSelectProject));
						selectOccursIntent.putExtra("Key", projectCode);
						selectOccursIntent.putExtra("OnSelectReturnField", "Key");
						selectOccursIntent.putExtra("CellName", 30);
						selectOccursIntent.putExtra("SearchOnFields", "Key|Value");
						selectOccursIntent.putExtra("SearchType", 100);

						// The project screen returns under 12001, handled by the case below.
						startActivityForResult(selectOccursIntent, 12001);
				}
				break;

				case 12001:
					loadProject(selectedCode);
					break;
			}

			// Notes are not a case of the switch, so they are checked after it; a missing Data
			// extra leaves the notes unchanged.
			if (callingActivity == 2400) {
				String data = ret.getString("Data");
				if (data != null){
					notes = data;
					notesLabel.setText(data);
				}
				return;
			}
		}
	}	

	/**
	 * Reads launch extras, binds views and listeners, then calls initializeForm last, because it
	 * writes to the views bound here.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Bundle extras;

		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_travel_hour_details);
		setTitle("MyPayRoll");

		context = this;
		resources = getResources();
		recordStore = new DbAdapter(context);
		
		extras = getIntent().getExtras();

		//
		// Parametri in ingresso
		// =========================================================
		if (extras != null){

			// Any expenseCode extra switches the screen to editing that record.
			if (extras.containsKey("expenseCode")) {
				expenseCode = extras.getString("expenseCode");
				isNewEntry = false;
			}

			if (extras.containsKey("Project")) {
				projectRef = extras.getString("Project");
			}

			if (extras.containsKey("ShowCustomerWhenBrowse")) {
				// Indica se la select con lookup di progetti deve mostrare un elenco di clienti/progetti
				// ======================================================================================
				showCustomerOnBrowse = true;
			}

			if (extras.containsKey("DefaultDateIsLast")) {
				// Indica se la data di default è l'ultima impostata dall'utente.
				// ======================================================================================
				useLastDate = true;
			}

			// MaxMonthBack and TimeGranularity arrive as strings and are parsed; non-numeric text
			// throws NumberFormatException.
			if (extras.containsKey("MaxMonthBack")) {
				// Indica quanti mesi indietro è possibile selezionare una data ...
				// ======================================================================================
				maxMonthsBack = Integer.parseInt(extras.getString("MaxMonthBack"));
			}

			//
			// ---------------------------------------------
			// Granularità (in minuti) per l'arrotondamento
			// dei tempi (default: ogni minuto)
			// ---------------------------------------------
			if (extras.containsKey("TimeGranularity")) {
				timeGranularity = Integer.parseInt(extras.getString("TimeGranularity"));
			}
		}
		// =========================================================

		startTimePicker = (TimePicker) findViewById(R.id.startTimePicker);
		startTimePicker.setIs24HourView(true);

		// Blocks typing into the picker fields, so every change comes through picker events.
		disableTextInputs(startTimePicker);

		startTimePicker.setOnTimeChangedListener(new TimeChangedListener());

		endTimePicker = (TimePicker) findViewById(R.id.endTimePicker);
		endTimePicker.setIs24HourView(true);

		disableTextInputs(endTimePicker);

		endTimePicker.setOnTimeChangedListener(new TimeChangedListener());

		durationPicker = (TimePicker) findViewById(R.id.durationTimePicker);
		durationPicker.setIs24HourView(true);

		disableTextInputs(durationPicker);

		durationPicker.setOnTimeChangedListener(new TimeChangedListener());

		rangeLayout = (LinearLayout) findViewById(R.id.rangeLayout);
		durationLayout = (LinearLayout) findViewById(R.id.durationLayout);
		// Range entry is the starting mode; loadExistingEntry may switch to duration.
		durationLayout.setVisibility(View.INVISIBLE);

		serverStampLayout = (LinearLayout) findViewById(R.id.serverStampLayout);
		serverStampLabel = (TextView) findViewById(R.id.labelServerStamp);

		projectButton = (Button) findViewById(R.id.projectButton);
		projectButton.setOnClickListener(new ButtonClickListener());

		categoryButton = (Button) findViewById(R.id.categoryButton);
		categoryButton.setOnClickListener(new ButtonClickListener());

		switchToDurationButton = (Button) findViewById(R.id.switchToDurationView);
		switchToDurationButton.setOnClickListener(new ButtonClickListener());

		switchToRangeButton = (Button) findViewById(R.id.switchToRangeView);
		switchToRangeButton.setOnClickListener(new ButtonClickListener());

		monthLabel = (TextView) findViewById(R.id.monthLabel);
		dayLabel = (TextView) findViewById(R.id.dayLabel);
		startTimeLabel = (TextView) findViewById(R.id.startTimeLabel);
		endTimeLabel = (TextView) findViewById(R.id.endTimeLabel);
		totalTimeLabel = (TextView) findViewById(R.id.totalTimeLabel);

		notesButton = (Button) findViewById(R.id.notesButton);
		notesButton.setOnClickListener(new ActionButtonListener());
		notesLabel = (TextView) findViewById(R.id.notesLabel);

		saveButton = (Button) findViewById(R.id.saveButton);
		saveButton.setOnClickListener(new ActionButtonListener());
		cancelButton = (Button) findViewById(R.id.backButton);
		cancelButton.setOnClickListener(new ActionButtonListener());
		dateButton = (ImageButton) findViewById(R.id.dateButton);
		dateButton.setOnClickListener(new ActionButtonListener());

		// Initialize scren or editing record ...
		// =====================================================
		initializeForm();
	}

	/**
	 * Id of the managed date dialog, shared by showDialog, onCreateDialog and onPrepareDialog.
	 */
	static final int DATE_DIALOG_ID = 7334233;

    /**
     * Builds the date dialog from the current fields; managed dialogs are created once and reused,
     * so onPrepareDialog refreshes it on each show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case DATE_DIALOG_ID:
            return new DatePickerDialog(this,
                        dateSetListener,
                        year, month, day);
        }
        return null;
    }

    /**
     * Before each show, sets the optional earliest date and moves the dialog to the currently
     * selected date.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
        case DATE_DIALOG_ID:
    		if (maxMonthsBack > 0){
    			Calendar minDate = Calendar.getInstance();
    			// The limit is the first day of the month maxMonthsBack months before the current
    			// one; with 2, dates in the two previous months and the current one stay
    			// selectable.
    			minDate.add(Calendar.MONTH, -maxMonthsBack);
    			minDate.set(Calendar.DAY_OF_MONTH, minDate.getActualMinimum(Calendar.DAY_OF_MONTH));
    			((DatePickerDialog)dialog).getDatePicker().setMinDate(minDate.getTimeInMillis());
    		}
            ((DatePickerDialog) dialog).updateDate(year, month, day);
            break;
        }
    }
}
