/*
 * Stores one player's (deck's) state for a loaded track. This covers its identity, file path,
 * total samples and load-error flag, the feature inputs (source media, volume correction, offset,
 * feature bytes) and four play-range points. The three init methods reset these groups: initAll
 * resets identity and load state and then calls the other two, so one call returns the object to
 * its unloaded state.
 */
package jp.selvedex.mle.pmg.player.data;

/**
 * プレイヤー(デッキ)ごとの内部情報
 * 再生範囲と総サンプル数はチャンネル付きサンプル数で保持する
 */
public class PMGPlayerInformation {

    /** 楽曲の記録媒体 */
    public enum SourceMedia {
        /**
         * The only source media defined, with getValue 0. It is also the value
         * initMusicFeatureInfo restores.
         */
        SRCTYPE_SDUSB(0);   // SDカード / USBメモリ

        private int mValue;

        SourceMedia(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    private int mMusicID;
    private int mTrackNo;
    private String mFilePath;
    private int mTotalSample;
    private boolean mLoadError;
    private SourceMedia mSourceMedia;
    private float mVolumeCorrect;
    private int mOffsetSample;
    private byte[] mMusicFeatureData;
    private int mInPoint;
    private int mOutPoint;
    private int mMixPoint;
    private int mAheadPoint;

    public PMGPlayerInformation() {
        initAll();
    }

    /**
     * 全情報を初期化 (楽曲未ロード状態)
     */
    public void initAll() {
        // An ID and track number of -1 mark that no track is loaded, and a total of 0 goes with
        // that.
        mMusicID = -1;
        mTrackNo = -1;
        mFilePath = "";
        mTotalSample = 0;
        mLoadError = false;
        initMusicFeatureInfo();
        initPlayRange();
    }

    /**
     * 楽曲特徴量関連の情報を初期化
     */
    public void initMusicFeatureInfo() {
        mSourceMedia = SourceMedia.SRCTYPE_SDUSB;
        // The volume correction resets to 1.0. The offset and feature data reset to 0 and null.
        mVolumeCorrect = 1.0f;
        mOffsetSample = 0;
        mMusicFeatureData = null;
    }

    /**
     * 再生範囲を初期化
     */
    public void initPlayRange() {
        mInPoint = 0;
        mOutPoint = 0;
        mMixPoint = 0;
        mAheadPoint = 0;
    }

    /**
     * 再生範囲を設定
     * @param range [0]:Inポイント [1]:Outポイント [2]:Mixポイント [3]:Aheadポイント
     */
    public void setPlayRange(int[] range) {
        // The array must hold at least four entries, or ArrayIndexOutOfBoundsException is thrown
        // after the earlier points have already been overwritten. Entries past index 3 are
        // ignored.
        mInPoint = range[0];
        mOutPoint = range[1];
        mMixPoint = range[2];
        mAheadPoint = range[3];
    }

    public int getMusicID() {
        return mMusicID;
    }

    public void setMusicID(int musicID) {
        mMusicID = musicID;
    }

    public int getTrackNo() {
        return mTrackNo;
    }

    public void setTrackNo(int trackNo) {
        mTrackNo = trackNo;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public void setFilePath(String filePath) {
        mFilePath = filePath;
    }

    public int getTotalSample() {
        return mTotalSample;
    }

    public void setTotalSample(int totalSample) {
        mTotalSample = totalSample;
    }

    public boolean getLoadError() {
        return mLoadError;
    }

    public void setLoadError(boolean loadError) {
        mLoadError = loadError;
    }

    public void setSourceMedia(SourceMedia media) {
        mSourceMedia = media;
    }

    public void setVolumeCorrect(float volumeCorrect) {
        mVolumeCorrect = volumeCorrect;
    }

    public void setOffsetSample(int offsetSample) {
        mOffsetSample = offsetSample;
    }

    public void setMusicFeatureData(byte[] data) {
        // Keeps the caller's array reference, so later writes to that array show through here.
        mMusicFeatureData = data;
    }

    public int getInPoint() {
        return mInPoint;
    }

    public int getOutPoint() {
        return mOutPoint;
    }

    public int getMixPoint() {
        return mMixPoint;
    }

    public int getAheadPoint() {
        return mAheadPoint;
    }
}
