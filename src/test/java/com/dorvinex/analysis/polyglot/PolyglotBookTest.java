/*
 * Plain JUnit with no Android runtime: polyglot builds a book from a one-game PGN, and the
 * position after 1.e4 e5 is found while the one after 1.d4 is not.
 */
package com.dorvinex.analysis.polyglot;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PolyglotBookTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void findsPositionsOfBookMadeByPolyglot() throws Exception {
        File pgn = tmp.newFile("g.pgn");
        File bin = new File(tmp.getRoot(), "book.bin");
        Files.writeString(pgn.toPath(), "[Result \"1-0\"]\n\n1. e4 e5 2. Nf3 Nc6 1-0\n");
        new ProcessBuilder("/usr/games/polyglot", "make-book", "-pgn", pgn.getPath(),
                "-bin", bin.getPath(), "-min-game", "1").inheritIO().start().waitFor();
        PolyglotBook book = new PolyglotBook(bin);
        assertTrue(book.contains("rnbqkbnr/pppp1ppp/8/4p3/4P3/8/PPPP1PPP/RNBQKBNR w KQkq e6 0 2"));
        assertFalse(book.contains("rnbqkbnr/pppppppp/8/8/3P4/8/PPP1PPPP/RNBQKBNR b KQkq d3 0 1"));
    }
}
