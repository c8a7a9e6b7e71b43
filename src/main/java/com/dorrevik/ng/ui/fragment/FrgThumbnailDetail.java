/*
 * Shows one image from a URL as a full view that closes on tap. newInstance stores the URL in the
 * arguments, onCreate reads it back, and onCreateView loads it with DLApp.imageLoader.
 */
package com.dorrevik.ng.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorrevik.ng.DLApp;
import com.dorrevik.ng.R;
import com.dorrevik.ng.ui.widget.AutoDirectImageView;

public class FrgThumbnailDetail extends FrgBase {
	private static final String IMAGE_DATA_EXTRA = "extra_image_data";
	private String mImageUrl;
	private AutoDirectImageView mNetworkImageView;

	/**
	 * Keeping the URL in the arguments Bundle lets Android restore it when it re-creates the
	 * fragment.
	 */
	public static FrgThumbnailDetail newInstance(String imageUrl) {
		final FrgThumbnailDetail f = new FrgThumbnailDetail();

		final Bundle args = new Bundle();
		args.putString(IMAGE_DATA_EXTRA, imageUrl);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With no arguments the URL stays null, and onCreateView then shows the view without
		// loading an image.
		mImageUrl = getArguments() != null ? getArguments().getString(IMAGE_DATA_EXTRA) : null;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mNetworkImageView = (AutoDirectImageView) inflater.inflate(R.layout.app_snapshot_item, null);
		// tapping the image closes the screen
		mNetworkImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});
		if (mImageUrl != null) {
			mNetworkImageView.setImageUrl(mImageUrl, DLApp.imageLoader);
		}
		return mNetworkImageView;
	}
}
