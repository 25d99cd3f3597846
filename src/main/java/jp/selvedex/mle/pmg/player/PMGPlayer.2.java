package jp.selvedex.mle.pmg.player;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import jp.selvedex.mle.pmg.jni.PMGJni;
import jp.selvedex.mle.pmg.player.data.FilterStatus;
import jp.selvedex.mle.pmg.player.data.MultiBandEqualizerStatus;
import jp.selvedex.mle.pmg.player.data.PMGPlayerInformation;
import jp.selvedex.mle.pmg.player.data.PlayerStatus;
import jp.selvedex.mle.pmg.player.data.SingNowStatus;
import jp.selvedex.mle.pmg.player.data.TimeAlignmentStatus;
import jp.selvedex.mle.pmg.player.utils.Logger;

/**
 * Player engine.
 *
 */
public class PMGPlayer {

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

    public enum ExternalMode {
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

    private enum PlayerType {
        MASTER,
        SLAVE
    }

    private enum TrackChgMode {
        TRACK_UP,
        TRACK_DOWN,
        TRACK_SELECT
    }

    private PMGJni mPMGJni = null;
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
    private int mPlayerIdNext = 1;
    private Thread mPlayThread = null;
    private PMGPlayerPlayThread mPlayThreadRunnable = null;
    private boolean mSendPauseNotification = false;
    private int mDBID = -1;
    private int mCurrentTrackNo = 0;
    private int mSelectedTrackNo = 0;
    private int mErrorMusicID = -1;
    private PlayerStatus.RepeatMode mPlayerRepeatMode = PlayerStatus.RepeatMode.NONE;
    private ArrayList<PMGPlayerListener> mListeners = new ArrayList<PMGPlayerListener>();
    private PlayerStatus mPlayerStatus = new PlayerStatus();
    private FilterStatus mFilterStatus = new FilterStatus();
    private SingNowStatus mSingNowStatus = new SingNowStatus();
    private TimeAlignmentStatus mTimeAlignmentStatus = new TimeAlignmentStatus();
    private MultiBandEqualizerStatus mMultiBandEqualizerStatus = new MultiBandEqualizerStatus();
    private static boolean mDecoderNative = true;
    private int mExternalMode = ExternalMode.EXTERNAL_MODE_OFF.getValue();
    private PMGAOAMidiRcvThread mAccessoryMidiRcvThreadRunnable = null;
    private Thread mAccessoryMidiRcvThread = null;
    private OutputStream mAccessoryMidiOutputStream;
    private InputStream mAccessoryMidiInputStream;

    private class MidiTxDataType {
        /**
         * Holds one queued MIDI transmission: up to 3000 bytes, with delay_factor bytes counted
         * per millisecond of pause after sending.
         */
        public byte[] txData = new byte[3000];
        public int size = 0;
        public int delay_factor = 5;
    };

    private Thread mMidiTxThread = null;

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
                        mMidiTxThread = null;
                    }
                }
        );

        if (null != mMidiTxThread){
            mMidiTxThread.start();
            res = true;
        }
        return res;
    }

    private class PMGAOAMidiRcvThread implements Runnable {
        @Override
        public void run() {
            int length = 0;
            byte[] buffer = new byte[5*1024];
            mAccessoryMidiThreadRunning = true;

            // The loop ends on end of stream (-1), on an IOException, or when
            // mAccessoryMidiThreadRunning is cleared.
            while((length >= 0) && (mAccessoryMidiThreadRunning)) {
                try
                {
                    length = mAccessoryMidiInputStream.read(buffer);
                }
                catch(IOException e)
                {
                    Logger.e("LIBPMG", "midi receive thread error!!");
                    break;
                }
                // end of stream
                if (length < 0) {
                    break;
                }
                // Only the bytes read are copied into a new array, so the 5 KiB buffer can be
                // reused by the next read. A read of 0 bytes passes an empty array.
                byte[]BufWork = new byte[length];
                System.arraycopy(buffer, 0, BufWork, 0, length);

                onReceiveMidiMessage(BufWork, length);
            }
            mAccessoryMidiInputStream = null;
            mAccessoryMidiThreadRunning = false;
        }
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
            float decibel = (float)(20*Math.log10(soundLevel[0]));
            return decibel;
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
            boolean playret = false;
            playret = mPMGJni.audioPlay();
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
            if (mCurrentTrackNo == -1) {
                return ResultCode.FAILED;
            }
            // the next track is kept when the current one is close to its mix point
            if (isMusicDataLoaded(mPlayerIdCurrent) && isMusicDataLoaded(mPlayerIdNext)) {
                int currentPos = mPMGJni.getCurrentPosition(mPlayerIdCurrent);
                // The next track is kept as loaded when the current one is within one second of
                // its mix point, because the switch to it may already be near. The position and
                // mix point are in channel samples, so the 1000 ms margin is converted first.
                if (currentPos + msecToChannelSample(1000) >= mPlayerInfo[mPlayerIdCurrent].getMixPoint()) {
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
                if (trackNo == -1) {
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
            boolean playret = false;
            playret = mPMGJni.audioPause();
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
            return -1;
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
            ret = -1;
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

}
