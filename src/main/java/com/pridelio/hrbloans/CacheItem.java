package com.pridelio.hrbloans;

/**
 * One cached download.
 */
public class CacheItem {
    public enum CacheState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String path = "";
    public CacheState state = CacheState.READY;
    public int progress;
    public boolean downloaded;

    /** The item of an untracked key. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
