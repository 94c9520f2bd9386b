/*
 * Shows the static info layout with a title made of the app name and the info label.
 */
package it.renvemex.MyPayRoll;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;

public class ViewInfoActivity extends Activity {

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info);
	    Resources res = getResources();
		setTitle("MyPayRoll - " + res.getString(R.string.label_info));
	}
	

}
