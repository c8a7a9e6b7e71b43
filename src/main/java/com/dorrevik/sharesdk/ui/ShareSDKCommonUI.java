/*
 * Shows a share screen for three platforms with an editable text, a row of toggleable platform
 * icons and cancel and commit buttons. onCreate reads the "position" extra and the whole extras
 * bundle. It then builds the icon row with the icon at that position preselected, and fills the
 * text from the "share_object" PlatformParams. Tapping an icon runs togglePlatform, which adds or
 * removes a one-key map (item name to index) in selectedContainer. It then calls
 * askShareAuthority, which launches ShareSDkAuthUI for a result when CommonAuthStateAPi reports
 * the platform unauthorized; onActivityResult keeps or drops that selection. Commit puts the
 * edited text on the params and hands the bundle and selections to ShareSDk.
 */
package com.dorrevik.sharesdk.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrevik.sharesdk.PlatformParams;
import com.dorrevik.sharesdk.R;
import com.dorrevik.sharesdk.ShareSDk;
import com.dorrevik.sharesdk.api.CommonAuthStateAPi;
import com.dorrevik.sharesdk.utils.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ShareSDKCommonUI extends Activity implements View.OnClickListener{

	private View shareCommonPage = null;
	private TextView shareTitle = null;
	private EditText shareContent = null;
	private LinearLayout shareItemContanier = null;
	private TextView cancelShrareBtn = null;
	private TextView commitShareBtn = null;
	private int currentPosition = 0;
	/**
	 * All extras of the launching intent, including "position" and "share_object"; forwarded whole
	 * to the auth screen and to ShareSDk.
	 */
	private Bundle shareDatas = null;
	/**
	 * Each entry maps one item name to its index, in the order the platforms were selected.
	 */
	private ArrayList<Map<String, Integer>> selectedContainer = null;
	/**
	 * Icon waiting for an auth result, so onActivityResult can restyle it.
	 */
	private View authorityView = null;
	/**
	 * Position last passed to askShareAuthority, used when the auth screen returns without
	 * RESULT_OK.
	 */
	private int currentAuthPosition = -1;
	private static final int REQUST_CODE = 110;
	/**
	 * Two drawables per platform: index i*2 is the normal icon and i*2+1 the selected one, so
	 * platform 1 uses entries 2 and 3.
	 */
	private int[] shareState = {
		R.drawable.dorrevik_sharesdk_share_common_sina_weibo_n,
		R.drawable.dorrevik_sharesdk_share_common_sina_weibo_s,
		R.drawable.dorrevik_sharesdk_share_common_tencent_weibo_n,
		R.drawable.dorrevik_sharesdk_share_common_tencent_weibo_s,
		R.drawable.dorrevik_sharesdk_share_common_renren_n,
		R.drawable.dorrevik_sharesdk_share_common_renren_s
	};
	private String[] commonShareItems = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		shareCommonPage = LayoutInflater.from(getApplicationContext()).inflate(R.layout.dorrevik_sharesdk_share_common_layout, null);
		setContentView(shareCommonPage);
		// Defaults to 0, so the first platform is preselected when no "position" extra is given.
		currentPosition = getIntent().getIntExtra("position", 0);
		selectedContainer = new ArrayList<Map<String,Integer>>();
		commonShareItems = getResources().getStringArray(R.array.dorrevik_sharesdk_container_items);
		shareDatas = getIntent().getExtras();
		initialView();
	}
	
	
	
	private void initialView(){
		shareTitle = (TextView) shareCommonPage.findViewById(R.id.dorrevik_sharesdk_sharetitle);
		shareContent = (EditText) shareCommonPage.findViewById(R.id.dorrevik_sharesdk_sharecontent);
		shareItemContanier = (LinearLayout) shareCommonPage.findViewById(R.id.dorrevik_sharesdk_container);
		cancelShrareBtn = (TextView) shareCommonPage.findViewById(R.id.dorrevik_sharesdk_cancel_share);
		commitShareBtn= (TextView) shareCommonPage.findViewById(R.id.dorrevik_sharesdk_commit_share);
		// Runs after the views are looked up, because initalDatas writes into shareContent and
		// initialContainer adds to the container.
		initialContainer();
		initalDatas();
		cancelShrareBtn.setOnClickListener(this);
		commitShareBtn.setOnClickListener(this);
	}
	
	
	private void initalDatas(){
		PlatformParams params = (PlatformParams) shareDatas.getSerializable("share_object");
		// Null, empty or whitespace-only content leaves the field as the layout defines it.
		if(params.getShareContent() != null && ! params.getShareContent().trim().equals("")){
			shareContent.setText(params.getShareContent());
		}
	}
	
	private void initialContainer(){
		if(shareItemContanier != null){
			for (int i = 0; i < commonShareItems.length; i++) {
				ImageView item = new ImageView(getApplicationContext());
				// Only the icon at currentPosition starts selected and recorded; with position 1
				// it gets shareState[3] and the map {name1=1}.
				if(i == currentPosition){
					item.setBackgroundResource(shareState[i * 2 + 1]);
					Map<String, Integer> selectedItem = new HashMap<String, Integer>();
					selectedItem.put(commonShareItems[i], i);
					selectedContainer.add(selectedItem);
				} else {
					item.setBackgroundResource(shareState[i * 2]);
				}
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				params.setMargins(20, 0, 20, 0);
				item.setLayoutParams(params);
				// The item name is the tag; onClick and togglePlatform identify icons only by it.
				item.setTag(commonShareItems[i]);
				item.setClickable(true);
				item.setOnClickListener(this);
				shareItemContanier.addView(item, i);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// The icons are created in code without an id, so they fall through to the last branch.
		int id = v.getId();
		if (id == R.id.dorrevik_sharesdk_cancel_share) {
			ToastUtil.getInstance(getApplicationContext()).makeText(R.string.dorrevik_sharesdk_touch_cancel_share);
			onBackPressed();
		} else if (id == R.id.dorrevik_sharesdk_commit_share) {
			
			// Committing with nothing selected only shows a toast and keeps the screen open.
			if(selectedContainer.isEmpty()){
				ToastUtil.getInstance(getApplicationContext()).makeText(R.string.dorrevik_sharesdk_touch_commit_share_without_platforms);
			} else{
				share();
			}
		} else {
			String tag = (String) v.getTag();
			if(tag.equals(commonShareItems[0]) || tag.equals(commonShareItems[1])
				|| tag.equals(commonShareItems[2])){
				togglePlatform(v);
			}
		}
	}
	
	private void share(){
		PlatformParams params = (PlatformParams) shareDatas.getSerializable("share_object");
		params.setShareContent(shareContent.getText().toString());
		ShareSDk.retOverAllPlatformsInstance().platformShare(this, shareDatas, selectedContainer);
		// The screen closes right after the selections are handed to ShareSDk.
		finish();
	}
	

	private void togglePlatform(View v){
		String tag = (String) v.getTag();
		int position = -1;
		boolean shouldAsk = false;
		// Maps the tag back to a platform index from 0 to 2.
		if(tag.equals(commonShareItems[0])){
			position = 0;
		} else if(tag.equals(commonShareItems[1])){
			position = 1;
		} else if(tag.equals(commonShareItems[2])){
			position = 2;
		}
		
		if(position >= 0){
			
			// An entry already present is removed and the icon reset; shouldAsk stays false, so no
			// auth is requested on deselect.
			if(! selectedContainer.isEmpty()){
				boolean notSelected = true;
				int index = -1;
				for (int j = 0; j < selectedContainer.size(); j++) {
					if(selectedContainer.get(j).containsKey(commonShareItems[position])){
						index = j;
						notSelected = false;
						break;
					}
				}
				
				if(notSelected){
					Map<String, Integer> selectedItem = new HashMap<String, Integer>();
					selectedItem.put(commonShareItems[position], position);
					selectedContainer.add(selectedItem);
					v.setBackgroundResource(shareState[position * 2 + 1]);
					shouldAsk = true;
				} else{
					if(index >= 0){
						selectedContainer.remove(index);
						v.setBackgroundResource(shareState[position * 2]);
					}
				}
			} else{
				// With an empty list the icon is not restyled here; askShareAuthority sets the
				// selected drawable or opens the auth screen.
				Map<String, Integer> selectedItem = new HashMap<String, Integer>();
				selectedItem.put(commonShareItems[position], position);
				selectedContainer.add(selectedItem);
				shouldAsk = true;
			}	
		}
		askShareAuthority(shouldAsk, v, position);
	}
	
	private void askShareAuthority(boolean shouldAsk, View v, int position){
		// Stored before branching so onActivityResult still knows the position when the result
		// carries no extras.
		currentAuthPosition = position;
		if(shouldAsk){
			// An authorized platform is shown selected at once, with no auth screen.
			if(CommonAuthStateAPi.getInstance(this).isAuthed(position)){
				v.setBackgroundResource(shareState[position * 2 + 1]);
			} else{ 
				authorityView = v;
				askAuthority(position);
			}
		} else{
			v.setBackgroundResource(shareState[position * 2]);
		}
	}
	
	private void askAuthority(int position){
		Intent intent = new Intent(this, ShareSDkAuthUI.class);
		intent.putExtra("auth_position", position);
		// The auth screen also gets the share data so it has the same "share_object".
		intent.putExtra("just_ask_authority", false);
		intent.putExtras(shareDatas);
		startActivityForResult(intent, REQUST_CODE);
	}
	
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results for other request codes are ignored.
		if(REQUST_CODE == requestCode){
			if(Activity.RESULT_OK == resultCode){
				boolean isAuthorized = data.getBooleanExtra("just_ret_autority_result", false);
				int authPos = data.getIntExtra("auth_position", -1);
				if(isAuthorized){
					// A granted auth keeps the selection added in togglePlatform and shows the
					// selected icon.
					authorityView.setBackgroundResource(shareState[authPos * 2 + 1]);
				} else{
					removeKey(authPos);
					authorityView.setBackgroundResource(shareState[authPos * 2]);
				}
			} else{
				// Any non-OK result, such as backing out of the auth screen, drops the selection
				// and resets the icon.
				removeKey(currentAuthPosition);
				authorityView.setBackgroundResource(shareState[currentAuthPosition * 2]);
			}
		}
	
	}
	
	private void removeKey(int position){
		
		// Removes the first entry keyed by the item name at position; togglePlatform adds a name
		// only when it is absent, so there is at most one, and nothing happens if none is found.
		if(! selectedContainer.isEmpty()){
			int index = -1;
			for (int i = 0; i < selectedContainer.size(); i++) {
				if(selectedContainer.get(i).containsKey(commonShareItems[position])){
					index = i;
					break;
				}
			}
		
			if(index >= 0){
				selectedContainer.remove(index);
			}
		} 
	}
}
