/*
 * Checks a first run: start waits for every tile image to load on the title screen (screenMode 0),
 * FIRE starts day 1 of year 1 in screenMode 2, the clock then runs, and Menu switches cursorMode
 * between -1 and 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.game.GameCanvas;

import org.junit.Test;

public class StartTest extends Phone {
    @Test
    public void titleThenNewGameThenMenu() throws Exception {
        start();
        assertEquals(0, canvas.screenMode);
        assertEquals(canvas.tileImageCount, canvas.loadedImageCount);

        game(GameCanvas.FIRE);
        assertEquals(2, canvas.screenMode);
        assertTrue(canvas.year == 1 && canvas.month == 1 && canvas.day == 1 && canvas.hour == 0);
        until("the clock to run", new Check() { public boolean ok() { return canvas.minute > 0; } });

        command("Menu");
        assertEquals(-1, canvas.cursorMode);
        command("Menu");
        assertEquals(0, canvas.cursorMode);
    }
}
