package jp.selvedex.mle.pmg.player;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

import jp.selvedex.mle.pmg.jni.PMGJni;
import jp.selvedex.mle.pmg.player.data.FilterStatus;
import jp.selvedex.mle.pmg.player.data.MultiBandEqualizerStatus;
import jp.selvedex.mle.pmg.player.data.PMGPlayerInformation;
import jp.selvedex.mle.pmg.player.data.PlayerStatus;
import jp.selvedex.mle.pmg.player.data.SingNowStatus;
import jp.selvedex.mle.pmg.player.data.TimeAlignmentStatus;
import jp.selvedex.mle.pmg.player.utils.Logger;

public class PMGPlayer {

    public enum ResultCode {
        SUCCESS,                    // 処理結果：成功
        FAILED,                     // 処理結果：失敗
        BUSY,                       // 処理結果：ビジー
        BEING_ANALYZED,             // 処理結果：解析中
        NOT_SUPPORTED,              // 処理結果：サポートされていない機能
        NOT_AVAILABLE_IN_THIS_MODE, // 処理結果：現在の状態では実行できない
        FAILED_LOAD_MUSIC           // 処理結果：楽曲取得エラー
    }

    private PMGJni mPMGJni = null; // JNIクラス
    /**
     * Two slots indexed by mPlayerIdCurrent and mPlayerIdNext. initialize() resets these indices
     * to 0 and 1.
     */
    private PMGPlayerInformation[] mPlayerInfo = {null, null}; // プレイヤ内部情報

    /**
     * This is static, so it is shared by all instances, unlike mPlayerIdNext.
     */
    private static int mPlayerIdCurrent = 0;    // 再生処理中のplay ID
    private int mPlayerIdNext        = 1;    // 次の楽曲となるplay ID
    private Thread mPlayThread       = null;         // 再生処理を実行するthread
    private PMGPlayerPlayThread mPlayThreadRunnable = null;         // 再生処理を実行するrunnable
    private int mPlayedTime          = 0;            // 再生時間
    private int mPlayRangeTime       = 0;            // 再生可能時間
    /**
     * Static, so it is shared by all instances.
     */
    private static boolean mSendPlayStatusNotifycation= true;         // setPlayerStatusコマンド実行完了時、状態変化通知を送るかしないか
    private static boolean mMusicFeatureSetting       = false;        // 楽曲情報を設定済みかどうか
    private boolean mSendPauseNotification   = false;        // PAUSE完了通知を送信済みかどうか
    private int  mFeatureDataSize     = 0;
    private int  mDBID                = -1;           // シーケンサライブラリに対応したDBID
    private int  mCurrentTrackNo      = 0;            // 現在再生している楽曲のtrackID
    private int  mSelectedTrackNo     = 0;            // 現在選択されている楽曲のtrackID
    private int  mErrorMusicID        = -1;
    private PlayerStatus.RepeatMode mPlayerRepeatMode = PlayerStatus.RepeatMode.NONE;

    private boolean mIsAnalyzing = false;                    // 解析中かどうか
    private Thread mAnalyzeThread = null;                    // 解析処理を実行するthread
    private AnalyzeThread mAnalyzeThreadRunnable = null;                    // 解析処理を実行するrunnable

    private boolean mIsSmartShuffling = false;               // Smart Shuffle処理中かどうか
    private SmartShuffleThread mSmartShuffleThread = null;   // Smart Shuffle処理を実行するthread

    private ArrayList<PMGPlayerListener> mListeners = new ArrayList<PMGPlayerListener>(); // イベントリスナーの参照を保持するリスト
    private PlayerStatus  mPlayerStatus           = new PlayerStatus();           // プレイヤの状態
    private FilterStatus  mFilterStatus           = new FilterStatus();           // フィルタ機能設定状態
    private SingNowStatus mSingNowStatus          = new SingNowStatus();          // SingNow設定状態
    private TimeAlignmentStatus mTimeAlignmentStatus        = new TimeAlignmentStatus();    // タイムアライメント設定状態
    private MultiBandEqualizerStatus mMultiBandEqualizerStatus = new MultiBandEqualizerStatus(); // マルチバンドイコライザ設定状態
    private boolean       mPostSpeAnaStarted      = false;
    private int           mPostSpeAnaInterval     = 30;
    private int           mPostSpeAnaNumBands     = 31;
    private boolean       mIsSingNowSupported     = false; // SingNow機能がサポートされているかどうか

