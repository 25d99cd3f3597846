package jp.selvedex.mle.pmg.player;

import android.media.MediaPlayer;
import java.util.ArrayList;

import jp.selvedex.mle.pmg.jni.PMGJni;
import jp.selvedex.mle.pmg.player.data.FilterStatus;
import jp.selvedex.mle.pmg.player.data.PMGPlayerInformation;
import jp.selvedex.mle.pmg.player.data.PlayRange;
import jp.selvedex.mle.pmg.player.data.PlayerStatus;
import jp.selvedex.mle.pmg.player.utils.Logger;

/**
 * Wraps the native PMGJni engine. Two player slots in mPlayerInfo are addressed by
 * mPlayerIdCurrent and mPlayerIdNext: the current track plays in one slot while the next one is
 * loaded into the other.
 */
public class PMGPlayer {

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
		EXTERNAL_MODE_OFF(0),
		EXTERNAL_MODE_USB_AUDIO_OUT(1),
		EXTERNAL_MODE_USB_AUDIO_INOUT(2);
		private int mValue;
		ExternalMode(int value){
			mValue = value;	
		}
		public int getValue(){
			return mValue;
		}
	}
	
	private enum PlayerType {
		MASTER,
		SLAVE;
	}
	private enum PlayerSwitchType {
		MIX_PLAY(0),
		TRACK_UP(1);
		private int mValue;
		PlayerSwitchType(int value){
			mValue = value;
		}
		public int getValue(){
			return mValue;
		}
	}
	
	
	//native library
	private PMGJni mPMGJni = null;	
	
	//inner use
	private PMGPlayerInformation mPlayerInfo[]  = {null, null};
	/**
	 * Static, so every instance shares it. mPlayerIdNext below is kept per instance.
	 */
	private static int mPlayerIdCurrent 	= 0;
	private int mPlayerIdNext    		= 1;
	private int mPlayedTime				= 0;
	private static boolean mSendPlayStatusNotifycation = true;
	private int mDBID					= -1;
	private int mCurrentTrackNo			= 0;
	private int mErrorMusicID			= -1;
	private PlayerStatus.RepeatMode 	mPlayerRepeatMode	= PlayerStatus.RepeatMode.NONE;
	private boolean mIsAnalyzing		= false;
	private Thread mAnalyzeThread		= null;
	private AnalyzeThread mAnalyzeThreadRunnable = null;
	private boolean mIsSmartShuffling	= false;
	private SmartShuffleThread mSmartShuffleThread = null;
	private PlayerStatus mPlayerStatus	= new PlayerStatus();
	private FilterStatus	mFilterStatus 	= new FilterStatus();
	private int mExternalMode 			= ExternalMode.EXTERNAL_MODE_OFF.getValue();

	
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
			return -1;
		}	
		if(null == path){
			return -1;
		}

		int[] musicID = new int[1];
		
		if (true == mPMGJni.getMusicID(mDBID, path, musicID)) {
			ret = musicID[0];
		} else {
			ret = -1;
		}
		
		return ret;
	}
	
	public String getMusicPath(int ID){
		
		if(!isPlayerReady()){
			return null;
		}
		String musicPath = mPMGJni.getMusicPath(mDBID, ID);
		
		return musicPath;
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
		if (mPMGJni.setPlaylist(ids) == 700) {

			if(0 == prevSize && !isPlaying()){
				//load music to master
				if(mCurrentTrackNo == -1){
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
		
		if(mPMGJni.clearPlaylist() == 700){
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
		if (res == 700) {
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
		// Returns 0 when the player is not ready and -1 when trackNo is larger than the playlist
		// size.
		if(size < trackNo){
			return -1;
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
			// the new style. The early failure paths turn them back on.
			mSendPlayStatusNotifycation = false;
		}
		
		// Playback must have ended before the native mix style can change.
		boolean res = waitPlayEnd();
		if(false == res) {
			mSendPlayStatusNotifycation = true;
			return ResultCode.FAILED;
		}
		
		res = mPMGJni.setMixStyle(mixStyle.getValue());
		if (false == res) {
			Logger.e("LIBPMG", "setMixStyle failed");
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
				mSendPlayStatusNotifycation = true;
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
			if(currentPos + msecToChannelSample(1000) >= mPlayerInfo[mPlayerIdCurrent].getMixPoint()){
				return ResultCode.SUCCESS;
			}
		}
		
		int newTrackNo = getNextTrackNo(mCurrentTrackNo, repeatMode, false);
		
		boolean changeNext = false;
		if(isMusicDataLoaded(mPlayerIdNext)){
			// -1 means there is no next track, so a next track already loaded is unloaded.
			if(mPlayerInfo[mPlayerIdNext].getTrackNo() != newTrackNo || newTrackNo == -1){
				changeNext = true;
			}
		}else{
			if(newTrackNo != -1){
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
			if(newTrackNo != -1){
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
			return -1;
		}
		if(false == isMusicDataLoaded(mPlayerIdCurrent)){
			return -1;
		}
		
		return mPlayerInfo[mPlayerIdCurrent].getMusicID();
	}
	
	public int getCurrentTrackNo(){
		
		return mCurrentTrackNo;
	}

	public int getCurrentPosition(){

		int pos = 0;
		if(!isPlayerReady()){
			return 0;
		}
		if(!isMusicDataLoaded(mPlayerIdCurrent)){
			return 0;
		}
		
		int samples = mPMGJni.getCurrentPosition(mPlayerIdCurrent);
		pos = channelSampleToMsec(samples);
		return pos;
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
		if(baseMusicId != -1){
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

}
