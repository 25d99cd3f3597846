/*
 * Stand-in for the native engine library "PMG" (outside code that can't be had): a Robolectric
 * shadow of PMGJni, named in src/test/resources/robolectric.properties. Its static initializer
 * loads no library and each native method goes to the stand-in's parts below; PMGJni's own Java
 * members run for real. See README.md.
 */
package jp.selvedex.mle.pmg.standin;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import jp.selvedex.mle.pmg.jni.PMGJni;
import jp.selvedex.mle.pmg.player.PMGPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The native engine: the native methods of PMGJni, played by the stand-in's parts. */
@Implements(PMGJni.class)
public class ShadowPMGJni {
    private static final int PLAYLIST_NO_ERR = 700;
    private static final int PLAYLIST_ERR = 701;

    private final StandInMusicDB mMusicDB = new StandInMusicDB();
    private final StandInDecks mDecks = new StandInDecks();
    private final StandInEffects mEffects = new StandInEffects();
    private final StandInAnalysis mAnalysis = new StandInAnalysis(mDecks);
    private final StandInSingNow mSingNow = new StandInSingNow();
    private final StandInUsb mUsb = new StandInUsb();
    private final List<Integer> mPlaylist = new ArrayList<>();
    private boolean mPlaylistOpened = false;

    @Implementation
    protected static void __staticInitializer__() {
        // the engine library "PMG" is not loaded: this stand-in plays it
    }

    // ---------------------------------------------------------------- for tests

    /** The USB device is unplugged: the engine raises its fatal-error callback. */
    public void unplugUsbDevice() throws ReflectiveOperationException {
        mUsb.unplug();
    }

    /** The SA data that loadSADataBinDirect handed to a deck, or null. */
    public byte[] loadedSAData(int deck) {
        StandInSingNow.Loaded loaded = mSingNow.loaded(deck);
        return (null == loaded) ? null : loaded.data;
    }

    /** The guide mode and the SA offset that came with a deck's SA data. */
    public int[] loadedSAGuideModeAndOffset(int deck) {
        StandInSingNow.Loaded loaded = mSingNow.loaded(deck);
        return (null == loaded) ? null : new int[] {loaded.guideMode, loaded.offset};
    }

    // ---------------------------------------------------------------- audio device

    @Implementation
    protected boolean audioOpen(int samplingRate, int numOfChannels, int modeExtern) {
        return modeExtern >= 0 && modeExtern <= 2 && mDecks.open(samplingRate, numOfChannels);
    }

    @Implementation
    protected boolean audioClose() {
        return mDecks.close();
    }

    @Implementation
    protected boolean audioPlay() {
        return mDecks.play();
    }

    @Implementation
    protected boolean audioPause() {
        return mDecks.pause();
    }

    @Implementation
    protected boolean audioStop() {
        return mDecks.stop();
    }

    @Implementation
    protected boolean audioBufferClean() {
        return mDecks.bufferClean();
    }

    @Implementation
    protected void setLibraryDirectory(String libraryPath) {
        // the stand-in loads nothing from the library folder
    }

    @Implementation
    protected boolean getOutputLevelRange(float[] levels) {
        return StandInEffects.outputLevelRange(levels);
    }

    @Implementation
    protected boolean setOutputLevel(float outputLevel) {
        return mEffects.setOutputLevel(outputLevel);
    }

    @Implementation
    protected boolean setAudioCompress(boolean enable) {
        return mEffects.setAudioCompress(enable);
    }

    // ---------------------------------------------------------------- music DB

    @Implementation
    protected boolean createMusicDB(String musicDBPath, int numOfMusic, int[] dbID) {
        int id = mMusicDB.create(musicDBPath, numOfMusic);
        if (id < 0) {
            return false;
        }
        dbID[0] = id;
        return true;
    }

    @Implementation
    protected boolean insertMusicPath(int dbID, int[] musicID, String path, int[] deletedID) {
        int[] result = mMusicDB.insert(dbID, path);
        if (null == result) {
            return false;
        }
        musicID[0] = result[0];
        deletedID[0] = result[1];
        return true;
    }

    @Implementation
    protected boolean deleteMusic(int dbID, int musicID) {
        return mMusicDB.delete(dbID, musicID);
    }

    @Implementation
    protected int getNumMusicIDs(int dbID) {
        return mMusicDB.ids(dbID).size();
    }

