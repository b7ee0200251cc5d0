/*
 * Holds only a native handle number; nothing here creates or frees it.
 */
package com.briviLio.lxFilter;

/**
 * A picture filter that lxEglView applies; lxCntx is its native handle (0 until one is made).
 */
public class lxFilter {

    public long lxCntx = 0;
}
