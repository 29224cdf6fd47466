/*
 * A base activity that binds each screen to the Core service, routes Core broadcasts through one
 * shared receiver, and offers helpers for preferences, click wiring, list and empty-view
 * switching, and dialogs. In onCreate it binds through the application context and subscribes to
 * network, logout and error actions. The receiver handles those actions itself and passes any
 * other subscribed action to the subclass's onProntoBroadcast. Only the most recently started, not
 * yet stopped instance shows error alerts. Every dialog opened by the helpers goes through
 * buildAlert, so at most one is on screen and onDestroy can close it.
 */
package com.dalnono.pronto.android.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.dalnono.pronto.android.R;
import com.dalnono.pronto.android.svc.Core;
import com.dalnono.pronto.android.util.DebugLog;

/**
 * A common base class for all activities that use Pronto service
 */
public abstract class BaseActivity extends Activity implements View.OnClickListener {
    /**
     * Stripped from the front of toString() in log(), so
     * "com.dalnono.pronto.android.view.LoginActivity@4a1b" is logged as ".LoginActivity@4a1b".
     */
    static final String packageName = "com.dalnono.pronto.android.view";

    /**
     * Shared by all instances: the activity whose onStart ran last and whose onStop has not
     * cleared it. When A opens B, B.onStart sets it to B before A.onStop runs, so A's check fails
     * and B stays recorded; error alerts therefore appear on the visible screen only.
     */
    private static Activity lastStarted = null;

    /**
     * When true, error broadcasts show no alert in this activity even if it is the last started
     * one.
     */
    private boolean suppressErrorAlerts;

    protected Core getService() {
        return theService;
    }

    protected boolean isServiceConnected() {
        return theService != null;
    }

    protected boolean isBaseResumed() {
        return hasBeenResumed;
    }

    protected void setSuppressErrorAlerts(boolean flag) {
        suppressErrorAlerts = flag;
    }

