/*
 * Static checks that throw InvalidData with the matching error id when an IMSI, id or URL is
 * missing or malformed.
 */
package com.dalrodex.utils.tools;

import android.util.Patterns;

import com.dalrodex.utils.http.rest.exception.InvalidData;

/**
 * Utility class for common user-defined data validation actions
 * 
 */
public final class Validator {
	
	private Validator() {}
	
	public static void validateIMSI(final CharSequence aIMSI) {
		// Null and empty both count as missing; whitespace-only input passes.
		if (aIMSI == null || aIMSI.length() == 0) {
			throw InvalidData.createError(InvalidData.ERROR_IMSI);
		}
	}
	
	public static void validateId(final CharSequence aParnerId) {
		if (aParnerId == null || aParnerId.length() == 0) {
			throw InvalidData.createError(InvalidData.ERROR_ID);
		}
	}
	
	public static void validateURL(final CharSequence aURL) {
		// matches() requires the whole sequence to fit the pattern, not just a substring of it.
		if (!Patterns.WEB_URL.matcher(aURL).matches()) {
			throw InvalidData.createError(InvalidData.ERROR_URL);
		}
	}
}
