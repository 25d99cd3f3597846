/*
 * Groups the enums that describe playback and holds the current value of each. These are the play
 * state, the reason the last track ended, repeat mode, mix style, tempo scale and error status.
 * Each field is read and written on its own with no checks between fields.
 */
package jp.selvedex.mle.pmg.player.data;

/**
 * プレイヤーの状態
 */
public class PlayerStatus {

    /** 再生状態 */
    public enum PlayStatus {
        /**
         * A new status starts as EMPTY.
         */
        EMPTY,              // 未初期化
        INITIALIZED,        // 初期化済み
        PLAY_START,         // 再生開始中
        PLAY,               // 再生中
        MIX_PLAY,           // ミックス再生中
        PLAYER_SWITCH,      // プレイヤー切替中
        WAIT_NEXT_MUSIC,    // 次の曲待ち
        PAUSE_START,        // 一時停止中
        PAUSE               // 一時停止
    }

    /** 再生終了状態 */
    public enum PlayEndStatus {
        /**
         * MIX_PLAY_END is also the initial end status, so before any track has ended it cannot be
         * told apart from a real mix end.
         */
        MIX_PLAY_END,       // ミックス再生による終了
        TRACK_CHANGE,       // トラック変更による終了
        ERROR_NEXT_MUSIC    // 次の曲のロード失敗による終了
    }

    /** 繰り返しモード */
    public enum RepeatMode {
        NONE,               // 繰り返しなし
        ALL_MUSIC_REPEAT,   // 全曲リピート
        ONE_MUSIC_REPEAT,   // 1曲リピート
        ONE_MUSIC_PLAY      // 1曲のみ再生
    }

    /** ミックススタイル */
    public enum MixStyle {
        /**
         * getValue gives 0 for NONE and 1 for CROSSFADE, the int form of the style.
         */
        NONE(0),            // ミックスなし
        CROSSFADE(1);       // クロスフェード

        private int mValue;

        MixStyle(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    /** エラー状態 */
    public enum ErrorStatus {
        NONE,
        ERROR_LOAD_MUSIC,
        ERROR_START_PLAY,
        ERROR_TIME_OUT,
        ERROR_UNEXPECTED,
        ERROR_USBAUDIO_FATAL,
        ERROR_MIDI_SEND
    }

    // 再生スレッドとハンドラースレッドから参照されるため volatile とする
    private volatile PlayStatus mPlayStatus = PlayStatus.EMPTY;
    private volatile PlayEndStatus mPlayEndStatus = PlayEndStatus.MIX_PLAY_END;
    private volatile RepeatMode mRepeatMode = RepeatMode.NONE;
    private volatile MixStyle mMixStyle = MixStyle.NONE;
    /**
     * A scale of 1.0 is the initial tempo. volatile makes each field's latest write visible to
     * other threads, but updates to several fields are not atomic together.
     */
    private volatile float mTempoScale = 1.0f;
    private volatile ErrorStatus mErrorStatus = ErrorStatus.NONE;

    public PlayStatus getPlayStatus() {
        return mPlayStatus;
    }

    public void setPlayStatus(PlayStatus playStatus) {
        mPlayStatus = playStatus;
    }

    public PlayEndStatus getPlayEndStatus() {
        return mPlayEndStatus;
    }

    public void setPlayEndStatus(PlayEndStatus playEndStatus) {
        mPlayEndStatus = playEndStatus;
    }

    public RepeatMode getRepeatMode() {
        return mRepeatMode;
    }

    public void setRepeatMode(RepeatMode repeatMode) {
        mRepeatMode = repeatMode;
    }

    public MixStyle getMixStyle() {
        return mMixStyle;
    }

    public void setMixStyle(MixStyle mixStyle) {
        mMixStyle = mixStyle;
    }

    public float getTempoScale() {
        return mTempoScale;
    }

    public void setTempoScale(float tempoScale) {
        mTempoScale = tempoScale;
    }

    public ErrorStatus getErrorStatus() {
        return mErrorStatus;
    }

    public void setErrorStatus(ErrorStatus errorStatus) {
        mErrorStatus = errorStatus;
    }
}
