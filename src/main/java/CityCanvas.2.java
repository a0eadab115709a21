import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.game.GameCanvas;

final class CityCanvas extends GameCanvas
{
  int screenWidth;
  int screenHeight;
  int offsetX;
  int offsetY;
  Font mainFont;
  Font smallFont;
  int state;
  int subState;
  int selectedIndex;
  int counter;
  int cellWidth2;
  int cellHeight;
  int mapWidth;
  int mapHeight;
  // Tile word: low nibble is the tile kind, bits 8..15 are the joint directions
  int[][] tiles;
  int[][] grassValue;
  int[][] buildingGrid;
  int dragStartX;
  int dragStartY;
  int cursorCol;
  int cursorRow;
  int anchorCol;
  int anchorRow;
  int developLevel;
  int actionType;
  int actionRow;
  int gridCols;
  int[][] cellItems;
  int[][] segmentSpeeds;
  int[] entryX;
  int[] entryY;
  int viewMode;
  CityForm errorLog;

  private void centerView(int n, int n2)
  {
    try
    {
      int n3 = this.cellWidth2 * this.cursorCol;
      int n4 = this.cellHeight * this.cursorRow;
      this.dragStartX = n3 - n;
      this.dragStartY = n4 - n2;
      // Which half of the map the cursor is in picks the edge to check, so only the nearer of
      // top/bottom and of left/right is adjusted.
      this.keepCursorVisible(this.cursorRow < this.mapHeight / 2 ? 1 : 2);
      this.keepCursorVisible(this.cursorCol < this.mapWidth / 2 ? 3 : 4);
      // Snap the view origin up to whole cells
      this.dragStartX = (this.dragStartX + this.cellWidth2 - 1) / this.cellWidth2 * this.cellWidth2;
      this.dragStartY = (this.dragStartY + this.cellHeight - 1) / this.cellHeight * this.cellHeight;
      // Keeps the view inside the map: 30 cells of 16 px on a 240 px screen give a largest origin
      // of 480 - 240 = 240.
      if (this.dragStartX < 0)
        this.dragStartX = 0;
      else if (this.dragStartX + this.screenWidth >= this.cellWidth2 * this.mapWidth)
        this.dragStartX = this.cellWidth2 * this.mapWidth - this.screenWidth;
      if (this.dragStartY < 0)
        this.dragStartY = 0;
      else if (this.dragStartY + this.screenHeight >= this.cellHeight * this.mapHeight)
        this.dragStartY = this.cellHeight * this.mapHeight - this.screenHeight;
    }
    catch (Exception e)
    {
      this.errorLog.showError("setcsrposview");
    }
  }

  private void setCursor(int x, int y)
  {
    this.cursorCol = x;
    this.cursorRow = y;
    // Compares the cursor's map pixel x, not its screen x. With screenWidth 240, cursors left of
    // pixel 192 are placed a fifth in from the left, the rest four fifths in.
    if (this.cursorCol * this.cellWidth2 < this.screenWidth * 4 / 5)
    {
      this.viewMode = 1;
      this.centerView(this.screenWidth / 5, this.screenHeight / 2);
    }
    else
    {
      this.viewMode = 2;
      this.centerView(this.screenWidth * 4 / 5, this.screenHeight / 2);
    }
  }

  private void selectStation()
  {
    // Row-major index into the item tables. A negative column in cellItems means there is nothing
    // to move to.
    int n = this.actionType + this.actionRow * this.gridCols;
    if (this.cellItems[n][1] >= 0)
      this.setCursor(this.cellItems[n][1], this.segmentSpeeds[n][1]);
  }

