/*
 * Covers Preference's do-not-disturb and the AlrimPreference screen. Do-not-disturb is a checkbox
 * plus two time pickers; setting them starts DisturbService. The test runs that service by hand
 * and fires the alarm it schedules, to check that the "donotdisturb" preference follows the
 * window. The AlrimPreference tests cover the notice switch, which the server records, and the
 * progress dialog shown while back is sent.
 */
package com.ralbevia.tmu;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CheckBox;

import com.ralbevia.tmu.activity.AlrimPreference;
import com.ralbevia.tmu.activity.Preference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Preference's do-not-disturb with DisturbService and DisturbReceiver, and AlrimPreference. */
public class SettingsTest extends ServerTest {

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    /**
     * Relies on the button opening a TimePickerDialog as the latest dialog. Confirming it saves
     * the time.
     */
    private static void pickTime(Preference pref, int button, int hour, int minute) {
        pref.findViewById(button).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(Dialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void doNotDisturbSilencesOnlyInItsWindowAndRestartsOnReboot() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Preference pref = Robolectric.buildActivity(Preference.class).setup().get();
        CheckBox disturb = (CheckBox) pref.findViewById(R.id.cb_donotdisturb);
        disturb.performClick();
        // from an hour before to the end of the next: holds now even when the hour turns
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // At 14:xx this sets 13:00 to 15:59. At hour 0 it sets 23:00 to 01:59, a window across
        // midnight. start_time is stored as "1300", and end_time_view as "15:59" with a colon.
        pickTime(pref, R.id.btn_start_time, (hour + 23) % 24, 0);
        pickTime(pref, R.id.btn_end_time, (hour + 1) % 24, 59);
        assertEquals(String.format("%02d00", (hour + 23) % 24), prefs().getString("start_time", ""));
        assertEquals(String.format("%02d:59", (hour + 1) % 24), prefs().getString("end_time_view", ""));

        // The started service is only recorded, so the test builds and runs it itself.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(DisturbService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(DisturbService.class, service).create().startCommand(0, 1);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Sending the scheduled alarm's intent runs the window check now.
        PendingIntent alarm = shadowOf(alarms).getNextScheduledAlarm().operation;
        alarm.send();
        await(() -> prefs().getBoolean("donotdisturb", false));

        // a window within one day that starts later leaves notifications sounding
        pickTime(pref, R.id.btn_start_time, (hour + 2) % 24, 0);
        // At 14:xx the window becomes 16:00 to 16:59, which excludes now. Sending the same alarm
        // turns the preference off.
        pickTime(pref, R.id.btn_end_time, (hour + 2) % 24, 59);
        alarm.send();
        await(() -> !prefs().getBoolean("donotdisturb", true));

        // After a reboot the receiver is a new instance in a new process.
        new DisturbReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // BOOT_COMPLETED alone starts the service again.
        assertEquals(DisturbService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Unchecking stops the service and clears the preference.
        disturb.performClick();
        assertEquals(DisturbService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(prefs().getBoolean("donotdisturb", true));
    }

    @Test
    public void noticesOffSendsNAndTurnsPopupOff() throws Exception {
        String key = signIn("student1", "pass1234");
        Preference pref = Robolectric.buildActivity(Preference.class).setup().get();
        pref.findViewById(R.id.btn_pref_alrim).performClick();
        Intent next = shadowOf(pref).getNextStartedActivity();
        assertEquals(AlrimPreference.class.getName(), next.getComponent().getClassName());

        AlrimPreference alrim = Robolectric.buildActivity(AlrimPreference.class, next).setup().get();
        // Item 0 turns notices off. Back sends the setting, and the screen finishes after the
        // reply.
        alrim.getListView().performItemClick(null, 0, 0);
        alrim.onBackPressed();
        await(alrim::isFinishing);

        assertFalse(prefs().getBoolean("popup", true));
        // The server now returns NOTICE_FG N for this user.
        String flag = post("update_device_info", "usr_id", key, "version", "1", "mac_address", "")
                .getElementsByTagName("NOTICE_FG").item(0).getTextContent();
        assertEquals("N", flag);
    }

    @Test
    public void aScreenDestroyedWhileBackIsSentLeavesNoDialogShowing() throws Exception {
        signIn("student1", "pass1234");
        ActivityController<AlrimPreference> screen = Robolectric.buildActivity(AlrimPreference.class).setup();
        screen.get().onBackPressed();
        // Back shows a progress dialog while the request is pending. Destroying the screen must
        // dismiss it.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());

        screen.pause().stop().destroy();
        assertFalse(progress.isShowing());
        await(screen.get()::isFinishing);
    }
}
