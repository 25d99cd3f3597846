/*
 * Records the current filter settings on the Java side. They are an int of enabled filter-function
 * bits plus a vocal-cancel flag and one mode enum each for beat blaster, sound field and applause
 * effect. Setters store values as given, and nothing here checks them or makes them agree with one
 * another.
 */
package jp.selvedex.mle.pmg.player.data;

/**
 * フィルタ機能の設定状態
 */
public class FilterStatus {

    /**
     * フィルタ機能ID (ビット値)
     */
    public enum FilterFunctionId {
        /**
         * Each ID is a distinct bit, so IDs can be combined with bitwise OR. For example,
         * VOCAL_CANCEL | BEAT_BLASTER gives 0x05, and NONE adds nothing.
         */
        NONE(0x00),
        VOCAL_CANCEL(0x01),
        APPLAUSE_EFFECT(0x02),
        BEAT_BLASTER(0x04),
        SOUND_FIELD_CONTROLLER(0x08);

        private int mValue;

        FilterFunctionId(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    /** ビートブラスタモード */
    public enum BeatBlasterMode {
        /**
         * getValue gives the int form of each mode: 0 for OFF and 1 for ON.
         */
        OFF(0),
        ON(1);

        private int mValue;

        BeatBlasterMode(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    /** サウンドフィールドモード */
    public enum SoundFieldMode {
        OFF(0),
        CUSTOM(1);      // setSoundFieldCustomData() で設定したデータを使用

        private int mValue;

        SoundFieldMode(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    /** 拍手機能モード */
    public enum ApplauseEffectMode {
        /**
         * Unlike the other enums here, this one carries no explicit int value, so only its
         * constant identity or ordinal can tell the modes apart.
         */
        ApplauseModeOff,
        ApplauseModeOn
    }

    /**
     * Starts at NONE's value 0, meaning no filter bits are set.
     */
    private int mFilterFunctionEnable = FilterFunctionId.NONE.getValue();
    private boolean mVocalCancelEnable = false;
    private BeatBlasterMode mBeatBlasterMode = BeatBlasterMode.OFF;
    private SoundFieldMode mSoundFieldMode = SoundFieldMode.OFF;
    private ApplauseEffectMode mApplauseEffectMode = ApplauseEffectMode.ApplauseModeOff;

    public int getFilterFunctionEnable() {
        return mFilterFunctionEnable;
    }

    public void setFilterFunctionEnable(int filter) {
        // Stored as given, so any bits, including ones no FilterFunctionId defines, are kept.
        mFilterFunctionEnable = filter;
    }

    public boolean isVocalCancelEnable() {
        return mVocalCancelEnable;
    }

    public void vocalCancelEnable(boolean isEnable) {
        // Updates only the flag. The VOCAL_CANCEL bit in the filter-function mask is left as it
        // was.
        mVocalCancelEnable = isEnable;
    }

    public BeatBlasterMode getBeatBlasterMode() {
        return mBeatBlasterMode;
    }

    public void setBeatBlasterMode(BeatBlasterMode mode) {
        mBeatBlasterMode = mode;
    }

    public SoundFieldMode getSoundFieldMode() {
        return mSoundFieldMode;
    }

    public void setSoundFieldMode(SoundFieldMode mode) {
        mSoundFieldMode = mode;
    }

    public ApplauseEffectMode getApplauseEffectMode() {
        return mApplauseEffectMode;
    }

    public void setApplauseEffectMode(ApplauseEffectMode mode) {
        mApplauseEffectMode = mode;
    }
}
