import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Quit ends the MIDlet, so it runs alone in its own JVM. */
public class QuitTest extends Phone {
    @Test
    public void quitReleasesTheCanvasAndEndsTheMidlet() throws Exception {
        newGame();
        command("Quit");
        assertFalse(canvas.running);
        assertNull(canvas.tileImages);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
