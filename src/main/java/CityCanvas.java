/*
 * Simulates a city with a railway on a MIDP GameCanvas. Packed tile ints on a 60 by 60 grid grow
 * and decay in calcDevelopment, which advanceClock triggers every second hour and again at
 * midnight, while three-car trains follow rail joint bits and per-train schedules. keyPressed and
 * keyReleased keep the heldKeys mask and pass it to handleInput or to the FIRE actions;
 * cursorMode, actionLock, menuMode, menuRow, menuCol and dialogChoice form the menu state that
 * input and drawing share. runFrame calls updateGame and then drawScreen. loadImages must run
 * before initGameState, and saveGame and loadGame walk one slot layout through cityForm.
 */
import java.util.Date;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

final class CityCanvas extends GameCanvas {
    /**
     * Shared generator behind randomInt. Zone growth, new zone types, ground shades and passenger
     * counts all draw from this one sequence, so any extra call changes every later result.
     */
    Random random = new Random();
    int screenWidth;
    int screenHeight;
    /**
     * 0 shows the title screen and 2 runs the game. keyPressed switches from 0 to 2 on FIRE.
     * updateGame and drawScreen test only these two values, so any other value shows the map with
     * no overlays and no simulation.
     */
    int screenMode;
    /**
     * A non-zero value makes updateGame and keyPressed return at once. calcDevelopment sets 10,
     * saveGame 20 and loadGame 21. drawScreen picks its busy label from the value: 1, 20 and 21
     * each have their own label, and anything else shows a general one.
     */
    int busyState;
    Font mediumFont;
    Font smallFont;
    int mediumFontHeight;
    /**
     * Column unit for every text panel. Because the face is monospace, charWidth * 12 is the width
     * of any twelve characters, and the window sizes below are all multiples of it.
     */
    int charWidth;
    int lineHeight;
    /**
     * Pixel size of one digit glyph, 5 wide and 8 high, matching the cells loadImages cuts from
     * nums.png. drawNumber and several panel layouts also use digitWidth and digitHeight as small
     * spacing units.
     */
    int digitWidth;
    int digitHeight;
    public boolean running = true;
    private Graphics graphics;
    /**
     * Holds the Date object created by the most recent currentTime call.
     */
    Date clock;
    /**
     * Pixel size of one map cell, set to 10 by initMap. toScreenX, toScreenY and every cursor and
     * view calculation multiply by these values.
     */
    int cellWidth;
    int cellHeight;
    /**
     * Allocated size of the map arrays. mapWidth and mapHeight are the size in use: they equal
     * these after initMap, and loadGame replaces them with the saved size.
     */
    int maxMapWidth;
    int maxMapHeight;
    int mapWidth;
    int mapHeight;
    /**
     * 地块数据：低4位为类型，0x30为区域尺寸-1，0xc0为块内位置，
     * 0x300为变体，0xc00为等级-1，0xf000为发展度-1
     */
    int[][] tiles;
    /**
     * Influence grids rebuilt on every calcDevelopment pass. addParam spreads kind 1 into
     * landValue, kind 2 into commerceValue, kind 3 into both grassValue and buildingGrid, kind 4
     * into one of those two, kind 5 into trafficValue and kind 6 into residentValue, and
     * getTotalParam reads them back as zone demand.
     */
    int[][] landValue;
    int[][] commerceValue;
    int[][] grassValue;
    int[][] buildingGrid;
    int[][] trafficValue;
    /**
     * Counts passengers left on a station rail cell by alightPassengers. During a pass it also
     * holds the score of each commercial block origin. calcDevelopment clears it for every cell at
     * the end of each pass.
     */
    int[][] developTotal;
    int[][] residentValue;
    /**
     * Scroll offset in pixels of the screen's top-left corner on the map. toScreenX and toScreenY
     * subtract it, and centerView and keepCursorVisible set it.
     */
    int viewX;
    int viewY;
    /**
     * Map cell under the cursor. moveCursor clamps it to the map, and station mode keeps it one
     * cell inside.
     */
    int cursorCol;
    int cursorRow;
    /**
     * First corner of a two-press action, such as laying rail or road, zoning a rectangle or
     * clearing an area. The cursor supplies the other corner.
     */
    int anchorCol;
    int anchorRow;
    /**
     * Number of cells keepCursorVisible keeps between the cursor and the screen edge it moves
     * toward.
     */
    int scrollMargin;
    /**
     * Orientation of the next station: 1, 3, 5 or 7, naming the side that holds its rail row or
     * column. Key 5 in station mode steps through them, and toggleMenu resets it to 1.
     */
    int stationDir;
    /**
     * Cells the cursor jumps for number keys 1 to 9. The options menu adjusts it within
     * 0..maxCursorStep.
     */
    int cursorStep;
    int maxCursorStep;
    /**
     * Time of the last handled key press. handleInput ignores input that arrives less than 200 ms
     * after it.
     */
    long lastKeyTime;
    /**
     * -1 is the main menu, 7 the options menu, and the CCM_ constants are the working modes.
     * drawScreen, handleInput and keyPressed all branch first on this value.
     */
    int cursorMode;
    /**
     * Sub-state within a mode. The schedule dialog uses 1 while choosing a station and 3 while
     * choosing a time, and the branch list uses 1 while tracing. beginSelect keeps the chosen
     * facility item here.
     */
    int menuMode;
    int menuCol;
    /**
     * Step within the current mode. In train mode, 0 is the grid, 1 waits for a placement cell, 3
     * is the schedule and 4 the branch list. In facility mode, 1 and 10 lay roads, and values of
     * 20 or more are zoning or public facility selections.
     */
    int actionLock;
    int menuRow;
    /**
     * -1 while no schedule menu is open. Otherwise it holds a station slot, 999 for none, or a
     * time row from 0 to 29, where rows 6 and above name departure hours.
     */
    int dialogChoice;
    /**
     * Layout of the train grid. trainCount is gridCols * gridRows, so 5 by 4 gives 20 trains, and
     * a grid cell maps to train index menuCol + menuRow * gridCols.
     */
    int gridCols;
    int gridRows;
    /**
     * Train being placed or edited. It is copied from the grid index before actionLock becomes 1,
     * 3 or 4, so later grid moves do not change it.
     */
    int activeTrain;
    int trainCount;
    /**
     * Cars per train. Index 0 is the head, 1 the middle car that checks stations and carries
     * passengers, and 2 the tail.
     */
    int trainSegments;
    /**
     * Column of each car. A -1 in the head marks a train that is not on the map, and moveTrains,
     * drawTrains and the menus skip it.
     */
    int[][] trainX;
    int[][] trainDirs;
    /**
     * 0 lets the train run. 1 holds it until minute equals trainWaitTime, and 2 holds it until
     * hour equals trainWaitTime with minute 0.
     */
    int[] trainRunState;
    int[] trainSpeed;
    /**
     * Passengers currently aboard. setTrainPassengers sets it when a held train departs, and
     * alightPassengers moves it to the station and zeroes it.
     */
    int[] boardingCount;
    int[][] trainY;
    /**
     * A value above 0 makes drawTrainMenu show the train's number in its grid cell. initTrains
     * sets 1 for every train.
     */
    int[] trainListed;
    /**
     * Minute or hour the held train waits for, depending on trainRunState.
     */
    int[] trainWaitTime;
    /**
     * Entries per schedule. Each train has this many slots in stopStations, stopReverse and
     * stopTimes, and the schedule dialog has one more row for the default time.
     */
    int routeLength;
    /**
     * Entries per train in branchX, branchY and branchDir.
     */
    int branchLength;
    /**
     * Schedule entry where checkTrainDia starts looking for the station just reached. It wraps to
     * 0 after the last entry.
     */
    int[] nextStopIndex;
    /**
     * Stop code used at stations missing from the schedule, and copied into each new stop by
     * traceRoute. Codes 0 to 23 depart at that hour, 25 passes through, and 30 to 34 wait 5, 10,
     * 20, 30 or 60 minutes.
     */
    int[] defaultStopTime;
    /**
     * Station slot for each schedule entry, or -1 for empty. deleteStation clears every entry that
     * names a deleted slot.
     */
    int[][] stopStations;
    /**
     * A value of 1 makes the train reverse after stopping at that entry. execTrainDia toggles it
     * between 0 and 1.
     */
    int[][] stopReverse;
    int[][] stopTimes;
    /**
     * Each branch entry names a junction cell and the direction chooseTrackBit should leave it by.
     * A -1 in branchX marks an empty entry.
     */
    int[][] branchX;
    int[][] branchY;
    int[][] branchDir;
    /**
     * Number of station slots. insertStation returns -1 once all of them are taken, and putStation
     * then refuses to build.
     */
    int maxStations;
    /**
     * Slot shown in the station panel, or -1 for none.
     */
    int selectedStation;
    int[] stationX;
    int[] stationY;
    /**
     * Passengers left at each station since the last daily reset in calcDevelopment.
     */
    int[] stationUsers;
    String[] stationNames;
    /**
     * Game calendar advanced by advanceClock. day wraps at 28 and month at 12, both back to 0.
     */
    int year;
    int month;
    int day;
    int hour;
    int minute;
    /**
     * Side of the view setCursor put the cursor on: 1 for the left part and 2 for the right.
     * Panels draw on the opposite side, so that with 2 the station panel starts at the left edge.
     */
    int viewSide;
    /**
     * Which lines drawTime shows: CD_NONE, CD_DATE, CD_POPULATION or CD_ALL. Left and right on
     * options row 3 cycle it.
     */
    int infoDisplay;
    /**
     * 1 puts the date window at the top and CTIME_BOTTOM (2) at the bottom. moveCursor flips it
     * when the cursor comes near the window's side.
     */
    int timeWindowPos;
    /**
     * Recomputed from scratch in every calcDevelopment pass. After initGameState zeroes them,
     * commercialPoints and industrialPoints are only ever added to.
     */
    long population;
    long lastIncome;
    long commercialPoints;
    long industrialPoints;
    /**
     * Frames left for the current message. drawScreen draws the message while this is positive and
     * pops the next queued one when it runs out.
     */
    int messageTicks;
    int messageCode;
    /**
     * Queue of up to messageCapacity waiting messages, oldest at index 0. popMessage shifts all
     * four arrays together, and messageCount marks how many are valid.
     */
    int[] messageCodes;
    int[] messageTimers;
    int[] messageArgs1;
    int[] messageArgs2;
    int messageCapacity;
    int messageCount;
    /**
     * Multiplies each message's base duration. pushMessage is given a base of 1 at every call
     * here, so a message lasts messageSpeed frames.
     */
    int messageSpeed;
    int maxMessageSpeed;
    /**
     * Stored in save slot 1 and read back by loadGame.
     */
    int difficulty = 1;
    /**
     * Images 0 to 106 come from /dat0.png to /dat106.png, and 107 to 115 are the arrows cut from
     * nums.png. The Base fields below are offsets into this array.
     */
    Image[] tileImages;
    Image[] digitImages;
    /**
     * Stays -1 until loadImages has cut every image. drawScreen paints nothing while it is below
     * tileImageCount.
     */
    int loadedImageCount;
    int tileImageCount;
    /**
     * Road shape n uses tileImages[roadImageBase + n - 1], and crossings use shapes 12 and 13. The
     * other Base fields do the same for trains, zones, facilities, arrows and the title.
     */
    int roadImageBase;
    int trainImageBase;
    int residentialImageBase;
    int commercialImageBase;
    int industrialImageBase;
    int facilityImageBase;
    int dirImageBase;
    int titleImageBase;
    /**
     * Text handed over for editing while pauseState is 1. It is loaded with a station's name or
     * with playerName before a rename begins.
     */
    String nameText;
    /**
     * Shown by drawTime above the date once it is no longer the initial "" object. Saved together
     * with playerNameSet.
     */
    String playerName = "";
    /**
     * Set to 1 when a station or player rename begins, along with nameText and renamingStation.
     */
    int pauseState;
    /**
     * Keys currently held, in keyToMask's layout: 0x1 to 0x200 for digits 0 to 9, 0x10000 to
     * 0x80000 for the arrows and 0x100000 for FIRE. keyPressed sets bits and keyReleased clears
     * them.
     */
    int heldKeys;
    int saveProgress;
    /**
     * 1 when the save also carries playerName. loadGame reads the name only in that case.
     */
    int playerNameSet = 0;
    /**
     * Slot of the station being renamed, or -1 when the player's name is being edited.
     */
    int renamingStation;
    /**
     * Form that receives error tags through showError and performs the slot reads and writes for
     * saving and loading.
     */
    CityForm cityForm;

    /**
     * 构造城市画布
     * 初始化图形环境、字体和界面布局参数，
     * 加载图像资源并初始化游戏状态
     * @param mid MIDlet对象
     */
    public CityCanvas(MIDlet mid) {
        // Passing false lets key events reach keyPressed and keyReleased instead of being
        // suppressed, since all input here is event driven.
        super(false);
        // The form is the MIDlet's before this runs, so a failed image load can already be shown.
        cityForm = ((cities) mid).cityForm;
        graphics = getGraphics();
        screenWidth = getWidth();
        screenHeight = getHeight();
        // Keeps drawScreen from painting until loadImages finishes its image setup.
        loadedImageCount = -1;
        running = true;
        busyState = 0;
        heldKeys = 0;
        pauseState = 0;
        // The face is monospace, so the width of "0" measured below holds for every character.
        mediumFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        mediumFontHeight = mediumFont.getHeight();
        lineHeight = smallFont.getHeight();
        charWidth = smallFont.stringWidth("0");
        // These must match the 5 by 8 cells loadImages cuts from nums.png.
        digitHeight = 8;
        digitWidth = 5;
        // 107 file images plus 9 cut arrows give 116 entries. dirImageBase marks where the arrows
        // begin.
        tileImageCount = 116;
        roadImageBase = 12;
        trainImageBase = 25;
        residentialImageBase = 29;
        commercialImageBase = 45;
        industrialImageBase = 61;
        facilityImageBase = 77;
        dirImageBase = 107;
        // The title screen draws images 81 and 82, which are loaded from dat81.png and dat82.png.
        titleImageBase = 81;
        // loadImages allocates every map, train, station and message array, and initGameState
        // fills them, so these two calls cannot change order.
        loadImages();
        initGameState();
    }

    /**
     * 执行一帧：更新状态并绘制画面
     */
    public final void runFrame() {
        // The simulation step runs first, so each painted frame shows the state after this step's
        // clock tick, development pass and train moves.
        updateGame();
        drawScreen(graphics);
    }

    /**
     * 加载图像资源并分配各数据数组
     */
    private void loadImages() {
        // Counts completed stages, so a failure is reported as "firstinit:" followed by that
        // count. 0 means a file image or nums.png failed to load.
        int step = 0;
        try {
            tileImages = new Image[tileImageCount];
            digitImages = new Image[12];
            // Loads dat0 to dat106 in index order. A missing file throws, and every array
            // allocation below is skipped.
            for (int n = 0; n < dirImageBase; n++) {
                tileImages[n] = Image.createImage("/dat" + n + ".png");
            }
            // nums.png holds a row of 5 by 8 digit glyphs at y 0 and a row of 6 by 7 arrows at y
            // 8.
            Image image = Image.createImage("/nums.png");
            step++;
            // 从数字图中切出5x8的数字
            for (int n = 0; n < 12; n++) {
                digitImages[n] = Image.createImage(5, 8);
                // Drawing the strip at -n*5 puts glyph n at the origin of
                // its 5x8 image, so glyph 3 comes from x = 15..19.
                digitImages[n].getGraphics().drawImage(image, -n * 5, 0, Graphics.TOP | Graphics.LEFT);
            }
            step++;
            // 从数字图第二行切出6x7的小图，放在地块图之后
            for (int n = 0; n < 9; n++) {
                // Arrow n goes to dirImageBase + n, so direction d draws tileImages[dirImageBase +
                // d - 1].
                tileImages[dirImageBase + n] = Image.createImage(6, 7);
                tileImages[dirImageBase + n].getGraphics().drawImage(image, -n * 6, -8, Graphics.TOP | Graphics.LEFT);
            }
            step++;
            // From here on drawScreen may paint.
            loadedImageCount = tileImageCount;
            screenMode = 0;
            step++;
            maxMapHeight = 60;
            maxMapWidth = 60;
            // Map arrays are indexed [column][row] and sized to the maximum map. mapWidth and
            // mapHeight may use less of them.
            tiles = new int[maxMapWidth][maxMapHeight];
            landValue = new int[maxMapWidth][maxMapHeight];
            commerceValue = new int[maxMapWidth][maxMapHeight];
            grassValue = new int[maxMapWidth][maxMapHeight];
            buildingGrid = new int[maxMapWidth][maxMapHeight];
            trafficValue = new int[maxMapWidth][maxMapHeight];
            developTotal = new int[maxMapWidth][maxMapHeight];
            residentValue = new int[maxMapWidth][maxMapHeight];
            step++;
            gridCols = 5;
            gridRows = 4;
            // One train per grid cell, giving 20 trains.
            trainCount = gridCols * gridRows;
            trainSegments = 3;
            // Per-car arrays are indexed [train][car], with trainSegments cars each.
            trainX = new int[trainCount][trainSegments];
            trainDirs = new int[trainCount][trainSegments];
            trainRunState = new int[trainCount];
            trainSpeed = new int[trainCount];
            boardingCount = new int[trainCount];
            trainY = new int[trainCount][trainSegments];
            trainListed = new int[trainCount];
            trainWaitTime = new int[trainCount];
            step++;
            routeLength = 10;
            nextStopIndex = new int[trainCount];
            defaultStopTime = new int[trainCount];
            stopStations = new int[trainCount][routeLength];
            stopReverse = new int[trainCount][routeLength];
            stopTimes = new int[trainCount][routeLength];
            branchLength = 10;
            branchX = new int[trainCount][branchLength];
            branchY = new int[trainCount][branchLength];
            branchDir = new int[trainCount][branchLength];
            step++;
            maxStations = 30;
            stationX = new int[maxStations];
            stationY = new int[maxStations];
            stationUsers = new int[maxStations];
            stationNames = new String[maxStations];
            step++;
            messageCapacity = 5;
            messageCount = 0;
            messageCodes = new int[messageCapacity];
            messageTimers = new int[messageCapacity];
            messageArgs1 = new int[messageCapacity];
            messageArgs2 = new int[messageCapacity];
            // Messages last messageSpeed frames by default, adjustable up to maxMessageSpeed.
            // Number keys move the cursor up to maxCursorStep cells.
            messageSpeed = 5;
            maxMessageSpeed = 10;
            maxCursorStep = 10;
            step++;
            return;
        } catch (Exception exception) {
            cityForm.showError("firstinit:" + step);
            return;
        }
    }

    /**
     * 初始化游戏状态
     * 初始化地图及其他子系统，设置初始日期，
     * 重置统计数据、游戏模式和速度
     */
    private void initGameState() {
        try {
            lastKeyTime = 0L;
            // A new game starts in normal play with no menu open.
            cursorMode = CCM_NORMAL;
            // Every map cell becomes random ground, every train leaves the map with a default
            // schedule, and every station slot is freed.
            initMap();
            initTrains();
            initStations();
            // The date starts at year 1, month 1, day 1. After a rollover, advanceClock sets day
            // and month to 0, not 1.
            month = year = day = 1;
            hour = minute = 0;
            // Number keys move the cursor four cells at a time until this is changed in the
            // options menu.
            cursorStep = 4;
            population = lastIncome = commercialPoints = industrialPoints = 0L;
            // A new game shows the date alone, in a window at the bottom.
            infoDisplay = CD_DATE;
            timeWindowPos = CTIME_BOTTOM;
            saveProgress = 0;
            return;
        } catch (Exception exception) {
            cityForm.showError("startinit");
            return;
        }
    }

    /**
     * 释放资源，清理图像缓存并触发垃圾回收
     */
    public final void releaseResources() {
        // drawScreen, drawTrains and drawCell check both tileImages and running, so clearing them
        // stops all painting.
        tileImages = null;
        System.gc();
        running = false;
    }

    /**
     * 生成一个非负随机整数
     * @param bound 随机数的范围上限
     * @return 一个位于区间[0,bound)的整数
     */
    private int randomInt(int bound) {
        int value;
        // The remainder of nextInt() lies in (-bound, bound), so negating it gives [0, bound). For example,
        // -17 % 5 = -2, which becomes 2. bound must not be zero.
        if ((value = random.nextInt() % bound) < 0) {
            value = -value;
        }
        return value;
    }

    /**
     * 获取当前时间的时间戳
     * @return 当前时间的毫秒时间戳
     */
    private long currentTime() {
        // A new Date per call. handleInput and keyPressed compare these millisecond values to
        // throttle keys.
        clock = new Date();
        return clock.getTime();
    }

    /**
     * 推进游戏时钟
     * 处理分钟、小时、天、月、年的进位，
     * 每两小时和每天触发一次发展计算
     */
    private void advanceClock() {
        // -1 means no development pass this minute. 0 asks for the two-hourly pass and 1 for the
        // daily one.
        int phase = -1;
        try {
            minute++;
            if (minute >= 60) {
                minute = 0;
                hour++;
                // Even hours give phase 0. At midnight, hour reaches 24, which is also even, and
                // phase 1 then overrides it, so only one pass runs. Example: 23:59 plus one minute
                // sets phase 0 and then 1.
                if (hour % 2 == 0) {
                    phase = 0;
                }
                if (hour >= 24) {
                    hour = 0;
                    day++;
                    phase = 1;
                    // After the first rollover, days are numbered 0 to 27, and a year has 12
                    // months numbered 0 to 11.
                    if (day >= 28) {
                        day = 0;
                        month++;
                        if (month >= 12) {
                            month = 0;
                            year++;
                        }
                    }
                }
            }
            // The pass runs inside this same call, so the minute that triggers it completes only
            // after the whole map has been processed.
            if (phase >= 0) {
                calcDevelopment(phase);
            }
            return;
        } catch (Exception exception) {
            cityForm.showError("dsptime");
            return;
        }
    }

    /**
     * 计算城市发展状态
     * 1. 重置各种参数网格
     * 2. 按地块类型累加影响参数
     * 3. 根据条件进行区域新建、发展或衰退
     * 4. 更新城市统计数据（人口、商业、工业）
     * @param phase 触发类型（0=每两小时，1=每天）
     */
    private void calcDevelopment(int phase) {
        try {
            // Blocks keyPressed and updateGame while the pass runs.
            busyState = 10;

            // Reset development grids
            for (int y = 0; y < mapHeight; y++) {
                for (int x = 0; x < mapWidth; x++) {
                    grassValue[x][y] = 0;
                    commerceValue[x][y] = 0;
                    landValue[x][y] = 0;
                    residentValue[x][y] = 0;
                    trafficValue[x][y] = 0;
                    buildingGrid[x][y] = 0;
                }
            }

            // Calculate development bonuses
            for (int y = 0; y < mapHeight; y++) {
                for (int x = 0; x < mapWidth; x++) {
                    // Zone strength is block side times level: 1 for a fresh 1 by 1 block, up to
                    // 16 for a 4 by 4 block at level 4.
                    int level = getAreaScale(tiles[x][y]);
                    switch (tiles[x][y] & 15) {
                    case 3:
                        if (developTotal[x][y] > 0) {
                            addParam(x, y, 5, 10, 1);
                        }
                        break;
                    case 4:
                        addParam(x, y, 1, 10, 1);
                        break;
                    case 5:
                    case 6:
                        addParam(x, y, 1, 5, 1);
                        break;
                    case 7: // Residential
                        addParam(x, y, 6, 5, level);
                        break;
                    case 8: // Commercial
                        addParam(x, y, 2, 5, level);
                        break;
                    case 9: // Industrial
                        // The negative scale makes industry lower both grassValue and buildingGrid
                        // around it. getTotalParam adds half of a negative buildingGrid to
                        // residential demand.
                        addParam(x, y, 3, 5, -level);
                        break;
                    case 10:
                        addParam(x, y, 4, 5, 1);
                        break;
                    }
                }
            }

            // Calculate commercial development points
            for (int y = 0; y < mapHeight; y++) {
                for (int x = 0; x < mapWidth; x++) {
                    int tile;
                    if (((tile = tiles[x][y]) & 15) == 8 && (tile & 192) == 0) {
                        int level = ((tile & 48) >> 4) + 1;
                        developTotal[x][y] = getTotalParam(x, y, (tile & 15) - 6, level, 1) / level;
                    }
                }
            }

            // Handle development
            for (int y = 0; y < mapHeight; y++) {
                for (int x = 0; x < mapWidth; x++) {
                    int tile;
                    if (((tile = tiles[x][y]) & 15) != 7 && (tile & 15) != 8 && (tile & 15) != 9) {
                        int mult;
                        // mult is the side of the largest free square starting here, 0 when this
                        // cell itself blocks.
                        if ((mult = getDevelopArea(x, y)) > 0) {
                            // Picks residential (7), commercial (8) or industrial (9) at random.
                            // zoneType - 6 gives getTotalParam's kind, 1 to 3.
                            int zoneType = randomInt(3) + 7;
                            int chance;
                            // Demand per cell is scaled, capped at 10000 and tested against
                            // randomInt(100000), so a new block never has more than a 10 percent
                            // chance per pass. Example: mult 1, demand 50 and randomInt(1) = 0
                            // give 50 * 10000 / 100 = 5000, a 5 percent chance.
                            if ((chance = getTotalParam(x, y, zoneType - 6, mult, 0) / (mult * mult)
                                    * 10000 / ((randomInt(mult) + 1) * 100 * mult * mult)) > 10000) {
                                chance = 10000;
                            }
                            // Ground reserved for another zone type anywhere in the square vetoes
                            // the new block.
                            if (randomInt(100000) < chance && !isDevelopLimited(x, y, zoneType, mult)) {
                                placeNewArea(x, y, zoneType, mult);
                            }
                        }
                    } else if ((tile & 192) == 0) {
                        int level = ((tile & 48) >> 4) + 1;
                        // Commercial blocks reuse the score from the step above. Residential and
                        // industrial blocks compute theirs now, divided by block side.
                        int points = (tile & 15) == 8 ? developTotal[x][y]
                                : getTotalParam(x, y, (tile & 15) - 6, level, 1) / level;

                        int needPoints = getNeedPoint(x, y);
                        // Each change has an even chance per pass once its threshold is met.
                        // Growth needs points at or above the need, and shrinking needs a third of
                        // it or less. Example: a need of 24 allows growth from 24 points and
                        // shrinking at 8 or fewer.
                        if (points >= needPoints && randomInt(100) < 50) {
                            developUp(x, y, 1);
                        } else if (points <= needPoints / 3 && randomInt(100) < 50) {
                            developUp(x, y, -1);
                        }
                    }
                }
            }

            // Calculate population and points
            population = 0L;
            for (int y = 0; y < mapHeight; y++) {
                for (int x = 0; x < mapWidth; x++) {
                    // Clearing here starts a fresh passenger count for the next pass.
                    developTotal[x][y] = 0;
                    if ((tiles[x][y] & 15) == 7) {
                        population += getBasicPoint(x, y);
                    } else if ((tiles[x][y] & 15) == 8) {
                        commercialPoints += getBasicPoint(x, y);
                    } else if ((tiles[x][y] & 15) == 9) {
                        industrialPoints += getBasicPoint(x, y);
                    }
                }
            }

            // Only the daily pass resets station passenger counts.
            if (phase == 1) {
                for (int x = 0; x < maxStations; x++) {
                    stationUsers[x] = 0;
                }
            }
            busyState = 0;
            return;
        } catch (Exception exception) {
            cityForm.showError("calcdevelop");
            return;
        }
    }

