/*
 * Stand-in for the phone firmware's android.provider.Telephony.SIMInfo, which the Android SDK
 * lacks: the SIM slot that holds a subscription, read from the host's SubscriptionManager.
 */
package android.provider;

import android.content.Context;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

public final class Telephony {

    public static final class SIMInfo {

        /** The slot of subscription simId, or -1 when no active subscription has that id. */
        public static int getSlotById(Context context, int simId) {
            SubscriptionInfo info = SubscriptionManager.from(context)
                    .getActiveSubscriptionInfo(simId);
            return info == null ? -1 : info.getSimSlotIndex();
        }
    }
}
