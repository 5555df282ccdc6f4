/*
 * Provides an icon resource for each page index, plus the page count.
 */
package com.ixlevia.safestcallblocker;

public interface IconPagerAdapter {
    int getIconResId(int index);
    int getCount();
}
