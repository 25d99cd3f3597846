package jp.selvedex.mle.pmg.player;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Queue;

import jp.selvedex.mle.pmg.jni.PMGJni;
import jp.selvedex.mle.pmg.player.data.FilterStatus;
import jp.selvedex.mle.pmg.player.data.MultiBandEqualizerStatus;
import jp.selvedex.mle.pmg.player.data.OutputLevelRange;
import jp.selvedex.mle.pmg.player.data.PMGPlayerInformation;
import jp.selvedex.mle.pmg.player.data.PlayRange;
import jp.selvedex.mle.pmg.player.data.PlayerStatus;
import jp.selvedex.mle.pmg.player.data.SingNowStatus;
import jp.selvedex.mle.pmg.player.data.TimeAlignmentStatus;
import jp.selvedex.mle.pmg.player.data.TimeAlignmentValue;
import jp.selvedex.mle.pmg.player.utils.Logger;

/**
 * 楽曲再生操作を提供するクラスです。
 * Player engine.
 * Wraps the native PMGJni engine. Two player slots in mPlayerInfo are addressed by
 * mPlayerIdCurrent and mPlayerIdNext: the current track plays in one slot while the next one is
 * loaded into the other.
 * Facade over the native player. It caches filter, time-alignment, equalizer and SingNow state so
 * callers can read back what was last applied.
 */
public class PMGPlayer {
    private static final String LOG_TAG = "LIBPMG";

    public static final int PMG_PLY_NO_ERR                 =        100;
    public static final int PMG_SSF_NO_ERR                 =        400;
    public static final int PMG_SINGNOW_NO_ERR             =        600;
    public static final int PMG_SINGNOW_SADATA_NOT_EXIST_ERR = 632;

    public static final int PMG_PLAYLIST_NO_ERR            =        700;
    public static final int PMG_CONVER_BAND_NO_ERR         =        600;

    private static final int SingNowOffsetErrTime = -1000 * 1000;

    static final int ANALYZE_DATA_MAX_SIZE = 38005;
    static final int NEXT_MUSIC_CHANGE_THRESH = 1000;
    static final int TRACK_CHANGE_SEEK_THRESH = 500;

    public static final int NO_BASE_MUSIC = -1;
    public static final int INVALID_MUSIC_ID = -1;
    public static final int INVALID_TRACK_NO = -1;

    private final int AmplitudeOffsetDataSize = 780;
    private final int TimingOffsetDataSize = 2052;

    public static final int PMG_SFC_CUSTOM_FRONT_COEF_BYTESIZE   = 180;
    public static final int PMG_SFC_CUSTOM_FRONT_DELAY_BYTESIZE  = 100;
    public static final int PMG_SFC_CUSTOM_REAR_COEF_BYTESIZE    = 52;
    public static final int PMG_SFC_CUSTOM_REAR_DELAY_BYTESIZE   = 56;

    private static final int DECODE_SAMPLES = 64;

    public enum ResultCode{
        /** This API call is successfully done. */
        SUCCESS,
        /** An error occur in the API call. */
        FAILED,
        /** Other processing is in progress. */
        BUSY,
        /** The musical composition is being analyzed. */
        BEING_ANALYZED,
        /** Not supported. */
        NOT_SUPPORTED,
        /** An API call of the function which cannot be used in this mode is called. */
        NOT_AVAILABLE_IN_THIS_MODE,
        /** Music data load failure */
        FAILED_LOAD_MUSIC
    }

  /** 外部入出力の状態定義 */
  public enum ExternalMode {
    EXTERNAL_MODE_OFF(0),             /*!< 外部入出力: OFF */
    EXTERNAL_MODE_USB_AUDIO_OUT(1),   /*!< 外部入出力: USBオーディオ出力 */
    EXTERNAL_MODE_USB_AUDIO_INOUT(2); /*!< 外部入出力: USBオーディオ入出力 */

    private int mValue;
    ExternalMode(int value) {
      mValue = value;
    }

    public int getValue() {
      return mValue;
    }
  }

	public enum MultiBandEQConvertBandMode
	{
		CONVERT_EQ_MODE_13_31,			/**< イコライザバンド数変換処理 13band→31band */
		CONVERT_EQ_MODE_31_13,			/**< イコライザバンド数変換処理 31band→13band */
	}

    // プレイヤータイプ
    private enum PlayerType {
        MASTER,                 // マスター
        SLAVE                   // スレーブ
    }

	/** Sub function definition.
	*/
	private enum PlayerSwitchType {
		/** MixPlay */
		MIX_PLAY(0x0),
		/** TrackUp */
		TRACK_UP(0x1);
		
		private int mValue;
		
		private PlayerSwitchType(int value) {
			mValue = value;
		}
		
		/**
		 * Gets runtime value.
		 *
		 * @return Returns runtime value.
		 */
		public int getValue() {
			return mValue;
		}
	};

    // トラックアップモード定義
    private enum TrackChgMode {
    	TRACK_UP,
    	TRACK_DOWN,
    	TRACK_SELECT,
    }

    private enum MsgID {
        PMG_PLAYER_NONE(0),
        PMG_PLAYER_SET_MIX_STYLE(1),
        PMG_PLAYER_PLAY_START(2),
        PMG_PLAYER_STATUS_CHANGED(3),
        PMG_PLAYER_PLAY_COMPLETE(4),
        PMG_PLAYER_PLAY_IDLING(5),
        PMG_PLAYER_ANALYZE_COMP(6),
        PMG_PLAYER_ANALYZE_CANCEL(7),
        PMG_PLAYER_ANALYZE_COMP_ALL(8),
        PMG_PLAYER_SHUFFLE_COMP(9),
        PMG_PLAYER_PAUSED(10),
        PMG_PLAYER_ERROR(11),
        PMG_PLAYER_USBAUDIO_FATAL_ERROR(12),
        PMG_PLAYER_MIDI_SEND_ERROR(13);

        private int value;

        MsgID(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Returns null for a value no constant carries; callers must check for null.
         */
        public static MsgID valueOf(int value) {
            MsgID ret = null;
            for (MsgID e : values()) {
                if (e.getValue() == value) {
                    ret = e;
                    break;
                }
            }
            return ret;
        }
    }

    /**
     * One lock per decoder slot, indexed like mPlayerInfo (0 and 1), plus one for the player; all
     * are static and shared by every instance.
     */
    private static class jniLock {
        static Object[] mDecoderLock = {new Object(), new Object()};
        static Object mPlayerLock = new Object();
    }

	// Local variables
	private PMGJni mPMGJni = null;
    private PMGPlayer mPMGPlayer = null;
    /**
     * Two slots indexed by player ID, one holding the current track and one the next.
     * mPlayerIdCurrent and mPlayerIdNext pick them.
     */
    private PMGPlayerInformation[] mPlayerInfo = {null,null};

    /**
     * Static, so the current slot index is shared by all PMGPlayer instances, while mPlayerIdNext
     * is per instance.
     */
    private static int mPlayerIdCurrent = 0;
    /** 次に再生する（スレーブ）のプレイヤーID */
    private int mPlayerIdNext = 1;

    private Thread mPlayThread = null;                          // 再生機能を提供するデコードスレッド
    private PMGPlayerPlayThread mPlayThreadRunnable = null;         // 再生処理を実行するrunnable
	/** the length of time played successfully*/
	private int mPlayedTime = 0;
    private int mPlayRangeTime = 0;                                     ///< 再生範囲の再生時間（msec）
	/**
	 * Static flag shared by all instances. The applause setters clear it while they stop and
	 * restart playback, and restore it here only on their failure paths.
	 */
	private static boolean mSendPlayStatusNotification = true;
    private static boolean mMusicFeatureSetting = false;   // 楽曲特徴量の再設定を行うか？ true:行う　false:行わない
	/** Pause(再生中→一時停止)通知待ちフラグ */
	private boolean mSendPauseNotification = false;
    /** 再生楽曲のサンプリングレートを保持 */
    private int mSamplingRate = 44100;
    /** 再生楽曲のチャンネル数を保持 */
    private int mChannels = 2;

	/** Music feature data size */
	private int mFeatureDataSize = 0;

    private int mDBID = -1;                                             ///< 前回RegisterMusicDatabase()に指定されたDBID

    private int  mCurrentTrackNo      = 0;            // 現在再生している楽曲のtrackID
    /** プレイリストで選択されているトラック番号 */
    private int mSelectedTrackNo = 0;
	/** Next track No. of Track Change */
	private int mChangedTrackNo = INVALID_TRACK_NO;
	/** ロードでエラーが発生した楽曲のMusicIDを保持 */
    private int mErrorMusicID = INVALID_MUSIC_ID;
	/** repeat mode */
	private PlayerStatus.RepeatMode mPlayerRepeatMode = PlayerStatus.RepeatMode.NONE;
	/** 音楽特徴量抽出中フラグ */
	private boolean mIsAnalyzing = false;
    private Thread mAnalyzeThread = null;                    // 解析処理を実行するthread
    private AnalyzeThread mAnalyzeThreadRunnable = null;                    // 解析処理を実行するrunnable
    private boolean mIsSmartShuffling = false;               // Smart Shuffle処理中かどうか
    private SmartShuffleThread mSmartShuffleThread = null;   // Smart Shuffle処理を実行するthread
	/** PMGPlayerListener */
	private ArrayList<PMGPlayerListener> mListeners = new ArrayList<PMGPlayerListener> ();
	/** player status instance */
	private PlayerStatus mPlayerStatus = new PlayerStatus();
    private FilterStatus  mFilterStatus           = new FilterStatus();           // フィルタ機能設定状態
	/** sing now status instance */
	private SingNowStatus mSingNowStatus = new SingNowStatus();
    private TimeAlignmentStatus mTimeAlignmentStatus        = new TimeAlignmentStatus();    // タイムアライメント設定状態
	/** multi band equalizer status instance */
	private MultiBandEqualizerStatus mMultiBandEqualizerStatus = new MultiBandEqualizerStatus();
    private static boolean mDecoderNative = true;                       ///< ネイティブデコーダー使用フラグ
    private volatile boolean mPostSpeAnaStarted = false;
    private volatile Thread mPostSpeAnaThread = null;                   ///< 動作中のメッセージ通知スレッド
    private int mPostSpeAnaInterval = 30;
    private int mPostSpeAnaNumBands = 31;
    private boolean       mIsSingNowSupported     = false; // SingNow機能がサポートされているかどうか
	/**
	 * Holds an ExternalMode value. The applause setters refuse only EXTERNAL_MODE_USB_AUDIO_INOUT;
	 * USB_AUDIO_OUT does not block them.
	 */
	private int mExternalMode = ExternalMode.EXTERNAL_MODE_OFF.getValue(); //Off状態
    private int mMidiUse = 1;
	/** MIDI */
	/** スタートフラグ */
	private boolean mMidiStart = false;
    private Thread mMidiRcvThread = null;
    private PMGMidiRcvThread mMidiRcvThreadRunnable = null;
	/** 受信スレッドのスリープ時間(ミリ秒) */
	private int mMidiRcvThreadTimes = 50;
    private boolean mUsbConnected = false;                              ///< USB接続状態フラグ
    private PMGAOAMidiRcvThread mAccessoryMidiRcvThreadRunnable = null;
    private Thread mAccessoryMidiRcvThread = null;
    static final int AOA_MIDI_MAX_BUF_SIZE = 5120;
	/** Accessory MIDI */
	private boolean mAccessoryMidiThreadRunning = false;
    private OutputStream mAccessoryMidiOutputStream;
    private InputStream mAccessoryMidiInputStream;
    private final int MAX_MIDI_MSG_SIZE = 3000;

    private Thread mMidiTxThread = null;
    /*************************************************************************************************
     *
     * handler関連
     *
     **************************************************************************************************/
    private PMGPlayerHandler mHandler = null;
    private HandlerThread mHandlerThread = null;

    public PMGPlayer() {
        // This reference is what startUsb passes to the native error callback registration.
        mPMGPlayer = this;
    }

    private void startUsb() {
        // The fatal-error callback is registered before USB starts.
        mPMGJni.setUsbAudioErrorCB(mPMGPlayer, "jp/selvedex/mle/pmg/jni/PMGJni", "getInstance", "usbAudioFatalErrorCallBack");
        mPMGJni.startUsb();

        if (mMidiUse == 1) {
            mPMGJni.startMidi();
            mMidiStart = true;

            // Reuses an existing runnable or thread; either is only created when absent.
            if (mMidiRcvThreadRunnable == null) {
                mMidiRcvThreadRunnable = new PMGMidiRcvThread();
                if (mMidiRcvThread != null) {
                    mMidiRcvThread = null;
                }
            }
            if (mMidiRcvThread == null) {
                if (mMidiRcvThreadRunnable != null) {
                    mMidiRcvThread = new Thread(mMidiRcvThreadRunnable);
                }
            }
            if (null != mMidiRcvThread) {
                // デバイス再設定時は受信中のスレッドをそのまま使う
                if (Thread.State.NEW == mMidiRcvThread.getState()) {
                    mMidiRcvThread.start();
                }
            } else {
                Logger.e(LOG_TAG, "mMidiRcvThread is null");
            }

        }
    }

    private void stopUsb() {
        if (mMidiUse == 1) {
            if (mMidiTxThread != null) {
                mMidiTxThread.interrupt();
                mMidiTxThread = null;
            }
            clearMidiTxQue();
            setMidiSending(false);

            // Native MIDI is stopped and mMidiStart cleared before the receive thread is
            // interrupted, so the woken thread sees false and exits.
            mPMGJni.stopMidi();
            // Clearing mMidiUse means a later startUsb skips MIDI until open sets it back to 1 in
            // an external mode.
            mMidiUse = 0;
            mMidiStart = false;

            if (mMidiRcvThread != null) {
                mMidiRcvThread.interrupt();
            }

            // Both references are dropped so the next startUsb builds a new runnable and thread.
            mMidiRcvThreadRunnable = null;
            mMidiRcvThread = null;
        }
        mUsbConnected = false;
        mPMGJni.stopUsb();
    }

    public void closeAccessory() {
        Logger.d(LOG_TAG, "closeAccessory");
        if (mAccessoryMidiRcvThread != null) {
            // Only the flag is cleared; the receive thread exits after its current read returns.
            mAccessoryMidiThreadRunning = false;
            Logger.d(LOG_TAG, "Running stop ");
        }
        mAccessoryMidiRcvThreadRunnable = null;
        mAccessoryMidiRcvThread = null;
        mAccessoryMidiOutputStream = null;
        mAccessoryMidiInputStream = null;
    }

    public ResultCode setUsbDevice(int fd, int pid, int vid, String deviceName, byte[] rawDescriptors,
            int rawDescriptorsLength) {
        ResultCode ret = ResultCode.SUCCESS;

        Logger.d(LOG_TAG, "setUsbDevice fd = " + fd);
        Logger.d(LOG_TAG, "setUsbDevice pid = " + pid);
        Logger.d(LOG_TAG, "setUsbDevice vid = " + vid);
        Logger.d(LOG_TAG, "setUsbDevice rawDescriptors = " + rawDescriptors);
        Logger.d(LOG_TAG, "setUsbDevice rawDescriptorsLength = " + rawDescriptorsLength);

        boolean res = mPMGJni.setUsbDevice(fd, pid, vid, deviceName, rawDescriptors, rawDescriptorsLength);
        // mUsbConnected is set only on success; a failed call leaves it unchanged.
        if (res) {
            mUsbConnected = true;
            startUsb();
        } else {
            Logger.e(LOG_TAG, "setUsbDevice error ");
            ret = ResultCode.FAILED;
        }
        return ret;
    }

    public ResultCode open(int samplingRate, int numOfChannels,
            String musicDBPath, int numOfMusic, String libraryPath) {
        return open(samplingRate, numOfChannels, musicDBPath,
                numOfMusic, libraryPath, 0, true);
    }

    public ResultCode open(int samplingRate, int numOfChannels,
            String musicDBPath, int numOfMusic, String libraryPath, int modeExtern, boolean decoderNative) {

        ResultCode ret = ResultCode.SUCCESS;

        // open is allowed only from EMPTY, which close restores after a successful audioClose.
        if (mPlayerStatus.getPlayStatus() != PlayerStatus.PlayStatus.EMPTY) {
            Logger.e(LOG_TAG, "player start faild. ");
            return ResultCode.FAILED;
        }

        if (null == musicDBPath || null == libraryPath) {
            return ResultCode.FAILED;
        }

        if ((0 == musicDBPath.length()) || (0 == libraryPath.length())) {
            return ResultCode.FAILED;
        }

        // Only zero is rejected; negative counts reach createMusicDB.
        if (0 == numOfMusic) {
            return ResultCode.FAILED;
        }

        initialize();

        if (null == mPMGJni) {
            mPMGJni = PMGJni.getInstance();
            if (null == mPMGJni) {
                return ResultCode.FAILED;
            }
        }

        mIsSingNowSupported = mPMGJni.isSingNowSupported();
        Logger.d(LOG_TAG, "SingNow Supported = " + mIsSingNowSupported);

        mPMGJni.setLibraryDirectory(libraryPath);

        Logger.d(LOG_TAG, "externalMode = " + modeExtern);

        boolean res = mPMGJni.audioOpen(samplingRate, numOfChannels, modeExtern);

        if (res) {
            // Slot 0 (mPlayerIdCurrent) and slot 1 (mPlayerIdNext) each get a PMGPlayerInformation
            // that close later discards.
            if (mPlayerInfo[mPlayerIdCurrent] == null) {
                mPlayerInfo[mPlayerIdCurrent] = new PMGPlayerInformation();
            }
            if (mPlayerInfo[mPlayerIdNext] == null) {
                mPlayerInfo[mPlayerIdNext] = new PMGPlayerInformation();
            }

            mSamplingRate = samplingRate;
            mChannels = numOfChannels;
            // mDecoderNative is static, so the last open sets it for every instance.
            mDecoderNative = decoderNative;
            mFeatureDataSize = mPMGJni.getMusicFeatureDataSize();

            // A playlist failure marks the result FAILED but createMusicDB is still attempted.
            if (PMG_PLAYLIST_NO_ERR != mPMGJni.openPlaylist()) {
                ret = ResultCode.FAILED;
            }

            int[] dbID = {0};
            res = mPMGJni.createMusicDB(musicDBPath, numOfMusic, dbID);
            if (false == res) {
                ret = ResultCode.FAILED;
            } else {
                mDBID = dbID[0];
            }

            // The init steps are chained: each runs only if every earlier step succeeded.
            if (ret == ResultCode.SUCCESS) {
                ret = initFilterFunction();
            }

            if (ret == ResultCode.SUCCESS) {
                ret = initTimeAlignment();
            }

            if (ret == ResultCode.SUCCESS) {
                ret = initMultiBandEqualizer();
            }

            if (ret == ResultCode.SUCCESS) {
                ret = initHandler();
            }

            if (ret == ResultCode.SUCCESS) {
                setPlayerStatus(PlayerStatus.PlayStatus.INITIALIZED);
                setPlayEndStatus(PlayerStatus.PlayEndStatus.MIX_PLAY_END);
            } else {
                // Any failed init step closes audio and the playlist again, and the status is not
                // moved to INITIALIZED.
                Thread.dumpStack();
                mPMGJni.audioClose();
                mPMGJni.closePlaylist();
            }
        } else {
            Logger.e(LOG_TAG, "player start faild. audio open failed.");
            return ResultCode.FAILED;
        }
        mExternalMode = modeExtern;

        // Any external mode turns MIDI use on for the next startUsb.
        if (mExternalMode != ExternalMode.EXTERNAL_MODE_OFF.getValue()) {
            mMidiUse = 1;
        }

        Logger.i(LOG_TAG, "PMGplayer open mExternalMode =" + mExternalMode);

        return ret;
    }

    public ResultCode close() {

        ResultCode ret = ResultCode.SUCCESS;

        // close requires isPlayerReady().
        if (!isPlayerReady()) {
            Logger.e(LOG_TAG, "player end faild. not initialized.");
            return ResultCode.FAILED;
        }

        // USB and MIDI are stopped before playback is ended or decoders closed.
        if (mExternalMode != ExternalMode.EXTERNAL_MODE_OFF.getValue()) {
            stopUsb();
        }

        // In USB_AUDIO_INOUT mode there is no play thread to wait for; the status is just set to
        // PAUSE.
        if (mExternalMode != ExternalMode.EXTERNAL_MODE_USB_AUDIO_INOUT.getValue()) {
            // If playback does not end on its own, the play thread is interrupted and native audio
            // paused.
            if (false == waitPlayEnd()) {
                if (mPlayThread != null) {
                    mPlayThread.interrupt();
                }
                mPMGJni.audioPause();
                mPlayThreadRunnable = null;
                mPlayThread = null;
                setPlayerStatus(PlayerStatus.PlayStatus.PAUSE);
            }
        } else {
            setPlayerStatus(PlayerStatus.PlayStatus.PAUSE);
        }


        Thread.dumpStack();

        // Both decoder slots are closed before audioClose.
        decoderCloseProxy(mPlayerIdCurrent);
        decoderCloseProxy(mPlayerIdNext);

        if (mPostSpeAnaStarted) {
            mPMGJni.stopPostSpectrumAnalyzer();
            mPostSpeAnaStarted = false;
        }

        Thread.dumpStack();
        boolean res = mPMGJni.audioClose();
        // State is only reset when audioClose succeeds; otherwise the JNI object, handler and
        // PAUSE status are kept.
        if (res) {
            if (mPlayerInfo[mPlayerIdCurrent] != null) {
                mPlayerInfo[mPlayerIdCurrent] = null;
            }
            if (mPlayerInfo[mPlayerIdNext] != null) {
                mPlayerInfo[mPlayerIdNext] = null;
            }

            setPlayerStatus(PlayerStatus.PlayStatus.EMPTY);
            mPlayedTime = 0;
            mPlayRangeTime = 0;
            mPlayerStatus.setMixStyle(PlayerStatus.MixStyle.NONE);
            mPlayerStatus.setPlayEndStatus(PlayerStatus.PlayEndStatus.MIX_PLAY_END);
            mPlayerStatus.setRepeatMode(PlayerStatus.RepeatMode.NONE);
            mPlayerStatus.setTempoScale(1.0f);

            if (true == mIsAnalyzing) {
                // The cancel result replaces ret, so a failed cancel is reported as close's
                // result.
                ret = mAnalyzeThreadRunnable.cancelAnalyze();
            }

            if (true == mIsSmartShuffling) {
                if (null != mSmartShuffleThread) {
                    mSmartShuffleThread.interrupt();
                }

                try {
                    // Gives the interrupted shuffle thread 100 ms; the flags are reset whether or
                    // not it has finished.
                    Thread.sleep(100);
                } catch (Exception ex) {
                } finally {
                    mIsSmartShuffling = false;
                    mSmartShuffleThread = null;
                    Logger.d(LOG_TAG, "SmartShuffle canceled");
                }
            }

            mPMGJni.closePlaylist();

            // A saClose failure makes close return FAILED, though the rest of the teardown still
            // runs.
            if (PMG_SINGNOW_NO_ERR != mPMGJni.saClose()) {
                ret = ResultCode.FAILED;
            }

            if (null != mHandlerThread) {
                mHandlerThread.quit();
                mHandlerThread = null;
            }

            if (null != mHandler) {
                mHandler = null;
            }

            // Dropped so the next open fetches the instance again.
            mPMGJni = null;

            mExternalMode = ExternalMode.EXTERNAL_MODE_OFF.getValue();
        } else {
            Logger.e(LOG_TAG, "player end faild. audio close failed.");
            ret = ResultCode.FAILED;
        }

        return ret;
    }