    @Implementation
    protected boolean getMusicIDList(int dbID, int[] idList) {
        List<Integer> ids = mMusicDB.ids(dbID);
        if (null == idList || idList.length < ids.size()) {
            return false;
        }
        for (int i = 0; i < ids.size(); i++) {
            idList[i] = ids.get(i);
        }
        return true;
    }

    @Implementation
    protected boolean getMusicID(int dbID, String path, int[] musicID) {
        int id = mMusicDB.idOf(dbID, path);
        if (id < 0) {
            return false;
        }
        musicID[0] = id;
        return true;
    }

    @Implementation
    protected String getMusicPath(int dbID, int musicID) {
        StandInMusicDB.Entry entry = mMusicDB.get(dbID, musicID);
        return (null == entry) ? null : entry.path;
    }

    @Implementation
    protected boolean setSoundLevel(int dbID, int musicID, float level) {
        return level > 0 && mMusicDB.update(dbID, musicID, e -> e.soundLevel = level);
    }

    @Implementation
    protected boolean getSoundLevel(int dbID, int musicID, float[] level) {
        StandInMusicDB.Entry entry = mMusicDB.get(dbID, musicID);
        if (null == entry) {
            return false;
        }
        level[0] = entry.soundLevel;
        return true;
    }

    @Implementation
    protected boolean setFeatureData(int dbID, int musicID, ByteBuffer featureData) {
        ByteBuffer feature = StandInAnalysis.feature(featureData);
        return null != feature && mMusicDB.update(dbID, musicID, e -> e.featureData = feature.array().clone());
    }

    @Implementation
    protected boolean getMusicFeatureData(int dbID, int musicID, ByteBuffer featureData, int[] hasFeatureData) {
        StandInMusicDB.Entry entry = mMusicDB.get(dbID, musicID);
        if (null == entry) {
            return false;
        }
        hasFeatureData[0] = (null == entry.featureData) ? 0 : 1;
        if (null != entry.featureData && null != featureData && featureData.capacity() >= entry.featureData.length) {
            featureData.duplicate().clear().put(entry.featureData);
        }
        return true;
    }

    @Implementation
    protected boolean getHasMusicFeatureData(int dbID, int musicID, int[] hasFeatureData) {
        StandInMusicDB.Entry entry = mMusicDB.get(dbID, musicID);
        if (null == entry) {
            return false;
        }
        hasFeatureData[0] = (null == entry.featureData) ? 0 : 1;
        return true;
    }

    @Implementation
    protected boolean getBpm(int dbID, int musicID, float[] bpm) {
        StandInMusicDB.Entry entry = mMusicDB.get(dbID, musicID);
        ByteBuffer feature = (null == entry) ? null : StandInAnalysis.feature(entry.featureData);
        if (null == feature) {
            return false;
        }
        bpm[0] = StandInAnalysis.tempo(feature);
        return true;
    }

    @Implementation
    protected boolean setMusicOffsetData(int dbID, int musicID, float soundLevel, int offsetSample, int offsetTime) {
        return mMusicDB.update(dbID, musicID, e -> {
            e.offsetLevel = soundLevel;
            e.offsetSample = offsetSample;
            e.offsetTime = offsetTime;
        });
    }

    @Implementation
    protected boolean getMusicOffsetData(int dbID, int musicID, float[] soundLevel, int[] offsetSample, int[] offsetTime) {
        StandInMusicDB.Entry entry = mMusicDB.get(dbID, musicID);
        if (null == entry) {
            return false;
        }
        soundLevel[0] = entry.offsetLevel;
        offsetSample[0] = entry.offsetSample;
        offsetTime[0] = entry.offsetTime;
        return true;
    }

    @Implementation
    protected boolean getMusicDataForSmartShuffle(int dbID, int musicID, float[] bpm, short[] speedScore,
            char[] firstKey, short[] firstKeyScore, char[] category) {
        return getBpm(dbID, musicID, bpm);
    }

    // ---------------------------------------------------------------- playlist

    @Implementation
    protected synchronized int openPlaylist() {
        mPlaylist.clear();
        mPlaylistOpened = true;
        return PLAYLIST_NO_ERR;
    }

    @Implementation
    protected synchronized int closePlaylist() {
        mPlaylist.clear();
        mPlaylistOpened = false;
        return PLAYLIST_NO_ERR;
    }

