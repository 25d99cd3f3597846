/*
 * Bridges Java code to the native engine loaded from libPMG, and adds a Java decoder path and a
 * Java analysis path beside the native calls. One lazily created instance holds up to two
 * MediaCodecDecoder objects, indexed by decoder ID. All access to those decoders is serialized on
 * the decoder array's monitor. The *Java analysis methods hand their work to a PMGMusicAnalyzer
 * that receives this instance. Every other public method is a native declaration that is bound to
 * the library the static initializer loads.
 */
package jp.selvedex.mle.pmg.jni;

import java.nio.ByteBuffer;

import jp.selvedex.mle.pmg.musicAnalyzer.PMGMusicAnalyzer;
import jp.selvedex.mle.pmg.player.PMGPlayer;
import jp.selvedex.mle.pmg.player.utils.Logger;
import jp.selvedex.mle.pmg.player.utils.MediaCodecDecoder;

/**
 * ネイティブエンジン(libPMG)の JNI インターフェース。
 * サンプル位置と総サンプル数はチャンネル付きサンプル数で扱う。
 */
public class PMGJni {
    /**
     * Tag passed to Logger for every log line written here.
     */
    private static final String LOG_TAG = "LIBPMG";

    /**
     * Size of the decoder table, so only decoder IDs 0 and 1 are valid. Any other ID makes the
     * Java decoder methods throw ArrayIndexOutOfBoundsException.
     */
    private static final int DECODER_NUM = 2;
    /**
     * Converts a byte capacity into a count of sample values. For example, a 4096-byte buffer is
     * read as 2048 channel-inclusive samples.
     */
    private static final int BYTES_PER_SAMPLE = 2;

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static PMGJni sInstance = null;

    static {
        // Runs at class initialization, so the native methods are bound before any of them can be
        // called. If the library cannot be loaded, class initialization fails with
        // UnsatisfiedLinkError.
        System.loadLibrary("PMG");
    }

    /** Javaデコーダー (デコーダーIDごとに1つ) */
    private final MediaCodecDecoder[] mDecoders = new MediaCodecDecoder[DECODER_NUM];
    /** Javaデコーダー使用時の楽曲解析 */
    private final PMGMusicAnalyzer mMusicAnalyzer;

    /**
     * Private so that instances come only from getInstance. The analyzer keeps a reference back to
     * this object.
     */
    private PMGJni() {
        mMusicAnalyzer = new PMGMusicAnalyzer(this);
    }

    /**
     * Synchronized so that concurrent first calls cannot create two instances and two analyzers.
     */
    public static synchronized PMGJni getInstance() {
        if (null == sInstance) {
            sInstance = new PMGJni();
        }
        return sInstance;
    }

    /*************************************************************************
     * Javaデコーダー (MediaCodecDecoder)
     *************************************************************************/

    /**
     * デコーダーオープン
     * @return 総サンプル数 (0以下は失敗)
     */
    public int decoderOpenJava(int id, String path, String mimeType) {
        // Holds the decoder-table lock for the whole open. The nested decoderCloseJava takes the
        // same monitor again, which Java's reentrant locks allow.
        synchronized (mDecoders) {
            // Releases any decoder already on this ID before replacing it. After a failed open,
            // the slot therefore stays null rather than keeping the old decoder.
            decoderCloseJava(id);
            MediaCodecDecoder decoder = new MediaCodecDecoder(path);
            // The decoder reports its total as a long, and it is narrowed to int. The value counts
            // samples across all channels.
            int total = (int) decoder.getTotalSamples();
            // Zero or negative totals count as a failed open. The new decoder is released at once
            // and -1 is returned, so callers must treat any value of 0 or less as failure.
            if (total <= 0) {
                Logger.e(LOG_TAG, "decoderOpenJava failed. path=" + path + " mimeType=" + mimeType);
                decoder.finalize();
                return -1;
            }
            // The decoder is stored only after a positive total, so a filled slot always holds an
            // opened decoder.
            mDecoders[id] = decoder;
            return total;
        }
    }

    public boolean decoderCloseJava(int id) {
        // Returns true whether or not a decoder was open, so the result cannot tell an empty slot
        // from a real close.
        synchronized (mDecoders) {
            if (null != mDecoders[id]) {
                mDecoders[id].finalize();
                mDecoders[id] = null;
            }
            return true;
        }
    }

    /**
     * PCM取得 (toWrite フレーム分のバッファに収まるだけ読み込む)
     * @return 取得したチャンネル付きサンプル数
     */
    public int decoderReadJava(int id, int toWrite, ByteBuffer buf) {
        // The number of values requested is derived from the buffer's capacity in bytes divided by
        // two, and not from its position or limit. For example, a capacity of 8192 asks for up to
        // 4096 samples.
        synchronized (mDecoders) {
            // A closed or never-opened ID reads as zero samples, not as an error.
            if (null == mDecoders[id]) {
                return 0;
            }
            return mDecoders[id].getDecodeData(buf, buf.capacity() / BYTES_PER_SAMPLE, false);
        }
    }

