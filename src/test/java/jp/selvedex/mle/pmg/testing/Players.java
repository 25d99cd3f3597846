/*
 * Helpers that tests use to open a PMGPlayer whose DB and library folder lie inside a
 * TemporaryFolder, to register generated tones, and to poll for a condition. Callers own the
 * player they get back and must close it, as PlayerTestBase does after each test.
 */
package jp.selvedex.mle.pmg.testing;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import jp.selvedex.mle.pmg.player.PMGPlayer;

import org.junit.rules.TemporaryFolder;

/** Opens players on a DB in a test's folder and registers test music in them. */
public final class Players {
    private Players() {
    }

    public static PMGPlayer open(TemporaryFolder tmp) throws IOException {
        PMGPlayer player = new PMGPlayer();
        // Asserts success, so an open that fails stops the test at setup.
        assertEquals(PMGPlayer.ResultCode.SUCCESS, player.open(TestAudio.RATE, 2, dbPath(tmp), 100, library(tmp)));
        return player;
    }

    public static String dbPath(TemporaryFolder tmp) {
        // The same path for a given folder, so opening twice in one test uses the same DB.
        return new File(tmp.getRoot(), "music.db").getPath();
    }

    public static String library(TemporaryFolder tmp) throws IOException {
        File lib = new File(tmp.getRoot(), "lib");
        // An existing folder is reused, and only a failed mkdir raises.
        if (!lib.isDirectory() && !lib.mkdir()) {
            throw new IOException("no library folder");
        }
        return lib.getPath();
    }

    /** Registers count tones of the given length (each its own pitch) and returns their IDs. */
    public static ArrayList<Integer> registerTones(PMGPlayer player, TemporaryFolder tmp, int count, double seconds)
            throws IOException {
        ArrayList<Integer> ids = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Pitches are 220 × (i + 1) Hz, giving 220, 440 and so on; createTempFile gives each
            // tone its own file name.
            File wav = TestAudio.tone(File.createTempFile("tone", ".wav", tmp.getRoot()), seconds, 0, 220 * (i + 1));
            ids.add(player.registerMusicData(wav.getPath(), null));
        }
        return ids;
    }

    /** Polls until the condition holds. */
    public static void awaitTrue(String what, BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        // The deadline is only checked after a false condition, so a condition that already holds
        // returns at once even with a zero timeout; otherwise it polls every 5 ms.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(5);
        }
    }
}
