/*
 * Recent calls list. Loader 0 queries recent_calls through DrabeniaContentProvider, newest first,
 * and feeds the cursor to a RecentCallsAdapter. Tapping a row runs the same location and Wi-Fi
 * gate as the keypad, then redials. A context menu offers to delete every call after a
 * confirmation. The adapter is created in onCreate with no cursor, attached in onActivityCreated,
 * and loaded from onResume.
 */
package com.drabenia.iqall;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.drabenia.iqall.connection.NetworkHelper;

public class RecentsFragment extends ListFragment
        implements LoaderManager.LoaderCallbacks<Cursor> {

    RecentCallsAdapter adapter;
    CallController dialer;

    public static RecentsFragment newInstance(String param1, String param2) {
        RecentsFragment fragment = new RecentsFragment();
        Bundle args = new Bundle();
        args.putString("param1", param1);
        args.putString("param2", param2);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // These are the columns RecentCallsAdapter reads, plus _id, which CursorAdapter requires.
        String[] projection = new String[]{
                 "_id", "contact_id", "call_type", "phone_number", "call_date"
        };

        // Dates are stored as text that starts with year, month and day, so sorting the strings
        // orders them by time.
        return new CursorLoader(getActivity(), DrabeniaContentProvider.recentCallsUri,
                projection, null, null, "call_date DESC");
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the reference to the cursor, so the adapter stops using it when the loader resets.
        adapter.swapCursor(null);
    }

    @Override
    public void onListItemClick(ListView l, View v, int pos, long id) {
        // Null when the position cannot be reached in the cursor.
        RecentCallsAdapter.CallItem item = adapter.getCall(pos);
        if (null == item)
            return;

        Context context = getContext();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Read on every tap, whereas KeypadFragment reads them once on attach.
        String primarySsid = sharedPreferences.getString(context.getString(R.string.key_ssid_1), "");
        String secondarySsid = sharedPreferences.getString(context.getString(R.string.key_ssid_2), "");
        if (!"".equals(primarySsid) && !"".equals(secondarySsid)) {
            NetworkHelper.requestLocationSettings(getActivity(), context);
            if (NetworkHelper.isOreoOrLater()
                    && (!NetworkHelper.hasLocationPermission(context) || !NetworkHelper.isGpsEnabled(context))) {
                Toast.makeText(context, "Please turn on GPS and give Location Permission", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        NetworkHelper.applyWifiSettings(context);

        // Rows stored with contact id -4 are redialled through callVoiceMail rather than by their
        // stored number.
        if (item.contactId == -4)
            dialer.callVoiceMail();
        else
            dialer.makeCall(item.number, item.name, "", item.contactId);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setListAdapter(adapter);
        registerForContextMenu(getListView());
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item id 0 is the only entry that onCreateContextMenu adds.
        switch (item.getItemId()) {
            case 0: {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getString(R.string.msg_warning_clear_messages));
                builder.setTitle("Attention");
                builder.setIcon(android.R.drawable.ic_delete);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // A null selection deletes every row, and the toast reports how many were
                        // removed.
                        int rows = getActivity().getApplicationContext().
                                getContentResolver().delete(DrabeniaContentProvider.recentCallsUri,
                                        null, null);
                        Toast.makeText(getActivity(),
                                "Deleted " + String.valueOf(rows) + " rows",
                                Toast.LENGTH_LONG).show();
                    }

                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.cancel();
                    }

                });

                builder.show();

                return true;
            }
            default:
                break;
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();

        // Holds no cursor until onLoadFinished delivers one.
        adapter = new RecentCallsAdapter(getActivity(), null);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        menu.add(0, 0, 0, getString(R.string.label_menu_all_calls_delete));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_recents, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        dialer = CallController.getInstance(getActivity());
        // initLoader reuses loader 0 if it already exists, so a repeated resume reconnects to it
        // rather than starting a new query.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor hands back the old cursor without closing it, because the loader owns and
        // closes its cursors.
        adapter.swapCursor(data);
    }
}
