/*
 * Declares a single method, onMetadata, which receives each TrackMetadata.
 */
package com.mivorio.dev735643.app841983;

/** Receives a track's tags on the main thread. */
public interface MetadataListener {
  void onMetadata(TrackMetadata metadata);
}
