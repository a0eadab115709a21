import java.util.Date;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

final class CityCanvas extends GameCanvas {

  // 画面サイズ
  int screenWidth;
  int height;

  int dragX;      // 0: タイトル画面, 2: ゲーム中
  int busyState;  // 0: 通常処理, 1: 通信中, 20: 保存中, 21: 読込中, その他: 処理中

  // フォント
  Font smallFont;
  Font font;

  int cellSize;
  int charWidth;
  int lineHeight;
  int cellWidth;  // 数字画像 1 桁分の幅

  public boolean running = true;

  private Graphics graphics;
  Date clock;

  // マス目の描画サイズ
  int cellWidth2;
  int cellHeight;

  int rowIndex;

  // マップデータ
  int mapWidth, mapHeight;
  int tiles[][];
  int landValue[][];
  int landBonus[][];
  int grassValue[][];
  int buildingGrid[][];

  // カーソル
  int cursorCol, cursorRow;  // 現在のカーソル座標
  int anchorCol, anchorRow;  // 線路の始点 (cursorCol,cursorRow が終点)

  int progressValue, progressMax;
  long lastTick;
  int cursorMode;  // -1: メインメニュー, 0: 通常, 1: 線路敷設, 2: 線路撤去, 3: 駅, 4: 車両, 5: 施設配置, 6: 施設撤去, 7: 機能
  int actionLock;
  int menuMode;
  int actionType;
  int menuIndex;   // メニューの選択位置
  int gridCols;
  int activeCell;

  int cellItems[][];
  int branchX[][];

  int entryIndex;
  int entryX[],entryY[];

  int gameMode;    // 情報表示 (1: 時刻, 2: 人口, 3: 時刻/人口, その他: 表示無し)
  int messageTicks, messageCount;
  int saveProgress;
  int maxRows;

  // 画像
  Image tileImages[];
  Image digitImages[];

  int frameCounter;
  int frameLimit;

  // tileImages 内のオフセット
  int hudMarginX;
  int hudRowB;
  int hudRowC;
  int hudRowD;
  int hudRowE;
  int hudRowF;

  // 押されたキーのビットフラグ
  int dirtyFlag;
  CityForm errorLog;


