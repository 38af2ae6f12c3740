/*
 * Drives GameCanvas's story frame by frame through GameTestBase's helpers press, frame, play and
 * field, with Camera.now mocked so timed screens pass within a few frames. Story progress lives in
 * the static GameCanvas.storyFlags array, indexed by track, and most tests set a step there and
 * then place the hero. The long tests loop with an iteration cap, choosing each key from the
 * current screenState, the dialog flag and the story step, and finally assert the step reached.
 * The WALK table lists where free play must be steered by hand, and the story test consumes it row
 * by row.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The story part of GameCanvas, driven frame by frame on the test thread: the story's
 * dialogs from a new game to free play, sign scripts, the guild's quest, both shops, the sailor's
 * boat and the whole story. The first level-up's notice is PlayTest's level-up test.
 */
class StoryTest extends GameTestBase {

  @BeforeEach
  void start() throws Exception {
    // The loading screen waits 3 s of Camera.now; here every call is a second later.
    check.when(Camera::now).thenAnswer(i -> clock += 1000);
    // newGame runs after the clock answer is installed, so any time it reads comes from the mocked
    // clock.
    newGame();
  }

  /** Free play on map at tile (x, y), after the opening. */
  void playOn(int map, int x, int y) {
    // Step 104 of track 0 is where the opening hands over to free play, as the first test asserts.
    GameCanvas.storyFlags[0] = 104;
    play(map, x, y);
  }

  /** Holds 2 (up) until the hero's move into a sign or NPC has opened something. */
  void walkUpUntil(java.util.function.BooleanSupplier opened) {
    canvas.keyPressed(Canvas.KEY_NUM2);
    // The condition is checked before each of up to 40 frames, so a supplier that is already true
    // stops at once; if nothing opens, the final assert fails.
    for (int i = 0; i < 40 && !opened.getAsBoolean(); i++) {
      frame();
    }
    canvas.keyReleased(Canvas.KEY_NUM2);
    assertTrue(opened.getAsBoolean());
  }

  @Test
  void newGamePlaysItsOpeningThroughItsDialogsToFreePlay() {
    // pages counts the dialog pages turned; charging ensures 5 is pressed and held only once at
    // step 25.
    int pages = 0;
    boolean charging = false;
    // The loop is capped at 6000 iterations and ends only when the tutorial is off and track 0 has
    // reached step 104.
    for (int i = 0; i < 6000 && (GameCanvas.tutorialMode || GameCanvas.storyFlags[0] != 104); i++) {
      int step = GameCanvas.storyFlags[0];
      if (GameCanvas.inDialog) {
        pages++;
        press(Canvas.KEY_NUM5);
      } else if (step == 7 || step == 16 || step == 22 || step == 23 || step == 77) {
        press(step == 7 ? Canvas.KEY_NUM5 : step == 16 ? Canvas.KEY_NUM9 : step == 77 ? -7 : Canvas.KEY_NUM0);
      } else if (step == 25 && !charging) {
        charging = true;
        canvas.keyPressed(Canvas.KEY_NUM5); // held: the charge fires by itself
      } else {
        frame();
      }
    }
    assertEquals(104, GameCanvas.storyFlags[0]);
    assertFalse(GameCanvas.tutorialMode);
    assertEquals(2, GameCanvas.screenState);
    assertEquals(11, camera.mapId); // the chief's house, where the trial quest is given
    assertEquals(0, hero.currentTask.getId());
    // This is a lower bound rather than an exact count, so editing the opening's text need not
    // change the test.
    assertTrue(pages > 60);
  }

  @Test
  void theAttributeScreensTutorialShowsTheTabEachPageSpeaksOf() throws Exception {
    // Starts at step 77, the step where the opening asks for the right soft key.
    GameCanvas.storyFlags[0] = 77;
    leaveLoadingScreen();
    press(-7); // 按右软键打开属性菜单
    leaveLoadingScreen();
    // Indexed by story step, so a size of 102 covers steps 0..101. Each entry holds the tab plus
    // 10 when the hero's menu is open; for example, 11 means tab 1 with an item menu open.
    int[] shown = new int[102];
    for (int i = 0; i < 200 && GameCanvas.screenState == 6; i++) {
      if (GameCanvas.inDialog) {
        shown[GameCanvas.storyFlags[0]] = (Integer) field(canvas, "tab") + (hero.menuOpen ? 10 : 0);
        press(Canvas.KEY_NUM5);
      } else {
        frame();
      }
    }
    String tabs = "";
    // Only the steps whose page speaks of a tab are checked; their values are joined with spaces
    // so that one assert shows all of them.
    for (int step : new int[] {78, 85, 86, 90, 91, 94, 95, 96, 101}) {
      tabs += shown[step] + " ";
    }
    assertEquals("0 0 2 2 1 1 11 3 3 ", tabs); // 属性, 技能, 物品 with an item's menu at 95, 任务
    assertEquals(2, GameCanvas.screenState);
    assertEquals(102, GameCanvas.storyFlags[0]);
    assertFalse(hero.menuOpen);
  }

