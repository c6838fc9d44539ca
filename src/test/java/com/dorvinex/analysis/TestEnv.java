package com.dorvinex.analysis;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import androidx.core.app.JobIntentService;

import org.robolectric.RuntimeEnvironment;

import com.dorvinex.analysis.ui.BoardActivity;
import com.dorvinex.common.controller.GameController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/** The app's state for a test: Debian's stockfish as the bundled engine, the analysis service bound for real. */
public class TestEnv {

    public static Application setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File lib = Files.createTempDirectory("lib").toFile();
        Files.createSymbolicLink(new File(lib, "libstockfish.so").toPath(), new File("/usr/games/stockfish").toPath());
        app.getApplicationInfo().nativeLibraryDir = lib.getPath();
        forgetJobEnqueuers();
        AnalysisService service = Robolectric.setupService(AnalysisService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AnalysisService.class), service.onBind(null));
        return app;
    }

    /** From now on the bundled engine writes what it is sent to the returned file on its way to stockfish. */
    public static File recordEngineInput(Application app) throws Exception {
        File engine = new File(app.getApplicationInfo().nativeLibraryDir, "libstockfish.so");
        File input = new File(engine.getParent(), "input");
        engine.delete();
        Files.writeString(engine.toPath(), "#!/bin/sh\ntee -a " + input + " | /usr/games/stockfish\n");
        engine.setExecutable(true);
        return input;
    }

    /** JobIntentService keeps the first test's JobScheduler in a static map: forget it. */
    public static void forgetJobEnqueuers() throws Exception {
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
    }

    /** Stops the engines and clears what the app keeps between screens. */
    public static void tearDown() {
        if (AnalysisController.engines != null) {
            AnalysisController.getInstance(RuntimeEnvironment.getApplication()).stopAndClear(null);
        }
        AnalysisController.resetInstance();
        AnalysisController.engines = null;
        AnalysisController.engineInfos = null;
        AnalysisController.analysisRunning = false;
        AnalysisController.squareNames = null;
        GameController.game = null;
        GameController.moveFlag = false;
        com.dorvinex.common.controller.AnalysisController.analyzer = null;
        BoardActivity.instance = null;
    }

    /** Runs the main looper until the condition holds or the time is up. */
    public static boolean idleUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }
}
