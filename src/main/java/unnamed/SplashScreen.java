/*
 * Shows a logo centred on a 240x320 screen and then picks the next screen. render increments timer
 * on every call, so the display time is counted in rendered frames. Once update sees timer pass
 * 40, it drops the logo image and moves to phase 2. Phase 2 loads music settings: on success it
 * sets GameCanvas.screenState to 1 and resumes music, otherwise it sets screenState to 5; either
 * way it clears keys.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen 
{
  private Image logoImage = null;
  private int logoWidth;
  private int logoHeight;
  private MusicPlayer musicPlayer = null;
  private byte timer;
  private byte duration = 40;
  private byte phase;
      
  public SplashScreen()
  { 
    logoImage = Draw.loadImage("/logo/logo1");
    logoWidth = logoImage.getWidth();
    logoHeight = logoImage.getHeight();
    musicPlayer = MusicPlayer.getInstance();
    phase = 0;
  }
  
  public final void render(Graphics g)
  {    
    timer++;
        
    // Centring example: a logo 200 wide gives x = (240-200)>>1 = 20.
    int x = (240-logoWidth) >> 1;
    int y = (320-logoHeight) >> 1;
  
    switch(phase)
    {
      case 0:        
        g.drawImage(logoImage, x, y, 0);   
        break;
    }    
  }
  
  public final void update()
  {
    switch(phase)
    {
      case 0:
      case 1:
        if(timer > duration)
        {
          GameCanvas.keyHeld = false;
          phase = 2;
          logoImage = null;
          timer = 0;
        }
        break;
        
      case 2:
        if(musicPlayer.loadSettings()) 
        {
          GameCanvas.screenState = 1;
          musicPlayer.resume();        
        } 
        else 
        {
          GameCanvas.screenState = 5;
        }        
        GameCanvas.clearKeys();
        break;
    }
  }
}
