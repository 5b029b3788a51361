package com.elvovex.best_anime_music_offline;

/**
 * The library's view of the generated resources: its styleables are the app's own.
 */
final class LibraryR {
    static final class styleable {
        static final int[] SlidingPanel = R.styleable.SlidingPanel;
    }
}
