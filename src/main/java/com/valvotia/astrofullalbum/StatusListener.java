/*
 * Callback that receives a cached item's URI with each new cache state.
 */
package com.valvotia.astrofullalbum;

/** Told of every status change of a cached item. */
public interface StatusListener {
    void onStatusChanged(String uri, CacheItem.CacheState status);
}
