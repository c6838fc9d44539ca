/*
 * Application startup. It forces the menu-key flag in ViewConfiguration to false through
 * reflection, works out the pro status, and seeds the engine-thread preference on first run. It
 * then posts a task to the main thread that reports the piece-set setting to analytics and creates
 * the notification channel. It also lazily builds and caches one analytics tracker per
 * TrackerName.
 */
package com.dorvinex.analysis;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.ViewConfiguration;

import androidx.multidex.MultiDexApplication;

import app.common.R;
import shared.ui.notification.NotificationHelper;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.dorvinex.analysis.util.AppUtils;
import com.dorvinex.common.util.PrefsUtil;
import com.dorvinex.common.util.ProStatusUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MyApplication extends MultiDexApplication {
	public String userToken;
	public String deviceToken;

	public enum TrackerName {
		APP_TRACKER,
	}

	/**
	 * Filled on first request by getTracker. Access is guarded by that method's lock.
	 */
	HashMap<TrackerName, Tracker> trackers = new HashMap<>();

	public static int launchCount;
	/**
	 * Synchronized so that two threads asking for the same key cannot each build and store a
	 * tracker. Each tracker comes from the same XML configuration and has advertising-id
	 * collection turned on.
	 */
	public synchronized Tracker getTracker(TrackerName trackerId) {
		if (!trackers.containsKey(trackerId)) {

			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			Tracker tracker = analytics.newTracker(R.xml.analytics_tracker);
			tracker.enableAdvertisingIdCollection(true);
			trackers.put(trackerId, tracker);
		}
		return trackers.get(trackerId);
	}

	private void initEngineThreads() {
		SharedPreferences prefs = (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()));
		// Written only when absent, so a value the user has chosen is never overwritten. The
		// recommended count is stored as a string, for example 4 becomes "4".
		String pref = prefs.getString("key_engine_threads_2", null);
		if (pref == null) {
			int rec = AnalysisController.recommendedThreadCount();
			String threads = String.valueOf(rec);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("key_engine_threads_2", threads);
			PrefsUtil.apply(editor);
		}
	}

	void sendPieceSetting()
	{
		String pieceValue = PreferenceManager.getDefaultSharedPreferences(this).getString("key_piece", "0");
		// Parsing and re-printing normalizes the value, for example "07" becomes "7". A value that
		// is not a number throws NumberFormatException here.
		String pieceCode = String.valueOf(Integer.parseInt(pieceValue));
		AppUtils.trackEvent("Sett", "Piece", pieceCode, this, "");
		// Channel creation rides on this posted call, so it happens after onCreate returns.
		createNotificationChannel();
	}

	/** This is not a trial build. */
	public static final boolean isTrial = false;
	public static boolean isProUser;
	public static boolean isPremium;

	@Override
	public void onCreate() {
		super.onCreate();

		// Sets the "sHasPermanentMenuKey" field of ViewConfiguration to false, so the device is
		// treated as having no hardware menu key. Any reflection failure is swallowed and startup
		// goes on.
		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if(menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception e) {
		}

		// Debug builds always count as pro.
		isProUser = ProStatusUtil.isPro(getApplicationContext()) || AppUtils.isDebugBuild();
		initEngineThreads();
		// A Handler made without a Looper binds to the calling thread, which is the main thread
		// here. The runnable therefore runs only after onCreate has finished.
		Handler mHandler = new Handler();
		mHandler.post(new Runnable() {
			public void run() {
				sendPieceSetting();
			}
		});
	}

	private void createNotificationChannel() {
		// Create the NotificationChannel, but only on API 26+ because
		// the NotificationChannel class is new and not in the support library
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			Context ctx = getApplicationContext();
			// The channel id is MyFCMService.genbroTopic, the same id that MyFCMService passes
			// when it builds notifications, so the two must stay equal.
			NotificationChannel channel = NotificationHelper.createChannel(ctx, 0, R.string.generic_message, R.string.generic_message,
					MyFCMService.genbroTopic);

			List<NotificationChannel> channels = new ArrayList<>();
			channels.add(channel);
			NotificationManager notificationManager = getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannels(channels);
		}
	}
}
