/*
 * Stand-in for the native engine library "PMG" (outside code that can't be had): its sound helpers.
 * Part of the engine stand-in that ShadowPMGJni plays under Robolectric; see README.md.
 * WAV files (16-bit PCM) are read and written for real, pink noise is generated for real and the
 * FFT is a real windowed FFT.
 */
package jp.selvedex.mle.pmg.standin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/** WAV reading and writing, pink noise and the FFT. */
final class StandInSound {
    static final int SILENCE_THRESHOLD = 328; // 1 % of full scale

    private StandInSound() {
    }

    /** An open 16-bit PCM WAV file. */
    static final class Wav implements AutoCloseable {
        final RandomAccessFile file;
        final int channels;
        final int rate;
        final long dataStart;
        final int frames;

        private Wav(RandomAccessFile file, int channels, int rate, long dataStart, int frames) {
            this.file = file;
            this.channels = channels;
            this.rate = rate;
            this.dataStart = dataStart;
            this.frames = frames;
        }

        /** Reads up to count frames from frame on, interleaved with this file's channels. */
        short[] read(int frame, int count) throws IOException {
            int n = Math.max(0, Math.min(count, frames - frame));
            byte[] bytes = new byte[n * channels * 2];
            file.seek(dataStart + (long) frame * channels * 2);
            file.readFully(bytes);
            short[] samples = new short[n * channels];
            for (int i = 0; i < samples.length; i++) {
                samples[i] = (short) ((bytes[2 * i] & 0xff) | (bytes[2 * i + 1] << 8));
            }
            return samples;
        }

