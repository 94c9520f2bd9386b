/*
 * Lets the user record a new travel distance in kilometres or miles, or view and edit a stored
 * one, with vehicle, project, date, route, mission and notes. onCreate reads the launch extras and
 * binds every button to one of four listener classes, then initData fills the form. A new entry
 * gets its values from saved preferences and defaults; an existing one is loaded from the record
 * found by its code. Pickers and editors run as separate activities, and onActivityResult writes
 * their results back into the fields by request code. The keypad builds kmText, which
 * updateKmFields turns into kmValue and the display. Record runs checkAndSave, whose passing path
 * calls saveExpense to insert or update through DbAdapter. Once a record has a server stamp, most
 * inputs stop responding.
 */
package it.renvemex.MyPayRoll;

import app.data.request.AppSettings;
import app.data.request.AppUtils;
import app.data.request.DbAdapter;
import app.data.request.LoginPrefs;
import app.data.request.ParamMap;
import app.data.request.RowList;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

//===================================================================
public class ViewTravelKmActivity extends Activity {
//===================================================================	
	
    //------------------------------------------------------------------
    private DbAdapter dbAdapter;
    /**
     * Set to this activity in onCreate and used as the context for every DbAdapter, dialog and
     * preference call.
     */
    private Context context;
    Resources resources;
    /**
     * Holds the last category row read by loadLastVehicle, loadProject or loadVehicle; each load
     * overwrites it, so it only means something right after one of them runs.
     */
    private ParamMap category = new ParamMap();
    /**
     * Replaced by each getCategories call rather than added to; the picker and load methods only
     * read the rows fetched most recently.
     */
    private RowList projects = new RowList();
    private RowList vehicles = new RowList();
    private RowList customers = new RowList();
    
    private String projectCode = ""; //codice progetto (cliente)
    private String projectIcon = ""; //icona progetto (cliente)
    private String projectName = ""; //descrzione progetto (cliente)
    private String vehicleCode = ""; //codice veicolo
    private String vehicleIcon = ""; //icona veicolo
    private String vehicleName = ""; //descrizione veicolo
    private String route = ""; //percorso
    private String mission = ""; //missione
    /**
     * Given, it puts the activity in edit mode; for a new entry saveExpense creates it at save
     * time.
     */
    private String expenseCode = ""; //internalCode del rapporto di viaggio
    private String notes = ""; //note
    /**
     * Comes from the "Project" extra; initData clears it when that category is reported deleted,
     * so the default project code is used.
     */
    private String lastProject = ""; //ultimo progetto
    /**
     * Turns false only when the "expenseCode" extra is present; saveExpense then calls update
     * instead of insert.
     */
    private boolean isNewEntry = true;
    /**
     * Set by loadExpense when the stored stampServer is non-empty; the picker, action and keypad
     * handlers then do nothing, and cancel and back finish without asking.
     */
    public boolean isSent = false; //vero se la spesa è stata inseita/flaggata con successo sul server
    /**
     * When true, the next digit press first empties kmText, so typing replaces the shown value
     * instead of adding to it.
     */
    public boolean clearOnNextDigit = false;
    /**
     * Presence flags: only the key has to be in the extras, and its value is never read.
     */
    private boolean showCustomerWhenBrowse = false;
    private boolean defaultDateIsLast = false;
    /**
     * Holds only digits: the keypad appends at most six, and setKmValue strips separators, so no
     * decimal point is stored.
     */
    private String kmText = ""; // stringa numero da inserire/inseirta
    /**
     * Worked out from kmText in updateKmFields; the empty string gives 0.
     */
    public double kmValue = 0; //kmText numerico
    /**
     * Default values only; initData replaces them from the clock, the last saved date or the
     * stored record.
     */
    public int selectedYear = 2000;
    /**
     * Zero-based, as Calendar and DatePicker use it: 0 is January, 11 is December.
     */
    public int selectedMonth = 1;
    public String selectedMonthName = "GEN";
    public int selectedDay = 1;
    public String selectedDayText = "01";
    /**
     * Number of months the date picker may go back; 0 leaves the picker with no minimum.
     */
    private int maxMonthBack = 0;
    public boolean useMiles = false;
    /**
     * Read from the vehicle's categoryBudget, or from the stored yearlyDistance when editing;
     * checkAndSave refuses to save while it is 0.
     */
    private int yearlyBudget = 0; //budget auto
    /**
     * Both limits are yyyyMMdd integers set by loadDateLimits; 0 means that side has no limit.
     */
    private int minDate = 0; //data minima impostata
    private int maxDate = 0;//data massima impostata
    /**
     * Fixed outer range for the plausibility confirm in checkAndSave, in the same yyyyMMdd integer
     * form.
     */
    private final int minPossibleDate = 20010101; //data minima possibile
    private final int maxPossibleDate = 20990101;//data massima possibile
    /**
     * Set when the user answers "No" in showConfirm, so the next Record press passes that check.
     */
    private boolean skipZeroValueCheck = false;
    private boolean skipFutureDateCheck = false;
    private boolean skipOutOfRangeCheck = false;
    /**
     * Copied from the loaded record and passed back unchanged by updateExpense; initData resets
     * both to empty, and insertExpense sends empty strings.
     */
    private String idServer = "";//id server
    private String stampServer = "";//id stamp
    /**
     * Shared by the route and mission pickers; each picker clears it before refilling it.
     */
    public RowList suggestions = new RowList();
    private TextView budgetView;
    private TextView totalKmView;
    private TextView unitView;
    private TextView convertedKmView;
    //--------------------------------------
    private Button projectButton;
    private Button vehicleButton;
    private Button routeButton;
    private Button missionButton;
    private Button modifyYearButton;
    private Button kmButton;
    private Button milesButton;
    private ImageButton notesButton;
    private ImageButton calendarButton;
    private TextView monthView;
    private TextView dayView;
    private TextView sentNoticeView;
    private Button recordButton;
    private Button cancelButton;
    private Button keypad0; //0
    private Button keypad1; //1
    private Button keypad2; //2
    private Button keypad3; //3
    private Button keypad4; //4
    private Button keypad5; //5
    private Button keypad6; //6
    private Button keypad7; //7
    private Button keypad8; //8
    private Button keypad9; //9
    private Button keypadPoint; //.
    private Button keypadDel; //del
    private LinearLayout inputBar;
    private LinearLayout sentBar;
	/**
	 * Called when a date is picked; month comes zero-based, like selectedMonth. Only day and month
	 * are shown, so a year change is kept but not displayed.
	 */
	private final	DatePickerDialog.OnDateSetListener dateSetListener =
            new DatePickerDialog.OnDateSetListener() {
                @Override
				public void onDateSet(DatePicker view, int year, int month, int day) {
                    selectedYear = year;
                    selectedMonth = month;
                    selectedDay = day;
                    // Same three-letter upper-case month label that setDefaultDate and loadExpense
                    // build.
                    selectedMonthName = AppUtils.monthName(selectedMonth,3).toUpperCase();
                    // Pads single-digit days to two characters, e.g. 7 becomes "07"; 12 stays
                    // "12".
                    selectedDayText = (selectedDay>9) ? ""+selectedDay : "0"+selectedDay;
                    dayView.setText(selectedDayText);
                    monthView.setText(selectedMonthName);
                }
            };
    