    private int mExternalMode = 0; // 外部出力機能対応:外部出力選択されているか否かを格納する変数
    private int mMidiUse = 1;
    private boolean mMidiSending = false; // MIDIデータ送信中か否か


    /////////////////////////////////////////////////////////////////////////
    //
    // 再生完了情報
    //
    /////////////////////////////////////////////////////////////////////////
    private class PlayCompleteInfo {
        /**
         * This is an immutable carrier posted in msg.obj from the playback side to the handler
         * thread for PMG_PLAYER_PLAY_COMPLETE.
         */
        private PlayerStatus.PlayEndStatus mEndStatus;
        private int  mPlayedTime;
        private int  mPlayRangeTime;
        private int  mCurMusicID;
        private int  mNextMusicID;

        public PlayCompleteInfo(PlayerStatus.PlayEndStatus endStatus
                , int playedTime
                , int playRangeTime
                , int curMusicID
                , int nextMusicID) {
            mEndStatus     = endStatus;
            mPlayedTime    = playedTime;
            mPlayRangeTime = playRangeTime;
            mCurMusicID   =  curMusicID;
            mNextMusicID   = nextMusicID;
        }
        public PlayerStatus.PlayEndStatus getPlayEndStatus() {
            return mEndStatus;
        }
        public int getPlayedTime() {
            return mPlayedTime;
        }
        public int getPlayRangeTime() {
            return mPlayRangeTime;
        }
        public int getCurMusicID() {
            return mCurMusicID;
        }
        public int getNextMusicID() {
            return mNextMusicID;
        }
    }


    /////////////////////////////////////////////////////////////////////////
    //
    // 解析処理完了情報
    //
    /////////////////////////////////////////////////////////////////////////
    private class AnalyzeCompleteInfo {
        /**
         * This is the carrier for PMG_PLAYER_ANALYZE_COMP. The buffer reference is passed through
         * as is to onCompleteMusicAnalyze.
         */
        private int mMusicID;
        private boolean mAnalyzeResult;
        private ByteBuffer mAnalyzeData;

        public AnalyzeCompleteInfo(int musicID,  ByteBuffer analyzeData, boolean result) {
            mMusicID = musicID;
            mAnalyzeResult = result;
            mAnalyzeData = analyzeData;
        }
        public int getMusicID() {
            return mMusicID;
        }
        public boolean getAnalyzeResult() {
            return mAnalyzeResult;
        }

        public ByteBuffer getAnalyzeData() {
            return mAnalyzeData;
        }
    }


    /////////////////////////////////////////////////////////////////////////
    //
    // Smart Shuffle完了情報
    //
    /////////////////////////////////////////////////////////////////////////
    private class SmartShuffleCompleteInfo {
        /**
         * This is the carrier for PMG_PLAYER_SHUFFLE_COMP. The list reference is handed straight
         * to smartShuffleCompleted.
         */
        private boolean mShuffleResult = false;
        private ArrayList<Integer> mMusicList = null;

        public SmartShuffleCompleteInfo(boolean shuffleResult, ArrayList<Integer> musicList) {
            mShuffleResult = shuffleResult;
            mMusicList = musicList;
        }
        public boolean getShuffleResult() {
            return mShuffleResult;
        }
        public ArrayList<Integer> getMusicList() {
            return mMusicList;
        }
    }


