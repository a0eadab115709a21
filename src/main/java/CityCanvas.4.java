import java.util.Date;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Game canvas that runs the city map, the trains and their timetables. Each train uses three car
 * slots: 0 for the head, 1 for the middle and 2 for the tail.
 */
final class CityCanvas extends GameCanvas
{
    int SCREEN_W;
    int SCREEN_H;
    int statusValue;
    Font font;
    int fontHeight;
    int charWidth;
    int lineHeight;
    int cellWidth;
    int screenHeight;
    public boolean running = true;
    Date date;
    int frameCount;
    int tickCount;
    int mapWidth;
    int mapHeight;
    int[][] tiles;
    int[][] overlayTiles;
    int[][] extraTiles;
    int cursorCol;
    int cursorRow;
    int actionLock;
    int menuMode;
    int actionType;
    int selectedRow;
    int selectedRoute;
    int gridCols;
    int gridRows;
    int activeCell;
    int trainCount;
    int carsPerTrain;
    int[][] cellItems; // 車位置(X)   0:先頭 1:中間 2:最後尾
    int[][] segmentSpeeds; // 車位置(Y)
    int[] train_passenger; // 乗客数
    int[] stationValid; // 0より大きければ一覧に番号を表示
    int[][] trainDirs; // 車方向
    int[] trainRunState; // 0:通常 1:分待ち 2:時刻待ち
    /**
     * In run state 2 this holds the hour to wait for, and in state 1 the minute.
     */
    int[] trainWaitTime;
    int diaEntryCount;
    int listLength;
    /**
     * The timetable entry where each train's next station search starts.
     */
    int[] diaIndex;
    /**
     * The same time code as a timetable entry, used at stations not in the timetable.
     */
    int[] train_base_horaidir;
    int[][] diaStations;
    int[][] diaReverse;
    int[][] station_houraindir;
    int[][] train_houkou_x;
    int[][] train_houkou_y;
    int[][] train_houkou_d;
    int[] station_items;
    String[] stationadrressnamelist;
    int currentHour;
    int currentMinute;
    int viewMode;
    Image[] tileImages;
    int trainImageBase;
    int dirImageBase;
    ErrorLog errorLog;

