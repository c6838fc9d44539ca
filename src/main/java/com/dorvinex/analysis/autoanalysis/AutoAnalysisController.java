/*
 * Annotates the current game of AnalysisController by running a UCI engine over each of its
 * positions. startAnalysis starts a worker thread that calls analyzeGame, which first has
 * collectMoves search every position in two-line MultiPV mode. startSearch sends the position and
 * a timed go, waitForEngine blocks on lock, and parseEngineLine, fed by the engine's output, fills
 * the shared result object and calls wakeEngine on bestmove. analyzeGame then walks the game
 * again, compares each played move with the engine's first and second lines, adds symbols and
 * evaluation text at once, and stores a CommentEntry per ply in comments. attachComments later
 * turns those entries into template text, annotateSummary writes the average depth, and the
 * listener receives the final status.
 */
package com.dorvinex.analysis.autoanalysis;

import chesspresso.move.IllegalMoveException;
import chesspresso.move.Move;
import chesspresso.position.NAG;
import chesspresso.position.Position;

import com.mychessapps.enginelib.EngineUtil;
import com.dorvinex.analysis.EngineListener;
import com.dorvinex.analysis.EngineOptions;
import com.dorvinex.analysis.EngineProcess;
import com.dorvinex.analysis.polyglot.PolyglotBook;
import com.dorvinex.analysis.util.AppUtils;
import com.dorvinex.common.controller.AnalysisController;
import com.dorvinex.common.util.ChessUtil;
import com.dorvinex.common.util.MoveValidator;
import game.model.PositionAnalyzer;
import game.model.PositionVisitor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

/**
 * Annotates a game automatically.
 */
public class AutoAnalysisController implements EngineListener {

    // the result of the search
    private AutoEngineMove result;
    // principal variation
    private String pv;
    /**
     * Number of engine lines requested; init sets it to 2 and onUciOk sends it as the MultiPV
     * option, matching the two slots of each AutoEngineMove that parseEngineLine fills by multipv
     * index.
     */
    private int multiPv;
    // search depth of the last info line
    public String depth = "";
    // flags whether a mate score was already returned
    // avoids overwriting a mate score with an eval score
    protected boolean mateFound;
    /**
     * Keyed by game.getPly() of the analysed position. attachComments looks entries up at
     * getPly() - 1 while walking.
     */
    private Map<Integer, CommentEntry> comments;
    /**
     * Previous position's first-line score after formatScore, so Black's values carry a flipped
     * sign; it is NaN when that line was a mate, because parseEngineLine stores NaN for mate
     * lines.
     */
    private float lastEval;
    /**
     * Previous position's mate count after orientMate, or 0 when the previous first line had no
     * mate.
     */
    private int lastMate;
    /**
     * Whether the previous position was checkmate; while set, analyzeGame skips the eval-drop
     * check.
     */
    private boolean lastPostMate;
    /**
     * Templates keyed by a COMMENT_KEYS name plus a running number; when null, attachComments adds
     * no text.
     */
    private final Properties commentTemplates;
    /**
     * Number of consecutive invalid engine results; any valid result resets it to 0.
     */
    private int failCount;
    /**
     * Whether the previously played move gave mate; it stops the next best move from being marked
     * "!" as good.
     */
    private boolean humanMateFlag;
    /**
     * Set by requestStop; it ends the collectMoves loop early and makes startAnalysis report
     * status 3.
     */
    private boolean stopRequested;
    /**
     * FEN of the running search, written by startSearch and read by parseEngineLine to stamp each
     * result.
     */
    private String currentFen;
    /**
     * Monitor the analysis thread waits on in waitForEngine and that wakeEngine and stopAnalysis
     * notify.
     */
    private Object lock = new Object();

    /**
     * 0 finished, 1 cancelled as isCancelled reads it, 2 failed, 3 stopped on request.
     */
    int status;
    /**
     * Reused by startSearch to build UCI commands and emptied after each command is taken from it.
     */
    StringBuilder commandBuffer = new StringBuilder();
    /**
     * Source for randomInt when a template offers several alternatives.
     */
    Random random = new Random();
    /**
     * Lets the first position found in the opening book be searched anyway; nothing in this class
     * sets it back to true.
     */
    private boolean firstMove = true;
    /**
     * Move notation passed to AnalysisController.appendPv when engine lines are turned into text.
     */
    private final int notation;
    private final AutoAnalysisListener callback;
    /**
     * Format applied to the average search depth in the game summary.
     */
    private final String countFormat;
    /**
     * Format for mate counts in decorateValue.
     */
    private final String valueFormat;
    /**
     * Symbol entries, each holding a '(' after the symbol; annotateSymbol removes old NAGs whose
     * short string matches one of them.
     */
    private final String[] symbols;
    private final EngineProcess engine;
    /**
     * Sent to the engine as the EvalFile option in onUciOk.
     */
    private final String evalFilePath;

    /**
     * Engine progress is not used here; collectMoves reports progress to callback.onProgress
     * itself.
     */
    @Override
    public void onProgress(int movesLeft) {

    }

    /**
     * Starts the engine.
     */
    public AutoAnalysisController(File engineFile, AutoAnalysisListener callback, Properties commentTemplates,
                                  String countFormat, String valueFormat, String[] symbols, int notation,
                                  String evalFilePath) {
        // All fields that onUciOk reads are assigned before init starts the engine process.
        this.notation = notation;
        this.commentTemplates = commentTemplates;
        this.callback = callback;
        this.countFormat = countFormat;
        this.valueFormat = valueFormat;
        this.symbols = symbols;
        // The engine reports every output line back to this object through onInfoLine.
        engine = new EngineProcess(this);
        this.evalFilePath = evalFilePath;
        init(engineFile, 2);
        AppUtils.logError("AAC");
    }

    /**
     * Wraps a mate count: the value is put into valueFormat and a period is appended.
     */
    private String decorateValue(String value) {
        return String.format(valueFormat, value) + ".";
    }

    /**
     * Returns the text before the first space, for a pv "e2e4 e7e5 g1f3" the move "e2e4"; with no
     * space, or a space at index 0, the whole string comes back.
     */
    private String firstWord(String str) {
        int ind = str.indexOf(' ');
        return ind > 0
                ?
                str.trim().substring(0, ind)
                :
                str;
    }

    /**
     * Turns a UCI move list into move text from the given FEN; null or empty input gives an empty
     * string.
     */
    private String formatPv(String pv, String fen) {
        String result = "";
        if (pv != null && pv.length() > 0) {
            StringBuilder fpv = new StringBuilder();
            AnalysisController.appendPv(pv, fpv, fen, notation);
            result = fpv.toString();
        }
        return result;
    }

