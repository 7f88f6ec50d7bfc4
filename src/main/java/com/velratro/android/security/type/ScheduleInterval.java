package com.velratro.android.security.type;

// How often a scheduled scan or definitions update runs.
public enum ScheduleInterval {
    Daily, Weekly, Monthly, None
}
