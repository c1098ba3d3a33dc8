package com.obtatec.appupgrade.apk;

import static com.obtatec.appupgrade.apk.TestHost.CLIENT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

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
        TestHost.startService(TestHost.checkIntent(false));
        TestHost.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("The installed Demo Client is up to date", ShadowToast.getTextOfLatestToast());
    }
}
