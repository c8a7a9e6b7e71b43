/*
 * Response listing serializable summary entries, each with an id, name, picture, channel count and
 * description.
 */
package com.dorrevik.ng.bo;

import java.io.Serializable;

public class ResSummary extends BaseBo {
	public SummaryInfo[] data;

	public static class SummaryInfo implements Serializable {
		
		private static final long serialVersionUID = 1L;
		public int id;
		public String name;
		public String pic;
		public int channelCnt;
		public String description;
	}
}
