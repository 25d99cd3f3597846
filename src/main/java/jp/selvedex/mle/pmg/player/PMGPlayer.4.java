package jp.selvedex.mle.pmg.player;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import jp.selvedex.mle.pmg.jni.PMGJni;
import jp.selvedex.mle.pmg.player.data.FilterStatus;
import jp.selvedex.mle.pmg.player.data.MultiBandEqualizerStatus;
import jp.selvedex.mle.pmg.player.data.OutputLevelRange;
import jp.selvedex.mle.pmg.player.data.PlayerStatus;
import jp.selvedex.mle.pmg.player.data.SingNowStatus;
import jp.selvedex.mle.pmg.player.data.TimeAlignmentStatus;
import jp.selvedex.mle.pmg.player.data.TimeAlignmentValue;
import jp.selvedex.mle.pmg.player.utils.Logger;

/**
 * Facade over the native player. It caches filter, time-alignment, equalizer and SingNow state so
 * callers can read back what was last applied.
 */
public class PMGPlayer {

	public enum ResultCode {
		SUCCESS,
		FAILED,
		BUSY,
		BEING_ANALYZED,
		NOT_SUPPORTED,
		NOT_AVAILABLE_IN_THIS_MODE,
		FAILED_LOAD_MUSIC,
	}

  /** 外部入出力の状態定義 */
  public enum ExternalMode {
    EXTERNAL_MODE_OFF(0),             /*!< 外部入出力: OFF */
    EXTERNAL_MODE_USB_AUDIO_OUT(1),   /*!< 外部入出力: USBオーディオ出力 */
    EXTERNAL_MODE_USB_AUDIO_INOUT(2); /*!< 外部入出力: USBオーディオ入出力 */

    private int mValue;
    ExternalMode(int value) {
      mValue = value;
    }

    public int getValue() {
      return mValue;
    }
  }

	public enum MultiBandEQConvertBandMode
	{
		CONVERT_EQ_MODE_13_31,			/**< イコライザバンド数変換処理 13band→31band */
		CONVERT_EQ_MODE_31_13,			/**< イコライザバンド数変換処理 31band→13band */
	}

	private PMGJni mPMGJni = null;

	/**
	 * Static, so every instance shares one current player id, which setTempoScale passes to the
	 * native side.
	 */
	private static int mPlayerIdCurrent = 0;

	/**
	 * Static flag shared by all instances. The applause setters clear it while they stop and
	 * restart playback, and restore it here only on their failure paths.
	 */
	private static boolean mSendPlayStatusNotifycation = true;

	private PlayerStatus mPlayerStatus = new PlayerStatus();
	private FilterStatus mFilterStatus = new FilterStatus();
	private SingNowStatus mSingNowStatus = new SingNowStatus();
  private TimeAlignmentStatus mTimeAlignmentStatus = new TimeAlignmentStatus();
  private MultiBandEqualizerStatus mMultiBandEqualizerStatus = new MultiBandEqualizerStatus();

  private boolean mIsSingNowSupported = false;

	/**
	 * Holds an ExternalMode value. The applause setters refuse only EXTERNAL_MODE_USB_AUDIO_INOUT;
	 * USB_AUDIO_OUT does not block them.
	 */
	private int mExternalMode = 0; //Off状態

	/**
	 * フィルタサウンドフィルードのカスタムデータ設定
	 * @param frontCoef	biquad 係数(前部)の配列
	 * @param frontDelay	フロント部設定パラメータの遅延時間の配列
	 * @param rearCoef		biquad係数(後部)の配列
	 * @param rearDelay	リア部設定パラメータの遅延時間の配列
	 * @return	設定結果
	 */
	public ResultCode setSoundFieldCustomData(byte[] frontCoef, byte[] frontDelay, byte[] rearCoef, byte[] rearDelay) {

		ResultCode ret = ResultCode.FAILED;

		// Only the front arrays are required; the rear arrays go to the native side even when
		// null.
		if( null == frontCoef || null == frontDelay) {
			Logger.e("LIBPMG", "sfc custom-frontData null");
			return ResultCode.FAILED;
		}

		boolean res = mPMGJni.setSoundFieldCustomData(frontCoef, frontDelay, rearCoef, rearDelay);

		if( true == res ) {
			ret = ResultCode.SUCCESS;
		}
		else {
			ret = ResultCode.FAILED;
		}
		return ret;
	}