    /******************************************************
     * SAガイド声変更を行う
     * [引数]
     * voiceDictionaly     : 合成音声辞書ファイル
     * pronounceDictionaly : 発音辞書ファイル
     * libraryLimitFile    : ライブラリ制限ファイル
     * voiceLimitKey       : ボイス制限キー
     * pronounceLimitKey   : 発音辞書制限キー
     * libraryLimitKey     : ライブラリ制限キー
     * [注意]
     * 再生停止して下さい。
     ******************************************************/
    public ResultCode singNowChangeGuideVoice(String voiceDictionaly
            , String pronounceDictionaly
            , String libraryLimitFile
            , ByteBuffer voiceLimitKey
            , ByteBuffer pronounceLimitKey
            , ByteBuffer libraryLimitKey) {

        // The support check comes before the playing check, so unsupported devices get
        // NOT_SUPPORTED even during playback.
        if (mIsSingNowSupported != true) {
            return ResultCode.NOT_SUPPORTED;
        }

        ResultCode ret = ResultCode.SUCCESS;

        // The guide voice may only change while playback is stopped. While playing, the call fails
        // without touching the JNI layer.
        if(isPlaying() == true) {
            return ResultCode.FAILED;
        }

        if (null == mPMGJni) {
            return ResultCode.FAILED;
        }

        int err = mPMGJni.saChangeGuideVoice(voiceDictionaly
                , pronounceDictionaly
                , libraryLimitFile
                , voiceLimitKey
                , pronounceLimitKey
                , libraryLimitKey);

        // The JNI layer reports success as 600. Every other value maps to FAILED.
        if (err == 600) {
            ret = ResultCode.SUCCESS;
        } else {
            ret = ResultCode.FAILED;
        }
        return ret;
    }

    /******************************************************
     * 引数のtag3ファイルをTAGv2形式に変換
     *
     ******************************************************/
    private ByteBuffer convertSAFormat(ByteBuffer tag3) {
        // The copy below reads from tag3.array(), so the input must be backed by an accessible
        // array, not a direct buffer. The output has the same capacity as the input, so the 4-byte
        // length plus the payload always fit when the source range is valid.
        ByteBuffer tag2 = ByteBuffer.allocateDirect(tag3.capacity());
        if (tag2 == null) return null;
        tag2.order(ByteOrder.LITTLE_ENDIAN);

        // This reads the header length in tag3's own byte order (big-endian unless the caller
        // changed it). The output length is written little-endian because tag2's order is set
        // above.
        int size = tag3.getInt(0);
        //Tag2形式の係数部分の実サイズを計算して取得
        //Tag2データのみを分離
        size = size - 780 - 2052;

        // A header length of 2832 or less leaves no payload, so null is returned instead of an
        // empty buffer.
        if (size <= 0) {
            return null;
        }
        tag2.putInt(size);
        // The source range is array index 2836 + arrayOffset through that plus size, so the
        // backing array must hold at least 2836 + size bytes. Example: a header length of 3000
        // gives size 168, copying bytes 2836..3003, and the limit becomes 172.
        tag2.put(tag3.array(), 2836 + tag3.arrayOffset(), size);
        // The limit covers the 4-byte length prefix plus the payload, so callers see exactly size
        // + 4 bytes from position 0.
        tag2.limit(size + 4); // size + 4
        tag2.position(0);

        return tag2;
    }

