import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.game.GameCanvas;

import org.junit.Before;
import org.junit.Test;

public class FunctionTest extends Phone {
    @Before
    public void onTheMap() throws Exception {
        toMap();
    }

    /** Menu 7, then a row of the functions menu. */
    static void function(int row) throws Exception {
        mode(7);
        keys("" + row);
        assertEquals(row, canvas.actionLock);
    }

    static void nameForm() throws Exception {
        function(6);
        game(GameCanvas.FIRE);
        awaitNameForm();
    }

    @Test
    public void playersNameIsSetByOkAndKeptByCancel() throws Exception {
        nameForm();
        assertEquals(canvas.defaultTitle, midlet.cityForm.nameField.getString());
        midlet.cityForm.nameField.setString("Mayor");
        command(midlet.cityForm.okCommand);
        assertEquals(canvas, display().getCurrent());
        assertEquals("Mayor", canvas.defaultTitle);
        assertEquals(1, canvas.frameCounter);
        nameForm();
        assertEquals("Mayor", midlet.cityForm.nameField.getString());
        midlet.cityForm.nameField.setString("Clerk");
        command(midlet.cityForm.cancelCommand);
        assertEquals("Mayor", canvas.defaultTitle);
        assertEquals(0, canvas.pauseCount);
    }

    @Test
    public void settingsCycleAndStayInTheirRange() throws Exception {
        function(3);
        int shown = canvas.gameMode;
        game(GameCanvas.RIGHT);
        assertEquals((shown + 1) % 4, canvas.gameMode);
        game(GameCanvas.LEFT);
        game(GameCanvas.LEFT);
        assertEquals((shown + 3) % 4, canvas.gameMode);
        keys("4");
        for (int i = 0; i <= canvas.pageSize; i++) game(GameCanvas.RIGHT);
        assertEquals(canvas.pageSize, canvas.progressValue);
        game(GameCanvas.LEFT);
        assertEquals(canvas.pageSize - 1, canvas.progressValue);
        keys("5");
        for (int i = 0; i <= canvas.scrollDelay; i++) game(GameCanvas.LEFT);
        assertEquals(0, canvas.scrollStep);
        game(GameCanvas.RIGHT);
        assertEquals(1, canvas.scrollStep);
        keys("0");
        assertEquals(-1, canvas.cursorMode);
    }

    @Test
    public void messagesQueueAndShowInTurn() throws Exception {
        function(5);
        while (canvas.scrollStep < canvas.scrollDelay) game(GameCanvas.RIGHT);
        keys("1");
        game(GameCanvas.FIRE);
        assertEquals(8, canvas.menuIndex);
        keys("2");
        game(GameCanvas.FIRE);
        assertEquals(8, canvas.menuIndex);
        assertEquals(1, canvas.messageCount);
        assertEquals(9, canvas.messageCodes[0]);
        until("the second message", new Check() { public boolean ok() { return canvas.menuIndex == 9; } });
        assertEquals(0, canvas.messageCount);
        assertTrue(canvas.messageTicks > 0);
    }

    @Test
    public void loadGivesBackWhatWasSaved() throws Exception {
        mode(3);
        if (canvas.actionLock == 1) keys("1");
        fireAt(40, 30);
        int station = canvas.tiles[40][30] >> 8;
        keys("0");
        mode(1);
        run(34, 31, 46, 31);
        run(47, 30, 50, 27);
        keys("0");
        canvas.stationKind[station] = 200;
        mode(4);
        keys("1");
        fireAt(36, 31);
        keys("35");
        keys("0");
        keys("0");
        moveTo(55, 50);
        nameForm();
        midlet.cityForm.nameField.setString("Mayor");
        command(midlet.cityForm.okCommand);

        int[][] tiles = new int[canvas.mapWidth][];
        for (int x = 0; x < tiles.length; x++) tiles[x] = canvas.tiles[x].clone();
        int[] cars = canvas.cellItems[0].clone(), stops = canvas.cellRefs[0].clone();
        int[] clock = {canvas.year, canvas.month, canvas.day, canvas.hour, canvas.minute};
        int[] view = {canvas.cursorCol, canvas.cursorRow, canvas.viewCol, canvas.viewRow};
        assertTrue(canvas.viewCol >= 128 && stops[0] == station);
        function(1);
        game(GameCanvas.FIRE);
        assertEquals(8, canvas.menuIndex);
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
        canvas.defaultTitle = "";

        function(2);
        game(GameCanvas.FIRE);
        for (int x = 0; x < tiles.length; x++) assertArrayEquals(tiles[x], canvas.tiles[x]);
        assertArrayEquals(cars, canvas.cellItems[0]);
        assertArrayEquals(stops, canvas.cellRefs[0]);
        assertArrayEquals(clock, new int[] {canvas.year, canvas.month, canvas.day, canvas.hour, canvas.minute});
        assertArrayEquals(view, new int[] {canvas.cursorCol, canvas.cursorRow, canvas.viewCol, canvas.viewRow});
        assertEquals("STATION" + (station + 1), canvas.stationNames[station]);
        assertEquals(200, canvas.stationKind[station]);
        assertEquals("Mayor", canvas.defaultTitle);
        assertEquals(9, canvas.menuIndex);
    }
}