        @Override
        public void close() {
            try {
                file.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }

    /** Opens a 16-bit PCM WAV file, or returns null when the file is missing or another format. */
    static Wav openWav(String path) {
        if (null == path || !new File(path).isFile()) {
            return null;
        }
        RandomAccessFile file = null;
        try {
            file = new RandomAccessFile(path, "r");
            if (readTag(file) != 0x46464952 /* RIFF */) {
                file.close();
                return null;
            }
            file.readInt();
            if (readTag(file) != 0x45564157 /* WAVE */) {
                file.close();
                return null;
            }
            int channels = 0;
            int rate = 0;
            int bits = 0;
            int format = 0;
            while (file.getFilePointer() + 8 <= file.length()) {
                int tag = readTag(file);
                long size = readLE32(file) & 0xffffffffL;
                long body = file.getFilePointer();
                if (tag == 0x20746d66 /* "fmt " */) {
                    format = readLE16(file);
                    channels = readLE16(file);
                    rate = readLE32(file);
                    file.skipBytes(6);
                    bits = readLE16(file);
                } else if (tag == 0x61746164 /* "data" */) {
                    if (format != 1 || bits != 16 || channels <= 0 || rate <= 0) {
                        file.close();
                        return null;
                    }
                    long available = Math.min(size, file.length() - body);
                    return new Wav(file, channels, rate, body, (int) (available / (channels * 2)));
                }
                file.seek(body + size + (size & 1));
            }
            file.close();
        } catch (IOException e) {
            if (null != file) {
                try {
                    file.close();
                } catch (IOException ignored) {
                    // nothing to do
                }
            }
        }
        return null;
    }

    /** Converts interleaved samples to another channel count (copy up, average down). */
    static short[] convertChannels(short[] in, int from, int to) {
        if (from == to) {
            return in;
        }
        int frames = in.length / from;
        short[] out = new short[frames * to];
        for (int f = 0; f < frames; f++) {
            if (to == 1) {
                int sum = 0;
                for (int c = 0; c < from; c++) {
                    sum += in[f * from + c];
                }
                out[f] = (short) (sum / from);
            } else {
                for (int c = 0; c < to; c++) {
                    out[f * to + c] = in[f * from + Math.min(c, from - 1)];
                }
            }
        }
        return out;
    }

    private static int readTag(RandomAccessFile file) throws IOException {
        return readLE32(file);
    }

    private static int readLE32(RandomAccessFile file) throws IOException {
        int b0 = file.read();
        int b1 = file.read();
        int b2 = file.read();
        int b3 = file.read();
        if ((b0 | b1 | b2 | b3) < 0) {
            throw new IOException("end of file");
        }
        return b0 | (b1 << 8) | (b2 << 16) | (b3 << 24);
    }

    private static int readLE16(RandomAccessFile file) throws IOException {
        int b0 = file.read();
        int b1 = file.read();
        if ((b0 | b1) < 0) {
            throw new IOException("end of file");
        }
        return b0 | (b1 << 8);
    }

    /** Writes size bytes of PCM as a WAV file. */
    static boolean writeWav(byte[] pcm, String path, int size, int rate, int bits, int channels) {
        if (null == pcm || null == path || size < 0 || size > pcm.length || rate <= 0 || bits != 16 || channels <= 0) {
            return false;
        }
        int blockAlign = channels * bits / 8;
        byte[] header = new byte[44];
        putTag(header, 0, "RIFF");
        putLE32(header, 4, 36 + size);
        putTag(header, 8, "WAVE");
        putTag(header, 12, "fmt ");
        putLE32(header, 16, 16);
        putLE16(header, 20, 1);
        putLE16(header, 22, channels);
        putLE32(header, 24, rate);
        putLE32(header, 28, rate * blockAlign);
        putLE16(header, 32, blockAlign);
        putLE16(header, 34, bits);
        putTag(header, 36, "data");
        putLE32(header, 40, size);
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(header);
            out.write(pcm, 0, size);
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    private static void putTag(byte[] b, int at, String tag) {
        for (int i = 0; i < 4; i++) {
            b[at + i] = (byte) tag.charAt(i);
        }
    }

    private static void putLE32(byte[] b, int at, int v) {
        putLE16(b, at, v);
        putLE16(b, at + 2, v >>> 16);
    }

    private static void putLE16(byte[] b, int at, int v) {
        b[at] = (byte) v;
        b[at + 1] = (byte) (v >>> 8);
    }

    /** Pink noise (Paul Kellet's filter over white noise) as 16-bit little-endian mono samples. */
    static boolean pinkNoise(byte[] pcm, int numSamples, float amplitude) {
        if (null == pcm || numSamples <= 0 || pcm.length < numSamples * 2 || amplitude <= 0 || amplitude > 1) {
            return false;
        }
        java.util.Random random = new java.util.Random();
        double b0 = 0, b1 = 0, b2 = 0, b3 = 0, b4 = 0, b5 = 0, b6 = 0;
        for (int i = 0; i < numSamples; i++) {
            double white = random.nextDouble() * 2 - 1;
            b0 = 0.99886 * b0 + white * 0.0555179;
            b1 = 0.99332 * b1 + white * 0.0750759;
            b2 = 0.96900 * b2 + white * 0.1538520;
            b3 = 0.86650 * b3 + white * 0.3104856;
            b4 = 0.55000 * b4 + white * 0.5329522;
            b5 = -0.7616 * b5 - white * 0.0168980;
            double pink = (b0 + b1 + b2 + b3 + b4 + b5 + b6 + white * 0.5362) * 0.11;
            b6 = white * 0.115926;
            int v = (int) Math.round(Math.max(-1, Math.min(1, pink)) * amplitude * 32767);
            pcm[2 * i] = (byte) v;
            pcm[2 * i + 1] = (byte) (v >> 8);
        }
        return true;
    }

    /** Window coefficients: 0 rectangular, 1 Hann, 2 Hamming, 3 Blackman; null for another type. */
    static double[] window(int type, int n) {
        double[] w = new double[n];
        for (int i = 0; i < n; i++) {
            double x = 2 * Math.PI * i / (n - 1);
            switch (type) {
                case 0:
                    w[i] = 1;
                    break;
                case 1:
                    w[i] = 0.5 - 0.5 * Math.cos(x);
                    break;
                case 2:
                    w[i] = 0.54 - 0.46 * Math.cos(x);
                    break;
                case 3:
                    w[i] = 0.42 - 0.5 * Math.cos(x) + 0.08 * Math.cos(2 * x);
                    break;
                default:
                    return null;
            }
        }
        return w;
    }

    /**
     * Magnitude spectrum of n (a power of two) windowed samples in [-1, 1]: bins 0..n/2, scaled so
     * that a full-scale sine at a bin's frequency gives amplitude 1.
     */
    static double[] spectrum(double[] samples, double[] window) {
        int n = samples.length;
        double[] re = new double[n];
        double[] im = new double[n];
        double gain = 0;
        for (int i = 0; i < n; i++) {
            re[i] = samples[i] * window[i];
            gain += window[i];
        }
        fft(re, im);
        double[] amp = new double[n / 2 + 1];
        for (int k = 0; k <= n / 2; k++) {
            amp[k] = Math.hypot(re[k], im[k]) * ((k == 0 || k == n / 2) ? 1 : 2) / gain;
        }
        return amp;
    }

    static boolean isPowerOfTwo(int n) {
        return n >= 2 && (n & (n - 1)) == 0;
    }

    /** In-place iterative radix-2 FFT. */
    private static void fft(double[] re, double[] im) {
        int n = re.length;
        for (int i = 1, j = 0; i < n; i++) {
            int bit = n >> 1;
            for (; (j & bit) != 0; bit >>= 1) {
                j ^= bit;
            }
            j ^= bit;
            if (i < j) {
                double t = re[i];
                re[i] = re[j];
                re[j] = t;
                t = im[i];
                im[i] = im[j];
                im[j] = t;
            }
        }
        for (int len = 2; len <= n; len <<= 1) {
            double angle = -2 * Math.PI / len;
            for (int i = 0; i < n; i += len) {
                for (int k = 0; k < len / 2; k++) {
                    double wr = Math.cos(angle * k);
                    double wi = Math.sin(angle * k);
                    int a = i + k;
                    int b = a + len / 2;
                    double xr = re[b] * wr - im[b] * wi;
                    double xi = re[b] * wi + im[b] * wr;
                    re[b] = re[a] - xr;
                    im[b] = im[a] - xi;
                    re[a] += xr;
                    im[a] += xi;
                }
            }
        }
    }

    static double toDecibel(double amplitude) {
        return 20 * Math.log10(Math.max(amplitude, 1e-10));
    }
}
