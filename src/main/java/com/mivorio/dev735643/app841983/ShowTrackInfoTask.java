/*
 * Runnable that fills the track info fields of the Audio374188 from the AudioItem alone and leaves
 * artist, album, year and shoutcast empty. It then removes dialog 3, refreshes the view, sets
 * showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev735643.app841983;

final class ShowTrackInfoTask implements Runnable {
    
    final Audio374188 audio;
    final AudioItem item;
    
    ShowTrackInfoTask(Audio374188 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        audio.removeDialog(3);

        Audio374188.resetTrackInfoScroll(audio);
        Audio374188.clearTrackInfoFetch(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio374188.refreshTrackInfoView(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
