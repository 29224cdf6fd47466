/*
 * Posts and cancels the app's Android notifications through the NotificationManager, each kind
 * under its own fixed ID so a new one replaces the previous one of that kind. init must run first.
 * It keeps the application context every other method uses and, on Android O and later, creates a
 * low-importance status channel and a high-importance alerts channel. builder assembles the common
 * icon, texts and tap intent for all of them.
 */
package com.dalnono.pronto.android.svc;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.dalnono.pronto.android.R;
import com.dalnono.pronto.android.view.SplashActivity;
import com.dalnono.pronto.android.view.im.ChatAccept;

/** Android notifications: the ongoing status, server alerts, group chat invitations. */
public class Notifier {
    private static final String CHANNEL_STATUS = "status";
    private static final String CHANNEL_ALERTS = "alerts";
    /**
     * Distinct IDs let status, alert, invitation and IM notifications coexist; the same numbers
     * serve as PendingIntent request codes.
     */
    private static final int ID_STATUS = 1;
    private static final int ID_ALERT = 2;
    private static final int ID_INVITATION = 3;
    private static final int ID_IM = 4;

    private static Context theContext;

    public static void init(Context ctx) {
        // The application context is kept rather than the caller's, so this static field holds no
        // activity.
        theContext = ctx.getApplicationContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager().createNotificationChannel(new NotificationChannel(CHANNEL_STATUS,
                    ctx.getString(R.string.applicationName), NotificationManager.IMPORTANCE_LOW));
            manager().createNotificationChannel(new NotificationChannel(CHANNEL_ALERTS,
                    ctx.getString(R.string.information), NotificationManager.IMPORTANCE_HIGH));
        }
    }

    private static NotificationManager manager() {
        return (NotificationManager) theContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @SuppressWarnings("deprecation")
    private static Notification.Builder builder(String channel, String title, String text, Intent intent, int requestCode) {
        Notification.Builder b = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ?
                new Notification.Builder(theContext, channel) : new Notification.Builder(theContext);
        return b.setSmallIcon(R.drawable.icon)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(PendingIntent.getActivity(theContext, requestCode, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0)));
    }

    private static Intent appIntent() {
        // Opens the app through its launcher entry as a new task, since a notification starts it
        // from outside any activity.
        return new Intent(theContext, SplashActivity.class)
                .setAction(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /** The ongoing status notification: the presence, or the network problem while there is one. */
    public static void updateStatus(String presence) {
        String text = Core.hasNetworkProblem() ?
                theContext.getString(R.string.noNetworkError) : Presence.getPresenceLabel(presence);
        manager().notify(ID_STATUS, builder(CHANNEL_STATUS, theContext.getString(R.string.applicationName), text, appIntent(), ID_STATUS)
                .setOngoing(true)
                .build());
    }

    public static void cancelStatus() {
        manager().cancel(ID_STATUS);
    }

    public static void showServerAlert(String text) {
        manager().notify(ID_ALERT, builder(CHANNEL_ALERTS, theContext.getString(R.string.information), text, appIntent(), ID_ALERT)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setAutoCancel(true)
                .build());
    }

    public static void cancelServerAlert() {
        manager().cancel(ID_ALERT);
    }

    /** A received instant message; the intent opens its chat. */
    static void showIM(String title, String text, Intent intent) {
        manager().notify(ID_IM, builder(CHANNEL_ALERTS, title, text, intent, ID_IM).setAutoCancel(true).build());
    }

    static void cancelIM() {
        manager().cancel(ID_IM);
    }

    /** Opens ChatAccept (Core.openChatAccept) and leaves a notification that opens it again. */
    public static void showChatInvitation(String peer, String subject, String from) {
        Intent intent = new Intent(theContext, ChatAccept.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(Core.Extra.chatID, peer)
                .putExtra(Core.Extra.mode, subject)
                .putExtra(Core.Extra.email, from);
        // The peer serves as tag and its hashCode as request code, so each room keeps its own
        // invitation and its own intent extras.
        manager().notify(peer, ID_INVITATION, builder(CHANNEL_ALERTS, theContext.getString(R.string.groupChat),
                from + " " + theContext.getString(R.string.groupChatInvite) + " " + peer, intent, peer.hashCode())
                .setAutoCancel(true)
                .build());
        Core.openChatAccept(peer, subject, from);
    }
}
