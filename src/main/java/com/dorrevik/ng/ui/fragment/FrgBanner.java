/*
 * Fragment that shows one banner image loaded from a URL. newInstance puts the URL into the
 * argument bundle, onCreate reads it back, onCreateView inflates a centered NetworkImageView, and
 * onActivityCreated gives the URL and the shared DLApp.imageLoader to that view, so the view
 * exists before loading starts.
 */
package com.dorrevik.ng.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.toolbox.NetworkImageView;
import com.dorrevik.ng.DLApp;
import com.dorrevik.ng.R;

/**
 * 显示banner图片的fragment
 */
public class FrgBanner extends FrgBase {
    private static final String EXTRA_BANNER_URL = "extra_banner_url";
    private String mUrl;
    private NetworkImageView mNetworkImageView;

    /**
     * The URL goes into the arguments because the system re-creates fragments from their argument
     * bundle, not from constructor values.
     */
    public static FrgBanner newInstance(String url) {
        FrgBanner f = new FrgBanner();
        Bundle args = new Bundle();
        args.putString(EXTRA_BANNER_URL, url);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // mUrl stays null when the fragment is built without newInstance.
        mUrl = args != null ? args.getString(EXTRA_BANNER_URL) : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The layout root itself is the image view; attachToRoot is false because the container
        // adds the returned view.
        mNetworkImageView = (NetworkImageView) inflater.inflate(R.layout.snapshot_item, container, false);
        mNetworkImageView.setScaleType(ImageView.ScaleType.CENTER);
        return mNetworkImageView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mNetworkImageView.setImageUrl(mUrl, DLApp.imageLoader);
    }
}
