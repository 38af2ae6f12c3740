/*
 * Shows a loading tip screen that fills a progress bar over 3000 ms. load records the start time,
 * copies one random line from the script resource into the shared tipText buffer and moves to the
 * next entry animation phase. paint runs each frame to draw the grid animation for the current
 * phase, the bar, and the tip on screens 2 and 16. After the wait, a held key or leaving screen 2
 * clears loaded so that the next load call reads a new tip. startTime only means something after
 * load has run.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/** 提示屏幕 */
public final class LoadingScreen {
  /** 已经载入 */
  private boolean loaded = false ;
  /** 开始时间 */
  private int startTime ;
  /** 读取到的文字 */
  private static StringBuffer tipText ;
  /** 当前阶段 */
  private byte phase ;
  /** X、Y方向偏移 */
  private int scrollX, scrollY ;
  /** 单例标志 */
  private static LoadingScreen instance = null;

  /**
   * tipText is static but rebuilt here, and getInstance creates only one instance.
   */
  private LoadingScreen() {
    tipText = new StringBuffer();
  }

  /** 获取实例 */
  public static LoadingScreen getInstance() {
    if (instance == null) {
      instance = new LoadingScreen();
    }
    return instance;
  }

  public final void paint(Graphics g, int before) {
    // 进入时有一个动画效果
    switch (phase) {
      case 0:
        GridPainter.drawRows(g, 0, 0, 240, 1, scrollX++, 35);
        break;
      case 1:
        GridPainter.drawColumns(g, 0, 0, 1, 320, scrollX++, 35);
        break;
      case 2:
        GridPainter.drawRows(g, 0, 0, 240, 1, scrollY++, 35);
        GridPainter.drawColumns(g, 0, 0, 1, 320, scrollX++, 35);
        break;
    }
    // 计算进度，最多3000毫秒
    int elapsedMs;
    // Elapsed time is capped at 3000 ms so the progress bar stops when full.
    if ((elapsedMs = (int) (Camera.now() - startTime)) >= 3000) {
      elapsedMs = 3000;
      if (GameCanvas.anyKeyHeld ||
          GameCanvas.screenState != 2 ||
          GameCanvas.tutorialMode) {
        // Clearing loaded lets the next load pick a new line. Outside tutorial and while still on
        // screen 2, there is a 30 percent chance of switching to screen 16, with the ShopMenu camp
        // chosen 50/50.
        loaded = false;
        // 有一定几率进入对话框
        if (!GameCanvas.tutorialMode && Draw.chance(30) &&
            GameCanvas.screenState == 2) {
          // 显示对话框
          GameCanvas.screenState = 16;
          // 随机生成哪方阵营
          if (Draw.chance(50)) {
            ShopMenu.setCamp(0);
          } else {
            ShopMenu.setCamp(1);
          }
        }
      }
      // This runs on every paint after the wait while the state is 16, including the paint that
      // has just switched to it.
      if (GameCanvas.screenState == 16) {
        // 按阵营显示对话框内容
        GameCanvas.showMessage(GameData.tipMessages[ShopMenu.getCamp()]);
      }
      Draw.drawRegion(g, Draw.arrowImage, 229 - GameCanvas.animFrame, 309, 33, 0, 11, 11);
      // Once the wait has finished, both scroll values stay at 10.
      scrollY = scrollX = 10;
    }
    // 绘制信息
    if (GameCanvas.screenState == 16 ||
        GameCanvas.screenState == 2) {
      if (!GameCanvas.tutorialMode) {
        Draw.drawText(g, "小窍门", GameData.charsPerLine, 10);
        Draw.drawText(g, tipText.toString(),
            GameData.charsPerLine, 40);
      }
    }
    // 绘制进度
    if (scrollX > 1) {
      g.setColor(0x66ff33);
      // The bar scales 0 to 3000 ms onto 200 pixels, so 1500 ms fills 100 pixels, half the outline
      // drawn below it.
      int progress = elapsedMs * 200 / 3000;
      g.fillRoundRect(20, 260, progress, 4, 4, 4);
      g.setColor(0xffdf2f);
      g.drawRoundRect(20, 260, 200, 4, 4, 4);
    }
  }

  /** 是否已读取 */
  public final boolean isLoaded() {
    return loaded;
  }

  public final void load(boolean loadText) {
    // Repeated calls do nothing until paint clears loaded after the wait.
    if (loaded) {
      return;
    }
    loaded = true;
    startTime = (int) Camera.now();
    // The file is read in sequence, so a randomLine of 2 skips the header and two entries and
    // takes the third entry as the tip.
    int randomLine = Draw.random(33, true);
    DataInputStream in = new DataInputStream(Camera.openResource(
        this.getClass(), "/script/load.s"));
    try {
      // 跳过首行
      in.readUTF();
      for (int i = 0; i < randomLine; i++) {
        in.readUTF();
      }
      // The buffer is emptied only after the skipped reads, so if one of those reads fails the
      // previous text stays.
      tipText.delete(0, tipText.length());
      tipText.append(in.readUTF());
      in.close();
    } catch (IOException e) {
      System.out.println("load utf error!");
    }
    // Resetting the scroll values restarts the entry animation. Every phase increments scrollX on
    // each paint, so the progress bar appears from the second paint after a load.
    scrollY = scrollX = 0;
    // phase cycles through 0, 1 and 2 over successive loads.
    phase++;
    if (phase > 2) {
      phase = 0;
    }
  }
}
