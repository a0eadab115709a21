/*
 * Tests trains in menu 4: placing from the grid of train slots, reversing and removing, the
 * timetable window (key 3) with its stop trace, the branch window (key 4), closing windows with 0,
 * and a train that runs, stops and carries passengers. world builds the stations and rail once per
 * JVM and records that in built, since the canvas outlives each test. pick moves the grid cursor
 * to a slot and places the train if it is off the map. Tests use different slots so one test's
 * train does not disturb another's.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import org.junit.Before;
import org.junit.Test;

public class TrainTest extends Phone {
    static final int RUNNER = 5, SWITCHER = 10, LOOPER = 15;
    static boolean built;
    /**
     * Slots read back from the station tiles and kept for the later tests.
     */
    static int stationA, stationB;

    /**
     * Stations A and B on a line along row 51, a line with a junction on row 56, a spare line on
     * row 46, and ten more stations on row 5.
     */
    @Before
    public void world() throws Exception {
        toMap();
        if (built) return;
        mode(3);
        fireAt(15, 50);
        fireAt(35, 50);
        stationA = canvas.tiles[15][50] >> 8;
        stationB = canvas.tiles[35][50] >> 8;
        moveTo(2, 5);
        // Each FIRE places a station, and key 6 makes a long step right.
        for (int i = 0; i < 10; i++) { game(GameCanvas.FIRE); keys("6"); }
        keys("0");
        mode(1);
        run(10, 51, 40, 51);
        run(10, 56, 40, 56);
        // A diagonal leaving the row 56 line at column 25 makes the junction the branch test
        // expects.
        run(25, 56, 28, 59);
        run(10, 46, 30, 46);
        keys("0");
        built = true;
    }

    /** Picks a train in the grid of menu 4 and places it at a cell if it is not on the map. */
    static void pick(int train, int col, int row) throws Exception {
        mode(4);
        while (canvas.menuRow != train / canvas.gridCols) game(GameCanvas.DOWN);
        while (canvas.menuCol != train % canvas.gridCols) game(GameCanvas.RIGHT);
        // A first car at column -1 marks a train that is off the map.
        if (canvas.trainX[train][0] < 0) {
            keys("1");
            fireAt(col, row);
        }
        // Car 1 is the middle car, which lands on the cell fired at.
        assertEquals(row, canvas.trainY[train][1]);
    }

    @Test
    public void placeReverseAndRemoveFromTheGrid() throws Exception {
        mode(4);
        // The grid cursor starts on slot 0.
        assertEquals(0, canvas.menuCol + canvas.menuRow * canvas.gridCols);
        game(GameCanvas.FIRE);
        assertEquals(1, canvas.actionLock);
        fireAt(20, 40);
        // A cell without rail refuses the train with message 10 and leaves it off the map.
        assertEquals(10, canvas.messageCode);
        assertEquals(-1, canvas.trainX[0][0]);
        // A rail tile with no rail bits refuses the train and leaves its slot off the map.
        canvas.tiles[20][42] = 2;
        fireAt(20, 42);
        assertEquals(1, canvas.actionLock);
        assertEquals(-1, canvas.trainX[0][0]);
        // Rail on row 46 takes the train: placing ends, and the three cars sit at columns 19 to 21
        // around the cursor.
        fireAt(20, 46);
        assertEquals(0, canvas.actionLock);
        assertArrayEquals(new int[] {19, 20, 21}, canvas.trainX[0]);

        keys("0");
        moveTo(5, 40);
        mode(4);
        assertEquals(canvas.trainX[0][1], canvas.cursorCol);
        // Reopening menu 4 puts the map cursor on the selected train's middle car.
        assertEquals(46, canvas.cursorRow);

        int[] cars = canvas.trainX[0].clone();
        keys("2");
        // Key 2 reverses the order of the cars.
        assertArrayEquals(new int[] {cars[2], cars[1], cars[0]}, canvas.trainX[0]);
        keys("1");
        // Key 1 on a train that is on the map removes it.
        assertEquals(-1, canvas.trainX[0][0]);
    }

    /** The timetable window's rows, read off the screen with the game loop held still. */
    static int[] dialog() throws Exception {
        Thread.sleep(300);
        // pauseState 2, set between two sleeps, holds the game loop still while the screen is
        // painted into an offscreen image.
        canvas.pauseState = 2;
        Thread.sleep(300);
        Image shot = Image.createImage(canvas.getWidth(), canvas.getHeight());
        canvas.paint(shot.getGraphics());
        canvas.pauseState = 0;
        int w = canvas.charWidth * 14 + canvas.digitWidth * 4;
        // The window is drawn at the left edge when viewSide is 2, otherwise flush right; its
        // pixels are read from the top of the screen.
        int x = canvas.viewSide == 2 ? 0 : canvas.screenWidth - w;
        int h = (canvas.lineHeight - 1) * 12;
        int[] rgb = new int[w * h];
        shot.getRGB(rgb, 0, w, x, 0, w, h);
        return rgb;
    }

    /**
     * The many keys, each sleeping about 250 ms, and the waits make this test long, so the timeout
     * is generous.
     */
    @Test(timeout = 120000)
    public void timetableStopsGapsStationsAndTimes() throws Exception {
        pick(RUNNER, 20, 51);
        keys("3");
        assertEquals(3, canvas.actionLock);
        keys("5");
        int[] stops = canvas.stopStations[RUNNER];
        int[] traced = stops.clone();
        Arrays.sort(traced);
        // The trace from key 5 must include stations A and B; the sorted copy is only for
        // binarySearch, and it is replaced at once by the trace order.
        assertTrue(Arrays.binarySearch(traced, stationA) >= 0 && Arrays.binarySearch(traced, stationB) >= 0);
        traced = stops.clone();

        game(GameCanvas.DOWN);
        game(GameCanvas.FIRE);
        assertEquals(1, canvas.menuMode);
        while (canvas.dialogChoice != 999) game(GameCanvas.UP);
        game(GameCanvas.FIRE);
        // Choice 999 clears a stop to -1.
        assertEquals(-1, stops[0]);
        keys("6");
        // Key 6 then moves the later stops up one place, so stops 0 to 2 are trace stops 1 to 3.
        assertArrayEquals(Arrays.copyOfRange(traced, 1, 4), Arrays.copyOf(stops, 3));

        // Stop 2 becomes the station in slot 10, which the window names while it is chosen.
        game(GameCanvas.DOWN);
        game(GameCanvas.FIRE);
        while (canvas.dialogChoice != 999) game(GameCanvas.UP);
        int[] none = dialog();
        while (canvas.dialogChoice != 10) game(GameCanvas.DOWN);
        // The window looks different with choice 10 selected than with 999, which checks that it
        // names the chosen station.
        assertFalse(Arrays.equals(none, dialog()));
        game(GameCanvas.FIRE);
        assertEquals(10, stops[1]);

        // Stop 1 waits 5 minutes; the train leaves at 1 o'clock by default.
        game(GameCanvas.UP);
        game(GameCanvas.RIGHT);
        game(GameCanvas.RIGHT);
        game(GameCanvas.FIRE);
        // RIGHT twice moves to the time column, where FIRE opens menuMode 3.
        assertEquals(3, canvas.menuMode);
        game(GameCanvas.DOWN);
        game(GameCanvas.FIRE);
        assertEquals(30, canvas.stopTimes[RUNNER][0]);
        game(GameCanvas.UP);
        game(GameCanvas.FIRE);
        game(GameCanvas.UP);
        game(GameCanvas.RIGHT);
        game(GameCanvas.FIRE);
        // A second setting in the same window changes the default departure time to 1.
        assertEquals(1, canvas.defaultStopTime[RUNNER]);

        keys("0");
        assertEquals(0, canvas.actionLock);

        // A spur into a closed loop with no station: the trace ends with no stops.
        keys("0");
        mode(1);
        int[] loop = {44, 20, 48, 20, 51, 23, 51, 27, 48, 30, 44, 30, 41, 27, 41, 23, 44, 20};
        // Lays the eight sides of a closed loop, each run starting at the point where the last one
        // ended.
        for (int i = 0; i + 3 < loop.length; i += 2) run(loop[i], loop[i + 1], loop[i + 2], loop[i + 3]);
        run(46, 30, 43, 33);
        keys("0");
        pick(LOOPER, 44, 32);
        // The train is placed on the spur, at 44,32 between 46,30 and 43,33, then the timetable is
        // opened and traced.
        keys("35");
        int[] noStops = new int[canvas.routeLength];
        Arrays.fill(noStops, -1);
        // No station is found, so every stop up to routeLength stays -1.
        assertArrayEquals(noStops, canvas.stopStations[LOOPER]);
        keys("0");
    }

    @Test
    public void branchesAreFoundSwitchedAndCleared() throws Exception {
        pick(SWITCHER, 20, 56);
        keys("4");
        assertEquals(4, canvas.actionLock);
        game(GameCanvas.FIRE);
        assertEquals(1, canvas.menuMode);
        game(GameCanvas.DOWN);
        int[] x = canvas.branchX[SWITCHER], y = canvas.branchY[SWITCHER], d = canvas.branchDir[SWITCHER];
        assertEquals(25, x[0]);
        assertEquals(56, y[0]);
        // The first branch found is the junction at 25,56, with direction 7.
        assertEquals(7, d[0]);
        // Moving onto a branch in the list also moves the map cursor to it.
        assertEquals(25, canvas.cursorCol);
        game(GameCanvas.FIRE);
        assertEquals(0, canvas.menuMode);
        game(GameCanvas.RIGHT);
        game(GameCanvas.FIRE);
        // RIGHT then FIRE switches the branch to direction 6.
        assertEquals(6, d[0]);
        keys("9");
        // Key 9 clears the branch, marking it with x -1.
        assertEquals(-1, x[0]);
        keys("0");
        assertEquals(0, canvas.actionLock);
    }

    @Test
    public void zeroClosesAWindowOnTheTrainItOpenedFrom() throws Exception {
        pick(RUNNER, 20, 51);
        for (String window : new String[] {"3", "4"}) {
            keys(window);
            // Moving down past the last grid row must not change the train that 0 returns to.
            for (int i = 0; i < canvas.gridRows + 2; i++) game(GameCanvas.DOWN);
            keys("0");
            assertEquals(0, canvas.actionLock);
            // Closing the window leaves the grid cursor on the train it was opened from.
            assertEquals(RUNNER, canvas.menuCol + canvas.menuRow * canvas.gridCols);
        }
        Thread.sleep(300);
        // After the loop has had time to run, the canvas is still the screen shown.
        assertEquals(canvas, display().getCurrent());
    }

    @Test
    public void trainsRunStopAndCarryPassengers() throws Exception {
        // A grown residential block beside station B.
        for (int r = 0; r < 4; r++)
            for (int c = 0; c < 4; c++)
                canvas.tiles[33 + c][44 + r] = 7 | 0x30 | Math.max(r, c) << 6 | 0xC00 | 0xF000;
        pick(RUNNER, 20, 51);
        // Leaving the menu starts the train.
        keys("0");
        assertEquals(0, canvas.cursorMode);
        final int start = canvas.trainX[RUNNER][1];
        until("the train to move", new Check() { public boolean ok() { return canvas.trainX[RUNNER][1] != start; } });
        until("a stop at a station", new Check() { public boolean ok() { return canvas.trainRunState[RUNNER] != 0; } });
        int col = canvas.trainX[RUNNER][1];
        // A nonzero trainRunState marks a stop, and the middle car is then at a station column, 15
        // or 35.
        assertTrue(col == 15 || col == 35);
        Thread.sleep(300);
        // The train is still at the station 300 ms later.
        assertEquals(col, canvas.trainX[RUNNER][1]);
        until("passengers to alight at A", new Check() { public boolean ok() { return canvas.stationUsers[stationA] > 0; } });
    }
}
