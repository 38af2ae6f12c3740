package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Issue 6: the canvas runs the game from the logo through the menu into play, by its own frames and keys. */
class GameFlowTest extends GameTestBase {
  GameCanvas canvas;
  final Graphics g = screen();

  static Object field(Object o, String name) throws Exception {
    Field f = o.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(o);
  }

  @BeforeEach
  void noStores() {
    String[] names = {"bx", "music"};
    for (int i = 0; i < names.length; i++) {
      try {
        RecordStore.deleteRecordStore(names[i]);
      } catch (Exception e) {
      }
    }
  }

  void frame() {
    canvas.update();
    canvas.paint(g);
  }

  void press(int key) {
    canvas.keyPressed(key);
    frame();
    canvas.keyReleased(key);
  }

  /** A fresh canvas from the logo to the main menu, then confirm on menu entry `entry`. */
  void chooseFromMenu(int entry) {
    GameCanvas.screenState = 0;
    canvas = new GameCanvas();
    for (int i = 0; i < 60 && GameCanvas.screenState == 0; i++) {
      frame();
    }
    if (GameCanvas.screenState == 5) {
      press(-7); // the right soft key answers "no music"
    }
    assertEquals(1, GameCanvas.screenState);
    for (int i = 0; i < 60; i++) {
      frame(); // the menu intro
    }
    press(Canvas.KEY_NUM5); // "press any key"
    for (int i = 0; i < entry; i++) {
      press(Canvas.KEY_NUM6);
    }
    press(Canvas.KEY_NUM5);
  }

  /** Play frames until the 3 s tips screen has gone. */
  void pastTips() {
    long end = System.currentTimeMillis() + 6000;
    while (StoryScreen.getInstance().isLoaded() && System.currentTimeMillis() < end) {
      frame();
    }
    assertFalse(StoryScreen.getInstance().isLoaded());
  }

  @Test
  void newGameGoesFromLogoThroughMenuToOpeningScene() throws Exception {
    chooseFromMenu(1);
    assertEquals(2, GameCanvas.screenState);
    assertEquals(0, ((Camera) field(canvas, "camera")).mapId);
    assertTrue(GameCanvas.tutorialMode);
    assertTrue(GameCanvas.musicOn);
    assertEquals(0, GameCanvas.storyFlags[0]);
    pastTips();
    for (int i = 0; i < 20 && !GameCanvas.inDialog; i++) {
      frame();
    }
    assertTrue(GameCanvas.inDialog);
  }

  @Test
  void continuedGameComesBackOnSavedMapWithSavedStory() throws Exception {
    chooseFromMenu(1);
    GameCanvas.storyFlags = new int[] {104, 0, 0, 0};
    GameCanvas.tutorialMode = false;
    GameCanvas.setMusic(false);
    ((Camera) field(canvas, "camera")).loadMap(12);
    GameCanvas.screenState = 7; // the system menu, on a village map
    press(Canvas.KEY_NUM8);
    press(Canvas.KEY_NUM5); // its second entry saves
    GameCanvas.storyFlags = new int[4];
    GameCanvas.tutorialMode = true;
    chooseFromMenu(0);
    assertTrue(GameCanvas.hasSave);
    assertEquals(2, GameCanvas.screenState);
    assertEquals(12, ((Camera) field(canvas, "camera")).mapId);
    assertEquals(104, GameCanvas.storyFlags[0]);
    assertFalse(GameCanvas.tutorialMode);
    assertFalse(GameCanvas.musicOn);
  }

  @Test
  void inPlayKeyZeroSwitchesChargeSkillAndSoftKeysOpenMenus() throws Exception {
    chooseFromMenu(1);
    pastTips();
    GameCanvas.tutorialMode = false;
    GameCanvas.inDialog = false;
    Hero hero = (Hero) field(canvas, "hero");
    int[] modes = new int[3];
    for (int i = 0; i < 3; i++) {
      press(Canvas.KEY_NUM0);
      modes[i] = hero.mode;
    }
    assertEquals("1 2 0", modes[0] + " " + modes[1] + " " + modes[2]);
    press(-6); // left soft key: system menu
    assertEquals(7, GameCanvas.screenState);
    GameCanvas.screenState = 2;
    press(-7); // right soft key: attribute screen
    assertEquals(6, GameCanvas.screenState);
  }
}
