package jp.selvedex.mle.pmg.player;
import android.os.Message;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import jp.selvedex.mle.pmg.jni.PMGJni;
import jp.selvedex.mle.pmg.player.data.PMGPlayerInformation;
import jp.selvedex.mle.pmg.player.data.PlayerStatus;
import jp.selvedex.mle.pmg.player.utils.Logger;

public class PMGPlayer {
	/** プレイヤー種別 */
	private enum PlayerType {
		MASTER,
		SLAVE
	}
	/** プレイヤー切り替え種別 */
	private enum PlayerSwitchType {
		MIX_PLAY(0),
		TRACK_UP(1);
		private int mValue;
		private PlayerSwitchType(int paramInt) {
			this.mValue = paramInt;
		}
		public int getValue() {
			return this.mValue;
		}
	}

	/** PMG */
	private PMGJni mPMGJni = null;
	/** 楽曲情報 */
	private PMGPlayerInformation[] mPlayerInfo = {null, null};
	/** 現在発声中のPlayer ID */
	private static int mPlayerIdCurrent = 0;
	/** 次の曲のPlayer ID */
	private int mPlayerIdNext = 1;
	/** 発声スレッド */
	private Thread mPlayThread = null;
	private PMGPlayerPlayThread mPlayThreadRunnable = null;
	/** 発声中の曲の再生時間(ミリ秒) */
	private int mPlayedTime = 0;
	/** Playing通知待ちフラグ */
	private static boolean mSendPlayStatusNotifycation = true;
	/** 音楽特徴量抽出モードフラグ */
	private static boolean mMusicFeatureSetting = false;
	/** Pause(再生中→一時停止)通知待ちフラグ */
	private boolean mSendPauseNotification = false;
	/** サンプリング周波数 */
	private int mSamplingRate = 44100;
	/** チャンネル数 */
	private int mChannels = 2;
	/** 発声中のトラックナンバー */
	private int mCurrentTrackNo = 0;
	/** RepeatMode */
	private PlayerStatus.RepeatMode mPlayerRepeatMode = PlayerStatus.RepeatMode.NONE;
	/** 音楽特徴量抽出中フラグ */
	private boolean mIsAnalyzing = false;
	/** 音楽特徴量抽出スレッド */
	private Thread mAnalyzeThread = null;
	private AnalyzeThread mAnalyzeThreadRunnable = null;
	/** スマートシャッフル動作中フラグ */
	private boolean mIsSmartShuffling = false;
	/** スマートシャッフルスレッド */
	private SmartShuffleThread mSmartShuffleThread = null;
	/** PMGPlayerListener */
	private ArrayList<PMGPlayerListener> mListeners = new ArrayList<PMGPlayerListener> ();
	/** 制御系ステータス変数 */
	private PlayerStatus mPlayerStatus = new PlayerStatus();

	/** MIDI */
	/** スタートフラグ */
	private boolean mMidiStart = false;
	/** 受信スレッドのスリープ時間(ミリ秒) */
	private int mMidiRcvThreadTimes = 50;

	/** Accessory MIDI */
	private boolean mAccessoryMidiThreadRunning = false;
	private InputStream mAccessoryMidiInputStream;

	/** Handler */
	private PMGPlayerHandler mHandler = null;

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
	 * Accessory MIDI受信スレッド
	 */
	private class PMGAOAMidiRcvThread implements Runnable {
		@Override
		public void run() {
			int length = 0;
			byte[] buffer = new byte[5120];
			mAccessoryMidiThreadRunning = true;
			// Ends on a negative length (end of stream), on an IOException, or when the running
			// flag is cleared from outside.
			while(length >= 0 && mAccessoryMidiThreadRunning) {
				try {
					length = mAccessoryMidiInputStream.read(buffer);
				} catch (IOException e) {
					Logger.e("LIBPMG","midi receive thread error!!");
					break;
				}
				/** ストリーム終端 */
				if(length < 0) {
					break;
				}
				// The read buffer is reused, so each listener call receives its own array of
				// exactly length bytes.
				byte[] data = new byte[length];
				System.arraycopy(buffer, 0, data, 0, length);
				onReceiveMidiMessage(data, length);
			}
			// The stream is dropped on exit, so a new thread needs a new stream to be set.
			mAccessoryMidiInputStream = null;
			mAccessoryMidiThreadRunning = false;
		}
	}

