package jp.selvedex.mle.pmg.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.selvedex.mle.pmg.player.PMGPlayer.ResultCode;
import jp.selvedex.mle.pmg.player.data.PlayerStatus.PlayEndStatus;
import jp.selvedex.mle.pmg.testing.Players;
import jp.selvedex.mle.pmg.testing.RecordingListener;
import jp.selvedex.mle.pmg.testing.TestAudio;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

/**
 * The Java decoder path (open with decoderNative = false): MediaCodecDecoder and PMGMusicAnalyzer.
 * The host decodes only what it is given: each file's PCM as its track, and a pass-through decoder.
 */
@RunWith(RobolectricTestRunner.class)
public class PMGPlayerJavaDecoderTest {
    private static final long WAIT = 30000;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final PMGPlayer player = new PMGPlayer();
    private final RecordingListener listener = new RecordingListener();

    @Before
    public void setUp() throws Exception {
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_RAW,
                new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in)));
        assertEquals(ResultCode.SUCCESS, player.open(TestAudio.RATE, 2, Players.dbPath(tmp), 100,
                Players.library(tmp), PMGPlayer.ExternalMode.EXTERNAL_MODE_OFF.getValue(), false));
        player.addListener(listener);
    }

    @After
    public void tearDown() {
        player.close();
    }

    private int register(File wav) throws Exception {
        return register(wav, 1);
    }

    /**
     * Hands the WAV file's PCM to the host as the file's track, with a length stated as that many
     * times the PCM's, and registers the file. The file itself is then removed, so only the Java
     * decoder (through the host) can play it.
     */
    private int register(File wav, int statedLengthTimes) throws Exception {
        byte[] pcm = TestAudio.pcmOf(wav);
        assertTrue(wav.delete());
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, TestAudio.RATE, 2);
        format.setLong(MediaFormat.KEY_DURATION, statedLengthTimes * (pcm.length / 4 * 1000000L / TestAudio.RATE));
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(wav.getPath()), format, pcm);
        return player.registerMusicData(wav.getPath(), null);
    }

    @Test
    public void playsThroughAndAnalysesWithTheJavaDecoder() throws Exception {
        int a = register(TestAudio.tone(tmp.newFile("a.wav"), 1.0, 0, 440));
        int b = register(TestAudio.tone(tmp.newFile("b.wav"), 1.0, 0, 660));
        assertEquals(ResultCode.SUCCESS, player.addMusicToPlaylist(new ArrayList<>(Arrays.asList(a, b))));
        assertEquals(ResultCode.SUCCESS, player.play());
        listener.await("pause", 1, WAIT);
        assertEquals(Arrays.asList("start", "complete", "complete", "pause"), listener.names());
        RecordingListener.Event first = listener.events("complete").get(0);
        assertEquals(Arrays.asList(PlayEndStatus.MIX_PLAY_END, a, b), Arrays.asList(first.args).subList(0, 3));
        assertTrue(first.intArg(3) >= 900);

        // analysis: PMGMusicAnalyzer streams the decoded PCM into the engine
        int clicks = register(TestAudio.clicks(tmp.newFile("clicks.wav"), 4.0, 0, 120));
        assertEquals(ResultCode.SUCCESS, player.executeMusicAnalyze(new ArrayList<>(Arrays.asList(clicks))));
        RecordingListener.Event analysed = listener.await("analyzed", 1, WAIT).get(0);
        assertTrue((Boolean) analysed.args[2]);
        assertEquals(120.0f, player.getBPM(clicks), 3.0f);

        // the offsets come from the decoded PCM too
        int late = register(TestAudio.clicks(tmp.newFile("late.wav"), 4.0, 0.25, 120));
        assertEquals(ResultCode.SUCCESS, player.registerMusicAnalyzeData(late, (ByteBuffer) analysed.args[1]));
        assertEquals(120.0f, player.getBPM(late), 3.0f);
        assertEquals(ResultCode.SUCCESS, player.clearPlaylist());
        assertEquals(ResultCode.SUCCESS, player.addMusicToPlaylist(new ArrayList<>(Arrays.asList(late))));
        assertEquals(250, player.getCurrentMusicPlayRange().getInPoint());
    }

    @Test
    public void aTimedOutAnalysisLeavesTheAnalyzerFree() throws Exception {
        // the host states twice the length that the decoder gives: the analysis times out
        int shortOfItsLength = register(TestAudio.clicks(tmp.newFile("short.wav"), 2.0, 0, 120), 2);
        int clicks = register(TestAudio.clicks(tmp.newFile("clicks.wav"), 4.0, 0, 120));
        assertEquals(ResultCode.SUCCESS, player.executeMusicAnalyze(new ArrayList<>(Arrays.asList(shortOfItsLength, clicks))));
        List<RecordingListener.Event> analysed = listener.await("analyzed", 2, WAIT);
        assertEquals(Arrays.asList(shortOfItsLength, false), Arrays.asList(analysed.get(0).args[0], analysed.get(0).args[2]));
        assertEquals(Arrays.asList(clicks, true), Arrays.asList(analysed.get(1).args[0], analysed.get(1).args[2]));
        assertEquals(120.0f, player.getBPM(clicks), 3.0f);
    }

    @Test
    public void aRunningAnalysisIsCancelled() throws Exception {
        int clicks = register(TestAudio.clicks(tmp.newFile("clicks.wav"), 30.0, 0, 120));
        assertEquals(ResultCode.SUCCESS, player.executeMusicAnalyze(new ArrayList<>(Arrays.asList(clicks))));
        Thread.sleep(500); // the analyzer waits 1 s for its decoder first
        assertEquals(ResultCode.SUCCESS, player.cancelMusicAnalyze());
        listener.await("cancelled", 1, WAIT);
        // cut short: no feature data is stored
        assertEquals(0.0f, player.getBPM(clicks), 0.0f);
    }
}
