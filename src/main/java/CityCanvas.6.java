import java.util.Date;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.game.GameCanvas;

final class CityCanvas extends GameCanvas {

    int                     screenWidth;

    int                     height;        // 画面の高さ
    int                    busyState;
    Font                   font;
    int                    cellSize;
    int                    charWidth;
    Date                   clock;
    int                    cellWidth2;
    int                    cellHeight;
    int                    level;
    int                    rowIndex;
    int                    mapWidth;
    int                    mapHeight;
    /**
     * Tile word layout as clearGroup reads it: bits 0-3 type, bits 4-5 size (the group spans
     * size+1 tiles per side), bits 6-7 the tile's offset from the group's top-left tile.
     */
    int                  tiles[][];
    int[][]             landValue;
    int[][]             landBonus;
    int[][]             grassValue;
    int[][]             buildingGrid;
    int                    cursorCol;
    int                    cursorRow;
    int                    anchorCol;
    int                    anchorRow;
    int                    animFrame;
    int                    progressValue;
    int                    progressMax;
    long                   lastTick;
    int                    cursorMode;
    int                    actionLock;
    int                    menuMode;
    int                    actionType;
    int                    menuRow;
    int                    selectedRoute;
    int                    gridCols;
    int                    gridRows;
    int                    activeCell;
    int[][]             cellItems;
    int                    itemTotal;
    int                    listLength;
    int[][]             cellRefs;
    int[][]             branchX;
    int[][]             branchY;
    int[][]             branchDir;
    int                    entryCount;
    int                    entryIndex;
    int[]                  entryX;
    int[]                  entryY;
    String[]               stationNames;
    int                    gameMode;
    int                    gameSpeed;
    int                    saveProgress;
    int                    maxRows;
    String message;
    String defaultTitle="";
    int pauseCount;
    int mouseDown;
    int   dirtyFlag;
	CityForm errorLog;




