/*
 * Sends the trimmed keyword to the search API and receives the answer in update, which is
 * registered as the observer of API_SEARCH for the life of the page. A response puts its games
 * into the adapter, an error shows a toast, and a tap on a row opens FActAppDetail for that game.
 * onDestroy removes the API_SEARCH observers.
 */
package com.dorrevik.ng.ui.fragact;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.dorrevik.ng.DLApp;
import com.dorrevik.ng.R;
import com.dorrevik.ng.adapter.AppAdapter;
import com.dorrevik.ng.api.ApiDispatcher;
import com.dorrevik.ng.api.ApiType;
import com.dorrevik.ng.bo.AppInfo;
import com.dorrevik.ng.common.ApiService;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * Searches games by keyword. The games found replace the list, and a tap opens the game.
 */
public class FActSearch extends FActBase implements View.OnClickListener,
		AdapterView.OnItemClickListener, Observer {
	private EditText etKeyword;
	private ListView lvContent;
	private AppAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ApiService.apiManager.addObserver(ApiType.API_SEARCH, this);
		setContentView(getLayoutInflater().inflate(R.layout.act_search, null));
		displayTitle(R.string.search_title);
		displayHomeUp(true);
		etKeyword = (EditText) findViewById(R.id.et_search_keyword);
		findViewById(R.id.bt_search).setOnClickListener(this);
		lvContent = (ListView) findViewById(android.R.id.list);
		mAdapter = new AppAdapter(this, new ArrayList<AppInfo>());
		lvContent.setAdapter(mAdapter);
		lvContent.setOnItemClickListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		DLApp.queryHandler.removeStateObserver(mAdapter);
		// Registration in onCreate used no sub key, so removal goes by type through
		// clearObservers.
		ApiDispatcher.clearObservers(new ApiType[]{ApiType.API_SEARCH});
	}

	@Override
	public void onClick(View v) {
		String keyword = etKeyword.getText().toString().trim();
		// An empty or blank keyword sends nothing and gives no feedback.
		if (!TextUtils.isEmpty(keyword)) {
			ApiService.requestManager.search(keyword, ApiService.apiManager,
					ApiService.apiManager);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The list has no header views, so the click position is also the adapter position.
		startActivity(FActAppDetail.getIntent((AppInfo) mAdapter.getItem(position)));
	}

	@Override
	public void update(Observable observable, Object data) {
		if (data instanceof ApiDispatcher.ApiResponse) {
			mAdapter.add((AppInfo[]) ((ApiDispatcher.ApiResponse) data).data);
			// Set only after a response, so the empty text cannot show before a search.
			lvContent.setEmptyView(findViewById(android.R.id.empty));
		} else if (data instanceof ApiDispatcher.ApiError) {
			// On error the previous results stay in the list.
			DLApp.showToastRes(R.string.response_error_1);
		}
	}
}
