/*
 * Static helpers for a security app's background work: reading SIM details and broadcasting them,
 * registering location updates for anti-theft, setting repeating alarms for definition updates,
 * malware scans, network monitoring and telemetry, checking runtime permissions, and deactivating
 * the product. scheduleAllTasks is the entry point that ties these together, in order: it enqueues
 * a worker, starts the lock and tracker services when configured, registers location updates, sets
 * the alarms, initializes the native URL scanner and starts the device sync. serialNo and phoneNo
 * are process-wide state that readSIMInfo fills from a worker thread and then sends out in its
 * broadcast.
 */
package com.velratro.android.security.util;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.velratro.android.security.K7Application;
import com.velratro.android.security.antitheft.AntiTheftConfig;
import com.velratro.android.security.antitheft.lock.ScreenLockService;
import com.velratro.android.security.antitheft.registration.DeviceInfoSyncService;
import com.velratro.android.security.antitheft.tracker.TrackerService;
import com.velratro.android.security.framework.K7Activity;
import com.velratro.android.security.malware_protection.ScheduledScan;
import com.velratro.android.security.malware_protection.ScheduledScanConfig;
import com.velratro.android.security.malware_protection.update.ScheduledUpdateReceiver;
import com.velratro.android.security.network_monitor.NetworkUpdateRequestReceiver;
import com.velratro.android.security.receiver.AppInstallReceiver;
import com.velratro.android.security.receiver.LocationChangeReceiver;
import com.velratro.android.security.receiver.SIMInfoReceiver;
import com.velratro.android.security.registration.PesterToRegister;
import com.velratro.android.security.registration.RegistrationStatus;
import com.velratro.android.security.telemetry.TelemetryIntentService;
import com.velratro.android.security.telemetry.TelemetryReceiver;
import com.velratro.android.security.type.ScheduleInterval;
import com.velratro.android.security.web_protection.WebProtectionConfig;
import com.velratro.android.security.web_protection.scanner.NativeScanner;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class K7Tasks {

	private static final String LOG_TAG = "K7Tasks";

	/**
	 * Both location permissions must be granted, as checked by checkRequiredPermission, before
	 * resetLocationUpdates or scheduleAllTasks register location updates.
	 */
	private static final String[] permissions = new String[]{
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION
	};

	private static AppInstallReceiver appInstallReceiver = new AppInstallReceiver();
	/**
	 * Holds either a SIM serial (before Lollipop) or a subscription id written as text (Lollipop
	 * and later), depending on which branch of readSIMInfo last set it.
	 */
	private static String serialNo = null;
	private static String phoneNo = null;

	public static String getSerialNo() {
		return serialNo;
	}

	public static void setSerialNo(String iserialNo) {
		serialNo = iserialNo;
	}

	public static String getPhoneNo() {
		return phoneNo;
	}

	public static void setPhoneNo(String iphoneNo) {
		phoneNo = iphoneNo;
	}

	/**
	 * Does its work on a new thread and returns at once; without READ_PHONE_STATE the thread ends
	 * with no receiver registered and no broadcast sent.
	 */
	static public void readSIMInfo(final Context context) {
		new Thread(new Runnable() {

			@Override
			public void run() {

				if (K7Tasks.checkRequiredPermission(context, new String[] { Manifest.permission.READ_PHONE_STATE }) != PermissionChecker.PERMISSION_GRANTED) {
					return;
				}

				// On Oreo and later a SIMInfoReceiver is registered at runtime, not exported, so
				// it hears the SIM_CHANGED broadcast this same method sends below.
				if (BFUtils.isAtleastO()) {
					IntentFilter intentFilter = new IntentFilter("com.k7.android.SIM_CHANGED");
					SIMInfoReceiver simInfoReceiver = new SIMInfoReceiver();

					if (BFUtils.isAtleastT()) {
						ContextCompat.registerReceiver(context, simInfoReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
					} else {
						ContextCompat.registerReceiver(context.getApplicationContext(), simInfoReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
					}
				}

				if (!BFUtils.isAtleastL()) {

					TelephonyManager telemamanger = (TelephonyManager) context
							.getSystemService(Context.TELEPHONY_SERVICE);

					// Polls every 500 ms until the serial has at least 2 characters or the SIM is
					// reported absent, so this thread can stay here while a SIM is present but not
					// yet readable.
					while ((serialNo == null || serialNo.length() < 2)
							&& telemamanger.getSimState() != TelephonyManager.SIM_STATE_ABSENT) {

						serialNo = telemamanger.getSimSerialNumber();

						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
						}
					}

					// Needs more than 2 characters, so a serial of exactly 2 ends the loop above
					// but leaves phoneNo unchanged.
					if (serialNo != null && serialNo.length() > 2) {
						phoneNo = telemamanger.getLine1Number();
					}

				} else {
					SubscriptionManager subscriptionManager = (SubscriptionManager) context
							.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);

					SubscriptionInfo subscriptionInfo1 = subscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(0);
					SubscriptionInfo subscriptionInfo2 = subscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(1);

					// Slot 1 is read after slot 0, so with two active SIMs slot 1's id and number
					// win; with neither active both fields keep their earlier values.
					if (subscriptionInfo1 != null) {
						serialNo = String.valueOf(subscriptionInfo1.getSubscriptionId());
						phoneNo = subscriptionInfo1.getNumber();
					}

					if (subscriptionInfo2 != null) {
						serialNo = String.valueOf(subscriptionInfo2.getSubscriptionId());
						phoneNo = subscriptionInfo2.getNumber();
					}
				}

				// Sent after either branch, carrying whatever the static fields now hold, which
				// may be null; setPackage keeps the broadcast inside this app.
				Intent intent = new Intent("com.k7.android.SIM_CHANGED");
				intent.setPackage(context.getPackageName());
				intent.putExtra("serial_no", getSerialNo());
				intent.putExtra("phone_number", getPhoneNo());
				context.getApplicationContext().sendBroadcast(intent);
				Log.v(LOG_TAG, "readSIMInfo() called. broadcast sent.");
			}
		}).start();
	}

	/**
	 * Same polling as the pre-Lollipop branch of readSIMInfo, but into local variables that shadow
	 * the static fields, so getSerialNo and getPhoneNo are never updated here, and the broadcast
	 * is sent only when a serial longer than 2 characters was found.
	 */
	static public void readSIMInfoOld(final Context context) {
		Log.i(LOG_TAG, "Read sim card info");
		new Thread(new Runnable() {

			@Override
			public void run() {

				TelephonyManager telemamanger = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);
				String serialNo = null;
				while ((serialNo == null || serialNo.length() < 2)
						&& telemamanger.getSimState() != TelephonyManager.SIM_STATE_ABSENT) {

					serialNo = telemamanger.getSimSerialNumber();

					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				if (serialNo != null && serialNo.length() > 2) {
					String phoneNo = telemamanger.getLine1Number();
					Intent intent = new Intent("com.k7.android.SIM_CHANGED");
					intent.setPackage(context.getPackageName());
					intent.putExtra("serial_no", serialNo);
					intent.putExtra("phone_number", phoneNo);
					context.sendBroadcast(intent);
					Log.v(LOG_TAG, "readSIMInfo() called. broadcast sent.");
				}
				Log.v(LOG_TAG, "readSIMInfo() called. " + serialNo);
			}
		}).start();
	}

	/**
	 * Records whether GPS is enabled in the anti-theft config before registering, then asks for
	 * updates every 30 minutes (30 * 60 * 1000 = 1,800,000 ms) from the network provider, or the
	 * passive provider when network location is off.
	 */
	public static void setupLocationUpdates(Context context) {
		AntiTheftConfig config = AntiTheftConfig.load(context);
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			config.setGpsTurnOn(false);
		} else {
			config.setGpsTurnOn(true);
		}
		config.save(context);
		// Updates every 30 minutes.
		// Register to Anti-Theft location update.
		Intent intent = new Intent(context, LocationChangeReceiver.class);

		// Request code 0 on the LocationChangeReceiver intent yields the same PendingIntent that
		// setupLocationUpdateForRecovery uses; it is mutable so the location manager can add each
		// fix to the delivered intent.
		PendingIntent locationPIntent = PendingIntent.getBroadcast(context,
				0, intent, BFUtils.isAtleastM() ? PendingIntent.FLAG_MUTABLE : 0);

		// Clears any registration made with this PendingIntent first, so calling this again
		// replaces the earlier request instead of adding another.
		locationManager.removeUpdates(locationPIntent);

		if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			// The minimum distance in meters between two location updates is 0.
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 30 * 60 * 1000, 0, locationPIntent);
		} else {
			locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 30 * 60 * 1000, 0, locationPIntent);
		}
	}

	/**
	 * Removes the registration on the shared PendingIntent and asks every enabled provider
	 * (network, passive, GPS) for updates every 15,000 ms; only IllegalArgumentException is caught
	 * and logged.
	 */
	public static void setupLocationUpdateForRecovery(Context context) {
		try {
			LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			Intent intent = new Intent(context, LocationChangeReceiver.class);
			PendingIntent locationPIntent = PendingIntent.getBroadcast(context,
					0, intent, BFUtils.isAtleastM() ? PendingIntent.FLAG_MUTABLE : 0);
			locationManager.removeUpdates(locationPIntent);
			// 15 second interval for fast location fixes
			if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000 * 15, 0,
						locationPIntent);
			}
			if (locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
				locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 1000 * 15, 0,
						locationPIntent);
			}
			if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000 * 15, 0,
						locationPIntent);
			}
		} catch (IllegalArgumentException e) {
			Log.i(LOG_TAG,"IllegalArgumentException"+e);
		}
	}

	/**
	 * Unlike a direct call to setupLocationUpdates, does nothing unless both location permissions
	 * are granted.
	 */
	public static void resetLocationUpdates(Context context) {
		if (checkRequiredPermission(context, permissions) == PermissionChecker.PERMISSION_GRANTED) {
			setupLocationUpdates(context);
		}
	}


	/**
	 * Sets a repeating wake-up alarm for ScheduledUpdateReceiver at 03:00 local time, repeating
	 * daily, weekly on Monday, or every 30 days (4 weeks + 2 days) on the 1st of the month, or
	 * cancels it when the interval is None.
	 */
	public static void scheduleUpdates(Context context) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
		calendar.setTime(new Date());
		calendar.set(Calendar.HOUR_OF_DAY, 3);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);

		long interval = DateUtils.DAY_IN_MILLIS;

		// ScheduleInterval.None has no case here, so the interval keeps its daily default; that
		// branch only cancels the alarm below.
		switch (ScheduledScanConfig.getInstance(context).getUpdateInterval()) {
			case Daily:
				interval = DateUtils.DAY_IN_MILLIS;
				break;
			case Weekly:
				calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
				interval = DateUtils.WEEK_IN_MILLIS;
				break;
			case Monthly:
				calendar.set(Calendar.DAY_OF_MONTH, 1);
				interval = DateUtils.WEEK_IN_MILLIS * 4 + DateUtils.DAY_IN_MILLIS * 2;
		}

		Intent intent = new Intent(context, ScheduledUpdateReceiver.class);
		// Request code 0 and FLAG_UPDATE_CURRENT give the same PendingIntent on every call, so the
		// new alarm replaces the previous one and cancel removes it.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
				BFUtils.isAtleastM() ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);

		if (ScheduledScanConfig.getInstance(context).getUpdateInterval()
				== ScheduleInterval.None) {
			alarmManager.cancel(pendingIntent);
		} else {
			long startTime = calendar.getTimeInMillis();
			// Only one interval is added, e.g. daily at 10:00 today: 03:00 today is past, so the
			// first alarm is 03:00 tomorrow.
			if (startTime < System.currentTimeMillis()) {
				startTime = startTime + interval;
			}
			alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, startTime, interval, pendingIntent);
		}
	}

	/**
	 * Same scheme as scheduleUpdates for ScheduledScan, but at 04:00 local time and with a flat
	 * 30-day monthly interval.
	 */
	public static void scheduleScans(Context context) 	{
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
		calendar.setTime(new Date());
		calendar.set(Calendar.HOUR_OF_DAY, 4);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);

		long interval = AlarmManager.INTERVAL_DAY;

		switch (ScheduledScanConfig.getInstance(context).getScanInterval()) {
			case Daily:
				interval = AlarmManager.INTERVAL_DAY;
				break;
			case Weekly:
				calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
				interval = AlarmManager.INTERVAL_DAY * 7;
				break;
			case Monthly:
				calendar.set(Calendar.DAY_OF_MONTH, 1);
				interval = AlarmManager.INTERVAL_DAY * 30;
		}

		Intent intent = new Intent(context, ScheduledScan.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
				BFUtils.isAtleastM() ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
		Log.i(LOG_TAG, "updating scan schedules");
		if (ScheduledScanConfig.getInstance(context).getScanInterval() == ScheduleInterval.None)  {
			Log.i(LOG_TAG, "disabling scheduled scan");
			alarmManager.cancel(pendingIntent);
		}
		else {
			long startTime = calendar.getTimeInMillis();
			if (startTime < System.currentTimeMillis()) {
				startTime = startTime + interval;
			}
			// Both branches make the same call, so the SDK check changes nothing.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, startTime, interval, pendingIntent);
			} else {
				alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, startTime, interval, pendingIntent);
			}
			Log.i(LOG_TAG, "next scan is set to " + new Date(startTime).toString());
			// Logs the interval in minutes, e.g. 1440 for daily or 10080 for weekly.
			Log.i(LOG_TAG, "app will scan every " + interval / DateUtils.MINUTE_IN_MILLIS + " minutes");
		}
	}

	/**
	 * Always reschedules: FLAG_CANCEL_CURRENT drops any existing PendingIntent before a new one is
	 * made, the old alarm is cancelled, and the first run comes 15 minutes from now, repeating
	 * every 15 minutes.
	 */
	public static void scheduleNetworkMonitor(Context context) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, NetworkUpdateRequestReceiver.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
				BFUtils.isAtleastM() ? PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_CANCEL_CURRENT
		);
		alarmManager.cancel(pendingIntent);
		alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
				+ AlarmManager.INTERVAL_FIFTEEN_MINUTES,
				AlarmManager.INTERVAL_FIFTEEN_MINUTES, pendingIntent);
	}

	/**
	 * Loads the anti-theft config once and uses it to decide whether the screen lock and tracker
	 * services start; the location, update, network and telemetry schedules each replace their
	 * earlier alarms when called again.
	 */
	public static void scheduleAllTasks(Context context) {

		AntiTheftConfig config = AntiTheftConfig.load(context);

		OneTimeWorkRequest myWorkRequest = new OneTimeWorkRequest.Builder(MyWorker.class).build();
		WorkManager.getInstance(context).enqueue(myWorkRequest);

		Log.i("reciverReg==>","registered");

		// Start the screen lock only if the device is already locked.
		if (config.isDeviceLocked()) {
			ScreenLockService.start(context);
		}
		if (checkRequiredPermission(context, permissions) == PermissionChecker.PERMISSION_GRANTED) {
			setupLocationUpdates(context);
		}

		K7CommonTask.Companion.scheduleScanAlarm(context);
		scheduleUpdates(context);
		scheduleNetworkMonitor(context);
		if (config.isEnabled()) {
			TrackerService.start(context);
		}

		if(K7Application.TELEMETRY_TRIGGER) {
			scheduleTelemetryIT(context);
		}

		// K7Activity.engineInitialized is shared with other code, so the native URL scanner is
		// initialized and its definitions loaded only while the flag is still false; initialize
		// runs before load_dats.
		if (!K7Activity.engineInitialized) {
			NativeScanner.K7UrlScn_initialize(); //Used for web shield
			NativeScanner.K7UrlScn_load_dats(K7Application.getAvdefsDirectory(context));
			K7Activity.engineInitialized = true;
		}
		// Start a job to synchronize information with server.
		DeviceInfoSyncService.start(context);

		//Schedule Pester to Register Notifications
		PesterToRegister.schedule(context);
	}

	/**
	 * Sums the checkSelfPermission result of each permission, where granted is 0 and denied is -1,
	 * so the total equals PERMISSION_GRANTED only when every permission is granted, e.g. one of
	 * two denied gives -1. An empty array also gives 0.
	 */
	public static int checkRequiredPermission(Context context, String[] permissions) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			int res = 0;
			for (String permission : permissions) {
				res += ActivityCompat.checkSelfPermission(context, permission);
			}
			return res;
		} else {
			return PermissionChecker.PERMISSION_GRANTED; // < android 23 permission granted by default.
		}
	}

	/**
	 * Marks the registration deactivated, disables anti-theft and sets its registration to
	 * Unregistered, stops the tracker, and disables web protection, saving each config after
	 * changing it.
	 */
	public static void deactivateProduct(Context context) {
		RegistrationStatus status = RegistrationStatus.load(context);
		status.deActivate();
		status.save(context);

		AntiTheftConfig config = AntiTheftConfig.load(context);
		config.setEnabled(false);
		config.setRegistrationStatus(
				com.velratro.android.security.antitheft.registration.RegistrationStatus.Unregistered);
		config.save(context);
		TrackerService.stop(context);

		WebProtectionConfig webProtectionConfig = WebProtectionConfig.load(context);
		webProtectionConfig.setEnabled(false);
		webProtectionConfig.save(context);
	}
	/**
	 * Returns true as soon as any network reports CONNECTED; false when the connectivity service
	 * or its network list is null or none is connected.
	 */
	static public boolean isConnectingToInternet(Context context) {
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {

						return true;
					}

				}
			}

		}
		return false;
	}
	/**
	 * Does nothing unless K7Application.TELEMETRY_TRIGGER is set; from Oreo on the service is
	 * started as a foreground service, so it has to call startForeground soon after it starts.
	 */
	static public void callTelemetryIntendService(Context context, String triggerType,boolean DSMUpdate) {
		if(!K7Application.TELEMETRY_TRIGGER) {
			return ;
		}
		Intent intent = new Intent(context, TelemetryIntentService.class);
		intent.putExtra("TriggerType", triggerType);
		intent.putExtra("IsDSMUpdate",DSMUpdate);
		if (BFUtils.isAtleastO()) {
			ContextCompat.startForegroundService(context, intent);
		} else {
			context.startService(intent);
		}
		return;
	}

	/**
	 * Sets a one-shot, not repeating, wake-up alarm 4 hours from now (14,400,000 ms);
	 * FLAG_UPDATE_CURRENT with request code 0 means each call replaces the pending alarm and moves
	 * it 4 hours from the new call.
	 */
	public static void scheduleTelemetryIT(Context context) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, TelemetryReceiver.class);

		PendingIntent telementryIntent = PendingIntent.getBroadcast(context, 0, intent
				,BFUtils.isAtleastM() ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
		Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
		calendar.setTime(new Date());
		long interval = DateUtils.HOUR_IN_MILLIS * 4;
		long startTime = calendar.getTimeInMillis();
		startTime += interval;
		alarmManager.set(AlarmManager.RTC_WAKEUP, startTime, telementryIntent);
	}
}
