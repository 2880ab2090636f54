/*
 * Turns cursor rows into a flat list of typed entries (section headers, contact items and
 * dividers) for a ListView. swapCursor empties the list, has the subclass's readRow append entries
 * for each row, then tells the view to redraw. getView picks a builder by each entry's type:
 * headers and dividers are built here, contact items by the subclass, and only contact items can
 * be clicked.
 */
package com.drabenia.iqall;

import android.app.Activity;
import android.database.Cursor;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public abstract class ContactListAdapter extends BaseAdapter {
    Activity activity;
    /**
     * Subclasses fill this in readRow, and ListView positions index straight into it, so its order
     * is the display order.
     */
    protected List<ListItem> items;

    public class ListItem {
        /**
         * The type is also the ListView view type, so it must stay within 0..2 to match
         * getViewTypeCount.
         */
        int type; // 0 - Section, 1 - Item, 2 - Divider
        String label;
        ListItem(int t, String l) { type = t; label = l; }
    }

    public ContactListAdapter(Activity a) {
        activity = a;
        items = new ArrayList<>();
    }

    /**
     * Called once for each row, with the cursor already on that row; it may append any number of
     * entries to items.
     */
    abstract void readRow(Cursor c);
    
    public void swapCursor(Cursor cursor) {

        items.clear();
        if (cursor != null) {

            if (cursor.moveToFirst()) {

                do {
                    // A row that throws is logged and skipped, so the remaining rows still load.
                    try {
                        readRow(cursor);
                    } catch (Exception e) {
                        Log.e("TAG",String.valueOf(e.getLocalizedMessage()));
                    }

                } while (cursor.moveToNext());
            }
        }

        notifyDataSetChanged();
    }

    @Override
    public int getCount() { return items.size(); }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0L;
    }

    abstract View getItemView(int position, View cv, ViewGroup parent);

    /**
     * When ListView recycles a view it passes one of the same view type, so a non-null cv already
     * has the section layout.
     */
    View getSectionView(int position, View cv, ViewGroup parent) {
        if (cv == null)
            cv = activity.getLayoutInflater().
                    inflate(R.layout.list_item_contact_section, parent, false);
        TextView tv = cv.findViewById(R.id.contact_item_section);
        tv.setText(items.get(position).label);
        return cv;
    }

    View getDividerView(int position, View cv, ViewGroup parent) {
        if (cv == null)
            cv = activity.getLayoutInflater().
                    inflate(R.layout.list_item_contact_divider, parent, false);
        return cv;
    }

    @Override
    public int getItemViewType(int position) {
        // A position past the end of the list falls back to type 0.
        if (position < items.size()) {
            return items.get(position).type;
        }

        return 0;
    }

    @Override
    public int getViewTypeCount() { return 3; }

    @Override
    public View getView(int position, View cv, ViewGroup parent) {
        if (position >= items.size())
            return null;

        if (items.get(position).type == 0)
            return (getSectionView(position, cv, parent));
        else if (1 == items.get(position).type)
            return(getItemView(position, cv, parent));
        else
            return getDividerView(position, cv, parent);
    }

    @Override
    public boolean isEnabled(int position) {
        // Section headers and dividers, and positions past the end, cannot be selected.
        return (position < items.size() && 1 == items.get(position).type) ;
    }

}
