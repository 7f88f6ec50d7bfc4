package com.velratro.android.security.db_manager.entities;

/**
 * One telemetry event (a scan or a blocked URL); its rows in EventDetails and EventURLDetails
 * point at its row id. Each field is a column of the event_master table.
 */
public class EventMaster {
    private int eventType;
    private String eventInfo;
    private int status;
    /** What was checked: "file" or "url". */
    private String objectType;
    private String startTime;
    private String endTime;
    private String itemCount;

    public EventMaster(int eventType, String eventInfo, int status, String objectType, String startTime,
                       String endTime, String itemCount) {
        this.eventType = eventType;
        this.eventInfo = eventInfo;
        this.status = status;
        this.objectType = objectType;
        this.startTime = startTime;
        this.endTime = endTime;
        this.itemCount = itemCount;
    }
}