	/**
	 * フィルタ機能でのサウンドフィールドモードの設定
	 * OFF以外を指定した時、ボーカルキャンセラとビートブラスタをOFFとする
	 * サウンドフィールド機能ID が有効でない時、エラー
	 * @param mode サウンドフィールドモード
	 * @return 設定結果
	 */
	public ResultCode setFilterSoundFieldMode(FilterStatus.SoundFieldMode mode) {
		ResultCode ret = ResultCode.SUCCESS;

		if( !isPlayerReady() ) {
			return ResultCode.FAILED;
		}

    /* サウンドフィールド機能ID が有効でない場合、エラー */
    if(0 == (mFilterStatus.getFilterFunctionEnable() & FilterStatus.FilterFunctionId.SOUND_FIELD_CONTROLLER.getValue())) {
      return ResultCode.FAILED;
    }

		boolean res = mPMGJni.setSoundFieldMode(mode.getValue());

		if( true == res ) {
			// Cached mode changes only after the native call succeeds.
			mFilterStatus.setSoundFieldMode(mode);

			/* OFF指定時以外 */
			if(mode != FilterStatus.SoundFieldMode.OFF ) {
				/* ボーカルキャンセラ OFF */
				mFilterStatus.vocalCancelEnable(false);
				/* ビートブラスタ OFF */
				mFilterStatus.setBeatBlasterMode(FilterStatus.BeatBlasterMode.OFF);
			}
		}
		else {
			ret = ResultCode.FAILED;
		}
		return ret;
	}

	/**
	 * 拍手機能の初期化
	 * @param folderPath 設定ファイル読み込みフォルダパス
	 * @return 設定結果
	 */
	public ResultCode applauseEffectInitialize(String folderPath) {
		ResultCode ret = ResultCode.SUCCESS;
		// Set only when playback was running. If it is set, playback is restarted after the
		// setting is applied.
		boolean replay = false;

		if( !isPlayerReady() ) {
			return ResultCode.FAILED;
		}

		/* 機能IDが有効でない場合、エラー */
		if( 0 == ( mFilterStatus.getFilterFunctionEnable() & FilterStatus.FilterFunctionId.APPLAUSE_EFFECT.ordinal() )) {
			return ResultCode.FAILED;
		}

    /* 外部入出力モードONの場合、設定不可 */
    if(mExternalMode == ExternalMode.EXTERNAL_MODE_USB_AUDIO_INOUT.getValue()) {
      return ResultCode.NOT_AVAILABLE_IN_THIS_MODE;
    }

		/* 再生中の場合、一度停止して再生開始を有効にする */
		PlayerStatus.PlayStatus playStatus = mPlayerStatus.getPlayStatus();
		if( playStatus == PlayerStatus.PlayStatus.PLAY_START ||
			  playStatus == PlayerStatus.PlayStatus.PLAY ) {
			replay = true;
			mSendPlayStatusNotifycation = false; //このときだけ不要な再生開始・停止通知を抑制する
		}
		// Runs even when nothing is playing, so the native setter is always called after playback
		// has ended.
		boolean res = waitPlayEnd();
		if( false == res ) {
			mSendPlayStatusNotifycation = true;
			return ResultCode.FAILED;
		}

		res = mPMGJni.setApplauseEffectFileFolderPath(folderPath);
		if( false == res ) {
			Logger.e("LIBPMG", "applauseEffectInitialize failed");
		}

		// Playback restarts even if the setter failed. A play() error is returned in place of the
		// setter result.
		if(replay) {
			/* 以前再生していた場合は再開 */
			ret = play();
			if( ret != ResultCode.SUCCESS ) {
				mSendPlayStatusNotifycation = true;
				return ret;
			}
		}

		// A failed setter still reports FAILED after a successful restart.
		return (false == res) ? ResultCode.FAILED : ret;
	}

