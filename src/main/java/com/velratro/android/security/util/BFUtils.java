package com.velratro.android.security.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.widget.EditText;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.velratro.android.security.DashboardActivity;
import com.velratro.android.security.EULAActivity;
import com.velratro.android.security.K7Application;
import com.velratro.android.security.R;
import com.velratro.android.security.SplashScreen;
import com.velratro.android.security.app_management.K7AppProfile;
import com.velratro.android.security.db_manager.db_util.DatabaseHelper;
import com.velratro.android.security.db_manager.entities.EventDetails;
import com.velratro.android.security.db_manager.entities.EventMaster;
import com.velratro.android.security.log.ActivityLog;
import com.velratro.android.security.log.ActivityLogDBHelper;
import com.velratro.android.security.malware_protection.scan.ScanRequest;
import com.velratro.android.security.registration.ProductAutoRegistrationActivity;
import com.velratro.android.security.registration.RegistrationChooserActivity;
import com.velratro.android.security.registration.RegistrationStatus;
import com.velratro.android.security.registration.SubscriptionStatus;
import com.velratro.android.security.registration.SubscriptionType;
import com.velratro.android.security.service.AppInstallService;
import com.velratro.android.security.setup_wizard.LoginActivity;
import com.velratro.android.security.setup_wizard.SetupWizardActivity;
import com.velratro.android.security.telemetry.TeleEnumHelper;
import com.velratro.android.security.telemetry.TeleUtil;
import com.velratro.android.security.type.ActivityType;
import com.velratro.android.security.type.FileType;
import com.velratro.android.security.type.ScanType;
import com.velratro.android.virussecurity.receiver.DeviceSecurityAdminReceiver;
import com.velratro.android.virussecurity.web_protection.MyAccessibilityService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

@SuppressLint({"InlinedApi", "BatteryLife"})
public class BFUtils {

	/**
	 * Tag used on log messages.
	 */
	private static final String LOG_TAG = "BFutil";

	public static final String PREFERENCE_FNAME = "AppPreference";

	public static final String CONFIG_SERVER = "https://s3-ap-southeast-1.amazonaws.com";
	public static final String CONFIG_CHECK_KEY = "CheckKey";
	public static final String CONFIG_BACKUP_KEY = "BackupKey";
	public static final String CONFIG_DEVICE_ID = "deviceId";
	public static final String CONFIG_BACKUP_STATUS = "BackupStatus";
	public static final String CONFIG_BACKUP_SMS = "BackupSms";
	public static final String CONFIG_BACKUP_CONTACTS = "BackupContacts";
	public static final String CONFIG_BACKUP_DATE = "BackupDate";
	public static final String CONFIG_BACKUP_LABEL = "BackupLabel";
	private static String NOTIFICATION_CHANNEL_ID = "10001";
	private static String NOTIFICATION_CHANNEL_NAME = "SN Mobile Security";