  // 1 = top edge, 2 = bottom edge, 3 = left edge, 4 = right edge
  private void keepCursorVisible(int n)
  {
    try
    {
      if (n == 1)
      {
        if (this.toScreenY(this.cursorRow - this.developLevel) >= 0)
          return;
        if (this.cursorRow >= this.developLevel)
          this.dragStartY = (this.cursorRow - this.developLevel) * this.cellHeight;
        else
          this.dragStartY = 0;
      }
      else if (n == 2)
      {
        if (this.toScreenY(this.cursorRow + this.developLevel) + this.cellHeight < this.screenHeight)
          return;
        if (this.cursorRow < this.mapHeight - this.developLevel)
          this.dragStartY = this.cursorRow * this.cellHeight - (this.screenHeight - (this.developLevel + 1) * this.cellHeight);
        else
          this.dragStartY = this.cursorRow * this.cellHeight - (this.screenHeight - (this.mapHeight - this.cursorRow) * this.cellHeight);
      }
      else if (n == 3)
      {
        if (this.toScreenX(this.cursorCol - this.developLevel) >= 0)
          return;
        if (this.cursorCol >= this.developLevel)
          this.dragStartX = (this.cursorCol - this.developLevel) * this.cellWidth2;
        else
          this.dragStartX = 0;
      }
      else
      {
        // Any code other than 1 to 4 also returns here without scrolling.
        if ((n != 4) || (this.toScreenX(this.cursorCol + this.developLevel) + this.cellWidth2 < this.screenWidth))
          return;
        if (this.cursorCol >= this.mapWidth - this.developLevel)
        {
          this.dragStartX = this.cursorCol * this.cellWidth2 - (this.screenWidth - (this.mapWidth - this.cursorCol) * this.cellWidth2);
          return;
        }
        this.dragStartX = this.cursorCol * this.cellWidth2 - (this.screenWidth - (this.developLevel + 1) * this.cellWidth2);
      }
    }
    catch (Exception e)
    {
      this.errorLog.showError("coordview");
    }
  }

  // Lays (n == 0) or replaces rail along the straight or diagonal line from the anchor to the cursor
  private void layTrail(int n)
  {
    int n2 = 0;
    try
    {
      int n3;
      int n4;
      int n5;
      // Equal anchor and cursor lay nothing, as does any line that is neither straight nor at 45
      // degrees.
      if (this.cursorCol == this.anchorCol && this.cursorRow == this.anchorRow)
        return;
      if (this.cursorCol == this.anchorCol)
      {
        n3 = 1;
        n2 = Math.abs(this.cursorRow - this.anchorRow);
        n4 = this.cursorCol;
        n5 = this.cursorRow < this.anchorRow ? this.cursorRow : this.anchorRow;
      }
      else if (this.cursorRow == this.anchorRow)
      {
        n3 = 2;
        n2 = Math.abs(this.cursorCol - this.anchorCol);
        n4 = this.cursorCol < this.anchorCol ? this.cursorCol : this.anchorCol;
        n5 = this.cursorRow;
      }
      else if (Math.abs(this.cursorCol - this.anchorCol) == Math.abs(this.cursorRow - this.anchorRow))
      {
        if (this.cursorCol - this.anchorCol == this.cursorRow - this.anchorRow)
        {
          n2 = Math.abs(this.cursorCol - this.anchorCol);
          n4 = this.cursorCol < this.anchorCol ? this.cursorCol : this.anchorCol;
          n5 = this.cursorCol < this.anchorCol ? this.cursorRow : this.anchorRow;
          n3 = 3;
        }
        else
        {
          n2 = Math.abs(this.cursorCol - this.anchorCol);
          n4 = this.cursorCol < this.anchorCol ? this.cursorCol : this.anchorCol;
          n5 = this.cursorCol < this.anchorCol ? this.cursorRow : this.anchorRow;
          n3 = 4;
        }
      }
      else
        return;
      // placeRail's false result is not checked, so a blocked tile is skipped and the rest of the
      // run is still laid. The run covers n2 + 1 tiles, both ends included.
      for (int i = 0; i <= n2; i++)
      {
        if (n == 0)
          this.placeRail(n3, n4, n5, i, n2);
        else
          this.replaceRail(n3, n4, n5, i, n2);
      }
    }
    catch (Exception e)
    {
      this.errorLog.showError("checksetrail");
    }
  }

