/*
 * Shows one survey and sends back the chosen answer. onResume calls loadSurvey, which requests
 * "getSurvey" (type 450) with the "Params" extra through CachedDataRequest. responseHandler passes
 * the reply to onResponse, which stores the survey, answer, description and options and calls
 * showSurvey. The answer button opens ViewKvpTableActivity with the options, and its result (code
 * 12001) sets selectedKey and marks the survey answered. Pressing back after answering asks for
 * confirmation and calls submitSurvey ("setSurvey", type 455), whose reply closes the screen.
 */
package it.renvemex.MyPayRoll;

import app.data.request.AlertUtils;
import app.data.request.AppSettings;
import app.data.request.CachedDataRequest;
import app.data.request.LoadingIndicator;
import app.data.request.LoginPrefs;
import app.data.request.ParamMap;
import app.data.request.RowList;
import app.data.request.XmlResponseParser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

public class ViewSurveyActivity extends Activity {
	/**
	 * Turns the options' Key/Description pairs into Key/Value rows for the picker. It asks the
	 * picker to return the Key field and uses request code 12001, which onActivityResult handles.
	 */
	private class SurveyButtonListener implements View.OnClickListener {
		public void onClick(View v) {
			if (v.getId() == R.id.answer_button) {
				RowList possibleAnswer = options.projectTwoFields("Key", "Description", "Key", "Value");

				Intent intent = new Intent(getApplicationContext(), ViewKvpTableActivity.class);
				intent.putStringArrayListExtra("DataSourceOriginal", possibleAnswer.toMapList());
				intent.putExtra("OnSelectReturnField", "Key");
				intent.putExtra("CellName", 10);
				intent.putExtra("setTitle", title);
				startActivityForResult(intent, 12001);
			}
		}
	}

	private Context activityContext;
	private Button surveyButton;
	private CachedDataRequest requestManager;
	/**
	 * selectedKey is the Key of the picked option and is appended to params on submit. answer
	 * holds the Description shown in answerView.
	 */
	private String selectedKey = "";
	private String answer = "";
	private String description;
	private TextView answerView;
	private TextView hintView;
	private WebView descriptionWebView;

	private String key = "";
	private String params = "";
	private String title = "";
	

	/**
	 * Set only after a pick in onActivityResult. It decides whether onBackPressed asks to submit.
	 */
	boolean answered = false;
	private boolean loaded = false;
	ParamMap survey = new ParamMap();
	RowList options = new RowList();

	Resources resources;

	/**
	 * On failure it alerts with ResponseErrMessage first and falls back to ExceptionErrMessage.
	 * Replies to both 450 and 455 go to onResponse, which tells them apart by parse type.
	 */
	private Handler responseHandler = new Handler() {
		public void handleMessage(Message msg) {
			Bundle response = msg.getData();

			if ((!"".equals(response.getString("ResponseErrCode")) && !"0".equals(response.getString("ResponseErrCode"))) || response.getInt("ResponseParseType") == 0) {
				if (!"".equals(response.get("ResponseErrMessage"))) {
					AlertUtils.showAlert(activityContext, getResources().getString(R.string.app_name).toString(), response.get("ResponseErrMessage").toString());
				} else if (!"".equals(response.get("ExceptionErrMessage"))) {
					AlertUtils.showAlert(activityContext, getResources().getString(R.string.app_name).toString(), response.get("ExceptionErrMessage").toString());
				}
			} else {
				//Response OK
				if (!"".equals(response.getString("ResponseData"))) {
					if (response.getInt("RequestType") == 455) onResponse(response.getString("ResponseData"), response.getInt("ResponseParseType"));
					if (response.getInt("RequestType") == 450) onResponse(response.getString("ResponseData"), response.getInt("ResponseParseType"));				
				} else {
					LoadingIndicator.hide();
				}
			}
		}
	};

