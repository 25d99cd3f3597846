/*
 * Play range of a track in milliseconds, as in/out/mix points that all start at 0. It has no ahead
 * point, unlike the sample-based range in PMGPlayerInformation, and the setters accept any values
 * without checking their order.
 */
package jp.selvedex.mle.pmg.player.data;

/**
 * 楽曲の再生範囲 (ミリ秒)
 */
public class PlayRange {

    private int mInPoint = 0;
    private int mOutPoint = 0;
    private int mMixPoint = 0;

    public int getInPoint() {
        return mInPoint;
    }

    public void setInPoint(int inPoint) {
        mInPoint = inPoint;
    }

    public int getOutPoint() {
        return mOutPoint;
    }

    public void setOutPoint(int outPoint) {
        mOutPoint = outPoint;
    }

    public int getMixPoint() {
        return mMixPoint;
    }

    public void setMixPoint(int mixPoint) {
        mMixPoint = mixPoint;
    }
}