  private void replaceRail(int n, int n2, int n3, int n4, int n5)
  {
    try
    {
      int n9;
      int n10;
      int n11;
      switch (n)
      {
        case 1:
          n9 = n2;
          n10 = n3 + n4;
          n11 = 4352;
          break;
        case 2:
          n9 = n2 + n4;
          n10 = n3;
          n11 = 17408;
          break;
        case 3:
          n9 = n2 + n4;
          n10 = n3 + n4;
          n11 = 8704;
          break;
        case 4:
          n9 = n2 + n4;
          n10 = n3 - n4;
          n11 = 34816;
          break;
        default:
          return;
      }
      if (!this.isConnectable(n9, n10))
        return;
      int n12 = this.tiles[n9][n10];
      if ((n12 & 0xFF00) != n11)
      {
        this.updateJoints(n9, n10, n11);
      }
      else
      {
        // A tile that is already straight only needs the neighbour just past each end of the run
        // straightened; tiles inside the run are replaced by this same loop.
        if (n4 == 0)
        {
          switch (n)
          {
            case 1:
              this.updateOneJoint(n9, n10 - 1, 4096, 4352);
              break;
            case 2:
              this.updateOneJoint(n9 - 1, n10, 16384, 17408);
              break;
            case 3:
              this.updateOneJoint(n9 - 1, n10 - 1, 8192, 8704);
              break;
            case 4:
              this.updateOneJoint(n9 + 1, n10 - 1, 32768, 34816);
              break;
          }
        }
        else if (n4 == n5)
        {
          switch (n)
          {
            case 1:
              this.updateOneJoint(n9, n10 + 1, 256, 4352);
              break;
            case 2:
              this.updateOneJoint(n9 + 1, n10, 1024, 17408);
              break;
            case 3:
              this.updateOneJoint(n9 + 1, n10 + 1, 512, 8704);
              break;
            case 4:
              this.updateOneJoint(n9 - 1, n10 + 1, 2048, 34816);
              break;
          }
        }
      }
      if ((n12 & 0xF) == 3)
      {
        // The station is looked up before the tile is overwritten below. Its entry tile keeps only
        // its low byte, so every bit from 8 up is dropped.
        int n8 = this.stopStationIndexAt(n9, n10);
        if (n8 >= 0)
        {
          this.tiles[this.entryX[n8]][this.entryY[n8]] &= 255;
          this.deleteStation(n8);
        }
      }
      // 241 has kind 1 and no joint bits, so updateOneJoint skips this tile when the next tile of
      // the run straightens its neighbours.
      this.tiles[n9][n10] = 241;
    }
    catch (Exception e)
    {
      this.errorLog.showError("replaceonerail");
    }
  }

  private void updateJoints(int x, int y, int n)
  {
    try
    {
      int n2;
      // n2 holds the joints this tile loses when it becomes the through line n. Each lost joint
      // names a neighbour whose joint back toward this tile is then straightened.
      if (((n2 = this.tiles[x][y] & 0xFF00 & (n ^ 0xFFFFFFFF)) & 0x100) != 0)
        this.updateOneJoint(x, y - 1, 4096, 4352);
      if ((n2 & 0x200) != 0)
        this.updateOneJoint(x - 1, y - 1, 8192, 8704);
      if ((n2 & 0x400) != 0)
        this.updateOneJoint(x - 1, y, 16384, 17408);
      if ((n2 & 0x800) != 0)
        this.updateOneJoint(x - 1, y + 1, 32768, 34816);
      if ((n2 & 0x1000) != 0)
        this.updateOneJoint(x, y + 1, 256, 4352);
      if ((n2 & 0x2000) != 0)
        this.updateOneJoint(x + 1, y + 1, 512, 8704);
      if ((n2 & 0x4000) != 0)
        this.updateOneJoint(x + 1, y, 1024, 17408);
      if ((n2 & 0x8000) != 0)
        this.updateOneJoint(x + 1, y - 1, 2048, 34816);
    }
    catch (Exception e)
    {
      this.errorLog.showError("setjointline");
    }
  }

