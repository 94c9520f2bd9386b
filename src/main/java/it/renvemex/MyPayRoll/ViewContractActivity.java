/*
 * Shows terms text stored in the "MyPayRollPrefsFile" shared preferences and returns the user's
 * accept or decline choice to the caller as the activity result. Three buttons switch the text
 * among the "Contratto", "Brevetti" and "NoteLegali" entries, and show empty text when an entry is
 * missing. Accept finishes with RESULT_OK and decline with RESULT_CANCELED. One listener class
 * serves all five buttons by switching on the view id, and onCreate shows "Contratto" first.
 */
package it.renvemex.MyPayRoll;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class ViewContractActivity extends Activity {
	TextView contractText;
	
    private class ContractButtonListener implements View.OnClickListener {
    	public ContractButtonListener() {
    		
    	}
    	
	    public void onClick(View v) {
	    	// Reads the preferences on each click, so the latest stored text is shown.
	    	SharedPreferences prefFile = context.getSharedPreferences("MyPayRollPrefsFile", Context.MODE_PRIVATE);
	    	
	        switch (v.getId()) {
	        	case R.id.menubutton_termstext:
	        		contractText.setText(prefFile.getString("Contratto", ""));
	        		
	        		break;
	        		
	        	case R.id.menubutton_patentattext:
	        		contractText.setText(prefFile.getString("Brevetti", ""));
	        		
	        		break;
	        		
	        	case R.id.menubutton_legaltext:
	        		contractText.setText(prefFile.getString("NoteLegali", ""));
	        		
	        		break;
	        		
	        	case R.id.menubutton_accepttext:
	        		// setResult comes before finish so the caller receives the value in
	        		// onActivityResult. Leaving with back sets no result, which the caller sees as
	        		// RESULT_CANCELED, the same as declining.
	        		setResult(RESULT_OK);
	        		finish();

	        		break;
	        		
	        	case R.id.menubutton_declinetext:
	        		setResult(RESULT_CANCELED);
	        		finish();

	        		break;
	        }
	    }
    }		

	String defaultText = "";
	Integer defaultCode = 0;
	
	Context context;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contract);
        
        setTitle("MyPayRoll - " + getResources().getString(R.string.contracttext_title));

        context = this;
        
    	SharedPreferences prefFile = context.getSharedPreferences("MyPayRollPrefsFile", Context.MODE_PRIVATE);

    	Button termsButton = (Button)findViewById(R.id.menubutton_termstext);
    	termsButton.setOnClickListener(new ContractButtonListener());
    	
    	Button patentButton = (Button)findViewById(R.id.menubutton_patentattext);
    	patentButton.setOnClickListener(new ContractButtonListener());
    	
    	Button legalButton = (Button)findViewById(R.id.menubutton_legaltext);
    	legalButton.setOnClickListener(new ContractButtonListener());

    	Button acceptButton = (Button)findViewById(R.id.menubutton_accepttext);
    	acceptButton.setOnClickListener(new ContractButtonListener());
    	
    	Button declineButton = (Button)findViewById(R.id.menubutton_declinetext);
    	declineButton.setOnClickListener(new ContractButtonListener());

        contractText = (TextView) findViewById(R.id.contract_textview);
        // Opens on the contract text, matching the terms button.
        contractText.setText(prefFile.getString("Contratto", ""));
    }
}
