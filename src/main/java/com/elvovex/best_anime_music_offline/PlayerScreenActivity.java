/*
 * Shows one playlist in a RecyclerView and drives its manager, playback, downloads and tag
 * reading. onCreate registers for the manager's local broadcasts and then asks it to load the
 * playlist file. A loaded or expanded playlist is copied into tracks; a failed load triggers one
 * EXPAND from the shipped arrays, and a save triggers a reload. Rows play through
 * SoundboardService, Download goes through Downloads with a failure toast, and Info reads tags on
 * a shared background thread, guarded by a main-thread timeout. Fields are touched only on the
 * main thread; background results come back through the handler.
 */
package com.elvovex.best_anime_music_offline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * What the player screens do alike: show the screen's playlist, got from its playlist manager, in
 * a list whose rows play the track when tapped and have Download and Info buttons.
 * <p>
 * A screen declares a public constructor passing its playlist id and resources to this one; its
 * manager's statics through the manager methods below; its DownloadListener, TrackInfoCallback,
 * ItemInfoTask and TrackInfoErrorTask classes through the methods below that make them; and the
 * fields and steps those classes use, the steps calling {@link #playDownloaded},
 * {@link #cancelTrackInfoTimeout}, {@link #setTrackInfo} and {@link #showSelectedTrack}.
 */
public abstract class PlayerScreenActivity extends Activity {
    /** The dialog that shows a track's info, and the one shown while it is read. */
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Both ids go through showDialog and onCreateDialog, so the platform caches each dialog after
     * it is first built; removeDialog drops the cached reading dialog, and onPrepareDialog
     * refreshes the info text.
     */
    static final int DIALOG_READING = 3;
    /** How long reading a track's tags may take before the screen's TrackInfoErrorTask runs. */
    private static final long TRACK_INFO_TIMEOUT_MILLIS = 10000;
    private static final String ACTION_PLAY = "com.elvovex.best_anime_music_offline.soundboard.action.PLAY";
    /** Reads the tags of one file at a time, off the main thread. */
    static final ExecutorService TAG_READER = Executors.newSingleThreadExecutor();

    final String playlistId;
    /** The manager keeps the playlist in this file of the app's private files. */
    final String playlistFile;
    private final int nameRes;
    private final int filesRes;
    private final int titlesRes;
    private final int descriptionsRes;
    private final int trackTypesRes;

    private final List<AudioItem> tracks = new ArrayList<>();
    /** The track whose info was asked for last; its row shows activated. */
    private AudioItem selectedTrack;
    /**
     * Bound to the main looper, so timeouts and posted read results run on the UI thread, where
     * the fields are read and written.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Runs the screen's TrackInfoErrorTask unless the read ends first; null when no read is waited for. */
    private Runnable timeout;
    /**
     * Set by setTrackInfo before dialog 2 is shown; it starts empty, so the dialog never gets a
     * null message.
     */
    private CharSequence trackInfoText = "";
    /**
     * Ensures that repeated failure broadcasts send the fallback EXPAND at most once per activity
     * instance.
     */
    private boolean expandSent;
    private RecyclerView trackList;
    private final TrackAdapter adapter = new TrackAdapter();
    private final BroadcastReceiver managerReceiver = new ManagerReceiver();
    private Downloads downloads;

    /**
     * nameRes is the playlist's name; the arrays are the shipped tracks' files, titles,
     * descriptions and track types.
     */
    protected PlayerScreenActivity(String playlistId, int nameRes, int filesRes, int titlesRes, int descriptionsRes,
                                   int trackTypesRes) {
        this.playlistId = playlistId;
        // For example, playlistId "abc" gives "playlist_abc.json"; the LOAD, the EXPAND and the
        // reload all use this name.
        this.playlistFile = "playlist_" + playlistId + ".json";
        this.nameRes = nameRes;
        this.filesRes = filesRes;
        this.titlesRes = titlesRes;
        this.descriptionsRes = descriptionsRes;
        this.trackTypesRes = trackTypesRes;
    }

    /** The manager's intent that loads filename (its createLoadIntent). */
    protected abstract Intent createLoadIntent(String filename);

    /** The start of the manager's action and broadcast names (its get...Prefix()). */
    protected abstract String managerPrefix();

    /** The start of the manager's extra names, up to and with "extra.". */
    protected abstract String extraPrefix();

    /** The manager's current playlist. */
    protected abstract Playlist getManagerPlaylist();

    /**
     * The receiver uses this to install a fresh playlist with this screen's id and name before
     * sending EXPAND.
     */
    protected abstract void setManagerPlaylist(Playlist playlist);

    /** The screen's DownloadListener for item. */
    protected abstract Downloads.DownloadListener downloadListener(AudioItem item);

    /** The screen's TrackInfoCallback for item. */
    protected abstract DialogCallback trackInfoCallback(AudioItem item);

    /** The screen's ItemInfoTask for item: info of a track that is not in the cache. */
    protected abstract Runnable noTrackInfo(AudioItem item);

    /** The screen's TrackInfoErrorTask: the tags could not be read. */
    protected abstract Runnable trackInfoError();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(nameRes);
        setContentView(R.layout.player_screen);
        trackList = findViewById(R.id.track_list);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        trackList.setAdapter(adapter);
        downloads = new Downloads(this);
        // Broadcast names are the manager prefix, then "broadcast.", then a name; with prefix P,
        // loading reports P + "broadcast.PLAYLIST_LOADED". The receiver builds the same strings to
        // tell them apart.
        String broadcast = managerPrefix() + "broadcast.";
        IntentFilter filter = new IntentFilter(broadcast + "PLAYLIST_LOADED");
        filter.addAction(broadcast + "PLAYLIST_EXPANDED");
        filter.addAction(broadcast + "PLAYLIST_SAVED");
        filter.addAction(broadcast + "PLAYLIST_NOT_LOADED");
        filter.addAction(broadcast + "ERROR");
        // An intent matches a filter only if the filter lists every category the intent carries,
        // so this lets broadcasts that carry the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load request is sent, so the first result broadcast cannot arrive
        // with no receiver in place.
        LocalBroadcastManager.getInstance(this).registerReceiver(managerReceiver, filter);
        // Every open starts with a LOAD of this screen's file; the receiver decides what follows
        // from the broadcast that comes back.
        startService(createLoadIntent(playlistFile));
    }

    @Override
    protected void onDestroy() {
        // Unregistering first keeps late manager broadcasts away from a destroyed screen.
        // Cancelling the timeout also makes any pending tag result fail its timeout == request
        // check, so the result is dropped.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(managerReceiver);
        downloads.release();
        cancelTrackInfoTimeout();
        super.onDestroy();
    }

    /**
     * Shows a loaded or expanded playlist, and loads a saved one back, so that playback gets it
     * too. Anything else (not loaded, an error) sends EXPAND once, on a new playlist, with the
     * shipped tracks, to be saved to the playlist file.
     */
    private final class ManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String broadcast = managerPrefix() + "broadcast.";
            String action = intent.getAction();
            // Both actions mean the manager now holds a playlist to show; if the manager returns
            // null, the old rows stay in place.
            if ((broadcast + "PLAYLIST_LOADED").equals(action) || (broadcast + "PLAYLIST_EXPANDED").equals(action)) {
                Playlist playlist = getManagerPlaylist();
                if (playlist != null) {
                    tracks.clear();
                    // The item references are copied into the screen's own list, so later changes
                    // to the manager's list appear only after the next broadcast.
                    tracks.addAll(playlist.tracks);
                    adapter.notifyDataSetChanged();
                }
            } else if ((broadcast + "PLAYLIST_SAVED").equals(action)) {
                // The managers hand playback the playlist from before the expand; the same LOAD
                // as on every later open hands it the saved one.
                startService(createLoadIntent(playlistFile));
            } else if (!expandSent) {
                // Once only: a failing EXPAND (or its save) reports ERROR too.
                expandSent = true;
                // Installed on the manager before EXPAND is sent, because the new version is built
                // on the manager's current playlist.
                setManagerPlaylist(new Playlist(playlistId, getString(nameRes)));
                String extra = extraPrefix();
                // The EXPAND reuses the load intent for the same file and changes only its action.
                // It carries the resource ids of the shipped arrays under names built from
                // extraPrefix.
                startService(createLoadIntent(playlistFile).setAction(managerPrefix() + "action.EXPAND")
                        .putExtra(extra + "FILES_RES_ID", filesRes)
                        .putExtra(extra + "TITLES_RES_ID", titlesRes)
                        .putExtra(extra + "DESCRIPTIONS_RES_ID", descriptionsRes)
                        .putExtra(extra + "TRACK_TYPES_RES_ID", trackTypesRes)
                        .putExtra(extra + "SAVE_AFTER_EXPANDING", true));
            }
        }
    }

    private void play(String url, String title) {
        // An explicit intent to SoundboardService with the PLAY action; the URL and title travel
        // under AudioService's extra keys.
        startService(new Intent(ACTION_PLAY, null, this, SoundboardService.class)
                .putExtra(AudioService.EXTRA_URL, url)
                .putExtra(AudioService.EXTRA_TITLE, title));
    }

    /**
     * The screens' download result step: plays the track's cached file.
     */
    void playDownloaded(AudioItem item, DownloadResult result) {
        // Plays the path from the download result rather than the item's own path, under the
        // item's title.
        play(result.path, item.title);
    }

    /**
     * Downloads the track through the screen's DownloadListener; a failed or cancelled download
     * shows the message that listener keeps.
     */
    private void download(AudioItem item) {
        // The screen's listener sits inside the wrapper, so it receives every call before any
        // toast is shown.
        downloads.download(item.path, new FailureToast(downloadListener(item)));
    }

    /**
     * Passes both callbacks to the screen's listener unchanged, then, for an error or cancel code,
     * shows a long toast with the status message formatted into download_failed.
     */
    private final class FailureToast implements Downloads.DownloadListener {
        private final Downloads.DownloadListener listener;

        FailureToast(Downloads.DownloadListener listener) {
            this.listener = listener;
        }

        @Override
        public void onResult(DownloadResult result) {
            listener.onResult(result);
        }

        @Override
        public void onStatus(String message, int code) {
            listener.onStatus(message, code);
            if (code == Downloads.STATUS_ERROR || code == Downloads.STATUS_CANCELLED) {
                Toast.makeText(PlayerScreenActivity.this, getString(R.string.download_failed, message),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Info: the screen's ItemInfoTask for a track not in the cache; else dialog 3 while the tags of
     * its cached file are read, then the screen's TrackInfoCallback with them, or its
     * TrackInfoErrorTask when the read throws or outlasts the timeout.
     */
    private void showTrackInfo(AudioItem item) {
        // Drops any read still waiting, so only the most recent Info tap can open a dialog.
        cancelTrackInfoTimeout();
        selectedTrack = item;
        // null means the track has no cached file, so there are no tags to read and the screen's
        // ItemInfoTask shows the item's own title and path instead.
        String path = downloads.cachedPath(item.path);
        if (path == null) {
            noTrackInfo(item).run();
            return;
        }
        showDialog(DIALOG_READING);
        Runnable error = trackInfoError();
        // The timeout clears the timeout field before it reports, so a read result that arrives
        // later fails the identity check and is ignored.
        Runnable request = () -> {
            timeout = null;
            error.run();
        };
        // The field holds this exact runnable, and the posted results compare against it by
        // identity. A newer tap, a cancel of the reading dialog or onDestroy nulls or replaces the
        // field, which silences this read.
        timeout = request;
        handler.postDelayed(request, TRACK_INFO_TIMEOUT_MILLIS);
        DialogCallback callback = trackInfoCallback(item);
        TAG_READER.execute(() -> {
            // Runs on TAG_READER. Any exception from reading the file goes to the error path on
            // the main thread, unless the timeout has already reported.
            try {
                TrackInfo info = TrackInfo.read(path);
                // Dropped when the timeout ran or the screen is gone.
                handler.post(() -> {
                    if (timeout == request) {
                        callback.onTrackInfo(info);
                    }
                });
            } catch (Exception e) {
                handler.post(() -> {
                    if (timeout == request) {
                        // The pending timeout is removed first, so the error task does not run a
                        // second time when the timeout would fire.
                        cancelTrackInfoTimeout();
                        error.run();
                    }
                });
            }
        });
    }

    /**
     * The screens' step that cancels the timeout of the info read.
     */
    void cancelTrackInfoTimeout() {
        // Does nothing when no read is pending; otherwise the removal also causes that read's
        // posted result to be dropped.
        if (timeout != null) {
            handler.removeCallbacks(timeout);
            timeout = null;
        }
    }

    /**
     * The screens' step that puts their six info fields into dialog 2, each after its label.
     */
    void setTrackInfo(int[] labels, String... values) {
        StringBuilder text = new StringBuilder();
        // Labels are indexed by the value's position, so labels must be at least as long as
        // values. For example, values "T" and "A" give "<label0>: T\n<label1>: A", with no
        // trailing newline.
        for (int i = 0; i < values.length; i++) {
            text.append(i == 0 ? "" : "\n").append(getString(labels[i])).append(": ").append(values[i]);
        }
        // Only stored here; onCreateDialog and onPrepareDialog put it into dialog 2 when the
        // dialog is shown.
        trackInfoText = text;
    }

    /**
     * The screens' step that refreshes the list so the selected track shows.
     */
    void showSelectedTrack() {
        // A full rebind makes every row recompute its activated state against selectedTrack.
        adapter.notifyDataSetChanged();
        // indexOf compares with AudioItem.equals; it gives -1 when the track is no longer in the
        // list, and then the list does not scroll.
        int position = tracks.indexOf(selectedTrack);
        if (position >= 0) {
            trackList.scrollToPosition(position);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_TRACK_INFO) {
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        } else if (id == DIALOG_READING) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.reading_track_info));
            dialog.setIndeterminate(true);
            // Backing out drops the read.
            dialog.setOnCancelListener(d -> cancelTrackInfoTimeout());
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // The dialog is reused after its first show, so the message must be set again here, or it
        // would keep the first track's text.
        if (id == DIALOG_TRACK_INFO) {
            ((AlertDialog) dialog).setMessage(trackInfoText);
        }
    }

    private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.track_row, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            // Listeners are set on every bind because holders are reused for other rows; each
            // lambda captures the track at this position.
            AudioItem track = tracks.get(position);
            holder.title.setText(track.title);
            holder.description.setText(track.description);
            // An identity comparison, so only the exact object that was last asked for shows as
            // activated.
            holder.itemView.setActivated(track == selectedTrack);
            holder.itemView.setOnClickListener(v -> play(track.path, track.title));
            holder.download.setOnClickListener(v -> download(track));
            holder.info.setOnClickListener(v -> showTrackInfo(track));
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    private static final class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final View download;
        final View info;

        TrackHolder(View view) {
            super(view);
            title = view.findViewById(R.id.track_title);
            description = view.findViewById(R.id.track_description);
            download = view.findViewById(R.id.download_button);
            info = view.findViewById(R.id.info_button);
        }
    }
}
