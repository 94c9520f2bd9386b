/*
 * Shows menu rows as horizontally swiped pages above the base universal table, with buttons that
 * send booking requests. passThrough splits each row set: rows grouped as "Booked" go back to the
 * base table, and the rest feed MenuPagerAdapter, which builds one card per row in
 * instantiateItem. Card action buttons and guest buttons are configured by bindButton and handled
 * by MenuButtonListener. The listener either sends the row's method and parameters, or opens the
 * base row selection.
 */
package it.renvemex.MyPayRoll;

import app.data.request.AppUtils;
import app.data.request.Base64Utils;
import app.data.request.ParamMap;
import app.data.request.RowList;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import it.renvemex.MyPayRoll.Button.AdvButton;

import java.io.IOException;

public class ViewUniversalTableMensaMenuSelectActivity extends ViewUniversalTableActivity {

    public int selectedPage=0;
    /**
     * Non-"Booked" rows from the latest passThrough; the adapter copies them into its own list.
     */
    private RowList menuRows = new RowList();
    /**
     * Layout hidden when a row set has no menu rows.
     */
    LinearLayout emptyLayout;
    ViewPager pager;
    MenuPagerAdapter menuAdapter;

    @Override
    public int getLayoutResId() {
        return R.layout.activity_view_universal_table_mensa_menu_select;
    }
        
    /**
     * Reacts only to the guests, book and card action buttons; clicks on other ids are ignored.
     */
    private class MenuButtonListener implements OnClickListener {
        @Override
        public void onClick(View v) {
        	AdvButton button = (AdvButton) v;
            if (v.getId() == R.id.button_mensa_guests || v.getId() == R.id.mensa_menu_select_book_button || v.getId() == R.id.item_universal_table_action) {                

                // A button with both an action and parameters sends a request that uses the method
                // name as actionKey. A guests button bound with tagIndex -1 instead opens the base
                // row selection for index 0 when its row is TypeInteger.
                if (!button.paramsKeys.equals("") && !button.actionKey.equals("")) {
                    webService.setHandler(responseHandler);
                    webService.showProgress("Downloading...");
                    webService.setXmlRequest(490, button.actionKey, button.paramsKeys, false, "universaltable.xml", "Temp", true, 2000, 2010, false);
                    webService.execute();
                } else if (button.tagIndex == -1 && "TypeInteger".equals(button.row.getString("DataType"))) {
                    onRowSelected(0);
                }
            }
        }
    }

    @Override
    public View bindTagButtons(int i, View v,final ViewGroup parent, ParamMap row) {        return v;
    }

    @Override
    public AdvButton bindButton(int index, AdvButton v, ParamMap dr, RowViewHolder holder,int position) {
     
        if (!dr.getString("Method").equals("") && !dr.getString("ParamsKeys").equals("")) {
            v.tagIndex = index;
            v.paramsKeys = dr.getString("ParamsKeys");
            v.actionKey = dr.getString("Method");
            v.setOnClickListener(new MenuButtonListener());
        } else if (v.getId() == R.id.button_mensa_guests) {
            String key = dr.getNumberString("Key");

            if (key.equals("guests") && dr.getNumberString("Editable").toLowerCase().equals("true")) {
                v.tagIndex = -1;
                v.paramsKeys = dr.getNumberString("Value");
                v.actionKey = "";
                v.row = dr;
                v.setOnClickListener(new MenuButtonListener());
            }
        }

        return v;
    }

    @Override
    public RowList passThrough(RowList rows) {
        ParamMap row;
        RowList booked = new RowList();
            
        menuAdapter.setItems(null);
        menuRows.clear();
        
        for (int i=0;i<rows.count();i++) {
            row = (ParamMap) rows.get(i);
            if (row.getString("GroupKey").equals("Booked")) {
                booked.add(row);
            } else {
                menuRows.add(row);
            }
        }
        
        if (menuRows.count() == 0) {
            emptyLayout.setVisibility(View.GONE);            
        }
        
        // setItems copies the rows and notifies; refresh notifies again, and POSITION_NONE makes
        // every page rebuild.
        menuAdapter.setItems(menuRows);
        menuAdapter.refresh();
        
        return booked;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        emptyLayout = (LinearLayout) findViewById(R.id.layout_mensa_menu_select);
        
        pager = (ViewPager) findViewById(R.id.mensa_menu_select_pager);
        // The padding, the margin of 12 and the page width of 0.93 together let part of the next
        // page show beside the current one.
        pager.setPadding(56, 0, 12, 0);
        pager.setPageMargin(12);
        
        menuAdapter = new MenuPagerAdapter(context);
        pager.setAdapter(menuAdapter);       
        
    }
    
    /**
     * Views of one menu card, filled in instantiateItem.
     */
    public static class MenuItemHolder {
    	public TextView titleView;
    	public TextView subtitleView;
        public ImageView leftIcon;
        public ImageView rightIcon;
        public AdvButton actionButton;
        public boolean clickable;
    }
    
