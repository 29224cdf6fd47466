/*
 * Tracks this device's call legs and drives them through the media plugin and XIMSS requests to
 * the server. A static map keyed by call leg holds every Call in creation order. Server events
 * reach onCallEvent and request results reach onCallCompleted; initSession and send register these
 * handlers, and both move calls through the State values. Outgoing calls start in startOutgoing,
 * and incoming ones are created by a callIncoming event and answered with acceptIncoming. Holding,
 * mixing into a conference and ending update the shared map, the plugin mix and the ringer.
 * ended() is the only place that sets ENDED, frees the plugin leg and records the call in
 * CallHistory.
 */
package com.dalnono.pronto.android.svc;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.text.TextUtils;

import com.dalnono.media.Plugin;
import com.dalnono.media.PluginException;
import com.dalnono.pronto.android.R;
import com.dalnono.pronto.android.model.CGPCallRecord;
import com.dalnono.pronto.android.model.CGPContact;
import com.dalnono.pronto.android.util.DebugLog;
import com.dalnono.pronto.android.util.XMLUtils;
import com.dalnono.ximss.Session;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/** One call leg (outgoing or incoming), the conference of mixed legs, the ringer and the speaker. */
public class Call
{
	public enum State { DIALING, INCOMING, ACTIVE, ONHOLD, MIXED, ENDED }

	/**
	 * The find methods and listAllCallIds scan in creation order. ENDED calls stay here until the
	 * next Call is constructed or init or cleanup clears the map, so getById still returns them
	 * until then.
	 */
	private static final Map<String, Call> calls = new LinkedHashMap<String, Call>();
	private static final String[] eventTags = { "callIncoming", "callProvisioned", "callConnected", "callDisconnected" };
	/**
	 * Indexed by DTMF code: 10 gives '*' and 11 gives '#'.
	 */
	private static final String dtmfDigits = "0123456789*#";
	/**
	 * Gives outgoing legs ids "out1", "out2" and so on. init does not reset it, so ids stay
	 * distinct across sessions.
	 */
	private static int legCounter = 0;
	private static boolean audioLoud = false;
	/**
	 * elapsedRealtime at which the current conference first had mixed legs; 0 while there is none.
	 */
	private static long conferenceStart = 0;
	/**
	 * quietRinger acts only for the call held here.
	 */
	private static Call ringingCall = null;
	private static Ringtone ringtone = null;

	private final String callLeg, peer, peerName;
	private final boolean incoming;
	private State state;
	private String remoteSDP;		// the offer of an incoming call
	private String joinOnConnect;	// a call leg to join in a conference once connected
	private final long created = System.currentTimeMillis();	// for the history
	/**
	 * Both stay 0 until set. A call never connected keeps connected at 0, which gives duration 0
	 * and, for an incoming call, a missed history record.
	 */
	private long connected, ended;	// SystemClock.elapsedRealtime()
	private boolean activelyClosed, muted, conferenceMuted;
	private String finalErrorCode;
	private String dtmfSent = "";
	private CGPContact peerContact;

	private Call(String callLeg, String peer, String peerName, boolean incoming)
	{
		// The loop runs over a copy, since removing from the map while iterating its values would
		// throw ConcurrentModificationException. A new call with the id of a live one replaces it
		// in the map.
		for (Call c : new ArrayList<Call>(calls.values()))
			if (c.state == State.ENDED) calls.remove(c.callLeg);
		this.callLeg = callLeg;
		this.peer = peer;
		this.peerName = TextUtils.isEmpty(peerName) ? null : peerName;
		this.incoming = incoming;
		state = incoming ? State.INCOMING : State.DIALING;
		calls.put(callLeg, this);
	}

	public static void init()
	{
		// The ringer is quieted before the map is cleared. No history record is written for calls
		// dropped here.
		quietRinger(ringingCall);
		calls.clear();
		audioLoud = false;
		conferenceStart = 0;
	}

	public static void initSession()
	{
		Session session = Core.getWSession();
		// Asks the session to pass each of the four event tags to onCallEvent.
		for (String tag : eventTags)
			session.setAsyncProcessor(Call.class, "onCallEvent", tag, "callLeg", null);
	}

