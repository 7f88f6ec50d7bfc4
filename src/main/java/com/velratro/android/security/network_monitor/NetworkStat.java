/*
 * NetworkLogDBHelper.fillStat fills this, setting a kind's rx/tx pair only when the period has
 * rows of that kind, so the counters of other kinds stay 0. NetworkStats holds one of these for
 * each of its three periods.
 */
package com.velratro.android.security.network_monitor;

/**
 * Bytes received and sent by one app over one period, per network kind. The per-kind and overall
 * sums are derived from the six counters.
 */
public class NetworkStat {
    private long mobileRxBytes;
    private long mobileTxBytes;
    private long roamingRxBytes;
    private long roamingTxBytes;
    private long wifiRxBytes;
    private long wifiTxBytes;

    public long getMobileRxBytes() {
        return mobileRxBytes;
    }

    public void setMobileRxBytes(long bytes) {
        mobileRxBytes = bytes;
    }

    public long getMobileTxBytes() {
        return mobileTxBytes;
    }

    public void setMobileTxBytes(long bytes) {
        mobileTxBytes = bytes;
    }

    /**
     * Example: mobile rx 1200 and tx 300 give 1500.
     */
    public long getMobileBytes() {
        return mobileRxBytes + mobileTxBytes;
    }

    public long getRoamingRxBytes() {
        return roamingRxBytes;
    }

    public void setRoamingRxBytes(long bytes) {
        roamingRxBytes = bytes;
    }

    public long getRoamingTxBytes() {
        return roamingTxBytes;
    }

    public void setRoamingTxBytes(long bytes) {
        roamingTxBytes = bytes;
    }

    public long getRoamingBytes() {
        return roamingRxBytes + roamingTxBytes;
    }

    public long getWifiRxBytes() {
        return wifiRxBytes;
    }

    public void setWifiRxBytes(long bytes) {
        wifiRxBytes = bytes;
    }

    public long getWifiTxBytes() {
        return wifiTxBytes;
    }

    public void setWifiTxBytes(long bytes) {
        wifiTxBytes = bytes;
    }

    public long getWifiBytes() {
        return wifiRxBytes + wifiTxBytes;
    }

    /**
     * Received bytes over all three kinds; roaming is logged as a type separate from mobile, so
     * both are added.
     */
    public long getRxBytes() {
        return mobileRxBytes + roamingRxBytes + wifiRxBytes;
    }

    public long getTxBytes() {
        return mobileTxBytes + roamingTxBytes + wifiTxBytes;
    }

    /**
     * Equals the sum of the three per-kind totals; for example, mobile 1500, roaming 0 and wifi
     * 2500 give 4000.
     */
    public long getBytes() {
        return getRxBytes() + getTxBytes();
    }
}
