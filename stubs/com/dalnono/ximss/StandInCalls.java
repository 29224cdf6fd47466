/*
 * Tracks each account's call legs as ringing, connected or ended in a map keyed weakly by account,
 * and answers call requests from that state. It pushes the events the far end would send through
 * StandInServer.push. A started call to a reachable peer gets callProvisioned at once, then
 * callConnected with an audio SDP after RING_MILLIS, unless the leg has left the ringing state by
 * then. For any other tag, handle returns false.
 */
package com.dalnono.ximss;

import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.w3c.dom.Element;

/**
 * Stand-in for the server's call handling (part of StandInServer): call requests, answered as the
 * remote parties would. A peer in the stand-in's domain that is no account of the data file is
 * unreachable ("unknown account"); any other peer rings and answers after RING_MILLIS. Incoming
 * calls are delivered by tests (StandInServer.deliver); their legs are known here from
 * the first request on them. The state of the legs belongs to the account (a reset starts anew).
 */
class StandInCalls {

    static final long RING_MILLIS = 3000;
    private static final List<String> TAGS = Arrays.asList("callStart", "callAccept", "callReject", "callRedirect",
            "callKill", "callTransfer", "callSendDTMF", "callUpdate");
    private static final Map<StandInServer.Account, Map<String, String>> accountLegs =
            new WeakHashMap<StandInServer.Account, Map<String, String>>();

    static boolean handle(StandInServer.Account account, Element request, List<Element> dataOut, String[] errorOut) {
        String tag = request.getTagName();
        if (!TAGS.contains(tag)) {
            return false;
        }
        if (!accountLegs.containsKey(account)) {
            accountLegs.put(account, new HashMap<String, String>());
        }
        final Map<String, String> legs = accountLegs.get(account);   // leg -> ringing, connected, ended
        final String leg = request.getAttribute("callLeg");
        String peer = request.getAttribute("peer");
        String state = legs.get(leg);
        if (tag.equals("callStart")) {
            if (state != null) {
                errorOut[0] = "call leg is in use";
            } else if (unknownAccount(peer)) {
                legs.put(leg, "ended");
                StandInServer.push(event(request, "callDisconnected", leg, "unknown account"));
            } else {
                legs.put(leg, "ringing");
                StandInServer.push(event(request, "callProvisioned", leg, null));
                final Element connected = event(request, "callConnected", leg, null);
                connected.appendChild(sdp(request, leg));
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    public void run() {
                        synchronized (StandInServer.class) {
                            if ("ringing".equals(legs.get(leg))) {
                                legs.put(leg, "connected");
                                try {
                                    StandInServer.push(connected);
                                } catch (IllegalStateException loggedOut) {
                                    legs.put(leg, "ended");
                                }
                            }
                        }
                    }
                }, RING_MILLIS);
            }
        } else if (tag.equals("callAccept") || tag.equals("callReject") || tag.equals("callRedirect")) {
            if (state != null) {
                errorOut[0] = "call leg is not ringing";
            } else if (tag.equals("callRedirect") && !peer.startsWith("#") && unknownAccount(peer)) {
                errorOut[0] = "unknown account";
            } else {
                legs.put(leg, tag.equals("callAccept") ? "connected" : "ended");
            }
        } else if (!"connected".equals(state) && !("ringing".equals(state) && tag.equals("callKill"))) {
            errorOut[0] = "unknown call leg";
        } else if (tag.equals("callKill")) {
            legs.put(leg, "ended");
        } else if (tag.equals("callTransfer")) {
            String other = request.getAttribute("otherLeg");
            if (other.length() > 0 && !"connected".equals(legs.get(other))) {
                errorOut[0] = "unknown call leg";
            } else if (other.length() == 0 && unknownAccount(peer)) {
                errorOut[0] = "unknown account";
            } else {
                for (String endedLeg : new String[]{leg, other}) {
                    if (endedLeg.length() > 0) {
                        legs.put(endedLeg, "ended");
                        StandInServer.push(event(request, "callDisconnected", endedLeg, null));
                    }
                }
            }
        } else if (tag.equals("callSendDTMF") && !request.getAttribute("digit").matches("[0-9*#]")) {
            errorOut[0] = "bad DTMF digit";
        }
        return true;
    }

    private static boolean unknownAccount(String peer) {
        int at = peer.lastIndexOf('@');
        return peer.length() == 0 || (at >= 0 && peer.substring(at + 1).equalsIgnoreCase(StandInServer.domain())
                && StandInServer.account(peer) == null);
    }

    private static Element event(Element request, String tag, String leg, String errorCode) {
        Element e = StandInServer.element(request, tag);
        e.setAttribute("callLeg", leg);
        if (errorCode != null) {
            e.setAttribute("errorCode", errorCode);
        }
        return e;
    }

    private static Element sdp(Element request, String leg) {
        Element sdp = StandInServer.element(request, "sdp");
        sdp.setAttribute("leg", leg);
        Element media = StandInServer.element(request, "media");
        media.setAttribute("media", "audio");
        media.setAttribute("port", "0");
        media.setAttribute("direction", "sendrecv");
        sdp.appendChild(media);
        return sdp;
    }
}
