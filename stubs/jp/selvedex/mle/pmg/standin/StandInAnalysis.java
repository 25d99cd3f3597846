/*
 * Stand-in for the native engine library "PMG" (outside code that can't be had): its music analysis
 * and smart shuffle. Part of the engine stand-in that ShadowPMGJni plays under Robolectric; see README.md.
 * The analysis is plain but real: an energy envelope (100 per second) of the samples it is given,
 * the tempo from the autocorrelation of the envelope's onsets, the RMS level and the lead-in silence.
 */
package jp.selvedex.mle.pmg.standin;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Music analysis, feature and offset data, and smart shuffle. */
class StandInAnalysis {
    static final int FEATURE_DATA_SIZE = 64;
    static final int ANALYZE_DATA_MAX_SIZE = 38005;
    private static final int ANALYZE_MAGIC = 0x41474D50; // "PMGA"
    private static final int FEATURE_MAGIC = 0x46474D50; // "PMGF"
    private static final int ANALYZE_HEADER_SIZE = 32;
    private static final int ENVELOPE_PER_SEC = 100;
    private static final int DIGEST_SEC = 20;
    private static final int BLOCK_FRAMES = 1024;
    private static final double TARGET_LEVEL = 0.1;
    private static final double MIN_BPM = 60;
    private static final double MAX_BPM = 200;

    /** Energy envelope, RMS level and lead-in of a stream of interleaved 16-bit samples. */
    static final class Envelope {
        final int rate;
        final int channels;
        final int hopFrames;
        private final List<Float> values = new ArrayList<>();
        private double hopSum = 0;
        private int hopFill = 0;
        private double totalSum = 0;
        private long totalCount = 0;
        long frames = 0;
        long leadIn = -1;

        Envelope(int rate, int channels) {
            this.rate = rate;
            this.channels = channels;
            this.hopFrames = Math.max(1, rate / ENVELOPE_PER_SEC);
        }

        void add(short[] samples, int count) {
            for (int i = 0; i + channels <= count; i += channels) {
                double frameSum = 0;
                boolean loud = false;
                for (int c = 0; c < channels; c++) {
                    double v = samples[i + c] / 32768.0;
                    frameSum += v * v;
                    loud |= Math.abs(samples[i + c]) > StandInSound.SILENCE_THRESHOLD;
                }
                if (loud && leadIn < 0) {
                    leadIn = frames;
                }
                hopSum += frameSum / channels;
                totalSum += frameSum;
                totalCount += channels;
                frames++;
                if (++hopFill == hopFrames) {
                    values.add((float) Math.sqrt(hopSum / hopFrames));
                    hopSum = 0;
                    hopFill = 0;
                }
            }
        }

        void add(ByteBuffer pcm, int bytes) {
            ByteBuffer in = pcm.duplicate().order(ByteOrder.LITTLE_ENDIAN);
            short[] samples = new short[bytes / 2];
            for (int i = 0; i < samples.length; i++) {
                samples[i] = in.getShort(2 * i);
            }
            add(samples, samples.length);
        }

        float[] values() {
            float[] out = new float[values.size()];
            for (int i = 0; i < out.length; i++) {
                out[i] = values.get(i);
            }
            return out;
        }

        float level() {
            return totalCount == 0 ? 0 : (float) Math.sqrt(totalSum / totalCount);
        }

        /** First hop of the loudest DIGEST_SEC window (0 for a shorter stream). */
        int digestStartHop() {
            float[] env = values();
            int window = DIGEST_SEC * ENVELOPE_PER_SEC;
            if (env.length <= window) {
                return 0;
            }
            double sum = 0;
            for (int i = 0; i < window; i++) {
                sum += env[i] * env[i];
            }
            double best = sum;
            int bestStart = 0;
            for (int start = 1; start + window <= env.length; start++) {
                sum += env[start + window - 1] * env[start + window - 1] - env[start - 1] * env[start - 1];
                if (sum > best) {
                    best = sum;
                    bestStart = start;
                }
            }
            return bestStart;
        }
    }