    private class PMGAOAMidiRcvThread implements Runnable {

        @Override
        public void run() {
            int ret = 0;

            byte[] rcv_buf = new byte[AOA_MIDI_MAX_BUF_SIZE];

            mAccessoryMidiThreadRunning = true;

            // The running flag is checked only between reads, so closeAccessory stops this loop
            // only after the blocked read returns.
            while ((ret >= 0) && (mAccessoryMidiThreadRunning)) {

                try {
                    ret = mAccessoryMidiInputStream.read(rcv_buf);
                } catch (IOException ex) {
                    Logger.e(LOG_TAG, "midi receive thread error!!");
                    break;
                }
                // end of stream
                if (ret < 0) {
                    break;
                }

                // Copies exactly the bytes read, so listeners get an array of the received length;
                // a read of 0 bytes passes an empty array.
                byte[] getMessage = new byte[ret];
                System.arraycopy(rcv_buf, 0, getMessage, 0, ret);
                onReceiveMidiMessage(getMessage, ret);
            }
            // The stream reference and running flag are cleared on every exit: end of stream,
            // IOException or stop request.
            mAccessoryMidiInputStream = null;
            mAccessoryMidiThreadRunning = false;
        }
    }

    private class PMGMidiRcvThread implements Runnable {

        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);
            // poll the native layer for received MIDI messages while MIDI is started
            while (mMidiStart) {
                try {
                    int msgSize = mPMGJni.getMidiMessageSize();
                    // -1 means no message is waiting; the thread then just sleeps until the next
                    // poll.
                    if (msgSize != -1) {
                        byte[] receiveMsg = new byte[msgSize];
                        boolean ret = mPMGJni.getMidiMessage(receiveMsg, msgSize);
                        if (ret) {
                            onReceiveMidiMessage(receiveMsg, msgSize);
                        }
                    }
                    // Polls every mMidiRcvThreadTimes ms (50 by default).
                    Thread.sleep(mMidiRcvThreadTimes);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    private class MidiTxDataType {
        /**
         * Holds one queued MIDI transmission: up to 3000 bytes, with delay_factor bytes counted
         * per millisecond of pause after sending.
         */
        public byte[] txData = new byte[MAX_MIDI_MSG_SIZE];
        public int size = 0;
        public int delay_factor = 5;
    };

    private Queue<MidiTxDataType> mMidiTxQue = new ArrayDeque<>();

    private boolean mMidiSending = false; // MIDIデータ送信中か否か

    /**
     * A static lock shared by every PMGPlayer instance; it guards both the transmit queue and
     * mMidiSending.
     */
    private static class midiLock {
        static Object mMidiTxQueLock = new Object();
    }

    private boolean isMidiSending() {
        boolean sending = false;
        synchronized (midiLock.mMidiTxQueLock) {
            sending = mMidiSending;
        }
        return sending;
    }

    private void setMidiSending(boolean sending) {
        synchronized (midiLock.mMidiTxQueLock) {
            mMidiSending = sending;
        }
    }

    private void addMidiTxQue(MidiTxDataType midiData) {
        synchronized (midiLock.mMidiTxQueLock) {
            mMidiTxQue.add(midiData);
        }
    }

    /**
     * Returns null when the queue is empty, so callers must treat null as nothing to send.
     */
    private MidiTxDataType getMidiDataFromTxQue() {
        MidiTxDataType midiData = null;
        synchronized (midiLock.mMidiTxQueLock) {
            if (!mMidiTxQue.isEmpty()) {
                midiData = mMidiTxQue.poll();
            }
        }
        return midiData;
    }

    private void clearMidiTxQue() {
        synchronized (midiLock.mMidiTxQueLock) {
            mMidiTxQue.clear();
        }
    }

    private boolean isMidiQueEmpty() {
        boolean empty;
        synchronized (midiLock.mMidiTxQueLock) {
            empty = mMidiTxQue.isEmpty();
        }
        return empty;
    }

    public ResultCode sendMidiMessage(byte[] sendMessage, int size) {
        ResultCode ret = ResultCode.SUCCESS;

        if (mExternalMode != ExternalMode.EXTERNAL_MODE_OFF.getValue()) {
            boolean res = false;

            if (mPMGJni != null) {
                int sizeRemain = size;
                int offs = 0;
                int delay_factor = 5;

                // Chunks carry a delay factor of 4 when the whole message is under two chunks
                // (6000 bytes) and 3 otherwise; every chunk of one message gets the same factor.
                if (size < (MAX_MIDI_MSG_SIZE * 2)) {
                    delay_factor = 4;
                } else {
                    delay_factor = 3;
                }

                // split the message into chunks of at most MAX_MIDI_MSG_SIZE bytes
                while (0 < sizeRemain) {
                    MidiTxDataType midiData = new MidiTxDataType();
                    int txSize =
                        (sizeRemain > MAX_MIDI_MSG_SIZE) ? MAX_MIDI_MSG_SIZE : sizeRemain;
                    for (int i = 0; i < txSize; i++) {
                        // Chunk offs starts at offs * MAX_MIDI_MSG_SIZE, so 7000 bytes queue as
                        // 3000, 3000 and 1000 bytes, each with delay factor 3.
                        midiData.txData[i] = sendMessage[offs * MAX_MIDI_MSG_SIZE + i];
                    }
                    offs++;
                    sizeRemain -= txSize;
                    midiData.size = txSize;
                    midiData.delay_factor = delay_factor;
                    addMidiTxQue(midiData);
                }
                // Once mPMGJni is non-null, res is always true here; queuing cannot report a
                // failure.
                res = true;

                startMidiMsgTxThread();
            } else {
                Logger.d(LOG_TAG, "otg midi mPMGJni null ");
                ret = ResultCode.FAILED;
            }

            if (!res) {
                Logger.d(LOG_TAG, "otg midi send failed ");
                ret = ResultCode.FAILED;
            }
        } else {
            // On the accessory path the size argument is not used and the whole array is written.
            if (mAccessoryMidiOutputStream != null) {
                try {
                    mAccessoryMidiOutputStream.write(sendMessage);
                } catch (IOException ex) {
                    Logger.d(LOG_TAG, "aoa midi send failed " + ex);
                    ret = ResultCode.FAILED;
                }
            } else {
                Logger.d(LOG_TAG, "aoa OutputStream null ");
                ret = ResultCode.FAILED;
            }
        }
        return ret;
    }

    private boolean startMidiMsgTxThread() {
        boolean res = false;

        if (null == mPMGJni) {
            return false;
        }

        // A running sender drains the whole queue, so new data only needs queuing.
        if (null != mMidiTxThread) {
            return true;
        }

        mMidiTxThread = new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        MidiTxDataType midi_tx_data = null;
                        while(false == isMidiQueEmpty()){
                            // Another sender holds the flag, so this thread polls every 10 ms
                            // until it is released.
                            if(false == isMidiSending()){
                                setMidiSending(true);
                                while(false == isMidiQueEmpty()){
                                    midi_tx_data = getMidiDataFromTxQue();
                                    if(null == midi_tx_data) {
                                        continue;
                                    }
                                    if(null == mPMGJni) {
                                        continue;
                                    }
                                    boolean res = mPMGJni.sendMidiMessage(midi_tx_data.txData, midi_tx_data.size);
                                    if( false != res ) {
                                        // wait in proportion to the sent size
                                        try {
                                            // The pause after each send grows with the message
                                            // size: 3000 bytes with delay_factor 5 sleeps 600 ms.
                                            // Integer division gives 0 ms for sizes below 5.
                                            Thread.sleep(midi_tx_data.size / midi_tx_data.delay_factor);
                                        }catch( Exception e ){
                                        }
                                    } else {
                                        // On a send failure everything still queued is dropped and
                                        // the error is signalled. With the queue empty, the outer
                                        // loop ends and so does the thread.
                                        clearMidiTxQue();
                                        usbMidiSendError();
                                        break;
                                    }
                                }
                                setMidiSending(false);
                            }else{
                                try{
                                    Thread.sleep(10);
                                }catch( Exception e ){
                                }
                            }
                        }
                        // Cleared on exit so the next startMidiMsgTxThread() creates a new thread.
                        // Data queued by a caller that still saw this thread is sent by a new one.
                        synchronized (midiLock.mMidiTxQueLock) {
                            mMidiTxThread = null;
                        }
                        if (false == isMidiQueEmpty()) {
                            startMidiMsgTxThread();
                        }
                    }
                }
        );

        if (null != mMidiTxThread){
            mMidiTxThread.start();
            res = true;
        }
        return res;
    }

    public ResultCode openAccessory(InputStream is,OutputStream os) {
        ResultCode ret = ResultCode.SUCCESS;

        // Both streams are required. If either is null nothing is started and FAILED is returned.
        if((is!=null) && (os != null)) {
            if (mAccessoryMidiRcvThreadRunnable == null) {
                mAccessoryMidiRcvThreadRunnable = new PMGAOAMidiRcvThread();
                if (mAccessoryMidiRcvThread != null) {
                    mAccessoryMidiRcvThread = null;
                }
            }

            if ((mAccessoryMidiRcvThread == null) && (mAccessoryMidiRcvThreadRunnable != null)) {
                mAccessoryMidiOutputStream = os;
                mAccessoryMidiInputStream = is;
                mAccessoryMidiRcvThread = new Thread(mAccessoryMidiRcvThreadRunnable);
            }
            if (null != mAccessoryMidiRcvThread) {
                Logger.d("LIBPMG", "openAccessory thread ok");
                mAccessoryMidiRcvThread.start();
            } else {
                Logger.e("LIBPMG", "mAccessoryMidiRcvThread is null");
                ret = ResultCode.FAILED;
            }
        } else {
            ret = ResultCode.FAILED;
            Logger.d("LIBPMG", "openAccessory arg error");
        }
        return ret;
    }

    /**
     * Add the status notification listeners. <BR>
     *
     * <P>
     * Only added Listener are notified.
     * It is possible to be added more than one Listener. <BR>
     * The same Listener can't register more than one.<BR>
     * </P>
     *
     * <P>
     * In the case NULL is specified, it is ignored.<BR>
     * </P>
     *
     * @param listener Listener to notify.
     *
     */
    public void addListener(PMGPlayerListener listener) {
        if (null == listener) {
            Logger.d("LIBPMG", "Listener is null");
            return;
        }

        // Duplicates are detected with equals(). A listener already present is not added twice.
        if (false == mListeners.contains(listener)) {
            mListeners.add(listener);
            Logger.d("LIBPMG", "Listener added  size = " + mListeners.size());
        } else {
            Logger.d("LIBPMG", "Specified Listener is included already");
        }
    }

    /**
     * Delete the status notification listeners. <BR>
     *
     * <P>
     * The Listener deleted is not notified.
     * </P>
     *
     * <P>
     * In the case NULL is specified, it is ignored.<BR>
     * </P>
     *
     * @param listener Listener to notify.
     *
     */
    public void deleteListener(PMGPlayerListener listener){
        if( null == listener ) {
            Logger.d("LIBPMG", "Listener is null");
            return;
        }

        if( mListeners.contains(listener) ){
            mListeners.remove(listener);
            Logger.d("LIBPMG", "Listener deleted  size = "+mListeners.size());
        } else {
            Logger.d("LIBPMG", "Specified Listener is not in the list");
        }
    }

    /**
     * Set the Gain of the specified music.<BR>
     *
     * <P>Set the gain in units of dB.</P>
     *
     * @param ID ID of the music data
     * @param decibel Value of the gain
     * @return Execution result of the API call.
     *
     */
    public ResultCode setGain(int ID, float decibel){
        ResultCode ret = ResultCode.SUCCESS;

        if( !isPlayerReady() ){
            return ResultCode.FAILED;
        }

        // Converts dB to a linear level: 0 dB gives 1.0, -6 dB gives about 0.501, +6 dB about
        // 1.995.
        float level = (float) Math.pow(10, decibel/20);

        boolean res = mPMGJni.setSoundLevel(mDBID, ID, level);
        if( false == res ){
            ret = ResultCode.FAILED;
        }

        return ret;
    }

    /**
     * Get the gain of the specified music.<BR>
     *
     * <P>Returns the gain in units of dB.</P>
     *
     * @param ID ID of the music data
     * @return Value of the gain
     *
     */
    public float getGain(int ID){
        if( !isPlayerReady() ){
            return 0.0f;
        }

        float[] soundLevel = {1.0f};

        boolean res = mPMGJni.getSoundLevel(mDBID, ID, soundLevel);
        if( true == res ){
            // Inverse of setGain: a level of 0.5 gives about -6.02 dB. A level of 0 gives negative
            // infinity.
            return (float)(20*Math.log10(soundLevel[0]));
        }

        // A failed read returns 0.0, the same value as unity gain.
        return 0.0f;
    }

    /**
     * Get the Status of PMGPlayer.<BR>
     *
     * @return Status.
     *
     */
    public PlayerStatus getPlayerStatus(){
        return mPlayerStatus;
    }

    /**
     * Get the Status of Filter.<BR>
     *
     * @return Status.
     *
     */
    public FilterStatus getFilterStatus(){
        return mFilterStatus;
    }

    /**
     * Get the Status of TimeAlignment.<BR>
     *
     * @return Status.
     *
     */
    public TimeAlignmentStatus getTimeAlignmentStatus(){
        return mTimeAlignmentStatus;
    }

    /**
     * Get the Status of MultiBandEqualizer.<BR>
     *
     * @return Status.
     *
     */
    public MultiBandEqualizerStatus getMultiBandEqualizerStatus(){
        return mMultiBandEqualizerStatus;
    }

    /**
     * Get the Status of SingNow.<BR>
     *
     * @return Status.
     *
     */
    public SingNowStatus getSingNowStatus(){
        return mSingNowStatus;
    }

    /**
     * Start playback. <BR>
     *
     * <P>Loads the current and the next music data if needed and starts the play thread.
     * Fails when the player is already playing or not ready.</P>
     *
     * @return Execution result of the API call.
     *
     */
    public ResultCode play() {
        ResultCode ret = ResultCode.SUCCESS;
        boolean can_change_next = true;

        PlayerStatus.PlayStatus playStatus = mPlayerStatus.getPlayStatus();

        if (!isPlayerReady()) {
            Logger.e("LIBPMG", "play faild. not initialized.");
            return ResultCode.FAILED;
        }
        // In USB audio in/out mode playback goes straight to the native audio path, without
        // playlist or track loading.
        if (mExternalMode == ExternalMode.EXTERNAL_MODE_USB_AUDIO_INOUT.getValue()) {
            boolean playret = mPMGJni.audioPlay();
            if(playret == false) {
                ret = ResultCode.FAILED;
            } else {
                setPlayerStatus(PlayerStatus.PlayStatus.PLAY);
            }
        } else {
            if (0 == mPMGJni.getPlaylistSize()) {
                return ResultCode.FAILED;
            }
            // -1 marks that no current track is selected.
            if (mCurrentTrackNo == INVALID_TRACK_NO) {
                return ResultCode.FAILED;
            }
            // the next track is kept when the current one is close to its mix point
            if (isMusicDataLoaded(mPlayerIdCurrent) && isMusicDataLoaded(mPlayerIdNext)) {
                int currentPos = mPMGJni.getCurrentPosition(mPlayerIdCurrent);
                // The next track is kept as loaded when the current one is within one second of
                // its mix point, because the switch to it may already be near. The position and
                // mix point are in channel samples, so the 1000 ms margin is converted first.
                if (currentPos + msecToChannelSample(NEXT_MUSIC_CHANGE_THRESH) >= mPlayerInfo[mPlayerIdCurrent].getMixPoint()) {
                    can_change_next = false;
                }
            }
            if (can_change_next) {
                PlayerStatus.RepeatMode prevRepeatMode = mPlayerRepeatMode;
                mPlayerRepeatMode = mPlayerStatus.getRepeatMode();
                // A repeat-mode change invalidates the preloaded next track, since which track
                // follows depends on the repeat mode.
                if (mPlayerRepeatMode != prevRepeatMode) {
                    if (true == isMusicDataLoaded(mPlayerIdNext)) {
                        mPlayerInfo[mPlayerIdNext].initAll();
                    }
                }
            }

            // load music data
            if (false == isMusicDataLoaded(mPlayerIdCurrent)) {
                ret = loadMusicData(PlayerType.MASTER, mCurrentTrackNo);
                if (ret == ResultCode.SUCCESS) {
                    // A freshly loaded current track clears the next slot, so the following track
                    // is chosen again relative to it.
                    mPlayerInfo[mPlayerIdNext].initAll();
                }
            }
            if (ret == ResultCode.SUCCESS) {
                if (false == isMusicDataLoaded(mPlayerIdCurrent)) {
                    return ResultCode.FAILED_LOAD_MUSIC;
                }
            } else {
                return ResultCode.FAILED_LOAD_MUSIC;
            }

            if (can_change_next) {

                int trackNo = getNextTrackNo(mCurrentTrackNo, mPlayerRepeatMode, false);
                // -1 means no track follows under the current repeat mode. The next slot is
                // cleared, its decoder closed and the native data source reset.
                if (trackNo == INVALID_TRACK_NO) {
                    Thread.dumpStack();
                    mPlayerInfo[mPlayerIdNext].initAll();
                    decoderCloseProxy(mPlayerIdNext);
                    mPMGJni.initializeDataSource();
                } else {
                    // load music data
                    if (false == isMusicDataLoaded(mPlayerIdNext)) {

                        // A next track that already failed to load is not retried here.
                        if (mPlayerInfo[mPlayerIdNext].getLoadError() == false) {
                            ret = loadMusicData(PlayerType.SLAVE, trackNo);
                            if (ret != ResultCode.SUCCESS) {
                                // A failed next-track load is reported to listeners but is not
                                // fatal: ret is reset so playback continues with the current track
                                // alone.
                                notifyError(PlayerStatus.ErrorStatus.ERROR_LOAD_MUSIC, mErrorMusicID);
                                ret = ResultCode.SUCCESS;
                            }
                        }

                    }
                }
            }
            if (ret != ResultCode.SUCCESS) {
                return ResultCode.FAILED;
            }

            if ((false == isMusicDataLoaded(mPlayerIdCurrent)) && (false == isMusicDataLoaded(mPlayerIdNext))) {
                return ResultCode.FAILED;
            }

            // check player status
            playStatus = mPlayerStatus.getPlayStatus();

            if ((playStatus == PlayerStatus.PlayStatus.INITIALIZED)
                    || (playStatus == PlayerStatus.PlayStatus.PLAY_START)
                    || (playStatus == PlayerStatus.PlayStatus.PLAY)
                    || (playStatus == PlayerStatus.PlayStatus.MIX_PLAY)
                    || (playStatus == PlayerStatus.PlayStatus.PLAYER_SWITCH)
                    || (playStatus == PlayerStatus.PlayStatus.WAIT_NEXT_MUSIC)) {
                Logger.e("LIBPMG", "play faild. not initialized.");
                return ResultCode.FAILED;
            }

            // A pause still in progress must reach PAUSE before a new play thread starts.
            // Otherwise play fails.
            if (playStatus == PlayerStatus.PlayStatus.PAUSE_START) {
                if (playStatus != PlayerStatus.PlayStatus.INITIALIZED) {
                    if (false == waitPlayerStatusSwitched(PlayerStatus.PlayStatus.PAUSE, true)) {
                        return ResultCode.FAILED;
                    }
                }
            }

            // The runnable is reused across plays. A new Thread is created only when none is held.
            if ((mPlayThreadRunnable == null)) {
                mPlayThreadRunnable = new PMGPlayerPlayThread();
                if (mPlayThread != null) {
                    mPlayThread = null;
                }
            }

            if ((mPlayThread == null) && (mPlayThreadRunnable != null)) {
                mPlayThread = new Thread(mPlayThreadRunnable);
            }

            if (null != mPlayThread) {
                // The status is set before start() so other callers already see PLAY_START while
                // the thread spins up.
                setPlayerStatus(PlayerStatus.PlayStatus.PLAY_START);
                mPlayThread.start();
            } else {
                Logger.e("LIBPMG", "mPlayThread is null");
                ret = ResultCode.FAILED;
            }
        }
        return ret;
    }

