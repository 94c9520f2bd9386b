/*
 * Shows a form described by a web service as a list of rows, lets the user edit each row in a
 * screen chosen by the row's type, and sends the edited values back. applyResponse fills dataItems
 * from a parsed response and sets up the submit, delete and select-all buttons. onRowClicked opens
 * an editor for the tapped row, and onActivityResult writes the returned value into the row at
 * selectedRow. buildParams builds outgoing parameters by filling #Key# placeholders in a template
 * from the rows, and it picks the operation from the three pending flags. Replies arrive on
 * responseHandler; the last one is kept so a recreated activity can replay it in restoreState,
 * while the rows wait in the AppSettings event queue.
 */
package it.renvemex.MyPayRoll;

import app.data.request.AppSettings;
import app.data.request.AppUtils;
import app.data.request.AlertUtils;
import app.data.request.Base64Utils;
import app.data.request.CachedDataRequest;
import app.data.request.LoadingIndicator;
import app.data.request.LoginPrefs;
import app.data.request.ParamMap;
import app.data.request.RowList;
import app.data.request.SecureFileStore;
import app.data.request.SelectableListAdapter;
import app.data.request.XmlResponseParser;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;

public class ViewUniversalTableBisActivity extends ListActivity {

	/**
	 * Bound to the list in onCreate. applyResponse hands it each new row list, and most row edits
	 * call refresh on it so the screen shows the change.
	 */
	private RowAdapter adapter;

	private Resources appResources;
	private Button submitButton;
	private Button deleteButton;
	private Button selectAllButton;

	private Context context;

	/**
	 * Row last opened through onRowClicked, or restored by restoreState. onActivityResult reads
	 * its SubmitForValidation flag and its old Value and ValueFK, so it must be set before any
	 * editor result arrives.
	 */
	private ParamMap currentItem;
	/**
	 * Form rows, each a ParamMap with keys such as Key, Value, ValueFK and DataType. applyResponse
	 * can assign a new list here, so a reference held elsewhere to the old list goes stale.
	 */
	private RowList dataItems = new RowList();
	private RowList cachedItems = new RowList();
	/**
	 * Handed to the filter screen from the options menu.
	 */
	private RowList filterItems = new RowList();
	/**
	 * Choices for the key/value picker. They come either from parsing a row's
	 * DataTableListOfValues or from a 480 table response.
	 */
	private RowList kvpItems = new RowList();
	/**
	 * Size limits for a TypePicture photo. They are copied from the row when it is tapped and
	 * saved with the instance state, because the camera result may reach a recreated activity. A
	 * limit of 0 means decodeSampledBitmap does not downscale.
	 */
	private int picMaxWidth;
	private int picMaxHeight;

	/**
	 * One request object shared by the list download, table download, submit and delete. Its
	 * handler is set to responseHandler again before each request.
	 */
	private CachedDataRequest service;


	/**
	 * The pending flags decide which operationType buildParams writes. validationPending is tested
	 * first, so it wins when more than one flag is set. applyResponse clears validationPending
	 * after every list response.
	 */
	private boolean validationPending = false;
	private boolean updatePending = false;
	private boolean deletePending = false;
	/**
	 * restoredFromState is true when onCreate finds the SavedInstance marker, and it makes
	 * onCreate use restoreState instead of the launch extras. hasData is set only in restoreState;
	 * while it is false, onResume calls requestData.
	 */
	boolean restoredFromState = false;
	boolean hasData = false;

	private String title = "";
	/**
	 * wsMethod and wsParams are the web service action and the parameter template used for the
	 * list download and for submit. Both come from the launch extras, and a response can replace
	 * them through SubmitWsAction and SubmitWsParamsKeys.
	 */
	private String wsMethod = "";
	private String wsParams = "";
	private String lastAction = "";
	private String configType = "";
	/**
	 * Last successful response body, with its parse type and request type. onSaveInstanceState
	 * saves them so restoreState can parse the body again without a new download.
	 */
	private String lastResponseData = "";
	private int lastParseType = 0;
	private int lastRequestType = 0;
	/**
	 * Selected keys held as §key1§key2§, so a test for §key§ matches whole keys at both ends. For
	 * example, the extra A§B becomes §A§B§, and contains("§B§") is true.
	 */
	private String multiSelectKeys = "";
	private boolean multiSelectEnabled = false;

	/**
	 * When true, submit gives the built parameters back to the calling screen as the Data extra
	 * and sends no request. Set by SubmitInDelegate "true" in a response.
	 */
	private boolean submitInDelegate = false;
	private String submitTableType = "";
	private String submitTableTitle = "";
	private boolean submitToAnotherTable = false;
	private boolean submitButtonShown = false;
	private boolean selectAllShown = false;
	private boolean deleteButtonShown = false;
	private String deleteCaption = "";
	/**
	 * Text of the delete confirmation dialog. While it is empty, the delete button does nothing.
	 */
	private String deleteConfirmation = "";

	/**
	 * Read when the user taps OK on the after-parsing alert, to decide whether the screen closes
	 * with RESULT_OK.
	 */
	private boolean closeAfterAlert = false;
	/**
	 * Index of the row an editor or picker is open for. It is saved with the instance state, and
	 * picker request codes also carry it as 20000 plus the index.
	 */
	private int selectedRow = 0;
	/**
	 * When non-empty, requestData sends no download, and submit only gives the built parameters
	 * back to the caller.
	 */
	private String sourceXml = "";
	private String alertMessage = "";

	/**
	 * Receives request results from service. On success with a non-empty body, codes 470 and 490
	 * go to applyResponse and 480 goes to applyKvpResponse, and the body is kept for replay. An
	 * empty body hides the loading indicator. An error hides it too, unless the bundle's Dialog
	 * value is "off".
	 */
	private Handler responseHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();

