/*
 * Drives the exported analysis service as another app would, with raw Binder transactions carrying
 * the interface token instead of a generated stub. From the calls here, code 1 starts a search,
 * code 2 reads the lines, code 3 clears and shuts the engines down and code 4 stops the search.
 * TestEnv.setUp links the real stockfish and binds AnalysisService before each test, and tearDown
 * stops the engines and resets static state, so every test starts without running engines.
 */
package com.dorvinex.analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.widget.TextView;

import com.dorvinex.analysis.engine.EngineController;
import com.dorvinex.analysis.ui.BoardActivity;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RemoteAnalysisServiceTest {
    /**
     * Written at the head of every transaction and also used as the action that finds the service.
     */
    private static final String DESCRIPTOR = "com.dorvinex.analysis.IRemoteAnalysis";
    /**
     * White is to move on move 3, so every principal variation starts with "3. ".
     */
    private static final String FEN = "r1bqkbnr/pppp1ppp/2n5/4p3/4P3/5N2/PPPP1PPP/RNBQKB1R w KQkq - 2 3";
    /**
     * Reassigned when a test binds again after clearing.
     */
    private IBinder binder;

    @Before
    public void setUp() throws Exception {
        TestEnv.setUp();
        binder = bind();
    }

    @After
    public void tearDown() {
        TestEnv.tearDown();
    }

    /** Binds as another app does: the exported service found by its action. */
    private IBinder bind() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(DESCRIPTOR).setPackage(app.getPackageName());
        assertTrue(app.getPackageManager().resolveService(intent, 0).serviceInfo.exported);
        IBinder remote = Robolectric.buildService(RemoteAnalysisService.class, intent).create().get().onBind(intent);
        // Without this idle the bind to AnalysisService is never delivered and a code 1 call would
        // have no engine to send to.
        shadowOf(Looper.getMainLooper()).idle(); // AnalysisService connects; code 1 waits for it
        return remote;
    }

    /** Code 1 sends the FEN with MultiPV 2; code 2 returns the CSV lines. */
    private List<String> call(int code, String fen) {
        Parcel data = Parcel.obtain(), reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            if (code == 1) {
                data.writeString(fen);
                // The line count (MultiPV 2) and the search-time string follow the FEN, in the
                // order the service reads them.
                data.writeInt(2);
                data.writeString("infinite");
            }
            binder.transact(code, data, reply, 0);
            // Rethrows any exception the service wrote into the reply, so a service failure fails
            // the test here.
            reply.readException();
            // Only code 2 carries a list; it can be null, as the empty-FEN test shows.
            return code == 2 ? reply.createStringArrayList() : null;
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    private List<String> analyse() throws InterruptedException {
        call(1, FEN);
        // A slot stays "" until its first line arrives; with MultiPV 2 both entries must be filled
        // before the result is read, within 20 seconds.
        assertTrue(TestEnv.idleUntil(() -> !call(2, null).contains(""), 20000));
        return call(2, null);
    }

    @Test
    public void analysesAFenWithTwoLines() throws Exception {
        List<String> lines = analyse();
        assertEquals(2, lines.size());
        for (String line : lines) {
            // Each line is score, empty field, then moves, e.g. "0.42,,3. Bb5 a6": the optional
            // letter takes B, then b5 matches the square.
            assertTrue(line, line.matches("-?\\d+\\.\\d+,,3\\. [KQRBN]?[a-h]?x?[a-h][1-8] .*"));
        }
    }

    @Test
    public void theSameFenDoesNotRestartTheSearch() throws Exception {
        analyse();
        // Sending the position already being searched must not blank the lines, which a restarted
        // search would do.
        call(1, FEN);
        assertFalse(call(2, null).contains(""));
    }

    @Test
    public void stopsTheEngine() throws Exception {
        analyse();
        call(4, null);
        assertFalse(AnalysisController.engines[0].isSearching());
    }

    @Test
    public void clearShutsTheEnginesDownAndANewBindStartsAfresh() throws Exception {
        analyse();
        EngineController engine = AnalysisController.engines[0];
        call(3, null);
        // The stockfish processes are children of the JVM, so shutdown is proven when none of them
        // is still alive.
        assertTrue(TestEnv.idleUntil(() -> ProcessHandle.current().children().noneMatch(ProcessHandle::isAlive), 5000));
        binder = bind();
        // The new bind must create a fresh controller rather than reuse the one that was shut
        // down.
        assertNotSame(engine, AnalysisController.engines[0]);
        assertEquals(2, analyse().size());
    }

    @Test
    public void aBoardOpenedAfterwardsShowsItsEngineOutput() throws Exception {
        analyse();
        call(3, null);
        // After a clear, a board opened later must start its own engine and fill the line view.
        TextView lines = Robolectric.buildActivity(BoardActivity.class).setup().get().findViewById(R.id.pvLines);
        assertTrue(TestEnv.idleUntil(() -> lines.getText().length() > 0, 20000));
    }

    @Test
    public void anEmptyFenStartsNothing() {
        call(1, "");
        // An empty FEN leaves nothing to read: code 2 returns null and the existing engine does
        // not search.
        assertNull(call(2, null));
        assertFalse(AnalysisController.engines[0].isSearching());
    }
}
