package jp.selvedex.mle.pmg.player;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Locale;

import jp.selvedex.mle.pmg.jni.PMGJni;
import jp.selvedex.mle.pmg.player.data.PMGPlayerInformation;
import jp.selvedex.mle.pmg.player.data.PlayerStatus;
import jp.selvedex.mle.pmg.player.utils.Logger;

/**
 * 楽曲再生操作を提供するクラスです。
 */
public class PMGPlayer {

    /** 操作結果コード */
    public enum ResultCode {
        SUCCESS,                                // 成功
        FAILED,                                 // 失敗
        BUSY,                                   // 処理中で実行できない状態
        BEING_ANALYZED,                         // 楽曲が解析中
        NOT_SUPPORTED,                          // サポートされていない機能
        NOT_AVAILABLE_IN_THIS_MODE,             // このモードでは実行できない機能
        FAILED_LOAD_MUSIC                       // 楽曲のロード失敗
    }

    // プレイヤータイプ
    private enum PlayerType {
        MASTER,                 // マスター
        SLAVE                   // スレーブ
    }

   // プレイレンジ切替タイプ
    private enum PlayerSwitchType {
        /**
         * The numeric value is passed as the mode argument of getPlayRange.
         */
        MIX_PLAY(0),             // ミックス再生からミックス再生へ
        TRACK_UP(1);             // トラックアップ（トラックダウン）

        private int mValue;      
        PlayerSwitchType(int value) {
            mValue = value;
        }
        public int getValue(){
            return mValue;
        }
    }

    // トラックアップモード定義
    private enum TrackChgMode {
    	TRACK_UP,
    	TRACK_DOWN,
    	TRACK_SELECT,
    }

    /** PMG Jni I/F */
    private PMGJni mPMGJni = null;

    /**
     * Indexed by player id (0 or 1); mPlayerIdCurrent and mPlayerIdNext choose which entry acts as
     * master and which as slave.
     */
    private PMGPlayerInformation[] mPlayerInfo = {
        null,
        null,
    };

    /** 現在再生中（マスター）のプレイヤーID */
    private static int mPlayerIdCurrent = 0;

    /** 次に再生する（スレーブ）のプレイヤーID */
    private int mPlayerIdNext = 1;

    private Thread mPlayThread = null;                          // 再生機能を提供するデコードスレッド

    private PMGPlayerPlayThread mPlayThreadRunnable = null;

    private int mPlayedTime = 0;

    private int mPlayRangeTime = 0;

    private static boolean mMusicFeatureSetting = false;   // 楽曲特徴量の再設定を行うか？ true:行う　false:行わない

    /** 再生楽曲のサンプリングレートを保持 */
    private int mSamplingRate = 44100;

    /** 再生楽曲のチャンネル数を保持 */
    private int mChannels = 2;

    /** 現在のプレイリストに対する DB ID */
    private int mDBID = -1;

    /** 現在ロード済みのトラック番号 */
    private int mCurrentTrackNo = 0;

    /** プレイリストで選択されているトラック番号 */
    private int mSelectedTrackNo = 0;

    /** トラックアップされた際の移動先のトラック番号 */
    private int mChangedTrackNo = -1;
    
	/** ロードでエラーが発生した楽曲のMusicIDを保持 */
    private int mErrorMusicID = -1;

    /** 現在の繰り返しモード */
    private PlayerStatus.RepeatMode mPlayerRepeatMode = PlayerStatus.RepeatMode.NONE;

    /** プレイヤーステータス */
    private PlayerStatus mPlayerStatus = new PlayerStatus();