    /**
     * 检查开发是否受限
     * @param x x坐标
     * @param y y坐标
     * @param zoneType 要建设的区域类型
     * @param mult 区域边长
     * @return 区域内是否有保留给其他类型的空地
     */
    private boolean isDevelopLimited(int x, int y, int zoneType, int mult) {
        boolean flag = false;
        try {
            // Scans the mult by mult square with top-left at (x, y) and stops at the first veto.
            for (int row = y; row < y + mult; row++) {
                for (int col = x; col < x + mult; col++) {
                    int tile;
                    // Ground (type 1) with shade 10, 11 or 12 is land reserved by arrangeArea.
                    // Subtracting 3 gives the zone type it is reserved for, so 0xA1 allows only
                    // residential (7). Other shades, including 13 and the 1 to 7 of setRandomTile,
                    // reserve nothing.
                    if (((tile = tiles[col][row]) & 0xf) == 1) {
                        int reserved;
                        if ((reserved = (tile & 0xf0) >> 4) >= 10 && reserved <= 12) {
                            reserved -= 3;
                        } else {
                            reserved = 0;
                        }
                        if (reserved != 0 && reserved != zoneType) {
                            flag = true;
                            break;
                        }
                    }
                }
                if (flag) {
                    break;
                }
            }
        } catch (Exception exception) {
            cityForm.showError("isitdeveloplimit");
        }
        return flag;
    }

    /**
     * 向上或向下发展
     * @param x x坐标
     * @param y y坐标
     * @param step 1表示向上发展，其他值表示向下发展
     */
    private void developUp(int x, int y, int step) {
        // flag set means the block has shrunk past level 1 and is demolished.
        boolean flag = false;
        try {
            int tile = tiles[x][y];
            int type = tile & 0xf;
            // Fields are unpacked from the cell at (x, y), which must be the block origin, because
            // the rewrite below covers the square starting there.
            int level = ((tile & 0xc00) >> 10) + 1;
            int size = ((tile & 0x30) >> 4) + 1;
            int development = ((tile & 0xf000) >> 12) + 1;
            int variant = tile & 0x300;

            if (step == 1) {
                // Growth fills development 1 to 16 within a level. Passing 16 moves to the next
                // level at 1, and at level 4 development stops at 16. Example: level 2 at 16
                // becomes level 3 at 1.
                if (++development > 16 && level < 4) {
                    level++;
                    development = 1;
                } else if (development >= 16 && level >= 4) {
                    development = 16;
                }
            } else {
                // Decay below 1 drops to the level beneath at development 10. At level 1, reaching
                // development 1 demolishes the block into random ground.
                if (--development < 1 && level > 1) {
                    level--;
                    development = 10;
                } else if (development <= 1 && level <= 1) {
                    flag = true;
                }
            }
            // Rewrites every cell of the size by size block, so level and development stay uniform
            // across it.
            for (int row = 0; row < size; row++) {
                for (int col = 0; col < size; col++) {
                    if (flag == true) {
                        setRandomTile(x + col, y + row);
                    } else {
                        // Position is the larger of the two offsets and is 0 only at the origin.
                        // drawMap, drawCell and clearGroup rely on that 0.
                        int pos = col >= row ? col : row;
                        // Packs the type in bits 0-3, variant in 8-9, size - 1 in 4-5, position in
                        // 6-7, level - 1 in 10-11 and development - 1 in 12-15.
                        tiles[x + col][y + row] = type | variant | (size - 1) << 4 | pos << 6 | (level - 1) << 10 | (development - 1) << 12;
                    }
                }
            }
            return;
        } catch (Exception exception) {
            cityForm.showError("develop_up");
            return;
        }
    }

    /**
     * 计算需求点数
     * @param x x坐标
     * @param y y坐标
     * @return 计算出的需求点数
     */
    private int getNeedPoint(int x, int y) {
        int need = 0;
        try {
            int tile;
            int level = ((tile = tiles[x][y]) & 0xc00) >> 10;
            int size = ((tile & 0x30) >> 4) + 1;
            int development = ((tile & 0xf000) >> 12) + 1;
            // Need rises with the square of the level, with block side and with development.
            // Example: level bits 1, side 2 and development 3 give 2 * 2 * 2 * 3 = 24.
            need = (1 + level) * (1 + level) * size * development;
        } catch (Exception exception) {
            cityForm.showError("getneedpoint");
        }
        return need;
    }

    /**
     * 获取基本点数
     * @param x x坐标
     * @param y y坐标
     * @return 计算出的基本点数
     */
    private int getBasicPoint(int x, int y) {
        int point = 0;
        try {
            int tile;
            int level = ((tile = tiles[x][y]) & 0xc00) >> 10;
            int size = ((tile & 0x30) >> 4) + 1;
            int development = ((tile & 0xf000) >> 12) + 1;
            // Residential points grow with level, block area and development. Example: level bits
            // 0, side 2 and development 5 give 1 * 4 * 5 = 20.
            if ((tile & 0xf) == 7) {
                point = (1 + level) * size * size * development;
            } else {
                point = development * 4 ^ level * size * size;
            }
        } catch (Exception exception) {
            cityForm.showError("getbasicpoint");
        }
        return point;
    }

    /**
     * 获取总参数值
     * @param x x坐标
     * @param y y坐标
     * @param kind 参数种类
     * @param size 区域边长
     * @param mode 计算方式（0=新建区域，其他=已有区域）
     * @return 总参数值
     */
    private int getTotalParam(int x, int y, int kind, int size, int mode) {
        // Sums over the size by size square from (x, y). Cells beyond the map throw into the catch
        // below, which reports "gettotalparam" and returns the total reached so far.
        int total = 0;
        try {
            for (int row = 0; row < size; row++) {
                for (int col = 0; col < size; col++) {
                    int cx = x + col;
                    int cy = y + row;
                    switch (kind) {
                    // Industrial (kind 3). A new block takes two fifths of the land value under
                    // it. An existing block sums a 20 by 20 window, offsets -10 to +9, around each
                    // of its cells.
                    case 3:
                        if (mode == 0) {
                            total += landValue[cx][cy] * 2 / 5;
                            break;
                        }
                        int t = cy - 10;
                        do {
                            if (t >= cy + 10) {
                                break;
                            }
                            int c = cx - 10;
                            do {
                                if (c >= cx + 10) {
                                    break;
                                }
                                // Inside the window, land value counts at 1/80, commercial scores
                                // add in full, and residential points subtract at 1/450. Integer
                                // division drops small values: land value 79 adds nothing.
                                if (c >= 0 && c < mapWidth && t >= 0 && t < mapHeight) {
                                    total += landValue[c][t] / 80;
                                    if ((tiles[c][t] & 0xf) == 8) {
                                        total += developTotal[c][t];
                                    } else if ((tiles[c][t] & 0xf) == 7) {
                                        total -= getBasicPoint(c, t) / 450;
                                    }
                                }
                                c++;
                            } while (true);
                            t++;
                        } while (true);
                        break;

                    // Commercial (kind 2). A new block wants land value at 1/8, full traffic and
                    // residents at 1/100. An existing block counts only traffic at a tenth and
                    // residents at 1/200.
                    case 2:
                        if (mode == 0) {
                            total += landValue[cx][cy] / 8 + trafficValue[cx][cy] + residentValue[cx][cy] / 100;
                            break;
                        }
                        total += trafficValue[cx][cy] / 10 + residentValue[cx][cy] / 200;
                        break;

                    // Residential (kind 1), the same in both modes: land value plus half the
                    // commerce value, plus half of any negative buildingGrid, which industry
                    // nearby drives below 0. Division truncates toward 0, so -3 adds -1.
                    case 1:
                        total += landValue[cx][cy] + commerceValue[cx][cy] / 2;
                        if (buildingGrid[cx][cy] < 0) {
                            total += buildingGrid[cx][cy] / 2;
                        }
                        break;
                    default:
                        break;
                    }
                }
            }
        } catch (Exception exception) {
            cityForm.showError("gettotalparam");
        }
        return total;
    }

    /**
     * 向周围地块累加参数，距离越远影响越小
     * @param x 中心x坐标
     * @param y 中心y坐标
     * @param kind 参数种类
     * @param range 影响范围
     * @param scale 影响强度
     */
    private void addParam(int x, int y, int kind, int range, int scale) {
        // Covers the square of side 2 * range + 1 centred on (x, y), clipped to the map.
        try {
            for (int dy = -range; dy <= range; dy++) {
                for (int dx = -range; dx <= range; dx++) {
                    int px = x + dx;
                    int py = y + dy;
                    if (px >= 0 && px < mapWidth && py >= 0 && py < mapHeight) {
                        int absX = Math.abs(dx);
                        int absY = Math.abs(dy);
                        int distance;
                        // Distance is the larger axis offset, so equal strength falls on square
                        // rings.
                        if (absX > absY) {
                            distance = absX;
                        } else {
                            distance = absY;
                        }
                        // Strength drops by one per ring. Example: range 5 and scale 2 give 12 at
                        // the centre and 2 on the outer ring.
                        int amount = (range + 1 - distance) * scale;
                        int[][] grid;
                        // Kinds 1, 2 and 6 feed landValue, commerceValue and residentValue. Kind 3
                        // feeds grassValue here and buildingGrid through the shared update.
                        switch (kind) {
                        case 1:
                            grid = landValue;
                            break;
                        case 2:
                            grid = commerceValue;
                            break;
                        case 3:
                            grassValue[px][py] += amount;
                            grid = buildingGrid;
                            break;
                        case 4:
                            // The centre tile's variant bits 8-9 decide: variant 0 spreads into
                            // grassValue, any other variant into buildingGrid. placeTripleBlock
                            // stores item - 1 there, so item 1 acts differently from items 2 to 4.
                            grid = (tiles[x][y] & 0x300) == 0 ? grassValue : buildingGrid;
                            break;
                        case 5:
                            // Traffic is scaled by the centre's developTotal and skips the shared
                            // update below.
                            trafficValue[px][py] += amount * developTotal[x][y];
                            continue;
                        case 6:
                            grid = residentValue;
                            break;
                        // Unknown kinds add nothing.
                        default:
                            continue;
                        }
                        grid[px][py] += amount;
                    }
                }
            }
            return;
        } catch (Exception exception) {
            cityForm.showError("addparam");
            return;
        }
    }

    /**
     * 获取区域规模
     * @param i 地块数据
     * @return 区域边长乘以等级（1-16）
     */
    private static int getAreaScale(int i) {
        // Example: tile 0x810 has size bits 1 and level bits 2, giving 2 * 3 = 6.
        return (((i & 0x30) >> 4) + 1) * (((i & 0xc00) >> 10) + 1);
    }

    /**
     * 判断地块是否阻挡开发
     * @param x 地形x坐标
     * @param y 地形y坐标
     * @return 是否阻挡开发（地图外也视为阻挡）
     */
    private boolean isWall(int x, int y) {
        boolean flag = false;
        try {
            // Off-map cells count as walls, so development squares stop at the map edge.
            if (!(x >= 0 && x < mapWidth && y >= 0 && y < mapHeight)) {
                flag = true;
            } else if (isStationTile(x, y)) {
                flag = true;
            } else {
                // Rail, station rail, stations, roads, crossings, facilities and type 11 block
                // development.
                switch (tiles[x][y] & 0xf) {
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 10:
                case 11:
                    flag = true;
                    break;

                // Zone cells block only when their block is larger than 1 by 1, so a new block may
                // be laid over a single-cell zone.
                case 7:
                case 8:
                case 9:
                    if ((tiles[x][y] & 0x30) >> 4 > 0) {
                        flag = true;
                    }
                    break;
                }
            }
        } catch (Exception exception) {
            cityForm.showError("isitdevelopwall");
        }

        return flag;
    }

    /**
     * 计算当前位置可开发的正方形区域边长
     * @param mapX x坐标
     * @param mapY y坐标
     * @return 可开发区域边长（0-4）
     */
    private int getDevelopArea(int mapX, int mapY) {
        // Starts from the largest side, 4, and shrinks it as walls or edges appear in the rows and
        // columns scanned so far.
        int result = 4;
        try {
            for (int m = 0; m < 4 && m < result; m++) {
                if (mapY + m >= mapHeight) {
                    result = m;
                }
                // A wall at offset (n, m) limits the side to the larger of n and m. Example: a
                // wall at (2, 1), with everything else free, gives 2, the 2 by 2 square before it.
                for (int n = 0; n < 4 && n < result; n++) {
                    if (mapX + n >= mapWidth) {
                        result = n;
                        break;
                    }
                    if (isWall(mapX + n, mapY + m)) {
                        if (n >= m) {
                            result = n;
                        } else {
                            result = m;
                        }
                        break;
                    }
                }
            }
        } catch (Exception exception) {
            cityForm.showError("getdeveloparea");
        }
        return result;
    }

    /**
     * 放置新区域
     * @param x 地图x坐标
     * @param y 地图y坐标
     * @param zoneType 区域类型
     * @param size 区域边长
     */
    private void placeNewArea(int x, int y, int zoneType, int size) {
        boolean flag = true;
        try {
            // Any blocking cell in the square cancels the whole block, so a block is placed in
            // full or not at all.
            for (int row = 0; row < size; row++) {
                for (int col = 0; col < size; col++) {
                    if (isWall(x + col, y + row)) {
                        flag = false;
                        break;
                    }
                }
                if (!flag) {
                    break;
                }
            }
            if (!flag) {
                return;
            }
            for (int row = 0; row < size; row++) {
                for (int col = 0; col < size; col++) {
                    int pos = col >= row ? col : row;
                    // Level and development bits start at 0, meaning level 1 and development 1.
                    // The random bit 8 picks one of two image styles.
                    tiles[x + col][y + row] = zoneType + (randomInt(2) << 8) + ((size - 1) << 4) + (pos << 6);
                }
            }
            return;
        } catch (Exception exception) {
            cityForm.showError("putnewarea");
            return;
        }
    }

    /**
     * 初始化地图
     */
    private void initMap() {
        try {
            // Fills every allocated cell with random ground before mapWidth and mapHeight are set.
            for (int x = 0; x < maxMapWidth; x++) {
                for (int y = 0; y < maxMapHeight; y++) {
                    setRandomTile(x, y);
                    developTotal[x][y] = 0;
                }
            }

            // Each cell is 10 by 10 pixels.
            cellWidth = cellHeight = 10;
            mapWidth = maxMapWidth;
            mapHeight = maxMapHeight;
            cursorCol = cursorRow = viewX = viewY = 0;

            // Keeps two cells between the cursor and the edge it moves toward.
            scrollMargin = 2;
            return;
        } catch (Exception exception) {
            cityForm.showError("initmap");
            return;
        }
    }

    /**
     * 设置随机空地
     * @param x 地图x坐标
     * @param y 地图y坐标
     */
    private void setRandomTile(int x, int y) {
        try {
            // Type 1 ground with a shade of 1 to 7 in bits 4-7, the range setTileColor maps to the
            // CCTL_ colours.
            tiles[x][y] = 1 + ((randomInt(7) + 1) << 4);
            return;
        } catch (Exception exception) {
            cityForm.showError("setextramap");
            return;
        }
    }

    /**
     * 清理选定区域
     */
    private void deleteArea() {
        try {
            // Normalises the anchor and cursor into a rectangle that includes both ends.
            int left = anchorCol < cursorCol ? anchorCol : cursorCol;
            int right = anchorCol < cursorCol ? cursorCol : anchorCol;
            int top = anchorRow < cursorRow ? anchorRow : cursorRow;
            int bottom = anchorRow < cursorRow ? cursorRow : anchorRow;
            for (int y = top; y <= bottom; y++) {
                for (int x = left; x <= right; x++) {
                    // Roads become plain ground with shade 15 (0xF1).
                    if ((tiles[x][y] & 0xf) == 5) {
                        tiles[x][y] = 241;
                    } else if ((tiles[x][y] & 0xf) == 6) {
                        // A crossing minus 4 is type 2 rail with the same joints, so only the road
                        // part is removed.
                        tiles[x][y] -= 4;
                    } else {
                        // Zones and facilities go as whole blocks through checkClear. Rail and
                        // stations stay.
                        checkClear(x, y);
                    }
                }
            }
            return;
        } catch (Exception exception) {
            cityForm.showError("deleteanother");
            return;
        }
    }

  /**
   * Scrolls so that the cursor cell sits at (offsetX, offsetY) on screen, then corrects the view
   * so that it keeps the margin, lands on whole cells and stays within the map.
   */
  private void centerView(int offsetX, int offsetY)
  {
    try
    {
      int cursorX = this.cellWidth * this.cursorCol;
      int cursorY = this.cellHeight * this.cursorRow;
      this.viewX = cursorX - offsetX;
      this.viewY = cursorY - offsetY;
      // Each axis is checked against the edge on the side of the map's half the cursor lies in.
      this.keepCursorVisible(this.cursorRow < this.mapHeight / 2 ? 1 : 2);
      this.keepCursorVisible(this.cursorCol < this.mapWidth / 2 ? 3 : 4);
      // Snap the view origin up to whole cells
      this.viewX = (this.viewX + this.cellWidth - 1) / this.cellWidth * this.cellWidth;
      this.viewY = (this.viewY + this.cellHeight - 1) / this.cellHeight * this.cellHeight;
      // After rounding up (viewX 23 becomes 30 with cellWidth 10), a view before the start is set
      // to 0, and one that would pass the far edge is pulled back so its last pixel meets the
      // map's last cell.
      if (this.viewX < 0)
        this.viewX = 0;
      else if (this.viewX + this.screenWidth >= this.cellWidth * this.mapWidth)
        this.viewX = this.cellWidth * this.mapWidth - this.screenWidth;
      if (this.viewY < 0)
        this.viewY = 0;
      else if (this.viewY + this.screenHeight >= this.cellHeight * this.mapHeight)
        this.viewY = this.cellHeight * this.mapHeight - this.screenHeight;
    }
    catch (Exception e)
    {
      this.cityForm.showError("setcsrposview");
    }
  }

  private void setCursor(int x, int y)
  {
    this.cursorCol = x;
    this.cursorRow = y;
    // Compares the cursor's map pixel column with four fifths of the screen width. Example: with
    // screenWidth 240 and cellWidth 10, columns up to 19 place the cursor one fifth from the left,
    // and later ones four fifths across.
    if (this.cursorCol * this.cellWidth < this.screenWidth * 4 / 5)
    {
      this.viewSide = 1;
      this.centerView(this.screenWidth / 5, this.screenHeight / 2);
    }
    else
    {
      this.viewSide = 2;
      this.centerView(this.screenWidth * 4 / 5, this.screenHeight / 2);
    }
  }

  /**
   * Centres on the middle car of the highlighted train, the car that checkTrainDia and
   * alightPassengers use.
   */
  private void moveCursorToTrain()
  {
    // Row-major index into the item tables. A negative column in trainX means there is nothing
    // to move to.
    int train = this.menuCol + this.menuRow * this.gridCols;
    if (this.trainX[train][1] >= 0)
      this.setCursor(this.trainX[train][1], this.trainY[train][1]);
  }

  // 1 = top edge, 2 = bottom edge, 3 = left edge, 4 = right edge
  private void keepCursorVisible(int edge)
  {
    // Each edge checks whether the cell scrollMargin beyond the cursor is on screen, and scrolls
    // only if it is not. Edge values other than 1 to 4 change nothing.
    try
    {
      if (edge == 1)
      {
        if (this.toScreenY(this.cursorRow - this.scrollMargin) >= 0)
          return;
        // Example: cursorRow 5, margin 2 and cellHeight 10 put viewY at 30, with row 3, two above
        // the cursor, at the top.
        if (this.cursorRow >= this.scrollMargin)
          this.viewY = (this.cursorRow - this.scrollMargin) * this.cellHeight;
        else
          this.viewY = 0;
      }
      else if (edge == 2)
      {
        if (this.toScreenY(this.cursorRow + this.scrollMargin) + this.cellHeight < this.screenHeight)
          return;
        // Example: screenHeight 200, cursorRow 30 and margin 2 give viewY = 300 - 170 = 130. The
        // cursor then sits 170 px down with two full rows below it. Near the map bottom, only the
        // rows that remain are kept.
        if (this.cursorRow < this.mapHeight - this.scrollMargin)
          this.viewY = this.cursorRow * this.cellHeight - (this.screenHeight - (this.scrollMargin + 1) * this.cellHeight);
        else
          this.viewY = this.cursorRow * this.cellHeight - (this.screenHeight - (this.mapHeight - this.cursorRow) * this.cellHeight);
      }
      else if (edge == 3)
      {
        if (this.toScreenX(this.cursorCol - this.scrollMargin) >= 0)
          return;
        if (this.cursorCol >= this.scrollMargin)
          this.viewX = (this.cursorCol - this.scrollMargin) * this.cellWidth;
        else
          this.viewX = 0;
      }
      else
      {
        if ((edge != 4) || (this.toScreenX(this.cursorCol + this.scrollMargin) + this.cellWidth < this.screenWidth))
          return;
        // Near the right map edge, only the columns that remain are kept visible.
        if (this.cursorCol >= this.mapWidth - this.scrollMargin)
        {
          this.viewX = this.cursorCol * this.cellWidth - (this.screenWidth - (this.mapWidth - this.cursorCol) * this.cellWidth);
          return;
        }
        this.viewX = this.cursorCol * this.cellWidth - (this.screenWidth - (this.scrollMargin + 1) * this.cellWidth);
      }
    }
    catch (Exception e)
    {
      this.cityForm.showError("coordview");
    }
  }

  // Lays (n == 0) or replaces rail along the straight or diagonal line from the anchor to the cursor
  private void layRail(int mode)
  {
    int length = 0;
    try
    {
      int direction;
      int startCol;
      int startRow;
      // Anchor and cursor on the same cell lay nothing.
      if (this.cursorCol == this.anchorCol && this.cursorRow == this.anchorRow)
        return;
      // Direction 1 runs down a column and 2 along a row, each starting at the smaller end.
      if (this.cursorCol == this.anchorCol)
      {
        direction = 1;
        length = Math.abs(this.cursorRow - this.anchorRow);
        startCol = this.cursorCol;
        startRow = this.cursorRow < this.anchorRow ? this.cursorRow : this.anchorRow;
      }
      else if (this.cursorRow == this.anchorRow)
      {
        direction = 2;
        length = Math.abs(this.cursorCol - this.anchorCol);
        startCol = this.cursorCol < this.anchorCol ? this.cursorCol : this.anchorCol;
        startRow = this.cursorRow;
      }
      else if (Math.abs(this.cursorCol - this.anchorCol) == Math.abs(this.cursorRow - this.anchorRow))
      {
        // Diagonals start at the left end. Equal signs give direction 3, running down and right;
        // otherwise direction 4 runs up and right. Example: anchor (2, 5) and cursor (5, 2) give
        // direction 4 from (2, 5), length 3.
        if (this.cursorCol - this.anchorCol == this.cursorRow - this.anchorRow)
        {
          length = Math.abs(this.cursorCol - this.anchorCol);
          startCol = this.cursorCol < this.anchorCol ? this.cursorCol : this.anchorCol;
          startRow = this.cursorCol < this.anchorCol ? this.cursorRow : this.anchorRow;
          direction = 3;
        }
        else
        {
          length = Math.abs(this.cursorCol - this.anchorCol);
          startCol = this.cursorCol < this.anchorCol ? this.cursorCol : this.anchorCol;
          startRow = this.cursorCol < this.anchorCol ? this.cursorRow : this.anchorRow;
          direction = 4;
        }
      }
      else
        return;
      // placeRail's false result is not checked, so a blocked tile is skipped and the rest of the
      // run is still laid. The run covers length + 1 tiles, both ends included.
      for (int i = 0; i <= length; i++)
      {
        if (mode == 0)
          this.placeRail(direction, startCol, startRow, i, length);
        else
          this.replaceRail(direction, startCol, startRow, i, length);
      }
    }
    catch (Exception e)
    {
      this.cityForm.showError("checksetrail");
    }
  }

  private void replaceRail(int direction, int startCol, int startRow, int index, int length)
  {
    try
    {
      int col;
      int row;
      int straight;
      switch (direction)
      {
        // straight is the joint pair of a through line along the run: 0x1100 for directions 1 and
        // 5, 0x4400 for 3 and 7, 0x2200 for 2 and 6, and 0x8800 for 4 and 8.
        case 1:
          col = startCol;
          row = startRow + index;
          straight = 4352;
          break;
        case 2:
          col = startCol + index;
          row = startRow;
          straight = 17408;
          break;
        case 3:
          col = startCol + index;
          row = startRow + index;
          straight = 8704;
          break;
        case 4:
          col = startCol + index;
          row = startRow - index;
          straight = 34816;
          break;
        default:
          return;
      }
      // Only rail, station rail and crossings can be removed.
      if (!this.isConnectable(col, row))
        return;
      int tile = this.tiles[col][row];
      // A cell that turns or branches first straightens each neighbour it was joined to through
      // its joints outside the run.
      if ((tile & 0xFF00) != straight)
      {
        this.updateJoints(col, row, straight);
      }
      else
      {
        // A straight cell at either end of the run releases the neighbour beyond that end. Example
        // for direction 1 at index 0: the cell above loses its joint 0x1000 that points down.
        if (index == 0)
        {
          switch (direction)
          {
            case 1:
              this.updateOneJoint(col, row - 1, 4096, 4352);
              break;
            case 2:
              this.updateOneJoint(col - 1, row, 16384, 17408);
              break;
            case 3:
              this.updateOneJoint(col - 1, row - 1, 8192, 8704);
              break;
            case 4:
              this.updateOneJoint(col - 1, row + 1, 32768, 34816);
              break;
          }
        }
        else if (index == length)
        {
          switch (direction)
          {
            case 1:
              this.updateOneJoint(col, row + 1, 256, 4352);
              break;
            case 2:
              this.updateOneJoint(col + 1, row, 1024, 17408);
              break;
            case 3:
              this.updateOneJoint(col + 1, row + 1, 512, 8704);
              break;
            case 4:
              this.updateOneJoint(col + 1, row - 1, 2048, 34816);
              break;
          }
        }
      }
      // Removing station rail frees its station and keeps only the low byte of the centre tile, so
      // checkGhostStation can register it again later.
      if ((tile & 0xF) == 3)
      {
        int station = this.getStopStationPos(col, row);
        if (station >= 0)
        {
          this.tiles[this.stationX[station]][this.stationY[station]] &= 255;
          this.deleteStation(station);
        }
      }
      // The cell becomes shade-15 ground, as in deleteArea.
      this.tiles[col][row] = 241;
    }
    catch (Exception e)
    {
      this.cityForm.showError("replaceonerail");
    }
  }

  private void updateJoints(int x, int y, int lineBits)
  {
    try
    {
      int lost;
      // lost holds the joints this tile loses when it becomes the through line lineBits. Each lost joint
      // names a neighbour whose joint back toward this tile is then straightened.
      if (((lost = this.tiles[x][y] & 0xFF00 & (lineBits ^ 0xFFFFFFFF)) & 0x100) != 0)
        this.updateOneJoint(x, y - 1, 4096, 4352);
      if ((lost & 0x200) != 0)
        this.updateOneJoint(x - 1, y - 1, 8192, 8704);
      // Example: a lost 0x400 (direction 3, left) makes the left neighbour release its 0x4000
      // (direction 7, right), which points back here.
      if ((lost & 0x400) != 0)
        this.updateOneJoint(x - 1, y, 16384, 17408);
      if ((lost & 0x800) != 0)
        this.updateOneJoint(x - 1, y + 1, 32768, 34816);
      if ((lost & 0x1000) != 0)
        this.updateOneJoint(x, y + 1, 256, 4352);
      if ((lost & 0x2000) != 0)
        this.updateOneJoint(x + 1, y + 1, 512, 8704);
      if ((lost & 0x4000) != 0)
        this.updateOneJoint(x + 1, y, 1024, 17408);
      if ((lost & 0x8000) != 0)
        this.updateOneJoint(x + 1, y - 1, 2048, 34816);
    }
    catch (Exception e)
    {
      this.cityForm.showError("setjointline");
    }
  }

