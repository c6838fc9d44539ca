/*
 * Keeps one shared controller that connects the game held in GameController with a set of engine
 * controllers. The active engines are picked from an engine list loaded from the database, with
 * one controller per active entry. Each engine analyses a FEN through the service, and its name,
 * depth, mate and score text are pushed back for display on the board. Moves entered on the board,
 * undo and PGN loading change the shared game, after which engines that are searching are
 * restarted on the new position. Most state is static, so initEngines or setSingleEngine must fill
 * engines before any method that indexes it, and setSquareNames must run before translateMove.
 */
package com.dorvinex.analysis;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import chesspresso.move.IllegalMoveException;
import chesspresso.pgn.PGNSyntaxError;
import chesspresso.position.IllegalPositionException;
import chesspresso.position.NAG;
import chesspresso.position.Position;

import com.mychessapps.enginelib.EngineUtil;
import com.dorvinex.analysis.database.EngineDatabaseHelper;
import com.dorvinex.analysis.engine.EngineController;
import com.dorvinex.analysis.ui.BoardActivity;
import com.dorvinex.common.controller.GameController;
import com.dorvinex.common.ui.AnnotationEditorActivity;
import com.dorvinex.common.util.AppSettings;
import com.dorvinex.common.util.PGNUtil;
import com.dorvinex.common.util.PrefsUtil;
import com.dorvinex.common.util.ScoreFormatter;

import game.model.PositionAnalyzer;

import app.notation.SquareConverter;
import app.notation.SquareNames;
import app.resources2.ColorRes;
import app.resources2.MiscRes;
import app.resources2.StringRes;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.Executors;

public class AnalysisController {

  private static String logTag = "BoardController";
  /**
   * Built by getInstance with the Context of its first call; resetInstance drops it, so the next
   * getInstance builds a new one with that call's Context.
   */
  private static AnalysisController instance;

  public static boolean frcMode;

  public static int engineCount = 1;
  /**
   * Starts as the standard initial position; loadGame, syncFromController and reset overwrite it,
   * and reset sets it to an empty string.
   */
  public static String currentFen =
      "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";
  public static String goInfinite = "infinite";
  public static String npsLabel, depthLabel, knpsLabel;
  /**
   * Position i holds the engineInfos index of the engine in engines[i]; selectActiveEngines
   * rebuilds it and removeEngine shortens it.
   */
  public static List<Integer> activeEngineIndexes;
  private final Context context;
  public String sideName = "White";
  public byte moveByte;
  public int lastIndex;
  public long lastKey;
  public AppSettings settings;
  public String notation;
  /**
   * Indexed by slot from 0 to engineCount-1; selectActiveEngines sets it to null, so initEngines
   * and setSingleEngine build it again after choosing the active engines.
   */
  public static EngineController[] engines;
  /**
   * Set by setSquareNames to the normal or flipped table and read by translateMove; it stays null
   * until setSquareNames has run.
   */
  public static String[] squareNames;
  public static boolean handlerEnabled = true;
  public static String sideToMove;
  /**
   * Squares resolved by handleUserMove and kept so that playSelectedMove can finish a promotion
   * with the chosen piece.
   */
  private int fromSquare, toSquare;
  /**
   * The moveFlag value from before handleUserMove, put back after the move is made, so a moveFlag
   * set for a re-entered last move applies to that one move only.
   */
  private boolean previousMoveFlag;

  public static boolean analysisRunning;
  public static boolean analysisPaused;
  public static List<EngineInfo> engineInfos;
  public int selectedIndex = -1;
  public int threads = 1;
  public int hash = -1;

  /**
   * Reads the depth, knps and nps labels into static fields and loads settings on a separate
   * thread, so settings stays null until that thread has run.
   */
  private AnalysisController(Context context) {
    Executors.newSingleThreadExecutor();
    this.context = context;
    depthLabel = context.getString(StringRes.depth);
    AnalysisController.knpsLabel =
        context.getString(StringRes.knps);
    AnalysisController.npsLabel =
        context.getString(StringRes.nps);
    context.getResources().getColor(ColorRes.comment_highlight);
    context.getResources().getColor(
        ColorRes.move_notation_highlight);
    loadSettingsAsync(context);
  }