	/**
	 * 拍手機能のモード指定
	 * @param mode 拍手機能モード
	 * @return	設定結果
	 */
	public ResultCode applauseEffectSetMode(FilterStatus.ApplauseEffectMode mode) {
		ResultCode ret = ResultCode.SUCCESS;
		boolean replay = false;

		if( !isPlayerReady() ) {
			return ResultCode.FAILED;
		}

		/* 機能IDが有効でない場合、エラー */
		if( 0 == ( mFilterStatus.getFilterFunctionEnable() & FilterStatus.FilterFunctionId.APPLAUSE_EFFECT.ordinal() )) {
			return ResultCode.FAILED;
		}

    /* 外部入出力モードONの場合、設定不可 */
    if(mExternalMode == ExternalMode.EXTERNAL_MODE_USB_AUDIO_INOUT.getValue()) {
      return ResultCode.NOT_AVAILABLE_IN_THIS_MODE;
    }

		/* 再生中の場合、一度停止して再生開始を有効にする */
		PlayerStatus.PlayStatus playStatus = mPlayerStatus.getPlayStatus();
		if( playStatus == PlayerStatus.PlayStatus.PLAY_START ||
			  playStatus == PlayerStatus.PlayStatus.PLAY ) {
			replay = true;
			mSendPlayStatusNotifycation = false; //このときだけ不要な再生開始・停止通知を抑制する
		}
		// Same stop, apply and restart order as applauseEffectInitialize.
		boolean res = waitPlayEnd();
		if( false == res ) {
			mSendPlayStatusNotifycation = true;
			return ResultCode.FAILED;
		}

		res = mPMGJni.setApplauseEffectMode(mode.ordinal());
		if( false == res ) {
			Logger.e("LIBPMG", "applauseEffectSetMode failed");
		}

		if(replay) {
			/* 以前再生していた場合は再開 */
			ret = play();
			if( ret != ResultCode.SUCCESS ) {
				mSendPlayStatusNotifycation = true;
				return ret;
			}
		}

		return (false == res) ? ResultCode.FAILED : ret;
	}

	/**
	 * 拍手機能の音量指定
	 * @param decibel 音量 (dB)
	 * @return	設定結果
	 */
	public ResultCode applauseEffectSetVolume(float decibel) {
		ResultCode ret = ResultCode.SUCCESS;
		boolean replay = false;

		if( !isPlayerReady() ) {
			return ResultCode.FAILED;
		}

		/* 機能IDが有効でない場合、エラー */
		if( 0 == ( mFilterStatus.getFilterFunctionEnable() & FilterStatus.FilterFunctionId.APPLAUSE_EFFECT.ordinal() )) {
			return ResultCode.FAILED;
		}

    /* 外部入出力モードONの場合、設定不可 */
    if(mExternalMode == ExternalMode.EXTERNAL_MODE_USB_AUDIO_INOUT.getValue()) {
      return ResultCode.NOT_AVAILABLE_IN_THIS_MODE;
    }

		/* 再生中の場合、一度停止して再生開始を有効にする */
		PlayerStatus.PlayStatus playStatus = mPlayerStatus.getPlayStatus();
		if( playStatus == PlayerStatus.PlayStatus.PLAY_START ||
			  playStatus == PlayerStatus.PlayStatus.PLAY ) {
			replay = true;
			mSendPlayStatusNotifycation = false; //このときだけ不要な再生開始・停止通知を抑制する
		}
		// Same stop, apply and restart order as applauseEffectInitialize.
		boolean res = waitPlayEnd();
		if( false == res ) {
			mSendPlayStatusNotifycation = true;
			return ResultCode.FAILED;
		}

		res = mPMGJni.setApplauseEffectVolume(decibel);
		if( false == res ) {
			Logger.e("LIBPMG", "applauseEffectSetVolume failed");
		}

		if(replay) {
			/* 以前再生していた場合は再開 */
			ret = play();
			if( ret != ResultCode.SUCCESS ) {
				mSendPlayStatusNotifycation = true;
				return ret;
			}
		}

		return (false == res) ? ResultCode.FAILED : ret;
	}

	/**
	 * タイムアライメント　値設定（個別設定）
	 * @param timeAlignmentValue	各チャンネルの遅延値
	 * @return	設定結果
	 */
	public ResultCode setTimeAlignment(TimeAlignmentValue timeAlignmentValue) {

		ResultCode ret = ResultCode.SUCCESS;

		if( !isPlayerReady() ) {
			return ResultCode.FAILED;
		}

		boolean res = mPMGJni.setTimeAlignment( timeAlignmentValue.getLeft_ch0(),
				                                    timeAlignmentValue.getRight_ch0(),
				                                    timeAlignmentValue.getLeft_ch1(),
				                                    timeAlignmentValue.getRight_ch1(),
				                                    timeAlignmentValue.getLeft_ch2(),
				                                    timeAlignmentValue.getRight_ch2(),
				                                    timeAlignmentValue.getLeft_ch3(),
				                                    timeAlignmentValue.getRight_ch3(),
				                                    timeAlignmentValue.getRear_center());

		if( true == res ) {
			// The cached value is replaced only when the native call succeeds.
			mTimeAlignmentStatus.setTimeAlignmentValue(timeAlignmentValue);
		}
		else {
			ret = ResultCode.FAILED;
		}

		return ret;
	}

