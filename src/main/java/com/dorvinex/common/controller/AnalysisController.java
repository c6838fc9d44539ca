package com.dorvinex.common.controller;

import chesspresso.move.IllegalMoveException;
import chesspresso.move.Move;
import chesspresso.position.Position;

import game.model.PositionAnalyzer;

/**
 * The game that the engines and the automatic annotation work on, attached by the board.
 */
public class AnalysisController {
    public static PositionAnalyzer analyzer;
    public static AnalysisController instance = new AnalysisController();

    public static void attach(PositionAnalyzer game) {
        analyzer = game;
    }

    public static void detach(PositionAnalyzer game) {
        if (analyzer == game) {
            analyzer = null;
        }
    }

    public Position getPosition() {
        return analyzer.getPosition();
    }

    public void setGameInfo(String site, String gameId) {
        if (!site.isEmpty()) {
            analyzer.setTag("Site", site);
        }
        analyzer.setTag("GameId", gameId);
    }

    /**
     * Appends an engine line (moves in engine notation) as numbered SAN moves, e.g. "e2e4 e7e5"
     * from the start gives "1. e4 e5". The line ends at a move that is not legal.
     */
    public static void appendPv(String pv, StringBuilder out, String fen, int notation) {
        if (fen == null) {
            return;
        }
        Position position = new Position(fen);
        boolean first = true;
        for (String text : pv.trim().split("\\s+")) {
            Move move;
            try {
                move = position.getMove(text);
            } catch (IllegalMoveException e) {
                break;
            }
            String[] fields = position.getFEN().split(" ");
            if (position.getToPlay() == 0) {
                out.append(fields[5]).append(". ");
            } else if (first) {
                out.append(fields[5]).append("... ");
            }
            out.append(move).append(' ');
            first = false;
            position = position.play(move);
        }
    }

    public static void applyMove(String move) throws IllegalMoveException {
        analyzer.applyMove(move);
    }

    public static String toPgn(PositionAnalyzer game) {
        return game.toPgn();
    }

    public static boolean isChess960Enabled() {
        return analyzer != null && analyzer.isChess960();
    }
}
