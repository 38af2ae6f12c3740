package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Equipment item whose level byte decides its kind, slot and bonus.
 */
public final class Gear {

    private byte iconIndex;
    public byte level;
    public boolean equipped;
    private boolean isWeapon;
    private int defenseBonus;

    public Gear(int level) {
        // Values above 127 wrap to negative bytes and then count as weapons.
        this.level = (byte) level;
        if (this.level < 12) {
            isWeapon = true;
        } else {
            isWeapon = false;
        }
        iconIndex = 1;
        if (this.level > 26) {
            // Levels from 27 index equipDefense from zero: level 27 reads entry 0 and level 30
            // reads entry 3.
            defenseBonus = GameData.equipDefense[this.level - 27];
        }
    }

    public final void drawIcon(Graphics g, Image weaponImg, Image bgImg, int x, int y, boolean showWeapon) {
        // Nothing is drawn without a background image.
        if (bgImg == null) {
            return;
        }
        g.drawImage(bgImg, x, y, Graphics.LEFT | Graphics.TOP);
        if (showWeapon && isWeapon) {
            Draw.drawNumber(g, weaponImg, iconIndex, x + 22, y - 4);
        }
    }

    public final void drawDefense(Graphics g) {
        if (level > 26) {
            Draw.drawText(g, new StringBuffer("\u9632\u5fa1\u529b+").append(defenseBonus).toString(), GameData.charsPerLine, 179);
        }
    }

    public final byte getIconIndex() {
        return iconIndex;
    }

    public final void setIconIndex(int index) {
        iconIndex = (byte) index;
    }

    /**
     * Below 10: levels 3 to 5 give 3, the rest 4. From 10 to 25: 14 and 17 give 0, 15 and 18 give
     * 1, 16 and 19 give 2. Blocks of 15 from 27 give 0, 1 or 2. Every other level, including 26
     * and 72 up, gives -1.
     */
    public final int getSlotType() {
        if (level < 10) {
            if (level > 2 && level < 6) {
                return 3;
            }
            return 4;
        }
        if (level < 26) {
            switch (level) {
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
            if (level > 26 && level < 42) {
                return 0;
            }
            if (level > 41 && level < 57) {
                return 1;
            }
            if (level > 56 && level < 72) {
                return 2;
            }
        }
        return -1;
    }
}