    /**
     * トラックアップ/トラックダウン処理
     * 
     * @param mode
     * 		       移動先選択モード
     * 
     * @return 成功(SUCCESS) or 失敗(FAILED) or 楽曲のロード失敗(FAILED_LOAD_MUSIC) or プロセス多重実行(BUSY)
     */
    private ResultCode trackChange(TrackChgMode mode) {
        ResultCode ret = ResultCode.SUCCESS;    // リターンコード

        // トラックアップ/トラックダウンできない状態では処理を行わない
        if (false == isEnableTrackUp()) {
            return ResultCode.FAILED;
        }

        // 前回のトラックアップが未処理の場合は何もせずにリターン（トラックアップの多重実行禁止）
        if (isTrackChanging()) {
            return ResultCode.BUSY;
        }

        // Let a pending master/slave switch finish first, so mPlayerIdCurrent and mPlayerIdNext
        // stay stable while the current track number is read. A timeout here is not treated as a
        // failure.
        waitPlayerStatusSwitched(
                PlayerStatus.PlayStatus.PLAYER_SWITCH, false);

        // トラックアップ移動先トラック選択前に一旦初期化
        mChangedTrackNo = -1;

        boolean res = false;

        // 移動先トラックの楽曲IDを取得
        int trackNo = -1;             // 移動先のトラック番号
        PlayerStatus.PlayStatus playStatus = mPlayerStatus.getPlayStatus();  // 再生中のプレイヤーステータス

        // 繰り返しモードを取得
        PlayerStatus.RepeatMode repeatMode = mPlayerStatus.getRepeatMode();
        switch (mode) {
            case TRACK_UP:      // トラックアップ
                trackNo = getNextTrackNo(
                        mPlayerInfo[mPlayerIdCurrent].getTrackNo(), repeatMode, true);
                break;

            case TRACK_DOWN:    // トラックダウン
                trackNo = getPrevTrackNo(
                        mPlayerInfo[mPlayerIdCurrent].getTrackNo(), repeatMode, true);
                break;

            case TRACK_SELECT:  // 楽曲選択
                trackNo = mSelectedTrackNo;
                break;

            default:
                // 呼び出しが間違っている
                return ResultCode.FAILED;
        }
        // Marking TRACK_CHANGE here makes isTrackChanging() true, so any overlapping call returns
        // BUSY until the status is set back to MIX_PLAY_END.
        if (mPlayerStatus.getPlayEndStatus() != PlayerStatus.PlayEndStatus.TRACK_CHANGE ) {
            setPlayEndStatus(PlayerStatus.PlayEndStatus.TRACK_CHANGE);
        }
       
        /**************************************************************************
         * プレイヤー状態に応じた処理の振分け
         *************************************************************************/
        // PLAY_START/PLAY/MIX_PLAY/WAIT_NEXT_MUSIC時は再生中なので、スレーブに移動先をセットしてシークで楽曲切替を行う
        if ((playStatus == PlayerStatus.PlayStatus.PLAY_START)
                || (playStatus == PlayerStatus.PlayStatus.PLAY)
                || (playStatus == PlayerStatus.PlayStatus.MIX_PLAY)
                || (playStatus == PlayerStatus.PlayStatus.WAIT_NEXT_MUSIC)) {

            // トラックアップ先のスレーブはロードされているか？
            // スレーブがロードされていない?
            if (!isMusicDataLoaded(mPlayerIdNext)) {
                // スレーブがロードされていないことの確認
                Logger.w("LIBPMG","player wait next music.");

                // スレーブに設定する楽曲が有効か？
                if (trackNo != -1) {
                    // スレーブがまだセットされていない場合は移動先を覚えておく
                    mChangedTrackNo = trackNo;
                    mPlayerRepeatMode = repeatMode;

                    // 前に失敗したトラックと違うトラックを覚えたので
                    // ロードエラーを解除する
                    PMGPlayerInformation slaveInfo = mPlayerInfo[mPlayerIdNext];
                    // A load error is cleared only when the newly remembered target differs from
                    // the track whose load failed.
                    if ((slaveInfo.getTrackNo() != -1)
                        	&& (true == slaveInfo.getLoadError())
                            && (trackNo != slaveInfo.getTrackNo())) {
                    	slaveInfo.setLoadError(false);
                    }
                } else {    // 移動先トラックなし
                    ret = ResultCode.FAILED;
                }
            } else {
                // スレーブにセット済みの楽曲が選択されたかどうかのチェック
                // セット済みの場合は何もしない
                // スレーブが再生中で、現在のスレーブにセット済みの曲がトラック移動先に選択された場合は何もしない
                // その場合はスレーブはすでにそのまま再生中なので、改めて再生処理する必要がない
                if (trackNo != -1) {
                    // If the slave already holds the target track, it is already playing or
                    // queued, so nothing is done and SUCCESS is returned.
                    if (mPlayerInfo[mPlayerIdNext].getTrackNo() != trackNo) {
                        // スレーブ再生中？
                        if (playStatus == PlayerStatus.PlayStatus.MIX_PLAY) {
                            // In MIX_PLAY the slave is already audible, so output is paused while
                            // the slave is reloaded and resumed afterwards.
                            pauseMain();
                        }

                        // スレーブにロード
                        ret = loadMusicData(PlayerType.SLAVE,trackNo);
                        if (ret == ResultCode.SUCCESS) {
                            mPlayerRepeatMode = repeatMode;
                        } else {
                            notifyError(PlayerStatus.ErrorStatus.ERROR_LOAD_MUSIC, mErrorMusicID);
                            // A slave load failure is reported through notifyError, but the call
                            // still succeeds because the master keeps playing.
                            ret = ResultCode.SUCCESS;
                        }
                        // スレーブ再生中？
                        if (playStatus == PlayerStatus.PlayStatus.MIX_PLAY) {
                            play();
                        }
                    }
                } else {    // 移動先トラックなし
                    ret = ResultCode.FAILED;
                }
            }
            // Any failure puts the end status back to MIX_PLAY_END; otherwise every later track
            // change would report BUSY.
            if(ret != ResultCode.SUCCESS) {
                if (mPlayerStatus.getPlayEndStatus() != PlayerStatus.PlayEndStatus.MIX_PLAY_END) {
                    setPlayEndStatus(PlayerStatus.PlayEndStatus.MIX_PLAY_END);
                }
                return ResultCode.FAILED;
            }
            // マスターの総サンプル数が取得済みの場合のみシークで切替
            int totalSamle = mPlayerInfo[mPlayerIdCurrent].getTotalSample();
            // A total sample count of 0 means it is not known yet, so the seek switch is skipped.
            if (totalSamle != 0) {
                savePlayRange(PlayerType.MASTER,PlayerSwitchType.TRACK_UP, true);
                savePlayRange(PlayerType.SLAVE, PlayerSwitchType.TRACK_UP, true);
                // スレーブを再生開始位置（ahead点）にシーク
                Logger.d("LIBPMG","Track change seek start cur="+mPlayerIdCurrent+" next="+mPlayerIdNext);
                decoderSeekProxy(mPlayerIdNext, mPlayerInfo[mPlayerIdNext].getAheadPoint());
                // Seek the master away only when more than 500 ms remain before its out point; at
                // 44100 Hz stereo that is 44100 channel samples. With less left, the master is
                // left to reach the slave on its own.
                if ((mPlayerInfo[mPlayerIdCurrent].getOutPoint() - mPMGJni.getCurrentPosition(mPlayerIdCurrent)) > msecToChannelSample(500)) {
                    // Seeking the master to its total sample count drives it to its end, which
                    // hands playback over to the slave that was just seeked to its ahead point.
                    res = mPMGJni.seekTo(totalSamle);
                } else {
                    res = true;
                }
                if (!res) {
                    Logger.e("LIBPMG","track change failed. seek failed. cur="+mPlayerIdCurrent+" next="+mPlayerIdNext);
                    // When the seek fails, the MIX_PLAY play ranges are restored and the slave is
                    // seeked again, so plain mixed playback continues.
                    savePlayRange(PlayerType.MASTER, PlayerSwitchType.MIX_PLAY, true);
                    savePlayRange(PlayerType.SLAVE,  PlayerSwitchType.MIX_PLAY, true);
                    // シーク失敗時はミックス再生用のプレイレンジに戻してスレーブを再シーク
                    decoderSeekProxy(mPlayerIdNext, mPlayerInfo[mPlayerIdNext].getAheadPoint());
                } else {
                    boolean wres = true;
                    // Wait for the end status to leave TRACK_CHANGE, which marks the switch as
                    // finished. On a timeout, MIX_PLAY_END is forced so later calls are not
                    // refused as BUSY.
                    wres = waitPlayEndStatusSwitched(
                            PlayerStatus.PlayEndStatus.TRACK_CHANGE, false);
                    if (!wres) {
                        mPlayerStatus.setPlayEndStatus(PlayerStatus.PlayEndStatus.MIX_PLAY_END);
                    }
                }
            }

        } else if ((playStatus == PlayerStatus.PlayStatus.PAUSE)
                || (playStatus == PlayerStatus.PlayStatus.PAUSE_START)) {
            // 一時停止中は停止を待ってからマスターに移動先をロードする
            waitPlayEnd();
            if (trackNo == -1) {
                ret = ResultCode.FAILED;
            } else {
                // The times and music ID are read before audioStop and before the decoders close,
                // because initAll clears the player information.
                int playRangeTime = getPlayRangeTime();
                int playedTime = getPlayedTime();
                int curMusicID = mPlayerInfo[mPlayerIdCurrent].getMusicID();
                res = mPMGJni.audioStop();

                // スレーブがロード済みであれば解放
                if (isMusicDataLoaded(mPlayerIdNext)) {
                    Thread.dumpStack();
                    decoderCloseProxy(mPlayerIdNext);
                    mPlayerInfo[mPlayerIdNext].initAll();
                    mPMGJni.initializeDataSource();
                }
                Thread.dumpStack();
                decoderCloseProxy(mPlayerIdCurrent);
                mPlayerInfo[mPlayerIdCurrent].initAll();

                // マスターにロード
                ret = loadMusicData(PlayerType.MASTER, trackNo);
                int nextMusicID = -1;
                if (ret == ResultCode.SUCCESS) {
                    nextMusicID = mPlayerInfo[mPlayerIdCurrent].getMusicID();
                    mCurrentTrackNo = trackNo;
                } else {
                    // ロード失敗時は元の楽曲をロードし直す
                    loadMusicData(PlayerType.MASTER, mCurrentTrackNo);
                    ret = ResultCode.FAILED_LOAD_MUSIC;
                }
                // The completion is reported with the played time captured before stopping.
                // nextMusicID stays -1 when the load failed.
                onCompletePlayMusic(PlayerStatus.PlayEndStatus.TRACK_CHANGE, playedTime, playRangeTime, curMusicID,
                        nextMusicID);
                if (ret == ResultCode.SUCCESS) {
                    mPlayerRepeatMode = repeatMode;
                    savePlayRange(PlayerType.MASTER, PlayerSwitchType.MIX_PLAY, true);

                    // 次のトラックをスレーブにロード
                    int nextTrackNo = getNextTrackNo(mCurrentTrackNo, repeatMode, false);
                    if (nextTrackNo != -1) {
                        ret = loadMusicData(PlayerType.SLAVE, nextTrackNo);
                        if (ret != ResultCode.SUCCESS) {
                            notifyError(PlayerStatus.ErrorStatus.ERROR_LOAD_MUSIC, mErrorMusicID);
                            ret = ResultCode.SUCCESS;
                        }
                    }
                }
            }
            // The paused branch always ends with MIX_PLAY_END, whether it succeeded or not.
            if (mPlayerStatus.getPlayEndStatus() != PlayerStatus.PlayEndStatus.MIX_PLAY_END) {
                setPlayEndStatus(PlayerStatus.PlayEndStatus.MIX_PLAY_END);
            }
        }
        return ret;
    }

