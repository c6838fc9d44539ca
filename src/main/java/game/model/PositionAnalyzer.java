package game.model;

import chesspresso.move.IllegalMoveException;
import chesspresso.move.Move;
import chesspresso.pgn.PGNSyntaxError;
import chesspresso.position.Position;
import chesspresso.position.NAG;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A game: the tree of moves from a start position, with variations, comments, NAGs and tags, and a
 * cursor at the current move. Comments and NAGs belong to the current move (the one that led to
 * the current position); the first child of a move is the main line, the others are variations.
 */
public class PositionAnalyzer {
    private static final String START = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";

    private static class Node {
        final Node parent;
        final Move move;
        final Position position;
        final List<Node> children = new ArrayList<>();
        final List<Character> nags = new ArrayList<>();
        String comment;

        Node(Node parent, Move move, Position position) {
            this.parent = parent;
            this.move = move;
            this.position = position;
        }

        int ply() {
            return parent == null ? 0 : parent.ply() + 1;
        }

        boolean onMainLine() {
            return parent == null || parent.children.get(0) == this && parent.onMainLine();
        }
    }

    private final Map<String, String> tags = new LinkedHashMap<>();
    private final Node root;
    private Node current;
    private boolean errors;
    /** The result token that ends the movetext read, "*" when none. */
    private String result = "*";

    public PositionAnalyzer() {
        this(START);
    }

    public PositionAnalyzer(String fen) {
        root = new Node(null, null, new Position(fen));
        current = root;
        if (!START.equals(fen)) {
            tags.put("FEN", fen);
            tags.put("SetUp", "1");
        }
    }

    /** Reads one game of PGN text; moves that are not legal end the line read and set hasErrors. */
    public static PositionAnalyzer parse(String pgn) throws PGNSyntaxError {
        Map<String, String> tags = new LinkedHashMap<>();
        java.util.regex.Matcher tag = java.util.regex.Pattern.compile("\\[(\\w+)\\s+\"((?:[^\"\\\\]|\\\\.)*)\"\\]").matcher(pgn);
        int end = 0;
        while (tag.find() && pgn.substring(end, tag.start()).trim().isEmpty()) {
            tags.put(tag.group(1), tag.group(2));
            end = tag.end();
        }
        PositionAnalyzer game;
        try {
            game = new PositionAnalyzer(tags.containsKey("FEN") ? tags.get("FEN") : START);
        } catch (RuntimeException e) {
            throw new PGNSyntaxError("illegal FEN " + tags.get("FEN"));
        }
        game.tags.putAll(tags);
        game.readMoves(pgn.substring(end));
        game.current = game.root;
        return game;
    }

    private void readMoves(String text) throws PGNSyntaxError {
        java.util.regex.Matcher token = java.util.regex.Pattern.compile(
                "\\{([^}]*)\\}|;[^\\n]*|\\$(\\d+)|[()]|\\d+\\.+|1-0|0-1|1/2-1/2|\\*|[^\\s(){};$]+").matcher(text);
        List<Node> starts = new ArrayList<>();
        // depth of the line whose rest is skipped after a move that is not legal, -1 when reading
        int skip = -1;
        while (token.find()) {
            String t = token.group();
            if (starts.isEmpty() && t.matches("1-0|0-1|1/2-1/2|\\*")) {
                result = t;
            }
            if (t.equals("(")) {
                starts.add(current);
                if (skip < 0) {
                    if (current.parent == null) {
                        throw new PGNSyntaxError("variation without a move");
                    }
                    current = current.parent;
                }
            } else if (t.equals(")")) {
                if (starts.isEmpty()) {
                    throw new PGNSyntaxError("unbalanced )");
                }
                Node start = starts.remove(starts.size() - 1);
                if (skip < 0 || skip == starts.size() + 1) {
                    skip = -1;
                    current = start;
                }
            } else if (skip >= 0 || t.startsWith(";") || t.matches("\\d+\\.+|1-0|0-1|1/2-1/2|\\*")) {
                continue;
            } else if (token.group(1) != null) {
                addComment(token.group(1).trim());
            } else if (token.group(2) != null) {
                addNag((char) Integer.parseInt(token.group(2)));
            } else if (t.matches("[!?]+")) {
                addNag(NAG.ofString(t));
            } else if (t.matches("[KQRBNa-hO0][-a-hx1-8=QRBNO0+#]*[!?]*")) {
                String san = t.replaceAll("[!?]+$", "");
                try {
                    applyMove(san);
                    if (!san.equals(t)) {
                        addNag(NAG.ofString(t.substring(san.length())));
                    }
                } catch (IllegalMoveException e) {
                    errors = true;
                    skip = starts.size();
                }
            } else {
                throw new PGNSyntaxError("unexpected " + t);
            }
        }
        if (!starts.isEmpty()) {
            throw new PGNSyntaxError("unbalanced (");
        }
    }

