/*
 * Builds GeneralSettings with the notification permission granted, then checks four things in one
 * pass. First, the telemetry field list in the RecyclerView holds the expected names and renders
 * its first row. Second, the notify checkbox stays ticked across pause and resume and is written
 * to multi-process preferences. Third, a single tap on the switch starts the app notification
 * settings exactly once. Fourth, the overlay and battery rows start their system settings screens.
 */
package com.velratro.android.security.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velratro.android.security.R;
import com.velratro.android.security.config.BaseConfig;
import com.velratro.android.security.util.BFUtils;
import com.velratro.android.security.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** The general settings screen: notification setting, telemetry field list, phone-settings rows. */
@RunWith(RobolectricTestRunner.class)
public class GeneralSettingsTest {

    @Test
    public void showsTheTelemetryFieldsAndKeepsTheNotificationSetting() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before setup, because the test expects the notify checkbox to be enabled once
        // the permission is held.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ActivityController<GeneralSettings> controller = Robolectric.buildActivity(GeneralSettings.class).setup();
        GeneralSettings screen = controller.get();

        RecyclerView fields = screen.findViewById(R.id.tRecy);
        // The adapter may be attached after setup returns, so the test polls for it.
        Screens.waitUntil(() -> fields.getAdapter() != null);
        TeleSettingAdapter adapter = (TeleSettingAdapter) fields.getAdapter();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < adapter.getItemCount(); i++)
            names.add(adapter.getItem(i).getFieldName());
        // Passing names as the message prints the whole list if either field is missing.
        assertTrue(names.toString(), names.contains("status") && names.contains("message"));
        // A RecyclerView creates no child views until it is measured and laid out. Here it is 480
        // wide exactly and up to 2000 high, so getChildAt(0) below is the first row.
        fields.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        fields.layout(0, 0, 480, 2000);
        // The first row's label must show the first item's field name, which ties the adapter to
        // its views.
        assertEquals(names.get(0), ((TextView) fields.getChildAt(0).findViewById(R.id.tvAnimalName)).getText().toString());

        CheckBox notify = screen.findViewById(R.id.chknotify);
        assertTrue(notify.isEnabled());
        // Ticks the box; the next lines check that the choice sticks.
        notify.performClick();
        // The choice survives leaving and coming back to the screen.
        controller.pause().resume();
        assertTrue(notify.isChecked());
        // The value must be readable through the multi-process preference store under
        // BaseConfig.SETTINGS_PREFERECE and SETTINGS_KEY.
        assertTrue(BFUtils.loadBooleanFromPrefStoreMultiProcess(app, BaseConfig.SETTINGS_PREFERECE, BaseConfig.SETTINGS_KEY));

        // One tap on the switch (a down and an up event) opens the app's notification settings once.
        View onOff = screen.findViewById(R.id.swith_notify);
        // Down and up share one timestamp, which makes a zero-length tap.
        long now = SystemClock.uptimeMillis();
        onOff.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        onOff.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", shadowOf(screen).getNextStartedActivity().getAction());
        // A second read that returns null shows the tap started only one activity.
        assertNull(shadowOf(screen).getNextStartedActivity());

        // Each row click should start its settings screen directly, checked through the started
        // intent's action.
        screen.findViewById(R.id.rl_dooa).performClick();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(screen).getNextStartedActivity().getAction());
        screen.findViewById(R.id.rl_bo).performClick();
        assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", shadowOf(screen).getNextStartedActivity().getAction());
    }
}