  private void updateOneJoint(int col, int row, int mask, int cmask)
  {
    try
    {
      // Off-map neighbours and non-rail cells, including station rail and crossings, stay as they
      // are. So does a cell already on the given straight line.
      if (col < 0 || col >= this.mapWidth || row < 0 || row >= this.mapHeight)
        return;
      int tile = this.tiles[col][row];
      if ((tile & 0xF) != 2)
        return;
      int joints = tile & 0xFF00;
      if (joints == cmask)
        return;
      // A neighbour not joined through mask stays as it is.
      if ((joints & mask) == 0)
        return;
      int straight = joints;
      // Straighten the remaining half-joint into a through line
      switch (joints & (mask ^ 0xFFFFFFFF))
      {
        case 1024:
        case 16384:
          straight = 17408;
          break;
        case 256:
        case 4096:
          straight = 4352;
          break;
        case 512:
        case 8192:
          straight = 8704;
          break;
        case 2048:
        case 32768:
          straight = 34816;
          break;
      }
      // Keeps the low byte, so the type and any junction marker in bits 4-7 survive.
      this.tiles[col][row] = (straight + (tile & 0xFF));
    }
    catch (Exception e)
    {
      this.cityForm.showError("onejointline");
    }
  }

  private boolean placeRail(int direction, int startCol, int startRow, int index, int length)
  {
    try
    {
      int x;
      int y;
      int backDir;
      int foreDir;
      // backDir points to the previous cell of the run and foreDir to the next. Direction 1 runs
      // down, so back is 1 (up) and fore is 5 (down).
      switch (direction)
      {
        case 1:
          x = startCol;
          y = startRow + index;
          backDir = 1;
          foreDir = 5;
          break;
        case 2:
          x = startCol + index;
          y = startRow;
          backDir = 3;
          foreDir = 7;
          break;
        case 3:
          x = startCol + index;
          y = startRow + index;
          backDir = 2;
          foreDir = 6;
          break;
        case 4:
          x = startCol + index;
          y = startRow - index;
          backDir = 4;
          foreDir = 8;
          break;
        default:
          return true;
      }
      // Station centres and platform cells cannot take rail, and the run goes on past them.
      if (this.isStationTile(x, y))
        return false;
      int old;
      // Station rail stays only when the run follows it. 4355 is vertical station rail and 17411
      // horizontal, so a run crossing it is refused.
      if (((old = this.tiles[x][y]) & 0xF) == 3)
      {
        if ((old == 4355) && (direction != 1))
          return false;
        if ((old == 17411) && (direction != 2))
          return false;
      }
      // Zones and facilities under the cell are removed as whole blocks.
      this.checkClear(x, y);
      // old keeps the old tile, and every later decision reads old, since the tile itself is cleared
      // here.
      this.tiles[x][y] = 0;
      // At the run's first cell, existing rail may gain a branch toward the run through
      // canExtendRail, which writes the cell itself.
      if (index == 0)
      {
        if (((old & 0xF) == 2) && (this.canExtendRail(old, x, y, backDir)))
          return true;
        // Otherwise the back joint bends toward a neighbouring open rail end among backDir and its
        // two neighbours, tried in a fixed order, and that neighbour is turned to point here.
        // Example for direction 1: above-left (2) is tried first, then straight up (1), then
        // above-right (8).
        switch (direction)
        {
          case 1:
            if (this.isRailJoined(startCol, startRow, 2))
            {
              backDir = 2;
              this.changeAnotherJoin(startCol, startRow, 2);
            }
            else if (this.isRailJoined(startCol, startRow, 1))
            {
              this.changeAnotherJoin(startCol, startRow, 1);
            }
            else if (this.isRailJoined(startCol, startRow, 8))
            {
              backDir = 8;
              this.changeAnotherJoin(startCol, startRow, 8);
            }
            break;
          case 2:
            if (this.isRailJoined(startCol, startRow, 2))
            {
              backDir = 2;
              this.changeAnotherJoin(startCol, startRow, 2);
            }
            else if (this.isRailJoined(startCol, startRow, 3))
            {
              this.changeAnotherJoin(startCol, startRow, 3);
            }
            else if (this.isRailJoined(startCol, startRow, 4))
            {
              backDir = 4;
              this.changeAnotherJoin(startCol, startRow, 4);
            }
            break;
          case 3:
            if (this.isRailJoined(startCol, startRow, 3))
            {
              backDir = 3;
              this.changeAnotherJoin(startCol, startRow, 3);
            }
            else if (this.isRailJoined(startCol, startRow, 2))
            {
              this.changeAnotherJoin(startCol, startRow, 2);
            }
            else if (this.isRailJoined(startCol, startRow, 1))
            {
              backDir = 1;
              this.changeAnotherJoin(startCol, startRow, 1);
            }
            break;
          case 4:
            if (this.isRailJoined(startCol, startRow, 3))
            {
              backDir = 3;
              this.changeAnotherJoin(startCol, startRow, 3);
            }
            else if (this.isRailJoined(startCol, startRow, 4))
            {
              this.changeAnotherJoin(startCol, startRow, 4);
            }
            else if (this.isRailJoined(startCol, startRow, 5))
            {
              backDir = 5;
              this.changeAnotherJoin(startCol, startRow, 5);
            }
            break;
          default:
            return true;
        }
      }
      else if (length == index)
      {
        if (((old & 0xF) == 2) && (this.canExtendRail(old, x, y, foreDir)))
          return true;
        switch (direction)
        {
          case 1:
            if (this.isRailJoined(x, y, 4))
            {
              foreDir = 4;
              this.changeAnotherJoin(x, y, 4);
            }
            else if (this.isRailJoined(x, y, 5))
            {
              this.changeAnotherJoin(x, y, 5);
            }
            else if (this.isRailJoined(x, y, 6))
            {
              foreDir = 6;
              this.changeAnotherJoin(x, y, 6);
            }
            break;
          case 2:
            if (this.isRailJoined(x, y, 6))
            {
              foreDir = 6;
              this.changeAnotherJoin(x, y, 6);
            }
            else if (this.isRailJoined(x, y, 7))
            {
              this.changeAnotherJoin(x, y, 7);
            }
            else if (this.isRailJoined(x, y, 8))
            {
              foreDir = 8;
              this.changeAnotherJoin(x, y, 8);
            }
            break;
          case 3:
            if (this.isRailJoined(x, y, 5))
            {
              foreDir = 5;
              this.changeAnotherJoin(x, y, 5);
            }
            else if (this.isRailJoined(x, y, 6))
            {
              this.changeAnotherJoin(x, y, 6);
            }
            else if (this.isRailJoined(x, y, 7))
            {
              foreDir = 7;
              this.changeAnotherJoin(x, y, 7);
            }
            break;
          case 4:
            if (this.isRailJoined(x, y, 7))
            {
              foreDir = 7;
              this.changeAnotherJoin(x, y, 7);
            }
            else if (this.isRailJoined(x, y, 8))
            {
              this.changeAnotherJoin(x, y, 8);
            }
            else if (this.isRailJoined(x, y, 1))
            {
              foreDir = 1;
              this.changeAnotherJoin(x, y, 1);
            }
            break;
        }
      }
      // Joint bits are 128 << direction, so a horizontal middle cell gets 0x400 + 0x4000 = 0x4400.
      int joints = 128 << backDir;
      joints += 128 << foreDir;
      int kind = 2;
      // Station rail keeps type 3, and a straight cell beside an unregistered station centre
      // becomes station rail too.
      if (((old & 0xF) == 3) || (this.checkGhostStation(x, y, joints)))
        kind = 3;
      // Laying across a straight road makes a crossing: road shape 1 (0x10) with horizontal rail,
      // or road shape 2 (0x20) with vertical rail.
      if (((old & 0xF) == 5) && ((((old & 0xF0) == 16) && (joints == 17408)) || (((old & 0xF0) == 32) && (joints == 4352))))
        kind = 6;
      this.tiles[x][y] = (joints | kind);
    }
    catch (Exception e)
    {
      this.cityForm.showError("setonerail");
    }
    return true;
  }

  private boolean canExtendRail(int old, int col, int row, int dir)
  {
    // A successful result records the extra direction in bits 4..7 (dir << 4), so a tile already
    // extended this way is refused.
    if ((old & 0xF0) != 0)
      return false;
    // sideBits are dir and its two neighbours, oppositeBit is the single opposite direction, and
    // backBits are the opposite and its two neighbours. See getDirectionBits.
    int sideBits = getDirectionBits(dir, 1);
    int oppositeBit = getDirectionBits(dir, 2);
    int backBits = getDirectionBits(dir, 3);
    // The caller has already zeroed this tile; old is written back only for the isRailEnd check, and
    // the tile is zeroed again before the joint tests.
    this.tiles[col][row] = old;
    if (this.isRailEnd(col, row, backBits))
    {
      this.tiles[col][row] = 0;
      return false;
    }
    this.tiles[col][row] = 0;
    if ((old & oppositeBit) != 0)
      return false;
    // The old cell must already have rail toward dir or beside it. The result adds the opposite
    // joint and marks the junction, so trains route through chooseTrackBit there. Example: old
    // 0x2202 (directions 2 and 6), already joined down-right, with dir 1 becomes 0x3212.
    if (((old & sideBits) == 0) || ((old & 0xF0) != 0))
      return false;
    this.tiles[col][row] = (old | oppositeBit | dir << 4);
    return true;
  }

  private boolean checkGhostStation(int col, int row, int joints)
  {
    boolean flag = false;
    try
    {
      int y = -1;
      int x = -1;
      // Vertical rail (0x1100) looks left for a centre of orientation 3 (tile 52) and right for
      // orientation 7 (116). Horizontal rail (0x4400) looks up for orientation 1 (20) and down for
      // orientation 5 (84). Exact values mean the slot bits are 0.
      if (joints == 4352)
      {
        if ((col > 0) && (this.tiles[col - 1][row] == 52))
        {
          x = col - 1;
          y = row;
          flag = true;
        }
        if ((col < this.mapWidth - 1) && (this.tiles[col + 1][row] == 116))
        {
          x = col + 1;
          y = row;
          flag = true;
        }
      }
      else if (joints == 17408)
      {
        if ((row > 0) && (this.tiles[col][row - 1] == 20))
        {
          x = col;
          y = row - 1;
          flag = true;
        }
        if ((row < this.mapHeight - 1) && (this.tiles[col][row + 1] == 84))
        {
          x = col;
          y = row + 1;
          flag = true;
        }
      }
      if (!flag)
        return flag;
      int station;
      // The centre gets a new slot in bits 8 and up. With no free slot, the rail stays plain.
      if ((station = this.insertStation(x, y)) >= 0)
      {
        this.tiles[x][y] |= station << 8;
      }
      else
        flag = false;
    }
    catch (Exception e)
    {
      this.cityForm.showError("checkghoststation");
    }
    return flag;
  }

  // Adjusts the joint bits of the neighbour in direction dir so it points back at (col, row)
  private void changeAnotherJoin(int col, int row, int dir)
  {
    try
    {
      // Each case clears the neighbour's joints on its side facing this cell, then sets the one
      // pointing straight here. Example for dir 1: the cell above loses 0x3800 (directions 4, 5,
      // 6) and gains 0x1000 (direction 5).
      switch (dir)
      {
        case 1:
          this.tiles[col][row - 1] = (this.tiles[col][row - 1] & 0xFFFFC7FF) | 0x1000;
          break;
        case 2:
          this.tiles[col - 1][row - 1] = (this.tiles[col - 1][row - 1] & 0xFFFF8FFF) | 0x2000;
          break;
        case 3:
          this.tiles[col - 1][row] = (this.tiles[col - 1][row] & 0xFFFF1FFF) | 0x4000;
          break;
        case 4:
          this.tiles[col - 1][row + 1] = (this.tiles[col - 1][row + 1] & 0xFFFF3EFF) | 0x8000;
          break;
        case 5:
          this.tiles[col][row + 1] = (this.tiles[col][row + 1] & 0xFFFF7CFF) | 0x100;
          break;
        case 6:
          this.tiles[col + 1][row + 1] = (this.tiles[col + 1][row + 1] & 0xFFFFF8FF) | 0x200;
          break;
        case 7:
          this.tiles[col + 1][row] = (this.tiles[col + 1][row] & 0xFFFFF1FF) | 0x400;
          break;
        case 8:
          this.tiles[col + 1][row - 1] = (this.tiles[col + 1][row - 1] & 0xFFFFE3FF) | 0x800;
          break;
      }
    }
    catch (Exception e)
    {
      this.cityForm.showError("changeanotherjoin");
    }
  }

  private boolean isConnectable(int col, int row)
  {
    // Rail (2), station rail (3) and crossings (6) carry trains. Off-map cells never do.
    if ((col >= 0) && (col < this.mapWidth) && (row >= 0) && (row < this.mapHeight))
    {
      int kind;
      if (((kind = this.tiles[col][row] & 0xF) == 2) || (kind == 3) || (kind == 6))
        return true;
      return false;
    }
    return false;
  }

    /**
     * Tests whether the neighbour one step in direction dir (1..8, offsets as in stepDirection) has
     * an open rail end facing this cell. Each mask holds the opposite direction dir±4 plus the two
     * beside it; e.g. dir = 1 reads (col, row-1) with 0x3800 = directions 4, 5, 6. A map edge or a dir
     * outside 1..8 gives false.
     */
    private boolean isRailJoined(int col, int row, int dir)
    {
        boolean flag = false;
        try{
            switch(dir)
            {
            default:
                break;

            case 1:
                if(row > 0)
                {
                    int tile = tiles[col][row - 1];
                    if(isConnectable(col, row - 1) && (tile & 0x3800) != 0 && isRailEnd(col, row - 1, 0x3800))
                        flag = true;
                }
                break;

            case 2:
                if(col > 0 && row > 0)
                {
                    int tile = tiles[col - 1][row - 1];
                    if(isConnectable(col - 1, row - 1) && (tile & 0x7000) != 0 && isRailEnd(col - 1, row - 1, 0x7000))
                        flag = true;
                }
                break;

            case 3:
                if(col > 0)
                {
                    int tile = tiles[col - 1][row];
                    if(isConnectable(col - 1, row) && (tile & 0xe000) != 0 && isRailEnd(col - 1, row, 0xe000))
                        flag = true;
                }
                break;

            case 4:
                if(col > 0 && row < mapHeight - 1)
                {
                    int tile = tiles[col - 1][row + 1];
                    if(isConnectable(col - 1, row + 1) && (tile & 0xc100) != 0 && isRailEnd(col - 1, row + 1, 0xc100))
                        flag = true;
                }
                break;

            case 5:
                if(row < mapHeight - 1)
                {
                    int tile = tiles[col][row + 1];
                    if(isConnectable(col, row + 1) && (tile & 0x8300) != 0 && isRailEnd(col, row + 1, 0x8300))
                        flag = true;
                }
                break;

            case 6:
                if(col < mapWidth - 1 && row < mapHeight - 1)
                {
                    int tile = tiles[col + 1][row + 1];
                    if(isConnectable(col + 1, row + 1) && (tile & 0x700) != 0 && isRailEnd(col + 1, row + 1, 0x700))
                        flag = true;
                }
                break;

            case 7:
                if(col < mapWidth - 1)
                {
                    int tile = tiles[col + 1][row];
                    if(isConnectable(col + 1, row) && (tile & 0xe00) != 0 && isRailEnd(col + 1, row, 0xe00))
                        flag = true;
                }
                break;

            case 8:
                if(col < mapWidth - 1 && row > 0)
                {
                    int tile = tiles[col + 1][row - 1];
                    if(isConnectable(col + 1, row - 1) && (tile & 0x1c00) != 0 && isRailEnd(col + 1, row - 1, 0x1c00))
                        flag = true;
                }
                break;
            }
        } catch (Exception exception) {
        	cityForm.showError("checkrailjoin");
        }
        return flag;
    }
    
    /**
     * Looks only at the first direction, in order 1..8, present in both the mask and the tile. That
     * end is open (true) when the neighbour that way is off the map, not connectable, or lacks the
     * opposite bit; e.g. direction 1 needs 0x1000 (direction 5) on (col, row-1). No shared direction,
     * or a matched neighbour, gives false; later directions in the mask are never examined.
     */
    private boolean isRailEnd(int col, int row, int mask){
        boolean flag = false;
        
        try{
            int state = 0;
            // bits 0x100..0x8000 of a tile are the rail directions 1..8
            int bit = 128;
            int i = 0;
            do{
                if(i >= 8)
                    break;
                bit <<= 1;
                if((bit & mask) != 0 && (bit & tiles[col][row]) != 0)
                {
                    state = 1;
                    switch(i + 1)
                    {
                    case 1:
                        if(row > 0 && isConnectable(col, row - 1) && (tiles[col][row - 1] & 0x1000) != 0)
                            state = 2;
                        break;

                    case 2:
                        if(row > 0 && col > 0 && isConnectable(col - 1, row - 1) && (tiles[col - 1][row - 1] & 0x2000) != 0)
                            state = 2;
                        break;

                    case 3:
                        if(col > 0 && isConnectable(col - 1, row) && (tiles[col - 1][row] & 0x4000) != 0)
                            state = 2;
                        break;

                    case 4:
                        if(col > 0 && row < mapHeight - 1 && isConnectable(col - 1, row + 1) && (tiles[col - 1][row + 1] & 0x8000) != 0)
                            state = 2;
                        break;

                    case 5:
                        if(row < mapHeight - 1 && isConnectable(col, row + 1) && (tiles[col][row + 1] & 0x100) != 0)
                            state = 2;
                        break;

                    case 6:
                        if(col < mapWidth - 1 && row < mapHeight - 1 && isConnectable(col + 1, row + 1) && (tiles[col + 1][row + 1] & 0x200) != 0)
                            state = 2;
                        break;

                    case 7:
                        if(col < mapWidth - 1 && isConnectable(col + 1, row) && (tiles[col + 1][row] & 0x400) != 0)
                            state = 2;
                        break;

                    case 8:
                        if(col < mapWidth - 1 && row > 0 && isConnectable(col + 1, row - 1) && (tiles[col + 1][row - 1] & 0x800) != 0)
                            state = 2;
                        break;

                    default:
                        break;
                    }
                }
                if(state > 0)
                    break;
                i++;
            } while(true);
            if(state == 1)
                flag = true;
            else
            if(state == 2)
                flag = false;
        } catch (Exception exception) {
        	cityForm.showError("checkrailend");
        }
        return flag;
    }
    
    /**
     * stationX = -1 marks a free slot for insertStation. selectedStation -1 means no station is selected,
     * which hides the name lines in drawStationMenu.
     */
    private void initStations()
    {
        try{
            for(int i = 0; i < maxStations; i++)
            {
                stationX[i] = -1;
                stationY[i] = -1;
                stationUsers[i] = 0;
                // Placeholder name until putStation names the slot.
                stationNames[i] = "station";
            }
    
            selectedStation = -1;
        } catch (Exception exception) {
        	cityForm.showError("initstation");
        }
    }
    
    private boolean isStationTile(int col, int row)
    {
        boolean flag = false;
        // Indexes tiles directly, so (col, row) must be on the map. Type 4 covers station centres
        // and their platform cells.
        if((tiles[col][row] & 0xf) == 4)
            flag = true;
        return flag;
    }
    
    /**
     * Takes the first slot whose stationX is negative and returns its index, or -1 when all
     * maxStations slots are taken. The count in stationUsers is reset; the name is left as it was.
     */
    private int insertStation(int col, int row)
    {
        
        int slot = -1;
        
        try {
        	for(int i = 0; i < maxStations; i++)
            {
                if(stationX[i] >= 0)
                    continue;
                stationX[i] = col;
                stationY[i] = row;
                stationUsers[i] = 0;
                slot = i;
                break;
            }
        } catch (Exception exception) {
        	cityForm.showError("insertstationdim");
        }
        return slot;
    }
    
    /**
     * Frees the slot and sets every stopStations entry pointing at it to -1 across all trainCount rows.
     * stationUsers and stationNames keep their values until the slot is reused.
     */
    private void deleteStation(int slot)
    {
        
        try {
        	stationX[slot] = -1;
            stationY[slot] = -1;
            for(int train = 0; train < trainCount; train++)
            {
                for(int stop = 0; stop < routeLength; stop++)
                    if(stopStations[train][stop] == slot)
                        stopStations[train][stop] = -1;
    
            }
        } catch (Exception exception) {
        	cityForm.showError("deletestationdim");
        }
    }
    
    /**
     * Returns the occupied slot at (col, row) among the maxStations slots, or -1.
     */
    private int findStation(int col, int row){
        int slot =-1;
        for(int i = 0; i < maxStations;i++){
            if(stationX[i] >= 0 && stationX[i] == col && stationY[i] == row){
                slot = i; 
                break;
            }
        }
        return slot;
    }
    
    private void drawStationMenu(Graphics g){
        
        
        try {
        	g.setFont(smallFont);
            // In view mode 2 the panel starts one cell from the left edge; otherwise it ends one
            // character width before the right edge. It is 17 characters wide and starts half a
            // digit height below the top.
            int x = (viewSide == 2 ? digitWidth : screenWidth - charWidth * 18);
            int y = digitHeight / 2;
            drawWindowFrame(g, x, y, charWidth * 17, lineHeight * 6);
            int textX = x + digitWidth;
            int textY = y + (digitWidth / 2 + lineHeight);
            // The name and passenger lines need a selected slot that is still occupied.
            if(selectedStation >= 0 && stationX[selectedStation] >= 0)
            {
                drawShadowText(g, textX + digitWidth, textY, "[" + stationNames[selectedStation] + "\u99C5]");
                drawShadowText(g, textX + digitWidth, textY + lineHeight, "\u5229\u7528\u5BA2" + stationUsers[selectedStation] + "");
            }
            // The option lines start two lines lower whether or not the name lines are drawn.
            int optionY = textY + (digitHeight + lineHeight * 2);
            drawShadowText(g, textX, optionY, "1:\u914D\u7F6E\u30FB\u64A4\u53BB");
            drawShadowText(g, textX, optionY + lineHeight, "2:\u99C5\u540D\u5909\u66F4");
            drawShadowText(g, textX, optionY + lineHeight * 2, "0:\u623B\u308B");
        } catch (Exception exception) {      	
        	cityForm.showError("drawstationmenu");
        }
        
    }
    
    private void putStation()
    {
        boolean flag = true;
        
        try{
            // While a station is selected (actionLock 1), FIRE neither places nor removes.
            if(actionLock != 0)
                return;
            // handleInput keeps the cursor one cell inside the map in station mode, so the
            // footprints below, which reach one cell past the cursor, stay on the map.
            int tile = tiles[cursorCol][cursorRow];
    
            switch(tile & 0xf)
            {
            // On a centre, removal frees the slot and resets the three platform cells to random
            // ground.
            case 4:
                deleteStation(tile >> 8);
                switch(tile & 0xf0)
                {
                case 16:
                case 80:
                    setRandomTile(cursorCol - 1, cursorRow);
                    setRandomTile(cursorCol, cursorRow);
                    setRandomTile(cursorCol + 1, cursorRow);
                    // Clearing bit 0 turns station rail into plain rail with the same joints:
                    // 0x4403 becomes 0x4402. Orientation 1 has its rail below the platform, 5
                    // above it, 3 to the right and 7 to the left.
                    if((tile & 0xf0) == 16)
                        tiles[cursorCol][cursorRow + 1] &= 0xfffe;
                    else
                        tiles[cursorCol][cursorRow - 1] &= 0xfffe;
                    break;
    
                case 48:
                case 112:
                    setRandomTile(cursorCol, cursorRow - 1);
                    setRandomTile(cursorCol, cursorRow);
                    setRandomTile(cursorCol, cursorRow + 1);
                    if((tile & 0xf0) == 48)
                        tiles[cursorCol + 1][cursorRow] &= 0xfffe;
                    else
                        tiles[cursorCol - 1][cursorRow] &= 0xfffe;
                    break;
                }
                return;
            }
            // With no free slot nothing is written and message 13 shows.
            int free = 0;
            for(int i = 0; i < maxStations; i++)
                if(stationX[i] < 0)
                    free++;
            flag = free > 0;
            // Each case checks its footprint for an existing station tile first; only if none is
            // found are the cells cleared through checkClear and the new tiles written. A break
            // leaves only the inner loop, but flag stays false. Any other stationDir places just
            // the centre tile.
            switch(stationDir)
            {
            // Orientation 1 uses the 3 by 2 block from (cursorCol - 1, cursorRow). The row below
            // gets straight horizontal rail 0x4402 with station rail 0x4403 under the centre, and
            // the cells beside the centre become platform cells (4).
            case 1:
                for(int i = cursorCol - 1; i <= cursorCol + 1; i++)
                {
                    for(int j = cursorRow; j <= cursorRow + 1; j++)
                        if(isStationTile(i, j))
                        {
                            flag = false;
                            break;
                        }
    
                }
    
                if(flag == true)
                {
                    for(int i = cursorCol - 1; i <= cursorCol + 1; i++)
                    {
                        for(int j = cursorRow; j <= cursorRow + 1; j++){
                            checkClear(i, j);
                        }
    
                    }
    
                    tiles[cursorCol - 1][cursorRow + 1] = tiles[cursorCol + 1][cursorRow + 1] = 17410;
                    tiles[cursorCol][cursorRow + 1] = 17411;
                    tiles[cursorCol - 1][cursorRow] = tiles[cursorCol + 1][cursorRow] = 4;
                }
                break;

            // Orientation 3 uses a 2 by 3 block, with vertical rail 0x1102 and station rail 0x1103
            // in the column to the right.
            case 3:
                for(int i = cursorCol; i <= cursorCol + 1; i++)
                {
                    for(int j = cursorRow - 1; j <= cursorRow + 1; j++){
                        if(isStationTile(i, j))
                        {
                            flag = false;
                            break;
                        }
                    }
    
                }
    
                if(flag == true)
                {
                    for(int i = cursorCol; i <= cursorCol + 1; i++)
                    {
                        for(int j = cursorRow - 1; j <= cursorRow + 1; j++){
                            checkClear(i, j);
                        }
    
                    }
    
                    tiles[cursorCol + 1][cursorRow - 1] = tiles[cursorCol + 1][cursorRow + 1] = 4354;
                    tiles[cursorCol + 1][cursorRow] = 4355;
                    tiles[cursorCol][cursorRow - 1] = tiles[cursorCol][cursorRow + 1] = 4;
                }
                break;

            // Orientation 5 mirrors orientation 1, with the rail row above the platform.
            case 5:
                for(int i = cursorCol - 1; i <= cursorCol + 1; i++)
                {
                    for(int j = cursorRow - 1; j <= cursorRow; j++){
                        if(isStationTile(i, j))
                        {
                            flag = false;
                            break;
                        }
                    }
    
                }
    
                if(flag == true)
                {
                    for(int i = cursorCol - 1; i <= cursorCol + 1; i++)
                    {
                        for(int j = cursorRow - 1; j <= cursorRow; j++){
                            checkClear(i, j);
                        }
    
                    }
    
                    tiles[cursorCol - 1][cursorRow - 1] = tiles[cursorCol + 1][cursorRow - 1] = 17410;
                    tiles[cursorCol][cursorRow - 1] = 17411;
                    tiles[cursorCol - 1][cursorRow] = tiles[cursorCol + 1][cursorRow] = 4;
                }
                break;

            // Orientation 7 mirrors orientation 3, with the rail column to the left.
            case 7:
                for(int i = cursorCol - 1; i <= cursorCol; i++)
                {
                    for(int j = cursorRow - 1; j <= cursorRow + 1; j++){
                        if(isStationTile(i, j))
                        {
                            flag = false;
                            break;
                        }
                    }
    
                }
    
                if(flag == true)
                {
                    for(int i = cursorCol - 1; i <= cursorCol; i++)
                    {
                        for(int j = cursorRow - 1; j <= cursorRow + 1; j++){
                            checkClear(i, j);
                        }
    
                    }
    
                    tiles[cursorCol - 1][cursorRow - 1] = tiles[cursorCol - 1][cursorRow + 1] = 4354;
                    tiles[cursorCol - 1][cursorRow] = 4355;
                    tiles[cursorCol][cursorRow - 1] = tiles[cursorCol][cursorRow + 1] = 4;
                }
                break;
            }
            if(flag == true)
            {
                int slot = insertStation(cursorCol, cursorRow);
                // Centre tile: kind 4, orientation stationDir in bits 4..7, slot index from bit 8;
                // e.g. slot 2 with orientation 1 gives 4 + 16 + 512 = 532.
                tiles[cursorCol][cursorRow] = 4 + (stationDir << 4) + (slot << 8);
                // Default names count from 1: slot 0 becomes STATION1.
                stationNames[slot] = "STATION" + (slot + 1);
            } else
            {
                // flag false with a free slot means a station was in the way (message 11). With no
                // free slot the message is 13.
                pushMessage(free > 0 ? 11 : 13, 1, 0, 0);
            }
        } catch (Exception exception) {
        	cityForm.showError("putstation");
        }
    }
    
    
    