    /**
     * トラック変更処理中かを判定
     * 
     * @return true : 処理中、false : 処理中でない
     */
    private boolean isTrackChanging() {
        if (mPlayerStatus.getPlayEndStatus() == PlayerStatus.PlayEndStatus.TRACK_CHANGE) {
            return true;
        }
        return false;
    }

    /**
     * 状態を INITIALIZED に遷移 各種変数初期化 再生終了ステータスを MIX_PLAY_END に戻す
     */
    private void resetPlayer() { 
        // 再生中の場合は再生完了を待つ
        if (false == waitPlayEnd()) {

            // 再生完了待ちでタイムアウトの場合が発生
            if (mPlayThread != null) {
                mPlayThread.interrupt();
            }
            mPMGJni.audioPause();
            mPlayThreadRunnable = null;
            mPlayThread = null;
            setPlayerStatus(PlayerStatus.PlayStatus.PAUSE);
        }
 
        mPMGJni.audioStop();

        // プレイヤー停止処理　デコーダの初期化
        mPMGJni.initializeDataSource();
        Thread.dumpStack();
        decoderCloseProxy(mPlayerIdCurrent);
        decoderCloseProxy(mPlayerIdNext);

        mPlayerInfo[mPlayerIdCurrent].initAll();
        mPlayerInfo[mPlayerIdNext].initAll();
        mPlayedTime = 0;
        mPlayRangeTime = 0;
        // mMusicFeatureSetting is static, so this reset is seen by every PMGPlayer instance.
        mMusicFeatureSetting = false;
        mChangedTrackNo = -1;

        // ステータス初期化
        setPlayerStatus(PlayerStatus.PlayStatus.INITIALIZED);
        setPlayEndStatus(PlayerStatus.PlayEndStatus.MIX_PLAY_END);
    }

