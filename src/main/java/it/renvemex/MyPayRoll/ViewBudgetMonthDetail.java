/*
 * Shows one month's budget as a grouped list and opens the editor for editable rows. Each time the
 * activity resumes with a valid session, requestMonthBudget issues request 210 for the month key
 * from the intent extras. responseHandler hands a successful reply to parseItems, which swaps the
 * parsed rows into BudgetItemAdapter. The adapter picks one of three row layouts per position, and
 * the item click listener reads the ItemHolder stored on the row to decide whether openEditor may
 * start ViewBudgetEditorActivity. Because the request is repeated in onResume, the list is fetched
 * again after the editor closes.
 */
package it.renvemex.MyPayRoll;

import app.data.request.AppSettings;
import app.data.request.CachedDataRequest;
import app.data.request.LoadingIndicator;
import app.data.request.LoginPrefs;
import app.data.request.ParamMap;
import app.data.request.RowList;
import app.data.request.SelectableListAdapter;
import app.data.request.XmlResponseParser;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class ViewBudgetMonthDetail extends ListActivity {
	
	  private BudgetItemAdapter adapter;
	  /**
	   * Rows currently shown; the list starts empty and is replaced by parseItems when a reply
	   * contains itemsArrayDict.
	   */
	  private RowList items = new RowList();
	  /**
	   * Filled from the "Values" list returned with request code 7001.
	   */
	  private RowList selectedValues = new RowList();
	  private RowList extraItems = new RowList();
	  
	  /**
	   * Month key and year come from the extras; the key is both the request argument and part of
	   * the cache file name.
	   */
	  private String monthKey;
	  private String year;
	  private String monthName;
	  
	  // Access data
	  private CachedDataRequest requester;
	    
	  // Android
	  private Context context;
	  Resources resources;
	  
	  @Override
	  public void onCreate( Bundle savedInstanceState ) {
	    super.onCreate( savedInstanceState );
	    setContentView( R.layout.serverbooklist );
	    this.setTitle("MyPayRoll - "+this.getResources().getString( R.string.budget));
	    
	    this.context = this;
	    this.resources = this.getResources();
	    
	    requester = new CachedDataRequest();
	    requester.setContext( this );
	    requester.setResources( this.getResources() );
	    requester.setHandler( this.responseHandler );
        requester.onProgress( 500 );
	    
	    // Setup adapter and contents
	    adapter = new BudgetItemAdapter();
	    // The adapter starts with the empty list, so the screen appears before the first reply
	    // arrives.
	    adapter.replaceItems( items );
	    this.setListAdapter( adapter );
	    
	    ListView lview = this.getListView();
	    lview.setTextFilterEnabled( true );
	    
	    // Handle explicit intents
	    Bundle extra = this.getIntent().getExtras();
	    if (extra != null) {
	        if (extra.containsKey("Key")) {
	        	// The month key arrives here as "Key", while openEditor passes it on as
	        	// "MonthKey".
	        	monthKey = extra.getString("Key");
	        }
	        if (extra.containsKey("Year")) {
	            year = extra.getString("Year");
	        }
	        if (extra.containsKey("MonthName")) {
	            monthName = extra.getString("MonthName");
	        }
	        if (extra.containsKey("Title")) {
		        this.setTitle("MyPayRoll - "+this.getResources().getString(R.string.budget)+": "+extra.getString("Title")); 
	        }
	    }
	    
		lview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
		    	ItemHolder holder = new ItemHolder();
		    	holder = (ItemHolder) view.getTag();
		    	
		    	// The holder written by getView tells whether the tapped row may be edited; only
		    	// type 1 rows with Editable "true" set it, so header and sum rows are ignored.
		    	if( holder.editable ) {
		    		openEditor(position);
		    	}
		    }
		});
	  }
	  
	  @Override
	  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	      super.onActivityResult(requestCode, resultCode, data);
	      
	      // Result 7001 replaces the selection with the returned values, or empties it when the
	      // result is not OK, and reloads the month in either case.
	      switch (requestCode) {
		      
		      case 7001:
		          selectedValues.clear();
		          if( resultCode == RESULT_OK ){
		              Bundle bundle = data.getExtras();
		              ArrayList<String> values = bundle.getStringArrayList("Values");
		              selectedValues.addObjects(values.toArray());
		          }
		          
		          requestMonthBudget();
		          break;

	      }	      
	  }
	  
	  @Override
	  protected void onDestroy() {
	    requester.stop() ;
	    super.onDestroy();
	  }

	  @Override
	  public void onResume() {
		  // Check session timeout
          AppSettings.checkSessionExpired();
          
		  super.onResume() ;
		    
	      // Without a restorable session, the login screen is started with request code 1000
	      // instead of loading. Otherwise the month is loaded on every resume, including the
	      // return from the editor.
	      if( LoginPrefs.restoreSession(this) == false ) {
	          Intent loginIntent = new Intent(this, ViewLoginActivity.class) ;
	          startActivityForResult(loginIntent, 1000) ;
	      } else {
		      requestMonthBudget();
	      }
	  }
	  
	  private Handler responseHandler = new Handler() {
		  @Override
		  public void handleMessage(Message msg) {
		    Bundle response = msg.getData();
		    
		    // && binds tighter than ||, so this reads as (error code set and not "0") or parse
		    // type 0; these replies, and replies with empty data, only dismiss the loading
		    // indicator.
		    if( "".equals(response.getString("ResponseErrCode")) == false &&
		        "0".equals(response.getString("ResponseErrCode")) == false ||
		        response.getInt("ResponseParseType") == 0 ) {
		      LoadingIndicator.dismiss();
		      return;
		    }
		    
		    if( "".equals(response.getString("ResponseData")) == true ) {
		      LoadingIndicator.dismiss();
		      return;
		    }
			
		    // Only request type 210 is parsed into rows.
		    if( response.getInt("RequestType") == 210 ) {
		      parseItems( response.getString("ResponseData"), response.getInt("ResponseParseType") );     	
		    }
		  }
		} ;
		
		/**
		 * The response is parsed with the parse type the reply reported. The indicator is
		 * dismissed before the result is checked, so a reply without usable data also ends the
		 * loading state.
		 */
		private void parseItems( String res, int parseType ) {
			XmlResponseParser xmlHandler = new XmlResponseParser( context, res, parseType, false );
			LoadingIndicator.dismiss();

			if( xmlHandler.isDataLoaded() ) {
		      
		      ParamMap parsedData = xmlHandler.getValues();
		      
		      // The rows are replaced only when they are present. Otherwise the list keeps its
		      // previous contents.
		      if( parsedData.containsKey( "itemsArrayDict" ) ) {
		    	  LoadingIndicator.dismiss();
		    	  
		    	  items = (RowList) parsedData.get("itemsArrayDict");
			      // Rows go into the adapter filtered on "Group"; getItemViewType tells header and
			      // sum rows apart only while the adapter reports itself filtered.
			      adapter.replaceFilteredItems( items, "Group" );
		      }
		    }
		}
	  
	  /**
	   * Request 210 asks for familyBudgetMonth with the month key as its argument and uses the
	   * cache file name budget<monthKey>.xml, the same name the editor passes to
	   * AppSettings.releaseOnce after a save.
	   */
	  private void requestMonthBudget() {
		  if( LoginPrefs.restoreSession(context) == false ) {
	          Intent loginIntent = new Intent(this, ViewLoginActivity.class) ;
	          startActivityForResult(loginIntent, 1000) ;
	      } else {
	    	  "".equals( AppSettings.getSessionId() );
	    	  requester.setHandler( this.responseHandler );
	          requester.showProgress( this.resources.getString(R.string.loadingdata));
	          requester.setXmlRequest( 210, "familyBudgetMonth", monthKey, true, new StringBuilder("budget").append(monthKey).append(".xml").toString(), "Budget", true, 885, 880, true );
	          requester.onFinish();
	          requester.execute();
	      }
	  }
	  
	  /**
	   * Starts the editor only for rows that have Key, Title, Planned and Real; other rows are
	   * ignored without notice. Params and GroupTitle are passed without a check, and the editor
	   * title joins the month name and year with a space.
	   */
	  public void openEditor( int position ) {
		    
		  ParamMap item = adapter.getItem(position);
		 		
		  if( item.containsKey( "Key" ) == true &&
		      item.containsKey( "Title" ) == true &&
		      item.containsKey( "Planned" ) == true &&
		      item.containsKey( "Real" ) == true ) {
		      Intent intent = new Intent(getApplicationContext(), ViewBudgetEditorActivity.class);
		      intent.putExtra("Key", item.getString("Key"));
		      intent.putExtra("Year", this.year);
		      intent.putExtra("MonthKey", monthKey );
		      intent.putExtra("MonthName", this.monthName);
		      intent.putExtra("Real", item.getString("Real"));
		      intent.putExtra("Planned", item.getString("Planned"));
		      intent.putExtra("Params", item.getString("Params"));
		      intent.putExtra("SetTitle", this.monthName+" "+this.year);
		      intent.putExtra("TopTitle", item.getString("GroupTitle")+": "+item.getString("Title"));
		      startActivity(intent);
		  }
	  }
	  
	  /**
	   * Per-row view cache stored as the row view's tag; getView rebinds item, viewType and
	   * editable on every call, and for type 2 rows only titleView is set.
	   */
	  public static class ItemHolder {
		  
		    public int viewType;
		    public TextView titleView;
		    public TextView realView;
		    public TextView plannedView;
		    
		    public boolean editable;
		    
		    public ParamMap item;
	  }
	 	  
	  /**
	   * getView reuses a recycled view's holder. The ListView only hands back a recycled view for
	   * a position of the same type, so the holder's views match the layout.
	   */
	  private class BudgetItemAdapter extends SelectableListAdapter {
		  
		    private LayoutInflater inflater;

		    public BudgetItemAdapter() {
		        super();
		        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        
		    }
		    
		    @Override
		    public int getItemViewType( int position ) {
		    	if(this.isFiltered() == true ) {
		    		ParamMap item = this.getItem(position);
		    		
		    		if( item.containsKey( RowList.groupHeaderKey ) == true ) {
		    			return 2;
		    		}
		    		if(item.containsKey( "Params" ) == false && "false".equals(item.getString( "IsTotal" ) ) && position != 2) {
		    			return 0;
		    		}
		    	}
		    	
		    	return 1;
		    }
		    
		    @Override
		    public int getViewTypeCount() {
		        // This count must cover every value getItemViewType returns (0 to 2), or the
		        // ListView can be handed views of the wrong layout.
		        return 3;
		    }
		    
		    @Override
		    public View getView( int position, View convertView, ViewGroup parent ) {

		    	int type = getItemViewType( position );
		    	View v = convertView;
		    	ParamMap item = this.getItem(position);
		    	
		        ItemHolder holder;
		    	
	    		// New views are inflated for the row's type and their child views are cached in
	    		// the holder; recycled views reuse that holder.
	    		if (convertView == null) {
	    		  holder = new ItemHolder();
	    		  
	              switch( type ) {
	              
	              	case 0: {
	              		v = inflater.inflate(R.layout.serverrowsum, null);
	                    holder.titleView = (TextView) v.findViewById(R.id.serverrowsum_title);
	                    holder.realView = (TextView) v.findViewById(R.id.serverrowsum_real);
			            holder.plannedView = (TextView) v.findViewById(R.id.serverrowsum_planned);
	                    break;
	              	}
	                  
	                case 1: {
	                  v = inflater.inflate(R.layout.serverrow, null);
	                  
	                  holder.titleView = (TextView) v.findViewById(R.id.serverrow_title);
	                  holder.realView = (TextView) v.findViewById(R.id.serverrow_real);
			          holder.plannedView = (TextView) v.findViewById(R.id.serverrow_planned);
	                  break;
	                }
	                
	                case 2: {
	                  v = inflater.inflate(R.layout.serverrowheader, null);
	                  
	                  holder.titleView = (TextView) v.findViewById(R.id.serverrowheader_title);
	                  break;
	                }
	              }
	              
	              v.setTag(holder);
	            } else {
	              holder = (ItemHolder) v.getTag();
	            }
	    		  
	    		  // Holder fields are rebound on each call because a recycled view may have shown
	    		  // another row.
	    		  holder.item = item;
	    		  holder.viewType = type;
	              
	              switch( type ) {
	               
	            	case 0: {
			          holder.titleView.setText( "" );
			          holder.realView.setText( item.getString( "Real" ));
			          holder.plannedView.setText( item.getString( "Planned" ));
			          holder.editable = false;
			          break;
			        }
	              	case 1: {
	              	 holder.titleView.setText( item.getString( "Title" ));
			         holder.realView.setText( item.getString( "Real" ));
			         holder.plannedView.setText( item.getString( "Planned" ));
			         // A color is set in every branch, including black for unsigned values, so a
			         // recycled view does not keep the color of the row it showed before: '+'
			         // gives dark green and '-' gives red.
			         if( item.getString("Real").startsWith("+") ) {
			        	 holder.realView.setTextColor( Color.rgb(0,102,0) );	
			         } else if( item.getString("Real").startsWith("-") ) {
			        	 holder.realView.setTextColor( 0xffff0000 );	
			         } else {
			        	 holder.realView.setTextColor( 0xff000000 );	
			         }
			         if( item.getString("Planned").startsWith("+") ) {
			        	 holder.plannedView.setTextColor( Color.rgb(0,102,0) );	
			         } else if( item.getString("Planned").startsWith("-") ) {
			        	 holder.plannedView.setTextColor( 0xffff0000 );	
			         } else {
			        	 holder.plannedView.setTextColor( 0xff000000 );	
			         }
			         // Only an Editable value of exactly "true" lets a click open the editor.
			         holder.editable = "true".equals(item.getString( "Editable" ));
			         break;
	                }
	                
	                case 2: {
		              
	                	// Headers other than the first get 50 px of top padding to separate
	                	// groups, and the title is indented by two spaces.
	                	if( position != 0) {
	                		v.setPadding(0, 50, 0, 0);
	                	}
	                	
	                	holder.titleView.setText( "  "+item.getString("Title") );                	
		              
	                	holder.editable = false;
	                	
	                	break;
	                }
	              }  
	              
		      
		      return v;
		    }
		    
		    
		  }
}
