/*
 * Tests the player's music DB and playlist: ID numbering, returning an existing ID for a path
 * registered again, evicting the oldest entry when the DB is full, refusing to delete a track in
 * the playlist, and keeping entries and the ID counter across close and open. It also checks
 * durations read from the host's MediaPlayer, and that the playlist drops unknown IDs, loads its
 * first track and resets when cleared.
 */
package jp.selvedex.mle.pmg.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import jp.selvedex.mle.pmg.player.data.PlayerStatus;
import jp.selvedex.mle.pmg.testing.Players;
import jp.selvedex.mle.pmg.testing.TestAudio;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PMGPlayerMusicDBTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private PMGPlayer player = new PMGPlayer();

    @After
    public void tearDown() {
        player.close();
    }

    private String wav(String name) throws Exception {
        // A 0.5 s, 440 Hz tone, which is why the loaded track's out point is 500 ms.
        return TestAudio.tone(tmp.newFile(name), 0.5, 0, 440).getPath();
    }

    @Test
    public void registersMusicAndKeepsItInTheDBFile() throws Exception {
        // The fourth argument is 2 here, and the eviction below shows the DB then keeps two
        // entries.
        assertEquals(PMGPlayer.ResultCode.SUCCESS,
                player.open(TestAudio.RATE, 2, Players.dbPath(tmp), 2, Players.library(tmp)));
        String a = wav("a.wav");
        String b = wav("b.wav");
        String c = wav("c.wav");
        ArrayList<Integer> deleted = new ArrayList<>();
        int idA = player.registerMusicData(a, deleted);
        int idB = player.registerMusicData(b, deleted);
        // IDs start at 1 and rise with each new path.
        assertEquals(Arrays.asList(1, 2), Arrays.asList(idA, idB));
        // Registering a known path again returns its ID and deletes nothing.
        assertEquals(idA, player.registerMusicData(a, deleted));
        assertTrue(deleted.isEmpty());

        // the DB holds two: the oldest entry goes for a third
        int idC = player.registerMusicData(c, deleted);
        // A third path evicts the oldest entry, reports its ID in the deleted list, and its path
        // then looks up as -1.
        assertEquals(Arrays.asList(idA), deleted);
        assertEquals(Arrays.asList(idB, idC), player.getIDList());
        assertEquals(idC, player.getMusicID(c));
        assertEquals(-1, player.getMusicID(a));
        assertEquals(b, player.getMusicPath(idB));

        // refused while in the playlist
        assertEquals(PMGPlayer.ResultCode.SUCCESS, player.addMusicToPlaylist(new ArrayList<>(Arrays.asList(idB))));
        // Deleting a track that is in the playlist is refused.
        assertEquals(PMGPlayer.ResultCode.FAILED, player.deleteMusicData(idB));
        assertEquals(PMGPlayer.ResultCode.SUCCESS, player.deleteMusicData(idC));
        assertEquals(Arrays.asList(idB), player.getIDList());

        // what was registered is still there after close and open on the same DB path
        assertEquals(PMGPlayer.ResultCode.SUCCESS, player.close());
        assertEquals(PMGPlayer.ResultCode.SUCCESS,
                player.open(TestAudio.RATE, 2, Players.dbPath(tmp), 2, Players.library(tmp)));
        assertEquals(Arrays.asList(idB), player.getIDList());
        assertEquals(b, player.getMusicPath(idB));
        // IDs are not reused: with idC = 3 deleted, the next registration after reopening gets 4.
        assertEquals(idC + 1, player.registerMusicData(c, deleted));
    }

    @Test
    public void getDurationAsksTheHostsMediaPlayer() throws Exception {
        player = Players.open(tmp);
        String a = wav("a.wav");
        int id = player.registerMusicData(a, null);
        // The host's MediaPlayer is told the file lasts 500 ms, and getDuration returns that. An
        // unknown ID gives 0.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(a), new ShadowMediaPlayer.MediaInfo(500, 0));
        assertEquals(500, player.getDuration(id));
        assertEquals(0, player.getDuration(id + 1));
    }

    @Test
    public void playlistTakesKnownIDsAndLoadsTheFirstTrack() throws Exception {
        player = Players.open(tmp);
        int idA = player.registerMusicData(wav("a.wav"), null);
        int idB = player.registerMusicData(wav("b.wav"), null);
        assertEquals(-1, player.getCurrentMusicID());

        // The unregistered ID 99 is dropped, and the others keep their order.
        assertEquals(PMGPlayer.ResultCode.SUCCESS, player.addMusicToPlaylist(new ArrayList<>(Arrays.asList(idA, 99, idB))));
        assertEquals(Arrays.asList(idA, idB), player.getPlaylist());
        assertEquals(2, player.getPlaylistSize());
        assertEquals(idB, player.getPlayIDinPlaylist(1));
        // Indexes start at 0, so index 1 is idB. Index 3 lies past the two entries and gives -1.
        assertEquals(-1, player.getPlayIDinPlaylist(3));
        // the first track is loaded into the master deck
        assertEquals(idA, player.getCurrentMusicID());
        assertEquals(PlayerStatus.PlayStatus.PAUSE, player.getPlayerStatus().getPlayStatus());
        assertEquals(500, player.getCurrentMusicPlayRange().getOutPoint());

        // A list with no known ID is refused outright.
        assertEquals(PMGPlayer.ResultCode.FAILED, player.addMusicToPlaylist(new ArrayList<>(Arrays.asList(98, 99))));
        assertEquals(PMGPlayer.ResultCode.SUCCESS, player.clearPlaylist());
        assertEquals(0, player.getPlaylistSize());
        assertEquals(-1, player.getCurrentMusicID());
        // Clearing the playlist unloads the deck: no current ID, INITIALIZED status and a null
        // play range.
        assertEquals(PlayerStatus.PlayStatus.INITIALIZED, player.getPlayerStatus().getPlayStatus());
        assertNull(player.getCurrentMusicPlayRange());
    }
}