	/**
	 * タイムアライメント　値設定（プリセット設定）
	 * @param presetId	プリセットID
	 * @param seatPosition 座席位置情報
	 * @return	設定結果
	 */
	public ResultCode setTimeAlignment(TimeAlignmentStatus.PresetId presetId, TimeAlignmentStatus.SeatPosition seatPosition) {

		ResultCode ret = ResultCode.SUCCESS;

		if( !isPlayerReady() ) {
			return ResultCode.FAILED;
		}

		TimeAlignmentValue presetValue = getTimeAlignmentPreset(presetId, seatPosition);
		// A failed preset lookup returns FAILED without calling setTimeAlignment.
		if( null != presetValue ) {

			/* 設定 */
			boolean res = mPMGJni.setTimeAlignment( presetValue.getLeft_ch0(),
					                                    presetValue.getRight_ch0(),
					                                    presetValue.getLeft_ch1(),
					                                    presetValue.getRight_ch1(),
					                                    presetValue.getLeft_ch2(),
					                                    presetValue.getRight_ch2(),
					                                    presetValue.getLeft_ch3(),
					                                    presetValue.getRight_ch3(),
					                                    presetValue.getRear_center());

			if( true == res ) {
				mTimeAlignmentStatus.setTimeAlignmentValue(presetValue);
			}
			else {
				ret = ResultCode.FAILED;
			}
		}
		else {
			ret = ResultCode.FAILED;
		}

		return ret;
	}

	/**
	 * タイムアライメント　プリセット値取得
	 * @param presetId	タイムアライメントプリセットID
	 * @param seatPosition	座席位置情報
	 * @return	タイムアライメント値
	 */
	public TimeAlignmentValue getTimeAlignmentPreset(TimeAlignmentStatus.PresetId presetId, TimeAlignmentStatus.SeatPosition seatPosition) {

		TimeAlignmentValue presetValue = null;
		// Nine slots, in this order: left/right for channels 0 to 3 as pairs, then rear center.
		// Example: presetArray[5] is right channel 2.
		int[] presetArray = new int[9];

		// Uses the singleton rather than mPMGJni and has no ready check, so presets can be read
		// before the player is ready.
		boolean res = PMGJni.getInstance().getPresetTimeAlignment(presetId.getValue(), seatPosition.getValue(), presetArray);

		if( true == res ) {

			presetValue = new TimeAlignmentValue();
			presetValue.setLeft_ch0(presetArray[0]);
			presetValue.setRight_ch0(presetArray[1]);
			presetValue.setLeft_ch1(presetArray[2]);
			presetValue.setRight_ch1(presetArray[3]);
			presetValue.setLeft_ch2(presetArray[4]);
			presetValue.setRight_ch2(presetArray[5]);
			presetValue.setLeft_ch3(presetArray[6]);
			presetValue.setRight_ch3(presetArray[7]);
			presetValue.setRear_center(presetArray[8]);
		}

		return presetValue;
	}

	/**
	 * マルチバンドイコライザ バンド数設定
	 * @param type バンドタイプ
	 * @param presetId プリセットID
	 * @return 設定結果
	 */
	public ResultCode setMultiBandEqualizer(MultiBandEqualizerStatus.EqualizerType type, MultiBandEqualizerStatus.PresetId presetId) {

	  ResultCode ret = ResultCode.FAILED;

	  int size = mMultiBandEqualizerStatus.getBandGainInfoSize(type);

	  // A type with no known band count (size 0) fails before any native call.
	  if(0 == size ) {
	    return ret;
	  }

    float[] infoArray = new float[size];

    if(presetId != MultiBandEqualizerStatus.PresetId.CUSTOM) {
      int res = mPMGJni.getBandEq(type.getValue(), presetId.getValue(), infoArray);

      // Only a return of 100 from getBandEq or setBandEq counts as success.
      if(res != 100) {
        return ResultCode.FAILED;
      }

    }
    else {
      /* カスタムデータを取得 */
      mMultiBandEqualizerStatus.getCustomData(type, infoArray);
    }

    // The native equalizer is always driven with 31 bands, whatever the requested type. Every
    // entry starts at 0.
    float[] convertInfoArray = new float[31];
    for(int i=0; i < 31; i++) convertInfoArray[i] = 0;

    switch(type) {
    // For 5 bands nothing is converted, so all 31 entries stay 0 when setBandEq is called.
    case TYPE_5_BAND:
      /* 非対応 */
      break;

    case TYPE_13_BAND:
      /* 13band→31bandに変換 */
      mPMGJni.convertEQ13x31(infoArray, convertInfoArray);
      break;

    case TYPE_31_BAND:
      for(int i=0; i < size; i++) {
        convertInfoArray[i] = infoArray[i];
      }
      break;

    default:
      break;
    }

    int singleBand = 0;
    float singleGain = 0;
    // The band and gain of 0 go with the full 31-entry array.
    int res = mPMGJni.setBandEq(MultiBandEqualizerStatus.EqualizerType.TYPE_31_BAND.getValue(), convertInfoArray, singleBand, singleGain);

    if(res == 100) {
      ret = ResultCode.SUCCESS;
    }

    return ret;
	}