  /**
   * Copies the FEN held by GameController into currentFen and, when it is not empty, sets both
   * sideName and sideToMove from whose turn it is; an empty FEN leaves the side fields as they
   * were.
   */
  private void syncFromController() {
    String fenString = GameController.fenString;
    currentFen = fenString;
    if (!TextUtils.isEmpty(fenString)) {
      sideName = GameController.isWhiteToMove() ? "White" : "Black";
      sideToMove = sideName;
    } else {
      Log.w(logTag, "fenString is empty " + currentFen);
    }
  }

  /**
   * Tag analysis source in PGN headers to indicate analysis run in this app.
   *
   * @param game game to tag
   */
  public static void tagAnalysisSource(PositionAnalyzer game) {
    game.setTag("Source", "Analyze This App");
  }

  /**
   * Starts analysis of the current position if the engine file exists.
   *
   * @param context Context
   * @param analyze analyze with mode 0 if true, otherwise with mode 3
   * @param engineIndex selected engine, or 2 for all engines
   * @return true if the engine file exists
   * @throws IllegalArgumentException on error
   */
  private boolean startEngine(Context context, boolean analyze, int engineIndex,
      BoardActivity activity, AnalysisService service)
      throws IllegalArgumentException {
    boolean engineFileExists = engineFileExists(context);
    if (engineFileExists) {
      // Mode 3 unless analyze is set; runAnalysis passes this mode to every engine it starts.
      int analyzeFlag = 3;
      if (analyze) {
        analyzeFlag = 0;
      }
      runAnalysis(currentFen(), analyzeFlag, engineIndex, activity, service);
    }
    return engineFileExists;
  }

  public static synchronized void resetInstance() {
    instance = null;
  }

  private boolean engineFileExists(Context context) {
    return EngineUtil.getBundledEngineFile(context).exists();
  }

  /**
   * @return current fen
   */
  public static String currentFen() throws IllegalArgumentException {
    // Gives an empty string rather than null when no game is loaded.
    return GameController.game != null ? GameController.getFen() : "";
  }

  /**
   * Half the cores rounded up, capped at 2: 8 cores give ceil(4.0)=4 and then 2, 3 cores give
   * ceil(1.5)=2, and 2 cores give ceil(1.0)=1, so the result is always 1 or 2.
   */
  public static int recommendedThreadCount() {
    int cores = Runtime.getRuntime().availableProcessors();
    return cores > 1 ? Math.min(2, (int) Math.ceil(cores / 2.0)) : 1;
  }

  /**
   * Creates the instance on the first call; later calls return it and ignore their Context until
   * resetInstance is called.
   */
  public static AnalysisController getInstance(Context context) {
    if (instance == null) {
      instance = new AnalysisController(context);
    }
    return instance;
  }

  /**
   * @param squares start and end square as digits
   * @return alphanumeric rep of move
   */
  public static String translateMove(String squares) {
    // Needs at least four characters: the first two and the next two each name one square, and
    // each pair is converted through squareNames, so "1228" is split into "12" and "28". The
    // result depends on whether setSquareNames chose the flipped table. Empty or null input gives
    // "".
    String result = "";
    if (!TextUtils.isEmpty(squares)) {
      String left = squares.substring(0, 2);
      String right = squares.substring(2, 4);
      result = SquareConverter.toSquareName(left, squareNames) +
          SquareConverter.toSquareName(right, squareNames);
    }
    return result;
  }

  private void loadSettingsAsync(final Context context) {
    new Thread() {
      @Override
      public void run() {
        super.run();
        settings = AppSettings.getInstance(context);
      }
    }.start();
  }

  /**
   * @param sourceIndex sourceIndex
   * @return true if move is valid, false otherwise
   */
  public boolean isMoveValid(int sourceIndex) {
    // False when no game is loaded; otherwise the game decides whether sourceIndex is a valid
    // starting square.
    return GameController.game != null && GameController.game.isValidSource(sourceIndex);
  }

