/*
 * Exercises TalkFrame's talk list page for a signed-in student1: what a room row shows, the title
 * bar's badges, opening a room, the long-press menu for recipients, notifications and leaving, and
 * loading a second page. The h1000dp qualifier makes the screen tall, and the tests read rows as
 * laid-out child views of the list. frame holds the current TalkFrame and talklist() finds its
 * list through AddressBookTest.list, so a test that builds the next TalkFrame from a started
 * intent reassigns frame first. Extra rooms and messages are set up by posting to the talk
 * endpoints as another user.
 */
package com.ralbevia.tmu;

import android.content.ContentValues;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.TextView;

import com.ralbevia.tmu.activity.TalkFrame;
import com.ralbevia.tmu.activity.TalkRoom;
import com.ralbevia.tmu.activity.TalkUserList;
import com.ralbevia.tmu.extend.AlrimDataModel;
import com.ralbevia.tmu.extend.TalkDBHelper;
import com.ralbevia.tmu.extend.TalkListAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** TalkFrame's talk list page, its recipients list and the title bar's badges. */
@Config(qualifiers = "h1000dp")
public class TalkListTest extends ServerTest {

    /**
     * Reassigned whenever a test builds the next TalkFrame; talklist() always looks up the list in
     * it.
     */
    private TalkFrame frame;

    private ListView talklist() {
        return AddressBookTest.list(frame, "talklist");
    }

