/*
 * Counts a sleep timer down once per second on the Handler created with the service, publishing
 * the remaining time through static fields and the single OnTimeChange listener. At 00:00 it
 * pauses the shared player, tells every registered OnTimeOver listener and stops itself. Listeners
 * sit in static fields, so they can be set before the service starts.
 */
package com.example.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.example.util.MediaPlayerUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 定时停止播放的服务：每秒倒数一次，到 00:00 时暂停音乐并通知各界面关闭
 */
public class SetService extends Service {

	public static int minute;
	public static int second;
	private static OnTimeChange onTimeChange;
	private static List<OnTimeOver> onTimeOvers = new ArrayList<OnTimeOver>();
	private Handler mHandler = new Handler();

	private Runnable tick = new Runnable() {
		@Override
		public void run() {
			// Borrow a minute when the seconds run below zero, so 2:00 becomes 1:59.
			second--;
			if (second < 0) {
				minute--;
				second = 59;
			}
			if (onTimeChange != null) {
				onTimeChange.onTimeChange(minute, second);
			}
			if (minute == 0 && second == 0) {
				MediaPlayerUtils.getInstances(SetService.this).pause();
				// Iterating over a copy lets a listener register another listener during the loop
				// without a ConcurrentModificationException.
				for (OnTimeOver onTimeOver : new ArrayList<OnTimeOver>(onTimeOvers)) {
					onTimeOver.onTimeOver();
				}
				stopSelf();
			} else {
				mHandler.postDelayed(this, 1000);
			}
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// 新的定时替换正在进行的倒数
		mHandler.removeCallbacks(tick);
		minute = intent.getIntExtra("minute", 0);
		second = intent.getIntExtra("second", 0);
		mHandler.postDelayed(tick, 1000);
		// If the process is killed, the system does not restart the service, so a lost countdown
		// is not resumed.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		mHandler.removeCallbacks(tick);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public static void setOnTimeChangedListener(OnTimeChange listener) {
		onTimeChange = listener;
	}

	public static void addOnTimeOverListener(OnTimeOver listener) {
		onTimeOvers.add(listener);
	}

	public interface OnTimeChange {
		void onTimeChange(int minute, int second);
	}

	public interface OnTimeOver {
		void onTimeOver();
	}
}
