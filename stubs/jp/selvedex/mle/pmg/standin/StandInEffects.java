/*
 * Stand-in for the native engine library "PMG" (outside code that can't be had): its effects and
 * output settings. Part of the engine stand-in that ShadowPMGJni plays under Robolectric; see README.md.
 * It is a renderer stand-in: the settings are checked as an engine would and kept as state, the
 * samples are not changed. The equalizer presets, the band conversions and the time-alignment
 * presets are computed for real.
 */
package jp.selvedex.mle.pmg.standin;

import java.io.File;

/** Filters, applause, time alignment, equalizer, output level and compression. */
class StandInEffects {
    static final int EQ_NO_ERR = 100;
    static final int EQ_ERR = 101;
    static final int CONVERT_NO_ERR = 600;
    static final int CONVERT_ERR = 601;

    private static final int FILTER_VOCAL_CANCEL = 0x01;
    private static final int FILTER_APPLAUSE = 0x02;
    private static final int FILTER_BEAT_BLASTER = 0x04;
    private static final int FILTER_SOUND_FIELD = 0x08;
    private static final int FILTER_ALL = 0x0F;

    private static final int SFC_FRONT_COEF_SIZE = 180;
    private static final int SFC_FRONT_DELAY_SIZE = 100;
    private static final int SFC_REAR_COEF_SIZE = 52;
    private static final int SFC_REAR_DELAY_SIZE = 56;

    private static final int PRESET_BASS_BOOST = 1;
    private static final float EQ_GAIN_LIMIT = 20.0f;
    private static final int MAX_DELAY_USEC = 20000;
    private static final float OUTPUT_LEVEL_MIN = -60.0f;
    private static final float OUTPUT_LEVEL_MAX = 0.0f;
    private static final double SOUND_SPEED = 343.0; // m/s

    /**
     * The STANDARD cabin (preset 0): speakers as x (right), y (forward) in metres, in the order of
     * the nine delays (left/right of channels 0 to 3, then rear centre).
     */
    private static final double[][] STANDARD_SPEAKERS = {
        {-0.75, 0.3}, {0.75, 0.3}, {-0.75, -1.0}, {0.75, -1.0}, {-0.6, 0.9}, {0.6, 0.9},
        {-0.55, -1.6}, {0.55, -1.6}, {0.0, -1.7}};
    /** Seats of the STANDARD cabin: FRONT_RIGHT (0). */
    private static final double[][] STANDARD_SEATS = {{0.4, 0.0}};

    private int mFilterMask = 0;
    private boolean mVocalCancel = false;
    private int mBeatBlasterMode = 0;
    private int mSoundFieldMode = 0;
    private byte[][] mSoundFieldCustom = null;
    private String mApplauseFolder = null;
    private int mApplauseMode = 0;
    private float mApplauseVolume = 0.0f;
    private final int[] mTimeAlignment = new int[9];
    private int mEqType = 0;
    private float[] mEqGains = new float[0];
    private float mOutputLevel = OUTPUT_LEVEL_MAX;
    private boolean mCompress = false;

    synchronized boolean filterInit(int mask) {
        if ((mask & ~FILTER_ALL) != 0) {
            return false;
        }
        // the functions that the new mask leaves out are turned off
        mFilterMask = mask;
        mVocalCancel &= enabled(FILTER_VOCAL_CANCEL);
        mBeatBlasterMode = enabled(FILTER_BEAT_BLASTER) ? mBeatBlasterMode : 0;
        mSoundFieldMode = enabled(FILTER_SOUND_FIELD) ? mSoundFieldMode : 0;
        mApplauseMode = enabled(FILTER_APPLAUSE) ? mApplauseMode : 0;
        return true;
    }

    private boolean enabled(int bit) {
        return (mFilterMask & bit) != 0;
    }

    synchronized boolean setVocalCancel(boolean enable) {
        if (enable && !enabled(FILTER_VOCAL_CANCEL)) {
            return false;
        }
        mVocalCancel = enable;
        if (enable) {
            // one of vocal cancel, beat blaster and sound field at a time
            mBeatBlasterMode = 0;
            mSoundFieldMode = 0;
        }
        return true;
    }

    synchronized boolean setBeatBlasterMode(int mode) {
        if (mode < 0 || mode > 1 || (mode != 0 && !enabled(FILTER_BEAT_BLASTER))) {
            return false;
        }
        mBeatBlasterMode = mode;
        if (mode != 0) {
            mVocalCancel = false;
            mSoundFieldMode = 0;
        }
        return true;
    }

    synchronized boolean setSoundFieldMode(int mode) {
        if (mode < 0 || mode > 1 || (mode != 0 && !enabled(FILTER_SOUND_FIELD))) {
            return false;
        }
        mSoundFieldMode = mode;
        if (mode != 0) {
            mVocalCancel = false;
            mBeatBlasterMode = 0;
        }
        return true;
    }

    synchronized boolean setSoundFieldCustomData(byte[] frontCoef, byte[] frontDelay, byte[] rearCoef, byte[] rearDelay) {
        if (null == frontCoef || frontCoef.length != SFC_FRONT_COEF_SIZE
                || null == frontDelay || frontDelay.length != SFC_FRONT_DELAY_SIZE
                || (null != rearCoef && rearCoef.length != SFC_REAR_COEF_SIZE)
                || (null != rearDelay && rearDelay.length != SFC_REAR_DELAY_SIZE)) {
            return false;
        }
        mSoundFieldCustom = new byte[][] {frontCoef.clone(), frontDelay.clone(),
            null == rearCoef ? null : rearCoef.clone(), null == rearDelay ? null : rearDelay.clone()};
        return true;
    }

