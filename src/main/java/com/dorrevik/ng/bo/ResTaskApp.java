/*
 * Response listing app-linked tasks that sort with unfinished ones first.
 */
package com.dorrevik.ng.bo;

import com.dorrevik.ng.types.ActionType;

public class ResTaskApp extends BaseBo {
	public TaskAppInfo[] data;

	public static class TaskAppInfo implements Comparable<TaskAppInfo> {
		public ActionType category;
		public int money;
		public boolean isCompletion;
		public String name;
		public int id;
		public int type;
		public AppInfo channel;
		public String desc;

		/**
		 * Maps isCompletion to 0 or 1 and subtracts: unfinished against finished gives 0 - 1 = -1,
		 * so unfinished sorts ahead, and equal flags give 0.
		 */
		@Override
		public int compareTo(TaskAppInfo another) {
			return (isCompletion ? 1 : 0) - (another.isCompletion ? 1 : 0);
		}
	}
}
