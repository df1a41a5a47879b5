package com.ralbevia.tmu;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.ralbevia.tmu.activity.Commons;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Document;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import tmuserver.TmuServer;

import static org.robolectric.Shadows.shadowOf;

/** Base of the tests that run the app against the server stand-in, started anew for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {

    protected final Commons cm = new Commons();
    protected TmuServer server;

    @Before
    public void startServer() {
        server = TmuServer.start(Paths.get(System.getProperty("user.dir")));
    }

    @After
    public void stopServer() {
        // The requests still on their way get their replies here, so none lands in the next test.
        settle();
        server.stop();
        Commons.actList.clear();
        Commons.checkedMap.clear();
    }

    protected static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Lets the requests on their way get their replies shown: waits until none has run for a while
     * (a request's thread may be starting).
     */
    protected static void settle() {
        ThreadPoolExecutor requests = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long[] quietSince = {System.currentTimeMillis()};
        await(() -> {
            if (requests.getActiveCount() > 0) quietSince[0] = System.currentTimeMillis();
            return System.currentTimeMillis() - quietSince[0] > 300;
        });
    }

    /** Lets the screen draw what changed, as it does before a user's next tap. */
    protected static void frame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Runs the main looper until condition holds, while the app's requests get their replies. */
    protected static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A form POST to the stand-in, as the app sends it; fields are name, value pairs. */
    protected Document post(String path, String... fields) {
        HashMap<String, String> data = new HashMap<String, String>();
        for (int i = 0; i < fields.length; i += 2) data.put(fields[i], fields[i + 1]);
        String reply = cm.onDoInBackground(new String[]{app().getString(R.string.base_url) + path}, data, app());
        return cm.getDocument(new ByteArrayInputStream(reply.getBytes(StandardCharsets.UTF_8)));
    }

    /** Logs in on the stand-in and stores the user as Login does; returns the user's key. */
    protected String signIn(String loginId, String password) throws Exception {
        String id = cm.aesEncrypt(loginId);
        String pw = cm.aesEncrypt(password);
        Document reply = post("login", "usr_id", id, "usr_pw", pw, "mac_address", "");
        String key = reply.getElementsByTagName("return_key").item(0).getTextContent();
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString("usr_id", key)
                .putString("usr_name", reply.getElementsByTagName("usr_name").item(0).getTextContent())
                .putString("login_id", id)
                .putString("login_pw", pw)
                .putBoolean("encrypted", true)
                .putBoolean("auto_login", true)
                .putBoolean("alrim", true)
                .putBoolean("popup", true)
                .commit();
        return key;
    }
}
