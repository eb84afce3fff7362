/*
 * Runs a three-block falling puzzle game on a MIDP Canvas, along with its animated menu, score
 * list and scrolling help text, and includes a small GIF decoder that turns a stream into palette
 * pixels packed as 12-bit colors. Each screen is a loop that run() picks for its own thread. The
 * start methods store that thread in a field, and a loop keeps going only while the field still
 * holds its thread, so stopThreads or a fresh start ends it after the current frame. The loops
 * draw into screenImage through screenGraphics, mostly over a static layer cached in frameBuffer,
 * then repaint, so paint only copies the image. Key events record an action in pendingKey and
 * switch screens, and the loops consume that action. loadSplash must run before loadAssets, and
 * loadAssets must run before any loop that uses frameBuffer, sineTable or the sprite arrays.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {


    /**
     * Stores the controller in the static midlet field, so all canvas instances share the last one
     * set.
     */
    public void setGame(GameMidlet g) {
        this.midlet = g;
    }

    /**
     * Draws the image with its top-left corner at (x, y).
     */
    public static void drawImageAt(Graphics g, Image image, int x, int y, int anchor) {
        g.drawImage(image, x, y, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Writes 1 or 0 into slot 3 of the first row of frames. setPosition fills slots 0 and 1 of the
     * same row, and setDelay fills slot 2.
     */
    public void setFlag(short[][] frames, boolean value) {
        frames[0][3] = (short) ((value) ? 1 : 0);
    }

    public void setPosition(short[][] frames, int x, int y) {
        frames[0][0] = (short) x;
        frames[0][1] = (short) y;
    }

    public void setDelay(short[][] frames, int delayCs) {
        frames[0][2] = (short) delayCs;
    }

    /**
     * Returns the next LZW code of codeSize bits, read least significant bit first from the GIF
     * sub-block stream. currentByte holds the byte in use, and bitPos counts its bits not yet
     * consumed. Example with codeSize 3 and a fresh byte 0xb5: the first call returns 0xb5 & 7 = 5
     * and leaves bitPos at 5. The next call shifts 0xb5 right by 3 to get 0x16 and returns 0x16 &
     * 7 = 6.
     */
    static int readBits(InputStream gifInputStream)
        throws IOException {
        // A new byte is needed only once every bit of the previous one has been used.
        if (bitPos == 0) {
            // GIF image data arrives in sub-blocks: a length byte, then that many data bytes. The
            // length is at most 255, which fits the 257 slots of blockBuffer.
            if (blockRemaining <= 0) {
                blockPos = 0;
                blockRemaining = gifInputStream.read();
                if (blockRemaining > 0) {
                    for (int i = 0; i < blockRemaining; i++) {
                        blockBuffer[i] = (byte) gifInputStream.read();
                    }
                }
            }
            currentByte = blockBuffer[blockPos++] & 0xff;
            bitPos = 8;
            blockRemaining--;
        }
        // Starts the code with the unconsumed high bits of currentByte, moved down to bit 0.
        codeValue = currentByte >> 8 - bitPos;
        // A code can span two or three bytes. Each further byte is ORed in above the bits already
        // held.
        while (codeSize > bitPos) {
            if (blockRemaining <= 0) {
                blockPos = 0;
                blockRemaining = gifInputStream.read();
                if (blockRemaining > 0) {
                    for (int i = 0; i < blockRemaining; i++) {
                        blockBuffer[i] = (byte) gifInputStream.read();
                    }
                }
            }
            currentByte = blockBuffer[blockPos++] & 0xff;
            codeValue |= currentByte << bitPos;
            bitPos += 8;
            blockRemaining--;
        }
        // The bits handed out are subtracted from bitPos. The mask drops the higher bits of
        // currentByte that belong to later codes.
        bitPos -= codeSize;
        return codeValue & bitMasks[codeSize];
    }

    /**
     * Reads a little-endian 16-bit value: bytes 0x78, 0x00 give 120.
     */
    static int readShort(InputStream gifInputStream)
        throws IOException {
        int lo = gifInputStream.read();
        int hi = gifInputStream.read();
        return lo | hi << 8;
    }

    /**
     * Fetches the encoded bytes of resource id from GameMidlet and decodes them with the platform
     * image decoder.
     */
    public static Image loadImage(int id) {
        byte[] r = GameMidlet.readResource(id);
        return Image.createImage(r, 0, r.length);
    }

    /**
     * Loads an image from a resource path and returns null instead of throwing when loading or
     * decoding fails.
     */
    public static Image createImageSafe(Object obj, String name) {
        try {
            return Image.createImage(name);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Decodes the first image of a GIF stream into an array. Slots 0 to 2 hold width, height and a
     * transparency flag, and row-order pixels follow from slot 3. Each pixel is a 0xRGB palette
     * color, or 0xf000 for the transparent index. Returns null when the LZW minimum code size is
     * outside 2 to 9. The stream is closed only after a successful decode.
     */
    public static short[] decodeGif(InputStream gifInputStream) throws Throwable {
        boolean hasTransparent = false;
        byte[] b = new byte[12];
        gifInputStream.read(b, 0, 6);  // GIF Header
        gifInputStream.read(b, 0, 7);  // GIF Logical Screen Descriptor
        // Bits 0 to 2 of the packed screen-descriptor byte give the global color table size: a
        // value of 7 gives 2 << 7 = 256 entries.
        int colors = 2 << (b[4] & 0x7);
        short[] palette = new short[colors];  // always encoded in 12 bits
        for (int i = 0; i < colors; ++i) {
            // Keeps the top 4 bits of each red, green and blue byte and packs them as 0xRGB, so
            // (255, 128, 0) becomes 0xF80.
            palette[i] = (short) (0
                                  | (gifInputStream.read() >> 4) << 8
                                  | (gifInputStream.read() >> 4) << 4
                                  | (gifInputStream.read() >> 4) << 0);
        }
        // 0x21 opens an extension, which is read as a graphic control extension. Its 12 bytes also
        // cover the image separator and the image's left and top, so the next read lands on the
        // width. Otherwise the byte just read is taken as the image separator, and only left and
        // top remain to skip.
        int ch = gifInputStream.read();
        if (ch == 0x21) {
            gifInputStream.read(b, 0, 12);
            // Bit 0 of the extension's packed field is the transparency flag, and b[5] is the
            // transparent palette index.
            if ((hasTransparent = (b[2] & 1) > 0))
                palette[b[5] & 0xff] = (short) 0xf000;  // should be transparent
        }
        else {
            gifInputStream.read(b, 0, 4);
        }
        int width  = readShort(gifInputStream);
        int height = readShort(gifInputStream);
        int size = width * height;
        // idx starts past the three header slots, and each decoded pixel is appended at idx.
        int idx = 3;
        short[] result = new short[size + idx];
        result[0] = (short) width;
        result[1] = (short) height;
        result[2] = (short) (hasTransparent ? 1 : 0);

        // Reads and discards the image descriptor's packed byte.
        gifInputStream.read(b, 1, 1);  // Local Image Descriptor
        // This is the LZW minimum code size from the GIF data. It sets the clear code and the
        // initial code width.
        int dataSize = gifInputStream.read();
        int maxBits = 12;  // maximum LZW code width

        if ((dataSize < 2) || (9 < dataSize)) {
            return null;
        }

        // The tables are static and allocated once, with 4097 entries, enough for every 12-bit
        // code. Because all decoder state is static, two decodes must not run at the same time.
        if (pixelStack == null) {
            int maxCodes = 1 << maxBits;
            pixelStack = new byte[maxCodes + 1];
            suffixTable = new byte[maxCodes + 1];
            prefixTable = new short[maxCodes + 1];
        }

        // Initialize LZW tables
        codeSize = dataSize + 1; // initial code size
        // Example with dataSize 8: codeSize 9, maxCode 512, clearCode 256, endCode 257, firstCode
        // and freeCode 258.
        maxCode = 1 << codeSize; // max. code value
        clearCode = 1 << dataSize; // special clear code
        endCode = clearCode + 1; // special end code
        firstCode = endCode + 1; // first available code
        freeCode = firstCode; // next unused code

        // Initialize further stuff
        bitPos = 0;
        // Zeroing bitPos and blockRemaining makes the first readBits call load the first data
        // sub-block.
        blockRemaining = 0;
        int code;
        // oldcode is the previous code. codeAfterClear holds the first pixel of the previous
        // string, which is needed when a code names the entry still being defined.
        int oldcode = 0;
        int codeAfterClear = 0;
        // Decompress
        while ((code = readBits(gifInputStream)) != endCode) {


            // A clear code drops every table entry and returns the code width to its starting
            // size.
            if (code == clearCode) { // clear code
                codeSize = dataSize + 1;
                freeCode = firstCode;
                maxCode = 1 << codeSize;

                // Ignore additional clear codes through the end of the block
                while( (code = readBits(gifInputStream)) == clearCode ) {
                }

                // Stop loading on end code
                if( code == endCode )
                    break;

                // Codes outside the current table fall back to 0
                if( code >= freeCode )
                    code = 0;
                // The first code after a clear is a single pixel. It is therefore its own first
                // pixel and becomes the prefix for the next entry.
                codeAfterClear = code;
                oldcode = code;
                result[idx++] = palette[code];
            } else {
                // if the code is not a clear code...
                int stackCnt = 0, pixelCode = code;
                // A code beyond the table can only be the entry about to be added: the previous
                // string followed by its own first pixel. That first pixel is pushed first so that
                // it comes out last.
                if( pixelCode >= freeCode ) {
                    pixelCode = oldcode;
                    pixelStack[stackCnt++] = (byte) codeAfterClear;
                }
                // Codes at or above firstCode are table entries. Following prefixTable pushes
                // their suffixes in reverse until a root code, which is a plain pixel value, is
                // left.
                while( pixelCode >= firstCode ) {
                    pixelStack[stackCnt++] = suffixTable[pixelCode];
                    pixelCode = prefixTable[pixelCode];
                }
                pixelStack[stackCnt++] = (byte) pixelCode;

                // The new entry is the previous string plus the first pixel of this one. Once
                // freeCode reaches 4096 at 12 bits, no more entries are added.
                if (freeCode < maxCode) {
                    codeAfterClear = pixelCode;
                    suffixTable[freeCode] = (byte) pixelCode;
                    prefixTable[freeCode++] = (short) oldcode;
                    oldcode = code;
                }
                // The code width grows when the next free code no longer fits. With codeSize 9,
                // reaching freeCode 512 makes maxCode 1024 and codeSize 10, with 12 bits as the
                // limit.
                if ((freeCode >= maxCode) && (codeSize < maxBits)) {
                    maxCode <<= 1;
                    codeSize++;
                }
                // Popping the stack restores pixel order, and each index is mapped through the
                // palette.
                while( stackCnt > 0 ) {
                    result[idx++] = palette[pixelStack[--stackCnt] & 0xff];
                }
            }




        }
        gifInputStream.close();
        return result;
    }

    /**
     * Only records the controller; images come later from loadSplash and loadAssets.
     */
    public GameCanvas(GameMidlet midlet){
       this.setGame(midlet);
    }

    /**
     * Each start method hands this canvas to a new thread. run() chooses the loop by comparing the
     * current thread with the four thread fields.
     */
    public void startGame() {
        gameThread = new Thread( this );
        gameThread.start();
    }

    /**
     * The menu loop picks up the new commands on its next frame. The selection returns to the
     * first item only when the number of commands changes.
     */
    public void setCommands(Command[] commands) {
        pendingCommands = commands;
        menuDirty = true;
    }
    
    public void startMenu() {
        menuThread = new Thread( this );
        menuThread.start();
    }

    public void startScoreboard() {
        scoreThread = new Thread( this );
        scoreThread.start();
    }

    public void startHelp() {
        helpThread = new Thread( this );
        helpThread.start();
    }

    /**
     * Nulling the fields makes each running loop fail its thread check and return after its
     * current frame. runGame then calls showGameOver if the game had ended.
     */
    public void stopThreads() {
        helpThread = null;
        scoreThread = null;
        menuThread = null;
        gameThread = null;
    }


    /**
     * Loads the board, block, particle, preview, sparkle, combo, bomb, digit and game-over images,
     * reporting the running total to reportProgress after each one.
     */
    public void loadAssets() {
        // frameBuffer also serves as the loaded marker, so a second call does nothing.
        if( frameBuffer != null )
            return;

        int i;
        int progress = 0;
        // sineTable is read elsewhere at indexes up to 255, and its entries are scaled by
        // multiplying and then shifting right by 7.
        sineTable = GameMidlet.readResource( 64 );

        // frameBuffer, the same size as screenImage, caches a static background that each frame
        // copies in first. loadSplash must have run.
        screenGraphics = screenImage.getGraphics();
        frameBuffer = Image.createImage( screenImage.getWidth(), screenImage.getHeight() );
        bufferGraphics = frameBuffer.getGraphics();

        progress += 7; reportProgress( progress );
        // Resource ids: 3 is the board, 4 to 8 are blocks, 9 to 13 are particles, 14 is the
        // preview frame, 15 to 17 are sparkles, 20 to 23 are combo banners, 24 to 26 are bomb
        // frames, 33 to 42 are digits and 43 is game over.
        boardImage = loadImage( 3 );
        progress += 7; reportProgress( progress );

        // Block kind k, from 1 to maxKind, is drawn as blockImages[k - 1] on the board and as
        // pieceImages[k - 1] for its particles.
        blockImages = new Image[maxKind];
        pieceImages = new Image[maxKind];
        for (i = 0; i < maxKind; i++) {
            blockImages[i] = loadImage( 4 + i );
            progress += 3; reportProgress( progress );
            pieceImages[i] = loadImage( 9 + i );
            progress += 3; reportProgress( progress );
        }

        previewFrame = loadImage( 14 );
        progress += 4; reportProgress( progress );

        flashImages = new Image[3];
        for (i = 0; i < 3; i++) {
            flashImages[i] = loadImage( 15 + i );
            progress += 4; reportProgress( progress );
        }

        comboImages = new Image[4];
        for (i = 0; i < 4; i++) {
            comboImages[i] = loadImage( 20 + i );
            progress += 5; reportProgress( progress );
        }

        specialImages = new Image[3];
        for (i = 0; i < 3; i++) {
            specialImages[i] = loadImage( 24 + i );
            progress += 4; reportProgress( progress );
        }

        // digitImages[d] shows digit d, which drawBoard relies on when it indexes by v % 10.
        digitImages = new Image[10];
        for (i = 0; i < 10; i++) {
            digitImages[i] = loadImage( 33 + i );
            progress += 3; reportProgress( progress );
        }

        gameOverImage = loadImage( 43 );
        progress += 5; reportProgress( progress );
    }

    public int getScore() {
        return score;
    }

    /**
     * Board cells hold 0 for empty, 1 to maxKind for plain kinds, or bombKind.
     */
    static final int maxKind = 5;

    /** Block kind of the bomb, drawn with specialImages. */
    static final int bombKind = 6;

    /**
     * Pixel position of the first visible cell inside the screen image.
     */
    static final int boardLeft = 16;
    static final int boardTop = 7;
    static final int boardCols = 6;
    static final int visibleRows = 10;
    /**
     * Pixel pitch between cells. Piece coordinates are multiples of it whenever the piece is
     * aligned.
     */
    static final int cellSize = 13;

    /** Width and height of a single block. Blocks are square. */
    static final int tileSize = 13;

    /**
     * clearMatches adds three particles per removed block, so a pass removing more than 15 blocks
     * gets no particles for the extra blocks.
     */
    static final int maxParticles = 45;

    /** This array groups block types into "families".
      * Three blocks of the same family in a row, column or diagonal score points.
      * Empty cells match nothing, the bomb matches every family. */
    static final int tileFlags[] = {
            0, 1 << 0x00, 1 << 0x01, 1 << 0x02, 1 << 0x03, 1 << 0x04, -1
    };

    /**
     * Highlight color for menu strings.
     */
    static final int highlightColor = 0xffba58;

    /**
     * Y coordinate of the level and score digits.
     */
    static final int statusY = 144;


    /** Number of blocks hidden above the visible board area. */
    static final int hiddenRows = 4;
    static final int leftMargin = 7;
    /**
     * These form the full-screen clip that drawing restores after clipping to the board or the
     * preview.
     */
    static final int X_SCREEN_SIZE = 120;
    static final int Y_SCREEN_SIZE = 160;
    /**
     * Top-left of the next-piece window, which runGame clips to one cell wide and three cells plus
     * 2 pixels high.
     */
    int previewX = 106;
    int previewY = 21;


    public static GameMidlet midlet;

    /**
     * keyPressed checks which of these is non-null, in the order game, menu, score, help, to
     * decide how a key acts.
     */
    Thread gameThread, menuThread, scoreThread, helpThread;
    /**
     * screenImage is what paint shows. frameBuffer holds the static layer of the current screen
     * (board, menu background and labels, or help background), which is copied into screenImage
     * each frame.
     */
    Image screenImage, frameBuffer;
    Graphics screenGraphics, bufferGraphics;

    Image[] blockImages;
    Image[] flashImages;
    Image[] pieceImages;
    Image boardImage;
    Image previewFrame;
    Image[] specialImages;
    Image gameOverImage;
    Image[] comboImages;
    Image[] digitImages;
    /**
     * menuBackground also backs the help and score screens. overlayImage is drawn over it on the
     * splash and the menu.
     */
    Image menuBackground, overlayImage;

    /** The board grid.
      * First <tt>hiddenRows</tt> are not visible. */
    byte[][] board = new byte[hiddenRows + visibleRows][boardCols];

    /** The current piece. */
    byte[] currentPiece = new byte[3];

    /** The next piece. */
    byte[] nextPiece = new byte[3];

    /** True if full repaint is required. */
    boolean needsRedraw = true;

    /** Blocks to be cleared.
      * Set during clearMatches. */
    boolean clearMarks[][] = new boolean[hiddenRows + visibleRows][boardCols];

    /** True if the game is over. */
    boolean gameOver;

    /** Current known pressed key. */
    int pendingKey;

    /** X-coordinate of the current piece in pixels.
      * The board column is pieceX / cellSize. */
    int pieceX;

    /** Y-coordinate of the current piece.
      * Value of Y = 13*i corresponds to row i in the board. */
    int pieceY;

    /** Pixels the piece still has to fall. */
    int fallDistance;

    /** Movement direction: -1 = left, 0 = none, 1 = right. */
    int moveDirection;

    /**
     * The timers count down in real milliseconds in runGame. clearTimer delays the next match
     * check after blocks fall, lockTimer delays the fall after a clear or a landing, and dropTimer
     * paces gravity using dropInterval. comboCount counts clearing passes in the current chain,
     * capped at 4, and piecesPlaced counts pieces toward the next level.
     */
    int level, score, dropTimer, dropInterval, lockTimer, clearTimer, comboCount, piecesPlaced;
    /**
     * Game particles use slot 0 as x, 1 as y, 2 as pieceImages index, 3 as wobble angle and 4 as
     * life. The menu uses slot 3 as falling speed and treats x == 0 as a free slot.
     */
    int[][] particles = new int[maxParticles][5];
    int particleCount;       
    /**
     * Starts above 300 so no sparkle shows until runGame places one. A sparkle is drawn while this
     * is under 300 ms, with a new image every 100 ms.
     */
    int flashTimer = 1000;
    int flashX, flashY;      
    /**
     * Set to comboCount - 1 when a chain ends. It raises the chance of a bomb in the next piece,
     * then spawnPiece resets it.
     */
    int lastCombo;
    int frameCount;                // used by the menu code too
    byte[] sineTable;

    /**
     * selectedIndex is the highlighted menu row. scrollOffset is the help text's scroll position
     * in pixels, from 0 to maxScroll.
     */
    int selectedIndex, scrollOffset;
    /**
     * menuDirty asks runMenu to rebuild its static layer. sideways is true while the piece lies
     * flat, and pieceX and pieceY then mark its left cell instead of its top cell.
     */
    boolean menuDirty, sideways;
    /**
     * pendingCommands is what setCommands last supplied. menuCommands is the set the menu loop has
     * actually drawn.
     */
    Command[] pendingCommands, menuCommands;
    Command selectedCommand;


    /**
     * bitMasks[n] keeps the low n bits, for code widths up to 12.
     */
    static final int bitMasks[] = { 
        0, 0x01, 0x03, 0x07, 0x0f, 0x1f, 
        0x3f, 0x7f, 0xff, 0x1ff, 0x3ff, 
        0x7ff, 0xfff
    };

    /**
     * LZW and bit-reader state shared by decodeGif and readBits. decodeGif sets the code values,
     * bitPos and blockRemaining before reading any code.
     */
    static int codeSize;
    static int clearCode;            // clear code
    static int endCode;             // ending code
    static int firstCode;                // first unused code
    static int maxCode;
    static int freeCode; // first unused entry
    static int blockRemaining;                 // remaining bytes in current block
    static int bitPos;                 // bits left in currentByte
    static byte[] blockBuffer = new byte[257];        // block buffer

    static byte[] pixelStack;  // stack for decoding
    static byte[] suffixTable;
    static short[] prefixTable;
    static int currentByte;
    static int codeValue;
    static int blockPos;

    public void reportProgress(int percentage) {
    }

    /**
     * Builds the screen buffer from resources 1 and 2, shows it at once, then asks the controller
     * for the menu.
     */
    public void loadSplash() {
        menuBackground = loadImage( 1 );
        overlayImage = loadImage( 2 );

        // The screen buffer takes the menu background's size, and loadAssets later sizes
        // frameBuffer to match.
        screenImage = Image.createImage( menuBackground.getWidth(), menuBackground.getHeight() );
        Graphics g = screenImage.getGraphics();
        g.drawImage( menuBackground, 0, 0, Graphics.LEFT | Graphics.TOP );
        g.drawImage( menuBackground, 0, 0, Graphics.LEFT | Graphics.TOP );
        g.drawImage( overlayImage, 0, 0, Graphics.LEFT | Graphics.TOP );

        // repaint followed by serviceRepaints forces the splash onto the display before the menu
        // takes over.
        repaint();
        serviceRepaints();
        try {
            Thread.sleep( 10 );
        } catch( Exception ignore ) {
        }

        midlet.showMenu();
    }

    /**
     * Redraws the static game layer into frameBuffer: board image, settled blocks, two level
     * digits and five score digits.
     */
    void drawBoard() {
        int i, j, v;
        drawImageAt( bufferGraphics, boardImage, 0, 0, 0 );
        bufferGraphics.setClip( 0, 0, X_SCREEN_SIZE, Y_SCREEN_SIZE );
        for( i = 0; i < visibleRows; i++ ) {
            for( j = 0; j < boardCols; j++ ) {
                // Only visible rows are drawn, so board row hiddenRows appears at boardTop.
                if( board[i + hiddenRows][j] > 0 )
                    drawBlock( bufferGraphics, board[i + hiddenRows][j],
                        boardLeft + j * cellSize, boardTop + i * cellSize );
            }
        }
        bufferGraphics.setClip( 0, 0, X_SCREEN_SIZE, Y_SCREEN_SIZE );
        // Two digits suffice because runGame caps level at 99.
        drawImageAt( bufferGraphics, digitImages[level / 10], 24, statusY, 0 );
        drawImageAt( bufferGraphics, digitImages[level % 10], 34, statusY, 0 );
        v = score;
        // Draws five digits from x 111 leftward in 10-pixel steps, least significant first. Score
        // 1234 shows as 01234, and digits above the fifth are not shown.
        for( i = 111, j = 71; i >= j; i -= 10, v /= 10 ) {
            drawImageAt( bufferGraphics, digitImages[v % 10], i, statusY, 0 );
        }
    }

    /**
     * Moves the preview piece into play, draws a new preview piece, and ends the game when the
     * spawn cell is taken.
     */
    void spawnPiece() {
        int i;
        for( i = 0; i < 3; i++ ) {
            currentPiece[i] = nextPiece[i];
        }
        // Rerolls until the three blocks are not all one kind.
        do {
            for( i = 0; i < 3; i++ ) {
                // The number of kinds offered, min(maxKind, 4 + level / 3), is 4 at levels 1 and 2
                // and 5 from level 3 on.
                nextPiece[i] = (byte) (1 + GameMidlet.randomInt( Math.min( maxKind, 4 + level / 3 ) ));
            }
        }
        while( nextPiece[0] == nextPiece[1] && nextPiece[0] == nextPiece[2] );
        // A larger lastCombo passes this test more often, putting a bomb in the middle of the next
        // piece.
        if( GameMidlet.randomInt( 6 ) < lastCombo ) {
            nextPiece[1] = bombKind;
        }
        // Row hiddenRows is the first visible row, and column 2 is the spawn column (26 = 2 * 13).
        if( board[hiddenRows][2] > 0 ) {
            // frameCount restarts so that the game-over image drops in from its first frame.
            gameOver = true;
            frameCount = 0;
        }
        // Column 2, with pieceY 0 placing the piece in hidden rows 0 to 2. A fallDistance of 39
        // slides it down three rows, and gravity starts at pieceY 39.
        pieceX = 26;
        pieceY = 0;
        fallDistance = 39;
        lastCombo = 0;
        sideways = false;
    }

    public void resetGame() {
        int i, j;
        pendingKey = -1;

        level = 1;
        score = 0;
        piecesPlaced = 0;

        // The game starts at 1500 ms per gravity step. Level-ups then use 1700 - 300 * level,
        // floored at 100.
        dropInterval = 1500;
        dropTimer = dropInterval;
        gameOver = false;
        needsRedraw = true;

        for( i = 0; i < hiddenRows + visibleRows; i++ )
            for( j = 0; j < boardCols; j++ )
                board[i][j] = 0;

        // The first call fills nextPiece. The second moves it into currentPiece and draws a fresh
        // preview piece.
        spawnPiece();
        spawnPiece();
    }


    /** Removes every block that lies in a horizontal, vertical or
      * diagonal line of three blocks of the same family, spawning
      * particles and adding to the score.
      * Returns true if any block was removed. */
    boolean clearMatches() {
        int currentTile;
        int i, j, k, t;
        /* Score for the next removed block; grows with each block of this pass. */
        int blockScore = 5;
        // blockScore starts at 5 and rises by 5 for each block removed in this pass.
        boolean result = false;
        // Clear the mark table
        for( i = hiddenRows; i < hiddenRows + visibleRows; i++ ) {
            for( j = 0; j < boardCols; j++ ) {
                clearMarks[i][j] = false;
            }
        }
        // Mark the current run up
        for( i = hiddenRows; i < hiddenRows + visibleRows; i++ ) {
            for( j = 0; j < boardCols; j++ ) {
                // Each nonempty cell is tested as the middle of a horizontal, a vertical and two
                // diagonal triples, so a longer run is marked through its overlapping triples.
                if( (currentTile = board[i][j]) == 0 ) {
                    // empty cell
                    continue;
                }
                // Horizontal case
                if( j > 0 && j < boardCols - 1 && 0 != (tileFlags[board[i][j - 1]] & tileFlags[currentTile] & tileFlags[board[i][j + 1]]) ) {
                    // The three tileFlags entries are ANDed together. Kinds 2, bomb, 2 give 2 & -1
                    // & 2 = 2, a match. Kinds 1, bomb, 2 give 0. An empty neighbour always gives
                    // 0.
                    clearMarks[i][j - 1] = clearMarks[i][j] = clearMarks[i][j + 1] = true;
                }
                // Vertical case
                if( i < hiddenRows + visibleRows - 1 && 0 != (tileFlags[board[i - 1][j]] & tileFlags[currentTile] & tileFlags[board[i + 1][j]]) ) {
                    // When i is hiddenRows, i - 1 is the last hidden row, so a block there can
                    // complete a vertical or diagonal line. Only visible cells are removed below.
                    clearMarks[i - 1][j] = clearMarks[i][j] = clearMarks[i + 1][j] = true;
                }
                // Diagonal case
                if( j > 0 && j < boardCols - 1 && i < hiddenRows + visibleRows - 1 && 0 != (tileFlags[board[i - 1][j - 1]] & tileFlags[currentTile]
                        & tileFlags[board[i + 1][j + 1]]) ) {
                    clearMarks[i - 1][j - 1] = clearMarks[i][j] = clearMarks[i + 1][j + 1] = true;
                }
                if( j > 0 && j < boardCols - 1 && i < hiddenRows + visibleRows - 1 && 0 != (tileFlags[board[i + 1][j - 1]] & tileFlags[currentTile]
                        & tileFlags[board[i - 1][j + 1]]) ) {
                    clearMarks[i + 1][j - 1] = clearMarks[i][j] = clearMarks[i - 1][j + 1] = true;
                }
            }
        }
        // Clear the marked blocks
        particleCount = 0;
        // particleCount restarts, so only this pass's burst animates.
        for( i = hiddenRows; i < hiddenRows + visibleRows; i++ ) {
            for( j = 0; j < boardCols; j++ ) {
                if( clearMarks[i][j] ) {
                    t = board[i][j];
                    for( k = 0; k < 3; k++ ) {
                        if( particleCount < maxParticles ) {
                            // Particles start at the cell's corner, 8 pixels up and left (cellSize
                            // * 2 / 3 is 8), plus randomInt(cellSize).
                            particles[particleCount][0] = boardLeft + j * cellSize + GameMidlet.randomInt( cellSize ) - cellSize * 2 / 3;
                            particles[particleCount][1] = boardTop + (i - hiddenRows) * cellSize + GameMidlet.randomInt( cellSize ) - cellSize * 2 / 3;
                            // A bomb has no particle image of its own, so a random kind is used
                            // for it.
                            particles[particleCount][2] = t == bombKind ? GameMidlet.randomInt( maxKind ) : t - 1;
                            particles[particleCount][3] = 64 + GameMidlet.randomInt( 128 ); // angle
                            particles[particleCount][4] = 0; // life
                            particleCount++;
                        }
                    }
                    // With comboCount 0, three blocks score 5 + 10 + 15 = 30. The same three in
                    // the second pass of a chain (comboCount 1) score 60. The multiplier reaches
                    // at most 5.
                    score += blockScore * (comboCount + 1);
                    blockScore += 5;
                    board[i][j] = 0;
                    result = true;
                }
            }
        }
        // A clear hides any sparkle, counts one more chain pass, and sets lockTimer so that the
        // particles fly for 1000 ms before dropColumns closes the gaps.
        if( result ) {
            flashTimer = 1000;
            comboCount = Math.min( comboCount + 1, 4 );
            lockTimer = 1000;
        }
        return result;
    }

    /** Shifts down all blocks that have lost their support. */
    void dropColumns() {
        int slot;
        int i, j;

        // Each column is compacted bottom-up over visible rows only. slot is the lowest row not
        // yet filled, and rows above the last moved block are emptied.
        for( j = 0; j < boardCols; j++ ) {
            slot = hiddenRows + visibleRows - 1;
            for( i = hiddenRows + visibleRows - 1; i >= hiddenRows; i-- ) {
                if( board[i][j] != 0 ) {
                    // Found an object
                    board[slot--][j] = board[i][j];
                }
            }
            while( slot >= hiddenRows ) {
                board[slot--][j] = 0;
            }
        }
        // Clearing particleCount ends the burst. clearTimer 500 makes runGame check for new
        // matches half a second later, which is how chains continue.
        particleCount = 0;
        clearTimer = 500;
    }

    /**
     * A bomb cycles through the three specialImages, one step every 4 frames. Other tiles must be
     * 1 to maxKind because of the tile - 1 index.
     */
    void drawBlock(Graphics g, int tile, int x, int y) {
        if( tile == bombKind ) {
            drawImageAt( g, specialImages[(frameCount >> 2) % 3], x, y, 0 );
        }
        else {
            drawImageAt( g, blockImages[tile - 1], x, y, 0 );
        }
    }

    /**
     * Each loop was started by one of the start methods, and the thread's identity decides which
     * loop it runs.
     */
    public void run() {
        if( Thread.currentThread() == gameThread ) {
            runGame();
        }
        else if( Thread.currentThread() == menuThread ) {
            runMenu();
        }
        else if( Thread.currentThread() == scoreThread ) {
            runScoreboard();
        }
        else if( Thread.currentThread() == helpThread ) {
            scrollHelp();
        }
    }


    /** Draws a string with a drop shadow.
      * The text slides in from the side, alternating direction every 16 pixels of y. */
    void drawShadowText(Graphics g, int color, String s, int x, int y, int anchor) {
        // The slide uses a table index of (frameCount - y / 2 + 10) * 8, clamped to 0 to 64. For y
        // = 40 the index is 0 until frameCount 10 and reaches 64 at frameCount 18, so lower lines
        // arrive later. Rows where y has bit 4 clear enter from the left, and the others from the
        // right.
        if( (y >> 4 & 1) == 0 ) {
            x += -174 + (sineTable[Math.max( 0, Math.min( 64, (frameCount - y / 2 + 10) * 8 ) )] * 176 >> 7);
        }
        else {
            x += 174 - (sineTable[Math.max( 0, Math.min( 64, (frameCount - y / 2 + 10) * 8 ) )] * 176 >> 7);
        }
        // Black first, offset by 2 pixels, so the colored text covers all but the shadow's
        // lower-right edge.
        g.setColor( 0 );
        g.drawString( s, x + 2, y + 2, anchor );
        g.setColor( color );
        g.drawString( s, x, y, anchor );
    }

    /**
     * Word-wraps the about text, then redraws it each frame with a scrollbar, scrolling 8 pixels
     * per frame while UP or DOWN is held.
     */
    void scrollHelp() {
        int maxWidth = 112;
        int viewHeight = 130;
        int margin = 2;
        Font font = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL );
        int lineHeight = font.getHeight() - 4;

        int i, c, pos, count;
        String s;

        // With frameCount at 1000, the slide index in drawShadowText is clamped to 64 at once, so
        // the help text does not slide in.
        frameCount = 1000;
        // Uses frameBuffer as the static layer, so loadAssets must have run.
        drawImageAt( bufferGraphics, menuBackground, 0, 0, 0 );

        // Backslashes in the text become line breaks.
        s = midlet.getText( 200 ) + midlet.appName + midlet.getAppProperty( "MIDlet-Version" );
        String title = midlet.getText( 2 );
        s = s.replace( '\\', '\n' );

        Vector lines = new Vector();
        scrollOffset = 0;
        pos = 0;

        // Word-wrap the text into lines no wider than maxWidth
        while( pos < s.length() ) {
            String d = s.substring( pos );
            String line;
            // A newline is used as the break only when the text before it fits. The newline itself
            // is skipped by advancing pos past it.
            if( (i = d.indexOf( '\n' )) != -1 && font.stringWidth( d.substring( 0, i ) ) <= maxWidth ) {
                c = i;
                line = d.substring( 0, c );
                c++;
            }
            else {
                // c trails i through successive spaces, so the line ends after the last space
                // whose prefix still fits in maxWidth. c starts at the first space, so the first
                // word is taken even when it is wider on its own.
                if( (i = d.indexOf( ' ' )) != -1 ) {
                    do {
                        c = i;
                        int next;
                        if( i < d.length() && (next = d.substring( i ).indexOf( ' ' )) != -1 )
                            i += next + 1;
                        else
                            i = d.length();
                    }
                    while( c < d.length() && font.stringWidth( d.substring( 0, i ) ) <= maxWidth );
                }
                else {
                    // Text without spaces is taken one character at a time until the prefix no
                    // longer fits or the text ends.
                    c = 0;
                    do {
                        c++;
                    }
                    while( c < d.length() && d.charAt( c - 1 ) == '\\'
                            || c < d.length() && font.stringWidth( d.substring( 0, c ) ) <= maxWidth );
                }
                line = d.substring( 0, c );
            }
            lines.addElement( line );
            pos += c;
        }

        // This is the content height, with one spare line, minus the visible height: the largest
        // scrollOffset.
        int maxScroll = (lines.size() + 1) * lineHeight - viewHeight;
        while( helpThread == Thread.currentThread() ) {
            // keyReleased clears pendingKey outside the game, so holding a key scrolls on every
            // frame until release.
            if( pendingKey == Canvas.UP ) {
                scrollOffset = Math.max( 0, scrollOffset - 8 );
            }
            else if( pendingKey == Canvas.DOWN ) {
                scrollOffset = Math.min( maxScroll, scrollOffset + 8 );
            }
            screenGraphics.drawImage( frameBuffer, 0, 0, Graphics.LEFT | Graphics.TOP );
            screenGraphics.setFont( font );
            drawShadowText( screenGraphics, highlightColor, title, 2, 2, Graphics.LEFT | Graphics.TOP );
            screenGraphics.setColor( highlightColor );
            screenGraphics.drawRect( getWidth() - 8, 20, 6, viewHeight );
            // The 20-pixel thumb moves over 110 pixels of the 130-pixel track. At scrollOffset ==
            // maxScroll its top sits at y 130, ending flush with the track at 150.
            screenGraphics.fillRect( getWidth() - 8, 20 + scrollOffset * (viewHeight - 20) / maxScroll, 6, 20 );
            screenGraphics.setClip( 2, 20, maxWidth, viewHeight );
            i = 20 - scrollOffset % lineHeight;
            for( count = scrollOffset / lineHeight; i < 20 + viewHeight && count < lines.size(); ++count,
                    i += lineHeight ) {
                drawShadowText( screenGraphics, 0xffffff, (String) lines.elementAt( count ), 2, i, Graphics.LEFT | Graphics.TOP );
            }
            screenGraphics.setClip( 0, 0, X_SCREEN_SIZE, Y_SCREEN_SIZE );
            repaint();
            serviceRepaints();
            ++frameCount;
            try {
                Thread.sleep( 5 );
            } catch( Exception ignore ) {
            }
        }

    }

    /**
     * Builds the score screen's strings once, then redraws them each frame with the slide-in
     * effect until the thread is replaced.
     */
    void runScoreboard() {
        int screenWidth = getWidth();
        int lineGap = 16;

        frameCount = 0;
        // There are five fixed lines (title, heading, last score, bonus, TOP) plus three per
        // entry, so 25 slots fit six entries.
        String[] lines = new String[25];
        int count = 0;
        lines[count++] = midlet.getText( 1 );
        lines[count++] = midlet.getText( 32 );
        lines[count++] = "" + midlet.lastScore;
        if( midlet.scoreCount != 0 ) {
            int bonus = midlet.bonus;
            if( bonus > 0 ) {
                lines[count++] = midlet.getText( 30 ) + " " + bonus;
            }
            lines[count++] = "TOP " + midlet.scoreCount;
            for( int i = 0; i < midlet.scoreCount; ++i ) {
                lines[count++] = "" + (i + 1);
                // Names longer than 12 characters are cut to 10 plus "..".
                if( midlet.names[i].length() > 12 ) {
                    lines[count++] = midlet.names[i].substring( 0, 10 ) + "..";
                }
                else {
                    lines[count++] = midlet.names[i];
                }
                lines[count++] = "" + midlet.scores[i];
            }
        }
        else {
            lines[count++] = midlet.getText( 29 );
        }

        // The drawing pass reads lines in build order under the same scoreCount and bonus tests,
        // so both passes must change together.
        while( scoreThread == Thread.currentThread() ) {
            drawImageAt( screenGraphics, menuBackground, 0, 0, 0 );
            int idx = 0;
            drawShadowText( screenGraphics, 0xffffff, lines[idx++], screenWidth / 2, 2, Graphics.TOP | Graphics.HCENTER );
            int y = 25;
            drawShadowText( screenGraphics, highlightColor, lines[idx++], screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER );
            y += lineGap;
            drawShadowText( screenGraphics, 0xffffff, lines[idx++], screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER );
            y += lineGap;
            if( midlet.scoreCount != 0 ) {
                if( midlet.bonus > 0 ) {
                    drawShadowText( screenGraphics, highlightColor, lines[idx++], screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER );
                    y += lineGap;
                }
                y += lineGap;
                drawShadowText( screenGraphics, 0xffffff, lines[idx++], screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER );
                y += lineGap;
                for( int i = 0; i < midlet.scoreCount; ++i ) {
                    // Rank is right-aligned at x 12, name left-aligned at 15, and score
                    // right-aligned at the right edge.
                    drawShadowText( screenGraphics, highlightColor, lines[idx++], 12, y, Graphics.RIGHT | Graphics.TOP );
                    drawShadowText( screenGraphics, 0xffffff, lines[idx++], 15, y, Graphics.LEFT | Graphics.TOP );
                    drawShadowText( screenGraphics, highlightColor, lines[idx++], screenWidth - 2, y, Graphics.RIGHT | Graphics.TOP );
                    y += lineGap;
                }
            }
            else {
                drawShadowText( screenGraphics, 0xffffff, lines[idx++], screenWidth / 2, y + lineGap, Graphics.TOP | Graphics.HCENTER );
            }
            repaint();
            serviceRepaints();
            ++frameCount;
            try {
                Thread.sleep( 5 );
            } catch( Exception ignore ) {
            }
        }
    }


    /**
     * Draws the command list with a wrapping selection, two wobbling blocks beside the chosen
     * label, and falling particles. Exceptions end the loop with a stack trace.
     */
    void runMenu() {
        int screenWidth = getWidth();
        int screenHeight = getHeight();
        try {
            menuDirty = true;
            Font font = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL );
            while( menuThread == Thread.currentThread() ) {
                int i;
                if( menuDirty ) {
                    menuDirty = false;
                    // Keeps the selection when the command set is swapped for one of equal size.
                    if( menuCommands == null || pendingCommands.length != menuCommands.length ) {
                        selectedIndex = 0;
                    }
                    menuCommands = pendingCommands;

                    drawImageAt( bufferGraphics, menuBackground, 0, 0, 0 );
                    drawImageAt( bufferGraphics, overlayImage, 0, 0, 0 );
                    bufferGraphics.setColor( 0 );
                    bufferGraphics.setFont( font );
                    // Dark outline behind each label
                    for( i = 0; i < menuCommands.length; ++i ) {
                        // Labels sit 17 pixels apart from y 69. These black copies at small
                        // offsets form an outline once the colored label is drawn over them each
                        // frame.
                        int y = 69 + i * 17;
                        bufferGraphics.drawString( menuCommands[i].getLabel(), screenWidth / 2 - 1, y - 1, Graphics.TOP | Graphics.HCENTER );
                        bufferGraphics.drawString( menuCommands[i].getLabel(), screenWidth / 2 + 1, y - 1, Graphics.TOP | Graphics.HCENTER );
                        bufferGraphics.drawString( menuCommands[i].getLabel(), screenWidth / 2 - 1, y, Graphics.TOP | Graphics.HCENTER );
                        bufferGraphics.drawString( menuCommands[i].getLabel(), screenWidth / 2, y + 1, Graphics.TOP | Graphics.HCENTER );
                        bufferGraphics.drawString( menuCommands[i].getLabel(), screenWidth / 2 + 2, y + 2, Graphics.TOP | Graphics.HCENTER );
                    }
                }
                // The selection wraps: with 3 commands, UP at index 0 gives (0 + 3 - 1) % 3 = 2.
                if( pendingKey == Canvas.UP ) {
                    selectedIndex = (selectedIndex + menuCommands.length - 1) % menuCommands.length;
                }
                else if( pendingKey == Canvas.DOWN ) {
                    selectedIndex = (selectedIndex + 1) % menuCommands.length;
                }
                selectedCommand = menuCommands[selectedIndex];
                // The key is consumed every frame, so each press moves the selection by one step.
                pendingKey = -1;
                screenGraphics.drawImage( frameBuffer, 0, 0, Graphics.LEFT | Graphics.TOP );
                screenGraphics.setFont( font );
                for( i = 0; i < menuCommands.length; ++i ) {
                    screenGraphics.setColor( i != selectedIndex ? highlightColor : 0xffffff );
                    screenGraphics.drawString( menuCommands[i].getLabel(), screenWidth / 2, 69 + i * 17, Graphics.TOP | Graphics.HCENTER );
                }

                // Draw selected menu item
                int dx = Font.getDefaultFont().stringWidth( selectedCommand.getLabel() );
                // The table index frameCount << 4 & 0xff repeats every 16 frames, which sets the
                // period of the blocks' sideways wobble.
                int x = (screenWidth - dx) / 2 - 32 - (sineTable[frameCount << 4 & 0xff] * 6 >> 7);
                int y = 69 + selectedIndex * 17;

                int x2 = (screenWidth + dx) / 2 + 14 + (sineTable[frameCount << 4 & 0xff] * 6 >> 7);
                drawImageAt( screenGraphics, blockImages[0], x, y, 0 );
                drawImageAt( screenGraphics, blockImages[0], x2, y, 0 );
                // On even frames a particle takes the first free slot. It is placed at the left
                // block on frames 0, 4, 8 and so on, and at the right block on frames 2, 6, 10 and
                // so on.
                if( (frameCount & 1) == 0 ) {
                    for( i = 0; i < maxParticles && particles[i][0] != 0; ++i )
                        ;
                    if( i < maxParticles ) {
                        particles[i][0] = (((frameCount >> 1 & 1) == 0) ? x : x2) + GameMidlet.randomInt( cellSize ) - cellSize * 2 / 3;
                        particles[i][1] = y + GameMidlet.randomInt( cellSize ) - cellSize * 2 / 3;
                        particles[i][2] = GameMidlet.randomInt( maxKind );
                        particles[i][3] = GameMidlet.randomInt( 3 );
                    }
                }
                for( i = 0; i < maxParticles; ++i ) {
                    if( particles[i][0] != 0 ) {
                        drawImageAt( screenGraphics, pieceImages[particles[i][2]], particles[i][0], particles[i][1], 0 );
                        // Slot 3 is the fall speed, and it grows by one each frame, so particles
                        // accelerate. A particle is freed once it passes the bottom edge.
                        if( (particles[i][1] += particles[i][3]) >= screenHeight ) {
                            particles[i][0] = 0;
                        }
                        ++particles[i][3];
                    }
                }
                repaint();
                serviceRepaints();
                ++frameCount;
                try {
                    Thread.sleep( 5 );
                } catch( Exception ignore ) {
                }
            }
        } catch( Exception e ) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the game: input, gravity, landing and match chains, driven by real elapsed time, then
     * draws the board layer, particles, sparkle, piece, preview, combo banner and game-over image.
     */
    void runGame() {
        long oldTime;
        int t1, j, cellX, cellY, v;
        try {
            // Starting 10 ms in the past gives the first frame a small nonzero delta.
            oldTime = System.currentTimeMillis() - 10;
            needsRedraw = true;
            while( gameThread == Thread.currentThread() ) {
                long delta = System.currentTimeMillis();
                delta -= oldTime;
                oldTime += delta;

                // Now and then put a sparkle on a random occupied cell
                if( (flashTimer += delta) > 300 && GameMidlet.randomInt( 5 ) == 0 ) {
                    // Once 300 ms have passed since the last sparkle, each frame has a 1-in-5
                    // check that places a sparkle near a random cell, but only if that cell is
                    // occupied.
                    cellX = GameMidlet.randomInt( boardCols );
                    cellY = GameMidlet.randomInt( visibleRows );
                    if( board[hiddenRows + cellY][cellX] != 0 ) {
                        flashX = boardLeft + cellX * cellSize + GameMidlet.randomInt( 8 ) - 4;
                        flashY = boardTop + cellY * cellSize + GameMidlet.randomInt( 8 ) - 4;
                        flashTimer = 0;
                    }
                }
                if( !gameOver ) {
                    // Only one stage advances per frame, in this order: pending match check,
                    // pending fall, then piece control. The piece is frozen while a chain
                    // resolves.
                    if( clearTimer > 0 ) {
                        if( (clearTimer -= delta) <= 0 ) {
                            if( clearMatches() ) {
                                needsRedraw = true;
                            }
                            else {
                                // The chain is over. A chain of three clearing passes leaves
                                // lastCombo at 2 for the next spawn.
                                lastCombo = comboCount - 1;
                                comboCount = 0;
                                if( piecesPlaced == 8 ) {
                                    piecesPlaced = 0;
                                    level = Math.min( level + 1, 99 );
                                    // Level 2 gives 1100 ms, level 5 gives 200, and from level 6
                                    // the floor of 100 ms applies.
                                    dropInterval = Math.max( 100, 1700 - level * 300 );
                                    needsRedraw = true;
                                }
                            }
                        }
                    }
                    else if( lockTimer > 0 ) {
                        // A landing sets lockTimer to 1, so the fall runs almost at once. After a
                        // clear it waits 1000 ms.
                        if( (lockTimer -= delta) <= 0 ) {
                            dropColumns();
                            needsRedraw = true;
                        }
                    }
                    else {
                        // Gravity starts once the whole piece is on the board
                        if( pieceY >= 3 * cellSize ) {
                            // Each time dropTimer runs out, another cell of fall is owed. Leftover
                            // negative time carries over into the next interval.
                            if( (dropTimer -= delta) < 0 ) {
                                dropTimer += dropInterval;
                                fallDistance += cellSize;
                            }
                        }
                        // Falling and sideways sliding never happen in the same frame. Fall owed
                        // during a slide waits.
                        if( moveDirection == 0 ) {
                            if( fallDistance > 0 ) {
                                // Falling at 7 pixels per frame can overshoot a cell by 1. For
                                // example, fallDistance 13 becomes 6 and then -1 after 14 pixels,
                                // and the snap below pulls the piece back to the cell.
                                fallDistance -= 7;
                                pieceY += 7;
                            }
                        }
                        else if( moveDirection < 0 ) {
                            pieceX -= 4;
                        }
                        else if( moveDirection > 0 ) {
                            pieceX += 4;
                        }
                        // The snap below only removes the remainder, so these cells stay correct
                        // after it.
                        cellX = pieceX / cellSize;
                        cellY = pieceY / cellSize;

                        // UP rotates the colors: [a, b, c] becomes [b, c, a].
                        if( pendingKey == Canvas.UP ) {
                            byte tb = currentPiece[0];
                            currentPiece[0] = currentPiece[1];
                            currentPiece[1] = currentPiece[2];
                            currentPiece[2] = tb;
                            pendingKey = -1;
                        }

                        // Near a cell boundary the piece snaps to the grid. Moving right from 26
                        // passes 30, 34 and 38, reaches 42, and snaps to 39.
                        if( pieceX % cellSize < 4 && pieceY % cellSize < 7 ) {
                            if( fallDistance < 0 ) {
                                fallDistance = 0;
                            }
                            pieceX -= (pieceX % cellSize);
                            pieceY -= (pieceY % cellSize);
                            // Moves, soft drops and turns are accepted only while aligned. A key
                            // pressed in between stays pending until the next aligned frame.
                            moveDirection = 0;
                            // A lying piece needs only the cell beside its end, in its own row.
                            if( pendingKey == Canvas.LEFT && cellX > 0 && board[cellY][cellX - 1] == 0 && (sideways || board[cellY + 1][cellX - 1] == 0 && board[cellY + 2][cellX - 1] == 0) ) {
                                moveDirection = -1;
                                pendingKey = -1;
                            }
                            else if( pendingKey == Canvas.RIGHT && (!sideways && cellX < boardCols - 1 || sideways && cellX < boardCols - 3) && board[cellY][cellX + (sideways ? 3 : 1)] == 0 && (sideways || board[cellY + 1][cellX + 1] == 0 && board[cellY + 2][cellX + 1] == 0) ) {
                                // Standing, the piece may go right while cellX is below 5 and all
                                // three cells to its right are free. Lying, its right end cellX +
                                // 2 must stay within column 5, and the cell past that end must be
                                // free.
                                moveDirection = 1;
                                pendingKey = -1;
                            }
                            else if( pendingKey == Canvas.DOWN ) {
                                // DOWN stays pending while held, so every aligned frame adds
                                // another cell of fall.
                                fallDistance += cellSize;
                            }
                            else if( pendingKey == Canvas.FIRE ) {
                                // Standing at column c, rows r to r + 2, the piece turns to lie
                                // across row r + 1, columns c - 1 to c + 1, pivoting on its middle
                                // block. The reverse branch pivots back the same way.
                                if( !sideways && cellX > 0 && cellX < boardCols - 1 && board[cellY + 1][cellX - 1] == 0 && board[cellY + 1][cellX] == 0 && board[cellY + 1][cellX + 1] == 0 ) {
                                    pieceX -= cellSize;
                                    pieceY += cellSize;
                                    sideways = true;
                                    cellX = pieceX / cellSize;
                                    cellY = pieceY / cellSize;
                                }
                                else if( sideways && cellY < hiddenRows + visibleRows - 1 && board[cellY - 1][cellX + 1] == 0 && board[cellY][cellX + 1] == 0 && board[cellY + 1][cellX + 1] == 0 ) {
                                    pieceX += cellSize;
                                    pieceY -= cellSize;
                                    sideways = false;
                                    cellX = pieceX / cellSize;
                                    cellY = pieceY / cellSize;
                                }
                                pendingKey = -1;
                            }
                        }
                        // Piece has landed: copy it into the board
                        if( !sideways && (cellY == hiddenRows + visibleRows - 3 || board[cellY + 3][cellX] != 0 ) || sideways && (cellY == hiddenRows + visibleRows - 1 || board[cellY + 1][cellX] != 0 || board[cellY + 1][cellX + 1] != 0 || board[cellY + 1][cellX + 2] != 0 ) ) {
                            // A standing piece lands when its bottom reaches the last row (cellY
                            // 11 covers rows 11 to 13) or the cell below it is filled. A lying
                            // piece lands on the last row or on any filled cell beneath its three
                            // blocks. Either way its blocks are copied into board, with
                            // currentPiece[0] on top or at the left.
                            if( !sideways ) {
                                for( j = 0; j < 3; ++j ) {
                                    board[cellY + j][cellX] = currentPiece[j];
                                }
                            }
                            else {
                                for( j = 0; j < 3; ++j ) {
                                    board[cellY][cellX + j] = currentPiece[j];
                                }
                            }
                            // lockTimer 1 starts the fall and match chain on the next frames.
                            piecesPlaced++;
                            lockTimer = 1;
                            spawnPiece();
                            needsRedraw = true;
                        }
                    }
                }

                if( needsRedraw ) {
                    drawBoard();
                    needsRedraw = false;
                }
                // The static board layer goes first, and the moving parts are drawn over it.
                screenGraphics.drawImage( frameBuffer, 0, 0, Graphics.LEFT | Graphics.TOP );

                // Particles fly towards (130, 208) on a wobbling path
                for( t1 = 0; t1 < particleCount; t1++ ) {
                    // Each particle moves from its start toward (130, 208) in proportion to life /
                    // 128, so life 64 puts it halfway. It also circles with radius v, where slot 3
                    // picks the angle index and angle + 64 gives the y component.
                    v = 5 + (sineTable[particles[t1][4] & 0xff] * 20 >> 7);
                    drawImageAt( screenGraphics,
                            pieceImages[particles[t1][2]],
                            particles[t1][0] + ((130 - particles[t1][0]) * particles[t1][4] >> 7) + (sineTable[particles[t1][3] & 0xff] * v >> 7),
                            particles[t1][1] + ((208 - particles[t1][1]) * particles[t1][4] >> 7) + (sineTable[64 + particles[t1][3] & 0xff] * v >> 7),
                            0 );
                    particles[t1][3] += 4;
                    particles[t1][4] += 7;
                }
                if( flashTimer < 300 ) {
                    // flashTimer / 100 selects sparkle images 0, 1 and 2 over 300 ms.
                    drawImageAt( screenGraphics, flashImages[flashTimer / 100], flashX, flashY, 0 );
                }
                // Clipping to the board hides the piece parts still in the hidden rows.
                screenGraphics.setClip( boardLeft, 0, boardCols * cellSize, boardTop + visibleRows * cellSize );
                if( !sideways ) {
                    for( t1 = 0; t1 < 3; ++t1 ) {
                        // Board row r is drawn at boardTop + 13 * (r - hiddenRows), matching
                        // drawBoard, so the piece lines up with settled blocks.
                        drawBlock( screenGraphics, currentPiece[t1], boardLeft + pieceX, boardTop + cellSize * (t1 - hiddenRows) + pieceY );
                    }
                }
                else {
                    for( t1 = 0; t1 < 3; ++t1 ) {
                        drawBlock( screenGraphics, currentPiece[t1], boardLeft + pieceX + t1 * cellSize, boardTop - cellSize * hiddenRows + pieceY );
                    }
                }
                // The window first scrolls the piece just spawned downward out of view, at twice
                // its fall speed. It then brings the new preview piece in from above.
                screenGraphics.setClip( previewX, previewY, cellSize, 3 * cellSize + 2 );
                if( pieceY < 19 ) {
                    for( t1 = 0; t1 < 3; ++t1 ) {
                        drawBlock( screenGraphics, currentPiece[t1], previewX, previewY + 2 + t1 * cellSize + pieceY * 2 );
                    }
                }
                else {
                    for( t1 = 0; t1 < 3; ++t1 ) {
                        // The offset is -max(0, 39 - pieceY) * 2: -40 at pieceY 19, which is just
                        // out of view, and 0 from pieceY 39, when the next piece rests in the
                        // frame.
                        drawBlock( screenGraphics, nextPiece[t1], previewX, previewY + 2 - Math.max( 0, 3 * cellSize - pieceY ) * 2 + t1 * cellSize );
                    }
                }
                drawImageAt( screenGraphics, previewFrame, previewX, previewY, 0 );
                screenGraphics.setClip( 0, 0, X_SCREEN_SIZE, Y_SCREEN_SIZE );

                // The banner appears from a chain of two passes (comboCount 2 shows
                // comboImages[0]) and blinks on for 4 of every 8 frames.
                if( comboCount > 1 && (frameCount & 7) < 4 ) {
                    drawImageAt( screenGraphics, comboImages[comboCount - 2], 39, 69, 0 );
                }
                if( gameOver ) {
                    // The table index min(frameCount * 8, 80) stops growing after 10 frames, so
                    // the image slides down once and then stays.
                    drawImageAt( screenGraphics, gameOverImage, 21, -70 + ((sineTable[Math.min( frameCount << 3, 80 )] * 140) >> 7), 0 );
                }

                repaint();
                serviceRepaints();
                ++frameCount;
                try {
                    Thread.sleep( 10 );
                } catch( Exception ignore ) {
                }
            }
            // The loop ends when the thread field changes. A FIRE press at game over nulls it, and
            // the game-over screen follows.
            if( gameOver ) {
                midlet.showGameOver();
            }
        } catch( Exception e ) {
            e.printStackTrace();
        }
    }

    /**
     * screenImage is the screen buffer. Every loop draws into it through screenGraphics and then
     * repaints, so paint only copies it.
     */
    public void paint(Graphics g) {
        // screenImage stays null until loadSplash runs, and nothing is drawn before then.
        if( screenImage != null ) {
            g.drawImage( screenImage, 0, 0, Graphics.LEFT | Graphics.TOP );
        }
    }
    
    public void keyPressed(int keyCode) {
        // Starts from the platform game action and lets the number keys 4, 6, 2 and 8, and key
        // code -21, override it.
        int action = getGameAction( keyCode );
        // Number keys and the soft key map to game actions
        if( keyCode == '4' ) {
            action = Canvas.LEFT;
        }
        if( keyCode == '6' ) {
            action = Canvas.RIGHT;
        }
        if( keyCode == '2' ) {
            action = Canvas.UP;
        }
        if( keyCode == '8' ) {
            action = Canvas.DOWN;
        }
        if( keyCode == -21 ) {
            action = Canvas.FIRE;
        }
        // Only these five actions are recorded. Other keys leave an earlier pending action in
        // place.
        if( action == Canvas.LEFT || action == Canvas.RIGHT || action == Canvas.DOWN || action == Canvas.UP || action == Canvas.FIRE ) {
            pendingKey = action;
        }
        // The screen is chosen by which thread field is set, checked in the order game, menu,
        // score, help. In the game, FIRE is acted on only once the game is over.
        if( gameThread != null ) {
            if( action == Canvas.FIRE && gameOver ) {
                stopThreads();
            }
            if( keyCode == -20 ) {
                midlet.showScreen( 1 );
            }
        }
        else if( menuThread != null ) {
            if( action == Canvas.FIRE ) {
                midlet.commandAction( selectedCommand, this );
            }
        }
        else if( scoreThread != null ) {
            if( action == Canvas.FIRE ) {
                midlet.showScreen( 1 );
            }
        }
        else if( helpThread != null ) {
            if( action == Canvas.FIRE ) {
                midlet.showScreen( 1 );
            }
        }
    }

    public void keyReleased(int keyCode) {
        // Outside the game any release clears the key; in game only a held DOWN is cleared.
        if( gameThread == null || pendingKey == Canvas.DOWN ) {
            // In the game, other actions stay pending until runGame consumes them, which lets a
            // LEFT pressed mid-slide take effect at the next aligned position.
            pendingKey = -1;
        }
    }
}
