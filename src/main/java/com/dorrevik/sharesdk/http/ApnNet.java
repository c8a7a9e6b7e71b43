/*
 * Holds the lower-case access point names that ApnUtil.getApnType results are compared with.
 */
package com.dorrevik.sharesdk.http;

/**
 * The WAP access point names that need a proxy (see HttpWrapper.checkProxy).
 */
public class ApnNet {
	public static final String CMWAP = "cmwap";
	public static final String UNIWAP = "uniwap";
	public static final String GWAP_3 = "3gwap";
	public static final String CTWAP = "ctwap";
}
