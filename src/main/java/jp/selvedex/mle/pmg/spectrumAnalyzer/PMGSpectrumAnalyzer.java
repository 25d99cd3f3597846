/*
 * Measures the frequency spectrum picked up by the microphone while the given player plays pink
 * noise. startSpectrumAnalyze checks its arguments and writes a five-second mono 16-bit pink noise
 * WAV through the native interface if the file is absent. It then saves the player's playlist and
 * repeat mode, plays the noise on single-track repeat and opens an AudioRecord. Each periodic
 * recorder notification reads one block, converts it to little-endian bytes and runs a native FFT
 * whose results go to the listeners. stopSpectrumAnalyze releases the recorder, pauses playback
 * and restores the saved playlist and repeat mode, with mStarted pairing the two calls.
 */
package jp.selvedex.mle.pmg.spectrumAnalyzer;

import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;

import java.io.File;
import java.util.ArrayList;

import jp.selvedex.mle.pmg.jni.PMGJni;
import jp.selvedex.mle.pmg.player.PMGPlayer;
import jp.selvedex.mle.pmg.player.data.PlayerStatus;
import jp.selvedex.mle.pmg.player.utils.Logger;

/**
 * 周波数解析(FFT)を行うクラス
 */
public class PMGSpectrumAnalyzer {

    // 周波数解析の結果
    public enum ResultCode {
        SUCCESS,
        FAILED
    }

    // 窓関数の種類
    public enum WindowType {
        RECTANGULAR(0),
        HANING(1),
        HAMING(2),
        BLACKMAN(3);

        /**
         * Numeric code handed to the native FFT through getValue to select the window.
         */
        private int winType = 0;

        WindowType(int type) {
            winType = type;
        }

        public int getValue() {
            return winType;
        }

        /**
         * Linear search over the constants by numeric code; a code with no match, such as 4,
         * returns null rather than throwing.
         */
        public static WindowType valueOf(int value) {
            WindowType result = null;
            for (WindowType p : values()) {
                if (p.getValue() == value) {
                    result = p;
                    break;
                }
            }

            return result;
        }
    }

    // ピンクノイズの長さ（秒）
    private static int PINK_NOISE_SEC = 5;
    // ピンクノイズのVolume
    private static float PINK_NOISE_AMP = 0.5f;

    private PMGJni mPMGJni = null;

    // 設定情報
    private int mSampleCnt = 2048;
    /**
     * Defaults only; startSpectrumAnalyze overwrites the sample count, rate, window, file and
     * player before any recording or analysis uses them.
     */
    private int mSamplingRate = 48000;
    private WindowType mWindowType = WindowType.HANING;
    private String mPinkNoiseFile = null;
    private PMGPlayer mPlayer = null;
    private ArrayList<PMGSpectrumAnalyzerListener> mListeners = new ArrayList<PMGSpectrumAnalyzerListener>();
    /**
     * True from the end of a start attempt until stop completes, so a second start is refused
     * until stopSpectrumAnalyze runs.
     */
    private boolean mStarted = false;

    // 一時退避情報
    private ArrayList<Integer> mSvPlayList = null;
    /**
     * Saved by start and written back to the player by stop.
     */
    private PlayerStatus.RepeatMode mSvRepeatMode;

    // ID
    private int mPinkNoiseMusicID = 0;

    // 録音のための変数
    private AudioRecord mRecorder = null;
    /**
     * Bytes in one analysis block, set in startRecording as mSampleCnt * channels * bits / 8; for
     * example 2048 * 1 * 16 / 8 = 4096.
     */
    private int mRecBufSize = 0;
    private int mNumChannels = 1;  // モノラル
    private int mBitsPerSample = 16;

    // 分析中の場合はTRUE
    private boolean mAnalyzing = false;

    // オーディオマネージャ
    private AudioManager mAudioManager = null;