    /**
     * Seek the current track. <BR>
     *
     * <P>In the case of playing, the player is paused, seeks and plays again.<BR>
     * A position after the mix point is replaced by the mix point.<BR>
     * In the case it is out of the range between in point and out point, it fails.</P>
     *
     * @param start The seek position. (Milli second)
     * @return Execution result of the API call.
     *
     */
    public ResultCode seek(int start) {
        ResultCode ret = ResultCode.SUCCESS;

        if (!isPlayerReady()) {
            return ResultCode.FAILED;
        }

        if (null == mPlayerInfo[mPlayerIdCurrent]) {
            return ResultCode.FAILED;
        }

        if ((false == isMusicDataLoaded(mPlayerIdCurrent))) {
            return ResultCode.FAILED;
        }
        if ((isTrackChanging())) {
            return ResultCode.BUSY;
        }

        // Points are stored in channel samples and compared with the request in milliseconds. A
        // start past the mix point but within the out point is clamped to the mix point.
        int inPoint = channelSampleToMsec(mPlayerInfo[mPlayerIdCurrent].getInPoint());
        int outPoint = channelSampleToMsec(mPlayerInfo[mPlayerIdCurrent].getOutPoint());
        int mixPoint = channelSampleToMsec(mPlayerInfo[mPlayerIdCurrent].getMixPoint());

        if (start < inPoint || start > outPoint) {
            return ResultCode.FAILED;
        }
        if (start > mixPoint) {
            // seek to near mixPoint.
            start = mixPoint;
        }
        int samples = msecToChannelSample(start);

        boolean playing = false;
        // A playing track is paused and allowed to reach PAUSE before the decoder moves. It is
        // then restarted, and play()'s result becomes seek's result.
        if (isPlaying()) {
            pauseMain();
            waitPlayerStatusSwitched(PlayerStatus.PlayStatus.PAUSE, true);
            playing = true;
        }

        // The decoder is repositioned before the native player's seek.
        decoderSeekProxy(mPlayerIdCurrent, samples);

        mPMGJni.seekTo(samples);

        if (playing) {
            ret = play();
        }
        return ret;
    }

    /**
     * Pause playback. <BR>
     *
     * <P>In the case not playing, it fails. While a track change is in progress it returns BUSY.<BR>
     * The player status changes to PlayStatus.PAUSE_START and then to PlayStatus.PAUSE.</P>
     *
     * @return Execution result of the API call.
     *
     */
    public ResultCode pause() {
        ResultCode ret = ResultCode.SUCCESS;

        PlayerStatus.PlayStatus playStatus = mPlayerStatus.getPlayStatus();

        // In USB audio in/out mode pausing goes straight to the native audio path, skipping the
        // track and state checks below.
        if (mExternalMode == ExternalMode.EXTERNAL_MODE_USB_AUDIO_INOUT.getValue()) {
            boolean playret = mPMGJni.audioPause();
            if(playret == false) {
                ret = ResultCode.FAILED;
            } else {
                setPlayerStatus(PlayerStatus.PlayStatus.PAUSE);
            }
        } else {
            if ((null == mPMGJni)
                    || (playStatus == PlayerStatus.PlayStatus.EMPTY)
                    || (playStatus == PlayerStatus.PlayStatus.INITIALIZED)
                    || (playStatus == PlayerStatus.PlayStatus.PAUSE_START)
                    || (playStatus == PlayerStatus.PlayStatus.PAUSE)) {
                return ResultCode.FAILED;
            }

            if ((isTrackChanging())) {
                return ResultCode.BUSY;
            }

            // Set before the pause request so the notification is pending when the play thread
            // reaches PAUSE. It is cleared again if the request fails.
            mSendPauseNotification = true;

            ret = pauseMain();
            if (ret != ResultCode.SUCCESS) {
                mSendPauseNotification = false;
            }
        }
        return ret;
    }

    private ResultCode pauseMain() {
        ResultCode ret = ResultCode.SUCCESS;

        // The transitional PLAYER_SWITCH and PLAY_START states are waited on before the pause
        // request is written.
        waitPlayerStatusSwitched(PlayerStatus.PlayStatus.PLAYER_SWITCH, false);
        waitPlayerStatusSwitched(PlayerStatus.PlayStatus.PLAY_START, false);

        // request the play thread to pause
        if (mPlayThread != null) {
            PlayerStatus.PlayStatus playStatus = mPlayerStatus.getPlayStatus();
            if ((PlayerStatus.PlayStatus.PAUSE != playStatus)
                    && (PlayerStatus.PlayStatus.PAUSE_START != playStatus)) {
                setPlayerStatus(PlayerStatus.PlayStatus.PAUSE_START);
            }
        }

        return ret;
    }
    /**
     * Move to the next track.<BR>
     *
     * @return Execution result of the API call.
     *
     */
    public ResultCode trackUp() {
        return trackChange(TrackChgMode.TRACK_UP);
    }

    /**
     * Move to the previous track.<BR>
     *
     * @return Execution result of the API call.
     *
     */
    public ResultCode trackDown() {
        return trackChange(TrackChgMode.TRACK_DOWN);
    }

    /**
     * Register the Music data to be reproduced. <BR>
     *
     * <P>Register the specified Sound file to the Data Base.</P>
     *
     * @param path The file path of the Music.
     * @param deletedID The deleted ID.
     * @return ID of the registered Music, or -1 on failure.
     *
     */
    public int registerMusicData(String path, ArrayList<Integer> deletedID){
        int ret = 0;
        if( !isPlayerReady() ){
            return INVALID_MUSIC_ID;
        }

        // A null list is replaced by a local one, so the caller then cannot see a deleted ID. A
        // supplied list is always cleared first.
        if( null == deletedID ){
            deletedID = new ArrayList<Integer>();
        }
        deletedID.clear();

        int[] musicIDArray = {0};
        int[] deletedIDArray = {0};

        boolean res = mPMGJni.insertMusicPath(mDBID, musicIDArray, path, deletedIDArray);
        if( true == res ){
            ret = musicIDArray[0];
            // Registering may remove another entry. Only a positive ID is reported as deleted.
            if( deletedIDArray[0] > 0 ){
                deletedID.add(deletedIDArray[0]);
            }
        }else{
            ret = INVALID_MUSIC_ID;
        }

        return ret;
    }

    /**
     * Delete the music data by specified ID. <BR>
     *
     * <P> Delete the music data registered related to the specified ID from the Data Base. </P>
     *
     * <P>In the case the ID is in the playlist, return NG without deleting.</P>
     *
     * @param ID ID of music data to be deleted.
     * @return Execution result of the API call.
     *
     */
    public ResultCode deleteMusicData(int ID){
        ResultCode ret = ResultCode.SUCCESS;
        if( !isPlayerReady() ){
            return ResultCode.FAILED;
        }

        ArrayList<Integer> playList = getPlaylist();
        // IDs still in the playlist are never deleted.
        if( playList.contains(ID) ){
            return ResultCode.FAILED;
        }

        boolean res = mPMGJni.deleteMusic(mDBID, ID);
        if( false == res ){
            ret = ResultCode.FAILED;
        }
        return ret;
    }

    /**
     * Get the ID(List) of Music data that is registered to the database.<BR>
     *
     * @return List of the IDs of the registered Music.
     *
     */
    public ArrayList<Integer> getIDList(){
        ArrayList<Integer> idList = null;

        if( !isPlayerReady() ){
            return null;
        }

        int numIDs = mPMGJni.getNumMusicIDs(mDBID);
        // Null is returned when the player isn't ready, the database is empty, or the native read
        // fails. An empty list is never returned.
        if( 0 < numIDs ){
            int[] idListAry = new int[numIDs];
            boolean res = mPMGJni.getMusicIDList(mDBID, idListAry);
            if( true == res ){
                idList = new ArrayList<Integer>();
                for(int i=0;i<idListAry.length;i++){
                    idList.add(idListAry[i]);
                }
            }
        }

        return idList;
    }

    public ResultCode selectTrackNo(int trackNo){
        if( !isPlayerReady() ){
            return ResultCode.FAILED;
        }

        // Track numbers are zero-based: a number equal to the playlist size or larger is rejected.
        if( trackNo >= mPMGJni.getPlaylistSize() ){
            return ResultCode.FAILED;
        }

        mSelectedTrackNo = trackNo;
        return trackChange(TrackChgMode.TRACK_SELECT);

    }

    /**
     * Register the Analysed Data to the specified ID of Music. <BR>
     *
     * <P>Analyze the data and register the analyzed data and the offset data
     * to the specified ID of the music in the data base. </P>
     *
     * @param ID ID of music data for register analysed data.
     * @param data Data to analyze.
     * @return Execution result of the API call.
     *
     */
    public ResultCode registerMusicAnalyzeData(int ID, ByteBuffer data){
        ResultCode ret = ResultCode.SUCCESS;
        boolean res = false;
        if( null == mPMGJni ){
            return ResultCode.FAILED;
        }

        if( null == data ){
            return ResultCode.FAILED;
        }

        if( 0 == data.limit() ){
            return ResultCode.FAILED;
        }

        // allocate FeatureData
        int featureDataSize = mPMGJni.getMusicFeatureDataSize();
        ByteBuffer featureData = allocateByteBuffer(featureDataSize);
        if(null == featureData) {
            return ResultCode.FAILED;
        }

        // save the input data
        byte[] svData = new byte[data.limit()];
        for(int i=0;i<svData.length;i++){
            svData[i] = data.get(i);
        }

        res = mPMGJni.formatAnalyze(data, featureData);

        // restore the input data
        for(int i=0;i<svData.length;i++){
            data.put(i,svData[i]);
        }

        if( false == res ){
            return ResultCode.FAILED;
        }

        // A failed feature-data store marks the result FAILED, but the offset calculation still
        // runs.
        res = mPMGJni.setFeatureData(mDBID, ID, featureData);
        if( false == res ){
            ret = ResultCode.FAILED;
        }

        float[] soundLevel = {1.0f};
        int[] offsetSample = {0};
        int[] offsetTime = {0};

        String filePath = mPMGJni.getMusicPath(mDBID, ID);
        String mimeType = getMimeType(filePath);
        // The stored offsets are read first because the arrays are passed in to the feature-offset
        // call and come back updated.
        mPMGJni.getMusicOffsetData(mDBID, ID, soundLevel, offsetSample, offsetTime);
        Logger.d("LIBPMG", "(Pre) SL="+soundLevel[0]+" OS="+offsetSample[0]+" OT="+offsetTime[0]);

        // mDecoderNative is static, so the choice of native or Java decoder applies to every
        // player instance.
        if(mDecoderNative){
            res = mPMGJni.getMusicFeatureOffsetData(filePath, mimeType, featureData, soundLevel, offsetSample, offsetTime);
        }else{
            res = mPMGJni.getMusicFeatureOffsetDataJava(filePath, mimeType, featureData, soundLevel, offsetSample, offsetTime);
        }

        if( false == res ){
            ret = ResultCode.FAILED;
        }else{
            res = mPMGJni.setMusicOffsetData(mDBID, ID, soundLevel[0], offsetSample[0], offsetTime[0]);
            mPMGJni.getMusicOffsetData(mDBID, ID, soundLevel, offsetSample, offsetTime);
            Logger.d("LIBPMG", "(Aft) SL="+soundLevel[0]+" OS="+offsetSample[0]+" OT="+offsetTime[0]);
        }

        return ret;
    }

	/**
	 * Fails when the player is not ready, an analysis is already running, or the list is empty. A
	 * runnable already held is reused with its original IDs; a new one is built only when none is
	 * held.
	 */
	public ResultCode executeMusicAnalyze(ArrayList<Integer> IDs){
		
		ResultCode ret = ResultCode.SUCCESS;
		
		if(!isPlayerReady()){
			return ResultCode.FAILED;
		}
		if(true == mIsAnalyzing){
			return ResultCode.BEING_ANALYZED;
		}
		if(0 == IDs.size()){
			return ResultCode.FAILED;
		}

		if(null == mAnalyzeThreadRunnable){
			mAnalyzeThreadRunnable = new AnalyzeThread(IDs);
			// A freshly built runnable needs a new Thread, so any thread kept from before is
			// dropped here.
			if (null != mAnalyzeThread) {
				mAnalyzeThread = null;
			}
		}
		if (null == mAnalyzeThread && null != mAnalyzeThreadRunnable) {
			mAnalyzeThread = new Thread(mAnalyzeThreadRunnable);
		}
		if (null != mAnalyzeThread) {
			mIsAnalyzing = true;
			mAnalyzeThread.start();
		} else {
			mAnalyzeThreadRunnable = null;
			mAnalyzeThread = null;
			ret = ResultCode.FAILED;
		}
		return ret;
	}

	public ResultCode cancelMusicAnalyze(){
		
		ResultCode ret = ResultCode.SUCCESS;
		
		if(false == mIsAnalyzing || null == mAnalyzeThreadRunnable){
			return ResultCode.FAILED;
		}
		ret = mAnalyzeThreadRunnable.cancelAnalyze();
		return ret;	
	}

	/**
	 * Opens the file with a MediaPlayer just to read its length in milliseconds. Returns 0 when
	 * the player is not ready, the path is unknown or preparing fails. The MediaPlayer is released
	 * on both the error path and the normal path.
	 */
	public int getDuration(int ID){

		int duration = 0;
		
		if(!isPlayerReady()){
			return 0;
		}
		//get the music path
		String musicPath = mPMGJni.getMusicPath(mDBID, ID);
		if(null == musicPath){
			return 0;
		}
		
		//calculate the duration
		MediaPlayer mp = new MediaPlayer();
		try{
			mp.setDataSource(musicPath);
			mp.prepare();
			duration = mp.getDuration();
		}catch(Exception e){
			mp.release();
			return 0;
		}		
		
		if (null != mp) {
			mp.release();
		}

		return duration;
 	}

	public PlayRange getCurrentMusicPlayRange(){
		
		return getMusicPlayRange(mPlayerIdCurrent);		
		
	}

	public PlayRange getNextMusicPlayRange(){
		
		return getMusicPlayRange(mPlayerIdNext);		
		
	}

	/**
	 * id is a slot index, 0 or 1. Points are stored in channel samples and returned in
	 * milliseconds.
	 */
	private PlayRange getMusicPlayRange(int id){
		
		PlayRange playRange = null;
		
		if(!isPlayerReady()){
			return null;
		}
		if(null == mPlayerInfo[id]){
			return null;
		}
		if(!isMusicDataLoaded(id)){
			return null;
		}
		
		playRange = new PlayRange();
		int inPoint = channelSampleToMsec(mPlayerInfo[id].getInPoint());
		int outPoint = channelSampleToMsec(mPlayerInfo[id].getOutPoint());
		int mixPoint = channelSampleToMsec(mPlayerInfo[id].getMixPoint());			
		
		playRange.setInPoint(inPoint);
		playRange.setOutPoint(outPoint);
		playRange.setMixPoint(mixPoint);
		
		return playRange;
		
	}

	public int getMusicID(String path){
		
		int ret = 0;

		if(!isPlayerReady()){
			return INVALID_MUSIC_ID;
		}	
		if(null == path){
			return INVALID_MUSIC_ID;
		}

		int[] musicID = new int[1];
		
		if (true == mPMGJni.getMusicID(mDBID, path, musicID)) {
			ret = musicID[0];
		} else {
			ret = INVALID_MUSIC_ID;
		}
		
		return ret;
	}

	public String getMusicPath(int ID){
		
		if(!isPlayerReady()){
			return null;
		}
		return mPMGJni.getMusicPath(mDBID, ID);
	}

	public boolean hasMusicAnalyzeData(int ID){
		
		if (!isPlayerReady()) {
			return false;
		}
		
		// The native call writes its answer into this one-element array.
		int[] hasFeatureData = new int[1];
		mPMGJni.getHasMusicFeatureData(mDBID, ID, hasFeatureData);
		if (0 == hasFeatureData[0]) {
			return false;
		}
		
		return true;
	}

	public float getBPM(int ID){
		
		float bpm = 0;
		if(!isPlayerReady()){
			return 0;
		}
		
		float[] bpmAry = new float[1];
		boolean res = mPMGJni.getBpm(mDBID, ID, bpmAry);
		if(true == res){
			bpm = bpmAry[0];
		}
					
		return bpm;
	}
	/**
	 * IDs not found in the database are dropped without notice, keeping the given order and any
	 * duplicates. The call fails only if none remain.
	 */
	public ResultCode addMusicToPlaylist(ArrayList<Integer> IDs){
		
		ResultCode ret = ResultCode.SUCCESS;
		
		if(!isPlayerReady()){
			return ResultCode.FAILED;
		}
		if(0 == IDs.size()){
			return ResultCode.FAILED;
		}
		
		//Exists check
		int numIDs = mPMGJni.getNumMusicIDs(mDBID);
		if(0 == numIDs){
			return ResultCode.FAILED;
		}
		
		int[] idListAry = new int[numIDs];
		boolean res = mPMGJni.getMusicIDList(mDBID, idListAry);
		if(false == res){
			return ResultCode.FAILED;
		}
		//existence check
		ArrayList<Integer> dbIDList = new ArrayList<Integer>();
		for(int i=0;i < idListAry.length;i++){
			dbIDList.add(idListAry[i]);
		}
		
		ArrayList<Integer> newIDList = new ArrayList<Integer>();
		for(int id : IDs){
			if(dbIDList.contains(id)){
				newIDList.add(id);
			}
		}
		
		if(0 == newIDList.size()){
			return ResultCode.FAILED;	
		}		
		
		int[] ids = new int[newIDList.size()];
		//ArrayList<Integer> to int[]
		for(int i = 0; i < newIDList.size(); i++){
			ids[i] = newIDList.get(i);
		}
		
		int prevSize = mPMGJni.getPlaylistSize();
		// Only a return of 700 counts as success. If the playlist was empty and nothing is
		// playing, the first track is loaded into the master slot. If that load fails, the
		// playlist is cleared again so no tracks are left queued without a loaded player.
		if (mPMGJni.setPlaylist(ids) == PMG_PLAYLIST_NO_ERR) {

			if(0 == prevSize && !isPlaying()){
				//load music to master
				if(mCurrentTrackNo == INVALID_TRACK_NO){
					mCurrentTrackNo = 0;
				}
				ret = loadMusicData(PlayerType.MASTER, mCurrentTrackNo);
				if(ret != ResultCode.SUCCESS){
					//clear the playlist
					mPMGJni.clearPlaylist();
					return ResultCode.FAILED_LOAD_MUSIC;
				}
			}
			
			ret = ResultCode.SUCCESS;
		} else {
			ret = ResultCode.FAILED;
		}
		return ret;
	}

	public ResultCode clearPlaylist(){
		
		ResultCode ret = ResultCode.SUCCESS;
		
		if(!isPlayerReady()){
			return ResultCode.FAILED;
		}
		if(isTrackChanging()){
			return ResultCode.BUSY;
		}
		
		// Pause and wait for PAUSE before the native playlist is cleared, so it is not emptied
		// during playback.
		if (isPlaying()) {
			pauseMain();
			 waitPlayerStatusSwitched(PlayerStatus.PlayStatus.PAUSE, true);
		}
		
		if(mPMGJni.clearPlaylist() == PMG_PLAYLIST_NO_ERR){
			ret = ResultCode.SUCCESS;
			resetPlayer();
			mCurrentTrackNo = 0;
		}else{
			ret = ResultCode.FAILED;
		}
		
		return ret;
	}

	public ArrayList<Integer> getPlaylist() {

		ArrayList<Integer> playList = null;

		if (!isPlayerReady()) {
			return null;
		}

		final int size = mPMGJni.getPlaylistSize();
		int[] retInt = new int[size];
		int res = mPMGJni.getPlaylist(retInt);
		if (res == PMG_PLAYLIST_NO_ERR) {
			playList = new ArrayList<Integer>();
			for (int i = 0; i < retInt.length; i++) {
				playList.add(retInt[i]);
			}
		}
		return playList;
	}

	public int getPlaylistSize(){
		
		if(!isPlayerReady()){
			return 0;
		}
		
		return mPMGJni.getPlaylistSize();
	}

	public int getPlayIDinPlaylist(int trackNo){
		
		if(!isPlayerReady()){
			return 0;
		}
		
		final int size = mPMGJni.getPlaylistSize();
		// Returns 0 when the player is not ready and -1 when trackNo (zero-based) is not below the
		// playlist size.
		if(size <= trackNo){
			return INVALID_MUSIC_ID;
		}
		
		return mPMGJni.getPlayIDinPlaylist(trackNo);
		
	}

