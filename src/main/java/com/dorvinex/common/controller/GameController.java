package com.dorvinex.common.controller;

import android.content.Context;
import android.content.pm.PackageManager;

import chesspresso.move.IllegalMoveException;
import chesspresso.pgn.PGNSyntaxError;

import com.dorvinex.analysis.ui.BoardActivity;

import game.model.PositionAnalyzer;

import java.io.File;
import java.io.IOException;

/**
 * The board's current game. Board squares are given as view indices, 0 at the top left of the
 * board as shown; game squares as 0 (a1) to 63 (h8).
 */
public class GameController {
    public static PositionAnalyzer game;
    public static String fenString;
    /** Set while a move replaces the one after it instead of starting a variation. */
    public static boolean moveFlag;
    public static Config config;

    /** App name and version, for labels. */
    public static class Config {
        private final String appName;
        private final String versionName;

        public Config(Context context) {
            appName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
            String version;
            try {
                version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                version = "";
            }
            versionName = version;
        }

        public String getAppName() {
            return appName;
        }

        public String getVersionName() {
            return versionName;
        }
    }

    public static boolean loadPgn(String pgn) throws PGNSyntaxError, IOException {
        game = PositionAnalyzer.parse(pgn);
        game.goToPly(game.getPlies());
        fenString = getFen();
        return true;
    }

    public static String getFen() {
        return game.getPosition().getFEN();
    }

    public static boolean isWhiteToMove() {
        return game.getPosition().getToPlay() == 0;
    }

    public static void makeMove(int from, int to, int promotion) throws IllegalMoveException {
        if (moveFlag) {
            game.replaceMove(from, to, promotion);
        } else {
            game.makeMove(from, to, promotion);
        }
        fenString = getFen();
    }

    public static void playMove(String move) throws IllegalMoveException {
        game.applyMove(move);
        fenString = getFen();
    }

    /** A move may replace the next one where the game goes on from the current position. */
    public static boolean canReplaceMove(PositionAnalyzer game) {
        return game.canGoForward();
    }

    /** Game squares of a move made on the board; flags 1 means the board is shown flipped. */
    public static int[] resolveSquares(boolean frc, int fromIndex, int toIndex, int flags, int index) {
        return new int[]{toGameSquare(fromIndex, flags == 1), toGameSquare(toIndex, flags == 1)};
    }

    public static int toGameSquare(int viewIndex, boolean flipped) {
        int row = viewIndex / 8, col = viewIndex % 8;
        return flipped ? row * 8 + 7 - col : (7 - row) * 8 + col;
    }

    /** Game squares of a short move, from and to. */
    public static int[] translateSquares(int shortMove, boolean frc) {
        return new int[]{shortMove & 63, shortMove >> 6 & 63};
    }

    /** The board always sends the engines its current position. */
    public static boolean useCurrentPositionOnly() {
        return true;
    }

    public static boolean isFrcEnabled() {
        return game != null && game.isChess960();
    }

    public static void updateBoard(BoardActivity activity) {
        if (activity != null) {
            activity.refreshBoard();
        }
    }

    public static String exportGame(PositionAnalyzer game, int notation, boolean withHeaders) {
        return game.toPgn();
    }

    /** Deletes the files left in the app's cache. */
    public static void clearCache(Context context) {
        File[] files = context.getCacheDir().listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }
}