    public int decoderSeekJava(int id, int seekSamples) {
        // Returns -1 when no decoder is open on the ID, and 0 after the seek position has been
        // handed to the decoder.
        synchronized (mDecoders) {
            if (null == mDecoders[id]) {
                return -1;
            }
            mDecoders[id].setSeekPosition(seekSamples);
            return 0;
        }
    }

    public int getPositionJava(int id) {
        // A missing decoder reports position 0. The decoder's long position is narrowed to int.
        synchronized (mDecoders) {
            return (null == mDecoders[id]) ? 0 : (int) mDecoders[id].getCurrentPosition();
        }
    }

    public int getSamplesJava(int id) {
        // A missing decoder reports 0 samples, the same value a failed open would leave behind.
        synchronized (mDecoders) {
            return (null == mDecoders[id]) ? 0 : (int) mDecoders[id].getTotalSamples();
        }
    }

    /*************************************************************************
     * Javaデコーダー使用時の楽曲解析 (PMGMusicAnalyzer)
     *************************************************************************/

    public boolean getLocalAnalyzeDataJava(String filePath, String mimeType, int waitUsec,
            ByteBuffer analyzeData, ByteBuffer featureData) {
        // Sends the work to the Java analyzer instead of the native analysis method of the same
        // name declared further down.
        return mMusicAnalyzer.getLocalAnalyzeData(filePath, waitUsec, analyzeData, featureData);
    }

    public boolean getMusicFeatureOffsetDataJava(String filePath, String mimeType, ByteBuffer featureData,
            float[] soundLevel, int[] offsetSample, int[] offsetTime) {
        return mMusicAnalyzer.getMusicFeatureOffsetData(filePath, featureData, soundLevel, offsetSample, offsetTime);
    }

    public boolean cancelGetLocalAnalyzeDataJava() {
        // Cancels through the same analyzer that getLocalAnalyzeDataJava and
        // getMusicFeatureOffsetDataJava use.
        return mMusicAnalyzer.cancelGetLocalAnalyzeData();
    }

    /*************************************************************************
     * USBオーディオ異常終了コールバック (setUsbAudioErrorCB で登録し、エンジンから呼ばれる)
     *************************************************************************/
    public void usbAudioFatalErrorCallBack(PMGPlayer player) {
        // Logged at error level before the null check, so the event is recorded even when no
        // player is given.
        Logger.e(LOG_TAG, "usbAudioFatalErrorCallBack");
        // With a null player the callback only logs. Otherwise the player is told through
        // usbAudioFatalError.
        if (null != player) {
            player.usbAudioFatalError();
        }
    }

    /*************************************************************************
     * オーディオ出力
     *************************************************************************/
    public native boolean audioOpen(int samplingRate, int numOfChannels, int modeExtern);
    /**
     * Native audio-output controls. Like every method declared native here, it resolves to the
     * library loaded by the static initializer.
     */
    public native boolean audioClose();
    public native boolean audioPlay();
    public native boolean audioPause();
    public native boolean audioStop();
    public native boolean audioBufferClean();
    public native void setLibraryDirectory(String libraryPath);
    public native boolean getOutputLevelRange(float[] levels);
    public native boolean setOutputLevel(float outputLevel);
    public native boolean setAudioCompress(boolean enable);

    /*************************************************************************
     * 楽曲DB
     *************************************************************************/
    public native boolean createMusicDB(String musicDBPath, int numOfMusic, int[] dbID);
    /**
     * The music-database calls all take the database ID as their first argument.
     */
    public native boolean insertMusicPath(int dbID, int[] musicID, String path, int[] deletedID);
    public native boolean deleteMusic(int dbID, int musicID);
    public native int getNumMusicIDs(int dbID);
    public native boolean getMusicIDList(int dbID, int[] idList);
    public native boolean getMusicID(int dbID, String path, int[] musicID);
    /**
     * Unlike its neighbours, this returns its result as a String instead of reporting success as a
     * boolean.
     */
    public native String getMusicPath(int dbID, int musicID);
    public native boolean setSoundLevel(int dbID, int musicID, float level);
    public native boolean getSoundLevel(int dbID, int musicID, float[] level);
    public native boolean setFeatureData(int dbID, int musicID, ByteBuffer featureData);
    public native boolean getMusicFeatureData(int dbID, int musicID, ByteBuffer featureData, int[] hasFeatureData);
    public native boolean getHasMusicFeatureData(int dbID, int musicID, int[] hasFeatureData);
    public native boolean getBpm(int dbID, int musicID, float[] bpm);
    public native boolean setMusicOffsetData(int dbID, int musicID, float soundLevel, int offsetSample, int offsetTime);
    public native boolean getMusicOffsetData(int dbID, int musicID, float[] soundLevel, int[] offsetSample, int[] offsetTime);
    public native boolean getMusicDataForSmartShuffle(int dbID, int musicID, float[] bpm, short[] speedScore,
            char[] firstKey, short[] firstKeyScore, char[] category);