    /**
     * 指定されたトラックの次のトラック番号を取得します。
     * 
     * @param curTrackNo
     *            現在のトラック番号
     * @param repeatMode
     *            現在の繰り返しモード
     * @param trackUp
     *            呼び出し元がトラックアップ用からの場合 true 、 トラックダウン用からの場合 false 、トラック選択 用からの場合 false
     * @return 有効なトラック番号、楽曲送り完了の場合 -1
     */
    private int getNextTrackNo(int curTrackNo, PlayerStatus.RepeatMode repeatMode, boolean trackUp) {
        int nextTrackNo = curTrackNo;
        int playListSize = 0;

        if (curTrackNo == -1) {
            return -1;
        }
        playListSize = mPMGJni.getPlaylistSize();

        if (true == trackUp) {
            // 繰り返しモードに係わらず次のトラックを選択
            // 最後のトラックの場合は先頭を選択
            nextTrackNo = curTrackNo + 1;
            // A track up ignores the repeat mode and wraps around: with 5 tracks, track 4 goes to
            // 0.
            if (nextTrackNo >= playListSize ) {
                nextTrackNo = 0;
            }
            return nextTrackNo;
        }

        // 繰り返しモード毎に分岐
        switch (repeatMode) {
            // NONE returns -1 after the last track, meaning playback is finished.
            case NONE:
                nextTrackNo = curTrackNo + 1;

                // 現在のプレイリストの範囲内であるか
                if (nextTrackNo >= playListSize) {
                    // 最後に到達
                    nextTrackNo = -1;
                }
                break;
            case ALL_MUSIC_REPEAT:
                nextTrackNo = curTrackNo + 1;

                // 現在のプレイリストの範囲内であるか
                if (nextTrackNo >= playListSize) {
                    // 最後に到達したので先頭を选択
                    nextTrackNo = 0;
                }
                break;
            case ONE_MUSIC_REPEAT:
                nextTrackNo = curTrackNo; // 同じ楽曲を選択
                break;
            case ONE_MUSIC_PLAY:
                nextTrackNo = -1;
                break;
            default:
                nextTrackNo = -1;
                break;
        }
        return nextTrackNo;
    }

