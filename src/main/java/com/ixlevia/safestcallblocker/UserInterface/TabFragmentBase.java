package com.ixlevia.safestcallblocker.UserInterface;

import android.support.v4.app.Fragment;

/**
 * Base fragment for the content of a tab
 */
public class TabFragmentBase extends Fragment {

    /**
     * Empty unless a subclass sets it or overrides getTitle.
     */
    public String mTitle = "";

    public String getTitle() {
        return mTitle;
    }

    /**
     * Return the resource id of the user readable resource string for the tab
     */
    public int getTitleStringId() {
        // Returns 0, which is not a valid resource id, unless a subclass overrides it.
        return 0;
    }

    /**
     * Return the resource id of drawable icon for the tab
     */
    public int getIconResourceId() {
        return 0;
    }

    /**
     * Called when the tab has been selected
     */
    public void tabSelected() {}

}
