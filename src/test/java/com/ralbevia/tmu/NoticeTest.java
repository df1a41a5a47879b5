/*
 * Tests the notice lists against a running server. AlrimFrame's pages (new, sender, search) each
 * hold an AlrimFragment whose ListView fills from a server reply; AlrimHistory shows the sender,
 * search and delete lists. The static helpers frame, awaitList, titles and started are shared with
 * MboxViewTest. Every test signs in first so the screens read the stored key. The prof1 account
 * has enough faculty notices for a 20-row first page plus one more on paging, which is how the
 * paging tests tell a page fetch from a reload.
 */
package com.ralbevia.tmu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralbevia.tmu.activity.AlrimFrame;
import com.ralbevia.tmu.activity.AlrimHistory;
import com.ralbevia.tmu.activity.MboxView;
import com.ralbevia.tmu.extend.AlrimDataModel;
import com.ralbevia.tmu.fragment.AlrimFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tmuserver.TmuServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The notice boxes of AlrimFrame and AlrimHistory's sender, search and delete lists. */
public class NoticeTest extends ServerTest {

    /**
     * slide_toggle picks the page shown. With null, the frame's new page is the one whose list
     * fills in the first test.
     */
    static AlrimFrame frame(String slideToggle) {
        Intent intent = new Intent(app(), AlrimFrame.class).putExtra("slide_toggle", slideToggle);
        return Robolectric.buildActivity(AlrimFrame.class, intent).setup().get();
    }

    /** The list of the frame's page of that type, once its first reply has filled it. */
    static ListView awaitList(final AlrimFrame frame, final String type) {
        // A one-element array lets the lambda hand back the list it finds.
        final ListView[] list = new ListView[1];
        // All fragments are rescanned on each poll because a page's fragment and view may appear
        // only after setup. The match is by the "type" argument, and the view must exist.
        await(() -> {
            for (Fragment f : frame.getSupportFragmentManager().getFragments())
                if (f instanceof AlrimFragment && type.equals(f.getArguments().getString("type")) && f.getView() != null)
                    list[0] = (ListView) f.getView().findViewById(R.id.alrim_list);
            // A null adapter means the first reply hasn't arrived yet.
            return list[0] != null && list[0].getAdapter() != null;
        });
        return list[0];
    }

    /**
     * AlrimHistory's list is in the activity's own layout, so it is found once and only its
     * adapter is polled.
     */
    static ListView awaitList(Activity activity) {
        final ListView list = (ListView) activity.findViewById(R.id.alrim_list);
        await(() -> list.getAdapter() != null);
        return list;
    }

