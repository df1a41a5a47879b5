/*
 * Robolectric tests that drive TalkFrame, TalkUserList and TalkInviteUserList against ServerTest's
 * server after signing in as student1. Loads are asynchronous, so each step clicks a row or
 * control and then waits with await until a list, read through rows() as "TYPE:name" strings,
 * reaches the expected text. TOP, MUSIC and CS spell out the expected address-book levels. Started
 * screens are checked through the shadow's next started intent, and some tests build the next
 * screen from that intent to carry on.
 */
package com.ralbevia.tmu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralbevia.tmu.activity.Commons;
import com.ralbevia.tmu.activity.TalkFrame;
import com.ralbevia.tmu.activity.TalkInviteUserList;
import com.ralbevia.tmu.activity.TalkRoom;
import com.ralbevia.tmu.activity.TalkUserList;
import com.ralbevia.tmu.extend.AlrimDataModel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Address book and campus pages of TalkFrame and the search results they open. */
@Config(qualifiers = "h1000dp")
public class AddressBookTest extends ServerTest {

    /** The list of TalkFrame's page of that type ("addr", "campus", "talklist"). */
    static ListView list(TalkFrame frame, String type) {
        // Pages are told apart by the "type" argument each fragment carries; fragments without
        // arguments are skipped.
        for (Fragment f : frame.getSupportFragmentManager().getFragments())
            if (f.getArguments() != null && type.equals(f.getArguments().getString("type")))
                return (ListView) f.getView().findViewById(R.id.talk_list);
        // Fails the test outright when no attached fragment has that type.
        throw new AssertionError("no page " + type);
    }

