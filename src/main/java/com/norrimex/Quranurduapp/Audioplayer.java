/*
 * onCreate registers for the manager's broadcasts, binds AudioService and AudioCacheService
 * through this one connection, then starts the manager loading the screen's playlist file. A
 * loaded or expanded playlist is shown. A not-loaded one is replaced by a fresh playlist that the
 * manager is asked to expand from resource arrays. A tile tap plays through AudioService, whose
 * start callback refreshes the labels and seek bar and has the cache download the next track.
 * Subclasses override the factory methods to supply their own manager statics and callbacks, while
 * this class keeps the flow.
 */
package com.norrimex.Quranurduapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * An audio screen: its playlist's tracks as tiles, the playing and the next track, and a seek bar.
 * A tap plays a tile through AudioService; a long press shows the tile's track info. The screen's
 * playlist manager loads the playlist, or expands and saves a new one made from the screen's
 * resources. The hashed screens extend this one with their own manager, resources and track-info
 * callbacks.
 */
public class Audioplayer extends Activity implements ServiceConnection, SeekBar.OnSeekBarChangeListener,
        DialogInterface.OnDismissListener {

    /**
     * Extra names carry this fixed prefix on every screen, while action names use each manager's
     * own prefix.
     */
    private static final String EXTRA_PREFIX = "com.norrimex.Quranurduapp.PlaylistManager.extra.";

    /** The audio cache's map file, shared by the screens. */
    private static final String AUDIO_CACHE_FILE = "audio_cache";

    /**
     * Set once by the constructor and sent to the manager when a playlist must be expanded.
     */
    private final Class<?> manager;
    private final String managerPrefix;
    private final int titleRes, filesRes, titlesRes, descriptionsRes, trackTypesRes;

    // Filled by the track-info callbacks for dialog 2
    String detailUrl, detailTitle, detailArtist, detailDuration, detailComment, detailUser;
    /**
     * Cleared when the info dialog is dismissed.
     */
    boolean hasTrackDetails;
    String trackErrorMessage;

    Playlist playlist;
    AudioService audioService;
    AudioCacheApi audioCache;

    private TextView nowPlaying, nextTrack;
    SeekBar seekBar;
    RecyclerView tiles;
    private final PlaylistReceiver playlistReceiver = new PlaylistReceiver();

    /**
     * The first playlist's screen: its manager, title string and track arrays.
     */
    public Audioplayer() {
        this(Audioplayer_1591185967_3455f00853_PlaylistManager.class,
                Audioplayer_1591185967_3455f00853_PlaylistManager.getActionPrefix(),
                R.string.playlist_title_3455f00853, R.array.track_files_3455f00853, R.array.track_titles_3455f00853,
                R.array.track_descriptions_3455f00853, R.array.track_types_3455f00853);
    }

    Audioplayer(Class<?> manager, String managerPrefix, int titleRes, int filesRes, int titlesRes,
                int descriptionsRes, int trackTypesRes) {
        this.manager = manager;
        this.managerPrefix = managerPrefix;
        this.titleRes = titleRes;
        this.filesRes = filesRes;
        this.titlesRes = titlesRes;
        this.descriptionsRes = descriptionsRes;
        this.trackTypesRes = trackTypesRes;
    }

    // What differs from screen to screen: its playlist manager and its track-info callbacks

    Intent loadIntent(String filename) {
        return Audioplayer_1591185967_3455f00853_PlaylistManager.createLoadIntent(this, filename);
    }

    /**
     * The manager holds the playlist statically, so the screen reads it from there after each
     * broadcast.
     */
    Playlist managerPlaylist() {
        return Audioplayer_1591185967_3455f00853_PlaylistManager.getLoadedPlaylist();
    }

    void setManagerPlaylist(Playlist newPlaylist) {
        Audioplayer_1591185967_3455f00853_PlaylistManager.setLoadedPlaylist(newPlaylist);
    }

    /**
     * These four factories build the track-info callbacks around this screen; subclasses return
     * their own classes.
     */
    TrackDataFetcher.TrackCallback trackCallback(AudioItem item) {
        return new AudioPlayerTrackCallback(this, item);
    }

    TrackInfoCallback infoCallback(AudioItem item) {
        return new AudioPlayerInfoCallback(this, item);
    }

    Runnable infoFallback(AudioItem item) {
        return new AudioPlayerTrackLoadRunnable(this, item);
    }

    Runnable infoError() {
        return new AudioPlayerTrackErrorRunnable(this);
    }

    /** The text of dialog 2. */
    String trackInfoText() {
        // Empty fields are skipped, and the URL comes last.
        return lines(detailTitle, detailArtist, detailDuration, detailComment, detailUser, detailUrl);
    }

    void onTrackInfoDismissed() {
        hasTrackDetails = false;
    }

    // The screen

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        nowPlaying = findViewById(R.id.now_playing);
        nextTrack = findViewById(R.id.next_track);
        seekBar = findViewById(R.id.seek_bar);
        seekBar.setOnSeekBarChangeListener(this);
        tiles = findViewById(R.id.tiles);
        tiles.setLayoutManager(new ColumnGridLayoutManager(this, getResources().getInteger(R.integer.tile_columns)));
        tiles.setAdapter(new TileAdapter());

        // The receiver is registered before the load starts, so the manager's reply cannot arrive
        // unheard.
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        // Both bindings share this connection; onServiceConnected tells them apart by the
        // service's type.
        bindService(new Intent(this, AudioService.class), this, BIND_AUTO_CREATE);
        bindService(new Intent(this, AudioCacheService.class), this, BIND_AUTO_CREATE);
        // loadIntent and playlistFile are virtual, so a subclass loads its own file through its
        // own manager.
        startService(loadIntent(playlistFile()));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(this);
        super.onDestroy();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // Both services return a ServiceBinder. Anything that is not AudioService is taken to be
        // the audio cache.
        Object service = ((ServiceBinder<?>) binder).getService();
        if (service instanceof AudioService) {
            audioService = (AudioService) service;
            // From now on each started track calls back into this screen.
            audioService.trackListener = this::onTrackStarted;
        } else {
            audioCache = (AudioCacheApi) service;
            // Every screen points the cache at the same map file.
            audioCache.setCurrentFile(AUDIO_CACHE_FILE);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }

    /**
     * Named after the running class. The base screen uses Audioplayer.playlist and a subclass
     * uses, for example, Audioplayer_1591185967_c268ac1d28.playlist, so each screen keeps its own
     * file.
     */
    private String playlistFile() {
        return getClass().getSimpleName() + ".playlist";
    }

    private void show(Playlist shown) {
        playlist = shown;
        tiles.getAdapter().notifyDataSetChanged();
    }

    /** Runs when AudioService starts a track. */
    void onTrackStarted() {
        updateNowPlaying();
        setupNextTrackUI();
        cacheNext();
        // Runs from onPrepared after start, so the duration is known. The bar's range is the
        // track's length in milliseconds.
        seekBar.setMax(audioService.player.getDuration());
        seekBar.setProgress(0);
        seekBar.setEnabled(true);
    }

    void updateNowPlaying() {
        AudioItem playing = audioService.playingTrack();
        nowPlaying.setText(playing == null ? "" : getString(R.string.now_playing, playing.title));
    }

    void setupNextTrackUI() {
        AudioItem next = audioService.nextTrack();
        nextTrack.setText(next == null ? "" : getString(R.string.next_track, next.title));
    }

    /** Asks the audio cache to download the track after the playing one. */
    void cacheNext() {
        AudioItem next = audioService.nextTrack();
        if (next != null) {
            // Keyed by the same resolved URL that play checks with isInCache, so the downloaded
            // file is found there later.
            audioCache.download(AudioService.locationOf(this, next));
        }
    }

    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        // fromUser skips the bar's own setProgress calls. Progress is in milliseconds, because max
        // is the duration.
        if (fromUser && audioService.player.isPlaying()) {
            audioService.player.seekTo(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar bar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar bar) {
    }

    // Track info: dialog 3 while the track's data is fetched, then dialog 2

    /**
     * Fetches the track's data (the audio cache's file, else its bytes from its location) and
     * reads its tags; offline with nothing cached, shows what the playlist tells at once.
     */
    void showTrackInfo(AudioItem item) {
        String location = AudioService.locationOf(this, item);
        // Only a complete cached entry counts; a partial download is treated as not cached.
        String cachedPath = audioCache.isInCache(location) ? audioCache.getFilePath(location) : null;
        // Offline with no cached file, the fallback runs at once and no progress dialog is shown.
        if (cachedPath == null && !ConnectivityChecker.isAvailable()) {
            infoFallback(item).run();
        } else {
            // Dialog 3 shows while the fetcher runs. Its track and error callbacks come from the
            // factories, so subclasses change only those.
            showDialog(3);
            TrackDataFetcher.fetch(this, location, cachedPath, trackCallback(item), infoError());
        }
    }

    void onTrackLoaded(AudioItem item, TrackData data) {
        // Reads the tags of the fetched file and hands them to the screen's info callback.
        infoCallback(item).onTrackInfo(TrackInfo.read(data.file));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Any id other than 3 gets the info dialog, as 2 does.
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.loading_track_info));
            return progress;
        }
        // The empty message is set at build time because AlertDialog only lays out a message view
        // when one is given then. onPrepareDialog swaps in the text.
        AlertDialog info = new AlertDialog.Builder(this).setTitle(R.string.track_info).setMessage("")
                .setPositiveButton(android.R.string.ok, null).create();
        info.setOnDismissListener(this);
        return info;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showDialog, so dialog 2 shows the latest fields even though it is created
        // once.
        if (id == 2) {
            ((AlertDialog) dialog).setMessage(trackInfoText());
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        onTrackInfoDismissed();
    }

    /** The values that are not empty, a line each. */
    static String lines(String... values) {
        // lines("Title", null, "", "Artist") gives Title and Artist on two lines, with no leading
        // newline and no blank line.
        StringBuilder text = new StringBuilder();
        for (String value : values) {
            if (value != null && value.length() > 0) {
                text.append(text.length() > 0 ? "\n" : "").append(value);
            }
        }
        return text.toString();
    }

    /** Shows the playlist that the manager names as loaded or expanded, or has it made anew. */
    final class PlaylistReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both PLAYLIST_LOADED and PLAYLIST_EXPANDED show the manager's playlist.
            if (!intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
                show(managerPlaylist());
                return;
            }
            // The new playlist's id is the screen's class name, the same id that tile taps later
            // pass to AudioService.
            Playlist newPlaylist = new Playlist(Audioplayer.this.getClass().getSimpleName(), getString(titleRes));
            newPlaylist.baseLocation = getString(R.string.base_location);
            // Stored on the manager first; the EXPAND intent carries only resource ids, the file
            // name and a flag, not the playlist.
            setManagerPlaylist(newPlaylist);
            // The resource ids, and the same file name that onCreate loads from, travel as extras.
            startService(new Intent(managerPrefix + "action.EXPAND", null, Audioplayer.this, manager)
                    .putExtra(EXTRA_PREFIX + "FILES_RES_ID", filesRes)
                    .putExtra(EXTRA_PREFIX + "TITLES_RES_ID", titlesRes)
                    .putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", descriptionsRes)
                    .putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", trackTypesRes)
                    .putExtra(EXTRA_PREFIX + "FILENAME", playlistFile())
                    .putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true));
        }
    }

    final class TileAdapter extends RecyclerView.Adapter<TileHolder> {
        @Override
        public TileHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TileHolder(getLayoutInflater().inflate(R.layout.tile, parent, false));
        }

        @Override
        public void onBindViewHolder(TileHolder holder, int position) {
            ((TextView) holder.itemView).setText(playlist.tracks.get(position).title);
        }

        @Override
        public int getItemCount() {
            // No tiles until a playlist arrives.
            return playlist == null ? 0 : playlist.tracks.size();
        }
    }

    final class TileHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        TileHolder(View tile) {
            super(tile);
            tile.setOnClickListener(this);
            tile.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View tile) {
            // The position indexes playlist.tracks. AudioService finds the playlist by id in the
            // map the managers fill.
            audioService.play(playlist.id, getAdapterPosition(), audioCache);
        }

        @Override
        public boolean onLongClick(View tile) {
            // Returning true keeps the long press from also counting as a tap.
            showTrackInfo(playlist.tracks.get(getAdapterPosition()));
            return true;
        }
    }
}
