/*
 * Fetches the voicemail count with a mailboxList request filtered to the VoiceMail mailbox; the
 * data callback stores it and the completion callback broadcasts it on success.
 */
package com.dalnono.pronto.android.svc;

import android.text.TextUtils;

import org.w3c.dom.Element;

/** The account's voicemail count, read at login from the VoiceMail mailbox (mailboxList). */
public class VoiceMail
{
	private static int theCount = 0;

	public static void init() {
		Element xmlRequest = Core.createXIMSSXML("mailboxList");
		xmlRequest.setAttribute("filter", "VoiceMail");
		Core.sendXIMSSRequest(xmlRequest, VoiceMail.class, "onMailboxData", "onMailboxCompleted", true);
	}

	/** <mailbox mailbox="VoiceMail" MESSAGES="n"/> */
	public static void onMailboxData(Element xmlData, Element xmlRequest) {
		String count = xmlData.getAttribute("MESSAGES");
		// An absent or empty MESSAGES attribute counts as 0.
		theCount = TextUtils.isEmpty(count) ? 0 : Integer.parseInt(count);
	}

	public static void onMailboxCompleted(String errorCode, Element xmlRequest) {
		Core.onXIMSSCompleted(errorCode, xmlRequest);
		// On error nothing is broadcast and the stored count stays as it was.
		if (errorCode == null) {
			Core.broadcastVoiceMailUpdated(theCount);
		}
	}

	public static void closeFolder() {
		theCount = 0;
	}
}
