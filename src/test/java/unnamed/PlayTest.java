package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Play on the map, driven through the canvas as the player does: keys in, one update and one
 * paint per frame.
 */
class PlayTest extends GameTestBase {
  GameCanvas canvas;
  Hero hero;
  Camera camera;
  final javax.microedition.lcdui.Image shot = javax.microedition.lcdui.Image.createImage(240, 320);
  final Graphics g = shot.getGraphics();
  long clock = 1000000;

  static Object field(Object o, String name) throws Exception {
    Field f = o.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(o);
  }

  /** A new game as the title menu starts one; the clock only moves when a test moves it. */
  @BeforeEach
  void newGame() throws Exception {
    check.when(Camera::now).thenAnswer(i -> clock);
    GameCanvas.startNewGame = true;
    canvas = new GameCanvas();
    canvas.loadGame();
    hero = (Hero) field(canvas, "hero");
    camera = (Camera) field(canvas, "camera");
  }

  /**
   * Free play on map m with the hero on tile (col, row), as an exit puts him there, once the
   * loading screen has had its 3 s (it closes by itself in tutorial mode, without the merchant's
   * roll).
   */
  void play(int m, int col, int row) {
    GameCanvas.tutorialMode = false;
    GameCanvas.musicOn = false;
    camera.loadMap(m);
    camera.centerOn(hero, col, row);
    leaveLoadingScreen();
  }

  void leaveLoadingScreen() {
    boolean tutorial = GameCanvas.tutorialMode;
    GameCanvas.tutorialMode = true;
    clock += 3000;
    canvas.paint(g);
    GameCanvas.tutorialMode = tutorial;
  }

  void frames(int n) {
    for (int i = 0; i < n; i++) {
      canvas.update();
      canvas.paint(g);
    }
  }

  /** Holds a key for n frames, then lets it go. */
  void hold(int key, int n) {
    canvas.keyPressed(key);
    frames(n);
    canvas.keyReleased(key);
  }

  @Test
  void arrowsAndNumberKeysWalkPropsAndUpperTilesBlockAndTheViewFollowsToTheEdge() throws Exception {
    // Map 48 is 22 tiles wide; a tile on the upper layer stands at (12, 6) in the hero's way.
    play(48, 2, 5);
    byte[][] upper = (byte[][]) field(camera, "upperMap");
    upper[6][12] = 1;
    hold(Canvas.KEY_NUM6, 30);
    assertEquals(176, hero.posX);
    assertEquals(60, camera.getOffsetX());
    upper[6][12] = 0;
    hold(Canvas.KEY_NUM6, 30);
    assertEquals(camera.getMapWidth() - 24, hero.posX);
    assertEquals(camera.getMapWidth() - 240, camera.getOffsetX());
    hold(canvas.getKeyCode(Canvas.LEFT), 60);
    assertEquals(0, hero.posX);
    assertEquals(0, camera.getOffsetX());
    // Map 30 is 24 tiles high; a flower pot stands at (64, 256).
    play(30, 10, 5);
    hold(canvas.getKeyCode(Canvas.DOWN), 60);
    assertEquals(camera.getMapHeight() - 40, hero.posY);
    assertEquals(camera.getMapHeight() - 320, camera.getOffsetY());
    play(30, 4, 20);
    hold(Canvas.KEY_NUM2, 20);
    assertEquals(254, hero.posY);
  }

  int pixel(int x, int y) {
    int[] rgb = new int[1];
    shot.getRGB(rgb, 0, 1, x, y, 1, 1);
    return rgb[0] & 0xFFFFFF;
  }

  void dumpShot(String name) throws Exception {
    int[] rgb = new int[240 * 320];
    shot.getRGB(rgb, 0, 240, 0, 0, 240, 320);
    java.awt.image.BufferedImage b = new java.awt.image.BufferedImage(240, 320, java.awt.image.BufferedImage.TYPE_INT_RGB);
    b.setRGB(0, 0, 240, 320, rgb, 0, 240);
    javax.imageio.ImageIO.write(b, "png", new java.io.File("/tmp/hH_" + name + ".png"));
  }