  private void updateOneJoint(int col, int row, int mask, int cmask)
  {
    try
    {
      if (col < 0 || col >= this.mapWidth || row < 0 || row >= this.mapHeight)
        return;
      int m = this.tiles[col][row];
      if ((m & 0xF) != 2)
        return;
      int n = m & 0xFF00;
      if (n == cmask)
        return;
      if ((n & mask) == 0)
        return;
      int n2 = n;
      // Straighten the remaining half-joint into a through line
      switch (n & (mask ^ 0xFFFFFFFF))
      {
        case 1024:
        case 16384:
          n2 = 17408;
          break;
        case 256:
        case 4096:
          n2 = 4352;
          break;
        case 512:
        case 8192:
          n2 = 8704;
          break;
        case 2048:
        case 32768:
          n2 = 34816;
          break;
      }
      this.tiles[col][row] = (n2 + (m & 0xFF));
    }
    catch (Exception e)
    {
      this.errorLog.showError("onejointline");
    }
  }

  private boolean placeRail(int n, int n2, int n3, int n4, int n5)
  {
    try
    {
      int x;
      int y;
      int n10;
      int n11;
      switch (n)
      {
        case 1:
          x = n2;
          y = n3 + n4;
          n10 = 1;
          n11 = 5;
          break;
        case 2:
          x = n2 + n4;
          y = n3;
          n10 = 3;
          n11 = 7;
          break;
        case 3:
          x = n2 + n4;
          y = n3 + n4;
          n10 = 2;
          n11 = 6;
          break;
        case 4:
          x = n2 + n4;
          y = n3 - n4;
          n10 = 4;
          n11 = 8;
          break;
        default:
          return true;
      }
      if (this.isStationTile(x, y))
        return false;
      int m;
      // A station tile on a straight vertical line (4355) can only be crossed by a vertical run,
      // and one on a horizontal line (17411) only by a horizontal run.
      if (((m = this.tiles[x][y]) & 0xF) == 3)
      {
        if ((m == 4355) && (n != 1))
          return false;
        if ((m == 17411) && (n != 2))
          return false;
      }
      this.checkClear(x, y);
      // m keeps the old tile, and every later decision reads m, since the tile itself is cleared
      // here.
      this.tiles[x][y] = 0;
      if (n4 == 0)
      {
        if (((m & 0xF) == 2) && (this.canExtendRail(m, x, y, n10)))
          return true;
        // At the first tile the back joint may bend one step toward rail already joined there.
        // Directions are tried in the order listed, the first joined one wins, and that neighbour
        // is turned to point back here. With no match the straight direction stays.
        switch (n)
        {
          case 1:
            if (this.isRailJoined(n2, n3, 2))
            {
              n10 = 2;
              this.changeAnotherJoin(n2, n3, 2);
            }
            else if (this.isRailJoined(n2, n3, 1))
            {
              this.changeAnotherJoin(n2, n3, 1);
            }
            else if (this.isRailJoined(n2, n3, 8))
            {
              n10 = 8;
              this.changeAnotherJoin(n2, n3, 8);
            }
            break;
          case 2:
            if (this.isRailJoined(n2, n3, 2))
            {
              n10 = 2;
              this.changeAnotherJoin(n2, n3, 2);
            }
            else if (this.isRailJoined(n2, n3, 3))
            {
              this.changeAnotherJoin(n2, n3, 3);
            }
            else if (this.isRailJoined(n2, n3, 4))
            {
              n10 = 4;
              this.changeAnotherJoin(n2, n3, 4);
            }
            break;
          case 3:
            if (this.isRailJoined(n2, n3, 3))
            {
              n10 = 3;
              this.changeAnotherJoin(n2, n3, 3);
            }
            else if (this.isRailJoined(n2, n3, 2))
            {
              this.changeAnotherJoin(n2, n3, 2);
            }
            else if (this.isRailJoined(n2, n3, 1))
            {
              n10 = 1;
              this.changeAnotherJoin(n2, n3, 1);
            }
            break;
          case 4:
            if (this.isRailJoined(n2, n3, 3))
            {
              n10 = 3;
              this.changeAnotherJoin(n2, n3, 3);
            }
            else if (this.isRailJoined(n2, n3, 4))
            {
              this.changeAnotherJoin(n2, n3, 4);
            }
            else if (this.isRailJoined(n2, n3, 5))
            {
              n10 = 5;
              this.changeAnotherJoin(n2, n3, 5);
            }
            break;
          default:
            return true;
        }
      }
      else if (n5 == n4)
      {
        if (((m & 0xF) == 2) && (this.canExtendRail(m, x, y, n11)))
          return true;
        // The same bend, for the forward joint of the last tile.
        switch (n)
        {
          case 1:
            if (this.isRailJoined(x, y, 4))
            {
              n11 = 4;
              this.changeAnotherJoin(x, y, 4);
            }
            else if (this.isRailJoined(x, y, 5))
            {
              this.changeAnotherJoin(x, y, 5);
            }
            else if (this.isRailJoined(x, y, 6))
            {
              n11 = 6;
              this.changeAnotherJoin(x, y, 6);
            }
            break;
          case 2:
            if (this.isRailJoined(x, y, 6))
            {
              n11 = 6;
              this.changeAnotherJoin(x, y, 6);
            }
            else if (this.isRailJoined(x, y, 7))
            {
              this.changeAnotherJoin(x, y, 7);
            }
            else if (this.isRailJoined(x, y, 8))
            {
              n11 = 8;
              this.changeAnotherJoin(x, y, 8);
            }
            break;
          case 3:
            if (this.isRailJoined(x, y, 5))
            {
              n11 = 5;
              this.changeAnotherJoin(x, y, 5);
            }
            else if (this.isRailJoined(x, y, 6))
            {
              this.changeAnotherJoin(x, y, 6);
            }
            else if (this.isRailJoined(x, y, 7))
            {
              n11 = 7;
              this.changeAnotherJoin(x, y, 7);
            }
            break;
          case 4:
            if (this.isRailJoined(x, y, 7))
            {
              n11 = 7;
              this.changeAnotherJoin(x, y, 7);
            }
            else if (this.isRailJoined(x, y, 8))
            {
              this.changeAnotherJoin(x, y, 8);
            }
            else if (this.isRailJoined(x, y, 1))
            {
              n11 = 1;
              this.changeAnotherJoin(x, y, 1);
            }
            break;
        }
      }
      // Joint direction k (1..8) is bit 128 << k, with neighbours 1 (x, y-1), 2 (x-1, y-1), 3
      // (x-1, y), 4 (x-1, y+1), 5 (x, y+1), 6 (x+1, y+1), 7 (x+1, y) and 8 (x+1, y-1), so k and
      // k±4 are opposite. A plain vertical run keeps 1 and 5: 256 + 4096 = 4352.
      int n12 = 128 << n10;
      n12 += 128 << n11;
      int n13 = 2;
      // Kind 3 when the tile was a station, or the new rail completes one beside it. Kind 6 when
      // an old kind-5 tile whose bits 4..7 equal 1 is crossed horizontally, or equal 2 vertically.
      if (((m & 0xF) == 3) || (this.checkGhostStation(x, y, n12)))
        n13 = 3;
      if (((m & 0xF) == 5) && ((((m & 0xF0) == 16) && (n12 == 17408)) || (((m & 0xF0) == 32) && (n12 == 4352))))
        n13 = 6;
      this.tiles[x][y] = (n12 | n13);
    }
    catch (Exception e)
    {
      this.errorLog.showError("setonerail");
    }
    return true;
  }

