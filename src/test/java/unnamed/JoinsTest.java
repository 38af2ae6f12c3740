/*
 * Each test starts a new game with tutorial and boss flags off. It then drives the hero one step
 * at a time through Hero.update, against an empty tile layer, or drives the camera's paint
 * directly, instead of going through the canvas. The tests cover three behaviours. A box opens
 * once and stays opened across a save and reload. An enemy's stun counts down as it is drawn. The
 * hero is clamped at the right and bottom edges.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The joined members that carry a job, driven through the game's own code. The quest on the
 * task screen is MenuSaveTest's theTaskListShowsTheCurrentQuestWhenNoneIsQueued.
 */
class JoinsTest extends GameTestBase {
  /** A tile layer with nothing solid, so only the code under test stops the hero. */
  final TileMap open = new TileMap(null, new byte[1][1], 1, 1);

  @BeforeEach
  void start() throws Exception {
    newGame();
    // These static flags may be left set by earlier tests, so they are cleared to make triggers
    // and movement follow normal-play rules.
    GameCanvas.tutorialMode = GameCanvas.bossBattle = false;
  }

  /** One hero step with the camera's boxes as triggers and nothing else in the way. */
  void step(Vector boxes) {
    // Every list but boxes is empty, so only the box and the map's edges can affect the step.
    hero.update(hero, camera, new Vector(), new Vector(), new Vector(), open, new Vector(), boxes,
        new Vector(), new Vector());
  }

  @Test
  void openedBoxGivesItsItemOnceIsSavedAndNotPutBack() throws Exception {
    camera.loadMap(18);
    Vector boxes = (Vector) field(camera, "boxes");
    // The box under test is the last one map 18 loads.
    TreasureBox box = (TreasureBox) boxes.lastElement();
    assertEquals(18, box.getMapId());
    // The box is on tile (6, 14); the hero's feet reach it walking right.
    hero.posX = 90;
    hero.posY = 206;
    // Set on the static flag directly because step bypasses the canvas's key handling; no later
    // line here releases it.
    GameCanvas.rightHeld = true;
    int items = hero.inventory.size();
    step(boxes);
    assertTrue(box.isDone());
    assertTrue(camera.boxOpenedA);
    assertFalse(camera.boxOpenedB);
    assertEquals(10, hero.currentTask.getId());
    // The trial token, three of them.
    Gear token = (Gear) hero.inventory.lastElement();
    // Item id and count are joined into one string so a mismatch reports both.
    assertEquals("7 3", token.itemId + " " + token.getCount());
    // An opened box fires no more and blocks like a wall.
    int x = hero.posX;
    // Cleared again so the second step runs under normal-play rules, whatever the first step left
    // set.
    GameCanvas.tutorialMode = false;
    step(boxes);
    assertEquals(x, hero.posX);
    assertEquals(items + 1, hero.inventory.size());

    // Record 1 is the canvas's own (GameCanvas.saveGame writes it first); Camera's is record 2.
    RecordStore bx = RecordStore.openRecordStore("bx", true);
    // A one-byte placeholder takes record 1, so saveState's record lands as record 2, as after a
    // real saveGame.
    bx.addRecord(new byte[1], 0, 1);
    bx.closeRecordStore();
    camera.saveState();
    // With hasSave set, the new Camera reads the state just saved; the asserts below show it.
    GameCanvas.hasSave = true;
    Camera loaded = new Camera(hero, canvas);
    assertTrue(loaded.boxOpenedA);
    assertFalse(loaded.boxOpenedB);
    // The saved map was 18, and its box is not put back once opened.
    assertEquals(0, ((Vector) field(loaded, "boxes")).size());
    // The box stays open in the first camera too: the next load of map 18 drops it.
    camera.loadMap(18);
    // boxes is the Vector read from this camera before, so reaching 0 shows loadMap refills the
    // same Vector in place.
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
    // Six identical 8x8 images fill the icon array camera.paint takes.
    Arrays.fill(icons, Image.createImage(8, 8));
    // Three paints take the timer 3 → 2 → 1 → 0, one per paint, and the enemy stays still
    // throughout.
    enemy.setHitTimer(3);
    int x = enemy.getPosX(), y = enemy.getPosY();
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
    // Different width and height make each clamp prove it uses its own axis; with equal sizes a
    // mix-up would still pass.
    assertNotEquals(w, h);
    hero.posX = w - 25;
    hero.posY = 100;
    GameCanvas.rightHeld = true;
    step(new Vector());
    // From 25 px short of the right edge, one step ends at w − width − 4, not past it.
    assertEquals(w - hero.width - 4, hero.posX);

    // Drops rightHeld so the second step moves only down.
    GameCanvas.clearKeys();
    hero.posX = 100;
    hero.posY = h - 41;
    GameCanvas.downHeld = true;
    step(new Vector());
    assertEquals(h - hero.height - 8, hero.posY);
  }
}
