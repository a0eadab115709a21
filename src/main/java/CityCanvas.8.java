import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

final class CityCanvas extends GameCanvas {
	private static final int CCTL_BULZ1 = 1;
	private static final int CCTL_BULZ2 = 2;
	private static final int CCTL_BULZ3 = 3;
	private static final int CCTL_GREEN = 4;
	private static final int CCTL_STADIUM = 5;
	private static final int CCTL_SEA = 6;
	private static final int CCTL_RURALMOUNTAIN = 7;

	private static final int CCM_NORMAL = 0;
	private static final int CCM_ZONE = 1;
	private static final int CCM_LINE = 2;
	private static final int CCM_DOZ_2 = 3;
	private static final int CCM_DOZ_3 = 4;
	private static final int CCM_TERRAIN = 5;
	private static final int CCM_INFO = 6;

	int screenWidth;
	int height;
	int dragX;
	int busyState;
	Font font;
	int cellSize;
	int charWidth;
	int lineHeight;
	int cellWidth2;
	int cellHeight;

	int mapWidth;
	int mapHeight;
	int [][] tiles;
	int [][] landValue;
	int [][] landBonus;
	int [][] grassValue;
	int [][] buildingGrid;
	int dragStartX;
	int dragStartY;
	int cursorCol;
	int cursorRow;
	int anchorCol;
	int anchorRow;
	int animFrame;
	int progressValue;
	int cursorMode;
	int actionLock;
	int trainCount;
	int trainSegments;
	int [][] cellItems;
	int [][] segmentSpeeds;
	int [] trainSpeed;
	int [] boardingCount;
	int [] stationValid;
	int [][] trainDirs;
	int [] trainOrigin;
	int [] stateTimer;
	int itemTotal;
	int listLength;
	int [] counters;
	int [][] cellRefs;
	int [][] scheduleFlags;
	int [][] scheduleTimes;
	int [][] branchX;
	int [][] branchY;
	int [][] branchDir;
	int entryCount;
	int [] entryX;
	int [] entryY;
	int [] stationKind;
	String [] stationNames;
	int year;
	int month;
	int day;
	int hour;
	int arrivalTime;
	int gameMode;
	int gameSpeed;
	long population;
	long lastIncome;
	int messageTicks;
	int menuIndex;
	int difficulty = 1;
	private static final int CD_NAME = 0;
	private static final int CD_DATE = 1;
	private static final int CD_POPULATION = 2;
	private static final int CD_ALL = 3;
	private static final int CSPEED_HIGH = 2;
	int[] messageCodes;
	int[] messageTimers;
	int[] messageArgs1;
	int[] messageArgs2;
	int messageCapacity;
	int messageCount;
	int saveProgress;
	String defaultTitle = "";
	int frameCounter2 = 0;
	CityForm errorLog;

	/**
	 * Cell to pixel, less the scroll offset. For example, column 5 with cellWidth2 8 and
	 * dragStartX 16 gives 24.
	 */
	private int toScreenX(int col) {
		return col * cellWidth2 - dragStartX;
	}

	private int toScreenY(int row) {
		return row * cellHeight - dragStartY;
	}

