/*
 * Shared constants: a negative right margin and build string for one device model, preference key
 * strings, and a tutorial key whose completed flag appends a suffix.
 */
package com.dalrodex.utils;

public class Constants {
	public static final int OPTIMUS_ONE_RIGHT_MARGIN = -35;

	public static final String OPTIMUS_ONE_BUILD = "LG-P500";

	public static final String PREFERENCES_LOCAL_PURCHASE_INDICATOR = "localPurchaseIndicator";

	public static final String PLAN_PURCHASED = "purchasedSuccessfuly";

	public static final String TUTORIAL_STORE = "norrolio.gameconsole.tutorial";

	public static final String TUTORIAL_STORE_COMPLETED = TUTORIAL_STORE + ".shown";

}
