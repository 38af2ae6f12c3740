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

  /** 返回第cellY列、第cellX行的图块，越界时取边缘 */
  public final byte getTile(int cellY, int cellX) {
    if (cellX > (rows - 1)) {
      cellX = rows - 1;
    } else if (cellX < 0) {
      cellX = 0;
    }
    if (cellY > (cols - 1)) {
      cellY = cols - 1;
    } else if (cellY < 0) {
      cellY = 0;
    }
    return tiles[cellX][cellY];
  }

  public final void draw(Graphics g) {
    // l:可见区域的起始列
    int l = -offsetX >> 4;  // / 16
    // t:可见区域的起始行
    int t = -offsetY >> 4;
    // 检测越界
    if (l < 0) {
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
      r = cols;
    }
    if (b > rows) {
      b = rows;
    }
    // Here y walks the columns and x walks the rows, matching tiles[row][column]; value 1 draws
    // tileImages[0].
    for (int y = l; y < r; y++) {
      for (int x = t; x < b; x++) {
        byte tileIndex = tiles[x][y];
        if (tileIndex == 0) {  // 实际图块从1开始
          continue;
        }
        g.drawImage(tileImages[tileIndex - 1],
            offsetX + (y << 4), offsetY + (x << 4), 0);
      }
    }
  }

  // 设置偏移
  public final void setOffset(int offsetX, int offsetY) {
    this.offsetX = offsetX;
    this.offsetY = offsetY;
  }
}
