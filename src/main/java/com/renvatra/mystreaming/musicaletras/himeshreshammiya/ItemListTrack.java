/*
 * Holds one track's id, name, URL and lyrics as immutable strings; it is Serializable so a list of
 * them can travel in an Intent extra to PlayerService.
 */
package com.renvatra.mystreaming.musicaletras.himeshreshammiya;

import java.io.Serializable;

/**
 * One track of the list that PlayerService is started with (its "SONGS" extra).
 */
public class ItemListTrack implements Serializable {
    private final String trackId;
    private final String trackName;
    private final String trackUrl;
    private final String trackLyrics;

    /**
     * No argument is checked, so any field may be null and the getters hand it back unchanged.
     */
    public ItemListTrack(String trackId, String trackName, String trackUrl, String trackLyrics) {
        this.trackId = trackId;
        this.trackName = trackName;
        this.trackUrl = trackUrl;
        this.trackLyrics = trackLyrics;
    }

    public String getTrackId() {
        return trackId;
    }

    public String getTrackName() {
        return trackName;
    }

    public String getTrackUrl() {
        return trackUrl;
    }

    public String getTrackLyrics() {
        return trackLyrics;
    }
}
