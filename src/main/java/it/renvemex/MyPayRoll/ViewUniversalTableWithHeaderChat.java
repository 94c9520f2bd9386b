/*
 * Chat screen built on the universal table. A header row at position 0, whose Attrib contains
 * "CellIsHeader", is shrunk to 1dp and hidden. Its tagged buttons are collected into headerButtons
 * and offered through the menu button, either fired directly when there is one or chosen from a
 * dialog. Each keystroke copies the input text into row 0's Value and rebinds the list, so
 * bindTagButtons shows the menu button only while the input is empty. The send button validates
 * required fields and sends the current method with macro-substituted params in update mode, then
 * clears the input. Message rows marked "Cella-io" or "Cella-altro" toggle their time separator
 * and time layout, and decorateHeader schedules a delayed scroll to the last message.
 */
package it.renvemex.MyPayRoll;

import app.data.request.ParamMap;
import app.data.request.RowList;
import app.ui.TaggedView;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableRow;

import it.renvemex.MyPayRoll.Button.AdvButton;
import it.renvemex.MyPayRoll.Button.AdvImageButton;

import java.util.ArrayList;

public class ViewUniversalTableWithHeaderChat extends ViewUniversalTableActivity {
	private EditText messageInput;
	private AdvImageButton sendButton;
	private AdvImageButton menuButton;
	/**
	 * Two instances of this listener are made. Only the menu button's instance gets a context, and
	 * only that instance reaches showHeaderDialog.
	 */
	private class HeaderChatClickListener implements View.OnClickListener{
		private Context context;
		private void onDialogItemClick(DialogInterface dialog, int which) {
			// `which` indexes headerButtons directly, because the adapter was filled in the same
			// order.
			AdvButton b = (AdvButton)headerButtons.get(which);
			b.callOnClick();	
		}
		private void showHeaderDialog(){
			String item;
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(getResources().getString(R.string.request_title));
			final HeaderChatClickListener listener = this;
			ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
					context, android.R.layout.select_dialog_singlechoice);
			builder.setAdapter(arrayAdapter, (dialog, which) -> listener.onDialogItemClick(dialog, which));
			for(TaggedView it: headerButtons){
				item = it.getRefTitle();
				arrayAdapter.add(item);
			}
			builder.setNegativeButton(getResources().getString(R.string.cancel),new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.show();		
		}
		@Override
		public void onClick(View v) {
			AdvButton b;
		
			// The tag selection state is reset before each action, so a header button starts from
			// a clean state.
			tagIndex = 0;
			tagKey = "";
			tagValue = "";
			tagValueMode = false;
			switch(v.getId()) {
				case R.id.ui_ShowMenu:
					// A single header action fires at once, without a dialog.
					if (headerButtons.size() == 1){
						b = (AdvButton)headerButtons.get(0);
						b.callOnClick();
					}
					else
						showHeaderDialog();
					break;
				case R.id.ui_ButtonSend:
					if (ViewUniversalTableWithHeaderChat.this.validateRequiredFields()){
						// The flags select an update request with no validation pass or reload.
						updateMode = true;
		    			submitForValidation = false;
		    			deleteMode = false;
		    			reloadForValidation = false;
		    			webService.setHandler(responseHandler);
		    			webService.showProgress("Downloading...");
		    			webService.setXmlRequest(490, method, 
		    					ViewUniversalTableWithHeaderChat.this.substituteMacros(params), false, "universaltable.xml", "Temp", true, 2000, 2010, false);
		    			if (!paramsOther.isEmpty())
		    				webService.setParamsOther(paramsOther);
		    			webService.onFinish();
		    			webService.execute();
		    			// Clearing the input triggers afterTextChanged, which resets row 0's Value
		    			// to empty.
		    			messageInput.setText("");
					}
					break;
						
					
			}
			
		}
		
		public void setContext(Context ctx){
			this.context = ctx;
		}
	}

	/**
	 * These are rebuilt each time the header row is bound, and the menu dialog reads them.
	 */
	private ArrayList<AdvButton> headerButtons = new ArrayList<>();
	/**
	 * This is overwritten by every bindTagButtons call, so it holds the last bound row's buttons.
	 */
	AdvButton rowButtons[];
	private Handler scrollHandler;
	/**
	 * This limits the jump close to the end to the first scroll after the screen opens.
	 */
	private boolean initialScroll = true;
	