  // 入力
  protected final synchronized void keyPressed(int keyCode) {
    try {

      // All input is dropped while communicating, saving, loading or otherwise busy.
      if (busyState > 0) return;

      int action = getGameAction(keyCode);
      int keyDirt;

      // This method only sets bits in dirtyFlag, and the tests below read the accumulated mask.
      if ((keyDirt = keyToMask(keyCode)) != 0) dirtyFlag |= keyDirt;

      if (dragX == 0)  {
        // タイトル画面
        if ((dirtyFlag & 0x100000) == 0 ) return;
        initGameState();
        dragX = 2;
      }
      // ゲーム中
      else if (dragX == 2) {
        // Any key within mask 0xf03ff goes to handleInput and takes priority over FIRE. lastTick
        // is read after handling.
        if ((dirtyFlag & 0xf03ff) != 0)  {
            currentTime();
            handleInput(dirtyFlag,1);
            lastTick = currentTime();
        }
        else if (action == FIRE )  {
          if (cursorMode == 0)  {
              // FIRE on a station cell with bits 4-7 set opens that station; anywhere else it
              // starts a track at the cursor.
              if(isStationTile(cursorCol, cursorRow) && (tiles[cursorCol][cursorRow] & 0x00f0) != 0) {
                    cursorMode = 3;
                    actionLock = 1;
                    setCursor(cursorCol, cursorRow);
                    entryIndex = findStation(cursorCol, cursorRow);
              }
              else {
                anchorCol = cursorCol;
                anchorRow = cursorRow;
                cursorMode = 1;
                actionLock = 1;
              }
          }
          else if (cursorMode == -1) {
            menuMode = 0;
            actionLock = 0;
            // Menu rows 0 to 6 map to modes 1 to 7, and row 7 is the return item.
            if(menuIndex >= 7) cursorMode = 0;
            else {
              cursorMode = menuIndex + 1;
              menuIndex = 0;
              actionType = 0;
              if (cursorMode == 3) {
                entryIndex = 0;
                // When entryX[0] is below zero, no station is listed, so the cursor is only
                // clamped to stay one cell inside the map.
                if(entryX[entryIndex] >= 0 ) {
                 actionLock = 1;
                 setCursor(entryX[0], entryY[0]);
                }
                else {
                  // カーソルをマップ端から 1 マス内側に収める
                  if (cursorCol < 1) cursorCol = 1;
                  else if ((mapWidth - 1) <= cursorCol) cursorCol = mapWidth - 2;
                  if (cursorRow < 1) cursorRow = 1;
                  else if ((mapHeight - 1) <= cursorRow) cursorRow = mapHeight - 2;
                }
              } else if (cursorMode == 4) {
                selectStation();
              } else return;
            }
          }
          else if (cursorMode == 1)  {
              // Laying and removing track take two FIRE presses. The first fixes the anchor, and
              // the second applies from anchor to cursor and rearms the first step.
              if (actionLock == 0) {
                anchorCol = cursorCol;
                anchorRow = cursorRow;
                actionLock = 1;
              }
              else if( actionLock == 1) {
                layTrail(0);
                actionLock = 0;
              }
              else return;
          }
          else if (cursorMode == 2) {
              if (actionLock == 0)  {
                anchorCol = cursorCol;  //  (cursorCol,cursorRow が終点)
                anchorRow = cursorRow;
                actionLock = 1;
              }
              else if( actionLock == 1) {
                layTrail(1);
                actionLock = 0;
              }
              else return;
          }
          else if (cursorMode == 3) {
            putStation();
          }
          else if (cursorMode == 4) {
            if(actionLock == 3) {
              execTrainDia();
            }
            else if(actionLock == 4) {
              updateCursor();
            }
            else {
              placeTrain();
            }
          }
          else if(cursorMode >= 5 && cursorMode <= 7) {
            // menuIndex is zero-based, while executeOption takes the one-based item number.
            executeOption(menuIndex +1);
          }
          else return;
        }
        else  {
          // Other keys act only when bit 1 of dirtyFlag is set, and each mode then steps back one
          // level.
          if ((dirtyFlag & 1) == 0 ) return;
          if (cursorMode == 7) {
              cursorMode = -1;
          }
          else if (cursorMode == 3) {
            cursorMode = 0;
            entryIndex = -1;
          }
          else if (cursorMode == 4 && actionLock > 0) {
            if(actionLock == 1) actionLock = 0;
            else if( actionLock == 3)
              if(menuMode == 0) {
                // Cancelling the train dialog restores the grid selection from activeCell, which
                // holds actionType + gridCols * menuIndex. With gridCols 4, activeCell 9 gives
                // column 1, row 2.
                actionType = (activeCell % gridCols);
                menuIndex  = activeCell / gridCols;
                actionLock = 0;
              }
              else menuMode = 0;
            else return;
          }
          else if(cursorMode == 5){
            if(actionLock == 1 || actionLock == 10) cursorMode = 0;
            else if( actionLock == 0) {
              // Leaving the facility menu highlights row 4 of the main menu, the row that opened
              // mode 5.
              menuIndex = 4;
              cursorMode = -1;
            }
            else {
              // From a facility submenu, cancel returns to the first row of the facility menu.
              actionLock = 0;
              menuIndex = 0;
            }
          }
          else
             cursorMode = 0;
         }
      }

    } catch (Exception e) {
             // Any exception is reported, and the key has no further effect.
             errorLog.showError("keypress");
    }

  }