	public static void cleanup()
	{
		// Ends each live call locally with "session is closed" as its error, without any request
		// to the server, and records it in the history.
		for (Call theCall : new ArrayList<Call>(calls.values()))
			theCall.ended("session is closed");
		calls.clear();
	}

	/** Call events of the server: callIncoming, callProvisioned, callConnected, callDisconnected. */
	public static Object onCallEvent(Element xmlData)
	{
		String tag = xmlData.getTagName(), leg = xmlData.getAttribute("callLeg");
		Call theCall = calls.get(leg);
		Element sdp = XMLUtils.getElementByTag(xmlData, "sdp");
		if (tag.equals("callIncoming"))
		{
			// A repeated callIncoming for a known leg is ignored.
			if (theCall == null)
			{
				theCall = new Call(leg, xmlData.getAttribute("peer"), xmlData.getAttribute("peerName"), true);
				// The offer is kept as text because no plugin leg exists until acceptIncoming
				// creates one.
				theCall.remoteSDP = (sdp == null) ? null : XMLUtils.getStringFromNode(sdp, true);
				startRinger(theCall);
				Core.startIncomingActivity(leg);
			}
		}
		else if (theCall != null && theCall.state != State.ENDED)
		{
			// Events for unknown or ended legs are dropped. callConnected acts only while DIALING;
			// any other event just rebroadcasts the state. A plugin failure on the remote SDP
			// disconnects the call with the plugin's message as its reason.
			if (tag.equals("callDisconnected"))
				theCall.ended(xmlData.getAttribute("errorCode"));
			else if (tag.equals("callConnected") && theCall.state == State.DIALING)
			{
				try
				{
					if (sdp != null) Plugin.setRemoteSDP(leg, XMLUtils.getStringFromNode(sdp, true), "xml");
					theCall.connected();
				}
				catch (PluginException err)
				{
					theCall.disconnect(err.getMessage());
				}
			}
			else
				Core.broadcastCallStateChanged(leg);
		}
		return xmlData;
	}

	/** Completion of the call requests: a failed start or accept ends the call. */
	public static void onCallCompleted(String errorCode, Element xmlRequest)
	{
		// A successful callAccept on an INCOMING call makes it ACTIVE here, not on a server event.
		// A failed callStart or callAccept ends the call with the error code. Any other failure,
		// or one for an unknown or ended call, is only reported.
		Call theCall = calls.get(xmlRequest.getAttribute("callLeg"));
		String tag = xmlRequest.getTagName();
		boolean starting = tag.equals("callStart") || tag.equals("callAccept");
		if (errorCode == null)
		{
			if (theCall != null && tag.equals("callAccept") && theCall.state == State.INCOMING)
				theCall.connected();
		}
		else if (starting && theCall != null && theCall.state != State.ENDED)
			theCall.ended(errorCode);
		else
			Core.broadcastError(R.string.serverOpFailed, errorCode);
	}

	private static boolean mediaRefused()
	{
		// A pending plugin error is reported and refuses the call.
		String error = Core.getMediaPluginError();
		if (error != null) Core.broadcastError(R.string.callMediaFailed, error);
		return error != null;
	}

	public static Call startOutgoing(String peer, String joinCallLeg)
	{
		if (TextUtils.isEmpty(peer) || mediaRefused()) return null;
		// Other active calls are held before the plugin leg is created. The callStart request is
		// built after createLeg so that the local SDP exists. On a plugin failure the call is only
		// removed from the map, so no history record is written.
		Call theCall = new Call("out" + (++legCounter), peer, null, false);
		theCall.joinOnConnect = TextUtils.isEmpty(joinCallLeg) ? null : joinCallLeg;
		holdOthers(theCall);
		try
		{
			Plugin.createLeg(theCall.callLeg, peer, "originate");
			Element xmlRequest = theCall.request("callStart", true);
			xmlRequest.setAttribute("peer", peer);
			send(xmlRequest);
		}
		catch (PluginException err)
		{
			calls.remove(theCall.callLeg);
			Core.broadcastError(R.string.callMediaFailed, err);
			return null;
		}
		Core.broadcastCallStateChanged(theCall.callLeg);
		return theCall;
	}

