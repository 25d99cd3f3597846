/*
 * Decodes an audio file with MediaCodecDecoder and feeds its 16-bit PCM to the native PMGJni
 * engine through two synchronized entry points that share one monitor and one decoder field.
 * getLocalAnalyzeData streams the whole track to the engine and asks it for a digest position. It
 * then reopens the decoder at that position, hands over up to 20 seconds of PCM and reads back the
 * feature data. cancelGetLocalAnalyzeData runs without the lock and stops the first pass through a
 * volatile flag. getMusicFeatureOffsetData reads PCM from an offset point found in a formatted
 * feature buffer and asks the engine for the offset level, sample and time.
 */
package jp.selvedex.mle.pmg.musicAnalyzer;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

import jp.selvedex.mle.pmg.jni.PMGJni;
import jp.selvedex.mle.pmg.player.utils.Logger;
import jp.selvedex.mle.pmg.player.utils.MediaCodecDecoder;

public class PMGMusicAnalyzer
{
	private final static String LOG_TAG = "LIBPMG";

	private PMGJni mPMGJni;

	/**
	 * Static, so every instance of the class shares this one decoder; each entry point overwrites
	 * it with a fresh decoder for its file.
	 */
	private static MediaCodecDecoder mCodec;

	// 解析中の別スレッドから中止要求を受けるため volatile
	private volatile boolean m_IsLocalAnalyze;
	/**
	 * Only cancelGetLocalAnalyzeData sets this flag; getLocalAnalyzeData clears it when it finds
	 * it at entry, after the first pass, and before returning at its end.
	 */
	private volatile boolean m_IsCancelLocalAnalyze;

	/**
	 * Sample counts here are of single 16-bit values across both channels, so bytes are samples
	 * times 2; for example ANALYZE_DECODE_SAMPLES of 1024 is 2048 bytes, or 512 stereo frames.
	 */
	private final static int     DEFAULT_BYTE_PER_SAMPLE	    			= 2; // 2(WORD)
	private final static int     DEFAULT_SAMPLING_RATE                  	= 44100;
	private final static int     DEFAULT_CHANNELS  		        			= 2;

	/** 解析用1回のデコードデータ参照サンプル数 */
	private final static int     ANALYZE_DECODE_SAMPLES      				= 1024;

	/** 解析用総デコードデータ参照(20秒) */
    private final static int     ANALYZE_DECODE_SEC      					= 20;

	/**
	 * 1,049,600 values make 2,099,200 bytes, about 11.9 seconds of 44.1 kHz stereo PCM for the
	 * offset calculation.
	 */
	private final static int     OFFSET_CALC_DECODE_SAMPLES      			= 1049600;

	/** デコード開始Sleep時間(usec) */
	private final static int     DECODE_START_WAIT_USEC						= 1000000;
	/** デコードSleep時間/1ループ (usec) */
	private final static int     DECODE_WAIT_USEC_PER_ONE_LOOP					= 40;
	/** デコード不可最大時間(usec) */
	private final static int 	 CANNOT_DECODE_USEC_MAX						= 100000;

	/** サンプル数判定エラー範囲(サンプル数) */
    private final static int     TOTAL_SAMPLE_ERROR_RANGE					= 7000;

	public PMGMusicAnalyzer(PMGJni instance)
	{
		mPMGJni						= null;

		m_IsLocalAnalyze		= false;
		m_IsCancelLocalAnalyze	= false;

		mPMGJni = instance;
	}

