/*
 * Tests UpgradeDialogActivity opened with a "package" extra, mostly after a real check made
 * through the service. The tests cover the prompt's title, text and checkbox, and tapping
 * "Download now" with no network. They also cover the forced prompt switching to
 * FileDownloadProgressDialog and running to the install toast, and an immediate close when the
 * client is missing or unknown.
 */
package com.obtatec.appupgrade.apk;

import static com.obtatec.appupgrade.apk.TestHost.CLIENT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import com.obtatec.appupgrade.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    @Before
    public void setUp() throws Exception {
        TestHost.setUp();
    }

    /**
     * The activity is only built here, and each caller chooses how far its lifecycle runs. A null
     * clientName leaves the extra out entirely.
     */
    private static ActivityController<UpgradeDialogActivity> screen(String clientName) {
        Intent intent = new Intent().setClassName(TestHost.app(), UpgradeDialogActivity.class.getName());
        if (clientName != null) {
            intent.putExtra("package", clientName);
        }
        return Robolectric.buildActivity(UpgradeDialogActivity.class, intent);
    }

    /** A real check through the service, then the screen opened on its result. */
    private static UpgradeDialogActivity afterCheck(boolean force) throws Exception {
        // The force flag is written into the served properties file, so the check records whether
        // the upgrade is forced.
        TestHost.checkedClient("client.apk", force);
        return screen(CLIENT).setup().get();
    }

    @Test
    public void promptShowsTheStoredVersion() throws Exception {
        afterCheck(false);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The title joins the client's label with upgrade_title_2.
        assertEquals("Demo Client" + TestHost.app().getString(R.string.upgrade_title_2),
                shadowOf(dialog).getTitle());
        String text = ((TextView) dialog.findViewById(R.id.now_version_1)).getText().toString();
        // startsWith is used because more text may follow the release note. The installed version
        // 1.0 comes from the installed package, while 2.0 and the note come from the served
        // properties.
        assertTrue(text, text.startsWith("Installed version: 1.0\nNew version: 2.0 (size 0.01MB)\n\n"
                + "What's new:\nFaster downloads\n\n"));
        CheckBox box = (CheckBox) dialog.findViewById(R.id.CheckBox);
        // The click lands on the surrounding row, not the box, yet it must still tick the box and
        // turn off the client's notify flag.
        dialog.findViewById(R.id.rlCheckBox).performClick();
        assertTrue(box.isChecked());
        assertFalse(TestHost.client().isNotify());
    }

    @Test
    public void downloadNowWithoutNetworkToastsAndCloses() throws Exception {
        UpgradeDialogActivity activity = afterCheck(false);
        // Both Wi-Fi and mobile are marked disconnected, so no connection type remains.
        TestHost.network(ConnectivityManager.TYPE_WIFI, false);
        TestHost.network(ConnectivityManager.TYPE_MOBILE, false);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work the click posted, including the toast and finishing the activity.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TestHost.app().getString(R.string.gn_network_error), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void forcedPromptSwitchesToTheProgressDialog() throws Exception {
        afterCheck(true);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        // A forced prompt shows the alert_dialog_notify_upgrade message instead of the version
        // text.
        assertEquals(TestHost.app().getString(R.string.alert_dialog_notify_upgrade),
                shadowOf(prompt).getMessage());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the tap, the newest dialog must be the progress dialog, already showing. Waiting
        // for install_complete then shows that the download finishes behind it.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof FileDownloadProgressDialog);
        assertTrue(progress.isShowing());
        String installed = "Demo Client" + TestHost.app().getString(R.string.install_complete);
        TestHost.await(() -> installed.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void missingOrUnknownClientClosesAtOnce() {
        // Only create runs, so the activity must already be finishing from onCreate both without
        // the extra and for a package that is not installed.
        assertTrue(screen(null).create().get().isFinishing());
        assertTrue(screen("com.obtatec.nosuchclient").create().get().isFinishing());
    }
}