  private boolean canExtendRail(int m, int col, int row, int n)
  {
    // A successful result records the extra direction in bits 4..7 (n << 4), so a tile already
    // extended this way is refused.
    if ((m & 0xF0) != 0)
      return false;
    int n2 = getDirectionBits(n, 1);
    int n3 = getDirectionBits(n, 2);
    int n4 = getDirectionBits(n, 3);
    // The caller has already zeroed this tile; m is written back only for the isRailEnd check, and
    // the tile is zeroed again before the joint tests.
    this.tiles[col][row] = m;
    if (this.isRailEnd(col, row, n4))
    {
      this.tiles[col][row] = 0;
      return false;
    }
    this.tiles[col][row] = 0;
    if ((m & n3) != 0)
      return false;
    if (((m & n2) == 0) || ((m & 0xF0) != 0))
      return false;
    // This is the tile's final word, because placeRail returns right after a true result and skips
    // its own store.
    this.tiles[col][row] = (m | n3 | n << 4);
    return true;
  }

  private boolean checkGhostStation(int col, int row, int n)
  {
    boolean flag = false;
    try
    {
      int y = -1;
      int x = -1;
      if (n == 4352)
      {
        // Only straight runs can complete a station, and the flanking tile must equal one exact
        // word, so a tile with any joint or index bits never matches. When both sides match, the
        // right or lower one, checked second, wins.
        if ((col > 0) && (this.tiles[col - 1][row] == 52))
        {
          x = col - 1;
          y = row;
          flag = true;
        }
        if ((col < this.mapWidth - 1) && (this.tiles[col + 1][row] == 116))
        {
          y = x = col + 1;
          y = row;
          flag = true;
        }
      }
      else if (n == 17408)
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
      int i;
      if ((i = this.insertStation(x, y)) >= 0)
      {
        // The station index goes into bits 8 and up of the flanking tile, which were zero for the
        // exact match above. A negative index leaves the new rail at kind 2.
        this.tiles[x][y] |= i << 8;
      }
      else
        flag = false;
    }
    catch (Exception e)
    {
      this.errorLog.showError("checkghoststation");
    }
    return flag;
  }

