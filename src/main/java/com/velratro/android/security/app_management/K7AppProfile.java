/*
 * Carries one installed app's PackageInfo, uid, running flag and usage figures, which are filled
 * in through the setters and passed between screens as a Parcelable. The Parcel constructor reads
 * the seven fields in the same order writeToParcel writes them. A field added to one must go into
 * the other at the same position, or every later value is read into the wrong field. getAppSize is
 * not stored: it measures the package file each time it is called.
 */
package com.velratro.android.security.app_management;

import android.content.pm.PackageInfo;
import android.os.Parcel;
import android.os.Parcelable;

import com.velratro.android.security.util.BFUtils;

import java.io.File;

/**
 * An installed app with its live process figures, passed to AppProfileActivity as "app_profile".
 */
public class K7AppProfile implements Parcelable {
    private PackageInfo packageInfo;
    private int uid;
    private boolean running;
    private int memUsage;
    private int cpuUsage;
    private int numThreads;
    private int numServices;

    /**
     * Leaves every figure at 0 and packageInfo null until the setters run; getAppSize needs
     * setPackageInfo first.
     */
    public K7AppProfile() {
    }

    protected K7AppProfile(Parcel in) {
        packageInfo = in.readParcelable(PackageInfo.class.getClassLoader());
        uid = in.readInt();
        // running travels as an int written as 1 or 0, and any non-zero value reads back as true.
        running = in.readInt() != 0;
        memUsage = in.readInt();
        cpuUsage = in.readInt();
        numThreads = in.readInt();
        numServices = in.readInt();
    }

    public static final Creator<K7AppProfile> CREATOR = new Creator<K7AppProfile>() {
        @Override
        public K7AppProfile createFromParcel(Parcel in) {
            return new K7AppProfile(in);
        }

        @Override
        public K7AppProfile[] newArray(int size) {
            return new K7AppProfile[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(packageInfo, flags);
        dest.writeInt(uid);
        dest.writeInt(running ? 1 : 0);
        dest.writeInt(memUsage);
        dest.writeInt(cpuUsage);
        dest.writeInt(numThreads);
        dest.writeInt(numServices);
    }

    public PackageInfo getPackageInfo() {
        return packageInfo;
    }

    public void setPackageInfo(PackageInfo packageInfo) {
        this.packageInfo = packageInfo;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    /**
     * Size of the app's package file, e.g. "12.3 MB".
     */
    public String getAppSize() {
        // Throws NullPointerException when no PackageInfo was set. File.length returns 0 when the
        // file is missing or unreadable, so in that case 0 bytes is passed on.
        return BFUtils.getDisplayBytes(new File(packageInfo.applicationInfo.sourceDir).length());
    }

    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    // Memory in KB.
    public int getMemUsage() {
        return memUsage;
    }

    public void setMemUsage(int memUsage) {
        this.memUsage = memUsage;
    }

    public int getCpuUsage() {
        return cpuUsage;
    }

    public void setCpuUsage(int cpuUsage) {
        this.cpuUsage = cpuUsage;
    }

    public int getNumThreads() {
        return numThreads;
    }

    public void setNumThreads(int numThreads) {
        this.numThreads = numThreads;
    }

    public int getNumServices() {
        return numServices;
    }

    public void setNumServices(int numServices) {
        this.numServices = numServices;
    }
}
