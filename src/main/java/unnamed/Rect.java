/*
 * Axis-aligned box for collision tests. overlaps compares the distance between centres with the
 * sum of half-sizes. hitsTile checks the four corners against a 16 px tile grid.
 */
package unnamed;

public final class Rect {
    private int posX;
    private int posY;
    private int width;
    private int height;

    public int tag;

    public Rect(int x, int y, int w, int h, int tag) {
        posX = x;
        posY = y;
        width = w;
        height = h;
        this.tag = tag;
    }

    /**
     * Position starts at 0, and tag is set to -1.
     */
    public Rect(int w, int h, int tag) {
        width = w;
        height = h;
        this.tag = -1;
    }

    public final boolean overlaps(Rect other) {
        if (other == null) {
            return false;
        } else {
            // Boxes (0,0,10,10) and (10,0,10,10) have centres 10 apart, which is not below 10, so
            // touching edges don't count. Halving is integer division, so odd sizes lose a pixel.
            if (Math.abs(posX + width / 2 - other.posX - other.width / 2) < width / 2 + other.width / 2
                    && Math.abs(posY + height / 2 - other.posY - other.height / 2) < height / 2 + other.height / 2) {
                return true;
            } else {
                return false;
            }
        }
    }

    public final boolean hitsTile(TileMap tileMap) {
        // Shifting by 4 maps pixels to 16 px tiles: posX 20 with width 26 gives columns 1 and 2.
        int left = posX >> 4;
        int top = posY >> 4;
        int right = (posX + width) >> 4;
        int bottom = (posY + height) >> 4;
        if (tileMap.getTile(left, top) != 0) {
            return true;
        } else if (tileMap.getTile(left, bottom) != 0) {
            return true;
        } else if (tileMap.getTile(right, top) != 0) return true;
        else return tileMap.getTile(right, bottom) != 0;
    }

    public final void setPosX(int x) {
        posX = x;
    }

    public final void setPosY(int y) {
        posY = y;
    }

    public final void setHeight(int h) {
        height = h;
    }

    public final void setWidth(int w) {
        width = w;
    }
}
