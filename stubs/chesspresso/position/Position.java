// Replacement for the chess library's position; the rules (legal moves, check, mate, FEN, SAN) are
// handed on to io.github.wolfraam:chessgame.
package chesspresso.position;

import chesspresso.move.IllegalMoveException;
import chesspresso.move.Move;

import io.github.wolfraam.chessgame.ChessGame;
import io.github.wolfraam.chessgame.board.Piece;
import io.github.wolfraam.chessgame.board.PieceType;
import io.github.wolfraam.chessgame.board.Side;
import io.github.wolfraam.chessgame.board.Square;
import io.github.wolfraam.chessgame.notation.NotationType;

import java.util.Set;
import java.util.regex.Pattern;

/** Legal-move generation plays and takes back moves on the board it reads, so the threads that share a position take turns. */
public class Position {
    private final ChessGame game;
    private final Move lastMove;

    /** Refuses a malformed placement, a side without exactly one king and the side not to move in check. */
    public Position(String fen) {
        this(new ChessGame(fen), null);
        String placement = Pattern.compile("[2-8]").matcher(fen.trim().split(" ")[0])
                .replaceAll(empty -> "1".repeat(empty.group().charAt(0) - '0'));
        if (!placement.matches("([pnbrqkPNBRQK1]{8}/){7}[pnbrqkPNBRQK1]{8}")) {
            throw new IllegalArgumentException("malformed placement " + fen);
        }
        try {
            validateKings();
        } catch (IllegalPositionException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    private Position(ChessGame game, Move lastMove) {
        this.game = game;
        this.lastMove = lastMove;
    }

    /** FEN. */
    public synchronized String getFEN() {
        return game.getFen();
    }

    /** Side to move: 0 white, 1 black. */
    public synchronized int getToPlay() {
        return game.getSideToMove() == Side.WHITE ? 0 : 1;
    }

    /** Checkmate. */
    public synchronized boolean isMate() {
        return game.getLegalMoves().isEmpty() && game.isKingAttacked();
    }

    /** Stalemate. */
    public synchronized boolean isStaleMate() {
        return game.getLegalMoves().isEmpty() && !game.isKingAttacked();
    }

    public synchronized boolean isFinished() {
        return game.getLegalMoves().isEmpty();
    }

    /** The legal moves as short codes. */
    public synchronized short[] getMoves() {
        Set<io.github.wolfraam.chessgame.move.Move> moves = game.getLegalMoves();
        short[] result = new short[moves.size()];
        int i = 0;
        for (io.github.wolfraam.chessgame.move.Move move : moves) {
            result[i++] = (short) toMove(move).getShortMoveDesc();
        }
        return result;
    }

    /** The move that led to this position, null at the start. */
    public Move getLastMove() {
        return lastMove;
    }

    /** The piece on a square as its FEN letter, ' ' when empty. */
    public synchronized char getPieceChar(int sqi) {
        Piece piece = game.getPiece(square(sqi));
        return piece == null ? ' ' : piece.fenCharacter;
    }

    public synchronized void validate() throws IllegalPositionException {
        validateKings();
        for (int file = 0; file < 8; file++) {
            if (Character.toLowerCase(getPieceChar(file)) == 'p' || Character.toLowerCase(getPieceChar(56 + file)) == 'p') {
                throw new IllegalPositionException("pawn on the first or last rank");
            }
        }
    }

    private void validateKings() throws IllegalPositionException {
        if (game.getSquares(Piece.WHITE_KING).size() != 1 || game.getSquares(Piece.BLACK_KING).size() != 1) {
            throw new IllegalPositionException("each side needs one king");
        }
        String[] fields = getFEN().split(" ");
        fields[1] = getToPlay() == 0 ? "b" : "w";
        fields[3] = "-";
        if (new ChessGame(String.join(" ", fields)).isKingAttacked()) {
            throw new IllegalPositionException("the side not to move is in check");
        }
    }

    /** The legal move from one square to another; promotion 0 means a queen where one is due. */
    public synchronized Move getMove(int from, int to, int promotion) throws IllegalMoveException {
        for (io.github.wolfraam.chessgame.move.Move move : game.getLegalMoves()) {
            if (move.from == square(from) && move.to == square(to)
                    && (move.promotion == null || pieceOf(move.promotion) == (promotion > 0 ? promotion : Move.QUEEN))) {
                return toMove(move);
            }
        }
        throw new IllegalMoveException(Move.squareName(from) + Move.squareName(to));
    }

    /** A legal move given in SAN ("Nf3") or engine notation ("g1f3"). */
    public synchronized Move getMove(String text) throws IllegalMoveException {
        String clean = text.trim().replaceAll("[+#!?]+$", "");
        if (clean.matches("[0O](-[0O]){1,2}")) {
            clean = clean.replace('0', 'O');
        }
        try {
            NotationType type = clean.matches("[a-h][1-8][a-h][1-8][nbrq]?") ? NotationType.UCI : NotationType.SAN;
            return toMove(game.getMove(type, clean));
        } catch (RuntimeException e) {
            throw new IllegalMoveException(text);
        }
    }

    /** The position after a legal move. */
    public synchronized Position play(Move move) {
        ChessGame next = game.clone();
        next.playMove(wolfraamMove(move));
        return new Position(next, move);
    }

    private io.github.wolfraam.chessgame.move.Move wolfraamMove(Move move) {
        PieceType promotion = move.getPromotion() > 0 ? PieceType.values()[move.getPromotion()] : null;
        return new io.github.wolfraam.chessgame.move.Move(square(move.getFromSqi()), square(move.getToSqi()), promotion);
    }

    private Move toMove(io.github.wolfraam.chessgame.move.Move move) {
        int from = move.from.ordinal() / 8 + 8 * (move.from.ordinal() % 8);
        int to = move.to.ordinal() / 8 + 8 * (move.to.ordinal() % 8);
        int promotion = move.promotion == null ? 0 : pieceOf(move.promotion);
        return new Move(from, to, promotion, pieceOf(game.getPiece(move.from).pieceType),
                game.getNotation(NotationType.SAN, move));
    }

    private static int pieceOf(PieceType type) {
        return type == PieceType.PAWN ? Move.PAWN : type == PieceType.KING ? Move.KING : type.ordinal();
    }

    private static Square square(int sqi) {
        return Square.values()[(sqi % 8) * 8 + sqi / 8];
    }

    @Override
    public String toString() {
        return getFEN();
    }
}