	/**
	 * マルチバンドイコライザ カスタムEQ設定
	 * @param type バンド数
   * @param infoArray ゲイン配列
	 * @return 設定結果
	 */
	public ResultCode setMultiBandEqualizerCustomData(MultiBandEqualizerStatus.EqualizerType type, float[] infoArray) {

		ResultCode ret = ResultCode.SUCCESS;

		// NULLの場合エラー
    if(null == infoArray) {
      ret = ResultCode.FAILED;
      return ret;
    }

    // 配列のサイズ不正の場合エラー
    switch(type) {
    case TYPE_5_BAND:
      // Arrays longer than the band count pass; only shorter ones fail.
      if(infoArray.length < 5) {
        return ResultCode.FAILED;
      }
      break;
    case TYPE_13_BAND:
      if(infoArray.length < 13) {
        return ResultCode.FAILED;
      }
      break;
    case TYPE_31_BAND:
      if(infoArray.length < 31) {
        return ResultCode.FAILED;
      }
      break;
    // TYPE_NONE passes the length check and is rejected below.
    default:
      break;
    }

    // EQをOFFに設定している場合エラー
    if(type == MultiBandEqualizerStatus.EqualizerType.TYPE_NONE ||
       null == infoArray) {
      ret = ResultCode.FAILED;
    }
    else {
      mMultiBandEqualizerStatus.setCustomData(type, infoArray);
    }

		return ret;
	}

	/**
	 * マルチバンドイコライザ　ゲイン値設定
	 * @param type バンドタイプ
	 * @param bandGainInfo バンドごとのゲイン値
	 * @return 設定結果
	 */
	public ResultCode setMultiBandEqualizer(MultiBandEqualizerStatus.EqualizerType type, ArrayList<Float> bandGainInfo) {

		ResultCode ret = ResultCode.SUCCESS;

    if( !isPlayerReady() ) {
      return ResultCode.FAILED;
    }

    if(null == bandGainInfo ) {
      return ResultCode.FAILED;
    }

    int size = bandGainInfo.size();

    if(0 == size ) {
      return ResultCode.FAILED;
    }

    switch(type) {
    case TYPE_NONE:
      // TYPE_NONE succeeds without a native call and without updating the cached type or gains.
      return ResultCode.SUCCESS; // そのまま返す

    case TYPE_5_BAND:
      if(size < 5 ) {
        return ResultCode.FAILED;
      }
      break;

    case TYPE_13_BAND:
      if(size < 13 ) {
        return ResultCode.FAILED;
      }
      break;

    case TYPE_31_BAND:
      if(size < 31 ) {
        return ResultCode.FAILED;
      }
      break;

    default:
      return ResultCode.FAILED;
    }

    // Sized to the list rather than the band count, so every element supplied is copied.
    float[] gainArray = new float[size];
    for(int i=0; i < size; i++) {
      gainArray[i] = bandGainInfo.get(i);
    }

    float[] convertInfoArray = new float[31];
    for(int i=0; i < 31; i++) convertInfoArray[i] = 0;

    // EQバンド数が31band以外の場合は変換
    switch(type) {
    case TYPE_5_BAND:
      /* 非対応 */
      break;

    case TYPE_13_BAND:
      /* 13band→31bandに変換 */
      mPMGJni.convertEQ13x31(gainArray, convertInfoArray);
      break;

    case TYPE_31_BAND:
      for(int i=0; i < size; i++) {
        convertInfoArray[i] = gainArray[i];
      }
      break;

    default:
      break;
    }

    int singleBand = 0;
    float singleGain = 0;
    int res = mPMGJni.setBandEq(MultiBandEqualizerStatus.EqualizerType.TYPE_31_BAND.getValue(), convertInfoArray, singleBand, singleGain);

    if(res != 100) {
      ret = ResultCode.FAILED;
    }
    else {
      // マルチバンドイコライザ設定ステータス更新
      mMultiBandEqualizerStatus.setEqualizerType(type);
      mMultiBandEqualizerStatus.setBandGainInfo(bandGainInfo);
    }

		return ret;
	}

