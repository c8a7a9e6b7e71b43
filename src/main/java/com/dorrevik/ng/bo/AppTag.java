/*
 * Serializable tag entry with an id, a name and a channel count string.
 */
package com.dorrevik.ng.bo;

import java.io.Serializable;

public class AppTag implements Serializable {
	private static final long serialVersionUID = 1L;
	public String id;
	public String channelCnt;
	public String name;
}