	public ResultCode setMixStyle(PlayerStatus.MixStyle mixStyle){
		
		ResultCode ret = ResultCode.SUCCESS;
		if(!isPlayerReady()){
			return ResultCode.FAILED;
		}
		
		PlayerStatus.PlayStatus playStatus = mPlayerStatus.getPlayStatus();
		
		// The style cannot change during a mix or a player switch. Asking for the current style
		// returns SUCCESS before the busy and mode checks run.
		if(playStatus == PlayerStatus.PlayStatus.MIX_PLAY || playStatus == PlayerStatus.PlayStatus.PLAYER_SWITCH){
			return ResultCode.FAILED;
		}
		int prevMixStyle = mPlayerStatus.getMixStyle().getValue();
		if(mixStyle.getValue() == prevMixStyle){
			return ResultCode.SUCCESS;
		}

		if(isTrackChanging()){
			return ResultCode.BUSY;
		}
		
		if(mExternalMode == ExternalMode.EXTERNAL_MODE_USB_AUDIO_INOUT.getValue()) {
			return ResultCode.NOT_AVAILABLE_IN_THIS_MODE;
		}
		
		//Need replay
		boolean replay = false;
		if(playStatus == PlayerStatus.PlayStatus.PLAY_START || playStatus == PlayerStatus.PlayStatus.PLAY) {
			replay = true;
			// Play-status notifications are held back while playback is stopped and restarted for
			// the new style. The failure paths turn them back on.
			mSendPlayStatusNotification = false;
		}
		
		// Playback must have ended before the native mix style can change.
		boolean res = waitPlayEnd();
		if(false == res) {
			mSendPlayStatusNotification = true;
			return ResultCode.FAILED;
		}
		
		res = mPMGJni.setMixStyle(mixStyle.getValue());
		if (false == res) {
			Logger.e("LIBPMG", "setMixStyle failed");
			mSendPlayStatusNotification = true;
			return ResultCode.FAILED;
		}
		
		//for seamless used
		decoderSeekProxy(mPlayerIdNext, mPlayerInfo[mPlayerIdNext].getAheadPoint());
		mPlayerStatus.setMixStyle(mixStyle);
		
		//Save the play range
		savePlayRange(PlayerType.MASTER, PlayerSwitchType.MIX_PLAY, true);
		savePlayRange(PlayerType.SLAVE, PlayerSwitchType.MIX_PLAY, true);
		
		mPMGJni.seekTo(mPlayerInfo[mPlayerIdCurrent].getInPoint());
		decoderSeekProxy(mPlayerIdCurrent, mPlayerInfo[mPlayerIdCurrent].getInPoint());

		//Data set to Native
		if(isMusicDataLoaded(mPlayerIdNext)){
			loadMusicData(PlayerType.SLAVE, mPlayerInfo[mPlayerIdNext].getTrackNo());
		}
		
		//re-play
		if (replay) {
			ret = play();
			if (ret != ResultCode.SUCCESS) {
				mSendPlayStatusNotification = true;
				return ret;
			}
		}

		return ret;
	}

	public ResultCode setRepeatMode(PlayerStatus.RepeatMode repeatMode){
		
		ResultCode ret = ResultCode.SUCCESS;
		
		if(!isPlayerReady()){
			return ResultCode.FAILED;
		}
		
		PlayerStatus.RepeatMode prevRepeatMode = mPlayerStatus.getRepeatMode();
		// The status object takes the new mode even when a return below skips the next-track
		// update. mPlayerRepeatMode is updated only at the end, on success.
		mPlayerStatus.setRepeatMode(repeatMode);
		if(prevRepeatMode == repeatMode){
			return ResultCode.SUCCESS;
		}
		
		PlayerStatus.PlayStatus playStatus = mPlayerStatus.getPlayStatus();
		if(playStatus == PlayerStatus.PlayStatus.MIX_PLAY){
			return ResultCode.SUCCESS;
		}
		
		if(playStatus == PlayerStatus.PlayStatus.INITIALIZED){
			return ResultCode.SUCCESS;
		}
		
		if(isTrackChanging()){
			return ResultCode.SUCCESS;
		}
		
		if(playStatus == PlayerStatus.PlayStatus.PAUSE || playStatus == PlayerStatus.PlayStatus.PAUSE_START){
			waitPlayerStatusSwitched(PlayerStatus.PlayStatus.PAUSE, true);
		}else{
			waitPlayerStatusSwitched(PlayerStatus.PlayStatus.PLAYER_SWITCH, false);
		}
		
		if(isMusicDataLoaded(mPlayerIdCurrent) && isMusicDataLoaded(mPlayerIdNext)){
			//If the current track is within one second of its mix point, keep the loaded next track.
			int currentPos = mPMGJni.getCurrentPosition(mPlayerIdCurrent);
			
			// Positions are in channel samples, so the one-second margin is converted before it is
			// compared with the mix point.
			if(currentPos + msecToChannelSample(NEXT_MUSIC_CHANGE_THRESH) >= mPlayerInfo[mPlayerIdCurrent].getMixPoint()){
				return ResultCode.SUCCESS;
			}
		}
		
		int newTrackNo = getNextTrackNo(mCurrentTrackNo, repeatMode, false);
		
		boolean changeNext = false;
		if(isMusicDataLoaded(mPlayerIdNext)){
			// -1 means there is no next track, so a next track already loaded is unloaded.
			if(mPlayerInfo[mPlayerIdNext].getTrackNo() != newTrackNo || newTrackNo == INVALID_TRACK_NO){
				changeNext = true;
			}
		}else{
			if(newTrackNo != INVALID_TRACK_NO){
				changeNext = true;
			}
		}
		
		if(true == changeNext){
			if(isMusicDataLoaded(mPlayerIdNext)){
				Thread.dumpStack();
				decoderCloseProxy(mPlayerIdNext);
				//Player init
				mPlayerInfo[mPlayerIdNext].initAll();
				//native data source init
				mPMGJni.initializeDataSource();
				//reset the play range
				savePlayRange(PlayerType.MASTER, PlayerSwitchType.MIX_PLAY, true);
			}
			if(newTrackNo != INVALID_TRACK_NO){
				ret = loadMusicData(PlayerType.SLAVE, newTrackNo);
				if(ret != ResultCode.SUCCESS){
					// A failed load of the next track is reported through notifyError, but the
					// call still succeeds because the repeat mode itself has changed.
					notifyError(PlayerStatus.ErrorStatus.ERROR_LOAD_MUSIC, mErrorMusicID);
					ret = ResultCode.SUCCESS;
				}
			}
		}
		
		if(ret == ResultCode.SUCCESS){
			mPlayerRepeatMode = repeatMode;	

		}
		return ret;
	}

	public int getCurrentMusicID(){
		
		if(!isPlayerReady()){
			return INVALID_MUSIC_ID;
		}
		if(false == isMusicDataLoaded(mPlayerIdCurrent)){
			return INVALID_MUSIC_ID;
		}
		
		return mPlayerInfo[mPlayerIdCurrent].getMusicID();
	}

	public int getCurrentTrackNo(){
		
		return mCurrentTrackNo;
	}

	public int getCurrentPosition(){

		if(!isPlayerReady()){
			return 0;
		}
		if(!isMusicDataLoaded(mPlayerIdCurrent)){
			return 0;
		}
		
		int samples = mPMGJni.getCurrentPosition(mPlayerIdCurrent);
		return channelSampleToMsec(samples);
	}

	public boolean isPlaying(){
		
		PlayerStatus.PlayStatus playStatus = mPlayerStatus.getPlayStatus();
		if(playStatus == PlayerStatus.PlayStatus.PLAY_START || playStatus == PlayerStatus.PlayStatus.PLAY 
				|| playStatus == PlayerStatus.PlayStatus.MIX_PLAY || playStatus == PlayerStatus.PlayStatus.PLAYER_SWITCH){
			return true;
			
		}
		return false;
	}

	public boolean isIdling(){
		
		PlayerStatus.PlayStatus playStatus = mPlayerStatus.getPlayStatus();
		if(playStatus == PlayerStatus.PlayStatus.WAIT_NEXT_MUSIC){
			return true;
		}
		return false;
	}

	/**
	 * Needs a ready player that has left INITIALIZED and a non-empty playlist.
	 */
	public boolean isEnableTrackUp(){
		
		boolean ret = true;
		
		if(!isPlayerReady() || mPlayerStatus.getPlayStatus() == PlayerStatus.PlayStatus.INITIALIZED){
			return false;
		}
		
		if(0 == mPMGJni.getPlaylistSize()){
			return false;
			
		}
		
		return ret;
	}

	public int getPlayedTime(){

		int ret = 0;
		if(!isPlayerReady() || mPlayerStatus.getPlayStatus() == PlayerStatus.PlayStatus.INITIALIZED){
			return 0;
		}
		if(!isMusicDataLoaded(mPlayerIdCurrent)){
			return 0;
		}
		
		// A negative played time is reported as 0.
		if(mPlayedTime < 0){
			ret = 0;
		}else{
			ret = mPlayedTime;
		}
		
		return ret;
	}

	public ResultCode executeSmartShuffle(int baseMusicId, ArrayList<Integer> inputMusicIdList){

		ResultCode ret = ResultCode.SUCCESS;
        
        if(!isPlayerReady()){
            return ResultCode.FAILED;
        }
		if(mIsSmartShuffling == true){
			return ResultCode.FAILED;
		}
		if(null == inputMusicIdList){
			return ResultCode.FAILED;
		}
		if(0 == inputMusicIdList.size()){
			return ResultCode.FAILED;
		}
		
		//baseMusicID check
		if(baseMusicId != NO_BASE_MUSIC){
			//exists check
			boolean found = false;
			for(int id: inputMusicIdList){
				if(id == baseMusicId){
					found = true;	
					break;
				}
			}
			if(false == found){
				 return ResultCode.FAILED;
			 }
			 
			//get music feature data
			int[] hasFeatureData = new int[1];
			mPMGJni.getHasMusicFeatureData(mDBID, baseMusicId, hasFeatureData);
			 
			if(0 == hasFeatureData[0]){
				return ResultCode.FAILED;	
			}
		}
		
		 mSmartShuffleThread =
		 new SmartShuffleThread(baseMusicId, inputMusicIdList, false);
		if(null != mSmartShuffleThread){
		 	 mIsSmartShuffling = true;
		     mSmartShuffleThread.start();
			  
		} else {
			ret=ResultCode.FAILED;
		}
		return ret;
		
	}

	public ResultCode setFilterConfig(int filter) {

		ResultCode ret = ResultCode.SUCCESS;

		if (!isPlayerReady()) {
			return ResultCode.FAILED;
		}

		// The filter set can be changed only while nothing is playing and the player is not
		// waiting for the next track.
		if (isPlaying() || isIdling()) {
			return ResultCode.FAILED;
		}

		boolean res = mPMGJni.filterInit(filter);
		if (true == res) {
			mFilterStatus.setFilterFunctionEnable(filter);
			// Each effect whose bit is cleared in the new mask is set to off, so the status never
			// reports an effect that is not enabled.
			if (0 == (filter & FilterStatus.FilterFunctionId.VOCAL_CANCEL.getValue())) {
				mFilterStatus.vocalCancelEnable(false);
			}
			if (0 == (filter & FilterStatus.FilterFunctionId.BEAT_BLASTER.getValue())) {
				mFilterStatus.setBeatBlasterMode(FilterStatus.BeatBlasterMode.OFF);
			}
			if (0 == (filter & FilterStatus.FilterFunctionId.SOUND_FIELD_CONTROLLER
					.getValue())) {
				mFilterStatus.setSoundFieldMode(FilterStatus.SoundFieldMode.OFF);
			}
			if (0 == (filter & FilterStatus.FilterFunctionId.APPLAUSE_EFFECT.getValue())) {
				mFilterStatus
						.setApplauseEffectMode(FilterStatus.ApplauseEffectMode.ApplauseModeOff);
			}
		} else {
			ret = ResultCode.FAILED;
		}

		return ret;
	}

	public ResultCode setFilterVoiceCancel(boolean isEnable) {

		ResultCode ret = ResultCode.SUCCESS;

		if (!isPlayerReady()) {
			return ResultCode.FAILED;
		}

		// Works only if setFilterConfig enabled the VOCAL_CANCEL bit.
		if (0 == (mFilterStatus.getFilterFunctionEnable() & FilterStatus.FilterFunctionId.VOCAL_CANCEL
				.getValue())) {
			return ResultCode.FAILED;
		}

		boolean res = mPMGJni.setVocalCancel(isEnable);
		if (true == res) {
			mFilterStatus.vocalCancelEnable(isEnable);
			// Turning vocal cancel on turns beat blaster and sound field off in the status.
			// Enabling beat blaster below does the reverse, so these modes are never on together.
			if (true == isEnable) {
				mFilterStatus.setBeatBlasterMode(FilterStatus.BeatBlasterMode.OFF);
				mFilterStatus.setSoundFieldMode(FilterStatus.SoundFieldMode.OFF);
			}
		} else {
			ret = ResultCode.FAILED;
		}

		return ret;
	}

	public ResultCode setFilterBeatBlasterMode(FilterStatus.BeatBlasterMode mode) {

		ResultCode ret = ResultCode.SUCCESS;

		if (!isPlayerReady()) {
			return ResultCode.FAILED;
		}

		if (0 == (mFilterStatus.getFilterFunctionEnable() & FilterStatus.FilterFunctionId.BEAT_BLASTER
				.getValue())) {
			return ResultCode.FAILED;
		}

		boolean res = mPMGJni.setBeatBlasterMode(mode.getValue());
		if (true == res) {
			mFilterStatus.setBeatBlasterMode(mode);
			if (FilterStatus.BeatBlasterMode.OFF != mode) {
				mFilterStatus.vocalCancelEnable(false);
				mFilterStatus.setSoundFieldMode(FilterStatus.SoundFieldMode.OFF);
			}
		} else {
			ret = ResultCode.FAILED;
		}

		return ret;
	}

	/**
	 * フィルタサウンドフィルードのカスタムデータ設定
	 * @param frontCoef	biquad 係数(前部)の配列
	 * @param frontDelay	フロント部設定パラメータの遅延時間の配列
	 * @param rearCoef		biquad係数(後部)の配列
	 * @param rearDelay	リア部設定パラメータの遅延時間の配列
	 * @return	設定結果
	 */
	public ResultCode setSoundFieldCustomData(byte[] frontCoef, byte[] frontDelay, byte[] rearCoef, byte[] rearDelay) {

		ResultCode ret = ResultCode.FAILED;

		// Only the front arrays are required; the rear arrays go to the native side even when
		// null.
		if( null == frontCoef || null == frontDelay) {
			Logger.e("LIBPMG", "sfc custom-frontData null");
			return ResultCode.FAILED;
		}

		boolean res = mPMGJni.setSoundFieldCustomData(frontCoef, frontDelay, rearCoef, rearDelay);

		if( true == res ) {
			ret = ResultCode.SUCCESS;
		}
		else {
			ret = ResultCode.FAILED;
		}
		return ret;
	}

	/**
	 * フィルタ機能でのサウンドフィールドモードの設定
	 * OFF以外を指定した時、ボーカルキャンセラとビートブラスタをOFFとする
	 * サウンドフィールド機能ID が有効でない時、エラー
	 * @param mode サウンドフィールドモード
	 * @return 設定結果
	 */
	public ResultCode setFilterSoundFieldMode(FilterStatus.SoundFieldMode mode) {
		ResultCode ret = ResultCode.SUCCESS;

		if( !isPlayerReady() ) {
			return ResultCode.FAILED;
		}

    /* サウンドフィールド機能ID が有効でない場合、エラー */
    if(0 == (mFilterStatus.getFilterFunctionEnable() & FilterStatus.FilterFunctionId.SOUND_FIELD_CONTROLLER.getValue())) {
      return ResultCode.FAILED;
    }

		boolean res = mPMGJni.setSoundFieldMode(mode.getValue());

		if( true == res ) {
			// Cached mode changes only after the native call succeeds.
			mFilterStatus.setSoundFieldMode(mode);

			/* OFF指定時以外 */
			if(mode != FilterStatus.SoundFieldMode.OFF ) {
				/* ボーカルキャンセラ OFF */
				mFilterStatus.vocalCancelEnable(false);
				/* ビートブラスタ OFF */
				mFilterStatus.setBeatBlasterMode(FilterStatus.BeatBlasterMode.OFF);
			}
		}
		else {
			ret = ResultCode.FAILED;
		}
		return ret;
	}

	/**
	 * 拍手機能の初期化
	 * @param folderPath 設定ファイル読み込みフォルダパス
	 * @return 設定結果
	 */
	public ResultCode applauseEffectInitialize(String folderPath) {
		ResultCode ret = ResultCode.SUCCESS;
		// Set only when playback was running. If it is set, playback is restarted after the
		// setting is applied.
		boolean replay = false;

		if( !isPlayerReady() ) {
			return ResultCode.FAILED;
		}

		/* 機能IDが有効でない場合、エラー */
		if( 0 == ( mFilterStatus.getFilterFunctionEnable() & FilterStatus.FilterFunctionId.APPLAUSE_EFFECT.getValue() )) {
			return ResultCode.FAILED;
		}

    /* 外部入出力モードONの場合、設定不可 */
    if(mExternalMode == ExternalMode.EXTERNAL_MODE_USB_AUDIO_INOUT.getValue()) {
      return ResultCode.NOT_AVAILABLE_IN_THIS_MODE;
    }

		/* 再生中の場合、一度停止して再生開始を有効にする */
		PlayerStatus.PlayStatus playStatus = mPlayerStatus.getPlayStatus();
		if( playStatus == PlayerStatus.PlayStatus.PLAY_START ||
			  playStatus == PlayerStatus.PlayStatus.PLAY ) {
			replay = true;
			mSendPlayStatusNotification = false; //このときだけ不要な再生開始・停止通知を抑制する
		}
		// Runs even when nothing is playing, so the native setter is always called after playback
		// has ended.
		boolean res = waitPlayEnd();
		if( false == res ) {
			mSendPlayStatusNotification = true;
			return ResultCode.FAILED;
		}

		res = mPMGJni.setApplauseEffectFileFolderPath(folderPath);
		if( false == res ) {
			Logger.e("LIBPMG", "applauseEffectInitialize failed");
		}

		// Playback restarts even if the setter failed. A play() error is returned in place of the
		// setter result.
		if(replay) {
			/* 以前再生していた場合は再開 */
			ret = play();
			if( ret != ResultCode.SUCCESS ) {
				mSendPlayStatusNotification = true;
				return ret;
			}
		}

		// A failed setter still reports FAILED after a successful restart.
		return (false == res) ? ResultCode.FAILED : ret;
	}

	/**
	 * 拍手機能のモード指定
	 * @param mode 拍手機能モード
	 * @return	設定結果
	 */
	public ResultCode applauseEffectSetMode(FilterStatus.ApplauseEffectMode mode) {
		ResultCode ret = ResultCode.SUCCESS;
		boolean replay = false;

		if( !isPlayerReady() ) {
			return ResultCode.FAILED;
		}

		/* 機能IDが有効でない場合、エラー */
		if( 0 == ( mFilterStatus.getFilterFunctionEnable() & FilterStatus.FilterFunctionId.APPLAUSE_EFFECT.getValue() )) {
			return ResultCode.FAILED;
		}

    /* 外部入出力モードONの場合、設定不可 */
    if(mExternalMode == ExternalMode.EXTERNAL_MODE_USB_AUDIO_INOUT.getValue()) {
      return ResultCode.NOT_AVAILABLE_IN_THIS_MODE;
    }

		/* 再生中の場合、一度停止して再生開始を有効にする */
		PlayerStatus.PlayStatus playStatus = mPlayerStatus.getPlayStatus();
		if( playStatus == PlayerStatus.PlayStatus.PLAY_START ||
			  playStatus == PlayerStatus.PlayStatus.PLAY ) {
			replay = true;
			mSendPlayStatusNotification = false; //このときだけ不要な再生開始・停止通知を抑制する
		}
		// Same stop, apply and restart order as applauseEffectInitialize.
		boolean res = waitPlayEnd();
		if( false == res ) {
			mSendPlayStatusNotification = true;
			return ResultCode.FAILED;
		}

		res = mPMGJni.setApplauseEffectMode(mode.ordinal());
		if( false == res ) {
			Logger.e("LIBPMG", "applauseEffectSetMode failed");
		}

		if(replay) {
			/* 以前再生していた場合は再開 */
			ret = play();
			if( ret != ResultCode.SUCCESS ) {
				mSendPlayStatusNotification = true;
				return ret;
			}
		}

		return (false == res) ? ResultCode.FAILED : ret;
	}

	/**
	 * 拍手機能の音量指定
	 * @param decibel 音量 (dB)
	 * @return	設定結果
	 */
	public ResultCode applauseEffectSetVolume(float decibel) {
		ResultCode ret = ResultCode.SUCCESS;
		boolean replay = false;

		if( !isPlayerReady() ) {
			return ResultCode.FAILED;
		}

		/* 機能IDが有効でない場合、エラー */
		if( 0 == ( mFilterStatus.getFilterFunctionEnable() & FilterStatus.FilterFunctionId.APPLAUSE_EFFECT.getValue() )) {
			return ResultCode.FAILED;
		}

    /* 外部入出力モードONの場合、設定不可 */
    if(mExternalMode == ExternalMode.EXTERNAL_MODE_USB_AUDIO_INOUT.getValue()) {
      return ResultCode.NOT_AVAILABLE_IN_THIS_MODE;
    }

		/* 再生中の場合、一度停止して再生開始を有効にする */
		PlayerStatus.PlayStatus playStatus = mPlayerStatus.getPlayStatus();
		if( playStatus == PlayerStatus.PlayStatus.PLAY_START ||
			  playStatus == PlayerStatus.PlayStatus.PLAY ) {
			replay = true;
			mSendPlayStatusNotification = false; //このときだけ不要な再生開始・停止通知を抑制する
		}
		// Same stop, apply and restart order as applauseEffectInitialize.
		boolean res = waitPlayEnd();
		if( false == res ) {
			mSendPlayStatusNotification = true;
			return ResultCode.FAILED;
		}

		res = mPMGJni.setApplauseEffectVolume(decibel);
		if( false == res ) {
			Logger.e("LIBPMG", "applauseEffectSetVolume failed");
		}

		if(replay) {
			/* 以前再生していた場合は再開 */
			ret = play();
			if( ret != ResultCode.SUCCESS ) {
				mSendPlayStatusNotification = true;
				return ret;
			}
		}

		return (false == res) ? ResultCode.FAILED : ret;
	}

