/*
 * Holds the SingNow settings: TTS version string, enable flag, guide balance, emphasis flag and
 * guide mode number. Defaults are an empty version, disabled, balance 1.0, no emphasis and mode 0.
 * Setters store values unchecked.
 */
package jp.selvedex.mle.pmg.player.data;

/**
 * SingNow(歌ガイド)の設定状態
 */
public class SingNowStatus {

    private String mTTSVersion = "";
    private boolean mSingNowEnable = false;
    /**
     * Starts at 1.0. The setter accepts any float without range checking.
     */
    private float mGuideBalance = 1.0f;
    private boolean mEmphasiseEnable = false;
    /**
     * Mode 0 is the initial value. Any int is accepted.
     */
    private int mGuideMode = 0;

    public String getTTSVersion() {
        return mTTSVersion;
    }

    public void setTTSVersion(String version) {
        mTTSVersion = version;
    }

    public boolean isSingNowEnable() {
        return mSingNowEnable;
    }

    public void setSingNowEnable(boolean isEnable) {
        mSingNowEnable = isEnable;
    }

    public float getGuideBalance() {
        return mGuideBalance;
    }

    public void setGuideBalance(float balance) {
        mGuideBalance = balance;
    }

    public boolean isEmphasiseEnable() {
        return mEmphasiseEnable;
    }

    public void setEmphasiseEnable(boolean isEnable) {
        mEmphasiseEnable = isEnable;
    }

    public int getGuideMode() {
        return mGuideMode;
    }

    public void setGuideMode(int modeNo) {
        mGuideMode = modeNo;
    }
}
