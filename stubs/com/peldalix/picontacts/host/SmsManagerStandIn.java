package com.peldalix.picontacts.host;

import android.app.Activity;
import android.app.PendingIntent;
import android.os.Handler;
import android.os.Looper;
import android.telephony.SmsManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the phone's SMS radio: a Robolectric shadow of SmsManager (whose own divideMessage
 * throws "Sms is not supported" here). It splits a text into parts of 160 characters (153 each
 * when it needs more than one), records every part sent to every number, and, as a radio does
 * later on, fires each part's sent and delivered PendingIntent with RESULT_OK from the main
 * looper.
 */
@Implements(SmsManager.class)
public class SmsManagerStandIn extends ShadowSmsManager {

	/** Every message sent, as "number: text", one entry per part. */
	public static final List<String> sentMessages = Collections.synchronizedList(new ArrayList<String>());

	@Implementation
	protected ArrayList<String> divideMessage(String text) {
		ArrayList<String> parts = new ArrayList<String>();
		int partLength = text.length() <= 160 ? 160 : 153;
		for (int start = 0; start < text.length(); start += partLength) {
			parts.add(text.substring(start, Math.min(text.length(), start + partLength)));
		}
		if (parts.isEmpty()) {
			parts.add("");
		}
		return parts;
	}

	@Implementation
	@Override
	protected void sendTextMessage(String destinationAddress, String scAddress, String text, PendingIntent sentIntent,
			PendingIntent deliveryIntent) {
		send(destinationAddress, text, sentIntent, deliveryIntent);
	}

	@Implementation
	@Override
	protected void sendMultipartTextMessage(String destinationAddress, String scAddress, ArrayList<String> parts,
			ArrayList<PendingIntent> sentIntents, ArrayList<PendingIntent> deliveryIntents) {
		for (int i = 0; i < parts.size(); i++) {
			send(destinationAddress, parts.get(i), sentIntents == null ? null : sentIntents.get(i),
					deliveryIntents == null ? null : deliveryIntents.get(i));
		}
	}

	private void send(String destinationAddress, String text, final PendingIntent sentIntent, final PendingIntent deliveryIntent) {
		sentMessages.add(destinationAddress + ": " + text);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				fire(sentIntent);
				fire(deliveryIntent);
			}
		});
	}

	private static void fire(PendingIntent intent) {
		if (intent != null) {
			try {
				intent.send(RuntimeEnvironment.getApplication(), Activity.RESULT_OK, null);
			} catch (PendingIntent.CanceledException e) {
				// as on a phone, a result for an intent that was cancelled meanwhile is dropped
			}
		}
	}
}
