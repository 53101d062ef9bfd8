/*
 * Holds the fully qualified name string of one custom permission.
 */
package com.dalrodex.utils;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.dalrodex.utils.permission.C2D_MESSAGE";
    }
}