  // 描画
  private void drawScreen(Graphics gs) {

       try {

        // Painting is skipped until frameCounter reaches frameLimit, and stops once running is
        // cleared.
        if(frameCounter < frameLimit || !running) return;

            if ((graphics == null) || (tileImages == null) )  return;

            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, screenWidth, height);

            graphics.setFont(smallFont);
            graphics.setColor(255, 255, 255);

            drawMap(graphics);

            if (dragX == 0)  {
                // (screenWidth - 189) / 2 centres a 189-pixel-wide image, and the second image is
                // centred the same way at 119 pixels.
                graphics.drawImage(tileImages[hudRowF], (screenWidth - 189) / 2, height / 5, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(tileImages[hudRowF+1], (screenWidth - 119) / 2, height - 22, Graphics.TOP | Graphics.LEFT);
            }
            else if (dragX == 2) {
                 drawTrains(graphics);
                 drawCursor(graphics);
                 drawTime(graphics);

                // The main menu stays visible behind the facility and function menus. Facility
                // mode hides it once actionLock is 1 or at least 10.
                if(cursorMode == -1 || (cursorMode == 5 && actionLock != 1 && actionLock < 10)  || cursorMode == 7) {
                  // メインメニュー
                  graphics.setFont(font);
                  // The 12-character frame leaves one character of margin at the right edge, and
                  // text starts one character in and 1.5 lines down.
                  int x = screenWidth - charWidth*13;
                  int y = 0;
                  drawWindowFrame(graphics, x, y, charWidth * 12, lineHeight * 9);
                  x += charWidth;
                  y += lineHeight * 3/2;

                  if(cursorMode == -1) {
                    graphics.setColor(0, 80, 0);
                    // The highlight bar starts one line above the text position, so row n spans
                    // lineHeight + 2 pixels from y + (n-1) * lineHeight.
                    graphics.fillRect(x -2, y - lineHeight +  menuIndex * lineHeight, charWidth*10 + 4, lineHeight + 2);
                  }

                  drawShadowText(graphics, x, y, "1:\u7dda\u8def\u6577\u8a2d");
                  drawShadowText(graphics, x, y + lineHeight, "2:\u7dda\u8def\u64a4\u53bb");
                  drawShadowText(graphics, x, y + lineHeight*2, "3:\u99c5");
                  drawShadowText(graphics, x, y + lineHeight*3, "4:\u8eca\u4e21");
                  drawShadowText(graphics, x, y + lineHeight*4, "5:\u65bd\u8a2d\u914d\u7f6e");
                  drawShadowText(graphics, x, y + lineHeight*5, "6:\u65bd\u8a2d\u64a4\u53bb");
                  drawShadowText(graphics, x, y + lineHeight*6, "7:\u6a5f\u80fd");
                  drawShadowText(graphics, x, y + lineHeight*7, "0:\u623b\u308b");


                  if(cursorMode == 5) {
                    // 施設配置メニュー
                    x = screenWidth - charWidth*15;
                    y = lineHeight;
                    drawWindowFrame(graphics, x, y, charWidth * 12, lineHeight * 5);
                    x += charWidth;
                    y += lineHeight * 3/2;
                    if(actionLock == 0) {
                      graphics.setColor(0, 80, 0);
                      graphics.fillRect(x -2, y - lineHeight +  menuIndex * lineHeight, charWidth*10 + 4, lineHeight + 2);
                    }
                    drawShadowText(graphics, x, y, "1:\u9053\u8def");
                    drawShadowText(graphics, x, y + lineHeight, "2:\u533a\u753b\u6574\u5099");
                    drawShadowText(graphics, x, y + lineHeight*2, "3:\u516c\u5171\u65bd\u8a2d");
                    drawShadowText(graphics, x, y + lineHeight*3, "0:\u623b\u308b");

                    if(actionLock == 2) {
                      x = screenWidth - charWidth*17;
                      y -= lineHeight/2;
                      drawWindowFrame(graphics, x, y, charWidth * 12, lineHeight * 6);
                      x += charWidth;
                      y += lineHeight * 3/2;
                      graphics.setColor(0, 80, 0);
                      graphics.fillRect(x -2, y - lineHeight +  menuIndex * lineHeight, charWidth*10 + 4, lineHeight + 2);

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
                      graphics.fillRect(x -2, y - lineHeight +  menuIndex * lineHeight, charWidth*10 + 4, lineHeight + 2);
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
                    graphics.fillRect(x -2, y - lineHeight +  menuIndex * lineHeight, charWidth*10 + 4, lineHeight + 2);

                    drawShadowText(graphics, x, y, "1:\u30bb\u30fc\u30d6");
                    drawShadowText(graphics, x, y + lineHeight, "2:\u30ed\u30fc\u30c9");
                    // With actionLock 3, item 3 is replaced by the current display setting.
                    if(actionLock == 3) {
                      switch(gameMode) {
                       case 1:
                         drawShadowText(graphics, x + charWidth, y + lineHeight *2, "\u6642\u523b");
                         break;
                       case 2:
                         drawShadowText(graphics, x + charWidth, y + lineHeight *2, "\u4eba\u53e3");
                         break;
                       case 3:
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
                      // Bar width is progressValue / progressMax of ten characters, multiplied
                      // first to keep integer precision: 3 of 6 with charWidth 8 fills 40 pixels.
                      // A zero divisor throws into the catch below, and that frame is not flushed.
                      graphics.fillRect(x,y + lineHeight *3, (charWidth*10 * progressValue) / progressMax ,lineHeight/2);
                      graphics.setColor(0, 255, 0);
                      graphics.drawRect(x,y + lineHeight *3, charWidth*10, lineHeight/2);
                    }
                    else if(actionLock == 5) {
                      graphics.fillRect(x,y + lineHeight *4, (charWidth*10 * saveProgress) / maxRows  ,lineHeight/2);
                      graphics.setColor(0, 255, 0);
                      graphics.drawRect(x,y + lineHeight *4, charWidth*10, lineHeight/2);
                    }
                  }
                }

                else if (cursorMode == 3) {
                  if(actionLock == 1) {
                    drawStationMenu(graphics);
                  }
                }
                else if (cursorMode == 4) {
                  if(actionLock == 0){
                    drawTrainMenu(graphics);
                  }
                  else if(actionLock == 3) {
                    drawTrainDialog(graphics, activeCell);
                    if(menuMode == 3) {
                      drawTrainTimeSelect(graphics);
                    }
                  } else if(actionLock == 4) {
                    drawTrainRoute(gs, activeCell);
                  }
                }
            }
            // メッセージの表示
            if (messageTicks > 0) {

              drawMessage(graphics);

              // messageTicks counts painted frames, and when it runs out the next queued message
              // is popped.
              messageTicks--;
              if (messageTicks < 1) {
                if(messageCount > 0) popMessage();
              }
            }
            // 処理中表示
            if(busyState > 0) {
              // The busy box sits one cell below mid-screen and is drawn over everything else.
              int y = height/2+cellSize;
              drawWindowFrame(graphics, 0, y, screenWidth, lineHeight * 2);
              graphics.setFont(font);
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
           // This is reached only when nothing above threw.
           flushGraphics();
       } catch (Exception e) {
        errorLog.showError("paint");
       }

  }
  // 数字を画像で描画 (digit: 桁数, 0 なら可変 / jstf: 1 なら右寄せ)
  private int drawNumber(Graphics graphics, int num, int startX, int startY, int digit, int jstf) {

    // num must not be negative, because a negative value would become an image index below zero.
    // The return value grows by 7 per drawn digit, whatever cellWidth is, and is 0 when num is 0.
    int width = cellWidth;
    int x = startX;
    int y = startY;
    int space = 0;

    if(num == 0) {
      graphics.drawImage(digitImages[0], x, y, Graphics.TOP | Graphics.LEFT);
    } else {
      int[] drw = new int[10];
      int tmp = num;
      int f = 0;
      int d = 10;

      if(digit != 0) d = digit;

      // Digits fill drw from the right, lowest digit at index d-1, and f counts how many were
      // written. If num has more digits than a fixed digit count, the high digits are dropped:
      // 1234 with digit 2 draws 34.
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

      // Right justification makes startX the left edge of the last digit. For 305 with digit 0, f
      // is 3, so x moves back two digit widths.
      if(jstf == 1) {
        if(digit == 0) x -= (f - 1) * width;
        else x -= (digit - 1) * width;
      }
      f=0;
      for(int i=0; i<d; i++) {
        // With a fixed digit count every slot is drawn, so unused slots show as leading zeros: 305
        // with digit 5 draws 00305. With digit 0, leading zero slots are skipped until the first
        // nonzero digit sets f, and inner zeros are drawn after that.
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

        int xx = toScreenX(x);
        int yy = toScreenY(y);
        if(tiles[x][y] == 0)continue;
        int num = tiles[x][y] & 0xf;
        isDraw = false;
        if(num >= 7 && num <= 11){ //駅の場合
            // A station spans several cells. Only its base cell, with bits 6-7 clear, is passed to
            // drawCell, so each station is drawn once.
            if((tiles[x][y] & 0xc0) == 0){ // 基点のマスのみ描画
                int shift = (tiles[x][y] & 0x30) >> 4;
                // The station is kept when the cell shift steps from the base is not left of or
                // above the screen, so a station partly scrolled off the top-left still appears.
                // The right and bottom edges are not tested.
                if(toScreenX(x + shift) >= 0 && toScreenY(y + shift) >= 0) {
                    isDraw = true;
                }
            }
          }
          else if( !(xx + cellWidth2 < 0 || xx >= screenWidth || yy + cellHeight < 0 || yy >= height)){
              isDraw = true;
          }
        if(isDraw == true)drawCell(graphics, xx, yy, tiles[x][y]);
      }

    // カーソル位置の十字線
    boolean isNeedLine = false;
    // The crosshair through the cursor cell appears only while a station or train target is
    // chosen. Each case first checks that the selected slot holds a coordinate of zero or more.
    if(cursorMode == 3) {
      if(actionLock == 1 && entryIndex >= 0) {
        isNeedLine = true;
      }
    } else if(cursorMode == 4) {
      if(actionLock == 3 && actionType == 0 && menuIndex > 0)
        isNeedLine = true;
      else if(actionLock == 0 && cellItems[actionType + gridCols*menuIndex][0] >= 0)
        isNeedLine = true;
      else if(actionLock == 4 && branchX[activeCell][menuIndex] >= 0)
        isNeedLine = true;
    }

    if(isNeedLine) {
      graphics.setColor(0, 255, 255);
      int x = toScreenX(cursorCol) + cellWidth2/2;
      int y = toScreenY(cursorRow) + cellHeight/2;
      graphics.drawLine(x, 0, x, height);
      graphics.drawLine(0, y, screenWidth, y);
    }
  } catch (Exception e ) {
   errorLog.showError("drawmap");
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

            dir = (mapCell & 0xff0) >> 4;
            // While facilities are being placed, zone kinds 10 to 12 are drawn as outlines instead
            // of filled cells.
            if(cursorMode == 5 && dir >= 10 && dir <= 12) {
                setLineColor(graphics,dir);
                graphics.drawRect(x, y, cellWidth2-1, cellHeight-1);
            }
            else {
                setTileColor(graphics,dir);
                graphics.fillRect(x, y, cellWidth2, cellHeight);
            }
        }

        else if(num == 2 || num == 3){
            // Bits 8-15 choose the image, and combinations not listed draw nothing.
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
          // Kind 0 draws nothing. Kinds 16 and 80 get a gray band three cells wide centred on the
          // cell, kinds 48 and 112 a band three cells tall, and every kind a red square inset by
          // one pixel.
          int kind = mapCell & 0xf0;
          if(kind != 0){
            graphics.setColor(100, 100, 100);
            switch(kind){
              case 16:
              case 80:
                graphics.fillRect(x - cellWidth2,y, cellWidth2*3, cellHeight);
                break;
              case 48:
              case 112:
                graphics.fillRect(x, y - cellWidth2,cellWidth2, cellHeight *3);
                break;
            }
            graphics.setColor(200, 0, 0);
            graphics.fillRect(x + 1,y + 1, cellWidth2 -2, cellHeight -2);
          }
        }
        else if(num == 5){
            // Bits 4-7 count from 1, so value 1 selects tileImages[hudMarginX].
            graphics.drawImage(tileImages[hudMarginX + ((mapCell & 0xf0) >> 4) - 1], x, y, Graphics.TOP | Graphics.LEFT);
        }else if(num == 6){
            // Bits 8-15 equal to 0x11 select the twelfth image of the block; anything else selects
            // the thirteenth.
            if((mapCell & 0xff00) == 0x1100){
                graphics.drawImage(tileImages[hudMarginX + 12 - 1], x, y, Graphics.TOP | Graphics.LEFT);
            }else{
                graphics.drawImage(tileImages[hudMarginX + 13 - 1], x, y, Graphics.TOP | Graphics.LEFT);
            }
        }else if(num >= 7 && num <= 10){ //駅
            if((mapCell & 0xc0) == 0){
              imgnum = imageIndexFor(mapCell);
              graphics.drawImage(tileImages[imgnum], x, y, Graphics.TOP | Graphics.LEFT);
            }
        }
      } catch (Exception e) {
       errorLog.showError("drawonemap");
      }
     }
 /**
  * 駅マスの画像インデックス取得
  * @param mapCell マップ情報
  * @see #drawCell
  */
  private int imageIndexFor(int mapCell) {

    int base = 0;
    int upXdarea=0;
    int upYdarea=0;

    try {

      // Cell bit layout: bits 0-3 are the type, 4-5 the row offset, 8-9 the style and 10-11 the
      // column offset.
      int num = mapCell & 0xf;
      upYdarea  = (mapCell & 0x30) >> 4;
      int style = (mapCell & 0x300) >> 8;
      upXdarea  = (mapCell & 0xc00) >> 10;

     switch(num) {
      case 7:
        base = hudRowB + 16* style;
        break;

      case 8:
        base = hudRowC + 16* style;
        break;

      case 9:
        base = hudRowD + 16* style;
        break;
      case 10:
        // Type 10 has one image per style and ignores the position bits.
        base = hudRowE + style;
        return base;
      default:
        break;
     }

    } catch (Exception e) {
     errorLog.showError("getimgnum");
    }
   // Station types 7 to 9 use a 4 by 4 block of images per style, indexed by the cell's position
   // in the station. Style 1, upXdarea 2 and upYdarea 3 give hudRowB + 16 + 2 + 12 = hudRowB + 30.
   // Unknown types keep base 0.
   return base + upXdarea + upYdarea*4;
  }

}