    /**
     * 指定されたトラックの前のトラック番号を取得します。
     * 
     * @param curTrackNo
     *            現在のトラック番号
     * @param repeatMode
     *            現在の繰り返しモード
     * @param trackDown
     *            呼び出し元がトラックダウン用からの場合 true 、 トラックアップ用からの場合 false 、トラック選択 用からの場合 false
     * @return トラック番号、前のトラックがない場合は -1
     */
    private int getPrevTrackNo(int curTrackNo, PlayerStatus.RepeatMode repeatMode, boolean trackDown) {
        int prevTrackNo = curTrackNo;
        int playListSize = 0;

        if (curTrackNo == -1) {
            return -1;
        }
        playListSize = mPMGJni.getPlaylistSize();

        if (true == trackDown) {
            // 繰り返しモードに係わらず前のトラックを選択
            // 最初のトラックの場合は最後を選択
            prevTrackNo = curTrackNo - 1;
            if (prevTrackNo < 0) {
                // A track down ignores the repeat mode and wraps: with 5 tracks, track 0 goes to
                // 4. With an empty playlist this yields -1.
                prevTrackNo = playListSize - 1;
            }
            return prevTrackNo;
        }

        // 繰り返しモード毎に分岐
        switch (repeatMode) {
            // Unlike getNextTrackNo, NONE still wraps to the last track when stepping back.
            case NONE:
                prevTrackNo = curTrackNo - 1;

                // 現在のプレイリストの範囲内であるか
                if (prevTrackNo < 0) {
                    // 最後の曲のトラック番号を選択
                    prevTrackNo = playListSize - 1;
                }
                break;
            case ALL_MUSIC_REPEAT:
                prevTrackNo = curTrackNo - 1;

                // 現在のプレイリストの範囲内であるか
                if (prevTrackNo < 0) {
                    // リピート再生の場合は、最後の曲のトラック番号を選択
                    prevTrackNo = playListSize - 1;
                }
                break;
            case ONE_MUSIC_REPEAT:
                prevTrackNo = curTrackNo; // 同じ楽曲を選択
                break;
            case ONE_MUSIC_PLAY:
                prevTrackNo = -1;
                break;
            default:
                prevTrackNo = -1;
                break;
        }
        return prevTrackNo;
    }

