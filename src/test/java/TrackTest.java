/*
 * Tests cursor moves with the view that follows them, mode choice in the main menu, and rail
 * laying (menu 1) and removal (menu 2). A rail tile keeps its kind in the low 4 bits and its
 * joints in bits 8 to 15; VERTICAL and HORIZONTAL are the joint values of straight rail. Each test
 * starts on the map with no menu open.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.game.GameCanvas;

import org.junit.Before;
import org.junit.Test;

public class TrackTest extends Phone {
    static final int VERTICAL = 0x1100, HORIZONTAL = 0x4400;

    @Before
    public void onTheMap() throws Exception {
        toMap();
    }

    /**
     * Masks off everything but bits 8 to 15.
     */
    static int joints(int col, int row) {
        return canvas.tiles[col][row] & 0xFF00;
    }

    @Test
    public void cursorMovesAndTheViewFollows() throws Exception {
        moveTo(0, 0);
        game(GameCanvas.RIGHT);
        game(GameCanvas.DOWN);
        assertEquals(1, canvas.cursorCol);
        assertEquals(1, canvas.cursorRow);
        keys("3");
        // Key 3 moves a long step up-right; from row 1 the row stops at 0.
        assertEquals(1 + canvas.cursorStep, canvas.cursorCol);
        assertEquals(0, canvas.cursorRow);
        for (int i = 0; i < 20; i++) keys("9");
        assertEquals(canvas.mapWidth - 1, canvas.cursorCol);
        assertEquals(canvas.mapHeight - 1, canvas.cursorRow);
        // Twenty diagonal long steps reach the bottom-right cell, where viewX is at its largest:
        // map width in pixels minus screen width.
        assertEquals(canvas.mapWidth * canvas.cellWidth - canvas.screenWidth, canvas.viewX);
        for (int i = 0; i < 5; i++) keys("4");
        int left = canvas.cursorCol - canvas.scrollMargin;
        // Moving back left keeps the cursor at least scrollMargin cells inside the view's left
        // edge.
        assertTrue(left * canvas.cellWidth >= canvas.viewX);
        keys("77777");
        assertTrue((canvas.cursorCol - canvas.scrollMargin) * canvas.cellWidth >= canvas.viewX);
        assertTrue((canvas.cursorRow - canvas.scrollMargin) * canvas.cellHeight >= canvas.viewY);
    }

    @Test
    public void menuPicksModesAndZeroReturns() throws Exception {
        command("Menu");
        game(GameCanvas.DOWN);
        game(GameCanvas.DOWN);
        game(GameCanvas.UP);
        game(GameCanvas.FIRE);
        // The menu's arrows move between entries, and FIRE enters the mode it stops on, here 2.
        assertEquals(2, canvas.cursorMode);
        keys("0");
        assertEquals(0, canvas.cursorMode);
        mode(6);
        keys("0");
        assertEquals(0, canvas.cursorMode);
        command("Menu");
        keys("0");
        // Digit 0 returns to the map from a mode and from the open menu alike.
        assertEquals(0, canvas.cursorMode);
    }

    @Test
    public void layTrackBendsIntoRailAlreadyThere() throws Exception {
        mode(1);
        run(10, 10, 14, 10);
        for (int col = 10; col < 14; col++) assertEquals(2, canvas.tiles[col][10] & 0xF);
        assertEquals(HORIZONTAL, joints(12, 10));
        run(15, 11, 17, 13);
        // A diagonal run starting beside the end of the straight rail bends that end's joints from
        // HORIZONTAL to 0x2400.
        assertEquals(0x2400, joints(14, 10));
        assertEquals(0x2200, joints(16, 12));
        int before = canvas.tiles[21][20];
        run(20, 20, 22, 21);
        // A run that is neither straight nor diagonal lays nothing.
        assertEquals(before, canvas.tiles[21][20]);
    }

    @Test
    public void removingASlashRunStraightensTheRailBeyondEachEnd() throws Exception {
        mode(1);
        run(29, 35, 29, 38);
        run(34, 27, 34, 30);
        run(30, 34, 33, 31);
        // Each end of the diagonal link takes new joints where it meets a vertical run.
        assertEquals(0x9000, joints(29, 35));
        assertEquals(0x0900, joints(34, 30));
        keys("0");
        mode(2);
        run(30, 34, 33, 31);
        for (int i = 0; i < 4; i++) assertEquals(1, canvas.tiles[30 + i][34 - i] & 0xF);
        // Removing the diagonal turns its tiles back to kind 1 and restores VERTICAL at both ends.
        assertEquals(VERTICAL, joints(29, 35));
        assertEquals(VERTICAL, joints(34, 30));
    }
}