	/**
	 * タイムアライメント　値設定（個別設定）
	 * @param timeAlignmentValue	各チャンネルの遅延値
	 * @return	設定結果
	 */
	public ResultCode setTimeAlignment(TimeAlignmentValue timeAlignmentValue) {

		ResultCode ret = ResultCode.SUCCESS;

		if( !isPlayerReady() ) {
			return ResultCode.FAILED;
		}

		boolean res = mPMGJni.setTimeAlignment( timeAlignmentValue.getLeft_ch0(),
				                                    timeAlignmentValue.getRight_ch0(),
				                                    timeAlignmentValue.getLeft_ch1(),
				                                    timeAlignmentValue.getRight_ch1(),
				                                    timeAlignmentValue.getLeft_ch2(),
				                                    timeAlignmentValue.getRight_ch2(),
				                                    timeAlignmentValue.getLeft_ch3(),
				                                    timeAlignmentValue.getRight_ch3(),
				                                    timeAlignmentValue.getRear_center());

		if( true == res ) {
			// The cached value is replaced only when the native call succeeds.
			mTimeAlignmentStatus.setTimeAlignmentValue(timeAlignmentValue);
		}
		else {
			ret = ResultCode.FAILED;
		}

		return ret;
	}

	/**
	 * タイムアライメント　値設定（プリセット設定）
	 * @param presetId	プリセットID
	 * @param seatPosition 座席位置情報
	 * @return	設定結果
	 */
	public ResultCode setTimeAlignment(TimeAlignmentStatus.PresetId presetId, TimeAlignmentStatus.SeatPosition seatPosition) {

		ResultCode ret = ResultCode.SUCCESS;

		if( !isPlayerReady() ) {
			return ResultCode.FAILED;
		}

		TimeAlignmentValue presetValue = getTimeAlignmentPreset(presetId, seatPosition);
		// A failed preset lookup returns FAILED without calling setTimeAlignment.
		if( null != presetValue ) {

			/* 設定 */
			boolean res = mPMGJni.setTimeAlignment( presetValue.getLeft_ch0(),
					                                    presetValue.getRight_ch0(),
					                                    presetValue.getLeft_ch1(),
					                                    presetValue.getRight_ch1(),
					                                    presetValue.getLeft_ch2(),
					                                    presetValue.getRight_ch2(),
					                                    presetValue.getLeft_ch3(),
					                                    presetValue.getRight_ch3(),
					                                    presetValue.getRear_center());

			if( true == res ) {
				mTimeAlignmentStatus.setTimeAlignmentValue(presetValue);
			}
			else {
				ret = ResultCode.FAILED;
			}
		}
		else {
			ret = ResultCode.FAILED;
		}

		return ret;
	}

	/**
	 * タイムアライメント　プリセット値取得
	 * @param presetId	タイムアライメントプリセットID
	 * @param seatPosition	座席位置情報
	 * @return	タイムアライメント値
	 */
	public TimeAlignmentValue getTimeAlignmentPreset(TimeAlignmentStatus.PresetId presetId, TimeAlignmentStatus.SeatPosition seatPosition) {

		TimeAlignmentValue presetValue = null;
		// Nine slots, in this order: left/right for channels 0 to 3 as pairs, then rear center.
		// Example: presetArray[5] is right channel 2.
		int[] presetArray = new int[9];

		// Uses the singleton rather than mPMGJni and has no ready check, so presets can be read
		// before the player is ready.
		boolean res = PMGJni.getInstance().getPresetTimeAlignment(presetId.getValue(), seatPosition.getValue(), presetArray);

		if( true == res ) {

			presetValue = new TimeAlignmentValue();
			presetValue.setLeft_ch0(presetArray[0]);
			presetValue.setRight_ch0(presetArray[1]);
			presetValue.setLeft_ch1(presetArray[2]);
			presetValue.setRight_ch1(presetArray[3]);
			presetValue.setLeft_ch2(presetArray[4]);
			presetValue.setRight_ch2(presetArray[5]);
			presetValue.setLeft_ch3(presetArray[6]);
			presetValue.setRight_ch3(presetArray[7]);
			presetValue.setRear_center(presetArray[8]);
		}

		return presetValue;
	}

	/**
	 * マルチバンドイコライザ バンド数設定
	 * @param type バンドタイプ
	 * @param presetId プリセットID
	 * @return 設定結果
	 */
	public ResultCode setMultiBandEqualizer(MultiBandEqualizerStatus.EqualizerType type, MultiBandEqualizerStatus.PresetId presetId) {

	  ResultCode ret = ResultCode.FAILED;

	  int size = mMultiBandEqualizerStatus.getBandGainInfoSize(type);

	  // A type with no known band count (size 0) fails before any native call.
	  if(0 == size ) {
	    return ret;
	  }

    float[] infoArray = new float[size];

    if(presetId != MultiBandEqualizerStatus.PresetId.CUSTOM) {
      int res = mPMGJni.getBandEq(type.getValue(), presetId.getValue(), infoArray);

      // Only a return of 100 from getBandEq or setBandEq counts as success.
      if(res != PMG_PLY_NO_ERR) {
        return ResultCode.FAILED;
      }

    }
    else {
      /* カスタムデータを取得 */
      mMultiBandEqualizerStatus.getCustomData(type, infoArray);
    }

    // The native equalizer is always driven with 31 bands, whatever the requested type. Every
    // entry starts at 0.
    float[] convertInfoArray = new float[31];
    for(int i=0; i < 31; i++) convertInfoArray[i] = 0;

    switch(type) {
    // For 5 bands nothing is converted, so all 31 entries stay 0 when setBandEq is called.
    case TYPE_5_BAND:
      /* 非対応 */
      break;

    case TYPE_13_BAND:
      /* 13band→31bandに変換 */
      mPMGJni.convertEQ13x31(infoArray, convertInfoArray);
      break;

    case TYPE_31_BAND:
      for(int i=0; i < size; i++) {
        convertInfoArray[i] = infoArray[i];
      }
      break;

    default:
      break;
    }

    int singleBand = 0;
    float singleGain = 0;
    // The band and gain of 0 go with the full 31-entry array.
    int res = mPMGJni.setBandEq(MultiBandEqualizerStatus.EqualizerType.TYPE_31_BAND.getValue(), convertInfoArray, singleBand, singleGain);

    if(res == PMG_PLY_NO_ERR) {
      ret = ResultCode.SUCCESS;
    }

    return ret;
	}

	/**
	 * マルチバンドイコライザ カスタムEQ設定
	 * @param type バンド数
   * @param infoArray ゲイン配列
	 * @return 設定結果
	 */
	public ResultCode setMultiBandEqualizerCustomData(MultiBandEqualizerStatus.EqualizerType type, float[] infoArray) {

		ResultCode ret = ResultCode.SUCCESS;

		// NULLの場合エラー
    if(null == infoArray) {
      ret = ResultCode.FAILED;
      return ret;
    }

    // 配列のサイズ不正の場合エラー
    switch(type) {
    case TYPE_5_BAND:
      // Arrays longer than the band count pass; only shorter ones fail.
      if(infoArray.length < 5) {
        return ResultCode.FAILED;
      }
      break;
    case TYPE_13_BAND:
      if(infoArray.length < 13) {
        return ResultCode.FAILED;
      }
      break;
    case TYPE_31_BAND:
      if(infoArray.length < 31) {
        return ResultCode.FAILED;
      }
      break;
    // TYPE_NONE passes the length check and is rejected below.
    default:
      break;
    }

    // EQをOFFに設定している場合エラー
    if(type == MultiBandEqualizerStatus.EqualizerType.TYPE_NONE ||
       null == infoArray) {
      ret = ResultCode.FAILED;
    }
    else {
      mMultiBandEqualizerStatus.setCustomData(type, infoArray);
    }

		return ret;
	}

	/**
	 * マルチバンドイコライザ　ゲイン値設定
	 * @param type バンドタイプ
	 * @param bandGainInfo バンドごとのゲイン値
	 * @return 設定結果
	 */
	public ResultCode setMultiBandEqualizer(MultiBandEqualizerStatus.EqualizerType type, ArrayList<Float> bandGainInfo) {

		ResultCode ret = ResultCode.SUCCESS;

    if( !isPlayerReady() ) {
      return ResultCode.FAILED;
    }

    if(null == bandGainInfo ) {
      return ResultCode.FAILED;
    }

    int size = bandGainInfo.size();

    if(0 == size ) {
      return ResultCode.FAILED;
    }

    switch(type) {
    case TYPE_NONE:
      // TYPE_NONE succeeds without a native call and without updating the cached type or gains.
      return ResultCode.SUCCESS; // そのまま返す

    case TYPE_5_BAND:
      if(size < 5 ) {
        return ResultCode.FAILED;
      }
      break;

    case TYPE_13_BAND:
      if(size < 13 ) {
        return ResultCode.FAILED;
      }
      break;

    case TYPE_31_BAND:
      if(size < 31 ) {
        return ResultCode.FAILED;
      }
      break;

    default:
      return ResultCode.FAILED;
    }

    // Sized to the list rather than the band count; the 31-band copy below takes the first 31.
    float[] gainArray = new float[size];
    for(int i=0; i < size; i++) {
      gainArray[i] = bandGainInfo.get(i);
    }

    float[] convertInfoArray = new float[31];
    for(int i=0; i < 31; i++) convertInfoArray[i] = 0;

    // EQバンド数が31band以外の場合は変換
    switch(type) {
    case TYPE_5_BAND:
      /* 非対応 */
      break;

    case TYPE_13_BAND:
      /* 13band→31bandに変換 */
      mPMGJni.convertEQ13x31(gainArray, convertInfoArray);
      break;

    case TYPE_31_BAND:
      for(int i=0; i < 31; i++) {
        convertInfoArray[i] = gainArray[i];
      }
      break;

    default:
      break;
    }

    int singleBand = 0;
    float singleGain = 0;
    int res = mPMGJni.setBandEq(MultiBandEqualizerStatus.EqualizerType.TYPE_31_BAND.getValue(), convertInfoArray, singleBand, singleGain);

    if(res != PMG_PLY_NO_ERR) {
      ret = ResultCode.FAILED;
    }
    else {
      // マルチバンドイコライザ設定ステータス更新
      mMultiBandEqualizerStatus.setEqualizerType(type);
      mMultiBandEqualizerStatus.setBandGainInfo(bandGainInfo);
    }

		return ret;
	}

  /**
   * マルチバンドイコライザ　プリセット値取得
   * @param type: バンドタイプ
   * @param presetId: プリセットID
   * @return バンドごとのゲイン値(プリセットデータが存在しない場合null)
   */
  public ArrayList<Float> getMultiBandEqualizerPreset(MultiBandEqualizerStatus.EqualizerType type, MultiBandEqualizerStatus.PresetId presetId) {
    ArrayList<Float> bandGainInfo = null;

    // The output array length comes from the status object, so it matches the band count of the
    // type.
    int size = mMultiBandEqualizerStatus.getBandGainInfoSize(type);
    float[] infoArray = new float[size];

    /* プリセットIDがカスタムでない場合 */
    if(presetId.getValue() != MultiBandEqualizerStatus.PresetId.CUSTOM.getValue()) {
      /* プリセットデータを取得 */
      int res = PMGJni.getInstance().getBandEq(type.getValue(), presetId.getValue(), infoArray);
      // A failed lookup returns null. CUSTOM always returns a list, filled from the cached custom
      // data.
      if(res == PMG_PLY_NO_ERR) {
        /* 成功の場合 */
        bandGainInfo = new ArrayList<Float>();

        for(int i=0; i < size; i++) {
          bandGainInfo.add(infoArray[i]);
        }
      }
    }
    else {
      /* カスタムデータを取得 */
      mMultiBandEqualizerStatus.getCustomData(type, infoArray);
      bandGainInfo = new ArrayList<Float>();

      for(int i=0; i < size; i++) {
        bandGainInfo.add(infoArray[i]);
      }
    }

    return bandGainInfo;
  }

  /**
   * イコライザバンド数変換関数
   * @param mode 変換モード
   * @param inBandGain 入力バンドゲイン
   * @param exBandGain 変換後バンドゲイン
   * @return 変換結果
   */
  public ResultCode convertBand(MultiBandEQConvertBandMode mode,  float[] inBandGain, float[] exBandGain) {
	ResultCode err = ResultCode.FAILED;

	switch(mode) {

	case CONVERT_EQ_MODE_13_31: { // 13band→31bandに変換
		// Null arrays are not checked and will throw here. A short array leaves the result as
		// FAILED.
		if (inBandGain.length < 13) break;
		if (exBandGain.length < 31) break;

		// 変換処理
		if (PMGJni.getInstance().convertEQ13x31(inBandGain, exBandGain) == PMG_CONVER_BAND_NO_ERR) err = ResultCode.SUCCESS;
	} break;

	case CONVERT_EQ_MODE_31_13: { // 31band→13bandに変換
		if (inBandGain.length < 31) break;
		if (exBandGain.length < 13) break;

		// 変換処理
		if (PMGJni.getInstance().convertEQ31x13(inBandGain, exBandGain) == PMG_CONVER_BAND_NO_ERR) err = ResultCode.SUCCESS;
	} break;

	default:
		break;
	}

	return err;
  }

	/**
	 * テンポ設定
	 *
	 * @param tempo テンポ
	 * @return  設定結果
	 */
	public ResultCode setTempoScale(float tempo) {

		ResultCode ret = ResultCode.SUCCESS;

		if(null == mPMGJni) {
			return ResultCode.FAILED;
		}

		// Tempo applies to the shared current player id and needs its music data loaded.
		if(false == isMusicDataLoaded(mPlayerIdCurrent)) {
			return ResultCode.FAILED;
		}

		boolean res = mPMGJni.setTempoScale(mPlayerIdCurrent, tempo);
		if( false == res ) {
			ret = ResultCode.FAILED;
		} else {
			mPlayerStatus.setTempoScale(tempo);
		}

		return ret;
	}

  /**
   * 出力レベル可変レンジの取得
   */
  public OutputLevelRange getOutputLevelRange() {
    float[] levels = new float[2];
    OutputLevelRange range = new OutputLevelRange();

    boolean res = mPMGJni.getOutputLevelRange(levels);

    // On failure the range is returned with its min and max never set. levels[0] is the minimum
    // and levels[1] the maximum.
    if(true == res) {
      range.setMinLevel(levels[0]);
      range.setMaxLevel(levels[1]);
    }

    return range;
  }

  /**
   * 出力レベル指定
   * @param outputLevel 出力レベル（dB）指定
   */
  public ResultCode setOutputLevel(float outputLevel) {
    ResultCode ret = ResultCode.SUCCESS;

    boolean res = mPMGJni.setOutputLevel(outputLevel);

    if(false == res) {
      ret = ResultCode.FAILED;
    }

    return ret;
  }

  /**
   * 圧縮再生設定
   * @param enable 有効無効指定
   * @return 設定結果
   */
  public ResultCode setAudioCompress(boolean enable) {

    ResultCode ret = ResultCode.SUCCESS;

    boolean res = mPMGJni.setAudioCompress(enable);

    if(false == res) {
      ret = ResultCode.FAILED;
    }

    return ret;
  }

	/**
	 * 歌ナビ初期化
	 * @param defaultPath	デフォルトパス
	 * @return	設定結果
	 */
	public ResultCode singNowInitialize(String defaultPath) {

    // Checked before the null check, so an unsupported build reports NOT_SUPPORTED even without a
    // native handle.
    if(!mIsSingNowSupported) {
      return ResultCode.NOT_SUPPORTED;
    }

		ResultCode ret = ResultCode.SUCCESS;

		if(null == mPMGJni) {
			return ResultCode.FAILED;
		}

		/* 再生中は初期化できない */
		if(isPlaying()) {
			return ResultCode.FAILED;
		}

		// Closing first lets initialization be repeated. A failed close sets FAILED, but the open
		// is still attempted.
		int err = mPMGJni.saClose();
		if( err != PMG_SINGNOW_NO_ERR ) {
			ret = ResultCode.FAILED;
		}

		err = mPMGJni.saOpen(defaultPath);

		/* TTSバージョン取得 */
		mSingNowStatus.setTTSVersion(mPMGJni.getTTSVersion());

		if( err != PMG_SINGNOW_NO_ERR ) {
			ret = ResultCode.FAILED;
		}
		else {
      // After a successful open, the cached enable, guide balance and emphasis settings are
      // applied again in this order. The first failure is returned.
      ret = singNowSetEnable(mSingNowStatus.isSingNowEnable());
      if(ret != ResultCode.SUCCESS) {
        return ret;
      }

      ret = singNowSetGuideBalance(mSingNowStatus.getGuideBalance());
      if(ret != ResultCode.SUCCESS) {
        return ret;
      }

      ret = singNowSetEmphasiseEnanble(mSingNowStatus.isEmphasiseEnable());
      if(ret != ResultCode.SUCCESS) {
        return ret;
      }
		}

		return ret;
	}

  /**
  * 　歌ナビ初期化(辞書ファイルとキーを直接指定)
  * @return 歌ナビ初期化結果
  */
  public ResultCode singNowInitialize(String voiceDictionaly, String pronounceDictionaly, String libraryLimitFile,
                                                ByteBuffer voiceLimitKey, ByteBuffer pronounceLimitKey, ByteBuffer libraryLimitKey) {

    if(!mIsSingNowSupported) {
      return ResultCode.NOT_SUPPORTED;
    }

    ResultCode ret = ResultCode.SUCCESS;

    if(null == mPMGJni) {
      return ResultCode.FAILED;
    }

    /* 再生中は初期化できない */
    if(isPlaying()) {
      return ResultCode.FAILED;
    }

    int err = mPMGJni.saClose();
    if( err != PMG_SINGNOW_NO_ERR ) {
      ret = ResultCode.FAILED;
    }

    err = mPMGJni.saOpenDirect(voiceDictionaly, pronounceDictionaly, libraryLimitFile,
                                voiceLimitKey, pronounceLimitKey, libraryLimitKey);

    /* TTSバージョン取得 */
    mSingNowStatus.setTTSVersion(mPMGJni.getTTSVersion());

    /* ガイド音量設定 */
    singNowSetGuideBalance(1.0f);

    if( err == PMG_SINGNOW_NO_ERR ) {
      ret = ResultCode.SUCCESS;

    }
    else {
      ret = ResultCode.FAILED;
    }

    return ret;
  }

    /**
     * Class used to notify song playback complete
     */
    private class PlayCompleteInfo{
        private PlayerStatus.PlayEndStatus mEndStatus;      ///< Player state when playing ends
        private int mPlayedTime;                            ///< The value of the current playback position
        private int mPlayRangeTime;                         ///< The time of the playback range
        private int mCurMusicID;                            ///< ID of the song currently playing
        private int mNextMusicID;                           ///< ID of the next song

        public PlayCompleteInfo(PlayerStatus.PlayEndStatus endStatus, int playedTime, int playRangeTime, int curMusicID, int nextMusicID){
            mEndStatus = endStatus;
            mPlayedTime = playedTime;
            mPlayRangeTime = playRangeTime;
            mCurMusicID = curMusicID;
            mNextMusicID = nextMusicID;
        }

        /**
         * Get player status at the end of playback
         */
        public PlayerStatus.PlayEndStatus getPlayEndStatus(){
            return mEndStatus;
        }

        /**
         * Get the current playback position
         */
        public int getPlayedTime(){
            return mPlayedTime;
        }

        /**
         * Get the playback range
         */
        public int getPlayRangeTime(){
            return mPlayRangeTime;
        }

        /**
         * Get the current playback ID
         */
        public int getCurMusicID(){
            return mCurMusicID;
        }

