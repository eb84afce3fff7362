/*
 * Sets up the game on first start: it reads the suite name and the saved high-score table, builds
 * the menu commands and the name box from res/texts.txt, then shows a new GameCanvas and loads its
 * splash. After that the canvas calls back into showScreen, showMenu and showGameOver, and menu
 * and OK commands arrive through commandAction. Each command stops the canvas' running loops
 * before starting the next one. A finished game's score, plus a bonus of 100 for each level above
 * the first, enters the in-memory table through the name box. The whole table is then written to
 * record 1 of the "scores" record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Starts the game: owns the one GameCanvas, its resources and texts, the menu commands and the
 * high-score table.
 */
public class GameMidlet extends MIDlet implements CommandListener {

    /**
     * Size of both table arrays; once the table is full, a new score can only replace the last
     * entry.
     */
    static final int maxScores = 6;

    /**
     * One generator shared by every randomInt call.
     */
    static Random random = new Random();

    String appName;
    /**
     * The whole of res/texts.txt with a newline added at each end, read on the first getText call
     * and kept for every later lookup.
     */
    String texts;
    GameCanvas canvas;
    /** New game, High scores, Help, Exit. */
    Command[] menu;
    /**
     * Shown in place of the canvas when a score makes the table; it takes at most 20 characters.
     */
    TextBox nameBox;
    /**
     * The only command on nameBox; commandAction tells it apart from the menu commands by
     * identity.
     */
    Command okCommand;

    /** The score of the last game, level bonus included, and that bonus. */
    int lastScore, bonus;
    /** The high-score table, best first. */
    int scoreCount;
    /**
     * Parallel to scores: names[i] entered scores[i], and only the first scoreCount entries are in
     * use.
     */
    String[] names = new String[maxScores];
    int[] scores = new int[maxScores];

    /** The whole resource with that name from the suite's JAR. */
    static byte[] readResource(String name) {
        try {
            InputStream in = GameMidlet.class.getResourceAsStream( name );
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Copies in 1024-byte chunks until read reports the end of the stream with -1; a read
            // of zero also ends the loop.
            byte[] buffer = new byte[1024];
            int n;
            while( (n = in.read( buffer )) > 0 ) {
                out.write( buffer, 0, n );
            }
            in.close();
            return out.toByteArray();
        } catch( Exception e ) {
            e.printStackTrace();
            // Any failure, a missing resource included, is printed and gives null.
            return null;
        }
    }

    static byte[] readResource(int id) {
        // Numbered resources sit under /res with the number as the whole file name, so id 7 reads
        // /res/7.
        return readResource( "/res/" + id );
    }

    static int randomInt(int n) {
        return random.nextInt( n );
    }

    /** Text number id from res/texts.txt, where each line is "id=text". */
    public String getText(int id) {
        if( texts == null ) {
            // The added newlines let every line, the first and the last included, be found as "\n"
            // + id + "=" and be ended by a newline.
            texts = "\n" + new String( readResource( "/res/texts.txt" ) ) + "\n";
        }
        // The search includes the newline before the id, so id 3 never matches a line starting
        // "13="; start then points just past that line's '='.
        int start = texts.indexOf( '=', texts.indexOf( "\n" + id + "=" ) ) + 1;
        // Ends at the line's newline and trims, so a trailing carriage return or spaces around the
        // text are dropped.
        return texts.substring( start, texts.indexOf( '\n', start ) ).trim();
    }

    protected void startApp() {
        // A resumed MIDlet keeps its canvas and its running loop.
        if( canvas != null ) {
            return;
        }
        appName = getAppProperty( "MIDlet-Name" ) + " v";
        loadScores();
        // Text ids 3, 1, 2 and 4 give New game, High scores, Help and Exit; commandAction and the
        // tests rely on this array order.
        menu = new Command[] {
            new Command( getText( 3 ), Command.SCREEN, 1 ),
            new Command( getText( 1 ), Command.SCREEN, 2 ),
            new Command( getText( 2 ), Command.SCREEN, 3 ),
            new Command( getText( 4 ), Command.EXIT, 4 )
        };
        nameBox = new TextBox( getText( 5 ), "", 20, TextField.ANY );
        okCommand = new Command( getText( 6 ), Command.OK, 1 );
        nameBox.addCommand( okCommand );
        nameBox.setCommandListener( this );
        canvas = new GameCanvas( this );
        Display.getDisplay( this ).setCurrent( canvas );
        canvas.loadSplash();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // canvas is still null if startApp never got as far as creating it, and then there are no
        // loops to stop.
        if( canvas != null ) {
            canvas.stopThreads();
        }
    }

