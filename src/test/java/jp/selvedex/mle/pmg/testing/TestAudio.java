package jp.selvedex.mle.pmg.testing;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Writes the short 16-bit PCM WAV files that the tests play and analyse. */
public final class TestAudio {
    public static final int RATE = 44100;

    private TestAudio() {
    }

    /** A stereo tone of the given length, after leadInSec of silence. */
    public static File tone(File file, double seconds, double leadInSec, double hz) throws IOException {
        short[] pcm = new short[(int) (seconds * RATE) * 2];
        int start = (int) (leadInSec * RATE);
        for (int f = start; f < pcm.length / 2; f++) {
            short v = (short) (Math.sin(2 * Math.PI * hz * f / RATE) * 8000);
            pcm[2 * f] = v;
            pcm[2 * f + 1] = v;
        }
        return write(file, pcm, 2);
    }

    /** A stereo click track: a 10 ms burst on every beat at the given tempo, after leadInSec of silence. */
    public static File clicks(File file, double seconds, double leadInSec, double bpm) throws IOException {
        short[] pcm = new short[(int) (seconds * RATE) * 2];
        int period = (int) Math.round(RATE * 60 / bpm);
        for (int beat = (int) (leadInSec * RATE); beat < pcm.length / 2; beat += period) {
            for (int f = beat; f < Math.min(beat + RATE / 100, pcm.length / 2); f++) {
                short v = (short) (Math.sin(2 * Math.PI * 1000.0 * (f - beat) / RATE) * 20000);
                pcm[2 * f] = v;
                pcm[2 * f + 1] = v;
            }
        }
        return write(file, pcm, 2);
    }

    /** The file's PCM (the bytes after its 44-byte header). */
    public static byte[] pcmOf(File file) throws IOException {
        byte[] all = java.nio.file.Files.readAllBytes(file.toPath());
        return java.util.Arrays.copyOfRange(all, 44, all.length);
    }

    public static File write(File file, short[] pcm, int channels) throws IOException {
        ByteBuffer b = ByteBuffer.allocate(44 + pcm.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + pcm.length * 2).put("WAVE".getBytes());
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) channels).putInt(RATE)
                .putInt(RATE * channels * 2).putShort((short) (channels * 2)).putShort((short) 16);
        b.put("data".getBytes()).putInt(pcm.length * 2);
        for (short s : pcm) {
            b.putShort(s);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(b.array());
        }
        return file;
    }
}
