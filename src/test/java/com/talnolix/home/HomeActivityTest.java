package com.talnolix.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;
import com.talnolix.bh04.easyhf.BleMainActivity;
import com.talnolix.bu01.activity.BUMainActivity;
import com.talnolix.xiaojingling.datastruct.UHFChipInfoBean;
import com.talnolix.xiaojingling.easyuhf.MainActivity;
import com.talnolix.xiaojingling.easyuhf.R;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.After;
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
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    @Test
    public void startCopiesAndOpensTheChipDatabase() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertTrue(home.getDatabasePath("chipinfo.db").length() > 0);
        assertFalse(DataSupport.where("trait like ?", "%E2006807%").find(UHFChipInfoBean.class).isEmpty());
    }

    @Test
    public void eachButtonOpensItsPart() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        int[] buttons = {R.id.btn_easyUHF, R.id.btn_easyHF, R.id.btn_bu01};
        Class<?>[] screens = {MainActivity.class, BleMainActivity.class, BUMainActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            home.findViewById(buttons[i]).performClick();
            Intent next = shadowOf(home).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            @SuppressWarnings("unchecked")
            Class<? extends Activity> screen = (Class<? extends Activity>) screens[i];
            ActivityController<? extends Activity> part = Robolectric.buildActivity(screen, next).setup();
            assertNotNull(part.get().getWindow().getDecorView());
            part.pause().stop().destroy();
        }
    }

    @Test
    public void backOnceShowsTheExitToast() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.onBackPressed();
        assertEquals(home.getString(R.string.toast_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
    }

    @Test
    public void sameVersionOffersNoUpdate() throws Exception {
        serveVersion(1);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void newerVersionAsksForInstallPermissionThenInstalls() throws Exception {
        serveVersion(2);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) waitFor(() -> ShadowDialog.getLatestDialog());
        assertTrue(dialog.isShowing());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(app).clearNextStartedActivities();
        shadowOf(home).receiveResult(settings, Activity.RESULT_OK, null);
        Intent install = waitFor(() -> shadowOf(app).getNextStartedActivity());
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    /** Serves the version file and a package from this machine and points the update setting at it. */
    private void serveVersion(int versionCode) throws Exception {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        String base = "http://localhost:" + server.getAddress().getPort();
        respond("/version.json", ("{\"versionCode\":" + versionCode + ",\"url\":\"" + base + "/app.apk\"}").getBytes("UTF-8"));
        respond("/app.apk", new byte[]{'P', 'K', 3, 4});
        server.start();
        RuntimeEnvironment.getApplication().getSharedPreferences("update", 0).edit()
                .putString("url", base + "/version.json").commit();
    }

    private void respond(String path, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    private static <T> T waitFor(java.util.function.Supplier<T> found) throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = found.get();
            if (value != null) return value;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }
}
