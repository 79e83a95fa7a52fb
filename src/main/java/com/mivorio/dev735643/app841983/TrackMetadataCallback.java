/*
 * Fetch callback that passes the metadata and the AudioItem to the Audio374188's showTrackInfo,
 * and records the failing URL in lastBadUrl for some error codes.
 */
package com.mivorio.dev735643.app841983;

final class TrackMetadataCallback implements MetadataFetchTask.Callback {
    
    final Audio374188 audio;
    final AudioItem item;
    
    TrackMetadataCallback(Audio374188 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final
    void onTrackMetadata(TrackMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final
    void onFetchError(String url, int errorCode) {
        // only error codes -3 and -1 mark the stream URL as bad
        if (errorCode != -3 && errorCode != -1) {
            return;
        }
        audio.lastBadUrl = url;
    }
}