    /** What the analysis found; written as analysis data and turned into feature data. */
    static final class Result {
        int rate;
        int channels;
        int totalFrames;
        float level;
        int leadIn;
        int digestStart;
        float[] digestEnvelope;
    }

    private final StandInDecks mDecks;
    private volatile boolean mRunning = false;
    private volatile boolean mCancel = false;
    // the streamed analysis (PMGMusicAnalyzer)
    private Envelope mStream = null;
    private Envelope mDigest = null;
    private int mDigestStart = 0;

    StandInAnalysis(StandInDecks decks) {
        mDecks = decks;
    }

    // ---------------------------------------------------------------- analysis of a file

    boolean analyzeFile(String path, int waitUsec, ByteBuffer analyzeData, ByteBuffer featureData) {
        if (null == analyzeData || null == featureData || analyzeData.capacity() < ANALYZE_HEADER_SIZE
                || featureData.capacity() < FEATURE_DATA_SIZE) {
            return false;
        }
        mCancel = false;
        mRunning = true;
        try (StandInSound.Wav wav = StandInSound.openWav(path)) {
            if (null == wav) {
                return false;
            }
            Envelope whole = new Envelope(wav.rate, wav.channels);
            for (int frame = 0; frame < wav.frames; frame += BLOCK_FRAMES) {
                if (mCancel) {
                    return false;
                }
                short[] block = wav.read(frame, BLOCK_FRAMES);
                whole.add(block, block.length);
                TimeUnit.MICROSECONDS.sleep(waitUsec);
            }
            int start = whole.digestStartHop() * whole.hopFrames;
            Envelope digest = new Envelope(wav.rate, wav.channels);
            short[] window = wav.read(start, DIGEST_SEC * wav.rate);
            digest.add(window, window.length);
            write(result(whole, digest, start), analyzeData, featureData);
            return true;
        } catch (IOException | InterruptedException e) {
            return false;
        } finally {
            mRunning = false;
        }
    }

    boolean cancel() {
        if (!mRunning) {
            return false;
        }
        mCancel = true;
        return true;
    }

    // ---------------------------------------------------------------- streamed analysis

    boolean startStream(long totalSamples) {
        if (totalSamples <= 0) {
            return false;
        }
        mStream = new Envelope(mDecks.rate(), mDecks.channels());
        mDigest = null;
        mDigestStart = 0;
        return true;
    }

    boolean addStream(int bytes, ByteBuffer stream) {
        if (null == mStream || null == stream || bytes <= 0 || bytes > stream.capacity()) {
            return false;
        }
        mStream.add(stream, bytes);
        return true;
    }

    /** Gives the byte offset of the digest (the loudest 20 seconds) in the stream. */
    boolean endStream(int[] digestOffset) {
        if (null == mStream || mStream.frames == 0) {
            return false;
        }
        mDigestStart = mStream.digestStartHop() * mStream.hopFrames;
        digestOffset[0] = mDigestStart * mStream.channels * 2;
        return true;
    }

    boolean setDigest(ByteBuffer digest) {
        if (null == mStream || null == digest) {
            return false;
        }
        mDigest = new Envelope(mStream.rate, mStream.channels);
        mDigest.add(digest, digest.capacity());
        return true;
    }

    boolean getStreamResult(ByteBuffer analyzeData, ByteBuffer featureData) {
        if (null == mStream || null == mDigest || null == analyzeData || null == featureData) {
            return false;
        }
        write(result(mStream, mDigest, mDigestStart), analyzeData, featureData);
        mStream = null;
        mDigest = null;
        return true;
    }

    private static Result result(Envelope whole, Envelope digest, int digestStart) {
        Result r = new Result();
        r.rate = whole.rate;
        r.channels = whole.channels;
        r.totalFrames = (int) whole.frames;
        r.level = whole.level();
        r.leadIn = (int) Math.max(0, whole.leadIn);
        r.digestStart = digestStart;
        float[] env = digest.values();
        int max = (ANALYZE_DATA_MAX_SIZE - ANALYZE_HEADER_SIZE) / 4;
        r.digestEnvelope = (env.length > max) ? java.util.Arrays.copyOf(env, max) : env;
        return r;
    }