  /**
   * マルチバンドイコライザ　プリセット値取得
   * @param type: バンドタイプ
   * @param presetId: プリセットID
   * @return バンドごとのゲイン値(プリセットデータが存在しない場合null)
   */
  public ArrayList<Float> getMultiBandEqualizerPreset(MultiBandEqualizerStatus.EqualizerType type, MultiBandEqualizerStatus.PresetId presetId) {
    ArrayList<Float> bandGainInfo = null;

    // The output array length comes from the status object, so it matches the band count of the
    // type.
    int size = mMultiBandEqualizerStatus.getBandGainInfoSize(type);
    float[] infoArray = new float[size];

    /* プリセットIDがカスタムでない場合 */
    if(presetId.getValue() != MultiBandEqualizerStatus.PresetId.CUSTOM.getValue()) {
      /* プリセットデータを取得 */
      int res = PMGJni.getInstance().getBandEq(type.getValue(), presetId.getValue(), infoArray);
      // A failed lookup returns null. CUSTOM always returns a list, filled from the cached custom
      // data.
      if(res == 100) {
        /* 成功の場合 */
        bandGainInfo = new ArrayList<Float>();

        for(int i=0; i < size; i++) {
          bandGainInfo.add(infoArray[i]);
        }
      }
    }
    else {
      /* カスタムデータを取得 */
      mMultiBandEqualizerStatus.getCustomData(type, infoArray);
      bandGainInfo = new ArrayList<Float>();

      for(int i=0; i < size; i++) {
        bandGainInfo.add(infoArray[i]);
      }
    }

    return bandGainInfo;
  }

  /**
   * イコライザバンド数変換関数
   * @param mode 変換モード
   * @param inBandGain 入力バンドゲイン
   * @param exBandGain 変換後バンドゲイン
   * @return 変換結果
   */
  public ResultCode convertBand(MultiBandEQConvertBandMode mode,  float[] inBandGain, float[] exBandGain) {
	ResultCode err = ResultCode.FAILED;

	switch(mode) {

	case CONVERT_EQ_MODE_13_31: { // 13band→31bandに変換
		// Null arrays are not checked and will throw here. A short array leaves the result as
		// FAILED.
		if (inBandGain.length < 13) break;
		if (exBandGain.length < 31) break;

		// 変換処理
		if (PMGJni.getInstance().convertEQ13x31(inBandGain, exBandGain) == 600) err = ResultCode.SUCCESS;
	} break;

	case CONVERT_EQ_MODE_31_13: { // 31band→13bandに変換
		if (inBandGain.length < 31) break;
		if (exBandGain.length < 13) break;

		// 変換処理
		if (PMGJni.getInstance().convertEQ31x13(inBandGain, exBandGain) == 600) err = ResultCode.SUCCESS;
	} break;

	default:
		break;
	}

	return err;
  }

	/**
	 * テンポ設定
	 *
	 * @param tempo テンポ
	 * @return  設定結果
	 */
	public ResultCode setTempoScale(float tempo) {

		ResultCode ret = ResultCode.SUCCESS;

		if(null == mPMGJni) {
			return ResultCode.FAILED;
		}

		// Tempo applies to the shared current player id and needs its music data loaded.
		if(false == isMusicDataLoaded(mPlayerIdCurrent)) {
			return ResultCode.FAILED;
		}

		boolean res = mPMGJni.setTempoScale(mPlayerIdCurrent, tempo);
		if( false == res ) {
			ret = ResultCode.FAILED;
		}

		mPlayerStatus.setTempoScale(tempo);

		return ret;
	}

