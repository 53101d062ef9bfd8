/*
 * Builds one analytics event as JSON text through chained with* calls, each storing one value
 * under a key from PayloadKey; build stamps the current time and returns the text. A JSONException
 * from a put is dropped, so a rejected value only leaves its key absent. The length checks on
 * currency, name and ad network throw IllegalArgumentException to the caller.
 */
package com.dalrito.sdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

class EventBuilder {
	
	/**
	 * One JSONObject per builder; calling the same with* method twice overwrites the earlier
	 * value.
	 */
	private JSONObject json = new JSONObject();

	EventBuilder withFloat(float number) {
		try {
			// The float is widened to double; JSONObject rejects NaN or infinity, so such an
			// amount is silently left out.
			json.put(PayloadKey.VALUE_FLOAT.key, number);
		} catch (JSONException e) {
		}
		
		return this;
	}
		
	EventBuilder withLong(long number) {
		try {
			json.put(PayloadKey.VALUE_LONG.key, number);
		} catch (JSONException e) {
		}
		
		return this;
	}
	
	/**
	 * Adds the package's first install time, only on API level 9 or later; an unknown package name
	 * leaves the key out.
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	EventBuilder withInstallTime(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			try {
				final PackageManager packageManager = context.getPackageManager();
				final PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
				final long installTime = packageInfo.firstInstallTime;
				json.put(PayloadKey.INSTALL_TIME.key, installTime);
			} catch (JSONException e) {
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
		
		return this;
	}

	EventBuilder withAdAction(AdAction action) {
		try {
			json.put(PayloadKey.AD_ACTION.key, action.value);
		} catch (JSONException e) {
		}
		
		return this;
	}
	
	EventBuilder withAdFormat(AdFormat format) {
		try {
			json.put(PayloadKey.AD_FORMAT.key, format.value);
		} catch (JSONException e) {
		}
		
		return this;
	}
	
	/**
	 * Stores the class's code field, not its enum name.
	 */
	EventBuilder withEventClass(EventClass eventClass) {
		try {
			json.put(PayloadKey.EVENT_CLASS.key, eventClass.code);
		} catch (JSONException e) {
		}

		return this;
	}
	
	/**
	 * A null gender is skipped; otherwise it is stored as a one-character string.
	 */
	EventBuilder withGender(Character gender) {
		if (gender != null)
			try {
				json.put(PayloadKey.GENDER.key, Character.toString(gender));
			} catch (JSONException e) {
			}
		
		return this;
	}

	/**
	 * A null age leaves the key out.
	 */
	EventBuilder withAge(Integer age) {
		if (age != null)
			try {
				json.put(PayloadKey.AGE.key, age);
			} catch (JSONException e) {
			}
		
		return this;
	}

	/**
	 * Only the length is checked, so any three characters pass, and null throws
	 * NullPointerException.
	 */
	EventBuilder withCurrency(String currencyCode) {
		if (currencyCode.length() != 3)
			throw new IllegalArgumentException("Currency code should consist of 3 characters");
		
		try {
			json.put(PayloadKey.CURRENCY_CODE.key, currencyCode);
		} catch (JSONException e) {
		}
		
		return this;
	}

	/**
	 * false is never written, so the key is present only for true.
	 */
	EventBuilder withBaseline(boolean baseline) {
		if (baseline)
			try {
				json.put(PayloadKey.BASELINE.key, baseline);
			} catch (JSONException e) {
			}
		
		return this;
	}

	/**
	 * Each call overwrites the timestamp with the current time in milliseconds, so building twice
	 * gives two different stamps with the same other fields.
	 */
	String build() {
		try {
			json.put(PayloadKey.TIMESTAMP.key, System.currentTimeMillis());
		} catch (JSONException e) {
		}
		
		return json.toString();
	}
	
	/**
	 * Same as withInstallTime, but stores the last update time.
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	EventBuilder withUpdateTime(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			try {
				final PackageManager packageManager = context.getPackageManager();
				final PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
				final long updateTime = packageInfo.lastUpdateTime;
				json.put(PayloadKey.UPDATE_TIME.key, updateTime);
			} catch (JSONException e) {
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
		
		return this;
	}
	
	EventBuilder withName(String name) {
		// Exactly 128 characters are accepted; 129 throw.
		if (name.length() > 128)
			throw new IllegalArgumentException("Name is limited to 128 characters");
		
		try {
			json.put(PayloadKey.NAME.key, name);
		} catch (JSONException e) {
		}
		
		return this;
	}

	EventBuilder withAdNetwork(String adNetwork) {
		// Up to 32 characters are allowed; longer names throw before anything is stored.
		if (adNetwork.length() > 32)
			throw new IllegalArgumentException("Ad network name is limited to 32 characters");
		
		try {
			json.put(PayloadKey.AD_NETWORK.key, adNetwork);
		} catch (JSONException e) {
		}
		
		return this;
	}

	/**
	 * No length or null check is made here.
	 */
	EventBuilder withReferral(String referral) {
		try {
			json.put(PayloadKey.REF_STRING.key, referral);
		} catch (JSONException e) {
		}
		
		return this;
	}
	
}
