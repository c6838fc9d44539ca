/*
 * Answers whether a Polyglot book file holds a FEN position. getKey builds the position's 64-bit
 * key by XOR from a 781-value table loaded once from random64.bin, and contains binary-searches
 * the file's sorted 16-byte entries for that key. The file is reopened on every call, so a book
 * that appears later is found without a new instance.
 */
package com.dorvinex.analysis.polyglot;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * Looks up positions in a Polyglot opening book (.bin): 16-byte big-endian entries
 * (key, move, weight, learn) sorted by the Polyglot Zobrist key of the position.
 */
public class PolyglotBook {

    private static final String PIECES = "pPnNbBrRqQkK";
    /**
     * Offsets into the table: 12 pieces × 64 squares fill 0-767, then come 4 castling, 8 en
     * passant and 1 turn value, 781 in all.
     */
    private static final int CASTLE = 768;
    private static final int EN_PASSANT = 772;
    private static final int TURN = 780;
    private static long[] random64;

    private final File file;

    public PolyglotBook(File file) {
        this.file = file;
    }

    /**
     * @return true when the book holds at least one move for the position; false for a missing
     * or unreadable book
     */
    public boolean contains(String fen) {
        long key = getKey(fen);
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            long low = 0;
            // Index of the last entry; an empty or 8-byte file gives -1, so the loop is skipped
            // and the result is false.
            long high = raf.length() / 16 - 1;
            while (low <= high) {
                long mid = (low + high) >>> 1;
                raf.seek(mid * 16);
                // Keys are ordered as unsigned 64-bit numbers, so a signed compare would misplace
                // keys with the top bit set.
                int cmp = Long.compareUnsigned(raf.readLong(), key);
                if (cmp == 0) {
                    return true;
                } else if (cmp < 0) {
                    low = mid + 1;
                } else {
                    high = mid - 1;
                }
            }
        } catch (IOException e) {
            // no book yet
        }
        return false;
    }

    static long getKey(String fen) {
        long[] random = getRandom64();
        String[] fields = fen.trim().split("\\s+");
        char[][] board = new char[8][8];
        long key = 0;
        int row = 7;
        int col = 0;
        for (char c : fields[0].toCharArray()) {
            if (c == '/') {
                row--;
                col = 0;
            } else if (Character.isDigit(c)) {
                col += c - '0';
            } else {
                board[row][col] = c;
                // Row 7 is the FEN's first rank field; a white king on e1 gives 64 × 11 + 8 × 0 +
                // 4 = 708.
                key ^= random[64 * PIECES.indexOf(c) + 8 * row + col];
                col++;
            }
        }
        boolean white = fields.length < 2 || fields[1].equals("w");
        String castling = fields.length > 2 ? fields[2] : "-";
        for (int i = 0; i < 4; i++) {
            if (castling.indexOf("KQkq".charAt(i)) >= 0) {
                key ^= random[CASTLE + i];
            }
        }
        String ep = fields.length > 3 ? fields[3] : "-";
        if (ep.length() == 2) {
            int epCol = ep.charAt(0) - 'a';
            // The en passant value counts only when a pawn of the side to move stands beside the
            // target file on its fifth rank (row 4 for white, row 3 for black).
            int pawnRow = white ? 4 : 3;
            char pawn = white ? 'P' : 'p';
            if ((epCol > 0 && board[pawnRow][epCol - 1] == pawn)
                    || (epCol < 7 && board[pawnRow][epCol + 1] == pawn)) {
                key ^= random[EN_PASSANT + epCol];
            }
        }
        if (white) {
            key ^= random[TURN];
        }
        return key;
    }

    /**
     * Filled on first use; synchronized so that concurrent first calls share one table, and a read
     * failure surfaces as IllegalStateException.
     */
    private static synchronized long[] getRandom64() {
        if (random64 == null) {
            long[] values = new long[781];
            try (InputStream in = PolyglotBook.class.getResourceAsStream("random64.bin")) {
                DataInputStream data = new DataInputStream(in);
                for (int i = 0; i < values.length; i++) {
                    values[i] = data.readLong();
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            random64 = values;
        }
        return random64;
    }
}
