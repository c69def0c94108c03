/*
 * Holds a single permission name as a string constant for code to reference.
 */
package com.jalvador.smartcall;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "be.mt.cherry.permission.C2D_MESSAGE";
    }
}
