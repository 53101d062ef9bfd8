/*
 * Maps an AdMob load error code to a CacheFailureReason: internal error to 2, network error to 4,
 * no fill to 1, and any other code, including unknown ones, to 0.
 */
package com.dalrodex.ads.adapters;

import com.google.android.gms.ads.AdRequest;
import com.dalrodex.ads.CacheFailureReason;

/**
 * Translates error codes from AdMob ads provider to regular Dalrodex error codes
 */
public final class AdMobErrorTranslator {
    public static CacheFailureReason translateErrorCode(int admobCode) {
        int code;
        switch (admobCode) {
            case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                code = 2;
                break;

            case AdRequest.ERROR_CODE_NETWORK_ERROR:
                code = 4;
                break;

            case AdRequest.ERROR_CODE_NO_FILL:
                code = 1;
                break;

            default:
                code = 0;
        }
        return new CacheFailureReason(code);
    }
}
