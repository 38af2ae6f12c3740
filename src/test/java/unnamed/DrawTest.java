/*
 * Checks Draw's helpers against a real graphics surface and against mocks: region clipping and
 * clip restore, random bounds and percent rolls, and centring of wrapped and single-line text.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

class DrawTest extends GameTestBase {

  /** Effect passes source x -5 and Camera a cell taller than the image: only the image's part draws. */
  @Test
  void regionReachingOutsideTheImageIsClippedAndTheClipRestored() {
    int[] red = new int[10 * 10];
    java.util.Arrays.fill(red, 0xFFFF0000);
    // A solid 10x10 red image, so any red pixel on screen came from it.
    Image cellSheet = Image.createRGBImage(red, 10, 10, false);
    // White background, so untouched pixels read 0xFFFFFF.
    g.setColor(0xFFFFFF);
    g.fillRect(0, 0, 240, 320);

    // Source x -5 puts the image's column 0 at screen x 25, and screen x 20-24 has no source. The
    // 30-pixel height reaches past the image's 10 rows, so red covers only x 25-29, y 20-29.
    Draw.drawRegion(g, cellSheet, 20, 20, -5, 0, 10, 30);

    assertEquals(0xFFFFFF, pixel(shot, 24, 22), "cell part left of the image stays empty");
    assertEquals(0xFF0000, pixel(shot, 25, 22));
    assertEquals(0xFF0000, pixel(shot, 29, 29));
    assertEquals(0xFFFFFF, pixel(shot, 30, 22), "nothing past the cell's width");
    assertEquals(0xFFFFFF, pixel(shot, 27, 30), "nothing below the image");
    // The clip must be back to the full 240x320 screen, or later draws would be cut to this
    // region.
    assertEquals(0, g.getClipX());
    assertEquals(0, g.getClipY());
    assertEquals(240, g.getClipWidth());
    assertEquals(320, g.getClipHeight());
  }

  @Test
  void randomRangesAndPercentRoll() {
    boolean[] seen = new boolean[3];
    // 300 draws make it very unlikely that any of 0, 1 or 2 is never seen.
    for (int i = 0; i < 300; i++) {
      int r = Draw.random(3, true);
      assertTrue(r >= 0 && r < 3, "exclusive bound: " + r);
      seen[r] = true;
      assertEquals(0, Draw.random(0, false), "a zero bound without exclusive gives 0");
      int up = Draw.random(4, false);
      assertTrue(up >= 0 && up <= 4, "inclusive bound: " + up);
    }
    assertTrue(seen[0] && seen[1] && seen[2]);

    int hits = 0;
    for (int i = 0; i < 1000; i++) {
      assertFalse(Draw.chance(0), "a level-0 dodge never triggers");
      assertTrue(Draw.chance(100));
      if (Draw.chance(40)) {
        hits++;
      }
    }
    // Expected 400 hits with a standard deviation near 15.5, so the 300-500 window is about six
    // deviations wide on each side.
    assertTrue(hits > 300 && hits < 500, "40 percent roll hit " + hits + " of 1000");
  }

  /** The SMS offer text is a long Chinese paragraph: it wraps every perLine characters and stops at maxLines. */
  @Test
  void longChineseParagraphWrapsAtCharsPerLineAndStopsAtMaxLines() {
    String text = GameData.dialogTexts[2];
    int perLine = 176 / GameData.charWidth - 1;
    // The text must run past three lines so the maxLines cap is actually reached.
    assertTrue(text.length() > 3 * perLine, "charWidth " + GameData.charWidth);
    Graphics g = mock(Graphics.class);
    ArgumentCaptor<String> lines = ArgumentCaptor.forClass(String.class);
    ArgumentCaptor<Integer> ys = ArgumentCaptor.forClass(Integer.class);

    Draw.drawTextWrapped(g, text, perLine, 40, 3, true);

    // The block is centred by its full line width: with charWidth 12 and 13 per line, (240 - 156)
    // >> 1 = 42.
    int left = (240 - perLine * GameData.charWidth) >> 1;
    verify(g, times(3)).drawString(lines.capture(), eq(left), ys.capture(), anyInt());
    List<String> drawn = lines.getAllValues();
    for (int i = 0; i < 3; i++) {
      // Lines are plain perLine-character slices, with no word breaking.
      assertEquals(text.substring(i * perLine, (i + 1) * perLine), drawn.get(i));
      assertEquals(40 + i * GameData.lineHeight, ys.getAllValues().get(i).intValue());
    }
  }

  /** Short lines (the confirm box's "是") are centred by their own width, whatever perLine says. */
  @Test
  void plainTextCentresEachLine() {
    Graphics g = mock(Graphics.class);
    // 38 is far above the six characters, so the string stays on one line and is centred by its
    // stringWidth.
    Draw.drawText(g, "没有任务可做", 38, 184);
    int w = GameData.font.stringWidth("没有任务可做");
    verify(g).drawString("没有任务可做", (240 - w) >> 1, 184, Graphics.TOP | Graphics.LEFT);
  }
}
