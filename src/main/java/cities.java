/*
 * Starts the game by building the form and the canvas and linking them. It then runs a loop on its
 * own thread that drives the canvas and switches to the form when the canvas asks for name entry.
 * The canvas's pauseState is shared across threads: the loop reads and writes it, and the form's
 * commandAction writes it. Quit and Menu commands on the canvas are handled here.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class cities extends MIDlet
  implements CommandListener, Runnable
{
  /**
   * Field initializers run before the constructor body, so the form and its record stores exist
   * before the canvas; parent is linked afterwards.
   */
  CityForm cityForm = new CityForm(this);
 
  private Command menuCommand;
  
  private Command quitCommand;
  
  CityCanvas mainScreen ;
  
	public cities()
  {
    
	  mainScreen = new CityCanvas(this);
    //setup two-way communication
    cityForm.parent = mainScreen;
    
    Display.getDisplay(this).setCurrent(mainScreen);
    
    quitCommand = new Command("Quit", Command.SCREEN, 1);
    
    mainScreen.addCommand (quitCommand);
    
    menuCommand = new Command("Menu", Command.SCREEN, 0);
    
    mainScreen.addCommand (menuCommand);
    
    mainScreen.setCommandListener(this);
    
    new Thread(this).start();
    
    
  }

  public final void  run()
  {
    long timeMillis = 0;
    long timeOffset;

    for(;;)
    {
      // Each pass waits until 100 ms after the previous pass's wait ended, so the frame's own work
      // counts inside those 100 ms. The first pass, with timeMillis at 0, does not wait.
      timeOffset = timeMillis + 100;
      if (mainScreen.pauseState == 0)
      {
        mainScreen.runFrame();
      }
      else if (mainScreen.pauseState == 1)
      {
       
        // State 1 is the canvas asking for name entry. Moving to 2 makes later passes idle until
        // the form's commandAction sets the state back to 0.
        mainScreen.pauseState = 2;
        // Clearing heldKeys here means no key held before the form opened is still counted when
        // the canvas resumes.
        mainScreen.heldKeys = 0; 
        cityForm.setName(mainScreen.nameText);
     
        
        Display.getDisplay(this).setCurrent(cityForm);
        
      }
      while(System.currentTimeMillis() < timeOffset) { };

      timeMillis = System.currentTimeMillis();
    }

  }
  public final void  startApp()
  {
   
      
  }
 

  public final void pauseApp()
  {
    
    
  }

  public final void  destroyApp(boolean unconditional)
  {
    
  }
    /** 
    * This method responds to commands. 
    * @param command a Command that has been invoked.
    * @param displayable a Displayable that the command was invoked to.
    */
    public final void commandAction (Command command, Displayable displayable)
    {
        

        if (command == quitCommand)
        {
            try
            {
           
                // Canvas resources are released before the MIDlet reports that it is destroyed; an
                // exception anywhere in these steps is caught and nothing further is done.
                mainScreen.releaseResources();
                this.destroyApp(false);
                this.notifyDestroyed();
            }
            catch (Exception e )
            {
            }
        }
        else if (command == menuCommand)
        {
            
            mainScreen.toggleMenu(11);
        }
       
        
    }
}