			// An error code of "" or "0" counts as success. Parse type 0 falls into the error
			// branch even when the code is success.
			if (("".equals(b.getString("ResponseErrCode")) || "0".equals(b.getString("ResponseErrCode"))) && b.getInt("ResponseParseType") != 0) {
				if (!"".equals(b.getString("ResponseData"))) {
					if ((b.getInt("RequestType") == 470) || (b.getInt("RequestType") == 490)) {
						applyResponse(b.getString("ResponseData"), b.getInt("ResponseParseType"), false);
						lastResponseData = b.getString("ResponseData");
						lastParseType = b.getInt("ResponseParseType");
						lastRequestType = b.getInt("RequestType");
					}

					if (b.getInt("RequestType") == 480) {
						applyKvpResponse(b.getString("ResponseData"), b.getInt("ResponseParseType"));
						lastResponseData = b.getString("ResponseData");
						lastParseType = b.getInt("ResponseParseType");
						lastRequestType = b.getInt("RequestType");
					}
				} else {
					LoadingIndicator.hide();
				}

			} else {
				if (!"off".equals(b.getString("Dialog"))) {
					LoadingIndicator.hide();
				}
			}
		}

	};

	/**
	 * Fills placeholders in a parameter template from the rows. "#Key#" takes one row's value:
	 * ValueFK if the row has that key, otherwise Value. "##Key##" collects every checked row with
	 * that key, separated by §. Keys of two characters or fewer are skipped, so "#ID#" stays in
	 * the output unchanged. Example: with one row EMP whose Value is 42, and updatePending set,
	 * "emp=#EMP#&op=#operationType#" becomes "emp=42&op=updateData".
	 */
	private String buildParams(String toCompose) {
		// multi-select placeholders stay in place while values are appended, then get stripped
		RowList placeholders = new RowList();
		for (int i = 0; i < dataItems.toArray().length; i++) {
			ParamMap row = (ParamMap) dataItems.get(i);
			String key = row.getString("Key");
			if (key.length() > 2) {
				String value = "Value";
				if (row.containsKey("ValueFK")) {
					value = "ValueFK";
				}

				if (toCompose.contains("##" + key + "##")) {
					// A row is appended when its Value is "true" in any case. It is also appended
					// when its Value is neither true nor false and §KeyMultiselect§ appears in
					// multiSelectKeys.
					if ("true".equals(row.getString("Value").toLowerCase()) || (!"false".equals(row.getString("Value").toLowerCase()) && multiSelectKeys.contains("\u00A7" + row.getString("KeyMultiselect") + "\u00A7"))) {
						if (!"".equals(row.getString("KeyMultiselect"))) {
							value = "KeyMultiselect";
						}

						// The placeholder stays after the new value, so the next row with the same
						// key appends behind it. Two checked rows with Key SEL and KeyMultiselect
						// A and B turn "ids=##SEL##" into "ids=A§##SEL##" and then
						// "ids=A§B§##SEL##".
						toCompose = toCompose.replace("##" + key + "##", row.getString(value) + "\u00A7##" + key + "##");
					}

					// Remembered so the leftover marker can be removed once all rows are done. A
					// multi placeholder with no checked row ends up empty: "ids=##SEL##" becomes
					// "ids=".
					if (!placeholders.contains("##" + key + "##")) {
						placeholders.add("##" + key + "##");
					}
				} else {
					// replaceAll reads the key as a regular expression. The value is quoted, so "$"
					// or "\" stay literal. The "##" branch uses plain replace.
					toCompose = toCompose.replaceAll("#" + key + "#", Matcher.quoteReplacement(row.getString(value)));
				}
			}
		}

		// Validation mode also appends "|" and the Key of the selected row, so the reply is
		// requested for the field that changed. For example, row EMP adds "|EMP".
		if (validationPending) {
			toCompose = toCompose.replaceAll("#operationType#", "refreshData");
			toCompose += "|" + dataItems.getValue(selectedRow, "Key");
		} else if (updatePending) {
			toCompose = toCompose.replaceAll("#operationType#", "updateData");
		} else if (deletePending) {
			toCompose = toCompose.replaceAll("#operationType#", "deleteData");
		}

		// "§##SEL##" is removed before the bare marker, so "ids=A§B§##SEL##" ends as "ids=A§B"
		// with no trailing separator.
		for (Object placeholder : placeholders) {
			String marker = (String) placeholder;
			toCompose = toCompose.replace("\u00A7" + marker, "").replace(marker, "");
		}

		return toCompose;
	}

	/**
	 * Parses a list response and applies it to the rows and buttons. isDownload is true only when
	 * restoreState replays a saved response. In that case, rows waiting in the event queue take
	 * precedence over the response, so edits made before recreation survive. If the parser loads
	 * no data, only validationPending changes.
	 */
	private void applyResponse(String responseString, int parseType, boolean isDownload) {
		XmlResponseParser xmlDataParser = new XmlResponseParser(context, responseString, parseType, false);
		
		if (xmlDataParser.isDataLoaded()) {
			ParamMap paramMap = xmlDataParser.getValues();
			
			if (isDownload && AppSettings.getEventQueueSize() > 0) {
				this.dataItems.clear();
				this.dataItems.addRecordList(AppSettings.getEventQueue());
				this.adapter.replaceItems(dataItems);
			} else {
				// Without itemsArrayDict in the response, the current rows stay as they are.
				if (paramMap.hasValue("itemsArrayDict")) {
					dataItems = (RowList) paramMap.get("itemsArrayDict");
					this.adapter.replaceItems(dataItems);
				}
			}

			if (paramMap.containsKey("SubmitWsAction")) {
				wsMethod = paramMap.getString("SubmitWsAction");
			}

			if (paramMap.containsKey("SubmitWsParamsKeys")) {
				wsParams = paramMap.getString("SubmitWsParamsKeys");
			}

			// An empty caption or "false" (in any case) hides the button. Any other text shows the
			// button with that text as its label.
			if (paramMap.getString("SubmitButtonCaption").equals("") || paramMap.getString("SubmitButtonCaption").toLowerCase().equals("false")) {
				submitButton.setVisibility(View.INVISIBLE);
				submitButtonShown = false;
			} else {
				if (!submitButtonShown) {
					submitButtonShown = true;
					submitButton.setVisibility(View.VISIBLE);
				}
				submitButton.setText(paramMap.getString("SubmitButtonCaption"));

				// submitToAnotherTable is set only when both the table type and the title are
				// non-empty. Otherwise SubmitInDelegate may turn on delegate mode.
				if (!paramMap.getString("SubmitWsInAnotherUnivTableType").equals("") && !paramMap.getString("SubmitWsInAnotherUnivTableWithTitle").equals("")) {
					submitTableType = paramMap.getString("SubmitWsInAnotherUnivTableType");
					submitTableTitle = paramMap.getString("SubmitWsInAnotherUnivTableWithTitle");

					submitToAnotherTable = true;
				} else {
					if (paramMap.getString("SubmitInDelegate").toLowerCase().equals("true")) {
						submitInDelegate = true;
					}
				}
			}

			if (paramMap.getString("DeleteButtonCaption").equals("") || paramMap.getString("DeleteButtonCaption").toLowerCase().equals("false")) {
				deleteButton.setVisibility(View.INVISIBLE);
				deleteButtonShown = false;
			} else {
				deleteCaption = paramMap.getString("DeleteButtonCaption");
				deleteButton.setVisibility(View.VISIBLE);
				deleteButton.setText(deleteCaption);
				deleteButtonShown = true;
			}

			if (paramMap.getString("SelectAllButton").equals("") || paramMap.getString("SelectAllButton").toLowerCase().equals("false")) {
				selectAllShown = false;
				selectAllButton.setVisibility(View.INVISIBLE);
			} else {
				selectAllShown = true;
				selectAllButton.setVisibility(View.VISIBLE);

				updateSelectAllButton();
			}

			// A value of "" or "false" keeps the confirmation text that was set before.
			if (!paramMap.getString("DeleteConfirmationAlert").equals("")) {
				if (!paramMap.getString("DeleteConfirmationAlert").toLowerCase().equals("false")) {
					deleteConfirmation = paramMap.getString("DeleteConfirmationAlert");
				}
			}
			
			// Runs the pipe-separated save commands, as described at runSaveParameters.
			if (!paramMap.getString("CustomCommandAfterParsing").equals("")) {
				runSaveParameters(paramMap.getString("CustomCommandAfterParsing"));
			}

			// With an alert, the screen closes only after OK, and only if CloseViewAfterParsing is
			// "true". Without an alert, CloseViewAfterParsing "true" closes the screen at once
			// with RESULT_OK.
			if (!paramMap.getString("AlertAfterParsing").equals("")) {
				closeAfterAlert = paramMap.getString("CloseViewAfterParsing").toLowerCase().equals("true");

				alertMessage = paramMap.getString("AlertAfterParsing");
				final AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage(paramMap.getString("AlertAfterParsing")).setCancelable(false).setNegativeButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						if (closeAfterAlert) {
							dialog.dismiss();

							Intent output = new Intent();
							setResult(RESULT_OK, output);
							finish();
						} else {
							dialog.cancel();
						}

					}
				});
				final AlertDialog alert = builder.create();
				alert.show();
			} else {
				if (paramMap.getString("CloseViewAfterParsing").toLowerCase().equals("true")) {

					Intent output = new Intent();
					setResult(RESULT_OK, output);
					finish();

				}
			}

		}
		// Runs even when parsing fails, so a failed validation round does not stay pending.
		validationPending = false;
	}

	/**
	 * Parses a table response (request 480) into kvpItems and opens the picker for the selected
	 * row. The request code 20000 + selectedRow carries the row index back to onActivityResult;
	 * row 3 gives 20003. Without itemsArrayDict in the response, nothing opens.
	 */
	private void applyKvpResponse(String responseString, int parseType) {
		XmlResponseParser xmlDataParser = new XmlResponseParser(context, responseString, parseType, false);
		if (xmlDataParser.isDataLoaded()) {
			ParamMap paramMap = xmlDataParser.getValues();

			if (paramMap.hasValue("itemsArrayDict")) {
				kvpItems = (RowList) paramMap.get("itemsArrayDict");

				Intent i = new Intent(getApplicationContext(), ViewKvpTableActivity.class);
				i.putStringArrayListExtra("DataSourceOriginal", kvpItems.toMapList());
				i.putExtra("Key", dataItems.getValue(selectedRow, "ValueFK"));

				i.putExtra("setTitle", dataItems.getValue(selectedRow, "DataTableTitle"));

				i.putExtra("OnSelectReturnField", "Key");
				i.putExtra("CellName", 10);
				startActivityForResult(i, 20000 + selectedRow);
			}

		}
	}

	private void loadLocalData() {
	}

	/**
	 * Runs commands of the form saveparameter->name=value, separated by "|". The command word is
	 * matched ignoring case. Example: "saveparameter->mode=1|other" stores mode = 1 and skips
	 * other. A pair must split on "=" into exactly two parts, so a value that itself contains "="
	 * is not stored.
	 */
	private void runSaveParameters(String saveParameters) {
		String[] commands = saveParameters.split("\\|");
		for (int i = 0; i < commands.length; i++) {
			String[] cmd = saveParameters.split("\\|")[i].split("->");
			if (cmd.length > 0 && cmd[0].equalsIgnoreCase("saveparameter")) {
				if (cmd.length > 1) {
					String[] kvp = cmd[1].split("=");
					if (kvp.length == 2) {
						LoginPrefs.putPreference(context, kvp[0], kvp[1]);
					}
				}
			}

		}
	}

	/**
	 * Downloads the list (request 470) only when the session restores and either a validation
	 * round is pending or there are no rows. With rows loaded and no validation pending, it does
	 * nothing. Without a session, it opens the login screen with request code 1000. When sourceXml
	 * is set, no request is sent.
	 */
	private void requestData() {
		if (!LoginPrefs.restoreSession(context)) {
			Intent nextScreen = new Intent(this, ViewLoginActivity.class);
			startActivityForResult(nextScreen, 1000);
		} else {

			AppSettings.getSessionId();
			if (validationPending) {
				if (sourceXml.equals("")) {
					service.setHandler(responseHandler);
					service.showProgress("Downloading...");
					// Request code 470 routes the reply through responseHandler to applyResponse
					// with isDownload false.
					service.setXmlRequest(470, wsMethod, buildParams(wsParams), false, "universaltable.xml", "Temp", true, 2000, 2010, false);
					service.onFinish();
					service.execute();
				} else {
					loadLocalData();
				}
			} else if (dataItems.toArray().length == 0) {
				if (sourceXml.equals("")) {
					service.setHandler(responseHandler);
					service.showProgress("Downloading...");
					service.setXmlRequest(470, wsMethod, buildParams(wsParams), false, "universaltable.xml", "Temp", true, 2000, 2010, false);
					service.onFinish();
					service.execute();
				} else {
					loadLocalData();
				}
			}
		}

	}

	/**
	 * Rebuilds the fields from the bundle written by onSaveInstanceState, then replays the saved
	 * response. String fields are read only when present, because onSaveInstanceState leaves out
	 * empty ones and the "" defaults must stay. hasData also becomes true when the event queue
	 * still holds rows, which stops onResume from downloading again.
	 */
	private void restoreState(Bundle state) {
		if (state.containsKey("setTitle")) {
			title = state.getString("setTitle");
			setTitle("MyPayRoll - " + state.getString("setTitle"));
		}

		if (state.containsKey("configType")) {
			configType = state.getString("configType");
		}

		if (state.containsKey("method")) {
			wsMethod = state.getString("method");
		}

		if (state.containsKey("params")) {
			wsParams = state.getString("params");
		}

		if (state.containsKey("sourceXml")) {
			sourceXml = state.getString("sourceXml");
		}

		selectedRow = state.getInt("selectedRow", 0);
		picMaxWidth = state.getInt("picMaxWidth", 0);
		picMaxHeight = state.getInt("picMaxHeight", 0);
		multiSelectKeys = state.getString("multiSelectKeys", "");
		multiSelectEnabled = state.getBoolean("multiSelectEnabled", false);

		lastResponseData = state.getString("responseData");
		lastParseType = state.getInt("responseParseType", 0);
		lastRequestType = state.getInt("requestType", 0);
		hasData = state.getBoolean("ContainsData", false) || (AppSettings.getEventQueueSize() > 0);

		// A 470 or 490 replay passes isDownload true, so queued rows beat the response. A 480
		// replay runs applyKvpResponse, which starts the picker again. With no saved response, the
		// rows come straight from the event queue.
		if (!"".equals(lastResponseData)) {
			if (lastRequestType == 470 || lastRequestType == 490) {
				applyResponse(lastResponseData, lastParseType, true);
			} else if (lastRequestType == 480) {
				applyKvpResponse(lastResponseData, lastParseType);
			}
		} else {
			if (AppSettings.getEventQueueSize() > 0) {
				dataItems.clear();
				dataItems.addRecordList(AppSettings.getEventQueue());
			}
		}
		// the row an open editor or picker answers for
		if (selectedRow < dataItems.count()) {
			currentItem = (ParamMap) dataItems.get(selectedRow);
		}
	}

	/**
	 * Decodes an image file downscaled to fit maxWidth by maxHeight. The first pass reads only the
	 * size; the sample size is then 1 divided by the smaller of the two scale ratios. Example:
	 * 4000x3000 into 1000x1000 gives ratios 0.25 and 0.33, scale 0.25 and sample size 4, which is
	 * about 1000x750. A zero limit gives scale 0 and a full-size decode. BitmapFactory rounds the
	 * sample size down to a power of 2, so 3 acts as 2.
	 */
	private Bitmap decodeSampledBitmap(File file, int maxWidth, int maxHeight) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		
		FileInputStream fis = new FileInputStream(file);
		BitmapFactory.decodeStream(fis, null, options);
		fis.close();
		
		int sampleSize = 1;
		// Unknown dimensions (zero or less) keep sample size 1.
		if (options.outHeight > 0 && options.outWidth > 0) {
			if (options.outWidth > maxWidth || options.outHeight > maxHeight) {
				double ratioX = (double) maxWidth / options.outWidth;
				double ratioY = (double) maxHeight / options.outHeight;
				double scale = Math.min(ratioX, ratioY);
				if (scale > 0) {
					sampleSize = (int) (1.0 / scale);
					if (sampleSize < 1) {
						sampleSize = 1;
					}
				}
			}
		}

		BitmapFactory.Options optionsDecode = new BitmapFactory.Options();
		optionsDecode.inSampleSize = sampleSize;
		// The stream is opened again because the size pass has already read the first one.
		fis = new FileInputStream(file);
		Bitmap decoded = BitmapFactory.decodeStream(fis, null, optionsDecode);
		fis.close();
		return decoded;
	}

	/*
	 * Stores the picked key (ValueFK) and its description (Value) in the given row
	 */
	private void applyKvpResult(String toValue, String toDescription1, int rowPosition) {
		// Nothing changes when the picked key equals the stored ValueFK or when the description is
		// empty.
		if (!dataItems.getValue(rowPosition, "ValueFK").equals(toValue) && !"".equals(toDescription1)) {
			dataItems.updateValueIfPresent(rowPosition, "ValueFK", toValue);
			dataItems.updateValueIfPresent(rowPosition, "Value", toDescription1);
			adapter.refresh();
			// Only the exact text "true" triggers a validation request here.
			if ("true".equals(currentItem.getString("SubmitForValidation"))) {
				validationPending = true;
				requestData();
			}
		}
	}

	/**
	 * Sets the select-all caption to "unselect all" once any selectable-boolean row counts as
	 * selected, for example one whose Value is "true" in any case, and to "select all" otherwise.
	 * The click handler compares this caption to decide which value to write, so the two must stay
	 * in step.
	 */
	private void updateSelectAllButton() {
		boolean showUnselectAll = false;
		for (int i = 0; i < dataItems.count(); i++) {
			ParamMap data = (ParamMap) dataItems.get(i);
			if (data.getString("DataType").equals("TypeSelectableBoolean")) {
				if (data.getString("Value").equalsIgnoreCase("true") || !data.getString("Value").equalsIgnoreCase("false") && multiSelectKeys.contains("|" + data.getString("Value") + "|")) {
					showUnselectAll = true;
				}
			}

			if (showUnselectAll) {
				break;
			}
		}

		if (showUnselectAll) {
			selectAllButton.setText(getString(R.string.table_title_unselect_all));
		} else {
			selectAllButton.setText(getString(R.string.table_title_select_all));
		}
	}

	/**
	 * The camera writes into the fixed temp file, shared through the FileProvider authority made
	 * from the package name plus ".provider". onActivityResult reads that file back under request
	 * code 3234223.
	 */
	private void launchCamera() {
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, getPackageName() + ".provider", getTempImageFile(ViewUniversalTableBisActivity.this)));
		startActivityForResult(cameraIntent, 3234223);
	}

	/**
	 * Checks rows whose DataIsRequired is "true" in any case. Key/value and table rows are tested
	 * on ValueFK, all others on Value. The first empty row shows an alert naming its Description1
	 * and returns false, so later empty rows get no alert until that one is filled.
	 */
	private boolean validateRequired() {
		for (int i = 0; i < dataItems.count(); i++) {
			if (dataItems.getValue(i, "DataIsRequired").toLowerCase().equals("true")) {
				String paramName = "Value";
				if (dataItems.getValue(i, "DataType").equals("TypeKeyValuePair") || dataItems.getValue(i, "DataType").equals("TypeTable")) {
					paramName = "ValueFK";
				}
				if (dataItems.getValue(i, paramName).equals("")) {
					AlertUtils.showAlert(context, "MyPayRoll", dataItems.getValue(i, "Description1") + " " + appResources.getString(R.string.alert_please_fill_in_this_field));
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Requests a row's lookup table with code 480, using the row's DataTableWsAction and
	 * parameters built from its DataTableWsActionParams template. responseHandler passes the reply
	 * to applyKvpResponse, which opens the picker.
	 */
	private void downloadTable(ParamMap item) {
		service.setHandler(responseHandler);
		service.showProgress("Downloading...");
		service.setXmlRequest(480, item.getString("DataTableWsAction"), buildParams(item.getString("DataTableWsActionParams")), false, "kvptable.xml", "Temp", true, 2020, 2030, false);
		service.onFinish();
		service.execute();
	}

	/**
	 * Returns the single temp image file, Temp/image.tmp under the internal nested directory,
	 * creating the folder first. Every photo uses this one name, so a new capture overwrites any
	 * photo not yet read.
	 */
	private File getTempImageFile(Context context) {
		File tempExternalFolder;
		
		tempExternalFolder = new File(SecureFileStore.getInternalNestedDir() + File.separator + "Temp");
		if (!tempExternalFolder.exists()) {
			tempExternalFolder.mkdirs();
		}
		return new File(tempExternalFolder, "image.tmp");
	}

	/**
	 * Attached as the tag of each row view. The item click listener reads selectable so taps on
	 * group headers are ignored.
	 */
	public static class RowViewHolder {
		public ParamMap item;
		public int itemViewType;
		public TextView description1View;
		public TextView description2View;
		public TextView description3View;
		public TextView valueView;
		public ImageView pictureView;
		public ImageView accessoryView;
		public boolean selectable;
	}

	/**
	 * Builds row views of two types: 0 for data rows and 1 for group headers. getView inflates a
	 * new view on every call, so a view inflated for one CellType is never reused for a row of
	 * another.
	 */
	private class RowAdapter extends SelectableListAdapter {
		private LayoutInflater inflater = (LayoutInflater) ViewUniversalTableBisActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int itemViewType = getItemViewType(position);
			ParamMap item = getItem(position);
			RowViewHolder holder = new RowViewHolder();

			switch (itemViewType) {
			case 0:
				// CellType picks a layout by its lowercased name, so "CellUniversalTable02" is
				// looked up as layout celluniversaltable02. An empty or unknown name falls back to
				// cell_universal_table_bis_01.
				if (item.getString("CellType").equals("CellUniversalTable01")) {
					convertView = inflater.inflate(R.layout.cell_universal_table_bis_01, null);
				} else {
					if (item.getString("CellType").equals("")) {
						convertView = inflater.inflate(R.layout.cell_universal_table_bis_01, null);
					} else {
						int cellId = getResources().getIdentifier(item.getString("CellType").toLowerCase(), "layout", "it.renvemex.MyPayRoll");
						if (cellId > 0) {
							convertView = inflater.inflate(cellId, null);
						} else {
							convertView = inflater.inflate(R.layout.cell_universal_table_bis_01, null);
						}
					}
				}

				// Any of these can be null when a custom layout lacks the id; the null checks
				// below rely on that.
				holder.description1View = (TextView) convertView.findViewById(R.id.description1);
				holder.description2View = (TextView) convertView.findViewById(R.id.description2);
				holder.description3View = (TextView) convertView.findViewById(R.id.description3);
				holder.valueView = (TextView) convertView.findViewById(R.id.value);
				holder.pictureView = (ImageView) convertView.findViewById(R.id.picture);
				holder.accessoryView = (ImageView) convertView.findViewById(R.id.accessory);
				break;
			case 1:
				convertView = inflater.inflate(R.layout.list_group_header, null);
				// Headers after the first get 50 pixels of top padding to separate the groups.
				if (position != 0) {
					convertView.setPadding(0, 50, 0, 0);
				}
				holder.description1View = (TextView) convertView.findViewById(R.id.description);
				break;
			}

			convertView.setTag(holder);
			holder.item = item;
			holder.itemViewType = itemViewType;
			switch (itemViewType) {
			case 0:
				if (holder.description1View != null) {
					holder.description1View.setText(item.getString("Description1"));
					if (item.hasValue("ColorDescription1")) {
						holder.description1View.setTextColor(AppUtils.colorFromName(item.getString("ColorDescription1")));
					}
				}
				if (holder.description2View != null) {
					holder.description2View.setText(item.getString("Description2"));
					if (item.hasValue("ColorDescription2")) {
						holder.description2View.setTextColor(AppUtils.colorFromName(item.getString("ColorDescription2")));
					}
				}
				if (holder.description3View != null) {
					holder.description3View.setText(item.getString("Description3"));
					if (item.hasValue("ColorDescription3")) {
						holder.description3View.setTextColor(AppUtils.colorFromName(item.getString("ColorDescription3")));
					}
				}
				if (holder.valueView != null) {
					// The value is formatted as a number with NumberOfDecimalPlaces digits after
					// the point.
					if ("true".equals(item.getString("ThousandsSeparator").toLowerCase())) {
						String formatted = AppUtils.formatWithDecimals(Double.parseDouble(item.getNumberString("Value")), Integer.parseInt(item.getString("NumberOfDecimalPlaces")));
						holder.valueView.setText(formatted);
					} else {
						// Substring test against a dash-bounded list. An empty DataType also
						// matches, because every string contains "".
						if ("-TypeDate-TypeDateTime-TypeTime-".contains(item.getString("DataType"))) {
							holder.valueView.setText(formatDate(item.getString("Value")));
						} else {
							if ("UniversalTableMultiKey".equals(item.getString("DataType"))) {
								// An empty ValueFK shows the not-selected caption on editable rows
								// and a blank value otherwise.
								if ("".equals(item.getString("ValueFK"))) {
									if ("true".equals(item.getString("Editable").toLowerCase())) {
										holder.valueView.setText(getString(R.string.table_title_not_selected));
									} else {
										holder.valueView.setText("");
									}
								} else {
									String stringSplitted[] = item.getString("").split("\u00A7");
									if (stringSplitted.length > 1) {
										holder.valueView.setText(getString(R.string.table_title_multi_selected).replace("#1", "" + stringSplitted.length));
									} else {
										holder.valueView.setText(getString(R.string.table_title_selected));
									}
								}

							} else {
								holder.valueView.setText(item.getString("Value"));
							}

						}

					}
					if (item.hasValue("ColorValue")) {
						holder.valueView.setTextColor(AppUtils.colorFromName(item.getString("ColorValue")));
					}
				}
				if (holder.pictureView != null) {
					// A picture Value holds Base64 image bytes, as written by the camera branch of
					// onActivityResult. An empty value shows the take-picture drawable if the app
					// has it, and no image otherwise.
					if ("TypePicture".equals(item.getString("DataType"))) {
						String pictureValue = item.getString("Value");
						if (pictureValue.equals("")) {
							if (getResources().getIdentifier("icon_take_picture_200x200", "drawable", "it.renvemex.MyPayRoll") > 0) {
								holder.pictureView.setImageResource(getResources().getIdentifier("icon_take_picture_200x200", "drawable", "it.renvemex.MyPayRoll"));
							} else {
								holder.pictureView.setImageURI(null);
							}
						} else {
							try {
								byte[] decoded = Base64Utils.decode(pictureValue);
								Bitmap bm = BitmapFactory.decodeByteArray(decoded, 0, decoded.length);
								holder.pictureView.setImageBitmap(bm);
							} catch (IOException e) {
								e.printStackTrace();
							}

						}

					}

					// An Icon replaces any picture. For example, "pay-slip.png" is first tried as
					// drawable pay_slip, then as cell_menu_ followed by the lowercased original
					// name; if neither exists, the image is cleared.
					if (item.hasValue("Icon")) {
						String iconName = item.getString("Icon").replaceAll(".png", "").replaceAll("-", "_").toLowerCase();
						if (getResources().getIdentifier(iconName, "drawable", "it.renvemex.MyPayRoll") > 0) {
							holder.pictureView.setImageResource(getResources().getIdentifier(iconName, "drawable", "it.renvemex.MyPayRoll"));
						} else {
							iconName = "cell_menu_" + item.getString("Icon").toLowerCase();
							if (getResources().getIdentifier(iconName, "drawable", "it.renvemex.MyPayRoll") > 0) {
								holder.pictureView.setImageResource(getResources().getIdentifier(iconName, "drawable", "it.renvemex.MyPayRoll"));
							} else {
								holder.pictureView.setImageURI(null);
							}
						}
					}
				}

				if (holder.accessoryView != null) {
					if ("TypeSelectableBoolean".equals(item.getString("DataType"))) {
						if ("true".equals(item.getString("Value").toLowerCase())) {
							holder.accessoryView.setImageResource(getResources().getIdentifier("icon_accessory_checkmark_on", "drawable", "it.renvemex.MyPayRoll"));
						} else if ("false".equals(item.getString("Value").toLowerCase())) {
							holder.accessoryView.setImageResource(getResources().getIdentifier("icon_accessory_checkmark_off", "drawable", "it.renvemex.MyPayRoll"));
						} else {
							// When Value is neither true nor false, the check mark depends on
							// whether §KeyMultiselect§ appears in multiSelectKeys.
							if (multiSelectKeys.contains("\u00A7" + item.getString("KeyMultiselect") + "\u00A7")) {
								holder.accessoryView.setImageResource(getResources().getIdentifier("icon_accessory_checkmark_on", "drawable", "it.renvemex.MyPayRoll"));
							} else {
								holder.accessoryView.setImageResource(getResources().getIdentifier("icon_accessory_checkmark_off", "drawable", "it.renvemex.MyPayRoll"));
							}
						}
					} else {
						holder.accessoryView.setVisibility(View.GONE);
					}
				}

				// Data rows can be tapped; header rows are set to not selectable below.
				holder.selectable = true;

				break;
			case 1:
				holder.description1View.setText("  " + item.getString("GroupName"));
				holder.selectable = false;

				break;
			}
			return convertView;
		}

		@Override
		public int getItemViewType(int position) {
			int itemType = 0;
			// A row is a header only while the adapter is filtered and the row carries
			// RowList.groupHeaderKey.
			if (isFiltered()) {
				ParamMap item = getItem(position);
				if (item.containsKey(RowList.groupHeaderKey)) {
					itemType = 1;
				}
			}
			return itemType;
		}

		@Override
		public int getViewTypeCount() {
			// Must cover both types that getItemViewType can return.
			return 2;
		}
	}

	/**
	 * Handles the submit, delete and select-all buttons. Each button gets its own instance, and it
	 * keeps no state of its own.
	 */
	private class ButtonClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.submit:
				if (validateRequired()) {
					if (sourceXml.equals("")) {
						// The flags are set before buildParams runs, so the template gets
						// operationType updateData.
						updatePending = true;
						validationPending = false;
						deletePending = false;

						// Delegate mode returns the filled template to the caller as Data and
						// sends no request.
						if (submitInDelegate) {
							Intent output = new Intent();
							output.putExtra("Data", buildParams(wsParams));
							setResult(RESULT_OK, output);
							finish();
						} else {
							service.setHandler(responseHandler);
							service.showProgress("Downloading...");
							service.setXmlRequest(490, wsMethod, buildParams(wsParams), false, "universaltable.xml", "Temp", true, 2000, 2010, false);
							service.onFinish();
							service.execute();
						}

					} else {
						// With sourceXml set, nothing is sent. Submit returns the parameters, and
						// only when a template exists.
						if (!wsParams.equals("")) {
							Intent output = new Intent();
							output.putExtra("Data", buildParams(wsParams));
							setResult(RESULT_OK, output);
							finish();
						}
					}
				}
				break;
			case R.id.delete:
				// Delete works only through the confirmation dialog; while deleteConfirmation is
				// empty, the button does nothing.
				if (!deleteConfirmation.equals("")) {
					final AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setMessage(deleteConfirmation).setCancelable(false).setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							updatePending = false;
							validationPending = false;
							// deletePending is set before buildParams so the template gets
							// operationType deleteData.
							deletePending = true;
							service.setHandler(responseHandler);
							service.showProgress("Downloading...");
							service.setXmlRequest(490, wsMethod, buildParams(wsParams), false, "universaltable.xml", "Temp", true, 2000, 2010, false);
							service.onFinish();
							service.execute();
						}
					}).setNegativeButton("No", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
					final AlertDialog alert = builder.create();
					alert.show();
				}
				break;
			case R.id.select_all:
				String action = "false";
				// If the caption currently reads "select all", every selectable-boolean row gets
				// "true"; otherwise every one gets "false". The caption is then recomputed.
				if (selectAllButton.getText().toString().equals(getString(R.string.table_title_select_all))) {
					action = "true";
				}
				for (int i = 0; i < dataItems.count(); i++) {
					// Written only to selectable-boolean rows.
					if (dataItems.getValue(i, "DataType").equals("TypeSelectableBoolean")) {
						dataItems.updateValueIfPresent(i, "Value", action);
					}
				}
				adapter.refresh();
				updateSelectAllButton();
				break;
			default:
				break;
			}
		}

	}

	/**
	 * Applies screen results by request code. Codes 2100 to 2700 come from the single-value
	 * editors, 20000 to 29999 from the key/value picker with the row index added, 3000 from a
	 * nested table and 3234223 from the camera. Each branch writes into the row at selectedRow,
	 * then either starts validation or refreshes the list.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 2100 || requestCode == 2200 || requestCode == 2300 || requestCode == 2400 || requestCode == 2500 || requestCode == 2700) {
			if (resultCode == RESULT_OK) {
				Bundle extras = data.getExtras();
				String toValue = extras.getString("Data");

				// An unchanged value does nothing. currentItem still holds the value from before
				// the edit.
				if (!toValue.equals(currentItem.getString("Value"))) {
					dataItems.updateValueIfPresent(selectedRow, "Value", toValue);

					if (currentItem.isTrue("SubmitForValidation")) {
						validationPending = true;
						requestData();
					} else {
						validationPending = false;
						adapter.refresh();
					}
				}
			}
		}

		if (requestCode >= 20000 && requestCode < 30000) {
			if (resultCode == RESULT_OK) {
				Bundle extras = data.getExtras();
				String keyDescription = extras.getString("Key");
				String itemDescription = extras.getString("Value");

				// The row index comes from the code: 20004 gives row 4.
				applyKvpResult(keyDescription, itemDescription, requestCode - 20000);

				// Case-insensitive validation check. The flag set here is acted on by the next
				// requestData call, such as the one onResume makes.
				if ("true".equals(currentItem.getString("SubmitForValidation").toLowerCase())) {
					validationPending = true;
				} else {
					validationPending = false;
					adapter.refresh();
				}
			}
		}

		if (requestCode == 3000) {
			if (resultCode == RESULT_OK) {
				updatePending = false;
				deletePending = false;
				validationPending = false;

				Bundle extras = data.getExtras();
				String toValue = extras.getString("Data");

				// The result is written when Data differs from either Value or ValueFK.
				if (!toValue.equals(currentItem.getString("Value")) || !toValue.equals(currentItem.getString("ValueFK"))) {
					// After recreation the rows may still be waiting in the event queue, so they
					// are loaded before the write.
					if (dataItems.count() == 0) {
						if (AppSettings.getEventQueueSize() > 0) {
							this.dataItems.clear();
							this.dataItems.addRecordList(AppSettings.getEventQueue());
						}
					}

					// Rows that have ValueFK take the returned keys there; other rows take them in
					// Value.
					if (currentItem.containsKey("ValueFK")) {
						dataItems.updateValueIfPresent(selectedRow, "ValueFK", toValue);
					} else {
						dataItems.updateValueIfPresent(selectedRow, "Value", toValue);
					}

					if (currentItem.isTrue("SubmitForValidation")) {
						validationPending = true;
						requestData();
					} else {
						adapter.refresh();
					}
				}
			}
		}

		if (requestCode == 3234223) {
			if (resultCode == RESULT_OK) {
				File tempImageFile = getTempImageFile(ViewUniversalTableBisActivity.this);
				
				try {
					Bitmap cameraBitmap = null;
					ExifInterface exif = new ExifInterface(tempImageFile.getAbsolutePath());
					int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
					int angle = 0;

					// the angle follows the orientation tag
					if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
						angle = 90;
					} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
						angle = 180;
					} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
						angle = 270;
					}

					// Downscaled to the limits copied from the tapped row, so a large photo does
					// not fill memory.
					cameraBitmap = decodeSampledBitmap(tempImageFile, picMaxWidth, picMaxHeight);

					Matrix matrix = new Matrix();
					// Rotates about the centre by the EXIF angle, so a 90-degree rotation turns
					// 1000x750 into 750x1000.
					matrix.setRotate(angle, (float) cameraBitmap.getWidth() / 2, (float) cameraBitmap.getHeight() / 2);

					try {
						cameraBitmap = Bitmap.createBitmap(cameraBitmap, 0, 0, cameraBitmap.getWidth(), cameraBitmap.getHeight(), matrix, true);
					} catch (OutOfMemoryError exception) {
						cameraBitmap = Bitmap.createBitmap(cameraBitmap);
					}
					if (cameraBitmap != null) {
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						// Stored as a JPEG at quality 60, Base64-encoded, in the row's Value,
						// which getView decodes for display.
						cameraBitmap.compress(Bitmap.CompressFormat.JPEG, 60, bos);
						byte[] bytes = bos.toByteArray();
						String encoded = Base64Utils.encode(bytes);

						dataItems.updateValueIfPresent(selectedRow, "Value", encoded);

						// No request is sent here. The flag is acted on by a later requestData
						// call, such as onResume's while hasData is false.
						if ("true".equals(dataItems.getValue(selectedRow, "SubmitForValidation").toLowerCase())) {
							validationPending = true;
						}

						// The temp file is deleted only after the photo has been encoded.
						tempImageFile.delete();
					}
				} catch (OutOfMemoryError e) {
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Sets up the request object, buttons and adapter, then takes its settings from the saved
	 * state or from the launch extras. restoreState needs adapter and buttons to exist, because
	 * replaying a response updates both.
	 */
	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		setContentView(R.layout.universal_table_bis_layout);
		context = this;
		
		appResources = getResources();
		
		if (state != null) {
			restoredFromState = state.getBoolean("SavedInstance", false);
		}
		setTitle("MyPayRoll - Title");

		service = new CachedDataRequest();
		service.setContext(context);
		service.setResources(getResources());
		service.setHandler(responseHandler);
		service.onProgress(500);


		submitButton = (Button) findViewById(R.id.submit);
		submitButton.setOnClickListener(new ButtonClickListener());
		// All three buttons stay hidden until a response supplies their captions.
		submitButton.setVisibility(View.INVISIBLE);
		deleteButton = (Button) findViewById(R.id.delete);
		deleteButton.setOnClickListener(new ButtonClickListener());
		deleteButton.setVisibility(View.INVISIBLE);
		selectAllButton = (Button) findViewById(R.id.select_all);
		selectAllButton.setOnClickListener(new ButtonClickListener());
		selectAllButton.setVisibility(View.INVISIBLE);

		adapter = new RowAdapter();
		adapter.replaceItems(dataItems);
		setListAdapter(adapter);

		if (restoredFromState) {
			restoreState(state);
		} else {
			
			// A fresh start clears the event queue, so rows left there by an earlier instance are
			// not picked up by the 3000 result branch.
			AppSettings.clearEventQueue();
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				if (extras.containsKey("setTitle")) {
					title = extras.getString("setTitle");
					setTitle("MyPayRoll - " + extras.getString("setTitle"));
				}

				if (extras.containsKey("configType")) {
					configType = extras.getString("configType");
				}

				if (extras.containsKey("method")) {
					wsMethod = extras.getString("method");
				}

				if (extras.containsKey("params")) {
					wsParams = extras.getString("params");
				}

				if (extras.containsKey("sourceXml")) {
					sourceXml = extras.getString("sourceXml");
				}
				if (extras.containsKey("multiSelectKeys")) {
					// Wrapped in § so membership tests of the form §key§ also work for the first
					// and last keys.
					multiSelectKeys = "\u00A7" + extras.getString("multiSelectKeys") + "\u00A7";

					multiSelectEnabled = true;
				}

			}

		}

		ListView listView = getListView();
		listView.setTextFilterEnabled(true);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {

				RowViewHolder holder = new RowViewHolder();
				// The tag is the holder set in getView. Header rows have selectable false, so taps
				// on them do nothing.
				holder = (RowViewHolder) view.getTag();
				if (holder.selectable) {
					onRowClicked(position);
				}
			}
		});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		return true;
	}

	@Override
	protected void onDestroy() {
		// Stops the shared request object so a reply does not arrive after the screen is gone.
		service.stop();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Item id 0 opens the filter screen with request code 7001. The method returns false for
		// every item.
		switch (item.getItemId()) {
		case 0:
			Intent i = new Intent(getApplicationContext(), ViewFilterActivity.class);
			i.putStringArrayListExtra("DataSourceOriginal", filterItems.toMapList());
			startActivityForResult(i, 7001);
			break;
		}
		return false;
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		AppSettings.checkSessionExpired();
		super.onResume();

		// Without a session, the login screen opens. Otherwise requestData runs unless
		// restoreState found data.
		if (!LoginPrefs.restoreSession(this)) {
			Intent nextScreen = new Intent(this, ViewLoginActivity.class);
			startActivityForResult(nextScreen, 1000);
		} else {

			if (!hasData) {
				requestData();
			}
		}

	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		// Marker that onCreate reads to choose restoreState.
		state.putBoolean("SavedInstance", true);
		// Empty strings are left out; restoreState reads each one only when it is present.
		if (!title.equals("")) {
			state.putString("setTitle", title);
		}
		if (!configType.equals("")) {
			state.putString("configType", configType);
		}
		if (!wsMethod.equals("")) {
			state.putString("method", wsMethod);
		}
		if (!wsParams.equals("")) {
			state.putString("params", wsParams);
		}
		if (!sourceXml.equals("")) {
			state.putString("sourceXml", sourceXml);

		}

		state.putInt("selectedRow", selectedRow);
		state.putInt("picMaxWidth", picMaxWidth);
		state.putInt("picMaxHeight", picMaxHeight);
		state.putString("multiSelectKeys", multiSelectKeys);
		state.putBoolean("multiSelectEnabled", multiSelectEnabled);

		state.putString("responseData", lastResponseData);
		state.putInt("responseParseType", lastParseType);
		state.putInt("requestType", lastRequestType);

		// The rows go to the AppSettings event queue, not to the bundle. restoreState,
		// applyResponse and the 3000 result branch read them back from there.
		if (dataItems.count() > 0) {
			state.putBoolean("ContainsData", true);
			AppSettings.setEventQueue(dataItems);
		}
	}

	/**
	 * Formats compact date and time strings by their trimmed length: 14 characters as
	 * yyyyMMddHHmmss, 8 as yyyyMMdd, 6 as HHmmss and 4 as HHmm. For example, "0930" becomes
	 * "09:30". Other lengths or parse failures give "", and month names follow the default locale.
	 */
	public CharSequence formatDate(String date) {
		String formatted = "";
		try {
			if (date.trim().length() == 14) {
				String raw = date;
				Date d = new SimpleDateFormat("yyyyMMddHHmmss").parse(raw.trim());
				formatted = new SimpleDateFormat("dd MMMM, yyyy  HH:mm").format(d);
			} else {
				if (date.trim().length() == 8) {
					String raw = date;
					Date d = new SimpleDateFormat("yyyyMMdd").parse(raw.trim());
					formatted = new SimpleDateFormat("dd MMMM, yyyy").format(d);
				} else {
					if (date.trim().length() == 6) {
						String raw = date;
						Date d = new SimpleDateFormat("HHmmss").parse(raw.trim());
						formatted = new SimpleDateFormat("HH:mm").format(d);
					} else {
						if (date.trim().length() == 4) {
							String raw = date;
							Date d = new SimpleDateFormat("HHmm").parse(raw.trim());
							formatted = new SimpleDateFormat("HH:mm").format(d);
						}
					}
				}
			}
		} catch (Exception e) {
		}
		return formatted;
	}

	/**
	 * Opens the screen that fits the tapped row's DataType; rows whose Editable is not "true" do
	 * nothing. The request code used tells onActivityResult which branch handles the answer.
	 */
	public void onRowClicked(int position) {
		// Both are set before any screen opens, because the result handlers read them.
		currentItem = adapter.getItem(position);
		selectedRow = position;
		if (currentItem.getString("Editable").toLowerCase().equals("true")) {
			if ("TypeTable".equals(currentItem.getString("DataType"))) {
				downloadTable(currentItem);
			} else {
				if ("TypeKeyValuePair".equals(currentItem.getString("DataType"))) {
					kvpItems.clear();
					String multiUniversalTableKeys = currentItem.getString("DataTableListOfValues");
					// DataTableListOfValues is split on "|" and "=" into entries with Key and
					// Description fields for the picker.
					kvpItems.parsePairs(multiUniversalTableKeys, "Key", "Description", "|", "=");

					Intent i = new Intent(getApplicationContext(), ViewKvpTableActivity.class);
					i.putStringArrayListExtra("DataSourceOriginal", kvpItems.toMapList());
					i.putExtra("Key", currentItem.getString("ValueFK"));

					i.putExtra("setTitle", currentItem.getString("DataTableTitle"));

					i.putExtra("OnSelectReturnField", "Key");
					i.putExtra("CellName", 10);
					// request codes 20000-29999 carry the selected row
					startActivityForResult(i, 20000 + selectedRow);
				} else {
					if ("TypeString".equals(currentItem.getString("DataType"))) {
						Intent i = new Intent(getApplicationContext(), ViewUniversalTableEditActivity.class);
						i.putExtra("Value", currentItem.getString("Value"));
						i.putExtra("Description1", currentItem.getString("Description1"));
						i.putExtra("DataEditExtraInfo", currentItem.getString("DataEditExtraInfo"));
						i.putExtra("KeyboardType", currentItem.getString("KeyboardType"));
						i.putExtra("DataMinLen", currentItem.getString("DataMinLen"));
						i.putExtra("DataMaxLen", currentItem.getString("DataMaxLen"));

						// specialCheck codes 100 to 700 tell the shared editor which input to
						// expect. Each one pairs with a request code from 2100 to 2700.
						i.putExtra("specialCheck", "100");
						if (!"".equals(currentItem.getString("DataEditDisclaimer"))) {
							i.putExtra("DataEditDisclaimer", currentItem.getString("DataEditDisclaimer"));
							i.putExtra("DataEditDisclaimerTitle", currentItem.getString("DataEditDisclaimerTitle"));
							i.putExtra("DataEditDisclaimerButtonCaption", currentItem.getString("DataEditDisclaimerButtonCaption"));
						}

						startActivityForResult(i, 2100);
					} else {
						if ("TypeEmail".equals(currentItem.getString("DataType"))) {
							Intent i = new Intent(getApplicationContext(), ViewUniversalTableEditActivity.class);
							i.putExtra("Value", currentItem.getString("Value"));
							i.putExtra("Description1", currentItem.getString("Description1"));
							i.putExtra("DataEditExtraInfo", currentItem.getString("DataEditExtraInfo"));
							i.putExtra("KeyboardType", currentItem.getString("KeyboardType"));
							i.putExtra("DataMinLen", currentItem.getString("DataMinLen"));
							i.putExtra("DataMaxLen", currentItem.getString("DataMaxLen"));

							i.putExtra("specialCheck", "200");
							startActivityForResult(i, 2200);
						} else {
							if ("TypeInteger".equals(currentItem.getString("DataType"))) {
								Intent i = new Intent(getApplicationContext(), ViewUniversalTableEditActivity.class);
								i.putExtra("Value", currentItem.getString("Value"));
								i.putExtra("Description1", currentItem.getString("Description1"));
								i.putExtra("DataEditExtraInfo", currentItem.getString("DataEditExtraInfo"));
								i.putExtra("KeyboardType", currentItem.getString("KeyboardType"));
								i.putExtra("MinValue", currentItem.getString("DataMinValue"));
								i.putExtra("MaxValue", currentItem.getString("DataMaxValue"));

								i.putExtra("specialCheck", "300");
								startActivityForResult(i, 2300);
							} else {
								if ("TypeStringMemo".equals(currentItem.getString("DataType")) || "TypeMemo".equals(currentItem.getString("DataType"))) {
									Intent i = new Intent(getApplicationContext(), ViewUniversalTableEditActivity.class);
									i.putExtra("Value", currentItem.getString("Value"));
									i.putExtra("Description1", currentItem.getString("Description1"));
									i.putExtra("DataEditExtraInfo", currentItem.getString("DataEditExtraInfo"));
									i.putExtra("KeyboardType", currentItem.getString("KeyboardType"));
									i.putExtra("DataMinLen", currentItem.getString("DataMinLen"));
									i.putExtra("DataMaxLen", currentItem.getString("DataMaxLen"));

									i.putExtra("specialCheck", "400");
									startActivityForResult(i, 2400);
								} else {
									if ("-TypeDate-TypeDateTime-TypeTime-".contains(currentItem.getString("DataType"))) {
										Intent i = new Intent(getApplicationContext(), ViewUniversalTableEditActivity.class);
										i.putExtra("Value", currentItem.getString("Value"));
										i.putExtra("Description1", currentItem.getString("Description1"));
										i.putExtra("DataEditExtraInfo", currentItem.getString("DataEditExtraInfo"));
										i.putExtra("DataMinValue", currentItem.getString("DataMinValue"));
										i.putExtra("DataMaxValue", currentItem.getString("DataMaxValue"));
										// The remove button is offered only when the field is not
										// required.
										i.putExtra("showRemoveButton", !currentItem.getString("DataIsRequired").equals("true"));
										
										if (currentItem.getString("DataType").equals("TypeDateTime")) {
											i.putExtra("specialCheck", "510");
										} else if (currentItem.getString("DataType").equals("TypeDate")) {
											i.putExtra("specialCheck", "500");
										} else if (currentItem.getString("DataType").equals("TypeTime")) {
											i.putExtra("specialCheck", "600");
										}
										startActivityForResult(i, 2500);
									} else {
										if ("TypeDisclaimerAcceptance".equals(currentItem.getString("DataType"))) {
											Intent i = new Intent(getApplicationContext(), ViewUniversalTableEditActivity.class);
											i.putExtra("Value", "");
											i.putExtra("Title", currentItem.getString("DataEditDisclaimerTitle"));
											i.putExtra("ExtraInfo", currentItem.getString("DataEditDisclaimer"));
											i.putExtra("ButtonAcceptanceCaption", currentItem.getString("DataEditDisclaimerButtonCaption"));
											i.putExtra("specialCheck", "700");
											startActivityForResult(i, 2700);
										} else {
											if ("UniversalTable".equals(currentItem.getString("DataType")) || "UniversalTableMultiKey".equals(currentItem.getString("DataType"))) {
												Intent i = new Intent(getApplicationContext(), ViewUniversalTableActivity.class);
												i.putExtra("configType", currentItem.getString("UniversalTableType"));
												i.putExtra("setTitle", currentItem.getString("UniversalTableTitle"));
												i.putExtra("method", currentItem.getString("Method"));
												// The nested screen's parameters are built from this
												// form's rows through the ParamsKeys template.
												i.putExtra("params", buildParams(currentItem.getString("ParamsKeys")));
												if ("UniversalTableMultiKey".equals(currentItem.getString("DataType"))) {
													// For multi-key rows, the row's current keys are
													// passed as multiSelectKeys.
													i.putExtra("multiSelectKeys", currentItem.getString("ValueFK"));
												}
												startActivityForResult(i, 3000);
											} else {
												if ("TypePicture".equals(currentItem.getString("DataType"))) {
													// The limits are kept in fields because the camera
													// result arrives later, in onActivityResult.
													picMaxWidth = Integer.parseInt(currentItem.getNumberString("DataPictureMaxWidth"));
													picMaxHeight = Integer.parseInt(currentItem.getNumberString("DataPictureMaxHeight"));

													// An empty picture goes straight to the camera; an
													// existing one asks before replacing it.
													if ("".equals(currentItem.getString("Value").trim())) {
														launchCamera();
													} else {
														final AlertDialog.Builder builder = new AlertDialog.Builder(context);
														builder.setMessage(appResources.getString(R.string.replace_picture_confirmation)).setCancelable(false).setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
															@Override
															public void onClick(DialogInterface dialog, int id) {
																launchCamera();
															}
														}).setNegativeButton(R.string.alert_button_no, new DialogInterface.OnClickListener() {
															@Override
															public void onClick(DialogInterface dialog, int id) {
																dialog.cancel();
															}
														});
														final AlertDialog alert = builder.create();
														alert.show();
													}
												} else {
													if ("TypeSelectableBoolean".equals(currentItem.getString("DataType"))) {
														// Toggling works only in multi-select mode. A value
														// that is neither true nor false is read as checked
														// when its key appears in multiSelectKeys, and is
														// written as the opposite.
														if (multiSelectEnabled) {
															if ("true".equals(currentItem.getString("Value"))) {
																dataItems.updateValueIfPresent(selectedRow, "Value", "false");
															} else {
																if ("false".equals(currentItem.getString("Value"))) {
																	dataItems.updateValueIfPresent(selectedRow, "Value", "true");
																} else {
																	if (multiSelectKeys.contains("\u00A7" + currentItem.getString("KeyMultiselect") + "\u00A7")) {
																		dataItems.updateValueIfPresent(selectedRow, "Value", "false");
																	} else {
																		dataItems.updateValueIfPresent(selectedRow, "Value", "true");
																	}
																}
															}
															adapter.refresh();
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}
}
