/*
 * Holds a playlist's tracks and settings, converts it to and from JSON by reflection over its own
 * fields, and provides a file loader and saver plus an expander that builds a new version with
 * added tracks. settings() lists every non-static field except tracks, and toJson, fromJson and
 * build all walk that list. A new field is therefore saved, read and copied with no other change,
 * as long as its type is String, String[], int, long or boolean. Tracks are stored separately, as
 * an array of objects with title, description, path and trackType.
 */
package com.elvovex.best_anime_music_offline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of tracks with the settings the playlist managers carry from one version of a
 * playlist to the next. {@link PlaylistLoader} keeps it in a file of the app's private files and
 * {@link PlaylistExpander} builds a new version from string-array resources.
 */
public class Playlist {
    public String id;
    public String name;
    public List<AudioItem> tracks = new ArrayList<>();
    public String description;
    public String author;
    public String category;
    public String artwork;
    public String genre;
    public String year;
    public String album;
    public String artist;
    public String homepage;
    public String version;
    public String source;
    public String format;
    public String options;
    public String url;
    public String localFilename;
    /** Prefixed to each file the expander adds. */
    public String basePath;
    /** Used by the expander where a track has no description, title or type of its own. */
    public String defaultDescription;
    public String defaultTitle;
    public String defaultTrackType;
    public String[] trackFiles;
    public String[] trackTypes;
    public int currentIndex;
    public long currentPosition;
    public int repeatMode;
    public boolean shuffle;
    public boolean continuous;
    public long createdAt;
    public long lastModified;
    public long lastExpanded;

    public Playlist() {
    }

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * The fields a playlist copies, saves and reads: every instance field but the tracks.
     */
    private static List<Field> settings() {
        List<Field> fields = new ArrayList<>();
        // Uses Playlist.class rather than getClass(), so the expander's own state field is never
        // copied or saved.
        for (Field field : Playlist.class.getDeclaredFields()) {
            // Static fields are skipped, and each caller handles tracks itself. The order of
            // getDeclaredFields is unspecified, so nothing may depend on the order of the fields.
            if (!Modifier.isStatic(field.getModifiers()) && !"tracks".equals(field.getName())) {
                fields.add(field);
            }
        }
        return fields;
    }

    private JSONObject toJson() throws JSONException, IllegalAccessException {
        JSONObject json = new JSONObject();
        for (Field field : settings()) {
            Object value = field.get(this);
            // A String[] is turned into a JSONArray so it is stored as an array. putOpt skips null
            // values, so a null field leaves its key out, while primitives are always written,
            // zeros included.
            if (value instanceof String[]) {
                value = new JSONArray(value);
            }
            json.putOpt(field.getName(), value);
        }
        JSONArray items = new JSONArray();
        for (AudioItem track : tracks) {
            items.put(new JSONObject().putOpt("title", track.title).putOpt("description", track.description)
                    .putOpt("path", track.path).putOpt("trackType", track.trackType));
        }
        return json.put("tracks", items);
    }

