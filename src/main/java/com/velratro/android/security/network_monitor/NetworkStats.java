package com.velratro.android.security.network_monitor;

/**
 * One app's traffic for today, the last 7 days and the last 31 days.
 */
public class NetworkStats {
    private final NetworkStat dayStat = new NetworkStat();
    private final NetworkStat weekStat = new NetworkStat();
    private final NetworkStat monthStat = new NetworkStat();

    public NetworkStat getDayStat() {
        return dayStat;
    }

    public NetworkStat getWeekStat() {
        return weekStat;
    }

    public NetworkStat getMonthStat() {
        return monthStat;
    }
}
