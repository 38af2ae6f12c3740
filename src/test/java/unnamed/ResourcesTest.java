/*
 * Loads every map id 0 to 56, then paints and updates each one. It draws every animation entry of
 * each sprite through the actor class that uses it. It also walks the hero across one exit per map
 * group. All tests share the canvas, camera, hero and Graphics g inherited from GameTestBase.
 * Movement is driven by setting GameCanvas's static held-key flags and calling Camera.update
 * directly, so neither key events nor the frame loop take part.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The resources under src/main/resources, read through the game's own loaders: every map through
 * Camera.loadMap, every sprite through the actor that uses it, and the exits between maps through
 * Camera.update.
 */
class ResourcesTest extends GameTestBase {

  /** A new game, outside the opening's tutorial (exits work only outside it and boss mode). */
  @BeforeEach
  void start() throws Exception {
    newGame();
    // The assignment must follow newGame so that it overrides whatever the new game sets; both
    // flags are static and shared by every test.
    GameCanvas.tutorialMode = GameCanvas.bossBattle = false;
  }

  @Test
  void everyMapLoadsAtLeastOneScreenLargeAndPaints() throws Exception {
    // The canvas's own icon array is read through the base class's reflective field helper,
    // because paint needs it.
    Image[] icons = (Image[]) field(canvas, "stateIcons");
    // The bound is inclusive, so 57 map ids are loaded in turn on the same camera.
    for (int m = 0; m <= 56; m++) {
      camera.loadMap(m);
      // Smaller than the 240x320 view, Camera.paint indexes the attribute layer out of bounds.
      assertTrue(camera.getMapWidth() >= 240 && camera.getMapHeight() >= 320, "map " + m);
      // Tiles are 16 px (the walk test checks posX == col << 4), so tile (7, 10) is pixel (112,
      // 160). That is near the middle of a 15 x 20 tile view, which every map that passed the size
      // check holds.
      camera.centerOn(hero, 7, 10);
      // Tiles from the map's own sheet, exit arrows, props, signs and every spawned actor.
      camera.paint(g, icons);
      // One update also runs the map's actors and exit checks; if it changes map, the next
      // iteration loads m + 1 anyway.
      camera.update();
    }
  }

  /** Draws every animation and entry the actor's own code selects. */
  private void drawAll(Actor actor, int[] entries) {
    // entries[i] is how many poses animation i is drawn with, so an array of length n covers
    // animations 0..n-1.
    for (int anim = 0; anim < entries.length; anim++) {
      actor.setAnimIndex(anim);
      for (int pose = 0; pose < entries[anim]; pose++) {
        // pose is set directly rather than advanced by update, so each index is drawn exactly once
        // at (0, 0), independent of timing.
        actor.pose = pose;
        actor.drawFrame(g, 0, 0);
      }
    }
  }

  /**
   * Images are loaded from the same base path as the .sprite file, without its extension.
   */
  private static Image img(String path) {
    return Draw.loadImage(path);
  }

  @Test
  void everySpriteHoldsTheAnimationsItsUserSelects() throws Exception {
    // Hero: walk 0..19, melee 0..11, skill 0..6, state 8 0..21, and a walk pose may be carried
    // into any of them.
    drawAll(hero, new int[] {24, 24, 24, 24});
    // Each int[] gives, per animation the actor's class selects, how many poses it may show; for
    // example, {3, 8} draws animation 0 at poses 0..2 and animation 1 at poses 0..7.
    drawAll(new Unit("/spx/xieshen.sprite", img("/spx/xieshen"), 6, 4, 24, 44, 99, true, 55), new int[] {3, 8});
    drawAll(new Unit("/spx/shizi.sprite", img("/spx/shizi"), 7, 2, 48, 48, 98, true, 40), new int[] {12, 8});
    drawAll(new Unit("/spx/huoshen.sprite", img("/spx/huoshen"), 9, 5, 40, 40, 97, true, 68), new int[] {8, 24});
    Image arrow = img("/spx/arrow1");
    drawAll(new Shooter("/spx/xiaoemo.sprite", img("/spx/xiaoemo"), arrow, 3, 2, 16, 24, 33, true, 21), new int[] {16, 12});
    drawAll(new Shooter("/spx/shenv.sprite", img("/spx/shenv"), img("/spx/arrow2"), 7, 5, 22, 48, 96, true, 25), new int[] {16, 12});
    drawAll(new Shooter("/spx/haijun.sprite", img("/spx/haijun"), img("/spx/arrow"), 6, 12, 16, 24, 13, true, 23), new int[] {16, 12});
    drawAll(new Enemy("/spx/shilaimu.sprite", img("/spx/shilaimu"), 3, 2, 20, 16, 34, true, 17), new int[] {12, 8});
    drawAll(new Enemy("/spx/zhangyu.sprite", img("/spx/zhangyu"), 13, 11, 24, 32, 10, true, 5), new int[] {12, 20});
    drawAll(new Enemy("/spx/haidao.sprite", img("/spx/haidao"), 11, 14, 20, 32, 35, true, 30), new int[] {16, 12});
    drawAll(new Enemy("/spx/fengyan.sprite", img("/spx/fengyan"), 7, 13, 24, 24, 11, true, 30), new int[] {2, 2});
    // Boss and Crawler are given a single animation here, so only animation 0 is drawn.
    drawAll(new Boss("/spx/flower.sprite", img("/spx/flower"), img("/spx/zi"), 9, 8, 32, 1, 19), new int[] {4});
    drawAll(new Crawler("/spx/taotie.sprite", img("/spx/taotie"), 4, 8, 16, 28, 0, 0, 13), new int[] {3});
    // npcs and sizes are parallel arrays: sizes[i] gives the last three Npc constructor arguments
    // for npcs[i], so both must stay the same length.
    String[] npcs = {"namei", "nvguan", "nvhaidao", "dajiang", "dog", "chicken", "haidao2"};
    int[][] sizes = {{20, 24, 2}, {20, 26, 4}, {20, 28, 6}, {24, 32, 5}, {12, 12, -13}, {8, 8, -12}, {20, 24, 30}};
    for (int i = 0; i < npcs.length; i++) {
      String path = "/dynamic_npc/" + npcs[i];
      // NPCs walk with facing * 4 + 0..3 and scripts pick poses 0..15.
      drawAll(new Npc(path + ".sprite", img(path), 5, 5, sizes[i][0], sizes[i][1], sizes[i][2]), new int[] {16});
    }
  }

