/*
 * Stand-in for the native engine library "PMG" (outside code that can't be had): its SingNow guide
 * engine. Part of the engine stand-in that ShadowPMGJni plays under Robolectric; see README.md.
 * The guide voice dictionaries are opened with licence keys that the stand-in cannot check, so
 * saOpenDirect and saChangeGuideVoice always refuse; no key is made anywhere.
 */
package jp.selvedex.mle.pmg.standin;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** SingNow: guide settings, SA data checks and the SA data loaded into each deck. */
class StandInSingNow {
    static final int SA_NO_ERR = 600;
    static final int SA_ERR = 601;
    static final int SA_LICENCE_REFUSED = 640;
    static final String TTS_VERSION = "PMG engine stand-in (no TTS)";

    /** The fixed timing and amplitude blocks of SA data version 3 follow its size word. */
    static final int SA3_MODES_AT = 4 + 780 + 2052;

    /** The SA data that a deck holds, as loadSADataBinDirect handed it over. */
    static final class Loaded {
        final byte[] data;
        final int guideMode;
        final int offset;

        Loaded(byte[] data, int guideMode, int offset) {
            this.data = data;
            this.guideMode = guideMode;
            this.offset = offset;
        }
    }

    private boolean mOpened = false;
    private float mGuideBalance = 1.0f;
    private boolean mUse = false;
    private boolean mEmphasise = false;
    private final int[] mGuideMode = new int[2];
    private final Loaded[] mLoaded = new Loaded[2];

    synchronized int open(String folder) {
        if (null == folder || !new File(folder).isDirectory()) {
            return SA_ERR;
        }
        // a newly opened guide engine starts from its defaults
        mOpened = true;
        mGuideBalance = 1.0f;
        mUse = false;
        mEmphasise = false;
        return SA_NO_ERR;
    }

    synchronized int close() {
        mOpened = false;
        return SA_NO_ERR;
    }

    synchronized int use(boolean use) {
        mUse = use;
        return SA_NO_ERR;
    }

    synchronized int emphasise(boolean on) {
        mEmphasise = on;
        return SA_NO_ERR;
    }

    synchronized int setGuideBalance(float balance) {
        if (!(balance >= 0.0f && balance <= 1.0f)) {
            return SA_ERR;
        }
        mGuideBalance = balance;
        return SA_NO_ERR;
    }

    synchronized float getGuideBalance() {
        return mGuideBalance;
    }

    synchronized int setGuideMode(int channel, int mode) {
        if (channel < 0 || channel > 1 || mode < 0) {
            return SA_ERR;
        }
        mGuideMode[channel] = mode;
        return SA_NO_ERR;
    }

    // ---------------------------------------------------------------- SA data

    /** The SA data (size word + body) from a buffer, or null when the size word does not fit. */
    static byte[] read(ByteBuffer buffer, int size) {
        if (null == buffer || size < 4 || size > buffer.capacity()) {
            return null;
        }
        byte[] data = new byte[size];
        buffer.duplicate().clear().get(data);
        return data;
    }

    /**
     * The mode count of SA data, compact (modes right after the size word) or version 3 (modes
     * after the fixed blocks), or -1 when it is neither.
     */
    static int modeNum(byte[] data) {
        if (null == data || data.length < 6) {
            return -1;
        }
        ByteBuffer in = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        if (in.getInt(0) != data.length - 4) {
            return -1;
        }
        int num = modesAt(in, 4);
        return (num >= 0) ? num : modesAt(in, SA3_MODES_AT);
    }

    /** Walks the mode blocks (a size word and its bytes each) from start; -1 unless they end the data. */
    private static int modesAt(ByteBuffer in, int start) {
        if (start + 2 > in.limit()) {
            return -1;
        }
        int num = in.getShort(start);
        long position = start + 2;
        for (int i = 0; i < num; i++) {
            if (position + 4 > in.limit()) {
                return -1;
            }
            int size = in.getInt((int) position);
            if (size < 0) {
                return -1;
            }
            position += 4L + size;
        }
        return (num >= 0 && position == in.limit()) ? num : -1;
    }

    /**
     * The SA offset (ms): the music file's lead-in less the lead-in that the SA data's timing block
     * starts with (its first word, ms); -1000000 when the file or the data can't be read.
     */
    static int calcOffset(ByteBuffer saData, String path) {
        if (null == saData || saData.capacity() < 8) {
            return StandInMusicDB.SA_OFFSET_UNSET;
        }
        int reference = saData.duplicate().order(ByteOrder.LITTLE_ENDIAN).getInt(4);
        try (StandInSound.Wav wav = StandInSound.openWav(path)) {
            if (null == wav) {
                return StandInMusicDB.SA_OFFSET_UNSET;
            }
            return (int) ((long) StandInAnalysis.leadInFrames(wav) * 1000 / wav.rate) - reference;
        } catch (IOException e) {
            return StandInMusicDB.SA_OFFSET_UNSET;
        }
    }

    synchronized int load(ByteBuffer saData, int guideMode, int offset, int deck) {
        if (deck < 0 || deck > 1 || null == saData || saData.capacity() < 4) {
            return SA_ERR;
        }
        int size = saData.duplicate().order(ByteOrder.LITTLE_ENDIAN).getInt(0) + 4;
        byte[] data = read(saData, size);
        int modes = modeNum(data);
        if (modes < 0 || guideMode < 0 || guideMode >= Math.max(1, modes)) {
            return SA_ERR;
        }
        mLoaded[deck] = new Loaded(data, guideMode, offset);
        return SA_NO_ERR;
    }

    synchronized boolean clear(int deck) {
        if (deck < 0 || deck > 1) {
            return false;
        }
        mLoaded[deck] = null;
        return true;
    }

    synchronized Loaded loaded(int deck) {
        return mLoaded[deck];
    }
}
