package com.dalnono.pronto.android.svc;

import com.dalnono.pronto.android.model.CGPContact;

import java.util.List;

/** One call leg (outgoing or incoming), the conference of mixed legs, the ringer and the speaker. */
public class Call
{
	public enum State { DIALING, INCOMING, ACTIVE, ONHOLD, MIXED, ENDED }

	public static void init() { throw new UnsupportedOperationException("issue 3"); }
	public static void initSession() { throw new UnsupportedOperationException("issue 3"); }
	public static void cleanup() { throw new UnsupportedOperationException("issue 3"); }

	public static Call startOutgoing(String peer, String joinCallLeg) { throw new UnsupportedOperationException("issue 8"); }
	public static Call getById(String callLeg) { throw new UnsupportedOperationException("issue 8"); }
	public static Call findActive() { throw new UnsupportedOperationException("issue 8"); }
	public static Call findOtherCall(Call exceptCall) { throw new UnsupportedOperationException("issue 8"); }
	public static List<String> listAllCallIds(String exceptCallLeg, String conferenceCallID) { throw new UnsupportedOperationException("issue 8"); }
	public static boolean isConferenceActive() { throw new UnsupportedOperationException("issue 8"); }
	public static long getConferenceTime() { throw new UnsupportedOperationException("issue 8"); }
	public static void disconnectAllAttached() { throw new UnsupportedOperationException("issue 8"); }
	public static boolean getAudioLoud() { throw new UnsupportedOperationException("issue 8"); }
	public static void setAudioLoud(boolean loud) { throw new UnsupportedOperationException("issue 8"); }
	public static void startRinger(Call theCall) { throw new UnsupportedOperationException("issue 8"); }
	public static void quietRinger(Call theCall) { throw new UnsupportedOperationException("issue 8"); }

	public String getCallLeg() { throw new UnsupportedOperationException("issue 8"); }
	public State getState() { throw new UnsupportedOperationException("issue 8"); }
	public String getPeerAddress() { throw new UnsupportedOperationException("issue 8"); }
	public int getPeerAddressTypeResId() { throw new UnsupportedOperationException("issue 8"); }
	public CGPContact getPeerContact() { throw new UnsupportedOperationException("issue 8"); }
	public String getDisplayName() { throw new UnsupportedOperationException("issue 8"); }
	public long getCallDurationTime() { throw new UnsupportedOperationException("issue 8"); }
	public boolean getActivelyClosed() { throw new UnsupportedOperationException("issue 8"); }
	public String getFilteredFinalErrorCode() { throw new UnsupportedOperationException("issue 8"); }
	public void acceptIncoming(String mode) { throw new UnsupportedOperationException("issue 8"); }
	public void rejectIncomingAndKill(int errorCode) { throw new UnsupportedOperationException("issue 8"); }
	public void redirect(String address) { throw new UnsupportedOperationException("issue 8"); }
	public void disconnect(String reason) { throw new UnsupportedOperationException("issue 8"); }
	public void holdResume(boolean resume) { throw new UnsupportedOperationException("issue 8"); }
	public boolean isMuted() { throw new UnsupportedOperationException("issue 8"); }
	public void setMuted(boolean muted) { throw new UnsupportedOperationException("issue 8"); }
	public void attachToConference(String otherCallLeg) { throw new UnsupportedOperationException("issue 8"); }
	public void detachFromConference(boolean resume) { throw new UnsupportedOperationException("issue 8"); }
	public boolean isConferenceMuted() { throw new UnsupportedOperationException("issue 8"); }
	public void setConferenceMuted(boolean muted) { throw new UnsupportedOperationException("issue 8"); }
	public void transferCalls(Call otherCall) { throw new UnsupportedOperationException("issue 8"); }
	public void transferToGSM() { throw new UnsupportedOperationException("issue 8"); }
	public void sendDTMF(boolean bySignal, int code) { throw new UnsupportedOperationException("issue 8"); }
	public String getDTMFSetSent() { throw new UnsupportedOperationException("issue 8"); }
	public void setDTMFSetSent(String digits) { throw new UnsupportedOperationException("issue 8"); }
}
