import java.util.Date;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Game canvas for the rail map. tiles is indexed [column][row]. Bits 0..3 of a tile hold its kind
 * and bits 4..7 a station's orientation. Bits 8 and up hold either the station index (kind 4) or
 * the eight rail direction bits. Methods catch every exception, log a tag through errorLog and
 * return their default.
 */
final class CityCanvas extends GameCanvas
{
    public boolean running = true;
    Date clock;
    int startTime;
    int hour;
    int mapWidth;
    int trainCount;
    int arrivalTime;
    int busyState;
    int[] stationValid;
    int[] boardingCount;
    int[] stateTimer;
    int[] trainOrigin;
    int entryCount;
    int[][] trainDirs;
    int[][] cellItems;
    int[][] developTotal;
    int[][] segmentSpeeds;
    int[] trainSpeed;
    int[] stationKind;
    String[] stationNames;
    int[] entryX;
    int[] entryY;
    int trainSegments;
    int mapHeight;
    int actionLock;
    int cellSize;
    int charWidth;
    int lineHeight;
    int viewMode;
    int[][] cellRefs;
    int animFrame;
    Font smallFont;
    Font font;
    int cellWidth;
    int screenWidth;
    int screenHeight;
    int itemTotal;
    int entryIndex;
    int rowIndex;
    int cursorCol;
    int cursorRow;
    int[][] tiles;
    ErrorLog errorLog;
    
    
    /**
     * Tests whether the neighbour one step in direction l (1..8, offsets as in stepDirection) has
     * an open rail end facing this cell. Each mask holds the opposite direction l±4 plus the two
     * beside it; e.g. l = 1 reads (j, k-1) with 0x3800 = directions 4, 5, 6. A map edge or an l
     * outside 1..8 gives false.
     */
    private boolean isRailJoined(int j, int k, int l)
    {
        boolean flag;
        flag = false;
        try{
            switch(l)
            {
            default:
                break;

            case 1: // '\001'
                if(k > 0)
                {
                    int i1 = tiles[j][k - 1];
                    if(CityCanvas.this.isConnectable(j, k - 1) && (i1 & 0x3800) != 0 && CityCanvas.this.isRailEnd(j, k - 1, 0x3800))
                        flag = true;
                }
                break;

            case 2: // '\002'
                if(j > 0 && k > 0)
                {
                    int j1 = tiles[j - 1][k - 1];
                    if(CityCanvas.this.isConnectable(j - 1, k - 1) && (j1 & 0x7000) != 0 && CityCanvas.this.isRailEnd(j - 1, k - 1, 0x7000))
                        flag = true;
                }
                break;

            case 3: // '\003'
                if(j > 0)
                {
                    int k1 = tiles[j - 1][k];
                    if(CityCanvas.this.isConnectable(j - 1, k) && (k1 & 0xe000) != 0 && CityCanvas.this.isRailEnd(j - 1, k, 0xe000))
                        flag = true;
                }
                break;

            case 4: // '\004'
                if(j > 0 && k < mapHeight - 1)
                {
                    int l1 = tiles[j - 1][k + 1];
                    if(CityCanvas.this.isConnectable(j - 1, k + 1) && (l1 & 0xc100) != 0 && CityCanvas.this.isRailEnd(j - 1, k + 1, 0xc100))
                        flag = true;
                }
                break;

            case 5: // '\005'
                if(k < mapHeight - 1)
                {
                    int i2 = tiles[j][k + 1];
                    if(CityCanvas.this.isConnectable(j, k + 1) && (i2 & 0x8300) != 0 && CityCanvas.this.isRailEnd(j, k + 1, 0x8300))
                        flag = true;
                }
                break;

            case 6: // '\006'
                if(j < mapWidth - 1 && k < mapHeight - 1)
                {
                    int j2 = tiles[j + 1][k + 1];
                    if(CityCanvas.this.isConnectable(j + 1, k + 1) && (j2 & 0x700) != 0 && CityCanvas.this.isRailEnd(j + 1, k + 1, 0x700))
                        flag = true;
                }
                break;

            case 7: // '\007'
                if(j < mapWidth - 1)
                {
                    int k2 = tiles[j + 1][k];
                    if(CityCanvas.this.isConnectable(j + 1, k) && (k2 & 0xe00) != 0 && CityCanvas.this.isRailEnd(j + 1, k, 0xe00))
                        flag = true;
                }
                break;

            case 8: // '\b'
                if(j < mapWidth - 1 && k > 0)
                {
                    int l2 = tiles[j + 1][k - 1];
                    if(CityCanvas.this.isConnectable(j + 1, k - 1) && (l2 & 0x1c00) != 0 && CityCanvas.this.isRailEnd(j + 1, k - 1, 0x1c00))
                        flag = true;
                }
                break;
            }
        } catch (Exception exception) {
        	errorLog.showError("checkrailjoin");
        }
        return flag;
    }
    
