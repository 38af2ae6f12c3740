/*
 * Holds one drop's position, picture and value from spawn until it is collected. The owner builds
 * it with the amount and kind, reads getBounds and getKind for pickup, and calls draw every frame.
 * Each draw both advances the short hop and paints the current animation cell. The hop is driven
 * by draw calls rather than time, so it lasts six painted frames and stops if the drop is not
 * drawn.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A defeated enemy's drop, 17x17, that hops for 6 draws: gold with its amount (kind 0), a stone
 * (kinds 1 to 3) or a treasure chest (kind 9).
 */
public final class Drop {
    private int posX;
    private int posY;
    private int kind;

    private Image image;

    private Rect bounds;
    private int amount;
    /**
     * Counts the remaining hop frames down from 6. At 0 the drop rests where the hop left it.
     */
    private byte timer;

    public Drop(Image image, int x, int y, int amount, int kind) {
        timer = 6;
        posX = x;
        posY = y;
        this.kind = kind;
        this.image = image;
        this.amount = amount;
        // Built once from the spawn point and never moved, so collision uses the start position
        // while the sprite travels. The tag holds the kind.
        bounds = new Rect(posX, posY, 17, 17, kind);
    }

    public final int getAmount() {
        return amount;
    }

    public final Rect getBounds() {
        return bounds;
    }

    public final void draw(Graphics g, Camera camera) {
        // Decrementing first means the switch sees 5, 4, 3, 2, 1 and 0 over six draws, and cases 3
        // and 0 leave the position alone.
        if (timer > 0) {
            timer--;
            // A positive kind arcs up and right, for a net dx +4 and dy -6 - 4 - 2 + 1 = -11.
            // Otherwise it rises 12 and falls 12, ending where it started. Ticks 3 and 0 do not
            // move.
            if (kind > 0) {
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
        // The camera offsets turn map coordinates into screen coordinates, both for the culling
        // test and for the draw position.
        int cameraX = camera.getOffsetX();
        int cameraY = camera.getOffsetY();
        // Culled against a fixed 240x320 view. The frame advances every second animFrame across 17
        // px cells.
        if (posX + 17 >= cameraX && posY + 17 >= cameraY && posX <= cameraX + 240 && posY <= cameraY + 320) {
            // animFrame cycles 0 to 5, so >> 1 selects cells at sx 0, 17 and 34, each shown for
            // two frames.
            Draw.drawRegion(g, image, posX - camera.getOffsetX(), posY - camera.getOffsetY(), (GameCanvas.animFrame >> 1) * 17, 0, 17, 17);
        }
    }

    public final int getKind() {
        return kind;
    }
}