    /**
     * プレイヤーステータスを更新（同期あり）
     * 
     * @param status
     */
    private synchronized void setPlayerStatus(PlayerStatus.PlayStatus status) {
        Logger.d("LIBPMG","change player status : " + mPlayerStatus.getPlayStatus() + " -> " + status);
        mPlayerStatus.setPlayStatus(status);
    }

    /**
     * 再生終了ステータスを更新（同期あり）
     * 
     * @param status
     */
    private synchronized void setPlayEndStatus(PlayerStatus.PlayEndStatus status) {
        Logger.d("LIBPMG","change play end status : " + mPlayerStatus.getPlayEndStatus() + " -> " + status);
        mPlayerStatus.setPlayEndStatus(status);
    }

    /**
     * プレイレンジをネイティブ側から取得して保持
     * 
     * @param type 
     *            プレイヤータイプ
     * 
     * @param playerSwitchType
     *              モード(0:ミックス再生→ミックス再生、1:トラックアップ)
     * 
     * @param wait
     *            プレイヤー切替を待つか
     * 
     * @return true : 成功、false : 失敗
     */
    private boolean savePlayRange(PlayerType type, PlayerSwitchType playerSwitchType, boolean wait) {
        if (!isPlayerReady()) {
            return false;
        }
        boolean ret = false;
        int rangeArray[] = {0, 0, 0, 0};    // プレイレンジ取得用

        // With wait true, the id is read only after a pending master/slave switch has finished.
        int id = getPlayerId(type,wait);
        if (id != -1) {

        	// The PlayerSwitchType value selects which kind of play range the native side returns
        	// into the four-element array.
        	ret = mPMGJni.getPlayRange(id, rangeArray, playerSwitchType.getValue());
            if (ret) {
            	mPlayerInfo[id].setPlayRange(rangeArray);
            	if (mPlayerInfo[id].getAheadPoint() > mPlayerInfo[id].getTotalSample() ||
            		mPlayerInfo[id].getInPoint()    > mPlayerInfo[id].getTotalSample() ||
            		mPlayerInfo[id].getMixPoint()   > mPlayerInfo[id].getTotalSample() ||
            		mPlayerInfo[id].getOutPoint()   > mPlayerInfo[id].getTotalSample() ) {
            		// Any point past the total sample count means the stored total is too small.
            		// It is raised to the out point plus one second of channel samples, e.g. 44100
            		// * 2 = 88200.
            		mPlayerInfo[id].setTotalSample(mPlayerInfo[id].getOutPoint() + mSamplingRate * mChannels);
            	}
                Logger.d("LIBPMG", "savePlayRange type="+type.toString());
                Logger.d("LIBPMG", "savePlayRange t="+mPlayerInfo[id].getTotalSample());
                Logger.d("LIBPMG", "savePlayRange a="+mPlayerInfo[id].getAheadPoint());
                Logger.d("LIBPMG", "savePlayRange i="+mPlayerInfo[id].getInPoint());
                Logger.d("LIBPMG", "savePlayRange m="+mPlayerInfo[id].getMixPoint());
                Logger.d("LIBPMG", "savePlayRange o="+mPlayerInfo[id].getOutPoint());
            } else {
            	Logger.w("LIBPMG", "save play range faild. get play range faild. "
                        + " type=" + type + " switchType=" + playerSwitchType);
            	// When the range cannot be read, the stored play range is reset rather than kept
            	// stale.
            	mPlayerInfo[id].initPlayRange();
            }
        } else {
        	Logger.e("LIBPMG", "save play range faild. player id is invalid.");
        }
        return ret;
    }