   /**
    * Builds one card view per menu row; the view itself serves as the page key.
    */
   class MenuPagerAdapter extends PagerAdapter {
        
        private LayoutInflater inflater;
        private Context context;
        RowList items =new RowList();

        public MenuPagerAdapter(Context ctx) { 
            this.context = ctx;
            items.clear();
            // The inflater comes from the enclosing activity, not from ctx.
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
   
        @Override
        public float getPageWidth(int position) {
                // Each page takes 93% of the pager width, so the neighbouring page peeks in.
                return 0.93f;
        }

        // forces all pages to be recreated on notifyDataSetChanged
        @Override
        public int getItemPosition(Object object) {
                return POSITION_NONE;
        }
   
        public ParamMap getItem(int position) {
                return (ParamMap) items.get(position);
        }
        
        public void refresh() {
                notifyDataSetChanged();
        }

        /**
         * Copies the given rows into its own list; null just empties it, as passThrough does
         * before reloading.
         */
        public void setItems(RowList items) {
                this.items.clear();
                if(items!=null)
                this.items.addAll(items);
                notifyDataSetChanged();
        }

        @Override
        public int getCount() {
                return items.size();
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
                ((ViewPager) container).removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
              final MenuItemHolder holder = new MenuItemHolder(); 
              final ParamMap row = getItem(position);
              View view = inflater.inflate(R.layout.mensa_menu_select_item, container, false);
              holder.titleView = (TextView) view.findViewById(R.id.item_mensa_menu_select_title);
              holder.subtitleView = (TextView) view.findViewById(R.id.item_mensa_menu_select_subtitle);  
              holder.leftIcon = (ImageView) view.findViewById(R.id.item_mensa_menu_select_icon_1);
              holder.rightIcon = (ImageView) view.findViewById(R.id.item_mensa_menu_select_icon_2);
              holder.actionButton = (AdvButton) view.findViewById(R.id.item_universal_table_action);
              
              if (holder.titleView != null) {
                  holder.titleView.setText(row.getString("Description1"));
                  if (row.hasValue("ColorDescription1")) {
                      holder.titleView.setTextColor(AppUtils.colorFromName(row.getString("ColorDescription1")));
                  }
              }
              if (holder.subtitleView != null) {
                  holder.subtitleView.setText(row.getString("Description2"));
                  if (row.hasValue("ColorDescription2")) {
                      holder.subtitleView.setTextColor(AppUtils.colorFromName(row.getString("ColorDescription2")));
                  }
              }
              if (holder.leftIcon != null) {
                  // For TypePicture rows the left icon shows the Base64 image in Value, or a
                  // placeholder drawable when Value is empty; a decoding IOException leaves the
                  // icon unchanged.
                  if ("TypePicture".equals(row.getString("DataType"))) {
                      String toConvert = row.getString("Value");
                      if (toConvert.equals("")) {
                          if (getResources().getIdentifier("icon_take_picture_200x200", "drawable", "it.renvemex.MyPayRoll")>0 ) {
                              holder.leftIcon.setImageResource(getResources().getIdentifier("icon_take_picture_200x200", "drawable", "it.renvemex.MyPayRoll"));
                          } else {
                              holder.leftIcon.setImageURI(null);
                          }
        
                      } else {
                          try {
                              byte[] decodedStringToConvert = Base64Utils.decode(toConvert);
                              Bitmap imageBmp = BitmapFactory.decodeByteArray(decodedStringToConvert, 0, decodedStringToConvert.length);
                              holder.leftIcon.setImageBitmap(imageBmp);
        
                          } catch (IOException e1) {
                              e1.printStackTrace();
                          }
                      }
                  } 
                  // An Icon name, lower-cased, overrides any picture set above; a lookup result of
                  // -1 clears the image.
                  if (row.hasValue("Icon")) {
                      int resId = getDrawableId(row.getString("Icon").toLowerCase());
                      if (resId != -1) {
                          holder.leftIcon.setImageResource(resId);
                      } else {
                           holder.leftIcon.setImageURI(null);
                      }
                  }
                  // Icon2 goes to the right icon and is handled only when the left icon view
                  // exists.
                  if (row.hasValue("Icon2")) {
                      int resId2 = getDrawableId(row.getString("Icon2").toLowerCase());
                      if (resId2 != -1) {
                          holder.rightIcon.setImageResource(resId2);
                      } else {
                           holder.rightIcon.setImageURI(null);
                      }
                  }
              }
              if (holder.actionButton != null) {
                  // bindButton returns the same button it is given, so clickable is set false
                  // whenever the card has an action button.
                  holder.actionButton = bindButton(9, holder.actionButton, row, null, position);
                  if (holder.actionButton != null) {
                      holder.clickable = false;
                  }
              }
            
              container.addView(view);
              return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
                return view == object;
        }
   }
}
