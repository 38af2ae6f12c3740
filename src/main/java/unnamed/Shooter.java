/*
 * An enemy that patrols and fires Effect projectiles into the shared effects vector. Outside the
 * tutorial, update runs a state machine: state 0 walks and may turn toward the hero to attack,
 * state 2 advances the pose and fires at one pose per facing, state 4 is knockback and state 5 is
 * a death countdown. After the state step come the collision and attack checks. In tutorialMode it
 * only animates from GameCanvas.storyFlags and handles death, without moving. setState resets
 * facing and pose so that the walk and attack pose ranges line up with the facing.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class Shooter extends Enemy
{
  private Image shootImage;  
  
  public Shooter(String name, Image img, Image shoot, int col, int row, 
          int w, int h, int enemyType, boolean chasesPlayer, int level)
  {
    super(name, img, col, row, w, h, enemyType, chasesPlayer, level);
    
    shootImage = shoot;    
    
    aggroRange = Draw.random(50, true) + 150;
    
    hostile = true;
    
    hp = maxHp = Draw.hpForLevel(this.level);
    attackPower = Draw.attackForLevel(this.level);
    // For every type except 96, this is the aggroRange that remains: for example a random part of
    // 10 and level 5 give (10+5)<<1 = 30; type 96 then overrides it with 150 plus a random part.
    aggroRange = (Draw.random(20, true) + this.level) << 1;
    if(type == 96)
    {
      aggroRange = Draw.random(50, true) + 150;
      facing = 1;
      pose = 5;
    }
  }
  
  public final void update(Camera camera, Hero hero, Vector boxes, Vector props,
          Vector actors, TileMap background, Vector effects)
  {
    if(!enabled || getHitTimer() > 0) return;
    
    // The tutorial branch returns before savePosition, movement and every collision call.
    if(GameCanvas.tutorialMode)
    {
      if(type == 96)
      {
        switch(GameCanvas.storyFlags[0])
        {
          case 159:         
            pose = 5;
            break;

          default:
            break;
        }
      }
      else
      {
        // For storyFlags[0] of 16, 22, 23, 24 or 25, pose loops over 4 to 7: pose 7 becomes 8,
        // which wraps to 4.
        switch(GameCanvas.storyFlags[0])
        {        
          case 24:
            pose = ++pose > 7 ? 4: pose;
            break;
            
          case 23:
            pose = ++pose > 7 ? 4: pose;
            break;
        
          case 25:
            pose = ++pose > 7 ? 4: pose;
            break;  
          
          case 22:
            pose = ++pose > 7 ? 4: pose;
            break;    

          case 16:
            pose = ++pose > 7 ? 4: pose;
            break;    

          default:
            break;
        }
      }
      
      switch(state)
      {
        case 0:        
          break;
          
        case 5:
          deadTimer--;
          pose = 5;
          // At the end of the tutorial death countdown the shooter is made inactive; before
          // storyFlags[0] reaches 29 its hp is refilled, otherwise it is disabled.
          if(deadTimer == 0)
          {
            setActive(false);
            if(GameCanvas.storyFlags[0] < 29)
              hp = maxHp;
            else
              enabled = false;
          }
          
          break;
      }      
      return;
    }
    
    savePosition();
    
    switch(state)
    {
      case 0:       
        // Within range it may turn to the hero and start an attack; the return skips this frame's
        // collision checks.
        if(hostile && !isOutOfRange(hero) && Draw.chance(5))
        {         
          facing = directionTo(hero);
          setState((byte) 2);
          return;
        }
        else if(GameCanvas.animFrame%2 > 0)
        {
          // Walking happens on odd animFrames only; each facing owns a pose range (up 0-3, down
          // 4-7, left 8-11, right 12-15), and the pose is forced into that range before stepping,
          // so facing 2 with pose 3 becomes 8 and then 9.
          switch(facing)
          {
            case 0:
              posY -= moveStep;
              if(pose > 3) pose = 0;            
              pose = ++pose > 3 ? 0: pose;
              break;

            case 1:
              posY += moveStep;
              if(pose < 4 || pose > 7) pose = 4;
              pose = ++pose > 7 ? 4: pose;
              break;

            case 2:
              posX -= moveStep;
              if(pose < 8 || pose > 11) pose = 8;
              pose = ++pose > 11 ? 8: pose;
              break;

            case 3:
              posX += moveStep;
              if(pose < 12 || pose > 15) pose = 12;
              pose = ++pose > 15 ? 12: pose;
              break;
          }
        }          
            
        // Random turning works as in patrol above: turnTimer only ticks while it is non-negative.
        if(turnTimer >= 0)
        {
          turnTimer--;
          if(turnTimer <= 0)
          {
            facing = Draw.random(4, true);
            turnTimer = Draw.random(10, true);
          }
        }        
        break;
      
      case 2:
        // setState(2) starts the pose at facing*3, and each facing fires two steps later: facing 1
        // starts at 3 and fires at 5, in the same frame the pose increment reaches it, then
        // returns to patrol once the pose passes 5.
        if(GameCanvas.animFrame%3 == 0) pose++;
        if(type == 96)
        {
          // Type 96 fires a fan of 4 kind -1 shots at speed 4, offset across the aim by (u<<1)-4 =
          // -4, -2, 0, 2; once setState(0) runs, the loop stops.
          for(int u = 0; u < 4 && state == 2; u++)
          {
            switch(facing)
            {
              case 0:
                if(pose == 2 && GameCanvas.animFrame%3 == 0) 
                  effects.addElement(new Effect(shootImage, posX +8, posY, (u<<1)-4, -4, facing, attackPower, -1, 30));
                if(pose > 2) setState((byte) 0);
                break;
                
              case 1:
                if(pose == 5 && GameCanvas.animFrame%3 == 0) 
                  effects.addElement(new Effect(shootImage, posX +8, posY +8, (u<<1)-4, 4, facing, attackPower, -1, 30));
                if(pose > 5) setState((byte) 0); 
                break;
                
              case 2:
                if(pose == 8 && GameCanvas.animFrame%3 == 0) 
                  effects.addElement(new Effect(shootImage, posX-4, posY +4, -4, (u<<1)-4, facing, attackPower, -1, 30));
                if(pose > 8) setState((byte) 0);
                break;
                
              case 3:
                if(pose == 11 && GameCanvas.animFrame%3 == 0) 
                  effects.addElement(new Effect(shootImage, posX+4, posY +4, 4, (u<<1)-4, facing, attackPower, -1, 30));
                if(pose > 11) setState((byte) 0);
                break;            
            }
          }
        }
        else if(type == 33)
        {
          // Type 33 fires 3 kind 0 shots at speed 12, offset across the aim by -3, -1 and 1.
          for(int u = 0; u < 3 && state == 2; u++)
          {
            switch(facing)
            {
              case 0:
                if(pose == 2 && GameCanvas.animFrame%3 == 0) 
                  effects.addElement(new Effect(shootImage, posX +8, posY, (u<<1)-3, -12, facing, attackPower, 0, 30));
                if(pose > 2) setState((byte) 0);
                break;
                
              case 1:
                if(pose == 5 && GameCanvas.animFrame%3 == 0) 
                  effects.addElement(new Effect(shootImage, posX +8, posY +8, (u<<1)-3, 12, facing, attackPower, 0, 30));
                if(pose > 5) setState((byte) 0); 
                break;
                
              case 2:
                if(pose == 8 && GameCanvas.animFrame%3 == 0) 
                  effects.addElement(new Effect(shootImage, posX-4, posY +4, -12, (u<<1)-3, facing, attackPower, 0, 30));
                if(pose > 8) setState((byte) 0);
                break;
                
              case 3:
                if(pose == 11 && GameCanvas.animFrame%3 == 0) 
                  effects.addElement(new Effect(shootImage, posX+4, posY +4, 12, (u<<1)-3, facing, attackPower, 0, 30));
                if(pose > 11) setState((byte) 0);
                break;            
            }
          }
        }
        else 
        {
          // Any other type fires one straight kind 0 shot at speed 14; a right-facing shot starts
          // 24 pixels right of posX rather than 4.
          switch(facing)
          {
            case 0:
              if(pose == 2 && GameCanvas.animFrame%3 == 0) 
                effects.addElement(new Effect(shootImage, posX +8, posY, 0, -14, facing, attackPower, 0, 30));
              if(pose > 2) setState((byte) 0);
              break;
              
            case 1:
              if(pose == 5 && GameCanvas.animFrame%3 == 0) 
                effects.addElement(new Effect(shootImage, posX +8, posY +8, 0, 14, facing, attackPower, 0, 30));
              if(pose > 5) setState((byte) 0); 
              break;
              
            case 2:
              if(pose == 8 && GameCanvas.animFrame%3 == 0) 
                effects.addElement(new Effect(shootImage, posX-4, posY +4, -14, 0, facing, attackPower, 0, 30));
              if(pose > 8) setState((byte) 0);
              break;
              
            case 3:
              if(pose == 11 && GameCanvas.animFrame%3 == 0) 
                effects.addElement(new Effect(shootImage, posX+24, posY +4, 14, 0, facing, attackPower, 0, 30));
              if(pose > 11) setState((byte) 0);
              break;            
          }
        }
        break;
        
      case 4: 
        // After the knockback clamp the shooter returns to patrol, and setState(0) gives it a new
        // random facing.
        clampPosition(camera, 4);         
        setState((byte) 0);
        break;
        
      case 5:
        if(type == 96)
        {   
          deadTimer--;
          if(deadTimer == 0)
          {
            enabled = false;
            // When a type 96 shooter dies and storyFlags[1] is below 44, the game switches into
            // tutorialMode, advances storyFlags[0], clears keys and turns music off.
            if(GameCanvas.storyFlags[1] < 44)
            {
              GameCanvas.clearKeys();
              GameCanvas.tutorialMode = true;
              GameCanvas.storyFlags[0]++;
              GameCanvas.setMusic(false);
            }
          }
        }
        else
        {
          deadTimer--;
          if(deadTimer == 0) enabled = false;
        }
        break;
    }
    
    // These checks run after every state step except the attack start in state 0, which returns
    // before them.
    touchesBox(boxes);
    tryAttack(hero);
    collidesTile(background);
    touchesItem(props);
    hitAny(actors);
    keepOnScreen(camera);
  }
  
  /**
   * Keeps the previous state in prevState. State 5 clears the hit and status timers without
   * changing the pose. State 2 switches to animation index 1 with pose facing*3. Any other state
   * picks a random facing with the pose at the start of its walk range, so facing 2 gives pose 8;
   * state 4 also makes the shooter hostile and may start an exclaim.
   */
  public final void setState(byte stat)
  {
    prevState = state;
    state = stat;
    if(stat == 5)
    {
      setHitTimer(0);
      setStatusTimer(0);
      return;
    }
    else if(stat == 2)
    {
      setAnimIndex(1);
      pose = facing*3;
      return;
    }
    if(stat == 4)
    {
      hostile = true;
      if(Draw.chance(40)) startExclaim(Draw.random(2, true));
    }
    setAnimIndex(0);
    facing = Draw.random(4, true);
    pose = facing<<2;
  }
  
  public final byte directionTo(Hero hero)
  {
    byte dir = 0;
    
    int heroX = hero.getPosX();
    int heroY = hero.getPosY();
    
    // Ties between horizontal and vertical distance go to the horizontal directions: hero at (10,
    // -10) seen from (0, 0) gives 3 (right), and equal positions fall through to 1 (down).
    if(posX < heroX && Math.abs(heroX - posX) >= Math.abs(heroY - posY)) dir = 3;
    else if(posX > heroX && Math.abs(heroX - posX) >= Math.abs(heroY - posY)) dir = 2;
    else if(posY > heroY && Math.abs(heroY - posY) >= Math.abs(heroX - posX)) dir = 0;
    else dir = 1;
    
    return dir;
  }  
}