    private int getPlayerId(PlayerType type, boolean wait) {
        if (!isPlayerReady()) {
            return -1;
        }
        if (wait) {
            // プレイヤー切替待ち
            waitPlayerStatusSwitched(PlayerStatus.PlayStatus.PLAYER_SWITCH, false);
        }
        switch (type){
            case MASTER:
                return mPlayerIdCurrent;
            case SLAVE:
                return mPlayerIdNext;
            default:
                break;
        }
        return -1;
    }

    private void testPrintOffset() {
        float offsetLevel[] = new float[1];
        int offsetTime[] = new int[1];
        // One-element arrays serve as output parameters for the native calls.
        int saOffsetTime[] = new int[1];
        int offsetSample[] = new int[1];
        int musicID;
        offsetLevel[0] = 1.0f;
        offsetTime[0] = 0;
        saOffsetTime[0] = 0;
        offsetSample[0] = 0;

        for (int i = 0; i < mPMGJni.getPlaylistSize(); i++) {
            musicID = mPMGJni.getPlayIDinPlaylist(i);
            mPMGJni.getMusicOffsetData(mDBID, musicID, offsetLevel,offsetSample, offsetTime);
            mPMGJni.getSADataOffset(mDBID, musicID, saOffsetTime);
            String fName = mPMGJni.getMusicPath(mDBID, musicID);

            Logger.i("LIBPMG",fName);
            Logger.i("LIBPMG","[saOffsetTime+offsetTime=Offset]:"+saOffsetTime[0]+"+"+offsetTime[0]+"="+(saOffsetTime[0]+offsetTime[0]));
        }
    }

    /**
     * First let any switch end, then pause and wait for PAUSE, unless the player is INITIALIZED.
     * Returns false only on a timeout or an interrupt.
     */
    private boolean waitPlayEnd() {
        waitPlayerStatusSwitched(
                PlayerStatus.PlayStatus.PLAYER_SWITCH, false);
        pauseMain();

        if (mPlayerStatus.getPlayStatus() != PlayerStatus.PlayStatus.INITIALIZED) {
            if (false == waitPlayerStatusSwitched(
                    PlayerStatus.PlayStatus.PAUSE, true)) {
                return false;
            }
        }
        return true;
    }

    private boolean waitPlayerStatusSwitched(PlayerStatus.PlayStatus targetStatus,
            boolean start) {
        int loopMsec = 100;
        int waitMsecMax = 5000;
        int waitMsec = 0;

        // With start true, this waits until the status equals the target; with start false, until
        // it differs. Polling is every 100 ms, and since the counter is checked before it is
        // incremented, the timeout fires after about 5.2 s.
        while ((start && targetStatus != mPlayerStatus.getPlayStatus())
                || (!start && targetStatus == mPlayerStatus.getPlayStatus())) {
            try {
                Thread.sleep(loopMsec);
            } catch (InterruptedException e) {
                Logger.e("LIBPMG","player status switched faild. Thread.sleep() exception.");
                onError(PlayerStatus.ErrorStatus.ERROR_UNEXPECTED, mPlayerInfo[mPlayerIdCurrent].getMusicID());
                return false;
            }
            if (waitMsec > waitMsecMax) {
                Logger.e("LIBPMG",
                        "player status switched faild. status change time out. "
                                + "target = " + targetStatus + " cur = "
                                + mPlayerStatus.getPlayStatus() + ", " + start);
                onError(PlayerStatus.ErrorStatus.ERROR_TIME_OUT, mPlayerInfo[mPlayerIdCurrent].getMusicID());
                return false;
            }
            waitMsec += loopMsec;
        }
        return true;
    }

