/*
 * Stand-in for the native engine library "PMG" (outside code that can't be had): its decoders,
 * its two player decks and the audio device they play on.
 * Part of the engine stand-in that ShadowPMGJni plays under Robolectric; see README.md.
 * The device is played plainly: processing() takes one block from the current deck's queue (and
 * from the other deck's while they mix), advances the positions and paces itself to the sampling
 * rate times the tempo, so playback takes real time. No sound is output.
 */
package jp.selvedex.mle.pmg.standin;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.concurrent.locks.LockSupport;

/** Decoder slots, player decks, the device and the post spectrum analyzer. */
class StandInDecks {
    static final int CROSSFADE_MSEC = 300;
    private static final int BLOCK_FRAMES = 64;
    private static final int QUEUE_CAPACITY_BLOCKS = 8;
    private static final long MAX_LAG_NANOS = 100_000_000L;

    /** One player deck. Positions and totals are channel samples. */
    private static final class Deck {
        boolean hasSource = false;
        int total = 0;
        int offset = 0;
        int position = -1;
        float tempo = 1.0f;
        final ArrayDeque<short[]> queue = new ArrayDeque<>();

        void clearSource() {
            hasSource = false;
            total = 0;
            offset = 0;
            position = -1;
            queue.clear();
        }
    }

    private final Object mLock = new Object();
    private boolean mOpened = false;
    private int mRate = 44100;
    private int mChannels = 2;
    private final StandInSound.Wav[] mDecoders = new StandInSound.Wav[2];
    private final int[] mDecoderFrame = new int[2];
    private final Deck[] mDecks = {new Deck(), new Deck()};
    private int mCurrent = 0;
    private int mMixStyle = 0;
    private boolean mPlaying = false;
    private long mClockStart = 0;
    private long mDeviceNanos = 0;

    // post spectrum analyzer
    private boolean mSpeStarted = false;
    private int mSpeSampleCnt = 0;
    private int mSpeBands = 0;
    private boolean mSpeOverlap = false;
    private double[] mSpeRing = new double[0];
    private int mSpeWrite = 0;
    private long mSpeCaptured = 0;
    private long mSpeNew = 0;

    boolean open(int rate, int channels) {
        synchronized (mLock) {
            if (rate <= 0 || channels < 1 || channels > 2) {
                return false;
            }
            closeDecoders();
            mRate = rate;
            mChannels = channels;
            mDecks[0] = new Deck();
            mDecks[1] = new Deck();
            mCurrent = 0;
            mMixStyle = 0;
            mPlaying = false;
            mSpeStarted = false;
            mOpened = true;
            return true;
        }
    }

    boolean close() {
        synchronized (mLock) {
            closeDecoders();
            mPlaying = false;
            mOpened = false;
            return true;
        }
    }

    int rate() {
        return mRate;
    }

    int channels() {
        return mChannels;
    }

    private void closeDecoders() {
        for (int id = 0; id < mDecoders.length; id++) {
            decoderClose(id);
        }
    }

    // ---------------------------------------------------------------- decoders

    int decoderOpen(int id, String path) {
        synchronized (mLock) {
            decoderClose(id);
            StandInSound.Wav wav = StandInSound.openWav(path);
            if (null == wav || wav.frames <= 0) {
                if (null != wav) {
                    wav.close();
                }
                return -1;
            }
            mDecoders[id] = wav;
            mDecoderFrame[id] = 0;
            return wav.frames * mChannels;
        }
    }

    boolean decoderClose(int id) {
        synchronized (mLock) {
            if (null != mDecoders[id]) {
                mDecoders[id].close();
                mDecoders[id] = null;
            }
            return true;
        }
    }

    /** Reads at most toWrite frames into buf; returns the channel samples that setBuffer takes. */
    int decoderRead(int id, int toWrite, ByteBuffer buf) {
        synchronized (mLock) {
            StandInSound.Wav wav = mDecoders[id];
            if (null == wav) {
                return 0;
            }
            int frames = Math.min(toWrite, buf.capacity() / (2 * mChannels));
            short[] samples;
            try {
                samples = StandInSound.convertChannels(wav.read(mDecoderFrame[id], frames), wav.channels, mChannels);
            } catch (IOException e) {
                return -1;
            }
            mDecoderFrame[id] += samples.length / mChannels;
            ByteBuffer out = buf.duplicate().order(ByteOrder.LITTLE_ENDIAN);
            for (int i = 0; i < samples.length; i++) {
                out.putShort(2 * i, samples[i]);
            }
            return samples.length;
        }
    }

