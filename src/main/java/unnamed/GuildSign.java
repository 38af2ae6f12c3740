/*
 * Places a sign image centred on a 16-pixel map cell, culls and draws it relative to the camera,
 * and for kinds 0, 1 and 16 adds a fixed two-colour label above it. The collision Rect is built
 * once from the adjusted position. drawHitFlash counts down five timers, drawing a small two-frame
 * sprite above the sign for each timer that is positive.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GuildSign {

    private Image image;
    private int posX, posY;
    private Rect bounds;
    private int width;
    private int height;
    private int kind;
    private byte[] hitTimers;
    private boolean flashing;

    public GuildSign(Image img, int cellX, int cellY, int w, int h, int type, boolean flash) {
        image = img;
        posX = (cellX << 4);
        posY = (cellY << 4);
        width = w;
        height = h;
        kind = type;
        hitTimers = new byte[5];
        // Cell coordinates were scaled by 16, and these lines centre the image on the w by h area.
        // Example: cellX 3 gives 48, and a 32-wide image with w 16 shifts left by 8 to 40.
        posX -= (img.getWidth() - w) >> 1;
        posY -= (img.getHeight() - h) >> 1;
        flashing = false;
        bounds = new Rect(posX, posY, w, h, type);
    }

    public final Rect getBounds() {
        return bounds;
    }

    public final void render(Graphics g, Camera cam) {
        int camX = cam.getOffsetX();
        int camY = cam.getOffsetY();
        // skip signs outside the 240x320 view
        if (posX + width < camX
                || posY + height < camY
                || posX > camX + 240
                || posY > camY + 320) {
            return;
        }
        if (flashing) {
            Draw.drawTransformed(g, image, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR, posX - camX, posY - camY, 0);
        } else {
            g.drawImage(image, posX - camX, posY - camY, Graphics.LEFT | Graphics.TOP);
        }
        
        if (kind == 0 || kind == 1 || kind == 16) {
            int textX = posX - (GameData.charWidth << 1) - camX;
            int textY = posY - height - camY;
            // The fill and outline colours swap once animFrame reaches 3, so the label alternates.
            if (GameCanvas.animFrame < 3) {
                Draw.drawTextColored(g, "  \u6d77\u5546\u534f\u4f1a", textX, textY, 0xFFDF2F, 0xC40707, 0);
            } else {
                Draw.drawTextColored(g, "  \u6d77\u5546\u534f\u4f1a", textX, textY, 0xC40707, 0xFFDF2F, 0);
            }
        }
    }

    public final int getKind() {
        return kind;
    }

    public final void drawHitFlash(Camera cam, Graphics g, Image spriteImg) {
        int sx = cam.getOffsetX();
        int sy = cam.getOffsetY();
        // Each positive timer draws the same 12 by 16 region 20 pixels above the sign, taking
        // source column 0 or 12 by animFrame parity.
        for (int i = 0; i < 5; i++) {
            if (hitTimers[i] > 0) {
                hitTimers[i]--;
                Draw.drawRegion(g, spriteImg, (posX - sx), (posY - sy) - 20, 
                        12 * (GameCanvas.animFrame % 2), 0, 12, 16);
            }
        }
    }
}
