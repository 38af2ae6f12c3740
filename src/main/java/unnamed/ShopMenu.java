/*
 * Runs a shop whose stock depends on the static camp, which every instance shares. Camp 0 sells
 * four stat boosts paid in gold; any other camp sells six items paid in hero.stones. update and
 * paint share selected and confirming. Outside camp 0, offsetByCamp shifts list indices by four so
 * that both lists can live in shared tables such as prices and GameData.itemInfo. A stat purchase
 * ends with hero.recalcStats, and an item purchase adds Gear(14 + selected).
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** 商店菜单 */
public final class ShopMenu {
  /** 选中项 */
  private int selected;
  /** 交易确认标志 */
  private boolean confirming;
  /** 阵营名称 */
  private String[] campNames = {"女神", "魔神"} ;
  /** 价格数组 */
  private int[] prices = {32000, 30000, 35000, 45000} ;
  /** 背景图 */
  private Image background;
  /** 阵营标志 */
  private static int camp;

  public ShopMenu(Image bg) {
    background = bg;
  }

  /** 设置阵营 */
  public static final void setCamp(int newCamp) {
    camp = newCamp;
  }

  /** 获取阵营 */
  public static final int getCamp() {
    return camp;
  }

  /**
   * Handles one input per call. While confirming, the left soft key or fire buys
   * and the right one cancels; otherwise keys move the cursor or open confirmation. clearKeys at the end
   * consumes the key so it is not acted on twice.
   */
  public final void update(Hero hero) {
    if (confirming) {
      if (GameCanvas.leftSoftKey || GameCanvas.fireHeld) {  // 确认购买
        if (camp == 0) {  // 女神阵营买属性
          // In camp 0 the index is unchanged, so selected 3 costs 45000 and raises four stats by
          // 20. No inventory check is made here, because nothing is added to the inventory.
          if (hero.addGold(- prices[offsetByCamp(selected)])) {
            GameCanvas.showMessage("物品已使用，属性得到提升，请及时进行保存！");
            switch (selected) {
              case 0:
                hero.vitality += 18;
                break;
              case 1:
                hero.points += 18;
                break;
              case 2:
                hero.intelligence += 18;
                break;
              case 3:
                hero.intelligence += 20;
                hero.vitality += 20;
                hero.strength += 20;
                hero.points += 20;
                break;
            }
            hero.recalcStats();
          } else {  // 金币不足
            GameCanvas.enterScene(2);
          }
        } else {  // 魔神阵营买道具
          // Each stone item needs a fixed amount of one or two stone types; for example, selected
          // 2 takes 999 of stones[2]. A shortage enters scene 19, 20 or 21 for stones[0], [1] or
          // [2], and stones are deducted only when every check passes.
          if (hero.isInventoryFull()) {  // 道具栏已满
            GameCanvas.showMessage("道具栏已满");
          } else {
            switch (selected) {
              case 0:
                if (hero.stones[2] < 750) {
                  GameCanvas.enterScene(21);
                } else {
                  hero.stones[2] -= 750;
                  hero.addItem(new Gear(14 + selected), 1);
                  GameCanvas.showMessage("购买成功");
                }
                break;
              case 1:
                // When both kinds are short, stones[0] is reported, so scene 19 wins.
                if (hero.stones[2] < 800 || hero.stones[0] < 800) {
                  if (hero.stones[0] < 800) {
                    GameCanvas.enterScene(19);
                  } else {
                    GameCanvas.enterScene(21);
                  }
                } else {
                  hero.stones[2] -= 800;
                  hero.stones[0] -= 800;
                  hero.addItem(new Gear(14 + selected), 1);
                  GameCanvas.showMessage("购买成功");
                }
                break;
              case 2:
                if (hero.stones[2] < 999) {
                  GameCanvas.enterScene(21);
                } else {
                  hero.stones[2] -= 999;
                  hero.addItem(new Gear(14 + selected), 1);
                  GameCanvas.showMessage("购买成功");
                }
                break;
              case 3:
                if (hero.stones[0] < 800) {
                  GameCanvas.enterScene(19);
                } else {
                  hero.stones[0] -= 800;
                  hero.addItem(new Gear(14 + selected), 1);
                  GameCanvas.showMessage("购买成功");
                }
                break;
              case 4:
                // Here, when both kinds are short, scene 20 for stones[1] is shown.
                if (hero.stones[1] < 800 || hero.stones[2] < 800) {
                  if (hero.stones[1] < 800) {
                    GameCanvas.enterScene(20);
                  } else {
                    GameCanvas.enterScene(21);
                  }
                } else {
                  hero.stones[2] -= 800;
                  hero.stones[1] -= 800;
                  hero.addItem(new Gear(14 + selected), 1);
                  GameCanvas.showMessage("购买成功");
                }
                break;
              case 5:
                if (hero.stones[0] < 999) {
                  GameCanvas.enterScene(19);
                } else {
                  hero.stones[0] -= 999;
                  hero.addItem(new Gear(14 + selected), 1);
                  GameCanvas.showMessage("购买成功");
                }
                break;
            }
          }
        }
        // The prompt closes whatever the outcome, including a full inventory.
        confirming = false;
      } else if (GameCanvas.rightSoftKey) {  // 返回
        confirming = false;
      }
    } else {
      if (GameCanvas.fireHeld || GameCanvas.leftSoftKey) {  // 确认
        confirming = true;
      } else if (GameCanvas.rightSoftKey) {  // 返回
        selected = 0;
        confirming = false;
        GameCanvas.clearMessages();
        // Leaving clears pending messages and resets the cursor before handing control back
        // through screenState 2.
        GameCanvas.screenState = 2;
      } else if (GameCanvas.upHeld) {  // 向上
        Draw.playCursorMove();
        selected = --selected < 0 ? 0 : selected;
      } else if (GameCanvas.downHeld) {  // 向下
        Draw.playCursorMove();
        if (camp == 0) {
          // Camp 0 has four entries (0 to 3) and the other camp six (0 to 5).
          selected = ++selected > 3 ? 3 : selected;
        } else {
          selected = ++selected > 5 ? 5 : selected;
        }
      }
    }
    GameCanvas.clearKeys();
  }

