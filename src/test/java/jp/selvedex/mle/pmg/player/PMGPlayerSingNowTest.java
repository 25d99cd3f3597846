/*
 * Tests the sing-along guide API: opening the guide from a folder, refusing keyed dictionaries,
 * keeping guide settings in the status, and registering SA data that travels with its track to a
 * deck. saData builds buffers in the layout the format check reads. The last test compares what
 * the deck received against the expected compact form, using the data recorded by the Robolectric
 * shadow of the PMGJni singleton.
 */
package jp.selvedex.mle.pmg.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;

import jp.selvedex.mle.pmg.jni.PMGJni;
import jp.selvedex.mle.pmg.player.PMGPlayer.ResultCode;
import jp.selvedex.mle.pmg.player.data.SingNowStatus;
import jp.selvedex.mle.pmg.standin.ShadowPMGJni;
import jp.selvedex.mle.pmg.testing.PlayerTestBase;
import jp.selvedex.mle.pmg.testing.Players;
import jp.selvedex.mle.pmg.testing.TestAudio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class PMGPlayerSingNowTest extends PlayerTestBase {

    /**
     * SA data as checkSAFormatV3 reads it: a size word, the fixed timing block (its first word is
     * the reference lead-in in ms) and amplitude block, the mode count and the mode blocks.
     */
    private static ByteBuffer saData(int referenceLeadInMs, int... modeSizes) {
        // Trace for saData(100, 8, 16): 4 + 780 + 2052 + 2 = 2838, plus 4 + 8 and 4 + 16, gives
        // 2870 bytes.
        int size = 4 + 780 + 2052 + 2;
        for (int m : modeSizes) {
            size += 4 + m;
        }
        ByteBuffer data = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        // The size word counts the bytes after itself, 2866 in that trace; the next int is the
        // first word of the timing block.
        data.putInt(size - 4).putInt(referenceLeadInMs);
        // The rest of the timing block and all of the amplitude block stay zero; writing resumes
        // at offset 2836 with the mode count.
        data.position(4 + 780 + 2052);
        data.putShort((short) modeSizes.length);
        for (int m : modeSizes) {
            data.putInt(m);
            for (int i = 0; i < m; i++) {
                // Each mode's bytes start from its own size, so the blocks differ in content and
                // any misplaced copy shows up.
                data.put((byte) (i + m));
            }
        }
        // Position goes back to 0 and the limit to the full size, so the whole buffer is read. The
        // heap-backed array is also used directly for the expected value later.
        data.clear();
        return data;
    }

    @Test
    public void initializesTheGuideFromAFolderAndReappliesItsSettings() throws Exception {
        // The status object is taken before any change and read again later, so it reflects later
        // setter calls.
        SingNowStatus status = player.getSingNowStatus();
        assertEquals(ResultCode.SUCCESS, player.singNowSetGuideBalance(0.5f));
        assertEquals(ResultCode.SUCCESS, player.singNowSetEmphasiseEnanble(true));
        // A folder that does not exist is refused, while a new empty one is accepted.
        assertEquals(ResultCode.FAILED, player.singNowInitialize(new File(tmp.getRoot(), "missing").getPath()));
        assertEquals(ResultCode.SUCCESS, player.singNowInitialize(tmp.newFolder("singnow").getPath()));
        // the saved settings are applied again to the newly opened guide
        assertEquals(0.5f, player.singNowGetGuideBalance(), 0.0f);
        assertTrue(status.isEmphasiseEnable());
        // After opening, the TTS version is available and the status reports the same string.
        assertFalse(player.singNowGetTTSVersion().isEmpty());
        assertEquals(player.singNowGetTTSVersion(), status.getTTSVersion());

        assertEquals(ResultCode.SUCCESS, player.addMusicToPlaylist(Players.registerTones(player, tmp, 1, 1.0)));
        assertEquals(ResultCode.SUCCESS, player.play());
        listener.await("start", 1, WAIT);
        // Opening the guide again while playing is refused.
        assertEquals(ResultCode.FAILED, player.singNowInitialize(tmp.getRoot().getPath()));
    }

    @Test
    public void licenceKeyedDictionariesAreRefused() throws Exception {
        String dic = tmp.newFile("voice.dic").getPath();
        ByteBuffer key = ByteBuffer.allocateDirect(16);
        // Both opening and changing the voice with key buffers are refused, with the same empty
        // file given for every dictionary path.
        assertEquals(ResultCode.FAILED, player.singNowInitialize(dic, dic, dic, key, key, key));
        assertEquals(ResultCode.FAILED, player.singNowChangeGuideVoice(dic, dic, dic, key, key, key));
    }

    @Test
    public void guideSettingsAreKeptInTheStatus() throws Exception {
        SingNowStatus status = player.getSingNowStatus();
        assertEquals(ResultCode.SUCCESS, player.singNowSetEnable(true));
        assertTrue(status.isSingNowEnable());
        assertEquals(ResultCode.SUCCESS, player.singNowSetGuideBalance(0.25f));
        assertEquals(0.25f, status.getGuideBalance(), 0.0f);
        // A balance of 1.5 is refused and the status keeps the previous 0.25.
        assertEquals(ResultCode.FAILED, player.singNowSetGuideBalance(1.5f));
        assertEquals(0.25f, status.getGuideBalance(), 0.0f);
        assertEquals(0.25f, player.singNowGetGuideBalance(), 0.0f);
        assertEquals(ResultCode.SUCCESS, player.singNowSetEmphasiseEnanble(true));
        assertTrue(status.isEmphasiseEnable());
        assertEquals(ResultCode.SUCCESS, player.singNowSetGuideMode(2));
        assertEquals(2, status.getGuideMode());
        // A negative guide mode is refused and leaves mode 2 in place.
        assertEquals(ResultCode.FAILED, player.singNowSetGuideMode(-1));
        assertEquals(2, status.getGuideMode());
    }

    @Test
    public void registersSADataAndLoadsItWithItsTrack() throws Exception {
        File wav = TestAudio.tone(tmp.newFile("song.wav"), 1.0, 0.25, 440);
        int id = player.registerMusicData(wav.getPath(), null);
        assertFalse(player.hasSingNowData(id));
        ByteBuffer malformed = saData(100, 8, 16);
        // The size word is set to 2870, which counts itself, instead of 2866, and the data is
        // refused.
        malformed.putInt(0, malformed.limit());
        assertEquals(ResultCode.FAILED, player.registerSAData(id, malformed));
        ByteBuffer truncated = saData(100, 8, 16);
        // Here the limit becomes 2869 and the size word a matching 2865, yet the last mode is one
        // byte short. A consistent size word alone is therefore not enough to pass the check.
        truncated.limit(truncated.limit() - 1);
        truncated.putInt(0, truncated.limit() - 4);
        assertEquals(ResultCode.FAILED, player.registerSAData(id, truncated));
        assertEquals(ResultCode.FAILED, player.registerSAData(id, ByteBuffer.allocate(0)));

        ByteBuffer data = saData(100, 8, 16);
        assertEquals(ResultCode.SUCCESS, player.registerSAData(id, data));
        assertTrue(player.hasSingNowData(id));
        // The count of modes is read back from the registered data.
        assertEquals(2, player.getSADataModeNum(id));

        // loading the track hands the compact data to its deck with the guide mode and the offset
        assertEquals(ResultCode.SUCCESS, player.singNowSetGuideMode(1));
        assertEquals(ResultCode.SUCCESS, player.addMusicToPlaylist(new ArrayList<>(Arrays.asList(id))));
        ShadowPMGJni engine = Shadow.extract(PMGJni.getInstance());
        // The compact form is a new size word followed by everything from offset 2836 on. For this
        // data that is 4 + 2870 - 2836 = 38 bytes, with a size word of 34 (2 + 12 + 20).
        byte[] compact = new byte[4 + data.limit() - 2836];
        ByteBuffer.wrap(compact).order(ByteOrder.LITTLE_ENDIAN).putInt(compact.length - 4);
        System.arraycopy(data.array(), 2836, compact, 4, compact.length - 4);
        // Index 0 is the deck loaded for the first track of the playlist.
        assertArrayEquals(compact, engine.loadedSAData(0));
        // the music's lead-in (250 ms) less the SA data's reference lead-in (100 ms)
        assertArrayEquals(new int[] {1, 150}, engine.loadedSAGuideModeAndOffset(0));
        assertEquals(ResultCode.SUCCESS, player.play());
        assertEquals(id, listener.await("start", 1, WAIT).get(0).intArg(0));
    }
}