  /**
   * 出力レベル可変レンジの取得
   */
  public OutputLevelRange getOutputLevelRange() {
    float[] levels = new float[2];
    OutputLevelRange range = new OutputLevelRange();

    boolean res = mPMGJni.getOutputLevelRange(levels);

    // On failure the range is returned with its min and max never set. levels[0] is the minimum
    // and levels[1] the maximum.
    if(true == res) {
      range.setMinLevel(levels[0]);
      range.setMaxLevel(levels[1]);
    }

    return range;
  }

  /**
   * 出力レベル指定
   * @param outputLevel 出力レベル（dB）指定
   */
  public ResultCode setOutputLevel(float outputLevel) {
    ResultCode ret = ResultCode.SUCCESS;

    boolean res = mPMGJni.setOutputLevel(outputLevel);

    if(false == res) {
      ret = ResultCode.FAILED;
    }

    return ret;
  }

  /**
   * 圧縮再生設定
   * @param enable 有効無効指定
   * @return 設定結果
   */
  public ResultCode setAudioCompress(boolean enable) {

    ResultCode ret = ResultCode.SUCCESS;

    boolean res = mPMGJni.setAudioCompress(enable);

    if(false == res) {
      ret = ResultCode.FAILED;
    }

    return ret;
  }

	/**
	 * 歌ナビ初期化
	 * @param defaultPath	デフォルトパス
	 * @return	設定結果
	 */
	public ResultCode singNowInitialize(String defaultPath) {

    // Checked before the null check, so an unsupported build reports NOT_SUPPORTED even without a
    // native handle.
    if(!mIsSingNowSupported) {
      return ResultCode.NOT_SUPPORTED;
    }

		ResultCode ret = ResultCode.SUCCESS;

		if(null == mPMGJni) {
			return ResultCode.FAILED;
		}

		/* 再生中は初期化できない */
		if(isPlaying()) {
			return ResultCode.FAILED;
		}

		// Closing first lets initialization be repeated. A failed close sets FAILED, but the open
		// is still attempted.
		int err = mPMGJni.saClose();
		if( err != 600 ) {
			ret = ResultCode.FAILED;
		}

		err = mPMGJni.saOpen(defaultPath);

		/* TTSバージョン取得 */
		mSingNowStatus.setTTSVersion(mPMGJni.getTTSVersion());

		if( err != 600 ) {
			ret = ResultCode.FAILED;
		}
		else {
      // After a successful open, the cached enable, guide balance and emphasis settings are
      // applied again in this order. The first failure is returned.
      ret = singNowSetEnable(mSingNowStatus.isSingNowEnable());
      if(ret != ResultCode.SUCCESS) {
        return ret;
      }

      ret = singNowSetGuideBalance(mSingNowStatus.getGuideBalance());
      if(ret != ResultCode.SUCCESS) {
        return ret;
      }

      ret = singNowSetEmphasiseEnanble(mSingNowStatus.isEmphasiseEnable());
      if(ret != ResultCode.SUCCESS) {
        return ret;
      }
		}

		return ret;
	}

  /**
  * 　歌ナビ初期化(辞書ファイルとキーを直接指定)
  * @return 歌ナビ初期化結果
  */
  public ResultCode singNowInitialize(String voiceDictionaly, String pronounceDictionaly, String libraryLimitFile,
                                                ByteBuffer voiceLimitKey, ByteBuffer pronounceLimitKey, ByteBuffer libraryLimitKey) {

    if(!mIsSingNowSupported) {
      return ResultCode.NOT_SUPPORTED;
    }

    ResultCode ret = ResultCode.SUCCESS;

    if(null == mPMGJni) {
      return ResultCode.FAILED;
    }

    /* 再生中は初期化できない */
    if(isPlaying()) {
      return ResultCode.FAILED;
    }

    int err = mPMGJni.saClose();
    if( err != 600 ) {
      ret = ResultCode.FAILED;
    }

    err = mPMGJni.saOpenDirect(voiceDictionaly, pronounceDictionaly, libraryLimitFile,
                                voiceLimitKey, pronounceLimitKey, libraryLimitKey);

    /* TTSバージョン取得 */
    mSingNowStatus.setTTSVersion(mPMGJni.getTTSVersion());

    /* ガイド音量設定 */
    singNowSetGuideBalance(1.0f);

    if( err == 600 ) {
      ret = ResultCode.SUCCESS;

    }
    else {
      ret = ResultCode.FAILED;
    }

    return ret;
  }

}