    /**
     * -1 in trainX and trainY marks a train slot that is off the map; moveTrains skips
     * it.
     */
    private void initTrains()
    {
        try{
            for(int i = 0; i < trainCount; i++)
            {
                for(int j = 0; j < trainSegments; j++)
                {
                    trainX[i][j] = -1;
                    trainY[i][j] = -1;
                }
    
                // Every train starts listed, at speed 1, free to run and with the default schedule
                // from initTrainDia.
                trainSpeed[i] = 1;
                trainListed[i] = 1;
                trainRunState[i] = 0;
                trainWaitTime[i] = 0;
                initTrainDia(i);
            }
        } catch (Exception exception) {
        	cityForm.showError("inittrain");
        }
    }
    
    private boolean setTrain(int train, int col, int row)
    {
        boolean flag = true;
        try{
            // Until placement succeeds, every segment sits on (col, row) with direction 0.
            for(int seg = 0; seg < trainSegments; seg++)
            {
                trainX[train][seg] = col;
                trainY[train][seg] = row;
                trainDirs[train][seg] = 0;
            }
    
            // Scans bits 0x100 to 0x8000, which stand for directions 1 to 8.
            int bit = 128;
            int tile = tiles[col][row];
            int i = 0;
            // dir becomes the lowest rail direction on the tile; -1 means the tile has no rail bits
            // and message 13 is queued.
            int dir = -1;
            do
            {
                if(i >= 8)
                    break;
                bit <<= 1;
                if((tile & bit) != 0)
                {
                    dir = i + 1;
                    break;
                }
                i++;
            } while(true);
    
            if(dir >= 0)
            {
                // Index 0 is the head one step along dir, 1 the picked cell, 2 the tail one step
                // the other way; all three must be connectable. These arrays have length 3, so
                // trainSegments must not exceed 3.
                int cols[] = new int[3];
                int step[] = new int[3];
                int rows[] = new int[3];
                int dirs[] = new int[3];
                step[0] = col;
                cols[1] = col;
                step[1] = row;
                rows[1] = row;
                step[2] = dir;
                dirs[1] = dir;
                stepDirection(step);
                cols[0] = step[0];
                rows[0] = step[1];
                dirs[0] = step[2];
                // The tail's direction is the cell's other exit, found by masking out dir.
                int backDir = getReversedDir(cols[1], rows[1], dirs[1]);
                step[0] = col;
                step[1] = row;
                step[2] = backDir;
                stepDirection(step);
                cols[2] = step[0];
                rows[2] = step[1];
                dirs[2] = step[2];
                for(int seg = 0; seg < 3; seg++){
                    if(!(flag = isConnectable(cols[seg], rows[seg])))
                        break;
                }
    
                if(flag)
                {
                    for(int seg = 0; seg < trainSegments; seg++)
                    {
                        trainX[train][seg] = cols[seg];
                        trainY[train][seg] = rows[seg];
                        trainDirs[train][seg] = dirs[seg];
                    }
    
                    // The head's direction becomes its exit on the head cell, and the tail's
                    // direction is then recomputed.
                    setTrainNextDir(train);
                    trainDirs[train][2] = computeNextDir(trainX[train][2], trainY[train][2], trainDirs[train][2]);
                    trainDirs[train][2] = getSegmentDir(train, 2);
                    // Placing resets the stops and branches, so a moved train starts with no
                    // schedule.
                    initTrainDia(train);
                } else{
                    pushMessage(12, 1, 0, 0);
                }
            } else{
                flag = false;
                pushMessage(13, 1, 0, 0);
            }
            // A failed placement leaves the train off the map, as the grid's remove key does.
            if(!flag)
                trainX[train][0] = trainX[train][1] = trainY[train][0] = trainY[train][1] = -1;
        } catch (Exception exception) {
        	cityForm.showError("settrain");
        }

        return flag;
    }
    
    /**
     * Moves pos = {col, row, dir} one cell along dir, as (column, row) offsets: 1 (0,-1), 2
     * (-1,-1), 3 (-1,0), 4 (-1,+1), 5 (0,+1), 6 (+1,+1), 7 (+1,0), 8 (+1,-1). Directions d and d±4
     * are opposite. Any other dir leaves the cell unchanged, and results are not bounded to the
     * map.
     */
    private static void stepDirection(int pos[])
    {
        int col = pos[0];
        int row = pos[1];
        int dir = pos[2];
        switch(dir)
        {
        case 1:
            row--;
            break;

        case 2:
            col--;
            row--;
            break;

        case 3:
            col--;
            break;

        case 4:
            col--;
            row++;
            break;

        case 5:
            row++;
            break;

        case 6:
            col++;
            row++;
            break;

        case 7:
            col++;
            break;

        case 8:
            col++;
            row--;
            break;
        }
        pos[0] = col;
        pos[1] = row;
        pos[2] = dir;
    }
    
    private int getDirFromFlag(int bits)
    {
        int dir = 0;
        try{
            // Returns the lowest direction whose bit is set, or 0 for none. Example: 0x4400 gives
            // 3.
            int bit = 128;
            for(int i = 0; i < 8; i++)
            {
                bit <<= 1;
                if((bits & bit) != 0)
                {
                    dir = i + 1;
                    break;
                }
            }
    
        } catch (Exception exception) {
        	cityForm.showError("getdirfromflg");
        }
        return dir;
    }
    
    private void moveTrains()
    {
        
        try{
            for(int train = 0; train < trainCount; train++)
            {
                int col = trainX[train][0];
                int row = trainY[train][0];
                if(col < 0 || row < 0)
                    continue;
                // trainRunState 0 means running. Any other value holds the train until isTrainReady,
                // after which fares are computed and it runs again.
                if(trainRunState[train] == 0)
                {
                    // An open end ahead turns the train around in place instead of moving it.
                    if(isRailEnd(col, row, 128 << trainDirs[train][0]))
                    {
                        reverseTrain(train);
                        continue;
                    }
                    // Steps the head one cell along its direction, with the offsets listed at
                    // stepDirection.
                    switch(trainDirs[train][0])
                    {
                    case 1:
                        row--;
                        break;

                    case 2:
                        col--;
                        row--;
                        break;

                    case 3:
                        col--;
                        break;

                    case 4:
                        col--;
                        row++;
                        break;

                    case 5:
                        row++;
                        break;

                    case 6:
                        col++;
                        row++;
                        break;

                    case 7:
                        col++;
                        break;

                    case 8:
                        col++;
                        row--;
                        break;
                    }
                    // A cell under another train's head or tail holds this train for the frame.
                    // Another train's middle car does not block.
                    if(isTrainOccupied(col, row, train))
                        continue;
                    // Running off the rail also reverses the train.
                    if(!isConnectable(col, row))
                    {
                        reverseTrain(train);
                        continue;
                    }
                    // Each car moves into the place of the one in front, tail first, so nothing is
                    // overwritten before it is copied.
                    for(int seg = 1; seg >= 0; seg--)
                    {
                        trainX[train][seg + 1] = trainX[train][seg];
                        trainY[train][seg + 1] = trainY[train][seg];
                        trainDirs[train][seg + 1] = trainDirs[train][seg];
                    }
    
                    trainX[train][0] = col;
                    trainY[train][0] = row;
                    // Chooses the head's exit on its new cell, honouring branch entries at
                    // junctions.
                    setTrainNextDir(train);
                    // Passengers alight only when checkTrainDia reports a non-negative
                    // result.
                    if(checkTrainDia(train) >= 0)
                        alightPassengers(train);
                    continue;
                }
                // A held train stays here until its time comes, then boards passengers and runs
                // again.
                if(!isTrainReady(train))
                    continue;
                setTrainPassengers(train);
                trainRunState[train] = 0;
                trainWaitTime[train] = 0;
            }
        } catch (Exception exception) {
        	cityForm.showError("movetrain");
        }
        
    }
    
    /**
     * A train never blocks itself, and a slot with trainX[i][0] < 0 never blocks.
     */
    private boolean isTrainOccupied(int col, int row, int self)
    {
        boolean flag = false;
        for(int i = 0; i < trainCount; i++)
        {
            if(trainX[i][0] < 0 || i == self)
                continue;
            if(trainX[i][0] == col && trainY[i][0] == row || trainX[i][2] == col && trainY[i][2] == row)
            {
                flag = true;
                break;
            }
        }
    
        return flag;
    }
    
    private boolean isTrainReady(int train)
    {
        boolean flag = false;
        // Exact equality: if trainWaitTime steps past minute (or hour) without equalling it, the
        // train keeps waiting.
        if(trainRunState[train] == 1 && trainWaitTime[train] == minute)
            flag = true;
        else
        if(trainRunState[train] == 2 && trainWaitTime[train] == hour && minute == 0)
            flag = true;
        return flag;
    }
    
    /**
     * The station is looked up beside the middle segment (index 1). The load goes to that slot's
     * stationUsers and to developTotal at that cell, then boardingCount is zeroed. With no adjacent
     * station, nothing changes.
     */
    private void alightPassengers(int train)
    {
        try{
            int col = trainX[train][1];
            int row = trainY[train][1];
            
            int station;
    
            if((station = getTrainStopStation(train)) < 0)
                return;
            stationUsers[station] += boardingCount[train];
            developTotal[col][row] += boardingCount[train];
            boardingCount[train] = 0;
        } catch (Exception exception) {
        	cityForm.showError("offtrainpass");
        }
        
    }
    
    private int getTrainStopStation(int train){
        // Uses the middle car's cell.
        return getStopStationPos(trainX[train][1], trainY[train][1]);
    }
    
    private int getStopStationPos(int col, int row){
        int station = -1;
        try{
            int tile;
            int centre;
            // Only exact straight station rail counts. 17411 (0x4403) looks above for a centre of
            // orientation 1 and below for orientation 5; 4355 (0x1103) looks left for 3 and right
            // for 7. The slot is bits 8-15 of that centre, and if both sides match, the later
            // check wins.
            if((tile = tiles[col][row]) == 17411)
            {
                if(row > 0 && ((centre = tiles[col][row - 1]) & 0xff) == 20)
                    station = (centre & 0xff00) >> 8;
                if(row < mapHeight - 1 && ((centre = tiles[col][row + 1]) & 0xff) == 84)
                    station = (centre & 0xff00) >> 8;
            } else
            if(tile == 4355)
            {
                if(col > 0 && ((centre = tiles[col - 1][row]) & 0xff) == 52)
                    station = (centre & 0xff00) >> 8;
                if(col < mapWidth - 1 && ((centre = tiles[col + 1][row]) & 0xff) == 116)
                    station = (centre & 0xff00) >> 8;
            }
        } catch (Exception exception) {
        	cityForm.showError("getstopstationpos");
        }
        
        return station;
    }

