/*
 * Builds a plain list of playlist names from string resources and starts the player screen at the
 * tapped row's index. Two parallel arrays are the only link between a name and its screen, so one
 * row position picks both.
 */
package com.elvovex.best_anime_music_offline;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Lists the player screens by their playlist's name and opens the one chosen.
 */
public class LauncherActivity extends Activity {
    /** The screens, and at the same index the name of each one's playlist. */
    static final Class<?>[] SCREENS = {
            AudioPlayer.class,
            PlayerActivity.class,
            AudioplayerActivity.class,
            Audioplayer_1586980662_2dae5db288.class,
            Audioplayer_1586980662_39524b26d5.class,
            Audioplayer_1586980662_3fcb1cae14.class,
            Audioplayer_1586980662_7ac55c54f9.class,
            Audioplayer_1586980662_8c7faea644.class,
            Audioplayer_1586980662_95a2199d47.class,
            Audioplayer_1586980662_bc001218e5.class,
            Audioplayer_1586980662_c27e384e27.class,
            Audioplayer_1586980662_d1c09e72af.class,
            Audioplayer_1586980662_ea4206b5cd.class,
            Audioplayer_1586980662_ed23560411.class,
            Audioplayer_1586980662_fa8d36c6df.class,
    };
    /**
     * Must keep the same length and order as SCREENS. onCreate sizes the list from NAMES, and the
     * click listener indexes SCREENS with the row position. A longer NAMES would throw
     * ArrayIndexOutOfBoundsException on tapping the extra rows, and a shorter one would leave the
     * last screens unreachable.
     */
    private static final int[] NAMES = {
            R.string.playlist_name_c7a3cb043b,
            R.string.playlist_name_326303b3a9,
            R.string.playlist_name_410ee58956,
            R.string.playlist_name_2dae5db288,
            R.string.playlist_name_39524b26d5,
            R.string.playlist_name_3fcb1cae14,
            R.string.playlist_name_7ac55c54f9,
            R.string.playlist_name_8c7faea644,
            R.string.playlist_name_95a2199d47,
            R.string.playlist_name_bc001218e5,
            R.string.playlist_name_c27e384e27,
            R.string.playlist_name_d1c09e72af,
            R.string.playlist_name_ea4206b5cd,
            R.string.playlist_name_ed23560411,
            R.string.playlist_name_fa8d36c6df,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each resource id is resolved to text once, so the adapter holds plain strings in the
        // same order as NAMES.
        String[] names = new String[NAMES.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = getString(NAMES[i]);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        // position is the row's index in names, which is also its index into SCREENS; every tap
        // starts a new activity.
        list.setOnItemClickListener((parent, view, position, id) -> startActivity(new Intent(this, SCREENS[position])));
        setContentView(list);
    }
}
