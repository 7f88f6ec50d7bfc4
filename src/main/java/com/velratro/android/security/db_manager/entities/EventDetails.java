package com.velratro.android.security.db_manager.entities;

/**
 * What was found about one scanned file or app in an event; each field is a column of the
 * event_details table. The callers give no meaning for the fields named textN / flagN (they pass
 * "", "N/A" or false), so those keep their argument position as name.
 */
public class EventDetails {
    private int eventPID;
    private int eventType;
    private String md5;
    private String text4;
    private long size;
    private String fileName;
    private String packageName;
    private String text8;
    private String text9;
    private String text10;
    private String filePath;
    private String text12;
    private String text13;
    private String storeName;
    private String store;
    private String appLogoMd5;
    private String text17;
    private boolean deviceAdmin;
    /** null when not known (a file rather than an installed app). */
    private Boolean accessibilityServiceOn;
    private String text20;
    private String text21;
    private boolean flag22;
    private boolean flag23;
    private String scanLoc;
    private String installTime;
    private String errorTag;

    public EventDetails(int eventPID, int eventType, String md5, String text4, long size, String fileName,
                        String packageName, String text8, String text9, String text10, String filePath,
                        String text12, String text13, String storeName, String store, String appLogoMd5,
                        String text17, boolean deviceAdmin, Boolean accessibilityServiceOn, String text20,
                        String text21, boolean flag22, boolean flag23, String scanLoc, String installTime,
                        String errorTag) {
        this.eventPID = eventPID;
        this.eventType = eventType;
        this.md5 = md5;
        this.text4 = text4;
        this.size = size;
        this.fileName = fileName;
        this.packageName = packageName;
        this.text8 = text8;
        this.text9 = text9;
        this.text10 = text10;
        this.filePath = filePath;
        this.text12 = text12;
        this.text13 = text13;
        this.storeName = storeName;
        this.store = store;
        this.appLogoMd5 = appLogoMd5;
        this.text17 = text17;
        this.deviceAdmin = deviceAdmin;
        this.accessibilityServiceOn = accessibilityServiceOn;
        this.text20 = text20;
        this.text21 = text21;
        this.flag22 = flag22;
        this.flag23 = flag23;
        this.scanLoc = scanLoc;
        this.installTime = installTime;
        this.errorTag = errorTag;
    }
}
