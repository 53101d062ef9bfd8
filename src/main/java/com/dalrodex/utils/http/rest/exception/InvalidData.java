/*
 * Validation exception that carries a numeric error id, stored as its message text and parsed back
 * when read.
 */
package com.dalrodex.utils.http.rest.exception;

public class InvalidData extends IllegalArgumentException {

    private static final long serialVersionUID = 359320191026619860L;

    public static final int   ERROR_URL        = 10;
    public static final int   ERROR_ID         = 20;
    public static final int   ERROR_IMSI       = 30;

    public InvalidData(final int aErrorId) {

        super(Integer.toString(aErrorId), null);
    }

    public static final InvalidData createError(final int aErrorId) {

        return new InvalidData(aErrorId);
    }

    public final int getErrorId() {

        // Parses the message set by the constructor; for example, ERROR_IMSI gives the message
        // "30", which returns 30.
        return Integer.parseInt(getMessage());
    }
}
