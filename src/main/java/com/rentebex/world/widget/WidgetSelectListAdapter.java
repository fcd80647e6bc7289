/*
 * Cursor adapter for the checkable city list: each row shows the city name from the city column
 * and a check mark from widget_checked. Tapping a row writes the flipped value through DbAdapter,
 * queries the cursor again and then flips the mark, so the database and the shown state stay in
 * step.
 */
package com.rentebex.world.widget;

import android.content.Context;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ResourceCursorAdapter;

import com.rentebex.world.DbAdapter;
import com.rentebex.world.R;

public class WidgetSelectListAdapter extends ResourceCursorAdapter {
    private DbAdapter mDbAdapter;

    /**
     * Per-row holder kept in the view tag. Its 64-char buffer is reused across binds to copy the
     * city name without building a new String.
     */
    static final class ListItemCache {
        public CheckedTextView cityView;
        public CharArrayBuffer cityBuffer;
        public StringBuffer sb;

        {
            cityBuffer = new CharArrayBuffer(64);
            sb = new StringBuffer(32);
        }
    }

    public WidgetSelectListAdapter(Context context, int layout, Cursor c) {
        super(context, layout, c);
        mDbAdapter = DbAdapter.getInstance(context);
    }

    @Override
    public View newView(
            Context context, Cursor cursor, ViewGroup parent) {

        // super.newView inflates the layout passed to the constructor, which must contain a
        // CheckedTextView with id select_city_checkbox.
        View view = super.newView(context, cursor, parent);

        ListItemCache holder = new ListItemCache();

        holder.cityView = (CheckedTextView) view.findViewById(R.id.select_city_checkbox);

        view.setTag(holder);

        return view;
    }

    @Override
    public void bindView(
            View view, Context context, Cursor cursor) {

        Object tag = view.getTag();

        if (tag instanceof ListItemCache) {
            final ListItemCache holder = (ListItemCache) tag;

            cursor.copyStringToBuffer(cursor.getColumnIndex("city"), holder.cityBuffer);
            // An empty city value shows an empty string, so a recycled row never keeps a previous
            // city's name.
            if (holder.cityBuffer.sizeCopied > 0 && holder.cityBuffer.data != null) {
                if (holder.cityView != null) {
                    holder.cityView.setText(holder.cityBuffer.data, 0, holder.cityBuffer.sizeCopied);
                }
            } else if (holder.cityView != null) {
                    holder.cityView.setText("");
            }

            int widgetIdx = cursor.getColumnIndex("widget_checked");
            holder.cityView.setChecked(cursor.getInt(widgetIdx) == 1);

            int rowIdx = cursor.getColumnIndex("_id");

            // The listener captures this row's id. A recycled view gets a new listener on each
            // bind, so a tap acts on the row the view currently shows.
            final long rowId = cursor.getInt(rowIdx);

            holder.cityView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean bCheck = holder.cityView.isChecked();
                    // The database is written first, and the cursor re-queried so that a row bound
                    // again shows it, then the check mark is flipped.
                    mDbAdapter.updateWidgetChecked(rowId, !bCheck);
                    getCursor().requery();
                    holder.cityView.setChecked(!bCheck);
                    Log.e("setOnClickListener", "bCheck is : "+!bCheck);
                }
            });
        }


    }
}
