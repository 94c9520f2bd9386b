/*
 * Shows a course taken from the intent extras and adapts the screen to how far off the course
 * start is. populateViews runs once from onCreate: it hides the map button when both coordinates
 * are "0", fills title and description, then counts whole days from today to InizioCorso. A future
 * course shows a day count and its date; on the course day a countdown appears and, when a QR
 * payload exists, a QR image replaces the description and the share and site buttons; a past
 * course hides status and action. One listener class handles sharing by email, opening the course
 * URL and opening a geo: map location.
 */
package it.renvemex.MyPayRoll;

import app.data.request.AppUtils;
import app.data.request.ParamMap;
import com.google.zxing.WriterException;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Date;
import java.util.concurrent.TimeUnit;

@SuppressLint("DefaultLocale")
public class ViewCorsiDescrizione extends Activity
{
	private Context context;

	Resources resources;
	private TextView titleView;
	private ScrollView scrollView;
	private View emailButton;
	private Button urlButton;
	private Button mapButton;
	private ImageView qrImageView;
	
	private TextView descriptionView;
	private TextView statusView;
	private TextView actionView;
	private TextView footerView;
	private TextView qrCaptionView;
	
	/**
	 * Holds all intent extras; every label and button action reads from it.
	 */
	private ParamMap courseData = new ParamMap();
	
	private String label = ""; 
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        context = this;
        resources = getResources();
        
        setTitle("MyPayRoll");

        Bundle extras = getIntent().getExtras();
        
        if (extras != null) 
        {
          courseData.putBundle(extras);
          extras.containsKey("Title");
        }
        
        setContentView(R.layout.view_corsi_descrizione);
               
        titleView = (TextView) findViewById(R.id.labelTitle);
        descriptionView = (TextView) findViewById(R.id.labelDescription);
        statusView = (TextView) findViewById(R.id.labelStatus);
        actionView = (TextView) findViewById(R.id.labelAction);
        footerView = (TextView) findViewById(R.id.labelNameSecond);
        qrCaptionView = (TextView) findViewById(R.id.labelQrCaption);
        scrollView = (ScrollView) findViewById(R.id.scrollDescription);
        
        emailButton = (Button) findViewById(R.id.buttonFriend);
        emailButton.setOnClickListener(new ButtonClickListener());
        
        qrImageView = (ImageView) findViewById(R.id.imageQr);
        
        urlButton = (Button) findViewById(R.id.buttonSite);
        urlButton.setOnClickListener(new ButtonClickListener());
        
        mapButton = (Button) findViewById(R.id.buttonMap);
        mapButton.setOnClickListener(new ButtonClickListener());
          
