package com.velratro.android.security.db_manager.entities;

/**
 * A URL blocked during an event; each field is a column of the event_url_details table.
 */
public class EventURLDetails {
    private int eventPID;
    private int eventType;
    private String url;
    /** UTC "yyyy-MM-dd HH:mm:ss". */
    private String dateTime;
    private String browser;

    public EventURLDetails(int eventPID, int eventType, String url, String dateTime, String browser) {
        this.eventPID = eventPID;
        this.eventType = eventType;
        this.url = url;
        this.dateTime = dateTime;
        this.browser = browser;
    }
}