    /**
     * Looks only at the first direction, in order 1..8, present in both mask l and the tile. That
     * end is open (true) when the neighbour that way is off the map, not connectable, or lacks the
     * opposite bit; e.g. direction 1 needs 0x1000 (direction 5) on (j, k-1). No shared direction,
     * or a matched neighbour, gives false; later directions in the mask are never examined.
     */
    private boolean isRailEnd(int j, int k, int l){
        boolean flag = false;
        
        try{
            int j1 = 0;
            // bits 0x100..0x8000 of a tile are the rail directions 1..8
            int k1 = 128;
            int i1 = 0;
            do{
                if(i1 >= 8)
                    break;
                k1 <<= 1;
                if((k1 & l) != 0 && (k1 & tiles[j][k]) != 0)
                {
                    j1 = 1;
                    switch(i1 + 1)
                    {
                    case 1: // '\001'
                        if(k > 0 && CityCanvas.this.isConnectable(j, k - 1) && (tiles[j][k - 1] & 0x1000) != 0)
                            j1 = 2;
                        break;

                    case 2: // '\002'
                        if(k > 0 && j > 0 && CityCanvas.this.isConnectable(j - 1, k - 1) && (tiles[j - 1][k - 1] & 0x2000) != 0)
                            j1 = 2;
                        break;

                    case 3: // '\003'
                        if(j > 0 && CityCanvas.this.isConnectable(j - 1, k) && (tiles[j - 1][k] & 0x4000) != 0)
                            j1 = 2;
                        break;

                    case 4: // '\004'
                        if(j > 0 && k < mapHeight - 1 && CityCanvas.this.isConnectable(j - 1, k + 1) && (tiles[j - 1][k + 1] & 0x8000) != 0)
                            j1 = 2;
                        break;

                    case 5: // '\005'
                        if(k < mapHeight - 1 && CityCanvas.this.isConnectable(j, k + 1) && (tiles[j][k + 1] & 0x100) != 0)
                            j1 = 2;
                        break;

                    case 6: // '\006'
                        if(j < mapWidth - 1 && k < mapHeight - 1 && CityCanvas.this.isConnectable(j + 1, k + 1) && (tiles[j + 1][k + 1] & 0x200) != 0)
                            j1 = 2;
                        break;

                    case 7: // '\007'
                        if(j < mapWidth - 1 && CityCanvas.this.isConnectable(j + 1, k) && (tiles[j + 1][k] & 0x400) != 0)
                            j1 = 2;
                        break;

                    case 8: // '\b'
                        if(j < mapWidth - 1 && k > 0 && CityCanvas.this.isConnectable(j + 1, k - 1) && (tiles[j + 1][k - 1] & 0x800) != 0)
                            j1 = 2;
                        break;

                    default:
                        break;
                    }
                }
                if(j1 > 0)
                    break;
                i1++;
            } while(true);
            if(j1 == 1)
                flag = true;
            else
            if(j1 == 2)
                flag = false;
        } catch (Exception exception) {
        	errorLog.showError("checkrailend");
        }
        return flag;
    }
    
