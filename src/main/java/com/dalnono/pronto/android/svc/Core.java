package com.dalnono.pronto.android.svc;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.dalnono.media.Plugin;
import com.dalnono.pronto.android.R;
import com.dalnono.pronto.android.model.CGPContact;
import com.dalnono.pronto.android.model.CGPMessage;
import com.dalnono.pronto.android.util.DebugLog;
import com.dalnono.pronto.android.util.TimeUtils;
import com.dalnono.pronto.android.util.XMLUtils;
import com.dalnono.pronto.android.view.im.ChatAccept;
import com.dalnono.pronto.android.view.telephony.CallLegActivity;
import com.dalnono.ximss.Session;
import com.umojo.orm.EntityManager;
import com.umojo.orm.EntityManagerFactory;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Core functionality singleton/service.
 *
 * This class handles all communication with the CGP server and keeps logged in user state
 */
public class Core extends Service {

    public static final String     EXTRA_PHONE_NUMBER = "com.dalnono.pronto.PHONE_NUMBER";
    public static final String     IntentPrefix = "com.dalnono.pronto.";

    // Information broadcast intents produced by this Service
    public static class Broadcast {
        public static final String signupCompleted  = IntentPrefix + "signupCompleted";
        public static final String loginStarted     = IntentPrefix + "loginStarted";
        public static final String loginCompleted   = IntentPrefix + "loginCompleted";
        public static final String loggedOut        = IntentPrefix + "loggedOut";
        public static final String networkFailure   = IntentPrefix + "networkFailure";
        public static final String networkProblem   = IntentPrefix + "networkProblem";
        public static final String networkRecovered = IntentPrefix + "networkRecovered";
        public static final String contactUpdated   = IntentPrefix + "contactUpdated";
        public static final String contactsSync     = IntentPrefix + "contactsSync";
        public static final String contactsAdded    = IntentPrefix + "contactsAdded";       // arguments: none
        public static final String contactsGroupChanged = IntentPrefix + "contactsGroupChanged";
        public static final String presenceChanged  = IntentPrefix + "presenceChanged";
        public static final String readIM           = IntentPrefix + "readIM";              // arguments: chatID and ID of the new CGPMessage object
        public static final String uniqueNameCreated= IntentPrefix + "uniqueNameCreated";
        public static final String chatUpdated      = IntentPrefix + "chatUpdated";
        public static final String callHistoryUpdated = IntentPrefix + "callHistoryUpdated";
        public static final String callIncoming     = IntentPrefix + "callIncoming";        // arguments: callID
        public static final String callStateChanged = IntentPrefix + "callStateChanged";    // arguments: callID
        public static final String callUIActivated  = IntentPrefix + "callUIActivated";     // arguments: callID, ID (index of the state record)
        public static final String callEnded        = IntentPrefix + "callEnded";           // arguments: callID
        public static final String error            = IntentPrefix + "error";
        public static final String discoInfoUpdated = IntentPrefix + "discoInfoUpdated";
        public static final String discoItemsUpdated= IntentPrefix + "discoItemsUpdated";
        public static final String listFeaturesCompleted = IntentPrefix + "listFeaturesCompleted";
        public static final String fileUploaded     = IntentPrefix + "fileUploaded";        // arguments: fileName
        public static final String fileListUpdated  = IntentPrefix + "fileListUpdated";     // arguments: directory
        public static final String proximityChanged = IntentPrefix + "proximityChanged";    // arguments: mode
        public static final String voiceMailUpdated = IntentPrefix + "voiceMailUpdated";
    }

    // Additional fields to be found in broadcast intents produced by this Service
    public static class Extra {
        public static final String fileName    = IntentPrefix+"fileName";         // Broadcast FileUploaded.  String
        public static final String directory   = IntentPrefix+"directory";        // Broadcast FileListUpdated.  String
        public static final String email       = IntentPrefix+"Email";            // Broadcast Presence Changed.  String
        public static final String contactPK   = IntentPrefix+"contactPK";        // Broadcast Presence Changed.  long
        public static final String contactPhonePK = IntentPrefix+"contactPhonePK";
        public static final String callID      = IntentPrefix+"callID";
        public static final String chatID      = IntentPrefix+"chatID";           // Broadcast IM Received.  the String.
        public static final String ID          = IntentPrefix+"ID";               // Broadcast IM Received.  the Long.
        public static final String errorText   = IntentPrefix+"errorCode";        // Broadcast Error.  String
        public static final String errorTextId = IntentPrefix+"errorTextId";      // Broadcast Error.  Integer
        public static final String URL         = IntentPrefix+"URL";
        public static final String mode        = IntentPrefix+"mode";             // Broadcast ProximityChanged.  String ("true"|"false")
    }

    /**
     * This class is used as the interface to wrap a Core connection.
     *
     * A Core process may connect to a running Core service instance, or it may create a new service and bind to it.
     */
    public static abstract class Connection implements ServiceConnection {

        public abstract void serviceConnected(Core theService);

        public abstract void serviceDisconnected();

        /**
         * Standard ServiceConnection implementation
         */
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            serviceConnected(((LocalBinder)iBinder).getService());
        }

