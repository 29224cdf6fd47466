/*
 * Reads and writes application settings in the default SharedPreferences through static methods.
 * Every access goes through prefs(ctx). It remembers the application context of the last caller
 * that passed one; when no Context is passed it uses the Core service, or else that remembered
 * context. A call without a Context, made before any Context was seen and while the service is not
 * running, therefore has no context to read from. Writes use apply(), so they take effect in
 * memory at once and reach disk in the background.
 */
package com.dalnono.pronto.android.svc;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dalnono.media.Plugin;
import com.dalnono.media.PluginException;
import com.dalnono.pronto.android.model.CGPContact.GroupFilter;
import com.dalnono.pronto.android.util.DebugLog;

import java.util.UUID;

/**
 * Application settings in the default SharedPreferences. The prefs_* keys are the ones
 * SystemSettingsActivity edits; calls without a Context use the Core service.
 */
public class AppSettings {
    public static final String KEY_SOUND_VOLUME = "prefs_sound_volume";        // float 0..100 (SeekBarPreference)
    private static final String KEY_DTMF_METHOD = "prefs_dtmf_method";          // "signal" | "media"
    private static final String KEY_DIALER_INTEGRATION = "prefs_dialer_integration"; // "0" off, "1" ask, "2" automatic
    private static final String KEY_PSEUDO_PSTN_NUMBER = "prefs_pseudo_pstn_number";
    private static final String KEY_SYNC_ID = "cgp.syncID";

    private static final String KEY_SERVER = "cgp.serverAddress";
    private static final String KEY_SECURE = "cgp.secureMode";
    private static final String KEY_USER = "cgp.userName";
    private static final String KEY_PASSWORD = "cgp.password";
    private static final String KEY_AUTO_LOGIN = "cgp.autoLogin";
    private static final String KEY_SERVER_PARAMS = "cgp.serverParamHash";
    private static final String KEY_DEVICE_ID = "cgp.deviceID";
    private static final String KEY_GROUP_FILTER = "cgp.groupFilter";
    /**
     * Prefix for the per-group search text; the group's enum name is appended, as in
     * "cgp.contactsFilter.ROSTER".
     */
    private static final String KEY_CONTACTS_FILTER = "cgp.contactsFilter.";

    private static Context lastContext;

    /**
     * The application context is kept rather than the caller's, so an Activity passed in is not
     * held by this static field.
     */
    private static SharedPreferences prefs(Context ctx) {
        if (ctx != null) {
            lastContext = ctx.getApplicationContext();
        } else {
            ctx = (Core.getService() != null) ? Core.getService() : lastContext;
        }
        return PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    private static SharedPreferences prefs() {
        return prefs(null);
    }

    public static String getStringPreference(Context ctx, String key, String defaultValue) {
        return prefs(ctx).getString(key, defaultValue);
    }

    public static void setPreference(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static void setLoginData(String server, boolean secure, String userName, String password) {
        // All four keys go through one editor, so a single apply stores them together.
        prefs().edit().putString(KEY_SERVER, server).putBoolean(KEY_SECURE, secure)
                .putString(KEY_USER, userName).putString(KEY_PASSWORD, password).apply();
    }

    public static String getServerAddress() { return prefs().getString(KEY_SERVER, ""); }
    public static boolean getSecureMode() { return prefs().getBoolean(KEY_SECURE, false); }
    public static String getUserName() { return prefs().getString(KEY_USER, ""); }
    public static String getPassword() { return prefs().getString(KEY_PASSWORD, ""); }
    public static boolean getAutoLogin() { return prefs().getBoolean(KEY_AUTO_LOGIN, false); }

    public static void setAutoLogin(boolean autoLogin) {
        prefs().edit().putBoolean(KEY_AUTO_LOGIN, autoLogin).apply();
    }

    /** true if the local data was made for this server and login name. */
    public static boolean validateServerParamHash(String server, String loginName) {
        // The comparison ignores case through serverParams. A missing stored value gives false.
        // For example, "Srv" and "Bob" compare as "srv\nbob".
        return serverParams(server, loginName).equals(prefs().getString(KEY_SERVER_PARAMS, null));
    }

    public static void setServerParamHash(String server, String loginName) {
        prefs().edit().putString(KEY_SERVER_PARAMS, serverParams(server, loginName)).apply();
    }

    private static String serverParams(String server, String loginName) {
        return (server + "\n" + loginName).toLowerCase();
    }

    /** A random id made once and kept: the clientID of this device. */
    public static synchronized String getDeviceID() {
        // synchronized, so two first calls cannot create two different IDs. Removing the four
        // dashes leaves 32 hex characters.
        String id = prefs().getString(KEY_DEVICE_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs().edit().putString(KEY_DEVICE_ID, id).apply();
        }
        return id;
    }

    public static void clearSyncID() {
        prefs().edit().remove(KEY_SYNC_ID).apply();
    }

    public static GroupFilter getCurrentGroupFilter() {
        return getCurrentGroupFilter(null);
    }

    public static GroupFilter getCurrentGroupFilter(Context ctx) {
        // valueOf throws IllegalArgumentException if the stored name is no GroupFilter constant.
        return GroupFilter.valueOf(prefs(ctx).getString(KEY_GROUP_FILTER, GroupFilter.ALL_CONTACTS.name()));
    }

    public static void setCurrentGroupFilter(GroupFilter filter) {
        prefs().edit().putString(KEY_GROUP_FILTER, filter.name()).apply();
    }

    public static String getContactsUserFilter(GroupFilter filter) {
        // Each group keeps its own search text; the default is "".
        return prefs().getString(KEY_CONTACTS_FILTER + filter.name(), "");
    }

    public static void setContactsUserFilter(Context ctx, GroupFilter filter, String text) {
        prefs(ctx).edit().putString(KEY_CONTACTS_FILTER + filter.name(), text).apply();
    }

    public static String getDTMFSendMethod() {
        return prefs().getString(KEY_DTMF_METHOD, "media");
    }

    public static int getProntoDialerIntegrationMode(Context ctx) {
        // The mode is stored as text; parseInt throws NumberFormatException on anything that is
        // not an integer.
        return Integer.parseInt(prefs(ctx).getString(KEY_DIALER_INTEGRATION, "0"));
    }

    public static String getMyPseudoPSTNNumber() {
        return prefs().getString(KEY_PSEUDO_PSTN_NUMBER, null);
    }

    /** Passes the stored sound volume to the media engine (nothing stored: the engine keeps its own). */
    public static void applyPluginSoundVolume() {
        // Nothing is pushed until a volume has been saved. The float is rounded, so 42.6 becomes
        // 43.
        SharedPreferences p = prefs();
        if (p.contains(KEY_SOUND_VOLUME)) {
            try {
                Plugin.setVolume(Math.round(p.getFloat(KEY_SOUND_VOLUME, 0)));
            } catch (PluginException err) {
                DebugLog.err("cannot set the sound volume", err);
            }
        }
    }
}