    // 中間車の周辺と時刻から乗客数を決める
    private void setTrainPassengers(int curidx)
    {
        int total = 0;
        try
        {
            int cx = cellItems[curidx][1];
            int cy = segmentSpeeds[curidx][1];
            for (int dy = -10; dy <= 10; dy++)
            {
                for (int dx = -10; dx <= 10; dx++)
                {
                    int x = cx + dx;
                    int y = cy + dy;
                    if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight)
                    {
                        int id = tiles[x][y] & 0x0f;
                        // This is the larger of the signed offsets, so for dx 3 and dy -5 the
                        // range is 3 and the weight (10 - range + 1) is 8. At dx = dy = 10 the
                        // weight is 1.
                        int range = dx >= dy ? dx : dy;
                        int point = getBasicPoint(x, y) * (10 - range + 1) * (1 + random(8)) / 100;
                        // The passenger count depends on the tile type and the hour. Type 7
                        // doubles at 7 and 8, and drops to a fifth before 6 or after 20. Type 8
                        // rises through the day up to 21, then is left unweighted. Type 9 doubles
                        // at 17 and 18, and is cut before 11. All other tiles add nothing.
                        if (id == 7)
                        {
                            if (currentHour != 7 && currentHour != 8)
                            {
                                if (currentHour < 6 || currentHour > 20)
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
                            if (currentHour <= 6)
                            {
                                point = point / 10;
                            }
                            else if (currentHour <= 12)
                            {
                                point = point / 2;
                            }
                            else if (currentHour <= 16)
                            {
                                point = point * 1;
                            }
                            else if (currentHour <= 21)
                            {
                                point = point * 3;
                            }
                        }
                        else if (id == 9)
                        {
                            if (currentHour != 17 && currentHour != 18)
                            {
                                if (currentHour < 8)
                                {
                                    point = point / 20;
                                }
                                else if (currentHour < 11)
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
                            continue;
                        }
                        total = total + point;
                    }
                }
            }
            // The total is divided by 10 and capped at 600, then scaled by (90 + random(30)) /
            // 100. With the cap and random(30) returning 0, the count is 540.
            int passengers = total / 10;
            if (passengers > 600)
            {
                passengers = 600;
            }
            train_passenger[curidx] = passengers * (90 + random(30)) / 100;
        }
        catch (Exception e)
        {
            errorLog.showError("settrainpass");
        }
    }

    // 駅に着いた列車のダイヤ設定を反映する
    private int checkTrainDia(int curidx)
    {
        int ret = -1;
        try
        {
            int x = cellItems[curidx][1];
            int y = segmentSpeeds[curidx][1];
            if ((tiles[x][y] & 0x0f) != 3)
            {
                return ret;
            }
            // The search starts at the entry after the last match and wraps once round the list. A
            // station listed twice is therefore served in timetable order.
            int start = diaIndex[curidx];
            int idx = start;
            int station = getStationIndex(x, y);
            if (station >= 0)
            {
                do
                {
                    if (diaStations[curidx][idx] == station)
                    {
                        int time = station_houraindir[curidx][idx];
                        // Codes 0 to 23 mean wait until that hour, 25 means pass through, and 30
                        // to 34 mean wait a set number of minutes. Any other code leaves the run
                        // state as it was.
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
                        if (diaReverse[curidx][idx] == 1)
                        {
                            reverseTrain(curidx);
                        }
                        // The next search begins after this entry, wrapping to 0 past the last
                        // one.
                        diaIndex[curidx] = idx + 1;
                        if (diaIndex[curidx] >= diaEntryCount)
                        {
                            diaIndex[curidx] = 0;
                        }
                        return 1;
                    }
                    idx++;
                    if (idx >= diaEntryCount)
                    {
                        idx = 0;
                    }
                } while (idx != start);

                // 経由設定にない駅は基本設定に従う
                if (train_base_horaidir[curidx] == 25)
                {
                    trainRunState[curidx] = 0;
                    trainWaitTime[curidx] = 0;
                }
                else if (train_base_horaidir[curidx] >= 30 && train_base_horaidir[curidx] <= 34)
                {
                    setTrainWaitMinutes(curidx, train_base_horaidir[curidx]);
                }
                return 0;
            }
            return -1;
        }
        catch (Exception e)
        {
            errorLog.showError("checktraindia");
            return ret;
        }
    }

    private void setTrainWaitMinutes(int curidx, int dia)
    {
        try
        {
            switch (dia)
            {
                case 30:
                    trainWaitTime[curidx] = currentMinute + 5;
                    break;
                case 31:
                    trainWaitTime[curidx] = currentMinute + 10;
                    break;
                case 32:
                    trainWaitTime[curidx] = currentMinute + 20;
                    break;
                case 33:
                    trainWaitTime[curidx] = currentMinute + 30;
                    break;
                case 34:
                    trainWaitTime[curidx] = currentMinute + 60;
                    break;
                default:
                    break;
            }
            // The target minute is wrapped into 0 to 59 by a single subtraction. For example,
            // minute 50 plus 20 gives 70, which becomes 10. Code 34 adds 60, so the wrap gives
            // back the current minute.
            if (trainWaitTime[curidx] >= 60)
            {
                trainWaitTime[curidx] -= 60;
            }
            // This is set even for a code outside 30 to 34, which leaves the old wait value in
            // place.
            trainRunState[curidx] = 1;
        }
        catch (Exception e)
        {
            errorLog.showError("settrainwaitmin");
        }
    }

    /**
     * Each direction d from 1 to 8 owns bit 0x80 << d, so direction 1 is 0x100 and direction 8 is
     * 0x8000. Level 1 gives the bits of d-1, d and d+1, level 2 the single bit of d+4, and level 3
     * the three bits around d+4, all wrapping from 8 back to 1. For example, index 1 at level 1
     * gives 0x8000|0x100|0x200. An index outside 1 to 8 or any other level gives 0.
     */
    private static int getDirectionBits(int index, int level)
    {
        int ret = 0;
        int dr1 = 0;
        int dr2 = 0;
        int dr3 = 0;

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
            default:
                return ret;
        }

        return ret;
    }

    // 分岐点で進む方向のビットを選ぶ（方向設定があればそれを優先）
    private int chooseTrackBit(int x, int y, int no, int curdr)
    {
        int ret = 0;

        int pck = tiles[x][y];
        int nextpck = pck & getDirectionBits(curdr, 1);

        if (no >= 0)
        {
            for (int j = 0; j < listLength; j++)
            {
                if (x == train_houkou_x[no][j] && y == train_houkou_y[no][j])
                {
                    int k = 0x80 << train_houkou_d[no][j];
                    if ((nextpck & k) != 0)
                    {
                        ret = k;
                    }
                    break;
                }
            }
        }
        if (ret == 0)
        {
            int k = 0x80 << curdr;
            // This tests the whole cell, not just the forward bits.
            if ((pck & k) != 0)
            {
                ret = k;
            }
            else
            {
                ret = nextpck;
            }
        }

        return ret;
    }

