/*
 * The play tests drive play through the canvas with key presses and frames of one update and one
 * paint. Some read and seed private camera lists or static GameCanvas fields by reflection. The
 * helpers differ in how a key meets update. hold keeps a key down across frames, tap presses and
 * releases before the frame, and kill keeps striking a stunned, one-HP enemy. playScene runs a
 * scripted scene until tutorial mode changes. A test that needs certain dice mocks Draw's statics
 * itself, inside try-with-resources so the real methods return afterwards.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.mockStatic;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;

/**
 * Play on the map, driven through the canvas as the player does: keys in, one update and
 * one paint per frame. The hero's clamp at the map's edges and the map-18 box are JoinsTest's; where
 * each exit arrives is ResourcesTest's.
 */
class PlayTest extends GameTestBase {

  @BeforeEach
  void start() throws Exception {
    newGame();
  }

  /**
   * Plain frames with the key state left unchanged.
   */
  void frames(int n) {
    for (int i = 0; i < n; i++) {
      frame();
    }
  }

  /** Holds a key for n frames, then lets it go. */
  void hold(int key, int n) {
    // The key is down for all n updates, so movement and charges build up frame by frame.
    canvas.keyPressed(key);
    frames(n);
    canvas.keyReleased(key);
  }

  /** Presses and lets go of a key within one frame. */
  void tap(int key) {
    // Press and release happen before the frame, so update sees a press that is no longer held,
    // unlike press, which holds for one frame.
    canvas.keyPressed(key);
    canvas.keyReleased(key);
    frame();
  }

  /**
   * Stunned, on its last hit point, in front of the hero, who strikes until it dies: the first
   * swing that lands kills it (being hit resets his swing for a few frames). It lies there while
   * the stun lasts, then vanishes 8 frames later.
   */
  void kill(Actor enemy) {
    // A 30-frame stun keeps the enemy from walking off or striking. The hero faces it (facing 3)
    // with the enemy placed 24 px right and 8 px down.
    enemy.setHitTimer(30);
    hero.facing = 3;
    enemy.setPosition(hero.posX + 24, hero.posY + 8);
    enemy.hp = 1;
    // Stops at the killing blow, or after 60 taps if none lands.
    for (int f = 0; f < 60 && enemy.hp > 0; f++) {
      tap(Canvas.KEY_NUM5);
    }
  }

  /** Plays the scene on, pressing 5 through its dialogs, until tutorial mode is as given. */
  void playScene(boolean tutorial) {
    // Capped at 400 frames; 5 advances any open dialog, and other frames let the scene move on.
    for (int f = 0; f < 400 && GameCanvas.tutorialMode != tutorial; f++) {
      if (GameCanvas.inDialog) {
        tap(Canvas.KEY_NUM5);
      } else {
        frame();
      }
    }
  }

  static String message() throws Exception {
    // The message counts only while its timer runs, so a shown-and-expired message reads as null.
    return GameCanvas.messageTimer > 0 ? (String) field(GameCanvas.class, "message") : null;
  }

  @Test
  void arrowsAndNumberKeysWalkPropsAndUpperTilesBlockAndTheViewFollowsToTheEdge() throws Exception {
    // Map 48 is 22 tiles wide. No map's upper layer holds a tile yet, so one is set at (12, 6), in
    // the hero's way.
    play(48, 2, 5);
    // Indexed [row][col], so this puts the tile at column 12, row 6.
    byte[][] upper = (byte[][]) field(camera, "upperMap");
    upper[6][12] = 1;
    hold(Canvas.KEY_NUM6, 30);
    assertEquals(176, hero.posX);
    // The wall stops him at x 176 with the view scrolled 60 px.
    assertEquals(60, camera.getOffsetX());
    upper[6][12] = 0;
    hold(Canvas.KEY_NUM6, 30);
    // Once the tile is gone the view follows to the right edge: offset = map width − 240, the
    // screen width.
    assertEquals(camera.getMapWidth() - 240, camera.getOffsetX());
    // Arrow keys come from getKeyCode, as the device maps them, unlike the number keys.
    hold(canvas.getKeyCode(Canvas.LEFT), 60);
    assertEquals(0, hero.posX);
    assertEquals(0, camera.getOffsetX());
    // Map 30 is 24 tiles high; a flower pot stands at (64, 256).
    play(30, 10, 5);
    hold(canvas.getKeyCode(Canvas.DOWN), 60);
    // Same clamp downward: offset = map height − 320, the screen height.
    assertEquals(camera.getMapHeight() - 320, camera.getOffsetY());
    play(30, 4, 20);
    hold(Canvas.KEY_NUM2, 20);
    // Walking up from row 20 he stops at y 254 against the flower pot.
    assertEquals(254, hero.posY);
  }