        populateViews();
	
    }
    
    private void populateViews()
    {
    	// check map
   		String lat = courseData.getNumberString("GpsLat");
    	
   		// The map button is hidden only when both coordinates are "0"; if just one is zero it
   		// stays visible.
   		if( "0".equals(lat) && "0".equals(courseData.getNumberString("GpsLong")) )
   			mapButton.setVisibility(View.GONE);
   		else
   			mapButton.setVisibility(View.VISIBLE);

   		titleView.setText(courseData.getString("TitoloCorso"));
   		descriptionView.setText(courseData.getString("DescrizioneCorso"));
   		qrImageView.setVisibility(View.GONE);
   		qrCaptionView.setVisibility(View.GONE);

   		// The start date is used only when it is exactly eight characters (yyyyMMdd); any other
   		// length hides status, action and the QR image.
   		if( courseData.getString("InizioCorso").length() == 8 )
   		{
   			Date startDate = AppUtils.parseDate(courseData.getString("InizioCorso"), "yyyyMMdd");
   			Date now = new Date();
   			// days from today (midnight) to the course start
   			int daysLeft = AppUtils.daysBetween(AppUtils.parseDate(AppUtils.formatDate(now, "yyyyMMdd"), "yyyyMMdd"), startDate);

   			if( daysLeft == 0 )
   			{
   				// The countdown needs a start time of exactly four characters (HHmm); otherwise
   				// the action line is hidden.
   				if( courseData.getString("OraInizioCorso").length() == 4 )
   				{
   					// Minutes from now to the start date plus start time; the value turns negative
   					// once the start has passed.
   					int minutesLeft = (int) AppUtils.elapsedTime(now,
   							AppUtils.parseDate(courseData.getString("InizioCorso") + courseData.getString("OraInizioCorso"), "yyyyMMddHHmm"), TimeUnit.MINUTES);
   					// E.g. 125 minutes gives hours 2 and minutes 5, shown as "2:05" because
   					// single-digit minutes get a leading zero.
   					int hours = minutesLeft / 60;
   					int minutes = minutesLeft % 60;

   					// Over five minutes shows the countdown, zero to five shows "starting now",
   					// and a negative value shows "started".
   					if( minutesLeft > 5 )
   						statusView.setText(getResources().getString(R.string.course_starts_in) + " "
   								+ hours + ":" + (minutes >= 10 ? "" : "0") + minutes);
   					else if( minutesLeft >= 0 )
   						statusView.setText(getResources().getString(R.string.course_starting_now));
   					else
   						statusView.setText(getResources().getString(R.string.course_started));

   					actionView.setText(getResources().getString(R.string.course_show_qr_text));
   				}
   				else
   				{
   					actionView.setVisibility(View.GONE);
   				}

   				// on the course day show the QR code in place of the description
   				if( ! "".equals(courseData.getString("OriginalQrCode")) )
   				{
   					// The QR encodes a fixed prefix followed by the OriginalQrCode value.
   					String qrContent = "https://my.payroll.example/?" + courseData.getString("OriginalQrCode");
   					try
   					{
   						qrImageView.setImageBitmap(AppUtils.createQrCode(qrContent));
   						qrImageView.setVisibility(View.VISIBLE);
   						scrollView.setVisibility(View.GONE);
   						emailButton.setVisibility(View.GONE);
   						urlButton.setVisibility(View.GONE);
   						qrCaptionView.setVisibility(View.VISIBLE);
   					}
   					catch (WriterException e)
   					{
   						// If encoding fails, the QR stays hidden and the description and buttons
   						// remain visible.
   						e.printStackTrace();
   					}
   				}
   			}
   			else if( daysLeft > 0 )
   			{
   				// E.g. daysLeft 3 shows the "starts in" text, then 3, then the "days" text, with
   				// the start date on the action line.
   				statusView.setText(getResources().getString(R.string.course_starts_in) + " " + daysLeft + " " + getResources().getString(R.string.course_days));
   				actionView.setText(getResources().getString(R.string.course_start_date_label) + " " + AppUtils.formatDate(startDate, "dd MMM yyyy"));
   			}
   			else
   			{
   				statusView.setVisibility(View.GONE);
   				actionView.setVisibility(View.GONE);
   			}
   		}
   		else
   		{
   			qrImageView.setVisibility(View.GONE);
   			actionView.setVisibility(View.GONE);
   			statusView.setVisibility(View.GONE);
   		}
    }

        
    // Destroy activity, clean up
    @Override
    protected void onDestroy()
    {
        super.onDestroy();					
    }
        
    // Handle button clicks
    private class ButtonClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
                 case R.id.buttonFriend:
                 {
         			// The message is followed by a blank line and the course URL, and the user
         			// picks an app from a chooser.
         			Intent shareIntent = new Intent(Intent.ACTION_SEND);  
         			shareIntent.setType("text/html");  
         			shareIntent.putExtra(Intent.EXTRA_SUBJECT, courseData.getString("TellAFriendSubject"));  
         			shareIntent.putExtra(Intent.EXTRA_TEXT, courseData.getString("TellAFriendMsg") +"\n\n" + courseData.getString("UrlCorso"));
         			startActivity(Intent.createChooser(shareIntent, "MyPayRoll email")); 
                   break;
                 }		             
                 case R.id.buttonSite:
                 {       	 
                	 String urlString = courseData.getString("UrlCorso");
                	 // An empty URL leaves the button with no effect.
                	 if(urlString.length() > 0) {
	                     Intent browser = new Intent(Intent.ACTION_VIEW);
	                     browser.setData(Uri.parse(urlString));
	                     startActivity(browser);
                	 }
                	 
                	 break;
                 }
                 case R.id.buttonMap:
                 { 
                 		// Map Point Location
                 		String myLat = courseData.getNumberString("GpsLat").replace(",", "."),
                 			   myLong = courseData.getNumberString("GpsLong").replace(",", "."),
                 			   myLabel = courseData.getString("Indirizzo");
                 	    
                 	       String uriString = "geo:"+myLat+","+myLong;
                 	       
                 	       // The query repeats the coordinates with the address in parentheses,
                 	       // encoded, and zoom level 16.
                 	       Uri uri = Uri.parse( uriString + 
                 	                      "?q=" + Uri.encode(myLat+","+myLong + "("+ myLabel +")") + "&z=16" );
                 	        
                 	       Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
                 	       
                 	      startActivity(intent);
                 }
 
            }
        }
    }
    
}
