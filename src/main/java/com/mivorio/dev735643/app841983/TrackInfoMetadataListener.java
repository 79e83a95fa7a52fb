/*
 * Handles the metadata for a track info request by filling the Audio374188 track info fields from
 * the AudioItem and the metadata's artist, album and year. It then refreshes the view, clears the
 * fetch and shows dialog 2.
 */
package com.mivorio.dev735643.app841983;

final class TrackInfoMetadataListener implements MetadataListener {
    
    final AudioItem item;
    final Audio374188 audio;
    
    TrackInfoMetadataListener(Audio374188 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onMetadata(TrackMetadata metadata) {
        audio.removeDialog(3);

        Audio374188.resetTrackInfoScroll(audio);

        audio.trackInfoTitle = item.title;
        
        // Null metadata sets artist, album and year to empty strings, not null.
        if (metadata != null) {
            audio.trackInfoArtist = metadata.getArtist();
            audio.trackInfoAlbum = metadata.getAlbum();
            audio.trackInfoYear = metadata.getYear();
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";

        audio.trackInfoDescription = item.description;
        Audio374188.refreshTrackInfoView(audio);
        audio.showingTrackInfo = true;
        Audio374188.clearTrackInfoFetch(audio);
        audio.showDialog(2);
    }
}
