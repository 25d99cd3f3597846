/*
 * Checks post-spectrum analysis of the audio being played: band levels reach the listener as
 * "bands" events, only while playback runs and the analyzer is started. The first test checks
 * argument validation, which band a 1 kHz tone peaks in, and that pausing or stopping the analyzer
 * halts events. The second test restarts the analyzer with a long interval and checks when its
 * first event arrives.
 */
package jp.selvedex.mle.pmg.player;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import jp.selvedex.mle.pmg.player.PMGPlayer.ResultCode;
import jp.selvedex.mle.pmg.testing.PlayerTestBase;
import jp.selvedex.mle.pmg.testing.Players;
import jp.selvedex.mle.pmg.testing.RecordingListener;
import jp.selvedex.mle.pmg.testing.TestAudio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PMGPlayerPostSpectrumTest extends PlayerTestBase {
    /**
     * The band count requested from the analyzer and echoed back in each event.
     */
    private static final int BANDS = 8;

    @Test
    public void bandLevelsOfWhatPlaysReachTheListeners() throws Exception {
        // a 1 kHz tone: in the fifth of eight log-spaced bands from 20 Hz to 22.05 kHz
        File wav = TestAudio.tone(tmp.newFile("tone.wav"), 2.0, 0, 1000);
        int id = player.registerMusicData(wav.getPath(), null);
        assertEquals(ResultCode.SUCCESS, player.addMusicToPlaylist(new ArrayList<>(Arrays.asList(id))));
        // An interval of 0 ms is refused. 20 ms is accepted, and starting a second time while
        // running is refused.
        assertEquals(ResultCode.FAILED, player.startPostSpectrumAnalyze(2048, BANDS, false, 0));
        assertEquals(ResultCode.SUCCESS, player.startPostSpectrumAnalyze(2048, BANDS, false, 20));
        assertEquals(ResultCode.FAILED, player.startPostSpectrumAnalyze(2048, BANDS, false, 20));
        assertEquals(ResultCode.SUCCESS, player.play());

        // Argument 0 of a "bands" event is the float level array and argument 1 the band count.
        RecordingListener.Event first = listener.await("bands", 1, WAIT).get(0);
        assertEquals(BANDS, first.intArg(1));
        float[] bands = (float[]) first.args[0];
        int loudest = 0;
        // The strict comparison keeps the lower index on a tie.
        for (int b = 0; b < BANDS; b++) {
            if (bands[b] > bands[loudest]) {
                loudest = b;
            }
        }
        assertEquals(4, loudest);

        // only while playing
        assertEquals(ResultCode.SUCCESS, player.pause());
        listener.await("pause", 1, WAIT);
        int count = listener.events("bands").size();
        // 200 ms spans ten 20 ms intervals, so a poller still running while paused would have
        // added events.
        Thread.sleep(200);
        assertEquals(count, listener.events("bands").size());

        assertEquals(ResultCode.SUCCESS, player.stopPostSpectrumAnalyze());
        assertEquals(ResultCode.SUCCESS, player.play());
        listener.await("start", 2, WAIT);
        Players.awaitTrue("playing on", () -> player.getCurrentPosition() > 1500, WAIT);
        // After the analyzer is stopped, more than a second of resumed playback adds no events.
        assertEquals(count, listener.events("bands").size());
    }

    @Test
    public void aRestartedAnalyzerPollsOnce() throws Exception {
        // A 10 s tone keeps playback running through every wait in the test.
        File wav = TestAudio.tone(tmp.newFile("tone.wav"), 10.0, 0, 1000);
        int id = player.registerMusicData(wav.getPath(), null);
        assertEquals(ResultCode.SUCCESS, player.addMusicToPlaylist(new ArrayList<>(Arrays.asList(id))));
        assertEquals(ResultCode.SUCCESS, player.play());
        listener.await("start", 1, WAIT);
        assertEquals(ResultCode.SUCCESS, player.startPostSpectrumAnalyze(8192, BANDS, false, 500));
        listener.await("bands", 1, WAIT);

        // stopped and started again at once: the first poller, asleep, ends; the new one polls at
        // once (too early for 8192 samples), then after 2 s
        assertEquals(ResultCode.SUCCESS, player.stopPostSpectrumAnalyze());
        int count = listener.events("bands").size();
        assertEquals(ResultCode.SUCCESS, player.startPostSpectrumAnalyze(8192, BANDS, false, 2000));
        // One second is half the new 2000 ms interval, so the count must not change yet.
        Thread.sleep(1000);
        assertEquals(count, listener.events("bands").size());
        listener.await("bands", count + 1, WAIT);
    }
}