    //------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
    //------------------------------------------------------------------
    //-- Called when the activity is first created. 
	//------------------------------------------------------------------
	//------------------------------------------------------------------
    	super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, or they return null.
        setContentView(R.layout.expense_travel_kilometers); 
        if (savedInstanceState != null) {
            savedInstanceState.getBoolean("SavedInstance", false);
    	}
	    setTitle("MyPayRoll");
	    context = this;
	    resources = getResources();
    	// Only saveExpense uses this adapter; the other methods create their own DbAdapter for
    	// reads.
    	dbAdapter = new DbAdapter(context);
	    
        // get INTENT extras
        Bundle extras = getIntent().getExtras();
        // A launch without extras keeps every default, which means a new entry.
        if (extras!=null) {
        	// Only the presence of this key switches to edit mode; the code string is then looked
        	// up in loadExpense.
        	if (extras.containsKey("expenseCode")==true) {
        		expenseCode = extras.getString("expenseCode");
        		isNewEntry = false;
         	}
        	if (extras.containsKey("Project")==true) {
        		lastProject = extras.getString("Project");
        	}
        	if (extras.containsKey("ShowCustomerWhenBrowse")==true) {
        		showCustomerWhenBrowse = true;
        	}
        	if (extras.containsKey("DefaultDateIsLast")==true) {
        		defaultDateIsLast = true;
        	}
        	if (extras.containsKey("MaxMonthBack")==true) {
                // The extra is read as a String and parsed; a missing string or a non-numeric one
                // throws NumberFormatException here.
                maxMonthBack = Integer.parseInt(extras.getString("MaxMonthBack"));
            }
    	}
	    
        // The four field pickers share one listener, which tells them apart by view id.
        projectButton = (Button) findViewById(R.id.btn_select_project);
        projectButton.setOnClickListener(new PickerClickListener());
        vehicleButton = (Button) findViewById(R.id.btn_select_vehicle);
        vehicleButton.setOnClickListener(new PickerClickListener());
        routeButton = (Button) findViewById(R.id.btn_select_route);
        routeButton.setOnClickListener(new PickerClickListener());
        routeButton.setText(getResources().getString(R.string.input_none));
        missionButton = (Button) findViewById(R.id.btn_input_mission);
        missionButton.setOnClickListener(new PickerClickListener());
        missionButton.setText(getResources().getString(R.string.general_optional));
        
        //Buttons
        modifyYearButton = (Button) findViewById(R.id.btnModifyYear);
        // Non-keypad actions (notes, yearly table, unit toggle, calendar, record, cancel) all go
        // to ActionClickListener.
        modifyYearButton.setOnClickListener(new ActionClickListener());
        notesButton = (ImageButton) findViewById(R.id.imgbtn_notes_edit);
        notesButton.setOnClickListener(new ActionClickListener());
        kmButton = (Button) findViewById(R.id.btnKminus);
        kmButton.setOnClickListener(new ActionClickListener());
        milesButton = (Button) findViewById(R.id.btnMiles);
        milesButton.setOnClickListener(new ActionClickListener());
        inputBar = (LinearLayout) findViewById(R.id.LinearLayoutBar);
        sentBar = (LinearLayout) findViewById(R.id.LinearLayoutBar2);
        sentNoticeView = (TextView) findViewById(R.id.bottoncino);
        
        calendarButton = (ImageButton) findViewById(R.id.btn_calendar);
        calendarButton.setOnClickListener(new ActionClickListener());
        monthView = (TextView) findViewById(R.id.datemonth);
        dayView = (TextView) findViewById(R.id.dateday);
        budgetView = (TextView) findViewById(R.id.yearbudgettext);
        totalKmView = (TextView) findViewById(R.id.totalkm);
        unitView = (TextView) findViewById(R.id.KmOrMiles);
        convertedKmView = (TextView) findViewById(R.id.totalkmMi);
        recordButton = (Button) findViewById(R.id.btnRecord);
        recordButton.setOnClickListener(new ActionClickListener());
        cancelButton = (Button) findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(new ActionClickListener());
        
        // Ten digit keys share KeypadDigitListener, which picks the digit from the view id.
        keypad0 = (Button) findViewById(R.id.keypad_0);
        keypad0.setOnClickListener(new KeypadDigitListener());
        keypad1 = (Button) findViewById(R.id.keypad_1);
        keypad1.setOnClickListener(new KeypadDigitListener());
        keypad2 = (Button) findViewById(R.id.keypad_2);
        keypad2.setOnClickListener(new KeypadDigitListener());
        keypad3 = (Button) findViewById(R.id.keypad_3);
        keypad3.setOnClickListener(new KeypadDigitListener());
        keypad4 = (Button) findViewById(R.id.keypad_4);
        keypad4.setOnClickListener(new KeypadDigitListener());
        keypad5 = (Button) findViewById(R.id.keypad_5);
        keypad5.setOnClickListener(new KeypadDigitListener());
        keypad6 = (Button) findViewById(R.id.keypad_6);
        keypad6.setOnClickListener(new KeypadDigitListener());
   		keypad7 = (Button) findViewById(R.id.keypad_7);
   		keypad7.setOnClickListener(new KeypadDigitListener());
   		keypad8 = (Button) findViewById(R.id.keypad_8);
   		keypad8.setOnClickListener(new KeypadDigitListener());
   		keypad9 = (Button) findViewById(R.id.keypad_9);
        keypad9.setOnClickListener(new KeypadDigitListener());
        keypadPoint = (Button) findViewById(R.id.keypad_point);
        // The point and delete keys use a separate listener because they change kmText instead of
        // appending to it.
        keypadPoint.setOnClickListener(new KeypadEditListener());
        keypadDel = (Button) findViewById(R.id.keypad_del);
        keypadDel.setOnClickListener(new KeypadEditListener());
        
