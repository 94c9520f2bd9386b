/*
 * Adds a type-to-filter search field to the universal table. Each set of rows given to passThrough
 * is kept in unfilteredRows. As the user types, SearchTextWatcher hands the old and new text to
 * applyFilter, which replaces dataRows and the adapter items with the rows whose chosen fields
 * match the query. Rows filtered from the full list are tagged with OriginalDatasourcePosition,
 * and onRowSelected uses that tag to restore the full list and pass the original position to the
 * base selection logic.
 */
package it.renvemex.MyPayRoll;

import app.data.request.ParamMap;
import app.data.request.RowList;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.util.Arrays;

public class ViewUniversalTableWithSearch extends ViewUniversalTableActivity {
  
  private EditText searchField;
  private Button clearButton;
  private Button filterButton;
  
  private boolean searching = false;
  private RowList unfilteredRows = new RowList();
  private RowList searchOnFields = new RowList();
  private String searchMode = "";
  
  /**
   * Builds a new list of cloned rows whose fields, joined with spaces, match the query under
   * searchMode. Group header rows are skipped, but rowPosition still counts them, so the stored
   * position indexes the source list: with a header at 0 and items at 1 and 2, a match on the last
   * item is tagged 2.
   */
  private RowList filterRows(RowList rows, String search, RowList fields, boolean includePosition) {
  	try {
  		RowList filterRows = new RowList();
  		int rowPosition = -1;
  		for (Object item : rows) {
  			rowPosition++;
  			ParamMap originalRow = (ParamMap) item;
  			if (originalRow.getString(RowList.groupHeaderKey).equalsIgnoreCase("true")) {
  				continue;
  			}
  			ParamMap row = (ParamMap)originalRow.clone();
  			String rowText = row.joinValues(fields, " ");
  			
  			if (matchesQuery(rowText, search, searchMode) ) {
  				if (includePosition) {
  					row.put("OriginalDatasourcePosition", rowPosition);
  		  	}
  				filterRows.add(row);
  			}
  		}
  		return filterRows;
  	}
  	catch (Throwable tr) { throw sneakyThrow(tr); }
  }
  