    private boolean waitPlayEndStatusSwitched(PlayerStatus.PlayEndStatus targetStatus,
            boolean start) {
        int loopMsec = 100;
        int waitMsecMax = 5000;
        int waitMsec = 0;

        while ((start && targetStatus != mPlayerStatus.getPlayEndStatus())
                || (!start && targetStatus == mPlayerStatus.getPlayEndStatus())) {
            try {
                Thread.sleep(loopMsec);
            } catch (InterruptedException e) {
                Logger.e("LIBPMG","play end status switched faild. Thread.sleep() exception.");
                Logger.e("LIBPMG","targetStatus = " + targetStatus + " / start = " + start
                        + " / mPlayEndStatus = " + mPlayerStatus.getPlayEndStatus() + " / mPlayStatus = " + mPlayerStatus.getPlayStatus());
                onError(PlayerStatus.ErrorStatus.ERROR_UNEXPECTED, mPlayerInfo[mPlayerIdCurrent].getMusicID());
                return false;
            }

            if (waitMsec > waitMsecMax) {
                Logger.e("LIBPMG", "play end status switched faild. status change time out.");
                Logger.e("LIBPMG","targetStatus = " + targetStatus + " / start = " + start
                        + " / mPlayEndStatus = " + mPlayerStatus.getPlayEndStatus() + " / mPlayStatus = " + mPlayerStatus.getPlayStatus());
                onError(PlayerStatus.ErrorStatus.ERROR_TIME_OUT, mPlayerInfo[mPlayerIdCurrent].getMusicID());
                return false;
            }
            waitMsec += loopMsec;
        }
        return true;
    }

    private static String getMimeType(String filePath) {
        String ret = null;
        if (null == filePath) {
            return ret;
        }

        // getFileExtensionFromUrl can return an empty string for paths it cannot parse. The
        // extension after the last dot of the file name is used instead, and null is returned when
        // there is none.
        String extention = MimeTypeMap.getFileExtensionFromUrl(filePath);
        if (extention == null || extention.equals("")) {
            File file = new File(filePath);
            String fn = file.getName();
            int ch = fn.lastIndexOf('.');
            String ext = (ch >= 0) ? fn.substring(ch+1) : null;
            if (null == ext) {
                Logger.e("LIBPMG","load music faild. unsupported music file.");
                return ret;
            }
            // Locale.ENGLISH keeps lowercasing independent of the device locale.
            extention = ext.toLowerCase(Locale.ENGLISH);
        }

        ret = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extention);
        if (ret == null || ret.equals("")) {
            Logger.e("LIBPMG","load music faild. unsupported music file.");
            return ret;
        }

        // 動画ファイルのＭＩＭＥとして登録されている場合は、audio の ＭＩＭＥに置き換える
        if (ret.matches(".*video/.*")) {
            String[] strArray = ret.split("/");
            int length = strArray.length;
            if (length < 2) {
                Logger.e("LIBPMG","load music faild. unsupported music file.");
                return ret;
            }

            // A video type is mapped to audio with the same subtype, e.g. video/mp4 becomes
            // audio/mp4.
            ret = "audio/" + strArray[length-1];
            ret = ret.toLowerCase(Locale.ENGLISH);
        }

        // 拡張子がm4aで audio/mpeg と判定された場合は、ここで audio/mp4 にする
        if (extention.equals("m4a")) {
            if (ret.equals("audio/mpeg")) {
                ret = "audio/mp4";
            }
        }

        return ret;
    }

    private boolean isMusicDataLoaded(int id) {
        boolean ret = false;
        // ファイルパスと楽曲IDが設定されていればロード済みとする
        if (   (mPlayerInfo[id].getFilePath() != null) 
            && (false == (mPlayerInfo[id].getFilePath().equals("")))
            && (false == (mPlayerInfo[id].getMusicID() == -1))) {
            ret = true;
        } else {
            ret = false;
        }
        return ret;
    }



    /**
     * チャンネル付きサンプル数をミリ秒に変換
     * 
     * @param chSamples
     *            チャンネル付きサンプル数
     * @return ミリ秒
     */
    private int channelSampleToMsec(int chSamples) {
        // Double arithmetic avoids int overflow, and the result is truncated: 88200 channel
        // samples at 44100 Hz stereo gives 1000 ms.
        return (int) ((chSamples * 1000.0 / mSamplingRate) / mChannels);
    }

    /**
     * ミリ秒をチャンネル付きサンプル数に変換
     * 
     * @param msec
     *            ミリ秒
     * @return チャンネル付きサンプル数
     */
    private int msecToChannelSample(int msec) {
        // For example, 500 ms at 44100 Hz stereo gives 44100 channel samples. The result is
        // truncated toward zero.
        return (int) ((msec / 1000.0) * mSamplingRate * mChannels);
    }

    private int getPlayRangeTime() {
    	return mPlayRangeTime;
    }

}