	@Override
	public View bindTagButtons(int index, View view, ViewGroup parent, ParamMap r) {
		View row = super.bindTagButtons(index, view, parent, r);
		RowViewHolder holder = (RowViewHolder)view.getTag();
		rowButtons = holder.getButtons();
		
		
		RowList p = new RowList();
		
		p.addObjects(r.getString("Attrib").split("§"));
		
		if (p.contains("CellIsHeader")){
			String value = r.getString("Value");
				// Because row 0's Value mirrors the input, the menu shows only while nothing is
				// typed.
				menuButton.setVisibility(value.isEmpty()? View.VISIBLE : View.INVISIBLE);

			headerButtons.clear();
			// The first nine button slots are checked, skipping null slots and buttons with no tag
			// string.
			for (int i=0;i<9;i++){
				AdvButton b = rowButtons[i];
				if (b != null)
					if (!b.getRefStringTag().isEmpty()){
						b.setOnClickListener(new TagButtonClickListener() );
						headerButtons.add(b);
					}
			}
		}
		else if (p.contains("Cella-io") || p.contains("Cella-altro")){
			View timeSeparator = view.findViewById(R.id.ui_DividerTimeSeparator);
			// Cell layouts without a separator are left as the base bound them.
			if (timeSeparator == null){
				return row;
			}
			if ( r.getString("TagCell1").isEmpty() )
				timeSeparator.setVisibility(View.GONE);
			else
				timeSeparator.setVisibility(View.VISIBLE);
		}
		
		return row;
	}

	@Override
	public View decorateRow(int index, View row, ViewGroup parent, ParamMap r) {
		
		// The header is recognised by row 0's Attrib, not by the cell passed in.
		if ((index == 0) && (dataRows.getValue(0, "Attrib").contains("CellIsHeader"))){
			// barra superiore nascosta
			row.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 1, context.getResources().getDisplayMetrics())));
			row.setVisibility(View.GONE);
			// menu a tendina
			if (!r.getString("Icon").isEmpty()) {
				// The icon name is lowercased before the drawable lookup.
				int id = this.getDrawableId(r.getString("Icon").toLowerCase());	
				menuButton.setImages(context, id, id);
			}
		} else {
			View decorated = super.decorateRow(index, row, parent, r);
			// orario sotto il titolo
			RowList p = new RowList();
			p.addObjects(r.getString("Attrib").split("§"));
			if (p.contains("Cella-altro")) {
				View timeLayout = row.findViewById(R.id.ui_CellTimeLayout);
				if (timeLayout != null) {
					// The time under the title shows only when Description3 has a value.
					timeLayout.setVisibility(r.getString("Description3").isEmpty() ? View.GONE : View.VISIBLE);
				}
			}
			return decorated;
		}
		return row;
	}

	@Override
	public void decorateHeader(View header, ParamMap r) {
		
		
		RowList items = (RowList) r.get("itemsArrayDict");

		
		// With no items, neither the scroll nor the input focus is set up.
		if (items == null)
			return;
		
		if (items.count() > 0) {
			ParamMap p = (ParamMap)items.get(0);
			
			
			final ParamMap p0 = p;
			if (p0 != null) {
				final ListView listView = getListView();
				final int lastPosition = listAdapter.getCount()-1;
				scrollHandler = new Handler();
				// scroll to the last message once the list has been laid out
				scrollHandler.postDelayed(new Runnable() {
	
	
					@Override
					public void run() {
						if (initialScroll){
							initialScroll = false;
							// On the first scroll of a long list, the list jumps near the end so
							// the smooth scroll stays short. For example, with 100 rows,
							// lastPosition 99 jumps to 75 and then scrolls to 99.
							if (lastPosition > 25)
								listView.setSelection(lastPosition - 24);
						}
						listView.smoothScrollToPosition(lastPosition);
						// Clearing the handler stops any other pending scroll posts from running.
						scrollHandler.removeCallbacksAndMessages(null);

	
					}
					
				}, 700);
				
			}
				
			messageInput.requestFocus();
		}
    }
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		messageInput = (EditText)findViewById(R.id.ui_MessageInput);
		messageInput.requestFocus();
		sendButton = (AdvImageButton)findViewById(R.id.ui_ButtonSend);
		// The send button's listener needs no context, since only the menu path builds a dialog.
		sendButton.setOnClickListener(new  HeaderChatClickListener ());
		menuButton = (AdvImageButton) findViewById(R.id.ui_ShowMenu);
		HeaderChatClickListener listener = new  HeaderChatClickListener ();
		listener.setContext(context);
		menuButton.setOnClickListener(listener);
		
		messageInput.addTextChangedListener(new TextWatcher() { 
			@Override
			public void afterTextChanged(Editable arg0) {
				// Row 0 holds the message being typed, and notifying the adapter rebinds rows,
				// which updates the menu button's visibility.
				dataRows.updateValueIfPresent(0, "Value", messageInput.getText().toString());
				listAdapter.notifyDataSetChanged();
			}
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,	int arg2, int arg3) {
			}
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}	
		});
	}

	@Override
	public int getLayoutResId() {
		return R.layout.universal_table_template_chat;
	}
}
