/*
 * Boots the real GameMidlet inside MicroEmulator's headless host with an in-memory record store
 * and waits for its menu. The tests then drive it by calling the canvas' key handlers and the
 * MIDlet's commandAction, or by setting game fields directly and polling until the running loops
 * react. Each test gets a new MIDlet: start finds it by watching the static GameCanvas.midlet
 * change, and stop destroys it and joins every loop thread, so the next test meets no stale loop.
 * Board logic such as clearMatches, dropColumns, spawnPiece and decodeGif is tested after the
 * loops are stopped, so only the test thread touches the board.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.CommonInterface;
import org.microemu.app.Headless;

/**
 * Starts the real GameMidlet in MicroEmulator's headless host, as a phone would, and drives it
 * through its canvas' key handlers.
 */
public class GameTest {

    GameMidlet midlet;
    GameCanvas canvas;

    @Before
    public void start() throws Exception {
        // Kept so that awaitMenu can tell the newly started MIDlet from the one left by the
        // previous test.
        GameMidlet previous = GameCanvas.midlet;
        // The system class loader makes the host use the same GameCanvas class as the test, so its
        // static midlet field is the one the test reads. The manifest supplies the MIDlet-Name
        // property.
        Headless.main( new String[] { "--rms", "memory", "--appclassloader", "system",
                "--propertiesjad", "target/classes/META-INF/MANIFEST.MF", "GameMidlet" } );
        awaitMenu( previous );
    }

    /** Ends the MIDlet and waits for its loops, which read the static GameCanvas.midlet. */
    @After
    public void stop() throws Exception {
        // Read before destroyApp, because a stopped loop's field is set to null, as the tests'
        // checks on menuThread show; read afterwards, the fields could give nothing to join.
        Thread[] loops = { canvas.gameThread, canvas.menuThread, canvas.scoreThread, canvas.helpThread };
        midlet.destroyApp( true );
        for( Thread loop : loops ) {
            if( loop != null ) {
                loop.join();
            }
        }
    }

    /** Waits for a MIDlet other than previous to show its menu. */
    void awaitMenu(GameMidlet previous) throws Exception {
        // The menu counts as up once the new MIDlet's canvas has a selected command.
        waitFor( () -> GameCanvas.midlet != previous && GameCanvas.midlet.canvas != null
                && GameCanvas.midlet.canvas.selectedCommand != null );
        midlet = GameCanvas.midlet;
        canvas = midlet.canvas;
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 10 ms for at most 500 tries, about five seconds, then checks once more so
        // that a late success still passes.
        for( int i = 0; i < 500 && !condition.call(); i++ ) {
            Thread.sleep( 10 );
        }
        assertTrue( "timed out", condition.call() );
    }

    /** Presses a key and releases it once the menu loop has read it. */
    void press(int action) throws Exception {
        canvas.keyPressed( canvas.getKeyCode( action ) );
        // Outside FIRE, the menu loop takes the key and sets pendingKey back to -1; waiting for
        // that keeps the release from arriving before the press is read. FIRE is skipped because
        // the tests expect the menu loop to be gone right after it.
        if( canvas.menuThread != null && action != Canvas.FIRE ) {
            waitFor( () -> canvas.pendingKey == -1 );
        }
        canvas.keyReleased( canvas.getKeyCode( action ) );
    }

    String[] menuLabels() {
        String[] labels = new String[canvas.menuCommands.length];
        for( int i = 0; i < labels.length; i++ ) {
            labels[i] = canvas.menuCommands[i].getLabel();
        }
        return labels;
    }

    @Test
    public void startReachesTheMenuWithItsFourCommands() throws Exception {
        assertSame( canvas, Display.getDisplay( midlet ).getCurrent() );
        assertArrayEquals( new String[] { "New game", "High scores", "Help", "Exit" }, menuLabels() );
        assertEquals( 0, canvas.selectedIndex );
    }

