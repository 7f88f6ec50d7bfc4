/*
 * Schedules a recurring malware scan at 04:00 local time, either as an AlarmManager broadcast to
 * ScheduledScan or as periodic WorkManager work that runs ScanWorker. Both methods read the
 * interval from ScheduledScanConfig and cancel the schedule when it is None. Otherwise they move a
 * Calendar to 04:00 on today, on Monday of the current week, or on the 1st of the month, and push
 * it one period ahead if that moment has already passed. The alarm path hands that time straight
 * to the system, while the WorkManager path turns it into an initial delay before a fixed 1, 7 or
 * 30 day period.
 */
package com.velratro.android.security.util

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.velratro.android.security.malware_protection.ScheduledScan
import com.velratro.android.security.malware_protection.ScheduledScanConfig
import com.velratro.android.security.malware_protection.scan.ScanWorker
import com.velratro.android.security.type.ScheduleInterval
import java.util.Calendar
import java.util.concurrent.TimeUnit

class K7CommonTask {
    companion object {
        /**
         * Both cancel and set use a PendingIntent built from request code 0 and the same Intent,
         * so the system treats them as one alarm: cancelling removes an earlier alarm, and setting
         * again replaces it.
         */
        fun scheduleScanAlarm(context: Context) {
            (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).also { alarmManager ->
                PendingIntent.getBroadcast(
                    context,
                    0,
                    Intent(context, ScheduledScan::class.java),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                ).also { pendingIntent ->
                    if (ScheduledScanConfig.getInstance(context).scanInterval == ScheduleInterval.None) {
                        alarmManager.cancel(pendingIntent)
                        return
                    }
                    val currentTime = System.currentTimeMillis()
                    val cal = Calendar.getInstance()
                    cal[Calendar.HOUR_OF_DAY] = 4
                    cal[Calendar.MINUTE] = 0
                    cal[Calendar.SECOND] = 0
                    when (ScheduledScanConfig.getInstance(context).scanInterval) {
                        ScheduleInterval.Daily -> {
                            // For Daily, if it is 10:00 now, today's 04:00 has passed, so the
                            // alarm moves to tomorrow at 04:00.
                            if (cal.timeInMillis < currentTime) {
                                cal.add(Calendar.DAY_OF_YEAR, 1)
                            }
                        }
                        ScheduleInterval.Monthly -> {
                            // On the 15th, the 1st at 04:00 has already passed, so the calendar
                            // advances to the 1st of next month.
                            cal[Calendar.DAY_OF_MONTH] = 1
                            if (cal.timeInMillis < currentTime) {
                                cal.add(Calendar.MONTH, 1)
                            }
                        }
                        ScheduleInterval.Weekly -> {
                            // Setting DAY_OF_WEEK moves within the calendar's current week; on a
                            // Wednesday that Monday has passed, so one week is added, giving next
                            // Monday at 04:00.
                            cal[Calendar.DAY_OF_WEEK] = Calendar.MONDAY
                            if (cal.timeInMillis < currentTime) {
                                cal.add(Calendar.WEEK_OF_YEAR, 1)
                            }
                        }
                        else -> {}
                    }
                    // The branch only chooses the AlarmManager call; both calls use RTC_WAKEUP
                    // with the same wall-clock time, and setAndAllowWhileIdle lets the alarm fire
                    // while the device is idle.
                    if (BFUtils.isAtleastM()) {
                        alarmManager.setAndAllowWhileIdle(
                            AlarmManager.RTC_WAKEUP,
                            cal.timeInMillis,
                            pendingIntent
                        )
                    } else {
                        alarmManager[AlarmManager.RTC_WAKEUP, cal.timeInMillis] = pendingIntent
                    }
                }
            }
        }

        /**
         * Holds the request built for the chosen interval; it is assigned only in the Daily,
         * Weekly and Monthly branches and read by the enqueue call below.
         */
        private lateinit var workRequest: PeriodicWorkRequest
        fun scheduleScan(context: Context) {
            if (ScheduledScanConfig.getInstance(context).scanInterval == ScheduleInterval.None) {
                // The unique name must match the one passed at enqueue, or the existing schedule
                // would not be found and cancelled.
                WorkManager.getInstance(context).cancelUniqueWork("4am_san_scheduled")
                return
            }
            val currentTime = System.currentTimeMillis()
            val cal = Calendar.getInstance()
            cal[Calendar.HOUR_OF_DAY] = 4
            cal[Calendar.MINUTE] = 0
            cal[Calendar.SECOND] = 0
            // Unlike the alarm path, this path also zeroes the milliseconds, so the delay lands on
            // exactly 04:00:00.000.
            cal[Calendar.MILLISECOND] = 0
            when (ScheduledScanConfig.getInstance(context).scanInterval) {
                ScheduleInterval.Daily -> {
                    if (cal.timeInMillis < currentTime) {
                        cal.add(Calendar.DAY_OF_YEAR, 1)
                    }
                    // The delay is counted in milliseconds from now: at 22:30, tomorrow's 04:00 is
                    // 5.5 hours ahead, so the first run waits 19,800,000 ms and later runs follow
                    // daily.
                    val delay: Long = cal.timeInMillis - currentTime

                    // Work runs only when the battery is not low; it needs neither charging nor a
                    // network.
                    workRequest = PeriodicWorkRequest.Builder(
                        ScanWorker::class.java,
                        1,
                        TimeUnit.DAYS
                    ).setInitialDelay(delay, TimeUnit.MILLISECONDS).setConstraints(
                        Constraints.Builder().setRequiresCharging(false).setRequiredNetworkType(
                            NetworkType.NOT_REQUIRED
                        ).setRequiresBatteryNotLow(true).build()
                    ).build()
                }
                ScheduleInterval.Monthly -> {
                    cal[Calendar.DAY_OF_MONTH] = 1
                    if (cal.timeInMillis < currentTime) {
                        cal.add(Calendar.MONTH, 1)
                    }
                    val delay: Long = cal.timeInMillis - currentTime

                    // The period is a fixed 30 days, so after the first run on the 1st, later runs
                    // come every 30 days from that first run.
                    workRequest = PeriodicWorkRequest.Builder(
                        ScanWorker::class.java,
                        30,
                        TimeUnit.DAYS
                    ).setInitialDelay(delay, TimeUnit.MILLISECONDS).setConstraints(
                        Constraints.Builder().setRequiresCharging(false).setRequiredNetworkType(
                            NetworkType.NOT_REQUIRED
                        ).setRequiresBatteryNotLow(true).build()
                    ).build()
                }
                ScheduleInterval.Weekly -> {
                    cal[Calendar.DAY_OF_WEEK] = Calendar.MONDAY
                    if (cal.timeInMillis < currentTime) {
                        cal.add(Calendar.WEEK_OF_YEAR, 1)
                    }
                    val delay: Long = cal.timeInMillis - currentTime

                    workRequest = PeriodicWorkRequest.Builder(
                        ScanWorker::class.java,
                        7,
                        TimeUnit.DAYS
                    ).setInitialDelay(delay, TimeUnit.MILLISECONDS).setConstraints(
                        Constraints.Builder().setRequiresCharging(false).setRequiredNetworkType(
                            NetworkType.NOT_REQUIRED
                        ).setRequiresBatteryNotLow(true).build()
                    ).build()
                }
                else -> {}
            }
            // UPDATE keeps a single enqueued work item under this name and swaps in the new
            // request instead of adding a second schedule.
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork("4am_san_scheduled", ExistingPeriodicWorkPolicy.UPDATE, workRequest)
            println("Daily Scan Scheduled")
        }

    }
}
