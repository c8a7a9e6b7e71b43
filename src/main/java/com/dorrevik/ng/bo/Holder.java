/*
 * View holder bundling one list row's widgets, plus four consecutive int constants that serve as
 * keys for tagged values.
 */
package com.dorrevik.ng.bo;

import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

public class Holder {
	public static final int HOLDER_TAG_URL = 0x02000000;
	public static final int HOLDER_TAG_ICON = 0x02000001;
	public static final int HOLDER_TAG_NAME = 0x02000002;
	public static final int HOLDER_TAG_ID = 0x02000003;
	
	public TextView name;
	public TextView desc;
	public TextView extra;
	public Button dload;
	public NetworkImageView icon;
	public CheckBox isFav;
}
