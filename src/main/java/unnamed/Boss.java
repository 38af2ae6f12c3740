/*
 * Runs one boss enemy as a per-frame state machine. update reads state and, during the attack
 * state, phase, then pushes new Effect shots into the shared effectBalls vector; paint draws the
 * current frame relative to the camera. Idle states 0 and 4 cycle pose and reset counter, and
 * switch to state 2 once the hero is in range and pose reaches 3. Each of the three attack
 * patterns ends by calling setState(0). State 5 counts deadTimer down until the boss is disabled,
 * and paint blinks the boss meanwhile.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Boss */
public final class Boss extends Actor {
  private int phase; // 阶段
  private int counter; // 计数器
  private Image shotImage;

  /** 创建BOSS实例 */
  public Boss(
      String name, Image image, Image shotImage,
      int tileX, int tileY, int width, int height, int level) {
    super(name, image);
    this.shotImage = shotImage;
    // Tile coordinates become a position by shifting left 4, which multiplies by 16: tile 3 gives
    // 48. savedX and savedY start at the same point.
    savedX = posX = tileX << 4;
    savedY = posY = tileY << 4;
    phase = 1;
    type = 32;
    this.level = level;
    hostile = true;
    this.width = 16;
    this.height = 40;
    hp = maxHp = Draw.hpForLevel(this.level);
    attackPower = Draw.attackForLevel(this.level);
    aggroRange = Draw.random(50, true) + 60;
  }

  public final void update(
      Camera camera, Hero player,
      Vector boxes, Vector props, Vector actors,
      TileMap map, Vector effectBalls) {
    if (!enabled) {
      return;
    }
    switch (state) {
      case 5:
        // deadTimer falls by one per update, and the boss is disabled on the update where it
        // reaches zero.
        deadTimer--;
        if (deadTimer == 0) {
          enabled = false;
        }
        break;
      case 2:
        switch (phase) {
          case 0:
            // Ring pattern: pose advances only on animFrame 3. Reaching pose 1 fires one shot for
            // each directionOffsets entry from 0 to 7, and reaching pose 2 returns the boss to
            // idle.
            if (GameCanvas.animFrame == 3) {
              pose = ++pose > 2 ? 0 : pose;
              if (pose == 1) {
                // 全方位8方向攻击
                for (int i = 0; i < 8; i++) {
                  effectBalls.addElement(new Effect(
                      shotImage,
                      posX + 5, posY + 14,
                      GameData.directionOffsets[i][0],
                      GameData.directionOffsets[i][1],
                      0, attackPower, 1, level));
                }
              }
              if (pose == 2) {
                setState((byte) 0);
              }
            }
            break;
          case 1:
            // Sweep pattern: one shot per update, from directionOffsets[7] down to [0], because
            // the idle states set counter to 7. Once counter reaches -1 the boss goes idle, so the
            // sweep lasts eight updates.
            pose = 1;
            effectBalls.addElement(new Effect(
                shotImage,
                posX + 5, posY + 14,
                GameData.directionOffsets[counter][0],
                GameData.directionOffsets[counter][1],
                0, attackPower, 1, level));
            counter--;
            if (counter < 0) {
              setState((byte) 0);
            }
            break;
          case 2:
            if (GameCanvas.animFrame == 3) {
              pose = ++pose > 2 ? 0 : pose;
              if (pose == 1) {
                // Fan pattern: six shots toward the hero. The cross component (i << 1) - 6 runs
                // -6, -4, -2, 0, 2, 4, and the other component is fixed at -4 or 4 on the hero's
                // side.
                for (int i = 0; i < 6; i++) {
                  switch (directionTo(player)) {
                    case 0:  // 向上
                      effectBalls.addElement(new Effect(shotImage,
                          posX + 5, posY + 14,
                          (i << 1) - 6, - 4,
                          0, attackPower, 1, level));
                      break;
                    case 1:  // 向下
                      effectBalls.addElement(new Effect(shotImage,
                          posX + 5, posY + 14,
                          (i << 1) - 6, 4,
                          0, attackPower, 1, level));
                      break;
                    case 2:  // 向左
                      effectBalls.addElement(new Effect(shotImage,
                          posX + 5, posY + 14,
                          -4 , (i << 1) - 6,
                          0, attackPower, 1, level));
                      break;
                    case 3:  // 向右
                      effectBalls.addElement(new Effect(shotImage,
                          posX + 5, posY + 14,
                          4 , (i << 1) - 6,
                          0, attackPower, 1, level));
                      break;
                  }
                }
              }
              if (pose == 2) {
                setState((byte) 0);
              }
            }
            break;
        }
        break;
      case 0:
      case 4:
        // Reset on every idle update so that each sweep starts at index 7.
        counter = 7;
        if (GameCanvas.animFrame % 3 == 0) {
          pose = ++pose > 3 ? 0 : pose;
        }
        // Hero在范围内且pose为3时, 才进入状态2
        if (isOutOfRange(player)) {
          return;
        }
        if (pose != 3) {
          return;
        }
        setState((byte) 2);
        break;
    }
  }

  public final void paint(Graphics g, Camera camera) {
    if (!enabled) {
      return;
    }
    if (!isOnScreen(camera)) {
      return;
    }
    int cameraX = camera.getOffsetX();
    int cameraY = camera.getOffsetY();
    // While dying, drawing is skipped on odd animFrame values, so the boss flashes.
    if (state == 5 && GameCanvas.animFrame % 2 != 0) {
      return;
    }
    drawFrame(g, posX - cameraX, posY - cameraY);
  }

  /** 设置状态 */
  public final void setState(byte state) {
    // Pose and the animation index restart so that the new state plays from its first frame.
    prevState = this.state;
    this.state = state;
    pose = 0;
    setAnimIndex(0);
  }

  /** 判断与hero的位置关系 */
  public final byte directionTo(Hero player) {
    // Horizontal wins ties: 3 or 2 when |dx| >= |dy|, otherwise 0 if the hero is higher, otherwise
    // 1, which also covers a hero on the same spot. Example: boss at (100,100) and hero at
    // (130,80) gives dx 30 >= dy 20, so 3.
    int playerX = player.getPosX();
    int playerY = player.getPosY();
    if (posX < playerX) {
      if (Math.abs(playerX - posX) >= Math.abs(playerY - posY)) {
        return 3;
      }
    }
    if (posX > playerX) {
      if (Math.abs(playerX - posX) >= Math.abs(playerY - posY)) {
        return 2;
      }
    }
    if (posY > playerY) {
      if (Math.abs(playerY - posY) >= Math.abs(playerX - posX)) {
        return 0;
      }
    }
    return 1;
  }
}
