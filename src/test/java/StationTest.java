/*
 * Tests station placing (menu 3) and the station window. The before method reaches placing mode,
 * pressing 1 when a window from an earlier test is still open. The first test places, refuses,
 * places in a second orientation, removes, and refuses with every slot in use. The second fills
 * slots up to 20, then selects and renames through the name form.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import javax.microedition.lcdui.game.GameCanvas;

import org.junit.Before;
import org.junit.Test;

public class StationTest extends Phone {
    @Before
    public void placing() throws Exception {
        toMap();
        mode(3);
        if (canvas.actionLock == 1) keys("1");
        assertEquals(0, canvas.actionLock);
    }

    @Test
    public void placeRefuseAndRemove() throws Exception {
        fireAt(10, 20);
        // Bits from 8 up of a station tile hold its slot index.
        int slot = canvas.tiles[10][20] >> 8;
        // The low nibble 4 marks the station, and bits 4 to 7 hold the orientation, 1 by default.
        assertEquals(4 + (1 << 4), canvas.tiles[10][20] & 0xFF);
        assertEquals(4, canvas.tiles[9][20]);
        assertEquals(4, canvas.tiles[11][20]);
        // The placement also changes the row below, 10 and 11 of row 21, to fixed values.
        assertEquals(17411, canvas.tiles[10][21]);
        assertEquals(17410, canvas.tiles[11][21]);
        assertEquals(10, canvas.stationX[slot]);
        assertEquals(20, canvas.stationY[slot]);
        assertEquals("STATION" + (slot + 1), canvas.stationNames[slot]);

        fireAt(12, 19);
        // Message 11 marks the refusal, and no station tile appears.
        assertEquals(11, canvas.messageCode);
        assertNotEquals(4, canvas.tiles[12][19] & 0xF);

        // Orientation 3, platform to the right, beside the first station's right-hand tile.
        keys("5");
        // Key 5 turns the orientation to 3.
        assertEquals(3, canvas.stationDir);
        fireAt(12, 20);
        assertEquals(4 + (3 << 4), canvas.tiles[12][20] & 0xFF);
        assertEquals(4355, canvas.tiles[13][20]);
        // The first station's right-hand tile stays unchanged beside the new one.
        assertEquals(4, canvas.tiles[11][20]);

        fireAt(10, 20);
        // Firing on a placed station removes it: stationX -1 marks the slot free, and the centre
        // tile takes kind 1.
        assertEquals(-1, canvas.stationX[slot]);
        assertEquals(1, canvas.tiles[10][20] & 0xF);

        // With every slot in use, a station is refused and no tile changes.
        int[] slots = canvas.stationX.clone(), left = canvas.tiles[20].clone(), right = canvas.tiles[21].clone();
        // Slots whose stationX is negative are free, so setting them to 0 makes every slot look
        // used; columns 20 and 21 were saved to prove nothing is drawn.
        for (int i = 0; i < slots.length; i++) if (slots[i] < 0) canvas.stationX[i] = 0;
        fireAt(20, 25);
        assertEquals(13, canvas.messageCode);
        assertArrayEquals(left, canvas.tiles[20]);
        assertArrayEquals(right, canvas.tiles[21]);
        // The real slot table is put back for the tests that follow.
        System.arraycopy(slots, 0, canvas.stationX, 0, slots.length);
    }

    @Test
    public void stationWindowAndRenameOfAHighSlot() throws Exception {
        int col = 2, row = 40, slot = -1;
        moveTo(col, row);
        // Places a station each 4 columns, wrapping 4 rows down past column 58, until a slot index
        // of 20 or more is read back from the tile.
        while (slot < 20) {
            game(GameCanvas.FIRE);
            slot = canvas.tiles[col][row] >> 8;
            if (col + 4 > 58) { col = 2; row += 4; moveTo(col, row); }
            else { col += 4; keys("6"); }
        }
        // The loop stepped on after its last FIRE, so the station that ended it lies 4 columns
        // left of the cursor.
        int placed = canvas.tiles[canvas.cursorCol - 4][canvas.cursorRow] >> 8;
        keys("0");
        assertEquals(0, canvas.cursorMode);
        fireAt(canvas.stationX[placed], canvas.stationY[placed]);
        // Firing on a station from the map opens its window: cursorMode 3, actionLock 1 and the
        // station selected.
        assertEquals(3, canvas.cursorMode);
        assertEquals(1, canvas.actionLock);
        assertEquals(placed, canvas.selectedStation);

        int next = placed;
        // DOWN moves to the next used slot, wrapping at maxStations and skipping free ones.
        do next = (next + 1) % canvas.maxStations; while (canvas.stationX[next] < 0);
        game(GameCanvas.DOWN);
        assertEquals(next, canvas.selectedStation);
        game(GameCanvas.UP);
        assertEquals(placed, canvas.selectedStation);

        String title = canvas.playerName;
        keys("2");
        awaitNameForm();
        // The form opens with the default name of the selected station.
        assertEquals("STATION" + (placed + 1), midlet.cityForm.nameField.getString());
        midlet.cityForm.nameField.setString("Ueno");
        command(midlet.cityForm.okCommand);
        assertEquals(canvas, display().getCurrent());
        assertEquals("Ueno", canvas.stationNames[placed]);
        // OK renames the station and leaves the player name as it was.
        assertEquals(title, canvas.playerName);

        keys("2");
        awaitNameForm();
        midlet.cityForm.nameField.setString("Kanda");
        command(midlet.cityForm.cancelCommand);
        assertEquals("Ueno", canvas.stationNames[placed]);
        // Cancel keeps "Ueno" and leaves the station window open.
        assertEquals(1, canvas.actionLock);

        keys("0");
        assertEquals(0, canvas.cursorMode);
    }
}