    @Test
    public void upAndDownWrapAroundAndFireRunsTheSelection() throws Exception {
        // From index 0, UP wraps to the last entry, Exit at 3, and DOWN from 3 wraps back to 0.
        press( Canvas.UP );
        waitFor( () -> canvas.selectedIndex == 3 );
        press( Canvas.DOWN );
        waitFor( () -> canvas.selectedIndex == 0 );
        press( Canvas.DOWN );
        press( Canvas.DOWN );
        // Two DOWNs from index 0 reach Help.
        waitFor( () -> canvas.selectedCommand == midlet.menu[2] );
        press( Canvas.FIRE );
        // Running Help ends the menu loop at once and starts the help loop.
        assertNull( canvas.menuThread );
        assertTrue( canvas.helpThread.isAlive() );
    }

    @Test
    public void helpScrollsToItsEndAndBackAndFireReturnsToTheMenu() throws Exception {
        midlet.commandAction( midlet.menu[2], canvas );
        canvas.keyPressed( canvas.getKeyCode( Canvas.DOWN ) );
        // A one-element array, so the lambda can keep the last offset it saw.
        int[] last = { -1 };
        // DOWN stays held while the help loop scrolls; the wait ends once scrollOffset has not
        // changed over 100 ms, that is, at the end of the text.
        waitFor( () -> {
            Thread.sleep( 100 );
            boolean still = canvas.scrollOffset == last[0];
            last[0] = canvas.scrollOffset;
            return still;
        } );
        canvas.keyReleased( canvas.getKeyCode( Canvas.DOWN ) );
        // The text is taller than the view, so it scrolls, and the loop survives reaching its end.
        assertTrue( last[0] > 0 );
        assertTrue( canvas.helpThread.isAlive() );
        canvas.keyPressed( canvas.getKeyCode( Canvas.UP ) );
        waitFor( () -> canvas.scrollOffset == 0 );
        canvas.keyReleased( canvas.getKeyCode( Canvas.UP ) );
        press( Canvas.FIRE );
        // FIRE in help ends the help loop and brings the menu loop back.
        waitFor( () -> canvas.menuThread != null && canvas.helpThread == null );
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        // UP from the first entry wraps straight to Exit.
        press( Canvas.UP );
        waitFor( () -> canvas.selectedCommand == midlet.menu[3] );
        press( Canvas.FIRE );
        // The host no longer reports this MIDlet as current once notifyDestroyed has run.
        waitFor( () -> MIDletBridge.getCurrentMIDlet() != midlet );
        assertNull( canvas.menuThread );
    }

    @Test
    public void newGameIsPlayedWithTheKeysAndKeyMinus20ReturnsToTheMenu() throws Exception {
        // FIRE on the first entry, New game, starts the game loop at level 1.
        press( Canvas.FIRE );
        assertTrue( canvas.gameThread.isAlive() );
        assertEquals( 1, canvas.level );
        waitFor( () -> canvas.pieceY >= 39 );
        press( Canvas.LEFT );
        waitFor( () -> canvas.pieceX == 13 );
        // Key code -20 takes the game back to the menu, ending the game loop.
        canvas.keyPressed( -20 );
        waitFor( () -> canvas.menuThread != null && canvas.gameThread == null );
    }

    /** Lays the current piece in row cellY from column cellX, holding it there. */
    void layPiece(int cellX, int cellY) throws Exception {
        // Holds lockTimer high and waits 50 ms before moving the piece, and only zeroes it at the
        // end, so the piece is not locked while its fields are being rewritten.
        canvas.lockTimer = 1000000;
        Thread.sleep( 50 );
        canvas.dropTimer = 1000000;
        canvas.fallDistance = 0;
        // With sideways set, the piece lies along its row over three cells, as the check of
        // columns 2 to 4 below shows.
        canvas.sideways = true;
        // Positions are in pixels, a cell index times cellSize.
        canvas.pieceX = cellX * GameCanvas.cellSize;
        canvas.pieceY = cellY * GameCanvas.cellSize;
        canvas.lockTimer = 0;
    }