    int decoderSeek(int id, int samples) {
        synchronized (mLock) {
            StandInSound.Wav wav = mDecoders[id];
            if (null == wav) {
                return -1;
            }
            mDecoderFrame[id] = Math.max(0, Math.min(wav.frames, samples / mChannels));
            return 0;
        }
    }

    // ---------------------------------------------------------------- decks

    boolean setDataSource(int id, int offsetSample, int totalSample) {
        synchronized (mLock) {
            Deck deck = mDecks[id];
            deck.clearSource();
            if (totalSample <= 0 || offsetSample < 0 || offsetSample > totalSample) {
                return false;
            }
            deck.hasSource = true;
            deck.total = totalSample;
            deck.offset = offsetSample;
            deck.position = offsetSample;
            return true;
        }
    }

    /** Clears the source of the deck that is not current. */
    boolean initializeDataSource() {
        synchronized (mLock) {
            mDecks[1 - mCurrent].clearSource();
            return true;
        }
    }

    boolean getPlayRange(int id, int[] range) {
        synchronized (mLock) {
            Deck deck = mDecks[id];
            if (!deck.hasSource || range.length < 4) {
                return false;
            }
            range[0] = deck.offset;
            range[1] = deck.total;
            range[2] = mixPoint(deck);
            range[3] = deck.offset;
            return true;
        }
    }

    private int mixPoint(Deck deck) {
        if (0 == mMixStyle) {
            return deck.total;
        }
        int crossfade = (int) ((long) CROSSFADE_MSEC * mRate / 1000) * mChannels;
        return Math.max(deck.offset, deck.total - crossfade);
    }

    boolean isBufferAvailable(int id) {
        synchronized (mLock) {
            Deck deck = mDecks[id];
            return deck.hasSource && deck.queue.size() < QUEUE_CAPACITY_BLOCKS;
        }
    }

    boolean setBuffer(int id, ByteBuffer buf, int num) {
        synchronized (mLock) {
            Deck deck = mDecks[id];
            if (!deck.hasSource || num <= 0 || num * 2 > buf.capacity()) {
                return false;
            }
            ByteBuffer in = buf.duplicate().order(ByteOrder.LITTLE_ENDIAN);
            short[] block = new short[num];
            for (int i = 0; i < num; i++) {
                block[i] = in.getShort(2 * i);
            }
            deck.queue.add(block);
            return true;
        }
    }

    int getCurrentPosition(int id) {
        synchronized (mLock) {
            return mDecks[id].position;
        }
    }

    /** Moves the current deck and drops its queue; past its out point the other deck takes over. */
    boolean seekTo(int samples) {
        synchronized (mLock) {
            Deck deck = mDecks[mCurrent];
            if (!deck.hasSource || samples < 0 || samples > deck.total) {
                return false;
            }
            deck.position = samples;
            deck.queue.clear();
            switchDecksAtOutPoint();
            return true;
        }
    }

    boolean setTempoScale(int id, float tempo) {
        synchronized (mLock) {
            if (id < 0 || id > 1 || !(tempo >= 0.5f && tempo <= 2.0f)) {
                return false;
            }
            mDecks[id].tempo = tempo;
            return true;
        }
    }

    boolean setMixStyle(int style) {
        synchronized (mLock) {
            if (style != 0 && style != 1) {
                return false;
            }
            mMixStyle = style;
            return true;
        }
    }

    // ---------------------------------------------------------------- device

    boolean play() {
        synchronized (mLock) {
            if (!mOpened) {
                return false;
            }
            mPlaying = true;
            resetClock();
            return true;
        }
    }

    boolean pause() {
        synchronized (mLock) {
            mPlaying = false;
            return mOpened;
        }
    }

    boolean stop() {
        synchronized (mLock) {
            mPlaying = false;
            mDecks[0].queue.clear();
            mDecks[1].queue.clear();
            return mOpened;
        }
    }

    boolean bufferClean() {
        synchronized (mLock) {
            resetClock();
            return mOpened;
        }
    }

    private void resetClock() {
        mClockStart = System.nanoTime();
        mDeviceNanos = 0;
    }

