/*
 * Tests Playlist's loader and expander directly against the application context. A loader or
 * expander already marked cancelled yields null and stays cancelled, and every setting put on an
 * expander survives build, save and a fresh load.
 */
package com.elvovex.best_anime_music_offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules of Playlist that the managers rely on but cannot show through their intents: a cancel
 * that reaches a loader or expander while it works, and the settings a manager copies into the
 * expander reaching the saved file.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void cancelledLoaderAndExpanderStayCancelled() throws Exception {
        // A real file is written first, so a null from read comes from the cancel and not from a
        // missing file.
        new Playlist.PlaylistLoader(new Playlist("pl-1", "Favourites")).save(context, "list.json");

        // What onStartCommand and onDestroy do to a loader that is already working.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // state is set before open, as if a cancel arrived mid-work; open does not reset it, since
        // isCancelled still holds afterwards.
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        loader.open(context, "list.json");
        assertTrue(loader.isCancelled());
        assertNull(loader.read(context));

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("pl-1", "Favourites");
        expander.cancel();
        // One array is passed as all four inputs, since only the cancel matters here.
        String[] files = {"http://example.invalid/1.mp3"};
        assertNull(expander.addTracks(files, files, files, files).build());
        assertTrue(expander.isCancelled());
    }

    @Test
    public void copiedSettingsReachTheSavedFile() throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("pl-1", "Favourites");
        // Each setting gets a value other than its default, such as 123456789012, which only fits
        // in a long.
        expander.artwork = "http://example.invalid/cover.png";
        expander.trackFiles = new String[] {"a.mp3", "b.mp3"};
        expander.currentIndex = 3;
        expander.currentPosition = 123456789012L;
        expander.shuffle = true;
        expander.basePath = "http://example.invalid/audio/";
        expander.defaultDescription = "No description";
        // The second track has an empty title and no description entry, as the descriptions array
        // has one element; it reads back with defaultDescription and a path of basePath followed
        // by "two.mp3".
        Playlist built = expander.addTracks(new String[] {"one.mp3", "two.mp3"}, new String[] {"One", ""},
                new String[] {"first"}, new String[] {"audio/mpeg", "audio/ogg"}).build();
        new Playlist.PlaylistLoader(built).save(context, "list.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(context, "list.json");
        Playlist read = loader.read(context);
        assertEquals("pl-1", read.id);
        assertEquals("http://example.invalid/cover.png", read.artwork);
        assertArrayEquals(new String[] {"a.mp3", "b.mp3"}, read.trackFiles);
        assertEquals(3, read.currentIndex);
        assertEquals(123456789012L, read.currentPosition);
        assertTrue(read.shuffle);
        assertEquals(2, read.tracks.size());
        assertEquals("http://example.invalid/audio/two.mp3", read.tracks.get(1).path);
        assertEquals("No description", read.tracks.get(1).description);
        assertEquals("audio/ogg", read.tracks.get(1).trackType);
    }
}
