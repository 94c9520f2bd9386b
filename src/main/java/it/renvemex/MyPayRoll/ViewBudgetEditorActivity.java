/*
 * Edits the planned and real amount of one budget entry and sends them to the server. onCreate
 * reads the entry from the launching intent's extras, shows both amounts through formatAmount and
 * sets up a CachedDataRequest whose replies go to responseHandler. Pressing back with changed
 * fields asks whether to save. Saving appends both normalized amounts to the entry's params string
 * and issues request 240, and the activity finishes only when responseHandler sees a successful
 * reply of that type. On an error reply both fields are reset to the amounts the activity was
 * opened with.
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
import android.text.InputType;
import android.widget.EditText;
import android.widget.TextView;

public class ViewBudgetEditorActivity extends Activity {
	
	private String key;
	/**
	 * Year and month key are used after a save to build the budget file names passed to
	 * AppSettings.releaseOnce.
	 */
	private String year;
	private String monthKey;
	private String monthName;
	private String placeholder = "";
	/**
	 * Amounts as received in the extras; they stay "00" when an extra is missing and are not
	 * overwritten by edits, so they are the baseline for hasUnsavedChanges and for resetting the
	 * fields.
	 */
	private String realAmount = "00";
	private String plannedAmount = "00";
	/**
	 * Request prefix from the "Params" extra; saveBudget appends "|planned|real" to it.
	 */
	private String params;
	
	private int state = 0;
	
	private TextView titleView;
	private EditText plannedInput;
	private EditText realInput;
	
	// Access data
	private CachedDataRequest requester;
	
	// Android
	private Context context;
	Resources resources;
	
    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.budget_editor );
        this.setTitle( "MyPayRoll" );
        
        this.context = this;
        this.resources = this.getResources();
        
        this.plannedInput = (EditText) findViewById( R.id.budgetedit_planned );
        this.plannedInput.setInputType( InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL );
        
        this.realInput = (EditText) findViewById( R.id.budgetedit_real );
        this.realInput.setInputType( InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL );
        
        this.titleView = (TextView) findViewById( R.id.budgetedit_title );
        
        // Read the info from bundle
        Bundle extra = this.getIntent().getExtras();
        if( extra != null ) {
        	if( extra.containsKey( "Key" ) ) {
        		this.key = extra.getString("Key");
        	}
        	if( extra.containsKey( "Year" ) ) {
        		this.year = extra.getString("Year");
        	}
            if( extra.containsKey( "MonthKey" ) ) {
            	this.monthKey = extra.getString("MonthKey");
            }
            if( extra.containsKey( "MonthName" ) ) {
            	this.monthName = extra.getString("MonthName");
            }
            if( extra.containsKey( "Real" ) ) {
            	this.realAmount = extra.getString("Real");
            }
            if( extra.containsKey( "Planned" ) ) {
            	this.plannedAmount = extra.getString("Planned");
            }
            if( extra.containsKey( "Params" ) ) {
            	this.params = extra.getString("Params");
            }
            if( extra.containsKey( "TopTitle" ) ) {
            	this.titleView.setText( extra.getString("TopTitle") );
            }
            if( extra.containsKey( "SetTitle" ) ) {
            	this.setTitle("MyPayRoll - "+this.resources.getString( R.string.budget )+": "+extra.getString("SetTitle"));
            }
        }
        
        // The fields show the formatted amounts, and hasUnsavedChanges compares against the same
        // formatting, so an untouched field does not count as changed.
        this.plannedInput.setText( formatAmount(this.plannedAmount) );
        this.realInput.setText( formatAmount(this.realAmount) );

        // Replies for every request started through this requester are delivered to
        // responseHandler.
        requester = new CachedDataRequest();
        requester.setContext( this );
        requester.setResources( this.getResources() );
        requester.setHandler( this.responseHandler );
        requester.onProgress( 500 ); 
    }
    
    @Override
    protected void onDestroy() {
        requester.stop();
    	super.onDestroy();
    }

    @Override
    public void onResume() {
    	// Check session timeout
        AppSettings.checkSessionExpired();
        
    	super.onResume() ;
    	
        // Session expiry is checked before the stored session is restored; if no session can be
        // restored, the login screen is started with request code 1000.
        if( LoginPrefs.restoreSession(this) == false ) {
            Intent loginIntent = new Intent(this, ViewLoginActivity.class) ;
            startActivityForResult(loginIntent, 1000) ;
        }
    }
    
    /**
     * In the general case every '-', '+' and '.' is removed and ',' becomes the decimal point,
     * then ".00" is added when no '.' is left. For example "1.234,56" becomes "1c234,56", then
     * "1c234.56", then "1234.56"; "-300" becomes "300.00".
     */
    private String formatAmount(String value) {
    	String formatted = value.trim();
    	if( formatted == "" || formatted == "0" || formatted == "00" || formatted == ".00" ) {
    		formatted = "0.00";
    	} else {
    		// Drop signs and thousands separators, then use '.' as decimal separator
    		formatted = formatted.replace('-','c');
    		formatted = formatted.replace('+','c');
    		// The '.' characters must be marked before ',' is turned into '.', or the final
    		// removal would also drop the new decimal point; because '.' is read as a thousands
    		// separator, "12.50" ends as "1250.00".
    		formatted = formatted.replace('.','c');
    		formatted = formatted.replace(',','.');
    		formatted = formatted.replaceAll("c", "");
    	}
    	if( formatted.contains(".") == false) {
    		formatted = formatted + ".00";
    	}
    	
    	return formatted;
    }

    /**
     * Prepares typed text for the request: it is trimmed and given ".00" when it has no '.', so
     * "45" is sent as "45.00" and "3.5" is sent unchanged. Unlike formatAmount, it keeps signs and
     * commas.
     */
    private String normalizeAmount(String value) {
        String normalized = value.trim();
        if( normalized == "" || normalized == "0" || normalized == "00" || normalized == ".00" ) {
            normalized = "0.00";
        }
        if( normalized.contains(".") == false ) {
            normalized += ".00";
        }
        return normalized;
    }

    /**
     * True when either field differs from its original amount after the same formatAmount
     * conversion used to fill it; surrounding spaces are ignored on both sides.
     */
    private boolean hasUnsavedChanges() {
        return this.formatAmount(this.realAmount).trim().equals( this.realInput.getText().toString().trim() ) == false
                || this.formatAmount(this.plannedAmount).trim().equals( this.plannedInput.getText().toString().trim() ) == false;
    }
    
    @Override
    public void onBackPressed() {
        // With nothing changed, back closes the editor directly.
        if( this.hasUnsavedChanges() == false ) {
            this.finish();
            return;
        }

        // Otherwise a dialog that cannot be dismissed asks what to do. Yes saves, and the editor
        // closes only if the server reply succeeds. No restores both fields to the original
        // amounts and keeps the editor open.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage( this.getResources().getString( R.string.deletediscardmessage ) )
               .setCancelable(false)
               .setPositiveButton( this.getResources().getString(R.string.yesbutton), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int id) {
                ViewBudgetEditorActivity.this.saveBudget();
            }
        })
               .setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int id) {
                dialog.cancel();
                ViewBudgetEditorActivity.this.plannedInput.setText( ViewBudgetEditorActivity.this.formatAmount(ViewBudgetEditorActivity.this.plannedAmount) );
                ViewBudgetEditorActivity.this.realInput.setText( ViewBudgetEditorActivity.this.formatAmount(ViewBudgetEditorActivity.this.realAmount) );
            }
        });
        final AlertDialog alert = builder.create();
        alert.show();
    }
    
    private void saveBudget() {
        // Without a restorable session the login screen is opened instead and nothing is sent.
        if( LoginPrefs.restoreSession(this.context) == false ) {
            Intent loginIntent = new Intent(this, ViewLoginActivity.class) ;
            startActivityForResult(loginIntent, 1000) ;
            return;
        }
        "".equals( AppSettings.getSessionId() );
        
        // The payload is the entry's params, '|', the planned amount, '|', the real amount; params
        // "P" with fields "10" and "5.5" gives "P|10.00|5.5".
        StringBuilder params = new StringBuilder().append( this.params );
        params.append( "|" );
        params.append( this.normalizeAmount(ViewBudgetEditorActivity.this.plannedInput.getText().toString()) );
        params.append( "|" );
        params.append( this.normalizeAmount(ViewBudgetEditorActivity.this.realInput.getText().toString()) );
        
        requester.setHandler( this.responseHandler );
        requester.showProgress( this.resources.getString( R.string.loadingdata) );
        // 240 is the request type that responseHandler checks before closing the editor after a
        // save.
        requester.setXmlRequest( 240, "setFamilyBudgetVoice", params.toString(), false, "setfamilybudgetvoice.xml", "Temp", false, 885, 880, false );
        requester.onFinish();
        requester.execute();

        // The first name is the same cache file name ViewBudgetMonthDetail passes with its month
        // request, so monthKey "03" gives budget03.xml; the second is built the same way from the
        // year.
        AppSettings.releaseOnce("budget"+monthKey+".xml");
        AppSettings.releaseOnce("budget"+year+".xml");
    }
    
    /**
     * A reply counts as failed when ResponseErrCode is neither empty nor "0", or when
     * ResponseParseType is 0. In that case ResponseErrMessage is shown if it is non-empty,
     * otherwise ExceptionErrMessage, both fields are reset to the original amounts, and the
     * loading indicator is dismissed.
     */
    private Handler responseHandler = new Handler() {
        @Override
        public void handleMessage( Message msg ) {
            Bundle response = msg.getData();
            
            if( ( "".equals( response.getString( "ResponseErrCode" )) == false &&
                  "0".equals( response.getString( "ResponseErrCode" )) == false ) ||
                 response.getInt( "ResponseParseType" ) == 0 ) {
                
                if( "".equals( response.getString( "ResponseErrMessage", "" ) ) == false ) {
                    AlertUtils.showAlert( ViewBudgetEditorActivity.this.context, ViewBudgetEditorActivity.this.getResources().getString( R.string.loginerror ).toString(), response.get( "ResponseErrMessage" ).toString() );
                    ViewBudgetEditorActivity.this.plannedInput.setText( ViewBudgetEditorActivity.this.formatAmount( ViewBudgetEditorActivity.this.plannedAmount ) );
                    ViewBudgetEditorActivity.this.realInput.setText( ViewBudgetEditorActivity.this.formatAmount( ViewBudgetEditorActivity.this.realAmount ) );
                } else if( "".equals( response.get( "ExceptionErrMessage" ) ) == false ) {
                    AlertUtils.showAlert( ViewBudgetEditorActivity.this.context, ViewBudgetEditorActivity.this.getResources().getString( R.string.loginerror ).toString(), response.get( "ExceptionErrMessage" ).toString() );
                    ViewBudgetEditorActivity.this.plannedInput.setText( ViewBudgetEditorActivity.this.formatAmount( ViewBudgetEditorActivity.this.plannedAmount ) );
                    ViewBudgetEditorActivity.this.realInput.setText( ViewBudgetEditorActivity.this.formatAmount( ViewBudgetEditorActivity.this.realAmount ) );
                }
                LoadingIndicator.dismiss();
                return;
            }
    
            // An empty payload ends the request without closing the editor.
            if( "".equals(response.getString("ResponseData") ) ) {
                LoadingIndicator.dismiss();
                return;
            }
    
            // Only the save reply closes the editor, which returns the user to the screen that
            // started it.
            if( response.getInt( "RequestType" ) == 240 ) {
                ViewBudgetEditorActivity.this.finish();
                return;
            }
        }
    };
}
