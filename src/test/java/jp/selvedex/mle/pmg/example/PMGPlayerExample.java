/*
 * Plays the WAV files listed in the "music" system property through a PMGPlayer under Robolectric
 * and prints every listener callback. The player is opened with a DB file and a library folder
 * under target/example. Each path is registered, the valid IDs go into the playlist, and play is
 * started. The test thread then waits on a latch that only the pause callback counts down, and
 * closes the player once the wait ends.
 */
package jp.selvedex.mle.pmg.example;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.selvedex.mle.pmg.player.PMGPlayer;
import jp.selvedex.mle.pmg.player.PMGPlayerListener;
import jp.selvedex.mle.pmg.player.data.PlayerStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's example: plays the WAV files given with -Dmusic=a.wav,b.wav through a PMGPlayer and
 * prints each listener callback. Run it with
 * mvn -B test -Dtest=PMGPlayerExample -Dmusic=/path/a.wav,/path/b.wav
 */
@RunWith(RobolectricTestRunner.class)
public class PMGPlayerExample {

    @Test
    public void playMusic() throws Exception {
        // With no property set it prints the usage and returns, so the test passes without playing
        // anything.
        String music = System.getProperty("music", "");
        if (music.isEmpty()) {
            System.out.println("usage: mvn -B test -Dtest=PMGPlayerExample -Dmusic=/path/a.wav,/path/b.wav");
            return;
        }
        File dir = new File("target/example");
        dir.mkdirs();
        File library = new File(dir, "lib");
        library.mkdirs();

        PMGPlayer player = new PMGPlayer();
        // The open result is printed, not asserted, so the run goes on even if open fails.
        System.out.println("open: " + player.open(44100, 2, new File(dir, "music.db").getPath(), 100, library.getPath()));

        // The latch is shared by the test thread and the listener: one count, released by
        // onPauseMusic.
        CountDownLatch finished = new CountDownLatch(1);
        player.addListener(new PMGPlayerListener() {
            @Override
            public void onStartPlayMusic(int musicID) {
                System.out.println("onStartPlayMusic " + musicID + " " + player.getMusicPath(musicID));
            }

            @Override
            public void onPauseMusic() {
                System.out.println("onPauseMusic");
                // Any pause ends the wait, not only the end of the playlist.
                finished.countDown();
            }

            @Override
            public void onCompletePlayMusic(PlayerStatus.PlayEndStatus endStatus, boolean isLast, int playedTime,
                    int playRangeTime, int curMusicID, int nextMusicID) {
                System.out.println("onCompletePlayMusic " + endStatus + " played " + playedTime + " ms of "
                        + playRangeTime + " ms, " + curMusicID + " -> " + nextMusicID);
            }

            @Override
            public void onCompleteMusicAnalyze(int musicID, ByteBuffer data, boolean result) {
                System.out.println("onCompleteMusicAnalyze " + musicID + " " + result);
            }

            @Override
            public void onCancelMusicAnalyze(int musicID) {
                System.out.println("onCancelMusicAnalyze " + musicID);
            }

            @Override
            public void onCompleteSmartShuffle(boolean result, ArrayList<Integer> musicList) {
                System.out.println("onCompleteSmartShuffle " + result + " " + musicList);
            }

            @Override
            public void onError(PlayerStatus.ErrorStatus status, int musicID) {
                System.out.println("onError " + status + " " + musicID);
            }

            @Override
            public void onReceiveMidiMessage(byte[] message, int size) {
                System.out.println("onReceiveMidiMessage " + size + " bytes");
            }

            @Override
            public void onCompletePostSpeAna(float[] bands, int numData) {
                System.out.println("onCompletePostSpeAna " + numData + " bands");
            }
        });

        ArrayList<Integer> ids = new ArrayList<>();
        for (String path : music.split(",")) {
            // The absolute path makes the registered entry independent of the working directory.
            // null is passed where a list could collect the IDs deleted to make room.
            int id = player.registerMusicData(new File(path.trim()).getAbsolutePath(), null);
            System.out.println("registerMusicData " + path.trim() + " -> " + id);
            // Only positive IDs go into the playlist, so a file that failed to register is
            // skipped.
            if (id > 0) {
                ids.add(id);
            }
        }
        System.out.println("addMusicToPlaylist: " + player.addMusicToPlaylist(ids));
        System.out.println("play: " + player.play());
        // await returns false after an hour with no pause, and the player is closed in either
        // case.
        if (!finished.await(1, TimeUnit.HOURS)) {
            System.out.println("still playing after an hour; stopping");
        }
        System.out.println("close: " + player.close());
    }
}
