import java.util.Date;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

final class CityCanvas extends GameCanvas {

    int screenWidth;
    int dragX;
    int busyState;
    Font smallFont;
    Font font;
    int cellHeight;
    int charWidth;
    int lineHeight;
    int cellWidth;
    int screenHeight;

    public boolean running = true;

    Date clock;

    int numDay;
    int nTurn;
    int timerCount;
    int level;

    // ===== 盤面 =====
    int mapWidth, mapHeight;

    /**
     * Low nibble is the tile kind: 3 is a station, and 5 and 6 count as road. A nonzero 0xf0 sends
     * route tracing through chooseTrackBit instead of simply following the other line. 0xff00
     * holds one bit per direction: direction d is bit 128 << d, so direction 1 is 0x100 and 8 is
     * 0x8000.
     */
    int[][] tiles;

    int cursorCol, cursorRow;

    int anchorCol, anchorRow;

    int cursorMode;

    /** 1:駅の選択 3:時刻の選択 */
    int menuMode;

    int actionType;

    int stepIndex;

    int selectedRoute;

    int activeCell;

    // ===== ダイヤ編集 =====

    int[][] cellItems;

    int[][] segmentSpeeds;

    int[][] trainDirs;

    int itemTotal;

    int listLength;

    int[] counters;

    int[] arrivals;

    /** 停車駅の番号 */
    int[][] cellRefs;

    /** 停車駅ごとのフラグ */
    int[][] scheduleFlags;

    /** 停車駅ごとの時刻の設定 */
    int[][] scheduleTimes;

    /** 分岐点の位置と進む向き */
    int[][] autoCol;

    int[][] autoRow;

    int[][] autoDirIdx;

    int[] entryX;

    int viewMode;

    int dirtyFlag;

    CityForm errorLog;

    /**
     * 停車時間の選択ウィンドウを描く
     */
    private void drawTrainTimeSelect(Graphics g) {
        try {
            g.setFont(font);
            int x, y;
            final int dh = lineHeight * 8;
            final int dw = charWidth * 11;
            // viewMode 2 places the window at the left edge; other modes place it near the right
            // edge.
            if (this.viewMode == 2) {
                x = this.cellWidth;
            } else {
                x = screenWidth - charWidth * 10;
            }
            y = this.screenHeight / 2;
            drawWindowFrame(g, x, y, dw, dh);
            g.setColor(0, 80, 0);
            // Any hour choice (6 and above) keeps the highlight on the last row, whose label then
            // shows the hour instead of 定刻.
            if (selectedRoute < 6) {
                g.fillRect(x + cellWidth / 2, y + (selectedRoute) * lineHeight + lineHeight / 2, this.cellWidth * 10,
                        this.lineHeight);
            } else {
                g.fillRect(x + cellWidth / 2, y + (lineHeight) * 6 + lineHeight / 2, this.cellWidth * 10, this.lineHeight);
            }
            x += this.cellWidth;
            y += this.lineHeight * 3 / 2;

            drawShadowText(g, x, y, "通過");
            drawShadowText(g, x, y + lineHeight, "5分停車");
            drawShadowText(g, x, y + lineHeight * 2, "10分停車");
            drawShadowText(g, x, y + lineHeight * 3, "20分停車");
            drawShadowText(g, x, y + lineHeight * 4, "30分停車");
            drawShadowText(g, x, y + lineHeight * 5, "1時間停車");

            if (this.selectedRoute < 6) {
                drawShadowText(g, x, y + lineHeight * 6, "定刻");
            } else {
                drawShadowText(g, x, y + lineHeight * 6, (selectedRoute - 6) + "時発車");
            }
        } catch (Exception e1) {
            errorLog.showError("drawtraintimeselect");
        }
    }

    // ======================== 電車ダイヤ計算 ========================//

