/*
 * Lets the user edit one value passed in through the launching Intent's extras and returns it as
 * the "Data" extra of the result. The "specialCheck" extra picks the edit mode, and the mode picks
 * the layout. 500 shows a date picker and 600 a time picker, both bounded and kept in sync with a
 * text display. 700 shows a confirmation alert, and other modes show a text field checked on
 * accept. The fields are filled in onCreate, then shared by the picker listeners, the display
 * helpers and ButtonClickListener. A non-empty disclaimer relaunches this same activity in mode
 * 700, and refusing it cancels the edit.
 */
package it.renvemex.MyPayRoll;

import app.data.request.AlertUtils;
import app.data.request.AppSettings;
import app.data.request.AppUtils;
import app.data.request.LoginPrefs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ViewUniversalTableEditActivity extends Activity  {

	private Context context;
	Resources resources;

	private boolean showRemoveButton;

	//disclaimer shown before editing
	private boolean disclaimerShown;
	private String disclaimerText = "";
	private String disclaimerTitle = "";
	private String disclaimerButtonCaption = "";

	/**
	 * Date and time parts currently shown by the pickers; month is zero-based, as Calendar and
	 * DatePicker expect, and onCreate replaces these defaults with today's date.
	 */
	private int year = 2012;
	private int month = 1;
	private int dayOfMonth = 1;
	private int hour = 0;
	private int minute = 0;
	private int timeIntervalMinutes = 0;

	/**
	 * Set while the time listener moves the minute itself, so the listener callback that this
	 * change triggers skips the snapping step.
	 */
	private boolean updatingTime = false;

	/**
	 * True when the incoming time had seconds (HHmmss), so the accepted HHmm result is padded back
	 * to six digits.
	 */
	private boolean needsSecondsPadding;

	/**
	 * Raw value being edited: yyyyMMdd or yyyyMMddHHmmss for dates, HHmm or HHmmss for times,
	 * plain text otherwise.
	 */
	private String value = "";
	private String title = "";
	private String extraInfo = "";
	private String acceptanceCaption;

	private String keyboardType = "";
	private String defaultText = "";
	private int minLength = 0;
	private int maxLength = 999;
	/**
	 * Picker bounds as digit strings (yyyyMMdd or HHmm); empty means no bound, which the listeners
	 * turn into 0.
	 */
	private String minValueText = "";
	private String maxValueText = "";
	/**
	 * Numeric range used by validateNumericValue when no MinValue/MaxValue extra is given.
	 */
	private double minValue = -9.999999999999E07;
	private double maxValue = 9.999999999999E07;


	/**
	 * Mode codes used below: 100 length-checked text, 200 email, 300 numeric, 400 long text, 500
	 * date, 600 time, 700 alert.
	 */
	private int editMode = 0;

	private boolean canEdit = true;

	private ImageView clearButton;
	private TextView titleView;
	private TextView secondaryTitleView;
	private Button acceptButton;
	private DatePicker datePicker;
	private TimePicker timePicker;
	private TextView extraInfoView;
	private EditText editText;
	private TextView dateTimeDisplay;

/**
 * Reduces a time bound to HHmm digits so it can be compared with hour*100+minute: "083000" becomes
 * "0830", "08:30:00" becomes "08:30" and then "0830", "08:30" becomes "0830"; an empty string
 * stays empty.
 */
private String normalizeTimeValue(String valStr){
	if (valStr.length()==6){
		valStr = valStr.substring(0,4);
	}
	else if (valStr.length()==8){
		valStr = valStr.substring(0,5);
	}
	valStr = valStr.replace(":","");

	return valStr;
}

	/**
	 * Parses value into year/month/dayOfMonth and writes a long-form date into dateTimeDisplay,
	 * e.g. "20240305" sets year 2024, month 2, day 5. The display stays empty when value has
	 * another length or fails to parse.
	 */
	private void updateDateDisplay() {
		dateTimeDisplay.setText("");
		if (value.length() == 8 || value.length() == 14) {
			String format;
			if (value.length() == 8) {
				format = "yyyyMMdd";
			}
			else {
				format = "yyyyMMddHHmmss";
			}

			DateFormat df = new SimpleDateFormat(format);
			java.util.Date d;
			try {
				d = df.parse(value);

				year = Integer.parseInt(new SimpleDateFormat("yyyy").format(d));

				month = Integer.parseInt(new SimpleDateFormat("MM").format(d))-1;
				dayOfMonth = Integer.parseInt(new SimpleDateFormat("dd").format(d));

			} catch (ParseException e) {
				Calendar cd = Calendar.getInstance();
				month=cd.get(Calendar.MONTH);
				year=cd.get(Calendar.YEAR);
				dayOfMonth=cd.get(Calendar.DAY_OF_MONTH);

				return;
			}

			onDateParsed();

			onDateSetUp();

			format = "EEEE dd MMMM, yyyy";
			// Mode 510 also shows the hour and minute of a 14-digit value.
			if (editMode == 510) {
				format += "  HH:mm";
			}

			DateFormat displayDf = new SimpleDateFormat(format);

			dateTimeDisplay.setText(displayDf.format(d));
		}
	}

	private void onDateParsed() {
	}


	/**
	 * Walks the view tree recursively and disables every TextView, including EditTexts, so the
	 * date picker's inner fields can't be typed into.
	 */
	private void disableTextViews(ViewGroup viewGroup) {
		int totalChildCount = viewGroup.getChildCount();

		for (int its = 0; its < totalChildCount; its++) {
			View view = viewGroup.getChildAt(its);
			if (view instanceof TextView) {
				((TextView) view).setInputType(InputType.TYPE_NULL);
				((TextView) view).setEnabled(false);

			} else if (view instanceof ViewGroup) {
				disableTextViews((ViewGroup)view);
			}
		}
	}

	/**
	 * Time counterpart of updateDateDisplay: "0930" or "093000" sets hour 9 and minute 30 and
	 * shows "09:30"; any other length leaves the display empty.
	 */
	private void updateTimeDisplay() {
		dateTimeDisplay.setText("");
		if (value.length() == 6 || value.length() == 4) {
			String format;
			if (value.length() == 6) {
				format = "HHmmss";
			}
			else {
				format = "HHmm";
			}

			DateFormat df = new SimpleDateFormat(format);
			java.util.Date d;
			try {
				d = df.parse(value);

				hour = Integer.parseInt(new SimpleDateFormat("HH").format(d));

				minute = Integer.parseInt(new SimpleDateFormat("mm").format(d));

			} catch (ParseException e) {
				Calendar cd = Calendar.getInstance();
				hour=cd.get(Calendar.HOUR_OF_DAY);
				minute=cd.get(Calendar.MINUTE);

				return;
			}

			onTimeParsed();

			onTimeSetUp();

			format = "HH:mm";

			DateFormat displayDf = new SimpleDateFormat(format);

			dateTimeDisplay.setText(displayDf.format(d));
		}
	}

	private void onTimeParsed() {
	}

	private void onDateSetUp() {
	}

	private void onTimeSetUp() {
	}

	/**
	 * Packs the picker date as yyyyMMdd, adding 1 to the zero-based month: 2024, month 2, day 5
	 * gives 20240305.
	 */
	public String getDateString(DatePicker dp){
		int date = dp.getDayOfMonth();
		int monthDate=dp.getMonth();
		int yearDate = dp.getYear();
		int dataInt = yearDate*10000+(monthDate+1)*100+date;

		return Integer.toString(dataInt);
	}

	public String getTimeString(TimePicker tp){
		// 9:05 gives 905, padded with zeros to four digits: "0905".
		int time = tp.getCurrentHour()*100+tp.getCurrentMinute();
		String timeStr = Integer.toString(time);
		while (timeStr.length()<4){
			timeStr = "0"+timeStr;
		}
		return timeStr;
	}


	/**
	 * A blank or unparseable entry counts as 0.0 and is then checked against the inclusive range
	 * [minValue, maxValue]. When it fails, an alert fills #1/#2 with the bounds.
	 */
	public boolean validateNumericValue(){

		Double val = 0.0;
		if (!editText.getText().toString().trim().equals("")){
			try{
				val=Double.parseDouble(editText.getText().toString().trim());
			}catch(Exception e){
				val = 0.0;
			}
		}

		boolean success = false;
		if (minValue<=val && val<=maxValue){
			success = true;
		}
		else{
			// Mode 300 shows the bounds truncated to whole numbers, e.g. 10.0 as "10".
			if (editMode==300){
				AlertUtils.showAlert(context, "MyPayRoll", resources.getString(R.string.val_numeric).toString().replaceAll("#1", Integer.toString((int)minValue)).replaceAll("#2", Integer.toString((int)maxValue)));
			}
			else {
				AlertUtils.showAlert(context, "MyPayRoll", resources.getString(R.string.val_numeric).toString().replaceAll("#1", Double.toString(minValue)).replaceAll("#2", Double.toString(maxValue)));
			}
		}

		return success;
	}

	/**
	 * Accepts a trimmed length from minLength to maxLength inclusive; equal bounds use the
	 * single-length message, e.g. "#1" becomes "5".
	 */
	public boolean validateTextLength(){
		boolean success = false;
		String value = editText.getText().toString().trim();

		if (minLength<=value.length() && value.length()<=maxLength){		
			success = true;
		}
		else{
			if (minLength==maxLength){
				AlertUtils.showAlert(context, "MyPayRoll", resources.getString(R.string.multi_data_len).toString().replaceAll("#1", Integer.toString(minLength)));
			}
			else{
				AlertUtils.showAlert(context, "MyPayRoll", resources.getString(R.string.multi_data_len_range).toString().replaceAll("#1", Integer.toString(minLength)).replaceAll("#2", Integer.toString(maxLength)));
			}
		}

		return success;
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		//Disclaimer was not accepted
		if (requestCode==2700 && resultCode!=Activity.RESULT_OK){
			//exit the activity without changing the value (hence RESULT_CANCELED)
			Intent resultIntent = new Intent();
			setResult(Activity.RESULT_CANCELED, resultIntent);
			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {	

		super.onCreate(savedInstanceState);

		context = this;

		resources = getResources();

		// Today is the default picker date, used when no value is given or it can't be parsed.
		Calendar cd = Calendar.getInstance();
		month=cd.get(Calendar.MONTH);
		year=cd.get(Calendar.YEAR);
		dayOfMonth=cd.get(Calendar.DAY_OF_MONTH);

		final Bundle bundle = this.getIntent().getExtras();

		setTitle("MyPayRoll");

		// Keys are read in order, so "Title" and "ExtraInfo" overwrite "Description1" and
		// "DataEditExtraInfo" when both are present.
		if (bundle!=null) {
			if (bundle.containsKey("Value")){
				value = bundle.getString("Value");
			}
			if (bundle.containsKey("Description1")){
				title = bundle.getString("Description1");
			}
			if (bundle.containsKey("DataEditExtraInfo")){
				extraInfo = bundle.getString("DataEditExtraInfo");
			}
			if (bundle.containsKey("CanEdit")) {
				canEdit = bundle.getBoolean("CanEdit", true);
			}
			if (bundle.containsKey("KeyboardType")){
				keyboardType = bundle.getString("KeyboardType");
			}
			if (bundle.containsKey("DataMinValue")){
				if (bundle.getString("DataMinValue").equals("")){
					minValueText="";
				}
				else {
					minValueText = bundle.getString("DataMinValue");
				}
			}
			if (bundle.containsKey("DataMaxValue")){
				if (bundle.getString("DataMaxValue").equals("")){
					maxValueText="";
				}
				else {
					maxValueText = bundle.getString("DataMaxValue");
				}
			}
			if (bundle.containsKey("DataMinLen")){
				minLength = Integer.parseInt(bundle.getString("DataMinLen"));
			}
			if (bundle.containsKey("DataMaxLen")){
				maxLength = Integer.parseInt(bundle.getString("DataMaxLen"));
			}
			if (bundle.containsKey("MinValue")){
				minValue = Integer.parseInt(bundle.getString("MinValue"));
			}
			if (bundle.containsKey("MaxValue")){
				maxValue = Integer.parseInt(bundle.getString("MaxValue"));
			}
			if (bundle.containsKey("specialCheck")){
				editMode=Integer.parseInt(bundle.getString("specialCheck"));
			}
			if (bundle.containsKey("TimeIntervalValue")){
				timeIntervalMinutes = Integer.parseInt(bundle.getString("TimeIntervalValue"));
			}
			if (bundle.containsKey("showRemoveButton")){
				showRemoveButton=bundle.getBoolean("showRemoveButton", true);
			}
			if (bundle.containsKey("Title")){
				title = bundle.getString("Title");
			}
			if (bundle.containsKey("ExtraInfo")){
				extraInfo =  bundle.getString("ExtraInfo");
			}
			if (bundle.containsKey("ButtonAcceptanceCaption")){
				acceptanceCaption = bundle.getString("ButtonAcceptanceCaption");
			}
			if (bundle.containsKey("SetTitle")){
				setTitle("MyPayRoll - "+bundle.getString("SetTitle"));
			}
			if (bundle.containsKey("DataEditDisclaimer")){
				disclaimerText = bundle.getString("DataEditDisclaimer");
			}
			if (bundle.containsKey("DataEditDisclaimerTitle")){
				disclaimerTitle = bundle.getString("DataEditDisclaimerTitle");
			}
			if (bundle.containsKey("DataEditDisclaimerButtonCaption")){
				disclaimerButtonCaption = bundle.getString("DataEditDisclaimerButtonCaption");
			}
		}

		//500: date picker
		if (editMode == 500){
			final ViewUniversalTableEditActivity m = this;

			setContentView(R.layout.get_date);

			titleView = (TextView) findViewById(R.id.dateTitle);

			extraInfoView = (TextView) findViewById(R.id.dateExtraInfo);

			dateTimeDisplay = (TextView) findViewById(R.id.dateDisplay);

			clearButton = (ImageView) findViewById(R.id.clearButton);

			clearButton.setOnClickListener(new ButtonClickListener());

			if (!showRemoveButton) {
				clearButton.setVisibility(View.INVISIBLE);
			}

			acceptButton = (Button) findViewById(R.id.button0);

			acceptButton.setOnClickListener(new ButtonClickListener());

			datePicker = (DatePicker) findViewById(R.id.dp);

			// Runs before init so the picker opens on the stored date instead of today.
			updateDateDisplay();

			disableTextViews(datePicker);

			datePicker.init(year, month, dayOfMonth,new DatePicker.OnDateChangedListener()
			{
				@Override
				public void onDateChanged(DatePicker view, int year, int month, int day)
				{
					// The picked date is clamped to the bounds before it becomes value. With a
					// minimum of 20240101, picking 2023-12-31 (20231231) stores "20240101". A
					// maxDate of 0 means no upper bound.
					int value = year*10000+(month+1)*100+day;
					int minDate = 0;
					int maxDate = 0;
					if (m.minValueText == "") {
						minDate=0;
					} else {
						minDate=Integer.parseInt(m.minValueText);
					}
					if (m.maxValueText == "") {
						maxDate=0;
					} else {
						maxDate=Integer.parseInt(m.maxValueText);
					}
					m.year = year;
					m.month = month;
					m.dayOfMonth = day;

					if (value < minDate) {
						value = minDate;
					} else if (maxDate > 0 && value > maxDate) {
						value = maxDate;
					}
					m.value = Integer.toString(value);
					updateDateDisplay();
					// Re-initialising with this same listener keeps the picker bound to it.
					view.init(m.year, m.month, m.dayOfMonth, this);
				}
			});
		}
		//600: time picker
		else if (editMode == 600){

			//bounds are compared as HHmm numbers
			minValueText = normalizeTimeValue(minValueText);
			maxValueText = normalizeTimeValue(maxValueText);

			final ViewUniversalTableEditActivity m = this;

			setContentView(R.layout.get_time);

			titleView = (TextView) findViewById(R.id.dateTitle);

			extraInfoView = (TextView) findViewById(R.id.dateExtraInfo);

			dateTimeDisplay = (TextView) findViewById(R.id.dateDisplay);

			clearButton = (ImageView) findViewById(R.id.clearButton);

			clearButton.setOnClickListener(new ButtonClickListener());

			if (!showRemoveButton) {
				clearButton.setVisibility(View.INVISIBLE);
			}

			acceptButton = (Button) findViewById(R.id.button0);

			acceptButton.setOnClickListener(new ButtonClickListener());


			// A six-digit incoming value means the caller expects seconds back, so the result gets
			// "00" added on accept.
			if (value.length() == 6) {
				needsSecondsPadding = true;
			}

			timePicker = (TimePicker) findViewById(R.id.tp);

			// Fills hour and minute from value before they are pushed into the picker below.
			updateTimeDisplay();

			timePicker.setIs24HourView(true);
			timePicker.setCurrentHour(hour);
			timePicker.setCurrentMinute(minute);
			// Blocking descendant focus keeps the soft keyboard from editing the picker's fields
			// directly.
			timePicker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);

			timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener()
			{
				@Override
				public void onTimeChanged(TimePicker view, int hour, int minutes)
				{
					//snap the minutes to the configured interval, stepping up when moved by one
					if (!m.updatingTime && m.timeIntervalMinutes > 1 && minutes%m.timeIntervalMinutes!=0){
						// With a 15-minute interval: 14 gives inds 0 and snaps down to 0; 16 is
						// one past 15, so it steps up to 30; 46 steps up to 60, which wraps to 0.
						int inds = minutes/m.timeIntervalMinutes;
						int rounded = m.timeIntervalMinutes*inds;
						int diff = minutes==rounded+1?m.timeIntervalMinutes:0;
						minutes = rounded+diff;
						if (minutes==60)
							minutes=0;
						m.updatingTime=true;
						m.timePicker.setCurrentMinute(minutes);
						m.updatingTime=false;
					}

					// Same bound clamping as the date listener, on hour*100+minute. For example,
					// 9:05 gives 905, which is padded to "0905".
					int value = hour*100+minutes;
					int minDate = 0;
					int maxDate = 0;
					if (m.minValueText == "") {
						minDate=0;
					} else {
						minDate=Integer.parseInt(m.minValueText);
					}
					if (m.maxValueText == "") {
						maxDate=0;
					} else {
						maxDate=Integer.parseInt(m.maxValueText);
					}
					m.hour = hour;
					m.minute = minutes;

					if (value < minDate) {
						value = minDate;
					} else if (maxDate > 0 && value > maxDate) {
						value = maxDate;
					}
					m.value = Integer.toString(value);

					while (m.value.length()<4){
						m.value = "0"+m.value;
					}

					updateTimeDisplay();
					// Pushes the snapped minute back into the picker so it matches the stored
					// value.
					view.setCurrentHour(m.hour);
					view.setCurrentMinute(m.minute);
				}
			});
		}
		//700: alert
		else if (editMode == 700){
			setContentView(R.layout.alert_view);

			titleView = (TextView) findViewById(R.id.title);
			secondaryTitleView = (TextView) findViewById(R.id.title2);
			extraInfoView = (TextView) findViewById(R.id.extraInfo);

			acceptButton = (Button) findViewById(R.id.button1);

			acceptButton.setOnClickListener(new ButtonClickListener());

			acceptButton.setEnabled(canEdit);

			acceptButton.setText(acceptanceCaption);

			// The alert shows the title in its secondary view; clearing title makes the shared
			// titleView assignment below show nothing.
			secondaryTitleView.setText(title);

			extraInfoView.setText(extraInfo);

			title = "";
		}
		else { 
			//400: long text
			if (editMode == 400){
				setContentView(R.layout.edit_view_long);
			}
			else{
				setContentView(R.layout.edit_view);
			}

			titleView = (TextView) findViewById(R.id.title);

			extraInfoView = (TextView) findViewById(R.id.extraInfo);

			acceptButton = (Button) findViewById(R.id.button1);

			acceptButton.setOnClickListener(new ButtonClickListener());

			acceptButton.setEnabled(canEdit);

			editText = (EditText)findViewById(R.id.editText);

			editText.setEnabled(canEdit);

			// Only these keyboard names change the input type; any other keeps the layout's own
			// setting.
			if (keyboardType.equals("EmailPad")) {
				editText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			}
			else if (keyboardType.equals("PhoneNumberPad") || keyboardType.equals("NumericalPad")) {
				editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			}

			// Starts the field with the incoming value; an empty extra leaves it blank.
			editText.setText(value);

		}

		titleView.setText(title);

		extraInfoView.setText(extraInfo);

		if (!"".equals(disclaimerText)){
			//show the disclaimer through the alert edit mode
			disclaimerShown = true;
			// The disclaimer reuses this activity in mode 700 with request code 2700. It opens
			// above the already built edit screen, and onActivityResult closes this screen if the
			// disclaimer isn't accepted.
			Intent i = new Intent(getApplicationContext(), ViewUniversalTableEditActivity.class);
			i.putExtra("Value", "");
			i.putExtra("Title", disclaimerTitle);
			i.putExtra("ExtraInfo", disclaimerText);
			i.putExtra("ButtonAcceptanceCaption", disclaimerButtonCaption);
			i.putExtra("specialCheck",  "700");
			startActivityForResult(i, 2700);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume()
	{
		// The session check runs before the rest of resume; if no session can be restored, the
		// login screen opens with request code 1000.
		AppSettings.checkSessionExpired();

		super.onResume();
		//Check if we have a session, otherwise restore one
		if (!LoginPrefs.restoreSession(this))
			//Go to the login activity
			startActivityForResult(new Intent (this, ViewLoginActivity.class), 1000);
	}



	/**
	 * Routes clicks by view id: button1 accepts the text modes and mode 700, button0 accepts the
	 * picker modes, and clearButton empties the date/time display.
	 */
	private class ButtonClickListener implements View.OnClickListener {
		public ButtonClickListener()
		{
		}

		@Override
		public void onClick(View v)
		{
			switch(v.getId()) {
			case R.id.button1:
				if (editMode == 100) {
					if (validateTextLength()){
						Intent resultIntent = new Intent();
						resultIntent.putExtra("Data", editText.getText().toString().trim());
						setResult(Activity.RESULT_OK, resultIntent);

						finish();
					}
				}
				else if (editMode == 200){
					// An empty entry is accepted as is; only non-empty text must pass the email
					// check.
					if (!editText.getText().toString().trim().equals("") && !AppUtils.isValidEmail(editText.getText().toString().trim())){
						AlertUtils.showAlert(context, "MyPayRoll", resources.getString(R.string.val_email));
					}
					else{
						Intent resultIntent = new Intent();
						resultIntent.putExtra("Data", editText.getText().toString().trim());
						setResult(Activity.RESULT_OK, resultIntent);

						finish();
					}
				}
				else if (editMode == 300){
					if (validateNumericValue()){
						Intent resultIntent = new Intent();
						resultIntent.putExtra("Data", editText.getText().toString().trim());
						setResult(Activity.RESULT_OK, resultIntent);

						finish();
					}
				}
				else if (editMode == 400){
					if (validateTextLength()){
						Intent resultIntent = new Intent();
						resultIntent.putExtra("Data", editText.getText().toString().trim());
						setResult(Activity.RESULT_OK, resultIntent);

						finish();
					}
				}

				else if (editMode == 700) {
					Intent resultIntent = new Intent();
					// Acceptance of the alert is reported as the fixed string "1".
					resultIntent.putExtra("Data", "1");
					setResult(Activity.RESULT_OK, resultIntent);

					finish();
				}
			break;
			case R.id.clearButton:
				dateTimeDisplay.setText("");
				break;
			case R.id.button0:

				if (editMode == 500) {
				// If the display is empty, the date is read from the picker and the display
				// refreshed. "Data" is empty only if that refresh still leaves the display blank.
				if (dateTimeDisplay.getText().toString().equals("")) {
					value = getDateString(datePicker);
					updateDateDisplay();
				}
				Intent resultBackIntent = new Intent();
				if (dateTimeDisplay.getText().toString().equals("")) {
					resultBackIntent.putExtra("Data", "");
				}
				else {
					resultBackIntent.putExtra("Data", value);
				}
				setResult(Activity.RESULT_OK, resultBackIntent);
				finish();
				}
				else if (editMode == 600) {
					if (dateTimeDisplay.getText().toString().equals("")) {
						value = getTimeString(timePicker);
						updateTimeDisplay();
					}

					// Restores the seconds the caller expects, e.g. "0830" becomes "083000".
					if (needsSecondsPadding && value.length() == 4) {
						value += "00";
					}
					Intent resultBackIntent = new Intent();
					if (dateTimeDisplay.getText().toString().equals("")) {
						resultBackIntent.putExtra("Data", "");
					}
					else {
						resultBackIntent.putExtra("Data", value);
					}
					setResult(Activity.RESULT_OK, resultBackIntent);

					finish();
				}
				break;
			default:
				break;
			}
		}
	}
}