    @Implementation
    protected synchronized int setPlaylist(int[] ids) {
        if (!mPlaylistOpened || null == ids) {
            return PLAYLIST_ERR;
        }
        for (int id : ids) {
            mPlaylist.add(id);
        }
        return PLAYLIST_NO_ERR;
    }

    @Implementation
    protected synchronized int clearPlaylist() {
        if (!mPlaylistOpened) {
            return PLAYLIST_ERR;
        }
        mPlaylist.clear();
        return PLAYLIST_NO_ERR;
    }

    @Implementation
    protected synchronized int getPlaylist(int[] ids) {
        if (!mPlaylistOpened || null == ids || ids.length < mPlaylist.size()) {
            return PLAYLIST_ERR;
        }
        for (int i = 0; i < mPlaylist.size(); i++) {
            ids[i] = mPlaylist.get(i);
        }
        return PLAYLIST_NO_ERR;
    }

    @Implementation
    protected synchronized int getPlaylistSize() {
        return mPlaylist.size();
    }

    @Implementation
    protected synchronized int getPlayIDinPlaylist(int trackNo) {
        return (trackNo >= 0 && trackNo < mPlaylist.size()) ? mPlaylist.get(trackNo) : -1;
    }

    // ---------------------------------------------------------------- decoders and decks

    @Implementation
    protected int decoderOpen(int id, String path, String mimeType) {
        return mDecks.decoderOpen(id, path);
    }

    @Implementation
    protected boolean decoderClose(int id) {
        return mDecks.decoderClose(id);
    }

    @Implementation
    protected int decoderRead(int id, int toWrite, ByteBuffer toBuf) {
        return mDecks.decoderRead(id, toWrite, toBuf);
    }

    @Implementation
    protected int decoderSeek(int id, int seekSamples) {
        return mDecks.decoderSeek(id, seekSamples);
    }

    @Implementation
    protected boolean setDataSource(int id, int media, float volumeCorrect, int offsetSample, int totalSample,
            ByteBuffer musicFeatureData) {
        return mDecks.setDataSource(id, offsetSample, totalSample);
    }

    @Implementation
    protected boolean initializeDataSource() {
        return mDecks.initializeDataSource();
    }

    @Implementation
    protected boolean getPlayRange(int id, int[] range, int mode) {
        return mDecks.getPlayRange(id, range);
    }

    @Implementation
    protected boolean isBufferAvailable(int id) {
        return mDecks.isBufferAvailable(id);
    }

    @Implementation
    protected boolean setBuffer(int id, ByteBuffer buf, int num) {
        return mDecks.setBuffer(id, buf, num);
    }

    @Implementation
    protected boolean processing() {
        return mDecks.processing();
    }

    @Implementation
    protected int getCurrentPosition(int id) {
        return mDecks.getCurrentPosition(id);
    }

    @Implementation
    protected boolean seekTo(int samples) {
        return mDecks.seekTo(samples);
    }

    @Implementation
    protected boolean setTempoScale(int id, float tempo) {
        return mDecks.setTempoScale(id, tempo);
    }

    @Implementation
    protected boolean setMixStyle(int mixStyle) {
        return mDecks.setMixStyle(mixStyle);
    }

    // ---------------------------------------------------------------- effects

    @Implementation
    protected boolean filterInit(int filter) {
        return mEffects.filterInit(filter);
    }

    @Implementation
    protected boolean setVocalCancel(boolean isEnable) {
        return mEffects.setVocalCancel(isEnable);
    }

    @Implementation
    protected boolean setBeatBlasterMode(int mode) {
        return mEffects.setBeatBlasterMode(mode);
    }

    @Implementation
    protected boolean setSoundFieldMode(int mode) {
        return mEffects.setSoundFieldMode(mode);
    }

    @Implementation
    protected boolean setSoundFieldCustomData(byte[] frontCoef, byte[] frontDelay, byte[] rearCoef, byte[] rearDelay) {
        return mEffects.setSoundFieldCustomData(frontCoef, frontDelay, rearCoef, rearDelay);
    }

    @Implementation
    protected boolean setApplauseEffectFileFolderPath(String folderPath) {
        return mEffects.setApplauseFolder(folderPath);
    }

    @Implementation
    protected boolean setApplauseEffectMode(int mode) {
        return mEffects.setApplauseMode(mode);
    }

