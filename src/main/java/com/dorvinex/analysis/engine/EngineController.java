/*
 * Drives one UCI engine process for live analysis and turns its output into messages for a UI
 * Handler. The constructor resolves the engine binary and starts it through EngineProcess.
 * startAnalysis pushes options, and analyzePosition restarts or stops the engine, sends the
 * position and starts an infinite search. Each output line comes in through onInfoLine, is queued
 * on EngineHandler and is parsed by handleUciLine on that handler's thread. Parsing fills
 * pvScores, pvMoves and csvLines per PV index and posts score, depth, speed, name and best-move
 * messages, each tagged with engineId in arg2.
 */
package com.dorvinex.analysis.engine;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import chesspresso.position.Position;

import com.mychessapps.enginelib.EngineUtil;
import com.dorvinex.analysis.AnalysisController;
import com.dorvinex.analysis.EngineListener;
import com.dorvinex.analysis.EngineOptions;
import com.dorvinex.analysis.EngineProcess;
import com.dorvinex.analysis.util.AppUtils;
import com.dorvinex.common.util.PGNUtil;
import com.dorvinex.common.util.ScoreFormatter;
import game.model.PositionAnalyzer;

import lib.common.res.StringRes;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class EngineController implements EngineListener {
    /**
     * Formatted PV of the line being parsed. appendPv fills it, and it is emptied at the end of
     * every handleUciLine call.
     */
    StringBuilder pvBuilder;
    /**
     * When null, no message of any kind is posted.
     */
    protected final Handler uiHandler;
    /**
     * Set by analyzePosition. Its getToPlay() value decides every sign flip of scores and mate
     * counts.
     */
    protected Position position;
    /**
     * Becomes true once the engine lists a MultiPV option. increaseMultiPv and decreaseMultiPv do
     * nothing until then.
     */
    protected boolean multiPvSupported;
    /**
     * Set when a mate score is shown. While it is set, main-line info lines without " cp " skip
     * the depth and speed updates.
     */
    protected boolean mateMode;
    public File engineFile;
    public String mateScore;
    /**
     * One row per PV index, in the form "score,mate,pv". Rows are only overwritten, never added,
     * and null turns CSV output off.
     */
    public List<String> csvLines;
    public String engineName;
    public String hashSize;
    public volatile String cpScore;
    /**
     * Zero-based PV index of the info line being parsed. It is -1 between lines, which blocks
     * writes to the lists.
     */
    volatile int multiPvIndex;
    String pvText;
    public String depth;
    public String scoreText;
    public long nodesPerSecond;
    public List<String> pvScores;
    public List<String> pvMoves;
    /**
     * Number of PV lines requested, from 1 to 99. pvScores and pvMoves are kept at this size.
     */
    public int multiPv;
    public boolean engineSearching;
    /**
     * Reused buffer that appendScore writes into; it is cleared after each use.
     */
    StringBuilder scoreBuilder;
    StringBuilder csvBuilder;
    private int engineId;
    private final EngineHandler messageHandler;
    private final EngineProcess engineProcess;
    private final Context context;
    private int notationLanguage;

    /**
     * The engine is started at once. An IOException is only logged, so the object is still built
     * and reloadEngine can retry the start.
     */
    public EngineController(Context context, String enginePath, Handler uiHandler) {
        multiPv =1;
        this.pvBuilder = new StringBuilder();
        this.mateScore = "";
        this.multiPvIndex = 0;
        this.cpScore = "";
        this.pvText = "";
        this.depth = "";
        this.scoreText = "";
        this.nodesPerSecond = 0;
        this.pvScores = new ArrayList<String>(1);
        this.pvMoves = new ArrayList<String>(1);
        this.scoreBuilder = new StringBuilder(10);
        this.csvBuilder = new StringBuilder(10);

        AppUtils.logError("EC "+enginePath+" cpu "+ AppUtils.getAbi());
        this.messageHandler = new EngineHandler(this);
        this.context = context;
        this.engineProcess = new EngineProcess(this);
        this.pvScores.add("");
        this.pvMoves.add("");
        this.uiHandler = uiHandler;
        File engineFile;
        // For example, "libstockX.so" selects the bundled engine file, "/data/e/eng" is used as
        // given, and a bare "eng" becomes filesDir/eng.
        if (isStockfishLibrary(enginePath)) {
            engineFile = EngineUtil.getBundledEngineFile(context);
        } else if (enginePath.contains(File.separator)) {
            engineFile = new File(enginePath);
        } else {
            File filesDir = context.getFilesDir();
            engineFile = new File(filesDir, enginePath);
        }
        this.engineFile = engineFile;
        try {
            this.engineProcess.startEngine(engineFile);
        } catch (IOException e) {
            AppUtils.logError("EC ex: "+e.getMessage());
            final StringWriter sw = new StringWriter();
            final PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            AppUtils.logError("stacktrace:"+sw.toString());
        }
    }

    /**
     * Posts what=20 with the score in pawns, from the side getToPlay() 0 point of view, boxed as a
     * Double in obj.
     */
    private void sendScoreMessage(double score) {
        if (this.uiHandler != null && AnalysisController.handlerEnabled) {
            final Message message = Message.obtain();
            message.what = 20;
            message.obj = score;
            message.arg2 = this.engineId;
            this.uiHandler.sendMessage(message);
        }
    }

    /**
     * Posts what=3 with no payload; the receiver reads pvScores and pvMoves directly.
     */
    private void sendMultiPvUpdate() {
        if (this.uiHandler != null && AnalysisController.handlerEnabled) {
            final Message message = Message.obtain();
            message.what = 3;
            message.arg2 = this.engineId;
            this.uiHandler.sendMessage(message);
        }
    }

    /**
     * Mate text is multiplied by 100, e.g. "3" becomes 300.0 and "-2" becomes -200.0. When
     * pos.isMate() holds, the text is still parsed but the result is a fixed -100.0 or 100.0, chosen
     * by pos.getToPlay().
     */
    private double parseScore(final String mateScore, final Position pos) {
        final double d = Double.parseDouble(mateScore);
        double n;
        if (pos.isMate()) {
            if (pos.getToPlay() == 0) {
                n = -100.0;
            } else {
                n = 100.0;
            }
            return n;
        }
        return 100.0 * d;
    }


    private void onUciOk() {
    }

    /**
     * True only when the name starts with "libstock" and ends with ".so".
     */
    public static boolean isStockfishLibrary(String pathName) {
        return pathName.startsWith("libstock") && pathName.endsWith(".so");
    }

    /**
     * Returns at most two whitespace tokens after the tag, or from the line start when the tag is
     * absent. For example, "id name Foo Bar Baz" with " name " gives "Foo Bar".
     */
    public static String extractWords(final String line, final String tag) {
        final int index = line.indexOf(tag);
        StringTokenizer tokenizer;
        if (index != -1) {
            tokenizer = new StringTokenizer(line.substring(index + tag.length()));
        } else {
            tokenizer = new StringTokenizer(line);
        }
        final StringBuilder sb = new StringBuilder();
        int n = 0;
        while (tokenizer.hasMoreElements()) {
            sb.append((String) tokenizer.nextElement());
            sb.append(' ');
            if (++n == 2) {
                break;
            }
        }
        return sb.toString().trim();
    }

    /**
     * When stm is 1 the sign is flipped as text: 1.5 gives "-1.5", -0.3 gives "0.3" and 0.0 gives
     * "-0.0". When stm is 0 the score is returned unchanged, e.g. "1.5".
     */
    private String formatScore(float score, int stm) {
        String flippedScore = String.valueOf(score);
        if (stm == 1) {
            if (score < 0.0f) {
                flippedScore = String.valueOf(Math.abs(score));
            } else {
                flippedScore = "-" + Math.abs(score);
            }
        }
        return flippedScore;
    }

    /**
     * Numeric twin of formatScore: with stm 1, 0.35 becomes -0.35 and -0.8 becomes 0.8.
     */
    private double normalizeScore(float score, int stm) {
        double normalized=score;
        if (stm == 1) {
            if (score < 0.0f) {
                normalized = Math.abs(score);
            } else {
                normalized = -1 * Math.abs(score);
            }
        }
        return normalized;
    }

    /**
     * Ignores every line while there is no analyzer or its game is finished. The per-line state
     * reset at the end still runs in that case.
     */
    private void handleUciLine(String line) {
        if (!TextUtils.isEmpty(line)) {
            PositionAnalyzer analyzer = com.dorvinex.common.controller.AnalysisController.analyzer;
            if (analyzer != null && !analyzer.getGame().isFinished()) {
                String fen = null;
                if (this.position != null) {
                    fen = this.position.getFEN();
                }
                if (line.startsWith("info")) {
                    if (line.contains(" pv ")) {
                        final String multiPvString = this.extractValue(line, " multipv ");
                        if (!TextUtils.isEmpty(multiPvString)) {
                            // For example, "multipv 3" selects index 2; a line without multipv
                            // counts as the main line.
                            this.multiPvIndex = Integer.parseInt(multiPvString) - 1;
                        } else {
                            this.multiPvIndex = 0;
                        }
                        // Everything after " pv " is kept, so moves must be the last field of the
                        // line.
                        this.pvText = line.substring(line.indexOf(" pv ") + 4);
                        if (!TextUtils.isEmpty(this.pvText) && !"NULL".equals(this.pvText.toUpperCase())) {
                            com.dorvinex.common.controller.AnalysisController.appendPv(this.pvText, this.pvBuilder, fen, this.notationLanguage);
                            // Local alias of the shared buffer, kept so it can be cleared below
                            // even after the field is reassigned.
                            final StringBuilder scoreBuilder = this.scoreBuilder;
                            // A score prefix such as "+0.35 (0.35):  " is added only in multi-PV
                            // mode; single-PV rows hold just the moves.
                            if (this.multiPv > 1) {

                                if (line.contains(" mate ")) {
                                    this.mateScore = adjustMateScore(this.extractValue(line, " mate "), this.position);
                                    this.scoreBuilder.append(this.context.getString(StringRes.mate_in, this.mateScore)).append(":  ");
                                    this.mateMode = true;
                                } else {
                                    if (line.contains(" cp ")) {
                                        this.mateMode = false;
                                        this.cpScore = this.extractValue(line, " cp ");
                                    } else {
                                        this.cpScore = "";
                                    }
                                    // appendScore writes into and returns this same buffer, so the
                                    // reassignment keeps one shared object.
                                    this.scoreBuilder = this.appendScore(this.cpScore).append(":  ");
                                }
                            }
                            if (com.dorvinex.common.controller.AnalysisController.analyzer != null) {
                                this.scoreBuilder.append(this.pvBuilder);
                            }
                            // Blanks extra rows before the current row is stored, so slots beyond
                            // the game's move count stay empty.
                            trimScoreLists();
                            // An index outside the current list size, e.g. from a stale line after
                            // decreaseMultiPv, is dropped without error.
                            if (this.multiPvIndex < this.pvScores.size() && this.multiPvIndex != -1) {
                                if (this.pvScores.size() > 0) {
                                    this.pvScores.set(this.multiPvIndex, this.scoreBuilder.toString());
                                    this.pvMoves.set(this.multiPvIndex, this.pvText);
                                }
                            }
                            sendMultiPvUpdate();
                            if (this.multiPvIndex == 0 && this.pvBuilder != null && this.pvBuilder.length() > 0) {
                                if (this.uiHandler != null && AnalysisController.handlerEnabled) {
                                    if (!AnalysisController.analysisPaused) {
                                        // Only the first move of the main line is posted, and
                                        // nothing is posted while analysis is paused.
                                        sendBestMove(this.pvText);
                                    }
                                }
                            }
                            // Empties the shared score buffer so the next line starts from
                            // scratch.
                            scoreBuilder.delete(0, scoreBuilder.length());
                        }
                    }
                    // Because multiPvIndex ends every call at -1, this block runs only for lines
                    // that carried a PV with multipv 1 or no multipv at all.
                    if (this.multiPvIndex == 0) {
                        if (line.contains(" mate ")) {
                            this.mateScore = adjustMateScore(this.extractValue(line, " mate "), this.position);
                            // "-0" is what adjustMateScore gives for mate 0 when getToPlay() is 1,
                            // and that case is not shown.
                            if (!"-0".equals(this.mateScore)) {
                                this.sendText(this.context.getString(StringRes.mate_in, this.mateScore), 1);
                                this.mateMode = true;
                                this.sendText("", 2);
                                this.sendScoreMessage(parseScore(this.mateScore, this.position));
                            }
                        } else if (!this.mateMode || line.contains(" cp ")) {
                            if (line.contains(" depth ")) {
                                this.depth = this.extractValue(line, " depth ");
                                this.sendText(AnalysisController.depthLabel + "=" + this.depth, 2);
                            }
                            if (line.contains(" nps ")) {
                                final String npsString = this.extractValue(line, " nps ");
                                if (!"0".equals(npsString)) {
                                    try {
                                        this.nodesPerSecond = Long.parseLong(npsString);
                                    } catch (NumberFormatException ex) {
                                        // keep the previous value
                                    }
                                }
                                // Speeds under 1000 are shown raw. Otherwise the speed is
                                // integer-divided, so 2500000 is shown as "2500" followed by
                                // knpsLabel.
                                if (this.nodesPerSecond < 1000L) {
                                    this.sendText(this.nodesPerSecond + " " + AnalysisController.npsLabel, 3);
                                } else {
                                    this.sendText(this.nodesPerSecond / 1000L + " " + AnalysisController.knpsLabel, 3);
                                }
                            }
                            if (line.contains(" cp ")) {
                                this.mateMode = false;
                                this.cpScore = this.extractValue(line, " cp ");
                                this.scoreBuilder = this.appendScore(this.cpScore);
                                this.sendText(scoreBuilder.toString(), 1);
                                this.scoreBuilder.delete(0, this.scoreBuilder.length());
                                if (this.cpScore != null) {
                                    // For example, cp "35" with getToPlay() 1 becomes 0.35 pawns,
                                    // and normalizeScore turns it into -0.35.
                                    sendScoreMessage(normalizeScore(Float.valueOf(this.cpScore) / 100f, this.position.getToPlay()));
                                }
                            }
                        }
                    }
                    if (this.csvLines != null && this.multiPvIndex < this.csvLines.size() && this.multiPvIndex != -1) {
                        // scoreText and mateScore hold whatever this line set; both are cleared at
                        // the end of the call.
                        this.csvBuilder.append(this.scoreText).append(',').append(this.mateScore).append(',').append(this.formatPv(this.pvBuilder));
                        this.csvLines.set(this.multiPvIndex, this.csvBuilder.toString());
                        this.csvBuilder.delete(0, this.csvBuilder.length());
                    }
                } else if (line.startsWith("id")) {
                    if (line.contains(" name ")) {
                        this.engineName = extractWords(line, " name ");
                        this.sendText(this.engineName, 0);
                    }
                } else if (line.startsWith("option ")) {
                    if (line.contains(" MultiPV ")) {
                        this.multiPvSupported = true;
                    }
                    if (line.contains(" name Hash ")) {
                            // Stores the engine's default hash size, or null if it cannot be
                            // parsed.
                            this.hashSize = this.parseDefaultValue(line);
                    }
                } else if (line.startsWith("uciok")) {
                    onUciOk();
                }
            }
        }
        // Clears per-line state after every call so that values from one line never leak into the
        // next.
        this.cpScore = "";
        this.mateScore = "";
        this.depth = "";
        this.scoreText = "";
        this.multiPvIndex = -1;
        this.pvBuilder.delete(0, this.pvBuilder.length());
    }

    /**
     * The move is cut at the first space, so "e2e4 e7e5" posts "e2e4" as what=2. The caller has
     * already checked uiHandler.
     */
    private void sendBestMove(final String pvText) {
        if (!TextUtils.isEmpty(pvText)) {
            final Message message = Message.obtain();
            message.what = 2;
            message.arg2 = this.engineId;
            final int index = pvText.indexOf(32);
            if (index > 0) {
                message.obj = pvText.substring(0, index);
            } else {
                message.obj = pvText;
            }
            this.uiHandler.sendMessage(message);
        }
    }

    /**
     * Slots used here: 0 holds the engine name, 1 the score or mate text, 2 the depth (an empty
     * string clears it) and 3 the speed. Null text is dropped.
     */
    public void sendText(String text, int slot) {
        if (this.uiHandler != null && AnalysisController.handlerEnabled && text != null) {
            final Message m = Message.obtain();
            m.what = 1;
            m.arg1 = slot;
            m.arg2 = this.engineId;
            m.obj = text;
            this.uiHandler.sendMessage(m);
        }
    }

    public void setEngineId(int engineId) {
        this.engineId = engineId;
    }

    /**
     * Reads the NNUE flag, eval file, syzygy path and Chess960 mode from settings. Only a positive
     * multiPvNr resizes the PV lists, but the raw value is always passed on to EngineOptions.
     */
    public void startAnalysis(int threads, int hash, int multiPvNr, Context context) {
        String nnuePath = null;
        boolean nnuePresent = EngineSettings.isNnueEnabled(context);
        if (nnuePresent) {
            File nnue = EngineUtil.getEvalFile(context);
            nnuePath = nnue.getAbsolutePath();
        }
        String syzygy = EngineSettings.getSyzygyPath(context);
        boolean chess960 = com.dorvinex.common.controller.AnalysisController.isChess960Enabled();
        if (multiPvNr > 0) {
            this.multiPv = multiPvNr;
            resetPvLists();
        }
        EngineOptions options = new EngineOptions(threads, hash, multiPvNr, nnuePresent, nnuePath, syzygy, chess960);
        engineProcess.setOptions(options);
    }

    public void setNotationLanguage(int language) {
        this.notationLanguage = language;
    }

    public void stopEngine() {
        this.engineProcess.stopSearch();
    }

    /**
     * A terminated engine is restarted and given 200 ms before commands are sent. A live engine
     * just has its search stopped. position is set after the search starts.
     */
    public void analyzePosition(String fen, Position pos) {
        this.mateMode = false;
        if (isTerminated()) {
            try {
                this.engineProcess.startEngine(this.engineFile);
                Thread.sleep(200L);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            this.stopEngine();
        }
        this.engineProcess.send(fen);
        this.engineProcess.startSearch("go " + AnalysisController.goInfinite);
        this.position = pos;
    }

    @Override
    public void onInfoLine(String line) {
        // Queues the line on messageHandler so that parsing happens on that handler's thread and
        // not on the caller's.
        Message m = Message.obtain(messageHandler, 1);
        m.obj = line;
        messageHandler.sendMessage(m);
    }

    /**
     * Needs MultiPV support and at least two rows. The last row is dropped, the search is stopped
     * and the new count is sent; no new search is started here.
     */
    public void decreaseMultiPv() {
        if (this.multiPvSupported && this.multiPv > 1 && this.pvScores.size() > 1) {
            this.pvScores.remove(this.pvScores.size() - 1);
            this.pvMoves.remove(this.pvMoves.size() - 1);
            int mpv = --this.multiPv;
            this.mateMode = false;
            stopEngine();
            this.engineProcess.setOption("MultiPV", mpv);
        }
    }

    public void stop() {
        engineProcess.shutdown();
    }

    @Override
    public void onProgress(int progress) {
    }

    /**
     * Appends the formatted score and its sign-adjusted text in brackets to scoreBuilder and
     * returns that builder. For example, "-120" with getToPlay() 1 sets scoreText to "1.2". Empty
     * input clears scoreText and returns null.
     */
    public StringBuilder appendScore(final String scoreString) {
        if (!TextUtils.isEmpty(scoreString)) {
            final float f = Float.valueOf(scoreString)/ 100.0f;
            final int stm = this.position.getToPlay();
            this.scoreText = this.formatScore(f, stm);
            String result = ScoreFormatter.format(f,stm);
            return this.scoreBuilder.append(result).append(" ").append('(').append(this.scoreText).append(')');
        }
        this.scoreText = "";
        return null;
    }

    /**
     * When pos.getToPlay() is 1 the sign is flipped: "3" gives "-3", "-2" gives "2", and "0" gives "-0".
     * Otherwise the text is returned unchanged.
     */
    protected String adjustMateScore(final String mateText, final Position pos) {
        final int mate = Integer.parseInt(mateText);
        String result;
        if (pos.getToPlay() == 1) {
            if (mate < 0) {
                result = String.valueOf(Math.abs(mate));
            } else {
                result = "-" + String.valueOf(Math.abs(mate));
            }
        } else {
            result = mateText;
        }
        return result;
    }

    /**
     * Returns the text between the key and the next space, or up to the end of the line. For
     * example, " depth 20 seldepth 30" with " depth " gives "20". Returns null when the key is
     * absent.
     */
    public String extractValue(final String line, final String key) {
        String result;
        final int index = line.indexOf(key);
        if (index != -1) {
            final int index2 = line.indexOf(32, key.length() + index);
            if (index2 != -1) {
                result = line.substring(index + key.length(), index2);
            } else {
                result = line.substring(index + key.length());
            }
        } else {
            result = null;
        }
        return result;
    }

    /**
     * Allows at most 99 lines. A blank row is added, the search is stopped and the new MultiPV
     * count is sent to the engine.
     */
    public void increaseMultiPv() {
        if (this.multiPvSupported && this.multiPv < 99) {
            this.pvScores.add("");
            this.pvMoves.add("");
            int mpv = ++this.multiPv;
            this.mateMode = false;
            this.stopEngine();
            this.engineProcess.setOption("MultiPV", mpv);
        }
    }

    /**
     * Rebuilds both lists with exactly multiPv blank entries.
     */
    public void resetPvLists() {
        this.pvScores.clear();
        this.pvMoves.clear();
        for (int j = 0; j < this.multiPv; ++j) {
            this.pvScores.add("");
            this.pvMoves.add("");
        }
    }

    public boolean isSearching() {
        return this.engineProcess.searching;
    }

    public boolean isTerminated() {
        return this.engineProcess.terminated;
    }

    public void reloadEngine()
            throws IOException {
        this.engineProcess.startEngine(this.engineFile);
    }

    /**
     * Removes check and mate signs before normalizing. A null builder gives "".
     */
    String formatPv(StringBuilder builder) {
        if (builder != null) {
            String pv = builder.toString().replace("#", "").replace("+", "");
            return PGNUtil.normalizeMove(pv);
        } else {
            return "";
        }
    }

    @Override
    public String toString() {
        return "EngineController{mEngineId=" + engineId + ", mEngineFile=" + this.engineFile + '}';
    }

    /**
     * Holds the controller only weakly, so queued lines do not keep it alive; lines that arrive
     * after it is collected are dropped. Only what=1 is handled.
     */
    static class EngineHandler extends Handler {
        private final WeakReference<EngineController> engineRef;

        EngineHandler(EngineController engine) {
            this.engineRef = new WeakReference<>(engine);
        }

        @Override
        public void handleMessage(Message msg) {
            final EngineController engine = this.engineRef.get();
            switch (msg.what) {
                case 1:
                    if (engine != null) {
                        engine.handleUciLine((String) msg.obj);
                    }
                    break;
            }
        }
    }

    public void quitEngine() {
        engineProcess.send("quit");
    }

    /**
     * For example, "option name Hash type spin default 16 min 1 max 1024" gives "16". Returns null
     * when "default " is missing or no space follows the value.
     */
    String parseDefaultValue(String in) {
        String out=null;
        int index=in.indexOf("default ");
        int start=index+8;
        int end=in.indexOf(' ',start);
        if(index>-1&&end>-1&&index<end) {
            out = in.substring(start, end);
        }
        return out;
    }

    /**
     * Returns both lists to a single blank row and sets the index to 0; multiPv itself is left
     * unchanged.
     */
    public void reset() {
        pvBuilder.delete(0, pvBuilder.length());
        mateScore = "";
        multiPvIndex = 0;
        cpScore = "";
        pvText = "";
        depth = "";
        scoreText = "";
        pvScores.clear();
        pvMoves.clear();
        pvScores.add("");
        pvMoves.add("");
    }

    /**
     * Blanks every score row whose index is at or beyond the length of the game's getMoves()
     * array. For example, 2 moves and 4 rows blank rows 2 and 3. pvMoves is left as it is.
     */
    public void trimScoreLists() {
        PositionAnalyzer analyzer = com.dorvinex.common.controller.AnalysisController.analyzer;
        if(analyzer!=null) {
            try {
                int movesSize = analyzer.getGame().getMoves().length;
                int pvScoreSize = pvScores.size();
                if (movesSize < pvScoreSize) {
                    for (int i = pvScoreSize - 1; i >= movesSize; i--) {
                        pvScores.set(i, "");
                    }
                }
            } catch(ArrayIndexOutOfBoundsException e){
                // lists changed while trimming; ignore
            }
        }
    }
}
