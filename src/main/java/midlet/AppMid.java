package midlet;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

public class AppMid extends MIDlet {

    private Display display;
    /**
     * Single MIDlet instance
     */
    private static AppMid instance = null;
    private GameCanvas canvas;
    /**
     * Number of times application has been started before (used to
     *  detect whether we are started for the 1st time, or resumed)
     */
    public static int startCount = 0;
    
    public void startApp() {
    
        // The platform calls startApp again after a pause, so only the first call builds the
        // Camera; later calls go to resumeGame.
        if (startCount == 0) {
            // new game
                new unnamed.Camera(this, 0, 0).start();
            startCount++;
            
        } else {
            resumeGame();
        }
        
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    public static void openSite()
  {
    try
    {
        instance.platformRequest("http://games.example/wml/pdcs.jw?act=index&id=53");
    }
    catch (Exception ex)
    {
        ex.printStackTrace();
    }
    // The MIDlet is ended after the request whether or not platformRequest threw.
    instance.destroyApp(true);
  }
    /*
     * @return MIDlet instance corresponding to application
     */
    public static final AppMid getInstance() {
        return instance;
    }

/**
     * Create the GameCanvas and
     * tries to set up the screen
     */
    public void initGame() {
        
        display = null;
        canvas = null;
        // Only the first call sets instance and shows the canvas; openSite and getInstance depend
        // on this having run.
        if (null == instance) {
            System.out.println("midlet single");
            instance = this;
            canvas = new GameCanvas();
            display = Display.getDisplay(this);
            display.setCurrent(canvas);
        }
    }

    public void resumeGame() {
        
        
    }

    /**
     * Initializes the game
     */
    public void restart() {
        initGame();
    }

    public void resume() {
        resumeGame();
    }
}