    synchronized boolean setApplauseFolder(String folder) {
        if (!enabled(FILTER_APPLAUSE) || null == folder || !new File(folder).isDirectory()) {
            return false;
        }
        mApplauseFolder = folder;
        return true;
    }

    synchronized boolean setApplauseMode(int mode) {
        if (!enabled(FILTER_APPLAUSE) || mode < 0 || mode > 1 || (mode != 0 && null == mApplauseFolder)) {
            return false;
        }
        mApplauseMode = mode;
        return true;
    }

    synchronized boolean setApplauseVolume(float decibel) {
        if (!enabled(FILTER_APPLAUSE) || !(decibel >= OUTPUT_LEVEL_MIN && decibel <= 12.0f)) {
            return false;
        }
        mApplauseVolume = decibel;
        return true;
    }

    synchronized boolean setTimeAlignment(int[] delays) {
        for (int delay : delays) {
            if (delay < 0 || delay > MAX_DELAY_USEC) {
                return false;
            }
        }
        System.arraycopy(delays, 0, mTimeAlignment, 0, mTimeAlignment.length);
        return true;
    }

    /** Delays (usec) that make every speaker's sound reach the seat together. */
    static boolean presetTimeAlignment(int presetId, int seatPosition, int[] out) {
        if (presetId != 0 || seatPosition < 0 || seatPosition >= STANDARD_SEATS.length || out.length < 9) {
            return false;
        }
        double[] seat = STANDARD_SEATS[seatPosition];
        double[] distance = new double[STANDARD_SPEAKERS.length];
        double farthest = 0;
        for (int i = 0; i < distance.length; i++) {
            distance[i] = Math.hypot(STANDARD_SPEAKERS[i][0] - seat[0], STANDARD_SPEAKERS[i][1] - seat[1]);
            farthest = Math.max(farthest, distance[i]);
        }
        for (int i = 0; i < distance.length; i++) {
            out[i] = (int) Math.round((farthest - distance[i]) / SOUND_SPEED * 1e6);
        }
        return true;
    }

    /** Centre frequency of band i of n, log-spaced from 20 Hz to 20 kHz. */
    private static double bandFrequency(int n, int i) {
        return 20.0 * Math.pow(1000.0, (double) i / (n - 1));
    }

    static int presetBandEq(int type, int presetId, float[] out) {
        if ((type != 5 && type != 13 && type != 31) || presetId != PRESET_BASS_BOOST || out.length < type) {
            return EQ_ERR;
        }
        for (int i = 0; i < type; i++) {
            double f = bandFrequency(type, i);
            double t = Math.log(f / 60.0) / Math.log(250.0 / 60.0);
            out[i] = (float) (6.0 * (1.0 - Math.max(0.0, Math.min(1.0, t))));
        }
        return EQ_NO_ERR;
    }

    synchronized int setBandEq(int type, float[] gains, int singleBand, float singleGain) {
        if ((type != 0 && type != 5 && type != 13 && type != 31) || null == gains || gains.length < type
                || singleBand < 0 || (type > 0 && singleBand >= type)) {
            return EQ_ERR;
        }
        for (int i = 0; i < type; i++) {
            if (!(Math.abs(gains[i]) <= EQ_GAIN_LIMIT)) {
                return EQ_ERR;
            }
        }
        mEqType = type;
        mEqGains = java.util.Arrays.copyOf(gains, type);
        return EQ_NO_ERR;
    }

    /** 13 bands to 31: each 31-band gain is interpolated (in log frequency) between its 13-band neighbours. */
    static int convert13x31(float[] in13, float[] out31) {
        if (null == in13 || null == out31 || in13.length < 13 || out31.length < 31) {
            return CONVERT_ERR;
        }
        for (int i = 0; i < 31; i++) {
            double u = i * 12.0 / 30.0;
            int j = Math.min(11, (int) Math.floor(u));
            double t = u - j;
            out31[i] = (float) (in13[j] * (1 - t) + in13[j + 1] * t);
        }
        return CONVERT_NO_ERR;
    }

    /** 31 bands to 13: each 13-band gain is the average of the 31-band gains within its band. */
    static int convert31x13(float[] in31, float[] out13) {
        if (null == in31 || null == out13 || in31.length < 31 || out13.length < 13) {
            return CONVERT_ERR;
        }
        for (int j = 0; j < 13; j++) {
            int from = Math.max(0, (int) Math.ceil((j - 0.5) * 2.5));
            int to = Math.min(30, (int) Math.floor((j + 0.5) * 2.5));
            double sum = 0;
            for (int i = from; i <= to; i++) {
                sum += in31[i];
            }
            out13[j] = (float) (sum / (to - from + 1));
        }
        return CONVERT_NO_ERR;
    }

    static boolean outputLevelRange(float[] levels) {
        if (null == levels || levels.length < 2) {
            return false;
        }
        levels[0] = OUTPUT_LEVEL_MIN;
        levels[1] = OUTPUT_LEVEL_MAX;
        return true;
    }

    synchronized boolean setOutputLevel(float decibel) {
        if (!(decibel >= OUTPUT_LEVEL_MIN && decibel <= OUTPUT_LEVEL_MAX)) {
            return false;
        }
        mOutputLevel = decibel;
        return true;
    }

    synchronized boolean setAudioCompress(boolean enable) {
        mCompress = enable;
        return true;
    }
}