	private void onResponse(String xml, int parseType) {
		XmlResponseParser parser = new XmlResponseParser(activityContext, xml.toString(), parseType, false);

		if (parser.isDataLoaded()) {
			ParamMap values = parser.getValues();

			if (parseType == 1815 || parseType == 1810) {
				// answer and description come from the top-level parsed values. options is
				// replaced only when "itemsArrayDict" is present, so it keeps its old rows
				// otherwise.
				answer = (survey = parser.getValues()).getString("Answer");
				description = survey.getString("Description");
				if (values.hasValue("itemsArrayDict")) options = ((RowList) values.get("itemsArrayDict"));

				showSurvey();
			}

			if (parseType == 1830 || parseType == 1835) {
				// Only the exact message "OK" closes the screen at once. Any other value shows an
				// error alert, and its button also closes the screen.
				if (values.getString("Message").equals("OK")) {
					finish();
				} else {
					AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
					builder1.setMessage(getResources().getString(R.string.msg_fbck_msg_error)).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							finish();
						}
					});
					AlertDialog alert11 = builder1.create();
					alert11.show();
				}
			}
		}
	}

	private void loadSurvey() {
		if (!LoginPrefs.restoreSession(activityContext)) {
			//Lancio Login
			Intent intent = new Intent(this, ViewLoginActivity.class);
			startActivityForResult(intent, 1000);
		} else {
			// No request is made at all when AppSettings.getSessionId() is empty.
			if (!"".equals(AppSettings.getSessionId())) {
				// Nothing is requested once options has rows, so a later resume does not reload
				// the survey.
				if (options.count() == 0) {
					//Richiedo al proxy
					requestManager.setHandler(responseHandler);
					requestManager.showProgress(resources.getString(R.string.msg_rtr_data));
					// Type 450 and parse types 1815 and 1810 must match the checks in
					// responseHandler and onResponse.
					requestManager.setXmlRequest(450, "getSurvey", params, true, "survey.xml", "Temp", true, 1815, 1810, false);
					requestManager.onFinish();
					requestManager.execute();
				}
			}
		}
	}

	private void submitSurvey() {
		if (!LoginPrefs.restoreSession(activityContext)) {
			//Lancio Login
			Intent intent = new Intent(this, ViewLoginActivity.class);
			startActivityForResult(intent, 1000);
		} else {
			if (!"".equals(AppSettings.getSessionId())) {
				//Richiedo al proxy
				requestManager.setHandler(responseHandler);
				requestManager.showProgress(resources.getString(R.string.msg_rtr_data));

				String requestCode = "setSurvey";
				// The submitted parameters are the incoming params plus the picked key: params "X"
				// with key "3" gives "X|3". Both parse types are 1830, which onResponse handles.
				requestManager.setXmlRequest(455, requestCode, params + "|" + selectedKey, false, "setsurvey.xml", "Temp", false, 1830, 1830, false);
				requestManager.onFinish();
				requestManager.execute();
			}
		}
	}

	private void showSurvey() {
		answerView.setText(answer);
		
		// The description is loaded into the WebView as HTML.
		descriptionWebView.loadData(description, "text/html", null);

		// Only the exact string "true" enables answering, by showing the button and hiding the
		// answer and hint. Any other value shows the stored answer as read-only.
		if (survey.getString("Enabled").equals("true")) {
			surveyButton.setVisibility(View.VISIBLE);
			answerView.setVisibility(View.INVISIBLE);
			hintView.setVisibility(View.INVISIBLE);
		} else {
			surveyButton.setVisibility(View.INVISIBLE);
			answerView.setVisibility(View.VISIBLE);
			hintView.setVisibility(View.VISIBLE);
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Selezione della scelta nei campi select
		if (requestCode == 12001) {
			if (resultCode == Activity.RESULT_OK) {
				Bundle bundle = data.getExtras();
													
				// The picker returns the key under "Selected", and the matching option's
				// Description becomes the shown answer.
				selectedKey = bundle.getString("Selected");
				answer = options.findValue("Key", selectedKey,"Description");
				
				// The answer and hint become visible while the button stays visible and is
				// relabelled, so the choice can still be changed.
				answerView.setVisibility(View.VISIBLE);
				hintView.setVisibility(View.VISIBLE);
				
				surveyButton.setText(resources.getString(R.string.survey_label_answer_modify));
				answerView.setText(answer);
				
				answered = true;
			}
		}
	}

	/**
	 * The dialog cannot be dismissed without a choice. "Yes" submits, and the screen closes later
	 * from onResponse. "No" closes it without sending anything.
	 */
	public void onBackPressed() {
		if (answered) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getResources().getString(R.string.msg_backbtn_confirm)).setCancelable(false).setPositiveButton(getResources().getString(R.string.capt_yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					submitSurvey();	
				}
			}).setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					finish();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		} else {
			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_survey);
		setTitle("MyPayRoll");
		activityContext = this;
		resources = getResources();

		requestManager = new CachedDataRequest();
		requestManager.setContext(this);
		requestManager.setResources(getResources());
		requestManager.setHandler(responseHandler);
		requestManager.onProgress(500);

		descriptionWebView = (WebView) findViewById(R.id.web_view);
		hintView = (TextView) findViewById(R.id.hint_view);
		answerView = (TextView) findViewById(R.id.answer_view);
		surveyButton = ((Button) findViewById(R.id.answer_button));
		surveyButton.setOnClickListener(new SurveyButtonListener());

		// All three views stay hidden until showSurvey decides what to show.
		hintView.setVisibility(View.INVISIBLE);
		answerView.setVisibility(View.INVISIBLE);
		surveyButton.setVisibility(View.INVISIBLE);
		
		//Set Params
		Intent intent = getIntent();
		Bundle b = intent.getExtras();
		// Each extra is optional, and a missing one keeps its empty-string default.
		if(b!=null)
		{
			if (b.containsKey("setTitle")) {
				setTitle("MyPayRoll" + " - " + b.getString("setTitle"));
				title = b.getString("setTitle");
			}
			if (b.containsKey("Key")) key = b.getString("Key");
			if (b.containsKey("Params")) params = b.getString("Params");		
		}
	}

	@Override
	protected void onDestroy() {
		// Stops the request manager before the activity is destroyed.
		requestManager.stop();

		super.onDestroy();
	}

	@Override
	public void onResume() {
		AppSettings.checkSessionExpired();

		super.onResume();

		if (!LoginPrefs.restoreSession(this)) {
			//Lancio Login
			Intent intent = new Intent(this, ViewLoginActivity.class);
			startActivityForResult(intent, 1000);
		} else {
			// After the session check, it loads the survey only while loaded is false.
			if (!loaded) loadSurvey();
		}
	}
}
