/*
 * Drives playback of short generated tones through the player and checks both its state getters
 * and the callbacks recorded by the shared listener. The covered behaviour is deck-to-deck mixing,
 * repeat modes, pause, resume and seek, track changes while paused or playing, crossfade overlap,
 * tempo, gain, and listener registration. The player, temp folder, recording listener and WAIT
 * timeout are inherited from PlayerTestBase. The playlist helper registers and queues tones, and
 * isSwitch matches one recorded "complete" event. Callbacks arrive asynchronously, so each step
 * waits on named events or polls a condition before asserting.
 */
package jp.selvedex.mle.pmg.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.selvedex.mle.pmg.player.PMGPlayer.ResultCode;
import jp.selvedex.mle.pmg.player.data.PlayRange;
import jp.selvedex.mle.pmg.player.data.PlayerStatus;
import jp.selvedex.mle.pmg.player.data.PlayerStatus.PlayEndStatus;
import jp.selvedex.mle.pmg.testing.PlayerTestBase;
import jp.selvedex.mle.pmg.testing.Players;
import jp.selvedex.mle.pmg.testing.RecordingListener;
import jp.selvedex.mle.pmg.testing.RecordingListener.Event;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PMGPlayerPlaybackTest extends PlayerTestBase {
    /**
     * Registers count tones of the given length in seconds and queues them in order. A copy of the
     * ID list goes to the player, so the list returned to the test is a separate object. Asserting
     * SUCCESS here stops a test at setup if queuing fails.
     */
    private ArrayList<Integer> playlist(int count, double seconds) throws Exception {
        ArrayList<Integer> ids = Players.registerTones(player, tmp, count, seconds);
        assertEquals(ResultCode.SUCCESS, player.addMusicToPlaylist(new ArrayList<>(ids)));
        return ids;
    }

    /**
     * Index 0 of a "complete" event holds the end status, compared by identity because it is an
     * enum constant. Indexes 1 and 2 hold the music ID that ended and the one that follows; -1 as
     * the second means nothing follows.
     */
    private static boolean isSwitch(Event e, PlayEndStatus status, int from, int to) {
        return e.args[0] == status && e.intArg(1) == from && e.intArg(2) == to;
    }

    @Test
    public void playsAPlaylistThroughMixingDeckToDeck() throws Exception {
        ArrayList<Integer> ids = playlist(3, 1.0);
        assertEquals(ResultCode.SUCCESS, player.play());
        listener.await("start", 1, WAIT);
        assertTrue(player.isPlaying());
        assertFalse(player.isIdling());
        assertEquals((int) ids.get(0), player.getCurrentMusicID());
        assertEquals(0, player.getCurrentTrackNo());
        PlayRange current = player.getCurrentMusicPlayRange();
        // With no mix style set, a 1000 ms tone has in point 0 and both out and mix points at
        // 1000, so the next deck starts only at the end; compare the 700 ms mix point under
        // crossfade.
        assertEquals(Arrays.asList(0, 1000, 1000), Arrays.asList(current.getInPoint(), current.getOutPoint(), current.getMixPoint()));
        assertNotNull(player.getNextMusicPlayRange());
        // Both the position and the played time must pass 100 ms, which shows the playback clock
        // is advancing and not just started.
        Players.awaitTrue("playback time", () -> player.getCurrentPosition() > 100 && player.getPlayedTime() > 100, WAIT);

        listener.await("pause", 1, WAIT);
        // Only one "start" is recorded for the whole playlist: deck switches report "complete"
        // alone. After the last track the player pauses instead of stopping.
        assertEquals(Arrays.asList("start", "complete", "complete", "complete", "pause"), listener.names());
        List<Event> done = listener.events("complete");
        assertTrue(isSwitch(done.get(0), PlayEndStatus.MIX_PLAY_END, ids.get(0), ids.get(1)));
        assertTrue(isSwitch(done.get(1), PlayEndStatus.MIX_PLAY_END, ids.get(1), ids.get(2)));
        assertTrue(isSwitch(done.get(2), PlayEndStatus.MIX_PLAY_END, ids.get(2), -1));
        // The fourth argument of the first switch must reach 900 for a 1000 ms track, leaving
        // about 100 ms for timing slack.
        assertTrue(done.get(0).intArg(3) >= 900);
        assertFalse(player.isPlaying());
        assertEquals(PlayerStatus.PlayStatus.PAUSE, player.getPlayerStatus().getPlayStatus());
    }

    @Test
    public void repeatModesChooseTheNextTrack() throws Exception {
        // The tones are 2 s long, so the repeat mode can be changed while track 0 plays again,
        // before the next switch.
        ArrayList<Integer> ids = playlist(2, 2.0);
        assertEquals(ResultCode.SUCCESS, player.setRepeatMode(PlayerStatus.RepeatMode.ALL_MUSIC_REPEAT));
        assertEquals(ResultCode.SUCCESS, player.play());
        // after the last track, ALL_MUSIC_REPEAT goes back to track 0
        listener.await("complete", 1, WAIT, e -> isSwitch(e, PlayEndStatus.MIX_PLAY_END, ids.get(1), ids.get(0)));
        assertEquals(0, player.getCurrentTrackNo());

        // the next deck (track 1) is reloaded for ONE_MUSIC_REPEAT: track 0 plays again
        assertEquals(ResultCode.SUCCESS, player.setRepeatMode(PlayerStatus.RepeatMode.ONE_MUSIC_REPEAT));
        listener.await("complete", 1, WAIT, e -> isSwitch(e, PlayEndStatus.MIX_PLAY_END, ids.get(0), ids.get(0)));
        // Trace: 0→1, then 1→0 under ALL_MUSIC_REPEAT, then 0→0 under ONE_MUSIC_REPEAT, giving
        // three "complete" events in all.
        assertEquals(3, listener.events("complete").size());
    }

    @Test
    public void pausesResumesAndSeeks() throws Exception {
        // A single 2000 ms tone, which sets the seek bounds tested below.
        playlist(1, 2.0);
        assertEquals(ResultCode.SUCCESS, player.play());
        listener.await("start", 1, WAIT);
        assertEquals(ResultCode.SUCCESS, player.seek(1500));
        // Playback keeps running after the seek, so the position is only known to be at or past
        // 1500.
        assertTrue(player.getCurrentPosition() >= 1500);
        assertEquals(ResultCode.SUCCESS, player.pause());
        listener.await("pause", 1, WAIT);
        assertEquals(PlayerStatus.PlayStatus.PAUSE, player.getPlayerStatus().getPlayStatus());
        // A second pause while already paused is refused.
        assertEquals(ResultCode.FAILED, player.pause());
        int paused = player.getCurrentPosition();
        assertTrue(paused >= 1500);

        // while paused the position moves and stays there
        assertEquals(ResultCode.SUCCESS, player.seek(300));
        assertEquals(300, player.getCurrentPosition());
        // 2001 lies past the 2000 ms tone and -1 before its start; both are refused, while 300 and
        // 1500 were accepted.
        assertEquals(ResultCode.FAILED, player.seek(2001));
        assertEquals(ResultCode.FAILED, player.seek(-1));
        // past the mix point the seek is held at the mix point
        assertEquals(ResultCode.SUCCESS, player.setMixStyle(PlayerStatus.MixStyle.CROSSFADE));
        // Crossfade moves the mix point ahead of the out point, so a seek to 1900 lands on the mix
        // point instead.
        assertEquals(ResultCode.SUCCESS, player.seek(1900));
        assertEquals(player.getCurrentMusicPlayRange().getMixPoint(), player.getCurrentPosition());

        // play goes on from there
        assertEquals(ResultCode.SUCCESS, player.seek(300));
        assertEquals(ResultCode.SUCCESS, player.play());
        // The resume counts as a second "start", and the tone running out gives the second "pause"
        // awaited below.
        listener.await("start", 2, WAIT);
        Players.awaitTrue("resumed", () -> player.getCurrentPosition() > 300, WAIT);
        listener.await("pause", 2, WAIT);
    }

    @Test
    public void changesTrackWhilePaused() throws Exception {
        ArrayList<Integer> ids = playlist(3, 1.0);
        // Track changes work before play: the first track-up still emits a TRACK_CHANGE "complete"
        // from track 0 to track 1.
        assertTrue(player.isEnableTrackUp());
        assertEquals(ResultCode.SUCCESS, player.trackUp());
        assertEquals((int) ids.get(1), player.getCurrentMusicID());
        assertTrue(isSwitch(listener.events("complete").get(0), PlayEndStatus.TRACK_CHANGE, ids.get(0), ids.get(1)));
        assertEquals(ResultCode.SUCCESS, player.trackDown());
        assertEquals((int) ids.get(0), player.getCurrentMusicID());
        assertEquals(ResultCode.SUCCESS, player.selectTrackNo(2));
        assertEquals((int) ids.get(2), player.getCurrentMusicID());
        // Only track numbers 0 to 2 exist in a three-tone playlist.
        assertEquals(ResultCode.FAILED, player.selectTrackNo(3));

        // the new track plays
        assertEquals(ResultCode.SUCCESS, player.play());
        // A "start" event carries the starting music ID as its first argument, here the track
        // selected while paused.
        assertEquals((int) ids.get(2), listener.await("start", 1, WAIT).get(0).intArg(0));
    }

    @Test
    public void changesTrackWhilePlaying() throws Exception {
        // The 2 s tones make sure each change happens before any track can end and mix on its own.
        ArrayList<Integer> ids = playlist(3, 2.0);
        assertEquals(ResultCode.SUCCESS, player.play());
        listener.await("start", 1, WAIT);
        assertEquals(ResultCode.SUCCESS, player.trackUp());
        listener.await("complete", 1, WAIT, e -> isSwitch(e, PlayEndStatus.TRACK_CHANGE, ids.get(0), ids.get(1)));
        assertEquals(ResultCode.SUCCESS, player.trackDown());
        listener.await("complete", 1, WAIT, e -> isSwitch(e, PlayEndStatus.TRACK_CHANGE, ids.get(1), ids.get(0)));
        assertEquals(ResultCode.SUCCESS, player.selectTrackNo(2));
        // Selecting track 2 from track 0 is a single jump and is reported as one switch, not two.
        listener.await("complete", 1, WAIT, e -> isSwitch(e, PlayEndStatus.TRACK_CHANGE, ids.get(0), ids.get(2)));
        assertTrue(player.isPlaying());
        assertEquals((int) ids.get(2), player.getCurrentMusicID());
    }

    @Test
    public void mixStyleOverlapsTheDecksFromTheMixPoint() throws Exception {
        ArrayList<Integer> ids = playlist(2, 1.0);
        assertEquals(ResultCode.SUCCESS, player.setMixStyle(PlayerStatus.MixStyle.CROSSFADE));
        // On a 1000 ms tone, crossfade puts the mix point at 700, so the two decks overlap for 300
        // ms.
        assertEquals(700, player.getCurrentMusicPlayRange().getMixPoint());
        // A one-element array lets the anonymous listener write a value the test reads, since
        // captured locals must be effectively final.
        int[] positionAtSwitch = {-1};
        player.addListener(new RecordingListener() {
            @Override
            public void onCompletePlayMusic(PlayEndStatus endStatus, boolean isLast, int playedTime, int playRangeTime,
                    int curMusicID, int nextMusicID) {
                // Only the first switch is recorded; later callbacks leave the value alone.
                if (positionAtSwitch[0] < 0) {
                    positionAtSwitch[0] = player.getCurrentPosition();
                }
            }
        });
        assertEquals(ResultCode.SUCCESS, player.play());
        // MIX_PLAY is the status while both decks sound, between the mix point and the switch.
        Players.awaitTrue("mixing", () -> player.getPlayerStatus().getPlayStatus() == PlayerStatus.PlayStatus.MIX_PLAY, WAIT);
        listener.await("complete", 1, WAIT, e -> isSwitch(e, PlayEndStatus.MIX_PLAY_END, ids.get(0), ids.get(1)));
        // the listeners are called in turn: wait for the one above too
        Players.awaitTrue("the switch's position", () -> positionAtSwitch[0] >= 0, WAIT);
        // the next track played during the crossfade
        assertTrue(positionAtSwitch[0] >= 290);
        listener.await("pause", 1, WAIT);

        assertEquals(ResultCode.SUCCESS, player.setMixStyle(PlayerStatus.MixStyle.NONE));
        PlayRange range = player.getCurrentMusicPlayRange();
        // Going back to NONE puts the mix point on the out point again.
        assertEquals(range.getOutPoint(), range.getMixPoint());
    }

    @Test
    public void tempoScalePacesPlaybackAndGainReadsBack() throws Exception {
        ArrayList<Integer> ids = playlist(1, 2.0);
        // The scale reads back exactly from the status, so the assert uses a zero tolerance.
        assertEquals(ResultCode.SUCCESS, player.setTempoScale(2.0f));
        assertEquals(2.0f, player.getPlayerStatus().getTempoScale(), 0.0f);
        long start = System.currentTimeMillis();
        assertEquals(ResultCode.SUCCESS, player.play());
        listener.await("pause", 1, WAIT);
        long took = System.currentTimeMillis() - start;
        // At tempo 2, the 2000 ms tone should take about 1000 ms of wall time. The window from 900
        // to 1700 ms allows for start and callback latency.
        assertTrue("2 s at tempo 2 took " + took + " ms", took >= 900 && took < 1700);

        assertEquals(ResultCode.SUCCESS, player.setGain(ids.get(0), -6.0f));
        assertEquals(-6.0f, player.getGain(ids.get(0)), 0.001f);
        // Gain for an ID that is not registered is refused.
        assertEquals(ResultCode.FAILED, player.setGain(99, -6.0f));
    }

    @Test
    public void listenersAreCalledOnceUntilDeleted() throws Exception {
        playlist(1, 1.0);
        // The inherited listener is already receiving events, so this adds it a second time, and a
        // null is added too. The final check shows a single "start", so the duplicate does not
        // double callbacks and the null is tolerated.
        player.addListener(listener);
        player.addListener(null);
        assertEquals(ResultCode.SUCCESS, player.play());
        listener.await("start", 1, WAIT);
        // Removing the listener stops its callbacks; deleting null is tolerated as well.
        player.deleteListener(listener);
        player.deleteListener(null);
        assertEquals(ResultCode.SUCCESS, player.pause());
        // The pause is confirmed by polling the status, since the removed listener records nothing
        // more.
        Players.awaitTrue("paused", () -> player.getPlayerStatus().getPlayStatus() == PlayerStatus.PlayStatus.PAUSE, WAIT);
        assertEquals(Arrays.asList("start"), listener.names());
    }
}
