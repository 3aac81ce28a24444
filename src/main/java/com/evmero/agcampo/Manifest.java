/*
 * Holds the cloud-to-device messaging permission name as a string constant.
 */
package com.evmero.agcampo;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.evmero.agcampofree.permission.C2D_MESSAGE";
    }
}