    /**
     * Reads every adapter item, not just the drawn children, so paged rows off screen are included
     * too.
     */
    static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) titles.add(((AlrimDataModel) list.getAdapter().getItem(i)).getTitle());
        return titles;
    }

    /**
     * Takes the next activity started for a result. It checks the class and request code, then
     * builds that activity from the same intent so the screen sees the extras the caller sent.
     */
    static <T extends Activity> T started(Activity from, Class<T> type, int requestCode) {
        ShadowActivity.IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(type.getName(), next.intent.getComponent().getClassName());
        assertEquals(requestCode, next.requestCode);
        return Robolectric.buildActivity(type, next.intent).setup().get();
    }

    @Test
    public void newBoxListsTheUsersNewNoticesAndOpensOne() throws Exception {
        signIn("student1", "pass1234");
        AlrimFrame frame = frame(null);
        ListView list = awaitList(frame, "new");

        // Rows come in the server's order. Notice 104 leads.
        assertEquals(Arrays.asList("Book return reminder", "Spring orientation"), titles(list));
        assertEquals("Library", ((TextView) list.getChildAt(0).findViewById(R.id.tv_alrim_sender)).getText().toString());
        // The action bar count matches the two new notices.
        await(() -> "2".equals(((TextView) frame.findViewById(R.id.tv_actionBar_alrim_count)).getText().toString()));

        list.getChildAt(0).performClick();
        // These are the extras MboxView is started with, taken from the tapped row.
        Intent open = shadowOf(frame).getNextStartedActivityForResult().intent;
        assertEquals(MboxView.class.getName(), open.getComponent().getClassName());
        assertEquals("104", open.getStringExtra("message_id"));
        assertEquals("new", open.getStringExtra("mBox_type"));
        assertEquals("2024-03-05 11:00:00", open.getStringExtra("datetime"));
        assertEquals("N", open.getStringExtra("file_flag"));
        assertEquals("-", open.getStringExtra("question"));
    }

    @Test
    public void newBoxPagesOnFromTheRowsLoadedWhenScrolledToTheEnd() throws Exception {
        signIn("prof1", "prof1234");
        AlrimFrame frame = frame("new");
        final ListView list = awaitList(frame, "new");
        // The first reply fills one page of 20 rows.
        assertEquals(20, list.getAdapter().getCount());

        // Selecting the last row reaches the end of the list, which asks for the next page from
        // offset 20.
        list.setSelection(19);
        await(() -> list.getAdapter().getCount() == 21);
        // Newest first: notice 21 stays at the top, and the one remaining, notice 1, is appended
        // at index 20.
        assertEquals("Faculty notice 21", titles(list).get(0));
        assertEquals("Faculty notice 1", titles(list).get(20));
    }

    @Test
    public void newBoxReloadedByABroadcastPagesOnWhenScrolledToTheEnd() throws Exception {
        signIn("prof1", "prof1234");
        AlrimFrame frame = frame("new");
        final ListView list = awaitList(frame, "new");
        final ListAdapter before = list.getAdapter();

        // a pushed notice broadcasts the list refresh
        LocalBroadcastManager.getInstance(app()).sendBroadcast(new Intent("custom-event"));
        // Waits for a new adapter instance. The old one already held 20 rows, so checking the
        // count alone would pass before the reload.
        await(() -> list.getAdapter() != before && list.getAdapter().getCount() == 20);
        // After the reload, paging must start from the 20 rows now loaded. Reaching exactly notice
        // 1 at index 20 shows no page was skipped or repeated.
        list.setSelection(19);
        await(() -> list.getAdapter().getCount() == 21);
        assertEquals("Faculty notice 1", titles(list).get(20));
    }

    @Test
    public void senderRowOpensTheHistoryWhoseDeleteModeDeletesANotice() throws Exception {
        String key = signIn("student1", "pass1234");
        AlrimFrame frame = frame("history");
        ListView senders = awaitList(frame, "sender");
        // Sender row 1 is Library, with one notice.
        assertEquals("Library", ((TextView) senders.getChildAt(1).findViewById(R.id.tv_alrim_title)).getText().toString());
        assertEquals("1", ((TextView) senders.getChildAt(1).findViewById(R.id.tv_alrim_count)).getText().toString());

        senders.getChildAt(1).performClick();
        // Request code 4 is the one the frame uses for AlrimHistory, here and for search.
        AlrimHistory history = started(frame, AlrimHistory.class, 4);
        assertEquals(Arrays.asList("Library hours"), titles(awaitList(history)));

        // The delete icon closes the history and reopens it in "delete" mode, with a delete icon
        // on each row.
        history.findViewById(R.id.iv_mv_delete).performClick();
        assertTrue(history.isFinishing());
        Intent next = shadowOf(history).getNextStartedActivity();
        assertEquals("delete", next.getStringExtra("mbox_type"));
        AlrimHistory delete = Robolectric.buildActivity(AlrimHistory.class, next).setup().get();
        final ListView list = awaitList(delete);
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.iv_alrim_delete).getVisibility());

        list.getChildAt(0).performClick();
        // Tapping a row in delete mode asks first. The positive button deletes, and the server's
        // Library history becomes empty.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> list.getAdapter().getCount() == 0);
        assertEquals(0, post("alrim_mbox/history", "usr_id", key, "name", "Library", "offset", "0").getElementsByTagName("item").getLength());
    }

    @Test
    public void retryAfterALaterPageGotNoReplyAsksForThatPageAgain() throws Exception {
        signIn("prof1", "prof1234");
        // The search "faculty" as prof1 gives a full 20-row first page, so scrolling asks for a
        // second.
        Intent faculty = new Intent(app(), AlrimHistory.class).putExtra("mbox_type", "search").putExtra("search", "faculty");
        final ListView list = awaitList(Robolectric.buildActivity(AlrimHistory.class, faculty).setup().get());
        assertEquals(20, list.getAdapter().getCount());

        // With the server down, the second page gets no reply and the app shows a dialog.
        server.stop();
        list.setSelection(19);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The server comes back up before the dialog's negative button retries.
        server = TmuServer.start(Paths.get(System.getProperty("user.dir")));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        await(() -> list.getAdapter().getCount() > 20);
        assertEquals("Faculty notice 1", titles(list).get(20));
        // Exactly 21 rows, ending with notice 1, shows the retry asked for offset 20 again rather
        // than reloading or moving past it.
        assertEquals(21, list.getAdapter().getCount());
    }

    @Test
    public void searchListsTheMatchingNoticesAndAnEmptyResultCloses() throws Exception {
        signIn("student1", "pass1234");
        AlrimFrame frame = frame("search");
        // The search field exists only once the search page's view is created.
        await(() -> frame.findViewById(R.id.et_alrim_search) != null);
        ((EditText) frame.findViewById(R.id.et_alrim_search)).setText("survey");
        frame.findViewById(R.id.iv_alrim_search).performClick();

        AlrimHistory search = started(frame, AlrimHistory.class, 4);
        assertEquals(Arrays.asList("Course survey"), titles(awaitList(search)));
        // The search screen's title shows the query.
        assertEquals("survey", ((TextView) search.findViewById(R.id.alrim_tv_title)).getText().toString());

        // the keyboard's other actions come without a key event and start nothing
        EditText field = (EditText) frame.findViewById(R.id.et_alrim_search);
        // IME_ACTION_NEXT starts nothing. IME_ACTION_SEARCH starts the search with the field's
        // text.
        field.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        assertNull(shadowOf(frame).getNextStartedActivityForResult());
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("survey", shadowOf(frame).getNextStartedActivityForResult().intent.getStringExtra("search"));

        // "holiday" matches no notice. The empty-result dialog's positive button closes the
        // screen.
        Intent none = new Intent(app(), AlrimHistory.class).putExtra("mbox_type", "search").putExtra("search", "holiday");
        final AlrimHistory empty = Robolectric.buildActivity(AlrimHistory.class, none).setup().get();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.empty_search_message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> empty.isFinishing());
    }
}