	// 入力ビット: 0x1〜0x200=数字キー0〜9, 0x10000=左 0x20000=上 0x40000=右 0x80000=下
	private void handleInput(int currentKey,int ac){

	try{

	    long c;
	     // Input less than 200 ms after lastTick is ignored; this method never updates lastTick.
	     if ( (c= currentTime() )-lastTick<200)
	     return ;

	     // Last selectable row: 7 on the top menu, 6 in cursorMode 7, otherwise 3 or 4 depending
	     // on actionLock.
	     int last=cursorMode==-1 ? 7 : cursorMode==7 ? 6 : ( actionLock==0 ? 3 : 4 ) ;

	    // cursorMode 5 uses this menu path only while actionLock is 0 or 2..9. Lock 1 and locks of
	    // 10 and above fall through to cursor movement.
	    if (cursorMode==-1 || ( cursorMode==5 && actionLock!=1 && actionLock<10) || cursorMode==7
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
	        if ( ac==1) {

	        // m is the lowest digit pressed among keys 0..last, or -1. With last 3, key 2 (0x4)
	        // gives 2 and key 5 gives -1.
	        int n=1,m=-1;
	        for(int i=0;i<=last;i++) {
	            if ( (currentKey & n)!=0) {
	                m=i;
	                break;
	            }
	            n<<=1;
	        }
	        if ( m>=0) {
	            // On the top menu the digit itself becomes cursorMode.
	            if ( cursorMode==-1) {
	                cursorMode=m;
	                actionLock=0;
	                menuRow=0;
	                actionType=0;
	                if ( cursorMode==3) {
	                entryIndex=0;
	                if  ( entryX[0]>=0)
	                {
	                    actionLock=1;
	                   setCursor(entryX[0],entryY[0]);
	                }
	                }
	                else if ( cursorMode==4) {
	                    selectStation();
	                }
	            }
	            else if ( cursorMode==5) {
	            if ( (currentKey & 1)!=0) {
	                cursorMode=-1;
	                actionLock=0;
	            }
	            else {
	            if ( actionLock==0)
	            {
	                actionLock=m;
	                menuRow=0;
	            }
	            else
	            beginSelect(m);
	            }
	            }
	            else if ( cursorMode==7) {
	                if ( (currentKey & 1)!=0) {
	                    cursorMode=-1;
	                    actionLock=0;
	                    menuRow=6;
	                }
	                    else {
	                    m--;
	                    menuRow=m;
	                }
	            }
	            else {
	                // Digits 1..n pick rows 0..n-1.
	                m--;
	                menuRow=m;
	            }
	        }
	        }
	    }

	    if ( cursorMode==7 ) {
	        // Here the row sets actionLock. Row 2 cycles gameMode 0..3, row 3 moves progressValue
	        // within 0..progressMax, and row 4 moves saveProgress within 0..maxRows, using left
	        // and right.
	        actionLock=menuRow+1;
	                if ( actionLock==3) {
	                    if ( (currentKey & 0x10000)!=0) {
	                        gameMode--;
	                        if ( gameMode<0)
	                            gameMode=3;
	                    }
	                    else if ( (currentKey & 0x40000)!=0) {
	                        gameMode++;
	                        if ( gameMode>3)
	                            gameMode=0;
	                    }
	                }
	                else if ( actionLock==4) {
	                    if ( (currentKey & 0x10000)!=0) {
	                        if ( progressValue>0)
	                            progressValue--;
	                    }
	                    else if ( (currentKey & 0x40000)!=0) {
	                        if ( progressValue<progressMax)
	                            progressValue++;
	                    }
	                }
	                else if ( actionLock==5) {
	                    if ( (currentKey & 0x10000)!=0) {
	                        if ( saveProgress>0)
	                            saveProgress--;
	                    }
	                    else if ( (currentKey & 0x40000)!=0) {
	                        if ( saveProgress<maxRows)
	                            saveProgress++;
	                    }
	                }

	        if ( (currentKey & 1)!=0) {
	            cursorMode=-1;
	            return ;
	        }
	    }


	    return ;
	    }
	    else if (  cursorMode ==3  && actionLock==1 && ac==1
	    )
	    {
	        int old=entryIndex;
	        int i=entryIndex;

	            // 0x30000 is left or up and steps back; 0xc0000 is right or down and steps
	            // forward. Empty slots are skipped with wraparound. If no other slot is filled, i
	            // ends at old and the cursor stays.
	            if ( (currentKey & 0x30000)!=0) {
	                do {
	                    i--;
	                    if ( i<0)
	                    i=entryCount-1;
	                    if ( entryX[i]<0)
	                    continue;
	                    entryIndex=i;break;
	                } while(i!=old);

	            }
	            else  if ( (currentKey & 0xc0000)!=0) {
	                do {
	                i++;
	                if ( i>=entryCount)
	                i=0;
	                if ( entryX[i]<0)
	                continue;
	                entryIndex=i;break;
	                } while(i!=old);

	            }
	            else   if ( (currentKey & 2)!=0) {
	                    actionLock=0;
	            }else   if ( (currentKey & 4)!=0) {
	                // Only the message line depends on entryIndex >= 0; the other three lines
	                // always run.
	                if ( entryIndex>=0)
	                message=stationNames[entryIndex];
                    actionLock=2;
	                pauseCount=1;
	                mouseDown=entryIndex;
	            }
	            else if ( (currentKey & 1)!=0) {
	                    actionLock=0;
	                    cursorMode=0;
	            }


	            if ( i!=old)
	        {
	            entryIndex=i;cursorCol=entryX[i];cursorRow=entryY[i];
	           	setCursor(entryX[i],entryY[i]);
	        }
	        return;
	    }
	    else if (  cursorMode ==4 && ( actionLock==0 || actionLock>=3 ) )
	    {

	            // max and maxRow are the column and row counts of the grid being navigated;
	            // actionLock picks them below.
	            int old=actionType;
	            int old2=menuRow;
	            int max=3;
	            int maxRow=itemTotal+1;
	            if ( actionLock==0) {
	                max=gridCols;
	                maxRow=gridRows;
	                if ( (currentKey & 1)!=0) {
	                    cursorMode=0;
	                    return ;
	                }
	            }
	          else  if ( actionLock==4) {
	                if ( menuMode==1) {
	                if ( (currentKey & 1)!=0) {
	                   menuMode=0;
	                   return ;
	                }
	                else if ( (currentKey & 0x20000)!=0 || (currentKey & 0x80000)!=0) {
	                	traceBranch(activeCell,menuRow);
	                }
	                if(branchX[activeCell][menuRow]>=0)
	                setCursor(branchX[activeCell][menuRow],branchY[activeCell][menuRow]);
	                return ;
	                }
	                if ( (currentKey & 1)!=0) {
	                    actionLock=0;
	                    return ;
	                }
	                max=2;
	                maxRow=listLength;
	            } else   if ( actionLock==3) {
	                if ( menuMode==0 ) {
	                	
	                if ( (currentKey & 1)!=0) {
	                    actionLock=0;
	                    return ;
	                }
	                } else if  ( menuMode==1) {
	                if ( (currentKey & 1)!=0) {
	                   menuMode=0;
	                   return ;
	                }
	                else if ( (currentKey & 0x20000)!=0) {
	                    // Routes cycle 999, 0, 1, ... entryCount-1, then 999 again, where 999
	                    // means none. After the step, empty slots are skipped in the direction of
	                    // travel, falling back to 999. Going up, the skip runs only for indexes
	                    // above 0.
	                    if ( selectedRoute <= 0 ) {
	                        selectedRoute=999;
	                    }
	                    else {
	                        if ( selectedRoute==999 )
	                        selectedRoute=entryCount-1;
	                        else if ( selectedRoute<entryCount  )
	                        selectedRoute--;
	                    }

	                    boolean f = false;

	                    if ( selectedRoute<entryCount && selectedRoute>0)
	                    {
	                        for( int i=selectedRoute;i>=0;i--)
	                            if ( entryX[i]>=0)

	                            {
	                                f=true;
	                                selectedRoute=i;break;
	                            }
	                        if ( f==false)
	                        selectedRoute=999;
	                    }
	                }
	                else if ( (currentKey & 0x80000)!=0) {
	                    if (selectedRoute==999)
	                        selectedRoute=0;
	                    else if ( selectedRoute>=entryCount-1 )
	                        selectedRoute=999;
	                    else
	                        selectedRoute++;

                        boolean f = false;

	                    if ( selectedRoute<entryCount  && selectedRoute>=0)
	                    {
	                        for( int i=selectedRoute;i<entryCount;i++)
	                            if ( entryX[i]>=0)

	                            {
	                                f=true;
	                                selectedRoute=i;break;
	                            }
	                        if ( f==false)
	                        selectedRoute=999;
	                    }

	                }
	                    if ( selectedRoute<entryCount && selectedRoute>=0 && entryX[selectedRoute]>=0)
	                    setCursor(entryX[selectedRoute],entryY[selectedRoute]);
	                return ;
	                } else if  ( menuMode==3) {
	                    // selectedRoute runs 0..29 here. Up and down cycle 0..6, left and right
	                    // walk 6..29, and up from above 6 lands on 5. At 12, up gives 5; at 6,
	                    // left gives 29.
	                    if ( (currentKey & 0x20000)!=0) {//上に変更
	                        if ( selectedRoute<=0)
	                            selectedRoute=6;
	                        else if ( selectedRoute<=6)
	                            selectedRoute--;
	                        else
	                            selectedRoute=5;

	                    }
	                    else if ( (currentKey & 0x80000)!=0) {
	                        if ( selectedRoute>=6)
	                            selectedRoute=0;
	                        else
	                            selectedRoute++;
	                    }
	                    else if ( (currentKey & 0x10000)!=0) {
	                        if ( selectedRoute==6)
	                            selectedRoute=29;
	                        else if ( selectedRoute>6 && selectedRoute<=29)
	                            selectedRoute--;
	                    } else if ( (currentKey & 0x40000)!=0) {
	                        if ( selectedRoute>=29)
	                            selectedRoute=6;
	                        else if ( selectedRoute>=6 && selectedRoute<29)
	                            selectedRoute++;
	                    }
	                return ;
	                }
	                max=3;
	                maxRow=itemTotal+1;
	            }



	            // Arrows wrap menuRow over 0..maxRow-1 and actionType over 0..max-1.
	            if ( (currentKey & 0x20000)!=0) {
	                menuRow--;if ( menuRow< 0) menuRow=maxRow-1;
	            }
	            else if ( (currentKey & 0x80000)!=0) {
	                menuRow++;if ( menuRow>maxRow-1) menuRow=0;
	            }
	            else if( (currentKey & 0x10000)!=0) {
	                actionType--;if ( actionType<0) actionType=max-1;
	            }
	            else if ( (currentKey & 0x40000)!=0) {
	                actionType++;if ( actionType>max-1) actionType=0;
	            }
	        	else 	if ( (ac==1)) {

	            if ( actionLock==0) {
	                if ( (currentKey & 2)!=0)
	                    placeTrain();
	                else  if ( cellItems[actionType+ menuRow * gridCols][0]>=0 ) {
	                    if ( (currentKey & 4)!=0)
	                    reverseTrain(actionType+ menuRow * gridCols);
	                    else if ( (currentKey & 8)!=0) {
	                        activeCell=actionType+ menuRow * gridCols;
	                        menuRow=0;actionType=0;selectedRoute=-1;actionLock=3;
	                    } else if ( (currentKey & 0x10)!=0) {
	                        activeCell=actionType+ menuRow * gridCols;
	                        menuRow=0;actionType=0;selectedRoute=-1;
	                        actionLock=4;
	                    }
	                }

	            }
	            else if ( actionLock==3) {

	                if ( (currentKey & 0x20)!=0)
	                    traceRoute(activeCell);
	                else  if ( (currentKey & 0x40)!=0)
	                    removeSpaces(activeCell);
	            } else if ( actionLock==4) {
	                // Key 9 empties the branch slot by writing -1 into all three branch arrays.
	                if ( (currentKey & 0x200)!=0)
	                branchX[activeCell][menuRow]=branchY[activeCell][menuRow]=branchDir[activeCell][menuRow]=-1;
	            }
	        }
	        if(actionLock==0)
	        this.selectStation();
	        else if (  actionLock==3) {
	            // Moving onto column 0 of a row r above 0 jumps the cursor to entry
	            // cellRefs[activeCell][r-1] when that is 0 or more.
	            if( ( old!=actionType || old2!=menuRow) && actionType==0 && menuRow>0)
	            {
	                int a=cellRefs[activeCell][menuRow-1];
	                if ( a>=0)
	                    setCursor(entryX[a],entryY[a]);
	            }
	        }

	        return ;

	    }else{


	    // 方向キーは1マス、数字キーはprogressValueマス(1,3,7,9は斜め)
	    if ( (currentKey & 0x20000)!=0) moveCursor( 1,1);
	    else if ( (currentKey & 0x80000)!=0) moveCursor( 2,1);
	    else if ( (currentKey & 0x10000)!=0) moveCursor( 3,1);
	    else if ( (currentKey & 0x40000)!=0) moveCursor( 4,1);
	    else if ( (currentKey & 4)!=0) moveCursor( 1,progressValue);
	    else if ( (currentKey & 0x100)!=0) moveCursor( 2,progressValue);
	    else if ( (currentKey & 0x10)!=0) moveCursor( 3,progressValue);
	    else if ( (currentKey & 0x40)!=0) moveCursor( 4,progressValue);
	    else if ( (currentKey & 2)!=0) { moveCursor( 1,progressValue); moveCursor( 3,progressValue); }
	    else if ( (currentKey & 8)!=0) { moveCursor( 1,progressValue); moveCursor( 4,progressValue); }
	    else if ( (currentKey & 0x80)!=0) { moveCursor( 2,progressValue); moveCursor( 3,progressValue); }
	    else if ( (currentKey & 0x200)!=0) { moveCursor( 2,progressValue); moveCursor( 4,progressValue); }

	    // Mode 3 keeps the cursor off the outer ring: columns 1..mapWidth-2, rows 1..mapHeight-2.
	    if ( cursorMode==3 ) {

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
	        if ( ac==1) {
	            // Key 5 steps animFrame through 1, 3, 5, 7 and back to 1.
	            animFrame+=2;
	            if( animFrame>7)
	            animFrame=1;
	        }
	    }
	    }


	    if ( (currentKey & 1)!=0 && ac==1) {

	            actionLock=0;
	            cursorMode=0;


	        return ;
	    }
	    }
	    }catch(Exception e)

		{errorLog.showError("csrinput");}

	}

	/**
	 * Type 1 up, 2 down, 3 left, 4 right by offset tiles, clamped to the map.
	 */
	private void moveCursor(int type,int offset) {

	 try{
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
	    // gameSpeed flips only when the cursor enters the outer thirds of the screen. With height
	    // 240 it becomes 2 above y 80 and returns to 1 below y 160.
	    if ( gameSpeed==1) {
	        if ( toScreenY(cursorRow) < height/3) gameSpeed=2;
	    }else
	    if ( gameSpeed==2) {
	        if ( toScreenY(cursorRow) > 2*height/3) gameSpeed=1;
	    }

	    }catch(Exception e){
	    	errorLog.showError("csrmove");}
	}
    /**
     * Only n from 1 to 4 starts a selection. Adding 20 turns lock 2 into 22 and lock 3 into 23,
     * and the anchor is the current cursor.
     */
    private void beginSelect(int n) {
        if ( n<1 || n>4) return ;
        actionLock+=20;menuMode=n;
        anchorCol=cursorCol;anchorRow=cursorRow;
    }
    /**
     * Lock 23 stays at 23 after a placement, so later presses place again. Other locks drop by 10,
     * so 32 returns to 22, ready for a new anchor.
     */
    private void finishAction() {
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
        // The anchor and the cursor form an inclusive rectangle, whichever is further up or left.
        if ( cursorCol<=anchorCol) {sx=cursorCol;ex=anchorCol;}else{sx=anchorCol;ex=cursorCol;}
        if ( cursorRow<=anchorRow) {sy=cursorRow;ey=anchorRow;}else{sy=anchorRow;ey=cursorRow;}
        // Fill value is ((menuMode+9)<<4)+1; menuMode 1 gives 161 (0xA1). Low nibble 1 is outside
        // 7..11, so checkClear never takes these tiles apart.
        int v=(menuMode+9);
        v=(v<<4)+1;
        for( int y=sy;y<=ey;y++)
        for( int x=sx;x<=ex;x++)
        {
            // Roads, station and connectable tiles are kept. Any group under the other tiles is
            // cleared first so no partial group remains.
            if ( isRoad(x,y) || isStationTile(x,y) || isConnectable(x,y)) continue;
        	checkClear(x,y);
            tiles[x][y]=v;

        }
    	 }catch(Exception e)
		    	 { errorLog.showError("kukakuseiri"); }
    }
    private void placeTripleBlock() {
    	 try{
        // The cursor is the top-left corner of a 3x3 block that must fit inside the map.
        if ( cursorCol>mapWidth-3 || cursorRow>mapHeight-3) return ;
        // Placement is all or nothing: one blocked tile aborts before any tile changes.
        boolean f=false;
        for( int i=cursorRow;i<cursorRow+3;i++)
        {
            for( int j=cursorCol;j<cursorCol+3;j++)
            if ( isRoad(j,i) || isStationTile(j,i) || isConnectable(j,i)){f=true;break;}
            if ( f==true ) break;
        }
        if ( f==true) return ;
        for( int i=cursorRow;i<cursorRow+3;i++)
        {
            for( int j=cursorCol;j<cursorCol+3;j++)
        	checkClear(j,i);
        }

        int sx=cursorCol,sy=cursorRow;
        // Each tile gets 42 (type 10, size 2) plus its offset max(row, col) in bits 6-7 plus
        // menuMode-1 from bit 8. For example, with menuMode 1 the tile at row 1, column 2 gets
        // 42+128 = 170.
        int v=(menuMode-1)<<8;
        int n,i,j;
        for(  i=0;i<3;i++)
        {
            for(  j=0;j<3;j++) {
                n= j>i?j:i;
                tiles[sx+j][sy+i] = 42+(n<<6)+v;
            }
        }
    	 }catch(Exception e)
		    	 { errorLog.showError("putpublic"); }

    }

    private void checkClear(int x,int y)
    {
    	  try{
        int t=tiles[x][y];
        int tp=t & 0x0f;
        // Only tile types 7 to 11 form multi-tile groups that need clearing.
        if ( tp < 7 || tp > 11) return ;
        clearGroup(x,y);
    	  }catch(Exception e)
			    { errorLog.showError("checkclear789plus"); }

    }

    /**
     * Walks back up to s tiles up and left to the group's origin, the first tile of the same type
     * and size with offset 0, then fills the (size+1)-square from there with 0xf1. Coordinates
     * below 0 are skipped.
     */
    private void clearGroup(int x,int y)
    {
    	  try{

        int t=tiles[x][y];
        int size=(t & 0x30)>>4;
        int type=t&0x0f;
        int s=(t & 0xc0)>>6 ;
        boolean f=false;
        for( int i=y;i>=y-s;i--)
        {
            for( int j=x;j>=x-s;j--) {


                if ( j<0 || i<0) continue;
                t=tiles[j][i];
                if ( (t&0x0F)!=type || (t & 0x30)>>4 !=size || (t & 0xc0) !=0) continue;

                for(int m=i;m<=i+size;m++)
                {
                    for(int n=j;n<=j+size;n++) {
                        tiles[n][m]=0xf1;
                    }
                }
                f=true;
                break;
            }
            if ( f==true) break;
        }
    	  }catch(Exception e)
		    	 { errorLog.showError("clear789");}
    }


    /**
     * In cursorMode 5, actionLock 0 picks a submenu, 1 and 10 alternate anchoring and finishing,
     * and 22, 23 and 32 are selection states.
     */
    private void executeOption(int n)
    {
    	 try{
    	if (cursorMode==5) { //特殊

    	    if ( actionLock==0 && menuRow==3) {
    	        cursorMode=-1;
    	        menuRow=0;
    	        return ;
    	    }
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
    	        case 1:
    	            actionLock=10;
                    anchorCol=cursorCol;anchorRow=cursorRow;
    	            break;
    	        case 10:
    	         finishAction2();
    	        actionLock=1;
    	            break;
    	        case 32:
    	        case 23:
    	            finishAction();
    	            break;
    	        case 22:
    	            anchorCol=cursorCol;anchorRow=cursorRow;actionLock+=10;
    	            break;
    	        default:
        	        beginSelect(n);
    	    }
    	}
    	else if  ( cursorMode==6 )
    	{
    	    if ( actionLock==0) {
    	        anchorCol=cursorCol;anchorRow=cursorRow;
    	    } else  {
                arrangeArea2();
    	    }
    	    // cursorMode 6 alternates: the first press anchors, the second applies arrangeArea2,
    	    // and actionLock flips between 0 and 1.
    	    actionLock=1-actionLock;return;
    	}
        else {
            actionLock=n;
            switch  (n )
            {
                case 1:
                    saveGame();actionLock=0;break;
                case 2:
                    loadGame();actionLock=0;break;
                case 6:
                    // mouseDown -1 attaches no entry to the message.
                    pauseCount=1;message=this.defaultTitle;mouseDown=-1;
                    break;
                case 7:
                    cursorMode=-1;actionLock=0;
                    break;
            }


        }
    	  }catch(Exception e)
			    { errorLog.showError("execoption");}
    }
    public final void toggleMenu(int currentKey) {

	    // Key code 11 toggles between the top menu and cursorMode 0. Entering the top menu resets
	    // the menu fields.
	    if ( currentKey==11) {

	        if ( cursorMode==-1) {
	                cursorMode=0;
	                return;
	        }
	        else  {
	            cursorMode=-1;
	            menuRow=0;
	            actionType=0;
	            animFrame=1;
	            menuMode=0;
	            actionLock=0;

	        }
	    }

	}

	// キーコードを入力ビットに変換
	private int keyToMask(int keyCode) {

	 // Digit codes are matched before getGameAction, since MIDP devices may map 2, 4, 6 and 8 to
	 // directions.
	 int game = getGameAction(keyCode);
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
	 * Clears the released key's bit from dirtyFlag; keys without a bit change nothing.
	 */
	protected final synchronized void keyReleased(int ccurrentKey) {
    int mask;
			 if ( (mask = keyToMask(ccurrentKey))!=0)
				 dirtyFlag&=~mask;


	}

}