    /*************************************************************************
     * プレイリスト
     *************************************************************************/
    public native int openPlaylist();
    public native int closePlaylist();
    /**
     * The playlist calls return int status values rather than booleans.
     */
    public native int setPlaylist(int[] ids);
    public native int clearPlaylist();
    public native int getPlaylist(int[] ids);
    public native int getPlaylistSize();
    public native int getPlayIDinPlaylist(int trackNo);

    /*************************************************************************
     * デコーダー
     *************************************************************************/
    public native int decoderOpen(int id, String path, String mimeType);
    /**
     * The native decoder calls take the same arguments as the Java decoder methods above, which
     * let MediaCodecDecoder stand in for them.
     */
    public native boolean decoderClose(int id);
    public native int decoderRead(int id, int toWrite, ByteBuffer toBuf);
    public native int decoderSeek(int id, int seekSamples);
    public native int getPosition(int id);
    public native int getSamples(int id);

    /*************************************************************************
     * プレイヤー
     *************************************************************************/
    public native boolean setDataSource(int id, int media, float volumeCorrect, int offsetSample, int totalSample,
            ByteBuffer musicFeatureData);
    public native boolean initializeDataSource();
    /**
     * Passes the play-range array to native code along with a mode value.
     * PMGPlayerInformation.setPlayRange reads four entries from such an array.
     */
    public native boolean getPlayRange(int id, int[] range, int mode);
    public native boolean isBufferAvailable(int id);
    public native boolean setBuffer(int id, ByteBuffer buf, int num);
    public native boolean processing();
    public native int getCurrentPosition(int id);
    /**
     * Takes no player ID, unlike getCurrentPosition and setTempoScale beside it.
     */
    public native boolean seekTo(int samples);
    public native boolean setTempoScale(int id, float tempo);
    public native boolean setMixStyle(int mixStyle);

    /*************************************************************************
     * フィルタ / タイムアライメント / イコライザ
     *************************************************************************/
    public native boolean filterInit(int filter);
    public native boolean setVocalCancel(boolean isEnable);
    public native boolean setBeatBlasterMode(int mode);
    public native boolean setSoundFieldMode(int mode);
    public native boolean setSoundFieldCustomData(byte[] frontCoef, byte[] frontDelay, byte[] rearCoef, byte[] rearDelay);
    public native boolean setApplauseEffectFileFolderPath(String folderPath);
    public native boolean setApplauseEffectMode(int mode);
    public native boolean setApplauseEffectVolume(float decibel);
    /**
     * The nine delay arguments appear in the same order as the nine fields of TimeAlignmentValue.
     */
    public native boolean setTimeAlignment(int leftCh0, int rightCh0, int leftCh1, int rightCh1, int leftCh2,
            int rightCh2, int leftCh3, int rightCh3, int rearCenter);
    public native boolean getPresetTimeAlignment(int presetId, int seatPosition, int[] presetArray);
    public native int getBandEq(int type, int presetId, float[] infoArray);
    public native int setBandEq(int type, float[] infoArray, int singleBand, float singleGain);
    /**
     * The parameter names in13 and out31 line up with the 13- and 31-band counts in
     * MultiBandEqualizerStatus.EqualizerType. convertEQ31x13 uses the opposite order.
     */
    public native int convertEQ13x31(float[] in13, float[] out31);
    public native int convertEQ31x13(float[] in31, float[] out13);

