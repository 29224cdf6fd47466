/*
 * The main screen: a tab host with five tabs, each hosting its own activity class. On creation it
 * restores the tab stored under "cgp.mainTab", marks itself as existing in Core and shows any
 * media plugin error. An incoming intent then either starts a call, switches to a named tab, or
 * opens the call screen if there is a call. onDestroy reverses the existence flag and stores the
 * current tab tag under the same key.
 */
package com.dalnono.pronto.android.view;

import android.content.Intent;
import android.os.Bundle;

import com.dalnono.pronto.android.R;
import com.dalnono.pronto.android.svc.AppSettings;
import com.dalnono.pronto.android.svc.Core;
import com.dalnono.pronto.android.util.DebugLog;
import com.dalnono.pronto.android.view.contacts.ContactsActivity;
import com.dalnono.pronto.android.view.im.ChatsActivity;
import com.dalnono.pronto.android.view.recent.CallHistoryActivity;
import com.dalnono.pronto.android.view.settings.SettingsActivity;
import com.dalnono.pronto.android.view.tab.TabIndicator;
import com.dalnono.pronto.android.view.tab.TabIndicatorAdapter;
import com.dalnono.pronto.android.view.tab.TabWrapperActivity;
import com.dalnono.pronto.android.view.telephony.CallLegActivity;
import com.dalnono.pronto.android.view.telephony.DialActivity;

import java.util.ArrayList;

/**
 * Main activity.
 */
public class MainActivity extends TabWrapperActivity {
    /** Tags for tabs. */
    public class TAG {
        //for tab indicators
        public static final String contacts = "contacts";
        public static final String chats = "chats";
        public static final String call = "call";
        /**
         * The tag value differs from the field name; tags are stored and matched by this string
         * value.
         */
        public static final String recent = "callHistory";
        public static final String settings = "settings";
    }
    public class Extra {
        /**
         * A tab tag to switch to; ignored when callTo is also present.
         */
        public static final String jumpTo = "jumpTo";
        /**
         * An address to call at once; it takes precedence over jumpTo.
         */
        public static final String callTo = "callTo";
        public static final String chatWith = "chatWith";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        DebugLog.info("MAIN: created");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tab_host);
        ArrayList<TabIndicator> tabIndicators = new ArrayList<TabIndicator>();
        tabIndicators.add(new TabIndicator(TAG.contacts, ContactsActivity.class, this, R.string.mainTabContactsLabel,
                R.drawable.tab_image_contacts_selector));
        tabIndicators.add(new TabIndicator(TAG.chats, ChatsActivity.class, this, R.string.mainTabChatsLabel,
                R.drawable.tab_image_chats_selector));
        tabIndicators.add(new TabIndicator(TAG.call, DialActivity.class, this, R.string.mainTabNewCallLabel,
                R.drawable.tab_image_new_call_selector));
        tabIndicators.add(new TabIndicator(TAG.recent, CallHistoryActivity.class, this, R.string.mainTabRecentLabel,
                R.drawable.tab_image_recent_selector));
        tabIndicators.add(new TabIndicator(TAG.settings, SettingsActivity.class, this, R.string.mainTabSettingsLabel,
                R.drawable.tab_image_settings_selector));
        setAdapter(new TabIndicatorAdapter(this, R.layout.tab_indicator, tabIndicators));

        // The read and the write in onDestroy must use the same key; with nothing stored the
        // contacts tab is selected.
        String selectedTab = AppSettings.getStringPreference(this, "cgp.mainTab", TAG.contacts);
        setCurrentTabByTag(selectedTab);  // prev. selected tab will be selected
        // Paired with the false set in onDestroy, so Core can tell whether this screen exists.
        Core.setMainActivityExists(true);
        // The media engine's error (its licence refused) is shown on the main screen.
        if (Core.getMediaPluginError() != null) {
            Alerts.showAlert(this, R.string.loginFailed, Core.getMediaPluginError());
        }

        // A recreated screen (e.g. after rotation) has already acted on its intent.
        if (savedInstanceState == null) {
            switchOnIntent();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that switchOnIntent, which reads getIntent, acts on the
        // new request rather than the old one.
        setIntent(intent);
        DebugLog.info("MAIN: onNewIntent");
        switchOnIntent();
    }

    @Override
    public void onDestroy() {
        DebugLog.info("MAIN: destroyed");
        Core.setMainActivityExists(false);
        AppSettings.setPreference("cgp.mainTab", getCurrentTabTag());  // remember tab selection forever
        super.onDestroy();
    }

    private void switchOnIntent() {
        // Starts a call to the given address; no tab change happens in this branch.
        if (getIntent().hasExtra(Extra.callTo)) {
            CallLegActivity.startNewCall(this, getIntent().getStringExtra(Extra.callTo), true);
        } else {
            String tabTag = getIntent().getStringExtra(Extra.jumpTo);
            if (tabTag != null) {
                // translate Clients keys into our
                if (tabTag.equalsIgnoreCase("chats")) {
                    // Matched without regard to case, so "Chats" and "CHATS" both select the chats
                    // tab; any other value is passed to setCurrentTabByTag unchanged.
                    tabTag = TAG.chats;
                }
                setCurrentTabByTag(tabTag);
            } else {
                // default
                CallLegActivity.startActivityForAnyCall(this);
            }
        }
    }
}
