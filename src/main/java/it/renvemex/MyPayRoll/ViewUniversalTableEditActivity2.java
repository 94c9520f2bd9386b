/*
 * A single-value editor screen: it reads a value and its limits from intent extras, shows a layout
 * chosen by the "specialCheck" mode, and on accept returns the result as the "Data" extra with
 * RESULT_OK. Modes 500 and 510 edit a date with a DatePicker, 600 and 650 edit a time with hour
 * and minute NumberPickers, 700 asks only for acceptance, and every other mode edits text, with
 * length, email or numeric checks chosen by the mode. The field value is shared state: onCreate
 * fills it, the picker listeners and the ±10 buttons rewrite it, and the accept handler returns
 * it. When a disclaimer text is passed, onCreate first starts ViewUniversalTableEditActivity in
 * mode 700, and if that screen is not accepted, onActivityResult closes this one as cancelled.
 * onResume checks the session and opens the login screen when it cannot be restored.
 */
package it.renvemex.MyPayRoll;

import app.data.request.AlertUtils;
import app.data.request.AppSettings;
import app.data.request.AppUtils;
import app.data.request.LoginPrefs;
import app.data.request.ParamMap;
import app.data.request.RowList;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class ViewUniversalTableEditActivity2 extends Activity {
	/**
	 * Tag for the Log.e calls in parseDate and in the ±10 button handlers.
	 */
	private final String logTag = "ViewUniversalTableEditActivity2"; 
	private Context context;
	private String initialValue="";
	/**
	 * Working value in compact digit form: yyyyMMdd (or 14 characters with the time) in date
	 * modes, HHmm or HHmmss in time modes, plain text otherwise. The accept handler returns this
	 * field, not the picker state.
	 */
	private String value="";
	private String description="";
	/**
	 * Only "EmailPad", "PhoneNumberPad" and "NumericalPad" change the input type; any other string
	 * leaves the layout's default.
	 */
	private String keyboardType="";
	private String extraInfo="";
	/**
	 * minLength and maxLength are inclusive bounds used by validateLength on the trimmed text.
	 */
	private int minLength=0;
	private int maxLength=999;
	/**
	 * Inclusive bounds for validateNumericRange; onCreate parses the extras as int, so a bound
	 * taken from the intent is always a whole number.
	 */
	private double minNumericValue=-99999999.99999;
	private double maxNumericValue=99999999.99999;
	/**
	 * HHmmss limits of the generated time slots. Only mode 600 overwrites them from extras, so
	 * mode 650 always covers 000000 to 235959.
	 */
	private String minTime="000000";
	private String maxTime="235959";
	/**
	 * Defaults to false, so the clear image is hidden unless the caller passes showRemoveButton as
	 * true.
	 */
	private boolean showRemoveButton;
	/**
	 * Taken from the "specialCheck" extra; selects the layout in onCreate and the branch taken by
	 * each accept button.
	 */
	private int editMode=0;
	/**
	 * year, month and dayOfMonth feed datePicker.init; month is zero-based, as Calendar and
	 * DatePicker use it. onCreate overwrites them with today.
	 */
	private int year=2012;
	private int dayOfMonth=1;
	private int month=1;
	/**
	 * hour and minute are set by updateTimeDisplay from the parsed value, or from the clock when
	 * parsing fails.
	 */
	private int hour=0;
	private int minute=0;
	private int second=0;
	private boolean dataChanged=false;
	/**
	 * minDate and maxDate are yyyyMMdd bounds; an empty string means no bound. The same extras
	 * also become minTime and maxTime in mode 600.
	 */
	private String minDate="";
	private String maxDate="";
	/**
	 * When false, the accept button and the text input are disabled in text and acceptance modes.
	 */
	private boolean canEdit=true;
	/**
	 * Set when the time value holds six characters after setup; accept then appends "00" to a
	 * four-character value so the caller gets HHmmss back.
	 */
	private boolean padSeconds;
	private boolean disclaimerShown;
	/**
	 * A non-empty text makes onCreate open the acceptance screen before the user can edit.
	 */
	private String disclaimerText="";
	private String disclaimerTitle="";
	private String disclaimerButtonCaption="";
	private ImageView clearImage;
	private DatePicker datePicker;
	private NumberPicker hourPicker;
	private NumberPicker minutePicker;
	private TextView titleText;
	private TextView subtitleText;
	private TextView extraText;
	private TextView valueText;
	private Button acceptButton;
	private Button plusTenButton;
	private Button minusTenButton;
	private EditText inputText;
	private String acceptButtonCaption;
	/**
	 * Minutes between generated time slots; the ±10 buttons are shown only at a step of 1.
	 */
	private int timeIntervalMinutes=1;
	
	//Global Variables
	Resources resources;
	/**
	 * Maps each hour label, exactly as shown on the hour picker, to the minute strings available
	 * in that hour. Built in onCreate for modes 600 and 650 and read by both change listeners and
	 * by populateMinutePicker.
	 */
	public ParamMap minutesByHour = new ParamMap();
	/**
	 * Scratch list that gathers the minutes of one hour while the slots are grouped.
	 */
	public RowList minuteBuffer = new RowList();
    
	@Override
	public void onCreate(Bundle bundle) {
		
		super.onCreate(bundle);
		context = this;
		resources = this.getResources();
		// Today's date is the default for the date picker when the passed value yields no date.
		final Calendar cal = Calendar.getInstance();
		this.month = cal.get(cal.MONTH);
		this.year = cal.get(cal.YEAR);
		this.dayOfMonth = cal.get(cal.DAY_OF_MONTH);		
		setTitle("MyPayRoll");
		
        // Take the values passed in by the calling screen.
        final Bundle extras = getIntent().getExtras();
        // With no extras, every setting keeps its field default and the screen opens in plain text
        // mode.
        if (extras != null) {
        	if(extras.containsKey("Value"))
            	this.value = extras.getString("Value");
        	if(extras.containsKey("Description1"))
        		this.description = extras.getString("Description1");
        	if(extras.containsKey("DataEditExtraInfo"))
        		this.extraInfo = extras.getString("DataEditExtraInfo");
        	if(extras.containsKey("CanEdit"))
        		this.canEdit = extras.getBoolean("CanEdit",true);
            if(extras.containsKey("KeyboardType"))
            	this.keyboardType = extras.getString("KeyboardType");
            // Stored whatever the mode; it acts as a date bound only in modes 500 and 510.
            if(extras.containsKey("DataMinValue"))
                if(extras.getString("DataMinValue").equals(""))
                	this.minDate = "";
                else
                	this.minDate = extras.getString("DataMinValue");
            if(extras.containsKey("DataMaxValue"))
        		if(extras.getString("DataMaxValue").equals(""))
        			this.maxDate = "";
        		else
        			this.maxDate = extras.getString("DataMaxValue");
            // These extras must hold decimal integer strings, since Integer.parseInt throws on
            // anything else and onCreate would stop.
            if(extras.containsKey("DataMinLen"))
            	this.minLength = Integer.parseInt(extras.getString("DataMinLen"));
            if(extras.containsKey("DataMaxLen"))
            	this.maxLength = Integer.parseInt(extras.getString("DataMaxLen"));
            // Parsed as int and widened to double; "2.5" would throw rather than give a fractional
            // bound.
            if(extras.containsKey("MinValue"))
            	this.minNumericValue = Integer.parseInt(extras.getString("MinValue"));
            if(extras.containsKey("MaxValue"))
            	this.maxNumericValue = Integer.parseInt(extras.getString("MaxValue"));
            // specialCheck has to be read before the two checks below, because they test editMode
            // to decide whether DataMinValue and DataMaxValue are time limits.
            if(extras.containsKey("specialCheck"))
            	this.editMode = Integer.parseInt(extras.getString("specialCheck"));
            if(extras.containsKey("TimeIntervalValue"))
            	this.timeIntervalMinutes = Integer.parseInt(extras.getString("TimeIntervalValue"));
            // In mode 600 the same extras become HHmmss slot limits; an empty string falls back to
            // the whole day.
            if(extras.containsKey("DataMinValue") && this.editMode == 600)
            	if(extras.getString("DataMinValue").isEmpty())
            		this.minTime = "000000";
            	else
            		this.minTime = extras.getString("DataMinValue");
            if(extras.containsKey("DataMaxValue") && this.editMode == 600)
            	if(extras.getString("DataMaxValue").isEmpty())
            		this.maxTime = "235959";
            	else
            		this.maxTime = extras.getString("DataMaxValue");
            if(extras.containsKey("showRemoveButton"))
            	this.showRemoveButton = extras.getBoolean("showRemoveButton",true);
            // Read after Description1 and DataEditExtraInfo, so Title and ExtraInfo win when both
            // keys are present.
            if(extras.containsKey("Title"))
            	this.description = extras.getString("Title");
            if(extras.containsKey("ExtraInfo"))
            	this.extraInfo = extras.getString("ExtraInfo");
            if(extras.containsKey("ButtonAcceptanceCaption"))
            	this.acceptButtonCaption = extras.getString("ButtonAcceptanceCaption");
            if(extras.containsKey("SetTitle"))
            	setTitle("MyPayRoll - " + extras.getString("SetTitle"));
            if(extras.containsKey("DataEditDisclaimer"))
            	this.disclaimerText = extras.getString("DataEditDisclaimer");
            if(extras.containsKey("DataEditDisclaimerTitle"))
            	this.disclaimerTitle = extras.getString("DataEditDisclaimerTitle");
            if(extras.containsKey("DataEditDisclaimerButtonCaption"))
            	this.disclaimerButtonCaption = extras.getString("DataEditDisclaimerButtonCaption");
        }
                
    	// Date modes; 510 also shows the time of day in the display text.
    	if(this.editMode==500||this.editMode==510){
    		//The value is actually a date
    		this.setContentView(R.layout.popup_dataedit_date);
    		this.titleText = (TextView)this.findViewById(R.id.dateTimeTitleText);
    		this.extraText = (TextView)this.findViewById(R.id.dateTimeExtraText);
    		this.valueText = (TextView)this.findViewById(R.id.valueText);    		
    		this.clearImage = (ImageView)this.findViewById(R.id.clearImage);
    		clearImage.setOnClickListener(new ButtonClickListener());
    		// clearImage hides when showRemoveButton is false, which is also the case when the
    		// extra is absent.
    		if(showRemoveButton==false)
    			clearImage.setVisibility(View.INVISIBLE);
    		this.acceptButton = (Button)this.findViewById(R.id.dateTimeAcceptButton);
    		acceptButton.setOnClickListener(new ButtonClickListener());
            this.datePicker = (DatePicker)this.findViewById(R.id.datePicker);
            
            //Before intializing the date picker with it's current value we need
            //to initialize the value as a provided initial date
            if(this.value.isEmpty())
            	this.initDateFromValue();
            //Show the current value as a formatted date
            updateDateDisplay();
            // Blocks typing in the DatePicker's inner text fields, so every change arrives through
            // onDateChanged.
            disableTextInputs(datePicker);
            //Every time the day, month, or year change update the variables which hold these change persistently
            datePicker.init(year, month, dayOfMonth, new DatePicker.OnDateChangedListener() {
            	
                // Builds an integer yyyyMMdd from the picked date and clamps it to the bounds.
                // Example: monthOfYear 2 and day 5 give year*10000+305; if that is below minDate,
                // value becomes minDate, updateDateDisplay re-parses it into the fields, and
                // view.init moves the picker to the bound.
                @Override
                public void onDateChanged(DatePicker view, int year,int monthOfYear, int dayOfMonth) {
                	int selectedDate=0;
                	int dateminimum=0;
                	int datemaximum=0;
                	selectedDate=(year*10000)+((monthOfYear+1)*100)+dayOfMonth;
 					// An empty minDate gives a lower bound of 0, which no date falls below; an
 					// empty maxDate leaves datemaximum at 0, which the check below treats as no
 					// upper bound.
 					if(minDate=="")
 						dateminimum=0;
 					else 
 						dateminimum=Integer.parseInt(minDate);
 					if(maxDate!="")
 						datemaximum=Integer.parseInt(maxDate);
             //Update the global variables which represent the year, month and dayOFMonth
            		ViewUniversalTableEditActivity2.this.year=year;
            		ViewUniversalTableEditActivity2.this.month=monthOfYear;
            		ViewUniversalTableEditActivity2.this.dayOfMonth=dayOfMonth;
            		if(selectedDate<dateminimum)
            			selectedDate=dateminimum;
            		else if(selectedDate>datemaximum&&datemaximum>0)
        					selectedDate=datemaximum;
            		//Convert the date selected from both pickers to string and save it in value variable
 					ViewUniversalTableEditActivity2.this.value = Integer.toString(selectedDate);
 					updateDateDisplay();
 					//Pass the updated dates to the DatePicker
 					view.init(ViewUniversalTableEditActivity2.this.year, 
 								ViewUniversalTableEditActivity2.this.month, 
 								ViewUniversalTableEditActivity2.this.dayOfMonth,
 								this);	
				}
            });
    	}else if(this.editMode==650){
    		//The value is actually a time
    		this.setContentView(R.layout.popup_dataedit_time);
    		this.plusTenButton = (Button)this.findViewById(R.id.plusTenButton);
    		this.minusTenButton = (Button)this.findViewById(R.id.minusTenButton);
    		// The ±10 jumps are offered only at a 1-minute step.
    		plusTenButton.setVisibility(this.timeIntervalMinutes == 1 ? View.VISIBLE : View.INVISIBLE);
    		minusTenButton.setVisibility(this.timeIntervalMinutes == 1 ? View.VISIBLE : View.INVISIBLE);
    		plusTenButton.setOnClickListener(new ButtonClickListener());
    		minusTenButton.setOnClickListener(new ButtonClickListener());
    		this.hourPicker = (NumberPicker)this.findViewById(R.id.hourNumberPicker);
    		this.minutePicker = (NumberPicker)this.findViewById(R.id.minuteNumberPicker);
            // FOCUS_BLOCK_DESCENDANTS keeps the pickers' text fields from taking focus, so values
            // change only by scrolling.
            hourPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            minutePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            hourPicker.setMinValue(0);
            minutePicker.setMinValue(0);
            // Lists every slot from minTime to maxTime inclusive, stepping by timeIntervalMinutes,
            // which must be positive for the loop to end. Example: the whole day at a 15-minute
            // step gives 96 slots, the last 23:45, because 24:00 falls on the next day and
            // compares after the end.
            java.util.Date start = AppUtils.parseDate(minTime,"HHmmss");
            java.util.Date end = AppUtils.parseDate(maxTime, "HHmmss");
            java.util.ArrayList<java.util.Date> dateArr = new java.util.ArrayList<java.util.Date>();
            Calendar calendar;
            while (start.compareTo(end) <= 0) {
                dateArr.add(start);
                calendar = Calendar.getInstance();
                calendar.setTime(start);
                calendar.add(Calendar.MINUTE, timeIntervalMinutes);

                start = calendar.getTime();
            }
            String[] arr = new String[dateArr.size()];
            String[] entire = new String[dateArr.size()];
            String[] dates = new String[dateArr.size()];
            
            for (int i = 0; i < dateArr.size(); i++) {
            	
            	// Mode 650 always uses 24-hour labels, whatever the device setting.
            	dates[i] = AppUtils.formatDate(dateArr.get(i),"HH:mm");
            }
            
            java.util.ArrayList<String> hours = new java.util.ArrayList<String>();
            String currentHour = "";
            
            //Group the minutes of each time slot by their hour
            for(int i=0; i < dates.length; ++i) {
            	String s[] = dates[i].split(":",2);
            	hours.add(s[0]);
            	
            	if(!s[0].equals(currentHour)) {
            		// The count test skips the first pass, when currentHour is still "" and the
            		// buffer is empty.
            		if(minuteBuffer.count() > 0) { 
            			RowList tmp = new RowList();
            			tmp.addRecordList(minuteBuffer);
            			minutesByHour.put(currentHour, tmp);
            			minuteBuffer.clear();
            		}
            		currentHour = s[0];
            	}
            	
             	minuteBuffer.add(s[1]);
            }
            
            // The last run is stored as the minuteBuffer object itself.
            if(minuteBuffer.count() > 0)
            	minutesByHour.put(currentHour, minuteBuffer);
            
            
            String validHours[] = new String[hours.size()];
            java.util.ArrayList<String> h = new java.util.ArrayList<String>();
            
            // Distinct hour labels in first-seen order; a picker value is an index into this
            // array.
            for(int i=0; i < hours.size(); ++i)
            	if(!h.contains(hours.get(i)))
            		h.add(hours.get(i));
            
            String currentHours[] = new String[h.size()];
            for(int i=0; i < h.size(); ++i)
            	currentHours[i] = h.get(i);
            
            //Set the value boundaries and value for hourPicker
            hourPicker.setMaxValue(currentHours.length - 1);
            hourPicker.setDisplayedValues(currentHours);
            // Both listeners share the same hour map and labels built above.
            hourPicker.setOnValueChangedListener(new HourChangeListener(minutesByHour, minuteBuffer, currentHours));
            minutePicker.setOnValueChangedListener(new MinuteChangeListener (minutesByHour, minuteBuffer, currentHours));
                            
            //Before intializing the date picker with it's current value we need
            //to initialize the value as a provided initial time
            if(this.value.isEmpty()) {
            	// Selects the "00" label, and fills the minutes from the first hour group, which
            	// is the same group when the range starts at midnight.
            	hourPicker.setValue(Arrays.asList(currentHours).indexOf(String.format("%02d", 0)));
            	populateMinutePicker(minutesByHour, currentHours, 0, 0);
            }
            else {
            	// Normalises value to HHmmss; if its hour is not among the labels, the pickers
            	// keep their defaults.
            	java.util.Date initialValue = AppUtils.parseDate(this.value,"HHmmss");
            	String d = AppUtils.formatDate(initialValue,"HH:mm");
            	
            	String hour = AppUtils.formatDate(initialValue, "HH");
            	String minute = AppUtils.formatDate(initialValue, "mm");
                this.value = AppUtils.formatDate(initialValue,"HHmmss");
                	
            	if(Arrays.asList(currentHours).contains(hour)) {
            		hourPicker.setValue(Arrays.asList(currentHours).indexOf(hour));
            		populateMinutePicker(
            				minutesByHour, 
            				currentHours, 
            				Arrays.asList(currentHours).indexOf(hour),
            				minutesByHour.getSubMap(hour).indexOf(minute));
            	}
            }
                  
                  
            // These lookups must come before updateTimeDisplay below, which writes to valueText.
            this.titleText = (TextView)this.findViewById(R.id.dateTimeTitleText);
    		this.extraText = (TextView)this.findViewById(R.id.dateTimeExtraText);
    		this.valueText = (TextView)this.findViewById(R.id.valueText);    		
    		this.clearImage = (ImageView)this.findViewById(R.id.clearImage);
    		clearImage.setOnClickListener(new ButtonClickListener());
    		if(showRemoveButton==false)
    			clearImage.setVisibility(View.INVISIBLE);
    		this.acceptButton = (Button)this.findViewById(R.id.dateTimeAcceptButton);
    		acceptButton.setOnClickListener(new ButtonClickListener());      
    		// value is six characters here only when a value was passed and normalised above.
    		if(this.value.length()==6)
            	padSeconds=true;
    		updateTimeDisplay();
    	}else if(this.editMode==600){
    		//The value is actually a time
    		this.setContentView(R.layout.popup_dataedit_time);
    		this.plusTenButton = (Button)this.findViewById(R.id.plusTenButton);
    		this.minusTenButton = (Button)this.findViewById(R.id.minusTenButton);
    		plusTenButton.setVisibility(this.timeIntervalMinutes == 1 ? View.VISIBLE : View.INVISIBLE);
    		minusTenButton.setVisibility(this.timeIntervalMinutes == 1 ? View.VISIBLE : View.INVISIBLE);
    		plusTenButton.setOnClickListener(new ButtonClickListener());
    		minusTenButton.setOnClickListener(new ButtonClickListener());
    		this.hourPicker = (NumberPicker)this.findViewById(R.id.hourNumberPicker);
    		this.minutePicker = (NumberPicker)this.findViewById(R.id.minuteNumberPicker);
            hourPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            minutePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            hourPicker.setMinValue(0);
            minutePicker.setMinValue(0);
            java.util.Date start = AppUtils.parseDate(minTime,"HHmmss");
            java.util.Date end = AppUtils.parseDate(maxTime, "HHmmss");
            java.util.ArrayList<java.util.Date> dateArr = new java.util.ArrayList<java.util.Date>();
            Calendar calendar;
            while (start.compareTo(end) <= 0) {
                dateArr.add(start);
                calendar = Calendar.getInstance();
                calendar.setTime(start);
                calendar.add(Calendar.MINUTE, timeIntervalMinutes);

                start = calendar.getTime();
            }
            String[] arr = new String[dateArr.size()];
            String[] entire = new String[dateArr.size()];
            String[] dates = new String[dateArr.size()];
            // Labels follow the device clock setting; in 12-hour form the hour part keeps the
            // day-half marker, so "PM     02:30" splits into "PM     02" and "30".
            for (int i = 0; i < dateArr.size(); i++) {
            	if(android.text.format.DateFormat.is24HourFormat(this))
            		dates[i] = AppUtils.formatDate(dateArr.get(i),"HH:mm");
            	else
            		dates[i] = AppUtils.formatDate(dateArr.get(i),"a     hh:mm");
            }
            
            java.util.ArrayList<String> hours = new java.util.ArrayList<String>();
            String currentHour = "";
            
            //Group the minutes of each time slot by their hour
            for(int i=0; i < dates.length; ++i) {
            	String s[] = dates[i].split(":",2);
            	hours.add(s[0]);
            	
            	if(!s[0].equals(currentHour)) {
            		if(minuteBuffer.count() > 0) { 
            			RowList tmp = new RowList();
            			tmp.addRecordList(minuteBuffer);
            			minutesByHour.put(currentHour, tmp);
            			minuteBuffer.clear();
            		}
            		currentHour = s[0];
            	}
            	
             	minuteBuffer.add(s[1]);
            }
            
            if(minuteBuffer.count() > 0)
            	minutesByHour.put(currentHour, minuteBuffer);
            
            
            String validHours[] = new String[hours.size()];
            java.util.ArrayList<String> h = new java.util.ArrayList<String>();
            
            for(int i=0; i < hours.size(); ++i)
            	if(!h.contains(hours.get(i)))
            		h.add(hours.get(i));
            
            String currentHours[] = new String[h.size()];
            for(int i=0; i < h.size(); ++i)
            	currentHours[i] = h.get(i);
            
            //Set the value boundaries and value for hourPicker
            hourPicker.setMaxValue(currentHours.length - 1);
            hourPicker.setDisplayedValues(currentHours);
            hourPicker.setOnValueChangedListener(new HourChangeListener(minutesByHour, minuteBuffer, currentHours));
            minutePicker.setOnValueChangedListener(new MinuteChangeListener (minutesByHour, minuteBuffer, currentHours));
                            
            //Before intializing the date picker with it's current value we need
            //to initialize the value as a provided initial time
            if(this.value.isEmpty()) {
            	// Used as an index into currentHours. Example: a
            	// full day at 1-minute steps has 24 labels, giving index 12 and label "12", so
            	// value becomes "1200".
            	int hour = currentHours.length /2;
            	String hourString = String.format(Locale.ITALIAN,"%02d", hour);
            	hourPicker.setValue(hour);
            	populateMinutePicker(minutesByHour, currentHours, hour, 0);
            	if(android.text.format.DateFormat.is24HourFormat(this)) {
            		// In 24-hour form the selected label is already a two-digit hour, so value
            		// becomes that hour followed by "00".
            		this.value = String.format(Locale.ITALIAN,"%02d%02d", Integer.parseInt(currentHours[hour]), 0);
            	}
            	else {
            		// In 12-hour form formatHourValue converts the selected label back to 24
            		// hours: "PM     02" becomes "14" and value becomes "1400".
            		this.value = String.format(Locale.ITALIAN,"%s%02d", formatHourValue(hourPicker), 0);
            	}
            }
            else {
            	String hour = "";
            	String minute = "";
            	java.util.Date initialValue = AppUtils.parseDate(this.value,"HHmmss");
            	// The hour is formatted with the same pattern used to build currentHours, so
            	// contains and indexOf can match it.
            	if(!android.text.format.DateFormat.is24HourFormat(this)) {
            		String d = AppUtils.formatDate(initialValue,"a     hh:mm");
            		hour = AppUtils.formatDate(initialValue,  "a     hh");
            	    minute = AppUtils.formatDate(initialValue, "mm");
                    this.value = AppUtils.formatDate(initialValue,"HHmmss");
            	}
            	else {
            		String d = AppUtils.formatDate(initialValue,"HH:mm");
            		hour = AppUtils.formatDate(initialValue,  "HH");
            	    minute = AppUtils.formatDate(initialValue, "mm");
                    this.value = AppUtils.formatDate(initialValue,"HHmmss");
            	}
                	
            	if(Arrays.asList(currentHours).contains(hour)) {
            		int hourIndex = Arrays.asList(currentHours).indexOf(hour); 
            		int minuteIndex = minutesByHour.getSubMap(hour).indexOf(minute);
            		hourPicker.setValue(hourIndex);
            		populateMinutePicker(
            				minutesByHour, 
            				currentHours, 
            				Arrays.asList(currentHours).indexOf(hour),
            				minuteIndex);
            	}
            }
                  
                  
            this.titleText = (TextView)this.findViewById(R.id.dateTimeTitleText);
    		this.extraText = (TextView)this.findViewById(R.id.dateTimeExtraText);
    		this.valueText = (TextView)this.findViewById(R.id.valueText);    		
    		this.clearImage = (ImageView)this.findViewById(R.id.clearImage);
    		clearImage.setOnClickListener(new ButtonClickListener());
    		if(showRemoveButton==false)
    			clearImage.setVisibility(View.INVISIBLE);
    		this.acceptButton = (Button)this.findViewById(R.id.dateTimeAcceptButton);
    		acceptButton.setOnClickListener(new ButtonClickListener());      
    		// As in mode 650, padSeconds is set only when a passed value was normalised to HHmmss.
    		if(this.value.length()==6)
            	padSeconds=true;
    		updateTimeDisplay();
    	}else if(this.editMode==700){
    		//aceptance mode
    		this.setContentView(R.layout.popup_dataedit_acceptance);
            this.titleText = (TextView)this.findViewById(R.id.titleText);
            this.subtitleText = (TextView)this.findViewById(R.id.subTitleText);
            this.extraText = (TextView)this.findViewById(R.id.extraText); 
            this.acceptButton = (Button)findViewById(R.id.acceptButton);
    		acceptButton.setOnClickListener(new ButtonClickListener());
    		// canEdit also controls the acceptance button, so the screen can be shown without
    		// letting the user accept.
    		acceptButton.setEnabled(canEdit);
    		acceptButton.setText(this.acceptButtonCaption);
    		subtitleText.setText(this.description);
    		extraText.setText(extraInfo);
            // Cleared because titleText gets description after this block and the text already
            // went to the subtitle.
            this.description ="";
        }else {
    		//Normal edition mode for the text editors (no mode, 100, 200, 300 and 400).
    		if (this.editMode==400)
    			this.setContentView(R.layout.popup_dataedit_multiline);
    		else
    			this.setContentView(R.layout.popup_dataedit);
            this.titleText = (TextView)this.findViewById(R.id.titleText);
            this.extraText = (TextView)this.findViewById(R.id.extraText);
            this.acceptButton = (Button)findViewById(R.id.acceptButton);
            acceptButton.setOnClickListener(new ButtonClickListener());
            acceptButton.setEnabled(canEdit);
            this.inputText = (EditText)this.findViewById(R.id.inputText);
            inputText.setEnabled(canEdit);
            // Email input only sets the variation flag; the numeric pads allow decimals.
            if(keyboardType.equals("EmailPad"))
            	inputText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            else if(keyboardType.equals("PhoneNumberPad") || keyboardType.equals("NumericalPad"))
            	inputText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            //by default inputText is text
            this.inputText.setText(value);
        }
        // Runs for every mode, after whichever layout set titleText and extraText.
        titleText.setText(this.description);
        extraText.setText(this.extraInfo);
        
        
        // The disclaimer is shown by the other editor in acceptance mode; request code 2700 is
        // what onActivityResult checks.
        if(!"".equals(this.disclaimerText)) {
        	this.disclaimerShown = true;
	        Intent intent=new Intent(this.getApplicationContext(),ViewUniversalTableEditActivity.class);
	        intent.putExtra("Value", "");
	        intent.putExtra("Title",this.disclaimerTitle);
	        intent.putExtra("ExtraInfo", this.disclaimerText);
	        intent.putExtra("ButtonAcceptanceCaption", this.disclaimerButtonCaption);
	        intent.putExtra("specialCheck","700");
	        startActivityForResult(intent, 2700);
        }
    }
	
	/* Private Class Implementation */

	private void updateTimeDisplay() {
        // Parses value as HHmmss or HHmm into hour and minute, then shows it. A value of any other
        // length, such as an empty one, shows the current time, except that mode 650 shows 00:00
        // when value is empty. On a parse failure the fields take the clock time and the display
        // stays blank. Example: "1430" shows "14:30", or "PM 02:30" on a 12-hour device outside
        // mode 650.
        valueText.setText("");
        
    
        java.util.Date d = new java.util.Date();
        if (this.value.length() == 6 || this.value.length() == 4) {
        	String p = null;
        	if (this.value.length() == 6)
        		p = "HHmmss";
        	else
            	p = "HHmm";
        	SimpleDateFormat sdf = new SimpleDateFormat(p);
            try {
            	d = sdf.parse(this.value);
            	this.hour = Integer.parseInt(new SimpleDateFormat("HH").format(d));
            	this.minute = Integer.parseInt(new SimpleDateFormat("mm").format(d));
            
            } catch (ParseException e) {
            	final Calendar cal = Calendar.getInstance();
        		this.hour = cal.get(cal.HOUR_OF_DAY);
        		this.minute = cal.get(cal.MINUTE);
        		return;
            }
        }
        prepareTimeFields();
        prepareDateFields();
        String pattern="";
        // Mode 650 always displays 24-hour time.
        if(editMode==650){
        	if(this.value.isEmpty()) {
        		d.setHours(0);
        		d.setMinutes(0);
        	}
            pattern = "HH:mm";
        }
        else{
        	pattern="HH:mm";
        	if(android.text.format.DateFormat.is24HourFormat(this))
        		pattern="HH:mm";
        	else
        		pattern="a hh:mm";
        }
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        valueText.setText(sdf.format(d));
    }
    
    private void prepareTimeFields() {
    	
    	
	}

    /**
     * Moves the date picker to an 8- or 14-character date that parseDate accepts and stores the
     * string unchanged as value.
     */
    private void setDateValue(String date) {
	    	Date d = parseDate(date);
	    	Calendar calendar = new GregorianCalendar();
	    	calendar.setTime(d);
	    	this.datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
	    	this.value = date;
	    }
    	
	private void prepareDateFields() {
		
		
	}

	/**
	 * Eight characters parse as yyyyMMdd and fourteen as yyyyMMddHHmmss; any other length,
	 * including an empty bound, returns null, and a parse error is logged and also returns null.
	 * initDateFromValue relies on this null to treat a bound as absent.
	 */
	private java.util.Date parseDate(String date) {
		java.util.Date d = null;

		try {
		
			if(date.length() == 8)
				d = new SimpleDateFormat("yyyyMMdd").parse(date);
			else if(date.length() == 14)
				d = new SimpleDateFormat("yyyyMMddHHmmss").parse(date);
		} catch(Exception e) {
			Log.e(logTag, "convertStringToDate: Error converting date from string: " + date);
		}
		
		return d;
	}
	
	/**
	 * Reads the label at the picker's current index and returns it as a two-digit 24-hour "HH",
	 * parsing it with the same pattern that built the labels; a null picker gives "".
	 */
	private String formatHourValue(NumberPicker picker) {
		if(picker == null)
			return "";
		
		String value=null;
		value = picker.getDisplayedValues()[picker.getValue()];
		if(!android.text.format.DateFormat.is24HourFormat(this)) {
			value = AppUtils.formatDate(AppUtils.parseDate(value,"a     hh"),"HH");
		}
		else {
			value = AppUtils.formatDate(AppUtils.parseDate(value,"HH"),"HH");
		}
		return value;
	}
	/**
	 * Picks the starting date when no value was passed. With both bounds set, value becomes
	 * whichever bound is nearer in milliseconds, even when the picker's date lies between them;
	 * with one bound the date is moved to it only if it falls outside; with none the picker's date
	 * is kept. Example: a lower bound 10 days before and an upper bound 3 days after selects the
	 * upper bound.
	 */
	private void initDateFromValue() {
		String date = getDateString(datePicker);
		java.util.Date selectedDate = this.parseDate(date);
		java.util.Date maxDate = this.parseDate(this.maxDate);
		java.util.Date minDate = this.parseDate(this.minDate);
	
		if(selectedDate != null && maxDate != null && minDate != null) {
			long d1 = Math.abs(selectedDate.getTime() - minDate.getTime()); 
			long d2 = Math.abs(selectedDate.getTime() - maxDate.getTime());
			if(d1 < d2)
				this.setDateValue(this.minDate);
			else
				this.setDateValue(this.maxDate);
		}
		else if(selectedDate!= null && minDate != null) {
			if(selectedDate.before(minDate))
				this.setDateValue(this.minDate);
			else
				this.setDateValue(date);
		}
		else if(selectedDate != null && maxDate != null) {
			if(maxDate.before(selectedDate))
				this.setDateValue(this.maxDate);
			else
				this.setDateValue(date);
		}		
		else
			this.setDateValue(date);
	}
	
    /**
     * Parses value as yyyyMMdd or the 14-character form, sets year, month (made zero-based) and
     * dayOfMonth, and shows a long date, adding HH:mm in mode 510. An empty value leaves the
     * display blank; a parse failure resets the fields to today and returns with the display
     * blank.
     */
    private void updateDateDisplay() {
    	// Update the edit text
        valueText.setText("");
        java.util.Date date = new java.util.Date();
        String p = null;
        if (this.value.length() == 8 || this.value.length() == 14) {
        	if (this.value.length() == 8)
        		p = "yyyyMMdd";
        	else
        		p = "yyyyMMddHHmmss";
        	SimpleDateFormat sdf = new SimpleDateFormat(p);
            try {
            	date = sdf.parse(this.value);
            	this.year = Integer.parseInt(new SimpleDateFormat("yyyy").format(date));
            	this.month = Integer.parseInt(new SimpleDateFormat("MM").format(date))-1;
            	this.dayOfMonth = Integer.parseInt(new SimpleDateFormat("dd").format(date));
            } catch (ParseException e) {
            	final Calendar cal = Calendar.getInstance();
            	this.month = cal.get(cal.MONTH);
            	this.year = cal.get(cal.YEAR);
            	this.dayOfMonth = cal.get(cal.DAY_OF_MONTH);
            	return;
            }
        }
        if(this.editMode==510)
        	p = "EEEE dd MMMM, yyyy  HH:mm";
        else
        	p = "EEEE dd MMMM, yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(p);
        if(!this.value.isEmpty())
        	valueText.setText(sdf.format(date));
	}
    
    /**
     * Walks the view tree recursively; each TextView, EditText included, gets no input type and is
     * disabled, and nested groups are searched in turn.
     */
    private void disableTextInputs(ViewGroup parent) {
        	int childsNumber = parent.getChildCount();
        	View v;
        	for(int i = 0; i < childsNumber; ++i) {
        		if( (v = parent.getChildAt(i)) instanceof TextView) {
        			((TextView)v).setInputType(InputType.TYPE_NULL);
        			v.setEnabled(false);
        		}
        		else if(v instanceof ViewGroup)
        			disableTextInputs((ViewGroup)v);
        	}
     }
	/**
	 * One listener class for every button, dispatching on the view id; it keeps no state, so each
	 * button can have its own instance.
	 */
	private class ButtonClickListener implements View.OnClickListener {
		
		@Override
		public void onClick(View arg0) {
			
			switch(arg0.getId()){
			case R.id.clearImage:
				// Only the display is blanked; the date and time accept branches test this text
				// and then return "" in place of value.
				valueText.setText("");
				break;
			case R.id.acceptButton:
				// Modes 100 and 400 check the length, 200 accepts an empty or valid email, 300
				// checks the numeric range, and 700 returns "1".
				if(editMode==100){
					if(validateLength()){
						Intent intent=new Intent();
				   		intent.putExtra("Data", inputText.getText().toString().trim());
				   		setResult(RESULT_OK,intent);
				   		finish();
					}
				}else if(editMode==200){
					// An empty address is accepted, so the caller can clear the field.
					if(inputText.getText().toString().trim().equals("")||AppUtils.isValidEmail(inputText.getText().toString().trim())){
						Intent intent=new Intent();
				   		intent.putExtra("Data", inputText.getText().toString().trim());
				   		setResult(RESULT_OK,intent);
				   		finish();
					}else
						AlertUtils.showMessage(context, "MyPayRoll", resources.getString(R.string.enterValidEmail));
				}else if(editMode==300){
					if(validateNumericRange()){
						Intent intent = new Intent();
				   		intent.putExtra("Data", inputText.getText().toString().trim());
				   		setResult(RESULT_OK,intent);
				   		finish();
					}
				}else if(editMode==400){
					if(validateLength()){
						Intent intent=new Intent();
				   		intent.putExtra("Data", inputText.getText().toString().trim());
				   		setResult(RESULT_OK,intent);
				   		finish();
					}
				}else if(editMode==700){
					Intent intent = new Intent();
			   		intent.putExtra("Data", "1");
			   		setResult(RESULT_OK,intent);
			   		finish();
			   	}
				break;
			case R.id.dateTimeAcceptButton:
				if(editMode==500||editMode==510){
					Intent intent = new Intent();
			   		// The display text, not value, decides whether the date was cleared.
			   		if(valueText.getText().toString().isEmpty())
			   			intent.putExtra("Data", "");
			   		else
			   			intent.putExtra("Data", value);
			   		setResult(RESULT_OK,intent);
			   		finish();
				}else if(editMode==600){
					Intent intent = new Intent();
			   		if(valueText.getText().toString().isEmpty())
			   			intent.putExtra("Data", "");
			   		else{
			   			// Example: "1430" with padSeconds set is returned as "143000".
			   			if(padSeconds&&value.length()==4)
			   				value=value+"00";
			   			intent.putExtra("Data", value);
			   		}
			   		setResult(RESULT_OK,intent);
			   		finish();
				}else if(editMode==650){
					Intent intent = new Intent();
			   		if(valueText.getText().toString().isEmpty())
			   			intent.putExtra("Data", "");
			   		else{
			   			if(padSeconds&&value.length()==4)
			   				value=value+"00";
			   			intent.putExtra("Data", value);
			   		}
			   		setResult(RESULT_OK,intent);
			   		finish();
				}
				break;
			case R.id.minusTenButton:{
				//Walk the minutes backwards until one that starts another group of ten
					
				ArrayList<Integer> values = new ArrayList<Integer>();
				ArrayList<Integer> indexes = new ArrayList<Integer>();
				
				String[] mArray = minutePicker.getDisplayedValues();
				// Builds a backward circular walk over the minute indexes: from the current one
				// down to 0, then from the last down to just after the current.
				for(int i=minutePicker.getValue();i>=0;i--) {
					int val = Integer.parseInt(mArray[i]);
					indexes.add(i);
					values.add(val);
				}

				for(int i=mArray.length - 1;i > minutePicker.getValue();i--) {
					int val = Integer.parseInt(mArray[i]);
					indexes.add(i);
					values.add(val);
				}
				
				// The tens digit of the current minute; the walk stops at the first minute that
				// ends in 0 and has another tens digit. Example at 1-minute steps: 37 skips 37 to
				// 21 and lands on 20; 05 wraps round and lands on 50. The hour never changes.
				int tensIndex = Integer.parseInt(minutePicker.getDisplayedValues()[minutePicker.getValue()])/10;
			
				int index2 = 0;
				
				for(int s : values) {
					if((s/10) != tensIndex && (s % 10) == 0)
						break;
					index2++;
				}
				try {
					// If no minute qualifies, index2 equals the list size and get throws; the
					// catch then keeps the current minutes under the selected hour.
					minutePicker.setValue(indexes.get(index2));
					// value is rebuilt as the 24-hour hour from formatHourValue followed by the
					// two-digit minute, then redisplayed.
					value = String.format(Locale.ITALIAN,"%s%02d", formatHourValue(hourPicker), values.get(index2));
				} catch(Exception e) {
					Log.e(logTag, "onClick: Subtracting 10 has caused an exception", e);
					value = String.format(Locale.ITALIAN,"%s%s", formatHourValue(hourPicker), value.substring(2, 4));
				}

				updateTimeDisplay();
				break;
			}
								
			case R.id.plusTenButton:{
				//Walk the minutes forwards until one that starts another group of ten
								
				ArrayList<Integer> values = new ArrayList<Integer>();
				ArrayList<Integer> indexes = new ArrayList<Integer>();
				
				String[] mArray = (String[]) minutePicker.getDisplayedValues();
				// Builds a forward circular walk: from the current index to the end, then from 0
				// up to just before the current.
				for(int i=minutePicker.getValue();i<mArray.length;i++) {
					int val = Integer.parseInt(mArray[i]);
					indexes.add(i);
					values.add(val);
				}

				for(int i=0;i<minutePicker.getValue();i++) {
					int val = Integer.parseInt(mArray[i]);
					indexes.add(i);
					values.add(val);
				}
				
				// Same stopping rule as the backward walk. Example at 1-minute steps: 37 passes 38
				// and 39 and lands on 40; 55 wraps round to 00.
				int tensIndex = Integer.parseInt(minutePicker.getDisplayedValues()[minutePicker.getValue()])/10;
				int index2 = 0;
				
				for(int s : values) {
					if((s / 10) != tensIndex && (s % 10) == 0)
						break;
					index2++;
				}
				
				try {
					minutePicker.setValue(indexes.get(index2));
					value = String.format(Locale.ITALIAN,"%s%02d", formatHourValue(hourPicker), values.get(index2));
				} catch(Exception e) {
					Log.e(logTag, "onClick: Adding 10 has caused an exception", e);
					value = java.lang.String.format(Locale.ITALIAN, 
													"%s%s", 
													formatHourValue(hourPicker),
													value.substring(2, 4));
				}
				updateTimeDisplay();
				break;
			}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only the disclaimer request is handled; when it is not accepted, this editor closes as
		// cancelled and the caller gets no value.
		if(requestCode == 2700) {
			if(resultCode!=RESULT_OK)
			{
				//Showing an activity result as canceled just returns to the previous activity
				Intent intent=new Intent();
		        setResult(RESULT_CANCELED, intent);
		        finish();
			}
		}
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
	}
	
	/**
	 * DatePicker months are zero-based, hence the +1. Example: month index 11 and day 31 give
	 * year*10000+1231 as a string.
	 */
	public String getDateString(DatePicker datePicker) {
	    int day = datePicker.getDayOfMonth();
	    int month = datePicker.getMonth();
	    int year =  datePicker.getYear();
	    month += 1;
	    String dateStr = Integer.toString(year*10000+month*100+day);
	    return dateStr;
	    }

	@Override
	public void onResume() {
		// The session check runs before super.onResume; when the session cannot be restored, the
		// login screen starts with request code 1000.
		AppSettings.checkSessionExpired();
		super.onResume();
		
		if(!LoginPrefs.restoreSession(this)) {
    		//Go to the login window
    		Intent intent=new Intent(this,ViewLoginActivity.class);
    		this.startActivityForResult(intent, 1000);
		}	
	}
	
	/**
	 * Keeps the hour map and labels passed from onCreate. On each hour change it refills the
	 * minute picker for the new hour at its first minute, then sets value to the 24-hour hour
	 * followed by that minute.
	 */
	private class HourChangeListener implements NumberPicker.OnValueChangeListener {

		private ParamMap minutesByHour = new ParamMap();
		private RowList minuteBuffer = new RowList();
		private String[] hourLabels;
		
		public HourChangeListener(ParamMap minutesByHour, RowList minuteBuffer, String[] labels) {
			this.minutesByHour = minutesByHour;
			this.minuteBuffer = minuteBuffer;
			this.hourLabels = labels;
		}
		
		@Override
		public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
			populateMinutePicker(minutesByHour, hourLabels, hourPicker.getValue(), 0);
			
			String hour = hourLabels[hourPicker.getValue()];
			
        	// After the refill, minutePicker.getValue() is 0, so this is the first minute of the
        	// new hour.
        	String[] minutes = (String[]) minutesByHour.getSubMap(hour).toArray(new String[0]);
			String minute = minutes[minutePicker.getValue()];	
			String tmpString = android.text.format.DateFormat.is24HourFormat(context) ? "HH" : "a     hh";
			// Mode 650 labels are always "HH"; mode 600 labels follow the device clock, so the
			// parse pattern must match. Example: "PM     02" with minute "00" gives value "1400".
			String formath = ViewUniversalTableEditActivity2.this.editMode == 650 ? "HH" : tmpString;
			String formatedHour = AppUtils.formatDate(AppUtils.parseDate(hour, formath),"HH");
			String value = formatedHour + minute;
			ViewUniversalTableEditActivity2.this.value = value;
        	updateTimeDisplay();
		}
	}
	
	/**
	 * Same value update as the hour listener, but it keeps the current minute list and reads the
	 * newly selected minute.
	 */
	private class MinuteChangeListener implements NumberPicker.OnValueChangeListener {

		private ParamMap minutesByHour = new ParamMap();
		private RowList minuteBuffer = new RowList();
		private String[] hourLabels;
		
		public MinuteChangeListener(ParamMap minutesByHour, RowList minuteBuffer, String[] labels) {
			this.minutesByHour = minutesByHour;
			this.minuteBuffer = minuteBuffer;
			this.hourLabels = labels;
		}
		
		@Override
		public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
			String hour = hourLabels[hourPicker.getValue()];
			String minutes[] = (String[]) minutesByHour.getSubMap(hour).toArray(new String[0]);
			String minute = minutes[minutePicker.getValue()];	
			
			String tmpString = android.text.format.DateFormat.is24HourFormat(context) ? "HH" : "a     hh";
			String formath = ViewUniversalTableEditActivity2.this.editMode == 650 ? "HH" : tmpString;
			String formatedHour = AppUtils.formatDate(AppUtils.parseDate(hour, formath),"HH");
			String value = formatedHour + minute;
			ViewUniversalTableEditActivity2.this.value = value;
			updateTimeDisplay();
		}
	}
	
	/**
	 * Fills the minute picker with the minutes of the hour label at index and selects minute index
	 * value. An index outside the list, such as -1 from indexOf, throws inside the try and leaves
	 * the selection at 0.
	 */
	public void populateMinutePicker(ParamMap minutesByHour, String[] hourLabels, int index, int value) {
		
		String[] enabledValues = (String[]) (minutesByHour.getSubMap(hourLabels[index])).toArray(new String[0]);
        int minute = 0;
        
        try {
        	Integer.parseInt(enabledValues[value]);
        	minute = value;
        } catch(Exception e) {}
        
    	// Clearing the displayed values first lets the range change without the old array being
    	// checked against the new bounds; the new array then matches the range exactly.
    	minutePicker.setDisplayedValues(null);
    	minutePicker.setMinValue(0);
    	minutePicker.setMaxValue(enabledValues.length - 1);
    	minutePicker.setDisplayedValues(enabledValues);
    	minutePicker.setWrapSelectorWheel(true);
    	
    	minutePicker.setValue(minute);
	}

    //Validate Values
		public boolean validateNumericRange() {
			boolean ret=false;
			double numericvalue=0.0;
			if(!this.inputText.getText().toString().trim().equals(""))
				try{numericvalue=Double.parseDouble(this.inputText.getText().toString().trim());}catch(Exception ex){numericvalue=0.0;}
			if(this.minNumericValue<=numericvalue&&numericvalue<=this.maxNumericValue)
				ret=true;
			else{
				ret=false;
				if(this.editMode==300)
					AlertUtils.showMessage(context, "MyPayRoll", resources.getString(R.string.numericLimit).toString().replaceAll("#1", Integer.toString((int)this.minNumericValue)).replaceAll("#2", Integer.toString((int)this.maxNumericValue)));
				else
					AlertUtils.showMessage(context, "MyPayRoll", resources.getString(R.string.numericLimit).toString().replaceAll("#1", Double.toString(this.minNumericValue)).replaceAll("#2", Double.toString(this.maxNumericValue)));
			}
			return ret;
		}
		
		/**
		 * Compares the trimmed length with inclusive bounds. When minLength equals maxLength the
		 * message names the single required length; otherwise it names both bounds.
		 */
		public boolean validateLength(){
			boolean ret=false;
			String checkedText=this.inputText.getText().toString().trim();
			if(this.minLength<=checkedText.length()&&checkedText.length()<=this.maxLength)
				ret=true;
			else{
				ret=false;
				if(this.minLength==this.maxLength)
					AlertUtils.showMessage(context, "MyPayRoll", resources.getString(R.string.lengthLimitExact).toString().replaceAll("#1", Integer.toString(this.minLength)));
				else
					AlertUtils.showMessage(context, "MyPayRoll", resources.getString(R.string.lengthLimit).toString().replaceAll("#1", Integer.toString(this.minLength)).replaceAll("#2", Integer.toString(this.maxLength)));
			}
			return ret;
		}
}
