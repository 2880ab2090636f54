/*
 * Builds a ListView in code and fills it with a SystemLogAdapter over the system_logs rows from
 * the content provider, ordered by _id descending.
 */
package com.drabenia.iqall;

import android.os.Bundle;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Lists the request log, newest first.
 */
public class SystemLogActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ListView list = new ListView(this);
		// A null projection and selection fetch every column of every row.
		list.setAdapter(new SystemLogAdapter(this,
				getContentResolver().query(DrabeniaContentProvider.systemLogsUri, null, null, null, "_id DESC")));
		setContentView(list);
	}
}