    // 周波数解析を開始する
    public ResultCode startSpectrumAnalyze(int sampleCnt,
                                           int samplingRate,
                                           WindowType windowType,
                                           String pinkNoiseFile,
                                           PMGPlayer player) {

        ResultCode ret = ResultCode.SUCCESS;

        if (mStarted) {
            // 開始中なので失敗とする
            return ResultCode.FAILED;
        }

        // A zero count or rate or a null file or player fails before any field is changed.
        if (0 == sampleCnt ||
                0 == samplingRate ||
                null == pinkNoiseFile ||
                null == player) {
            return ResultCode.FAILED;
        }

        // JNIインターフェースクラス取得
        mPMGJni = PMGJni.getInstance();
        if (null == mPMGJni) {
            return ResultCode.FAILED;
        }

        // These fields must be set before createPinkNoiseFile, which reads mSamplingRate and
        // mBitsPerSample to size the noise.
        mSampleCnt = sampleCnt;
        mSamplingRate = samplingRate;
        mWindowType = windowType;
        mPinkNoiseFile = pinkNoiseFile;
        mPlayer = player;

        // ここでピンクノイズの生成保存を行う
        if (false == createPinkNoiseFile(mPinkNoiseFile)) {
            return ResultCode.FAILED;
        }

        // 現在の再生リストを取得してバックアップ
        mSvPlayList = mPlayer.getPlaylist();
        // 現在のリピートモードを取得してバックアップ
        mSvRepeatMode = mPlayer.getPlayerStatus().getRepeatMode();

        // ピンクノイズ再生
        ret = startPlaying();
        // Recording begins only after playback has started, so the microphone captures the noise.
        if (ret == ResultCode.SUCCESS) {
            // 録音開始
            ret = startRecording();
        }
        // エラー終了するのでさっき開始したピンクノイズ再生を停止する
        // On any failure the stop below undoes the start: it pauses the pink noise, restores the
        // saved playlist and repeat mode and leaves mStarted false, so the caller may call start
        // again.
        mStarted = true;
        // mStarted is set before this check because stopSpectrumAnalyze returns FAILED without
        // doing anything while it is false.
        if (ret != ResultCode.SUCCESS) {
            stopSpectrumAnalyze();
        }

        return ret;
    }


    // 周波数解析を終了する
    public ResultCode stopSpectrumAnalyze() {

        ResultCode ret = ResultCode.SUCCESS;

        if (mStarted == false) {
            // 開始していないので失敗とする
            return ResultCode.FAILED;
        }

        // 録音停止
        stopRecording();

        // 再生停止
        stopPlaying();

        // 再生リストを復元
        mPlayer.clearPlaylist();
        // A null or empty saved playlist leaves the player's playlist cleared.
        if (null != mSvPlayList && 0 < mSvPlayList.size()) {
            // 退避しておいた再生リストが空でなければ復元する
            mPlayer.addMusicToPlaylist(mSvPlayList);
        }

        // ピンクノイズの音楽データを削除
        mPlayer.deleteMusicData(mPinkNoiseMusicID);
        // リピートモードを復元
        mPlayer.setRepeatMode(mSvRepeatMode);

        // Reset so that a later start cannot find analysis stuck as busy.
        mAnalyzing = false;
        mStarted = false;

        return ret;
    }

    // AudioManagerのセット
    public void setAudioManager(AudioManager manager) {
        mAudioManager = manager;
    }

    // リスナーを追加
    public void addListener(PMGSpectrumAnalyzerListener listener) {
        // Duplicates are not checked, so a listener added twice is notified twice per result.
        if (null != listener) {
            mListeners.add(listener);
        } else {
            Logger.e("LIBPMG", "Invalid Listener");
        }
    }

    // リスナーを削除
    public void deleteListener(PMGSpectrumAnalyzerListener listener) {
        if (null == listener) {
            Logger.d("LIBPMG", "Listener is null");
            return;
        }
        // List removal deletes only the first matching entry, so a listener added twice needs two
        // deletes.
        if (true == mListeners.contains(listener)) {
            mListeners.remove(listener);
            Logger.d("LIBPMG", "Listener deleted  size = " + mListeners.size());
        } else {
            Logger.d("LIBPMG", "Specified Listener is not in the list");
        }
    }

