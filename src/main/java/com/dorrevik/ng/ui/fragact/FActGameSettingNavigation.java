/*
 * Builds a list of games once, from the install table and then the favourites table, keeping mIds
 * and mNames parallel so that a row's position gives both the id and the name passed on to
 * GameNotifiSettings. The lists are filled in onCreate and are not refreshed while the page is
 * open.
 */
package com.dorrevik.ng.ui.fragact;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dorrevik.ng.R;
import com.dorrevik.ng.providers.DataProvider;

import java.util.ArrayList;

/**
 * Message settings: the user's installed and favourite games; each opens its reminder settings
 * (GameNotifiSettings).
 */
public class FActGameSettingNavigation extends FActBase implements AdapterView.OnItemClickListener {
	/**
	 * mIds and mNames grow together: index i of one belongs to index i of the other and to row i
	 * of the list.
	 */
	private ArrayList<Integer> mIds = new ArrayList<Integer>();
	private ArrayList<String> mNames = new ArrayList<String>();

	public static void launchMsgSettings(Context context) {
		context.startActivity(new Intent(context, FActGameSettingNavigation.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutInflater().inflate(R.layout.act_game_setting_navigation, null));
		displayTitle(R.string.msg_settings_title);
		displayHomeUp(true);
		addGames(DataProvider.installUri);
		addGames(DataProvider.favUri);
		ListView lvGames = (ListView) findViewById(android.R.id.list);
		lvGames.setEmptyView(findViewById(android.R.id.empty));
		// The ArrayAdapter wraps mNames, so the rows show installed games first, then the
		// favourites that are not already listed.
		lvGames.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mNames));
		lvGames.setOnItemClickListener(this);
	}

	/**
	 * Adds the games of one table, each game once.
	 */
	private void addGames(Uri uri) {
		Cursor c = getContentResolver().query(uri, new String[]{"id", "name"}, null, null, null);
		if (c != null) {
			while (c.moveToNext()) {
				// A game that is both installed and a favourite is kept once, under the name from
				// the install table, which is read first.
				if (!mIds.contains(c.getInt(0))) {
					mIds.add(c.getInt(0));
					mNames.add(c.getString(1));
				}
			}
			c.close();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		GameNotifiSettings.launchNotifySettings(this, mNames.get(position), mIds.get(position));
	}
}