    @Test
    public void aLyingPieceAtTheBottomMovesAndTurnsWithinTheBoard() throws Exception {
        midlet.commandAction( midlet.menu[0], canvas );
        layPiece( 1, 12 );
        // The block in column 4 touches the right end of a piece covering columns 1 to 3, so RIGHT
        // leaves pieceX at one cell, 13, while LEFT still moves the piece to column 0.
        canvas.board[12][4] = 1;
        press( Canvas.RIGHT );
        Thread.sleep( 100 );
        assertEquals( 13, canvas.pieceX );
        press( Canvas.LEFT );
        waitFor( () -> canvas.pieceX == 0 );
        // In the bottom row there is no room to stand up: the piece lands lying.
        layPiece( 2, 13 );
        // FIRE asks the piece to turn; in the bottom row it stays lying and settles into columns 2
        // to 4.
        press( Canvas.FIRE );
        waitFor( () -> canvas.board[13][2] != 0 && canvas.board[13][3] != 0 && canvas.board[13][4] != 0 );
        assertTrue( canvas.gameThread.isAlive() );
    }

    @Test
    public void aFinishedGameAsksForANameAndTheScoreboardShowsIt() throws Exception {
        // The first piece lands on a block in the spawn cell, which ends the game.
        midlet.commandAction( midlet.menu[0], canvas );
        // Row hiddenRows is the top visible row, and its column 2 is the spawn cell, as
        // spawnPieceEndsTheGameOnlyWhenTheSpawnCellIsTaken also shows.
        canvas.board[GameCanvas.hiddenRows][2] = 1;
        waitFor( () -> canvas.gameOver );
        // Set after the game has ended, so showGameOver works out 480 + (3 - 1) * 100 = 680.
        canvas.score = 480;
        canvas.level = 3;
        // FIRE on the game-over screen leads to showGameOver; with an empty table, any score asks
        // for a name.
        press( Canvas.FIRE );
        waitFor( () -> Display.getDisplay( midlet ).getCurrent() == midlet.nameBox );
        midlet.nameBox.setString( "Ann" );
        midlet.commandAction( midlet.okCommand, midlet.nameBox );
        waitFor( () -> Display.getDisplay( midlet ).getCurrent() == canvas );
        assertTrue( canvas.scoreThread.isAlive() );
        assertEquals( 200, midlet.bonus );
        assertEquals( 680, midlet.lastScore );
        assertEquals( 1, midlet.scoreCount );
        assertEquals( "Ann", midlet.names[0] );
        assertEquals( 680, midlet.scores[0] );
        press( Canvas.FIRE );
        waitFor( () -> canvas.menuThread != null && canvas.scoreThread == null );
    }

    @Test
    public void theTableKeepsSixBestFirstAndSurvivesARestart() throws Exception {
        // No loop runs, so the test calls showGameOver and the OK command itself.
        canvas.stopThreads();
        canvas.level = 1;
        // Seven scores into six slots: the first six fill the table as 90, 90, 60, 30, 20, 10,
        // then 50 pushes out 10 and lands below 60. The second 90, p4, stays below the first, p1.
        int[] entered = { 30, 90, 10, 60, 90, 20, 50 };
        for( int i = 0; i < entered.length; i++ ) {
            canvas.score = entered[i];
            midlet.showGameOver();
            waitFor( () -> Display.getDisplay( midlet ).getCurrent() == midlet.nameBox );
            midlet.nameBox.setString( "p" + i );
            midlet.commandAction( midlet.okCommand, midlet.nameBox );
            // Each OK starts the scoreboard loop; it is stopped and joined before the next entry.
            Thread scoreboard = canvas.scoreThread;
            canvas.stopThreads();
            scoreboard.join();
        }
        // A score below the sixth goes straight to the scoreboard.
        canvas.score = 15;
        midlet.showGameOver();
        waitFor( () -> Display.getDisplay( midlet ).getCurrent() == canvas );
        assertTrue( canvas.scoreThread.isAlive() );

        int[] best = { 90, 90, 60, 50, 30, 20 };
        String[] names = { "p1", "p4", "p3", "p6", "p0", "p5" };
        // Exit destroys the MIDlet, and initMIDlet(true) then starts a new one in the same host,
        // which must read the table back from the in-memory store.
        midlet.commandAction( midlet.menu[3], canvas );
        ((CommonInterface) MIDletBridge.getMicroEmulator()).initMIDlet( true );
        awaitMenu( midlet );
        assertEquals( 6, midlet.scoreCount );
        assertArrayEquals( best, midlet.scores );
        assertArrayEquals( names, midlet.names );
        // lastScore is not saved, so the new MIDlet starts with 0.
        assertEquals( 0, midlet.lastScore );
    }

