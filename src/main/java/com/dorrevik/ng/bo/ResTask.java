/*
 * Response listing tasks with category, reward money, a completion flag and an action type.
 */
package com.dorrevik.ng.bo;

import com.dorrevik.ng.types.ActionType;

public class ResTask extends BaseBo {
	public TaskInfo[] data;

	public static class TaskInfo {
		public int category;
		public int money;
		public boolean isCompletion;
		public String name;
		public int id;
		public ActionType type;
		public String channel;
		public String desc;

		/**
		 * Joins the fields with "--"; type must be non-null, because its getValue() is called
		 * directly.
		 */
		@Override
		public String toString() {
			return "category="+category+"--money="+money+"--isCompletion="+isCompletion+"--name="+name+"--id="+id+"--type="+type.getValue()+"--channel="+channel+"--desc="+desc;
		}
	}
}