    /*************************************************************************
     * 楽曲解析 / スマートシャッフル
     *************************************************************************/
    public native int getMusicFeatureDataSize();
    /**
     * Native counterpart of getLocalAnalyzeDataJava, with the same parameters.
     */
    public native boolean getLocalAnalyzeData(String filePath, String mimeType, int waitUsec, ByteBuffer analyzeData,
            ByteBuffer featureData);
    public native boolean cancelGetLocalAnalyzeData();
    public native boolean formatAnalyze(ByteBuffer analyzeData, ByteBuffer featureData);
    public native boolean getMusicFeatureOffsetData(String filePath, String mimeType, ByteBuffer featureData,
            float[] soundLevel, int[] offsetSample, int[] offsetTime);
    /**
     * Takes the total sample count as a long, while the Java decoder methods report totals as int.
     */
    public native boolean setStartAnalyze(long totalSamples);
    public native boolean setTrackStream(int size, ByteBuffer stream);
    public native boolean endTrackStream(int[] sampleOffsetDigestStream);
    public native boolean setTrackDigestStreamLocalAnalyze(ByteBuffer digestStream);
    public native boolean getLocalAnalyzeDataDirect(ByteBuffer analyzeData, ByteBuffer featureData);
    public native boolean getOffsetLevel(ByteBuffer featureData, double[] offsetLevel);
    public native boolean getOffsetSamplePoint(ByteBuffer featureData, int[] offsetSamplePoint);
    public native boolean getOffsetSamples(ByteBuffer featureData, ByteBuffer pcm, double offsetLevel,
            int[] offsetSample, int[] offsetTime, float[] soundLevel);
    public native boolean smartShuffle(long[] idList, float[] bpmList, short[] speedScoreList, short[] firstKeyList,
            short[] firstKeyScoreList, char[] categoryList, int baseIdx, long[] outList, short[] outNum);
    /**
     * Takes the smartShuffle arguments plus album, artist, history and current-time inputs.
     */
    public native boolean smartShuffleDmca(long[] idList, float[] bpmList, short[] speedScoreList,
            short[] firstKeyList, short[] firstKeyScoreList, char[] categoryList, String[] albumList,
            String[] artistList, String[] historyAlbumList, String[] historyArtistList, int[] historyTimeList,
            int currentTime, int baseIdx, long[] outList, short[] outNum);

    /*************************************************************************
     * SingNow
     *************************************************************************/
    public native boolean isSingNowSupported();
    public native int saOpen(String defaultPath);
    public native int saOpenDirect(String voiceDictionaly, String pronounceDictionaly, String libraryLimitFile,
            ByteBuffer voiceLimitKey, ByteBuffer pronounceLimitKey, ByteBuffer libraryLimitKey);
    /**
     * Takes the same parameter list as saOpenDirect.
     */
    public native int saChangeGuideVoice(String voiceDictionaly, String pronounceDictionaly, String libraryLimitFile,
            ByteBuffer voiceLimitKey, ByteBuffer pronounceLimitKey, ByteBuffer libraryLimitKey);
    public native int saClose();
    public native String getTTSVersion();
    public native int singNowUse();
    public native int singNowCancel();
    public native int setGuideBalance(float volume);
    public native float getGuideBalance();
    public native int emphasiseOn();
    public native int emphasiseOff();
    public native int setGuideMode(int channel, int modeNo);
    public native boolean setSAData(int dbID, int musicID, ByteBuffer saData, int size);
    public native boolean getSAData(int dbID, int musicID, ByteBuffer saData, int[] size, int[] hasBuffer);
    public native boolean getHasSAData(int dbID, int musicID, int[] hasSAData);
    public native boolean setSADataOffset(int dbID, int musicID, int offset);
    public native boolean getSADataOffset(int dbID, int musicID, int[] offset);
    public native int getSADataModeNum(int dbID, int musicID);
    public native int calcSADataOffset(ByteBuffer saData, String path, String mimeType);
    public native boolean clearSAData(int id);
    public native int loadSADataBinDirect(ByteBuffer saData, int guideMode, int saOffset, int id);

    /*************************************************************************
     * スペクトラム解析 / サウンド生成
     *************************************************************************/
    public native boolean startPostSpectrumAnalyzer(int sampleCnt, int numBands, boolean overlapMode);
    public native boolean stopPostSpectrumAnalyzer();
    public native boolean getPostSpeAnaData(float[] bands, int[] numData);
    public native boolean generatePinkNoise(byte[] pcmData, int numSamples, float amplitude);
    public native boolean pcmDataToWavFile(byte[] pcmData, String path, int size, int samplingRate,
            int bitsPerSample, int numChannels);
    public native boolean calcFFTfromPCMData(byte[] pcmData, int size, int sampleCnt, int windowType,
            int samplingRate, int bitsPerSample, int numChannels, float[] frequency, float[] amplitude,
            float[] decibel, int[] count);

    /*************************************************************************
     * USBオーディオ / MIDI
     *************************************************************************/
    public native boolean setUsbDevice(int fd, int pid, int vid, String deviceName, byte[] rawDescriptors,
            int rawDescriptorsLength);
    /**
     * The player given here has the same type as the one usbAudioFatalErrorCallBack forwards the
     * error to.
     */
    public native void setUsbAudioErrorCB(PMGPlayer player, String className, String instanceMethod,
            String callbackMethod);
    public native void startUsb();
    public native void stopUsb();
    public native void startMidi();
    public native void stopMidi();
    public native int getMidiMessageSize();
    public native boolean getMidiMessage(byte[] message, int size);
    /**
     * Each MIDI call pairs a byte array with an explicit size instead of using the array's length.
     */
    public native boolean sendMidiMessage(byte[] message, int size);
}
