/*
 * Tests PMGSpectrumAnalyzer under Robolectric against a player from PlayerTestBase that already
 * holds two registered tones. setUp replaces the shadow AudioRecord's source with a generator of a
 * sine that lies exactly on FFT bin TONE_BIN. It also keeps each AudioRecord that asks for a
 * source in `recorder`, so tests can check its preferred device and state and fire its position
 * event. The tests cover argument checks and repeated start or stop, the swap to a looping
 * pink-noise track and its undoing on stop, the undoing after a failed recorder, and FFT results
 * reaching listeners until a listener is removed.
 */
package jp.selvedex.mle.pmg.spectrumAnalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioPort;
import android.media.AudioRecord;
import android.os.Looper;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import jp.selvedex.mle.pmg.player.PMGPlayer;
import jp.selvedex.mle.pmg.player.data.PlayerStatus;
import jp.selvedex.mle.pmg.spectrumAnalyzer.PMGSpectrumAnalyzer.ResultCode;
import jp.selvedex.mle.pmg.spectrumAnalyzer.PMGSpectrumAnalyzer.WindowType;
import jp.selvedex.mle.pmg.testing.PlayerTestBase;
import jp.selvedex.mle.pmg.testing.Players;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class PMGSpectrumAnalyzerTest extends PlayerTestBase {
    private static final int SAMPLE_CNT = 2048;
    /**
     * Rate passed to the analyzer, which differs from TestAudio.RATE used by the player; bins are
     * 48000 / 2048 = 23.4375 Hz apart.
     */
    private static final int RATE = 48000;
    /**
     * 64 × 48000 / 2048 = 1500, so the tone sits on a bin centre and the windowed spectrum peaks
     * at index 64 itself rather than between two bins.
     */
    private static final int TONE_BIN = 64; // 1500 Hz

    private final PMGSpectrumAnalyzer analyzer = new PMGSpectrumAnalyzer();
    /**
     * Set by the source provider each time an AudioRecord asks the shadow for its source, so it
     * holds the record the analyzer made.
     */
    private final AtomicReference<AudioRecord> recorder = new AtomicReference<>();
    private ArrayList<Integer> playlist;
    private String pinkNoise;

    @Before
    public void setUp() throws Exception {
        // Two 1-second tones at 220 and 440 Hz; their IDs are the playlist that every test expects
        // to find again once analysis ends.
        playlist = Players.registerTones(player, tmp, 2, 1.0);
        assertEquals(PMGPlayer.ResultCode.SUCCESS, player.addMusicToPlaylist(playlist));
        // Only a path here: a successful start is what writes this file, as the size check in the
        // first test shows.
        pinkNoise = new File(tmp.getRoot(), "pink.wav").getPath();
        // the host's microphone hears a sine tone
        ShadowAudioRecord.setSourceProvider(record -> {
            recorder.set(record);
            return new ShadowAudioRecord.AudioRecordSource() {
                // Kept across reads so consecutive blocks continue the sine without a phase jump.
                private long frame = 0;

                @Override
                public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
                    for (int i = 0; i < size; i++, frame++) {
                        // One cycle every 2048 / 64 = 32 frames, at amplitude 10000 of 32767, so
                        // any 2048-frame block holds exactly 64 whole cycles.
                        data[offset + i] = (short) (10000 * Math.sin(2 * Math.PI * TONE_BIN * frame / SAMPLE_CNT));
                    }
                    // Every request is filled in full, so reads never come up short.
                    return size;
                }
            };
        });
    }

    @After
    public void tearDown() {
        // The source provider is static shadow state, so it is cleared to keep it from reaching
        // other tests.
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void measuresWithPinkNoiseAndRestoresThePlayer() throws Exception {
        AudioManager audioManager = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        AudioDeviceInfo mic = inputDevice(AudioDeviceInfo.TYPE_BUILTIN_MIC);
        // The headset comes first in the list, so the later assertSame on the mic shows the
        // analyzer chooses the built-in mic rather than the first input.
        shadowOf(audioManager).setInputDevices(Arrays.asList(inputDevice(AudioDeviceInfo.TYPE_WIRED_HEADSET), mic));
        analyzer.setAudioManager(audioManager);

        // Zero sample count, null path and null player each give FAILED, and the SUCCESS that
        // follows shows they left nothing started.
        assertEquals(ResultCode.FAILED, analyzer.startSpectrumAnalyze(0, RATE, WindowType.HANING, pinkNoise, player));
        assertEquals(ResultCode.FAILED, analyzer.startSpectrumAnalyze(SAMPLE_CNT, RATE, WindowType.HANING, null, player));
        assertEquals(ResultCode.FAILED, analyzer.startSpectrumAnalyze(SAMPLE_CNT, RATE, WindowType.HANING, pinkNoise, null));
        assertEquals(ResultCode.SUCCESS, analyzer.startSpectrumAnalyze(SAMPLE_CNT, RATE, WindowType.HANING, pinkNoise, player));
        // A second start while one is running is refused.
        assertEquals(ResultCode.FAILED, analyzer.startSpectrumAnalyze(SAMPLE_CNT, RATE, WindowType.HANING, pinkNoise, player));
        // The pink-noise WAV holds more than 5 × 48000 = 240000 bytes after its 44-byte header.
        assertTrue(new File(pinkNoise).length() > 44 + 5 * RATE);
        int pinkID = player.getMusicID(pinkNoise);
        assertEquals(pinkID, player.getCurrentMusicID());
        assertTrue(player.isPlaying());
        // The pink noise becomes the current track, is playing, and repeats as a single track.
        assertEquals(PlayerStatus.RepeatMode.ONE_MUSIC_REPEAT, player.getPlayerStatus().getRepeatMode());
        assertSame(mic, recorder.get().getPreferredDevice());

        // Stop succeeds once, and a second stop finds nothing to stop.
        assertEquals(ResultCode.SUCCESS, analyzer.stopSpectrumAnalyze());
        assertEquals(ResultCode.FAILED, analyzer.stopSpectrumAnalyze());
        // Stopping restores the original playlist, sets repeat back to NONE, unregisters the pink
        // noise (its ID lookup gives -1), leaves the player stopped and releases the recorder.
        assertEquals(playlist, player.getPlaylist());
        assertEquals(PlayerStatus.RepeatMode.NONE, player.getPlayerStatus().getRepeatMode());
        assertEquals(-1, player.getMusicID(pinkNoise));
        assertFalse(player.isPlaying());
        assertEquals(AudioRecord.STATE_UNINITIALIZED, recorder.get().getState());
    }

    @Test
    public void aFailedRecordingRestoresThePlayer() throws Exception {
        // the host has no microphone to give
        ShadowAudioRecord.setSourceProvider(record -> {
            // Overrides setUp's provider, so the recorder cannot get a source.
            throw new IllegalStateException("no microphone");
        });
        // Arguments are valid here, so the failure comes from the recorder alone, and the player
        // must be left as it was before the start.
        assertEquals(ResultCode.FAILED, analyzer.startSpectrumAnalyze(SAMPLE_CNT, RATE, WindowType.HANING, pinkNoise, player));
        assertEquals(playlist, player.getPlaylist());
        assertEquals(PlayerStatus.RepeatMode.NONE, player.getPlayerStatus().getRepeatMode());
        assertEquals(-1, player.getMusicID(pinkNoise));
        assertFalse(player.isPlaying());
    }

    @Test
    public void recordedBlocksFFTReachesTheListeners() throws Exception {
        List<float[]> amplitudes = new ArrayList<>();
        PMGSpectrumAnalyzerListener spectrumListener = (frequency, amplitude, decibel) -> {
            // Bin 64 must report 64 × 48000 / 2048 = 1500 Hz.
            assertEquals(TONE_BIN * (float) RATE / SAMPLE_CNT, frequency[TONE_BIN], 0.01f);
            // Cloned so that later writes into the passed array cannot change the stored copy.
            amplitudes.add(amplitude.clone());
        };
        analyzer.addListener(spectrumListener);
        assertEquals(ResultCode.SUCCESS, analyzer.startSpectrumAnalyze(SAMPLE_CNT, RATE, WindowType.HANING, pinkNoise, player));
        AudioRecord record = recorder.get();
        assertNotNull(record);

        // One position event gives exactly one listener call.
        periodicNotification(record);
        assertEquals(1, amplitudes.size());
        float[] amplitude = amplitudes.get(0);
        int peak = 0;
        // Bins 0..1024 inclusive, the 1025 values a 2048-point FFT yields.
        for (int k = 0; k <= SAMPLE_CNT / 2; k++) {
            if (amplitude[k] > amplitude[peak]) {
                peak = k;
            }
        }
        assertEquals(TONE_BIN, peak);

        // After removal, a further event must add nothing.
        analyzer.deleteListener(spectrumListener);
        periodicNotification(record);
        assertEquals(1, amplitudes.size());
        assertEquals(ResultCode.SUCCESS, analyzer.stopSpectrumAnalyze());
    }

    /** An input device of the host: its port is a source with an input type, as an input's is. */
    private static AudioDeviceInfo inputDevice(int type) {
        AudioDeviceInfo device = AudioDeviceInfoBuilder.newBuilder().setType(type).build();
        Object port = ReflectionHelpers.getField(device, "mPort");
        // AudioDeviceInfo.isSource() reads the port's role, so this field is what makes the built
        // device count as an input.
        ReflectionHelpers.setField(port, "mRole", AudioPort.ROLE_SOURCE);
        ReflectionHelpers.setField(port, "mType", AudioDeviceInfo.convertDeviceTypeToInternalInputDevice(type));
        return device;
    }

    /** Plays the native periodic-position event that Android would post to the recorder. */
    private static void periodicNotification(AudioRecord record) {
        // Matches AudioRecord's private code for the new-position event, which it turns into the
        // periodic callback of the record's position listener.
        final int nativeEventNewPos = 3;
        // postEventFromNative takes the record through a WeakReference; the two ints and the
        // object carry nothing for this event.
        ReflectionHelpers.callStaticMethod(AudioRecord.class, "postEventFromNative",
                ClassParameter.from(Object.class, new WeakReference<>(record)),
                ClassParameter.from(int.class, nativeEventNewPos), ClassParameter.from(int.class, 0),
                ClassParameter.from(int.class, 0), ClassParameter.from(Object.class, null));
        // The event arrives as a Handler message, so idling the main looper runs it and the
        // listener before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