    private View openTalkList() throws Exception {
        signIn("student1", "pass1234");
        // slide_toggle talklist makes the frame open on the talk list page.
        frame = Robolectric.buildActivity(TalkFrame.class, new Intent(app(), TalkFrame.class).putExtra("slide_toggle", "talklist")).setup().get();
        // Rows appear only after the reply arrives, so the first child is taken once there is one.
        await(() -> talklist().getChildCount() > 0);
        return talklist().getChildAt(0);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private void longPressChoose(View room, int... items) {
        room.performLongClick();
        // Each index is clicked in whatever dialog is latest at that moment, so a second index
        // acts on the dialog that the first choice opened.
        for (int item : items) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    @Test
    public void showsTheRoomsAndOpensOne() throws Exception {
        View room = openTalkList();
        assertEquals(1, talklist().getAdapter().getCount());
        assertEquals("Lee Junho", text(room, R.id.tv_talklist_name));
        assertEquals("Yes, see you there!", text(room, R.id.tv_talklist_msg));
        // tv_talklist_count shows the room's unread messages, 1 here.
        assertEquals("1", text(room, R.id.tv_talklist_count));
        // slidemenu_info: one unread message, two new notices
        await(() -> frame.findViewById(R.id.iv_new_badge).getVisibility() == View.VISIBLE);
        assertEquals("1", text(frame.getWindow().getDecorView(), R.id.tv_talk_count));
        assertEquals("2", text(frame.getWindow().getDecorView(), R.id.tv_actionBar_alrim_count));

        room.performClick();

        // A click passes the room's talk_id and the other member's name on to TalkRoom.
        Intent next = shadowOf(frame).getNextStartedActivity();
        assertEquals(TalkRoom.class.getName(), next.getComponent().getClassName());
        assertEquals("1", next.getStringExtra("talk_id"));
        assertEquals("Lee Junho", next.getStringExtra("name"));
    }

    @Test
    public void leavingRemovesTheRoomOnBothSides() throws Exception {
        View room = openTalkList();
        TalkDBHelper db = new TalkDBHelper(app());
        // A local message row for room 1 lets the test check that leaving also deletes the copy
        // kept on the device.
        ContentValues msg = new ContentValues();
        msg.put("msg_id", "2");
        msg.put("talk_id", "1");
        db.getWritableDatabase().insert("message", null, msg);

        // Item 3 of the long-press menu is leave; the frame then finishes and starts a new one.
        longPressChoose(room, 3);
        await(() -> frame.isFinishing());

        // K1001 no longer lists the room, while K1002 still does.
        assertEquals(0, post("talk_part_list/talklist", "usr_id", "K1001").getElementsByTagName("item").getLength());
        assertEquals(1, post("talk_part_list/talklist", "usr_id", "K1002").getElementsByTagName("item").getLength());
        assertEquals(0, DatabaseUtils.queryNumEntries(db.getReadableDatabase(), "message", "talk_id = ?", new String[]{"1"}));
        Intent next = shadowOf(frame).getNextStartedActivity();
        frame = Robolectric.buildActivity(TalkFrame.class, next).setup().get();
        // The empty placeholder sits in the page two levels above the list.
        View page = (View) talklist().getParent().getParent();
        await(() -> page.findViewById(R.id.ll_talkframe_empty).getVisibility() == View.VISIBLE);
        assertEquals(app().getString(R.string.empty_chat), text(page, R.id.tv_talkframe_empty));
    }

    @Test
    public void recipientsListShowsTheRoomsMembers() throws Exception {
        // Item 1 of the long-press menu starts the recipients list with frag_type chat_userlist.
        longPressChoose(openTalkList(), 1);

        Intent next = shadowOf(frame).getNextStartedActivity();
        assertEquals("chat_userlist", next.getStringExtra("frag_type"));
        TalkUserList recipients = Robolectric.buildActivity(TalkUserList.class, next).setup().get();
        ListView list = (ListView) recipients.findViewById(R.id.talk_list);
        // Only the other member, Lee Junho, is listed.
        await(() -> AddressBookTest.rows(list).equals("USER:Lee Junho"));
        assertEquals(View.GONE, recipients.findViewById(R.id.ll_talklist_bottom_menu).getVisibility());
    }

    @Test
    public void notificationsOffAndOn() throws Exception {
        View room = openTalkList();

        // Item 2 opens the notification choice, in which item 1 turns them off and item 0 turns
        // them on; each answers with its own alert.
        longPressChoose(room, 2, 1);
        await(() -> app().getString(R.string.talk_alrim_off_alert).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));

        longPressChoose(room, 2, 0);
        await(() -> app().getString(R.string.talk_alrim_on_alert).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
    }

    @Test
    public void holdingARoomShowsItsMenuWithoutOpeningIt() throws Exception {
        View room = openTalkList();
        long down = SystemClock.uptimeMillis();
        // A down event, a wait past the long-press timeout and an up at the same point reproduce
        // holding the row, so the release is also tested as a possible tap.
        room.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        room.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        frame();

        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Holding must not count as a tap as well: no room is opened and the frame stays.
        assertNull(shadowOf(frame).getNextStartedActivity());
        assertFalse(frame.isFinishing());
    }

    /** The user is asked into 21 more rooms, by Lee Junho who leaves each: 22 rooms, a page holds 20. */
    private void moreRoomsThanAPage() {
        // Each pass has K1002 start a new room with K2001, invite K1001 and leave, so together
        // with room 1 student1 ends up in 22 rooms.
        for (int i = 0; i < 21; i++) {
            // An empty talk_id asks for a new room, and the TALK_ID element of the reply carries
            // its id.
            String room = post("talk_message/send", "usr_id", "K1002", "talk_id", "", "receive_ids", "K2001,", "message", "Hi " + i)
                    .getElementsByTagName("TALK_ID").item(0).getTextContent();
            post("talk_invite", "usr_id", "K1002", "talk_id", room, "receive_ids", "K1001,");
            post("talk_chat_options/exit", "usr_id", "K1002", "talk_id", room);
        }
    }

    /** Scrolls to the end, waits for the next page, then opens the last room it shows, room 1. */
    private void scrollToTheEndAndOpenTheLastRoom() {
        // Selecting row 19, the last of the first page of 20, brings the end into view and loads
        // the next page.
        talklist().setSelection(19);
        // 22 is the first page's 20 plus the 2 rooms of the second page.
        await(() -> talklist().getAdapter().getCount() == 22);
        frame();
        View last = talklist().getChildAt(talklist().getChildCount() - 1);
        assertEquals("Lee Junho", text(last, R.id.tv_talklist_name));
        last.performClick();
        assertEquals("1", shadowOf(frame).getNextStartedActivity().getStringExtra("talk_id"));
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() throws Exception {
        moreRoomsThanAPage();
        openTalkList();
        // Only the first page, 20 rooms, is loaded at first.
        assertEquals(20, talklist().getAdapter().getCount());
        scrollToTheEndAndOpenTheLastRoom();
    }

    @Test
    public void aPushRefreshLeavesTheNextPageToLoad() throws Exception {
        moreRoomsThanAPage();
        openTalkList();
        // Keeps the adapter's current list so the wait below can tell when the refresh has
        // replaced it.
        List<AlrimDataModel> shown = ((TalkListAdapter) talklist().getAdapter()).listArray;
        // A custom-event local broadcast makes the list reload.
        LocalBroadcastManager.getInstance(app()).sendBroadcast(new Intent("custom-event"));
        // Compares by reference: a new list object means the refresh has happened.
        await(() -> ((TalkListAdapter) talklist().getAdapter()).listArray != shown);
        // The refresh must still leave the second page to be loaded on scrolling.
        scrollToTheEndAndOpenTheLastRoom();
    }
}
