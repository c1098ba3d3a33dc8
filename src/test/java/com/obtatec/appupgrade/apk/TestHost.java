/*
 * The host's part in tests and in the start: the update server replacement on the configured
 * address, the client app installed at versionCode 1, Wi-Fi, storage, intents delivered as the
 * manifest routes them, and waiting on the main looper while workers run.
 */
package com.obtatec.appupgrade.apk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import com.obtatec.appupgrade.R;
import com.obtatec.appupgrade.common.GnAppUpgradeImple;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

import updateserver.UpdateServer;

public final class TestHost {
    public static final String CLIENT = "com.obtatec.democlient";
    public static final String CHECK_ACTION = "android.intent.action.GN_APP_UPGRADE_CHECK_VERSION";
    /** client.apk is signed like the installed client, client-b.apk with another key. */
    public static final File APKS = new File(System.getProperty("client.apks", "target/client-apks"));
    private static File sServerDir;

    private TestHost() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * A fresh process: no manager yet, the client installed, Wi-Fi and storage up, and the update
     * server on the configured address with an empty folder.
     */
    public static File setUp() throws Exception {
        Field instance = GnUpgradeManager.class.getDeclaredField("sGnUpgradeManager");
        instance.setAccessible(true);
        instance.set(null, null);
        installClient();
        wifi();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        if (sServerDir == null) {
            sServerDir = Files.createTempDirectory("update-server").toFile();
            new UpdateServer(URI.create(app().getString(R.string.upgrade_server_url)).getPort(),
                    sServerDir);
        }
        for (File file : sServerDir.listFiles()) {
            file.delete();
        }
        return sServerDir;
    }

    /** The server offers the client's versionCode 2 as the given APK. */
    public static void serve(String apkName, boolean force) throws IOException {
        Files.copy(new File(APKS, apkName).toPath(), new File(sServerDir, CLIENT + ".apk").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        try (Writer writer = Files.newBufferedWriter(new File(sServerDir, CLIENT + ".properties").toPath())) {
            writer.write("versionCode=2\ndisplayVersion=2.0\nreleaseNote=Faster downloads\nforce=" + force + "\n");
        }
    }

    private static void installClient() {
        PackageManager pm = app().getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(new File(APKS, "client.apk").getPath(),
                PackageManager.GET_SIGNATURES);
        PackageInfo installed = new PackageInfo();
        installed.packageName = CLIENT;
        installed.versionCode = 1;
        installed.versionName = "1.0";
        installed.signatures = archive.signatures;
        installed.applicationInfo = new ApplicationInfo();
        installed.applicationInfo.packageName = CLIENT;
        installed.applicationInfo.nonLocalizedLabel = "Demo Client";
        shadowOf(pm).installPackage(installed);
    }

    private static void wifi() {
        network(ConnectivityManager.TYPE_WIFI, true);
    }

    public static void network(int type, boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Application.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(connected
                ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0,
                connected, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    /** Starts the service that the manifest routes the intent to, as the system would. */
    @SuppressWarnings("unchecked")
    public static Service startService(Intent intent) throws ClassNotFoundException {
        ResolveInfo info = app().getPackageManager().resolveService(intent, 0);
        Class<? extends Service> service = (Class<? extends Service>) Class.forName(info.serviceInfo.name);
        return Robolectric.buildService(service, intent).create().startCommand(0, 1).get();
    }

    public static Intent checkIntent(boolean isAuto) {
        return new Intent(CHECK_ACTION).setPackage(app().getPackageName())
                .putExtra("package", CLIENT).putExtra("isauto", isAuto);
    }

    public static GnAppUpgradeImple client() {
        GnUpgradeManager.AppInfo info = GnUpgradeManager.getInstance(app()).getClientAppInfo(CLIENT);
        return info == null ? null : info.mGnAppUpgradeImple;
    }

    /** A real automatic check through the service that leaves the client ready to download. */
    public static GnAppUpgradeImple checkedClient(String apkName, boolean force) throws Exception {
        serve(apkName, force);
        startService(checkIntent(true));
        await(() -> client() != null && client().getStatus() == GnAppUpgradeImple.State.READY_TO_DOWNLOAD);
        return client();
    }

    /** Runs the main looper until done holds, while the pool's workers go on. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }
}