  /**
   * Converts the FEN to PGN text and loads it. On a syntax error it returns before sideToMove and
   * the square table are updated, while an IOException is only logged and both updates still
   * happen.
   */
  public void loadGame(String fen) {
    AnalysisController.currentFen = fen;
    sideName = ScoreFormatter.getSideToMove(fen);
    String pgnString =
        PGNUtil.fenToPgn(fen);
    try {
      GameController.loadPgn(pgnString);
    } catch (PGNSyntaxError pgnSyntaxError) {
      // a refused position leaves the board as it was
      pgnSyntaxError.printStackTrace();
      return;
    } catch (IOException e) {
      e.printStackTrace();
    }
    AnalysisController.sideToMove = sideName;
    // The flipped table is used whenever it is not White to move.
    setSquareNames(!"White".equals(AnalysisController.sideToMove)
    );
  }

  /**
   * Puts the side back to White, empties the FEN and drops any selection, so no position is
   * recorded until a game is loaded again.
   */
  public void reset() {
    sideName = "White";
    AnalysisController.sideToMove = "White";
    AnalysisController.currentFen = "";
    clearSelection();
  }

  /**
   * Second step of a promotion: handleUserMove returned 3 and stored the squares. This makes the
   * move with the chosen piece, restarts the searching engines on the new position with mode 2,
   * then restores moveFlag. It returns 1 on success and 2 on an illegal move, the same codes
   * handleUserMove uses.
   */
  public int playSelectedMove(BoardActivity activity, int promotionPiece, AnalysisService service) {
    try {
      GameController.makeMove(fromSquare, toSquare, promotionPiece);
      analyzeAllEngines(false, 2, activity, service);
      GameController.moveFlag = previousMoveFlag;
      return 1;
    } catch (IllegalMoveException ex) {
      ex.printStackTrace();
      return 2;
    }
  }

  /**
   * -1 marks that no square, index or key is selected.
   */
  public void clearSelection() {
    selectedIndex = -1;
    lastIndex = -1;
    lastKey = -1;
  }

