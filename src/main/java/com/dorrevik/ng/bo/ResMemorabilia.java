/*
 * Response listing event entries, each tied to an app with a display name, info text, type, time
 * and target OS list.
 */
package com.dorrevik.ng.bo;

import com.dorrevik.ng.types.MobileOs;

public class ResMemorabilia extends BaseBo {
	public MemorabiliaInfo[] data;

	public static class MemorabiliaInfo {
		public AppInfo channel;
		public String showName;
		public String info;
		public int type;
		public String activityTime;
		public MobileOs[] osCategorys;
	}
}
