/*
 * Receives a reminder that has passed NotifyService's filtering.
 */
package com.dorrevik.ng.notifymsg;

import com.dorrevik.ng.bo.ResRemind;

public interface RemindListener {
	public void onRemind(ResRemind.RemindInfo info);
}
