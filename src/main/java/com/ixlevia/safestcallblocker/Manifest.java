/*
 * Holds this app's own permission name strings in a nested permission class.
 */
package com.ixlevia.safestcallblocker;

/**
 * Permission names declared by this application.
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.ixlevia.safestcallblocker.permission.C2D_MESSAGE";
        /**
         * Restricts who can receive the blocked-numbers broadcast sent by
         * DataXferBroadcastReceiver.
         */
        public static final String BLOCKED_NUMBERS = "com.ixlevia.safestcallblocker.permission.BLOCKED_NUMBERS";
    }
}
