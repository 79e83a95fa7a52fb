/*
 * Holds either file tags or a live stream's server figures in one mutable object. The stream
 * fields are public or package-level and are filled directly, while tags are set through Builder.
 * Builder writes into a single instance and build returns that same instance, so setter calls made
 * after build still change the built object.
 */
package com.mivorio.dev735643.app841983;

/**
 * Tags read from a track (title, artist, album, year), or the status of a live stream's server
 * (online flag, listener counts, bitrate and the stream name, which is the song now playing).
 */
public final class TrackMetadata {
  /**
   * Built with no setter called, so every tag is null and every counter is 0.
   */
  private static final TrackMetadata EMPTY = new Builder().build();

  public int online;
  public int currentListeners;
  public int uniqueListeners;
  public int peakListeners;
  public int maxListeners;
  public int bitrate;
  String streamName = "";
  private String title;
  private String artist;
  private String album;
  private String year;
  private String duration;
  private String genre;

  /** The one shared "nothing found" result; callers compare with it by reference. */
  public static TrackMetadata empty() {
    return EMPTY;
  }

  public String getStreamName() {
    return streamName;
  }

  public String getTitle() {
    return title;
  }

  public String getArtist() {
    return artist;
  }

  public String getAlbum() {
    return album;
  }

  public String getYear() {
    return year;
  }

  public static final class Builder {
    /**
     * The one instance every setter writes into and build hands out.
     */
    private final TrackMetadata metadata = new TrackMetadata();

    public Builder setTitle(final String title) {
      metadata.title = title;
      return this;
    }

    public Builder setArtist(final String artist) {
      metadata.artist = artist;
      return this;
    }

    public Builder setAlbum(final String album) {
      metadata.album = album;
      return this;
    }

    public Builder setYear(final String year) {
      metadata.year = year;
      return this;
    }

    public Builder setDuration(final String duration) {
      metadata.duration = duration;
      return this;
    }

    public Builder setGenre(final String genre) {
      metadata.genre = genre;
      return this;
    }

    public TrackMetadata build() {
      return metadata;
    }
  }
}
