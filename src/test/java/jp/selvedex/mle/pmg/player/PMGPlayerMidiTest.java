/*
 * Tests the player's external modes for MIDI and USB audio. Each test opens the player in one mode
 * through open and checks one of these: USB MIDI sent and echoed back, errors after the device is
 * unplugged, calls refused in USB audio in/out mode, and accessory MIDI over a pipe and a byte
 * stream. Received MIDI arrives as "midi" events (bytes in args[0], size in args[1]). Failures
 * arrive as "error" events with an ErrorStatus in args[0], so a send can return SUCCESS and still
 * fail later.
 */
package jp.selvedex.mle.pmg.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Arrays;
import java.util.List;

import jp.selvedex.mle.pmg.jni.PMGJni;
import jp.selvedex.mle.pmg.player.PMGPlayer.ExternalMode;
import jp.selvedex.mle.pmg.player.PMGPlayer.ResultCode;
import jp.selvedex.mle.pmg.player.data.FilterStatus;
import jp.selvedex.mle.pmg.player.data.PlayerStatus;
import jp.selvedex.mle.pmg.standin.ShadowPMGJni;
import jp.selvedex.mle.pmg.testing.Players;
import jp.selvedex.mle.pmg.testing.RecordingListener;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class PMGPlayerMidiTest {
    private static final long WAIT = 20000;
    private static final byte[] DESCRIPTORS = {18, 1, 0, 2, 0, 0, 0, 64};

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final PMGPlayer player = new PMGPlayer();
    private final RecordingListener listener = new RecordingListener();

    @After
    public void tearDown() {
        player.close();
    }

    /**
     * The player runs at 44100 Hz in stereo, with its DB and library under the temp folder. The
     * listener is added only after open succeeds, and tearDown closes the player.
     */
    private void open(ExternalMode mode) throws Exception {
        assertEquals(ResultCode.SUCCESS, player.open(44100, 2, Players.dbPath(tmp), 100, Players.library(tmp),
                mode.getValue(), true));
        player.addListener(listener);
    }

    /**
     * Fills the message with a pattern that changes every byte, wrapped by the byte cast: i = 1
     * gives 7, and i = 3001 gives 21007 + 1 = 21008, which wraps to 16.
     */
    private static byte[] message(int size) {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            bytes[i] = (byte) (i * 7 + i / 3000);
        }
        return bytes;
    }

    /**
     * Only the file descriptor changes between calls, and every other argument stays fixed.
     */
    private ResultCode setUsbDevice(int fd) {
        return player.setUsbDevice(fd, 0x1234, 0x5678, "/dev/bus/usb/001/002", DESCRIPTORS, DESCRIPTORS.length);
    }

    @Test
    public void usbMidiGoesOutInChunksAndComesBack() throws Exception {
        open(ExternalMode.EXTERNAL_MODE_USB_AUDIO_OUT);
        // A negative descriptor is refused.
        assertEquals(ResultCode.FAILED, setUsbDevice(-1));
        assertEquals(ResultCode.SUCCESS, setUsbDevice(7));
        // the device set again while MIDI runs: the running receiver goes on
        assertEquals(ResultCode.SUCCESS, setUsbDevice(7));
        byte[] sent = message(7000);
        assertEquals(ResultCode.SUCCESS, player.sendMidiMessage(sent, sent.length));
        List<RecordingListener.Event> received = listener.await("midi", 3, WAIT);
        // 7000 bytes come back as three events of 3000, 3000 and 1000 bytes.
        assertEquals(Arrays.asList(3000, 3000, 1000), Arrays.asList(received.get(0).args[1], received.get(1).args[1],
                received.get(2).args[1]));
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        for (RecordingListener.Event e : received) {
            joined.write((byte[]) e.args[0]);
        }
        // Joined in arrival order, the chunks equal what was sent, so none is lost or reordered.
        assertArrayEquals(sent, joined.toByteArray());

        // close stops USB and MIDI: the device is gone when the player opens again
        assertEquals(ResultCode.SUCCESS, player.close());
        open(ExternalMode.EXTERNAL_MODE_USB_AUDIO_OUT);
        assertEquals(ResultCode.SUCCESS, player.sendMidiMessage(message(3), 3));
        // With no device set, the send is accepted and the failure arrives later as
        // ERROR_MIDI_SEND.
        listener.await("error", 1, WAIT, e -> e.args[0] == PlayerStatus.ErrorStatus.ERROR_MIDI_SEND);
    }

    @Test
    public void unpluggingAndRefusedSendsAreReported() throws Exception {
        open(ExternalMode.EXTERNAL_MODE_USB_AUDIO_OUT);
        assertEquals(ResultCode.SUCCESS, setUsbDevice(7));
        // The shadow extracted for PMGJni's instance lets the test unplug the device.
        ShadowPMGJni engine = Shadow.extract(PMGJni.getInstance());
        engine.unplugUsbDevice();
        // Unplugging is reported both as an event and in the player status.
        listener.await("error", 1, WAIT, e -> e.args[0] == PlayerStatus.ErrorStatus.ERROR_USBAUDIO_FATAL);
        assertEquals(PlayerStatus.ErrorStatus.ERROR_USBAUDIO_FATAL, player.getPlayerStatus().getErrorStatus());

        // the device is gone: it refuses what is sent
        assertEquals(ResultCode.SUCCESS, player.sendMidiMessage(message(3), 3));
        listener.await("error", 1, WAIT, e -> e.args[0] == PlayerStatus.ErrorStatus.ERROR_MIDI_SEND);
    }

    @Test
    public void usbAudioInOutGoesStraightToTheDevice() throws Exception {
        open(ExternalMode.EXTERNAL_MODE_USB_AUDIO_INOUT);
        assertEquals(ResultCode.SUCCESS, player.play());
        assertEquals(PlayerStatus.PlayStatus.PLAY, player.getPlayerStatus().getPlayStatus());
        assertEquals(ResultCode.SUCCESS, player.pause());
        assertEquals(PlayerStatus.PlayStatus.PAUSE, player.getPlayerStatus().getPlayStatus());

        // In USB audio in/out mode, play and pause work, but mix style and the applause-effect
        // calls return NOT_AVAILABLE_IN_THIS_MODE. setFilterConfig with the applause ID is still
        // accepted.
        assertEquals(ResultCode.NOT_AVAILABLE_IN_THIS_MODE, player.setMixStyle(PlayerStatus.MixStyle.CROSSFADE));
        assertEquals(ResultCode.SUCCESS, player.setFilterConfig(FilterStatus.FilterFunctionId.APPLAUSE_EFFECT.getValue()));
        assertEquals(ResultCode.NOT_AVAILABLE_IN_THIS_MODE, player.applauseEffectInitialize(tmp.getRoot().getPath()));
        assertEquals(ResultCode.NOT_AVAILABLE_IN_THIS_MODE,
                player.applauseEffectSetMode(FilterStatus.ApplauseEffectMode.ApplauseModeOn));
        assertEquals(ResultCode.NOT_AVAILABLE_IN_THIS_MODE, player.applauseEffectSetVolume(-6.0f));
    }

    @Test
    public void accessoryMidiUsesItsTwoStreams() throws Exception {
        open(ExternalMode.EXTERNAL_MODE_OFF);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PipedOutputStream accessory = new PipedOutputStream();
        PipedInputStream in = new PipedInputStream(accessory);
        // A null input stream is refused.
        assertEquals(ResultCode.FAILED, player.openAccessory(null, out));
        // A send before any accessory is opened is refused.
        assertEquals(ResultCode.FAILED, player.sendMidiMessage(message(3), 3));

        assertEquals(ResultCode.SUCCESS, player.openAccessory(in, out));
        byte[] noteOn = {(byte) 0x90, 60, 100};
        accessory.write(noteOn);
        // Bytes written to the pipe reach the player through in and come back as one "midi" event.
        accessory.flush();
        RecordingListener.Event received = listener.await("midi", 1, WAIT).get(0);
        assertArrayEquals(noteOn, (byte[]) received.args[0]);
        assertEquals(3, received.intArg(1));

        byte[] noteOff = {(byte) 0x80, 60, 0};
        assertEquals(ResultCode.SUCCESS, player.sendMidiMessage(noteOff, noteOff.length));
        // Sent bytes go unchanged to the accessory's output stream.
        assertArrayEquals(noteOff, out.toByteArray());

        player.closeAccessory();
        accessory.close();
        // After closeAccessory, sends are refused again.
        assertEquals(ResultCode.FAILED, player.sendMidiMessage(noteOff, noteOff.length));
    }
}