    private static Playlist fromJson(JSONObject json) throws JSONException, IllegalAccessException {
        Playlist playlist = new Playlist();
        for (Field field : settings()) {
            String key = field.getName();
            // isNull is true for a missing key or an explicit null; the field then keeps its
            // default, which is null for objects and 0 or false for primitives.
            if (json.isNull(key)) {
                continue;
            }
            Class<?> type = field.getType();
            if (type == String[].class) {
                JSONArray array = json.getJSONArray(key);
                String[] values = new String[array.length()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = array.getString(i);
                }
                field.set(playlist, values);
            } else if (type == int.class) {
                field.setInt(playlist, json.getInt(key));
            } else if (type == long.class) {
                field.setLong(playlist, json.getLong(key));
            } else if (type == boolean.class) {
                field.setBoolean(playlist, json.getBoolean(key));
            } else {
                // Any other field type is read as a string, so only String fields may end up here.
                field.set(playlist, json.getString(key));
            }
        }
        // The tracks key is required; without it a JSONException is thrown, and open turns that
        // into an IOException. A key missing inside a track comes back as null through optString's
        // fallback.
        JSONArray items = json.getJSONArray("tracks");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            playlist.tracks.add(new AudioItem(item.optString("title", null), item.optString("description", null),
                    item.optString("path", null), item.optString("trackType", null)));
        }
        return playlist;
    }

    /**
     * Reads a saved playlist from, or saves one to, a file of the app's private files. The file is
     * the playlist as JSON with the time it was saved under "timestamp".
     */
    public static class PlaylistLoader {
        public enum LoaderState {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * Set to CANCELLED from another thread to stop a load; a cancelled loader stays
         * cancelled.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the opened file was saved, in milliseconds since the epoch. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Once the state is CANCELLED, no later step can overwrite it, so a cancel from another
         * thread during open or save is never replaced by DONE or FAILED.
         */
        private void setState(LoaderState newState) {
            if (state != LoaderState.CANCELLED) {
                state = newState;
            }
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException, one that is not a saved
         * playlist throws IOException; both leave the loader failed.
         */
        public void open(Context context, String filename) throws IOException {
            setState(LoaderState.RUNNING);
            // try-with-resources closes the stream on every path, including the early return on
            // cancel and the rethrow.
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Reads in 8192-byte chunks and checks for cancel before each read; the loop ends
                // at end of stream (-1) or on cancel.
                for (int n; !isCancelled() && (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
                // A cancelled open returns without an error, leaving playlist and timestamp as
                // they were and the state CANCELLED.
                if (isCancelled()) {
                    return;
                }
                JSONObject json = new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()));
                // A file without a timestamp throws here, before the playlist field is replaced.
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
                setState(LoaderState.DONE);
            } catch (IOException | JSONException | IllegalAccessException e) {
                setState(LoaderState.FAILED);
                // JSON and reflection failures are wrapped, with the cause kept, so callers only
                // handle IOException.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        /**
         * The playlist of the file that {@link #open} read.
         */
        public Playlist read(Context context) {
            // Returns the field as it stands, which is null before a successful open unless a
            // playlist was passed to the constructor; the context is not used.
            return playlist;
        }

        /**
         * Writes the playlist given to the constructor, stamped with the current time.
         */
        public void save(Context context, String filename) throws IOException {
            setState(LoaderState.RUNNING);
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                timestamp = System.currentTimeMillis();
                // The file holds the settings, the tracks array and the timestamp in one JSON
                // object, encoded as UTF-8 to match open.
                out.write(playlist.toJson().put("timestamp", timestamp).toString().getBytes(StandardCharsets.UTF_8));
                setState(LoaderState.DONE);
            } catch (IOException | JSONException | IllegalAccessException e) {
                setState(LoaderState.FAILED);
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }
    }

    /**
     * Builds a new version of a playlist: the managers copy the settings they keep from the current
     * playlist into it, then add one track per file of the string arrays.
     */
    public static class PlaylistExpander extends Playlist {
        private enum ExpanderState {
            PENDING,
            RUNNING,
            DONE,
            CANCELLED
        }

        /**
         * volatile, so a cancel from another thread is seen by the add loop and by build.
         */
        private volatile ExpanderState state = ExpanderState.PENDING;

        public PlaylistExpander(String id, String name) {
            super(id, name);
        }

        /**
         * Returns values[index] when it exists and is not empty, otherwise the fallback. For
         * example, titles {"A", ""} with defaultTitle "D" give "A" at 0, "D" at 1 and "D" at 2.
         */
        private static String entry(String[] values, int index, String fallback) {
            return values != null && index < values.length && !"".equals(values[index]) ? values[index] : fallback;
        }

        /**
         * Adds a track for each of the files, with the title, description and type at the same
         * index. The tracks copied from another playlist are not changed.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (isCancelled()) {
                return this;
            }
            state = ExpanderState.RUNNING;
            tracks = new ArrayList<>(tracks);
            // Cancel is checked for each file, so a cancel partway through stops adding and keeps
            // the tracks already added; build then returns null.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                // basePath is prefixed as it is, with no separator added: "music/" and "a.mp3"
                // give "music/a.mp3".
                String path = basePath == null ? files[i] : basePath + files[i];
                tracks.add(new AudioItem(entry(titles, i, defaultTitle), entry(descriptions, i, defaultDescription),
                        path, entry(trackTypes, i, defaultTrackType)));
            }
            return this;
        }

        /**
         * The new playlist, or null when the expander was cancelled.
         */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist();
            try {
                for (Field field : settings()) {
                    // References are copied, so String[] settings such as trackFiles are shared
                    // between the expander and the result.
                    field.set(playlist, field.get(this));
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            // The result gets its own copy of the list, so tracks added to the expander later do
            // not change the built playlist.
            playlist.tracks = new ArrayList<>(tracks);
            state = ExpanderState.DONE;
            return playlist;
        }

        /**
         * Cancel is final in effect: addTracks and build both check it first, and then either do
         * nothing or return null.
         */
        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isPending() {
            return state == ExpanderState.PENDING;
        }

        public boolean isRunning() {
            return state == ExpanderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }
}
