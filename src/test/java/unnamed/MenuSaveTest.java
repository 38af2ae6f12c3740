/*
 * The menu tests start each case in free play on map 12 and then move only through key presses.
 * Each press is one frame with the key held. openTab steps through the attribute screen's tabs,
 * and saveFromMenu picks the system menu's save entry. The asserts read back three things: the
 * hero's fields, the static screenState, and the offer id in GameCanvas. The save test writes a
 * village save and wipes the static story state. It then continues from the title and checks that
 * everything came back from store "bx".
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.startsWith;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The system menu (screen 7, left soft key), the attribute screen (screen 6, right soft
 * key) and saving to store "bx", driven by keys, one update and one paint per frame.
 */
class MenuSaveTest extends GameTestBase {

  /** A new game with no save, then free play in the village 海沙村 (map 12). */
  @BeforeEach
  void villagePlay() throws Exception {
    newGame();
    // Puts the hero on tile (5, 5) and closes the map's loading screen.
    play(12, 5, 5);
  }

  /** From play, the right soft key opens screen 6; right steps along the tabs, 5 enters one. */
  void openTab(int tab) {
    // The attribute screen opens behind its own loading screen, which has to pass before keys
    // reach its tabs.
    press(-7);
    assertEquals(6, GameCanvas.screenState);
    leaveLoadingScreen();
    for (int i = 0; i < tab; i++) {
      // tab presses of 6 step right; tab 0 enters the first tab without moving.
      press(Canvas.KEY_NUM6);
    }
    press(Canvas.KEY_NUM5);
  }

  /** From play, the left soft key opens screen 7, whose second entry saves. */
  void saveFromMenu() {
    press(-6);
    assertEquals(7, GameCanvas.screenState);
    // One step down to the save entry.
    press(Canvas.KEY_NUM8);
    press(Canvas.KEY_NUM5);
  }

  @Test
  void anAttributePointRaisesItsStatAndBackLeadsToPlay() {
    // One point to spend, so a second spend can be shown to do nothing.
    hero.upgradeCount = 1;
    openTab(0);
    press(Canvas.KEY_NUM8); // 魔: intelligence
    // The left soft key spends a point on the selected stat.
    press(-6);
    assertEquals(0, hero.upgradeCount);
    assertEquals(1, hero.intelligence);
    assertEquals(375, hero.maxMana);
    press(-6); // no point left
    assertEquals(1, hero.intelligence);
    // The first right soft key leaves the tab for screen 6, and the second leaves screen 6 for
    // play (state 2).
    press(-7);
    assertEquals(6, GameCanvas.screenState);
    press(-7);
    assertEquals(2, GameCanvas.screenState);
  }

  @Test
  void anItemEquippedFromTheInventoryAddsItsBonusAndSellingItTakesItOff() throws Exception {
    // Read before equipping, so the final check proves selling restored the exact pre-equip value.
    int defense = (Integer) field(hero, "defense");
    Gear gauntlets = new Gear(17); // 太古胧手: defense +500, attack +100
    hero.addItem(gauntlets, 1);
    // Setting the cursor directly makes the tab open on the new item.
    hero.inventoryCursor = hero.inventory.indexOf(gauntlets);
    openTab(1);
    press(Canvas.KEY_NUM5); // the item's menu
    press(Canvas.KEY_NUM5); // equip
    assertSame(gauntlets, hero.equipment[0]);
    assertEquals(100, hero.equipAttack);
    // Reopens the item's menu and steps down two entries to the sell option.
    press(Canvas.KEY_NUM5);
    press(Canvas.KEY_NUM8);
    press(Canvas.KEY_NUM8);
    press(Canvas.KEY_NUM5); // 卖出
    press(Canvas.KEY_NUM5); // 是
    assertEquals(null, hero.equipment[0]);
    assertEquals(0, hero.equipAttack);
    assertEquals(defense, field(hero, "defense"));
  }

  @Test
  void aSkillIsLearnedWithItsStonesAndShortStonesOpenTheirOffer() throws Exception {
    // Level 0 with 2 stones: learning level 1 uses both stones, 2 → 0.
    hero.skills[4].setLevel(0);
    hero.stones[1] = 2;
    openTab(2);
    press(Canvas.KEY_NUM8); // the 魔石 row: skills 4 to 7
    press(Canvas.KEY_NUM5);
    assertEquals(1, hero.skills[4].getLevel());
    assertEquals(0, hero.stones[1]);
    // With 0 stones the level stays at 1, and the short stones open screen 10 with offer 16.
    press(Canvas.KEY_NUM5); // level 2 costs 10
    assertEquals(1, hero.skills[4].getLevel());
    assertEquals(10, GameCanvas.screenState);
    assertEquals(16, field(GameCanvas.class, "offer"));
  }

