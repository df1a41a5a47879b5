/*
 * Checks TalkRoom for a signed-in student1: a first message to a new recipient creates the room,
 * its messages are kept both in replies and in TalkDBHelper, leaving clears the stored room id,
 * and an open room marks its messages read and reloads on a push. The static, package-visible
 * helpers build a room from talk_id and receive_ids extras, read the shown messages from the
 * list's cursor rows, and send a message through the text field and send button.
 */
package com.ralbevia.tmu;

import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ralbevia.tmu.activity.TalkFrame;
import com.ralbevia.tmu.activity.TalkRoom;
import com.ralbevia.tmu.extend.TalkDBHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class TalkRoomTest extends ServerTest {

    /**
     * setup takes the activity through create, start and resume, so the returned controller can
     * later pause, stop and destroy it.
     */
    static ActivityController<TalkRoom> room(String talkId, String receiveIds) {
        Intent intent = new Intent(app(), TalkRoom.class).putExtra("talk_id", talkId).putExtra("receive_ids", receiveIds);
        return Robolectric.buildActivity(TalkRoom.class, intent).setup();
    }

    /** The messages the room's list shows, in order. */
    static List<String> shown(TalkRoom room) {
        ListAdapter adapter = ((ListView) room.findViewById(R.id.talk_room_list)).getAdapter();
        List<String> messages = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each adapter item is a Cursor positioned on that row, and its message column is
            // read.
            Cursor c = (Cursor) adapter.getItem(i);
            messages.add(c.getString(c.getColumnIndexOrThrow("message")));
        }
        return messages;
    }

    static void send(TalkRoom room, String message) {
        ((EditText) room.findViewById(R.id.talk_room_et_message)).setText(message);
        room.findViewById(R.id.talk_room_btn_send).performClick();
    }

    @Test
    public void firstMessageMakesTheRoomWhichKeepsItsMessagesAndReopens() throws Exception {
        signIn("student1", "pass1234");
        // An empty talk_id with receive_ids K2001 opens a room that does not exist yet.
        ActivityController<TalkRoom> controller = room("", "K2001,");
        TalkRoom room = controller.get();

        send(room, "Hello professor");
        await(() -> shown(room).equals(Arrays.asList("Hello professor")));
        // The first send stores the new room's id in preferences under talk_id; it is 2, next
        // after the existing room 1.
        String talkId = PreferenceManager.getDefaultSharedPreferences(app()).getString("talk_id", "");
        assertEquals("2", talkId);
        send(room, "See you on Tuesday");
        await(() -> shown(room).size() == 2);

        // The new room on the stand-in holds both messages; both are kept on the device.
        assertEquals(2, post("talk_message/list", "usr_id", "K2001", "talk_id", "2", "offset", "0").getElementsByTagName("item").getLength());
        // select with the room id returns the rows kept on the device for that room, two here.
        assertEquals(2, new TalkDBHelper(app()).select("2").getCount());

        // Back leads to TalkFrame, opened on its talk list.
        room.onBackPressed();
        Intent back = shadowOf(room).getNextStartedActivity();
        assertEquals(TalkFrame.class.getName(), back.getComponent().getClassName());
        assertEquals("talklist", back.getStringExtra("slide_toggle"));
        controller.pause().stop().destroy();
        // Destroying the room leaves talk_id as an empty string; had the key been removed, the
        // null default would be returned instead.
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(app()).getString("talk_id", null));

        // Both messages are checked with no wait, so they are already shown when setup returns.
        TalkRoom again = room("2", null).get();
        assertEquals(Arrays.asList("Hello professor", "See you on Tuesday"), shown(again));
    }

    @Test
    public void roomReadsItsMessagesMarksThemReadAndReloadsOnPush() throws Exception {
        signIn("student1", "pass1234");
        TalkRoom room = room("1", null).get();
        await(() -> shown(room).size() == 2);
        assertEquals(Arrays.asList("Did you see the orientation notice?", "Yes, see you there!"), shown(room));
        // Opening the room marks its messages read, so K1001's unread talk count drops to 0.
        assertEquals("0", post("slidemenu_info", "usr_id", "K1001").getElementsByTagName("TALK_COUNT").item(0).getTextContent());

        // K1002 sends into room 1 directly; the open room shows it only after the custom-event
        // broadcast makes it reload.
        post("talk_message/send", "usr_id", "K1002", "talk_id", "1", "receive_ids", "", "message", "Bring the guide");
        LocalBroadcastManager.getInstance(app()).sendBroadcast(new Intent("custom-event"));
        await(() -> shown(room).size() == 3);
        assertEquals("Bring the guide", shown(room).get(2));
    }
}
