/*
 * Checks three rules of playlist files, both against every manager in
 * PlaylistManagersTest.MANAGERS and against Playlist.PlaylistFile directly. The maximum-age check
 * accepts a file exactly at its bound. The header is read, with its saved timestamp, before any
 * track line is parsed. Cancelling stops building or reading before the next track. Files go into
 * the app's private storage through the shared write and header helpers, and each manager's load
 * request is run and its result compared with FRESH or STALE.
 */
package com.norrimex.Quranurduapp;

import static com.norrimex.Quranurduapp.PlaylistManagersTest.MANAGERS;
import static com.norrimex.Quranurduapp.PlaylistManagersTest.header;
import static com.norrimex.Quranurduapp.PlaylistManagersTest.write;
import static com.norrimex.Quranurduapp.PlaylistStatus.FRESH;
import static com.norrimex.Quranurduapp.PlaylistStatus.STALE;
import static org.junit.Assert.*;

import android.content.Context;
import android.content.ContextWrapper;

import com.norrimex.Quranurduapp.PlaylistManagersTest.Manager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystem;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/** The rules the playlist managers' jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {

    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000; ages and limits below are multiples of it.
     */
    private static final long DAY = 86_400_000L;
    private final Context app = PlaylistManagersTest.app();

    /** The managers run instrumented, so their clock is Robolectric's, which stands still. */
    @Test
    @Config(instrumentedPackages = "com.norrimex.Quranurduapp")
    public void ageCheckAcceptsExactlyTheMaximumAgeAndRefusesOneMillisecondMore() throws IOException {
        // Reading the frozen clock once makes both ages exact: edge.pl is 172,800,000 ms old and
        // over.pl 172,800,001 ms, against a limit of 172,800,000.
        long now = ShadowSystem.currentTimeMillis();
        write(app, "edge.pl", header(now - 2 * DAY));
        write(app, "over.pl", header(now - 2 * DAY - 1));
        for (Manager m : MANAGERS) {
            // The manager's hash is the assertion message, so a failure names the manager that
            // broke the rule.
            assertEquals(m.hash(), FRESH, m.run(m.load("edge.pl", 2 * DAY)));
            assertEquals(m.hash(), STALE, m.run(m.load("over.pl", 2 * DAY)));
            // its load-intent factory switches the check off (maximum age 0): the screens' loads
            assertEquals(m.hash(), FRESH, m.run(m.loadIntent.apply(app, "over.pl")));
        }
    }

    @Test
    public void headerIsReadBeforeTheTracksSoAStaleFileIsRefusedUnread() throws IOException {
        // This test is not instrumented, so this is the real clock; the file is two days old
        // against a one-day limit, so it stays stale however long the test runs.
        long savedAt = System.currentTimeMillis() - 2 * DAY;
        // Lines that cannot parse as tracks follow a valid header, so a manager that read tracks
        // before checking age would fail instead of reporting STALE.
        write(app, "stale.pl", header(savedAt) + "{garbage\nnot a track\n");
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.readHeader(app, "stale.pl");
        // Reading only the header succeeds despite the garbage and yields the saved timestamp.
        assertFalse(file.isFailed());
        assertEquals(savedAt, file.timestamp);
        try {
            file.readPlaylist(app);
            fail("garbage track lines were read");
        } catch (IOException expected) {
            assertTrue(file.isFailed());
        }
        for (Manager m : MANAGERS) {
            // STALE rather than a failure shows each manager stops after the header.
            assertEquals(m.hash(), STALE, m.run(m.load("stale.pl", DAY)));
        }
    }

    @Test
    public void cancelStopsTheBuilderAndTheReaderBeforeTheirNextTrack() throws IOException {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("b", "B");
        builder.cancel();
        String[] one = {"x"};
        // The cancelled builder adds nothing from the four one-element arrays, so build yields no
        // tracks, and the cancelled flag stays set afterwards.
        assertTrue(builder.addTracks(one, one, one, one).build().tracks.isEmpty());
        assertTrue(builder.isCancelled());

        Playlist saved = PlaylistManagersTest.withTracks(PlaylistManagersTest.sample("r"));
        new Playlist.PlaylistFile(saved).save(app, "two.pl");
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.readHeader(app, "two.pl");
        // the file comes one line a read; the reader is cancelled once the first track is out
        Context lineByLine = new ContextWrapper(app) {
            @Override
            public FileInputStream openFileInput(String name) throws FileNotFoundException {
                return new FileInputStream(getFileStreamPath(name)) {
                    // Counts calls to the array read, the one the reader's lines come through.
                    private int reads;

                    @Override
                    public int read(byte[] b, int off, int len) throws IOException {
                        // Counting from zero, the third call sets the loader's state to CANCELLED
                        // before handing out its line, so the reader sees the flag only after the
                        // lines of the first two calls.
                        if (reads++ == 2) {
                            file.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                        }
                        int n = 0;
                        // Copies single bytes until len is reached, a newline has been copied, or
                        // the stream ends, so each call returns at most one line with its newline.
                        for (int c = 0; n < len && c != '\n' && (c = read()) >= 0; n++) {
                            b[off + n] = (byte) c;
                        }
                        // End of file is signalled only when no byte was copied.
                        return n == 0 ? -1 : n;
                    }

                    @Override
                    public int available() {
                        return 0;
                    }
                };
            }
        };
        // A cancelled read returns null instead of a playlist and leaves the file in the cancelled
        // state.
        assertNull(file.readPlaylist(lineByLine));
        assertTrue(file.isCancelled());
    }
}
