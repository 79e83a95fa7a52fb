/*
 * Classifies how a track is reached; isLive counts only STREAM as a live source.
 */
package com.mivorio.dev735643.app841983;

/**
 * How a track is reached. The track-types arrays hold the lowercase names; a FEED is a podcast
 * feed that PlaylistBuilder.addTracks expands into FILE items.
 */
public enum StreamType {
    ASSET, FILE, STREAM, FEED;

    public boolean isLive() {
        return this == STREAM;
    }
}
