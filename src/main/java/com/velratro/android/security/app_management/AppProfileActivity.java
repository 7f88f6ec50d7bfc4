/*
 * Shows one app's profile: its name, icon and size, process stats refreshed every three seconds
 * while the screen is visible, and its network traffic for today, the past week and the past
 * month. onCreate reads the K7AppProfile from the intent and fills the fixed fields, then starts
 * the traffic load. On M and later a GetNetworkStats task queries NetworkStatsManager off the main
 * thread, then createNetworkSection builds one view per period and the radio tabs swap those views
 * into a container. onResume starts a refresh loop in which a worker thread parses ps, top and
 * /proc output into appProfile, and the main thread then copies those values into the text views.
 */
package com.velratro.android.security.app_management;

import android.Manifest;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Debug.MemoryInfo;
import android.os.Handler;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.InflateException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.velratro.android.security.R;
import com.velratro.android.security.framework.K7Activity;
import com.velratro.android.security.network_monitor.NetworkLogDBHelper;
import com.velratro.android.security.network_monitor.NetworkStat;
import com.velratro.android.security.network_monitor.NetworkStats;
import com.velratro.android.security.util.BFUtilCommon;
import com.velratro.android.security.util.BFUtils;
import com.velratro.android.security.util.K7Tasks;

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

/**
 * Holds the profile, the three prebuilt traffic views and the refresh-loop state. Worker threads
 * write appProfile and networkStats, and the main thread reads them.
 */
public class AppProfileActivity extends K7Activity {

