/*
 * Stores a byte grid indexed tiles[row][col], where 0 is empty and n draws tileImages[n - 1].
 * getTile clamps lookups to the map edge. draw paints only the tiles near the current offset, so
 * setOffset must be called before each draw.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** 地图 */
public final class TileMap {
  /** 地图数据 */
  private byte[][] tiles;
  /** 地图列数 */
  private int cols;
  /** 地图行数 */
  private int rows;

  /** 图块图集 */
  private Image[] tileImages;
  /** X、Y方向的偏移 */
  private int offsetX;
  private int offsetY;

  /** 构造函数 */
  public TileMap(Image[] tileImages, byte[][] tiles, int cols, int rows) {
    this.tileImages = tileImages;
    this.tiles = tiles;
    this.cols = cols;
    this.rows = rows;
  }

  /** 返回第col列、第row行的图块，越界时取边缘 */
  public final byte getTile(int col, int row) {
    // Out-of-range indices clamp to the edge: col -3 reads column 0, and col cols + 5 reads column
    // cols - 1.
    if (row > (rows - 1)) {
      row = rows - 1;
    } else if (row < 0) {
      row = 0;
    }
    if (col > (cols - 1)) {
      col = cols - 1;
    } else if (col < 0) {
      col = 0;
    }
    return tiles[row][col];
  }

  public final void draw(Graphics g) {
    // l:可见区域的起始列
    int l = -offsetX >> 4;  // / 16
    // t:可见区域的起始行
    int t = -offsetY >> 4;
    // 检测越界
    if (l < 0) {
      // draw adds the offset to tile positions, so offsetX -40 starts at column 40 >> 4 = 2. A
      // positive offset gives a negative start, which is clamped here.
      l = 0;
    }
    if (t < 0) {
      t = 0;
    }
    // r:可见区域的结束列
    int r = l + 15 + 1;
    // b:可见区域的结束行
    int b = t + 20 + 1;
    // 检测越界
    if (r > cols) {
      // 16 columns and 21 rows cover a 240 by 320 view plus one partly visible tile in each
      // direction, clamped to the map size.
      r = cols;
    }
    if (b > rows) {
      b = rows;
    }
    // tiles is indexed [row][column]; value 1 draws tileImages[0].
    for (int col = l; col < r; col++) {
      for (int row = t; row < b; row++) {
        byte tileIndex = tiles[row][col];
        if (tileIndex == 0) {  // 实际图块从1开始
          continue;
        }
        g.drawImage(tileImages[tileIndex - 1],
            offsetX + (col << 4), offsetY + (row << 4), 0);
      }
    }
  }

  // 设置偏移
  public final void setOffset(int offsetX, int offsetY) {
    this.offsetX = offsetX;
    this.offsetY = offsetY;
  }
}
