/*
 * Tests the player's music analysis on click-track WAV files, using the player, listener, temp
 * folder and WAIT from PlayerTestBase. Tracks are registered, analysed and checked for tempo, for
 * cancelling, for reusing handed-out analysis data on a track with a lead-in, for smart-shuffle
 * order and for playback. Results are read as RecordingListener events by name ("analyzed",
 * "cancelled", "shuffled", "start", "complete"), with the ID in args[0], the data in args[1] and
 * the result in args[2].
 */
package jp.selvedex.mle.pmg.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.selvedex.mle.pmg.player.PMGPlayer.ResultCode;
import jp.selvedex.mle.pmg.testing.PlayerTestBase;
import jp.selvedex.mle.pmg.testing.Players;
import jp.selvedex.mle.pmg.testing.RecordingListener;
import jp.selvedex.mle.pmg.testing.TestAudio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PMGPlayerAnalysisTest extends PlayerTestBase {
    private int clicks(double bpm, double leadInSec) throws Exception {
        // A 4-second click track at the given tempo, with leadInSec of silence before it, written
        // to a unique temp file.
        File wav = TestAudio.clicks(File.createTempFile("clicks", ".wav", tmp.getRoot()), 4.0, leadInSec, bpm);
        return player.registerMusicData(wav.getPath(), null);
    }

    private static ArrayList<Integer> list(Integer... ids) {
        return new ArrayList<>(Arrays.asList(ids));
    }

    /** Analyses the IDs and returns the analysis data handed out for each, in order. */
    static List<ByteBuffer> analyze(PMGPlayer player, RecordingListener listener, ArrayList<Integer> ids)
            throws Exception {
        // Waits for one "analyzed" event per ID. Each must report success, and its data buffer is
        // collected in the order the listener recorded it.
        assertEquals(ResultCode.SUCCESS, player.executeMusicAnalyze(ids));
        List<ByteBuffer> data = new ArrayList<>();
        for (RecordingListener.Event e : listener.await("analyzed", ids.size(), WAIT)) {
            assertTrue((Boolean) e.args[2]);
            data.add((ByteBuffer) e.args[1]);
        }
        return data;
    }

    @Test
    public void analysesMusicAndReadsItsTempo() throws Exception {
        int id = clicks(120, 0);
        assertFalse(player.hasMusicAnalyzeData(id));
        // An empty list is refused before any analysis starts.
        assertEquals(ResultCode.FAILED, player.executeMusicAnalyze(list()));
        assertEquals(ResultCode.SUCCESS, player.executeMusicAnalyze(list(id)));
        // A second request for the same track while the first still runs gets BEING_ANALYZED.
        assertEquals(ResultCode.BEING_ANALYZED, player.executeMusicAnalyze(list(id)));
        assertEquals(id, listener.await("analyzed", 1, WAIT).get(0).intArg(0));
        assertTrue(player.hasMusicAnalyzeData(id));
        // The 3 bpm tolerance accepts any tempo from 117 to 123.
        assertEquals(120.0f, player.getBPM(id), 3.0f);
        // the analysis ends: a new one can start
        Players.awaitTrue("analysis ended", () -> player.executeMusicAnalyze(list(id)) == ResultCode.SUCCESS, WAIT);
        // A second "analyzed" event shows the rerun finished.
        listener.await("analyzed", 2, WAIT);
    }

    @Test
    public void cancelStopsARunningAnalysis() throws Exception {
        assertEquals(ResultCode.FAILED, player.cancelMusicAnalyze());
        ArrayList<Integer> ids = new ArrayList<>();
        // Eight tracks from 100 to 170 bpm keep the analysis running long enough for the cancel to
        // land mid-batch.
        for (int i = 0; i < 8; i++) {
            ids.add(clicks(100 + 10 * i, 0));
        }
        assertEquals(ResultCode.SUCCESS, player.executeMusicAnalyze(ids));
        Players.awaitTrue("cancel accepted", () -> player.cancelMusicAnalyze() == ResultCode.SUCCESS, WAIT);
        int cancelled = listener.await("cancelled", 1, WAIT).get(0).intArg(0);
        assertTrue(ids.contains(cancelled));
        // Fewer "analyzed" events than IDs shows the batch was cut short.
        assertTrue(listener.events("analyzed").size() < ids.size());

        Players.awaitTrue("new analysis", () -> player.executeMusicAnalyze(list(ids.get(0))) == ResultCode.SUCCESS, WAIT);
        // The predicate waits for a successful result for the first ID and skips any earlier
        // events.
        listener.await("analyzed", 1, WAIT, e -> e.intArg(0) == ids.get(0) && (Boolean) e.args[2]);
    }

    @Test
    public void registersAnalysisDataThatWasHandedOut() throws Exception {
        int analysed = clicks(120, 0);
        ByteBuffer data = analyze(player, listener, list(analysed)).get(0);
        byte[] before = new byte[data.limit()];
        // Reading through a duplicate leaves data's position alone. Comparing before and after
        // shows that registering does not change the buffer's contents.
        data.duplicate().get(before);

        // the same music with a quarter second of silence before it
        int id = clicks(120, 0.25);
        assertEquals(ResultCode.SUCCESS, player.registerMusicAnalyzeData(id, data));
        byte[] after = new byte[data.limit()];
        data.duplicate().get(after);
        assertArrayEquals(before, after);
        assertTrue(player.hasMusicAnalyzeData(id));
        assertEquals(120.0f, player.getBPM(id), 3.0f);
        // the offset data: the track plays from the end of its lead-in
        assertEquals(ResultCode.SUCCESS, player.addMusicToPlaylist(list(id)));
        // The in point of 250 ms matches the 0.25 s lead-in, so the offset comes from the
        // registered data applied to this file.
        assertEquals(250, player.getCurrentMusicPlayRange().getInPoint());

        // An empty buffer is refused.
        assertEquals(ResultCode.FAILED, player.registerMusicAnalyzeData(id, ByteBuffer.allocate(0)));
    }

    @Test
    public void smartShuffleOrdersByTempoFromTheBase() throws Exception {
        int base = clicks(120, 0);
        int far = clicks(160, 0);
        int near = clicks(125, 0);
        int middle = clicks(100, 0);
        int unanalysed = clicks(90, 0);
        // The 90 bpm track is registered but never analysed.
        analyze(player, listener, list(base, far, near, middle));

        assertEquals(ResultCode.SUCCESS, player.executeSmartShuffle(base, list(far, unanalysed, near, base, middle)));
        RecordingListener.Event shuffled = listener.await("shuffled", 1, WAIT).get(0);
        assertTrue((Boolean) shuffled.args[0]);
        // The base comes first, then the others by tempo distance from 120: near (5), middle (20),
        // far (40). The unanalysed track goes last.
        assertEquals(Arrays.asList(base, near, middle, far, unanalysed), shuffled.args[1]);

        // Refused when the base ID is not in the list.
        assertEquals(ResultCode.FAILED, player.executeSmartShuffle(base, list(far, near)));
        // Refused when the base track has no analysis data.
        assertEquals(ResultCode.FAILED, player.executeSmartShuffle(unanalysed, list(unanalysed, near)));
    }

    @Test
    public void aTrackWithFeatureDataLoadsAndPlays() throws Exception {
        int id = clicks(120, 0);
        analyze(player, listener, list(id));
        assertEquals(ResultCode.SUCCESS, player.addMusicToPlaylist(list(id)));
        assertEquals(ResultCode.SUCCESS, player.play());
        assertEquals(id, listener.await("start", 1, WAIT).get(0).intArg(0));
        // A "complete" event after "start" shows that the analysed track played to its end.
        listener.await("complete", 1, WAIT);
    }
}