  @Test
  void heroWalksAcrossAnExitOfEachMapGroupAndArrivesClearOfIt() throws Exception {
    // {map, start col, start row, direction held (0 up, 1 down, 2 left, 3 right), destination,
    // arrival col, arrival row}: one exit per group of linked maps, each kind of exit once. Each
    // walk starts where the way back arrives.
    int[][] walks = {
      {0, 1, 15, 2, 1, 12, 11},   // forest: west edge
      {12, 5, 5, 0, 11, 7, 17},   // village: door
      {20, 10, 2, 0, 19, 7, 16},  // naval base: north edge
      {31, 12, 3, 3, 32, 2, 2},   // thieves' island: east edge
      {50, 7, 17, 1, 51, 7, 1},   // demon forest: south edge
    };
    // Rows run in order on the same camera and hero, so each loadMap replaces the previous row's
    // map.
    for (int i = 0; i < walks.length; i++) {
      int[] walk = walks[i];
      camera.loadMap(walk[0]);
      camera.centerOn(hero, walk[1], walk[2]);
      // At most 20 updates are allowed per walk, and the loop stops as soon as mapId changes, so
      // the hero is not moved further on the new map.
      hold(walk[3]);
      for (int step = 0; step < 20 && camera.mapId == walk[0]; step++) {
        camera.update();
      }
      // Keys are cleared before the asserts so that the following updates leave the hero standing
      // still.
      GameCanvas.clearKeys();
      assertEquals(walk[4], camera.mapId, "walk " + i);
      // Positions are in pixels, 16 per tile: the forest row's arrival column 12 expects posX 12
      // << 4 = 192.
      assertEquals(walk[5] << 4, hero.posX, "walk " + i);
      assertEquals(walk[6] << 4, hero.posY, "walk " + i);
      // Standing where he arrived, still facing the way he walked, touches no exit.
      for (int step = 0; step < 5; step++) {
        camera.update();
      }
      assertEquals(walk[4], camera.mapId, "walk " + i);
    }
  }

  @Test
  void fromMap49sEastExitTheHeroArrivesOnMap50ClearOfItsTreesAndWalksAway() throws Exception {
    // A placeholder tree's collision box is only its base; the tree at (0, 48) of map 50
    // stood on this arrival.
    camera.loadMap(49);
    // From tile (12, 4) with right held, the east exit must be reached within 20 updates.
    camera.centerOn(hero, 12, 4);
    hold(3);
    for (int step = 0; step < 20 && camera.mapId == 49; step++) {
      camera.update();
    }
    assertEquals(50, camera.mapId);
    for (int direction : new int[] {0, 1, 3}) { // left is the way back to map 49
      // Each direction restarts at tile (2, 2), which is pixel (32, 32), the spot the assert below
      // requires the hero to leave.
      camera.centerOn(hero, 2, 2);
      hold(direction);
      // Two updates must move the hero off (32, 32); if a tree's box still covered that spot, he
      // would stay put and the message would name the blocked direction.
      camera.update();
      camera.update();
      assertTrue(hero.posX != 32 || hero.posY != 32, "direction " + direction);
    }
    // The held flags are static and would otherwise carry into the next test.
    GameCanvas.clearKeys();
  }

  /**
   * Clears every key, then sets only the flag for the given direction, so at most one of the four
   * is true; a value outside 0..3 leaves all four false.
   */
  private static void hold(int direction) {
    GameCanvas.clearKeys();
    GameCanvas.upHeld = direction == 0;
    GameCanvas.downHeld = direction == 1;
    GameCanvas.leftHeld = direction == 2;
    GameCanvas.rightHeld = direction == 3;
  }
}
