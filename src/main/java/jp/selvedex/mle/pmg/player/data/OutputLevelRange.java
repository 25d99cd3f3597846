/*
 * Holds the minimum and maximum output level in dB, both 0 until set. The setters do no ordering
 * check, so min can exceed max.
 */
package jp.selvedex.mle.pmg.player.data;

/**
 * 出力レベルの可変レンジ (dB)
 */
public class OutputLevelRange {

    private float mMinLevel = 0.0f;
    private float mMaxLevel = 0.0f;

    public float getMinLevel() {
        return mMinLevel;
    }

    public void setMinLevel(float level) {
        mMinLevel = level;
    }

    public float getMaxLevel() {
        return mMaxLevel;
    }

    public void setMaxLevel(float level) {
        mMaxLevel = level;
    }
}
