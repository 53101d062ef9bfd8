/*
 * Turns app, ad and custom events into JSON payloads with EventBuilder and hands each one to
 * SdkBootReceiver.sendEventData in a Bundle. The payload travels under the "ED" key, the same
 * extra SdkService.onStartCommand checks to route an intent to its worker's handleEvent. The
 * EventType ordinal travels under "EDB". Validation errors from the builder surface as
 * IllegalArgumentException before anything is dispatched.
 */
package com.dalrito.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.dalrito.sdk.referral.ReferralTracker;
import com.dalrito.sdk.referral.ReferrerStore;
import com.dalrito.sdk.storage.Logger;

public class EventTracker {
	
	private Context context = null;

	EventTracker(Context context) {
		this.context = context;
	}

	/**
	 * Sends the enum's ordinal, so reordering EventType changes the number the receiver sees.
	 */
	private void dispatch(EventType type, String payload) {
		Bundle intentExtras = new Bundle();
		intentExtras.putInt("EDB", type.ordinal());
		intentExtras.putString("ED", payload);
		SdkBootReceiver.sendEventData(context, intentExtras);
	}

	/**
	 * Sends the first-install event once, guarded by the "fic" flag in the "fip" preferences. The
	 * event is dispatched before the flag is committed, so a failed commit throws
	 * SchedulingException and the next call sends the event again.
	 */
	void trackFirstInstall() throws SchedulingException {
		SharedPreferences sharedPreferences  = context.getSharedPreferences("fip", Context.MODE_PRIVATE);
		if (!sharedPreferences.getBoolean("fic", false)) {
			// First install of SDK
			String payload = new EventBuilder()
			.withEventClass(EventClass.FIRST_INSTALLATION)
			.withInstallTime(context)
			.withUpdateTime(context)
			.build();
			Logger.debug(316, 311, payload);
			dispatch(EventType.INSTALLS, payload);
			
			// Ensure not repeated
			if (!sharedPreferences.edit().putBoolean("fic", true).commit())
				throw new SchedulingException();
		}
	}
	
	/**
	 * Dispatches the referral event first, then stores and tracks the raw referral string.
	 */
	void trackReferral(String extra) {
		String payload = new EventBuilder()
		.withEventClass(EventClass.REFERRAL)
		.withReferral(extra)
		.build();
		Logger.debug(316, 311, payload);
		dispatch(EventType.INSTALLS, payload);
		
		ReferrerStore.store(extra);
		ReferralTracker.track(extra);
	}
	
	/**
	 * A null age or gender and a false baseline are left out of the payload.
	 */
	void trackAd(String adNetwork, AdFormat adFormat, AdAction adAction, boolean baseline, Integer age, Character gender) {
		String payload = new EventBuilder().withEventClass(EventClass.AD).withAdNetwork(adNetwork).withAdFormat(adFormat).withAdAction(adAction).withBaseline(baseline).withAge(age).withGender(gender).build();
		dispatch(EventType.EVENTS, payload);
	}
	
	public void sendAdEvent(String adNetwork, AdFormat adFormat, AdAction adAction) {
		trackAd(adNetwork, adFormat, adAction, false, null, null);
	}
	
	public void sendEvent(String name) {
		String payload = new EventBuilder().withEventClass(EventClass.BINARY).withName(name).build();
		dispatch(EventType.EVENTS, payload);
	}
	
	/**
	 * The value goes under the long key, with the ACCUMULATED class.
	 */
	public void sendEvent(String name, long value) {
		String payload = new EventBuilder().withEventClass(EventClass.ACCUMULATED).withName(name).withLong(value).build();
		dispatch(EventType.EVENTS, payload);
	}
	
	/**
	 * A currency code that is not three characters long throws before the amount or name is added.
	 */
	public void sendRevenueEvent(String currencyCode, float amount, String name) {
		String payload = new EventBuilder().withEventClass(EventClass.TRANSACTION).withCurrency(currencyCode).withFloat(amount).withName(name).build();
		dispatch(EventType.EVENTS, payload);
	}

	public void sendSocialEvent(String name) {
		String payload = new EventBuilder().withEventClass(EventClass.SOCIAL).withName(name).build();
		dispatch(EventType.EVENTS, payload);
	}

}
