/*
 * Upload settings response holding string parameters, with ONELIMITSIZE kept as a long.
 */
package com.dorrevik.ng.bo;

public class ResUploadInfo {
	public String ClZ;
	public String RESP;
	public String RS;
	public String RSV;
	public String EXTSOURCE;
	public long ONELIMITSIZE;
	public String VERCODE;
	public String WM;
	public String TIMESTAMP;
	public String EXPANDS;
	public String LIMITSIZE;
}
