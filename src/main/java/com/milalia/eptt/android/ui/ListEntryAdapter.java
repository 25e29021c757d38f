/*
 * Adapts a fixed array of list entries to Android list widgets, drawing each row as one text
 * label. The entries, list type and customer name are set once in the constructor. Observers are
 * ignored, so the shown data changes only when a new adapter is built. listType decides whether
 * each entry is read as a group entry or a contact entry.
 */
package com.milalia.eptt.android.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.milalia.eptt.android.map.AppResources;
import com.milalia.eptt.android.ui.layout.UserHelper;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.jcommon.lists.ListHelper;

public class ListEntryAdapter implements ListAdapter {
    private Context context;
	/**
	 * May be null, which makes the adapter report zero rows.
	 */
	private List.Entry[] entries;
	private int listType;
	private String customerName;
	
	public ListEntryAdapter(final Context context,
					final List.Entry[] entries,
					final int listType,
					final String customerName) {
        this.context = context;
        this.entries = entries;
        this.listType = listType;
        this.customerName = customerName;
    }
    
    @Override
	public boolean isEmpty() {
        return entries == null || entries.length == 0;
    }
	
    /**
     * Observers are not stored, so no change notification ever reaches the list.
     */
    @Override
	public void registerDataSetObserver(final DataSetObserver observer) {
        // Does nothing
    }
	
    @Override
	public void unregisterDataSetObserver(final DataSetObserver observer) {
        // Does nothing
    }
	
    @Override
	public int getCount() {
        return entries == null ? 0 : entries.length;
    }
	
    @Override
	public Object getItem(final int position) {
        return entries[position];
    }
	
    @Override
	public long getItemId(final int position) {
        // The id is the position itself, so ids change when rows move; hasStableIds reports false
        // to match.
        return position;
    }
	
    @Override
	public boolean hasStableIds() {
        return false;
    }
	
    @Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
    	// A recycled view is cast straight to LinearLayout, with its first child taken as the
    	// TextView. This holds because every row comes from this method and there is only one view
    	// type.
    	LinearLayout view = (LinearLayout) convertView;
		if(view == null) {
			view = new LinearLayout(this.context);
			view.setGravity(Gravity.CENTER_VERTICAL);
			
			final TextView text = new TextView(this.context);
			text.setBackgroundDrawable(this.context.getResources().getDrawable(AppResources.drawable.ss_list_selector));
			text.setTextColor(this.context.getResources().getColorStateList(AppResources.color.ss_list_color));
			
			text.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			
			text.setGravity(UserHelper.isViewRtl(text) ? Gravity.RIGHT : Gravity.LEFT);
			
			// Devices with feature W get smaller text and padding: 20 and 2/4 instead of 25 and
			// 10/15.
			if(PermissionAwareActivity.hasDeviceFeatureW) {
				text.setTextSize(20.0f);
				text.setPadding(2, 4, 2, 4);
			} else {
				text.setTextSize(25.0f);
				text.setPadding(10, 15, 10, 15);
			}
			view.addView(text);
		}
		
    	if(this.entries != null) {
    		String entry;
    		
    		// List types 1 and 4 hold group entries, all others hold contacts
    		if(listType == 1 || listType == 4) {
    			// The customer is passed only when a customer name was given and differs from the
    			// entry's. For example, name A with entry customer B passes B, while a null
    			// customer name always passes null.
    			String customer = null;
    			if(customerName != null && !customerName.equals(((GroupList.Entry)this.entries[position]).customer)) {
    				customer = ((GroupList.Entry)this.entries[position]).customer;
    			}
    			entry = ListHelper.getHumanizedGroupNameEx(((GroupList.Entry)this.entries[position]).name, customer);
    		}
    		else {
    			// Contact rows show the raw username.
    			entry = ((ContactList.Entry)this.entries[position]).username;
    		}
    		
    		((TextView)view.getChildAt(0)).setText(entry);
    	}
		return view;
	}
	
    @Override
	public int getItemViewType(final int position) {
        return 0;
    }
	
    @Override
	public int getViewTypeCount() {
        return 1;
    }
	
    @Override
	public boolean areAllItemsEnabled() {
        return true;
    }
	
    @Override
	public boolean isEnabled(final int position) {
        return true;
    }

}