        //Database
        initData();
    }
	

	
	//------------------------------------------------------------------
    private class PickerClickListener implements View.OnClickListener {
	//------------------------------------------------------------------
	    @Override
	    public void onClick(View v) {
	        
	        Intent intent;
	        
	        // Each case is guarded by !isSent, so a sent record cannot be changed through the
	        // pickers.
	        switch (v.getId()) {
		        case (R.id.btn_select_project):
				
				    if (!isSent){
				        DbAdapter Db = new DbAdapter(context);
						if (showCustomerWhenBrowse){
						    // In customer mode the first picker lists customers; its result comes
						    // back as 12002, and onActivityResult then opens the project list for
						    // that customer.
						    customers = Db.getCategories("GroupedCustomers", 100); // customers
						    if (customers.count()>0) {
								// Reshapes the category rows into Key, Value and Icon fields, the
								// form the picker activity and sortByValue read.
								RowList g2 = customers.projectFields("categoryCode","categoryName","Key","Value",
												   new String[] {"categoryIcon"},new String[] {"Icon"});
						    	// Sorts in place by Value, ignoring case, so the picker lists
						    	// customers alphabetically by name.
						    	g2 = sortByValue(g2,800);
						    	for(int I=0; I<g2.toArray().length;I++){
						    		String ic = g2.getValue(I, "Icon");
						    		// Turns a stored file name into a resource-style name:
						    		// "Car-Red.png" becomes "car_red".
						    		ic = ic.replace(".png", "").replace("-", "_").toLowerCase();
						    		g2.updateValueIfPresent(I, "Icon", ic);
								}
						        intent = new Intent(getApplicationContext(), ViewKvpTableActivityWithSearch.class);
								intent.putStringArrayListExtra("DataSourceOriginal", g2.toMapList());
								intent.putExtra("setTitle", "MyPayRoll - "+getResources().getString(R.string.input_customers));
								// The current project code goes out as Key, and the picker returns
								// the chosen row's Key field as "Selected".
								intent.putExtra("Key", projectCode);
								intent.putExtra("OnSelectReturnField", "Key");
								intent.putExtra("CellName", 30);
								intent.putExtra("SearchOnFields", "Key|Value");
								intent.putExtra("SearchType", 100);
								// The customer list is sent only when it has rows; with none, the
								// button does nothing.
								startActivityForResult(intent, 12002);
					        }
						} else {						
					        // Without customer grouping, the project list is loaded straight away
					        // and the result comes back as 12001 for loadProject.
					        projects = Db.getCategories("", 100); // projects
					        if (projects.count()>0) {
						        RowList e2 = projects.projectFields("categoryCode","categoryName","Key","Value",
								   						new String[] {"categoryIcon"},new String[] {"Icon"});
						        e2 = sortByValue(e2,100);
						        for(int I=0; I<e2.toArray().length;I++){
					            	String ic = e2.getValue(I, "Icon");
					            	ic = ic.replace(".png", "").replace("-", "_").toLowerCase();
					            	e2.updateValueIfPresent(I, "Icon", ic);
					        	}
					            intent = new Intent(getApplicationContext(), ViewKvpTableActivityWithSearch.class);
					            intent.putStringArrayListExtra("DataSourceOriginal", e2.toMapList());
					    		intent.putExtra("setTitle", "MyPayRoll - "+getResources().getString(R.string.input_projects));
					    		intent.putExtra("Key", projectCode);
								intent.putExtra("OnSelectReturnField", "Key");
								intent.putExtra("CellName", 30);
								intent.putExtra("SearchOnFields", "Key|Value");
								intent.putExtra("SearchType", 100);
								startActivityForResult(intent, 12001);
					        }
						}
				    }
	                
		            break;
		        
		        case (R.id.btn_select_vehicle):
				    if (!isSent){
				        DbAdapter Db = new DbAdapter(context);
				        // Type 1000 is also the type loadLastVehicle passes to findCategory for
				        // vehicles; this list is not sorted.
				        vehicles = Db.getCategories("", 1000); // vehicles
				        if (vehicles.count()>0) {
				        	RowList f2 = vehicles.projectFields("categoryCode","categoryName","Key","Value",new String[] {"categoryIcon"},new String[] {"Icon"});
				        	for(int I=0; I<f2.toArray().length;I++){
				        		String ic = f2.getValue(I, "Icon");
				        		ic = ic.replace(".png", "").replace("-", "_").toLowerCase();
				        		f2.updateValueIfPresent(I, "Icon", ic);
				        	}
				        	intent = new Intent(getApplicationContext(), ViewKvpTableActivity.class);
							intent.putStringArrayListExtra("DataSourceOriginal", f2.toMapList());
							intent.putExtra("Key", vehicleCode);
							intent.putExtra("OnSelectReturnField", "Key");
							intent.putExtra("CellName", 20);
							// The button's own view id serves as the request code, so
							// onActivityResult matches it with case R.id.btn_select_vehicle.
							startActivityForResult(intent, v.getId());
				        }
	                }
					break;
					
		        case (R.id.btn_select_route):
		        	if (!isSent){
						// Cleared first so that, when the database has no suggestions, the picker
						// gets an empty list instead of the previous picker's rows.
						suggestions.clear();
				        DbAdapter Db = new DbAdapter(context);
				        // Request type 2001 for route suggestions, matching the request code used
				        // below; mission uses 3001 the same way.
				        RowList list = Db.getExpenseSuggestions(2001);
				        if (list.count()>0) {
				        	// The single "data" column is copied into both Key and Value, so each
				        	// suggestion appears as its own label.
				        	suggestions= list.projectTwoFields("data","data","Key","Value");
				        }
			        	intent = new Intent(getApplicationContext(), ViewTravelKmTextAndTableActivity.class);
			        	intent.putStringArrayListExtra("DataSourceOriginal", suggestions.toMapList());
			        	intent.putExtra("Key", "");
			        	// The current free-text route goes out as Value, and the result for 2001
			        	// reads the edited text back from "Value".
			        	intent.putExtra("Value", route);
						intent.putExtra("setTitle", getResources().getString(R.string.input_route_title));
						intent.putExtra("OnSelectReturnField", "Key");
						intent.putExtra("CellName", 10);
						startActivityForResult(intent, 2001);
		        	}
					break;
					
		        case (R.id.btn_input_mission):
		        	if (!isSent){
						suggestions.clear();
				        DbAdapter Db = new DbAdapter(context);
				        RowList list = Db.getExpenseSuggestions(3001);
				        if (list.count()>0) {
				        	suggestions= list.projectTwoFields("data","data","Key","Value");
				        }
			        	intent = new Intent(getApplicationContext(), ViewTravelKmTextAndTableActivity.class);
						intent.putStringArrayListExtra("DataSourceOriginal", suggestions.toMapList());
						intent.putExtra("Key", "");
						intent.putExtra("Value", mission);
						intent.putExtra("setTitle", getResources().getString(R.string.input_mission_title));
						intent.putExtra("OnSelectReturnField", "Key");
						intent.putExtra("CellName", 10);
						startActivityForResult(intent, 3001);
		        	}
					break;
					
		        default:
		        	break;
	        }
	    }
	} // end of PickerClickListener


	//------------------------------------------------------------------
    private class ActionClickListener implements View.OnClickListener {
    //------------------------------------------------------------------
	    
	    @Override
	    public void onClick(View v) {
	    	Intent intent;
	        switch (v.getId()) {
	        	case (R.id.imgbtn_notes_edit):
			        // The notes editor opens even for a sent record, but with CanEdit false and a
			        // not-allowed message; its result comes back as 2400.
			        intent = new Intent(getApplicationContext(), ViewUniversalTableEditActivity.class);
			        intent.putExtra("Value", notes);
			        intent.putExtra("Description1", "");
			        intent.putExtra("DataEditExtraInfo", (isSent?resources.getString(R.string.msg_not_allowed):""));
			        intent.putExtra("KeyboardType", "");
			        intent.putExtra("DataMinLen", "0");
			        intent.putExtra("DataMaxLen", "500");
			        intent.putExtra("specialCheck", "400");
			        intent.putExtra("CanEdit", !isSent);
			        startActivityForResult(intent, 2400);
		    		break;
		    		
	        	case (R.id.btnModifyYear):
				    // The yearly distance table opens only when a budget exists; whatever the
				    // result, request 9010 makes onActivityResult reload the vehicle and its
				    // budget text.
				    if (!isSent && yearlyBudget>0) {
				    	intent = new Intent(getApplicationContext(), ViewUniversalTableActivity.class);
			            intent.putExtra("configType", "TableViewTemplate01");
				    	intent.putExtra("setTitle", getResources().getString(R.string.breadcrumb_yearly));
				    	intent.putExtra("method", "mtUnivTableYearlyDistance");
				    	intent.putExtra("params", "");
				    	startActivityForResult(intent, 9010);
				    }
		    		break;
		    		
	        	case (R.id.btnKminus):
				    if (!isSent) {
				    	// Only the unit changes: kmValue is not converted, so the same number is
				    	// saved with "km" or "mi".
				    	useMiles = false;
				        updateKmFields();
				    }
		    		break;
		    		
	        	case (R.id.btnMiles):
				    if (!isSent) {
				    	useMiles = true;
				    	updateKmFields();
				    }
		        	break;
		        	
	        	case R.id.btn_calendar: // select calendar
				    if (!isSent) {
				    	// This id is handled by onCreateDialog, which builds the picker once, and
				    	// by onPrepareDialog, which resets it before each showing.
				    	showDialog(7892425); // date picker dialog id
				    }
		            break;
		        	
	            case R.id.btnRecord: 
	            	//save data
				    if (!isSent) {
				    	// Saving goes through every check; checkAndSave finishes the activity only
				    	// when all of them pass.
				    	checkAndSave();
				    }
		    		break;
		    		
	            case R.id.btnCancel: 
	            	// Cancella od Esci
				    if (!isSent) {
				        // Same exit confirmation as onBackPressed: "Yes" finishes without saving,
				        // and "No" only closes the dialog.
				        AlertDialog.Builder builder = new AlertDialog.Builder(context);
				        builder.setMessage(getResources().getString(R.string.msg_exitwithoutsave))
				               .setCancelable(false)
				               .setPositiveButton(getResources().getString(R.string.general_yes), new DialogInterface.OnClickListener() {
				                   @Override
								public void onClick(DialogInterface dialog, int id) {
				                       finish();
				                   }
				               })
				               .setNegativeButton("No", new DialogInterface.OnClickListener() {
				                   @Override
								public void onClick(DialogInterface dialog, int id) {
				                        dialog.cancel();
				                   }
				               });
				        AlertDialog alert = builder.create();
				        alert.show();
				    } else {
				    	// A sent record has nothing to lose, so cancel leaves at once.
				    	finish();
				    }
		    		break;
	        	default:
	        		break;
	        }
		}
    } // end of ActionClickListener
	
	
	
	//------------------------------------------------------------------
    private class KeypadDigitListener implements View.OnClickListener {
    //------------------------------------------------------------------
	    @Override
	    public void onClick(View v) {
	        //Insert digit in cost
	    	
	        if (!isSent) {
	        	// Set after loading a record or pressing the point key, so the first digit
	        	// afterwards starts a fresh number.
	        	if (clearOnNextDigit) {
	        		kmText = "";
	        		clearOnNextDigit = false;
	        	}
			        
	        	// Handle only six digits
	        	if (kmText.length() < 6) {
			        switch (v.getId()) {
			        case R.id.keypad_0:
			        	// Blocks only a second zero after a lone "0"; a digit after "0" is still
			        	// added, e.g. "0" then 5 gives "05", which parses to 5 and shows as "05".
			        	if (!kmText.equals("") && kmText.equals("0")) break;
			        	kmText = kmText + "0";
			            break;
			                 
			        case R.id.keypad_1:
			            kmText = kmText + "1";
			            break; 
			                 
			        case R.id.keypad_2:
			            kmText = kmText + "2";
			            break;
			                 
			        case R.id.keypad_3:
			            kmText = kmText + "3";
			            break;
			                 
			        case R.id.keypad_4:
			            kmText = kmText + "4";
			            break;
			                 
			        case R.id.keypad_5:
			            kmText = kmText + "5";
			            break;
			                 
			        case R.id.keypad_6: 
			            kmText = kmText + "6";
			            break;
			                 
			        case R.id.keypad_7:
			            kmText = kmText + "7";
			            break;
			                 
			        case R.id.keypad_8: 
			            kmText = kmText + "8";
			            break;
			                 
			        case R.id.keypad_9:
			            kmText = kmText + "9";
			            break;
			            
			        default:
			        	break;
			        }
			        // Reparses kmText and refreshes the distance, unit and converted views after
			        // every accepted press.
			        updateKmFields();
	        	}
	        }
		}
    } // end of KeypadDigitListener
	
	
	
	
	//==================================================================
	//-- SOME FUNCTIONS
	//==================================================================
	//------------------------------------------------------------------
	private void setDefaultDate() {
	//------------------------------------------------------------------
		/* prende la data di oggi sul calendario */
		Calendar calendar = Calendar.getInstance();
		// Calendar.MONTH is zero-based, matching selectedMonth and the DatePicker.
		selectedMonth = calendar.get(Calendar.MONTH);
		selectedYear = calendar.get(Calendar.YEAR);
		selectedDay = calendar.get(Calendar.DAY_OF_MONTH);
		// With the DefaultDateIsLast extra, today is replaced by the date saveExpense stored under
		// LastSelectedTravelDate.
		if (defaultDateIsLast) {
			String lastDateS = AppUtils.getPrefString(this.context, "LastSelectedTravelDate");
			// Only an eight-character yyyyMMdd value is used; anything else keeps today's date.
			if (lastDateS.length()==8) {
				String y = lastDateS.substring(0, 4); //per data può accadere
				String m = lastDateS.substring(4, 6); //per data può accadere
				String d = lastDateS.substring(6, 8); //per data può accadere
				// Month characters 4 and 5 become zero-based, e.g. "03" gives selectedMonth 2.
				selectedMonth = Integer.parseInt(m)-1;
				selectedYear = Integer.parseInt(y);
				selectedDay = Integer.parseInt(d);
			}
		}
		selectedMonthName = AppUtils.monthName(selectedMonth,3).toUpperCase();
		// Derived labels must be rebuilt after either date source so that the views initData fills
		// show the chosen date.
		selectedDayText = (selectedDay>9) ? ""+selectedDay : "0"+selectedDay;
	} // end of setDefaultDate
	
	
	
	//------------------------------------------------------------------
	private void loadLastVehicle(String prefKey, String code, int dim) {
	//------------------------------------------------------------------
		// carica l'ultimo veicolo selezionato il = codice veicolo
		DbAdapter Db = new DbAdapter(this.context);
		// Uses the LastSelectedVehicle key, code "1001" and type 1000 passed from initData, and
		// expects a row with categoryCode and categoryName.
		this.category = Db.findCategory(prefKey, code, dim);
		// Without both fields the vehicle stays empty and yearlyBudget stays as it was, so
		// checkAndSave stops at the missing-vehicle message.
		if (!this.category.containsKey("categoryCode") || !this.category.containsKey("categoryName")) return;
		this.vehicleName = this.category.getString("categoryName");
		this.vehicleCode = this.category.getNumberString("categoryCode");
		this.vehicleButton.setText(this.vehicleName);
		if (this.category.containsKey("categoryIcon")) {
			this.vehicleIcon = this.category.getString("categoryIcon");
			String ic = this.category.getString("categoryIcon");
			ic = ic.replaceAll(".png", "");
			ic = ic.replaceAll("-", "_").toLowerCase();
			// getIdentifier returns 0 when no drawable has that name, so an unknown icon leaves
			// the button without an image.
			int image = getResources().getIdentifier(ic,"drawable", "it.renvemex.MyPayRoll");
			if (image>0) {
				Drawable img2 = getResources().getDrawable(image);
				this.vehicleButton.setCompoundDrawablesWithIntrinsicBounds(img2, null, null, null);
			}
		}
		// The budget string is parsed as a double and cast, which drops any fraction, e.g.
		// "12000.0" gives 12000.
		this.yearlyBudget = (int) Double.parseDouble(this.category.getNumberString("categoryBudget"));
		// A budget of 0 or 1 shows empty text; larger values show, e.g., "12000 km".
		String budget = (this.yearlyBudget>1 ? ""+this.yearlyBudget+" km" : "");
		this.budgetView.setText(budget);
	} //end of loadLastVehicle
	
	
	
	//------------------------------------------------------------------
	private void loadProject(String code) {
	//------------------------------------------------------------------
		DbAdapter Db = new DbAdapter(this.context);
		// Only the first row of the type 300 lookup is used; with no rows the method returns and
		// the current project stays.
		this.projects = Db.getCategories(code, 300);
		if (this.projects.count()==0) return;
		// The same missing-field rule as loadLastVehicle applies: without code and name, nothing
		// is changed.
		this.category = (ParamMap) this.projects.get(0);
		if (!this.category.containsKey("categoryCode") || !this.category.containsKey("categoryName")) { 
			return;
		} else {
			this.projectName = this.category.getString("categoryName");
			this.projectCode = this.category.getNumberString("categoryCode");
			projectButton.setText(this.projectName);
			if (this.category.containsKey("categoryIcon")) {
				this.projectIcon = this.category.getString("categoryIcon");
				String ic = this.category.getString("categoryIcon");
				ic = ic.replaceAll(".png", "");
				ic = ic.replaceAll("-", "_").toLowerCase();
				int image = getResources().getIdentifier(ic,"drawable", "it.renvemex.MyPayRoll");
				if (image>0) {
					Drawable img = getResources().getDrawable(image);
					projectButton.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
				}
			}
		}
	} // end of loadProject
	
	
	
	//------------------------------------------------------------------
	private void loadVehicle(String code) {
	//------------------------------------------------------------------
		// carica il veicolo con il codice indicato
		DbAdapter Db = new DbAdapter(this.context);
		// Type 0 lookup by code; like loadProject, only the first row counts, and an empty result
		// leaves the vehicle as it was.
		this.vehicles = Db.getCategories(code, 0);
		if (this.vehicles.count()==0) return;
		this.category = (ParamMap) this.vehicles.get(0);
		if (!this.category.containsKey("categoryCode") || !this.category.containsKey("categoryName")) {
			return;
		} else { 
			this.vehicleName = this.category.getString("categoryName");
			this.vehicleCode = this.category.getNumberString("categoryCode");
			this.vehicleButton.setText(this.vehicleName);
			if (this.category.containsKey("categoryIcon")) {
				this.vehicleIcon = this.category.getString("categoryIcon");
				String ic = this.category.getString("categoryIcon");
				// replaceAll reads ".png" as a regular expression, so the dot matches any
				// character; names ending in ".png" give the same result as the literal replace in
				// the picker lists.
				ic = ic.replaceAll(".png", "");
				ic = ic.replaceAll("-", "_").toLowerCase();
				int image = getResources().getIdentifier(ic,"drawable", "it.renvemex.MyPayRoll");
				if (image>0) {
					Drawable img2 = getResources().getDrawable(image);
					this.vehicleButton.setCompoundDrawablesWithIntrinsicBounds(img2, null, null, null);
				}
			}
			// Reloading the vehicle also reloads its budget, which is why the yearly table return
			// (9010) calls this method.
			this.yearlyBudget = (int) Double.parseDouble(this.category.getNumberString("categoryBudget"));
			String budget = (this.yearlyBudget>1 ? ""+this.yearlyBudget+" km" : "");
			this.budgetView.setText(budget);
		}
	} // end of loadVehicle
	
	
	
	//------------------------------------------------------------------
	private void initData() {
	//------------------------------------------------------------------
		// limiti di validtà del rapporto
		this.idServer = "";
		this.stampServer = "";
		// The report's date limits are loaded for both modes, so checkAndSave always tests against
		// the current limits.
		loadDateLimits();
		if (this.isNewEntry) {
			// NUOVO RAPPORTO
			this.sentBar.setVisibility(View.GONE);
			this.sentNoticeView.setVisibility(View.GONE);
			// The new entry starts with the vehicle remembered by the last save.
			loadLastVehicle("LastSelectedVehicle", "1001", 1000);
			DbAdapter Db = new DbAdapter(this.context);
			// A deleted remembered project is dropped, so the default code "101" is loaded
			// instead.
			if (Db.isCategoryDeleted(lastProject, 100)) { //rimosso
				lastProject = "";
			}
			if ("".equals(lastProject)) {
				loadProject("101");
			} else {
				loadProject(lastProject);
			}
			// For a new entry the views are filled here; loadExpense fills them itself in edit
			// mode.
			setDefaultDate();
			dayView.setText(selectedDayText);
			monthView.setText(selectedMonthName);
		} else {
			// VIEW/EDIT VIAGGIO
			loadExpense();
		}
		// Runs after loadExpense has set useMiles, so the unit label and miles conversion are
		// right even though setKmValue drew them earlier with the old unit.
		updateKmFields();
	} // end of initData
	
	
	
	//------------------------------------------------------------------
	private boolean loadExpense() {
	//------------------------------------------------------------------
		// Db: fetch entry and I put it into the form
		ParamMap item;
	    // The record is looked up by its code in "byCode" mode; only the first row is used.
	    RowList list = new DbAdapter(this.context).getExpenses(expenseCode,"byCode");
	    // When no row matches, the form keeps its field defaults, the date views are not set, and
	    // the method still returns true.
	    if (list.count()>0) {
	    	item = (ParamMap) list.get(0);
	    	String data;
	    	// Needs at least eight digits in yyyyMMdd order; a shorter value falls back to
	    	// setDefaultDate.
	    	if (item.getNumberString("entryDate").length()>7) {
	    		data = item.getNumberString("entryDate");
				String y = data.substring(0, 4); //per data può accadere
				String m = data.substring(4, 6); //per data può accadere
				String d = data.substring(6, 8); //per data può accadere
				selectedMonth = Integer.parseInt(m)-1;
				selectedYear = Integer.parseInt(y);
				selectedDay = Integer.parseInt(d);
				selectedMonthName = AppUtils.monthName(selectedMonth,3).toUpperCase();
				// The raw two-character day keeps its leading zero, the same as the padded form
				// used elsewhere.
				selectedDayText = d;
	    	} else {
	    		setDefaultDate();
	    	}
	    	this.notes = item.getString("notes");
	    	// Goes through setKmValue, which rounds to a whole number and redraws the display.
	    	setKmValue(Double.parseDouble(item.getNumberString("totalKm")));
	    	// Only the exact string "mi" selects miles; any other unit is shown as kilometres.
	    	this.useMiles = (("mi".equals(item.getString("unitOfDistance"))) ? true : false);
	    	// Route
	    	this.route = item.getString("route");
	    	if ("".equals(this.route)) {
	    		this.routeButton.setText(getResources().getString(R.string.input_none));
	    	} else {
	    		this.routeButton.setText(this.route);
	    	}
	    	// Mission
	    	this.mission = item.getString("mission");
	    	if ("".equals(this.mission)) {
	    		this.missionButton.setText(getResources().getString(R.string.general_optional));
	    	} else {
	    		this.missionButton.setText(this.mission);
	    	}
	        // Vehicle
			loadVehicle(item.getNumberString("categoryCodeRef"));
			// Project
			loadProject(item.getNumberString("projectCodeRef"));
			// budget auto
			this.yearlyBudget = (int) Double.parseDouble(item.getNumberString("yearlyDistance"));
			// Unlike the loaders, this always shows the number, even "0 km".
			String budget = ""+this.yearlyBudget+" km";
			this.budgetView.setText(budget);
			this.dayView.setText(selectedDayText);
			this.monthView.setText(selectedMonthName);
			this.idServer = item.getString("idServer"); // id server
			this.stampServer = item.getString("stampServer"); // stamp
			// Already sent? disable button.
			this.isSent = (!item.getString("stampServer").equals(""));
			this.inputBar.setVisibility((this.isSent ? View.INVISIBLE: View.VISIBLE ));
			// The sent bar is stretched to fill its parent before it is shown.
			if (this.isSent) this.sentBar.getLayoutParams().height = LayoutParams.FILL_PARENT;
			this.sentBar.setVisibility((this.isSent ? View.VISIBLE: View.GONE ));
			this.sentNoticeView.setVisibility((this.isSent ? View.VISIBLE: View.GONE ));
			this.recordButton.setVisibility((this.isSent ? View.INVISIBLE: View.VISIBLE ));
			// The first digit typed after loading replaces the loaded distance instead of adding
			// to it.
			this.clearOnNextDigit = true;
	    }
	    return true;
	} // end of loadExpense
	
	
	
	//------------------------------------------------------------------
	private void showMessage(String mm) {
	//------------------------------------------------------------------
		/* "mm" is message to show */
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// A one-button message; returning after it leaves the form as it is so the user can
		// correct the field.
		builder.setMessage(mm)
		       .setCancelable(false)
		       .setNegativeButton("OK", new DialogInterface.OnClickListener() {
		           @Override
				public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		           }
		       });
		AlertDialog alert = builder.create();              
		alert.show();
	} // end of showMessage
	
	
	
	//------------------------------------------------------------------
	private void showConfirm(String mm, final String mv) {
	//------------------------------------------------------------------
		/* mm = message to show; mv=message variabile*/
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(mm)
		       .setCancelable(false)
		       .setPositiveButton(getResources().getString(R.string.general_yes), new DialogInterface.OnClickListener() {
		           @Override
				public void onClick(DialogInterface dialog, int id) {
		        	   	// "Yes" saves at once and returns RESULT_OK, skipping any checks after the
		        	   	// one that asked.
		        	   	saveExpense();
		        	   	Intent i = new Intent();
		        	   	setResult(RESULT_OK, i);
		                finish();
		           }
		       })
		       .setNegativeButton("No", new DialogInterface.OnClickListener() {
		           @Override
				public void onClick(DialogInterface dialog, int id) {
		           		// Reference comparison with ==; it matches because checkAndSave passes
		           		// these same string literals, which Java interns.
		           		if (mv=="m_skipValueRealControl"){
		           			skipZeroValueCheck = true;
		           		} else if (mv=="m_skipFutureTimeSaveControl") {
		            		skipFutureDateCheck = true;	
		            	} else if (mv=="m_skipOutOfRangeSaveControl") {
		            		skipOutOfRangeCheck = true;
		            	}
		                dialog.cancel();
		           }
		       });
		AlertDialog alert = builder.create();
		alert.show();
	} // end of showConfirm
	
	
	
	//------------------------------------------------------------------
	public void saveExpense() {
	//------------------------------------------------------------------
		// Registra il viaggio
		//Build data for insert/update data
		Calendar cl = Calendar.getInstance();
		// Calendar.set changes only the date fields; the time of day left from getInstance does
		// not affect the yyyyMMdd string.
		cl.set(this.selectedYear, this.selectedMonth, this.selectedDay); 
		// Produces an eight-digit string that is saved as an int and also stored as the last
		// selected date.
		CharSequence mdate = DateFormat.format("yyyyMMdd", cl);
		String bcode = mdate.toString();
		
		double bprice = this.kmValue;
		
		//Build text content
		String bcontent = this.notes;
		
		//Replace saved entry or add new one
		if (this.isNewEntry) {
			//Create id
			this.expenseCode = AppUtils.secondsSince2012() + "000-" + AppSettings.getDeviceCode();
			// The distance goes into two argument positions; the unit is "mi" or "km" from
			// useMiles, and the server id and stamp are empty for a new row.
			this.dbAdapter.insertExpense(
								this.projectCode, this.projectIcon, this.vehicleCode, this.vehicleIcon,
								Integer.parseInt(bcode),
								bcontent, "", 0, "", "", "", "", "", "",
								0.00, 0.00, 0.00, bprice, this.expenseCode,
								"", "", 0.0, "", "", 1, "", "", "", "Km", "", 
								0.00, 0.00, bprice, (this.useMiles?"mi":"km"), this.yearlyBudget, this.route, this.mission,
								"", "", AppUtils.getIsoTimestamp(), "","","","","",""
								);
		} else {
			// Same arguments as the insert, except that the loaded idServer and stampServer are
			// kept.
			this.dbAdapter.updateExpense(
								this.projectCode, this.projectIcon, this.vehicleCode, this.vehicleIcon,
								Integer.parseInt(bcode),
								bcontent, "", 0, "", "", "", "", "", "",
								0.00, 0.00, 0.00, bprice, this.expenseCode,
								"", "", 0.0, "", "", 1, "", "", "", "Km", "", 
								0.00, 0.00, bprice, (this.useMiles?"mi":"km"), this.yearlyBudget, this.route,this.mission,
								this.idServer, this.stampServer, AppUtils.getIsoTimestamp(),"","","","","",""
								);
		}
		//Ricorda dati per l'inserimento successivo
		AppUtils.savePref(this.context, bcode, "LastSelectedTravelDate");             
		AppUtils.savePref(this.context, this.vehicleCode, "LastSelectedVehicle");
	} //end of saveExpense
	
	
	
	//------------------------------------------------------------------
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent dataret) {
	//------------------------------------------------------------------
	/* riceve i valori dalle schermate */
        super.onActivityResult(requestCode, resultCode, dataret);
        // Only RESULT_OK results fill fields; a cancelled picker leaves everything as it was.
        if (resultCode== RESULT_OK){
        	Bundle extras = dataret.getExtras();
        	
            String data = extras.getString("Selected"); 
            String data2;
            // A result without "Selected" is treated as an empty code, which the loaders look up
            // like any other code.
            if (data==null) data="";
        	
            /* Update caller precedent field, execute next */
            switch (requestCode) {
	            case R.id.btn_select_vehicle: // Vehicle picker
					// Loads the chosen vehicle with its icon and budget.
					this.loadVehicle(data);
	            	break;
	            	
	            case 12001: //progetto ritornato
	            	this.loadProject(data);
	            	break;
	            	
	            // After a customer is picked, that customer's projects (type 199) are listed, and
	            // the chosen project comes back through case 12001.
	            case 12002: //cliente ritornato, mostra i progetti
					DbAdapter Db = new DbAdapter(this.context);
					// If the customer has no projects, no picker opens and the current project
					// stays.
					this.projects = Db.getCategories(data,199);
					if (this.projects.count()>0) {
						RowList e2 = this.projects.projectFields("categoryCode","categoryName","Key","Value",new String[] {"categoryIcon"},new String[] {"Icon"});
						e2 = sortByValue(e2,100);
			            for(int I=0; I<e2.toArray().length;I++){
			            	String ic = e2.getValue(I, "Icon");
			            	ic = ic.replace(".png", "").replace("-", "_").toLowerCase();
			            	e2.updateValueIfPresent(I, "Icon", ic);
			            }
			            Intent intent = new Intent(getApplicationContext(), ViewKvpTableActivityWithSearch.class);
			            intent.putStringArrayListExtra("DataSourceOriginal", e2.toMapList());
			    		intent.putExtra("setTitle", "MyPayRoll - "+getResources().getString(R.string.input_projects));
			    		intent.putExtra("Key", projectCode);
			    		intent.putExtra("OnSelectReturnField", "Key");
	            		intent.putExtra("CellName", 30);
	    		        intent.putExtra("SearchOnFields", "Key|Value");
	    		        intent.putExtra("SearchType", 100);
						// The same request code as the direct project picker, so both paths end in
						// loadProject.
						startActivityForResult(intent, 12001);
					}
		            break;
		            
	            case 2001: // Route editor
					// Route and mission editors return their text as "Value"; it is trimmed before
					// it is stored.
					data2 = extras.getString("Value");
					if (data2!=null) {
						this.route=data2.trim();
						if ("".equals(data2)) {
							this.routeButton.setText(getResources().getString(R.string.input_none));
						} else {
							this.routeButton.setText(this.route);
						}
					}
	            	break;
	            
	            case 2400: // Note editor
					// The notes editor returns its text under "Data" rather than "Value".
					data2 = extras.getString("Data");
					if (data2!=null) {
						this.notes = data2.trim();
					}
	            	break;
	            	
	            case 3001: // Mission editor
					data2 = extras.getString("Value");
					if (data2!=null) {
						this.mission=data2.trim();
						if ("".equals(data2)) {
							this.missionButton.setText(getResources().getString(R.string.general_optional));
						} else {
							this.missionButton.setText(this.mission);
						}
					}
	            	break;
	            	
	            default:
	            	break;
            }
        }
        
        /* Update next field */
        switch (requestCode) {
            // Runs whatever the result code, so returning from the yearly table always reloads the
            // vehicle and refreshes the budget text.
            case 9010: // select year horizon, then the budget text has to change
            	loadVehicle(this.vehicleCode);
            	break;
            	
            default:
            	break;
        }
    } // end of onActivityResult 
	
	
	
	//------------------------------------------------------------------
	@Override
    public void onBackPressed() {
	//------------------------------------------------------------------
		/*
		Da mostrare quando voglio cancellare una spesa
		 */
		boolean check = this.isSent;
		// Unsent entries ask before leaving; a sent record closes at once.
		if (!check) {
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setMessage(getResources().getString(R.string.msg_exitwithoutsave))
	               .setCancelable(false)
	               .setPositiveButton(getResources().getString(R.string.general_yes), new DialogInterface.OnClickListener() {
	                   @Override
					public void onClick(DialogInterface dialog, int id) {
	                       finish();
	                   }
	               })
	               .setNegativeButton("No", new DialogInterface.OnClickListener() {
	                   @Override
					public void onClick(DialogInterface dialog, int id) {
	                        dialog.cancel();
	                   }
	               });
	        AlertDialog alert = builder.create();
	        alert.show();
		} else {
			finish();
		}
	} // end of onBackPressed
    
    
    
	//-----------------------------------------------------------------
	private void setKmValue(Double value) {
	//-----------------------------------------------------------------
		DecimalFormat df = new DecimalFormat("#"); //no decimals
		this.kmText = df.format(value);
		// Rimuove eventuali virgole, punti etc
		kmText =kmText.replace(',','c');
		kmText =kmText.replace('.','c');
		kmText =kmText.replaceAll("c","");
		updateKmFields();
	} // end of setKmValue
	
	
	
	//-----------------------------------------------------------------
	private void updateKmFields() {
	//-----------------------------------------------------------------
		// Aggiorna campi numerici
		String ynum = "";
		// An empty kmText shows "0" and sets kmValue to 0, which checkAndSave rejects.
		if (this.kmText.equals("")) {
			this.kmValue = 0.00;
			ynum = "0";
		} else {
			// kmText holds digits only, so it always parses; the value is a whole number.
			this.kmValue = Double.parseDouble(this.kmText);
			ynum = addThousandsSeparator(this.kmText,",");
		}
		this.totalKmView.setText(ynum);
		this.unitView.setText((this.useMiles ? " Mi ":" Km "));
		// The converted line appears only in miles mode with a non-zero value.
		if (this.useMiles && !ynum.equals("0.00") && !ynum.equals("0")){
			this.convertedKmView.setVisibility(View.VISIBLE);
			// Miles are multiplied by 1.60934 and cut to an int, e.g. 100 mi gives 160.934, which
			// shows as "= 160 km".
			this.convertedKmView.setText("= "+ addThousandsSeparator(""+(int)(this.kmValue*1.60934),",")+" km");
		} else {
			this.convertedKmView.setVisibility(View.GONE);
		}
	} // end of updateKmFields
	
	
	
	//-----------------------------------------------------------------
	private RowList sortByValue (RowList list, int type) {
	//-----------------------------------------------------------------
		// ordina una recordlist con campi "Key|Value" per "Value"
		Collections.sort(list, new Comparator() {
			@Override
			public int compare(Object o1, Object o2) {
				ParamMap p1 = (ParamMap) o1;
				ParamMap p2 = (ParamMap) o2;
				String key = "Value";
				String val1 = p1.getString(key);
				String val2 = p2.getString(key);
				// Case-insensitive order on the Value field; the list is sorted in place, and the
				// same list object is returned.
				return val1.compareToIgnoreCase(val2);
			}
		});
		return list;
	} // end of sortByValue
	
	
	
	//-----------------------------------------------------------------
	private void checkAndSave() {
	//-----------------------------------------------------------------
		/* Effettua controlli e + procede in caso di superamento */
		Calendar c = Calendar.getInstance();
		Date currDate = c.getTime();
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
		int cd = Integer.parseInt(df.format(currDate));
		// Builds the selected date as a yyyyMMdd integer, adding 1 to the zero-based month: day 5,
		// selectedMonth 2 and year Y give Y*10000 + 305.
		int d = this.selectedDay + (1 + this.selectedMonth) * 100 + this.selectedYear * 10000;
		// Hard limits come first and only show a message; a limit of 0 is skipped.
		if (this.minDate>0 && d<this.minDate) { //1
			showMessage(getResources().getString(R.string.msg_check_date_min).
					  replace("%@", AppUtils.reformatDate(String.valueOf(this.minDate),"yyyyMMdd", "MMM dd, yyyy")));
			return;
		}
		if (this.maxDate>0 && this.maxDate<d) { //2
			showMessage(getResources().getString(R.string.msg_check_date_max).
					  replace("%@", AppUtils.reformatDate(String.valueOf(this.maxDate),"yyyyMMdd", "MMM dd, yyyy")));
			return;
		}
		// A zero distance is refused outright, before any confirm.
		if (this.kmValue==0.00) { //3
			showMessage(getResources().getString(R.string.msg_km_less));
			return;	
		}
		// A vehicle is required; loadLastVehicle or loadVehicle leave the code empty when no
		// usable row is found.
		if (this.vehicleCode.isEmpty()) { //4
			showMessage(getResources().getString(R.string.msg_vehicle_man));
			return;	
		}
		// Saving needs a non-zero yearly budget, from the vehicle or from the stored record.
		if (this.yearlyBudget==0) { //5
			showMessage(getResources().getString(R.string.msg_have_budget));
			return;	
		}
		if (this.kmValue==0.00 && !this.skipZeroValueCheck) { //6 valore nullo
			showConfirm(getResources().getString(R.string.msg_zero_km),"m_skipValueRealControl");
			return;
		}
		// A future date only asks: "Yes" saves straight away, and "No" sets the skip flag so the
		// next Record press goes on to the next check.
		if (d>cd && !this.skipFutureDateCheck) { //7 data nel futuro
			showConfirm(getResources().getString(R.string.msg_futuredate),"m_skipFutureTimeSaveControl");
			return;
		}
		// Dates outside the fixed outer range ask in the same way, with both bounds shown in "MMM
		// dd, yyyy" form.
		if (d<minPossibleDate || d>maxPossibleDate){ //9
            if (!this.skipOutOfRangeCheck) {
				showConfirm(getResources().getString(R.string.msg_check_range_travel).
						  replace("%1$@", AppUtils.reformatDate(String.valueOf(minPossibleDate),"yyyyMMdd", "MMM dd, yyyy")).
						  replace("%2$@", AppUtils.reformatDate(String.valueOf(maxPossibleDate),"yyyyMMdd", "MMM dd, yyyy")),"m_skipOutOfRangeSaveControl");
				return;
			}
        }
        // Reached only when every check passed or was skipped; the caller gets RESULT_OK and this
        // screen closes.
        saveExpense();
        Intent i = new Intent();
        setResult(RESULT_OK, i);
		finish();
	} // end of checkAndSave
	
	
	
	//-----------------------------------------------------------------
	private void loadDateLimits() {
	//-----------------------------------------------------------------
		/* Limiti di validità del rapporto */
		this.minDate = 0;
		this.maxDate = 0;
		// Limits come from the login preferences for the current report; both are reset to 0
		// first, so a missing result means no limits.
		RowList dates = LoginPrefs.findRapportoDates(this.context,AppSettings.getRapporto());
		if (dates==null) return;
		// Exactly two entries are expected, the minimum first and the maximum second.
		if (dates.count()!=2) return;
		// Each limit is accepted only when it is eight characters long, so a bad entry disables
		// just that side.
		if (((String)dates.get(0)).length()==8) {
			this.minDate = Integer.parseInt((String)dates.get(0));
		}
		if (((String)dates.get(1)).length()==8) {
			this.maxDate = Integer.parseInt((String)dates.get(1));
		}
	} // end of loadDateLimits
	
	
	
	//-----------------------------------------------------------------
	private String addThousandsSeparator(String a, String digtSep) {
	//-----------------------------------------------------------------
		/* Aggiunge un separatore ogni tre cifre */
		String res;
		// Works on a digit string from the right: up to three characters are returned unchanged.
		if (a.length()<=3) return a;
		// Adds one separator before the last three digits, e.g. "12345" gives "12,345".
		res = a.substring(0,a.length()-3) + digtSep + a.substring(a.length()-3);
		if (a.length()<=6) return res;
		// Adds a second separator seven characters from the end, e.g. "1234567" becomes "1234,567"
		// and then "1,234,567"; longer strings still get only two separators.
		res = res.substring(0,res.length()-7) + digtSep + res.substring(res.length()-7);
		return res;
	} // end of addThousandsSeparator
	
	
	
	//-----------------------------------------------------------------
	//------------------- others, called by system-------------------------
	//-----------------------------------------------------------------
	@Override
	protected Dialog onCreateDialog(int id) {
	//-----------------------------------------------------------------
		Dialog dialog;
		switch (id) {
		case 7892425: // date picker dialog id
			// Built once from the current selection; later showings are reset in onPrepareDialog.
			dialog = new DatePickerDialog(this,dateSetListener, this.selectedYear, this.selectedMonth, this.selectedDay);
			break;
		default:
			dialog = null;
		}
		return dialog;
	} // end of onCreateDialog
	
	
	
	//-----------------------------------------------------------------
	@Override
	protected void onDestroy() {
	//-----------------------------------------------------------------
		super.onDestroy();
	} // end of onDestroy
	
	
	
	//-----------------------------------------------------------------
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
	//-----------------------------------------------------------------
		switch (id) {
		case 7892425: // date picker dialog id
			DatePickerDialog mydate = (DatePickerDialog) dialog;
			// With a limit, the earliest pickable day is the first of the month that many months
			// back, e.g. 2 allows nothing before the first day of the month two months ago.
			if (this.maxMonthBack>0) {
        		Calendar c = Calendar.getInstance();
				c.add(Calendar.MONTH, -this.maxMonthBack);
				// The actual minimum for DAY_OF_MONTH is the first day, so the limit falls at the
				// start of that month.
				c.set(Calendar.DAY_OF_MONTH, c.getActualMinimum(Calendar.DAY_OF_MONTH));
				mydate.getDatePicker().setMinDate(c.getTimeInMillis());
        	} 
        	// Runs before every showing, so the reused dialog opens on the current selection,
        	// including one loaded from a record.
        	mydate.updateDate(this.selectedYear, this.selectedMonth,this.selectedDay);
			break;
		}
	} // end of onPrepareDialog
	
	
	
	//-----------------------------------------------------------------
	@Override
	public void onResume() {
	//-----------------------------------------------------------------
		// Are you logged in?
		AppSettings.checkSessionExpired();
		super.onResume();
		// When no session can be restored, the login screen is started; request 1000 matches no
		// case in onActivityResult.
		boolean session = LoginPrefs.restoreSession(this);
		if (!session) {
			Intent i = new Intent(this, ViewLoginActivity.class);
			startActivityForResult(i, 1000);
		}
	} // end of onResume
	
	
	
	//-----------------------------------------------------------------
	private class KeypadEditListener implements View.OnClickListener {
	//-----------------------------------------------------------------
		
	    @Override
	    public void onClick(View v) {
	        
	        if (!isSent) {
		        switch (v.getId()) {
		        case R.id.keypad_del:
		        	// Deleting edits the shown value, so a following digit adds to what is left
		        	// instead of clearing it.
		        	clearOnNextDigit = false;
		        	if (kmText.length() > 0) {
		        		kmText = kmText.substring(0, kmText.length() - 1);
		            }
		            break;
		            
		        case R.id.keypad_point:
		        	// There is no decimal entry: the point key empties the value to 0, and the
		        	// next digit starts a new number.
		        	clearOnNextDigit = true;
		        	kmText="";
		            break;
		            
		        default:
		        	break;
		        }
	        }
	        // Runs outside the isSent guard, but for a sent record kmText is unchanged, so this
	        // only redraws the same values.
	        updateKmFields();
		}
	} // end of KeypadEditListener
	
}
//===================================================================
//----------------------------------------end class ViewTravelKmActivity
//===================================================================