  // rethrows the original exception unchanged
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is erased, so any Throwable, checked or not, leaves here as it is. The
    // RuntimeException return type only lets callers write throw sneakyThrow(tr).
    throw (T) thrown;
  }
  
  /**
   * Blank text restores the unfiltered rows, or does nothing if no search is active. Text that
   * extends the previous non-empty text, compared trimmed and case-insensitively, only narrows the
   * current dataRows, as from "ab" to "abc". Any other change, such as the first letter, a
   * deletion or a new prefix, reloads the adapter with the full list and filters its items again
   * with positions tagged.
   */
  private void applyFilter(String previousText, String searchText) {
    RowList filterRows;
    if (searchText.trim().isEmpty()) {
      if (!searching) return;
      searching = false;
      filterRows = unfilteredRows;
    } 
    else {
      boolean newLetterPreviouslyAddedAtTheEnd = searchText.trim().toLowerCase().startsWith(previousText.trim().toLowerCase());
      if (newLetterPreviouslyAddedAtTheEnd && previousText.trim().length() < searchText.trim().length() && !previousText.isEmpty()) {
        searching = true;
        filterRows = filterRows(dataRows, searchText, searchOnFields, false);
      }
      else {
        searching = true;
        String groupKey = "";
        if (hasNonEmptyValue(unfilteredRows, "GroupKey")) {
          groupKey = "GroupKey";
        }
        listAdapter.replaceFilteredItems(unfilteredRows, groupKey);
        filterRows = filterRows(listAdapter.getItems(), searchText, searchOnFields, true);
      }
    }
    dataRows.clear();
    dataRows.addRecordList(filterRows);
    
    // update list adapter data
    String groupKey = "";
    if (searching == false) {
      if (hasNonEmptyValue(dataRows, "GroupKey")) {
        groupKey = "GroupKey";
      }
    }
    listAdapter.replaceFilteredItems(dataRows, groupKey);
    
    listAdapter.notifyDataSetChanged();
  }
  
  private boolean matchesQuery(String text, String search, String searchMode) {
    text = text.toLowerCase();
    search = search.trim().toLowerCase();
    // Matching is case-insensitive. onlyPrefix needs the joined text to start with the query. Any
    // other mode also accepts the query at a word start after a space, dot or hyphen, so "ros"
    // matches "mario rossi" but "oss" does not.
    if (searchMode.equalsIgnoreCase("onlyPrefix")) {
    	return text.startsWith(search);
    }
    else {
    	return (
    			text.startsWith(search) ||
    			text.contains(" " + search) ||
    			text.contains("." + search) ||
    			text.contains("-" + search) 
    	); 
    }
  }
  
  public class SearchTextWatcher implements TextWatcher {
    private EditText editText;
    private String previousText = "";
    
    public void bindEditText(EditText editText) {
      this.editText = editText;
    }
    public void afterTextChanged(Editable s) {
      
      // The filter button is hidden while a search runs, that is while the edited text is not
      // blank, as applyFilter below decides.
      if (ViewUniversalTableWithSearch.this.filterButton != null) {
        ViewUniversalTableWithSearch.this.filterButton.setVisibility(s.toString().trim().isEmpty() ? View.VISIBLE : View.GONE);
      }
      
      String currentText = ((EditText)editText).getText().toString();
      ViewUniversalTableWithSearch.this.clearButton.setVisibility(currentText.isEmpty() ? View.GONE : View.VISIBLE);
      applyFilter(previousText, currentText);
    }
    
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      // Captures the text before the edit so that afterTextChanged can tell narrowing from other
      // changes.
      this.previousText =  editText.getText().toString();
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
  }
  
  private void clearSearchField(View view){
    searchField.setText("");
  }
  
  private void setSearchMode(String searchMode) {
    this.searchMode = searchMode;
  }
  
  private void setSearchFields(String fields) {
    // A non-empty comma list replaces the default fields. Parts are not trimmed, so "A, B"
    // searches the fields A and " B".
    if (fields != null && fields.isEmpty() == false) {
      searchOnFields.clear();
      searchOnFields.addAll(Arrays.asList(fields.split(",")));
    }
  }
  
  @Override
  public void onRowSelected(int rowCounter) {
  	// The tapped row is found in a copy of the filtered rows. The full list is then restored
  	// before super.onRowSelected runs with the tagged position, so the base logic sees unfiltered
  	// data here.
  	if (searching) {
  		RowList filterRows = new RowList();
  		filterRows.addRecordList(dataRows);
  		ParamMap selectedRow = (ParamMap) filterRows.get(listAdapter.getDataPosition(rowCounter));
  		int originalPosition = Integer.parseInt(selectedRow.getNumberString("OriginalDatasourcePosition"));
  		dataRows.clear();
      dataRows.addRecordList(unfilteredRows);
  		// unfilter data
  		searching = false;
  		String groupKey = "";
  	  if (hasNonEmptyValue(dataRows, "GroupKey")) {
  	    groupKey = "GroupKey";
  	  }
  	  listAdapter.replaceFilteredItems(dataRows, groupKey);
  	  listAdapter.refresh();
  	  
  		super.onRowSelected(originalPosition);

  		unfilteredRows.clear();
  		unfilteredRows.addRecordList(dataRows);
  		if (this.submitForValidation) {
  			return;
  		}
  		if (submitOnSelection) {
  			return;
  		}
  		// In multi-select mode the filter is applied again with the current text, and dataRows is
  		// set to that new list object.
  		if (multiSelectMode) {
  			dataRows.clear();
  			String search = "";
  			if (searchField.getText() != null) {
  				search = searchField.getText().toString();  
  			}
  			filterRows = filterRows(listAdapter.getItems(), search, searchOnFields, true);
  			dataRows = filterRows;
  			searching = true;
  			listAdapter.replaceItems(filterRows);
  			listAdapter.refresh();
  		}
  		else {
  			// Clearing the field fires the watcher, but searching is already false, so applyFilter
  			// returns without work. The list then scrolls to the selected row if it is within
  			// range.
  			searchField.setText("");
  		  
  			ListView listView = getListView();
  			if (listAdapter.getCount() > originalPosition) {
  			  listView.smoothScrollToPosition(originalPosition);
  			}
  		}
  		return;
  	}
    super.onRowSelected(rowCounter);
  
    unfilteredRows.clear();
    unfilteredRows.addRecordList(dataRows);
  }

  @Override
  public RowList passThrough(RowList rows) {
    // Each call's rows replace the unfiltered copy.
    unfilteredRows.clear();
    unfilteredRows.addRecordList(rows);
  	super.passThrough(rows);
    return dataRows;
  }
  
  @Override 
  public boolean validateRequiredFields() {
  	if (searching) {
  		// Clearing the field makes applyFilter restore the full rows, so validation runs on every
  		// row rather than on the filtered subset.
  		searchField.setText("");
  	}
  	return super.validateRequiredFields();
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    // Description1 is the default search field; setSearchFields drops it when the extras give a
    // non-empty list.
    searchOnFields.add("Description1");
    Bundle extras = this.getIntent().getExtras();
    if (extras != null) {
      if (extras.containsKey("DataTableSearchOnFields")) {
        setSearchFields(extras.getString("DataTableSearchOnFields"));
      }
      if (extras.containsKey("DataTableSearchMode")) {
        setSearchMode(extras.getString("DataTableSearchMode"));
      }
    }
    
    filterButton = (Button)this.findViewById(R.id.addRowButton);
    clearButton = (Button)this.findViewById(R.id.clearTableButton);
    clearButton.setOnClickListener(view -> clearSearchField(view));

    searchField = ((EditText) this.findViewById(R.id.searchText));
    searchField.setHint(R.string.search);
    searchField.setVisibility(View.VISIBLE);
    
    SearchTextWatcher watcher = new SearchTextWatcher();
    watcher.bindEditText(searchField);
    searchField.addTextChangedListener(watcher);
  }

  @Override
  public int getLayoutResId() {
    return R.layout.table_with_search;
  }
}
