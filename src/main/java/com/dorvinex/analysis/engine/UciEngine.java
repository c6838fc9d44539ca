/*
 * Starts an engine binary as a child process just to learn its name. start launches it, starts a
 * reader thread and sends "uci". When the reader sees an "id name" line, it stores the name, wakes
 * one thread waiting on ManageEnginesActivity.installLock and shuts the engine down. engineName is
 * volatile because it is written on the reader thread and read elsewhere.
 */
package com.dorvinex.analysis.engine;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.dorvinex.analysis.ui.ManageEnginesActivity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

public class UciEngine {
    public File engineFile;
    public volatile String engineName;
    private InputStream inputStream;
    private OutputStream outputStream;
    private Thread monitorThread;
    private Thread readerThread;
    private BufferedWriter writer;
    private Process process;

    /**
     * Only resolves the file: a path containing a separator is used as given, and a bare name is
     * looked up in the app's files directory. Nothing runs until start.
     */
    public UciEngine(final String enginePath, final Context context) {
        this.engineName = "";
        File engineFile;
        if (enginePath.contains(File.separator)) {
            engineFile = new File(enginePath);
        } else {
            File filesDir = context.getFilesDir();
            engineFile = new File(filesDir, enginePath);
        }
        this.engineFile = engineFile;
    }

    private void handleLine(final String line) {
        if (!TextUtils.isEmpty(line)) {
            if (line.startsWith("id")) {
                if (line.contains(" name ")) {
                    // Takes everything after " name ", spaces included, unlike EngineController's
                    // two-word extractWords.
                    this.engineName = line.substring(line.indexOf(" name ") + 6);
                    // notify wakes a single waiter, and it must run while holding the same lock
                    // that waiters wait on.
                    synchronized (ManageEnginesActivity.installLock) {
                        ManageEnginesActivity.installLock.notify();
                    }
                    this.shutdown();
                }
            }
        }
    }

    public void destroyProcess() {
        if (this.process != null) {
            this.process.destroy();
            this.process = null;
        }
    }

    /**
     * "quit" is sent first, while the writer is still open; after that the process is destroyed
     * and the streams are closed.
     */
    public void shutdown() {
        this.sendCommand("quit");
        this.destroyProcess();
        try {
            if (this.inputStream != null) {
                this.inputStream.close();
                this.inputStream = null;
            }
            if (this.outputStream != null) {
                this.outputStream.close();
                this.outputStream = null;
            }
            if (this.writer != null) {
                this.writer.close();
                this.writer = null;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        if (this.monitorThread != null) {
            this.monitorThread.interrupt();
            this.monitorThread = null;
        }
        if (this.readerThread != null) {
            this.readerThread.interrupt();
            this.readerThread = null;
        }
    }

    public void start()
            throws IOException {
        ProcessBuilder processBuilder = new ProcessBuilder(this.engineFile.getAbsolutePath())
                .redirectErrorStream(true);
        this.process = processBuilder.start();
        if (this.process != null) {
            // The reader starts before the writer exists, so output written in reply to "uci" is
            // not missed.
            this.startReader();
            this.outputStream = this.process.getOutputStream();
            this.writer = new BufferedWriter(new OutputStreamWriter(this.outputStream));
            this.sendCommand("uci");
        }
    }

    public void startReader() {
        new Thread() {
            @Override
            public void run() {
                if (UciEngine.this.process != null) {
                    UciEngine.this.inputStream = UciEngine.this.process.getInputStream();
                    if (UciEngine.this.inputStream != null) {
                        final BufferedReader reader = new BufferedReader(new InputStreamReader(UciEngine.this.inputStream), 8192);
                        try {
                            String line;
                            // Reads until the stream ends, which happens when shutdown closes it
                            // or the process exits.
                            while ((line = reader.readLine()) != null) {
                                UciEngine.this.handleLine(line);
                            }
                        } catch (IOException ioe) {
                            Log.e("UCIEngine", UciEngine.this.engineFile.getName() + ": Some error occurred while processing message from engine");
                            ioe.printStackTrace();
                        }
                    } else {
                        Log.w("UCIEngine", UciEngine.this.engineFile.getName() + ": Inputstream is null, could not read from engine process");
                    }
                }
            }
        }.start();
    }

    /**
     * Each command is followed by a newline and flushed at once. Before start, or after shutdown,
     * the command is only logged and dropped.
     */
    public void sendCommand(final String command) {
        try {
            if (this.writer != null) {
                this.writer.write(command);
                this.writer.newLine();
                this.writer.flush();
            } else {
                Log.e("UCIEngine", this.engineFile.getName() + ": null out");
            }
        } catch (IOException ioe) {
            Log.e("UCIEngine", this.engineFile.getName() + ": Some error occurred while sending message to engine: " + ioe.getMessage());
        }
    }
}
