/*
 * Keeps media legs, the mixed set and the engine settings in static fields guarded by the class
 * lock, and answers queries from them without producing any audio. Every per-leg call looks the
 * leg up through leg(), which throws PluginException for an unknown id. Destroying a leg also
 * removes it from the mixed set, and that set becomes empty when fewer than two legs remain. The
 * local SDP is a fixed XML element built from the leg's hold and mute flags, so a held leg reports
 * sendonly.
 */
package com.dalnono.media;

import android.content.Context;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the native media engine (a device): no audio. It keeps the legs and settings in memory
 * and answers from them. It validates no licence: processLicenseResponse always fails.
 */
public class Plugin {

    private static final class Leg {
        final String id, peer, mode;
        String remoteSDP;
        boolean muted, held;

        Leg(String id, String peer, String mode) {
            this.id = id;
            this.peer = peer;
            this.mode = mode;
        }
    }

    private static final Map<String, Leg> legs = new HashMap<>();
    private static String[] mixed = new String[0];
    private static String challenge;
    private static boolean useStun, aec, speaker;
    private static String stunServer;
    private static int aecmMode, volume = 100;

    public static synchronized void initialize(Context context) {
        byte[] nonce = new byte[16];
        new SecureRandom().nextBytes(nonce);
        StringBuilder sb = new StringBuilder();
        for (byte b : nonce) {
            sb.append(String.format("%02x", b));
        }
        challenge = sb.toString();
    }

    public static synchronized void terminate() throws PluginException {
        legs.clear();
        mixed = new String[0];
        challenge = null;
    }

    public static String getVersion() throws PluginException {
        return "media engine stand-in 1.0 (no audio)";
    }

    public static synchronized String getLicenseChallenge() {
        if (challenge == null) {
            initialize(null);
        }
        return challenge;
    }

    public static void processLicenseResponse(String response) throws PluginException {
        throw new PluginException("the media engine stand-in validates no licence");
    }

    public static synchronized void setUseStun(boolean use, String server) {
        useStun = use;
        stunServer = server;
    }

    public static synchronized void setAEC(boolean enable) throws PluginException {
        aec = enable;
    }

    public static synchronized void setAECMMode(int mode) throws PluginException {
        if (mode < 0) {
            throw new PluginException("bad AECM mode " + mode);
        }
        aecmMode = mode;
    }

    public static synchronized void createLeg(String legID, String peer, String mode) throws PluginException {
        if (legID == null || legID.length() == 0) {
            throw new PluginException("no leg id");
        }
        legs.put(legID, new Leg(legID, peer, mode));
    }

    public static synchronized void destroyLeg(String legID) throws PluginException {
        leg(legID);
        legs.remove(legID);
        List<String> rest = new ArrayList<>(Arrays.asList(mixed));
        rest.remove(legID);
        mixed = rest.size() < 2 ? new String[0] : rest.toArray(new String[0]);
    }

    public static synchronized String getLocalSDP(String legID, String format) throws PluginException {
        Leg leg = leg(legID);
        String direction = leg.held ? "sendonly" : "sendrecv";
        return "<sdp leg=\"" + esc(leg.id) + "\"><media media=\"audio\" port=\"0\" direction=\""
                + direction + "\" muted=\"" + leg.muted + "\"/></sdp>";
    }

    public static synchronized void setRemoteSDP(String legID, String sdpXml, String format) throws PluginException {
        leg(legID).remoteSDP = sdpXml;
    }

    public static synchronized void setMute(String legID, boolean mute) throws PluginException {
        leg(legID).muted = mute;
    }

    public static synchronized void setHold(String legID, boolean hold) throws PluginException {
        leg(legID).held = hold;
    }

    /** Legs mixed into one conference; none or one leg means no mixing. */
    public static synchronized void setMixing(String[] legIDs) throws PluginException {
        for (String id : legIDs) {
            leg(id);
        }
        mixed = legIDs.length < 2 ? new String[0] : legIDs.clone();
    }

    public static synchronized void sendDTMF(String legID, String digit) throws PluginException {
        leg(legID);
        if (digit == null || digit.length() != 1 || "0123456789*#ABCD".indexOf(digit.charAt(0)) < 0) {
            throw new PluginException("bad DTMF digit " + digit);
        }
    }

    public static synchronized void setSpeaker(boolean on) throws PluginException {
        speaker = on;
    }

    public static synchronized void setVolume(int percent) throws PluginException {
        if (percent < 0 || percent > 100) {
            throw new PluginException("bad volume " + percent);
        }
        volume = percent;
    }

    public static synchronized boolean isMuted(String legID) throws PluginException {
        return leg(legID).muted;
    }

    public static synchronized boolean isHeld(String legID) throws PluginException {
        return leg(legID).held;
    }

    public static synchronized boolean hasLeg(String legID) {
        return legs.containsKey(legID);
    }

    public static synchronized String[] getMixedLegs() {
        return mixed.clone();
    }

    public static synchronized boolean isSpeakerOn() {
        return speaker;
    }

    public static synchronized int getVolume() {
        return volume;
    }

    private static Leg leg(String legID) throws PluginException {
        Leg leg = legs.get(legID);
        if (leg == null) {
            throw new PluginException("unknown leg " + legID);
        }
        return leg;
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
}
