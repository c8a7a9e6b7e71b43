/*
 * Plain data holder for one article, whose public fields are filled by name.
 */
package com.dorrevik.ng.bo;

import java.io.Serializable;

/**
 * One news or strategy article; ResNewsList carries an array of them and ResNewsDetail one.
 * The fields are declared here, not in a superclass, because ReflectAdapter reads title,
 * content and createdDate with getDeclaredField.
 */
public class NewsInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	public int id;
	public String title;
	public String content;
	public String createdDate;
	public String source;
	public int channelId;
	/** the article's category; its id is an ArticleCategory value */
	public Category category;

	/**
	 * Serializable because NewsInfo holds one; a non-serializable type here would make writing an
	 * article throw NotSerializableException.
	 */
	public static class Category implements Serializable {

		private static final long serialVersionUID = 1L;
		public int id;
		public String name;
	}
}
