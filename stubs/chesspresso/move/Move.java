// Replacement for the chess library's move: squares, moving piece, check and mate flags, SAN text.
package chesspresso.move;

public class Move {
    public static final int KNIGHT = 1, BISHOP = 2, ROOK = 3, QUEEN = 4, PAWN = 5, KING = 6;
    private static final String PROMOTION = " nbrq";

    private final int from, to, promotion, piece;
    private final String san;

    /** Squares are 0 (a1) to 63 (h8); promotion and piece are KNIGHT..KING, promotion 0 if none. */
    public Move(int from, int to, int promotion, int piece, String san) {
        this.from = from;
        this.to = to;
        this.promotion = promotion;
        this.piece = piece;
        this.san = san;
    }

    public int getFromSqi() {
        return from;
    }

    public int getToSqi() {
        return to;
    }

    /** The moving piece. */
    public int getMovingPiece() {
        return piece;
    }

    /** Gives check. */
    public boolean isCheck() {
        return san.endsWith("+") || san.endsWith("#");
    }

    /** Gives mate. */
    public boolean isMate() {
        return san.endsWith("#");
    }

    /** The move as one short code: from, to and promotion piece. */
    public char getShortMoveDesc() {
        return shortMove(from, to, promotion);
    }

    /** A null move. */
    public boolean isNullMove() {
        return from == to;
    }

    public int getPromotion() {
        return promotion;
    }

    public static char shortMove(int from, int to, int promotion) {
        return (char) (from | to << 6 | promotion << 12);
    }

    public static String squareName(int sqi) {
        return "" + (char) ('a' + sqi % 8) + (char) ('1' + sqi / 8);
    }

    /** The move in engine (UCI) notation, e.g. "e2e4" or "e7e8q". */
    public static String toUci(Move move) {
        String text = squareName(move.from) + squareName(move.to);
        return move.promotion > 0 ? text + PROMOTION.charAt(move.promotion) : text;
    }

    @Override
    public String toString() {
        return san;
    }
}
