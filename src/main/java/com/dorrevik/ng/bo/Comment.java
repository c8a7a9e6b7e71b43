/*
 * Comment node with author, content and counters, plus a list of reply comments of the same type,
 * so comments form a tree.
 */
package com.dorrevik.ng.bo;

import java.util.ArrayList;

public class Comment {

	public int id;
	public int pid;
	public String author;
	public String datetime;
	public String content;
	public String device;
	public String from;
	public int favCount;
	public int repCount;

	public ArrayList<Comment> mReplyDetail;

	public Comment() {

	}

	/**
	 * Stores the given reply list reference itself as mReplyDetail; passing null leaves the
	 * comment with no reply list.
	 */
	public Comment(int id, int pid, String author, String datetime,
			String content, String device, String from, int favCount,
			int repCount, ArrayList<Comment> replyDetails) {
		super();
		this.id = id;
		this.pid = pid;
		this.author = author;
		this.datetime = datetime;
		this.content = content;
		this.device = device;
		this.from = from;
		this.favCount = favCount;
		this.repCount = repCount;
		this.mReplyDetail = replyDetails;
	}

}
