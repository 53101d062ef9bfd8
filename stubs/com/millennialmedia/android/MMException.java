/*
 * Stand-in for the Millennial Media SDK's com.millennialmedia.android.MMException: a failed request
 * or display, with its error code.
 */
package com.millennialmedia.android;

public class MMException extends Exception {
    private final int mCode;

    MMException(int code) {
        super("Millennial Media error " + code);
        mCode = code;
    }

    public int getCode() {
        return mCode;
    }
}
