/*
 * Shows the contracts passed in the DataSourceOriginal extra, one ViewPager page each, and returns
 * the user's answer to the caller. onCreate fills contracts from the extras, turns them into
 * PageFragment pages with buildPages, and hands them to ContractPagerAdapter. The next button
 * returns RESULT_OK with the IdContratto of all contracts in AcceptedKeys. The skip button returns
 * RESULT_CANCELED.
 */
package it.renvemex.MyPayRoll;

import app.data.request.PageFragment;
import app.data.request.ParamMap;
import app.data.request.RowList;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ViewMultiContractActivity extends FragmentActivity {
	Resources resources;
	private Context context;
	private String key = "";

    private RowList contracts = new RowList();

	private Button acceptButton;
	private Button cancelButton;
    ContractPagerAdapter pagerAdapter;
    public ViewPager viewPager;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.multi_contract);
        setTitle("MyPayRoll");

        // Set context for reuse
        context = this;
        // Initialise Resources
        resources = getResources();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
			if (extras.containsKey("DataSourceOriginal")) {
				ArrayList<String> dataOriginal = extras.getStringArrayList("DataSourceOriginal");
		    	// Each string from the extra is added as a record; buildPages later reads each one
		    	// as a ParamMap.
		    	contracts.addRecords(dataOriginal.toArray());
			}
			if (extras.containsKey("Key")) {
				key = extras.getString("Key");
			}
			if (extras.containsKey("setTitle")) {
				// The title gets the passed name appended after the app name.
				setTitle("MyPayRoll - " + extras.getString("setTitle"));
			}
        }
        
        // Build one page per contract
        List<Fragment> fragments = buildPages(contracts);
        pagerAdapter = new ContractPagerAdapter(getSupportFragmentManager(),fragments);
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        
        // Initialise layout objects
        acceptButton = (Button)findViewById(R.id.scrollersNextButton);
        acceptButton.setOnClickListener(new ButtonClickListener());
        cancelButton = (Button)findViewById(R.id.scrollersSkipButton);
        cancelButton.setOnClickListener(new ButtonClickListener());
    }
    
	/**
	 * This adapter serves the prebuilt fragment list: getItem returns the page at position and getCount returns
	 * their count.
	 */
	class ContractPagerAdapter extends FragmentPagerAdapter {
	    /**
	     * The list is fixed at construction. Each element is cast to Fragment when a page is
	     * requested.
	     */
	    private List fragments;

	    public ContractPagerAdapter(FragmentManager fm, List fragments) {
	      super(fm);
	      this.fragments = fragments;
	    }

	    @Override
	    public Fragment getItem(int position) {
	      return (Fragment) this.fragments.get(position);
	    }

	    @Override
	    public int getCount(){
	      return this.fragments.size();
	    }
	} 
    
    /**
     * Builds one page per contract, labelled position/total with a pre-incremented counter. The
     * third of five contracts gets "3/5".
     */
    private List buildPages(RowList contracts) {
        List<Fragment> fList = new ArrayList<Fragment>();
        int counter = 0;
        for (Object item : contracts) {
        	ParamMap contract = (ParamMap)item;
        	fList.add(PageFragment.newInstance(
        			contract.getString("TitoloContratto"), 
        			contract.getString("DescContratto"), 
        			"" + (++counter) + "/" + contracts.count()));
        }
        return fList;
      }
    
	private class ButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.scrollersNextButton:
		        Intent myIntent = new Intent();
		    	String value = "";
		        Iterator mIterator = contracts.iterator();
		        while (mIterator.hasNext()) {
		        	ParamMap myContract = (ParamMap)mIterator.next();
		    		// Joins the ids with "|" and no leading separator, so ids 4 and 9 give "4|9".
		    		// All contracts are included, not just the visible page.
		    		value = value + (value.equals("") ? "" : "|") + myContract.getNumberString("IdContratto");
		        }
		    	myIntent.putExtra("AcceptedKeys", value);
		    	setResult(RESULT_OK, myIntent);
	            finish();
				break;
			case R.id.scrollersSkipButton:
				Intent myIntent2 = new Intent();
		    	// Cancelling returns an empty intent, so the caller receives no AcceptedKeys.
		    	setResult(RESULT_CANCELED, myIntent2);
	            finish();
				break;
			default:
				break;
			}
		}
	}
 }