  @Test
  void exitLoadsItsLinkedMapShowsItsNameAndIsShutInTutorialModeAndBossFights() throws Exception {
    play(17, 4, 17);
    GameCanvas.tutorialMode = true;
    hold(Canvas.KEY_NUM8, 2);
    assertEquals(17, camera.mapId);
    camera.centerOn(hero, 4, 17);
    GameCanvas.tutorialMode = false;
    GameCanvas.musicOn = true;
    hold(Canvas.KEY_NUM8, 2);
    assertEquals(17, camera.mapId);
    camera.centerOn(hero, 4, 17);
    GameCanvas.musicOn = false;
    hold(Canvas.KEY_NUM8, 2);
    assertEquals(18, camera.mapId);
    assertEquals(112, hero.posX);
    assertEquals(16, hero.posY);
    // Its name shows in a yellow-edged box at the top right once the loading screen is gone.
    leaveLoadingScreen();
    frames(1);
    assertEquals(0xFFDF2F, pixel(239, 5));
  }

  static String message() throws Exception {
    Field f = GameCanvas.class.getDeclaredField("message");
    f.setAccessible(true);
    return GameCanvas.messageTimer > 0 ? (String) f.get(null) : null;
  }

  /** Presses and lets go of a key within one frame. */
  void tap(int key) {
    canvas.keyPressed(key);
    canvas.keyReleased(key);
    frames(1);
  }

  @Test
  void fiveSwingsAndCombosHoldingFiveChargesTheChosenSkillAndSkillKeysPayMpAndCoolDown() throws Exception {
    play(13, 2, 8);
    Vector actors = (Vector) field(camera, "actors");
    // One of the map's four slimes stays, so no other can walk up and strike.
    actors.setSize(1);
    Actor enemy = (Actor) actors.elementAt(0);
    // One press of 5 is one swing; three, two frames apart, add the three-hit combo to the swing.
    for (int presses = 1; presses <= 3; presses += 2) {
      // A stunned enemy right in front of the hero, who faces it.
      hero.facing = 3;
      enemy.setPosition(hero.posX + 24, hero.posY + 8);
      enemy.hp = enemy.maxHp = 1000;
      enemy.setHitTimer(40);
      GameCanvas.animFrame = 0;
      int hits = 0;
      for (int f = 0; f < 20; f++) {
        int hp = enemy.hp;
        if (f % 2 == 0 && f < 2 * presses) {
          canvas.keyPressed(Canvas.KEY_NUM5);
          canvas.keyReleased(Canvas.KEY_NUM5);
        }
        frames(1);
        hits += enemy.hp < hp ? 1 : 0;
      }
      assertEquals(presses == 1 ? 1 : 4, hits);
    }
    // 0 picks the next charged skill; holding 5 pays its MP past 10 frames and fires it past 20.
    tap(Canvas.KEY_NUM0);
    assertEquals(1, hero.mode);
    assertEquals(hero.skills[5].getName(), message());
    int hp = enemy.hp;
    canvas.keyPressed(Canvas.KEY_NUM5);
    frames(22);
    canvas.keyReleased(Canvas.KEY_NUM5);
    assertEquals(13, hero.getState());
    assertEquals(350 - hero.skills[5].getCost(), hero.mana);
    frames(16);
    assertTrue(enemy.hp < hp);
    // 7, 9, * and # fire at their MP, and not again until their cooldown is over.
    int[] keys = {Canvas.KEY_NUM7, Canvas.KEY_NUM9, Canvas.KEY_STAR, Canvas.KEY_POUND}, skills = {8, 9, 7, 6};
    for (int i = 0; i < 4; i++) {
      hero.mana = hero.maxMana;
      tap(keys[i]);
      assertEquals(hero.maxMana - hero.skills[skills[i]].getCost(), hero.mana);
      tap(keys[i]);
      assertEquals("还没有准备好！", message());
      frames(16);
      hero.mana = 10;
      tap(keys[i]);
      assertEquals("没有足够的魔力！", message(), "key " + i);
      assertEquals(10, hero.mana);
    }
  }
}
