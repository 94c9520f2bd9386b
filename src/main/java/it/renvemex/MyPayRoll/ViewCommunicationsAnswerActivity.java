/*
 * Lets the user type a message and send it to the server as request type 350 through a
 * CachedDataRequest. sendAnswer strips "|" characters and trims the text before sending. The
 * handler closes the activity when a successful 350 response arrives; otherwise it shows the
 * server or exception error message and clears the input. Pressing back with text in the field
 * asks whether to send it first, while an empty field just closes the screen. Each resume checks
 * that a login session can be restored and opens the login screen otherwise.
 */
package it.renvemex.MyPayRoll;

import app.data.request.AlertUtils;
import app.data.request.AppSettings;
import app.data.request.CachedDataRequest;
import app.data.request.LoadingIndicator;
import app.data.request.LoginPrefs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.EditText;

public class ViewCommunicationsAnswerActivity extends Activity {
	private EditText messageInput;
	
	private CachedDataRequest requestHelper;
	
	Resources resources;
	
	private Context context;
	
	/**
	 * On failure the server error message is shown in preference to the exception message, which
	 * appears only when the server one is empty. Either way the input is cleared, so the text must
	 * be typed again. A success with empty data only hides the indicator and leaves the screen
	 * open.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
	    	Bundle b = msg.getData();
	    	
	    	// the expected result
	    	if (("".equals(b.getString("ResponseErrCode")) || "0".equals(b.getString("ResponseErrCode"))) && b.getInt("ResponseParseType") != 0) {
	 	    	if (!"".equals(b.getString("ResponseData"))) {
	 		    	switch(b.getInt("RequestType")) {	  
		 			    case 350: 
		 			    	finish();
		 			    	
		 			    	break;
	 			}
	    		
	 		} else {
				LoadingIndicator.hide();
	 		}
	    	
	    	} else {
	    		if (! "".equals(b.get("ResponseErrMessage"))) {
		    		AlertUtils.show(context, getResources().getString(R.string.common_error).toString(), b.get("ResponseErrMessage").toString());
		    		
			    	messageInput.setText("");
		    		
		    		
	    		} else if (! "".equals(b.get("ExceptionErrMessage"))) {
		    		AlertUtils.show(context, getResources().getString(R.string.common_error).toString(), b.get("ExceptionErrMessage").toString());
		    		
			    	messageInput.setText("");
	    		}
	    		
	    	}
	    }				
	};
	
	
	/**
	 * Without a restorable session it opens the login screen and sends nothing. Request type 350
	 * must match the value the handler switches on.
	 */
	private void sendAnswer() {
		if (! LoginPrefs.restoreSession(context)) {
			startActivityForResult(new Intent(this, ViewLoginActivity.class), 1000);
		} else {
			// trim invalid characters
			messageInput.setText(messageInput.getText().toString().replace("|", ""));
			
			String messageText = messageInput.getText().toString().trim();

			// set listener and progress view
			requestHelper.setHandler(handler);
			requestHelper.showProgress(resources.getString(R.string.acticitylabel_loading));

			String method = "sendCommunication";
			String parameters = messageText;
			
			
			// perform call and finish
			requestHelper.setXmlRequest(350, method, parameters, false, "sendCommunication.xml", "Temp", false, 1100, 1100, false);
			requestHelper.onFinish();
			
			// execute the request
			requestHelper.execute();
		}
	}
    
	@Override
    public void onBackPressed() {
		// Compares the raw text, so input made only of whitespace still triggers the prompt.
		if (! "".equals(messageInput.getText().toString())) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			
			// The dialog cannot be cancelled, so the user must choose. Yes sends the message and
			// leaves closing to the handler; No discards the text and closes at once.
			builder.setMessage(getResources().getString(R.string.confirmation_query_putahead)).setCancelable(false).setPositiveButton(getResources().getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
			    	sendAnswer();
				}
			})
			.setNegativeButton("No", new DialogInterface.OnClickListener() {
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

	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.communications_answer);

        setTitle("MyPayRoll");
        
        context = this;
        
        resources = this.getResources();
        
        requestHelper = new CachedDataRequest();
        requestHelper.setContext(this);
        requestHelper.setResources(this.getResources());
        requestHelper.setHandler(handler);
        requestHelper.onProgress(500);

        messageInput = (EditText) findViewById(R.id.answer_message);
    }
    
    @Override
    protected void onDestroy() {
    	requestHelper.stop();
    	
    	super.onDestroy();
    }
    
    @Override
    public void onResume() {
    	AppSettings.checkSessionExpired();

    	super.onResume();
    	
		// Unlike the list screen, nothing is reloaded here; a restored session leaves the typed
		// text untouched.
		if (! LoginPrefs.restoreSession(this)) {
			startActivityForResult(new Intent(this, ViewLoginActivity.class), 1000);

		}
    }
}
