/*
 * Holds one gem's level and kind, taking its starting name and level cap from GameData tables
 * indexed by kind. getPower and getCost both grow with level, and setLevel can also rename some
 * kinds.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** 宝石类 */
public final class Gem {
  /** 宝石等级 */
  private byte level;
  /** 宝石类型 */
  private byte kind;
  /** 宝石名称 */
  private String name;
  /** 最高等级 */
  private byte maxLevel;
  /** 攻击力加成 */
  private static int baseBonus = 2;

  public Gem(byte kind) {
    level = 1;
    this.kind = kind;
    name = GameData.skillNames[kind];
    maxLevel = GameData.skillMaxLevels[kind];
  }

  /** 计算攻击力，最大不超过999 */
  public final int getPower() {
    // The bonus steps up at multiples of 3, 5, 9, 15 and 21. Level 5 gives 2 + 40 + 12 + 35 = 89,
    // and level 24 (1010) is the first level to exceed the cap.
    int power =
        baseBonus + (level << 3) +
        (level / 3) * 12 + (level / 5) * 35 +
        (level / 9) * 90 + (level / 15) * 200 +
        (level / 21) * 200;
    // 最大攻击力不得超过999
    if (power > 999) {
      power = 999;
    }
    return power;
  }

  /** 绘制图标 */
  public static void drawIcon(Image img, Graphics g, int x, int y) {
    g.drawImage(img, x, y, 0);
  }

  /** 获取等级 */
  public final byte getLevel() {
    return level;
  }

  /**
   * 设置等级:有一些宝石需要达到一定等级,
   * 名称发生变化
   */
  public final void setLevel(int level) {
    // A rename happens only when the new level equals the threshold exactly. Levels above 127 wrap
    // when stored in the byte.
    this.level = (byte) level;
    switch (kind) {
      case 4:
        if (this.level == 6) {
          name = "风云石";
        }
        break;
      case 5:
        if (this.level == 6) {
          name = "天神烈风";
        }
        break;
      case 8:
        if (this.level == 4) {
          name = "烈风暗蚀";
        }
        break;
      case 11:
        if (this.level == 6) {
          name = "狂魔风暴";
        }
        break;
    }
  }

  /** 获取名称 */
  public final String getName() {
    return name;
  }

  /** 获取最高等级 */
  public final byte getMaxLevel() {
    return maxLevel;
  }

  /** 获取强化花费:50+当前等级*kind*8 */
  public final int getCost() {
    // For example, kind 4 at level 3 costs 50 + 96 = 146.
    return 50 + ((kind * level) << 3);
  }
}
