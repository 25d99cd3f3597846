/*
 * Keeps the multi-band equalizer state: the active band type, a list of band gains and a
 * fixed-size custom gain array for each band count. The band count doubles as the array length,
 * and customData selects the array, or null for the type without bands. Custom data is copied into
 * and out of these arrays, never shared by reference.
 */
package jp.selvedex.mle.pmg.player.data;

import java.util.ArrayList;

/**
 * マルチバンドイコライザの設定状態
 */
public class MultiBandEqualizerStatus {

    /** イコライザのバンドタイプ (値はバンド数) */
    public enum EqualizerType {
        /**
         * Each value is the band count, and getBandGainInfoSize uses it as the array size.
         * TYPE_NONE's count of 0 means no bands and no custom array.
         */
        TYPE_NONE(0),       // EQ OFF
        TYPE_5_BAND(5),
        TYPE_13_BAND(13),
        TYPE_31_BAND(31);

        private int mValue;

        EqualizerType(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    /** プリセットID */
    public enum PresetId {
        /**
         * getValue gives 0 for CUSTOM and 1 for BASS_BOOST.
         */
        CUSTOM(0),          // setMultiBandEqualizerCustomData() で設定したデータ
        BASS_BOOST(1);      // 低域強調

        private int mValue;

        PresetId(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    /**
     * The equalizer starts off, so no band type is active.
     */
    private EqualizerType mEqualizerType = EqualizerType.TYPE_NONE;
    /**
     * The getter returns this list itself, so a caller that changes it changes this state. The
     * setter replaces it with a copy instead.
     */
    private ArrayList<Float> mBandGainInfo = new ArrayList<Float>();
    /**
     * Each custom array's length equals the band count of its type. Both copy methods depend on
     * those lengths.
     */
    private float[] mCustomData5 = new float[5];
    private float[] mCustomData13 = new float[13];
    private float[] mCustomData31 = new float[31];

    public EqualizerType getEqualizerType() {
        return mEqualizerType;
    }

    public void setEqualizerType(EqualizerType type) {
        mEqualizerType = type;
    }

    public ArrayList<Float> getBandGainInfo() {
        return mBandGainInfo;
    }

    public void setBandGainInfo(ArrayList<Float> bandGainInfo) {
        // Copies the caller's list, so later changes to the argument do not reach this state. A
        // null argument throws NullPointerException.
        mBandGainInfo = new ArrayList<Float>(bandGainInfo);
    }

    /**
     * バンドタイプのゲイン配列サイズ (バンド数)
     */
    public int getBandGainInfoSize(EqualizerType type) {
        // Returns the band count directly. For example, TYPE_31_BAND gives 31 and TYPE_NONE gives
        // 0.
        return type.getValue();
    }

    /**
     * カスタムデータ取得 (バンド数分を infoArray にコピーする)
     */
    public void getCustomData(EqualizerType type, float[] infoArray) {
        // Copies the smaller of the two lengths. A 13-band request into a 31-element array fills
        // the first 13 entries and leaves the rest untouched. TYPE_NONE copies nothing.
        float[] data = customData(type);
        if (null != data) {
            System.arraycopy(data, 0, infoArray, 0, Math.min(data.length, infoArray.length));
        }
    }

    /**
     * カスタムデータ設定 (先頭からバンド数分を保持する)
     */
    public void setCustomData(EqualizerType type, float[] infoArray) {
        float[] data = customData(type);
        if (null != data) {
            // Always copies exactly the band count from infoArray. A shorter infoArray, such as 10
            // values for TYPE_13_BAND, throws IndexOutOfBoundsException and leaves the stored data
            // partly or wholly unchanged.
            System.arraycopy(infoArray, 0, data, 0, data.length);
        }
    }

    /**
     * Maps a band type to its stored array. TYPE_NONE falls to the default branch and yields null.
     * A null type throws NullPointerException at the switch.
     */
    private float[] customData(EqualizerType type) {
        switch (type) {
            case TYPE_5_BAND:
                return mCustomData5;
            case TYPE_13_BAND:
                return mCustomData13;
            case TYPE_31_BAND:
                return mCustomData31;
            default:
                return null;
        }
    }
}
