/*
 * Runs the engine binary at /usr/games/stockfish through EngineProcess and collects every info
 * line the listener receives. It then checks that the UCI handshake completes and that a short
 * search ends with bestmove.
 */
package com.dorvinex.analysis;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Test;

public class EngineProcessTest {
    static final File STOCKFISH = new File("/usr/games/stockfish");

    /**
     * Polls up to 300 times, 50 ms apart (about 15 s), for a line starting with prefix; on timeout
     * it returns false, so the assertion fails instead of the test hanging.
     */
    static boolean waitFor(List<String> lines, String prefix) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            for (String line : lines) {
                if (line.startsWith(prefix)) {
                    return true;
                }
            }
            Thread.sleep(50);
        }
        return false;
    }

    @Test
    public void handshakeAndSearchEndInBestMove() throws Exception {
        // A CopyOnWriteArrayList lets waitFor iterate while the listener may add lines from
        // another thread, without a ConcurrentModificationException.
        List<String> lines = new CopyOnWriteArrayList<>();
        EngineProcess process = new EngineProcess(new EngineListener() {
            @Override
            public void onProgress(int i) {
            }

            @Override
            public void onInfoLine(String line) {
                lines.add(line);
            }
        });
        // No engine has been started yet, so sending is expected to fail.
        assertFalse(process.send("uci"));
        process.startEngine(STOCKFISH);
        assertTrue(waitFor(lines, "id name"));
        assertTrue(waitFor(lines, "uciok"));
        process.setOptions(new EngineOptions(1, 16, 2, false, null, null, false));
        process.send("position startpos moves e2e4");
        process.startSearch("go depth 8");
        // This is checked right after startSearch returns, before bestmove has been awaited.
        assertTrue(process.searching);
        assertTrue(waitFor(lines, "bestmove"));
        process.shutdown();
    }
}
