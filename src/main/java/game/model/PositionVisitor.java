package game.model;

import chesspresso.move.Move;

/**
 * Receives the moves of a game in order from {@link PositionAnalyzer#walk}. While onVisit runs, the
 * game's current move is the visited one. level is 0 on the main line and grows in variations.
 */
public interface PositionVisitor {

    void onVisit(Move move, char[] moveSymbols, String moveComment, String variationComment, int ply, int level);

    void onEnterVariation(int level);

    void onExitVariation(int level);
}
