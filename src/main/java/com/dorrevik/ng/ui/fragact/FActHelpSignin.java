/*
 * Shows the sign-in help text in the shared help layout and adds the three reward amounts from
 * ApiDispatcher.signInfo when that object is set.
 */
package com.dorrevik.ng.ui.fragact;

import android.os.Bundle;
import android.widget.TextView;

import com.dorrevik.ng.R;
import com.dorrevik.ng.api.ApiDispatcher;

/**
 * Help page of the daily sign-in, with the rewards once the sign-in info has been loaded.
 */
public class FActHelpSignin extends FActBase {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutInflater().inflate(R.layout.act_help, null));
		displayTitle(R.string.help_signin_title);
		displayHomeUp(true);
		String text = getString(R.string.help_signin_content);
		// While signInfo is null only the base text shows, with no amounts; the page does not wait
		// for it or request it.
		if (ApiDispatcher.signInfo != null) {
			text += getString(R.string.help_signin_reward, ApiDispatcher.signInfo.dailySinginMoney,
					ApiDispatcher.signInfo.continue7SiginMoney, ApiDispatcher.signInfo.continue30SiginMoney);
		}
		((TextView) findViewById(R.id.tv_help_content)).setText(text);
	}
}
