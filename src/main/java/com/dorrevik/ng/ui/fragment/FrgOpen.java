/*
 * Shows one paged, pull-to-refresh list of entries fetched by getGameMemorabilia for a single
 * TimeRange and open-server flag, and lets each row be toggled as a favorite. onCreateView builds
 * the views, then onActivityCreated reads the range and flag, registers this fragment with
 * ApiService.apiManager for the one matching ApiType and asks for page 1. onRefresh, onLoadMore
 * and the retry button ask for more pages, and update receives each response or error, replacing
 * or appending rows. mPage is the state these paths share. onDestroyView undoes the registrations
 * made in onActivityCreated.
 */
package com.dorrevik.ng.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.dorrevik.ng.DLApp;
import com.dorrevik.ng.R;
import com.dorrevik.ng.adapter.MemorabiliaAdapter;
import com.dorrevik.ng.api.ApiDispatcher;
import com.dorrevik.ng.api.ApiType;
import com.dorrevik.ng.bo.ResMemorabilia;
import com.dorrevik.ng.common.ApiService;
import com.dorrevik.ng.types.TimeRange;
import com.dorrevik.ng.ui.fragact.FActAppDetail;
import com.dorrevik.ng.ui.fragact.FActOpen;
import com.dorrevik.ng.ui.widget.RequestLoading;
import com.dorrevik.ng.ui.widget.TipsAlertDialog;
import com.dorrevik.ng.ui.widget.xlistview.XListView;
import com.dorrevik.ng.util.CacheTimeUtil;
import com.dorrevik.ng.util.NetworkUtil;
import com.dorrevik.ng.util.TextUtil;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class FrgOpen extends FrgBase implements AdapterView.OnItemClickListener, XListView.LoadListener, Observer {

	private static final String TAG = "";
	private TextView mEmpty;
	private XListView lvContent;
	private MemorabiliaAdapter mAdapter;
	/**
	 * Next page number to request. Each request sends mPage and then increments it, so after page
	 * 1 is asked for it holds 2.
	 */
	private int mPage = 1;
	private boolean isOpenServer;
	private TimeRange timeType;
	private TipsAlertDialog mTipsAlertDialog;
	private RequestLoading errorLoading;

	/**
	 * Sent inside the int array passed to deleteFavorite; addFavorite gets an empty array instead.
	 */
	private final int hashCode = 11;


	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View contentView = inflater.inflate(R.layout.common_list, null);
		lvContent = (XListView) contentView.findViewById(android.R.id.list);
		mEmpty = (TextView) contentView.findViewById(android.R.id.empty);
		mEmpty.setText(R.string.tips_no_openserver_data);

		// The error view also serves as the first-load indicator: it starts visible and in loading
		// state, and stays up until update receives a response or an error.
		errorLoading = (RequestLoading) contentView.findViewById(R.id.error);
		errorLoading.setOnRequestListener(new RequestLoading.OnRequestListener() {
			@Override
			public void requst() {
				// Retry fetches again the page that failed; mPage already holds the one after it. A
				// failed first page (a refresh) replaces the rows instead of coming after them.
				if (mPage - 1 == 1) {
					mAdapter.getData().clear();
					mAdapter.notifyDataSetChanged();
				}
				// For example, if page 3 fails, mPage is 4 and page 3 is asked for again; mPage is
				// not advanced, so a later load-more still asks for 4.
				ApiService.requestManager.getGameMemorabilia(!isOpenServer, timeType, timeType.equals(TimeRange.PASS), mPage - 1,
																ApiService.apiManager, ApiService.apiManager, true);
			}
		});
		errorLoading.setLoading(true);

		errorLoading.setVisibility(View.VISIBLE);

		return contentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		FragmentActivity activity = getActivity();
		isOpenServer = activity.getIntent().getBooleanExtra(FActOpen.OPENSERVER, false);
		// TIME must be present in the arguments, because the switch below dereferences timeType.
		timeType = (TimeRange) getArguments().get(FActOpen.TIME);

		// Each of the three ranges, combined with the flag, selects one of six ApiTypes, and only
		// that one is observed.
		switch (timeType) {
			case TODAY:
				ApiService.apiManager.addObserver(	isOpenServer	? ApiType.API_GETGAMEMEMORABILIA_OS_TODAY
																	: ApiType.API_GETGAMEMEMORABILIA_OA_TODAY, this);
				break;
			case FUTURE:
				ApiService.apiManager.addObserver(	isOpenServer	? ApiType.API_GETGAMEMEMORABILIA_OS_FUTURE
																	: ApiType.API_GETGAMEMEMORABILIA_OA_FUTURE, this);
				break;
			case PASS:
				ApiService.apiManager.addObserver(isOpenServer	? ApiType.API_GETGAMEMEMORABILIA_OS_PASS
																: ApiType.API_GETGAMEMEMORABILIA_OA_PASS, this);
				break;
		}
		// The header label is formatted from the same key that update passes to
		// CacheTimeUtil.saveTime after a successful refresh.
		String keyTemp = getKey(TAG, isOpenServer, timeType.getValue());
		String label = TextUtil.formatLastTime(getActivity(), keyTemp);
		lvContent.setRefreshTime(label);
		
		// a new view's list starts again at page 1
		mPage = 1;
		ApiService.requestManager.getGameMemorabilia(!isOpenServer, timeType, timeType.equals(TimeRange.PASS), mPage++,
															ApiService.apiManager, ApiService.apiManager, false);
		// Starts empty, and rows arrive only through append in update. The subclass handles
		// favorite toggles, and each button's tag must hold its row's MemorabiliaInfo.
		mAdapter = new MemorabiliaAdapter(activity, new ArrayList<ResMemorabilia.MemorabiliaInfo>(), timeType) {
			@Override
			protected void onFavChanged(CompoundButton buttonView, boolean isChecked) {
				// without a network the toggle is reverted
				if (!NetworkUtil.isNetworkAvailable(getActivity())) {
					DLApp.showToastRes(R.string.response_error_1);
					buttonView.setChecked(!isChecked);
				} else {
					// Without OAuth tokens the login dialog opens and the toggle is forced off
					// rather than reverted.
					if (ApiDispatcher.oauthTokens == null) {
						showLoginMsgDialog();
						buttonView.setChecked(false);
					} else {
						ResMemorabilia.MemorabiliaInfo data = (ResMemorabilia.MemorabiliaInfo) buttonView.getTag();

						if (isChecked) {
							DLApp.showToastRes(R.string.tips_addfav_success);
							ApiService.requestManager.addFavorite(data.channel.id, ApiService.apiManager, ApiService.apiManager, new int[] {});
							// Grows the button from half to full size about its own centre over
							// 500 ms.
							Animation a = new ScaleAnimation(0.5f, 1.0f, 0.5f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f,
																				Animation.RELATIVE_TO_SELF, 0.5f);
							a.setDuration(500);
							buttonView.startAnimation(a);
						} else {
							DLApp.showToastRes(R.string.tips_delfav_success);
							ApiService.requestManager.deleteFavorite(data.channel.id, ApiService.apiManager, ApiService.apiManager, new int[] {hashCode});
						}
					}
				}
			}
		};
		lvContent.setAdapter(mAdapter);
		lvContent.setPullRefreshEnable(true);
		// Pull-to-load stays off until update sees enough rows.
		lvContent.setPullLoadEnable(false);
		lvContent.setLoadListener(this);
		lvContent.setOnItemClickListener(this);
		// Added here and removed in onDestroyView, so the adapter is registered with queryHandler
		// only while the view exists.
		DLApp.queryHandler.addStateObserver(mAdapter);
	}

	@Override
	public void onResume() {
		super.onResume();
		if(mAdapter!=null){
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Uses the same range and flag as onActivityCreated to pick the ApiType to clear.
		switch (timeType) {
			case TODAY:
				ApiService.apiManager.clearObservers(isOpenServer	? ApiType.API_GETGAMEMEMORABILIA_OS_TODAY
																	: ApiType.API_GETGAMEMEMORABILIA_OA_TODAY);
				break;
			case FUTURE:
				ApiService.apiManager.clearObservers(isOpenServer	? ApiType.API_GETGAMEMEMORABILIA_OS_FUTURE
																	: ApiType.API_GETGAMEMEMORABILIA_OA_FUTURE);
				break;
			case PASS:
				ApiService.apiManager.clearObservers(isOpenServer	? ApiType.API_GETGAMEMEMORABILIA_OS_PASS
																	: ApiType.API_GETGAMEMEMORABILIA_OA_PASS);
				break;
		}
		DLApp.queryHandler.removeStateObserver(mAdapter);
	}

	@Override
	public void onRefresh() {
		// Restarts at page 1 and leaves mPage at 2. The old rows are cleared in update when the
		// response arrives, so the list stays filled while loading.
		mPage = 1;
		ApiService.requestManager.getGameMemorabilia(!isOpenServer, timeType, timeType.equals(TimeRange.PASS), mPage++, ApiService.apiManager,
																										ApiService.apiManager, true);
		// Read before the response arrives, so the label still shows the previous refresh time.
		String keyTemp = getKey(TAG, isOpenServer, timeType.getValue());
		String label = TextUtil.formatLastTime(getActivity(), keyTemp);
		lvContent.setRefreshTime(label);
	}

	@Override
	public void onLoadMore() {
		// After pages 1 and 2 have loaded, this asks for page 3 and leaves mPage at 4.
		ApiService.requestManager.getGameMemorabilia(!isOpenServer, timeType, timeType.equals(TimeRange.PASS), mPage++, ApiService.apiManager,
																										ApiService.apiManager, true);
	}

	private void showLoginMsgDialog() {
		// Built once and reused, and the isShowing check keeps repeated toggles from showing it
		// twice.
		if (mTipsAlertDialog == null) {
			mTipsAlertDialog = new TipsAlertDialog(getActivity());
		}
		if (!mTipsAlertDialog.isShowing()) {
			mTipsAlertDialog.show();
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		if (data instanceof ApiDispatcher.ApiResponse) {
			// Any response hides the error view before its rows are handled.
			updateNetworkError(false);
			ApiType type = ((ApiDispatcher.ApiResponse) data).requestType;
			// every request type is handled the same way
			switch (type) {
				case API_GETGAMEMEMORABILIA_OS_TODAY:
				case API_GETGAMEMEMORABILIA_OS_FUTURE:
				case API_GETGAMEMEMORABILIA_OS_PASS:
				case API_GETGAMEMEMORABILIA_OA_TODAY:
				case API_GETGAMEMEMORABILIA_OA_FUTURE:
				case API_GETGAMEMEMORABILIA_OA_PASS:
				default:

					ApiDispatcher.ApiResponse response = (ApiDispatcher.ApiResponse) data;

					// Rows are replaced or appended according to the list's refreshing state, not
					// the page number. Only a refresh saves the time the header shows next.
					if (lvContent.isRefreshing()) {
						mAdapter.getData().clear();
						lvContent.stopRefresh();
						CacheTimeUtil.saveTime(getKey(TAG, isOpenServer, timeType.getValue()), System.currentTimeMillis());
					} else {
						lvContent.stopLoadMore();
					}
					
					mAdapter.append((ResMemorabilia.MemorabiliaInfo[]) response.data);
					// Set only after data arrives, so the empty text cannot appear during the
					// first load.
					lvContent.setEmptyView(mEmpty);
					// Pull-to-load stays on when nSize is at least 20 and differs from oSize, or
					// when they are equal but this request is still pending; otherwise it is
					// turned off. For example, 15 rows turns it off at once.
					if (mAdapter.nSize >= 20) {
						if (mAdapter.nSize != mAdapter.oSize) {

							lvContent.setPullLoadEnable(true);
							lvContent.setLoadListener(FrgOpen.this);
						} else {
							if (ApiService.apiManager.isPending(response.requestType.getRequestCode())) {
								lvContent.setPullLoadEnable(true);
								lvContent.setLoadListener(FrgOpen.this);
							} else {
								lvContent.setPullLoadEnable(false);
							}
						}
					} else {
						lvContent.setPullLoadEnable(false);
					}

					break;
			}
		} else if (data instanceof ApiDispatcher.ApiError) {
			updateNetworkError(true);
		}
	}

	/**
	 * An error stops both pull indicators and shows the view in its retry state; success hides it
	 * and sets showLoadState back to true.
	 */
	void updateNetworkError(boolean isError) {
		if (isError) {
			lvContent.stopLoadMore();
			lvContent.stopRefresh();
			errorLoading.showLoadState(false);
			errorLoading.setVisibility(View.VISIBLE);
		} else {
			errorLoading.setVisibility(View.GONE);
			errorLoading.showLoadState(true);
		}
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// An id of -1 is skipped. Any other id is used directly as an index into the adapter's
		// data, so it must match the row's place in that list.
		if (-1 != id) {
			ResMemorabilia.MemorabiliaInfo memorabiliaInfo = mAdapter.getData().get((int) id);
			// An entry without a channel opens nothing and only shows a waiting tip.
			if (memorabiliaInfo.channel != null) {
				startActivity(FActAppDetail.getIntent(memorabiliaInfo.channel));
			} else {
				DLApp.showToastRes(R.string.tips_waiting);
			}
		}
	}

	/**
	 * For example, isOpenServer true with a range value of 2 gives TAG + "_openServer_2", so each
	 * range and flag pair keeps its own refresh time.
	 */
	private String getKey(String baseKey, boolean isOpenServer, int type) {

		if (isOpenServer) {
			return baseKey + "_openServer_" + type;
		}
		return baseKey + "_openTest_" + type;
	}
}
