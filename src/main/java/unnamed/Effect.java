/*
 * A short-lived projectile or effect whose kind code decides how it moves, whom it hits and how it
 * is drawn. Each update either moves it by dx and dy or, for kind 6, places it on a 12-step ring
 * around the hero read from GameData.ringOffsets. Kinds below 5 then test contact with the hero,
 * while kinds with a hitBox test the enemy and crawler vectors. life falls by one per update and
 * ends the effect at 0. render picks a sprite-sheet region from the kind and GameCanvas.animFrame.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Effect 
{  
  private int x, y, dx, dy;
  private boolean alive = true;
  private int damage;
  private int life;
  private int kind;
  private Image image;
  private Rect hitBox;
  private int frame;

  
  public Effect(Image img, int posX, int posY, int deltaX, int deltaY, int direction, int hit, int type, int duration)
  {
    alive = true;
    image = img;
    x = posX;
    y = posY;
    dx = deltaX;
    dy = deltaY;
    damage = hit;
    life = duration;
    kind = type;
    // Only kinds 5 and 9 get a hitBox from this constructor; any other kind keeps a null hitBox,
    // so in update it can hit only the hero (kinds below 5) or nothing.
    switch(kind)
    {
      case 5:
        hitBox = new Rect(24, 36, -1);
        break;
        
      case 9:
        hitBox = new Rect(24, 36, -1);
        break;
        
        
    }
  }
  
  /**
   * Builds a kind 7 effect that moves -5 on x and +12 on y each update and lives 26 updates,
   * because the second assignment to life wins; it has no hitBox, so it never hits anything.
   */
  public Effect(Image img, int posX, int posY, int direction)
  {
    image = img;
    x = posX;
    y = posY;
    life = 50;
    kind = 7;
    dx = -5;
    dy = 12;
    life = 26;
  }
  
  /**
   * Builds the orbiting kind 6 effect; form is the starting ring step and duration its life.
   */
  public Effect(Image img, int duration, int hit, int expand, int form)
  {
    image = img;
    kind = 6;
    damage = hit;
    frame = form;
    life = duration;
    hitBox = new Rect(20, 20, -1);
  }
    
  public final void update(Hero hero, Vector enemies, Vector crawlers)
  {
    if(!alive) return;
    
    if(kind != 6)
    {
      x += dx;
      y += dy;
    }
    else
    {
      // circles around the hero
      frame = ++frame > 11 ? 0: frame;
      // frame advances before use and wraps after 11, so ringOffsets is read at rows 0 to 11,
      // placed around hero position plus (8, 12).
      x = hero.getPosX() + 8 + GameData.ringOffsets[frame][0];
      y = hero.getPosY() + 12 + GameData.ringOffsets[frame][1];
    }
    // Kinds below 5, including -1, are aimed at the hero.
    if(kind < 5)
    {
      // hits the hero when inside his box
      int heroX = hero.getPosX();
      int heroY = hero.getPosY();
      // A hit needs x strictly right of the hero and less than 20 pixels past him, and y between
      // heroY-4 and heroY+28, both exclusive; an effect at (110, 198) hits a hero at (100, 200),
      // but one at x 100 misses.
      if(heroX < x && x - heroX < 20 && heroY - 4 < y && y - heroY < 28)
      {
        alive = false;
        switch(kind)
        {
          case 3:
            // Unary minus binds before the shift, so damage 20 costs (-20)>>3 = -3 mana here and
            // -5 for kind 4; takeHit still follows.
            hero.changeMana(-damage >> 3);
            break;
            
          case 4:
            hero.changeMana(-damage >> 2);
            break;
        }
        hero.takeHit(damage, 0);
      }
    }
    else
    {
      // The kind 6 box is shifted by -12, matching the -12 used when kind 6 is drawn.
      if(hitBox != null)
      {
        if(kind != 6)
        {    
          hitBox.setPosX(x+2);
          hitBox.setPosY(y+2);
        }
        else
        {
          hitBox.setPosX(x-12);
          hitBox.setPosY(y-12);
        }
      }
      if(hitBox != null)
      {
        int size = enemies.size();
        int hit;
        // A single damage value is rolled per update and shared by every target struck in it.
        if(GameCanvas.tutorialMode)
          hit = 1000;
        else
          hit = damage + Draw.random(damage >> 2, false);
        if(size > 0)
        {
          for(int n = 0; n < size; n++)
          {
            Actor enemy = (Actor) enemies.elementAt(n);
            if(enemy.isActive() && hitBox.overlaps(enemy.getBounds()) && enemy.getState() != 5)
            {
              // Outside the tutorial, an enemy of type 7 in state 0 takes no damage and a message
              // is shown instead.
              if(!GameCanvas.tutorialMode && enemy.getType() == 7 && enemy.getState() == 0)
                GameCanvas.showMessage("\u5bf9\u65b9\u4e3a\u65e0\u654c\u72b6\u6001");
              else if(GameCanvas.animFrame % 2 == 0)
              {
                enemy.setState((byte) 4);
                enemy.damagePopupTimer = 8;
                enemy.takeDamage(hero, hit);
              }
            }
          }
        }
        int count = crawlers.size();
        if(count > 0)
        {
          for(int n = 0; n < count; n++)
          {
            // Every element of crawlers is cast to Crawler; anything else throws ClassCastException.
            Actor crawler = (Crawler) crawlers.elementAt(n);
            // Unlike enemies, crawlers are not checked with isActive before being hit.
            if(hitBox.overlaps(crawler.getBounds()) && crawler.getState() != 5)
            {
              crawler.setState((byte) 4);
              crawler.damagePopupTimer = 8;
              crawler.takeDamage(hero, hit);
            }
          }
        }
      }
    }
    
    // An effect that struck the hero is already dead, but life still counts down in the same
    // update.
    life--;
    if(life <= 0) alive = false;
  }
  
  public final void render(Graphics g, Camera camera)
  {
    if(!alive) return;
    
    int width = image.getWidth();
    int height = image.getHeight();
    int screenX = x - camera.getOffsetX();
    int screenY = y - camera.getOffsetY();
    
    switch(kind)
    {
      case -1:       
        // In this branch and the others below, the source x comes from animFrame: for kind 2,
        // width 60 and animFrame 3 give ((3>>1)*60)/3 = 20. Kinds not listed draw nothing.
        Draw.drawRegion(g, image, screenX, screenY, ((GameCanvas.animFrame >> 1)*(width>>1))-5, 0, width>>1, height);
        break;  
        
      case 0:
        g.drawImage(image, screenX, screenY, 0);
        break;
        
      case 1:
        g.drawImage(image, screenX, screenY, 0);
        break;
                
      case 2:
        Draw.drawRegion(g, image, screenX, screenY, ((GameCanvas.animFrame >> 1)*width)/3, 0, width/3, height>>1);
        break;
        
      case 3:
        Draw.drawRegion(g, image, screenX, screenY, ((GameCanvas.animFrame >> 1)*width)/3, (height>>1), width/3, height>>1);
        break;
        
      case 4:
        Draw.drawRegion(g, image, screenX, screenY, ((GameCanvas.animFrame >> 1)*width)/3, ((GameCanvas.animFrame%2)*(height>>1)), width/3, height>>1);
        break;
        
      case 5:
        Draw.drawRegion(g, image, screenX, screenY, (GameCanvas.animFrame%3)*(width/3), 0, width/3, height);
        break;
      
      case 6:
        Draw.drawRegion(g, image, screenX-12, screenY-12, (GameCanvas.animFrame%2)*(width>>1), 0, width>>1, height);
        break;
      case 7:
        // Kind 7 changes look as its life runs out: above 5 it alternates two frames, from 3 to 5
        // it shows a third region, and in the last 2 updates a fourth.
        if(life > 5)
        {
          if(GameCanvas.animFrame%2 != 0)
            Draw.drawRegion(g, image, screenX, screenY, 0, 0, 15, height);
          else
            Draw.drawRegion(g, image, screenX, screenY, 15, 0, 18, height);
        }
        else if(life > 2)
          Draw.drawRegion(g, image, screenX, screenY, 30, 0, 20, 13);
        else
          Draw.drawRegion(g, image, screenX, screenY, 35, 13, width-35, height-13);        
        break;
      
      case 8:
      case 9:
        Draw.drawRegion(g, image, screenX, screenY, (GameCanvas.animFrame%3)*(width/3), 0, width/3, height);
        break;
    }
  }
  
  public final boolean isAlive(){ return alive; }
  
  public final int getKind(){ return kind; }
}
