/*
 * Shows a person's name and fiscal code alongside a course's title and start time for the user to
 * confirm, and returns the choice to the calling activity. The intent extras are copied into
 * contractData, used to fill the labels, then returned with an "accepted" flag. Confirm returns
 * accepted=true; Cancel asks again, and Yes returns accepted=false, both with RESULT_OK, so the
 * caller must read the flag. Choosing No in that dialog closes the screen without setting a
 * result.
 */
package it.renvemex.MyPayRoll;

import app.data.request.AppUtils;
import app.data.request.ParamMap;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * The DefaultLocale lint warning is silenced because toUpperCase is called without a Locale.
 */
@SuppressLint("DefaultLocale")
public class ViewCorsiConfirmIdentity extends Activity
{
	private Context context;

	Resources resources;
	private TextView titleView;
	
	private Button  acceptButton, rejectButton;
	
	private String label = "", initialText = "", unusedText = ""; 
    
    /**
     * Carries every incoming extra so the same data can be handed back with the result.
     */
    private ParamMap contractData = new ParamMap();
    
	private boolean confirmed = true;
	
	private TextView dateTimeView;
	private TextView nameView;
	private TextView fiscalCodeView;
	

	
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
            // All extras are copied, not just the ones displayed, so the caller gets its data back
            // unchanged.
            contractData.putBundle(extras);
            extras.containsKey("Title");
        }
        
        setContentView(R.layout.view_corsi_conferma);
               
        this.titleView = (TextView) findViewById(R.id.labelCertificato);
        this.dateTimeView = (TextView) findViewById(R.id.labelData);
        this.nameView = (TextView) findViewById(R.id.labelNameSecond);
        this.fiscalCodeView = (TextView) findViewById(R.id.labelFiscalCode);
        
        
        
        this.titleView.setText(contractData.getString("TitoloCorso"));
		
        // Date in "yyyyMMdd" is shown as "MMM dd, yyyy". Time in "HHmm" becomes "HH:mm", e.g.
        // "0930" gives "09:30".
        this.dateTimeView.setText(AppUtils.reformatDate(contractData.getString("InizioCorso"), "yyyyMMdd", "MMM dd, yyyy")
        		+ " - " + AppUtils.reformatDate(contractData.getString("OraInizioCorso"), "HHmm", "HH:mm"));
        
        // Shows the surname in upper case, then a space and the given name as received.
        this.nameView.setText(contractData.getString("Cognome").toUpperCase() + " " + contractData.getString("Nome"));
        this.fiscalCodeView.setText(contractData.getString("CodiceFiscale").toUpperCase());
        
        acceptButton = (Button) findViewById(R.id.buttonConferma);
        // Both buttons share one listener class, which switches on the view id.
        acceptButton.setOnClickListener(new ButtonClickListener());

        rejectButton = (Button) findViewById(R.id.buttonAnnulla);
        rejectButton.setOnClickListener(new ButtonClickListener());
	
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
                 case R.id.buttonConferma:
                 {
                	 Intent returnIntent = new Intent();
                   // The original extras go back together with accepted=true.
                   returnIntent.putExtras( contractData.toBundle() );
                   returnIntent.putExtra("accepted", true);
                   ViewCorsiConfirmIdentity.this.setResult(RESULT_OK, returnIntent);
                   ViewCorsiConfirmIdentity.this.finish();
                    break;
                 }		             
                 case R.id.buttonAnnulla:
                 {       	 
		             // The dialog cannot be dismissed with Back, so the user must choose one of
		             // its two buttons.
		             AlertDialog.Builder builder = new AlertDialog.Builder(ViewCorsiConfirmIdentity.this.context);
		             builder.setMessage(ViewCorsiConfirmIdentity.this.getResources().getString(R.string.alert_message_confirm_abandon))
		             			.setCancelable(false)
		                        .setPositiveButton(ViewCorsiConfirmIdentity.this.getResources().getString(R.string.action_sure),
		                                new DialogInterface.OnClickListener() {
		                                   @Override
		                                   public void onClick(@SuppressWarnings("unused") DialogInterface dialog, @SuppressWarnings("unused") int id) 
		                                   {
		                                	   // Bubble "not accepted" to main activity (then terminates activity)
		                                       Intent returnIntent = new Intent();
		                                       returnIntent.putExtras( contractData.toBundle() );
		                                       returnIntent.putExtra("accepted", false);
		                                       ViewCorsiConfirmIdentity.this.setResult(RESULT_OK, returnIntent);
		                                       ViewCorsiConfirmIdentity.this.finish();                            	   
		                                   }
		                               })
		                               .setNegativeButton("No", new DialogInterface.OnClickListener() {
		                                   @Override
		                                   public void onClick(DialogInterface dialog, @SuppressWarnings("unused") int id) {
		                                        // No closes the screen without calling setResult, so
		                                        // the caller receives RESULT_CANCELED and no data.
		                                        dialog.cancel();
		                                        ViewCorsiConfirmIdentity.this.finish();           		                                        
		                                   }
		                               });
		             AlertDialog alert = builder.create();
		             alert.show();
		             break;
                 }
                 default:
                     break;
            }
        }
    }
     

    
}