    /** 列車の経路をたどって停車駅を順に登録する */
    private void traceRoute(int trainRow) {
        int nextStop = 0;
        try {

            final int startCol, startRow;
            startCol = cellItems[trainRow][1];
            startRow = segmentSpeeds[trainRow][1];
            if (cellItems[trainRow][1] < 0)
                return;
            for (int i = 0; i < itemTotal; i++) {
                // Every slot is cleared first so that stops from an earlier, longer route do not
                // survive past the new last stop.
                cellRefs[trainRow][i] = -1;
            }

            int col = startCol;
            int row = startRow;
            int dir = trainDirs[trainRow][1];
            // This uses the same encoding as the 0xff00 tile bits; for example, direction 3 gives
            // 0x400.
            int flag = 128 << dir;

            // 線の端で折り返した回数
            int count = 0;

            // 始点に戻るまでたどる（1回だけ折り返した場合は続ける）
            for (int i = 0; i <= 0 || col != startCol || row != startRow || count == 1; i++) {
                // Arriving back at the start after exactly one reversal means passing it in the
                // opposite direction, so tracing carries on. There is no step limit here. The loop
                // stops only on returning to the start, leaving connectable cells, meeting a
                // station without an index, or filling itemTotal stops.
                if (isRailEnd(col, row, flag)) {
                    dir = getDirFromFlag(tiles[col][row] & ~flag);
                    count++;
                }
                // 向き1〜8に従って1マス進める
                switch (dir) {
                    // Directions run anticlockwise from 1 (up): 3 is left, 5 down and 7 right,
                    // with the even numbers as the diagonals between them. Opposite directions
                    // therefore differ by 4.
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

                final int backBits = getDirectionBits(dir, 2);
                if (!isConnectable(col, row))
                    break;

                final int tile = tiles[col][row];

                // 駅に到着したら停車駅として登録する
                if ((tile & 0xf) == 3) {

                    final int stationIndex = stopStationIndexAt(col, row);
                    if (stationIndex < 0)
                        break;
                    cellRefs[trainRow][nextStop] = stationIndex;
                    scheduleFlags[trainRow][nextStop] = 0;
                    // Each new stop takes the train's arrivals value as its default time. Flags
                    // and times are overwritten only for slots the trace actually reaches.
                    scheduleTimes[trainRow][nextStop] = arrivals[trainRow];
                    nextStop++;
                    if (nextStop >= this.itemTotal)
                        break;
                }

                if ((tile & 0xf0) == 0) {
                    // 来た向き以外の線へ進む
                    flag = tile & 0xff00 & ~backBits;
                } else {
                    flag = chooseTrackBit(col, row, trainRow, dir);
                }
                dir = getDirFromFlag(flag);
            }
        } catch (Exception e) {
            errorLog.showError("setalldiabasic");
        }
        return;
    }

    /** 特定の電車のダイヤパラメータの初期化 */
    private void initTrainDia(int idx) {
        try {
            this.counters[idx] = 0;
            // 31 is the code execTrainDia writes for menu row 2 (2 + 29), the 10-minute stop.
            arrivals[idx] = 31;
            for (int i = 0; i < itemTotal; i++) {
                cellRefs[idx][i] = -1;
                scheduleFlags[idx][i] = 0;
                scheduleTimes[idx][i] = 31;
            }
            for (int i = 0; i < this.listLength; i++) {
                autoDirIdx[idx][i] = autoRow[idx][i] = autoCol[idx][i] = -1;
            }
        } catch (Exception e1) {
            errorLog.showError("inittraindia");
        }
    }

    /** 間が開いた場合の修正 */
    private void removeSpaces(int trainRow) {
        try {
            // This single forward pass compacts stops toward the front and keeps their order: [-1,
            // 4, -1, 7] becomes [4, 7, -1, -1]. Only cellRefs marks a slot empty, so flags and
            // times stay behind in the vacated slot.
            for (int i = 1; i < itemTotal; i++) {
                if (cellRefs[trainRow][i] >= 0 && cellRefs[trainRow][i - 1] < 0) {
                    int j = i - 1;
                    for (; j >= 0; j--) {
                        if (cellRefs[trainRow][j] >= 0) {
                            j++;
                            break;
                        }
                    }
                    // j ends at -1 when there is no earlier stop, so the moved stop goes to slot
                    // 0.
                    if (j < 0)
                        j = 0;
                    cellRefs[trainRow][j] = cellRefs[trainRow][i];
                    scheduleFlags[trainRow][j] = scheduleFlags[trainRow][i];
                    scheduleTimes[trainRow][j] = scheduleTimes[trainRow][i];
                    cellRefs[trainRow][i] = -1;
                }
            }
        } catch (Exception e) {
            errorLog.showError("delspacetraindia");
        }
    }

    /**
     * 指定した位置から経路をたどり、次の分岐点を登録する
     */
    private void traceBranch(int trainRow, int patternIndex) {

        try {
            int startCol, startRow, startDir;

            // A slot that is already set is traced onward from itself and then overwritten with
            // the next branch found beyond it. An empty slot starts from the nearest earlier
            // registered branch, or from the train's index 0 entry.
            if (autoCol[trainRow][patternIndex] >= 0) {
                startCol = autoCol[trainRow][patternIndex];
                startRow = autoRow[trainRow][patternIndex];
                startDir = autoDirIdx[trainRow][patternIndex];
            } else {
                startCol = cellItems[trainRow][0];
                startRow = segmentSpeeds[trainRow][0];
                startDir = trainDirs[trainRow][0];

                if (patternIndex > 0) {
                    for (int i = patternIndex - 1; i >= 0; i--) {
                        if (autoCol[trainRow][i] >= 0) {
                            startCol = autoCol[trainRow][i];
                            startRow = autoRow[trainRow][i];
                            startDir = autoDirIdx[trainRow][i];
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

            // The trace takes at most 201 steps. If it finds no branch or throws, the slot keeps
            // its previous value, and errors are not reported here.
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

                if ((tile & 0xf0) != 0) {
                    final int out = tile & getDirectionBits(dir, 1);

                    // 進める線の数を数える
                    int num = 0;
                    for (int j = 0; j < 8; j++) {
                        if ((out & (256 << j)) != 0)
                            num++;
                    }

                    // Only a tile offering more than one onward line counts as a branch point.
                    // With a single line, tracing continues via chooseTrackBit.
                    if (num > 1) {
                        // 分岐点として登録
                        autoCol[trainRow][patternIndex] = col;
                        autoRow[trainRow][patternIndex] = row;
                        autoDirIdx[trainRow][patternIndex] = getDirFromFlag(chooseTrackBit(col, row, -1, dir));
                        break;
                    }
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

    private void updateCursor() {
        try {
            if (actionType == 0) {
                if (menuMode == 1) {
                    menuMode = 0;
                } else {
                    menuMode = 1;
                }

            } else if (actionType == 1) {
                // 分岐点の進路を切り替える
                if (autoCol[activeCell][stepIndex] >= 0) {
                    final int tile = tiles[autoCol[activeCell][stepIndex]][autoRow[activeCell][stepIndex]];
                    final int out = tile & getDirectionBits(autoDirIdx[activeCell][stepIndex], 3);

                    int num = 0, nextFlag = 0;
                    for (int j = 0; j < 8; j++) {
                        if ((out & (256 << j)) != 0) {
                            num++;
                            nextFlag = j + 1;
                        }
                    }

                    // The chosen line is switched only when exactly one candidate bit is found.
                    // The current direction is masked out, so the new choice always differs from
                    // it. When no bit remains, the setting stays as it is.
                    if (num == 1) {
                        final int temp = tile & getDirectionBits(nextFlag, 3)
                                & ~(128 << autoDirIdx[activeCell][stepIndex]);
                        if (temp != 0) {
                            autoDirIdx[activeCell][stepIndex] = getDirFromFlag(temp);
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    private void execTrainDia() {
        try {
            if (cellItems[activeCell][0] < 0)
                return;
            // selectedRoute below 0 means no menu is open. The first call opens a menu; the next
            // call confirms the highlighted entry and closes it.
            if (selectedRoute < 0) {
                // Step 0 is the train's departure setting, stored in arrivals. Step k edits stop k
                // - 1, which is why a station menu is never opened at step 0.
                if (stepIndex == 0 || this.actionType == 2) {
                    // 時刻の選択へ
                    selectedRoute = 0;
                    this.menuMode = 3;
                    return;
                } else if (stepIndex > 0) {
                    if (this.actionType == 0) {
                        // 停車駅の選択へ
                        selectedRoute = cellRefs[activeCell][stepIndex - 1];
                        menuMode = 1;
                        return;
                    } else if (this.actionType == 1) {
                        // 停車フラグを切り替える
                        scheduleFlags[activeCell][stepIndex - 1] = 1 - scheduleFlags[activeCell][stepIndex - 1];
                        return;
                    }
                }
            } else {
                // 選択を確定する
                if (menuMode == 1) {
                    // 駅の選択
                    if (selectedRoute == 999) {
                        cellRefs[activeCell][stepIndex - 1] = -1;
                    } else if (entryX[selectedRoute] >= 0) {
                        cellRefs[activeCell][stepIndex - 1] = selectedRoute;
                    } else {
                        cellRefs[activeCell][stepIndex - 1] = -1;
                    }
                } else if (menuMode == 3) {
                    // 時刻の選択
                    final int unit;
                    // Row 0 (通過) gives 25 and rows 1–5 give 30–34. Hour choices give selectedRoute
                    // - 6, so 15 gives 9 for "9時発車". Hour codes stay clear of 25 and 30–34 only
                    // while selectedRoute is at most 30.
                    if (selectedRoute == 0)
                        unit = 25;
                    else if (selectedRoute >= 1 && selectedRoute <= 5)
                        unit = selectedRoute + 29;
                    else
                        unit = selectedRoute - 6;

                    if (stepIndex == 0) {
                        arrivals[activeCell] = unit;
                    } else if (this.actionType == 2) {
                        scheduleTimes[activeCell][stepIndex - 1] = unit;
                    }
                }
                // The next call reads selectedRoute -1 as "no menu open".
                menuMode = 0;
                selectedRoute = -1;
            }
        } catch (Exception e) {
            errorLog.showError("exectraindia");
        }
    }

    // ======================== 設置 ========================

    /** カーソルの移動に合わせて線を引く */
    private void putRoad() {
        try {
            int direction;
            int startCol, startRow;
            int length;

            // When the anchor equals the cursor, the vertical branch is taken with length 0 and a
            // single tile is laid.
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

            // The inclusive bound lays both end cells.
            for (int i = 0; i <= length; i++) {
                putOneRoad(direction, startCol, startRow, i);
            }
            // 設置後に周辺の道も種類を再設定する
            for (int i = -1; i <= length + 1; i++) {
                checkOneRoad(direction, startCol, startRow, i);
            }
        } catch (Exception e) {
            errorLog.showError("putroad");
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
            if (isConnectable(targetCol, targetRow)) {
                // 直交する線がある場合だけ交差にする
                final int bits = tiles[targetCol][targetRow] & 0xff00;
                // A road may only cross straight track at right angles. 0x1100 is the up and down
                // bits and can be crossed by a horizontal road; 0x4400 is the left and right bits
                // and can be crossed by a vertical one. Any other occupied cell is refused with
                // false.
                if ((bits != 0x1100 || direction != 2) && (bits != 0x4400 || direction != 1)) {
                    return false;
                }
                newTile = tiles[targetCol][targetRow] + 4;
            } else {
                checkClear(targetCol, targetRow);
                // A new plain road is 0x15 when vertical and 0x25 when horizontal, the same
                // subtypes checkOneRoad gives a straight run.
                newTile = (direction << 4) + 5;
            }
            tiles[targetCol][targetRow] = newTile;
        } catch (Exception e) {
            errorLog.showError("putoneroad");
        }

        // true is also returned after a caught exception.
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

            // Only kind 5 is re-typed; crossings and other tiles keep their value.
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
            // Neighbour bits are up 1, left 2, down 4 and right 8. For example, roads above and to
            // the right give 9, which maps to subtype 11. With no road neighbours, the tile keeps
            // the direction it was laid in.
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

            // The whole tile is rewritten, so any other bits on it are dropped.
            tiles[targetCol][targetRow] = (type << 4) + 5;

        } catch (Exception e) {
            errorLog.showError("checkoneroad");
        }
    }

    // ========================tile contention========================

    private boolean isRoad(int col, int row) {
        final int tile = tiles[col][row] & 0xf;
        return (tile == 5 || tile == 6);
    }

    /** 経過時間に合わせてゲームを進める */
    private void calcCount() {
        try {
            // Nothing advances while busyState is positive.
            if (busyState > 0)
                return;

            if (dragX == 2) {
                // The clock advances before the trains move, and both happen only with cursorMode
                // 0. handleInput is still called in other modes.
                if (cursorMode == 0) {
                    advanceClock();
                    moveTrains();
                }
                // The mask 0xf03ff selects bits 0–9 and 16–19 of dirtyFlag.
                if ((dirtyFlag & 0xf03ff) != 0) {
                    handleInput(dirtyFlag, 2);
                }
            }

        } catch (Exception e) {
            errorLog.showError("calccount");
        }
    }
}
