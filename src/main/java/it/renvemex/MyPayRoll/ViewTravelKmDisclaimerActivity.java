/*
 * Displays the travel-km disclaimer screen. Tapping its button opens the universal table activity,
 * configured through intent extras to show the km refund list. Each time the screen resumes, it
 * checks for session expiry. If no session can then be restored, it launches the login activity
 * for a result.
 */
package it.renvemex.MyPayRoll;

import app.data.request.AppSettings;
import app.data.request.LoginPrefs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class ViewTravelKmDisclaimerActivity extends Activity {
	
	private Context context;
	private Button disclaimerButton;
	Resources resources;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	
		context = this;
		resources = getResources();
		setContentView(R.layout.view_travel_km_disclaimer_layout);
		setTitle("MyPayRoll");
		
		disclaimerButton = (Button) findViewById(R.id.disclaimerButton);
		disclaimerButton.setOnClickListener(new OpenTableClickListener());
	}
	
    protected void onDestroy() {
        super.onDestroy();
    }
    
    public void onResume() {
    	// The expiry check runs before the restore attempt below. When restoreSession returns
    	// false, login is started with request code 1000, and this activity defines no handler for
    	// that result.
    	AppSettings.checkSessionExpired();
    	super.onResume();

    	if (!LoginPrefs.restoreSession(this)) 
    	{
    		Intent intent = new Intent(this, ViewLoginActivity.class);
    		startActivityForResult(intent, 1000);
    	}
    }

    private class OpenTableClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			if (view.getId() == R.id.disclaimerButton) {
				Intent intent = new Intent(getApplicationContext(), ViewUniversalTableActivity.class);
				// The extras name the table template, a localized title, the method
				// mtUnivTableKmRefundList and an empty params string, all under the keys the table
				// activity is started with.
				intent.putExtra("configType", "TableViewTemplate01");
				intent.putExtra("setTitle", resources.getString(R.string.approvals));
				intent.putExtra("method", "mtUnivTableKmRefundList");
				intent.putExtra("params", "");
				
				startActivity(intent);
			}
		}
	}
}
