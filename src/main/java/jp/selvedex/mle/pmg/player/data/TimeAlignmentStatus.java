/*
 * Wraps a single TimeAlignmentValue together with enums that name the only defined preset
 * (STANDARD, 0) and seat position (FRONT_RIGHT, 0).
 */
package jp.selvedex.mle.pmg.player.data;

/**
 * タイムアライメントの設定状態
 */
public class TimeAlignmentStatus {

    /** タイムアライメントプリセットID */
    public enum PresetId {
        STANDARD(0);        // 標準の車室

        private int mValue;

        PresetId(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    /** 座席位置 */
    public enum SeatPosition {
        FRONT_RIGHT(0);     // 前席右

        private int mValue;

        SeatPosition(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    /**
     * Starts as a fresh value object with every delay at 0.
     */
    private TimeAlignmentValue mTimeAlignmentValue = new TimeAlignmentValue();

    public TimeAlignmentValue getTimeAlignmentValue() {
        // Returns the stored object itself, so changing it changes this status.
        return mTimeAlignmentValue;
    }

    public void setTimeAlignmentValue(TimeAlignmentValue value) {
        // Stores the given reference without copying. A null argument is kept and then returned by
        // the getter.
        mTimeAlignmentValue = value;
    }
}