    // ピンクノイズファイルを生成する
    private boolean createPinkNoiseFile(String pinkNoiseFile) {

        File file = new File(pinkNoiseFile);

        // An existing file is reused as it is, without checking its rate or length.
        if (file.exists()) {  // 存在する場合は何もしないがTRUEを返す
            return true;
        }

        // At 48000 Hz this is 5 * 48000 = 240000 samples and 240000 * 16 / 8 = 480000 bytes of
        // mono PCM.
        int numSamples = PINK_NOISE_SEC * mSamplingRate;
        int bufSize = numSamples * mBitsPerSample / 8;
        byte[] pcmData = new byte[bufSize];

        // ピンクノイズの生成
        boolean ret = mPMGJni.generatePinkNoise(pcmData, numSamples, PINK_NOISE_AMP);

        // WAVファイルの生成
        if (true == ret) {
            // The WAV is written only when generation succeeded; either failure is logged and
            // returned as false.
            ret = mPMGJni.pcmDataToWavFile(pcmData,
                    pinkNoiseFile,
                    bufSize,
                    mSamplingRate,
                    mBitsPerSample,
                    mNumChannels);
        }

        if (false == ret) {
            Logger.d("LIBPMG", "generate wave file failed.");
        }

        return ret;
    }

    // ピンクノイズをリピート再生する
    private ResultCode startPlaying() {
        if (null == mPlayer) {
            return ResultCode.FAILED;
        }

        // 音楽データの登録
        ArrayList<Integer> delList = new ArrayList<Integer>();
        // The returned ID is kept so stopSpectrumAnalyze can delete this music data.
        mPinkNoiseMusicID = mPlayer.registerMusicData(mPinkNoiseFile, delList);

        // 再生リストをクリア
        mPlayer.clearPlaylist();

        // ピンクノイズの音楽データを含むプレイリストを作成して格納
        ArrayList<Integer> playList = new ArrayList<Integer>();
        playList.add(mPinkNoiseMusicID);
        mPlayer.addMusicToPlaylist(playList);

        // リピートモードを1曲リピートに設定
        mPlayer.setRepeatMode(PlayerStatus.RepeatMode.ONE_MUSIC_REPEAT);

        // 再生を開始
        PMGPlayer.ResultCode ret = mPlayer.play();
        // Playlist and repeat mode have already been replaced at this point, so a failed play
        // still leaves them changed until stop restores them.
        if (ret != PMGPlayer.ResultCode.SUCCESS) {
            return ResultCode.FAILED;
        }

        return ResultCode.SUCCESS;
    }

    // ピンクノイズの再生を停止する
    private ResultCode stopPlaying() {
        if (null == mPlayer) {
            return ResultCode.FAILED;
        }

        // Playback is paused, not stopped; a pause failure is reported to the caller.
        PMGPlayer.ResultCode ret = mPlayer.pause();
        if (ret != PMGPlayer.ResultCode.SUCCESS) {
            return ResultCode.FAILED;
        }

        return ResultCode.SUCCESS;
    }

    // 録音を開始する
    private ResultCode startRecording() {

        short[] dummyBuf;

        // Any exception from construction through the first read turns into FAILED.
        try {
            // For 2048 samples this is 4096 bytes, and the recorder gets twice that, 8192 bytes,
            // as its internal buffer.
            mRecBufSize = mSampleCnt * mNumChannels * mBitsPerSample / 8;
            mRecorder = new AudioRecord(
                    MediaRecorder.AudioSource.MIC,
                    mSamplingRate,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    mRecBufSize * 2);   // バッファはダブルサイズにする

            // Android M以降では、内蔵マイクがあればそれを優先入力デバイスに設定する
            if ((null != mAudioManager) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
                // The first built-in microphone in the list is chosen; whether setting it succeeds
                // is only logged.
                AudioDeviceInfo[] deviceList = mAudioManager.getDevices(AudioManager.GET_DEVICES_INPUTS);
                for (AudioDeviceInfo device : deviceList) {
                    if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_MIC) {
                        boolean ret = mRecorder.setPreferredDevice(device);
                        Logger.d("LIBPMG", "setPreferredDevice result = " + ret);
                        break;
                    }
                }
            }

            // 録音通知の設定
            mRecorder.setRecordPositionUpdateListener(new AudioRecord.OnRecordPositionUpdateListener() {

                // 周期通知時
                @Override
                public void onPeriodicNotification(AudioRecord recorder) {
                    // バッファ読み込み
                    int bufSizeInShort = mRecBufSize / 2;
                    // The notification period is mRecBufSize / 2 frames, which for mono 16-bit
                    // equals mSampleCnt, so each callback reads exactly one block of mSampleCnt
                    // samples.
                    short[] shortBuf = new short[bufSizeInShort];
                    mRecorder.read(shortBuf, 0, bufSizeInShort);
                    byte[] byteBuf = new byte[mRecBufSize];
                    shortBufToByteBuf(shortBuf, byteBuf);

                    // 周波数解析開始
                    startAnalyzing(byteBuf);
                }

                @Override
                public void onMarkerReached(AudioRecord recorder) {
                }
            });
            // 通知周期の設定（フレーム数）
            mRecorder.setPositionNotificationPeriod(mRecBufSize / 2);

            // 録音開始
            mRecorder.startRecording();

            // ダミーのread()を1回実行する
            dummyBuf = new short[mRecBufSize / 2];
            // One block is read right after recording starts and its samples are discarded.
            mRecorder.read(dummyBuf, 0, dummyBuf.length);
        } catch (Exception e) {
            return ResultCode.FAILED;
        }

