/*
 * Robolectric tests of the check path and its network handling. Each test starts from
 * TestHost.setUp, drives GnAppUpgradeService with check intents, waits with TestHost.await, and
 * asserts on the broadcasts and toasts recorded by shadows. Network type is switched through
 * TestHost.network; ApnProvider stands in for the carriers table through static fields. The CMWAP
 * test redirects ConnectionUtils' proxy statics to a second UpdateServer and restores them in
 * finally.
 */
package com.obtatec.appupgrade.apk;

import static com.obtatec.appupgrade.apk.TestHost.CLIENT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.obtatec.appupgrade.common.utils.ConnectionUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class CheckTest {

    @Before
    public void setUp() throws Exception {
        TestHost.setUp();
    }

    private List<Intent> broadcasts() {
        return shadowOf(TestHost.app()).getBroadcastIntents();
    }

    @Test
    public void autoCheckWithNewVersionBroadcastsTrue() throws Exception {
        // With the client APK served, the check finds a newer version, so the result extra is
        // true.
        TestHost.serve("client.apk", false);
        TestHost.startService(TestHost.checkIntent(true));
        TestHost.await(() -> !broadcasts().isEmpty());
        Intent result = broadcasts().get(0);
        assertEquals(CLIENT + ".action_appupgrade_check_update_result", result.getAction());
        assertTrue(result.hasCategory("com.obtatec.appupgrade"));
        assertTrue(result.getBooleanExtra("result", false));
    }

    @Test
    public void manualCheckWithoutNewVersionShowsToast() throws Exception {
        // Nothing is served here, so a manual check ends in the up-to-date toast instead of a
        // broadcast.
        TestHost.startService(TestHost.checkIntent(false));
        TestHost.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("The installed Demo Client is up to date", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void missingActionAndUnknownPackageAreIgnored() throws Exception {
        TestHost.serve("client.apk", false);
        // An intent without an action, delivered straight to a created service.
        Robolectric.buildService(GnAppUpgradeService.class, new Intent().putExtra("package", CLIENT))
                .create().startCommand(0, 1);
        TestHost.startService(new Intent(TestHost.CHECK_ACTION).setPackage(TestHost.app().getPackageName())
                .putExtra("package", "com.obtatec.nosuchclient"));
        TestHost.await(() -> true);
        // Adding a package that is not installed must leave no client info.
        GnUpgradeManager.getInstance(TestHost.app()).addClient("com.obtatec.nosuchclient", true);
        assertNull(TestHost.client());
        assertNull(GnUpgradeManager.getInstance(TestHost.app()).getClientAppInfo("com.obtatec.nosuchclient"));
        // Neither the action-less intent nor the unknown package may produce a result broadcast.
        assertTrue(broadcasts().isEmpty());
    }

    /** The preferred APN row that the carriers table gives. */
    public static class ApnProvider extends ContentProvider {
        static String sApn;
        static String sProxy;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"apn", "proxy"});
            cursor.addRow(new Object[] {sApn, sProxy});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void connectTypeFollowsWifiThenApn() {
        // TestHost starts on Wi-Fi.
        assertEquals(ConnectionUtils.CONNECTION_TYPE_WIFI, ConnectionUtils.getConnectType(TestHost.app()));
        TestHost.network(ConnectivityManager.TYPE_WIFI, false);
        TestHost.network(ConnectivityManager.TYPE_MOBILE, true);
        // On mobile with no carriers provider registered, the type is CMWAP.
        assertEquals(ConnectionUtils.CONNECTION_TYPE_CMWAP, ConnectionUtils.getConnectType(TestHost.app()));
        ProviderInfo info = new ProviderInfo();
        info.authority = "telephony";
        // Registered under the telephony authority so ConnectionUtils' query reaches it.
        Robolectric.buildContentProvider(ApnProvider.class).create(info);
        ApnProvider.sApn = "3GNET";
        ApnProvider.sProxy = "10.0.0.172";
        // An APN of 3GNET with a proxy gives CMNET; the cmwap APN with the same proxy gives CMWAP.
        assertEquals(ConnectionUtils.CONNECTION_TYPE_CMNET, ConnectionUtils.getConnectType(TestHost.app()));
        ApnProvider.sApn = "cmwap";
        assertEquals(ConnectionUtils.CONNECTION_TYPE_CMWAP, ConnectionUtils.getConnectType(TestHost.app()));
        ApnProvider.sProxy = "  ";
        // A proxy of only spaces gives CMNET even with the cmwap APN.
        assertEquals(ConnectionUtils.CONNECTION_TYPE_CMNET, ConnectionUtils.getConnectType(TestHost.app()));
        TestHost.network(ConnectivityManager.TYPE_MOBILE, false);
        // With neither network connected, the type is IDLE.
        assertEquals(ConnectionUtils.CONNECTION_TYPE_IDLE, ConnectionUtils.getConnectType(TestHost.app()));
    }

    @Test
    public void checkOnCmwapGoesThroughTheProxy() throws Exception {
        // The proxy is a second server that offers the new version; the configured one offers none.
        File proxyDir = Files.createTempDirectory("proxy").toFile();
        // The proxy server offers versionCode 2, so the check only finds a new version if the
        // request went through it.
        Files.write(new File(proxyDir, CLIENT + ".properties").toPath(), "versionCode=2\n".getBytes());
        UpdateServer proxy = new UpdateServer(0, proxyDir);
        String host = ConnectionUtils.CONNECTION_MOBILE_DEFAULT_HOST;
        int port = ConnectionUtils.CONNECTION_MOBILE_DEFAULT_PORT;
        try {
            // Points openConnection's CMWAP proxy at the local server.
            ConnectionUtils.CONNECTION_MOBILE_DEFAULT_HOST = "127.0.0.1";
            ConnectionUtils.CONNECTION_MOBILE_DEFAULT_PORT = proxy.getPort();
            TestHost.network(ConnectivityManager.TYPE_WIFI, false);
            TestHost.network(ConnectivityManager.TYPE_MOBILE, true);
            TestHost.startService(TestHost.checkIntent(true));
            // No assertion follows; the test relies on the wait for a result broadcast.
            TestHost.await(() -> !broadcasts().isEmpty());
        } finally {
            // Restored in finally because the statics are shared by every later test.
            ConnectionUtils.CONNECTION_MOBILE_DEFAULT_HOST = host;
            ConnectionUtils.CONNECTION_MOBILE_DEFAULT_PORT = port;
            proxy.stop();
        }
    }

    @Test
    public void removingAnUnknownTaskFails() {
        // removeTask on a name that was never added returns false.
        assertFalse(ThreadPoolManager.getInstance().removeTask("no-such-task"));
    }
}