    /**
     * entryX = -1 marks a free slot for insertStation. entryIndex -1 means no station is selected,
     * which hides the name lines in drawStationMenu.
     */
    private void initStations()
    {
        try{
            for(int i = 0; i < entryCount; i++)
            {
                entryX[i] = -1;
                entryY[i] = -1;
                stationKind[i] = 0;
                stationNames[i] = "station";
            }
    
            entryIndex = -1;
        } catch (Exception exception) {
        	errorLog.showError("initstation");
        }
    }
    
    /**
     * Only the station body (kind 4) counts; platform tiles (kinds 2 and 3) do not.
     */
    private boolean isStationTile(int j, int k)
    {
        boolean flag = false;
        if((tiles[j][k] & 0xf) == 4)
            flag = true;
        return flag;
    }
    
    /**
     * Takes the first slot whose entryX is negative and returns its index, or -1 when all
     * entryCount slots are taken. The count in stationKind is reset; the name is left as it was.
     */
    private int insertStation(int j, int k)
    {
        
        int i = -1;
        
        try {
        	for(int l = 0; l < entryCount; l++)
            {
                if(entryX[l] >= 0)
                    continue;
                entryX[l] = j;
                entryY[l] = k;
                stationKind[l] = 0;
                i = l;
                break;
            }
        } catch (Exception exception) {
        	errorLog.showError("insertstationdim");
        }
        return i;
    }
    
    /**
     * Frees slot j and sets every cellRefs entry pointing at it to -1 across all trainCount rows.
     * stationKind and stationNames keep their values until the slot is reused.
     */
    private void deleteStation(int j)
    {
        
        try {
        	entryX[j] = -1;
            entryY[j] = -1;
            for(int k = 0; k < trainCount; k++)
            {
                for(int l = 0; l < itemTotal; l++)
                    if(cellRefs[k][l] == j)
                        cellRefs[k][l] = -1;
    
            }
        } catch (Exception exception) {
        	errorLog.showError("deletestationdim");
        }
    }
    
    /**
     * Returns the occupied slot at (j, k) among the first trainCount slots, or -1.
     */
    private int findStation(int j, int k){
        int l =-1;
        for(int i = 0; i < trainCount;i++){
            if(entryX[i] >= 0 && entryX[i] == j && entryY[i] == k){
                l = i; 
                break;
            }
        }
        return l;
    }
    
    private void drawStationMenu(Graphics g){
        
        
        try {
        	g.setFont(font);
            // In view mode 2 the panel starts one cell from the left edge; otherwise it ends one
            // character width before the right edge. It is 17 characters wide and starts at half
            // the screen height.
            int i = (viewMode == 2 ? cellWidth : screenWidth - charWidth * 18);
            int k = screenHeight / 2;
            drawWindowFrame(g, i, k, charWidth * 17, lineHeight * 6);
            int l = i + cellWidth;
            int i1 = k + (cellWidth / 2 + lineHeight);
            if(entryIndex >= 0 && entryX[entryIndex] >= 0)
            {
                drawShadowText(g, l + cellWidth, i1, "[" + stationNames[entryIndex] + "\u99C5]");
                drawShadowText(g, l + cellWidth, i1 + lineHeight, "\u5229\u7528\u5BA2" + stationKind[entryIndex] + "");
            }
            int j1 = i1 + (screenHeight + lineHeight * 2);
            drawShadowText(g, l, j1, "1:\u914D\u7F6E\u30FB\u64A4\u53BB");
            drawShadowText(g, l, j1 + lineHeight, "2:\u99C5\u540D\u5909\u66F4");
            drawShadowText(g, l, j1 + lineHeight * 2, "0:\u623B\u308B");
        } catch (Exception exception) {      	
        	errorLog.showError("drawstationmenu");
        }
        
    }
    