    /**
     * Chooses the head car's next direction from the track bits of its cell. It never allows going
     * back the way it came.
     */
    private void setTrainNextDir(int curidx)
    {
        int x = 0;
        int y = 0;
        int pck = 0;
        int curdr = 0;
        int bitmask = 0;
        try
        {
            // 先頭車のみ
            x = cellItems[curidx][0];
            y = segmentSpeeds[curidx][0];

            pck = tiles[x][y];
            curdr = trainDirs[curidx][0];

            // 来た方向には戻らない
            bitmask = 0x80 << (curdr > 4 ? curdr - 4 : curdr + 4);
            // 次の進行方向決定
            if ((pck & 0xf0) != 0)
            {
                pck = chooseTrackBit(x, y, curidx, curdr);
            }
            trainDirs[curidx][0] = getDirFromFlag(pck & ~bitmask);
        }
        catch (Exception e)
        {
            errorLog.showError("settrainnextdir");
        }
    }

    /**
     * Same rule as the head-car step, for any cell and direction.
     */
    private int computeNextDir(int x, int y, int curdr)
    {
        int ret = 0;
        try
        {
            int bitmask = 0x80 << (curdr > 4 ? curdr - 4 : curdr + 4);
            ret = getDirFromFlag(tiles[x][y] & ~bitmask);
        }
        catch (Exception e)
        {
            errorLog.showError("setnextdir");
        }
        return ret;
    }

    // 折り返し：最後尾を先頭にする
    private void reverseTrain(int curidx)
    {
        try
        {
            int tailx = cellItems[curidx][2];
            int taily = segmentSpeeds[curidx][2];
            getSegmentDir(curidx, 2);
            cellItems[curidx][2] = cellItems[curidx][0];
            segmentSpeeds[curidx][2] = segmentSpeeds[curidx][0];
            trainDirs[curidx][1] = getSegmentDir(curidx, 1);
            trainDirs[curidx][2] = getSegmentDir(curidx, 0);

            // 中間車から一つ進めた位置
            int[] pos = new int[3];
            pos[0] = cellItems[curidx][1];
            pos[1] = segmentSpeeds[curidx][1];
            pos[2] = trainDirs[curidx][1];
            stepDirection(pos);

            cellItems[curidx][0] = tailx;
            segmentSpeeds[curidx][0] = taily;
            trainDirs[curidx][0] = computeNextDir(pos[0], pos[1], pos[2]);
        }
        catch (Exception e)
        {
            errorLog.showError("settrainreverse");
        }
    }

    private int getSegmentDir(int curidx, int trainPos)
    {
        return getReversedDir(cellItems[curidx][trainPos], segmentSpeeds[curidx][trainPos], trainDirs[curidx][trainPos]);
    }

    /**
     * Masks out the bit of curdr itself, not its opposite, so the result is the cell's other exit,
     * the way a car faces once the train runs backwards.
     */
    private int getReversedDir(int x, int y, int curdr)
    {
        int ret = 0;
        try
        {
            int bitmask = 0x80 << curdr;
            ret = getDirFromFlag(tiles[x][y] & ~bitmask);
        }
        catch (Exception e)
        {
            errorLog.showError("getreversedir");
        }
        return ret;
    }