	public synchronized boolean getLocalAnalyzeData(String filePath, int waitUsec, ByteBuffer featureData, ByteBuffer formatedMusicFeatureData )
	{
		boolean ret = false;

		if ( (null == filePath) || (null == featureData) || (null == formatedMusicFeatureData) ) {
			Logger.e(LOG_TAG,"ローカル解析 失敗. パラメーター不正");
			return ret;
		}

		// The method is synchronized, so a second caller waits on the lock instead of reaching
		// this check while an analysis runs.
		if ( true == m_IsLocalAnalyze  )
		{
			Logger.e(LOG_TAG,"ローカル解析 失敗. ローカル解析中. m_IsLocalAnalyze=" + m_IsLocalAnalyze);
			return ret;
		}

		m_IsLocalAnalyze = true;

		//!< 解析中止
		if (true == m_IsCancelLocalAnalyze )
		{
			// A cancel pending at entry is consumed here: both flags are reset, and the call fails
			// without opening a decoder.
			Logger.e(LOG_TAG,"ローカル解析 失敗. ローカル解析中止中. m_IsCancelLocalAnalyze=" + m_IsCancelLocalAnalyze);
			m_IsCancelLocalAnalyze = false;
			m_IsLocalAnalyze = false;
			return ret;
		}

		/* バッファ確保 */
		int		 decodeBufferSamples	= ANALYZE_DECODE_SAMPLES;
		ByteBuffer pDecodeBuffer 		= ByteBuffer.allocateDirect(decodeBufferSamples * DEFAULT_BYTE_PER_SAMPLE);

		// 20 s x 44100 Hz x 2 channels gives 1,764,000 values, so the digest buffer is 3,528,000
		// bytes.
		int		 digestBufferSamples	= ANALYZE_DECODE_SEC * DEFAULT_SAMPLING_RATE * DEFAULT_CHANNELS;
		ByteBuffer pDigestBuffer		= ByteBuffer.allocateDirect(digestBufferSamples * DEFAULT_BYTE_PER_SAMPLE);

		if (	(0 == decodeBufferSamples	    ) || ( null == pDecodeBuffer    )
			 || (0 == digestBufferSamples		) || ( null == pDigestBuffer	)	)
		{
			Logger.e(LOG_TAG,"ローカル解析 失敗. バッファ確保失敗. decodeBufferSamples=" + decodeBufferSamples + ", pDecodeBuffer=" + pDecodeBuffer + ", digestBufferSamples=" + digestBufferSamples + ", pDigestBuffer=" + pDigestBuffer );
			return ret;
		}

		long readSamples		= 0;
		long readSamplesTotal	= 0;
		// A one-element array lets endTrackStream write back the digest position; the code later
		// halves it into a seek position.
		int[] sampleOffsetDigestStream = {0};
		boolean isCancel		= false;

		//!< 曲のデコードオープン
		mCodec = new MediaCodecDecoder( filePath );
		if(mCodec == null){
			Logger.e(LOG_TAG, "ローカル解析準備 失敗 . デコーダーオープン");
			return false;
		}

		//!< デコード開始待ち
		try {
			// A fixed one-second wait (1,000,000 usec) comes before the sample count and the
			// reads; an interrupt is only logged and the run continues.
			TimeUnit.MICROSECONDS.sleep(DECODE_START_WAIT_USEC);
		}
		catch( InterruptedException e ) {
			Logger.e(LOG_TAG,"sleep失敗. code = " + e);
		}

		//!< 曲のサンプル数取得
		long totalSamples = mCodec.getTotalSamples();
		if( 0 == totalSamples ){
			Logger.e(LOG_TAG,"ローカル解析準備 失敗. 楽曲の総再生時間取得. totalSamples=" + totalSamples);
			mCodec.finalize();
			m_IsLocalAnalyze = false;
			return false;
		}

		//!< 楽曲解析準備
		ret = mPMGJni.setStartAnalyze(totalSamples);
		// setStartAnalyze must succeed with the total before any setTrackStream call; on failure
		// the decoder is released and the busy flag cleared.
		if( true != ret ){
			Logger.e(LOG_TAG,"ローカル解析準備 失敗. ローカル解析準備. totalSamples=" + totalSamples);
			mCodec.finalize();
			m_IsLocalAnalyze = false;
			return false;
		}

		int cannotDecodeCount = 0;
		readSamplesTotal = 0;
		// First pass: every decoded block goes to the engine until the running total reaches
		// totalSamples, or a cancel, an engine error or a decoder stall ends the loop.
		while( readSamplesTotal < totalSamples )
		{
			//!< 解析中止
			if (true == m_IsCancelLocalAnalyze )
			{
				Logger.w(LOG_TAG,"ローカル解析 キャンセル終了");
				isCancel = true;
				break;
			}

			//!< 楽曲ストリーム取得
			readSamples = mCodec.getDecodeData(pDecodeBuffer, decodeBufferSamples, false);
			// setTrackStream takes a byte count, so a read of 1024 values passes 2048.
			if( 0 < readSamples )
			{
				//!< サンプルを解析に渡す
				ret =  mPMGJni.setTrackStream((int)(readSamples * DEFAULT_BYTE_PER_SAMPLE), pDecodeBuffer);

				if( true != ret )
				{
					Logger.e(LOG_TAG,"ローカル解析 失敗. 楽曲解析実行. readSamples = " + readSamples);
					isCancel = true;
					break;
				}
			}
			else
			{
				// The stall limit scales with the caller's waitUsec. With 40, it fires once 2501
				// empty reads in a row have been counted (2501 x 40 = 100040 > 100000). With 0 the
				// product stays 0 and this branch never fires.
				if( ( cannotDecodeCount * waitUsec ) > CANNOT_DECODE_USEC_MAX )
				{
					//!< 楽曲解析終了時の誤差範囲外
					if( (totalSamples - TOTAL_SAMPLE_ERROR_RANGE) > mCodec.getCurrentPosition() )
					{
						Logger.d(LOG_TAG,"ローカル解析 失敗. タイムアウト. totalSamples =" + totalSamples + ", readSamplesTotal = " + readSamplesTotal);
						mCodec.finalize();
						m_IsLocalAnalyze = false;
						return false;
					}

					// A stall within 7000 of totalSamples, judged by the decoder's position,
					// counts as the end of the track: the loop ends and the analysis goes on as if
					// complete.
					break;
				}
			}

			// Only a read of exactly 0 extends the stall count; any other result resets it.
			if( 0 == readSamples )
			{
				cannotDecodeCount++;
			}
			else
			{
				cannotDecodeCount = 0;
			}

			try {
				TimeUnit.MICROSECONDS.sleep(waitUsec);
			}
			catch( InterruptedException e ) {
				Logger.e(LOG_TAG,"sleep失敗. code = " + e);
			}

			readSamplesTotal += readSamples;
		}

		//!< 曲解析エラーか判定
		if (true == m_IsCancelLocalAnalyze )
		{
			// A cancel seen here takes precedence over an engine error, and it is consumed so the
			// next analysis is not refused.
			ret = false;
			m_IsCancelLocalAnalyze = false;
			Logger.d(LOG_TAG,"ローカル解析を中止. m_IsCancelLocalAnalyze");
		}
		else
		{
			// Reaching this branch with isCancel set means setTrackStream failed, since a cancel
			// would have been caught by the branch above.
			if (true == isCancel )
			{
				ret = false;
				Logger.d(LOG_TAG,"ローカル解析を中止. isCancel");
			}
			else
			{
				//!< ダイジェストデータとなるデコード位置取得
				ret =  mPMGJni.endTrackStream(sampleOffsetDigestStream);
				if( true != ret )
				{
					Logger.e(LOG_TAG,"ローカル解析 失敗. ダイジェストデータとなるデコード位置取得");
				}
				else
				{
					//!< 1回目のデコーダーを解放して曲のデコードオープン
					mCodec.finalize();
					// The second pass opens a fresh decoder, so the digest PCM is read from the
					// position the engine chose rather than from where the first pass stopped.
					mCodec = new MediaCodecDecoder( filePath );
					if(mCodec == null){
						Logger.e(LOG_TAG, "ローカル解析準備 失敗 . デコーダーオープン");
						return false;
					}

					//!< デコード開始待ち
					try {
						TimeUnit.MICROSECONDS.sleep(DECODE_START_WAIT_USEC);
					}
					catch( InterruptedException e ) {
						Logger.e(LOG_TAG,"sleep失敗. code = " + e);
					}

					// The value from endTrackStream is halved before seeking; for example, 88200
					// becomes a seek to 44100.
					int setPos = ( sampleOffsetDigestStream[0] / DEFAULT_BYTE_PER_SAMPLE );
					mCodec.setSeekPosition( setPos );

					// 2048 bytes is exactly one read of ANALYZE_DECODE_SAMPLES (1024) samples at
					// 2 bytes each.
					ByteBuffer tmpBuffer = ByteBuffer.allocateDirect(2048);
					int buff = 0;
					// The copy stops at 3,528,000 bytes; the inner break leaves only the for loop,
					// and the do-while condition then ends the pass. Absolute puts leave
					// pDigestBuffer's position at 0.
					int buffLimit = (digestBufferSamples * DEFAULT_BYTE_PER_SAMPLE);
					cannotDecodeCount = 0;
					do
					{
						readSamples = mCodec.getDecodeData(tmpBuffer, ANALYZE_DECODE_SAMPLES, false);
						if( 0 < readSamples )
						{
							for( int i = 0; i < (readSamples * DEFAULT_BYTE_PER_SAMPLE); i++ )
							{
								pDigestBuffer.put(buff, tmpBuffer.get(i));
								buff++;
								if(buff >= buffLimit)
								{
									break;
								}
							}
						}
						else
						{

							// The poll interval here is fixed at 40 usec, so the stall limit fires
							// once the count reaches 2501, independent of waitUsec.
							if( ( cannotDecodeCount * DECODE_WAIT_USEC_PER_ONE_LOOP ) > CANNOT_DECODE_USEC_MAX )
							{
								//!< 楽曲解析終了時の誤差範囲外
								if( (totalSamples - TOTAL_SAMPLE_ERROR_RANGE) > mCodec.getCurrentPosition() )
								{
									Logger.e(LOG_TAG,"ダイジェストデータとなるPCM取得失敗. タイムアウト");
									mCodec.finalize();
									m_IsLocalAnalyze = false;
									return false;
								}

								// Near the track end the pass stops with the digest buffer partly
								// filled; allocateDirect zero-fills the unwritten tail, and the
								// whole buffer is still passed to the engine.
								break;
							}
						}

						if( 0 == readSamples )
						{
							cannotDecodeCount++;
						}
						else
						{
							cannotDecodeCount = 0;
						}

						try {
							TimeUnit.MICROSECONDS.sleep(DECODE_WAIT_USEC_PER_ONE_LOOP);
						}
						catch( InterruptedException e ) {
							Logger.e(LOG_TAG,"sleep失敗. code = " + e);
						}

					}while(buff < buffLimit);

					//!< ダイジェストデータとなるサンプルを解析に渡す
					ret =  mPMGJni.setTrackDigestStreamLocalAnalyze(pDigestBuffer);


					if( true != ret )
					{
						Logger.e(LOG_TAG,"ローカル解析 失敗. ダイジェストデータ設定");
					}
					else
					{
						//!< 解析データ取得
						ret = mPMGJni.getLocalAnalyzeDataDirect(featureData,formatedMusicFeatureData);
						// The engine fills the caller's featureData and formatedMusicFeatureData
						// only after it has accepted the digest.
						if( true != ret )
						{
							Logger.e(LOG_TAG,"ローカル解析 失敗. 解析データ取得");
						}
					}
				}
			}
		}

		// Releases the decoder on every path that reaches here, cancelled or not. A cancel that
		// came after the first pass is dropped here, so that it does not refuse the next analysis.
		mCodec.finalize();

		m_IsCancelLocalAnalyze = false;
		m_IsLocalAnalyze = false;

		return ret;
	}


