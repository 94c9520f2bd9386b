/*
 * Start screen of the travel section. It holds buttons that open the sync and main travel screens
 * or run database and XML helpers, plus a CachedDataRequest wired to a Handler that reports
 * web-service results. onCreate registers the listeners and builds the handler before passing it
 * to the request client, which onDestroy stops. onResume checks the login session each time the
 * screen comes back.
 */
package it.renvemex.MyPayRoll;

import app.data.request.AlertUtils;
import app.data.request.AppSettings;
import app.data.request.CachedDataRequest;
import app.data.request.DbAdapter;
import app.data.request.LoadingIndicator;
import app.data.request.LoginPrefs;
import app.data.request.RowList;
import app.data.request.TravelXml;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

public class ViewTravelStartActivity extends Activity {
	private Handler responseHandler;
	private Context context;
	Resources resources;
	private CachedDataRequest syncClient;
	private TextView statusView;
	private int retryCount = 0;

    /**
     * Dispatches on the clicked view's id. cella_button and sono_button are registered but match
     * no case, so taps on them do nothing.
     */
    private class MenuClickListener implements View.OnClickListener {
        public void onClick(View v) {
        
            switch (v.getId()) {
	            case R.id.parametro_button: 
	            	Intent i = new Intent(getApplicationContext(), ViewTravelSyncActivity.class);
	    			startActivity(i);
	            break;
	            case R.id.folder_button:
	            	
	            	TravelXml.buildSampleXml();
	            	
	            break;
	            case R.id.benzina_button:
	            	DbAdapter myDbAdapter = new DbAdapter(context);
	            	
	            	RowList items = new RowList();

	    			// Runs the category query for "101" with limit 100; its result is not kept,
	    			// and items stays empty.
	    			myDbAdapter.getCategories("101", 100);
	            	 break;
	            case R.id.www_button:
	            	// Opens a DbAdapter only to release it right away.
	            	myDbAdapter = new DbAdapter(context);
				    myDbAdapter.release();
	            break;
	            case R.id.app_button:
	            	 i = new Intent(getApplicationContext(), ViewTravelMainActivity.class);
	    			startActivity(i);
	            break;
	            
            }
        }
    }

	
	@Override
	public void onBackPressed() {
		finish();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_travel_buttons);
		this.setTitle( "MyPayRoll");
		context = this;
		resources = getResources();
		
	    findViewById(R.id.parametro_button).setOnClickListener(new MenuClickListener());
	    findViewById(R.id.folder_button).setOnClickListener(new MenuClickListener());
	    findViewById(R.id.benzina_button).setOnClickListener(new MenuClickListener());
	    findViewById(R.id.cella_button).setOnClickListener(new MenuClickListener());
	    findViewById(R.id.www_button).setOnClickListener(new MenuClickListener());
	    findViewById(R.id.sono_button).setOnClickListener(new MenuClickListener());
	    findViewById(R.id.app_button).setOnClickListener(new MenuClickListener());
	    
		statusView = (TextView) findViewById(R.id.status_view);

	    Bundle extras =  getIntent().getExtras(); 
		if(extras != null)			
		if(extras.containsKey("SetTitle"))
		{
			// The SetTitle extra (capital S) is shown after the main button label.
			this.setTitle( "MyPayRoll" + " - " + resources.getString(R.string.MainButton) + ": " + extras.getString("SetTitle"));
		}
			

		// A response counts as successful when ResponseErrCode is empty or "0" and
		// ResponseParseType is not 0. Successful data for request type 240 closes the screen, and
		// successful empty data only hides the loading indicator. Otherwise, ResponseErrMessage is
		// shown if it is non-empty, else ExceptionErrMessage.
		responseHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				Bundle responseData = msg.getData();
				if(( "".equals(responseData.getString("ResponseErrCode")) 
						|| "0".equals(responseData.getString("ResponseErrCode"))) 
						&& responseData.getInt("ResponseParseType") != 0)
				{
					if(!"".equals(responseData.getString("ResponseData")))
					{
						switch (responseData.getInt("RequestType")) {
							case 240:
							finish();
							break; 
								
						}
						
					}
					else
						LoadingIndicator.hide();
					
				}
				else
				{
				if(!"".equals(responseData.get("ResponseErrMessage")))
				{
		 			 AlertUtils.show(context,  getResources().getString(R.string.msgErroreWS).toString(), responseData.get("ResponseErrMessage").toString());
				}
				else if(!"".equals(responseData.get("ExceptionErrMessage")))
				{
		 			 AlertUtils.show(context,  getResources().getString(R.string.msgErroreWS).toString(), responseData.get("ExceptionErrMessage").toString());
				}
				
				}
			}
	
		};
		

		// The client is given context, resources and the handler before use. It reports back
		// through responseHandler.
		syncClient = new CachedDataRequest();
		syncClient.setContext(this);
		syncClient.setResources(this.getResources());
		syncClient.setHandler(responseHandler);
		syncClient.onProgress(500);
						
	}
	
	@Override
	protected void onDestroy() {
		// Stops the request client created in onCreate before the activity is torn down.
		syncClient.stop();
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		
		// Session expiry is checked before super.onResume. If restoreSession then fails, the login
		// screen opens with request code 1000.
		AppSettings.checkSessionExpired();

		super.onResume();
		if(!LoginPrefs.restoreSession(this))
		    startActivityForResult(new Intent(this, ViewLoginActivity.class), 1000);

	}
	
	
	

}