    @Implementation
    protected boolean setApplauseEffectVolume(float decibel) {
        return mEffects.setApplauseVolume(decibel);
    }

    @Implementation
    protected boolean setTimeAlignment(int leftCh0, int rightCh0, int leftCh1, int rightCh1, int leftCh2,
            int rightCh2, int leftCh3, int rightCh3, int rearCenter) {
        return mEffects.setTimeAlignment(new int[] {leftCh0, rightCh0, leftCh1, rightCh1, leftCh2, rightCh2,
            leftCh3, rightCh3, rearCenter});
    }

    @Implementation
    protected boolean getPresetTimeAlignment(int presetId, int seatPosition, int[] presetArray) {
        return StandInEffects.presetTimeAlignment(presetId, seatPosition, presetArray);
    }

    @Implementation
    protected int getBandEq(int type, int presetId, float[] infoArray) {
        return StandInEffects.presetBandEq(type, presetId, infoArray);
    }

    @Implementation
    protected int setBandEq(int type, float[] infoArray, int singleBand, float singleGain) {
        return mEffects.setBandEq(type, infoArray, singleBand, singleGain);
    }

    @Implementation
    protected int convertEQ13x31(float[] in13, float[] out31) {
        return StandInEffects.convert13x31(in13, out31);
    }

    @Implementation
    protected int convertEQ31x13(float[] in31, float[] out13) {
        return StandInEffects.convert31x13(in31, out13);
    }

    // ---------------------------------------------------------------- analysis and smart shuffle

    @Implementation
    protected int getMusicFeatureDataSize() {
        return StandInAnalysis.FEATURE_DATA_SIZE;
    }

    @Implementation
    protected boolean getLocalAnalyzeData(String filePath, String mimeType, int waitUsec, ByteBuffer analyzeData,
            ByteBuffer featureData) {
        return mAnalysis.analyzeFile(filePath, waitUsec, analyzeData, featureData);
    }

    @Implementation
    protected boolean cancelGetLocalAnalyzeData() {
        return mAnalysis.cancel();
    }

    @Implementation
    protected boolean formatAnalyze(ByteBuffer analyzeData, ByteBuffer featureData) {
        return StandInAnalysis.format(analyzeData, featureData);
    }

    @Implementation
    protected boolean getMusicFeatureOffsetData(String filePath, String mimeType, ByteBuffer featureData,
            float[] soundLevel, int[] offsetSample, int[] offsetTime) {
        return mAnalysis.fileOffsets(filePath, featureData, soundLevel, offsetSample, offsetTime);
    }

    @Implementation
    protected boolean setStartAnalyze(long totalSamples) {
        return mAnalysis.startStream(totalSamples);
    }

    @Implementation
    protected boolean setTrackStream(int size, ByteBuffer stream) {
        return mAnalysis.addStream(size, stream);
    }

    @Implementation
    protected boolean endTrackStream(int[] sampleOffsetDigestStream) {
        return mAnalysis.endStream(sampleOffsetDigestStream);
    }

    @Implementation
    protected boolean setTrackDigestStreamLocalAnalyze(ByteBuffer digestStream) {
        return mAnalysis.setDigest(digestStream);
    }

    @Implementation
    protected boolean getLocalAnalyzeDataDirect(ByteBuffer analyzeData, ByteBuffer featureData) {
        return mAnalysis.getStreamResult(analyzeData, featureData);
    }

    @Implementation
    protected boolean getOffsetLevel(ByteBuffer featureData, double[] offsetLevel) {
        ByteBuffer feature = StandInAnalysis.feature(featureData);
        if (null == feature) {
            return false;
        }
        offsetLevel[0] = StandInAnalysis.level(feature);
        return true;
    }

    @Implementation
    protected boolean getOffsetSamplePoint(ByteBuffer featureData, int[] offsetSamplePoint) {
        ByteBuffer feature = StandInAnalysis.feature(featureData);
        if (null == feature) {
            return false;
        }
        offsetSamplePoint[0] = StandInAnalysis.offsetSamplePoint(feature);
        return true;
    }

    @Implementation
    protected boolean getOffsetSamples(ByteBuffer featureData, ByteBuffer pcm, double offsetLevel,
            int[] offsetSample, int[] offsetTime, float[] soundLevel) {
        return mAnalysis.pcmOffsets(featureData, pcm, offsetLevel, offsetSample, offsetTime, soundLevel);
    }