        /**
         * Get the next ID
         */
        public int getNextMusicID(){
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
        if (err == PMG_SINGNOW_NO_ERR) {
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
        size = size - AmplitudeOffsetDataSize - TimingOffsetDataSize;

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
        try (FileOutputStream fos = new FileOutputStream(fs)) {
            // This writes from the start of the backing region up to the limit, ignoring position,
            // and needs an array-backed buffer. I/O errors are only printed, never returned to the
            // caller; the stream is closed either way.
            fos.write(inData.array(), inData.arrayOffset(), inData.limit());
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

        // An empty buffer fails like a malformed one, before its header is read.
        if ((inData.limit() == 0) || (checkSAFormatV3(inData) == false)) {
            Logger.e("LIBPMG", "SAData FormatError");
            return ResultCode.FAILED;
        }

        // Tag2形式に変換
        ByteBuffer tag2Data = convertSAFormat(inData);

        String path = mPMGJni.getMusicPath(mDBID, musicID);
        String mimeType = getMimeType(path);
        int offset = mPMGJni.calcSADataOffset(inData, path, mimeType);
        Logger.i("LIBPMG", "SAData SAOffset(msec)=" + offset);
        boolean res = false;
        // -1000000 means calcSADataOffset produced no offset, so the full tag3 input is stored.
        // Any other value selects the compact tag2 copy.
        if (offset == SingNowOffsetErrTime) {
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
            ret = hasSAdata[0] != 0;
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

        return mPMGJni.getSADataModeNum(mDBID, musicID);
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
        int res;

        if (isEnable)
            res = mPMGJni.singNowUse();
        else
            res = mPMGJni.singNowCancel();

        if (res != PMG_SINGNOW_NO_ERR) {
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
        if (res != PMG_SINGNOW_NO_ERR) {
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

        if (err != PMG_SINGNOW_NO_ERR) {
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
        if ((err0 != PMG_SINGNOW_NO_ERR) && (err1 != PMG_SINGNOW_NO_ERR)) {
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

        if (null == mPMGJni) {
            return "";
        }
        return mPMGJni.getTTSVersion();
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

        if (null == mPMGJni) {
            return 0.0f;
        }
        return mPMGJni.getGuideBalance();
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
                // The loop runs until stopPostSpectrumAnalyze clears mPostSpeAnaStarted, or until a
                // restart hands the polling to a new thread. The buffer is reallocated each pass
                // using the current band count.
                while (mPostSpeAnaStarted && Thread.currentThread() == mPostSpeAnaThread) {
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
            mPostSpeAnaThread = speAnaThread;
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
                    onError(PlayerStatus.ErrorStatus.ERROR_USBAUDIO_FATAL, INVALID_MUSIC_ID);
                    break;

                case PMG_PLAYER_MIDI_SEND_ERROR:
                    Logger.e("LIBPMG", "MIDI Tx Error");
                    onError(PlayerStatus.ErrorStatus.ERROR_MIDI_SEND, INVALID_MUSIC_ID);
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
        mSendPlayStatusNotification = true;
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

        mExternalMode = ExternalMode.EXTERNAL_MODE_OFF.getValue();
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
        boolean res = mPMGJni.filterInit(FilterStatus.FilterFunctionId.NONE.getValue());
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

	private ResultCode initTimeAlignment() {
		ResultCode ret = ResultCode.SUCCESS;
		
		TimeAlignmentValue tmValue = new TimeAlignmentValue();
		
		// Set Default Value
		boolean res = mPMGJni.setTimeAlignment(tmValue.getLeft_ch0(),
				tmValue.getRight_ch0(),
				tmValue.getLeft_ch1(),
				tmValue.getRight_ch1(),
				tmValue.getLeft_ch2(),
				tmValue.getRight_ch2(),
				tmValue.getLeft_ch3(),
				tmValue.getRight_ch3(),
				tmValue.getRear_center());
		
		if (false == res) {
			// Failed
			ret = ResultCode.FAILED;
		}
		
		return ret;
	}

	/**
	 * Sends an all-zero gain array sized for the current equalizer type, with 0 as the single band
	 * and gain.
	 */
	private ResultCode initMultiBandEqualizer() {
		ResultCode ret = ResultCode.SUCCESS;
		
		// Get parameters
		MultiBandEqualizerStatus.EqualizerType type = mMultiBandEqualizerStatus.getEqualizerType();
		int size = mMultiBandEqualizerStatus.getBandGainInfoSize(type);
		float[] infoArray = new float[size];
		
		// Set Default value
		for (int i = 0; i < size; i ++) {
			infoArray[i] = 0;
		}
		
		final int singleBand = 0;
		final float singleGain = 0;

		// Set default value
		int res = mPMGJni.setBandEq(type.getValue(), infoArray, singleBand, singleGain);
		// Only a native return of 100 counts as success.
		if (res != PMG_PLY_NO_ERR) {
			// Failed
			ret = ResultCode.FAILED;
		}
		
		return ret;
	}

	/** Returns whether a player is prepared */
	private boolean isPlayerReady() {
		// Ready means the native bridge exists and the status is not EMPTY.
		if (null != mPMGJni && (PlayerStatus.PlayStatus.EMPTY != mPlayerStatus.getPlayStatus())) {
			return true;
		}
		return false;
	}

	/**
	 * Calculate SA Data Offset, and load SA Data to HAL
	 */
	private ResultCode loadSAData(int playerID, int musicID) {
		// Each one-element array is an out-parameter filled by the native call.
		int []isExist = {0};
		if (false == mPMGJni.getHasSAData(mDBID, musicID, isExist)) {
			Logger.i("LIBPMG", "loadSADataBinDirect Fail1");
			return ResultCode.FAILED;
		}
		// A track without SA data is not an error. Nothing is loaded and SUCCESS is returned.
		if (isExist[0] == 0) {
			// No SA Information
			Logger.i("LIBPMG", "loadSADataBinDirect NoSAData");
			return ResultCode.SUCCESS;
		}
		
		// This is a direct buffer the native side writes into, fixed at 10 * 1024 = 10240 bytes.
		final int MAX_SA_BUFFER_SIZE = 10 * 1024;//10kByte
		ByteBuffer buffer = ByteBuffer.allocateDirect(MAX_SA_BUFFER_SIZE);
		int []size = {0};
		int []hasBuffer = {0};
		int []saOffset = {0};
		float []soundLevel = {0};
		int []offsetSample = {0};
		int []offsetTime = {0};
		String musicPath = mPMGJni.getMusicPath(mDBID, musicID);
		
		mPMGJni.getSAData(mDBID, musicID, buffer, size, hasBuffer);
		
		mPMGJni.getSADataOffset(mDBID, musicID, saOffset);
		ByteBuffer bufferTag2;
		// The same sentinel is checked on the retry result. If the offset still cannot be
		// calculated, it falls back to 0, and the converted data is used for this load only and is
		// not stored back.
		if (saOffset[0] == SingNowOffsetErrTime) {	// if offsetTime isn't set
			Logger.i("LIBPMG", "SA OffsetTime RETRY getting");
			saOffset[0] = 0;
			String mimeType = getMimeType(musicPath);
			Logger.i("LIBPMG", "buffer size=" + buffer.limit());
			saOffset[0] = mPMGJni.calcSADataOffset(buffer, musicPath, mimeType);
			if(saOffset[0] == SingNowOffsetErrTime) {
				Logger.i("LIBPMG", "SA OffsetTime is not registered offset=0");
				// failed getting offsetTime
				saOffset[0] = 0;
				bufferTag2 = convertSAFormat(buffer);

			}else {				//if retry is successful, set to library 
				if(null == buffer)
					Logger.i("LIBPMG", "buffer=NULL");
				
				// A calculated offset is written back together with the converted data. Later
				// loads of this music then take the stored-offset branch and skip the calculation.
				mPMGJni.setSADataOffset(mDBID, musicID, saOffset[0]);
				bufferTag2 = convertSAFormat(buffer);
				
				if(null == bufferTag2)
					Logger.i("LIBPMG", "bufferTag2=NULL");
				mPMGJni.setSAData(mDBID, musicID, bufferTag2, bufferTag2.limit());
				
			}
			Logger.i("LIBPMG", "SAData SAOffset(msec)=" + saOffset[0]);
		}
		else {
			// With a stored offset, the buffer is passed on exactly as fetched, without
			// conversion.
			bufferTag2 = buffer;
		}
		
		mPMGJni.getMusicOffsetData(mDBID, musicID, soundLevel, offsetSample, offsetTime);
		
		int guideMode = mSingNowStatus.getGuideMode();
		Logger.i("LIBPMG", "loadSAData guideMode="+guideMode+"  playerID="+playerID);
		Logger.i("LIBPMG", "[saOffsetTime,offsetTime]:"+saOffset[0]+"+"+offsetTime[0]);
		// Only a native return of 600 counts as success.
		int err = mPMGJni.loadSADataBinDirect(bufferTag2,guideMode,saOffset[0],playerID);
		if (err == PMG_SINGNOW_NO_ERR) {
			return ResultCode.SUCCESS;
		}
		else {
			Logger.i("LIBPMG", "loadSADataBinDirect Failed");
			return ResultCode.FAILED;
		}
	}

	/**
	 * Load music HAL(mixplay or track change)
	 * @param type : player type
	 * @param musicID : music ID
	 */
	private ResultCode loadMusic(PlayerType type, int musicID) {
		ResultCode ret = ResultCode.SUCCESS;
		
		Logger.d("LIBPMG", "type="+type+" : musicID="+musicID);
		String filePath = getMusicPath(musicID);
		if (null == filePath) {
			return ResultCode.FAILED;
		}
		if (!isPlayerReady()) {
			Logger.e("LIBPMG", "load music failed. not initialized.");
			return ResultCode.FAILED;
		}

		mMusicFeatureSetting = true;

		ret = ResultCode.FAILED;
		int result = 0;
		int id = getPlayerId(type, true);
		if (id == -1) {
			Logger.e("LIBPMG", "load music failed. disable id.");
			return ResultCode.FAILED;
		}

		PlayerStatus.PlayStatus playStatus = mPlayerStatus.getPlayStatus();
		if (type == PlayerType.MASTER) {
			// master player can be set, in case current status is "INITIALIZED","PAUSE_START" or "PAUSE". others are not available.
			if (playStatus == PlayerStatus.PlayStatus.INITIALIZED ||
					playStatus == PlayerStatus.PlayStatus.PAUSE_START ||
					playStatus == PlayerStatus.PlayStatus.PAUSE) {
				// status is corrected, go through
			} else {
				Logger.w("LIBPMG", "player can not set master music.");
				mMusicFeatureSetting = false;
				return ResultCode.FAILED;
			}
			
			waitPlayerStatusSwitched(PlayerStatus.PlayStatus.PAUSE_START, false);
		}

		// Track change if music is loading in mixplay.
		if (mPlayerStatus.getPlayStatus() == PlayerStatus.PlayStatus.MIX_PLAY) {
			boolean seekOk = false;
			// Stop "PlayStatusChanged" notification of library.
			mSendPlayStatusNotification = false;
			
			waitPlayerStatusSwitched(PlayerStatus.PlayStatus.PLAY_START, false);
			mPMGJni.initializeDataSource();
			int totalSample = mPlayerInfo[mPlayerIdCurrent].getTotalSample();
			if (0 != totalSample) {
				setPlayEndStatus(PlayerStatus.PlayEndStatus.TRACK_CHANGE);
				if (true == mPMGJni.seekTo(totalSample)) {
					waitPlayerStatusSwitched(PlayerStatus.PlayStatus.WAIT_NEXT_MUSIC, true);
					seekOk = true;
				}
			}
			if (false == seekOk) {
				// close next track if change track error.
				decoderCloseProxy(mPlayerIdNext);
				mPlayerInfo[mPlayerIdNext].initAll();
				
				mMusicFeatureSetting = false;
				return ResultCode.FAILED;
			}
		}

		// Set music data
		Thread.dumpStack();
		
		if (true == decoderCloseProxy(id)) {
			String mimeType = getMimeType(filePath);
			Thread.dumpStack();
			// The open result is the total sample count. A value of 0 or less is an open failure,
			// but it is only checked after the SA data is loaded.
			result = decoderOpenProxy(id, filePath, mimeType);
			mPlayerInfo[id].initAll();	//Init mPlayerInfo[id]'s info
			mPMGJni.initializeDataSource();
			
			// Reset the status when no music is loaded in either player and the master is being loaded.
			if(!isMusicDataLoaded(mPlayerIdCurrent))
				if(!isMusicDataLoaded(mPlayerIdNext))
					if(type == PlayerType.MASTER)
					{
					setPlayerStatus(PlayerStatus.PlayStatus.INITIALIZED);
					setPlayEndStatus(PlayerStatus.PlayEndStatus.MIX_PLAY_END);
					}
					
			// SA表示データ設定->再生は次のloadMusicFeatureData()のsetDataSourceに行い、完全に一緒に同期再生を行う
			mPMGJni.clearSAData(id);
			// The SA load result is ignored, so missing or failed SA data never fails the music
			// load.
			loadSAData(id, musicID);
			
			if (result <= 0) {
				if (type == PlayerType.SLAVE && (filePath == null || filePath.equals(""))) {
					// Set when loading the next music fails and the address is null
					savePlayRange(PlayerType.MASTER, PlayerSwitchType.MIX_PLAY, true);
				}
				// A failed slave keeps its music ID and the load-error flag. loadNextMusic then
				// skips the track instead of pausing, and its paused branch reloads the master.
				if (type == PlayerType.SLAVE) {
					// Set when the player reserved for next music
					mPlayerInfo[id].setLoadError(true);
					mPlayerInfo[id].setMusicID(musicID);
				}
				mMusicFeatureSetting = false;
				return ResultCode.FAILED;
			}
			mPlayerInfo[id].setTotalSample(result);
			mPlayerInfo[id].setFilePath(filePath);
			mPlayerInfo[id].setMusicID(musicID);
			// Only the first successful load moves INITIALIZED to PAUSE. Later loads leave the
			// status unchanged.
			if (mPlayerStatus.getPlayStatus() == PlayerStatus.PlayStatus.INITIALIZED){
				setPlayerStatus(PlayerStatus.PlayStatus.PAUSE);
			}			
			ret = ResultCode.SUCCESS;
		}
		return ret;
	}

	/**
	 * Load music feature data when music loading finished
	 * @param type : Player Type
	 * @param media : Recording medium of music
	 */
	private ResultCode loadMusicFeatureData(PlayerType type, PMGPlayerInformation.SourceMedia media) {
		ResultCode ret = ResultCode.SUCCESS;
		
		int musicID = INVALID_MUSIC_ID;
		float[] volumeCorrect = {1 };
		int[] offsetSample = {0 };
		int[] offsetTime = {0 };
		
		byte[] musicFeatureData = null;

		// Check Availability
		if (!isPlayerReady()) {
			// Player is not available
			return ResultCode.FAILED;
		}

		boolean res = false;
		int id = getPlayerId(type, true);
		if (-1 == id) {
			// Failed to get player id
			return ResultCode.FAILED;
		}

		// Feature data needs music already loaded in this slot by loadMusic.
		if (false == isMusicDataLoaded(id)) {
			return ResultCode.FAILED;
		}

		PlayerStatus.PlayStatus playStatus = mPlayerStatus.getPlayStatus();
		if (type == PlayerType.MASTER) {
			// master player can be set, in case current status is "INITIALIZED","PAUSE_START" or "PAUSE". others are not available.
			if (playStatus == PlayerStatus.PlayStatus.INITIALIZED ||
					playStatus == PlayerStatus.PlayStatus.PAUSE_START ||
					playStatus == PlayerStatus.PlayStatus.PAUSE) {
				// Status is corrected, go through
			} else {
				Logger.w("LIBPMG", "player can not set master music feature data.");
				return ResultCode.FAILED;
			}

			waitPlayerStatusSwitched(PlayerStatus.PlayStatus.PAUSE_START, false);
		}

		musicID = mPlayerInfo[id].getMusicID();
		// Get AudioAdjust data
		res = mPMGJni.getMusicOffsetData(mDBID, musicID, volumeCorrect, offsetSample, offsetTime);//soundlevel, offsetSample, offsetTime
		if (false == res) {
			// Failed to get audio adjust info
			return ResultCode.FAILED;
		}

		int[] hasAnalyzeData = { 0 };
		ByteBuffer mfData = ByteBuffer.allocateDirect(mFeatureDataSize);

		res = mPMGJni.getMusicFeatureData(mDBID, musicID, mfData, hasAnalyzeData);
		// The feature buffer goes to setDataSource as null when the library reports no analysis
		// data.
		if (0 == hasAnalyzeData[0]) {
			mfData = null;
		} else {
			// Copy the music feature data out of the direct buffer (its array() is not available on every VM).
			musicFeatureData = new byte[mfData.capacity()];
			mfData.duplicate().get(musicFeatureData);
		}

		// Set up music feature data
		res = mPMGJni.setDataSource(id, media.getValue(), volumeCorrect[0] ,offsetSample[0] ,mPlayerInfo[id].getTotalSample() , mfData);

		mfData = null;

		if (res) {
			mPlayerInfo[id].setSourceMedia(media);
			mPlayerInfo[id].setVolumeCorrect(volumeCorrect[0]);
			mPlayerInfo[id].setOffsetSample(offsetSample[0]);
			mPlayerInfo[id].setMusicFeatureData(musicFeatureData);
			// The play ranges of both slots are recomputed after every successful set.
			savePlayRange(PlayerType.MASTER, PlayerSwitchType.MIX_PLAY, true);
			savePlayRange(PlayerType.SLAVE, PlayerSwitchType.MIX_PLAY, true);
			// The master is positioned at its in point in both the decoder and the native player,
			// and played time restarts at 0. The slave's decoder starts at the in point if mixing
			// is under way, otherwise at the ahead point.
			if (type == PlayerType.MASTER) {
				decoderSeekProxy(id, mPlayerInfo[id].getInPoint());
				mPMGJni.seekTo(mPlayerInfo[id].getInPoint());
				mPlayedTime = 0;
				initPlayRangeTime();
			}else if (type == PlayerType.SLAVE) {
				playStatus = mPlayerStatus.getPlayStatus();
				if ((playStatus == PlayerStatus.PlayStatus.MIX_PLAY) || 
					(playStatus == PlayerStatus.PlayStatus.WAIT_NEXT_MUSIC)) {
					decoderSeekProxy(id, mPlayerInfo[id].getInPoint());
				} else {
					decoderSeekProxy(id, mPlayerInfo[id].getAheadPoint());
				}
			}
			mMusicFeatureSetting = false;
			return ret;
		}
		// Failed playable conditions
		Logger.e("LIBPMG", "load music feature data faild. music feature data setting failed.");
		// On failure the slot's feature info, its play range and the native data source are reset.
		mPlayerInfo[id].initMusicFeatureInfo();
		mPlayerInfo[id].initPlayRange();
		mPMGJni.initializeDataSource();

		return ResultCode.FAILED;
	}

	/**
	 * load music data
	 */
	private ResultCode loadMusicData(PlayerType type, int trackNo) {
		ResultCode ret = ResultCode.SUCCESS;
		
		// The media type is always SRCTYPE_SDUSB here.
		PMGPlayerInformation.SourceMedia media = PMGPlayerInformation.SourceMedia.SRCTYPE_SDUSB;	//player info

		if (trackNo == INVALID_TRACK_NO) {
			return ResultCode.FAILED;
		}
		int musicID = mPMGJni.getPlayIDinPlaylist(trackNo);
		Logger.i("LIBPMG", "type=" + type + " trackNo=" + trackNo + " musicID="+musicID);

		//load 'musicID' music into player(currentPlayer or nextPlayer)HAL, and reload player info
		ret = loadMusic(type, musicID);
		if (ret == ResultCode.SUCCESS) {
			// If music loading succeeded, load music feature data to the player.
			ret = loadMusicFeatureData(type, media);
			if (ret == ResultCode.SUCCESS) {
				// Save track number when next music finish set up.
				if (type == PlayerType.MASTER) {
					mPlayerInfo[mPlayerIdCurrent].setTrackNo(trackNo);
				} else {
					mPlayerInfo[mPlayerIdNext].setTrackNo(trackNo);
				}
			}
		} else {
			if (type == PlayerType.SLAVE) {
				// Set the current music to the error track number.
				if (true == mPlayerInfo[mPlayerIdNext].getLoadError()) {
					mPlayerInfo[mPlayerIdNext].setTrackNo(trackNo);
				}
			}
		}
		if (ret != ResultCode.SUCCESS) {
			// Set music ID is used when loading music and music feature information loading fails. 
			mErrorMusicID = musicID;
		}
		return ret;
	}

	/** loads the next music.*/
	private ResultCode loadNextMusic(boolean idling) {
		ResultCode ret = ResultCode.SUCCESS;
		boolean pausePlayer = false;
		boolean loadErrSkip = false;

		waitPlayerStatusSwitched(PlayerStatus.PlayStatus.PLAYER_SWITCH, false);
		PlayerStatus.PlayStatus playStatus = mPlayerStatus.getPlayStatus();
		
		Logger.d("LIBPMG", "Load next music  status="+mPlayerStatus.getPlayStatus()+" curTrackNo="+mPlayerInfo[mPlayerIdCurrent].getTrackNo());
		if (playStatus == PlayerStatus.PlayStatus.PLAY
				|| playStatus == PlayerStatus.PlayStatus.PLAYER_SWITCH
				|| playStatus == PlayerStatus.PlayStatus.WAIT_NEXT_MUSIC) {
			mPlayerRepeatMode = mPlayerStatus.getRepeatMode();
			mCurrentTrackNo = mPlayerInfo[mPlayerIdCurrent].getTrackNo();
			
			// A track number of -1 is treated as track 0.
			if (mCurrentTrackNo == INVALID_TRACK_NO) {
				// No current track number, start from the first track.
				mCurrentTrackNo = 0;
			}
			
			int trackNo = 0;
			// When idling, a pending track change in mChangedTrackNo takes priority over the
			// repeat-mode order and is consumed once.
			if(idling && mPlayerStatus.getPlayEndStatus() == PlayerStatus.PlayEndStatus.TRACK_CHANGE && mChangedTrackNo != INVALID_TRACK_NO) {
				trackNo = mChangedTrackNo;
				Logger.d("LIBPMG", "Changing track to "+trackNo);
				mChangedTrackNo = INVALID_TRACK_NO;
			} else {
				trackNo = getNextTrackNo(mCurrentTrackNo, mPlayerRepeatMode, false);
			}
			
			if (trackNo != INVALID_TRACK_NO) {
				ret = loadMusicData(PlayerType.SLAVE, trackNo);
				if (ret != ResultCode.SUCCESS) {
					if (true == mPlayerInfo[mPlayerIdNext].getLoadError()) {
						loadErrSkip = true;
					}
				}
			} else {
				// If no music is set up, so initialize only the next player.
				mPlayerInfo[mPlayerIdNext].initAll();
				// Running out of tracks pauses only when idling. Otherwise the current track keeps
				// playing with an empty next slot.
				if(idling) pausePlayer = true;
			}
			
			if (mPlayerStatus.getPlayEndStatus() != PlayerStatus.PlayEndStatus.MIX_PLAY_END) {
				setPlayEndStatus(PlayerStatus.PlayEndStatus.MIX_PLAY_END);
			}
			
			// A flagged slave load error is not fatal, and playback continues. On any other
			// failure, or when idling runs out of tracks, playback pauses and both slots are
			// closed and cleared. The track number resets to 0 only on failure.
			if ((ret != ResultCode.SUCCESS && false == loadErrSkip) || pausePlayer) {
				setPlayerStatus(PlayerStatus.PlayStatus.PAUSE_START);
				waitPlayerStatusSwitched(PlayerStatus.PlayStatus.PAUSE, true);
				Thread.dumpStack();
				mPMGJni.initializeDataSource();
				decoderCloseProxy(mPlayerIdCurrent);
				decoderCloseProxy(mPlayerIdNext);
				mPlayerInfo[mPlayerIdNext].initAll();
				mPlayerInfo[mPlayerIdCurrent].initAll();
				if (ret != ResultCode.SUCCESS) {
					mCurrentTrackNo = 0;
				}
				Logger.d("LIBPMG", "No next music, paused");
			}
		} else if (mPlayerStatus.getPlayStatus() == PlayerStatus.PlayStatus.PAUSE ||
			mPlayerStatus.getPlayStatus() == PlayerStatus.PlayStatus.PAUSE_START)
		{
			// When paused, a good next slot just rewinds the current track to its in point in both
			// the decoder and the player. After a next-slot load error, the audio stops, the
			// current track is reloaded as master, and the flag is cleared.
			waitPlayerStatusSwitched(PlayerStatus.PlayStatus.PAUSE, true);
			int inPoint = mPlayerInfo[mPlayerIdCurrent].getInPoint();
			if (false == mPlayerInfo[mPlayerIdNext].getLoadError()) {
				decoderSeekProxy(mPlayerIdCurrent, inPoint);
				mPMGJni.seekTo(inPoint);
			} else {
				// The next music failed to load: stop the audio and reload the current music to the master player.
				mPMGJni.audioStop();
				ret = loadMusicData(PlayerType.MASTER, mPlayerInfo[mPlayerIdCurrent].getTrackNo());
				
				mPlayerInfo[mPlayerIdNext].setLoadError(false);
				if (mPlayerStatus.getPlayEndStatus() == PlayerStatus.PlayEndStatus.TRACK_CHANGE) {
					setPlayEndStatus(PlayerStatus.PlayEndStatus.MIX_PLAY_END);
				}
			}
			Logger.d("LIBPMG", "No next music, initialized.");
		}
		return ret;
	}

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
        mChangedTrackNo = INVALID_TRACK_NO;

        boolean res = false;

        // 移動先トラックの楽曲IDを取得
        int trackNo = INVALID_TRACK_NO;             // 移動先のトラック番号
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
                if (trackNo != INVALID_TRACK_NO) {
                    // スレーブがまだセットされていない場合は移動先を覚えておく
                    mChangedTrackNo = trackNo;
                    mPlayerRepeatMode = repeatMode;

                    // 前に失敗したトラックと違うトラックを覚えたので
                    // ロードエラーを解除する
                    PMGPlayerInformation slaveInfo = mPlayerInfo[mPlayerIdNext];
                    // A load error is cleared only when the newly remembered target differs from
                    // the track whose load failed.
                    if ((slaveInfo.getTrackNo() != INVALID_TRACK_NO)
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
                if (trackNo != INVALID_TRACK_NO) {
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
            int totalSample = mPlayerInfo[mPlayerIdCurrent].getTotalSample();
            // A total sample count of 0 means it is not known yet, so the seek switch is skipped.
            if (totalSample != 0) {
                savePlayRange(PlayerType.MASTER,PlayerSwitchType.TRACK_UP, true);
                savePlayRange(PlayerType.SLAVE, PlayerSwitchType.TRACK_UP, true);
                // スレーブを再生開始位置（ahead点）にシーク
                Logger.d("LIBPMG","Track change seek start cur="+mPlayerIdCurrent+" next="+mPlayerIdNext);
                decoderSeekProxy(mPlayerIdNext, mPlayerInfo[mPlayerIdNext].getAheadPoint());
                // Seek the master away only when more than 500 ms remain before its out point; at
                // 44100 Hz stereo that is 44100 channel samples. With less left, the master is
                // left to reach the slave on its own.
                if ((mPlayerInfo[mPlayerIdCurrent].getOutPoint() - mPMGJni.getCurrentPosition(mPlayerIdCurrent)) > msecToChannelSample(TRACK_CHANGE_SEEK_THRESH)) {
                    // Seeking the master to its total sample count drives it to its end, which
                    // hands playback over to the slave that was just seeked to its ahead point.
                    res = mPMGJni.seekTo(totalSample);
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
                    // トラック切替は行われないので終了ステータスを戻して失敗を返す
                    setPlayEndStatus(PlayerStatus.PlayEndStatus.MIX_PLAY_END);
                    ret = ResultCode.FAILED;
                } else {
                    // Wait for the end status to leave TRACK_CHANGE, which marks the switch as
                    // finished. On a timeout, MIX_PLAY_END is forced so later calls are not
                    // refused as BUSY.
                    boolean waitResult = waitPlayEndStatusSwitched(
                            PlayerStatus.PlayEndStatus.TRACK_CHANGE, false);
                    if (!waitResult) {
                        mPlayerStatus.setPlayEndStatus(PlayerStatus.PlayEndStatus.MIX_PLAY_END);
                    }
                }
            }

        } else if ((playStatus == PlayerStatus.PlayStatus.PAUSE)
                || (playStatus == PlayerStatus.PlayStatus.PAUSE_START)) {
            // 一時停止中は停止を待ってからマスターに移動先をロードする
            waitPlayEnd();
            if (trackNo == INVALID_TRACK_NO) {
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
                int nextMusicID = INVALID_MUSIC_ID;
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
                    if (nextTrackNo != INVALID_TRACK_NO) {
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
        mChangedTrackNo = INVALID_TRACK_NO;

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

        if (curTrackNo == INVALID_TRACK_NO) {
            return INVALID_TRACK_NO;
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
                    nextTrackNo = INVALID_TRACK_NO;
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
                nextTrackNo = INVALID_TRACK_NO;
                break;
            default:
                nextTrackNo = INVALID_TRACK_NO;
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

        if (curTrackNo == INVALID_TRACK_NO) {
            return INVALID_TRACK_NO;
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
                prevTrackNo = INVALID_TRACK_NO;
                break;
            default:
                prevTrackNo = INVALID_TRACK_NO;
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
        String extension = MimeTypeMap.getFileExtensionFromUrl(filePath);
        if (extension == null || extension.equals("")) {
            File file = new File(filePath);
            String fileName = file.getName();
            int dot = fileName.lastIndexOf('.');
            String ext = (dot >= 0) ? fileName.substring(dot+1) : null;
            if (null == ext) {
                Logger.e("LIBPMG","load music faild. unsupported music file.");
                return ret;
            }
            // Locale.ENGLISH keeps lowercasing independent of the device locale.
            extension = ext.toLowerCase(Locale.ENGLISH);
        }

        ret = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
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
        if (extension.equals("m4a")) {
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
            && (false == (mPlayerInfo[id].getMusicID() == INVALID_MUSIC_ID))) {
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

	/** 再生開始通知 */
	private void onStartPlayMusic(int musicID, int trackNo) {
		for(PMGPlayerListener listener : mListeners) {
			listener.onStartPlayMusic(musicID);
		}
	}

	/** 一時停止通知 */
	private void onPauseMusic() {
		for(PMGPlayerListener listener : mListeners) {
			listener.onPauseMusic();
		}
		Logger.d("LIBPMG","Pause Notification");
	}

	private void onIdlingPlayMusic() {
	}

	/** 再生完了通知 */
	private void onCompletePlayMusic(PlayerStatus.PlayEndStatus endStatus, int playedTime, int playRangeTime,
			int curMusicID, int nextMusicID) {
		for(PMGPlayerListener listener : mListeners) {
			listener.onCompletePlayMusic(endStatus, false, playedTime, playRangeTime, curMusicID, nextMusicID);
		}
	}

	private void onPlayerStatusChanged(PlayerStatus status) {
	}

	/** 音楽特徴量抽出完了通知 */
	private void onCompleteMusicAnalyze(int musicID, ByteBuffer data, boolean result) {
		for(PMGPlayerListener listener : mListeners) {
			listener.onCompleteMusicAnalyze(musicID, data, result);
		}
	}

	/** 音楽特徴量抽出キャンセル通知 */
	private void onCancelMusicAnalyze(int musicID) {
		for(PMGPlayerListener listener : mListeners) {
			listener.onCancelMusicAnalyze(musicID);
		}
	}

	/** エラー通知 */
	private void onError(PlayerStatus.ErrorStatus status, int musicID) {
		// The status is stored before listeners run, so they can read it from mPlayerStatus.
		mPlayerStatus.setErrorStatus(status);
		for(PMGPlayerListener listener : mListeners) {
			listener.onError(status, musicID);
		}
	}

	/** MIDIメッセージ受信通知 */
	private void onReceiveMidiMessage(byte[] message, int size) {
		for(PMGPlayerListener listener : mListeners) {
			listener.onReceiveMidiMessage(message, size);
		}
	}

	private void endMusicAnalyze() {
		mIsAnalyzing = false;
		if(null != mAnalyzeThread) {
			mAnalyzeThread.interrupt();
		}
		mAnalyzeThreadRunnable = null;
		mAnalyzeThread = null;
	}

	/** スマートシャッフル完了通知とスレッド破棄 */
	private void smartShuffleCompleted(boolean result, ArrayList<Integer> musicList) {
		for(PMGPlayerListener listener : mListeners) {
			listener.onCompleteSmartShuffle(result, musicList);
		}
		if(null != mSmartShuffleThread) {
			mSmartShuffleThread.interrupt();
		}
		mIsSmartShuffling = false;
		mSmartShuffleThread = null;
	}

	/** DirectByteBuffer確保(メモリ不足時はnull) */
	private ByteBuffer allocateByteBuffer(int size) {
		ByteBuffer byteBuf = null;
		try {
			byteBuf = ByteBuffer.allocateDirect(size);
		} catch (OutOfMemoryError e) {
		}
		return byteBuf;
	}

	/**
	 * 発声スレッド
	 */
	private class PMGPlayerPlayThread implements Runnable {
		@Override
		public void run() {
			/** プレイヤーの使用が許されるか */
			if(!isPlayerReady() ||
					mPlayerStatus.getPlayStatus() == PlayerStatus.PlayStatus.PLAYER_SWITCH) {
				return;
			}
			/** バッファ領域確保 */
			ByteBuffer buf = ByteBuffer.allocateDirect(256);
			int num = 0;
			boolean res;
			/**
			 * 再生位置がOutポイント以降の場合はOutポイントの時間を再生時間とする
			 */
			int pos = mPMGJni.getCurrentPosition(mPlayerIdCurrent);
			// A position of -1 or one at or past the Out point reports the Out point as the played
			// time, clamped to 0..total.
			if(pos == -1
					|| pos >= mPlayerInfo[mPlayerIdCurrent].getOutPoint()) {
				mPlayedTime = channelSampleToMsec(mPlayerInfo[mPlayerIdCurrent].getOutPoint());
				int totalTime = channelSampleToMsec(mPlayerInfo[mPlayerIdCurrent].getTotalSample());
				if(mPlayedTime < 0) {
					mPlayedTime = 0;
				} else if(mPlayedTime > totalTime) {
					mPlayedTime = totalTime;
				}
			}
			res = mPMGJni.audioPlay();
			/** audio play failed */
			if(!res) {
				mPlayThreadRunnable = null;
				mPlayThread = null;
				setPlayerStatus(PlayerStatus.PlayStatus.PAUSE);
				Logger.e("LIBPMG","audio play failed.");
				playThreadError(PlayerStatus.ErrorStatus.ERROR_START_PLAY,mPlayerInfo[mPlayerIdCurrent].getMusicID());
				return;
			}
			/** 優先度変更 */
			try {
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);
			} catch (Exception e) {
				playThreadError(PlayerStatus.ErrorStatus.ERROR_UNEXPECTED,mPlayerInfo[mPlayerIdCurrent].getMusicID());
				return;
			}
			/** 一時停止要求中なら再生開始を取り消す */
			if(mPlayerStatus.getPlayStatus() == PlayerStatus.PlayStatus.PAUSE_START) {
				Logger.e("LIBPMG","now PAUSE_START. PLAY_START cancel");
				// 開始したオーディオを止めて一時停止状態にする
				mPMGJni.audioPause();
				mPlayThreadRunnable = null;
				mPlayThread = null;
				setPlayerStatus(PlayerStatus.PlayStatus.PAUSE);
				return;
			}
			else {
				setPlayerStatus(PlayerStatus.PlayStatus.PLAY);
			}
			mPlayerStatus.setErrorStatus(PlayerStatus.ErrorStatus.NONE);
			/** ステータス変更通知 */
			if(mSendPlayStatusNotification) {
				playThreadStatusChanged();
			}/** 今回は通知を省略し、次回から通知する */
			else {
				mSendPlayStatusNotification = true;
			}
			/**
			 * 再生開始通知
			 */
			playThreadStartPlaying(mPlayerInfo[mPlayerIdCurrent].getMusicID(),mPlayerInfo[mPlayerIdCurrent].getTrackNo());
			// The loop ends only on PAUSE_START or on one of the breaks taken when PAUSE_START is
			// seen mid-iteration.
			while(mPlayerStatus.getPlayStatus() != PlayerStatus.PlayStatus.PAUSE_START) {
				/** 現在の曲のバッファに空きがあれば書き込む */
				res = mPMGJni.isBufferAvailable(mPlayerIdCurrent);
				if(res) {
					num = decoderReadProxy(mPlayerIdCurrent,DECODE_SAMPLES,buf);
					/** 最大10回まで待つ */
					int watchCnt = 10;
					// num is read once before this loop. When it is not positive, the loop only
					// sleeps, up to about 10 ms, and nothing is written this round.
					while(watchCnt > 0) {
						if(num  > 0) {
							mPMGJni.setBuffer(mPlayerIdCurrent,buf,num);
							break;
						} else {
							try
							{
								Thread.sleep(1);
							}
							catch (InterruptedException e)
							{
								Logger.e("LIBPMG","Thread.sleep Interrupted");
							}
						}
						watchCnt--;
					}
				}
				/**
				 * 次の曲の読み込み
				 * 音楽特徴量抽出モード以外のときのみ
				 */
				if(!mMusicFeatureSetting) {
					/** 次の曲のバッファに空きがあれば書き込む */
					res = mPMGJni.isBufferAvailable(mPlayerIdNext);
					if(res) {
						/** 最大10回まで読み込みを試みる */
						int watchCnt = 10;
						// Unlike the current track, the next track is read again on each of up to
						// 10 attempts, with 1 ms sleeps between them.
						while(watchCnt > 0) {
							num = decoderReadProxy(mPlayerIdNext,DECODE_SAMPLES,buf);
							if(num  > 0) {
								mPMGJni.setBuffer(mPlayerIdNext,buf,num);
								break;
							} else {
								try
								{
									Thread.sleep(1);
								}
								catch (InterruptedException e)
								{
									Logger.e("LIBPMG","Thread.sleep Interrupted");
								}
							}
							watchCnt--;
						}
					}
				}
				/**
				 * 実処理
				 */
				res = mPMGJni.processing();
				pos = mPMGJni.getCurrentPosition(mPlayerIdCurrent);
				if(pos == -1 &&
				   !mMusicFeatureSetting) {
					if(mPlayerStatus.getPlayStatus() == PlayerStatus.PlayStatus.PAUSE_START) {
						break;
					}
					/**
					 * 現在の曲が終了したので次の曲へプレイヤーを切り替える
					 */
					if(mPlayerStatus.getPlayStatus() != PlayerStatus.PlayStatus.PLAYER_SWITCH) {
						PlayerStatus.PlayStatus status = mPlayerStatus.getPlayStatus();
						Logger.i("LIBPMG","setPlayerStatus " + status + "->" + PlayerStatus.PlayStatus.PLAYER_SWITCH);
						setPlayerStatus(PlayerStatus.PlayStatus.PLAYER_SWITCH);
						/**
						 * 次の曲待ちだった場合はオーディオバッファをクリアして再開する
						 */
						if(status == PlayerStatus.PlayStatus.WAIT_NEXT_MUSIC) {
							// When the player was idling in WAIT_NEXT_MUSIC, queued audio is
							// cleared so output restarts with the new track.
							mPMGJni.audioPause();
							mPMGJni.audioBufferClean();
							mPMGJni.audioPlay();
						}
						/**
						 * 通知用の再生時間と曲IDを切り替え前に取得
						 */
						int playRangeTime = getPlayRangeTime();
						int playedTime = getPlayedTime();
						int curMusicID  = mPlayerInfo[mPlayerIdCurrent].getMusicID();
						int nextMusicID = mPlayerInfo[mPlayerIdNext].getMusicID();
						/** プレイヤーIDの入れ替え */
						int tempPlayerIdCurrent = mPlayerIdCurrent;
						mPlayerIdCurrent = mPlayerIdNext;
						mPlayerIdNext = tempPlayerIdCurrent;
						Thread.dumpStack();
						// After the swap, mPlayerIdNext is the finished track's slot. Its decoder
						// is closed and its info is reset so the slot can load a following track.
						res = decoderCloseProxy(mPlayerIdNext);
						mPlayerInfo[mPlayerIdNext].initAll();
						mPMGJni.initializeDataSource();
						savePlayRange(PlayerType.MASTER, PlayerSwitchType.MIX_PLAY, false);
						playThreadPlayCompleted(mPlayerStatus.getPlayEndStatus(), playedTime, playRangeTime, curMusicID, nextMusicID);
					}
				} else {
					if(pos >= mPlayerInfo[mPlayerIdCurrent].getOutPoint()) {
						/**
						 * Outポイントを過ぎた
						 */
						if(mPlayerStatus.getPlayStatus() == PlayerStatus.PlayStatus.PAUSE_START) {
							break;
						}
						int nextTrackNo = getNextTrackNo(mCurrentTrackNo, mPlayerRepeatMode, false);
						/**
						 * 再生終了を確定
						 *   トラックチェンジでも次の曲待ちでもなく、
						 *   1曲だけ再生モード、または次の曲が無い
						 *   	             or
						 *   次の曲のロードに失敗した場合
						 */
						if((mPlayerStatus.getPlayEndStatus() != PlayerStatus.PlayEndStatus.TRACK_CHANGE
						    && mPlayerStatus.getPlayStatus() != PlayerStatus.PlayStatus.WAIT_NEXT_MUSIC
						    && (mPlayerRepeatMode == PlayerStatus.RepeatMode.ONE_MUSIC_PLAY
						        || (mPlayerRepeatMode == PlayerStatus.RepeatMode.NONE && nextTrackNo == INVALID_TRACK_NO)))
						    || (true == mPlayerInfo[mPlayerIdNext].getLoadError())) {
							// The count of samples across all channels per second, for example
							// 44100 × 2 = 88200.
							int samplePerSec = mSamplingRate * mChannels;		/** 1秒間のサンプル数 */
							// Play continues up to two seconds of channel-samples past the Out
							// point, capped at the total sample count. For example, at 44100 Hz
							// stereo, 88200 × 2 = 176400 samples are added.
							int endPos = mPlayerInfo[mPlayerIdCurrent].getOutPoint() + (samplePerSec * 2);
							if(endPos > mPlayerInfo[mPlayerIdCurrent].getTotalSample() ) {
								endPos = mPlayerInfo[mPlayerIdCurrent].getTotalSample();
							}
							if(pos < endPos) {
								continue;
							}
							/**
							 * 再生完了通知
							 */
							int playRangeTime = getPlayRangeTime();
							int playedTime = getPlayedTime();
							int curMusicID  = mPlayerInfo[mPlayerIdCurrent].getMusicID();
							int nextMusicID = INVALID_MUSIC_ID;
							PlayerStatus.PlayEndStatus playEndStatus = mPlayerStatus.getPlayEndStatus() ;

							if(true == mPlayerInfo[mPlayerIdNext].getLoadError()) {
								playEndStatus = PlayerStatus.PlayEndStatus.ERROR_NEXT_MUSIC;
								nextMusicID = mPlayerInfo[mPlayerIdNext].getMusicID();
								Logger.d("LIBPMG","Load Error occured on next music ID=" + nextMusicID);
							}
							/**
							 * 全曲再生完了
							 */
							Logger.d("LIBPMG","No next music, change to pause");
							// PAUSE_START ends the outer loop. mSendPauseNotification makes the
							// code after the loop send the pause notice once.
							setPlayerStatus(PlayerStatus.PlayStatus.PAUSE_START);
							mSendPauseNotification = true;
							playThreadPlayCompleted(playEndStatus, playedTime, playRangeTime, curMusicID, nextMusicID);
						} else if( mPlayerStatus.getPlayStatus() == PlayerStatus.PlayStatus.WAIT_NEXT_MUSIC) {
							/** 既に次の曲待ち */
						} else {
							/**
							 * 次の曲待ちへ移行
							 */
							setPlayerStatus(PlayerStatus.PlayStatus.WAIT_NEXT_MUSIC);
							playThreadIdlingStarted();
						}
					} else if(pos >= mPlayerInfo[mPlayerIdCurrent].getMixPoint() && pos < mPlayerInfo[mPlayerIdCurrent].getOutPoint()) {
						/**
						 * MixPoint以降かつOutポイントより前
						 * プレイヤーステータス変更
						 */
						if(mPlayerStatus.getPlayStatus() == PlayerStatus.PlayStatus.PAUSE_START) {
							break;
						}
						if(mPlayerStatus.getPlayStatus() != PlayerStatus.PlayStatus.MIX_PLAY) {
							setPlayerStatus(PlayerStatus.PlayStatus.MIX_PLAY);
						}
					} else {
						/**
						 * 再生状態復帰
						 */
						if(mPlayerStatus.getPlayStatus() == PlayerStatus.PlayStatus.PAUSE_START) {
							break;
						}
						if(mPlayerStatus.getPlayStatus() == PlayerStatus.PlayStatus.PLAYER_SWITCH) {
							setPlayerStatus(PlayerStatus.PlayStatus.PLAY);
						}
					}
					/**
					 * 再生時間更新
					 */
					if(pos != -1 && pos <= mPlayerInfo[mPlayerIdCurrent].getOutPoint()) {
						/**
						 * ミリ秒へ変換
						 */
						mPlayedTime = channelSampleToMsec(pos - mPlayerInfo[mPlayerIdCurrent].getInPoint());
						int totalTime = channelSampleToMsec(mPlayerInfo[mPlayerIdCurrent].getTotalSample());
						if(mPlayedTime < 0) {
							mPlayedTime = 0;
							continue;
						} else if(mPlayedTime > totalTime) {
							mPlayedTime = totalTime;
						}
					}
				}
			}
			/** Pause状態になった */
			mPMGJni.audioPause();
			mPlayThreadRunnable = null;
			mPlayThread = null;
			setPlayerStatus(PlayerStatus.PlayStatus.PAUSE);
			/** ステータス変更通知 */
			if(mSendPlayStatusNotification) {
				playThreadStatusChanged();
			}
			/** 一時停止通知 */
			if(mSendPauseNotification) {
				mSendPauseNotification = false;
				playThreadPaused();
			}
			return;
		}
	}

	/**
	 * Handlerへのメッセージ送信
	 */
	private void playThreadStartPlaying(int musicId, int trackNo) {
		if(null != mHandler) {
			int msgid = MsgID.PMG_PLAYER_PLAY_START.getValue();
			// musicId travels as arg1 and trackNo as arg2.
			mHandler.sendMessage(Message.obtain(mHandler,msgid, musicId, trackNo));
		}
	}

	private void playThreadPaused() {
		if(null != mHandler) {
			int msgid = MsgID.PMG_PLAYER_PAUSED.getValue();
			mHandler.sendMessage(Message.obtain(mHandler,msgid));
		}
	}

	private void playThreadStatusChanged() {
		if(null != mHandler) {
			int msgid = MsgID.PMG_PLAYER_STATUS_CHANGED.getValue();
			// The live PlayerStatus instance is sent, not a copy. The handler sees its state at
			// the time the message is handled.
			mHandler.sendMessage(Message.obtain(mHandler,msgid,mPlayerStatus));
		}
	}

    /**
     * Thread密結合時　再生終了通知
     * @param endStatus     再生終了ステータス
     * @param playedTime    再生位置
     * @param playRangeTime 再生範囲の再生時間
     * @param curMusicID    現在再生中のID
     * @param nextMusicID   次に再生指定されているID
     */
    private void playThreadPlayCompleted(PlayerStatus.PlayEndStatus endStatus, int playedTime, int playRangeTime, int curMusicID, int nextMusicID){
        PlayCompleteInfo info = new PlayCompleteInfo(endStatus, playedTime, playRangeTime, curMusicID, nextMusicID);
        if(null != mHandler) {
            mHandler.sendMessage(Message.obtain(mHandler, MsgID.PMG_PLAYER_PLAY_COMPLETE.getValue(), info));
        }
        mPlayedTime = 0;
        initPlayRangeTime();
    }

    /**
     * Thread密結合時　内部ステータス　アイドリング中通知
     */
    private void playThreadIdlingStarted() {
        if(null != mHandler){
            mHandler.sendMessage(Message.obtain(mHandler, MsgID.PMG_PLAYER_PLAY_IDLING.getValue(), null));
        }
    }

    /**
     * decoder systematic error
     * @param status    error status
     * @param ID        Music ID may occur errors
     */
    private void playThreadError(PlayerStatus.ErrorStatus status, int ID){
        if(null != mHandler){
            mHandler.sendMessage(Message.obtain(mHandler, MsgID.PMG_PLAYER_ERROR.getValue(), ID, 0, status));
        }
    }

    /**
     * notify error to User of playback control API
     * and decoder systematic error
     * @param status    error status
     * @param ID        Music ID may occur errors
     */
    private void notifyError(PlayerStatus.ErrorStatus status, int ID){
        if(null != mHandler){
            mHandler.sendMessage(Message.obtain(mHandler, MsgID.PMG_PLAYER_ERROR.getValue(), ID, 0, status));
        }
    }

    /**
     * Open decoder [proxy]
     * @param id        DecoderId
     * @param path      path of audio file
     * @param mimetype  mimetype of audio file
     * @return          0   success
     *                  <0  failure
     */
    private int decoderOpenProxy(int id, String path, String mimetype) {
        int ret = 0;
        if(mDecoderNative == true) {
            synchronized(jniLock.mDecoderLock[id]) {
                ret = mPMGJni.decoderOpen(id, path, mimetype);
            }
        } else {
            ret = mPMGJni.decoderOpenJava(id, path, mimetype);
        }
        return ret;
    }

    /**
     * Close decoder [proxy]
     * @param id    DecoderId
     * @return      true    success
     *              false   failure
     */
    private boolean decoderCloseProxy(int id) {
        boolean ret = true;
        if(mDecoderNative == true) {
            synchronized(jniLock.mDecoderLock[id]) {
                ret = mPMGJni.decoderClose(id);
            }
        } else {
            ret = mPMGJni.decoderCloseJava(id);
        }
        return ret;
    }

    /**
     * Read PCM data from decoder [proxy]
     * @param id       DecoderId
     * @param toWrite  write data number of samples at this time
     * @param toBuf    buffer to store PCM data
     * @return         The data number of samples was acquired actually
     */
    private int decoderReadProxy(int id, int toWrite, ByteBuffer toBuf) {
        int ret = 0;
        if(mDecoderNative == true) {
            synchronized(jniLock.mDecoderLock[id]) {
                ret = mPMGJni.decoderRead(id, toWrite, toBuf);
            }
        } else {
            ret = mPMGJni.decoderReadJava(id, toWrite, toBuf);
        }
        return ret;
    }

    /**
     * Seek decoder [proxy]
     * @param id            DecoderId
     * @param seekSamples   seek position
     * @return              result code
     */
    private int decoderSeekProxy(int id, int seekSamples) {
        int ret = 0;
        if(mDecoderNative == true) {
            synchronized(jniLock.mDecoderLock[id]) {
                ret = mPMGJni.decoderSeek(id, seekSamples);
            }
        } else {
            ret = mPMGJni.decoderSeekJava(id, seekSamples);
        }
        return ret;
    }

    /**
     * get decoder seek position [proxy]
     * @param id                    DecoderId
     * @return                      number of samples
     */
    private int getPositionProxy(int id) {
        int ret = 0;
        if(mDecoderNative == true) {
            synchronized(jniLock.mDecoderLock[id]) {
                ret = mPMGJni.getPosition(id);
            }
        } else {
            ret = mPMGJni.getPositionJava(id);
        }
        return ret;
    }

    /**
     * get decoder total samples [proxy]
     * @param id                    DecoderId
     * @return                      number of samples
     */
    private int getSamplesProxy(int id) {
        int ret = 0;
        if(mDecoderNative == true) {
            synchronized(jniLock.mDecoderLock[id]) {
                ret = mPMGJni.getSamples(id);
            }
        } else {
            ret = mPMGJni.getSamplesJava(id);
        }
        return ret;
    }

    /**
     * Initialize playback range time
     */
    private void initPlayRangeTime(){
        //Calculate the playback range time (msec)
        mPlayRangeTime = (mPlayerInfo[mPlayerIdCurrent].getOutPoint() - mPlayerInfo[mPlayerIdCurrent].getInPoint()) / (mSamplingRate / 1000) / mChannels;
        int totalSampleMsec = channelSampleToMsec(mPlayerInfo[mPlayerIdCurrent].getTotalSample());

        if (mPlayRangeTime < 0) {// Playback time must not be negative
            mPlayRangeTime = 0;
        } else if (mPlayRangeTime > totalSampleMsec) {// Playback time must not exceed the total time
            mPlayRangeTime = totalSampleMsec;
        }
    }

    /**
     * Local learning thread
     */
    private class AnalyzeThread implements Runnable {
        private static final int ANALYZE_WAIT_USEC = 40;    ///< In some scenarios, the time to get resources (usec)
        ArrayList<Integer> mMusicList = null;               ///< Music ID list for local learning
        private boolean mIsProcessing = false;              ///< Processing status
        private boolean mIsCancelReq = false;               ///< Cancel

        /**
         * Constructor
         */
        public AnalyzeThread(ArrayList<Integer> IDlist) {
            mMusicList = IDlist;
        }

        /**
         * Local learning thread body
         */
        @Override
        public void run() {
            boolean result;
            int curMusicID = mMusicList.get(0);
            String filePath = null;
            String mimeType = null;
            try {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LESS_FAVORABLE);
            } catch (Exception e) {
                analyzeThreadAnalyzeComplete(curMusicID, null, false);
                return;
            }
            ByteBuffer analyzeData = null;
            int featureDataSize = mPMGJni.getMusicFeatureDataSize();
            ByteBuffer featureData = allocateByteBuffer(featureDataSize);
            if (null == featureData) {
                Logger.e("LIBPMG", "Music Analyze failed, memory error");
                analyzeThreadAnalyzeComplete(curMusicID, null, false);
                return;
            }

            setIsProcessing(true);  // Processing status on

            result = false;

            for (int id : mMusicList) {
                result = true;
                curMusicID = id;

                Logger.d("LIBPMG", "Analyzing  ID = " + curMusicID);

                filePath = mPMGJni.getMusicPath(mDBID, curMusicID);
                if (null == filePath) {
                    result = false;
                } else {
                    analyzeData = allocateByteBuffer(ANALYZE_DATA_MAX_SIZE);
                    if (null == analyzeData) {
                        analyzeThreadAnalyzeComplete(curMusicID, null, false);
                        return;
                    }

                    analyzeData.clear();
                    featureData.clear();

                    mimeType = getMimeType(filePath);

                    if (mDecoderNative == true) {
                        result = mPMGJni.getLocalAnalyzeData(filePath, mimeType, ANALYZE_WAIT_USEC, analyzeData, featureData);
                    } else {
                        result = mPMGJni.getLocalAnalyzeDataJava(filePath, mimeType, ANALYZE_WAIT_USEC, analyzeData, featureData);
                    }

                    if (true == result) {
                        result = mPMGJni.setFeatureData(mDBID, curMusicID, featureData);
                    }
                }

                if (getIsCancelReq()) {
                    // Interrupted in the middle
                    break;
                }

                // Return the result
                analyzeThreadAnalyzeComplete(curMusicID, analyzeData, result);
            }

            setIsProcessing(false); // Processing status OFF

            if (getIsCancelReq()) {
                // Interrupted in the middle
                analyzeThreadAnalyzeCancel(curMusicID);
            } else {
                // Learning completed
                analyzeThreadAnalyzeCompleteAll();
            }
            featureData = null;
        }

        /**
         * Get processing status
         */
        private synchronized boolean getIsProcessing() {
            return mIsProcessing;
        }

        /**
         * Set processing status
         */
        private synchronized void setIsProcessing(boolean processingActive) {
            mIsProcessing = processingActive;
        }

        /**
         * Interruption of local learning
         */
        public synchronized ResultCode cancelAnalyze() {
            ResultCode ret = ResultCode.SUCCESS;

            // If not processing, There is no need to stop
            if (false == getIsProcessing()) {
                return ResultCode.FAILED;
            }

            mIsCancelReq = true;

            if (mDecoderNative == true) {
                mPMGJni.cancelGetLocalAnalyzeData();
            } else {
                mPMGJni.cancelGetLocalAnalyzeDataJava();
            }

            return ret;
        }

        /**
         * Get requested cancel
         */
        private synchronized boolean getIsCancelReq() {
            return mIsCancelReq;
        }
    }

    /**
     * Notify local learning result
     */
    private void analyzeThreadAnalyzeComplete(int musicID, ByteBuffer data, boolean res) {
        AnalyzeCompleteInfo info = new AnalyzeCompleteInfo(musicID, data, res);
        if(null != mHandler){
            mHandler.sendMessage(Message.obtain(mHandler, MsgID.PMG_PLAYER_ANALYZE_COMP.getValue(), info));
        }
    }

    /**
     * Local learning Cancel
     */
    private void analyzeThreadAnalyzeCancel(int curMusicID) {
        if(null != mHandler) {
            mHandler.sendMessage(Message.obtain(mHandler, MsgID.PMG_PLAYER_ANALYZE_CANCEL.getValue(), curMusicID, 0));
        }
    }

    /**
     * notify learning thread that CompleteAll
     */
    private void analyzeThreadAnalyzeCompleteAll() {
        if(null != mHandler) {
            mHandler.sendMessage(Message.obtain(mHandler, MsgID.PMG_PLAYER_ANALYZE_COMP_ALL.getValue(), null));
        }
    }

    /**
     * Determine data format corresponding to SA 3.0
     */
    private boolean checkSAFormatV3(ByteBuffer inData) {
        inData.order(ByteOrder.LITTLE_ENDIAN);
        // Check that the data size is correct
        // Check that the size described in analyzeData matches the actual data size
        int position = inData.getInt(0);
        if (position != inData.limit() - 4) {
            return false;
        } else {
            // Seek to the number of timing information items
            position = 2836;
            // Obtain the number of timing information items
            int modeNum = inData.getShort(position);
            // nextSeek
            position += 2;
            for (int i = 0; i < modeNum; i++) {
                // Obtain the timing information size for each number of modes
                position += inData.getInt(position);
                // Check that the information size is correct
                if (inData.limit() < position) {
                    return false;
                }
                // nextSeek
                position += 4;
            }
            if (inData.limit() == position) {
                return true;
            } else {
                return false;
            }
        }
    }

    private class SmartShuffleThread extends Thread {
        private int mBaseID = 0;                        ///< Base ID
        private ArrayList<Integer> mMusicList = null;   ///< Music ID list that is the shuffle target
        private boolean mIsDmcaMode = false;            ///< DMCA mode
        private int mBaseIdx = 0;                       ///< Base ID index
        ArrayList<String> mAlbumList = null;            ///< Album name list
        ArrayList<String> mArtistList = null;           ///< Artist name list
        ArrayList<String> mHistoryAlbumList = null;     ///< Playback history album list
        ArrayList<String> mHistoryArtistList = null;    ///< Playback history artist list
        ArrayList<Integer> mHistoryTimeList = null;     ///< Playback history time list
        int mCurrentTime = 0;                           ///< Current time [sec]

        public SmartShuffleThread(int ID, ArrayList<Integer> list, boolean isDmca){
            mBaseID = ID;
            mMusicList = list;
            // DMCA mode is only turned on through enableDmcaMode()
            mIsDmcaMode = false;
        }

        public void setDataForDMCA(ArrayList<String> albumList, ArrayList<String> artistList,
                                   ArrayList<String> historyAlbumList, ArrayList<String> historyArtistList,
                                   ArrayList<Integer> historyTimeList, int currentTime){
            mAlbumList = albumList;
            mArtistList = artistList;
            mHistoryAlbumList = historyAlbumList;
            mHistoryArtistList = historyArtistList;
            mHistoryTimeList = historyTimeList;
            mCurrentTime = currentTime;
        }

        public void enableDmcaMode(){
            mIsDmcaMode = true;

        }

        /**
         * Thread body
         */
        @Override
        public void run() {
            ArrayList<Integer> shuffledList = null;
            ArrayList<Integer> shuffleList = new ArrayList<Integer>();
            ArrayList<Integer> excludeList = new ArrayList<Integer>();
            createSmartShuffleList(shuffleList, excludeList);
            // No need to shuffle
            if (1 >= shuffleList.size()) {
                shuffledList = createShuffledList(shuffleList, excludeList);
                smartShuffleThreadComplete(true, shuffledList);
                return;
            }

            // Array generation processing
            int listSize = shuffleList.size();
            long idList[] = new long[listSize];
            float bpmList[] = new float[listSize];
            short speedScoreList[] = new short[listSize];
            short firstKeyList[] = new short[listSize];
            short firstKeyScoreList[] = new short[listSize];
            char categoryList[] = new char[listSize];

            // Setup
            for (int i = 0; i < listSize; i++) {
                int idx = shuffleList.get(i);
                idList[i] = idx;
                int musicID = mMusicList.get(idx);

                float bpmValue[] = {60.0F};
                short speedScore[] = new short[1];
                char firstKey[] = new char[1];
                short firstKeyScore[] = new short[1];
                char category[] = {'\u0001'};

                boolean ret = mPMGJni.getMusicDataForSmartShuffle(mDBID, musicID, bpmValue,
                        speedScore, firstKey, firstKeyScore, category);
                if (false == ret && false == mIsDmcaMode) {
                    shuffledList = createShuffledList(shuffleList, excludeList);
                    smartShuffleThreadComplete(false, shuffledList);
                    return;
                }
                bpmList[i] = bpmValue[0];
                speedScoreList[i] = speedScore[0];
                firstKeyList[i] = (short) firstKey[0];
                firstKeyScoreList[i] = firstKeyScore[0];
                categoryList[i] = category[0];
            }


            // DMCA parameter
            String albumList[] = null;
            String artistList[] = null;
            String historyAlbumList[] = null;
            String historyArtistList[] = null;
            int historyTimeList[] = null;

            // If it is in DMCA format, set parameters
            if (mIsDmcaMode == true) {
                albumList = new String[listSize];
                artistList = new String[listSize];
                for (int i = 0; i < listSize; i++) {
                    int idx = shuffleList.get(i);
                    albumList[i] = mAlbumList.get(idx);
                    artistList[i] = mArtistList.get(idx);
                }
                int i = 0;
                if (null != mHistoryAlbumList) {
                    historyAlbumList = new String[mHistoryAlbumList.size()];
                    for (String albumName : mHistoryAlbumList) {
                        historyAlbumList[i++] = albumName;
                    }
                } else {
                    historyAlbumList = new String[0];
                }

                if (null != mHistoryArtistList) {
                    historyArtistList = new String[mHistoryArtistList.size()];
                    i = 0;
                    for (String artistName : mHistoryArtistList) {
                        historyArtistList[i++] = artistName;
                    }
                } else {
                    historyArtistList = new String[0];
                }

                if (null != mHistoryTimeList) {
                    historyTimeList = new int[mHistoryTimeList.size()];
                    i = 0;
                    for (int playedTime : mHistoryTimeList) {
                        historyTimeList[i++] = playedTime;
                    }
                } else {
                    historyTimeList = new int[0];
                }
            }

            long outList[] = new long[listSize];
            short outNum[] = new short[1];

            boolean ret = false;
            if (true == mIsDmcaMode) {
                ret = mPMGJni.smartShuffleDmca(idList, bpmList, speedScoreList, firstKeyList,
                        firstKeyScoreList, categoryList, albumList,
                        artistList, historyAlbumList, historyArtistList,
                        historyTimeList, mCurrentTime, mBaseIdx,
                        outList, outNum);
            } else {
                ret = mPMGJni.smartShuffle(idList, bpmList, speedScoreList, firstKeyList,
                        firstKeyScoreList, categoryList, mBaseIdx, outList, outNum);
            }
            if (false == ret) {
                shuffledList = createShuffledList(shuffleList, excludeList);
                smartShuffleThreadComplete(false, shuffledList);
            } else {
                ArrayList<Integer> resultList = new ArrayList<Integer>();
                for (int i = 0; i < outNum[0]; i++) {
                    resultList.add((int) outList[i]);
                }
                shuffledList = createShuffledList(resultList, excludeList);
                smartShuffleThreadComplete(true, shuffledList);
            }

            idList = null;
            bpmList = null;
            speedScoreList = null;
            firstKeyList = null;
            firstKeyScoreList = null;
            categoryList = null;

            albumList = null;
            artistList = null;
            historyAlbumList = null;
            historyArtistList = null;
            historyTimeList = null;
        }

        /**
         * Create Smart Shuffle
         *
         */
        private void createSmartShuffleList(ArrayList<Integer> shuffleList, ArrayList<Integer> excludeList) {
            int i = 0;
            // Specify BaseID
            if (mBaseID != NO_BASE_MUSIC) {
                for (; i < mMusicList.size(); i++) {
                    int id = mMusicList.get(i);
                    if (id == mBaseID) {
                        shuffleList.add(i);
                        mBaseIdx = i;
                        break;
                    }
                }
            } else {
                mBaseIdx = -1;
            }

            int result[] = new int[1];
            // Pick tracks that have feature data
            for (i = 0; i < mMusicList.size(); i++) {
                int id = mMusicList.get(i);
                boolean res = false;
                if (true == mIsDmcaMode) {
                    res = true;
                    result[0] = 1;
                } else {
                    res = mPMGJni.getHasMusicFeatureData(mDBID, id, result);
                }
                if (true == res && 0 != result[0]) {
                    if (id != mBaseID) {
                        shuffleList.add(i);
                    }
                } else {
                    excludeList.add(i);
                }
            }
        }

        /**
         * Create shuffled list for callback
         */
        private ArrayList<Integer> createShuffledList(ArrayList<Integer> shuffleList, ArrayList<Integer> excludeList) {
            ArrayList<Integer> list = new ArrayList<Integer>();
            int musicID = 0;
            for (int idx : shuffleList) {
                musicID = mMusicList.get(idx);
                list.add(musicID);
            }

            for (int idx : excludeList) {
                musicID = mMusicList.get(idx);
                list.add(musicID);
            }

            return list;
        }

        /**
         * Call your callback
         */
        private void smartShuffleThreadComplete(boolean res, ArrayList<Integer> list) {
            SmartShuffleCompleteInfo info = new SmartShuffleCompleteInfo(res, list);
            if (null != mHandler) {
                mHandler.sendMessage(Message.obtain(mHandler, MsgID.PMG_PLAYER_SHUFFLE_COMP.getValue(), info));
            }
        }
    }

    /**
     * Get connection state of the moment
     */
    private boolean isUsbConnected() {
        return mUsbConnected;
    }

    /**
     * USB Audio Abnormal termination notification
     */
    public void usbAudioFatalError() {
        if (null != mHandler) {
            mHandler.sendMessage(Message.obtain(mHandler, MsgID.PMG_PLAYER_USBAUDIO_FATAL_ERROR.getValue(), null));
        }
    }

    /**
     * Notify users that MIDI transmission has failed
     */
    public void usbMidiSendError() {
        if (null != mHandler) {
            mHandler.sendMessage(Message.obtain(mHandler, MsgID.PMG_PLAYER_MIDI_SEND_ERROR.getValue(), null));
        }
    }
}