	private void drawCursor(Graphics g) {
		try {
		if (cursorMode == CCM_NORMAL) {
			g.setColor(0xff, 0xff, 0xff);
			g.fillRect(toScreenX(cursorCol), toScreenY(cursorRow),
					cellWidth2, cellHeight);
		} else if ((cursorMode == CCM_ZONE) || (cursorMode == CCM_LINE) || (cursorMode == CCM_INFO)
				|| ((cursorMode == CCM_TERRAIN) && ((actionLock == 1) || (actionLock >= 10)))) {
			// The anchor is shown only once a selection has started: lock > 0 for zone and line, 1
			// for info, and 10 or 32 for terrain.
			if (
					((cursorMode == CCM_ZONE) || (cursorMode == CCM_LINE)) && (actionLock > 0)
					|| (cursorMode == CCM_INFO) && (actionLock == 1)
					|| (
							(cursorMode == CCM_TERRAIN) && ((actionLock == 10) || (actionLock == 32))
					)
				) {
				g.setColor(0, 0xff, 0);
				g.fillRect(toScreenX(anchorCol), toScreenY(anchorRow),
						cellWidth2, cellHeight);
				// Terrain can only reach here with lock 32, so it and info draw the selection
				// rectangle instead of a line.
				if (
						(cursorMode == CCM_TERRAIN) && (actionLock >= 0x14)
				|| (cursorMode == CCM_INFO)) {
					if ((actionLock == 32) || (cursorMode == CCM_INFO)) {
						drawCursorRect(g);
					}
				}
				else if ((cursorCol == anchorCol) || (cursorRow == anchorRow)
						|| (((cursorMode == CCM_ZONE) || (cursorMode == CCM_LINE))
							&& (Math.abs(cursorCol - anchorCol) == Math.abs(cursorRow - anchorRow))
					)
				) {
					g.setColor(0xff, 0xff, 0xff);
					g.drawLine(toScreenX(anchorCol) + (cellWidth2 / 2)
							, toScreenY(anchorRow) + (cellHeight / 2)
							, toScreenX(cursorCol) + (cellWidth2 / 2)
							, toScreenY(cursorRow) + (cellHeight / 2)
					);
				}
			}

			if (cursorMode == CCM_LINE) {
				g.setColor(0xff,0x96,0);
			}
			else {
				g.setColor(0xff,0xff,0);
			}
			g.fillRect(toScreenX(cursorCol), toScreenY(cursorRow),
					cellWidth2, cellHeight);
			// At lock 0x17 a 3x3-cell outline is drawn starting at the cursor cell.
			if ((cursorMode == CCM_TERRAIN) && (actionLock == 0x17)) {
				g.setColor(0xff, 0xff, 0xff);
				g.drawRect(toScreenX(cursorCol), toScreenY(cursorRow),
						cellWidth2 * 3, cellHeight * 3);
			}
		} else if ((cursorMode == CCM_DOZ_2) && (actionLock == 0)) {
			g.setColor(255, 255, 255);
			int x ,y;
			// outline three cells across the facing direction, with a double line on the facing side
			switch (animFrame) {
			case 1:
				x = toScreenX(cursorCol - 1);
				y = toScreenY(cursorRow);

				g.drawRect(x, y, cellWidth2 * 3, cellHeight);
				g.drawLine(x , y + cellHeight+ 3, x + cellWidth2 * 3, y + cellHeight + 3);
				g.drawLine(x , y + cellHeight+ 3 + 3, x + cellWidth2 * 3, y + cellHeight + 3 + 3);
				break;
			case 3:
				x = toScreenX(cursorCol);
				y = toScreenY(cursorRow - 1);

				g.drawRect(x, y, cellWidth2, cellHeight * 3);
				g.drawLine(x + cellWidth2 + 3, y, x + cellWidth2 + 3, y + cellWidth2 * 3);
				g.drawLine(x + cellWidth2 + 3 + 3 ,y, x + cellWidth2 + 3 + 3, y + cellWidth2 * 3);
				break;
			case 5:
				x = toScreenX(cursorCol - 1);
				y = toScreenY(cursorRow);

				g.drawRect(x, y, cellWidth2 * 3, cellHeight);
				g.drawLine(x , y - cellHeight+ 3, x + cellWidth2 * 3, y - cellHeight + 3);
				g.drawLine(x , y - cellHeight+ 3 + 3, x + cellWidth2 * 3, y - cellHeight + 3 + 3);
				break;
			case 7:
				x = toScreenX(cursorCol);
				y = toScreenY(cursorRow - 1);

				g.drawRect(x, y, cellWidth2, cellHeight * 3);
				g.drawLine(x - cellWidth2 + 3, y, x - cellWidth2 + 3, y + cellWidth2 * 3);
				g.drawLine(x - cellWidth2 + 3 + 3 ,y, x - cellWidth2 + 3 + 3, y + cellWidth2 * 3);
				break;
			default:
				break;
			}
			g.setColor(0xff,0xff,0);
			g.fillRect(toScreenX(cursorCol), toScreenY(cursorRow),
					cellWidth2, cellHeight);

		} else if ((cursorMode == CCM_DOZ_3) && (actionLock == 1)) {
			g.setColor(0xff,0xff,0);
			g.fillRect(toScreenX(cursorCol), toScreenY(cursorRow),
					cellWidth2, cellHeight);
		}
		} catch(Exception e) {
			errorLog.showError("drawcsr");
		}
	}