    /** Plays one block like an audio device, then waits until the device would want the next. */
    boolean processing() {
        long sleep;
        synchronized (mLock) {
            if (!mPlaying) {
                return false;
            }
            switchDecksAtOutPoint();
            Deck current = mDecks[mCurrent];
            Deck other = mDecks[1 - mCurrent];
            int block = BLOCK_FRAMES * mChannels;
            double[] mix = new double[block];
            boolean mixing = current.hasSource && current.position >= mixPoint(current) && other.hasSource;
            play(current, mix);
            if (mixing) {
                play(other, mix);
            }
            capture(mix);
            switchDecksAtOutPoint();
            mDeviceNanos += (long) (BLOCK_FRAMES * 1e9 / (mRate * (double) current.tempo));
            long now = System.nanoTime();
            if (now - (mClockStart + mDeviceNanos) > MAX_LAG_NANOS) {
                // far behind (the caller stalled): restart the clock instead of rushing
                resetClock();
            }
            sleep = mClockStart + mDeviceNanos - now;
        }
        if (sleep > 0) {
            LockSupport.parkNanos(sleep);
        }
        return true;
    }

    /** When the current deck has passed its out point and the other has a source, the other becomes current. */
    private void switchDecksAtOutPoint() {
        Deck current = mDecks[mCurrent];
        if (current.hasSource && current.position >= current.total && mDecks[1 - mCurrent].hasSource) {
            current.clearSource();
            mCurrent = 1 - mCurrent;
        }
    }

    private void play(Deck deck, double[] mix) {
        if (!deck.hasSource || deck.position >= deck.total) {
            return;
        }
        short[] block = deck.queue.poll();
        if (null == block) {
            return; // underrun: the device plays silence
        }
        int n = Math.min(block.length, deck.total - deck.position);
        for (int i = 0; i < n && i < mix.length; i++) {
            mix[i] += block[i] / 32768.0;
        }
        deck.position += n;
    }

    // ---------------------------------------------------------------- post spectrum analyzer

    boolean startPostSpectrum(int sampleCnt, int numBands, boolean overlap) {
        synchronized (mLock) {
            if (mSpeStarted || !StandInSound.isPowerOfTwo(sampleCnt) || numBands <= 0) {
                return false;
            }
            mSpeSampleCnt = sampleCnt;
            mSpeBands = numBands;
            mSpeOverlap = overlap;
            mSpeRing = new double[sampleCnt];
            mSpeWrite = 0;
            mSpeCaptured = 0;
            mSpeNew = 0;
            mSpeStarted = true;
            return true;
        }
    }

    boolean stopPostSpectrum() {
        synchronized (mLock) {
            mSpeStarted = false;
            return true;
        }
    }

    private void capture(double[] mix) {
        if (!mSpeStarted) {
            return;
        }
        for (int i = 0; i + mChannels <= mix.length; i += mChannels) {
            double mono = 0;
            for (int c = 0; c < mChannels; c++) {
                mono += mix[i + c];
            }
            mSpeRing[mSpeWrite] = mono / mChannels;
            mSpeWrite = (mSpeWrite + 1) % mSpeRing.length;
            mSpeCaptured++;
            mSpeNew++;
        }
    }

    /**
     * Band levels (dB) of the last sampleCnt played samples, in log-spaced bands from 20 Hz to the
     * Nyquist frequency. Without the overlap mode each block of samples is analysed once.
     */
    boolean getPostSpectrum(float[] bands, int[] numData) {
        double[] samples;
        int numBands;
        synchronized (mLock) {
            if (!mSpeStarted || mSpeCaptured < mSpeSampleCnt || (!mSpeOverlap && mSpeNew < mSpeSampleCnt)
                    || bands.length < mSpeBands) {
                return false;
            }
            samples = new double[mSpeSampleCnt];
            for (int i = 0; i < samples.length; i++) {
                samples[i] = mSpeRing[(mSpeWrite + i) % samples.length];
            }
            mSpeNew = 0;
            numBands = mSpeBands;
        }
        double[] amp = StandInSound.spectrum(samples, StandInSound.window(1, samples.length));
        double binHz = (double) mRate / samples.length;
        double low = 20;
        double high = mRate / 2.0;
        for (int b = 0; b < numBands; b++) {
            double from = low * Math.pow(high / low, (double) b / numBands);
            double to = low * Math.pow(high / low, (double) (b + 1) / numBands);
            int k0 = Math.max(1, (int) Math.ceil(from / binHz));
            int k1 = Math.min(amp.length - 1, (int) Math.floor(to / binHz));
            double power = 0;
            int count = 0;
            for (int k = k0; k <= k1; k++) {
                power += amp[k] * amp[k];
                count++;
            }
            if (0 == count) {
                int k = Math.min(amp.length - 1, Math.max(1, (int) Math.round((from + to) / 2 / binHz)));
                power = amp[k] * amp[k];
                count = 1;
            }
            bands[b] = (float) StandInSound.toDecibel(Math.sqrt(power / count));
        }
        numData[0] = numBands;
        return true;
    }
}
