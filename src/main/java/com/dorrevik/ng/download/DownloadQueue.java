/*
 * Tracks download tasks by URL in two insertion-ordered maps, one for waiting tasks and one for
 * running tasks, and counts live download threads. A thread registers itself with addRunning,
 * raises the count with onThreadStarted and releases both with onThreadFinished. dequeue hands out
 * the oldest waiting task, and stopTask marks a task paused or deleted and drops it from both
 * maps. Every map access goes through the one ReentrantLock, so these calls may come from
 * different threads.
 */
package com.dorrevik.ng.download;

import android.text.TextUtils;

import com.dorrevik.ng.download.DownloadInfo.DownloadStatus;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 用于管理下载队列中的队列
 */
public final class DownloadQueue {
	/** 等待中的任务 */
	private LinkedHashMap<String, DownloadInfo> waitingTasks;
	/** 同时下载的应用数量 */
	private AtomicInteger activeCount;
	/** 保证操作的线程安全 */
	private ReentrantLock lock;
	
	/** 下载中的任务 */
	private LinkedHashMap<String, DownloadInfo> runningTasks;

	public DownloadQueue(){
		activeCount = new AtomicInteger();
		lock = new ReentrantLock();
		waitingTasks = new LinkedHashMap<String, DownloadInfo>();
		runningTasks = new LinkedHashMap<String, DownloadInfo>();
	}
	
	/**
	 * Null jobs, jobs with an empty URL and URLs that are already waiting are ignored, so the
	 * first job stored for a URL keeps its place in the order.
	 */
	protected final void enqueue(DownloadInfo job) {
		lock.lock();
		try {
			if (job != null && !TextUtils.isEmpty(job.url)
					&& !waitingTasks.containsKey(job.url)) {
				// 将任务放到等待队列中
				job.status = DownloadStatus.WAITING;
				waitingTasks.put(job.url, job);
			}
		} finally {
			lock.unlock();
		}
	}

	// 从等待队列中移除指定任务，并取出下一个等待的任务
	protected final DownloadInfo dequeue(String url) {
		DownloadInfo ret = null;
		lock.lock();

		try {
			if (!TextUtils.isEmpty(url)) {
				waitingTasks.remove(url);
			}

			// Takes the oldest waiting task, because LinkedHashMap iterates in insertion order.
			// With nothing waiting, the loop never runs, key stays null and the method returns
			// null.
			String key = null;
			Set<Entry<String, DownloadInfo>> sets = waitingTasks.entrySet();
			for (Iterator<Entry<String, DownloadInfo>> iter = sets.iterator(); iter
					.hasNext();) {
				Entry<String, DownloadInfo> entry = iter.next();
				key = entry.getKey();
				ret = entry.getValue();
				break;
			}

			waitingTasks.remove(key);
		} finally {
			lock.unlock();
		}
		return ret;
	}

	/**
	 * 将下载任务添加到下载的队列中
	 * 
	 * @param job 下载任务
	 * @return 是否可以开始下载
	 */
	protected final boolean addRunning(DownloadInfo job) {
		lock.lock();
		try {
			// 检测传过来的下载任务是否有效
			// 检测任务队列中是否含有该任务
			if (job != null && !runningTasks.containsKey(job.url)) {
				// Keyed by URL, so a second thread for the same URL gets false, and its run method
				// then does nothing.
				runningTasks.put(job.url, job);
				return true;
			}
		} finally {
			lock.unlock();
		}
		return false;
	}
	
	/** 线程开始执行时，自动加一 */
	protected final void onThreadStarted() {
		lock.lock();
		try {
			activeCount.incrementAndGet();
		} catch (Exception e) {
		} finally {
			lock.unlock();
		}
	}

	/** 当线程停止运行时，用于释放下载中的任务所占用的资源 */
	protected final void onThreadFinished(String url) {
		lock.lock();
		try {
			runningTasks.remove(url);
			// Must pair with exactly one onThreadStarted. stopTask removes the map entry but
			// leaves the count alone, so only this call frees a slot.
			activeCount.decrementAndGet();
		} finally {
			lock.unlock();
		}
	}

	/** 根据条件判断当前线程是否可以正常运行 */
	protected final boolean canStart(String url) {
		// Allows at most three active threads. A URL that is already waiting or running is refused
		// even when a slot is free.
		return activeCount.get() < 3 && !isQueued(url);
	}

	private boolean isQueued(String url) {
		lock.lock();
		try {
			return runningTasks.containsKey(url) || waitingTasks.containsKey(url);
		} finally {
			lock.unlock();
		}
	}
	

	/**
	 * 查看当前下载等待队列中是否含有指定的任务
	 * 
	 * @param url 下载任务的URL
	 * @return 是否在等待队列中
	 */
	final boolean isWaiting(String url) {
		lock.lock();
		try {
			return waitingTasks.containsKey(url);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * 判断指定的下载任务是否正在下载中
	 * 
	 * @param url 下载任务的URL
	 * @return 是否在下载队列中
	 */
	final boolean isRunning(String url) {
		lock.lock();
		try {
			return runningTasks.containsKey(url);
		} finally {
			lock.unlock();
		}
	}

	
	/**
	 * 结束指定URL的下载任务<br>
	 * 此种结束由用户引起，会更新任务的状态为{@link DownloadStatus#PAUSE}或{@link DownloadStatus#DELETE}
	 * 并从当前的下载队列中移除
	 * @param url 下载任务的URL
	 * @param remove 任务是否删除
	 */
	final void stopTask(String url, boolean remove) {
		// The two branches differ only in the status written. The status is set on the stored
		// DownloadInfo objects before they are removed from both maps, and a blank URL changes
		// nothing.
		if (remove) {
			lock.lock();
			try {
				if (!TextUtils.isEmpty(url)) {
					if (waitingTasks.containsKey(url)) {
						waitingTasks.get(url).status = DownloadStatus.DELETE;
					}
					if (runningTasks.containsKey(url)) {
						runningTasks.get(url).status = DownloadStatus.DELETE;
					}
					runningTasks.remove(url);
					waitingTasks.remove(url);
				}

			} finally {
				lock.unlock();
			}
		} else {
			lock.lock();
			try {
				if (!TextUtils.isEmpty(url)) {
					if (waitingTasks.containsKey(url)) {
						waitingTasks.get(url).status = DownloadStatus.PAUSE;
					}
					if (runningTasks.containsKey(url)) {
						runningTasks.get(url).status = DownloadStatus.PAUSE;
					}
					runningTasks.remove(url);
					waitingTasks.remove(url);
				}

			} finally {
				lock.unlock();
			}

		}
	}
}
