/*
 * Drives the equipment shop screen. update handles one key press per call: it either browses or,
 * once confirming is set, completes or cancels a purchase. paint draws from the same category, row
 * and confirming fields. Browsing moves category through four wrapping tabs and row through a
 * clamped list, and the right soft key resets the cursor and sets GameCanvas.screenState to 2.
 * getSelectedItem and getItemAt turn category plus row into a global item id that indexes
 * GameData.prices, itemInfo and equipDefense.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class EquipShop {
  /** 当前选项 */
  private int row;
  /** 当前选项栏 */
  private int category;
  /** 交易确认标志 */
  private boolean confirming;
  /** 选项栏文字 */
  private String[] categoryNames = {"食品","手套","服装","鞋子"};
  /** 商店背景图 */
  private Image background;

  public EquipShop(Image background) {
    this.background = background;
  }

  public final void update(Hero hero) {
    if (confirming) {
      // Inventory space is checked before addGold is called. A false result from addGold enters
      // scene 1 and adds no item. Food is added ten at a time and everything else one at a time.
      if (GameCanvas.leftSoftKey || GameCanvas.fireHeld) {  // 确认购买
        int item = getSelectedItem();
        int cost = GameData.prices[item];
        if (hero.isInventoryFull()) { // 背包中的物品达到上限
          GameCanvas.showMessage("道具栏已满，卖掉部分物品后再买新物品");
        } else {
          if (hero.addGold(- cost)) {
            GameCanvas.showMessage("购买成功");
            hero.addItem(new Gear(item), category == 0 ? 10 : 1);
          } else {  // 金币不足
            GameCanvas.enterScene(1);
          }
        }
        confirming = false;
      } else if (GameCanvas.rightSoftKey) {  // 返回按钮
        confirming = false;
      }
    } else {
      if (GameCanvas.leftHeld) {  // 光标左选
        Draw.playCursorMove();
        // Changing tab wraps between 0 and 3 and sends row back to the top, because the tabs have
        // different lengths.
        category = --category < 0 ? 3 : category;
        row = 0;
      } else if (GameCanvas.rightHeld) {  // 光标右选
        Draw.playCursorMove();
        category = ++category > 3 ? 0 : category;
        row = 0;
      } else if (GameCanvas.upHeld) {  // 光标向上
        Draw.playCursorMove();
        row = --row < 0 ? 0 : row;
      } else if (GameCanvas.downHeld) {  // 光标向下
        Draw.playCursorMove();
        // Food offers rows 0 to 8 and the other tabs rows 0 to 14; moving past either end leaves
        // row where it is.
        switch (category) {
          case 0:
            row = ++row > 8 ? 8 : row;
            break;
          default:
            row = ++row > 14 ? 14 : row;
            break;
        }
      } else if (GameCanvas.fireHeld || GameCanvas.leftSoftKey) {
        confirming = true;
      } else if (GameCanvas.rightSoftKey) {
        row = 0;
        category = 0;
        confirming = false;
        GameCanvas.screenState = 2;
      }
    }
    // Keys are cleared at the end of every call so that the same press is not handled again on the
    // next call.
    GameCanvas.clearKeys();
  }

  public final void paint(Graphics g, Image[] itemIcons) {
    int x = (240 - background.getWidth()) >> 1;
    int y = (320 - background.getHeight()) >> 1;
    // 绘制背景图
    g.drawImage(background, x, y, 0);
    // 绘制光标
    g.setColor(0xffffff);
    if (category == 0) {
      // The side marker moves 4 per row for food and 3 per row elsewhere, starting from 95, so the
      // last rows (8 and 14) land at y 127 and 137.
      g.fillRect(194, 39 + (row << 2) + 56, 3, 36);
    } else {
      g.fillRect(194, 39 + row * 3 + 56, 3, 26);
    }
    // 绘制选项名称
    int margin = (156 - 2 * GameData.charWidth) / 3;
    // Tab i is drawn at x = 42 + i * margin, where margin spaces four two-character labels across
    // 156.
    for (int i = 0; i < 4; i++) {
      Draw.drawTextColored(g, categoryNames[i],
          10 + i * margin + 32, 59,
          0x3300, 0x66ff33, 0);
    }
    // 绘制选项栏光标
    if (GameCanvas.animFrame < 3) {
      g.setColor(0xffdf2f);
    } else {
      g.setColor(0xc40707);
    }
    g.drawRect(10 + category * margin + 32, 58,
        2 * GameData.charWidth, GameData.lineHeight);
    if (GameCanvas.animFrame < 3) {
      g.setColor(0xc40707);
    } else {
      g.setColor(0xffdf2f);
    }
    g.drawRect(10 + category * margin + 32 - 1, 58 - 1,
        2 * GameData.charWidth + 2, GameData.lineHeight + 2);
    // 绘制装备信息:最多显示4行
    int offset = 0;
    // Four rows are visible. Past row 3 the window scrolls so that the cursor stays in the bottom
    // slot; for example, row 6 shows rows 3 to 6.
    if (row > 3) {  // 要绘制的选项超出了显示区域
      offset = row - 3;
    }
    for (int i = offset; i < offset + 4; i++) {
      int item = getItemAt(i);
      // 绘制装备图标
      g.drawImage(itemIcons[Draw.iconIndexOf(item)],
          48, 30 + (i - offset) * 23 + 56, 0);
      // 绘制装备名称
      if (item < 27) {  // 食品:显示一袋10个
        Draw.drawTextColored(g,
            GameData.itemInfo[item][0] + "10个",
            29 + 45, 29 + (i - offset) * 23 + 56,
            0x3300, 0x66ff33, 0);
      } else {
        Draw.drawTextColored(g, GameData.itemInfo[item][0],
            29 + 48, 29 + (i - offset) * 23 + 56,
            0x3300, 0x66ff33, 0);
      }
      // 显示价格
      Draw.drawTextColored(g, GameData.prices[item] + "",
          29 + 124, 29 + (i - offset) * 23 + 56,
          0x3300, 0x66ff33, 0);
    }
    // 绘制某个选项的防御力
    int item = getSelectedItem();
    // Equipment ids start at 27, so the first glove reads equipDefense[0].
    if (item > 26) {  // 特殊:显示装备防御力
      Draw.drawTextWrapped(g, "防御力" + GameData.equipDefense[item - 27],
          6, 179, 1, true);
    }
    // 绘制装备描述
    Draw.drawTextWrapped(g, GameData.itemInfo[getItemAt(row)][1],
        176 / GameData.charWidth - 1, 204, 3, true);
    // 绘制光标
    if (GameCanvas.animFrame < 3) {
      g.setColor(0xfef3d5);
    } else {
      g.setColor(0x3e6a65);
    }
    // The two outlines swap colours at animFrame 3, so the cursor blinks around the icon in slot
    // row minus offset.
    g.drawRect(48, 28 + 1 + (row - offset) * 23 + 56, 17, 15);
    if (GameCanvas.animFrame < 3) {
      g.setColor(0x3e6a65);
    } else {
      g.setColor(0xfef3d5);
    }
    g.drawRect(47, 28 + (row - offset) * 23 + 56, 19, 17);
    // 绘制操作表示
    Draw.drawOverlay(g);
    // 绘制确认交易表示
    if (confirming) {  // 确认购买
      Draw.drawCenteredText(g, "确认买入", 160);
    }
  }

  /** 表示光标当前所指向的商品 */
  private int getSelectedItem() {
    // 0-26:食品
    // 27-41:手套
    // 42-56:服装
    // 57起:鞋子
    switch (category) {
      // The category bases 0, 27, 42 and 57 split the id range, so tab 1 row 3 gives 30. The -1
      // result is reached only if category leaves 0..3, which the wrapping in update prevents.
      case 0:
        return row;
      case 1:
        return row + 27;
      case 2:
        return row + 42;
      case 3:
        return row + 57;
    }
    return -1;
  }

  /** 根据传入的索引返回对应的商品 */
  private int getItemAt(int index) {
    // Same mapping as getSelectedItem but for any index, so paint can list and describe rows other
    // than the selected one.
    switch (category) {
      case 0:
        return index;
      case 1:
        return index + 27;
      case 2:
        return index + 42;
      case 3:
        return index + 57;
    }
    return -1;
  }
}
