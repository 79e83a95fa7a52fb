/*
 * Always answers STREAM for the podcast screens, whatever context is passed.
 */
package com.mivorio.dev735643.app841983;

import android.content.Context;

/**
 * Player settings of the podcast screens: their tracks are played as streams.
 */
public class PodcastPreferences {
    static StreamType getStreamType(Context context) {
        return StreamType.STREAM;
    }
}