    /** Clears the board, puts the kinds on the three cells, returns how many clearMatches removed. */
    int clearLine(int[][] cells, int... kinds) {
        canvas.board = new byte[GameCanvas.hiddenRows + GameCanvas.visibleRows][GameCanvas.boardCols];
        int removed = 0;
        for( int i = 0; i < 3; i++ ) {
            canvas.board[cells[i][0]][cells[i][1]] = (byte) kinds[i];
            // Counts the filled cells before clearing and subtracts those still filled afterwards,
            // so the result is how many cells clearMatches emptied.
            removed += kinds[i] != 0 ? 1 : 0;
        }
        canvas.score = 0;
        canvas.comboCount = 0;
        boolean cleared = canvas.clearMatches();
        for( int[] cell : cells ) {
            removed -= canvas.board[cell[0]][cell[1]] != 0 ? 1 : 0;
        }
        // The value clearMatches returns must agree with whether any cell was emptied.
        assertEquals( cleared, removed > 0 );
        return removed;
    }

    @Test
    public void clearMatchesFindsRowsColumnsAndBothDiagonalsByFamily() {
        canvas.stopThreads();
        // Cells are given as row then column; the down line runs to the lower right and the up
        // line to the upper right.
        int[][] row = { { 13, 1 }, { 13, 2 }, { 13, 3 } };
        int[][] column = { { 6, 0 }, { 7, 0 }, { 8, 0 } };
        int[][] down = { { 10, 0 }, { 11, 1 }, { 12, 2 } };
        int[][] up = { { 12, 3 }, { 11, 4 }, { 10, 5 } };
        assertEquals( 3, clearLine( row, 2, 2, 2 ) );
        assertEquals( 3, clearLine( column, 3, 3, 3 ) );
        assertEquals( 3, clearLine( down, 4, 4, 4 ) );
        assertEquals( 3, clearLine( up, 5, 5, 5 ) );
        // The bomb matches every family, two families never match, an empty cell matches none.
        assertEquals( 3, clearLine( row, 1, GameCanvas.bombKind, 1 ) );
        assertEquals( 0, clearLine( row, 1, GameCanvas.bombKind, 2 ) );
        assertEquals( 0, clearLine( row, 1, 0, 1 ) );
    }

    @Test
    public void eachBlockScoresFiveMoreAndTheComboMultiplies() {
        canvas.stopThreads();
        // One pass clearing three blocks scores 5, 10 and 15, the nth block 5n, times 1 in the
        // first pass.
        clearLine( new int[][] { { 13, 0 }, { 13, 1 }, { 13, 2 } }, 1, 1, 1 );
        assertEquals( 5 + 10 + 15, canvas.score );
        assertEquals( 1, canvas.comboCount );
        // A row and a column sharing a corner: five blocks, in the second pass scoring double.
        canvas.board[13][3] = canvas.board[13][4] = canvas.board[13][5] = 2;
        canvas.board[12][5] = canvas.board[11][5] = 2;
        assertTrue( canvas.clearMatches() );
        // The earlier 30 stays; the five blocks, the shared corner counted once, score 5 to 25,
        // doubled because comboCount was 1, which makes 180.
        assertEquals( 30 + 2 * (5 + 10 + 15 + 20 + 25), canvas.score );
        assertEquals( 2, canvas.comboCount );
        // The multiplier stops at five.
        canvas.comboCount = 4;
        canvas.board[13][0] = canvas.board[13][1] = canvas.board[13][2] = 3;
        canvas.clearMatches();
        // 30 times 5 is added to the earlier 180, and comboCount stays at 4, so later passes also
        // multiply by five.
        assertEquals( 180 + 5 * 30, canvas.score );
        assertEquals( 4, canvas.comboCount );
    }

