/*
 * Host fix: Robolectric's ShadowActivity builds managed dialogs through onCreateDialog(int) only,
 * where Android calls onCreateDialog(int, Bundle); this lets Android's own showDialog and
 * dismissDialog run.
 */
package com.obtatec.appupgrade;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(Activity.class)
public class ShadowManagedDialogActivity extends ShadowActivity {
    /**
     * Robolectric injects the activity that this shadow belongs to.
     */
    @RealObject
    private Activity mActivity;

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        // The @Direct reflector call runs Activity's own showDialog rather than this shadow, so
        // the call does not recurse.
        return reflector(ManagedDialogs.class, mActivity).showDialog(id, args);
    }

    @Implementation
    @Override
    protected void dismissDialog(int id) {
        reflector(ManagedDialogs.class, mActivity).dismissDialog(id);
    }

    @ForType(Activity.class)
    interface ManagedDialogs {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);
    }
}