    private void putStation()
    {
        boolean flag = true;
        
        // An index off the map throws into the catch and logs "putstation"; tiles already written
        // stay changed.
        try{
            if(actionLock != 0)
                return;
            int k = tiles[cursorCol][cursorRow];
    
            // Kind 4 under the cursor turns the action into removal; bits 8 and up give the slot
            // handed to deleteStation.
            switch(k & 0xf)
            {
            case 4: // '\004'
                deleteStation(k >> 8);
                // Orientations 1 and 5 lie along a row with the platform below (1) or above (5); 3
                // and 7 along a column with the platform right (3) or left (7). Only bit 0 of the
                // platform tile is cleared, and & 0xfffe also drops bits above 15.
                switch(k & 0xf0)
                {
                case 16: // '\020'
                case 80: // 'P'
                    setRandomTile(cursorCol - 1, cursorRow);
                    setRandomTile(cursorCol, cursorRow);
                    setRandomTile(cursorCol + 1, cursorRow);
                    if((k & 0xf0) == 16)
                        tiles[cursorCol][cursorRow + 1] &= 0xfffe;
                    else
                        tiles[cursorCol][cursorRow - 1] &= 0xfffe;
                    break;
    
                case 48: // '0'
                case 112: // 'p'
                    setRandomTile(cursorCol, cursorRow - 1);
                    setRandomTile(cursorCol, cursorRow);
                    setRandomTile(cursorCol, cursorRow + 1);
                    if((k & 0xf0) == 48)
                        tiles[cursorCol + 1][cursorRow] &= 0xfffe;
                    else
                        tiles[cursorCol - 1][cursorRow] &= 0xfffe;
                    break;
                }
                return;
            }
            // Each case checks its footprint for an existing station tile first; only if none is
            // found are the cells cleared through checkClear and the new tiles written. A break
            // leaves only the inner loop, but flag stays false. Any other animFrame places just
            // the centre tile.
            switch(animFrame)
            {
            case 1: // '\001'
                for(int i = cursorCol - 1; i <= cursorCol + 1; i++)
                {
                    for(int j = cursorRow; j <= cursorRow + 1; j++)
                        if(CityCanvas.this.isStationTile(i, j))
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
                            CityCanvas.this.checkClear(i, j);
                        }
    
                    }
    
                    // 17410 = 0x4402 and 17411 = 0x4403 carry bits 0x4000 and 0x400 (directions 7
                    // and 3), a platform running along the row. 17411 sits opposite the centre,
                    // where getStopStationPos expects it.
                    tiles[cursorCol - 1][cursorRow + 1] = tiles[cursorCol + 1][cursorRow + 1] = 17410;
                    tiles[cursorCol][cursorRow + 1] = 17411;
                    tiles[cursorCol - 1][cursorRow] = tiles[cursorCol + 1][cursorRow] = 4;
                }
                break;

            case 3: // '\003'
                for(int i = cursorCol - 1; i <= cursorCol; i++)
                {
                    for(int j = cursorRow - 1; j <= cursorRow + 1; j++){
                        if(CityCanvas.this.isStationTile(i, j))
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
                            CityCanvas.this.checkClear(i, j);
                        }
    
                    }
    
                    // 4354 = 0x1102 and 4355 = 0x1103 carry directions 5 and 1, a platform running
                    // along the column.
                    tiles[cursorCol + 1][cursorRow - 1] = tiles[cursorCol + 1][cursorRow + 1] = 4354;
                    tiles[cursorCol + 1][cursorRow] = 4355;
                    tiles[cursorCol][cursorRow - 1] = tiles[cursorCol][cursorRow + 1] = 4;
                }
                break;

            case 5: // '\005'
                for(int i = cursorCol - 1; i <= cursorCol + 1; i++)
                {
                    for(int j = cursorRow - 1; j <= cursorRow; j++){
                        if(CityCanvas.this.isStationTile(i, j))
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
                            CityCanvas.this.checkClear(i, j);
                        }
    
                    }
    
