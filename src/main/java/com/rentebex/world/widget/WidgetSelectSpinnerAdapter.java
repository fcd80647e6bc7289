/*
 * Cursor-backed spinner adapter that shows only the city column of each row. CursorAdapter creates
 * closed views through newView and drop-down views through newDropDownView. Each of these inflates
 * a standard platform layout and caches its text1 TextView in a SpinnerItemCache tag. Both kinds
 * of view are then filled through the one bindView.
 */
package com.rentebex.world.widget;

import android.content.Context;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.rentebex.world.DbAdapter;

public class WidgetSelectSpinnerAdapter extends ResourceCursorAdapter {
    protected DbAdapter mDbAdapter;
    private LayoutInflater mInflater;

    static final class SpinnerItemCache {

	    public TextView cityView;
	    public CharArrayBuffer cityBuffer;
	    public StringBuffer sb;
	    
	    {
	        cityBuffer = new CharArrayBuffer(64);
	        sb = new StringBuffer(32);
	    }
	}


	/**
	 * Views come from the platform spinner layouts in the overrides below, not from the layout
	 * passed to the base class.
	 */
	public WidgetSelectSpinnerAdapter(Context context, int layout, Cursor c) {
	    super(context, layout, c);
	    mDbAdapter = DbAdapter.getInstance(context);
	    mInflater = (LayoutInflater) context
	        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	@Override
	public View newDropDownView(Context context, Cursor cursor, ViewGroup parent) {
	    final SpinnerItemCache holder = new SpinnerItemCache();

	    final View view = mInflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
	    holder.cityView = (TextView) view.findViewById(android.R.id.text1);

	    view.setTag(holder);

	    return view;
	}

	@Override
	public View newView(Context context,
	        Cursor cursor, ViewGroup parent) {

	    final SpinnerItemCache holder = new SpinnerItemCache();

	    final View view = mInflater.inflate(android.R.layout.simple_spinner_item, parent, false);
	    holder.cityView = (TextView) view.findViewById(android.R.id.text1);

	    view.setTag(holder);

	 
	    return view;
	}
		
		
	@Override
	public void bindView(View view,
	        Context context, Cursor cursor) {

	    Object tag = view.getTag();

	    // Only views carrying a SpinnerItemCache tag are filled; any other view is left unchanged.
	    if (tag instanceof SpinnerItemCache) {
	        final SpinnerItemCache holder = (SpinnerItemCache) tag;

	        cursor.copyStringToBuffer(cursor.getColumnIndex("city"), holder.cityBuffer);
	        // With no text copied the view is set to empty, so a reused view never shows a
	        // previous row's city.
	        if (holder.cityBuffer.sizeCopied > 0 && holder.cityBuffer.data != null) {
	            if (holder.cityView != null) {
	                holder.cityView.setText(holder.cityBuffer.data, 0, holder.cityBuffer.sizeCopied);
	            }
	        } else if (holder.cityView != null) {
	                holder.cityView.setText("");
	        }

	    }

	}

}
