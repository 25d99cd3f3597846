package jp.selvedex.mle.pmg.testing;

import jp.selvedex.mle.pmg.player.PMGPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/** A test on a player opened in its own folder, with a listener that records every callback. */
public abstract class PlayerTestBase {
    protected static final long WAIT = 20000;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    protected PMGPlayer player;
    protected final RecordingListener listener = new RecordingListener();

    @Before
    public void openPlayer() throws Exception {
        player = Players.open(tmp);
        player.addListener(listener);
    }

    @After
    public void closePlayer() {
        player.close();
    }
}
