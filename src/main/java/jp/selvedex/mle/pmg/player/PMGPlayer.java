package jp.selvedex.mle.pmg.player;
import android.os.HandlerThread;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Queue;

import jp.selvedex.mle.pmg.jni.PMGJni;
import jp.selvedex.mle.pmg.player.data.FilterStatus;
import jp.selvedex.mle.pmg.player.data.MultiBandEqualizerStatus;
import jp.selvedex.mle.pmg.player.data.PMGPlayerInformation;
import jp.selvedex.mle.pmg.player.data.PlayerStatus;
import jp.selvedex.mle.pmg.player.data.SingNowStatus;
import jp.selvedex.mle.pmg.player.data.TimeAlignmentStatus;
import jp.selvedex.mle.pmg.player.utils.Logger;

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

    public enum ResultCode {
        SUCCESS,
        FAILED,
        BUSY,
        BEING_ANALYZED,
        NOT_SUPPORTED,
        NOT_AVAILABLE_IN_THIS_MODE,
        FAILED_LOAD_MUSIC
    }

    public enum ExternalMode {
        /**
         * getValue() is the int given to audioOpen and stored in mExternalMode.
         */
        EXTERNAL_MODE_OFF(0),
        EXTERNAL_MODE_USB_AUDIO_OUT(1),
        EXTERNAL_MODE_USB_AUDIO_INOUT(2);

        private int mValue;

        ExternalMode(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    public enum MultiBandEQConvertBandMode {
        CONVERT_EQ_MODE_13_31,
        CONVERT_EQ_MODE_31_13
    }

    private enum PlayerType {
        MASTER,
        SLAVE
    }

    private enum PlayerSwitchType {
        MIX_PLAY(0),
        TRACK_UP(1);

        private int mValue;

        PlayerSwitchType(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    private enum TrackChgMode {
        TRACK_UP,
        TRACK_DOWN,
        TRACK_SELECT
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

    private PMGJni mPMGJni = null;
    private PMGPlayer mPMGPlayer = null;
    private PMGPlayerInformation[] mPlayerInfo = {null, null};

    /**
     * Static, so the current slot index is shared across instances.
     */
    private static int mPlayerIdCurrent             = 0;
    private int        mPlayerIdNext                = 1;

    private Thread mPlayThread = null;
    private PMGPlayerPlayThread mPlayThreadRunnable = null;
    private int mPlayedTime = 0;
    private int mPlayRangeTime = 0;
    private static boolean mSendPlayStatusNotifycation = true;
    private static boolean mMusicFeatureSetting = false;
    private boolean mSendPauseNotification = false;
    private int mSamplingRate = 44100;
    private int mChannels = 2;

    private int mFeatureDataSize = 0;

    private int mDBID = -1;

    private int mCurrentTrackNo = 0;
    private int mSelectedTrackNo = 0;
    private int mChangedTrackNo = -1;
    private int mErrorMusicID = -1;
    private PlayerStatus.RepeatMode mPlayerRepeatMode = PlayerStatus.RepeatMode.NONE;
    private boolean mIsAnalyzing = false;
    private Thread mAnalyzeThread = null;
    private AnalyzeThread mAnalyzeThreadRunnable = null;
    private boolean mIsSmartShuffling = false;
    private SmartShuffleThread mSmartShuffleThread = null;
    private ArrayList<PMGPlayerListener> mListeners = new ArrayList<>();
    private PlayerStatus mPlayerStatus = new PlayerStatus();
    private FilterStatus mFilterStatus = new FilterStatus();
    private SingNowStatus mSingNowStatus = new SingNowStatus();
    private TimeAlignmentStatus mTimeAlignmentStatus = new TimeAlignmentStatus();
    private MultiBandEqualizerStatus mMultiBandEqualizerStatus = new MultiBandEqualizerStatus();
    private static boolean mDecoderNative = true;
    private boolean mPostSpeAnaStarted = false;
    private int mPostSpeAnaInterval = 30;
    private int mPostSpeAnaNumBands = 31;
    private boolean mIsSingNowSupported = false;
    private int mExternalMode = 0;
    private int mMidiUse = 1;
    private boolean mMidiStart = false;
    private Thread mMidiRcvThread = null;
    private PMGMidiRcvThread mMidiRcvThreadRunnable = null;
    private int mMidiRcvThreadTimes = 50;
    private boolean mUsbConnected = false;
    private PMGAOAMidiRcvThread mAccessoryMidiRcvThreadRunnable = null;
    private Thread mAccessoryMidiRcvThread = null;
    static final int AOA_MIDI_MAX_BUF_SIZE = 5120;
    private boolean mAccessoryMidiThreadRunning = false;
    private OutputStream mAccessoryMidiOutputStream;
    private InputStream mAccessoryMidiInputStream;
    private final int MAX_MIDI_MSG_SIZE = 3000;

    private Thread mMidiTxThread = null;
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
                mMidiRcvThread.start();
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

        boolean res = false;
        res = mPMGJni.setUsbDevice(fd, pid, vid, deviceName, rawDescriptors, rawDescriptorsLength);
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
            // Priority 0 is the default thread priority.
            android.os.Process.setThreadPriority(0);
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

    /**
     * Every chunk allocates the full 3000-byte buffer; only the first size bytes are valid.
     */
    private class MidiTxDataType {
        public byte[] txData    = new byte[MAX_MIDI_MSG_SIZE];
        public int    size      = 0;
        public int   delay_factor = 5;
    }

    private Queue<MidiTxDataType> mMidiTxQue = new ArrayDeque<>();

    private boolean mMidiSending = false;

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
                boolean sucess = true;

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
                res = sucess;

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
}
