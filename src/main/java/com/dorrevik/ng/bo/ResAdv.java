/*
 * Response listing advertisement entries, each with a sort value, title, picture url, content and
 * a typed reference id.
 */
package com.dorrevik.ng.bo;

import com.dorrevik.ng.types.TopicType;

public class ResAdv extends BaseBo {

	public ADInfo[] data;

	public static class ADInfo {
		public int sort;
		public String title;// 广告标题
		public String pic;// 图片Url地址
		public String content;
		public TopicType dataType;
		public int refId;
	}

}
