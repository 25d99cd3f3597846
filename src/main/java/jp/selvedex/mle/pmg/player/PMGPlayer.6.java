package jp.selvedex.mle.pmg.player;

import java.nio.ByteBuffer;

import jp.selvedex.mle.pmg.jni.PMGJni;
import jp.selvedex.mle.pmg.player.data.MultiBandEqualizerStatus;
import jp.selvedex.mle.pmg.player.data.PMGPlayerInformation;
import jp.selvedex.mle.pmg.player.data.PlayerStatus;
import jp.selvedex.mle.pmg.player.data.SingNowStatus;
import jp.selvedex.mle.pmg.player.data.TimeAlignmentValue;
import jp.selvedex.mle.pmg.player.utils.Logger;

public class PMGPlayer {

	public enum ResultCode {
		SUCCESS,
		FAILED,
		BUSY,
		BEING_ANALYZED,
		NOT_SUPPORTED,
		NOT_AVAILABLE_IN_THIS_MODE,
		FAILED_LOAD_MUSIC
	};

	private enum PlayerType {
		MASTER,
		SLAVE
	};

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

	// Local variables
	private PMGJni mPMGJni = null;
	/** player infomation */
	private PMGPlayerInformation[] mPlayerInfo = {null, null};
	/** current player id */
	private static int mPlayerIdCurrent = 0;
	private int mPlayerIdNext = 1;
	/** the length of time played successfully*/
	private int mPlayedTime = 0;
	/** "PlayStatusChanged" notification of play status setting enabled/disabled flag*/
	private static boolean mSendPlayStatusNotifycation = true;
	private static boolean mMusicFeatureSetting = false;
	/** Music feature data size */
	private int mFeatureDataSize = 0;
	/** library ID */
	private int mDBID = -1;
	/** Current track No. */
	private int mCurrentTrackNo = 0;
	/** Next track No. of Track Change */
	private int mChangedTrackNo = -1;
	/** Not loaded music ID */
	private int mErrorMusicID = -1;

	/** repeat mode */
	private PlayerStatus.RepeatMode mPlayerRepeatMode = PlayerStatus.RepeatMode.NONE;
	/** player status instance */
	private PlayerStatus mPlayerStatus = new PlayerStatus();
	/** sing now status instance */
	private SingNowStatus mSingNowStatus = new SingNowStatus();
	/** multi band equalizer status instance */
	private MultiBandEqualizerStatus mMultiBandEqualizerStatus = new MultiBandEqualizerStatus();

	private ResultCode initTimeAlignment() {
		ResultCode ret = ResultCode.SUCCESS;
		boolean res = true;
		
		TimeAlignmentValue tmValue = new TimeAlignmentValue();
		
		// Set Default Value
		res = mPMGJni.setTimeAlignment(tmValue.getLeft_ch0(),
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
		if (res != 100) {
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
		String mPath = mPMGJni.getMusicPath(mDBID, musicID);
		
		mPMGJni.getSAData(mDBID, musicID, buffer, size, hasBuffer);
		
		mPMGJni.getSADataOffset(mDBID, musicID, saOffset);
		ByteBuffer bufferTag2;
		// The same sentinel is checked on the retry result. If the offset still cannot be
		// calculated, it falls back to 0, and the converted data is used for this load only and is
		// not stored back.
		if (saOffset[0] == -1000000) {	// if offsetTime isn't set
			Logger.i("LIBPMG", "SA OffsetTime RETRY getting");
			saOffset[0] = 0;
			String mimeType = getMimeType(mPath);
			Logger.i("LIBPMG", "buffer size=" + buffer.limit());
			saOffset[0] = mPMGJni.calcSADataOffset(buffer, mPath, mimeType);
			if(saOffset[0] == -1000000) {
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
		if (err == 600) {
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
		String filePath = null;
		
		filePath = getMusicPath(musicID);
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
			mSendPlayStatusNotifycation = false;
			
			waitPlayerStatusSwitched(PlayerStatus.PlayStatus.PLAY_START, false);
			mPMGJni.initializeDataSource();
			int totalSamle = mPlayerInfo[mPlayerIdCurrent].getTotalSample();
			if (0 != totalSamle) {
				setPlayEndStatus(PlayerStatus.PlayEndStatus.TRACK_CHANGE);
				if (true == mPMGJni.seekTo(totalSamle)) {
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
		
		int musicID = -1;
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

		ByteBuffer mfData = null;
		int[] hasAnalyzeData = { 0 };
		mfData = ByteBuffer.allocateDirect(mFeatureDataSize);

		res = mPMGJni.getMusicFeatureData(mDBID, musicID, mfData, hasAnalyzeData);
		// The feature buffer goes to setDataSource as null when the library reports no analysis
		// data.
		if (0 == hasAnalyzeData[0]) {
			mfData = null;
		} else {
			// Recreate for saving music feature data.
			musicFeatureData = mfData.array();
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

		if (trackNo == -1) {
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
			if (mCurrentTrackNo == -1) {
				// No current track number, start from the first track.
				mCurrentTrackNo = 0;
			}
			
			int trackNo = 0;
			// When idling, a pending track change in mChangedTrackNo takes priority over the
			// repeat-mode order and is consumed once.
			if(idling && mPlayerStatus.getPlayEndStatus() == PlayerStatus.PlayEndStatus.TRACK_CHANGE && mChangedTrackNo != -1) {
				trackNo = mChangedTrackNo;
				Logger.d("LIBPMG", "Changing track to "+trackNo);
				mChangedTrackNo = -1;
			} else {
				trackNo = getNextTrackNo(mCurrentTrackNo, mPlayerRepeatMode, false);
			}
			
			if (trackNo != -1) {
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
}
