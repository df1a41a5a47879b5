/*
 * Tests MboxView, the screen a notice opens in, against a running server. signInAsStudent runs
 * before each test, and every server call in the file sends the key it stores. open() reaches a
 * notice the way a user does, through an AlrimFrame page and NoticeTest's helpers, and keeps that
 * frame in a field. The tests then tap MboxView's controls and check two things: what the app
 * shows (toasts, dialogs, started activities, download requests), and what the server now lists,
 * through listed().
 */
package com.ralbevia.tmu;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralbevia.tmu.activity.AlrimFrame;
import com.ralbevia.tmu.activity.MboxImageView;
import com.ralbevia.tmu.activity.MboxView;
import com.ralbevia.tmu.activity.MboxWebView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Document;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A notice opened from its box: read, important, delete, attachments and the survey. */
public class MboxViewTest extends ServerTest {

    /**
     * The return key from signIn. listed() sends it as usr_id, so it must be set before any test
     * queries a box.
     */
    private String key;
    /**
     * Set by open(). The read test later hands this frame MboxView's result to make its box
     * reload.
     */
    private AlrimFrame frame;

    @Before
    public void signInAsStudent() throws Exception {
        key = signIn("student1", "pass1234");
        // Splash has asked for it before any notice shows.
        shadowOf((Application) app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    /** Opens the row of the frame's box as a user taps it. */
    private MboxView open(String slideToggle, String type, int row) {
        // `row` is a child index of the list's laid-out views, not an adapter position. So it only
        // reaches rows that have been drawn.
        frame = NoticeTest.frame(slideToggle);
        NoticeTest.awaitList(frame, type).getChildAt(row).performClick();
        // Request code 2 is the one the frame uses to open a notice; started() fails the test on
        // any other code.
        return NoticeTest.started(frame, MboxView.class, 2);
    }

    /**
     * Only the first page (offset 0) of the box is searched. It returns true as soon as any ID
     * element's text equals seq, and false for an empty reply.
     */
    private boolean listed(String path, String seq) {
        Document reply = post(path, "usr_id", key, "offset", "0");
        for (int i = 0; i < reply.getElementsByTagName("ID").getLength(); i++)
            if (reply.getElementsByTagName("ID").item(i).getTextContent().equals(seq)) return true;
        return false;
    }

    @Test
    public void openingANewNoticeMarksItReadAndItsBoxReloadsWithout() {
        // Row 0 of the new box is notice 104, as NoticeTest's extras check shows.
        MboxView view = open("new", "new", 0);
        assertEquals("Book return reminder", ((TextView) view.findViewById(R.id.tv_mv_title)).getText().toString());
        // The read mark goes out asynchronously after the screen opens, so the test polls the
        // server rather than asserting once.
        await(() -> !listed("alrim_mbox/new", "104"));

        // Delivers MboxView's close to the frame as a cancelled result, which is what triggers the
        // box reload.
        shadowOf(frame).receiveResult(new Intent(app(), MboxView.class), Activity.RESULT_CANCELED, null);
        // The new box held two notices. With 104 read, one remains.
        await(() -> NoticeTest.awaitList(frame, "new").getAdapter().getCount() == 1);
    }

    @Test
    public void theStarTogglesImportantOnTheServer() {
        // Row 0 of the important box is notice 102, whose star is set.
        MboxView view = open("important", "important", 0);
        view.findViewById(R.id.iv_mv_important).performClick();
        // The toast shows only after the server replies, so the listing check waits for it. The
        // first tap clears the mark.
        await(() -> app().getString(R.string.alrim_unimportant2_code_00).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(listed("alrim_mbox/important", "102"));

        // A second tap sets it again, so the star toggles on each tap rather than setting one way.
        view.findViewById(R.id.iv_mv_important).performClick();
        await(() -> app().getString(R.string.alrim_important2_code_00).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(listed("alrim_mbox/important", "102"));
    }

    @Test
    public void deleteAsksThenDeletesTheNoticeAndCloses() {
        final MboxView view = open("important", "important", 0);
        view.findViewById(R.id.iv_mv_delete).performClick();
        // This first dialog's positive button confirms the delete.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // After the reply, a second dialog reports the result. Its positive button is what closes
        // the screen.
        await(() -> app().getString(R.string.alrim_delete_code_00).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        assertFalse(listed("alrim_mbox/important", "102"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> view.isFinishing());
    }

    @Test
    public void attachmentsShowTheImageAndTheFilesToDownload() {
        // Row 1 of the new box is the notice with attachments.
        final MboxView view = open("new", "new", 1);
        final LinearLayout images = (LinearLayout) view.findViewById(R.id.ll_mv_image);
        final LinearLayout files = (LinearLayout) view.findViewById(R.id.ll_mv_attach_list);
        // Waiting for two children tells that the attachment reply has been drawn. Child 1 is the
        // file row.
        await(() -> files.getChildCount() == 2);
        assertEquals(1, images.getChildCount());
        assertEquals(" - guide.txt", ((TextView) files.getChildAt(1)).getText().toString());

        images.getChildAt(0).performClick();
        Intent image = shadowOf(view).getNextStartedActivity();
        // The served names carry the notice id before the extension: notice_101.png,
        // guide_101.txt. The saved file keeps the plain name guide.txt.
        String url = app().getString(R.string.file_url) + "notice_101.png";
        assertEquals(url, image.getStringExtra("image_url"));
        // The image intent is run in its own screen to check that the URL actually loads a
        // drawable.
        MboxImageView imageView = Robolectric.buildActivity(MboxImageView.class, image).setup().get();
        final ImageView shown = (ImageView) imageView.findViewById(R.id.iv_mv_image);
        await(() -> shown.getDrawable() != null);

        // A file asks for storage first; once granted it goes to the download manager.
        files.getChildAt(1).performClick();
        // The first tap only requests the permission. The count of 1 below shows it queued no
        // download.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(view).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf((Application) app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        files.getChildAt(1).performClick();
        DownloadManager downloads = (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertEquals(app().getString(R.string.file_url) + "guide_101.txt", shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());
        // The download lands under Download/neotmt with the shown name, not the served one.
        assertTrue(shadowOf(shadowOf(downloads).getRequest(0)).getDestination().getPath().endsWith("/Download/neotmt/guide.txt"));
    }

    @Test
    public void theSurveyButtonOpensTheSurveyPage() {
        MboxView view = open("important", "important", 0);
        // Notice 102 carries survey 7.
        view.findViewById(R.id.iv_mv_question).performClick();

        Intent web = shadowOf(view).getNextStartedActivity();
        MboxWebView page = Robolectric.buildActivity(MboxWebView.class, web).setup().get();
        assertEquals(app().getString(R.string.question_investigation), ((TextView) page.findViewById(R.id.tv_web_title)).getText().toString());
        String loaded = shadowOf((android.webkit.WebView) page.findViewById(R.id.wv_web)).getLastLoadedUrl();
        // Only the prefix is checked because more query parameters follow the '&'. The message
        // argument shows the loaded URL if the check fails.
        assertTrue(loaded, loaded.startsWith(app().getString(R.string.qna_url) + "?que_seq=7&"));
    }
}
