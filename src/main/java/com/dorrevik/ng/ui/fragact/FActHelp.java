/*
 * Shows the fixed coin help text in the shared help layout, with an up button.
 */
package com.dorrevik.ng.ui.fragact;

import android.os.Bundle;
import android.widget.TextView;

import com.dorrevik.ng.R;

/**
 * Help page of the tasks tab: how coins are earned and spent.
 */
public class FActHelp extends FActBase {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// act_help is also used by FActHelpSignin; only the title and the text differ.
		setContentView(getLayoutInflater().inflate(R.layout.act_help, null));
		displayTitle(R.string.help_title);
		displayHomeUp(true);
		((TextView) findViewById(R.id.tv_help_content)).setText(R.string.help_content);
	}
}