  // Adjusts the joint bits of the neighbour in direction n so it points back at (col, row)
  private void changeAnotherJoin(int col, int row, int n)
  {
    try
    {
      switch (n)
      {
        case 1:
          int m1 = this.tiles[col][row - 1];
          // The mask clears the neighbour's joints 4, 5 and 6, the three facing this tile, and
          // sets only 5, so a neighbour that bent toward a nearby cell now points straight back
          // here. Each later case shifts the same pattern one direction on.
          m1 = (m1 & 0xFFFFC7FF) | 0x1000;
          this.tiles[col][row - 1] = m1;
          break;
        case 2:
          int m2 = this.tiles[col - 1][row - 1];
          m2 = (m2 & 0xFFFF8FFF) | 0x2000;
          this.tiles[col - 1][row - 1] = m2;
          break;
        case 3:
          int m3 = this.tiles[col - 1][row];
          m3 = (m3 & 0xFFFF1FFF) | 0x4000;
          this.tiles[col - 1][row] = m3;
          break;
        case 4:
          int m4 = this.tiles[col - 1][row + 1];
          m4 = (m4 & 0xFFFF3EFF) | 0x8000;
          this.tiles[col - 1][row + 1] = m4;
          break;
        case 5:
          int m5 = this.tiles[col][row + 1];
          m5 = (m5 & 0xFFFF7CFF) | 0x100;
          this.tiles[col][row + 1] = m5;
          break;
        case 6:
          int m6 = this.tiles[col + 1][row + 1];
          m6 = (m6 & 0xFFFFF8FF) | 0x200;
          this.tiles[col + 1][row + 1] = m6;
          break;
        case 7:
          int m7 = this.tiles[col + 1][row];
          m7 = (m7 & 0xFFFFF1FF) | 0x400;
          this.tiles[col + 1][row] = m7;
          break;
        case 8:
          int m8 = this.tiles[col + 1][row - 1];
          m8 = (m8 & 0xFFFFE3FF) | 0x800;
          this.tiles[col + 1][row - 1] = m8;
          break;
      }
    }
    catch (Exception e)
    {
      this.errorLog.showError("changeanotherjoin");
    }
  }

  private boolean isConnectable(int col, int row)
  {
    // Only in-map tiles of kinds 2, 3 or 6, the kinds placeRail writes, are replaced.
    if ((col >= 0) && (col < this.mapWidth) && (row >= 0) && (row < this.mapHeight))
    {
      int n;
      if (((n = this.tiles[col][row] & 0xF) == 2) || (n == 3) || (n == 6))
        return true;
      return false;
    }
    return false;
  }
}