        /**
         * Standard ServiceConnection implementation
         */
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // this is called if the Core service crashed and unexpectedly went away
            serviceDisconnected();
        }
    }

    // made for calling service methods directly
    class LocalBinder extends Binder {
        public Core getService() {
            return Core.this;
        }
    }

    /**
     * Finds out if a user log in is currently in  progress.
     *
     * Visual indicators can be used by the user interface to report that status to the user
     * @return logging in is in progress (not completed yet)
     */
    public static boolean isLoginInProgress() {
        return loginInProgress;
    }

    /**
     * Finds out if a user session is active.
     *
     * @return session is active (a user is logged in)
     */
    public static boolean isSessionInProgress() {
        return sessionInProgress;
    }

    /**
     * The initialization error of the Media Plugin.
     *
     * @return the error text, or null if no error
     */
    public static String getMediaPluginError() {
        return mediaPluginInitError;
    }

    private static String loginName;
    private static String serverName;
    private static String loggedUserName;
    private static String sessionId;
    private static CGPContact myProfile;
    private static Bitmap myPhoto;
    private static String clientID;
    private static long serverTimeDelta;
    private static boolean networkProblemReported;
    private static long sessionStartTime;
    private static EntityManager theEntityManager;
    private static Handler theLoopHandler;
    private static NetworkStateChangeReceiver theNetworkStateChangeReceiver = null;

    private static boolean loginInProgress = false;
    private static boolean sessionInProgress = false;
    private static boolean needsAutoRelogin = true;

    private static boolean mediaPluginInited = false;
    private static String  mediaPluginInitError = null;

    private static Element preSessionFeatures = null;

    private static Map<String,String> accountPrefs = new ConcurrentHashMap<String, String>();

    private static Core wService=null;
    private static Session wSession=null;
    private static boolean wSessionIsDead=false;
    private static Proximity theProximityManager = null;
    private static KeyguardManager theKeyGuardManager = null;
    private static KeyguardManager.KeyguardLock theKeyGuardLock = null;
    private static boolean theKeyGuardDisabled = false;
    private static boolean hasMainUIActivity = false;

    /**
     * Obtains an optional server feature or domain preference record as received in pre-session.
     *
     * @param theTag - XML tag of the feature to look for
     * @return XML DOM tree of the specified feature, null if not found
     */
    public static Element getPreSessionFeature(String theTag) {
        return (preSessionFeatures==null) ? null : XMLUtils.getElementByTag(preSessionFeatures,theTag);
    }

    /**
     * Obtains the ongoing network failure status.
     *
     * @return true if client is currently unable to use its network, false otherwise
     */
    public static boolean hasNetworkProblem() {
        return networkProblemReported;
    }

    /**
     * Obtains the time difference with the CGP server in milliseconds.
     *
     * The value may be used when sending server session commands that use the "Date" values
     *
     * @return server-to-client time difference, in milliseconds
     */
    public static long getServerTimeDelta() {
        return serverTimeDelta;
    }

    /**
     * Obtains CGPContact instance representing the current user profile.
     *
     * @return CGPContact instance
     */
    public static CGPContact getMyProfile() {
        return myProfile;
    }

    /**
     * Obtains logged in user's Photo as read from the profile.
     *
     * @return image icon obtained from the profile with size 60
     */
    public static Bitmap getMyPhoto() {
        return myPhoto;
    }

    /**
     * Obtains current server domain
     *
     * @return Server's domain name exactly as specified by the user
     */
    public static String getServerName() {
        return serverName;
    }

    /**
     * Obtains current user's full User Name (account + domain)
     *
     * @return User's full User Name
     */
    public static String getMyEMail() {
        return (loggedUserName);
    }

    /**
     * Obtains current user's account domain
     *
     * @return Domain part of the account's User Name
     */
    public static String getMyDomain() {
        return loggedUserName.substring( loggedUserName.lastIndexOf('@') + 1 );
    }

    /**
     * Obtains current user's "natural" User Name.
     *
     * This name is used for displaying if the server uses "fake" names
     * @return clear user name
     */
    public static String getShortEMail() {
        return ( getMyDomain().equalsIgnoreCase(serverName) ) ?
                loggedUserName.substring( 0, loggedUserName.lastIndexOf('@') ) :
                loggedUserName;
    }

    public static String getSessionUrl() {
        return String.format(
                "%s://%s/Session/%s",
                AppSettings.getSecureMode() ? "https" : "http",
                serverName,
                sessionId
        );
    }

    public static String getMyClientID() {
        return clientID;
    }

    /**
     * Obtains the fully initialized Core singleton/Service instance.
     * @return the Core instance that was started for this Android process
     */
    public static Core getService() {
        return wService;
    }

    /**
     * Tells if Core should allow re-binding (does it have a valid open XIMSS session?).
     *
     * @return false if Core is unable to communicate with the server.
     */
    public static boolean isConnectedToServer() {
        return ( wSession != null ) && ( ! wSessionIsDead );
    }

    /**
     * Obtains the current XIMSS Session instance.
     *
     * @return a Session instance, null of not connected to the server
     */
    public static Session getWSession() {
        return wSession;
    }


    @Override
    public void onCreate() {
        DebugLog.info("CORE service created");
        super.onCreate();
        if ( wService != null ) {
            throw new RuntimeException("Failed to instantiate Core: already exists");
        }

        wService = this;

        // Create and register local state change receiver
        theNetworkStateChangeReceiver = new NetworkStateChangeReceiver();

        registerReceiver(
                theNetworkStateChangeReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        );

        // Create app internal components
        theLoopHandler = new Handler();
        theProximityManager = new Proximity(wService);
        theKeyGuardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        theKeyGuardLock = theKeyGuardManager.newKeyguardLock("Pronto");

        Notifier.init(this);
        theEntityManager = EntityManagerFactory.getEntityManager(this);
        CGPContact.init( theEntityManager );

        if ( shouldTryAutoLogin() ) {
            scheduleAutoLogin(0);
        }
    }

    @Override
    public void onDestroy() {
        DebugLog.info("CORE service destroyed");

        if ( theProximityManager != null ) {
            theProximityManager.close();
            theProximityManager = null;
        }

        if ( theNetworkStateChangeReceiver != null ) {
            unregisterReceiver(theNetworkStateChangeReceiver);
            theNetworkStateChangeReceiver = null;
        }

        relockKeyguard();
        cancelAutoLogin();
        theLoopHandler = null;

        wService = null;

        super.onDestroy();
    }

    private IBinder theBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        DebugLog.info("CORE service bind request:"+intent.toString());
        return theBinder;
    }

    public static void exitApplicationUnused() {
        // Prevent auto-login.
        AppSettings.setAutoLogin(false);

        // If we ever started Media Plugin, terminate it.
        try {
            Plugin.terminate();
        } catch (Exception err) {
            DebugLog.err("failed to terminate Plugin",err);
        }

        // Hide the status notification.
        Notifier.cancelStatus();

        // Finally, kill our process.
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    private static void preSession(final String server,final boolean securely,
                                   final Element xmlRequest, final String onData,
                                   final String broadcastOnCompleted
    ) throws Exception {

        (new AsyncTask<Void, Object, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {

                HashMap<String, String> sessionParams = new HashMap<String, String>();
                sessionParams.put("serverName", server);
                sessionParams.put("secureMode", securely ? "YES" : "NO");
                sessionParams.put("binding", "HTTP");
                String errorCode;
                try {
                    errorCode = Session.preSession(
                            sessionParams,
                            new Element[]{xmlRequest},
                            Core.class, new String[]{onData}
                    );
                } catch (Exception err) {
                    DebugLog.err("failed to make a pre-session call", err);
                    errorCode = err.getMessage();
                }

                if (broadcastOnCompleted != null) {
                   sendBroadcast(broadcastOnCompleted, Extra.errorText, errorCode);
                }

                return null;
            }
        }).execute();
    }


    /**
     * Execute a presession SIGNUP XIMSS operation according to the specified server host, user name and password
     *
     * It is done asynch to not block the main thread. once finished a "signupCompleted" broadcast is sent
     *
     * @param server server name to log into
     * @param securely true if TLS should be used for login
     * @param userName User Name of the new account
     * @param password A password to protect the new account
     * @param realName the full name of the account holder
     */
    public static void signup(final String server, final boolean securely, final String userName, final String password, final String realName) {
        try {
            Element xmlRequest = Session.preCreateXMLNode("signup");
            xmlRequest.setAttribute("userName", userName);
            xmlRequest.setAttribute("password", password);
            if (!TextUtils.isEmpty(realName)) {
                xmlRequest.setAttribute("realName", realName);
            }

            preSession(server, securely, xmlRequest, null, Broadcast.signupCompleted);
        }  catch (Exception err) {
            DebugLog.err("failed to send a Signup command",err);
        }
    }

    public static void listFeatures(String server, boolean securely) {
        preSessionFeatures = null;
        try {
            preSession(server, securely, Session.preCreateXMLNode("listFeatures"), "onListFeaturesData", Broadcast.listFeaturesCompleted);
        } catch (Exception err) {
            DebugLog.err("failed to send a listFeatures command", err);
        }
    }

    public static void onListFeaturesData(Element xmlData, Element xmlRequest) {
        preSessionFeatures = xmlData;
    }

    /**
     * Executes the login process according to specified server, user name, and password.
     *
     * Login is performed in a separate thread so the call will not block the main thread.
     * There is no need for the caller to wait for the login to complete.
     * While most of the LOGIN data is gathered and set right here, the the autoLogin parameter
     * is set to TRUE only after the XIMSS session has been successfully created later, so
     * if there are any problems the session will not automatically show up at the next startup.
     *
     * @param server      Server name to log into
     * @param securely    true if HTTPS should be used for login
     * @param user        Log in as this account (may be an EMail address or a bare account name)
     * @param password    Password of the specified user account
     */
    public static void login(final String server, final boolean securely, final String user, final String password) {

        if ( loginInProgress || sessionInProgress ) {
            DebugLog.err("cannot start logging in: session is not idle",null);
            return;
        }

        // We need something to indicate the beginning of the Session establishment.
        loginInProgress = true;
        sendBroadcast(Broadcast.loginStarted);

        wSession = null;
        wSessionIsDead = false;
        networkProblemReported = false;

        // Bring Core status modules to "logged out" condition.
        accountPrefs.clear();

        serverName = server;
        loginName = user;

        Call.init();

        Notifier.updateStatus("offline");

        myProfile = new CGPContact();

        HashMap<String, String> sessionParams = new HashMap<String, String>();
        sessionParams.put( "serverName", serverName );
        sessionParams.put( "secureMode", securely ? "YES" : "NO" );
        sessionParams.put( "userName", loginName );
        sessionParams.put( "password", password );
        sessionParams.put( "loginMethod", "auto" );
        sessionParams.put( "binding", "HTTP" );
        sessionParams.put( "useCookie", "NO" );
        sessionParams.put( "fixedIP", "NO" );
        sessionParams.put( "GETWait", "40" );

        DebugLog.info("XIMSS version: " + Session.getVersion());
        DebugLog.info("logging into " + serverName + " as " + loginName);

        try {
            Session.create( sessionParams, Core.class, "onLoginCompleted" );

        } catch ( Throwable err ) {
            DebugLog.err("login attempt failed", err);
            loginFailed(err.getMessage());
        }
    }

    private static void loginFailed(String errorCode) {

        if (wService != null) {

            if (errorCode == null) {
                errorCode = "unspecified error";
            }

            if (loginInProgress) {
                loginInProgress = false;
                sendBroadcast(Broadcast.loginCompleted, Extra.errorText, errorCode);

                Notifier.updateStatus("offline");
            }

            if ((wSession != null) && (!wSessionIsDead)) {
                wSessionIsDead = true;
                try {
                    wSession.close(null, null);
                    wSessionIsDead = true;
                } catch (Throwable err) {
                    DebugLog.err("login logout failed", err);
                }
            }

            if (shouldTryAutoLogin()) {
                scheduleAutoLogin(15); // Try to re-log after a small idle time.
            }
        }
    }

    private static void loginCompleted() {

        if ( wService == null ||  ! loginInProgress || wSessionIsDead || sessionInProgress ) {
            return;
        }

        loginInProgress = false;
        sessionInProgress = true;

        DebugLog.info("Login completed, server="+serverName+", loggedIn="+loggedUserName+", sessionId="+sessionId);

        AppSettings.setAutoLogin(true);
        sendBroadcast(Broadcast.loginCompleted);
        Notifier.cancelServerAlert();
    }

    public static void onLoginCompleted(Session newSession, String errorCode) {
        if (wService == null) {
            return;
        }

        if (errorCode != null) {
            DebugLog.err("XIMSS login failed. errorCode = "+errorCode, null);

            if ( errorCode.equals("unknown account") || errorCode.equals("incorrect password or account name") ) {
                // If we know for sure the credentials are not good, we shall not auto-login.
                AppSettings.setAutoLogin(false);
            }

            loginFailed( errorCode );

        } else {
            // successful login.  now finish initialization

            DebugLog.info("XIMSS login completed");
            wSession = newSession;

            try {
                // Set up various callbacks that may be triggered by the session.
                // Note that none of these will be called until the session is started later.
                wSession.setNetworkErrorProcessor(Core.class,
                        "onNetworkFailureDetected", 10);

                wSession.setNetworkOKProcessor(Core.class,
                        "onNetworkRecoveryDetected");

                wSession.setAsyncProcessor(Core.class,
                        "onServerMessageReceived", null, null, null);

                wSession.setAsyncProcessor(Core.class,
                        "onSessionObjectReceived", "session", null, null);

                wSession.setAsyncProcessor(Core.class,
                        "onAsyncAlert", "alert", null, null);

                Presence.init();
                IM.init(theEntityManager);
                XMPPBrowser.init(theEntityManager);
                CallHistory.init();
                Call.initSession();

                if (!AppSettings.validateServerParamHash(serverName, loginName)) {
                    // login server or account has changed.  existing sync info for contacts and IMs is
                    // definitely not valid for the newly connected server.
                    cleanupLocalDatabase();
                    AppSettings.setServerParamHash(serverName, loginName);
                }

                wSession.start();

                // Set up processing of the first server requests, which is pre-defined.
                // Some of these are known to return data that is important for the following requests.

                sendXIMSSRequest(wSession.createXMLNode("readStatus"), "onLoginReadStatusData", null, true);
                sendXIMSSRequest(wSession.createXMLNode("readTime"), "onReadTime", null, false);
                sendXIMSSRequest(wSession.createXMLNode("prefsRead"), "onPreferenceData", null, false);

                Element xmlRequest = wSession.createXMLNode("fileRead");
                xmlRequest.setAttribute("type", "vcard");
                xmlRequest.setAttribute("fileName", "profile.vcf");

                sendXIMSSRequest(xmlRequest, "onProfileData", "onProfileCompleted", true);

                if ( ! mediaPluginInited ) {
                    Plugin.initialize(wService);
                    mediaPluginInited = true;
                }

                mediaPluginInitError = null;

                String theChallenge = Plugin.getLicenseChallenge();

                DebugLog.info("Media Plugin challenge read: "+theChallenge);

                if (theChallenge == null  ||  TextUtils.isEmpty(theChallenge)) {
                    sendXIMSSRequest(wSession.createXMLNode("noop"), null, "onLicenseCompleted", true);
                } else {
                    mediaPluginInitError = "Audio functionality is not licensed";

                    xmlRequest = wSession.createXMLNode("licenseCheck");
                    xmlRequest.appendChild(createXMLTextElement("base64", theChallenge));

                    sendXIMSSRequest(xmlRequest, "onLicenseResponseData", "onLicenseCompleted", true);
                }

                Presence.start();

            } catch (Exception err) {
                DebugLog.err("failed to initiate XIMSS session", err);
                loginFailed( err.getMessage() );
            }
        }
    }


    /**
     * Processor for a successful session creation event as reported by the XIMSS Session layer.
     *
     * @param xmlData - the <session> element
     * @return the input XML data, for chaining
     */
    public static Object onSessionObjectReceived(Element xmlData) {
        sessionId = xmlData.getAttribute("urlID");
        loggedUserName = xmlData.getAttribute("userName");

        myProfile.setRealName( xmlData.getAttribute("realName") );
        myProfile.setSingleEmail( loggedUserName );

        sessionStartTime = System.currentTimeMillis();

        DebugLog.info("New session data: user = " + loggedUserName + ", session id = "+ sessionId);
        return xmlData;
    }

    /**
     * Processor for the "ReadStatus" server command, which is always issued at session initialization.
     *
     * @param xmlData - the readStatusData element as received from the server
     * @param xmlRequest - the originating request
     */
    public static void onLoginReadStatusData(Element xmlData, Element xmlRequest) {
        if ( loginInProgress ) {

            // Only users provisioned for the MobilePronto service can log in to a Mobile Edition Pronto!.
            if ( ! hasStatusOption(xmlData,"MobilePronto")) {
                DebugLog.info("MobilePronto service is not enabled for this account");

                AppSettings.setAutoLogin(false);
                loginFailed(wService.getString(R.string.prontoMobileDisabled));
            }
        }
    }

    public static void onLicenseResponseData(Element xmlData, Element xmlRequest ){
        if (loginInProgress) {

            // The processor is only enabled in a logging-in state.
            DebugLog.info("License response received");
            try {
                Element xmlBase64 = XMLUtils.getElementByTag(xmlData, "base64");
                if (xmlBase64 != null) {
                    Plugin.processLicenseResponse(XMLUtils.getTextContent(xmlBase64));
                    mediaPluginInitError = null;
                }
            } catch (Exception err) {
                mediaPluginInitError = err.getMessage();
                DebugLog.err("failed to pass License response to the Media Plugin", err);
            }
        }
    }

    public static void onLicenseCompleted(String errorCode, Element request ){
        if (errorCode != null) {
            mediaPluginInitError = errorCode;
        }

        if ( loginInProgress ) {

            // The processor is only enabled in a logging-in state.

            String sdpXML = null;
            if ( mediaPluginInitError == null )
            try {
                Plugin.setUseStun(
                        PreferenceManager.getDefaultSharedPreferences(wService).getBoolean("prefs_pronto_usestun", false),
                        "stun.voice-relay.example:13478"
                );

                Plugin.createLeg("initLeg", "", "");
                sdpXML = Plugin.getLocalSDP("initLeg", "xml");
                Plugin.destroyLeg("initLeg");

            } catch (Exception err) {
                DebugLog.err("failed to complete session init", err);
                mediaPluginInitError = err.getMessage();
            }

            if (mediaPluginInitError != null) {
                broadcastError(R.string.loginFailed, mediaPluginInitError);
            }

            clientID = AppSettings.getDeviceID();

            Element xmlRequest = wSession.createXMLNode("signalBind");

            xmlRequest.setAttribute("clientID", clientID);
            xmlRequest.setAttribute("mode", "kill");
            xmlRequest.setAttribute("readIM", "1");
            xmlRequest.setAttribute("presence", "yes");

            if (sdpXML != null) { // This may be null if the mediaPlugin initialization failed
                XMLUtils.setTextContentAsNode(xmlRequest, sdpXML);
            }

            sendXIMSSRequest(xmlRequest);
            loginCompleted();

            Presence.setUserPresence( "online" );
            startContactsSync();
            VoiceMail.init();
            AppSettings.applyPluginSoundVolume();
        }
    }

    public static void logout() {
        AppSettings.setAutoLogin(false);    // User-requested logout should never trigger auto-login.
        closeSession(true);
    }

    private static void closeSession(boolean cleanLogout) {
        if ( !wSessionIsDead && (wSession != null) ) {
            try {
                wSession.close(null,null);
            } catch (Throwable err) {
                DebugLog.err("session close failed", err);
            }
            wSessionIsDead = true;
        }

        if ( loginInProgress && wService != null ) {
            loginFailed( wService.getString(R.string.noNetworkError) );
        }

        if ( sessionInProgress ) {
            sessionInProgress = false;

            Notifier.updateStatus("offline");
            Presence.clearCache();
            Call.cleanup();
            ContactsSync.closeFolder();
            VoiceMail.closeFolder();

            myPhoto = null;
            sendBroadcast(  cleanLogout ? Broadcast.loggedOut : Broadcast.networkFailure  );
        }
    }

    private static void sendBroadcast(String actionCode, String extra1Name, String extra1Data, String extra2Name, long extra2Data ) {
        Intent theIntent = new Intent(actionCode);
        StringBuilder logString = new StringBuilder(100);

        logString.append("Broadcasting(").append(actionCode).append(')');

        if ((extra1Name != null)&&(extra1Data != null)) {
            theIntent.putExtra(extra1Name,extra1Data);
            logString.append(' ').append(extra1Name).append('=').append(extra1Data);
        }

        if (extra2Name != null) {
            theIntent.putExtra( extra2Name, extra2Data );
            logString.append(' ').append(extra2Name).append('=').append(extra2Data);
        }

        DebugLog.info(logString.toString());
        if (wService != null) {
            wService.sendBroadcast(theIntent);
        }
    }

    private static void sendBroadcast(String actionCode, String extra1Name, String extra1Data ) {
        sendBroadcast( actionCode, extra1Name, extra1Data, null, 0 );
    }

    private static void sendBroadcast( String actionCode ) {
        sendBroadcast( actionCode, null, null, null, 0 );
    }

    /**
     * Default (silent) Processor for an XIMSS request completion
     *
     * @param errorCode Error code as returned by XIMSS for this operation (null means no error)
     * @param xmlRequest Request element echoed back with the response
     */
    public static void onXIMSSCompleted(String errorCode, Element xmlRequest){
        if (errorCode == null) {
            DebugLog.info("<"+xmlRequest.getTagName()+"> completed");
        } else {
            DebugLog.err("<"+xmlRequest.getTagName()+"> failed. Error Code="+errorCode, null);
            broadcastError(R.string.serverOpFailed, errorCode);
        }
    }

    /**
     * Our generic default processor for all unexpected async messages received from the XIMSS server.
     *
     * @param message received message (normally, should be a valid IQ handled by one of the protocol wrappers).
     * @return the original message argument, for chaining.
     */
    public static Object onServerMessageReceived(Element message) {
        // Found a server message which wasn't handled by any installed processor.
        // Just log it for debugging.
        DebugLog.err("unexpected async message: "+ XMLUtils.getStringFromNode(message,true),null);
        return message;
    }


    static void sendXIMSSRequest(Element xmlRequest, Object theRef,
                                        String dataProcessor, String completion,
                                        boolean immediately){
        try {
            DebugLog.info("sending <"+xmlRequest.getTagName()+"... />");

            wSession.sendRequest(
                    xmlRequest,
                    theRef,
                    dataProcessor,
                    completion,
                    immediately
            );
        } catch (Exception err) {
            DebugLog.err("failed to send <"+xmlRequest.getTagName()+"... />",err);
        }
    }

    public static void sendXIMSSRequest(Element xmlRequest) {
        sendXIMSSRequest(xmlRequest, null, null, true);
    }

    private static void sendXIMSSRequest(Element xmlRequest,
                                         String dataProcessor, String completion,
                                         boolean immediately){
        // we are passing Core.class as the reference.
        // this will allow we to use the same function independent of who executed it.
        sendXIMSSRequest(
                xmlRequest,
                Core.class,
                dataProcessor,
                (completion == null) ? "onXIMSSCompleted" : completion,
                immediately
        );
    }

    public static Element createXIMSSXML(String tag, String namespace, Element parent) {
        Element xmlData = wSession.createXMLNode(tag);
        if ( namespace != null ) {
            xmlData.setAttribute("xmlns", namespace);
        }
        if ( parent != null ) {
            parent.appendChild(xmlData);
        }

        return xmlData;
    }

    public static Element createXIMSSXML(String tag) {
        return createXIMSSXML(tag,null,null);
    }

    public static Element createXMLTextElement(String tag, String bodyText) {
        Element xmlBody = createXIMSSXML(tag);
        XMLUtils.setTextContent(xmlBody, bodyText);
        return xmlBody;
    }

    public static void onNetworkRecoveryDetected() {
        DebugLog.info("Network recovered, connection to CGP server restored.");

        if ( networkProblemReported ) {
            networkProblemReported = false;
            Notifier.updateStatus( Presence.currentPresence );
            sendBroadcast( Broadcast.networkRecovered );
        }
    }

    public static Boolean onNetworkFailureDetected(Boolean isFatal, Integer timeElapsed) {
        // This handler is called by the Session when it detects a network error.  The arguments are:
        //
        // timeElapsed - the number of seconds since the last successful file exchange operation.
        // isFatal - is set by the session upon a fatal error
        DebugLog.debug("onNetworkFailureDetected. isFatal="+isFatal+", timeElapsed="+timeElapsed);
        if (!networkProblemReported) {
            networkProblemReported = true;
            Notifier.updateStatus( Presence.currentPresence );
        }

        // force closing connection after 3 minutes
        if (timeElapsed >= 180) {
            isFatal = true;
        }
        if (!isFatal) {
            // We will try to reconnect later, stay in the main loop.
            sendBroadcast(Broadcast.networkProblem);

        } else {

            // Close the session as a fatal network error happened.
            DebugLog.err("fatal XIMSS connection error.", null);
            closeSession(false);
            if (shouldTryAutoLogin()) {
                scheduleAutoLogin(0);
            }
        }
        return isFatal;
    }

    public static void setMainActivityExists( boolean exists ) {
        hasMainUIActivity = exists;
    }

    public static void startIncomingActivity(String callLeg) {

        boolean activeTaskIsPronto = false;
        ActivityManager.RunningTaskInfo currentRunningTaskInfo = ((ActivityManager)wService.getSystemService(ACTIVITY_SERVICE))
                .getRunningTasks(2).get(0);

        if ( currentRunningTaskInfo != null  &&
             currentRunningTaskInfo.baseActivity.getPackageName().startsWith("com.dalnono.pronto.android") )
        {
             activeTaskIsPronto=true;
        }

        DebugLog.info("starting incoming call activity. Current base activity is "+
                        (activeTaskIsPronto?"":"not ")+"Pronto!. MainActivity is "+
                        (hasMainUIActivity?"present":"absent")
        );

        sendBroadcast( Broadcast.callIncoming, Extra.callID, callLeg );

        boolean wasGuarded = unlockKeyGuard();

        if ( wasGuarded ) {
            DebugLog.info("KeyGuard was locked");
        }

        wService.startActivity(
            new Intent(wService, CallLegActivity.class)
                .setFlags(
                        Intent. FLAG_ACTIVITY_NEW_TASK |
                        Intent. FLAG_ACTIVITY_MULTIPLE_TASK
                )
                .putExtra(Extra.callID,callLeg)
                .putExtra("keyGuard",wasGuarded)
        );
    }

    public static void broadcastChatUpdated(Chat theChat) {
        sendBroadcast( Broadcast.chatUpdated, Extra.chatID, theChat.getPeer() );
    }

    public static void openChatAccept( String peer, String reason, String inviter ) {
        // Create the new chat accept activity.
        wService.startActivity(
                new Intent(wService, ChatAccept.class)
                        .setFlags(Intent. FLAG_ACTIVITY_NEW_TASK)
                        .putExtra(Extra.chatID,peer)
                        .putExtra(Extra.mode,reason)
                        .putExtra(Extra.email,inviter)
        );
    }

    static void broadcastNewIM(CGPMessage theIM) {
        sendBroadcast(Broadcast.readIM, Extra.chatID, theIM.getChat(), Extra.ID, theIM.getPk() );
    }

    static void broadcastCallStateChanged(String callLeg) {
        sendBroadcast( Broadcast.callStateChanged, Extra.callID, callLeg );
    }

    static void broadcastCallEnded(String callLeg) {
        sendBroadcast( Broadcast.callEnded, Extra.callID, callLeg );
    }

    public static void broadcastCallUIActivated(String callLeg, int jobID) {
        sendBroadcast(
                Broadcast.callUIActivated,
                Extra.callID, callLeg,
                Extra.ID, jobID
        );
    }

    public static void broadcastPresenceChanged(String thePeer, CGPContact theContact) {
        sendBroadcast(Broadcast.presenceChanged, Extra.email, thePeer, Extra.contactPK, (theContact==null) ? -1 : theContact.getPk());
    }

    public static void broadcastContactUpdated(CGPContact theContact) {
        sendBroadcast(Broadcast.contactUpdated, null, null, Extra.contactPK, theContact.getPk());
    }

    public static void broadcastContactsAdded() {
        sendBroadcast(Broadcast.contactsAdded);
    }

    public static void broadcastContactsDeleted() {
        sendBroadcast(Broadcast.contactsAdded);
    }

    public static void broadcastContactsSync(boolean isActive) {
        sendBroadcast(Broadcast.contactsSync, Extra.mode, Boolean.toString(isActive) );
    }

    public static void broadcastFileUploaded(String fileName) {
        sendBroadcast(Broadcast.fileUploaded, Extra.fileName, fileName);
    }

    public static void broadcastFileListUpdated(String directoryName) {
        sendBroadcast(Broadcast.fileListUpdated,Extra.directory, (directoryName==null) ? "" : directoryName );
    }

    static void broadcastVoiceMailUpdated(int count) {
        sendBroadcast(Broadcast.voiceMailUpdated, null, null, Extra.ID, count);
    }

    static void broadcastProximityChanged(boolean isClose) {
        sendBroadcast(Broadcast.proximityChanged, Extra.mode, Boolean.toString(isClose));
    }

    public static void broadcastError(int textResId, String errorText) {
        sendBroadcast(
                Broadcast.error,
                Extra.errorText, errorText,
                (textResId == 0) ? null : Extra.errorTextId,
                textResId
        );
    }

    public static void broadcastError(int textResId, Throwable err) {
        String errorText = err.getLocalizedMessage();
        if (TextUtils.isEmpty(errorText)) {
            errorText = err.getMessage();
        }
        broadcastError(textResId, errorText);
    }

    /**
     * Processor for server-originated messages, which always go to an alert notification.
     *
     * @param xmlData Full <alert> element
     * @return the original XML document, for chaining
     */
    public static Object onAsyncAlert(Element xmlData) {
        DebugLog.info("server alert received");
        Notifier.showServerAlert( XMLUtils.getTextContent(xmlData) );
        return xmlData;
    }

    public static void onReadTime(Element xmlData, Element xmlRequest ) {
        Date serverTime = TimeUtils.parseCalendarTime( xmlData.getAttribute("gmtTime") );
        serverTimeDelta = serverTime.getTime() - (new Date()).getTime();
        DebugLog.info("serverTimeDelta = "+serverTimeDelta+"msec");
    }

    public static void onPreferenceData( Element xmlData, Element xmlRequest ) {
        DebugLog.info("preferences received");

        // Note: the incoming node is only checked for its children.
        // The prefs element itself and its namespace are totally ignored.
        NodeList prefList = xmlData.getChildNodes();
        for (int i = 0; i < prefList.getLength(); i++) {
            Node pref = prefList.item(i);
            accountPrefs.put( pref.getNodeName(), XMLUtils.getTextContent(pref) );
        }
    }

    public static boolean hasUserPreference( String theKey ) {
        return accountPrefs.containsKey(theKey);
    }

    public static String getUserPreference( String theKey ) {
        return accountPrefs.get(theKey);
    }

    public static void onProfileData( Element xmlData, Element xmlRequest ){
        // Got response to read the profile file
        Element xmlVCard = XMLUtils.getElementByTag(xmlData, "vCard");
        myProfile.setBoxVCardXML(xmlVCard);
        myPhoto = myProfile.getPhoto(60);
    }

    public static void onProfileCompleted(String errorCode, Element xmlRequest) {
        // file not found is not an error for profile reading
        onXIMSSCompleted(
                ( "file is not found".equals(errorCode) ) ? null : errorCode,
                xmlRequest
        );
    }

    public static String getMyGSMNumber() {
        TelephonyManager telephony = (TelephonyManager) wService.getSystemService(Context.TELEPHONY_SERVICE);
        String myPstnNumber = telephony.getLine1Number();

        if (TextUtils.isEmpty(myPstnNumber)) {
            // Fall back to the configured pseudo PSTN number.
            myPstnNumber = AppSettings.getMyPseudoPSTNNumber();
        }

        return myPstnNumber;
    }

    public static boolean canTransferCallsToGsm() {
        return ! TextUtils.isEmpty(getMyGSMNumber());
    }

    public static void setAECMMode() {
        if (mediaPluginInitError != null) {
            return;
        }

        try {
            int mode = Integer.parseInt(
                    PreferenceManager.getDefaultSharedPreferences(wService).getString("prefs_aecm_mode", "1")
            );

            // if the AECM mode >0, AEC is enabled as well
            Plugin.setAEC(mode > 0);
            Plugin.setAECMMode(mode);

        } catch (Throwable err) {
            DebugLog.err("Cannot set AECM mode", err);
            broadcastError(R.string.echoCancelFailed, err);
        }
    }

    static Element createIQGetRequest(String target, String reqId, String bodyTag, String bodyNamespace) {

        Element xmlRequest = createXIMSSXML("iqSend");

        xmlRequest.setAttribute("peer", target);
        xmlRequest.setAttribute("iqid", reqId);
        xmlRequest.setAttribute("type", "get");

        if ( bodyTag != null ) {
            createXIMSSXML(bodyTag, bodyNamespace, xmlRequest);
        }

        return xmlRequest;
    }

    static boolean hasStatusOption( Element xmlData, String optionName ) {

        boolean result = false;
        NodeList options = xmlData.getElementsByTagName("option");

        for ( int i=0; i < options.getLength() ; i++ ) {
            String option = XMLUtils.getTextContent(options.item(i));
            if ( ! TextUtils.isEmpty(option) && option.trim().equals(optionName) ) {
                result = true;
                break;
            }
        }

        return result;
    }

    private static Runnable autoLoginTask = new Runnable() {
        @Override
        public void run() {
            tryAutoLogin();
        }
    };

    private static boolean shouldTryAutoLogin() {
        return (wService != null) && // Autologin is disabled if Pronto! is not running
               ( ! isConnectedToServer() ) &&
               ( ! isLoginInProgress() ) &&
               AppSettings.getAutoLogin();
    }

    private static void tryAutoLogin() {
        if ( shouldTryAutoLogin() ) {
            if ( isNetworkConnected() ) {
                DebugLog.info("auto-login attempt");
                login(AppSettings.getServerAddress(),
                      AppSettings.getSecureMode(),
                      AppSettings.getUserName(),
                      AppSettings.getPassword()
                );
            } else {
                DebugLog.info("network is down, delaying auto-login");
                scheduleAutoLogin(600); // Check if the network is up back again every 10 mins.
            }
        }
    }

    private static void cancelAutoLogin() {
        if ( theLoopHandler != null ) {
            theLoopHandler.removeCallbacks(autoLoginTask);
        }
    }

    private static void scheduleAutoLogin(int delayInSeconds) {
        cancelAutoLogin();
        if ( theLoopHandler != null ) {
            theLoopHandler.postDelayed(autoLoginTask, delayInSeconds*1000);
        }
    }

    public class NetworkStateChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only localized, autonomous and very simplistic handling of the connection restoration here.
            if ( isNetworkConnected() && shouldTryAutoLogin() ) {
                DebugLog.info("network is up, scheduling auto-login");
                scheduleAutoLogin(0);
            }
        }
    }

    public static void startContactsSync() {
        ContactsSync.synchronize();
    }

    private static void cleanupLocalDatabase() {
        DebugLog.info("clearing local database");

        // Clear all previous leftover data from the local cache (contacts, chats and IMs).
        // Call History is left intact.
        theEntityManager.deleteAll(CGPContact.class);
        theEntityManager.deleteAll(Chat.class);
        theEntityManager.deleteAll(CGPMessage.class);
        AppSettings.clearSyncID();
    }

    static boolean unlockKeyGuard() {
        boolean locked = true;

        if ( theKeyGuardManager != null && theKeyGuardManager.inKeyguardRestrictedInputMode()) {

            try {
                theKeyGuardLock.disableKeyguard();
                theKeyGuardDisabled = true;
            } catch (Exception err) {
                DebugLog.err("failed disabled keyguard", err);
            }

            theKeyGuardManager.exitKeyguardSecurely(
                    new KeyguardManager.OnKeyguardExitResult() {
                        @Override
                        public void onKeyguardExitResult(boolean success) {
                            DebugLog.info("KeyGuard was "+(success ? "" : "not ")+"unlocked");
                        }
                    }
            );
        } else {
            locked = false;
        }

        return locked;
    }

    public static void relockKeyguard() {
        if ( theKeyGuardDisabled ) {
            theKeyGuardLock.reenableKeyguard();
            theKeyGuardDisabled = false;
        }
    }

    private static int proximityLockCounter = 0;

    public static void changeProximityLock( int value ) {
        if ( theProximityManager != null ) {
            DebugLog.info("Proximity Lock counter:" + proximityLockCounter + " -> " + (proximityLockCounter + value));

            proximityLockCounter += value;

            if (proximityLockCounter == 1) {
                theProximityManager.setLock();
            } else if (proximityLockCounter == 0) {
                theProximityManager.releaseLock();
            }
        }
    }

    public static boolean isNetworkConnected() {
        boolean result=false;

        if (wService != null) {
            ConnectivityManager connectivity = (ConnectivityManager) wService.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo wifiInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mobileInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

            result = (wifiInfo != null && wifiInfo.isConnected()) ||
                    (mobileInfo != null && mobileInfo.isConnected());
        }

        return result;
    }

}
