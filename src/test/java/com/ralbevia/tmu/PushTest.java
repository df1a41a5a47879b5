/*
 * Delivers pushes by calling MyFirebaseMessagingService.onMessageReceived with a RemoteMessage
 * built from a map. It checks the notifications posted, the Splash or PopupView started, the
 * receipt sent to the server, the "custom-event" broadcast and the preferences. push() always
 * sends the same title, text and sender; only the flag, id and badge vary. Each test signs in
 * first so the receipt carries student1's key.
 */
package com.ralbevia.tmu;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.ralbevia.tmu.activity.PopupView;
import com.ralbevia.tmu.activity.Splash;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push messages handed to MyFirebaseMessagingService as the push service would. */
public class PushTest extends ServerTest {

    /**
     * Checked by server.received to tie the receipt to the signed-in user.
     */
    private String key;

    @Before
    public void signedIn() throws Exception {
        key = signIn("student1", "pass1234");
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    private static void push(String flag, String id, String badge) {
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("message_flag", flag);
        data.put("id", id);
        data.put("title", "Exam room changed");
        data.put("message", "Room 301");
        data.put("from_name", "Academic Office");
        data.put("filename", "no-image");
        data.put("badge_count", badge);
        // A fresh service instance handles each push.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
    }

    private static List<Notification> notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void commonPushNotifiesOpensSplashAndReportsReceipt() {
        // An array so the anonymous receiver can set the flag.
        boolean[] refreshed = new boolean[1];
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) { refreshed[0] = true; }
        }, new IntentFilter("custom-event"));

        push("common", "101", "3");
        assertEquals(1, notifications().size());
        Notification n = notifications().get(0);
        // GROUP_ALERT_ALL lets this notification sound. In do-not-disturb it is
        // GROUP_ALERT_SUMMARY instead.
        assertEquals(Notification.GROUP_ALERT_ALL, n.getGroupAlertBehavior());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Splash.class.getName(), tap.getComponent().getClassName());
        assertEquals("common", tap.getStringExtra("message_flag"));

        // Both the receipt and the list refresh happen asynchronously.
        await(() -> server.received(key, "101") && refreshed[0]);
        assertEquals("3", prefs().getString("badge_count", ""));
    }

    @Test
    public void talkPushForTheOpenRoomPostsNoneOtherRoomsNotifyAndToast() {
        // talk_id names the room that is open. A talk push for that id posts nothing; one for room
        // 2 posts a notification and shows a toast.
        prefs().edit().putString("talk_id", "1").commit();
        push("talk", "1", "");
        assertEquals(0, notifications().size());

        push("talk", "2", "");
        assertEquals(1, notifications().size());
        assertEquals("2", shadowOf(notifications().get(0).contentIntent).getSavedIntent().getStringExtra("talk_id"));
        await(() -> ShadowToast.shownToastCount() == 1);
    }

    @Test
    public void doNotDisturbNotificationIsSilent() {
        prefs().edit().putBoolean("donotdisturb", true).commit();
        push("common", "101", "");
        Notification n = notifications().get(0);
        // A grouped child (FLAG_GROUP_SUMMARY clear) with GROUP_ALERT_SUMMARY gives no alert of
        // its own.
        assertTrue(n.getGroup() != null && (n.flags & Notification.FLAG_GROUP_SUMMARY) == 0);
        assertEquals(Notification.GROUP_ALERT_SUMMARY, n.getGroupAlertBehavior());
    }

    @Test
    public void popupShowsTheNoticeAndOpensOrCloses() {
        push("common", "101", "");
        // The popup is started through the application, since a service has no activity to start
        // it from.
        Intent popup = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PopupView.class.getName(), popup.getComponent().getClassName());

        PopupView view = Robolectric.buildActivity(PopupView.class, popup).setup().get();
        assertEquals("Academic Office", ((TextView) view.findViewById(R.id.tv_popup_from)).getText().toString());
        assertEquals("Exam room changed", ((TextView) view.findViewById(R.id.tv_popup_title)).getText().toString());
        view.findViewById(R.id.btn_popup_open).performClick();
        Intent splash = shadowOf(view).getNextStartedActivity();
        assertEquals(Splash.class.getName(), splash.getComponent().getClassName());
        assertEquals("common", splash.getStringExtra("message_flag"));
        assertTrue(view.isFinishing());

        // The same popup intent builds a second screen to check the close button.
        PopupView closed = Robolectric.buildActivity(PopupView.class, popup).setup().get();
        closed.findViewById(R.id.btn_popup_close).performClick();
        assertTrue(closed.isFinishing());
    }
}
