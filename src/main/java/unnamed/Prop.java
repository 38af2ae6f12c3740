/*
 * Places a static scene prop with a collision Rect of frameWidth by frameHeight, which getBounds
 * centres along the bottom of the image. A mirrored prop draws the image and a flipped copy beside
 * it, so culling and bounds treat it as twice the image width.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/** 场景中的道具 */
public final class Prop {
  /** 位置坐标 */
  private int x;
  private int y;

  /** 图片的宽度、高度:整张图片 */
  private int width;
  private int height;
  /** 图片的宽度、高度:单独帧 */
  private int frameWidth;
  private int frameHeight;

  /** 道具的矩形碰撞区 */
  private Rect bounds;
  /** 道具图片 */
  private Image image;

  /** 是否镜像 */
  private boolean mirrored;
  /** 是否存活 */
  private boolean active;

  // image:道具图片
  // x:道具绘制的X坐标
  // y:道具绘制的Y坐标
  // frameWidth:碰撞区的宽度
  // frameHeight:碰撞区的高度
  // mirrored:是否镜像图片
  public Prop(
      Image image,
      int x, int y, int frameWidth, int frameHeight,
      boolean mirrored, boolean center) {
    this.x = x;
    this.y = y;
    this.frameWidth = frameWidth;
    this.frameHeight = frameHeight;
    this.mirrored = mirrored;
    active = true;
    this.image = image;
    width = this.image.getWidth();
    height = this.image.getHeight();
    if (active) {
      bounds = new Rect(this.frameWidth, this.frameHeight, 0xffffffff);
    }
  }

  /** 返回矩形碰撞区 */
  public final Rect getBounds() {
    // The same Rect is repositioned and returned on every call, so all callers share one object.
    if (bounds == null) {
      return null;
    }
    if (mirrored) {
      // Example: width 32 and frameWidth 20 give x + 22 when mirrored (centred on 64) and x + 6
      // otherwise. The box's bottom edge always meets the image's bottom.
      bounds.setPosX(x + ((width << 1) - frameWidth) / 2);
      bounds.setPosY(y + height - frameHeight);
    } else {
      bounds.setPosX(x + (width - frameWidth) / 2);
      bounds.setPosY(y + height - frameHeight);
    }
    return bounds;
  }

  public final void draw(Graphics g, Camera camera) {
    boolean visible = false;
    if (mirrored) {
      // The prop is drawn only if its extent overlaps the 240 by 320 view.
      if ((x + (width << 1)) >= camera.getOffsetX() &&
          (y + height) >= camera.getOffsetY() &&
          x <= camera.getOffsetX() + 240 &&
          y <= camera.getOffsetY() + 320) {
        visible = true;
      }
    } else {
      if ((x + width) >= camera.getOffsetX() &&
          (y + height) >= camera.getOffsetY() &&
          x <= camera.getOffsetX() + 240 &&
          y <= camera.getOffsetY() + 320) {
        visible = true;
      }
    }
    if (visible) {
      int cameraX = camera.getOffsetX();
      int cameraY = camera.getOffsetY();
      if (mirrored) {
        g.drawImage(image, x - cameraX, y - cameraY, 0);
        // The flipped copy starts at x + width, directly after the original.
        Draw.drawTransformed(
            g, image, width, height, Sprite.TRANS_MIRROR,
            x + width - cameraX, y - cameraY, 0);
      } else {
        g.drawImage(image, x - cameraX, y - cameraY, 0);
      }
    }
  }

  /** 返回下底Y坐标 */
  public final int getBottom() {
    return y + height;
  }
}
