package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.Test;

/**
 * Issue 6: the canvas runs the game from the logo through the menu into play, by its own frames
 * and keys. Continuing a save is MenuSaveTest's aVillageSaveIsContinuedFromTheTitle.
 */
class GameFlowTest extends GameTestBase {

  @Test
  void newGameGoesFromLogoThroughMenuToOpeningScene() throws Exception {
    GameCanvas.screenState = 0;
    canvas = new GameCanvas();
    for (int i = 0; i < 60 && GameCanvas.screenState == 0; i++) {
      frame();
    }
    assertEquals(5, GameCanvas.screenState); // no "music" store yet: the music question
    press(-7); // the right soft key answers "no music"
    assertEquals(1, GameCanvas.screenState);
    for (int i = 0; i < 60; i++) {
      frame(); // the menu intro
    }
    press(Canvas.KEY_NUM5); // "press any key"
    press(Canvas.KEY_NUM6);
    press(Canvas.KEY_NUM5); // the second entry: new game
    assertEquals(2, GameCanvas.screenState);
    assertEquals(0, ((Camera) field(canvas, "camera")).mapId);
    assertTrue(GameCanvas.tutorialMode);
    assertTrue(GameCanvas.musicOn);
    assertEquals(0, GameCanvas.storyFlags[0]);
    leaveLoadingScreen(); // the tips screen
    for (int i = 0; i < 20 && !GameCanvas.inDialog; i++) {
      frame();
    }
    assertTrue(GameCanvas.inDialog);
  }
}