	ImageView icon = null;
	TextView title = null;
	TextView appSize = null;
	TextView memUsage = null;
	TextView cpuUsage = null;
	TextView threads = null;
	TextView services = null;
	/**
	 * Comes from the intent extra "app_profile". updateAppStats fills its running flag and
	 * counters on a worker thread, and updateView reads them on the main thread.
	 */
	K7AppProfile appProfile;
	/**
	 * Created in onCreate on the main thread, so every appInfoFetcher repost through it runs on
	 * the main thread.
	 */
	Handler handler = null;
	Context context;
	/**
	 * Selects the icon for each traffic row in getSubSection; TOTAL gets no icon.
	 */
	public enum AppInfoType {DATA,WiFi,ROAMING,TOTAL}
	private LinearLayout mNetworkStatsContainer;
	/**
	 * The today, week and month views are built once by createNetworkSection, and the tab listener
	 * swaps them in and out of mNetworkStatsContainer.
	 */
	private ViewGroup mTodayView;
	private ViewGroup mWeekView;
	private ViewGroup mMonthView;
	/**
	 * Filled either by GetNetworkStats.doInBackground or by NetworkLogDBHelper, and it must be set
	 * before createNetworkSection reads it.
	 */
	NetworkStats networkStats;
	/**
	 * Written by onResume and onPause and read by the main-thread repost in appInfoFetcher.
	 * Because all three run on the main thread, the loop sees the current value.
	 */
	boolean resumed = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_profile);
		handler = new Handler();
		context = this;

		icon = (ImageView) findViewById(R.id.app_profile_icon);
		title = (TextView) findViewById(R.id.app_profile_title);
		appSize = (TextView) findViewById(R.id.app_profile_size);
		memUsage = (TextView) findViewById(R.id.app_profile_mem_usage);
		cpuUsage = (TextView) findViewById(R.id.app_profile_cpu_usage);
		threads = (TextView) findViewById(R.id.app_profile_threads);
		services = (TextView) findViewById(R.id.app_profile_services);

		Intent intent = getIntent();
		if (intent != null) {
			PackageManager packageManager = getPackageManager();
			if (packageManager != null) {
				// The profile is passed as a Parcelable, and without it the screen has nothing to
				// show, so the activity finishes at once.
				appProfile = intent.getParcelableExtra("app_profile");

				if (appProfile != null) {
					// The uid taken from applicationInfo is used later for the NetworkStatsManager
					// queries, the logged-stats lookup and the service count.
					if(appProfile.getPackageInfo().applicationInfo != null)
						appProfile.setUid(appProfile.getPackageInfo().applicationInfo.uid);
					CharSequence applicationLabel = packageManager.getApplicationLabel(appProfile
						.getPackageInfo().applicationInfo);
					// Falls back to the package name when the package manager gives no label.
					title.setText(applicationLabel == null ? appProfile.getPackageInfo().packageName
							: applicationLabel);
					try {
						icon.setImageDrawable(packageManager.getApplicationIcon(appProfile
								.getPackageInfo().packageName));
					} catch (PackageManager.NameNotFoundException e) {
						// A package that can no longer be resolved only loses its icon; the rest
						// of the screen is still filled.
						BFUtilCommon.k7Log("Error", K7Activity.class.getSimpleName(), "Could not fetch package & icon", true);
					}
				} else {
					finish();
					return;
				}
			}
		}

		// Shows the raw value from the profile, with no unit added here.
		appSize.setText(String.valueOf(appProfile.getAppSize()));
		// On M and later traffic comes from NetworkStatsManager on a background task, and the
		// section is built in onPostExecute; older releases read the app's own logged stats
		// synchronously and build the section at once.
		if (BFUtils.isAtleastM()) {
			new GetNetworkStats(appProfile.getUid()).execute();
		}
		else {
			networkStats = new NetworkLogDBHelper(this).getNetworkStats(appProfile.getUid());
			createNetworkSection();
		}
		
		RadioGroup tab  = (RadioGroup) findViewById(R.id.app_profile_tab_button_container);
		// Each tab replaces the container's single child with the prebuilt view for that period,
		// so switching tabs never re-queries traffic.
		tab.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.app_info_tab_today) {
					if((mNetworkStatsContainer != null) && (mTodayView != null)) {
						mNetworkStatsContainer.removeAllViews();
						mNetworkStatsContainer.addView(mTodayView);
					}
				} else if (checkedId == R.id.app_info_tab_weekly) {
					if((mNetworkStatsContainer != null) && (mTodayView != null)) {
						mNetworkStatsContainer.removeAllViews();
						mNetworkStatsContainer.addView(mWeekView);
					}
				} else if (checkedId == R.id.app_info_tab_monthly) {
					if((mNetworkStatsContainer != null) && (mTodayView != null)) {
						mNetworkStatsContainer.removeAllViews();
						mNetworkStatsContainer.addView(mMonthView);
					}
				}
				// The week and month views are not attached when onCreate applies the font to the
				// root view, and on M the whole section is built later. The font is therefore
				// reapplied to the container each time a view is swapped in.
				changeDefaultFont((ViewGroup) findViewById(R.id.app_profile_network_container), BFUtils.getTypeFaceRobotoLight(context));
			}
		});
		changeDefaultFont((ViewGroup) findViewById(R.id.app_profile_root_view), BFUtils.getTypeFaceRobotoLight(this));
		setTabFonts();
		
	}

	private void setTabFonts() {
		RadioButton radioButton = (RadioButton) findViewById(R.id.app_info_tab_today);
		if(radioButton != null)
			radioButton.setTypeface(BFUtils.getTypeFaceRobotoBoldCondensed(context));
		radioButton = (RadioButton) findViewById(R.id.app_info_tab_weekly);
		if(radioButton != null)
			radioButton.setTypeface(BFUtils.getTypeFaceRobotoBoldCondensed(context));
		radioButton = (RadioButton) findViewById(R.id.app_info_tab_monthly);
		if(radioButton != null)
			radioButton.setTypeface(BFUtils.getTypeFaceRobotoBoldCondensed(context));
		
		Button  button  = (Button) findViewById(R.id.app_profile_system_info);
		if(button != null)
			button.setTypeface(BFUtils.getTypeFaceRobotoBoldCondensed(context));
		
		
		TextView textView  = (TextView) findViewById(R.id.app_info_page_titile);
		if(textView != null)
			textView.setTypeface(BFUtils.getTypeFaceRobotoBoldCondensed(context));
			
		if(title != null)
			title.setTypeface(BFUtils.getTypeFaceRobotoBoldCondensed(context));
		
	}

	/**
	 * Builds all three period views up front from networkStats, but attaches only today's. The tab
	 * listener attaches the others later.
	 */
	private void createNetworkSection() {
		mNetworkStatsContainer  = (LinearLayout) findViewById(R.id.app_profile_network_container);

		mTodayView = (getTimeGroupedNetworkSection(mNetworkStatsContainer, networkStats.getDayStat()));
	
		mWeekView = (getTimeGroupedNetworkSection(mNetworkStatsContainer, networkStats.getWeekStat()));
		
		mMonthView = (getTimeGroupedNetworkSection(mNetworkStatsContainer, networkStats.getMonthStat()));

		
		if((mNetworkStatsContainer != null) && (mTodayView != null)){
			mNetworkStatsContainer.addView(mTodayView);
		}
	}

	/**
	 * Inflates one period's card without attaching it, then adds four rows from the given stat in
	 * the order mobile data, roaming, Wi-Fi, total.
	 */
	private ViewGroup getTimeGroupedNetworkSection(
			ViewGroup parent, NetworkStat  stat) {
		
		ViewGroup networkSection =  (ViewGroup) getLayoutInflater().inflate(R.layout.app_profile_network_section, parent, false);
		
		LinearLayout itemLayout = (LinearLayout) networkSection.findViewById(R.id.app_profile_network_section_item);
		
		View  dataSection = getSubSection(AppInfoType.DATA, itemLayout, stat.getMobileRxBytes(), stat.getMobileTxBytes(), stat.getMobileBytes());
		View  roamingSection = getSubSection(AppInfoType.ROAMING, itemLayout, stat.getRoamingRxBytes(), stat.getRoamingTxBytes(), stat.getRoamingBytes());
		View  wifiSection = getSubSection(AppInfoType.WiFi, itemLayout, stat.getWifiRxBytes(), stat.getWifiTxBytes(), stat.getWifiBytes());
		View  totalSection = getSubSection(AppInfoType.TOTAL, itemLayout, stat.getRxBytes(), stat.getTxBytes(), stat.getBytes());
	
		itemLayout.addView(dataSection);
		itemLayout.addView(roamingSection);
		itemLayout.addView(wifiSection);
		itemLayout.addView(totalSection);
		
		return networkSection;
	}
	
	/**
	 * Inflates a row with attachToRoot false, so the caller adds it. Each byte count is formatted
	 * by BFUtils.getDisplayBytes, and missing views in the layout are skipped.
	 */
	private View getSubSection(AppInfoType type, ViewGroup parent, long rxByte, long txByte, long totalBytes) {
		View				subSection;
		ImageView			icon;
		
		TextView			tx;
		TextView			rx;
		TextView			total;
		subSection = getLayoutInflater().inflate(R.layout.app_profile_network_section_sub_type, parent, false);

		if (subSection != null) {
			icon = (ImageView) subSection.findViewById(R.id.network_icon);
			tx = (TextView) subSection.findViewById(R.id.network_tx_value);
			rx = (TextView) subSection.findViewById(R.id.network_rx_value);
			total = (TextView) subSection.findViewById(R.id.network_total_value);
			
			if(tx != null)
				tx.setText(BFUtils.getDisplayBytes(txByte));
			if(rx != null)
				rx.setText(BFUtils.getDisplayBytes(rxByte));
			if(total != null)
				total.setText(BFUtils.getDisplayBytes(totalBytes));
			
			switch (type) {
			case DATA:
				if(icon != null)
					icon.setImageResource(R.drawable.three_g_icon);
				break;
			case WiFi:
				if(icon != null)
					icon.setImageResource(R.drawable.wifi_icon);
				break;
			case ROAMING:
				if(icon != null)
					icon.setImageResource(R.drawable.roaming_icon);
				break;
			// The total row has no icon, so both the bitmap and the background are cleared.
			case TOTAL:
				if(icon != null)
				{
					icon.setImageBitmap(null);
					icon.setBackgroundResource(0);
				}
				break;
				
			default:
				break;
			}
		}
		return subSection;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		setHelpDialogTexts(R.string.help_dlg_app_info_title, R.string.help_dlg_app_info_message);
		// Starts the refresh loop; appInfoFetcher reposts itself while the screen is resumed.
		resumed = true;
		// Runs the first pass from a new thread. appInfoFetcher itself only starts another worker,
		// so the shell commands never run on the main thread.
		new Thread(new Runnable() {

			@Override
			public void run() {
				appInfoFetcher.run();
			}
		}).start();

	}

	@Override
	public void onPause() {
		// Drops the pending 3-second repost, and a run under way posts no next one, so the loop
		// stops while the screen is hidden.
		resumed = false;
		handler.removeCallbacks(appInfoFetcher);
		super.onPause();
	}
	/**
	 * Opens the system app-details screen for this package, built from a "package" scheme URI.
	 */
	public void onSystemInfoClicked(View view){
		Intent in = new Intent();
		in.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		in.setData(Uri.fromParts("package", appProfile.getPackageInfo().packageName, null));
		startActivity(in);
	}
	
	/**
	 * One refresh pass. A worker gathers stats through updateAppStats, then the main thread shows
	 * them and schedules the next pass 3000 ms later if the screen is still resumed.
	 */
	Runnable appInfoFetcher = new Runnable() {

		@Override
		public void run() {
			new Thread(new Runnable() {

				@Override
				public void run() {

					updateAppStats();

					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							updateView();
							// Reposted on the main thread, so it sees onPause's flag; the old post
							// is dropped first, so a resume while a run was under way leaves one loop.
							handler.removeCallbacks(appInfoFetcher);
							if (resumed)
								handler.postDelayed(appInfoFetcher, 3000);
						}
					});
				}
			}).start();
		}
	};

	/**
	 * Copies the values set by updateAppStats into the four text views. When called from the main
	 * thread, as appInfoFetcher does, runOnUiThread runs the block at once. A process that is not
	 * running shows the not_running string in every field instead of zeros.
	 */
	private void updateView() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (appProfile.isRunning()) {
					memUsage.setText(appProfile.getMemUsage() + " KB");
					cpuUsage.setText(appProfile.getCpuUsage() + "");
					threads.setText(appProfile.getNumThreads() + "");
					services.setText(appProfile.getNumServices() + "");
				} else {
					String notRunning = BFUtils.findStringById(context, R.string.not_running);
					memUsage.setText(notRunning);
					cpuUsage.setText(notRunning);
					threads.setText(notRunning);
					services.setText(notRunning);
				}
			}
		});
	}

	/**
	 * Runs on a worker thread because it starts shell processes. The PID from ps decides the case.
	 * With no PID, every counter is reset to 0 and running is set to false. With a PID, memory
	 * comes from the PSS in KB, CPU from top, threads from /proc, and services are counted by uid.
	 */
	private void updateAppStats() {
		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		
		String PID = getPID(BFUtils.runCommand("ps " + appProfile.getPackageInfo().packageName));
		BFUtilCommon.k7Log("Verbose", K7Activity.class.getSimpleName(), "*** " + PID, true);
		if (PID == null) {
			appProfile.setRunning(false);
			appProfile.setMemUsage(0);
			appProfile.setCpuUsage(0);
			appProfile.setNumThreads(0);
			appProfile.setNumServices(0);
		} else {
			BFUtilCommon.k7Log("Verbose", K7Activity.class.getSimpleName(), "** " + PID, true);
			int iPID = Integer.parseInt(PID);
			// top lists processes by process name, which can differ from the package name that ps
			// was given.
			String processName = appProfile.getPackageInfo().applicationInfo.processName;
			
			appProfile.setRunning(true);
			appProfile.setMemUsage(getMemUsage(am, iPID));
			appProfile.setCpuUsage(getCpuUsage(processName));
			appProfile.setNumThreads(getNumThreads(iPID));
			appProfile.setNumServices(getNumServices(am));
		}
	}
	
	private ActivityManager.RunningAppProcessInfo getRunningApp(
			ActivityManager am) {

		ActivityManager.RunningAppProcessInfo runningApp;

		Iterator<ActivityManager.RunningAppProcessInfo> iter = am
				.getRunningAppProcesses().iterator();
		while (iter.hasNext()) {

			runningApp = iter.next();
			for (String pkg : runningApp.pkgList) {
				if (pkg.equals(appProfile.getPackageInfo().packageName))
					return runningApp;
			}
		}
		
		return null;
	}

	private int getMemUsage(ActivityManager am,
			RunningAppProcessInfo runningApp) {
		MemoryInfo memInfo[] = am.getProcessMemoryInfo(new int[] { runningApp.pid });
		if(memInfo != null)
			return memInfo[0].getTotalPss();
		return 0;
	}

	/**
	 * Asks ActivityManager for the memory info of this one PID and returns its total PSS in
	 * kilobytes, or 0 when no array comes back.
	 */
	private int getMemUsage(ActivityManager am,
			int pid) {
		MemoryInfo memInfo[] = am.getProcessMemoryInfo(new int[] { pid });
		if(memInfo != null)
			return memInfo[0].getTotalPss();
		return 0;
	}

	/**
	 * Takes the first line of one top snapshot that contains the process name and reads its third
	 * whitespace-separated column, or the fourth if the third has no "%". For a line such as "1234
	 * 0 5% S ..." the token "5%" gives 5. A value such as "3.5%" fails parseInt and gives 0, as
	 * does a missing line.
	 */
	private int getCpuUsage(String processName) {
		String cpuUsage = "0%";
		String cpuOutput = BFUtils.runCommand("top -n 1");
		String line = getLineContaining(cpuOutput, processName);
		
		if (line != null) {
			try {
				cpuUsage = line.trim().split(" +")[2].trim();
				if (!cpuUsage.contains("%"))
					cpuUsage=line.trim().split(" +")[3].trim();
			} catch(ArrayIndexOutOfBoundsException e) {
				BFUtilCommon.k7Log( "Error", K7Activity.class.getSimpleName(), "Some other format!!", true);
			}
		}
		if (cpuUsage.contains("%")) {
			cpuUsage = cpuUsage.replaceAll("%", "").trim();
			try {
				return Integer.parseInt(cpuUsage);
			} catch (Exception ex) {
				return 0;
			}
		}
		return 0;
	}

	private int getCpuUsage(RunningAppProcessInfo runningApp) {
		String cpuUsage = "0%";
		String cpuOutput = BFUtils.runCommand("top -n 1");
		String line = getLineContaining(cpuOutput,
				runningApp.processName);
		
		if (line != null) {
			try {
				cpuUsage = line.trim().split(" +")[2].trim();
				if (!cpuUsage.contains("%"))
					cpuUsage=line.trim().split(" +")[3].trim();
			} catch(ArrayIndexOutOfBoundsException e) {
				BFUtilCommon.k7Log( "Error", K7Activity.class.getSimpleName(), "Some other format!!", true);
			}
		}
		if (cpuUsage.contains("%")) {
			cpuUsage = cpuUsage.replaceAll("%", "").trim();
			try {
				return Integer.parseInt(cpuUsage);
			} catch (Exception ex) {
				return 0;
			}
		}
		return 0;
	}

	private int getNumThreads(RunningAppProcessInfo runningApp) {

		String threadCount = "0";
		String output = BFUtils.runCommand("cat /proc/" + runningApp.pid + "/status");
		String line = getLineContaining(output, "Threads");
		
		if (line != null) {
			line = line.replace(" ", "");
			try{
				threadCount = line.split(":")[1].trim();
			} catch(ArrayIndexOutOfBoundsException e) {
				BFUtilCommon.k7Log( "Error", K7Activity.class.getSimpleName(), "Some other format!!", true);
			}
		}

		return Integer.parseInt(threadCount.trim());
	}

	/**
	 * Reads /proc/PID/status, takes the first line containing "Threads" and removes its spaces. It
	 * then returns the part after the colon. For example, "Threads:\t23" splits into "Threads" and
	 * "\t23", and trim leaves 23. A missing line leaves the default "0".
	 */
	private int getNumThreads(int PID) {

		String threadCount = "0";
		String output = BFUtils.runCommand("cat /proc/" + PID + "/status");
		String line = getLineContaining(output, "Threads");
		
		if (line != null) {
			line = line.replace(" ", "");
			try{
				threadCount = line.split(":")[1].trim();
			} catch(ArrayIndexOutOfBoundsException e) {
				BFUtilCommon.k7Log( "Error", K7Activity.class.getSimpleName(), "Some other format!!", true);
			}
		}

		return Integer.parseInt(threadCount.trim());
	}
	
	/**
	 * Asks for up to 1000 running services and counts those whose uid equals the profile's uid.
	 * Services run by other apps sharing that uid are counted as well.
	 */
	private int getNumServices(ActivityManager am) {
		int count = 0;
		List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(1000);

		for (ActivityManager.RunningServiceInfo service : services) {
			if (service.uid == appProfile.getUid())
				count++;
		}
		return count;
	}

	/**
	 * Splits the command output on newlines and returns the first line containing the given text,
	 * or null when no line does.
	 */
	private String getLineContaining(String output, String container) {
		for (String aline : output.replace("\\t", "").split("\\n")) {
			if (aline.contains(container)) {
				return aline;
			}
		}
		return null;
	}

	// Skips the ps header line and the first column of each row; returns the next non-empty token.
	private String getPID(String output) {
		// Example: the row "u0_a45    1234  567 ..." splits on single spaces into "u0_a45",
		// several empty strings, then "1234", so 1234 is returned. With no row after the header,
		// the result is null and the app is treated as not running.
		String[] lines = output.replace("\\t", "").split("\\n");
		for (int i = 1; i < lines.length; i++) {
			String aline = lines[i];
			if (!aline.equals("")) {
				String[] tokens = aline.split(" ");
				for (int j = 1; j < tokens.length; j++) {
					BFUtilCommon.k7Log("Verbose", K7Activity.class.getSimpleName(), "*1*  " + tokens[j], true);
					if (!tokens[j].equals(""))
						return tokens[j];
				}
			}
		}
		
		return null;
	}
	private float getSize(File f) {
		StatFs fs = new StatFs(f.getPath());
		long bytes = fs.getBlockSize();
		bytes *= fs.getBlockCount();
		return bytes/1024/1024;
	}
	
	/**
	 * Loads the app's traffic from NetworkStatsManager off the main thread, then builds the
	 * network section on the main thread. The constructor runs on the thread that creates the
	 * task, which is the main thread in onCreate.
	 */
	class GetNetworkStats extends AsyncTask<Void, Void, Void> {
		int uid ;
		/**
		 * Stays null on Q and later, and also when checkRequiredPermission returns anything but 0.
		 * In both cases the cellular queries are made with a null subscriber ID.
		 */
		String subscriberID = null;

		NetworkStatsManager  networkStatsManager = null;
		
		public GetNetworkStats(int uid) {
			this.uid = uid;
			
			if (!BFUtils.isAtleastM())
				return;
			
			networkStatsManager = (NetworkStatsManager) getSystemService(Context.NETWORK_STATS_SERVICE);
			
			if(!BFUtils.isAtleastQ()) {
				TelephonyManager telephonyManager = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE));
				int ret = K7Tasks.checkRequiredPermission(context, new String[] {Manifest.permission.READ_PHONE_STATE});
				if(ret == 0)
					subscriberID = telephonyManager.getSubscriberId();
			}
			
		}


		@Override
		protected Void doInBackground(Void... params) {
			
			// A fresh NetworkStats is assigned before the manager check. When the manager is
			// missing, onPostExecute still builds the section from this unfilled object.
			networkStats = new NetworkStats();
			
			if (networkStatsManager == null)
				return null;

			setNetworkStatsMonth();

			setNetworkStatsToday();
		
			setNetworkStatsWeek();

			return null;
		}
		/**
		 * Sums the app's traffic from today's midnight until now, reading cellular buckets with
		 * the subscriber ID and Wi-Fi buckets with an empty one. On N and later, buckets flagged
		 * ROAMING_YES go to the roaming totals; all other buckets go to mobile or Wi-Fi. Only the
		 * Rx and Tx values of the day stat are set here.
		 */
		private void setNetworkStatsToday() {
			if (!BFUtils.isAtleastM())
				return;
				
			long dataRx = 0, dataTx = 0, roamingRx = 0, roamingTx = 0, wifiRx = 0, wifiTx = 0;
			Calendar calendar = new GregorianCalendar();
			// Zeroing hour, minute and second moves the start back to today's midnight; the
			// milliseconds keep their current value.
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			
			android.app.usage.NetworkStats.Bucket bucket;
			android.app.usage.NetworkStats stats = networkStatsManager.queryDetailsForUid(NetworkCapabilities.TRANSPORT_CELLULAR, subscriberID, calendar.getTimeInMillis(), System.currentTimeMillis(), uid);

			bucket = new android.app.usage.NetworkStats.Bucket();
			
			// A single Bucket is reused for each getNextBucket call, so its values are added into
			// the totals before the next call overwrites them.
			while (stats.hasNextBucket()) {
				stats.getNextBucket(bucket);
				if (BFUtils.isAtleastN() && bucket.getRoaming() == android.app.usage.NetworkStats.Bucket.ROAMING_YES) {
					roamingRx += bucket.getRxBytes();
					roamingTx += bucket.getTxBytes();
				} else {
					dataRx += bucket.getRxBytes();
					dataTx += bucket.getTxBytes();
				}
			}
			// Each query result is closed before the next query reuses the variable.
			stats.close();
			
			stats = networkStatsManager.queryDetailsForUid(NetworkCapabilities.TRANSPORT_WIFI, "", calendar.getTimeInMillis(), System.currentTimeMillis(), uid);
			
			bucket = new android.app.usage.NetworkStats.Bucket();

			while (stats.hasNextBucket()) {
				stats.getNextBucket(bucket);
				// Wi-Fi buckets marked as roaming are added to the roaming totals, together with
				// the cellular roaming buckets.
				if (BFUtils.isAtleastN() && bucket.getRoaming() == android.app.usage.NetworkStats.Bucket.ROAMING_YES) {
					roamingRx += bucket.getRxBytes();
					roamingTx += bucket.getTxBytes();
				} else {
					wifiRx += bucket.getRxBytes();
					wifiTx += bucket.getTxBytes();
				}
			}
			stats.close();

			AppProfileActivity.this.networkStats.getDayStat().setMobileTxBytes(dataTx);
			AppProfileActivity.this.networkStats.getDayStat().setMobileRxBytes(dataRx);
			AppProfileActivity.this.networkStats.getDayStat().setRoamingTxBytes(roamingTx);
			AppProfileActivity.this.networkStats.getDayStat().setRoamingRxBytes(roamingRx);
			AppProfileActivity.this.networkStats.getDayStat().setWifiTxBytes(wifiTx);
			AppProfileActivity.this.networkStats.getDayStat().setWifiRxBytes(wifiRx);
			
		}
		/**
		 * Uses the same bucket sorting as setNetworkStatsToday, but over a longer window. Going
		 * back 6 days from today's midnight covers 7 calendar days including today: on the 10th,
		 * the window starts at 00:00 on the 4th.
		 */
		private void setNetworkStatsWeek() {
			if (!BFUtils.isAtleastM())
				return;
					
			long dataRx = 0, dataTx = 0, wifiTx = 0, wifiRx = 0, roamingRx = 0, roamingTx = 0;
			Calendar calendar = new GregorianCalendar();
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.add(Calendar.DATE, -6);
			
			android.app.usage.NetworkStats.Bucket bucket;
			android.app.usage.NetworkStats stats = networkStatsManager.queryDetailsForUid(NetworkCapabilities.TRANSPORT_CELLULAR, subscriberID, calendar.getTimeInMillis(), System.currentTimeMillis(), uid);

			bucket = new android.app.usage.NetworkStats.Bucket();
			
			while (stats.hasNextBucket()) {
				stats.getNextBucket(bucket);
				if (BFUtils.isAtleastN() && bucket.getRoaming() == android.app.usage.NetworkStats.Bucket.ROAMING_YES) {
					roamingRx += bucket.getRxBytes();
					roamingTx += bucket.getTxBytes();
				} else {
					dataRx += bucket.getRxBytes();
					dataTx += bucket.getTxBytes();
				}
			}
			stats.close();
			
			stats = networkStatsManager.queryDetailsForUid(NetworkCapabilities.TRANSPORT_WIFI, "", calendar.getTimeInMillis(), System.currentTimeMillis(), uid);
			
			bucket = new android.app.usage.NetworkStats.Bucket();
			
			while (stats.hasNextBucket()) {
				stats.getNextBucket(bucket);
				if (BFUtils.isAtleastN() && bucket.getRoaming() == android.app.usage.NetworkStats.Bucket.ROAMING_YES) {
					roamingRx += bucket.getRxBytes();
					roamingTx += bucket.getTxBytes();
				} else {
					wifiRx += bucket.getRxBytes();
					wifiTx += bucket.getTxBytes();
				}
			}
			stats.close();

			AppProfileActivity.this.networkStats.getWeekStat().setMobileTxBytes(dataTx);
			AppProfileActivity.this.networkStats.getWeekStat().setMobileRxBytes(dataRx);
			AppProfileActivity.this.networkStats.getWeekStat().setRoamingTxBytes(roamingTx);
			AppProfileActivity.this.networkStats.getWeekStat().setRoamingRxBytes(roamingRx);
			AppProfileActivity.this.networkStats.getWeekStat().setWifiTxBytes(wifiTx);
			AppProfileActivity.this.networkStats.getWeekStat().setWifiRxBytes(wifiRx);
			
		}
		/**
		 * Uses the same bucket sorting, going back 30 days from today's midnight, which covers 31
		 * calendar days including today. On the 31st of a month, the window starts at 00:00 on the
		 * 1st.
		 */
		private void setNetworkStatsMonth() {
			if (!BFUtils.isAtleastM())
				return;
				
			long dataRx = 0, dataTx = 0, wifiTx = 0, wifiRx = 0, roamingRx = 0, roamingTx = 0;
			Calendar calendar = new GregorianCalendar();
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.add(Calendar.DATE, -30);
			
			android.app.usage.NetworkStats.Bucket bucket;
			android.app.usage.NetworkStats stats = networkStatsManager.queryDetailsForUid(NetworkCapabilities.TRANSPORT_CELLULAR, subscriberID, calendar.getTimeInMillis(), System.currentTimeMillis(), uid);

			bucket = new android.app.usage.NetworkStats.Bucket();
			
			while (stats.hasNextBucket()) {
				stats.getNextBucket(bucket);
				if (BFUtils.isAtleastN() && bucket.getRoaming() == android.app.usage.NetworkStats.Bucket.ROAMING_YES) {
					roamingRx += bucket.getRxBytes();
					roamingTx += bucket.getTxBytes();
				} else {
					dataRx += bucket.getRxBytes();
					dataTx += bucket.getTxBytes();
				}
			}
			stats.close();
			
			stats = networkStatsManager.queryDetailsForUid(NetworkCapabilities.TRANSPORT_WIFI, "", calendar.getTimeInMillis(), System.currentTimeMillis(), uid);
			
			bucket = new android.app.usage.NetworkStats.Bucket();

			while (stats.hasNextBucket()) {
				stats.getNextBucket(bucket);
				if (BFUtils.isAtleastN() && bucket.getRoaming() == android.app.usage.NetworkStats.Bucket.ROAMING_YES) {
					roamingRx += bucket.getRxBytes();
					roamingTx += bucket.getTxBytes();
				} else {
					wifiRx += bucket.getRxBytes();
					wifiTx += bucket.getTxBytes();
				}
			}
			stats.close();

			AppProfileActivity.this.networkStats.getMonthStat().setMobileTxBytes(dataTx);
			AppProfileActivity.this.networkStats.getMonthStat().setMobileRxBytes(dataRx);
			AppProfileActivity.this.networkStats.getMonthStat().setRoamingTxBytes(roamingTx);
			AppProfileActivity.this.networkStats.getMonthStat().setRoamingRxBytes(roamingRx);
			AppProfileActivity.this.networkStats.getMonthStat().setWifiTxBytes(wifiTx);
			AppProfileActivity.this.networkStats.getMonthStat().setWifiRxBytes(wifiRx);
			
		}
		/**
		 * Runs on the main thread after doInBackground has filled networkStats, which
		 * createNetworkSection needs. An InflateException is logged, and the traffic container is
		 * left empty.
		 */
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			try {
				createNetworkSection();
			}catch(InflateException e){
				BFUtilCommon.k7Log("Info", K7Activity.class.getSimpleName(), "InflateException" + e, true);
			}
		}
	}
}
