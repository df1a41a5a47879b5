/*
 * Checks AlrimFrame's side menu for a signed-in student1: opening and closing it from the title
 * bar, the name and counts it shows, and its read-all and delete-all actions. Menu views are found
 * through the fragment held in menu_frame, and counts are compared with what post returns for
 * slidemenu_info or alrim_mbox. Both actions finish the frame and start a fresh one whose
 * slide_toggle extra names the box to show, so each test builds the next frame from that intent
 * before checking it.
 */
package com.ralbevia.tmu;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.ralbevia.tmu.activity.AlrimFrame;
import com.ralbevia.tmu.fragment.AlrimFragment;
import com.ralbevia.tmu.fragment.SlideMenu;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The side menu of the framed screens: shown from the title bar, its counts, read all, delete all. */
public class SlideMenuTest extends ServerTest {

    /**
     * Key returned by signIn, used as usr_id in the direct posts below.
     */
    private String key;

    @Before
    public void signInAsStudent() throws Exception {
        key = signIn("student1", "pass1234");
    }

    /** Opens the frame's menu from the title bar and waits for its counts. */
    private static View openMenu(final AlrimFrame frame) {
        frame.findViewById(R.id.btn_title_menu).performClick();
        // The menu counts as ready only once its fragment exists and the new-notice count has
        // text, since the counts arrive after a reply.
        await(() -> menu(frame) != null && !text(menu(frame), R.id.slidemenu_alrim_new_count).isEmpty());
        return menu(frame);
    }

    private static View menu(AlrimFrame frame) {
        Fragment menu = frame.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
        // Gives null until the fragment in menu_frame is a SlideMenu, which keeps openMenu
        // waiting.
        return menu instanceof SlideMenu ? menu.getView() : null;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private int newCount() {
        // Reads the first ALRIM_COUNT element of the slidemenu_info reply; with no such element
        // item(0) is null and this throws a NullPointerException.
        return Integer.parseInt(post("slidemenu_info", "usr_id", key).getElementsByTagName("ALRIM_COUNT").item(0).getTextContent());
    }

    /** Confirms the entry's question and builds the frame the menu then opens. */
    private static AlrimFrame confirmAndFollow(AlrimFrame frame, View entry, String slideToggle) {
        entry.performClick();
        // Accepting the question makes the frame finish and start its replacement.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> frame.isFinishing());
        Intent next = shadowOf(frame).getNextStartedActivity();
        // slide_toggle names the box the new frame opens: new after read all, history after delete
        // all.
        assertEquals(slideToggle, next.getStringExtra("slide_toggle"));
        return Robolectric.buildActivity(AlrimFrame.class, next).setup().get();
    }

    @Test
    public void theTitleMenuButtonShowsAndHidesTheMenuWithNameAndCounts() {
        AlrimFrame frame = NoticeTest.frame(null);
        SlidingMenu sm = frame.getSlidingMenu();
        assertFalse(sm.isMenuShowing());

        View menu = openMenu(frame);
        assertTrue(sm.isMenuShowing());
        assertTrue(menu.isShown());
        // The sliding menu's second child is shifted right while the menu shows and back to 0 once
        // it is hidden.
        assertTrue(sm.getChildAt(1).getTranslationX() > 0);
        assertEquals("Kim Minji (student1)", text(menu, R.id.slidemenu_name));
        // student1 starts with two new notices and one unread talk message.
        assertEquals("2", text(menu, R.id.slidemenu_alrim_new_count));
        assertEquals("1", text(menu, R.id.slidemenu_alrim_talk_count));

        frame.findViewById(R.id.btn_title_menu).performClick();
        assertFalse(sm.isMenuShowing());
        assertFalse(menu.isShown());
        assertEquals(0f, sm.getChildAt(1).getTranslationX(), 0f);
    }

    @Test
    public void readAllMarksEveryNewNoticeReadAndTheMenuShowsNone() {
        AlrimFrame frame = NoticeTest.frame(null);
        View menu = openMenu(frame);

        AlrimFrame next = confirmAndFollow(frame, menu.findViewById(R.id.slidemenu_alrim_newmsg_read_all), "new");
        // After read all, the new count is 0 both in the slidemenu_info reply and in the rebuilt
        // frame's menu.
        assertEquals(0, newCount());
        assertEquals("0", text(openMenu(next), R.id.slidemenu_alrim_new_count));
    }

    @Test
    public void deleteAllEmptiesTheSeenBox() {
        AlrimFrame frame = NoticeTest.frame(null);
        View menu = openMenu(frame);

        final AlrimFrame next = confirmAndFollow(frame, menu.findViewById(R.id.slidemenu_alrim_history_delete_all), "history");
        // Delete all empties the sender box but leaves the two new notices counted.
        assertEquals(0, post("alrim_mbox/sender", "usr_id", key, "offset", "0").getElementsByTagName("item").getLength());
        assertEquals(2, newCount());

        // The history toggle selects page 1 of the pager.
        assertEquals(1, ((ViewPager) next.findViewById(R.id.pager)).getCurrentItem());
        await(() -> {
            // Finds the sender-type AlrimFragment whose view exists and waits for its empty
            // placeholder to be visible; while that view is missing the lambda returns false and
            // the wait goes on.
            for (Fragment f : next.getSupportFragmentManager().getFragments())
                if (f instanceof AlrimFragment && "sender".equals(f.getArguments().getString("type")) && f.getView() != null)
                    return f.getView().findViewById(R.id.ll_alrim_empty).getVisibility() == View.VISIBLE;
            return false;
        });
    }
}
