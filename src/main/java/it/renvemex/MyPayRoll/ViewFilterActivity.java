/*
 * Lets the user edit a list of filter rows received as "DataSourceOriginal" and hands the edited
 * rows back to the calling activity. Each row is a ParamMap whose Type picks the editor in
 * editItem: a date picker, a true/false toggle, a text dialog, or a key/value picker activity
 * answered through onActivityResult. editItem records selectedPosition before any editor opens.
 * Every editor callback writes the new Value into the adapter row and into workingItems at that
 * index, then redraws. Pressing back asks whether to apply: applying returns workingItems plus one
 * value string per row, and discarding returns originalItems with RESULT_CANCELED.
 */
package it.renvemex.MyPayRoll;

import app.data.request.AppSettings;
import app.data.request.ParamMap;
import app.data.request.LoginPrefs;
import app.data.request.RowList;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.NumberKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.TreeSet;

public class ViewFilterActivity extends ListActivity {

	/**
	 * Holds its own copy of the rows, loaded from workingItems with an empty filter key, so
	 * adapter positions line up with workingItems indexes.
	 */
	private FilterAdapter filterAdapter;
    private Context context;
    private EditText inputField;
    
    /**
     * Rows as loaded from the intent; sent back unchanged in meaning when the user discards.
     */
    private RowList originalItems = new RowList();
    /**
     * Edited rows. onCreate replaces this with a clone of originalItems only when
     * "DataSourceOriginal" is present; otherwise it stays empty and the list shows nothing.
     */
    private RowList workingItems = new RowList();
    /**
     * Choices offered for PickerKVP rows, loaded from the "KVParray1" extra.
     */
    private RowList kvpItems = new RowList();
    private Resources resources;
    /**
     * Created at the end of onCreate and filled only in the back-press dialog.
     */
    private Intent resultIntent;
    FilterViewHolder selectedHolder;
	/**
	 * Stays -1 until a row is tapped. The date, text and picker callbacks index with it, so they
	 * rely on editItem having run first.
	 */
	int selectedPosition = -1;

	
	/**
	 * DatePicker reports months from 0. The listener adds 1 and zero-pads month and day to build
	 * an eight-digit yyyyMMdd Value. For example, month index 2 and day 5 become "03" and "05".
	 */
	private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

