/*
 * Runs a travel-data synchronization with a server as a chain of XML requests, and every response
 * comes back through one Handler. A sync starts with request 600 (mtSyncronizeData). Its response
 * either applies deletions and SQL commands and passes insert/update lists to
 * TravelBatchOperations, or lists the local entries to upload. Uploads go out as one 610
 * (mtSetEntries) request and then one 620 request per picture; after that, entriesSent is set and
 * a final 600 closes the cycle. Per-row failures build up in errorList, which a details screen
 * shows, and the running flag drives which buttons are visible.
 */
package it.renvemex.MyPayRoll;

import app.data.request.AlertUtils;
import app.data.request.AppSettings;
import app.data.request.AppUtils;
import app.data.request.CachedDataRequest;
import app.data.request.DbAdapter;
import app.data.request.LoadingIndicator;
import app.data.request.LoginPrefs;
import app.data.request.ParamMap;
import app.data.request.RowList;
import app.data.request.TravelBatchOperations;
import app.data.request.TravelXml;
import app.data.request.XmlResponseParser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

@SuppressLint("DefaultLocale")
public class ViewTravelSyncActivity extends Activity {
	private Button syncButton;
	private Button fullSyncButton;
	private Button cancelButton;
	private ProgressBar progressBar;
	private ProgressBar operationProgressBar;
	private ProgressBar secondaryProgressBar;
	private TextView statusText;
	private CheckBox picturesCheckBox;
	/**
	 * Filled from the server's UploadList sub-maps. pictureEntries is consumed from the front, one
	 * row per picture request, so its count is the number of pictures still to send.
	 */
	private RowList timeEntries=new RowList();
	private RowList expenseEntries=new RowList();
	private RowList pictureEntries=new RowList(); 
	private RowList kmEntries=new RowList();
	/**
	 * Rows with Key "Error" and the message as Value. It grows across a whole run and is cleared
	 * only when a sync button starts a new run.
	 */
	private RowList errorList=new RowList();
	private String pendingMessage="";
	private int pendingCount=0;
	private String params="";
	public boolean running=false;
	/**
	 * fullSync is passed negated to buildSyncXml. entriesSent marks that uploads are finished, so
	 * the next mtSyncronizeData response ends the run instead of uploading again.
	 */
	public boolean fullSync,entriesSent;
	/**
	 * Keeps later success messages from overwriting the cancelled status text.
	 */
	public boolean isCancelled;
	/**
	 * totalOperations is the max of operationProgressBar and clamps reported progress.
	 * totalPictures is the picture count taken when an upload list is received.
	 */
	public int totalOperations=0, totalPictures=0;
	private Context context;
	Resources resources;
	private CachedDataRequest requestManager;
	public TravelBatchOperations syncManager=new TravelBatchOperations();
	/**
	 * Shows a non-cancelable prompt. "View details" opens ViewKvpTableActivity with errorList
	 * converted to a map list under request code 20000; "No" only dismisses the dialog.
	 */
	private void showErrorDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(getResources().getString(R.string.sync_errors_prompt))
				.setCancelable(false)
				.setPositiveButton(getResources().getString(R.string.view_details), new DialogInterface.OnClickListener() {
					public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {						
						Intent myIntent=new Intent(getApplicationContext(), ViewKvpTableActivity.class);
						myIntent.putStringArrayListExtra("DataSourceOriginal", errorList.toMapList());
						myIntent.putExtra("Key", "Error");
						myIntent.putExtra("setTitle", resources.getString(R.string.failed_operations));
						myIntent.putExtra("OnSelectReturnField", "Key");
						myIntent.putExtra("CellName", 10);
						startActivityForResult(myIntent, 20000);
					}	
				})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
						dialog.cancel();
					}
				});
		final AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Handles two kinds of messages. Those with Caller "TravelBatchOperations" report batch
	 * progress through a Selector string. All others are request results from requestManager.
	 */
	private Handler responseHandler = new Handler() {
		             public void handleMessage(Message msg) {
						Bundle bundleResponse = msg.getData();
						if("TravelBatchOperations".equals(bundleResponse.getString("Caller"))){
							if (bundleResponse.getString("Selector").equals("didStartedOperationsWithCount")){
								totalOperations=bundleResponse.getInt("totalOperations", 0);
								operationProgressBar.setMax(totalOperations);
							}else if (bundleResponse.getString("Selector").equals("didFinishedSingleOperationWithNumber")){
								int value=bundleResponse.getInt("currentOperation", 0);
								// Clamps to the max. For example, with totalOperations 40 a
								// reported value of 45 sets progress to 40.
								operationProgressBar.setProgress((value<totalOperations) ? value : totalOperations);
							}else if (bundleResponse.getString("Selector").equals("didFinishedOperationsWithId")){
								// Only the id 100, which handleResponse passes to startOperations,
								// ends the run here.
								if (bundleResponse.getInt("type", 0)==100){
									if(errorList.count()>0){
										if (!isCancelled) statusText.setText(resources.getString(R.string.sync_complete_with_errors));
										showErrorDialog();
									}else{
										if (!isCancelled) statusText.setText(resources.getString(R.string.sync_successfuly));
									}
									progressBar.setMax(100);
									progressBar.setProgress(100);
									running=false;
									updateButtons();
								}
							}else if (bundleResponse.getString("Selector").equals("didFinishedWithErrorNumber")){
								running=false;
								ParamMap currentValues=new ParamMap();
								currentValues.putPairsReversed(resources.getString(R.string.invalid_sync_response), "Value", "Error", "Key");
								errorList.add(currentValues);
								showErrorDialog();
							}else{
								running=false;
								ParamMap currentValues=new ParamMap();
								currentValues.putPairsReversed(resources.getString(R.string.sync_exception), "Value", "Error", "Key");
								errorList.add(currentValues);
								showErrorDialog();
								
							}
						}else{
							// A response is handled only when its error code is empty or "0" and
							// the parse type is nonzero. Types 600, 610 and 620 all go to
							// handleResponse, which tells them apart by the root key. Other
							// request types, such as 0 used for mtSqlListDone, are ignored. An
							// empty body only hides the loading indicator.
							if((("".equals(bundleResponse.getString("ResponseErrCode")))||("0".equals(bundleResponse.getString("ResponseErrCode"))))&&(bundleResponse.getInt("ResponseParseType")!=0)){
								if(!"".equals(bundleResponse.getString("ResponseData"))){
									if(bundleResponse.getInt("RequestType") == 600){
										handleResponse(bundleResponse.getString("ResponseData"), bundleResponse.getInt("ResponseParseType"), bundleResponse.getString("RequestAction"));
									}else if(bundleResponse.getInt("RequestType")== 610){
										handleResponse(bundleResponse.getString("ResponseData"), bundleResponse.getInt("ResponseParseType"), bundleResponse.getString("RequestAction"));
									}else if(bundleResponse.getInt("RequestType") == 620){
											handleResponse(bundleResponse.getString("ResponseData"), bundleResponse.getInt("ResponseParseType"), bundleResponse.getString("RequestAction"));
									}
								}else{
									LoadingIndicator.hide();
								}
							}else if(!"".equals(bundleResponse.get("ResponseErrMessage"))){
								AlertUtils.showAlert(context, getResources().getString(R.string.AppErrorTitle).toString(), bundleResponse.get("ResponseErrMessage").toString());
							}else if(!"".equals(bundleResponse.get("ExceptionErrMessage"))){
								AlertUtils.showAlert(context, getResources().getString(R.string.AppErrorTitle).toString(), bundleResponse.get("ExceptionErrMessage").toString());
							}
						}
					}
		 };
		 /**
		  * Parses the XML and branches on which root key the values contain: mtSyncronizeData,
		  * mtSetEntries or mtSetExpensesPictureResponse. Each branch decides the next request, so
		  * this method moves the chain forward.
		  */
		 private void handleResponse(String response, int responseParseType,String RequestActionRequestAction) {
				XmlResponseParser responseParser;
				responseParser = new XmlResponseParser(context, response, responseParseType,false);

				if (responseParser.isDataLoaded()) {
					ParamMap currentValues=new ParamMap();
					RowList currentRows;
					int i;
					currentValues = responseParser.getValues();
					if (currentValues.containsKey("mtSyncronizeData")) {
						// Deletion flags are compared after lowercasing, so "True" and "TRUE" also
						// trigger the local deletes.
						if (currentValues.getString("DeleteAllAuxData").toLowerCase().equals("true")) {
							new DbAdapter(context).deleteAllCategories();
						}
						if (currentValues.getString("DeleteAllTimeData").toLowerCase().equals("true")) {
							new DbAdapter(context).deleteExpensesByType("Time");
						}
						if (currentValues.getString("DeleteAllExpensesData").toLowerCase()
								.equals("true")) {
							new DbAdapter(context).deleteExpensesByType("");
						}
						if (currentValues.getString("DeleteAllKmData").toLowerCase().equals("true")) {
							new DbAdapter(context).deleteExpensesByType("Km");
						}
						// Runs each command that has both a non-empty Execute and Id. It builds a
						// "|"-joined list of ids, with a "-" prefix on commands that failed: for
						// example, id 7 succeeding and id 9 failing gives "7|-9". That list is
						// reported back as mtSqlListDone.
						if ("true".equals(currentValues.getString("SqlList"))) {
							if (currentValues.containsKey("itemsArray-SqlList-SqlCommandsDict")) {
								currentRows=new RowList();
								currentRows.addRecordList(currentValues.getSubMap("itemsArray-SqlList-SqlCommandsDict"));
								String sqlResults="";
								for (i = 0; i < currentRows.count(); i++) {
									String execute=currentRows.getValue(i, "Execute");
									String id=currentRows.getValue(i, "Id");
									if (!(execute.equals(""))&&!(id.equals(""))){
										DbAdapter dbAdapter = new DbAdapter(context);
										sqlResults +=(sqlResults.equals("") ? "" : "|")+ (dbAdapter.executeSql(execute) ? "" : "-")+ id;
									}
								}
								if (!sqlResults.equals("")) {
										requestManager.setHandler(responseHandler);
										requestManager.showProgress(resources.getString(R.string.loading));
										requestManager.setXmlRequest(0,
												"mtSqlListDone",TextUtils.htmlEncode(sqlResults),
												false,"mtSqlListDone.xml","Temp",false, 0,0,false);
										requestManager.onFinish();
										requestManager.execute();
								}
							}
						}
						// Any server-side change list hands the whole value map to the batch
						// manager. The run then ends only through the didFinishedOperationsWithId
						// message, and LastTimeStampServer is given to it through setUserCode.
						if (("true".equals(currentValues.getString("InsertList")))||("true".equals(currentValues.getString("UpdateList")))||("true".equals(currentValues.getString("DeleteList")))
								||("true".equals(currentValues.getString("PhysicalDeleteList")))||("true".equals(currentValues.getString("ResponseList")))) {
							progressBar.setMax(100);
							progressBar.setProgress(80);
							secondaryProgressBar.setMax(100);
							secondaryProgressBar.setProgress(100);
							syncManager.setUserCode(currentValues.getString("LastTimeStampServer"));
							syncManager.startOperations(context,100,currentValues, responseHandler);
						}else if ("true".equals(currentValues.getString("UploadList"))) {
							progressBar.setMax(100);
							progressBar.setProgress(40);
							timeEntries.clear();
							if (currentValues.containsKey("itemsArray-UploadList-TimeEntriesDict")) {
								timeEntries.addRecordList(currentValues.getSubMap("itemsArray-UploadList-TimeEntriesDict"));
							}
							kmEntries.clear();
							if (currentValues.containsKey("itemsArray-UploadList-KmEntriesDict")) {
								kmEntries.addRecordList(currentValues.getSubMap("itemsArray-UploadList-KmEntriesDict"));
							}
							expenseEntries.clear();
							if (currentValues.containsKey("itemsArray-UploadList-ExpenseEntriesDict")) {
								expenseEntries.addRecordList(currentValues.getSubMap("itemsArray-UploadList-ExpenseEntriesDict"));
							}
							pictureEntries.clear();
							if (currentValues.containsKey("itemsArray-UploadList-PictureExpenseEntriesDict")) {
								pictureEntries.addRecordList(currentValues.getSubMap("itemsArray-UploadList-PictureExpenseEntriesDict"));
								// totalPictures changes only when picture rows are present, so
								// otherwise it keeps the value from an earlier upload list.
								totalPictures=pictureEntries.count();
							}
							// This is the closing sync that follows the uploads, so the run
							// finishes here rather than uploading again.
							if (entriesSent) {
								if(errorList.count()>0){
									statusText.setText(resources.getString(R.string.sync_complete_with_errors));
									showErrorDialog();
								}else{
									if (!isCancelled) statusText.setText(resources.getString(R.string.sync_successfuly));
								}
								progressBar.setMax(100);
								progressBar.setProgress(100);
								running=false;
								updateButtons();
							}else if ((expenseEntries.count()>0)||(timeEntries.count()>0)||(kmEntries.count()>0)) {
								sendRequest(610);
							}else if(pictureEntries.count()>0&&picturesCheckBox.isChecked()) {
								sendRequest(620);
							}else{
								if (!isCancelled) statusText.setText(resources.getString(R.string.sync_successfuly));
								running=false;
								updateButtons();
							}
						}else{
							if (!isCancelled) statusText.setText(resources.getString(R.string.sync_successfuly));
							running=false;
							updateButtons();
						}
					}else if (currentValues.containsKey("mtSetEntries")) {
						progressBar.setMax(100);
						progressBar.setProgress(60);
						processSetResponse(currentValues, "mtSetEntries"); // Risposta dopo mtSetEntries
						if (!entriesSent) {
							if(pictureEntries.count()>0&&picturesCheckBox.isChecked()) {
								sendRequest(620);
							}else{
								entriesSent=true;
								sendRequest(600);
							}
						}	
					}else if (currentValues.containsKey("mtSetExpensesPictureResponse")) {
						progressBar.setMax(100);
						progressBar.setProgress(100);
						processSetResponse(currentValues, "mtSetExpensesPictureResponse");
						if (!entriesSent) {
							if(pictureEntries.count()>0&&picturesCheckBox.isChecked()) {
								sendRequest(620);
							}else{
								entriesSent=true;
								sendRequest(600);
							}
						}	
					}
				}
		 }
		 /**
		  * Picture responses list rows under itemsArrayDict. Entry responses have separate
		  * expense, time and km sub-maps, and each one is checked in turn.
		  */
		 private void processSetResponse(ParamMap rootObject, String type) {
			 RowList currentRows;
			if (type.equals("mtSetExpensesPictureResponse")) {
				currentRows = new RowList();
				currentRows.addRecordList(rootObject.getSubMap("itemsArrayDict"));
				collectErrors(currentRows);
			} else if (type.equals("mtSetEntries")) {
				currentRows = new RowList();
				currentRows.addRecordList(rootObject.getSubMap("itemsArray-ExpenseEntriesDict"));
				collectErrors(currentRows);
				currentRows = new RowList();
				currentRows.addRecordList(rootObject.getSubMap("itemsArray-TimeEntriesDict"));
				collectErrors(currentRows);
				currentRows = new RowList();
				currentRows.addRecordList(rootObject.getSubMap("itemsArray-KmEntriesDict"));
				collectErrors(currentRows);
			}
		}
		 /**
		  * Any row whose Result is not exactly "OK" adds its ErrorMessage as an error row.
		  */
		 private void collectErrors(RowList line) {
			ParamMap row;
			ParamMap currentValues=new ParamMap();
			for (int i = 0; i < line.count(); i++) {
				row = (ParamMap) line.get(i);
				if(!row.getString("Result").equals("OK")){
					// A new map for each error, so rows in errorList never share one instance.
					currentValues=new ParamMap();
					currentValues.putPairsReversed(row.getString("ErrorMessage"), "Value", "Error", "Key");
					errorList.add(currentValues);
				}
			}
		}
		 /**
		  * Builds and sends the request for the given type. Without a restorable session it opens
		  * the login screen under request code 1000 and sends nothing.
		  */
		 private void sendRequest(int type) {
			 	ParamMap valuesToRetry;
			 	if (!LoginPrefs.restoreSession(context)){
					Intent myIntent = new Intent(this,ViewLoginActivity.class);
					this.startActivityForResult(myIntent, 1000);
				}else {
					if (type == 600) {
						// A full sync passes false here and a normal sync passes true.
						String xml = TravelXml.buildSyncXml(context, !fullSync);
						requestManager.setHandler(responseHandler);
						requestManager.showProgress(resources.getString(R.string.loading));
						requestManager.setXmlRequest(600,
								"mtSyncronizeData",TextUtils.htmlEncode(xml),
								false,"mtSyncronizeData.xml","Temp",false, 3010,3000,false);
						requestManager.onFinish();
						requestManager.execute();
					} else if (type == 610) { 
						// Collects only non-empty IdClient values from each upload list for the
						// entries XML.
						RowList timeEntryIds=new RowList();
						RowList expenseEntryIds=new RowList();
						RowList kmEntryIds=new RowList();
						String id;
						for (int i = 0; i < timeEntries.count(); i++) {
							id=timeEntries.getValue(i, "IdClient");
							if (!(id.equals("")))
								timeEntryIds.add(id);
						}
						for (int i = 0; i < expenseEntries.count(); i++) {
							id=expenseEntries.getValue(i, "IdClient");
							if (!(id.equals("")))
								expenseEntryIds.add(id);
						}
						for (int i = 0; i < kmEntries.count(); i++) {
							id=kmEntries.getValue(i, "IdClient");
							if (!(id.equals("")))
								kmEntryIds.add(id);
						}
						String xml = TravelXml.buildEntriesXml(context,timeEntryIds,expenseEntryIds,kmEntryIds);
						progressBar.setProgress(80);
						requestManager.setHandler(responseHandler);
						requestManager.showProgress(resources.getString(R.string.loading));
						requestManager.setXmlRequest(610,
								"mtSetEntries",TextUtils.htmlEncode(xml),
								false,"mtSetEntries.xml","Temp",false, 3060,3050,false);
						requestManager.onFinish();
						requestManager.execute();
					}else if (type == 620) {
						// Once entriesSent is set, no more picture requests are made.
						if (entriesSent) return;
						if(pictureEntries.count()>0){
							boolean searching = true;
							String id = "", xml = "";
							// Takes the first picture entry with a client id, dropping the ones without
							while (searching) {
								// For example, with rows whose ids are "", "12" and "15", the
								// first pass removes "" and the second takes "12" and removes it,
								// leaving one row. If every id is empty, id ends as "" and the
								// list ends empty.
								id=pictureEntries.getValue(0, "IdClient");
								if (!(id.equals("")))
									searching=false;
								pictureEntries.remove(0);
								if (pictureEntries.count()<=0)
									searching=false;
							}
							if (!(id.equals(""))){
								xml = TravelXml.buildPictureXml(context,id);
								// A missing picture file is recorded as an error, but the request
								// is still sent when the XML is non-empty.
								if (!TravelXml.pictureExists(id)){
									valuesToRetry=new ParamMap();
									valuesToRetry.putPairsReversed(resources.getString(R.string.picture_nonexist).replace("#1#", TravelXml.formatCode(id)+".jpeg"), "Value", "Error", "Key");
									errorList.add(valuesToRetry);
								}
								if(!xml.equals("")){
									requestManager.setHandler(responseHandler);
									requestManager.showProgress(resources.getString(R.string.loading));
									requestManager.setXmlRequest(620,
											"mtSetExpensesPicture",TextUtils.htmlEncode(xml),
											false,"mtSetExpensesPictureResponse.xml","Temp",false, 3080,3070,false);
									requestManager.onFinish();
									requestManager.execute();
								}
							}
							if(totalPictures!=0&&totalPictures<(totalPictures-pictureEntries.count())){
								progressBar.setMax(totalPictures);
								progressBar.setProgress(totalPictures-pictureEntries.count());
							}else{
								secondaryProgressBar.setMax(100);
								secondaryProgressBar.setProgress(100);
							}
							// When no request went out, no response will arrive to continue the
							// chain. So it recurses directly to the next picture, or to the
							// closing sync once the list is empty.
							if (id.equals("")||xml.equals("")){
								if(pictureEntries.count()>0){
									sendRequest(620);
								}else{
									entriesSent=true;
									sendRequest(600);
								}
							}
						}
					}else{
						running=false;
						updateButtons();
					}
				}
		 }
		 					
		/**
		 * The two sync buttons reset the same state and differ only in fullSync. Cancel stops only
		 * the batch operations.
		 */
		private class ButtonClickListener implements View.OnClickListener {
			@Override
			public void onClick(final View v) {
				switch (v.getId()) {
					case R.id.SyncButton:
						isCancelled=false;
						errorList.clear();
						statusText.setText(resources.getString(R.string.sync_running));
						running = true;
						fullSync=false;
						updateButtons();
						progressBar.setProgress(10);
						operationProgressBar.setProgress(0);
						secondaryProgressBar.setProgress(0);
						progressBar.setMax(100);
						operationProgressBar.setMax(100);
						secondaryProgressBar.setMax(100);
						// Clearing pictureEntries and resetting entriesSent keeps an earlier run's
						// leftovers from cutting the new chain short.
						pictureEntries.clear(); 
						entriesSent=false;
						// With no network, the run ends before any request is sent.
						if (AppUtils.isNetworkAvailable(context))
							sendRequest(600);
						else{
							running = false;
							updateButtons();
						}
						break;
					case R.id.FullSyncButton:
						isCancelled=false;
						errorList.clear();
						statusText.setText(resources.getString(R.string.sync_running));
						running = true;
						fullSync=true;
						updateButtons();
						progressBar.setProgress(10);
						operationProgressBar.setProgress(0);
						secondaryProgressBar.setProgress(0);
						progressBar.setMax(100);
						operationProgressBar.setMax(100);
						secondaryProgressBar.setMax(100);
						pictureEntries.clear(); 
						entriesSent=false;
						if (AppUtils.isNetworkAvailable(context))
							sendRequest(600);
						else{
							running = false;
							updateButtons();
						}
						break;
					case R.id.CancelButton:
						if(running){
							// Only the TravelBatchOperations work is told to stop. The status and
							// flags are updated even when nothing is running.
							syncManager.requestStop();
						}
						isCancelled=true;
						statusText.setText(resources.getString(R.string.sync_cancelled));
						running = false;
						updateButtons();
						break;
					default:
						break;
				}
			}
		}

		@Override
		protected void onDestroy() {
			// Stops the request manager so that no further responses are delivered after the
			// activity is destroyed.
			requestManager.stop();
			super.onDestroy();
		}

		@Override
		public void onResume() {
			// Checks session expiry on every return to the screen, and opens the login screen when
			// the session cannot be restored.
			AppSettings.checkSessionExpired();
			super.onResume();
			if (LoginPrefs.restoreSession(this)) { }
			else {
				Intent myIntent = new Intent(this, ViewLoginActivity.class);
				this.startActivityForResult(myIntent, 1000);
			}
		}

		@SuppressWarnings("deprecation")
		@Override
		public void onBackPressed() {
			// Back always returns RESULT_OK with an empty intent.
			Intent myIntent = new Intent();
			setResult(RESULT_OK, myIntent);
			finish();
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.view_travel_sync);
			context=this;
			resources=getResources();
			setTitle("MyPayRoll - "+resources.getString(R.string.travel_syncronization));
			syncButton = (Button) findViewById(R.id.SyncButton);
			syncButton.setOnClickListener(new ButtonClickListener());
			fullSyncButton = (Button) findViewById(R.id.FullSyncButton);
			fullSyncButton.setOnClickListener(new ButtonClickListener());
			cancelButton = (Button) findViewById(R.id.CancelButton);
			cancelButton.setOnClickListener(new ButtonClickListener());

			progressBar = (ProgressBar) findViewById(R.id.ProgressBar);
			operationProgressBar = (ProgressBar) findViewById(R.id.OperationProgressBar);
			secondaryProgressBar = (ProgressBar) findViewById(R.id.SecondaryProgressBar);
			picturesCheckBox = (CheckBox) findViewById(R.id.PicturesCheckbox);
			// Hidden, but its checked state still decides whether pictures are uploaded.
			picturesCheckBox.setVisibility(View.INVISIBLE);
			statusText = (TextView) findViewById(R.id.StatusText);
			
			Bundle b = getIntent().getExtras();
			if (b!=null){
				if (b.containsKey("Params")) params=b.getString("Params");
			}

			// One request manager serves every request in the run. sendRequest sets its handler
			// again before each call.
			requestManager=new CachedDataRequest();
			requestManager.setContext(this);
			requestManager.setResources(getResources());
			requestManager.setHandler(responseHandler);
			requestManager.onProgress(500);
			updateButtons();
			
			// An empty category table clears the stored travel timestamp and shows a
			// wrong-database alert.
			DbAdapter dbAdapter = new DbAdapter(context);
			RowList categoryRows = new RowList();
			categoryRows = dbAdapter.getCategories("",100);
			if (categoryRows.count() == 0) {
				LoginPrefs.clearTravelLastTimeStamp(context);
				AlertUtils.showAlert(context, getResources().getString(R.string.AppErrorTitle).toString(), getResources().getString(R.string.wrong_db));
			}
		}
		
		/**
		 * While running, only Cancel is visible and the pictures checkbox is disabled. Otherwise
		 * both sync buttons show and Cancel is hidden.
		 */
		public void updateButtons() {
			syncButton.setVisibility(running ? View.GONE : View.VISIBLE);
			fullSyncButton.setVisibility(running ? View.GONE : View.VISIBLE);
			cancelButton.setVisibility(running ? View.VISIBLE : View.GONE);
			picturesCheckBox.setEnabled(!running);
		}
}
