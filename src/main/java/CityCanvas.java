import java.util.Date;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

/**
 * Map data is indexed [x][y] throughout. Both map dimensions are fixed at 60 when the arrays are
 * allocated, so mapWidth and mapHeight must never exceed maxMapWidth and maxMapHeight.
 */
final class CityCanvas extends GameCanvas {
    Random random = new Random();
    int screenWidth;
    int height;
    int screenMode;
    int busyState;
    Font mediumFont;
    Font smallFont;
    int mediumFontHeight;
    int charWidth;
    int lineHeight;
    int digitWidth;
    int digitHeight;
    public boolean running = true;
    private Graphics graphics;
    Date clock;
    int cellWidth;
    int cellHeight;
    int maxMapWidth;
    int maxMapHeight;
    int mapWidth;
    int mapHeight;
    /**
     * 地块数据：低4位为类型，0x30为区域尺寸-1，0xc0为块内位置，
     * 0x300为变体，0xc00为等级-1，0xf000为发展度-1
     */
    int[][] tiles;
    int[][] landValue;
    int[][] landBonus;
    int[][] grassValue;
    int[][] buildingGrid;
    int[][] energyValue;
    int[][] developTotal;
    int[][] pollutionValue;
    int viewCol;
    int viewRow;
    int cursorCol;
    int cursorRow;
    int anchorCol;
    int anchorRow;
    int developLevel;
    int selectedTool;
    int progressValue;
    int pageSize;
    long lastTick;
    int cursorMode;
    int menuMode;
    int actionType;
    int actionLock;
    int routeCount;
    int selectedRoute;
    int gridCols;
    int gridRows;
    int activeCell;
    int trainCount;
    int trainSegments;
    int[][] cellItems;
    int[][] trainDirs;
    int[] trainOrigin;
    int[] trainSpeed;
    int[] boardingCount;
    int[][] segmentSpeeds;
    int[] stationValid;
    int[] stateTimer;
    int routeLength;
    int branchLength;
    int[] counters;
    int[] arrivals;
    int[][] cellRefs;
    int[][] scheduleFlags;
    int[][] scheduleTimes;
    int[][] branchX;
    int[][] branchY;
    int[][] branchDir;
    int entryCount;
    int entryIndex;
    int[] entryX;
    int[] entryY;
    int[] stationKind;
    String[] stationNames;
    int year;
    int month;
    int day;
    int hour;
    int minute;
    int clockTicks;
    int gameMode;
    int gameSpeed;
    long population;
    long lastIncome;
    long commercialPoints;
    long industrialPoints;
    int messageTicks;
    int menuIndex;
    int[] messageCodes;
    int[] messageTimers;
    int[] messageArgs1;
    int[] messageArgs2;
    int messageCapacity;
    int messageCount;
    int scrollStep;
    int scrollDelay;
    int difficulty = 1;
    Image[] tileImages;
    Image[] digitImages;
    int loadedImageCount;
    int tileImageCount;
    int hudMarginX;
    int hudRowA;
    int hudRowB;
    int hudRowC;
    int hudRowD;
    int hudRowE;
    int digitImageStart;
    int hudRowF;
    String message;
    String defaultTitle = "";
    int pauseCount;
    int dirtyFlag;
    int saveProgress;
    int frameCounter = 0;
    CityForm errorLog;

    /**
     * 构造城市画布
     * 初始化图形环境、字体和界面布局参数，
     * 加载图像资源并初始化游戏状态
     * @param mid MIDlet对象
     */
    public CityCanvas(MIDlet mid) {
        // Passing false keeps normal key events flowing to the canvas rather than suppressing them
        // in favour of polling.
        super(false);
        new StringBuffer();
        graphics = getGraphics();
        screenWidth = getWidth();
        height = getHeight();
        loadedImageCount = -1;
        running = true;
        busyState = 0;
        dirtyFlag = 0;
        pauseCount = 0;
        // Face 32 is the monospace face, so the width of "0" measured below holds for every
        // character. Size 0 is medium and size 8 is small.
        mediumFont = Font.getFont(32, 0, 0);
        smallFont = Font.getFont(32, 0, 8);
        mediumFontHeight = mediumFont.getHeight();
        mediumFont.stringWidth("0");
        lineHeight = smallFont.getHeight();
        charWidth = smallFont.stringWidth("0");
        digitHeight = 8;
        digitWidth = 5;
        tileImageCount = 116;
        hudMarginX = 12;
        hudRowA = 25;
        hudRowB = 29;
        hudRowC = 45;
        hudRowD = 61;
        hudRowE = 77;
        digitImageStart = 107;
        hudRowF = 81;
        // Images and all data arrays must exist before initGameState, because initMap writes into
        // tiles and developTotal.
        loadImages();
        initGameState();
    }

