/*
 * Turns stored push messages into AlarmManager alarms that start NotifyService, covering roughly
 * the next two hours. A content observer on the push-message URI reloads installed and favorite
 * ids in the background, stores them with setIds and reschedules, so scheduleAlarms only queries
 * messages for those ids; until the first change, ids stays null. Looping messages get one alarm
 * per interval occurrence in the window. Single messages get one alarm, and some kinds are first
 * moved into the 10:00 to 22:00 band and saved back to the store.
 */
package com.dorrevik.ng.notifymsg;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.AsyncTask;

import com.dorrevik.ng.bo.ResRemind;
import com.dorrevik.ng.providers.DataProvider;
import com.dorrevik.ng.providers.DorrevikDatabase;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public final class RemindScheduler {

	private DorrevikDatabase remindStore;

	private AlarmManager alarmManager;

	private Context context;

	private int[] ids = null;

	private SimpleDateFormat dateFormat;

	/*
	 * ids 用于过滤 push 消息
	 */

	private RemindScheduler(Context context) {
		dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		this.context = context;
		alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		context.getContentResolver().registerContentObserver(DataProvider.pushMsgUri, true,
				new ContentObserver(null) {

					@Override
					public void onChange(boolean selfChange) {
						new AsyncTask<Void, Void, int[]>() {

							@Override
							protected final int[] doInBackground(Void[] params) {
								DorrevikDatabase db = DorrevikDatabase.getInstance(context);
								int[] favoriteIds = db.getFavoriteIds();
								int[] installIds = db.getInstallIds();
								// Installed ids come first, then favorites; an id in both lists
								// appears twice.
								int[] mergedIds = new int[installIds.length + favoriteIds.length];
								System.arraycopy(installIds, 0, mergedIds, 0, installIds.length);
								System.arraycopy(favoriteIds, 0, mergedIds, installIds.length, favoriteIds.length);
								return mergedIds;
							}

							@Override
							protected final void onPostExecute(int[] result) {
								setIds(result);
								scheduleAlarms();
							}

						}.execute();
					}

				});

		remindStore = DorrevikDatabase.getInstance(context);
	}

	private static RemindScheduler instance;

	/**
	 * The first caller's context is kept for the process lifetime, and only that construction
	 * registers the observer.
	 */
	public static RemindScheduler getInstance(Context context) {
		if (instance == null) {
			instance = new RemindScheduler(context);
		}
		return instance;
	}

	public final void scheduleAlarms() {
		ArrayList<ResRemind.RemindInfo> pushMsg = remindStore.queryPushMessages(ids);
		if (pushMsg != null) {
			long currentTime = System.currentTimeMillis();
			int msgCount = pushMsg.size();
			ResRemind.RemindInfo msg = null;
			for (int i = 0; i < msgCount; i++) {
				msg = pushMsg.get(i);
				if (msg.isLoop == 1) {
					// interval is in minutes, and first and last are the occurrence indices
					// between now and now plus 7200000 ms (two hours). Example: start 95 minutes
					// ago, interval 30 gives first = ceil(95/30) = 4 and last = floor(215/30) = 7,
					// so alarms at start + 120, 150, 180 and 210 minutes.
					long first = (long) Math.ceil((currentTime - parseTime(msg.startDate))
							/ (Double.parseDouble(msg.interval) * 60 * 1000));
					long last = (long) Math.floor((currentTime + 7200000L
							- parseTime(msg.startDate))
							/ (Double.parseDouble(msg.interval) * 60 * 1000));
					if (last >= first) {
						int n = (int) (last - first);
						for (int j = 0; j <= n; j++) {
							Intent intent = new Intent(context, NotifyService.class);
							// 每次提醒的action不同，使各个PendingIntent互不覆盖
							intent.setAction(String.valueOf(first + j));
							intent.putExtra("EXTRA_DATA", msg);
							// All occurrences share request code msg.id, so only the differing
							// action keeps them apart; FLAG_UPDATE_CURRENT refreshes the extras of
							// a matching PendingIntent instead of making a new one.
							PendingIntent pendingIntent = PendingIntent.getService(context, msg.id, intent,
									PendingIntent.FLAG_UPDATE_CURRENT);
							long trigger = parseTime(msg.startDate) + (long) ((first + j) * (Double.parseDouble(msg.interval) * 60 * 1000));
							alarmManager.set(AlarmManager.RTC_WAKEUP, trigger, pendingIntent);
						}
					}
				} else if((msg.isMemorabilia != 1 && msg.isMemorabilia != 2 && msg.dataType != 2) || normalizeStartDate(msg)) {
					// No action is set, so scheduling the same msg.id again replaces this
					// PendingIntent.
					Intent intent = new Intent(context, NotifyService.class);
					intent.putExtra("EXTRA_DATA", msg);
					PendingIntent pendingIntent = PendingIntent.getService(context, msg.id, intent,
							PendingIntent.FLAG_UPDATE_CURRENT);
					long trigger = parseTime(msg.startDate);
					// A trigger already in the past also passes, because the difference is
					// negative.
					if (trigger - System.currentTimeMillis() <= 7200000L) {
						alarmManager.set(AlarmManager.RTC_WAKEUP, trigger, pendingIntent);
					}
				}
			}
		}
	}

	public final void setIds(int[] ids) {
		this.ids = ids;
	}

	/**
	 * Returns 0 when the text can't be parsed, which puts any trigger derived from it at the
	 * epoch.
	 */
	private long parseTime(String startDate) {
		Date date = null;
		long time = 0;
		try {
			date = dateFormat.parse(startDate);
			time = date.getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return time;
	}

	/**
	 * Returns true only for a start hour from 10 to 21. Otherwise the date moves to 10:00:00 (a
	 * 23:30 start goes to the next day, a 07:15 start stays on the same day), is saved with
	 * isModified set, and false is returned, so this pass sets no alarm for it. An unparsable date
	 * returns false and nothing is saved.
	 */
	private boolean normalizeStartDate(ResRemind.RemindInfo remind) {
		int hours = 0;
		Date date = null;
		try {
			date = dateFormat.parse(remind.startDate);
			hours = date.getHours();
		} catch (ParseException e) {
			e.printStackTrace();
		}

		if (hours >= 10 && hours < 22) {
			// 时间在范围内时保持数据库中的isModified，已移到10:00的提醒不会被下次同步替换
		} else {
		    if(date == null) {
		        return false;
		    }
			// 移到当天或次日的 10:00
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			if (hours >= 22) {
				calendar.add(Calendar.DAY_OF_YEAR, 1);
			}
			calendar.set(Calendar.HOUR_OF_DAY, 10);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			remind.startDate = dateFormat.format(calendar.getTime());
			remind.isModified = true;
			remindStore.updatePushMessage(remind);
			return false;
		}
		return true;
	}
}