    @Test
    public void dropColumnsClosesGapsKeepingOrder() {
        canvas.stopThreads();
        canvas.board = new byte[GameCanvas.hiddenRows + GameCanvas.visibleRows][GameCanvas.boardCols];
        canvas.board[5][1] = 1;
        canvas.board[8][1] = 2;
        canvas.board[12][1] = 3;
        // The three blocks in column 1, with gaps between them, fall to rows 11 to 13 in the same
        // top-to-bottom order.
        canvas.dropColumns();
        assertEquals( 3, canvas.board[13][1] );
        assertEquals( 2, canvas.board[12][1] );
        assertEquals( 1, canvas.board[11][1] );
        assertEquals( 0, canvas.board[10][1] + canvas.board[8][1] + canvas.board[5][1] );
    }

    @Test
    public void spawnPieceEndsTheGameOnlyWhenTheSpawnCellIsTaken() {
        canvas.stopThreads();
        canvas.resetGame();
        // A block beside the spawn cell does not end the game; only a block in column 2 of the top
        // visible row does.
        canvas.board[GameCanvas.hiddenRows][3] = 1;
        canvas.spawnPiece();
        assertFalse( canvas.gameOver );
        canvas.board[GameCanvas.hiddenRows][2] = 1;
        canvas.spawnPiece();
        assertTrue( canvas.gameOver );
    }

    @Test
    public void theLevelRisesAfterEightPieces() throws Exception {
        midlet.commandAction( midlet.menu[0], canvas );
        // Each time clearTimer is set to 1, the running loop checks the level. Seven placed pieces
        // leave level 1; eight raise it, reset the count and set dropInterval to 1100.
        canvas.piecesPlaced = 7;
        canvas.clearTimer = 1;
        Thread.sleep( 100 );
        assertEquals( 1, canvas.level );
        canvas.piecesPlaced = 8;
        canvas.clearTimer = 1;
        waitFor( () -> canvas.level == 2 );
        assertEquals( 1100, canvas.dropInterval );
        assertEquals( 0, canvas.piecesPlaced );
    }

    @Test
    public void decodeGifGivesTwelveBitColoursAndRejectsBadCodeSizes() throws Throwable {
        byte[] gif = {
            'G', 'I', 'F', '8', '9', 'a', 2, 0, 2, 0, (byte) 0x81, 0, 0,
            // Four colours: red, green, 0x123456 and one that the control extension makes
            // transparent.
            (byte) 0xff, 0, 0, 0, (byte) 0xff, 0, 0x12, 0x34, 0x56, 0, 0, 0,
            0x21, (byte) 0xf9, 4, 1, 0, 0, 3, 0, 0x2c, 0, 0, 0, 0, 2, 0, 2, 0, 0,
            // Minimum code size 2, then clear, 0, 1, 2 in three bits and 3, end in four.
            2, 3, 0x44, 0x34, 0x05, 0, 0x3b
        };
        short[] pixels = GameCanvas.decodeGif( new ByteArrayInputStream( gif ) );
        // Width and height come first, then one colour per pixel, with each channel cut to its top
        // four bits, so 0x123456 becomes 0x135. The transparent pixel comes out as 0xf000.
        assertArrayEquals( new short[] { 2, 2, 1, 0xf00, 0x0f0, 0x135, (short) 0xf000 }, pixels );
        // A code size of 10 is rejected, and decodeGif gives null instead of pixels.
        gif[43] = 10;
        assertNull( GameCanvas.decodeGif( new ByteArrayInputStream( gif ) ) );
    }
}
