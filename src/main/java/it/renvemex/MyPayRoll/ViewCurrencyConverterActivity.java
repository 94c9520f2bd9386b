/*
 * Converts an amount between two currencies using exchange rates downloaded from the server, with
 * EUR as the base that has no rate row of its own. On resume, once the session is restored and no
 * rows are held yet, requestCurrencies sends request 460. A good reply goes through
 * responseHandler to parseResponse, which stores the rows and the date and calls updateConversion.
 * The from and to buttons open a picker whose choice comes back through onActivityResult, keyed by
 * the button id, while swap and convert recompute at once. fromCurrency, toCurrency and
 * currencyItems are the state that every recomputation reads.
 */
package it.renvemex.MyPayRoll;

import app.data.request.AlertUtils;
import app.data.request.AppSettings;
import app.data.request.AppUtils;
import app.data.request.CachedDataRequest;
import app.data.request.LoadingIndicator;
import app.data.request.LoginPrefs;
import app.data.request.RowList;
import app.data.request.ParamMap;
import app.data.request.XmlResponseParser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

public class ViewCurrencyConverterActivity extends Activity {
	private Context context;
	Resources resources;
	private CachedDataRequest serverClient;

	private Button fromButton;
	private ImageButton swapButton;
	private Button toButton;
	private Button convertButton;
	private TextView resultText;
	private EditText amountEdit;
	private TextView dateText;
	private TextView fromSourceText;
	private TextView toSourceText;

	/**
	 * Rate rows found by "Key" with "ExchangeRate" and "Source" fields; until the first reply this
	 * is empty, and updateConversion then only refreshes the button labels.
	 */
	private RowList currencyItems = new RowList();
	private RowList pendingItems = new RowList();
	private RowList filterItems = new RowList();
	private String fromCurrency = "EUR";
	private String toCurrency = "USD";
	/**
	 * Last rates parsed by updateConversion; a value of 1 stands for EUR or for a currency with no
	 * rate found.
	 */
	private double fromRate = 1;
	private double toRate = 1;

	private void updateConversion() {
		if (amountEdit.getText().toString().trim().equals("")) {
			// nothing typed yet
		}

		fromButton.setText(fromCurrency);
		toButton.setText(toCurrency);
		fromSourceText.setText("");
		toSourceText.setText("");

		// Without rates only the labels change, and resultText keeps whatever it showed before.
		if (currencyItems.count() > 0) {
			String fromRateText = "1";
			String toRateText = "1";
			// EUR is the base, so its rate stays "1" and no source line is shown for it; a
			// currency missing from the rows also falls back to "1".
			if (!fromCurrency.equals("EUR")) {
				fromRateText = currencyItems.findValue("Key", fromCurrency, "ExchangeRate");
				if (fromRateText.equals("")) fromRateText = "1";
				fromSourceText.setText(fromCurrency + " - " + resources.getString(R.string.lblSource) + ": " + currencyItems.findValue("Key", fromCurrency, "Source"));
			}
			if (!toCurrency.equals("EUR")) {
				toRateText = currencyItems.findValue("Key", toCurrency, "ExchangeRate");
				if (toRateText.equals("")) toRateText = "1";
				toSourceText.setText(toCurrency + " - " + resources.getString(R.string.lblSource) + ": " + currencyItems.findValue("Key", toCurrency, "Source"));
			}
			// Commas are swapped for dots so a decimal comma parses, e.g. "1,0842" becomes 1.0842.
			fromRate = Double.parseDouble(fromRateText.replace(',', '.'));
			toRate = Double.parseDouble(toRateText.replace(',', '.'));
			if (fromRate > 0 && toRate > 0 && !amountEdit.getText().toString().trim().equals("")) {
				double amount;
				try {
					// An amount that does not parse becomes 0, and an amount of 0 or less leaves
					// resultText unchanged.
					amount = Double.parseDouble(amountEdit.getText().toString().replace(',', '.'));
				} catch (NumberFormatException e) {
					amount = 0;
				}
				if (amount > 0) {
					// Converts through EUR: 100 USD at rate 1.10 to GBP at rate 0.85 gives 100 /
					// 1.10 * 0.85 = 77.27 after rounding to two decimals.
					double result = (amount / fromRate) * toRate;
					resultText.setText(AppUtils.formatWithDecimals(result, 2));
				}
			}
		}
		amountEdit.requestFocus();
	}

