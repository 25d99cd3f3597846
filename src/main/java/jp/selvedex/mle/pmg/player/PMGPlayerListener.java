package jp.selvedex.mle.pmg.player;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import jp.selvedex.mle.pmg.player.data.PlayerStatus;

/**
 * PMGPlayer の状態通知リスナー (アプリが実装する)
 */
public interface PMGPlayerListener {

    /** 再生開始通知 */
    void onStartPlayMusic(int musicID);

    /** 一時停止通知 */
    void onPauseMusic();

    /**
     * 再生完了通知
     * @param endStatus     再生終了ステータス
     * @param isLast        最後の楽曲か (PMGPlayer は常に false を渡す)
     * @param playedTime    再生時間(ミリ秒)
     * @param playRangeTime 再生範囲の時間(ミリ秒)
     * @param curMusicID    再生を終えた楽曲ID
     * @param nextMusicID   次に再生する楽曲ID
     */
    void onCompletePlayMusic(PlayerStatus.PlayEndStatus endStatus, boolean isLast, int playedTime,
            int playRangeTime, int curMusicID, int nextMusicID);

    /** 楽曲解析完了通知 */
    void onCompleteMusicAnalyze(int musicID, ByteBuffer data, boolean result);

    /** 楽曲解析キャンセル通知 */
    void onCancelMusicAnalyze(int musicID);

    /** スマートシャッフル完了通知 */
    void onCompleteSmartShuffle(boolean result, ArrayList<Integer> musicList);

    /** エラー通知 */
    void onError(PlayerStatus.ErrorStatus status, int musicID);

    /** MIDIメッセージ受信通知 */
    void onReceiveMidiMessage(byte[] message, int size);

    /** Post Spectrum Analyzer のバンドレベル通知 */
    void onCompletePostSpeAna(float[] bands, int numData);
}
