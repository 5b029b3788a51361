/*
 * Holds one immutable track record: title and description for display, the path to play or
 * download, and a track type. AudioService creates some with a null description and type.
 */
package com.elvovex.best_anime_music_offline;

/**
 * One track of a playlist: what the screens show and the path (a URL or a file) that is played or
 * downloaded.
 */
public class AudioItem {
    public final String title;
    public final String description;
    public final String path;
    public final String trackType;

    public AudioItem(String title, String description, String path, String trackType) {
        this.title = title;
        this.description = description;
        this.path = path;
        this.trackType = trackType;
    }
}
