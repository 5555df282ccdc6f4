/*
 * Holds one blocked number or one blocked-call log entry, with its name, the time it was blocked
 * and a voicemail flag. getName falls back to a localized not-a-contact string when no name is
 * set.
 */
package com.ixlevia.safestcallblocker;

import android.content.Context;

/**
 * A blocked number, or an entry of the blocked-call log. Sorted newest first.
 */
public class BlockedContact implements Comparable<BlockedContact> {
    public String name;
    public String number;
    public long timeBlocked;
    public boolean mSendToVoiceMail;

    public String getNumber() {
        return number;
    }

    public String getName(Context context) {
        if (name == null || name.isEmpty()) {
            return context.getString(R.string.not_a_contact);
        }
        return name;
    }

    @Override
    public int compareTo(BlockedContact other) {
        // The arguments are reversed relative to Long.compare(timeBlocked, other.timeBlocked), so
        // a later time sorts earlier: an entry with time 200 comes before one with 100.
        return Long.compare(other.timeBlocked, timeBlocked);
    }
}
