/*
 * Records PMGPlayer callbacks as Events in one list guarded by the instance's monitor, in the
 * order they arrive. Each callback appends an Event and wakes any waiter, and await blocks on the
 * same monitor until enough events with a given name, and optionally matching a predicate, are
 * present. Queries return fresh lists, so tests can read them while further callbacks keep
 * arriving.
 */
package jp.selvedex.mle.pmg.testing;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import jp.selvedex.mle.pmg.player.PMGPlayerListener;
import jp.selvedex.mle.pmg.player.data.PlayerStatus;

/** Records every PMGPlayer callback, in order, and lets a test wait for one. */
public class RecordingListener implements PMGPlayerListener {
    /** One callback: its name and its arguments. */
    public static final class Event {
        public final String name;
        /**
         * In the order add received them, which may differ from the callback's parameter order;
         * for "complete" it is endStatus, curMusicID, nextMusicID, playedTime.
         */
        public final Object[] args;

        Event(String name, Object... args) {
            this.name = name;
            this.args = args;
        }

        public int intArg(int i) {
            // Throws ClassCastException if the argument is not an Integer.
            return (Integer) args[i];
        }

        @Override
        public String toString() {
            return name + java.util.Arrays.toString(args);
        }
    }

    /**
     * Read and written only inside methods synchronized on this listener.
     */
    private final List<Event> mEvents = new ArrayList<>();

    private synchronized void add(String name, Object... args) {
        mEvents.add(new Event(name, args));
        // Wakes every thread blocked in await so it can recount.
        notifyAll();
    }

    public synchronized List<Event> events(String name) {
        // A new list, so the caller can iterate it without holding the lock.
        List<Event> out = new ArrayList<>();
        for (Event e : mEvents) {
            if (e.name.equals(name)) {
                out.add(e);
            }
        }
        return out;
    }

    public synchronized List<String> names() {
        List<String> out = new ArrayList<>();
        for (Event e : mEvents) {
            out.add(e.name);
        }
        return out;
    }

    public synchronized void clear() {
        mEvents.clear();
    }

    /** Waits until count callbacks of that name have come. */
    public List<Event> await(String name, int count, long timeoutMs) throws InterruptedException {
        // Counts every event of that name, whatever its arguments.
        return await(name, count, timeoutMs, e -> true);
    }

    public synchronized List<Event> await(String name, int count, long timeoutMs, Predicate<Event> match)
            throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // Rebuilt from the whole history on each wake-up, so early wake-ups and unrelated
            // events only cause a recount.
            List<Event> found = new ArrayList<>();
            for (Event e : events(name)) {
                if (match.test(e)) {
                    found.add(e);
                }
            }
            if (found.size() >= count) {
                return found;
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                // The message lists every event recorded so far, in order, to show what came
                // instead.
                throw new AssertionError("waited for " + count + " x " + name + "; got " + mEvents);
            }
            // Releases the monitor so callbacks can add events; left is always positive here,
            // since wait(0) would wait with no time limit.
            wait(left);
        }
    }

    @Override
    public void onStartPlayMusic(int musicID) {
        add("start", musicID);
    }

    @Override
    public void onPauseMusic() {
        add("pause");
    }

    @Override
    public void onCompletePlayMusic(PlayerStatus.PlayEndStatus endStatus, boolean isLast, int playedTime,
            int playRangeTime, int curMusicID, int nextMusicID) {
        // Stores endStatus, curMusicID, nextMusicID and playedTime, in that order; isLast and
        // playRangeTime are not kept.
        add("complete", endStatus, curMusicID, nextMusicID, playedTime);
    }

    @Override
    public void onCompleteMusicAnalyze(int musicID, ByteBuffer data, boolean result) {
        add("analyzed", musicID, data, result);
    }

    @Override
    public void onCancelMusicAnalyze(int musicID) {
        add("cancelled", musicID);
    }

    @Override
    public void onCompleteSmartShuffle(boolean result, ArrayList<Integer> musicList) {
        add("shuffled", result, musicList);
    }

    @Override
    public void onError(PlayerStatus.ErrorStatus status, int musicID) {
        add("error", status, musicID);
    }

    @Override
    public void onReceiveMidiMessage(byte[] message, int size) {
        // Copied so that the recorded bytes stay as received even if the caller reuses the array.
        add("midi", message.clone(), size);
    }

    @Override
    public void onCompletePostSpeAna(float[] bands, int numData) {
        // Copied for the same reason, so later writes into the same array cannot change the
        // recorded bands.
        add("bands", bands.clone(), numData);
    }
}
