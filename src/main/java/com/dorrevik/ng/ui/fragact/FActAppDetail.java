/*
 * Shows one game as three pages (detail, comments and forum) in a ViewPager, driven by a
 * RadioGroup of tabs. mArray maps each radio button id to its fragment class and is shared with
 * the pager adapter. Checking a tab moves the pager, and paging checks the matching tab, so the
 * two stay in sync. The change callback grows the comment tab's count label. When the screen was
 * opened from a notification ("isNotify"), back and the action bar view go up to the parent
 * activity when nothing else is under it in the stack.
 */
package com.dorrevik.ng.ui.fragact;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.dorrevik.ng.DLApp;
import com.dorrevik.ng.R;
import com.dorrevik.ng.adapter.ClassArrayPagerAdapter;
import com.dorrevik.ng.bo.AppInfo;
import com.dorrevik.ng.common.ChangeListener;
import com.dorrevik.ng.ui.fragment.FrgComment;
import com.dorrevik.ng.ui.fragment.FrgForum;
import com.dorrevik.ng.ui.fragment.FrgGameDetail;
import com.dorrevik.ng.ui.widget.CustomViewPager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 游戏详细界面，包括详细，评论，论坛版块
 * 
 */
public class FActAppDetail extends FActBase implements RadioGroup.OnCheckedChangeListener, ChangeListener {

    public static String ID = "id";
    public static String APP = "app";
    /**
     * Set in onCreate to the hash of the newest instance, replacing the 10000 start value.
     */
    public static int hashCode = 10000;
    private RadioGroup radioGroup;
    private ClassArrayPagerAdapter functionAdapter;
    private CustomViewPager mPager;
    /**
     * Keys are radio button ids and values are fragment classes; a SparseArray keeps keys sorted,
     * so a page index is the rank of its tab's id among the keys.
     */
    private SparseArray<Class> mArray = new SparseArray<Class>(2);
    private RadioButton rbComment;

    /**
     * Builds a launch intent from the application context that carries only the game id in the ID
     * extra.
     */
    public static Intent getIntent(int id) {
        Intent intent = new Intent(DLApp.instance.getBaseContext(), FActAppDetail.class);
        intent.putExtra(ID, id);
        return intent;
    }

    public static Intent getIntent(AppInfo app) {
        Intent intent = new Intent(DLApp.instance.getBaseContext(), FActAppDetail.class);
        intent.putExtra(ID, app.id);
        return intent;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.removeItem(R.id.menu_search);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hashCode = hashCode();
        // checkData accepts an intent with an id other than -1 or a non-null APP extra; otherwise
        // a toast is shown and the activity finishes.
        if(!checkData()){
            DLApp.showToastRes(R.string.tips_waiting);
            finish();
        }
        View contentView = getLayoutInflater().inflate(R.layout.act_appdetail, null);
        setContentView(contentView);
        displayHomeUp(true);
        Intent mIntent = getIntent();
        AppInfo app = (AppInfo) mIntent.getSerializableExtra(APP);
        // The title comes from the APP extra's name when there is one; otherwise the app name is
        // shown.
        if (app != null && !TextUtils.isEmpty(app.name)) {
            displayTitle(app.name);
        } else {
            displayTitle(R.string.app_name);
        }
        radioGroup = (RadioGroup) contentView.findViewById(R.id.rg_appdetail_func);
        radioGroup.setOnCheckedChangeListener(this);
        rbComment = (RadioButton) radioGroup.findViewById(R.id.appdetail_rb_comment);
        mPager = (CustomViewPager) contentView.findViewById(R.id.pager);
        functionAdapter = new ClassArrayPagerAdapter(getSupportFragmentManager(), mArray);
        mPager.setAdapter(functionAdapter);
        invalidateData();
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                ((RadioButton) radioGroup.getChildAt(position)).setChecked(true);
                hideSoftKeyboard();
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        ((RadioButton) radioGroup.getChildAt(0)).setChecked(true);
        boolean isNotify = mIntent.getBooleanExtra("isNotify", false);
        if(isNotify){
            View navView = getSupportActionBar().getCustomView();
            if (navView != null) {
                navView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NavUtils.navigateUpFromSameTask(FActAppDetail.this);
                    }
                });
            }
        }
    }

    public void invalidateData() {
        initData();
        // A limit of 3 off-screen pages keeps all three fragments alive when switching tabs.
        mPager.setOffscreenPageLimit(3);
        functionAdapter.notifyDataSetChanged();
    }
    
    private boolean checkData(){
        boolean isRight = false;
        Intent intent = getIntent();
        if(intent != null){
            if(intent.getIntExtra(ID, -1) != -1){
                isRight = true;
            }else if(intent.getSerializableExtra(APP) != null){
                isRight = true;
            }
        }
        return isRight;
    }

    private void initData() {
        mArray.clear();
        mArray.put(R.id.appdetail_rb_detail, FrgGameDetail.class);
        mArray.put(R.id.appdetail_rb_comment, FrgComment.class);
        mArray.put(R.id.appdetail_rb_forum, FrgForum.class);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // indexOfKey gives the checked id's rank in the sorted keys, which is used as the pager
        // position.
        mPager.setCurrentItem(mArray.indexOfKey(checkedId));
    }

    /**
     * Takes the first run of digits in the comment tab's label as the current count and updates
     * the label only for a larger total. For example, a label showing 12 and a total of 15 becomes
     * the count-label string with 15, while a total of 10 leaves it unchanged; a label with no
     * digits counts as 0.
     */
    @Override
    public void change(int total) {
        String comment = rbComment.getText().toString();
        Pattern pa = Pattern.compile("\\d+");
        Matcher matcher = pa.matcher(comment);
        int curCount = 0;
        if (matcher.find()) {
            curCount = Integer.parseInt(matcher.group(0));
        }
        if (curCount < total) {
            comment = getString(R.string.appdetail_label_comment_count, total);
            rbComment.setText(comment);
        }
    }

    public boolean hasChanged() {
        return true;
    }

    @Override
    public void setChanged() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent( intent );
        // Replacing the stored intent means later getIntent calls, such as the "isNotify" check in
        // onBackPressed, see the newest launch extras.
        setIntent( intent );
    }

    @Override
    public void onRootBackPressed(){
        onBackPressed();
    }
    @Override
    public void onBackPressed() {
        // Back behaves as usual unless the screen was opened with "isNotify".
        if(!getIntent().getBooleanExtra("isNotify", false)){
            super.onBackPressed();
        } else {
            // When DLApp.activityStack holds at most one entry, the parent activity is started
            // with CLEAR_TOP so back leads into the app rather than out of it; with no parent
            // declared, the screen just finishes.
            if(DLApp.activityStack.size()<= 1){
                Intent parentintent = NavUtils.getParentActivityIntent(this);
                if(parentintent != null){
                    parentintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(parentintent);
                }
                finish();
            } else {
                super.onBackPressed();
            }
        }
    }
    
    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View curFocus = FActAppDetail.this.getCurrentFocus();
        if (curFocus != null) {
            // HIDE_NOT_ALWAYS leaves the keyboard up if the user opened it explicitly.
            imm.hideSoftInputFromWindow(curFocus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
