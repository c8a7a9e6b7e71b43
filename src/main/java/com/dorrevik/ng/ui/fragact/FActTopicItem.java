/*
 * Reuses the FActCategoryItem list screen and swaps only the list type and the page request, so
 * the pages come from the special-channel API; onCreate adds the description above the games.
 */
package com.dorrevik.ng.ui.fragact;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrevik.ng.DLApp;
import com.dorrevik.ng.api.ApiType;
import com.dorrevik.ng.common.ApiService;

/**
 * Lists the games of one special, below its description: FActCategoryItem's list, with pages
 * requested by the special id.
 */
public class FActTopicItem extends FActCategoryItem {
	private static String TOPIC_DESCRIPTION = "description";

	/**
	 * Takes the category intent for id and name, points it at this class and adds the description,
	 * so the extras the parent reads stay the same.
	 */
	public static Intent getIntent(int id, String name, String description) {
		return FActCategoryItem.getIntent(id, name)
				.setClass(DLApp.instance.getBaseContext(), FActTopicItem.class)
				.putExtra(TOPIC_DESCRIPTION, description);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView header = new TextView(this);
		// 8 dp in pixels: at density 2.0 this is 16 px.
		int padding = (int) (8 * getResources().getDisplayMetrics().density);
		header.setPadding(padding, padding, padding, padding);
		// The header is added after super.onCreate, when the list view exists, and is not
		// selectable, so taps on it do nothing.
		header.setText(getIntent().getStringExtra(TOPIC_DESCRIPTION));
		((ListView) findViewById(android.R.id.list)).addHeaderView(header, null, false);
	}

	@Override
	protected ApiType listType() {
		return ApiType.API_GETSPECIALCHANNELS;
	}

	@Override
	protected void request(int id, int page) {
		ApiService.requestManager.getSpecialChannels(id, page, ApiService.apiManager, ApiService.apiManager);
	}
}
