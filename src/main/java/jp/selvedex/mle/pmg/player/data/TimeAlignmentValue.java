/*
 * Mutable holder for nine per-channel delay values, a left/right pair for each of channels 0
 * through 3 plus a rear-center value. Each has a plain getter and setter that accept any int
 * without range checks. The field order matches the nine delay arguments of the native
 * setTimeAlignment.
 */
package jp.selvedex.mle.pmg.player.data;

/**
 * タイムアライメント値 (各チャンネルの遅延値)
 */
public class TimeAlignmentValue {

    /**
     * Every delay starts at 0 until a setter or whole-object replacement changes it.
     */
    private int mLeft_ch0 = 0;
    private int mRight_ch0 = 0;
    private int mLeft_ch1 = 0;
    private int mRight_ch1 = 0;
    private int mLeft_ch2 = 0;
    private int mRight_ch2 = 0;
    private int mLeft_ch3 = 0;
    private int mRight_ch3 = 0;
    /**
     * The ninth value, without the left/right pair used by the channel fields.
     */
    private int mRear_center = 0;

    public int getLeft_ch0() {
        return mLeft_ch0;
    }

    public void setLeft_ch0(int value) {
        mLeft_ch0 = value;
    }

    public int getRight_ch0() {
        return mRight_ch0;
    }

    public void setRight_ch0(int value) {
        mRight_ch0 = value;
    }

    public int getLeft_ch1() {
        return mLeft_ch1;
    }

    public void setLeft_ch1(int value) {
        mLeft_ch1 = value;
    }

    public int getRight_ch1() {
        return mRight_ch1;
    }

    public void setRight_ch1(int value) {
        mRight_ch1 = value;
    }

    public int getLeft_ch2() {
        return mLeft_ch2;
    }

    public void setLeft_ch2(int value) {
        mLeft_ch2 = value;
    }

    public int getRight_ch2() {
        return mRight_ch2;
    }

    public void setRight_ch2(int value) {
        mRight_ch2 = value;
    }

    public int getLeft_ch3() {
        return mLeft_ch3;
    }

    public void setLeft_ch3(int value) {
        mLeft_ch3 = value;
    }

    public int getRight_ch3() {
        return mRight_ch3;
    }

    public void setRight_ch3(int value) {
        mRight_ch3 = value;
    }

    public int getRear_center() {
        return mRear_center;
    }

    public void setRear_center(int value) {
        mRear_center = value;
    }
}
