/*
 * Runs one download on a background thread. It resumes or restarts the file at task.savePath,
 * fetches task.url over HTTP with a Range header when part of the file exists, and appends the
 * body while polling the download database for pause or delete. run does its work only when the
 * constructor's registration with DownloadQueue was accepted. In that case it always finishes by
 * calling onThreadFinished and sending a handler message with what 1. Progress and speed go to
 * DownloadDb about once a second, and retries after read failures wait twice as long each time.
 */
package com.dorrevik.ng.download;

import android.content.Context;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Process;
import android.text.TextUtils;

import com.dorrevik.ng.DLApp;
import com.dorrevik.ng.download.DownloadInfo.DownloadStatus;
import com.dorrevik.ng.util.CacheTimeUtil;
import com.dorrevik.ng.util.DeviceInfo;
import com.dorrevik.ng.util.NetworkUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * 启动下载的线程
 * 
 */
public final class DownloadThread extends Thread {
	private Handler handler;
	private DownloadInfo task;
	private DownloadQueue queue;
	/**
	 * Byte count and timestamp at the last speed sample. lastSpeedTime starts at 0, so the first
	 * sample after the thread starts always passes the one-second check.
	 */
	private long lastSpeedTime = 0, lastSpeedBytes = 0;
	/**
	 * Thrown for failures that are worth retrying: a read error, or a stream that ends before the
	 * known size. run catches it, sleeps and sends the request again.
	 */
	private final class DownloadException extends Exception {

		public DownloadException(String msg) {
			super(msg);
		}
	}

	/** 超时时间(单位：毫秒) */
	private static final int TIME_OUT = 20000;
	/** 该变量由线程队列管理，用于判断当前线程是否可以运行 */
	private boolean accepted = false;

	/**
	 * 构造函数
	 * 
	 * @param task 下载任务对象
	 * @param handler 回调用的Handler对象
	 */
	public DownloadThread(DownloadInfo task, Handler handler, DownloadQueue queue) {
		this.task = task;
		this.handler = handler;
		this.queue = queue;
		// A task whose URL is already running is rejected here. run then returns without touching
		// the network or sending any message.
		this.accepted = queue.addRunning(task);
		// 记录任务开始时间
		task.startTime = System.currentTimeMillis();
	}