    /**
     * 执行一帧：更新状态并绘制画面
     */
    public final void runFrame() {
        updateState();
        drawScreen(graphics);
    }

    /**
     * 加载图像资源并分配各数据数组
     */
    private void loadImages() {
        // The step count is only reported on failure. It shows how many stages completed before
        // the exception.
        int step = 0;
        try {
            tileImages = new Image[tileImageCount];
            digitImages = new Image[12];
            for (int n = 0; n < digitImageStart; n++) {
                tileImages[n] = Image.createImage("/dat" + n + ".png");
            }
            Image image = Image.createImage("/nums.png");
            step++;
            // 从数字图中切出5x8的数字
            for (int n = 0; n < 12; n++) {
                digitImages[n] = Image.createImage(5, 8);
                // Anchor 20 is TOP|LEFT. Drawing the strip at -n*5 puts glyph n at the origin of
                // its 5x8 image, so glyph 3 comes from x = 15..19.
                digitImages[n].getGraphics().drawImage(image, -n * 5, 0, 20);
            }
            step++;
            // 从数字图第二行切出6x7的小图，放在地块图之后
            for (int n = 0; n < 9; n++) {
                // These 9 glyphs go into slots 107..115, which fills tileImages up to
                // tileImageCount (107 + 9 = 116).
                tileImages[digitImageStart + n] = Image.createImage(6, 7);
                tileImages[digitImageStart + n].getGraphics().drawImage(image, -n * 6, -8, 20);
            }
            step++;
            // This is set only after every image has loaded, so it stays -1 if any load throws.
            loadedImageCount = tileImageCount;
            screenMode = 0;
            step++;
            maxMapHeight = 60;
            maxMapWidth = 60;
            tiles = new int[maxMapWidth][maxMapHeight];
            landValue = new int[maxMapWidth][maxMapHeight];
            landBonus = new int[maxMapWidth][maxMapHeight];
            grassValue = new int[maxMapWidth][maxMapHeight];
            buildingGrid = new int[maxMapWidth][maxMapHeight];
            energyValue = new int[maxMapWidth][maxMapHeight];
            developTotal = new int[maxMapWidth][maxMapHeight];
            pollutionValue = new int[maxMapWidth][maxMapHeight];
            step++;
            gridCols = 5;
            gridRows = 4;
            // There is one train slot per grid cell: 5 x 4 = 20.
            trainCount = gridCols * gridRows;
            trainSegments = 3;
            cellItems = new int[trainCount][trainSegments];
            trainDirs = new int[trainCount][trainSegments];
            trainOrigin = new int[trainCount];
            trainSpeed = new int[trainCount];
            boardingCount = new int[trainCount];
            segmentSpeeds = new int[trainCount][trainSegments];
            stationValid = new int[trainCount];
            stateTimer = new int[trainCount];
            step++;
            routeLength = 10;
            counters = new int[trainCount];
            arrivals = new int[trainCount];
            cellRefs = new int[trainCount][routeLength];
            scheduleFlags = new int[trainCount][routeLength];
            scheduleTimes = new int[trainCount][routeLength];
            branchLength = 10;
            branchX = new int[trainCount][branchLength];
            branchY = new int[trainCount][branchLength];
            branchDir = new int[trainCount][branchLength];
            step++;
            entryCount = 30;
            entryX = new int[entryCount];
            entryY = new int[entryCount];
            stationKind = new int[entryCount];
            stationNames = new String[entryCount];
            step++;
            messageCapacity = 5;
            messageCount = 0;
            messageCodes = new int[messageCapacity];
            messageTimers = new int[messageCapacity];
            messageArgs1 = new int[messageCapacity];
            messageArgs2 = new int[messageCapacity];
            scrollStep = 5;
            scrollDelay = 10;
            pageSize = 10;
            step++;
            return;
        } catch (Exception exception) {
            errorLog.showError("firstinit:" + step);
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
            lastTick = 0L;
            cursorMode = 0;
            // initMap must run first, since it sets mapWidth and mapHeight, which every map loop
            // relies on.
            initMap();
            initTrains();
            initStations();
            month = year = day = 1;
            hour = minute = 0;
            progressValue = 4;
            population = lastIncome = commercialPoints = industrialPoints = 0L;
            gameMode = 1;
            gameSpeed = 2;
            saveProgress = 0;
            return;
        } catch (Exception exception) {
            errorLog.showError("startinit");
            return;
        }
    }

