/*
 * The start: runs the app in Robolectric, its host, as a client app would use it. The host's part
 * only: the update server replacement on the configured address offering the client's
 * versionCode 2, the client installed at versionCode 1, Wi-Fi; then the check intent to the
 * service that the manifest names, the upgrade screen started when the result broadcast arrives,
 * "Download now" tapped, and what a person would see printed. Not a test: run it with
 * mvn test -Dtest=AppStart
 */
package com.obtatec.appupgrade.apk;

import static com.obtatec.appupgrade.apk.TestHost.CLIENT;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.TextView;

import com.obtatec.appupgrade.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private final List<String> mSeen = new ArrayList<>();
    private UpgradeDialogActivity mScreen;

    private void see(String line) {
        if (!mSeen.contains(line)) {
            mSeen.add(line);
            System.out.println(line);
        }
    }

    /** Prints each new toast and notification, looked at after each main-looper task. */
    private void watch() {
        if (ShadowToast.getTextOfLatestToast() != null) {
            see("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        NotificationManager nm = (NotificationManager) TestHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            int max = n.extras.getInt(Notification.EXTRA_PROGRESS_MAX);
            int progress = n.extras.getInt(Notification.EXTRA_PROGRESS);
            see("Notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " - "
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT) + " "
                    + (max > 0 ? progress * 100L / max : 0) + "%");
        }
    }

    @Test
    public void run() throws Exception {
        TestHost.setUp();
        TestHost.serve("client.apk", false);
        System.out.println("Update server at " + TestHost.app().getString(R.string.upgrade_server_url));

        // The client app listens for the result and opens the upgrade screen on it.
        IntentFilter filter = new IntentFilter(CLIENT + ".action_appupgrade_check_update_result");
        filter.addCategory("com.obtatec.appupgrade");
        TestHost.app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                see("Broadcast: " + intent.getAction() + " result=" + intent.getBooleanExtra("result", false));
                context.startActivity(new Intent().setClassName(context, UpgradeDialogActivity.class.getName())
                        .putExtra("package", CLIENT).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }, filter);

        TestHost.startService(TestHost.checkIntent(true));
        TestHost.await(() -> shadowOf(TestHost.app()).peekNextStartedActivity() != null);
        Intent started = shadowOf(TestHost.app()).getNextStartedActivity();
        mScreen = Robolectric.buildActivity(UpgradeDialogActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("Dialog: " + shadowOf(dialog).getTitle());
        System.out.println(((TextView) dialog.findViewById(R.id.now_version_1)).getText());
        System.out.println("[" + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]  ["
                + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "]  (tapped)");

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String done = "Toast: Demo Client" + TestHost.app().getString(R.string.install_complete);
        for (int i = 0; i < 10000 && !mSeen.contains(done); i++) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(2);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
                watch();
            }
        }
        System.out.println("Screen closed: " + mScreen.isFinishing());
    }
}
