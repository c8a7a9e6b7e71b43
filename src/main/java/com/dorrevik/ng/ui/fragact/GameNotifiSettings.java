/*
 * Reads the game name and channel id from the intent, binds the open switch to its cached flag,
 * and loads the game's message titles from DataProvider.msgTitleUri through a CursorLoader, with
 * the channel id as the only selection argument. At the same time it asks the server for the
 * channel's reminders. When the loader delivers a cursor, onLoadFinished rebuilds the titles,
 * their ids and their checks. Tapping a title writes its new checked state back through a content
 * update keyed by the message id.
 */
package com.dorrevik.ng.ui.fragact;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrevik.ng.R;
import com.dorrevik.ng.common.ApiService;
import com.dorrevik.ng.providers.DataProvider;
import com.dorrevik.ng.util.CacheTimeUtil;

import java.util.ArrayList;

/**
 * One game's reminder settings, the switches NotifyService reads: one per message title of the
 * game (msgtoggle, through DataProvider.msgTitleUri) and the open-test / open-server switch
 * (CacheTimeUtil "PRE_KEY_PUSHMSG_OPEN#<channelId>", on by default). The titles are requested
 * from the server; the list reloads when they are saved.
 */
public class GameNotifiSettings extends FActBase implements LoaderManager.LoaderCallbacks<Cursor>,
		AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener {
	private static final String EXTRA_NAME = "name";
	private static final String EXTRA_CHANNEL_ID = "channelId";
	/**
	 * -1 when the intent has no channel id; it is still used in the switch key and the query.
	 */
	private int mChannelId;
	private ListView lvTitles;
	private ArrayAdapter<String> mAdapter;
	/** The message id of each row, in list order. */
	private ArrayList<Integer> mIds = new ArrayList<Integer>();

	public static void launchNotifySettings(Context context, String name, int channelId) {
		Intent intent = new Intent(context, GameNotifiSettings.class);
		intent.putExtra(EXTRA_NAME, name);
		intent.putExtra(EXTRA_CHANNEL_ID, channelId);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutInflater().inflate(R.layout.act_notify_settings, null));
		displayTitle(getIntent().getStringExtra(EXTRA_NAME));
		displayHomeUp(true);
		mChannelId = getIntent().getIntExtra(EXTRA_CHANNEL_ID, -1);

		CheckBox cbOpen = (CheckBox) findViewById(R.id.cb_notify_open);
		// The key joins the prefix, '#' and the channel id: channel 42 reads
		// PRE_KEY_PUSHMSG_OPEN#42.
		cbOpen.setChecked(CacheTimeUtil.getBoolean("PRE_KEY_PUSHMSG_OPEN" + "#" + mChannelId, true));
		// The listener is set after setChecked, so restoring the saved state does not write it
		// back.
		cbOpen.setOnCheckedChangeListener(this);

		TextView empty = (TextView) findViewById(android.R.id.empty);
		empty.setText(R.string.tips_secretary_no_data);
		lvTitles = (ListView) findViewById(android.R.id.list);
		lvTitles.setEmptyView(empty);
		// With multiple choice the ListView keeps each row's check itself; onItemClick reads it
		// after the tap has toggled it.
		lvTitles.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice,
				new ArrayList<String>());
		lvTitles.setAdapter(mAdapter);
		lvTitles.setOnItemClickListener(this);

		// The loader starts before the server request, so titles already stored show at once.
		getSupportLoaderManager().initLoader(0, null, this);
		ApiService.requestManager.getChannelReminds(mChannelId, ApiService.apiManager, ApiService.apiManager);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		CacheTimeUtil.putBoolean("PRE_KEY_PUSHMSG_OPEN" + "#" + mChannelId, isChecked);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// No ContentValues and no where clause: the provider gets the message id and the new state
		// as selection args, for example {"17", "true"}.
		getContentResolver().update(DataProvider.msgTitleUri, null, null, new String[]{
				String.valueOf(mIds.get(position)), String.valueOf(lvTitles.isItemChecked(position))});
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// There is no selection string, only the channel id as its argument; how it is applied is
		// left to the provider.
		return new CursorLoader(this, DataProvider.msgTitleUri, null, null,
				new String[]{String.valueOf(mChannelId)}, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// All three are cleared before refilling, or a reload would add duplicate rows and leave
		// old checks on rows that moved.
		mIds.clear();
		mAdapter.clear();
		lvTitles.clearChoices();
		// columns: id, title, isNotify (null when never set)
		while (data != null && data.moveToNext()) {
			mIds.add(data.getInt(0));
			mAdapter.add(data.getString(1));
			// mIds.size() - 1 is the row just added; only a stored 1 checks it, and any other
			// value leaves it unchecked.
			lvTitles.setItemChecked(mIds.size() - 1, data.getInt(2) == 1);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// The cursor is going away, so the lists are emptied and nothing refers to its rows.
		mIds.clear();
		mAdapter.clear();
	}
}