    /**
     * Plays a move (SAN or engine notation) from the current position: follows it when it is
     * already there, otherwise adds it as the last line, and makes it the current move.
     */
    public void applyMove(String text) throws IllegalMoveException {
        addMove(current.position.getMove(text));
    }

    public void makeMove(int from, int to, int promotion) throws IllegalMoveException {
        addMove(current.position.getMove(from, to, promotion));
    }

    private void addMove(Move move) {
        for (Node child : current.children) {
            if (child.move.getShortMoveDesc() == move.getShortMoveDesc()) {
                current = child;
                return;
            }
        }
        Node node = new Node(current, move, current.position.play(move));
        current.children.add(node);
        current = node;
    }

    /** Replaces the moves after the current position by the given move. */
    public void replaceMove(int from, int to, int promotion) throws IllegalMoveException {
        Move move = current.position.getMove(from, to, promotion);
        current.children.clear();
        addMove(move);
    }

    public Position getPosition() {
        return current.position;
    }

    public Position getGame() {
        return current.position;
    }

    public Move getLastMove() {
        return current.move;
    }

    /** The next move on the line from the current position, null at its end. */
    public Move getMove() {
        return current.children.isEmpty() ? null : current.children.get(0).move;
    }

    public int getPly() {
        return current.ply();
    }

    /** Plies of the main line. */
    public int getPlies() {
        int plies = 0;
        for (Node node = root; !node.children.isEmpty(); node = node.children.get(0)) {
            plies++;
        }
        return plies;
    }

    /** Number of the last full move: 0 at a start with white to move, 1 after 1.e4 and after 1...e5. */
    public int getMoveNumber() {
        String[] fen = current.position.getFEN().split(" ");
        int number = fen.length > 5 ? Integer.parseInt(fen[5]) : 1;
        return current.position.getToPlay() == 0 ? number - 1 : number;
    }

    public boolean canGoForward() {
        return !current.children.isEmpty();
    }

    public void goBack() {
        if (current.parent != null) {
            current = current.parent;
        }
    }

    public void goForward() {
        if (canGoForward()) {
            current = current.children.get(0);
        }
    }

    /** Takes back the current move and drops it, with the moves after it. */
    public void undoMove() throws IllegalMoveException {
        if (current.parent == null) {
            throw new IllegalMoveException("no move to take back");
        }
        current.parent.children.remove(current);
        current = current.parent;
    }

    public void rewind() {
        current = root;
    }

    /** Goes to a ply of the main line. */
    public void goToPly(int ply) {
        current = root;
        while (current.ply() < ply && canGoForward()) {
            goForward();
        }
    }

    /**
     * Back to the main line: from inside a variation to the position where it starts, on the
     * main line one move forward.
     */
    public void refresh() {
        if (current.onMainLine()) {
            goForward();
        } else {
            while (!current.onMainLine()) {
                current = current.parent;
            }
        }
    }

    public boolean isValidSource(int sqi) {
        for (short move : current.position.getMoves()) {
            if ((move & 63) == sqi) {
                return true;
            }
        }
        return false;
    }

    public boolean hasErrors() {
        return errors;
    }

