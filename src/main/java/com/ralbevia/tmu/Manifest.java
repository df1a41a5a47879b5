/*
 * Holds the app's custom C2D_MESSAGE permission name as a constant for use in code.
 */
package com.ralbevia.tmu;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.ralbevia.tmu.permission.C2D_MESSAGE";
    }
}