	public boolean cancelGetLocalAnalyzeData()
	{
		// A cancel is accepted only while an analysis is running and no other cancel is pending.
		// It does not take the analyzer's lock, which the running analysis holds.
		if ( true != m_IsLocalAnalyze  )
		{
			Logger.e(LOG_TAG,"ローカル解析 失敗. ローカル解析していない. m_IsLocalAnalyze=" + m_IsLocalAnalyze);
			return false;
		}

		if (true == m_IsCancelLocalAnalyze )
		{
			Logger.e(LOG_TAG,"ローカル解析 失敗. ローカル解析中止中. m_IsCancelLocalAnalyze=" + m_IsCancelLocalAnalyze);
			return false;
		}

		// The running analysis sees this flag at the start of its next first-pass iteration; once
		// the second pass has begun it is ignored until the end clears it.
		m_IsCancelLocalAnalyze = true;

		return true;
	}

	/**
	 * This method shares the analysis's monitor, so the two never replace the shared decoder under
	 * each other; it neither reads nor sets the analysis flags, so cancelGetLocalAnalyzeData
	 * cannot stop it.
	 */
	public synchronized boolean getMusicFeatureOffsetData(String filePath, ByteBuffer formatedMusicFeatureData, float[]offsetLevel, int[]offsetSample, int[]offsetTime)
	{
		boolean ret = false;

		if ( (null == filePath) || (null == formatedMusicFeatureData) || (null == offsetLevel) || (null == offsetSample) || (null == offsetTime) ) {
			Logger.e(LOG_TAG,"オフセット値取得 失敗. パラメーター不正. filePath=" + filePath + ", formatedMusicFeatureData=" + formatedMusicFeatureData + ", offsetLevel=" + offsetLevel + ", offsetSample=" + offsetSample + ", offsetTime=" + offsetTime );
			return ret;
		}

		/* バッファ確保 */
		int		 decodeBufferSamples	= OFFSET_CALC_DECODE_SAMPLES;
		ByteBuffer pDecodeBuffer 		= ByteBuffer.allocateDirect(decodeBufferSamples * DEFAULT_BYTE_PER_SAMPLE);

		if ( 0 == decodeBufferSamples	    || null == pDecodeBuffer   )
		{
			Logger.e(LOG_TAG,"ローカル解析 失敗. バッファ確保失敗. decodeBufferSamples=" + decodeBufferSamples + ", pDecodeBuffer=" + pDecodeBuffer );
			return ret;
		}

		long readSamples		= 0;

		//!< 曲のデコードオープン
		mCodec = new MediaCodecDecoder( filePath );
		if(mCodec == null){
			Logger.e(LOG_TAG, "ローカル解析準備 失敗 . デコーダーオープン");
			return false;
		}

		//!< デコード開始待ち
		try {
			TimeUnit.MICROSECONDS.sleep(DECODE_START_WAIT_USEC);
		}
		catch( InterruptedException e ) {
			Logger.e(LOG_TAG,"sleep失敗. code = " + e);
		}

		double[] offsetLevelA = { 0 };
		// The engine reads the offset level out of formatedMusicFeatureData into a one-element
		// double array, which is later passed on to getOffsetSamples.
		ret = mPMGJni.getOffsetLevel(formatedMusicFeatureData, offsetLevelA);
		if( true != ret ){
			Logger.e(LOG_TAG,"オフセット値取得 失敗. オフセットレベル取得 (中間情報)");
			mCodec.finalize();
			return false;
		}

		int[] offsetSamplePoint = { 0 };
		ret = mPMGJni.getOffsetSamplePoint(formatedMusicFeatureData, offsetSamplePoint);
		if( true != ret ){
			Logger.e(LOG_TAG,"オフセット値取得 失敗. オフセットサンプル取得 (中間情報)");
			mCodec.finalize();
			return false;
		}

		// This seek multiplies the sample point by 2, whereas the digest seek halves its value;
		// for example, a point of 44100 seeks to 88200.
		mCodec.setSeekPosition(offsetSamplePoint[0] * DEFAULT_BYTE_PER_SAMPLE);

		//!< 曲のサンプル数取得
		long totalSamples = mCodec.getTotalSamples();
		if( 0 == totalSamples ){
			Logger.e(LOG_TAG,"ローカル解析準備 失敗. 楽曲の総再生時間取得. totalSamples=" + totalSamples);
			mCodec.finalize();
			return false;
		}

		ByteBuffer tmpBuffer = ByteBuffer.allocateDirect(2048);
		int buff = 0;
		// Up to 2,099,200 bytes are copied from the seek point, using the same poll loop as the
		// digest pass at 40 usec per try.
		int buffLimit = (decodeBufferSamples * DEFAULT_BYTE_PER_SAMPLE);
		int cannotDecodeCount = 0;
		do
		{
			readSamples = mCodec.getDecodeData(tmpBuffer, ANALYZE_DECODE_SAMPLES, false);
			if( 0 < readSamples )
			{
				for( int i = 0; i < (readSamples * DEFAULT_BYTE_PER_SAMPLE); i++ )
				{
					pDecodeBuffer.put(buff, tmpBuffer.get(i));
					buff++;
					if(buff >= buffLimit)
					{
						break;
					}
				}
			}
			else
			{
				if( ( cannotDecodeCount * DECODE_WAIT_USEC_PER_ONE_LOOP ) > CANNOT_DECODE_USEC_MAX )
				{
					//!< 楽曲解析終了時の誤差範囲外
					if( (totalSamples - TOTAL_SAMPLE_ERROR_RANGE) > mCodec.getCurrentPosition() )
					{
						Logger.e(LOG_TAG,"オフセット値取得失敗. タイムアウト");
						mCodec.finalize();
						return false;
					}

					// A stall near the track end stops the copy early; the rest of pDecodeBuffer
					// stays zero and is still passed to the engine.
					break;
				}
			}

			if( 0 == readSamples )
			{
				cannotDecodeCount++;
			}
			else
			{
				cannotDecodeCount = 0;
			}

			try {
				TimeUnit.MICROSECONDS.sleep(DECODE_WAIT_USEC_PER_ONE_LOOP);
			}
			catch( InterruptedException e ) {
				Logger.e(LOG_TAG,"sleep失敗. code = " + e);
			}

		}while(buff < buffLimit);

		// getOffsetSamples writes its results into the caller's offsetSample, offsetTime and
		// offsetLevel arrays; this method returns true only when that call succeeds.
		ret = mPMGJni.getOffsetSamples(formatedMusicFeatureData, pDecodeBuffer, offsetLevelA[0], offsetSample, offsetTime, offsetLevel);
		if( true != ret ){
			Logger.e(LOG_TAG,"オフセット値取得 失敗. オフセット情報取得");
			mCodec.finalize();
			return false;
		}

		mCodec.finalize();

		return true;
	}
}