    /**
     * 释放资源，清理图像缓存并触发垃圾回收
     */
    public final void releaseResources() {
        tileImages = null;
        System.gc();
        running = false;
    }

    /**
     * 生成一个非负随机整数
     * @param i 随机数的范围上限
     * @return 一个位于区间[0,i)的整数
     */
    private int randomInt(int i) {
        int j;
        // The remainder of nextInt() lies in (-i, i), so negating it gives [0, i). For example,
        // -17 % 5 = -2, which becomes 2. i must not be zero.
        if ((j = random.nextInt() % i) < 0) {
            j = -j;
        }
        return j;
    }

    /**
     * 获取当前时间的时间戳
     * @return 当前时间的毫秒时间戳
     */
    private long currentTime() {
        // A new Date is allocated on every call.
        clock = new Date();
        return clock.getTime();
    }

    /**
     * 推进游戏时钟
     * 处理分钟、小时、天、月、年的进位，
     * 每两小时和每天触发一次发展计算
     */
    private void advanceClock() {
        int k = -1;
        try {
            minute++;
            if (minute >= 60) {
                minute = 0;
                hour++;
                // Every even hour requests the two-hourly pass (0). Hour 24 is also even, but the
                // day rollover below overrides it with the daily pass (1), so only one pass runs
                // per tick.
                if (hour % 2 == 0) {
                    k = 0;
                }
                if (hour >= 24) {
                    hour = 0;
                    day++;
                    k = 1;
                    // A day counter reaching 28 rolls over into the next month, and a month
                    // counter reaching 12 rolls over into the next year. Both restart at 0.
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
            if (k >= 0) {
                calcDevelopment(k);
            }
            return;
        } catch (Exception exception) {
            errorLog.showError("dsptime");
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
            // busyState stays 10 for the whole pass. It is reset only on normal completion, not
            // when an exception is caught.
            busyState = 10;

            // Reset development grids
            for (int y = 0; y < mapHeight; y++) {
                for (int x = 0; x < mapWidth; x++) {
                    grassValue[x][y] = 0;
                    landBonus[x][y] = 0;
                    landValue[x][y] = 0;
                    pollutionValue[x][y] = 0;
                    energyValue[x][y] = 0;
                    buildingGrid[x][y] = 0;
                }
            }

            // Calculate development bonuses
            for (int y = 0; y < mapHeight; y++) {
                for (int x = 0; x < mapWidth; x++) {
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
                        // The influence strength is size times level, so larger and higher zones
                        // spread more. Industrial zones pass a negative strength.
                        addParam(x, y, 6, 5, level);
                        break;
                    case 8: // Commercial
                        addParam(x, y, 2, 5, level);
                        break;
                    case 9: // Industrial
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
                    // Only the top-left tile of a zone has block position 0, because placement
                    // stores max(col, row) as the position. This makes per-zone work run once per
                    // zone.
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
                        // Any tile that is not a zone gets a chance to start a new square zone,
                        // with side 1..4, anchored here.
                        if ((mult = getDevelopArea(x, y)) > 0) {
                            int zoneType = randomInt(3) + 7;
                            int chance;
                            // The chance is in units of 1/100000 and is capped at 10000, or 10%.
                            // For example, with side 2 and a total of 400: 400/4 = 100, then
                            // *10000 = 1000000, then divided by (1*100*4) = 2500, which is a 2.5%
                            // chance.
                            if ((chance = getTotalParam(x, y, zoneType - 6, mult, 0) / (mult * mult)
                                    * 10000 / ((randomInt(mult) + 1) * 100 * mult * mult)) > 10000) {
                                chance = 10000;
                            }
                            if (randomInt(100000) < chance && !isDevelopLimited(x, y, zoneType, mult)) {
                                placeNewArea(x, y, zoneType, mult);
                            }
                        }
                    } else if ((tile & 192) == 0) {
                        int level = ((tile & 48) >> 4) + 1;
                        int points = (tile & 15) == 8 ? developTotal[x][y]
                                : getTotalParam(x, y, (tile & 15) - 6, level, 1) / level;

                        int needPoints = getNeedPoint(x, y);
                        // A zone rises with 50% odds when its points reach the need, and falls
                        // with 50% odds at one third of the need or below. Between these two
                        // limits it stays as it is.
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
                    // developTotal is zeroed here, so values written earlier in the pass never
                    // carry over into the next pass.
                    developTotal[x][y] = 0;
                    if ((tiles[x][y] & 15) == 7) {
                        // Population is recounted every pass, but commercial and industrial points
                        // keep accumulating across passes.
                        population += getBasicPoint(x, y);
                    } else if ((tiles[x][y] & 15) == 8) {
                        commercialPoints += getBasicPoint(x, y);
                    } else if ((tiles[x][y] & 15) == 9) {
                        industrialPoints += getBasicPoint(x, y);
                    }
                }
            }

            // Station kinds are cleared on the daily pass only.
            if (phase == 1) {
                for (int x = 0; x < entryCount; x++) {
                    stationKind[x] = 0;
                }
            }
            busyState = 0;
            return;
        } catch (Exception exception) {
            errorLog.showError("calcdevelop");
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
            for (int k = y; k < y + mult; k++) {
                for (int l = x; l < x + mult; l++) {
                    int tile;
                    // Empty land (type 1) uses bits 0xf0 as one field. Values 10..12 reserve the
                    // land for zone types 7..9, so any other zone type is refused. The scan stops
                    // at the first conflicting tile.
                    if (((tile = tiles[l][k]) & 0xf) == 1) {
                        int j2;
                        if ((j2 = (tile & 0xf0) >> 4) >= 10 && j2 <= 12) {
                            j2 -= 3;
                        } else {
                            j2 = 0;
                        }
                        if (j2 != 0 && j2 != zoneType) {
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
            errorLog.showError("isitdeveloplimit");
        }
        return flag;
    }

    /**
     * 向上或向下发展
     * @param x x坐标
     * @param y y坐标
     * @param i 1表示向上发展，其他值表示向下发展
     */
    private void developUp(int x, int y, int i) {
        boolean flag = false;
        try {
            int tile = tiles[x][y];
            int type = tile & 0xf;
            // These are the stored 0-based fields turned into 1-based level (1..4), size (1..4)
            // and development (1..16).
            int category = ((tile & 0xc00) >> 10) + 1;
            int size = ((tile & 0x30) >> 4) + 1;
            int baseTile = ((tile & 0xf000) >> 12) + 1;
            int direction = tile & 0x300;

            if (i == 1) {
                // Raising development past 16 moves the zone up one level and restarts development
                // at 1. At level 4 development is held at 16.
                if (++baseTile > 16 && category < 4) {
                    category++;
                    baseTile = 1;
                } else if (baseTile >= 16 && category >= 4) {
                    baseTile = 16;
                }
            } else {
                // Lowering development below 1 drops one level and sets development to 10. At
                // level 1, development falling to 1 or below turns the whole zone back into random
                // empty land.
                if (--baseTile < 1 && category > 1) {
                    category--;
                    baseTile = 10;
                } else if (baseTile <= 1 && category <= 1) {
                    flag = true;
                }
            }
            // The whole size x size square is rewritten from (x, y), so (x, y) must be the zone's
            // top-left tile. Type and variant bits are kept.
            for (int l = 0; l < size; l++) {
                for (int i2 = 0; i2 < size; i2++) {
                    if (flag == true) {
                        setRandomTile(x + i2, y + l);
                    } else {
                        int j2 = i2 >= l ? i2 : l;
                        tiles[x + i2][y + l] = type | direction | (size - 1) << 4 | j2 << 6 | (category - 1) << 10 | (baseTile - 1) << 12;
                    }
                }
            }
            return;
        } catch (Exception exception) {
            errorLog.showError("develop_up");
            return;
        }
    }

    /**
     * 计算需求点数
     * @param m x坐标
     * @param n y坐标
     * @return 计算出的需求点数
     */
    private int getNeedPoint(int m, int n) {
        int i = 0;
        try {
            int j;
            int k = ((j = tiles[m][n]) & 0xc00) >> 10;
            int l = ((j & 0x30) >> 4) + 1;
            int i1 = ((j & 0xf000) >> 12) + 1;
            // The need is level squared times size times development. For example, level 2, size 3
            // and development 4 give 4 * 3 * 4 = 48.
            i = (1 + k) * (1 + k) * l * i1;
        } catch (Exception exception) {
            errorLog.showError("getneedpoint");
        }
        return i;
    }

    /**
     * 获取基本点数
     * @param i x坐标
     * @param j y坐标
     * @return 计算出的基本点数
     */
    private int getBasicPoint(int i, int j) {
        int k = 0;
        try {
            int l;
            int i1 = ((l = tiles[i][j]) & 0xc00) >> 10;
            int j1 = ((l & 0x30) >> 4) + 1;
            int k1 = ((l & 0xf000) >> 12) + 1;
            if ((l & 0xf) == 7) {
                k = (1 + i1) * j1 * j1 * k1;
            } else {
                k = k1 * 4 ^ i1 * j1 * j1;
            }
        } catch (Exception exception) {
            errorLog.showError("getbasicpoint");
        }
        return k;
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
        int total = 0;
        try {
            for (int row = 0; row < size; row++) {
                for (int col = 0; col < size; col++) {
                    int cx = x + col;
                    int cy = y + col;
                    switch (kind) {
                    case 3:
                        if (mode == 0) {
                            total += landValue[cx][cy] * 2 / 5;
                            break;
                        }
                        int t = cy - 10;
                        do {
                            // This scans a 20x20 window from -10 up to +9 around the cell,
                            // skipping cells outside the map.
                            if (t >= cy + 10) {
                                break;
                            }
                            int c = cx - 10;
                            do {
                                if (c >= cx + 10) {
                                    break;
                                }
                                if (c >= 0 && c < mapWidth && t >= 0 && t < mapHeight) {
                                    total += landValue[cx][cy] / 80;
                                    if ((tiles[c][t] & 0xf) == 8) {
                                        total += developTotal[cx][cy];
                                    } else if ((tiles[c][t] & 0xf) == 7) {
                                        total -= getBasicPoint(c, t) / 450;
                                    }
                                }
                                c++;
                            } while (true);
                            t++;
                        } while (true);
                        break;

                    case 2:
                        if (mode == 0) {
                            total += landValue[cx][cy] / 8 + energyValue[cx][cy] + pollutionValue[cx][cy] / 100;
                            break;
                        }
                        total += energyValue[cx][cy] / 10 + pollutionValue[cx][cy] / 200;
                        break;

                    case 1:
                        total += landValue[cx][cy] + landBonus[cx][cy] / 2;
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
            errorLog.showError("gettotalparam");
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
        try {
            // Cells outside the map are skipped, so zones near the edge spread over fewer cells.
            for (int dy = -range; dy <= range; dy++) {
                for (int dx = -range; dx <= range; dx++) {
                    int px = x + dx;
                    int py = y + dy;
                    if (px >= 0 && px < mapWidth && py >= 0 && py < mapHeight) {
                        int absX = Math.abs(dx);
                        int absY = Math.abs(dy);
                        int distance;
                        // Distance is the larger of the two axis offsets, which gives square rings
                        // around the centre.
                        if (absX > absY) {
                            distance = absX;
                        } else {
                            distance = absY;
                        }
                        // For example, with range 5 the centre gets 6 x scale and the outermost
                        // ring gets 1 x scale.
                        int amount = (range + 1 - distance) * scale;
                        int[][] grid;
                        switch (kind) {
                        case 1:
                            grid = landValue;
                            break;
                        case 2:
                            grid = landBonus;
                            break;
                        case 3:
                            grassValue[px][py] += amount;
                            grid = buildingGrid;
                            break;
                        case 4:
                            // The variant bits of the centre tile decide which grid receives the
                            // influence.
                            grid = (tiles[x][y] & 0x300) == 0 ? grassValue : buildingGrid;
                            break;
                        case 5:
                            // Energy is scaled by the centre's developTotal and skips the shared
                            // update below.
                            energyValue[px][py] += amount * developTotal[x][y];
                            continue;
                        case 6:
                            grid = pollutionValue;
                            break;
                        default:
                            continue;
                        }
                        grid[px][py] += amount;
                    }
                }
            }
            return;
        } catch (Exception exception) {
            errorLog.showError("addparam");
            return;
        }
    }

    /**
     * 获取区域规模
     * @param i 地块数据
     * @return 区域边长乘以等级（1-16）
     */
    private static int getAreaScale(int i) {
        // Both factors are 1..4, so the result is 1..16. For example, size 2 at level 3 gives 6.
        return (((i & 0x30) >> 4) + 1) * (((i & 0xc00) >> 10) + 1);
    }

    /**
     * 判断地块是否阻挡开发
     * @param m 地形x坐标
     * @param n 地形y坐标
     * @return 是否阻挡开发（地图外也视为阻挡）
     */
    private boolean isWall(int m, int n) {
        boolean flag = false;
        try {
            // Cells outside the map count as walls, so no zone can extend past the map edge.
            if (!(m >= 0 && m < mapWidth && n >= 0 && n < mapHeight)) {
                flag = true;
            } else if (isStationTile(m, n)) {
                flag = true;
            } else {
                switch (tiles[m][n] & 0xf) {
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 10:
                case 11:
                    flag = true;
                    break;

                case 7:
                case 8:
                case 9:
                    // Only zones larger than one tile block development. A single-tile zone can be
                    // built over by a new area.
                    if ((tiles[m][n] & 0x30) >> 4 > 0) {
                        flag = true;
                    }
                    break;
                }
            }
        } catch (Exception exception) {
            errorLog.showError("isitdevelopwall");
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
        int result = 4;
        try {
            // A wall at column n, row m limits the square to side max(n, m), which keeps the
            // square clear of that wall. The result is 0 when the start tile itself is a wall.
            for (int m = 0; m < 4 && m < result; m++) {
                if (mapY + m >= mapHeight) {
                    result = m;
                }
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
            errorLog.showError("getdeveloparea");
        }
        return result;
    }

    /**
     * 放置新区域
     * @param m 地图x坐标
     * @param n 地图y坐标
     * @param i 区域类型
     * @param j 区域边长
     */
    private void placeNewArea(int m, int n, int i, int j) {
        boolean flag = true;
        try {
            for (int k = 0; k < j; k++) {
                for (int l = 0; l < j; l++) {
                    // Every cell is checked again before anything is written. If any cell is a
                    // wall, nothing is placed.
                    if (isWall(m + l, n + k)) {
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
            for (int i1 = 0; i1 < j; i1++) {
                for (int j1 = 0; j1 < j; j1++) {
                    // The block position is the larger of the column and row offsets, so only the
                    // top-left tile gets position 0.
                    int k1 = j1 >= i1 ? j1 : i1;
                    i += randomInt(2) << 8;
                    tiles[m + j1][n + i1] = i + ((j - 1) << 4) + (k1 << 6);
                }
            }
            return;
        } catch (Exception exception) {
            errorLog.showError("putnewarea");
            return;
        }
    }

    /**
     * 初始化地图
     */
    private void initMap() {
        try {
            for (int k = 0; k < maxMapWidth; k++) {
                for (int l = 0; l < maxMapHeight; l++) {
                    setRandomTile(k, l);
                    developTotal[k][l] = 0;
                }
            }

            // initMap fills the whole 60x60 array, then uses all of it as the active map.
            cellWidth = cellHeight = 10;
            mapWidth = maxMapWidth;
            mapHeight = maxMapHeight;
            cursorCol = cursorRow = viewCol = viewRow = 0;

            developLevel = 2;
            return;
        } catch (Exception exception) {
            errorLog.showError("initmap");
            return;
        }
    }

    /**
     * 设置随机空地
     * @param m 地图x坐标
     * @param n 地图y坐标
     */
    private void setRandomTile(int m, int n) {
        try {
            // This produces empty land (type 1) with a 0xf0 field of 1..7, which never falls in
            // the reserved range 10..12.
            tiles[m][n] = 1 + ((randomInt(7) + 1) << 4);
            return;
        } catch (Exception exception) {
            errorLog.showError("setextramap");
            return;
        }
    }

    /**
     * 清理选定区域
     */
    private void deleteArea() {
        try {
            // The rectangle is normalised from anchor and cursor with inclusive bounds, so a
            // single cell is cleared when the two coincide.
            int k = anchorCol < cursorCol ? anchorCol : cursorCol;
            int l = anchorCol < cursorCol ? cursorCol : anchorCol;
            int i1 = anchorRow < cursorRow ? anchorRow : cursorRow;
            int j1 = anchorRow < cursorRow ? cursorRow : anchorRow;
            for (int k1 = i1; k1 <= j1; k1++) {
                for (int l1 = k; l1 <= l; l1++) {
                    if ((tiles[l1][k1] & 0xf) == 5) {
                        // Type 5 becomes empty land with the 0xf0 field set to 15 (241 = 0xF1).
                        tiles[l1][k1] = 241;
                    } else if ((tiles[l1][k1] & 0xf) == 6) {
                        // Subtracting 4 from the low nibble turns type 6 into type 2 and keeps all
                        // the other bits.
                        tiles[l1][k1] -= 4;
                    } else {
                        checkClear(l1, k1);
                    }
                }
            }
            return;
        } catch (Exception exception) {
            errorLog.showError("deleteanother");
            return;
        }
    }
}