    /**
     * True when the previous and current oriented mates have the same sign and the previous one is
     * longer, for example lastMate 5 and current 3; any zero or a sign change gives false.
     */
    private boolean isMateLost(int realMaxDepthMateIn) {
        return lastMate < 0 && realMaxDepthMateIn < 0 && Math.abs(lastMate) > Math.abs(realMaxDepthMateIn)
                || lastMate > 0 && realMaxDepthMateIn > 0 && Math.abs(lastMate) > Math.abs(realMaxDepthMateIn);
    }

    /**
     * Checks whether the side was winning by more than 1.5 and the eval
     * changed by more than 1.5, or whether a mate for the side changed.
     *
     * @param lastScore The score of the last move
     * @param engineScore The score of the current move
     * @param useWhite color to analyse
     * @param mate
     * @param lastMate
     * @return <code>true</code> if the eval has dropped.
     */
    public static boolean isEvalDropped(float lastScore, float engineScore, boolean useWhite, int mate, int lastMate) {
        // True when the side has a mate that differs from the last mate, or when it was ahead by
        // more than 1.5 and the two scores differ by more than 1.5; for White, 2.0 then 0.3 differ
        // by 1.7 and give true.
        return isMateFor(useWhite, mate) && Math.abs(mate - lastMate) > 0 ||
                isWinningBy(lastScore, useWhite, 1.5) && Math.abs(lastScore - engineScore) > 1.5;
    }

    /**
     * One counter per comment key, starting at 1 so the first use of a key asks for the template
     * numbered 1.
     */
    private static int[] createCounts() {
        int keyCount = COMMENT_KEYS.values().length;
        int[] counts = new int[keyCount];
        for (int i = 0; i < keyCount; i++) {
            counts[i] = 1;
        }
        return counts;
    }


    /**
     * An IOException is printed and marks the controller failed, so startAnalysis ends at once
     * with status 2. No exception reaches the constructor.
     */
    private void init(File engineFile, int mpv) {
        try {
            // Stored before the engine starts because onUciOk sends this value once the engine
            // answers uciok.
            multiPv = mpv;
            engine.startEngine(engineFile);
        } catch (IOException e) {
            e.printStackTrace();
            status = 2;
        }
    }

    /**
     * Grades a move as 3, 2, 1 or -1. A missed mate means the previous position had a mate for the
     * opponent of the side to move and now none is shown. Otherwise the absolute score change
     * decides: scores 3.5 then 0.5 give 3.0 and so 2, scores 1.2 then 0.2 give 1.0 and so 1, and a
     * change of 0.6 or less gives -1. Since the change is absolute, a rise counts the same as a
     * fall.
     */
    public static int criticality(int mate, int lastMate, float score, float lastScore, boolean useWhite) {
        float loss = Math.abs(score - lastScore);
        boolean criticalWinningMoveMissed = (useWhite && mate == 0 && lastMate < 0) || (!useWhite && mate == 0 && lastMate > 0);
        if (criticalWinningMoveMissed) {
            return 3; //missed mate
        }
        boolean moveClearlyBad = loss > 2.5;
        if (moveClearlyBad) {
            return 2; //blunder
        }
        boolean dubiousMove = loss > 0.6;
        if (dubiousMove) {
            return 1;
        }
        return -1;
    }

    /**
     * Compares the score and mate-in of the engine's best move
     * with the score and mate-in of the last move. The engine move is better
     * if it improves the score for the side, or if its mate is shorter than
     * the mate of the second line, and the score changed by at least
     * <b>onePawnThreshold</b> or the mate differs from the last one.
     *
     * @param useWhite
     * @param engineMove
     * @param onePawnThreshold
     * @param lastScore
     * @param lastMate
     * @return
     */
    public static boolean isBetterMove(boolean useWhite, AutoEngineMove engineMove, double onePawnThreshold, float lastScore, int lastMate) {
        // Slot 0 is the engine's best line and slot 1 the second line; both come from one MultiPV
        // search.
        float nextScore = engineMove.centiPawns[0];
        float m1Score = engineMove.centiPawns[1];

        int engineMate = engineMove.mateIn[0];
        int engineMateN = engineMove.mateIn[1];
        // The best score is flipped for Black so it can be compared with lastScore, which went
        // through formatScore as well.
        nextScore = Float.parseFloat(formatScore(nextScore, useWhite));
        int orientedMate = orientMate(engineMate, useWhite);

        boolean losing = isLosing(useWhite, nextScore, onePawnThreshold);

        // With threshold 1.0, scores 1.2 and 0.1 differ by 1.1 and count as changed; a different
        // oriented mate also counts.
        boolean scoreChanged = Math.abs(nextScore - lastScore) >= onePawnThreshold || orientedMate != lastMate;
        // The mate clause needs a positive second-line mate, so mateIn 3 and 5 pass, while 3 and 0
        // do not.
        return (useWhite && nextScore > lastScore || !useWhite && nextScore < lastScore
                || engineMate > 0 && engineMate < engineMateN)
                && scoreChanged;
    }


    /**
     * Noteworthy when the side is clearly winning and the second line scores below 2.5, or the
     * first line mates while the second line holds a mate of 0 or less, or the first line mates
     * and the second scores below 1.0. A NaN second-line score fails every "<" test.
     */
    public static boolean isNoteworthy(float m1Score, int engineMate, int engineMateN, boolean clearlyWinning) {
        return clearlyWinning && m1Score < 2.5 || engineMate > 0 && isNoMate(engineMateN, m1Score) ||
                engineMate > 0 && m1Score < 1.0;
    }


    /**
     * A pawn move that gives no check.
     *
     * @param nextMove
     * @return
     */
    private boolean isSimpleMove(Move nextMove) {
        // Such a move is not marked "!" as good even when it matches the engine's best move.
        return nextMove.getMovingPiece() == Move.PAWN && !nextMove.isCheck();
    }

    private boolean isCheck(Move nextMove) {
        return nextMove.isCheck();
    }

    /**
     * A NaN score appears only on lines that reported a mate, so this holds for a mate line with a
     * count of zero or below and never for a centipawn line.
     */
    static boolean isNoMate(int engineMate, float nextScore) {
        return engineMate <= 0 && Float.isNaN(nextScore);
    }