        return ResultCode.SUCCESS;
    }

    // 録音を停止する
    private ResultCode stopRecording() {

        // Null when recording was never started; stop then goes on to pause playback anyway.
        if (null == mRecorder) {
            return ResultCode.FAILED;
        }

        try {
            // The finally block releases the recorder whether stop succeeds or throws.
            mRecorder.stop();
        } catch (Exception e) {
            e.printStackTrace();
            return ResultCode.FAILED;
        } finally {
            // 停止の成否によらず録音リソースを解放する
            mRecorder.release();
        }

        return ResultCode.SUCCESS;
    }

    // 周波数解析を開始する
    // Periodic Notificationでコールバックされるので切り出してこちらで実行
    private void startAnalyzing(byte[] pcmData) {
        // A block arriving while a previous analysis is still marked busy is dropped, not queued.
        if (mAnalyzing) {
            // 分析中である場合は何もしない
            return;
        }
        mAnalyzing = true;  // 分析中にする

        // Each output array holds mSampleCnt values for the native FFT to fill; count is a
        // one-element array so native code can write a value back.
        float[] frequency = new float[mSampleCnt];
        float[] amplitude = new float[mSampleCnt];
        float[] decibel = new float[mSampleCnt];
        int[] count = {0};

        if ((null == frequency) ||
                (null == amplitude) ||
                (null == decibel)) {
            Logger.e("LIBPMG", "Failed to allocate memory");
            mAnalyzing = false;
            return;
        }

        // 周波数分析を行う
        boolean result = mPMGJni.calcFFTfromPCMData(pcmData,
                pcmData.length,
                mSampleCnt,
                mWindowType.getValue(),
                mSamplingRate,
                mBitsPerSample,
                mNumChannels,
                frequency,
                amplitude,
                decibel,
                count);

        // Listeners hear only successful analyses; a failure is logged and the block is lost.
        if (result) {
            // 成功なのでコールバック
            sendAnalyzeResult(frequency, amplitude, decibel);
        } else {
            Logger.e("LIBPMG", "FFT Analyze failed");
        }

        // Cleared on both paths so the next block can be analysed.
        mAnalyzing = false; // 分析完了
    }

    // 周波数解析完了の通知
    private void sendAnalyzeResult(float[] frequency, float[] amplitude, float[] decibel) {
        // Listeners are called in the order they were added, on the thread that delivered the
        // recorder notification.
        for (PMGSpectrumAnalyzerListener listener : mListeners) {
            listener.onCompleteSpectrumAnalyze(frequency, amplitude, decibel);
        }
    }

    /**
     * Convert 16-bit samples to little-endian bytes
     * @param shortBuf  Source samples
     * @param byteBuf   Converted bytes
     */
    private void shortBufToByteBuf(short[] shortBuf, byte[] byteBuf) {

        // Each sample fills two bytes, low byte first; for 0x1234 the bytes are 0x34 then 0x12,
        // and for -2 they are 0xFE then 0xFF. The loop is bounded by byteBuf, which must be twice
        // the length of shortBuf.
        for (int i = 0; i < byteBuf.length; i += 2) {
            byteBuf[i] = (byte) (shortBuf[i / 2] & 0x00FF);
            byteBuf[i + 1] = (byte) (shortBuf[i / 2] >> 8);
        }
    }
}