	/**
	 * MIDI受信スレッド
	 */
	private class PMGMidiRcvThread implements Runnable {
		@Override
		public void run() {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);
			while(mMidiStart) {
				try {
					int msgSize = mPMGJni.getMidiMessageSize();
					// -1 means no message is waiting.
					if(msgSize != -1) {
						byte[] receiveMsg = new byte[msgSize];
						boolean ret = mPMGJni.getMidiMessage(receiveMsg, msgSize);
						if(ret) {
							onReceiveMidiMessage(receiveMsg, msgSize);
						}
					}
					// Polls every mMidiRcvThreadTimes ms (50 by default). An interrupt is only
					// logged, so the loop stops only when mMidiStart becomes false.
					Thread.sleep(mMidiRcvThreadTimes);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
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
			boolean b0;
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
			b0 = mPMGJni.audioPlay();
			/** audio play failed */
			if(!b0) {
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
				return;
			}
			else {
				setPlayerStatus(PlayerStatus.PlayStatus.PLAY);
			}
			mPlayerStatus.setErrorStatus(PlayerStatus.ErrorStatus.NONE);
			/** ステータス変更通知 */
			if(mSendPlayStatusNotifycation) {
				playThreadStatusChanged();
			}/** 今回は通知を省略し、次回から通知する */
			else {
				mSendPlayStatusNotifycation = true;
			}
			/**
			 * 再生開始通知
			 */
			playThreadStartPlaying(mPlayerInfo[mPlayerIdCurrent].getMusicID(),mPlayerInfo[mPlayerIdCurrent].getTrackNo());
			// The loop ends only on PAUSE_START or on one of the breaks taken when PAUSE_START is
			// seen mid-iteration.
			while(mPlayerStatus.getPlayStatus() != PlayerStatus.PlayStatus.PAUSE_START) {
				/** 現在の曲のバッファに空きがあれば書き込む */
				b0 = mPMGJni.isBufferAvailable(mPlayerIdCurrent);
				if(b0) {
					num = decoderReadProxy(mPlayerIdCurrent,64,buf);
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
					b0 = mPMGJni.isBufferAvailable(mPlayerIdNext);
					if(b0) {
						/** 最大10回まで読み込みを試みる */
						int watchCnt = 10;
						// Unlike the current track, the next track is read again on each of up to
						// 10 attempts, with 1 ms sleeps between them.
						while(watchCnt > 0) {
							num = decoderReadProxy(mPlayerIdNext,64,buf);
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
				b0 = mPMGJni.processing();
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
						int orceTimeTotal = getPlayRangeTime();
						int orceTime = getPlayedTime();
						int curMusicID  = mPlayerInfo[mPlayerIdCurrent].getMusicID();
						int nextMusicID = mPlayerInfo[mPlayerIdNext].getMusicID();
						/** プレイヤーIDの入れ替え */
						int tempPlayerIdCurrent = mPlayerIdCurrent;
						mPlayerIdCurrent = mPlayerIdNext;
						mPlayerIdNext = tempPlayerIdCurrent;
						Thread.dumpStack();
						// After the swap, mPlayerIdNext is the finished track's slot. Its decoder
						// is closed and its info is reset so the slot can load a following track.
						b0 = decoderCloseProxy(mPlayerIdNext);
						mPlayerInfo[mPlayerIdNext].initAll();
						mPMGJni.initializeDataSource();
						savePlayRange(PlayerType.MASTER, PlayerSwitchType.MIX_PLAY, false);
						playThreadPlayCompleted(mPlayerStatus.getPlayEndStatus(), orceTime, orceTimeTotal, curMusicID, nextMusicID);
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
						        || (mPlayerRepeatMode == PlayerStatus.RepeatMode.NONE && nextTrackNo == -1)))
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
							int orceTimeTotal = getPlayRangeTime();
							int orceTime = getPlayedTime();
							int curMusicID  = mPlayerInfo[mPlayerIdCurrent].getMusicID();
							int nextMusicID = -1;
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
							playThreadPlayCompleted(playEndStatus, orceTime, orceTimeTotal, curMusicID, nextMusicID);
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
			if(mSendPlayStatusNotifycation) {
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
}