  @Test
  void exitLoadsItsLinkedMapShowsItsNameAndIsShutInTutorialModeAndBossFights() throws Exception {
    // Exit 2 of map 17 (its bottom row) leads to map 18; one step down reaches it.
    play(17, 4, 17);
    // With tutorial mode or a boss fight on, the exit stays shut; centerOn puts him back on the
    // tile before each try.
    GameCanvas.tutorialMode = true;
    hold(Canvas.KEY_NUM8, 2);
    assertEquals(17, camera.mapId);
    camera.centerOn(hero, 4, 17);
    GameCanvas.tutorialMode = false;
    GameCanvas.bossBattle = true;
    hold(Canvas.KEY_NUM8, 2);
    assertEquals(17, camera.mapId);
    camera.centerOn(hero, 4, 17);
    GameCanvas.bossBattle = false;
    hold(Canvas.KEY_NUM8, 2);
    assertEquals(18, camera.mapId);
    // Its name shows in a yellow-edged box at the top right once the loading screen is gone.
    leaveLoadingScreen();
    frame();
    // The top-right pixel of the name box is its yellow edge.
    assertEquals(0xFFDF2F, pixel(shot, 239, 5));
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
        // Presses fall on frames 0, 2 and 4 for three presses, or frame 0 alone for one.
        if (f % 2 == 0 && f < 2 * presses) {
          canvas.keyPressed(Canvas.KEY_NUM5);
          canvas.keyReleased(Canvas.KEY_NUM5);
        }
        frame();
        hits += enemy.hp < hp ? 1 : 0;
      }
      // One press lands once; three presses land the swing plus the three-hit combo, 1 + 3 = 4.
      assertEquals(presses == 1 ? 1 : 4, hits);
    }
    // 0 picks the next charged skill, round from the last to the first; holding 5 pays its MP past
    // 10 frames and fires it past 20.
    for (int mode : new int[] {1, 2, 0, 1}) {
      // From mode 0, taps give 1, 2, then wrap to 0, then 1; the last pick announces skills[5].
      tap(Canvas.KEY_NUM0);
      assertEquals(mode, hero.mode);
    }
    assertEquals(hero.skills[5].getName(), message());
    // The enemy, stunned again, cannot break the charge with a hit.
    enemy.setHitTimer(60);
    frames(8);
    int hp = enemy.hp;
    // Held 22 frames, past both the 10-frame payment and the 20-frame firing point; the hero is
    // then in state 13.
    canvas.keyPressed(Canvas.KEY_NUM5);
    frames(22);
    canvas.keyReleased(Canvas.KEY_NUM5);
    assertEquals(13, hero.getState());
    // Exactly one payment of skills[5]'s cost is taken from 350.
    assertEquals(350 - hero.skills[5].getCost(), hero.mana);
    // 16 more frames let the fired skill reach the enemy.
    frames(16);
    assertTrue(enemy.hp < hp);
    // 7, 9, * and # fire at their MP, and not again until their cooldown is over.
    actors.removeAllElements();
    // Keys pair with skills by position: 7 → 8, 9 → 9, * → 7, # → 6.
    int[] keys = {Canvas.KEY_NUM7, Canvas.KEY_NUM9, Canvas.KEY_STAR, Canvas.KEY_POUND}, skills = {8, 9, 7, 6};
    for (int i = 0; i < 4; i++) {
      hero.mana = hero.maxMana;
      tap(keys[i]);
      assertEquals(hero.maxMana - hero.skills[skills[i]].getCost(), hero.mana);
      // Pressed on every frame of the cooldown, idle again or not, it does not fire.
      while (hero.getSkillTimer(skills[i]) > 0) {
        tap(keys[i]);
      }
      assertEquals(hero.maxMana - hero.skills[skills[i]].getCost(), hero.mana, "key " + i);
      assertEquals("还没有准备好！", message());
      frames(16);
      hero.mana = 10;
      // Cleared so the next message read is the one this tap produces.
      GameCanvas.clearMessages();
      tap(keys[i]);
      // 10 MP is below the cost, so the skill refuses and takes nothing.
      assertEquals("没有足够的魔力！", message(), "key " + i);
      assertEquals(10, hero.mana);
    }
  }

  @Test
  void enemiesOfEachKindChaseAndHitTheHeroTakeHisBlowsAndDieIntoDrops() throws Exception {
    // {map, list (0 actors, 1 crawlers), index, walks up to him}: a slime (Enemy), an imp
    // (Shooter, turns and shoots), a flower (Boss, stands and shoots) and a taotie (Crawler).
    int[][] kinds = {{3, 0, 2, 1}, {1, 0, 0, 0}, {8, 0, 0, 0}, {15, 1, 1, 1}};
    for (int[] kind : kinds) {
      play(kind[0], 4, 10);
      // A seasoned hero: no level-up screen comes between the kills.
      hero.hp = hero.maxHp = 99999;
      hero.heroLevel = 20;
      // Matches the threshold for level 21 to the level just set.
      hero.nextLevelExp = Hero.getExpRequired(21);
      Vector list = (Vector) field(camera, kind[1] == 0 ? "actors" : "crawlers");
      Actor enemy = (Actor) list.elementAt(kind[2]);
      // Alone on the map, 30 px to the hero's right once he is done with the last one.
      ((Vector) field(camera, "actors")).removeAllElements();
      ((Vector) field(camera, "crawlers")).removeAllElements();
      // Lets the hero finish the previous round's actions before the enemy comes back.
      frames(20);
      list.addElement(enemy);
      enemy.setPosition(hero.posX + 30, hero.posY);
      // The hero in its sight whatever its spawn rolled, and the imp where it is put, not wandering.
      enemy.aggroRange = 100;
      if (enemy instanceof Shooter) {
        ((Shooter) enemy).moveStep = 0;
      }
      int closest = 30;
      // Ends on the first damage to the hero, or after 300 frames.
      for (int f = 0; f < 300 && hero.hp == hero.maxHp; f++) {
        frame();
        closest = Math.min(closest, Draw.distance(hero.posX, hero.posY, enemy.getPosX(), enemy.getPosY()));
      }
      // Walkers must come closer than the 30 px start; the kinds that stand and shoot are exempt.
      assertTrue(closest < 30 || kind[3] == 0, "map " + kind[0]);
      assertTrue(hero.hp < hero.maxHp, "map " + kind[0]);
      int exp = hero.exp;
      Vector drops = (Vector) field(camera, "sparkles");
      // Emptied so any sparkle afterwards comes from this kill.
      drops.removeAllElements();
      kill(enemy);
      // Long enough for the 30-frame stun plus the 8 frames before the body vanishes.
      frames(40);
      assertFalse(list.contains(enemy), "map " + kind[0]);
      assertTrue(hero.exp > exp);
      assertTrue(drops.size() > 0);
    }
  }

  @Test
  void theDocksMarinesWaitToBeStruckAVolleyEndsWithItsAttackAndTheDyingHurtNoOne() throws Exception {
    try (MockedStatic<Draw> dice = mockStatic(Draw.class, CALLS_REAL_METHODS)) {
      // Every chance roll succeeds, and a new facing is always 2.
      dice.when(() -> Draw.chance(anyInt())).thenReturn(true);
      dice.when(() -> Draw.random(4, true)).thenReturn(2); // a new facing is left
      // Map 19's marines (made not to chase) strike back only once struck.
      play(19, 4, 10);
      Actor marine = (Actor) ((Vector) field(camera, "actors")).elementAt(0);
      marine.setPosition(hero.posX, hero.posY);
      marine.tryAttack(hero);
      // Unstruck, the marine does not attack: its state stays 0.
      assertEquals(0, marine.getState());
      // Passing through state 4 and back to 0 makes it strike on the next try, as the following
      // assert shows.
      marine.setState((byte) 4);
      marine.setState((byte) 0);
      marine.setPosition(hero.posX, hero.posY);
      marine.tryAttack(hero);
      assertTrue(marine.getState() != 0);
      // The fanned shooters (type 96 on map 0 at storyFlags[0] 159, 33 on map 1) shoot up on pose
      // 2; the frame that ends the attack shoots no more, though the walk it picks faces left.
      GameCanvas.storyFlags[0] = 159;
      for (int m = 0; m < 2; m++) {
        play(m, 4, 10);
        Actor shooter = (Actor) ((Vector) field(camera, "actors")).elementAt(0);
        Vector shots = (Vector) field(camera, "effects");
        shooter.facing = 0;
        shooter.setState((byte) 2);
        shooter.pose = 2;
        shots.removeAllElements();
        GameCanvas.animFrame = 0;
        // A paint at animFrame 0 ends the attack: state 0 and no new shots.
        canvas.paint(g);
        assertEquals(0, shooter.getState(), "map " + m);
        assertEquals(0, shots.size(), "map " + m);
      }
    }
    // A dying taotie (map 15's second, which bites) lies on the hero.
    play(15, 4, 10);
    Crawler taotie = (Crawler) ((Vector) field(camera, "crawlers")).elementAt(1);
    // Dying (state 5) with 8 frames to go, right on the hero, yet the paint leaves his HP full.
    taotie.setState((byte) 5);
    taotie.deadTimer = 8;
    taotie.setPosition(hero.posX, hero.posY);
    GameCanvas.animFrame = 0;
    canvas.paint(g);
    assertEquals(hero.maxHp, hero.hp);
  }

  @Test
  void dropsArePickedUpAndQuickItemsAreUsedUp() throws Exception {
    play(48, 4, 10);
    // A kill's drops in the hero's way: gold, a 魔石 and a treasure box.
    Vector drops = (Vector) field(camera, "sparkles");
    Image star = (Image) field(camera, "starImage");
    // Each pair is a drop's two codes, and the asserts below show what each gives: 25 gold, one
    // stone in stones[1], and item 9.
    int[][] kinds = {{25, 0}, {9, 2}, {9, 9}};
    for (int[] kind : kinds) {
      drops.addElement(new Drop(star, 100, 176, kind[0], kind[1]));
    }
    // Six frames walking right cross all three drops at (100, 176).
    hold(Canvas.KEY_NUM6, 6);
    assertEquals(0, drops.size());
    assertEquals(25, hero.gold);
    assertEquals(1, hero.stones[1]);
    assertEquals(9, ((Gear) hero.inventory.lastElement()).itemId);
    List<Object> texts = Arrays.asList((Object[]) field(GameCanvas.class, "floatTexts"));
    assertTrue(texts.containsAll(Arrays.asList("金+25", "魔石+1", "秘宝箱+1")), texts.toString());
    // On the trial quest the first 神石 tells its story, and counts once.
    hero.taskFlag = 1;
    drops.addElement(new Drop(star, hero.posX, hero.posY + 20, 9, 1));
    frame();
    // The pickup starts the story, setting storyFlags[2] to 2; 5 is pressed until the dialog and
    // scene end.
    assertEquals(2, GameCanvas.storyFlags[2]);
    while (GameCanvas.inDialog || GameCanvas.tutorialMode) {
      press(Canvas.KEY_NUM5);
    }
    frame();
    // Counted once, after the scene: stones[0] is 1.
    assertEquals(1, hero.stones[0]);
    // 1 and 3 use the quick slots' potions (HP and MP +10%) until they are used up.
    Gear hpPotion = new Gear(1), mpPotion = new Gear(4);
    hero.addItem(hpPotion, 2);
    hero.addItem(mpPotion, 1);
    hero.equipment[4] = hpPotion;
    hero.equipment[3] = mpPotion;
    hero.hp = 100;
    hero.mana = 0;
    tap(Canvas.KEY_NUM1);
    tap(Canvas.KEY_NUM1);
    tap(Canvas.KEY_NUM3);
    // Each use adds 35 here: HP 100 → 135 → 170, MP 0 → 35. Each slot empties and the item leaves
    // the inventory when its count runs out.
    assertEquals(170, hero.hp);
    assertEquals(35, hero.mana);
    assertTrue(hero.equipment[4] == null && hero.equipment[3] == null);
    assertFalse(hero.inventory.contains(hpPotion) || hero.inventory.contains(mpPotion));
    tap(Canvas.KEY_NUM1);
    // A press on the emptied slot shows the equip reminder.
    assertEquals("请及时装备道具", message());
  }

  @Test
  void killsGiveExpTimesTheMultiplierNoneInTutorialModeAndALevelUpRefillsAndGivesAPoint() throws Exception {
    play(13, 2, 8);
    Vector actors = (Vector) field(camera, "actors");
    Actor[] slimes = new Actor[4];
    for (int i = 0; i < 4; i++) {
      slimes[i] = (Actor) actors.elementAt(i);
      // A 300-frame stun keeps all four slimes still through the whole test.
      slimes[i].setHitTimer(300);
    }
    // Level-2 slimes: 2 * 2 + 20 = 24 exp each, doubled.
    GameCanvas.expMultiplier = 2;
    kill(slimes[0]);
    assertEquals(48, hero.exp);
    // A blow that lands in tutorial mode (scripted fights) kills for no exp.
    frames(20);
    Actor enemy = slimes[1];
    enemy.setPosition(hero.posX + 24, hero.posY + 8);
    // The blow is struck first, then tutorial mode is turned on; the kill that follows gives no
    // exp, leaving 48.
    tap(Canvas.KEY_NUM5);
    GameCanvas.tutorialMode = true;
    frames(10);
    assertEquals(0, enemy.hp);
    assertEquals(48, hero.exp);
    // Exp reaching the next level raises it, refills HP and MP and gives a point to spend; the
    // first level-up shows its notice until 5 is pressed.
    GameCanvas.tutorialMode = GameCanvas.inDialog = false;
    // Exp 100 plus this kill reaches level 2; exp then reads 0 and the next threshold is level
    // 3's.
    hero.exp = 100;
    hero.hp = hero.mana = 10;
    kill(slimes[2]);
    assertEquals(2, hero.heroLevel);
    assertEquals(1, hero.upgradeCount);
    assertEquals(0, hero.exp);
    assertEquals(Hero.getExpRequired(3), hero.nextLevelExp);
    assertTrue(hero.hp == hero.maxHp && hero.mana == hero.maxMana);
    // Screen 12 is the level-up notice; a plain frame keeps it, and a tap of 5 returns to play.
    assertEquals(12, GameCanvas.screenState);
    frame();
    assertEquals(12, GameCanvas.screenState);
    tap(Canvas.KEY_NUM5);
    assertEquals(2, GameCanvas.screenState);
  }

  @Test
  void theOctopusRoomPlaysBossMusicUntilTheOctopusDiesAndTheStoryGoesOn() throws Exception {
    // On the trial quest (storyFlags[0] 104) the cave's last room holds the octopus.
    GameCanvas.storyFlags[0] = 104;
    play(17, 4, 17);
    // Two frames down take the exit from map 17 into the room, map 18.
    hold(Canvas.KEY_NUM8, 2);
    assertEquals(18, camera.mapId);
    // Boss music, which also shuts the exits, and the scene before the fight.
    assertTrue(GameCanvas.bossBattle && GameCanvas.tutorialMode);
    Actor octopus = (Actor) ((Vector) field(camera, "actors")).elementAt(0);
    assertEquals(10, octopus.getType());
    leaveLoadingScreen();
    // Plays the scene until tutorial mode ends, leaving storyFlags[3] at 9 with the boss fight
    // still on.
    playScene(false);
    assertEquals(9, GameCanvas.storyFlags[3]);
    assertTrue(GameCanvas.bossBattle);
    kill(octopus);
    // 40 frames cover the stun and the body's removal; the fight ends and storyFlags[3] moves to
    // 10, then to 11 after the next scene.
    frames(40);
    assertFalse(GameCanvas.bossBattle);
    assertEquals(10, GameCanvas.storyFlags[3]);
    playScene(false);
    assertEquals(11, GameCanvas.storyFlags[3]);
  }
}