    private void exportFile(String path, ByteBuffer inData) {
        File fs = new File(path);
        try {
            FileOutputStream fos = new FileOutputStream(fs);
            // This writes from the start of the backing region up to the limit, ignoring position,
            // and needs an array-backed buffer. I/O errors are only printed, never returned to the
            // caller.
            fos.write(inData.array(), inData.arrayOffset(), inData.limit());
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
    /******************************************************
     * SA機能:保存歌データをDBに登録する
     * [引数]
     * musicID     : 登録する楽曲のdbID
     * inData      : 歌データ（tag3ファイルの内容)
     * [注意]
     *
     *
     ******************************************************/
    public ResultCode registerSAData(int musicID
            , ByteBuffer inData) {

        if (mIsSingNowSupported != true) {
            return ResultCode.NOT_SUPPORTED;
        }

        ResultCode ret = ResultCode.SUCCESS;
        if (null == mPMGJni) {
            return ResultCode.FAILED;
        }
        if (null == inData) {
            return ResultCode.FAILED;
        }

        // The format check runs only on non-empty input. A zero-limit buffer goes on to conversion
        // unchecked.
        if (!(inData.limit() == 0) && (checkSAFormatV3(inData) == false)) {
            Logger.e("LIBPMG", "SAData FormatError");
            return ResultCode.FAILED;
        }

        // Tag2形式に変換
        ByteBuffer tag2Data = convertSAFormat(inData);

        String path = mPMGJni.getMusicPath(mDBID, musicID);
        String mimeType = getMimeType(path);
        int offset = 0;
        offset = mPMGJni.calcSADataOffset(inData, path, mimeType);
        Logger.i("LIBPMG", "SAData SAOffset(msec)=" + offset);
        boolean res = false;
        // -1000000 means calcSADataOffset produced no offset, so the full tag3 input is stored.
        // Any other value selects the compact tag2 copy.
        if (offset == -1000000) {
            // TAGv3形式で保存する
            Logger.i("LIBPMG", "registerSAData Save Tag3 full format size=" + inData.limit());

            res = mPMGJni.setSAData(mDBID, musicID, inData, inData.limit());
        } else {
            Logger.i("LIBPMG", "registerSAData Save Tag2 Compact format size=" + tag2Data.limit());
            // SAOffset取得成功：TAG2形式で保存
            res = mPMGJni.setSAData(mDBID, musicID, tag2Data, tag2Data.limit());
        }

        if (false == res) {
            ret = ResultCode.FAILED;
        }
        // The offset, including the -1000000 value, is stored whether or not setSAData succeeded.
        // The returned ResultCode reflects only the data save.
        res = mPMGJni.setSADataOffset(mDBID, musicID, offset);
        return ret;
    }

    /******************************************************
     * SA機能:指定された楽曲が歌データを所持しているかどうかを返す
     * [引数]
     * musicID : 取得する楽曲のdbID
     * [戻り値]
     * true  : 歌データが存在する
     * false : 歌データが存在しない
     ******************************************************/
    public boolean hasSingNowData(int musicID) {

        if (mIsSingNowSupported != true) {
            return false;
        }

        boolean ret = false;
        if (null == mPMGJni) {
            return false;
        }

        // DB確認
        int[] hasSAdata = new int[1];
        boolean res = mPMGJni.getHasSAData(mDBID, musicID, hasSAdata);
        if (true == res) {
            // A failed DB query is reported the same as "no data", so false does not tell the two
            // apart.
            ret = hasSAdata[0] != 0 ? true : false;
        } else {
            ret   = false;
        }
        return ret;
    }

    /******************************************************
     * SA機能:保存歌データ内モード数を返す
     * [引数]
     * musicID : 取得する楽曲のdbID
     * [戻り値]
     * モード数
     * SingNow非対応またはJNI未初期化の場合は0
     ******************************************************/
    public int getSADataModeNum(int musicID) {

        if (mIsSingNowSupported != true) {
            return 0;
        }

        if (null == mPMGJni) {
            return 0;
        }

        int num = mPMGJni.getSADataModeNum(mDBID, musicID);
        return num;
    }

    /******************************************************
     * 歌機能を有効/無効にする
     * 歌機能非対応の本体では NOT_SUPPORTED を返す
     * [引数]
     * isEnable : true :歌機能を有効にする
     *            false:歌機能を無効にする
     * [戻り値]
     * ResultCode
     ******************************************************/
    public ResultCode singNowSetEnable(boolean isEnable) {

        if (mIsSingNowSupported != true) {
            return ResultCode.NOT_SUPPORTED;
        }

        ResultCode ret = ResultCode.SUCCESS;
        if (null == mPMGJni) {
            return ResultCode.FAILED;
        }
        int res = 600;

        if (isEnable)
            res = mPMGJni.singNowUse();
        else
            res = mPMGJni.singNowCancel();

        if (res != 600) {
            ret = ResultCode.FAILED;
        } else {
            // The cached enable flag changes only on success, so it keeps matching the native
            // state after a failed call.
            mSingNowStatus.setSingNowEnable(isEnable);
        }

        return ret;
    }
    /******************************************************
     * 歌ガイドレベルバランス設定
     * [引数]
     * volume : 歌ガイド声と楽曲のバランス
     * [戻り値]
     *     ResultCode
     ******************************************************/
    public ResultCode singNowSetGuideBalance(float volume) {

        if (mIsSingNowSupported != true) {
            return ResultCode.NOT_SUPPORTED;
        }

        ResultCode ret = ResultCode.SUCCESS;
        if (null == mPMGJni) {
            return ResultCode.FAILED;
        }
        int res = mPMGJni.setGuideBalance(volume);
        if (res != 600) {
            ret = ResultCode.FAILED;
        }
        // The cached balance is read back from the native side even when setting failed, so the
        // status holds the value actually in effect, not the requested one.
        mSingNowStatus.setGuideBalance(mPMGJni.getGuideBalance());

        return ret;
    }




    /******************************************************
     * 歌ガイドの強調をOFF/ONする
     * [引数]
     * isEnable : true :強調をONにする
     *            false:強調をOFFにする
     * [戻り値]
     * ResultCode
     ******************************************************/
    public ResultCode singNowSetEmphasiseEnanble(boolean isEnable) {

        if (mIsSingNowSupported != true) {
            return ResultCode.NOT_SUPPORTED;
        }

        ResultCode ret = ResultCode.SUCCESS;
        if (null == mPMGJni) {
            return ResultCode.FAILED;
        }
        int err;
        if (isEnable)
            err = mPMGJni.emphasiseOn();
        else
            err = mPMGJni.emphasiseOff();

        if (err != 600) {
            ret = ResultCode.FAILED;
        } else {
            // As with the enable flag, the cached emphasis state is updated only when the native
            // call returned 600.
            mSingNowStatus.setEmphasiseEnable(isEnable);
        }

        return ret;
    }

    /******************************************************
     * 歌ガイド切り替えモード指定
     * 2系統の歌ガイドに同じモードを設定する
     * [引数]
     * modeNo : モード番号（0以上）
     * [戻り値]
     * ResultCode
     ******************************************************/
    public ResultCode singNowSetGuideMode(int modeNo) {

        if (mIsSingNowSupported != true) {
            return ResultCode.NOT_SUPPORTED;
        }

        ResultCode ret = ResultCode.SUCCESS;
        if (null == mPMGJni) {
            return ResultCode.FAILED;
        }

        if (modeNo < 0)
            return ResultCode.FAILED;

        // Both guide channels (0 and 1) are always set, even if the first call fails.
        int err0 = mPMGJni.setGuideMode(0, modeNo);
        int err1 = mPMGJni.setGuideMode(1, modeNo);

        // FAILED is returned only when both channels fail. If either one accepts the mode, the
        // status records modeNo.
        if ((err0 != 600) && (err1 != 600)) {
            ret = ResultCode.FAILED;
        } else {
            mSingNowStatus.setGuideMode(modeNo);
        }

        return ret;
    }

    /******************************************************
     * TTSバージョン取得
     * [引数]
     * なし
     * [戻り値]
     * String
     ******************************************************/
    public String singNowGetTTSVersion() {

        if (mIsSingNowSupported != true) {
            return "";
        }

        String version = "";
        if (null == mPMGJni) {
            return "";
        }
        version = mPMGJni.getTTSVersion();
        return version;
    }

    /******************************************************
     * 設定された歌ガイドレベルバランスを返す
     * 設定されたバランスをfloat値で返す
     * [戻り値]
     *     float
     ******************************************************/
    public float singNowGetGuideBalance() {

        if (mIsSingNowSupported != true) {
            return 0.0f;
        }

        float volume = 0.0f;

        if (null == mPMGJni) {
            return 0.0f;
        }
        volume = mPMGJni.getGuideBalance();
        return volume;
    }

    /*************************************************************************************************
     * Post Spectrum Analyzer開始
     *
     * 選択した設定の周波数分布を一定間隔で通知するメッセージスレッドを開始する。
     *
     **************************************************************************************************
     * 引数：
     *	int     sampleCnt	: サンプル数
     *	int     numBands	: 出力バンド数
     *	boolean overlapMode	: オーバーラップモード
     *	int 	interval	: メッセージ通知間隔[msec]		：正の値を指定
     *
     * 戻り値：
     *	ResultCode.SUCCESS	: 処理に成功
     *  ResultCode.FAILED	: 処理に失敗
     **************************************************************************************************
     */
    public ResultCode startPostSpectrumAnalyze(int sampleCnt, int numBands, boolean overlapMode, int interval) {
        ResultCode ret = ResultCode.SUCCESS;

        // Playerの状態チェック
        if (isPlayerReady() == false) return ResultCode.FAILED;
        if (mPostSpeAnaStarted == true) return ResultCode.FAILED;
        if ( interval <= 0 ) return ResultCode.FAILED;


        // No null check on mPMGJni here. The method relies on isPlayerReady() having passed above.
        boolean res = mPMGJni.startPostSpectrumAnalyzer(sampleCnt, numBands, overlapMode);
        // The band count and interval are stored before the native result is checked, so a failed
        // start still overwrites the previous values.
        mPostSpeAnaNumBands = numBands;
        mPostSpeAnaInterval = interval;
        if (false == res) {
            Logger.e("LIBPMG", "Failed to start Spectrum Analyzer.");
            return ResultCode.FAILED;
        }
        // メッセージ通知スレッド
        Thread speAnaThread = new Thread(new Runnable() {
            public void run() {
                // The loop runs until stopPostSpectrumAnalyze clears mPostSpeAnaStarted. The
                // buffer is reallocated each pass using the current band count.
                while (mPostSpeAnaStarted) {
                    float[]  bandBuf = new float[mPostSpeAnaNumBands];
                    int[] numDataAry = new int[1];
                    boolean res = mPMGJni.getPostSpeAnaData(bandBuf, numDataAry);
                    if (true == res) {
                        // Data is fetched while paused or stopped, but listeners hear about it
                        // only during playback. Callbacks run on this polling thread, not the
                        // handler thread.
                        if (isPlaying() == true ) {
                            for (PMGPlayerListener listener : mListeners) {
                                listener.onCompletePostSpeAna(bandBuf, numDataAry[0]);
                            }
                        }
                    }
                    // An interrupt only cuts the sleep short. It does not end the loop; only the
                    // flag does.
                    try {
                        Thread.sleep(mPostSpeAnaInterval);
                    } catch (Exception e) {

                    }
                }
            }
        });
        if (null != speAnaThread) {
            // The flag must be set before start(), otherwise the new thread could see false and
            // exit at once.
            mPostSpeAnaStarted = true;
            speAnaThread.start();
        }
        return ret;
    }

    /*************************************************************************************************
     * Post Spectrum Analyzer終了
     *
     * 選択した設定の周波数分布を通知するメッセージスレッドを終了する。
     *
     **************************************************************************************************
     * 戻り値：
     *	ResultCode.SUCCESS	: 処理に成功
     *  ResultCode.FAILED	: 処理に失敗
     **************************************************************************************************
     */
    public ResultCode stopPostSpectrumAnalyze() {
        ResultCode ret = ResultCode.SUCCESS;

        // Playerの状態チェック
        if (isPlayerReady() == false) return ResultCode.FAILED;
        // Stopping when no analyzer is running counts as success, so repeated stops are harmless.
        if (mPostSpeAnaStarted == false) return ResultCode.SUCCESS;

        // The polling thread sees the cleared flag at its next loop check, which can be up to one
        // interval later.
        mPostSpeAnaStarted = false;
        mPMGJni.stopPostSpectrumAnalyzer();
        return ret;
    }

    /*************************************************************************************************
     *
     * handler関連
     *
     **************************************************************************************************/
    private PMGPlayerHandler mHandler = null;
    private HandlerThread    mHandlerThread = null;

    /******************************************************
     * メインハンドラーを初期化する
     ******************************************************/
    private ResultCode initHandler() {
        // All handler messages run in order on this single thread, so the callbacks dispatched
        // from handleMessage never overlap one another.
        mHandlerThread = new HandlerThread("PMGLIB_HANDLER_THREAD", Process.THREAD_PRIORITY_DEFAULT);
        if (null != mHandlerThread) {
            // The thread must be started before getLooper(), because HandlerThread returns no
            // looper for a thread that is not running.
            mHandlerThread.start();

            mHandler = new PMGPlayerHandler(mHandlerThread.getLooper());

            return ResultCode.SUCCESS;
        }
        return ResultCode.FAILED;
    }

    /*************************************************************************
     * handler
     **************************************************************************/
    private class PMGPlayerHandler extends Handler {
        public PMGPlayerHandler(Looper looper) {
            super(looper);
        }

        public void handleMessage(Message msg) {
            ResultCode ret = ResultCode.SUCCESS;
            if (null == msg) {
                return;
            }
            MsgID msgID = MsgID.valueOf(msg.what);
            Logger.d("LIBPMG", "msgId = " + msgID);

            switch (msgID) {
                case PMG_PLAYER_PLAY_START:
                    onStartPlayMusic(msg.arg1, msg.arg2);
                    break;

                case PMG_PLAYER_STATUS_CHANGED:
                    onPlayerStatusChanged((PlayerStatus) msg.obj);
                    break;

                case PMG_PLAYER_PLAY_COMPLETE:
                {
                    // The next track is loaded first, then listeners get the completion. The next
                    // slot's music ID is therefore already updated when onCompletePlayMusic runs.
                    PlayCompleteInfo pinfo = (PlayCompleteInfo) msg.obj;
                    // (1)次の楽曲をロード
                    ret = loadNextMusic(false);
                    // 成功しない場合はエラーとする
                    if ((pinfo.getPlayEndStatus() != PlayerStatus.PlayEndStatus.ERROR_NEXT_MUSIC
                            || pinfo.mNextMusicID != mPlayerInfo[mPlayerIdNext].getMusicID()) && ret != ResultCode.SUCCESS) {
                        // A failed load raises an error unless the end status is ERROR_NEXT_MUSIC
                        // and the reported next ID matches the next slot. For example,
                        // ERROR_NEXT_MUSIC with matching IDs gives no extra onError even when the
                        // load fails.
                        onError(PlayerStatus.ErrorStatus.ERROR_LOAD_MUSIC, mErrorMusicID);
                    }
                    // (2)再生完了処理
                    onCompletePlayMusic(pinfo.getPlayEndStatus()
                            , pinfo.getPlayedTime()
                            , pinfo.getPlayRangeTime()
                            , pinfo.getCurMusicID()
                            , pinfo.getNextMusicID());
                }
                break;


                case PMG_PLAYER_PAUSED:
                    onPauseMusic();
                    break;

                case PMG_PLAYER_PLAY_IDLING:
                    ret = loadNextMusic(true);
                    if (ret != ResultCode.SUCCESS) {
                        onError(PlayerStatus.ErrorStatus.ERROR_LOAD_MUSIC, mErrorMusicID);
                    }
                    // The idling callback is sent even when the load failed, after the error
                    // callback.
                    onIdlingPlayMusic();
                    break;

                case PMG_PLAYER_ANALYZE_COMP:
                {
                    AnalyzeCompleteInfo ainfo = (AnalyzeCompleteInfo) msg.obj;
                    onCompleteMusicAnalyze(ainfo.getMusicID(), ainfo.getAnalyzeData(),  ainfo.getAnalyzeResult());
                }
                break;

                case PMG_PLAYER_ERROR:
                    onError((PlayerStatus.ErrorStatus) msg.obj,
                            msg.arg1);
                    break;

                case PMG_PLAYER_ANALYZE_CANCEL:
                    // Listeners are told of the cancel before the analyze state is torn down.
                    onCancelMusicAnalyze(msg.arg1);
                    endMusicAnalyze();
                    Logger.d("LIBPMG", "Music Analyze Canceled");
                    break;

                case PMG_PLAYER_ANALYZE_COMP_ALL:
                    endMusicAnalyze();
                    break;

                case PMG_PLAYER_SHUFFLE_COMP:
                {
                    SmartShuffleCompleteInfo sinfo = (SmartShuffleCompleteInfo) msg.obj;
                    smartShuffleCompleted(sinfo.getShuffleResult(), sinfo.getMusicList());
                }
                break;

                case PMG_PLAYER_USBAUDIO_FATAL_ERROR:
                    Logger.e("LIBPMG", "PMG_PLAYER_USBAUDIO_FATAL_ERROR");
                    onError(PlayerStatus.ErrorStatus.ERROR_USBAUDIO_FATAL, -1);
                    break;

                case PMG_PLAYER_MIDI_SEND_ERROR:
                    Logger.e("LIBPMG", "MIDI Tx Error");
                    onError(PlayerStatus.ErrorStatus.ERROR_MIDI_SEND, -1);
                    break;

                default:
                    break;
            }
        }
    }

    /*************************************************************************************************
     *
     * 内部処理関連関数
     *
     **************************************************************************************************/
    /******************************************************
     * プレイヤ内部状態を初期化する
     ******************************************************/
    private void initialize() {
        int i = 0;
        // Only slots that already exist are reset. Null slots stay null.
        for (i = 0; i < mPlayerInfo.length; i++) {
            if (null != mPlayerInfo[i]) {
                mPlayerInfo[i].initAll();
            }
        }

        // Slot 0 is current and slot 1 is next. mPlayerIdCurrent is static, so this reset also
        // affects every other PMGPlayer instance.
        mPlayerIdCurrent = 0;
        mPlayerIdNext = 1;
        mPlayThread       = null;                        // 再生処理を実行するthread
        mPlayThreadRunnable = null;                      // 再生処理を実行するrunnable
        mPlayedTime       = 0;
        mPlayRangeTime    = 0;
        // These two flags are static as well, so resetting them here is visible to all instances.
        mSendPlayStatusNotifycation = true;
        mSendPauseNotification  = false;
        mMusicFeatureSetting    = false;
        mFeatureDataSize        = 0;
        mDBID                   = -1;
        mCurrentTrackNo         = 0;
        mSelectedTrackNo        = 0;
        mPlayerRepeatMode       = PlayerStatus.RepeatMode.NONE;

        mIsAnalyzing            = false;  // 解析中かどうか
        mAnalyzeThread          = null;   // 解析処理を実行するthread
        mAnalyzeThreadRunnable  = null;   // 解析処理を実行するrunnable

        mIsSmartShuffling       = false;  // Smart Shuffle処理中かどうか
        mSmartShuffleThread     = null;   // Smart Shuffle処理を実行するthread

        // The PlayerStatus object is kept and reset field by field, so existing references to it
        // stay live.
        mPlayerStatus.setMixStyle(PlayerStatus.MixStyle.NONE);
        mPlayerStatus.setPlayEndStatus(PlayerStatus.PlayEndStatus.MIX_PLAY_END);
        mPlayerStatus.setRepeatMode(PlayerStatus.RepeatMode.NONE);
        mPlayerStatus.setTempoScale(1.0f);

        mFilterStatus           = null;
        mSingNowStatus          = null;
        mTimeAlignmentStatus    = null;
        mMultiBandEqualizerStatus = null;

        // The other status objects are replaced rather than reset, so references taken earlier
        // keep the old values and no longer track this player.
        mFilterStatus           = new FilterStatus();
        mSingNowStatus          = new SingNowStatus();
        mTimeAlignmentStatus    = new TimeAlignmentStatus();
        mMultiBandEqualizerStatus = new MultiBandEqualizerStatus();

        mPostSpeAnaStarted      = false;
        mPostSpeAnaInterval     = 30;
        mPostSpeAnaNumBands     = 31;

        mExternalMode = 0;
        mMidiUse      = 0;
        mMidiSending  = false;
    }
    /******************************************************
     * フィルタの機能毎を一度初期化する。
     ******************************************************/
    private ResultCode initFilterFunction() {
        // filterInit runs first with the NONE id, then the current FilterStatus values are
        // re-applied in order. The first failure returns at once, and the settings after it are
        // not applied.
        ResultCode ret = ResultCode.SUCCESS;
        boolean res = true;
        res = mPMGJni.filterInit(FilterStatus.FilterFunctionId.NONE.getValue());
        if (false == res) {
            return ResultCode.FAILED;
        }
        res = mPMGJni.setVocalCancel(mFilterStatus.isVocalCancelEnable());
        if (false == res) {
            return ResultCode.FAILED;
        }
        res = mPMGJni.setBeatBlasterMode(mFilterStatus.getBeatBlasterMode().getValue());
        if (false == res) {
            return ResultCode.FAILED;
        }
        res = mPMGJni.setSoundFieldMode(mFilterStatus.getSoundFieldMode().getValue());
        if (false == res) {
            return ResultCode.FAILED;
        }

        return ret;
    }
}
