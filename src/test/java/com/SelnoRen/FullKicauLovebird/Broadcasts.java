/*
 * Setting the static mInstance field to null through reflection means the next
 * LocalBroadcastManager.getInstance call builds a new manager with no receivers.
 */
package com.SelnoRen.FullKicauLovebird;

import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;

/** Drops the receivers that earlier tests left on the process-wide LocalBroadcastManager. */
final class Broadcasts {

    private Broadcasts() {
    }

    static void reset() {
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            // If the field cannot be found or set, the test fails instead of running with stale
            // receivers.
            throw new AssertionError(e);
        }
    }
}
