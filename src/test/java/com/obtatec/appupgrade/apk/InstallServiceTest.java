/*
 * Drives AppInstallService through its INSTALL intent, with intentData in the form package, "<->",
 * then the APK path. Before each start, the same entry is stored in a preference set beside a
 * second one. The tests check whether the service drops the handled entry and which toast it
 * shows.
 */
package com.obtatec.appupgrade.apk;

import static com.obtatec.appupgrade.apk.TestHost.CLIENT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.obtatec.appupgrade.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class InstallServiceTest {
    /**
     * The second entry must survive every run, which shows that only the handled entry is removed.
     */
    private static final String OTHER = "com.obtatec.other<->/sdcard/other.apk";
    private SharedPreferences mPreferences;

    @Before
    public void setUp() throws Exception {
        TestHost.setUp();
        // The preference file and key names are spelled exactly as the service uses them.
        mPreferences = TestHost.app().getSharedPreferences("upgrade_app_perferehces", Context.MODE_PRIVATE);
    }

    /** Stores the entry beside another, then hands it to the service and waits until it is done. */
    private Set<String> install(String data) throws Exception {
        // commit writes the set synchronously, so it is in place before the service starts.
        mPreferences.edit().putStringSet("upgrade_app_key", new HashSet<>(Arrays.asList(data, OTHER))).commit();
        // The explicit class name routes the intent while the action and the extra carry the
        // request.
        Intent intent = new Intent("com.obtatec.appupgrade.INSTALL")
                .setClassName(TestHost.app(), AppInstallService.class.getName()).putExtra("intentData", data);
        Service service = TestHost.startService(intent);
        // The wait ends once the service has stopped itself, even when it did nothing.
        TestHost.await(() -> shadowOf(service).isStoppedBySelf());
        return mPreferences.getStringSet("upgrade_app_key", null);
    }

    private static String apk(String name) {
        return new File(TestHost.APKS, name).getPath();
    }

    @Test
    public void installedClientIsUpgradedAndItsEntryDropped() throws Exception {
        // The set shrinks to OTHER alone, and the toast joins the client's label with
        // app_recovery_upgrade.
        assertEquals(Collections.singleton(OTHER), install(CLIENT + "<->" + apk("client.apk")));
        assertEquals("Demo Client" + TestHost.app().getString(R.string.app_recovery_upgrade),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newPackageShowsTheArchiveLabel() throws Exception {
        // This package is not installed, so the label "Demo Client" must come from the archive
        // itself.
        assertEquals(Collections.singleton(OTHER), install("com.obtatec.newclient<->" + apk("newclient.apk")));
        assertEquals("Demo Client" + TestHost.app().getString(R.string.app_recovery_upgrade),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dataWithoutSeparatorChangesNothing() throws Exception {
        // A space replaces "<->", so the service must leave both entries and show no toast at all.
        String data = CLIENT + " " + apk("client.apk");
        assertEquals(new HashSet<>(Arrays.asList(data, OTHER)), install(data));
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
