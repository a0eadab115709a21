/*
 * Drives the functions menu (menu 7) of the running game through Phone's key and command helpers
 * and checks its rows: the player name form, the display, cursor and message settings, the message
 * queue, and a save followed by a load. function opens a row and checks that actionLock equals the
 * row number. nameForm builds on it and waits for the form, because the game loop shows it later.
 * The static canvas is shared by all tests in the JVM, so each test begins with toMap and leaves
 * its menus with 0.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.game.GameCanvas;

import org.junit.Before;
import org.junit.Test;

public class FunctionTest extends Phone {
    @Before
    public void onTheMap() throws Exception {
        // Either starts a new game or brings the game left by an earlier test back to the map,
        // since canvas state carries over between tests.
        toMap();
    }

    /** Menu 7, then a row of the functions menu. */
    static void function(int row) throws Exception {
        mode(7);
        keys("" + row);
        // The row digit becomes actionLock, which is how the tests tell which row of the menu is
        // active.
        assertEquals(row, canvas.actionLock);
    }

    static void nameForm() throws Exception {
        function(6);
        game(GameCanvas.FIRE);
        // The form is shown by the game loop, not by the key press, so this polls until the
        // display switches to it.
        awaitNameForm();
    }

    @Test
    public void playersNameIsSetByOkAndKeptByCancel() throws Exception {
        nameForm();
        // The form opens pre-filled with the current player name.
        assertEquals(canvas.playerName, midlet.cityForm.nameField.getString());
        midlet.cityForm.nameField.setString("Mayor");
        command(midlet.cityForm.okCommand);
        assertEquals(canvas, display().getCurrent());
        assertEquals("Mayor", canvas.playerName);
        assertEquals(1, canvas.playerNameSet);
        nameForm();
        assertEquals("Mayor", midlet.cityForm.nameField.getString());
        midlet.cityForm.nameField.setString("Clerk");
        // Cancel keeps the name from the earlier OK and sets pauseState back to 0.
        command(midlet.cityForm.cancelCommand);
        assertEquals("Mayor", canvas.playerName);
        assertEquals(0, canvas.pauseState);
    }

    @Test
    public void settingsCycleAndStayInTheirRange() throws Exception {
        function(3);
        int shown = canvas.infoDisplay;
        game(GameCanvas.RIGHT);
        // infoDisplay wraps over 4 values: from 3, RIGHT gives 0, and two LEFTs then give (3 + 3)
        // % 4 = 2.
        assertEquals((shown + 1) % 4, canvas.infoDisplay);
        game(GameCanvas.LEFT);
        game(GameCanvas.LEFT);
        assertEquals((shown + 3) % 4, canvas.infoDisplay);
        keys("4");
        // One press more than maxCursorStep reaches the top from any start, so cursorStep stops at
        // maxCursorStep rather than wrapping.
        for (int i = 0; i <= canvas.maxCursorStep; i++) game(GameCanvas.RIGHT);
        assertEquals(canvas.maxCursorStep, canvas.cursorStep);
        game(GameCanvas.LEFT);
        assertEquals(canvas.maxCursorStep - 1, canvas.cursorStep);
        keys("5");
        // messageSpeed stops at 0 on the way down.
        for (int i = 0; i <= canvas.maxMessageSpeed; i++) game(GameCanvas.LEFT);
        assertEquals(0, canvas.messageSpeed);
        game(GameCanvas.RIGHT);
        assertEquals(1, canvas.messageSpeed);
        keys("0");
        // 0 leaves the functions menu for the main menu, whose cursorMode is -1.
        assertEquals(-1, canvas.cursorMode);
    }

    @Test
    public void messagesQueueAndShowInTurn() throws Exception {
        function(5);
        while (canvas.messageSpeed < canvas.maxMessageSpeed) game(GameCanvas.RIGHT);
        keys("1");
        game(GameCanvas.FIRE);
        // Row 1 fires message 8.
        assertEquals(8, canvas.messageCode);
        keys("2");
        game(GameCanvas.FIRE);
        assertEquals(8, canvas.messageCode);
        // A second message fired while 8 is showing goes into the queue as code 9, not onto the
        // screen.
        assertEquals(1, canvas.messageCount);
        assertEquals(9, canvas.messageCodes[0]);
        // The game loop shows the queued message later, which empties the queue and starts
        // messageTicks.
        until("the second message", new Check() { public boolean ok() { return canvas.messageCode == 9; } });
        assertEquals(0, canvas.messageCount);
        assertTrue(canvas.messageTicks > 0);
    }

    @Test
    public void loadGivesBackWhatWasSaved() throws Exception {
        mode(3);
        // A station window left open by an earlier test has actionLock 1, and key 1 goes back to
        // placing.
        if (canvas.actionLock == 1) keys("1");
        fireAt(40, 30);
        int station = canvas.tiles[40][30] >> 8;
        keys("0");
        mode(1);
        run(34, 31, 46, 31);
        run(47, 30, 50, 27);
        keys("0");
        canvas.stationUsers[station] = 200;
        mode(4);
        keys("1");
        fireAt(36, 31);
        // Key 3 then key 5 open the timetable and trace the stops, so stops[0] is the station just
        // built.
        keys("35");
        keys("0");
        keys("0");
        // Moving far right scrolls the view, which is checked below through viewX >= 128.
        moveTo(55, 50);
        nameForm();
        midlet.cityForm.nameField.setString("Mayor");
        command(midlet.cityForm.okCommand);

        int[][] tiles = new int[canvas.mapWidth][];
        // Each column is copied because canvas.tiles is an array of columns, and the later edits
        // would otherwise show in the snapshot.
        for (int x = 0; x < tiles.length; x++) tiles[x] = canvas.tiles[x].clone();
        int[] cars = canvas.trainX[0].clone(), stops = canvas.stopStations[0].clone();
        int[] clock = {canvas.year, canvas.month, canvas.day, canvas.hour, canvas.minute};
        int[] view = {canvas.cursorCol, canvas.cursorRow, canvas.viewX, canvas.viewY};
        assertTrue(canvas.viewX >= 128 && stops[0] == station);
        function(1);
        game(GameCanvas.FIRE);
        // Row 1 saves the game, and message 8 confirms it.
        assertEquals(8, canvas.messageCode);
        keys("0");

        command("Menu");
        mode(1);
        run(34, 35, 46, 35);
        keys("0");
        moveTo(3, 3);
        mode(3);
        keys("2");
        awaitNameForm();
        midlet.cityForm.nameField.setString("Ueno");
        command(midlet.cityForm.okCommand);
        keys("0");
        // After the save: new track on row 35, a moved cursor, a station renamed "Ueno" and an
        // empty player name, all of which the load must undo.
        canvas.playerName = "";

        function(2);
        game(GameCanvas.FIRE);
        // Row 2 loads, and every snapshot taken right after the save must match again.
        for (int x = 0; x < tiles.length; x++) assertArrayEquals(tiles[x], canvas.tiles[x]);
        assertArrayEquals(cars, canvas.trainX[0]);
        assertArrayEquals(stops, canvas.stopStations[0]);
        assertArrayEquals(clock, new int[] {canvas.year, canvas.month, canvas.day, canvas.hour, canvas.minute});
        assertArrayEquals(view, new int[] {canvas.cursorCol, canvas.cursorRow, canvas.viewX, canvas.viewY});
        // The station's name is its default one again, not the "Ueno" given after the save.
        assertEquals("STATION" + (station + 1), canvas.stationNames[station]);
        assertEquals(200, canvas.stationUsers[station]);
        assertEquals("Mayor", canvas.playerName);
        assertEquals(9, canvas.messageCode);
    }
}
