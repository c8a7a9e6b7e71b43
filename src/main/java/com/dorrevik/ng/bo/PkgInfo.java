/*
 * Serializable package release record: game ids, publish date, size, version code and name as
 * strings, and a download url.
 */
package com.dorrevik.ng.bo;

import java.io.Serializable;

public class PkgInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	public int id;
	public String gameId;
	public String gameName;
	public String publishDate;
	public String packageName;
	public String memo;
	public String fileSize;
	public String versionCode;
	public String versionName;
	public String url;
}