    private static void write(Result r, ByteBuffer analyzeData, ByteBuffer featureData) {
        ByteBuffer out = analyzeData.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        int count = Math.min(r.digestEnvelope.length, (analyzeData.capacity() - ANALYZE_HEADER_SIZE) / 4);
        out.putInt(0, ANALYZE_MAGIC);
        out.putInt(4, r.rate);
        out.putInt(8, r.channels);
        out.putInt(12, r.totalFrames);
        out.putFloat(16, r.level);
        out.putInt(20, r.leadIn);
        out.putInt(24, r.digestStart);
        out.putInt(28, count);
        for (int i = 0; i < count; i++) {
            out.putFloat(ANALYZE_HEADER_SIZE + 4 * i, r.digestEnvelope[i]);
        }
        format(analyzeData, featureData);
    }

    // ---------------------------------------------------------------- analysis and feature data

    /** Turns analysis data into feature data: the tempo comes from the digest's envelope. */
    static boolean format(ByteBuffer analyzeData, ByteBuffer featureData) {
        if (null == analyzeData || null == featureData || featureData.capacity() < FEATURE_DATA_SIZE
                || analyzeData.capacity() < ANALYZE_HEADER_SIZE) {
            return false;
        }
        ByteBuffer in = analyzeData.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        int count = in.getInt(28);
        if (in.getInt(0) != ANALYZE_MAGIC || count < 0 || ANALYZE_HEADER_SIZE + 4L * count > analyzeData.capacity()) {
            return false;
        }
        int rate = in.getInt(4);
        float[] env = new float[count];
        for (int i = 0; i < count; i++) {
            env[i] = in.getFloat(ANALYZE_HEADER_SIZE + 4 * i);
        }
        ByteBuffer out = featureData.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < FEATURE_DATA_SIZE; i++) {
            out.put(i, (byte) 0);
        }
        out.putInt(0, FEATURE_MAGIC);
        out.putFloat(4, estimateTempo(env, (double) rate / Math.max(1, rate / ENVELOPE_PER_SEC)));
        out.putFloat(8, in.getFloat(16));
        out.putInt(12, in.getInt(20));
        out.putInt(16, rate);
        out.putInt(20, in.getInt(8));
        out.putInt(24, in.getInt(12));
        return true;
    }

    /** The feature data, little-endian, or null when it is not feature data. */
    static ByteBuffer feature(byte[] data) {
        if (null == data || data.length < FEATURE_DATA_SIZE) {
            return null;
        }
        ByteBuffer in = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        return (in.getInt(0) == FEATURE_MAGIC) ? in : null;
    }

    static ByteBuffer feature(ByteBuffer data) {
        if (null == data || data.capacity() < FEATURE_DATA_SIZE) {
            return null;
        }
        byte[] bytes = new byte[FEATURE_DATA_SIZE];
        data.duplicate().clear().get(bytes);
        return feature(bytes);
    }

    static float tempo(ByteBuffer feature) {
        return feature.getFloat(4);
    }

    static float level(ByteBuffer feature) {
        return feature.getFloat(8);
    }

    /** Tempo (BPM) from the autocorrelation of the envelope's onsets, 0 when none shows. */
    static float estimateTempo(float[] env, double envRate) {
        int n = env.length;
        double[] onset = new double[n];
        for (int k = 1; k < n; k++) {
            onset[k] = Math.max(0, env[k] - env[k - 1]);
        }
        int minLag = (int) Math.floor(envRate * 60 / MAX_BPM);
        int maxLag = (int) Math.ceil(envRate * 60 / MIN_BPM);
        if (n < maxLag + 2) {
            return 0;
        }
        double[] r = new double[maxLag + 2];
        for (int lag = minLag - 1; lag <= maxLag + 1; lag++) {
            double sum = 0;
            for (int k = 0; k + lag < n; k++) {
                sum += onset[k] * onset[k + lag];
            }
            r[lag] = sum;
        }
        int best = -1;
        for (int lag = minLag; lag <= maxLag; lag++) {
            if (r[lag] > 0 && (best < 0 || r[lag] > r[best])) {
                best = lag;
            }
        }
        if (best < 0) {
            return 0;
        }
        double d = r[best - 1] - 2 * r[best] + r[best + 1];
        double shift = (d != 0) ? Math.max(-0.5, Math.min(0.5, 0.5 * (r[best - 1] - r[best + 1]) / d)) : 0;
        return (float) (60 * envRate / (best + shift));
    }

    // ---------------------------------------------------------------- offsets

    /** Level correction that brings the measured RMS level to the engine's target level. */
    static float levelCorrection(double level) {
        if (level <= 0) {
            return 1.0f;
        }
        return (float) Math.max(0.25, Math.min(4.0, TARGET_LEVEL / level));
    }

    /** Offsets from the music file itself: the level correction and the lead-in silence. */
    boolean fileOffsets(String path, ByteBuffer featureData, float[] soundLevel, int[] offsetSample, int[] offsetTime) {
        ByteBuffer feature = feature(featureData);
        if (null == feature) {
            return false;
        }
        try (StandInSound.Wav wav = StandInSound.openWav(path)) {
            if (null == wav) {
                return false;
            }
            setOffsets(leadInFrames(wav), wav.rate, level(feature), soundLevel, offsetSample, offsetTime);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** The frames of silence that a WAV file starts with (0 when it is silent throughout). */
    static int leadInFrames(StandInSound.Wav wav) throws IOException {
        Envelope scan = new Envelope(wav.rate, wav.channels);
        for (int frame = 0; frame < wav.frames && scan.leadIn < 0; frame += BLOCK_FRAMES) {
            short[] block = wav.read(frame, BLOCK_FRAMES);
            scan.add(block, block.length);
        }
        return (int) Math.max(0, scan.leadIn);
    }

    /** Where PMGMusicAnalyzer starts decoding for the offset: half a second before the lead-in (frames). */
    static int offsetSamplePoint(ByteBuffer feature) {
        return Math.max(0, feature.getInt(12) - feature.getInt(16) / 2);
    }

    /** Offsets from PCM that starts at offsetSamplePoint: the lead-in is found in the samples. */
    boolean pcmOffsets(ByteBuffer featureData, ByteBuffer pcm, double level, int[] offsetSample, int[] offsetTime,
            float[] soundLevel) {
        ByteBuffer feature = feature(featureData);
        if (null == feature || null == pcm) {
            return false;
        }
        int rate = feature.getInt(16);
        int channels = Math.max(1, feature.getInt(20));
        Envelope scan = new Envelope(rate, channels);
        scan.add(pcm, pcm.capacity());
        int leadIn = (scan.leadIn < 0) ? feature.getInt(12) : offsetSamplePoint(feature) + (int) scan.leadIn;
        setOffsets(leadIn, rate, level, soundLevel, offsetSample, offsetTime);
        return true;
    }

    private void setOffsets(int leadInFrames, int rate, double level, float[] soundLevel, int[] offsetSample,
            int[] offsetTime) {
        soundLevel[0] = levelCorrection(level);
        offsetSample[0] = leadInFrames * mDecks.channels();
        offsetTime[0] = (int) ((long) leadInFrames * 1000 / rate);
    }

    // ---------------------------------------------------------------- smart shuffle

    /** Orders the indices by closeness of their tempo to the base's (the base first). */
    static boolean smartShuffle(long[] idList, float[] bpmList, int baseIdx, long[] outList, short[] outNum) {
        int n = idList.length;
        if (n == 0 || bpmList.length < n || outList.length < n) {
            return false;
        }
        int base = 0;
        for (int i = 0; i < n; i++) {
            if (idList[i] == baseIdx) {
                base = i;
            }
        }
        final float baseBpm = bpmList[base];
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            if (i != base) {
                order.add(i);
            }
        }
        order.sort((a, b) -> Float.compare(Math.abs(bpmList[a] - baseBpm), Math.abs(bpmList[b] - baseBpm)));
        outList[0] = idList[base];
        for (int i = 0; i < order.size(); i++) {
            outList[i + 1] = idList[order.get(i)];
        }
        outNum[0] = (short) n;
        return true;
    }
}