	public static Call getById(String callLeg)
	{
		// A null id gives null. Ended calls still in the map are returned.
		return callLeg == null ? null : calls.get(callLeg);
	}

	public static Call findActive()
	{
		// Returns the first ACTIVE call; MIXED and ONHOLD calls do not count.
		for (Call c : calls.values())
			if (c.state == State.ACTIVE) return c;
		return null;
	}

	/** Any call not ended but exceptCall, or null. */
	public static Call findOtherCall(Call exceptCall)
	{
		for (Call c : calls.values())
			if (c != exceptCall && c.state != State.ENDED) return c;
		return null;
	}

	/** The calls not ended but exceptCallLeg; the mixed ones as conferenceCallID when that is not null. */
	public static List<String> listAllCallIds(String exceptCallLeg, String conferenceCallID)
	{
		List<String> result = new ArrayList<String>();
		for (Call c : calls.values())
		{
			// Mixed calls collapse into one id. For example, out1 ACTIVE with out2 and out3 MIXED
			// and "conf" given yields [out1, conf].
			String id = (c.state == State.MIXED && conferenceCallID != null) ? conferenceCallID : c.callLeg;
			if (c.state != State.ENDED && !c.callLeg.equals(exceptCallLeg) && !result.contains(id))
				result.add(id);
		}
		return result;
	}

	public static boolean isConferenceActive()
	{
		return anyMixedLeg() != null;
	}

	public static long getConferenceTime()
	{
		return conferenceStart == 0 ? 0 : SystemClock.elapsedRealtime() - conferenceStart;
	}

	public static void disconnectAllAttached()
	{
		// The mixed calls are collected first because ending them changes states. When out2 ends,
		// updateMixing turns the last member, out3, ACTIVE; disconnect still kills it, since it
		// skips only ENDED calls.
		List<Call> mixed = new ArrayList<Call>();
		for (Call c : calls.values())
			if (c.state == State.MIXED) mixed.add(c);
		for (Call c : mixed) c.disconnect(null);
	}

	public static boolean getAudioLoud()
	{
		return audioLoud;
	}

	public static void setAudioLoud(boolean loud)
	{
		try
		{
			// audioLoud changes only if the plugin accepted the switch.
			Plugin.setSpeaker(loud);
			audioLoud = loud;
		}
		catch (PluginException err)
		{
			Core.broadcastError(R.string.callMediaFailed, err);
		}
	}

