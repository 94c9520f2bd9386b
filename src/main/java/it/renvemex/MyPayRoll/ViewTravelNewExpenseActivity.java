/*
 * Edits one expense held in local state fields that every part of the form shares. onCreate reads
 * the configuration extras and wires the views. initData then fills those fields with defaults or
 * from the stored row, and each picker, the date dialog, the camera and the OCR handler write back
 * into them. Save runs hard checks first and then confirmations that the user can dismiss once.
 * saveExpense writes the picture file and inserts or updates the database row from the same
 * fields. The screen then closes with RESULT_OK.
 */
package it.renvemex.MyPayRoll;

import app.data.request.AlertUtils;
import app.data.request.AppSettings;
import app.data.request.AppUtils;
import app.data.request.DbAdapter;
import app.data.request.LoginPrefs;
import app.data.request.ParamMap;
import app.data.request.RowList;
import app.data.request.SecureFileStore;
import app.data.request.TravelXml;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

/**
 * Add or edit one travel expense (entryType ""). ViewTravelMainActivity starts it with request
 * 22001 (add, extra Project) or 32001 (edit, extra expenseCode), and reloads its list on
 * RESULT_OK. It follows ViewTravelNewTimeActivity and ViewTravelKmActivity: the same project and
 * customer pickers (12001/12002), notes editor (2400), date limits and confirmations, and the same
 * read-only state once the server has stamped the entry.
 *
 * The receipt picture is kept as MyTravel/&lt;TravelXml.formatCode(expenseCode)&gt;.jpeg, the file
 * TravelXml.buildPictureXml uploads (it encrypts the file itself), and stampPic is set while a
 * picture exists. With TravelOCRApi set, a new picture is read by ReceiptOcr, which fills amount,
 * currency, date and VAT number the user has not entered.
 */
public class ViewTravelNewExpenseActivity extends Activity {

	/**
	 * Request codes for startActivityForResult; onActivityResult routes each returned result by
	 * its code.
	 */
	private static final int SELECT_PROJECT_REQUEST = 12001;
	private static final int SELECT_CUSTOMER_REQUEST = 12002;
	private static final int SELECT_CATEGORY_REQUEST = 12003;
	private static final int SELECT_CURRENCY_REQUEST = 12004;
	private static final int SELECT_PAYMENT_REQUEST = 12005;
	private static final int SELECT_FATTURA_REQUEST = 12006;
	private static final int EDIT_NOTES_REQUEST = 2400;
	private static final int SELECT_CDC_REQUEST = 2500;
	private static final int EXTRA_DATA_REQUEST = 2600;
	private static final int TAKE_PHOTO_REQUEST = 3234223;
	private static final int VIEW_PHOTO_REQUEST = 3234227;
	private static final int CAMERA_PERMISSION_REQUEST = 3234228;
	private static final int PICK_PHOTO_REQUEST = 3234229;

	private Context context;
	Resources resources;
	private DbAdapter dbAdapter;

	/**
	 * Empty for a new entry until saveExpense builds one as seconds-since-2012, then "000-", then
	 * the device code.
	 */
	private String expenseCode = "";
	private String lastProject = "";
	/**
	 * Becomes false when an expenseCode extra is given, which makes Save update that row instead
	 * of inserting.
	 */
	private boolean isNewEntry = true;
	/**
	 * Set by loadExpense when the stored row carries a server stamp; it disables editing and skips
	 * the exit confirmation.
	 */
	public boolean readOnly = false;

	// extras
	private boolean showFatturaButton = false;
	private String fatturaKvp = "";
	private String fatturaKvpShort = "";
	private boolean showCustomerWhenBrowse = false;
	private int multiCdCmaxNumber = 0;
	private boolean multiCdCrequired = false;
	private boolean defaultDateIsLast = false;
	private boolean pictureRequired = false;
	private int maxMonthBack = 0;
	/**
	 * Passed to ReceiptOcr.configure; the second confidence defaults to the first when its extra
	 * is missing.
	 */
	private double ocrConfidence = 0;
	private double ocrConfidence2 = 0;
	private String ocrApi = "";
	/**
	 * Size limits passed to ImageManagement.getBytesFromImage for camera and gallery pictures.
	 */
	private int pictureMaxWidth = 1024;
	private int pictureMaxHeight = 1024;
	private boolean extraRequired = false;
	private boolean extraDataIsFiltered = false;
	private String auxData1 = "";
	private String auxData2 = "";

	// entry fields
	private String projectCode = "", projectIcon = "", projectName = "";
	private String categoryCode = "", categoryIcon = "", categoryName = "";
	private String currencyCode = "", currencySymbol = "";
	private double currencyRate = 0.0;
	private String paymentCode = "", paymentIcon = "", paymentName = "";
	private String notes = "";
	private String idServer = "";
	private String stampServer = "";
	private String stampPic = "";
	private String protocol = "";   // freeText19 -> Protocollo
	private String fattura = "";    // freeText18 -> Fattura
	private String piva = "";       // freeText17 -> PIva
	private String cdc = "";        // freeText16 -> CDC ("code=pct;code=pct")
	private String extraData = "";  // freeText15 -> Extra

	// picture
	private byte[] pictureBytes = null;
	/**
	 * Set when a picture is added or deleted, so saveExpense rewrites the file only then and
	 * otherwise keeps the stored stampPic.
	 */
	private boolean pictureChanged = false;

