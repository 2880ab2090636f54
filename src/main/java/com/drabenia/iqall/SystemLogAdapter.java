/*
 * Binds system_logs rows to list rows showing the date and message. The message colour comes from
 * error_str: "request" is dark green, "ok" is blue, and any other value is red.
 */
package com.drabenia.iqall;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

public class SystemLogAdapter extends CursorAdapter {

    public SystemLogAdapter(Context context, Cursor c) {
        // FLAG_AUTO_REQUERY has the adapter requery its cursor when the content changes.
        super(context, c, FLAG_AUTO_REQUERY);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);

        return inflater.inflate(R.layout.list_item_log_in, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor c) {

        TextView dateTextView = view.findViewById(R.id.log_date_time);
        TextView logTextView = view.findViewById(R.id.log_str);

        // The status column is error_str; the views show only log_date and log_str.
        String type = c.getString(c.getColumnIndex("error_str"));
        String logDate = c.getString(c.getColumnIndex("log_date"));
        String logStr = c.getString(c.getColumnIndex("log_str"));

        dateTextView.setText(logDate);
        logTextView.setText(logStr);

        if(type.equals("request"))
            logTextView.setTextColor(IQallApp.getInstance().getColorCompat(R.drawable.drabenia_dark_green));
        else
            if(type.equals("ok"))
                logTextView.setTextColor(IQallApp.getInstance().getColorCompat(R.drawable.drabenia_blue));
            else
                logTextView.setTextColor(IQallApp.getInstance().getColorCompat(R.drawable.drabenia_red));

    }
}
