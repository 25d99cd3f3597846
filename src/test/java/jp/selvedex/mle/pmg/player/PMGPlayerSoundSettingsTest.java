/*
 * Checks the sound settings: the filter mask and mutually exclusive filters, sound field custom
 * data sizes, the applause effect, time alignment presets and values, multi-band equalizer
 * presets, custom data and gains, 13/31 band conversion, and output level limits. The mask helper
 * ORs filter function IDs into the value setFilterConfig takes. Each setter is checked through its
 * ResultCode and the matching status object.
 */
package jp.selvedex.mle.pmg.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;

import jp.selvedex.mle.pmg.player.PMGPlayer.MultiBandEQConvertBandMode;
import jp.selvedex.mle.pmg.player.PMGPlayer.ResultCode;
import jp.selvedex.mle.pmg.player.data.FilterStatus;
import jp.selvedex.mle.pmg.player.data.FilterStatus.BeatBlasterMode;
import jp.selvedex.mle.pmg.player.data.FilterStatus.FilterFunctionId;
import jp.selvedex.mle.pmg.player.data.FilterStatus.SoundFieldMode;
import jp.selvedex.mle.pmg.player.data.MultiBandEqualizerStatus.EqualizerType;
import jp.selvedex.mle.pmg.player.data.MultiBandEqualizerStatus.PresetId;
import jp.selvedex.mle.pmg.player.data.OutputLevelRange;
import jp.selvedex.mle.pmg.player.data.TimeAlignmentStatus;
import jp.selvedex.mle.pmg.player.data.TimeAlignmentValue;
import jp.selvedex.mle.pmg.testing.PlayerTestBase;
import jp.selvedex.mle.pmg.testing.Players;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PMGPlayerSoundSettingsTest extends PlayerTestBase {

    /**
     * With no IDs the mask is 0.
     */
    private static int mask(FilterFunctionId... ids) {
        int mask = 0;
        for (FilterFunctionId id : ids) {
            mask |= id.getValue();
        }
        return mask;
    }

    @Test
    public void filtersFollowTheirMaskAndExcludeEachOther() throws Exception {
        FilterStatus status = player.getFilterStatus();
        assertEquals(ResultCode.SUCCESS, player.setFilterConfig(mask(FilterFunctionId.VOCAL_CANCEL, FilterFunctionId.BEAT_BLASTER)));
        // The sound field is outside this mask, so its mode cannot be set.
        assertEquals(ResultCode.FAILED, player.setFilterSoundFieldMode(SoundFieldMode.CUSTOM));
        assertEquals(ResultCode.SUCCESS, player.setFilterVoiceCancel(true));
        assertTrue(status.isVocalCancelEnable());
        // switching one on turns the others off
        assertEquals(ResultCode.SUCCESS, player.setFilterBeatBlasterMode(BeatBlasterMode.ON));
        assertEquals(BeatBlasterMode.ON, status.getBeatBlasterMode());
        assertFalse(status.isVocalCancelEnable());

        // a new mask turns off what it leaves out
        assertEquals(ResultCode.SUCCESS, player.setFilterConfig(mask(FilterFunctionId.VOCAL_CANCEL, FilterFunctionId.SOUND_FIELD_CONTROLLER)));
        assertEquals(BeatBlasterMode.OFF, status.getBeatBlasterMode());
        // Beat blaster is no longer in the mask, so it cannot be switched back on.
        assertEquals(ResultCode.FAILED, player.setFilterBeatBlasterMode(BeatBlasterMode.ON));
        assertEquals(ResultCode.SUCCESS, player.setFilterVoiceCancel(true));
        assertEquals(ResultCode.SUCCESS, player.setFilterSoundFieldMode(SoundFieldMode.CUSTOM));
        assertEquals(SoundFieldMode.CUSTOM, status.getSoundFieldMode());
        // Turning the sound field on switched vocal cancel off again.
        assertFalse(status.isVocalCancelEnable());
        assertEquals(ResultCode.SUCCESS, player.setFilterConfig(FilterFunctionId.NONE.getValue()));
        assertEquals(SoundFieldMode.OFF, status.getSoundFieldMode());
        // With an empty mask, every filter setter in this test is refused.
        assertEquals(ResultCode.FAILED, player.setFilterVoiceCancel(true));

        // The four arrays at their declared sizes are accepted even with no filter enabled.
        assertEquals(ResultCode.SUCCESS, player.setSoundFieldCustomData(new byte[PMGPlayer.PMG_SFC_CUSTOM_FRONT_COEF_BYTESIZE],
                new byte[PMGPlayer.PMG_SFC_CUSTOM_FRONT_DELAY_BYTESIZE], new byte[PMGPlayer.PMG_SFC_CUSTOM_REAR_COEF_BYTESIZE],
                new byte[PMGPlayer.PMG_SFC_CUSTOM_REAR_DELAY_BYTESIZE]));
        // A front delay array one byte short is refused.
        assertEquals(ResultCode.FAILED, player.setSoundFieldCustomData(new byte[PMGPlayer.PMG_SFC_CUSTOM_FRONT_COEF_BYTESIZE],
                new byte[PMGPlayer.PMG_SFC_CUSTOM_FRONT_DELAY_BYTESIZE - 1], null, null));
        assertEquals(ResultCode.FAILED, player.setSoundFieldCustomData(null, new byte[PMGPlayer.PMG_SFC_CUSTOM_FRONT_DELAY_BYTESIZE],
                null, null));
    }

    @Test
    public void applauseNeedsItsFunctionAndRestartsPlayback() throws Exception {
        String folder = tmp.newFolder("applause").getPath();
        // Until APPLAUSE_EFFECT is in the mask, both opening the effect and setting its volume are
        // refused.
        assertEquals(ResultCode.FAILED, player.applauseEffectInitialize(folder));
        assertEquals(ResultCode.FAILED, player.applauseEffectSetVolume(-6.0f));
        assertEquals(ResultCode.SUCCESS, player.setFilterConfig(FilterFunctionId.APPLAUSE_EFFECT.getValue()));
        // A missing folder is refused, while the existing empty one is accepted.
        assertEquals(ResultCode.FAILED, player.applauseEffectInitialize(folder + "/missing"));
        assertEquals(ResultCode.SUCCESS, player.applauseEffectInitialize(folder));

        ArrayList<Integer> ids = Players.registerTones(player, tmp, 1, 2.0);
        assertEquals(ResultCode.SUCCESS, player.addMusicToPlaylist(ids));
        assertEquals(ResultCode.SUCCESS, player.play());
        listener.await("start", 1, WAIT);
        // The filter mask cannot be changed during playback.
        assertEquals(ResultCode.FAILED, player.setFilterConfig(FilterFunctionId.NONE.getValue()));
        // while playing: stopped, applied and played again
        assertEquals(ResultCode.SUCCESS, player.applauseEffectSetMode(FilterStatus.ApplauseEffectMode.ApplauseModeOn));
        assertTrue(player.isPlaying());
        // Each applause change while playing adds another "start". No "pause" appears, because the
        // restart does not report one.
        listener.await("start", 2, WAIT);
        assertEquals(ResultCode.SUCCESS, player.applauseEffectSetVolume(-6.0f));
        listener.await("start", 3, WAIT);
        assertTrue(listener.events("pause").isEmpty());
    }

    @Test
    public void timeAlignmentPresetsAndValuesAreApplied() throws Exception {
        // presets can be read before open
        TimeAlignmentValue preset = new PMGPlayer().getTimeAlignmentPreset(TimeAlignmentStatus.PresetId.STANDARD,
                TimeAlignmentStatus.SeatPosition.FRONT_RIGHT);
        // All nine channel delays of the preset.
        int[] delays = {preset.getLeft_ch0(), preset.getRight_ch0(), preset.getLeft_ch1(), preset.getRight_ch1(),
            preset.getLeft_ch2(), preset.getRight_ch2(), preset.getLeft_ch3(), preset.getRight_ch3(), preset.getRear_center()};
        // the front right speaker is nearest the front right seat: it waits longest; the farthest waits none
        int max = 0;
        // Starting at MAX_VALUE lets the first delay replace it; max can start at 0 because
        // negative delays are refused.
        int min = Integer.MAX_VALUE;
        for (int d : delays) {
            max = Math.max(max, d);
            min = Math.min(min, d);
        }
        assertEquals(max, preset.getRight_ch0());
        assertEquals(0, min);
        assertTrue(max > 0);

        assertEquals(ResultCode.SUCCESS, player.setTimeAlignment(TimeAlignmentStatus.PresetId.STANDARD,
                TimeAlignmentStatus.SeatPosition.FRONT_RIGHT));
        // Applying the preset puts the same delay into the player's status.
        assertEquals(preset.getRight_ch0(), player.getTimeAlignmentStatus().getTimeAlignmentValue().getRight_ch0());
        TimeAlignmentValue value = new TimeAlignmentValue();
        value.setRear_center(1500);
        assertEquals(ResultCode.SUCCESS, player.setTimeAlignment(value));
        // The status holds the very object passed in, so later changes to it show through.
        assertSame(value, player.getTimeAlignmentStatus().getTimeAlignmentValue());
        TimeAlignmentValue negative = new TimeAlignmentValue();
        negative.setLeft_ch0(-1);
        // A negative delay is refused and the earlier value stays in place.
        assertEquals(ResultCode.FAILED, player.setTimeAlignment(negative));
        assertSame(value, player.getTimeAlignmentStatus().getTimeAlignmentValue());
    }

    /**
     * Unboxes each element, so a null entry would throw a NullPointerException.
     */
    private static float[] floats(ArrayList<Float> list) {
        float[] out = new float[list.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = list.get(i);
        }
        return out;
    }

    @Test
    public void equalizerPresetsCustomDataAndGains() throws Exception {
        float[] bass13 = floats(player.getMultiBandEqualizerPreset(EqualizerType.TYPE_13_BAND, PresetId.BASS_BOOST));
        float[] bass31 = floats(player.getMultiBandEqualizerPreset(EqualizerType.TYPE_31_BAND, PresetId.BASS_BOOST));
        assertEquals(13, bass13.length);
        assertEquals(31, bass31.length);
        // The bass boost preset is positive in the lowest band and zero in the highest, in both
        // band counts.
        assertTrue(bass13[0] > 0 && bass13[12] == 0 && bass31[0] > 0 && bass31[30] == 0);

        float[] custom = new float[13];
        custom[3] = -4.5f;
        assertEquals(ResultCode.SUCCESS, player.setMultiBandEqualizerCustomData(EqualizerType.TYPE_13_BAND, custom));
        // Custom data is read back through the CUSTOM preset ID.
        assertArrayEquals(custom, floats(player.getMultiBandEqualizerPreset(EqualizerType.TYPE_13_BAND, PresetId.CUSTOM)), 0);
        // Twelve values for 13 bands are refused, and custom data for TYPE_NONE is refused too.
        assertEquals(ResultCode.FAILED, player.setMultiBandEqualizerCustomData(EqualizerType.TYPE_13_BAND, new float[12]));
        assertEquals(ResultCode.FAILED, player.setMultiBandEqualizerCustomData(EqualizerType.TYPE_NONE, custom));
        assertEquals(ResultCode.SUCCESS, player.setMultiBandEqualizer(EqualizerType.TYPE_13_BAND, PresetId.CUSTOM));
        assertEquals(ResultCode.SUCCESS, player.setMultiBandEqualizer(EqualizerType.TYPE_31_BAND, PresetId.BASS_BOOST));

        ArrayList<Float> gains = new ArrayList<>(Collections.nCopies(13, 2.0f));
        assertEquals(ResultCode.SUCCESS, player.setMultiBandEqualizer(EqualizerType.TYPE_13_BAND, gains));
        assertEquals(EqualizerType.TYPE_13_BAND, player.getMultiBandEqualizerStatus().getEqualizerType());
        assertEquals(gains, player.getMultiBandEqualizerStatus().getBandGainInfo());
        // Thirteen gains for 31 bands are refused, and the type stays at 13 bands.
        assertEquals(ResultCode.FAILED, player.setMultiBandEqualizer(EqualizerType.TYPE_31_BAND, gains));
        assertEquals(EqualizerType.TYPE_13_BAND, player.getMultiBandEqualizerStatus().getEqualizerType());
        // a longer list than the bands: the first 31 are taken
        ArrayList<Float> gains32 = new ArrayList<>(Collections.nCopies(32, 1.0f));
        assertEquals(ResultCode.SUCCESS, player.setMultiBandEqualizer(EqualizerType.TYPE_31_BAND, gains32));
        assertEquals(EqualizerType.TYPE_31_BAND, player.getMultiBandEqualizerStatus().getEqualizerType());
    }

    @Test
    public void convertBandKeepsTheCurve() throws Exception {
        float[] flat13 = new float[13];
        java.util.Arrays.fill(flat13, 3.0f);
        float[] out31 = new float[31];
        // A flat 3 dB curve stays flat at every one of the 31 output bands.
        assertEquals(ResultCode.SUCCESS, player.convertBand(MultiBandEQConvertBandMode.CONVERT_EQ_MODE_13_31, flat13, out31));
        for (float g : out31) {
            assertEquals(3.0f, g, 1e-5f);
        }
        // a curve keeps its shape both ways
        float[] bass13 = floats(player.getMultiBandEqualizerPreset(EqualizerType.TYPE_13_BAND, PresetId.BASS_BOOST));
        assertEquals(ResultCode.SUCCESS, player.convertBand(MultiBandEQConvertBandMode.CONVERT_EQ_MODE_13_31, bass13, out31));
        // The end bands map onto each other, and the falling bass curve stays non-increasing
        // across all 31 bands.
        assertEquals(bass13[0], out31[0], 1e-5f);
        assertEquals(0.0f, out31[30], 1e-5f);
        for (int i = 1; i < 31; i++) {
            assertTrue(out31[i] <= out31[i - 1]);
        }
        float[] back13 = new float[13];
        assertEquals(ResultCode.SUCCESS, player.convertBand(MultiBandEQConvertBandMode.CONVERT_EQ_MODE_31_13, out31, back13));
        assertEquals(0.0f, back13[12], 1e-5f);
        for (int i = 1; i < 13; i++) {
            assertTrue(back13[i] <= back13[i - 1]);
        }
        // Converting back keeps the boost, with the lowest band above the middle band 6.
        assertTrue(back13[0] > back13[6]);

        // Arrays of the wrong length are refused in both directions.
        assertEquals(ResultCode.FAILED, player.convertBand(MultiBandEQConvertBandMode.CONVERT_EQ_MODE_13_31, new float[12], out31));
        assertEquals(ResultCode.FAILED, player.convertBand(MultiBandEQConvertBandMode.CONVERT_EQ_MODE_31_13, out31, new float[12]));
    }

    @Test
    public void outputLevelStaysInTheDevicesRange() throws Exception {
        OutputLevelRange range = player.getOutputLevelRange();
        assertTrue(range.getMinLevel() < range.getMaxLevel());
        // Both ends of the range are accepted and one step beyond either end is refused, so the
        // range is inclusive.
        assertEquals(ResultCode.SUCCESS, player.setOutputLevel(range.getMinLevel()));
        assertEquals(ResultCode.SUCCESS, player.setOutputLevel(range.getMaxLevel()));
        assertEquals(ResultCode.FAILED, player.setOutputLevel(range.getMaxLevel() + 1));
        assertEquals(ResultCode.FAILED, player.setOutputLevel(range.getMinLevel() - 1));
        // Compression can be switched on and off.
        assertEquals(ResultCode.SUCCESS, player.setAudioCompress(true));
        assertEquals(ResultCode.SUCCESS, player.setAudioCompress(false));
    }
}