  static final int UP = Canvas.KEY_NUM2, DOWN = Canvas.KEY_NUM8, LEFT = Canvas.KEY_NUM4, RIGHT = Canvas.KEY_NUM6;
  /**
   * Where play is handed back, in order: {active track, its step, map, tile x, tile y, key}. The
   * player stands there and walks on with the key into the exit, box or sailor that moves the
   * story on; map -1 is a fight, won by hitting the bosses there to death.
   */
  static final int[][] WALK = {
    {0, 104, 17, 3, 18, DOWN}, {3, 9, -1}, {3, 11, 18, 6, 16, UP}, {0, 107, 12, 5, 5, UP}, {0, 148, 2, 2, 18, DOWN},
    {0, 159, 1, 13, 11, RIGHT}, {0, 166, -1}, {0, 183, 56, 4, 2, RIGHT}, {0, 184, 6, 16, 18, UP},
    {1, 36, 28, 1, 3, LEFT}, {1, 74, 36, 13, 7, RIGHT}, {1, 82, -1}, {1, 86, 32, 1, 2, LEFT}, {1, 104, 31, 7, 17, UP},
    {1, 106, 20, 9, 1, UP}, {1, 129, 28, 1, 3, LEFT}, {1, 133, 47, 1, 17, LEFT}, {1, 138, -1},
    {1, 164, 6, 16, 18, UP}, {1, 165, 54, 6, 1, UP}, {1, 168, -1}, {1, 179, -1}};

  @Test
  void theStoryGoesFromFreePlayThroughBothIslandsTracksToItsEnd() throws Exception {
    sms.SmsBilling.setPaid(true); // the full-version offer at storyFlags[1] 81
    GameCanvas.storyFlags[0] = 102; // the chief's trial quest, as the opening leaves it
    GameCanvas.setMusic(false);
    int[] flags = GameCanvas.storyFlags;
    int k = 0;
    // k advances only when a WALK row is acted on, so the loop ends when every row is used or the
    // 60000-iteration cap is hit.
    for (int i = 0; i < 60000 && k < WALK.length; i++) {
      // Full hp on every iteration, so no fight along the way can end the run.
      hero.hp = hero.maxHp;
      int screen = GameCanvas.screenState;
      // Dialogs, screens 12 and 15, and a finished loading screen outside the tutorial are all
      // advanced with 5.
      if (GameCanvas.inDialog || screen == 12 || screen == 15
          || LoadingScreen.getInstance().isLoaded() && !GameCanvas.tutorialMode) {
        press(Canvas.KEY_NUM5);
      } else if (screen == 10 || screen == 16) {
        press(screen == 10 ? -6 : -7); // pay the offer; leave the travelling merchant
      } else if (GameCanvas.tutorialMode) {
        frame();
      } else {
        int[] row = WALK[k];
        // The active track is the highest-numbered started one: 3 if flags[3] > 0, else 1 if
        // flags[1] > 0, else 0. For example, flags {184, 36, 0, 0} gives track 1 at step 36.
        int track = flags[3] > 0 ? 3 : flags[1] > 0 ? 1 : 0;
        if (row[0] != track || row[1] != flags[track]) { // still where the last row left play: a fight goes on
          // The current step must still be the previous row's; otherwise the story has moved
          // somewhere WALK does not list, and the message shows where.
          assertEquals(WALK[k - 1][0] + "/" + WALK[k - 1][1], track + "/" + flags[track],
              "map " + camera.mapId);
          frame();
          continue;
        }
        k++;
        // A fight row: every actor on the map takes 1 << 20 = 1048576 damage from the hero, and no
        // walking follows.
        if (row[2] < 0) {
          Vector actors = (Vector) field(camera, "actors");
          for (int a = 0; a < actors.size(); a++) {
            ((Actor) actors.elementAt(a)).takeDamage(hero, 1 << 20);
          }
          continue;
        }
        // The map is reloaded only when it differs, so the current map's actors and state are
        // kept.
        if (camera.mapId != row[2]) {
          camera.loadMap(row[2]);
        }
        camera.centerOn(hero, row[3], row[4]);
        // Dismisses any loading screen, or the travelling merchant's screen 16, that the placement
        // opened before the key is held.
        while (LoadingScreen.getInstance().isLoaded() || GameCanvas.screenState == 16) {
          press(GameCanvas.screenState == 16 ? -7 : Canvas.KEY_NUM5);
        }
        canvas.keyPressed(row[5]);
        // The key is held for up to 60 frames, stopping once the tutorial starts or the track's
        // step changes.
        for (int j = 0; j < 60 && !GameCanvas.tutorialMode && flags[track] == row[1]; j++) {
          frame();
        }
        canvas.keyReleased(row[5]);
      }
    }
    assertEquals(WALK.length, k, "stopped at " + java.util.Arrays.toString(flags) + " on map " + camera.mapId);
    assertEquals(179, flags[1]);
    assertEquals(184, flags[0]);
    assertFalse(GameCanvas.tutorialMode);
    assertEquals(8, hero.currentTask.getId());
  }

