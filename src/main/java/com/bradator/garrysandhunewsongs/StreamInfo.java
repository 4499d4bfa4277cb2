/*
 * Holds the result of a track-info lookup; every field starts as "" or 0, so a fresh instance
 * reads as "unknown" until a lookup fills it.
 */
package com.bradator.garrysandhunewsongs;

/**
 * What a track-info lookup found: a SHOUTcast server's status (live streams) or a file's tags
 * (assets and remote files). Strings are "" when unknown, numbers 0. empty() is the shared
 * "nothing found" instance; the screens compare it by reference.
 */
final class StreamInfo {
    /**
     * The one instance empty() returns, created once with all defaults.
     */
    private static final StreamInfo EMPTY = new StreamInfo();

    // SHOUTcast v1 status (7.html)
    String serverTitle = "";
    int serverStatus;   // 0 = offline
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;

    // File tags
    String artist = "";
    String album = "";
    String year = "";
    String genre = "";

    static StreamInfo empty() {
        return EMPTY;
    }

    String getServerTitle() {
        // The field is package-private and assignable, so null is turned into "" here.
        return serverTitle != null ? serverTitle : "";
    }
}
