/*
 * Builds the About screen: two TextViews become tappable links, and a third shows the installed
 * version name. The Share menu item builds a minimal AppInfo with the share icon, share URL and
 * app name, then passes it to ShareHelper.
 */
package com.dorrevik.ng.ui.fragact;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.dorrevik.ng.R;
import com.dorrevik.ng.bo.AppInfo;
import com.dorrevik.ng.bo.PkgInfo;
import com.dorrevik.ng.common.URLSpanNoUnderLine;
import com.dorrevik.ng.util.InstalledPackages;
import com.dorrevik.ng.util.ShareHelper;

/**
 * 关于界面
 * 
 */
public class FActAbout extends FActBase implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutInflater().inflate(R.layout.about_page, null));
        displayTitle(R.string.about_title);
        displayHomeUp(true);
        initalView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void initalView() {
        TextView tv = (TextView) findViewById(R.id.about_dorrevik_selector);
        SpannableString ss = new SpannableString(getString(R.string.about_icon_label));
        // The span covers the whole label, so tapping anywhere on the text opens the link;
        // LinkMovementMethod is what makes the span respond to clicks.
        ss.setSpan(new URLSpanNoUnderLine("http://app.vendor.example/wyzx"), 0, ss.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        tv.setText(ss);
        tv.setMovementMethod(LinkMovementMethod.getInstance());

        tv = (TextView) findViewById(R.id.about_dorrevik_sina_selector);
        ss = new SpannableString(getString(R.string.about_sina_weibo));
        ss.setSpan(new URLSpanNoUnderLine("http://app.vendor.example/m"), 0, ss.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        tv.setText(ss);
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        TextView contentTv = (TextView) findViewById(R.id.versionName);
        // The about_icont_content format receives the version name from InstalledPackages.
        contentTv.setText(getString(R.string.about_icont_content, InstalledPackages.getVersionName()));
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
        default:
            break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_about, menu);
        // The about menu is inflated first so the root menu handling in the base class works on a
        // menu that already holds the share item.
        return super.onCreateRootOptionMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: 
                finish();
                break;
            case R.id.menu_about_share:
                // ShareHelper takes an AppInfo, so a one-package AppInfo is filled from string
                // resources: icon, app name and a PkgInfo carrying the share URL.
                AppInfo appinfo = new AppInfo();
                appinfo.hdIcon = getString(R.string.client_share_icon);
                PkgInfo pkginfo = new PkgInfo();
                pkginfo.url = getString(R.string.client_share_url);
                appinfo.name = getString(R.string.app_name);
                appinfo.pkgs = new PkgInfo[]{ pkginfo };
                new ShareHelper(this, appinfo, true).share();
            break;

        default:
            break;
        }
        return true;
    }

}