    // 列車配置
    private void placeTrain()
    {
        try
        {
            // The grid cell index is column plus row times gridCols. With 4 columns, row 2 and
            // column 1 give 9.
            int curidx = actionType + (selectedRow * gridCols);

            // A placed train is removed on the same key. Only the head and middle slots are
            // cleared, and the head being below 0 marks the train as unplaced.
            if (cellItems[curidx][0] >= 0)
            {
                // すでに配置済 ---> 撤去
                cellItems[curidx][0] = cellItems[curidx][1] = -1;
                segmentSpeeds[curidx][0] = segmentSpeeds[curidx][1] = -1;
                return;
            }
            // The first press only remembers the train. The next press places activeCell, not
            // curidx, at the cursor.
            if (actionLock == 0)
            {
                actionLock = 1; // 配置先の選択待ち
                activeCell = curidx;
                return;
            }
            // 配置可能サーチ
            if (actionLock == 1)
            {
                if (isConnectable(cursorCol, cursorRow))
                {
                    // If setTrain fails the lock stays at 1, so the player can pick another cell.
                    if (setTrain(activeCell, cursorCol, cursorRow))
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
            errorLog.showError("puttrain");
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
                if (cellItems[i][0] < 0 || segmentSpeeds[i][0] < 0)
                {
                    continue;
                }
                for (int j = 0; j < carsPerTrain; j++)
                {
                    int imgi = 1;
                    // Opposite directions share one image, and an unknown direction falls back to
                    // image 1.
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
                    // Rechecked before every car, not only on entry.
                    if (tileImages == null || running == false)
                    {
                        return;
                    }
                    // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                    g.drawImage(tileImages[trainImageBase + imgi - 1], toScreenX(cellItems[i][j]), toScreenY(segmentSpeeds[i][j]), 20);
                }
            }
        }
        catch (Exception e)
        {
            errorLog.showError("drawtrain");
        }
        return;
    }

    private void drawTrainMenu(Graphics g)
    {
        try
        {
            g.setFont(font);

            int trainmenu_x = (viewMode == 2 ? cellWidth : SCREEN_W - cellWidth
                    * 18);
            int trainmenu_y = 0;
            int railbase_x = 0;
            int railbase_y = 0;
            int cx = 0;
            int cy = 0;

            drawWindowFrame(g, trainmenu_x, trainmenu_y, cellWidth * 17, screenHeight * 5 + lineHeight * 7);

            cx = trainmenu_x + cellWidth;
            cy = trainmenu_y + screenHeight / 2;
            g.setColor(0, 0, 0);
            g.fillRect(cx, cy, (cellWidth * 3) * gridCols, (screenHeight + 2) * gridRows);
            for (int j = 0; j < gridRows; j++)
            {
                railbase_y = cy + (screenHeight + 2) * j;
                for (int i = 0; i < gridCols; i++)
                {
                    railbase_x = cx + i * (3 * cellWidth);
                    if (actionType == i && selectedRow == j)
                    {
                        g.setColor(0, 200, 0);
                        g.fillRect(railbase_x, railbase_y, cellWidth * 3, screenHeight + 2);
                    }
                    else
                    {
                        g.setColor(80, 80, 80);
                        g.drawRect(railbase_x, railbase_y, cellWidth * 3, screenHeight + 2);
                    }

                    // 列車番号表示
                    int cn = j * gridCols + i + 1;
                    if (stationValid[cn - 1] > 0)
                    {
                        drawNumber(g, cn, railbase_x + cellWidth * 3 / 2 + 1, railbase_y + 1, 0, 1);
                        // The white inner frame marks a train that is placed.
                        if (cellItems[cn - 1][0] >= 0)
                        {
                            g.setColor(255, 255, 255);
                            g.drawRect(railbase_x + 1, railbase_y + 1, cellWidth * 3 - 2, screenHeight);
                        }
                    }
                }
            }

            // 選択中の列車情報
            int tmy = lineHeight - 1;
            int curidx = actionType + (selectedRow * gridCols);
            int trainy = cy + ((screenHeight + 2) * 4 + lineHeight);
            int texty = trainy;
            String traindir = "";
            if (cellItems[curidx][0] >= 0)
            {
                drawShadowText(g, cx + cellWidth * 2, trainy, "方向:");
                // Direction images are stored from dirImageBase for directions 1 to 8, hence the
                // -1.
                g.drawImage(tileImages[dirImageBase
                        + trainDirs[curidx][0] - 1], cx + cellWidth
                        * 2 + charWidth * 5, trainy - 10, 20);
                traindir = "乗客:" + train_passenger[curidx];

                texty += tmy;
            }
            else
            {
                traindir = "未配置です";
            }
            drawShadowText(g, cx + cellWidth * 2, texty, traindir);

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
            errorLog.showError("drawtrainmenu");
        }
    }

    private void drawTrainRoute(Graphics g, int curidx)
    {
        try
        {
            g.setFont(font);

            int trainrailroute_x = (viewMode == 2 ? charWidth : SCREEN_W - charWidth * 13);
            int trainrailroute_y = lineHeight / 2;

            drawWindowFrame(g, trainrailroute_x, trainrailroute_y, charWidth * 12, lineHeight * 11);

            int mx = trainrailroute_x + charWidth;
            int my = trainrailroute_y + lineHeight / 2;

            // 選択範囲
            int selrange_x = 0;
            int selrange_width = 0;

            // Column 0 selects the coordinate text and any other column selects the direction
            // icon.
            if (actionType == 0)
            {
                selrange_x = mx;
                selrange_width = charWidth * 7;
            }
            else
            {
                selrange_x = mx + charWidth * 8;
                selrange_width = charWidth * 2;
            }

            if (menuMode == 1)
            {
                g.setColor(150, 150, 0);
            }
            else
            {
                g.setColor(0, 80, 0);
            }
            g.fillRect(selrange_x, my + selectedRow * lineHeight, selrange_width, lineHeight);

            String charstring = "";
            for (int i = 0; i < listLength; i++)
            {
                my += lineHeight;
                // An entry with x below 0 is empty and is shown as dashes.
                if (train_houkou_x[curidx][i] >= 0)
                {
                    charstring = "(" + train_houkou_x[curidx][i] + ","
                            + train_houkou_y[curidx][i] + ") ";
                    drawShadowText(g, mx, my, charstring);

                    g.drawImage(
                            tileImages[dirImageBase + train_houkou_d[curidx][i] - 1],
                            mx + charWidth * 8, my - 10, 20);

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
            g.setFont(font);

            // Screens shorter than 150 pixels get rows 4 pixels tighter than the font line.
            lineheight5 = (SCREEN_H >= 150 ? lineHeight - 1 : lineHeight - 4);
            int traindia_x = viewMode == 2 ? 0 : SCREEN_W - (charWidth * 14 + cellWidth * 4);
            int traindia_y = 0;

            drawWindowFrame(g, traindia_x, traindia_y, charWidth * 14 + cellWidth * 4, lineheight5 * 12 + 4);

            // 選択範囲
            if (selectedRow == 0)
            {
                selrange_x = traindia_x + cellWidth;
                selrange_width = charWidth * 12;
            }
            else if (actionType == 2)
            {
                selrange_x = traindia_x + cellWidth * 2 + charWidth * 9;
                selrange_width = charWidth * 5;
            }
            else if (actionType == 1)
            {
                selrange_x = traindia_x + cellWidth / 2 + charWidth * 9;
                selrange_width = cellWidth * 2;
            }
            else
            {
                selrange_x = traindia_x + cellWidth;
                selrange_width = charWidth * 8;
            }

            selrange_y = traindia_y + (lineheight5 == lineHeight ? lineheight5 * 3 / 2 : lineheight5 / 2) + selectedRow * lineheight5;

            if (menuMode == 1)
            {
                g.setColor(150, 150, 0);
            }
            else
            {
                g.setColor(0, 80, 0);
            }
            g.fillRect(selrange_x, selrange_y, selrange_width, lineheight5);
            int mx = traindia_x + cellWidth * 2;
            int my = traindia_y + (lineheight5 == lineHeight ? lineheight5 * 3 / 2 : lineheight5 / 2);

            if (lineheight5 == lineHeight)
            {
                charstring = "[Train" + (curidx + 1) + "]";
                drawShadowText(g, mx, my, charstring);
            }
            my += lineheight5;
            charstring = "基本:" + getDiaTimeString(train_base_horaidir[curidx]);
            drawShadowText(g, mx, my, charstring);

            mx -= cellWidth;
            for (int i = 0; i < diaEntryCount; i++)
            {
                my += lineheight5;
                // 編集中の時
                if (menuMode == 1 && i + 1 == selectedRow)
                {
                    if (selectedRoute >= 0 && selectedRoute < diaEntryCount)
                    {
                        if (station_items[selectedRoute] >= 0)
                        {
                            charstring = stationadrressnamelist[selectedRoute];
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
                else if (diaStations[curidx][i] >= 0)
                {
                    charstring = stationadrressnamelist[diaStations[curidx][i]];
                }
                else
                {
                    charstring = "- - -";
                }
                drawShadowText(g, mx, my, charstring);

                if (diaStations[curidx][i] >= 0)
                {
                    // Image offset 8 marks an entry that turns the train back, and offset 4 one
                    // that does not.
                    if (diaReverse[curidx][i] == 1)
                    {
                        g.drawImage(tileImages[dirImageBase + 8],
                                mx + charWidth * 9, my - 10, 20);
                    }
                    else
                    {
                        g.drawImage(tileImages[dirImageBase + 4],
                                mx + charWidth * 9, my - 10, 20);
                    }
                    drawShadowText(g, mx + cellWidth * 2 + charWidth * 9, my, ""
                            + getDiaTimeString(station_houraindir[curidx][i]));
                }

            }

        }
        catch (Exception e)
        {
            errorLog.showError("drawtraindialog");
        }
    }

    /**
     * Converts a timetable code to its label. Codes outside 0 to 23, 25 and 30 to 34 give an empty
     * string.
     */
    private String getDiaTimeString(int houraidx)
    {
        String ret = "";

        try
        {
            if (houraidx >= 0 && houraidx < 24)
            {
                ret = "" + houraidx + "時";
            }
            else if (houraidx == 25)
            {
                ret = "通過";
            }
            else
            {
                switch (houraidx)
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
            errorLog.showError("getdiatimestring");
        }
        return ret;
    }
}