		public void onDateSet(DatePicker view, int year, int month, int day) {
			month += 1;
			AbstractMap<String, Object> values = filterAdapter.getItem(selectedPosition);
			String months = month < 10 ? "0" : "";
			String days = day < 10 ? "0" : "";
			// The fixed yyyyMMdd width matters because formatDisplayValue and formatDateKey parse
			// Value with exactly that pattern; an unpadded value would display blank.
			values.put("Value", Integer.toString(year) + months + Integer.toString(month) + days + Integer.toString(day));
			workingItems.set(selectedPosition, values);
			filterAdapter.notifyDataSetChanged();
		}

	};
	
	/**
	 * Builds a one-field dialog prefilled with the current value. Ok stores the trimmed text as
	 * the selected row's Value; Cancel changes nothing.
	 */
	private void showTextInputDialog(String title, String value, String inputType) {
		// Kept in a field so the Ok listener below can read the text; each call replaces the
		// previous field.
		inputField = new EditText(context);
		inputField.setText(value);
		
		if ("Number".equals(inputType)) {
			// Restricts typing to the digits 0-9, so no sign, decimal point or space can be
			// entered for "Number" rows.
			inputField.setKeyListener(new NumberKeyListener() {
				@Override
				protected char[] getAcceptedChars() {
					return new char[] { '0', '1', '2', '3', '4', '5',
							'6', '7', '8', '9' };
				}

				@Override
				public int getInputType() {
					return InputType.TYPE_CLASS_NUMBER;
				}
			});
		}

		new AlertDialog.Builder(context)
			.setTitle("MyPayRoll")
			.setMessage(title)
			.setView(inputField)
			.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					AbstractMap<String, Object> values = filterAdapter.getItem(selectedPosition);
					// Trimming means input made only of spaces is stored as an empty Value.
					values.put("Value", inputField.getText().toString().trim());
					workingItems.set(selectedPosition, values);
					filterAdapter.notifyDataSetChanged();
				}
			})
			.setNegativeButton(resources.getString(R.string.label_cancel), new DialogInterface.OnClickListener() {
				// Empty listener: the dialog simply closes and the row keeps its old Value.
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			})
			.show();
	}


	private void refreshFilters() {
		
	}


	/**
	 * Dispatches on the row's Type. Any Type other than Date, Switch, Text or PickerKVP only
	 * updates selectedPosition and opens nothing.
	 */
	public void editItem(int clickedItemIndex) {
		selectedPosition = clickedItemIndex;
		ParamMap values = filterAdapter.getItem(clickedItemIndex);

		// formatDateKey returns "yyyy|MM|dd", or "" when Value does not parse (for example an
		// empty Value). The empty case falls back to today. The month is reduced by 1 for the
		// picker, so a key ending "|03|05" opens on month index 2, day 5.
		if ("Date".equals(values.getString("Type").toString())) {
			String dateKey = filterAdapter.formatDateKey(values);
			if ("".equals(dateKey)) {
				dateKey = new SimpleDateFormat("yyyy|MM|dd").format(new java.util.Date(System.currentTimeMillis()));
			}
			String[] displayDate = dateKey.split("\\|");
			DatePickerDialog dateDialog = new DatePickerDialog(context, dateSetListener, Integer.parseInt(displayDate[0]), Integer.parseInt(displayDate[1]) - 1, Integer.parseInt(displayDate[2]));
			dateDialog.show();
			
		} else if ("Switch".equals(values.getString("Type").toString())) {
			// Toggle rule: "false" in any letter case, or an empty Value, becomes "true"; every
			// other value, including "TRUE", becomes "false".
			if ("false".equals(values.getString("Value").toString().toLowerCase()) || "".equals(values.getString("Value").toString())) {
				values.put("Value", "true");
			} else {
				values.put("Value", "false");
			}
			workingItems.set(selectedPosition, values);
			filterAdapter.notifyDataSetChanged();
			
		} else if ("Text".equals(values.getString("Type").toString())) {
			// The row's Title becomes the dialog message, its Value the prefilled text, and its
			// Keyboard value decides whether only digits are accepted.
			showTextInputDialog(values.getString("Title"), values.getString("Value").toString(), values.getString("Keyboard").toString());

		} else if ("PickerKVP".equals(values.getString("Type").toString())) {
			
			// Passes the key/value choices, reshaped by projectTwoFields, to ViewKvpTableActivity
			// together with the row's current Key. The choice comes back through onActivityResult
			// under request code 12001.
			RowList transformedItems = kvpItems.projectTwoFields("Key", "Description", "Key", "Value");
			final Intent intent = new Intent(getApplicationContext(), ViewKvpTableActivity.class);
			intent.putStringArrayListExtra("DataSourceOriginal", transformedItems.toMapList());
			intent.putExtra("Key", values.getString("Key"));
			intent.putExtra("OnSelectReturnField", "Key");
			intent.putExtra("CellName", 10);
			startActivityForResult(intent, 12001);
		}
	}
	

	/**
	 * On a successful pick, "Selected" becomes the row's Value and the returned "Value" replaces
	 * its Title, so the list row shows the chosen description. Other request codes, such as the
	 * login request 1000 from onResume, are ignored here.
	 */
	@Override 
    protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
        super.onActivityResult(requestCode, resultCode, data); 
        if (requestCode == 12001 && resultCode == RESULT_OK) {
            final Bundle bundle = data.getExtras(); 
            String newValue = bundle.getString("Selected");
            String newSubtitle = bundle.getString("Value");
            AbstractMap<String, Object> values = filterAdapter.getItem(selectedPosition);
			values.put("Value", newValue);
			values.put("Title", newSubtitle);
			workingItems.set(selectedPosition, values);
			filterAdapter.notifyDataSetChanged();
        }
    }
	

	protected void onStop() {
		super.onStop();
	}

	
	/**
	 * Back never closes the screen directly. It shows a non-cancelable dialog, so the user must
	 * choose either to apply the edits or to discard them.
	 */
	@Override
	public void onBackPressed() {
	    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setMessage(resources.getString(R.string.label_apply_filter_query))
	           .setCancelable(false)
	           .setPositiveButton(resources.getString(R.string.label_add_button), new DialogInterface.OnClickListener() {
	               public void onClick(@SuppressWarnings("unused") final DialogInterface DialogIface, @SuppressWarnings("unused") final int id) {
	            	   // Returning the full edited rows lets the caller reopen this screen with
	            	   // the same edits.
	            	   resultIntent.putStringArrayListExtra("DataSource", workingItems.toMapList());
	            	   resultIntent.putStringArrayListExtra("Values", buildResultValues());
	            	   setResult(RESULT_OK, resultIntent);
	            	   finish();
	               }
	           })
	           .setNegativeButton(resources.getString(R.string.label_discard_button), new DialogInterface.OnClickListener() {
	               public void onClick(@SuppressWarnings("unused") final DialogInterface DialogIface, @SuppressWarnings("unused") final int id) {
	            	   // Discarding returns originalItems and no "Values" list, with
	            	   // RESULT_CANCELED.
	            	   resultIntent.putStringArrayListExtra("DataSource", originalItems.toMapList());
	            	   setResult(RESULT_CANCELED, resultIntent);
	            	   finish();
	               }
	           });
	    
	    final AlertDialog alert = builder.create();
	    alert.show();
	}
	

	/**
	 * Produces one string per workingItems row, read from the adapter row at the same index
	 * through getItemValue. This depends on the adapter list matching workingItems index for
	 * index, which holds because it was loaded with an empty filter key. For example, a Date row
	 * holding TODAY yields today's yyyyMMdd, and a Switch holding "TRUE" yields "true".
	 */
	private ArrayList<String> buildResultValues() {
		ArrayList<String> results = new ArrayList<>();
		for (int r=0; r<workingItems.toArray().length; r++) {
			results.add(filterAdapter.getValueAt(r));
		}
		return results;
	}


	/**
	 * Loads the rows, the key/value choices and an optional caller title from the intent extras.
	 * It then binds the adapter without grouping and routes taps on selectable rows to editItem.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_view);
		
		resources = getResources();
	    setTitle("MyPayRoll - " + resources.getString(R.string.label_filter));

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.containsKey("DataSourceOriginal")) {
				Object[] rows = extras.getStringArrayList("DataSourceOriginal").toArray();
				originalItems.addRecords(rows);
				// Edits go to this copy, while originalItems is what the discard branch returns.
				workingItems = (RowList) originalItems.clone();
			}
			if (extras.containsKey("KVParray1")) {
				Object[] rows = extras.getStringArrayList("KVParray1").toArray();
				kvpItems.addRecords(rows);
			}
			if (extras.containsKey("setTitle")) {
				setTitle(extras.getString("setTitle") + " - " + resources.getString(R.string.label_filter));
			}
		}

		context = this;
		
		filterAdapter = new FilterAdapter();
		// An empty filter key switches grouping off and copies rows one to one, keeping positions
		// equal to workingItems indexes.
		filterAdapter.setFilteredItems(workingItems, "");
		setListAdapter(filterAdapter);
		ListView listView = getListView();
		listView.setTextFilterEnabled(true);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				FilterViewHolder vh = new FilterViewHolder();
				// The tag carries the FilterViewHolder that getView stored; its selectable flag
				// keeps section headers from opening an editor.
				vh = (FilterViewHolder) view.getTag();
				if (vh.selectable) {
					selectedHolder = vh;
					editItem(position);
				}
			}
		});
		
		resultIntent = new Intent();
	}

	
	/**
	 * Checks session expiry before anything else. If the session cannot be restored, the login
	 * screen opens under code 1000; otherwise refreshFilters runs.
	 */
	@Override
	public void onResume() {
		AppSettings.checkSessionExpired();
		super.onResume();
		if (!LoginPrefs.restoreSession(this)) {
			Intent intent = new Intent(this, ViewLoginActivity.class);
			startActivityForResult(intent, 1000);

		} else {
	        refreshFilters();
		}
	}


	/**
	 * Adapter over the filter rows that picks one of three layouts per row and marks which rows
	 * can be tapped.
	 */
	private class FilterAdapter extends BaseAdapter {
		
		/**
		 * True only when a non-empty filter key was applied; only then are rows carrying
		 * RowList.groupHeaderKey treated as section headers.
		 */
		private boolean filtering = false;

		private RowList items = new RowList();
		private TreeSet selectedKeys = new TreeSet();
	    private LayoutInflater inflater;

	    
	    public FilterAdapter() {
	    	this.inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    }
	    
	    /**
	     * Appends to items rather than replacing them, so callers wanting a fresh list go through
	     * setFilteredItems. A non-empty key takes the rows from rlist.groupRows, which may include
	     * group header rows.
	     */
	    public void applyFilter(RowList rlist, String filterKey) {
	    	if ("".equals(filterKey)) { filtering = false; } else { filtering = true; }
	    	RowList workingList = new RowList();
	    	if ("".equals(filterKey)) {
	    		workingList.addAll(rlist);
	    	} else {
	    		workingList.addAll(rlist.groupRows(filterKey));
	    	}
	    	items.addAll(workingList);
	    	notifyDataSetChanged();
	    }

		/**
		 * Clearing first prevents applyFilter from appending a second copy of the rows.
		 */
		public void setFilteredItems(RowList rlist, String filterKey) {
        	items.clear();
        	applyFilter(rlist, filterKey);
		}
	    	    
		/**
		 * Builds the text shown under a row's title. A Date row shows "yyyy MMMM dd" with the
		 * month name in the default locale; TODAY is resolved to the current date, while EMPTY, an
		 * empty Value or an unparseable Value shows blank. A Switch row shows "No" or the
		 * localized yes label, using the same rule as the toggle in editItem. A Text row shows
		 * Value as is, and any other Type shows blank.
		 */
		private String formatDisplayValue(ParamMap values) {
    		String s = "";
        	if ("Date".equals(values.getString("Type").toString())) {
        		if ("EMPTY".equals(values.getString("Value").toString()) || "".equals(values.getString("Value").toString())) {
            		s = "";
        		} else { 
                	if ("TODAY".equals(values.getString("Value").toString())) {
                		java.util.Date now = new java.util.Date(System.currentTimeMillis());
                		SimpleDateFormat dflocal = new SimpleDateFormat("yyyy MMMM dd");
                		s = dflocal.format(now);
                	} else {
                		String dateStr = values.getString("Value").toString();
                		DateFormat format = new SimpleDateFormat("yyyyMMdd");
                		try {
                			java.util.Date date = format.parse(dateStr);
                    		SimpleDateFormat dflocal = new SimpleDateFormat("yyyy MMMM dd");
                    		s = dflocal.format(date);
                		} catch (ParseException e) {}
                	}        			
        		}

        	} else if ("Switch".equals(values.getString("Type").toString())) {
            	if ("false".equals(values.getString("Value").toString().toLowerCase()) || "".equals(values.getString("Value").toString())) {
            		s = "No";
            	} else {
            		s = resources.getString(R.string.label_yes);
            	}
        		
        	} else if ("Text".equals(values.getString("Type").toString())) {
        		s = values.getString("Value").toString();
        	}
        	
        	return s;
    	}

		/**
		 * Gives the date in "yyyy|MM|dd" form for splitting into picker fields. EMPTY and TODAY
		 * both map to the current date, an eight-digit Value is re-expressed with pipes, and a
		 * parse failure or a non-Date row gives "".
		 */
		public String formatDateKey(ParamMap values) {
			String s = "";
			if ("Date".equals(values.getString("Type").toString())) {
				if ("EMPTY".equals(values.getString("Value").toString()) || "TODAY".equals(values.getString("Value").toString())) {
					java.util.Date now = new java.util.Date(System.currentTimeMillis());
					SimpleDateFormat dflocal = new SimpleDateFormat("yyyy|MM|dd");
					s = dflocal.format(now);
				} else {
					String dateStr = values.getString("Value").toString();
					DateFormat format = new SimpleDateFormat("yyyyMMdd");
					try {
						java.util.Date date = format.parse(dateStr);
						SimpleDateFormat dflocal = new SimpleDateFormat("yyyy|MM|dd");
						s = dflocal.format(date);
					} catch (ParseException e) {}
				}
			}
			return s;
		}

		/**
		 * Returns the stored row itself, so editors that put into it change what the adapter
		 * displays.
		 */
		public ParamMap getItem(int position) {
			return (ParamMap) items.get(position);
		}


		/* Returns the value of a filter item as handed back to the caller */
		public String getItemValue(ParamMap values) {
    		// Value handed back to the caller. For a Date row, EMPTY becomes "" and TODAY is
    		// resolved to the current yyyyMMdd at the moment this runs; anything else is passed
    		// through. A Switch row is lowercased, Text and PickerKVP rows pass Value through, and
    		// an unknown Type gives "".
    		String s = "";
        	if ("Date".equals(values.getString("Type").toString())) {
        		if ("EMPTY".equals(values.getString("Value").toString())) {
            		s = "";
        		} else if ("TODAY".equals(values.getString("Value").toString())) {
            		java.util.Date now = new java.util.Date(System.currentTimeMillis());
            		SimpleDateFormat dflocal = new SimpleDateFormat("yyyyMMdd");
            		s = dflocal.format(now);
        		} else {
        			s = values.getString("Value").toString();
        		}
        		
        	} else if ("Switch".equals(values.getString("Type").toString())) {
        		s = values.getString("Value").toString().toLowerCase();
        		
        	} else if ("Text".equals(values.getString("Type").toString())) {
        		s = values.getString("Value").toString();
        	
        	} else if ("PickerKVP".equals(values.getString("Type").toString())) {
        		s = values.getString("Value").toString();
        	}

        	return s;
		}

		public String getValueAt(int position) {
			ParamMap values = getItem(position);
			return getItemValue(values);
		}

		public long getItemId(int position) {
			return position;
		}

		public int getCount() {
			return items.size();
		}
		
        /**
         * ListView requires every view type index to be below this count; getItemViewType returns
         * 0, 2 or 3, so 4 covers the highest.
         */
        public int getViewTypeCount() {
            return 4;
        }
		
		/**
		 * Header rows count only while filtering. PickerKVP rows use the action layout, and Date,
		 * Switch and Text rows share type 0.
		 */
		public int getItemViewType(int position) {
			ParamMap values = getItem(position);
			
			if (filtering && values.containsKey(RowList.groupHeaderKey)) {
				return 3;
			} else if ("PickerKVP".equals(values.getString("Type"))) {
				return 2;
			} else {
				return 0;
			}
		}

		/**
		 * Section headers are disabled so the list does not treat them as clickable.
		 */
		public boolean isEnabled(int position) {
			ParamMap values = getItem(position);
            if (filtering && values.containsKey(RowList.groupHeaderKey)) {
            	return false;
            }
            return true;
		}
	    
		/**
		 * Fresh views are inflated for their type and keep their holder in the tag. Recycled views
		 * reuse that holder, which works because ListView only recycles views of the same type.
		 * Binding then refreshes the holder's item, type and selectable flag, which the click
		 * listener reads.
		 */
		public View getView(final int position, final View convertView, final ViewGroup parent) {
			View vConverted = null;
			FilterViewHolder vh;
			int type = getItemViewType(position);
			ParamMap values = getItem(position);
			Boolean b = false;
			
			if (convertView == null) {
				vh = new FilterViewHolder();
				
	            switch (type) {
		            case 0:
		                vConverted = inflater.inflate(R.layout.list_row_filter, null);
		                vh.titleView = (TextView) vConverted.findViewById(R.id.text1);
		                vh.valueView = (TextView) vConverted.findViewById(R.id.text2);
		                break;
		            case 2:
		                vConverted = inflater.inflate(R.layout.list_row_filter_action, null);
		                vh.titleView = (TextView) vConverted.findViewById(R.id.subtitle);
		                vh.iconView = (ImageView) vConverted.findViewById(R.id.subIcon);
		                break;
		            case 3:
		                vConverted = inflater.inflate(R.layout.list_row_section, null);
				    	// Extra top space separates every section header except the first.
				    	if (position != 0) {
				    		vConverted.setPadding(0, 50, 0, 0);
				    	}	
		                vh.titleView = (TextView) vConverted.findViewById(R.id.label);
		                break;
	            }
		        vConverted.setTag(vh);
	            
		    } else {
				vh = (FilterViewHolder) convertView.getTag();
		    	vConverted = convertView;
		    }
			    
			vh.item = values;
			vh.viewType = type;
			b = true;
            switch (type) {
	            case 0:
					vh.titleView.setText(values.getString("Title"));
	                vh.valueView.setText(formatDisplayValue(values));
	            	b = true;
	                break;
	            case 2:
					vh.titleView.setText(values.getString("Title"));
	                vh.iconView.setImageResource(R.drawable.ic_action_next_item);
	            	b = true;
	                break;
	            case 3:
	            	// Header rows are never selectable, so taps on them are ignored.
	            	b = false;
	                break;
            }
			vh.selectable = b;

			return vConverted;
		}

	}

	
	/**
	 * Caches a row's subviews and binding state. valueView is set only for type 0, iconView only
	 * for type 2, and section rows set only titleView.
	 */
	public static class FilterViewHolder {
		public ParamMap item;
    	public boolean selectable;
        public int viewType;
        public TextView titleView;
        public TextView valueView;
        public ImageView iconView;
    }
	
	
}
