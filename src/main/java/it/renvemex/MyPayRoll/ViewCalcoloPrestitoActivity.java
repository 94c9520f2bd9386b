/*
 * Implements an Android list screen that computes a loan: its nominal rate, its effective rate and
 * its instalment, followed by an amortisation table. ImpostaValori builds the input rows from
 * string resources. leggiValori reads them by fixed index. calcola derives the rates and
 * instalment, and Triangola searches the effective rate. aggiornaRisultati writes the results back
 * into the same rows. nAggiorna then merges the input rows and the popolaDettagli table into
 * groupList for ItemAdapter. An edit goes from a list click to showDlg, then nValueUpdate, then
 * updatevalue, and recomputes everything; the dialog reads its values through the shared
 * currentItem fields.
 */
package it.renvemex.MyPayRoll;

import app.data.request.AlertUtils;
import app.data.request.AppSettings;
import app.data.request.AppUtils;
import app.data.request.LoginPrefs;
import app.data.request.ParamMap;
import app.data.request.RowList;
import app.data.request.SelectableListAdapter;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class ViewCalcoloPrestitoActivity extends ListActivity {

	// =====================================================
	// VARIABILI PRINCIPALI
	// =====================================================

	public static class ViewHolder {
		/**
		 * Row data bound to this view by getView; showDlg reads its Editable, Value and range
		 * fields again through the adapter.
		 */
		public ParamMap row;
		/**
		 * Set to true only for type 2 rows whose Editable field is "true"; the list click listener
		 * opens the edit dialog only when this flag is set.
		 */
		public boolean editable;
		public int viewType;
		public TextView titleView, valueView, column3View, column4View, column5View;
		public ImageView iconView;
		public String note1 = "";
		public String note2 = "";
		public String note3 = "";
		public String note4 = "";
		public String note5 = "";
	}

	private Context context;
	Resources resources;
	/**
	 * Created in onCreate after ImpostaValori, so the calcola call made during setup does not
	 * touch it.
	 */
	private ItemAdapter m_adapter;

	/**
	 * These fields are captured by showDlg so that the dialog's Ok listener, which runs later, can
	 * pass them to nValueUpdate.
	 */
	private String currentItemTitle;
	private int currentItemIndex;
	private String currentItemValue;
	private String currentItemDecimals;
	private String currentItemRangeMin;
	private String currentItemRangeMax;

	/**
	 * Rebuilt by nAggiorna as the input rows followed by the table rows. It stays empty after
	 * onCreate, which makes onResume run the first nAggiorna.
	 */
	private RowList groupList = new RowList();

	/**
	 * The ten input and result rows. Their index order is fixed: leggiValori reads indices 0 to 6
	 * and aggiornaRisultati writes indices 4, 7, 8 and 9.
	 */
	private RowList itemList = new RowList();
	/**
	 * One heading row plus one row per period, filled by popolaDettagli.
	 */
	private RowList dettagli = new RowList();

	private ParamMap mMap = new ParamMap();

	// ==== INPUT ====
	private double numperiods;
	/**
	 * Read from row 1. It is the starting residual debt in the table and the principal used to
	 * compute rata.
	 */
	private double valperiod;
	/**
	 * Read from row 2 as a percentage and divided by 100, so 5 becomes 0.05.
	 */
	private double annualrate;
	/**
	 * Read from row 3 as the number of payments per year, and used as the root in the per-period
	 * rate.
	 */
	private double nperiod;
	/**
	 * Read from row 4 and used as the number of table rows. aggiornaRisultati overwrites row 4
	 * with the computed payment count only after this value has been read.
	 */
	private double amount;
	/**
	 * Read from row 5 and subtracted only from prestito, the target that Triangola matches.
	 */
	private double prepay;
	/**
	 * Read from row 6 and added to every instalment before the effective rate is searched.
	 */
	private double costs;

	// ==== CALCOLO ===
	private double balloon;
	/**
	 * Net amount received, valperiod minus prepay. The effective-rate search balances this against
	 * the present value of ratatotale.
	 */
	private double prestito;

	/**
	 * Per-period rate equivalent to annualrate compounded nperiod times a year.
	 */
	private double intperperiodo;
	private double intannuo;
	private double presval;

	/**
	 * Instalment before costs. popolaDettagli splits it into its interest and capital parts.
	 */
	private double rata;
	private double ratatotale;

	// ==== TASSO EFFETTIVO ====
	private double effrate;
	/**
	 * Per-period rate equivalent to the candidate effective rate being tested.
	 */
	private double effintperiodo;
	private double effpresval;
	private double err;

	// ==========================================================
	// Service Routines
	// ==========================================================
	private void calcola() {
		// Values are re-read from itemList on every call, so an edit stored by updatevalue takes
		// effect on the next calcola.
		leggiValori();
		// For example, annualrate 0.05 and nperiod 12 give 1.05^(1/12) - 1, about 0.004074.
		intperperiodo = Math.pow(annualrate + 1.0, 1.0 / nperiod) - 1.0;
		// Continuing that example, 12 × 0.004074 gives about 0.04889, which aggiornaRisultati
		// shows as about 4.89.
		intannuo = nperiod * intperperiodo;
		// numperiods / 12 is the exponent applied to the annual factor. With a zero rate both the
		// numerator and intannuo are 0, so double arithmetic makes presval, and then rata, NaN.
		presval = (1.0 - Math.pow(1.0 / (annualrate + 1.0), numperiods / 12.0)) / intannuo;
		// The input from row 5 is deducted here, so the effective rate also covers money not
		// received at the start.
		prestito = valperiod - prepay;
		// Principal divided by payments per year and by presval, which is the annuity factor per
		// unit of annual rate.
		rata = valperiod / nperiod / presval;
		ratatotale = costs + rata;
		// Searches between 0.001% and 100% in 50 steps per level, for at most 10 levels of
		// narrowing.
		Triangola(0.00001, 1.0, 50.0, 10.0);
		aggiornaRisultati();
	}

	/**
	 * Rebuilds dettagli from the rates computed by the last calcola, so nAggiorna calls it only
	 * after calcola.
	 */
	private void popolaDettagli() {
		double debitoresiduo = valperiod;
		double ratacorrente = rata;

		dettagli.clear();
		// The first row carries the "Header" key, which getItemViewType checks to render it as a
		// heading.
		String Header = resources.getString(R.string.calcolo_prestito_col_debito).toString();
		String col1 = getResources().getString(R.string.calcolo_prestito_col_interessi).toString();
		String col2 = getResources().getString(R.string.calcolo_prestito_col_capitale).toString();
		String col3 = getResources().getString(R.string.calcolo_prestito_col_rata).toString();
		String col4 = getResources().getString(R.string.calcolo_prestito_col_residuo).toString();
		String col5 = getResources().getString(R.string.calcolo_prestito_col_interessi_totali).toString();
		String col6 = getResources().getString(R.string.calcolo_prestito_col_capitale_totale).toString();
		// Compute rows
		ParamMap r = new ParamMap();
		r.putPairsReversed("9", "Group", "True", //
				"Header", Header, //
				"b", col1, //
				"c", col2, //
				"d", col3, //
				"e", col4, //
				"f", col5, //
				"g", col6, //
		"i");
		dettagli.add(r);

		NumberFormat formatter = new DecimalFormat("#,###,###");
		double quintototale = 0;
		double capitaletotale = 0;

		// Produces one row for each period up to amount; with amount 0 or less, only the heading
		// row is left.
		for (int f = 1; f <= amount; f++) {
			// For example, a debt of 10000 at 0.004074 gives interest 40.74. With rata 188.5 the
			// capital part is 147.76, and the new debt becomes 9852.24.
			double interessiperiodo = intperperiodo * debitoresiduo;
			double rataperiodo = rata - interessiperiodo;
			double nuovodebito = debitoresiduo - rataperiodo;
			quintototale = quintototale + interessiperiodo;
			capitaletotale = capitaletotale + rataperiodo;

			r = new ParamMap();
			r.putPairsReversed("9", "Group", formatter.format(debitoresiduo), //
					"b", formatter.format(interessiperiodo), //
					"c", formatter.format(rataperiodo), //
					"d", formatter.format(ratacorrente), //
					"e", formatter.format(nuovodebito), //
					"f", formatter.format(quintototale), //
					"g", formatter.format(capitaletotale), //
			"i");
			// add row
			dettagli.add(r);
			// Each period starts from the previous period's closing debt. The instalment stays
			// fixed, so the interest part shrinks and the capital part grows.
			debitoresiduo = nuovodebito;
		}
	}

	/**
	 * Index order here must match the row order built by ImpostaValori.
	 */
	private void leggiValori() {
		numperiods = getvalue(0);
		valperiod = getvalue(1);
		annualrate = getvalue(2) / 100.0;
		nperiod = getvalue(3);
		amount = getvalue(4);
		prepay = getvalue(5);
		costs = getvalue(6);
		balloon = 0.0;
	}

	// Searches the effective rate: scans the interval in steps, then narrows it
	// around the sign change of the error; otherwise takes the interval midpoint.
	private void Triangola(double min, double max, double steps, double depth) {
		if (depth > 0.0) {
			// The first level has a step of about 0.02. Each recursion narrows the range to the
			// two rates that bracket the sign change.
			double step = (max - min) / steps;
			int maxfrm = 0;
			double x = min;
			double maxerrore = -999999.0;
			double minerrore = 999999.0;
			double negrate = x;
			double posrate = max;
			int minfrm = 0;
			// Tests each candidate rate. The fields effrate, effintperiodo and effpresval keep the
			// last value tested.
			for (; x <= max; x += step) {
				effrate = x;
				effintperiodo = Math.pow(x + 1.0, 1.0 / nperiod) - 1.0;
				effpresval = (1.0 - Math.pow(1.0 / (effrate + 1.0), numperiods / 12.0)) / effrate;
				// This expression reduces to prestito minus ratatotale × (1 - (1+i)^-N) / i, where
				// i is effintperiodo and N is the total number of payments. With positive
				// instalments the error rises as the rate rises.
				double errore = prestito - ratatotale * effpresval * effrate / (effintperiodo * nperiod) * nperiod;
				err = errore;
				// An exact hit stops the search with the effective-rate fields holding this rate.
				if (errore == 0.0) {
					return;
				}
				// Tracks the negative error nearest zero and the positive error nearest zero, each
				// with the rate that produced it.
				if (errore < 0.0) {
					if (errore > maxerrore) {
						maxerrore = errore;
						maxfrm = 1;
						negrate = effrate;
					}
				} else if (errore < minerrore) {
					minerrore = errore;
					minfrm = 1;
					posrate = effrate;
				}
			}
			// Narrows only when both signs were seen. Otherwise it falls through to the midpoint,
			// so a rate above 100% ends as 0.5, shown as 50.00.
			if ((maxfrm != 0) && (minfrm != 0)) {
				// Continue calculations
				Triangola(negrate, posrate, steps, depth - 1.0);
				return;
			}
		}
		// Force calculations
		effrate = (max + min) / 2.0;
		// Recomputes the fields for the midpoint, so they agree with effrate whichever way the
		// search ended.
		effintperiodo = Math.pow(effrate + 1.0, 1.0 / nperiod) - 1.0;
		effpresval = (1.0 - Math.pow(1.0 / (effrate + 1.0), numperiods / 12.0)) / effrate;
		err = prestito - ratatotale * effpresval * effrate / (effintperiodo * nperiod) * nperiod;
	}

	/**
	 * Returns the numeric Value of item row i, or 0 when the value is missing or cannot be parsed.
	 */
	private double getvalue(int i) {
		ParamMap row = (ParamMap) itemList.get(i);
		double xdouble = 0;

		try {
			String tNum = row.getNumberString("Value").toString();
			// Removes every comma, so "10,000" parses as 10000.
			tNum = tNum.replace(',', 'c');
			tNum = tNum.replaceAll("c", "");
			xdouble = Double.parseDouble(tNum);
		} catch (Exception e) {
		}
		return xdouble;
	}

	// ==== SET DATA =================================
	private void ImpostaValori() {
		// Builds itemList afresh, so calling this again does not duplicate rows.
		itemList.clear();
		// Initialize headers
		RowList h = new RowList();
		h.add("Group");
		h.add("GroupTitle");
		h.add("Title");
		h.add("Type");
		h.add("Editable");
		h.add("Decimals");
		h.add("Format");
		h.add("RangeMin");
		h.add("RangeMax");
		h.add("Value");

		// get script
		String str = resources.getString(R.string.calcolo_prestito_row_durata).toString();
		// Each resource holds one row's ten fields separated by "|". The backslashes escape the
		// pipe, because split takes a regular expression.
		String[] newArray = str.split("\\|");

		// build row
		ParamMap row = new ParamMap();
		// Later code reads these fields by name: Title, Value, Editable, Decimals, RangeMin and
		// RangeMax.
		row.putArrays(newArray, "Group|GroupTitle|Title|Type|Editable|Decimals|Format|RangeMin|RangeMax|Value".split("\\|"));

		// add row
		itemList.add(row);

		str = resources.getString(R.string.calcolo_prestito_row_importo).toString();
		newArray = str.split("\\|");
		// build row
		ParamMap row2 = new ParamMap();
		row2.putArrays(newArray, "Group|GroupTitle|Title|Type|Editable|Decimals|Format|RangeMin|RangeMax|Value".split("\\|"));
		// add row
		itemList.add(row2);

		str = resources.getString(R.string.calcolo_prestito_row_tasso).toString();
		newArray = str.split("\\|");
		// build row
		ParamMap row3 = new ParamMap();
		row3.putArrays(newArray, "Group|GroupTitle|Title|Type|Editable|Decimals|Format|RangeMin|RangeMax|Value".split("\\|"));
		// add row
		itemList.add(row3);

		str = resources.getString(R.string.calcolo_prestito_row_rate_anno).toString();
		newArray = str.split("\\|");
		// build row
		ParamMap row4 = new ParamMap();
		row4.putArrays(newArray, "Group|GroupTitle|Title|Type|Editable|Decimals|Format|RangeMin|RangeMax|Value".split("\\|"));
		// add row
		itemList.add(row4);

		str = resources.getString(R.string.calcolo_prestito_row_numero_rate).toString();
		newArray = str.split("\\|");
		// build row
		ParamMap row5 = new ParamMap();
		row5.putArrays(newArray, "Group|GroupTitle|Title|Type|Editable|Decimals|Format|RangeMin|RangeMax|Value".split("\\|"));
		// add row
		itemList.add(row5);

		str = resources.getString(R.string.calcolo_prestito_row_spese_iniziali).toString();
		newArray = str.split("\\|");
		// build row
		ParamMap row6 = new ParamMap();
		row6.putArrays(newArray, "Group|GroupTitle|Title|Type|Editable|Decimals|Format|RangeMin|RangeMax|Value".split("\\|"));
		// add row
		itemList.add(row6);

		str = resources.getString(R.string.calcolo_prestito_row_spese_rata).toString();
		newArray = str.split("\\|");
		// build row
		ParamMap row7 = new ParamMap();
		row7.putArrays(newArray, "Group|GroupTitle|Title|Type|Editable|Decimals|Format|RangeMin|RangeMax|Value".split("\\|"));
		// add row
		itemList.add(row7);

		str = resources.getString(R.string.calcolo_prestito_row_tan).toString();
		newArray = str.split("\\|");
		// build row
		ParamMap row8 = new ParamMap();
		row8.putArrays(newArray, "Group|GroupTitle|Title|Type|Editable|Decimals|Format|RangeMin|RangeMax|Value".split("\\|"));
		// add row
		itemList.add(row8);

		str = resources.getString(R.string.calcolo_prestito_row_taeg).toString();
		newArray = str.split("\\|");
		// build row
		ParamMap row9 = new ParamMap();
		row9.putArrays(newArray, "Group|GroupTitle|Title|Type|Editable|Decimals|Format|RangeMin|RangeMax|Value".split("\\|"));
		// add row
		itemList.add(row9);

		str = resources.getString(R.string.calcolo_prestito_row_rata).toString();
		newArray = str.split("\\|");
		// build row
		ParamMap row10 = new ParamMap();
		row10.putArrays(newArray, "Group|GroupTitle|Title|Type|Editable|Decimals|Format|RangeMin|RangeMax|Value".split("\\|"));
		// add row
		itemList.add(row10);

		// Computes once so that rows 4, 7, 8 and 9 hold results before the first display.
		mMap.clear();
		calcola();
	}

	/**
	 * Without a restored session it only opens the login screen, and the data is refreshed later
	 * by onResume.
	 */
	private void nAggiorna() {
		// Restore preferences
		if (!LoginPrefs.restoreSession(context)) {
			Intent myIntent = new Intent(this, ViewLoginActivity.class);
			startActivityForResult(myIntent, 1000);
		} else {
			// ==== CALCOLA ====
			calcola();

			// Input rows come first and table rows after them; getItemViewType relies on these
			// list positions.
			groupList.clear();
			groupList.addRecordList(itemList);
			// ==== POPOLA DETTAGLI ====
			popolaDettagli();
			// Table rows depend on amount, which was read by the calcola call just above.
			groupList.addRecordList(dettagli);
			// REFRESH DATA
			m_adapter.replaceFilteredItems(groupList, "Group");
			m_adapter.refresh();
		}
	}

	// ==== ROUTINES =====

	private void updatevalue(String value, String format, int index) {
		try {
			// Format "0" to "5" adds that many decimals. Any other format keeps the whole-number
			// pattern.
			String pat = "#,###,###";
			if ("0".equals(format)) {
				pat = pat + "";
			}
			if ("1".equals(format)) {
				pat = pat + ".0";
			}
			if ("2".equals(format)) {
				pat = pat + ".00";
			}
			if ("3".equals(format)) {
				pat = pat + ".000";
			}
			if ("4".equals(format)) {
				pat = pat + ".0000";
			}
			if ("5".equals(format)) {
				pat = pat + ".00000";
			}

			String val = value;
			// A blank entry is stored as 0.
			if ("".equals(value.trim())) {
				val = "0";
			}
			double xdouble = Double.parseDouble(val);
			DecimalFormat formatter = new DecimalFormat(pat);
			String tmpString = formatter.format(xdouble);
			// Handle Locale
			String lg = AppUtils.getLanguageCode();
			if (!(lg.toLowerCase()).equals("en")) {
				// ===Translate comma character==
				tmpString = tmpString.replace(',', 'c');
				tmpString = tmpString.replace('.', ',');
				tmpString = tmpString.replace('c', '.');
				// ===End Translation===
			}
			itemList.updateValueIfPresent(index, "Value", tmpString);

			nAggiorna();

		} catch (Exception e) {
		}
	}

	/**
	 * Writes the computed results into rows 7, 8, 9 and 4, as text without locale swapping.
	 */
	private void aggiornaRisultati() {
		NumberFormat df2 = new DecimalFormat("#,###,###.00");
		NumberFormat formatter = new DecimalFormat("#,###,###");
		String tmpString1 = df2.format(intannuo * 100.0);
		itemList.updateValueIfPresent(7, "Value", tmpString1);
		String tmpString2 = df2.format(effrate * 100.0);
		itemList.updateValueIfPresent(8, "Value", tmpString2);
		String tmpString3 = df2.format(rata);
		itemList.updateValueIfPresent(9, "Value", tmpString3);
		// Total number of payments. For example, 60 with 12 per year gives 60.
		String tmpString4 = formatter.format(numperiods * nperiod / 12.0);
		itemList.updateValueIfPresent(4, "Value", tmpString4);
	}

	/**
	 * Any exception, such as non-numeric input or bounds, is swallowed, so nothing is stored and
	 * no message is shown.
	 */
	private void nValueUpdate(String value, String setdecimals, int index, String rmin, String rmax, String title) {
		try {
			double xdouble;
			String val = value;
			if ("".equals(value.trim())) {
				val = "0";
			}
			xdouble = Double.parseDouble(val);

			double min = Double.parseDouble(rmin);
			double max = Double.parseDouble(rmax);
			// Both bounds are inclusive.
			if ((xdouble >= min) && (xdouble <= max)) {
				// Maps list positions to item rows. For example, position 3 updates row 2 and
				// position 8 updates row 6.
				if (((index >= 1) && (index <= 6))) {
					updatevalue(value.toString(), setdecimals, index - 1);
				}
				if (((index >= 7) && (index <= 9))) {
					updatevalue(value.toString(), setdecimals, index - 2);
				}
				// Recomputes again after updatevalue's own refresh. This second calcola reads the
				// row 4 value that the first one wrote, so amount reflects the latest inputs.
				nAggiorna();
			} else {
				// The message's #1# and #2# markers are replaced by the bounds, and the row title
				// is put in front.
				String str = getResources().getString(R.string.calcolo_prestito_range_message).toString();
				str = str.replaceAll("#1#", rmin);
				str = str.replaceAll("#2#", rmax);
				str = title + " " + str;

				AlertUtils.show(context, "MyPayRoll", str);

			}
		} catch (Exception e) {
		}
	}

	/**
	 * row is a list position and is later passed to nValueUpdate as its index.
	 */
	public void showDlg(final int row) {
		String test = "";
		ParamMap item = m_adapter.getItem(row);

		test = item.getString("Editable");
		// Rows whose Editable field is not "true" open no dialog.
		if ("true".equals(test.toLowerCase())) {

			currentItemTitle = item.getString("Title");
			currentItemValue = item.getString("Value");
			// Removes grouping commas so that Double.parseDouble can read the text back after
			// editing.
			currentItemValue = currentItemValue.replace(',', 'c');
			currentItemValue = currentItemValue.replaceAll("c", "");
			currentItemRangeMin = item.getString("RangeMin");
			currentItemRangeMax = item.getString("RangeMax");

			currentItemDecimals = item.getString("Decimals");
			currentItemIndex = row;
			// OnlyInteger
			if ("0".equals(currentItemDecimals)) {
				// For whole-number rows, dots are removed as well.
				currentItemValue = currentItemValue.replace('.', 'c');
				currentItemValue = currentItemValue.replaceAll("c", "");
			}

			final EditText input = new EditText(context);
			input.setText(currentItemValue);
			input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			// Ok sends the edited text through the range check. Cancel leaves every row unchanged.
			new AlertDialog.Builder(context).setTitle("MyPayRoll").setMessage(currentItemTitle).setView(input).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					nValueUpdate(input.getText().toString(), currentItemDecimals, currentItemIndex, currentItemRangeMin, currentItemRangeMax, currentItemTitle);
				}
			}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					// Canceled.
				}
			}).show();

		} // End If Editable
	}

	// =====================================
	// HANDLE ACTIVITY RESULT
	// =====================================
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Login results are not handled here; onResume refreshes the data when the screen returns.
		super.onActivityResult(requestCode, resultCode, data);
	}

	// =========================
	// INITIALIZE
	// =========================
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calcolo_prestito);
		setTitle("MyPayRoll - " + getResources().getString(R.string.calcolo_prestito_title));

		// ====Initialize globals=====
		context = this;
		// Must be set before ImpostaValori, which reads its row definitions from resources.
		resources = getResources();

		// Fills only itemList, so groupList is still empty when the adapter is attached.
		ImpostaValori();

		m_adapter = new ItemAdapter();
		m_adapter.replaceItems(groupList);
		setListAdapter(m_adapter);
		ListView lv = getListView();
		lv.setTextFilterEnabled(true);

		// SETTINGS reaction:
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View v, int position, long id) {
				// The tag was set in getView, so it holds the flags from the row's last binding.
				ViewHolder holder = new ViewHolder();
				holder = (ViewHolder) v.getTag();
				if (holder.editable) {
					showDlg(position);
				}
			}
		});

	}

	// =========================
	// Destroy Handler
	// =========================
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	// =========================
	// EVENT HANLDERS
	// =========================
	@Override
	public void onResume() {
		// Timeout Handler
		AppSettings.checkSessionExpired();

		super.onResume();
		// Restore preferences
		if (!LoginPrefs.restoreSession(this)) {
			Intent myIntent = new Intent(this, ViewLoginActivity.class);
			startActivityForResult(myIntent, 1000);
		} else {
			// Check if document loaded
			if (groupList.isEmpty()) {
				// Runs on the first resume and after returning from login, because only nAggiorna
				// fills groupList.
				nAggiorna();
			}
		}
	}

	// ==========================
	// Inner ArrayAdapter Class
	// ==========================
	private class ItemAdapter extends SelectableListAdapter {

		/**
		 * Used to inflate one of five row layouts, chosen by view type.
		 */
		private LayoutInflater mInflater;

		/**
		 * getSystemService resolves through the enclosing activity.
		 */
		public ItemAdapter() {
			super();
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getViewTypeCount() {
			// Matches the type values 0 to 5 returned by getItemViewType, so the list recycles
			// each view only for rows of the same type.
			int count = 6;
			return count;
		}

		@Override
		public int getItemViewType(int pos) {
			// When the adapter is not filtered, every row uses the table-row layout.
			int retvalue = 1;
			if (isFiltered()) {
				ParamMap item = getItem(pos);
				// The position checks run in order. A group header at position 12 or later falls
				// through to the later checks.
				if ((item.containsKey(RowList.groupHeaderKey)) && (pos < 12)) {
					retvalue = 5;
				} else {
					// Positions 1 to 8 use the editable-item layout, positions 9 to 12 the
					// read-only layout, and position 13 a blank heading.
					if ((pos >= 1) && (pos <= 8)) {
						retvalue = 2;
					} else {
						if ((pos >= 9) && (pos <= 12)) {
							retvalue = 3;
						} else {
							if (pos == 13) {
								retvalue = 4;
							} else {
								if (item.containsKey("Header")) {
									retvalue = 0;
								} else {
									retvalue = 1;
								}

							}
						}
					}
				}
			} else {
				retvalue = 1;
			}
			return retvalue;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);
			ViewHolder holder;
			ParamMap item = getItem(position);
			// A new view is inflated only when there is none to recycle. Its holder is created for
			// that view's type.
			if (convertView == null) {
				holder = new ViewHolder();
				switch (type) {
					case 1: // dettagliItem
						convertView = mInflater.inflate(R.layout.calcolo_prestito_dettagli_item, null);
						holder.titleView = (TextView) convertView.findViewById(R.id.cp_dettagli_col1);
						holder.valueView = (TextView) convertView.findViewById(R.id.cp_dettagli_col2);
						holder.column3View = (TextView) convertView.findViewById(R.id.cp_dettagli_col3);
						holder.column4View = (TextView) convertView.findViewById(R.id.cp_dettagli_col4);
						holder.column5View = (TextView) convertView.findViewById(R.id.cp_dettagli_col5);
						break;
					case 0: // dettagliIntestazione
					case 4: // dettagliIntestazioneTmp
						convertView = mInflater.inflate(R.layout.calcolo_prestito_intestazione, null);
						holder.titleView = (TextView) convertView.findViewById(R.id.cp_intestazione_col1);
						holder.valueView = (TextView) convertView.findViewById(R.id.cp_intestazione_col2);
						holder.column3View = (TextView) convertView.findViewById(R.id.cp_intestazione_col3);
						holder.column4View = (TextView) convertView.findViewById(R.id.cp_intestazione_col4);
						holder.column5View = (TextView) convertView.findViewById(R.id.cp_intestazione_col5);
						break;
					case 2: // posizioniItem
						convertView = mInflater.inflate(R.layout.calcolo_prestito_posizioni_item, null);
						holder.titleView = (TextView) convertView.findViewById(R.id.cp_posizioni_title);
						holder.valueView = (TextView) convertView.findViewById(R.id.cp_posizioni_value);
						holder.iconView = (ImageView) convertView.findViewById(R.id.cp_posizioni_icon);
						break;
					case 3: // righeItem
						convertView = mInflater.inflate(R.layout.calcolo_prestito_righe_item, null);
						holder.titleView = (TextView) convertView.findViewById(R.id.cp_righe_title);
						holder.valueView = (TextView) convertView.findViewById(R.id.cp_righe_value);
						break;
					case 5: // Group Header
						convertView = mInflater.inflate(R.layout.list_group_header, null);
						// The top padding is set only when the view is created; a recycled header
						// keeps the padding it was given then.
						if (position != 0) {
							convertView.setPadding(0, 50, 0, 0);
						}
						holder.titleView = (TextView) convertView.findViewById(R.id.description);
						break;
				}
				// The click listener reads the holder back through this tag.
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.row = item;
			holder.viewType = type;
			switch (type) {
				case 5: // Group header

					holder.titleView.setText("  " + item.getString("GroupTitle"));
					holder.editable = false;
					break;
				case 1: // dettagliItem
					// Numbers the table rows from their list position. For example, position 15
					// shows 1.
					int line = position - 14;
					holder.titleView.setText(Integer.toString(line));
					holder.valueView.setText(item.getString("b"));
					holder.column3View.setText(item.getString("c"));
					holder.column4View.setText(item.getString("d"));
					holder.column5View.setText(item.getString("f"));
					break;
				case 0: // dettagliIntestazione

					holder.titleView.setText("");
					holder.valueView.setText(item.getString("b"));
					holder.column3View.setText(item.getString("c"));
					holder.column4View.setText(item.getString("d"));
					holder.column5View.setText(item.getString("f"));

					break;
				case 4: // dettagliIntestazioneTmp
					holder.titleView.setText("");
					holder.valueView.setText("");
					holder.column3View.setText("");
					holder.column4View.setText("");
					holder.column5View.setText("");
					break;

				case 2: // posizioniItem

					holder.titleView.setText(item.getString("Title"));
					holder.valueView.setText(item.getString("Value"));
					String test = item.getString("Editable");
					if ("true".equals(test.toLowerCase())) {
						holder.editable = true;

						// The drawable is looked up by name within this app's package.
						holder.iconView.setImageResource(getResources().getIdentifier("icon_accessory_disclosure_on", "drawable", "it.renvemex.MyPayRoll"));

					} else {
						holder.editable = false;

						holder.iconView.setImageResource(getResources().getIdentifier("icon_accessory_disclosure_off", "drawable", "it.renvemex.MyPayRoll"));

					}
					break;

				case 3: // righeItem

					holder.titleView.setText(item.getString("Title"));
					holder.valueView.setText(item.getString("Value"));
					holder.editable = false;
					break;

			}

			return convertView;
		}

	}

}