	public static void startRinger(Call theCall)
	{
		// Only an INCOMING call rings, and any earlier ringer stops first. The vibration pattern
		// is no delay, 1000 ms on, 1000 ms off, repeating from index 0. A ringtone failure is
		// logged while the vibration continues.
		if (theCall == null || theCall.state != State.INCOMING) return;
		quietRinger(ringingCall);
		ringingCall = theCall;
		Context ctx = Core.getService();
		((Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(new long[] { 0, 1000, 1000 }, 0);
		try
		{
			ringtone = RingtoneManager.getRingtone(ctx, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
			if (ringtone != null) ringtone.play();
		}
		catch (RuntimeException err)
		{
			DebugLog.err("cannot play the ringtone", err);
		}
	}

	public static void quietRinger(Call theCall)
	{
		// Calls that are not ringing are ignored, so ended() and acceptIncoming may call this for
		// any call.
		if (theCall == null || theCall != ringingCall) return;
		ringingCall = null;
		Context ctx = Core.getService();
		if (ctx != null) ((Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE)).cancel();
		if (ringtone != null) ringtone.stop();
		ringtone = null;
	}

	public String getCallLeg() { return callLeg; }
	public State getState() { return state; }
	public String getPeerAddress() { return peer; }
	public boolean getActivelyClosed() { return activelyClosed; }

	private boolean isTelnum()
	{
		return peer.matches("\\+?[0-9 ()./-]+");
	}

	public int getPeerAddressTypeResId()
	{
		// 0 when the peer is neither a number nor contains '@' after its first character.
		return isTelnum() ? R.string.callPeerTypeTelnum : peer.indexOf('@') > 0 ? R.string.callPeerTypeAddress : 0;
	}

	public CGPContact getPeerContact()
	{
		// Looked up once and cached. A number peer is rewritten for findContact, so "+1 (555) 12"
		// becomes "+155512@telnum". With no match, a dummy contact built from the peer and its
		// name is used.
		if (peerContact == null)
		{
			peerContact = CGPContact.findContact(isTelnum() ? peer.replaceAll("[^0-9+]", "") + "@telnum" : peer);
			if (peerContact == null) peerContact = CGPContact.createDummy(peer, peerName);
		}
		return peerContact;
	}

	public String getDisplayName()
	{
		return getPeerContact().getNonNullRealName();
	}

	public long getCallDurationTime()
	{
		// While connected, the duration grows with elapsedRealtime; after the end it is fixed at
		// ended minus connected.
		return connected == 0 ? 0 : (ended != 0 ? ended : SystemClock.elapsedRealtime()) - connected;
	}

	/** The error that ended the call, null if none. */
	public String getFilteredFinalErrorCode()
	{
		// Calls closed locally pass null, and an empty code also gives null.
		return TextUtils.isEmpty(finalErrorCode) ? null : finalErrorCode;
	}

	/** "hold" holds the other calls, "kill" ends them, anything else is a call leg to join in a conference. */
	public void acceptIncoming(String mode)
	{
		// A null mode acts like "hold". The plugin leg is created, given the stored offer, and
		// only then asked for the local SDP that callAccept carries. A plugin failure rejects the
		// call with 500.
		if (state != State.INCOMING || mediaRefused()) return;
		quietRinger(this);
		if ("kill".equals(mode))
		{
			for (Call c : new ArrayList<Call>(calls.values()))
				if (c != this && c.state != State.ENDED) c.disconnect(null);
		}
		else
		{
			joinOnConnect = (mode == null || mode.equals("hold")) ? null : mode;
			holdOthers(this);
		}
		try
		{
			Plugin.createLeg(callLeg, peer, "answer");
			if (remoteSDP != null) Plugin.setRemoteSDP(callLeg, remoteSDP, "xml");
			send(request("callAccept", true));
		}
		catch (PluginException err)
		{
			Core.broadcastError(R.string.callMediaFailed, err);
			rejectIncomingAndKill(500);
		}
	}

	public void rejectIncomingAndKill(int signalCode)
	{
		// Only INCOMING calls. The call is ended with no error code, and its record counts as
		// missed since it never connected.
		if (state != State.INCOMING) return;
		Element xmlRequest = request("callReject", false);
		xmlRequest.setAttribute("signalCode", Integer.toString(signalCode));
		send(xmlRequest);
		activelyClosed = true;
		ended(null);
	}

	public void redirect(String address)
	{
		if (state != State.INCOMING || TextUtils.isEmpty(address)) return;
		Element xmlRequest = request("callRedirect", false);
		xmlRequest.setAttribute("peer", address);
		send(xmlRequest);
		activelyClosed = true;
		ended(null);
	}

	public void disconnect(String reason)
	{
		// An INCOMING call is rejected with 603; any other live call is killed, and reason becomes
		// its final error code.
		if (state == State.INCOMING)
			rejectIncomingAndKill(603);
		else if (state != State.ENDED)
		{
			send(request("callKill", false));
			activelyClosed = true;
			ended(reason);
		}
	}

	public void holdResume(boolean resume)
	{
		// Acts only from the opposite state. Resuming first holds the other active calls, so one
		// call stays active.
		if (state != (resume ? State.ONHOLD : State.ACTIVE)) return;
		if (resume) holdOthers(this);
		setHeld(!resume);
		Core.broadcastCallStateChanged(callLeg);
	}

	public boolean isMuted() { return muted; }

	public void setMuted(boolean muted)
	{
		// The plugin mute is the OR of this flag and conferenceMuted, as applyMute computes it.
		this.muted = muted;
		applyMute();
	}

	/** Joins this call, and the otherCallLeg one (null: the conference there is), in the conference. */
	public void attachToConference(String otherCallLeg)
	{
		// An incoming call is answered and joins on connect the given leg or any mixed one. If
		// neither exists, the mode is null and acceptIncoming holds the other calls instead.
		if (state == State.INCOMING)
		{
			acceptIncoming(otherCallLeg == null ? anyMixedLeg() : otherCallLeg);
			return;
		}
		Call other = getById(otherCallLeg);
		if (other != null && other != this) other.joinMix();
		// joinMix turns only ACTIVE or ONHOLD calls into MIXED; updateMixing then rebuilds the
		// plugin mix from every MIXED call.
		joinMix();
		updateMixing();
	}

	public void detachFromConference(boolean resume)
	{
		if (state != State.MIXED) return;
		// The conference mute is cleared before remixing. Remixing may turn the single remaining
		// member ACTIVE; then either the other calls are held or this one is.
		state = State.ACTIVE;
		conferenceMuted = false;
		applyMute();
		updateMixing();
		if (resume)
			holdOthers(this);
		else
			setHeld(true);
		Core.broadcastCallStateChanged(callLeg);
	}

	public boolean isConferenceMuted() { return conferenceMuted; }

	public void setConferenceMuted(boolean muted)
	{
		// Acts only while MIXED.
		if (state != State.MIXED) return;
		conferenceMuted = muted;
		applyMute();
		Core.broadcastCallStateChanged(callLeg);
	}

	/** Connects the peers of this call and otherCall with each other; the server then ends both calls. */
	public void transferCalls(Call otherCall)
	{
		if (otherCall == null || otherCall == this) return;
		// Only the request is sent; local states change when the server's callDisconnected events
		// arrive.
		Element xmlRequest = request("callTransfer", false);
		xmlRequest.setAttribute("otherLeg", otherCall.callLeg);
		send(xmlRequest);
	}

	/** Moves the peer to the phone's own number (or the pseudo PSTN number); the server then ends the call. */
	public void transferToGSM()
	{
		Element xmlRequest = request("callTransfer", false);
		xmlRequest.setAttribute("peer", Core.getMyGSMNumber());
		send(xmlRequest);
	}

	/** code: 0-9 digits, 10 '*', 11 '#'; by a signal through the server, else in the media. */
	public void sendDTMF(boolean bySignal, int code)
	{
		// code must be 0 to 11, or substring throws StringIndexOutOfBoundsException.
		String digit = dtmfDigits.substring(code, code + 1);
		try
		{
			if (bySignal)
			{
				Element xmlRequest = request("callSendDTMF", false);
				xmlRequest.setAttribute("digit", digit);
				send(xmlRequest);
			}
			else
				Plugin.sendDTMF(callLeg, digit);
		}
		catch (PluginException err)
		{
			Core.broadcastError(R.string.callMediaFailed, err);
		}
	}

	public String getDTMFSetSent() { return dtmfSent; }
	public void setDTMFSetSent(String digits) { dtmfSent = digits; }

	private Element request(String tag, boolean withSDP)
	{
		// Every request names this leg. When the local SDP cannot be had, the failure is logged
		// and the request goes without it.
		Element xmlRequest = Core.createXIMSSXML(tag);
		xmlRequest.setAttribute("callLeg", callLeg);
		if (withSDP)
		{
			try
			{
				XMLUtils.setTextContentAsNode(xmlRequest, Plugin.getLocalSDP(callLeg, "xml"));
			}
			catch (PluginException err)
			{
				DebugLog.err("no local SDP for " + callLeg, err);
			}
		}
		return xmlRequest;
	}

	private static void send(Element xmlRequest)
	{
		// Without a server connection the request is dropped. Replies go to onCallCompleted.
		if (Core.isConnectedToServer())
			Core.sendXIMSSRequest(xmlRequest, Call.class, null, "onCallCompleted", true);
	}

	private void connected()
	{
		// The call must be ACTIVE before attachToConference, because joinMix only mixes ACTIVE or
		// ONHOLD calls. applyMute hands a mute chosen earlier to the new plugin leg.
		state = State.ACTIVE;
		connected = SystemClock.elapsedRealtime();
		applyMute();
		if (joinOnConnect != null) attachToConference(joinOnConnect);
		Core.broadcastCallStateChanged(callLeg);
	}

	private void ended(String errorCode)
	{
		if (state == State.ENDED) return;
		// Repeated calls return early. wasMixed is captured before the state changes, so the mix
		// is rebuilt without this leg.
		boolean wasMixed = state == State.MIXED;
		quietRinger(this);
		finalErrorCode = errorCode;
		ended = SystemClock.elapsedRealtime();
		state = State.ENDED;
		try
		{
			if (Plugin.hasLeg(callLeg)) Plugin.destroyLeg(callLeg);
		}
		catch (PluginException err)
		{
			DebugLog.err("cannot destroy the leg " + callLeg, err);
		}
		if (wasMixed) updateMixing();
		// The duration is read after ended is set, so it is final. missed is true for an incoming
		// call that never connected.
		CallHistory.addRecord(new CGPCallRecord(peer, getDisplayName(), incoming, incoming && connected == 0, created, getCallDurationTime()));
		Core.broadcastCallEnded(callLeg);
	}

	private void applyMute()
	{
		try
		{
			// Without a plugin leg nothing is applied; connected() applies the flags once the leg
			// exists.
			if (Plugin.hasLeg(callLeg)) Plugin.setMute(callLeg, muted || conferenceMuted);
		}
		catch (PluginException err)
		{
			Core.broadcastError(R.string.callMediaFailed, err);
		}
	}

	private void setHeld(boolean hold)
	{
		try
		{
			Plugin.setHold(callLeg, hold);
			// The state changes only after the plugin accepted. callUpdate then carries the new
			// local SDP.
			state = hold ? State.ONHOLD : State.ACTIVE;
			send(request("callUpdate", true));
		}
		catch (PluginException err)
		{
			Core.broadcastError(R.string.callMediaFailed, err);
		}
	}

	/** Puts the active calls but theCall on hold. */
	private static void holdOthers(Call theCall)
	{
		// Only ACTIVE calls are held; MIXED conference members keep playing.
		for (Call c : calls.values())
			if (c != theCall && c.state == State.ACTIVE)
			{
				c.setHeld(true);
				Core.broadcastCallStateChanged(c.callLeg);
			}
	}

	private void joinMix()
	{
		// A held call is resumed so it can become MIXED. If resuming fails it stays ONHOLD and
		// unmixed; DIALING and INCOMING calls stay as they are.
		if (state == State.ONHOLD) setHeld(false);
		if (state == State.ACTIVE) state = State.MIXED;
		Core.broadcastCallStateChanged(callLeg);
	}

	private static String anyMixedLeg()
	{
		for (Call c : calls.values())
			if (c.state == State.MIXED) return c.callLeg;
		return null;
	}

	/** Mixes the MIXED calls; a single one left is no conference and becomes active. */
	private static void updateMixing()
	{
		List<String> legs = new ArrayList<String>();
		for (Call c : calls.values())
			if (c.state == State.MIXED) legs.add(c.callLeg);
		// A lone MIXED call returns to ACTIVE and leaves the list, so the plugin gets an empty
		// mix. For example, with out1 and out2 MIXED and out2 ended, out1 becomes ACTIVE and
		// conferenceStart is reset to 0.
		if (legs.size() == 1)
		{
			Call last = calls.get(legs.remove(0));
			last.state = State.ACTIVE;
			last.conferenceMuted = false;
			last.applyMute();
			Core.broadcastCallStateChanged(last.callLeg);
		}
		// The start time is set on the first update that leaves two or more mixed legs, and kept
		// until none remain.
		if (legs.isEmpty())
			conferenceStart = 0;
		else if (conferenceStart == 0)
			conferenceStart = SystemClock.elapsedRealtime();
		try
		{
			Plugin.setMixing(legs.toArray(new String[0]));
		}
		catch (PluginException err)
		{
			Core.broadcastError(R.string.callMediaFailed, err);
		}
	}
}
