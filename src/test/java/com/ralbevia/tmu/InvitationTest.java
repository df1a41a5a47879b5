/*
 * Robolectric tests of inviting users into room 1 from its TalkRoom. The invite control opens
 * TalkInvitation, whose department rows and search dialog lead to TalkInviteUserList. next chains
 * screens by building each started intent. row finds a list row by its text, and invite ticks a
 * user, taps chat, and confirms room 1's membership by asking the server directly with post.
 * Offline cases swap the device's active network with network and put it back afterwards.
 */
package com.ralbevia.tmu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralbevia.tmu.activity.TalkInvitation;
import com.ralbevia.tmu.activity.TalkInviteUserList;
import com.ralbevia.tmu.activity.TalkRoom;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.w3c.dom.Document;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class InvitationTest extends ServerTest {

    /**
     * Asserts the started screen's class, then builds it from that very intent so it sees the
     * extras its opener set.
     */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The invite screen, opened from room 1's invite control. */
    TalkInvitation openInvitation() throws Exception {
        signIn("student1", "pass1234");
        // Room 1's invite click stores invite_talk_id "1", which the invite screen reads.
        TalkRoom room = TalkRoomTest.room("1", null).get();
        room.findViewById(R.id.talk_room_iv_invite).performClick();
        return next(room, TalkInvitation.class);
    }

    /** The list's row that shows text, once it shows, scrolled to and laid out. */
    static View row(Activity screen, String text) {
        ListView list = (ListView) screen.findViewById(R.id.talk_list);
        // Waits for both an adapter and a row holding the text, since the list fills
        // asynchronously.
        await(() -> list.getAdapter() != null && shadowOf(list).findIndexOfItemContainingText(text) >= 0);
        int index = shadowOf(list).findIndexOfItemContainingText(text);
        // setSelection scrolls the row into view and frame() lays it out. The child index is then
        // relative to the first visible position, e.g. item 12 with 8 first gives child 4.
        list.setSelection(index);
        frame();
        return list.getChildAt(index - list.getFirstVisiblePosition());
    }

    static void search(Activity screen, String text) {
        screen.findViewById(R.id.ll_talklist_all_search).performClick();
        // The fields are looked up in the dialog's own view, which is separate from the screen's
        // views.
        View dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        ((EditText) dialog.findViewById(R.id.et_talklist_search)).setText(text);
        dialog.findViewById(R.id.ll_talklist_search).performClick();
    }

    /** Gives the device this network, null for none; returns the one it had. */
    static NetworkInfo network(NetworkInfo network) {
        ConnectivityManager connectivity = app().getSystemService(ConnectivityManager.class);
        NetworkInfo had = connectivity.getActiveNetworkInfo();
        // network(null) takes the device offline; passing back the returned value restores the
        // earlier network.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        return had;
    }

    /** Ticks the user's row, invites, and checks TalkRoom opens on room 1 which now holds them. */
    void invite(Activity screen, String name, String key) {
        row(screen, name).findViewById(R.id.cb_useritem_selector).performClick();
        frame();
        screen.findViewById(R.id.ll_talklist_chat).performClick();
        // The room starts only after the invite's reply, so the test peeks until an intent exists
        // and only then takes it.
        await(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent room = shadowOf(screen).getNextStartedActivity();
        assertEquals(TalkRoom.class.getName(), room.getComponent().getClassName());
        assertEquals("1", room.getStringExtra("talk_id"));
        // Queries the server as K1001 for room 1's members. The assertions expect exactly two IDs,
        // with the invited user's key second.
        Document members = post("talk_part_list/chat_userlist", "usr_id", "K1001", "talk_id", "1");
        assertEquals(2, members.getElementsByTagName("ID").getLength());
        assertEquals(key, members.getElementsByTagName("ID").item(1).getTextContent());
    }

    @Test
    public void invitingATickedUserAddsThemToTheRoom() throws Exception {
        TalkInvitation invitation = openInvitation();
        // Computer Science is opened first so that Park Seoyeon's row exists to tick.
        row(invitation, "Computer Science").performClick();
        invite(invitation, "Park Seoyeon", "K2001");
    }

    @Test
    public void searchFromTheInviteScreenInvitesTheFoundUser() throws Exception {
        TalkInvitation invitation = openInvitation();
        // These results are kept aside and used for the invite at the end.
        search(invitation, "Park");
        TalkInviteUserList found = next(invitation, TalkInviteUserList.class);

        // Once a department is open, the list's own search button leads there too.
        row(invitation, "Computer Science").performClick();
        // Waits until the department's rows are shown before searching again.
        row(invitation, "Lee Junho");
        search(invitation, "Park");
        assertEquals(TalkInviteUserList.class.getName(), shadowOf(invitation).getNextStartedActivity().getComponent().getClassName());

        invite(found, "Park Seoyeon", "K2001");
    }

    @Test
    public void searchDialogClosesSelectAllLeavesOutTheUserAndAUserWithoutACommentIsInvited() throws Exception {
        TalkInvitation invitation = openInvitation();
        invitation.findViewById(R.id.ll_talklist_all_search).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The close control dismisses the dialog without starting a search.
        shadowOf(dialog).getView().findViewById(R.id.ll_talklist_close).performClick();
        assertFalse(dialog.isShowing());

        search(invitation, "student");
        TalkInviteUserList students = next(invitation, TalkInviteUserList.class);
        row(students, "Kim Minji");
        students.findViewById(R.id.ll_talklist_check).performClick();
        // select all leaves out the user, Kim Minji
        assertEquals("(1)", ((TextView) students.findViewById(R.id.tv_talklist_chat_count)).getText().toString());
        students.findViewById(R.id.ll_talklist_check).performClick();

        search(invitation, "Han");
        invite(next(invitation, TalkInviteUserList.class), "Han Yuna", "K4001");
    }

    @Test
    public void anInviteTappedOfflineLeavesTheResultsWorking() throws Exception {
        TalkInvitation invitation = openInvitation();
        search(invitation, "Park");
        TalkInviteUserList found = next(invitation, TalkInviteUserList.class);
        row(found, "Park Seoyeon");
        found.findViewById(R.id.ll_talklist_check).performClick();
        frame();

        // The chat tap happens with no network, and the earlier network is restored right after.
        NetworkInfo online = network(null);
        found.findViewById(R.id.ll_talklist_chat).performClick();
        network(online);

        // the list is drawn again, then the invite goes out once more
        found.findViewById(R.id.ll_talklist_check).performClick();
        frame();
        invite(found, "Park Seoyeon", "K2001");

        // the results stay behind the room; the invite's reply, with no items, left their list
        // drawing the rows it holds
        frame();
        ListView list = (ListView) found.findViewById(R.id.talk_list);
        assertEquals(list.getAdapter().getCount(), list.getChildCount());
    }

    @Test
    public void offlineTheInviteScreenTakesSelectAllAPullAndItsSearchBox() throws Exception {
        signIn("student1", "pass1234");
        TalkRoom room = TalkRoomTest.room("1", null).get();
        // The room opens online, then the network drops before the invite screen starts, so its
        // list stays empty.
        network(null);
        room.findViewById(R.id.talk_room_iv_invite).performClick();
        TalkInvitation invitation = next(room, TalkInvitation.class);

        // Select all on an empty list ticks no one.
        invitation.findViewById(R.id.ll_talklist_check).performClick();
        assertEquals("(0)", ((TextView) invitation.findViewById(R.id.tv_talklist_chat_count)).getText().toString());

        // the user pulls the list down, then types in its search box
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) invitation.findViewById(R.id.swipe);
        // SwipeRefreshLayout keeps its listener in the private mListener field, so reflection
        // calls onRefresh to stand for a pull.
        Field pulled = SwipeRefreshLayout.class.getDeclaredField("mListener");
        pulled.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) pulled.get(swipe)).onRefresh();
        ((EditText) invitation.findViewById(R.id.et_talklist_search)).setText("Kim");
        // Neither the pull nor the typed filter fills the list while offline.
        assertEquals(0, ((ListView) invitation.findViewById(R.id.talk_list)).getAdapter().getCount());
    }

    @Test
    public void backHeldGoesUpOneLevelAndAtTheTopClosesTheScreen() throws Exception {
        TalkInvitation invitation = openInvitation();
        row(invitation, "Computer Science").performClick();
        row(invitation, "Lee Junho");

        // held: the key repeats while the lists would have time to change
        for (int repeat = 0; repeat < 4; repeat++) {
            // The last argument is the repeat count, so only the first event is a fresh press.
            invitation.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, repeat));
            settle();
        }
        invitation.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // After release the screen is one level up, at the rows that include Administration, and
        // it is still open.
        row(invitation, "Administration");
        assertFalse(invitation.isFinishing());

        // A further full Back at the top closes the invite screen.
        invitation.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        invitation.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(invitation.isFinishing());
    }
}
