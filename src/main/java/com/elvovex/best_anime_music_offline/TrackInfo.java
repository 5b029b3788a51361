/*
 * Holds a track's five text tags and reads them from a media file through the platform's metadata
 * retriever. Tags the file lacks become empty strings, and a file with no tags at all gives null.
 */
package com.elvovex.best_anime_music_offline;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tags read from a track's file. A tag the file lacks is "".
 */
public class TrackInfo {
    public final String title;
    public final String artist;
    public final String album;
    public final String genre;
    /**
     * Kept as the text the retriever returns, not parsed as a number.
     */
    public final String year;

    public TrackInfo(String title, String artist, String album, String genre, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.genre = genre;
        this.year = year;
    }

    /**
     * Reads the tags of the file at path; null when it has none of them. Slow, so not on the main
     * thread. A file that cannot be read throws (IllegalArgumentException or RuntimeException from
     * the retriever).
     */
    static TrackInfo read(String path) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            // Null only when all five tags are missing; a single tag is enough for an object, e.g.
            // a file with just a title gives that title and four empty strings.
            if (title == null && artist == null && album == null && genre == null && year == null) {
                return null;
            }
            return new TrackInfo(orEmpty(title), orEmpty(artist), orEmpty(album), orEmpty(genre), orEmpty(year));
        } finally {
            // Runs even when setDataSource or an extraction throws, so the retriever is released
            // on every path.
            retriever.release();
        }
    }

    /**
     * Turns a tag the retriever did not return into "", so callers never see null in a field.
     */
    private static String orEmpty(String tag) {
        return tag == null ? "" : tag;
    }
}
