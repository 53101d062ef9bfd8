/*
 * Holds a permission name as a string constant for code that references it.
 */
package com.dalrodex.publishingkit;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.mirenix.dyl.permission.C2D_MESSAGE";
    }
}
