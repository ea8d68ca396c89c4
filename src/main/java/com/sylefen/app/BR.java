/*
 * Declares one public class holding a single static final int constant, zero.
 */
package com.sylefen.app;

public class BR {
    public static final int _all = 0;
}
