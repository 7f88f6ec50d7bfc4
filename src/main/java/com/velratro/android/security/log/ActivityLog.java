/*
 * Plain holder filled through its setters and then stored by ActivityLogDBHelper.addActivityLog,
 * which turns the time into epoch milliseconds and the kind into its enum name.
 */
package com.velratro.android.security.log;

import com.velratro.android.security.type.ActivityType;

import java.util.Date;

/**
 * One entry of the activity log: when, what kind, and a description.
 */
public class ActivityLog {
    /**
     * Must be set before the entry is stored, because addActivityLog reads it directly.
     */
    private Date time;
    private ActivityType activity;
    private String description;

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public ActivityType getActivity() {
        return activity;
    }

    public void setActivity(ActivityType activity) {
        this.activity = activity;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