	/**
	 * Outlines every cell between the cursor and the anchor, inclusive. For example, anchor column
	 * 2, cursor column 5 and cellWidth2 8 give w = 24 + 8 = 32. Nothing is drawn when both are the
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
			w += cellWidth2;
			if (w < cellWidth2) w = cellWidth2;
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
			errorLog.showError("drawcsrrect");
		}
	}

	private void drawTime(Graphics g) {
		try {
			int x, y;
			if (gameMode == CD_NAME) { return; }
			g.setFont(font);

			// A 28-character-wide window, centred. At high speed it sits near the bottom of the
			// screen, otherwise at the top. A title or the CD_ALL mode each add one line and move
			// the window up by that line. For example, with lineHeight 12 and both present, len =
			// 24 + 12 + 12 = 48.
			x = (screenWidth - (charWidth * 28))/2;
			if (gameSpeed == CSPEED_HIGH) {
				y = height - (lineHeight * 5)/2;
				if (defaultTitle != "") {
					y -= lineHeight;
				}
			}
			else {
				y = lineHeight / 2;
			}

			int len = lineHeight * 2;
			if (defaultTitle != "") {
				len += lineHeight;
			}
			if (gameMode == CD_ALL) {
				if (gameSpeed == CSPEED_HIGH) {
					y -= lineHeight;
				}
				len += lineHeight;
			}

			drawWindowFrame(g, x, y, (charWidth * 28), len);

			y += (lineHeight / 2) - 1;

			if (defaultTitle != "") {
				y += lineHeight;
				String nam = "[" + defaultTitle + "]";
				int c = font.stringWidth(nam);
				drawShadowText(g, (screenWidth - c) / 2, y, nam);
			}
			// The date fields are right-aligned at 5-character steps starting 7 characters left of
			// centre.
			x = (screenWidth/2) - (charWidth * 7);
			if ((gameMode == CD_DATE) || (gameMode == CD_ALL)) {
				drawRightAlignedText(g, x, y + lineHeight, "" + year + "\u5e74");
				drawRightAlignedText(g, x + (charWidth * 5), y + lineHeight, "" + month + "\u6708");
				drawRightAlignedText(g, x + (charWidth * 10), y + lineHeight, "" + day + "\u65e5");
				drawRightAlignedText(g, x + (charWidth * 15), y + lineHeight, "" + hour + "\u6642");
				drawRightAlignedText(g, x + (charWidth * 20), y + lineHeight, "" + arrivalTime + "\u5206");
			}
			if ((gameMode == CD_POPULATION) || (gameMode == CD_ALL)) {
				int py;
				if (gameMode == CD_ALL)
					py = y + lineHeight + lineHeight;
				else
					py = y + lineHeight;

				drawShadowText(g, (screenWidth / 2) - (charWidth * 10), py, "\u4eba\u53e3");
				drawRightAlignedText(g, (screenWidth / 2) + (charWidth * 12), py, "" + population + "\u4eba");
			}
		}
		catch(Exception e) {
			errorLog.showError("drawtime");
		}
	}

	/**
	 * Only 10, 11 and 12 have their own colour; every other value draws white.
	 */
	private static void setLineColor(Graphics g, int color) {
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
			// Shrinking by one keeps the bottom edge inside the requested height. Light lines on
			// the top and left and dark lines on the bottom and right give the frame a raised
			// look.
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
			errorLog.showError("drawwaku");
		}
	}

	private static void drawShadowText(Graphics g, int x, int y, String text) {
		g.setColor(0,0,0);
		g.drawString(text, x + 1, y + 1, Graphics.LEFT | Graphics.BOTTOM);
		g.setColor(255, 255, 255);
		g.drawString(text, x, y, Graphics.LEFT | Graphics.BOTTOM);
	}

	/**
	 * The x argument is the right edge of the text. The string's width is subtracted so that
	 * columns of numbers line up on their last digit.
	 */
	private void drawRightAlignedText(Graphics g, int x, int y, String text) {
		int len = font.stringWidth(text);
		x -= len;
		g.setColor(0,0,0);
		g.drawString(text, x + 1, y + 1, Graphics.LEFT | Graphics.BOTTOM);
		g.setColor(255, 255, 255);
		g.drawString(text, x, y, Graphics.LEFT | Graphics.BOTTOM);
	}

	private void drawMessage(Graphics g) {

		int x = 0;
		int y = height / 2;
		drawWindowFrame(g, x, y, screenWidth, lineHeight * 2);

		g.setFont(font);

		x += charWidth + 2;
		y += (lineHeight * 3) / 2 - 2;

		switch (menuIndex) {
		// Codes without a text return here, leaving the frame drawn but empty.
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

	/**
	 * Removes from the front of the queue; index 0 is always the oldest. The shift covers the
	 * whole capacity, so the last slot keeps a copy of its previous value.
	 */
	private void popMessage() {
		if (messageCount < 1) return;
		messageTicks = messageTimers[0];
		menuIndex = messageCodes[0];
		for (int i = 1 ; i < messageCapacity ; i++) {
			messageTimers[i - 1] = messageTimers[i];
			messageCodes[i - 1] = messageCodes[i];
			messageArgs1[i - 1] = messageArgs1[i];
			messageArgs2[i - 1] = messageArgs2[i];
		}
		messageCount--;
	}

	/**
	 * Durations are scaled by saveProgress, so a saveProgress of 0 gives 0 ticks. When no message
	 * is showing, the new one is displayed at once rather than queued. When the queue is full, the
	 * message is dropped.
	 */
	private void pushMessage(int type, int time, int arg1, int arg2) {
		time *= saveProgress;
		if (messageTicks < 1) {
			menuIndex = type;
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
			busyState = 20;
			errorLog.writeInt(1, difficulty);
			errorLog.writeInt(2, mapWidth);
			errorLog.writeInt(3, mapHeight);
			errorLog.writeMap(mapWidth, mapHeight, tiles);
			errorLog.writeInt(4, trainCount);
			// Records follow a fixed sequential layout that loadGame reads in the same order. Each
			// train takes trainSegments * 3 + 6 + itemTotal slots, so 4 segments and 10 items give
			// 28 slots. Each station takes 4 slots.
			int pos = 5;
			for (x = 0; x < trainCount; x++) {
				System.out.println("save : train " + x);
				for (y = 0; y < trainSegments; y++) {
					errorLog.writeInt(pos, cellItems[x][y]);
					errorLog.writeInt(pos + 1, segmentSpeeds[x][y]);
					errorLog.writeInt(pos + 2, trainDirs[x][y]);
					pos += 3;
				}
				errorLog.writeInt(pos, trainSpeed[x]);
				errorLog.writeInt(pos + 1, boardingCount[x]);
				errorLog.writeInt(pos + 2, stationValid[x]);
				errorLog.writeInt(pos + 3, trainOrigin[x]);
				errorLog.writeInt(pos + 4, stateTimer[x]);
				errorLog.writeInt(pos + 5, counters[x]);
				pos += 6;

				for (y = 0; y < itemTotal; y++) {
					// Packs one schedule entry into 16 bits: cellRefs in bits 8-15, the flag in
					// bit 7 and the time in bits 0-6. For example, ref 3, flag 1 and time 20 give
					// 0x300 + 0x80 + 0x14 = 0x394. A time above 127 or a flag above 1 spills into
					// the next field. A ref of -1 is masked to 0xff.
					int data = ((cellRefs[x][y] << 8) & 0xff00)
							+ (scheduleFlags[x][y] << 7) + scheduleTimes[x][y];
					errorLog.writeInt(pos + y, data);
				}
				pos += itemTotal;
			}

			System.out.println("save : train finished " + pos);
			errorLog.writeInt(pos, entryCount);
			pos++;

			for (x = 0; x < entryCount; x++) {
				errorLog.writeInt(pos, entryX[x]);
				errorLog.writeInt(pos + 1, entryY[x]);
				errorLog.writeInt(pos + 2, stationKind[x]);
				CityForm.writeString(pos + 3, stationNames[x]);
				pos += 4;
			}
			System.out.println("save : station finished " + pos);
			errorLog.writeInt(pos, year);
			errorLog.writeInt(pos + 1, month);
			errorLog.writeInt(pos + 2, day);
			errorLog.writeInt(pos + 3, hour);
			errorLog.writeInt(pos + 4, arrivalTime);
			errorLog.writeInt(pos + 5, cursorCol);
			errorLog.writeInt(pos + 6, cursorRow);
			errorLog.writeInt(pos + 7, dragStartX);
			errorLog.writeInt(pos + 8, dragStartY);
			errorLog.writeInt(pos + 9, progressValue);
			errorLog.writeInt(pos + 10, saveProgress);
			errorLog.writeInt(pos + 11, gameMode);

			// The 64-bit totals are split into a low word followed by a high word, and loadGame
			// recombines them in that order.
			errorLog.writeInt(pos + 12, (int)(population & 0x00000000ffffffffL));
			errorLog.writeInt(pos + 13, (int)((population >> 32) & 0x00000000ffffffffL));
			errorLog.writeInt(pos + 14, (int)(lastIncome & 0x00000000ffffffffL));
			errorLog.writeInt(pos + 15, (int)((lastIncome >> 32) & 0x00000000ffffffffL));
			errorLog.writeInt(pos + 16, frameCounter2);
			CityForm.writeString(pos + 17, defaultTitle);
			System.out.println("save : extra finished " + pos);
			pos += 17;

			for (x = 0; x < trainCount; x++) {
				System.out.println("save : train2 " + x);
				for (y = 0 ; y < listLength ; y++) {
					errorLog.writeInt(pos, branchX[x][y]);
					errorLog.writeInt(pos + 1, branchY[x][y]);
					errorLog.writeInt(pos + 2, branchDir[x][y]);
					pos += 3;
				}
			}
			pushMessage(8, 1, 0, 0);
		} catch (Exception e) {
			pushMessage(108, 1, 0, 0);
			errorLog.showError("savesp");
		}
		System.gc();
		// Reset after the catch as well, so a failed save still clears the busy state.
		busyState = 0;
	}

	private void loadGame() {
		int x = 0, y = 0, pos = 0;
		try {
			busyState = 21;
			difficulty = errorLog.readInt(1);
			mapWidth = errorLog.readInt(2);
			mapHeight = errorLog.readInt(3);
			pos = 4;
			errorLog.readMap(mapWidth, mapHeight, tiles);
			// The arrays are not reallocated, so a stored trainCount or entryCount larger than
			// their allocated length throws and ends in the load-error path.
			trainCount = errorLog.readInt(4);
			pos = 5;
			for (x = 0; x < trainCount; x++) {
				System.out.println("load : train " + x);
				for (y = 0; y < trainSegments; y++) {
					cellItems[x][y] = errorLog.readInt(pos);
					segmentSpeeds[x][y] = errorLog.readInt(pos + 1);
					trainDirs[x][y] = errorLog.readInt(pos + 2);
					pos += 3;
				}
				trainSpeed[x] = errorLog.readInt(pos);
				boardingCount[x] = errorLog.readInt(pos + 1);
				stationValid[x] = errorLog.readInt(pos + 2);
				trainOrigin[x] = errorLog.readInt(pos + 3);
				stateTimer[x] = errorLog.readInt(pos + 4);
				counters[x] = errorLog.readInt(pos + 5);
				pos += 6;
				for (y = 0; y < itemTotal; y++) {
					int data = errorLog.readInt(pos + y);
					// Reverses the packing in saveGame; the masks and shifts here must stay in
					// step with it.
					cellRefs[x][y] = (data & 0xff00) >> 8;
					// 0xff is the packed form of -1, so a ref of exactly 255 cannot be stored and
					// reads back as -1.
					if (cellRefs[x][y] == 0xff) cellRefs[x][y] = -1;
					scheduleFlags[x][y] = (data & 0x80) >> 7;
					scheduleTimes[x][y] = (data & 0x7f);
				}
				pos += itemTotal;
			}

			System.out.println("load : train finished");
			entryCount = errorLog.readInt(pos);
			pos++;

			for (x = 0; x < entryCount; x++) {
				entryX[x] = errorLog.readInt(pos);
				entryY[x] = errorLog.readInt(pos + 1);
				stationKind[x] = errorLog.readInt(pos + 2);
				stationNames[x] = errorLog.readString(pos + 3);
				pos += 4;
			}
			System.out.println("load : station finished");

			year = errorLog.readInt(pos);
			month = errorLog.readInt(pos + 1);
			day = errorLog.readInt(pos + 2);
			hour = errorLog.readInt(pos + 3);
			arrivalTime = errorLog.readInt(pos + 4);
			cursorCol = errorLog.readInt(pos + 5);
			cursorRow = errorLog.readInt(pos + 6);
			dragStartX = errorLog.readInt(pos + 7);
			dragStartY = errorLog.readInt(pos + 8);
			progressValue = errorLog.readInt(pos + 9);
			saveProgress = errorLog.readInt(pos + 10);
			gameMode = errorLog.readInt(pos + 11);

			population = errorLog.readInt(pos + 12);
			population = population + ((long) errorLog.readInt(pos + 13) << 32);
			lastIncome = errorLog.readInt(pos + 14);
			lastIncome = lastIncome + ((long) errorLog.readInt(pos + 15) << 32);
			frameCounter2 = errorLog.readInt(pos + 16);
			// The title is read only when this flag is 1; otherwise defaultTitle keeps its current
			// value.
			if (frameCounter2 == 1) {
				defaultTitle = errorLog.readString(pos + 17);
			}
			pos += 17;

			for (x = 0 ; x < trainCount ; x++) {
				for (y = 0; y < listLength ; y++) {
					branchX[x][y] = errorLog.readInt(pos);
					branchY[x][y] = errorLog.readInt(pos + 1);
					branchDir[x][y] = errorLog.readInt(pos + 2);
					pos += 3;
				}
			}
			pushMessage(9, 1, 0, 0);
		} catch (Exception e) {
			pushMessage(109, 1, 0, 0);
			// The failing slot index is appended so the point where reading stopped can be
			// identified.
			errorLog.showError("loadsp" + pos);
		}
		System.gc();
		busyState = 0;
	}
}