	// date (month is 0-based, as in Calendar)
	public int selectedYear = 2000, selectedMonth = 0, selectedDay = 1;
	/**
	 * Contract bounds as yyyyMMdd integers from loadDateLimits; 0 means no bound.
	 */
	private int minDate = 0;
	private int maxDate = 0;
	/**
	 * Bounds of the soft range check, which the user can confirm past.
	 */
	private final int minPossibleDate = 20010101;
	private final int maxPossibleDate = 20990101;
	/**
	 * Set by answering No to a confirmation, so the next Save passes that check.
	 */
	private boolean skipFutureDateCheck = false;
	private boolean skipOutOfRangeCheck = false;

	private ReceiptOcr receiptOcr;
	/**
	 * True while the code writes the amount field, so the TextWatcher does not treat the change as
	 * typed by the user.
	 */
	private boolean settingAmount = false;

	private LinearLayout serverStampLayout;
	private Button projectButton, categoryButton, currencyButton, paymentButton, cdcButton, notesButton;
	private Button fatturaButton, extraButton;
	private String categoryAttrib = "";
	private Button takePhotoButton, galleryButton, viewPhotoButton, saveButton, backButton;
	private ImageButton dateButton;
	private EditText amountEdit;
	private TextView monthLabel, dayLabel, cdcLabel, notesLabel, pictureLabel;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_travel_new_expense);
		setTitle("MyPayRoll");
		context = this;
		resources = getResources();
		dbAdapter = new DbAdapter(context);

		// Flags given as "True" are read by presence, as in the time and km forms; ExtraRequired
		// and ExtraDataIsFiltered are booleans, Picture.MaxWidth/MaxHeight ints and the OCR
		// confidences doubles.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.containsKey("expenseCode")) {
				expenseCode = extras.getString("expenseCode");
				isNewEntry = false;
			}
			if (extras.containsKey("Project")) {
				lastProject = extras.getString("Project");
			}
			if (extras.containsKey("ShowFatturaButton")) {
				showFatturaButton = true;
				fatturaKvp = extras.getString("FatturaKvp", "");
				fatturaKvpShort = extras.getString("FatturaKvpShort", "");
			}
			if (extras.containsKey("ShowCustomerWhenBrowse")) {
				showCustomerWhenBrowse = true;
			}
			if (extras.containsKey("MultiCdCmaxNumber")) {
				multiCdCmaxNumber = Integer.parseInt(extras.getString("MultiCdCmaxNumber"));
			}
			if (extras.containsKey("MultiCdCrequired")) {
				multiCdCrequired = true;
			}
			if (extras.containsKey("DefaultDateIsLast")) {
				defaultDateIsLast = true;
			}
			if (extras.containsKey("PictureRequired")) {
				pictureRequired = true;
			}
			if (extras.containsKey("MaxMonthBack")) {
				maxMonthBack = Integer.parseInt(extras.getString("MaxMonthBack"));
			}
			// OCR is configured only when both the confidence and the API are given; otherwise
			// ocrApi stays empty and startOcr does nothing.
			if (extras.containsKey("TravelOCRConfidence") && extras.containsKey("TravelOCRApi")) {
				ocrConfidence = extras.getDouble("TravelOCRConfidence", 0);
				ocrConfidence2 = extras.getDouble("TravelOCRConfidence2", ocrConfidence);
				ocrApi = extras.getString("TravelOCRApi", "");
			}
			// Both sizes must be present; otherwise the 1024 by 1024 defaults stay.
			if (extras.containsKey("Picture.MaxWidth") && extras.containsKey("Picture.MaxHeight")) {
				pictureMaxWidth = extras.getInt("Picture.MaxWidth", 1024);
				pictureMaxHeight = extras.getInt("Picture.MaxHeight", 1024);
			}
			extraRequired = extras.getBoolean("ExtraRequired", false);
			extraDataIsFiltered = extras.getBoolean("ExtraDataIsFiltered", false);
			if (extras.containsKey("AuxData1")) {
				auxData1 = extras.getString("AuxData1");
			}
			if (extras.containsKey("AuxData2")) {
				auxData2 = extras.getString("AuxData2");
			}
		}

		serverStampLayout = (LinearLayout) findViewById(R.id.serverStampLayout);
		projectButton = (Button) findViewById(R.id.projectButton);
		categoryButton = (Button) findViewById(R.id.categoryButton);
		currencyButton = (Button) findViewById(R.id.currencyButton);
		paymentButton = (Button) findViewById(R.id.paymentButton);
		cdcButton = (Button) findViewById(R.id.cdcButton);
		fatturaButton = (Button) findViewById(R.id.fatturaButton);
		extraButton = (Button) findViewById(R.id.extraButton);
		cdcLabel = (TextView) findViewById(R.id.cdcLabel);
		notesButton = (Button) findViewById(R.id.notesButton);
		notesLabel = (TextView) findViewById(R.id.notesLabel);
		monthLabel = (TextView) findViewById(R.id.monthLabel);
		dayLabel = (TextView) findViewById(R.id.dayLabel);
		dateButton = (ImageButton) findViewById(R.id.dateButton);
		amountEdit = (EditText) findViewById(R.id.amountEdit);
		takePhotoButton = (Button) findViewById(R.id.takePhotoButton);
		galleryButton = (Button) findViewById(R.id.galleryButton);
		viewPhotoButton = (Button) findViewById(R.id.viewPhotoButton);
		pictureLabel = (TextView) findViewById(R.id.pictureLabel);
		saveButton = (Button) findViewById(R.id.saveButton);
		backButton = (Button) findViewById(R.id.backButton);

		View.OnClickListener listener = new ButtonClickListener();
		projectButton.setOnClickListener(listener);
		categoryButton.setOnClickListener(listener);
		currencyButton.setOnClickListener(listener);
		paymentButton.setOnClickListener(listener);
		cdcButton.setOnClickListener(listener);
		fatturaButton.setOnClickListener(listener);
		extraButton.setOnClickListener(listener);
		notesButton.setOnClickListener(listener);
		dateButton.setOnClickListener(listener);
		takePhotoButton.setOnClickListener(listener);
		galleryButton.setOnClickListener(listener);
		viewPhotoButton.setOnClickListener(listener);
		saveButton.setOnClickListener(listener);
		backButton.setOnClickListener(listener);

		// The CdC split is offered only when the configuration sets MultiCdC.MaxElems.
		cdcButton.setVisibility(multiCdCmaxNumber > 0 ? View.VISIBLE : View.GONE);
		cdcLabel.setVisibility(multiCdCmaxNumber > 0 ? View.VISIBLE : View.GONE);
		// The invoice button comes with Button.Fattura.Show; the extra data table with the method the
		// menu row gives in AuxData1 (its params in AuxData2).
		fatturaButton.setVisibility(showFatturaButton ? View.VISIBLE : View.GONE);
		extraButton.setVisibility(auxData1.isEmpty() ? View.GONE : View.VISIBLE);

		// OCR results come back through ocrHandler on the main looper.
		receiptOcr = new ReceiptOcr();
		receiptOcr.setResultHandler(ocrHandler);
		receiptOcr.configure(ocrConfidence, ocrConfidence2, ocrApi);
		amountEdit.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				// An amount typed by the user is not overwritten by a later OCR result.
				if (!settingAmount) receiptOcr.markAmountEntered();
			}
		});

		// initData runs after the views are found because it writes straight into them.
		initData();
	}

	private void initData() {
		// Limits are loaded first so Save checks against the current contract.
		loadDateLimits();
		if (isNewEntry) {
			serverStampLayout.setVisibility(View.GONE);
			// A project passed in but since removed is dropped, so the default project loads.
			if (dbAdapter.isCategoryDeleted(lastProject, 100)) {
				lastProject = "";
			}
			// Each loader returns early when its code has no usable row, leaving that field empty;
			// an empty category is then refused by Save.
			loadProject("".equals(lastProject) ? "101" : lastProject);
			loadCategory("1");
			loadCurrency("201");
			loadPayment("301");
			setDefaultDate();
		} else {
			loadExpense();
		}
		// Labels are refreshed after either branch, since both only set the date and text fields.
		updateDateLabels();
		updatePictureFields();
		cdcLabel.setText(cdc);
		notesLabel.setText(notes);
		updateFatturaButton();
	}

	// FatturaKvp and FatturaKvpShort list the invoice choices as "key¦label|key¦label"; the button
	// shows the short label of the chosen key.
	private void updateFatturaButton() {
		ParamMap labels = new ParamMap();
		labels.putDelimited(fatturaKvpShort, "|", "\u00a6");
		// For example, with FatturaKvpShort "A¦Acq|B¦Bill" and fattura "B" the button reads
		// "Bill"; a key missing from the list is shown as is, and an empty fattura leaves the
		// button text unchanged.
		if (!fattura.isEmpty()) fatturaButton.setText(labels.hasValue(fattura) ? labels.getString(fattura) : fattura);
	}

	private void loadExpense() {
		RowList list = dbAdapter.getExpenses(expenseCode, "byCode");
		// With no stored row the form keeps its empty fields and today's date, and stays in edit
		// mode.
		if (list.count() == 0) {
			setDefaultDate();
			return;
		}
		ParamMap item = (ParamMap) list.get(0);
		String data = item.getNumberString("entryDate");
		// entryDate is yyyyMMdd: characters 0-3 give the year, 4-5 the month made 0-based by
		// subtracting 1, and 6-7 the day.
		if (data.length() > 7) {
			selectedYear = Integer.parseInt(data.substring(0, 4));
			selectedMonth = Integer.parseInt(data.substring(4, 6)) - 1;
			selectedDay = Integer.parseInt(data.substring(6, 8));
		} else {
			setDefaultDate();
		}
		notes = item.getString("notes");
		loadProject(item.getNumberString("projectCodeRef"));
		loadCategory(item.getNumberString("categoryCodeRef"));
		loadCurrency(item.getString("currencyCodeRef"));
		loadPayment(item.getString("paymentCodeRef"));
		// The stored rate is kept as is; the currency picker does not change it.
		currencyRate = Double.parseDouble(item.getNumberString("currencyRate"));
		// Goes through setAmountText so a stored amount is not counted as typed by the user.
		setAmountText(item.getNumberString("value"));
		idServer = item.getString("idServer");
		stampServer = item.getString("stampServer");
		stampPic = item.getString("stampPic");
		protocol = item.getString("freeText19");
		fattura = item.getString("freeText18");
		piva = item.getString("freeText17");
		cdc = item.getString("freeText16");
		extraData = item.getString("freeText15");
		// The stored picture is only read into memory; pictureChanged stays false, so saving
		// without changes leaves the file and stampPic alone.
		if (TravelXml.pictureExists(expenseCode)) {
			pictureBytes = SecureFileStore.readBytesNested("MyTravel", TravelXml.formatCode(expenseCode) + ".jpeg");
		}
		// An entry stamped by the server is shown read-only.
		readOnly = !stampServer.equals("");
		serverStampLayout.setVisibility(readOnly ? View.VISIBLE : View.GONE);
		// INVISIBLE keeps the save button's space in the layout; the read-only click path also
		// ignores it.
		saveButton.setVisibility(readOnly ? View.INVISIBLE : View.VISIBLE);
		amountEdit.setEnabled(!readOnly);
		takePhotoButton.setEnabled(!readOnly);
		galleryButton.setEnabled(!readOnly);
	}

	private void setDefaultDate() {
		Calendar calendar = Calendar.getInstance();
		selectedYear = calendar.get(Calendar.YEAR);
		selectedMonth = calendar.get(Calendar.MONTH);
		selectedDay = calendar.get(Calendar.DAY_OF_MONTH);
		// LastSelectedTravelDate is written by saveExpense; a value that is not exactly 8
		// characters leaves today's date.
		if (defaultDateIsLast) {
			String lastDate = AppUtils.getPrefString(context, "LastSelectedTravelDate");
			if (lastDate.length() == 8) {
				selectedYear = Integer.parseInt(lastDate.substring(0, 4));
				selectedMonth = Integer.parseInt(lastDate.substring(4, 6)) - 1;
				selectedDay = Integer.parseInt(lastDate.substring(6, 8));
			}
		}
	}

	private void updateDateLabels() {
		// Three-letter month name in capitals; the day is padded to two digits.
		monthLabel.setText(AppUtils.monthName(selectedMonth, 3).toUpperCase());
		dayLabel.setText((selectedDay > 9) ? "" + selectedDay : "0" + selectedDay);
	}

	private void updatePictureFields() {
		// A null array and an empty array both count as no picture.
		boolean hasPicture = pictureBytes != null && pictureBytes.length > 0;
		pictureLabel.setText(resources.getString(hasPicture ? R.string.travel_expense_has_picture : R.string.travel_expense_no_picture));
		viewPhotoButton.setEnabled(hasPicture);
	}

	/**
	 * setText triggers afterTextChanged synchronously, so the flag is up for exactly that call.
	 * Zero shows as an empty field, and other values get two decimals with a dot: "12.5" shows as
	 * "12.50".
	 */
	private void setAmountText(String value) {
		settingAmount = true;
		double amount = Double.parseDouble(value);
		amountEdit.setText(amount == 0 ? "" : String.format(Locale.US, "%.2f", amount));
		settingAmount = false;
	}

	private double readAmount() {
		// A comma is read as the decimal point, so "12,50" gives 12.5; empty or unparsable text
		// gives 0, which Save refuses.
		String text = amountEdit.getText().toString().trim().replace(',', '.');
		if (text.isEmpty()) return 0;
		try {
			return Double.parseDouble(text);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	// Looks a category up by code (or default code) and returns the first row, empty if none.
	private ParamMap findCategoryRow(String code, int type) {
		RowList rows = dbAdapter.getCategories(code, type);
		if (rows.count() == 0) return new ParamMap();
		return (ParamMap) rows.get(0);
	}

	private void setButtonIcon(Button button, String iconName) {
		// Icon names become drawable resource names, so "car-rent.png" looks up car_rent; the icon
		// is set only when that drawable exists.
		String ic = iconName.replace(".png", "").replace("-", "_").toLowerCase();
		int image = getResources().getIdentifier(ic, "drawable", "it.renvemex.MyPayRoll");
		if (image > 0) {
			button.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(image), null, null, null);
		}
	}

	private void loadProject(String code) {
		ParamMap row = findCategoryRow(code, 100);
		// A row without a code or a name leaves the previous project in place.
		if (!row.containsKey("categoryCode") || !row.containsKey("categoryName")) return;
		projectCode = row.getNumberString("categoryCode");
		projectName = row.getString("categoryName");
		projectIcon = row.getString("categoryIcon");
		projectButton.setText(projectName);
		setButtonIcon(projectButton, projectIcon);
	}

	private void loadCategory(String code) {
		ParamMap row = findCategoryRow(code, 0);
		if (!row.containsKey("categoryCode") || !row.containsKey("categoryName")) return;
		categoryCode = row.getNumberString("categoryCode");
		categoryName = row.getString("categoryName");
		categoryIcon = row.getString("categoryIcon");
		categoryAttrib = row.getString("attrib");
		categoryButton.setText(categoryName);
		setButtonIcon(categoryButton, categoryIcon);
	}

	// Currencies use the bare code (type 200); the symbol is the category notes.
	private void loadCurrency(String code) {
		ParamMap row = findCategoryRow(code, 200);
		// Only the code is required for a currency, and the button shows the code.
		if (!row.containsKey("categoryCode")) return;
		currencyCode = row.getNumberString("categoryCode");
		currencySymbol = row.getString("categoryNotes");
		currencyButton.setText(currencyCode);
	}

	private void loadPayment(String code) {
		ParamMap row = findCategoryRow(code, 300);
		if (!row.containsKey("categoryCode") || !row.containsKey("categoryName")) return;
		paymentCode = row.getNumberString("categoryCode");
		paymentName = row.getString("categoryName");
		paymentIcon = row.getString("categoryIcon");
		paymentButton.setText(paymentName);
		setButtonIcon(paymentButton, paymentIcon);
	}

	// Opens the searchable key/value picker on the categories of one type.
	private void openPicker(RowList categories, String title, String key, int requestCode) {
		// An empty category list opens no picker.
		if (categories.count() == 0) return;
		// Maps categoryCode to Key, categoryName to Value and categoryIcon to Icon for the picker,
		// which returns the chosen Key as "Selected".
		RowList rows = categories.projectFields("categoryCode", "categoryName", "Key", "Value",
				new String[] {"categoryIcon"}, new String[] {"Icon"});
		rows = sortByValue(rows);
		// Icon names are normalised the same way as in setButtonIcon so the picker finds the
		// drawables.
		for (int i = 0; i < rows.toArray().length; i++) {
			String ic = rows.getValue(i, "Icon");
			ic = ic.replace(".png", "").replace("-", "_").toLowerCase();
			rows.updateValueIfPresent(i, "Icon", ic);
		}
		Intent intent = new Intent(getApplicationContext(), ViewKvpTableActivityWithSearch.class);
		intent.putStringArrayListExtra("DataSourceOriginal", rows.toMapList());
		intent.putExtra("setTitle", "MyPayRoll - " + title);
		intent.putExtra("Key", key);
		intent.putExtra("OnSelectReturnField", "Key");
		intent.putExtra("CellName", 30);
		intent.putExtra("SearchOnFields", "Key|Value");
		intent.putExtra("SearchType", 100);
		startActivityForResult(intent, requestCode);
	}

	private RowList sortByValue(RowList list) {
		// Sorts in place, ignoring case, and returns the same list.
		Collections.sort(list, new Comparator() {
			@Override
			public int compare(Object o1, Object o2) {
				return ((ParamMap) o1).getString("Value").compareToIgnoreCase(((ParamMap) o2).getString("Value"));
			}
		});
		return list;
	}

	private class ButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Back, view photo, notes, extra data and CdC are handled before the readOnly check
			// because they also open in view-only mode, with CanEdit, CanDelete or FORCE_READ_ONLY
			// false; every action after the check is ignored on a stamped entry.
			int id = v.getId();
			if (id == R.id.backButton) {
				askExit();
				return;
			}
			if (id == R.id.viewPhotoButton) {
				showPhoto();
				return;
			}
			if (id == R.id.notesButton) {
				Intent intent = new Intent(getApplicationContext(), ViewUniversalTableEditActivity.class);
				intent.putExtra("Value", notes);
				intent.putExtra("Description1", "");
				intent.putExtra("DataEditExtraInfo", readOnly ? resources.getString(R.string.readingRecordLocked) : "");
				intent.putExtra("KeyboardType", "");
				intent.putExtra("DataMinLen", "0");
				intent.putExtra("DataMaxLen", "500");
				intent.putExtra("specialCheck", "400");
				intent.putExtra("CanEdit", !readOnly);
				startActivityForResult(intent, EDIT_NOTES_REQUEST);
				return;
			}
			if (id == R.id.extraButton) {
				Intent intent = new Intent(getApplicationContext(), ViewUniversalTableTravelExtraData.class);
				intent.putExtra("configType", "TableViewTemplate01");
				intent.putExtra("setTitle", resources.getString(R.string.travel_expense_extra));
				intent.putExtra("method", auxData1);
				intent.putExtra("params", auxData2);
				intent.putExtra("ExtraData", extraData);
				intent.putExtra("FORCE_READ_ONLY", readOnly);
				// With filtering on, only the extra fields matching the chosen category's attrib
				// are offered.
				if (extraDataIsFiltered) {
					ArrayList<String> attribs = new ArrayList<String>();
					attribs.add(categoryAttrib);
					intent.putStringArrayListExtra("FilterAttribsForExtraFields", attribs);
				}
				startActivityForResult(intent, EXTRA_DATA_REQUEST);
				return;
			}
			if (id == R.id.cdcButton) {
				Intent intent = new Intent(getApplicationContext(), ViewTravelSelectCdCActivity.class);
				intent.putExtra("Key", "");
				intent.putExtra("OnSelectReturnField", "Key");
				intent.putExtra("CellName", 10);
				intent.putExtra("isRequired", multiCdCrequired ? "true" : "false");
				intent.putExtra("DefaultCdc", cdc);
				intent.putExtra("CanEdit", !readOnly);
				intent.putExtra("MultiCdCmaxNumber", multiCdCmaxNumber);
				startActivityForResult(intent, SELECT_CDC_REQUEST);
				return;
			}
			if (readOnly) return;
			if (id == R.id.projectButton) {
				// The customer path has two steps: a customer is chosen under 12002, and
				// onActivityResult then opens that customer's projects under 12001.
				if (showCustomerWhenBrowse) {
					openPicker(dbAdapter.getCategories("GroupedCustomers", 100),
							resources.getString(R.string.fieldValueSelectCustomer), projectCode, SELECT_CUSTOMER_REQUEST);
				} else {
					openPicker(dbAdapter.getCategories("", 100),
							resources.getString(R.string.fieldValueSelectProject), projectCode, SELECT_PROJECT_REQUEST);
				}
			} else if (id == R.id.categoryButton) {
				openPicker(dbAdapter.getCategories("", 0),
						resources.getString(R.string.travel_expense_select_category), categoryCode, SELECT_CATEGORY_REQUEST);
			} else if (id == R.id.currencyButton) {
				openPicker(dbAdapter.getCategories("", 200),
						resources.getString(R.string.travel_expense_select_currency), currencyCode, SELECT_CURRENCY_REQUEST);
			} else if (id == R.id.paymentButton) {
				openPicker(dbAdapter.getCategories("", 300),
						resources.getString(R.string.travel_expense_select_payment), paymentCode, SELECT_PAYMENT_REQUEST);
			} else if (id == R.id.fatturaButton) {
				RowList choices = new RowList();
				// FatturaKvp is split into Key/Value rows, pairs on "|" and key from label on "¦".
				choices.parsePairs(fatturaKvp, "Key", "Value", "|", "\u00a6");
				Intent intent = new Intent(getApplicationContext(), ViewKvpTableActivity.class);
				intent.putStringArrayListExtra("DataSourceOriginal", choices.toMapList());
				intent.putExtra("Key", fattura);
				intent.putExtra("OnSelectReturnField", "Key");
				intent.putExtra("CellName", 10);
				startActivityForResult(intent, SELECT_FATTURA_REQUEST);
			} else if (id == R.id.dateButton) {
				showDatePicker();
			} else if (id == R.id.takePhotoButton) {
				takePhoto();
			} else if (id == R.id.galleryButton) {
				Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				// Limits the gallery to JPEG and PNG images.
				intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"image/jpeg", "image/png"});
				startActivityForResult(intent, PICK_PHOTO_REQUEST);
			} else if (id == R.id.saveButton) {
				checkAndSave();
			}
		}
	}

	private void showDatePicker() {
		DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int day) {
				selectedYear = year;
				selectedMonth = month;
				selectedDay = day;
				// Tells ReceiptOcr the date was picked by the user.
				receiptOcr.markDateEntered();
				updateDateLabels();
			}
		}, selectedYear, selectedMonth, selectedDay);
		// The first day of the month maxMonthBack months ago is the earliest date offered.
		if (maxMonthBack > 0) {
			Calendar c = Calendar.getInstance();
			c.add(Calendar.MONTH, -maxMonthBack);
			// With maxMonthBack 2 the earliest selectable day is the 1st of the month two months
			// before the current one; the dialog sets no upper limit.
			c.set(Calendar.DAY_OF_MONTH, c.getActualMinimum(Calendar.DAY_OF_MONTH));
			dialog.getDatePicker().setMinDate(c.getTimeInMillis());
		}
		dialog.show();
	}

	// The in-app camera (ViewTakePictureActivity) writes ImageManagement's temp file.
	private void takePhoto() {
		// Without the camera permission it is requested, and onRequestPermissionsResult calls
		// takePhoto again once granted.
		if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[] {Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST);
			return;
		}
		startActivityForResult(new Intent(getApplicationContext(), ViewTakePictureActivity.class), TAKE_PHOTO_REQUEST);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == CAMERA_PERMISSION_REQUEST) {
			// An empty result array, as when the request is interrupted, is treated as a denial.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				takePhoto();
			} else {
				AlertUtils.showAlert(context, "MyPayRoll", resources.getString(R.string.travel_expense_camera_denied));
			}
		}
	}

	// ViewPhotoActivity shows the encrypted temp picture Temp/tempImg.jpeg.
	private void showPhoto() {
		if (pictureBytes == null || pictureBytes.length == 0) return;
		// The picture is written out first because the viewer reads it from that temp file, not
		// from the intent.
		ImageManagement.writeImageToFile(pictureBytes, "", "", "");
		Intent intent = new Intent(getApplicationContext(), ViewPhotoActivity.class);
		intent.putExtra("CanDelete", !readOnly);
		startActivityForResult(intent, VIEW_PHOTO_REQUEST);
	}

	private void setPicture(byte[] bytes) {
		// An empty result keeps the current picture.
		if (bytes == null || bytes.length == 0) return;
		pictureBytes = bytes;
		pictureChanged = true;
		updatePictureFields();
		startOcr();
	}

	private void startOcr() {
		// OCR runs only with an API configured and never on a stamped entry.
		if (ocrApi.isEmpty() || readOnly) return;
		// An amount already in the field counts as entered by the user, so the OCR result does not
		// replace it.
		if (readAmount() != 0) receiptOcr.markAmountEntered();
		pictureLabel.setText(resources.getString(R.string.travel_expense_ocr_running));
		receiptOcr.startOcr(pictureBytes);
	}

	/**
	 * Bound to the main looper so ReceiptOcr's results update the views on the UI thread.
	 */
	private final Handler ocrHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();
			if (b.containsKey("importoOCRScontrino")) {
				// setAmountText keeps an OCR amount from being marked as typed by the user.
				setAmountText(b.getString("importoOCRScontrino"));
			}
			if (b.containsKey("valutaOCRScontrino")) {
				// A currency code with no matching row leaves the current currency.
				loadCurrency(b.getString("valutaOCRScontrino"));
			}
			if (b.containsKey("dataOCRScontrino")) {
				// Taggun gives an ISO date-time; only its yyyy-MM-dd part is used.
				String date = b.getString("dataOCRScontrino");
				if (date.length() >= 10) {
					Date parsed = AppUtils.parseDate(date.substring(0, 10), "yyyy-MM-dd");
					if (parsed != null) {
						Calendar c = Calendar.getInstance();
						c.setTime(parsed);
						selectedYear = c.get(Calendar.YEAR);
						selectedMonth = c.get(Calendar.MONTH);
						selectedDay = c.get(Calendar.DAY_OF_MONTH);
						updateDateLabels();
					}
				}
			}
			if (b.containsKey("piva")) {
				piva = b.getString("piva");
			}
			// The label is first reset to the picture state, then replaced by done when an amount
			// or date arrived, or by failed when only an error came; with neither it keeps the
			// picture state.
			updatePictureFields();
			String error = b.getString("errore", "");
			boolean anyValue = b.containsKey("importoOCRScontrino") || b.containsKey("dataOCRScontrino");
			if (anyValue) {
				pictureLabel.setText(resources.getString(R.string.travel_expense_ocr_done));
			} else if (!error.isEmpty()) {
				pictureLabel.setText(resources.getString(R.string.travel_expense_ocr_failed));
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent dataret) {
		super.onActivityResult(requestCode, resultCode, dataret);
		// A cancelled picker, camera or viewer changes nothing.
		if (resultCode != RESULT_OK) return;
		if (requestCode == TAKE_PHOTO_REQUEST) {
			// The camera writes to ImageManagement's temp file, which is read back within the size
			// limits.
			setPicture(ImageManagement.getBytesFromImage(getContentResolver(), ImageManagement.getTempFile(), null, pictureMaxWidth, pictureMaxHeight, -1));
			return;
		}
		if (requestCode == PICK_PHOTO_REQUEST) {
			if (dataret != null && dataret.getData() != null) {
				setPicture(ImageManagement.getBytesFromImage(getContentResolver(), dataret.getData(), null, pictureMaxWidth, pictureMaxHeight, -1));
			}
			return;
		}
		if (requestCode == VIEW_PHOTO_REQUEST) {
			// The viewer reports a deletion as "deleted" in EXTRA_TEXT; the file itself is removed
			// at save.
			if (dataret != null && "deleted".equals(dataret.getStringExtra(Intent.EXTRA_TEXT))) {
				pictureBytes = null;
				pictureChanged = true;
				updatePictureFields();
			}
			return;
		}
		if (dataret == null || dataret.getExtras() == null) return;
		Bundle extras = dataret.getExtras();
		// Pickers return their choice as "Selected"; a missing value becomes "" so the loaders
		// find no row.
		String selected = extras.getString("Selected");
		if (selected == null) selected = "";
		switch (requestCode) {
			case SELECT_PROJECT_REQUEST:
				loadProject(selected);
				break;
			case SELECT_CUSTOMER_REQUEST:
				// The chosen customer's projects (type 199) open under 12001.
				openPicker(dbAdapter.getCategories(selected, 199),
						resources.getString(R.string.fieldValueSelectProject), projectCode, SELECT_PROJECT_REQUEST);
				break;
			case SELECT_CATEGORY_REQUEST:
				loadCategory(selected);
				break;
			case SELECT_CURRENCY_REQUEST:
				loadCurrency(selected);
				break;
			case SELECT_PAYMENT_REQUEST:
				loadPayment(selected);
				break;
			case SELECT_FATTURA_REQUEST:
				fattura = selected;
				updateFatturaButton();
				break;
			case EXTRA_DATA_REQUEST:
				// A result without Data keeps the previous extra data.
				if (extras.getString("Data") != null) extraData = extras.getString("Data");
				break;
			case SELECT_CDC_REQUEST:
				// The CdC screen returns the whole split as one string in the freeText16 format.
				cdc = selected;
				cdcLabel.setText(cdc);
				break;
			case EDIT_NOTES_REQUEST:
				String data = extras.getString("Data");
				if (data != null) {
					// Notes are trimmed before they are shown and saved.
					notes = data.trim();
					notesLabel.setText(notes);
				}
				break;
			default:
				break;
		}
	}

	private void loadDateLimits() {
		minDate = 0;
		maxDate = 0;
		// Two rapporto dates are needed; a date that is not 8 characters leaves that bound at 0,
		// so it is not checked.
		RowList dates = LoginPrefs.findRapportoDates(context, AppSettings.getRapporto());
		if (dates == null || dates.count() != 2) return;
		if (((String) dates.get(0)).length() == 8) {
			minDate = Integer.parseInt((String) dates.get(0));
		}
		if (((String) dates.get(1)).length() == 8) {
			maxDate = Integer.parseInt((String) dates.get(1));
		}
	}

	private void showMessage(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(message)
				.setCancelable(false)
				.setNegativeButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		builder.create().show();
	}

	// Yes saves at once; No marks the check as seen, so the next Save passes it.
	private void showConfirm(String message, final String skipFlag) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(resources.getString(R.string.general_yes), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						saveAndClose();
					}
				})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// The flag names tie each No answer to the check that raised it.
						if ("m_skipFutureTimeSaveControl".equals(skipFlag)) {
							skipFutureDateCheck = true;
						} else if ("m_skipOutOfRangeSaveControl".equals(skipFlag)) {
							skipOutOfRangeCheck = true;
						}
						dialog.cancel();
					}
				});
		builder.create().show();
	}

	private void checkAndSave() {
		// Today as a yyyyMMdd integer, comparable with the packed selected date.
		int today = Integer.parseInt(new SimpleDateFormat("yyyyMMdd").format(Calendar.getInstance().getTime()));
		// Packs the 0-based month back into yyyyMMdd form, so month index 2 and day 5 add 305 to
		// year*10000 and integer comparison orders dates.
		int d = selectedDay + (1 + selectedMonth) * 100 + selectedYear * 10000;
		// Hard checks come first and always stop Save with a message; only after all of them pass
		// do the two confirmations run, each at most once until the user answers No.
		if (minDate > 0 && d < minDate) {
			showMessage(resources.getString(R.string.msg_check_date_min)
					.replace("%@", AppUtils.reformatDate(String.valueOf(minDate), "yyyyMMdd", "MMM dd, yyyy")));
			return;
		}
		if (maxDate > 0 && maxDate < d) {
			showMessage(resources.getString(R.string.msg_check_date_max)
					.replace("%@", AppUtils.reformatDate(String.valueOf(maxDate), "yyyyMMdd", "MMM dd, yyyy")));
			return;
		}
		if (readAmount() <= 0) {
			showMessage(resources.getString(R.string.travel_expense_amount_missing));
			return;
		}
		if (categoryCode.isEmpty()) {
			showMessage(resources.getString(R.string.travel_expense_category_missing));
			return;
		}
		if (pictureRequired && (pictureBytes == null || pictureBytes.length == 0)) {
			showMessage(resources.getString(R.string.travel_expense_picture_missing));
			return;
		}
		if (multiCdCrequired && cdc.isEmpty()) {
			showMessage(resources.getString(R.string.travel_expense_cdc_missing));
			return;
		}
		if (extraRequired && extraData.isEmpty()) {
			showMessage(resources.getString(R.string.travel_expense_extra_missing));
			return;
		}
		// A future date asks first; Yes saves at once, and No sets the skip flag so the next Save
		// goes on to the range check.
		if (d > today && !skipFutureDateCheck) {
			showConfirm(resources.getString(R.string.msg_futuredate), "m_skipFutureTimeSaveControl");
			return;
		}
		// A date outside the possible range asks the same way, with its own skip flag.
		if ((d < minPossibleDate || d > maxPossibleDate) && !skipOutOfRangeCheck) {
			showConfirm(resources.getString(R.string.msg_check_range_travel)
					.replace("%1$@", AppUtils.reformatDate(String.valueOf(minPossibleDate), "yyyyMMdd", "MMM dd, yyyy"))
					.replace("%2$@", AppUtils.reformatDate(String.valueOf(maxPossibleDate), "yyyyMMdd", "MMM dd, yyyy")),
					"m_skipOutOfRangeSaveControl");
			return;
		}
		saveAndClose();
	}

	private void saveAndClose() {
		saveExpense();
		// RESULT_OK makes the calling list reload.
		setResult(RESULT_OK, new Intent());
		finish();
	}

	public void saveExpense() {
		Calendar cl = Calendar.getInstance();
		// Only the date part is used; the time of day kept by Calendar is dropped by the format.
		cl.set(selectedYear, selectedMonth, selectedDay);
		String entryDate = DateFormat.format("yyyyMMdd", cl).toString();
		double value = readAmount();

		if (isNewEntry) {
			// The code is built here on first save; the activity finishes right after, so
			// isNewEntry never has to be reset.
			expenseCode = AppUtils.secondsSince2012() + "000-" + AppSettings.getDeviceCode();
		}

		// The picture file is named after the formatted code, as TravelXml expects.
		String pictureFile = TravelXml.formatCode(expenseCode) + ".jpeg";
		// Only a changed picture touches the file: a new one is written and stamped with the
		// current time, a deleted one is removed and its stamp cleared.
		if (pictureChanged) {
			if (pictureBytes != null && pictureBytes.length > 0) {
				SecureFileStore.writeBytesNested("MyTravel", pictureFile, pictureBytes);
				stampPic = AppUtils.getIsoTimestamp();
			} else {
				SecureFileStore.deleteFileNested("MyTravel" + File.separator + pictureFile);
				stampPic = "";
			}
		}

		if (isNewEntry) {
			// A new row goes in with empty idServer and stampServer, while an update passes the
			// stored values back unchanged; the constant zeros and empty strings fill columns this
			// form does not edit.
			dbAdapter.insertExpense(
					projectCode, projectIcon, categoryCode, categoryIcon,
					Integer.parseInt(entryDate),
					notes, "", 0, "", "", "", "", "", "",
					0.00, 0.00, 0.00, value, expenseCode,
					currencyCode, currencySymbol, currencyRate, paymentCode, paymentIcon, 1, "", "", "", "", "",
					0.00, 0.00, 0.00, "", 0.0, "", "",
					"", "", AppUtils.getIsoTimestamp(), stampPic, protocol, fattura, piva, cdc, extraData
			);
		} else {
			dbAdapter.updateExpense(
					projectCode, projectIcon, categoryCode, categoryIcon,
					Integer.parseInt(entryDate),
					notes, "", 0, "", "", "", "", "", "",
					0.00, 0.00, 0.00, value, expenseCode,
					currencyCode, currencySymbol, currencyRate, paymentCode, paymentIcon, 1, "", "", "", "", "",
					0.00, 0.00, 0.00, "", 0.0, "", "",
					idServer, stampServer, AppUtils.getIsoTimestamp(), stampPic, protocol, fattura, piva, cdc, extraData
			);
		}
		// Remembered for setDefaultDate when DefaultDateIsLast is set.
		AppUtils.savePref(context, entryDate, "LastSelectedTravelDate");
	}

	private void askExit() {
		// A read-only entry has nothing to lose, so it closes without asking.
		if (readOnly) {
			finish();
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(resources.getString(R.string.messageExitWithoutSaving))
				.setCancelable(false)
				.setPositiveButton(resources.getString(R.string.messageYesResponse), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						finish();
					}
				})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		builder.create().show();
	}

	@Override
	public void onBackPressed() {
		askExit();
	}

	@Override
	public void onResume() {
		AppSettings.checkSessionExpired();
		super.onResume();
		// When the session cannot be restored the login screen opens under request 1000, which
		// onActivityResult does not handle.
		if (!LoginPrefs.restoreSession(this)) {
			startActivityForResult(new Intent(this, ViewLoginActivity.class), 1000);
		}
	}
}
