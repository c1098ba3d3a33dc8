/*
 * Tests downloads started through GnUpgradeManager.startDownLoad after a real check made by
 * TestHost. Each test waits on the main looper for a toast, then checks what was written to the
 * download path or the client's state. One test checks a finished download and install, one an
 * archive signed with another key, one a resumed partial file, and one the errors for a missing
 * server file and removed storage.
 */
package com.obtatec.appupgrade.apk;

import static com.obtatec.appupgrade.apk.TestHost.CLIENT;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Environment;

import com.obtatec.appupgrade.R;
import com.obtatec.appupgrade.common.GnAppUpgradeImple;
import com.obtatec.appupgrade.common.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private File mServerDir;

    @Before
    public void setUp() throws Exception {
        // The served folder is kept so that a test can delete the APK the server offers.
        mServerDir = TestHost.setUp();
    }

    /**
     * TestHost.await compares the latest toast with the expected text and fails after 1000 rounds
     * of about 20 ms each.
     */
    private void downloadUntilToast(String toast) throws Exception {
        GnUpgradeManager.getInstance(TestHost.app()).startDownLoad(CLIENT);
        TestHost.await(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static String text(int id) {
        return TestHost.app().getString(id);
    }

    @Test
    public void downloadRunsToTheEndAndInstalls() throws Exception {
        GnAppUpgradeImple client = TestHost.checkedClient("client.apk", false);
        downloadUntilToast("Demo Client" + text(R.string.install_complete));
        // Utils builds this path under external storage as
        // appupgrade/com.obtatec.democlient_<version>.apk, using the version the check stored on
        // the client.
        File file = new File(Utils.getDownloadFilePath(CLIENT, client.getClientVersion()));
        // Equal lengths against both the source archive and getTotalSize show that the whole file
        // arrived and nothing was appended.
        assertEquals(new File(TestHost.APKS, "client.apk").length(), file.length());
        assertEquals(client.getTotalSize(), file.length());
    }

    @Test
    public void apkSignedWithAnotherKeyFailsToInstall() throws Exception {
        // client-b.apk carries another signing key, so the download completes but the install must
        // report install_failed.
        TestHost.checkedClient("client-b.apk", false);
        downloadUntilToast("Demo Client" + text(R.string.install_failed));
    }

    @Test
    public void partialFileIsResumed() throws Exception {
        GnAppUpgradeImple client = TestHost.checkedClient("client.apk", false);
        // The file is seeded before the download starts, so it is found at the exact path the
        // download writes to.
        File file = new File(Utils.getDownloadFilePath(CLIENT, client.getClientVersion()));
        file.getParentFile().mkdirs();
        byte[] marker = new byte[100];
        Arrays.fill(marker, (byte) 'x');
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(marker);
        }
        // Bytes that the server never sent stay in front: the rest came from byte 100 on.
        downloadUntilToast("Demo Client" + text(R.string.install_failed));
        // The total length equals getTotalSize, not getTotalSize plus 100, and the first 100 bytes
        // are still 'x'. So only the remaining bytes were fetched and appended, and the mixed file
        // then fails to install.
        byte[] downloaded = Files.readAllBytes(file.toPath());
        assertEquals(client.getTotalSize(), downloaded.length);
        assertArrayEquals(marker, Arrays.copyOf(downloaded, 100));
    }

    @Test
    public void downloadErrorsShowTheirToasts() throws Exception {
        GnAppUpgradeImple client = TestHost.checkedClient("client.apk", false);
        // With the served APK gone, the download fails with upgrade_failed, and the client returns
        // to READY_TO_DOWNLOAD so the next startDownLoad is accepted.
        new File(mServerDir, CLIENT + ".apk").delete();
        downloadUntilToast(text(R.string.upgrade_failed));
        assertEquals(GnAppUpgradeImple.State.READY_TO_DOWNLOAD, client.getStatus());
        // Once storage is reported removed, Utils.checkSDCard is false. The second attempt must
        // end on no_sdcard and leave the state unchanged.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        downloadUntilToast(text(R.string.no_sdcard));
        assertEquals(GnAppUpgradeImple.State.READY_TO_DOWNLOAD, client.getStatus());
    }
}
