package com.calvaro.exo.love.shot;

/**
 * One audio file of the cache, keyed in its AudioCacheMap by the source URI.
 */
public class CacheItem
{
    public enum ItemStatus
    {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public ItemStatus status = ItemStatus.READY;
    public int progress;
    public int progress2;
    public boolean cached;
    public String filePath = "";

    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