                    tiles[cursorCol - 1][cursorRow - 1] = tiles[cursorCol + 1][cursorRow - 1] = 17410;
                    tiles[cursorCol][cursorRow - 1] = 17411;
                    tiles[cursorCol - 1][cursorRow] = tiles[cursorCol + 1][cursorRow] = 4;
                }
                break;

            case 7: // '\007'
                for(int i = cursorCol - 1; i <= cursorCol; i++)
                {
                    for(int j = cursorRow - 1; j <= cursorRow + 1; j++){
                        if(CityCanvas.this.isStationTile(i, j))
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
                            CityCanvas.this.checkClear(i, j);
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
                int i1 = insertStation(cursorCol, cursorRow);
                // Centre tile: kind 4, orientation animFrame in bits 4..7, slot index from bit 8;
                // e.g. slot 2 with orientation 1 gives 4 + 16 + 512 = 532.
                tiles[cursorCol][cursorRow] = 4 + (animFrame << 4) + (i1 << 8);
                stationNames[i1] = "STATION" + (i1 + 1);
            } else
            {
                pushMessage(11, 1, 0, 0);
            }
        } catch (Exception exception) {
        	errorLog.showError("putstation");
        }
    }
    
    
    
    /**
     * -1 in cellItems and segmentSpeeds marks a train slot that is off the map; moveTrains skips
     * it.
     */
    private void initTrains()
    {
        try{
            for(int i = 0; i < trainCount; i++)
            {
                for(int j = 0; j < trainSegments; j++)
                {
                    cellItems[i][j] = -1;
                    segmentSpeeds[i][j] = -1;
                }
    
                trainSpeed[i] = 1;
                stationValid[i] = 1;
                trainOrigin[i] = 0;
                stateTimer[i] = 0;
                initTrainDia(i);
            }
        } catch (Exception exception) {
        	errorLog.showError("inittrain");
        }
    }
    
    private boolean setTrain(int j, int k, int l)
    {
        boolean flag = true;
        try{
            // Until placement succeeds, every segment sits on (k, l) with direction 0.
            for(int i1 = 0; i1 < trainSegments; i1++)
            {
                cellItems[j][i1] = k;
                segmentSpeeds[j][i1] = l;
                trainDirs[j][i1] = 0;
            }
    
            int j1 = 128;
            int k1 = tiles[k][l];
            int l1 = 0;
            // i2 becomes the lowest rail direction on the tile; -1 means the tile has no rail bits
            // and message 13 is queued.
            int i2 = -1;
            do
            {
                if(l1 >= 8)
                    break;
                j1 <<= 1;
                if((k1 & j1) != 0)
                {
                    i2 = l1 + 1;
                    break;
                }
                l1++;
            } while(true);
    
            if(i2 >= 0)
            {
                // Index 0 is the head one step along i2, 1 the picked cell, 2 the tail one step
                // the other way; all three must be connectable. These arrays have length 3, so
                // trainSegments must not exceed 3.
                int ai[] = new int[3];
                int ai1[] = new int[3];
                int ai2[] = new int[3];
                int ai3[] = new int[3];
                ai1[0] = k;
                ai[1] = k;
                ai1[1] = l;
                ai2[1] = l;
                ai1[2] = i2;
                ai3[1] = i2;
                CityCanvas.this.stepDirection(ai1);
                ai[0] = ai1[0];
                ai2[0] = ai1[1];
                ai3[0] = ai1[2];
                int j2 = CityCanvas.this.getReversedDir(ai[1], ai2[1], ai3[1]);
                ai1[0] = k;
                ai1[1] = l;
                ai1[2] = j2;
                CityCanvas.this.stepDirection(ai1);
                ai[2] = ai1[0];
                ai2[2] = ai1[1];
                ai3[2] = ai1[2];
                for(int k2 = 0; k2 < 3; k2++){
                    if(!(flag = CityCanvas.this.isConnectable(ai[k2], ai2[k2])))
                        break;
                }
    
                if(flag)
                {
                    for(int l2 = 0; l2 < trainSegments; l2++)
                    {
                        cellItems[j][l2] = ai[l2];
                        segmentSpeeds[j][l2] = ai2[l2];
                        trainDirs[j][l2] = ai3[l2];
                    }
    
                    CityCanvas.this.setTrainNextDir(j);
                    trainDirs[j][2] = CityCanvas.this.computeNextDir(cellItems[j][2], segmentSpeeds[j][2], trainDirs[j][2]);
                    trainDirs[j][2] = CityCanvas.this.getSegmentDir(j, 2);
                    initTrainDia(j);
                } else{
                    pushMessage(12, 1, 0, 0);
                }
            } else{
                pushMessage(13, 1, 0, 0);
            }
        } catch (Exception exception) {
        	errorLog.showError("settrain");
        }

        return flag;
    }
    
    /**
     * Moves ai = {col, row, dir} one cell along dir, as (column, row) offsets: 1 (0,-1), 2
     * (-1,-1), 3 (-1,0), 4 (-1,+1), 5 (0,+1), 6 (+1,+1), 7 (+1,0), 8 (+1,-1). Directions d and d±4
     * are opposite. Any other dir leaves the cell unchanged, and results are not bounded to the
     * map.
     */
    private static void stepDirection(int ai[])
    {
        int j = ai[0];
        int k = ai[1];
        int i = ai[2];
        switch(i)
        {
        case 1: // '\001'
            k--;
            break;

        case 2: // '\002'
            j--;
            k--;
            break;

        case 3: // '\003'
            j--;
            break;

        case 4: // '\004'
            j--;
            k++;
            break;

        case 5: // '\005'
            k++;
            break;

        case 6: // '\006'
            j++;
            k++;
            break;

        case 7: // '\007'
            j++;
            break;

        case 8: // '\b'
            j++;
            k--;
            break;
        }
        ai[0] = j;
        ai[1] = k;
        ai[2] = i;
    }
    
    /**
     * Returns the lowest direction set in bits 0x100..0x8000, or 0 if none; e.g. 0x1100 gives 1.
     */
    private int getDirFromFlag(int j)
    {
        int k = 0;
        try{
            int i1 = 128;
            for(int i = 0; i < 8; i++)
            {
                i1 <<= 1;
                if((j & i1) != 0)
                {
                    k = i + 1;
                    break;
                }
            }
    
        } catch (Exception exception) {
        	errorLog.showError("getdirfromflg");
        }
        return k;
    }
    
    private void moveTrains()
    {
        
        try{
            for(int i = 0; i < trainCount; i++)
            {
                int l = cellItems[i][0];
                int i1 = segmentSpeeds[i][0];
                if(l < 0 || i1 < 0)
                    continue;
                // trainOrigin 0 means running. Any other value holds the train until isTrainReady,
                // after which fares are computed and it runs again.
                if(trainOrigin[i] == 0)
                {
                    // 128 << d turns direction d into its rail bit, e.g. d = 3 gives 0x400. A dead
                    // end ahead turns the train round without moving it.
                    if(CityCanvas.this.isRailEnd(l, i1, 128 << trainDirs[i][0]))
                    {
                        CityCanvas.this.reverseTrain(i);
                        continue;
                    }
                    switch(trainDirs[i][0])
                    {
                    case 1: // '\001'
                        i1--;
                        break;

                    case 2: // '\002'
                        l--;
                        i1--;
                        break;

                    case 3: // '\003'
                        l--;
                        break;

                    case 4: // '\004'
                        l--;
                        i1++;
                        break;

                    case 5: // '\005'
                        i1++;
                        break;

                    case 6: // '\006'
                        l++;
                        i1++;
                        break;

                    case 7: // '\007'
                        l++;
                        break;

                    case 8: // '\b'
                        l++;
                        i1--;
                        break;
                    }
                    // Another train's head or tail is on the next cell: wait in place this tick
                    // rather than reverse. Middle segments are not tested.
                    if(CityCanvas.this.isTrainOccupied(l, i1, i))
                        continue;
                    if(!CityCanvas.this.isConnectable(l, i1))
                    {
                        CityCanvas.this.reverseTrain(i);
                        continue;
                    }
                    // Shift from the tail end, 1 into 2 and then 0 into 1, so no segment is
                    // overwritten before it is copied; the old tail cell is dropped.
                    for(int j = 1; j >= 0; j--)
                    {
                        cellItems[i][j + 1] = cellItems[i][j];
                        segmentSpeeds[i][j + 1] = segmentSpeeds[i][j];
                        trainDirs[i][j + 1] = trainDirs[i][j];
                    }
    
                    cellItems[i][0] = l;
                    segmentSpeeds[i][0] = i1;
                    CityCanvas.this.setTrainNextDir(i);
                    // Passengers alight only when checkTrainAtStation reports a non-negative
                    // result.
                    if(CityCanvas.this.checkTrainAtStation(i) >= 0)
                        CityCanvas.this.alightPassengers(i);
                    continue;
                }
                if(!CityCanvas.this.isTrainReady(i))
                    continue;
                CityCanvas.this.computeFare(i);
                trainOrigin[i] = 0;
                stateTimer[i] = 0;
            }
        } catch (Exception exception) {
        	errorLog.showError("movetrain");
        }
        
    }
    
    /**
     * A train never blocks itself, and a slot with cellItems[i][0] < 0 never blocks.
     */
    private boolean isTrainOccupied(int j, int k, int l)
    {
        boolean flag = false;
        for(int i = 0; i < trainCount; i++)
        {
            if(cellItems[i][0] < 0 || i == l)
                continue;
            if(cellItems[i][0] == j && segmentSpeeds[i][0] == k || cellItems[i][2] == j && segmentSpeeds[i][2] == k)
            {
                flag = true;
                break;
            }
        }
    
        return flag;
    }
    
    private boolean isTrainReady(int j)
    {
        boolean flag = false;
        // Exact equality: if stateTimer steps past arrivalTime (or hour) without equalling it, the
        // train keeps waiting.
        if(trainOrigin[j] == 1 && stateTimer[j] == arrivalTime)
            flag = true;
        else
        if(trainOrigin[j] == 2 && stateTimer[j] == hour && arrivalTime == 0)
            flag = true;
        return flag;
    }
    
    /**
     * The station is looked up beside the middle segment (index 1). The load goes to that slot's
     * stationKind and to developTotal at that cell, then boardingCount is zeroed. With no adjacent
     * station, nothing changes.
     */
    private void alightPassengers(int j)
    {
        try{
            int k = cellItems[j][1];
            int l = segmentSpeeds[j][1];
            
            int i;
    
            if((i = getTrainStopStation(j)) < 0)
                return;
            stationKind[i] += boardingCount[j];
            developTotal[k][l] += boardingCount[j];
            boardingCount[j] = 0;
        } catch (Exception exception) {
        	errorLog.showError("offtrainpass");
        }
        
    }
    
    private int getTrainStopStation(int j){
        return getStopStationPos(cellItems[j][1], segmentSpeeds[j][1]);
    }
    
    private int getStopStationPos(int j, int k){
        int l = -1;
        try{
            int i;
            int i1;
            // 17411 (0x4403) is a row-wise platform tile and 4355 (0x1103) a column-wise one. The
            // station centre is the neighbour whose low byte is 4 + (orientation << 4): 20 (1)
            // above, 84 (5) below, 52 (3) left, 116 (7) right. Its index comes from bits 8..15. If
            // both neighbours match, the second check wins.
            if((i = tiles[j][k]) == 17411)
            {
                if(k > 0 && ((i1 = tiles[j][k - 1]) & 0xff) == 20)
                    l = (i1 & 0xff00) >> 8;
                if(k < mapWidth - 1 && ((i1 = tiles[j][k + 1]) & 0xff) == 84)
                    l = (i1 & 0xff00) >> 8;
            } else
            if(i == 4355)
            {
                if(j > 0 && ((i1 = tiles[j - 1][k]) & 0xff) == 52)
                    l = (i1 & 0xff00) >> 8;
                if(j < mapWidth - 1 && ((i1 = tiles[j + 1][k]) & 0xff) == 116)
                    l = (i1 & 0xff00) >> 8;
            }
        } catch (Exception exception) {
        	errorLog.showError("getstopstationpos");
        }
        
        return l;
    }
}
