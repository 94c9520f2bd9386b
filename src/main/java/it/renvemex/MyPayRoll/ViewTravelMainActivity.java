/*
 * Shows the current project's expense, time and km entries as a list grouped by date, and launches
 * the forms that add, edit, delete or sync them. onCreate parses the ConfigParams extra into
 * config, and config then decides which buttons show, which entry kinds are listed and which
 * extras each form receives. selectProject picks the project, reloadEntries reads its rows from
 * DbAdapter into entries, and EntryAdapter draws them under date headers. Forms report back
 * through onActivityResult, which reloads after an OK result; choosing a project can pass through
 * a customer list first.
 */
package it.renvemex.MyPayRoll;

import app.data.request.AlertUtils;
import app.data.request.AppSettings;
import app.data.request.AppUtils;
import app.data.request.DbAdapter;
import app.data.request.LoginPrefs;
import app.data.request.ParamMap;
import app.data.request.RowList;
import app.data.request.SelectableListAdapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * ListActivity whose list is fed by EntryAdapter; projectCode and config are the shared state that
 * every launcher method reads.
 */
public class ViewTravelMainActivity extends ListActivity {

	/**
	 * Per-row cache kept in each row view's tag so recycled rows skip findViewById; clickable is
	 * false for date headers, and the click listeners use that to ignore them.
	 */
	public static class ViewHolder{
		public int viewType;
		public boolean clickable;
		public ParamMap entry;
		public ImageView iconView;
		public ImageView accessoryView;
		public ImageView stampView;
		public TextView titleView;
		public TextView valueView;
	}

