import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;


import org.junit.Before;
import org.junit.Test;

public class LandTest extends Phone {
    @Before
    public void onTheMap() throws Exception {
        toMap();
    }

    /** Menu 5, then a row of the facility menu, then (for zoning and facilities) a kind. */
    static void facilities(String digits) throws Exception {
        mode(5);
        keys(digits);
    }

    @Test
    public void roadsCrossStraightTrackAtRightAnglesAndJoin() throws Exception {
        mode(1);
        run(20, 4, 20, 8);
        run(24, 10, 28, 10);
        keys("0");
        facilities("1");
        run(17, 6, 23, 6);
        assertEquals(0x25, canvas.tiles[18][6]);
        assertEquals(0x1106, canvas.tiles[20][6]);
        run(23, 10, 29, 10);
        assertEquals(0x25, canvas.tiles[23][10]);
        assertEquals(0x4402, canvas.tiles[26][10]);
        // A road from the side of the first one re-types the tile it meets: roads left, right, below.
        run(22, 7, 22, 9);
        assertEquals(0x15, canvas.tiles[22][8]);
        assertEquals(0x55, canvas.tiles[22][6]);
    }

    @Test
    public void zoningFillsTheRectangleAroundRoadsAndTrack() throws Exception {
        facilities("1");
        run(42, 20, 42, 20);
        keys("0");
        mode(1);
        run(44, 19, 44, 23);
        keys("0");
        facilities("22");
        run(40, 20, 45, 22);
        assertEquals(0xB1, canvas.tiles[40][20]);
        assertEquals(0xB1, canvas.tiles[45][22]);
        assertEquals(5, canvas.tiles[42][20] & 0xF);
        assertEquals(2, canvas.tiles[44][21] & 0xF);
        assertTrue(canvas.tiles[40][23] != 0xB1);
    }

    @Test
    public void facilitiesAreWholeBlocksOrNothing() throws Exception {
        facilities("34");
        fireAt(5, 30);
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 3; c++)
                assertEquals(42 + (Math.max(r, c) << 6) + (3 << 8), canvas.tiles[5 + c][30 + r]);
        keys("0");
        mode(1);
        run(12, 32, 12, 34);
        keys("0");
        facilities("31");
        int before = canvas.tiles[10][31];
        fireAt(10, 31);
        assertEquals(before, canvas.tiles[10][31]);
    }

    @Test
    public void removalClearsRoadsCrossingsAndWholeGroups() throws Exception {
        mode(1);
        run(52, 40, 52, 44);
        keys("0");
        facilities("1");
        run(50, 42, 54, 42);
        keys("0");
        facilities("31");
        fireAt(54, 45);
        keys("0");
        mode(6);
        run(50, 41, 55, 45);
        assertEquals(0xF1, canvas.tiles[50][42]);
        assertEquals(0x1102, canvas.tiles[52][42] & 0xFFFF);
        assertEquals(2, canvas.tiles[52][41] & 0xF);
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 3; c++)
                assertEquals(0xF1, canvas.tiles[54 + c][45 + r]);
    }

    /**
     * Dice that always roll the same: with 0 growth always tries residential, with 1 commercial,
     * and zones rise on their need.
     */
    static void loadedDice(final int roll) {
        canvas.random = new Random() {
            public int nextInt() {
                return roll;
            }
        };
    }

    static void awaitGrowth() throws Exception {
        final int day = canvas.day, hour = canvas.hour;
        until("a growth pass", new Check() {
            public boolean ok() {
                return (canvas.day != day || canvas.hour / 2 != hour / 2) && canvas.minute > 0;
            }
        });
    }

    @Test
    public void landGrowsIntoZonesOfItsOwnKind() throws Exception {
        mode(3);
        if (canvas.actionLock == 1) keys("1");
        fireAt(30, 12);
        keys("0");
        facilities("21");
        run(26, 14, 28, 16);
        keys("0");
        facilities("22");
        run(32, 14, 34, 16);
        keys("0");
        loadedDice(0);
        awaitGrowth();
        assertEquals(7, canvas.tiles[26][14] & 0xF);
        assertEquals(0xB1, canvas.tiles[32][14]);
        assertTrue(canvas.population > 0);

        // Commercial land grows on the next pass; each new tile keeps level 1 whatever its variant.
        loadedDice(1);
        awaitGrowth();
        assertEquals(8, canvas.tiles[32][14] & 0xF);
        for (int y = 8; y <= 20; y++)
            for (int x = 24; x <= 38; x++)
                if ((canvas.tiles[x][y] & 0xF) == 8) assertEquals(0, canvas.tiles[x][y] & 0xC00);
    }

    @Test
    public void aZoneTotalCountsEveryCell() throws Exception {
        // A 2x2 residential zone, and two grown commercial tiles whose reach (5 cells) touches only
        // the zone's top-right and bottom-left cells.
        int x = 45, y = 8;
        int level4 = 0xC00 | 0xF000;
        for (int r = 0; r < 2; r++)
            for (int c = 0; c < 2; c++)
                canvas.tiles[x + c][y + r] = 7 | 0x10 | Math.max(r, c) << 6;
        canvas.tiles[x + 6][y - 5] = 8 | level4;
        canvas.tiles[x - 5][y + 6] = 8 | level4;
        // A lone industrial tile whose only support is a 2x2 commercial zone in its 20x20 window,
        // fed by a grown residential block outside that window.
        canvas.tiles[5][52] = 9;
        for (int r = 0; r < 4; r++)
            for (int c = 0; c < 4; c++) {
                canvas.tiles[17 + c][50 + r] = 7 | 0x30 | Math.max(r, c) << 6 | level4;
                if (r < 2 && c < 2) canvas.tiles[14 + c][51 + r] = 8 | 0x10 | Math.max(r, c) << 6;
            }
        loadedDice(0);
        awaitGrowth();
        assertEquals(7, canvas.tiles[x][y] & 0xF);
        assertEquals(1, (canvas.tiles[x][y] & 0xF000) >> 12);
        assertEquals(9, canvas.tiles[5][52] & 0xF);
        assertEquals(1, (canvas.tiles[5][52] & 0xF000) >> 12);
    }
}
