package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The joins of issue 3 that carry a job, driven through the game's own code. */
class JoinsTest extends GameTestBase {
  GameCanvas canvas;
  Hero hero;
  Camera camera;
  /** A tile layer with nothing solid, so only the code under test stops the hero. */
  final TileMap open = new TileMap(null, new byte[1][1], 1, 1);

  static Object field(Object o, String name) throws Exception {
    Field f = o.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(o);
  }

  @BeforeEach
  void newGame() throws Exception {
    GameCanvas.startNewGame = true;
    canvas = new GameCanvas();
    canvas.loadGame();
    hero = (Hero) field(canvas, "hero");
    camera = (Camera) field(canvas, "camera");
    GameCanvas.tutorialMode = false;
    GameCanvas.musicOn = false;
    GameCanvas.clearKeys();
  }

  /** One hero step with the camera's boxes as triggers and nothing else in the way. */
  void step(Vector boxes) {
    hero.update(hero, camera, new Vector(), new Vector(), new Vector(), open, new Vector(), boxes,
        new Vector(), new Vector());
  }

  @Test
  void openedBoxIsSavedAndNotPutBack() throws Exception {
    camera.loadMap(18);
    Vector boxes = (Vector) field(camera, "boxes");
    Enemy2 box = (Enemy2) boxes.lastElement();
    assertEquals(18, box.getMapId());
    // The box is on tile (6, 14); the hero's feet reach it walking right.
    hero.posX = 90;
    hero.posY = 206;
    GameCanvas.rightHeld = true;
    step(boxes);
    assertTrue(box.isDone());
    assertTrue(camera.boxOpenedA);
    assertFalse(camera.boxOpenedB);
    assertEquals(10, hero.currentTask.getId());
    // An opened box fires no more and blocks like a wall.
    int x = hero.posX;
    GameCanvas.tutorialMode = false;
    step(boxes);
    assertEquals(x, hero.posX);

    // Record 1 is the canvas's own (GameCanvas.saveGame writes it first); Camera's is record 2.
    RecordStore bx = RecordStore.openRecordStore("bx", true);
    if (bx.getNumRecords() == 0) {
      bx.addRecord(new byte[1], 0, 1);
    }
    camera.saveState();
    GameCanvas.hasSave = true;
    Camera loaded = new Camera(hero, canvas);
    assertTrue(loaded.boxOpenedA);
    assertFalse(loaded.boxOpenedB);
    // The saved map was 18, and its box is not put back once opened.
    assertEquals(0, ((Vector) field(loaded, "boxes")).size());
    // The box stays open in the first camera too: the next load of map 18 drops it.
    camera.loadMap(18);
    assertEquals(0, boxes.size());
  }

  @Test
  void stunnedEnemyRecoversAsItIsDrawn() throws Exception {
    camera.loadMap(3);
    Actor enemy = null;
    for (Object a : (Vector) field(camera, "actors")) {
      if (a instanceof Enemy) {
        enemy = (Actor) a;
      }
    }
    Image[] icons = new Image[6];
    Arrays.fill(icons, Image.createImage(8, 8));
    enemy.setHitTimer(3);
    int x = enemy.getPosX(), y = enemy.getPosY();
    Graphics g = screen();
    for (int i = 0; i < 3; i++) {
      assertTrue(enemy.getHitTimer() > 0);
      camera.paint(g, icons);
      // While stunned it does not move.
      assertEquals(x, enemy.getPosX());
      assertEquals(y, enemy.getPosY());
    }
    assertEquals(0, enemy.getHitTimer());
  }

  @Test
  void heroStopsAtTheEdgeOfEachAxis() {
    camera.loadMap(18);
    int w = camera.getMapWidth(), h = camera.getMapHeight();
    assertNotEquals(w, h);
    hero.posX = w - 25;
    hero.posY = 100;
    GameCanvas.rightHeld = true;
    step(new Vector());
    assertEquals(w - hero.width - 4, hero.posX);

    GameCanvas.clearKeys();
    hero.posX = 100;
    hero.posY = h - 41;
    GameCanvas.downHeld = true;
    step(new Vector());
    assertEquals(h - hero.height - 8, hero.posY);
  }

  int[] taskScreen() {
    Image img = Image.createImage(240, 320);
    Graphics g = img.getGraphics();
    g.setColor(0x123456);
    g.fillRect(0, 0, 240, 320);
    Image small = Image.createImage(8, 11);
    hero.drawTaskList(g, Image.createImage(28, 12), small, small, (byte) 0);
    int[] rgb = new int[240 * 100];
    // The detail area, between the quest icons (y 116) and the kill count (y 234).
    img.getRGB(rgb, 0, 240, 0, 132, 240, 100);
    return rgb;
  }

  @Test
  void taskScreenDrawsTheSelectedQuest() {
    hero.selectedTask = -1;
    hero.currentTask = new Quest(0, "试炼任务", "前往试炼洞窟，获得试炼之证。");
    int[] first = taskScreen();
    int[] blank = new int[first.length];
    Arrays.fill(blank, first[0]);
    assertFalse(Arrays.equals(blank, first));
    // The same title with the completed quest's text (as the opened box sets it) draws differently.
    hero.currentTask = new Quest(10, "试炼任务", "任务完成，去见村长");
    assertFalse(Arrays.equals(first, taskScreen()));
  }
}
