/*
 * Places a box on a map tile, converting the tile to pixels once and building a fixed 16x16
 * rectangle there for collision checks. Kind and map id are read back by callers; done starts
 * false and changes only through setDone.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Treasure box on one 16-pixel tile of one map. The hero opens it once (its kind picks the
 * reward, then setDone); actors and, once done, the hero are blocked by it. Camera drops done
 * boxes at the next map load.
 */
public final class TreasureBox {

    private Image image;
    private int posX, posY;
    private Rect bounds;
    private int kind;
    private int mapId;
    private boolean done;

    /**
     * The last argument (true for the map 18 box, false for the map 56 one) is read by no caller,
     * so it is not kept.
     */
    public TreasureBox(Image img, int tileX, int tileY, int kind, int mapId, boolean flag) {
        image = img;
        // Shifting by 4 multiplies by 16, so tile (3, 5) becomes pixel (48, 80).
        posX = tileX << 4;
        posY = tileY << 4;
        this.kind = kind;
        this.mapId = mapId;
        bounds = new Rect(posX, posY, 16, 16, kind);
    }

    public final Rect getBounds() {
        return bounds;
    }

    public final int getMapId() {
        return mapId;
    }

    public final int getKind() {
        return kind;
    }

    public final boolean isDone() {
        return done;
    }

    public final void setDone(boolean done) {
        this.done = done;
    }

    public final void draw(Graphics g, Camera camera) {
        // World position minus the camera offset gives the screen position.
        g.drawImage(image, posX - camera.getOffsetX(), posY - camera.getOffsetY(), Graphics.LEFT | Graphics.TOP);
    }
}