    // 中間車の周辺と時刻から乗客数を決める
    private void setTrainPassengers(int curidx)
    {
        int total = 0;
        try
        {
            // Scans the 21 by 21 square around the middle car, clipped to the map.
            int cx = trainX[curidx][1];
            int cy = trainY[curidx][1];
            for (int dy = -10; dy <= 10; dy++)
            {
                for (int dx = -10; dx <= 10; dx++)
                {
                    int x = cx + dx;
                    int y = cy + dy;
                    if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight)
                    {
                        int id = tiles[x][y] & 0x0f;
                        // The weight is 11 minus the larger signed offset. Example: dx 3 and dy 1
                        // give range 3 and weight 8.
                        int range = dx >= dy ? dx : dy;
                        // Basic points times weight times a random 1 to 8, divided by 100.
                        // Example: 20 points, weight 8 and factor 4 give 6.
                        int point = getBasicPoint(x, y) * (10 - range + 1) * (1 + randomInt(8)) / 100;
                        // Residential doubles at 7 and 8 o'clock and falls to a fifth before 6 and
                        // after 20.
                        if (id == 7)
                        {
                            if (hour != 7 && hour != 8)
                            {
                                if (hour < 6 || hour > 20)
                                {
                                    point = point / 5;
                                }
                            }
                            else
                            {
                                point = point * 2;
                            }
                        }
                        else if (id == 8)
                        {
                            // Commercial is a tenth up to 6, half up to 12, full up to 16 and
                            // triple up to 21; later hours stay full.
                            if (hour <= 6)
                            {
                                point = point / 10;
                            }
                            else if (hour <= 12)
                            {
                                point = point / 2;
                            }
                            else if (hour <= 16)
                            {
                                point = point * 1;
                            }
                            else if (hour <= 21)
                            {
                                point = point * 3;
                            }
                        }
                        else if (id == 9)
                        {
                            // Industrial doubles at 17 and 18, is a twentieth before 8 and a fifth
                            // before 11.
                            if (hour != 17 && hour != 18)
                            {
                                if (hour < 8)
                                {
                                    point = point / 20;
                                }
                                else if (hour < 11)
                                {
                                    point = point / 5;
                                }
                            }
                            else
                            {
                                point = point * 2;
                            }
                        }
                        else
                        {
                            // Other tile types add nothing.
                            continue;
                        }
                        total = total + point;
                    }
                }
            }
            // The total is divided by 10 and capped at 600, then scaled by (90 + randomInt(30)) /
            // 100. With the cap and randomInt(30) returning 0, the count is 540.
            int passengers = total / 10;
            if (passengers > 600)
            {
                passengers = 600;
            }
            boardingCount[curidx] = passengers * (90 + randomInt(30)) / 100;
        }
        catch (Exception e)
        {
            cityForm.showError("settrainpass");
        }
    }

    // 駅に着いた列車のダイヤ設定を反映する
    private int checkTrainDia(int curidx)
    {
        int ret = -1;
        try
        {
            int x = trainX[curidx][1];
            int y = trainY[curidx][1];
            // Returns -1 unless the middle car is on station rail.
            if ((tiles[x][y] & 0x0f) != 3)
            {
                return ret;
            }
            int start = nextStopIndex[curidx];
            int idx = start;
            int station = getStopStationPos(x, y);
            // Station rail not tied to a station also returns -1.
            if (station >= 0)
            {
                // Scans every schedule entry once, starting at nextStopIndex and wrapping, so the
                // first entry for this station at or after that index is the one applied.
                do
                {
                    if (stopStations[curidx][idx] == station)
                    {
                        int time = stopTimes[curidx][idx];
                        // Hour codes hold the train until that hour, 25 lets it through, and 30 to
                        // 34 hold it for some minutes.
                        if (time >= 0 && time < 24)
                        {
                            trainWaitTime[curidx] = time;
                            trainRunState[curidx] = 2;
                        }
                        else if (time == 25)
                        {
                            trainRunState[curidx] = 0;
                            trainWaitTime[curidx] = 0;
                        }
                        else if (time >= 30 && time <= 34)
                        {
                            setTrainWaitMinutes(curidx, time);
                        }
                        // Reversal follows the stop setting, so the train leaves in the other
                        // direction once released.
                        if (stopReverse[curidx][idx] == 1)
                        {
                            reverseTrain(curidx);
                        }
                        // Example: with routeLength 10, a match at entry 9 sets the next start to
                        // 0.
                        nextStopIndex[curidx] = idx + 1;
                        if (nextStopIndex[curidx] >= routeLength)
                        {
                            nextStopIndex[curidx] = 0;
                        }
                        return 1;
                    }
                    idx++;
                    if (idx >= routeLength)
                    {
                        idx = 0;
                    }
                } while (idx != start);

                // 経由設定にない駅は基本設定に従う
                if (defaultStopTime[curidx] == 25)
                {
                    trainRunState[curidx] = 0;
                    trainWaitTime[curidx] = 0;
                }
                else if (defaultStopTime[curidx] >= 30 && defaultStopTime[curidx] <= 34)
                {
                    setTrainWaitMinutes(curidx, defaultStopTime[curidx]);
                }
                // Returns 0 for a station missing from the schedule. moveTrains alights passengers
                // for both 0 and 1.
                return 0;
            }
            return -1;
        }
        catch (Exception e)
        {
            cityForm.showError("checktraindia");
            return ret;
        }
    }

    private void setTrainWaitMinutes(int curidx, int code)
    {
        try
        {
            switch (code)
            {
                case 30:
                    trainWaitTime[curidx] = minute + 5;
                    break;
                case 31:
                    trainWaitTime[curidx] = minute + 10;
                    break;
                case 32:
                    trainWaitTime[curidx] = minute + 20;
                    break;
                case 33:
                    trainWaitTime[curidx] = minute + 30;
                    break;
                case 34:
                    trainWaitTime[curidx] = minute + 60;
                    break;
                default:
                    break;
            }
            // The target minute wraps past the hour. Example: minute 55 with code 31 gives 65,
            // then 5. Code 34 adds 60 and removes it again, so the train waits for the same minute
            // one hour later.
            if (trainWaitTime[curidx] >= 60)
            {
                trainWaitTime[curidx] -= 60;
            }
            // Every code sets state 1. Codes outside 30 to 34 keep the previous trainWaitTime.
            trainRunState[curidx] = 1;
        }
        catch (Exception e)
        {
            cityForm.showError("settrainwaitmin");
        }
    }

    private static int getDirectionBits(int index, int level)
    {
        int ret = 0;
        int dr1 = 0;
        int dr2 = 0;
        int dr3 = 0;

        // Level 1 gives index and its two neighbours, level 2 the opposite direction, and level 3
        // the opposite and its two neighbours. Example: index 3 (left) gives 0x0E00 (2, 3, 4),
        // 0x4000 (7) and 0xE000 (6, 7, 8).
        switch (index)
        {
            case 1:
                dr1 = 0x8300;
                dr2 = 0x1000;
                dr3 = 0x3800;
                break;
            case 2:
                dr1 = 0x0700;
                dr2 = 0x2000;
                dr3 = 0x7000;
                break;
            case 3:
                dr1 = 0x0e00;
                dr2 = 0x4000;
                dr3 = 0xe000;
                break;
            case 4:
                dr1 = 0x1c00;
                dr2 = 0x8000;
                dr3 = 0xc100;
                break;
            case 5:
                dr1 = 0x3800;
                dr2 = 0x0100;
                dr3 = 0x8300;
                break;
            case 6:
                dr1 = 0x7000;
                dr2 = 0x0200;
                dr3 = 0x0700;
                break;
            case 7:
                dr1 = 0xe000;
                dr2 = 0x0400;
                dr3 = 0x0e00;
                break;
            case 8:
                dr1 = 0xc100;
                dr2 = 0x0800;
                dr3 = 0x1c00;
                break;
        }

        switch (level)
        {
            case 1:
                ret = dr1;
                break;
            case 2:
                ret = dr2;
                break;
            case 3:
                ret = dr3;
                break;
            // Other levels return 0.
            default:
                return ret;
        }

        return ret;
    }

    // 分岐点で進む方向のビットを選ぶ（方向設定があればそれを優先）
    private int chooseTrackBit(int x, int y, int train, int dir)
    {
        int ret = 0;

        int tile = tiles[x][y];
        // forward holds the exits a train moving in dir may take: dir and its two neighbours,
        // where the cell has them.
        int forward = tile & getDirectionBits(dir, 1);

        // train -1 skips the branch table and yields the default exit.
        if (train >= 0)
        {
            for (int j = 0; j < branchLength; j++)
            {
                if (x == branchX[train][j] && y == branchY[train][j])
                {
                    int bit = 0x80 << branchDir[train][j];
                    // A branch entry counts only if its direction is one of those exits; otherwise
                    // the default applies.
                    if ((forward & bit) != 0)
                    {
                        ret = bit;
                    }
                    break;
                }
            }
        }
        // Default: straight on when the cell has that joint, else every forward exit, of which
        // getDirFromFlag takes the lowest.
        if (ret == 0)
        {
            int bit = 0x80 << dir;
            if ((tile & bit) != 0)
            {
                ret = bit;
            }
            else
            {
                ret = forward;
            }
        }

        return ret;
    }

    private void setTrainNextDir(int curidx)
    {
        int x = 0;
        int y = 0;
        int tile = 0;
        int dir = 0;
        int bitmask = 0;
        try
        {
            // 先頭車のみ
            x = trainX[curidx][0];
            y = trainY[curidx][0];

            tile = tiles[x][y];
            dir = trainDirs[curidx][0];

            // 来た方向には戻らない
            bitmask = 0x80 << (dir > 4 ? dir - 4 : dir + 4);
            // 次の進行方向決定
            if ((tile & 0xf0) != 0)
            {
                tile = chooseTrackBit(x, y, curidx, dir);
            }
            // Lowest remaining direction, or 0 when the cell offers none.
            trainDirs[curidx][0] = getDirFromFlag(tile & ~bitmask);
        }
        catch (Exception e)
        {
            cityForm.showError("settrainnextdir");
        }
    }

    private int computeNextDir(int x, int y, int dir)
    {
        int ret = 0;
        try
        {
            // The same exit choice without branch entries, used for the tail and after reversal.
            int bitmask = 0x80 << (dir > 4 ? dir - 4 : dir + 4);
            ret = getDirFromFlag(tiles[x][y] & ~bitmask);
        }
        catch (Exception e)
        {
            cityForm.showError("setnextdir");
        }
        return ret;
    }

    // 折り返し：最後尾を先頭にする
    private void reverseTrain(int curidx)
    {
        try
        {
            // The tail becomes the head. The old head cell takes the tail's place, and the middle
            // and tail directions flip to each cell's other exit.
            int tailx = trainX[curidx][2];
            int taily = trainY[curidx][2];
            trainX[curidx][2] = trainX[curidx][0];
            trainY[curidx][2] = trainY[curidx][0];
            trainDirs[curidx][1] = getSegmentDir(curidx, 1);
            trainDirs[curidx][2] = getSegmentDir(curidx, 0);

            // 中間車から一つ進めた位置
            int[] pos = new int[3];
            pos[0] = trainX[curidx][1];
            pos[1] = trainY[curidx][1];
            pos[2] = trainDirs[curidx][1];
            stepDirection(pos);

            // Stepping the middle car along its flipped direction reaches the old tail cell, now
            // the head, whose exit excludes the way back.
            trainX[curidx][0] = tailx;
            trainY[curidx][0] = taily;
            trainDirs[curidx][0] = computeNextDir(pos[0], pos[1], pos[2]);
        }
        catch (Exception e)
        {
            cityForm.showError("settrainreverse");
        }
    }

    private int getSegmentDir(int curidx, int seg)
    {
        // Flips one car's direction on its current cell.
        return getReversedDir(trainX[curidx][seg], trainY[curidx][seg], trainDirs[curidx][seg]);
    }

    /**
     * Masks out the bit of dir itself, not its opposite, so the result is the cell's other exit,
     * the way a car faces once the train runs backwards.
     */
    private int getReversedDir(int x, int y, int dir)
    {
        int ret = 0;
        try
        {
            int bitmask = 0x80 << dir;
            ret = getDirFromFlag(tiles[x][y] & ~bitmask);
        }
        catch (Exception e)
        {
            cityForm.showError("getreversedir");
        }
        return ret;
    }

    // 列車配置
    private void placeTrain()
    {
        try
        {
            // Grid position to train index.
            int curidx = menuCol + (menuRow * gridCols);

            // Removal clears only the head and middle cells. The head's -1 is what moveTrains and
            // drawTrains test.
            if (trainX[curidx][0] >= 0)
            {
                // すでに配置済 ---> 撤去
                trainX[curidx][0] = trainX[curidx][1] = -1;
                trainY[curidx][0] = trainY[curidx][1] = -1;
                return;
            }
            // The first press only remembers the train. The next press places activeTrain, not
            // curidx, at the cursor.
            if (actionLock == 0)
            {
                actionLock = 1; // 配置先の選択待ち
                activeTrain = curidx;
                return;
            }
            // 配置可能サーチ
            if (actionLock == 1)
            {
                // The target must carry trains; otherwise message 10 shows.
                if (isConnectable(cursorCol, cursorRow))
                {
                    // On failure, setTrain has already queued a message, and actionLock stays 1
                    // for another try.
                    if (setTrain(activeTrain, cursorCol, cursorRow))
                    {
                        actionLock = 0;
                        return;
                    }
                }
                else
                {
                    pushMessage(10, 1, 0, 0);
                }
            }
        }
        catch (Exception e)
        {
            cityForm.showError("puttrain");
        }
    }

    // 配置している列車を描画
    private void drawTrains(Graphics g)
    {
        if (tileImages == null || running == false)
        {
            return;
        }

        try
        {
            for (int i = 0; i < trainCount; i++)
            {
                // 配置していないものは描画しない
                if (trainX[i][0] < 0 || trainY[i][0] < 0)
                {
                    continue;
                }
                for (int j = 0; j < trainSegments; j++)
                {
                    int imgi = 1;
                    // Opposite directions share an image: 1 and 5 vertical, 3 and 7 horizontal, 2
                    // and 6 one diagonal, 4 and 8 the other. Direction 0 keeps image 1.
                    switch (trainDirs[i][j])
                    {
                        case 1:
                        case 5:
                            imgi = 1;
                            break;
                        case 2:
                        case 6:
                            imgi = 3;
                            break;
                        case 3:
                        case 7:
                            imgi = 2;
                            break;
                        case 4:
                        case 8:
                            imgi = 4;
                            break;
                    }
                    if (tileImages == null || running == false)
                    {
                        return;
                    }
                    // The car's image is tileImages[trainImageBase + image - 1], placed at the
                    // car's screen cell.
                    g.drawImage(tileImages[trainImageBase + imgi - 1], toScreenX(trainX[i][j]), toScreenY(trainY[i][j]), Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        catch (Exception e)
        {
            cityForm.showError("drawtrain");
        }
        return;
    }

    private void drawTrainMenu(Graphics g)
    {
        try
        {
            g.setFont(smallFont);

            // The grid uses digit units: each cell is 3 digit widths wide and digitHeight + 2
            // tall.
            int trainmenu_x = (viewSide == 2 ? digitWidth : screenWidth - digitWidth
                    * 18);
            int trainmenu_y = 0;
            int railbase_x = 0;
            int railbase_y = 0;
            int cx = 0;
            int cy = 0;

            drawWindowFrame(g, trainmenu_x, trainmenu_y, digitWidth * 17, digitHeight * 5 + lineHeight * 7);

            cx = trainmenu_x + digitWidth;
            cy = trainmenu_y + digitHeight / 2;
            g.setColor(0, 0, 0);
            g.fillRect(cx, cy, (digitWidth * 3) * gridCols, (digitHeight + 2) * gridRows);
            for (int j = 0; j < gridRows; j++)
            {
                railbase_y = cy + (digitHeight + 2) * j;
                for (int i = 0; i < gridCols; i++)
                {
                    railbase_x = cx + i * (3 * digitWidth);
                    // The highlighted cell is filled green and the others are outlined in gray.
                    if (menuCol == i && menuRow == j)
                    {
                        g.setColor(0, 200, 0);
                        g.fillRect(railbase_x, railbase_y, digitWidth * 3, digitHeight + 2);
                    }
                    else
                    {
                        g.setColor(80, 80, 80);
                        g.drawRect(railbase_x, railbase_y, digitWidth * 3, digitHeight + 2);
                    }

                    // 列車番号表示
                    int cn = j * gridCols + i + 1;
                    // Listed trains show their one-based number, and trains on the map get a white
                    // inner frame.
                    if (trainListed[cn - 1] > 0)
                    {
                        drawNumber(g, cn, railbase_x + digitWidth * 3 / 2 + 1, railbase_y + 1, 0, 1);
                        if (trainX[cn - 1][0] >= 0)
                        {
                            g.setColor(255, 255, 255);
                            g.drawRect(railbase_x + 1, railbase_y + 1, digitWidth * 3 - 2, digitHeight);
                        }
                    }
                }
            }

            // 選択中の列車情報
            int tmy = lineHeight - 1;
            int curidx = menuCol + (menuRow * gridCols);
            // Details start below four grid rows.
            int trainy = cy + ((digitHeight + 2) * 4 + lineHeight);
            int texty = trainy;
            String traindir = "";
            if (trainX[curidx][0] >= 0)
            {
                drawShadowText(g, cx + digitWidth * 2, trainy, "方向:");
                // The head's direction arrow, drawn 10 px above the text baseline.
                g.drawImage(tileImages[dirImageBase
                        + trainDirs[curidx][0] - 1], cx + digitWidth
                        * 2 + charWidth * 5, trainy - 10, Graphics.TOP | Graphics.LEFT);
                traindir = "乗客:" + boardingCount[curidx];

                texty += tmy;
            }
            else
            {
                traindir = "未配置です";
            }
            drawShadowText(g, cx + digitWidth * 2, texty, traindir);

            trainy += tmy * 2;
            drawShadowText(g, cx, trainy, "1:配置・撤去");
            trainy += tmy;
            drawShadowText(g, cx, trainy, "2:方向転換");
            trainy += tmy;
            drawShadowText(g, cx, trainy, "3:停車設定");
            trainy += tmy;
            drawShadowText(g, cx, trainy, "4:分岐設定");
            trainy += tmy;
            drawShadowText(g, cx, trainy, "0:戻る");
        }
        catch (Exception e)
        {
            cityForm.showError("drawtrainmenu");
        }
    }

    private void drawBranchList(Graphics g, int curidx)
    {
        try
        {
            g.setFont(smallFont);

            int trainrailroute_x = (viewSide == 2 ? charWidth : screenWidth - charWidth * 13);
            int trainrailroute_y = lineHeight / 2;

            drawWindowFrame(g, trainrailroute_x, trainrailroute_y, charWidth * 12, lineHeight * 11);

            int mx = trainrailroute_x + charWidth;
            int my = trainrailroute_y + lineHeight / 2;

            // 選択範囲
            int selrange_x = 0;
            int selrange_width = 0;

            // Column 0 highlights the coordinates and column 1 the arrow.
            if (menuCol == 0)
            {
                selrange_x = mx;
                selrange_width = charWidth * 7;
            }
            else
            {
                selrange_x = mx + charWidth * 8;
                selrange_width = charWidth * 2;
            }

            // Yellow while tracing (menuMode 1), green otherwise.
            if (menuMode == 1)
            {
                g.setColor(150, 150, 0);
            }
            else
            {
                g.setColor(0, 80, 0);
            }
            g.fillRect(selrange_x, my + menuRow * lineHeight, selrange_width, lineHeight);

            String charstring = "";
            for (int i = 0; i < branchLength; i++)
            {
                my += lineHeight;
                // Filled entries show the junction cell and the arrow for its chosen exit.
                if (branchX[curidx][i] >= 0)
                {
                    charstring = "(" + branchX[curidx][i] + ","
                            + branchY[curidx][i] + ") ";
                    drawShadowText(g, mx, my, charstring);

                    g.drawImage(
                            tileImages[dirImageBase + branchDir[curidx][i] - 1],
                            mx + charWidth * 8, my - 10, Graphics.TOP | Graphics.LEFT);

                }
                else
                {
                    charstring = "- - -";
                    drawShadowText(g, mx, my, charstring);
                }
            }
        }
        catch (Exception e)
        {
            // 描画エラーは無視
        }
    }

    private void drawTrainDialog(Graphics g, int curidx)
    {
        int selrange_x = 0;
        int selrange_y = 0;
        int selrange_width = 0;
        String charstring = "";
        int lineheight5 = 0;

        try
        {
            g.setFont(smallFont);

            lineheight5 = (screenHeight >= 150 ? lineHeight - 1 : lineHeight - 4);
            int traindia_x = viewSide == 2 ? 0 : screenWidth - (charWidth * 14 + digitWidth * 4);
            int traindia_y = 0;

            drawWindowFrame(g, traindia_x, traindia_y, charWidth * 14 + digitWidth * 4, lineheight5 * 12 + 4);

            // 選択範囲
            if (menuRow == 0)
            {
                selrange_x = traindia_x + digitWidth;
                selrange_width = charWidth * 12;
            }
            else if (menuCol == 2)
            {
                selrange_x = traindia_x + digitWidth * 2 + charWidth * 9;
                selrange_width = charWidth * 5;
            }
            else if (menuCol == 1)
            {
                selrange_x = traindia_x + digitWidth / 2 + charWidth * 9;
                selrange_width = digitWidth * 2;
            }
            else
            {
                selrange_x = traindia_x + digitWidth;
                selrange_width = charWidth * 8;
            }

            // The highlight moves down one line per menuRow.
            selrange_y = traindia_y + (lineheight5 == lineHeight ? lineheight5 * 3 / 2 : lineheight5 / 2) + menuRow * lineheight5;

            if (menuMode == 1)
            {
                g.setColor(150, 150, 0);
            }
            else
            {
                g.setColor(0, 80, 0);
            }
            g.fillRect(selrange_x, selrange_y, selrange_width, lineheight5);
            int mx = traindia_x + digitWidth * 2;
            int my = traindia_y + (lineheight5 == lineHeight ? lineheight5 * 3 / 2 : lineheight5 / 2);

            if (lineheight5 == lineHeight)
            {
                charstring = "[Train" + (curidx + 1) + "]";
                drawShadowText(g, mx, my, charstring);
            }
            my += lineheight5;
            charstring = "基本:" + getDiaTimeString(defaultStopTime[curidx]);
            drawShadowText(g, mx, my, charstring);

            mx -= digitWidth;
            for (int i = 0; i < routeLength; i++)
            {
                my += lineheight5;
                // 編集中の時
                if (menuMode == 1 && i + 1 == menuRow)
                {
                    // While a station is being chosen, its row shows the candidate slot's name, or
                    // "- - -" for 999 and empty slots.
                    if (dialogChoice >= 0 && dialogChoice < maxStations)
                    {
                        if (stationX[dialogChoice] >= 0)
                        {
                            charstring = stationNames[dialogChoice];
                        }
                        else
                        {
                            charstring = "- - -";
                        }
                    }
                    else
                    {
                        charstring = "- - -";
                    }
                }
                else if (stopStations[curidx][i] >= 0)
                {
                    charstring = stationNames[stopStations[curidx][i]];
                }
                else
                {
                    charstring = "- - -";
                }
                drawShadowText(g, mx, my, charstring);

                // The reverse mark and time show only for filled stops. Reverse draws arrow index
                // 8 past dirImageBase; otherwise index 4 is drawn.
                if (stopStations[curidx][i] >= 0)
                {
                    if (stopReverse[curidx][i] == 1)
                    {
                        g.drawImage(tileImages[dirImageBase + 8],
                                mx + charWidth * 9, my - 10, Graphics.TOP | Graphics.LEFT);
                    }
                    else
                    {
                        g.drawImage(tileImages[dirImageBase + 4],
                                mx + charWidth * 9, my - 10, Graphics.TOP | Graphics.LEFT);
                    }
                    drawShadowText(g, mx + digitWidth * 2 + charWidth * 9, my, ""
                            + getDiaTimeString(stopTimes[curidx][i]));
                }

            }

        }
        catch (Exception e)
        {
            cityForm.showError("drawtraindialog");
        }
    }

    private String getDiaTimeString(int code)
    {
        String ret = "";

        try
        {
            // Example: 9 gives "9時", 25 gives "通過" and 33 gives "30分". Unknown codes give "".
            if (code >= 0 && code < 24)
            {
                ret = "" + code + "時";
            }
            else if (code == 25)
            {
                ret = "通過";
            }
            else
            {
                switch (code)
                {
                    case 30:
                        ret = "5分";
                        break;
                    case 31:
                        ret = "10分";
                        break;
                    case 32:
                        ret = "20分";
                        break;
                    case 33:
                        ret = "30分";
                        break;
                    case 34:
                        ret = "1時間";
                        break;
                    default:
                        break;
                }
            }
        }
        catch (Exception e)
        {
            cityForm.showError("getdiatimestring");
        }
        return ret;
    }

    /**
     * 停車時間の選択ウィンドウを描く
     */
    private void drawTrainTimeSelect(Graphics g) {
        try {
            g.setFont(smallFont);
            int x, y;
            final int dh = lineHeight * 8;
            final int dw = charWidth * 11;
            // viewSide 2 places the window at the left edge; other modes place it near the right
            // edge.
            if (this.viewSide == 2) {
                x = this.digitWidth;
            } else {
                x = screenWidth - charWidth * 10;
            }
            y = this.digitHeight / 2;
            drawWindowFrame(g, x, y, dw, dh);
            g.setColor(0, 80, 0);
            // Rows 0 to 5 highlight their own line, and every hour choice highlights row 6.
            if (dialogChoice < 6) {
                g.fillRect(x + digitWidth / 2, y + (dialogChoice) * lineHeight + lineHeight / 2, this.digitWidth * 10,
                        this.lineHeight);
            } else {
                g.fillRect(x + digitWidth / 2, y + (lineHeight) * 6 + lineHeight / 2, this.digitWidth * 10, this.lineHeight);
            }
            x += this.digitWidth;
            y += this.lineHeight * 3 / 2;

            drawShadowText(g, x, y, "通過");
            drawShadowText(g, x, y + lineHeight, "5分停車");
            drawShadowText(g, x, y + lineHeight * 2, "10分停車");
            drawShadowText(g, x, y + lineHeight * 3, "20分停車");
            drawShadowText(g, x, y + lineHeight * 4, "30分停車");
            drawShadowText(g, x, y + lineHeight * 5, "1時間停車");

            // Row 6 shows the hour being chosen once dialogChoice reaches 6.
            if (this.dialogChoice < 6) {
                drawShadowText(g, x, y + lineHeight * 6, "定刻");
            } else {
                drawShadowText(g, x, y + lineHeight * 6, (dialogChoice - 6) + "時発車");
            }
        } catch (Exception e1) {
            cityForm.showError("drawtraintimeselect");
        }
    }

    // ======================== 電車ダイヤ計算 ========================//

    /** 列車の経路をたどって停車駅を順に登録する */
    private void traceRoute(int trainRow) {
        int nextStop = 0;
        try {

            final int startCol, startRow;
            startCol = trainX[trainRow][1];
            startRow = trainY[trainRow][1];
            // A train not on the map keeps its schedule unchanged.
            if (trainX[trainRow][1] < 0)
                return;
            // Only station slots are cleared. Flags and times are written as stops are found.
            for (int i = 0; i < routeLength; i++) {
                stopStations[trainRow][i] = -1;
            }

            int col = startCol;
            int row = startRow;
            int dir = trainDirs[trainRow][1];
            // The trace starts at the middle car, with its direction bit as the incoming flag.
            int flag = 128 << dir;

            // 線の端で折り返した回数
            int count = 0;

            // 始点に戻るまでたどる（1回だけ折り返した場合は続ける）
            for (int i = 0; i < mapWidth * mapHeight * 8 && (i <= 0 || col != startCol || row != startRow || count == 1); i++) {
                // Arriving back at the start after exactly one reversal means passing it in the
                // opposite direction, so tracing carries on. The loop stops on returning to the
                // start, leaving connectable cells, meeting a station without an index, filling
                // routeLength stops, or after one step for each cell and direction, as a train on
                // a spur into a loop never returns to its start.
                if (isRailEnd(col, row, flag)) {
                    dir = getDirFromFlag(tiles[col][row] & ~flag);
                    count++;
                }
                // 向き1〜8に従って1マス進める
                switch (dir) {
                    case 1:
                        row--;
                        break;
                    case 2:
                        col--;
                        row--;
                        break;
                    case 3:
                        col--;
                        break;
                    case 4:
                        col--;
                        row++;
                        break;
                    case 5:
                        row++;
                        break;
                    case 6:
                        col++;
                        row++;
                        break;
                    case 7:
                        col++;
                        break;
                    case 8:
                        col++;
                        row--;
                        break;
                    default:
                        break;
                }

                // The opposite of the travel direction, masked out below so a plain cell never
                // leads back.
                final int backBits = getDirectionBits(dir, 2);
                if (!isConnectable(col, row))
                    break;

                final int tile = tiles[col][row];

                // 駅に到着したら停車駅として登録する
                if ((tile & 0xf) == 3) {

                    final int stationIndex = getStopStationPos(col, row);
                    // Station rail with no station ends the trace.
                    if (stationIndex < 0)
                        break;
                    stopStations[trainRow][nextStop] = stationIndex;
                    stopReverse[trainRow][nextStop] = 0;
                    // Each new stop takes the train's defaultStopTime value as its default time. Flags
                    // and times are overwritten only for slots the trace actually reaches.
                    stopTimes[trainRow][nextStop] = defaultStopTime[trainRow];
                    nextStop++;
                    if (nextStop >= this.routeLength)
                        break;
                }

                // Plain cells continue by their lowest joint other than the way back.
                if ((tile & 0xf0) == 0) {
                    // 来た向き以外の線へ進む
                    flag = tile & 0xff00 & ~backBits;
                } else {
                    // Junctions follow the branch entries, as a running train does.
                    flag = chooseTrackBit(col, row, trainRow, dir);
                }
                dir = getDirFromFlag(flag);
            }
        } catch (Exception e) {
            cityForm.showError("setalldiabasic");
        }
        return;
    }

    /** 特定の電車のダイヤパラメータの初期化 */
    private void initTrainDia(int idx) {
        try {
            this.nextStopIndex[idx] = 0;
            // 31 is a 10-minute stop, the default for new stops and unlisted stations.
            defaultStopTime[idx] = 31;
            for (int i = 0; i < routeLength; i++) {
                stopStations[idx][i] = -1;
                stopReverse[idx][i] = 0;
                stopTimes[idx][i] = 31;
            }
            for (int i = 0; i < this.branchLength; i++) {
                branchDir[idx][i] = branchY[idx][i] = branchX[idx][i] = -1;
            }
        } catch (Exception e1) {
            cityForm.showError("inittraindia");
        }
    }

    /** 間が開いた場合の修正 */
    private void removeSpaces(int trainRow) {
        try {
            // This single forward pass compacts stops toward the front and keeps their order: [-1,
            // 4, -1, 7] becomes [4, 7, -1, -1]. Only stopStations marks a slot empty, so flags and
            // times stay behind in the vacated slot.
            for (int i = 1; i < routeLength; i++) {
                if (stopStations[trainRow][i] >= 0 && stopStations[trainRow][i - 1] < 0) {
                    // j moves back to just after the last filled slot before i, or to 0 when there
                    // is none. Example: [-1, 4] moves 4 into slot 0.
                    int j = i - 1;
                    for (; j >= 0; j--) {
                        if (stopStations[trainRow][j] >= 0) {
                            j++;
                            break;
                        }
                    }
                    if (j < 0)
                        j = 0;
                    stopStations[trainRow][j] = stopStations[trainRow][i];
                    stopReverse[trainRow][j] = stopReverse[trainRow][i];
                    stopTimes[trainRow][j] = stopTimes[trainRow][i];
                    stopStations[trainRow][i] = -1;
                }
            }
        } catch (Exception e) {
            cityForm.showError("delspacetraindia");
        }
    }

    /**
     * 指定した位置から経路をたどり、次の分岐点を登録する
     */
    private void traceBranch(int trainRow, int patternIndex) {

        try {
            int startCol, startRow, startDir;

            // A filled entry traces onward from its own junction and is replaced by the next
            // junction found. An empty entry starts from the nearest filled entry before it, or
            // from the head.
            if (branchX[trainRow][patternIndex] >= 0) {
                startCol = branchX[trainRow][patternIndex];
                startRow = branchY[trainRow][patternIndex];
                startDir = branchDir[trainRow][patternIndex];
            } else {
                startCol = trainX[trainRow][0];
                startRow = trainY[trainRow][0];
                startDir = trainDirs[trainRow][0];

                if (patternIndex > 0) {
                    for (int i = patternIndex - 1; i >= 0; i--) {
                        if (branchX[trainRow][i] >= 0) {
                            startCol = branchX[trainRow][i];
                            startRow = branchY[trainRow][i];
                            startDir = branchDir[trainRow][i];
                            break;
                        }
                    }
                }
            }

            int col = startCol;
            int row = startRow;
            int dir = startDir;
            int flag = 128 << dir;

            // 線の端で折り返した回数
            int count = 0;

            // At most 201 steps.
            for (int i = 0; i <= 200 && (i <= 0 || col != startCol || row != startRow || count == 1); i++) {
                if (isRailEnd(col, row, flag)) {
                    dir = getDirFromFlag(tiles[col][row] & ~flag);
                    count++;
                }
                // 向き1〜8に従って1マス進める
                switch (dir) {
                    case 1:
                        row--;
                        break;
                    case 2:
                        col--;
                        row--;
                        break;
                    case 3:
                        col--;
                        break;
                    case 4:
                        col--;
                        row++;
                        break;
                    case 5:
                        row++;
                        break;
                    case 6:
                        col++;
                        row++;
                        break;
                    case 7:
                        col++;
                        break;
                    case 8:
                        col++;
                        row--;
                        break;
                    default:
                        break;
                }

                if (!isConnectable(col, row))
                    break;

                final int tile = tiles[col][row];

                // Junction cells count their forward exits.
                if ((tile & 0xf0) != 0) {
                    final int out = tile & getDirectionBits(dir, 1);

                    // 進める線の数を数える
                    int num = 0;
                    for (int j = 0; j < 8; j++) {
                        if ((out & (256 << j)) != 0)
                            num++;
                    }

                    // With more than one exit, the cell is stored with its default exit from
                    // chooseTrackBit and the trace stops.
                    if (num > 1) {
                        // 分岐点として登録
                        branchX[trainRow][patternIndex] = col;
                        branchY[trainRow][patternIndex] = row;
                        branchDir[trainRow][patternIndex] = getDirFromFlag(chooseTrackBit(col, row, -1, dir));
                        break;
                    }
                    // A junction with one way forward is passed using the existing entries.
                    flag = chooseTrackBit(col, row, trainRow, dir);
                } else {
                    // 来た向き以外の線へ進む
                    flag = tile & 0xff00 & ~getDirectionBits(dir, 2);
                }
                dir = getDirFromFlag(flag);
            }
        } catch (Exception e) {
        }
    }

    private void switchBranch() {
        try {
            // Column 0 toggles tracing, in which up and down in handleInput call traceBranch.
            if (menuCol == 0) {
                if (menuMode == 1) {
                    menuMode = 0;
                } else {
                    menuMode = 1;
                }

            } else if (menuCol == 1) {
                // 分岐点の進路を切り替える
                if (branchX[activeTrain][menuRow] >= 0) {
                    final int tile = tiles[branchX[activeTrain][menuRow]][branchY[activeTrain][menuRow]];
                    // out holds the joints on the entry side: the opposite of the stored exit and
                    // its neighbours.
                    final int out = tile & getDirectionBits(branchDir[activeTrain][menuRow], 3);

                    int num = 0, nextFlag = 0;
                    for (int j = 0; j < 8; j++) {
                        if ((out & (256 << j)) != 0) {
                            num++;
                            nextFlag = j + 1;
                        }
                    }

                    // With one entry, the exits are the opposite of that entry and its neighbours,
                    // minus the current exit, and the lowest of them becomes the new choice.
                    // Example: joints 3, 7 and 8 with exit 7 switch to 8, and the next press
                    // switches back to 7.
                    if (num == 1) {
                        final int temp = tile & getDirectionBits(nextFlag, 3)
                                & ~(128 << branchDir[activeTrain][menuRow]);
                        if (temp != 0) {
                            branchDir[activeTrain][menuRow] = getDirFromFlag(temp);
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    private void execTrainDia() {
        try {
            // Nothing happens for a train that is not on the map.
            if (trainX[activeTrain][0] < 0)
                return;
            // dialogChoice below 0 means no menu is open. The first call opens a menu; the next
            // call confirms the highlighted entry and closes it.
            if (dialogChoice < 0) {
                // Step 0 is the train's departure setting, stored in defaultStopTime. Step k edits stop k
                // - 1, which is why a station menu is never opened at step 0.
                if (menuRow == 0 || this.menuCol == 2) {
                    // 時刻の選択へ
                    dialogChoice = 0;
                    this.menuMode = 3;
                    return;
                } else if (menuRow > 0) {
                    if (this.menuCol == 0) {
                        // 停車駅の選択へ
                        dialogChoice = stopStations[activeTrain][menuRow - 1];
                        menuMode = 1;
                        return;
                    } else if (this.menuCol == 1) {
                        // 停車フラグを切り替える
                        stopReverse[activeTrain][menuRow - 1] = 1 - stopReverse[activeTrain][menuRow - 1];
                        return;
                    }
                }
            } else {
                // 選択を確定する
                if (menuMode == 1) {
                    // 駅の選択
                    if (dialogChoice == 999) {
                        stopStations[activeTrain][menuRow - 1] = -1;
                    } else if (stationX[dialogChoice] >= 0) {
                        stopStations[activeTrain][menuRow - 1] = dialogChoice;
                    } else {
                        stopStations[activeTrain][menuRow - 1] = -1;
                    }
                } else if (menuMode == 3) {
                    // 時刻の選択
                    final int unit;
                    // Row 0 (通過) gives 25 and rows 1–5 give 30–34. Hour choices give dialogChoice
                    // - 6, so 15 gives 9 for "9時発車". Hour codes stay clear of 25 and 30–34 only
                    // while dialogChoice is at most 30.
                    if (dialogChoice == 0)
                        unit = 25;
                    else if (dialogChoice >= 1 && dialogChoice <= 5)
                        unit = dialogChoice + 29;
                    else
                        unit = dialogChoice - 6;

                    if (menuRow == 0) {
                        defaultStopTime[activeTrain] = unit;
                    } else if (this.menuCol == 2) {
                        stopTimes[activeTrain][menuRow - 1] = unit;
                    }
                }
                // The next call reads dialogChoice -1 as "no menu open".
                menuMode = 0;
                dialogChoice = -1;
            }
        } catch (Exception e) {
            cityForm.showError("exectraindia");
        }
    }

    // ======================== 設置 ========================

    /** カーソルの移動に合わせて線を引く */
    private void putRoad() {
        try {
            int direction;
            int startCol, startRow;
            int length;

            // Vertical runs are direction 1 and horizontal runs direction 2, each starting at the
            // smaller end.
            if (anchorCol == cursorCol) {
                // 縦の場合
                direction = 1;
                if (anchorRow < cursorRow) {
                    startRow = anchorRow;
                } else {
                    startRow = cursorRow;
                }
                startCol = anchorCol;
                length = Math.abs(anchorRow - cursorRow);
            } else if (anchorRow == cursorRow) {
                // 横の場合
                direction = 2;
                if (anchorCol < cursorCol)
                    startCol = anchorCol;
                else
                    startCol = cursorCol;
                startRow = anchorRow;
                length = Math.abs(anchorCol - cursorCol);
            } else {
                // 斜めなら無視
                return;
            }

            // Every cell is laid first, so the shape pass below sees the whole run.
            for (int i = 0; i <= length; i++) {
                putOneRoad(direction, startCol, startRow, i);
            }
            // 設置後に周辺の道も種類を再設定する
            for (int i = -1; i <= length + 1; i++) {
                checkOneRoad(direction, startCol, startRow, i);
            }
        } catch (Exception e) {
            cityForm.showError("putroad");
        }
    }

    /**
     * @param direction
     *            ：1 縦 2 横
     * @param index
     *            ：建設する全length中のどれか
     */
    private boolean putOneRoad(int direction, int col, int row, int index) {

        try {
            int targetCol = col, targetRow = row;

            if (direction == 1) {
                targetRow += index;
            } else {
                targetCol += index;
            }

            final int newTile;
            // On rail, station rail or a crossing, only a straight line at right angles to the
            // road is changed.
            if (isConnectable(targetCol, targetRow)) {
                // 直交する線がある場合だけ交差にする
                final int bits = tiles[targetCol][targetRow] & 0xff00;
                if ((bits != 0x1100 || direction != 2) && (bits != 0x4400 || direction != 1)) {
                    return false;
                }
                // Adding 4 to the type turns plain rail (2) into a crossing (6) with its joints
                // kept.
                newTile = tiles[targetCol][targetRow] + 4;
            } else {
                checkClear(targetCol, targetRow);
                // Shape 1 runs vertically and 2 horizontally until checkOneRoad sets the final
                // shape.
                newTile = (direction << 4) + 5;
            }
            tiles[targetCol][targetRow] = newTile;
        } catch (Exception e) {
            cityForm.showError("putoneroad");
        }

        // Returns true for new roads and crossings, and false only for rail the road cannot cross.
        return true;
    }

    /**
     * 隣の道に合わせて道の種類を決め直す
     */
    private void checkOneRoad(int direction, int col, int row, int index) {
        try {
            int targetCol = col, targetRow = row;

            if (direction == 1) {
                targetRow += index;
            } else {
                targetCol += index;
            }

            // map角の処理を避ける
            if (targetCol < 0 || targetCol >= mapWidth || targetRow < 0 || targetRow >= mapHeight)
                return;

            // Only plain road (type 5) is reshaped; crossings keep their form.
            if ((tiles[targetCol][targetRow] & 0xf) != 5)
                return;

            // 上下左右の隣が道かどうかを調べる
            final int UP = 1;
            final int LEFT = 2;
            final int DOWN = 4;
            final int RIGHT = 8;

            int flag = 0;
            if (targetRow > 0 && isRoad(targetCol, targetRow - 1))
                flag |= UP;
            if (targetCol > 0 && isRoad(targetCol - 1, targetRow))
                flag |= LEFT;
            if (targetRow < mapHeight - 1 && isRoad(targetCol, targetRow + 1))
                flag |= DOWN;
            if (targetCol < mapWidth - 1 && isRoad(targetCol + 1, targetRow))
                flag |= RIGHT;

            int type;
            // Maps the neighbour mask to a shape from 1 to 11, stored in bits 4-7 for drawCell.
            // Example: roads above and to the left (3) give shape 8, and all four sides (15) give
            // shape 7. A road with no road neighbours keeps the run's direction.
            switch (flag) {
                case 1:
                case 4:
                case 5:
                    type = 1;
                    break;
                case 2:
                case 8:
                case 10:
                    type = 2;
                    break;
                case 3:
                    type = 8;
                    break;
                case 6:
                    type = 9;
                    break;
                case 7:
                    type = 4;
                    break;
                case 9:
                    type = 11;
                    break;
                case 11:
                    type = 3;
                    break;
                case 12:
                    type = 10;
                    break;
                case 13:
                    type = 6;
                    break;
                case 14:
                    type = 5;
                    break;
                case 15:
                    type = 7;
                    break;
                default:
                    type = direction;
                    break;
            }

            tiles[targetCol][targetRow] = (type << 4) + 5;

        } catch (Exception e) {
            cityForm.showError("checkoneroad");
        }
    }

    // ========================tile contention========================

    private boolean isRoad(int col, int row) {
        // Crossings count as road, so roads join them.
        final int tile = tiles[col][row] & 0xf;
        return (tile == 5 || tile == 6);
    }

    /** 経過時間に合わせてゲームを進める */
    private void updateGame() {
        try {
            if (busyState > 0)
                return;

            if (screenMode == 2) {
                // The clock and the trains stand still while any mode or menu is open.
                if (cursorMode == CCM_NORMAL) {
                    advanceClock();
                    moveTrains();
                }
                // The mask 0xf03ff selects bits 0–9 and 16–19 of heldKeys.
                if ((heldKeys & 0xf03ff) != 0) {
                    handleInput(heldKeys, 2);
                }
            }

        } catch (Exception e) {
            cityForm.showError("calccount");
        }
    }

	// 入力ビット: 0x1〜0x200=数字キー0〜9, 0x10000=左 0x20000=上 0x40000=右 0x80000=下
	private void handleInput(int currentKey,int inputKind){

	try{

	     // Input less than 200 ms after lastKeyTime is ignored; this method never updates lastKeyTime.
	     if ( currentTime()-lastKeyTime<200)
	     return ;

	     // last is the bottom menu row: 7 in the main menu, 6 in options, and 3 or 4 in the
	     // facility menus. Example: the facility top menu (actionLock 0) wraps over rows 0 to 3.
	     int last=cursorMode==-1 ? 7 : cursorMode==7 ? 6 : ( actionLock==0 ? 3 : 4 ) ;

	    // The menu states: the main menu, the facility menu before a tool is in use, and options.
	    if (cursorMode==-1 || ( cursorMode==CCM_FACILITY && actionLock!=1 && actionLock<10) || cursorMode==7
	    ) {

	    if ( (currentKey&0x20000)!=0)
	    {
	        menuRow--;
	        if ( menuRow<0 )
	            menuRow=last;
	    }
	    else if ( (currentKey & 0x80000)!=0)
	    {
	        menuRow++;
	        if ( menuRow > last )
	            menuRow=0;
	    }
	    else
	    {
	        // Digits make choices only on a fresh press.
	        if ( inputKind==1) {

	        // digit is the lowest digit pressed among keys 0..last, or -1. With last 3, key 2 (0x4)
	        // gives 2 and key 5 gives -1.
	        int bit=1,digit=-1;
	        for(int i=0;i<=last;i++) {
	            if ( (currentKey & bit)!=0) {
	                digit=i;
	                break;
	            }
	            bit<<=1;
	        }
	        if ( digit>=0) {
	            // In the main menu a digit enters that mode, and 0 returns to normal play.
	            if ( cursorMode==-1) {
	                cursorMode=digit;
	                actionLock=0;
	                menuRow=0;
	                menuCol=0;
	                // Station mode selects slot 0 and moves there when that slot holds a station.
	                if ( cursorMode==CCM_STATION) {
	                selectedStation=0;
	                if  ( stationX[0]>=0)
	                {
	                    actionLock=1;
	                   setCursor(stationX[0],stationY[0]);
	                }
	                }
	                else if ( cursorMode==CCM_TRAIN) {
	                    moveCursorToTrain();
	                }
	            }
	            else if ( cursorMode==CCM_FACILITY) {
	            // In the facility menu, key 0 goes back, the first digit opens a submenu, and a
	            // second digit starts a selection through beginSelect.
	            if ( (currentKey & 1)!=0) {
	                cursorMode=-1;
	                actionLock=0;
	            }
	            else {
	            if ( actionLock==0)
	            {
	                actionLock=digit;
	                menuRow=0;
	            }
	            else
	            beginSelect(digit);
	            }
	            }
	            else if ( cursorMode==7) {
	                // In options, key 0 closes the menu with row 6 highlighted, and other digits
	                // highlight row digit - 1.
	                if ( (currentKey & 1)!=0) {
	                    cursorMode=-1;
	                    actionLock=0;
	                    menuRow=6;
	                }
	                    else {
	                    digit--;
	                    menuRow=digit;
	                }
	            }
	            else {
	                digit--;
	                menuRow=digit;
	            }
	        }
	        }
	    }

	    if ( cursorMode==7 ) {
	        // Here the row sets actionLock. Row 2 cycles infoDisplay 0..3, row 3 moves cursorStep
	        // within 0..maxCursorStep, and row 4 moves messageSpeed within 0..maxMessageSpeed, using left
	        // and right.
	        actionLock=menuRow+1;
	                if ( actionLock==3) {
	                    if ( (currentKey & 0x10000)!=0) {
	                        infoDisplay--;
	                        if ( infoDisplay<CD_NONE)
	                            infoDisplay=CD_ALL;
	                    }
	                    else if ( (currentKey & 0x40000)!=0) {
	                        infoDisplay++;
	                        if ( infoDisplay>CD_ALL)
	                            infoDisplay=CD_NONE;
	                    }
	                }
	                else if ( actionLock==4) {
	                    if ( (currentKey & 0x10000)!=0) {
	                        if ( cursorStep>0)
	                            cursorStep--;
	                    }
	                    else if ( (currentKey & 0x40000)!=0) {
	                        if ( cursorStep<maxCursorStep)
	                            cursorStep++;
	                    }
	                }
	                else if ( actionLock==5) {
	                    if ( (currentKey & 0x10000)!=0) {
	                        if ( messageSpeed>0)
	                            messageSpeed--;
	                    }
	                    else if ( (currentKey & 0x40000)!=0) {
	                        if ( messageSpeed<maxMessageSpeed)
	                            messageSpeed++;
	                    }
	                }

	        if ( (currentKey & 1)!=0) {
	            cursorMode=-1;
	            return ;
	        }
	    }


	    return ;
	    }
	    else if (  cursorMode ==CCM_STATION  && actionLock==1 && inputKind==1
	    )
	    {
	        // Browsing stations while one is selected.
	        int old=selectedStation;
	        int i=selectedStation;

	            // Left or up (0x30000) steps to the previous occupied slot and right or down
	            // (0xC0000) to the next, wrapping and skipping empty slots.
	            if ( (currentKey & 0x30000)!=0) {
	                do {
	                    i--;
	                    if ( i<0)
	                    i=maxStations-1;
	                    if ( stationX[i]<0)
	                    continue;
	                    selectedStation=i;break;
	                } while(i!=old);

	            }
	            else  if ( (currentKey & 0xc0000)!=0) {
	                do {
	                i++;
	                if ( i>=maxStations)
	                i=0;
	                if ( stationX[i]<0)
	                continue;
	                selectedStation=i;break;
	                } while(i!=old);

	            }
	            else   if ( (currentKey & 2)!=0) {
	                    actionLock=0;
	            }else   if ( (currentKey & 4)!=0) {
	                // Only the nameText line depends on selectedStation >= 0; the other three lines
	                // always run.
	                if ( selectedStation>=0)
	                nameText=stationNames[selectedStation];
                    // Hands the name over for editing.
                    actionLock=2;
	                pauseState=1;
	                renamingStation=selectedStation;
	            }
	            else if ( (currentKey & 1)!=0) {
	                    actionLock=0;
	                    cursorMode=CCM_NORMAL;
	            }


	            // i comes back to old after a full circle with no other station, so the cursor
	            // moves only when another station was found.
	            if ( i!=old)
	        {
	            selectedStation=i;cursorCol=stationX[i];cursorRow=stationY[i];
	           	setCursor(stationX[i],stationY[i]);
	        }
	        return;
	    }
	    else if (  cursorMode ==CCM_TRAIN && ( actionLock==0 || actionLock>=3 ) )
	    {

	            // Train mode covers the grid (actionLock 0), the schedule (3) and the branch list
	            // (4). max and maxRow bound menuCol and menuRow.
	            int old=menuCol;
	            int old2=menuRow;
	            int max=3;
	            // Schedule row 0 is the default time, and rows 1 onward are stops.
	            int maxRow=routeLength+1;
	            if ( actionLock==0) {
	                max=gridCols;
	                maxRow=gridRows;
	                if ( (currentKey & 1)!=0) {
	                    cursorMode=CCM_NORMAL;
	                    return ;
	                }
	            }
	          else  if ( actionLock==4) {
	                // While tracing, up or down traces the current row instead of moving, and the
	                // cursor then goes to the stored junction.
	                if ( menuMode==1) {
	                if ( (currentKey & 1)!=0) {
	                   menuMode=0;
	                   return ;
	                }
	                else if ( (currentKey & 0x20000)!=0 || (currentKey & 0x80000)!=0) {
	                	traceBranch(activeTrain,menuRow);
	                }
	                if(branchX[activeTrain][menuRow]>=0)
	                setCursor(branchX[activeTrain][menuRow],branchY[activeTrain][menuRow]);
	                return ;
	                }
	                // Key 0 returns to the grid with this train highlighted.
	                if ( (currentKey & 1)!=0) {
	                    menuCol=activeTrain%gridCols; menuRow=activeTrain/gridCols;
	                    actionLock=0;
	                    return ;
	                }
	                // The branch list has 2 columns and one row per entry.
	                max=2;
	                maxRow=branchLength;
	            } else   if ( actionLock==3) {
	                // In the schedule, menuMode 0 moves around the table, 1 picks a station and 3
	                // picks a time.
	                if ( menuMode==0 ) {
	                	
	                if ( (currentKey & 1)!=0) {
	                    menuCol=activeTrain%gridCols; menuRow=activeTrain/gridCols;
	                    actionLock=0;
	                    return ;
	                }
	                } else if  ( menuMode==1) {
	                if ( (currentKey & 1)!=0) {
	                   menuMode=0;
	                   return ;
	                }
	                else if ( (currentKey & 0x20000)!=0) {
	                    // Routes cycle 999, 0, 1, ... maxStations-1, then 999 again, where 999
	                    // means none. After the step, empty slots are skipped in the direction of
	                    // travel, falling back to 999. Going up, the skip runs only for indexes
	                    // above 0.
	                    if ( dialogChoice <= 0 ) {
	                        dialogChoice=999;
	                    }
	                    else {
	                        if ( dialogChoice==999 )
	                        dialogChoice=maxStations-1;
	                        else if ( dialogChoice<maxStations  )
	                        dialogChoice--;
	                    }

	                    boolean found = false;

	                    if ( dialogChoice<maxStations && dialogChoice>0)
	                    {
	                        for( int i=dialogChoice;i>=0;i--)
	                            if ( stationX[i]>=0)

	                            {
	                                found=true;
	                                dialogChoice=i;break;
	                            }
	                        if ( found==false)
	                        dialogChoice=999;
	                    }
	                }
	                else if ( (currentKey & 0x80000)!=0) {
	                    // Down: 999 goes to 0, the last slot goes to 999, and anything else moves
	                    // one on; the choice then skips forward to the next occupied slot.
	                    if (dialogChoice==999)
	                        dialogChoice=0;
	                    else if ( dialogChoice>=maxStations-1 )
	                        dialogChoice=999;
	                    else
	                        dialogChoice++;

                        boolean found = false;

	                    if ( dialogChoice<maxStations  && dialogChoice>=0)
	                    {
	                        for( int i=dialogChoice;i<maxStations;i++)
	                            if ( stationX[i]>=0)

	                            {
	                                found=true;
	                                dialogChoice=i;break;
	                            }
	                        if ( found==false)
	                        dialogChoice=999;
	                    }

	                }
	                    // The cursor follows the candidate station.
	                    if ( dialogChoice<maxStations && dialogChoice>=0 && stationX[dialogChoice]>=0)
	                    setCursor(stationX[dialogChoice],stationY[dialogChoice]);
	                return ;
	                } else if  ( menuMode==3) {
	                    // dialogChoice runs 0..29 here. Up and down cycle 0..6, left and right
	                    // walk 6..29, and up from above 6 lands on 5. At 12, up gives 5; at 6,
	                    // left gives 29.
	                    if ( (currentKey & 0x20000)!=0) {//上に変更
	                        if ( dialogChoice<=0)
	                            dialogChoice=6;
	                        else if ( dialogChoice<=6)
	                            dialogChoice--;
	                        else
	                            dialogChoice=5;

	                    }
	                    else if ( (currentKey & 0x80000)!=0) {
	                        if ( dialogChoice>=6)
	                            dialogChoice=0;
	                        else
	                            dialogChoice++;
	                    }
	                    else if ( (currentKey & 0x10000)!=0) {
	                        if ( dialogChoice==6)
	                            dialogChoice=29;
	                        else if ( dialogChoice>6 && dialogChoice<=29)
	                            dialogChoice--;
	                    } else if ( (currentKey & 0x40000)!=0) {
	                        if ( dialogChoice>=29)
	                            dialogChoice=6;
	                        else if ( dialogChoice>=6 && dialogChoice<29)
	                            dialogChoice++;
	                    }
	                return ;
	                }
	                // These bounds apply when moving around the schedule table.
	                max=3;
	                maxRow=routeLength+1;
	            }



	            // Arrows wrap menuRow over 0..maxRow-1 and menuCol over 0..max-1.
	            if ( (currentKey & 0x20000)!=0) {
	                menuRow--;if ( menuRow< 0) menuRow=maxRow-1;
	            }
	            else if ( (currentKey & 0x80000)!=0) {
	                menuRow++;if ( menuRow>maxRow-1) menuRow=0;
	            }
	            else if( (currentKey & 0x10000)!=0) {
	                menuCol--;if ( menuCol<0) menuCol=max-1;
	            }
	            else if ( (currentKey & 0x40000)!=0) {
	                menuCol++;if ( menuCol>max-1) menuCol=0;
	            }
	        	else 	if ( (inputKind==1)) {

	            // Grid keys: 1 places or removes, 2 reverses, 3 opens the schedule and 4 the
	            // branch list. Keys 2 to 4 need the train on the map.
	            if ( actionLock==0) {
	                if ( (currentKey & 2)!=0)
	                    placeTrain();
	                else  if ( trainX[menuCol+ menuRow * gridCols][0]>=0 ) {
	                    if ( (currentKey & 4)!=0)
	                    reverseTrain(menuCol+ menuRow * gridCols);
	                    else if ( (currentKey & 8)!=0) {
	                        activeTrain=menuCol+ menuRow * gridCols;
	                        menuRow=0;menuCol=0;dialogChoice=-1;actionLock=3;
	                    } else if ( (currentKey & 0x10)!=0) {
	                        activeTrain=menuCol+ menuRow * gridCols;
	                        menuRow=0;menuCol=0;dialogChoice=-1;
	                        actionLock=4;
	                    }
	                }

	            }
	            else if ( actionLock==3) {

	                // In the schedule, key 5 rebuilds the stops by tracing the route, and key 6
	                // closes gaps.
	                if ( (currentKey & 0x20)!=0)
	                    traceRoute(activeTrain);
	                else  if ( (currentKey & 0x40)!=0)
	                    removeSpaces(activeTrain);
	            } else if ( actionLock==4) {
	                // In the branch list, key 9 clears the highlighted entry.
	                if ( (currentKey & 0x200)!=0)
	                branchX[activeTrain][menuRow]=branchY[activeTrain][menuRow]=branchDir[activeTrain][menuRow]=-1;
	            }
	        }
	        // In the grid, the cursor follows the highlighted train.
	        if(actionLock==0)
	        this.moveCursorToTrain();
	        else if (  actionLock==3) {
	            // Moving onto column 0 of a row r above 0 jumps the cursor to entry
	            // stopStations[activeTrain][r-1] when that is 0 or more.
	            if( ( old!=menuCol || old2!=menuRow) && menuCol==0 && menuRow>0)
	            {
	                int station=stopStations[activeTrain][menuRow-1];
	                if ( station>=0)
	                    setCursor(stationX[station],stationY[station]);
	            }
	        }

	        return ;

	    }else{


	    // 方向キーは1マス、数字キーはprogressValueマス(1,3,7,9は斜め)
	    if ( (currentKey & 0x20000)!=0) moveCursor( 1,1);
	    else if ( (currentKey & 0x80000)!=0) moveCursor( 2,1);
	    else if ( (currentKey & 0x10000)!=0) moveCursor( 3,1);
	    else if ( (currentKey & 0x40000)!=0) moveCursor( 4,1);
	    else if ( (currentKey & 4)!=0) moveCursor( 1,cursorStep);
	    else if ( (currentKey & 0x100)!=0) moveCursor( 2,cursorStep);
	    else if ( (currentKey & 0x10)!=0) moveCursor( 3,cursorStep);
	    else if ( (currentKey & 0x40)!=0) moveCursor( 4,cursorStep);
	    else if ( (currentKey & 2)!=0) { moveCursor( 1,cursorStep); moveCursor( 3,cursorStep); }
	    else if ( (currentKey & 8)!=0) { moveCursor( 1,cursorStep); moveCursor( 4,cursorStep); }
	    else if ( (currentKey & 0x80)!=0) { moveCursor( 2,cursorStep); moveCursor( 3,cursorStep); }
	    else if ( (currentKey & 0x200)!=0) { moveCursor( 2,cursorStep); moveCursor( 4,cursorStep); }

	    // Station mode keeps the cursor one cell inside the map, so putStation's footprint fits.
	    if ( cursorMode==CCM_STATION ) {

	    if ( cursorCol<1) {cursorCol=1;keepCursorVisible(3);}
	    else if ( cursorCol>mapWidth-2) {
	        cursorCol=mapWidth-2;keepCursorVisible(7);
	    }

	    if ( cursorRow<1) {
	        cursorRow=1;keepCursorVisible(1);
	    }
	    else if ( cursorRow>mapHeight-2){
	        cursorRow=mapHeight-2;keepCursorVisible(5);
	    }

	    if ( (currentKey & 0x20 )!=0) {
	        if ( inputKind==1) {
	            // Key 5 steps stationDir through 1, 3, 5, 7 and back to 1.
	            stationDir+=2;
	            if( stationDir>7)
	            stationDir=1;
	        }
	    }
	    }


	    // Key 0 on a fresh press returns any of these modes to normal play.
	    if ( (currentKey & 1)!=0 && inputKind==1) {

	            actionLock=0;
	            cursorMode=CCM_NORMAL;


	        return ;
	    }
	    }
	    }catch(Exception e)

		{cityForm.showError("csrinput");}

	}

	private void moveCursor(int type,int offset) {

	 try{
	    // Types 1 to 4 are up, down, left and right, the same codes as keepCursorVisible's edges,
	    // so the view follows. Example: cursorRow 2 moved up by 4 stops at 0.
	    switch ( type )
	    {
	        case 1:
	            cursorRow -= offset; if ( cursorRow < 0 ) cursorRow = 0 ;
	            break;
	        case 2:
	            cursorRow += offset; if ( cursorRow >= mapHeight) cursorRow = mapHeight-1;
	            break;
	        case 3:
	            cursorCol -= offset; if ( cursorCol < 0 ) cursorCol = 0 ;
	            break;
	        case 4:
	            cursorCol += offset; if ( cursorCol >= mapWidth) cursorCol = mapWidth-1;
	            break;
	        default:
	    }
	    keepCursorVisible(type);
	    // timeWindowPos flips only when the cursor enters the outer thirds of the screen. With screenHeight
	    // 240 it becomes 2 above y 80 and returns to 1 below y 160.
	    if ( timeWindowPos==1) {
	        if ( toScreenY(cursorRow) < screenHeight/3) timeWindowPos=CTIME_BOTTOM;
	    }else
	    if ( timeWindowPos==CTIME_BOTTOM) {
	        if ( toScreenY(cursorRow) > 2*screenHeight/3) timeWindowPos=1;
	    }

	    }catch(Exception e){
	    	cityForm.showError("csrmove");}
	}
    private void beginSelect(int n) {
        // Only items 1 to 4 start a selection. Example: zoning (actionLock 2) becomes 22 and
        // public facilities (3) become 23; menuMode keeps the item, and the anchor starts at the
        // cursor.
        if ( n<1 || n>4) return ;
        actionLock+=20;menuMode=n;
        anchorCol=cursorCol;anchorRow=cursorRow;
    }
    private void finishAction() {
        // 23 places a 3 by 3 facility and stays at 23 for another. 32 fills the rectangle and
        // drops to 22, ready for the next first corner.
        switch ( actionLock ) {
        case 23:
        	placeTripleBlock();
            return;
        case 32:
            arrangeArea();
            break;
        }
        actionLock-=10;
    }

    private void arrangeArea()
    {
    	 try{
        int sx,sy,ex,ey;
        if ( cursorCol<=anchorCol) {sx=cursorCol;ex=anchorCol;}else{sx=anchorCol;ex=cursorCol;}
        if ( cursorRow<=anchorRow) {sy=cursorRow;ey=anchorRow;}else{sy=anchorRow;ey=cursorRow;}
        // Ground shade menuMode + 9: item 1 gives 0xA1, reserved for residential; 2 gives 0xB1,
        // commercial; 3 gives 0xC1, industrial; and 4 gives 0xD1, which reserves nothing.
        int fill=((menuMode+9)<<4)+1;
        for( int y=sy;y<=ey;y++)
        for( int x=sx;x<=ex;x++)
        {
            // Roads, stations and rail stay.
            if ( isRoad(x,y) || isStationTile(x,y) || isConnectable(x,y)) continue;
        	checkClear(x,y);
            tiles[x][y]=fill;

        }
    	 }catch(Exception e)
		    	 { cityForm.showError("kukakuseiri"); }
    }
    private void placeTripleBlock() {
    	 try{
        // The whole 3 by 3 block must fit on the map.
        if ( cursorCol>mapWidth-3 || cursorRow>mapHeight-3) return ;
        // Any road, station or rail cell in the block cancels the placement.
        boolean blocked=false;
        for( int i=cursorRow;i<cursorRow+3;i++)
        {
            for( int j=cursorCol;j<cursorCol+3;j++)
            if ( isRoad(j,i) || isStationTile(j,i) || isConnectable(j,i)){blocked=true;break;}
            if ( blocked==true ) break;
        }
        if ( blocked==true) return ;
        for( int i=cursorRow;i<cursorRow+3;i++)
        {
            for( int j=cursorCol;j<cursorCol+3;j++)
        	checkClear(j,i);
        }

        int sx=cursorCol,sy=cursorRow;
        // Variant bits 8-9 hold item - 1. They pick the image at facilityImageBase + variant and,
        // through addParam kind 4, which grid the facility feeds.
        int variant=(menuMode-1)<<8;
        int pos,i,j;
        for(  i=0;i<3;i++)
        {
            for(  j=0;j<3;j++) {
                pos= j>i?j:i;
                // 42 is type 10 with size bits 2, a 3 by 3 block. Position is the larger offset, 0
                // only at the origin.
                tiles[sx+j][sy+i] = 42+(pos<<6)+variant;
            }
        }
    	 }catch(Exception e)
		    	 { cityForm.showError("putpublic"); }

    }

    private void checkClear(int x,int y)
    {
    	  try{
        int tile=tiles[x][y];
        int kind=tile & 0x0f;
        // Only zones (7 to 9), facilities (10) and type 11 are cleared, as whole blocks; other
        // cells are left.
        if ( kind < 7 || kind > 11) return ;
        clearGroup(x,y);
    	  }catch(Exception e)
			    { cityForm.showError("checkclear789plus"); }

    }

    /**
     * Walks back up to offset tiles up and left to the group's origin, the first tile of the same type
     * and size with offset 0, then fills the (size+1)-square from there with 0xf1. Coordinates
     * below 0 are skipped.
     */
    private void clearGroup(int x,int y)
    {
    	  try{

        int t=tiles[x][y];
        int size=(t & 0x30)>>4;
        int type=t&0x0f;
        int offset=(t & 0xc0)>>6 ;
        boolean found=false;
        for( int i=y;i>=y-offset;i--)
        {
            for( int j=x;j>=x-offset;j--) {


                if ( j<0 || i<0) continue;
                t=tiles[j][i];
                if ( (t&0x0F)!=type || (t & 0x30)>>4 !=size || (t & 0xc0) !=0) continue;

                for(int m=i;m<=i+size;m++)
                {
                    for(int n=j;n<=j+size;n++) {
                        tiles[n][m]=0xf1;
                    }
                }
                found=true;
                break;
            }
            if ( found==true) break;
        }
    	  }catch(Exception e)
		    	 { cityForm.showError("clear789");}
    }


    private void executeOption(int n)
    {
    	 try{
    	// In facility mode, n is the one-based row of the menu on which FIRE was pressed.
    	if (cursorMode==CCM_FACILITY) { //特殊

    	    // Top menu row 3 is the back entry.
    	    if ( actionLock==0 && menuRow==3) {
    	        cursorMode=-1;
    	        menuRow=0;
    	        return ;
    	    }
    	    // Submenu row 4 is the back entry.
    	    if  ( ( actionLock==2 || actionLock==3 ) && menuRow==4) {
    	        actionLock=0;
    	        menuRow=0;
    	        return ;
    	    }
    	    switch  (actionLock )
    	    {
    	        case 0:
    	            menuRow=0;
    	                actionLock=n;
    	            break;
    	        // Roads: the first press anchors (10), and the second lays the road and waits for
    	        // a new anchor (1).
    	        case 1:
    	            actionLock=10;
                    anchorCol=cursorCol;anchorRow=cursorRow;
    	            break;
    	        case 10:
    	         putRoad();
    	        actionLock=1;
    	            break;
    	        case 32:
    	        case 23:
    	            finishAction();
    	            break;
    	        // At 22, FIRE fixes the first corner at the cursor; at 32, the next FIRE fills the
    	        // rectangle.
    	        case 22:
    	            anchorCol=cursorCol;anchorRow=cursorRow;actionLock+=10;
    	            break;
    	        // Submenus 2 and 3 start a selection with the chosen item.
    	        default:
        	        beginSelect(n);
    	    }
    	}
    	else if  ( cursorMode==CCM_REMOVE_FACILITY )
    	{
    	    if ( actionLock==0) {
    	        anchorCol=cursorCol;anchorRow=cursorRow;
    	    } else  {
                deleteArea();
    	    }
    	    // cursorMode 6 alternates: the first press anchors, the second applies deleteArea,
    	    // and actionLock flips between 0 and 1.
    	    actionLock=1-actionLock;return;
    	}
        else {
            // Options: 1 saves, 2 loads, 6 starts renaming the player, and 7, the back entry,
            // returns to the main menu. Items 3 to 5 are adjusted with left and right in
            // handleInput.
            actionLock=n;
            switch  (n )
            {
                case 1:
                    saveGame();actionLock=0;break;
                case 2:
                    loadGame();actionLock=0;break;
                case 6:
                    // renamingStation -1 has the form edit the player's name.
                    pauseState=1;nameText=this.playerName;renamingStation=-1;
                    break;
                case 7:
                    cursorMode=-1;actionLock=0;
                    break;
            }


        }
    	  }catch(Exception e)
			    { cityForm.showError("execoption");}
    }
    public final void toggleMenu(int currentKey) {

	    // A value of 11 opens the main menu from any mode, resetting the menu state and
	    // stationDir, or closes it back to normal play.
	    if ( currentKey==11) {

	        if ( cursorMode==-1) {
	                cursorMode=CCM_NORMAL;
	                return;
	        }
	        else  {
	            cursorMode=-1;
	            menuRow=0;
	            menuCol=0;
	            stationDir=1;
	            menuMode=0;
	            actionLock=0;

	        }
	    }

	}

	// キーコードを入力ビットに変換
	private int keyToMask(int keyCode) {

	 int game = getGameAction(keyCode);
	        // Digit codes are tested before game actions, so a digit key that is also mapped to a
	        // game action counts as the digit.
	        switch (keyCode) {
	        case KEY_NUM0: return 0x1;
	        case KEY_NUM1: return 0x2;
	        case KEY_NUM2: return 0x4;
	        case KEY_NUM3: return 0x8;
	        case KEY_NUM4: return 0x10;
	        case KEY_NUM5: return 0x20;
	        case KEY_NUM6: return 0x40;
	        case KEY_NUM7: return 0x80;
	        case KEY_NUM8: return 0x100;
	        case KEY_NUM9: return 0x200;
	        default:
	                break;
	        }
	        if  ( game==GameCanvas.FIRE) return 0x100000 ;
	        if  ( game==GameCanvas.LEFT) return 0x10000;
	        if  ( game==GameCanvas.RIGHT) return 0x40000;
	        if  ( game==GameCanvas.UP) return 0x20000;
	        if  ( game==GameCanvas.DOWN) return 0x80000;

	        return 0;
	}

	/**
	 * Clears the released key's bit from heldKeys; keys without a bit change nothing.
	 */
	protected final synchronized void keyReleased(int keyCode) {
    int mask;
			 if ( (mask = keyToMask(keyCode))!=0)
				 heldKeys&=~mask;


	}

  // 入力
  protected final synchronized void keyPressed(int keyCode) {
    try {

      // While busy, the key is not even recorded in heldKeys.
      if (busyState > 0) return;

      int action = getGameAction(keyCode);
      int mask;

      // This method only sets bits in heldKeys, and the tests below read the accumulated mask.
      if ((mask = keyToMask(keyCode)) != 0) heldKeys |= mask;

      if (screenMode == 0)  {
        // タイトル画面
        if ((heldKeys & 0x100000) == 0 ) return;
        initGameState();
        screenMode = 2;
      }
      // ゲーム中
      else if (screenMode == 2) {
        // Any key within mask 0xf03ff goes to handleInput and takes priority over FIRE. lastKeyTime
        // is set after handling.
        if ((heldKeys & 0xf03ff) != 0)  {
            handleInput(heldKeys,1);
            lastKeyTime = currentTime();
        }
        else if (action == FIRE )  {
          // FIRE in normal play opens a station centre with an orientation, selecting it, or else
          // anchors a new rail line at the cursor.
          if (cursorMode == CCM_NORMAL)  {
              if(isStationTile(cursorCol, cursorRow) && (tiles[cursorCol][cursorRow] & 0x00f0) != 0) {
                    cursorMode = CCM_STATION;
                    actionLock = 1;
                    setCursor(cursorCol, cursorRow);
                    selectedStation = findStation(cursorCol, cursorRow);
              }
              else {
                anchorCol = cursorCol;
                anchorRow = cursorRow;
                cursorMode = CCM_LAY_RAIL;
                actionLock = 1;
              }
          }
          else if (cursorMode == -1) {
            // In the main menu, row 7 is the back entry, and any other row enters mode row + 1.
            menuMode = 0;
            actionLock = 0;
            if(menuRow >= 7) cursorMode = CCM_NORMAL;
            else {
              cursorMode = menuRow + 1;
              menuRow = 0;
              menuCol = 0;
              if (cursorMode == CCM_STATION) {
                selectedStation = 0;
                // When stationX[0] is below zero, no station is listed, so the cursor is only
                // clamped to stay one cell inside the map.
                if(stationX[selectedStation] >= 0 ) {
                 actionLock = 1;
                 setCursor(stationX[0], stationY[0]);
                }
                else {
                  // カーソルをマップ端から 1 マス内側に収める
                  if (cursorCol < 1) cursorCol = 1;
                  else if ((mapWidth - 1) <= cursorCol) cursorCol = mapWidth - 2;
                  if (cursorRow < 1) cursorRow = 1;
                  else if ((mapHeight - 1) <= cursorRow) cursorRow = mapHeight - 2;
                }
              } else if (cursorMode == CCM_TRAIN) {
                moveCursorToTrain();
              } else return;
            }
          }
          else if (cursorMode == CCM_LAY_RAIL)  {
              // Rail modes take two presses: anchor first, then lay or remove from the anchor to
              // the cursor.
              if (actionLock == 0) {
                anchorCol = cursorCol;
                anchorRow = cursorRow;
                actionLock = 1;
              }
              else if( actionLock == 1) {
                layRail(0);
                actionLock = 0;
              }
              else return;
          }
          else if (cursorMode == CCM_REMOVE_RAIL) {
              if (actionLock == 0)  {
                anchorCol = cursorCol;  //  (cursorCol,cursorRow が終点)
                anchorRow = cursorRow;
                actionLock = 1;
              }
              else if( actionLock == 1) {
                layRail(1);
                actionLock = 0;
              }
              else return;
          }
          else if (cursorMode == CCM_STATION) {
            putStation();
          }
          else if (cursorMode == CCM_TRAIN) {
            // In train mode, FIRE confirms in the schedule, switches exits in the branch list, and
            // places in the grid.
            if(actionLock == 3) {
              execTrainDia();
            }
            else if(actionLock == 4) {
              switchBranch();
            }
            else {
              placeTrain();
            }
          }
          else if(cursorMode >= 5 && cursorMode <= 7) {
            // menuRow is zero-based, while executeOption takes the one-based item number.
            executeOption(menuRow +1);
          }
          else return;
        }
        else  {
          // Other keys act only when bit 1 of heldKeys is set, and each mode then steps back one
          // level.
          if ((heldKeys & 1) == 0 ) return;
          if (cursorMode == 7) {
              cursorMode = -1;
          }
          else if (cursorMode == CCM_STATION) {
            cursorMode = CCM_NORMAL;
            selectedStation = -1;
          }
          else if (cursorMode == CCM_TRAIN && actionLock > 0) {
            if(actionLock == 1) actionLock = 0;
            else if( actionLock == 3)
              if(menuMode == 0) {
                // Cancelling the train dialog restores the grid selection from activeTrain, which
                // holds menuCol + gridCols * menuRow. With gridCols 4, activeTrain 9 gives
                // column 1, row 2.
                menuCol = (activeTrain % gridCols);
                menuRow  = activeTrain / gridCols;
                actionLock = 0;
              }
              else menuMode = 0;
            else return;
          }
          else if(cursorMode == CCM_FACILITY){
            // Facility mode backs out one level: from the road tool to normal play, from the top
            // menu to the main menu with row 4 highlighted, and otherwise to the top menu.
            if(actionLock == 1 || actionLock == 10) cursorMode = CCM_NORMAL;
            else if( actionLock == 0) {
              menuRow = 4;
              cursorMode = -1;
            }
            else {
              actionLock = 0;
              menuRow = 0;
            }
          }
          else
             cursorMode = CCM_NORMAL;
         }
      }

    } catch (Exception e) {
             cityForm.showError("keypress");
    }

  }


  // 描画
  private void drawScreen(Graphics gs) {

       try {

        // Painting is skipped until loadedImageCount reaches tileImageCount, and stops once running is
        // cleared.
        if(loadedImageCount < tileImageCount || !running) return;

            if ((graphics == null) || (tileImages == null) )  return;

            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);

            graphics.setFont(mediumFont);
            graphics.setColor(255, 255, 255);

            // The map goes first, and trains, cursor, date and panels are drawn over it.
            drawMap(graphics);

            if (screenMode == 0)  {
                // The two title images are centred as 189 and 119 pixels wide.
                graphics.drawImage(tileImages[titleImageBase], (screenWidth - 189) / 2, screenHeight / 5, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(tileImages[titleImageBase+1], (screenWidth - 119) / 2, screenHeight - 22, Graphics.TOP | Graphics.LEFT);
            }
            else if (screenMode == 2) {
                 drawTrains(graphics);
                 drawCursor(graphics);
                 drawTime(graphics);

                // The same menu states as in handleInput's first branch.
                if(cursorMode == -1 || (cursorMode == CCM_FACILITY && actionLock != 1 && actionLock < 10)  || cursorMode == 7) {
                  // メインメニュー
                  graphics.setFont(smallFont);
                  int x = screenWidth - charWidth*13;
                  int y = 0;
                  drawWindowFrame(graphics, x, y, charWidth * 12, lineHeight * 9);
                  x += charWidth;
                  y += lineHeight * 3/2;

                  if(cursorMode == -1) {
                    graphics.setColor(0, 80, 0);
                    // Green bar behind the highlighted row while the main menu has focus.
                    graphics.fillRect(x -2, y - lineHeight +  menuRow * lineHeight, charWidth*10 + 4, lineHeight + 2);
                  }

                  drawShadowText(graphics, x, y, "1:\u7dda\u8def\u6577\u8a2d");
                  drawShadowText(graphics, x, y + lineHeight, "2:\u7dda\u8def\u64a4\u53bb");
                  drawShadowText(graphics, x, y + lineHeight*2, "3:\u99c5");
                  drawShadowText(graphics, x, y + lineHeight*3, "4:\u8eca\u4e21");
                  drawShadowText(graphics, x, y + lineHeight*4, "5:\u65bd\u8a2d\u914d\u7f6e");
                  drawShadowText(graphics, x, y + lineHeight*5, "6:\u65bd\u8a2d\u64a4\u53bb");
                  drawShadowText(graphics, x, y + lineHeight*6, "7:\u6a5f\u80fd");
                  drawShadowText(graphics, x, y + lineHeight*7, "0:\u623b\u308b");


                  if(cursorMode == CCM_FACILITY) {
                    // 施設配置メニュー
                    x = screenWidth - charWidth*15;
                    y = lineHeight;
                    drawWindowFrame(graphics, x, y, charWidth * 12, lineHeight * 5);
                    x += charWidth;
                    y += lineHeight * 3/2;
                    if(actionLock == 0) {
                      graphics.setColor(0, 80, 0);
                      graphics.fillRect(x -2, y - lineHeight +  menuRow * lineHeight, charWidth*10 + 4, lineHeight + 2);
                    }
                    drawShadowText(graphics, x, y, "1:\u9053\u8def");
                    drawShadowText(graphics, x, y + lineHeight, "2:\u533a\u753b\u6574\u5099");
                    drawShadowText(graphics, x, y + lineHeight*2, "3:\u516c\u5171\u65bd\u8a2d");
                    drawShadowText(graphics, x, y + lineHeight*3, "0:\u623b\u308b");

                    // Zoning submenu.
                    if(actionLock == 2) {
                      x = screenWidth - charWidth*17;
                      y -= lineHeight/2;
                      drawWindowFrame(graphics, x, y, charWidth * 12, lineHeight * 6);
                      x += charWidth;
                      y += lineHeight * 3/2;
                      graphics.setColor(0, 80, 0);
                      graphics.fillRect(x -2, y - lineHeight +  menuRow * lineHeight, charWidth*10 + 4, lineHeight + 2);

                      drawShadowText(graphics, x, y, "1:\u4f4f\u5b85\u5730");
                      drawShadowText(graphics, x, y + lineHeight, "2:\u5546\u696d\u7528\u5730");
                      drawShadowText(graphics, x, y + lineHeight*2, "3:\u5de5\u696d\u7528\u5730");
                      drawShadowText(graphics, x, y + lineHeight*3, "4:\u66f4\u5730");
                      drawShadowText(graphics, x, y + lineHeight*4, "0:\u623b\u308b");
                    }
                    else if(actionLock == 3){
                      x = screenWidth - charWidth*17;
                      y -= lineHeight/2;
                      drawWindowFrame(graphics, x, y, charWidth * 12, lineHeight * 6);
                      x += charWidth;
                      y += lineHeight * 3/2;
                      graphics.setColor(0, 80, 0);
                      graphics.fillRect(x -2, y - lineHeight +  menuRow * lineHeight, charWidth*10 + 4, lineHeight + 2);
                      drawShadowText(graphics, x, y, "1:\u516c\u5712");
                      drawShadowText(graphics, x, y + lineHeight, "2:\u8b66\u5bdf");
                      drawShadowText(graphics, x, y + lineHeight*2, "3:\u6d88\u9632");
                      drawShadowText(graphics, x, y + lineHeight*3, "4:\u5b66\u6821");
                      drawShadowText(graphics, x, y + lineHeight*4, "0:\u623b\u308b");
                    }
                  }
                  else if(cursorMode == 7) {
                    // 機能メニュー
                    x = screenWidth - charWidth*15;
                    y -= lineHeight /2;
                    drawWindowFrame(graphics, x, y, charWidth * 12, lineHeight * 8);
                    x += charWidth;
                    y += lineHeight * 3/2;
                    graphics.setColor(0, 80, 0);
                    graphics.fillRect(x -2, y - lineHeight +  menuRow * lineHeight, charWidth*10 + 4, lineHeight + 2);

                    drawShadowText(graphics, x, y, "1:\u30bb\u30fc\u30d6");
                    drawShadowText(graphics, x, y + lineHeight, "2:\u30ed\u30fc\u30c9");
                    // While row 3 is being adjusted, the current display choice replaces its
                    // label.
                    if(actionLock == 3) {
                      switch(infoDisplay) {
                       case CD_DATE:
                         drawShadowText(graphics, x + charWidth, y + lineHeight *2, "\u6642\u523b");
                         break;
                       case CD_POPULATION:
                         drawShadowText(graphics, x + charWidth, y + lineHeight *2, "\u4eba\u53e3");
                         break;
                       case CD_ALL:
                         drawShadowText(graphics, x + charWidth, y + lineHeight *2, "\u6642\u523b/\u4eba\u53e3");
                         break;
                       default:
                         drawShadowText(graphics, x + charWidth, y + lineHeight *2, "\u8868\u793a\u7121\u3057");
                         break;
                      }
                    }
                    else
                      drawShadowText(graphics, x, y + lineHeight *2, "3:\u60c5\u5831\u8868\u793a");
                    drawShadowText(graphics, x, y + lineHeight*3, "4:\u30ab\u30fc\u30bd\u30eb");
                    drawShadowText(graphics, x, y + lineHeight*4, "5:\u8868\u793a\u901f\u5ea6");
                    drawShadowText(graphics, x, y + lineHeight*5, "6:\u540d\u79f0");
                    drawShadowText(graphics, x, y + lineHeight*6, "0:\u623b\u308b");
                    graphics.setColor(0, 150, 0);
                    if(actionLock == 4) {
                      // Bar width is cursorStep / maxCursorStep of ten characters, multiplied
                      // first to keep integer precision: 3 of 6 with charWidth 8 fills 40 pixels.
                      // A zero divisor throws into the catch below, and that frame is not flushed.
                      graphics.fillRect(x,y + lineHeight *3, (charWidth*10 * cursorStep) / maxCursorStep ,lineHeight/2);
                      graphics.setColor(0, 255, 0);
                      graphics.drawRect(x,y + lineHeight *3, charWidth*10, lineHeight/2);
                    }
                    else if(actionLock == 5) {
                      graphics.fillRect(x,y + lineHeight *4, (charWidth*10 * messageSpeed) / maxMessageSpeed  ,lineHeight/2);
                      graphics.setColor(0, 255, 0);
                      graphics.drawRect(x,y + lineHeight *4, charWidth*10, lineHeight/2);
                    }
                  }
                }

                else if (cursorMode == CCM_STATION) {
                  if(actionLock == 1) {
                    drawStationMenu(graphics);
                  }
                }
                else if (cursorMode == CCM_TRAIN) {
                  if(actionLock == 0){
                    drawTrainMenu(graphics);
                  }
                  else if(actionLock == 3) {
                    drawTrainDialog(graphics, activeTrain);
                    if(menuMode == 3) {
                      drawTrainTimeSelect(graphics);
                    }
                  } else if(actionLock == 4) {
                    drawBranchList(gs, activeTrain);
                  }
                }
            }
            // メッセージの表示
            if (messageTicks > 0) {

              // Each frame uses one tick, and when the count runs out the next queued message is
              // shown.
              drawMessage(graphics);

              messageTicks--;
              if (messageTicks < 1) {
                if(messageCount > 0) popMessage();
              }
            }
            // 処理中表示
            if(busyState > 0) {
              // The busy window sits below the centre, with its label chosen by busyState.
              int y = screenHeight/2+mediumFontHeight;
              drawWindowFrame(graphics, 0, y, screenWidth, lineHeight * 2);
              graphics.setFont(smallFont);
              int x = (screenWidth - charWidth*6)/2;
              y += lineHeight *3/2;
              if(busyState == 1)
                drawShadowText(graphics, x, y, "\u901a\u4fe1\u4e2d");
              else if(busyState == 20)
                drawShadowText(graphics, x, y, "\u4fdd\u5b58\u4e2d");
              else if(busyState == 21)
                drawShadowText(graphics, x, y, "\u8aad\u8fbc\u4e2d");
              else
                drawShadowText(graphics, x, y, "\u51e6\u7406\u4e2d");
            }
           // Copies the off-screen buffer to the display; everything above draws into that buffer.
           flushGraphics();
       } catch (Exception e) {
        cityForm.showError("paint");
       }

  }
  // 数字を画像で描画 (digit: 桁数, 0 なら可変 / jstf: 1 なら右寄せ)
  private int drawNumber(Graphics graphics, int num, int startX, int startY, int digit, int justify) {

    // num must not be negative, because a negative value would become an image index below zero.
    // The return value grows by 7 per drawn digit, whatever digitWidth is, and is 0 when num is 0.
    int width = digitWidth;
    int x = startX;
    int y = startY;
    int space = 0;

    if(num == 0) {
      graphics.drawImage(digitImages[0], x, y, Graphics.TOP | Graphics.LEFT);
    } else {
      // drw holds up to 10 digits, filled right to left. digit fixes the count, and 0 lets the
      // number decide.
      int[] drw = new int[10];
      int tmp = num;
      int f = 0;
      int d = 10;

      if(digit != 0) d = digit;

      // f counts the digits filled. Example: 305 fills drw[7..9] with 3, 0, 5, and f ends at 3.
      for(int i=d-1; i>=0; i--) {
        f++;
        if(tmp < 10) {
          drw[i] = tmp;
          break;
        } else {
          drw[i] = tmp % 10;
          tmp = tmp / 10;
        }
      }

      // Right justification puts the last digit at startX. Example: f 3 with width 5 moves x 10 to
      // the left.
      if(justify == 1) {
        if(digit == 0) x -= (f - 1) * width;
        else x -= (digit - 1) * width;
      }
      f=0;
      for(int i=0; i<d; i++) {
        // Leading zeros are skipped unless digit is fixed; zeros after the first drawn digit are
        // drawn.
        if(digit != 0 || drw[i] != 0 || f != 0) {
          graphics.drawImage(digitImages[drw[i]], x, y, Graphics.TOP | Graphics.LEFT);
          x += width;
          space += 7;

          f=1;
        }
      }
    }

    return space;
  }
 /**
  * マップ情報より, 各マスの描画
  */
 private void drawMap(Graphics graphics) {
  try {

    boolean isDraw = false;
    for (int x = 0; x < mapWidth; x++)
      for (int y = 0; y < mapHeight; y++) {

        // Cells are visited column by column, and value 0 is skipped.
        int xx = toScreenX(x);
        int yy = toScreenY(y);
        if(tiles[x][y] == 0)continue;
        int num = tiles[x][y] & 0xf;
        isDraw = false;
        // Blocks are drawn only from their origin, and only when their far corner is not left of
        // or above the screen, so a block partly on screen still appears.
        if(num >= 7 && num <= 11){ //駅の場合
            if((tiles[x][y] & 0xc0) == 0){ // 基点のマスのみ描画
                int shift = (tiles[x][y] & 0x30) >> 4;
                if(toScreenX(x + shift) >= 0 && toScreenY(y + shift) >= 0) {
                    isDraw = true;
                }
            }
          }
          else if( !(xx + cellWidth < 0 || xx >= screenWidth || yy + cellHeight < 0 || yy >= screenHeight)){
              isDraw = true;
          }
        if(isDraw == true)drawCell(graphics, xx, yy, tiles[x][y]);
      }

    // カーソル位置の十字線
    boolean isNeedLine = false;
    // A crosshair marks a selected station, a highlighted placed train, a schedule row's station,
    // or a stored branch.
    if(cursorMode == CCM_STATION) {
      if(actionLock == 1 && selectedStation >= 0) {
        isNeedLine = true;
      }
    } else if(cursorMode == CCM_TRAIN) {
      if(actionLock == 3 && menuCol == 0 && menuRow > 0)
        isNeedLine = true;
      else if(actionLock == 0 && trainX[menuCol + gridCols*menuRow][0] >= 0)
        isNeedLine = true;
      else if(actionLock == 4 && branchX[activeTrain][menuRow] >= 0)
        isNeedLine = true;
    }

    if(isNeedLine) {
      graphics.setColor(0, 255, 255);
      int x = toScreenX(cursorCol) + cellWidth/2;
      int y = toScreenY(cursorRow) + cellHeight/2;
      graphics.drawLine(x, 0, x, screenHeight);
      graphics.drawLine(0, y, screenWidth, y);
    }
  } catch (Exception e ) {
   cityForm.showError("drawmap");
  }
 }
    // マス（１つ）情報により、画像選択と描画
    /**
     * @param x 描画位置 (画面) : x
     * @param y 描画位置 (画面) : y
     * @param mapCell マップ情報
     */
    private void drawCell(Graphics graphics, int x, int y, int mapCell)
  {
     try {
        if(tileImages == null || !running) return;
        int imgnum, dir;
        int num = mapCell & 0xf;
        if(num == 1){

            // Ground colour comes from bits 4-11. In facility mode, reserved shades 10 to 12 show
            // as coloured outlines; otherwise the cell is filled by setTileColor.
            dir = (mapCell & 0xff0) >> 4;
            if(cursorMode == CCM_FACILITY && dir >= 10 && dir <= 12) {
                setLineColor(graphics,dir);
                graphics.drawRect(x, y, cellWidth-1, cellHeight-1);
            }
            else {
                setTileColor(graphics,dir);
                graphics.fillRect(x, y, cellWidth, cellHeight);
            }
        }

        else if(num == 2 || num == 3){
            // Rail and station rail pick an image by their exact joints, and combinations without
            // a case are not drawn. Example: 0x4400 uses image 7.
            dir = mapCell & 0xff00;
            switch (dir) {

            case 0x900:
                imgnum = 0; break;
            case 0x1100:
                imgnum = 1; break;
            case 0x1200:
                imgnum = 3; break;
            case 0x1300:
                imgnum = 84; break;
            case 0x1900:
                imgnum = 85; break;
            case 0x2100:
                imgnum = 2; break;
            case 0x2200:
                imgnum = 4; break;
            case 0x2300:
                imgnum = 89; break;
            case 0x2400:
                imgnum = 6; break;
            case 0x2500:
                imgnum = 104; break;
            case 0x2600:
                imgnum = 90; break;
            case 0x2900:
                imgnum = 83; break;
            case 0x3100:
                imgnum = 86; break;
            case 0x3200:
                imgnum = 91; break;
            case 0x4200:
                imgnum = 5; break;
            case 0x4400:
                imgnum = 7; break;
            case 0x4600:
                imgnum = 94; break;
            case 0x4800:
                imgnum = 9; break;
            case 0x4900:
                imgnum = 98; break;
            case 0x4a00:
                imgnum = 105; break;
            case 0x4c00:
                imgnum = 95; break;
            case 0x5200:
                imgnum = 88; break;
            case 0x6200:
                imgnum = 92; break;
            case 0x6400:
                imgnum = 96; break;
            case 0x8400:
                imgnum = 8; break;
            case 0x8800:
                imgnum = 10; break;
            case 0x8900:
                imgnum = 99; break;
            case 0x8c00:
                imgnum = 100; break;
            case 0x9000:
                imgnum = 11; break;
            case 0x9100:
                imgnum = 87; break;
            case 0x9200:
                imgnum = 103; break;
            case 0x9400:
                imgnum = 106; break;
            case 0x9800:
                imgnum = 101; break;
            case 0xa400:
                imgnum = 93; break;
            case 0xc400:
                imgnum = 97; break;
            case 0xc800:
                imgnum = 102; break;
            default: return;
            }
            graphics.drawImage(tileImages[imgnum], x, y, Graphics.TOP | Graphics.LEFT);

        }
        else if(num == 4){
          // A station centre draws its three-cell platform in gray across its orientation and
          // itself in red. Platform cells draw nothing of their own.
          int kind = mapCell & 0xf0;
          if(kind != 0){
            graphics.setColor(100, 100, 100);
            switch(kind){
              case 16:
              case 80:
                graphics.fillRect(x - cellWidth,y, cellWidth*3, cellHeight);
                break;
              case 48:
              case 112:
                graphics.fillRect(x, y - cellHeight,cellWidth, cellHeight *3);
                break;
            }
            graphics.setColor(200, 0, 0);
            graphics.fillRect(x + 1,y + 1, cellWidth -2, cellHeight -2);
          }
        }
        else if(num == 5){
            // Bits 4-7 count from 1, so value 1 selects tileImages[roadImageBase].
            graphics.drawImage(tileImages[roadImageBase + ((mapCell & 0xf0) >> 4) - 1], x, y, Graphics.TOP | Graphics.LEFT);
        }else if(num == 6){
            // Crossings pick their image by rail orientation: vertical rail 0x1100 uses road image
            // 12, and any other uses 13.
            if((mapCell & 0xff00) == 0x1100){
                graphics.drawImage(tileImages[roadImageBase + 12 - 1], x, y, Graphics.TOP | Graphics.LEFT);
            }else{
                graphics.drawImage(tileImages[roadImageBase + 13 - 1], x, y, Graphics.TOP | Graphics.LEFT);
            }
        }else if(num >= 7 && num <= 10){ //駅
            // Blocks draw from their origin only.
            if((mapCell & 0xc0) == 0){
              imgnum = imageIndexFor(mapCell);
              graphics.drawImage(tileImages[imgnum], x, y, Graphics.TOP | Graphics.LEFT);
            }
        }
      } catch (Exception e) {
       cityForm.showError("drawonemap");
      }
     }
 /**
  * 駅マスの画像インデックス取得
  * @param mapCell マップ情報
  * @see #drawCell
  */
  private int imageIndexFor(int mapCell) {

    int base = 0;
    int level=0;
    int size=0;

    try {

      // Cell bit layout: bits 0-3 are the type, 4-5 the size less 1, 8-9 the style and 10-11 the
      // level less 1.
      int num = mapCell & 0xf;
      size  = (mapCell & 0x30) >> 4;
      int style = (mapCell & 0x300) >> 8;
      level  = (mapCell & 0xc00) >> 10;

     switch(num) {
      case 7:
        base = residentialImageBase + 16* style;
        break;

      case 8:
        base = commercialImageBase + 16* style;
        break;

      case 9:
        base = industrialImageBase + 16* style;
        break;
      case 10:
        // Type 10 has one image per style and ignores the size and level bits.
        base = facilityImageBase + style;
        return base;
      default:
        break;
     }

    } catch (Exception e) {
     cityForm.showError("getimgnum");
    }
   // Zone types 7 to 9 use a 4 by 4 block of images per style, indexed by the zone's level and
   // size. Style 1, level 2 and size 3 give residentialImageBase + 16 + 2 + 12 = residentialImageBase + 30.
   // Unknown types keep base 0.
   return base + level + size*4;
  }

	/**
	 * Ground shades 1 to 7, written by setRandomTile and read by setTileColor.
	 */
	private static final int CCTL_BULZ1 = 1;
	private static final int CCTL_BULZ2 = 2;
	private static final int CCTL_BULZ3 = 3;
	private static final int CCTL_GREEN = 4;
	private static final int CCTL_STADIUM = 5;
	private static final int CCTL_SEA = 6;
	private static final int CCTL_RURALMOUNTAIN = 7;

	/**
	 * cursorMode values. -1 (main menu) and 7 (options) are written as literals.
	 */
	private static final int CCM_NORMAL = 0;
	private static final int CCM_LAY_RAIL = 1;
	private static final int CCM_REMOVE_RAIL = 2;
	private static final int CCM_STATION = 3;
	private static final int CCM_TRAIN = 4;
	private static final int CCM_FACILITY = 5;
	private static final int CCM_REMOVE_FACILITY = 6;
	/**
	 * infoDisplay values, cycled from 0 to 3 in the options menu.
	 */
	private static final int CD_NONE = 0;
	private static final int CD_DATE = 1;
	private static final int CD_POPULATION = 2;
	private static final int CD_ALL = 3;
	/**
	 * timeWindowPos for the bottom; 1, the top, is written as a literal.
	 */
	private static final int CTIME_BOTTOM = 2;

	/**
	 * Cell to pixel, less the scroll offset. For example, column 5 with cellWidth 8 and
	 * viewX 16 gives 24.
	 */
	private int toScreenX(int col) {
		return col * cellWidth - viewX;
	}

	private int toScreenY(int row) {
		// Same as toScreenX, for rows.
		return row * cellHeight - viewY;
	}

	private void drawCursor(Graphics g) {
		try {
		// Normal play shows a white cell.
		if (cursorMode == CCM_NORMAL) {
			g.setColor(0xff, 0xff, 0xff);
			g.fillRect(toScreenX(cursorCol), toScreenY(cursorRow),
					cellWidth, cellHeight);
		} else if ((cursorMode == CCM_LAY_RAIL) || (cursorMode == CCM_REMOVE_RAIL) || (cursorMode == CCM_REMOVE_FACILITY)
				|| ((cursorMode == CCM_FACILITY) && ((actionLock == 1) || (actionLock >= 10)))) {
			// The anchor is shown only once a selection has started: lock > 0 for laying and
			// removing rail, 1 for removing facilities, and 10 or 32 for placing facilities.
			if (
					((cursorMode == CCM_LAY_RAIL) || (cursorMode == CCM_REMOVE_RAIL)) && (actionLock > 0)
					|| (cursorMode == CCM_REMOVE_FACILITY) && (actionLock == 1)
					|| (
							(cursorMode == CCM_FACILITY) && ((actionLock == 10) || (actionLock == 32))
					)
				) {
				g.setColor(0, 0xff, 0);
				g.fillRect(toScreenX(anchorCol), toScreenY(anchorRow),
						cellWidth, cellHeight);
				// Placing facilities can only reach here with lock 32, so it and removing facilities
				// draw the selection rectangle instead of a line.
				if (
						(cursorMode == CCM_FACILITY) && (actionLock >= 0x14)
				|| (cursorMode == CCM_REMOVE_FACILITY)) {
					if ((actionLock == 32) || (cursorMode == CCM_REMOVE_FACILITY)) {
						drawCursorRect(g);
					}
				}
				else if ((cursorCol == anchorCol) || (cursorRow == anchorRow)
						|| (((cursorMode == CCM_LAY_RAIL) || (cursorMode == CCM_REMOVE_RAIL))
							&& (Math.abs(cursorCol - anchorCol) == Math.abs(cursorRow - anchorRow))
					)
				) {
					g.setColor(0xff, 0xff, 0xff);
					g.drawLine(toScreenX(anchorCol) + (cellWidth / 2)
							, toScreenY(anchorRow) + (cellHeight / 2)
							, toScreenX(cursorCol) + (cellWidth / 2)
							, toScreenY(cursorRow) + (cellHeight / 2)
					);
				}
			}

			// The cursor cell itself is orange when removing rail and yellow otherwise.
			if (cursorMode == CCM_REMOVE_RAIL) {
				g.setColor(0xff,0x96,0);
			}
			else {
				g.setColor(0xff,0xff,0);
			}
			g.fillRect(toScreenX(cursorCol), toScreenY(cursorRow),
					cellWidth, cellHeight);
			// Public facility placement (0x17 = 23) previews the 3 by 3 block.
			if ((cursorMode == CCM_FACILITY) && (actionLock == 0x17)) {
				g.setColor(0xff, 0xff, 0xff);
				g.drawRect(toScreenX(cursorCol), toScreenY(cursorRow),
						cellWidth * 3, cellHeight * 3);
			}
		} else if ((cursorMode == CCM_STATION) && (actionLock == 0)) {
			// Station placement outlines the footprint, with the double line on the rail side:
			// below for orientation 1, right for 3, above for 5 and left for 7.
			g.setColor(255, 255, 255);
			int x ,y;
			// outline three cells across the facing direction, with a double line on the facing side
			switch (stationDir) {
			case 1:
				x = toScreenX(cursorCol - 1);
				y = toScreenY(cursorRow);

				g.drawRect(x, y, cellWidth * 3, cellHeight);
				g.drawLine(x , y + cellHeight+ 3, x + cellWidth * 3, y + cellHeight + 3);
				g.drawLine(x , y + cellHeight+ 3 + 3, x + cellWidth * 3, y + cellHeight + 3 + 3);
				break;
			case 3:
				x = toScreenX(cursorCol);
				y = toScreenY(cursorRow - 1);

				g.drawRect(x, y, cellWidth, cellHeight * 3);
				g.drawLine(x + cellWidth + 3, y, x + cellWidth + 3, y + cellHeight * 3);
				g.drawLine(x + cellWidth + 3 + 3 ,y, x + cellWidth + 3 + 3, y + cellHeight * 3);
				break;
			case 5:
				x = toScreenX(cursorCol - 1);
				y = toScreenY(cursorRow);

				g.drawRect(x, y, cellWidth * 3, cellHeight);
				g.drawLine(x , y - cellHeight+ 3, x + cellWidth * 3, y - cellHeight + 3);
				g.drawLine(x , y - cellHeight+ 3 + 3, x + cellWidth * 3, y - cellHeight + 3 + 3);
				break;
			case 7:
				x = toScreenX(cursorCol);
				y = toScreenY(cursorRow - 1);

				g.drawRect(x, y, cellWidth, cellHeight * 3);
				g.drawLine(x - cellWidth + 3, y, x - cellWidth + 3, y + cellHeight * 3);
				g.drawLine(x - cellWidth + 3 + 3 ,y, x - cellWidth + 3 + 3, y + cellHeight * 3);
				break;
			default:
				break;
			}
			g.setColor(0xff,0xff,0);
			g.fillRect(toScreenX(cursorCol), toScreenY(cursorRow),
					cellWidth, cellHeight);

		} else if ((cursorMode == CCM_TRAIN) && (actionLock == 1)) {
			// Waiting for a train's placement cell.
			g.setColor(0xff,0xff,0);
			g.fillRect(toScreenX(cursorCol), toScreenY(cursorRow),
					cellWidth, cellHeight);
		}
		} catch(Exception e) {
			cityForm.showError("drawcsr");
		}
	}

	/**
	 * Outlines every cell between the cursor and the anchor, inclusive. For example, anchor column
	 * 2, cursor column 5 and cellWidth 8 give w = 24 + 8 = 32. Nothing is drawn when both are the
	 * same cell.
	 */
	private void drawCursorRect(Graphics g) {
		try {
			int x, y, w, h;
			if ((cursorCol == anchorCol) && (cursorRow == anchorRow)) return;
			if (cursorCol <= anchorCol) {
				x = toScreenX(cursorCol);
				w = toScreenX(anchorCol) - x;
			}
			else {
				x = toScreenX(anchorCol);
				w = toScreenX(cursorCol) - x;
			}
			w += cellWidth;
			if (w < cellWidth) w = cellWidth;
			if (cursorRow <= anchorRow) {
				y = toScreenY(cursorRow);
				h = toScreenY(anchorRow) - y;
			}
			else {
				y = toScreenY(anchorRow);
				h = toScreenY(cursorRow) - y;
			}
			h += cellHeight;
			if (h < cellHeight) h = cellHeight;
			g.setColor(0xff,0xff,0xff);
			g.drawRect(x, y, w, h);
		}
		catch(Exception e) {
			cityForm.showError("drawcsrrect");
		}
	}

	private void drawTime(Graphics g) {
		try {
			int x, y;
			if (infoDisplay == CD_NONE) { return; }
			g.setFont(smallFont);

			// A window 28 characters wide, centred.
			x = (screenWidth - (charWidth * 28))/2;
			if (timeWindowPos == CTIME_BOTTOM) {
				y = screenHeight - (lineHeight * 5)/2;
				// Compared by reference with the literal, so the name line shows as soon as
				// playerName holds another String object.
				if (playerName != "") {
					y -= lineHeight;
				}
			}
			else {
				y = lineHeight / 2;
			}

			// Two lines tall, plus one for the name and one more when both date and population are
			// shown.
			int len = lineHeight * 2;
			if (playerName != "") {
				len += lineHeight;
			}
			if (infoDisplay == CD_ALL) {
				if (timeWindowPos == CTIME_BOTTOM) {
					y -= lineHeight;
				}
				len += lineHeight;
			}

			drawWindowFrame(g, x, y, (charWidth * 28), len);

			y += (lineHeight / 2) - 1;

			if (playerName != "") {
				y += lineHeight;
				String nam = "[" + playerName + "]";
				int c = smallFont.stringWidth(nam);
				drawShadowText(g, (screenWidth - c) / 2, y, nam);
			}
			// Date fields are right-aligned every 5 characters, starting 7 characters left of
			// centre.
			x = (screenWidth/2) - (charWidth * 7);
			if ((infoDisplay == CD_DATE) || (infoDisplay == CD_ALL)) {
				drawRightAlignedText(g, x, y + lineHeight, "" + year + "\u5e74");
				drawRightAlignedText(g, x + (charWidth * 5), y + lineHeight, "" + month + "\u6708");
				drawRightAlignedText(g, x + (charWidth * 10), y + lineHeight, "" + day + "\u65e5");
				drawRightAlignedText(g, x + (charWidth * 15), y + lineHeight, "" + hour + "\u6642");
				drawRightAlignedText(g, x + (charWidth * 20), y + lineHeight, "" + minute + "\u5206");
			}
			if ((infoDisplay == CD_POPULATION) || (infoDisplay == CD_ALL)) {
				int py;
				if (infoDisplay == CD_ALL)
					py = y + lineHeight + lineHeight;
				else
					py = y + lineHeight;

				drawShadowText(g, (screenWidth / 2) - (charWidth * 10), py, "\u4eba\u53e3");
				drawRightAlignedText(g, (screenWidth / 2) + (charWidth * 12), py, "" + population + "\u4eba");
			}
		}
		catch(Exception e) {
			cityForm.showError("drawtime");
		}
	}

	private static void setLineColor(Graphics g, int color) {
		// Reserved shades: 10 is red, 11 blue and 12 green; anything else is white.
		if (color == 10) {
			g.setColor(0xff, 0, 0);
		} else if (color == 11) {
			g.setColor(0, 0, 0xff);
		} else if (color == 12) {
			g.setColor(0, 0xff, 0);
		} else {
			g.setColor(0xff, 0xff, 0xff);
		}
	}

	private static void setTileColor(Graphics g, int tile) {
			// Shades 10 to 15, which include reserved and cleared ground, share the sixth colour.
			if (tile == CCTL_BULZ1) {
				g.setColor(146,152,80);
			} else if (tile == CCTL_BULZ2) {
				g.setColor(136,152,60);
			} else if (tile == CCTL_BULZ3) {
				g.setColor(140,142,80);
			} else if (tile == CCTL_GREEN) {
				g.setColor(55,148,36);
			} else if (tile == CCTL_STADIUM) {
				g.setColor(125, 153, 87);
			} else if ((tile == CCTL_SEA) || ((tile >= 10) && (tile <= 15))) {
				g.setColor(154, 160, 105);
			} else if (tile == CCTL_RURALMOUNTAIN) {
				g.setColor(146, 155, 73);
			} else {
				g.setColor(255,255,255);
		}
	}


	private void drawWindowFrame(Graphics g, int x, int y, int cx, int cy) {
		try {
			// cy is reduced by one so the bottom edge stays inside the given height. The top and
			// left edges are light and the bottom and right edges dark.
			cy--;
			g.setColor(100,100,100);
			g.fillRect(x, y, cx, cy);

			g.setColor(0,0,0);
			g.drawLine(x, y + cy, x + cx, y + cy);
			g.drawLine(x + cx, y, x + cx, y + cy);
			g.setColor(255,255,255);
			g.drawLine(x,y, x+cx, y);
			g.drawLine(x,y, x, y + cy);
		}
		catch (Exception e) {
			cityForm.showError("drawwaku");
		}
	}

	private static void drawShadowText(Graphics g, int x, int y, String text) {
		// LEFT | BOTTOM anchors y at the bottom of the text, so callers pass the line's lower
		// edge. The black copy one pixel down and right forms the shadow.
		g.setColor(0,0,0);
		g.drawString(text, x + 1, y + 1, Graphics.LEFT | Graphics.BOTTOM);
		g.setColor(255, 255, 255);
		g.drawString(text, x, y, Graphics.LEFT | Graphics.BOTTOM);
	}

	private void drawRightAlignedText(Graphics g, int x, int y, String text) {
		// x is the right edge, so the text's width is subtracted first.
		int len = smallFont.stringWidth(text);
		x -= len;
		g.setColor(0,0,0);
		g.drawString(text, x + 1, y + 1, Graphics.LEFT | Graphics.BOTTOM);
		g.setColor(255, 255, 255);
		g.drawString(text, x, y, Graphics.LEFT | Graphics.BOTTOM);
	}

	private void drawMessage(Graphics g) {

		int x = 0;
		int y = screenHeight / 2;
		// The frame is drawn before the code is checked, so unknown codes leave an empty window.
		drawWindowFrame(g, x, y, screenWidth, lineHeight * 2);

		g.setFont(smallFont);

		x += charWidth + 2;
		y += (lineHeight * 3) / 2 - 2;

		switch (messageCode) {
		default: return;
		case 8: drawShadowText(g, x, y, "\u30bb\u30fc\u30d6\u3092\u884c\u3044\u307e\u3057\u305f"); break;
		case 9: drawShadowText(g, x, y, "\u30ed\u30fc\u30c9\u3092\u884c\u3044\u307e\u3057\u305f"); break;
		case 10: drawShadowText(g, x, y, "\u7dda\u8def\u4e0a\u3067\u306f\u3042\u308a\u307e\u305b\u3093"); break;
		case 11: drawShadowText(g, x, y, "\u99c5\u306e\u4e0a\u306b\u306f\u8a2d\u7f6e\u3067\u304d\u307e\u305b\u3093"); break;
		case 12: drawShadowText(g, x, y, "\u7dda\u8def\u304c\u4e0d\u9069\u5207\u3067\u3059"); break;
		case 13: drawShadowText(g, x, y, "\u8a2d\u7f6e\u3067\u304d\u307e\u305b\u3093"); break;
		case 14: drawShadowText(g, x, y, "\u30ed\u30fc\u30c9\u3059\u308b\u30c7\u30fc\u30bf\u304c\u3042\u308a\u307e\u305b\u3093"); break;
		case 101: drawShadowText(g, x, y, "\u30c7\u30fc\u30bf\u53d6\u5f97\u30a8\u30e9\u30fc"); break;
		case 102: drawShadowText(g, x, y, "\u30c7\u30fc\u30bf\u521d\u671f\u5316\u30a8\u30e9\u30fc"); break;
		case 108: drawShadowText(g, x, y, "\u30bb\u30fc\u30d6\u30a8\u30e9\u30fc"); break;
		case 109: drawShadowText(g, x, y, "\u30ed\u30fc\u30c9\u30a8\u30e9\u30fc"); break;
		}
	}

	private void popMessage() {
		if (messageCount < 1) return;
		messageTicks = messageTimers[0];
		messageCode = messageCodes[0];
		// Shifts every slot left. The last slot keeps its old values, which messageCount already
		// excludes.
		for (int i = 1 ; i < messageCapacity ; i++) {
			messageTimers[i - 1] = messageTimers[i];
			messageCodes[i - 1] = messageCodes[i];
			messageArgs1[i - 1] = messageArgs1[i];
			messageArgs2[i - 1] = messageArgs2[i];
		}
		messageCount--;
	}

	/**
	 * Durations are scaled by messageSpeed, so a messageSpeed of 0 gives 0 ticks. When no message
	 * is showing, the new one is displayed at once rather than queued. When the queue is full, the
	 * message is dropped.
	 */
	private void pushMessage(int type, int time, int arg1, int arg2) {
		time *= messageSpeed;
		if (messageTicks < 1) {
			messageCode = type;
			messageTicks = time;
			return;
		}
		if (messageCount >= messageCapacity) return;
		messageTimers[messageCount] = time;
		messageCodes[messageCount] = type;
		messageArgs1[messageCount] = arg1;
		messageArgs2[messageCount] = arg2;
		messageCount++;
	}

	private void saveGame() {
		int x = 0, y = 0;
		try {
			// Blocks input and the simulation while saving.
			busyState = 20;
			// Slots 1 to 3 hold difficulty and map size, writeMap stores the tiles, slot 4 holds
			// trainCount, and the train records start at slot 5.
			cityForm.writeInt(1, difficulty);
			cityForm.writeInt(2, mapWidth);
			cityForm.writeInt(3, mapHeight);
			cityForm.writeMap(mapWidth, mapHeight, tiles);
			cityForm.writeInt(4, trainCount);
			// Records follow a fixed sequential layout that loadGame reads in the same order. Each
			// train takes trainSegments * 3 + 6 + routeLength slots, so 4 segments and 10 items give
			// 28 slots. Each station takes 4 slots.
			int pos = 5;
			for (x = 0; x < trainCount; x++) {
				System.out.println("save : train " + x);
				for (y = 0; y < trainSegments; y++) {
					cityForm.writeInt(pos, trainX[x][y]);
					cityForm.writeInt(pos + 1, trainY[x][y]);
					cityForm.writeInt(pos + 2, trainDirs[x][y]);
					pos += 3;
				}
				cityForm.writeInt(pos, trainSpeed[x]);
				cityForm.writeInt(pos + 1, boardingCount[x]);
				cityForm.writeInt(pos + 2, trainListed[x]);
				cityForm.writeInt(pos + 3, trainRunState[x]);
				cityForm.writeInt(pos + 4, trainWaitTime[x]);
				cityForm.writeInt(pos + 5, nextStopIndex[x]);
				pos += 6;

				for (y = 0; y < routeLength; y++) {
					// Packs one schedule entry into 16 bits: stopStations in bits 8-15, the flag in
					// bit 7 and the time in bits 0-6. For example, ref 3, flag 1 and time 20 give
					// 0x300 + 0x80 + 0x14 = 0x394. A time above 127 or a flag above 1 spills into
					// the next field. A ref of -1 is masked to 0xff.
					int data = ((stopStations[x][y] << 8) & 0xff00)
							+ (stopReverse[x][y] << 7) + stopTimes[x][y];
					cityForm.writeInt(pos + y, data);
				}
				pos += routeLength;
			}

			// Station records start after the station count at pos.
			System.out.println("save : train finished " + pos);
			cityForm.writeInt(pos, maxStations);
			pos++;

			for (x = 0; x < maxStations; x++) {
				cityForm.writeInt(pos, stationX[x]);
				cityForm.writeInt(pos + 1, stationY[x]);
				cityForm.writeInt(pos + 2, stationUsers[x]);
				CityForm.writeString(pos + 3, stationNames[x]);
				pos += 4;
			}
			System.out.println("save : station finished " + pos);
			cityForm.writeInt(pos, year);
			cityForm.writeInt(pos + 1, month);
			cityForm.writeInt(pos + 2, day);
			cityForm.writeInt(pos + 3, hour);
			cityForm.writeInt(pos + 4, minute);
			cityForm.writeInt(pos + 5, cursorCol);
			cityForm.writeInt(pos + 6, cursorRow);
			cityForm.writeInt(pos + 7, viewX);
			cityForm.writeInt(pos + 8, viewY);
			cityForm.writeInt(pos + 9, cursorStep);
			cityForm.writeInt(pos + 10, messageSpeed);
			cityForm.writeInt(pos + 11, infoDisplay);

			// Longs are split into low and high 32-bit words.
			cityForm.writeInt(pos + 12, (int)(population & 0x00000000ffffffffL));
			cityForm.writeInt(pos + 13, (int)((population >> 32) & 0x00000000ffffffffL));
			cityForm.writeInt(pos + 14, (int)(lastIncome & 0x00000000ffffffffL));
			cityForm.writeInt(pos + 15, (int)((lastIncome >> 32) & 0x00000000ffffffffL));
			cityForm.writeInt(pos + 16, playerNameSet);
			CityForm.writeString(pos + 17, playerName);
			System.out.println("save : extra finished " + pos);
			// The extras take 18 slots, followed by 3 slots per branch entry.
			pos += 18;

			for (x = 0; x < trainCount; x++) {
				System.out.println("save : train2 " + x);
				for (y = 0 ; y < branchLength ; y++) {
					cityForm.writeInt(pos, branchX[x][y]);
					cityForm.writeInt(pos + 1, branchY[x][y]);
					cityForm.writeInt(pos + 2, branchDir[x][y]);
					pos += 3;
				}
			}
			// Message 8 on success, 108 on failure.
			pushMessage(8, 1, 0, 0);
		} catch (Exception e) {
			pushMessage(108, 1, 0, 0);
			cityForm.showError("savesp");
		}
		// busyState is cleared on both paths.
		System.gc();
		busyState = 0;
	}

	private void loadGame() {
		int x = 0, y = 0, pos = 0;
		try {
			busyState = 21;
			// The same slots in the same order as saveGame.
			difficulty = cityForm.readInt(1);
			mapWidth = cityForm.readInt(2);
			mapHeight = cityForm.readInt(3);
			pos = 4;
			cityForm.readMap(mapWidth, mapHeight, tiles);
			// The arrays are not reallocated, so a stored trainCount or maxStations larger than
			// their allocated length throws and ends in the load-error path.
			trainCount = cityForm.readInt(4);
			pos = 5;
			for (x = 0; x < trainCount; x++) {
				System.out.println("load : train " + x);
				for (y = 0; y < trainSegments; y++) {
					trainX[x][y] = cityForm.readInt(pos);
					trainY[x][y] = cityForm.readInt(pos + 1);
					trainDirs[x][y] = cityForm.readInt(pos + 2);
					pos += 3;
				}
				trainSpeed[x] = cityForm.readInt(pos);
				boardingCount[x] = cityForm.readInt(pos + 1);
				trainListed[x] = cityForm.readInt(pos + 2);
				trainRunState[x] = cityForm.readInt(pos + 3);
				trainWaitTime[x] = cityForm.readInt(pos + 4);
				nextStopIndex[x] = cityForm.readInt(pos + 5);
				pos += 6;
				for (y = 0; y < routeLength; y++) {
					int data = cityForm.readInt(pos + y);
					// Example: 0x394 gives slot 3, reverse 1 and time 20. 0xFF, written for -1,
					// becomes -1 again.
					stopStations[x][y] = (data & 0xff00) >> 8;
					if (stopStations[x][y] == 0xff) stopStations[x][y] = -1;
					stopReverse[x][y] = (data & 0x80) >> 7;
					stopTimes[x][y] = (data & 0x7f);
				}
				pos += routeLength;
			}

			System.out.println("load : train finished");
			maxStations = cityForm.readInt(pos);
			pos++;

			for (x = 0; x < maxStations; x++) {
				stationX[x] = cityForm.readInt(pos);
				stationY[x] = cityForm.readInt(pos + 1);
				stationUsers[x] = cityForm.readInt(pos + 2);
				stationNames[x] = cityForm.readString(pos + 3);
				pos += 4;
			}
			System.out.println("load : station finished");

			year = cityForm.readInt(pos);
			month = cityForm.readInt(pos + 1);
			day = cityForm.readInt(pos + 2);
			hour = cityForm.readInt(pos + 3);
			minute = cityForm.readInt(pos + 4);
			cursorCol = cityForm.readInt(pos + 5);
			cursorRow = cityForm.readInt(pos + 6);
			viewX = cityForm.readInt(pos + 7);
			viewY = cityForm.readInt(pos + 8);
			cursorStep = cityForm.readInt(pos + 9);
			messageSpeed = cityForm.readInt(pos + 10);
			infoDisplay = cityForm.readInt(pos + 11);

			// Masking the low word stops sign extension, so a low word of -1 adds 4294967295, not
			// -1.
			population = cityForm.readInt(pos + 12) & 0xffffffffL;
			population = population + ((long) cityForm.readInt(pos + 13) << 32);
			lastIncome = cityForm.readInt(pos + 14) & 0xffffffffL;
			lastIncome = lastIncome + ((long) cityForm.readInt(pos + 15) << 32);
			playerNameSet = cityForm.readInt(pos + 16);
			// The title is read only when this flag is 1; otherwise playerName keeps its current
			// value.
			if (playerNameSet == 1) {
				playerName = cityForm.readString(pos + 17);
			}
			pos += 18;

			for (x = 0 ; x < trainCount ; x++) {
				for (y = 0; y < branchLength ; y++) {
					branchX[x][y] = cityForm.readInt(pos);
					branchY[x][y] = cityForm.readInt(pos + 1);
					branchDir[x][y] = cityForm.readInt(pos + 2);
					pos += 3;
				}
			}
			pushMessage(9, 1, 0, 0);
		} catch (Exception e) {
			pushMessage(109, 1, 0, 0);
			// The tag carries the slot position reached.
			cityForm.showError("loadsp" + pos);
		}
		System.gc();
		busyState = 0;
	}
}