    /**
     * @param str
     * @param symbols
     * @return
     */
    public static int indexOfSymbol(String str, String[] symbols) {
        // Compares the trimmed part of each entry before its first '(' with the given string; an
        // entry with no '(' makes substring throw. Returns -1 when nothing matches.
        for (int i = 0; i < symbols.length; i++) {
            // substring String up to '('
            String s = symbols[i].substring(0, symbols[i].indexOf('('));
            if (s.trim().equals(str)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Allow engine moves to return unvalidated moves but only 3 times in a row.
     *
     * @param nextMove
     * @throws UnknownAnalysisException
     */
    private void retryValidation(AutoEngineMove nextMove) throws UnknownAnalysisException {
        // Invalid results are tolerated until the fourth in a row, which is rethrown and ends the
        // analysis with status 2.
        try {
            validateMoves(nextMove);
            failCount = 0;
        } catch (UnknownAnalysisException e) {
            failCount++;
            if (failCount > 3) {
                throw e;
            }
        }
    }


    /**
     * A null result always fails; a book result passes even with null moves, while a searched
     * result fails only when both lines are empty.
     */
    private void validateMoves(AutoEngineMove nextMove) throws UnknownAnalysisException {
        boolean invalid = nextMove == null;
        if (!invalid) {
            if (!nextMove.isBookMove) {
                invalid = nextMove.moves[0] == null && nextMove.moves[1] == null;
            }
        }
        if (invalid) {
            throw new UnknownAnalysisException(nextMove != null ?
                    "Invalid engine moves " + Arrays.toString(nextMove.moves)
                    :
                    "Invalid engine moves");
        }
    }

    /**
     * Notifies the listener about the position and refreshes the game.
     *
     * @param game
     * @param currentPly
     * @return the current ply of the game
     */
    private int restorePosition(PositionAnalyzer game, int currentPly) {
        // The returned value is the game's current ply in both branches of the next line.
        int positionPly = game.getPly();
        currentPly = currentPly == positionPly ? game.getPly() : positionPly;
        // The listener sees the position first, then the game view is refreshed.
        callback.onMove(game);
        game.refresh();

        return currentPly;
    }

    /**
     * Wakes the analysis thread blocked in waitForEngine; notify must be called while holding
     * lock.
     */
    private void wakeEngine() {
        synchronized(lock) {
            lock.notify();
        }
    }

    @Override
    public void onInfoLine(String engineOutput) {
        // Every line the engine writes arrives here.
        parseEngineLine(engineOutput);
    }

    /**
     * Runs once the engine answers uciok, so every option is sent only when the engine can take
     * it: two lines, Chess960 when the loaded game needs it, Contempt 0 and the EvalFile path,
     * then the listener is told the engine is ready.
     */
    private void onUciOk() {
        setMultiPv(multiPv);
        if (AnalysisController.analyzer.isChess960()) {
            engine.setChess960(true);
        }
        engine.setOption("Contempt", 0);
        engine.setOption("EvalFile", evalFilePath);
        callback.onStart();
    }

    /**
     * Parses one UCI output line. For "info depth 18 multipv 2 score cp -35 pv e7e5 g1f3" the slot
     * is 1, centiPawns[1] becomes -0.35 and moves[1] becomes "e7e5".
     */
    private void parseEngineLine(String commandLine) {
        String bestmv = null;
        if (commandLine.startsWith("info")) {
            int mpvIndex = -1;
            if (commandLine.contains(" pv ")) {
                String mpv = EngineUtil.getToken(commandLine, " multipv ");
                try {
                    // A missing or non-numeric multipv token leaves the index at -1, so the line
                    // does not touch result.
                    mpvIndex = Integer.parseInt(mpv) - 1;
                } catch (NumberFormatException ignore) {
                }
                pv = commandLine.substring(commandLine.indexOf(" pv ") + 4);
            }

            if (mpvIndex >= 0) {
                // A mate score sets mateFound, which keeps later lines without a cp score from
                // overwriting it.
                if (commandLine.contains(" mate ")) {
                    String mate = EngineUtil.getToken(commandLine, " mate ");
                    mateFound = true;
                    result.displayEval = "Mate in " + mate;
                    result.mateIn[mpvIndex] = Integer.parseInt(mate);
                    result.moves[mpvIndex] = firstWord(pv);
                    result.centiPawns[mpvIndex] = Float.NaN;
                    // The depth field is still the value from an earlier info line here, since
                    // this line's own depth token is parsed further down.
                    result.depth = depth;
                    result.fen = getCurrentFen();

                } else if (!mateFound || commandLine.contains(" cp ")) {
                    if (commandLine.contains(" cp ")) {
                        mateFound = false;
                        String cp = EngineUtil.getToken(commandLine, " cp ");
                        Float eval = Float.valueOf(cp);
                        // Centipawns become pawns, 125 turning into 1.25.
                        eval = eval / 100;
                        result.centiPawns[mpvIndex] = eval;
                        result.displayEval = String.valueOf(eval);
                        result.moves[mpvIndex] = firstWord(pv);
                        result.depth = depth;
                        result.fen = getCurrentFen();
                    }
                }
            }
            if (commandLine.contains(" depth ")) {
                depth = EngineUtil.getToken(commandLine, " depth ");
            }
            if (commandLine.contains(" time ")) {
                String millis = EngineUtil.getToken(commandLine, " time ");
            }
        } else if (commandLine.startsWith("id")) {
            if (commandLine.contains(" name ")) {
                String engineName = EngineUtil.getToken(commandLine, " name ");
            }
        } else if (commandLine.startsWith("option ")) {
            if (commandLine.contains(" MultiPV ")) {

            }
        } else if (commandLine.startsWith("bestmove ")) {
            // A "null" best move does not wake the waiter, so waitForEngine then runs to its
            // timeout.
            bestmv = EngineUtil.getToken(commandLine, "bestmove ");
            if (bestmv != null && !"null".equals(bestmv)) {
                // Cleared so the next search does not start with this search's depth.
                depth = "";
                wakeEngine();
            }
        } else if (commandLine.startsWith("uciok")) {
            onUciOk();
        }
    }

    /**
     * Synchronized together with getCurrentFen because the analysis thread writes the FEN while
     * engine output is handled in parseEngineLine.
     */
    private synchronized void setCurrentFen(String fen) {
        currentFen = fen;
    }

    /**
     * Sends the standard UCI MultiPV option, which sets how many lines the engine reports.
     */
    private void setMultiPv(int multiPv) {
        engine.send("setoption name MultiPV value " + multiPv);
    }

    private void waitForEngine(long duration) {
        // waits up to twice the search time for the best move
        try {
            synchronized(lock) {
                // Returns after the first notify or after the timeout, whichever comes first; the
                // condition is not checked again, so result holds whatever arrived by then.
                lock.wait(2 * duration);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * The character class drops '+', ',', '#' and spaces, so "Nf3+" becomes "Nf3".
     */
    public static String stripCheckMarks(String move) {
        return move.replaceAll("[\\+,#, ]", "");
    }

    /**
     * Sends "position fen <fen>" with an optional " moves" list, then "go movetime <millis>", so
     * 1000 ms yields "go movetime 1000".
     */
    private void startSearch(String moves, String fen, int moveTimeMillis) {
        commandBuffer.append("position fen ");
        commandBuffer.append(fen);
        if (moves.length() > 0) {
            commandBuffer.append(" moves ").append(moves);
        }
        String command = commandBuffer.toString();
        commandBuffer.delete(0, commandBuffer.length());
        // result is cleared and mateFound reset before the position is sent, so the new search's
        // info lines land in a clean result.
        result.reset();
        mateFound = false;
        // The FEN is set before the command goes out so each info line is stamped with the
        // position being searched.
        setCurrentFen(fen);
        engine.send(command);

        commandBuffer.append("go").append(" ");
        commandBuffer.append("movetime").append(" ");
        commandBuffer.append(moveTimeMillis);
        command = commandBuffer.toString();
        commandBuffer.delete(0, commandBuffer.length());
        engine.startSearch(command);
    }

    /**
     * Appends the average search depth to the game comment,
     * replacing an earlier summary of the same engine.
     *
     * @param game
     * @param analysisSummary
     * @param engineName
     */
    private void annotateSummary(PositionAnalyzer game, AnalysisSummary analysisSummary, String engineName) {
        // Sum is integer-divided by count, so depths 90 over 4 searches give 22; with count 0 the
        // sum is 0 as well.
        int currentPly = game.getPly();
        int average = analysisSummary.sum;
        if (analysisSummary.count > 0) {
            average /= analysisSummary.count;
        }
        // The summary is placed on the comment of the game's start, and the original ply is
        // restored at the end.
        game.rewind();
        // append
        String summary = "(" + engineName + ", " + String.format(countFormat, average) + ")";
        String moveComment = game.getComment();
        if (moveComment != null && moveComment.length() > 0) {
            // remove old summary
            String engineRegExp = "\\(" + engineName + ".*\\)";
            // The greedy ".*" removes everything from "(" and the engine name up to the last ")"
            // in the comment before the new summary is added.
            moveComment = moveComment.replaceAll(engineRegExp, "") + " " + summary;
        } else {
            moveComment = summary;
        }
        game.setComment(moveComment);
        game.goToPly(currentPly);
    }

    private void annotateText(PositionAnalyzer game, String comment) {
        // The ply is saved so the game returns to the analysed position after commenting the next
        // move.
        int currentPly = game.getPly();
        // the text or symbol goes to the judged move, the one after this position
        game.goForward();

        String moveComment = game.getComment();
        if (moveComment != null) {
            // append unless it is the same text
            if (!moveComment.equals(comment)) {
                // Text is appended after a blank line, and text identical to the whole existing
                // comment is not added again.
                game.setComment(moveComment + "\n" + "\n" + " " + comment);
            }
        } else {
            game.addComment(comment);
        }
        game.goToPly(currentPly);
    }

    private void annotateSymbol(PositionAnalyzer game, String symbol) {
        // The ply is saved because the symbol is set on the next move and the game must return
        // afterwards.
        int currentPly = game.getPly();
        // the text or symbol goes to the judged move, the one after this position
        game.goForward();

        // remove old nags
        char[] gamesymbols = game.getNags();
        if (gamesymbols != null) {
            for (int i = 0; i < gamesymbols.length; i++) {
                // Only NAGs listed in symbols are removed, so other NAGs on the move stay.
                String nagCode = NAG.getShortString(gamesymbols[i]);
                if (indexOfSymbol(nagCode, symbols) != -1) {
                    // Removal goes through AnalysisController.analyzer, the same object
                    // startAnalysis passes in as game.
                    AnalysisController.analyzer.removeNag(gamesymbols[i]);
                }
            }
        }
        game.addNag(NAG.ofString(symbol));
        game.goToPly(currentPly);
    }

    /**
     * @param game
     * @param nextMove
     * @param symbol
     */
    private void playAndAnnotate(PositionAnalyzer game, String nextMove, String symbol) {
        // An illegal move is skipped without a variation or a symbol.
        try {

            AnalysisController.applyMove(nextMove);

            if (symbol != null) {
                // The symbol is added after applyMove, so it goes on the position the applied move
                // leads to.
                game.addNag(NAG.ofString(symbol));
            }

            game.refresh();
        } catch (IllegalMoveException e) {
        }
    }

    /**
     * Turns the stored entries into text after the move walk; with no templates or no game nothing
     * is written.
     */
    private void attachComments(final PositionAnalyzer game, final Map<Integer, CommentEntry> entries) {
        if (commentTemplates == null) {
            return;
        }
        // do move traversal
        if (game == null) {
            return;
        }

        PositionVisitor visitor = new PositionVisitor() {
            // Per-key counters, so repeated uses of the same key take templates 1, 2, 3 and so on
            // in game order.
            int[] counts = createCounts();

            @Override
            public void onVisit(Move move, char[] moveSymbols, String moveComment, String variationComment, int depth, int moveNum) {
                // Entries are keyed by the ply before the judged move, and by the time a move is
                // visited the ply is one higher.
                Integer index = game.getPly() - 1;
                CommentEntry entry = entries.get(index);
                if (entry != null && moveNum == 0) {
                    // The counter is read and then raised, so a key's third use asks for template
                    // number 3.
                    int num = counts[entry.key.ordinal()]++;
                    String template = pickTemplate(commentTemplates, entry.key.toString(), num);
                    // The template's first argument is the suggested move text, trimmed, and the
                    // second the evaluation string.
                    String comment = String.format(template, entry.move != null ? entry.move.trim() : entry.move, entry.eval);
                    moveComment = game.getComment();
                    if (moveComment != null) {
                        game.setComment(moveComment + "\n" + comment);
                    } else {
                        game.addComment(comment);
                    }
                }
            }

            @Override
            public void onEnterVariation(int index) {
            }

            @Override
            public void onExitVariation(int index) {

            }
        };
        game.walk(visitor, true);
    }

    /**
     * Analyzes every position of the game, compares the played moves
     * with the engine's best moves and collects the annotations.
     * Returns the sum and count of the reported search depths.
     */
    private AnalysisSummary analyzeGame(int moveTimeMillis, PositionAnalyzer game, File polyglotBook) throws UnknownAnalysisException {
        // Two passes: collectMoves searches all positions first, then the game is rewound and
        // entry i is matched with the i-th position; the index < size check guards against a
        // shorter list.
        game.rewind();
        callback.onMove(game);
        List<AutoEngineMove> gameScores = collectMoves(moveTimeMillis, game, -1, polyglotBook);
        game.rewind();

        final int size = gameScores.size();
        AppUtils.logError("moves size " + size + " game plies " + game.getPlies());
        int index = 0;
        // sum and number of the reported search depths
        int depthSum = 0, count = 0;
        // set when the engine found a mate for the side to move
        boolean mateFound = false;
        // The loop body runs once even for a game with no moves.
        do {
            if (index < size) {

                Position position = game.getPosition();
                // In chesspresso 0 is White, so useWhite means White is to move.
                boolean useWhite = position.getToPlay() == 0;

                String side = useWhite ? ". " : "... ";
                int moveNumber = game.getMoveNumber();
                Move move = game.getMove();
                if (useWhite) {
                    moveNumber++;
                }
                side = "move " + moveNumber + side + move;
                // Entries are taken in the order collectMoves added them, one per position.
                AutoEngineMove nextMove = gameScores.get(index++);
                retryValidation(nextMove);

                // Book, mate and stalemate entries can have an empty depth and are left out of the
                // average.
                if (nextMove.depth != null && nextMove.depth.length() > 0) {
                    depthSum += Integer.parseInt(nextMove.depth);
                    count++;
                }
                float m0Score = nextMove.centiPawns[0];
                // Best score with Black's sign flipped; Black to move with cp 80 gives 0.8 and
                // then -0.8.
                float moveScore = Float.parseFloat(formatScore(m0Score, useWhite));

                float m1Score = nextMove.centiPawns[1];
                Float.parseFloat(formatScore(m1Score, useWhite));
                String engineMove = nextMove.moves[0];
                String engineMoveN = nextMove.moves[1];
                int engineMate = nextMove.mateIn[0];
                // color swap is important
                int realMaxDepthMateIn = orientMate(engineMate, useWhite);
                int engineMateN = nextMove.mateIn[1];

                // Key for the comments map: the ply before the played move, which attachComments
                // finds as getPly() - 1.
                Integer positionKey = game.getPly();
                // The second line is the default variation; later branches replace it.
                String variationMove = engineMoveN;
                String symbol = null;
                COMMENT_KEYS comment;
                String commentData0;
                String commentData1;
                // Both moves are needed to compare; without them only a mate value is noted, for
                // example in a checkmate position.
                if (engineMove != null && move != null) {
                    // The engine move is converted on the FEN it was searched in, so it can be
                    // compared with the played move's short form.
                    char engineShortMove = ChessUtil.toShortMove(engineMove, new Position(nextMove.fen));
                    String nextEngineMove = formatPv(engineMove, nextMove.fen).trim();
                    stripCheckMarks(move.toString());
                    // True when White's score is below -1.0 or Black's above 1.0.
                    boolean wouldBeLosingLine = isLosing(useWhite, moveScore, 1.0);
                    // engine move that is played when an annotation asks for it
                    String pendingMove;

                    // This local mateFound is separate from the field of the same name; it carries
                    // a mate found in one position into the next one.
                    if (engineMate > 0) {
                        // mate for me
                        commentData1 = null;
                        comment = null;
                        commentData0 = null;
                        pendingMove = null;
                        mateFound = true;
                    } else if (engineMate < 0) {
                        // getting mated
                        commentData1 = null;
                        comment = null;
                        commentData0 = null;
                        pendingMove = null;
                    } else {
                        // Taken when the previous position had a mate for its side to move, this
                        // position has none, and the played move is not the engine's choice; that
                        // engine move then becomes pendingMove.
                        if (mateFound && move.getShortMoveDesc() != engineShortMove) {
                            String errorMsg;
                            if (wouldBeLosingLine) {
                                errorMsg = "can only prolong the misery with " + nextEngineMove + " " + moveScore;
                                comment = COMMENT_KEYS.misery;
                                // A NaN lastEval means the previous first line was a mate, so the
                                // text adds that mate cannot be avoided.
                                if (Float.isNaN(lastEval)) {
                                    errorMsg += ". Now mate is unavoidable.";
                                    comment = COMMENT_KEYS.miseryandmate;
                                }
                            } else {
                                errorMsg = "could have avoided mate with " + nextEngineMove + " " + moveScore;
                                comment = COMMENT_KEYS.avoidmate;
                                annotateSymbol(game, "?");
                            }
                            annotateText(game, formatEvalChange(engineMate, m0Score, useWhite));
                            commentData1 = String.valueOf(moveScore);
                            commentData0 = nextEngineMove;
                            pendingMove = engineMove;
                        } else {
                            commentData1 = null;
                            comment = null;
                            commentData0 = null;
                            pendingMove = null;
                        }
                        // Reset in every position without a mate score.
                        mateFound = false;
                    }

                    // Uses the engine's score before the sign flip, so 2.5 or more counts as
                    // clearly winning.
                    boolean clearlyWinning = isAtLeast(m0Score, 2.5);

                    boolean isSacrifice;
                    try {
                        String fen = position.getFEN();
                        char shortMove = move.getShortMoveDesc();
                        log("fen " + fen + " shortmove " + shortMove + " nextmove " + move);
                        // Judged on the position before the move; an illegal move counts as no
                        // sacrifice.
                        isSacrifice = MoveValidator.isSacrifice(fen, shortMove);
                    } catch (IllegalMoveException e) {
                        isSacrifice = false;
                    }

                    // The played move equals the engine's first choice.
                    if (engineShortMove == move.getShortMoveDesc()) {
                        // the engine's best move was played
                        boolean playedNoteworthyMove = isNoteworthy(m1Score, engineMate, engineMateN, clearlyWinning);
                        if (playedNoteworthyMove) {
                            String codeComment;
                            // The note prefers the last mate count, then the last score when it is
                            // not above the new one, then the eval change; with lastEval 0.4 and
                            // moveScore 1.1 it is "0.4". A NaN lastEval fails the comparison.
                            if (engineMate != 0 && lastMate <= realMaxDepthMateIn) {
                                if (lastMate != 0) {
                                    codeComment = decorateValue(String.valueOf(lastMate));
                                } else {
                                    codeComment = "";
                                }
                            } else if (lastEval <= moveScore) {
                                codeComment = String.valueOf(lastEval);
                            } else if (engineMate != 0) {
                                codeComment = formatEvalChange(engineMate, m0Score, useWhite);
                            } else {
                                codeComment = "";
                            }

                            if (isSacrifice) {
                                annotateText(game, codeComment);
                                comment = COMMENT_KEYS.great;
                                annotateSymbol(game, "!!");
                            } else if (engineMate > 0 && lastMate == 0) {
                                log("mate key, mate0 > 0 lasthumanmate 0");
                                comment = COMMENT_KEYS.mate;
                            } else {
                                boolean isCheck = isCheck(move);
                                boolean isSimple = isSimpleMove(move);
                                // A check, a move after a mating move or a simple pawn move gets
                                // no "!" here.
                                if (!isCheck && !humanMateFlag && !isSimple) {
                                    annotateText(game, codeComment);
                                    comment = COMMENT_KEYS.good;
                                    annotateSymbol(game, "!");
                                }
                            }
                            // pendingMove is null here because the avoid-mate branch needs the
                            // played move to differ from the engine's, so no variation is added.
                            variationMove = pendingMove;

                        } else if (isSacrifice) {
                            // A losing sacrifice keeps the second line as the variation and
                            // reports its move text and value.
                            if (wouldBeLosingLine) {
                                comment = COMMENT_KEYS.sacwhenlosing;
                                commentData0 = formatPv(engineMoveN, nextMove.fen);
                                commentData1 = formatMateOrEval(engineMateN, m1Score, useWhite);
                            } else {
                                // Annotated when the move is not a pawn move, or from move number 10
                                // on.
                                if (move.getMovingPiece() != Move.PAWN
                                        || (game.getMoveNumber() >= 10 && move.getMovingPiece() == Move.PAWN)) {
                                    annotateSymbol(game, "!");
                                }
                                variationMove = pendingMove;
                            }
                        } else {
                            variationMove = pendingMove;
                        }
                    } else {
                        // engine selected move differs from the played move
                        boolean winningPosition = isAtLeast(lastEval, 2.5);
                        // The played sacrifice is praised only when both the current and the
                        // previous score are at least 2.5.
                        boolean nodoubtSacrifice = isSacrifice && clearlyWinning && winningPosition;
                        if (nodoubtSacrifice) {
                            annotateSymbol(game, "!");
                            comment = COMMENT_KEYS.sacwhenwinning;
                            commentData1 = String.valueOf(moveScore);
                            variationMove = engineMove;
                            commentData0 = nextEngineMove;
                        } else {
                            boolean betterMove = isBetterMove(useWhite, nextMove, 1.0, lastEval, lastMate);
                            if (betterMove) {
                                try {
                                    // the engine's move is a sacrifice in a good position
                                    if (MoveValidator.isSacrifice(position.getFEN(), engineShortMove) && clearlyWinning) {
                                        symbol = "!";
                                        comment = COMMENT_KEYS.sacwhenwinning;
                                        commentData1 = String.valueOf(moveScore);
                                        pendingMove = engineMove;
                                        commentData0 = nextEngineMove;
                                    }
                                } catch (IllegalMoveException e) {
                                    e.printStackTrace();
                                }
                            }

                            // Mate counts are oriented and scores flipped for Black, so both
                            // positions are compared from one side.
                            int mateCriticality = criticality(realMaxDepthMateIn, lastMate, moveScore, lastEval, useWhite);
                            boolean evalDropped;
                            // The gradual drop check runs only for moves graded -1 and not right
                            // after a checkmate.
                            if (mateCriticality == -1 && !lastPostMate) {
                                evalDropped = isEvalDropped(moveScore, lastEval, useWhite, realMaxDepthMateIn, lastMate);
                            } else {
                                log("not checking lost advantage, since critical status " + mateCriticality + " lastpost mate " + lastPostMate);
                                evalDropped = false;
                            }
                            // last eval not last mate!
                            boolean lostAdv = isLosing(useWhite, lastEval, 2.5);
                            boolean blunder = mateCriticality == 2 || mateCriticality == 3;
                            boolean missedMate = mateCriticality == 3;
                            // Nothing flagged: no symbol and no new comment; a pending avoid-mate
                            // move still becomes the variation.
                            if (mateCriticality != 1 && !blunder && !betterMove && !evalDropped) {
                                variationMove = pendingMove;
                            } else {
                                // A blunder gets "?!" for a sacrifice and "??" otherwise, but when
                                // the side was already lost it gets "?" if still clearly winning
                                // and "??" if not.
                                if (blunder) {
                                    if (!lostAdv) {
                                        if (isSacrifice) {
                                            annotateSymbol(game, "?!");
                                        } else {
                                            // in this case a very bad positional move
                                            annotateSymbol(game, "??");
                                        }
                                    } else {
                                        if (clearlyWinning) {
                                            annotateSymbol(game, "?");
                                        } else if (lostAdv) {
                                            annotateSymbol(game, "??");
                                        }
                                    }

                                } else if (mateCriticality == 1 && wouldBeLosingLine) {
                                    annotateSymbol(game, "?!");
                                } else if (evalDropped) {
                                    annotateSymbol(game, "?");
                                }
                                formatScore(m0Score, useWhite);
                                // A mate in the engine's first line picks the missed-mate keys;
                                // isMateLost tells a shorter mate from a missed one.
                                if (engineMate > 0) {
                                    if (isMateLost(realMaxDepthMateIn)) {
                                        String errorMsg = "Missed a shorter mate! Better is " + nextEngineMove
                                                + " mate " + engineMate;
                                        comment = COMMENT_KEYS.missedshortermate;
                                        commentData1 = String.valueOf(engineMate);
                                    } else {
                                        String errorMsg = "Missed a mating idea! " + nextEngineMove + " is a forced mate in " + engineMate + " moves!";
                                        comment = COMMENT_KEYS.matemissed;
                                        commentData1 = String.valueOf(engineMate);
                                    }
                                } else if (blunder) {
                                    if (!lostAdv) {
                                        if (missedMate) {
                                            String errorMsg = "blunder " + nextEngineMove + " " + moveScore;
                                            comment = COMMENT_KEYS.blunderintomate;
                                            commentData1 = String.valueOf(moveScore);

                                        } else if (isSacrifice) {
                                            String errorMsg = "dubious sacrifice " + nextEngineMove + " " + moveScore;
                                            comment = COMMENT_KEYS.blunderstillwinning;
                                            commentData1 = String.valueOf(moveScore);

                                        } else {
                                            String errorMsg = "blunder " + nextEngineMove + " " + moveScore;
                                            comment = COMMENT_KEYS.blunder;
                                            commentData1 = String.valueOf(moveScore);
                                        }
                                    } else {
                                        if (clearlyWinning) {
                                            String errorMsg = "inaccuracy " + nextEngineMove + " " + moveScore;
                                            comment = COMMENT_KEYS.blunderstillwinning;
                                            commentData1 = String.valueOf(moveScore);
                                        } else {
                                            String errorMsg = "blunder " + nextEngineMove + " " + moveScore;
                                            comment = COMMENT_KEYS.blunder;
                                            commentData1 = String.valueOf(moveScore);
                                        }

                                    }
                                } else {
                                    // For non-blunders the raw score decides: 1.0 or more means
                                    // better when winning, then the eval drop, then the
                                    // lost-position variants.
                                    if (isAtLeast(m0Score, 1.0)) {
                                        String errorMsg = "better is " + nextEngineMove + " " + moveScore;
                                        comment = COMMENT_KEYS.betterwhenwinning;
                                    } else if (evalDropped) {
                                        String errorMsg = "lost advantage " + nextEngineMove + " " + moveScore;
                                        comment = COMMENT_KEYS.lostadvantage;
                                    } else {
                                        if (lostAdv) {
                                            String errorMsg = "better try is " + nextEngineMove + " " + moveScore;
                                            comment = COMMENT_KEYS.betterwhenlosingbadly;
                                        } else {
                                            String errorMsg = "better try is " + nextEngineMove + " " + moveScore;
                                            comment = COMMENT_KEYS.betterwhenlosing;
                                        }
                                    }
                                    commentData1 = String.valueOf(moveScore);
                                }
                                // Every flagged move gets the eval change text, the engine move as
                                // comment data and the engine's line as variation.
                                annotateText(game, formatEvalChange(engineMate, m0Score, useWhite));
                                commentData0 = nextEngineMove;
                                variationMove = engineMove;
                            }
                        }
                    }
                    // Read in the next position to decide on the "good" mark.
                    humanMateFlag = move.isMate();
                } else {
                    if (engineMate != 0) {
                        annotateText(game, decorateValue(String.valueOf(realMaxDepthMateIn)));
                    }
                    comment = null;
                    commentData0 = null;
                    commentData1 = null;
                    variationMove = null;
                    symbol = null;
                }
                // Only positions with a chosen key are stored; a later key in this iteration
                // replaces an earlier one.
                if (comment != null) {
                    comments.put(positionKey, new CommentEntry(comment, commentData0, commentData1));
                }
                // play the suggested move as a variation
                if (comment != null && variationMove != null && variationMove.length() > 0) {
                    playAndAnnotate(game, variationMove, symbol);
                }
                // Carried over so the next position is judged against this one.
                lastEval = moveScore;
                lastMate = realMaxDepthMateIn;
                lastPostMate = nextMove.isMate;
            }
            game.refresh();
        }
        while (game.getPly() != game.getPlies() && !isCancelled());

        return new AnalysisSummary(depthSum, count);
    }

    /**
     * Looks up the key plus number; a missing or empty template falls back to number 1.
     */
    private String pickTemplate(Properties properties, String commentKey, int num) {
        String cmt = properties.getProperty(commentKey + num);
        if (cmt == null || cmt.length() == 0) {
            // fall back to the first comment
            cmt = pickTemplate(properties, commentKey, 1);
        } else {

            // A template may hold alternatives split by '|'; "A|B" gives A or B, trimmed, at
            // random.
            String[] a = cmt.split("\\|");
            if (a.length > 1) {
                // non deterministic behaviour
                int n = randomInt(0, a.length - 1);
                // get a random of multiple comments
                cmt = a[n].trim();
            }
        }
        return cmt;
    }

    /**
     * @return
     */
    private synchronized String getCurrentFen() {
        return currentFen;
    }

    /**
     * The game is traversed and best moves are
     * calculated in MPV mode.
     *
     * @param moveTimeMillis search time
     * @param game           the game
     */
    private List<AutoEngineMove> collectMoves(int moveTimeMillis, PositionAnalyzer game, int currentPly, File polyglotBook) {
        // Builds one AutoEngineMove per position, in game order, for analyzeGame to read back.
        AppUtils.logError("AAC gEA");
        int size = game.getPlies();
        List<AutoEngineMove> list = new ArrayList<AutoEngineMove>();
        PolyglotBook book = new PolyglotBook(polyglotBook);
        do {
            // A fresh result per position, so parseEngineLine writes into the new object and
            // earlier entries in the list stay as they were.
            result = new AutoEngineMove(2);

            boolean isInPolyglotBook = false;
            Position position = game.getPosition();
            String fen = position.getFEN();
            isInPolyglotBook = book.contains(fen);
            //force first move not to be from book
            if (isInPolyglotBook && firstMove) {
                firstMove = false;
                isInPolyglotBook = false;
            }
            // Checkmate and stalemate positions are flagged without a search, so their moves stay
            // empty.
            if (position.isMate()) {
                result.isMate = true;
            } else if (position.isStaleMate()) {
                result.isStaleMate = true;
            } else {
                if (!isInPolyglotBook) {
                    startSearch("", fen, moveTimeMillis);
                    waitForEngine(moveTimeMillis);
                } else {
                    // A book position records the played move as the best line with score 0, so
                    // analyzeGame sees the engine's choice as played.
                    result.moves[0] = Move.toUci(game.getMove());
                    result.centiPawns[0] = 0f;
                    result.fen = fen;
                    result.isBookMove = true;
                }
            }
            log("add enginemove and move back " + result);
            list.add(result);
            currentPly = restorePosition(game, currentPly);
            // Reports the ply count and the remaining count, lowered by one per position.
            callback.onProgress(game.getPlies(), --size);
        } while (game.getPly() != game.getPlies() && !isCancelled() && !stopRequested);
        return list;
    }

    /**
     * A mate count is shown as given; otherwise the score is flipped for Black.
     */
    private String formatMateOrEval(int engineMate, float moveScore, boolean useWhite) {
        return engineMate != 0 ? decorateValue(String.valueOf(engineMate))
                :
                formatScore(moveScore, useWhite);
    }

    /**
     * Returns "(current -> previous)", for White with score 0.3, lastEval 1.8 and no mates "(0.3
     * -> 1.8)"; a mate replaces either side with its decorated count.
     */
    private String formatEvalChange(int engineMate, float nextScore, boolean useWhite) {
        int mate = orientMate(engineMate, useWhite);
        String scoreStr = formatScore(nextScore, useWhite);
        float lsr = Float.parseFloat(scoreStr);
        String maxDepthScore = String.valueOf(lsr);
        String current = mate != 0 ? decorateValue(String.valueOf(mate))
                :
                maxDepthScore;
        String previous = String.valueOf(lastEval);
        previous = lastMate != 0 ? decorateValue(String.valueOf(lastMate))
                :
                previous;
        return "(" + current + " -> " + previous + ")";
    }


    /**
     * For Black the sign is flipped: 0.5 gives "-0.5", -1.2 gives "1.2", and 0.0 gives "-0.0".
     */
    public static String formatScore(float moveScore, boolean useWhite) {
        // the score is inverted for black
        String maxDepthScore = String.valueOf(moveScore);
        if (!useWhite) {
            maxDepthScore = moveScore < 0 ?
                    String.valueOf(Math.abs(moveScore))
                    :
                    "-" + Math.abs(moveScore);
        }
        return maxDepthScore;
    }

    /**
     * For Black the sign is flipped: 3 becomes -3, -2 becomes 2 and 0 stays 0.
     */
    private static int orientMate(int engineMate0, boolean useWhite) {
        if (!useWhite) {
            if (engineMate0 < 0) {
                engineMate0 = Math.abs(engineMate0);
            } else {
                engineMate0 = -Math.abs(engineMate0);
            }
        }
        return engineMate0;
    }

    /**
     * Thrown for an engine that never started or for repeated invalid results; startAnalysis maps
     * it to status 2.
     */
    private class UnknownAnalysisException extends Exception {
        private static final long serialVersionUID = -5194657941694442773L;

        public UnknownAnalysisException(String msg) {
            super(msg);
        }
    }

    /**
     * Sum and count of the parsed depths, used by annotateSummary for the average.
     */
    class AnalysisSummary {
        public AnalysisSummary(int sum, int count) {
            this.sum = sum;
            this.count = count;
        }

        int sum;
        int count;
    }

    /**
     * One pending comment: its key, the suggested move text and an evaluation string for the
     * template.
     */
    private static class CommentEntry {
        private COMMENT_KEYS key;
        private String move;
        private String eval;

        public CommentEntry(COMMENT_KEYS key, String move, String eval) {
            this.key = key;
            this.move = move;
            this.eval = eval;
        }

        @Override
        public String toString() {
            return "Comment [key=" + key + ", move=" + move + ", eval="
                    + eval + "]";
        }
    }

    /**
     * Both ends are included: min 0 and max 2 give nextInt(3), so 0, 1 or 2.
     */
    public int randomInt(int min, int max) {
        return random.nextInt((max - min) + 1) + min;
    }

    /**
     * Set when the engine failed to start or the analysis threw.
     */
    boolean isFailed() {
        return status == 2;
    }

    boolean isCancelled() {
        return status == 1;
    }

    private void log(String s) {
    }

    /**
     * Analysis still annotates whatever positions were collected before the stop.
     */
    public void requestStop() {
        stopRequested = true;
    }

    public void setOptions(EngineOptions options) {
        engine.setOptions(options);
    }

    /**
     * Runs on a new thread, so the call returns at once. Without a loaded game nothing happens,
     * not even onFinished.
     */
    public void startAnalysis(final int moveTimeMillis, final boolean withComments, final String engineName, final File polyglotBook) {
        new Thread() {
            @Override
            public void run() {
                long system = System.currentTimeMillis();
                AppUtils.logError("AAC sA mpm " + moveTimeMillis + " withcom " + withComments + " eng " + engineName);
                PositionAnalyzer game = AnalysisController.analyzer;
                if (game != null) {
                    AppUtils.logError("startAnalysis pgn: " + AnalysisController.toPgn(game));
                    callback.onCancel();
                    // A fresh map per run so comments from an earlier run are not attached again.
                    comments = new HashMap<>();
                    try {
                        if (isFailed()) {
                            throw new UnknownAnalysisException("Engine not started");
                        }

                        AnalysisSummary analysisSummary = analyzeGame(moveTimeMillis, game, polyglotBook);
                        if (stopRequested) {
                            status = 3;
                        } else if (!isCancelled()) {
                            status = 0;
                        }
                        // Comments and the summary are written even after a stop request.
                        if (withComments) {
                            attachComments(game, comments);
                        }
                        annotateSummary(game, analysisSummary, engineName);
                    } catch (UnknownAnalysisException e) {
                        status = 2;
                    }
                    // Reports status on every path once a game was present, including failures.
                    callback.onFinished(status);
                }
            }
        }.start();
    }

    /**
     * notifyAll releases a waiting analysis thread before the search stops and the engine shuts
     * down; init is called only from the constructor, so this controller's engine is not started
     * again.
     */
    public void stopAnalysis() {
        synchronized (lock) {
            lock.notifyAll();
        }
        engine.stopSearch();
        engine.shutdown();
    }

    /**
     * Returns <code>true</code> if the mate score is in favour of the given side.
     *
     * @param useWhite
     * @param mate
     */
    public static boolean isMateFor(boolean useWhite, int mate) {
        // For White a positive mate, for Black a negative one.
        return useWhite && mate > 0 || !useWhite && mate < 0;
    }

    /**
     * Returns <code>true</code> if the score is worse than
     * the threshold for the given side.
     *
     * @param nextScore
     */
    public static boolean isLosing(boolean useWhite, float nextScore, double threshold) {
        // White with -1.5 at threshold 1.0 is losing; Black with 1.5 is losing.
        return useWhite && nextScore < -threshold || !useWhite && nextScore > threshold;
    }

    /**
     * Not side-oriented: the value is compared as given.
     */
    private boolean isAtLeast(float v, double threshold) {
        return v >= threshold;
    }

    /**
     * White with 2.0 at margin 1.5 is winning; Black needs a score below -1.5.
     */
    public static boolean isWinningBy(float score, boolean useWhite, double margin) {
        return useWhite && score > margin || !useWhite && score < -margin;
    }

    /**
     * Annotation comment keys.
     */
    enum COMMENT_KEYS {
        /**
         * Each name is also the property-key prefix in pickTemplate, and its ordinal indexes the
         * counters in attachComments.
         */
        misery, miseryandmate, matemissed,
        great, good, betterwhenwinning,
        betterwhenlosing, betterwhenlosingbadly, missedshortermate, avoidmate,
        sacwhenwinning, sacwhenlosing, blunder, blunderstillwinning, lostadvantage,
        mate, blunderintomate
    }
}
