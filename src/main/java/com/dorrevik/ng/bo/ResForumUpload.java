/*
 * Upload response: string status code, message and per-file results with urls, original and
 * destination sizes, and hashes.
 */
package com.dorrevik.ng.bo;

public class ResForumUpload {
	public String statusCode;
	public String message;
	public FileList[] fileList;

	public static class FileList {
		public String iconUrls[];
		public String url;
		public long destFileSize;
		public long oriFileSize;
		public String md5;
		public String sha1;
		public String fileName;
	}
}
