/*
 * Tests HomeActivity under Robolectric: copying and opening its chip database, the three buttons
 * that open the easyUHF, easyHF and bu01 screens, the back-press toast, and the update check. The
 * update check reads its address from the "url" string in the "update" shared preferences. Before
 * every test that address points at a port that was free a moment earlier, so there is nothing to
 * fetch. The update tests instead run a JDK HttpServer on localhost that serves a version file and
 * a package. Every HomeActivity made by home() is torn down after the test together with the
 * server.
 */
package com.talnolix.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Screens.await;
import static testing.Screens.idle;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;
import com.talnolix.bh04.easyhf.BleMainActivity;
import com.talnolix.bu01.activity.BUMainActivity;
import com.talnolix.xiaojingling.datastruct.UHFChipInfoBean;
import com.talnolix.xiaojingling.easyuhf.MainActivity;
import com.talnolix.xiaojingling.easyuhf.R;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    /**
     * Null unless serveVersion ran. tearDown stops it only when set.
     */
    private HttpServer server;
    /**
     * Atomic because the server's handler thread increments it while the test thread reads it
     * inside await.
     */
    private final AtomicInteger versionRequests = new AtomicInteger();
    /**
     * Every controller made by home(), so tearDown can finish each activity's lifecycle.
     */
    private final List<ActivityController<HomeActivity>> homes = new ArrayList<>();

    /** The version check goes to a closed port of this machine unless a test serves the file. */
    @Before
    public void pointTheUpdateAtAClosedPort() throws Exception {
        int port;
        // Binding port 0 lets the system pick a free port. Closing the socket straight away leaves
        // nothing listening, so a fetch from that port is refused.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        setUpdateUrl("http://localhost:" + port + "/version.json");
    }

    @After
    public void tearDown() {
        for (ActivityController<HomeActivity> home : homes) {
            // Takes each activity through the rest of its lifecycle so none of them carries into
            // the next test.
            home.pause().stop().destroy();
        }
        // A delay of 0 closes the server at once without waiting for exchanges in progress.
        if (server != null) server.stop(0);
    }

    private HomeActivity home() {
        // setup() runs through resume, so onCreate's work, including starting the update check,
        // has begun before this returns.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        homes.add(home);
        return home.get();
    }

    @Test
    public void startCopiesAndOpensTheChipDatabase() {
        HomeActivity home = home();
        // File.length() is 0 for a missing file, so this checks that the file exists and has
        // content.
        assertTrue(home.getDatabasePath("chipinfo.db").length() > 0);
        // A LitePal LIKE query. A non-empty result shows that the opened database is the copied
        // one.
        assertFalse(DataSupport.where("trait like ?", "%E2006807%").find(UHFChipInfoBean.class).isEmpty());
    }

    @Test
    public void eachButtonOpensItsPart() {
        HomeActivity home = home();
        int[] buttons = {R.id.btn_easyUHF, R.id.btn_easyHF, R.id.btn_bu01};
        Class<?>[] screens = {MainActivity.class, BleMainActivity.class, BUMainActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            home.findViewById(buttons[i]).performClick();
            // getNextStartedActivity also removes the intent from the queue, so each round of the
            // loop sees only its own button's launch.
            Intent next = shadowOf(home).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            @SuppressWarnings("unchecked")
            Class<? extends Activity> screen = (Class<? extends Activity>) screens[i];
            // Starting the target screen with the recorded intent shows it can be created. It is
            // destroyed straight away so the next screen starts on its own.
            ActivityController<? extends Activity> part = Robolectric.buildActivity(screen, next).setup();
            assertNotNull(part.get().getWindow().getDecorView());
            part.pause().stop().destroy();
        }
    }

    @Test
    public void backOnceShowsTheExitToast() {
        HomeActivity home = home();
        home.onBackPressed();
        assertEquals(home.getString(R.string.toast_exit), ShadowToast.getTextOfLatestToast());
        // One back press only shows the toast; the activity must keep running.
        assertFalse(home.isFinishing());
    }

    @Test
    public void sameVersionOffersNoUpdate() throws Exception {
        serveVersion(1);
        HomeActivity home = home();
        // the version file was fetched and the check that fetched it has ended
        await(() -> versionRequests.get() == 1 && Thread.getAllStackTraces().values().stream().noneMatch(stack ->
                Arrays.stream(stack).anyMatch(frame -> frame.getClassName().startsWith("com.loveplusplus.update.UpdateChecker"))));
        // Drains callbacks the check posted to the main looper before the assertions look for a
        // dialog or a started screen.
        idle();
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void newerVersionAsksForInstallPermissionThenInstalls() throws Exception {
        serveVersion(2);
        Application app = RuntimeEnvironment.getApplication();
        // With installs disallowed, accepting the update must first lead to the settings screen.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        HomeActivity home = home();
        await(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Accepting the dialog starts the settings screen for a result. That request is taken
        // here, and its intent is fed back as the result below.
        Intent settings = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // Installs are allowed and earlier starts are cleared before RESULT_OK is delivered, so
        // the next start queued on the application can only be the install.
        shadowOf(app).clearNextStartedActivities();
        shadowOf(home).receiveResult(settings, Activity.RESULT_OK, null);
        // The install is started on the application and may come from another thread. peek leaves
        // the intent queued for the next line to take.
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    /** Serves the version file and a package from this machine and points the update setting at it. */
    private void serveVersion(int versionCode) throws Exception {
        // Port 0 picks a free port, and a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        String base = "http://localhost:" + server.getAddress().getPort();
        respond("/version.json", ("{\"versionCode\":" + versionCode + ",\"url\":\"" + base + "/app.apk\"}").getBytes("UTF-8"));
        respond("/app.apk", new byte[]{'P', 'K', 3, 4});
        server.start();
        // Replaces the closed-port address set before the test.
        setUpdateUrl(base + "/version.json");
    }

    private static void setUpdateUrl(String url) {
        // commit() writes synchronously, so the address is stored before the activity reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("update", 0).edit().putString("url", url).commit();
    }

    private void respond(String path, byte[] body) {
        server.createContext(path, exchange -> {
            // Only fetches of the version file are counted; downloads of the package are not.
            if (path.equals("/version.json")) {
                versionRequests.incrementAndGet();
            }
            // The declared length equals the body's length, so the client reads exactly these
            // bytes.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }
}
