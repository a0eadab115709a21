/*
 * Keeps a name-entry form and the game's saved data in two record stores. The form edits either
 * the player's name or a station name picked by the canvas in parent, writes the result into
 * parent's fields, and hands the display back. The "rmap" store holds the map, one record per row
 * of 16-bit cells. The "recs" store holds numbered fields, either as 4-byte little-endian ints or
 * as raw string bytes. Both stores are created and padded during construction, and each read or
 * write opens its store itself and closes it when done.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

final class CityForm extends Form
  implements CommandListener
{
  
  /**
   * Set to -1 while the constructor opens the stores and to 0 afterwards; readInt and readMap
   * return without reading while it is negative.
   */
  int state;
  
  /**
   * Canvas whose name fields this form fills; the MIDlet assigns it after construction, so it must
   * be set before any command arrives.
   */
  CityCanvas parent;
  
  MIDlet midlet;
  Command cancelCommand;
  Command okCommand;
  
	public CityForm(MIDlet owner)
  {
    super("cities");
    midlet = owner;
    state = -1;
    initUi();
    openStores();
    state = 0;
    
  }
  public final void showError(String err)
  {	// show text till ok pressed.
  	Alert a;
    // With an Alert.FOREVER timeout the alert stays until the user dismisses it, and setCurrent
    // with a lone Alert then returns to whatever was showing before.
    a = new Alert("ERR", "from:" + err, null, AlertType.INFO);
    a.setTimeout(Alert.FOREVER);
    Display.getDisplay(midlet).setCurrent(a);
    System.out.println("errcall: from-" + err);
    
  }
   private void initUi()  {

   // Input is limited to 20 characters and starts out as "name" until setName replaces it.
   nameField = new TextField("名前入力：","name" ,20, TextField.ANY);
    append(nameField);
    okCommand = new Command("決定", Command.OK,1);
    addCommand(okCommand);
    cancelCommand = new Command("中止", Command.EXIT,-1);
    addCommand(cancelCommand);
    
    setCommandListener(this);
    
  }

   TextField nameField;
   
  public final void setName(String name)
  { 
    System.gc();
    // The game loop calls this before showing the form, so the field opens with the canvas's
    // current name text.
    nameField.setString(name);
  }
  /**
   * Both OK and cancel resume the canvas: pauseState 0 lets the loop call runFrame again. Any
   * other command leaves this form showing.
   */
  public final void commandAction(Command c, Displayable d)
  {
    // Cancel keeps the old name, but while a station is being renamed it still sets actionLock
    // just as OK does.
    if (c == cancelCommand)
    {
      if (parent.renamingStation >= 0)
         parent.actionLock = 1;
    }
    else if (c == okCommand)
    {
      //input name and associat with current station.
      if (parent.renamingStation < 0)
      {  //keep player's name.
        // A negative renamingStation means the player's own name is being edited rather than a
        // station's.
        parent.playerName = nameField.getString();
        if (parent.playerName == null)
          parent.playerNameSet = 0;
        else
          parent.playerNameSet = 1;
      }
      else
      { parent.actionLock = 1;
      
      	// renamingStation serves as the index into stationNames, so it must lie inside that array.
      	parent.stationNames[parent.renamingStation] = nameField.getString();
      }
          
    }
    else
      return;
    parent.pauseState = 0;
    Display.getDisplay(midlet).setCurrent(parent);
  }

  private void openStores()         
  {
    int record = -1;

    try
    {
      RecordStore rs = RecordStore.openRecordStore("rmap", true);

      // Seeding happens only when a store is empty. rmap gets 60 zeroed 150-byte records, room for
      // 60 rows of up to 75 two-byte cells, matching the record y+1 per row used by readMap and
      // writeMap.
      if ( rs.getNumRecords( ) == 0)
      {
        for (record = 1; record <= 60; record++)
          rs.addRecord( new byte[150], 0,150);
      }
      rs.closeRecordStore();
       rs = RecordStore.openRecordStore("recs", true);
            if ( rs.getNumRecords( ) == 0)
      {
        // recs gets 1393 records. A new store numbers its first records from 1 upward, so the IDs
        // run 1 to 1393, and most are 4 bytes long to hold one int.
        int recordCount = 1393;
        int length = 4;
       
        for (record = 1; record <= recordCount; record++)
        {
         /**
          * Record 643, and every fourth record from 509 to 625 (509, 513, ..., 625), gets 30
          * bytes. Records 506 to 508 fail the test because Java's % keeps the sign: (506 - 509) %
          * 4 is -3.
          */
         if (record == 643 || (record >= 506 && record <= 625 && ( (record - 509) % 4 == 0) ))
         {
            length = 30;
         }
         else
         {
            length = 4;
         }
          rs.addRecord( new byte[length],0, length);
        }
        System.out.println("rsInit-complete:");
        
      }
       rs.closeRecordStore();
    }
    catch (Exception e)
    {
      // record shows how far seeding got; it stays -1 if the failure came before any record was
      // added.
      showError("rsInit" + record);
    }
    
  }
  
  public final String readString(final int num)
  {    
    String rStr = null;

    try
    {
      RecordStore rs = RecordStore.openRecordStore("recs", true);
      
      byte[] sByte = rs.getRecord(num);
      
      // Decoding uses the platform's default charset; a 30-byte record never written since seeding
      // yields 30 NUL characters.
      rStr = new String(sByte);

      rs.closeRecordStore( );
    }
    catch (Exception e)
    {
      System.out.println("rsReadString-err:" + num);
      showError("rsReadString-err:" + num );
    }
    
    // Returns null when the record could not be read.
    return rStr;
  }
  public final int  readInt(final int num)
  {    
    int rInt = 0;
    
    if (state < 0) return 0;
    try
    {
      RecordStore rs = RecordStore.openRecordStore("recs", true);
      
      byte[] sByte = rs.getRecord(num);
      
      rs.closeRecordStore( );
    
      // Bytes are read low first, so {0x2C, 0x01, 0, 0} gives 300 and four 0xFF bytes give -1. A
      // failed read returns 0.
      if (sByte[0] == -1 && sByte[1]== -1 && sByte[2]== -1 && sByte[3]== -1)
        rInt = -1;
      else
        rInt = (sByte[0] & 0xff) + ((sByte[1] & 0xff) << 8) + ((sByte[2] & 0xff) << 16) + ((sByte[3] & 0xff) << 24);
     
    }
    catch (Exception e)
    {
      System.out.println("rsReadInt2-err:" + num);
      showError("rsReadInt2-err:" + num);
    }
    
    return rInt;
  }

    public final void readMap( int mw, int mh,
                       int[][] world)
   {
    int rInt = 0;
    int entry = 0;
    int x, y;
    
    
  // Record y+1 holds row y. Cell (x, y) comes from bytes 2x and 2x+1, low byte first, and is read
  // back as 0 to 65535; world is indexed [x][y].
  if (state < 0) return;
   try
    {
      
      RecordStore rs = RecordStore.openRecordStore("rmap", true );
      for(y=0;y< mh;y++)
      {
       
       byte[] sByte = rs.getRecord(y+1);
       entry = 0;
       for(x=0;x<mw;x++)
       {
        
        
          rInt= (sByte[entry] & 0xff) + ((sByte[entry + 1] & 0xff) << 8);
          world[x][y] = rInt;
          entry += 2;
         }
       }
       rs.closeRecordStore( );
       System.out.println("readmap-exit"); 
      }
      catch (Exception e)
      {
        showError("readmap");
      }
   }

  public static void writeString(int num, String s)
  {
     try
    {
      RecordStore  rs = RecordStore.openRecordStore("recs", true);
       // The record is replaced with exactly these default-charset bytes, so its length follows
       // the string. Store errors are caught without any report.
       byte[] sByte = s.getBytes(); 
      rs.setRecord(num,sByte,0,sByte.length);
      rs.closeRecordStore();
    }
    catch (RecordStoreException rse)
    {
      
    }

}
  public final void writeInt(int num, int n)
  {
    int step = 0;
    byte[] dBuf = new byte[4];
    // Bytes are stored low first to match readInt: 300 becomes {0x2C, 0x01, 0, 0} and -1 becomes
    // four 0xFF bytes.
    if (n == -1)
    {
      dBuf[3] = (byte)(255);
      dBuf[2] = (byte)(255);
      dBuf[1] = (byte)(255);
      dBuf[0] = (byte)(255);
    }
    else
    if (n == 0)
    {
      dBuf[3] = (byte)(0);
      dBuf[2] = (byte)(0);
      dBuf[1] = (byte)(0);
      dBuf[0] = (byte)(0);
    }
    
    else
    {
         
       dBuf[0] = (byte)(n  & 0xff);
       dBuf[1] = (byte)(n >> 8 & 0xff);
       dBuf[2] = (byte)(n >> 16 & 0xff);
       dBuf[3] = (byte)(n >> 24 & 0xff);

     
    }

    try
    {
      RecordStore rs = RecordStore.openRecordStore("recs", true);
      
      // step shows how far the write got for the printed messages: 0 before setRecord, 1 after it,
      // 2 after closing.
      ++step;
      rs.setRecord(num, dBuf, 0, dBuf.length);
      ++step;

      rs.closeRecordStore();

      ++step;
    }
   	catch (RecordStoreNotFoundException e)
      { System.out.println("RecordStoreFoundException "+step); }
    catch (RecordStoreFullException e)
      { System.out.println("RecordStoreFullException "+step); }
    catch (IllegalArgumentException e)
      { System.out.println("IllegalArgumentException "+step); }
    catch (InvalidRecordIDException e)
      { System.out.println("InvalidRecordIDException "+step+" "+num+" "+n); }
    catch (RecordStoreException e)
      { System.out.println("RecordStoreException "+step); }
    catch (Exception e)
    {
      // Only exceptions not matched by the catches above reach the error alert.
      showError("rsWriteInt2-err:" + num + " " + n);
    }
  }
   public final void  writeMap(int mw, int mh,int[][] worldInt)   {
    int entry = 0;
    int ex = -1;
    int ey = -1;
    byte[] sByte = new byte[150];
    try
    {
      RecordStore rs = RecordStore.openRecordStore("rmap", true);
      for (ey = 0; ey < mh; ey++)
      {
        entry = 0;
        for (ex = 0; ex < mw; ex++)
        {
          // Only the low 16 bits of each cell are kept, so a cell reads back unchanged only if it
          // lies in 0 to 65535; -1, for example, reads back as 65535.
          int k = worldInt[ex] [ey];
          // store low and high byte of each cell
          sByte[entry] = (byte)((k) & 0xff);
          sByte[entry + 1] = (byte)((k >> 8) & 0xff);
          entry += 2;
          
        }
        // Row ey goes into record ey+1 as mw*2 bytes; the buffer is reused for every row.
        rs.setRecord(ey + 1,sByte,0,entry);
       
      }
       rs.closeRecordStore();
       System.out.println("writemap-exit"); 
      }
      catch (Exception e)
      {
        showError("writemap-err:" + ex + " " + ey);
        
      }
  }
}
