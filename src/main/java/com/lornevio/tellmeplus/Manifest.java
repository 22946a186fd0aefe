/*
 * Holds the app's custom permission name as a string constant.
 */
package com.lornevio.tellmeplus;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.lornevio.tellmeplus.permission.C2D_MESSAGE";
    }
}