    /**
     * One instance serves every action registered through subscribeToProntoEvent, including a
     * subclass's own subscriptions; this is why any action not matched below reaches
     * onProntoBroadcast.
     */
    private class ProntoBroadcastReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String theAction = intent.getAction();
            log("got broadcast(" + theAction + ")");
            if (theAction == null) {
                return;
            }
            // The three network actions are received but deliberately consumed here, so subclasses
            // never see them in onProntoBroadcast.
            if (theAction.equals(Core.Broadcast.networkProblem)) {
                return;
            }
            if (theAction.equals(Core.Broadcast.networkRecovered)) {
                return;
            }
            if (theAction.equals(Core.Broadcast.networkFailure)) {
                return;
            }
            // A logout closes every activity that receives this broadcast, not only the visible
            // one.
            if (theAction.equals(Core.Broadcast.loggedOut)) {
                finish();
                return;
            }
            if (theAction.equals(Core.Broadcast.error)) {
                if (lastStarted == BaseActivity.this && !suppressErrorAlerts) {
                    // The text id arrives as a long extra and is narrowed to int; a missing extra
                    // gives 0, which showErrorAlert treats as no resource text.
                    showErrorAlert((int)intent.getLongExtra(Core.Extra.errorTextId, 0),
                            intent.getStringExtra(Core.Extra.errorText));
                }
                return;
            }
            // Reached only for actions not handled above, so a subclass receives only the events
            // it subscribed to itself.
            onProntoBroadcast(context, intent);
        }
    }

    protected void log(String logText) {
        String myName = toString();
        if (myName.startsWith(packageName)) {
            myName = myName.substring(packageName.length());
        }
        DebugLog.info("activity[" + myName + "] " + logText);
    }

    /* Service connecting */
    private Core theService;
    private Core.Connection theServiceConnector = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log("created");

        windowLayoutParams = new ViewGroup.LayoutParams(getWindow().getAttributes());

        //  create and bind to service
        theServiceConnector = new Core.Connection() {
            public void serviceConnected(Core service) {
                log("service connected");
                // Set before onProntoServiceConnected runs, so subclass hooks can already call
                // getService and isServiceConnected returns true.
                theService = service;
                theService.startForeground(0, null);
                onProntoServiceConnected();
            }

            public void serviceDisconnected() {
                theService = null;
            }
        };
        // Bound through the application context, so onDestroy must unbind through that same
        // context, which it does.
        getApplicationContext().bindService(new Intent(this, Core.class), theServiceConnector,
                Context.BIND_AUTO_CREATE);

        // register for broadcast events
        subscribeToProntoEvent(Core.Broadcast.networkProblem);
        subscribeToProntoEvent(Core.Broadcast.networkFailure);
        subscribeToProntoEvent(Core.Broadcast.networkRecovered);
        subscribeToProntoEvent(Core.Broadcast.loggedOut);
        subscribeToProntoEvent(Core.Broadcast.error);
    }

    /* Services connected */
    protected void onProntoServiceConnected() {
    }

    @Override
    protected void onDestroy() {
        buildAlert(null); // prevent window leaks
        // The connector is assigned in onCreate before binding, so this check only skips unbinding
        // if onCreate did not get that far.
        if (theServiceConnector != null) {
            getApplicationContext().unbindService(theServiceConnector);
        }
        // Removes the single receiver, which also ends every subscription a subclass added with
        // subscribeToProntoEvent.
        unregisterReceiver(theBroadcastReceiver);
        log("destroyed");
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        lastStarted = this;
        log("started");
    }

    @Override
    protected void onStop() {
        log("stopped");
        if (lastStarted == this) {
            lastStarted = null;
        }
        super.onStop();
    }

    private boolean hasBeenResumed = false;

    @Override
    protected void onResume() {
        super.onResume();
        log("resumed");
        // True only between onResume and onPause; isBaseResumed reports it.
        hasBeenResumed = true;
    }

    @Override
    protected void onPause() {
        log("paused");
        hasBeenResumed = false;
        super.onPause();
    }

    private ViewGroup.LayoutParams windowLayoutParams;

    /* Register to receive broadcasts with an intent action */
    public void subscribeToProntoEvent(String theEventName) {
        // Each call adds another filter for the same receiver object; the receiver then dispatches
        // on the action string.
        registerReceiver(theBroadcastReceiver, new IntentFilter(theEventName));
    }

    /* To be implemented by children for processing Pronto broadcasts */
    protected abstract void onProntoBroadcast(Context context, Intent intent);

    private ProntoBroadcastReceiver theBroadcastReceiver = new ProntoBroadcastReceiver();

    /* Working with preferences (persistent stringPreferences) */

    /* Preferences, private to this activity */
    protected String getPrivateStringPreference(String preferenceName, String defaultValue) {
        // getPreferences is per activity, so the same name in two activity classes refers to two
        // separate values.
        return getPreferences(MODE_PRIVATE).getString(preferenceName, defaultValue);
    }

    protected void setPrivatePreference(String preferenceName, String preferenceValue) {
        SharedPreferences.Editor theEditor = getPreferences(MODE_PRIVATE).edit();
        theEditor.putString(preferenceName, preferenceValue);
        // commit writes synchronously, so the value is stored before this method returns.
        theEditor.commit();
    }

    /* View helpers */
    /* add onClick listeners */
    protected void setOnClickListeners(int[] theButtonIds) {
        // Ids with no matching view in the current layout are skipped silently; clicks arrive at
        // this activity's onClick, which subclasses implement by switching on the view id.
        for (int theId : theButtonIds) {
            View theView = findViewById(theId);
            if (theView != null)
                theView.setOnClickListener(this);
        }
    }

    /**
     * Shows one of two views and hides the other: with hasData true the list is shown and the
     * placeholder hidden; with hasData false the ids are swapped, so the placeholder is shown and
     * the list hidden.
     */
    protected void setVisibleListView(int theListViewId, int theNoListViewId, boolean hasData) {
        if (!hasData) {
            int xId = theListViewId;
            theListViewId = theNoListViewId;
            theNoListViewId = xId;
        }
        findViewById(theNoListViewId).setVisibility(View.GONE);
        findViewById(theListViewId).setVisibility(View.VISIBLE);
    }

    /* It may be useful to know when a list view changes, even if we what we want to know about
    may not affect what is displayed.
     */
    public void listViewChanged() {
    }

    /**
     * Hook called with the trimmed text when the address dialog is confirmed; empty by default.
     */
    protected void textAddressEntered(String theAddress) {
    }

    /**
     * Opens an editable text dialog prefilled with theAddress when it is non-null; OK passes the
     * trimmed text to textAddressEntered and Cancel only closes the dialog.
     */
    protected void enterTextAddress(String theAddress) {
        AlertDialog.Builder theBuilder = new AlertDialog.Builder(this);
        final EditText input = new EditText(this);
        input.setFocusable(true);
        theBuilder.setView(input);
        theBuilder.setTitle(R.string.callTargetText);
        if (theAddress != null) {
            input.setText(theAddress);
        }
        theBuilder.setPositiveButton(R.string.buttonOK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String theAddress = input.getText().toString().trim();
                textAddressEntered(theAddress);
            }
        });
        theBuilder.setNegativeButton(R.string.buttonCancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        buildAlert(theBuilder);
        // Focus is requested after the dialog is shown, so the edit field is active when it
        // appears.
        input.requestFocus();
    }

    /* common alerts */
    public void showErrorAlert(int theTextId, String theErrorText) {
        AlertDialog.Builder theBuilder = new AlertDialog.Builder(this);
        theBuilder.setTitle(R.string.error);
        // The message joins the resource text and the error text: id 0 with "timeout" gives ":
        // timeout", and a valid id with null text gives only the resource string.
        theBuilder.setMessage((theTextId == 0 ? "" : getResources().getString(theTextId)) +
                (theErrorText == null ? "" : (": " + theErrorText)));
        theBuilder.setPositiveButton(R.string.buttonClose, null);
        buildAlert(theBuilder);
    }

    protected void showMessageDialog(String title, String theMessage) {
        AlertDialog.Builder theBuilder = new AlertDialog.Builder(this);
        // A null title falls back to the generic information title.
        theBuilder.setTitle(title == null ? getResources().getString(R.string.information) : title);
        theBuilder.setIcon(null);
        theBuilder.setMessage(theMessage);
        theBuilder.setPositiveButton(R.string.buttonClose, null);
        buildAlert(theBuilder);
    }

    /**
     * The dialog currently on screen from the helpers, or null; buildAlert keeps this to a single
     * one.
     */
    private AlertDialog activeAlert = null;

    /**
     * Always dismisses the previous dialog before showing the new one, so successive alerts
     * replace each other; passing null only dismisses, which is how onDestroy closes it.
     */
    private void buildAlert(AlertDialog.Builder theBuilder) {
        // drop alert window
        if (activeAlert != null) {
            activeAlert.dismiss();
            activeAlert = null;
        }
        if (theBuilder != null) {
            activeAlert = theBuilder.show();
        }
    }

}
