package com.ixlevia.safestcallblocker;

import android.telephony.PhoneNumberUtils;

/**
 * The app's own copy of the number comparisons that Android's PhoneNumberUtils keeps hidden.
 */
public class PhoneUtilsExt {
    /** Dialable characters that must agree, counted from the end, for a loose match. */
    private static final int MIN_MATCH = 7;

    /**
     * Loose compare, for incoming calls and SMS: the numbers agree in their last MIN_MATCH
     * dialable characters, or in all of them where both are shorter.
     */
    public static boolean compareLoosely(String a, String b) {
        if (a == null || b == null) {
            return a == b;
        }
        String x = PhoneNumberUtils.stripSeparators(a);
        String y = PhoneNumberUtils.stripSeparators(b);
        if (x.isEmpty() || y.isEmpty()) {
            return false;
        }
        int matched = 0;
        while (matched < x.length() && matched < y.length()
                && x.charAt(x.length() - 1 - matched) == y.charAt(y.length() - 1 - matched)) {
            matched++;
        }
        return matched >= MIN_MATCH || (matched == x.length() && matched == y.length());
    }

    /**
     * Strict compare, for refusing a number already listed: every dialable character agrees.
     * With acceptInvalidCCCPrefix, a leading '+' on either side is not counted.
     */
    public static boolean compareStrictly(String a, String b, boolean acceptInvalidCCCPrefix) {
        if (a == null || b == null) {
            return a == b;
        }
        String x = PhoneNumberUtils.stripSeparators(a);
        String y = PhoneNumberUtils.stripSeparators(b);
        if (acceptInvalidCCCPrefix) {
            x = x.startsWith("+") ? x.substring(1) : x;
            y = y.startsWith("+") ? y.substring(1) : y;
        }
        return x.equals(y);
    }
}
