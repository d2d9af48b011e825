/*
 * Holds a single permission-name constant for C2D messaging in a nested permission class.
 */
package com.renrezo.qeepo;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.popularworld.popmessenger.permission.C2D_MESSAGE";
    }
}
