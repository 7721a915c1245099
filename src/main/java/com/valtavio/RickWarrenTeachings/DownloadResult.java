/*
 * Carries a live stream's listener counts, bitrate and current title; empty() returns one shared
 * all-zero instance, so callers must not change its public fields.
 */
package com.valtavio.RickWarrenTeachings;

/**
 * A live stream's status: listeners, bitrate and the song now playing.
 */
public class DownloadResult {

    private static final DownloadResult EMPTY = new DownloadResult(0, 0, 0, 0, 0, 0, "");

    public int onlineStatus;
    public int currentListeners;
    public int totalListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private final String nowPlaying;

    public DownloadResult(int onlineStatus, int current, int total, int peak, int max, int bitrate, String nowPlaying) {
        this.onlineStatus = onlineStatus;
        this.currentListeners = current;
        this.totalListeners = total;
        this.peakListeners = peak;
        this.maxListeners = max;
        this.bitrate = bitrate;
        // A null title is stored as "", so getNowPlaying never returns null.
        this.nowPlaying = (nowPlaying != null) ? nowPlaying : "";
    }

    String getNowPlaying() {
        return nowPlaying;
    }

    static DownloadResult empty() {
        return EMPTY;
    }
}
