/*
 * Builds a three-page ViewPager from SectionsPagerAdapter and mirrors it in action-bar tabs, so a
 * swipe selects the matching tab and a tab tap moves the pager. On creation it runs the EULA
 * dialog and shows the rate and paid-version alerts only when that call returns true. It then
 * starts BlockNumberService and jumps to the Log page if the intent carries ACTION_SHOW_LOG, and
 * onNewIntent repeats that jump for an activity already running. It also relays the contacts flow:
 * a granted permission (request 123) opens the system contact picker (request 1), and the picked
 * contact opens SelectFromContactsListingActivity.
 */
package com.ixlevia.safestcallblocker.UserInterface;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.ixlevia.safestcallblocker.BlockNumberService;
import com.ixlevia.safestcallblocker.Constants;
import com.ixlevia.safestcallblocker.IconPagerAdapter;
import com.ixlevia.safestcallblocker.PermissionUtil;
import com.ixlevia.safestcallblocker.R;

/**
 * The launcher: the Add, Log and Settings tabs in a ViewPager, with action-bar tabs.
 */
public class MainActivity extends FragmentActivity implements ActionBar.TabListener {

    /** The Log tab, opened by the blocked-call notification. */
    private static final int LOG_TAB = 1;

    /**
     * Built once in onCreate; its page count sets how many tabs are added, and its page order must
     * match the tab order.
     */
    SectionsPagerAdapter mSectionsPagerAdapter;
    ViewPager mViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        final ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // Keeps the tab bar in step with swipes; the other direction is handled by onTabSelected.
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                actionBar.setSelectedNavigationItem(position);
            }
        });
        // Tabs are added in page order, so a tab's position equals its page index, which
        // onTabSelected and LOG_TAB both rely on.
        for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++) {
            actionBar.addTab(actionBar.newTab()
                    .setText(mSectionsPagerAdapter.getPageTitle(i))
                    .setIcon(mSectionsPagerAdapter.getIconResId(i))
                    .setTabListener(this));
        }

        if (EulaUI.DisplayEulaDialog(this, 1)) {
            RateAppUI.showAlert(this);
            NagPaidUI.showAlert(this);
        }
        // Started on every creation, whatever the EULA call returned.
        startService(new Intent(this, BlockNumberService.class));
        // Covers a fresh start from the notification; a start that reaches an existing instance
        // arrives through onNewIntent instead.
        showLogIfAsked(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        showLogIfAsked(intent);
    }

    private void showLogIfAsked(Intent intent) {
        // equals is called on the constant, so an intent with no action just leaves the pager
        // where it is.
        if (Constants.ACTION_SHOW_LOG.equals(intent.getAction())) {
            mViewPager.setCurrentItem(LOG_TAB);
        }
    }

    /**
     * The contacts permission that FromSelectionUI asked for (request 123): once granted, the picker opens.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 1 here is the one onActivityResult checks, so the two numbers must change
        // together.
        if (requestCode == 123 && PermissionUtil.verifyPermissions(grantResults)) {
            startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), 1);
        }
    }

    /**
     * The contact picker's result (request 1): the picked contact's numbers are listed to choose from.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or a result for another request, does nothing.
        if (requestCode != 1 || resultCode != RESULT_OK) {
            return;
        }
        // Column order matters: getString(0) reads the contact id and getString(1) the display
        // name.
        Cursor cursor = getContentResolver().query(data.getData(),
                new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME}, null, null, null);
        if (cursor != null) {
            // An empty cursor starts nothing; the cursor is closed in both cases.
            if (cursor.moveToFirst()) {
                Intent intent = new Intent(this, SelectFromContactsListingActivity.class);
                intent.putExtra(Constants.EXTRA_PHONE_ID, cursor.getString(0));
                intent.putExtra(Constants.EXTRA_NAME, cursor.getString(1));
                intent.putExtra(Constants.ADD_LIST_TYPE, Constants.OUTGOING_CALLS);
                startActivity(intent);
            }
            cursor.close();
        }
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        mViewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    /**
     * Returns the fragment of each tab, with its title and icon.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter implements IconPagerAdapter {
        /**
         * Each adapter owns one instance of each fragment for its lifetime; index 1 is the log
         * fragment that LOG_TAB selects.
         */
        private final TabFragmentBase[] mTabs = {
                new AddNumberFragment(), new BlockedCallLogFragment(), new SettingsFragment()};

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return mTabs[position];
        }

        @Override
        public int getCount() {
            return mTabs.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(mTabs[position].getTitleStringId());
        }

        @Override
        public int getIconResId(int index) {
            return mTabs[index].getIconResourceId();
        }
    }
}
