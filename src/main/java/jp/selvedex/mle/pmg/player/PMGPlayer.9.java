package jp.selvedex.mle.pmg.player;

import android.os.Message;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

import jp.selvedex.mle.pmg.jni.PMGJni;
import jp.selvedex.mle.pmg.player.data.PMGPlayerInformation;
import jp.selvedex.mle.pmg.player.data.PlayerStatus;
import jp.selvedex.mle.pmg.player.utils.Logger;

public class PMGPlayer {

    /**
     * PMGライブラリ戻り値
     */
    public enum ResultCode {
        SUCCESS,                        ///< 成功
        FAILED,                         ///< 失敗
        BUSY,                           ///< 処理中のため実行不可
        BEING_ANALYZED,                 ///< 解析中のためDB更新不可
        NOT_SUPPORTED,                  ///< サポート外
        NOT_AVAILABLE_IN_THIS_MODE,     ///< 現在の状態では使用不可
        FAILED_LOAD_MUSIC               ///< 楽曲読み込みに失敗
    };

    /**
     * モジュール内クラス分類用
     */
    private static class jniLock {
        /**
         * デコーダーロック用ロックオブジェクト
         */
        static Object[] mDecoderLock = {new Object(), new Object()};
        /**
         * PMGPlayer用ロックオブジェクト
         */
        static Object mPlayerLock = new Object();
    }

    private PMGJni mPMGJni = null;                                      ///< PMG楽曲解析ライブラリ
    private PMGPlayerInformation[] mPlayerInfo = {null, null};          ///< プレイヤー情報
    private static int mPlayerIdCurrent = 0;                            ///< 現在のプレイヤーID
    private int mPlayedTime = 0;                                        ///< 再生位置（msec）
    private int mPlayRangeTime = 0;                                     ///< 再生範囲の再生時間（msec）
    private int mSamplingRate = 44100;                                  ///< サンプリングレート
    private int mChannels = 2;                                          ///< チャンネル数
    private int mDBID = -1;                                             ///< 前回RegisterMusicDatabase()に指定されたDBID
    private static boolean mDecoderNative = true;                       ///< ネイティブデコーダー使用フラグ
    private boolean mUsbConnected = false;                              ///< USB接続状態フラグ
    private PMGPlayerHandler mHandler = null;                           ///< Handlerオブジェクト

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
     * @param Path      path of audio file
     * @param mimetype  mimetype of audio file
     * @return          0   success
     *                  <0  failure
     */
    private int decoderOpenProxy(int id, String Path, String mimetype) {
        int ret = 0;
        if(mDecoderNative == true) {
            synchronized(jniLock.mDecoderLock[id]) {
                ret = mPMGJni.decoderOpen(id, Path, mimetype);
            }
        } else {
            ret = mPMGJni.decoderOpenJava(id, Path, mimetype);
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
                android.os.Process.setThreadPriority(1);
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
                    analyzeData = allocateByteBuffer(38005);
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
        private synchronized void setIsProcessing(boolean ProcessingActive) {
            mIsProcessing = ProcessingActive;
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
        int timmingOffset = 780;
        int ampOffset = 2052;
        inData.order(ByteOrder.LITTLE_ENDIAN);
        // Check that the data size is correct
        // Check that the size described in analyzeData matches the actual data size
        int position;
        position = inData.getInt(0);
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

    private class AnalyzeCompleteInfo{
        private int mMusicID;                               ///< Music ID
        private boolean mAnalyzeResult;                     ///< Analysis result
        private ByteBuffer mAnalyzeData;                    ///< Analysis data

        public AnalyzeCompleteInfo(int musicID, ByteBuffer analyzeData, boolean result){
            mMusicID = musicID;
            mAnalyzeResult = result;
            mAnalyzeData = analyzeData;
        }

        public int getMusicID(){
            return mMusicID;
        }

        public boolean getAnalyzeResult(){
            return  mAnalyzeResult;
        }

        public ByteBuffer getAnalyzeData(){
            return  mAnalyzeData;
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
            short firformatKeyScoreList[] = new short[listSize];
            char categoryList[] = new char[listSize];

            // Setup
            for (int i = 0; i < listSize; i++) {
                int idx = shuffleList.get(i);
                idList[i] = idx;
                int musicID = mMusicList.get(idx);

                float bpfValue[] = {60.0F};
                short speedScore[] = new short[1];
                char firstKey[] = new char[1];
                short firstKeyScore[] = new short[1];
                char category[] = {'\u0001'};

                boolean ret = mPMGJni.getMusicDataForSmartShuffle(mDBID, musicID, bpfValue,
                        speedScore, firstKey, firstKeyScore, category);
                if (false == ret && false == mIsDmcaMode) {
                    shuffledList = createShuffledList(shuffleList, excludeList);
                    smartShuffleThreadComplete(false, shuffledList);
                    return;
                }
                bpmList[i] = bpfValue[0];
                speedScoreList[i] = speedScore[0];
                firstKeyList[i] = (short) firstKey[0];
                firformatKeyScoreList[i] = firstKeyScore[0];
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
                        firformatKeyScoreList, categoryList, albumList,
                        artistList, historyAlbumList, historyArtistList,
                        historyTimeList, mCurrentTime, mBaseIdx,
                        outList, outNum);
            } else {
                ret = mPMGJni.smartShuffle(idList, bpmList, speedScoreList, firstKeyList,
                        firformatKeyScoreList, categoryList, mBaseIdx, outList, outNum);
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
            firformatKeyScoreList = null;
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
            if (mBaseID != -1) {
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
     * Reception of shuffle result
     */
    private class SmartShuffleCompleteInfo {
        private boolean mShuffleResult = false;         ///< Shuffle result
        private ArrayList<Integer> mMusicList = null;   ///< Shuffled list

        public SmartShuffleCompleteInfo(boolean result, ArrayList<Integer> list) {
            mShuffleResult = result;
            mMusicList = list;
        }

        /**
         * Get shuffle result
         */
        public boolean getShuffleResult() {
            return mShuffleResult;
        }

        /**
         * Get shuffled list
         */
        public ArrayList<Integer> getMusicList() {
            return mMusicList;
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
