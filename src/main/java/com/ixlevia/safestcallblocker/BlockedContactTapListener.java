/*
 * Callback for a tap on a blocked-contact item, given by its list position.
 */
package com.ixlevia.safestcallblocker;

public interface BlockedContactTapListener {
    void itemTap(int position);
}
