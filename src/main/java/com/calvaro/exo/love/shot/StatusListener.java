/*
 * Receives a cache item's key and its new status after each change.
 */
package com.calvaro.exo.love.shot;

public interface StatusListener
{
    void onStatusChanged(String file, CacheItem.ItemStatus status);
}