    /** The rows a list shows, as "TYPE:name" joined by ", ". */
    static String rows(ListView list) {
        StringBuilder b = new StringBuilder();
        // A list with no adapter yet reads as "", so await keeps waiting instead of failing.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            AlrimDataModel row = (AlrimDataModel) list.getAdapter().getItem(i);
            // For example, a PART row named Music followed by a USER row named Han Yuna gives
            // "PART:Music, USER:Han Yuna".
            b.append(i == 0 ? "" : ", ").append(row.getType()).append(':').append(row.getName());
        }
        return b.toString();
    }

    /**
     * The user's own department comes first as PART_MY, followed by the departments as PART rows.
     */
    private static final String TOP = "PART_MY:Computer Science, PART:Computer Science, PART:Administration, PART:Music";
    /**
     * BEFORE_PART rows lead one level up and carry the name of the level being shown.
     */
    private static final String MUSIC = "BEFORE_PART:Music, PART:Composition";
    private static final String CS = "BEFORE_PART:Computer Science, USER:Kim Minji, USER:Lee Junho, USER:Park Seoyeon";

    private TalkFrame frame;

    private ListView addr() {
        return list(frame, "addr");
    }

    /**
     * row indexes TOP's rows, and shown is a prefix of the level expected next. For example,
     * openPart(2, "BEFORE_PART:Administration") opens Administration.
     */
    private void openPart(int row, String shown) throws Exception {
        signIn("student1", "pass1234");
        frame = Robolectric.buildActivity(TalkFrame.class).setup().get();
        await(() -> rows(addr()).equals(TOP));
        // getChildAt indexes the laid-out children; the class's h1000dp qualifier gives a tall
        // screen so these short lists lay out every row.
        addr().getChildAt(row).performClick();
        await(() -> rows(addr()).startsWith(shown));
    }

    private void back() {
        // Back is sent as a down and up pair, like a real key press.
        frame.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        frame.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** Shows the campus page, opens its class, then goes back up to the class list with Back. */
    private void campusClassAndBack() {
        frame.findViewById(R.id.talk_btn_campus).performClick();
        ListView campus = list(frame, "campus");
        await(() -> rows(campus).equals("PART:Programming Basics"));

        campus.getChildAt(0).performClick();
        // The class lists its members in its own order, with Park Seoyeon first, unlike the
        // department.
        await(() -> rows(campus).equals("BEFORE_PART:Programming Basics, USER:Park Seoyeon, USER:Kim Minji, USER:Lee Junho"));

        back();
        await(() -> rows(campus).equals("PART:Programming Basics"));
    }

    private TextView count() {
        return (TextView) frame.findViewById(R.id.tv_talklist_chat_count);
    }

    @Test
    public void drillDownAndBackUp() throws Exception {
        openPart(0, CS);
        assertEquals(CS, rows(addr()));
        // the user's own row is greyed out: no box to tick
        assertEquals(View.GONE, addr().getChildAt(1).findViewById(R.id.cb_useritem_selector).getVisibility());

        // Back from a department returns to the top rows.
        back();
        await(() -> rows(addr()).equals(TOP));

        // a department inside a department, up again with the top rows, then another department
        addr().getChildAt(3).performClick();
        await(() -> rows(addr()).equals(MUSIC));
        // Row 1 of MUSIC is the sub-department Composition.
        addr().getChildAt(1).performClick();
        await(() -> rows(addr()).equals("BEFORE_PART:Composition, USER:Han Yuna"));
        // Each BEFORE_PART row climbs one level: Composition goes back to Music, then Music goes
        // back to TOP.
        addr().getChildAt(0).performClick();
        await(() -> rows(addr()).equals(MUSIC));
        addr().getChildAt(0).performClick();
        await(() -> rows(addr()).equals(TOP));
        // Row 2 of TOP is Administration, and it opens with the top rows' indices intact after
        // climbing back.
        addr().getChildAt(2).performClick();
        await(() -> rows(addr()).equals("BEFORE_PART:Administration, USER:Choi Daeho"));
    }

    @Test
    public void campusClassAndBackKeyOnItsPage() throws Exception {
        signIn("student1", "pass1234");
        frame = Robolectric.buildActivity(TalkFrame.class).setup().get();
        campusClassAndBack();

        // at the top Back asks once, then closes
        back();
        // The first Back at the top only shows the back_pressed toast, and the frame stays open
        // until the second.
        assertEquals(app().getString(R.string.back_pressed), ShadowToast.getTextOfLatestToast());
        back();
        assertTrue(frame.isFinishing());
    }

    @Test
    public void tickTwoUsersAndStartChat() throws Exception {
        // Rows 2 and 3 of CS are Lee Junho and Park Seoyeon; row 1 is the user, who has no box.
        openPart(0, CS);
        ((CheckBox) addr().getChildAt(2).findViewById(R.id.cb_useritem_selector)).performClick();
        ((CheckBox) addr().getChildAt(3).findViewById(R.id.cb_useritem_selector)).performClick();
        assertEquals("(2)", count().getText().toString());

        frame.findViewById(R.id.ll_talklist_chat).performClick();

        Intent next = shadowOf(frame).getNextStartedActivity();
        assertEquals(TalkRoom.class.getName(), next.getComponent().getClassName());
        // A chat started from ticked users opens TalkRoom with an empty talk_id, so the room is
        // created by its first send.
        assertEquals("", next.getStringExtra("talk_id"));
        String ids = next.getStringExtra("receive_ids");
        // Compared as sets because only the members matter, not the order of the ids.
        assertEquals(new HashSet<>(Arrays.asList("K1002", "K2001")), new HashSet<>(Arrays.asList(ids.split(","))));
        // Each id is followed by a comma, trailing one included, e.g. "K1002,K2001,".
        assertEquals(',', ids.charAt(ids.length() - 1));
    }

    @Test
    public void tickingAfterAShorterCampusListLoadedCountsTheUser() throws Exception {
        openPart(0, CS);
        // The campus page is left showing a single row before the address book is ticked.
        campusClassAndBack();

        ((CheckBox) addr().getChildAt(3).findViewById(R.id.cb_useritem_selector)).performClick();
        assertEquals("(1)", count().getText().toString());
    }

    @Test
    public void selectAllSkipsUsersWithoutTheAppAndChatNeedsSomeone() throws Exception {
        // Administration's one user, Choi Daeho, is skipped by select all, which leaves the count
        // at "(0)".
        openPart(2, "BEFORE_PART:Administration");
        frame.findViewById(R.id.ll_talklist_check).performClick();
        assertEquals("(0)", count().getText().toString());

        frame.findViewById(R.id.ll_talklist_chat).performClick();

        // Chat with nobody ticked starts nothing and shows the talk_receive_unchecked alert
        // instead.
        assertNull(shadowOf(frame).getNextStartedActivity());
        assertEquals(app().getString(R.string.talk_receive_unchecked),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void localFilterNarrowsTheShownLevel() throws Exception {
        openPart(0, CS);
        EditText filter = (EditText) frame.findViewById(R.id.et_talklist_search);

        // The filter narrows the shown level locally, with no await needed. "lee" matches only Lee
        // Junho, ignoring case, and clearing it restores the whole level.
        filter.setText("lee");
        assertEquals("USER:Lee Junho", rows(addr()));
        filter.setText("");
        assertEquals(CS, rows(addr()));
    }

    @Test
    public void serverSearchListsMatchingUsers() throws Exception {
        signIn("student1", "pass1234");
        frame = Robolectric.buildActivity(TalkFrame.class).setup().get();
        await(() -> rows(addr()).equals(TOP));

        // The whole-directory search opens a dialog whose button starts TalkUserList with
        // frag_type addr_search rather than filtering in place.
        frame.findViewById(R.id.ll_talklist_all_search).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.et_talklist_search)).setText("park");
        dialog.findViewById(R.id.ll_talklist_search).performClick();

        Intent next = shadowOf(frame).getNextStartedActivity();
        assertEquals("addr_search", next.getStringExtra("frag_type"));
        // The results screen is built from that intent so it runs its own server search; its title
        // shows the term.
        TalkUserList found = Robolectric.buildActivity(TalkUserList.class, next).setup().get();
        ListView list = (ListView) found.findViewById(R.id.talk_list);
        await(() -> rows(list).equals("USER:Park Seoyeon"));
        assertEquals("park", ((TextView) found.findViewById(R.id.talk_tv_title)).getText().toString());
    }

    @Test
    public void selectAllInSearchResultsLeavesOutTheUser() throws Exception {
        signIn("student1", "pass1234");
        // Opened directly: "student" matches Kim Minji, the signed-in user, and Lee Junho.
        Intent intent = new Intent(app(), TalkUserList.class).putExtra("frag_type", "addr_search").putExtra("search", "student");
        TalkUserList found = Robolectric.buildActivity(TalkUserList.class, intent).setup().get();
        ListView list = (ListView) found.findViewById(R.id.talk_list);
        await(() -> rows(list).equals("USER:Kim Minji, USER:Lee Junho"));

        found.findViewById(R.id.ll_talklist_check).performClick();
        found.findViewById(R.id.ll_talklist_chat).performClick();

        // Select all leaves out Kim Minji, so only Lee Junho's K1002 is sent.
        assertEquals("K1002,", shadowOf(found).getNextStartedActivity().getStringExtra("receive_ids"));
    }

    @Test
    public void searchWithoutAnAnswerTakesItsSpinnerDown() throws Exception {
        signIn("student1", "pass1234");
        // With the server stopped, both search screens get an empty reply. Each must show
        // empty_output and leave no progress dialog showing.
        server.stop();
        for (Class<? extends Activity> screen : Arrays.asList(TalkUserList.class, TalkInviteUserList.class)) {
            Intent intent = new Intent(app(), screen).putExtra("frag_type", "addr_search").putExtra("search", "park");
            Robolectric.buildActivity(screen, intent).setup();
            await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            assertEquals(app().getString(R.string.empty_output), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            for (Dialog shown : ShadowDialog.getShownDialogs())
                assertFalse(shown instanceof Commons.TransparentProgressDialog && shown.isShowing());
            // Reset so the next screen's await does not see this screen's alert.
            ShadowAlertDialog.reset();
        }
    }

    @Test
    public void picturesShowOnTheirRowsAndShownAgainDoNotRedrawTheList() throws Exception {
        openPart(0, CS);
        // Kim Minji's and Park Seoyeon's pictures (16 px) show in place of the person icon (48 px)
        for (int row : new int[] {1, 3}) {
            ImageView picture = (ImageView) addr().getChildAt(row).findViewById(R.id.iv_talk_image);
            // The bitmap width tells the 16 px picture apart from the 48 px icon, and the wait
            // runs row by row.
            await(() -> ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == 16);
        }
        // Called before the observer is attached so changes from the first load are not counted.
        frame();
        // A one-element array, because the anonymous observer can only capture an effectively
        // final local.
        int[] redrawn = {0};
        addr().getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                redrawn[0]++;
            }
        });

        // select all redraws the list once; its two pictures come again from memory
        frame.findViewById(R.id.ll_talklist_check).performClick();
        frame();
        // Exactly one change notification: showing the pictures again from memory must not trigger
        // more.
        assertEquals(1, redrawn[0]);
    }
}