    @Implementation
    protected boolean smartShuffle(long[] idList, float[] bpmList, short[] speedScoreList, short[] firstKeyList,
            short[] firstKeyScoreList, char[] categoryList, int baseIdx, long[] outList, short[] outNum) {
        return StandInAnalysis.smartShuffle(idList, bpmList, baseIdx, outList, outNum);
    }

    // ---------------------------------------------------------------- SingNow

    @Implementation
    protected boolean isSingNowSupported() {
        return true;
    }

    @Implementation
    protected int saOpen(String defaultPath) {
        return mSingNow.open(defaultPath);
    }

    @Implementation
    protected int saOpenDirect(String voiceDictionaly, String pronounceDictionaly, String libraryLimitFile,
            ByteBuffer voiceLimitKey, ByteBuffer pronounceLimitKey, ByteBuffer libraryLimitKey) {
        return StandInSingNow.SA_LICENCE_REFUSED;
    }

    @Implementation
    protected int saChangeGuideVoice(String voiceDictionaly, String pronounceDictionaly, String libraryLimitFile,
            ByteBuffer voiceLimitKey, ByteBuffer pronounceLimitKey, ByteBuffer libraryLimitKey) {
        return StandInSingNow.SA_LICENCE_REFUSED;
    }

    @Implementation
    protected int saClose() {
        return mSingNow.close();
    }

    @Implementation
    protected String getTTSVersion() {
        return StandInSingNow.TTS_VERSION;
    }

    @Implementation
    protected int singNowUse() {
        return mSingNow.use(true);
    }

    @Implementation
    protected int singNowCancel() {
        return mSingNow.use(false);
    }

    @Implementation
    protected int setGuideBalance(float volume) {
        return mSingNow.setGuideBalance(volume);
    }

    @Implementation
    protected float getGuideBalance() {
        return mSingNow.getGuideBalance();
    }

    @Implementation
    protected int emphasiseOn() {
        return mSingNow.emphasise(true);
    }

    @Implementation
    protected int emphasiseOff() {
        return mSingNow.emphasise(false);
    }

    @Implementation
    protected int setGuideMode(int channel, int modeNo) {
        return mSingNow.setGuideMode(channel, modeNo);
    }

    @Implementation
    protected boolean setSAData(int dbID, int musicID, ByteBuffer saData, int size) {
        byte[] data = StandInSingNow.read(saData, size);
        return StandInSingNow.modeNum(data) >= 0 && mMusicDB.update(dbID, musicID, e -> e.saData = data);
    }

    @Implementation
    protected boolean getSAData(int dbID, int musicID, ByteBuffer saData, int[] size, int[] hasBuffer) {
        StandInMusicDB.Entry entry = mMusicDB.get(dbID, musicID);
        if (null == entry || null == entry.saData || null == saData || saData.capacity() < entry.saData.length) {
            return false;
        }
        saData.duplicate().clear().put(entry.saData);
        size[0] = entry.saData.length;
        hasBuffer[0] = 1;
        return true;
    }

    @Implementation
    protected boolean getHasSAData(int dbID, int musicID, int[] hasSAData) {
        StandInMusicDB.Entry entry = mMusicDB.get(dbID, musicID);
        if (null == entry) {
            return false;
        }
        hasSAData[0] = (null == entry.saData) ? 0 : 1;
        return true;
    }

    @Implementation
    protected boolean setSADataOffset(int dbID, int musicID, int offset) {
        return mMusicDB.update(dbID, musicID, e -> e.saOffset = offset);
    }

    @Implementation
    protected boolean getSADataOffset(int dbID, int musicID, int[] offset) {
        StandInMusicDB.Entry entry = mMusicDB.get(dbID, musicID);
        if (null == entry) {
            return false;
        }
        offset[0] = entry.saOffset;
        return true;
    }

    @Implementation
    protected int getSADataModeNum(int dbID, int musicID) {
        StandInMusicDB.Entry entry = mMusicDB.get(dbID, musicID);
        return (null == entry) ? 0 : Math.max(0, StandInSingNow.modeNum(entry.saData));
    }

    @Implementation
    protected int calcSADataOffset(ByteBuffer saData, String path, String mimeType) {
        return StandInSingNow.calcOffset(saData, path);
    }