    public boolean isChess960() {
        return "chess960".equalsIgnoreCase(tags.get("Variant"));
    }

    public void setTag(String name, String value) {
        tags.put(name, value);
    }

    /** NAGs of the current move, null when it has none. */
    public char[] getNags() {
        if (current.nags.isEmpty()) {
            return null;
        }
        char[] nags = new char[current.nags.size()];
        for (int i = 0; i < nags.length; i++) {
            nags[i] = current.nags.get(i);
        }
        return nags;
    }

    public void addNag(char nag) {
        if (current.move != null && nag != 0 && !current.nags.contains(nag)) {
            current.nags.add(nag);
        }
    }

    public void removeNag(char nag) {
        current.nags.remove(Character.valueOf(nag));
    }

    public String getComment() {
        return current.comment;
    }

    public void setComment(String comment) {
        current.comment = comment;
    }

    public void addComment(String comment) {
        current.comment = current.comment == null ? comment : current.comment + " " + comment;
    }

    /** Visits every move in game order, variations too when withLines; the current move is kept. */
    public void walk(PositionVisitor visitor, boolean withLines) {
        Node saved = current;
        walk(root, visitor, withLines, 0);
        current = saved;
    }

    private void walk(Node node, PositionVisitor visitor, boolean withLines, int level) {
        for (int i = 0; i < node.children.size(); i++) {
            Node child = node.children.get(i);
            if (i == 0) {
                current = child;
                visitor.onVisit(child.move, getNags(), child.comment, null, child.ply(), level);
            } else if (withLines) {
                visitor.onEnterVariation(level + 1);
                current = child;
                visitor.onVisit(child.move, getNags(), child.comment, null, child.ply(), level + 1);
                walk(child, visitor, true, level + 1);
                visitor.onExitVariation(level + 1);
            }
        }
        if (!node.children.isEmpty()) {
            walk(node.children.get(0), visitor, withLines, level);
        }
    }

    /** The game as PGN text: tags, moves with NAGs, comments and variations, and the result. */
    public String toPgn() {
        StringBuilder pgn = new StringBuilder();
        String result = tags.containsKey("Result") ? tags.get("Result") : this.result;
        for (Map.Entry<String, String> tag : tags.entrySet()) {
            pgn.append('[').append(tag.getKey()).append(" \"").append(tag.getValue()).append("\"]\n");
        }
        pgn.append('\n');
        if (root.comment != null) {
            pgn.append('{').append(root.comment).append("} ");
        }
        writeLine(root, pgn, true);
        return pgn.append(result).append('\n').toString();
    }

    private void writeLine(Node node, StringBuilder pgn, boolean number) {
        while (!node.children.isEmpty()) {
            Node next = node.children.get(0);
            writeMove(next, pgn, number);
            number = false;
            for (int i = 1; i < node.children.size(); i++) {
                pgn.append("( ");
                writeMove(node.children.get(i), pgn, true);
                writeLine(node.children.get(i), pgn, false);
                pgn.append(") ");
                number = true;
            }
            node = next;
        }
    }

    private void writeMove(Node node, StringBuilder pgn, boolean number) {
        boolean white = node.parent.position.getToPlay() == 0;
        int moveNumber = node.parent.position.getToPlay() == 0 ? getMoveNumberOf(node.parent) + 1 : getMoveNumberOf(node.parent);
        if (white) {
            pgn.append(moveNumber).append(". ");
        } else if (number) {
            pgn.append(moveNumber).append("... ");
        }
        pgn.append(node.move).append(' ');
        for (char nag : node.nags) {
            pgn.append('$').append((int) nag).append(' ');
        }
        if (node.comment != null) {
            pgn.append('{').append(node.comment).append("} ");
        }
    }

    private static int getMoveNumberOf(Node node) {
        String[] fen = node.position.getFEN().split(" ");
        int number = fen.length > 5 ? Integer.parseInt(fen[5]) : 1;
        return node.position.getToPlay() == 0 ? number - 1 : number;
    }
}
