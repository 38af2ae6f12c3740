package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Short-lived 17x17 effect that lasts 6 draws and carries a damage value.
 */
public final class Effect2 {
    private int posX;
    private int posY;
    private int direction;

    private Image image;

    private Rect bounds;
    private int damage;
    private byte timer;

    public Effect2(Image image, int x, int y, int damage, int dir) {
        timer = 6;
        posX = x;
        posY = y;
        direction = dir;
        this.image = image;
        this.damage = damage;
        // Built once from the spawn point and never moved, so collision uses the start position
        // while the sprite travels. The tag holds the direction.
        bounds = new Rect(posX, posY, 17, 17, direction);
    }

    public final int getDamage() {
        return damage;
    }

    public final Rect getBounds() {
        return bounds;
    }

    public final void draw(Graphics g, Camera camera) {
        if (timer > 0) {
            timer--;
            // A positive direction arcs up and right, for a net dx +4 and dy -6 - 4 - 2 + 1 = -11.
            // Otherwise it rises 12 and falls 12, ending where it started. Ticks 3 and 0 do not
            // move.
            if (direction > 0) {
                switch (timer) {
                    case 5:
                        posY -= 6;
                        posX++;
                        break;
                    case 4:
                        posY -= 4;
                        posX++;
                        break;
                    case 2:
                        posY -= 2;
                        posX++;
                        break;
                    case 1:
                        posY += 1;
                        posX++;
                        break;
                }
            } else {
                switch (timer) {
                    case 5:
                        posY -= 8;
                        break;
                    case 4:
                        posY -= 4;
                        break;
                    case 2:
                        posY += 4;
                        break;
                    case 1:
                        posY += 8;
                        break;
                }
            }
        }
        int cameraX = camera.getOffsetX();
        int cameraY = camera.getOffsetY();
        // Culled against a fixed 240x320 view. The frame advances every second animFrame across 17
        // px cells.
        if (posX + 17 >= cameraX && posY + 17 >= cameraY && posX <= cameraX + 240 && posY <= cameraY + 320) {
            Draw.drawRegion(g, image, posX - camera.getOffsetX(), posY - camera.getOffsetY(), (GameCanvas.animFrame >> 1) * 17, 0, 17, 17);
        }
    }

    public final int getDirection() {
        return direction;
    }
}
