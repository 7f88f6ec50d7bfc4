package com.velratro.android.security.db_manager.entities;

/**
 * One field that telemetry stores and sends, as listed on the settings screen.
 */
public class TeleFieldsList {
    private final String fieldName;

    public TeleFieldsList(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    @Override
    public String toString() {
        return fieldName;
    }
}
