/*
 * Runs a chess engine as a child process, writes text commands to its stdin and hands each line it
 * prints to an EngineListener. startEngine launches the executable with stderr merged into stdout.
 * It then starts one thread that reads output while holding inputLock and another that drains the
 * error stream while holding errorLock. Finally it opens a buffered writer and sends "uci". Every
 * option and search command goes through send, which closes the process and streams when a write
 * fails; shutdown closes them on request.
 */
package com.dorvinex.analysis;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

public class EngineProcess {
    /**
     * Gets every output line through onInfoLine on the reader thread, not the caller's, plus
     * onProgress(1) once the engine has started.
     */
    private final EngineListener listener;
    protected Process process;
    protected InputStream stdout;
    protected InputStream stderr;
    protected OutputStream stdin;
    protected BufferedWriter writer;
    /**
     * Set to true by close and reset to false by startEngine once the new process exists.
     */
    public boolean terminated;
    /**
     * Set by startSearch to whether the command was written, cleared by a successful stopSearch or
     * by any failed write.
     */
    public boolean searching;
    private File engineFile;
    /**
     * Lets send call close at most once per started process; startEngine resets it.
     */
    private boolean closed;

    /**
     * Each reader thread holds its lock for as long as its stream stays open, and the matching
     * close method takes the same lock, so closing a stream waits for its reader to finish.
     */
    private final Object errorLock = new Object();
    private final Object inputLock = new Object();

    public EngineProcess(EngineListener listener) {
        this.listener = listener;
    }

    private void destroyProcess() {
        // Nulling the field makes repeated calls, for example from close after a failed send, do
        // nothing.
        if (process != null) {
            process.destroy();
            process = null;
        }
    }

    /**
     * The process is destroyed before the streams are closed. The reader threads hold inputLock
     * and errorLock until their streams end, so closing stdout first would block here. terminated
     * and closed are set even if a close throws.
     */
    private void close() {
        destroyProcess();
        try {
            closeInputStream();
            closeErrorStream();

            if (stdin != null) {
                stdin.close();
                stdin = null;
            }
            if (writer != null) {
                writer.close();
                writer = null;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        terminated = true;
        closed = true;
    }

    private void closeErrorStream() throws IOException {
        synchronized (errorLock) {
            if (stderr != null) {
                stderr.close();
                stderr = null;
            }
        }
    }

    private void closeInputStream() throws IOException {
        synchronized (inputLock) {
            if (stdout != null) {
                stdout.close();
                stdout = null;
            }
        }
    }

    /**
     * Because startEngine sets redirectErrorStream(true), this stream reports end of input at once. All
     * engine output, stderr included, arrives through readOutput.
     */
    private void drainErrorStream() {
        if (process == null) {
            return;
        }
        stderr = process.getErrorStream();
        if (stderr == null) {
            return;
        }

        BufferedReader in = new BufferedReader(new InputStreamReader(stderr), 8192);
        try {
            while (in.readLine() != null);
        } catch (IOException ex) {}
    }

    // Logging is disabled.
    private static void log(String msg) {
    }


    /**
     * Blocks until the engine's output ends or a read fails, so it must run on its own thread; it
     * returns at once when there is no process and no stream.
     */
    private void readOutput() {
        if (process != null) {
            stdout = process.getInputStream();
        }
        String line;
        if (stdout != null) {
            BufferedReader in = new BufferedReader(new InputStreamReader(stdout), 8192);
            try {
                while ((line = in.readLine() ) != null) {
                    listener.onInfoLine(line);
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    public void shutdown() {
        close();
    }


    public void startEngine(File engineFile) throws IOException {
        this.engineFile = engineFile;
        // Any earlier engine is destroyed before the fields are pointed at the new process and its
        // streams.
        if (process != null) {
            process.destroy();
        }
        ProcessBuilder pb = new ProcessBuilder(engineFile.getAbsolutePath()).redirectErrorStream(true);
        process = pb.start();

        if (process == null) {
            listener.onProgress(0);
            return;
        }
        // Cleared here so that a failed send on the new process can close it again.
        terminated = false;
        closed = false;

        new Thread() {
            @Override
            public void run() {
                synchronized (inputLock) {
                    readOutput();
                }
            }
        }.start();

        new Thread() {
            @Override
            public void run() {
                synchronized (errorLock) {
                    drainErrorStream();
                }
            }
        }.start();

        stdin = process.getOutputStream();
        writer = new BufferedWriter(new OutputStreamWriter(stdin));
        // The listener learns the engine is up before "uci", the first command the engine
        // receives.
        listener.onProgress(1);

        send("uci");
    }

    /**
     * Returns true only when the whole line was written and flushed. Before startEngine, or after
     * close, writer is null and this returns false. The closed check makes sure a write failure
     * closes the process only once.
     */
    public boolean send(String message) {
        boolean result = false;
        try {
            if (writer != null) {
                writer.write(message);
                writer.newLine();
                writer.flush();
                result = true;
            }
        } catch (IOException ex) {
            log(engineFile.getName() + ": Some error occurred while sending message to engine: " + ex.getMessage());
            searching = false;
            if (!closed) {
                close();
            }
        }
        return result;
    }

    /**
     * Threads, Hash and MultiPV are sent only when positive, so 0 or -1 leaves the engine's own
     * value. Contempt is always set to 0 and "Use NNUE" is always sent. EvalFile is sent only
     * together with NNUE on. Chess960 is only ever switched on here, never off.
     */
    public void setOptions(EngineOptions options) {
        if (options == null) {
            return;
        }

        if (options.numOfThreads > 0) {
            setOption("Threads", options.numOfThreads);
        }

        if (options.hash > 0) {
            setOption("Hash", options.hash);
        }

        if (options.multiPv > 0) {
            setOption("MultiPV", options.multiPv);
        }

        setOption("Contempt", 0);

        if (options.useNnue) {
            setOption("Use NNUE", true);
            setOption("EvalFile", options.evalFile);
        } else {
            setOption("Use NNUE", false);
        }

        if (options.syzygyPath != null) {
            setOption("SyzygyPath", options.syzygyPath);
        }

        if (options.isFrc) {
            setChess960(true);
        }
    }

    public void setChess960(boolean enable) {
        setOption("UCI_Chess960", enable);
    }

    public void setOption(String optionName, Object value) {
        // For example setOption("Hash", 64) writes "setoption name Hash value 64", and a Boolean
        // value prints as true or false.
        final String s = String.format("setoption name %s value %s", optionName, value);
        log("setOption: command=" + s);
        send(s);
    }

    public void startSearch(String command) {
        if (send(command)) {
            searching = true;
        } else {
            searching = false;
        }
    }

    /**
     * When writer is null send returns false without touching searching, so the flag keeps its old
     * value.
     */
    public void stopSearch() {
        if (send("stop")) {
            searching = false;
        }
    }
}