  @Test
  void aGameContinuedAtTheMapsPieceGoesOnAtTheForestBox() throws Exception {
    // Starts just before the forest box step, then saves and reloads, so the step checked at the
    // end comes from the saved game.
    GameCanvas.storyFlags = new int[] {183, 0, 3, 0};
    play(12, 5, 5);
    press(-6); // the system menu's save
    // Moves down to the save entry and confirms it.
    press(Canvas.KEY_NUM8);
    press(Canvas.KEY_NUM5);
    canvas.loadGame(); // the title's 继续游戏
    // loadGame replaces the canvas's hero and camera, so the inherited fields are refreshed before
    // use.
    hero = (Hero) field(canvas, "hero");
    camera = (Camera) field(canvas, "camera");
    play(56, 4, 2);
    canvas.keyPressed(RIGHT);
    for (int i = 0; i < 60 && !GameCanvas.inDialog; i++) {
      frame();
    }
    canvas.keyReleased(RIGHT);
    assertTrue(GameCanvas.inDialog);
    while (GameCanvas.inDialog) {
      press(Canvas.KEY_NUM5);
    }
    assertEquals(184, GameCanvas.storyFlags[0]);
  }

  @Test
  void theMerchantSignsScriptOpensClosesAndLeadsToTheEquipmentShop() {
    playOn(12, 10, 5); // the 海商协会 merchant stands at (10, 3)
    walkUpUntil(() -> GameCanvas.inDialog);
    press(-6); // the confirm soft key turns a dialog's page as 5 does
    assertFalse(GameCanvas.inDialog);
    assertEquals(9, GameCanvas.screenState);
    // Gold is set after the shop opens; the asserts below expect exactly the row-0 price to be
    // taken.
    hero.gold = 1000;
    press(Canvas.KEY_NUM5); // food, row 0
    press(Canvas.KEY_NUM5); // confirm
    assertEquals(1000 - GameData.prices[0], hero.gold);
    // The bought item is appended at the end of the inventory, and its itemId 0 matches row 0.
    assertEquals(0, ((Gear) hero.inventory.elementAt(hero.inventory.size() - 1)).itemId);
    press(-7);
    assertEquals(2, GameCanvas.screenState);
  }

  @Test
  void theGuildsQuestIsAcceptedCountedAndRewarded() throws Exception {
    playOn(12, 1, 10); // the guild counter stands at (1, 7)
    walkUpUntil(() -> GameCanvas.screenState == 11);
    press(Canvas.KEY_NUM5);
    assertEquals(2, GameCanvas.screenState);
    assertEquals(0, hero.killCount);
    assertEquals(GameData.questInfo[0][0], ((Quest) hero.tasks.elementAt(0)).getTitle());

    playOn(2, 7, 10); // 食人花 (type 32, quest 0's kills)
    Actor flower = (Actor) ((Vector) field(camera, "actors")).elementAt(0);
    assertEquals(32, flower.getType());
    flower.enabled = false; // dead: Camera collects it and counts the kill
    frame();
    assertEquals(1, hero.killCount);

    // With 20 kills back at the counter, a killCount that drops below 0 marks the reward as given.
    hero.killCount = 20;
    playOn(12, 1, 10);
    int stones = hero.stones[0];
    walkUpUntil(() -> hero.killCount < 0);
    // The reward is 5 stones[0]; the quest leaves tasks, and the quest index moves on to 1.
    assertEquals(stones + 5, hero.stones[0]);
    assertEquals(0, hero.tasks.size());
    assertEquals(1, hero.getQuestIndex());
  }

  @Test
  void theTravellingMerchantSellsForGold() {
    playOn(12, 7, 10);
    ShopMenu.setCamp(0);
    GameCanvas.screenState = 16; // as LoadingScreen opens it, in a paint
    frame();
    hero.gold = 40000;
    int vitality = hero.vitality;
    press(Canvas.KEY_NUM5);
    press(Canvas.KEY_NUM5);
    // 40000 - 32000 = 8000, so the first row costs 32000 and adds 18 vitality.
    assertEquals(8000, hero.gold);
    assertEquals(vitality + 18, hero.vitality);
    press(-7);
    assertEquals(2, GameCanvas.screenState);
  }

  @Test
  void theSailorCarriesTheHeroToAnotherIslandsPier() {
    playOn(10, 9, 17); // the sailor of 白沙滩三 stands at (9, 15)
    hero.currentTask = null;
    walkUpUntil(() -> GameCanvas.screenState == 22);
    press(Canvas.KEY_NUM8); // the second of the other docks: 基地外围 (29)
    press(Canvas.KEY_NUM5);
    assertEquals(2, GameCanvas.screenState);
    assertEquals(29, camera.mapId);
    // 8 << 4 = 128, tile 8 in pixels.
    assertEquals(8 << 4, hero.getPosX());
    assertEquals(17 << 4, hero.getPosY()); // above the pier at (8, 18), within the walking limit
  }
}
