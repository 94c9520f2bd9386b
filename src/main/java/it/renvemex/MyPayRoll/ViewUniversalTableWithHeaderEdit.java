/*
 * Shows row 0 of the table data as an editable header above the list when its Attrib contains
 * CellIsHeader, and hides that same row inside the list. decorateHeader fills two description
 * labels and the header EditText from the first entry of the parent row's itemsArrayDict. It also
 * switches the field to a three-line multiline input when Attrib contains TextfieldMultiline. A
 * text watcher added in onCreate writes every edit back into the Value of dataRows row 0 and
 * refreshes the list adapter, so the header field and row 0 stay in step.
 */
package it.renvemex.MyPayRoll;

import app.data.request.AppUtils;
import app.data.request.ParamMap;
import app.data.request.RowList;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

public class ViewUniversalTableWithHeaderEdit extends ViewUniversalTableActivity {
  @Override
  public int getLayoutResId() {
    return R.layout.table_with_textedit_header;
  }
	
  /**
   * ParamMap 0 is drawn by decorateHeader above the list when it carries CellIsHeader, so in the list
   * it is made GONE with a 1dp height. The flag is read from dataRows row 0, not from rowData. All
   * other rows get the base decoration.
   */
  @Override
  public View decorateRow(int rowOrdinal, View view, ViewGroup parent, ParamMap rowData) {
    // RIGA HEADER: nascosta
    if (rowOrdinal == 0) {
      if (dataRows.getValue(0, "Attrib").contains("CellIsHeader")) {
        view.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, context.getResources().getDisplayMetrics())));
        view.setVisibility(View.GONE);
        return view;  
      }
    }
    return super.decorateRow(rowOrdinal, view, parent, rowData);
  }
  
  /**
   * Looks the views up again on each call and returns a new array: indexes 0 and 1 are the two
   * title labels that decorateHeader fills, and 2 to 8 are the column header labels.
   */
  private TextView[] getDescriptionViews() {
    return new TextView[]{ 
        (TextView)this.findViewById(R.id.textEditTitle), 
        (TextView)this.findViewById(R.id.textEditTitle2), 
        
        (TextView)this.findViewById(R.id.tableHeaderColumn1), 
        (TextView)this.findViewById(R.id.tableHeaderColumn2), 
        (TextView)this.findViewById(R.id.tableHeaderColumn3), 
        (TextView)this.findViewById(R.id.tableHeaderColumn4), 
        (TextView)this.findViewById(R.id.tableHeaderColumn5), 
        (TextView)this.findViewById(R.id.tableHeaderColumn6), 
        (TextView)this.findViewById(R.id.tableHeaderColumn7) 
      };
  }
  
  private void setDescriptionText(final int viewIndex, final String text) {
    final TextView view = this.getDescriptionViews()[viewIndex];
    // Empty text hides the label. Non-empty text only sets the text and never makes the label
    // visible again, so a label hidden by an earlier empty value stays GONE.
    if (text.isEmpty()) {
      view.setVisibility(View.GONE);
    }
    else {
      if (view != null) {
        view.setText(text);
      }
    }
  }
  
  public void setDescriptionColor(final int viewIndex, final String color ) {
    TextView view = this.getDescriptionViews()[viewIndex];
    // An empty color name resets the label to black; any other name is turned into a color by
    // AppUtils.colorFromName.
    if (color.isEmpty()) {
      view.setTextColor(Color.BLACK);
    }
    if (view != null) {
      if (!color.isEmpty()) {
        view.setTextColor(AppUtils.colorFromName(color));
      }
    }
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent info) {
     super.onActivityResult(requestCode, resultCode, info);
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    final EditText editText = (EditText)findViewById(R.id.tableHeaderTextEdit);
    editText.addTextChangedListener(new TextWatcher() {
      @Override
      public void afterTextChanged(Editable editable) {
        // Copies the whole current text, not just the change, into the Value of row 0, then tells
        // the adapter its data changed so the list is redrawn.
        dataRows.updateValueIfPresent(0, "Value", editText.getText().toString());
        listAdapter.notifyDataSetChanged();
      }
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }
    });
  }
  
  @Override
  protected void onStart() {
    super.onStart();
  }

  @Override
  protected void onStop() {
    super.onStop();
  }

  @Override
  public void decorateHeader(View headerView, ParamMap parentRow) {
    // The header data comes from the parent row's itemsArrayDict, not from dataRows. A missing
    // list, an empty list, a null first entry or a first entry without CellIsHeader leaves the
    // header views untouched.
    RowList rowList = (RowList)parentRow.get("itemsArrayDict");
    if (rowList == null) return;
    
    if (rowList.count() > 0) {
      ParamMap headerRow = ((ParamMap) rowList.get(0));
      
      if (headerRow == null) {
        return;
      }
      if (!headerRow.getString("Attrib").contains("CellIsHeader")) {
        return;
      }
      
      final EditText txt = (EditText) this.findViewById(R.id.tableHeaderTextEdit);
      
      setDescriptionText(0, headerRow.getString("Description1"));
      setDescriptionText(1, headerRow.getString("Description2"));
      txt.setText(headerRow.getString("Value"));
      setDescriptionColor(0, headerRow.getString("ColorDescription1"));
      setDescriptionColor(1, headerRow.getString("ColorDescription2"));
      
      if (headerRow.getString("Attrib").contains("TextfieldMultiline")) {
        // Multiline mode allows wrapped input of up to three visible lines, with a scroll bar and
        // no IME action key.
        txt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        txt.setVerticalScrollBarEnabled(true);
        txt.setImeOptions(EditorInfo.IME_ACTION_NONE);
        txt.setMaxLines(3);
        // Uniform auto-sizing (type 1) is applied only when AppUtils.isAtLeastOreo reports Oreo or
        // later.
        if (AppUtils.isAtLeastOreo()) {
          TextViewCompat.setAutoSizeTextTypeWithDefaults(txt, 1);
        }
      }
    }
  }  
}
