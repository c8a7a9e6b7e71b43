/*
 * Response holding comment records whose subComments arrays contain further CommentInfo entries,
 * so replies can nest to any depth.
 */
package com.dorrevik.ng.bo;

public class ResComment extends BaseBo {
	public CommentInfo[] data;

	public static class CommentInfo {
		public long id;
		public String title;
		public String comment;
		public String publishDate;
		public int floor;
		public long parentId;
		public int goodRat;
		public int subCnt;
		public String icon;
		public String dataType;
		public String createdBy;
		public String device;
		public String source;
		public String avatarUrl;
		public CommentInfo[] subComments;
		public int stars;
	}
}