	/**
	 * Only replies with an empty or "0" error code and a nonzero parse type are parsed, and only
	 * for request type 460. Failed or empty replies just dismiss the loading indicator, and good
	 * replies of any other type are ignored.
	 */
	private Handler responseHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			String errCode = bundle.getString("ResponseErrCode");
			if (("".equals(errCode) || "0".equals(errCode)) && bundle.getInt("ResponseParseType") != 0) {
				String response = bundle.getString("ResponseData");
				if (!"".equals(response)) {
					switch(bundle.getInt("RequestType")) {
					case 460:
						parseResponse(response, bundle.getInt("ResponseParseType"));
						break;
					}
				} else {
					LoadingIndicator.dismiss();
				}
			} else {
				LoadingIndicator.dismiss();
			}
		}
	};

	/**
	 * One instance per button, dispatching on view id; the button id doubles as the picker's
	 * request code so that onActivityResult knows which side was picked.
	 */
	private class CurrencyButtonListener implements View.OnClickListener {   
		public void onClick(View v) { 
			Intent intent;
			RowList dataSource;

			switch (v.getId()) {
			case R.id.fromButton:
				// The picker gets the currency rows as a map list plus the current code under
				// "Key"; the chosen code returns in the "Selected" extra.
				dataSource = currencyItems.projectFields("Key", "Description", "Key", "Value", new String[] { "Symbol", "GroupName" }, new String[] { "Symbol", "GroupName" });
				intent = new Intent(getApplicationContext(), ViewKvpTableActivity.class);
				intent.putStringArrayListExtra("DataSourceOriginal", dataSource.toMapList());
				intent.putExtra("Key", fromCurrency);
				intent.putExtra("OnSelectReturnField", "Key");
				intent.putExtra("setTitle", resources.getString(R.string.lblSelezionaValuta));
				intent.putExtra("GroupName", "GroupName");
				intent.putExtra("CellName", 30);
				startActivityForResult(intent, v.getId());        	   
				break;
			case R.id.swapButton:
				// Swapping only exchanges the two codes and recomputes from the rows already held,
				// with no server call.
				String temp = fromCurrency;
				fromCurrency = toCurrency;
				toCurrency = temp;
				updateConversion();
				break;
			case R.id.toButton:
				dataSource = currencyItems.projectFields("Key", "Description", "Key", "Value", new String[] { "Symbol", "GroupName" }, new String[] { "Symbol", "GroupName" });
				intent = new Intent(getApplicationContext(), ViewKvpTableActivity.class);
				intent.putStringArrayListExtra("DataSourceOriginal", dataSource.toMapList());
				intent.putExtra("Key", toCurrency);
				intent.putExtra("OnSelectReturnField", "Key");
				intent.putExtra("setTitle", resources.getString(R.string.lblSelezionaValuta));
				intent.putExtra("GroupName", "GroupName");
				intent.putExtra("CellName", 30);
				startActivityForResult(intent, v.getId());        	   
				break;
			case R.id.convertButton:
				updateConversion();
				break;
			}
		}
	}

	private void parseResponse(String response, int responseParseType) {
		XmlResponseParser parser = new XmlResponseParser(context, response, responseParseType, false);
		// The indicator is dismissed whatever the parse outcome.
		LoadingIndicator.dismiss();
		// When parsing fails, the previous rates and date stay as they were.
		if (parser.isDataLoaded()) {
			ParamMap res = parser.getValues();
			if (res.hasValue("Date")) {
				dateText.setText(resources.getString(R.string.lblDatavalutaDate) + ": " + res.getString("Date"));
			}
			if (res.hasValue("itemsArrayDict")) {
				// Once this list is non-empty, onResume no longer starts a download.
				currencyItems = (RowList) res.get("itemsArrayDict");
				updateConversion();
			}
		}
	}

	private void requestCurrencies() {
		// The login screen uses request code 1000, which onActivityResult skips.
		if (!LoginPrefs.restoreSession(context)) {
			startActivityForResult(new Intent(this, ViewLoginActivity.class), 1000);
		} else {
			LoadingIndicator.dismiss();
			// The handler is set again before execute so the reply reaches responseHandler.
			serverClient.setHandler(responseHandler);
			serverClient.showProgress("Downloading...");
			serverClient.setXmlRequest(460, "getCurrenciesExchange", "", true, "currencies.xml", "MyTravel", true, 1900, 1950, true);
			serverClient.onFinish();
			serverClient.execute();
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Codes other than the two button ids, such as 7001 from the filter screen, match no case
		// in the switch and change nothing.
		if (resultCode == RESULT_OK && requestCode != 1000) {
			String result = data.getExtras().getString("Selected");
			if (result == null) result = "";
			if (!result.equals("")) {
				switch(requestCode) {
				case R.id.fromButton:
					fromCurrency = result;
					// When neither side is EUR, the lblEuroLimit alert is shown, but the choice is
					// kept and the conversion still runs.
					if (!fromCurrency.equals("EUR") && !toCurrency.equals("EUR")) {
						AlertUtils.showAlert(context, "MyPayRoll", resources.getString(R.string.lblEuroLimit));
					}
					updateConversion();
					break;
				case R.id.toButton:
					toCurrency = result;
					if (!fromCurrency.equals("EUR") && !toCurrency.equals("EUR")) {
						AlertUtils.showAlert(context, "MyPayRoll", resources.getString(R.string.lblEuroLimit));
					}
					updateConversion();
					break;
				}
			}
		}
	}

	/**
	 * Sets up the request client and views; the amount and the result both start as "100.00", and
	 * no download starts until onResume.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.currency_converter);

		context = this;
		resources = getResources();

		setTitle("MyPayRoll" + " - " + resources.getString(R.string.lblCambiovalute));

		serverClient = new CachedDataRequest();
		serverClient.setContext(this);
		serverClient.setResources(getResources());
		serverClient.setHandler(responseHandler);
		serverClient.onProgress(500);

		fromButton = (Button) findViewById(R.id.fromButton);
		fromButton.setOnClickListener(new CurrencyButtonListener());
		fromButton.setText(fromCurrency);
		swapButton = (ImageButton) findViewById(R.id.swapButton);
		swapButton.setOnClickListener(new CurrencyButtonListener());
		toButton = (Button) findViewById(R.id.toButton);
		toButton.setOnClickListener(new CurrencyButtonListener());
		toButton.setText(toCurrency);
		convertButton = (Button) findViewById(R.id.convertButton);
		convertButton.setOnClickListener(new CurrencyButtonListener());
		convertButton.setText(resources.getString(R.string.lblConverti));
		amountEdit = (EditText) findViewById(R.id.amountEdit);
		amountEdit.setText("100.00");
		resultText = (TextView) findViewById(R.id.resultText);
		resultText.setText("100.00");
		fromSourceText = (TextView) findViewById(R.id.fromSourceText);
		fromSourceText.setText("");
		toSourceText = (TextView) findViewById(R.id.toSourceText);
		toSourceText.setText("");
		dateText = (TextView) findViewById(R.id.dateText);
		dateText.setText(resources.getString(R.string.lblDatavaluta));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		serverClient.stop();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Item id 0 opens the filter screen with filterItems, which this class never fills.
		if (item.getItemId() == 0) {
			// Start a new activity to enter search words
			Intent searchIntent = new Intent(getApplicationContext(), ViewFilterActivity.class);
			searchIntent.putStringArrayListExtra("DataSourceOriginal", filterItems.toMapList());
			startActivityForResult(searchIntent, 7001);
		}

		return false;
	}

	@Override
	public void onResume() {
		AppSettings.checkSessionExpired();
		super.onResume();

		// The session is checked on every resume, but rates are fetched only while currencyItems
		// is empty, so coming back from the picker does not reload them.
		if (!LoginPrefs.restoreSession(this)) {
			startActivityForResult(new Intent(this, ViewLoginActivity.class), 1000);
		} else {
			if (currencyItems.isEmpty()) requestCurrencies();
		}
	}
}