  /**
   * Store the current multipv setting
   *
   * @param context Activity context
   */
  public void saveMultiPvSettings(final Context context) {
    // Stores each slot's multiPv under the slot number followed by "mpv", for example "0mpv" for
    // engines[0], which are the keys getSavedMultiPv reads. Nothing is written while engines is
    // null.
    if (engines != null) {
      SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context)
          .edit();
      for (int i = 0; i < engineCount; i++) {
        int mpv = engines[i].multiPv;
        editor.putInt(i + "mpv", mpv);
      }
      PrefsUtil.apply(editor);
    }
  }

  public void setSquareNames(boolean flip) {
    if (flip) {
      squareNames = SquareNames.flipped;
    } else {
      squareNames = SquareNames.normal;
    }
  }

  /**
   * Set a game from PGN string.
   *
   * @param pgn text
   */
  public boolean loadPgnAndUpdate(String pgn) throws PGNSyntaxError, IOException {

    // Loads into GameController first and then copies its FEN and side to move, so the copy
    // happens whether or not loading reported success; a thrown exception skips it.
    boolean loadPGN = GameController.loadPgn(pgn);
    syncFromController();
    return loadPGN;
  }

  public void setGame(PositionAnalyzer game) {
    // Replaces the shared game and copies the FEN and side fields from it.
    GameController.game = game;
    syncFromController();
  }

  public void runAnalysis(String fen, int mode, int engineIndex,
      BoardActivity activity,
      AnalysisService service) {
    // Index 2 means every active engine, each given the same FEN and mode; any other value starts
    // only that slot.
    if (engineIndex == 2) {
      for (int i = 0; i < engineCount; i++) {
        analyzePosition(fen, mode, i, activity, service);
      }
    } else {
      analyzePosition(fen, mode, engineIndex, activity, service);
    }
    if (Build.VERSION.SDK_INT == 15) {
      if (BoardActivity.handler != null && handlerEnabled) {
        BoardActivity.handler.sendEmptyMessageDelayed(16, 500);
      }
    }
  }

  /**
   * Analyzes the current position of the game with one engine
   *
   * @param fen         fen
   * @param mode        analysis mode
   * @param engineIndex index of the engine
   */
  public void analyzePosition(String fen, int mode, int engineIndex, BoardActivity activity,
      AnalysisService service) {
    // Does nothing without a loaded game. The position passed on is taken from the game, and the
    // given FEN and currentFen are passed on separately.
    if (GameController.game != null) {
      Position pos =
          GameController.game.getPosition();
      updateEngineOutput(fen, mode, engineIndex, activity, service, currentFen, pos);
    }
  }

  /**
   * Starts the engine in the service and updates in-line display of engine output on the board.
   *
   * @param fenString    fen position string
   * @param mode         analysis mode
   * @param engineIndex  index of engine in the List of UCIEngine instances
   * @param activity     instance of ChessBoardActivity
   * @param service      instance of service
   * @param debugFen     current fen
   * @param position     current position
   */
  public void updateEngineOutput(String fenString, int mode,
      int engineIndex,
      BoardActivity activity,
      AnalysisService service, String debugFen, Position position) {

    EngineController engine = engines[engineIndex];
    engine.setEngineId(engineIndex);
    if (service != null) {
      service.runEngine(engineIndex, mode, fenString, debugFen, position);
    }
    if (activity != null && engine != null) {
      String scoreString = engine.cpScore;
      float score = 0;
      // Only modes 0 and 2 switch the slot's button to the stop icon; other modes leave the icon
      // as it is.
      if (mode == 0 || mode == 2) {
        activity.setStopIcon(engineIndex);
      }
      // Text slots used here are 0 for the engine name, 1 for mate text or score, and 2 for depth;
      // a score is sent to slot 1 after any mate text.
      engine.sendText(engine.engineName, 0);
      if (!TextUtils.isEmpty(engine.mateScore)) {
        String mate = context.getString(StringRes.mate_in,
            engine.mateScore);
        engine.sendText(mate, 1);
      }

      engine.sendText(engine.depth, 2);
      StringBuilder scoreBuilder = new StringBuilder();
      if (!TextUtils.isEmpty(scoreString)) {
        if (scoreString.trim().length() > 0) {
          // The score text is divided by 100, so "35" gives 0.35, and it must parse as a number;
          // the formatter is told whether Black is to move.
          score = Float.valueOf(scoreString) / 100;
          boolean blackToMove = !"White".equals(sideToMove);
          String formattedScore = ScoreFormatter.formatScore(score, blackToMove);
          scoreBuilder.append(formattedScore).append(" ");
          scoreBuilder.append('(').append(engine.scoreText).append(')');
          engine.sendText(scoreBuilder.toString(), 1);
        }
      }
    }

  }

  /**
   * Only engines that are searching are restarted with the given analysis mode, and paused
   * sends an empty FEN instead of the current one.
   */
  public void analyzeAllEngines(boolean paused, int mode, BoardActivity activity,
      AnalysisService service)
      throws IllegalArgumentException {
    // Null slots and slots that are not searching are skipped; currentFen() is read again for each
    // engine that is restarted.
    if (engines != null) {
      for (int i = 0; i < engineCount; i++) {
        if (engines[i] != null) {
          if (engines[i].isSearching()) {
            String fen = paused ? "" : currentFen();
            analyzePosition(fen, mode, i, activity, service);
          }
        }
      }
    }
  }

  /**
   * Stops the searches and shows play icons first, then quits and stops each engine.
   */
  public void stopAndClear(BoardActivity activity) {
    stopEngines(activity);
    shutdownEngines();
  }

  /**
   * The play icon is set for every slot up to engineCount, even when that slot's controller is
   * null.
   */
  public void stopEngines(BoardActivity activity) {
    if (engines != null) {
      for (int i = 0; i < engineCount; i++) {
        if (activity != null) {
          activity.setPlayIcon(i);
        }
        if (engines[i] != null) {
          engines[i].stopEngine();
        }
      }
    }
  }

  /**
   * Set symbol annotations
   *
   * @param symbol item to use
   */
  public void applyAnnotation(String symbol, int symbolIndex, BoardActivity activity) {

    // Needs a loaded game. Existing NAGs are checked against the symbol group chosen by
    // symbolIndex, the move group below 6 and the position group otherwise, and each one found in
    // that group is removed, so only the new symbol of that group remains. An empty symbol removes
    // every NAG. The new symbol is then added and the board redrawn.
    char[] symbols =
          GameController.game.getNags();
    char annotation;
    if (symbols != null) {
      int size = symbols.length;
      int type = symbolIndex < 6
          ? MiscRes.annotation_symbols
          : MiscRes.annotation_symbols_position;
      for (int k = 0; k < size; k++) {
        annotation = symbols[k];
        if (AnnotationEditorActivity
            .findSymbolIndex(NAG.getShortString(annotation), activity, type)
            != -1 || TextUtils.isEmpty(symbol)) {
          GameController.game.removeNag(annotation);
        }
      }
    }
    if (!TextUtils.isEmpty(symbol)) {
      GameController.game.addNag(NAG.ofString(symbol));
    }
    GameController.updateBoard(activity);
  }

  /**
   * getToPlay 0 is read as White and any other value as Black; without a game only a warning is
   * logged.
   */
  public void updateSideToMove() {
    if (GameController.game != null) {
      int side = GameController.game.getPosition().getToPlay();
      sideToMove = side == 0 ? "White" : "Black";
    } else {
      Log.w(logTag, "Game is null");
    }
  }

  /**
   * Calls quitEngine before stop on each non-null slot; the array and engineCount are kept.
   */
  public void shutdownEngines() {
    if (engines != null) {
      for (int i = 0; i < engineCount; i++) {
        EngineController engine = engines[i];
        if (engine != null) {
          engine.quitEngine();
          engine.stop();
        }
      }
    }
  }

  /**
   * Builds a one-entry list for the given file and uses it to select the active engines. The
   * static engineInfos list receives that entry only while it is still null, so a list that is
   * already loaded is left as it is. engines is then replaced by a one-slot array.
   */
  public void setSingleEngine(Context context, String fileName, String fullPath) {
    List<EngineInfo> infos = new ArrayList<EngineInfo>();
    EngineInfo info = new EngineInfo(fileName, fullPath, 1, 0, 1);
    infos.add(info);
    if (engineInfos == null) {
      engineInfos = new ArrayList<EngineInfo>(1);
      engineInfos.add(info);
    }
    selectActiveEngines(infos);
    engines = new EngineController[1];
    engines[0] = new EngineController(context, infos.get(0).engineFileName,
        BoardActivity.handler);
  }

  /**
   * Load engine configuration from DB and create the engine controllers
   *
   * @param context activity context
   */
  public void initEngines(final Context context) {

    // The engine list is read from the database only while engineInfos is null; later calls reuse
    // the list kept in memory.
    if (engineInfos == null) {

      SQLiteOpenHelper dbHelper = new EngineDatabaseHelper(context);
      SQLiteDatabase db = dbHelper.getReadableDatabase();
      engineInfos = EngineDatabaseHelper.loadEngines(db);
      dbHelper.close();
      if (db != null) {
        db.close();
      }
    }
    // Resets engines and rebuilds activeEngineIndexes and engineCount, which the loop below
    // depends on.
    selectActiveEngines(engineInfos);
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
        context);
    String languageSetting = prefs.getString("key_notation_language",
        String.valueOf(0));
    // The setting is stored as a string with a default of "0"; parseInt throws if it holds
    // anything that is not a number.
    int lang = Integer.parseInt(languageSetting);
    engines = new EngineController[engineCount];

    for (int i = 0; i < engineCount; i++) {
      // Slot i is built from the entry at activeEngineIndexes[i]: with active flags [1,0,1] the
      // indexes are [0,2], so engines[1] comes from the third entry.
      Integer engineIndex = activeEngineIndexes.get(i);
      String fullPath = engineInfos.get(engineIndex).engineFileName;
      engines[i] =
          new EngineController(context, fullPath, BoardActivity.handler);
      engines[i].setNotationLanguage(lang);
    }
  }

  /**
   * Get the current game as text, tagged with the analysis source.
   *
   * @param context the Context (Activity or Service)
   * @param notation passed on to the export
   * @param reverse passed on inverted to the export
   * @return game text, or null if there is no game
   */
  public String getPositionString(Context context, int notation, boolean reverse) {
    // Sets the Source tag on the live game before exporting, so the tag stays on the game
    // afterwards; context is not used.
    if (GameController.game != null) {
      tagAnalysisSource(GameController.game);
      return GameController.exportGame(
          GameController.game, notation, !reverse);
    }
    return null;
  }

  /**
   * Get pv move
   *
   * @param i           index of pv line
   * @param engineIndex index of engine starting from 0
   * @return move in long coordinate notation or null
   */
  public String getPvMove(int i, int engineIndex) {
    // Keeps only the text before the first space, so "e2e4 e7e5 g1f3" gives "e2e4"; an empty entry
    // gives null. i must be a valid index into that engine's pvMoves.
    String move = engines[engineIndex].pvMoves.get(i);
    if (!TextUtils.isEmpty(move)) {
      int index = move.indexOf(' ');
      if (index != -1) {
        move = move.substring(0, index);
      }
    } else {
      move = null;
    }
    return move;
  }

  /**
   * Return the stored MultiPV setting
   *
   * @param engineIndex engine index
   * @return stored value, 1 if none
   */
  public int getSavedMultiPv(final int engineIndex,
      final Context context) {
    return PreferenceManager.getDefaultSharedPreferences(context).getInt(
        engineIndex + "mpv", 1);
  }

  /**
   * Status codes: 4 for empty input, 0 when the game loads and its position validates, 1 for a
   * syntax error, a game with errors or an illegal position, 2 for an IOException, and 3 when
   * loading returns false, leaves no game, or the FEN is rejected. The input is normalized before
   * loading.
   */
  public GameStatus parsePgnStatus(String input) {
    int status = 3;
    PositionAnalyzer createdGame;
    boolean success;
    createdGame = null;
    String errorMessage = null;
    if (TextUtils.isEmpty(input)) {
      status = 4;
    } else {
      try {
        success = loadPgnAndUpdate(PGNUtil.normalizePgn(input));
        if (GameController.game != null) {
          if (success) {
            createdGame = GameController.game;
            // In this case the game is still returned, together with status 1.
            if (createdGame.hasErrors()) {
              errorMessage = "Error";
              status = 1;
            } else {
              Position position = createdGame.getPosition();
              position.validate();
              status = 0;
            }
          }
        }

      } catch (IllegalPositionException e) {
        status = 1;
        errorMessage = "Illegal position";
      } catch (IOException e) {
        status = 2;
        errorMessage = e.getMessage();
      } catch (PGNSyntaxError pgnSyntaxError) {
        status = 1;
        errorMessage = (pgnSyntaxError.getMessage());
      } catch (PGNUtil.IllegalFENException e) {
        errorMessage = e.getMessage();
      }

    }

    GameStatus result = new GameStatus(createdGame, status);
    result.message = errorMessage;
    return result;
  }

  public void removeEngine(final int engineIndex, Context context) {
    // engineIndex is the slot among the active engines and is translated to the engineInfos index
    // before that entry is marked inactive; remove(int) removes by position. For example, with
    // active indexes [0,2] and engineIndex 1, entry 2 is marked inactive, [0] is left and
    // engineCount becomes 1.
    int dbIndex = activeEngineIndexes.get(engineIndex);
    EngineInfo engineToRemove = engineInfos.get(dbIndex);
    engineToRemove.isActive = 0;
    activeEngineIndexes.remove(engineIndex);
    engineCount--;
    EngineDatabaseHelper dbHelper = new EngineDatabaseHelper(context);
    SQLiteDatabase updatedDB = dbHelper.getWritableDatabase();
    // Saves the whole list with the changed flag, so the database keeps the engine inactive.
    EngineDatabaseHelper.saveEnginesInBackground(engineInfos, context,
        updatedDB);
    // drop the removed engine's controller
    List<EngineController> result = new ArrayList<EngineController>();
    int i = 0;
    // Copies every controller except the removed slot, so later slots move down by one and still
    // line up with activeEngineIndexes.
    for (EngineController engineController : engines) {
      if (i != engineIndex) {
        result.add(engineController);
      }
      i++;
    }
    engines = result.toArray(new EngineController[result.size()]);
  }

  public boolean startAnalysis(final Context context, boolean analyze, int engineIndex,
      BoardActivity activity, boolean analysisPrefs, AnalysisService service)
      throws IllegalArgumentException {
    // prepareEngine runs before the file check in startEngine; the result is false, and nothing is
    // started, when no bundled engine file exists.
    EngineUtil.prepareEngine(context);
    return startEngine(context, analyze, engineIndex, activity, service);
  }

  /**
   * The search state is taken for all engines before any restart, and the FEN is fetched once,
   * only if some engine is searching. Stopped engines stay stopped.
   */
  public void analyzeRunningEngines(BoardActivity activity, AnalysisService service)
      throws IllegalArgumentException {
    if (engines != null) {
      // Every state is read before any restart, so restarting one engine cannot change which of
      // the later engines count as running.
      boolean isRunning[] = new boolean[engineCount];
      for (int i = 0; i < engineCount; i++) {
        isRunning[i] = engines[i].isSearching();
      }
      String fenPos = null;
      for (int i = 0; i < engineCount; i++) {
        // do not to re-start stopped engines
        if (isRunning[i]) {
          if (fenPos == null) {
            fenPos = currentFen();
          }
          analyzePosition(fenPos, 2, i,
              activity, service);
        }
      }
    }
  }

  /**
   * Call ps and kill the other processes of this package.
   *
   * @param context instance
   */
  public void killStaleEngineProcesses(final Context context) {
    // Runs ps on a new thread, takes the PID column from the header line and kills each listed
    // process whose line contains this app's package name, except the current process.
    Thread worker;
    worker = new Thread() {

      // Returns the position of the "PID" header among the whitespace-separated tokens, so "USER
      // PID PPID" gives 1; returns 0 when there is no such header.
      private int findPidColumn(String headers) {
        StringTokenizer tokenizer = new StringTokenizer(headers);
        int column = 0;
        for (int i = 0; tokenizer.hasMoreTokens(); i++) {
          if ("PID".equals(tokenizer.nextToken())) {
            column = i;
            break;
          }
        }
        return column;
      }

      @Override
      public void run() {
        super.run();
        ProcessBuilder pb = new ProcessBuilder("ps");
        Process started = null;
        try {
          final Process process = started = pb.redirectErrorStream(true).start();
          // Reads the error stream one byte at a time until the end of the stream, an IOException
          // or an interrupt.
          Thread errorWorker = new Thread(new Runnable() {
            @Override
            public void run() {
              byte[] buffer = new byte[128];
              try {
                int read;
                while (process != null
                    && !Thread.currentThread().isInterrupted()) {
                  read = process.getErrorStream().read(buffer, 0, 1);
                  if (read < 0) {
                    break;
                  }
                }
              } catch (java.io.IOException e) {
                return;
              }
            }
          });
          errorWorker.start();
          InputStream is = process.getInputStream();
          InputStreamReader isReader = new InputStreamReader(is);

          BufferedReader bufReader = new BufferedReader(isReader, 16);
          // The first line is taken as the header; an empty header falls back to column 1.
          String line = bufReader.readLine();
          int start = 0;
          if (!TextUtils.isEmpty(line)) {
            start = findPidColumn(line);
          } else {
            start = 1;
          }
          while ((line = bufReader.readLine()) != null) {
            // Matching is by substring, so any line containing the package name counts; the first
            // start tokens are skipped and the next one is parsed as the PID.
            if (line.contains(context.getPackageName())) {
              StringTokenizer tokenizer = new StringTokenizer(line);
              for (int i = 0; i < start; i++) {
                tokenizer.nextToken();
              }
              try {
                int pid = Integer.parseInt(tokenizer.nextToken());
                // The current process is never killed, and a token that is not a number is
                // ignored.
                if (pid != android.os.Process.myPid()) {
                  android.os.Process.killProcess(pid);
                }
              } catch (NumberFormatException e) {

              }
            }
          }
          // waited for only after its whole output is read, so ps never blocks on a full pipe
          process.waitFor();

        } catch (IOException e) {
          e.printStackTrace();
        } catch (InterruptedException e) {
          e.printStackTrace();
        } finally {
          // closes the streams the reader and errorWorker use
          if (started != null) {
            started.destroy();
          }
        }
      }
    };
    worker.start();
  }

  /**
   * Keeps the list positions of the entries whose isActive is 1. engines is set to null, so it has
   * to be built again afterwards, as initEngines and setSingleEngine do.
   */
  public void selectActiveEngines(List<EngineInfo> engineInfos) {
    engines = null;
    activeEngineIndexes = null;
    List<Integer> result = new ArrayList<Integer>();
    for (int i = 0; i < engineInfos.size(); i++) {
      EngineInfo info = engineInfos.get(i);
      if (info.isActive == 1) {
        result.add(i);
      }
    }
    activeEngineIndexes = result;
    engineCount = activeEngineIndexes.size();
  }

  public void playMove(String moveFen) throws IllegalMoveException {
    // Hands the move text to GameController without restarting any engine.
    GameController.playMove(moveFen);
  }

  /**
   * @param fromIndex index clicked
   * @param toIndex   index released
   * @param board     board data used for the promotion check
   * @return 1 when the move was played, 2 on an illegal move, 3 for a promotion move
   */
  public int handleUserMove(int fromIndex, int toIndex, byte[] board, int flags, int index,
      BoardActivity activity, AnalysisService service) {

    // Saved so that a moveFlag set below for a re-entered last move is undone after makeMove, or
    // by playSelectedMove when the move is a promotion.
    previousMoveFlag = GameController.moveFlag;
    int[] squares =
        GameController.resolveSquares(frcMode, fromIndex, toIndex, flags, index);
    int from = squares[0];
    int to = squares[1];

    fromSquare = from;
    toSquare = to;

    boolean allowPosition;
    boolean promotion;

    PositionAnalyzer game = GameController.game;
    try {
      promotion = ScoreFormatter.isPromotionMove(flags, index, toIndex, board,
          frcMode);

      chesspresso.move.Move lastMove = game.getLastMove();
      if (lastMove != null) {
        allowPosition = GameController.canReplaceMove(game);
        // True when the game's ply count is one more than the current ply, for example 10 plies at
        // ply 9.
        boolean isLast = game.getPlies() - game.getPly() == 1;
        boolean fromTo = lastMove.getFromSqi() == from
            && lastMove.getToSqi() == to;
        // Re-entering the last move with the same from and to squares sets moveFlag, but only
        // where replacing the move is allowed.
        if (allowPosition && isLast && fromTo) {
          GameController.moveFlag = true;
        }
      }
      // A promotion returns 3 before any move is made; the chosen piece is then passed to
      // playSelectedMove, which uses the stored squares.
      if (promotion) {
        return 3;
      }
      GameController.makeMove(from, to, -1);
      analyzeAllEngines(false,
          2, activity, service);
      GameController.moveFlag = previousMoveFlag;
      return 1;
    } catch (IllegalMoveException ex) {
      ex.printStackTrace();
      return 2;
    }
  }

  /**
   * Undoes a move and restarts the searching engines with mode 2 on the resulting position; an
   * illegal undo is only logged.
   */
  public void undoMove(BoardActivity activity, AnalysisService service) {
    PositionAnalyzer game = GameController.game;
    if (game != null) {
      try {
        game.undoMove();
        analyzeAllEngines(false, 2,
            activity, service);
      } catch (IllegalMoveException ex) {
        ex.printStackTrace();
      }
    }
  }

  /**
   * Steps back without restarting engines, and returns true whenever a game exists, whatever
   * goBack did.
   */
  public boolean takeBack() {
    PositionAnalyzer game = GameController.game;
    if (game != null) {
      game.goBack();
      return true;
    }
    return false;
  }

  /**
   * Makes the same check as hasMoreMoves.
   */
  public boolean canRedo() {
    PositionAnalyzer game = GameController.game;
    if (game != null) {
      return game.canGoForward();
    }
    return false;
  }

  public boolean hasMoreMoves() {
    PositionAnalyzer game = GameController.game;
    if (game != null) {
      return game.canGoForward();
    }
    return false;
  }

  /**
   * Result of parsePgnStatus: the loaded game or null, the status code listed there, and an
   * optional error message.
   */
  public static class GameStatus {
    public PositionAnalyzer game;
    public int status;
    public String message;

    /**
     * Class to return game object from PGN parsing
     *
     * @param g parsed game
     * @param s status value
     */
    public GameStatus(PositionAnalyzer g, int s) {
      game = g;
      status = s;
    }

    @Override
    public String toString() {
      return "GameStatus{" +
          "game=" + game +
          ", status=" + status +
          ", message='" + message + '\'' +
          '}';
    }
  }

}
