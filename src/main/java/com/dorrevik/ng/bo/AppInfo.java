/*
 * Serializable app description holding packages, tags, snapshots, pricing and server status, and
 * ordered by its initial field.
 */
package com.dorrevik.ng.bo;

import com.dorrevik.ng.types.PriceModel;
import com.dorrevik.ng.types.MobileOs;
import com.dorrevik.ng.types.ServerStatus;

import java.io.Serializable;

public class AppInfo implements Serializable, Comparable<AppInfo> {
	private static final long serialVersionUID = 1L;
	public int id;
	public String name;
	public String abbr;
	public String slogan;
	public String description;
	public String pinyin;
	public String initial;

	public String score;

	public String lastUpdateDate;

	public PkgInfo[] pkgs;
	public PriceModel payType;
	public ServerStatus operationStatus;
	public String operationKeyWord;
	public String hdIcon;
	public AppTag[] tags;
	public String[] snapshots;
	public boolean hasItem;
	public String hotCnt;
	public MobileOs[] osCategorys;
	public String csInfo;
	public String csPhone;
	public int forumId;

	/**
	 * Compares initial without regard to case, so "b" against "A" is positive and "A" sorts first;
	 * both objects need a non-null initial, or compareToIgnoreCase throws NullPointerException.
	 */
	public int compareTo(AppInfo another) {
		return initial.compareToIgnoreCase(another.initial);
	}

}
