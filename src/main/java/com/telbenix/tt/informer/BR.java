/*
 * Holds one binding id, _all, with the value zero.
 */
package com.telbenix.tt.informer;

public class BR {
    public static final int _all = 0;
}
