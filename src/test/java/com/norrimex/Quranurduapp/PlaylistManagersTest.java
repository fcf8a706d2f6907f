/*
 * Runs the load, expand, save, cancel and status-reading jobs of each entry in MANAGERS through
 * the real IntentService classes, once per entry under the parameterized runner. A Manager holds
 * the per-class class object, action prefix, static accessors and field list. It builds each
 * request, creates the service and calls its onHandleIntent reflectively on the test thread. It
 * then idles the main looper so that local broadcasts reach the receiver. A SharedPreferences
 * listener records every status change in order, and run reads the final persisted status. setUp
 * clears the manager's static playlist and registers both listeners, and tearDown unregisters
 * them.
 */
package com.norrimex.Quranurduapp;

import static com.norrimex.Quranurduapp.PlaylistStatus.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/** The five playlist managers' jobs, run through the real services. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {

    /**
     * Every extra that is sent or read is this prefix followed by a key such as FILENAME, STATUS
     * or PLAYLIST_ID.
     */
    static final String X = "com.norrimex.Quranurduapp.PlaylistManager.extra.";
    /**
     * sample sets this as baseLocation, and expected track locations become BASE plus the file
     * name for managers that copy baseLocation.
     */
    static final String BASE = "http://media.test/quran/";
    /**
     * sample writes "<field> of <id>" into each of these, so describe can tell a copied field from
     * a dropped one.
     */
    static final String[] FIELDS = {"author", "category", "artwork", "baseLocation", "description", "copyright", "album"};

    /** What differs between the managers: names, and the fields their expand copies. */
    static final class Manager {
        final Class<? extends IntentService> cls;
        final String prefix;
        final Supplier<Playlist> get;
        final Consumer<Playlist> set;
        final BiFunction<Context, String, Intent> loadIntent;
        final Function<ContextWrapper, PlaylistStatus> status;
        final List<String> copies;

        Manager(Class<? extends IntentService> cls, String prefix, Supplier<Playlist> get, Consumer<Playlist> set,
                BiFunction<Context, String, Intent> loadIntent, Function<ContextWrapper, PlaylistStatus> status, String copies) {
            this.cls = cls;
            this.prefix = prefix;
            this.get = get;
            this.set = set;
            this.loadIntent = loadIntent;
            this.status = status;
            // The space-separated list of field names that this manager's expand must carry from
            // the source playlist into the new one.
            this.copies = asList(copies.split(" "));
        }

        /**
         * Takes the third underscore-separated part of the class's simple name. It names the test
         * row and selects the track_<kind>_<hash> array resources. A name with fewer than three
         * parts throws ArrayIndexOutOfBoundsException.
         */
        String hash() {
            return cls.getSimpleName().split("_")[2];
        }

        Intent intent(String action) {
            // The action is the prefix plus "action." plus a name such as LOAD or CANCEL, and the
            // intent is addressed explicitly to cls.
            return new Intent(prefix + "action." + action, null, app(), cls);
        }

        Intent load(String filename, long maxAge) {
            return intent("LOAD").putExtra(X + "FILENAME", filename).putExtra(X + "MAX_AGE_MILLISECS", maxAge);
        }

        IntentService service(Intent intent) {
            // Only creates the service and never starts it, so no request is handled until handle
            // runs onHandleIntent on the calling thread.
            return Robolectric.buildIntentService(cls, intent).create().get();
        }

        void handle(IntentService service, Intent intent) {
            try {
                // onHandleIntent is protected, so it is reached by reflection; any reflective
                // failure, including one thrown by the handler itself, becomes an AssertionError.
                Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }

        /** Runs one request on a new service, delivers its broadcasts and reads the persisted status. */
        PlaylistStatus run(Intent intent) {
            handle(service(intent), intent);
            // Idling delivers the local broadcasts the request sent into received before the
            // status is read.
            shadowOf(Looper.getMainLooper()).idle();
            return status.apply(app());
        }
    }

    /**
     * List order gives the parameter index. The last string of each entry is the field list passed
     * to copies, and it differs between entries.
     */
    static final List<Manager> MANAGERS = asList(
            new Manager(Audioplayer_1591185967_3455f00853_PlaylistManager.class,
                    Audioplayer_1591185967_3455f00853_PlaylistManager.getActionPrefix(),
                    Audioplayer_1591185967_3455f00853_PlaylistManager::getLoadedPlaylist,
                    Audioplayer_1591185967_3455f00853_PlaylistManager::setLoadedPlaylist,
                    Audioplayer_1591185967_3455f00853_PlaylistManager::createLoadIntent,
                    Audioplayer_1591185967_3455f00853_PlaylistManager::getStatus,
                    "description artwork author copyright"),
            new Manager(Audioplayer_1591185967_4225d4c019_PlaylistManager.class,
                    Audioplayer_1591185967_4225d4c019_PlaylistManager.actionPrefix(),
                    Audioplayer_1591185967_4225d4c019_PlaylistManager::getLoadedPlaylist,
                    Audioplayer_1591185967_4225d4c019_PlaylistManager::setLoadedPlaylist,
                    Audioplayer_1591185967_4225d4c019_PlaylistManager::newLoadIntent,
                    Audioplayer_1591185967_4225d4c019_PlaylistManager::readStatus,
                    "baseLocation artwork description author"),
            new Manager(Audioplayer_1591185967_c268ac1d28_PlaylistManager.class,
                    Audioplayer_1591185967_c268ac1d28_PlaylistManager.getActionPrefix(),
                    Audioplayer_1591185967_c268ac1d28_PlaylistManager::getCurrentPlaylist,
                    Audioplayer_1591185967_c268ac1d28_PlaylistManager::setCurrentPlaylist,
                    Audioplayer_1591185967_c268ac1d28_PlaylistManager::createLoadIntent,
                    Audioplayer_1591185967_c268ac1d28_PlaylistManager::readStatus,
                    "description album author category"),
            new Manager(Audioplayer_1591880767_96988fe242_PlaylistManager.class,
                    Audioplayer_1591880767_96988fe242_PlaylistManager.getActionPrefix(),
                    Audioplayer_1591880767_96988fe242_PlaylistManager::getCurrentPlaylist,
                    Audioplayer_1591880767_96988fe242_PlaylistManager::setCurrentPlaylist,
                    Audioplayer_1591880767_96988fe242_PlaylistManager::createLoadIntent,
                    Audioplayer_1591880767_96988fe242_PlaylistManager::readStatus,
                    "description category author baseLocation"),
            new Manager(Audioplayer_1591881769_412f187bdb_PlaylistManager.class,
                    Audioplayer_1591881769_412f187bdb_PlaylistManager.getActionPrefix(),
                    Audioplayer_1591881769_412f187bdb_PlaylistManager::getCurrentPlaylist,
                    Audioplayer_1591881769_412f187bdb_PlaylistManager::setCurrentPlaylist,
                    Audioplayer_1591881769_412f187bdb_PlaylistManager::createLoadIntent,
                    Audioplayer_1591881769_412f187bdb_PlaylistManager::readStatus,
                    "description artwork author category"));

    /**
     * Each row is {hash, index}: "{0}" puts the hash in the test name, and the constructor uses
     * the index to pick the Manager.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        List<Object[]> rows = new ArrayList<>();
        for (int i = 0; i < MANAGERS.size(); i++) {
            rows.add(new Object[] {MANAGERS.get(i).hash(), i});
        }
        return rows;
    }

    private final Manager m;
    private final Application app = app();
    private final List<Intent> received = new ArrayList<>();
    /**
     * Every status the manager's own reader returned after each preference change, in the order
     * the changes happened.
     */
    private final List<PlaylistStatus> statuses = new ArrayList<>();
    /**
     * Called with each recorded status; it does nothing unless a test replaces it, as the cancel
     * test does to inject a CANCEL.
     */
    private Consumer<PlaylistStatus> onStatus = s -> { };
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    /**
     * Kept in a field so that the same instance registered in setUp is the one unregistered in
     * tearDown.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener statusListener = this::statusChanged;
    private SharedPreferences prefs;

    public PlaylistManagersTest(String hash, int index) {
        m = MANAGERS.get(index);
    }

    @Before
    public void setUp() {
        // The current playlist is held statically and outlives a test. Clearing it means every
        // test starts with none, which the expand-failure, save-failure and null checks rely on.
        m.set.accept(null);
        // Every media source the shadow player sees reports a duration of 1000 ms and no
        // preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        IntentFilter filter = new IntentFilter();
        // An intent matches a filter only if each of its categories is in the filter, so
        // broadcasts that carry CATEGORY_DEFAULT still reach the receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(m.prefix + "broadcast." + b);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The preferences file is named by the action prefix without its final character.
        // statusReadersAnswerFromThePersistedStatus writes STATUS there and expects the manager's
        // readers to see it.
        prefs = app.getSharedPreferences(m.prefix.substring(0, m.prefix.length() - 1), Context.MODE_PRIVATE);
        prefs.registerOnSharedPreferenceChangeListener(statusListener);
    }

    private void statusChanged(SharedPreferences preferences, String key) {
        // Re-reads through the manager's own reader rather than the raw preference, so statuses
        // holds exactly what the manager would report.
        PlaylistStatus s = m.status.apply(app);
        statuses.add(s);
        onStatus.accept(s);
    }

    @After
    public void tearDown() {
        // The local broadcast manager outlives a test, so an unregistered receiver from an earlier
        // test would keep collecting broadcasts.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        prefs.unregisterOnSharedPreferenceChangeListener(statusListener);
    }

    @Test
    public void loadReadsASavedFileAndHandsItToAudioService() throws IOException {
        // withTracks gives the saved list two tracks, so track index 1 below exists.
        Playlist saved = withTracks(sample("load-" + m.hash()));
        new Playlist.PlaylistFile(saved).save(app, "list.pl");

        // The manager's own load-intent factory supplies whatever max age it uses, and a file
        // saved just now is expected to count as FRESH.
        assertEquals(FRESH, m.run(m.loadIntent.apply(app, "list.pl")));
        // The listener saw exactly two changes: LOADING while reading, then FRESH.
        assertEquals(asList(LOADING, FRESH), statuses);
        Intent loaded = only("PLAYLIST_LOADED");
        assertEquals("list.pl", loaded.getStringExtra(X + "FILENAME"));
        assertEquals(saved.id, loaded.getStringExtra(X + "PLAYLIST_ID"));
        Playlist current = m.get.get();
        assertEquals(describe(saved), describe(current));
        // assertSame proves that AudioService plays the very track object the manager loaded, not
        // an equal copy.
        assertSame(current.tracks.get(1), played(saved.id, 1));
    }

    @Test
    public void loadRefusesMissingStaleFutureAndUnreadableFiles() throws IOException {
        long now = System.currentTimeMillis();
        long hour = 3_600_000;
        // With a max age of one hour, a file two hours old is too old. A timestamp one hour ahead
        // must also be refused as STALE, and bad.pl has no readable header.
        write(app, "old.pl", header(now - 2 * hour));
        write(app, "future.pl", header(now + hour));
        write(app, "bad.pl", "not a playlist\n");
        // Each row pairs a file name with the status name expected both from run and in the STATUS
        // extra of PLAYLIST_NOT_LOADED.
        String[][] cases = {{"missing.pl", "NOT_FOUND"}, {"old.pl", "STALE"}, {"future.pl", "STALE"}, {"bad.pl", "ERROR_LOADING"}};
        for (String[] c : cases) {
            // Cleared per case so that only checks the one broadcast this case sent.
            received.clear();
            assertEquals(c[0], PlaylistStatus.valueOf(c[1]), m.run(m.load(c[0], hour)));
            Intent notLoaded = only("PLAYLIST_NOT_LOADED");
            assertEquals(c[1], notLoaded.getStringExtra(X + "STATUS"));
            assertEquals(c[0], notLoaded.getStringExtra(X + "FILENAME"));
        }
        // None of the refused loads leaves a current playlist behind.
        assertNull(m.get.get());

        received.clear();
        // An empty file name ends in the ERROR broadcast instead of PLAYLIST_NOT_LOADED.
        assertEquals(ERROR_LOADING, m.run(m.load("", hour)));
        assertEquals("ERROR_LOADING", only("ERROR").getStringExtra(X + "STATUS"));
    }

    @Test
    public void expandMakesTracksFromResourcesKeepsCopiedFieldsAndSaves() {
        Playlist source = sample("expand-" + m.hash());
        m.set.accept(source);

        assertEquals(SAVED, m.run(expand().putExtra(X + "SAVE_AFTER_EXPANDING", true).putExtra(X + "FILENAME", "expanded.pl")));
        // Saving after the expand shows up as a second pair of status changes and a second
        // broadcast.
        assertEquals(asList(EXPANDING, EXPANDED, SAVING, SAVED), statuses);
        assertEquals(2, received.size());
        assertEquals(m.prefix + "broadcast.PLAYLIST_EXPANDED", received.get(0).getAction());
        assertEquals(source.id, received.get(0).getStringExtra(X + "PLAYLIST_ID"));
        assertEquals(m.prefix + "broadcast.PLAYLIST_SAVED", received.get(1).getAction());
        assertEquals("expanded.pl", received.get(1).getStringExtra(X + "FILENAME"));

        // The expected list starts with only the id and title and receives just the copied fields.
        // A manager that copies an extra field, or drops one, fails the describe comparison.
        Playlist want = new Playlist(source.id, source.title);
        for (String f : m.copies) {
            setField(want, f, field(source, f));
        }
        String[] files = array("files");
        String[] titles = array("titles");
        String[] descriptions = array("descriptions");
        String[] types = array("types");
        assertTrue(files.length >= 2);
        for (int i = 0; i < files.length; i++) {
            // relative names are resolved only by the managers that copy baseLocation to their builder
            String location = m.copies.contains("baseLocation") ? BASE + files[i] : files[i];
            // Each track's fourth argument is the source playlist's author, which every field list
            // includes.
            want.tracks.add(new AudioItem(titles[i], location, descriptions[i], source.author, types[i]));
        }
        Playlist expanded = m.get.get();
        assertEquals(describe(want), describe(expanded));
        int last = files.length - 1;
        // Checks the last track, so a dropped or extra track would change which object
        // AudioService returns.
        assertSame(expanded.tracks.get(last), played(source.id, last));

        // Clears the current playlist and loads the saved file again, to prove the expanded list
        // was written with all its fields and tracks.
        m.set.accept(null);
        assertEquals(FRESH, m.run(m.loadIntent.apply(app, "expanded.pl")));
        assertEquals(describe(want), describe(m.get.get()));
    }

    @Test
    public void expandWithoutAPlaylistFails() {
        // setUp left no current playlist, so the expand has nothing to build from.
        assertEquals(ERROR_EXPANDING, m.run(expand()));
        assertEquals("ERROR_EXPANDING", only("ERROR").getStringExtra(X + "STATUS"));
    }

    @Test
    public void saveWritesTheCurrentPlaylistOrFailsWithoutOne() throws IOException {
        Playlist current = withTracks(sample("save-" + m.hash()));
        m.set.accept(current);
        assertEquals(SAVED, m.run(m.intent("SAVE").putExtra(X + "FILENAME", "saved.pl")));
        assertEquals(asList(SAVING, SAVED), statuses);
        assertEquals("saved.pl", only("PLAYLIST_SAVED").getStringExtra(X + "FILENAME"));
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        // Reads the file back the way a load does, header first and then the playlist.
        file.readHeader(app, "saved.pl");
        assertEquals(describe(current), describe(file.readPlaylist(app)));

        m.set.accept(null);
        received.clear();
        // With no current playlist, the same save request fails instead of writing.
        assertEquals(ERROR_SAVING, m.run(m.intent("SAVE").putExtra(X + "FILENAME", "saved.pl")));
        assertEquals("ERROR_SAVING", only("ERROR").getStringExtra(X + "STATUS"));
    }

    @Test
    public void cancelStopsARunningLoadAndARunningExpand() throws Exception {
        // A load, cancelled from the main thread once its status says LOADING.
        Playlist saved = withTracks(sample("cancel-" + m.hash()));
        new Playlist.PlaylistFile(saved).save(app, "list.pl");
        Intent load = m.loadIntent.apply(app, "list.pl");
        IntentService loader = m.service(load);
        // The status listener runs on this thread during the load's own LOADING write, so the
        // CANCEL arrives through onStartCommand while the load is still running.
        onStatus = s -> {
            if (s == LOADING) {
                loader.onStartCommand(m.intent("CANCEL"), 0, 2);
            }
        };
        // The load runs here on the test thread, and the cancel fires from inside it.
        m.handle(loader, load);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CANCELLED_LOADING, m.status.apply(app));
        assertEquals("CANCELLED_LOADING", only("ERROR").getStringExtra(X + "STATUS"));
        // A cancelled load leaves no current playlist.
        assertNull(m.get.get());

        // An expand on a worker thread, held at the resources while its builder exists and cancelled there.
        onStatus = s -> { };
        received.clear();
        // The expand needs a current playlist to work from.
        m.set.accept(sample("cancel-" + m.hash()));
        Intent expand = expand();
        IntentService expander = m.service(expand);
        Thread worker = new Thread(() -> m.handle(expander, expand));
        // The test holds the monitor of the service's AssetManager, so reading the track arrays
        // blocks the worker. The loop waits until the builder field is set and the worker is
        // BLOCKED, then sends CANCEL while the expand is part-way through. If the worker dies
        // first, assertTrue fails instead of the loop spinning forever.
        synchronized (expander.getResources().getAssets()) {
            worker.start();
            while (builderOf(expander) == null || worker.getState() != Thread.State.BLOCKED) {
                assertTrue("the expand did not wait at the resources", worker.isAlive());
                Thread.sleep(1);
            }
            expander.onStartCommand(m.intent("CANCEL"), 0, 2);
        }
        // Bounded so that an expand that never ends cannot hang the suite.
        worker.join(10_000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CANCELLED_EXPANDING, m.status.apply(app));
        assertEquals("CANCELLED_EXPANDING", only("ERROR").getStringExtra(X + "STATUS"));
    }

    @Test
    public void statusReadersAnswerFromThePersistedStatus() throws ReflectiveOperationException {
        // Before anything is written, the persisted status reads as UNKNOWN.
        assertEquals(UNKNOWN, m.status.apply(app));
        for (PlaylistStatus s : PlaylistStatus.values()) {
            // commit writes synchronously, so the reader below sees the new value; each write also
            // reaches statusChanged.
            prefs.edit().putString("STATUS", s.name()).commit();
            assertEquals(s, m.status.apply(app));
            // Each boolean reader must be true for exactly the statuses named in its method name.
            assertEquals(s.name(), s == EXPANDING, ask("isExpanding"));
            assertEquals(s.name(), s == LOADING || s == EXPANDING, ask("isLoadingOrExpanding"));
            assertEquals(s.name(), s == SAVING || s == EXPANDING, ask("isSavingOrExpanding"));
        }
    }

    // ---- helpers

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A playlist whose every field holds its own value. */
    static Playlist sample(String id) {
        Playlist p = new Playlist(id, "title of " + id);
        for (String f : FIELDS) {
            setField(p, f, f + " of " + id);
        }
        // Set after the loop, so baseLocation is BASE rather than "baseLocation of <id>".
        p.baseLocation = BASE;
        return p;
    }

    static Playlist withTracks(Playlist p) {
        // One track has an absolute URL and one a relative path, so a stray base-location
        // resolution on load or save would change the second location.
        p.tracks.add(new AudioItem("t1", "http://elsewhere.test/1.mp3", "d1", "u1", "audio/mpeg"));
        p.tracks.add(new AudioItem("t2", "p/2.ogg", "d2", "u2", "audio/ogg"));
        return p;
    }

    /** Every string field of the playlist and of each of its tracks. */
    static String describe(Playlist p) {
        // Compares through text so that two distinct objects with equal string fields describe the
        // same; non-String fields are not compared.
        StringBuilder s = new StringBuilder(strings(p));
        for (AudioItem t : p.tracks) {
            s.append("\n  ").append(strings(t));
        }
        return s.toString();
    }

    private static String strings(Object o) {
        StringBuilder s = new StringBuilder();
        // Only fields declared on the object's own class are read, in getDeclaredFields order,
        // which is the same for both sides of a comparison.
        for (Field f : o.getClass().getDeclaredFields()) {
            if (f.getType() == String.class && !java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
                s.append(f.getName()).append('=').append(field(o, f.getName())).append(' ');
            }
        }
        return s.toString();
    }

    static Object field(Object o, String name) {
        try {
            // No setAccessible call here, so the named field must be accessible from this package
            // or an AssertionError results.
            return o.getClass().getDeclaredField(name).get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void setField(Object o, String name, Object value) {
        try {
            o.getClass().getDeclaredField(name).set(o, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A header line as PlaylistFile.save writes it. */
    static String header(long timestamp) {
        // A header line only, with no playlist lines after it, so only the timestamp check or the
        // header read can decide the result.
        return "{\"timestamp\":" + timestamp + ",\"id\":\"old\",\"title\":\"Old\"}\n";
    }

    static void write(Context context, String filename, String text) throws IOException {
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private Intent expand() {
        // The four extras carry resource ids of the parallel string arrays for file, title,
        // description and type of each track.
        return m.intent("EXPAND").putExtra(X + "FILES_RES_ID", arrayId("files")).putExtra(X + "TITLES_RES_ID", arrayId("titles"))
                .putExtra(X + "DESCRIPTIONS_RES_ID", arrayId("descriptions")).putExtra(X + "TRACK_TYPES_RES_ID", arrayId("types"));
    }

    private int arrayId(String kind) {
        // getIdentifier returns 0 for a missing resource, and the assertion names the kind that is
        // missing.
        int id = app.getResources().getIdentifier("track_" + kind + "_" + m.hash(), "array", app.getPackageName());
        assertNotEquals(kind, 0, id);
        return id;
    }

    private String[] array(String kind) {
        return app.getResources().getStringArray(arrayId(kind));
    }

    /** The only broadcast received, which must be this one. */
    private Intent only(String broadcast) {
        // Fails if a request sent no broadcast, or more than one.
        assertEquals(1, received.size());
        assertEquals(m.prefix + "broadcast." + broadcast, received.get(0).getAction());
        return received.get(0);
    }

    /** The track AudioService plays for a playlist id: it holds the playlist it was handed. */
    private static AudioItem played(String playlistId, int index) {
        // A freshly created AudioService still plays the manager's track, so the handed-over
        // playlist does not belong to any one service instance.
        AudioService audio = Robolectric.buildService(AudioService.class).create().get();
        audio.play(playlistId, index, null);
        return audio.playingTrack();
    }

    private boolean ask(String reader) throws ReflectiveOperationException {
        // Invoked with a null receiver, so each reader must be a static method taking a
        // ContextWrapper.
        return (Boolean) m.cls.getDeclaredMethod(reader, ContextWrapper.class).invoke(null, app);
    }

    private Object builderOf(IntentService service) throws IllegalAccessException {
        // Returns the value of the first field typed PlaylistBuilder on this service; it is null
        // until the expand creates its builder.
        for (Field f : m.cls.getDeclaredFields()) {
            if (f.getType() == Playlist.PlaylistBuilder.class) {
                f.setAccessible(true);
                return f.get(service);
            }
        }
        throw new AssertionError("no builder field");
    }
}