	/**
	 * A separate instance is attached to each of the five buttons; the view id picks the branch,
	 * and each branch that opens a form passes projectCode and options copied from config.
	 */
	private class ButtonClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// A new DbAdapter is built on each click.
			DbAdapter db = new DbAdapter(context);
			switch (v.getId()) {
			case R.id.projectButton:
				// With Customers.Show the user picks a customer first; the result returns under
				// TRAVEL_MAIN_SEARCH_CUSTOMER_REQUEST, and onActivityResult then opens the project
				// list for that customer.
				if(config.getString("Customers.Show").equalsIgnoreCase("True"))
				{
					groupedCustomerList = db.getCategories("GroupedCustomers", 100);
					if (groupedCustomerList.count()  > 0) {
						// Maps categoryCode and categoryName to the Key and Value columns the
						// search screen uses and carries categoryIcon as Icon; sortByValue below
						// sorts on the Value column.
						RowList newList = groupedCustomerList.projectFields("categoryCode", "categoryName", "Key", "Value",
								new String[] {"categoryIcon"}, new String[] {"Icon"});
						newList = sortByValue(newList, 800);
						for (int i=0; i<newList.toArray().length; i++) {
							// Turns an icon file name into a drawable resource name, e.g.
							// car-rental.png becomes car_rental, matching the normalization in
							// EntryAdapter.
							newList.updateValueIfPresent(i, "Icon", newList.getValue(i, "Icon").replace(".png","").replace("-","_").toLowerCase());
						}
						Intent callSearchKvtActivity = new Intent(getApplicationContext(), ViewKvpTableActivityWithSearch.class);
						callSearchKvtActivity.putStringArrayListExtra("DataSourceOriginal", newList.toMapList());
						callSearchKvtActivity.putExtra("setTitle", "MyPayRoll - "+getResources().getString(R.string.view_travel_select_customer_message));
						// The current project code goes out as Key; onActivityResult reads the
						// chosen row back from the Selected extra.
						callSearchKvtActivity.putExtra("Key", projectCode);
						callSearchKvtActivity.putExtra("OnSelectReturnField", "Key");
						callSearchKvtActivity.putExtra("CellName", 30);
						callSearchKvtActivity.putExtra("SearchOnFields", "Key|Value");
						callSearchKvtActivity.putExtra("SearchType", 100);
						startActivityForResult(callSearchKvtActivity, TRAVEL_MAIN_SEARCH_CUSTOMER_REQUEST);
					}
				} else {
					// Without customers, the category list fetched with an empty code and type 100
					// is offered directly, and the pick returns under
					// TRAVEL_MAIN_SEARCH_PROJECT_REQUEST.
					projectList = db.getCategories("",100);
					if (projectList.count() > 0) {
						RowList newList = projectList.projectFields("categoryCode", "categoryName", "Key", "Value",
								new String[]{"categoryIcon"}, new String[]{"Icon"});
						newList = sortByValue(newList, 100);
						for (int i=0; i<newList.toArray().length; i++) {
							newList.updateValueIfPresent(i, "Icon", newList.getValue(i, "Icon").replace(".png", "").replace("-", "_").toLowerCase());
						}
						Intent callSearchKvtActivity = new Intent(getApplicationContext(), ViewKvpTableActivityWithSearch.class);
						callSearchKvtActivity.putStringArrayListExtra("DataSourceOriginal", newList.toMapList());
						callSearchKvtActivity.putExtra("setTitle", "MyPayRoll - "+getResources().getString(R.string.view_travel_select_project_message));
						callSearchKvtActivity.putExtra("Key", projectCode);
						callSearchKvtActivity.putExtra("OnSelectReturnField", "Key");
						callSearchKvtActivity.putExtra("CellName", 30);
						callSearchKvtActivity.putExtra("SearchOnFields", "Key|Value");
						callSearchKvtActivity.putExtra("SearchType", 100);
						startActivityForResult(callSearchKvtActivity, TRAVEL_MAIN_SEARCH_PROJECT_REQUEST);
					}
				}
				break;
			case R.id.timeButton:
				// The time form receives the Time.* options; granularity and the month limit are
				// forwarded only when they are set.
				Intent callNewTimeActivity = new Intent(getApplicationContext(), ViewTravelNewTimeActivity.class);
				callNewTimeActivity.putExtra("Project", projectCode);
				// Boolean options travel as the string True, and numeric limits are copied only
				// when the config value is non-empty, so otherwise the form gets no such extra.
				if (config.getString("Customers.Show").equalsIgnoreCase("True"))
				{
					callNewTimeActivity.putExtra("ShowCustomerWhenBrowse", "True");
				}
				if (config.getString("Time.DefaultDate").equalsIgnoreCase("Last")) 
				{
					callNewTimeActivity.putExtra("DefaultDateIsLast", "True");
				}
				if (!config.getString("Time.MaxMonthBack").isEmpty())
				{
					callNewTimeActivity.putExtra("MaxMonthBack", config.getString("Time.MaxMonthBack"));
				}
				if (!config.getString("Time.Granularity").isEmpty())
				{
					callNewTimeActivity.putExtra("TimeGranularity", config.getString("Time.Granularity"));
				}
				startActivityForResult(callNewTimeActivity,TRAVEL_MAIN_NEW_TIME_ADD_REQUEST);
				break;
			case R.id.expensesButton:
				Intent callNewExpenseActivity = new Intent(getApplicationContext(), ViewTravelNewExpenseActivity.class);
				callNewExpenseActivity.putExtra("Project", projectCode);
				if (config.getString("Button.Fattura.Show").equalsIgnoreCase("True"))
				{
					callNewExpenseActivity.putExtra("ShowFatturaButton", "True");
					callNewExpenseActivity.putExtra("FatturaKvp", config.getString("Button.Fattura.Kvp"));
					callNewExpenseActivity.putExtra("FatturaKvpShort", config.getString("Button.Fattura.KvpShort"));
				}
				if (config.getString("Customers.Show").equalsIgnoreCase("True"))
				{
					callNewExpenseActivity.putExtra("ShowCustomerWhenBrowse", "True");
				}
				// MultiCdC.Required is only read when a maximum count is configured, which is why
				// it sits inside that check.
				if (!config.getString("MultiCdC.MaxElems").isEmpty()) {
					callNewExpenseActivity.putExtra("MultiCdCmaxNumber", config.getNumberString("MultiCdC.MaxElems"));
					if (config.getString("MultiCdC.Required").equalsIgnoreCase("True"))
					{
						callNewExpenseActivity.putExtra("MultiCdCrequired", "True");
					}
				}
				if (config.getString("Expense.DefaultDate").equalsIgnoreCase("Last")) 
				{
					callNewExpenseActivity.putExtra("DefaultDateIsLast", "True");
				}
				if (config.getString("Picture.Required").equalsIgnoreCase("True")) 
				{
					callNewExpenseActivity.putExtra("PictureRequired", "True");
				}
				if (!config.getString("Expense.MaxMonthBack").isEmpty())
				{
					callNewExpenseActivity.putExtra("MaxMonthBack", config.getString("Expense.MaxMonthBack"));
				}
				// controllo se l'OCR va abilitato o meno
				if(config.containsKey("Expense.OCR.Confidence") && config.containsKey("Expense.OCR.Api")) {
					if (!config.getString("Expense.OCR.Confidence").isEmpty() && !config.getString("Expense.OCR.Api").isEmpty()) {
						double confidence = Double.parseDouble(config.getNumberString("Expense.OCR.Confidence"));
						double confidence2 = Double.parseDouble(config.getNumberString("Expense.OCR.Confidence2"));
						callNewExpenseActivity.putExtra("TravelOCRConfidence", confidence);
						callNewExpenseActivity.putExtra("TravelOCRConfidence2", (confidence2 != 0) ? confidence2 : confidence);
						callNewExpenseActivity.putExtra("TravelOCRApi", config.getString("Expense.OCR.Api"));
					}
				}
				// Both picture limits must be set; they are parsed as ints, so a value such as
				// 800.5 throws NumberFormatException here.
				if (!config.getString("Picture.MaxWidth").isEmpty() && !config.getString("Picture.MaxHeight").isEmpty())
				{
					int lp_maxwidth = Integer.parseInt(config.getNumberString("Picture.MaxWidth"));
					int lp_maxheight = Integer.parseInt(config.getNumberString("Picture.MaxHeight"));
					callNewExpenseActivity.putExtra("Picture.MaxWidth", lp_maxwidth);
					callNewExpenseActivity.putExtra("Picture.MaxHeight", lp_maxheight);
				}
				if (config.getString("Expense.ExtraData.Required").equalsIgnoreCase("True"))
				{
					callNewExpenseActivity.putExtra("ExtraRequired", true);
				}
				// AuxData1 and AuxData2 come from the launching intent in onCreate and are passed
				// on unchanged when non-empty.
				if (!auxData1.isEmpty())
				{
					callNewExpenseActivity.putExtra("AuxData1",auxData1);
				}
				if (!auxData2.isEmpty())
				{
					callNewExpenseActivity.putExtra("AuxData2",auxData2);
				}
				if (config.getString("Expense.ExtraData.isFiltered").equalsIgnoreCase("True"))
				{
					callNewExpenseActivity.putExtra("ExtraDataIsFiltered", true);
				}
				startActivityForResult(callNewExpenseActivity,TRAVEL_MAIN_NEW_EXPENSE_ADD_REQUEST);
				break;
			case R.id.kmButton:
				// A yearly distance rule can block the km form, so that logic is in openKmEntry.
				openKmEntry(db);
				break;
			case R.id.syncButton:
				// Sync started from this button returns as TRAVEL_MAIN_SYNC_PARAMS_REQUEST, which
				// reselects the current project before reloading.
				Intent intent = new Intent(getApplicationContext(), ViewTravelSyncActivity.class);
				startActivityForResult(intent, TRAVEL_MAIN_SYNC_PARAMS_REQUEST);
				break;
			}
		}

	}

	/**
	 * Type 1 rows are entries and type 2 rows are date headers, recognised by
	 * RowList.groupHeaderKey in a list grouped on entryDate.
	 */
	private class EntryAdapter extends SelectableListAdapter {
		private final LayoutInflater inflater;

		public EntryAdapter() {
			super();
			inflater = (LayoutInflater) ViewTravelMainActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getItemViewType(int position) {
			// Headers exist only while the adapter is filtered; an item carrying groupHeaderKey in
			// an unfiltered list is drawn as a normal entry.
			if (isFiltered() && getItem(position).containsKey(RowList.groupHeaderKey)) {
				// section header
				return 2;
			}
			// regular entry
			return 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);
			ParamMap entry = getItem(position);
			ViewHolder holder = null;
			// A row view is inflated only when none is recycled; ListView recycles views by the
			// type getItemViewType returns, so a reused view carries a holder built for the same
			// layout.
			if (convertView == null) {
				holder = new ViewHolder();
				switch (type) {
				case 1:
					convertView = inflater.inflate(R.layout.cell_icon_accessory_stamp_x3_alt, null);
					holder.iconView = (ImageView) convertView.findViewById(R.id.cellIcon);
					holder.accessoryView = (ImageView) convertView.findViewById(R.id.cellAccessory);
					holder.stampView = (ImageView) convertView.findViewById(R.id.cellStamp);
					holder.titleView = (TextView) convertView.findViewById(R.id.cellTextX3Title);
					holder.valueView = (TextView) convertView.findViewById(R.id.cellTextX3Value);
					break;
				case 2:
					convertView = inflater.inflate(R.layout.cell_title, null);
					// Every header except the first gets 50 px of top padding to set the date
					// groups apart.
					if (position != 0){
						convertView.setPadding(0, 50, 0, 0);
					}
					holder.titleView = (TextView) convertView.findViewById(R.id.cellText);
					break;
				}
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.entry = entry;
			holder.viewType = type;
			switch (type) {
			case 1:
				// Unselected rows get their background cleared because a recycled view may still
				// carry the highlight from the position it showed before.
				if (isSelectionEnabled()) {
					if (position == this.selectedPosition) {
						convertView.setBackgroundColor(Color.rgb(113, 146, 203));
					} else {
						convertView.setBackgroundDrawable(null);
					}
				}
				// getIdentifier returns 0 when no drawable has that name; in that case the icon is
				// cleared so a recycled row does not keep an old one.
				String theIcon = entry.getString("categoryIcon").replaceAll(".png","").replaceAll("-","_").toLowerCase();
				if (getResources().getIdentifier(theIcon, "drawable", "it.renvemex.MyPayRoll") > 0){
					holder.iconView.setImageResource(getResources().getIdentifier(theIcon, "drawable", "it.renvemex.MyPayRoll"));
				} else {
					holder.iconView.setImageURI(null);
				}
				holder.titleView.setText(entry.getString("categoryName"));
				// The value column depends on entryType. Time shows totalTime as stored. Km shows
				// totalKm with no decimals plus its unit, and the route replaces the title. Any
				// other type shows the currency code and the amount with two decimals.
				if (entry.getString("entryType").equals("Time")){
					holder.valueView.setText(entry.getNumberString("totalTime"));
				} else if (entry.getString("entryType").equals("Km")) {
					double value = Double.parseDouble(entry.getNumberString("totalKm"));
					holder.valueView.setText(AppUtils.formatWithDecimals(value, 0) + " " + entry.getString("unitOfDistance"));
					holder.titleView.setText(entry.getString("route"));
				} else {
					double value = Double.parseDouble(entry.getNumberString("value"));
					holder.valueView.setText(entry.getNumberString("currencyCodeRef") + " " + AppUtils.formatWithDecimals(value, 2));
				}
				holder.accessoryView.setImageResource(getResources().getIdentifier("icon_accessory_disclosure_on", "drawable", "it.renvemex.MyPayRoll"));
				// The stamp icon shows only when stampServer is non-empty; the same field blocks
				// deletion in onContextItemSelected.
				holder.stampView.setVisibility(entry.getString("stampServer").equals("") ? View.INVISIBLE : View.VISIBLE);
				holder.clickable = true;
				break;

			case 2:
				// A header shows its group's entryDate through formatDate and is never clickable.
				holder.titleView.setText("  " + formatDate(entry.getString("entryDate")));
				holder.clickable = false;
				break;
			}
			return convertView;
		}

		@Override
		public int getViewTypeCount() {
			// Android needs each view type to lie in 0..count-1; types 1 and 2 fit within a count
			// of 3.
			return 3;
		}
	}
	/**
	 * Request codes for startActivityForResult that onActivityResult branches on; all six add and
	 * edit codes lead to the same reload.
	 */
	private static final int TRAVEL_MAIN_NEW_EXPENSE_ADD_REQUEST = 22001;
	private static final int TRAVEL_MAIN_NEW_TIME_ADD_REQUEST = 22002;
	private static final int TRAVEL_MAIN_NEW_KM_ADD_REQUEST = 22003;
	private static final int TRAVEL_MAIN_NEW_EXPENSE_EDIT_REQUEST = 32001;
	private static final int TRAVEL_MAIN_NEW_TIME_EDIT_REQUEST = 32002;
	private static final int TRAVEL_MAIN_NEW_KM_EDIT_REQUEST = 32003;
	private static final int TRAVEL_MAIN_SYNC_PARAMS_REQUEST = 9001;
	private static final int TRAVEL_MAIN_SYNC_REQUEST = 70001;
	private static final int TRAVEL_MAIN_SEARCH_PROJECT_REQUEST = 12001;
	private static final int TRAVEL_MAIN_SEARCH_CUSTOMER_REQUEST = 12002;
	private static final int TRAVEL_MAIN_REG_REQUEST = 1000;
	private static final int TRAVEL_MAIN_SELECT_EXTRA_MULTI_REQUEST = 7001;
	/**
	 * Set to this in onCreate before the first DbAdapter is built; the inner classes use it
	 * wherever an Activity context is needed.
	 */
	private Context context;
	Resources resources;

	private EntryAdapter adapter;
	private ImageButton syncButton;
	private ListView listView;
	private Button projectButton, timeButton, expensesButton, kmButton;

	/**
	 * Lets the first reloadEntries skip the adapter, which onCreate creates only after that call.
	 */
	private boolean firstLoad = true;
	private boolean editingItem = false;

	private final int selectedIndex = -1;

	private String configParams = "";
	/**
	 * Flattened view of ConfigParams: each Group.Name key holds its full value, and each
	 * Group.Name.Option key holds an option value or True.
	 */
	private final ParamMap config = new ParamMap();
	/**
	 * Visible entries of the current project; reloadEntries rebuilds it in place, and the same
	 * final list is handed to the adapter.
	 */
	private final RowList entries = new RowList();
	private final RowList selectedValues = new RowList();
	private RowList projectList = new RowList();
	private RowList groupedCustomerList = new RowList();
	/**
	 * First row returned for the shown project, kept by selectProject.
	 */
	private ParamMap selectedCategory = new ParamMap();
	/**
	 * Category code of the shown project; selectProject sets it, and it is sent to the forms as
	 * Project and to the search screen as Key.
	 */
	private String projectCode = "";
	private String auxData1="";
	private String auxData2="";

	// apre il form dei km, o chiede la percorrenza annua se è richiesta e manca
	private void openKmEntry(DbAdapter db)
	{
		// When Km.YearlyDistance is Required, the form opens only if db.hasBudgetCategories is
		// true; otherwise a dialog that cannot be cancelled sends the user to the yearly distance
		// table.
		Intent callNewKmActivity;
		boolean openForm=true;
		if (config.getString("Km.YearlyDistance").equalsIgnoreCase("Required"))
		{
			openForm=db.hasBudgetCategories();
		}
		if (openForm)
		{
			// può essere aperto
			callNewKmActivity = new Intent(getApplicationContext(), ViewTravelKmActivity.class);
			callNewKmActivity.putExtra("Project", projectCode);
			if (config.getString("Customers.Show").equalsIgnoreCase("True"))
			{
				callNewKmActivity.putExtra("ShowCustomerWhenBrowse", "True");
			}
			if (config.getString("Km.DefaultDate").equalsIgnoreCase("Last")) 
			{
				callNewKmActivity.putExtra("DefaultDateIsLast", "True");
			}
			if (!config.getString("Km.MaxMonthBack").isEmpty())
			{
				callNewKmActivity.putExtra("MaxMonthBack", config.getString("Km.MaxMonthBack"));
			}
			startActivityForResult(callNewKmActivity, TRAVEL_MAIN_NEW_KM_ADD_REQUEST);
		} else 
		{
			// messaggio al posto di aprire
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			// The only button opens ViewUniversalTableActivity with request code 9010 and then
			// dismisses the dialog.
			builder.setMessage(getResources().getString(R.string.view_travel_no_yearly_km_required_question)).setCancelable(false)
			.setPositiveButton(getResources().getString(R.string.app_button_ok_label),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Intent call_UKTactivity = new Intent(getApplicationContext(), ViewUniversalTableActivity.class);
					call_UKTactivity.putExtra("configType", "TableViewTemplate01");
					call_UKTactivity.putExtra("setTitle",getResources().getString(R.string.view_travel_yearly_km_search_message));
					call_UKTactivity.putExtra("method", "mtUnivTableYearlyDistance");
					call_UKTactivity.putExtra("params", "");
					startActivityForResult(call_UKTactivity,9010);
					dialog.cancel();
				}
			});
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		}
	}
	// motodo per parsare config params
	private void parseConfig(String theParams) {
		// Entries are split on §, then on =, ; and :, each time by replacing the separator with §
		// and splitting. For example, Picture=MaxWidth:800;MaxHeight:600 stores Picture,
		// Picture.MaxWidth=800 and Picture.MaxHeight=600, and Cell.Time=Hide stores Cell.Time=Hide
		// and Cell.Time.Hide=True.
		configParams = theParams;
		String[] suckyLevel1 = configParams.split("§");
		for (String suckyElem : suckyLevel1) {
			String[] suckyLevel2 = suckyElem.replace("=","§").split("§");
			// Entries without exactly one = are skipped: a=b=c gives three parts, and Key= gives
			// one because split drops trailing empty strings.
			if (suckyLevel2.length==2){
				config.put(suckyLevel2[0], suckyLevel2[1]);
				String[] suckyLevel3 = suckyLevel2[1].replace(";","§").split("§");
				for (String suckyElemLevel3 : suckyLevel3) {
					String[] suckyLevel4 = suckyElemLevel3.replace(":","§").split("§");
					// An option with no colon, or with more than one, is stored as True.
					config.put(suckyLevel2[0]+"."+suckyLevel4[0],(suckyLevel4.length==2) ? suckyLevel4[1] : "True");
				}
			}
		}
	}

	/**
	 * Turns an eight-character yyyymmdd string into month name, day and year; a month of 03 is
	 * passed to AppUtils.monthName as index 2. Any other length gives an empty string, and a month
	 * that is not digits throws NumberFormatException.
	 */
	private String formatDate(String yyyymmdd) {
		String theDate = "";
		if (yyyymmdd.length() == 8) {
			String year = yyyymmdd.substring(0, 4);
			String month = yyyymmdd.substring(4, 6);
			String day = yyyymmdd.substring(6, 8);
			theDate = AppUtils.monthName(Integer.parseInt(month) - 1, 0) +" "+day+", "+year;
		}
		return theDate;
	}

	/**
	 * Reads the project's rows from DbAdapter, drops the kinds hidden by Cell.Time.Hide,
	 * Cell.Km.Hide or Cell.Expenses.Hide, and refills entries.
	 */
	private void reloadEntries() {
		DbAdapter db = new DbAdapter(context);
		RowList expensesCategories = new RowList();
		RowList rawList = db.getExpenses(projectCode, "byProject");
		for (ParamMap exp : (Iterable<ParamMap>) rawList) {
			boolean elemToAdd = true;
			if (exp.getString("entryType").equals("Time")) {
				elemToAdd = config.getString("Cell.Time.Hide").equals("True") ? false : true;
			} else {
				// Non-time rows with a unitOfDistance count as km and rows with an empty unit
				// count as expenses; these Hide flags compare with True case-sensitively, unlike
				// the equalsIgnoreCase checks for form options.
				if (!exp.getString("unitOfDistance").equals("")) {
					elemToAdd = config.getString("Cell.Km.Hide").equals("True") ? false : true;
				} else {
					elemToAdd = config.getString("Cell.Expenses.Hide").equals("True") ? false : true;
				}
			}
			if (elemToAdd)
				expensesCategories.add(exp);
		}
		// Clearing and refilling keeps the same RowList object that the adapter was given.
		entries.clear();
		entries.addRecordList(expensesCategories);
		if (firstLoad) {
			firstLoad = false;
		} else {
			// Grouping again on entryDate rebuilds the header rows to match the new entries.
			adapter.replaceFilteredItems(entries, "entryDate");
		}
	}

	/**
	 * Opens the edit form that matches the entry at adapter position n, passing expenseCode in
	 * place of Project plus the same config options as the add buttons; n of -1, or a row without
	 * expenseCode, does nothing.
	 */
	private void openEntry(int n) {
		Intent callNewExpenseActivity;
		if (n > -1) {
			// Positions index the grouped list, so n counts header rows too.
			ParamMap obj = adapter.getItem(n);
			if (obj.hasValue("expenseCode")) {
				if ("Time".equals(obj.getString("entryType"))) {
					callNewExpenseActivity = new Intent(getApplicationContext(), ViewTravelNewTimeActivity.class);
					callNewExpenseActivity.putExtra("expenseCode", obj.getNumberString("expenseCode"));
					if (config.getString("Customers.Show").equalsIgnoreCase("True"))
					{
						callNewExpenseActivity.putExtra("ShowCustomerWhenBrowse", "True");
					}
					if (config.getString("Time.DefaultDate").equalsIgnoreCase("Last")) 
					{
						callNewExpenseActivity.putExtra("DefaultDateIsLast", "True");
					}
					if (!config.getString("Time.MaxMonthBack").isEmpty())
					{
						callNewExpenseActivity.putExtra("MaxMonthBack", config.getString("Time.MaxMonthBack"));
					}
					if (!config.getString("Time.Granularity").isEmpty())
					{
						callNewExpenseActivity.putExtra("TimeGranularity", config.getString("Time.Granularity"));
					}
					startActivityForResult(callNewExpenseActivity,TRAVEL_MAIN_NEW_TIME_EDIT_REQUEST);
				} else {
					// Any entryType other than Time or Km opens the expense form.
					if ("Km".equals(obj.getString("entryType"))) {
						callNewExpenseActivity = new Intent(getApplicationContext(), ViewTravelKmActivity.class);
						callNewExpenseActivity.putExtra("expenseCode", obj.getNumberString("expenseCode"));
						if (config.getString("Customers.Show").equalsIgnoreCase("True"))
						{
							callNewExpenseActivity.putExtra("ShowCustomerWhenBrowse", "True");
						}
						if (config.getString("Km.DefaultDate").equalsIgnoreCase("Last")) 
						{
							callNewExpenseActivity.putExtra("DefaultDateIsLast", "True");
						}
						if (!config.getString("Km.MaxMonthBack").isEmpty())
						{
							callNewExpenseActivity.putExtra("MaxMonthBack", config.getString("Km.MaxMonthBack"));
						}
						startActivityForResult(callNewExpenseActivity,TRAVEL_MAIN_NEW_KM_EDIT_REQUEST);
					} else {
						callNewExpenseActivity = new Intent(getApplicationContext(), ViewTravelNewExpenseActivity.class);
						callNewExpenseActivity.putExtra("expenseCode", obj.getNumberString("expenseCode"));
						if (config.getString("Button.Fattura.Show").equalsIgnoreCase("True"))
						{
							callNewExpenseActivity.putExtra("ShowFatturaButton", "True");
							callNewExpenseActivity.putExtra("FatturaKvp", config.getString("Button.Fattura.Kvp"));
							callNewExpenseActivity.putExtra("FatturaKvpShort", config.getString("Button.Fattura.KvpShort"));
						}
						if (config.getString("Customers.Show").equalsIgnoreCase("True"))
						{
							callNewExpenseActivity.putExtra("ShowCustomerWhenBrowse", "True");
						}
						if (!config.getString("MultiCdC.MaxElems").isEmpty()) 
						{
							callNewExpenseActivity.putExtra("MultiCdCmaxNumber", config.getNumberString("MultiCdC.MaxElems"));
							if (config.getString("MultiCdC.Required").equalsIgnoreCase("True"))
							{
								callNewExpenseActivity.putExtra("MultiCdCrequired", "True");
							}
						}
						if (config.getString("Expense.DefaultDate").equalsIgnoreCase("Last")) 
						{
							callNewExpenseActivity.putExtra("DefaultDateIsLast", "True");
						}
						if (config.getString("Picture.Required").equalsIgnoreCase("True")) 
						{
							callNewExpenseActivity.putExtra("PictureRequired", "True");
						}
						if (!config.getString("Expense.MaxMonthBack").isEmpty())
						{
							callNewExpenseActivity.putExtra("MaxMonthBack", config.getString("Expense.MaxMonthBack"));
						}
						if (config.getString("Expense.ExtraData.Required").equalsIgnoreCase("True"))
						{
							callNewExpenseActivity.putExtra("ExtraRequired", true);
						}
						if (!auxData1.isEmpty())
						{
							callNewExpenseActivity.putExtra("AuxData1",auxData1);
						}
						if (!auxData2.isEmpty())
						{
							callNewExpenseActivity.putExtra("AuxData2",auxData2);
						}
						if (config.getString("Expense.ExtraData.isFiltered").equalsIgnoreCase("True"))
						{
							callNewExpenseActivity.putExtra("ExtraDataIsFiltered", true);
						}
						if (!config.getString("Picture.MaxWidth").isEmpty() && !config.getString("Picture.MaxHeight").isEmpty())
						{
							int lp_maxwidth = Integer.parseInt(config.getNumberString("Picture.MaxWidth"));
							int lp_maxheight = Integer.parseInt(config.getNumberString("Picture.MaxHeight"));
							callNewExpenseActivity.putExtra("Picture.MaxWidth", lp_maxwidth);
							callNewExpenseActivity.putExtra("Picture.MaxHeight", lp_maxheight);
						}						
						startActivityForResult(callNewExpenseActivity,TRAVEL_MAIN_NEW_EXPENSE_EDIT_REQUEST);
					}
				}

			}
		}
	}

	/**
	 * Without a session that can be restored, the login screen opens and nothing loads; otherwise
	 * entries are reloaded.
	 */
	private void checkLoginAndLoad() {
		if (!LoginPrefs.restoreSession(context)) {
			startActivityForResult(new Intent(this, ViewLoginActivity.class), TRAVEL_MAIN_REG_REQUEST);
		} else {
			if ("".equals(AppSettings.getSessionId())) {
			}
			reloadEntries();
		}

	}

	// Metodo per la selezione del progetto da visualizzare.
	private void selectProject(String projectCode_orig){
		// Resolves a requested code to the project shown on the button. 101, or a deleted code,
		// falls back to a configured or remembered project; if no fallback is usable, 101 itself
		// is queried. The projectCode field and the button change only when the query returns a
		// row with both code and name.
		DbAdapter db = new DbAdapter(context);
		// This local copy shadows the field, so the field keeps its old value until the final
		// assignment.
		String projectCode = projectCode_orig;
		// Nel caso venisse selezionato cancellato, imposto projectCode a "101"
		if (!projectCode.equals("101") && !projectCode.isEmpty() && db.isCategoryDeleted(projectCode, 100)){
			projectCode = "101";
		}
		// Nel caso che il progetto non esista.
		if (projectCode.equals("101")){
			// Fallback order: Project.Selected.Default True keeps 101; otherwise a fixed
			// Project.Selected.Code with -100 appended; otherwise the LastSelectedProject
			// preference.
			String selectedProjectCode = "";
			if (config.getString("Project.Selected.Default").equals("True")){
				selectedProjectCode = "";
			} else if(!config.getString("Project.Selected.Code").isEmpty()){
				selectedProjectCode = config.getString("Project.Selected.Code") + "-100";
			} else if (config.getString("Project.Selected.Last").equals("True")){
				selectedProjectCode = AppUtils.getPrefString(context,"LastSelectedProject");
			} else {
				selectedProjectCode = AppUtils.getPrefString(context,"LastSelectedProject");
			}
			// An empty or deleted fallback leaves the code at 101.
			if (!selectedProjectCode.isEmpty() && !db.isCategoryDeleted(selectedProjectCode, 100)){
				projectCode = selectedProjectCode;
			}
		}
		// Only the first returned row is used.
		projectList = db.getCategories(projectCode, 100);
		if (projectList.count()>0){
			selectedCategory = (ParamMap) projectList.get(0);
			if(selectedCategory.containsKey("categoryCode") && selectedCategory.containsKey("categoryName")){
				// Handling visualizzazione
				projectButton.setText(selectedCategory.getString("categoryName"));
				// Salvataggio codice progetto
				this.projectCode = selectedCategory.getNumberString("categoryCode");
				// Visibilità del suo icon sul bottone MAIN
				if(selectedCategory.containsKey("categoryIcon")){
					String theIcon = selectedCategory.getString("categoryIcon").replaceAll(".png", "").replace("-","_").toLowerCase();
					int viewIdentifier = getResources().getIdentifier(theIcon, "drawable", "it.renvemex.MyPayRoll");
					if (viewIdentifier>0) {
						// The icon is replaced only when a drawable is found, so a project without
						// one keeps the icon already on the button.
						Drawable buttonsIcon = getResources().getDrawable(viewIdentifier);
						projectButton.setCompoundDrawablesWithIntrinsicBounds(buttonsIcon, null, null, null);
					}
				}
			}
		}
	}

	// Metodo per ordinare i risultati per alfabeto
	private RowList sortByValue(RowList kvpList, int travelSearchType) {
		// Sorts the list in place on its Value column, ignoring case, and returns the same list.
		Collections.sort(kvpList, new Comparator<Object>() {
			@Override
			public int compare(Object o1, Object o2) {
				ParamMap v1 = (ParamMap) o1;
				ParamMap v2 = (ParamMap) o2;
				return v1.getString("Value").compareToIgnoreCase(v2.getString("Value"));
			}
		});
		return kvpList;
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent theIntent) {
		super.onActivityResult(requestCode, resultCode, theIntent);
		// Sync from the options menu: an empty projectCode means no project has been shown yet, so
		// selection is tried again before loading.
		if (requestCode == TRAVEL_MAIN_SYNC_REQUEST){
			if (projectCode.equals("")){
				selectProject("101");
			}
			checkLoginAndLoad();
		}
		// Sync from the button reselects the current project, which falls back through
		// selectProject if it is now marked deleted.
		if(requestCode == TRAVEL_MAIN_SYNC_PARAMS_REQUEST){
			selectProject(projectCode);
			checkLoginAndLoad();
		}
		// Selezione Extra dati da altri Activity.
		if (requestCode == TRAVEL_MAIN_SELECT_EXTRA_MULTI_REQUEST){
			// Selections are cleared even when the pick is cancelled, so a cancelled pick leaves
			// selectedValues empty.
			selectedValues.clear();
			if (resultCode == Activity.RESULT_OK) {
				Bundle theReturnValue = theIntent.getExtras();
				ArrayList<String> theValue = theReturnValue.getStringArrayList("Values");
				selectedValues.addObjects(theValue.toArray());
			} 
			checkLoginAndLoad();
		}
		// Search Project: Metodo per la ricerca del progetto.
		if(requestCode == TRAVEL_MAIN_SEARCH_PROJECT_REQUEST){
			if (resultCode == Activity.RESULT_OK) {
				Bundle theReturnValue = theIntent.getExtras();
				String theValue = theReturnValue.getString("Selected");
				// The chosen code is saved as LastSelectedProject, which selectProject's fallback
				// reads later.
				selectProject(theValue);
				AppUtils.savePref(context, theValue,"LastSelectedProject");
				reloadEntries();
				adapter.clearSelection();
			}	
		}
		if(requestCode == TRAVEL_MAIN_SEARCH_CUSTOMER_REQUEST){
			if (resultCode == Activity.RESULT_OK) {
				Bundle theReturnValue = theIntent.getExtras();
				String theValue = theReturnValue.getString("Selected");
				DbAdapter db = new DbAdapter(context);
				// Projects for the chosen customer are fetched with type 199 and offered in the
				// same search screen, and that result returns as a project search.
				projectList = db.getCategories(theValue, 199);
				if (projectList.count()>0){
					RowList newList = projectList.projectFields("categoryCode", "categoryName", "Key", "Value",new String[] {"categoryIcon"}, new String[] {"Icon"});
					newList = sortByValue(newList, 100);
					for (int i=0; i<newList.toArray().length; i++) {
						newList.updateValueIfPresent(i, "Icon", newList.getValue(i, "Icon").replace(".png","").replace("-","_").toLowerCase());
					}
					Intent callSearchKvtActivity = new Intent(getApplicationContext(), ViewKvpTableActivityWithSearch.class);
					callSearchKvtActivity.putStringArrayListExtra("DataSourceOriginal", newList.toMapList());
					callSearchKvtActivity.putExtra("setTitle", "MyPayRoll - "+getResources().getString(R.string.view_travel_select_project_message));
					callSearchKvtActivity.putExtra("Key", projectCode);
					callSearchKvtActivity.putExtra("OnSelectReturnField", "Key");
					callSearchKvtActivity.putExtra("CellName", 30);
					callSearchKvtActivity.putExtra("SearchOnFields", "Key|Value");
					callSearchKvtActivity.putExtra("SearchType", 100);
					startActivityForResult(callSearchKvtActivity, TRAVEL_MAIN_SEARCH_PROJECT_REQUEST);
				}
			}
		}
		// Expenses OK Pressed
		if (requestCode == TRAVEL_MAIN_NEW_EXPENSE_ADD_REQUEST || requestCode == TRAVEL_MAIN_NEW_EXPENSE_EDIT_REQUEST || 
				requestCode == TRAVEL_MAIN_NEW_TIME_ADD_REQUEST || requestCode == TRAVEL_MAIN_NEW_TIME_EDIT_REQUEST || 
				requestCode == TRAVEL_MAIN_NEW_KM_ADD_REQUEST || requestCode == TRAVEL_MAIN_NEW_KM_EDIT_REQUEST){
			// A cancelled form leaves both the list and the selection unchanged.
			if (resultCode == Activity.RESULT_OK) {
				reloadEntries();
				adapter.clearSelection();
			}
		}
	}
	@Override
	public boolean onContextItemSelected(MenuItem aItem) {
		// Item ids match onCreateContextMenu: 0 edits, 1 deletes and 2 cancels, each acting on the
		// row selected by the long press.
		switch (aItem.getItemId()) {
		case 0:
			final int n = adapter.getSelectedPosition();
			openEntry(n);
			break;
		case 1:
			// Entries with a non-empty stampServer cannot be deleted; an alert is shown instead.
			if (adapter.getItem(adapter.getSelectedPosition()).getString("stampServer").equals("")) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getResources().getString(R.string.app_alert_pay_sure_question)).setCancelable(false)
				.setPositiveButton(getResources().getString(R.string.app_button_yes_label),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// The position is read again when Yes is pressed, so it targets whatever
						// row is selected at that moment.
						final int n = adapter.getSelectedPosition();
						if (n > -1) {
							ParamMap obj = adapter.getItem(n);
							if (obj.hasValue("expenseCode")) {
								DbAdapter db = new DbAdapter(context);
								// The list is reloaded straight after deletion so the removed row
								// disappears.
								db.deleteExpense(obj.getNumberString("expenseCode"), true);
								reloadEntries();
								adapter.clearSelection();
							}
						}
						dialog.cancel();
					}
				}).setNegativeButton(getResources().getString(R.string.app_button_no_label), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				AlertDialog alertDialog = builder.create();
				alertDialog.show();
			} else {
				AlertUtils.showAlert(context, getResources().getString(R.string.app_alert_unable_label), getResources().getString(R.string.app_alert_in_stamp_message));
			}
			break;
		case 2:
			break;
		}
		return true;
	}

	@Override
	public void onContextMenuClosed(Menu menu) {
		super.onContextMenuClosed(menu);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Config must be parsed before the button visibility checks, and context must be set
		// before selectProject, because both are read there.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_travel_main);
		setTitle("MyPayRoll - MyTravel");
		Bundle bundle = this.getIntent().getExtras();
		if (bundle!=null){
			if (bundle.containsKey("ConfigParams"))	parseConfig(bundle.getString("ConfigParams"));
			if (bundle.containsKey("AuxData1")) auxData1=bundle.getString("AuxData1");
			if (bundle.containsKey("AuxData2")) auxData2=bundle.getString("AuxData2");
		}
		// ------------------------------------------------------------------------------------------------
		context = this;
		resources = this.getResources();
		// Initializzo i Buttons
		projectButton = (Button)findViewById(R.id.projectButton);
		projectButton.setOnClickListener(new ButtonClickListener());
		timeButton = (Button)findViewById(R.id.timeButton);
		timeButton.setOnClickListener(new ButtonClickListener());
		expensesButton = (Button)findViewById(R.id.expensesButton);
		expensesButton.setOnClickListener(new ButtonClickListener());
		kmButton = (Button)findViewById(R.id.kmButton);
		kmButton.setOnClickListener(new ButtonClickListener());
		syncButton = (ImageButton)findViewById(R.id.syncButton);
		syncButton.setOnClickListener(new ButtonClickListener());

		// Hidden buttons use INVISIBLE, so they keep their space in the layout.
		expensesButton.setVisibility(config.getString("Button.Expenses.Hide").equals("True") ? View.INVISIBLE : View.VISIBLE );
		kmButton.setVisibility(config.getString("Button.Km.Hide").equals("True") ? View.INVISIBLE : View.VISIBLE );
		timeButton.setVisibility(config.getString("Button.Time.Hide").equals("True") ? View.INVISIBLE : View.VISIBLE );
		// Seleziono il progetto
		selectProject("101");
		reloadEntries();
		// The adapter is created after the first reload, which the firstLoad flag allows for, and
		// is then filled by grouping entries on entryDate.
		adapter = new EntryAdapter();
		adapter.setSelectionEnabled(true);
		adapter.replaceFilteredItems(entries, "entryDate");
		setListAdapter(adapter);
		listView = getListView();
		listView.setTextFilterEnabled(true);
		// Click Listener
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				ViewHolder holder = new ViewHolder();
				// Header rows have clickable set to false, so taps on them are ignored.
				holder = (ViewHolder) view.getTag();
				if (holder.clickable) {
					if (adapter.isSelectionEnabled()) {
						// getView reads the selectedPosition field while the context menu reads
						// getSelectedPosition, so both are set.
						adapter.selectedPosition = pos;
						adapter.setSelectedPosition(pos);
					}
					onEntryClicked(pos);
				}
			}
		});
		// Long click listener
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
				ViewHolder holder = new ViewHolder();
				holder = (ViewHolder) view.getTag();
				if (holder.clickable) {
					if (adapter.isSelectionEnabled()) {
						adapter.selectedPosition = pos;
						adapter.setSelectedPosition(pos);
					}
					// The list is registered before each openContextMenu call; returning true
					// consumes the long press so no click follows it.
					registerForContextMenu(listView);
					openContextMenu(listView);
				}
				return true;
			}
		});
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle("MyPayRoll");
		// Ids 0, 1 and 2 are the ones onContextItemSelected switches on.
		menu.add(0, 0, 1, getResources().getString(R.string.app_alert_edit_label));
		menu.add(0, 1, 2, getResources().getString(R.string.app_alert_delete_label));
		menu.add(0, 2, 3, getResources().getString(R.string.app_alert_cancel_label));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuItem item;
		// Id 2 is handled in onOptionsItemSelected as a sync whose result returns as
		// TRAVEL_MAIN_SYNC_REQUEST.
		item = menu.add(0, 2, 3, getResources().getString(R.string.view_main_menu_sync_parameters));
		item.setIcon(R.drawable.os_up);
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem aItem) {
		switch (aItem.getItemId()) {
		case 0:
			startActivity(new Intent(getApplicationContext(), ViewTravelSyncActivity.class));
			break;
		case 2:
			Intent intent = new Intent(getApplicationContext(), ViewTravelSyncActivity.class);
			startActivityForResult(intent, TRAVEL_MAIN_SYNC_REQUEST);
			break;
		}
		return false;
	}

	@Override
	public void onOptionsMenuClosed(Menu menu) {
		super.onOptionsMenuClosed(menu);
		// Closing the options menu also clears any row highlight.
		editingItem = false;
		adapter.clearSelection();
	}

	@Override
	public void onResume() {
		// Session expiry is checked before the session is restored below.
		AppSettings.checkSessionExpired();
		super.onResume();
		// 1) Controllo se ho una sessione attiva.
		if (!LoginPrefs.restoreSession(this)){
			startActivityForResult(new Intent(this, ViewLoginActivity.class), TRAVEL_MAIN_REG_REQUEST);
		} else{
			// Entries load here only while the list is empty; after a form closes, the reload
			// comes from onActivityResult instead.
			if (entries.isEmpty() ? true : false){
				checkLoginAndLoad();
			}
		}
	}

	/**
	 * editingItem is set only after the edit form has been launched.
	 */
	public void onEntryClicked(int n) {
		openEntry(n);
		editingItem = true;
	}

}
