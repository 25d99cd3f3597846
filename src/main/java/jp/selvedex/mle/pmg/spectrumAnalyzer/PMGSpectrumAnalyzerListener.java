package jp.selvedex.mle.pmg.spectrumAnalyzer;

/**
 * PMGSpectrumAnalyzer の解析結果通知リスナー (アプリが実装する)
 */
public interface PMGSpectrumAnalyzerListener {

    /**
     * 録音ブロックの周波数解析完了通知
     * @param frequency 各ビンの周波数(Hz)
     * @param amplitude 各ビンの振幅
     * @param decibel   各ビンのレベル(dB)
     */
    void onCompleteSpectrumAnalyze(float[] frequency, float[] amplitude, float[] decibel);
}