	@SuppressWarnings("deprecation")
	@Override
	public final void run() {
		super.run();

		// 设置线程的优先级
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

		// 只有下载线程被队列接受，运行
		if (accepted) {
			queue.onThreadStarted();
			HttpClient client = null;
			PowerManager powerManager = (PowerManager) DLApp.instance.getApplicationContext().getSystemService(Context.POWER_SERVICE);
			PowerManager.WakeLock wakeLock = null;
			try {
				// A partial wake lock keeps the CPU running during the transfer. It is released in
				// the finally block.
				wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DownLoadThread");
				wakeLock.acquire();
				
				HttpParams params = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(params, TIME_OUT);
				HttpConnectionParams.setSoTimeout(params, TIME_OUT);

				String useragent = DeviceInfo.getUserAgent();

				if (!TextUtils.isEmpty(useragent)) {
					HttpProtocolParams.setUserAgent(params, useragent);

				}
				SchemeRegistry registry = new SchemeRegistry();
				registry.register(new Scheme("http", PlainSocketFactory
						.getSocketFactory(), 80));
				registry.register(new Scheme("https", SSLSocketFactory
						.getSocketFactory(), 443));
				ClientConnectionManager manager = new ThreadSafeClientConnManager(
						params, registry);
				client = new DefaultHttpClient(manager, params);

				// Retry wait in milliseconds, doubled after each DownloadException: 1000, 2000,
				// 4000 and so on, with no cap on the number of attempts.
				long millis = 1000l;
				do {
					HttpGet get = new HttpGet(task.url);
					try {
	
						if (!TextUtils.isEmpty(task.savePath)) {
							File file = new File(task.savePath);
							// 判断文件是否存在，如果存在判断文件是否已经下载完成
							if(file.exists()){
								long filelength = file.length();
								// A file that is empty or longer than the known size cannot be
								// resumed. With size 5000, a 6000-byte file is deleted and the
								// download starts again at byte 0.
								if(0 == filelength || (0 < task.size && filelength > task.size)){
									// 文件为空或已经损坏 
									// 此时，需要将文件删除，重新下载
									// 文件删除后，文件流将置为空，继续执行下面逻辑时会重新创建文件流
									task.length = 0;
									task.loaded = false;
									file.delete();
								}else{
									// 说明该文件已经存在，且下载未完成 
									try {
										// Opens the file in append mode so new bytes continue
										// after the existing ones, and records its length as the
										// resume offset.
										task.output = new FileOutputStream(task.savePath, true);
										task.length = filelength;
										lastSpeedBytes = task.length;
										task.loaded = true;
									} catch (FileNotFoundException e) {
										task.status = DownloadStatus.ERROR;
									}
									
								}
								
							}else{
								// No file on disk means any stored progress is stale, so it is
								// reset to zero in the database as well.
								task.length = 0;
								task.loaded = false;
								task.speed = 0;
								lastSpeedBytes = 0;
								// 清除下载表中的进度数据 
								DownloadDb.updateProgress(task.url,task.length,task.speed);
							}
						}
						
						if (task.loaded) {
							// With 1000 bytes already on disk, this asks for "bytes=1000-", the
							// rest of the file.
							get.addHeader("Range","bytes=" + task.length + "-");
						}
						
						// 文件大小等于已下载大小时，认为文件已经下载完成
						if(task.size > 0 && task.size == task.length){
							task.status = DownloadStatus.LOADED;
							
						}else{
							
							// 判断网络状态以及网络是否为wifi
							checkNetwork();
							byte[] buffer = new byte[4096];
							HttpResponse response = client.execute(get);
							int statusCode = response.getStatusLine().getStatusCode();
							// A fresh download expects 200 and a resumed one expects 206. Any
							// other combination falls through to the branches below.
							if ((!task.loaded && statusCode == HttpStatus.SC_OK) || (task.loaded && statusCode == HttpStatus.SC_PARTIAL_CONTENT)) {
								task.status = DownloadStatus.LOADING;
								DownloadDb.setState(task.url, task.status.getData());
								long total = 0;
								if (task.loaded) {
									// 加上已经读到文件中的总字节数
									total = task.length + response.getEntity().getContentLength();
								} else {
									total = response.getEntity().getContentLength();
								}
								// 文件总大小变化时更新数据库（分块传输时长度未知，为-1，不更新）
								if(response.getEntity().getContentLength() >= 0 && total !=0 && total != task.size){
									task.size = total;
									DownloadDb.update(task);
								}
								
								InputStream input = response.getEntity().getContent();
								DownloadInfo dbInfo = null;
								int read = -1;
								while (true) {
									// 检测任务是否已经被删除或暂停
									dbInfo = DownloadDb.queryByUrl(task.url);
									if(dbInfo == null){
										// 说明此时数据库中无该下载记录
										task.status = DownloadStatus.DELETE;
										File file = new File(task.savePath);
										if(file.exists())
											file.delete(); //删除已下载的文件
									}else{
										task.url = dbInfo.url;
										
										task.size = dbInfo.size;
										task.icon = dbInfo.icon;
										task.name = dbInfo.name;
										task.savePath = dbInfo.savePath;
										task.status = dbInfo.status;
									}

									// stopTask marks the task and removes it from the queue's
									// maps. The break leaves the read loop, and the status stays
									// PAUSE or DELETE for the finally block.
									synchronized (task) {
										if (task.status == DownloadStatus.PAUSE) {
											queue.stopTask(task.url,false);
											break;
										}
										if (task.status == DownloadStatus.DELETE) {
											queue.stopTask(task.url,true);
											break;
										}

									}
									
									// Checked on every chunk, so losing the network, or leaving
									// Wi-Fi while Wi-Fi-only is set, pauses the download
									// mid-stream through InstallException.
									checkNetwork();
									
									try {
										read = input.read(buffer);
									} catch (IOException e) {
										DownloadDb.updateProgress(task.url,task.length,0);
										// Progress is saved first, so the retry resumes from the
										// bytes already written.
										throw new DownloadException(e.getMessage());
									}

									if (read == -1) {
										// 更新文件读完后，文件的大小 
										DownloadDb.updateProgress(task.url,task.length,0);	
										// 文件大小未知时，读完即下载完成
										boolean complete = task.size <= 0 || task.length == task.size;
										if (!complete) {
											throw new DownloadException("the file is not read completed, current:" + task.length + ", filesize: " + task.size);
										}
										break;
									}

									try {
										if (task.output == null) {
											task.output = new FileOutputStream(
													task.savePath, true);
										}
										
										task.output.write(buffer, 0, read);
									} catch (IOException e) {
										// Write failures are rethrown as IOException, not
										// DownloadException, so they end the task with ERROR
										// instead of retrying.
										throw new IOException("can't write data to destination " + e.toString());
									}

									// 已写入文件的字节数增加
									task.length += read;
									
									/**
									 * 更新下载速度到数据库中
									 */
									long currentSpeedTime = System.currentTimeMillis();
									long interval = currentSpeedTime - lastSpeedTime;
									if(interval >= 1000l){
										// Bytes per second over the interval: 50000 new bytes in
										// 2000 ms gives 25000.
										long currentSpeedBytes = (task.length - lastSpeedBytes) * 1000 / interval;
										
										if(task.speed == 0)
											task.speed = currentSpeedBytes;
										else
											task.speed = (task.speed * 3 + currentSpeedBytes) / 4;
										
										DownloadDb.updateProgress(task.url,task.length,task.speed);
										
										lastSpeedTime = currentSpeedTime;
										lastSpeedBytes = task.length;
									}
									
								}

								break;

							} else if(task.loaded && statusCode == HttpStatus.SC_OK){
								// The server ignored the Range header and sent the whole file.
								// HttpResponseException is an IOException, so the catch below
								// marks the task ERROR without retrying.
								task.status = DownloadStatus.ERROR;
								// 服务器不支持断点续传：删除已下载的部分，下次从头下载
								closeStream(task);
								new File(task.savePath).delete();
								task.length = 0;
								throw new HttpResponseException(statusCode,"restart donwload response code error " + statusCode);
								
							} else {
								// Any other status code is sent to the handler with what 4 and
								// ends the task as ERROR.
								this.handler.obtainMessage(4, statusCode).sendToTarget();
								task.status = DownloadStatus.ERROR;
								throw new InstallException(DownloadStatus.ERROR, "stop request");
							}
						}
					} catch (DownloadException e) {
						e.printStackTrace();
						closeStream(task);
						get.abort();
						try {
							sleep(millis);
							millis += 1L * millis;
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						// Only DownloadException repeats the request. Every other outcome reaches
						// the break below.
						continue;
					} catch (IOException e) {
						e.printStackTrace();
						task.status = DownloadStatus.ERROR;
					} catch (InstallException e) {
						e.printStackTrace();
						// checkNetwork throws with PAUSE, so a network loss ends the thread as
						// paused rather than failed.
						task.status = e.status;
					}
					break;
				} while (true);

			}  finally {
				try {
					if (client != null)
						client.getConnectionManager().shutdown();
				} catch (Exception e) {
				}
				
				// Any status other than PAUSE, ERROR or DELETE, such as LOADING after a full read,
				// is reported as LOADED.
				if (task.status != DownloadStatus.PAUSE
						&& task.status != DownloadStatus.ERROR
						&& task.status != DownloadStatus.DELETE)
					task.status = DownloadStatus.LOADED;

				// Frees the queue slot before the message is sent, so the slot is already free
				// when the handler receives what 1.
				queue.onThreadFinished(task.url);
				handler.obtainMessage(1, task).sendToTarget();
				closeStream(task);
				if (wakeLock != null)
					wakeLock.release();
			}

		}
	}

	/**
	 * Flushes, closes and clears the task's stream, so the next attempt opens a fresh append
	 * stream. Close errors are ignored.
	 */
	private static void closeStream(DownloadInfo task) {
		if (task.output != null) {
			try {
				task.output.flush();
				task.output.close();
				task.output = null;
			} catch (IOException e) {
			}
		}
	}

	/**
	 * 判断网络状态以及网络是否为wifi
	 * @throws InstallException 
	 */
	private void checkNetwork() throws InstallException{
		// 判断网络状态是否可用
		if(!NetworkUtil.isNetworkAvailable(DLApp.instance.getApplicationContext())){
			// Removing the task from the queue maps before throwing means canStart no longer sees
			// the URL as queued.
			queue.stopTask(task.url, false);
			/** 网络不可用，将该任务状态设置为PAUSE状态 */
			throw new InstallException(DownloadStatus.PAUSE, "download pause, network is not available!");
		}
		
		// 判断网络安装设置如果仅允许使用Wi-Fi而当前不是Wi-Fi，则直接将任务设置为PAUSE状态 
		boolean downloadInWifi = CacheTimeUtil.getBoolean("SETTINGS_DOWNLOAD_GAME_IN_WIFI",false);
		if(downloadInWifi && !NetworkUtil.isWifiConnected(DLApp.instance.getApplicationContext())){
			queue.stopTask(task.url, false);
			/** Wi-Fi不可用，将该任务状态设置为PAUSE状态 */
			throw new InstallException(DownloadStatus.PAUSE, "download pause, Wi-Fi is not available!");
		}
	}
}