  /** The quest's title and the start of its description, through the task screen's joins. */
  @Test
  void theTaskListShowsTheCurrentQuestWhenNoneIsQueued() {
    hero.currentTask = new Quest(0, "试炼任务", "前往试炼洞窟，获得试炼之证。");
    hero.tasks.removeAllElements();
    openTab(3);
    // The mock records every drawString; verify's default of exactly one call means each string
    // must be drawn once in this paint.
    Graphics mg = mock(Graphics.class);
    canvas.paint(mg);
    // With the task list empty no entry is selected (−1), and the current quest is drawn instead.
    assertEquals(-1, hero.selectedTask);
    verify(mg).drawString(eq("试炼任务"), anyInt(), anyInt(), anyInt());
    verify(mg).drawString(startsWith("前往试炼洞窟"), anyInt(), anyInt(), anyInt());
  }

  /** Saving in a village and continuing from the title. */
  @Test
  void aVillageSaveIsContinuedFromTheTitle() throws Exception {
    // These differ from the values written over them before continuing, so the asserts afterwards
    // can only pass if the save carried them.
    GameCanvas.storyFlags = new int[] {108, 3, 2, 0};
    GameCanvas.expMultiplier = 4;
    hero.gold = 1234;
    hero.addItem(new Gear(30), 1);
    int x = hero.getPosX(), y = hero.getPosY(), items = hero.inventory.size();
    saveFromMenu();
    // Saving leaves the system menu open.
    assertEquals(7, GameCanvas.screenState);

    // One step down from save is help; 5 opens it on screen 1, and the right soft key returns to
    // screen 7.
    press(Canvas.KEY_NUM8); // help, which comes back to the system menu
    press(Canvas.KEY_NUM5);
    assertEquals(1, GameCanvas.screenState);
    press(-7);
    assertEquals(7, GameCanvas.screenState);
    press(Canvas.KEY_NUM8);
    // Two more steps down reach the return to the title.
    press(Canvas.KEY_NUM8); // back to the title
    press(Canvas.KEY_NUM5);
    assertEquals(1, GameCanvas.screenState);

    // Wiped before continuing so each assert must be satisfied by the load. Tutorial mode is set
    // so assertFalse shows the load cleared it.
    GameCanvas.storyFlags = new int[4];
    GameCanvas.expMultiplier = 1;
    GameCanvas.tutorialMode = true;
    press(Canvas.KEY_NUM5); // the title's main menu: continue
    assertEquals(2, GameCanvas.screenState);
    // Continuing replaces the canvas's hero, so the old reference would hold the pre-save object.
    hero = (Hero) field(canvas, "hero");
    assertEquals(12, ((Camera) field(canvas, "camera")).mapId);
    assertEquals(x + "," + y, hero.getPosX() + "," + hero.getPosY());
    assertEquals("108 3 2 0", GameCanvas.storyFlags[0] + " " + GameCanvas.storyFlags[1] + " "
        + GameCanvas.storyFlags[2] + " " + GameCanvas.storyFlags[3]);
    assertEquals(4, GameCanvas.expMultiplier);
    assertFalse(GameCanvas.tutorialMode);
    assertEquals(1234, hero.gold);
    assertEquals(items, hero.inventory.size());
    assertEquals(30, ((Gear) hero.inventory.lastElement()).itemId);
  }

  @Test
  void outsideAVillageOrInABattleTheSaveAnywhereOfferOpensInstead() throws Exception {
    // Map 13 is not a village, so the save entry opens offer 12 on screen 10 instead of saving.
    play(13, 5, 5);
    saveFromMenu();
    assertEquals(10, GameCanvas.screenState);
    assertEquals(12, field(GameCanvas.class, "offer"));
    press(-7); // declined: back in the system menu
    assertEquals(7, GameCanvas.screenState);
    play(12, 5, 5);
    // Boss fight inside the village: the menu is entered by setting the state directly, and 5 acts
    // on its current entry, which opens offer 11.
    GameCanvas.bossBattle = true;
    GameCanvas.screenState = 7;
    press(Canvas.KEY_NUM5);
    assertEquals(11, field(GameCanvas.class, "offer"));
    RecordStore store = RecordStore.openRecordStore("bx", true);
    // Neither refused attempt wrote a record.
    assertEquals(0, store.getNumRecords());
    store.closeRecordStore();
  }
}
