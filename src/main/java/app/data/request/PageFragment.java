/*
 * Displays three texts in a page layout: newInstance stores a title, description and page body in
 * the argument bundle, and onCreateView reads them back by the same keys into three text views.
 * Keeping them in arguments rather than fields lets the framework recreate the fragment with the
 * same texts.
 */
package app.data.request;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import it.renvemex.MyPayRoll.R;

/**
 * Shows a title, a description and a page text
 * passed in through its arguments
 */
public class PageFragment extends Fragment
{

    // this creates a new panel holding the given texts
    public static final PageFragment newInstance(String builderTitle, String builderDescr
            , String builderPage)
    {
        PageFragment newFragment = new PageFragment();
        Bundle newBundle = new Bundle();

        newBundle.putString("title", builderTitle);
        newBundle.putString("descr", builderDescr);
        newBundle.putString("page", builderPage);
        // The keys "title", "descr" and "page" must match those read in onCreateView; a mismatched
        // key reads back null.
        newFragment.setArguments(newBundle);

        return newFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
    {
        String pageTitle = getArguments().getString("title");
        String pageDescr = getArguments().getString("descr");
        String pageData = getArguments().getString("page");

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.page_format, container, false);
        TextView tvTitle = view.findViewById(R.id.tvTitle);
        tvTitle.setText(pageTitle);
        TextView tvDescr = view.findViewById(R.id.tvDescr);
        tvDescr.setText(pageDescr);
        TextView tvMessage = view.findViewById(R.id.tvMessage);
        tvMessage.setText(pageData);

        return view;
    }

}
