/*
 * A hostile walker that heads for the hero when he is in range and otherwise wanders in random
 * directions. It is pushed back 4 pixels when hit (state 4) and counts down a death timer while
 * blinking (state 5). Each update follows the same order: it saves its position, moves according
 * to its state, applies its variant's touch effect to a nearby hero, and finally calls
 * keepOnScreen. Animation pacing in both update and paint comes from the shared
 * GameCanvas.animFrame.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Crawler extends Actor
{  
  private int speed;
  private int variant;

  public Crawler(String name, Image img, int col, int row, int w, int h, int type, int variant, int level)
  {    
    super(name, img);    
    // Grid cells are 16 pixels: shifting left by 4 turns column 3 into x 48, and the saved
    // position starts at the spawn point.
    savedX = posX = col << 4;
    savedY = posY = row << 4;    
    width = 16;
    height = 28;
    
    this.type = type;
    this.variant = variant;
    this.level = level;
    hostile = true;
    
    // Hit points come from the level, and aggroRange is 30 plus a random part; hostile is set
    // twice with the same value.
    hp = maxHp = Draw.hpForLevel(this.level);
    aggroRange = Draw.random(20, true) + 30;
    hostile = true;
    
    // Per-update step in pixels along the facing in states 0 and 2: 2 plus Draw.random(2, true).
    speed = 2 + Draw.random(2, true);
  }  
  
  
  public final void update(Camera camera, Hero hero)
  {
    // A disabled crawler, or one whose hit timer is still running, is frozen for the frame: no
    // movement, no touch effect and no keepOnScreen.
    if(!enabled || getHitTimer() > 0) return;
    
    savePosition();
    
    switch(state)
    {
      case 0:
      case 2:
        // Within range it heads at the hero; out of range it picks a new random facing whenever turnTimer
        // runs out.
        if(!isOutOfRange(hero))
        {
          facing = directionTo(hero);            
        }
        else if(turnTimer >= 0)
        {
          // turnTimer only ticks while it is non-negative; once it reaches 0 or below, a fresh
          // facing and a fresh timer are drawn.
          turnTimer--;
          if(turnTimer <= 0)
          {
            facing = Draw.random(4, true);
            turnTimer = Draw.random(20, true);
          }
        }
        // pose cycles 0, 1, 2 and advances only on every third animFrame.
        if(GameCanvas.animFrame%3 == 0)
          pose = ++pose > 2 ? 0 : pose;
        
        // Facing codes: 0 moves up (y falls), 1 down, 2 left, 3 right.
        switch(facing)
        {
          case 0:            
            posY -= speed;
            break;
                        
          case 1:
            posY += speed;
            break;
                        
          case 2:
            posX -= speed;
            break;
            
          case 3:
            posX += speed;
            break;
        }
        break;
        
      case 4: 
        // Bottom and right are clamped at mapHeight-40 and mapWidth-32, top and left at 0; for
        // example facing 2 at x = mapWidth-30 goes to mapWidth-26 and is clamped back to
        // mapWidth-32.
        int mapWidth = camera.getMapWidth();
        int mapHeight = camera.getMapHeight();      
        // Pushed 4 pixels against its facing and clamped inside the map, then walking
        // resumes in the same update.
        switch(facing)
        {          
          case 0:
            posY += 4;
            if(posY > mapHeight-40) posY = mapHeight-40;
            break;
                        
          case 1:
            posY = (posY-4 < 0) ? 0: posY-4;                        
            break;
                        
          case 2:
            posX += 4;
            if(posX > mapWidth-32) posX = mapWidth-32;
            break;
            
          case 3:
            posX = (posX-4 < 0) ? 0: posX-4;
            break;
        }
        setState((byte) 0);
        break;
        
      case 5:
        deadTimer--;
        if(deadTimer == 0) enabled = false;
        break;
    }
    
    // Within 8 pixels of the hero, a living variant 0 slows him, 1 hurts him only when animFrame
    // is 0, 2 drains 2 mana every third frame.
    if(state != 5 && Draw.distance(hero.getPosX(), hero.getPosY(), posX, posY) < 8)
    {
       switch(variant)
      {
        case 0:
          hero.speed = 2;
          hero.setHitTimer(15);
          break;
        
        case 1:
          if(GameCanvas.animFrame == 0) hero.takeHit(2, level);
          break;
        
        case 2:
          if(GameCanvas.animFrame%3 == 0) hero.changeMana(-2);
          break;
      }
    }
    
    // Runs after both walking and knockback, so any move made this frame is corrected before
    // painting.
    keepOnScreen(camera);
  }
  
  public final void paint(Graphics g, Camera camera)
  {
    if(!enabled || !isOnScreen(camera)) return;
    
    // World coordinates become screen coordinates by subtracting the camera offsets.
    int cameraX = camera.getOffsetX();
    int cameraY = camera.getOffsetY();
    
    // blinks while dying
    if(state != 5 || GameCanvas.animFrame%2 == 0)
      drawFrame(g, posX - cameraX, posY - cameraY);
    
    // The health bar and damage popup are drawn even on frames where the blinking body is skipped.
    drawHealthBar(g, camera);
    drawDamagePopup(g, camera, lastDamage);
  }  
}
