package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Inventory item whose id byte decides its kind, slot and bonus; ids below 12 stack and show
 * their count.
 */
public final class Gear {

    private byte count;
    public byte itemId;
    public boolean equipped;
    private boolean stackable;
    private int defenseBonus;

    public Gear(int itemId) {
        // Values above 127 wrap to negative bytes and then stack.
        this.itemId = (byte) itemId;
        if (this.itemId < 12) {
            stackable = true;
        } else {
            stackable = false;
        }
        count = 1;
        if (this.itemId > 26) {
            // Ids from 27 index equipDefense from zero: id 27 reads entry 0 and id 30 reads entry
            // 3.
            defenseBonus = GameData.equipDefense[this.itemId - 27];
        }
    }

    public final void drawIcon(Graphics g, Image digits, Image icon, int x, int y, boolean showCount) {
        // Nothing is drawn without an icon.
        if (icon == null) {
            return;
        }
        g.drawImage(icon, x, y, Graphics.LEFT | Graphics.TOP);
        if (showCount && stackable) {
            Draw.drawNumber(g, digits, count, x + 22, y - 4);
        }
    }

    public final void drawDefense(Graphics g) {
        if (itemId > 26) {
            Draw.drawText(g, new StringBuffer("\u9632\u5fa1\u529b+").append(defenseBonus).toString(), GameData.charsPerLine, 179);
        }
    }

    public final byte getCount() {
        return count;
    }

    public final void setCount(int count) {
        this.count = (byte) count;
    }

    /**
     * Below 10: ids 3 to 5 give 3, the rest 4. From 10 to 25: 14 and 17 give 0, 15 and 18 give
     * 1, 16 and 19 give 2. Blocks of 15 from 27 give 0, 1 or 2. Every other id, including 26
     * and 72 up, gives -1.
     */
    public final int getSlotType() {
        if (itemId < 10) {
            if (itemId > 2 && itemId < 6) {
                return 3;
            }
            return 4;
        }
        if (itemId < 26) {
            switch (itemId) {
                case 14:
                case 17: {
                    return 0;
                }
                case 15:
                case 18: {
                    return 1;
                }
                case 16:
                case 19: {
                    return 2;
                }
            }
        } else {
            if (itemId > 26 && itemId < 42) {
                return 0;
            }
            if (itemId > 41 && itemId < 57) {
                return 1;
            }
            if (itemId > 56 && itemId < 72) {
                return 2;
            }
        }
        return -1;
    }
}