  public final void paint(Graphics g, Image[] itemIcons) {
    g.drawImage(background, 0, 0, 0);
    g.setColor(0xffffff);
    if (camp != 0) {  // 魔神阵营
      // Only the six-item list draws the side marker, at 8 per entry from 96, so entry 5 sits at
      // 136.
      g.fillRect(194, 56 + 40 + (selected << 3), 3, 26);
      Draw.drawText(g, campNames[1], 2, 1);
    } else {
      Draw.drawText(g, campNames[0], 2, 1);
    }
    int offset = 0;
    // Only the six-item list can exceed four rows; selected 5 shows rows 2 to 5.
    if (selected > 3) {  // 要绘制的选项超出了显示区域
      offset = selected - 3;
    }
    for (int i = offset; i < offset + 4; i++) {
      // item is i in camp 0 and i + 4 otherwise. Adding 10 then reads itemInfo entries 10 to 13 or
      // 14 to 19, the same ids that Gear receives on purchase.
      int item = offsetByCamp(i);
      int icon = 0;
      // Maps the camp-adjusted id to an icon index; ids above 8 (that is, 9) use icon 13.
      switch (item) {
        case 0:
          icon = 0;
          break;
        case 1:
          icon = 5;
          break;
        case 2:
          icon = 4;
          break;
        case 3:
          icon = 3;
          break;
        case 4:
          icon = 8;
          break;
        case 5:
          icon = 11;
          break;
        case 6:
          icon = 14;
          break;
        case 7:
          icon = 7;
          break;
        case 8:
          icon = 10;
          break;
        default:
          icon = 13;
          break;
      }
      // 绘制图标
      g.drawImage(itemIcons[icon], 48, 30 + ((i - offset) * 23) + 56, 0);
      // 绘制名称
      Draw.drawTextColored(
          g, GameData.itemInfo[item + 10][0],
          48 + 29, 29 + (i - offset) * 23 + 56,
          0xffdf2f, 0xc40707, 0);
    }
    // 绘制描述
    if (camp == 0) {  // 女神阵营
      Draw.drawTextWrapped(g, GameData.itemInfo[selected + 10][1],
          176 / GameData.charWidth - 1, 176, 4, true);
    } else {
      Draw.drawTextWrapped(g, GameData.itemInfo[selected + 14][1],
          176 / GameData.charWidth - 1, 176, 4, true);
    }
    // 绘制光标
    if (GameCanvas.animFrame < 3) {
      g.setColor(0xfef3d5);
    } else {
      g.setColor(0x3e6a65);
    }
    g.drawRect(48, 28 + 1 + (selected - offset) * 23 + 56, 17, 15);
    if (GameCanvas.animFrame < 3) {
      g.setColor(0x3e6a65);
    } else {
      g.setColor(0xfef3d5);
    }
    g.drawRect(47, 28 + (selected - offset) * 23 + 56, 19, 17);
    // 绘制操作表示
    Draw.drawOverlay(g);
    // 绘制确认交易表示
    if (confirming) {  // 确认购买
      Draw.drawCenteredText(g, "确认买入", 160);
    }
  }

  /** 偏移索引 */
  private static int offsetByCamp(int index) {
    // Reads the shared static camp, so a setCamp call changes the result for every ShopMenu.
    if (camp == 0) {  // 不偏移
      return index;
    } else {  // 魔神商店的条目排在女神商店的4条之后
      return index + 4;
    }
  }
}
