import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.game.GameCanvas;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the cities MIDlet in MicroEmulator's Headless, once per JVM, and plays it through the
 * emulator's display: key presses and releases, and the soft-key commands of the screen shown.
 */
abstract class Phone {
    static cities midlet;
    static CityCanvas canvas;

    static void start() throws Exception {
        if (midlet != null) return;
        Thread host = new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "cities"});
            }
        });
        host.setDaemon(true);
        host.start();
        for (int i = 0; i < 200 && (midlet = (cities) MIDletBridge.getCurrentMIDlet()) == null; i++)
            Thread.sleep(50);
        canvas = midlet.mainScreen;
        until("the title screen", new Check() { public boolean ok() { return canvas.loadedImageCount > 0; } });
    }

    /** Starts a new game from the title screen. */
    static void newGame() throws Exception {
        start();
        if (canvas.screenMode == 0) game(GameCanvas.FIRE);
    }

    /** A new game, or the one running, back on the map with no menu open. */
    static void toMap() throws Exception {
        newGame();
        while (canvas.cursorMode != 0) command("Menu");
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** One key press and release on the canvas; handleInput drops a key within 200 ms of the last one. */
    static void key(int code) throws Exception {
        Thread.sleep(230);
        canvas.keyPressed(code);
        canvas.keyReleased(code);
        Thread.sleep(20);
    }

    static void game(int action) throws Exception {
        key(canvas.getKeyCode(action));
    }

    static void keys(String digits) throws Exception {
        for (int i = 0; i < digits.length(); i++) key(GameCanvas.KEY_NUM0 + digits.charAt(i) - '0');
    }

    /** Walks the cursor to a cell with the arrows, and digits 4 and 6, 2 and 8 for long steps. */
    static void moveTo(int col, int row) throws Exception {
        while (canvas.cursorCol != col) {
            int dx = col - canvas.cursorCol;
            if (Math.abs(dx) >= canvas.cursorStep && canvas.cursorStep > 0) keys(dx > 0 ? "6" : "4");
            else game(dx > 0 ? GameCanvas.RIGHT : GameCanvas.LEFT);
        }
        while (canvas.cursorRow != row) {
            int dy = row - canvas.cursorRow;
            if (Math.abs(dy) >= canvas.cursorStep && canvas.cursorStep > 0) keys(dy > 0 ? "8" : "2");
            else game(dy > 0 ? GameCanvas.DOWN : GameCanvas.UP);
        }
    }

    static void fireAt(int col, int row) throws Exception {
        moveTo(col, row);
        game(GameCanvas.FIRE);
    }

    /** FIRE at the anchor, then FIRE at the other end. */
    static void run(int col, int row, int toCol, int toRow) throws Exception {
        fireAt(col, row);
        fireAt(toCol, toRow);
    }

    /** Presses the soft key that carries the command of this label on the screen shown. */
    static void command(String label) throws Exception {
        Displayable shown = display().getCurrent();
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        Vector commands = (Vector) m.invoke(shown);
        for (int i = 0; i < commands.size(); i++) {
            Command c = (Command) commands.elementAt(i);
            if (c.getLabel().equals(label)) {
                display().commandAction(c, shown);
                Thread.sleep(50);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + shown);
    }

    /** Presses the soft key of this command on the screen shown. */
    static void command(Command c) throws Exception {
        display().commandAction(c, display().getCurrent());
        Thread.sleep(50);
    }

    /** Opens the main menu and enters the mode of that digit. */
    static void mode(int digit) throws Exception {
        if (canvas.cursorMode != -1) command("Menu");
        keys("" + digit);
    }

    /** Waits for the game loop to show the name form. */
    static void awaitNameForm() throws Exception {
        until("the name form", new Check() { public boolean ok() { return display().getCurrent() == midlet.cityForm; } });
    }

    interface Check { boolean ok(); }

    static void until(String what, Check check) throws Exception {
        for (int i = 0; i < 600; i++) {
            if (check.ok()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }
}