    @Implementation
    protected boolean clearSAData(int id) {
        return mSingNow.clear(id);
    }

    @Implementation
    protected int loadSADataBinDirect(ByteBuffer saData, int guideMode, int saOffset, int id) {
        return mSingNow.load(saData, guideMode, saOffset, id);
    }

    // ---------------------------------------------------------------- spectrum and sound

    @Implementation
    protected boolean startPostSpectrumAnalyzer(int sampleCnt, int numBands, boolean overlapMode) {
        return mDecks.startPostSpectrum(sampleCnt, numBands, overlapMode);
    }

    @Implementation
    protected boolean stopPostSpectrumAnalyzer() {
        return mDecks.stopPostSpectrum();
    }

    @Implementation
    protected boolean getPostSpeAnaData(float[] bands, int[] numData) {
        return mDecks.getPostSpectrum(bands, numData);
    }

    @Implementation
    protected boolean generatePinkNoise(byte[] pcmData, int numSamples, float amplitude) {
        return StandInSound.pinkNoise(pcmData, numSamples, amplitude);
    }

    @Implementation
    protected boolean pcmDataToWavFile(byte[] pcmData, String path, int size, int samplingRate, int bitsPerSample,
            int numChannels) {
        return StandInSound.writeWav(pcmData, path, size, samplingRate, bitsPerSample, numChannels);
    }

    /** The FFT of the first sampleCnt frames (mixed to mono): frequency, amplitude and dB of bins 0..sampleCnt/2. */
    @Implementation
    protected boolean calcFFTfromPCMData(byte[] pcmData, int size, int sampleCnt, int windowType, int samplingRate,
            int bitsPerSample, int numChannels, float[] frequency, float[] amplitude, float[] decibel, int[] count) {
        double[] window = StandInSound.isPowerOfTwo(sampleCnt) ? StandInSound.window(windowType, sampleCnt) : null;
        if (null == window || null == pcmData || bitsPerSample != 16 || numChannels <= 0 || samplingRate <= 0
                || size > pcmData.length || size < sampleCnt * numChannels * 2 || frequency.length <= sampleCnt / 2
                || amplitude.length <= sampleCnt / 2 || decibel.length <= sampleCnt / 2) {
            return false;
        }
        double[] samples = new double[sampleCnt];
        for (int f = 0; f < sampleCnt; f++) {
            double sum = 0;
            for (int c = 0; c < numChannels; c++) {
                int i = 2 * (f * numChannels + c);
                sum += (short) ((pcmData[i] & 0xff) | (pcmData[i + 1] << 8)) / 32768.0;
            }
            samples[f] = sum / numChannels;
        }
        double[] amp = StandInSound.spectrum(samples, window);
        for (int k = 0; k < amp.length; k++) {
            frequency[k] = (float) ((double) k * samplingRate / sampleCnt);
            amplitude[k] = (float) amp[k];
            decibel[k] = (float) StandInSound.toDecibel(amp[k]);
        }
        count[0] = amp.length;
        return true;
    }

    // ---------------------------------------------------------------- USB audio and MIDI

    @Implementation
    protected boolean setUsbDevice(int fd, int pid, int vid, String deviceName, byte[] rawDescriptors,
            int rawDescriptorsLength) {
        return mUsb.setDevice(fd, rawDescriptors, rawDescriptorsLength);
    }

    @Implementation
    protected void setUsbAudioErrorCB(PMGPlayer player, String className, String instanceMethod, String callbackMethod) {
        mUsb.setErrorCallback(player, className, instanceMethod, callbackMethod);
    }

    @Implementation
    protected void startUsb() {
        // the device runs from setUsbDevice on
    }

    @Implementation
    protected void stopUsb() {
        mUsb.stopUsb();
    }

    @Implementation
    protected void startMidi() {
        mUsb.startMidi();
    }

    @Implementation
    protected void stopMidi() {
        mUsb.stopMidi();
    }

    @Implementation
    protected int getMidiMessageSize() {
        return mUsb.receivedSize();
    }

    @Implementation
    protected boolean getMidiMessage(byte[] message, int size) {
        return mUsb.receive(message, size);
    }

    @Implementation
    protected boolean sendMidiMessage(byte[] message, int size) {
        return mUsb.send(message, size);
    }
}
