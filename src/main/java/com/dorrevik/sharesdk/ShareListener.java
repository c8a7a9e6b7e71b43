package com.dorrevik.sharesdk;

/**
 * @ClassName: ShareListener
 * @Description: 分享结果
 */
public interface ShareListener {

	//检测是否分享成功
	void onShareCompletedListerner(boolean isCompleted);
	
}