    public void showMenu() {
        canvas.loadAssets();
        // The commands are set before startMenu, so the menu loop starts with all four entries in
        // place.
        canvas.setCommands( menu );
        canvas.startMenu();
    }

    /** Screen 1 is the menu, the only screen the canvas asks for. */
    public void showScreen(int screen) {
        // Every call stops the running loops first; a number other than 1 only stops them.
        canvas.stopThreads();
        if( screen == 1 ) {
            showMenu();
        }
    }

    public void commandAction(Command c, Displayable d) {
        // OK comes only from nameBox: it stores lastScore under the typed name, then returns to
        // the canvas showing the table.
        if( c == okCommand ) {
            addScore( nameBox.getString() );
            Display.getDisplay( this ).setCurrent( canvas );
            canvas.startScoreboard();
            return;
        }
        // Ends the current loop before a menu command starts its own, so the old loop does not run
        // alongside the new one.
        canvas.stopThreads();
        if( c == menu[0] ) {
            // Clears the last game's state before the game loop starts.
            canvas.resetGame();
            canvas.startGame();
        }
        else if( c == menu[1] ) {
            canvas.startScoreboard();
        }
        else if( c == menu[2] ) {
            canvas.startHelp();
        }
        else if( c == menu[3] ) {
            // The loops are stopped before the platform is told that the MIDlet has finished.
            destroyApp( true );
            notifyDestroyed();
        }
    }

    /**
     * Runs on the game thread once a finished game has ended. A score that makes the table asks
     * for the player's name first; the box keeps the last name entered.
     */
    public void showGameOver() {
        // Level 1 gives no bonus; for example, level 3 and 480 points give a bonus of 200 and a
        // lastScore of 680.
        bonus = (canvas.level - 1) * 100;
        lastScore = canvas.getScore() + bonus;
        // A table with a free slot takes any score; a full table takes only a score strictly above
        // the sixth, so a tie with the last entry goes straight to the scoreboard.
        if( scoreCount < maxScores || lastScore > scores[maxScores - 1] ) {
            Display.getDisplay( this ).setCurrent( nameBox );
        }
        else {
            canvas.startScoreboard();
        }
    }

    /** Puts lastScore in its place in the table, below equal scores, and saves the table. */
    void addScore(String name) {
        // Starts at the first free slot, which grows the table, or at the last slot when the table
        // is full, which drops that entry.
        int i = scoreCount < maxScores ? scoreCount++ : maxScores - 1;
        // Only strictly lower scores move down, so a newer score goes below older equal ones. With
        // 90, 60, 30 in the table and 60 entered, i starts at 3, 30 moves to slot 3, and the loop
        // stops at i = 2.
        for( ; i > 0 && scores[i - 1] < lastScore; i-- ) {
            scores[i] = scores[i - 1];
            names[i] = names[i - 1];
        }
        scores[i] = lastScore;
        names[i] = name;
        // The whole table is rewritten after every insertion.
        saveScores();
    }

    void loadScores() {
        try {
            // Passing true creates the store on the first run; a new store has no records, so the
            // table stays empty.
            RecordStore store = RecordStore.openRecordStore( "scores", true );
            if( store.getNumRecords() > 0 ) {
                // The table is the single record with id 1: an int count, then that many pairs of
                // a UTF name and an int score, in the order saveScores writes them.
                DataInputStream in = new DataInputStream( new ByteArrayInputStream( store.getRecord( 1 ) ) );
                scoreCount = in.readInt();
                for( int i = 0; i < scoreCount; i++ ) {
                    names[i] = in.readUTF();
                    scores[i] = in.readInt();
                }
            }
            store.closeRecordStore();
        } catch( Exception e ) {
            e.printStackTrace();
        }
    }

    void saveScores() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream( bytes );
            out.writeInt( scoreCount );
            for( int i = 0; i < scoreCount; i++ ) {
                out.writeUTF( names[i] );
                out.writeInt( scores[i] );
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore( "scores", true );
            // The first save adds the record, which gets id 1 in a new store; later saves
            // overwrite record 1.
            if( store.getNumRecords() == 0 ) {
                store.addRecord( data, 0, data.length );
            }
            else {
                store.setRecord( 1, data, 0, data.length );
            }
            store.closeRecordStore();
        } catch( Exception e ) {
            e.printStackTrace();
        }
    }
}
