/*
 * Shows one communication passed in by the list screen through the intent extras "Image",
 * "Message" and "Date", with a reply button that opens the compose screen. The text views are
 * cleared first and filled only for extras that are present. A message whose Image does not end in
 * "received" counts as sent and hides the reply button. A CachedDataRequest and a handler for
 * request type 340 are set up, but onCreate does not execute a request. Each resume checks that a
 * login session can be restored and opens the login screen otherwise.
 */
package it.renvemex.MyPayRoll;

import app.data.request.AppSettings;
import app.data.request.CachedDataRequest;
import app.data.request.LoadingIndicator;
import app.data.request.LoginPrefs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class ViewCommunicationsDetailActivity extends Activity {
	private CachedDataRequest requestHelper;
	
	Resources resources;
	
	private Context context;
	
    /**
     * Handles only the reply button. It opens the compose screen without extras and not for a
     * result, so this screen stays on the back stack under it.
     */
    private class ReplyClickListener implements View.OnClickListener {
    	public ReplyClickListener() {
    		
    	}
    	
	    public void onClick(View v) {
	        switch (v.getId()) {
	        	case R.id.reply:
    	        	Intent newAnswerIntent = new Intent(getApplicationContext(), ViewCommunicationsAnswerActivity.class);
    	        	
    	        	startActivity(newAnswerIntent);
	        		
	        		break;
	        }
	    }
    }		

	
	/**
	 * Same success test as the list screen: an empty or "0" error code, a non-zero parse type and
	 * non-empty data before request type 340 is passed to handleResponse.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
	    	Bundle b = msg.getData();
	    	
	    	// the expected result
	    	if (("".equals(b.getString("ResponseErrCode")) || "0".equals(b.getString("ResponseErrCode"))) && b.getInt("ResponseParseType") != 0) {
	 	    	if (!"".equals(b.getString("ResponseData"))) {
	 		    	switch(b.getInt("RequestType")) {	  
				    	case 340:
				    		handleResponse(b.getString("ResponseData"), b.getInt("ResponseParseType"));
				    		break;
	 			}
	    		
	 		} else {
				LoadingIndicator.hide();
	 		}
	    		
	    	} else {
	    		LoadingIndicator.hide();
	    	}
	    }				
	};
	
	private void handleResponse(String response, int responseType) {
	}
    
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.communications_view);

        setTitle("MyPayRoll - Title");
        
        context = this;
        
        resources = this.getResources();
                
        Button replyButton = (Button) findViewById(R.id.reply);
        replyButton.setOnClickListener(new ReplyClickListener());
        
        // Cleared so that no layout text shows when the matching extra is missing.
        TextView readingStateView = (TextView) findViewById(R.id.readingstate);
        readingStateView.setText("");

        TextView messageText = (TextView) findViewById(R.id.message);
        messageText.setText("");

        requestHelper = new CachedDataRequest();
        requestHelper.setContext(this);
        requestHelper.setResources(this.getResources());
        requestHelper.setHandler(handler);
        requestHelper.onProgress(500);
    
        Bundle extras = getIntent().getExtras(); 
        if (extras != null) {
    		if (extras.containsKey("Image")){
    			// Uses the same case-insensitive "received" suffix rule as the list icons; for
    			// example, "RECEIVED" shows the received label and keeps the reply button visible.
    			if (extras.getString("Image").toLowerCase().endsWith("received")) {
    				readingStateView.setText(resources.getString(R.string.communications_message_received));
    				
    			} else {
    				readingStateView.setText(resources.getString(R.string.communications_message_sent));
    				
        			// INVISIBLE hides the button but keeps its space in the layout.
        			replyButton.setVisibility(Button.INVISIBLE);
    			}
    		}
    		
    		if (extras.containsKey("Message")){
    			messageText.setText(extras.getString("Message"));
    		}
    		
    		if (extras.containsKey("Date")){
    			// The date replaces the placeholder title set above.
    			setTitle("MyPayRoll - " + extras.getString("Date"));
    		}
        }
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
    	
		if (! LoginPrefs.restoreSession(this)) {
			startActivityForResult(new Intent(this, ViewLoginActivity.class), 1000);
		}
    }
}
