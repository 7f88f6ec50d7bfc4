package com.velratro.android.security.settings;

import com.velratro.android.security.db_manager.entities.TeleFieldsList;

import java.util.List;

/**
 * Receives the telemetry field list (BFUtilCommon.getTeleFieldList), on the UI thread.
 */
public interface TeleInterface {
    void responseTeleField(List<TeleFieldsList> fields);
}
