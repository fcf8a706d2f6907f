/*
 * Runs five scenarios against each of the five screen activities that screens() supplies as
 * parameters: first start against a later start, a tap that plays while the cache fetches the next
 * track, and long presses that show info from cached tags, the offline fallback, or tags of a
 * track fetched over HTTP. Each test opens its screen through Host, while bindServices binds the
 * AudioService and AudioCacheService it checks and cleanUp closes them. The main looper is run by
 * hand with idle, and worker threads are awaited by polling. Media players and metadata retrievers
 * are Robolectric shadows fed durations and tags per data source, and lines turns a screen's
 * FIELDS letters into the dialog text it should show.
 */
package com.norrimex.Quranurduapp;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_DURATION;
import static android.media.MediaMetadataRetriever.METADATA_KEY_GENRE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The five screens as the launcher starts them, through the real activities and services: the
 * playlist made or loaded and shown, a tap that plays through AudioService and the audio cache,
 * and a long press that shows the track's info, its fallback or its error.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class ScreensTest {

    /**
     * The order must match FIELDS row by row, since screens() pairs the two by index.
     */
    @SuppressWarnings("unchecked")
    static final List<Class<? extends Activity>> SCREENS = Arrays.asList(Audioplayer.class,
            Audioplayer_1591185967_4225d4c019.class, Audioplayer_1591185967_c268ac1d28.class,
            Audioplayer_1591880767_96988fe242.class, Audioplayer_1591881769_412f187bdb.class);

    /**
     * Per screen (in SCREENS order): its titles array, then the lines of its info dialog and of its
     * offline dialog. t title, l location, s description of the track; T, a, b, g, y, d its tags
     * title, artist, album, genre, year, duration.
     */
    private static final Object[][] FIELDS = {
            {R.array.track_titles_3455f00853, "Tadl", "l"},
            {R.array.track_titles_4225d4c019, "tabgl", "tl"},
            {R.array.track_titles_c268ac1d28, "tabyl", "tl"},
            {R.array.track_titles_96988fe242, "tabys", "ts"},
            {R.array.track_titles_412f187bdb, "tabgl", "tl"}};

    /**
     * Each letter here indexes TAG_KEYS and TAG_VALUES alike, so 'T' is the tag title and 'd' the
     * duration "61000"; letters not found here, such as lowercase 't', fall back in lines to the
     * track's own fields.
     */
    private static final String TAGS = "Tabgyd";
    private static final int[] TAG_KEYS = {METADATA_KEY_TITLE, METADATA_KEY_ARTIST, METADATA_KEY_ALBUM,
            METADATA_KEY_GENRE, METADATA_KEY_YEAR, METADATA_KEY_DURATION};
    private static final String[] TAG_VALUES = {"Tag title", "Tag artist", "Tag album", "Tag genre", "1999", "61000"};
    /**
     * Both the served body and the cached file content; awaitFetchedFile recognises the fetched
     * copy by comparing file contents with these bytes.
     */
    private static final byte[] BYTES = "ID3 bytes of a served track".getBytes();
    /**
     * Prefix of the FROM_URI and TO_PATH extra names on FileDownloader requests and on the
     * DOWNLOADED broadcast.
     */
    private static final String EXTRA = "com.norrimex.Quranurduapp.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        List<Object[]> rows = new ArrayList<>();
        for (int i = 0; i < SCREENS.size(); i++) {
            // Row order matches the constructor: label, activity class, titles array, info fields,
            // offline fields.
            rows.add(new Object[]{SCREENS.get(i).getSimpleName(), SCREENS.get(i), FIELDS[i][0], FIELDS[i][1], FIELDS[i][2]});
        }
        return rows;
    }

    private final Class<? extends Activity> screen;
    private final int titlesRes;
    private final String infoFields, offlineFields;

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService audio;
    private AudioCacheService cache;
    private final List<String> cachedFiles = new ArrayList<>();
    private HttpServer server;
    private final List<String> served = Collections.synchronizedList(new ArrayList<>());

    public ScreensTest(String name, Class<? extends Activity> screen, int titlesRes, String infoFields, String offlineFields) {
        this.screen = screen;
        this.titlesRes = titlesRes;
        this.infoFields = infoFields;
        this.offlineFields = offlineFields;
    }

    @Before
    public void bindServices() {
        AudioCacheService.registerCacheMap("audio_cache", null); // the process-wide map outlives a test
        // Host.ran holds the action strings the tests inspect; clearing it keeps earlier tests'
        // entries out.
        Host.ran.clear();
        audio = Host.bindable(AudioService.class);
        cache = Host.bindable(AudioCacheService.class);
    }

    @After
    public void cleanUp() {
        Host.close();
        if (server != null) {
            server.stop(0);
        }
        // Files written by cacheHolds are removed so a later test cannot find them cached.
        for (String path : cachedFiles) {
            new File(path).delete();
        }
    }

    @Test
    public void firstStartExpandsAndSavesTheResourcePlaylistNextStartLoadsIt() {
        List<String> titles = Arrays.asList(app.getResources().getStringArray(titlesRes));
        ActivityController<? extends Activity> first = Host.open(screen);
        assertEquals(titles, tileTitles(first.get()));
        // The failure message prints every recorded action.
        assertTrue(Host.ran.toString(), Host.ran.stream().anyMatch(a -> a.endsWith("action.EXPAND")));

        // Destroying the first activity and clearing ran lets the second start show LOAD without
        // EXPAND, and the same titles as the resource.
        first.pause().stop().destroy();
        Host.ran.clear();
        Audioplayer next = open();
        assertTrue(Host.ran.toString(), Host.ran.stream().anyMatch(a -> a.endsWith("action.LOAD")));
        assertFalse(Host.ran.toString(), Host.ran.stream().anyMatch(a -> a.endsWith("action.EXPAND")));
        assertEquals(titles, tileTitles(next));
    }

    @Test
    public void tapPlaysTheTrackAsksTheCacheForTheNextAndPlaysItFromTheCacheWhenTheFirstEnds() throws Exception {
        Audioplayer a = open();
        List<AudioItem> tracks = a.playlist.tracks;
        String url0 = url(a, 0), url1 = url(a, 1);
        // The shadow player prepares a data source only when media info is registered for it;
        // track 0 gets a 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url0), new ShadowMediaPlayer.MediaInfo(1000, 0));
        tile(a, 0).performClick();
        idle();
        ShadowMediaPlayer player = shadowOf(audio.player);
        assertEquals(DataSource.toDataSource(url0), player.getDataSource());
        assertTrue(audio.player.isPlaying());
        assertEquals(a.getString(R.string.now_playing, tracks.get(0).title), text(a, R.id.now_playing));
        assertEquals(a.getString(R.string.next_track, tracks.get(1).title), text(a, R.id.next_track));

        // Tapping track 0 already queues track 1 in the cache.
        assertEquals(CacheItem.Status.QUEUED, cache.getItem(url1).status);
        Intent download;
        // Started services are drained in order until the FileDownloader request for url1; running
        // out of them fails the test.
        do {
            download = shadowOf(app).getNextStartedService();
            assertNotNull("no FileDownloader request for " + url1, download);
        } while (!download.getComponent().getClassName().equals(FileDownloader.class.getName())
                || !url1.equals(download.getStringExtra(EXTRA + "FROM_URI")));

        String path1 = cacheHolds(url1);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path1), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Advancing 1001 ms, one past track 0's 1000 ms, completes it; the next track must then
        // play from its cached file path, not its URL.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1001));
        assertEquals(DataSource.toDataSource(path1), player.getDataSource());
        assertTrue(audio.player.isPlaying());
        assertEquals(a.getString(R.string.now_playing, tracks.get(1).title), text(a, R.id.now_playing));
        // With only two tracks there is no third, so the next-track label is expected empty.
        assertEquals(tracks.size() > 2 ? a.getString(R.string.next_track, tracks.get(2).title) : "",
                text(a, R.id.next_track));
    }

    @Test
    public void longPressShowsProgressThenTheScreensFieldsFromTheCachedTracksTagsEvenOffline() throws Exception {
        Audioplayer a = open();
        playLastTrack(a);
        // Track 0 is cached, tagged and then the network is cut, so its info can only come from
        // the cached file.
        String path = cacheHolds(url(a, 0));
        tag(path);
        offline();

        tile(a, 0).performLongClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        // A long press first shows a progress dialog while the tags are read off the main thread.
        assertTrue(progress instanceof ProgressDialog);
        assertTrue(progress.isShowing());
        AlertDialog info = awaitDialogAfter(progress);
        assertNull(shadowOf(a).getDialogById(3)); // removed, which dismisses it on Android
        assertEquals(lines(infoFields, a.playlist.tracks.get(0)), message(info));
    }

    @Test
    public void longPressOfflineWithNothingCachedShowsTheFallbackAtOnce() {
        Audioplayer a = open();
        playLastTrack(a);
        offline();

        tile(a, 0).performLongClick();
        Dialog shown = ShadowDialog.getLatestDialog();
        // Offline with nothing cached, the fallback alert appears at once and no progress dialog
        // is ever shown.
        assertTrue(shown instanceof AlertDialog && !(shown instanceof ProgressDialog));
        assertTrue(shown.isShowing());
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog));
        assertEquals(lines(offlineFields, a.playlist.tracks.get(0)), message((AlertDialog) shown));
    }

    @Test
    public void longPressFetchesAStreamedTrackAndShowsItsTagsAFailedFetchToasts() throws Exception {
        // Port 0 takes a free loopback port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Handlers run on the server's thread, hence the synchronized list recording each
            // requested path in order.
            served.add(exchange.getRequestURI().getPath());
            boolean ok = exchange.getRequestURI().getPath().equals("/served.mp3");
            // Only /served.mp3 gets 200 with BYTES; any other path gets 404, whose -1 length means
            // no body.
            exchange.sendResponseHeaders(ok ? 200 : 404, ok ? BYTES.length : -1);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(ok ? BYTES : new byte[0]);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // a playlist saved by an earlier start, whose tracks are absolute URLs
        Playlist saved = new Playlist(screen.getSimpleName(), "Served");
        saved.tracks.add(new AudioItem("Served", base + "served.mp3", "A served track", null, "audio/mpeg"));
        saved.tracks.add(new AudioItem("Missing", base + "missing.mp3", "A missing track", null, "audio/mpeg"));
        // Saving under the screen's simple name with ".playlist" makes open() load these two
        // tracks instead of the resource playlist, as the title check below confirms.
        new Playlist.PlaylistFile(saved).save(app, screen.getSimpleName() + ".playlist");

        Audioplayer a = open();
        assertEquals(Arrays.asList("Served", "Missing"), tileTitles(a));
        playLastTrack(a);

        tile(a, 0).performLongClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // The fetched copy is found by its bytes in the cache directory and given the tags the
        // dialog must show.
        tag(awaitFetchedFile().getPath());
        AlertDialog info = awaitDialogAfter(progress);
        assertNull(shadowOf(a).getDialogById(3));
        assertEquals(Collections.singletonList("/served.mp3"), served);
        assertEquals(lines(infoFields, saved.tracks.get(0)), message(info));
        // Dismissing and idling leaves no info dialog open before the second long press.
        info.dismiss();
        idle();

        tile(a, 1).performLongClick();
        Dialog failing = ShadowDialog.getLatestDialog();
        assertTrue(failing instanceof ProgressDialog && failing.isShowing());
        // The 404 ends the fetch; the progress dialog's removal marks the end of the attempt.
        await(() -> shadowOf(a).getDialogById(3) == null);
        assertEquals(Arrays.asList("/served.mp3", "/missing.mp3"), served);
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // The latest dialog is still the progress dialog, so a failed fetch shows only a toast.
        assertSame(failing, ShadowDialog.getLatestDialog()); // no info dialog
    }

    // The host

    private Audioplayer open() {
        // Every screen is used here as an Audioplayer; idling runs the queued main-thread work,
        // such as loading the playlist, before any check.
        Audioplayer a = (Audioplayer) Host.open(screen).get();
        idle();
        return a;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Polls, running the main thread, while a worker thread works. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Checks up to 1000 times, sleeping 10 ms and running the main looper between checks, so
        // it fails with "timed out" after about ten seconds.
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("timed out", i < 1000);
            Thread.sleep(10);
            idle();
        }
    }

    private static AlertDialog awaitDialogAfter(Dialog progress) throws InterruptedException {
        await(() -> ShadowDialog.getLatestDialog() != progress);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        return (AlertDialog) info;
    }

    /** Waits, without running the main thread, for the fetched copy of the served bytes. */
    private File awaitFetchedFile() throws Exception {
        // Scans the cache directory every 10 ms, up to 1000 times, for a file whose content equals
        // BYTES.
        for (int i = 0; i < 1000; i++) {
            for (File file : app.getCacheDir().listFiles()) {
                if (file.isFile() && Arrays.equals(BYTES, Files.readAllBytes(file.toPath()))) {
                    return file;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("the track was not fetched");
    }

    private static View tile(Activity a, int position) {
        RecyclerView tiles = a.findViewById(R.id.tiles);
        // RecyclerView returns a holder only for a position that is laid out, so the position must
        // be on screen.
        return tiles.findViewHolderForAdapterPosition(position).itemView;
    }

    private static List<String> tileTitles(Activity a) {
        RecyclerView tiles = a.findViewById(R.id.tiles);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tiles.getAdapter().getItemCount(); i++) {
            // Each tile's item view is itself the TextView that shows the title.
            titles.add(((TextView) tile(a, i)).getText().toString());
        }
        return titles;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /** The track's URL: its location resolved against the app's server. */
    private static String url(Audioplayer a, int position) {
        // resolve leaves an absolute location unchanged, so tracks saved with full URLs point
        // straight at the test server.
        return URI.create(a.getString(R.string.base_location)).resolve(a.playlist.tracks.get(position).location).toString();
    }

    /**
     * Plays the last track, which no test long-presses. The track-info tests play a track first:
     * Audioplayer_1591185967_4225d4c019.updateSeekbar asks the player for its duration, which an
     * idle MediaPlayer does not have (a fault reported, not mended here).
     */
    private void playLastTrack(Audioplayer a) {
        int last = a.playlist.tracks.size() - 1;
        // A 600,000 ms duration, ten minutes, keeps this track playing through the long-press
        // tests' waits.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url(a, last)), new ShadowMediaPlayer.MediaInfo(600000, 0));
        tile(a, last).performClick();
        idle();
        assertTrue(audio.player.isPlaying());
    }

    /** Has the audio cache download the track, as FileDownloader reports it; returns its file. */
    private String cacheHolds(String url) throws Exception {
        // The cache queues the URL, then the file gets BYTES and the DOWNLOADED broadcast carries
        // both extras, after which the cache must report the URL as cached.
        cache.download(url);
        String path = cache.getFilePath(url);
        cachedFiles.add(path);
        // The file is written before the broadcast, so it exists when the cache reacts.
        Files.write(new File(path).toPath(), BYTES);
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent("com.norrimex.Quranurduapp.FileDownloader.broadcast.DOWNLOADED")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(EXTRA + "FROM_URI", url).putExtra(EXTRA + "TO_PATH", path));
        idle();
        assertTrue(cache.isInCache(url));
        return path;
    }

    private static void tag(String path) {
        for (int i = 0; i < TAG_KEYS.length; i++) {
            // Tags are registered per data source, so only a retriever opening this path sees
            // them.
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(path), TAG_KEYS[i], TAG_VALUES[i]);
        }
    }

    private void offline() {
        // With no active network the app sees no connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** The expected dialog text: the named fields, a line each. */
    private static String lines(String fields, AudioItem item) {
        List<String> lines = new ArrayList<>();
        for (char field : fields.toCharArray()) {
            int tag = TAGS.indexOf(field);
            // For "tabgl" this gives the item's title, Tag artist, Tag album, Tag genre and the
            // item's location; 's' picks the description, and any other letter outside TAGS the
            // location.
            lines.add(tag >= 0 ? TAG_VALUES[tag] : field == 't' ? item.title : field == 's' ? item.description : item.location);
        }
        return String.join("\n", lines);
    }
}