	public static boolean isAtleastQ() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
	}

	public static boolean isAtleastR() { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R; }

	public static boolean isAtleastS() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
	}

	public static boolean isAtleastT() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
	}

	public static boolean isAtleastU() { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE; }

	public static boolean isAtleastM() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}

	public static boolean isAtleastN() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
	}

	public static boolean isAtleastL() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1;
	}

	public static boolean isAtleastJ_17() {
		return true;
	}

	public static boolean isAtleastJ_18() { return true; }

	public static boolean isAtleastO() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
	}

	public static boolean isGreaterThanO() {
		return Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1;
	}

	public static boolean isQ() { return Build.VERSION.SDK_INT == Build.VERSION_CODES.Q; }

	public static boolean isAtleastO_MR1() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1;
	}

	public static String loadFromPrefStore(Context context, String fileName,
										   String key) {
		SharedPreferences prefs = context.getSharedPreferences(fileName,
				Context.MODE_PRIVATE);
		return prefs.getString(key, null);
	}

	public static Set<String> getAllKeysFromPrefStore(Context context, String fileName) {
		SharedPreferences prefs = context.getSharedPreferences(fileName,
				Context.MODE_PRIVATE);
		Map<String, ?> map = prefs.getAll();
		if (map != null)
			return map.keySet();
		else
			return null;
	}

	public static void removeFromPrefStore(Context context, String fileName,
			String key) {
		SharedPreferences prefs = context.getSharedPreferences(fileName,
				Context.MODE_PRIVATE);
		prefs.edit().remove(key).commit();
	}

	public static boolean loadBooleanFromPrefStore(Context context,
			String fileName, String key) {
		SharedPreferences prefs = context.getSharedPreferences(fileName,
				Context.MODE_PRIVATE);
		return prefs.getBoolean(key, false);
	}

	public static boolean loadBooleanFromPrefStoreMultiProcess(Context context,
															   String fileName, String key) {
		SharedPreferences prefs = context.getSharedPreferences(fileName,
				Context.MODE_MULTI_PROCESS);
		return prefs.getBoolean(key, false);
	}

	public synchronized static void saveInPrefStore(Context context,
			String fileName, String key, String value) {
		SharedPreferences prefs = context.getSharedPreferences(fileName,
				Context.MODE_PRIVATE);
		prefs.edit().putString(key, value).commit();
	}

	public synchronized static void saveInPrefStoreMultiProcess(Context context,
																String fileName, String key, boolean value) {
		SharedPreferences prefs = context.getSharedPreferences(fileName,
				Context.MODE_MULTI_PROCESS);
		prefs.edit().putBoolean(key, value).commit();
	}

	public synchronized static void saveInPrefStore(Context context,
			String fileName, String key, boolean value) {
		SharedPreferences prefs = context.getSharedPreferences(fileName,
				Context.MODE_PRIVATE);
		prefs.edit().putBoolean(key, value).commit();
	}

	public static void loadRegistrationPage(Context context) {
	}

	public static String getPrivateStorageDirectory(Context context) {
		String cache_dir = null;
		if (context != null) {
			if (context.getExternalCacheDir() != null) {
				cache_dir = context.getExternalCacheDir().getAbsolutePath();
			} else if (context.getCacheDir() != null) {
				cache_dir = context.getCacheDir().getAbsolutePath();
			}
		}
		return cache_dir;
	}

	public static String getPrivateFilesDirectory(Context context) {
		String files_dir = null;
		if (context != null) {
			File extFile = context.getFilesDir();
			if (extFile != null) {
				files_dir = extFile.getAbsolutePath();
			}
		}
		return files_dir;
	}

	// Returns the country code of the device location.
	public static String getDeviceLocation(final Context ctx) {
		BFUtils.addLog(ctx, ActivityType.LocationRequested, "Device location requested.");
		String countryCode = null;
		Locale locale = ctx.getResources().getConfiguration().locale;
		countryCode = locale.getISO3Country();

		final LocationManager mlocManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);

		// get the last know location from your location manager.
		Location location = mlocManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if (location == null) {
			TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null) {
				String network_code = tm.getNetworkCountryIso();
				if (network_code != null && network_code.length() > 1) {
					countryCode = network_code;
				}
			}
		} else {
			double lat = location.getLatitude();
			double longi = location.getLongitude();

			countryCode = getCountryCodeFromLocation(lat, longi, ctx);
		}
		return countryCode;
	}

	public static String getCountryCodeFromLocation(final double lat, final double longi, final Context ctx) {
		Geocoder geocoder = new Geocoder(ctx);

		try {
			List<Address> addresses = geocoder.getFromLocation(lat, longi, 1);
			if ((addresses != null) && (!addresses.isEmpty())) {
				Address address = addresses.get(0);

				return address.getCountryCode();
			}
		} catch (IOException e) {
		}

		return "";
	}

	public static String getPackageName(final Context ctx) {
		return ctx.getPackageName();
	}

	public static String getDeviceId(final Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCE_FNAME, Context.MODE_PRIVATE);
		return (prefs.getString(CONFIG_DEVICE_ID, null));
	}

	public static String getBackupDate(final Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCE_FNAME, Context.MODE_PRIVATE);
		return (prefs.getString(CONFIG_BACKUP_DATE, null));
	}

	public static String getBackupContacts(final Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCE_FNAME, Context.MODE_PRIVATE);
		return (prefs.getString(CONFIG_BACKUP_CONTACTS, null));
	}

	public static String getBackupSms(final Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCE_FNAME, Context.MODE_PRIVATE);
		return (prefs.getString(CONFIG_BACKUP_SMS, null));
	}

	public static String getBackupStatus(final Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCE_FNAME, Context.MODE_PRIVATE);
		return (prefs.getString(CONFIG_BACKUP_STATUS, null));
	}

	public static String getProductKey(final Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCE_FNAME, Context.MODE_PRIVATE);
		return (prefs.getString(CONFIG_BACKUP_KEY, null));
	}

	public static Integer getCheckKey(final Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCE_FNAME, Context.MODE_PRIVATE);
		return (prefs.getInt(CONFIG_CHECK_KEY, 0));
	}

	public static String getBackupLabel(final Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCE_FNAME, Context.MODE_PRIVATE);
		return (prefs.getString(CONFIG_BACKUP_LABEL, null));
	}

	public static void setDeviceId(final Context ctx, final String deviceId) {
		final SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCE_FNAME, Context.MODE_PRIVATE);

		prefs.edit().putString(CONFIG_DEVICE_ID, deviceId).commit();
	}

	public static void setBackupDate(final Context ctx, final String bDate) {
		final SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCE_FNAME, Context.MODE_PRIVATE);

		prefs.edit().putString(CONFIG_BACKUP_DATE, bDate).commit();
	}

	public static void setBackupContacts(final Context ctx, final String bContacts) {
		final SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCE_FNAME, Context.MODE_PRIVATE);

		prefs.edit().putString(CONFIG_BACKUP_CONTACTS, bContacts).commit();
	}

	public static void setBackupSms(final Context ctx, final String bSms) {
		final SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCE_FNAME, Context.MODE_PRIVATE);

		prefs.edit().putString(CONFIG_BACKUP_SMS, bSms).commit();
	}

	public static void setBackupStatus(final Context ctx, final String status) {
		final SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCE_FNAME, Context.MODE_PRIVATE);

		prefs.edit().putString(CONFIG_BACKUP_STATUS, status).commit();
	}

	public static void setProductKey(final Context ctx, final String key) {
		final SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCE_FNAME, Context.MODE_PRIVATE);

		prefs.edit().putString(CONFIG_BACKUP_KEY, key).commit();
	}

	public static void setCheckKey(final Context ctx, final int key) {
		final SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCE_FNAME, Context.MODE_PRIVATE);

		prefs.edit().putInt(CONFIG_CHECK_KEY, key).commit();
	}

	public static void setBackupLabel(final Context ctx, final String key) {
		final SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCE_FNAME, Context.MODE_PRIVATE);

		prefs.edit().putString(CONFIG_BACKUP_LABEL, key).commit();
	}

	public static void generateNotification(Context context, String textMessage) {
		generateNotification(context, textMessage, null, DashboardActivity.class);
	}

	/**
	 * This routine loads Notification based on the {@link DashboardActivity} as
	 * calling activity.
	 *
	 * @param context
	 *            Context to use.
	 * @param textMessage
	 *            Text to be displayed on the notification.
	 * @param contentTitle
	 *            Title to be displayed on the notification.
	 */
	public static void generateNotification(Context context, String textMessage, String contentTitle) {
		generateNotification(context, textMessage, contentTitle, DashboardActivity.class);
	}

	/**
	 * This routine loads Notification based on the given calling activity.
	 *
	 * @param context
	 *            Context to use.
	 * @param textMessage
	 *            Text to be displayed on the notification.
	 * @param cls
	 *            Calling activity.
	 */
	public static void generateNotification(Context context, String textMessage, Class cls) {
		generateNotification(context, textMessage, null, cls);
	}

	/**
	 * This routine loads Notification based on the given calling activity.
	 *
	 * @param context
	 *            Context to use.
	 * @param textMessage
	 *            Text to be displayed on the notification.
	 * @param contentTitle
	 *            Title to be displayed on the notification.
	 * @param cls
	 *            Calling activity.
	 */
	public static void generateNotification(Context context, String textMessage, String contentTitle, Class cls) {
		int smallIconId = R.drawable.icon;
		long when = System.currentTimeMillis();
		String notificationTitle = null;
		if(contentTitle==null||contentTitle.length()==0) {
			notificationTitle = context.getString(R.string.k7_notification_title);
		}else {
			notificationTitle = contentTitle;
		}

		Intent notificationIntent = new Intent(context, cls);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		int intentFlag = 0;
		if(BFUtils.isAtleastM() )
			intentFlag = PendingIntent.FLAG_IMMUTABLE;

		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, intentFlag);

		NotificationCompat.Builder builder =
				new NotificationCompat.Builder(context);
		builder.setSmallIcon(smallIconId);


		builder.setContentTitle(notificationTitle)
				.setContentText(textMessage)
				.setAutoCancel(false)
				.setStyle(new NotificationCompat.BigTextStyle()
						.bigText(textMessage))
				.setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
				.setContentIntent(contentIntent);

		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		if (BFUtils.isAtleastO()) {
			ApiHelper.prepareChannelApi();
			int importance = NotificationManager.IMPORTANCE_HIGH;

			NotificationChannel mChannel = ApiHelper.createChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, importance);
			mChannel.enableLights(true);
			mChannel.setLightColor(Color.RED);
			mChannel.enableVibration(true);
			mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

			builder.setChannelId(NOTIFICATION_CHANNEL_ID);
			mNotificationManager.createNotificationChannel(mChannel);
		}

		mNotificationManager.notify(0, builder.build());

	}

	private static void sendScanRequest(Context context, ScanRequest request) {
		Intent scIntent = new Intent();
		scIntent.setPackage(context.getPackageName());
		scIntent.setAction("com.velratro.android.security.SCAN_REQUEST");
		scIntent.putExtra("data", request);
		context.sendBroadcast(scIntent);
	}

	public static void sendScheduledScanRequest(Context context) {
		ScanRequest request = new ScanRequest();
		request.setType(ScanType.ScheduledScan);
		request.setMessage(BFUtils.findStringById(context, R.string.schedule_scan_title));
		sendScanRequest(context, request);
		BFUtils.addLog(context, ActivityType.ScheduledScan,  context.getResources().getString(R.string.schedule_scan));
		K7CommonTask.Companion.scheduleScanAlarm(context);

	}

	public static void sendDemandScanRequest(Context context) {
		ScanRequest request = new ScanRequest();
		request.setType(ScanType.DemandScan);
		request.setMessage(BFUtils.findStringById(context, R.string.on_demand_title));
		sendScanRequest(context, request);
		BFUtils.addLog(context,ActivityType.DemandScan, context.getResources().getString(R.string.demand_scan_start));
	}

	public static void sendQuickScanRequest(Context context) {
		ScanRequest request = new ScanRequest();
		request.setType(ScanType.QuickScanOnUpdate);
		request.setMessage(BFUtils.findStringById(context, R.string.on_demand_title));
		sendScanRequest(context, request);
		BFUtils.addLog(context,ActivityType.QuickScanOnUpdate, context.getResources().getString(R.string.demand_scan_start));
	}

	public static void sendStopScanRequest(Context context) {
		ScanRequest request = new ScanRequest();
		request.setType(ScanType.StopScanning);
		sendScanRequest(context, request);
	}

	public static void sendAppScanRequest(final Context context, final String appName) {
		ScanRequest request = new ScanRequest();
		request.setType(ScanType.ScanApp);
		request.setAppName(appName);
		sendAppScanRequest(context, request);
		BFUtils.addLog(context, ActivityType.DemandScan, context.getResources().getString(R.string.scan_start));
	}

	private static void sendAppScanRequest(final Context context, final ScanRequest request) {
		Intent scIntent = new Intent();
		scIntent.setPackage(context.getPackageName());
		scIntent.setAction("com.velratro.android.security.APP_SCAN_REQUEST");
		scIntent.putExtra("data", request);
		context.sendBroadcast(scIntent);
	}

	public static void sendFileScanRequest(final Context context, final String fileName) {
		ScanRequest request = new ScanRequest();
		request.setType(ScanType.ScanFile);
		request.setAppName(fileName);
		sendScanRequest(context, request);
	}

	public static boolean phoneNumberInList(String phoneNo, List<String> numberList) {
		for (String number : numberList) {
			if (PhoneNumberUtils.compare(phoneNo, number)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * This function is used to send scan request for SMS.
	 * 
	 * @param message
	 *            Text that needs to be scanned.
	 */
	public static void sendSmsScanRequest(Context context, String phoneNo, String message) {
		ScanRequest request = new ScanRequest();
		request.setType(ScanType.ScanSMS);
		request.setPhoneNumber(phoneNo);
		request.setMessage(message);
		sendScanRequest(context, request);
		BFUtils.addLog(context,ActivityType.DemandScan,"SMS Scanning Started..");
	}

	@SuppressWarnings("deprecation")
	public static void showTimeSensitiveNotify(Context mContext, Bundle notifyBundle, String title, String message,
											   Drawable drawable, String actionItem1, String actionItem2, Class<?> detailsFileName, Class<?> alarmFileName) {
		int notifyId = notifyBundle.getInt("NotificationId", 0);
		Intent mainIntent = new Intent(mContext.getApplicationContext(), detailsFileName);
		mainIntent.putExtras(notifyBundle);

		Intent alarmIntent = new Intent(mContext.getApplicationContext(), alarmFileName);
		alarmIntent.putExtras(notifyBundle);
		alarmIntent.setAction(actionItem1);

		Intent cancelIntent = new Intent(mContext.getApplicationContext(), alarmFileName);
		cancelIntent.putExtras(notifyBundle);
		cancelIntent.setAction(actionItem2);

		int flags = 0;
		if(BFUtils.isAtleastM())
			flags = PendingIntent.FLAG_UPDATE_CURRENT| PendingIntent.FLAG_IMMUTABLE;
		else
			flags = PendingIntent.FLAG_UPDATE_CURRENT;

		PendingIntent deleteintent = PendingIntent.getActivity(mContext.getApplicationContext(), notifyId, mainIntent,
				flags);
		PendingIntent oPendingAlarmIntent = PendingIntent.getBroadcast(mContext.getApplicationContext(), notifyId, alarmIntent,
				flags);
		PendingIntent oPendingCancelIntent = PendingIntent.getBroadcast(mContext.getApplicationContext(), notifyId, cancelIntent,
				flags);

		createNotificationChannel(mContext);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, NOTIFICATION_CHANNEL_ID);

		builder.setSmallIcon(R.drawable.icon);
		builder.setContentTitle(title);
		builder.setContentText(message);
		builder.setPriority(NotificationCompat.PRIORITY_HIGH);
		builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
		builder.addAction(R.drawable.cancel, actionItem2, oPendingCancelIntent);
		builder.addAction(R.drawable.delete, actionItem1, deleteintent);

		Bitmap bitmap = null;
		if (drawable != null) {
			if (drawable instanceof BitmapDrawable) {
				bitmap = ((BitmapDrawable) drawable).getBitmap();
			} else {
				if (BFUtils.isAtleastO()) {
					if (drawable instanceof AdaptiveIconDrawable
							&& ((AdaptiveIconDrawable) drawable).getForeground() instanceof BitmapDrawable) {
						BitmapDrawable bd = (BitmapDrawable) (((AdaptiveIconDrawable)drawable).getForeground());
						bitmap = bd.getBitmap();
					}
				}
			}
			if (bitmap != null) {
				builder.setLargeIcon(bitmap);
			}
		}

		builder.setOngoing(true);
		builder.setAutoCancel(false);
		builder.setChannelId(NOTIFICATION_CHANNEL_ID);
		builder.setContentIntent(deleteintent);
		NotificationManagerCompat notificationManager = NotificationManagerCompat.from(mContext);
		if (ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
			return;
		}
		notificationManager.notify(notifyId, builder.build());
	}

	private static void createNotificationChannel(Context mContext) {
		if (BFUtils.isAtleastO()) {
			ApiHelper.prepareChannelApi();
			NotificationChannel mChannel = ApiHelper.createChannel(NOTIFICATION_CHANNEL_ID,
					mContext.getString(R.string.channel_Name), NotificationManager.IMPORTANCE_HIGH);
			mChannel.enableLights(true);
			mChannel.setLightColor(Color.RED);
			mChannel.enableVibration(true);
			mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
			Objects.requireNonNull(mContext.getApplicationContext().getSystemService(NotificationManager.class))
					.createNotificationChannel(mChannel);
		}
	}

	public static boolean isMyServiceRunning(Context mContext, Class<?> serviceClass) {
		boolean isServiceRunning = false;
		ActivityManager manager = (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (service.service.getClassName().equals(serviceClass.getName())) {
				isServiceRunning = true;
				break;
			}
		}
		return isServiceRunning;
	}

	public static boolean isRegistredConditionCheck(SubscriptionType mSubscriptionType, long mExpires_On,
													SubscriptionStatus mSubscriptionStatus) {
		if ((mSubscriptionType == SubscriptionType.PAID || mSubscriptionType == SubscriptionType.AFFILIATE || mSubscriptionType == SubscriptionType.TRIAL)
				&& new Date(mExpires_On).getTime() > System.currentTimeMillis()
				&& mSubscriptionStatus != SubscriptionStatus.NOT_ACTIVATED)
			return true;
		else
			return false;
	}
	public static boolean isPremiumActivatedConditionCheck(SubscriptionType mSubscriptionType, long expires_On,
														   SubscriptionStatus mSubscription) {
		if ((mSubscriptionType == SubscriptionType.PAID || mSubscriptionType == SubscriptionType.AFFILIATE
				|| mSubscriptionType == SubscriptionType.TRIAL) && (new Date(expires_On).getTime() > System.currentTimeMillis()
				&& mSubscription != SubscriptionStatus.NOT_ACTIVATED)) {
			return true;
		} else {
			return false;
		}
	}

	@SuppressLint("NewApi")
	public static String scanReportGenerator(final long totalFiles, final Context context, final int threatCount, final int ignoreCount) {
		String status = String.valueOf(totalFiles);
		if (totalFiles == 1) {
			status = status.concat(" " + context.getString(R.string.scan_msg_file_app));
		} else {
			status = status.concat(" " + context.getString(R.string.scan_msg_files_apps));
		}
		status = status.concat("\n");
		if (threatCount == 0) {
			status = status.concat(context.getString(R.string.scan_msg_no));
		} else if (threatCount == 1) {
			status = status.concat(threatCount + " " + context.getString(R.string.scan_msg_threat));
		} else {
			status = status.concat(threatCount + " " + context.getString(R.string.scan_msg_threats));
		}
		status = status.concat("\n");
		if (ignoreCount == 0) {
			status = status.concat("");
		} else {
			status = status.concat(String.valueOf(ignoreCount));
			if (ignoreCount == 1) {
				status = status.concat(" " + context.getString(R.string.scan_msg_item));
			} else {
				status = status.concat(" " + context.getString(R.string.scan_msg_items));
			}
			status = status.concat(" " + context.getString(R.string.scan_msg_ignored));
		}
		return status;
	}

	public void turnonWifichecker(Context context) {
		Intent svcIntent = new Intent(context, AppInstallService.class);
		context.startService(svcIntent);
	}

	public static int getProductVersionCode(Context context) {
		int appVersionNo = 0;
		PackageManager packageManager = context.getPackageManager();
		try {
			if (packageManager != null) {
				PackageInfo appInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
				if (appInfo != null) {
					appVersionNo = appInfo.versionCode;
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return appVersionNo;
	}

	public static void loadMainActivity(final Context context) {
		String emailId = loadFromPrefStore(context, "SNLogin", "SNLoginEmailId");
		String password = loadFromPrefStore(context, "SNLogin", "SNLoginPassword");
		String lastscannedfilename = loadFromPrefStore(context, K7Application.PREF_FILE_LAST_SCANNED,
				K7Application.PREF_KEY_LAST_SCANNED);
		if (lastscannedfilename != null && lastscannedfilename.contains("\u0000")) {
			String[] lastscannedfilePacakge = lastscannedfilename.split("\u0000", 2);
			callTelemetryServerIfAnyException(context, FileType.File, lastscannedfilePacakge[0],
					lastscannedfilePacakge[1]);
			saveInPrefStore(context, K7Application.PREF_FILE_LAST_SCANNED, K7Application.PREF_KEY_LAST_SCANNED, null);
		}
		Intent callingIntent;
		if (loadBooleanFromPrefStore(context, "SetupWizard", "SetupWizardShown")) {
			if (emailId != null && password != null) {
				boolean flag = RegistrationStatus.load(context).isPremiumActivated();
				if (flag) {
					callingIntent = new Intent(context, DashboardActivity.class);
				} else {
					callingIntent = new Intent(context, RegistrationChooserActivity.class);
				}
			} else {
				callingIntent = new Intent(context, LoginActivity.class);
			}
		} else {
			callingIntent = new Intent(context, EULAActivity.class);
		}
		context.startActivity(callingIntent);
	}

	private static void callTelemetryServerIfAnyException(final Context context, final FileType fileType,
														  final String fileName, final String packageName) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				if (K7Application.TELEMETRY_TRIGGER) {
					TeleUtil utilTelemetry = new TeleUtil(context);
					DatabaseHelper db = new DatabaseHelper(context);
					BFUtilCommon.k7Log("Info", LOG_TAG, "" + packageName + " Telemetry Enabled " + fileName, true);
					String md5 = "";
					FileInputStream fis = null;
					File file = new File(fileName);
					try {
						fis = new FileInputStream(file);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
					long size = file.length();
					try {
						if (fis != null) {
							md5 = new String(Hex.encodeHex(DigestUtils.md5(fis)));
							fis.close();
						}
					} catch (IOException e) {
						BFUtilCommon.k7Log("Error", LOG_TAG, "Unable to create MD5 for " + fileName, true);
						utilTelemetry
								.storeErrorMessageInDB("Unable to create MD5 for " + fileName, "Scan", utilTelemetry.getCurrentDate());
					}
					String filePath = fileName;
					String appName = "";
					String storeName = "";
					String store = "";
					String install_time = "";
					Boolean accessibilityServiceOn = null;
					boolean deviceAdmin = false;
					if (fileType == FileType.Application) {
						install_time = utilTelemetry.getAppInstallTime(packageName);
						store = utilTelemetry.getMarketName(packageName);
						storeName = utilTelemetry.getStoreName(store);
						appName = utilTelemetry.getAppName(packageName);
						accessibilityServiceOn = BFUtils.isAccessibilitySettingsOn(context);
						deviceAdmin = utilTelemetry.isDeviceAdmin(context, packageName);
					}
					int eventPID = (int) db.insertIntoEventMaster(new EventMaster(
							TeleEnumHelper.OnDemandScan.toPosition(), "",
							TeleEnumHelper.ScanCompleteStatus.toPosition(), "file", "", "", "1"));
					BFUtilCommon.k7Log("Info", LOG_TAG, "eventPID " + eventPID, true);
					String app_logo_md5 = "";
					if (fileType == FileType.Application) {
						app_logo_md5 = utilTelemetry.getLogoHashValue(packageName);
					} else {
						app_logo_md5 = utilTelemetry.getLogoHashValueFromApk(filePath);
					}
					String pkg_Name = "";
					if (fileType == FileType.Application) {
						pkg_Name = packageName;
					} else {
						pkg_Name = utilTelemetry.getPackagenameFromApk(filePath);
					}
					String file_name = "";
					if (fileType == FileType.Application) {
						file_name = appName;
					} else {
						file_name = utilTelemetry.getNameFromApk(filePath);
					}
					EventDetails sd = new EventDetails(eventPID, TeleEnumHelper.OnDemandScan.toPosition(), md5, "",
							size, file_name, pkg_Name, "N/A", "N/A", "N/A", fileName, "N/A", "N/A", storeName, store,
							app_logo_md5, "", deviceAdmin, accessibilityServiceOn, "", "", false, false, utilTelemetry.getScanLoc(), install_time, "LAST_SCAN_ERROR");
					db.insertEventDetails(sd);
					K7Tasks.callTelemetryIntendService(context, "OD", false);
				}
			}
		});
		thread.start();
	}

	public static String runCommand(String command) {
		StringBuffer output = new StringBuffer();
		Process p;
		try {
			p = Runtime.getRuntime().exec(command);
			BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
			char[] buffer = new char[4096];
			while (true) {
				int read = reader.read(buffer);
				if (read <= 0) {
					break;
				}
				output.append(buffer, 0, read);
			}
			reader.close();
			p.waitFor();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return output.toString();
	}

	/**
	 * writes text to file
	 *
	 * @param data
	 *            String text to be written to a file
	 * @param fileName
	 *            name of the file
	 */
	public static void writeFile(final String data, final String fileName) {

		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(final Void... params) {
				String root = Environment.getExternalStorageDirectory() + File.separator + "vsmLog" + File.separator;
				// Open a file to write to
				File folder = new File(root);
				if (!folder.exists()) {
					folder.mkdir();
				}

				try {
					File file = new File(folder, fileName + ".txt");

					if (!file.exists()) {
						file.createNewFile();
					}

					FileOutputStream fostream = new FileOutputStream(file, true);
					OutputStreamWriter fwrite = new OutputStreamWriter(fostream);
					fwrite.append("\n" + data);
					fwrite.flush();
					fwrite.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;
			}

		};

		task.execute();
	}

	public static List<K7AppProfile> getRunningAppPackages(Context context) {
		List<String> checkedPackages = new ArrayList<String>();
		List<K7AppProfile> list = new ArrayList<K7AppProfile>();
		UsageStatsManager mUsageStats = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
		long end = System.currentTimeMillis();
		Log.v("BFUtil", "  " + end);
		List<UsageStats> stats = mUsageStats.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, end - 100000, end);
		Log.v("BFUtil", " stats.size() " + stats.size());
		if (stats != null && !stats.isEmpty()) {
			for (int i = 0; i < stats.size(); ++i) {
				String packageName = stats.get(i).getPackageName();
				if (!checkedPackages.contains(packageName)) {
					try {
						PackageInfo appInfo = context.getPackageManager().getPackageInfo(packageName, 0);
						K7AppProfile app = new K7AppProfile();
						app.setPackageInfo(appInfo);
						app.setRunning(true);
						list.add(app);
						checkedPackages.add(packageName);
					} catch (PackageManager.NameNotFoundException e) {
						Log.d("FetchRunningApps", "Could not find package with name " + packageName);
					}
				}
			}
		} else {
			// No usage stats available: open the usage access settings
			Intent intent = new Intent();
			intent.setAction(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS);
			context.startActivity(intent);
		}

		return list;

	}

	public static List<K7AppProfile> getInstalledPackages(final Context mContext) {
		List<K7AppProfile> list = new ArrayList<K7AppProfile>();

		List<ResolveInfo> installedApps = BFUtils.getAllLauncherIntentResolversSorted(mContext);

		for (ResolveInfo ri : installedApps) {
			try {
				String packageName = ri.activityInfo.packageName;
				PackageInfo appInfo = mContext.getPackageManager().getPackageInfo(packageName, 0);
				K7AppProfile app = new K7AppProfile();
				app.setPackageInfo(appInfo);
				app.setRunning(true);
				list.add(app);
			} catch (PackageManager.NameNotFoundException e) {
				Log.d("FetchRunningApps", "Could not find package with name ");
			}
		}

		return list;

	}

	public static boolean isAccessibilitySettingsOn(Context mContext) {
		int accessibilityEnabled = 0;
		final String service = mContext.getPackageName() + "/" + MyAccessibilityService.class.getCanonicalName();
		try {
			accessibilityEnabled = Settings.Secure.getInt(
					mContext.getApplicationContext().getContentResolver(),
					Settings.Secure.ACCESSIBILITY_ENABLED);
			Log.v(LOG_TAG, "accessibilityEnabled = " + accessibilityEnabled);
		} catch (Settings.SettingNotFoundException e) {
			Log.e(LOG_TAG, "Error finding setting, default accessibility to not found: "
					+ e.getMessage());
		}
		TextUtils.SimpleStringSplitter mStringColonSplitter = new TextUtils.SimpleStringSplitter(':');

		if (accessibilityEnabled == 1) {
			Log.v(LOG_TAG, "***ACCESSIBILITY IS ENABLED*** -----------------");
			String settingValue = Settings.Secure.getString(
					mContext.getApplicationContext().getContentResolver(),
					Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
			if (settingValue != null) {
				mStringColonSplitter.setString(settingValue);
				while (mStringColonSplitter.hasNext()) {
					String accessibilityService = mStringColonSplitter.next();

					Log.v(LOG_TAG, "-------------- > accessibilityService :: " + accessibilityService + " " + service);
					if (accessibilityService.equalsIgnoreCase(service)) {
						Log.v(LOG_TAG, "We've found the correct setting - accessibility is switched on!");
						return true;
					}
				}
			}
		} else {
			Log.v(LOG_TAG, "***ACCESSIBILITY IS DISABLED***");
		}

		return false;
	}

	public static List<PackageInfo> getLauncherPackageInfo(Context context) {
		List<PackageInfo> packagesList = new ArrayList<PackageInfo>();

		List<ResolveInfo> appList = BFUtils.getAllLauncherIntentResolversSorted(context);

		for (ResolveInfo resolveInfo : appList) {
			try {
				packagesList.add(context.getPackageManager().getPackageInfo(resolveInfo.activityInfo.packageName,
						PackageManager.GET_PERMISSIONS));
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}

		return packagesList;
	}

	private static List<ResolveInfo> getAllLauncherIntentResolversSorted(Context context) {
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

		List<ResolveInfo> resolveInfoList = context.getPackageManager().queryIntentActivities(mainIntent, 0);
		// Sort these alphabetically:
		Collections.sort(resolveInfoList, new ResolveInfo.DisplayNameComparator(context.getPackageManager()));

		return resolveInfoList;
	}

	public static void loadRegistrationChooser(Context context, String affiliateKey, String requestIndex) {
		BFUtils.saveInPrefStore(context, "SetupWizard", "SetupWizardShown", true);
		if (affiliateKey == null) {
			Intent in = new Intent(context, SetupWizardActivity.class);
			context.startActivity(in);
		} else {
			String dataURI = "affliatescheme://snaffiliate?serial=" + affiliateKey;
			Intent in = new Intent(context, ProductAutoRegistrationActivity.class);
			in.setData(Uri.parse(dataURI));
			context.startActivity(in);
		}
	}

	public static void addLog(Context context, ActivityType type, String desc) {
		try {
			ActivityLogDBHelper dbHelper = new ActivityLogDBHelper(context);
			ActivityLog log = new ActivityLog();
			log.setTime(new Date());
			log.setActivity(type);
			log.setDescription(desc);
			dbHelper.addActivityLog(log);
		}catch (SQLiteDatabaseLockedException e){}	}
	public static String getDisplayBytes(long size) {
		String s = "";
		float value = size;
		if (value > 1024) {
			value = value / 1024;
			s = "KB";
		} else {
			s = "B";
		}
		if (value > 1024) {
			value = value / 1024;
			s = "MB";
		}
		if (value > 1024) {
			value = value / 1024;
			s = "GB";
		}
		return String.format("%.1f %s", value, s);
	}

	public static String getStringFromEditText(EditText data) {
		Editable s = null;
		if (data != null) {
			s = data.getText();
		}
		return s != null ? s.toString() : "";
	}

	public static Typeface getTypeFaceRobotoLight(Context context) {
		return Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");
	}

	public static Typeface getTypeFaceRobotoBoldCondensed(Context context) {
		return Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-BoldCondensed.ttf");
	}

	public static String getInstallationId(final Context ctx) {
		return loadFromPrefStore(ctx, "Config", "InstallId");
	}

	public static void setInstallationId(final Context ctx, final String installId) {
		saveInPrefStore(ctx, "Config", "InstallId", installId);
	}

	public static void setVirusDefinitionVersion(final Context ctx, final String fullVersion) {
		saveInPrefStore(ctx, "Config", "VirusDefVer", fullVersion);
	}

	public static String getVirusDefinitionVersion(final Context ctx) {
		return loadFromPrefStore(ctx, "Config", "VirusDefVer");
	}

	public static String findStringById(Context ctx, int id) {
		return ctx.getResources().getString(id);
	}

	public static Drawable findDrawableById(Context ctx, int id) {
		return ctx.getResources().getDrawable(id);
	}
	public static int findColorById(Context ctx, int id) {
		return ctx.getResources().getColor(id);
	}

	public static String getProductVersion(Context context) {
		String appVersion = "";
		PackageManager packageManager = context.getPackageManager();
		try {
			if (packageManager != null) {
				PackageInfo appInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
				if (appInfo != null) {
					appVersion = String.valueOf(appInfo.versionName);
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return appVersion;
	}

	public static String getDeviceUsername(final Context context) {
		final String email = getDeviceEMailAddress(context);
		if (email == null) {
			return null;
		}

		final String[] emailParts = email.split("@");
		return emailParts[0];
	}

	public static String getDeviceEMailAddress(final Context context) {
		final AccountManager accountManager = AccountManager.get(context);
		if (accountManager != null) {
			Account[] accounts = accountManager.getAccountsByType("com.google");
			if (accounts != null && accounts.length > 0) {
				Account account = accounts[0];
				if (account != null) {
					return account.name;
				}
			}
		}

		return "";
	}

	public static int getCpuUsageInPercentage() {
		String CMD = "top -n 1";

		String output = BFUtils.runCommand(CMD);
		int cpuUsage = 0;
		if (!output.equals("")) {
			if (output.contains(System.getProperty("line.separator"))) {
				String data = output.substring(0, output.indexOf("\n", 10));

				Pattern pattern = Pattern.compile("[0-9]+");
				Matcher matcher = pattern.matcher(data);
				while (matcher.find()) {
					cpuUsage += Integer.parseInt(matcher.group());
				}
			}
		}
		return cpuUsage;
	}

	public static int getCurrentBatteryLevel(final Context context) {
		final IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		final Intent batteryStatus = context.registerReceiver(null, intentFilter);
		int BatteryLevel = 0;
		if (batteryStatus != null) {
			BatteryLevel = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		}
		return BatteryLevel;
	}

	public static String getWiFiMacAddress(final Context context) {
		String macAddress = "";
		WifiManager wManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if (wManager != null) {
			macAddress = wManager.getConnectionInfo().getMacAddress();
		}
		return macAddress;
	}

	public static boolean isMobileDataEnabled(final Context context) {
		boolean mobileDataEnabled = false; // Assume disabled
		final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		try {
			final Class cmClass = cm.getClass();
			final Method method = cmClass.getDeclaredMethod("getMobileDataEnabled");
			if (method != null) {
				method.setAccessible(true);
				mobileDataEnabled = (Boolean) method.invoke(cm);
			}
		} catch (final NoSuchMethodException e) {
			e.printStackTrace();
		} catch (final InvocationTargetException e) {
			e.printStackTrace();
		} catch (final IllegalAccessException e) {
			e.printStackTrace();
		}
		return mobileDataEnabled;
	}

	public static boolean isWiFiEnabled(final Context context) {
		final ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo wifiNetInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return wifiNetInfo != null && wifiNetInfo.isAvailable() && wifiNetInfo.isConnected();
	}

	public static boolean isConnectedToInternet(final Context context) {
		return isWiFiEnabled(context) || isMobileDataEnabled(context);
	}

	public static long getTotalRAMSize(final Context context) {
		return getRAMSizePostAPI16(context);
	}

	private static long getRAMSizePreAPI16() {
		long rspRam = 0;
		try {
			final BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"), 8192);
			rspRam = Integer.valueOf(reader.readLine().split("\\s+")[1]);
			reader.close();
		} catch (final FileNotFoundException e) {
			e.printStackTrace();
		} catch (final IOException e) {
			e.printStackTrace();
		}
		return rspRam;
	}

	private static long getRAMSizePostAPI16(final Context context) {
		final ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		final ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		manager.getMemoryInfo(mi);
		return (mi.totalMem / 1024);
	}

	@SuppressLint("NewApi")
	public static Notification generateNotification(Context context, String message, String title, boolean autoCancel,
			String channelId, int importance) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setContentTitle(title).setContentText(message).setAutoCancel(autoCancel).setSmallIcon(R.drawable.icon);

		if (BFUtils.isAtleastO()) {
			NotificationChannel mChannel = ApiHelper.createChannel(channelId,"Sample Vendor", importance);
			mChannel.setLightColor(Color.RED);
			mChannel.enableLights(true);
			builder.setChannelId(channelId);
		}
		return builder.build();
	}

	@SuppressLint("NewApi")
	public static Notification displayNotification(Context context, String channel_id, String message) {
		String name = context.getResources().getString(R.string.app_name);
		BFUtils.createNotificationChannel(context, channel_id, name);

		Intent mainIntent = new Intent(context, SplashScreen.class);

		int flags = 0;
		if (BFUtils.isAtleastM()) {
			flags = PendingIntent.FLAG_IMMUTABLE;
		}
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, mainIntent, flags);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel_id);
		builder.setContentTitle(name).setContentText(message).setSmallIcon(R.drawable.icon)
				.setContentIntent(contentIntent);

		return builder.build();
	}

	@SuppressLint("NewApi")
	public static void createNotificationChannel(Context context, String channel_id, String name) {
		// Create the NotificationChannel, but only on API 26+ because
		// the NotificationChannel class is new and not in the support library
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = ApiHelper.createChannel(channel_id, name, NotificationManager.IMPORTANCE_NONE);

			// Register the channel with the system
			NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(channel);
		}
	}

	@SuppressLint("NewApi")
	public static void create_NotificationChannel(Context context) {
		// Create the NotificationChannel, but only on API 26+ because
		// the NotificationChannel class is new and not in the support library
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = ApiHelper.createChannel("K7ChannelJP", "Foreground Service Channel",
					NotificationManager.IMPORTANCE_NONE);
			// Register the channel with the system
			NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(channel);

		}
	}

	public static File sdCardPath() {
		File storage = null;
		File[] storageFiles = new File("/storage/").listFiles();
		for (File file : storageFiles) {
			System.out.println("*** :" + Environment.getExternalStorageDirectory().getAbsolutePath());

			if (!file.getAbsolutePath().equals(Environment.getExternalStorageDirectory().getAbsolutePath())
					&& file.isDirectory() && file.canRead()) {
				return file;
			}
		}
		return storage;
	}

	public static String getSDPath(Context context) {
		String sdCardPath = null;
		boolean isMounted = android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED);
		boolean isReadOnly = android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED_READ_ONLY);

		if (!(isMounted || isReadOnly)) {
			return null;
		}

		File[] externalFileDirs = context.getExternalFilesDirs("external");
		for (File file : externalFileDirs) {
			if (file == null) {
				continue;
			}

			int index = file.getAbsolutePath().lastIndexOf("/Android/data");
			if (index < 0) {
				Log.w("File : ", "unexpeted file dir :" + file.getAbsolutePath());
			} else {
				String path = file.getAbsolutePath().substring(0, index);

				try {
					path = new File(path).getCanonicalPath();
				} catch (IOException e) {
					e.printStackTrace();
				}

				// Check if path is not default external storage
				if (!path.equals(Environment.getExternalStorageDirectory().getAbsolutePath())) {
					sdCardPath = path;
				}
			}
		}
		return sdCardPath;
	}

	public static boolean isAutoresetWarning(Context context){
		if (isAtleastR()){
			PackageManager pm = context.getPackageManager();
			return !pm.isAutoRevokeWhitelisted();
		}
		return false;
	}

	public static boolean isShowPermissionWarning(Context context, String[] permission) {
		boolean showWarning = false;
		if (BFUtils.isAtleastM()) {
			for (String value : permission) {
				boolean perm = ActivityCompat.checkSelfPermission(context, value) != PackageManager.PERMISSION_GRANTED;
				boolean status = BFUtils.loadBooleanFromPrefStore(context, K7Application.PERMISSIONS_STATUS, value);
				if(perm) {
					if (status == true) {
						showWarning = true;
						break;
					}
				}
			}
		}
		return showWarning;
	}

	public static boolean isAppDeviceAdmin(Context mContext) {
		DevicePolicyManager manager = (DevicePolicyManager) mContext.getSystemService(Context.DEVICE_POLICY_SERVICE);

		if (manager != null) {
			return manager.isAdminActive(new ComponentName(mContext, DeviceSecurityAdminReceiver.class));
		}

		return false;
	}

	public static void enableAdminMode(Context context) {

		ComponentName devAdminReceiver = new ComponentName(context, DeviceSecurityAdminReceiver.class);

		Intent intentAdmin = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
		intentAdmin.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, devAdminReceiver);
		intentAdmin.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
				findStringById(context, R.string.admin_request_explanation));
		context.startActivity(intentAdmin);

	}

	public static boolean isIgnoredBO(Context mContext) {
		if (BFUtils.isAtleastS()) {
			PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
			return pm.isIgnoringBatteryOptimizations(mContext.getPackageName());
		}
		return true;
	}

	public static boolean isSetupFinished(Context mContext) {
		if (!BFUtils.isAtleastM())
			return true;

		PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
		boolean canDrawOverlays = Settings.canDrawOverlays(mContext);
		boolean isIgnoredBO = powerManager.isIgnoringBatteryOptimizations(mContext.getPackageName());
		return canDrawOverlays & isIgnoredBO;
	}

	public static String getCurrentDateTime() {
		Calendar c = Calendar.getInstance();
		SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		dateformat.setTimeZone(TimeZone.getTimeZone("UTC"));
		return dateformat.format(c.getTime());
	}
}
