/*
 * Drives the start screens under Robolectric, using ServerTest's helpers, and checks where each
 * start path lands: first-start login, refused input, a stored user with or without a
 * notification, the phone permission request, a changed device, the sso link and the crash
 * handler. Each test builds an activity, waits for its replies, reads the next started intent from
 * the activity's shadow and builds that activity in turn, so the chain of screens is followed one
 * hop at a time. The stored user is read back from default SharedPreferences under usr_id.
 */
package com.ralbevia.tmu;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.ralbevia.tmu.activity.AlrimFrame;
import com.ralbevia.tmu.activity.Login;
import com.ralbevia.tmu.activity.Splash;
import com.ralbevia.tmu.activity.TalkRoom;
import com.ralbevia.tmu.activity.UrlScheme;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start and auto-login (Splash), Login, the single-sign-on link (UrlScheme), crash restart. */
public class SignInTest extends ServerTest {

    /**
     * Runs before each test, so Splash finds READ_PHONE_STATE already granted; the permission test
     * revokes it itself to reach the request path.
     */
    @Before
    public void grantPhoneState() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    /** The next activity a starts, once the app's replies have arrived. */
    private static Intent next(Activity a) {
        // A one-element array lets the lambda keep the intent it polls for, since a lambda cannot
        // assign a local; getNextStartedActivity removes the intent it returns, so only this first
        // call sees it.
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        return next[0];
    }

    private static String dialogMessage() {
        // Waits for a dialog because its message is shown only after a reply has arrived.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static Login login(String id, String pw) {
        // Builds Splash with no intent, as on a first start, and builds Login from the intent
        // Splash starts, so Login gets exactly what Splash handed it.
        Login login = Robolectric.buildActivity(Login.class, next(Robolectric.buildActivity(Splash.class).setup().get())).setup().get();
        ((EditText) login.findViewById(R.id.et_login_id)).setText(id);
        ((EditText) login.findViewById(R.id.et_login_pw)).setText(pw);
        // The click only submits; callers wait for the outcome, which may be a toast, a dialog or
        // a started activity.
        login.findViewById(R.id.btn_login).performClick();
        return login;
    }

    @Test
    public void loginFromFirstStartReachesAlrimFrame() {
        // A successful login leads back to Splash rather than straight to AlrimFrame, so the test
        // follows a second hop.
        Intent splash = next(login("student1", "pass1234"));
        assertEquals(Splash.class.getName(), splash.getComponent().getClassName());
        Splash again = Robolectric.buildActivity(Splash.class, splash).setup().get();
        assertEquals(AlrimFrame.class.getName(), next(again).getComponent().getClassName());
        // Logging in as student1 stores the account key K1001, not the login name, as usr_id.
        assertEquals("K1001", PreferenceManager.getDefaultSharedPreferences(app()).getString("usr_id", ""));
    }

    @Test
    public void loginRefusesEmptyFieldAndWrongPassword() {
        // An empty password is refused with a toast, and no dialog has been shown at that point.
        Login login = login("student1", "");
        assertEquals(app().getString(R.string.login_empty), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        ((EditText) login.findViewById(R.id.et_login_pw)).setText("wrong");
        login.findViewById(R.id.btn_login).performClick();
        // A wrong password comes back as the code 03 message in a dialog, and no screen is
        // started.
        assertEquals(app().getString(R.string.login_code_03), dialogMessage());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void storedUserReachesAlrimFrameOrTheNotifiedRoom() throws Exception {
        // signIn leaves a stored user, so Splash started with no intent logs in by itself.
        signIn("student1", "pass1234");
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        assertEquals(AlrimFrame.class.getName(), next(splash).getComponent().getClassName());

        // These extras match a talk notification: message_flag talk with talk_id 1 makes Splash
        // open that room instead of the frame and pass the id on.
        Intent fromNotification = new Intent(app(), Splash.class).putExtra("message_flag", "talk").putExtra("talk_id", "1");
        Intent room = next(Robolectric.buildActivity(Splash.class, fromNotification).setup().get());
        assertEquals(TalkRoom.class.getName(), room.getComponent().getClassName());
        assertEquals("1", room.getStringExtra("talk_id"));
    }

    @Test
    public void storedUserWhoGrantsThePhonePermissionLogsInOnce() throws Exception {
        signIn("student1", "pass1234");
        // Revoking the permission makes Splash ask for it while it is being created.
        shadowOf((Application) app()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        ActivityController<Splash> asking = Robolectric.buildActivity(Splash.class).setup();
        Splash splash = asking.get();
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(splash).getLastRequestedPermission().requestedPermissions[0]);

        // The permission dialog (the activity started first) pauses the screen; its result arrives
        // just before the screen resumes.
        assertNull(shadowOf(splash).getNextStartedActivity().getComponent());
        // Pausing, granting, delivering the result and then resuming follows the order Android
        // uses, so Splash handles the grant while paused and carries on once resumed.
        asking.pause();
        shadowOf((Application) app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        splash.onRequestPermissionsResult(0, new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_GRANTED});
        asking.resume();
        assertEquals(AlrimFrame.class.getName(), next(splash).getComponent().getClassName());

        // once no request has run for a while, no second chain has started AlrimFrame again
        settle();
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void changedDeviceAsksThenResends() throws Exception {
        String key = signIn("student1", "pass1234");
        // Storing another mac address for this user makes the next automatic login answer with the
        // changed-device message, code 04.
        post("update_device_info", "usr_id", key, "version", "1", "mac_address", "other-device");

        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        assertEquals(app().getString(R.string.splash_code_04), dialogMessage());
        // Confirming the dialog sends the login again, which then succeeds and opens the frame.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(AlrimFrame.class.getName(), next(splash).getComponent().getClassName());
    }

    @Test
    public void ssoLinkLogsInAndLinkWithoutUserCloses() {
        // A link with no user_id parameter gives nothing to log in with, and UrlScheme finishes at
        // once.
        UrlScheme bare = Robolectric.buildActivity(UrlScheme.class, new Intent(Intent.ACTION_VIEW, Uri.parse("tmu://sso"))).setup().get();
        assertTrue(bare.isFinishing());

        // user_id SSO-K1001 ends up stored as account K1001, as the check below shows.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("tmu://sso?user_id=SSO-K1001"));
        Intent splash = next(Robolectric.buildActivity(UrlScheme.class, link).setup().get());
        Splash started = Robolectric.buildActivity(Splash.class, splash).setup().get();
        assertEquals(AlrimFrame.class.getName(), next(started).getComponent().getClassName());
        assertEquals("K1001", PreferenceManager.getDefaultSharedPreferences(app()).getString("usr_id", ""));
        // No dialog means the sso login raised neither a device question nor an error message.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void crashHandlerIsInForceAfterStart() {
        // The default handler's class is nested in BaseApplication, so the application has
        // installed it by the time it has started.
        assertEquals(BaseApplication.class, Thread.getDefaultUncaughtExceptionHandler().getClass().getEnclosingClass());
    }
}
