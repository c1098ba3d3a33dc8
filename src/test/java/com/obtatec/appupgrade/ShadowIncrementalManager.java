/*
 * Host fix: lets Robolectric read a signed archive's signatures through a plain file source, as
 * the JVM refuses the direct buffer that it would use otherwise.
 */
package com.obtatec.appupgrade;

import android.os.incremental.IncrementalManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileDescriptor;

@Implements(value = IncrementalManager.class, isInAndroidSdk = false)
public class ShadowIncrementalManager {

    @Implementation
    protected static boolean isIncrementalFileFd(FileDescriptor fd) {
        return true;
    }
}
