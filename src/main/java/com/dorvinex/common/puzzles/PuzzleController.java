package com.dorvinex.common.puzzles;

import chesspresso.move.IllegalMoveException;
import chesspresso.move.Move;
import chesspresso.position.Position;

import com.dorvinex.common.controller.GameController;
import com.dorvinex.common.views.BaseBoardView;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays a puzzle: the user's moves on the board are checked against the solution and the
 * solution's replies are played. Three wrong moves end the puzzle.
 */
public class PuzzleController implements BaseBoardView.MoveListener {
    private static final int LIVES = 3;

    private final PuzzleCallback callback;
    private final PuzzleVO puzzle;
    private final List<String> solution = new ArrayList<>();
    private Position position;
    private int ply, wrongMoves;
    private boolean flipped, finished;

    public PuzzleController(PuzzleCallback callback, PuzzleVO puzzle) {
        this.callback = callback;
        this.puzzle = puzzle;
        for (String token : puzzle.solution.replaceAll("\\d+\\.+", " ").trim().split("\\s+")) {
            if (!token.matches("1-0|0-1|1/2-1/2|\\*")) {
                solution.add(token);
            }
        }
        reset();
    }

    /** Back to the puzzle's start position; lives lost stay lost. */
    public void reset() {
        position = new Position(puzzle.fen);
        ply = 0;
        finished = wrongMoves >= LIVES;
        flipped = position.getToPlay() == 1;
        callback.setBoardFlipped(flipped);
        callback.loadBoard(BaseBoardView.toBoard(position));
    }

    public boolean isFinished() {
        return finished;
    }

    /** A move made on the board, in view indices; moves that are not legal are ignored. */
    @Override
    public void onUserMove(int fromIndex, int toIndex) {
        if (finished) {
            return;
        }
        try {
            Move move = position.getMove(GameController.toGameSquare(fromIndex, flipped),
                    GameController.toGameSquare(toIndex, flipped), 0);
            if (move.getShortMoveDesc() != position.getMove(solution.get(ply)).getShortMoveDesc()) {
                wrongMoves++;
                finished = wrongMoves >= LIVES;
                callback.onWrongMove();
                callback.updateLives(wrongMoves);
                return;
            }
            play(move);
            if (ply < solution.size()) {
                play(position.getMove(solution.get(ply)));
            }
        } catch (IllegalMoveException e) {
            return;
        }
        if (ply == solution.size()) {
            finished = true;
            callback.onPuzzleSolved();
        }
    }

    private void play(Move move) {
        position = position.play(move);
        ply++;
        callback.loadBoard(BaseBoardView.toBoard(position));
    }
}
